/*
 * Records a heartbeat time, then, if the module status is up, starts one thread per active device
 * in the module config map, each running CiscoUCSMonitoringDataCollector with this sender's
 * dcType. Threads are started and not joined, so run returns while collection is still in
 * progress.
 */
package com.talrazo.probe.ciscoucs.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSDeviceConfig;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSModuleConfig;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts one CiscoUCS data collection thread per active configured device.
 */
public class CiscoUCSMonitoringDataSender implements Runnable {

	private Map<String, String> monitorsListForDC = new HashMap<String, String>();
	private int dcType = 0;

	public CiscoUCSMonitoringDataSender(Map<String, String> monitorsListForDC, int type) {
		// A null map becomes an empty one, so the start log prints "{}" rather than failing.
		this.monitorsListForDC = monitorsListForDC == null ? new HashMap<>() : monitorsListForDC;
		this.dcType = type;
	}

	@Override
	public void run() {
		// Written before the status check, so the heartbeat moves even when collection is skipped.
		NetworkPluginHeartBeat.setNetworkThreadTime("isCiscoUCSDCStarted", System.currentTimeMillis());

		if (NetworkObjectHolder.getModuleCurrentStatus()) {
			collectData();
		} else {
			CiscoUCSLogger.dcLog("Skipping CiscoUCS Monitoring Data Collection as OPM is down");
		}
	}

	private void collectData() {
		// A dcType of 2 logs "all"; any other value logs the map as given.
		CiscoUCSLogger.dcLog("CiscoUCS Data Collection Started for " + (dcType == 2 ? "all" : monitorsListForDC) + " Devices");
		collectDataFromConfig();
	}

	private void collectDataFromConfig() {
		ConcurrentHashMap<String, CiscoUCSDeviceConfig> deviceMap = CiscoUCSModuleConfig.getCiscoUCSDevicesConfigMap();

		if (deviceMap.isEmpty()) {
			CiscoUCSLogger.dcLog("No CiscoUCS devices configured in CiscoUCSModuleConfig");
			return;
		}

		// filter inactive devices
		Map<String, CiscoUCSDeviceConfig> activeDevices = new LinkedHashMap<>();
		// Inactive devices are left out of the map, so they get no thread at all.
		deviceMap.forEach((name, config) -> {
			if (config.isActive()) {
				activeDevices.put(name, config);
			}
		});

		CiscoUCSLogger.dcLog("Starting DC for " + activeDevices.size() + " active device(s)");

		int threadsToBeUsed = activeDevices.size();
		// Sized to the active count; with no active devices the array is empty and no thread
		// starts.
		Thread[] thread = new Thread[threadsToBeUsed];

		int threadCount = 0;
		for (Map.Entry<String, CiscoUCSDeviceConfig> entry : activeDevices.entrySet()) {
			CiscoUCSLogger.dcLog("Starting DC thread for device: " + entry.getKey());
			thread[threadCount] = new Thread(new CiscoUCSMonitoringDataCollector(entry.getValue(), dcType));
			// Each device runs on its own unnamed thread, so a slow device does not delay the
			// others.
			thread[threadCount].start();
			threadCount++;
		}
	}
}
