package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.snmp.SnmpTargetUtil;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor{
	private int actionFlag = 0;
	private boolean uploadConfigData = true;
	private HashMap<String, String> deviceList = new HashMap<String, String>();
	private HashMap<String, String> serverList = new HashMap<String, String>();

	private int requestType = 1;

	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);

	private void sendResultToServer(String api, String resultString, String deviceName) {
		if (api.equals("/api/json/device/getPingResponse")) {
			NetUtils.setResultInServer("PING_RESPONSE", resultString, deviceName);
		} else if (api.equals("/api/json/device/getTraceResponse")) {
			NetUtils.setResultInServer("TRACE_RESPONSE", resultString, deviceName);
		} else if (api.equals("/api/json/mibbrowser/getMibList")) {
			NetUtils.setResultInServer("GET_MIB_LIST", resultString, "");
		} else if (api.equals("/api/json/v2/mibbrowser/loadMibModulesAndNodes")) {
			NetUtils.setResultInServer("LOAD_MIB_JSON", resultString, "");
		}
	}

	private Properties testDeviceCredential(Map<String, String> configMap) {
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		try {
			RestAPIClient client = new RestAPIClient(requestType);
			resultString = client.directQueryToOPM("/api/json/device/testCredential", configMap, "POST");
			if((resultString.contains("Internal Server Error") || resultString.contains("Error: Request Timed Out"))&& isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncCredentials();
				NetworkSyncStarter sync = new NetworkSyncStarter(1);
				sync.run();
				resultString = client.directQueryToOPM("/api/json/device/testCredential", configMap, "POST");
			}
			JSONObject jobj = new JSONObject(resultString);
			JSONObject sendObj = new JSONObject();
			sendObj.put("operation", 2);
			sendObj.put("status", jobj.has("snmp") ? jobj.getBoolean("snmp") ? 1 : 2 : 3);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),0,0);
			prop.put("resultString", resultString);
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in test Device Credential : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	private Properties rediscoverInterfaces(Map<String, String> configMap) {

		Properties prop = new Properties();
		String resultString = "Interfaces Re Discovered Successfuly";
		try {
			String deviceIP = configMap.get("deviceIp");
			String deviceName = configMap.get("name");
			boolean sendInterfacesToPlus = configMap.containsKey("sendInterfacesToPlus") && (configMap.get("sendInterfacesToPlus")).equals("true");
			RediscoverInterfaceUtil rediscoverInterfaceObject = new RediscoverInterfaceUtil(deviceIP,deviceName, sendInterfacesToPlus);
			boolean isRediscoverInterfacesSuccessful =  rediscoverInterfaceObject.startDiscovery();
			if(!isRediscoverInterfacesSuccessful){
				resultString = "Error In Operation";
			}
			deviceList.put("ipaddress",deviceIP);
			actionFlag = 3;
			prop.put("resultString", resultString);
			// Activate all interfaces operation success as of now
			if (configMap.containsKey("activateAllInterfaces") && configMap.get("activateAllInterfaces").equals("true"))
				activateAllInterfaces(configMap);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Rediscover interfaces : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}
	
	private void activateAllInterfaces(Map<String,String> configMap) {
		try {
			JSONArray interfaceTypes = new JSONArray(configMap.get("intf_types"));
			Set<String> typesSet = new HashSet<>();
			for (int i = 0; i < interfaceTypes.length(); i++) {
				String type = interfaceTypes.getString(i);
				typesSet.add(type);
			}
			activateAllInterfaces(configMap.get("name"), typesSet);
		} catch (Exception e) {
			// failures are ignored
		}
	}

	private void activateAllInterfaces(String deviceName, Set<String> typesSet) {
		try {
			RestAPIClient client = new RestAPIClient(requestType,true);
			String resultString = client.getInterfaces(deviceName);
			JSONArray interfacesArr = new JSONArray(resultString);
			for (int i = 0; i < interfacesArr.length(); i++) {
				JSONObject interfaceObj = interfacesArr.getJSONObject(i);
				String interfaceName = interfaceObj.optString("name");
				String interfaceType = interfaceObj.optString("ifType");
				String outTraffic = interfaceObj.optString("outTraffic");
				String inTraffic = interfaceObj.optString("inTraffic");
				// to activate interface we also need outTraffic and intrafic should not NA
				if ((typesSet == null || typesSet.isEmpty() || typesSet.contains(interfaceType)) && (!outTraffic.equals("NA") && !inTraffic.equals("NA"))){
					Map<String, String> interfaceActivateMap = new HashMap<>();
					interfaceActivateMap.put("manage", "true");
					interfaceActivateMap.put("name", interfaceName);
					client.setManaged(interfaceActivateMap);
				} 
			}
		} catch (Exception e) {
			// failures are ignored
		}
	}

	private boolean checkResponseFromOPM(String response){
		if(response.contains("error")){
			return false;
		}
		return true;

	}

	private Properties submitQuery(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(requestType);
			if (configMap.containsKey("query")) {
				String query = configMap.get("query");
				if (!query.contains("select")) {
					actionFlag = 1;
				}
				resultString =  client.submitQuery(query);
				prop.setProperty("resultString", resultString);
				uploadConfigData = checkResponseFromOPM(resultString);

			}
		}
		catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Submit Query : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	private Properties removeDBEntries(Map<String, String> configMap){
		String resultString= "Error In Operation";
		Properties prop = new Properties();
		try {
			if (configMap.containsKey("deviceIP") && configMap.containsKey("deviceHostName")) {
				resultString = NetUtils.removeDBEntries(configMap);
				prop.setProperty("resultString", resultString);
				uploadConfigData = checkResponseFromOPM(resultString);

			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in removing entries from DB : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	private Properties deleteCredential(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try{
			RestAPIClient client = new RestAPIClient(requestType,true);
			resultString = client.deleteCredential(configMap);
			prop.setProperty("resultString", resultString);

			String credentialName = configMap.get("credentialName");
			if (credentialName != null && !credentialName.isEmpty()) {
				SnmpTargetUtil.deleteTargetByCredName(credentialName);
			}
			// The NCM credential is deleted only when the version comparison against 5.2.0 allows it
			String currentVersion = FormatUtil.getProductVersion();
			boolean needUpgradeToNCM = client.compareVersion("5.2.0", currentVersion);
			EUMLog.log("NETWORK",logText+"Need Upgrade To NCM:"+needUpgradeToNCM);
			String ncmResultString = "NCM not Available";
			if (!needUpgradeToNCM){
				ncmResultString = client.deleteNCMCredential(configMap);
			}
			prop.put("ncm_delete_result",ncmResultString);
			uploadConfigData = checkResponseFromOPM(resultString);
		}
		catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Delete Credential : " +NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	private void convertEditGraphObjToAddFormat(Map<String, String> templateDetail) {
		try {
			JSONObject graphObj = new JSONObject(templateDetail.get("graphObj"));

			if (!graphObj.has("dataArray")) return;

			JSONArray data = new JSONArray(graphObj.get("dataArray").toString());
			JSONArray converted = new JSONArray();

			for (int i = 0; i < data.length(); i++) {
				JSONObject counter = data.getJSONObject(i);

				if ("deleted".equals(counter.optString("type"))) continue;

				String perfmonType = counter.optString("perfmontype",
						counter.optBoolean("tabular", false)
								? "multiple"
								: "node"
				);

				counter.put("type", perfmonType);
				converted.put(counter);
			}

			graphObj.put("dataArray", converted.toString());
			templateDetail.put("graphObj", graphObj.toString());

		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in convertEditGraphObjToAddFormat: " + NetworkConstants.sanitizeDO(templateDetail));
			e.printStackTrace();
		}
	}

	private Properties editDeviceTemplate(Map<String, String> templateDetail) {
		return editDeviceTemplate(templateDetail, 1);
	}

	private Properties editDeviceTemplate(Map<String, String> templateDetail, int counter) {
		String jsonString = "Error In Operation";
		Properties prop = new Properties();
		try{
			Map<String, String> perfMonData = new HashMap<String, String>();
			Map<String, String> myMap = new HashMap<String, String>();
			String graphObjString = templateDetail.get("graphObj");
			String graphName = "", graphName2 = "";

			RestAPIClient client = new RestAPIClient(requestType,true);
			myMap.put("typeID", templateDetail.get("typeName"));
			jsonString = client.directQueryToOPM("/api/json/admin/viewDeviceTemplate", myMap, "GET");
			JSONObject jobjdata = new JSONObject(jsonString);

			if(!jobjdata.has("configData")){
				EUMLog.log("NETWORK",logText+"Template not present on poller, adding instead of editing : "+templateDetail.get("typeName"));
				convertEditGraphObjToAddFormat(templateDetail);
				return addDeviceTemplate(templateDetail); 
			}
			
			JSONArray ja = jobjdata.getJSONObject("configData").getJSONArray("graphDetails"); 
			for(int i=0;i<ja.length();i++){

				JSONObject job = ja.getJSONObject(i);
				String idstr = job.get("id").toString() ;
				// rejects non-numeric ids
				Integer.parseInt(idstr);
				perfMonData.put(job.get("graphName").toString(),idstr);

			}

			JSONObject jsobj = new JSONObject(graphObjString);
			JSONObject jsobj2 = new JSONObject();
			JSONArray jArray = jsobj.getJSONArray("dataArray");
			JSONArray jArray2 = new JSONArray();
			List<String> saveAbsoluteList = new ArrayList<>();
			for (int i = 0; i < jArray.length(); i++){
				jsobj = (JSONObject)jArray.get(i);

				if(perfMonData.containsKey(jsobj.get("graphName")) && jsobj.get("type").toString().equals("old") )
				{
					if(!graphName.isEmpty()){
						graphName +=",";
					}
					graphName = graphName + perfMonData.get(jsobj.optString("graphName"));
				}else{
					jsobj.remove("type");
					if(!graphName2.isEmpty()){
						graphName2+=",";
					}
					graphName2 = graphName2 + jsobj.optString("id");
					jArray2.put(jsobj); 
				}
				
				if (jsobj.has("perfmontype") && jsobj.get("perfmontype").toString().equals("multiple")) {
					jsobj.put("type",jsobj.get("perfmontype"));
				}
				if(!NetworkObjectHolder.is_API_Response_Changed_OPM && jsobj.optBoolean("SaveAbsolutes")) 
					saveAbsoluteList.add(jsobj.optString("graphName"));
			}

			if(graphName.isEmpty()){
				graphName = graphName2;
			}else if(!graphName2.isEmpty()){
				graphName=graphName +","+graphName2;
			}

			jsobj2.put("dataArray", jArray2);
			templateDetail.remove("graphObj");
			templateDetail.put("graphObj", jsobj2.toString());
			templateDetail.put("graphID", graphName);

			if(!jobjdata.getJSONObject("configData").optString("oidNewArrayString").equals("")){
				String typeId = jobjdata.getJSONObject("configData").optString("typeID");
				templateDetail.put("typeId", typeId);
			}

			DeviceTemplatesUtil.processParams(templateDetail);

			jsonString = client.directQueryToOPM("/api/json/admin/updateDeviceTemplate", templateDetail, "POST");
			prop.setProperty("resultString", jsonString);
			uploadConfigData = checkResponseFromOPM(jsonString);
			EUMLog.log("NETWORK",logText+"Edit Device Templete : Template name:  "+templateDetail.get("typeName") + " | Result" +jsonString);
			if(!NetworkObjectHolder.is_API_Response_Changed_OPM && saveAbsoluteList.size() > 0){
				NetUtils.saveAbsoluteForOldOPM(saveAbsoluteList);
				EUMLog.log("NETWORK",logText+"List of Save Absolute Performance Counters : "+saveAbsoluteList);
			}

			new NetworkAsmSyncUtil(client).updatePollIntervalForAllPerfCounters();
			
		}catch(Exception e){
			if(counter > 2){
				EUMLog.log("NETWORK",logText+"Exception in Edit Device Template: " +NetworkConstants.sanitizeDO(templateDetail));
				e.printStackTrace();
			}else{
				if(isPartialSyncAllowed(requestType)){
					NetworkSyncStarter.syncTemplates();
					editDeviceTemplate(templateDetail,counter+1);
				}
			}
		}
		return prop;
	}


	private Properties collectTemplatesDetails(Map<String, String> configMap) {
		Properties prop = new Properties();
		String resultString = "Error in Operation";
		JSONObject retData = new JSONObject();
		JSONArray tempData = new JSONArray();
		try {
			JSONArray tempList = new JSONArray(configMap.get("templatelist"));
			for(int i=0;i<tempList.length();i++) {
				String tempName = tempList.optString(i);
				Map<String, String> myMap = new HashMap<String, String>();
				myMap.put("typeID", tempName);
				RestAPIClient client = new RestAPIClient(requestType);
				resultString = client.directQueryToOPM("/api/json/admin/viewDeviceTemplate", myMap, "GET");
				JSONObject jobj = new JSONObject(resultString);
				jobj = jobj.getJSONObject("configData");
				if(jobj.length() > 2) {
					String vendorName = jobj.optString("vendorName");
					String categoryName = jobj.optString("categoryName");
					JSONArray sysoid = jobj.getJSONArray("sysOID");
					JSONObject sendObj = new JSONObject();
					sendObj.put("name", tempName);
					sendObj.put("vendor", vendorName);
					sendObj.put("category", categoryName);
					sendObj.put("sysoid", sysoid);
					tempData.put(sendObj);
				}
			}
			retData.put("templates", tempData);
			retData.put("operation", 3);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(retData.toString()),0,0);
			prop.put("resultString", resultString);
			EUMLog.log("NETWORK",logText+"collect Template data: " + retData);
		}catch(Exception e) {
			EUMLog.log("NETWORK",logText+"Exception in collect Template data: " +e);
			e.printStackTrace();
		}
		return prop;
	}


	private Properties deleteDeviceTemplate(Map<String, String> configMap) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try {
			String templateName = configMap.get("deviceType").toString();
			RestAPIClient client = new RestAPIClient(requestType,true);
			resultString =  client.deleteDeviceTemplate(configMap);
			EUMLog.log("NETWORK",logText+"Deleting Device Template : "+templateName);
			EUMLog.log("NETWORK",logText+"API Response : "+resultString.trim());
			uploadConfigData = checkResponseFromOPM(resultString);
			prop.setProperty("templatename",templateName);
			prop.setProperty("resultString", resultString);

		}
		catch(Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in Delete Device Template : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}

	private Properties sendData(String action){
		Properties prop = new Properties();

		String resultString = "Error In Operation";
		try {
			HashMap<String, String> deviceList = new HashMap<String,String>((convertJsonToMap(new JSONObject(NetUtils.getValueFromJSON(keyvaluemsg,"DEVICE_LIST")))));
			String deviceName = deviceList.toString().substring(1, deviceList.toString().indexOf('='));
			if(ServerUtil.isServerDevice(deviceName))
				serverList = deviceList;
			else
				this.deviceList = deviceList;
			if(action.equals("CONFIG"))
				actionFlag =  3;
			else if(action.equals("FULL")){
				RestAPIClient client = new RestAPIClient(requestType);
				resultString =  client.pollDeviceStatus(deviceName);
				EUMLog.log("NETWORK",logText+"Polling Device Status" +resultString);
				actionFlag =  4;
			}
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
			WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText + "Exception in sending "+action+" data");
			prop.put("EXCEPTION", "Exception occured in sending "+action+" data");
			e.printStackTrace();
		}
		return prop;
	}

	private Properties bulkAction(Map<String, String> bulkConfigMap) {
		Properties prop = new Properties();
		try{

			JSONArray returnPropArray = new JSONArray();
			List<HashMap<String,String>> retryList = new ArrayList<>();
			ArrayList<String> successfullyUpdatedDevices = new ArrayList<>();
			int retryTimeDelay = 0;
			String action = null;
			JSONArray list = null;
			JSONObject bulkConfObj = new JSONObject(NetUtils.getValueFromJSON(keyvaluemsg,"BULKCONF"));

			action = bulkConfObj.optString("ACTION");
			list = new JSONArray(getBulkActionConfig(bulkConfObj.optString("LIST")));

			for (int listIndex = 0; listIndex < list.length();listIndex++){

				Map<String, String> tempBulkConfigMap = new HashMap<String, String>();
				tempBulkConfigMap.putAll(bulkConfigMap);
				JSONObject listObject = list.getJSONObject(listIndex);
				Iterator<?> listKeys = listObject.keys();
				while( listKeys.hasNext() ){
					String key = (String)listKeys.next();
					tempBulkConfigMap.put(key, listObject.optString(key));
				}
				Properties resultProp = handleAction(tempBulkConfigMap,action,true);
				if(resultProp.containsKey("retry")){
					retryTimeDelay = (Integer) resultProp.get("retry");
					HashMap<String, String> tempMap = new HashMap<String, String>();
					tempBulkConfigMap.remove("apiKey");
					tempMap.putAll(tempBulkConfigMap);
					retryList.add(tempMap);
				}else{
					returnPropArray.put(resultProp);
					if (resultProp.containsKey("resultString") && resultProp.get("resultString").toString().contains("Values updated successfully")){
						successfullyUpdatedDevices.add(tempBulkConfigMap.get("name"));
					}
				}

			}
			if(retryList.size() > 0){
				Thread.sleep(retryTimeDelay);
				EUMLog.log("NETWORK",logText+"Retrying Bulk WMS calls : "+retryList.toString());
				for (Map<String, String> map : retryList) {
					Properties resultProperty = handleAction(map,action);
					EUMLog.log("NETWORK",logText+"BULK RETRY" +NetworkConstants.sanitizeDO(resultProperty));
					returnPropArray.put(resultProperty);
				}
			}

			if(bulkConfigMap.containsKey("snmpCredentialName") && !successfullyUpdatedDevices.isEmpty()) {
				if (NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log("NETWORK_LOG_CONST",logText+"[bulkAction] SysOID updation is disabled. So skipping SysOID updation for devices: "+successfullyUpdatedDevices);
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(successfullyUpdatedDevices, bulkConfigMap.get("snmpCredentialName"));
				}	
			}
			prop.setProperty("resultString",returnPropArray.toString());
		}catch(Exception e){
			if((bulkConfigMap.containsKey("writeCommunity") || bulkConfigMap.containsKey("authPwd")) && bulkConfigMap.containsKey("credentialName")){
				EUMLog.log("NETWORK", logText + "Exception in doing bulk action for credential  : "+bulkConfigMap.get("credentialName"));
			}
			else{
				EUMLog.log("NETWORK", logText + "Exception in doing bulk action  : "+NetworkConstants.sanitizeDO(bulkConfigMap));
			}
			prop.put("EXCEPTION", "Exception occured while processing the parameters");
			e.printStackTrace();
		}
		return prop;
	}

}
