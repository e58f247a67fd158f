/*
 * Holds one disk entry of a server device. The constructor stores the names and the JSON, then
 * setConfigData reads disk_name, display_name and s24x7id from that JSON. A missing key throws
 * JSONException.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmDisksConfig {

    private JSONObject disksJson;
    private String s24x7id;
    private String deviceName;
    private String diskName;
    private String displayName;
   
    public String getS24x7id() {
        return s24x7id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDiskName() {
        return diskName;
    }

    public String getDisplayName() {
        return displayName;
    }

   

    public NetworkAsmDisksConfig(String deviceName, String diskName, JSONObject diskJson) {
        this.deviceName = deviceName;
        this.diskName = diskName;
        this.disksJson = diskJson;

        setConfigData();

    }

    private void setConfigData() {
        // Replaces the diskName passed to the constructor with the value from the JSON.
        diskName = disksJson.getString("disk_name");
        displayName = disksJson.getString("display_name");
        s24x7id = disksJson.getString("s24x7id");
      
    }

    
}
