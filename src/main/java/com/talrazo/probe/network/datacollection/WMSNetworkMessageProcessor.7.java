package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.discovery.DiscoveryProcessor;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkModuleServices;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkAsmParallelSyncOperations;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {
	private int actionFlag=0;
	private boolean uploadConfigData = true;
	private boolean isMigration = false;
	private Map discoveryObj = new HashMap();
	private HashMap<String, String> deviceList=new HashMap<String, String>();
	private List<String> newlyAddedDevices=new ArrayList<String>();
	private HashMap<String, String> serverList=new HashMap<String, String>();
	private int requestType = 1;
	private String logText=NetworkConstants.getMessageProcessorLogString(requestType);

	private Properties setManaged(Map<String,String>configMap){
		String resultString="Error In Operation";
		Properties prop = new Properties();
		String[]names = null;
		boolean manage = true;
		try {
			RestAPIClient rest = new RestAPIClient(requestType,true);
			resultString=rest.setManaged(configMap);
			String name=configMap.get("name");
			names=name.split(",");
			
			if(configMap.get("manage")!=null){
				manage = Boolean.parseBoolean(configMap.get("manage"));
			}
			if(requestType == 1){
				if(configMap.get("manage").equals("false")){
					// Names starting with "IF" are treated as interfaces, and the whole
					// comma-joined name is passed as a single list element instead of being split.
					if(!name.startsWith("IF")){
						for (String deviceName : names) {
							PollingValidator.deviceSuspended(deviceName);
						}
					}else{
						PollingValidator.removeFromNotPollingInterfaces(Arrays.asList(name));
					}
				}
				// Re-managed devices are queued with the placeholder id "-1" and actionFlag 4, and
				// are filed under servers or devices by ServerUtil.isServerDevice.
				if(configMap.get("manage").equals("true") && !name.startsWith("IF")){
					actionFlag = 4;
					String s247id = "-1";
					for (String deviceName : names) {
						if(ServerUtil.isServerDevice(deviceName)) {
							serverList.put(deviceName,s247id);
						}else {
							deviceList.put(deviceName, s247id);
						}
					}
				} 
			}
			prop.setProperty("resultString",resultString);
			uploadConfigData=checkResponseFromOPM(resultString);
		} catch ( Exception ex ) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in setManaged with: "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}finally{
			// Passes the parsed manage value, or true when "manage" was absent.
			if(names != null) {
				NetworkAsmModuleConfig.manageDeviceData(names,manage);
			}
		}
		return prop;
	}
	
	private void bulkupdateInterfaceSettings(Map<String,String> bulkconfigMap,String api,String type){
		try {
			RestAPIClient rest = new RestAPIClient(requestType,true);
			Map<String,String> asmConfig = new HashMap<String, String>();
			// Both keys are removed before the loop so that every remaining entry is a per-item
			// JSON config; removal also changes the caller's map.
			asmConfig.put("interfaces", bulkconfigMap.remove("interfaces"));
			asmConfig.put("isASM", bulkconfigMap.remove("isASM"));
			for (Map.Entry<String, String> entry : bulkconfigMap.entrySet()) {
				Map configMap = new JSONObject(entry.getValue().toString()).toMap();
				ArrayList intfArr = (ArrayList) configMap.get("intfObj");
				// interface_id is stripped from every intfObj element before the request is sent.
				intfArr.forEach(e->((HashMap)e).remove("interface_id"));
				configMap.put("intfObj",new JSONArray(intfArr).toString());
				String resultString =rest.directQueryToOPM(api, configMap, type);
				// uploadConfigData keeps only the result of the last entry's response.
				uploadConfigData=checkResponseFromOPM(resultString);
			}
			// When the caller sent no isASM, this triggers a full config refetch rather than an
			// incremental update.
			updateASMConfig(asmConfig);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", logText + "Exception in bulkupdateInterfacesettings for url : "+" | Params: "+NetworkConstants.sanitizeDO(bulkconfigMap)+" | Method : "+type);
			ex.printStackTrace();
		}
	}
	
	private Properties updateASMConfig(Map<String,String>configMap){
		Properties prop = new Properties();
		boolean fullSync = Boolean.FALSE;
		try {
			// An isASM key gives an in-place update; a null map or a missing key gives a full
			// refresh.
			if(configMap!=null&&configMap.get("isASM")!=null){
				NetworkASMConfigUpdater.updateNetworkAsmConfig(configMap);
			}else{
				fullSync = Boolean.TRUE;
			}
			if(fullSync) {
				// The cached JSON is cleared before the fetch runs 1000 ms later; the
				// poll-frequency sync follows at 30000 ms, and only when the holder flag is set.
				NetworkAsmModuleConfig.setNetworkAsmConfigJson(null);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new ConfigDataFetcher(Arrays.asList("network_asm_config")), 1000l, 0l);
				if(NetworkObjectHolder.syncPollFrequencyOnChildAddition)
			    {
			    	NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(4,false), 30000l, 0l);
			    }
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in updateASMConfig for: "+NetworkConstants.sanitizeDO(configMap));
			EUMLog.log("NETWORK", logText + "Exception in IDUploader scheduling");
			e.printStackTrace();
		}
		return prop;
	}
	
	@SuppressWarnings("unchecked")
	private Properties bulkUpdateMonitoringProtocol(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String config = configMap.getOrDefault("monitoring_protocol", "{}");
			String protocol = "ICMP";
			String tcpPortStr = "";

			try {
				JSONObject monitoringProtocolObj = new JSONObject(config);
				int protocolType = monitoringProtocolObj.optInt("type", 1);
				// type 2 is TCP, 3 is SNMP, and anything else or missing is ICMP;
				// {"type":2,"port":8080} gives TCP with port "8080". A parse failure keeps ICMP
				// and no port.
				protocol = (protocolType == 2) ? "TCP" : (protocolType == 3 ? "SNMP" : "ICMP");
				if (monitoringProtocolObj.has("port")) {
					tcpPortStr = String.valueOf(monitoringProtocolObj.optInt("port"));
				}
			} catch (Exception parseEx) {
				EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Failed to parse monitoring_protocol JSON: " + config + " — defaulting to ICMP");
			}

			String devicesJson = configMap.getOrDefault("selectedDevices", "[]");
			boolean isASM = Boolean.parseBoolean(configMap.getOrDefault("isASM", "false"));
			JSONArray selectedDevices = new JSONArray(devicesJson);

			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Starting parallel bulk protocol update. Protocol=" + protocol + " DeviceCount=" + selectedDevices.length() +" isASM=" + isASM);

			List<Map<String, String>> deviceConfigList = new ArrayList<>();
			for (int i = 0; i < selectedDevices.length(); i++) {
				String deviceName = selectedDevices.optString(i);
				if (deviceName == null || deviceName.trim().isEmpty()) {
					continue;
				}
				NetworkAsmDeviceConfig existingConfig = (NetworkAsmDeviceConfig) NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
				if (existingConfig != null) {
					// A device is skipped when its protocol is unchanged, unless it is TCP with a
					// new port; TCP with no usable incoming port is also skipped.
					boolean sameProtocol = existingConfig.getStatusPollProtocol().equalsIgnoreCase(protocol);
					if (sameProtocol) {
						if (!"TCP".equalsIgnoreCase(protocol)) {
							EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Skipping device=" + deviceName + " — protocol already " + protocol + ", no change needed.");
							continue;
						}

						int incomingPort = -1;
						if (!tcpPortStr.isEmpty()) {
							try {
								incomingPort = Integer.parseInt(tcpPortStr);
							} catch (NumberFormatException ignored) {
								EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Invalid incomingPort value: " + tcpPortStr);
							}
						}
						if (incomingPort == -1 || existingConfig.getTcpPort() == incomingPort) {
							EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Skipping device=" + deviceName + " — protocol=TCP and port already " + existingConfig.getTcpPort() + ", no change needed.");
							continue;
						}
					}
				}

				HashMap<String, String> deviceConfig = new HashMap<>();
				deviceConfig.put("name", deviceName);
				deviceConfig.put("pollUsing", protocol);

				// If no port came in, the device's existing port is reused when it is above 0;
				// otherwise no TcpPortNumber is sent.
				if ("TCP".equalsIgnoreCase(protocol)){
					if (!tcpPortStr.isEmpty()) {
						deviceConfig.put("TcpPortNumber", tcpPortStr);
					} 
					else if (existingConfig != null && existingConfig.getTcpPort() > 0) {
						deviceConfig.put("TcpPortNumber",String.valueOf(existingConfig.getTcpPort()));
					}
				}
				deviceConfigList.add(deviceConfig);
			}
			// No REST client is created when every device was skipped or the list was empty.
			if (!deviceConfigList.isEmpty()) {
				RestAPIClient client = new RestAPIClient(requestType,true);
				NetworkAsmParallelSyncOperations parallelOps = new NetworkAsmParallelSyncOperations(client);

				parallelOps.editDevices(deviceConfigList);
				EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Parallel editDevices completed for " + deviceConfigList.size() + " devices.");
			}
			
			// Only the devices that were actually sent for editing get their in-memory protocol
			// updated.
			List<String> deviceNames = deviceConfigList.stream()
			        .map(dc -> dc.get("name"))
			        .collect(Collectors.toList());

			// -1 means no port: the protocol is not TCP, or the port was missing or invalid.
			int parsedTcpPort = -1;
			if ("TCP".equalsIgnoreCase(protocol) && !tcpPortStr.isEmpty()) {
			    try {
			        parsedTcpPort = Integer.parseInt(tcpPortStr);
			    } catch (NumberFormatException nfe) {
			        EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Invalid tcp_port value: " + tcpPortStr);
			    }
			}
			NetworkAsmModuleConfig.updateMonitoringProtocolData(deviceNames,protocol,parsedTcpPort);

			prop.setProperty("resultString", "Bulk monitoring protocol update dispatched for " + deviceConfigList.size() + " device(s). Protocol=" + protocol);
			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] In-memory config updated. Total devices processed=" + deviceConfigList.size());

		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "[BULK_UPDATE_MONITORING_PROTOCOL] Exception:" + e.getMessage());
			// On failure the result holds EXCEPTION and no resultString.
			prop.put("EXCEPTION", "Exception in bulkUpdateMonitoringProtocol");
		}
		return prop;
	}

	private Properties updateSite24x7Id(){
		Properties prop = new Properties();
		return prop;
	}
	
	private Properties manageServicesInOPM(Map<String, String> configMap) {
		return NetworkModuleServices.manageServicesInOPM(configMap);
	}
	
	private Properties addCredential(Map<String,String>configMap,boolean failedOnce) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String credentialType=null;
		try {
			// This is the caller's map, not a copy, so removing credentialType here is why it is
			// put back before the retry and before the config update.
			Map<String,String> credentialMap=configMap;
			if(credentialMap.containsKey("credentialType")){
				credentialType=credentialMap.get("credentialType");
				credentialMap.remove("credentialType");
				RestAPIClient rest = new RestAPIClient(requestType,true);
				if(credentialType.equals("SNMPv1v2")){
					if(rest.isApiResponseChangedOPM) {
						credentialMap.put("description",credentialMap.get("description"));
					}
					resultString=rest.addSNMPV1Credential(credentialMap);
				}else if(credentialType.equals("SNMPv3")){
					resultString=rest.addSNMPV3Credential(credentialMap);
				}
				// The update flag is forced to "false" on the retry, so updateCredentialData runs
				// at most on the first attempt.
				if(configMap.get("update")!=null&&configMap.get("update").equals("true")) {
					updateCredentialData(configMap);
				}
				uploadConfigData=checkResponseFromOPM(resultString);
			}
			// Retry once with update disabled when the credential already exists or adding failed
			if((resultString.contains("5189")||resultString.contains("5000")||resultString.contains("Credential Name already present")) && !failedOnce){
				configMap.put("update", "false");
				if(credentialType != null) {
					configMap.put("credentialType",credentialType);
				}
				EUMLog.log("NETWORK",logText + "Adding credential again with update false as error occured in adding credential");
				// failedOnce=true limits this to a single retry.
				return addCredential(configMap,true);
			}
			// uploadConfigData is a field, so when credentialType was absent it still holds the
			// value from an earlier call.
			if(uploadConfigData) {
				configMap.put("credentialType",credentialType);
				WLCModuleConfig.addCredentialToConfig(configMap);
			}
			prop.setProperty("resultString",resultString);
		} catch ( Exception ex ) {
			EUMLog.log("NETWORK", logText + "Exception in Adding Credential : "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return prop;
	}
	
	private void addIds(String key, Map<String,String>configMap) {
		boolean idFound=Boolean.FALSE;
		// All four keys are removed from configMap, but discovery_rule alone does not create a
		// DiscoveryIds entry.
		String[] IdKeys={"rule_id","zuid","tags","discovery_rule"};
		Map valueMap=new HashMap<String, String>();
		for(String id:IdKeys) {
			if(configMap.containsKey(id)) {
				if(!"discovery_rule".equals(id)) {
					idFound=Boolean.TRUE;	
				}
				String removedId=configMap.remove(id);
				valueMap.put(id, removedId);
			}
		}
		if(idFound) {
			// A missing rule_id is stored as -1; a non-numeric one throws NumberFormatException.
			NetworkObjectHolder.discoveryIds.put(key, new DiscoveryIds(valueMap.get("rule_id")!=null?Long.parseLong(valueMap.get("rule_id").toString()):-1L,
				valueMap.get("zuid")!=null?valueMap.get("zuid").toString():null, valueMap.get("tags")!=null?valueMap.get("tags").toString():null));
		}
	}

	private String setConfigDatatoDiscoveryObj(Map<String, String> configMap, String key) {
		try{
			// CONFIGURATION takes precedence; when it is present, a top-level key of the same name
			// is ignored.
			if(configMap!=null && configMap.containsKey("CONFIGURATION")) {
				JSONObject receivedConfig= new JSONObject(configMap.get("CONFIGURATION"));				
				if(receivedConfig!=null && receivedConfig.has(key)) {
					discoveryObj.put(key, receivedConfig.get(key));
				}
			}
			else if(configMap!=null && configMap.get(key)!=null) {
				discoveryObj.put(key, configMap.get(key));
			}
				
			// A value left in discoveryObj by an earlier put is returned even when neither source
			// has the key now.
			if(!discoveryObj.containsKey(key))
				return null;

			return discoveryObj.get(key).toString();
		}catch  (Exception ex) {
			EUMLog.log("NETWORK", logText + "Exception in setConfigDatatoDiscoveryObj : "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return null;
	}
	public Properties addDevice(Map<String,String>configMap) {
		// The name is normalized first so that every later lookup and key uses the same form.
		configMap.put("deviceName", NetworkAsmSyncUtil.getValidDeviceName(configMap.get("deviceName")));
		initiateDiscoveryObject("DEVICE",configMap.get("deviceName"));
		Properties prop = new Properties();
		setConfigDatatoDiscoveryObj(configMap, "rule_id");
		setConfigDatatoDiscoveryObj(configMap, "discovery_rule");
		// On this early return the result is empty, but rule_id and discovery_rule have already
		// been recorded.
		if(checkHASyncDeviceNoError(configMap)) {
			return prop;
		}
		// Must come before addIds, which removes "tags" from configMap; the id keys are therefore
		// not sent to addDevice.
		discoveryObj.put("tagIds", configMap.get("tags"));
		addIds(configMap.get("deviceName"),configMap);

		boolean isServerDiscovery=isServerDiscovery();
		discoveryObj.put("server", isServerDiscovery);

		String resultString="Error In Operation";
		try {
			String deviceName=null;
			RestAPIClient rest = new RestAPIClient(requestType,Boolean.TRUE);
			resultString = rest.addDevice(configMap);
			// A missing credential is handled by syncing credentials and retrying once.
			if((resultString.contains("not present in the OpManager")||resultString.contains("not present in the server")) && isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncCredentials();
				resultString = rest.addDevice(configMap);
			}
			
			JSONObject resultJson=new JSONObject(resultString);
			if(resultJson!=null && resultJson.has("device")) {
				JSONObject opmDevice=resultJson.getJSONObject("device");
				if(opmDevice!=null && opmDevice.has("deviceName")) {
					String opmDeviceName=opmDevice.getString("deviceName");
					String addedDeviceName=configMap.get("deviceName");
					// If the device was stored under another name, its discovery ids are re-keyed
					// to the resolved name.
					if(NetworkObjectHolder.discoveryIds.containsKey(addedDeviceName) && !addedDeviceName.equals(opmDeviceName)) {
						prop.put("opmDeviceName", opmDeviceName);
						NetworkObjectHolder.discoveryIds.put(opmDeviceName, NetworkObjectHolder.discoveryIds.remove(addedDeviceName));
						EUMLog.log("NETWORK", "Devicename added as "+addedDeviceName+" during discovery has been resolved into "+opmDeviceName+"in OPM");
					}
				}
			}
			/*
			 * Templates should be associated on success of adding Device
			 * if Template doesn't exist in OPM, Device template doesn't get associated to OPM 
			 * So,sync templates once if API returns No template error 
			 */
			if(configMap.containsKey("type")) {
				String templateName=configMap.get("type");
				if(templateName.equalsIgnoreCase("UNKNOWN") || templateName.isEmpty()|| templateName.equals("-")){
					templateName=isServerDiscovery?"Custom Server":"Custom SNMP Device";
				}
				// After a template sync the add is retried; if the type is still unknown, the
				// device is added without it, then type is restored so the association below still
				// uses it.
				if((resultString.contains("does not exist in OpManager") || resultString.contains("does not exist in the product")) && resultString.contains("specified device type")) {
					NetworkSyncStarter.syncTemplates();
					resultString=rest.addDevice(configMap);
					DeviceTemplatesUtil.checkAndAddDefualtTemplate(templateName, isMigration);
					if((resultString.contains("does not exist in OpManager") || resultString.contains("does not exist in the product")) && resultString.contains("specified device type")) {
						configMap.remove("type");
						resultString=rest.addDevice(configMap);
						configMap.put("type", templateName);
					}
				}

				deviceName=NetUtils.getProperDeviceName(configMap.get("deviceName"),null,configMap.get("displayName"), isMigration);
				Map<String,String> tempConfigMap=new HashMap<String, String>();
				tempConfigMap.put("selectedDevices",deviceName);
				tempConfigMap.put("typeName", configMap.get("type"));
				String response=rest.associateDeviceTemplate(tempConfigMap);
				// Error 3052 or an empty response triggers one template sync and one retry.
				if(response.contains("3052")||response.isEmpty()) {
					NetworkSyncStarter.syncTemplates();
					response=rest.associateDeviceTemplate(tempConfigMap);
				}
				EUMLog.log("NETWORK", logText + "Associate Device template on ADDDEVICE call: "+response+"\n"+NetworkConstants.sanitizeDO(tempConfigMap));
			}
			
			// deviceName is only set inside the type branch, so it is resolved here otherwise.
			if(deviceName==null) {
				deviceName=NetUtils.getProperDeviceName(configMap.get("deviceName"),null,configMap.get("displayName"), isMigration);
			}

			boolean discoverDevice = Boolean.TRUE;
			// An existing device is re-managed, and discovery is skipped when it is already in
			// progress.
			if(HighAvailabilityUtil.canRunDataCollection() && (resultString.contains("Device already exists in OpManager")||resultString.contains("Device already exists in the product"))) {
				EUMLog.log("NETWORK", "Device already exists so managing it");
				Map<String,String> manageConfig = new HashMap<>();
				manageConfig.put("name", deviceName);
				manageConfig.put("manage", "true");
				setManaged(manageConfig);
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if(deviceConfig != null && NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(deviceConfig.getDeviceName())) {
					discoverDevice = Boolean.FALSE;
				}
			}
			
			if(resultString.toLowerCase().contains("take a longer time than usual")){
				EUMLog.log("NETWORK", logText + "Device Discovery timed out for device so adding it to timed devices: "+deviceName);
				DiscoveryProcessor.getDiscoveryTimedOutDevices().add(deviceName);
			}
			
			prop.setProperty("resultString",resultString);
			uploadConfigData=checkResponseFromOPM(resultString);
			actionFlag = 5;
			String site24x7Id =  NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
			
			if(isServerDiscovery){
				// An empty s247Id is stored as "-1".
				serverList.put(deviceName, site24x7Id.equals("")?"-1":site24x7Id);
			}else{
				deviceList.put(deviceName, site24x7Id.equals("")?"-1":site24x7Id);
			}

			if(discoverDevice) {
				newlyAddedDevices.add(deviceName);
			}
			// The list itself is stored, so devices added by later calls in the same processor
			// appear here too.
			discoveryObj.put("devices", newlyAddedDevices);
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
			WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
			HashMap<String, String > newDevice = new HashMap<>();
			newDevice.put(deviceName,"-1");
			NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers(
					"REDISCOVERINTERFACESFORNEWDEVICES",newDevice.keySet()), 0L, 0L);
			IPAMUtil.scheduleRouterSwitchSyncTask();
		} catch (Exception ex) {
			EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in Add Device for: "+NetworkConstants.sanitizeDO(configMap));
			ex.printStackTrace();
		}
		return prop;
	}
	private boolean isServerDiscovery(){
		boolean isServerDiscovery = keyvaluemsg.optBoolean("SERVER_DISCOVERY",Boolean.FALSE);
		return isServerDiscovery;
	}

}
