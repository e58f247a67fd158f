/*
 * Holds a device's stack JSON and pulls out its "stackswitch" object, which maps instance names to
 * ids. getSite24x7Id looks up instances in that object.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmStackConfig {

	private final String deviceName;
	private final JSONObject stackJson;
	private JSONObject stackSwitch;
	private JSONObject radios;
	private JSONObject ssId;

	public String getDeviceName() {
		return deviceName;
	}

    public JSONObject getStackJson() {
		return stackJson;
	}
    
    public JSONObject getStackSwitch() {
		return stackSwitch;
	}

	public String getSite24x7Id(String subType, String instance) {

		// If the instance name exists in the stackswitch json, then
		// returning the site24x7 id for the instance.

		if ("stackswitch".equals(subType)) {
			// optJSONObject leaves stackSwitch null when the key is absent or is not an object, so
			// the lookup returns null in that case or for a null instance.
			if (stackSwitch == null || instance == null) return null;
			// For example, stackswitch {"sw1":"42"} with instance "sw1" returns "42". getString
			// throws JSONException if the stored value is not a string.
			if (stackSwitch.has(instance)) return stackSwitch.getString(instance);
		}
		return null;
	}

	public NetworkAsmStackConfig(String deviceName, JSONObject stackJson) {
		this.deviceName = deviceName;
		this.stackJson = stackJson;
		setConfigData();
	}

	private void setConfigData() {
		this.stackSwitch = stackJson.optJSONObject("stackswitch");
	}
}
