/*
 * Describes one management node's identity, status and resource usage as XML attributes for JAXB,
 * each bound through a getter and setter pair. Sizes, load and uptime are doubles, and the
 * identity fields are strings. No method derives one value from another, so figures such as free
 * memory or the disk usage ratio must be computed by whoever reads the output.
 */
package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class ManagementNode {


    /**
     * JAXB creates instances through a public no-argument constructor when unmarshalling; keep
     * this one if other constructors are added.
     */
    public ManagementNode(){

    }

    private String nodeId;
    private String displayName;
    private String fqdn;

    /**
     * status is a plain int with no checked range; an unset status is written as 0, which cannot
     * be told apart from a status that was set to 0.
     */
    private int status;


    private int cpuCores;

    /**
     * Each total and its used amount are separate doubles; no unit is fixed here and nothing
     * checks used against total, so DiskSpaceTotal=100.0 with DiskSpaceUsed=120.0 is accepted and
     * written as is.
     */
    private double diskSpaceTotal;

    private double diskSpaceUsed;

    private double memTotal;

    private double memUsed;

    private double swapTotal;


    private double swapUsed;


    private double loadAverage;


    private double uptime;

    @XmlAttribute(name = "NsxNodeId")
    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @XmlAttribute(name = "DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Unlike its neighbours, this attribute name is lower case, fqdn, and readers must match that
     * exact spelling.
     */
    @XmlAttribute(name = "fqdn")
    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    @XmlAttribute(name = "Status")
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @XmlAttribute(name = "CpuCores")
    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }

    @XmlAttribute(name = "DiskSpaceTotal")
    public double getDiskSpaceTotal() {
        return diskSpaceTotal;
    }

    public void setDiskSpaceTotal(double diskSpaceTotal) {
        this.diskSpaceTotal = diskSpaceTotal;
    }

    @XmlAttribute(name = "DiskSpaceUsed")
    public double getDiskSpaceUsed() {
        return diskSpaceUsed;
    }

    public void setDiskSpaceUsed(double diskSpaceUsed) {
        this.diskSpaceUsed = diskSpaceUsed;
    }

    /**
     * memTotal and memUsed map to MemoryTotal and MemoryUsed, and the swap pair maps to
     * SwapMemoryTotal and SwapMemoryUsed, so the Java names are not the XML names.
     */
    @XmlAttribute(name = "MemoryTotal")
    public double getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(double memTotal) {
        this.memTotal = memTotal;
    }

    @XmlAttribute(name = "MemoryUsed")
    public double getMemUsed() {
        return memUsed;
    }

    public void setMemUsed(double memUsed) {
        this.memUsed = memUsed;
    }

    @XmlAttribute(name = "SwapMemoryTotal")
    public double getSwapTotal() {
        return swapTotal;
    }

    public void setSwapTotal(double swapTotal) {
        this.swapTotal = swapTotal;
    }

    @XmlAttribute(name = "SwapMemoryUsed")
    public double getSwapUsed() {
        return swapUsed;
    }

    public void setSwapUsed(double swapUsed) {
        this.swapUsed = swapUsed;
    }

    @XmlAttribute(name = "LoadAverage")
    public double getLoadAverage() {
        return loadAverage;
    }

    public void setLoadAverage(double loadAverage) {
        this.loadAverage = loadAverage;
    }

    @XmlAttribute(name = "Uptime")
    public double getUptime() {
        return uptime;
    }

    public void setUptime(double uptime) {
        this.uptime = uptime;
    }

    /**
     * cid defaults to an empty string and ct to 0, so both attributes are present in output even
     * when never set.
     */
    private String cid = "";
    private long ct;

    @XmlAttribute(name = "cid")
    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @XmlAttribute(name = "ct")
    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

}
