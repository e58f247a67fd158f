/*
 * Drains the discovered-device and status queues held by DiscoveryProcessor into JSON payloads.
 * Each payload is written to a file that is zipped under the discovery-response upload config.
 * initiateStatusUpdateTask schedules one shared instance every 20 s. Each run takes at most ten
 * devices, groups network and NCM devices by discovery id, and runs again after a short pause
 * while the limit keeps being reached. cancelStatusUpdateTask stops the periodic task when the
 * last discovery ends and then does a final flush.
 */
package com.talrazo.probe.network.discovery;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

class DiscoveryStatusUpdater implements Runnable {

	/**
	 * A single periodic task shared by all discoveries. Null means none is scheduled.
	 */
	private static ScheduledFuture discoveryStatusUpdaterTask = null;

	/**
	 * Every payload is written to this one path before zipping, so writing and zipping are
	 * serialized on the class lock in createZipFile.
	 */
	private final String responseFilePath = NetworkConstants.LOGS_FOLDER + File.separator + "discovery_report" + File.separator + "discoveryResponse.txt";

	protected synchronized static void initiateStatusUpdateTask() {
		try {
			// Only the first call schedules, and later discoveries reuse the running task. A
			// scheduling failure is logged and leaves the field null, so the next call tries
			// again.
			if (discoveryStatusUpdaterTask == null) {
				discoveryStatusUpdaterTask = NetworkObjectHolder.getScheduler().scheduleTask(new DiscoveryStatusUpdater(), 0, 20000);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Exception occurred in updateDiscoveryStatusToServer.");
		}

	}

	protected synchronized static void cancelStatusUpdateTask() {
		// A count of 1 is read as the finishing discovery being the last one. The periodic task is
		// then stopped without interrupting a run in progress, and the direct run afterwards
		// flushes whatever is still queued.
		if (DiscoveryManager.noOfDiscoveriesInProgress() == 1) {
			discoveryStatusUpdaterTask.cancel(false);
			discoveryStatusUpdaterTask = null;
		}
		new DiscoveryStatusUpdater().run();
	}

	public void createZipFile(String response) {
		synchronized (DiscoveryStatusUpdater.class) {
		try {
			boolean writeFlag = NetUtils.writeDataToFile("DiscoveryStatusUpdater", responseFilePath, response.getBytes("UTF-8"));

			// On a failed write the zip step is skipped, and the payload is not retried here.
			if (!writeFlag) {
				EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Exception occurred in creating file with name discoveryResponse.txt");
				return;
			}

			EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : File Created");

			FileUploaderConfig.DISCOVERY_RESPONSE.makeZipFile(responseFilePath, NetworkObjectHolder.getServerOffsetCTime(), System.currentTimeMillis(), "NETWORK",
					"[DiscoveryStatusUpdater]");
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Exception is createZipFile method");
			e.printStackTrace();
		}
		}
	}

	@Override
	public void run() {
		int devicesCount = 0; // Count of devices in 1 send
		// The limit is counted across network, NCM and Netflow devices, taken in that order. For
		// example, with 7 network and 5 NCM devices queued, this run takes all 7 network devices
		// and 3 NCM devices, and the next run takes the other 2.
		final int maxDevicesPerFile = 10; // taking payload of 10 devices.
		JSONObject params = new JSONObject();
		JSONObject groupedDiscoveredNetworkDevices = new JSONObject();
		while (!DiscoveryProcessor.getDiscoveredNetworkDevices().isEmpty() && devicesCount < maxDevicesPerFile) {
			JSONObject device = DiscoveryProcessor.getDiscoveredNetworkDevices().poll();
			// The discoveryId key is removed from the device and used instead as the grouping key.
			String discoveryId = (String) device.remove("discoveryId");

			if (groupedDiscoveredNetworkDevices.has(discoveryId)) {
				groupedDiscoveredNetworkDevices.getJSONArray(discoveryId).put(device);
			} else {
				groupedDiscoveredNetworkDevices.put(discoveryId, new JSONArray().put(device));
			}
			devicesCount++;
		}

		JSONObject groupedDiscoveredNcmDevices = new JSONObject();
		while (!DiscoveryProcessor.getDiscoveredNcmDevices().isEmpty() && devicesCount < maxDevicesPerFile) {
			JSONObject device = DiscoveryProcessor.getDiscoveredNcmDevices().poll();
			String discoveryId = (String) device.remove("discoveryId");

			if (groupedDiscoveredNcmDevices.has(discoveryId)) {
				groupedDiscoveredNcmDevices.getJSONArray(discoveryId).put(device);
			} else {
				groupedDiscoveredNcmDevices.put(discoveryId, new JSONArray().put(device));
			}
			devicesCount++;
		}

		JSONArray groupedDiscoveredNetflowDevices = new JSONArray();
		// Netflow devices are sent as a flat array without grouping.
		while (!DiscoveryProcessor.getDiscoveredNetflowDevices().isEmpty() && devicesCount < maxDevicesPerFile) {
			groupedDiscoveredNetflowDevices.put(DiscoveryProcessor.getDiscoveredNetflowDevices().poll());
			devicesCount++;
		}

		JSONArray discoveryStatusMapArray = new JSONArray();
		
        // Status entries do not add to devicesCount. When fewer than ten devices were taken, this
        // drains the whole status queue; when ten were taken, no status is sent in this run.
        while (!DiscoveryProcessor.getDiscoveryStatusMap().isEmpty() && devicesCount < maxDevicesPerFile) {
        	discoveryStatusMapArray.put(DiscoveryProcessor.getDiscoveryStatusMap().poll());
        }

        // prevent empty object from getting posted to server
        if (!groupedDiscoveredNetworkDevices.isEmpty() || !groupedDiscoveredNcmDevices.isEmpty()
				|| !groupedDiscoveredNetflowDevices.isEmpty() || !discoveryStatusMapArray.isEmpty()) {
        	params.put("discoveryStatus", discoveryStatusMapArray);
        	params.put("discoveredNetworkDevices", groupedDiscoveredNetworkDevices);
        	params.put("discoveredNcmDevices", groupedDiscoveredNcmDevices);
        	params.put("discoveredNetflowDevices", groupedDiscoveredNetflowDevices);
			// Includes the live id-to-report map from DiscoveryManager.
			params.put("discoveryInstanceMap", DiscoveryManager.getDiscoveryInstanceMap());
			EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Discovery response: " + params);
			createZipFile(params.toString());
		}

        // if payload limit is reached, run again to process the pending data
        if (devicesCount >= maxDevicesPerFile) {
        	try{
				// wait for 5 ms before the next run
				Thread.sleep(5);  
			}catch(Exception e) {
				EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Sleep thread interrupted.");
			}
        	EUMLog.log("NETWORK", "[DiscoveryStatusUpdater] : Discovery response file size exceeds the limit. Scheduling the file uploader task again.");
        	// Each extra run adds a stack frame. The chain ends once a run takes fewer than ten
        	// devices.
        	new DiscoveryStatusUpdater().run();
        }
	}
}
