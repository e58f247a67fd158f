package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper and service methods that handle FWA device lookups, rule fetching, user input saving,
 * device info refresh and device deletion.
 */
public class FwaActionService {

    private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");

    // Normalizes a param that must be a JSON array but may come in as a single object or as an array of stringified objects
    private static void ensureJsonArrayParam(Map<String, String> params, String key) {
        // Absent, null or blank values are left as they are.
        if (params == null || !params.containsKey(key)) return;
        String value = params.get(key);
        if (value == null || value.trim().isEmpty()) return;
        value = value.trim();
        try {
            // For example, ["{\"a\":1}", 5] becomes [{"a":1},5]. Strings not starting with "{" and
            // non-string values pass through unchanged.
            if (value.startsWith("[")) {
                JSONArray raw = new JSONArray(value);
                JSONArray normalized = new JSONArray();
                for (int i = 0; i < raw.length(); i++) {
                    Object element = raw.get(i);
                    if (element instanceof JSONObject) {
                        normalized.put(element);
                    } else if (element instanceof String) {
                        String elemStr = ((String) element).trim();
                        if (elemStr.startsWith("{")) {
                            normalized.put(new JSONObject(elemStr));
                        } else {
                            normalized.put(element);
                        }
                    } else {
                        normalized.put(element);
                    }
                }
                params.put(key, normalized.toString());
            } else if (value.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(value));
                params.put(key, arr.toString());
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " ensureJsonArrayParam: Exception in ensureJsonArrayParam for key=" + key + ": " + e.getMessage());
        }
    }

    // Runs a partial DC for the given report and rIds, logging any failure
    private static void triggerPartialDC(String reportName, Set<String> rIds) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " triggerPartialDC: Triggering partial DC (" + reportName + ") for rIds=" + rIds);
            }
            FwaDataCollector dataCollector = new FwaDataCollector();
            dataCollector.doPartialDC(reportName, rIds);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " triggerPartialDC: Exception in triggerPartialDC (" + reportName + "): " + e.getMessage());
        }
    }

    // Collects the non-empty "rid" values of a rule list, skipping entries that are not JSON objects
    private static Set<String> extractRidsFromRuleList(String ruleListStr) {
        Set<String> rids = new HashSet<String>();
        try {
            // Malformed JSON is logged and yields an empty set. Duplicate rids collapse into one
            // entry.
            JSONArray ruleList = new JSONArray(ruleListStr);
            for (int i = 0; i < ruleList.length(); i++) {
                JSONObject rule = ruleList.optJSONObject(i);
                if (rule == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractRidsFromRuleList: skipping non-object entry at index " + i + " of " + ruleList.length());
                    continue;
                }
                String rid = rule.optString("rid", "");
                if (!rid.isEmpty()) {
                    rids.add(rid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractRidsFromRuleList: Exception in extractRidsFromRuleList: " + e.getMessage());
        }
        return rids;
    }

    // Resolves display name, resource name and device type for the given rId from OPM's device list.
    // Returns empty values when the rId is missing, non-numeric or not found.
    private static String[] lookupDeviceInfo(String rId) {
        String displayName = "";
        String resourceName = "";
        String deviceType = "";
        if (rId == null || rId.trim().isEmpty()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " lookupDeviceInfo: called without an rId - returning empty device info");
            return new String[]{displayName, resourceName, deviceType};
        }
        int rIdInt;
        try {
            rIdInt = Integer.parseInt(rId.trim());
        } catch (NumberFormatException e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " lookupDeviceInfo: received a non-numeric rId : " + rId);
            return new String[]{displayName, resourceName, deviceType};
        }

        JSONArray devices = FwaUtil.listFWADevices();
        if (devices != null && devices.length() > 0) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device == null) continue;
                if (device.optInt("RESOURCEID", -1) == rIdInt) {
                    // DISPLAYNAME falls back to RESOURCENAME only when the key is absent or JSON
                    // null. A present but empty DISPLAYNAME stays empty.
                    displayName = device.optString("DISPLAYNAME", device.optString("RESOURCENAME", ""));
                    resourceName = device.optString("RESOURCENAME", "");
                    deviceType = device.optString("VENDOR_TYPE", "");
                    break;
                }
            }
        }
        // The order is always {displayName, resourceName, deviceType}, and callers index by
        // position.
        return new String[]{displayName, resourceName, deviceType};
    }

    // Regenerates a single FWA widget on OPM. Returns true only if the response
    // JSON contains the requested widget name as a key.
    private static boolean regenerateSingleWidget(RestAPIClient restClient, String rId, String widgetName, String displayName, String resourceName, String deviceType) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("reportName", widgetName);
            params.put("displayName", displayName);
            params.put("resourceName", resourceName);
            params.put("deviceType", deviceType);
            // The same rId is sent as both rID and reportID. A null rId fails in trim, and the
            // method then returns false.
            params.put("rID", rId.trim());
            params.put("reportID", rId.trim());

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/regenerate", params, "POST");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " regenerateSingleWidget: regenerate (" + widgetName + ") result: " + result);
            }
            return isStandardReportSuccess(result, widgetName);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " regenerateSingleWidget: Exception in regenerateSingleWidget (" + widgetName + "): " + e.getMessage());
            return false;
        }
    }

    private static boolean isStandardReportSuccess(String result, String widgetName) {
        // A null or blank response counts as failure without being parsed.
        if (result == null || result.trim().isEmpty()) return false;
        try {
            JSONObject responseObj = new JSONObject(result);
            // Only the presence of the widget name as a key counts; its value is not inspected.
            return responseObj.has(widgetName);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " isStandardReportSuccess: Exception parsing response for widget '" + widgetName + "' : " + e.getMessage());
            return false;
        }
    }

    // Parses an OPM-FWA JSON response into the standard { result, status, statusMsg } Properties
    // shape expected by the rest of the FWA action flow.
    private static Properties parseFwaResponse(String result) {
        Properties prop = new Properties();
        // "result" always holds the raw response text, or an empty string for null, so callers can
        // inspect it even when the status is FAILED.
        prop.put("result", result != null ? result : "");
        if (result == null || !result.trim().startsWith("{")) {
            prop.put("status", "FAILED");
            return prop;
        }

        try {
            JSONObject responseObj = new JSONObject(result);
            JSONObject errorObj = responseObj.optJSONObject("error");
            // An "error" object overrides everything else in the response, even a true
            // "isSuccess". The code is taken from "code", else "errorcode", else "UNKNOWN".
            if (errorObj != null) {
                String errorCode = errorObj.has("code") ? String.valueOf(errorObj.get("code")) : errorObj.optString("errorcode", "UNKNOWN");
                String errorMessage = errorObj.optString("message", "");
                prop.put("status", "FAILED");
                prop.put("statusMsg", errorMessage.isEmpty() ? "OPM error " + errorCode : errorMessage);
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseFwaResponse: OPM returned an error: code=" + errorCode + ", message=" + errorMessage);
                return prop;
            }

            boolean isSuccess;
            // The keys are checked in order: "isSuccess" wins over "status", which wins over
            // "result". A response with none of the three counts as FAILED. For example,
            // {"status":"Success","isSuccess":false} is FAILED.
            if (responseObj.has("isSuccess")) {
                isSuccess = responseObj.optBoolean("isSuccess", false);
            } else if (responseObj.has("status")) {
                isSuccess = "success".equalsIgnoreCase(responseObj.optString("status", ""));
            } else if (responseObj.has("result")) {
                isSuccess = "success".equalsIgnoreCase(responseObj.optString("result", ""));
            } else {
                isSuccess = false;
            }
            prop.put("status", isSuccess ? "SUCCESS" : "FAILED");

            // statusMsg is left unset when none of these keys is present, so read it with a
            // default.
            if (responseObj.has("statusMsg")) prop.put("statusMsg", responseObj.optString("statusMsg", ""));
            else if (responseObj.has("msg")) prop.put("statusMsg", responseObj.optString("msg", ""));
            else if (responseObj.has("message")) prop.put("statusMsg", responseObj.optString("message", ""));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseFwaResponse: Exception in parseFwaResponse: " + e.getMessage());
            prop.put("status", "FAILED");
        }
        return prop;
    }

    public static Properties saveUserInput(Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: called with configMap: " + FwaUtil.maskSensitiveData(configMap));
            }

            String monitorId = configMap.get("monitorId");
            String lan = configMap.getOrDefault("lan", "");
            String wan = configMap.getOrDefault("wan", "");
            String pciZone = configMap.getOrDefault("pci_zone", "");
            String dmz = configMap.getOrDefault("dmz", "");
            String rId = configMap.get("rId");
            String serviceExcluded = configMap.getOrDefault("service_excluded", "");

            Properties prop = new Properties();
            // On these validation failures "result" carries a plain message rather than OPM JSON,
            // and no OPM call is made.
            if (monitorId == null || monitorId.trim().isEmpty()) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }
            if (rId == null || rId.trim().isEmpty()) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Resolve device info from OPM's current device list using rId
            String displayName = "";
            String resourceName = "";
            String deviceType = "";

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices != null && devices.length() > 0) {
                // The rId is parsed only when devices were returned. A non-numeric rId throws here
                // and ends in the FAILED response built by the catch block.
                int rIdInt = Integer.parseInt(rId);
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device == null) continue;
                    if (device.optInt("RESOURCEID", -1) == rIdInt) {
                        displayName = device.optString("DISPLAYNAME", device.optString("RESOURCENAME", ""));
                        resourceName = device.optString("RESOURCENAME", "");
                        deviceType = device.optString("VENDOR_TYPE", "");
                        break;
                    }
                }
            } else {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: No devices returned from listFWADevices for rId=" + rId);
            }

            // User input is sent as a flat string (not JSON): "LAN=..&DMZ=..&WAN=..&PCI Zone=..&Service Exclude=.."
            StringBuilder userInput = new StringBuilder();
            userInput.append("LAN=").append(lan);
            userInput.append("&DMZ=").append(dmz);
            userInput.append("&WAN=").append(wan);
            userInput.append("&PCI Zone=").append(pciZone);
            userInput.append("&Service Exclude=").append(serviceExcluded);

            // The device fields are empty strings when no device matched or the list was empty.
            // The save is still posted in that case.
            Map<String, String> apiParams = new HashMap<String, String>();
            apiParams.put("userInput", userInput.toString());
            apiParams.put("displayName", displayName);
            apiParams.put("resourceName", resourceName);
            apiParams.put("deviceType", deviceType);
            apiParams.put("rID", rId);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: posting with params: " + apiParams);
            }

            RestAPIClient restClient = new RestAPIClient(1, true);
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/saveUserInput", apiParams, "POST");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: result: " + FwaUtil.maskSensitiveJson(result));
            }

            Properties parsedProp = parseFwaResponse(result);

            // Only trigger partial DC if save was truly successful.
            boolean isSuccess = "SUCCESS".equalsIgnoreCase(parsedProp.getProperty("status", "FAILED"));
            // A missing status is treated as FAILED, and the comparison ignores case.
            if (isSuccess) {
                Set<String> rIds = new HashSet<String>();
                rIds.add(rId);
                // Failures inside the partial DC are logged and swallowed, so they never change
                // the status returned to the caller.
                triggerPartialDC("networkDetails", rIds);
            } else {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: failed for rId=" + rId + ", skipping partial DC trigger");
            }

            return parsedProp;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: Exception in saveUserInput: " + describeThrowable(e));
            // The exception path also goes through parseFwaResponse, so callers always get the
            // same result/status Properties shape.
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    public static String fetchRules(String rId) {
        try {
            // Every failure, including a missing device and an exception, returns null, so null
            // does not say which step failed.
            if (rId == null || rId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: rId is null or empty");
                return null;
            }

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: No devices found");
                return null;
            }

            int rIdInt = Integer.parseInt(rId.trim());
            int ddid = -1;
            int rid = -1;

            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optInt("RESOURCEID", -1) == rIdInt) {
                    ddid = d.optInt("DDID", -1);
                    rid = d.optInt("RESOURCEID", -1);
                    break;
                }
            }

            // A missing DDID reads as -1, so a device matched by RESOURCEID but lacking DDID is
            // reported as not found.
            if (ddid == -1 || rid == -1) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Device not found for rId=" + rId);
                return null;
            }

            // Fetch rules from OPM
            RestAPIClient restClient = new RestAPIClient(1, true);
            Map<String, String> params = new HashMap<String, String>();
            params.put("ddid", String.valueOf(ddid));
            params.put("rID", String.valueOf(rid));
            // Always requests non-VDOM rules.
            params.put("isVdom", "false");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: | URL: /api/json/fwacompliance/fetchRules | Params: " + params);
            }

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/fetchRules", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: | Result: " + result);
            }

            // Schedules a one-time full DC 60s from now, giving OPM time to parse the fetched config
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Scheduling one-time full DC for device rId=" + rId + " in 60s, letting OPM parse the fetched config first");

            // The full DC is scheduled as soon as the OPM call returns, whether or not the
            // response reports success. A null or error result still gets a collection run, and
            // only an exception from the call itself skips it.
            FwaController.getScheduler().scheduleTask(new FwaDataCollector(rId), 60000L, 0L);

            return result;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Exception in fetchRules: " + describeThrowable(e));
            return null;
        }
    }

    public static String refreshDeviceInfo(String rId) {
        try {
            if (rId == null || rId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: rId is null or empty");
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "Device ID is required");
                return response.toString();
            }

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: No devices found");
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "No devices found");
                return response.toString();
            }

            // A non-numeric rId throws here and is reported through the catch block as an
            // "Exception: ..." message.
            int rIdInt = Integer.parseInt(rId.trim());
            int ddid = -1;
            int rid = -1;

            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optInt("RESOURCEID", -1) == rIdInt) {
                    ddid = d.optInt("DDID", -1);
                    rid = d.optInt("RESOURCEID", -1);
                    break;
                }
            }

            // The first device whose RESOURCEID matches is used. A match without DDID is treated
            // as not found.
            if (ddid == -1 || rid == -1) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: Device not found for rId=" + rId);
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "Device not found for rId=" + rId);
                return response.toString();
            }

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: | Triggering partial DC for rId=" + rId);
            }

            // Trigger partial DC to refresh device info on Probe
            Set<String> rIds = new HashSet<String>();
            rIds.add(rId);
            FwaDataCollector dataCollector = new FwaDataCollector();
            // This runs in the calling thread. Unlike triggerPartialDC, a failure here is not
            // swallowed: it turns the whole response into FAILED with the exception message.
            dataCollector.doPartialDC("deviceInfo", rIds);

            JSONObject response = new JSONObject();
            // Success is reported as lowercase "success", while every failure uses "FAILED", so
            // callers comparing the status should ignore case.
            response.put("status", "success");
            response.put("message", "Device info refresh triggered successfully");
            return response.toString();

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: Exception in refreshDeviceInfo: " + describeThrowable(e));
            JSONObject response = new JSONObject();
            response.put("status", "FAILED");
            response.put("message", "Exception: " + e.getMessage());
            return response.toString();
        }
    }

    public static String deleteDevice(String resIdList) {
        try {
            if (resIdList == null || resIdList.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: resIdList is null or empty");
                return null;
            }

            RestAPIClient restClient = new RestAPIClient(1, true);
            Map<String, String> params = new HashMap<String, String>();
            // The list is passed on as one trimmed string with no format check. The raw OPM
            // response is returned, or null on blank input or an exception.
            params.put("resIdList", resIdList.trim());

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: | URL: /api/json/fwasettings/deleteFirewall | Params: " + params);
            }

            String result = restClient.directQueryToOPM("/api/json/fwasettings/deleteFirewall", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: | Result: " + result);
            }

            return result;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: Exception in deleteDevice: " + describeThrowable(e));
            return null;
        }
    }
}
