/*
 * Records the address usage of one IP pool as XML attributes for JAXB, bound through annotated
 * getters. TotalIps, RequestedIpAllocations, AllocatedIpAllocations and AvailableIps are
 * independent ints. Nothing here computes available from total minus allocated, so a caller must
 * keep the four consistent, for example 256 total with 56 allocated and 200 available.
 */
package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class IpPool {

    /**
     * JAXB creates instances through a public no-argument constructor when unmarshalling; keep
     * this one if other constructors are added.
     */
    public IpPool(){

    }
    private String poolId;
    /**
     * The pool id is written under the attribute name NsxPoolId, not poolId.
     */
    @XmlAttribute(name = "NsxPoolId")
    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    @XmlAttribute(name = "IpAddressType")
    public String getIpAddressType() {
        return ipAddressType;
    }

    public void setIpAddressType(String ipAddressType) {
        this.ipAddressType = ipAddressType;
    }

    private String ipAddressType;
    /**
     * The int counters default to 0 and are always written; int caps each count at 2,147,483,647.
     */
    @XmlAttribute(name = "TotalIps")
    public int getTotalIps() {
        return totalIps;
    }

    public void setTotalIps(int totalIps) {
        this.totalIps = totalIps;
    }

    private int totalIps;

    @XmlAttribute(name = "RequestedIpAllocations")
    public int getRequestedIpAllocations() {
        return requestedIpAllocations;
    }

    public void setRequestedIpAllocations(int requestedIpAllocations) {
        this.requestedIpAllocations = requestedIpAllocations;
    }

    private int requestedIpAllocations;

    @XmlAttribute(name = "AllocatedIpAllocations")
    public int getAllocatedIpAllocations() {
        return allocatedIpAllocations;
    }

    public void setAllocatedIpAllocations(int allocatedIpAllocations) {
        this.allocatedIpAllocations = allocatedIpAllocations;
    }

    private int allocatedIpAllocations;

    @XmlAttribute(name = "AvailableIps")
    public int getAvailableIps() {
        return availableIps;
    }

    public void setAvailableIps(int availableIps) {
        this.availableIps = availableIps;
    }

    private int availableIps;

    @XmlAttribute(name = "DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {

    }

    private String displayName;

    /**
     * cid starts empty rather than null, so cid="" appears in output when unset, while ct is
     * written as 0.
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
