/*
 * Looks up each device's SNMP sysOID with SnmpDataCollector using stored SNMP credentials, and
 * sends the resulting IP-to-sysOID map to the server as UPDATE_DEVICES_INVENTORY. Each entry point
 * builds device JSON objects carrying ip_address and optionally credential_name, either for one
 * host or for the ASM configs matching a name list. All of them end in updateDevicesSysOid and
 * then getDevicesSysOid, and each level catches and logs its own exceptions.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class NetworkDeviceSysOidManager {

    /**
     * The host's own credential_name is set to cred and no selected credential is passed, so only
     * that credential is tried.
     */
    public void updateFilteredDevicesSysOid(String hostName, String cred) {
        try {
            JSONObject deviceinfo = new JSONObject();
            deviceinfo.put("ip_address", hostName);
            deviceinfo.put("credential_name", cred);
            updateDevicesSysOid(
                new ArrayList<JSONObject>(Collections.singletonList(deviceinfo))
            );
        }catch (Exception e) {
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + e);
        }
    }

    /**
     * credName is tried first for every matched device, and each device's own credential_name is
     * the fallback; names with no ASM config are ignored.
     */
    public void updateFilteredDevicesSysOid(ArrayList<String> filteredDevices, String credName) {
        try {
            ArrayList<JSONObject> filteredDevicesInfo = new ArrayList<>();
            NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().forEach((deviceName, deviceConfig) -> {
                if (filteredDevices.contains(deviceName)) {
                    filteredDevicesInfo.add(deviceConfig.getDeviceJson());
                }
            });
            updateDevicesSysOid(filteredDevicesInfo, credName);
        }catch (Exception e) {
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + e);
        }
    }

    public void updateDevicesSysOid(ArrayList<JSONObject> devices) {
        updateDevicesSysOid(devices, null);
    }

    public void updateDevicesSysOid(ArrayList<JSONObject> devices, String selectedCred) {
        try {
            JSONObject responseData = getDevicesSysOid(devices, selectedCred);
            // Nothing is sent when no device produced a sysOID.
            if (responseData != null && !responseData.isEmpty()){
                NetUtils.setResultInServer("UPDATE_DEVICES_INVENTORY", responseData.toString(), null);
            }
        }catch (Exception e) {
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + e);
        }
    }

    public JSONObject getDevicesSysOid(ArrayList<JSONObject> devices, String selectedCred) {
        JSONObject devicesOidMap = new JSONObject();
        try {
            Map<String, JSONObject> credList = NetworkAsmModuleConfig.getSnmpCredentialsMap();
            devices.forEach(deviceObject -> {
                String sysOid = null;
                // A device without ip_address makes getString throw; the catch below then returns
                // only the devices handled before it.
                String deviceIp = deviceObject.getString("ip_address");
                SnmpDataCollector snmpDataCollector = new SnmpDataCollector();
                // The caller's selected credential is tried first, and only when it names a stored
                // SNMP credential.
                if (selectedCred != null && credList.containsKey(selectedCred)) {
                    sysOid = snmpDataCollector.fetchDeviceSysoid(
                        credList.get(selectedCred), deviceIp
                    );
                }
                // Falls back to the device's own credential when the selected one is absent,
                // unknown, or gave no sysOID.
                if (sysOid == null && deviceObject.has("credential_name") && credList.containsKey(deviceObject.getString("credential_name"))) {
                    sysOid = snmpDataCollector.fetchDeviceSysoid(
                        credList.get(deviceObject.getString("credential_name")),
                        deviceIp
                    );
                }
                // org.json drops the key when the value is null, so devices without a sysOID do
                // not appear in the map.
                devicesOidMap.put(deviceIp, sysOid);

            });
            // Only credential names are logged, never the credential details
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + (credList == null ? null : credList.keySet()));
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + devicesOidMap);
        }catch (Exception e) {
            EUMLog.log("ASMLOG", "[NetworkDeviceSysOidManager] : " + e);
        }

        return devicesOidMap;
    }

}
