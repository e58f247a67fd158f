/*
 * Starts a storage collection cycle: it records a heartbeat, decides whether to run, then fans out
 * StorageMonitoringDataCollector threads. In new mode each active device in the config map gets
 * its own thread. In legacy mode it queries RAID monitors and filters them by status and the
 * requested ids. It then shares one StorageMonitoringDCData among threads, each taking at most
 * storageDevicesPerThread devices. Threads are started but never joined, so run() returns before
 * collection finishes.
 */
package com.talrazo.probe.storage.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.sync.StorageDeviceConfig;
import com.talrazo.probe.storage.sync.StorageModuleConfig;
import com.talrazo.probe.storage.util.StorageLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageMonitoringDataSender implements Runnable {

	/**
	 * Restricts the devices collected: legacy filtering matches its keys against moid, while
	 * getMonitorsList matches them against name. Empty means no restriction.
	 */
	private Map<String, String> monitorsListForDC = new HashMap<String, String>();
	private int dcType = 0;

	public StorageMonitoringDataSender(Map<String, String> monitorsListForDC, int type) {
		// Null becomes an empty map, which means no restriction.
		this.monitorsListForDC = monitorsListForDC == null ? new HashMap<String, String>() : monitorsListForDC;
		this.dcType = type;
	}

	@Override
	public void run() {
		// Recorded before the mode check, so the heartbeat updates even when collection is
		// skipped.
		NetworkPluginHeartBeat.setNetworkThreadTime("isStorageDCStarted", System.currentTimeMillis());
		// New mode runs regardless of module status; legacy mode needs getModuleCurrentStatus() to
		// be true.
		if (NetworkObjectHolder.storageAppNewDcEnabled) {
			collectData();
		} else if (NetworkObjectHolder.getModuleCurrentStatus()) {
			collectData();
		} else {
			StorageLogger.dcLog("Skipping Storage Monitoring Data Collection as OPM is down");
		}
	}

	private void collectData() {
		// A dcType of 2 is logged as "all" instead of the map contents.
		StorageLogger.dcLog("Storage Data Collection Started for " + (this.dcType == 2 ? "all" : this.monitorsListForDC) + " Devices");

		if (NetworkObjectHolder.storageAppNewDcEnabled) {
			collectDataNewDc();
		} else {
			collectDataLegacy();
		}
	}

	/**
	 * New DC path — iterates active StorageDeviceConfig entries from cloud config
	 * and starts a StorageMonitoringDataCollector per device.
	 */
	private void collectDataNewDc() {
		ConcurrentHashMap<String, StorageDeviceConfig> deviceMap =
				StorageModuleConfig.getStorageDevicesConfigMap();

		if (deviceMap.isEmpty()) {
			StorageLogger.dcLog("No storage devices configured in StorageModuleConfig");
			return;
		}

		// Keeps only active devices, in the order they were met in the config map.
		Map<String, StorageDeviceConfig> activeDevices = new LinkedHashMap<>();
		deviceMap.forEach((name, config) -> {
			if (config.isActive()) {
				activeDevices.put(name, config);
			}
		});

		StorageLogger.dcLog("New DC: Starting for " + activeDevices.size() + " active device(s)");

		int threadsToBeUsed = activeDevices.size();
		// One thread per active device; the array is sized to fit them exactly.
		Thread[] thread = new Thread[threadsToBeUsed];
		int threadCount = 0;

		for (Map.Entry<String, StorageDeviceConfig> entry : activeDevices.entrySet()) {
			StorageLogger.dcLog("Starting DC thread for device: " + entry.getKey());
			thread[threadCount] = new Thread(new StorageMonitoringDataCollector(entry.getValue(), this.dcType));
			thread[threadCount].start();
			threadCount++;
		}
	}

	/**
	 * Legacy/Test DC path — queries the RAID devices and splits them across collector threads.
	 */
	private void collectDataLegacy() {

		JSONArray monitorsList = this.getMonitorsList();

		Map<String, String> activeMonitorsDeviceNameMoidMap = new HashMap<String, String>();
		for (int itr = 0; itr < monitorsList.length(); itr++) {
			JSONObject monJson = monitorsList.optJSONObject(itr);
			String moId = monJson.optString("moid");
			String deviceName = monJson.optString("name");
			// A row without status counts as "1", so it stays in; status "7" rows are excluded.
			String status = monJson.optString("status", "1");
			if (!status.equals("7") && moId != null && (monitorsListForDC.isEmpty() || monitorsListForDC.containsKey(moId))) {
				activeMonitorsDeviceNameMoidMap.put(deviceName, moId);
			}
		}

		// A single data object shared by every legacy collector thread in this cycle.
		StorageMonitoringDCData dcData = new StorageMonitoringDCData(monitorsList);

		int threadsToBeUsed = activeMonitorsDeviceNameMoidMap.size();

		Thread[] thread = new Thread[threadsToBeUsed];
		int threadCount = 0;
		Map<String, String> restrictedMonitorsMap = new HashMap<String, String>();

		StorageLogger.dcLog("Starting data collection devices per thread : " + NetworkObjectHolder.storageDevicesPerThread);
		for (String key : activeMonitorsDeviceNameMoidMap.keySet()) {

			// The batch is flushed before the next device is added. With a limit of 2 and 5
			// devices, the threads get 2, 2 and then 1 at the end.
			if (restrictedMonitorsMap.size() >= NetworkObjectHolder.storageDevicesPerThread) {
				StorageLogger.dcLog("Starting data collection thread for devices : " + restrictedMonitorsMap);
				thread[threadCount] = new Thread(new StorageMonitoringDataCollector(monitorsList, restrictedMonitorsMap, dcData, this.dcType));
				thread[threadCount].start();
				threadCount++;

				restrictedMonitorsMap = new HashMap<String, String>();
			}

			restrictedMonitorsMap.put(key, activeMonitorsDeviceNameMoidMap.get(key));
		}
		// Starts the remainder batch.
		if (!restrictedMonitorsMap.isEmpty()) {
			thread[threadCount] = new Thread(new StorageMonitoringDataCollector(monitorsList, restrictedMonitorsMap, dcData, this.dcType));
			thread[threadCount].start();

		}
	}

	private JSONArray getMonitorsList() {

		JSONArray monitorList = null;
		RestAPIClient client = new RestAPIClient(35);
		try {
			monitorList = RestAPIClient.parseQueryResult(client
					.submitQuery("SELECT managedobject.name, managedobject.displayname, managedobject.moid, managedobject.managed, managedobject.type, managedobject.status FROM opmanagerobject INNER JOIN managedobject ON opmanagerobject.name=managedobject.name WHERE category='RAID'"));

			// Filters only when a restriction map exists.
			if (this.monitorsListForDC == null) {
				return monitorList;
			}
			JSONArray retList = new JSONArray();
			for (int i = 0; i < monitorList.length(); i++) {
				JSONObject deviceJson = monitorList.getJSONObject(i);
				String deviceName = deviceJson.optString("name");
				// Keeps rows whose non-empty name is a key of monitorsListForDC, or every row when
				// that map is empty.
				if (!deviceName.isEmpty() && (this.monitorsListForDC.containsKey(deviceName)) || this.monitorsListForDC.isEmpty()) {
					retList.put(deviceJson);
				}
			}
			monitorList = retList;
		} catch (Exception ex) {
			// On error it returns whatever monitorList held: null if the query failed, or the
			// unfiltered list if the failure came later.
			StorageLogger.dcLog("Exception getting Storage Monitoring deviceList");
		}
		return monitorList;
	}
}
