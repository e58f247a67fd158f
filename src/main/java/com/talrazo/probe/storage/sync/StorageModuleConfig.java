/*
 * Holds the current storage config in static state shared by all callers. setConfig merges the
 * storage_credentials and storage_devices values from a server reply into a cached JSON, while
 * setConfigFromBackupFile replaces that JSON with the file contents, and both then call
 * updateConfig. updateConfig decrypts and parses the credentials into one map and parses the
 * devices into another. It then writes the cached JSON back to the backup file, so the file is
 * rewritten after each apply.
 */
package com.talrazo.probe.storage.sync;

import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageLogger;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StorageModuleConfig {

	/**
	 * Maps device name to its parsed config; cleared and refilled on each update that carries
	 * storage_devices.
	 */
	private static ConcurrentHashMap<String, StorageDeviceConfig> storageDevicesConfigMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, StorageCredentialConfig> storageCredentialsConfigMap = new ConcurrentHashMap<>();
	/**
	 * Null until the first setConfig or a readable backup file.
	 */
	private static JSONObject configJson = null;

	public static ConcurrentHashMap<String, StorageDeviceConfig> getStorageDevicesConfigMap() {
		return storageDevicesConfigMap;
	}

	public static ConcurrentHashMap<String, StorageCredentialConfig> getStorageCredentialsConfigMap() {
		return storageCredentialsConfigMap;
	}

	public static JSONObject getConfigJson() {
		return configJson;
	}

	public static synchronized void setConfig(JSONObject configJsonFromServer) {
		if (configJson == null) {
			configJson = new JSONObject();
		}
		// Only keys present in the reply are replaced, so a reply with only devices keeps the
		// cached credentials.
		if (configJsonFromServer.has("storage_credentials")) {
			configJson.put("storage_credentials", configJsonFromServer.get("storage_credentials"));
		}
		if (configJsonFromServer.has("storage_devices")) {
			configJson.put("storage_devices", configJsonFromServer.get("storage_devices"));
		}
		updateConfig();
	}

	/**
	 * A missing or unreadable file gives null and leaves the current config and maps as they are.
	 */
	public static void setConfigFromBackupFile() {
		JSONObject json = NetUtils.readJSONFromFile(StorageConstants.STORAGE_CONFIG_FILEPATH);
		if (json != null) {
			configJson = json;
			updateConfig();
		}
	}

	private static void updateConfig() {
		// If storage_credentials present update the credentials
		if (!configJson.optString("storage_credentials").isEmpty()) {
			String encryptedString = configJson.getString("storage_credentials");
			try {
				String jsonString = NetflowUtil.decrypt(encryptedString);
				JSONObject credentialsJson = new JSONObject(jsonString);
				// Cleared only after decryption and parsing succeed, so a payload that fails to
				// decrypt or parse keeps the previous credentials.
				storageCredentialsConfigMap.clear();
				credentialsJson.keys().forEachRemaining(key -> {
					String credentialName = key.toString();
					JSONObject credJson = credentialsJson.getJSONObject(key);
					StorageCredentialConfig credConfig = new StorageCredentialConfig(credentialName, credJson);
					storageCredentialsConfigMap.put(credentialName, credConfig);
				});
			} catch (Exception ex) {
				StorageLogger.configFetcherLog("Exception in Parsing Storage Credentials: " + encryptedString);
				ex.printStackTrace();
			}
		}

		// If storage_devices present update the devices
		if (configJson.optJSONObject("storage_devices") != null) {
			JSONObject devicesJson = configJson.getJSONObject("storage_devices");
			storageDevicesConfigMap.clear();
			devicesJson.keys().forEachRemaining(key -> {
				String deviceName = key.toString();
				JSONObject deviceConfigJson = devicesJson.getJSONObject(key);
				StorageDeviceConfig storageDevice = new StorageDeviceConfig(deviceName, deviceConfigJson);
				storageDevicesConfigMap.put(deviceName, storageDevice);
			});
		}

		// Write to backupfile
		writeConfigToBackupFile();
	}

	private static void writeConfigToBackupFile() {
		if (getConfigJson() != null) {
			String configString = getConfigJson().toString();
			NetUtils.writeDataToFile("[ Stroage Config Fetcher ]", StorageConstants.STORAGE_CONFIG_FILEPATH,
					configString);
			StorageLogger.configFetcherLog("written storage config data to file: "
					+ StorageConstants.STORAGE_CONFIG_FILEPATH);
		} else {
			StorageLogger.configFetcherLog("config is null");
		}
	}
}
