/*
 * Stands in for com.vmware.vim25.ClusterConfigInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterConfigInfo extends DynamicData {

    protected ClusterDrsConfigInfo drsConfig;
    protected ClusterDasConfigInfo dasConfig;

    public ClusterDrsConfigInfo getDrsConfig() {
        return drsConfig;
    }

    public ClusterDasConfigInfo getDasConfig() {
        return dasConfig;
    }
}
