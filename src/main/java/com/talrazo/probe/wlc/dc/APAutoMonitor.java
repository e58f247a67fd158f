/*
 * Packages a controller's discovered access point MACs, with its address, name and id, into one
 * JSON document, writes it to the data collection folder and passes the file to the access point
 * monitoring uploader's zip step. Runs as a task and writes nothing when the set is null or empty.
 */
package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class APAutoMonitor implements Runnable {

    String wlcIP = null;
    String wlcName = null;
    String s247Id = null;
    WLCDeviceConfig deviceConfig = null;
    Set<String> discoveredAccessPoints = null;
    String dcFileFolder = WLanControllerConstants.WLC_DC_FILE_FOLDER;
    /**
     * Captured once in the constructor and reused in the file name and both time arguments of the
     * zip call, so every write from one instance shares it.
     */
    Long collectionTime = null;

    public APAutoMonitor(String wlcIP, String wlcName, String s247Id, Set<String> discoveredAccessPoints) {
        this.wlcIP = wlcIP;
        this.wlcName = wlcName;
        this.s247Id = s247Id;
        this.discoveredAccessPoints = discoveredAccessPoints;
        this.collectionTime = System.currentTimeMillis();
    }

    public APAutoMonitor(WLCDeviceConfig wlcDeviceConfig, Set<String> discoveredAccessPoints) {
        this(wlcDeviceConfig.getDeviceIp(), wlcDeviceConfig.getDeviceName(), wlcDeviceConfig.getS247Id(), discoveredAccessPoints);
        this.deviceConfig = wlcDeviceConfig;
    }

    @Override
    public void run() {
        if (discoveredAccessPoints != null && !discoveredAccessPoints.isEmpty()) {
            JSONArray discoveredAPs = new JSONArray();
            discoveredAccessPoints.forEach(discoveredAPs::put);
            JSONObject postData = new JSONObject();
            postData.put("wlc_ip_addr", wlcIP);
            postData.put("wlc_name", wlcName);
            postData.put("s24x7_id", s247Id);
            postData.put("discovered_aps", discoveredAPs);
            writeToFile(postData, 1);
        }
    }

    public void writeToFile(JSONObject postData, int itr) {
        try {
            // Name is folder/monitor-ap-<thread id>_<collectionTime>_<itr>.json; run always passes
            // itr 1, so thread id and construction time keep names apart.
            String fileName = dcFileFolder + File.separator + "monitor-ap-" + Thread.currentThread().getId() + "_" + collectionTime + "_" + itr + ".json";
            WLCLogger.wlcDcLog("[AUTO_MONITOR_AP] : Writing data to file : " + fileName);
            NetUtils.writeCollectedData(fileName, postData.toString());
            FileUploaderConfig.MONITOR_APS.makeZipFile(fileName, Thread.currentThread().getId() + "_" + itr, collectionTime, collectionTime, "WLCDC", "[AUTO_MONITOR_AP]");


        } catch (Exception e) {
            // Write or zip failures are logged with the full payload and not rethrown, so the task
            // ends quietly.
            WLCLogger.wlcDcLog("[AUTO_MONITOR_AP] : Error in writing data to file for auto monitoring : " + postData, e);
        }
    }

}
