/*
 * Registers network devices with an NCM service through NCMAPIClient, checks and associates their
 * credentials, and reports each outcome as a JSON message that the shared scheduler sends.
 * pingAndAssociateNcmHost does the core work. It makes sure the credential profile exists, pings
 * the host, finds, adds or re-adds the device, associates it through NCMDeviceAssociation and
 * schedules data collection. The two bulk methods call it once per entry and send the results in
 * batches of at most five. Several methods remove or add keys in the request map they are given,
 * so later steps see a changed map.
 */
package com.talrazo.probe.ncm.startup;

import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.datacollection.NCMDCType;
import com.talrazo.probe.ncm.datacollection.NCMDataCollector;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.netflow.util.NetflowMessageSender;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMDeviceHandler{
	
	/**
	 * Every NCM request goes through this client. Each constructor creates a new one.
	 */
	private NCMAPIClient ncmClient = null;
	/**
	 * Passed on to each NCMDeviceAssociation this handler creates.
	 */
	private boolean isMigration = false;
	
	/**
	 * When the credential test fails with one of these codes, pingAndAssociateNcmHost reports the
	 * per-parameter results from formatAssociateMessage instead of a plain reason string.
	 */
	public static ArrayList<String> testCredentialErrorCodeList = new ArrayList<String>() {{
	    		add("NOT_SUPPORTED_COMMAND_FAILURE");
	    		add("ENABLE_PASSWORD_OR_ENABLE_PROMPT_FAILURE");
	    		add("ENABLE_USERNAME_PROMPT_FAILURE");
	    		add("ENABLE_PASSWORD_PROMPT_FAILURE");
	    		add("ENABLE_USERNAME_OR_ENABLE_PASSWORD_OR_ENABLE_PROMPT_FAILURE");
	}};
	
	public NCMDeviceHandler(){
		this.ncmClient = new NCMAPIClient();
	}
	
	/**
	 * Migration mode is passed to both the client and later associations.
	 */
	public NCMDeviceHandler(boolean isMigration) {
		this.isMigration = isMigration;
		this.ncmClient = new NCMAPIClient(isMigration);
	}

	/**
	 * Creates a credential profile named after PROFILELIST from the SNMP and CLI fields in params.
	 * The result is only logged, and any exception is caught here, so callers never learn whether
	 * the profile was created.
	 */
	public void addNCMCredentials(Map<String, String> params) {
		Map<String, String> configParams = new HashMap<String, String>();
		try {
			configParams.put("PROFILENAME", params.get("PROFILELIST"));
			configParams.put("IS_SNMP_PROFILE", "false");
			configParams.put("PROFILEDESCRIPTION", "created during device addition");
			configParams.put("snmp_version", params.get("SNMP_VERSION"));
			configParams.put("snmp_port", "");
			configParams.put("snmp_readcommunity", params.get("SNMP_READCOMMUNITY"));
			configParams.put("snmp_writecommunity", params.get("SNMP_WRITECOMMUNITY"));
			configParams.put("snmp_username", params.get("SNMP_USERNAME"));
			configParams.put("snmp_contextname", params.get("SNMP_CONTEXTNAME"));
			configParams.put("snmp_authprotocol", params.get("SNMP_AUTHPROTOCOL"));
			configParams.put("snmp_authpassword", params.get("SNMP_AUTHPASSWORD"));
			configParams.put("snmp_privprotocol", params.get("SNMP_PRIVPROTOCOL"));
			configParams.put("snmp_privpassword", params.get("SNMP_PRIVPASSWORD"));
			
			// The field for the chosen protocol gets the caller's value and the other protocol's
			// field gets a blank. For example, "SSH,TFTP" fills the ssh_ fields and blanks the
			// telnet_ fields. A missing protocolCombinationList throws a NullPointerException,
			// which the catch below logs.
			String protocolCombination = params.get("protocolCombinationList");
			String protocolPrefix, defaultPrefix;
			if(protocolCombination.contains("SSH")) {
				protocolPrefix = "ssh_";
				defaultPrefix = "telnet_";
			}
			else {
				protocolPrefix = "telnet_";
				defaultPrefix = "ssh_";
			}
			// Each entry's key is the field suffix in the profile and its value is the key to read
			// from params. The loop writes both prefixes for every entry, so the unused protocol's
			// fields are sent as blanks rather than left out.
			Map<String, String> addCredentialParamMap = NCMConstants.getCredentialParamForDeviceAdd();
			for(Map.Entry<String,String> entry : addCredentialParamMap.entrySet()) {
				configParams.put(protocolPrefix+entry.getKey(), params.get(entry.getValue()));
				configParams.put(defaultPrefix+entry.getKey(), "");
			}
			// Written after the loop so it replaces any blank the loop put under the same key for
			// the unused protocol.
			configParams.put(defaultPrefix+"enablepasswordType", "enablePassword");
			
			String result = this.ncmClient.addNCMCredentials(configParams);
			NCMLogger.log("[NCMDeviceHandler] : Add credential result : " + result);
		}
		catch (Exception e) {
			NCMLogger.log("[NCMDeviceHandler] : Exception in addNCMCredentials method " + e.toString(), e);
		}
	}

	/**
	 * NCMMONITORIDHOSTMAP is a JSON object that maps each NCM id to a host. It is removed before
	 * the loop so it is not copied into every per-device map.
	 */
	public void bulkPingandAssociateNcmHost(Map<String, String> requestMap) {
		try {
			Map<String, Object> monitorHostMap = (new JSONObject(requestMap.get("NCMMONITORIDHOSTMAP").toString())).toMap();
			ArrayList<JSONObject> resultProp = new ArrayList<JSONObject>();
			requestMap.remove("NCMMONITORIDHOSTMAP");
			for (Map.Entry<String, Object> monitor : monitorHostMap.entrySet()) {
				// HOSTNAME and NCM_ID are overwritten on the shared map for each device. The map
				// is then copied, so keys that pingAndAssociateNcmHost removes are still there for
				// the next device.
				requestMap.put("HOSTNAME", monitor.getValue().toString());
				requestMap.put("NCM_ID",monitor.getKey().toString());
				JSONObject message = pingAndAssociateNcmHost(new HashMap<String,String>(requestMap), false);
				// The size is checked before each add, so no batch holds more than five entries.
				// For example, 12 devices are sent as batches of 5, 5 and 2, the last by the check
				// after the loop.
				if (resultProp.size() == 5) {
					this.schedulePingAndAssociateTask(resultProp);
					resultProp = new ArrayList<JSONObject>();
				}
				resultProp.add(message);
			}
			if(!resultProp.isEmpty()) {
				this.schedulePingAndAssociateTask(resultProp);
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceHandler] : Exception in bulkPingandAssociateNcmHost method " + e.toString(), e);
		}
	}
	
	/**
	 * Each value in NCMMONITORDETAILSMAP is a device's own field map, and it is changed in place.
	 * Setting TESTREQUIRED and RESPONSEREQUIRED to true forces the test branch. For
	 * LOCATION_PROFILE_CHANGE only the key's presence matters.
	 */
	public void bulkUpdateLocationProfile(Map<String, String> requestMap) {
		try {
			ArrayList<JSONObject> resultProp = new ArrayList<JSONObject>();
			Map<String, Object> monitorHostMap = (new JSONObject(requestMap.get("NCMMONITORDETAILSMAP").toString())).toMap();
			for (Map.Entry<String, Object> monitor : monitorHostMap.entrySet()) {
				Object value = monitor.getValue();
				Map<String,String> deviceConfig = (Map<String, String>)value;
				deviceConfig.put("NCM_ID",monitor.getKey().toString());
				deviceConfig.put("TESTREQUIRED","true");
				deviceConfig.put("RESPONSEREQUIRED","true");
				deviceConfig.put("LOCATION_PROFILE_CHANGE","true");
				JSONObject message = pingAndAssociateNcmHost(deviceConfig, false);
				if (resultProp.size() == 5) {
					this.scheduleLocationProfileUpdateTask(resultProp);
					resultProp = new ArrayList<JSONObject>();
				}
				resultProp.add(message);	
			}
			if(!resultProp.isEmpty()) {
				this.scheduleLocationProfileUpdateTask(resultProp);
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceHandler] : Exception in bulkUpdateLocationProfile method " + e.toString(), e);
		}
	}
	
	/**
	 * ArrayList.toString joins the JSONObject texts inside brackets, so the payload is a JSON
	 * array of the batch.
	 */
	private void scheduleLocationProfileUpdateTask(ArrayList<JSONObject> resultProp) throws Exception{
		NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE,
				"BULKNCMLOCATIONPROFILEUPDATE", resultProp.toString()), 0, 0);
	}
	
	private void schedulePingAndAssociateTask(ArrayList<JSONObject> resultProp) throws Exception{
		NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE,
				"BULKPINGANDASSOCIATENCMHOST", resultProp.toString()), 0, 0);
	}
	
	/**
	 * Returns a JSON message whose keys depend on the branch taken, for example pingable, ip,
	 * associated, testCredResult or failure flags. A single request sends the message itself,
	 * while bulk callers batch the returned message. With fromSync true, a successful addition
	 * only schedules data collection.
	 */
	public JSONObject pingAndAssociateNcmHost(Map<String, String> requestMap, boolean fromSync) {
		// The finally block resets this flag even when an exception is thrown. HOSTNAME must be
		// present in requestMap.
		NCMConstants.ncm_DEVICE_ADDITION_PROGRESS.put("Addition_In_Progress", true);
		String hostName = requestMap.get("HOSTNAME").toString();
		JSONObject message = new JSONObject();
		try {
			// If the profile named in PROFILELIST is missing, it is created from the same request
			// before association uses it.
			Map<String, String> credentialMap = this.ncmClient.listAllNcmCredentialsNameIdMap();
			if(!credentialMap.containsKey(requestMap.get("PROFILELIST"))) {
				NCMLogger.log("[NCMDeviceHandler] : Chosen credential profile is not available. Hence adding it.");
				this.addNCMCredentials(requestMap);
			}
			// The NCM-side ping runs only when the local ping check fails, because || stops early.
			boolean pingable = this.ncmClient.pingCheck(hostName) || this.ncmClient.ncmPingCheck(hostName);
			NCMLogger.log("[NCMDeviceHandler] : pingAndAssociateNcmHost result pingable value: " + pingable);
			message.put("pingable", pingable);
			message.put("ip", hostName);
			// Boolean.parseBoolean gives false for a missing key or any text other than "true",
			// ignoring case. isLocationProfileChange looks only at whether the key exists.
			boolean testRequired = Boolean.parseBoolean(requestMap.get("TESTREQUIRED"));
			boolean responseRequired = Boolean.parseBoolean(requestMap.get("RESPONSEREQUIRED"));
			boolean isBulkAction = Boolean.parseBoolean(requestMap.get("IS_BULK_ACTION"));
			boolean isLocationProfileChange = requestMap.containsKey("LOCATION_PROFILE_CHANGE");
			String monitorId = "";
			NCMLogger.log("[NCMDeviceHandler] : pingAndAssociateNcmHost testRequired value : "+testRequired);
			if (testRequired) {
				String credential = null,ncmId = null,vendor = null,deviceTemplate = null,deviceName = null;
				// The bulk reporting fields are read first and then removed, so NCM_ID and
				// PRIMARY_CREDENTIAL are kept out of the map that is later handed to association.
				if(isBulkAction|| isLocationProfileChange) {
					deviceName = NetUtils.getProperDeviceName(hostName);
					ncmId = requestMap.get("NCM_ID");
					vendor = requestMap.get("VENDOR_NAME");
					credential = requestMap.get("PRIMARY_CREDENTIAL");
					deviceTemplate = requestMap.get("DEVICE_BEHAVIOUR");
					requestMap.remove("PRIMARY_CREDENTIAL");
					requestMap.remove("IS_BULK_ACTION");
					requestMap.remove("NCM_ID");
				}
				// A host not among the managed devices is looked up among the unmanaged ones. If
				// found, manageOrUnManageNcmDevice is called with false and its id is reused, so
				// no new device is added.
				HashMap<String, String> ncmDeviceMap = this.ncmClient.listAllNCMDevicesMap();
                monitorId = ncmDeviceMap.getOrDefault(hostName,"");
                if(monitorId.isEmpty()) {
                	Map<String, JSONObject> unManagedDevices = this.ncmClient.getUnManagedDevices();
                	if(unManagedDevices.containsKey(hostName)) {
                		JSONObject unManagedDeviceDtl = unManagedDevices.get(hostName);
                		this.ncmClient.manageOrUnManageNcmDevice(String.valueOf(unManagedDeviceDtl.getInt("id")), false);                		
                		monitorId = String.valueOf(unManagedDeviceDtl.getInt("id"));
                	}
                }
				// A single request reports the failed ping at once. A bulk request tags the
				// message with host and the caller's NCM id so the batch can be matched. When the
				// host is unreachable and no response is required, the code falls through and
				// still tries the addition.
				if (!pingable && responseRequired ) {
				    if (!isBulkAction && !isLocationProfileChange) {
                        NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE,
                                "PINGANDASSOCIATENCMHOST", message.toString()), 0, 0);
                    } else {
                        message.put("host", hostName);
                        message.put("monitorId", ncmId);
                    }
				} else {
					// addNcmDevice reads IPADDRESS when it diagnoses a failed addition.
					requestMap.put("IPADDRESS", hostName);
					if(monitorId.isEmpty()) {
						monitorId = addNcmDevice(requestMap,message);
					}
					else {
						// An existing device is re-added only when DEVICE_BEHAVIOUR differs from
						// its current template. Between removal and re-add, the calling thread
						// blocks for 60 seconds.
						JSONObject devDetails = this.ncmClient.getDeviceSummary(Integer.valueOf(monitorId)).getJSONObject("devDetails");
						String oldTemplate = devDetails.getString("DeviceTemplateName");
						boolean reAdd = !requestMap.get("DEVICE_BEHAVIOUR").equals(oldTemplate);
						NCMLogger.log("[NCMDeviceHandler] : pingAndAssociateNcmHost adding device with reAdd:" + reAdd);
						if (reAdd) {
							this.ncmClient.removeNCMDevice(monitorId);
							Thread.sleep(60000);
							monitorId = addNcmDevice(requestMap,message);
						}
					}
					// An empty id means the addition failed. addNcmDevice has already put the
					// reason into message.
					if (monitorId.isEmpty()) {
					    if (!isBulkAction && !isLocationProfileChange) {
                            NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE, 
	    						"PINGANDASSOCIATENCMHOST",message.toString()), 0, 0);
					    } else {
						    message.put("host", hostName);
						    message.put("monitorId", ncmId);
					    }
					} else {
						// associateNcmDevice returns null when the association threw. On the
						// non-sync path this gives associated false plus a discovery-only data
						// collection.
						NCMDeviceAssociation validAssociation = this.associateNcmDevice(requestMap,monitorId);
						boolean associated = false;
						if(!fromSync && validAssociation == null) {
							message.put("associated", associated);
							JSONObject json = new JSONObject();
							json.put("discovery", true);
							this.scheduleDeviceDC(Integer.valueOf(monitorId),json);
							if (!isBulkAction && !isLocationProfileChange) {
								if(responseRequired) {
									NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE,
											"PINGANDASSOCIATENCMHOST", message.toString()), 0, 0);
								}
							} else {
								message.put("host", hostName);
								message.put("monitorId", ncmId);
							}
						} else if(!fromSync) {
    						boolean isValid = validAssociation.isValid();
    						JSONObject testCredResult = validAssociation.getAssociateObj();
    						if (!isValid) {
    							String errorCode = "";
    							// The error code is read only when the credential test actually
    							// ran. Otherwise the message tells an operation still in progress
    							// apart from credentials that are not available.
    							boolean isExecuted = validAssociation.isTestCredentialExecuted();
    							if (isExecuted) {
    								errorCode = testCredResult.getString("ERROR_CODE");
    							}
    							if (!isExecuted) {
    								if(validAssociation.isLastOperationInProgress()) {
    									message.put("lastOperationInProgress", true);
    								}
    								else {
    									message.put("credentialNotAvailable", true);
    								}
    							} else if (testCredentialErrorCodeList.contains(errorCode)) {
    								// invalid credentials or unsupported commands
    								message.put("associateError", formatAssociateMessage(testCredResult));
    							} else if (errorCode.equals("FILE_NOT_UPLOADED_FAILURE")) {
    								// associate failed
    								message.put("backup", false);
    							} else {
    								// validation failed - all other errors
    								message.put("reason", errorCode);
    							}
    							// A failed validation still schedules a discovery-only data
    							// collection, so the device is collected without a backup.
    							JSONObject json = new JSONObject();
        			            json.put("discovery", true);
        			            this.scheduleDeviceDC(Integer.valueOf(monitorId),json);
    						} else {
    							// Only a valid association schedules data collection with no extra
    							// options.
    							associated = true;
    							this.scheduleDeviceDC(Integer.valueOf(monitorId));
    						}
    						message.put("associated",associated);
    						// Bulk results carry the device details so the receiver can show them.
    						// The protocol label is looked up from protocolCombinationList through
    						// NCM_PROTOCOLS.
    						if (isBulkAction) {
                                testCredResult.put("host", deviceName != null? deviceName : hostName);
                                testCredResult.put("vendor", vendor);
                                testCredResult.put("deviceTemplate", deviceTemplate);
                                testCredResult.put("primaryCredential", credential);
                                testCredResult.put("protocol", NCMConstants.NCM_PROTOCOLS.get(requestMap.get("protocolCombinationList")));
                                testCredResult.put("monitorId", ncmId);
                            } else  if (isLocationProfileChange) {
                            	testCredResult.put("monitorId", ncmId);
                            	testCredResult.put("host", deviceName != null? deviceName : hostName);                            	
                            }
    						// The test result is encrypted with NetflowUtil before it is placed in
    						// the message.
    						String encryptedStr = NetflowUtil.encrypt(testCredResult.toString());
    						message.put("testCredResult", encryptedStr);
    						// Bulk and location-profile callers send the returned message in their
    						// own batches, so only single requests send it here.
    						if(responseRequired && !isBulkAction && !isLocationProfileChange) {
    			               NetworkObjectHolder.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.FILE,
    			            		   "PINGANDASSOCIATENCMHOST", message.toString()), 0, 0);
    			            }
						} else {
							this.scheduleDeviceDC(Integer.valueOf(monitorId));
						}
					} //device addition successful and either discovered or discovery failed
				} // pingable or response not required
			} else {
				// With no test requested, only the SNMP credential of the existing device is
				// updated. monitorId is null if the host is not listed.
				HashMap<String, String> ncmDeviceMap = this.ncmClient.listAllNCMDevicesMap();
				monitorId = ncmDeviceMap.get(hostName);
				this.updateNcmSnmpCredentials(requestMap,monitorId);
			} // not ping test mode
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceHandler] : Exception in pingNcmHost() method " + e.toString(),e);
		} finally {
			NCMConstants.ncm_DEVICE_ADDITION_PROGRESS.put("Addition_In_Progress", false);
		}

		return message;
	}
	
	// Overload that schedules DC without extra options
	private void scheduleDeviceDC(Integer deviceId) {
		this.scheduleDeviceDC(deviceId,null);
    }
	
	/**
	 * Reads the host name and IP from the device summary, reuses the configured NCMDeviceConfig
	 * for them or creates a new one, and schedules the collector with a 180 * 1000 = 180000 ms
	 * first argument. Any non-null json switches the collector to
	 * SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY. Failures are only logged.
	 */
	private void scheduleDeviceDC(Integer deviceId,JSONObject  json) {
		try {
			JSONObject devDetails = this.ncmClient.getDeviceSummary(deviceId).getJSONObject("devDetails");
			String deviceName = devDetails.getString("HostName");
			String deviceIP = devDetails.getString("IPAddress");
			NCMDeviceConfig ncmDeviceConfig = NCMModuleConfig.getDeviceConfig(deviceName, deviceIP);
			if(ncmDeviceConfig == null) {
				ncmDeviceConfig = NCMDeviceConfig.getNewDeviceConfig(deviceName, deviceIP, deviceId);
			}
			NCMDataCollector ncmDC = new NCMDataCollector(ncmDeviceConfig,json);
            if(json != null) {
            	ncmDC.setDCType(NCMDCType.SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY);
            }
			NCMLogger.log("[NCMDeviceHandler] : Scheduled DC for device : "+deviceName+" | ID : "+deviceId);
			NCMController.getScheduler().scheduleTask(ncmDC, 180*1000, -1);
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceHandler] : Exception in scheduleDeviceDC : "+e.toString(), e);
		}
	}
	
	/**
	 * Turns each PARAMETER_MAP entry into {param, value}. A VALUE of "-" becomes -1, "true" in any
	 * case becomes 1, and anything else becomes 0. For example, {"PARAM":"login","VALUE":"TRUE"}
	 * becomes {"param":"login","value":1}. After an exception the entries built so far are
	 * returned.
	 */
	public JSONArray formatAssociateMessage(JSONObject resultObj) {
		JSONArray paramResults = new JSONArray();
		try {
            JSONArray parameterMap = resultObj.getJSONArray("PARAMETER_MAP");
            for(int i=0;i< parameterMap.length();i++) {
                    JSONObject parameter = parameterMap.getJSONObject(i);
                    String param = parameter.getString("PARAM");
                    int value = (parameter.getString("VALUE").equals("-") ? -1 : ((Boolean.valueOf(parameter.getString("VALUE"))) ? 1 : 0));
                    JSONObject obj = new JSONObject();
                    obj.put("param", param);
                    obj.put("value", value);
                    paramResults.put(obj);
            }
		}catch (Exception e) {
			NCMLogger.log("[NCM] : Exception in formatAssociateMessage:"+e.toString());
    	}
        return paramResults;
	}
	/**
	 * Returns a notice without calling NCM when SNMPCREDENTIAL is absent. The device id is sent as
	 * a one-element JSON array text, for example 42 becomes ["42"]. The profile id is looked up by
	 * name and is null if the name is unknown. The key is removed afterwards, so a later call with
	 * the same map returns early.
	 */
	public String updateNcmSnmpCredentials(Map<String, String> requestMap,String monitorId) {
		String retStr = "";
		if(!requestMap.containsKey("SNMPCREDENTIAL")) {
			retStr = "SNMP credential for NCM device not provided.";
			NCMLogger.log("[NCMDeviceHandler] : updateNcmSnmpCredentials update resultStr:" + retStr);
			return retStr;
		}
		Map<String, String> snmpConfigMap = new HashMap<String, String>();
		snmpConfigMap.put("selectedDevices", "[\"" + monitorId + "\""+"]");
		Map<String, String> snmpCredList = this.ncmClient.listAllNcmSnmpCredentials(snmpConfigMap);
		String snmpCredName = requestMap.get("SNMPCREDENTIAL");
		String snmpCredId = snmpCredList.get(snmpCredName);
		NCMLogger.log("updateNcmSnmpCredentials snmp credential ID:"+snmpCredId);
		snmpConfigMap.put("isDGSelected", "false");
		snmpConfigMap.put("selectedProfile", snmpCredId);
		requestMap.remove("SNMPCREDENTIAL");
		
		retStr = this.ncmClient.updateNcmSnmpCredential(snmpConfigMap);
		NCMLogger.log("[NCMDeviceHandler] : updateNcmSnmpCredentials update resultStr:" + retStr);
	
		return retStr;
	}
	
	/**
	 * Updates the SNMP credential, then strips TESTREQUIRED and HOSTNAME and sets RESOURCEID_LIST
	 * so the remaining map serves as the association request. Returns null if any step throws, and
	 * callers read null as failure.
	 */
	public NCMDeviceAssociation associateNcmDevice(Map<String,String> requestMap,String monitorId) {
		NCMDeviceAssociation association = null;
		try {
			this.updateNcmSnmpCredentials(requestMap, monitorId);
			requestMap.remove("TESTREQUIRED");
			requestMap.remove("HOSTNAME");
			requestMap.put("RESOURCEID_LIST", monitorId);
			// The client's isOPMVersion126 flag adds authMode=password to the request.
			if (this.ncmClient.isOPMVersion126) {
                requestMap.put("authMode","password");
            }
			association = new NCMDeviceAssociation(requestMap,this.isMigration);
			association.associate();
		}
		catch(Exception e) {
			NetflowLogger.log("[NCMDeviceHandler] : Exception in associateNcmDevice method", e);
		}
		return association;
	}
	
	/**
	 * Builds the add request from NCM_ADD_DEVICE_KEYSET, using an empty string for each missing
	 * key and resolving VENDOR_NAME through the client. Returns the new resourceId as text. On
	 * failure it returns an empty string and records the first matching cause in message: not
	 * pingable from NCM, then unknown vendor, and otherwise an invalid template.
	 */
	private String addNcmDevice(Map<String, String> requestMap, JSONObject message) {
		try {
			Map<String,String> addNCMMap = new HashMap<String,String>();
			for(String key : NCMConstants.NCM_ADD_DEVICE_KEYSET) {
				if(key.equals("VENDOR_NAME")) {
					addNCMMap.put("VENDOR_NAME",this.ncmClient.getVendorName(requestMap.get("VENDOR_NAME")));
				}
				else {
					addNCMMap.put(key,requestMap.getOrDefault(key,""));
				}
			}
			String retStr = this.ncmClient.addNCMDevice(addNCMMap);
			JSONObject resultObj = new JSONObject(retStr);
			if(!resultObj.has("resourceId")) {
				NCMLogger.log("[NCMDeviceHandler] : Can't add NCM device with the configs - "+ NetworkConstants.sanitizeDO(addNCMMap));
				if (!this.ncmClient.ncmPingCheck(addNCMMap.get("IPADDRESS"))) {
					NCMLogger.log("[NCMDeviceHandler] : Device is not pingable in NCM. Hence not adding the device.");
					message.put("pingable", false);
				} else if(!this.ncmClient.isVendorPresent(addNCMMap.get("VENDOR_NAME"))) {
					NCMLogger.log("[NCMDeviceHandler] : VENDOR is not present in NCM. Hence not adding the device.");
					message.put("invalidVendor", true);
				} else {
					message.put("invalidTemplate", true);
				}
				return "";
			}
			long resourceId = resultObj.getLong("resourceId");
			NCMLogger.log("[NCMDeviceHandler] : NCM device added successfully with resourceId: "+resourceId);
			return String.valueOf(resourceId);
		} catch (Exception e) {			
			NCMLogger.log("[NCMDeviceHandler] : Exception in addNCM Device:"+e);
			e.printStackTrace();
			return "";
		}
		
	}

}
