/*
 * Carries one file system's name, mount, type and space figures as a JAXB bean whose fields are
 * all written as attributes. It has no @XmlRootElement, so its element name is set by whatever
 * property or JAXBElement holds it.
 */
package com.talrazo.probe.nsx.node;

import jakarta.xml.bind.annotation.XmlAttribute;

public class FileSystemNode {

    private String fileSystemName;
    private String mount;
    private String type;
    /**
     * Total and used space are stored as given; nothing here computes free space or checks that
     * used stays at or below total.
     */
    private long totalSpace;
    private long usedSpace;
    /**
     * Empty rather than null by default, so cid is emitted as an attribute even if it is never
     * set.
     */
    private String cid = "";
    private long ct;

    @XmlAttribute(name = "FileSystemName")
    public String getFileSystemName() {
        return fileSystemName;
    }

    public void setFileSystemName(String fileSystemName) {
        this.fileSystemName = fileSystemName;
    }

    @XmlAttribute(name = "Mount")
    public String getMount() {
        return mount;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    @XmlAttribute(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "TotalSpace")
    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    @XmlAttribute(name = "UsedSpace")
    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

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
