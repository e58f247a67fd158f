/*
 * Keeps the module's current CiscoUCS config in static state shared by all callers: the raw JSON
 * plus maps of parsed devices and credentials keyed by name. setConfig merges server sections into
 * the raw JSON and setConfigFromBackupFile replaces it with the saved file. Both rebuild the maps
 * through updateConfig, which then rewrites the backup file.
 */
package com.talrazo.probe.ciscoucs.sync;

import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CiscoUCSModuleConfig {

    private static ConcurrentHashMap<String, CiscoUCSDeviceConfig> ciscoUCSDevicesConfigMap = new ConcurrentHashMap<String, CiscoUCSDeviceConfig>();
    private static ConcurrentHashMap<String, CiscoUCSCredentialConfig> ciscoUCSCredentialsConfigMap = new ConcurrentHashMap<String, CiscoUCSCredentialConfig>();
    /**
     * Holds credentials as an encrypted string under ciscoucs_credentials and devices as an object
     * under ciscoucs_devices.
     */
    private static JSONObject configJson = null;

    public static ConcurrentHashMap<String, CiscoUCSDeviceConfig> getCiscoUCSDevicesConfigMap() {
        return ciscoUCSDevicesConfigMap;
    }

    public static ConcurrentHashMap<String, CiscoUCSCredentialConfig> getCiscoUCSCredentialsConfigMap() {
        return ciscoUCSCredentialsConfigMap;
    }

    public static JSONObject getConfigJson() {
        return configJson;
    }

    /**
     * Only the sections present in the reply replace the stored ones, e.g. a reply carrying only
     * devices keeps the earlier credentials string.
     */
    public synchronized static void setConfig(JSONObject configJsonFromServer) {
        if (configJson == null) {
            configJson = new JSONObject();
        }

        if (configJsonFromServer.has("ciscoucs_credentials")) {
            configJson.put("ciscoucs_credentials", configJsonFromServer.get("ciscoucs_credentials"));
        }

        if (configJsonFromServer.has("ciscoucs_devices")) {
            configJson.put("ciscoucs_devices", configJsonFromServer.get("ciscoucs_devices"));
        }
        updateConfig();
    }

    /**
     * Does nothing when the read gives null, leaving the current JSON and maps as they are.
     */
    public static void setConfigFromBackupFile() {
        JSONObject json = NetUtils.readJSONFromFile(CiscoUCSConstants.CISCOUCS_CONFIG_FILEPATH);
        if (json != null) {
            configJson = json;
            updateConfig();
        }
    }

    private static void updateConfig() {
        // The credentials section is decrypted before parsing; an absent or empty value skips this
        // block and keeps the current credential map.
        if (!configJson.optString("ciscoucs_credentials").isEmpty()) {
            String encryptedString = configJson.getString("ciscoucs_credentials");
            try {
                String jsonString = NetflowUtil.decrypt(encryptedString);
                JSONObject credentialsJson = new JSONObject(jsonString);
                // Cleared only after decryption and parsing succeed, so an unreadable string keeps
                // the old map, while a failure inside the loop leaves it partly filled.
                ciscoUCSCredentialsConfigMap.clear();
                credentialsJson.keys().forEachRemaining(key -> {
                    String credentialName = key.toString();
                    JSONObject credJson = credentialsJson.getJSONObject(key);
                    CiscoUCSCredentialConfig credConfig = new CiscoUCSCredentialConfig(credentialName, credJson);
                    ciscoUCSCredentialsConfigMap.put(credentialName, credConfig);
                });
            } catch (Exception ex) {
                CiscoUCSLogger.configFetcherLog("Exception in Parsing CiscoUCS Credentials: " + encryptedString);
                CiscoUCSLogger.dcLog("Exception: "+ex.getMessage());
            }
        }

        // A missing or non-object devices value is skipped, keeping the previous device map.
        if (configJson.optJSONObject("ciscoucs_devices") != null) {
            JSONObject devicesJson = configJson.getJSONObject("ciscoucs_devices");
            // Cleared and refilled in place rather than replaced, so the map returned by the
            // getter stays the same object.
            ciscoUCSDevicesConfigMap.clear();
            devicesJson.keys().forEachRemaining(key -> {
                String deviceName = key.toString();
                JSONObject deviceConfigJson = devicesJson.getJSONObject(key);
                CiscoUCSDeviceConfig ciscoUCSDevice = new CiscoUCSDeviceConfig(deviceName, deviceConfigJson);
                ciscoUCSDevicesConfigMap.put(deviceName, ciscoUCSDevice);
            });
        }
        // Runs even when loading from the backup, so the file is rewritten with the JSON just
        // applied.
        writeConfigToBackupFile();
    }

    private static void writeConfigToBackupFile() {
        if (CiscoUCSModuleConfig.getConfigJson() != null) {
            String configString = CiscoUCSModuleConfig.getConfigJson().toString();
            NetUtils.writeDataToFile("[ CiscoUCS Config Fetcher ]", CiscoUCSConstants.CISCOUCS_CONFIG_FILEPATH, configString);
            CiscoUCSLogger.configFetcherLog("written CiscoUCS config data to file: " + CiscoUCSConstants.CISCOUCS_CONFIG_FILEPATH);
        } else {
            CiscoUCSLogger.configFetcherLog("config is null");
        }
    }


}
