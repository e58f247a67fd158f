/*
 * Runs one collection cycle for a set of storage devices. It splits each device's child records
 * into those that already have an id (output) and those marked "-1" (discovery). It then schedules
 * a discovery task when needed, writes the output to a timestamped report file and zips the
 * matching files for upload. The legacy constructor reads pre-collected raw data from a
 * StorageMonitoringDCData shared by the threads. The cloud constructor builds a connection config
 * from the device's credential and calls a device-family collector. That path applies metric
 * deltas against the previous poll, kept in a static store shared by every instance. run()
 * dispatches on newDcMode, and both paths end in filterDiscoveryAndDCData.
 */
package com.talrazo.probe.storage.datacollection;

import com.talrazo.probe.netapp.config.DcConfigMetadata;
import com.talrazo.probe.netapp.config.NetAppConfig;
import com.talrazo.probe.netapp.eseries.ESeriesConfig;
import com.talrazo.probe.netapp.eseries.NetAppESeriesDataCollector;
import com.talrazo.probe.netapp.ontap.NetAppOntapDataCollector;
import com.talrazo.probe.netapp.ontap.collector.AbstractPaginatingCollector;
import com.talrazo.probe.netapp.util.DeriveComputer;
import com.talrazo.probe.netapp.util.DeriveStateStore;
import com.talrazo.probe.netapp.util.StorageDcLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.discovery.StorageDiscoveryHandler;
import com.talrazo.probe.storage.sync.StorageCredentialConfig;
import com.talrazo.probe.storage.sync.StorageDeviceConfig;
import com.talrazo.probe.storage.sync.StorageModuleConfig;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageDCUtil;
import com.talrazo.probe.storage.util.StorageLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages data collection for storage devices.
 *
 * Supports two modes:
 *   1. Legacy/Test mode (JSON config) — uses collectedRawData of StorageMonitoringDCData
 *   2. New DC mode (cloud config)     — calls NetAppOntapDataCollector or NetAppESeriesDataCollector directly
 */
public class StorageMonitoringDataCollector implements Runnable {

	/**
	 * Full monitor list in legacy mode; an empty array in new mode.
	 */
	private JSONArray monitorsList;
	/**
	 * Device name to id. The legacy path iterates it; in new mode it holds only this device, so
	 * run() logs just that one.
	 */
	private Map<String, String> activeMonitorsMap;
	/**
	 * Shared raw data, set only by the legacy constructor; null in new mode.
	 */
	private StorageMonitoringDCData dcData;
	private JSONObject formatDcJson;
	/**
	 * Replaced by getMonitorsJsonObject in the legacy constructor; new mode keeps this empty
	 * object.
	 */
	private JSONObject monitorsJsonObject = new JSONObject();
	int dcType;

	private static final String STORAGE_LOG_TEXT = " [ Storage Data Collector ] ";

	// New DC mode fields
	private static final DeriveStateStore DERIVE_STORE = new DeriveStateStore();
	/**
	 * Set only by the cloud-config constructor; the new DC path reads host, type and credential
	 * name from it.
	 */
	private StorageDeviceConfig storageDeviceConfig;
	/**
	 * Chooses the path in startDataCollection; only the cloud constructor sets it true.
	 */
	private boolean newDcMode = false;

	/**
	 * Constructor for legacy/test mode (JSON config).
	 */
	public StorageMonitoringDataCollector(JSONArray monitorsList,
			Map<String, String> activeMonitorsMap,
			StorageMonitoringDCData dcData, int dcType) {
		this.monitorsList = monitorsList;
		this.activeMonitorsMap = activeMonitorsMap;
		this.dcData = dcData;
		this.dcType = dcType;
		// Must run after monitorsList is assigned, because it iterates that list.
		getMonitorsJsonObject();
		this.formatDcJson = StorageDCUtil.getConfigJson().optJSONObject("storage_dc_json_format");
	}

	/**
	 * Constructor for new DC mode (cloud config).
	 */
	public StorageMonitoringDataCollector(StorageDeviceConfig deviceConfig, int dcType) {
		this.storageDeviceConfig = deviceConfig;
		this.dcType = dcType;
		this.newDcMode = true;
		this.monitorsList = new JSONArray();
		this.activeMonitorsMap = new HashMap<>();
		// The value stored is the device's S247 id, not a moid as in legacy mode.
		this.activeMonitorsMap.put(deviceConfig.getDeviceName(), deviceConfig.getS247Id());
		JSONObject configJson = StorageDCUtil.getConfigJson();
		// If the config JSON is absent, formatDcJson stays null instead of throwing.
		this.formatDcJson = configJson != null ? configJson.optJSONObject("storage_dc_json_format") : null;
	}

	@Override
	public void run() {
		long dcStartTime = new Date().getTime();
		StorageLogger.dcLog("Going to start Storage Data Collection Thread for devices : " + activeMonitorsMap);
		startDataCollection();
		StorageLogger.dcLog("Storage Thread for the devices : " + activeMonitorsMap + " completed in "
				+ ((new Date().getTime() - dcStartTime)) + "ms.");
	}

	/**
	 * Indexes monitor entries by deviceName. A later entry with the same name replaces an earlier
	 * one, and an entry without the field lands under the "" key.
	 */
	private void getMonitorsJsonObject() {
		JSONObject json = new JSONObject();
		for (int i = 0; i < this.monitorsList.length(); i++) {
			JSONObject js = this.monitorsList.optJSONObject(i);
			json.put(js.optString("deviceName"), js);
		}
		this.monitorsJsonObject = json;
	}

	private void startDataCollection() {
		if (newDcMode) {
			startDataCollectionNewDc();
		} else {
			startDataCollectionLegacy();
		}
	}

	// ════════════════════════════════════════════════════════════════════════
	// NEW DC PATH — cloud config, leaf DC classes called directly
	// ════════════════════════════════════════════════════════════════════════

	private void startDataCollectionNewDc() {
		// Read debug and latency flags from cloud config
		StorageDcLogger.setDebugEnabled(NetworkObjectHolder.storageDebugLogsEnabled);
		// This is a static field, so the value set here applies to every paginating collector in
		// the process, not only this device.
		AbstractPaginatingCollector.emitLatencyMs = NetworkObjectHolder.storageEmitLatencyMs;

		JSONObject outputJson = new JSONObject();
		JSONObject discoveryObj = new JSONObject();

		String deviceName = storageDeviceConfig.getDeviceName();
		String deviceType = storageDeviceConfig.getType();

		// Look up credentials
		StorageCredentialConfig credential = StorageModuleConfig.getStorageCredentialsConfigMap()
				.get(storageDeviceConfig.getCredential());

		// Without a credential nothing is collected and no report file is written for this device
		// this cycle.
		if (credential == null) {
			StorageLogger.dcLog("No credential found for device: " + deviceName
					+ " (credential name: " + storageDeviceConfig.getCredential() + ")");
			return;
		}

		// Log connection info (type, credential, port, ssl, user — no host/password)
		StorageLogger.dcLog("Device: " + deviceName
				+ " type=" + deviceType
				+ " credential=" + storageDeviceConfig.getCredential()
				+ " port=" + credential.getPortNo()
				+ " ssl=" + credential.getSslStatus()
				+ " user=" + credential.getUserName());

		JSONObject monitorDCData = null;

		// Any exception here, including from the derive steps, returns before the file write, so a
		// failed device produces no report. An unsupported type returns the same way.
		try {
			if (isOntapDeviceType(deviceType)) {
				monitorDCData = collectOntapData(credential);
			} else if (isESeriesDeviceType(deviceType)) {
				monitorDCData = collectESeriesData(credential);
			} else {
				StorageLogger.dcLog("Unsupported device type for new DC: " + deviceType);
				return;
			}
		} catch (Exception e) {
			StorageLogger.dcLog("Exception collecting data for " + deviceName + ": " + e.getMessage());
			e.printStackTrace();
			return;
		}

		// When the collector returns null, outputJson stays empty and "{}" is still written below.
		if (monitorDCData != null) {
			JSONObject processed = filterDiscoveryAndDCData(storageDeviceConfig, monitorDCData, discoveryObj);
			outputJson.put(deviceName, processed);
		}

		// Both paths log the two objects before any scheduling or file output.
		StorageLogger.dcLog("OUTPUT_JSON: " + outputJson);
		StorageLogger.dcLog("DISCOVERY_JSON: " + discoveryObj);

		// Send discovery data if any
		if (!discoveryObj.isEmpty()) {
			// A scheduling failure is only logged, so the report file below is still written.
			try {
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new StorageDiscoveryHandler(discoveryObj), 0, -1);
			} catch (Exception ex) {
				StorageLogger.dcLog("Error in scheduling StorageDiscoveryHandler");
				ex.printStackTrace();
			}
		}

		// Write to file and upload (new_dc mode)
		long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
		// The same collectionTime value forms the file name and is passed as the filterFile
		// argument and the makeZipFile times, so these three calls must stay in step.
		NetUtils.writeCollectedData(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH + File.separator + "storage_details_" + collectionTime,
				outputJson.toString());
		ArrayList<String> fileNames = NetUtils.filterFile(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH, "" + collectionTime, true);
		FileUploaderConfig.STORAGE.makeZipFile(fileNames, collectionTime, collectionTime, StorageConstants.STORAGE_DC_LOG, "[ Storage DC ]");
	}

	/** Returns true if deviceType identifies an ONTAP device (string or numeric). */
	private static boolean isOntapDeviceType(String deviceType) {
		// Exact, case-sensitive match on either the display string or the numeric code "1".
		return "Netapp ONTAP(Cluster)".equals(deviceType) || "1".equals(deviceType);
	}

	/** Returns true if deviceType identifies an E-Series device (string or numeric). */
	private static boolean isESeriesDeviceType(String deviceType) {
		// Same rule as isOntapDeviceType, with the numeric code "2".
		return "NetApp E Series".equals(deviceType) || "2".equals(deviceType);
	}

	/** Normalize SSL status from cloud config ("SSL_CONTEXT"/"Enabled" mean SSL) to boolean. */
	private boolean isSslEnabled(StorageCredentialConfig credential) {
		String ssl = credential.getSslStatus();
		// Missing or empty status means no SSL.
		if (ssl == null || ssl.isEmpty()) {
			return false;
		}
		// Case-insensitive, so "enabled" gives true while "Disabled" or any other value gives
		// false.
		return "SSL_CONTEXT".equalsIgnoreCase(ssl) || "Enabled".equalsIgnoreCase(ssl);
	}

	/**
	 * Collects data from an ONTAP (NetApp) device by calling NetAppOntapDataCollector.
	 */
	private JSONObject collectOntapData(StorageCredentialConfig credential) {
		// The port falls back to 443 when the credential's port is 0 or negative, so a port of 0
		// connects to 443.
		boolean useSsl = isSslEnabled(credential);
		NetAppConfig config = NetAppConfig.builder()
				.host(storageDeviceConfig.getIpAddress())
				.port(credential.getPortNo() > 0 ? credential.getPortNo() : 443)
				.ssl(useSsl)
				.user(credential.getUserName())
				.password(credential.getPassword())
				.debug(NetworkObjectHolder.storageDebugLogsEnabled)
				.build();

		NetAppOntapDataCollector collector = new NetAppOntapDataCollector(config);
		// Overrides are re-parsed from the holder string on every call, so a config change takes
		// effect on the next poll.
		collector.setEnabledModulesOverride(
				DcConfigMetadata.parseEnabledOverrides(
						NetworkObjectHolder.storageNetappEnabledModulesOverride));
		NetAppOntapDataCollector.CollectionBundle bundle = collector.collect();

		// Compute derived metrics from previous snapshot
		String clusterIp = storageDeviceConfig.getIpAddress();
		// Wraps the data under the cluster IP. Because org.json put stores the object itself, the
		// derive steps modify bundle.dcDataOntapJson, which is what gets returned.
		JSONObject wrapped = new JSONObject();
		wrapped.put(clusterIp, bundle.dcDataOntapJson);

		// The store is keyed by IP, so a device's deltas compare against whatever was stored for
		// that IP on the previous poll.
		DeriveStateStore.PollSnapshot prev = DERIVE_STORE.getSnapshot(clusterIp);
		DeriveStateStore.PollSnapshot current = new DeriveStateStore.PollSnapshot();
		// The snapshot is stamped after collect() has finished, not when the poll began.
		current.setTimestampMs(System.currentTimeMillis());
		DeriveComputer.applyDeltas(wrapped, NetAppOntapDataCollector.getMetadata(), prev, current);
		// The current snapshot replaces the old one before postDerive runs, so the next poll diffs
		// against this one.
		DERIVE_STORE.putSnapshot(clusterIp, current);
		NetAppOntapDataCollector.postDerive(wrapped, NetAppOntapDataCollector.getMetadata());

		return bundle.dcDataOntapJson;
	}

	/**
	 * Collects data from an E-Series device by calling NetAppESeriesDataCollector.
	 */
	private JSONObject collectESeriesData(StorageCredentialConfig credential) {
		boolean useSsl = isSslEnabled(credential);
		// Same flow as collectOntapData, with the default port 8443 and the E-Series collector's
		// metadata.
		ESeriesConfig config = ESeriesConfig.builder()
				.host(storageDeviceConfig.getIpAddress())
				.port(credential.getPortNo() > 0 ? credential.getPortNo() : 8443)
				.ssl(useSsl)
				.user(credential.getUserName())
				.password(credential.getPassword())
				.debug(NetworkObjectHolder.storageDebugLogsEnabled)
				.build();

		NetAppESeriesDataCollector collector = new NetAppESeriesDataCollector(config);
		collector.setEnabledModulesOverride(
				DcConfigMetadata.parseEnabledOverrides(
						NetworkObjectHolder.storageNetappEnabledModulesOverride));
		NetAppESeriesDataCollector.CollectionBundle bundle = collector.collect();

		// Compute derived metrics from previous snapshot
		String hostIp = storageDeviceConfig.getIpAddress();
		JSONObject wrapped = new JSONObject();
		// As in collectOntapData, the returned bundle.dcDataJson is the object modified through
		// wrapped.
		wrapped.put(hostIp, bundle.dcDataJson);

		DeriveStateStore.PollSnapshot prev = DERIVE_STORE.getSnapshot(hostIp);
		DeriveStateStore.PollSnapshot current = new DeriveStateStore.PollSnapshot();
		current.setTimestampMs(System.currentTimeMillis());
		DeriveComputer.applyDeltas(wrapped, NetAppESeriesDataCollector.getMetadata(), prev, current);
		DERIVE_STORE.putSnapshot(hostIp, current);
		NetAppESeriesDataCollector.postDerive(wrapped, NetAppESeriesDataCollector.getMetadata());

		return bundle.dcDataJson;
	}

	// ════════════════════════════════════════════════════════════════════════
	// LEGACY/TEST DC PATH — JSON config, uses collectedRawData
	// ════════════════════════════════════════════════════════════════════════

	private void startDataCollectionLegacy() {
		JSONObject outputJson = new JSONObject();
		// Raw data is keyed by device name and shared by all threads that received this dcData.
		JSONObject collectedRawData = dcData.getCollectedRawData();
		JSONObject discoveryObj = new JSONObject();

		// Filter the DC data to output data containing only MOs that are present
		// in OpManager
		this.activeMonitorsMap.forEach((deviceName, moId) -> {
			// A device must appear in both the raw data and the device config map; otherwise it is
			// logged and left out of the output.
			JSONObject monitorDCJson = collectedRawData.optJSONObject(deviceName);

			if (monitorDCJson != null) {
				if (StorageModuleConfig.getStorageDevicesConfigMap().containsKey(deviceName)) {
					StorageDeviceConfig storageDevice = StorageModuleConfig.getStorageDevicesConfigMap().get(deviceName);
					JSONObject processedDCData = filterDiscoveryAndDCData(storageDevice, monitorDCJson, discoveryObj);
					outputJson.put(deviceName, processedDCData);
				} else {
					StorageLogger.dcLog("Device Missing in StorageModuleConfig: " + deviceName);
				}
			} else {
				StorageLogger.dcLog("Device Missing in collectedRawData: " + deviceName);
			}
		});

		StorageLogger.dcLog("OUTPUT_JSON: " + outputJson);
		StorageLogger.dcLog("DISCOVERY_JSON: " + discoveryObj);

		// Send discovery data if any
		if (!discoveryObj.isEmpty()) {
			try {
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new StorageDiscoveryHandler(discoveryObj), 0, -1);
			} catch (Exception ex) {
				StorageLogger.dcLog("Error in scheduling StorageDiscoveryHandler");
				ex.printStackTrace();
			}
		}

		// Write to file and upload (legacy mode)
		NetUtils.writeCollectedData(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH + File.separator + "storage_details_" + dcData.getCollectionTime(),
				outputJson.toString());
		// Legacy mode takes the time from the shared dcData, not the clock.
		ArrayList<String> fileNames = NetUtils.filterFile(StorageConstants.STORAGE_REPORT_FOLDER_FILE_PATH, "" + dcData.getCollectionTime(), true);
		FileUploaderConfig.STORAGE.makeZipFile(fileNames, dcData.getCollectionTime(), dcData.getCollectionTime(), StorageConstants.STORAGE_DC_LOG, "[ Storage DC ]");
	}

	// ════════════════════════════════════════════════════════════════════════
	// SHARED — used by both paths
	// ════════════════════════════════════════════════════════════════════════

	private JSONObject filterDiscoveryAndDCData(StorageDeviceConfig storageDevice, JSONObject monitorDCData, JSONObject finalDiscoveryObj) {
		// For example, take a device whose data is
		// {"monitor_metrics":[{"cpu":5}],"volumes":[{"s247_uid":"v1"},{"s247_uid":"v2"}]}, where
		// v1 maps to "42" and v2 to "-1". The result is {"cpu":5,"volumes":[v1 with s24x7id
		// 42],"monitor_type":..,"s24x7id":..}. finalDiscoveryObj gains this device's name mapped
		// to {"volumes":[v2],"monitor_type":..,"s24x7id":..}.
		JSONObject properDCData = new JSONObject();
		JSONObject objectsForDiscovery = new JSONObject();

		if (monitorDCData != null) {
			// When the test flag is set, the file's contents replace the collected data entirely,
			// but only when collected data was non-null.
			if (NetworkObjectHolder.netAppTestData) {
				monitorDCData = NetUtils.readJSONFromFile(StorageConstants.NETAPP_TEST_DATA);
				StorageLogger.dcLog("Using test data for NetApp: " + monitorDCData);
			}

			// An effectively final copy, needed because the lambda below captures it after
			// monitorDCData may have been reassigned.
			JSONObject finalMonitorDCData = monitorDCData;

			finalMonitorDCData.keys().forEachRemaining(attributeName -> {

				JSONArray dataArray = finalMonitorDCData.optJSONArray(attributeName);
				// Values that are not arrays, or are empty arrays, are dropped; for example, a
				// plain string attribute never reaches the output.
				if (dataArray != null && !dataArray.isEmpty()) {

					if (attributeName.equals("monitor_metrics")) {

						// Only the first element is used, and its keys are flattened into the top
						// level of the output.
						JSONObject monitorMetrics = dataArray.optJSONObject(0);

						if (monitorMetrics != null) {
							monitorMetrics.keys().forEachRemaining(key -> properDCData.put(key, monitorMetrics.get(key)));
						}
					} else {

						for (int itr = 0; itr < dataArray.length(); itr++) {
							JSONObject data = dataArray.optJSONObject(itr);
							if (data != null) {
								String s247Id = storageDevice.getChildS247Id(attributeName, data.optString("s247_uid"));
								// Modifies the input record in place; the id lookup uses its
								// s247_uid, or "" when that field is missing.
								data.put("s24x7id", s247Id);
								// "-1" marks a child object not yet known, so it goes to discovery
								if ("-1".equals(s247Id)) {
									addDataToNewObject(objectsForDiscovery, data, attributeName);
								} else {
									addDataToNewObject(properDCData, data, attributeName);
								}
							}
						}
					}
				}
			});
		}
		// These are written after the loop, so they overwrite any monitor_metrics keys with the
		// same names.
		properDCData.put("monitor_type", storageDevice.getMonitorType());
		properDCData.put("s24x7id", storageDevice.getS247Id());

		// A device adds an entry to the caller's discovery object only when at least one child had
		// id "-1".
		if (!objectsForDiscovery.isEmpty()) {
			objectsForDiscovery.put("monitor_type", storageDevice.getMonitorType());
			objectsForDiscovery.put("s24x7id", storageDevice.getS247Id());
			finalDiscoveryObj.put(storageDevice.getDeviceName(), objectsForDiscovery);
		}

		return properDCData;
	}

	private void addDataToNewObject(JSONObject targetJson, JSONObject data, String attributeName) {
		// Starts a new array the first time an attribute is seen, and stores it back so later
		// calls append to it.
		JSONArray array = targetJson.optJSONArray(attributeName, new JSONArray());
		array.put(data);
		targetJson.put(attributeName, array);
	}
}
