/*
 * Stands in for com.vmware.vim25.VmfsDatastoreInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {

    protected HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }
}
