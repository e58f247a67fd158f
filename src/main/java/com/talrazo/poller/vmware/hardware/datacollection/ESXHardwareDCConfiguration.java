package com.talrazo.poller.vmware.hardware.datacollection;

import java.util.Hashtable;

/**
 * Configuration of an ESXi hardware monitor. The required keys (hostname, port, username,
 * password) throw if absent. "vcenterHostName" routes the request through that vCenter, "name" is
 * the monitor's display name (the host address when absent) and "uptime_monitor" limits the
 * collection to availability.
 */
public class ESXHardwareDCConfiguration {

	private String vcenterIp = "";

	private String hostIp = "";

	private String hostPort = "";

	private String userName = "";

	private String password = "";

	private String hostName = "";

	private boolean isUptime = false;

	ESXHardwareDCConfiguration(Hashtable config) {

		this.hostIp = config.get("hostname").toString();

		this.hostPort = config.get("port").toString();

		this.userName = config.get("username").toString();

		this.password = config.get("password").toString();

		this.hostName = config.containsKey("name") ? config.get("name").toString() : this.hostIp;

		if (config.containsKey("vcenterHostName")) {
			this.vcenterIp = config.get("vcenterHostName").toString();
		}

		if (config.containsKey("uptime_monitor")) {
			this.isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
		}
	}

	public String getVcenterIp() {
		return vcenterIp;
	}

	public String getHostIp() {
		return hostIp;
	}

	public String getHostPort() {
		return hostPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isUptime() {
		return isUptime;
	}
}
