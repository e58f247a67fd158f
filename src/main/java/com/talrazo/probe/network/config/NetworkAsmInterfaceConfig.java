/*
 * Holds one network interface's settings taken from a JSON object. The public constructor stores
 * the device name, parses the index string, keeps the JSON and then copies its keys into fields,
 * using defaults for optional keys. The class has only getters, no setter methods.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmInterfaceConfig {

	// Mandatory fields
	String deviceName;
	int ifIndex;
	String intfNameInOpm;

	/**
	 * These initial values are overwritten by setInterfaceConfigData in the public constructor, so
	 * they stay only on an instance built through the private no-argument constructor.
	 */
	String s24x7Id = "-1";
	String interfaceType;
	int counterType;
	boolean managed = true;
	JSONObject interfaceJson = null;
	
	/**
	 * A value of -1 means the speed was not supplied, the same value optLong falls back to below.
	 */
	long inTrafficSpeedInBits = -1;
    long outTrafficSpeedInBits = -1;

	public String getDeviceName() {
		return deviceName;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	public String getIntfNameInOpm() {
		return intfNameInOpm;
	}

	public String getS24x7Id() {
		return s24x7Id;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public int getCounterType() {
		return counterType;
	}

	public boolean isManaged() {
		return managed;
	}

	public JSONObject getInterfaceJson() {
		return interfaceJson;
	}

	public long getInTrafficSpeedInBits() {
		return inTrafficSpeedInBits;
	}

	public long getOutTrafficSpeedInBits() {
		return outTrafficSpeedInBits;
	}
	
	/**
	 * Private so that code outside the class can only build an instance from a device name, index
	 * and JSON.
	 */
	private NetworkAsmInterfaceConfig() {
		
	}

	public NetworkAsmInterfaceConfig(String deviceName, String ifIndex, JSONObject interfaceJson) {
		this.deviceName = deviceName;
		// Integer.parseInt throws NumberFormatException for a null or non-numeric index; for
		// example "12" becomes 12.
		this.ifIndex = Integer.parseInt(ifIndex);
		this.interfaceJson = interfaceJson;
		setInterfaceConfigData();
	}

	private void setInterfaceConfigData() {
		// if_name is the only required key, because getString throws JSONException when it is
		// absent. The other keys fall back to defaults: optString without a default gives "" for
		// type, counter and both speeds give -1, and managed gives true.
		this.intfNameInOpm = interfaceJson.getString("if_name");
		this.s24x7Id = interfaceJson.optString("s24x7id", "-1");
		this.interfaceType = interfaceJson.optString("type");
		this.counterType = interfaceJson.optInt("counter", -1);
		this.managed = interfaceJson.optBoolean("managed", true);
		this.inTrafficSpeedInBits = interfaceJson.optLong("in_speed_bps", -1);
		this.outTrafficSpeedInBits = interfaceJson.optLong("out_speed_bps", -1);
	}
}
