/*
 * Holds the IPSLA data-collection config in one static field shared by all callers and keeps it in
 * step with the file at IpslaConstants.DC_CONFIG_FILEPATH. The sources are pushed JSON, that file
 * and the built-in default, and getConfigJson loads lazily on first use.
 */
package com.talrazo.probe.ipsla.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IpslaDCUtil {
	
	private static JSONObject configJson = null;
	
	/**
	 * Parsing comes first, so text that is not valid JSON never reaches the file. In that case the
	 * default is used in memory and the file keeps its previous contents.
	 */
	public static void updateConfigJson(String configJsonString) {
		try {
			configJson = new JSONObject(configJsonString);
			NetUtils.writeDataToFile(IpslaConstants.IPSLA_LOG_TEXT, IpslaConstants.DC_CONFIG_FILEPATH, configJsonString.getBytes());
			EUMLog.log("NETWORK", IpslaConstants.IPSLA_LOG_TEXT + " : Config JSON Received and updated in file : " + configJsonString);
		} catch (JSONException jEx) {
			EUMLog.log("NETWORK", IpslaConstants.IPSLA_LOG_TEXT + " : Config JSON Exception. So loading backup" + jEx);
			loadBackupJsonConfig();
		}
	}
	
	public static void loadConfigJsonFromFile() {
		try {
			configJson = new JSONObject(NetUtils.readFileContents(IpslaConstants.DC_CONFIG_FILEPATH));
		} catch(Exception ex) {
			EUMLog.log("NETWORK", IpslaConstants.IPSLA_LOG_TEXT + " Exception parsing JSON from dc-config.json. Restoring from backup.");
			loadBackupJsonConfig();
			// Writes the default back to the file so the next load from it parses.
			NetUtils.writeDataToFile(IpslaConstants.IPSLA_LOG_TEXT, IpslaConstants.DC_CONFIG_FILEPATH, configJson.toString().getBytes());
		}
	}
	
	private static void loadBackupJsonConfig(){
		try {
			configJson = IpslaConstants.BACKUP_CONFIG_JSON;
		} catch(Exception ex) {
			EUMLog.log("NETWORK", IpslaConstants.IPSLA_LOG_TEXT + " Exception while getting backup JSON");
		}
	}
	
	public static JSONObject getConfigJson() {
		if(configJson == null) {
			loadConfigJsonFromFile();
			// Covers a file holding just {}: this call returns the default while configJson keeps
			// the empty object.
			if(configJson == null || configJson.length() == 0) {
				return IpslaConstants.BACKUP_CONFIG_JSON;
			}
		}
		return configJson;
	}
	
	/**
	 * Files are matched by the collection time as text, and the same time is passed as both range
	 * bounds of the zip call.
	 */
	public static boolean makeZipFile(Long collectionTime) {
		ArrayList<String> fileNames =  NetUtils.filterFile(IpslaConstants.IPSLA_REPORT_FOLDER_FILE_PATH,
				String.valueOf(collectionTime), true);
		return FileUploaderConfig.IPSLA.makeZipFile(fileNames, collectionTime, collectionTime,
				IpslaConstants.IPSLA_DC, " [ IPSLA Data Collector ] ");
	}
}
