// Stand-in for the agent core's VMCredential: host, port and login of a virtualisation endpoint.
package com.manageengine.eum.vservers;

public class VMCredential {

	private final String hostName;
	private final String port;
	private final String userName;
	private final String password;
	private final String uuid;
	private String vCenterHostName;

	public VMCredential(String hostName, String port, String userName, String password) {
		this(hostName, port, userName, password, null);
	}

	public VMCredential(String hostName, String port, String userName, String password, String uuid) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.uuid = uuid;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getUuid() {
		return uuid;
	}

	/** The vCenter through which the host is reached; null for a host polled directly. */
	public String getvCenterHostName() {
		return vCenterHostName;
	}

	public void setvCenterHostName(String vCenterHostName) {
		this.vCenterHostName = vCenterHostName;
	}

	public boolean isVCenterCredential() {
		return vCenterHostName != null;
	}
}
