/*
 * Reads one monitored process entry of a device from JSON. The constructor stores the device and
 * process names, then copies the id, argument, path and the two match settings. Only "managed" is
 * optional.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmProcessConfig {

	// Mandotory fields.

	private String deviceName;
	private String processName;
	private String s24x7id;
	private JSONObject processJson;
	private String processArg;
	private String processPath;
	private String matchArgs;
	private String matchPath;
	/**
	 * Overwritten in setConfigData, which uses the same true default when "managed" is absent.
	 */
	boolean isManaged = true;

	public String getDeviceName() {
		return deviceName;
	}

	public String getProcessName() {
		return processName;
	}

	public String getS24x7id() {
		return s24x7id;
	}

	public String getProcessArg() {
		return processArg;
	}

	public String getProcessPath() {
		return processPath;
	}

	public String getMatchArgs() {
		return matchArgs;
	}

	public String getMatchPath() {
		return matchPath;
	}

	public boolean isManaged() {
		return isManaged;
	}

	public NetworkAsmProcessConfig(String deviceName, String processName, JSONObject processJson) {
		this.deviceName = deviceName;
		this.processName = processName;
		this.processJson = processJson;
		setConfigData();
	}

	private void setConfigData() {
		// getString is used for every key except "managed", so missing s24x7id, process_args,
		// process_path, match_args or match_path makes the constructor throw JSONException.
		this.s24x7id = processJson.getString("s24x7id");
		this.isManaged = processJson.optBoolean("managed", true);
		this.processArg = processJson.getString("process_args");
		this.processPath = processJson.getString("process_path");
		this.matchArgs = processJson.getString("match_args");
		this.matchPath = processJson.getString("match_path");
	}
}
