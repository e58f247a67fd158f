/*
 * Holds a wireless controller's JSON for a device and extracts four sub-objects, each mapping
 * instance names to ids. getSite24x7Id chooses the sub-object by its subType string and reads the
 * id for the instance.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmWlcConfig {

	private final String deviceName;
	private final JSONObject wlcJson;
	private JSONObject accessPoints;
	private JSONObject rogue;
	private JSONObject radios;
	private JSONObject ssId;

	public String getDeviceName() {
		return deviceName;
	}

	public JSONObject getWlcJson() {
		return wlcJson;
	}

	public JSONObject getAccessPoints() {
		return accessPoints;
	}

	public JSONObject getRogue() {
		return rogue;
	}

	public JSONObject getRadios() {
		return radios;
	}

	public JSONObject getSsId() {
		return ssId;
	}

	/**
	 * Returns null when subType is not one of "accesspoints", "radios", "rogue" or "ssid", when
	 * that sub-object is absent, or when the instance is not a key. For example, subType "radios"
	 * and instance "r1" with radios {"r1":"123"} return "123".
	 */
	public String getSite24x7Id(String subType, String instance) {

		// If the instance name exists in the main json, then
		// returning the site24x7 id for the instance.

		if ("accesspoints".equals(subType)) {
			if (accessPoints != null && accessPoints.has(instance))
				return accessPoints.getString(instance);
		} else if ("radios".equals(subType)) {
			if (radios != null && radios.has(instance))
				return radios.getString(instance);
		} else if ("rogue".equals(subType)) {
			if (rogue != null && rogue.has(instance))
				return rogue.getString(instance);
		} else if ("ssid".equals(subType)) {
			if (ssId != null && ssId.has(instance))
				return ssId.getString(instance);
		}
		return null;
	}

	public NetworkAsmWlcConfig(String deviceName, JSONObject wlcJson) {
		this.deviceName = deviceName;
		this.wlcJson = wlcJson;
		setConfigData();
	}

	private void setConfigData() {
		// optJSONObject gives null for a missing or non-object key, which is why every branch of
		// getSite24x7Id checks for null first.
		this.accessPoints = wlcJson.optJSONObject("accesspoints");
		this.rogue = wlcJson.optJSONObject("rogue");
		this.radios = wlcJson.optJSONObject("radios");
		this.ssId = wlcJson.optJSONObject("ssid");
	}

}
