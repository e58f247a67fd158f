/*
 * Holds one VM's descriptive settings as plain mutable properties: text values, flags and counts.
 * Each getter or setter reads or replaces one field directly, with no checks or conversion. No
 * member depends on another, so the properties can be set in any order.
 */
package com.talrazo.probe.nutanix.vm;

/**
 * Nothing is synchronized, so an instance shared between threads needs outside coordination.
 */
public class NutanixVmConfigDataBean {
    
    /**
     * Text properties stay null until set, and the setters store null or empty values unchanged,
     * so readers must handle null.
     */
    private String uuid;
    private String powerState;
    private String name;
    private String vmType;
    private String guestOs;
    private String ipAddress;
    private String hostName;
    private String hypervisorType;
    private String protectionDomainName;
    private String protectionType;
    private String consistencyGroupName;
    private String description;
    /**
     * Flags default to false, so an unset flag reads the same as one explicitly set to false.
     */
    private boolean controllerVm;
    private boolean displayable;
    private boolean acropolisVm;
    private boolean runningOnNdfs;
    private boolean guestToolsEnabled;
    private boolean toolsMounted;
    private boolean vssSnapshot;
    private boolean fileLevelRestore;
    private boolean communicationLinkActive;
    /**
     * Counts default to 0 and accept any int, including negatives, since nothing validates them.
     */
    private int numVCpus;
    private int numNetworkAdapters;
    private int numContainers;
    private int numVirtualDisks;

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * powerState is free text rather than an enum, so any comparison depends on the exact string
     * stored.
     */
    public String getPowerState() {
        return powerState;
    }
    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getVmType() {
        return vmType;
    }
    public void setVmType(String vmType) {
        this.vmType = vmType;
    }
    public String getGuestOs() {
        return guestOs;
    }
    public void setGuestOs(String guestOs) {
        this.guestOs = guestOs;
    }
    /**
     * A single string holds the address; it is not parsed or checked here.
     */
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
    public String getHypervisorType() {
        return hypervisorType;
    }
    public void setHypervisorType(String hypervisorType) {
        this.hypervisorType = hypervisorType;
    }
    public String getProtectionDomainName() {
        return protectionDomainName;
    }
    public void setProtectionDomainName(String protectionDomainName) {
        this.protectionDomainName = protectionDomainName;
    }
    public String getProtectionType() {
        return protectionType;
    }
    public void setProtectionType(String protectionType) {
        this.protectionType = protectionType;
    }
    public String getConsistencyGroupName() {
        return consistencyGroupName;
    }
    public void setConsistencyGroupName(String consistencyGroupName) {
        this.consistencyGroupName = consistencyGroupName;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Boolean getters use the is- prefix and the others use get-, which is how JavaBeans
     * introspection derives the property names.
     */
    public boolean isControllerVm() {
        return controllerVm;
    }
    public void setControllerVm(boolean controllerVm) {
        this.controllerVm = controllerVm;
    }
    public boolean isDisplayable() {
        return displayable;
    }
    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }
    public boolean isAcropolisVm() {
        return acropolisVm;
    }
    public void setAcropolisVm(boolean acropolisVm) {
        this.acropolisVm = acropolisVm;
    }
    public boolean isRunningOnNdfs() {
        return runningOnNdfs;
    }
    public void setRunningOnNdfs(boolean runningOnNdfs) {
        this.runningOnNdfs = runningOnNdfs;
    }
    public boolean isGuestToolsEnabled() {
        return guestToolsEnabled;
    }
    public void setGuestToolsEnabled(boolean guestToolsEnabled) {
        this.guestToolsEnabled = guestToolsEnabled;
    }
    public boolean isToolsMounted() {
        return toolsMounted;
    }
    public void setToolsMounted(boolean toolsMounted) {
        this.toolsMounted = toolsMounted;
    }
    public boolean isVssSnapshot() {
        return vssSnapshot;
    }
    public void setVssSnapshot(boolean vssSnapshot) {
        this.vssSnapshot = vssSnapshot;
    }
    public boolean isFileLevelRestore() {
        return fileLevelRestore;
    }
    public void setFileLevelRestore(boolean fileLevelRestore) {
        this.fileLevelRestore = fileLevelRestore;
    }
    public boolean isCommunicationLinkActive() {
        return communicationLinkActive;
    }
    public void setCommunicationLinkActive(boolean communicationLinkActive) {
        this.communicationLinkActive = communicationLinkActive;
    }
    /**
     * Stored as given and never derived from other fields.
     */
    public int getNumVCpus() {
        return numVCpus;
    }
    public void setNumVCpus(int numVCpus) {
        this.numVCpus = numVCpus;
    }
    public int getNumNetworkAdapters() {
        return numNetworkAdapters;
    }
    public void setNumNetworkAdapters(int numNetworkAdapters) {
        this.numNetworkAdapters = numNetworkAdapters;
    }
    public int getNumContainers() {
        return numContainers;
    }
    public void setNumContainers(int numContainers) {
        this.numContainers = numContainers;
    }
    /**
     * Set separately from NutanixVmDCBean's virtualDisks list, so the count and that list's size
     * can differ.
     */
    public int getNumVirtualDisks() {
        return numVirtualDisks;
    }
    public void setNumVirtualDisks(int numVirtualDisks) {
        this.numVirtualDisks = numVirtualDisks;
    }

     
}
