/*
 * Holds one vApp's collected values: the identity fields from the job properties, the vApp record
 * fields and the VM list. VAppDataCollector fills it through the setters during a run, and
 * VCDVAppDataFormatter reads it through the getters to build the XML; the class does no validation
 * or conversion of its own.
 */
package com.talrazo.probe.vclouddirector.vapps;

import java.util.List;

public class VCDVAppDCBean {
	/**
	 * mid, mt, ct and locid come straight from the job properties and become attributes of the XML
	 * root.
	 */
	private String mid;
	private String mt;
	private long ct;
	private String locid;
	/**
	 * 1 or 0; the collector lowers it to 0 on failures and on powered-off or suspended status.
	 */
	private int availability;
	/**
	 * Stays 0 until setErrorCode is called; the collector sets codes 101 to 105.
	 */
	private int errorCode;
	private String uuid;
	/**
	 * Boxed, so it stays null until setDiscovery is called.
	 */
	private Boolean discovery;

	private String name;
	private String description;
	/**
	 * The collector compares this with POWERED_OFF and SUSPENDED to decide availability.
	 */
	private String status;
	private String ownerName;
	private String vdcName;
	private String creationDate;
	/**
	 * The boolean flags use is-prefixed fields with setters that drop the prefix; for example,
	 * setDeployed writes isDeployed.
	 */
	private boolean isDeployed;
	private boolean isEnabled;
	private boolean isBusy;
	private boolean isInMaintenanceMode;

	/**
	 * Units follow the names: the formatter turns memoryAllocationMB and storageKB into
	 * two-decimal GB values.
	 */
	private int numberOfVMs;
	private int cpuAllocationMhz;
	private long memoryAllocationMB;
	private long storageKB;

	/**
	 * Null until setVmList is called; while it is null, the formatter writes no vm elements.
	 */
	private List<VCDVMBean> vmList;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getVdcName() {
		return vdcName;
	}

	public void setVdcName(String vdcName) {
		this.vdcName = vdcName;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isDeployed() {
		return isDeployed;
	}

	public void setDeployed(boolean deployed) {
		isDeployed = deployed;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean busy) {
		isBusy = busy;
	}

	public boolean isInMaintenanceMode() {
		return isInMaintenanceMode;
	}

	public void setInMaintenanceMode(boolean inMaintenanceMode) {
		isInMaintenanceMode = inMaintenanceMode;
	}

	public int getNumberOfVMs() {
		return numberOfVMs;
	}

	public void setNumberOfVMs(int numberOfVMs) {
		this.numberOfVMs = numberOfVMs;
	}

	public int getCpuAllocationMhz() {
		return cpuAllocationMhz;
	}

	public void setCpuAllocationMhz(int cpuAllocationMhz) {
		this.cpuAllocationMhz = cpuAllocationMhz;
	}

	public long getMemoryAllocationMB() {
		return memoryAllocationMB;
	}

	public void setMemoryAllocationMB(long memoryAllocationMB) {
		this.memoryAllocationMB = memoryAllocationMB;
	}

	public long getStorageKB() {
		return storageKB;
	}

	public void setStorageKB(long storageKB) {
		this.storageKB = storageKB;
	}

	public List<VCDVMBean> getVmList() {
		return vmList;
	}

	public void setVmList(List<VCDVMBean> vmList) {
		this.vmList = vmList;
	}
}
