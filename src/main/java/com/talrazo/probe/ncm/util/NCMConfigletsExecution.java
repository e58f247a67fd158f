/*
 * Runs an NCM configlet against selected devices and sends each device's outcome onward.
 * executeConfiglets fetches the configlet payload, copies it into configMap and calls
 * processConfigletExecution, once per device when the payload carries isuniqueUpdate and otherwise
 * once. processConfigletExecution updates the configlet, looks up its template id, resolves device
 * ids, rewrites configMap into request parameters and posts execConfiglet. On success,
 * handleExecutionResult polls detailedResult per device, may wait for a post-template backup and
 * push backup data, then sends the stored resultString. The configMap, ncmDeviceMap and
 * resultString fields carry state between these steps and are never reset between calls.
 */
package com.talrazo.probe.ncm.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.datacollection.NCMDCType;
import com.talrazo.probe.ncm.datacollection.NCMDeviceDataCollector;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowMessageSender;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NCMConfigletsExecution
{
    /**
     * Holds the message sent for the current device; processDeviceResult or the timeout path
     * overwrites it before each send in handleExecutionResult.
     */
    private String resultString = "Error in Operation";
    /**
     * Maps each selectedDevices key to the NCM device id resolved for it; sendBackupDataToPlus and
     * createFailureResultString search it from value back to key. Entries are never removed, so
     * they build up across executions on one instance.
     */
    private Map<String, String> ncmDeviceMap = new HashMap<>();
    private NCMAPIClient ncmClient = new NCMAPIClient();
    /**
     * String form of the configlet payload; it starts as the fetched keys and clearConfigMap then
     * rewrites it into the execConfiglet request parameters.
     */
    private Map<String, String> configMap = new HashMap<>();

    public void executeConfiglets(Map<String, String> inputMap)
    {
        try
        {
            JSONObject configJson = getConfigletDetails(inputMap);
            // With isuniqueUpdate, template_contents holds one entry per device key, so the
            // configlet runs once per device, each time with only that device selected and its own
            // template contents.
            if(configJson.has("isuniqueUpdate"))
            {
                // Template contents are given per device
                JSONObject configletMap = configJson.getJSONObject("configletMap");
                // Read once before the loop because each pass overwrites configletMap's
                // template_contents; e.g. device keys 11 and 12 give two runs, each with
                // template_contents set to that device's entry.
                JSONObject template_contents = configletMap.getJSONObject("template_contents");
                JSONObject selectedDevices = configJson.getJSONObject("selectedDevices");

                // Process each device separately
                for (String device : selectedDevices.keySet()) {
                    JSONObject deviceObj = new JSONObject();
                    deviceObj.put(device, new JSONObject(selectedDevices.get(device).toString()));
                    // configJson is changed in place, so the copy into configMap below sees only
                    // the current device.
                    configJson.put("selectedDevices", deviceObj);
                    configletMap.put("template_contents", template_contents.get(device));
                    configJson.put("configletMap", configletMap);

                    // Puts back every key, including those clearConfigMap removed in the previous
                    // pass, since configJson still holds them.
                    configJson.keys().forEachRemaining(key ->
                    {
                        configMap.put(key, configJson.get(key).toString());
                    });
                    processConfigletExecution();
                }
            }
            else
            {
                configJson.keys().forEachRemaining(key ->
                {
                    configMap.put(key, configJson.get(key).toString());
                });
                processConfigletExecution();
            }
        }
        catch (Exception e)
        {
            // A null payload from the fetcher also ends up here, because the first has() call on
            // it throws.
            EUMLog.log("NETWORK", "NF_Exception occured during executeConfiglets");
        }
    }

    private static JSONObject getConfigletDetails(Map<String, String> inputMap)
    {
        NCMConfigletsFetcher fetcher = new NCMConfigletsFetcher(inputMap);
        // getConfigletData is read as soon as run returns on this thread.
        fetcher.run();
        return fetcher.getConfigletData();
    }

    private void processConfigletExecution()
    {
        try
        {
            // Get configlet related data
            JSONObject configletMap = new JSONObject(configMap.get("configletMap"));
            // Updating first means the listing below includes the template named display_name plus
            // _s247; e.g. display_name Vlan is looked up as Vlan_s247.
            ncmClient.updateConfiglet(configletMap);
            Map<String, String> ncmConfigletsMap = ncmClient.listallNCMConfiglets();
            String s247ConfigletId = configMap.get("configletId");
            String invokedTime = configMap.get("invoked_time");
            JSONObject monitorIdNameMap = new JSONObject(configMap.get("selectedDevices"));

            // Get configlet name and template id
            String configletName = configletMap.get("display_name") + "_s247";
            String templateId = ncmConfigletsMap.get(configletName);
            configMap.put("TEMPLATE_ID", templateId);
            // Must run before clearConfigMap, which removes the selectedDevices key this method
            // reads.
            List<String> selectedDevices = getSelectedDevices();
            clearConfigMap(selectedDevices, configletMap);

            // Record collection time before execution
            long collectionTime = System.currentTimeMillis();

            // Execute configlet and get result
            String resultString = executeConfigletRequest(configMap);
            JSONObject resultObj = new JSONObject(resultString);
            // When isSuccess is false, no device result is polled or sent.
            if (resultObj.getBoolean("isSuccess"))
            {
                // Handle execution steps
                handleExecutionResult(resultObj, selectedDevices, s247ConfigletId, monitorIdNameMap, invokedTime, collectionTime);
            }
            // Deletes the _s247 template whether or not isSuccess was true; an exception earlier
            // in this method skips it.
            ncmClient.deleteConfiglet(templateId, configletName);
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "NF_Exception occured during processConfigletExecution");
            e.printStackTrace();
        }
    }

    private String executeConfigletRequest(Map<String, String> configMap)
    {
        RestAPIClient client = new RestAPIClient(1, true);
        String api = "/api/json/ncmsettings/execConfiglet";
        String type = "POST";
        // The whole configMap, as rewritten by clearConfigMap, is sent as the request parameters.
        return client.directQueryToOPM(api, configMap, type);
    }

    /**
     * Resolves each selected device to an NCM device id, preferring a local config matched by name
     * and IP. The server's device list is fetched at most once per call, when needed. An
     * exception ends the loop and returns the ids gathered so far.
     */
    private List<String> getSelectedDevices()
    {
        List<String> selectedDevices = new ArrayList<>();
        Map<String, String> allNcmDevices = null;
        try
        {
            JSONObject selectedDeviceObj = new JSONObject(configMap.get("selectedDevices"));
            for (String deviceId : selectedDeviceObj.keySet())
            {
                JSONObject deviceObj = new JSONObject(selectedDeviceObj.get(deviceId).toString());
                String deviceName = NetUtils.getProperDeviceName(deviceObj.getString("name"));
                if(deviceName == null)
                {
                    // Falls back to the raw name when getProperDeviceName gives null.
                    deviceName = deviceObj.getString("name");
                }
                String deviceIP = deviceObj.getString("ip_address");
                NCMDeviceConfig deviceConfig = NCMModuleConfig.getDeviceConfig(deviceName, deviceIP);
                if (deviceConfig != null)
                {
                    String value = String.valueOf(deviceConfig.getDeviceId());
                    if(value != null)
                    {
                        selectedDevices.add(value);
                        ncmDeviceMap.put(deviceId, value);
                    }
                }
                else
                {
                    if (allNcmDevices == null)
                    {
                        allNcmDevices = ncmClient.listAllNCMDevicesMap();
                    }
                    // A device found neither in the local config nor on the server is left out of
                    // both the result and ncmDeviceMap, so SELECTEDDEVICES never includes it.
                    String value = allNcmDevices.get(deviceName);
                    if (value != null)
                    {
                        selectedDevices.add(value);
                        ncmDeviceMap.put(deviceId, value);
                    }
                }
            }
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "NF_Exception occured during getSelectedDevices");
            e.printStackTrace();
        }
        return selectedDevices;
    }

    /**
     * Turns configMap into execConfiglet parameters: copies VAR_NAME, VARIABLES,
     * ComponentSelection and the backup flags from the configlet, drops the payload-only keys, and
     * sets SELECTEDDEVICES. VAR_NAME and ComponentSelection must be present, since JSONObject.get
     * throws on a missing key.
     */
    private void clearConfigMap(List<String> selectedDevices, JSONObject configletMap)
    {
        configMap.put("VAR_NAME", configletMap.get("VAR_NAME").toString());
        // Versions flagged isOPMVersion1285 take separate before and after backup flags: before is
        // always off, and after follows the configlet and defaults to false. Only this branch
        // writes BACKUP_AFTER_TEMPLATE, which processDeviceResult reads.
        if(NetworkObjectHolder.isOPMVersion1285) {
            configMap.put("BACKUP_BEFORE_TEMPLATE", "false");
            configMap.put("BACKUP_AFTER_TEMPLATE", configletMap.has("BACKUP_AFTER_TEMPLATE") ? String.valueOf(configletMap.get("BACKUP_AFTER_TEMPLATE")) : "false");
        }
        else {
            configMap.put("BACKUP_ENABLED", "false");
        }
        // Defaults to the empty object string {} when the configlet has no VARIABLES.
        configMap.put("VARIABLES", configletMap.has("VARIABLES") ? configletMap.get("VARIABLES").toString() : new JSONObject().toString());
        configMap.put("ComponentSelection", configletMap.get("ComponentSelection").toString());
        configMap.remove("selectedDeviceIds");
        configMap.remove("selectedDevices");
        configMap.remove("CONFIGLET_NAME");
        configMap.remove("configletMap");
        configMap.remove("invoked_time");
        configMap.remove("configletId");
        configMap.remove("isuniqueUpdate");
        configMap.remove("isUpdateParam");
        // List.toString gives the bracketed form; e.g. ids 101 and 102 become [101, 102].
        configMap.put("SELECTEDDEVICES", selectedDevices.toString());
    }

    /**
     * Polls each device in turn every 5 seconds until processDeviceResult returns true or 600000
     * ms (10 minutes) have passed since invoked_time, read as epoch milliseconds. The limit counts
     * from invocation, not from the start of each device, so earlier devices use up the later
     * ones' time; e.g. if the first device takes 8 minutes, the second gets about 2. One message
     * is sent per device.
     */
    private void handleExecutionResult(JSONObject resultObj, List<String> selectedDevices, String s247ConfigletId, JSONObject monitorIdNameMap, String invokedTime, long collectionTime) throws Exception
    {
        try
        {
            String executionId = resultObj.get("EXECUTION_ID").toString();
            RestAPIClient client = new RestAPIClient(1, true);
            for (String device : selectedDevices)
            {
                Map<String, String> deviceObj = createDeviceObject(executionId, device);
                boolean success = false;
                while (!success)
                {
                    if (System.currentTimeMillis() - Long.valueOf(invokedTime) >= 600000L)
                    {
                        // Sets the field, which is what the send below uses.
                        resultString = createFailureResultString(device, ncmDeviceMap);
                        break;
                    }
                    // This local only feeds the parse; the send below uses the field, which
                    // processDeviceResult sets on a final status.
                    String resultString = client.directQueryToOPM("/api/json/ncmsettings/detailedResult", deviceObj, "GET");
                    JSONObject result = new JSONObject(resultString);
                    success = processDeviceResult(result, device, invokedTime, monitorIdNameMap, s247ConfigletId, ncmDeviceMap, collectionTime);
                    if (!success)
                    {
                        Thread.sleep(5000L);
                    }
                }
                new NetflowMessageSender(HttpMethod.FILE, "EXECUTENCMCONFIGLETS", resultString).run();
            }
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "NF_Exception occured during handleExecutionResult");
            e.printStackTrace();
        }
    }

    private Map<String, String> createDeviceObject(String executionId, String device)
    {
        Map<String, String> deviceObj = new HashMap<>();
        deviceObj.put("executionId", executionId);
        deviceObj.put("resourceId", device);
        return deviceObj;
    }

    /**
     * Returns true only for a final SUCCESS or FAILURE. Before returning, it tags the result with
     * monitor id, configlet id, invocation time and device id, and stores it in resultString. A
     * missing Status, INPROGRESS, any other status or an exception returns false, so the caller
     * polls again until its time limit.
     */
    private boolean processDeviceResult(JSONObject result, String device, String invokedTime, JSONObject monitorIdNameMap, String s247ConfigletId, Map<String, String> ncmDeviceMap, long collectionTime) throws Exception
    {
        try
        {
            if (!result.has("Status"))
            {
                return false;
            }

            String status = result.getString("Status");
            if ("SUCCESS".equals(status) || "FAILURE".equals(status))
            {
                String monitorId = findMonitorId(monitorIdNameMap, result);
                result.put("monitorId", monitorId);
                result.put("configletId", s247ConfigletId);
                result.put("invoked_time", invokedTime);
                result.put("resourceId", device);

                // BACKUP_AFTER_TEMPLATE: If SUCCESS, check backup is done before sending result
                if ("SUCCESS".equals(status) && Boolean.parseBoolean(configMap.getOrDefault("BACKUP_AFTER_TEMPLATE", "false")))
                {
                    // Blocks this device's polling for at least 30 seconds and up to about five
                    // minutes; the device id must parse as an int or the exception makes this call
                    // return false.
                    boolean backupStatus = checkBackupStatus(Integer.parseInt(device));
                    result.put("backupAfterTemplateStatus", backupStatus ? "SUCCESS" : "FAILURE");
                    EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE final status=" + (backupStatus ? "SUCCESS" : "FAILURE") + " for device=" + device);
                    // Backup data is pushed whether the backup succeeded or failed; the status is
                    // passed along.
                    sendBackupDataToPlus(device, monitorIdNameMap, backupStatus, collectionTime);
                }

                resultString = result.toString();
                return true;
            }
            else if ("INPROGRESS".equals(status))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "NF_Exception occured during processDeviceResult");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * BACKUP_AFTER_TEMPLATE: Poll for backup completion.
     * If last operation is not Backup, return true (skip).
     * Otherwise keep retrying until SUCCESS or FAILURE, max 5 mins.
     */
    private boolean checkBackupStatus(int deviceId)
    {
        long startTime = System.currentTimeMillis();
        final long MAX_WAIT_TIME = 5 * 60 * 1000L; // 5 minutes
        final long POLL_INTERVAL = 30 * 1000L; // 30 seconds
        boolean backUpStatus = false;
        try
        {
            // startTime is taken before this first sleep, so the sleep counts toward
            // MAX_WAIT_TIME.
            Thread.sleep(POLL_INTERVAL);
            do
            {
                JSONObject response = ncmClient.getLastOperationDetails(deviceId);
                if (response == null || response.isEmpty())
                {
                    Thread.sleep(POLL_INTERVAL);
                    // In a do-while, continue jumps to the loop condition, so empty responses
                    // still stop at the time limit.
                    continue;
                }

                String lastOperType = response.optString("lastoptype", "");
                if (!"Backup".equals(lastOperType))
                {
                    EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Last operation is not Backup for deviceId=" + deviceId + ", returning true");
                    backUpStatus = true;
                    return backUpStatus;
                }

                String lastOperStatus = response.optString("lastopstat", "");
                if ("SUCCESS".equals(lastOperStatus))
                {
                    backUpStatus = true;
                    return backUpStatus;
                }
                else if ("FAILURE".equals(lastOperStatus))
                {
                    return backUpStatus;
                }

                Thread.sleep(POLL_INTERVAL);
            } while (!backUpStatus && System.currentTimeMillis() - startTime < MAX_WAIT_TIME);
            // Reached only after timing out while the backup was neither SUCCESS nor FAILURE, so
            // the result is false.
            return backUpStatus;
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Exception in checkBackupStatus for deviceId=" + deviceId);
            e.printStackTrace();
            return backUpStatus;
        }
    }

    /**
     * BACKUP_AFTER_TEMPLATE: Send backup data to plus server.
     * Find device config and run an NCMDeviceDataCollector for that device.
     */
    private void sendBackupDataToPlus(String device, JSONObject monitorIdNameMap, boolean backupStatus, long collectionTime)
    {
        try
        {
            // Find monitorId for this device using ncmDeviceMap (value=deviceId, key=monitorId)
            String monitorId = ncmDeviceMap.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(device))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);

            // monitorIdNameMap is keyed by the same selectedDevices keys as ncmDeviceMap, so the
            // key found above indexes it directly.
            if (monitorId == null || !monitorIdNameMap.has(monitorId))
            {
                EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Could not find monitor info for deviceId=" + device);
                return;
            }

            JSONObject deviceInfo = monitorIdNameMap.getJSONObject(monitorId);
            String deviceName = deviceInfo.getString("name");
            String deviceIP = deviceInfo.getString("ip_address");
            NCMDeviceConfig deviceConfig = NCMModuleConfig.getDeviceConfig(deviceName, deviceIP);

            if (deviceConfig == null)
            {
                EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Could not find device config for device=" + deviceName);
                return;
            }

            EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Sending backup data to plus for device=" + deviceName + " | backupStatus=" + backupStatus + " | collectionTime=" + collectionTime);
            // Collects for this single device, using the pre-execution collectionTime and the
            // backup result; run is called directly on this thread.
            NCMDeviceDataCollector deviceDC = new NCMDeviceDataCollector(collectionTime, deviceConfig, false, NCMDCType.SPECIFIC_DEVICE_DC, null, null, backupStatus, null);
            deviceDC.run();
            EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Backup data sent to plus for device=" + deviceName);
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "BACKUP_AFTER_TEMPLATE: Exception in sendBackupDataToPlus for device=" + device);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first selected key whose name equals the result's ResourceName, or null when
     * none matches; a missing ResourceName makes getString throw, which processDeviceResult
     * catches.
     */
    private String findMonitorId(JSONObject monitorIdNameMap, JSONObject result)
    {
        return monitorIdNameMap.keySet().stream()
                .filter(key ->
                {
                    JSONObject monitorObj = monitorIdNameMap.getJSONObject(key);
                    return monitorObj.getString("name").equals(result.getString("ResourceName"));
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the result sent when a device times out, with isSuccess true. ResourceName is the
     * selectedDevices key mapped to this device id, or null when none is.
     */
    private String createFailureResultString(String device, Map<String, String> ncmDeviceMap)
    {
        JSONObject failureResult = new JSONObject();
        try
        {
            failureResult.put("Status", NCMConstants.CONFIGLET_EXECUTION_FAILURE);
            failureResult.put("COMMAND_RESPONSE", NCMConstants.CONFIGLET_EXECUTION_TIME_EXCEEDS);
            String deviceName = ncmDeviceMap.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(device))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            failureResult.put("ResourceName", deviceName);
            failureResult.put("isSuccess", true);
        }
        catch (Exception e)
        {
            EUMLog.log("NETWORK", "NF_Exception occured during createFailureResultString");
            e.printStackTrace();
        }
        return failureResult.toString();
    }
}
