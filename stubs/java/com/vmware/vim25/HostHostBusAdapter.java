/*
 * Stands in for com.vmware.vim25.HostHostBusAdapter of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostHostBusAdapter extends DynamicData {

    protected String device;
    protected String status;
    protected String driver;
    protected String pci;

    public String getDevice() {
        return device;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getDriver() {
        return driver;
    }

    public String getPci() {
        return pci;
    }
}
