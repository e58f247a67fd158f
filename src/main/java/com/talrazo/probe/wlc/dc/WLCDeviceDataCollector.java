/*
 * Collects one wireless LAN controller's configuration, metrics, SSIDs, rogue SSIDs and access
 * points through WLCApiClient and writes them as one JSON record. run() fetches the device detail
 * and summary, fills finalDcData through collectConfigData and then collectMetricsData, and calls
 * writeToFile(), which saves the JSON and hands it to the WLC file uploader. When the detail
 * response has an "error" key, only a record with availability 0 is written. A static set of
 * device names stops two collections of the same device from overlapping. Access points found
 * without a monitored config are then passed to APAutoMonitor on the controller scheduler.
 */
package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCApiClient;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLCDeviceDataCollector implements Runnable {

	/**
	 * Shared by every instance, so the per-device guard works across threads and separate
	 * collector objects.
	 */
	private static final String LOG_TAG = "[WLCDeviceDataCollector] : ";
	/**
	 * Devices with a data collection currently in flight. This guard allows only
	 * one collection per device name at a time.
	 */
	private static final Set<String> DC_IN_PROGRESS_DEVICES = ConcurrentHashMap.newKeySet();
	private final WLCDeviceConfig deviceConfig;
	/**
	 * Taken once in the constructor, so the record's collectionTime and every file name this
	 * instance writes carry the same value.
	 */
	private final Long collectionTime;
	private final WLCApiClient client;
	private final Set<String> downDevices;

	/**
	 * Filled step by step by run() and the collect methods, then serialized by writeToFile(); a
	 * section whose collection throws is simply left out.
	 */
	JSONObject finalDcData = new JSONObject();
	/**
	 * MAC addresses that collectAPData() finds with no monitored access-point config; run() reads
	 * them after writing the file.
	 */
	Set<String> discoveredAccessPoints = new HashSet<>();

	boolean isDeviceDown = false;


	public WLCDeviceDataCollector(WLCDeviceConfig deviceConfig, Set<String> downDevices) {
		this.deviceConfig = deviceConfig;
		collectionTime = System.currentTimeMillis();
		this.downDevices = downDevices;
		client = new WLCApiClient(LOG_TAG, "WLCDC");
		// Create the parent directories of the data folder if they don't exist
		File file = new File(WLanControllerConstants.WLC_DC_FILE_FOLDER);
		// Creates only the directories above the data folder, not the folder itself.
		file.getParentFile().mkdirs();
	}

	@Override
	public void run() {
		String deviceName = deviceConfig.getDeviceName();

		// Skip if a collection is already in flight for this device.
		if (!DC_IN_PROGRESS_DEVICES.add(deviceName)) {
			WLCLogger.wlcDcLog(LOG_TAG+"Data collection is already in progress for device : "+deviceName+", skipping this data collection request.");
			return;
		}

		try {
			String completeDevDtls = client.getDeviceCompleteDetail(deviceName);
			String deviceSummaryDtls = client.getDeviceSummary(deviceName);

			JSONObject deviceDetail = null;
			JSONObject deviceSummary = null;

			try {
				deviceDetail = new JSONObject(completeDevDtls);
				deviceSummary = new JSONObject(deviceSummaryDtls);
			} catch (JSONException je) {
				WLCLogger.wlcDcLog(LOG_TAG+"Error in parsing device details: " + completeDevDtls, je);
				// This early return, like the one for deleted devices, still passes through the
				// finally block, which releases the device name.
				return;
			}

			// Handling for deleted devices in OpManager
			if (deviceDetail.has("error")) {
				WLCLogger.wlcDcLog(LOG_TAG+"Device is not added - " + deviceConfig);
				WLCLogger.wlcDcLog(LOG_TAG+"Device Detail Response for - " + deviceConfig +completeDevDtls);
                constructUnavailableDeviceResponse();
                return;
			}

			// getJSONObject and getString throw when a key is missing; that exception reaches the
			// outer catch and no file is written.
			JSONObject opmdetails = deviceDetail.getJSONObject("opmdetails");

			finalDcData.put("s247_id", deviceConfig.getS247Id());
			finalDcData.put("ip_addr", opmdetails.getString("IPAddress"));
			finalDcData.put("host_name", opmdetails.getString("DNSName"));
			finalDcData.put("collectionTime", String.valueOf(collectionTime));

			// Config data is collected before metrics; each call catches its own errors, so
			// writeToFile() still runs with whatever sections succeeded.
			collectConfigData(deviceDetail, deviceSummary);
			collectMetricsData(deviceSummary);
			writeToFile();

			WLCLogger.wlcDcLog(LOG_TAG+"Is Auto Monitor Access Point enabled : "+deviceConfig.isAutoAddNewAPs());
			// Set only as a side effect of collectAPData(), which runs inside
			// collectMetricsData().
			if(deviceConfig.isAutoAddNewAPs() && !discoveredAccessPoints.isEmpty()) {
				WLCLogger.wlcDcLog(LOG_TAG+"New Access Points discovered for device : "+deviceConfig+" - "+discoveredAccessPoints);
				APAutoMonitor apAutoMonitor = new APAutoMonitor(deviceConfig, discoveredAccessPoints);
				WLCController.getScheduler().scheduleTask(apAutoMonitor, 90000, 0);
			}
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG+"Error in data collection for device : " + deviceConfig, e);
		} finally {
			// Always release the guard so the next collection can run.
			DC_IN_PROGRESS_DEVICES.remove(deviceName);
		}
	}

    /**
     * Builds a minimal record from the stored device config instead of the API response, with
     * wlc_metrics holding only availability 0, and writes it.
     */
    public void constructUnavailableDeviceResponse() {

        try {
            finalDcData.put("s247_id",deviceConfig.getS247Id());
            finalDcData.put("ip_addr", deviceConfig.getDeviceIp());
            finalDcData.put("host_name", deviceConfig.getDeviceName());
            finalDcData.put("collectionTime", String.valueOf(collectionTime));
            JSONObject wlcMetrics = new JSONObject();
            wlcMetrics.put("availability", 0);
            finalDcData.put("wlc_metrics",wlcMetrics);
			writeToFile();
        } catch(Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG+"Exception occurred in constructUnavailableDeviceResponse",e);
        }
    }

    public void writeToFile() {
    	try {
			// Including the thread id separates files written at the same collectionTime by
			// different worker threads.
			String fileName = WLanControllerConstants.WLC_DC_FILE_FOLDER +File.separator+"wlc-data-"+ Thread.currentThread().getId()+"_" + collectionTime + ".json";
			WLCLogger.wlcDcLog(LOG_TAG+"Writing data to file : " + fileName);
			NetUtils.writeCollectedData(fileName, finalDcData.toString());
			FileUploaderConfig.WLC.makeZipFile(fileName, String.valueOf(Thread.currentThread().getId()), collectionTime, collectionTime,"WLCDC",LOG_TAG);
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG+"Error in writing data to file for device : " + deviceConfig, e);
		}
	}

	public JSONArray collectAPData() {
		JSONArray apData = new JSONArray();

		try {
			WLCLogger.wlcDcLog(LOG_TAG + "Collecting Access Point data");
			// Any API or parse failure here ends the loop, and the access points added so far are
			// returned.
			JSONArray apDetails = client.getAPList(deviceConfig.getDeviceName(), null, null);

			for (int i = 0; i < apDetails.length(); i++) {
				JSONObject apDetail = apDetails.getJSONObject(i);
				JSONObject apDCData = new JSONObject();

				// Access Point information and other details
				String apName = apDetail.getString("displayname");
				String apInternalName = apDetail.getString("name");
				String channels = apDetail.getString("channel");
				String ipAddr = apDetail.getString("ipaddress");
				String macAddr = apDetail.getString("macaddress");

				apDCData.put("name", apName);
				apDCData.put("channels", channels);
				apDCData.put("ip_addr", ipAddr);
				apDCData.put("mac_addr", macAddr);
				apDCData.put("internal_name", apInternalName);

				// Access Point config
				JSONObject apConfig = deviceConfig.getAPConfig(macAddr);
				String s247Id = "s247id";
				// The literal key "s247id" is sent when no access-point config matches this MAC
				// address.
				if (apConfig != null) s247Id = apConfig.optString("s247id", "s247id");

				// Access points that are not monitored yet are collected as newly discovered
				if (deviceConfig.getMonitoredAPDeviceConfigFromMacAddr(macAddr) == null) {
					discoveredAccessPoints.add(macAddr);
				}

				apDCData.put("s247_key", s247Id);

				apData.put(apDCData);
			}
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG + "Error in collecting Access Point data for device : " + deviceConfig, e);
		}

		return apData;
	}

	public JSONArray collectRogueSSIDData() {
		JSONArray rogueSSIDData = new JSONArray();
		try {
			String response = client.getRogueSSIDList(deviceConfig.getDeviceName());
			JSONObject rogueSSIDDetails = new JSONObject(response);
			JSONArray rogueSSIDList = rogueSSIDDetails.getJSONArray("rogueAPList");

			for (int i = 0; i < rogueSSIDList.length(); i++) {
				JSONObject rogueSSIDDetail = rogueSSIDList.getJSONObject(i);

				// Rogue SSID information
				String ssidName = rogueSSIDDetail.getString("SSIDName");
				String channels = rogueSSIDDetail.getString("channels");
				String detectedTime = rogueSSIDDetail.getString("time");
				String apName = rogueSSIDDetail.optString("apName", "-");

				long duration = 0;
				try {
					// Extract desired parts
					String[] detectedTimeParts = detectedTime.split(" ");
					// Reorders space-separated tokens 2, 1, 4 and 3 into the "dd MMM yyyy
					// HH:mm:ss" layout; for tokens [Day, Mon, dd, HH:mm:ss, yyyy] this gives "dd
					// Mon yyyy HH:mm:ss".
					String dateInString = detectedTimeParts[2].trim() + " " + detectedTimeParts[1].trim() + " " + detectedTimeParts[4] + " " + detectedTimeParts[3].trim();
					// Convert date to UNIX time

					String datePattern = "dd MMM yyyy HH:mm:ss";

					// Create a DateTimeFormatter with the date pattern
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern);

					// Parse the date string
					LocalDateTime detectedDateTime = LocalDateTime.parse(dateInString, formatter);

					// Retrieve the system time zone
					ZoneId zoneId = NetworkObjectHolder.getSystemTimeZone().toZoneId();

					// Convert the detected date/time to the system time zone
					ZonedDateTime localZonedDateTime = detectedDateTime.atZone(zoneId);

					// Convert the local zoned date/time to epoch milliseconds
					duration = localZonedDateTime.toInstant().toEpochMilli();
				} catch(Exception dateTimeException) {
					// On any parse failure detected_time is reported as 0 and the entry is still
					// added.
					WLCLogger.wlcDcLog(LOG_TAG + "Error in parsing detected time for Rogue SSID - " + ssidName + " for device : " + deviceConfig+" for date input : "+detectedTime, dateTimeException);
				}

				JSONObject rogueSSIDConfig = deviceConfig.getRogueSSIDConfig(ssidName);
				String s247Id = "s247id";
				if (rogueSSIDConfig != null)
					s247Id = rogueSSIDConfig.getString("s247id");

				JSONObject rogueSSIDDCData = new JSONObject();
				rogueSSIDDCData.put("s247_key", s247Id);
				rogueSSIDDCData.put("name", ssidName);
				rogueSSIDDCData.put("channels", channels);
				rogueSSIDDCData.put("detected_time", duration);
				rogueSSIDDCData.put("ap_name", apName);
				rogueSSIDData.put(rogueSSIDDCData);
			}
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG + "Error in collecting Rogue SSID data for device : " + deviceConfig, e);
		}

		return rogueSSIDData;
	}

	public JSONArray collectSSIDData() {
		JSONArray ssidData = new JSONArray();

		try {
			String response = client.getSSIDDetails(deviceConfig.getDeviceName());
			JSONArray ssidDetails = new JSONArray(response);

			for (int i = 0; i < ssidDetails.length(); i++) {
				JSONObject ssidDCData = new JSONObject();
				JSONObject ssidDetail = ssidDetails.getJSONObject(i);

				String apCount = ssidDetail.getString("APCount");
				// A client count of "NA" is reported as "0".
				String clientCount = ssidDetail.getString("ClientCount").equals("NA") ? "0" : ssidDetail.getString("ClientCount");
				String ssidName = ssidDetail.getString("SSIDName");
				String totalBytesWithUnit = ssidDetail.getString("TotalBytes");
				// Empty or placeholder usage values become "0 Bps", so the value-and-unit split
				// below has two tokens.
				if (Set.of("-", "NA", "").contains(totalBytesWithUnit))
					totalBytesWithUnit = "0 Bps";
				// Expects "<number> <unit>"; a value with no space throws on index 1, and the
				// outer catch returns only the SSIDs handled before it.
				String usageNumericData = totalBytesWithUnit.split(" ")[0].trim();
				String usageUnit = totalBytesWithUnit.split(" ")[1].trim();

				// Get value in bytes
				double totalBytes = WLanControllerConstants.UNIT_CONVERSION.valueOf(usageUnit).getByteValue(Double.parseDouble(usageNumericData));

				JSONObject ssidConfig = deviceConfig.getSSIDConfig(ssidName);
				String s247Id = "s247id";
				if (ssidConfig != null) s247Id = ssidConfig.optString("s247id", "s247id");

				// Get Access Point MacAddress List for the current SSID
				Set<String> ssidAPList = client.getSSIDAPList(deviceConfig.getDeviceName(), ssidName);
				JSONArray apList = new JSONArray();
				ssidAPList.forEach(apList::put);

				ssidDCData.put("s247_key", s247Id);
				ssidDCData.put("name", ssidName);
				ssidDCData.put("ap_count", apCount);
				ssidDCData.put("client_count", clientCount);
				ssidDCData.put("usage", totalBytes);
				ssidDCData.put("ap_list", apList);

				ssidData.put(ssidDCData);
			}
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG + "Error in collecting SSID data for device : " + deviceConfig, e);
		}

		return ssidData;
	}

	public void collectMetricsData(JSONObject deviceSummary) {
		try {
			JSONObject wlcMetrics = new JSONObject();

			// downDevices is computed once by the caller for the whole cycle, so this is a set
			// lookup, not a new poll.
			if (downDevices.contains(deviceConfig.getDeviceName())) {
				isDeviceDown = true;
				WLCLogger.wlcDcLog(LOG_TAG+"WLC Device is down : " + deviceConfig);
			}
			String vendorName = deviceSummary.optString("vendorName");

			JSONObject wirelessData = deviceSummary.getJSONObject("wirelessData");

			// Collect raw metrics into wlc_metrics{}
			Map<String, Integer> rawDataMap = WLCUtil.getRawDataMap(deviceConfig.getDeviceName(), null, vendorName, LOG_TAG);
			for (Map.Entry<String, Integer> entry : rawDataMap.entrySet()) {
				// Raw counters are stored as strings, while availability and the counts below are
				// numbers.
				wlcMetrics.put(entry.getKey(), String.valueOf(entry.getValue()));
			}

			wlcMetrics.put("availability", isDeviceDown ? 0 : 1);
			wlcMetrics.put("client_count", Integer.parseInt(wirelessData.getString("clientCount")));

			// AP down counts
			Set<String> adminStatusDownAPs = WLCUtil.getDownAPDevices(deviceConfig.getDeviceName(), LOG_TAG, "WLCDC");
			wlcMetrics.put("ap_admin_status_down_count", adminStatusDownAPs.size());

			Map<String, Double> apOperStatus = WLCUtil.getAPOperStatusInstanceData(deviceConfig.getDeviceName(), LOG_TAG, "WLCDC");
			// Counts every instance whose oper status is not exactly 1; for values {1.0, 2.0, 1.0}
			// the count is 1.
			int operStatusDownAPCount = (int) apOperStatus.values().stream().filter(status -> status != 1).count();
			wlcMetrics.put("ap_oper_status_down_count", operStatusDownAPCount);

			finalDcData.put("wlc_metrics", wlcMetrics);

			finalDcData.put("ssid", collectSSIDData());

			// Without this option the record has no "rogue_ssid" key at all, not an empty array.
			if (WLCModuleConfig.isRogueSSIDMonitoringEnabled()) {
				finalDcData.put("rogue_ssid", collectRogueSSIDData());
			}

			finalDcData.put("access_points", collectAPData());
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG + "Error in collecting metrics data for device : " + deviceConfig, e);
		}
	}

	public void collectConfigData(JSONObject deviceDetail, JSONObject deviceSummary) {
		try {
			JSONObject opmDetails = deviceDetail.getJSONObject("opmdetails");
			JSONObject wirelessData = deviceSummary.getJSONObject("wirelessData");
			JSONObject wlcConfig = new JSONObject();

			// Device details
			wlcConfig.put("mac_addr", opmDetails.optString("macAddress", ""));
			wlcConfig.put("serial_no", opmDetails.optString("serialNumber", ""));
			wlcConfig.put("hw_ver", opmDetails.optString("hardwareVersion", ""));
			wlcConfig.put("sw_ver", opmDetails.optString("softwareVersion", ""));
			wlcConfig.put("sys_desc", opmDetails.optString("SysDescription", ""));
			wlcConfig.put("wlc_name", opmDetails.optString("wlcName", ""));

			// Maximum capacity details
			String apCountStr = wirelessData.optString("apCount", "NA");
			int apCount = 0;
			// A missing apCount defaults to "NA" and becomes max_ap 0.
			if (apCountStr != null && !apCountStr.equals("NA"))
				apCount = Integer.parseInt(apCountStr);


			wlcConfig.put("max_ap", apCount);
			// getString throws when clientCount is missing, and Integer.parseInt throws on a
			// non-numeric value; either way wlc_config is not added to the record.
			wlcConfig.put("max_client", Integer.parseInt(wirelessData.getString("clientCount")));

			finalDcData.put("wlc_config", wlcConfig);
		} catch (Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG + "Error in collecting config data for device : " + deviceConfig, e);
		}
	}
}
