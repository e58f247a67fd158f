/*
 * Runs one VoIP collection pass. It fetches the VoIP monitor list and keeps the monitors that have
 * a probe id, are not in status 7 and pass the probe-id filter. It then hands them in groups of up
 * to ten to VoipDataCollector, along with the shared config JSON and one VoipDCData built from the
 * list. An empty filter map selects every monitor.
 */
package com.talrazo.probe.voip.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.voip.util.VoipConstants;
import com.talrazo.probe.voip.util.VoipDCUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipDataSender implements Runnable {
	
	/**
	 * Probe-id filter, keyed by probe id with the monitor name as value; it is never null after
	 * construction, and an empty map means no filtering.
	 */
	private Map<String, String> monitorListMap = null;
	
	private int dcType = 0;
	
	private static final String VOIP_LOG_TEXT = " [ VoIP Data Sender ] ";
	
	public VoipDataSender(Map<String, String> monitorsList, int dcType) {
		this.monitorListMap = monitorsList == null ? new HashMap<String, String>() : monitorsList;
		this.dcType = dcType;
	}

	@Override
	public void run() {
		// The heartbeat is stamped before the status check, so it advances even when collection is
		// skipped.
		NetworkPluginHeartBeat.setNetworkThreadTime("isVOIPDCStarted", System.currentTimeMillis());
		if (NetworkObjectHolder.getModuleCurrentStatus()) {
			collectData();
		} else {
			EUMLog.log(VoipConstants.VOIP_DC, VOIP_LOG_TEXT + "Skipping VoIP Data Collection as OPM is down");
		}
	}

	private void collectData() {
		try {
			EUMLog.log(VoipConstants.VOIP_DC, VOIP_LOG_TEXT + "VoIP Data Collection Started for "+ (dcType == 2 ? "all" : monitorListMap) + " Devices");
			
			JSONArray monitorList = getMonitorsList();
			int monitorsCount = monitorList.length();
			
			Map<String, String> activeMonitorsMap = new HashMap<String, String>();
			for (int itr = 0; itr < monitorsCount; itr++) {
				JSONObject monJson = monitorList.optJSONObject(itr);
				String monitorName = monJson.optString("targetDeviceName");
				// Converting with toString lets numeric probe ids match the string keys of the
				// filter; a monitor without statusNum counts as status 1 and is kept.
				String probeId = monJson.opt("probeId") != null ? monJson.opt("probeId").toString() : null;
				String status = monJson.opt("statusNum") != null ? monJson.opt("statusNum").toString() : "1";
				// Example: with a filter holding key 12, a monitor with probeId 12 and statusNum 3
				// is kept, while probeId 15 or statusNum 7 is dropped.
				if (!status.equals("7") && probeId != null && (monitorListMap.isEmpty() || monitorListMap.containsKey(probeId))) {
					activeMonitorsMap.put(probeId, monitorName);
				}
			}
			
			JSONObject DCConfigJson = VoipDCUtil.getConfigJson();
			// Every batch receives this same VoipDCData instance.
			VoipDCData dcData = new VoipDCData(monitorList);
			
			int activeMonitorsCount = activeMonitorsMap.size();
			// Example: 25 active monitors with a per-thread limit of 10 gives 3 slots.
			int threadsToBeUsed = (activeMonitorsCount / NetworkObjectHolder.globalMaxDevicesPerThread) + 1;
			Thread[] thread = new Thread[threadsToBeUsed];
			
			int threadCount = 0;
			Map<String, String> restrictedMonitorsMap = new HashMap<String, String>();
			// Monitors are collected in batches of 10
			for (String key : activeMonitorsMap.keySet()) {
				
				// The size check runs before the put, so a full batch of ten is flushed when the
				// eleventh key arrives; with 25 keys, batches flush at keys 11 and 21 and the last
				// 5 are handled below.
				if (restrictedMonitorsMap.size() >= 10) {
					thread[threadCount] = new Thread(new VoipDataCollector(monitorList, restrictedMonitorsMap, DCConfigJson, dcData, dcType));
					// run() executes on the calling thread, so batches are processed one after
					// another, and the collector has finished before the map it received is
					// cleared and reused.
					thread[threadCount].run();
					threadCount += 1;
					restrictedMonitorsMap.clear();
				}
				restrictedMonitorsMap.put(key, activeMonitorsMap.get(key));
			}
			
			// Handles the last partial batch, if any.
			if (restrictedMonitorsMap.size() > 0) {
				thread[threadCount] = new Thread(new VoipDataCollector(monitorList, restrictedMonitorsMap, DCConfigJson, dcData, dcType));
				thread[threadCount].run();
			}
		} catch (Exception e) {
			// Top level catch method to prevent unhandled exception
		}
	}

	private JSONArray getMonitorsList() {
		JSONArray monitorList = null;
		RestAPIClient client = new RestAPIClient(27);
		Map<String, String> configMap = new HashMap<String, String>();
		configMap.put("monitorType", "voip");
		try {
			String resultString = client.directQueryToOPM(VoipConstants.API_VOIP_LIST_DEVICES, configMap, "GET");
			// An empty reply, or one that does not start as a JSON array, yields null instead of a
			// list.
			if (resultString == null || resultString.isEmpty()) {
				return monitorList;
			}
			if (!resultString.startsWith("[")) {
				return monitorList;
			}
			monitorList = new JSONArray(resultString);
			if (monitorListMap == null) {
				return monitorList;
			}
			JSONArray retList = new JSONArray();
			for (int i = 0; i < monitorList.length(); i++) {
				JSONObject deviceJson = monitorList.getJSONObject(i);
				// The probe id is compared as a string; an empty filter keeps every device.
				if (monitorListMap.containsKey(deviceJson.optString("probeId")) || monitorListMap.isEmpty()) {
					retList.put(deviceJson);
				}
			}
			return retList;
		} catch (Exception ex) {
			EUMLog.log(VoipConstants.VOIP_DC, VOIP_LOG_TEXT + "Exception getting VoIP deviceList");
		}
		return monitorList;
	}
}
