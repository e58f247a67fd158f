/*
 * Carries one snapshot of an instance as mutable fields with paired getters and setters: metadata,
 * availability, general counts, resource totals and usage percentages, plus lists of provider VDC,
 * tenant inventory and cell beans. Nothing is computed here, so totals, percentages and counts are
 * stored exactly as set and are not checked against each other or against the list sizes. The
 * three lists start as empty ArrayLists, so a new bean can be filled by adding to the returned
 * lists without calling the list setters first.
 */
package com.talrazo.probe.vclouddirector.vmwareclouddirector;

import java.util.ArrayList;
import java.util.List;

/**
 * DC bean for VMware Cloud Director instance.
 */
public class VCDInstanceDCBean {

    // Metadata
    private String mid;
    private String mt;
    private long ct;
    private String locid;

    // Availability
    private int availability;
    /**
     * Both availability and errorCode are primitive ints, so an unset value reads as 0 and looks
     * the same as an explicit 0.
     */
    private int errorCode;
    /**
     * This is a boxed Boolean, so it reads null until set, and unboxing it into a boolean before a
     * setter call throws NullPointerException.
     */
    private Boolean discovery;

    // General Information
    private String name;
    private String version;
    private String buildDate;
    private String uuid;
    /**
     * These counts are independent of pvdcList and the other lists, and setting a list does not
     * update them, so they can disagree with the list sizes.
     */
    private int totalPVDCs;
    private int totalOrganizations;
    private int totalVMs;

    // Resource Metrics
    private int totalCPUMhz;
    /**
     * CPU totals use int while memory and storage totals use long, so a CPU value above
     * Integer.MAX_VALUE (2147483647) MHz cannot be stored here.
     */
    private long totalMemoryMB;
    private long totalStorageGB;
    private int totalCPUUsedMhz;
    private long totalMemoryUsedMB;
    private long totalStorageUsedGB;
    /**
     * The percentages are stored as given and are never derived from the used and total fields.
     * For example, setting totalMemoryUsedMB to 512 and totalMemoryMB to 1024 leaves
     * memoryUsagePercent at 0.0 until a caller sets 50.0 itself.
     */
    private double cpuUsagePercent;
    private double memoryUsagePercent;
    private double storageUsagePercent;

    // Provider VDCs
    private List<VCDProviderVdcDCBean> pvdcList = new ArrayList<>();

    // Tenant Inventory
    private List<VCDTenantInventoryBean> tenantInventoryList = new ArrayList<>();

    // Cell Information
    private List<VCDCellDCBean> cellList = new ArrayList<>();
    /**
     * These counts are stored separately from cellList, so a bean holding three cell beans still
     * reports 0 total and 0 active cells until these setters are called.
     */
    private int totalCells;
    private int activeCells;

    /**
     * Creates an empty bean. The three lists are already empty ArrayLists at this point, and every
     * other field holds its Java default, with discovery null.
     */
    public VCDInstanceDCBean() {}

    // Getters and Setters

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getTotalPVDCs() {
        return totalPVDCs;
    }

    public void setTotalPVDCs(int totalPVDCs) {
        this.totalPVDCs = totalPVDCs;
    }

    public int getTotalOrganizations() {
        return totalOrganizations;
    }

    public void setTotalOrganizations(int totalOrganizations) {
        this.totalOrganizations = totalOrganizations;
    }

    public int getTotalVMs() {
        return totalVMs;
    }

    public void setTotalVMs(int totalVMs) {
        this.totalVMs = totalVMs;
    }

    public int getTotalCPUMhz() {
        return totalCPUMhz;
    }

    public void setTotalCPUMhz(int totalCPUMhz) {
        this.totalCPUMhz = totalCPUMhz;
    }

    public long getTotalMemoryMB() {
        return totalMemoryMB;
    }

    public void setTotalMemoryMB(long totalMemoryMB) {
        this.totalMemoryMB = totalMemoryMB;
    }

    public long getTotalStorageGB() {
        return totalStorageGB;
    }

    public void setTotalStorageGB(long totalStorageGB) {
        this.totalStorageGB = totalStorageGB;
    }

    public int getTotalCPUUsedMhz() {
        return totalCPUUsedMhz;
    }

    public void setTotalCPUUsedMhz(int totalCPUUsedMhz) {
        this.totalCPUUsedMhz = totalCPUUsedMhz;
    }

    public long getTotalMemoryUsedMB() {
        return totalMemoryUsedMB;
    }

    public void setTotalMemoryUsedMB(long totalMemoryUsedMB) {
        this.totalMemoryUsedMB = totalMemoryUsedMB;
    }

    public long getTotalStorageUsedGB() {
        return totalStorageUsedGB;
    }

    public void setTotalStorageUsedGB(long totalStorageUsedGB) {
        this.totalStorageUsedGB = totalStorageUsedGB;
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

    /**
     * Returns the live list rather than a copy, so adding to or clearing the result changes this
     * bean's contents.
     */
    public List<VCDProviderVdcDCBean> getPvdcList() {
        return pvdcList;
    }

    /**
     * Stores the given reference as-is, so passing null makes getPvdcList return null, and later
     * changes to the caller's list show through here. The tenant inventory and cell list setters
     * behave the same way.
     */
    public void setPvdcList(List<VCDProviderVdcDCBean> pvdcList) {
        this.pvdcList = pvdcList;
    }

    public List<VCDTenantInventoryBean> getTenantInventoryList() {
        return tenantInventoryList;
    }

    public void setTenantInventoryList(List<VCDTenantInventoryBean> tenantInventoryList) {
        this.tenantInventoryList = tenantInventoryList;
    }

    public List<VCDCellDCBean> getCellList() {
        return cellList;
    }

    public void setCellList(List<VCDCellDCBean> cellList) {
        this.cellList = cellList;
    }

    public int getTotalCells() {
        return totalCells;
    }

    public void setTotalCells(int totalCells) {
        this.totalCells = totalCells;
    }

    public int getActiveCells() {
        return activeCells;
    }

    public void setActiveCells(int activeCells) {
        this.activeCells = activeCells;
    }
}
