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

    public void setDiskName(String value) {
        this.diskName = value;
    }

    public int getPartition() {
        return partition;
    }

    public void setPartition(int value) {
        this.partition = value;
    }
}
