/*
 * Holds the inventory data for one vApp as plain get/set properties with no checks or defaults
 * beyond Java's. The tenant formatter copies every field of it into one ChildMonitor entry of the
 * tenant XML, while toString prints only part of it.
 */
package com.talrazo.probe.vclouddirector.tenants;

public class VCDVAppInventoryBean {
    private String name;
    private String uuid;
    private String displayName;
    private String status;
    private String ownerName;
    private String creationDate;
    /**
     * Stays 0 when never set, and that 0 is passed on to the numvms attribute.
     */
    private int numberOfVMs;
    /**
     * Exposed through isEnabled and setEnabled, so the bean property is named enabled rather than
     * isEnabled.
     */
    private boolean isEnabled;
    private String vdcName; // VDC name within the organization
    private int cpuAllocationMhz;
    private long memoryAllocationMB;
    /**
     * Kilobytes, unlike the megabyte memory field above; the formatter writes it unchanged as
     * storagekb.
     */
    private long storageKB;

    public VCDVAppInventoryBean() {
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getNumberOfVMs() {
        return numberOfVMs;
    }

    public void setNumberOfVMs(int numberOfVMs) {
        this.numberOfVMs = numberOfVMs;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getVdcName() {
        return vdcName;
    }

    public void setVdcName(String vdcName) {
        this.vdcName = vdcName;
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

    /**
     * Leaves out creationDate, cpuAllocationMhz, memoryAllocationMB and storageKB, so two beans
     * that differ only in those fields print the same text.
     */
    @Override
    public String toString() {
        return "VCDVAppInventoryBean{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status='" + status + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", numberOfVMs=" + numberOfVMs +
                ", vdcName='" + vdcName + '\'' +
                ", isEnabled=" + isEnabled +
                '}';
    }
}
