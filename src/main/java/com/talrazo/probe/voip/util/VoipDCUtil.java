/*
 * Keeps the VoIP collection config in one static JSONObject. It is loaded lazily from
 * dc-config.json and replaced when a new config string arrives. It falls back to the built-in
 * default from VoipConstants when a string or the file cannot be read or parsed.
 */
package com.talrazo.probe.voip.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipDCUtil {
	private static JSONObject configJson = null;

	public static void updateConfigJson(String configJsonString) {
		try {
			// Parsing happens before the write, so an invalid string is never written to the file
			// and the default is used in memory instead.
			configJson = new JSONObject(configJsonString);
			NetUtils.writeDataToFile(VoipConstants.VOIP_LOG_TEXT, VoipConstants.DC_CONFIG_FILEPATH, configJsonString.getBytes());
			EUMLog.log("NETWORK", VoipConstants.VOIP_LOG_TEXT + " : Config JSON Received and updated in file : " + configJsonString);
		} catch (JSONException jEx) {
			EUMLog.log("NETWORK", VoipConstants.VOIP_LOG_TEXT + " : Config JSON Exception. So loading backup" + jEx);
			loadBackupJsonConfig();
		}
	}

	public static void loadConfigJsonFromFile() {
		try {
			configJson = new JSONObject(NetUtils.readFileContents(VoipConstants.DC_CONFIG_FILEPATH));
		} catch (Exception ex) {
			EUMLog.log("NETWORK", VoipConstants.VOIP_LOG_TEXT + " Exception parsing JSON from dc-config.json. Restoring from backup.");
			loadBackupJsonConfig();
			// Any read or parse failure overwrites the file with the default config.
			NetUtils.writeDataToFile(VoipConstants.VOIP_LOG_TEXT, VoipConstants.DC_CONFIG_FILEPATH, configJson.toString().getBytes());
		}
	}

	private static void loadBackupJsonConfig() {
		try {
			configJson = VoipConstants.BACKUP_CONFIG_JSON;
		} catch (Exception ex) {
			EUMLog.log("NETWORK", VoipConstants.VOIP_LOG_TEXT + " Exception while getting backup JSON");
		}
	}

	public static JSONObject getConfigJson() {
		if (configJson == null) {
			loadConfigJsonFromFile();
			// Only this first load substitutes the default for a null or empty result; later calls
			// return the cached object as it is.
			return configJson == null || configJson.length() == 0 ? VoipConstants.BACKUP_CONFIG_JSON : configJson;
		}
		return configJson;
	}
}
