/*
 * Parses one named credential entry from the decrypted credentials JSON into fields read through
 * getters.
 */
package com.talrazo.probe.storage.sync;

import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageLogger;

import org.json.JSONObject;

public class StorageCredentialConfig {

	private String credentialName;
	private String userName;
	private String password;
	private String credTypeString;
	private String sslStatus;
	private int portNo;
	private int timeOut;
	private JSONObject configJson;

	public StorageCredentialConfig(String credName, JSONObject credJson) {
		this.credentialName = credName;
		this.configJson = credJson;
		populateCredentialDetails(credJson);
	}

	public String getCredentialName() {
		return credentialName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getCredTypeString() {
		return credTypeString;
	}

	public int getPortNo() {
		return portNo;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public String getSslStatus() {
		return sslStatus;
	}

	/**
	 * Missing keys take the org.json defaults, "" for strings and 0 for port and timeout, so a
	 * port of 0 means none was given. The credential_type value is mapped through
	 * CREDENTIAL_TYPE_MAP, and an unknown or missing type becomes "StorageAPI". sslStatus is read
	 * from the context_name key.
	 */
	private void populateCredentialDetails(JSONObject credJson) {

		try {
			userName = credJson.optString("user_name");
			password = credJson.optString("password");
			portNo = credJson.optInt("port");
			timeOut = credJson.optInt("timeout");
			credTypeString = StorageConstants.CREDENTIAL_TYPE_MAP.getOrDefault(credJson.optString("credential_type"),
					"StorageAPI");
			sslStatus = credJson.optString("context_name");
		} catch (Exception ex) {
			// the config holds the password, so only the credential name is logged
			StorageLogger.log("[StorageCredentialConfig]: Exception in populateCredentialDetails. Credential name: "
					+ credentialName);
		}
	}
}
