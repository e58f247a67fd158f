package com.talrazo.probe.network.datacollection;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.wlc.WLCUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {
	
	private int actionFlag=0;
	private int postWMSFlag=0;
	private boolean uploadConfigData = true;
	private boolean checkDeviceList = true;
	private boolean isMigration = false;
	private Map discoveryObj=new HashMap();
	/**
	 * Maps a device name to its s247Id, or to "-1" when the message carries none.
	 */
	private HashMap<String, String> deviceList = new HashMap<String, String>();
	private List<String> newlyAddedDevices = new ArrayList<String>();
	private int requestType = 1;
	/**
	 * logText is fixed from requestType at construction and does not follow later changes to
	 * requestType.
	 */
	private String logText = NetworkConstants.getMessageProcessorLogString(requestType);
	
	/**
	 * Associates a device template to the selected monitors
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties associateDeviceTemplate(Map<String, String> configMap)
	{
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String monitorName = configMap.get("selectedDevices");
		String templateName = configMap.get("typeName");

		// The default template is checked before any REST call.
		DeviceTemplatesUtil.checkAndAddDefualtTemplate(templateName, isMigration);

		boolean isTemplateTypeSet = Boolean.FALSE;
		boolean isASM = Boolean.FALSE;
		try
		{
			RestAPIClient client = new RestAPIClient(requestType);

			String monitorNames[] = monitorName.split(",");
			for(int index = 0; index < monitorNames.length; index++) {
				String deviceResult = client.getDeviceSummary(monitorNames[index]);
				// Only the first device with a non-empty category decides isASM; later devices are
				// not consulted.
				if(!isTemplateTypeSet && deviceResult != null && !deviceResult.isEmpty()) {
					JSONObject device = new JSONObject(deviceResult);
					String category = device.optString("category");
					if(category!=null && !category.isEmpty()) {
						isASM = category.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
						isTemplateTypeSet = Boolean.TRUE;
					}
				}
				// This reply runs one full sync and stops the loop, so later devices get no
				// summary and cannot set isASM.
				if(deviceResult.contains("value specified for parameter") && isPartialSyncAllowed(requestType)) {
					NetworkSyncStarter networkSyncStarter = new NetworkSyncStarter(1);
					networkSyncStarter.run();
					break;
				}
			}

			client = new RestAPIClient(requestType,true);

			resultString = client.associateDeviceTemplate(configMap);
			// Either failure text triggers one template sync and exactly one retry, and the
			// retry's response is kept whatever it says.
			if((resultString.contains("Failed to associate") || resultString.contains("\"error\":{\"code\":3052}")) && isPartialSyncAllowed(requestType)){
				NetworkSyncStarter.syncTemplates();
				resultString = client.associateDeviceTemplate(configMap);
			}

			if(monitorNames!=null&& !monitorName.isEmpty() && resultString.contains("Template associated successfully")) {
				if(NetworkObjectHolder.isSysoidUpdationDisabled){
					EUMLog.log("NETWORK_LOG_CONST", logText +"[associateDeviceTemplate] "
							+ "SysOID updation is disabled. So skipping SysOID updation for devices: "+Arrays.toString(monitorNames));
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateFilteredDevicesInventoryData(new ArrayList<String>(Arrays.asList(monitorNames)), null);
				}
			}
			prop.setProperty("resultString", resultString);
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			
			for(String deviceName : monitorNames){
				NetUtils.checkDeviceStatusForUnknown(deviceName);		
				// The id is read from the message, not per device, so every name in "a,b" maps to
				// the same s247Id, or to "-1" when it is empty.
				String site24x7Id = NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
				deviceList.put(deviceName, (site24x7Id.equals("") ? "-1" : site24x7Id));
				SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
				WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
			}
			try {
				Set<String> deviceSet = new HashSet(Arrays.asList(monitorNames));
				// A scheduling failure is only logged and does not change the result.
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("DEVICEFEATURELIST",deviceSet), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
			}catch(Exception e) {
				EUMLog.log("NETWORK", logText +"[associateDeviceTemplate] "
						+ "Exception in scheduling checkAndAddMetrics for devices: "+Arrays.toString(monitorNames));
			}
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText +"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in "
					+ "associateDeviceTemplate called for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		finally {
			// The config fetch is scheduled 1000 ms later whenever selectedDevices is non-empty,
			// even if the association failed or threw.
			if(configMap != null && configMap.get("selectedDevices") != null && !configMap.get("selectedDevices").isEmpty()) {
				try {
					MEOpmanagerController.getNetworkScheduler()
						.scheduleTask(new ConfigDataFetcher(Arrays.asList(new String[]{"network_asm_config"}), configMap.get("selectedDevices"), isASM, Boolean.FALSE), 
						1000L, 0L);
				} catch (Exception e) {
					EUMLog.log("NETWORK", logText +"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in fetching remaining_interface_count");
				}
			}
		}
		return prop;
	}
	
	/**
	 * Adds the device template.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addDeviceTemplate(Map<String, String> configMap) {
		return addDeviceTemplate(configMap, false);
	}
	
	private Properties addDeviceTemplate(Map<String, String> configMap, boolean isBulkAction) {
		return addDeviceTemplate(configMap, isBulkAction, false);
	}
	
	/**
	 * Adds the Device Template with Metrics
	 *
	 * @param configMap the config map
	 * @param isBulkAction when true, an existing template is deleted but not added again here
	 * @param skipRetry when true, an existing template is not deleted and re-added
	 * @return the properties
	 */
	private Properties addDeviceTemplate(Map<String, String> configMap, boolean isBulkAction, boolean skipRetry) {
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String templateName;
		String category;
		try {
			templateName = configMap.get("deviceType");
			category = configMap.get("category");
			if(!NetUtils.isCategoryPresentInOPM(category, isMigration)) {
				// The sync arguments differ between migration and normal runs.
				NetworkSyncProcessor.doNetworkSync(isMigration ? 5 : 15, 10);
			}
			RestAPIClient client = new RestAPIClient(requestType,true);
			// The same processed map is sent by both add calls.
			DeviceTemplatesUtil.processParams(configMap);
			
			resultString = client.addDeviceTemplate(configMap);
			EUMLog.log("NETWORK", logText+"Adding Device Template : " + templateName);
			EUMLog.log("NETWORK", logText+"API Response : " + resultString.trim());
			
			uploadConfigData = ( checkResponseFromOPM(resultString));
			prop.setProperty("templateName", templateName);
			prop.setProperty("resultString", resultString);
			if (!client.isApiResponseChangedOPM && configMap.get("graphObj").contains("SaveAbsolutes")) {
				String nameList = NetUtils.getSaveAbsoluteGraphNames(configMap);
				NetUtils.saveAbsoluteForOldOPM(nameList);
			}
			if (resultString.contains("3051") && !skipRetry) {
				EUMLog.log("NETWORK", logText+"Template Already Exists. Deleting it & adding again - " + templateName);
				HashMap<String, String> tempMap = new HashMap<String, String>();
				tempMap.put("deviceType", templateName);
				
				deleteDeviceTemplate(tempMap);
				// This is an Integer put through Hashtable.put, so getProperty("retry") returns
				// null and callers must read it with get().
				prop.put("retry", 25000);
				EUMLog.log("NETWORK", logText+resultString);
				if(!isBulkAction) {
					// The 10 s pause separates the delete from the re-add; bulk actions skip both
					// the pause and the re-add.
					Thread.sleep(10000);
					resultString = client.addDeviceTemplate(configMap);
					if (!client.isApiResponseChangedOPM && configMap.get("graphObj").contains("SaveAbsolutes")) {
						String nameList = NetUtils.getSaveAbsoluteGraphNames(configMap);
						NetUtils.saveAbsoluteForOldOPM(nameList);
					}
				}
				
			}
			// The poll interval update runs after every add that does not throw, including the
			// 3051 path.
			new NetworkAsmSyncUtil(client).updatePollIntervalForAllPerfCounters();
			// "result" holds the response after any delete-and-re-add, while "resultString" keeps
			// the first response, such as the 3051 reply.
			prop.setProperty("result", resultString);
			
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText+"Exception in Add Device Template : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Adds or edits a feature template
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addOrEditFeatureTemplate(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String templateKey = configMap.get("templateKey");
			// Any action other than "add", including a misspelling, is handled as an edit.
			String action = configMap.getOrDefault("action", "add");
			String templateDataStr = configMap.get("templateData");
			String checkJsonOid = configMap.get("checkJsonOid");
			String filterCriteriaStr = configMap.get("filterCriteria");
			String featureCategory = configMap.get("featureCategory");
			
			JSONObject templateData = new JSONObject(templateDataStr);
			
			if (filterCriteriaStr != null && !filterCriteriaStr.isEmpty()) {
				templateData.put("filterCriteria", new JSONObject(filterCriteriaStr));
			}
			if (featureCategory != null && !featureCategory.isEmpty()) {
				templateData.put("featureCategory", featureCategory);
			}
			
			boolean isAdd = "add".equals(action);
			EUMLog.log("NETWORK", logText+ (isAdd ? "Adding" : "Editing") + " Feature Template : " + templateKey);
			
			// The template is stored locally before any OPM call, so it stays stored if a later
			// step fails.
			NetworkFeatureConfig.addCustomTemplate(templateKey, templateData, checkJsonOid);
			
			// When isCustom is absent the template counts as custom; a custom template without
			// "perfmons" throws and yields the error result.
			boolean isCustom = templateData.optBoolean("isCustom", true);
			if (isCustom) {
				JSONObject perfcountersObj = new JSONObject();
				perfcountersObj.put("perfcounters", templateData.getJSONArray("perfmons"));
				
				Map<String, Object> graphData = DeviceTemplatesUtil.prepareGraphDataToSend(isAdd ? "Add" : "Edit", perfcountersObj, true, false);
				HashMap<String, String> templateConfigMap = DeviceTemplatesUtil.buildTemplateConfigMap(
						templateKey, templateData.optString("category"), templateData.optString("vendor", "Custom"),
						templateData.optString("sysoid", templateKey), "5", graphData);
				if(checkJsonOid != null && !checkJsonOid.isEmpty()) {
					JSONObject oidNewArray = new JSONObject();
					// The value is the string "[]", not a JSON array.
					oidNewArray.put(checkJsonOid, "[]");
					templateConfigMap.put("oidNewArrayString", oidNewArray.toString());
				}
				if(isAdd) {
					// This nested add uses the defaults, so an existing template is deleted, the
					// thread waits 10 s and the template is re-added.
					prop = addDeviceTemplate(templateConfigMap);
				}
				else {
					prop = editDeviceTemplate(templateConfigMap);
				}
				if(checkJsonOid != null && !checkJsonOid.isEmpty()) {
					MEOpmanagerController.getNetworkScheduler()
						.scheduleTask(new NetworkSchedulers("ALLDEVICEFEATURELIST"), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
				}
			}
			// This replaces any "result" set by the nested add or edit, so the OPM response
			// survives only under "resultString".
			prop.setProperty("result", "Feature template " + (isAdd ? "added" : "edited") + " successfully");
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception in addOrEditFeatureTemplate : " + e.getMessage());
			e.printStackTrace();
			prop.setProperty("result", "Error in addOrEditFeatureTemplate");
		}
		return prop;
	}
	
	/**
	 * Deletes a feature template
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties deleteFeatureTemplate(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			String templateKey = configMap.get("templateKey");
			EUMLog.log("NETWORK", logText+"Deleting Feature Template : " + templateKey);
			// The local template is removed before the OPM template is deleted.
			NetworkFeatureConfig.removeCustomTemplate(templateKey);
			HashMap<String, String> deleteMap = new HashMap<String, String>();
			deleteMap.put("deviceType", templateKey);
			prop = deleteDeviceTemplate(deleteMap);
			prop.setProperty("result", "Feature template deleted successfully");
		} catch (Exception e) {
			EUMLog.log("NETWORK", logText+"Exception in deleteFeatureTemplate : " + e.getMessage());
			e.printStackTrace();
			prop.setProperty("result", "Error in deleteFeatureTemplate");
		}
		return prop;
	}
	
	/**
	 * Gets the value of the given key from the config map or returns an empty string
	 *
	 * @param map the map
	 * @param type the type
	 * @return the attribute from config
	 */
	private String getAttributeFromConfig(Map<String, String>map,String type){
		// A missing key gives "", but a key present with a null value still returns null.
		String retString="";
		if(map.containsKey(type)){
			retString=map.get(type);
		}
		return retString;
	}
	
	/**
	 * Deletes the performance monitors of a device
	 *
	 * @param configMap the config map
	 * @param deleteFromASMConfig the delete from ASM config
	 * @return the properties
	 */
	private Properties deletePerformanceMonitors(Map<String, String> configMap, boolean deleteFromASMConfig)
	{
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		String deviceName = getAttributeFromConfig(configMap, "name");
		String pdName = getAttributeFromConfig(configMap, "pdName");
		// The single-element default keeps pdNameArray usable in the finally block even when the
		// method returns before splitting.
		String pdNameArray[] = {pdName};
		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			Map<String, String> resConfigMap = new HashMap<String, String>();
			resConfigMap.put("name", deviceName);
			
			if(pdName == null || pdName.isEmpty()) {
				return prop;
			}
			if(pdName.contains(",")) {
				pdNameArray = pdName.split(","); 
			}
			
			// Monitors are always listed through client type 8, whatever requestType is.
			RestAPIClient apiClient=new RestAPIClient(8);
			String perfMonsListStr = apiClient.getDeviceAssociatedMonitors(deviceName);
			JSONObject perfMonObj = new JSONObject(perfMonsListStr);
			
			JSONArray perfMonitors = NetUtils.extractPerformanceMonitors(perfMonObj);
			String pollIds = "";
			if(pdNameArray.length > 0) {
				if(perfMonitors != null && perfMonitors.length() > 0) {
					// Poll ids are collected for every monitor whose policyName or DISPLAYNAME
					// matches a name; for "CPU,Mem" matching polls 11 and 12 this builds "11,12,"
					// before the trailing comma is trimmed.
					for(int i=0; i<pdNameArray.length; i++) {
						if(perfMonitors != null && perfMonitors.length() > 0) {
							for(int j=0; j<perfMonitors.length(); j++) {
								JSONObject perfObj = perfMonitors.getJSONObject(j);
								if(perfObj != null && perfObj.has("policyName") && perfObj.has("DISPLAYNAME")) {
									String policyName = perfObj.getString("policyName");
									String displayname = perfObj.getString("DISPLAYNAME");
									if(perfObj.has("pollId") && (pdNameArray[i].equals(policyName) || pdNameArray[i].equals(displayname))) {
										pollIds += perfObj.getString("pollId") + ",";
									}
								}
							}
						}
					}
				}
			}
			if(pollIds.length() > 0) {
				pollIds = pollIds.substring(0, pollIds.length()-1);
				
				resConfigMap.put("pollId", pollIds);
				
				resultString = client.deletePerformanceMonitors(resConfigMap);
				prop.setProperty("resultString", resultString);
				
				this.uploadConfigData = (checkResponseFromOPM(resultString));
			}
			else {
				prop.setProperty("resultString", "All performance counters are already deleted : "+NetworkConstants.sanitizeMailDO(configMap));
			}
		}
		catch(Exception exception)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in "
					+ "deletePerformanceMonitors for: "+NetworkConstants.sanitizeDO(configMap));
			exception.printStackTrace();
		}
		finally {
			// The finally block runs after the early return for an empty pdName and after
			// exceptions, so ASM perfmon data is deleted even when nothing was deleted in OPM.
			if(deleteFromASMConfig) {
				NetworkAsmModuleConfig.deletePerfmonData(deviceName, pdNameArray);
			}
		}
		return prop;
	}
	
	/**
	 * Adds the performance monitors to a device
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties addPerformanceMonitors(Map<String, String> configMap) {
		return addPerformanceMonitors(configMap,Boolean.FALSE);
	}
	
	/**
	 * Adds the performance monitors to a device
	 *
	 * @param configMap the config map
	 * @param isSyncPerfCall the is sync perf call
	 * @return the properties
	 */
	private Properties addPerformanceMonitors(Map<String, String> configMap, boolean isSyncPerfCall) {
		// The discovery object is filled before the REST call, so it is set even when the add
		// fails.
		initiateDiscoveryObject("PERFMON",configMap.get("selectedMonitors"));
		setConfigDatatoDiscoveryObj(configMap, "selectedMonitors");
		setConfigDatatoDiscoveryObj(configMap, "name");
		String resultString = "Error In Operation";
		Properties prop = new Properties();
		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			
			resultString = client.addPerformanceMonitors(configMap);
			prop.setProperty("resultString", resultString);
			
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			// Sync calls leave actionFlag unchanged; other calls mark it 5.
			if(!isSyncPerfCall) {
				this.actionFlag = 5;
			}
			String deviceName = getAttributeFromConfig(configMap, "name");
			if(deviceName!=null && !deviceName.isEmpty()) {
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if(deviceConfig != null) {
					// Left unset when no ASM config exists for the device.
					this.keyvaluemsg.put("SERVER_DISCOVERY",!deviceConfig.isNetworkDevice());
				}
			}
			String site24x7Id = NetUtils.getValueFromJSON(keyvaluemsg,"s247Id");
			// When the config has no "name", an empty device name is still recorded here and in
			// newlyAddedDevices.
			deviceList.put(deviceName, (site24x7Id.equals("") ? "-1" : site24x7Id));
			newlyAddedDevices.add(deviceName);
			discoveryObj.put("devices",newlyAddedDevices);
			
		}
		catch(Exception exception)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in addPerformanceMonitors "
					+ "for: "+NetworkConstants.sanitizeDO(configMap));
			exception.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Delete devices.
	 *
	 * @param configMap the config map
	 * @return the properties
	 */
	private Properties deleteDevices(Map<String, String> configMap)
	{
		String resultString = "Error In Operation";
		Properties prop = new Properties();

		try
		{
			RestAPIClient client = new RestAPIClient(requestType,true);
			
			// This local string shadows the deviceList field.
			String deviceList = client.listDevices(); 
			
			// Nothing is deleted unless the device list is a non-empty JSON array, but the finally
			// block still runs on these early returns.
			if(deviceList.charAt(0) != '[')
			{
				EUMLog.log("NETWORK", logText+"Device list is not an array. So not backing up");
				return prop;
			}
			
			JSONArray tempList = new JSONArray(deviceList);
			
			if(tempList.length() <= 0)
			{
				EUMLog.log("NETWORK", logText+"Device list length is not greater than 0. So not backing up");
				return prop;
			}

			// Polling validation is only updated for request type 1.
			if(requestType == 1) {
				PollingValidator.deviceDeleted(configMap.get("deviceName"));
			}
			
			resultString = client.deleteDevice(configMap);
			prop.setProperty("resultString", resultString);
			
			this.uploadConfigData = (checkResponseFromOPM(resultString));
			this.checkDeviceList = false;
			this.postWMSFlag =1;
			TrapMonitorUtil.removeTrapAlertedEntitiesFromConfFile(configMap.get("deviceName"));
			NetUtils.accessUnknownDeviceList(getAttributeFromConfig(configMap, "deviceName"), 1, "DELETE");
			this.actionFlag = 1;
			SwitchStackUtil.removeFromStackPerfmonsValidatedList(configMap.get("deviceName"));
			WLCUtil.removeFromWLCPerfmonsValidatedList(configMap.get("deviceName"));
			
		}
		catch(Exception e)
		{
			EUMLog.log("NETWORK", logText+"DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in deleteDevices "
					+ "for: "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		finally {
			// ASM device data is removed on every path, including the early returns for a
			// non-array or empty device list and any exception, so local config can be dropped
			// while the device remains in OPM.
			NetworkAsmModuleConfig.deleteDeviceData(configMap.get("deviceName"));
		}
		return prop;
	}

}
