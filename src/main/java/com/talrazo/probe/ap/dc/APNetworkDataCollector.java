package com.talrazo.probe.ap.dc;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.wlc.config.AccessPointConfigData;
import com.talrazo.probe.wlc.config.AccessPointStats;
import com.talrazo.probe.wlc.config.WLCDataCache;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;
import com.talrazo.probe.wlc.util.WLanControllerConstants.CISCO_WLC_OIDS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data collection for AP device.
 */
public class APNetworkDataCollector implements Runnable {

	private static final String LOG_TAG = "[APNetworkDataCollector] : ";

	/**
	 * Tracks AP devices (by opmDevName) that currently have a data collection in
	 * progress, so that concurrent collection requests for the same AP are skipped
	 * instead of duplicated.
	 */
	private static final Set<String> DC_IN_PROGRESS_DEVICES = ConcurrentHashMap.newKeySet();

	private enum APStatusValidation {
		UP, DOWN, UNMAPPED, FAILED
	}

	private final List<APDeviceConfig> deviceConfigs;

	private final WLCDataCache deviceCache;

	/**
	 * Taken at construction, not when run starts. Every device in the batch shares this value in
	 * its JSON and file name.
	 */
	private final long collectionTime;

	private final boolean isWLCDown;

	private final Set<String> downAPDevices;

	private final String batchRange;

	private final Long uniqueDCId;

	private final String dcFileFolder = WLanControllerConstants.AP_DC_FILE_FOLDER;

	private final long batchCollectionTime = System.currentTimeMillis();

	private final ArrayList<String> batchFileNames = new ArrayList<>();

	private int deviceSeq = 0;

	private final Map<String, Map<String, Object>> clientMetrics;

	private final Map<String, List<String>> apClientListMap;

	private final boolean triggeredByStatusChecker;

	public APNetworkDataCollector(List<APDeviceConfig> deviceConfigs, WLCDataCache deviceCache, boolean isWLCDown,
								  Set<String> downAPDevices, String batchRange, Long uniqueDCId,
								  Map<String, Map<String, Object>> clientMetrics,
								  Map<String, List<String>> apClientListMap) {
		this(deviceConfigs, deviceCache, isWLCDown, downAPDevices, batchRange, uniqueDCId, clientMetrics,
				apClientListMap, false);
	}

	public APNetworkDataCollector(List<APDeviceConfig> deviceConfigs, WLCDataCache deviceCache, boolean isWLCDown,
								  Set<String> downAPDevices, String batchRange, Long uniqueDCId,
								  Map<String, Map<String, Object>> clientMetrics,
								  Map<String, List<String>> apClientListMap,
								  boolean triggeredByStatusChecker) {
		this.deviceConfigs = deviceConfigs;
		this.deviceCache = deviceCache;
		this.collectionTime = System.currentTimeMillis();
		this.isWLCDown = isWLCDown;
		this.downAPDevices = downAPDevices;
		this.clientMetrics = clientMetrics;
		this.apClientListMap = apClientListMap;
		this.batchRange = batchRange;
		this.uniqueDCId = uniqueDCId;
		this.triggeredByStatusChecker = triggeredByStatusChecker;
		// Creates only the parent of the folder. NetUtils.writeCollectedData is relied on for the
		// rest of the path.
		new File(dcFileFolder).getParentFile().mkdirs();
	}

	@Override
	public void run() {
		Long dcStartTime = System.currentTimeMillis();
		// Built before the null check below, so a null list still logs an empty name list.
		String apNames = deviceConfigs == null ? "" : deviceConfigs.stream()
				.map(APDeviceConfig::getDeviceName)
				.collect(Collectors.joining(", "));
		WLCLogger.apDcLog(LOG_TAG + "AP network data collection started for access points : " + apNames);
		try {
			if (deviceConfigs == null || deviceConfigs.isEmpty()) {
				WLCLogger.apDcLog(LOG_TAG + "No AP device config to collect, skipping AP data collection.");
				return;
			}
			if (deviceCache == null) {
				WLCLogger.apDcLog(LOG_TAG + "Controller cache not found, skipping AP data collection.");
				return;
			}

			// Collect data for every AP device in this batch.
			for (APDeviceConfig config : deviceConfigs) {
				try {
					collectForDevice(config);
				} catch (Exception deviceException) {
					WLCLogger.apDcLog(LOG_TAG + "Exception collecting AP - " + config, deviceException);
				}
			}
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception in AP network data collection.", e);
		} finally {
			// The zip and the completion log happen only when at least one file was written. The
			// thread id matches the one used in each file name.
			if (!batchFileNames.isEmpty()) {
				String batchId = String.valueOf(Thread.currentThread().getId());
				FileUploaderConfig.AP.makeZipFile(batchFileNames, (batchId + "_" + batchRange), batchCollectionTime, uniqueDCId, "APDC", LOG_TAG);
				Long dcEndTime = System.currentTimeMillis();
				WLCLogger.apDcLog(LOG_TAG + "AP network data collection for batch " + batchRange + " completed in " + (dcEndTime - dcStartTime) + " ms.");
			}
		}
	}

	private void collectForDevice(APDeviceConfig config) {
		String deviceName = config.getOpmDevName();
		// Per-device data collection lock : only one in-flight collection is allowed
		// per AP at any point in time. Duplicate requests are skipped.
		if (!DC_IN_PROGRESS_DEVICES.add(deviceName)) {
			WLCLogger.apDcLog(LOG_TAG + "Data collection is already in progress for AP : " + deviceName + ", skipping this data collection request.");
			return;
		}
		JSONObject finalDCData = new JSONObject();
		try {
			// Incremented before any skip, so file sequence numbers can have gaps. It is the only
			// part of the file name that differs between devices in one batch.
			deviceSeq++;
			String macInDecimal = WLCUtil.getMacInDecimal(config.getMacAddress());
			AccessPointConfigData apConfigData = deviceCache.getAccessPointConfigData(macInDecimal);

			if (apConfigData == null) {
				WLCLogger.apDcLog(LOG_TAG + "AP not found in controller cache, marking unavailable - " + config);
				constructUnavailableDeviceResponse(config, finalDCData);
			} else {
				// downAPDevices is matched on the MAC as configured, while the cache lookup uses
				// the decimal form.
				boolean isAPDown = isWLCDown || (downAPDevices != null && downAPDevices.contains(config.getMacAddress()));
				boolean isAPStatusUnknown = (apConfigData.getApAdminStatus() == -1) || (apConfigData.getApOperationalStatus() == -1);
				// Confirm the condition directly over SNMP before reporting the AP down/unmapped,
				// falling back to the polled data when the WLC itself is down.
				if (!isWLCDown && (isAPDown || isAPStatusUnknown)) {
					String validationReason = isAPDown ? "flagged down in polled data" : "status not available in polled data";
					APStatusValidation validation = validateAPStatusViaSnmp(config, apConfigData, validationReason);
					// FAILED skips the AP entirely: no file is written and nothing goes into the
					// batch zip for it.
					if (validation == APStatusValidation.FAILED) {
						WLCLogger.apDcLog(LOG_TAG + "Unable to validate AP status via SNMP, skipping data collection for AP - " + config);
						return;
					}
					// UNMAPPED writes a file only when the polled status was unknown. An AP
					// flagged down but missing on the controller is skipped with no file. Both
					// returns still release the lock in the finally below.
					if (validation == APStatusValidation.UNMAPPED) {
						if (isAPStatusUnknown) {
							WLCLogger.apDcLog(LOG_TAG + "AP status unknown in polled data and not found on controller via SNMP, reporting as unmapped - " + config);
							constructUnmappedDeviceResponse(config, apConfigData, finalDCData);
							writeToFile(config, finalDCData);
							return;
						}
						WLCLogger.apDcLog(LOG_TAG + "AP flagged down in polled data but not found on controller via SNMP, skipping data collection for AP - " + config);
						return;
					}
					// An SNMP result of UP clears a down flag from the polled data.
					isAPDown = (validation == APStatusValidation.DOWN);
				}
				finalDCData.put("s247_id", config.getS247Id());
				finalDCData.put("ip_addr", apConfigData.getIpAddress());
				// host_name carries the IP address here, while the unavailable response uses the
				// device name.
				finalDCData.put("host_name", apConfigData.getIpAddress());
				finalDCData.put("collectionTime", String.valueOf(collectionTime));
				collectAPConfigData(apConfigData, finalDCData);
				collectMetricData(config, apConfigData, isAPDown, finalDCData);
			}
			// The helpers catch their own exceptions, so a partly filled JSON is still written
			// here.
			writeToFile(config, finalDCData);
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in collectForDevice for - " + config, e);
		} finally {
			DC_IN_PROGRESS_DEVICES.remove(deviceName);
		}
	}

	/**
	 * Confirms, over SNMP, whether the AP is down or no longer known to the controller.
	 * The AP admin/operational status is read via a SNMP GET against its WLC. The values
	 * obtained are cached into the AP config data as well.
	 *
	 * @param config AP Device configuration.
	 * @param apConfigData Cached AP config data.
	 * @param validationReason Human readable reason used only for logging.
	 * @return {@link APStatusValidation#UP} when the AP is confirmed on the controller,
	 * {@link APStatusValidation#DOWN} when the AP is confirmed down,
	 * {@link APStatusValidation#UNMAPPED} when the controller no longer knows the AP,
	 * or {@link APStatusValidation#FAILED} when the status could not be confirmed.
	 */
	private APStatusValidation validateAPStatusViaSnmp(APDeviceConfig config, AccessPointConfigData apConfigData, String validationReason) {
		try {
			String wlcDeviceName = apConfigData.getWLCDeviceName();
			if (wlcDeviceName == null || wlcDeviceName.isEmpty()) {
				wlcDeviceName = config.getWLCDevName();
			}
			WLCLogger.apDcLog(LOG_TAG + "AP is " + validationReason + ", validating status via SNMP GET on WLC : " + wlcDeviceName + " for AP - " + config);
			Map<CISCO_WLC_OIDS, Integer> statusValues = WLCUtil.getAPStatusViaSnmp(wlcDeviceName, config,
					CISCO_WLC_OIDS.AP_ADMIN_STATUS, CISCO_WLC_OIDS.AP_OPERATIONAL_STATUS);
			if (statusValues == null) {
				WLCLogger.apDcLog(LOG_TAG + "SNMP status validation failed for AP - " + config);
				return APStatusValidation.FAILED;
			}
			if (statusValues.isEmpty()) {
				WLCLogger.apDcLog(LOG_TAG + "SNMP status validation found no such AP on WLC : " + wlcDeviceName + " for AP - " + config);
				return APStatusValidation.UNMAPPED;
			}
			// A non-empty map that lacks either key makes this unboxing throw a
			// NullPointerException. The catch below turns that into FAILED.
			int adminStatus = statusValues.get(CISCO_WLC_OIDS.AP_ADMIN_STATUS);
			int operationalStatus = statusValues.get(CISCO_WLC_OIDS.AP_OPERATIONAL_STATUS);
			apConfigData.setApAdminStatus(adminStatus);
			apConfigData.setApOperationalStatus(operationalStatus);
			// Only admin 1 with operational other than 1 counts as down. An AP whose admin status
			// is not 1 is reported UP. For example, admin 2 with operational 2 gives UP.
			boolean isAPDown = (adminStatus == 1 && operationalStatus != 1);
			WLCLogger.apDcLog(LOG_TAG + "SNMP validated AP admin status : " + adminStatus + ", operational status : " + operationalStatus + " (" + (isAPDown ? "down" : "up") + ") for AP - " + config);
			return isAPDown ? APStatusValidation.DOWN : APStatusValidation.UP;
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception in validateAPStatusViaSnmp for AP - " + config, e);
			return APStatusValidation.FAILED;
		}
	}

	/**
	 * Constructs the data for a AP device that is present in the controller cache but no
	 * longer known to the controller itself, reporting it as unmapped with the
	 * disassociated reason.
	 *
	 * @param config AP Device configuration.
	 * @param apConfigData AP Config data
	 * @param finalDCData Final data collection JSON object
	 */
	private void constructUnmappedDeviceResponse(APDeviceConfig config, AccessPointConfigData apConfigData, JSONObject finalDCData) {
		try {
			finalDCData.put("s247_id", config.getS247Id());
			finalDCData.put("ip_addr", apConfigData.getIpAddress());
			finalDCData.put("host_name", apConfigData.getIpAddress());
			finalDCData.put("collectionTime", String.valueOf(collectionTime));

			JSONObject apMetrics = new JSONObject();
			apMetrics.put("ap_unmapped", 1);
			apMetrics.put("reason", "cl.wlc.ap.disassociated.desc");
			finalDCData.put("ap_metrics", apMetrics);
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in constructUnmappedDeviceResponse for AP - " + config, e);
		}
	}

	/**
	 * Collect AP configuration data
	 * @param apConfigData AP Config data
	 * @param finalDCData Final data collection JSON object
	 */
	private void collectAPConfigData(AccessPointConfigData apConfigData, JSONObject finalDCData) {
		try {
			finalDCData.put("ap_config", apConfigData.getAPConfigData());
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in collectAPConfigData for AccessPoint : " + apConfigData, e);
		}
	}

	/**
	 * Collect AP metric data.
	 * @param config AP Device configuration.
	 * @param apConfigData AP config data
	 * @param finalDCData Final data collection JSON object
	 */
	private void collectMetricData(APDeviceConfig config, AccessPointConfigData apConfigData, boolean isAPDown, JSONObject finalDCData) {
		try {
			JSONObject apMetrics = new JSONObject();
			if (isAPDown) {
				WLCLogger.apDcLog(LOG_TAG + "AP Device is down - " + config);
			}

			AccessPointStats apStats = apConfigData.getStats();
			double totalUsage = apStats.getTxUsage() + apStats.getRxUsage();

			// Only exactly 1 maps to 1, so an uncollected -1 is reported as 0.
			apMetrics.put("admin_status", (apConfigData.getApAdminStatus() == 1) ? 1 : 0);
			int apOperationalStatus = apConfigData.getApOperationalStatus();
			if (isAPDown) {
				apMetrics.put("operational_status", 0);
				apMetrics.put("reason", isWLCDown ? "cl.wlc.down" : "cl.ap.operational.status.down");
			} else if (apOperationalStatus != -1) {
				// An operational status of -1 means it was not collected, so operational_status is left out.
				apMetrics.put("operational_status", (apOperationalStatus == 1) ? 1 : 0);
			}
			apMetrics.put("total_usage", totalUsage);
			apMetrics.put("client_count", (long) apStats.getClientCount());
			apMetrics.put("response_time", 1);
			finalDCData.put("ap_metrics", apMetrics);

			JSONArray ssidList = collectSSIDData(config, apConfigData);
			finalDCData.put("ssid_list", ssidList);

			JSONArray clientList = collectClientData(config, apConfigData);
			finalDCData.put("client_list", clientList);
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in collectMetricData for Access Point : " + config, e);
		}
	}

	/**
	 * Collect client details from map and convert those details into json.
	 * @param config AP Device configuration.
	 * @param apConfigData AP config data
	 * @return Json array of client list
	 */
	private JSONArray collectClientData(APDeviceConfig config, AccessPointConfigData apConfigData) {
		JSONArray clientList = new JSONArray();
		try {
			// Get client map
			if (this.apClientListMap == null || this.apClientListMap.isEmpty()) {
				WLCLogger.apDcLog(LOG_TAG + "AP client map is empty for - " + config);
				return clientList;
			}

			// Get the list of client Mac addresses connected to this AP
			List<String> apClientsMacInDecimal = this.apClientListMap.get(config.getMacAddress().toLowerCase());
			if (apClientsMacInDecimal == null || apClientsMacInDecimal.isEmpty()) {
				WLCLogger.apDcLog(LOG_TAG + "No clients found for AP - " + config);
				return clientList;
			}

			for (String clientMacInDecimal : apClientsMacInDecimal) {
				try {
					Map<String, Object> clientInstanceDetail = clientMetrics.get(clientMacInDecimal);
					// Clients listed for this AP but absent from clientMetrics are skipped without
					// a log.
					if (clientInstanceDetail == null) {
						continue;
					}
					JSONObject clientDetail = new JSONObject();

					String clientMacAddress = WLCUtil.getMacFromDecimalInstance(clientMacInDecimal);

					clientDetail.put("name", toText(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_NAME.name())));
					clientDetail.put("mac_addr", clientMacAddress);
					clientDetail.put("ip_addr", toText(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_IPADDRESS.name())));
					clientDetail.put("ssid_name", toText(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_SSID.name())));
					clientDetail.put("signal_strength", toInt(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_SNR.name())));
					// The raw value is multiplied by 10. For example, 1234 gives 12340.
					clientDetail.put("duration", toLong(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_CONNECTED_TIME.name())) * 10);
					clientDetail.put("signal_strength_dbm", toDouble(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_SIGNAL_STRENGTH.name())));
					double rxBytes = toDouble(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_RX_BYTES.name()));
					double txBytes = toDouble(clientInstanceDetail.get(CISCO_WLC_OIDS.CLIENT_TX_BYTES.name()));
					// rx and tx are already rounded to two decimals, but the quotient is not. For
					// example, (1500.5 + 1499.5) / 300.0 = 10.0.
					double throughput = (rxBytes+txBytes) / 300.0;
					clientDetail.put("throughput", throughput);
					clientList.put(clientDetail);
				} catch (Exception clientException) {
					WLCLogger.apDcLog(LOG_TAG + "Exception occurred in collectClientData for : " + clientMacInDecimal, clientException);
				}
			}
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occurred in collectClientData", e);
		}
		return clientList;
	}

	/**
	 * A missing value becomes an empty string rather than null in the JSON.
	 */
	private static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Numbers go through intValue, so a Long wraps. Text is parsed as a double and truncated, so
	 * "12.9" gives 12. Text too large saturates at Integer.MAX_VALUE, and non-numeric text gives
	 * 0.
	 */
	private static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occurred in toInt while parsing it to Integer. Returning 0", e);
			return 0;
		}
	}

	/**
	 * Same rules as toInt at long width. For example, "99.7" gives 99.
	 */
	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null) {
			return 0L;
		}
		try {
			return (long) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occurred in toLong while parsing it to Long. Returning 0", e);
			return 0L;
		}
	}

	private static double toDouble(Object value) {
		double parsedValue;
		if (value instanceof Number) {
			parsedValue = ((Number) value).doubleValue();
		} else {
			if (value == null) {
				return 0.0;
			}
			try {
				parsedValue = Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				WLCLogger.apDcLog(LOG_TAG + "Exception occurred in toDouble while parsing it to Double. Returning 0", e);
				return 0.0;
			}
		}
		// Rounds to two decimals, half up. For example, 3.14159 gives 3.14. NaN comes out as 0.0,
		// because Math.round(NaN) is 0.
		return Math.round(parsedValue * 100.0) / 100.0;
	}

	/**
	 * Collect SSID details.
	 * @param config AP Device configuration.
	 * @param apConfigData AP config data
	 * @return Json array of SSID list
	 */
	private JSONArray collectSSIDData(APDeviceConfig config, AccessPointConfigData apConfigData) {
		JSONArray ssidList = new JSONArray();
		try {
			AccessPointStats apStats = apConfigData.getStats();
			// A null SSID list throws here, and an empty array is returned.
			for (String ssidName : apStats.getBroadcastingSSIDList()) {
				JSONObject ssidDCData = new JSONObject();
				ssidDCData.put("name", ssidName);
				JSONObject ssidConfig = config.getSSIDConfig(ssidName);
				// SSIDs with no config carry this literal key.
				String s247Key = "S247NEW";
				if (ssidConfig != null) {
					// getString throws when s247id is missing. The catch sits outside the loop, so
					// the SSIDs after that one are dropped and only those already added are
					// returned.
					s247Key = ssidConfig.getString("s247id");
				}
				ssidDCData.put("s247_id", s247Key);
				ssidDCData.put("ssid_client_count", apStats.getWLanClientCount(ssidName));
				ssidDCData.put("ssid_usage", apStats.getWLanUsage(ssidName));
				ssidList.put(ssidDCData);
			}
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in collectSSIDData for Access Point : " + config, e);
		}
		return ssidList;
	}

	/**
	 * Make AP device as unavailable
	 * @param config AP Device configuration.
	 * @param finalDCData Final data collection JSON object
	 */
	private void constructUnavailableDeviceResponse(APDeviceConfig config, JSONObject finalDCData) {
		try {
			finalDCData.put("s247_id", config.getS247Id());
			// The AP has no cache entry, so the address and name come from the config.
			finalDCData.put("ip_addr", config.getIpAddress());
			finalDCData.put("host_name", config.getDeviceName());
			finalDCData.put("collectionTime", String.valueOf(collectionTime));

			JSONObject apMetrics = new JSONObject();
			// A status-checker run reports a missing AP as down rather than unmapped.
			if (triggeredByStatusChecker) {
				// Triggered by the status checker : report the AP as down with a reason text,
				// with operational status 0 (down).
				apMetrics.put("admin_status", 1);
				apMetrics.put("operational_status", 0);
				apMetrics.put("reason", "cl.ap.operational.status.down");
			} else {
				apMetrics.put("ap_unmapped", 1);
				apMetrics.put("reason", "cl.wlc.ap.disassociated.desc");
			}
			finalDCData.put("ap_metrics", apMetrics);
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Exception occured in constructUnavailableDeviceResponse", e);
		}
	}

	/**
	 * Store collected AP device data into file.
	 * @param config AP Device configuration.
	 * @param finalDCData Final AP data collection JSON.
	 */
	private void writeToFile(APDeviceConfig config, JSONObject finalDCData) {
		try {
			// Thread id, sequence and construction time keep names unique. For example, thread 42,
			// third device, collectionTime 1000 gives ap-data-42_3_1000.json.
			String fileId = Thread.currentThread().getId() + "_" + deviceSeq;
			String fileName = dcFileFolder + File.separator + "ap-data-" + fileId + "_" + collectionTime + ".json";
			WLCLogger.apDcLog(LOG_TAG + "Writing data to file : " + fileName);
			NetUtils.writeCollectedData(fileName, finalDCData.toString());
			// Only files that were written successfully are added, so a failed write is left out
			// of the zip.
			batchFileNames.add(fileName);
		} catch (Exception e) {
			WLCLogger.apDcLog(LOG_TAG + "Error in writing data to file for device : " + config, e);
		}
	}
}
