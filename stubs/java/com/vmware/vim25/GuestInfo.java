/*
 * Stands in for com.vmware.vim25.GuestInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class GuestInfo extends DynamicData {

    protected VirtualMachineToolsStatus toolsStatus;
    protected String toolsRunningStatus;
    protected String toolsVersion;
    protected String ipAddress;
    protected String hostName;

    public VirtualMachineToolsStatus getToolsStatus() {
        return toolsStatus;
    }

    public String getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }
}
