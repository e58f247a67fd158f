/*
 * Stands in for com.vmware.vim25.PhysicalNicLinkInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PhysicalNicLinkInfo extends DynamicData {

    protected int speedMb;
    protected boolean duplex;

    public int getSpeedMb() {
        return speedMb;
    }

    public boolean isDuplex() {
        return duplex;
    }
}
