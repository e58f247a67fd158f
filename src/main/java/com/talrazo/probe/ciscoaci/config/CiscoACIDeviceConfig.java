/*
 * Keeps device and credential settings in static maps shared by all instances, and joins them into
 * one flat string map per device IP. setCiscoACIConfig sends each config entry to the devices
 * setter or the credentials setter. Each setter clears the built cache, so devices and credentials
 * can arrive in either order. getCiscoACIConfig rebuilds the cache lazily on its next call.
 */
package com.talrazo.probe.ciscoaci.config;

import com.talrazo.probe.ciscoaci.util.CiscoACILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiscoACIDeviceConfig {

    /**
     * Per-IP settings built by getCiscoACIConfig, keyed by ipAddress.
     */
    static Map<String, HashMap<String, String>> configData = new HashMap<String, HashMap<String, String>>();
    /**
     * Whole credential JSON objects, keyed by primary_credential_id.
     */
    static HashMap<String,JSONObject> primaryCredentialDetails = new HashMap<String,JSONObject>();
    static HashMap<String,String> primaryCredentialMap = new HashMap<String,String>();
    static HashMap<String,String> monitoringProtocolMap = new HashMap<String,String>();
    /**
     * Device IPs in the order received; a repeated IP is built twice but leaves one entry in
     * configData.
     */
    static ArrayList<String> devicesArray = new ArrayList<String>();

    public void setCiscoACIConfig(JSONObject ciscoACIConfigJson) {
        try {
            // A missing "config" key gives an empty array, so only the log line runs.
            JSONArray configArray = ciscoACIConfigJson.has("config") ? ciscoACIConfigJson.getJSONArray("config") : new JSONArray();
            CiscoACILogger.DCLog("Received CiscoACI config " + maskPasswords(configArray));
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject config = configArray.getJSONObject(i);
                // An entry with both keys is handled only as devices; an entry with neither is
                // skipped.
                if(config.has("devices")){
                    setCiscoACIDevicesConfig(config);
                }else if(config.has("credentials")){
                    setCiscoACICredentialsConfig(config);
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining entries, but entries already applied stay in place.
            CiscoACILogger.DCLog("Exception in getting Config " + e.toString());
            e.printStackTrace();
        }
    }

    private static String maskPasswords(JSONArray configArray) {
        // Reparsing the string gives an independent copy, so masking never alters the config being
        // applied.
        JSONArray masked = new JSONArray(configArray.toString());
        for (int i = 0; i < masked.length(); i++) {
            JSONObject config = masked.optJSONObject(i);
            JSONArray credentials = config != null ? config.optJSONArray("credentials") : null;
            for (int j = 0; credentials != null && j < credentials.length(); j++) {
                JSONObject credential = credentials.optJSONObject(j);
                if (credential != null && credential.has("password")) {
                    credential.put("password", "******");
                }
            }
        }
        return masked.toString();
    }

    /**
     * The credential must hold all five keys; getString throws if one is absent.
     */
    private static void setConfigDetails(String ipAddress, HashMap<String, String> configMap, JSONObject primary_credential) {
        configMap.put("PROTOCOL", primary_credential.getString("protocol"));
        configMap.put("PORT", primary_credential.getString("port"));
        configMap.put("USERNAME", primary_credential.getString("username"));
        configMap.put("PASSWORD", primary_credential.getString("password"));
        configMap.put("TIMEOUT", primary_credential.getString("timeout"));
        // The monitoring protocol comes from the device entry, not from the credential.
        configMap.put("MONITORING_PROTOCOL", monitoringProtocolMap.get(ipAddress));
    }

    public static Map<String, HashMap<String,String>> getCiscoACIConfig() {

        // The cache is built once per config change; an empty result, such as from no devices or
        // no matching credentials, is rebuilt on every call.
        if(configData.isEmpty()){
            for (String ipAddress : devicesArray) {
                HashMap<String, String> configMap = new HashMap<String, String>();
                // A device whose credential id matches no loaded credential is left out, so the
                // other devices are still built.
                JSONObject credential = primaryCredentialDetails.get(primaryCredentialMap.get(ipAddress));
                if (credential == null) {
                    CiscoACILogger.DCLog("No credential " + primaryCredentialMap.get(ipAddress) + " for device " + ipAddress);
                    continue;
                }
                setConfigDetails(ipAddress, configMap, credential);
                configData.put(ipAddress, configMap);
            }
        }
        return configData;
    }

    public void setCiscoACIDevicesConfig(JSONObject ciscoACIDevicesConfigJson) {

        try {
            // Credential details are kept, so credentials loaded earlier still apply to the new
            // device list.
            configData.clear();
            primaryCredentialMap.clear();
            monitoringProtocolMap.clear();
            devicesArray.clear();
            JSONArray configArray = ciscoACIDevicesConfigJson.getJSONArray("devices");
            for(int i=0; i<configArray.length(); i++){
                JSONObject config = configArray.getJSONObject(i);
                // A missing key throws, and the catch below leaves only the devices before it
                // registered.
                primaryCredentialMap.put(config.getString("ipAddress"), config.getString("primary_credential_id"));
                monitoringProtocolMap.put(config.getString("ipAddress"), config.getString("monitoring_protocol"));
                devicesArray.add(config.getString("ipAddress"));
            }
        } catch (Exception e) {
            CiscoACILogger.DCLog("Exception in setting device config " + e.toString());
            e.printStackTrace();
        }
    }

    public void setCiscoACICredentialsConfig(JSONObject ciscoACICredentialsConfigJson) {
        try {
            // Clearing the cache makes the next getCiscoACIConfig join the new credentials with
            // the current devices.
            configData.clear();
            primaryCredentialDetails.clear();
            JSONArray configArray = ciscoACICredentialsConfigJson.getJSONArray("credentials");
            for(int i=0; i<configArray.length(); i++){
                JSONObject config = configArray.getJSONObject(i);
                primaryCredentialDetails.put(config.getString("primary_credential_id"), config);
            }
        } catch (Exception e) {
            CiscoACILogger.DCLog("Exception in setting credentials config " + e.toString());
            e.printStackTrace();
        }
    }

}
