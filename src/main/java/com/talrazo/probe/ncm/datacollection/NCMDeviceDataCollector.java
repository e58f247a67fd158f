/*
 * Collects one NCM device's configuration backups, summary, hardware and last-operation details
 * for a single run, and writes them as one JSON file that is then zipped for upload. run hands off
 * to doDataCollection. Unless the type is SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY, that method builds a
 * query with getLatestConfigsQuery, runs it through the client, and fetches file contents for
 * qualifying versions before adding the device fields. Message data, scheduleId, identity fields
 * and the offset collection time are added for every type. All fields are set in the constructor
 * and only read afterwards, and any exception is logged rather than rethrown.
 */
package com.talrazo.probe.ncm.datacollection;

import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMDeviceDataCollector implements Runnable {
    long collectionTime;
    /**
     * Collection time shifted by the server poller offset. It names the output file and is
     * reported as collectionTime, while the raw collectionTime is compared with backup times and
     * used as the scheduleId suffix.
     */
    long serverOffsetCTime;
    NCMDeviceConfig deviceConfig = null;
    NCMAPIClient client = null;
    int deviceId ;
    /**
     * When true, every valid config version returned by the query is included, whatever its backup
     * time.
     */
    boolean isFirstDC = false;
    NCMDCType dcType = null;
    JSONObject message = null;
    String zuid = null;
    /**
     * Together with the new-device marker, this decides whether the config query runs at all. It
     * is reported as 1 or 0, but only when the summary has confDetails.
     */
    boolean backupStatus = false;
    String scheduleId;

    public NCMDeviceDataCollector(long collectionTime, NCMDeviceConfig deviceConfig, boolean isFirstDC, NCMDCType dcType, JSONObject message, String zuid, boolean backupStatus, String scheduleId) {
        this.collectionTime = collectionTime;
        this.serverOffsetCTime = collectionTime + NetworkObjectHolder.getServerPollerOffset();
        this.deviceConfig = deviceConfig;
        this.client = new NCMAPIClient("[NCM_DC_Api] : ", "NCMDC");
        this.deviceId = deviceConfig.getDeviceId();
        this.isFirstDC = isFirstDC;
        this.dcType = dcType;
        this.message = message;
        this.zuid = zuid;
        this.backupStatus = backupStatus;
        this.scheduleId = scheduleId;
    }

    private void doDataCollection() {
        try {
            OpmThreadDumpCollector.printThreadCheckLog("NCMDeviceDataCollector begins");
            JSONObject finalDCData = new JSONObject();
            JSONArray configFiles = new JSONArray();
            JSONObject deviceDataJson = new JSONObject();
            String hostName = deviceConfig.getDeviceName();
            NCMLogger.DCLog("-----------------------------------------------NCMDeviceDataCollector-------------------------------------------------------");

            // This type skips every NCM query, so the output holds only message data, scheduleId,
            // the identity fields and an empty deviceDetails object.
            if (dcType != NCMDCType.SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY) {
                // A device whose S247 id is the "S247NEW" marker has its configs queried even
                // after a failed backup, and all its versions are taken regardless of time.
                boolean isNewDevice = "S247NEW".equals(deviceConfig.getS247id());
                NCMLogger.DCLog("[NCMDeviceDataCollector] : Backup status for : " + deviceConfig + " is : " + backupStatus + " | isNewDevice: " + isNewDevice);
                if (backupStatus || isNewDevice) {
                    String configQuery = getLatestConfigsQuery(deviceId);
                    String response = client.submitQuery(configQuery);
                    // A null or empty response leaves configFiles empty, which is later reported
                    // as no new files.
                    if (response != null && !response.isEmpty()) {
                        JSONArray dataList = NCMAPIClient.parseQueryResult(response);
                        NCMLogger.DCLog("[NCMDeviceDataCollector] : Config Backup list : " + dataList);
                        if (dataList != null && !dataList.isEmpty()) {
                            for (int i = 0; i < dataList.length(); i++) {
                                JSONObject data = dataList.getJSONObject(i);
                                String backupTimeStr = data.optString("time", "");
                                if (backupTimeStr != null && !backupTimeStr.isEmpty()) {
                                    long backupTime;
                                    try {
                                        // Parsing as a double and then casting accepts fractional
                                        // text; for example "1500.75" becomes 1500.
                                        backupTime = (long) Double.parseDouble(backupTimeStr);
                                    } catch (NumberFormatException e) {
                                        NCMLogger.DCLog("[NCMDeviceDataCollector] : Invalid backup time '" + backupTimeStr + "' for deviceId : " + deviceId, e);
                                        continue;
                                    }
                                    int versionId = data.optInt("version_id", -1);
                                    if (versionId < 0) {
                                        NCMLogger.DCLog("[NCMDeviceDataCollector] : Missing version_id for config entry : " + data);
                                        continue;
                                    }
                                    // A non-negative difference means the backup happened at or
                                    // after this cycle's collection time. For example, backup
                                    // 10000 against collection 9000 gives 1000 and is included,
                                    // while backup 8000 gives -1000 and is skipped unless the
                                    // device is new or this is the first collection.
                                    long timeDiff = backupTime - collectionTime;
                                    NCMLogger.DCLog("[NCMDeviceDataCollector] : Config Version : " + versionId + " | TimeDiff: " + timeDiff + " | backupTime: " + new Date(backupTime));

                                    if (timeDiff >= 0 || isNewDevice || isFirstDC) {
                                        JSONObject configData = client.getConfigFileDetails(versionId);
                                        // With org.json, putting a null value removes the key, so
                                        // an entry whose details came back null is kept without a
                                        // configData field.
                                        data.put("configData", configData);
                                        NCMLogger.DCLog("[NCMDeviceDataCollector] : configData : " + (configData != null ? "Length: " + configData.length() : "null"));
                                        configFiles.put(data);
                                    }
                                } else {
                                    NCMLogger.DCLog("[NCMDeviceDataCollector] : Missing backup time for config entry : " + data);
                                }
                            }
                        }
                    } else {
                        NCMLogger.DCLog("[NCMDeviceDataCollector] : Config query response is empty for deviceId : " + deviceId);
                    }
                }

                // configFiles is attached only on the last branch, so files gathered for a new
                // device are not sent when backupStatus is false.
                if (!backupStatus) {
                    NCMLogger.DCLog("[NCMDeviceDataCollector] : Config Backup Operation Failed");
                } else if (configFiles.isEmpty()) {
                    NCMLogger.DCLog("[NCMDeviceDataCollector] : No new Config Files found");
                } else {
                    NCMLogger.DCLog("[NCMDeviceDataCollector] : New Config Files found : " + configFiles.length());
                    finalDCData.put("configFiles", configFiles);
                }

                JSONObject deviceSummary = client.getDeviceSummary(deviceId);
                if (deviceSummary == null) {
                    NCMLogger.DCLog("[NCMDeviceDataCollector] : Device summary is null for deviceId : " + deviceId);
                } else {
                    // The full summary goes to the general log only when the backup failed.
                    if (!backupStatus)
                        NCMLogger.log("NCM device Summary : " + deviceSummary);
                    JSONObject confDetails = deviceSummary.optJSONObject("confDetails");
                    if (confDetails != null) {
                        JSONObject baseRunninConflict = confDetails.optJSONObject("baseRunninConflict");
                        JSONObject startupRunninConflict = confDetails.optJSONObject("startupRunninConflict");
                        // The flag is inverted. A reported conflict of true gives 0, while false
                        // or a missing section gives 1, so 1 means no conflict reported.
                        // startupRunningConflict works the same way.
                        int baselineRunningConflict = (baseRunninConflict != null ? (baseRunninConflict.optBoolean("conflict") ? 0 : 1) : 1);
                        int startupRunningConflict = (startupRunninConflict != null ? (startupRunninConflict.optBoolean("conflict") ? 0 : 1) : 1);
                        deviceDataJson.put("backupStatus", (backupStatus ? 1 : 0));
                        deviceDataJson.put("startupRunningConflictStatus", startupRunningConflict);
                        deviceDataJson.put("baselineRunningConflictStatus", baselineRunningConflict);
                    }
                    JSONObject deviceDetails = deviceSummary.optJSONObject("devDetails");
                    if (deviceDetails != null) {
                        // A HostName from the summary replaces the configured device name. If it
                        // is absent, the configured name is kept.
                        hostName = deviceDetails.optString("HostName", hostName);
                        deviceDataJson.put("seriesNo", deviceDetails.optString("Series", ""));
                        deviceDataJson.put("modelNo", deviceDetails.optString("Model", ""));
                        deviceDataJson.put("OSType", deviceDetails.optString("OSType", ""));
                        deviceDataJson.put("OSVersion", deviceDetails.optString("OSVersion", ""));
                        deviceDataJson.put("EOSaleDate", deviceDetails.optString("ENDOFSALEDATE", ""));
                        deviceDataJson.put("EOSupportDate", deviceDetails.optString("ENDOFSUPPORTDATE", ""));
                        deviceDataJson.put("credentialValidity", deviceDetails.optBoolean("CredentialValidity", false));
                        deviceDataJson.put("serialNo", deviceDetails.optString("SerialNo", ""));
                    }
                    JSONArray hardwareData = deviceSummary.optJSONArray("HardwareValue");
                    if (hardwareData != null) {
                        for (int i = 0; i < hardwareData.length(); i++) {
                            JSONObject hardware = hardwareData.getJSONObject(i);
                            // Entries without "key", and keys absent from HARDWARE_DATA_KEYS, are
                            // skipped. Matches are stored under the mapped name.
                            // getString("value") throws when the value is missing, and the outer
                            // catch then ends the whole collection before any file is written.
                            if (hardware.has("key")){
                                String key = hardware.getString("key");
                                if (NCMConstants.HARDWARE_DATA_KEYS.containsKey(key)) {
                                    deviceDataJson.put(NCMConstants.HARDWARE_DATA_KEYS.get(key), hardware.getString("value"));
                                }
                            }
                        }
                    }
                }
                JSONObject lastOperation = client.getLastOperationData(deviceId);
                if (lastOperation != null) {
                    // Every last-operation key is copied as a string into deviceDataJson,
                    // overwriting any earlier field of the same name.
                    Iterator<String> itr = lastOperation.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        if (key.equals("oper_message")) {
                            String failureMessage = lastOperation.optString(key);
                            // A last message listed in FAILURE_MESSAGES triggers a credential
                            // save-and-test for this resource, and its ERROR_CODE is recorded as
                            // save_and_test_result.
                            if (NCMConstants.FAILURE_MESSAGES.contains(failureMessage)) {
                                Map<String, String> paramMap = new HashMap<>();
                                paramMap.put("BACKUP_STATUS", "true");
                                paramMap.put("RESOURCEID", String.valueOf(deviceId));
                                String associateString = client.saveAndTestNcmCredential(paramMap);
                                NCMLogger.log("NCM Save and Test result of " + deviceConfig.getDeviceName() + " : " + associateString);
                                if (associateString != null && !associateString.isEmpty()) {
                                    // A non-empty response that is not valid JSON throws here and
                                    // is caught by the outer handler, so no file is written for
                                    // this run.
                                    JSONObject associateObj = new JSONObject(associateString);
                                    deviceDataJson.put("save_and_test_result", associateObj.optString("ERROR_CODE"));
                                } else {
                                    NCMLogger.DCLog("[NCMDeviceDataCollector] : saveAndTest response is not JSON for device : " + deviceConfig.getDeviceName() + " | response : " + associateString);
                                }
                            }
                        }
                        deviceDataJson.put(key, lastOperation.optString(key));
                    }
                } else {
                    NCMLogger.DCLog("No last operation found");
                }
            }

            if (scheduleId != null)
                deviceDataJson.put("scheduleId", scheduleId + "-" + this.collectionTime);
            if (message != null && !message.isEmpty()) {
                finalDCData.put("messageData", message);
                NCMLogger.DCLog("Message data: "+ message);
            }
            NCMLogger.DCLog("Device DC data for : " + deviceConfig + " : " + deviceDataJson);
            NCMLogger.DCLog("Latest Host Name for : " + deviceConfig + " - " + hostName);
            finalDCData.put("deviceDetails", deviceDataJson);
            finalDCData.put("collectionTime", String.valueOf(serverOffsetCTime));
            finalDCData.put("deviceS247Id", deviceConfig.getS247id());
            finalDCData.put("deviceName", hostName);
            finalDCData.put("deviceIP", deviceConfig.getDeviceIP());
            if (zuid != null && !zuid.isEmpty())
                finalDCData.put("zuid", zuid);

            // The path is the S247 id and the offset time joined by an underscore. Two runs for
            // the same device at the same offset time write to the same path.
            String fileName = NCMConstants.BACKUP_FILE_FOLDER_PATH + File.separator + deviceConfig.getS247id() + "_" + serverOffsetCTime;
            NCMLogger.DCLog("[NCMDeviceDataCollector] : NCM DC File Name : " + fileName);

            // The JSON must be on disk before makeZipFile is called, because the zip is built from
            // this file name.
            NetUtils.writeCollectedData(fileName, finalDCData.toString());
            FileUploaderConfig.NCM.makeZipFile(fileName, deviceConfig.getS247id(), serverOffsetCTime, collectionTime, "NCMDC", "NCMDeviceDataCollector");
            NCMLogger.DCLog("-----------------------------------------------NCMDeviceDataCollector-------------------------------------------------------");

        } catch (Exception e) {
            // An exception anywhere above stops the run, and nothing is written if it occurs
            // before the write call.
            NCMLogger.DCLog("[NCMDeviceDataCollector] : Exception :", e);
        } finally {
            // The end marker is logged even on failure, pairing with the begin marker at the start
            // of the method.
            OpmThreadDumpCollector.printThreadCheckLog("NCMDeviceDataCollector ends");
        }

    }

    /**
     * Builds SQL that, for each config file of the resource, takes the highest VERSION_ID and its
     * timestamp converted to epoch milliseconds. The time-zone offset string is spliced in as raw
     * SQL right after that expression, so it must be a valid continuation of it. resourceId is an
     * int, so only digits are concatenated into the filter.
     */
    private String getLatestConfigsQuery(int resourceId) {
        String offset = NetworkObjectHolder.getTZOffset();
        StringBuilder query = new StringBuilder();
        query.append("select NCMRESOURCECONFIGFILE.RESOURCEID, NCMCONFIGFILE.FILE_TYPE, NCMCONFIGFILEVERSION.VERSION_ID,")
                .append(" (EXTRACT(EPOCH from NCMVERSION.TIMESTAMP at time zone 'UTC')*1000) ").append(offset)
                .append(" as TIME ")
                .append(" from NCMRESOURCECONFIGFILE, NCMCONFIGFILE, NCMVERSION, ")
                .append(" (select FILE_ID, MAX(VERSION_ID) AS VERSION_ID from NCMCONFIGFILEVERSION GROUP BY FILE_ID) as NCMCONFIGFILEVERSION")
                .append(" where NCMCONFIGFILE.FILE_ID = NCMRESOURCECONFIGFILE.FILE_ID and NCMCONFIGFILE.FILE_ID = NCMCONFIGFILEVERSION.FILE_ID ")
                .append(" and NCMVERSION.VERSION_ID =  NCMCONFIGFILEVERSION.VERSION_ID ")
                .append(" and NCMRESOURCECONFIGFILE.RESOURCEID = " + resourceId);
        return query.toString();
    }

    @Override
    public void run() {
        doDataCollection();
    }
}
