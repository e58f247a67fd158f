/*
 * Holds one host's descriptive settings as plain mutable properties. These are string identity and
 * status fields, a monitored flag, and integer counts of disks, cores, threads, sockets and VMs.
 * Each setter overwrites one field with no checks, and each getter returns it unchanged. A
 * NutanixHostDCBean carries an instance through its configData property.
 */
package com.talrazo.probe.nutanix.host;

/**
 * There is no explicit constructor, so a new instance starts with every String field null,
 * monitored false and every count 0 until the matching setter runs.
 */
public class NutanixHostConfigDataBean {

    private String name;

    private String hostType;

    private String hypervisorFullName;

    private String hypervisorType;

    private String hypervisorAddress;

    private String controllerVmIp;

    private String blockModel;

    private String cpuModel;

    /**
     * A primitive boolean cannot express "unknown", so an instance whose setter was never called
     * reads back as not monitored.
     */
    private boolean monitored;

    private String state;

    private String hypervisorState;

    private String metadataStoreStatus;

    /**
     * This message is stored independently of metadataStoreStatus; setting one leaves the other as
     * it was.
     */
    private String metadataStoreStatusMessage;

    /**
     * The counts below are plain ints with no lower bound checked, so a negative value passed in
     * is stored and returned as given.
     */
    private int numDisks;

    private int numCpuCores;

    /**
     * The casing here differs from numCpuCores, and the accessors follow it (getNumCPUThreads).
     * Code that matches properties by name must use this exact spelling.
     */
    private int numCPUThreads;

    private int numSockets;

    private int numVMs;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getHostType()
    {
        return this.hostType;
    }

    public void setHostType(String hostType)
    {
        this.hostType = hostType;
    }

    public String getHypervisorFullName()
    {
        return this.hypervisorFullName;
    }

    public void setHypervisorFullName(String hypervisorFullName)
    {
        this.hypervisorFullName = hypervisorFullName;
    }

    public String getHypervisorType()
    {
        return this.hypervisorType;
    }

    public void setHypervisorType(String hypervisorType)
    {
        this.hypervisorType = hypervisorType;
    }

    public String getHypervisorAddress()
    {
        return this.hypervisorAddress;
    }

    public void setHypervisorAddress(String hypervisorAddress)
    {
        this.hypervisorAddress = hypervisorAddress;
    }

    public String getControllerVmIp()
    {
        return this.controllerVmIp;
    }

    /**
     * The parameter is named serviceVMExternalIP, but the value lands in controllerVmIp and is
     * what getControllerVmIp returns.
     */
    public void setControllerVmIp(String serviceVMExternalIP)
    {
        this.controllerVmIp = serviceVMExternalIP;
    }

    public String getBlockModel()
    {
        return this.blockModel;
    }

    public void setBlockModel(String blockModel)
    {
        this.blockModel = blockModel;
    }

    public String getCpuModel()
    {
        return this.cpuModel;
    }

    public void setCpuModel(String cpuModel)
    {
        this.cpuModel = cpuModel;
    }

    /**
     * Uses the is-prefix form that JavaBeans expects for a primitive boolean, so the property is
     * seen as "monitored".
     */
    public boolean isMonitored()
    {
        return this.monitored;
    }

    public void setMonitored(boolean monitored)
    {
        this.monitored = monitored;
    }

    public String getState()
    {
        return this.state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getHypervisorState()
    {
        return this.hypervisorState;
    }

    public void setHypervisorState(String hypervisorState)
    {
        this.hypervisorState = hypervisorState;
    }

    public String getMetadataStoreStatus()
    {
        return this.metadataStoreStatus;
    }

    public void setMetadataStoreStatus(String metadataStoreStatus)
    {
        this.metadataStoreStatus = metadataStoreStatus;
    }

    public String getMetadataStoreStatusMessage()
    {
        return this.metadataStoreStatusMessage;
    }

    public void setMetadataStoreStatusMessage(String metadataStoreStatusMessage)
    {
        this.metadataStoreStatusMessage = metadataStoreStatusMessage;
    }

    public int getNumDisks()
    {
        return this.numDisks;
    }

    public void setNumDisks(int numDisks)
    {
        this.numDisks = numDisks;
    }

    public int getNumCpuCores()
    {
        return this.numCpuCores;
    }

    public void setNumCpuCores(int numCpuCores)
    {
        this.numCpuCores = numCpuCores;
    }

    public int getNumCPUThreads()
    {
        return this.numCPUThreads;
    }

    public void setNumCPUThreads(int numCPUThreads)
    {
        this.numCPUThreads = numCPUThreads;
    }

    public int getNumSockets()
    {
        return this.numSockets;
    }

    public void setNumSockets(int numSockets)
    {
        this.numSockets = numSockets;
    }

    public int getNumVMs()
    {
        return this.numVMs;
    }

    public void setNumVMs(int numVMs)
    {
        this.numVMs = numVMs;
    }

}
