package com.talrazo.probe.framework.runtime;

/**
 * Credential class for backup monitor connections.
 * Encapsulates host, port, username, password, and credential type.
 */
public class BackupMonitorCredential {
    private final String hostName;
    private final String port;
    private final String userName;
    private final String password;
    private final String credentialType;

    /**
     * Immutable. The port is kept as a string, not parsed. The holder builds its pool key from
     * type, host, user and password.
     */
    public BackupMonitorCredential(String hostName, String port, String userName, String password, String credentialType) {
        this.hostName = hostName;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.credentialType = credentialType;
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
        return credentialType;
    }
}
