/*
 * Wraps the network configuration manager's REST endpoints and SQL query interface for the probe.
 * Each public call builds a string parameter map, sends it through the inherited invokeRestAPI (or
 * submitQuery followed by parseQueryResult), then reshapes the JSON reply into maps, arrays or
 * plain strings keyed the way callers look devices, templates and credentials up. Calls catch
 * their own exceptions, log them with the logText prefix and return a fallback: an empty or partly
 * filled collection, null, or a fixed message string. Flags on NetworkObjectHolder pick endpoint
 * paths and parameter names, and the logText set by the constructors is the only per-instance
 * state used here.
 */
package com.talrazo.probe.ncm.util;

import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses the superclass for transport and querying; invokeRestAPI, submitQuery, parseQueryResult,
 * logText and logFile are not declared in this class.
 */
public class NCMAPIClient extends NetflowAPIClient {

    public NCMAPIClient() {
        logText = "[NCM_API] : ";
    }
    
    /**
     * The migration flag goes to the superclass constructor, and the log prefix is switched so
     * migration runs are told apart in the log.
     */
    public NCMAPIClient(boolean isMigration) {
		super(isMigration);
    	logText = isMigration ? "[NCM_API - MIGRATION] : ":"[NCM_API] : ";
	}
    
    public NCMAPIClient(String logText) {
    	this.logText = logText;
    }
    
    /**
     * Sets both the log prefix and the inherited logFile field; nothing in this class reads
     * logFile.
     */
    public NCMAPIClient(String logText, String logFile) {
    	this.logText = logText;
    	this.logFile = logFile;
    }
    
    /**
     * Builds a map from a device identifier column of the device list to the device's row id as a
     * string. isIp picks cell column 5 instead of 4, so a row {"id":12,"cell":[...]} puts cell[5]
     * -> "12" when isIp is true. A repeated identifier keeps the id of the last row, and a failure
     * partway through returns the entries already added.
     */
    public Map<String, String> getNcmDevOpmResrcIdMap(boolean isIp) {

        Map<String, String> deviceIpHnIdMap = new HashMap<>();

        try {
            int paramIndex = isIp ? 5 : 4;

            Map<String, String> config = new HashMap<>();

            String resultString = invokeRestAPI("/api/json/ncmdevice/listAllDevices", "GET", config);

            JSONObject resultJson = new JSONObject(resultString);
            JSONArray rows = resultJson.getJSONArray("rows");

            for (int i = 0; i < rows.length(); i++) {

                JSONObject row = rows.getJSONObject(i);
                // The numeric id is read with getLong and turned into its decimal text; a
                // non-numeric id throws and stops the loop at that row.
                String opmResrcId = String.valueOf(row.getLong("id"));
                JSONArray cell = row.getJSONArray("cell");
                String ipHn = cell.getString(paramIndex);

                deviceIpHnIdMap.put(ipHn, opmResrcId);
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getNcmDevOpmResrcIdMap : ", e);
        }

        return deviceIpHnIdMap;
    }

    /**
     * Returns null, not an empty object, when the request or the JSON parse fails.
     */
    public JSONObject getDeviceSummary(int deviceId) {

        JSONObject json = null;

        try {
            Map<String, String> config = new HashMap<>();
            config.put("deviceId", String.valueOf(deviceId));

            String response = invokeRestAPI("/api/json/ncmdevice/devSummary", "GET", config);

            json = new JSONObject(response);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getDeviceSummary : ", e);
        }

        return json;
    }
    
    public String takeConfigBackup(int deviceId) {
    	return takeConfigBackup(String.valueOf(deviceId));
    }

    /**
     * The whole argument becomes one quoted element of a JSON-style array, so "7" is sent as
     * ["7"]. If the call throws, the default "{}" is returned so callers can still parse the
     * result as JSON.
     */
    public String takeConfigBackup(String deviceIds) {

        String response = "{}";

        try {
            Map<String, String> config = new HashMap<>();
            config.put("DEVICE_IDS", "[\"" + deviceIds + "\"]");

            response = invokeRestAPI("/api/json/ncmbackup/exeBackup", "POST", config);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in takeConfigBackup : ", e);
        }

        return response;
    }

    /**
     * The draft name is sent both as the draft name and as its annotation; null is returned if the
     * reply cannot be parsed.
     */
    public JSONObject addNewConfigDraft(int deviceId, String draftName, String fileContents) {

        JSONObject json = null;

        try {
            Map<String, String> params = new HashMap<>();
            params.put("RESOURCEID", deviceId + "");
            params.put("DRAFT_NAME", draftName);
            params.put("ANNOTATION", draftName);
            params.put("FILE_CONTENTS", fileContents);

            String response = invokeRestAPI("/api/json/ncmconfig/exeNewDraft", "POST", params);

            json = new JSONObject(response);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in takeConfigBackup : ", e);
        }

        return json;
    }

    /**
     * The draft id is sent as a one-element quoted array such as ["5"]; an empty string comes back
     * on failure.
     */
    public String deleteConfigDraft(int draftId) {

        String response = "";

        try {
            Map<String, String> config = new HashMap<>();
            config.put("DRAFT_ID", "[\"" + draftId + "\"]");

            response = invokeRestAPI("/api/json/ncmconfig/deleteDraft", "POST", config);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in deleteConfigDraft : ", e);
        }

        return response;
    }

    /**
     * Restores a stored configuration right away. The draft-based type, the "Now" schedule and the
     * comment are fixed, and only the config id and the download target vary.
     */
    public JSONObject uploadConfigBackup(int configId, String configType) {

        JSONObject responseJson = null;

        try {
            Map<String, String> params = new HashMap<>();
            params.put("CONFIG_ID", configId + "");
            params.put("DOWNLOAD_AS", configType);
            params.put("DOWNLOAD_TYPE", "DRAFT_BASED");
            params.put("SCHEDULE_TYPE", "Now");
            params.put("COMMENT", "Restore Backup");

            String response = invokeRestAPI("/api/json/ncmdevice/exeUploadConfig", "POST", params);

            responseJson = new JSONObject(response);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in uploadConfigBackup : ", e);
        }

        return responseJson;
    }

    /**
     * The returned map holds the whole reply under "result" and one null-valued key for each
     * operation listed as not supported, so callers test with containsKey. For a reply
     * {"NOT_SUPPORTED_DOWNLOAD_OPERATIONS":["startup"]} the map is {"result":{...},
     * "startup":null}. The config id is sent as DRAFT_ID, and "result" is kept even if the array
     * is missing.
     */
    public HashMap<String, JSONObject> getDeviceRestoreCompatibility(int configId) {

        HashMap<String, JSONObject> allowedTypes = new HashMap<>();

        try {
            Map<String, String> config = new HashMap<>();
            config.put("DRAFT_ID", String.valueOf(configId));

            String response = invokeRestAPI("/api/json/ncmdevice/uploadConfigPreRenders", "GET", config);

            JSONObject json = new JSONObject(response);
            allowedTypes.put("result", json);

            JSONArray allowedArr = json.getJSONArray("NOT_SUPPORTED_DOWNLOAD_OPERATIONS");

            for (int i = 0; i < allowedArr.length(); i++) {
                allowedTypes.put(allowedArr.getString(i), null);
            }
        } catch (Exception e) {
            NCMLogger.log("Exception in getDeviceSummary : ", e);
        }

        return allowedTypes;
    }

    /**
     * Fetches the first page of up to count audit rows, sorted by execution time newest first.
     * Each row's cell array is turned into an object using the name-to-index table in
     * NCMConstants, and optString gives "" for an index past the end of the cell.
     */
    public JSONArray getDeviceAuditReport(int deviceId, int count) {

        JSONArray operationsList = new JSONArray();

        try {
            Map<String, String> config = new HashMap<>();
            config.put("RESOURCEID", String.valueOf(deviceId));
            config.put("jqgridLoad", "true");
            config.put("_search", "false");
            config.put("rows", String.valueOf(count));
            config.put("page", "1");
            config.put("sidx", "NCMOperationAudit__EXECUTEDON");
            config.put("sord", "desc");

            String response = "";
            String url = "";
			// The server flag decides whether the report lives under the reports path or the
			// device path; the parameters sent are the same either way.
			if (NetworkObjectHolder.is_API_Response_Changed_OPM.booleanValue()) {
				url = "/api/json/ncmreports/getDeviceAuditReport";
			} else {
				url = "/api/json/ncmdevice/getDeviceAuditReport";
			}
			
            response = invokeRestAPI(url, "GET", config);

            JSONObject json = new JSONObject(response);
            JSONArray list = json.getJSONArray("rows");
            int operationCount = list.length();
            for (int i = 0; i < operationCount; i++) {
                JSONObject operObj = list.getJSONObject(i);
                JSONArray operData = operObj.getJSONArray("cell");

                JSONObject operation = new JSONObject();
                for (String key : NCMConstants.GET_DEVICE_AUDIT_REPORT_KEYS.keySet()) {
                    int index = NCMConstants.GET_DEVICE_AUDIT_REPORT_KEYS.get(key);
                    operation.put(key, operData.optString(index));
                }
                operationsList.put(operation);
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getLastOperationDetails : ", e);
        }

        return operationsList;
    }

    public JSONObject getLastOperationDetails(int deviceId) {

        JSONObject json = null;

        try {
            Map<String, String> config = new HashMap<>();
            config.put("deviceId", String.valueOf(deviceId));
            String response = invokeRestAPI("/api/json/ncmdevice/lastOperationDetails", "GET", config);
            // A null, empty or non-object reply is logged and null returned before parsing, which
            // keeps an HTML or error page from reaching the JSON parser.
            if (response == null || response.isEmpty() || !response.trim().startsWith("{")) {
                NCMLogger.log(logText+"Invalid or non-JSON response in getLastOperationDetails : " + response);
                return json;
            }
            json = new JSONObject(response);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getLastOperationDetails : ", e);
        }

        return json;
    }

    /**
     * Reads the latest Backup audit row for one device straight from the database and returns it
     * as an object with the oper_* aliases, or null when there is no reply or no row.
     */
    public JSONObject getLastOperationData(int deviceId) {

        JSONObject json = null;

        try {
            String offset = NetworkObjectHolder.getTZOffset();
            // EXECUTEDON is converted to epoch milliseconds in UTC, and the offset text is
            // appended right after that expression, so it must be valid SQL that continues the
            // arithmetic. A timestamp one second past the epoch gives 1000 before the offset is
            // applied. DESC with limit 1 keeps only the newest row.
            String query = "select OPERATIONNAME as oper_name, OPERATIONSTATUS as oper_status, INVOKEDBY as oper_by, MESSAGE as oper_message,  " +
                    "(EXTRACT(EPOCH from EXECUTEDON at time zone 'UTC')*1000)" + offset + " as oper_time from NCMOPERATIONAUDIT " +
                    " where OPERATIONNAME = 'Backup' and RESOURCEID = " + deviceId + " order by EXECUTEDON DESC limit 1";

            String response = submitQuery(query);

            if (response == null || response.isEmpty()) {
                return json;
            }

            JSONArray data = parseQueryResult(response);

            if (data == null || data.isEmpty()) {
                return json;
            }

            json = data.getJSONObject(0);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getLastOperationDetails : ", e);
        }

        return json;
    }

    /**
     * Same row-to-object reshaping as the audit report, driven by the device-list key table, so a
     * caller gets named fields instead of positional cells.
     */
    public JSONArray listAllDevices() {

        JSONArray devicesList = new JSONArray();

        try {
            Map<String, String> config = new HashMap<>();

            String response = invokeRestAPI("/api/json/ncmdevice/listAllDevices", "GET", config);

            JSONObject json = new JSONObject(response);
            JSONArray list = json.getJSONArray("rows");
            int deviceCount = list.length();
            for (int i = 0; i < deviceCount; i++) {
                JSONObject deviceObj = list.getJSONObject(i);
                JSONArray deviceData = deviceObj.getJSONArray("cell");

                JSONObject deviceMap = new JSONObject();
                for (String key : NCMConstants.LIST_ALL_DEVICES_KEYS.keySet()) {
                    int index = NCMConstants.LIST_ALL_DEVICES_KEYS.get(key);
                    deviceMap.put(key, deviceData.optString(index));
                }
                devicesList.put(deviceMap);
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getAllSchedules : ", e);
        }

        return devicesList;
    }

    /**
     * Unlike most lookups here, this returns an empty object rather than null on a bad or failed
     * reply. The snapshot type and NODIFF flag are fixed.
     */
    public JSONObject getConfigFileDetails(int versionId) {

        JSONObject json = new JSONObject();

        try {
            Map<String, String> config = new HashMap<>();
            config.put("versionId", String.valueOf(versionId));
            config.put("snapType", "ConfigChange");
            config.put("NODIFF", "true");

            String response = invokeRestAPI("/api/json/ncmconfig/getConfigFileDetails", "GET", config);
            if (response == null || response.isEmpty() || !response.trim().startsWith("{")) {
                NCMLogger.log(logText+"Invalid or non-JSON response in getConfigFileDetails : " + response);
                return json;
            }
            json = new JSONObject(response);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getConfigFileDetails : ", e);
        }

        return json;
    }
    
    /**
     * Shorthand for manageSchedule with enable set to false.
     */
    public String disableSchedule(int scheduleId){
    	return manageSchedule(scheduleId, false);
    }
    
    /**
     * The schedule id is sent as a one-element quoted array such as ["3"], and the boolean becomes
     * the ENABLE or DISABLE action. An empty string comes back if the call throws.
     */
    public String manageSchedule(int scheduleId, boolean enable) {

        String response = "";

        try {
            Map<String, String> config = new HashMap<>();
            config.put("SCHEDULE_ID", "[\"" + scheduleId + "\"]");
            config.put("ACTION_TYPE", enable ? "ENABLE" : "DISABLE");

            response = invokeRestAPI("/api/json/ncmbackup/enableSceduleConfig", "POST", config);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getAllSchedules : ", e);
        }

        return response;
    }

    /**
     * Returns the rows array as the server sent it, without reshaping, or an empty array on
     * failure.
     */
    public JSONArray getAllSchedules() {

        JSONArray schedules = new JSONArray();

        try {
            Map<String, String> config = new HashMap<>();
            String response = invokeRestAPI("/api/json/ncmsettings/allSchedules", "GET", config);

            JSONObject respJson = new JSONObject(response);
            schedules = respJson.getJSONArray("rows");

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getAllSchedules : ", e);
        }

        return schedules;
    }

    /**
     * The settings getters and setters below pass the caller's map or an empty map straight
     * through and return the raw reply, or null when the call throws.
     */
    public String getNCMServerSettings() {
        String retStr = null;
        try {
            Map<String, String> configMap = new HashMap<>();
            retStr = invokeRestAPI("/api/json/ncmsettings/serverSettings", "GET", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getNCMServerSettings", e);
        }
        return retStr;
    }

    public String setNCMServerSettings(Map<String, String> configMap) {
        String retStr = null;
        try {
            retStr = invokeRestAPI("/api/json/ncmsettings/updateServerSettings", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in setNCMServerSettings", e);
        }
        return retStr;
    }

    public String getNCMSSHSettings() {
        String retStr = null;
        try {
            Map<String, String> configMap = new HashMap<>();
            retStr = invokeRestAPI("/api/json/ncmsettings/getSSHSettings", "GET", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getNCMSSHSettings", e);
        }
        return retStr;
    }

    public String setNCMSSHSettings(Map<String, String> configMap) {
        String retStr = null;
        try {
            retStr = invokeRestAPI("/api/json/ncmsettings/updateSSHSettings", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in setNCMSSHSettings", e);
        }
        return retStr;
    }

    public String setSCPServerPassword(Map<String, String> configMap) {
        String retStr = null;
        try {
            retStr = invokeRestAPI("/api/json/ncmsettings/updateSCPDetails", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in setSCPServerPassword", e);
        }
        return retStr;
    }

    /**
     * Maps device name to row id. A reply without "rows" yields an empty map without any
     * exception. The id is read with get, so numeric and string ids both become text.
     */
    public HashMap<String, String> listAllNCMDevicesMap() {

        HashMap<String, String> ncmDevicesMap = new HashMap<>();
        try {
            String resultStr = invokeRestAPI("/api/json/ncmdevice/listAllDevices", "GET", new HashMap<>());
            JSONObject retObj = new JSONObject(resultStr);
            if (retObj.has("rows")) {

                JSONArray rows = retObj.getJSONArray("rows");

                for (int i = 0; i < rows.length(); i++) {

                    JSONObject ncmDevice = rows.getJSONObject(i);
                    String id = String.valueOf(ncmDevice.get("id"));
                    JSONArray cell = ncmDevice.getJSONArray("cell");
                    String host = cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceName"));
                    ncmDevicesMap.put(host, id);
                }
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in listAllNCMDevicesMap method: ", e);
        }
        return ncmDevicesMap;
    }

    /**
     * Maps configlet name (cell column 1) to its id; a later configlet with the same name replaces
     * the earlier one.
     */
    public HashMap<String, String> listallNCMConfiglets() {
        HashMap<String, String> ncmConfigletsMap = new HashMap<>();
        try {
            String resultStr = invokeRestAPI("/api/json/ncmsettings/listAllConfiglets", "GET", new HashMap<>());
            JSONObject retObj = new JSONObject(resultStr);

            if (retObj.has("rows")) {

                JSONArray rows = retObj.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject ncmConfiglet = rows.getJSONObject(i);
                    String id = String.valueOf(ncmConfiglet.get("id"));
                    JSONArray cell = ncmConfiglet.getJSONArray("cell");
                    String name = cell.getString(1);
                    ncmConfigletsMap.put(name, id);
                }
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"NF_Exception in listallNCMConfiglets method: ", e);
        }
        return ncmConfigletsMap;
    }

    /**
     * Sends a configlet built from the input JSON, with a fixed suffix added to its display name.
     * The newer server flag sends separate before and after backup flags, copying
     * BACKUP_AFTER_TEMPLATE from the input when present. Otherwise a single BACKUP_ENABLED flag is
     * sent.
     */
    public void updateConfiglet(JSONObject configJSON) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("NAME", configJSON.getString("display_name") + "_s247");
            params.put("DESCRIPTION", configJSON.getString("description"));
            params.put("TEMPLATE_TYPE", NCMConstants.getConfigletType(configJSON.getInt("type")));
            params.put("VENDOR_NAME", NCMUtil.getVendor(configJSON.getString("vendor")));
            params.put("CONTENTS", configJSON.getString("template_contents"));
            if (NetworkObjectHolder.isOPMVersion1285){
            	params.put("BACKUP_BEFORE_TEMPLATE","false");
            	params.put("BACKUP_AFTER_TEMPLATE", configJSON.has("BACKUP_AFTER_TEMPLATE")?String.valueOf(configJSON.getBoolean("BACKUP_AFTER_TEMPLATE")):"false");
            }else{
            	params.put("BACKUP_ENABLED", "false");
            }
           
            String resultStr = invokeRestAPI("/api/json/ncmsettings/updateConfiglet", "POST", params);
            // The reply is parsed only so a non-JSON reply throws and gets logged; the parsed
            // object is discarded, and callers get no result.
            new JSONObject(resultStr);
        } catch (Exception e) {
            NCMLogger.log(logText+"NF_Exception in updateConfiglet: ", e);
        }
    }

    /**
     * Sends a one-element JSON array of {id, name}. The map is wrapped as an object when it is
     * added to the array, so id "4" and name "x" are sent as [{"id":"4","name":"x"}], with no
     * fixed key order.
     */
    public void deleteConfiglet(String id, String name) {
        try {
            Map<String, String> configletMap = new HashMap<>();
            JSONArray configArr = new JSONArray();

            Map<String, String> params = new HashMap<>();
            params.put("id", id);
            params.put("name", name);
            configArr.put(params);

            configletMap.put("CONFIGLETS", configArr.toString());

            String resultStr = invokeRestAPI("/api/json/ncmsettings/deleteTemplate", "POST", configletMap);
            new JSONObject(resultStr);
        } catch (Exception e) {
            NCMLogger.log(logText+"NF_Exception in deleteConfiglet: ", e);
        }
    }

    /**
     * Builds a detail object for each device and stores the same object under both its hostname
     * and its IP, so lookups by either key work. A device whose name equals another's IP, or a
     * repeated IP, replaces the earlier entry. A failure partway through returns the devices read
     * so far.
     */
    public HashMap<String, JSONObject> listAllNCMDevices() {
        HashMap<String, JSONObject> deviceDetailsList = new HashMap<>();
        try {
        	String resultStr = invokeRestAPI("/api/json/ncmdevice/listAllDevices", "GET", new HashMap<>());

        	NCMLogger.log(logText + "listAllNCMDevices : resultStr = "+resultStr);
            JSONObject retObj = new JSONObject(resultStr);

            JSONArray rows = retObj.getJSONArray("rows");

            for (int i = 0; i < rows.length(); i++) {
                JSONObject deviceDetails = new JSONObject();

                JSONObject ncmDevice = rows.getJSONObject(i);
                String id = String.valueOf(ncmDevice.get("id"));
                JSONArray cell = ncmDevice.getJSONArray("cell");
                String ip = cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("ipAddress"));
                String host = cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceName"));

                deviceDetails.put("managed", cell.getBoolean(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("isManaged")));
                deviceDetails.put("id", id);
                deviceDetails.put("ipaddress", ip);
                deviceDetails.put("hostname", host);
                deviceDetails.put("ip", ip);
                deviceDetails.put("devicetype", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceType")));
                deviceDetails.put("series", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceSeries")));
                deviceDetails.put("model", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceModel")));
                deviceDetails.put("os", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("deviceOS")));
                deviceDetails.put("osversion", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("osVersion")));
                deviceDetails.put("lastoperationstatus", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("lastOperationStatus")));
                // The conflict flags are true unless the cell holds exactly "[NA]"; any other
                // value, including an empty string, counts as a conflict.
                deviceDetails.put("configconflict", !cell.get(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("configConflict")).equals("[NA]"));
                deviceDetails.put("compliancestatus", cell.getString(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("complianceStatus")));
                deviceDetails.put("baselineconflict", !cell.get(NCMConstants.LIST_DEVICES_PROPERTIES_INDEX.get("baselineConflict")).equals("[NA]"));

                deviceDetailsList.put(host, deviceDetails);
                deviceDetailsList.put(ip, deviceDetails);
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in listAllNCMDevices method: " + e.toString());
        }
        return deviceDetailsList;
    }

    /**
     * This and the two credential calls after it return a fixed error sentence when the request
     * throws, so callers always receive text.
     */
    public String associateNcmCredential(Map<String, String> configMap) {
        String resultStr = "Error in associating NCM Credentials";
        try {
            resultStr = invokeRestAPI("/api/json/ncmsettings/assocCredential", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in associating NCM Device");
        }
        return resultStr;
    }

    public String addNCMCredentials(Map<String, String> configMap) {
        String resultStr = "Error in adding NCM Credentials";
        try {
            resultStr = invokeRestAPI("/api/json/ncmsettings/addCredential", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in addNCMCredentials : " + e.toString());
        }
        return resultStr;
    }

    public String saveAndTestNcmCredential(Map<String, String> configMap) {
        String resultStr = "Error in testing NCM credentials";
        try {
            // The save-and-test endpoint is called with GET while the other credential calls use
            // POST.
            resultStr = invokeRestAPI("/api/json/ncmsettings/saveandTestResult", "GET", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in saveAndTestNcmCredential : " + e.toString());
        }
        return resultStr;
    }

    /**
     * On the flagged server version, ISMANUALADDITION is written into the caller's own map before
     * sending, so the caller sees that entry afterwards. The log line passes the map through
     * sanitizeDO.
     */
    public String addNCMDevice(Map<String, String> configMap) {
        String resultString = "Error in adding NCM Device";
        try {
        	if(NetworkObjectHolder.isOPMVersion128){
        		configMap.put("ISMANUALADDITION", "true");
        	}
            resultString = invokeRestAPI("/api/json/ncmsettings/addDevice", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in adding NCM Device : " + NetworkConstants.sanitizeDO(configMap));
        }
        return resultString;
    }

    /**
     * Normalizes the display name with NCMUtil.getVendor, then looks up the matching NCMVENDOR row
     * and returns its vendorname column. With no row, or on a query error after normalizing, the
     * normalized name itself is returned.
     */
    public String getVendorName(String displayName) {
    	try {
    		displayName=NCMUtil.getVendor(displayName);
    		// The value is escaped before it is placed in the quoted SQL literal, so a name with
    		// an apostrophe does not end the string.
    		String query = "Select * from NCMVENDOR where DISPLAYNAME = '"+escapeSqlLiteral(displayName)+"'";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            
            if (data.isEmpty()) {
                return displayName;
            }
            
            JSONObject row = data.getJSONObject(0);
            
            return row.getString("vendorname");
    	}catch(Exception e) {
			NCMLogger.log(logText + "Exception in getVendorName\n" + e.toString());
    	}
		return displayName;
	}
    
    /**
     * True only when the query returns at least one row; a failed query or parse gives false.
     */
    public boolean isVendorPresent(String vendor) {
    	try {
    		String query = "Select * from NCMVENDOR where VENDORNAME = '"+escapeSqlLiteral(vendor)+"'";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            
            if (data.isEmpty()) {
                return false;
            }
            
            return true;
            
    	}catch(Exception e) {
			NCMLogger.log(logText + "Exception in isVendorPresent\n" + e);
    	}
	return false;
}
    
    /**
     * Same presence test as for vendors, against template display names.
     */
    public boolean isTemplatePresent(String template) {
    	try {
    		String query = "Select * from NCMDeviceTemplate where DISPLAYNAME = '"+escapeSqlLiteral(template)+"'";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            
            if (data.isEmpty()) {
                return false;
            }
            return true;
    	}catch(Exception e) {
			NCMLogger.log(logText + "Exception in isTemplatePresent\n" + e);
    	}
		return false;
}

    /**
     * The id goes inside brackets without quotes, so "7" is sent as [7], unlike the quoted arrays
     * used for backups and drafts.
     */
    public String removeNCMDevice(String deviceId) {
        String retStr = "Exception occured in removeNCMDevice";
        Map<String, String> configMap = new HashMap<>();
        configMap.put("DEVICE_IDS", "[" + deviceId + "]");
        try {
            retStr = invokeRestAPI("/api/json/ncmdevice/deleteDevice", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in removeNCMDevice : " + e.toString());
        }
        return retStr;
    }

    /**
     * isSuspend true calls the unmanage endpoint and false the manage endpoint; the id is sent in
     * brackets as with deletion.
     */
    public String manageOrUnManageNcmDevice(String deviceId, boolean isSuspend) {
        NCMLogger.log(logText +"manageOrUnManageNcmDevice deviceId:"+deviceId+"| is suspend:"+isSuspend);

        String retStr = "Error in " + (isSuspend ? "suspending" : "activating") + " the NCM Device : " + deviceId;
        Map<String, String> configMap = new HashMap<>();
        configMap.put("RESOURCEID", "[" + deviceId + "]");
        try {
        	String url = "/api/json/ncmdevice/manage";
        	if(isSuspend) {
        		url = "/api/json/ncmdevice/unmanage";
        	}
            retStr = invokeRestAPI(url, "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in manageOrUnManageNcmDevice : " + e.toString());
        }
        return retStr;
    }

    /**
     * Returns the whole credentials reply. The protocol list is collected only for the log line,
     * and if ProtocolList is missing the parsed reply is still returned, because it was assigned
     * before the lookup threw.
     */
    public JSONObject getNcmProtocolList(Map<String, String> requestMap) {
        ArrayList<String> retList = new ArrayList<>();
        JSONObject resultJson=null;
        try {
            String resultStr = invokeRestAPI("/api/json/ncmsettings/getCredentials", "POST", requestMap);
            resultJson = new JSONObject(resultStr);
            JSONArray list = resultJson.getJSONArray("ProtocolList");
            for (int i = 0; i < list.length(); i++) {
                retList.add(list.getString(i));
            }

            NCMLogger.log(logText+"Available ProtocolList:"+retList);

        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in fetching NCM ProtocolList: " + NetworkConstants.sanitizeDO(requestMap) + "\n" + e.toString());
        }
        return resultJson;
    }

    public String updateNcmSnmpCredential(Map<String, String> configMap) {
        String retString = "Error in updating NCM Device Snmp credential";
        try {
            retString = invokeRestAPI("/api/json/ncmdevice/updateSNMPMapping", "POST", configMap);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in updating NCM Snmp Credentials : " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
        return retString;
    }

    /**
     * Maps SNMP profile name to profile id from Profiles.profiles; a repeated name keeps the last
     * id, and a failure keeps the entries already read.
     */
    public Map<String, String> listAllNcmSnmpCredentials(Map<String, String> configMap) {
        //name vs id map
        Map<String, String> retMap = new HashMap<>();
        JSONObject resultJson=null;
        try {
            String resultStr = invokeRestAPI("/api/json/ncmdevice/deviceSNMPPreRender", "GET", configMap);
            resultJson = new JSONObject(resultStr);
            JSONObject profiles = resultJson.getJSONObject("Profiles");
            JSONArray profileList = profiles.getJSONArray("profiles");
            NCMLogger.log(logText+"listAllNcmSnmpCredentials snmp profile list: " + profileList.toString());
            for (int i = 0; i < profileList.length(); i++) {
                JSONObject obj = profileList.getJSONObject(i);
                String name = obj.getString("profileName");
                String id = obj.getString("profileID");
                retMap.put(name, id);
            }
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in fetching NCM SNMP Credentials : " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
        return retMap;
    }

    /**
     * Uses the "FILE" mode of invokeRestAPI instead of GET or POST, and returns a fixed failure
     * message if it throws.
     */
    public String importNCMDeviceTemplateXMLFile(Map<String,String> params){
    	String result = "Import NCM Device Template Operation Failed";
		try {
			result = invokeRestAPI("/api/json/ncmsettings/importDeviceTemplate", "FILE", params);
		}catch (Exception e) {
			NCMLogger.log(logText+"Exception in importNCMDeviceTemplateXMLFile.", e);
		}		
		return result;
    }
    
    /**
     * Returns {"vendor":{name:id}, "personality":{name:id}}. Both arrays are read before anything
     * is stored, so a missing array gives an empty object. A failure inside the personality loop
     * leaves only the vendor map.
     */
    public JSONObject getVendorAndPersonalityDetails(){
		JSONObject retObj = new JSONObject();
		try {
			String result = invokeRestAPI("/api/json/ncmsettings/getNewDeviceTemplate", "GET", new HashMap<>());
			JSONObject resultObj = new JSONObject(result);
			JSONArray vendorList = resultObj.getJSONArray("vendors");
			JSONArray personalityList = resultObj.getJSONArray("personalities");
			
			JSONObject vendorDetails = new JSONObject();
			JSONObject personalityDetails = new JSONObject();
			for(int i=0; i < vendorList.length(); i++){
				JSONObject vendorObj = vendorList.getJSONObject(i);
				String name = vendorObj.getString("DisplayName");
				Integer id = vendorObj.getInt("id");
				vendorDetails.put(name, id);
			}
			
			retObj.put("vendor", vendorDetails);
			
			for(int i=0; i < personalityList.length(); i++){
				JSONObject personalityObj = personalityList.getJSONObject(i);
				String name = personalityObj.getString("PERSONALITYNAME");
				Integer id = personalityObj.getInt("PERSONALITYID");
				personalityDetails.put(name, id);
			}
			
			retObj.put("personality", personalityDetails);
			
		}catch (Exception e) {
			NCMLogger.log(logText+"Exception in getVendorAndPersonalityDetails.", e);
		}
		return retObj;
	}
    
    public String editNCMDeviceTemplate(Map<String,String> params) {
		String result = "Exception in editNCMDeviceTemplate";
		try {
			result = invokeRestAPI("/api/json/ncmsettings/editDeviceTemplate", "POST", params);
		}catch (Exception e) {
			// At this point result still holds the fallback text, so the log shows that message
			// rather than a server reply.
			NCMLogger.log(logText+"Exception in editNCMDeviceTemplate : "+ result, e);
		}
		return result;
	}
    
    /**
     * templateName is read from the caller's map only to build the failure message and log text;
     * the whole map is sent unchanged.
     */
    public String addNCMDeviceTemplate(Map<String,String> params) {
		String templateName = params.get("templateName");
		String result = "Add NCM Device Template Failed for " + templateName;
		try {
			result = invokeRestAPI("/api/json/ncmsettings/addDeviceTemplate", "POST", params);
		}catch (Exception e) {
			NCMLogger.log(logText+"Exception in addNCMDeviceTemplate for "+ templateName, e);
		}
		return result;
	}
    
    /**
     * Fetches a template in clone mode and rebuilds its protocol combinations into lookup maps for
     * an edit form. Fields are added to retObj as they are parsed, so an exception leaves the
     * fields stored before it.
     */
    public JSONObject getNCMTemplateDetailsForEdit(String templateId) {
    	
    	JSONObject retObj = new JSONObject();
    	try {
			Map<String, String> params = new HashMap<>();
			params.put("DEVICETEMPLATEID", templateId);
			params.put("IS_CLONE", "true");
			String result = invokeRestAPI("/api/json/ncmsettings/getDeviceTemplateDetails", "GET", params);
			JSONObject templateDetails = new JSONObject(result);
			// Only the first element of the template array is kept.
			retObj.put("template_detail", templateDetails.getJSONArray("template").getJSONObject(0));
			retObj.put("sysOid", templateDetails.getJSONArray("sysOid"));
			retObj.put("PERSONALITYNAME", templateDetails.getString("PERSONALITYNAME"));
			retObj.put("VENDORNAME", templateDetails.getString("VENDORNAME"));
			// The integer ids are stored as strings, so callers read them with getString.
			retObj.put("DEVICETEMPLATEID", String.valueOf(templateDetails.getInt("DEVICETEMPLATEID")));			
			retObj.put("VENDORID", String.valueOf(templateDetails.getInt("VENDORID")));			
			retObj.put("PERSONALITYID", String.valueOf(templateDetails.getInt("PERSONALITYID")));			
			
			JSONObject devProtIdObj = new JSONObject();
			JSONObject executionGroupNameIdMap = new JSONObject();
			JSONObject groupRecSpecMap  = new JSONObject();
			JSONObject parsedCommandObj = new JSONObject();
		    JSONArray protocolCombinations = templateDetails.getJSONArray("protocolCombination");
		    
		    //devProIdObj -> {"protocol":"dev_cred_ids_of_protocol_joined_using_comma"}
		    //groupNameIdMap -> {"protocol_name":{"group_name":"group_id"}
		    //operationCmdListMap -> {"protocol":{"group_name":"[{"cli_command":"cmd1","command":"cmd1","dev_Cred_id":1,"executionGroupId":1,"execinfoid":2,"groupName":"config_exec","interactionId":"35rs35656","recordId":"rs35656","rest_command_info":"","visibility":"Y","command_order":2},{"cli_command":"cmd2","command":"cmd2","dev_Cred_id":1,"executionGroupId":1,"execinfoid":1,"groupName":"config_exec","interactionId":"45rs45656","recordId":"rs45656","rest_command_info":"","visibility":"Y","command_order":1}]}
		    //groupRecSpecMap -> {"group_id": {"command": {"record_id":"","spec_id":""}}}
		    //parsedCommandObj -> { "protocol": { "group_name": [ command_obj, command_obj ] } }
		    
			for (int i = 0; i < protocolCombinations.length(); i++) {
				JSONObject protocolObject = protocolCombinations.getJSONObject(i);
				String protocol = protocolObject.getString("protocol");
				JSONArray devProtId = protocolObject.getJSONArray("devProtId");
				// A protocol's credential ids are joined with commas, so [3,5] becomes "3,5".
				devProtIdObj.put(protocol, devProtId.join(","));
				
				JSONObject groupNameIdMap = new JSONObject();
				JSONArray execGroups = protocolObject.getJSONArray("execGroups");
				JSONObject operationCmdListMap  = new JSONObject();
				for (int j = 0; j < execGroups.length(); j++) {
					JSONObject execGroup = execGroups.getJSONObject(j);
					String groupName = execGroup.getString("groupName");
					Integer executionGroupId = execGroup.getInt("executionGroupId");
					groupNameIdMap.put(groupName, executionGroupId);
					// The same groupNameIdMap object is stored again for every group; the stored
					// value is that object, so it ends up with all groups of the protocol.
					executionGroupNameIdMap.put(protocol,groupNameIdMap);
					JSONArray commandList = execGroup.getJSONArray("execGroupInfoList");
					operationCmdListMap.put(groupName,commandList);
					
					JSONObject cmdToRecSpecMap = new JSONObject();

					for(int k=0;k<commandList.length();k++) {
						JSONObject commandObj = commandList.getJSONObject(k);
						// The newer server version names the command field "command" and older
						// ones "clicommand"; the wrong key makes getString throw and stops the
						// parse.
						String commandKey = NetworkObjectHolder.isOPMVersion1285?"command":"clicommand";
						String command = commandObj.getString(commandKey);
						JSONObject recSpecDetail = new JSONObject();
						String recordId = commandObj.getString("recordId");
						String spedId = commandObj.getString("interactionId");
						recSpecDetail.put("record_id", recordId);
						recSpecDetail.put("spec_id", spedId);
						// Command text is the key, so two entries with the same command in one
						// group keep the record and spec ids of the last one.
						cmdToRecSpecMap.put(command,recSpecDetail);
					}
					// Groups are keyed by their execution group id as a string; groups with the
					// same id under different protocols overwrite each other.
					groupRecSpecMap.put(executionGroupId.toString(), cmdToRecSpecMap);
				}
				parsedCommandObj.put(protocol, operationCmdListMap);
			}

			retObj.put("rec_spec_details", groupRecSpecMap);
			retObj.put("devProtId", devProtIdObj);
			retObj.put("protocolToExecGroupInfo", executionGroupNameIdMap);
			retObj.put("protocolCombinations", parsedCommandObj);
    	}catch (Exception e) {
			NCMLogger.log(logText+"Exception in getNCMTemplateDetails\n" + e.toString(), e);
		}
		return retObj;
	}

    /**
     * Returns the id of the template with that display name, read from the lowercase column key of
     * the parsed rows, or null when there is no match or the query fails.
     */
    public String getNCMTemplateId(String templateName) {
    	String templateId = null;
    	try {
    		String query = "select DEVICETEMPLATEID,DISPLAYNAME from NCMDEVICETEMPLATE where DISPLAYNAME = '"+escapeSqlLiteral(templateName)+"'";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            if (data.length() == 0) {
                return null;
            }
            JSONObject row = data.getJSONObject(0);
            templateId = row.getString("devicetemplateid");
    	}catch (Exception e) {
    		NCMLogger.log(logText+"Exception in getNCMTemplateId\n" + e.toString());
    	}	
		return templateId;
	}
    
    /**
     * Collects the display names of all templates; repeated names collapse into one entry.
     */
    public Set<String> getAllNCMDeviceTemplates(){
    	Set<String> templates = new HashSet<>();
    	try {
    		String query = "SELECT DEVICETEMPLATEID, DISPLAYNAME FROM NCMDEVICETEMPLATE";
			String response = submitQuery(query);
			JSONArray data = parseQueryResult(response);
			for (int i = 0; i < data.length(); i++) {
				JSONObject template = data.getJSONObject(i);
				String templateName = template.getString("displayname");
				templates.add(templateName);
			}
    	}catch (Exception e) {
    		NCMLogger.log(logText+"Exception in getAllNCMDeviceTemplates");
    	}
		return templates;
    	
    }
    
    public String cloneNCMDeviceTemplate(Map<String,String> params) {
		String templateName = params.get("templateName");
		String result = "Clone NCM Device Template Failed for " + templateName;
		try {

			result = invokeRestAPI("/api/json/ncmsettings/cloneSimpleDeviceTemplate", "POST", params);
		}catch (Exception e) {
			NCMLogger.log(logText+"Exception in cloneNCMDeviceTemplate for "+ templateName + "\n" + e.toString());
		}
		return result;
	}

    public String deleteNCMDeviceTemplate(Map<String,String> params) {
    	String result = "Failed to delete NCM device template";
    	try {
    		result = invokeRestAPI("/api/json/ncmsettings/deleteDeviceTemplate", "POST", params);
    	}catch (Exception e) {
    		NCMLogger.log(logText+"Exception in deleteNCMDeviceTemplate\n" + e.toString());
		}
		return result;
    }
    
    /**
     * Asks for custom templates only and keeps those whose name contains a fixed marker text,
     * mapped to their integer id.
     */
    public Map<String, Integer> getNCMCustomDeviceTemplates(){
    	Map<String, Integer> retMap = new HashMap<>();
    	try {
    		Map<String, String> params = new HashMap<>();
    		params.put("CUSTOM", "true");
    		
			String result = invokeRestAPI("/api/json/v2/ncmdevice/deviceTemplates", "GET", params);
			JSONObject templateObj = new JSONObject(result);
			JSONArray templates = templateObj.getJSONArray("rows");
			for (int i = 0; i < templates.length(); i++) {
				JSONObject template = templates.getJSONObject(i);
				String name = template.getString("DISPLAYNAME");
				Integer id = template.getInt("id");
				if(name.contains("_Site24x7_Template")) {
					retMap.put(name, id);		
				}
			}
		} catch (Exception e) {
			NCMLogger.log(logText + "Exception in getNCMCustomDeviceTemplates\n" + e.toString());
			e.printStackTrace();
		}
    	return retMap;
    }
    
 /**
  * Maps each sysOID, which is the row id, to the template name in cell column 1.
  */
 public Map<String, String> getSysoidToNcmTemplateMap() {
    	Map<String, String> retMap = new HashMap<>();
    	try {
    		Map<String, String> params = new HashMap<>();
			String result = invokeRestAPI("/api/json/ncmsettings/allSysOID", "GET", params);
			JSONObject templateObj = new JSONObject(result);
			JSONArray templates = templateObj.getJSONArray("rows");
			for (int i = 0; i < templates.length(); i++) {
				JSONObject template = templates.getJSONObject(i);
				String sysOid = template.getString("id");
				JSONArray cell = template.getJSONArray("cell");
				String templateName = cell.getString(1);
				retMap.put(sysOid, templateName);		
			}
		} catch (Exception e) {
			NCMLogger.log(logText + "Exception in getSysoidToTemplateMap");
			e.printStackTrace();
		}
    	return retMap;
 }
 
 /**
  * Maps every template's display name to its vendor name; unlike the custom lookup, no CUSTOM
  * filter is sent.
  */
 public Map<String, String> getTemplateToVendorMap() {
	Map<String, String> retMap = new HashMap<>();
	try {
		Map<String, String> params = new HashMap<>();
		String result = invokeRestAPI("/api/json/v2/ncmdevice/deviceTemplates", "GET", params);
		JSONObject templateObj = new JSONObject(result);
		JSONArray templates = templateObj.getJSONArray("rows");
		for (int i = 0; i < templates.length(); i++) {
			JSONObject template = templates.getJSONObject(i);
			String vendor = template.getString("VENDORNAME");
			String templateName = template.getString("DISPLAYNAME");
			retMap.put(templateName, vendor);		
		}
	} catch (Exception e) {
		NCMLogger.log(logText + "Exception in getTemplateToVendorMap");
		e.printStackTrace();
	}
	return retMap;
}
 public Map<String,String> getTemplateToProtocolsMap(){
	 Map<String,String> retMap = new HashMap<>();
	 try {
		 // Aggregates protocol display names per template, leaving out 'REST API'. The reply is
		 // read directly as an object with a "data" array instead of through parseQueryResult, and
		 // each aggregated list is read with getString and stored as text.
		 String result = submitQuery("select templatename, array_agg(c.displayname) protocols from ncmprotocolcombination c join ncmdevicetemplate on "
		         + "c.devicetemplateid=ncmdevicetemplate.devicetemplateid where c.displayname!='REST API' group by templatename;");
	     JSONObject protocolsMap = new JSONObject(result);
	     JSONArray data = protocolsMap.getJSONArray("data");
	     data. forEach(entry -> {
		     JSONObject entryObj = (JSONObject)entry;
		     retMap.put(entryObj.getString("templatename"), entryObj.getString("protocols"));
	     });
	 }catch(Exception e) {
		 NCMLogger.log(logText + "Exception in getTemplateToProtocolsMap");
		 e.printStackTrace();
	 }
    return retMap;
}
 
    public String getThreadDump() {
        String response = null;
        try {
            Map<String, String> params = new HashMap<>();
            // The current time in milliseconds is added as a parameter so each request carries a
            // distinct value.
            params.put("_", String.valueOf(System.currentTimeMillis()));

            response = invokeRestAPI("/api/json/admin/GetThreadDump", "GET", params);
        } catch (Exception e) {
            NCMLogger.log(logText+"Exception in getThreadDumb : ", e);
        }
        return response;
    }
    
    /**
     * Stores each unmanaged device under both its IP and its resource name. When the request
     * throws, the log shows the fallback text, because response is only replaced after a
     * successful call.
     */
    public Map<String, JSONObject>  getUnManagedDevices(){
    	Map<String, JSONObject> unManagedDevices = new HashMap<>();
    	String response = "Exception in unManagedDevices.";
    	try {
    		String api = "/api/json/v2/ncmdevice/getUnManagedDevices";
    		response = invokeRestAPI(api, "GET", new HashMap<>());
    		JSONObject result = new JSONObject(response);
    		JSONArray unManagedDeviceList = result.getJSONArray("rows");
    		for (int i = 0; i < unManagedDeviceList.length(); i++) {
    			JSONObject device = unManagedDeviceList.getJSONObject(i);
				String ip = device.getString("IP_ADDRESS");
				String hostName = device.getString("ResourceName");
				unManagedDevices.put(ip, device);
				unManagedDevices.put(hostName, device);
			}
    		
    	}catch (Exception e) {
			NCMLogger.log(logText + "Exception in getUnManagedDevices : " + response, e);
		}
    	return unManagedDevices;
    }
    
    /**
     * Returns true at once, with no REST call, when no row has managed 'f'. Otherwise it asks the
     * server to manage all those resources and returns its isSuccess flag, which is false if
     * missing or on any error.
     */
    public boolean isAllDevicesManaged(){ //If some devices are unmanaged currently, change them to managed state
    	boolean isManaged =false;
    	try {
    		String query= "select * from ncmmanagedstateholder where managed = 'f'";
    		String response = submitQuery(query);
    		JSONArray data = parseQueryResult(response);
    		
    		if (data.isEmpty()) {
    			return true;
    		}
    		
    		NCMLogger.log("Unmanaged devices found in ncmmanagedstateholder table. No of unmanaged devices - "+data.length());
    		
    		List<Long> resourceIds = new ArrayList<>();
    		for(int i=0;i<data.length();i++) {
    			resourceIds.add(data.getJSONObject(i).getLong("resourceid"));
    		}
    		Map<String, String> params = new HashMap<>();
    		// The list's own text form is sent, so ids 12 and 15 become "[12, 15]", with a space
    		// after the comma.
    		params.put("RESOURCEID", String.valueOf(resourceIds));
    		response  = invokeRestAPI("/api/json/ncmdevice/manage", "POST", params);
    		JSONObject result = new JSONObject(response);
    		isManaged = result.optBoolean("isSuccess");
    	}catch (Exception e) {
			NCMLogger.log(logText + "Exception in isAllDevicesManaged : ", e);
		}
    	return isManaged;
    }
    
    public boolean ncmPingCheck(String ipAddress){
    	boolean isPingSuccess =false;
    	try {
			Map<String, String> params = new HashMap<>();
			params.put("IPADDRESS",ipAddress);
    		// PING_STATUS is read with optBoolean, so a reply without it counts as a failed ping.
    		String response  = invokeRestAPI("/api/json/ncmsettings/pingCheck", "GET", params);
    		JSONObject result = new JSONObject(response);
    		isPingSuccess = result.optBoolean("PING_STATUS");
    		NCMLogger.log(logText+"Ping check result for device "+ipAddress+ " : "+isPingSuccess );
    	}catch(Exception ex){
    		NCMLogger.log(logText+"Exception in pingCheck : ", ex);
    	}
    	return isPingSuccess;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
    	// Example: it's becomes it''s. A null value is returned as null and the caller's
    	// concatenation turns it into the text null.
    	return value == null ? null : value.replace("'", "''");
    }

}
