/*
 * Wraps one performance counter's JSON for a given device and graph. The constructor reads the
 * display name, id, protocol, unit, server type and flags, filling in defaults. A "childs" object
 * is kept only when it is non-empty, and then isChildAvailable and childLength are set along with
 * it.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmPerfCounterConfig {

	// Mandatory fields.
	private String s24x7Id;
	private String deviceName;
	private String graphName;
	private String perfTypeInServer;
	private String protocol;
	private String unit;
	private boolean managed = true;
	private JSONObject perfCounterJson;
	private JSONObject childs;
	private int childLength = 0;
	private String perfCounterDispName;
	/**
	 * Stays false, with childs null and childLength 0, unless "childs" is a non-empty JSON object.
	 */
	private boolean isChildAvailable = Boolean.FALSE;
	private boolean isTabular;
	private boolean isString;

	// Getter methods.

	public String getPerfCounterDispName() {
		return perfCounterDispName;
	}

	public boolean isTabular() {
		return isTabular;
	}

	public boolean isString() {
		return isString;
	}

	public String getS24x7Id() {
		return s24x7Id;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getGraphName() {
		return graphName;
	}

	public String getPerfTypeInServer() {
		return perfTypeInServer;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUnit() {
		return unit;
	}

	public boolean isManaged() {
		return managed;
	}

	public JSONObject getChilds() {
		return childs;
	}

	public JSONObject getPerfCounterJson() {
		return perfCounterJson;
	}

	public boolean isChildAvailable() {
		return isChildAvailable;
	}

	/**
	 * @return the childLength
	 */
	public int getChildLength() {
		return childLength;
	}

	/**
	 * Private so that code outside the class can only build an instance with device, graph and
	 * JSON.
	 */
	private NetworkAsmPerfCounterConfig() {

	}

	public NetworkAsmPerfCounterConfig(String deviceName, String graphName, JSONObject perfJson) {

		this.deviceName = deviceName;
		this.graphName = graphName;
		this.perfCounterJson = perfJson;
		setPerfCounterConfig();// Setting the config data.
	}

	private void setPerfCounterConfig() {

		perfCounterDispName = perfCounterJson.optString("displayName");
		s24x7Id = perfCounterJson.optString("s24x7id", "-1");
		// The defaults are "SNMP" for protocol, "-" for unit, "-1" for s24x7id and true for
		// managed. The tabular and string flags default to false, and displayName and type default
		// to "".
		protocol = perfCounterJson.optString("protocol", "SNMP");
		unit = perfCounterJson.optString("unit", "-");
		perfTypeInServer = perfCounterJson.optString("type");
		managed = perfCounterJson.optBoolean("managed", true);
		isTabular = perfCounterJson.optBoolean("tabular");
		isString = perfCounterJson.optBoolean("string");
		
		if (perfCounterJson.has("childs")) {
			// has() only confirms that the key exists. getJSONObject still throws JSONException if
			// "childs" holds something other than an object.
			if (perfCounterJson.getJSONObject("childs").length() > 0) {
				this.childs = perfCounterJson.optJSONObject("childs");
				this.isChildAvailable = Boolean.TRUE;
				// For example, childs of {"a":..., "b":...} gives childLength 2.
				this.childLength = childs.length();
			}
		}
	}
}
