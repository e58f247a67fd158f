/*
 * Finds access points present in each controller's cache but not yet monitored, and writes their
 * MACs per controller as a JSON file for the access point monitoring uploader. run acts only when
 * controllers are monitored as a network and skips controllers whose auto-add setting is off. For
 * the rest it compares cached AP keys against the monitored MAC map and passes any unmonitored
 * ones to sendAutoMonitorTaskData, which builds the payload and hands it to writeToFile.
 */
package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.wlc.config.AccessPointConfigData;
import com.talrazo.probe.wlc.config.WLCDataCache;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoMonitorAccessPointStandalone implements Runnable {
    private static final String LOG_TAG = "[AutoMonitorAccessPointStandalone] : ";

    @Override
    public void run() {
        // The try wraps the whole device loop, so an exception from one controller ends the run
        // for the controllers after it.
        try {

            if (!WLCModuleConfig.monitorWLCAsNetwork()) {
                WLCLogger.log(LOG_TAG + "WLC is not being monitored as a network.");
                return;
            }

            List<WLCDeviceConfig> wlcDevices = WLCModuleConfig.getActiveDeviceConfigList();
            for (WLCDeviceConfig wlcDevice : wlcDevices) {

                if (!wlcDevice.isAutoAddNewAPs()) {
                    WLCLogger.log(LOG_TAG + "Auto monitor access point is disabled for WLC : " + wlcDevice);
                    continue;
                }

                JSONArray discoveredAccessPoints = new JSONArray();
                Map<String, APDeviceConfig> monitoredAccessPoints = wlcDevice.getMonitoredAPMacConfigMap();
                WLCDataCache deviceCache = WLCDataCache.getInstance(wlcDevice.getDeviceIp());
                Map<String, AccessPointConfigData> accessPointCache = deviceCache.getAllLatestAPConfigData();

                deviceCache.getLatestUpdatedTime(accessPointCache);

                for (Map.Entry<String, AccessPointConfigData> cacheEntry : accessPointCache.entrySet()) {
                    String macInDecimal = cacheEntry.getKey();
                    // Cache keys are decimal instances; converting them gives the MAC form by
                    // which the monitored map is keyed.
                    String singlePaddedMac = WLCUtil.getMacFromDecimalInstance(macInDecimal);
                    if (!monitoredAccessPoints.containsKey(singlePaddedMac)) {
                        discoveredAccessPoints.put(singlePaddedMac);
                    }
                }

                // Controllers with no unmonitored APs produce no file.
                if (!discoveredAccessPoints.isEmpty()) {
                    sendAutoMonitorTaskData(wlcDevice.getDeviceName(), wlcDevice.getDeviceIp(), wlcDevice.getS247Id(), discoveredAccessPoints);
                }
            }
        } catch (Exception e) {
            WLCLogger.log(LOG_TAG + "Error in running auto monitor access standalone point task.", e);
        }
    }

    /**
     * Uses the same payload keys as APAutoMonitor, so both paths produce the same document shape.
     */
    public void sendAutoMonitorTaskData(String wlcName, String wlcIP, String s247Id, JSONArray discoveredAccessPoints) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("wlc_ip_addr", wlcIP);
            postData.put("wlc_name", wlcName);
            postData.put("s24x7_id", s247Id);
            postData.put("discovered_aps", discoveredAccessPoints);

            writeToFile(postData, s247Id);
        } catch (Exception e) {
            WLCLogger.log(LOG_TAG + "Error in sendAutoMonitorTaskData.", e);
        }
    }

    public void writeToFile(JSONObject postData, String s247Id) {
        try {
            // Taken at write time, so each call gets its own timestamp, and the controller id in
            // the name separates files one thread writes in the same millisecond.
            long collectionTime = System.currentTimeMillis();
            String fileName = WLanControllerConstants.WLC_DC_FILE_FOLDER + File.separator + "monitor-ap-" + Thread.currentThread().getId() + "_" + collectionTime + "_" + s247Id + ".json";
            WLCLogger.wlcDcLog(LOG_TAG + "Writing data to file : " + fileName);
            NetUtils.writeCollectedData(fileName, postData.toString());
            // Passes the same timestamp as both time arguments and tags the file "WLC", not the
            // "WLCDC" tag used by APAutoMonitor.
            FileUploaderConfig.MONITOR_APS.makeZipFile(fileName, Thread.currentThread().getId() + "_" + s247Id, collectionTime, collectionTime, "WLC", "[AutoMonitorAccessPointStandalone]");
        } catch (Exception e) {
            // Errors are logged with the payload and swallowed, so the catch in
            // sendAutoMonitorTaskData only sees failures while building the JSON.
            WLCLogger.wlcDcLog(LOG_TAG + "Error in writing data to file for auto monitoring : " + postData, e);
        }
    }

}
