package com.talrazo.probe.veeam.connection;

/**
 * Login details of a Veeam Backup for Azure appliance, read like the Enterprise Manager's.
 */
public class VeeamAzureCredential extends VeeamEnterpriseCredential {

	public VeeamAzureCredential(String hostName, String port, String userName, String password) {
		super(hostName, port, userName, password);
	}

	public VeeamAzureCredential(String credentials) {
		super(credentials);
	}

	@Override
	public String getCredentialType() {
		return "VEEAM_AZURE_CREDENTIAL";
	}
}
