/*
 * Builds one device's config from its JSON entry: scalar fields are read with defaults, then the
 * nested childs object is expanded into CiscoUCSChildConfig objects. Children are kept twice,
 * grouped by type and then unique id in childsTypeWiseMap, and as a flat deque in allChilds.
 * getChildS247Id looks up a child's s24x7 id in the grouped map and returns -1 when it is not
 * found.
 */
package com.talrazo.probe.ciscoucs.sync;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONObject;

public class CiscoUCSDeviceConfig {

    private String deviceName;
    private String ipAddress;
    private String s247Id;
    private String type;
    private String credential;
    private String credentialType;
    private String monitorType;
    private JSONObject childsJson;
    private boolean isActive;
    private int pollIntervalInMins;
    /**
     * Outer key is the child type, inner key the unique id; the getter returns this live map, not
     * a copy.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, CiscoUCSChildConfig>> childsTypeWiseMap = new ConcurrentHashMap();
    /**
     * Same child objects as the grouped map, across all types, in the order they were parsed.
     */
    private ConcurrentLinkedDeque<CiscoUCSChildConfig> allChilds = new ConcurrentLinkedDeque<CiscoUCSChildConfig>();

    public ConcurrentHashMap<String, ConcurrentHashMap<String, CiscoUCSChildConfig>> getChildsTypeWiseMap() {
        return childsTypeWiseMap;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getCredential() {
        return credential;
    }

    public String getType() {
        return type;
    }

    public String getMonitorType() {
        return monitorType;
    }

    public String getS247Id() {
        return s247Id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public int getPollIntervalInMins(){
        return pollIntervalInMins;
    }

    public CiscoUCSDeviceConfig(String deviceName,JSONObject deviceConfigJson) {
        this.deviceName = deviceName;
        ipAddress = deviceConfigJson.optString("ip_address");
        s247Id = deviceConfigJson.optString("s24x7id");
        type = deviceConfigJson.optString("type");
        // Unlike a child's flag, a device without is_active counts as active.
        isActive = deviceConfigJson.optBoolean("is_active",true);
        credential = deviceConfigJson.optString("credential_name");
        credentialType = deviceConfigJson.optString("credential_type");
        // Falls back to 5 minutes when the key is absent or not a number.
        pollIntervalInMins = deviceConfigJson.optInt("poll_interval_mins", 5);
        // Null when there is no childs object, which leaves both child collections empty.
        childsJson = deviceConfigJson.optJSONObject("childs");
        monitorType = deviceConfigJson.optString("mon_type");
        updateChildsData();
    }

    private void updateChildsData() {
        if (childsJson != null) {
            // Expected shape is a type key mapping to an object of unique id keys, each mapping to
            // that child's JSON; each type gets its own new inner map.
            childsJson.keys().forEachRemaining(ckey -> {
                String childType = ckey.toString();
                JSONObject childsOfThisType = childsJson.optJSONObject(childType);
                ConcurrentHashMap<String, CiscoUCSChildConfig> map = new ConcurrentHashMap<>();
                childsOfThisType.keys().forEachRemaining(k -> {
                    String uniqueId = k.toString();
                    JSONObject json = childsOfThisType.optJSONObject(uniqueId);
                    CiscoUCSChildConfig childConfig = new CiscoUCSChildConfig(childType, uniqueId, json);
                    map.put(uniqueId, childConfig);
                    allChilds.add(childConfig);

                });
                childsTypeWiseMap.put(childType, map);
            });
        }

    }

    /**
     * For any type other than faults, returns the named instance's s24x7 id, or -1 when the type
     * or the instance is unknown.
     */
    public String getChildS247Id(String childType, String childInstanceId) {
        ConcurrentHashMap<String, CiscoUCSChildConfig> childsOfThisType = getChildsTypeWiseMap().get(childType);
        if (childsOfThisType != null) {
            //Individual Faults should be sent with same s247id - use the s247id of the first fault
            if ("faults".equals(childType)) {
                if(!childsOfThisType.isEmpty()) {
                    // The first value comes from the hash map's iteration order, not the order in
                    // the JSON, so which fault's id is used is not fixed by input order.
                    CiscoUCSChildConfig firstFault = childsOfThisType.values().iterator().next();
                    return firstFault.getS24x7Id();
                }
            } else {
                CiscoUCSChildConfig childConfig = childsOfThisType.get(childInstanceId);
                if (childConfig != null) {
                    return childConfig.getS24x7Id();
                }
            }
        }
        // Also returned for faults when the faults map is empty.
        return "-1";
    }

}
