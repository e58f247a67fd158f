/*
 * Immutable pair of a poller ID and a host name, both set once in the constructor and read through
 * getters.
 */
package com.talrazo.poller.dashboard.models;

public class DCPingConfig {
    private String pollerID;
    private String hostName;

    public DCPingConfig(String pollerID, String hostName) {
        this.pollerID = pollerID;
        this.hostName = hostName;
    }

    public String getPollerID() {
        return pollerID;
    }

    public String getHostName() {
        return hostName;
    }
}
