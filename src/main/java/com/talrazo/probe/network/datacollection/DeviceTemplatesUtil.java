/*
 * Keeps a set of SNMP device templates, defined in JSON files under the eum.home conf/network
 * directory, in step with a remote template service reached through RestAPIClient. Template and
 * counter definitions are loaded once into static maps. Each template's counter ids are swapped
 * for full counter objects and turned into graph data by prepareGraphDataToSend, then packed into
 * a flat form map that is posted to add or update a template. A third JSON file records, per
 * template name, whether it has been added, plus a "completed" flag; updateGenericTemplates walks
 * that list, adds each pending template with a pause, and writes progress back in batches.
 * Default, internal and feature templates are added only when isTemplateAddedProperly finds them
 * incomplete on the server, and all state lives in static fields shared across calls.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.server.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTemplatesUtil {

	private static final String CISCO_STACK_TEMPLATE_NAME = "S247CiscoStack";
	private static final String HARDWARE_DETAILS_TEMPLATE = "s247hardwaredetails";
	/**
	 * Paths are built once at class load from the eum.home system property; string concatenation
	 * turns an unset property into the text "null" at the front of each path.
	 */
	private static final String TEMPLATES_FILE_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "network" + File.separator + "network-device-templates.json";
	private static final String PERFCOUNTERS_FILE_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "network" + File.separator + "network-performance-counters.json";
	private static final String TEMPLATES_ADDED_LIST_FILEPATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "network" + File.separator + "update-templates-list.json";
	private static final String LOGGER = "[Device Templates Util]";
	
	/**
	 * Maps counter id to counter definition; filled together with genericTemplatesJson by
	 * loadTemplatesFromFile and never reset here, so later file edits are not seen after the first
	 * load.
	 */
	private static JSONObject performanceCountersJson = null; //Holds all the Perf Counters 
	/**
	 * Maps template name to its definition object from the templates file.
	 */
	private static JSONObject genericTemplatesJson = null; //Holds all the Device Templates
	/**
	 * Maps template name to a boolean "added" flag, plus a "completed" key. Null means "not loaded
	 * yet"; the update methods set it back to null after completion so the next check rereads the
	 * file.
	 */
	private static JSONObject templatesListJson = null; //Holds list of templates and their status
	
	/**
	 * bufferCounter and templateBuffer batch progress writes: markTemplateAsUpdated adds names
	 * here and flushes to disk once more than 15 have piled up, that is on the 16th name.
	 */
	private static int bufferCounter = 0;
	private static List<String> templateBuffer = new ArrayList<>();
	
	/**
	 * Replaces the in-memory list and overwrites the progress file with it straight away; the
	 * argument is dereferenced by toString, so it must not be null.
	 */
	public static void setTemplatesListJson(JSONObject templatesListJson) {
		DeviceTemplatesUtil.templatesListJson = templatesListJson;
		NetUtils.writeDataToFile(LOGGER, TEMPLATES_ADDED_LIST_FILEPATH, DeviceTemplatesUtil.templatesListJson.toString().getBytes());
	}
	
	/**
	 * Builds the flat form map used for template add and edit. The template name fills both
	 * deviceType and typeName, and graphID and dialArray get the same comma-joined graph ids.
	 * graphData must carry "graphList" and "graphObj", as prepareGraphDataToSend returns; a
	 * missing key makes toString fail on null.
	 */
	public static HashMap<String,String> buildTemplateConfigMap(String templateName,String category,String vendor,String sysOID,String pingInterval, Map<String,Object> graphData) {

		HashMap<String, String> configMap = new HashMap<String, String>();
		configMap.put("category", category);
		configMap.put("deviceType", templateName);
		configMap.put("pingInterval", pingInterval);
		configMap.put("sysOID", sysOID);		
		configMap.put("typeName", templateName);
		configMap.put("vendor", vendor);
		configMap.put("IconName", "default.png");		
		configMap.put("graphID", graphData.get("graphList").toString());
		configMap.put("dialArray", graphData.get("graphList").toString());
		configMap.put("graphObj", graphData.get("graphObj").toString());
	
		return configMap;
	}
	
	/** 
	 * This method builds oidNewArrayString value. The format for this is, 
	 * 		sysoid1,sysoid2 -> {"sysoid1":"[]","sysoid2":"[]"}
	 * @param sysOID	Sysoid1,sysoid2,....
	 * @return		oidNewArrayString value
	 */
	public static String buildOidNewArrayString(String sysOID) {
		
		// Each comma-separated piece becomes a key whose value is the string "[]", not an array:
		// "a,b" gives {"a":"[]","b":"[]"}. Duplicate ids collapse into one key.
		String[] identifiers = sysOID.split(",");
		JSONObject oidNewArray = new JSONObject();
		
		for(String identifier : identifiers) {
			oidNewArray.put(identifier, "[]");
		}
		
		return oidNewArray.toString();
	}
	
	/**
	 * Adds with no pause and drops the success flag.
	 */
	public static void addGenericTemplate(String template) {
		
		addGenericTemplate(template, 0);
	}
	
	/**
	 * Loads the template, builds its graph data and form map, and posts it. Success is any
	 * response without "error", or one carrying 3051. The sleep spaces out successive adds;
	 * updateGenericTemplates passes 20000 ms. A template name missing from the file leaves
	 * templateJson null, and the resulting exception is logged and returns false.
	 */
	public static boolean addGenericTemplate(String template, long sleepTimer)  {
		
		try {
						
			JSONObject templateJson = getTemplateDetails(template);
			
			String sysOID = templateJson.get("sysoid").toString();
			// Any module version other than "10.0" takes the custom-graph format in
			// prepareGraphDataToSend.
			boolean isNetworkPlus = !"10.0".equals(NetworkObjectHolder.moduleVersion);
			
			// appendTime is true here, so each counter name gets "-" plus the current millis. For
			// example "cpu" becomes "cpu-123456", which keeps names from repeated adds distinct.
			Map<String,Object> graphData = prepareGraphDataToSend("Add", templateJson, isNetworkPlus, true);
			
			HashMap<String, String> addTemplateMap = buildTemplateConfigMap(template, templateJson.optString("category"), templateJson.optString("vendor"), sysOID, "5", graphData);
			addTemplateMap.put("oidNewArrayString", buildOidNewArrayString(sysOID));
			
			RestAPIClient client = new RestAPIClient(7);
			String result = client.addDeviceTemplate(addTemplateMap);
			
			Thread.sleep(sleepTimer);
			// 3051: the template exists in OPM already
			return !result.contains("error") || result.contains("3051");
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Utils] : Exception while adding generic template : " + template + " : " + ex);
		}
		return false;
	}
	
	/**
	 * Returns the template definition with its "perfcounters" id array replaced by the matching
	 * counter objects; for example ["c1","c2"] becomes [{c1 definition},{c2 definition}]. An
	 * unknown template name returns null. An unknown counter id throws before the put, so the
	 * template comes back with its id array unchanged.
	 */
	private static JSONObject getTemplateDetails(String template) {
		
		JSONObject templateJson = null;
		
		loadTemplatesFromFile();
		
		try {
			
			templateJson = genericTemplatesJson.getJSONObject(template);
			JSONArray perfCountersIdArray = templateJson.getJSONArray("perfcounters");
			JSONArray perfCountersJSONArray = new JSONArray();
			
			for(int itr=0; itr<perfCountersIdArray.length(); itr++) {
				
				String graphId = perfCountersIdArray.optString(itr);
				JSONObject jsonObject = performanceCountersJson.getJSONObject(graphId);
				perfCountersJSONArray.put(jsonObject);
			}
			
			templateJson.put("perfcounters", perfCountersJSONArray);
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Utils] : Exception while adding generic template : " + template + " : " + ex);
		}
		
		return templateJson;
	}
	
	/**
	 * The lazy load runs only while either map is null, and both are rebuilt together. Each
	 * template array entry is keyed by its "name", defaulting to "InvalidTemplateName", so a later
	 * entry with the same name overwrites an earlier one. Entries that are not objects are logged
	 * and skipped.
	 */
	private static void loadTemplatesFromFile() {
		
		if(performanceCountersJson == null || genericTemplatesJson == null) {
			
			JSONArray templatesJson = NetUtils.readJSONArrayFromFile(TEMPLATES_FILE_PATH);
			performanceCountersJson = NetUtils.readJSONFromFile(PERFCOUNTERS_FILE_PATH);
			
			genericTemplatesJson = new JSONObject();
			
			for(int itr=0; itr<templatesJson.length(); itr++) {
				
				String template = "";
				
				try {
					
					JSONObject json = templatesJson.getJSONObject(itr);
					template = json.optString("name", "InvalidTemplateName");
					genericTemplatesJson.put(template, json);
				} catch(Exception ex) {
					EUMLog.log("NETWORK", "[Device Templates Utils] : Exception while loading the Template from file : " + template);					
				}
			}
		}
	}
	
	/**
	 * Same as the five-argument form with isMigration false.
	 */
	public static Map<String,Object> prepareGraphDataToSend(String reqType, JSONObject dataObj, boolean isNetworkPlus, boolean appendTime) throws JSONException {
		return prepareGraphDataToSend(reqType, dataObj, isNetworkPlus, appendTime, false);
	}
	
	/**
	 * Returns three entries. perfCounterNameList holds the names of counters typed "new",
	 * graphList holds the comma-joined graph ids, and graphObj is {"dataArray":[...]} with the
	 * counters to send. Counters typed "deleted" are dropped. On "Edit", counters whose name
	 * already exists on the server contribute only their existing graphid; all others are filled
	 * with default thresholds and sent.
	 */
	public static Map<String,Object> prepareGraphDataToSend(String reqType, JSONObject dataObj, boolean isNetworkPlus, boolean appendTime, boolean isMigration) throws JSONException {
		
		Map<String,Object> retMap = new HashMap<String, Object>();
		List<String> perfCounterNameList = new ArrayList<String>();
		// Reparsing from text gives a copy, so the puts below never change dataObj itself.
		JSONArray counterArray = new JSONArray(dataObj.get("perfcounters").toString());
				
		List<String> graphList = new ArrayList<String>();
		List<String> graphIdsAlreadyPresent = new ArrayList<String>(); 
		boolean isEdit = reqType.equals("Edit");
		
		Map<String, JSONObject> allPerfCounters = new HashMap<>();
		
		if(isEdit) {
			// Only Edit fetches the server's existing counters, keyed by graph name. The client is
			// built with 5 during migration and with 29 otherwise.
			allPerfCounters =  (new NetworkAsmSyncUtil(new RestAPIClient(isMigration ? 5 : 29), isMigration)).getAllPerfCountersInOPM();
		}
		
		JSONObject dataArrayJson = new JSONObject();
		JSONArray newPerfCountersArray = new JSONArray();
		int i;
		
		for(i=0;i<counterArray.length();i++) {
			
			JSONObject perfCounterJson = counterArray.getJSONObject(i);

			// The timestamp suffix stops a name from matching allPerfCounters.
			// parseFeatureTemplateForEdit therefore passes false, so existing counters can be
			// found and reused.
			String graphName = appendTime ? perfCounterJson.getString("graphName") + "-" + System.currentTimeMillis() : perfCounterJson.getString("graphName");
			// Tabular counters become "multiple" and all others "node". This value overwrites
			// "type" at the put below, after "type" has been read as new or deleted.
			String perfmonType = perfCounterJson.optBoolean("tabular", false) ? "multiple" : "node";

			boolean isNumeric = !perfCounterJson.optBoolean("string", false);

			// Types other than "new" or "deleted" are processed like new ones but are left out of
			// perfCounterNameList.
			if(perfCounterJson.getString("type").equals("new")) {
				
				perfCounterNameList.add(graphName);
			}
			else if(perfCounterJson.getString("type").equals("deleted")) {
				
				continue;
			}
			
			perfCounterJson.put("type", perfmonType);
			
			// Reused ids are appended after the new ones at the end. For example, new
			// "custGraph_a" plus existing id "17" gives "custGraph_a,17".
			if(isEdit && allPerfCounters.containsKey(graphName)) {
				
				String graphId = allPerfCounters.get(graphName).optString("graphid");
				graphIdsAlreadyPresent.add(graphId);
			}
			else {
				// A missing functionalExp is written back as "". A missing "unit" makes getString
				// throw, which aborts the whole call with JSONException.
				perfCounterJson.put("functionalExp", perfCounterJson.optString("functionalExp"));
				perfCounterJson.put("units", perfCounterJson.getString("unit"));
				perfCounterJson.put("protocol", "SNMP");
				perfCounterJson.put("interval", 300);
				perfCounterJson.put("isEnabled", "Enabled");
				perfCounterJson.put("warningType", "min");
				perfCounterJson.put("warningVal", "");
				perfCounterJson.put("warningMsg", "");
				perfCounterJson.put("troubleType", "min");
				perfCounterJson.put("troubleVal", "");
				perfCounterJson.put("troubleMsg", "");
				perfCounterJson.put("criticalType", "min");
				perfCounterJson.put("criticalVal", "");
				perfCounterJson.put("criticalMsg", "");
				perfCounterJson.put("rearmType", "max");
				perfCounterJson.put("rearmVal", "");
				perfCounterJson.put("rearmMsg", "");
				perfCounterJson.put("timeout", 1);	
				
				// In custom-graph form the id is "custGraph_" plus the graph name, so "cpu" gives
				// "custGraph_cpu". Otherwise the counter's own "id" is used as it stands and must
				// be present.
				if(isNetworkPlus) {
					
					graphList.add("custGraph_" + graphName);
					
					perfCounterJson.put("id","custGraph_" + graphName);
					perfCounterJson.put("GRAPHID","custGraph_" + graphName);
					perfCounterJson.put("intervalMins", 5);
					perfCounterJson.put("DISPNAME", perfCounterJson.getString("displayName"));
					perfCounterJson.put("Description", perfCounterJson.getString("graphDescription"));
					perfCounterJson.put("Protocol", "SNMP");
					perfCounterJson.put("isNumeric", isNumeric);
					perfCounterJson.put("checkNumeric", isNumeric);
					// 3 marks a numeric counter and 2 a string counter, matching isNumeric above.
					perfCounterJson.put("numericType", (isNumeric ? 3 : 2));
					perfCounterJson.put("failureThreshold", 1);
					perfCounterJson.put("sSave", true);
					perfCounterJson.put("isCustomGraph", true);
					perfCounterJson.put("moninterval", 300);
					perfCounterJson.put("showDial", false);
					perfCounterJson.put("perfmontype", perfmonType);
					
					// SaveAbsolutes is kept only when it reads as true; a false or unreadable
					// value is removed rather than sent.
					if(perfCounterJson.optBoolean("SaveAbsolutes")) {
						perfCounterJson.put("SaveAbsolutes",true);
					}
					else {
						perfCounterJson.remove("SaveAbsolutes");
					}
				}
				else {
					graphList.add(perfCounterJson.getString("id"));
				}
				
				newPerfCountersArray.put(perfCounterJson);
			}
		}
		
		// After the loop i equals the input length, so dataArray is present whenever any counters
		// came in, even if all were deleted or reused (it is then an empty array). With no
		// counters at all, graphObj is "{}".
		if(i > 0) {
			dataArrayJson.put("dataArray", newPerfCountersArray);
		}
		
		if(!graphIdsAlreadyPresent.isEmpty()) {
			graphList.addAll(graphIdsAlreadyPresent);
		}
		
		retMap.put("perfCounterNameList", perfCounterNameList);
		// An empty list joins to "".
		retMap.put("graphList", String.join(",", graphList));
		retMap.put("graphObj", dataArrayJson.toString());
				
		return retMap;
	}
	
	public static void addDefaultTemplate() {
		
		addDefaultTemplate(false);
	}
	
	/**
	 * Creates the vendor, then the category, then the catch-all template that names both, so the
	 * template refers to entries that now exist. The vendor and category responses are not
	 * checked; only the template response is logged. The client is built with 5 during migration
	 * and with 7 otherwise.
	 */
	public static void addDefaultTemplate(boolean isMigration) {
	
		RestAPIClient apiClient = new RestAPIClient(isMigration ? 5 : 7, true);
		
		Map<String,String> vendorMap = new HashMap<>();
		vendorMap.put("vendor", "Custom Device");
		apiClient.directQueryToOPM("/api/json/admin/addVendor", vendorMap, "POST");
		
		apiClient.addNewCategory("Custom Device", "Switch");
		
		Map<String, String> addTemplateMap = new HashMap<>();
		
		addTemplateMap.put("typeName", "Custom SNMP Device");
		addTemplateMap.put("graphID", "");
		addTemplateMap.put("deviceType", "Custom SNMP Device");
		addTemplateMap.put("IconName", "default.png");
		addTemplateMap.put("pingInterval", "5");
		addTemplateMap.put("category", "Custom Device");
		addTemplateMap.put("vendor", "Custom Device");
		// Here oidNewArrayString holds a real empty array, unlike the "[]" strings that
		// buildOidNewArrayString produces.
		addTemplateMap.put("sysOID", ".1.3.6.1.4.");
		addTemplateMap.put("graphObj", "{\"dataArray\":[]}");
		addTemplateMap.put("dialArray", "");
		addTemplateMap.put("oidNewArrayString", "{\".1.3.6.1.4.\":[]}");
		
		String resp = apiClient.addDeviceTemplate(addTemplateMap);
		EUMLog.log("NETWORK", "[Device Templates Util] : Adding Default Template - Response : " + resp);
	}
	
	public static void addAssociateDefaultTemplate(String deviceName) {
		
		addAssociateDefaultTemplate(deviceName, false);
	}
	
	/**
	 * Makes sure the default template exists, associates the device with it, then rechecks the
	 * template. If the template is still incomplete, the device's category, vendor and type are
	 * edited directly instead.
	 */
	public static void addAssociateDefaultTemplate(String deviceName, boolean isMigration) {
		
		RestAPIClient apiClient = new RestAPIClient(isMigration ? 5 : 7, true);
		checkAndAddDefualtTemplate("Custom SNMP Device", isMigration);
		

		Map<String,String> assocTemplateMap = new HashMap<>();
		assocTemplateMap.put("typeName","Custom SNMP Device");
		assocTemplateMap.put("selectedDevices",deviceName);

		EUMLog.log("NETWORK", "[Device Templates Util] : Associating Default 'SNMP Device' Template : " + NetworkConstants.sanitizeDO(assocTemplateMap));
		String resp = apiClient.associateDeviceTemplate(assocTemplateMap);
		EUMLog.log("NETWORK", "[Device Templates Util] : API Response : " + resp);
		
		// This checks the template's own completeness, not the association response, which is only
		// logged.
		if(!isTemplateAddedProperly("Custom SNMP Device", isMigration)) {
			
			HashMap<String, String> deviceConfig = new HashMap<>();
			deviceConfig.put("name", deviceName);
			deviceConfig.put("category", "Custom Device");
			deviceConfig.put("vendor", "Custom Device");
			deviceConfig.put("type", "Custom SNMP Device");
			
			apiClient.editDeviceDetails(deviceConfig);
			EUMLog.log("NETWORK", "[Device Templates Util] : Default template did not get associated properly. So editing device details : " + NetworkConstants.sanitizeDO(deviceConfig));
		}

	}
	
	public static boolean isTemplateAddedProperly(String templateName) {
		
		return isTemplateAddedProperly(templateName, false);
	}
	
	/**
	 * A template counts as added only when the server returns details with non-empty vendorName,
	 * categoryName and typeID. A null response or any empty field gives false and is logged with
	 * the raw response.
	 */
	public static boolean isTemplateAddedProperly(String templateName, boolean isMigration) {
		
		boolean isTemplateAdded = false;
		
		JSONObject template = new RestAPIClient(isMigration ? 5 : 7).getTemplateDetails(templateName);
		
		if(template != null && !template.optString("vendorName").isEmpty() && !template.optString("categoryName").isEmpty() && !template.optString("typeID").isEmpty()) {
			
			isTemplateAdded = true;
		}
		
		if(!isTemplateAdded) {
			EUMLog.log("NETWORK", "[Device Templates Util] : Device template is not added properly : " + templateName + " | " + template);
		}
		
		return isTemplateAdded;
	}
	
	/**
	 * Loads the progress list from file on first use, where a missing file gives an empty list.
	 * Once every template entry is true it marks and persists "completed". It returns the stored
	 * flag, and any exception gives false.
	 */
	public static boolean isUpdateCompleted() {
		
		try {
			
			if(templatesListJson == null) {
				
				String jsonString = NetUtils.readFileContents(TEMPLATES_ADDED_LIST_FILEPATH);
				
				if(jsonString == null) {
					templatesListJson = new JSONObject();
				}
				else {
					templatesListJson = new JSONObject(NetUtils.readFileContents(TEMPLATES_ADDED_LIST_FILEPATH));
				}
			}
			
			// An empty list is replaced by every known template set to false, so the check below
			// cannot report completion on this call unless no template is known.
			if(templatesListJson.length() == 0) {
				EUMLog.log("NETWORK", "[Device Templates Util] : Template List is empty when checking for update completion.");
				addAllGenericTemplates();
			}
			
			// Completion needs every template key, "completed" aside, to read as true. optBoolean
			// reads missing or non-boolean values as false, so one false entry keeps it open.
			HashSet<Boolean> hashSet = new HashSet<>();
			templatesListJson.keys().forEachRemaining(temp -> {
				if(!"completed".equals(temp.toString()))
					hashSet.add(templatesListJson.optBoolean(temp.toString()));
			});
			
			// A list holding only "completed" leaves the set empty, which also counts as done.
			if(!hashSet.contains(false)) {

				templatesListJson.put("completed", true);
				NetUtils.writeDataToFile(LOGGER, TEMPLATES_ADDED_LIST_FILEPATH, templatesListJson.toString().getBytes());
			}
			
			return templatesListJson.optBoolean("completed", false);
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Util] : Exception while checking isUpdateCompleted" + ex);
		}
		
		return false;
	}
	
	/**
	 * The entry becomes true in memory at once, and the file catches up on the next flush.
	 * templatesListJson must already be loaded, as updateGenericTemplates ensures before calling
	 * this.
	 */
	public static void markTemplateAsUpdated(String templateName) {
		
		try {
			
			templatesListJson.put(templateName, true);
			
			templateBuffer.add(templateName);
			bufferCounter++;
			
			if(bufferCounter > 15) {
				updateTemplatesListFile(templateBuffer);
				bufferCounter = 0;
				templateBuffer.clear();
			}
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Util] : Exception while marking template as updated" + ex);
		}
	}
	
	
	/**
	 * Writes the whole list, not just the buffered names; the buffer is used only for the log
	 * line.
	 */
	private static void updateTemplatesListFile(List<String> templateBuffer) {
		
		try {
			
			NetUtils.writeDataToFile(LOGGER, TEMPLATES_ADDED_LIST_FILEPATH, templatesListJson.toString().getBytes());
			
			EUMLog.log("NETWORK", "[Device Templates Util] : The following templates were added successfully : " + templateBuffer);
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Util] : Exception while updating templates list file");
		}
	}
	
	/**
	 * When is_API_Response_Changed_OPM is set, the update is skipped. The file is overwritten with
	 * just {"completed":true} and the cache is cleared, so isUpdateCompleted later rereads it and
	 * returns true. Otherwise the saved progress is resumed.
	 */
	public static Properties updateGenericTemplates() {
		
		JSONObject tempJson = new JSONObject();
		Properties retProp = new Properties();
				
		if(NetworkObjectHolder.is_API_Response_Changed_OPM) {
			try {
				tempJson.put("completed", true);
				NetUtils.writeDataToFile(LOGGER, TEMPLATES_ADDED_LIST_FILEPATH, tempJson.toString().getBytes());
				
				EUMLog.log("NETWORK", "[Device Templates Util] : Skipping updateGenericTemplates() for OPM 12.4086");	
			} catch(Exception ex) {
				EUMLog.log("NETWORK", "[Device Templates Util] : Exception while skipping updateGenericTemplates() for OPM 12.4086");	
			}
			templatesListJson = null;		
			retProp.put("result", "Templates update was completed already");
			return retProp;
		}
		
		return updateGenericTemplates(null);
	}
	
	/**
	 * With a null configMap the saved file is reloaded. A non-null map replaces the list with its
	 * entries plus "completed":false, and its string values read as true only when they are
	 * "true". Either way the list is written to disk before any other check.
	 */
	public static Properties updateGenericTemplates(Map<String,String> configMap) {
		
		Properties retProp = new Properties();
		
		try {
			
			if(configMap == null) {
				
				String jsonString = NetUtils.readFileContents(TEMPLATES_ADDED_LIST_FILEPATH);
				
				if(jsonString == null) {
					setTemplatesListJson(new JSONObject());
				}
				else {
					setTemplatesListJson(new JSONObject(jsonString));
				}
			}
			else {
				JSONObject json = new JSONObject(configMap);
				json.put("completed", false);
				setTemplatesListJson(json);
			}
		} catch(Exception ex) {
			EUMLog.log("NETWORK", "[Device Templates Util] : updateGenericTemplates : " + ex);
			ex.printStackTrace();
		}

		// When the module is down, this returns before any remote call; the list loaded above
		// stays cached and on disk.
		if(!NetworkObjectHolder.getModuleCurrentStatus()) {

			retProp.put("result", "Templates Update failed since Network Module is down");
			EUMLog.log("NETWORK", "[Device Templates Util] : Templates Update Failed since the Network Module is down. The task will be tried again in next NetworkModuleUpgradeProcessor schdule");
			return retProp;
		}
		
		// Clearing the cache makes the next call reread the file.
		if(isUpdateCompleted()) {
			templatesListJson = null;
			retProp.put("result", "Templates update was completed already");
			return retProp;
		}
		
		// Each entry not yet true is added with a 20 s pause, so n pending templates take at least
		// 20n seconds. Failed adds stay false and are retried on a later run.
		templatesListJson.keys().forEachRemaining(temp -> {
			
			String template = temp.toString();
			boolean isAdded = templatesListJson.optBoolean(template);
			
			if(!isAdded) {
				if(addGenericTemplate(template, 20000)) {
					markTemplateAsUpdated(template);
				}
			}
		});
		
		// Flushes the remaining fewer-than-16 names that markTemplateAsUpdated has not written
		// yet.
		if(!templateBuffer.isEmpty()) {
			updateTemplatesListFile(templateBuffer);
			bufferCounter = 0;
			templateBuffer.clear();
		}
				
		retProp.put("result", "Templates sync completed successfully");
			
		return retProp;
	}
	
	/**
	 * Seeds the list with every template from the file set to false, plus "completed":false, and
	 * persists it, so the next update run adds them all.
	 */
	public static void addAllGenericTemplates() throws JSONException {
		
		loadTemplatesFromFile();
		JSONObject json = new JSONObject();
		json.put("completed", false);
		
		genericTemplatesJson.keys().forEachRemaining(key -> {
			try {
				String templateName = key.toString();
				json.put(templateName, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		
		setTemplatesListJson(json);
	}

	/**
	 * For each configured feature template, one that is missing or incomplete on the server is
	 * added fresh and a complete one is edited in place. An exception stops the loop for the
	 * templates that remain.
	 */
	public static void checkAndAddFeatureTemplates() {
		
		try {
			
			Set<String> templatesList = NetworkFeatureConfig.getTemplateConfig().keySet();
			RestAPIClient apiClient = new RestAPIClient();
			
			for(String templateName : templatesList) {

				if(!isTemplateAddedProperly(templateName)) {

					JSONObject templateJson = NetworkFeatureConfig.getTemplateConfig().getJSONObject(templateName);
					apiClient.addDeviceTemplate(parseFeatureTemplate(templateJson));
				}
				else {
					
					editFeatureTemplate(templateName, apiClient);
				}
			}
		} catch(Exception e) {
			
			NetworkFeatureLogger.log("[Templates Util] : Exception in checkAndAddFeatureTemplates");
			e.printStackTrace();
		}
	}
	
	/**
	 * Edit needs the server's typeID. Missing details or an empty typeID log and skip the edit,
	 * and the update result is only logged.
	 */
	private static void editFeatureTemplate(String templateName, RestAPIClient apiClient) {
		
		try {
			
			JSONObject templateJson = NetworkFeatureConfig.getTemplateConfig().getJSONObject(templateName);
			
            JSONObject existingTemplateDetails = apiClient.getTemplateDetails(templateName);
            
            if(existingTemplateDetails == null) {
                NetworkFeatureLogger.log("[Templates Util] : Unable to get template details for edit: " + templateName);
                return;
            }
            
            String typeId = existingTemplateDetails.optString("typeID");
            
            if(typeId.isEmpty()) {
            	
                NetworkFeatureLogger.log("[Templates Util] : typeID not found for template: " + templateName);
                return;
            }

            Map<String, String> editTemplateMap = parseFeatureTemplateForEdit(templateJson, typeId);
            // processParams strips internal counter fields when the version flag is set; otherwise
            // the map is left as built.
            processParams(editTemplateMap);
            
            String result = apiClient.directQueryToOPM("/api/json/admin/updateDeviceTemplate", editTemplateMap, "POST");
            NetworkFeatureLogger.log("[Templates Util] : Edit Feature Template: " + templateName + " | Result: " + result);
	            
		} catch(Exception e) {
			
			NetworkFeatureLogger.log("[Templates Util] : Exception in editFeatureTemplate for: " + templateName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks four fixed internal templates and hands the incomplete ones, comma-joined, to
	 * NetworkSyncProcessor.doInternalTemplatesSync in a single call. Nothing is sent when all four
	 * are complete.
	 */
	public static void addInternalTemplates() {
		
		List<String> templatesList = new ArrayList<>();
		
		try {
			
			EUMLog.log("NETWORK", "[Stack Util] : Inside addInternalTemplates");
			
			if(!isTemplateAddedProperly(CISCO_STACK_TEMPLATE_NAME)) {
				templatesList.add(CISCO_STACK_TEMPLATE_NAME);
			}
			
			if(!isTemplateAddedProperly("S247CiscoWLC")) {
				templatesList.add("S247CiscoWLC");
			}
			
			if(!isTemplateAddedProperly("S247Routers")) {
				templatesList.add("S247Routers");
			}
			
			if(!isTemplateAddedProperly("S247Router2")) {
				templatesList.add("S247Router2");
			}
			
			if(!templatesList.isEmpty()) {
				
				EUMLog.log("NETWORK", "[Stack Util] : Going to add templates" + templatesList);
				
				String templates = String.join(",", templatesList);
				NetworkSyncProcessor.doInternalTemplatesSync(templates);
			}
		}catch(Exception e) {
			
			EUMLog.log("NETWORK", "[Stack Util] : Exception in addInternalTemplates");
			e.printStackTrace();
		}
		
	}
	
	public static void checkAndAddDefualtTemplate(String templateName) {
		
		checkAndAddDefualtTemplate(templateName, false);
	}
	
	/**
	 * Adds Default Templates for both Network Device and Server
	 * @param isMigration
	 */
	public static void checkAndAddDefualtTemplate(String templateName, boolean isMigration) {
		
		// Only the two default names, matched case-insensitively, have any effect; other names are
		// ignored. The server default is delegated to ServerUtil and the device default to
		// addDefaultTemplate.
		if(templateName.equalsIgnoreCase("Custom SNMP Device") || templateName.equalsIgnoreCase("Custom Server")) {
			
			if(!isTemplateAddedProperly(templateName, isMigration)) {
				
				if(templateName.equalsIgnoreCase("Custom Server")) {
					ServerUtil.addDefaultTemplate(isMigration);
				}
				else {
					addDefaultTemplate(isMigration);
				}
			}
		}
	}
	
	/**
	 * Same as the two-argument form with isMigration false.
	 */
	public static void processParams(Map<String,String> templateConfig) {
		
		processParams(templateConfig, false);
	}
	 
	// OPM 12.6 template parms sync 
	public static void processParams(Map<String,String> templateConfig, boolean isMigration) {
		// processing is done only for OPM 12.6 or during migration
		try {
			// Removes six fields from each counter in graphObj's dataArray. dataArray is then
			// stored back as a JSON string rather than an array, for example
			// {"dataArray":"[{...}]"}. Any exception is logged and leaves templateConfig as it
			// was.
			if(NetworkObjectHolder.is_OPM_Version_126 || isMigration) {
				ArrayList<String> toBeRemoved = new ArrayList<>();
				toBeRemoved.add("formatvalue");
				toBeRemoved.add("unit");
				toBeRemoved.add("perfmontype");
				toBeRemoved.add("string");
				toBeRemoved.add("format");
				toBeRemoved.add("tabular");
				 JSONObject graphObj = new JSONObject(templateConfig.get("graphObj"));
				 if(graphObj.has("dataArray")) {
					 String dataString = graphObj.get("dataArray").toString();
					 JSONArray data = new JSONArray(dataString);
					 for(int i = 0; i<data.length();i++) {
						 JSONObject dataElement = data.getJSONObject(i);
						 for(int j = 0;j<toBeRemoved.size();j++) {
							 if(dataElement.has(toBeRemoved.get(j))) {
								 dataElement.remove(toBeRemoved.get(j));
							 }
						 }
					 }
					 graphObj.put("dataArray", data.toString());
					 templateConfig.put("graphObj", graphObj.toString());
				 }
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK","Exception in processparams : "+NetworkConstants.sanitizeDO(templateConfig));
			e.printStackTrace();
		}
	} 
	
	/**
	 * Collects the device type ids already present in DeviceFetcherConfig, then finds device
	 * packages whose type matches the pattern. It inserts one fetcher row for each package not yet
	 * listed, and all inserts run in one executeDBQuery call.
	 */
	public static void checkAndAddNetAppMetricsTableEntry()	{
		RestAPIClient client = new RestAPIClient(7);
		Set<String> existingEntries = new HashSet<>();
		List<String> queriesList = new ArrayList<>();
		try {
			
			// Rows with no devicetypeid are skipped, so they never block an insert.
			JSONArray fetcherRows = RestAPIClient.parseQueryResult(client.submitQuery("select * from DeviceFetcherConfig"));
			for(int itr = 0; itr < fetcherRows.length(); itr++)	{
				
				JSONObject json = fetcherRows.optJSONObject(itr);
				if(json != null) {
					String tempId = json.optString("devicetypeid");
					if(!tempId.isEmpty()) {
						existingEntries.add(tempId);
					}
				}
			}
			EUMLog.log("NETWORK","[DeviceTemplatesUtil] Existing DeviceTypeIDs in the DeviceFetcherConfig table"+existingEntries);
			JSONArray result = RestAPIClient.parseQueryResult(client.submitQuery("select * from devicepackage where DeviceType ilike '%Netapp%'"));	
			for(int itr = 0; itr < result.length(); itr++) {
				
				JSONObject json = result.optJSONObject(itr);
				if(json != null) {
					String templateName = json.optString("devicetype");
					String templateId = json.optString("devicetypeid");
					if(!existingEntries.contains(templateId)) {
						StringBuilder sb= new StringBuilder();
						// The type id goes into the statement unquoted, so it must be numeric
						// text, as devicetypeid values from the query are.
						sb.append("insert into DeviceFetcherConfig (devicetypeid, protocolid, config_file, classname) values (")
						.append(templateId)
						.append(",'1','conf/OpManager/storage_netapp_snmp.xml',")
						.append("'com.manageengine.opmanager.inventory.SnmpDeviceFetcher')");
						queriesList.add(sb.toString());
						EUMLog.log("NETWORK", "Going to update entry for the Netapp template: "+templateName);
					}	
				}
			}
			if(!queriesList.isEmpty()) {
				String output = OpManagerUtil.executeDBQuery(null,queriesList);
				EUMLog.log("NETWORK", "[checkAndAddNetAppMetricsTableEntry] insert queries output: "+output);
			}
		}catch(Exception e)	{
			EUMLog.log("NETWORK", "[RedisoverInterfaces scheduler] checkAndAddNetAppMetricsTableEntry");
			e.printStackTrace();
		}
	}
	
	/**
	 * The association response is only logged; nothing here checks it.
	 */
	public static void updateDeviceTemplate(String deviceName, String template) {
		RestAPIClient restAPIClient = new RestAPIClient();
		HashMap<String,String> associateConfigMap = new HashMap<String, String>();
		associateConfigMap.put("typeName", template);
		associateConfigMap.put("selectedDevices", deviceName);
		EUMLog.log("NETWORK","[DeviceTemplatesUtil] updating device template for "+deviceName+": "+restAPIClient.associateDeviceTemplate(associateConfigMap));
	}
	/* 
	* Prepare the perf counters data to sync with OPM
	*/
	public static HashMap<String, Object> prepareGraphDataToSend(String reqType, JSONObject dataObj) {
		
		// This form always uses the custom-graph layout, with no timestamp and no server lookup,
		// and builds graphObj by string concatenation. retMap is filled only at the end, so any
		// exception returns an empty map.
		HashMap<String,Object> retMap = new HashMap<String, Object>();		
		
		try {		
			List<String> perfCounterNameList = new ArrayList<String>();
			JSONArray counterArray = new JSONArray(dataObj.get("perfcounters").toString());
			String counters = "{\"dataArray\":[";
			String graphList = "";
			String newGraphList = "";
			JSONObject jsobj = new JSONObject();
			int i;
			for(i=0;i<counterArray.length();i++) {
				jsobj = counterArray.getJSONObject(i);
				String graphName = jsobj.getString("graphName");
				String perfmonType = jsobj.optBoolean("tabular", false) ? "multiple" : "node";
	
				boolean isNumeric = !jsobj.optBoolean("string", false);
				String functionalExp = jsobj.optString("functionalExp");
				
				if(jsobj.getString("type").equals("new")) {
					perfCounterNameList.add(graphName);
					}
				else if(jsobj.getString("type").equals("deleted"))
					continue;
					
				// For requests other than Add, "type" keeps its incoming value, such as "new", in
				// the output.
				if(reqType.equals("Add")) {
					jsobj.put("type",perfmonType);
				}
				jsobj.put("functionalExp",functionalExp);
				jsobj.put("units",jsobj.getString("unit"));
				jsobj.put("protocol","SNMP");
				jsobj.put("interval", 300);
				jsobj.put("isEnabled","Enabled");
				jsobj.put("warningType","min");
				jsobj.put("warningVal","");
				jsobj.put("warningMsg","");
	
				jsobj.put("troubleType","min");
				jsobj.put("troubleVal","");
				jsobj.put("troubleMsg","");
				jsobj.put("criticalType","min");
				jsobj.put("criticalVal","");
				jsobj.put("criticalMsg","");
				
				jsobj.put("rearmType","max");
				jsobj.put("rearmVal","");
				jsobj.put("rearmMsg","");
	
				jsobj.put("timeout",1);
				graphList = graphList + "custGraph_"+ graphName + ",";
				
				jsobj.put("id","custGraph_"+ graphName);
				jsobj.put("GRAPHID","custGraph_"+ graphName);
				jsobj.put("intervalMins",5);
				jsobj.put("DISPNAME",jsobj.getString("displayName"));
				jsobj.put("Description",jsobj.getString("graphDescription"));
				jsobj.put("Protocol","SNMP");
				jsobj.put("isNumeric",isNumeric);
				jsobj.put("checkNumeric",isNumeric);
				jsobj.put("numericType",(isNumeric ? 3 : 2));
				jsobj.put("failureThreshold",1);
				jsobj.put("sSave",true);
				jsobj.put("isCustomGraph",true);
				jsobj.put("moninterval",300);
				jsobj.put("showDial",false);
				jsobj.put("perfmontype",perfmonType);
				if(jsobj.optBoolean("SaveAbsolutes")) {
					jsobj.put("SaveAbsolutes",true);
				}
				else {
					jsobj.remove("SaveAbsolutes");
				}
				
				counters = counters +  jsobj.toString() + ",";
	
			}
			// Removes the trailing comma the loop leaves after the last entry; for example
			// "custGraph_a,custGraph_b," becomes "custGraph_a,custGraph_b".
			if(i > 0) {
				counters = counters.substring(0, counters.length() - 1);
				graphList = graphList.substring(0, graphList.length() - 1);
			}
			
			
			counters = counters + "]}";
			
			retMap.put("perfCounterNameList", perfCounterNameList);
			retMap.put("graphList", graphList);
			retMap.put("graphObj", counters);
			
			return retMap;
		}catch (Exception e) { 			
			EUMLog.log("NETWORK","[DeviceTemplatesUtil] prepareGraphDataTo");			
		}
		return retMap;
		
	}

	/**
	 * The feature config holds its counters under "perfmons", which is rewrapped as "perfcounters"
	 * for the two-argument prepareGraphDataToSend; the ping interval is "300". Any missing key
	 * returns an empty map, which checkAndAddFeatureTemplates still posts.
	 */
	public static Map<String, String> parseFeatureTemplate(JSONObject template) {
		
		try {
			String templateName = template.getString("name");
			String sysOID = template.getString("sysoid");
			
			JSONObject tempObj = new JSONObject();
			tempObj.put("perfcounters", template.getJSONArray("perfmons"));
			
			HashMap<String, Object> graphData = prepareGraphDataToSend("Add", tempObj);
			
			HashMap<String, String> configMap = buildTemplateConfigMap(templateName, template.getString("category"), template.getString("vendor"), sysOID, "300", graphData);
			configMap.put("oidNewArrayString", buildOidNewArrayString(sysOID));
			
			return configMap;
		} catch(Exception e) {
			NetworkFeatureLogger.log("[DeviceTemplatesUtil] parseFeatureTemplate");
		}
		
		return new HashMap<String, String>();
	}
	
	/**
	 * Builds the same map as parseFeatureTemplate, but through the Edit path without a timestamp,
	 * so counters already on the server keep their ids. It also adds the server's typeId, which
	 * the update endpoint receives.
	 */
	public static Map<String, String> parseFeatureTemplateForEdit(JSONObject template, String typeId) {
		
	    try {
	    	
	        String templateName = template.getString("name");
	        String sysOID = template.getString("sysoid");
	        
	        JSONObject tempObj = new JSONObject();
	        tempObj.put("perfcounters", template.getJSONArray("perfmons"));
	        
	        boolean isNetworkPlus = !"10.0".equals(NetworkObjectHolder.moduleVersion);
	        
	        Map<String, Object> graphData = prepareGraphDataToSend("Edit", tempObj, isNetworkPlus, false);
	        
	        HashMap<String, String> configMap = buildTemplateConfigMap(
	            templateName, template.getString("category"), 
	            template.getString("vendor"), sysOID, "300", graphData
	        );
	        configMap.put("typeId", typeId);
	        configMap.put("oidNewArrayString", buildOidNewArrayString(sysOID));
	        
	        return configMap;
	        
	    } catch(Exception e) {
	        NetworkFeatureLogger.log("[DeviceTemplatesUtil] parseFeatureTemplateForEdit: " + e.getMessage());
	    }
	    
	    return new HashMap<String, String>();
	}


	
}
