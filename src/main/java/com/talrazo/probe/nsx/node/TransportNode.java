/*
 * Holds one transport node's identity, deployment details, status and resource figures, plus its
 * interface, tunnel and file system children, and is written out through JAXB as a root element
 * named DC. Each XML name comes from the annotation on the public getter, not from the field or
 * property name, so renaming a Java member leaves the output unchanged while editing an annotation
 * changes it. In this package the collector creates one instance per listed node, fills identity
 * and deployment fields from the listing response and stamps ct with the collection time, then
 * hands the instance to a helper for status metrics.
 */
package com.talrazo.probe.nsx.node;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "DC")
public class TransportNode {
    /**
     * mid, locid, ct and mt are written as attributes of those same names; of the four, the shown
     * collector sets only ct.
     */
    private String mid;
    private String locid;
    /**
     * Boxed so it can stay null: the collector sets it only for nodes whose listing entry has
     * node_deployment_info, and JAXB leaves out an attribute whose value is null.
     */
    private Long ct;
    private String mt;
    private String hostName;
    private String port;
    /**
     * availability, script_availability, script_responsetime and error_code are primitives, so
     * they are always written and read 0 until something sets them.
     */
    private int availability;
    private int script_availability;
    private long script_responsetime;
    private int error_code;
    private String script_message;

    // -- NSX Metrics --
    private long responseTime;
    /**
     * Key of the map the collector returns; taken from the listing entry's id and left null when
     * that entry has none.
     */
    private String nodeId;
    /**
     * Set only from a unique_id value, with an empty string when that key is absent; its accessors
     * carry no JAXB annotation.
     */
    private String uniqueId;
    private String nodeType;
    /**
     * Filled only when the collector is given an edge-cluster map that contains this node's id;
     * the listing path passes null, so it stays null there.
     */
    private String edgeClusterId;    
    private String displayName;
    // Deployment Info
    private String fqdn;
    private String osType;
    private String osVersion;
    /**
     * Every entry of the ip_addresses array joined with commas and no spaces, so ["a","b"] becomes
     * "a,b".
     */
    private String ipAddress;
    private String managementServerIp;
    private String status;
    private String managementConnectionStatus;
    private String controlConnectionStatus;
    private String tunnelStatus;
    private String evpnStatus;
    /**
     * vcenterId and morId are set together or not at all: from vc_id and compute_id for
     * VIRTUAL_MACHINE deployments, otherwise from the two halves of a discovered_node_id that
     * splits into exactly two parts.
     */
    private String vcenterId;
    private String morId;
    /**
     * The resource figures are primitives, so a node whose status was never merged still reports 0
     * for each of them rather than omitting the attribute.
     */
    private int cpuCores;
    private double diskSpaceTotal;
    private double diskSpaceUsed;
    private double memTotal;
    private double memUsed;
    private double swapTotal;
    private double swapUsed;
    private double loadAverage;
    private double uptime;
    /**
     * activeTunnels and activeTunnelPercentage are boxed, so they are left out of the XML until
     * something sets them.
     */
    private Integer activeTunnels;
    private Double activeTunnelPercentage;
    
    /**
     * Each list is written as repeated child elements named Interface, Tunnel and FileSystem with
     * no wrapper element; a null list produces no children.
     */
    private List<InterfaceNode> interfaceNodes;
    private List<TunnelNode> tunnelNodes;
    private List<FileSystemNode> fileSystemNodes;
    
    @XmlAttribute(name="NodeId")
    public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	@XmlAttribute(name="NodeType")
	public String getNodeType() {
		return nodeType;
	}
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	@XmlAttribute(name="EdgeClusterId")
	public String getEdgeClusterId() {
		return edgeClusterId;
	}
	public void setEdgeClusterId(String edgeClusterId) {
		this.edgeClusterId = edgeClusterId;
	}
	@XmlAttribute(name="DisplayName")
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * Written in lowercase as fqdn, while most NSX attributes here use capitalised names.
	 */
	@XmlAttribute(name="fqdn")
	public String getFqdn() {
		return fqdn;
	}
	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}
	@XmlAttribute(name="OsType")
	public String getOsType() {
		return osType;
	}
	public void setOsType(String osType) {
		this.osType = osType;
	}
	@XmlAttribute(name="OsVersion")
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	@XmlAttribute(name="IpAddress")
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	@XmlAttribute(name="ManagementServerIp")
	public String getManagementServerIp() {
		return managementServerIp;
	}
	public void setManagementServerIp(String managementServerIp) {
		this.managementServerIp = managementServerIp;
	}
	@XmlAttribute(name="Status")
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	@XmlAttribute(name="ManagementConnectionStatus")
	public String getManagementConnectionStatus() {
		return managementConnectionStatus;
	}
	public void setManagementConnectionStatus(String managementConnectionStatus) {
		this.managementConnectionStatus = managementConnectionStatus;
	}
	@XmlAttribute(name="ControlConnectionStatus")
	public String getControlConnectionStatus() {
		return controlConnectionStatus;
	}
	public void setControlConnectionStatus(String controlConnectionStatus) {
		this.controlConnectionStatus = controlConnectionStatus;
	}
	@XmlAttribute(name="TunnelStatus")
	public String getTunnelStatus() {
		return tunnelStatus;
	}
	public void setTunnelStatus(String tunnelStatus) {
		this.tunnelStatus = tunnelStatus;
	}
	@XmlAttribute(name="EvpnStatus")
	public String getEvpnStatus() {
		return evpnStatus;
	}
	public void setEvpnStatus(String evpnStatus) {
		this.evpnStatus = evpnStatus;
	}
	@XmlAttribute(name="CpuCores")
	public int getCpuCores() {
		return cpuCores;
	}
	public void setCpuCores(int cpuCores) {
		this.cpuCores = cpuCores;
	}
	@XmlAttribute(name="DiskSpaceTotal")
	public double getDiskSpaceTotal() {
		return diskSpaceTotal;
	}
	public void setDiskSpaceTotal(double diskSpaceTotal) {
		this.diskSpaceTotal = diskSpaceTotal;
	}
	@XmlAttribute(name="DiskSpaceUsed")
	public double getDiskSpaceUsed() {
		return diskSpaceUsed;
	}
	public void setDiskSpaceUsed(double diskSpaceUsed) {
		this.diskSpaceUsed = diskSpaceUsed;
	}
	/**
	 * Property memTotal is written as MemoryTotal; memUsed, swapTotal and swapUsed below are
	 * renamed in the same way.
	 */
	@XmlAttribute(name="MemoryTotal")
	public double getMemTotal() {
		return memTotal;
	}
	public void setMemTotal(double memTotal) {
		this.memTotal = memTotal;
	}
	@XmlAttribute(name="MemoryUsed")
	public double getMemUsed() {
		return memUsed;
	}
	public void setMemUsed(double memUsed) {
		this.memUsed = memUsed;
	}
	@XmlAttribute(name="SwapMemoryTotal")
	public double getSwapTotal() {
		return swapTotal;
	}
	public void setSwapTotal(double swapTotal) {
		this.swapTotal = swapTotal;
	}
	@XmlAttribute(name="SwapMemoryUsed")
	public double getSwapUsed() {
		return swapUsed;
	}
	public void setSwapUsed(double swapUsed) {
		this.swapUsed = swapUsed;
	}
	@XmlAttribute(name="LoadAverage")
	public double getLoadAverage() {
		return loadAverage;
	}
	public void setLoadAverage(double loadAverage) {
		this.loadAverage = loadAverage;
	}
	@XmlAttribute(name="Uptime")
	public double getUptime() {
		return uptime;
	}
	public void setUptime(double uptime) {
		this.uptime = uptime;
	}
	@XmlElement(name = "Interface")
    public List<InterfaceNode> getInterfaceNodes() {
		return interfaceNodes;
	}
	public void setInterfaceNodes(List<InterfaceNode> interfaceNodes) {
		this.interfaceNodes = interfaceNodes;
	}
	@XmlElement(name = "Tunnel")
	public List<TunnelNode> getTunnelNodes() {
		return tunnelNodes;
	}
	public void setTunnelNodes(List<TunnelNode> tunnelNodes) {
		this.tunnelNodes = tunnelNodes;
	}
	@XmlAttribute(name="mid")
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	@XmlAttribute(name="locid")
	public String getLocid() {
		return locid;
	}
	public void setLocid(String locid) {
		this.locid = locid;
	}
	@XmlAttribute(name="ct")
	public Long getCt() {
		return ct;
	}
	public void setCt(Long ct) {
		this.ct = ct;
	}
	/**
	 * No name is given, so JAXB derives the attribute name from the property, giving mt.
	 */
	@XmlAttribute
	public String getMt() {
		return mt;
	}
	public void setMt(String mt) {
		this.mt = mt;
	}
	/**
	 * Written as lowercase hostname, which differs from the property name hostName.
	 */
	@XmlAttribute(name="hostname")
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	@XmlAttribute(name="port")
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	@XmlAttribute(name="availability")
	public int getAvailability() {
		return availability;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}
	@XmlAttribute(name="script_availability")
	public int getScript_availability() {
		return script_availability;
	}
	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}
	@XmlAttribute(name="script_responsetime")
	public long getScript_responsetime() {
		return script_responsetime;
	}
	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}
	@XmlAttribute(name="error_code")
	public int getError_code() {
		return error_code;
	}
	public void setError_code(int error_code) {
		this.error_code = error_code;
	}
	@XmlAttribute(name="script_message")
	public String getScript_message() {
		return script_message;
	}
	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}
	/**
	 * Unnamed like mt, so the attribute is responseTime, kept separate from script_responsetime.
	 */
	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
	@XmlElement(name = "FileSystem")
	public List<FileSystemNode> getFileSystemNodes() {
		return fileSystemNodes;
	}
	public void setFileSystemNodes(List<FileSystemNode> fileSystemNodes) {
		this.fileSystemNodes = fileSystemNodes;
	}
	
	@XmlAttribute(name = "VcenterId")
	public String getVcenterId() {
		return vcenterId;
	}
	public void setVcenterId(String vcenterId) {
		this.vcenterId = vcenterId;
	}
	@XmlAttribute(name = "MorId")
	public String getMorId() {
		return morId;
	}
	public void setMorId(String morId) {
		this.morId = morId;
	}
	
	@XmlAttribute(name = "ActiveTunnels")
	public Integer getActiveTunnels() {
		return activeTunnels;
	}
	public void setActiveTunnels(Integer activeTunnels) {
		this.activeTunnels = activeTunnels;
	}
	
	/**
	 * The XML name TunnelAvailabilityPercentage differs from the property name
	 * activeTunnelPercentage.
	 */
	@XmlAttribute(name = "TunnelAvailabilityPercentage")
	public Double getActiveTunnelPercentage() {
		return activeTunnelPercentage;
	}
	public void setActiveTunnelPercentage(Double activeTunnelPercentage) {
		this.activeTunnelPercentage = activeTunnelPercentage;
	}
	public String getUniqueId() {
		return uniqueId;
	}
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	
}
