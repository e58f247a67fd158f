/*
 * Runs probe tasks for one device described by a JSON config through NetflowAPIClient: pushing CLI
 * commands, testing reachability, SSH and SNMP credentials, and listing interfaces. The
 * constructor reads the host, the SNMP credential name and the SSH credential parameters once, and
 * the public methods reuse these fields. Each public method posts its outcome as a POST
 * NetflowMessageSender message with its own tag, and catches and logs exceptions rather than
 * throwing them.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetflowExportCommand {
	
	/**
	 * Maps source credential keys to API parameter names; populateSSHCredentialParams copies only
	 * the keys the source object actually has.
	 */
	static final HashMap<String, String> SSH_CRED_PARAMS = new HashMap<String, String>(){
		{
	        put("user_name", "UserName");
	        put("password", "Password");
	        put("prompt", "Prompt");
	        put("enable_prompt", "EnablePrompt");
	        put("enable_username", "EnableUserName");
	        put("enable_password", "EnablePassword");
	        put("enable_command", "EnableCommand");
	    }
	};
	    
	/**
	 * Connection and prompt settings, using the same key-to-parameter mapping as the base
	 * credential map.
	 */
	static final HashMap<String, String> SSH_CRED_ADDITIONAL_PARAMS = new HashMap<String, String>(){
	    {
	    	put("port", "TelnetSSHPort");
	        put("timeout", "CLITimeout");
	        put("login_prompt", "LoginPrompt");
	        put("password_prompt", "PasswordPrompt");
	        put("login_prefix", "LoginPrefix");
	        put("login_prefix_prompt", "LoginPrefixPrompt");
	        put("enable_username_prompt", "EnableUserPrompt");
	        put("enable_password_prompt", "EnablePasswordPrompt");
	    }
	};
	
	private JSONObject configJson = null;
	NetflowAPIClient client = null;
	String hostName = null;
	String snmpCredentialName = null;
	JSONObject sshCredAPIParams = null;

	public NetflowExportCommand(JSONObject configJson)
	{
		this.configJson = configJson;
		client = new NetflowAPIClient();
		hostName = configJson.optString("hostName");
		snmpCredentialName = configJson.optString("snmpCredentialName");
		// Null when decryption or parsing fails or "additional_data" is absent; testCredentials
		// then skips the SSH test.
		sshCredAPIParams = getSSHCredentialAPIParams();
	}

	public void exportCommand()
	{
		try
		{
			// getString throws when "commands" is missing; the catch below logs it and nothing is
			// sent.
			String commandsStr = configJson.getString("commands");
			// Each line becomes one array element, e.g. "a\nb" gives ["a","b"]; String.split drops
			// trailing empty strings.
			String[] commands = commandsStr.split("\n");
			JSONArray commandsList = new JSONArray();
			for(String command : commands)
			{
				commandsList.put(command);
			}
			
			JSONObject result = client.directFlowExport(hostName, sshCredAPIParams, commandsList);
			new NetflowMessageSender(HttpMethod.POST, "EXPORTCOMMAND", result.toString()).run();
		}
		catch (Exception e)
		{
			NetflowLogger.log("[NetflowExportCommand] : Exception in exportCommand", e);
		}
	}
	
	private JSONObject getSSHCredentialAPIParams() 
	{
		JSONObject sshCredAPIParams = new JSONObject();
		try
		{
			// optString yields an empty string when the key is absent.
			String sshCredDataDecrypted = configJson.optString("sshCredentialDetails");
			try {
				// On a decryption failure the raw value is kept and parsed as it is.
				sshCredDataDecrypted = NetflowUtil.decrypt(sshCredDataDecrypted);
			} catch (Exception e) {
				NetflowLogger.log("[NetflowExportCommand] : Exception while decrypting SSH Credentials Data", e);
			}
			// Text that is not a JSON object throws here, and the outer catch returns null.
			JSONObject sshCredentialDetails = new JSONObject(sshCredDataDecrypted);
			JSONObject sshAdditionalData = sshCredentialDetails != null ? sshCredentialDetails.optJSONObject("additional_data") : null;

			// Without an "additional_data" object no SSH parameters are built.
			if(sshCredentialDetails == null || sshAdditionalData == null) {
				return null;
			}

			// Order matters: for a key present in both objects, the value from additional_data is
			// written later and wins.
			populateSSHCredentialParams(sshCredAPIParams, sshCredentialDetails, SSH_CRED_PARAMS);
			populateSSHCredentialParams(sshCredAPIParams, sshAdditionalData, SSH_CRED_PARAMS);
			populateSSHCredentialParams(sshCredAPIParams, sshCredentialDetails, SSH_CRED_ADDITIONAL_PARAMS);
			populateSSHCredentialParams(sshCredAPIParams, sshAdditionalData, SSH_CRED_ADDITIONAL_PARAMS);
			// Credential type 3 means SSH; any other value, including absence (optInt gives 0),
			// means Telnet.
			sshCredAPIParams.put("Type", sshCredentialDetails.optInt("credential_type") == 3 ? "SSH" : "Telnet");
		}
		catch (Exception e) {
			NetflowLogger.log("[NetflowExportCommand] : Exception in getSSHCredentialAPIParams", e);
			return null;
		}
		return sshCredAPIParams;
	}

	private void populateSSHCredentialParams(JSONObject apiParamsMap, JSONObject valuesToPopulate, HashMap<String, String> nameMapping)
	{
		nameMapping.forEach((key, value) -> {
			if (valuesToPopulate.has(key))
			{
				try {
					// optString turns non-string values into text, so every parameter is sent as a
					// string.
					apiParamsMap.put(value, valuesToPopulate.optString(key));
				} catch (JSONException e) {
					NetflowLogger.log("[NetflowExportCommand] : Exception in populateSSHCredentialParams", e);
				}
			}
		});
	}

	/**
	 * Runs ping, then SSH when parameters exist, then SNMP and configlet lookup, and reports one
	 * TESTCREDENTIALS message; resultSent keeps the early interface-discovery message from being
	 * followed by a second one.
	 */
	public void testCredentials() 
	{
		boolean pingTest = false;
		boolean sshTest = false;
		boolean snmpTest = false;
		boolean configletAvailable = false;
		boolean resultSent = false;

		String sshError = "";
		String snmpError = "";

	 	ArrayList<String> interfacesList = null;
	 	JSONObject configletData = null;

		JSONObject sshTestResp = null;
		JSONObject snmpTestResp = null;
		
		try
		{
			// If ping fails, every flag stays false and the finally block still reports that
			// result.
			pingTest =  client.pingCheck(hostName); 
			if(pingTest)
			{
				if(sshCredAPIParams != null)
				{
					sshTestResp = client.sshTest(hostName, sshCredAPIParams);
					sshTest = sshTestResp.optBoolean("isSuccess",false);
					if(!sshTest)
					{
						JSONObject error = sshTestResp.optJSONObject("error");
						if (error != null)
						{
							sshError = error.optString("message");
						}
					}
					else
					{
						// After a successful SSH test with interface discovery requested, the
						// NetUtils interface list is sent directly and the method returns; an
						// empty or null list falls through to the SNMP test.
						if (configJson.optBoolean("includeOnlyInterfacesDiscovery", false))
						{
							Map<String, String> configMap = new HashMap<>();
							configMap.put("ipaddress", hostName);
							configMap.put("credential_name", snmpCredentialName);
			
							JSONObject interfaces = NetUtils.getInterfacesList(configMap);
							if (interfaces != null && !interfaces.isEmpty()){
								JSONObject finalJson = new JSONObject();
								finalJson.put("pingTest", pingTest);
								finalJson.put("sshTest", sshTest);
								finalJson.put("interfacesList", interfaces);
								finalJson.put("snmpTest", true);
								// Uses the value of the first entry the map's iterator yields as
								// the default selection.
								finalJson.put("selectedInterface", interfaces.toMap().entrySet().iterator().next().getValue());
								// get throws when "sysOid" is missing; resultSent is still false,
								// so the finally block sends the generic result instead.
								finalJson.put("sysOid", configJson.get("sysOid"));
			
								new NetflowMessageSender(HttpMethod.POST, "TESTCREDENTIALS", finalJson.toString()).run();
								resultSent = true;
								return;
							}
						}
					}
				}
				
				String erroMsg="";
				// The message comes from the nested "error" object if present, otherwise from the
				// top-level "message".
				snmpTestResp = client.snmpTest(hostName, snmpCredentialName);
				if (snmpTestResp != null && snmpTestResp.optJSONObject("error") != null){
					erroMsg = snmpTestResp.optJSONObject("error").optString("message");
				}
				if(erroMsg.isEmpty()){
					erroMsg = snmpTestResp.optString("message");
				}
				if (!erroMsg.isEmpty())
				{
					// When "Error: " occurs after index 0, the first eight characters of the
					// message are dropped; otherwise the message is kept whole.
					snmpError = erroMsg.indexOf("Error: ") > 0 ? erroMsg.substring("Error: ".length() + 1) : erroMsg;
				}
				else if (snmpTestResp.length() > 0)
				{
					snmpTest = true;
					interfacesList = new ArrayList<>();
					Iterator<String> itr = snmpTestResp.keys();
					while(itr.hasNext())
					{
						String key = itr.next();
						interfacesList.add(snmpTestResp.getString(key));
					}
				}
				
				if(snmpTest)
				{
					if (interfacesList != null && !interfacesList.isEmpty())
					{
						configletData = new JSONObject();
						// Names are joined with commas, e.g. ["Gi0/1","Gi0/2"] becomes
						// "Gi0/1,Gi0/2".
						String interfaceNames = interfacesList.stream().collect(Collectors.joining(","));
						configletData = client.getNFAConfiglet(hostName, interfaceNames, snmpCredentialName);
						// Availability defaults to true when "deviceAvailable" is absent, but is
						// forced false below if "seldevType" or "configlets" is missing.
						configletAvailable = configletData.optBoolean("deviceAvailable", true);
						if(!configletData.has("seldevType") || !configletData.has("configlets"))
						{
							configletAvailable = false;
						}
					}
				}

				// Inventory is refreshed only after SNMP succeeds for a config carrying no sysOid,
				// and not when the NetworkObjectHolder flag disables it.
				if(snmpTest && !configJson.has("sysOid"))
				{
					if(NetworkObjectHolder.isSysoidUpdationDisabled)
					{
						NetflowLogger.log("[NetflowExportCommand] : [testCredentials] SysOid updation is disabled through probe config.");
					}
					else
					{
						DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
						deviceInventoryDataCollector.updateFilteredDevicesInventoryData(hostName, snmpCredentialName);
					}
				}
			}
		}
		catch(Exception e)
		{
			NetflowLogger.log("[NetflowExportCommand] : Exception in testCredentials", e);
		}
		finally
		{
			// Runs on every path, including the early return and caught exceptions.
			try
			{
				JSONObject finalJson = new JSONObject();

				finalJson.put("pingTest", pingTest);
				finalJson.put("sshTest", sshTest);
				finalJson.put("snmpTest", snmpTest);
				finalJson.put("sshError", sshError);
				finalJson.put("snmpError", snmpError);

				// The cast throws if the value is not a Boolean, which lands in the catch below
				// and sends nothing; removing the flag changes the shared configJson, so later
				// calls on this object no longer see it.
				if(configJson.has("includeOnlyInterfacesDiscovery") && (boolean) configJson.get("includeOnlyInterfacesDiscovery"))
				{
					configJson.remove("includeOnlyInterfacesDiscovery");
					finalJson.put("configJson", configJson);
				}

				if(snmpTest)
				{
					// Reports the raw SNMP response, keyed as returned, rather than the collected
					// name list.
					finalJson.put("interfacesList", snmpTestResp);
				}

				finalJson.put("configletAvailable", configletAvailable);
				// Configlet data is attached only when the device was judged available.
				if(configletAvailable && configletData!=null)
				{
					finalJson.put("configletData", configletData);
				}
				
				if(!resultSent)
				{
					new NetflowMessageSender(HttpMethod.POST, "TESTCREDENTIALS",finalJson.toString()).run();
				}
			}
			catch (Exception e) 
			{
				NetflowLogger.log("[NetflowExportCommand] : Exception while sending Credential Test Data to Server", e);
			}
		}
	}

	/**
	 * Tries NetUtils interface discovery first and falls back to the SNMP test, then always
	 * attempts one FETCHINTERFACES report.
	 */
	public void fetchInterfaces() 
	{
		boolean pingTest = false;
		boolean snmpTest = false;

		String snmpError = "";

	 	ArrayList<String> interfacesList = null;

		JSONObject snmpTestResp = null;
		
		try
		{
			pingTest =  client.pingCheck(hostName); 
			if(pingTest)
			{
				Map<String, String> configMap = new HashMap<>();
				configMap.put("ipaddress", hostName);
				configMap.put("credential_name", snmpCredentialName);
				
				JSONObject interfaces = NetUtils.getInterfacesList(configMap);
				if (interfaces != null && !interfaces.isEmpty()){
					snmpTest = true;
					snmpTestResp = interfaces;
				} else {
				
					snmpTestResp = client.snmpTest(hostName, snmpCredentialName);
					// Unlike testCredentials, this fallback reads only the top-level "message" and
					// not a nested "error" object.
					String erroMsg = snmpTestResp.optString("message");
					if (!erroMsg.isEmpty())
					{
						snmpError = erroMsg.indexOf("Error: ") > 0 ? erroMsg.substring("Error: ".length() + 1) : erroMsg;
					}
					else if (snmpTestResp.length() > 0)
					{
						snmpTest = true;
						interfacesList = new ArrayList<>();
						Iterator<String> itr = snmpTestResp.keys();
						while(itr.hasNext())
						{
							String key = itr.next();
							interfacesList.add(snmpTestResp.getString(key));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			NetflowLogger.log("[NetflowExportCommand] : Exception in fetchInterfaces", e);
		}
		finally
		{
			try
			{
				JSONObject finalJson = new JSONObject();

				finalJson.put("pingTest", pingTest);
				finalJson.put("snmpTest", snmpTest);
				finalJson.put("snmpError", snmpError);
				
				if(snmpTest)
				{
					// Holds whichever result succeeded: the NetUtils interface list or the SNMP
					// test response.
					finalJson.put("interfacesList", snmpTestResp);
				}
				
				new NetflowMessageSender(HttpMethod.POST, "FETCHINTERFACES", finalJson.toString()).run();
			}
			catch (Exception e) 
			{
				NetflowLogger.log("[NetflowExportCommand] : Exception while sending fetchInterfaces Data to Server", e);
			}
		}
	}
}
