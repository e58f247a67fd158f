package com.talrazo.probe.commvault.connection;

import com.talrazo.probe.veeam.connection.VeeamEnterpriseCredential;

/**
 * Login details of a Commvault Command Center, read like the Veeam Enterprise Manager's.
 */
public class CommvaultCredential extends VeeamEnterpriseCredential {

	public CommvaultCredential(String hostName, String port, String userName, String password) {
		super(hostName, port, userName, password);
	}

	public CommvaultCredential(String credentials) {
		super(credentials);
	}

	@Override
	public String getCredentialType() {
		return "COMMVAULT_CREDENTIAL";
	}
}
