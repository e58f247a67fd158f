/*
 * For one device, looks up its credential by name, pulls data from the device through
 * UcsDataCollector, and splits the returned JSON into data for children that already have an id
 * and children that still need discovery. filterDiscoveryAndDCData builds the output JSON and
 * fills the discovery object passed in by startDataCollection, so that object is only read after
 * the split. Output is keyed by device name and written to a time-stamped file in the report
 * folder, then zipped through the CISCOUCS uploader config. Undiscovered children go to a
 * CiscoUCSDiscoveryHandler on the network scheduler.
 */
package com.talrazo.probe.ciscoucs.datacollection;

import com.talrazo.probe.cisco.ucs.UcsConfig;
import com.talrazo.probe.cisco.ucs.UcsDataCollector;
import com.talrazo.probe.ciscoucs.discovery.CiscoUCSDiscoveryHandler;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSCredentialConfig;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSDeviceConfig;
import com.talrazo.probe.ciscoucs.sync.CiscoUCSModuleConfig;
import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects data for a single CiscoUCS device, splits it into monitor data and
 * objects still to be discovered, and writes the result for upload.
 */
public class CiscoUCSMonitoringDataCollector implements Runnable {

	private CiscoUCSDeviceConfig ciscoUCSDeviceConfig;
	private int dcType=0;

	private static final String CISCOUCS_LOG_TEXT = " [ CiscoUCS Data Collector ] ";

	public CiscoUCSMonitoringDataCollector(CiscoUCSDeviceConfig deviceConfig, int dctype) {
		this.ciscoUCSDeviceConfig = deviceConfig;
		this.dcType = dctype;
	}

	@Override
	public void run() {
		long dcStartTime = new Date().getTime();
		String deviceName = ciscoUCSDeviceConfig.getDeviceName();

		CiscoUCSLogger.dcLog("Going to start CiscoUCS Data Collection Thread for device : " + deviceName);

		startDataCollection();

		CiscoUCSLogger.dcLog("CiscoUCS Thread for the device : " + deviceName + " completed in " +
				(new Date().getTime() - dcStartTime) + "ms.");
	}

	private void startDataCollection() {
		JSONObject outputJson = new JSONObject();
		JSONObject discoveryObj = new JSONObject();

		String deviceName = ciscoUCSDeviceConfig.getDeviceName();
		// The credential is resolved by name from the shared module map; with no match the run
		// ends here, and no file is written or zipped.
		CiscoUCSCredentialConfig credential = CiscoUCSModuleConfig.getCiscoUCSCredentialsConfigMap()
				.get(ciscoUCSDeviceConfig.getCredential());

		if (credential == null) {
			CiscoUCSLogger.dcLog("No credential found for device: " + deviceName + " (credential name: " + ciscoUCSDeviceConfig.getCredential() + ")");
			return;
		}

		CiscoUCSLogger.dcLog("Device: " + deviceName +
				" type=" + ciscoUCSDeviceConfig.getType() +
				" credential=" + ciscoUCSDeviceConfig.getCredential() +
				" port=" + credential.getPortNo() +
				" ssl=" + credential.getSslStatus() +
				" user=" + credential.getUserName());

		JSONObject monitorDCData = null;

		try {
			// Any exception from collection also ends the run before the write step, so a failed
			// device produces no output file for this cycle.
			monitorDCData = collectCiscoUCSData(credential);
		} catch (Exception e) {
			CiscoUCSLogger.dcLog("Exception collecting data for " + deviceName + ": " + e.getMessage());
			CiscoUCSLogger.dcLog("Exception: " + e.getMessage());
			return;
		}

		// With a null result outputJson stays empty, and an empty JSON object is still written and
		// zipped below.
		if (monitorDCData != null) {
			JSONObject processed = filterDiscoveryAndDCData(ciscoUCSDeviceConfig, monitorDCData, discoveryObj);
			outputJson.put(deviceName, processed);
		}

		CiscoUCSLogger.dcLog("OUTPUT_JSON: " + outputJson);
		CiscoUCSLogger.dcLog("DISCOVERY_JSON: " + discoveryObj);

		// Discovery is scheduled only when at least one child came back with the id "-1";
		// otherwise the handler is never created.
		if (!discoveryObj.isEmpty()) {
			try {
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new CiscoUCSDiscoveryHandler(discoveryObj), 0, -1);
			} catch (Exception ex) {
				CiscoUCSLogger.dcLog("Error in scheduling CiscoUCSDiscoveryHandler");
				CiscoUCSLogger.dcLog("Exception: " + ex.getMessage());
			}
		}

		// One time stamp names the written file and is passed to filterFile and makeZipFile, which
		// ties the zip to this run's output.
		long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
		NetUtils.writeCollectedData(CiscoUCSConstants.CISCOUCS_REPORT_FOLDER_FILE_PATH + File.separator
				+ "ciscoucs_details_" + collectionTime, outputJson.toString());
		ArrayList<String> fileNames = NetUtils.filterFile(CiscoUCSConstants.CISCOUCS_REPORT_FOLDER_FILE_PATH, collectionTime + "", true);

		FileUploaderConfig.CISCOUCS.makeZipFile(fileNames, collectionTime, collectionTime,
				CiscoUCSConstants.CISCOUCS_DC_LOG, "[ CiscoUCS DC ]");
	}

	private JSONObject collectCiscoUCSData(CiscoUCSCredentialConfig credential) {
		UcsConfig ucsConfig = UcsConfig.builder()
				.host(ciscoUCSDeviceConfig.getIpAddress())
				.port(credential.getPortNo() > 0 ? credential.getPortNo() : 443)
				.ssl(isSslEnabled(credential.getSslStatus()))
				.user(credential.getUserName())
				.password(credential.getPassword())
				.debug(CiscoUCSLogger.isDebugEnabled())
				.build();

		UcsDataCollector collector = new UcsDataCollector(ucsConfig);
		UcsDataCollector.CollectionBundle bundle = collector.collect();
		return bundle.dcDataJson;
	}

	private static boolean isSslEnabled(String sslStatus) {
		// Missing or empty status counts as enabled; otherwise the trimmed, lower-cased value must
		// be one of four words, so " HTTPS " gives true and "http" or "no" give false.
		if (sslStatus == null || sslStatus.isEmpty()) return true;
		String ssl = sslStatus.trim().toLowerCase();
		return ssl.equals("ssl") || ssl.equals("https") || ssl.equals("true") || ssl.equals("enabled");
	}

	/**
	 * Each array in the collected JSON is routed by attribute name. The first object of
	 * "monitor_metrics" is copied key by key into the top level of the output. For any other
	 * array, each object's "s247_uid" is looked up in the device config under that attribute; an
	 * object whose id comes back "-1" goes to the discovery JSON and any other goes to the output,
	 * both under the same attribute name. Empty arrays and non-array values are dropped.
	 */
	private JSONObject filterDiscoveryAndDCData(CiscoUCSDeviceConfig ciscoUCSDevice,
												JSONObject monitorDCData,
												JSONObject finalDiscoveryObj) {
		JSONObject properDCData = new JSONObject();
		JSONObject objectsForDiscovery = new JSONObject();

		if (monitorDCData != null) {
			JSONObject finalMonitorDCData = monitorDCData;
			finalMonitorDCData.keys().forEachRemaining(attributeName -> {
				JSONArray dataArray = finalMonitorDCData.optJSONArray(attributeName);
				if (dataArray != null && !dataArray.isEmpty()) {
					if (attributeName.equals("monitor_metrics")) {
						// Only the first element of "monitor_metrics" is read; further elements
						// are ignored.
						JSONObject monitorMetrics = dataArray.optJSONObject(0);
						if(monitorMetrics != null){
							monitorMetrics.keys().forEachRemaining(key -> properDCData.put(key, monitorMetrics.get(key)));
						}
					} else {
						for (int itr = 0; itr < dataArray.length(); itr++) {
							JSONObject data = dataArray.optJSONObject(itr);
							if(data != null) {
								// look up the child's s247id; "-1" means it is not discovered yet
								String s247Id = ciscoUCSDevice.getChildS247Id(attributeName, data.optString("s247_uid"));
								// The child object is changed in place, so the id is carried in
								// both the output and the discovery copy.
								data.put("s24x7id", s247Id);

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

		// Set after the loop, so these override any same-named keys copied from "monitor_metrics".
		properDCData.put("monitor_type", ciscoUCSDevice.getMonitorType());
		properDCData.put("s24x7id", ciscoUCSDevice.getS247Id());

		if (!objectsForDiscovery.isEmpty()) {
			// The discovery entry carries the parent's monitor type and id and is keyed by device
			// name, the same way as the output JSON.
			objectsForDiscovery.put("monitor_type", ciscoUCSDevice.getMonitorType());
			objectsForDiscovery.put("s24x7id", ciscoUCSDevice.getS247Id());
			finalDiscoveryObj.put(ciscoUCSDevice.getDeviceName(), objectsForDiscovery);
		}
		return properDCData;
	}

	private void addDataToNewObject(JSONObject targetJson, JSONObject data, String attributeName) {
		// Gets the attribute's array or a new one, appends, and puts it back; the put matters only
		// on the first call, e.g. "blades" absent gives [data], and a second call makes [data,
		// data2].
		JSONArray array = targetJson.optJSONArray(attributeName, new JSONArray());
		array.put(data);
		targetJson.put(attributeName, array);
	}
}
