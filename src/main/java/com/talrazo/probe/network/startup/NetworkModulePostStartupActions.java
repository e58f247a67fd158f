/*
 * Applies post-startup changes to the network module as a list of operations, each either a
 * database query or a REST call. Unless runOnlyDynamic is set, run first executes the static
 * operations read from network_update.json and filtered by module version, and on a cold start of
 * version 128 also runs fixed database and TLS updates. After a 5-second pause when static work
 * ran, it executes dynamic operations built from the constructor's JSON array, then aligns the NFA
 * time zone and adds feature templates. Both lists are built once per instance and cached in
 * fields.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.ModelSpecificPerfMonsHandler;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkModulePostStartupActions implements Runnable {
	private List<Operation> staticOperations = null;
	private List<Operation> dynamicOperations = null;
	private JSONArray dynamicOperationsArray = null;
	private boolean runOnlyDynamic = false;
	
	{
		RestAPIClient.isClientLoginAttempted = false;
		RestAPIClient.isClientSessionEnabled = false;
	}
	private enum OperationType{
		QUERY,
		API
	};
	
	/**
	 * Values are OperationType ordinals, so QUERY must stay first and API second; an unknown type
	 * string falls back to 0, QUERY.
	 */
	private static final Map<String, Integer> OPERATIONS_TYPE_MAP = new HashMap<String, Integer>() {{
		put("query",0);
		put("api",1);
	}};
	
	public NetworkModulePostStartupActions() {
		this(false);
	}
	
	public NetworkModulePostStartupActions(boolean runOnlyDynamic) {
		this(runOnlyDynamic, null);
	}
	
	public NetworkModulePostStartupActions(boolean runOnlyDynamic, JSONArray dynamicOperationsArray) {
		this.dynamicOperationsArray = dynamicOperationsArray;
		this.runOnlyDynamic = runOnlyDynamic;
	}

	@Override
	public void run() {

		int sleepTimer = 0;
		if(!this.runOnlyDynamic) {
			getOperations();
			if(NetworkObjectHolder.isOPMVersion128 && NetworkObjectHolder.isColdStart) {
				if(!NetworkObjectHolder.isOPMVersion1285) {
					new Operation("update AAAPassword set PASSWORD='<PASSWORD_HASH>', SALT='<PASSWORD_SALT>', algorithm='MD5';").execute();
					new Operation("update AAAPASSWORDSTATUS set CHANGE_PWD_ON_LOGIN=false;").execute();
				}
				Map<String,String> config = new HashMap<String,String>();
				config.put("state", "enable");
				new Operation("/api/json/admin/updateWeakTLSVersion", "POST", config).execute();
				new Operation("/api/json/admin/updateWeakCiphers", "POST", config).execute();
			}
			staticOperations.stream().forEach(Operation::execute);
			// The pause is set only after static operations ran, so a dynamic-only run starts at
			// once.
			sleepTimer = 5*1000;
		}
		// To support any dynamic changes to be made to network
		getDynamicOperations();
		// Exceptions from the pause or a dynamic operation end the remaining dynamic ones but are
		// caught, so the time-zone and template steps still run.
		try {
			if(dynamicOperations != null && !dynamicOperations.isEmpty()) {
				EUMLog.log("NETWORK", "Going to execute dynamic queries and APIs: " + dynamicOperations);
				if(sleepTimer > 0) {
					Thread.sleep(sleepTimer);
				}
				dynamicOperations.stream().forEach(Operation::execute);
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "Exception in Dynamic Network Update Operations");
			ex.printStackTrace();;
		}
		updateNFATimeZone();
		DeviceTemplatesUtil.checkAndAddFeatureTemplates();
	}

	/*
	 * Sync all internal perfmons and template to devices.
	 */
	@SuppressWarnings("unused")
	private void syncInternalTemplateAndPerfMonsToDevices() {
		DeviceTemplatesUtil.addInternalTemplates();
		ModelSpecificPerfMonsHandler.addModelSpecificPerfMonsToAllDevices();
	}

	/**
	 * Changes the NFA time zone only when it is known and its ID differs from the system's, e.g.
	 * "UTC" against "Asia/Tokyo".
	 */
	private void updateNFATimeZone() {
		NetflowAPIClient netflowAPIClient = new NetflowAPIClient();
		TimeZone systemTimeZone = NetworkObjectHolder.getSystemTimeZone();
		TimeZone nfaTimeZone = netflowAPIClient.getNFATimeZone();
		if(nfaTimeZone != null && !systemTimeZone.getID().equals(nfaTimeZone.getID())) {
			boolean isSuccess = netflowAPIClient.setNFATimeZone(systemTimeZone);
			EUMLog.log("NETWORK", "Post Startup API : /api/json/nfaadmin/updateTZone | TimeZone : "+systemTimeZone.getID()+" | result : "+isSuccess);
		}
	}

	/**
	 * Parses each entry's "type" and "value": a query needs value.query, an API needs value.api,
	 * value.method and value.config. A parse error stops the loop, keeps the entries already added
	 * and is only logged.
	 */
	private void getDynamicOperations() {
		if(dynamicOperations == null) {
			try {
				dynamicOperations = new ArrayList<Operation>();
				if(dynamicOperationsArray != null) {
					EUMLog.log("NETWORK", "Getting dynamic Queries and APIs from JSON: " + dynamicOperationsArray);
					for(int i=0 ; i<dynamicOperationsArray.length(); i++) {
						JSONObject operation = dynamicOperationsArray.getJSONObject(i);
						// E.g. "api" maps to 1 and so API, while "foo" maps to 0 and is read as a
						// query.
						OperationType type = OperationType.values()[OPERATIONS_TYPE_MAP.getOrDefault(operation.getString("type"), 0)];
						JSONObject opValue = operation.getJSONObject("value");
						if(type == OperationType.QUERY) {
							String query = opValue.getString("query");
							dynamicOperations.add(new Operation(query));
						} else if(type == OperationType.API) {
							String api = opValue.getString("api");
							String method = opValue.getString("method");
							Map<String, String> map = NetUtils.jsonToMap(opValue.getJSONObject("config"));
							dynamicOperations.add(new Operation(api, method, map));
						}
					}
				}
			} catch(Exception ex) {
				EUMLog.log("NETWORK", "Exception while getting operations from JSONArray");
			}
		}
	}
	
	/**
	 * Reads network_update.json under eum.home/conf/network, whose top-level keys are versions;
	 * every key passing versionCheck adds its QUERY strings and then its API objects, each with
	 * api, method and params. A missing file leaves an empty list, and any error, such as a
	 * version object lacking QUERY or API, stops parsing but keeps what was gathered.
	 */
	private void getOperations() {
		if(staticOperations == null) {
			File updateJson = null;
			String opmVersion = NetworkObjectHolder.getModuleVersion();
			try {
				staticOperations = new ArrayList<Operation>();
				updateJson = new File(System.getProperty("eum.home") + File.separator + "conf"+File.separator+"network"+File.separator+"network_update.json");
				if(updateJson.exists()) {
					String fileToString = NetUtils.readFileContents(updateJson.getAbsolutePath());
					JSONObject fileObject = new JSONObject(fileToString);
					JSONArray versionArray =fileObject.names();				
					for(int j=0;j<versionArray.length();j++)
					{	
						String jsonVersion =versionArray.getString(j);
						if(versionCheck(opmVersion, jsonVersion))
						{
							JSONObject versionObject =fileObject.getJSONObject(jsonVersion);
							JSONArray queryArray= versionObject.getJSONArray("QUERY");
							JSONArray apiArray= versionObject.getJSONArray("API");
							for(int i=0;i<queryArray.length();i++)
							{
								String query = queryArray.getString(i);
								staticOperations.add(new Operation(query));
							}
							for(int i=0;i<apiArray.length();i++)
							{
								JSONObject apiObject =apiArray.getJSONObject(i);
								String api =apiObject.getString("api");
								String method =apiObject.getString("method");
								Map<String, String> params= NetUtils.jsonToMap(apiObject.getJSONObject("params"));
								staticOperations.add(new Operation(api, method, params));
							}
						}
					}
				}
			} catch(Exception e) {
				EUMLog.log("NETWORK", "Exception while getting operations from "+updateJson.getAbsolutePath());
			}
		}
	}

	/**
	 * "ALL" always matches, "12.4086" matches module versions at or below it, and any other key
	 * matches versions at or above it. Both sides are parsed as doubles, so "12.5" passes key
	 * "12.4" while "12.10" becomes 12.1 and fails it; a non-numeric value throws
	 * NumberFormatException, which getOperations catches.
	 */
	private Boolean versionCheck(String opmVersion,String jsonVersion)
	{
		if(jsonVersion.equals("ALL")) return true;
		if(jsonVersion.equals("12.4086"))
		{
			if(Double.valueOf(opmVersion) <=Double.valueOf(jsonVersion)) return true;
			else return false;
		}
		else 
		{
			if(Double.valueOf(opmVersion)>=Double.valueOf(jsonVersion)) return true;
			else return false;
		
		}
	}
	
	/**
	 * A QUERY keeps its SQL text in params; an API keeps path, HTTP method and config map.
	 */
	private class Operation{
		private String params;
		private Map<String, String> configMap;
		private String api;
		private String method;
		private OperationType type;
		
		public Operation(String params) {
			this.type = OperationType.QUERY;
			this.params = params;
		}
		
		public Operation(String api, String method, Map<String, String> configMap) {
			this.type = OperationType.API;
			this.api = api;
			this.method = method;
			this.configMap = configMap;
		}

		/**
		 * Each API call uses a fresh RestAPIClient, the logged config goes through
		 * NetworkConstants.sanitizeDO, and elapsed milliseconds are logged for both kinds.
		 */
		public void execute() {
			Long startTime =  System.currentTimeMillis(); 
			if(type == OperationType.QUERY) {
				EUMLog.log("NETWORK", "Post Startup Query: "+params+" | Output: "+NetUtils.executeQueryInOpmDB(params).trim());
			} else if(type == OperationType.API) {
				RestAPIClient client = new RestAPIClient();
				String resultString = client.directQueryToOPM(api, configMap , method);
				EUMLog.log("NETWORK", "Post Startup API: "+api+" | configMap: "+
					(configMap!=null ? NetworkConstants.sanitizeDO(configMap) : "configMap is null")
					+" | result: "+resultString.trim());
			}
			Long diff = System.currentTimeMillis() - startTime;
			EUMLog.log("NETWORK", "Post Startup Query/API : EXECUTION TIME : "+diff);
		}
		
		
		/**
		 * Used when run logs the dynamic operation list.
		 */
		public String toString() {
			if(type == OperationType.QUERY)
				return type + " " + params;
			else
				return type +" "+ api +" "+ configMap +" "+ method; 
		}
	}
}
