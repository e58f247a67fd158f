/*
 * Holds one child entry of a device config, with its type and unique id given by the caller and
 * its active flag and s24x7 id read once from its JSON in the constructor.
 */
package com.talrazo.probe.ciscoucs.sync;

import org.json.JSONObject;

public class CiscoUCSChildConfig {

    private String childType;
    private String uniqueId;
    /**
     * Stays -1 only when the JSON is null; a JSON without the key gets an empty string from
     * optString.
     */
    private String s24x7Id = "-1";
    private boolean isActive;
    private JSONObject json;

    public String getChildType() {
        return childType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getS24x7Id() {
        return s24x7Id;
    }

    public boolean isActive() {
        return isActive;
    }

    public CiscoUCSChildConfig(String childType, String uniqueId, JSONObject json){
        this.childType = childType;
        this.uniqueId = uniqueId;
        this.json = json;
        populateChildData();
    }

    private void populateChildData() {
        if (json != null) {
            isActive = json.optBoolean("is_active");
            s24x7Id = json.optString("s24x7id");
        }
    }

}
