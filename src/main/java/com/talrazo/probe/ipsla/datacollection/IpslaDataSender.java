/*
 * Runs one IPSLA collection cycle when the module status is up. It clears the shared output in
 * IpslaDCData, collects every type in IpslaMonTypes, then writes the output to a file named with
 * the server offset time and zips it. For each type, collectData fetches that type's monitors and
 * keeps the active ones. It then builds an IpslaDCData that gathers their raw data and hands them
 * in batches to IpslaDataCollector, which fills the output.
 */
package com.talrazo.probe.ipsla.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipsla.util.IpslaConstants;
import com.talrazo.probe.ipsla.util.IpslaDCUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IpslaDataSender implements Runnable {

    private Map<String, String> monitorListMap = null;
    private int dcType = 0;
    private static final String IPSLA_LOG_TEXT = " [ IPSLA Data Sender ] ";

    /**
     * A null map becomes empty, which every filter below treats as no restriction. dcType is only
     * logged and passed to each collector.
     */
    public IpslaDataSender(Map<String, String> monitorsList, int dcType) {
        this.monitorListMap = monitorsList == null ? new HashMap<>() : monitorsList;
        this.dcType = dcType;
    }

    @Override
    public void run() {
        // The heartbeat time is set on every run, even when collection is skipped below.
        NetworkPluginHeartBeat.setNetworkThreadTime("isIPSLADCStarted", System.currentTimeMillis());
        if (NetworkObjectHolder.getModuleCurrentStatus()) {
            long serverOffsetCTime = NetworkObjectHolder.getServerOffsetCTime();
            // The static output must be reset before the loop, because every type and batch adds
            // to the same object. Reading it after the loop gives all types together.
            IpslaDCData.resetOutputDCData();
            for (IpslaConstants.IpslaMonTypes monType : IpslaConstants.IpslaMonTypes.values()) {
                collectData(monType.name());
            }
            JSONObject outputDCData = IpslaDCData.getOutputDCData();
            // Nothing is written or zipped when no monitor produced data.
            if (outputDCData != null && outputDCData.length() > 0) {
                NetUtils.writeCollectedData(IpslaConstants.IPSLA_REPORT_FOLDER_FILE_PATH + File.separator + "ipsla_details_" + serverOffsetCTime, outputDCData.toString());
                IpslaDCUtil.makeZipFile(serverOffsetCTime);
            }
        } else {
            EUMLog.log("IPSLADC", IPSLA_LOG_TEXT + "Skipping IPSLA Data Collection as OPM is down");
        }
    }

    private void collectData(String monitorType) {
        try {
            EUMLog.log("IPSLADC", IPSLA_LOG_TEXT + "IPSLA Data Collection Started for " + (this.dcType == 2 ? "all" : this.monitorListMap) + " Devices");
            JSONArray monitorList = getMonitorsList(monitorType);
            int monitorsCount = monitorList.length();
            Map<String, String> activeMonitorsMap = new HashMap<>();
            for (int itr = 0; itr < monitorsCount; itr++) {
                JSONObject monJson = monitorList.optJSONObject(itr);
                String monitorName = monJson.optString("targetDeviceName");
                // A missing probeId drops the monitor. A missing statusNum counts as "1", so only
                // an explicit "7" excludes a monitor by status.
                String probeId = monJson.opt("probeId") != null ? monJson.opt("probeId").toString() : null;
                String status = monJson.opt("statusNum") != null ? monJson.opt("statusNum").toString() : "1";

                if (!status.equals("7") && probeId != null && (this.monitorListMap.isEmpty() || this.monitorListMap.containsKey(probeId))) {
                    activeMonitorsMap.put(probeId, monitorName);
                }
            }

            JSONObject dcConfigJson = IpslaDCUtil.getConfigJson();
            // The IpslaDCData constructor performs the whole raw collection for this type, so it
            // runs once here before any batch reads its data.
            IpslaDCData dcData = new IpslaDCData(monitorList, monitorType);

            int activeMonitorsCount = activeMonitorsMap.size();
            // Sized one more than the number of full batches: 25 monitors at 10 per thread give 3
            // slots, and so do 20, which use only 2.
            int threadsToBeUsed = (activeMonitorsCount / NetworkObjectHolder.globalMaxDevicesPerThread) + 1;
            Thread thread[] = new Thread[threadsToBeUsed];
            int threadCount = 0;
            Map<String, String> restrictedMonitorsMap = new HashMap<>();
            for (String key : activeMonitorsMap.keySet()) {
                // A batch is flushed at globalMaxDevicesPerThread before the next monitor is added, so
                // 25 monitors with 10 per thread run as batches of 10, 10 and 5.
                if (restrictedMonitorsMap.size() >= NetworkObjectHolder.globalMaxDevicesPerThread) {
                    thread[threadCount] = new Thread(new IpslaDataCollector(monitorList, restrictedMonitorsMap, dcConfigJson, dcData, this.dcType, monitorType));
                    // run() on a Thread object executes on the calling thread, so batches run one
                    // after another. This is also why clearing the shared batch map afterwards
                    // does not affect the collector that just ran.
                    thread[threadCount].run();
                    threadCount++;
                    restrictedMonitorsMap.clear();
                }
                restrictedMonitorsMap.put(key, activeMonitorsMap.get(key));
            }

            if (restrictedMonitorsMap.size() > 0) {
                thread[threadCount] = new Thread(new IpslaDataCollector(monitorList, restrictedMonitorsMap, dcConfigJson, dcData, this.dcType, monitorType));
                thread[threadCount].run();
            }

        } catch (Exception ex) { EUMLog.log("IPSLADC", IPSLA_LOG_TEXT + "IPSLA Data Collection Starter Exception for " + ex.getStackTrace()); }
    }

    private JSONArray getMonitorsList(String monitorType) {
        JSONArray monitorList = null;
        RestAPIClient client = new RestAPIClient(31);
        Map<String, String> configMap = new HashMap<>();
        configMap.put("monitorType", monitorType);
        try {
            String resultString = client.directQueryToOPM("/api/json/admin/getIpslaMonitors", configMap, "GET");
            // Returns null for an empty reply or one that is not a JSON array. collectData then
            // ends in its catch, and that type adds no data.
            if (resultString == null || resultString.isEmpty()) return monitorList;
            if (!resultString.startsWith("[")) return monitorList;
            monitorList = new JSONArray(resultString);
            if(monitorListMap == null) return monitorList;
            JSONArray retList=new JSONArray();

            for (int i = 0; i < monitorList.length(); i++) {
                JSONObject deviceJson = monitorList.getJSONObject(i);
                if (monitorListMap.containsKey(deviceJson.optString("probeId")) || monitorListMap.isEmpty()) {
                    retList.put(deviceJson);
                }
            }

            return retList;
        } catch (Exception ex) { EUMLog.log("IPSLADC", IPSLA_LOG_TEXT + "Exception getting IPSLA deviceList"); }
        // Reached only after an exception: null if the request or the parse failed, otherwise the
        // whole unfiltered array.
        return monitorList;

    }

}
