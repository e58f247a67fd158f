package com.talrazo.probe.vclouddirector.tenants;

/**
 * One organization VDC of a tenant, copied into the formatter's orgVdc element.
 */
public class VCDOrgVdcBean {

    private String uuid;
    private String name;
    private String allocationModel;
    private String status;
    private String childKey;
    private long storageUsedMB;
    private long storageLimitMB;
    private long memoryAllocatedMB;
    private long memoryUsedMB;
    private long memoryLimitMB;
    private int cpuAllocatedMhz;
    private int cpuUsedMhz;
    private int cpuLimitMhz;
    private int vmCount;
    private int runningVmCount;
    private int vappCount;
    private double storageUsagePercent;
    private double cpuUsagePercent;
    private double memoryUsagePercent;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAllocationModel() {
        return allocationModel;
    }

    public void setAllocationModel(String allocationModel) {
        this.allocationModel = allocationModel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChildKey() {
        return childKey;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }

    public long getStorageUsedMB() {
        return storageUsedMB;
    }

    public void setStorageUsedMB(long storageUsedMB) {
        this.storageUsedMB = storageUsedMB;
    }

    public long getStorageLimitMB() {
        return storageLimitMB;
    }

    public void setStorageLimitMB(long storageLimitMB) {
        this.storageLimitMB = storageLimitMB;
    }

    public long getMemoryAllocatedMB() {
        return memoryAllocatedMB;
    }

    public void setMemoryAllocatedMB(long memoryAllocatedMB) {
        this.memoryAllocatedMB = memoryAllocatedMB;
    }

    public long getMemoryUsedMB() {
        return memoryUsedMB;
    }

    public void setMemoryUsedMB(long memoryUsedMB) {
        this.memoryUsedMB = memoryUsedMB;
    }

    public long getMemoryLimitMB() {
        return memoryLimitMB;
    }

    public void setMemoryLimitMB(long memoryLimitMB) {
        this.memoryLimitMB = memoryLimitMB;
    }

    public int getCpuAllocatedMhz() {
        return cpuAllocatedMhz;
    }

    public void setCpuAllocatedMhz(int cpuAllocatedMhz) {
        this.cpuAllocatedMhz = cpuAllocatedMhz;
    }

    public int getCpuUsedMhz() {
        return cpuUsedMhz;
    }

    public void setCpuUsedMhz(int cpuUsedMhz) {
        this.cpuUsedMhz = cpuUsedMhz;
    }

    public int getCpuLimitMhz() {
        return cpuLimitMhz;
    }

    public void setCpuLimitMhz(int cpuLimitMhz) {
        this.cpuLimitMhz = cpuLimitMhz;
    }

    public int getVmCount() {
        return vmCount;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public int getRunningVmCount() {
        return runningVmCount;
    }

    public void setRunningVmCount(int runningVmCount) {
        this.runningVmCount = runningVmCount;
    }

    public int getVappCount() {
        return vappCount;
    }

    public void setVappCount(int vappCount) {
        this.vappCount = vappCount;
    }

    public double getStorageUsagePercent() {
        return storageUsagePercent;
    }

    public void setStorageUsagePercent(double storageUsagePercent) {
        this.storageUsagePercent = storageUsagePercent;
    }

    public double getCpuUsagePercent() {
        return cpuUsagePercent;
    }

    public void setCpuUsagePercent(double cpuUsagePercent) {
        this.cpuUsagePercent = cpuUsagePercent;
    }

    public double getMemoryUsagePercent() {
        return memoryUsagePercent;
    }

    public void setMemoryUsagePercent(double memoryUsagePercent) {
        this.memoryUsagePercent = memoryUsagePercent;
    }
}
