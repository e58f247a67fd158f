/*
 * Reads one monitored service entry of a device from JSON, keeping its name, port string, id and
 * managed flag, with the id and port required.
 */
package com.talrazo.probe.network.config;

import org.json.JSONObject;

public class NetworkAsmServicesConfig {

	// Mandotory fields
	private JSONObject serviceJson;
	private String s24x7id;
	private String deviceName;
	private String serviceName;
	private String servicePort;
	boolean isManaged = true;

	public String getS24x7id() {
		return s24x7id;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServicePort() {
		return servicePort;
	}

	public boolean isManaged() {
		return isManaged;
	}

	public NetworkAsmServicesConfig(String deviceName, String serviceName, JSONObject serviceJson) {
		this.deviceName = deviceName;
		this.serviceName = serviceName;
		this.serviceJson = serviceJson;
		setConfigData();
	}

	private void setConfigData() {
		// managed defaults to true when absent.
		this.isManaged = serviceJson.optBoolean("managed", true);
		// The port is kept as a string. A missing "service_port" or "s24x7id" makes getString
		// throw JSONException, which aborts construction.
		this.servicePort = serviceJson.getString("service_port");
		this.s24x7id = serviceJson.getString("s24x7id");
	}

}
