/*
 * Holds the properties of one virtual machine in a vApp as plain mutable fields, each read and
 * written through its own getter and setter with no validation, derivation or cross-field checks.
 * Unset fields keep Java defaults: strings are null, numberOfCpus and memoryMB are 0, and
 * isDeployed is false.
 */
package com.talrazo.probe.vclouddirector.vapps;

/**
 * Bean class for Virtual Machine within a vApp.
 */
public class VCDVMBean {

    private String uuid;
    private String name;
    private String status;
    /**
     * This is a primitive, so it reads 0 both when it was never set and when zero was set
     * explicitly, and callers cannot tell the two apart.
     */
    private int numberOfCpus;
    /**
     * This is held as a long in megabytes, and the setter stores whatever value it is given,
     * including negatives.
     */
    private long memoryMB;
    private String guestOs;
    private String hardwareVersion;
    private String storageProfileName;
    private String vmToolsStatus;
    private String ipAddress;
    private String hostName;
    private boolean isDeployed;

    // Child key
    private String childKey;

    // Getters and Setters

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNumberOfCpus() {
        return numberOfCpus;
    }

    public void setNumberOfCpus(int numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
    }

    public long getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(long memoryMB) {
        this.memoryMB = memoryMB;
    }

    public String getGuestOs() {
        return guestOs;
    }

    public void setGuestOs(String guestOs) {
        this.guestOs = guestOs;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getStorageProfileName() {
        return storageProfileName;
    }

    public void setStorageProfileName(String storageProfileName) {
        this.storageProfileName = storageProfileName;
    }

    public String getVmToolsStatus() {
        return vmToolsStatus;
    }

    public void setVmToolsStatus(String vmToolsStatus) {
        this.vmToolsStatus = vmToolsStatus;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * The boolean field isDeployed is exposed through isDeployed() and setDeployed(), so JavaBeans
     * introspection sees a property named deployed rather than isDeployed.
     */
    public boolean isDeployed() {
        return isDeployed;
    }

    public void setDeployed(boolean deployed) {
        isDeployed = deployed;
    }

    /**
     * Returns the stored child key unchanged; nothing in this class assigns it, so it stays null
     * until setChildKey is called.
     */
    public String getChildKey() {
        return childKey;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }
}
