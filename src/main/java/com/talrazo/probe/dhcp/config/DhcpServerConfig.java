/*
 * Holds the settings of one DHCP server, read from a JSON object by the constructor and then
 * exposed through getters and setters. The constructor fills an empty name or address from the
 * other, and it derives the server type enum and the device type from the numeric type id. Each
 * setter changes only its own field, so setServerType leaves dhcpServerType and deviceType as
 * first derived, and toString reports that enum.
 */
package com.talrazo.probe.dhcp.config;

import com.talrazo.probe.dhcp.util.DhcpConstants;

import org.json.JSONObject;

public class DhcpServerConfig {
    String dnsName;
    String serverAddress;
    int serverType;
    DhcpConstants.DHCP_SERVER_TYPE dhcpServerType;
    String credentialName;
    int serverId;
    String deviceType;
    int pollInterval;
    String deviceKey;
    boolean managed;

    /**
     * The keys deviceName, serverAddress, serverType and credentialName are required, and org.json
     * throws if any is absent. pollInterval defaults to 60, managed to false and deviceKey to an
     * empty string. serverId is not read here and stays 0 until setServerId is called.
     */
    public DhcpServerConfig(JSONObject config) {
        this.dnsName = config.getString("deviceName").equals("NA") ? "" : config.getString("deviceName");
        this.serverAddress = config.getString("serverAddress");
        this.serverType = config.getInt("serverType");
        this.dhcpServerType = DhcpConstants.DHCP_SERVER_TYPE.fromTypeId(serverType);
        this.credentialName = config.getString("credentialName");
        this.pollInterval = config.optInt("pollInterval", 60);
        this.deviceKey = config.optString("deviceKey");
        this.managed = config.optBoolean("managed", false);
        this.deviceType = dhcpServerType.getDeviceType();
        if (dnsName.isEmpty() && !serverAddress.isEmpty()) {
            dnsName = serverAddress;
        } else if (!dnsName.isEmpty() && serverAddress.isEmpty()) {
            serverAddress = dnsName;
        }

    }

    public String getDnsName() {
        return dnsName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getServerType() {
        return serverType;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public int getServerId() {
        return serverId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    @Override
    public String toString() {
        return "[Address: " + serverAddress + ", DNS Name: " + dnsName + ", Credential Name: " + credentialName + ", Server Type: " + dhcpServerType + "]";
    }
}
