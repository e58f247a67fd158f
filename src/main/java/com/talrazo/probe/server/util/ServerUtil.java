package com.talrazo.probe.server.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.fwa.util.FwaActionService;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkSyncProcessor;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.sync.NetworkAsmParallelSyncOperations;
import com.talrazo.probe.network.sync.NetworkSyncStarter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to handle WMS calls related to Servers
 * 
 *
 */
public class ServerUtil {	

	/**
	 * Separates name, path and arguments in a process key. Both sides of every comparison in
	 * syncProcesses are built with it, so all of them must use the same value.
	 */
	public static final String PROCESS_NAME_DELIMITER = "#$#";

	/**
	 * This method returns the unique name of the process
	 * The process name is built using process_name, process_path & process_args
	 * 
	 * @param JSONObject process
	 * @return String unique name of the process
	 * 
	 */
	public static String getProcessUniqueName(JSONObject process) {
		String processUniqueName = "";
		try {
			// Each field is tried under several names: process_name, proName, name; process_path,
			// path; process_args, cmdLineArgs. This lets one method key configured entries,
			// assigned monitors and active processes alike. An absent field gives an empty
			// segment.
			String processName = process.has("process_name") ? process.optString("process_name") : ((process.has("proName")) ? process.optString("proName"):process.optString("name"));
			String processPath = process.has("process_path") ? process.optString("process_path") : process.optString("path");
			String processArgs = process.has("process_args") ? process.optString("process_args") : process.optString("cmdLineArgs");
			// Only the arguments are trimmed; name and path are used as given. Example: name
			// "java", path "/opt/app", args " -Xmx1g " gives "java#$#/opt/app#$#-Xmx1g".
			processArgs = processArgs !=null ? processArgs.trim():"";
			processUniqueName = buildProcessUniqueName(processName, processPath, processArgs);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in getProcessUniqueName : "+process);
			e.printStackTrace();
		}
		return processUniqueName;
	}

	/**
	 * This method concatenates given process name, path & args using #$# delimiter
	 * 
	 * @param String processName
	 * @param String processPath
	 * @param String processArgs
	 * @return String unique name of the process
	 * 
	 */
	public static String buildProcessUniqueName(String processName, String processPath, String processArgs) {
		return processName + PROCESS_NAME_DELIMITER + processPath + PROCESS_NAME_DELIMITER + processArgs;
	}

	/**
	 * This method synchronize the server process monitor configuration between configured in SI system and performance monitors associated to the server in OPM
	 * Missing process monitors will be created in OPM system
	 * Excess process monitors will be deleted in OPM system
	 * 
	 * @param Map process map containing Key = device name & Value = process editor list
	 * @return Properties Output message from
	 * 
	 */
	public static Properties syncProcesses(Map<String, String> configMap) {
		return syncProcesses(configMap, false);
	}

	/**
	 * This method synchronize the server process monitor configuration between configured in SI system and performance monitors associated to the server in OPM
	 * Missing process monitors will be created in OPM system
	 * Excess process monitors will be deleted in OPM system
	 * 
	 * @param Map process map containing Key = device name & Value = process editor list
	 * @param boolean isMigration
	 * @return Properties Output message from
	 * 
	 */
	public static Properties syncProcesses(Map<String, String> configMap, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23,true);
			for (String deviceName : configMap.keySet()) {
				HashSet<String> processMap = new HashSet<String>();
				HashMap<String, String> presentProcessMap = new HashMap<>();
				HashMap<String, String> addProcessMap = new HashMap<>();
				ArrayList<String> processIdsToDelete = new ArrayList<>();
				ArrayList<String> processToAdd = new ArrayList<>();
				ArrayList<String> processesMissing = new ArrayList<>();

				boolean isProcessNameMissing = Boolean.FALSE;

				String processListStr = configMap.get(deviceName);
				// Each device value must be a JSON array string. The try wraps the whole device
				// loop, so a bad value or response for one device stops the devices after it.
				// Failures inside the add and delete helpers are caught there and do not stop the
				// loop.
				JSONArray processMonitors=new JSONArray(processListStr);

				// Building Process Unique Name from SI Configured process monitors
				for (int i = 0; i < processMonitors.length(); i++) {
					JSONObject processObj = processMonitors.getJSONObject(i);
					processMap.add(getProcessUniqueName(processObj));
				}

				// Fetching Already Confgiured Process Monitors and Active Process Info
				String devicePerfMonString = client.getAssociatedProcessMonitors(deviceName);

				JSONObject associatedProcessObj = new JSONObject(devicePerfMonString);

				// Building Process Unique Name from Already Confgiured Process Monitors
				if (associatedProcessObj.has("AssignedMonitors")) {
					JSONArray processMonitorsPresent = associatedProcessObj.getJSONArray("AssignedMonitors");
					for (int i=0;i<processMonitorsPresent.length();i++) {
						JSONObject processObjPresent = processMonitorsPresent.getJSONObject(i);
						String processUniqueName = getProcessUniqueName(processObjPresent);
						presentProcessMap.put(processUniqueName,processObjPresent.optString("id"));
						// An assigned monitor whose unique name is not in the configured set is
						// queued for deletion by its id. Matching is exact, so a different path or
						// trimmed argument string counts as a different process.
						if (!processMap.contains(processUniqueName)) {
							// Identifying Process Monitors to be deleted - Already Confgiured but not in SI Configured
							processIdsToDelete.add(processObjPresent.optString("id"));
						}
					}
				}

				// Active Process Info
				if (associatedProcessObj.has("ActiveProcesses")) {
					JSONObject addProcessList = associatedProcessObj.getJSONObject("ActiveProcesses");
					Iterator<String> itr = addProcessList.keys();
					while(itr.hasNext()) {
						String key = itr.next();
						JSONObject addProcessObj = addProcessList.getJSONObject(key);

						String processName = addProcessObj.has("process_name") ? addProcessObj.optString("process_name") : ((addProcessObj.has("proName")) ? addProcessObj.optString("proName"):addProcessObj.optString("name"));

						// This flag is filled from the active processes before the add loop below
						// reads it. A single nameless active process therefore moves every missing
						// monitor on the device from the template API to the add-by-id API.
						if (!isProcessNameMissing && processName.isEmpty()) {
							//Atleast one process does not have process name
							isProcessNameMissing = Boolean.TRUE;
						}

						String uniqueProcessName = getProcessUniqueName(addProcessObj);
						addProcessMap.put(uniqueProcessName,key);
					}
				}

				// Process monitors to be added in OPM system
				JSONArray processTemplates = new JSONArray();
				// Looked up once per device. It falls back to SNMP when the summary has no
				// protocol or cannot be parsed.
				String deviceProtocol =  getDeviceProtocol(deviceName, isMigration);
				for (int i=0;i<processMonitors.length();i++) {
					JSONObject processObj = processMonitors.getJSONObject(i);
					String processUniqueName =  getProcessUniqueName(processObj);
					if(!presentProcessMap.containsKey(processUniqueName)) {
						// A configured process is created only when it is running on the device
						// now. Its value in addProcessMap is the active-process key that
						// addProcess takes as processId. Configured processes that are neither
						// assigned nor running go to processesMissing and are only logged.
						if (addProcessMap.containsKey(processUniqueName)) {
							// Identifying Process Monitors to be added - Not Confgiured but in SI Configured
							if (!isProcessNameMissing) {
								// All process have proper process name, then Add Process Template API is used to add all missing process monitors
								JSONObject processTemplate = new JSONObject();
								processTemplate.put("processName",processObj.optString("process_name"));
								processTemplate.put("displayName", processObj.optString("process_name"));
								processTemplate.put("path",processObj.optString("process_path"));
								processTemplate.put("argument",processObj.optString("process_args"));
								processTemplate.put("matchPath", "true");
								processTemplate.put("matchArgs", "true");
								processTemplate.put("protocol", deviceProtocol);
								processTemplates.put(processTemplate);
							} else {
								// If Atleast one process is missing the process name, then Add Process API is used to add all missing process monitors
								processToAdd.add(addProcessMap.get(processUniqueName));
							}
						} else {
							processesMissing.add(processUniqueName);
						}
					}
				}

				EUMLog.log(logConstant, "[Server Util] : Sync Process : device : "+deviceName);

				// Add Process Implementation
				if (!processTemplates.isEmpty()) {
					Map<String, String> addConfig = new HashMap<>();
					addConfig.put("deviceName", deviceName);
					addConfig.put("processArr", processTemplates.toString());
					addAndAssociateProcessTemplate(addConfig, isMigration);
					EUMLog.log(logConstant, "[Server Util] : Sync Process : Added : " + processTemplates);
				}

				if (!processToAdd.isEmpty()) {
					HashMap<String, String> associateProcessMap = new HashMap<>();
					associateProcessMap.put("deviceName", deviceName);
					associateProcessMap.put("processId", StringUtils.join(processToAdd.iterator(), ","));
					associateProcessMap.put("protocol", deviceProtocol);
					addProcess(associateProcessMap, isMigration);
					EUMLog.log(logConstant, "[Server Util] : Sync Process : Added : " + processToAdd);
				}

				// Delete Process Implementation
				if (!processIdsToDelete.isEmpty()) {
					EUMLog.log(logConstant, "[Server Util] : Sync Process : Deleted : " + processIdsToDelete);
					deleteProcess(StringUtils.join(processIdsToDelete.iterator(), ","), isMigration);
				}
				
				// Process Monitor Missing Implementation
				if (!processesMissing.isEmpty()) {
					EUMLog.log(logConstant, "[Server Util] : Sync Process : Missing : " + processesMissing);
				}
			}
			// Set only when every device was handled without an exception reaching this level.
			prop.put("result", "Sync Process completed.");
		} catch (Exception e) {
			EUMLog.log(logConstant, "[Server Util] : Exception in syncProcesses : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result", "Exception in syncProcesses :"+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;	
	}

	/**
	 * This method synchronize the server service monitor configuration between configured in SI system and performance monitors associated to the server in OPM
	 * Missing service monitors will be created in OPM system
	 * Excess service monitors will be deleted in OPM system
	 * 
	 * @param Map serviceConfigMap containing Key = device name & Value = service editor list
	 * @return Properties Output message from
	 * 
	 */
	public static Properties syncServices(Map<String, String> configMap){
		return syncServices(configMap, false);
	}
	
	/**
	 * This method synchronize the server service monitor configuration between configured in SI system and performance monitors associated to the server in OPM
	 * Missing service monitors will be created in OPM system
	 * Excess service monitors will be deleted in OPM system
	 * 
	 * @param Map serviceConfigMap containing Key = device name & Value = service editor list
	 * @param boolean isMigration
	 * @return Properties Output message from
	 * 
	 */
	public static Properties syncServices(Map<String, String> configMap, boolean isMigration) {
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23,true);
			for (String deviceName : configMap.keySet()) {
				HashMap<String, String> serviceMap = new HashMap<String, String>();
				HashSet<String> presentServicesList = new HashSet<String>();
				ArrayList<String> serviceNamesToDelete = new ArrayList<>();
				ArrayList<String> serviceNamesToAdd = new ArrayList<>();

				String serviceListStr = configMap.get(deviceName);

				JSONArray serviceMonitors = new JSONArray(serviceListStr);//Building service map from WMS Configured service monitors

				for (int i=0;i<serviceMonitors.length();i++) {
					JSONObject serviceObj = serviceMonitors.getJSONObject(i);
					serviceMap.put(serviceObj.optString("serviceName"), serviceObj.optString("servicePort"));
				}

				String perfMonString = client.getDeviceAssociatedMonitors(deviceName);//Fetching already configured performance monitors associated to service in OPM

				JSONObject associatedPerfmonsObj = new JSONObject(perfMonString);

				if (associatedPerfmonsObj.has("serverMonitors")) {
					//Building service list from Already Configured performance montors
					JSONArray serviceMonitorsPresent = associatedPerfmonsObj.getJSONObject("serverMonitors").getJSONArray("monitors");
					for (int i=0;i<serviceMonitorsPresent.length();i++) {
						JSONObject presentServiceObj = serviceMonitorsPresent.getJSONObject(i);
						String serviceName = presentServiceObj.optString("name");
						presentServicesList.add(serviceName);
						// An assigned service whose name is not configured is deleted. All names
						// to add or delete for a device are sent comma-joined in one call each.
						if (!serviceMap.containsKey(serviceName)) {
							serviceNamesToDelete.add(serviceName);
						}
					}
				}

				//Identifying service to be added - Not Confgiured but in SI Configured
				serviceMap.forEach( (key,val) -> {
					// Services are matched by name only. A configured service already present
					// under that name is left unchanged.
					if (!presentServicesList.contains(key)) {
						serviceNamesToAdd.add(key);
					}
				} );

				if (!serviceNamesToAdd.isEmpty()) {
					Map<String,String> addConfigMap = new HashMap<>();
					addConfigMap.put("deviceName",deviceName);
					addConfigMap.put("serviceName",StringUtils.join(serviceNamesToAdd.iterator(),","));
					addService(addConfigMap, isMigration);//Add Service implementation
					EUMLog.log("NETWORK", "[Server Util] : Sync Service : Added : " + serviceNamesToAdd);
				}

				if (!serviceNamesToDelete.isEmpty()) {
					Map<String,String> deleteConfigMap = new HashMap<>();
					deleteConfigMap.put("deviceName",deviceName);
					deleteConfigMap.put("serviceName", StringUtils.join(serviceNamesToDelete.iterator(),","));
					deleteService(deleteConfigMap, isMigration);//Delete Service implementation
					EUMLog.log("NETWORK", "[Server Util] : Sync Service : Deleted : " + serviceNamesToDelete);
				}
			}
			prop.put("result", "Sync Services completed.");
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in syncServices : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result", "Exception in syncServices :"+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}

	/**
	 * This method add/associate process monitors to a server 
	 * 
	 * @param Map configMap containing Key = deviceName & processId, and Value = corresponding value
	 * @return Properties Output message from add process api configMap in case of Exception
	 * 
	 */
	public static Properties addProcess(Map<String, String> configMap) {
		return addProcess(configMap, false);
	}
	
	/**
	 * This method add/associate process monitors to a server 
	 * 
	 * @param Map configMap containing Key = deviceName & processId, and Value = corresponding value
	 * @param boolean isMigration
	 * @return Properties Output message from add process api configMap in case of Exception
	 * 
	 */
	public static Properties addProcess(Map<String, String> configMap, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23, true);
			String result = client.addProcess(configMap);
			prop.put("result", result);
			// Status polling runs only after the add call returned; an exception skips it.
			client.pollDeviceStatus(configMap.get("deviceName"));
		} catch (Exception e) {
			EUMLog.log(logConstant, "[Server Util] : Exception in addProcess : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result", "Exception in addProcess :"+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}
	
	/**
	 * This method add process templates using Add Process Template API &associate process templates to a server 
	 * 
	 * @param Map configMap containing Key = deviceName & processArr, and Value = corresponding value
	 * @param boolean isMigration
	 * @return Properties Output message from add process template api and associate process template api & configMap in case of Exception
	 * 
	 */
	public static Properties addAndAssociateProcessTemplate(Map<String, String> configMap, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		String createProcessTemplateApi = "/api/json/admin/addBulkProcessTemplate";
		String associateProcessTemplateApi = "/api/json/device/associateProcessTemplatesfromDevice";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23);
			HashMap<String, String> addTemplateConf = new HashMap<String, String>();
			addTemplateConf.put("processArr", configMap.get("processArr"));
			String result = client.directQueryToOPM(createProcessTemplateApi, addTemplateConf, "POST");
			EUMLog.log(logConstant, "[Server Util] : Add Process Template result: "+result);
			// Only a response starting with "{" is parsed. Anything else is logged and returned as
			// the result, with no association.
			if (result.startsWith("{")) {
				JSONObject resultObj= new JSONObject(result);
				JSONArray templateList = resultObj.optJSONArray("templateId");
				// Association runs only when the response carries a templateId array. Its ids are
				// sent comma-joined, and prop then holds the association response instead of the
				// creation response.
				if (templateList != null) {
					HashMap<String, String> associateConfigMap = new HashMap<>();
					associateConfigMap.put("deviceName", configMap.get("deviceName"));
					associateConfigMap.put("templateId", templateList.join(","));
					result = client.directQueryToOPM(associateProcessTemplateApi, associateConfigMap, "POST");
					EUMLog.log(logConstant, "[Server Util] : Associate Process Template result: "+result);
				}
			} else {
				EUMLog.log(logConstant, "[Server Util] : Add Process Template result is not a valid JSON: " + result);
			}
			prop.put("result",result);
			// Status polling runs only if no earlier step threw.
			client.pollDeviceStatus(configMap.get("deviceName"));
		} catch (Exception e){
			EUMLog.log(logConstant, "[Server Util] : Exception in addAndAssociateProcessTemplate : "+configMap);
			e.printStackTrace();
			prop.put("result","Exception in addAndAssociateProcessTemplate :"+configMap);
		}
		return prop;
	}

	/**
	 * This method add/update service configuration between devices
	 * 
	 * @param Map configMap containing Key = deviceName & serviceName, and Value = corresponding value
	 * @return Properties Output message from add service API & configMap in case of Exception
	 * 
	 */
	public static Properties addService(Map<String, String> configMap) {
		return addService(configMap, false);
	}
	
	/**
	 * This method add/update service configuration between devices
	 * 
	 * @param Map configMap containing Key = deviceName & serviceName, and Value = corresponding value
	 * @param boolean isMigration
	 * @return Properties Output message from add service API & configMap in case of Exception
	 * 
	 */
	public static Properties addService(Map<String, String> configMap, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23, true);
			String result = client.addService(configMap);
			prop.put("result", result);
			client.pollDeviceStatus(configMap.get("deviceName"));
		} catch (Exception e){
			EUMLog.log(logConstant, "[Server Util] : Exception in addService : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result","Exception in addService :"+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}

	/**
	 * This method delete/dissociate processes from devices
	 * 
	 * @param Map configMap containing Key = deviceName, proName, path & cmdLineArgs, and Value = corresponding value
	 * @return Properties Output message from delete process API & configMap in case of Exception
	 * 
	 */
	public static Properties deleteProcess(Map<String, String> configMap) {
		Properties prop=new Properties();
		try {
			RestAPIClient client = new RestAPIClient(23);
			String deviceName = configMap.get("deviceName");
			String proName = configMap.getOrDefault("proName", "");
			String path = configMap.getOrDefault("path", "");
			String cmdLineArgs = configMap.getOrDefault("cmdLineArgs", "");
			String processId = null;

			// Find the processMonitorId based on the process details
			String perfMonStr = client.getDeviceAssociatedMonitors(deviceName);
			JSONObject perfMonData = new JSONObject(perfMonStr);

			if (perfMonData.has("processMonitors")) {
				JSONArray processMonitors = perfMonData.getJSONObject("processMonitors").getJSONArray("monitors");
				for (int i = 0; i < processMonitors.length(); i++) {
					JSONObject process = processMonitors.getJSONObject(i);
					// Fields are compared exactly, with absent config values taken as "". When
					// several monitors match, the id of the last one is used.
					if (process.optString("proName").equals(proName) &&
							process.optString("path").equals(path) &&
							process.optString("cmdLineArgs").equals(cmdLineArgs)) {
						processId = process.optString("id");
					}
				}
				// If processId is found, proceed with deletion
				if (processId != null) {
					EUMLog.log("NETWORK", "[Server Util] : Deleting Processe : " + processId + " | "+configMap.getOrDefault("proName", "-"));
					prop = deleteProcess(processId);
				} 
			}  
			// Local process data is removed even when no OPM monitor matched or the device had no
			// processMonitors section.
			if (deviceName != null && proName != null) {
				NetworkAsmModuleConfig.deleteProcessData(deviceName, proName);
			}
			
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in deleteProcess : "+NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result","Exception in deleteProcess : "+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}

	/**
	 * This method delete/dissociate processes from devices
	 * 
	 * @param String processId Process Id of the Process to be deleted
	 * @return Properties Output message from delete process API & processId in case of Exception
	 * 
	 */
	public static Properties deleteProcess(String processId) {
		return deleteProcess(processId, false);
	}

	/**
	 * This method delete/dissociate processes from devices
	 * 
	 * @param String processId Process Id of the Process to be deleted
	 * @param boolean isMigration
	 * @return Properties Output message from delete process API & processId in case of Exception
	 * 
	 */
	public static Properties deleteProcess(String processId, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop = new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23, true);
			prop.put("result", client.deleteProcess(processId));
		} catch (Exception e) {
			EUMLog.log(logConstant, "[Server Util] : Exception in deleteProcess : "+processId);
			e.printStackTrace();
			prop.put("result","Exception in deleteProcess : "+processId);
		}
		return prop;
	}

	/**
	 * This method delete/dissociate Services from devices
	 * 
	 * @param Map configMap containing Key = deviceName & serviceName, and Value = corresponding value
	 * @return Properties Output message from delete service API & configMap in case of Exception
	 * 
	 */
	public static Properties deleteService(Map<String, String> configMap) {
		return deleteService(configMap, false);
	}
	
	/**
	 * This method delete/dissociate Services from devices
	 * 
	 * @param Map configMap containing Key = deviceName & serviceName, and Value = corresponding value
	 * @param boolean isMigration
	 * @return Properties Output message from delete service API & configMap in case of Exception
	 * 
	 */
	public static Properties deleteService(Map<String, String> configMap, boolean isMigration) {
		String logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK";
		Properties prop=new Properties();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23, true);
			String result = client.deleteService(configMap);
			prop.put("result", result);
			// Local service data is removed only when the delete call returned without throwing;
			// the response text is not checked.
			if (configMap.get("deviceName") != null && configMap.get("serviceName") != null) {
				NetworkAsmModuleConfig.deleteServiceData(configMap.get("deviceName"), configMap.get("serviceName"));
			}
		} catch (Exception e) {
			EUMLog.log(logConstant, "[Server Util] : Exception in deleteService : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
			prop.put("result","Exception in deleteService :"+NetworkConstants.sanitizeMailDO(configMap));
		}
		return prop;
	}	

	/**
	 * This method enables external access for all OPM APIs
	 * 
	 * 
	 */
	public static void enableExternalAccessForAllOPMAPIs() {
		try {
			// Clears isinternalapi on every row of restapioperation. The restart runs only if the
			// update did not throw.
			OpManagerUtil.executeDBQuery("update restapioperation set isinternalapi = 0", null);
			NetUtils.restartOpManager();
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in enableExternalAccessForAllOPMAPIs.");
			e.printStackTrace();
		}
	}

	/**
	 * This method returns true if the given JSONObject has Internal API Error Code
	 * 
	 * @param JSONObject perfMonObj
	 * @return boolean true/false
	 * 
	 */
	public static boolean isOPMInternalAPIError(JSONObject perfMonObj) {
		boolean retVal = false;
		try {
			// True only for an error object whose code is the string "5013". An "error" value that
			// is not an object throws, is logged, and yields false.
			if (perfMonObj.has("error") && perfMonObj.getJSONObject("error").optString("code").equals("5013")) {
				retVal = true;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in isOPMInternalAPIError : "+perfMonObj);
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * This API Rediscover the disk details of the servers, by adding disk counters to it
	 * 
	 * @param  Map configMap containing Key = devicename for which the Rediscover Disk API to be invoked
	 * @return Properties Output message from rediscoverDisk method
	 * 
	 */
	public static Properties rediscoverDisksWms(Map<String, String> configMap) {
		String deviceName = null;
		// A null map or a missing deviceName makes rediscoverDisk process every device.
		if (configMap != null) {
			deviceName = configMap.get("deviceName");
		}
		String result = rediscoverDisk(deviceName);
		Properties prop = new Properties();
		prop.put("result", result);
		return prop;
	}

	/**
	 * This API Rediscover the disk details of the servers, by adding disk counters to it
	 * 
	 * @param  deviceName For which the Rediscover Disk API to be invoked
	 * @return String Message
	 * 
	 */
	public static String rediscoverDisk(String deviceName) {
		try {
			EUMLog.log("NETWORK", "[Server Util] : ASM - rediscoverDisk called for : "+deviceName);
			//If deviceName is null or empty, invoke rediscoverDisks method to doAdd Disk Monitors to all devices.
			if (deviceName == null || deviceName.isEmpty()) {
				EUMLog.log("NETWORK", "[Server Util] : ASM - Invoking rediscoverDisks for all devices.");
				rediscoverDisks();
				return "RediscoverDisks invoked for all devices";
			}
			HashMap<String, String> deviceDetails = NetUtils.getDeviceDetails(deviceName);
			String deviceType = deviceDetails.get("type");
			String category = deviceDetails.get("category");
			String parentCategory = NetUtils.getParentCategory(category);
			// SERVER_CATEGORY is a String, so contains is a substring test on the lower-cased
			// parent category. Empty parent categories are excluded first.
			if (!(parentCategory.isEmpty()) && NetworkConstants.SERVER_CATEGORY.contains(parentCategory.toLowerCase()))
			{
				executePostAddActions(deviceName,deviceType, category, false);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in rediscoverDisk : "+ deviceName);
			e.printStackTrace();
			return "RediscoverDisk Exception : "+ e.getMessage();
		}
		return "RediscoverDisk invoked for device : "+ deviceName;
	}

	/**
	 * This API iterates over the servers and rediscover the disk details of the servers, by adding disk counters to it
	 * 
	 * 
	 */
	public static void rediscoverDisks() {
		try{
			RestAPIClient client = new RestAPIClient(23);
			JSONArray devicesList = client.getDevicesList();
			for(int i=0;i < devicesList.length();i++) {
				JSONObject device  = devicesList.getJSONObject(i);
				// Devices with numericStatus "7" are skipped, as are devices with an empty name or
				// type.
				if (!device.optString("numericStatus").equals("7")) {
					String category = device.optString("category");
					String parentCategory = NetUtils.getParentCategory(category);
					if (!(parentCategory.isEmpty()) && NetworkConstants.SERVER_CATEGORY.contains(parentCategory.toLowerCase())) {
						String deviceName = device.optString("deviceName");
						String deviceType = device.optString("type");
						if (!deviceName.isEmpty() && !deviceType.isEmpty()) {
							executePostAddActions(deviceName,deviceType , category, true);
						}
					}
				}
			}
		} catch (Exception e){
			EUMLog.log("ASMLOG", "[Server Util] : Exception in rediscoverDisks : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * This API adds disk counters using "Add Performance Montior" API
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param type of the device
	 * @param category of the device
	 * 
	 */
	public static void executePostAddActions(String deviceName, String deviceType, String category) {//NO SONAR
		executePostAddActions(deviceName, deviceType, category, false);
	}

	/**
	 * This API adds disk counters using "Add Performance Montior" API
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param type of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * 
	 */
	public static void executePostAddActions(String deviceName, String deviceType, String category, boolean asmLog) {
		executePostAddActions(deviceName, deviceType, category, asmLog, false);
	}
	
	/**
	 * This API adds disk counters using "Add Performance Montior" API
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param type of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * @param boolean isMigration flag for calls made during migration
	 * 
	 */
	public static void executePostAddActions(String deviceName, String deviceType, String category, boolean asmLog, boolean isMigration){
		boolean isSnmp = "SNMP".equalsIgnoreCase(getDeviceProtocol(deviceName, isMigration));
		// Monitors are added before the interval check, so the ones just added are checked too.
		addHostResourcesMonitorsToDevice(deviceName, deviceType, category, asmLog, isSnmp, isMigration);//NO SONAR
		verifyPerfMonPollInterval(deviceName, deviceType, category, asmLog, isMigration);
	}

	/**
	 * This API adds disk counters using "Add Performance Montior" API
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param type of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * @param boolean isSnmp flag to fetch the snmp or wmi disk counters
	 * 
	 */
	public static void addHostResourcesMonitorsToDevice(String deviceName,String type, String category, boolean asmLog, boolean isSnmp) {
		addHostResourcesMonitorsToDevice(deviceName, type, category, asmLog, isSnmp, false);
	}
	
	/**
	 * This API adds disk counters using "Add Performance Montior" API
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param type of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * @param boolean isSnmp flag to fetch the snmp or wmi disk counters
	 * @param boolean isMigration flag for calls made during migration
	 * 
	 */
	public static void addHostResourcesMonitorsToDevice(String deviceName,String type, String category, boolean asmLog, boolean isSnmp, boolean isMigration) {
		String logModule = asmLog ? "ASMLOG" :  "NETWORK";
		try {
			ArrayList<String> graphIds = new ArrayList<>();
			NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
			// Devices marked as uptime monitors get no host resource monitors.
			if (deviceConfig.isUptimeMonitor()) {
				EUMLog.log("Skipping addHostResourcesMonitorsToDevice as its a uptime monitor");
				return;
			}

			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23);
			Map<String, String> perfMonConfig = new HashMap<>();

			perfMonConfig.put("type", type);
			perfMonConfig.put("category", category);
			perfMonConfig.put("deviceName", deviceName);

			String perfCounters_str = client.getPerformanceMonitors(perfMonConfig);

			JSONObject perfMons = new JSONObject(perfCounters_str);

			Iterator<String> iter = perfMons.keys();

			while (iter.hasNext()) {
				String perfMonCategory = iter.next();
				JSONArray monitors = perfMons.getJSONArray(perfMonCategory);
				for(int i=0;i<monitors.length();i++) {
					JSONObject perf = monitors.getJSONObject(i);
					// Monitors already selected stay in the list, so the add call below sends them
					// along with the new ones.
					if(perf.optString("isSelected").equals("true")) {
						graphIds.add(perf.optString("GRAPHID"));
					} else if(isSnmp && perfMonCategory.equals("HOST-RESOURCES Monitors") && ServerConstants.serverPerfMons.contains(perf.optString("name"))) {
						if(!asmLog){
							EUMLog.log(logModule, "[Server Util] : Adding PerfMon :"+perf.optString("name"));
						}
						graphIds.add(perf.optString("GRAPHID"));
					} else if(!isSnmp && perfMonCategory.equalsIgnoreCase("WMI Monitors") && ServerConstants.wmiPerfMons.contains(perf.optString("name"))) {
						EUMLog.log(logModule, "[Server Util] : Adding PerfMon :"+perf.optString("name"));
						graphIds.add(perf.optString("GRAPHID"));
					}
				}
			}
			perfMonConfig = new HashMap<>();
			perfMonConfig.put("name", deviceName);
			// An empty list is still sent, as an empty selectedMonitors value.
			perfMonConfig.put("selectedMonitors", String.join(",", graphIds));
			String result = client.addPerformanceMonitors(perfMonConfig);
			EUMLog.log(logModule, "[Server Util] : addHostResourcesMonitorsToDevice : Device : " + deviceName + " | Monitors : "+graphIds);
			EUMLog.log(logModule, "[Server Util] : addHostResourcesMonitorsToDevice : Result : " + result.trim());
		} catch (Exception e) {
			EUMLog.log(logModule,"[Server Util] : Exception in addHostResourcesMonitorsToDevice for device : "+deviceName+" | type : "+type+" | category : " + category);
			e.printStackTrace();
		}

	}

	/**
	 * This API verify the poll interval of the associated performance montiors  and modify the poll interval to 5, if its different
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param deviceType of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * 
	 */

	public static void verifyPerfMonPollInterval(String deviceName,String deviceType, String category, boolean asmLog) {
		verifyPerfMonPollInterval(deviceName, deviceType, category, asmLog, false);
	}
	
	/**
	 * This API verify the poll interval of the associated performance montiors  and modify the poll interval to 5, if its different
	 * 
	 * @param deviceName To which teh disk monitors to be added
	 * @param deviceType of the device
	 * @param category of the device
	 * @param boolean asmLog to used as log constant
	 * @param boolean isMigration flag for calls made during migration
	 * 
	 */

	public static void verifyPerfMonPollInterval(String deviceName,String deviceType, String category, boolean asmLog, boolean isMigration) {
		String logModule = asmLog ? "ASMLOG" :  "NETWORK";
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23);
			String perfMonStr = client.getDeviceAssociatedMonitors(deviceName);
			JSONObject perfMonData = new JSONObject(perfMonStr);
			if (perfMonData.has("performanceMonitors")) {
				JSONArray perfMonitors = NetUtils.extractPerformanceMonitors(perfMonData);
				for (int i=0;i<perfMonitors.length();i++) {
					JSONObject perfMon = perfMonitors.getJSONObject(i);
					if (perfMon.has("interval")) {
						// Any associated monitor whose interval is not "5" is edited; monitors
						// without an interval are left alone. A monitor missing policyName or name
						// throws and ends the check for the rest of the device.
						if(!perfMon.getString("interval").equals("5")) {
							changePerfMonPollInterval(client, deviceName, perfMon.getString("policyName"), perfMon.getString("name"), asmLog);
						}
					}
				}
			}
			EUMLog.log(logModule, "[Server Util] : PerfMon poll interval verification is completed : "+deviceName);
		} catch (Exception e) {
			EUMLog.log(logModule, "[Server Util] : Exception in verifyPerfMonPollInterval : "+deviceName);
			e.printStackTrace();
		}
	}

	/**
	 * This API modify the poll interval to 5
	 * 
	 * @param RestAPIClient client
	 * @param deviceName To which teh disk monitors to be added
	 * @param policyName of the performance moniotr
	 * @param graphName of the performance moniotr
	 * @param boolean asmLog to used as log constant
	 * 
	 */
	public static void changePerfMonPollInterval(RestAPIClient client ,String deviceName ,String policyName, String graphName, boolean asmLog) {
		String logModule = asmLog ? "ASMLOG" :  "NETWORK";
		try {
			EUMLog.log(logModule, "[Server Util] : Change Interval for PerfMon : "+deviceName+" - "+policyName+" - "+graphName);
			HashMap<String,String> perfMonConfig = new HashMap<>();
			perfMonConfig.put("name", deviceName);
			perfMonConfig.put("policyName", policyName);
			perfMonConfig.put("graphName", graphName);
			perfMonConfig.put("checkNumeric", "true");
			// Current details are fetched so the edit keeps the display name, type and Y-axis
			// text. Threshold name, time average, vendor and OID are sent empty.
			JSONObject perfMonDetails = new JSONObject(client.getPerformanceMonitorDetails(perfMonConfig)).getJSONObject("monitors");
			perfMonConfig.put("displayName", perfMonDetails.optString("DISPLAYNAME"));
			perfMonConfig.put("type", perfMonDetails.optString("type"));
			perfMonConfig.put("yaxisText", perfMonDetails.optString("YAXISTEXT"));
			perfMonConfig.put("thresholdName", "");
			perfMonConfig.put("timeAvg", "");
			perfMonConfig.put("vendor", "");
			perfMonConfig.put("oid", "");
			perfMonConfig.put("checkNumeric", "true");
			perfMonConfig.put("failureThreshold", "1");
			perfMonConfig.put("isGraphNeeded", "true");
			// These two fields are sent only when the client reports isOPMVersion126.
			if(client.isOPMVersion126) {
				perfMonConfig.put("warningThresholdType", "equal");
				perfMonConfig.put("sendClear", "true");
			}
			perfMonConfig.put("interval", "5");
			client.editPerformanceMonitorDetails(perfMonConfig);
		} catch (Exception e) {
			EUMLog.log(logModule, "[Server Util] : Exception in changePerfMonPollInterval : "+deviceName+" - "+policyName);
			e.printStackTrace();
		}
	}

	/**
	 * Per-device count of validateServerPerfMons calls. It is static, so it is shared by all
	 * callers for the life of the class.
	 */
	public static ConcurrentHashMap<String, Integer> serverPerfMonsValidation = new ConcurrentHashMap<>();
	
	/**
	 * This method validate presence of default srever performance monitors in the device
	 * 
	 * @param deviceName Name of the device
	 * @param perfMonsPresent performance monitor associated to the host/device
	 * @param isSNMPServer if device is snmp monitored
	 * @return success result of validation
	 * 
	 */
	public static boolean validateServerPerfMons(String deviceName, HashSet<String> perfMonsPresent, boolean isSNMPServer) {
		boolean isSuccess = true;
		try  {
			// Once a device has been counted more than once, later calls return true without
			// checking. The counter grows on every checked call, whether or not the check passed.
			if(serverPerfMonsValidation.containsKey(deviceName) && serverPerfMonsValidation.get(deviceName)>1) {
				return isSuccess;
			}
			// The SNMP list or the WMI list is required, depending on the protocol. The first
			// missing policy name fails the check.
			for(String policyName: isSNMPServer ? ServerConstants.serverPerfMons : ServerConstants.wmiPerfMons) {
				if(!perfMonsPresent.contains(policyName)) {
					isSuccess = false;
					break;
				}
			}
			serverPerfMonsValidation.put(deviceName, serverPerfMonsValidation.getOrDefault(deviceName, 0)+1);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in validateServerPerfMons : "+perfMonsPresent);
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * This method receives the request from WMS, queries OPM and sends the response back to WMS
	 * 
	 * @param wmsMsg JSON request message received from Portal
	 * @param configMap of wmsMsg request
	 * 
	 */
	public static void sendDataToClient(JSONObject wmsMsg, Map<String, String> configMap) {
		try {
			String api = NetUtils.getValueFromJSON(wmsMsg, "api");
			String method = NetUtils.getValueFromJSON(wmsMsg, "type");
			String reqType = NetUtils.getValueFromJSON(wmsMsg, "REQUEST_NAME");
			String deviceName = "";
			if(configMap.containsKey("deviceName")) {
				deviceName = configMap.get("deviceName").toString();
			} else if(configMap.containsKey("name")) {
				deviceName = configMap.get("name").toString();
			}
			String apiResp=null;
			RestAPIClient client = new RestAPIClient();
			if("/api/json/device/TestMonitor".equals(api)){
				// The caller names the monitor by policy name, or by display name for multiplenode
				// graphs. The loop stops at the first match, and the monitor's internal name and
				// policy name are put into configMap for the query.
				String perfMonName = configMap.get("graphName");
				String policyName = null;
				String name = null;
				String deviceAssociatedMonitors = client.getDeviceAssociatedMonitors(deviceName);
				if(deviceAssociatedMonitors != null && !deviceAssociatedMonitors.isEmpty()) {
					JSONObject perfObjJson = new JSONObject(deviceAssociatedMonitors);
					if( perfObjJson.has("performanceMonitors") && perfObjJson.getJSONObject("performanceMonitors").has("monitors") && perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors").length()>0 ) {
						JSONArray perfMonitors = perfObjJson.getJSONObject("performanceMonitors").getJSONArray("monitors");
						for(int i=0; i<perfMonitors.length();i++) {
							JSONObject perfObj = perfMonitors.getJSONObject(i);
							String perfPolicyName = perfObj.getString("policyName");
							String perfName = perfObj.getString("name");
							String nameToMatch = perfPolicyName;
							if(perfObj.has("graphType") && "multiplenode".equals(perfObj.getString("graphType")) && perfObj.has("DISPLAYNAME")) {
								nameToMatch = perfObj.getString("DISPLAYNAME");
							}
							if( perfMonName.equals(nameToMatch) ){
								policyName = perfPolicyName;
								name = perfName;
								break;
							}
						}
					}   
				}
				if(policyName != null && name != null) {
					configMap.put("graphName", name);
					configMap.put("policyName", policyName);
				}
			}

			if(api.contains("events/listEvents")) {
				// Event listings always ask for 1000 events, overriding any count the caller sent.
				configMap.put("eventCount", "1000");
			}
			if ("/api/json/admin/getTrapSettings".equals(api)) {
				apiResp=consolidateTrapSettingsAndMibAPIResp(configMap,client,api,method); 
			} else if ("/api/json/device/testBulkDeviceCredential".equals(api)) {
				Properties testResult = testCredentialForBulkDevice(configMap);
				// Empty Properties means the credential test threw, and an empty string is sent.
				// Otherwise the result is wrapped as {"resultString":{...}}.
				apiResp = testResult.isEmpty() ? "" : new JSONObject(testResult).toString();
			} else if ("/api/json/fwarulemgmt/getRuleExpiryDetails".equals(api)) {
				String rid = configMap.get("rid");
				// Without a rid no query is made, and apiResp stays null; that null is what gets
				// stored for this request.
				if(rid != null && !rid.isEmpty()) {
					FwaDataCollector fwaCollector = new FwaDataCollector();
					JSONObject ruleExpiryDetails = fwaCollector.buildRuleExpiryDetailsForDevice(client, rid);
					Set<String> rIds=new HashSet<>();
					rIds.add(rid);
					fwaCollector.doPartialDC("expiryNotification",rIds);
					if (ruleExpiryDetails != null) {
						apiResp = ruleExpiryDetails.toString();
					}
				}
			} else if ("/api/json/fwacompliance/fetchRules".equals(api)) {
				String rid = configMap.get("rid");
				apiResp = FwaActionService.fetchRules(rid);
			} else {
				// For device names starting with FWATESTWMSCALL, the deviceName parameter is
				// dropped from the OPM query. The name is still used when the result is stored.
				if( deviceName != null && deviceName.startsWith("FWATESTWMSCALL") ) {
					configMap.remove("deviceName");
				}
				apiResp = client.directQueryToOPM(api, configMap, method);
				if("/api/json/fwacompliance/getDiffdetails".equals(api)) {
				    // Fetch config: trigger a one-time full DC for this rId,
				    // delayed by 60s so that OPM can parse the fetched config first.
				    String rid = configMap.get("rID");
				    // This id comes from the "rID" key, while the other FWA branches read "rid".
				    // An absent or empty id schedules nothing.
				    if (rid != null && !rid.isEmpty()) {
				        EUMLog.log("NETWORK", "[Server Util] : FWA fetch configuration - scheduling one-time full DC for rId=" + rid + " in 60s, letting OPM parse the fetched config first");
				        FwaController.getScheduler().scheduleTask(new FwaDataCollector(rid), 60000L, 0L);
				    }
				}
			}
			// After an empty or Internal Server Error answer, the device is synced if unknown,
			// otherwise its counters are synced. The query is then repeated once and the second
			// answer is sent as is.
			if("/api/json/device/TestMonitor".equals(api) && (apiResp.contains("Internal Server Error") || apiResp.isEmpty())) {
				Map<String, String> activeDevicesMap = NetUtils.getDevicesMap(false);
				if(!activeDevicesMap.containsKey(deviceName)) {
					new NetworkSyncStarter(1).run();//Devices sync
				} else {
					NetworkSyncProcessor.doPerformanceCounterSync();//Perfmons sync
				}
				apiResp = client.directQueryToOPM(api, configMap, method);
			} else if("/api/json/v2/mibbrowser/loadMibModulesAndNodes".equals(api)){
				// A missing mibname defaults to "mib", so the check still runs. If a different
				// module was asked for but the first 100 characters mention RFC1213-MIB, the query
				// is repeated once.
				if(!"RFC1213-MIB".equals(configMap.getOrDefault("mibname", "mib"))) {
					String startingText = apiResp.substring(0, Math.min(100, apiResp.length()));
					if(startingText.contains("RFC1213-MIB")) {
						apiResp = client.directQueryToOPM(api, configMap, method);
					}
				}
			} else if("/api/json/device/testCredential".equals(api) && (apiResp.contains("Internal Server Error") || apiResp.isEmpty())) {
				NetworkSyncStarter.syncCredentials();
				NetworkSyncProcessor.doNonSnmpCredentialSync();
				Map<String, String> activeDevicesMap = NetUtils.getDevicesMap(false);
				if(!activeDevicesMap.containsKey(deviceName)) {
					new NetworkSyncStarter(1).run();
				}
				apiResp = client.directQueryToOPM(api, configMap, method);
			}
			NetUtils.setResultInServer(reqType, apiResp,deviceName);
		} catch(Exception e){
			EUMLog.log("NETWORK", "[Server Util] : Exception in SendDataToClient.");
			e.printStackTrace();
		}
	}
	
	/**
	 * This method fetches trap setting and trap MIB response from OPM
	 * 
	 * @param configMap for api
	 * @param client 
	 * @param api
	 * @param method
	 * @return api get trap setting response
	 * 
	 */
	private static String consolidateTrapSettingsAndMibAPIResp(Map<String, String> configMap, RestAPIClient client, String api,String method) {
		String apiResp=null;
		try {
			// getTrapSettings
			JSONObject apiRespObj = new JSONObject();
			String mibs="false";
			if (configMap != null && !configMap.isEmpty() && configMap.containsKey("mibs")) {
				mibs = configMap.get("mibs");
			}
			// The mibs flag is read before configMap is replaced, so neither OPM call receives the
			// caller's parameters.
			configMap = new HashMap<>();
			String settingsResp = client.directQueryToOPM(api, configMap, method);
			if (settingsResp != null && !settingsResp.isEmpty() && !settingsResp.contains("Internal Server Error")) {
				apiRespObj.put("settings", settingsResp);
				// Only the exact string "true" requests the MIB list.
				if ("true".equals(mibs)) {
					String mibresp = client.directQueryToOPM("/api/json/admin/getTrapMibs", configMap, method);
					if (mibresp != null && !mibresp.isEmpty()
							&& !mibresp.contains("Internal Server Error")) {
						apiRespObj.put("mibNames", mibresp);
					}
				}
			}
			// Stays null when the settings call failed, because the object is then empty. Both
			// responses are stored as strings, not parsed JSON, e.g.
			// {"settings":"...","mibNames":"..."}.
			if ( !apiRespObj.isEmpty() ) {
				apiResp = apiRespObj.toString();
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in SendDataToClient > trapSettingsblock.");
			e.printStackTrace();
		}
		return apiResp;
	}

	public static void addAssociateDefaultTemplate(String deviceName) {
		addAssociateDefaultTemplate(deviceName, false);
	}
	
	/**
	 * Makes sure the template exists, then associates it with the device. If the template is still
	 * not in place afterwards, the device's category, vendor and type are edited directly.
	 */
	public static void addAssociateDefaultTemplate(String deviceName, boolean isMigration) {
		RestAPIClient apiClient = new RestAPIClient(isMigration ? 5 : 7, true);
		addDefaultTemplate(isMigration);
		Map<String,String> assocTemplateMap = new HashMap<>();
		assocTemplateMap.put("typeName", "Custom Server");
		assocTemplateMap.put("selectedDevices", deviceName);
		EUMLog.log("NETWORK", "[Server Util] : Associating Default Server Template : " + NetworkConstants.sanitizeDO(assocTemplateMap));
		String resp = apiClient.associateDeviceTemplate(assocTemplateMap);
		EUMLog.log("NETWORK", "[Server Util] : API Response : " + resp);
		if (!DeviceTemplatesUtil.isTemplateAddedProperly("Custom Server", isMigration)) {
			HashMap<String, String> deviceConfig = new HashMap<>();
			deviceConfig.put("name", deviceName);
			deviceConfig.put("category", "Server"); //No Sonar
			deviceConfig.put("vendor", "Custom Server"); //No Sonar
			deviceConfig.put("type", "Custom Server"); //No Sonar
			apiClient.editDeviceDetails(deviceConfig);
			EUMLog.log("NETWORK", "[Server Util] : Default Server Template did not get associated properly. So editing device details : " + NetworkConstants.sanitizeDO(deviceConfig));
		}
	}

	public static void addDefaultTemplate() {
		addDefaultTemplate(false);
	}
	
	public static void addDefaultTemplate(boolean isMigration) {
		// Nothing is created when the template is already in place, so repeated calls are
		// harmless.
		if (DeviceTemplatesUtil.isTemplateAddedProperly("Custom Server", isMigration)) {
			// Return if Custom Server template already exists
			return;
		}
		RestAPIClient apiClient = new RestAPIClient(isMigration ? 5 : 7, true);
		Map<String,String> vendorMap=new HashMap<>();
		vendorMap.put("vendor", "Custom Server");
		// The vendor is created first because the template below names "Custom Server" as its
		// vendor. The addVendor response is ignored.
		apiClient.directQueryToOPM("/api/json/admin/addVendor", vendorMap, "POST");
		Map<String,String> addTemplateMap = new HashMap<>();
		addTemplateMap.put("typeName","Custom Server");
		addTemplateMap.put("graphID","");
		addTemplateMap.put("deviceType","Custom Server");
		addTemplateMap.put("IconName", "default.png");
		addTemplateMap.put("pingInterval","5");
		addTemplateMap.put("category", "Server"); //No Sonar
		addTemplateMap.put("vendor", "Custom Server"); //No Sonar
		addTemplateMap.put("sysOID",".1.3.6.1.");
		addTemplateMap.put("graphObj","{\"dataArray\":[]}");
		addTemplateMap.put("dialArray","");
		addTemplateMap.put("oidNewArrayString","{\".1.3.6.1.\":[]}");
		String resp  = apiClient.addDeviceTemplate(addTemplateMap);
		EUMLog.log("NETWORK", "[Server Util] : Adding Default Template - Response : " + resp);
	}

	/**
	 * Returns false on any exception, including an unparsable response.
	 */
	public static boolean isServerDevice(String deviceName) {
		boolean isServer = false;
		try {
			RestAPIClient client = new RestAPIClient(23);
			String deviceString = client.getDeviceSummary(deviceName);
			String category = "";
			// When the summary call answers with an Internal Server Error, the category is read
			// from opmdetails.Category of the complete details instead.
			if (deviceString.contains("Internal Server Error")) {
				deviceString = client.getDeviceCompleteDetails(deviceName);
				JSONObject jobj = new JSONObject(deviceString);
				if (jobj.has("opmdetails")) {
					category = jobj.getJSONObject("opmdetails").optString("Category");	
				}
			} else {
				category = (new JSONObject(deviceString)).optString("category");
			}
			String parentCategory = NetUtils.getParentCategory(category);
			// The lower-cased parent category must match SERVER_CATEGORY as a whole regular
			// expression, unlike the substring tests in rediscoverDisk and rediscoverDisks.
			if (parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY)) {
				isServer=true;
			}
		} catch (Exception e) {
			// No Sonar
			EUMLog.log("NETWORK", "[Server Util] : Exception in isServerDevice : "+deviceName);
			e.printStackTrace();
		}
		return isServer;
	}

	public static String getDeviceProtocol(String deviceName) {
		return getDeviceProtocol(deviceName, false);
	}
	
	/**
	 * Returns the protocol from the device summary, defaulting to SNMP.
	 */
	public static String getDeviceProtocol(String deviceName, boolean isMigration) {
		// Default value is SNMP
		String protocol = "SNMP";
		RestAPIClient client = new RestAPIClient(isMigration ? 5 : 23);
		// Called outside the try, so an exception from the summary call reaches the caller. Only
		// parsing failures fall back to SNMP.
		String resultString=client.getDeviceSummary(deviceName);
		try {
			JSONObject deviceSummary = new JSONObject(resultString);
			if (deviceSummary.has("deviceProtocol")) {
				protocol = deviceSummary.getString("deviceProtocol");
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[Server Util] : Exception in getDeviceProtocol for device: "+deviceName);
			ex.printStackTrace();
		}
		return protocol;
	}
	
	/**
	 * Tests one credential against many devices in parallel. It then queues a device or credential
	 * sync for anything OPM does not know yet.
	 */
	public static Properties testCredentialForBulkDevice(Map<String, String> configMap) {
		JSONArray devicesArr =  new JSONArray(configMap.get("devices"));
        // Parsed outside the try, so a bad "devices" value throws to the caller instead of
        // returning empty Properties.
        List<String> deviceList = devicesArr.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
		Properties prop = new Properties();
		try {
			JSONObject credentialJson = new JSONObject(configMap.get("credential"));
			
			HashMap<String, String> credentialConfigMap = new HashMap<String, String>();
			Iterator<String> keys = credentialJson.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				credentialConfigMap.put(key, credentialJson.optString(key));
			}
			
			RestAPIClient client = new RestAPIClient(1);
			NetworkAsmParallelSyncOperations parallelSyncOperations =  new NetworkAsmParallelSyncOperations(client);
			Map<String,String> resultMap =   parallelSyncOperations.bulkTestCredential(deviceList, credentialConfigMap);
			JSONObject resultJson = new JSONObject(resultMap);
			
			Map<String, String> activeDevicesMap = NetUtils.getDevicesMap(false);
			for(String device : deviceList) {
				// One unknown device is enough to schedule a device sync. The loop stops there, so
				// at most one sync is queued.
				if(!activeDevicesMap.containsKey(device)) {
					EUMLog.log("NETWORK", "[Server Util] : Device not found in OPM, triggering device sync : "+device);
					// Scheduled, not awaited, so the test results returned below reflect OPM
					// before the sync.
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSyncStarter(1), 0L, 0L);//Scheduling Devices sync
					break;
				}
			}
			
			// NonSnmpCredName is used whenever the key is present, even when empty. SnmpCredName
			// is used only when that key is absent.
			String credentialName = credentialConfigMap.getOrDefault("NonSnmpCredName", credentialConfigMap.getOrDefault("SnmpCredName", ""));
			if(credentialName != null && !credentialName.isEmpty()) {
				Map<String,String> credentialsInOPM = client.listAllCrentialsShort();
				if(!credentialsInOPM.containsKey(credentialName)) {
					EUMLog.log("NETWORK", "[Server Util] : Credential not found in OPM, triggering credential sync : "+credentialName);
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSyncStarter(2), 0L, 0L);//Scheduling Credentials sync
				}
			}
		
			
			prop.put("resultString", resultJson);
			return prop;
		} catch (Exception e) {
			EUMLog.log("NETWORK", NetworkConstants.getMessageProcessorLogString(1)+"Exception in test Device Credential : "+ NetworkConstants.sanitizeDO(configMap));
			e.printStackTrace();
		}
		return prop;
	}	
}
