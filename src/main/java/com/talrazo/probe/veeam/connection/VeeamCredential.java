/*
 * Read-only accessors for a connection target's host, port, user name, password and credential
 * type.
 */
package com.talrazo.probe.veeam.connection;

public interface VeeamCredential {
	public String getHostName();
	public String getPort();
	public String getUserName();
	public String getPassword();
	public String getCredentialType();
}
