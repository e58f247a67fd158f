/*
 * Stands in for com.vmware.vim25.PhysicalNic of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PhysicalNic extends DynamicData {

    protected String device;
    protected PhysicalNicLinkInfo linkSpeed;

    public String getDevice() {
        return device;
    }

    public PhysicalNicLinkInfo getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(PhysicalNicLinkInfo value) {
        this.linkSpeed = value;
    }
}
