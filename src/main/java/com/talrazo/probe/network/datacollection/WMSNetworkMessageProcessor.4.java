package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.DataDownloader;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.discovery.DiscoveryUtil;
import com.talrazo.probe.network.migration.Migration;
import com.talrazo.probe.network.migration.NetworkModuleMigrator;
import com.talrazo.probe.network.snmp.SnmpTargetUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles network-module requests by calling OPM or scheduling tasks. Each handler returns a
 * Properties response carrying its outcome under RESULT or RESULT_STRING, and most failures are
 * logged rather than thrown.
 */
public class WMSNetworkMessageProcessor extends MessageProcessor {

/* Response Keys Start */
	private static final String RESULT = "result";

	private static final String RESULT_STRING = "resultString";

/* Response Keys End */ 

	private static final String OPM_UPDATE_DEVICE_DETAILS_API = "/api/json/device/UpdateDeviceDetails";
	private static final String OPM_GET_PING_RESPONSE_API = "/api/json/device/getPingResponse";
	private static final String OPM_GET_TRACE_RESPONSE_API = "/api/json/device/getTraceResponse";
	private static final String OPM_CONFIGURE_INTERFACE_PORTS_API = "/api/json/device/configureInterfacePorts";
	private static final String OPM_UPDATE_DEVICE_PASSWORD_API = "/api/json/device/updateDevicePassword";
	private static final String OPM_GET_MIB_LIST_API = "/api/json/mibbrowser/getMibList";

	/** The upload config data. */
	private boolean uploadConfigData = true;

	/** The is migration. */
	private boolean isMigration=false;

	/**
	 * Request type 1 selects the log prefix and is passed to the REST clients and partial-sync
	 * checks.
	 */
	private int requestType = 1;

	/** The log text. */
	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
	
	private static final String DEVICE_NAME_KEY = "deviceName";

	/**
	 * Network patch.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties networkPatch(Map<String, String> configMap) {

		Properties prop = new Properties();

		try {
			// The flag stays set until extraction finishes without an exception.
			NetworkObjectHolder.setPatchExtractStatus(true);
			String restartRequired = configMap.get("restart") != null ? configMap.get("restart") : "false";
			boolean isMib = configMap.get("isMib") != null ? (configMap.get("isMib").equals("true")) : false;
			EUMLog.log("NETWORK", logText + "NETWORK PATCH EXTRACTION -" + " restartRequired" + " : " + restartRequired);
			if(restartRequired.equals("true")) {
				CommandExecutor executor = NetUtils.getCommandObject();
				executor.stopOpManager();
				// Waits 60 seconds after stopping OPM before extraction starts.
				Thread.sleep(60000);
			}
			EUMLog.log("NETWORK", logText + "Going to extract...");
			if(isMib) {
				// MIB files are downloaded into the "mibs" folder under the OPM home directory,
				// with a separator prefixed to the path.
				DataDownloader download = new DataDownloader("NETWORK_MIB_UPLOAD",false,1,File.separator+ObjectHolder.getpluginModules().getProperty("OPM.homeDir")+File.separator+"mibs");
				download.run();
			}else {
			ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE", false);
			}			
			EUMLog.log("NETWORK", logText + "Network Patch Extracted...");
			NetworkObjectHolder.setPatchExtractStatus(false);
			if(restartRequired.equals("true")) {
				NetUtils.startOpManager();
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Network Patch Extraction.");
		}
		// Always returns an empty Properties. Outcomes appear only in the log.
		return prop;
	}

	/**
	 * Sync reinit.
	 *
	 * @return the properties
	 */
	private Properties syncReinit() {
		Properties prop = new Properties();
		// Stays 1 if reinit throws. The value is appended to the message, for example
		// "...Inititated.1".
		int result = 1;
		
		try {
			CommandExecutor executor = NetUtils.getCommandObject();
			result = executor.reinitOPMDB();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		prop.put(RESULT, "Network Module reinit Inititated."+result);
		return prop;
	}

	/**
	 * Run opm migration.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties runOpmMigration(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			// Without the key, the static fullMigration keeps whatever value it had before.
			if(configMap.containsKey("fullMigration")) {
				Migration.fullMigration = Boolean.valueOf(configMap.get("fullMigration"));
			}
			NetworkModuleMigrator.startMigration();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		prop.put(RESULT, "Network Module Migration Inititated.");
		return prop;
	}

	/**
	 * Sync poller.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties syncPoller(Map<String, String> configMap) {
		Properties prop = new Properties();
		int reqType = 2;
		try {
			String isMigration=configMap.get("isMigration");
			// Any value other than "true" schedules a poller sync with no delay. The response text
			// is the same on both paths.
			if(isMigration!=null && isMigration.equals("true")){
					NetworkModuleMigrator.startMigration();
			}else{
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSyncProcessor(reqType), 0, 0);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		prop.put(RESULT, "Poller Based Complete Sync is scheduled.");
		return prop;
	}

	private Properties syncPerformanceCounters(Map<String, String> configMap) {
		Properties prop = new Properties();
		JSONObject apiResults = new JSONObject();
		// Values arrive as strings and are re-parsed as JSON objects below.
		JSONObject perfCounterSyncObj = new JSONObject(configMap);
		JSONObject action = null;
		JSONObject deviceinfo = null;
		JSONObject perfcounters = null;
		String deviceName = null;
		try{
			// All three keys are required. Otherwise the result is an empty JSON object.
			if (perfCounterSyncObj.has("action") && perfCounterSyncObj.has("deviceinfo") && perfCounterSyncObj.has("perfcounters")) {
				action = new JSONObject(perfCounterSyncObj.get("action").toString());
				deviceinfo = new JSONObject(perfCounterSyncObj.get("deviceinfo").toString());
				perfcounters = new JSONObject(perfCounterSyncObj.get("perfcounters").toString());

				Iterator<String> itr = perfcounters.keys();
				while(itr.hasNext()){
					String allDisplayNamesOfPerfsInServer = "";
					deviceName = itr.next();
					JSONArray perfArray = perfcounters.getJSONArray(deviceName);

					HashMap<String, String> tempConfig = new HashMap<>();
					// A device missing from deviceinfo throws JSONException. This ends the whole
					// loop, skipping the remaining devices, while results already gathered are
					// kept.
					tempConfig.put("type", deviceinfo.getJSONObject(deviceName).optString("type"));
					tempConfig.put(DEVICE_NAME_KEY, deviceName);
					tempConfig.put("category",deviceinfo.getJSONObject(deviceName).optString("category"));
					RestAPIClient client = new RestAPIClient(requestType);
					String resultString = client .getPerformanceMonitors(tempConfig);

					JSONObject devicePerfCounterMap = new JSONObject();
					JSONObject perfDisplayNameGraphIDMap = new JSONObject();

					//to compare server GraphIDs with device GraphIDs to get the un added interfaces.
					Set<String> graphIdsAlreadyPresent = new HashSet<>();

					try {
						JSONObject devicePerfMon = new JSONObject(resultString);
						Iterator<String> perfItr = devicePerfMon.keys();

						while (perfItr.hasNext()) {
							String groupName = perfItr.next();
							JSONArray perfMonArray = devicePerfMon.optJSONArray(groupName);

							// A group whose value is not an array throws here. The inner catch
							// then keeps only what was parsed so far for this device.
							for(int i = 0 ; i<perfMonArray.length(); i++){
								JSONObject tempObj = perfMonArray.optJSONObject(i);
								String graphId = tempObj.opt("GRAPHID").toString();
								devicePerfCounterMap.put(tempObj.optString("name"), graphId);
								perfDisplayNameGraphIDMap.put(tempObj.optString("DISPLAYNAME"), graphId);
								if(tempObj.optBoolean("isSelected")){
									graphIdsAlreadyPresent.add(graphId);
								}
							}
						}
					}catch(Exception e){
						EUMLog.log("NETWORK",	logText + "Exception in Parsing getPerformanceMonitors data for "+NetworkConstants.sanitizeDO(tempConfig) );
						e.printStackTrace();
					}
					EUMLog.log("NETWORK", "graphIds Already Present in the device: "+deviceName +" | graphIdsPresent: "+graphIdsAlreadyPresent);

					Set<String> graphIdsToAddList = new HashSet<>();
					Set<String> graphNamesToRemoveList = new HashSet<>();

					String graphIdsAdd = "";
					String graphNamesToRemove = "";

					for(int i=0; i<perfArray.length(); i++){
						JSONObject perfObj = perfArray.getJSONObject(i);
						// Names are comma-terminated, for example "CPU-Core1,Mem-Used,".
						allDisplayNamesOfPerfsInServer = allDisplayNamesOfPerfsInServer + perfObj.optString("displayname") + ",";

						String graphId = devicePerfCounterMap.optString(perfObj.optString("name"));	
						//if db and availablePerfCounters mismatch occurs , The graphIDs in db wont be selected in suggest screen in server.So just skipping the operation.
						if(!graphId.isEmpty() && !graphIdsAlreadyPresent.contains(graphId) && perfObj.optString("manage").equals("true")){
							graphIdsToAddList.add(devicePerfCounterMap.get(perfObj.optString("name")).toString());
						}

						if (perfObj.optString("manage").equals("false")){
							// Counters marked manage=false are queued for removal whether or not
							// they are selected on the device.
							graphNamesToRemoveList.add(perfObj.optString("name"));
						}
					}

					Iterator<String> itr2 = perfDisplayNameGraphIDMap.keys();
					while(itr2.hasNext()) {
						String dispName = itr2.next();
						String graphId = perfDisplayNameGraphIDMap.optString(dispName);
						// A device display name is added only when some server display name
						// contains it followed directly by a hyphen. The check is a substring
						// match on the comma-joined list, so device name "CPU" matches a server
						// entry "CPU-Core1".
						if(!graphId.isEmpty() &&!graphIdsAlreadyPresent.contains(graphId) && allDisplayNamesOfPerfsInServer.contains(dispName+"-")) {
							graphIdsToAddList.add(graphId);
						}
					}

					if(!graphIdsToAddList.isEmpty()) {
						graphIdsAdd = StringUtils.join(graphIdsToAddList.toArray(), ",");
					}
					if(!graphNamesToRemoveList.isEmpty()) {
						graphNamesToRemove = StringUtils.join(graphNamesToRemoveList.toArray(), ",");
					}
					EUMLog.log("NETWORK", logText +"SyncPerfCounters - graphIdsToAdd : "+graphIdsAdd);
					EUMLog.log("NETWORK", logText +"SyncPerfCounters - graphIdsToDelete : "+graphNamesToRemove);

					// Both "add" and "activate" trigger adding the missing counters.
					if ((action.optString("add").equals("true")) || (action.optString("activate").equals("true"))) {		
						if(graphIdsAdd.length() > 0) {
							HashMap<String, String> addPerfConfigMap = new HashMap<>();
							addPerfConfigMap.put("selectedMonitors", graphIdsAdd);
							addPerfConfigMap.put("name", deviceName);
							apiResults.put(deviceName, addPerformanceMonitors(addPerfConfigMap,Boolean.TRUE).toString());
						}
					}

					if (action.optString("suspend").equals("true")) {
						if(graphNamesToRemove.length() > 0) {
							HashMap<String, String> deletePerfConfigMap = new HashMap<>();
							deletePerfConfigMap.put("pdName", graphNamesToRemove);
							deletePerfConfigMap.put("name", deviceName);
							// Results are keyed by device name, so when both add and suspend
							// apply, the delete result replaces the add result for that device.
							apiResults.put(deviceName, deletePerformanceMonitors(deletePerfConfigMap,Boolean.FALSE));
						}
					}
				}
			}
		}catch (JSONException e) {
			EUMLog.log("NETWORK", logText	+ "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in syncPerformanceCounters for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}

		prop.put("action", "SyncPerfCounters");
		prop.put(RESULT, apiResults.toString());

		return prop;
	}

	/**
	 * Test performance counter.
	 *
	 * @param configMap
	 *            the config map
	 * @return the properties
	 */
	private Properties testPerformanceCounter(Map<String, String> configMap) {

		Properties prop = new Properties();

		// Entry point for the retry chain, starting at attempt 1.
		prop = testPerformanceCounter(configMap,1);

		return prop;
	}

	/**
	 * Test performance counter.
	 *
	 * @param configMap
	 *            the config map
	 * @param counter
	 *            the attempt number
	 * @return the properties
	 */
	private Properties testPerformanceCounter(Map<String, String> configMap,int counter) {

		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			
			RestAPIClient client = new RestAPIClient(8);
			String perfMonName = configMap.get("graphName");
            String deviceName = configMap.get("name");
            
            // Getting policyName from perfomance monitor list
            String policyName = null;
            String name = null;
            String deviceAssociatedMonitors = client.getDeviceAssociatedMonitors(deviceName);
            if (deviceAssociatedMonitors!=null && !deviceAssociatedMonitors.isEmpty()) {
                JSONObject perfObjJson = new JSONObject(deviceAssociatedMonitors);
                if(perfObjJson.has("performanceMonitors") && perfObjJson.getJSONObject("performanceMonitors").has("monitors") && perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors").length() > 0) {
                    JSONArray perfMonitors = perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors");
                    for(int i = 0; i < perfMonitors.length(); i++) {
                        JSONObject perfObj = perfMonitors.getJSONObject(i);
                        policyName = perfObj.getString("policyName");
                        name = perfObj.getString("name");
                        String nameToMatch = policyName;
                        // Multiple-node monitors are matched by DISPLAYNAME, all others by
                        // policyName. The loop stops at the first match.
                        if(perfObj.has("graphType") && "multiplenode".equals(perfObj.getString("graphType")) && perfObj.has("DISPLAYNAME")) {
                            nameToMatch = perfObj.getString("DISPLAYNAME");
                            }
                        if(perfMonName.equals(nameToMatch)) {
                            break;
                        }
                    }
                }
            }
			
			if(policyName != null && name != null) {
			    configMap.put("graphName", name);
			    configMap.put("policyName", policyName);
			    String method =  "GET";
				// OPM 12.6 expects POST for this API, while older versions use GET.
				if(NetworkObjectHolder.is_OPM_Version_126) {
					method = "POST";
				}
				resultString = client.directQueryToOPM("/api/json/device/TestMonitor", configMap, method);
				
				// Check for errormsg
				JSONObject jobj = new JSONObject(resultString);
				
				JSONObject sendObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
				sendObj.put("operation", 4);
				boolean isError = false;
				try {
					dataObj.put("oid", jobj.get("oid"));

					if(jobj.has("errormsg")) {
						isError = true;
						dataObj.put("errormsg", jobj.get("errormsg"));
					}
					else if(jobj.optString("reasons").length()>2) {
						dataObj.put("errormsg", "No data received from the device");
						isError = true;
					}
				}
				catch(Exception e){
					// A missing "oid" lands here, so the response is reported as no data with oid
					// "-".
					isError = true;
					dataObj.put("oid", "-");
					dataObj.put("errormsg", "No data received from the device");
				}
				
				if(!isError) {
					
					// Short data is flagged with an error message, but the raw value is still
					// sent.
					if(jobj.optString("data").length()<2) {
						dataObj.put("errormsg", "No data received from the device");
					}
					dataObj.put("value", jobj.get("data"));
				}
				
				sendObj.put("data", dataObj);
				
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
				
				prop.put(RESULT_STRING, resultString);
			}
		} catch (Exception e) {
			// Counter starts at 1, so there are at most two retries, each after a partial sync.
			// For example, attempt 1 fails, sync, attempt 2 fails, sync, attempt 3 fails and is
			// logged. Failures before attempt 3 are not logged, even when partial sync is not
			// allowed.
			if (counter > 2) {
				EUMLog.log("NETWORK",
						logText + "Exception in test performance counter : "+NetworkConstants.sanitizeDO(configMap));
				e.printStackTrace();
			}else {
				if (isPartialSyncAllowed(requestType)) {
					new NetworkSyncStarter(1).run();
					testPerformanceCounter(configMap,++counter);
				}
			}
		}
		return prop;
	}

	private Properties updateDeviceDetails(Map<String, String> configMap) {
		Properties retProp = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			String numericPattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))";
			String regexPattern = "((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))";

			if(configMap.containsKey("ipAddress") && !configMap.get("ipAddress").isEmpty() && ((configMap.get("name").matches(numericPattern) || configMap.get("name").matches(regexPattern)) && !configMap.get("name").equals(configMap.get("ipAddress")))) {
				// Deleting device for renaming alone
				HashMap<String,String> params = new HashMap<>();
				String oldDeviceName = configMap.get("name");
				params.put(DEVICE_NAME_KEY, oldDeviceName);
				client.deleteDevice(params);
				// Waits 30 seconds after deletion before the stored device config is read and the
				// device is re-added.
				Thread.sleep(30000);
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(oldDeviceName);
				if(deviceConfig!=null) {
					// Add device
					HashMap<String,String> rsyncParams = new HashMap<>();
					rsyncParams.put(DEVICE_NAME_KEY, configMap.get("ipAddress"));
					rsyncParams.put("displayName", configMap.get("ipAddress"));
					
					String credential = (deviceConfig.getCredential()!=null && !deviceConfig.getCredential().isEmpty() 
							&& !deviceConfig.getCredential().equals("-")) ? deviceConfig.getCredential() : "Public";
					rsyncParams.put("credentialName", credential);
					
					if (deviceConfig.getDeviceTemplateAssociated() != null 
							&& !deviceConfig.getDeviceTemplateAssociated().isEmpty() && !deviceConfig.getDeviceTemplateAssociated().equalsIgnoreCase("unknown")) {
						rsyncParams.put("type", deviceConfig.getDeviceTemplateAssociated());
					}
					// Add device and update config
					Properties prop = addDevice(rsyncParams);
					// OPM may return a different device name. Old local data is deleted only when
					// the name actually changed.
					String newDeviceName = prop.containsKey("opmDeviceName") ? prop.getProperty("opmDeviceName") : configMap.get("ipAddress");
					configMap.put("name", newDeviceName);
					if(!oldDeviceName.equals(newDeviceName)) {
						NetworkAsmModuleConfig.deleteDeviceData(oldDeviceName);
					}
				}
			}
			if(configMap.get("Monitoring") != null) {
				// A non-numeric value throws here and is caught, so no update is sent to OPM and
				// the result is empty.
				long pollFrequency = Long.parseLong(configMap.get("Monitoring"));
				String result = client.submitQuery(DCUtil.getUpdatePollFrequencyQuery(configMap.get("name"),pollFrequency));
				EUMLog.log("NETWORK",logText + "Update poll frequency for "+configMap.get("name")+"to "+pollFrequency+"minutes : "+result);
				if(NetworkAsmModuleConfig.getDeviceConfigByDeviceName(configMap.get("name"))!=null) {
					NetworkAsmModuleConfig.getDeviceConfigByDeviceName(configMap.get("name")).setPollFrequency(pollFrequency);
				}
				// Local config keeps the requested frequency, but OPM is sent the status-poll
				// interval whenever status polling is enabled.
				configMap.put("Monitoring", NetworkObjectHolder.statusPollEnabled ? String.valueOf(NetworkObjectHolder.statusPollInterval) : configMap.get("Monitoring"));
			}
			retProp.put(RESULT, client.directQueryToOPM(OPM_UPDATE_DEVICE_DETAILS_API, configMap, "POST"));
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception : While updating device details");
			e.printStackTrace();
		}
		return retProp;
	}
	
	/**
	 * Generic Direct Query To OPM with API & param as arguments.
	 *
	 * @param configMap the config map
	 * @param api the api
	 * @param type the type 
	 * @param uploadConfigDataFlag whether to update the upload config data flag from the response
	 * @return the properties
	 */
	private Properties genericDirectQueryToOPM(Map<String, String> configMap,String api,String type,boolean uploadConfigDataFlag)
	{
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			// Device-detail updates are fully handled by updateDeviceDetails, including renaming
			// and poll frequency.
			if(api.equals(OPM_UPDATE_DEVICE_DETAILS_API)) {
				return updateDeviceDetails(configMap);
			}
			// Interface objects are filtered for OPM only on version 12.6.
			if(api.equals(OPM_CONFIGURE_INTERFACE_PORTS_API) && client.isOPMVersion126) {
				String intfObj = configMap.get("intfObj");
				JSONArray intfArr = NetUtils.filterObjectsForOPM(intfObj, client);
				configMap.put("intfObj", intfArr.toString());
			}
			if(api.equals(OPM_GET_PING_RESPONSE_API) || api.equals(OPM_GET_TRACE_RESPONSE_API)) {
				// Ping and trace ignore the caller's method and choose it by OPM version.
				type = NetworkObjectHolder.is_OPM_Version_126 ? "POST" : "GET";
			}
			resultString = client.directQueryToOPM(api, configMap, type);
			if(api.equals(OPM_GET_PING_RESPONSE_API) || api.equals(OPM_GET_TRACE_RESPONSE_API)) {
				// Results of admin-action requests are not forwarded to the server.
				if(!keyvaluemsg.optString("opVia").equals("adminAction")) {
					sendResultToServer(api, resultString,configMap.get(DEVICE_NAME_KEY));
				}
			}else if(api.equals(OPM_UPDATE_DEVICE_PASSWORD_API)) {
				String deviceResult = client.getDeviceSummary(configMap.get("name"));
				JSONObject json = new JSONObject(deviceResult);
				// Unknown and custom devices are rediscovered, using the non-SNMP credential when
				// given, else the SNMP one. There is a 60-second wait before their details are
				// pushed.
				if (json.optString("category", "").equalsIgnoreCase("unknown") || json.optString("category", "").equalsIgnoreCase("Custom Device") || json.optString("type", "").equalsIgnoreCase("Custom Server")) {
					
					String credential = configMap.containsKey("nonSnmpCredentialName") ? configMap.get("nonSnmpCredentialName") : configMap.get("snmpCredentialName");
					
					DiscoveryUtil.rediscoverUnknownDevice(configMap.get("name"), configMap.containsKey("nonSnmpCredentialName"), credential, client);
					Thread.sleep(TimeUnit.SECONDS.toMillis(60));
					ValidateDeviceConfigInOpm.updateDeviceDetailsInSite24x7(new HashSet<String>(Collections.singletonList(configMap.get("name"))));
				}
				// Partial sync and retry when OPM rejects a parameter value
			    if(deviceResult.contains("value specified for parameter") && isPartialSyncAllowed(requestType)) {
				    new NetworkSyncStarter(1).run();
				    resultString = client.directQueryToOPM(api, configMap, type);
			    }
			    // Sync credentials and retry when OPM has no data for them
				if (resultString.contains("Data not available") && isPartialSyncAllowed(requestType)) {
					NetworkSyncStarter.syncCredentials();
					resultString = client.directQueryToOPM(api, configMap, type);
				}
				String deviceName = configMap.get("name");
				SnmpTargetUtil.deleteTargetForDeviceName(deviceName);
			}else if (api.equals(OPM_GET_MIB_LIST_API)) {
				sendResultToServer(api, resultString, "");
			}
			prop.put(RESULT_STRING, resultString);
			if(uploadConfigDataFlag) {
				// The upload flag changes only when the caller asks for it. Otherwise the previous
				// value is kept.
				uploadConfigData = checkResponseFromOPM(resultString) ;
			}
			if (api.equals(OPM_UPDATE_DEVICE_DETAILS_API)) {
				if (NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK",
							logText + "[genericDirectQueryToOPM] SysOID updation is disabled. So skipping SysOID updation for device: " + configMap.getOrDefault("name", "deviceNameNotFound"));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(configMap.get("name"), configMap.get("credentialString"));
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception in genericDirectQueryToOPM for url : "+api+" | Params: "+NetworkConstants.sanitizeDO(configMap)+" | Method : "+type);
			e.printStackTrace();
		}
		return prop;
	}

}
