/*
 * Carries one tenant's collected state from TenantDataCollector to VCDTenantDataFormatter:
 * identity values copied from the config table, availability and error code, organization counts,
 * summed resource totals with their percentages, and the VDC and vApp lists. The collector fills
 * it in stages during a single run, so after a failure the fields it never reached keep their
 * defaults. The accessors store and return values and list references directly, with no checks.
 */
package com.talrazo.probe.vclouddirector.tenants;

import java.util.ArrayList;
import java.util.List;

public class VCDTenantDCBean {
    private String mid;
    private String mt;
    /**
     * Parsed with Long.parseLong from the ct string in the config table.
     */
    private long ct;
    private String locid;
    /**
     * 1 when collection finished without an exception, 0 otherwise; the collector sets it in its
     * finally block.
     */
    private int availability;
    /**
     * Stays 0 unless the collector caught an exception, in which case it holds 101 for no route to
     * host, 102 for a timeout or 103 for any other exception.
     */
    private int errorCode;
    
    private String uuid;
    /**
     * Boxed, so it is null until setDiscovery runs; the collector sets it near the start of each
     * run.
     */
    private Boolean discovery;
    
    private String name;
    private String description;
    
    /**
     * Set first from the organization record's numberOfVdcs, then replaced by the size of
     * orgVdcList.
     */
    private int orgVdcCount;
    /**
     * Set from the organization record, then replaced by the vApp inventory size when any vApp
     * page has records.
     */
    private int vappCount;
    private int catalogCount;
    private int runningVmCount;
    private int storedVmCount;
    
    /**
     * Sums over orgVdcList, with the percentage on a 100 scale (25.0 means a quarter) and 0.0 when
     * the summed limit is zero.
     */
    private long totalStorageUsedMB;
    private long totalStorageLimitMB;
    private double totalStorageUsagePercent;
    
    private int totalCpuAllocatedMhz;
    private int totalCpuUsedMhz;
    private long totalMemoryAllocatedMB;
    private long totalMemoryUsedMB;
    /**
     * Usage percentages against the summed limits, or against the summed allocations when the
     * limits total zero; 0.0 when both are zero.
     */
    private double totalCpuUsagePercent;
    private double totalMemoryUsagePercent;
    
    private List<VCDOrgVdcBean> orgVdcList;
    private List<VCDVAppInventoryBean> vAppInventoryList;
    
    /**
     * The lists start empty rather than null, so code that reads them after an early failure still
     * gets a list.
     */
    public VCDTenantDCBean() {
        this.orgVdcList = new ArrayList<>();
        this.vAppInventoryList = new ArrayList<>();
    }
    
    public String getMid() {
        return mid;
    }
    
    public void setMid(String mid) {
        this.mid = mid;
    }
    
    public String getMt() {
        return mt;
    }
    
    public void setMt(String mt) {
        this.mt = mt;
    }
    
    public long getCt() {
        return ct;
    }
    
    public void setCt(long ct) {
        this.ct = ct;
    }
    
    public String getLocid() {
        return locid;
    }
    
    public void setLocid(String locid) {
        this.locid = locid;
    }
    
    public int getAvailability() {
        return availability;
    }
    
    public void setAvailability(int availability) {
        this.availability = availability;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public String getUuid() {
        return uuid;
    }
    
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public Boolean getDiscovery() {
        return discovery;
    }
    
    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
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
    
    public int getOrgVdcCount() {
        return orgVdcCount;
    }
    
    public void setOrgVdcCount(int orgVdcCount) {
        this.orgVdcCount = orgVdcCount;
    }
    
    public int getVappCount() {
        return vappCount;
    }
    
    public void setVappCount(int vappCount) {
        this.vappCount = vappCount;
    }
    
    public int getCatalogCount() {
        return catalogCount;
    }
    
    public void setCatalogCount(int catalogCount) {
        this.catalogCount = catalogCount;
    }
    
    public int getRunningVmCount() {
        return runningVmCount;
    }
    
    public void setRunningVmCount(int runningVmCount) {
        this.runningVmCount = runningVmCount;
    }
    
    public int getStoredVmCount() {
        return storedVmCount;
    }
    
    public void setStoredVmCount(int storedVmCount) {
        this.storedVmCount = storedVmCount;
    }
    
    public long getTotalStorageUsedMB() {
        return totalStorageUsedMB;
    }
    
    public void setTotalStorageUsedMB(long totalStorageUsedMB) {
        this.totalStorageUsedMB = totalStorageUsedMB;
    }
    
    public long getTotalStorageLimitMB() {
        return totalStorageLimitMB;
    }
    
    public void setTotalStorageLimitMB(long totalStorageLimitMB) {
        this.totalStorageLimitMB = totalStorageLimitMB;
    }
    
    public double getTotalStorageUsagePercent() {
        return totalStorageUsagePercent;
    }
    
    public void setTotalStorageUsagePercent(double totalStorageUsagePercent) {
        this.totalStorageUsagePercent = totalStorageUsagePercent;
    }
    
    public int getTotalCpuAllocatedMhz() {
        return totalCpuAllocatedMhz;
    }
    
    public void setTotalCpuAllocatedMhz(int totalCpuAllocatedMhz) {
        this.totalCpuAllocatedMhz = totalCpuAllocatedMhz;
    }
    
    public int getTotalCpuUsedMhz() {
        return totalCpuUsedMhz;
    }
    
    public void setTotalCpuUsedMhz(int totalCpuUsedMhz) {
        this.totalCpuUsedMhz = totalCpuUsedMhz;
    }
    
    public long getTotalMemoryAllocatedMB() {
        return totalMemoryAllocatedMB;
    }
    
    public void setTotalMemoryAllocatedMB(long totalMemoryAllocatedMB) {
        this.totalMemoryAllocatedMB = totalMemoryAllocatedMB;
    }
    
    public long getTotalMemoryUsedMB() {
        return totalMemoryUsedMB;
    }
    
    public void setTotalMemoryUsedMB(long totalMemoryUsedMB) {
        this.totalMemoryUsedMB = totalMemoryUsedMB;
    }
    
    public double getTotalCpuUsagePercent() {
        return totalCpuUsagePercent;
    }
    
    public void setTotalCpuUsagePercent(double totalCpuUsagePercent) {
        this.totalCpuUsagePercent = totalCpuUsagePercent;
    }
    
    public double getTotalMemoryUsagePercent() {
        return totalMemoryUsagePercent;
    }
    
    public void setTotalMemoryUsagePercent(double totalMemoryUsagePercent) {
        this.totalMemoryUsagePercent = totalMemoryUsagePercent;
    }
    
    public List<VCDOrgVdcBean> getOrgVdcList() {
        return orgVdcList;
    }
    
    /**
     * Replaces the list reference; the collector passes in the list it built.
     */
    public void setOrgVdcList(List<VCDOrgVdcBean> orgVdcList) {
        this.orgVdcList = orgVdcList;
    }
    
    public List<VCDVAppInventoryBean> getVAppInventoryList() {
        return vAppInventoryList;
    }
    
    public void setVAppInventoryList(List<VCDVAppInventoryBean> vAppInventoryList) {
        this.vAppInventoryList = vAppInventoryList;
    }
}
