/*
 * Runs one AP data-collection cycle, either for a single given AP or for every managed AP under
 * the active WLC configs, but only when forced or when HighAvailabilityUtil reports that
 * collection is happening. Inputs shared by the whole cycle are fetched once through WLCApiClient
 * and WLCUtil: complete AP details, removed and down AP sets, and the wireless IP-to-name map. The
 * devices are then split into batches, and each batch goes to an APDeviceDataCollector. Per-WLC
 * RSSI and oper-status data go into maps that all batches share. A single batch runs on the
 * calling thread, while several run on a bounded pool that the cycle waits on.
 */
package com.talrazo.probe.ap.dc;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.util.WLCApiClient;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class APDataCollector implements Runnable {

	/**
	 * Null means every managed AP from the active WLC configs is collected; otherwise only this
	 * device is collected, whatever its managed flag.
	 */
	private APDeviceConfig deviceConfig = null;
	/**
	 * Cleared once a cycle reaches batch collection; triggerStatusUpdate does nothing while it is
	 * still true.
	 */
	private boolean isFirstDC = true;
	/**
	 * When true, collection runs even if HighAvailabilityUtil reports that no data collection is
	 * happening.
	 */
	private boolean forceHADc = false;
	private static final String LOG_TEXT = "[APDataCollector] : ";
	
	public APDataCollector() {
		//NOP
	}
	
	public void setForceHADc(boolean isRedundantPollerDc) {
		this.forceHADc = isRedundantPollerDc;
	}
	
	public APDataCollector(APDeviceConfig deviceConfig) {
		this();
		this.deviceConfig = deviceConfig;
	}
	
	@Override
	public void run() {
		if(forceHADc || HighAvailabilityUtil.isDcHappening()) {
			if(WLCModuleConfig.monitorWLCAsNetwork()) {
				WLCLogger.apDcLog(LOG_TEXT+"WLC monitored as Network. So returning.");
				return;
			}
			
			List<APDeviceConfig> dcDevices = new ArrayList<>();
	
			if(deviceConfig != null) {
				dcDevices.add(deviceConfig);
				WLCLogger.apDcLog(LOG_TEXT+"Data collection started for device : "+deviceConfig);
			} else {
				// partitioningBy always yields both the true and false keys, so the two get calls
				// below return lists, possibly empty, never null.
				Map<Boolean, List<APDeviceConfig>> activeDeviceConfig =  WLCModuleConfig.getActiveDeviceConfigList().stream()
				.map(WLCDeviceConfig::getMonitoredAPDevConfigList)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.collect(Collectors.partitioningBy(APDeviceConfig::isManaged));
				
				dcDevices = activeDeviceConfig.get(true);
	
				List<APDeviceConfig> suspendedDcDevices = activeDeviceConfig.get(false);
				if(!suspendedDcDevices.isEmpty()) {
					WLCLogger.apDcLog(LOG_TEXT+"Skipping DC for suspended AP(s) : "+suspendedDcDevices.stream().map(APDeviceConfig::getOpmDevName).collect(Collectors.joining(", ")));
				}
				
				WLCLogger.apDcLog(LOG_TEXT+"Data collection started for all device.");
			}

			if(dcDevices.isEmpty()) {
				WLCLogger.apDcLog(LOG_TEXT+"No active device found for data collection.");
				return;
			}

			WLCLogger.apDcLog(LOG_TEXT+"Data Collection started for "+dcDevices.size()+" devices.");
			WLCApiClient wlcApiClient = new WLCApiClient(LOG_TEXT, "APDC");
			Map<String, String> wirelessIpNameMap = wlcApiClient.getWirelessIpNameMap();

			Set<String> apNames = dcDevices.stream().map(APDeviceConfig::getOpmDevName).collect(Collectors.toSet());
			// One timestamp identifies the whole cycle and is passed to every batch.
			Long uniqueDCId = System.currentTimeMillis();
			// Fetch details only for the selected APs when there are few of them, otherwise for all APs
			Map<String, JSONObject> apCompleteDetails = wlcApiClient.getAPCompleteDetails(apNames.size() <= 10 ? new ArrayList<>(apNames) : null);
			
			Set<String> removedAPs = WLCUtil.getRemovedAPs(LOG_TEXT, "APDC", null);
			// The set returned by getDownWLCDevices is what is passed on as activeWLCDevices.
			Set<String> activeWLCDevices = WLCUtil.getDownWLCDevices(LOG_TEXT, "APDC");
			Set<String> allDownAPDevices = WLCUtil.getDownAPDevices(null, LOG_TEXT, "APDC");
			// Example: down APs {a, b} and removed APs {b, c} give the intersection {b}, leaving
			// allDownAPDevices as {a}.
			Set<String> downMonitoredRemovedAPs = new HashSet<>(allDownAPDevices);
			downMonitoredRemovedAPs.retainAll(removedAPs);
			if(!downMonitoredRemovedAPs.isEmpty()) {
				allDownAPDevices.removeAll(downMonitoredRemovedAPs);
				WLCLogger.apDcLog(LOG_TEXT+"Removed APs excluded from down AP devices : "+downMonitoredRemovedAPs);
			}
			
			// These maps are shared by all batches and grow as batches are built, so each WLC's
			// data is fetched at most once per cycle.
			Map<String, Map<String, Double>> allRSSIInstanceData = new HashMap<>();
			Map<String, Map<String, Double>> allAPOperStatusInstanceData = new HashMap<>();
			
			int batchSize = NetworkObjectHolder.apDCFileSize;
			
			//Run synchronously when all devices fit into a single batch.
			if(dcDevices.size() <= batchSize) {
				// Example: 8 devices with batchSize 10 run here on the calling thread as batch
				// "1_8", and no pool is created.
				List<APDeviceConfig> dcDeviceConfigList = new ArrayList<>(dcDevices);
				WLCLogger.apDcLog(LOG_TEXT+"Data Collection started for "+dcDevices.size()+" devices.");
				String batchNo = "1_"+dcDevices.size();
				APDeviceDataCollector aPDeviceDataCollector = new APDeviceDataCollector(dcDeviceConfigList, apCompleteDetails, activeWLCDevices, allDownAPDevices, downMonitoredRemovedAPs, getBatchRSSIData(dcDeviceConfigList, allRSSIInstanceData, wirelessIpNameMap), getBatchAPOperStatusData(dcDeviceConfigList, allAPOperStatusInstanceData, wirelessIpNameMap), wirelessIpNameMap, batchNo, uniqueDCId);
				aPDeviceDataCollector.run();
				isFirstDC = false;
				return;
			}
			// Twice the core count, capped at 20: 4 cores give 8 threads, 16 cores give 20.
			int dcThreadCount = Math.min(20, Runtime.getRuntime().availableProcessors() * 2);
			WLCLogger.apDcLog(LOG_TEXT+"Data Collector scheduled with pool size of : "+dcThreadCount);
			ExecutorService executor_APDC = Executors.newFixedThreadPool(dcThreadCount);
			List<Future<?>> dcFutures = new ArrayList<>();
			try {
				int startIndex = 0;
				while (startIndex < dcDevices.size()) {
					// Example: 25 devices with batchSize 10 give batches "0_10", "10_20" and
					// "20_25", the last one shorter.
					int endIndex = Math.min(startIndex+batchSize, dcDevices.size());
					// The sublist is copied so each batch owns a list that is independent of
					// dcDevices.
					List<APDeviceConfig> dcDeviceConfigList = new ArrayList<>(dcDevices.subList(startIndex, endIndex));
					String batchNo = startIndex+"_"+endIndex;
					WLCLogger.apDcLog(LOG_TEXT+"Data Collection started for ["+startIndex+" - "+endIndex+"] devices.");
					APDeviceDataCollector aPDeviceDataCollector = new APDeviceDataCollector(dcDeviceConfigList, apCompleteDetails, activeWLCDevices, allDownAPDevices, downMonitoredRemovedAPs, getBatchRSSIData(dcDeviceConfigList, allRSSIInstanceData, wirelessIpNameMap), getBatchAPOperStatusData(dcDeviceConfigList, allAPOperStatusInstanceData, wirelessIpNameMap), wirelessIpNameMap, batchNo, uniqueDCId);
					dcFutures.add(executor_APDC.submit(aPDeviceDataCollector));
					startIndex += batchSize;
					Thread.sleep(1); // brief pause between batch submissions
				}
	
				for (Future<?> future : dcFutures) {
					try {
						// A failed batch is logged, and the wait moves on to the remaining ones.
						future.get(); //Blocks till the task is completed or throws an exception
					} catch (Exception ex) {
						WLCLogger.apDcLog(LOG_TEXT+"Exception waiting for AP data collection batch", ex);
					}
				}
			} catch (Exception e) {
				// Reached on a failure while submitting, including an interrupted sleep; later
				// batches are not submitted and the wait loop is skipped.
				WLCLogger.apDcLog(LOG_TEXT+"Exception scheduling AP data collection batch", e);
			} finally {
				// shutdown accepts no new tasks but lets batches already submitted finish.
				executor_APDC.shutdown();
				WLCLogger.apDcLog(LOG_TEXT+"Data Collection finished for "+((deviceConfig != null) ? "1 " : "all ")+"device(s).");
			}
			isFirstDC = false;
		} else {
			WLCLogger.apDcLog(LOG_TEXT+"Skipping AP data collection - poller is a passive standby (HA).");
		}
	}
	
	/**
	 * Resolves each AP's WLC to its proper device name and calls getRSSIInstanceData only for
	 * names not yet in rssiRawData; the same map it was given is returned.
	 */
	private Map<String, Map<String, Double>> getBatchRSSIData(List<APDeviceConfig> batchData, Map<String, Map<String, Double>> rssiRawData, Map<String, String> wirelessIpNameMap) {
		for (APDeviceConfig apDeviceConfig : batchData) { //Compute the rssi instances
			String wlcProperDevName = WLCUtil.getProperDeviceName(apDeviceConfig.getWLCDevName(), wirelessIpNameMap);
			rssiRawData.computeIfAbsent(wlcProperDevName, wlcProperDevName_lambda -> WLCUtil.getRSSIInstanceData(wlcProperDevName_lambda, LOG_TEXT, "APDC"));
		}
		return rssiRawData;
	}

	/**
	 * Same pattern as getBatchRSSIData, but only for APs whose vendor is a key of
	 * VENDOR_AP_OPER_STATUS_MAP; a null or unlisted vendor is logged and skipped.
	 */
	private Map<String, Map<String, Double>> getBatchAPOperStatusData(List<APDeviceConfig> batchData, Map<String, Map<String, Double>> apOperStatusRawData, Map<String, String> wirelessIpNameMap) {
		for (APDeviceConfig apDeviceConfig : batchData) { //Compute the AP Oper Status instances
			String vendor = apDeviceConfig.getVendor();
			if (vendor != null  && WLanControllerConstants.VENDOR_AP_OPER_STATUS_MAP.containsKey(vendor)) {
				apOperStatusRawData.computeIfAbsent(WLCUtil.getProperDeviceName(apDeviceConfig.getWLCDevName(), wirelessIpNameMap), wlcProperDevName -> WLCUtil.getAPOperStatusInstanceData(wlcProperDevName, LOG_TEXT, "APDC"));
			} else {
				WLCLogger.apDcLog(LOG_TEXT+"AP Oper Status not available for non-cisco vendor : " +vendor);
			}
		}
		return apOperStatusRawData;
	}
	
	/**
	 * It is used to trigger status updating job to WLC for the given AP devices.
	 * @param deviceNames
	 * @param fullPollDevices - devices for which client and SSID data are also requested
	 */
	private void triggerStatusUpdate(Set<String> deviceNames, List<String> fullPollDevices) {
		// Returns at once until some cycle has reached batch collection.
		if(isFirstDC) { 
			//Skipped on the first data collection
			return;
		}
		
		WLCLogger.apDcLog(LOG_TEXT+"triggerStatusUpdate for "+fullPollDevices.size()+" devices.");
		
		WLCApiClient wlcApiClient = new WLCApiClient(LOG_TEXT, "APDC");
		// Requests go one device at a time over a single client, and contains scans the list once
		// for each device.
		for (String deviceName : deviceNames) {
			wlcApiClient.updateDeviceStatus(deviceName);
			if(fullPollDevices.contains(deviceName)) {
				wlcApiClient.getAPClientData(deviceName, true);
				wlcApiClient.getAPSSIDtData(deviceName, true);
			}
		}
		try {
			// Blocks the calling thread for 20 seconds after the requests; an interrupt is caught
			// and only logged.
			Thread.sleep(20000);
		} catch (Exception e){
			WLCLogger.apDcLog(LOG_TEXT+"Exception in triggerStatusUpdate", e);
		}
	}
}
