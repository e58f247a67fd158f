/*
 * Turns the raw data gathered by a VoipDCData into one JSON object per monitor, writes it to a
 * timestamped file in the report folder and packs the matching files into a zip. The constructor
 * fixes collectionTime, which names both the details file and the zip and selects the files to
 * zip, so one instance stands for one collection run. run times the work. startDataCollection
 * looks up each monitor's raw data by probe id, formatMonitorDCJson maps it through the
 * dc_json_format rules, and makeZipFile follows once the file is written.
 */
package com.talrazo.probe.voip.datacollection;

import com.manageengine.eum.agent.commframework.ProbeUpdator;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.voip.util.VoipConstants;
import com.talrazo.probe.voip.util.VoipDCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipDataCollector implements Runnable {

	JSONArray monitorsJsonArray;
	Map<String, String> monitorsListMap;
	JSONObject dcConfigJson;
	JSONObject dcJsonFormat  = null;
	JSONObject monitorsJsonObject = null;
	VoipDCData dcData;
	/**
	 * Set once in the constructor so the details file, the file filter and the zip name of one run
	 * all share the same timestamp.
	 */
	Long collectionTime;
	int dcType;

	
	private VoipDataCollector() {
	}
	public VoipDataCollector(JSONArray monitorsJsonArray, Map<String, String> monitorsListMap, JSONObject dcConfigJson, VoipDCData dcData,int dcType) {
		this.monitorsJsonArray = monitorsJsonArray;
		this.monitorsListMap = monitorsListMap;
		// Holds only the dc_json_format section, whose keys formatMonitorDCJson iterates.
		this.dcConfigJson = dcConfigJson.optJSONObject("dc_json_format");
		this.dcData = dcData;
		this.dcType=dcType;
		this.collectionTime = System.currentTimeMillis();
		try {
			dcJsonFormat = dcConfigJson.getJSONObject("dc_json_format");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getMonitorsJsonObject();
	}

	private static final String VOIP_LOG_TEXT = " [ VoIP Data Collector ] ";
	
	@Override
	public void run() {

		long startTime = new Date().getTime();

		EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "Going to start VoIP Data Collection Thread for devices : " + monitorsListMap);

		startDataCollection();

		EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "VOIP Thread for the devices : " + monitorsListMap + " completed in "
				+ (new Date().getTime() - startTime) + "ms.");

	}

	private void startDataCollection() {
		JSONObject outputJson = new JSONObject();
		try {

			// Reloads the config only when the constructor could not read dc_json_format.
			if (dcJsonFormat == null) {
				dcConfigJson = VoipDCUtil.getConfigJson();
				dcJsonFormat = dcConfigJson.getJSONObject("dc_json_format");
			}
		} catch (Exception ex) {
			EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "VOIP DC failed for devices : " + monitorsListMap.values());
		}

		JSONObject collectedRawData = dcData.getCollectedRawData();

		// monitorsListMap maps probe id to monitor name; output is keyed by name, so two probes
		// with the same name leave only one entry.
		for (String probeId : monitorsListMap.keySet()) {

			String monitorName = monitorsListMap.get(probeId);

			JSONObject rawDataJson = collectedRawData.optJSONObject(probeId);

			if (rawDataJson != null) {

				// Formatting the resulting Collected Data as per DC JSON
				JSONObject monitorDCJson = formatMonitorDCJson(rawDataJson);

				// Monitor Key against MonitorDCJson.
				try {
					outputJson.put(monitorName, monitorDCJson);
				} catch (JSONException e) {
					EUMLog.log("VOIPDC",
							VOIP_LOG_TEXT + "VOIP JSONException fetching data for monitor : " + monitorName);
					e.printStackTrace();
				}
			} else {
				EUMLog.log("VOIPDC",
						VOIP_LOG_TEXT + "VOIP Data Collection failed for device : " + monitorsListMap.get(probeId));
			}
		}

		// Written before zipping so the details file carries collectionTime and is picked up by
		// makeZipFile.
		NetUtils.writeCollectedData(VoipConstants.VOIP_REPORT_FOLDER_FILE_PATH + File.separator + "voip_details_" + collectionTime, outputJson.toString());
		makeZipFile();

	}

	/**
	 * Each format entry chooses its source: an empty value reads the raw field of the same name; a
	 * value containing const_ stores the text after it, e.g. "const_up" gives "up"; any other
	 * value names the raw field to read, e.g. "latency":"rtt" with rtt "12 ms" gives "12".
	 */
	private JSONObject formatMonitorDCJson(JSONObject rawDataJson) {
		JSONObject monitorDCJson = new JSONObject();
		dcConfigJson.keys().forEachRemaining(keyObj -> {
			String key = keyObj;
			String value = dcConfigJson.optString(key);
			try {
				if (!value.isEmpty()) {
					if (value.contains("const_")) {
						value = value.substring(value.indexOf("const_")
								+ "const_".length());
						monitorDCJson.put(key, value);
					} else {
						monitorDCJson.put(key, getProperData(rawDataJson, value));
					}
				} else {
					monitorDCJson.put(key, getProperData(rawDataJson, key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		return monitorDCJson;
	}

	/**
	 * A missing key gives "". A number followed by "ms" loses that unit and the rest is
	 * trimmed, so "12 ms" gives "12".
	 */
	private String getProperData(JSONObject json, String key) {
		String val = json.opt(key) == null ? "" : json.opt(key).toString();
		String trimmed = val.trim();
		// Only a whole value of sign, digits and dots followed by ms matches, so "12 msec" or a
		// bare "ms" stay as they are.
		String value = trimmed.matches("[-+]?[0-9.]+\\s*ms") ? trimmed.substring(0, trimmed.length() - 2) : trimmed;
		return value.trim();
	}

	private void getMonitorsJsonObject() {
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < monitorsJsonArray.length(); i++) {
				JSONObject js = monitorsJsonArray.optJSONObject(i);
				// Keyed by targetDeviceName; if any entry fails, monitorsJsonObject stays null.
				json.put(js.optString("targetDeviceName"), js);
			}
			monitorsJsonObject = json;
		} catch (Exception e) {

		}
	}

	/**
	 * Returns false and keeps the source files when zipping fails or the zip does not validate,
	 * and a bad zip is deleted. Sources are deleted only after the zip proves valid, so their data
	 * survives a failed run.
	 */
	public boolean makeZipFile() {

		ArrayList<String> fileNames = NetUtils.filterFile(VoipConstants.VOIP_REPORT_FOLDER_FILE_PATH,
				collectionTime + "", true);

		String zipFileName = VoipConstants.VOIP_REPORT_FOLDER_FILE_PATH + "/network-data_" + collectionTime + "_.zip";

		EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "ZIP File Name in makeZipFileMethod" + zipFileName);
		boolean zipFlag = Util.createZipFile(fileNames, zipFileName);
		if(!zipFlag) {

			EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "Error in Zip File Creation");
			return false;
		}

		boolean isZipFileValid = Util.isValidZipFile(new File(zipFileName));

		if (!isZipFileValid) {

			EUMLog.log("VOIPDC", VOIP_LOG_TEXT + "Zip File Corrupted So Removing  : " + zipFileName);
			ProbeUpdator.deleteIfFileExists(zipFileName);
			return false;
		}

		// delete files
		for (String file : fileNames) {
			ProbeUpdator.deleteIfFileExists(file);
		}

		return true;
	}

}
