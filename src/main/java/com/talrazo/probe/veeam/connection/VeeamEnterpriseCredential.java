package com.talrazo.probe.veeam.connection;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login details of a Veeam Backup Enterprise Manager. Built from the config fields, or from the Base64 "credentials" value a
 * child monitor receives from its parent: a JSON object, or an array whose first element is used,
 * with the keys hostname, port, username and password.
 */
public class VeeamEnterpriseCredential implements VeeamCredential {

	private String hostName;
	private String port;
	private String userName;
	private String password;

	public VeeamEnterpriseCredential(String hostName, String port, String userName, String password) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public VeeamEnterpriseCredential(String credentials) {
		String decoded = new String(Base64.decodeBase64(credentials)).trim();
		JSONObject credential = decoded.startsWith("[") ? new JSONArray(decoded).getJSONObject(0) : new JSONObject(decoded);
		this.hostName = credential.getString("hostname");
		this.port = credential.get("port").toString();
		this.userName = credential.getString("username");
		this.password = credential.getString("password");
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

	public String getCredentialType() {
		return "VEEAM_ENTERPRISE_CREDENTIAL";
	}
}
