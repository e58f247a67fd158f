/*
 * Holds the vCenter connection and monitoring settings for one cluster, copied once from a
 * Hashtable into fields that the getters return unchanged.
 */
package com.talrazo.poller.vmware.cluster.datacollection;

import java.util.Hashtable;

public class ClusterDCConfiguration {

	private String clusterName = "";

	private String vcenterIp = "";

	private String vCenterPort = "";

	private String userName = "";

	private String password = "";

	private String monitorId = "";

	private String locationId = "";

	private String monitorType;

	private long collectionTime = 0;

	private boolean isUptime = false;

	/**
	 * The name, vcenterHostName, port, username and password keys are required, since a missing
	 * key makes get return null and toString throw; the other keys are optional and keep their
	 * defaults.
	 */
	ClusterDCConfiguration(Hashtable config) {

		this.clusterName = config.get("name").toString();

		this.vcenterIp = config.get("vcenterHostName").toString();

		this.vCenterPort = config.get("port").toString();

		this.userName = config.get("username").toString();

		this.password = config.get("password").toString();

		if (config.containsKey("mid")) {
			this.monitorId = config.get("mid").toString();
		}

		if (config.containsKey("locid")) {
			this.locationId = config.get("locid").toString();
		}

		if (config.containsKey("ct")) {
			// The ct value must be stored as a String, or the cast throws; non-numeric text throws
			// NumberFormatException.
			this.collectionTime = Long.parseLong((String) config.get("ct"));
		}

		if (config.containsKey("uptime_monitor")) {
			// parseBoolean yields true only for "true" in any letter case, so any other text
			// leaves this false.
			this.isUptime = Boolean.parseBoolean(config.get("uptime_monitor").toString());
		}

	}

	public String getClusterName() {
		return clusterName;
	}

	public String getVcenterIp() {
		return vcenterIp;
	}

	public String getvCenterPort() {
		return vCenterPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public String getLocationId() {
		return locationId;
	}

	public long getCollectionTime() {
		return collectionTime;
	}

	public boolean isUptime() {
		return isUptime;
	}
}
