package com.talrazo.probe.network.datacollection;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.dhcp.util.DhcpApiClient;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.dhcp.util.DhcpUtil;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowDiscoveryHandler;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.snmp.SnmpLogger;
import com.talrazo.probe.network.snmp.SnmpTargetUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;
import com.talrazo.probe.network.util.ExpressionParser;
import com.talrazo.probe.network.util.OPMConfigModifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONException;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor{
	
	/**
	 * Must stay declared before logText, since field initializers run in order and logText is
	 * derived from it once at construction.
	 */
	private int requestType = 1;
	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
	
	/**
	 * The result is keyed by instance for tabular expressions and by the expression itself for
	 * scalar ones. Failures go under "error", and the raw SNMP error string under "errorString".
	 */
	public static JSONObject collectDataForExpressionOid(CredentialData credObject, String ipaddress, String sysOID, boolean isScalar) {
		JSONObject resultJson = new JSONObject();
		
        try {
        	SnmpDataFetcher dataFetcher = new SnmpDataFetcher(credObject,ipaddress);
        	if(!dataFetcher.hasCredData) 
			{
    			resultJson.put("error","Unable to connect device or Credential failure");
    			return resultJson;
			}
        	if(!isScalar) {
            	ExpressionParser parser = new ExpressionParser(sysOID);
            	if(parser.isValidExpression()) {
            		HashMap<String,String> oidList = parser.getOidList();
            		HashMap<String,List<SnmpVarBind>> responseMap = new HashMap();
            		for (String oidPart : oidList.keySet()) {
                    	List<SnmpVarBind> snmpData = dataFetcher.snmpGetSubtree(oidPart);
                    	responseMap.put(oidPart, snmpData);
                    	// On a timeout the remaining OIDs are not walked. The rows collected so
                    	// far are still evaluated, and rows left incomplete are dropped by the
                    	// size check below.
                    	if(dataFetcher.target.getErrorCode() != 0  && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty() && dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                			resultJson.put("error","Unable to connect device or Credential failure");
                			break;
                		}
                    }
            		// Reflects only the target's error state after the last request made.
            		if(dataFetcher.target.getErrorCode() != 0  && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
            			resultJson.put("errorString",dataFetcher.target.getErrorString());
            		}
            		HashMap<String,HashMap<String,String>> processedResponseMap = processTabularOidResponse(responseMap);
            		EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] collectDataForExpressionOid Processed  " );
            		for (String instance : processedResponseMap.keySet()) {
            			// A row lacking a value for any OID of the expression is skipped, since
            			// the expression could not be evaluated without all its operands.
            			if(processedResponseMap.get(instance).size() != oidList.size())
            				continue;
            			SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP Tabular Expression OID Response for instance : " + instance +" data : " + processedResponseMap.get(instance).toString());
            			parser.setOidMap(processedResponseMap.get(instance));
            			String evaluationResult = parser.evaluatePostfix();
            			// A non-empty result is stored per instance. Otherwise the parser's error
            			// is stored, except a NumberFormatException, which drops the instance
            			// silently.
            			if(!evaluationResult.isEmpty() || (!parser.getExceptionMessage().isEmpty() && !parser.getExceptionStr().contains("NumberFormatException"))) {
            				if(!evaluationResult.isEmpty()) {
            					resultJson.put(instance, evaluationResult);
            				}else {
            					resultJson.put(instance,"Error : "+parser.getExceptionMessage());
            				}
            			}
            		}
            		// The parser's last error is promoted to a top-level "error" only when no
            		// instance produced anything.
            		if(resultJson.isEmpty() && !parser.getExceptionMessage().isEmpty()) {
						resultJson.put("error",parser.getExceptionMessage());
					}
            		return resultJson; 
            	}
            	// An invalid expression yields an empty result, which fetchAndProcessSnmpData
            	// turns into "No data available".
            	return resultJson;
        	}else {
        		ExpressionParser parser = new ExpressionParser(sysOID);
        		if(!parser.isValidExpression()) {
					return resultJson;
				}
        		HashMap<String,String> oidList = parser.getOidList();
        		SnmpVarBind[] initialResponse = dataFetcher.snmpGetPollForArrayAsVarBind(new ArrayList<>(oidList.keySet()).toArray(new String[0]));
        		// Drops absent varbinds and those whose value prints as "NULL", so the length
        		// check below counts only real answers.
        		SnmpVarBind[] response = (initialResponse != null) ? Arrays.stream(initialResponse).filter(vb -> vb != null && !"NULL".equals(vb.getVariable().toString())).toArray(SnmpVarBind[]::new) : new SnmpVarBind[0];
        		// Evaluation runs only when every OID of the expression answered. Partial answers
        		// fall to the error branches below.
        		if(response != null && oidList.size()==response.length) {
        			SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP Scalar Expression OID Response: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{response}));
        			for (SnmpVarBind varBind : response) {
        	            // The OID is matched by its exact string, so a reply whose OID prints
        	            // differently from how it is written in the expression leaves that entry
        	            // unchanged.
        	            if (varBind != null && oidList.containsKey(varBind.getObjectID().toString())) {
        	                oidList.put(varBind.getObjectID().toString(), varBind.getVariable().toString());
        	            }
        	        }
        			String result = parser.evaluatePostfix();
        			if(!result.isEmpty()) {
        				resultJson.put(sysOID, result);
        			} else {
    					if(dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                    		resultJson.put("errorString", dataFetcher.target.getErrorString());
                    		if(dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                    			resultJson.put("error","Unable to connect device or Credential failure");
                    		}else {
                    			resultJson.put("error","No response received from device");
                    		}
                		}
    					else if(!parser.getExceptionMessage().isEmpty()){
    						resultJson.put("error", parser.getExceptionMessage());
    					}
    					else {
    						resultJson.put("error","Error in evaluating the expression");
    					}
        			}
        		} else {
        			if(dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                		resultJson.put("errorString", dataFetcher.target.getErrorString());
                		if(dataFetcher.target.getErrorString().contains("Request Timed Out")) {
                			resultJson.put("error","Unable to connect device or Credential failure");
                		}else {
                			resultJson.put("error","No response received from device");
                		}
            		}
        			else if (oidList.size() != response.length && response.length!=0) {
        				// Identify which OIDs got no response
        	            Set<String> missingKeys = new HashSet<>(oidList.keySet());
        	            Set<String> responseKeys = Arrays.stream(response)
        	                    .map(vb -> vb.getObjectID().toString())
        	                    .collect(Collectors.toSet());

        	            // Remove keys that have responses
        	            missingKeys.removeAll(responseKeys);

        	            // Construct error message
        	            resultJson.put("error", "No response received for OIDs: " + missingKeys);
        			}
        			else {
        				resultJson.put("error","Invalid OID or no response received");
        			}
        		}
            	return resultJson;	
        	}
        }
		catch (Exception e) {
			EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in collectDataForExpressionOid method "+e);
			resultJson.put("error","Exception occurred while fetching data for the OID");
			return resultJson;
		}
	}
	
	/**
	 * Pivots per-column walk results into instance -> (column OID -> value). On an exception, the
	 * rows built so far are returned.
	 */
	public static HashMap<String,HashMap<String,String>> processTabularOidResponse(HashMap<String,List<SnmpVarBind>> snmpData){
		HashMap <String,HashMap<String,String>> resultJson = new HashMap();
		try {
			for (String oidPart : snmpData.keySet()) {
				List<SnmpVarBind> varBindList = snmpData.get(oidPart);
				if(varBindList != null && !varBindList.isEmpty()) {
					for (SnmpVarBind varBind : varBindList) {
						if(varBind != null) {
							// The instance is the returned OID with the column OID removed, e.g.
							// column ".1.3.6.1.2.1.2.2.1.10" and varbind ".1.3.6.1.2.1.2.2.1.10.3"
							// give instance ".3", so every column of one row lands under the same
							// key.
							String instance = varBind.getObjectID().toString().replace(oidPart, "");
							if(!resultJson.containsKey(instance)) {
								resultJson.put(instance,new HashMap());
							}
							resultJson.get(instance).put(oidPart, varBind.getVariable().toString());
						}
					}
				}
			}
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in processTabularOidResponse method "+e);
		}
		return resultJson;
	}
	
	public static JSONObject fetchAndProcessSnmpData(String hostName, CredentialData credObject, String sysOID, boolean isScalar) {
        JSONObject resultJson = new JSONObject();
        try {
            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap() != null ? NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(hostName) : null;
            // The configured device IP wins. Without one, hostName itself is used as the address.
            String ipAddress = (deviceConfig != null && deviceConfig.getDeviceIp() != null && !deviceConfig.getDeviceIp().isEmpty()) ? deviceConfig.getDeviceIp() : hostName;
            // a plain numeric OID under .1.3.6.1; anything else is treated as an expression
            if (sysOID.matches("^\\.1\\.3\\.6\\.1(?:\\.(?:0|[1-9]\\d*))*$")) {
                // e.g. ".1.3.6.1.2.1.1.3.0" matches, while "1.3.6.1.2.1.1.3.0" (no leading dot) or
                // ".1.3.6.1.02" do not.
                resultJson = collectDataForPlainOid(credObject, ipAddress, sysOID, isScalar);
            } else {
            	resultJson = collectDataForExpressionOid(credObject, ipAddress, sysOID, isScalar);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[WMSNetworkMessageProcessor ] : Exception occured in fetchAndProcessSnmpData method " + e);
            resultJson.put("error", "Exception occurred while fetching data for the OID");
        }

        // Guarantees an "error" whenever nothing usable came back: an empty result, or one holding
        // only "errorString".
        if (resultJson.isEmpty() || (resultJson.length() == 1 && resultJson.has("errorString"))) {
            resultJson.put("error", "No data available for the given OID");
        }

        return resultJson;
    }
	
	private Properties testBulkPerformanceCounterOID(Map<String, String> configMap) {
		// Defaults to an admin action, so results are also pushed to the server.
		return testBulkPerformanceCounterOID(configMap,true);
	}
	
	/**
	 * "hostName", "oid" and "isScalar" are comma-separated lists, and isScalar is paired with oid
	 * by index. Every host is tested against every OID with one shared credential. A missing key
	 * or a shorter isScalar list throws, and the exception leaves the returned Properties without
	 * "result".
	 */
	public static Properties testBulkPerformanceCounterOID(Map<String, String> configMap,boolean isAdminAction) {
		Properties retProp = new Properties();
		try {
			ArrayList<String> hostName = new ArrayList<>(Arrays.asList(configMap.get("hostName").split(",")));
			ArrayList<String> sysOID = new ArrayList<>(Arrays.asList(configMap.get("oid").split(",")));
			ArrayList<String> isScalar = new ArrayList<>(Arrays.asList(configMap.get("isScalar").split(",")));
			HashMap<String,JSONObject> resultJsonTestHost = new HashMap<>();
			CredentialData credObject = getCredentialData(configMap);
			for (int i = 0; i < hostName.size(); i++) {
				JSONObject resultJsonTest = new JSONObject();	
	            for (int j=0;j < sysOID.size();j++) {
	            	// Any value other than "true" (case-insensitive) is taken as tabular.
	            	JSONObject resultJson = fetchAndProcessSnmpData(hostName.get(i), credObject, sysOID.get(j), Boolean.parseBoolean(isScalar.get(j)));
	            	resultJsonTest.put(sysOID.get(j), resultJson);
	            }
	            // Results are pushed to the server per host only for admin actions. The full map
	            // is always returned.
	            if(isAdminAction) {
	            	NetUtils.setResultInServer("TEST_BULK_PERFCOUNTER_OID", resultJsonTest.toString(), hostName.get(i));
	            }
	            resultJsonTestHost.put(hostName.get(i), resultJsonTest);
			}
			retProp.put("result", resultJsonTestHost);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return retProp;
	}
	
	private Properties updateGenericTemplates(Map<String, String> configMap) {
		return DeviceTemplatesUtil.updateGenericTemplates(configMap);
	}
	
	private void sendNetflowDataToPlus(Map<String, String> configMap) {
		
		JSONObject dataToSend = NetflowDiscoveryHandler.getNetflowDiscoveryData(configMap);
		
		NetUtils.setResultInServer("NETFLOW_DISCOVERY", dataToSend.toString(), null);
	}
	
	private Properties clearNetflowDiscoveryData() {
		Properties retProp = new Properties();
		try {
			// Clearing writes an empty string to the discovery data file.
			NetflowDiscoveryHandler.writeNetflowDiscoveryDataFile("");
			retProp.put("result", "file emptied");
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occured in clearNetflowDiscoveryData");
			e.printStackTrace();
			retProp.put("result", "Exception occured");
		}
		return retProp;
	}
	
	@Deprecated
	private void manageNetflowInterface(Map<String, String> configMap) {
		NetflowAPIClient client = new NetflowAPIClient();
		try {
			String deviceIP = configMap.get("device_ip");
			// A missing or non-numeric index throws here and is only logged.
			Integer interfaceIndex = Integer.parseInt( configMap.get("interface_index"));
			boolean isSuspend = "true".equals(configMap.get("isSuspend"));
			client.manageNetflowInterface(deviceIP, interfaceIndex, isSuspend);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occured while managing interface");
			e.printStackTrace();
		}
	}
	
	private Properties manageNonSnmpCredentials(Map<String, String> configMap, String credentialType, String credentialsListString) throws JSONException {
		Properties retProp = new Properties();
		
		RestAPIClient client = new RestAPIClient(this.requestType);
		Map<String, String> networkCredentialsListInOPM = client.listAllCrentialsShort();
		
		// An existing credential of the same name turns the request into an update. This writes
		// into the caller's map.
		if(networkCredentialsListInOPM.containsKey(configMap.get("credentialName"))) {
			configMap.put("update", String.valueOf(true));
		}
		
		// With no type given, "protocol" decides, and WMI is the default.
		if(credentialType.isEmpty()) {
			credentialType = configMap.getOrDefault("protocol", "WMI").toUpperCase();
		}
		
		// WMI credentials are only added on Windows. Elsewhere, and for types other than WMI, SSH
		// and TELNET, no "result" is set.
		if("WMI".equals(credentialType) && !Util.isWindows()) {
			EUMLog.log("NETWORK", "[Network] : WMI Credential received for non-windows poller. So skipping it");
		} else if("WMI".equals(credentialType)) {
			retProp.put("result",client.addWindowsCredential(configMap));
		} else if("SSH".equals(credentialType) || "TELNET".equals(credentialType)) {
			retProp.put("result",client.addLinuxCredential(configMap));
		} 
		
		List<String> credentialsToSync = new ArrayList<String>();
		Map<String, String> ncmCredentialsInOPM = client.listAllNcmCredentialsNameIdMap();
		JSONObject credentialsListFromServer = new JSONObject(credentialsListString);
		if(credentialsListFromServer.length() > 0) {
			// The server list maps credential name to type. A name is synced when OPM lacks it,
			// holds it under another type, or lacks it among NCM credentials. The contains check
			// keeps each name listed once.
			credentialsListFromServer.keys().forEachRemaining(credNameObj -> {
				String credName = credNameObj.toString();
				String credTypeInServer = credentialsListFromServer.optString(credName);
				String credTypeInOPM = networkCredentialsListInOPM.getOrDefault(credName, "");
				
				if(networkCredentialsListInOPM.containsKey(credName)) { // name match
					if(!credTypeInOPM.equals(credTypeInServer)) {
						credentialsToSync.add(credName);
					}
					if(!ncmCredentialsInOPM.containsKey(credName) && !credentialsToSync.contains(credName)) {
						credentialsToSync.add(credName);
					}
				} else { // name not known in OPM, so it has to be synced from server
					credentialsToSync.add(credName);
				}
			});
			
			if(!credentialsToSync.isEmpty()) {
				EUMLog.log("NETWORK", "[Network] : Going to sync these credentials" + credentialsToSync);
				retProp.put("sync_credentials",String.join(",", credentialsToSync));
			}
		}
		
		return retProp;
	}
	
	private void handleSysOIDUpdation(Map<String, String> configMap) {
		
		try {
			if(configMap.containsKey("ipaddress")) {
				// credName may be null when absent from the map.
				String credName = configMap.getOrDefault("credName", null);
				if(NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK", "[Network] : [handleSysOIDUpdation] SysOID Updation is disabled currently. So skipping the updation for device " + configMap.get("ipaddress"));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(configMap.get("ipaddress"), credName);
				}
			}
			EUMLog.log("NETWORK", "[Network] : Going to sync these credentials" + NCMModuleConfig.getAllDevicesConfig());
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Netflow] : Exception occurred while managing interface");
			e.printStackTrace();
		}
	}		
	
	private void replaceWithProperDeviceName(Map<String, String> configMap) {
		// "deviceName" takes precedence over "name", and the rewritten value goes back under the
		// same key.
		String deviceName = (configMap.containsKey("deviceName")) ? configMap.get("deviceName") :  configMap.get("name");

		if(deviceName != null && !deviceName.isEmpty()) {
			// IPv4 needs four octets of 0-255. IPv6 matches only the full eight-group lowercase
			// form, so "::" shorthand or uppercase digits are left as they are.
			if( deviceName.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))") || deviceName.matches("((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))") ) {	// if the name is send as IP
				if(configMap.containsKey("deviceName")) {
					configMap.put("deviceName", NetUtils.getProperDeviceName(deviceName));
				} else {
					configMap.put("name", NetUtils.getProperDeviceName(deviceName));
				}
			}
		}
	}
	
	private void updateCredentialData(Map<String, String> cred) {
		try {
			String credName = cred.get("credentialName");
			// An unknown credential name yields null, and nothing is changed.
			CredentialData credentialData = NetworkAsmModuleConfig.getCredentialsObjectMap().get(credName);
			
			if(credentialData != null) {
				credentialData.setCredentialData(new JSONObject(cred));
			}
			// The data is replaced first, then cached SNMP targets for this name are deleted so
			// they are not reused with the old values.
			if(credentialData != null && (credentialData.getCredentialType() == 2 || credentialData.getCredentialType() == 1)) {
				
				SnmpTargetUtil.deleteTargetByCredName(credentialData.getCredentialName());
			} 
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception while updating credential data in updateCredentialData"+e);
		}
	}
	
	private Properties manageDhcpADCredential(Map<String, String> configMap) {
		
		Properties prop = new Properties();
		// AD credentials are refused unless the probe runs on Windows Server.
		if (!DhcpConstants.IS_WINDOWS_SERVER) {
			prop.put("manage_dhcp_ad","Failed. AD credential cannot be saved in Non-Windows Server");
			return prop;
		}
		String response = null;
		try {

			DhcpApiClient client = new DhcpApiClient("[WMSNetworkMessageProcessor] : ");
			String credName =configMap.get("credentialName"); // credential using for AD 
			boolean isUpdate = false;
			
			Map<String, JSONObject> existingADDomains = client.getSavedADDomains();

			// Saved AD domains are keyed by domain controller, which decides between add and
			// update.
			if(existingADDomains.containsKey(configMap.get("domain_controller"))) {
				isUpdate = true;
				DhcpLogger.log(logText + "Updating AD Credential : " +credName+" | "+configMap.get("domain_controller"));
			}else {
				DhcpLogger.log(logText + "Adding AD Credential : " +credName+" | "+configMap.get("domain_controller"));
			}
			response = DhcpUtil.addUpdateADCredential(configMap,isUpdate,logText);
			
		} catch (Exception e) {
			DhcpLogger.log(logText + "Exception in manageDhcpADCredential.", e);
		}

		// Properties does not accept null values
		if (response != null) {
			prop.put("manage_dhcp_ad",response);
		}
		return prop;
	}
	
	/**
	 * Failures are only logged, and the caller gets no indication.
	 */
	private void triggerAutoScaleOPMConfig() {
		try {
			EUMLog.log("NETWORK",logText + "triggerAutoScaleOPMConfig: WMS received, initiating auto-scale config check.");
			OPMConfigModifier.autoScaleOPMConfig();
		} catch (Exception e) {
			EUMLog.log("NETWORK",logText + "Exception in triggerAutoScaleOPMConfig: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
}
