/*
 * Builds lookup tables that resolve a device, given by host name or IP address, to its name, its
 * IP and its numeric id. Construction runs init, which first obtains the device array and then
 * fills three maps from it. The array is either taken as given, fetched through NCMAPIClient, or
 * read from the backup config. getProperDeviceName and getProperDeviceIP pass the IP-to-host map
 * to NetUtils, and getDeviceId tries the raw input and then those resolved forms against one id
 * map. Failures are logged, and the caller gets back its input or -1 instead of an exception.
 */
package com.talrazo.probe.ncm.config;

import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPMConfigData {

    /**
     * When this is non-null at construction, loadOPMDeviceData keeps it and fetches nothing.
     */
    private JSONArray opmDevicesData = null;
    /**
     * This flag is read at call time. It chooses the migration client in loadOPMDeviceData and is
     * passed to NetUtils on every name lookup.
     */
    public boolean isMigration = false;
    private HashMap<String, String> ipHostNameMap = null;
    private HashMap<String, String> hostNameIPMap = null;
    /**
     * Host names and IPs are both keys in this single map, and each points at the same device id.
     */
    private HashMap<String, Integer> deviceNameIDMap = null;

    public OPMConfigData(JSONArray opmDevicesData) {
        this.opmDevicesData = opmDevicesData;
        init();
    }

    public OPMConfigData() {
        this(null);
    }

    /**
     * The flag must be set before init, because loadOPMDeviceData reads it to choose between the
     * API and the backup file.
     */
    public OPMConfigData(boolean isMigration) {
        this.isMigration = isMigration;
        init();
    }

    /**
     * Order matters: the maps are built from opmDevicesData, so the device data has to be loaded
     * first.
     */
    public void init() {
        loadOPMDeviceData();
        loadIPToHostNameMap();
    }

    public String getProperDeviceName(String deviceNameOrIP) {
        String deviceName = deviceNameOrIP;
        try {
            deviceName = NetUtils.getProperDeviceName(deviceNameOrIP, ipHostNameMap, null, isMigration);
        } catch (Exception e) {
            NCMLogger.log("[OPMConfigData] : Exception occurred in getProperDeviceName-1 : " + deviceNameOrIP, e);
        }
        return deviceName;
    }

    public String getProperDeviceIP(String deviceNameOrIP) {
        String deviceIP = deviceNameOrIP;
        try {
            String deviceName = NetUtils.getProperDeviceName(deviceNameOrIP, ipHostNameMap, null, isMigration);
            // An input whose resolved name has no IP entry comes back unchanged.
            deviceIP = hostNameIPMap.getOrDefault(deviceName, deviceIP);
        } catch (Exception e) {
            NCMLogger.log("[OPMConfigData] : Exception occurred in getProperDeviceIP-2 : " + deviceNameOrIP, e);
        }
        return deviceIP;
    }

    /**
     * The name is tried first, and the IP only when that gives -1, so a name match wins even if
     * the IP maps to another id.
     */
    public Integer getDeviceId(String deviceName, String deviceIP) {
        Integer deviceId = getDeviceId(deviceName);
        if (deviceId == -1) {
            deviceId = getDeviceId(deviceIP);
        }
        return deviceId;
    }

    /**
     * Three keys are tried in turn: the input as given, the name NetUtils resolves it to, then the
     * IP for that name. A result of -1 means null or empty input, no match, or an exception.
     */
    private Integer getDeviceId(String deviceNameOrIP) {
        Integer deviceId = -1;
        try {
            if (deviceNameOrIP == null || deviceNameOrIP.isEmpty()) {
                return deviceId;
            }
            if (deviceNameIDMap.containsKey(deviceNameOrIP)) {
                return deviceNameIDMap.get(deviceNameOrIP);
            }
            String deviceName = getProperDeviceName(deviceNameOrIP);
            if (deviceNameIDMap.containsKey(deviceName)) {
                return deviceNameIDMap.get(deviceName);
            }
            String deviceIP = getProperDeviceIP(deviceNameOrIP);
            if (deviceNameIDMap.containsKey(deviceIP)) {
                return deviceNameIDMap.get(deviceIP);
            }
        }
        catch (Exception e) {
            NCMLogger.log("[OPMConfigData] : Exception occurred in getDeviceId : " + deviceNameOrIP, e);
        }
        return deviceId;
    }

    private void loadOPMDeviceData() {
        if (opmDevicesData != null) return;
        try {
            // The API is used during migration or when the module status is up; otherwise the
            // devicesData array of the backup config is used. Any failure leaves opmDevicesData
            // null.
            if (isMigration || NetworkObjectHolder.getModuleStatus()) {
                NCMAPIClient client = isMigration ? new NCMAPIClient(isMigration) : new NCMAPIClient();
                opmDevicesData = client.listAllDevices();
            } else {
                NCMLogger.log("[OPMConfigData] : OPM is Down. Will load OPM Config from Backup File");
                JSONObject backupConfig = NCMModuleConfig.getBackupOPMConfig();
                opmDevicesData = backupConfig.getJSONArray("devicesData");
            }
        } catch (Exception e) {
            NCMLogger.log("[OPMConfigData] : Exception occurred in loadOPMDeviceData : ", e);
        }
    }

    private void loadIPToHostNameMap() {
        // The maps are created before the loop, so they end up empty rather than null when no
        // device data was loaded, and lookups simply miss.
        ipHostNameMap = new HashMap<>();
        hostNameIPMap = new HashMap<>();
        deviceNameIDMap = new HashMap<>();
        try {
            for(int i = 0; i < opmDevicesData.length(); i++) {
                JSONObject device = opmDevicesData.getJSONObject(i);
                // optString gives an empty string for a missing field. getInt throws on a missing
                // or non-numeric deviceId, which ends the loop but keeps the entries from earlier
                // devices.
                String deviceIP = device.optString("IPAddress");
                String deviceName = device.optString("hostName");
                Integer deviceId = device.getInt("deviceId");
                // A later device with the same IP or name overwrites the earlier one.
                ipHostNameMap.put(deviceIP, deviceName);
                hostNameIPMap.put(deviceName, deviceIP);
                deviceNameIDMap.put(deviceName, deviceId);
                deviceNameIDMap.put(deviceIP, deviceId);
            }
        }
        catch (Exception e) {
            NCMLogger.log("[OPMConfigData] : Exception occurred in loadIPToHostNameMap : ", e);
        }
    }
}
