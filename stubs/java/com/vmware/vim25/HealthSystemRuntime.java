/*
 * Stands in for com.vmware.vim25.HealthSystemRuntime of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HealthSystemRuntime extends DynamicData {

    protected HostSystemHealthInfo systemHealthInfo;

    public HostSystemHealthInfo getSystemHealthInfo() {
        return systemHealthInfo;
    }
}
