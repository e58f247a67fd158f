/*
 * Collects per-VM result data in one mutable bean: identifying and timing fields, availability and
 * script-status fields, performance figures, a NutanixVmConfigDataBean, and lists of
 * storage-container, virtual-disk and NIC beans. Each accessor reads or replaces one field without
 * computing anything. Related figures such as free space and percentages are therefore stored as
 * given and are never checked against each other.
 */
package com.talrazo.probe.nutanix.vm;

import java.util.List;

public class NutanixVmDCBean {

	private String mid;
	private String mt;
	private long ct;
	private String locid;
	/**
	 * These primitives start at 0, so an unset value cannot be told apart from an explicit 0.
	 */
	private int availability;
	/**
	 * The accessors keep the underscore spellings (getScript_availability), so any tool that maps
	 * properties by name sees exactly these names.
	 */
	private int script_availability;
	private long script_responsetime;
	private int error_code;
	private String script_message;
	private long responseTime;
	/**
	 * Unlike the primitive fields, this is a boxed Boolean that starts as null; unboxing
	 * getDiscovery into a boolean without a null check throws NullPointerException.
	 */
	private Boolean discovery;
	// Performance stats
	private double cpuUsage;
	/**
	 * Every figure is a double defaulting to 0.0. Units and scale are whatever the caller stores,
	 * and no NutanixUtil conversion is applied here.
	 */
	private double cpuReady;
	private double memoryUsagePercent;
	/**
	 * memoryFree is its own field, not memoryCapacity minus memoryUsage.
	 */
	private double memoryUsage;
	private double memoryCapacity;
	private double memoryFree;
	/**
	 * Free and percentage values are stored separately from capacity and usage. For example,
	 * capacity 100 with usage 40 implies free 60 and 60%, but nothing enforces that match.
	 */
	private double diskTotalUsage;
	private double diskCapacity;
	private double diskSsdUsage;
	private double diskDasSataUsage;
	private double diskCloudUsage;
	private double diskFree;
	private double diskTotalUsagePercentage;
	private double diskFreePercentage;

	/**
	 * Null until setConfigData is called.
	 */
	private NutanixVmConfigDataBean configData;
	/**
	 * The lists start null, not empty. Setters keep the caller's list reference, so later changes
	 * to that list show through the getters.
	 */
	private List<NutanixVmStorageContainerBean> storageContainers;
	private List<NutanixVmVirtualDiskBean> virtualDisks;
	private List<NutanixVmNicBean> vmNics;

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

    public int getScript_availability() {
        return script_availability;
    }

    public void setScript_availability(int script_availability) {
        this.script_availability = script_availability;
    }

    public long getScript_responsetime() {
        return script_responsetime;
    }

    public void setScript_responsetime(long script_responsetime) {
        this.script_responsetime = script_responsetime;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getScript_message() {
        return script_message;
    }

    public void setScript_message(String script_message) {
        this.script_message = script_message;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public Boolean getDiscovery() {
        return discovery;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public double getCpuReady() {
        return cpuReady;
    }

    public void setCpuReady(double cpuReady) {
        this.cpuReady = cpuReady;
    }

    public double getMemoryUsagePercent() {
        return memoryUsagePercent;
    }

    public void setMemoryUsagePercent(double memoryUsagePercent) {
        this.memoryUsagePercent = memoryUsagePercent;
    }

    public double getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(double memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public double getMemoryCapacity() {
        return memoryCapacity;
    }

    public void setMemoryCapacity(double memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    public double getMemoryFree() {
        return memoryFree;
    }

    public void setMemoryFree(double memoryFree) {
        this.memoryFree = memoryFree;
    }

    public double getDiskTotalUsage() {
        return diskTotalUsage;
    }

    public void setDiskTotalUsage(double diskTotalUsage) {
        this.diskTotalUsage = diskTotalUsage;
    }

    public double getDiskTotalUsagePercentage() {
        return diskTotalUsagePercentage;
    }

    public void setDiskTotalUsagePercentage(double diskTotalUsagePercentage) {
        this.diskTotalUsagePercentage = diskTotalUsagePercentage;
    }

    public double getDiskCapacity() {
        return diskCapacity;
    }

    public void setDiskCapacity(double diskCapacity) {
        this.diskCapacity = diskCapacity;
    }

    public double getDiskSsdUsage() {
        return diskSsdUsage;
    }

    public void setDiskSsdUsage(double diskSsdUsage) {
        this.diskSsdUsage = diskSsdUsage;
    }

    public double getDiskDasSataUsage() {
        return diskDasSataUsage;
    }

    public void setDiskDasSataUsage(double diskDasSataUsage) {
        this.diskDasSataUsage = diskDasSataUsage;
    }

    public double getDiskCloudUsage() {
        return diskCloudUsage;
    }

    public void setDiskCloudUsage(double diskCloudUsage) {
        this.diskCloudUsage = diskCloudUsage;
    }

    public double getDiskFree() {
        return diskFree;
    }

    public void setDiskFree(double diskFree) {
        this.diskFree = diskFree;
    }

    public double getDiskFreePercentage() {
        return diskFreePercentage;
    }

    public void setDiskFreePercentage(double diskFreePercentage) {
        this.diskFreePercentage = diskFreePercentage;
    }

    /**
     * Returns the stored reference, so changes made through it alter this bean's config data.
     */
    public NutanixVmConfigDataBean getConfigData() {
        return configData;
    }

    public void setConfigData(NutanixVmConfigDataBean configData) {
        this.configData = configData;
    }

    public List<NutanixVmStorageContainerBean> getStorageContainers() {
        return storageContainers;
    }

    public void setStorageContainers(List<NutanixVmStorageContainerBean> storageContainers) {
        this.storageContainers = storageContainers;
    }

    public List<NutanixVmVirtualDiskBean> getVirtualDisks() {
        return virtualDisks;
    }

    public void setVirtualDisks(List<NutanixVmVirtualDiskBean> virtualDisks) {
        this.virtualDisks = virtualDisks;
    }

    public List<NutanixVmNicBean> getVmNics() {
        return vmNics;
    }

    /**
     * Accepts null, after which getVmNics returns null.
     */
    public void setVmNics(List<NutanixVmNicBean> vmNics) {
        this.vmNics = vmNics;
    }
}
