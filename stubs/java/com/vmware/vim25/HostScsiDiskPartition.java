/*
 * Stands in for com.vmware.vim25.HostScsiDiskPartition of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostScsiDiskPartition extends DynamicData {

    protected String diskName;
    protected int partition;

    public String getDiskName() {
        return diskName;
    }

    public int getPartition() {
        return partition;
    }
}
