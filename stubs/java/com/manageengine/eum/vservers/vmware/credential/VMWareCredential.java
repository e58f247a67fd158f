// Stand-in for the agent core's VMWareCredential: a value key (host, port, user, password, vCenter flag) for cached vSphere connections.
package com.manageengine.eum.vservers.vmware.credential;

import java.util.Objects;

public class VMWareCredential {

	private final String hostname;
	private final int port;
	private final String username;
	private final String password;
	private final boolean vCenterCredential;

	private VMWareCredential(String hostname, int port, String username, String password, boolean vCenterCredential) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.vCenterCredential = vCenterCredential;
	}

	public static VMWareCredential getCredential(String host, int port, String user, String pwd, boolean isVCenter) {
		return new VMWareCredential(host, port, user, pwd, isVCenter);
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isVCenterCredential() {
		return vCenterCredential;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VMWareCredential)) {
			return false;
		}
		VMWareCredential c = (VMWareCredential) o;
		return port == c.port && vCenterCredential == c.vCenterCredential && Objects.equals(hostname, c.hostname)
				&& Objects.equals(username, c.username) && Objects.equals(password, c.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, port, username, password, vCenterCredential);
	}

	@Override
	public String toString() {
		return username + "@" + hostname + ":" + port;
	}
}
