/*
 * Stands in for com.vmware.vim25.ClusterResourceUsageSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterResourceUsageSummary extends DynamicData {

    protected int cpuUsedMHz;
    protected int cpuCapacityMHz;
    protected int memUsedMB;
    protected int memCapacityMB;
    protected long storageUsedMB;
    protected long storageCapacityMB;

    public int getCpuUsedMHz() {
        return cpuUsedMHz;
    }

    public void setCpuUsedMHz(int value) {
        this.cpuUsedMHz = value;
    }

    public int getCpuCapacityMHz() {
        return cpuCapacityMHz;
    }

    public void setCpuCapacityMHz(int value) {
        this.cpuCapacityMHz = value;
    }

    public int getMemUsedMB() {
        return memUsedMB;
    }

    public void setMemUsedMB(int value) {
        this.memUsedMB = value;
    }

    public int getMemCapacityMB() {
        return memCapacityMB;
    }

    public void setMemCapacityMB(int value) {
        this.memCapacityMB = value;
    }

    public long getStorageUsedMB() {
        return storageUsedMB;
    }

    public void setStorageUsedMB(long value) {
        this.storageUsedMB = value;
    }

    public long getStorageCapacityMB() {
        return storageCapacityMB;
    }

    public void setStorageCapacityMB(long value) {
        this.storageCapacityMB = value;
    }
}
