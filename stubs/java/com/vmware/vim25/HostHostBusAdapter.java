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

    public void setDevice(String value) {
        this.device = value;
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

    public void setDriver(String value) {
        this.driver = value;
    }

    public String getPci() {
        return pci;
    }

    public void setPci(String value) {
        this.pci = value;
    }
}
