package com.talrazo.probe.vclouddirector.vmwareclouddirector;

/**
 * One provider VDC of the instance, copied into the formatter's ProviderVdc element. Capacity, use and allocation as reported by the providerVdc query.
 */
public class VCDProviderVdcDCBean {

    private String uuid;
    private String name;
    private String description;
    private String status;
    private String vcenterName;
    private String cid;
    private int cpuMhz;
    private int cpuUsedMhz;
    private int cpuAllocatedMhz;
    private int totalVMs;
    private int poweredOnVMs;
    private long memoryMB;
    private long storageGB;
    private long memoryUsedMB;
    private long storageUsedGB;
    private long memoryAllocatedMB;
    private double cpuUsagePercent;
    private double memoryUsagePercent;
    private double storageUsagePercent;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVcenterName() {
        return vcenterName;
    }

    public void setVcenterName(String vcenterName) {
        this.vcenterName = vcenterName;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getCpuMhz() {
        return cpuMhz;
    }

    public void setCpuMhz(int cpuMhz) {
        this.cpuMhz = cpuMhz;
    }

    public int getCpuUsedMhz() {
        return cpuUsedMhz;
    }

    public void setCpuUsedMhz(int cpuUsedMhz) {
        this.cpuUsedMhz = cpuUsedMhz;
    }

    public int getCpuAllocatedMhz() {
        return cpuAllocatedMhz;
    }

    public void setCpuAllocatedMhz(int cpuAllocatedMhz) {
        this.cpuAllocatedMhz = cpuAllocatedMhz;
    }

    public int getTotalVMs() {
        return totalVMs;
    }

    public void setTotalVMs(int totalVMs) {
        this.totalVMs = totalVMs;
    }

    public int getPoweredOnVMs() {
        return poweredOnVMs;
    }

    public void setPoweredOnVMs(int poweredOnVMs) {
        this.poweredOnVMs = poweredOnVMs;
    }

    public long getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(long memoryMB) {
        this.memoryMB = memoryMB;
    }

    public long getStorageGB() {
        return storageGB;
    }

    public void setStorageGB(long storageGB) {
        this.storageGB = storageGB;
    }

    public long getMemoryUsedMB() {
        return memoryUsedMB;
    }

    public void setMemoryUsedMB(long memoryUsedMB) {
        this.memoryUsedMB = memoryUsedMB;
    }

    public long getStorageUsedGB() {
        return storageUsedGB;
    }

    public void setStorageUsedGB(long storageUsedGB) {
        this.storageUsedGB = storageUsedGB;
    }

    public long getMemoryAllocatedMB() {
        return memoryAllocatedMB;
    }

    public void setMemoryAllocatedMB(long memoryAllocatedMB) {
        this.memoryAllocatedMB = memoryAllocatedMB;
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

    public double getStorageUsagePercent() {
        return storageUsagePercent;
    }

    public void setStorageUsagePercent(double storageUsagePercent) {
        this.storageUsagePercent = storageUsagePercent;
    }
}
