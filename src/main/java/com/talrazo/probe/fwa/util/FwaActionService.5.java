package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that pass FWA credential, credential test and report requests to OPM and turn its
 * replies into result objects. Every public entry point catches exceptions and reports them as a
 * failure result instead of throwing.
 */
public class FwaActionService {

    private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");

    /**
     * Build FWA device result from response
     */
    private static JSONObject buildDeviceResult(Properties result) {
        // An empty or non-JSON result still yields status "success". If parsing throws, the object
        // is returned with only the fields filled before the exception, possibly none.
        JSONObject resultObj = new JSONObject();
        try {
            String resultStr = result.getProperty("result", "");
            if (resultStr != null && !resultStr.trim().isEmpty() && resultStr.trim().startsWith("{")) {
                JSONObject responseObj = new JSONObject(resultStr);
                if (responseObj.has("resourceId")) {
                    resultObj.put("resourceId", responseObj.get("resourceId"));
                }
                if (responseObj.has("monitorId")) {
                    resultObj.put("monitorId", responseObj.get("monitorId"));
                }
                if (responseObj.has("ddid")) {
                    resultObj.put("ddid", responseObj.get("ddid"));
                }
                resultObj.put("statusMsg", responseObj.optString("statusMsg", ""));
                // A JSON reply without a status field is treated as success.
                resultObj.put("status", responseObj.optString("status", "success"));
            } else {
                resultObj.put("status", "success");
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " buildDeviceResult: Exception in buildDeviceResult: " + e.getMessage());
        }
        return resultObj;
    }
    
    /**
     * Test FWA credential for a device during discovery
     * Posts the device test payload to OPM's fwacompliance testCredential endpoint
     * and reads the verdict out of the JSON response body.
     *
     * @param deviceTest The device test object from device info
     * @param deviceName The name of the device for logging
     * @return true if credential test passed, false otherwise
     */
    private static boolean testFWACredential(org.json.JSONObject deviceTest, String deviceName) {
        try {
            if (deviceTest == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: No deviceTest object for device '" + deviceName + "'. Skipping test.");
                return false;
            }

            // directQueryToOPM takes a string map, so the device test object is flattened first.
            Map<String, String> testParams = jsonObjectToMap(deviceTest);

            RestAPIClient restClient = new RestAPIClient(1, true);
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Testing credential for device '" + deviceName + "'");
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/testCredential", testParams, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Response for '" + deviceName + "': " + FwaUtil.maskSensitiveJson(result));
            }

            // A non JSON response means no verdict can be read, so the test counts as failed
            if (result == null || !result.trim().startsWith("{")) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Invalid response for device '" + deviceName + "' - OPM did not answer with JSON : " + FwaActionService.describeResponse(result));
                return false;
            }

            org.json.JSONObject resultObj = new org.json.JSONObject(result);
            boolean isSuccess = false;
            // When isSuccess is present it alone decides, even when it is false. The other
            // indicators are read only when that key is absent, and each is tried in turn until
            // one reports success.
            if (resultObj.has("isSuccess")) {
                isSuccess = resultObj.optBoolean("isSuccess", false);
            } else {
                // Response carries no isSuccess, recover the verdict from the other indicators
                isSuccess = resultObj.optBoolean("isCredentialStatus", false);
                if (!isSuccess) {
                    isSuccess = "true".equalsIgnoreCase(resultObj.optString("credentialStatusStr", "false"));
                }
                if (!isSuccess) {
                    isSuccess = "Valid Credentials".equalsIgnoreCase(resultObj.optString("status", ""));
                }
            }

            if (isSuccess) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Device '" + deviceName + "' credential test PASSED.");
                return true;
            }

            // Record status / exception instead of the raw body
            String exception = resultObj.optString("exception", "");
            String status = resultObj.optString("status", "");
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Device '" + deviceName + "' credential test FAILED. Status='" + status + "', Exception='" + exception + "'");
            return false;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Exception in testFWACredential for device '" + deviceName + "': " + FwaActionService.describeThrowable(e));
            return false;
        }
    }

    /**
     * Flattens each top-level value with optString. Numbers and booleans become their text, nested
     * objects and arrays their JSON text, and JSON null an empty string.
     */
    private static Map<String, String> jsonObjectToMap(org.json.JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.optString(key, ""));
        }
        
        return map;
    }    

    /**
     * Generate FWA Report
     */
    public static Properties dispatchGenerateReport(Map<String, String> configMap) {
        // prop is replaced by generateFwaReport's result. The catch writes FAILED into whichever
        // object prop holds at that point.
        Properties prop = new Properties();

        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: called with configMap=" + FwaUtil.maskSensitiveData(configMap));

            String monitorId = configMap.get("monitorId");
            String reportName = configMap.get("reportName");
            String rId = configMap.get("rId");

            // reportName is required for all types including dbvalues
            if (reportName == null || reportName.trim().isEmpty()) {
                prop.put("result", "reportName is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // monitorId is only required for non-dbvalues report types
            boolean isDbValues = "dbvalues".equalsIgnoreCase(reportName);
            // For dbvalues, monitorId and rId may be null or blank, and they are passed on to
            // generateFwaReport unchanged.
            if (!isDbValues && (monitorId == null || monitorId.trim().isEmpty())) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // rId is only required for non-dbvalues report types
            if (!isDbValues && (rId == null || rId.trim().isEmpty())) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Work on a copy so that removing keys does not alter the caller's configMap.
            Map<String, String> apiConfigMap = new HashMap<>(configMap);
            // monitorId, reportName and rId are passed separately, not as request parameters
            apiConfigMap.remove("monitorId");
            apiConfigMap.remove("reportName");
            apiConfigMap.remove("rId");

            prop = generateFwaReport(monitorId, reportName, rId, apiConfigMap);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: status: " + prop.get("status"));

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: Exception in dispatchGenerateReport: " + FwaActionService.describeThrowable(e));
            prop.put("result", "Exception in dispatchGenerateReport: " + e.getMessage());
            prop.put("status", "FAILED");
        }

        return prop;
    }

    /**
     * Delete FWA Report
     */
    public static Properties dispatchDeleteReport(Map<String, String> configMap) {
        Properties prop = new Properties();

        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: called with configMap=" + FwaUtil.maskSensitiveData(configMap));

            String monitorId = configMap.get("monitorId");
            String reportName = configMap.get("reportName");
            String reportId = configMap.get("reportId");
            String rId = configMap.get("rId");

            // Checks stop at the first missing value, so only one missing field is reported per
            // call, in this order: monitorId, reportName, reportId, rId.
            if (monitorId == null || monitorId.trim().isEmpty()) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (reportName == null || reportName.trim().isEmpty()) {
                prop.put("result", "reportName is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (reportId == null || reportId.trim().isEmpty()) {
                prop.put("result", "reportId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (rId == null || rId.trim().isEmpty()) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Work on a copy so that removing keys does not alter the caller's configMap.
            Map<String, String> apiConfigMap = new HashMap<>(configMap);
            // monitorId, reportName, reportId and rId are passed separately, not as request parameters
            apiConfigMap.remove("monitorId");
            apiConfigMap.remove("reportName");
            apiConfigMap.remove("reportId");
            apiConfigMap.remove("rId");

            prop = deleteFwaReport(monitorId, reportName, reportId, rId, apiConfigMap);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: status: " + prop.get("status"));

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: Exception in dispatchDeleteReport: " + FwaActionService.describeThrowable(e));
            prop.put("result", "Exception in dispatchDeleteReport: " + e.getMessage());
            prop.put("status", "FAILED");
        }

        return prop;
    }
    private static void updateFWARequestDdidByRid(Map<String, String> configMap, String action) {
        try {
            // Reads the lowercase key "rid", which is a different key from the "rId" used by the
            // report dispatchers. Results are written into configMap itself, so the caller sees
            // the added ddid.
            String ridValue = configMap.getOrDefault("rid", "");
            if (ridValue.isEmpty()) {
                return;
            }

            // Resolve ddid from the FWA device list
            JSONArray devices = FwaUtil.listFWADevices();

            // An empty or missing device list leaves configMap unchanged for every action.
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: No devices returned from listDC, skipping ddid resolution");
                return;
            }

            // Edit takes a single integer rid. A list or a non-numeric value makes getIntegerValue
            // return null, and nothing is resolved. Only delete accepts several rids.
            if ("edit".equalsIgnoreCase(action)) {
                Integer rid = getIntegerValue(ridValue);
                if (rid == null) {
                    return;
                }
                Integer ddid = findDdidFromDeviceList(devices, rid);
                if (ddid != null) {
                    if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Resolved ddid=" + ddid + " for rid=" + rid);
                    configMap.put("ddid", String.valueOf(ddid));
                } else {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Unable to resolve ddid for rid=" + rid);
                }
                return;
            }

            if (!"delete".equalsIgnoreCase(action)) {
                return;
            }

            List<Long> ridList = parseRidList(ridValue);
            if (ridList.isEmpty()) {
                return;
            }

            JSONArray ddidArray = new JSONArray();
            List<Long> unresolvedRids = new ArrayList<>();
            for (Long rid : ridList) {
                Integer ddid = findDdidFromDeviceList(devices, rid.intValue());
                if (ddid != null) {
                    ddidArray.put(ddid.longValue());
                } else {
                    unresolvedRids.add(rid);
                }
            }

            if (!unresolvedRids.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Unable to resolve ddid for rid(s): " + unresolvedRids);
            }

            // For delete, ddid becomes the JSON array text of the resolved values. For example,
            // rid "[101,102,103]" where only 101 and 103 match DDIDs 7 and 9 gives ddid "[7,9]".
            // Unmatched rids are dropped, and when none match, any existing ddid entry is left
            // untouched.
            if (ddidArray.length() > 0) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Resolved ddid list=" + ddidArray + " for rid list=" + ridList);
                configMap.put("ddid", ddidArray.toString());
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Exception in updateFWARequestDdidByRid: " + e.getMessage());
        }
    }

    /**
     * Look up DDID for a given RESOURCEID from the FWA device list.
     *
     * @param devices            List of device objects from listFWADevices()
     * @param targetResourceId   Target RESOURCEID as int
     * @return Integer DDID, or null if not found or not positive
     */
    private static Integer findDdidFromDeviceList(JSONArray devices, int targetResourceId) {
        if (devices == null) {
            return null;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) {
                continue;
            }
            // The first entry whose RESOURCEID equals the target decides. If its DDID is missing
            // or not positive, the result is null and later entries are not searched.
            int resourceId = device.optInt("RESOURCEID", -1);
            if (resourceId == targetResourceId) {
                int ddid = device.optInt("DDID", -1);
                return ddid > 0 ? Integer.valueOf(ddid) : null;
            }
        }
        return null;
    }

    /**
     * Accepts a JSON array ("[1,2]"), comma-separated text ("1, 2") or one number. Non-numeric
     * items are skipped one by one, so " 5, x ,7" gives [5, 7]. A malformed array such as "[1,2"
     * fails in the constructor and yields an empty list.
     */
    private static List<Long> parseRidList(String ridValue) {
        List<Long> ridList = new ArrayList<>();
        if (ridValue == null || ridValue.trim().isEmpty()) {
            return ridList;
        }

        String value = ridValue.trim();
        try {
            if (value.startsWith("[")) {
                org.json.JSONArray array = new org.json.JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    addRidIfParseable(ridList, array.optString(i, ""), ridValue);
                }
            } else if (value.contains(",")) {
                String[] tokens = value.split(",");
                for (String token : tokens) {
                    addRidIfParseable(ridList, token, ridValue);
                }
            } else {
                addRidIfParseable(ridList, value, ridValue);
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseRidList: Could not parse rid list from input : " + ridValue + " | " + e.getMessage());
        }
        return ridList;
    }

    private static void addRidIfParseable(List<Long> ridList, String candidate, String originalInput) {
        String value = candidate == null ? "" : candidate.trim();
        if (value.isEmpty()) {
            return;
        }
        try {
            ridList.add(Long.valueOf(value));
        } catch (NumberFormatException e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " addRidIfParseable: Skipping non-numeric rid '" + value + "' in input : " + originalInput);
        }
    }

    /**
     * Numbers are truncated by intValue, so 12.9 gives 12. Strings must be plain integers, so
     * "12.0" or a value beyond int range gives null.
     */
    private static Integer getIntegerValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            String valueStr = String.valueOf(value).trim();
            if (valueStr.isEmpty()) {
                return null;
            }
            return Integer.parseInt(valueStr);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " getIntegerValue: failed to parse value '" + value + "' : " + e.getMessage());
            return null;
        }
    }

    /**
     * Handle FWA Credential operations (add/edit/delete)
     * 
     * @param configMap Credential configuration parameters
     * @param action Action type (add/edit/delete)
     * @return Result string with operation status
     */
    public static String handleFWACredential(Map<String, String> configMap, String action) {
        try {
            // Validate action parameter
            if (action == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid action for handleFWACredential. action=null");
                return buildJsonResponse("FAILED",
                        "Invalid action. Supported values: add/edit/delete", null);
            }

            // Lowercasing with Locale.ENGLISH keeps matching independent of the default locale, so
            // "EDIT" or " Delete " are accepted on any system.
            action = action.trim().toLowerCase(Locale.ENGLISH);
            if (!"add".equals(action)
                    && !"edit".equals(action)
                    && !"delete".equals(action)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid action for handleFWACredential. action=" + action);
                return buildJsonResponse("FAILED",
                        "Invalid action. Supported values: add/edit/delete", null);
            }

            // Delete bypasses validateCredentialConfig and filterAddOrEditRequestMap and needs
            // only a dipid.
            if ("delete".equals(action)) {
                return processDeleteFWACredential(configMap);
            }

            if (!validateCredentialConfig(configMap, action)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid credential configuration for " + action.toUpperCase(Locale.ENGLISH) + " operation");
                return buildJsonResponse("FAILED",
                        "Invalid credential configuration", null);
            }

            // profile_id is not sent to OPM. It is kept aside and attached to the response data by
            // wrapCredentialResponse.
            String profileId = configMap.getOrDefault("profile_id", "");

            Map<String, String> requestMap = new HashMap<>(configMap);
            requestMap.remove("profile_id");

            // On add, drop any supplied dipid
            if ("add".equals(action)) {
                // Both spellings are removed, so an add request never carries the identifier of an
                // existing credential.
                requestMap.remove("dipid");
                requestMap.remove("dipId");
            }

            requestMap = filterAddOrEditRequestMap(requestMap);
            String result = processAddOrEditFWACredential(requestMap, action);

            // processAddOrEditFWACredential reports a caught exception by returning text that
            // starts with "EXCEPTION:", so this prefix check and that return value must change
            // together. Such results, and null, skip the JSON wrapping below.
            if (result == null || result.startsWith("EXCEPTION:")) {
                return normalizeLegacyResponse(result);
            }

            return wrapCredentialResponse(result, action, profileId);

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Exception in handleFWACredential: " + FwaActionService.describeThrowable(e));
            return buildJsonResponse("EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * Process add or edit FWA Credential operation with API call
     * 
     * @param configMap Credential configuration parameters
     * @param action Operation action (add or edit)
     * @return Result string from API call
     */
    private static String processAddOrEditFWACredential(Map<String, String> configMap, String action) {
        try {
            RestAPIClient restClient = new RestAPIClient(1, true);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: " + action + " processAddOrEditFWACredential before execution: " + FwaUtil.maskSensitiveData(configMap));
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/addOrEditDIP", configMap, "POST");
            
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: " + action + " FWA Credential Result: " + FwaUtil.maskSensitiveJson(result));
            
            return result;
            
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: Exception in " + action + "FWACredential: " + FwaActionService.describeThrowable(e));
            // handleFWACredential tests for this "EXCEPTION: " prefix to send the failure to
            // normalizeLegacyResponse instead of wrapCredentialResponse.
            return "EXCEPTION: " + e.getMessage();
        }
    }

    /**
     * Process delete FWA Credential operation
     * 
     * @param configMap Map containing dipid parameter
     * @return JSON string with success status and message
     */
    private static String processDeleteFWACredential(Map<String, String> configMap) {
        try {
            RestAPIClient restClient = new RestAPIClient(1, true);

            // The lookup works the same way as in validation: dipid wins whenever its key exists,
            // and dipId is read only when it does not. Only this one parameter is sent, and every
            // other entry in configMap is ignored.
            String dipid = configMap.getOrDefault("dipid",
                    configMap.getOrDefault("dipId", ""));
            if (dipid.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: dipid parameter is required for DELETE operation");
                return buildJsonResponse("FAILED",
                        "dipid parameter is required for DELETE operation", null);
            }

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("dipid", dipid);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Deleting FWA Credential: " + FwaUtil.maskSensitiveData(paramMap));

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/deleteDIP", paramMap, "POST");
            
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Delete FWA Credential Result: " + result);

            return wrapApiResponse(result, "Credential deleted successfully");

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Exception in processDeleteFWACredential: " + FwaActionService.describeThrowable(e));
            return buildJsonResponse("EXCEPTION", e.getMessage(), null);
        }
    }
    
    /**
     * Wrap credential operation result with profile_id in FWA format
     *
     * @param result API call result
     * @param action Operation action (add/edit)
     * @param profileId profile_id to include in response
     * @return Formatted JSON response with FWA structure
     */
    private static String wrapCredentialResponse(String result, String action, String profileId) {
        // handleFWACredential never passes null here, so in practice this branch handles blank
        // replies. profile_id is still attached to the empty data object.
        if (result == null || result.trim().isEmpty()) {
            return buildJsonResponse("FAILED", "Credential processing failed",
                    attachProfileId(new JSONObject(), profileId));
        }

        // A reply naming an error, or one whose success flag is false, is reported as a failure
        OpmOutcome outcome = parseOpmOutcome(result);
        if (outcome.isError()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " wrapCredentialResponse: FWA Credential " + action + " failed. errorCode : " + outcome.getErrorCode() + ", message : " + outcome.getMessage());
            String message = outcome.getMessage().isEmpty() ? "Credential processing failed" : outcome.getMessage();
            // Carry OPM's structured body through so the caller sees the error object as well as the message
            return buildJsonResponse("FAILED", message, attachProfileId(tryParseJsonObject(result), profileId));
        }
        if (outcome.hasSuccessFlag() && !outcome.isSuccess()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " wrapCredentialResponse: FWA Credential " + action + " rejected by OPM. statusMsg : " + outcome.getMessage());
            String message = outcome.getMessage().isEmpty() ? "Credential processing failed" : outcome.getMessage();
            return buildJsonResponse("FAILED", message, attachProfileId(tryParseJsonObject(result), profileId));
        }

        // If the body does not parse to a JSONObject, profile_id cannot be attached and the
        // default message is kept.
        Object data = attachProfileId(tryParseJsonObject(result), profileId);
        String message = "Credential processed successfully";
        if (data instanceof JSONObject) {
            message = ((JSONObject) data).optString("statusMsg", message);
        }
        return buildJsonResponse("SUCCESS", message, data);
    }

    /**
     * Add profile_id field to the data object if it is a JSONObject and profileId is not empty
     *
     * @param data Response data object
     * @param profileId profile_id to add
     * @return The same data object
     */
    private static Object attachProfileId(Object data, String profileId) {
        // Modifies and returns the same object. A null or empty profile_id adds nothing.
        if (data instanceof JSONObject && profileId != null && !profileId.isEmpty()) {
            ((JSONObject) data).put("profile_id", profileId);
        }
        return data;
    }

    /**
     * Validate credential configuration based on operation type
     * 
     * @param configMap Credential configuration parameters
     * @param operation Operation type (add/edit)
     * @return true if valid, false otherwise
     */
    private static boolean validateCredentialConfig(Map<String, String> configMap, String operation) {
        try {
            if (configMap == null || configMap.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Configuration map is null or empty");
                return false;
            }
            
            // Operation names are compared ignoring case. Add requires non-blank
            // deviceInfoProfileName and deviceTypeInfo, and other operations skip these checks.
            if ("add".equalsIgnoreCase(operation)) {
                String deviceInfoProfileName = configMap.getOrDefault("deviceInfoProfileName", "");
                String deviceTypeInfo = configMap.getOrDefault("deviceTypeInfo", "");
                
                if (deviceInfoProfileName.trim().isEmpty() || deviceTypeInfo.trim().isEmpty()) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Required fields missing for " + operation + " operation. deviceInfoProfileName: '" + deviceInfoProfileName + "', deviceTypeInfo: '" + deviceTypeInfo + "'");
                    return false;
                }
            }           
            
            if ("edit".equalsIgnoreCase(operation)) {
                // getOrDefault falls back to dipId only when the dipid key is absent. A present
                // but blank dipid is not replaced, so it fails this check.
                String dipid = configMap.getOrDefault("dipid", configMap.getOrDefault("dipId", ""));
                
                if (dipid.trim().isEmpty()) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Required field missing for edit operation. dipid is mandatory - profileName: " + configMap.getOrDefault("deviceInfoProfileName", ""));
                    return false;
                }
            }           
            
            return true;
            
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Exception in validateCredentialConfig: " + e.getMessage());
            return false;
        }
    }    
}
