package com.talrazo.probe.veeam.enterprisemanager;

/**
 * One backup server found by a parent monitor (Enterprise Manager, Azure appliance or Commvault Command Center), reported as a child row.
 */
public class VeeamBackupServerDCBean {

	private String mid;
	private String name;
	private String port;
	private String version;
	private String description;
	private String uuid;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
