/*
 * Stands in for com.vmware.vim25.VirtualMachineConfigSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class VirtualMachineConfigSummary extends DynamicData {

    protected String name;
    protected String uuid;
    protected String guestFullName;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getGuestFullName() {
        return guestFullName;
    }
}
