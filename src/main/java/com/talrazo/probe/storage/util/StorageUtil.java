/*
 * Static helpers that link storage config sync with RestAPIClient. They trigger fetches of storage
 * credential and device config types, read existing credentials, RAID devices and performance
 * monitors back, and build the string parameter maps for add, manage, delete and perfmon requests.
 * The read methods return an empty map or JSON object, never null, when nothing is found, and a
 * caught failure keeps what was gathered before it. Only manageDevice and addStoragePerfMons
 * replace a null client with a new one built with 35.
 */
package com.talrazo.probe.storage.util;

import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.sync.StorageConfigDataFetcher;
import com.talrazo.probe.storage.sync.StorageCredentialConfig;
import com.talrazo.probe.storage.sync.StorageDeviceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageUtil {

    /**
     * Requests only the storage_credentials config type, passing 5 through to
     * fetchConfigAndProcess just as syncDevices does.
     */
    public static void syncCredentials() {
        ArrayList<String> configTypes = new ArrayList<>();
        configTypes.add("storage_credentials");
        StorageConfigDataFetcher.fetchConfigAndProcess(configTypes, 5);
    }

    public static Map<String, String> getStorageCredentialsInOPM() {
        Map<String, String> retMap = new HashMap<>();
        RestAPIClient client = new RestAPIClient(35);
        JSONObject credentials = client.listStorageCredentials();
        if(credentials != null) {
            // Credentials arrive grouped under arbitrary keys, each holding an array; every entry
            // with both type and credentialName is flattened into name to type, so a name found
            // under two keys keeps the type from the last one iterated.
            credentials.keys().forEachRemaining(key -> {
                JSONArray array = credentials.getJSONArray(key);
                for(int i=0; i< array.length(); i++) {
                    JSONObject cred = array.getJSONObject(i);
                    if(cred.has("type") && cred.has("credentialName")) {
                        retMap.put(cred.optString("credentialName"), cred.optString("type"));
                    }
                }
            });
        }
        return retMap;
    }

    public static Map<String, String> getAddStorageCredentialParams(StorageCredentialConfig credentialConfig) {
        Map<String, String> retMap = new HashMap<>();
        String credType = credentialConfig.getCredTypeString();
        // Only the StorageAPI credential type yields parameters; any other type gives an empty
        // map, and a null type string makes equals throw. Port and timeout become strings, so port
        // 443 is sent as "443".
        if(credType.equals("StorageAPI")) {
            retMap.put("credentialName", credentialConfig.getCredentialName());
            retMap.put("description", "-");
            retMap.put("userName", credentialConfig.getUserName());
            retMap.put("password", credentialConfig.getPassword());
            retMap.put("port", String.valueOf(credentialConfig.getPortNo()));
            retMap.put("timeout", String.valueOf(credentialConfig.getTimeOut()));
            retMap.put("ssl", credentialConfig.getSslStatus());
        }
        return retMap;
    }

    /**
     * The credential type is sent as provider and the device type as deviceTemplateSelected.
     */
    public static Map<String, String> getAddStorageDeviceParams(StorageDeviceConfig deviceConfig) {
        Map<String, String> retMap = new HashMap<>();
        retMap.put("ipAddress", deviceConfig.getIpAddress());
        retMap.put("credentialName", deviceConfig.getCredential());
        retMap.put("deviceTemplateSelected", deviceConfig.getType());
        retMap.put("provider", deviceConfig.getCredentialType());
        return retMap;
    }

    public static JSONObject getStorageDevicesList() {
        JSONObject retJson = new JSONObject();
        RestAPIClient client = new RestAPIClient(35);
        try {

            // Each RAID-category row is keyed by its name in the returned object, so a duplicate
            // name keeps the later row.
            JSONArray result = RestAPIClient.parseQueryResult(client.submitQuery("SELECT managedobject.name, managedobject.displayname, managedobject.moid, managedobject.managed, managedobject.type, managedobject.status FROM opmanagerobject INNER JOIN managedobject ON opmanagerobject.name=managedobject.name WHERE category='RAID'"));
            for (int itr = 0; itr < result.length(); itr++) {
                JSONObject json = result.optJSONObject(itr);
                if (json != null) {
                    String deviceName = json.optString("name");
                    retJson.put(deviceName, json);
                }
            }
        } catch (Exception ex) {
            // Rows added before the failure are still returned.
            StorageLogger.log("Exception in getStorageDevicesList");
            ex.printStackTrace();
        }

        return retJson;
    }

    /**
     * Device and child config types are fetched together in one call.
     */
    public static void syncDevices() {
        ArrayList<String> configTypes = new ArrayList<>();
        configTypes.add("storage_devices");
        configTypes.add("storage_childs");
        StorageConfigDataFetcher.fetchConfigAndProcess(configTypes, 5);
    }

    public static void manageDevice(String deviceName, boolean manage, RestAPIClient client) {
        if(client == null) {
            client = new RestAPIClient(35);
        }
        Map<String, String> configMap = new HashMap<>();
        configMap.put("name", deviceName);
        // The flag is sent as the string "true" or "false".
        configMap.put("manage", String.valueOf(manage));
        client.setManaged(configMap);
    }

    public static boolean isSyncFetchedRecently(Long time, int intervalInSecs) {
        return NetworkObjectHolder.isTimeDifferenceValid(time, intervalInSecs);
    }

    public static void deleteDevice(RestAPIClient client,String deviceName) {
        Map<String,String> configMap = new HashMap<>();
        configMap.put("deviceName",deviceName);
        client.deleteDevice(configMap);
    }

    public static Map<String,Boolean>  getStoragePerfmonIdAndStatus(RestAPIClient client,String deviceName, String deviceType){
        Map<String, Boolean> retMap = new HashMap<>();
        try {
            // A device type absent from SUPPORTED_PERFMONS gets an empty list, so no monitor
            // matches and the map stays empty.
            List<String> requiredMonitors = StorageConstants.SUPPORTED_PERFMONS.getOrDefault(deviceType, new ArrayList<>());
            JSONObject json = client.getStorageAvailablePerfmons(deviceName);
            // Monitors are grouped under keys; each one whose DisplayName is in the supported list
            // is recorded as its ID mapped to isSelected, so a later duplicate ID overwrites an
            // earlier one.
            json.keys().forEachRemaining(key -> {
                JSONArray array = json.optJSONArray(key);
                for (int i=0; i<array.length(); i++) {
                    JSONObject perfmonJson = array.optJSONObject(i);
                    if (perfmonJson != null) {
                        String perfMonName = perfmonJson.optString("DisplayName");
                        String perfMonId = perfmonJson.optString("ID");
                        boolean isAdded = perfmonJson.optBoolean("isSelected");
                        if (requiredMonitors.contains(perfMonName)) {
                            retMap.put(perfMonId, isAdded);
                        }
                    }
                }
            });
        }catch(Exception ex){
            StorageLogger.log("Exception in getStorageAvailablePerfmons");
            ex.printStackTrace();
        }
        return retMap;
    }

    public static void addStoragePerfMons(RestAPIClient client, String deviceName, String perfMonId) {
        if(client == null) {
            client = new RestAPIClient(35);
        }
        Map<String,String> configMap = new HashMap<>();
        configMap.put("name", deviceName);
        configMap.put("selectedMonitors", perfMonId);
        // The result string is only logged, not returned.
        String result = client.addPerformanceMonitors(configMap);
        StorageLogger.log("Add Perfmon result for device: " + deviceName + " and perfmonId: " + perfMonId + " is: " + result);
    }

    public static boolean isConfigFetchedDurationTooHigh(Long lastFetchedTime) {
        // True exactly when isTimeDifferenceValid reports false for a 1800-second window (30
        // minutes through TimeUnit).
        return !NetworkObjectHolder.isTimeDifferenceValid(lastFetchedTime,  (int) TimeUnit.MINUTES.toSeconds(30));
    }
}
