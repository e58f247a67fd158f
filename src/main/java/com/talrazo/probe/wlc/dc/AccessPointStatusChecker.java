/*
 * Finds access points that are administratively enabled but not operationally up on each active
 * controller and schedules data collection for the monitored ones. run fetches the controller list
 * and the down network device set once, then scheduleDownAPDataCollection handles each controller:
 * getDownAPDevices derives down MACs from polled status data and writes those statuses into the
 * controller's cache, the monitored configs whose MAC is in that set are kept, and they are split
 * into batches, each queued as a collector task. Errors are caught per controller, so one failure
 * does not stop the others.
 */
package com.talrazo.probe.wlc.dc;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.ap.dc.APNetworkDataCollector;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.AccessPointConfigData;
import com.talrazo.probe.wlc.config.WLCDataCache;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AccessPointStatusChecker implements Runnable {
    private static final String LOG_TAG = "[AccessPointStatusChecker] : ";


    @Override
    public void run() {
        try {
            if (!WLCModuleConfig.monitorWLCAsNetwork()) {
                WLCLogger.wlcDcLog(LOG_TAG + "WLC is not being monitored as a network, skipping AP status check.");
                return;
            }

            List<WLCDeviceConfig> wlcDevices = WLCModuleConfig.getActiveDeviceConfigList();
            if (wlcDevices.isEmpty()) {
                WLCLogger.wlcDcLog(LOG_TAG + "No active WLC device found, skipping AP status check.");
                return;
            }

            // Fetched once per run and shared by every controller; membership is tested by device
            // name.
            Set<String> downDevices = WLCUtil.getDownNetworkDevices("WLCDC");

            for (WLCDeviceConfig wlcDevice : wlcDevices) {
                scheduleDownAPDataCollection(wlcDevice, downDevices);
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in AccessPointStatusChecker run.", e);
        }
    }

    private void scheduleDownAPDataCollection(WLCDeviceConfig wlcDevice, Set<String> downDevices) {
        String wlcDeviceName = wlcDevice.getDeviceName();
        try {
            // A null set counts as the controller being up; the flag goes to every batch's
            // collector.
            boolean isWLCDown = downDevices != null && downDevices.contains(wlcDeviceName);
            if (isWLCDown) {
                WLCLogger.wlcDcLog(LOG_TAG + "WLC device : " + wlcDeviceName + " is down, down AP(s) will be collected with isWLCDown set.");
            }
            List<APDeviceConfig> monitoredAPConfigs = wlcDevice.getMonitoredAPDevConfigList();

            if (monitoredAPConfigs == null || monitoredAPConfigs.isEmpty()) {
                WLCLogger.wlcDcLog(LOG_TAG + "No monitored AP found for device : " + wlcDeviceName + ", skipping AP status check.");
                return;
            }

            WLCDataCache deviceCache = WLCDataCache.getInstance(wlcDevice.getDeviceIp());
            Set<String> downAPDevices = getDownAPDevices(wlcDeviceName, deviceCache);

            if (downAPDevices.isEmpty()) {
                WLCLogger.wlcDcLog(LOG_TAG + "No down AP found for device : " + wlcDeviceName + ", skipping down AP data collection.");
                return;
            }

            // Down MACs are in the form produced by getMacFromDecimalInstance and must equal
            // getMacAddress of a monitored config for that AP to be kept.
            List<APDeviceConfig> downAPConfigs = monitoredAPConfigs.stream()
                    .filter(apConfig -> downAPDevices.contains(apConfig.getMacAddress()))
                    .collect(Collectors.toList());

            if (downAPConfigs.isEmpty()) {
                WLCLogger.wlcDcLog(LOG_TAG + "No monitored down AP found for device : " + wlcDeviceName + ", skipping down AP data collection.");
                return;
            }

            int batchSize = NetworkObjectHolder.apDCFileSize;
            // One id per controller per run, shared by all of its batches.
            Long uniqueDCId = System.currentTimeMillis();

            WLCLogger.wlcDcLog(LOG_TAG + "Scheduling down AP data collection for " + downAPConfigs.size() + " AP(s) of device : " + wlcDeviceName + " in batches of " + batchSize);

            // With 25 down APs and a batch size of 10 the ranges are 0_10, 10_20 and 20_25; the
            // last batch holds the remainder.
            for (int batchStart = 0; batchStart < downAPConfigs.size(); batchStart += batchSize) {
                int batchEnd = Math.min(batchStart + batchSize, downAPConfigs.size());
                // Copies the sublist so each collector owns a list independent of downAPConfigs.
                List<APDeviceConfig> batch = new ArrayList<>(downAPConfigs.subList(batchStart, batchEnd));
                String batchRange = batchStart + "_" + batchEnd;

                APNetworkDataCollector apNetworkDataCollector = new APNetworkDataCollector(batch, deviceCache, isWLCDown, downAPDevices, batchRange, uniqueDCId, Collections.emptyMap(), Collections.emptyMap(), true);

                // Looked up per batch; when null, each batch is logged and skipped instead of
                // queued.
                ScheduleManager scheduler = WLCController.getScheduler();
                if (scheduler != null) {
                    scheduler.scheduleTask(apNetworkDataCollector, 0, -1);
                    WLCLogger.wlcDcLog(LOG_TAG + "Data Collection scheduled for [" + batchStart + " - " + batchEnd + "] down AP(s) of device : " + wlcDeviceName);
                } else {
                    WLCLogger.wlcDcLog(LOG_TAG + "Scheduler is null. WLC Module not initialized. Data Collection not scheduled for [" + batchStart + " - " + batchEnd + "] down AP(s) of device : " + wlcDeviceName);
                }
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in scheduleDownAPDataCollection for device : " + wlcDeviceName, e);
        }
    }

    /**
     * Iterates the admin status entries; an exception midway is logged and the APs found so far
     * are returned.
     */
    private Set<String> getDownAPDevices(String wlcDeviceName,WLCDataCache deviceCache) {
        Set<String> downAPDevices = new HashSet<>();
        try {
            Map<String, Object> apAdminStatusPolledData = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.AP_ADMIN_STATUS);
            Map<String, Object> apOperStatusPolledData = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.AP_OPERATIONAL_STATUS);
            for (Map.Entry<String, Object> entry : apAdminStatusPolledData.entrySet()) {
                String apInstance = entry.getKey();
                // Strip the leading dot from the instance, if present
                String macInDecimal = apInstance.startsWith(".") ? apInstance.substring(1) : apInstance;

                // Values are parsed as doubles then truncated, so "1" and "1.0" both give 1.
                int apAdminStatus = Double.valueOf(entry.getValue().toString()).intValue();
                // -1 marks an AP whose operational status was not polled.
                int apOperStatus = Double.valueOf(apOperStatusPolledData.getOrDefault(apInstance, -1).toString()).intValue();

                AccessPointConfigData apConfigData = deviceCache.getAccessPointConfigData(macInDecimal);
                // Admin status is always cached; operational status only when polled, so a missing
                // value leaves the earlier one in place.
                if(apConfigData != null) {
                    apConfigData.setApAdminStatus(apAdminStatus);
                    if(apOperStatus != -1) {
                        apConfigData.setApOperationalStatus(apOperStatus);
                    }
                }
                // Admin 1 with oper 2 counts as down; admin 1 with no oper value, or admin 2 with
                // any oper value, does not.
                if (apAdminStatus == 1 && apOperStatus != -1 && apOperStatus != 1) {
                    downAPDevices.add(WLCUtil.getMacFromDecimalInstance(macInDecimal));
                }
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in getDownAPDevices for device : " + wlcDeviceName, e);
        }
        return downAPDevices;
    }

}
