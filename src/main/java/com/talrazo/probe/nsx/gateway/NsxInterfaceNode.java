/*
 * Carries the traffic counters of one gateway interface, which NsxGatewayNode writes as an
 * Interface child element, with every value bound as an XML attribute through its getter. It holds
 * only what the caller sets; counters are not summed, differenced or checked here.
 */
package com.talrazo.probe.nsx.gateway;

import jakarta.xml.bind.annotation.XmlAttribute;

public class NsxInterfaceNode {




    /**
     * segmentId is exposed under the attribute name AttachementId, so renaming the field or getter
     * leaves the XML unchanged, while editing that string changes it for every reader.
     */
    private String segmentId;
    private String interfaceId;
    private String interfaceType;
    /**
     * Counters are primitive longs, so an absent attribute reads as 0 and every counter is always
     * written; a real zero and a missing value look the same.
     */
    private long totalBytesRx;
    private long totalBytesTx;
    private long totalPacketsRx;
    private long totalPacketsTx;
    private long droppedPacketsRx;
    private long droppedPacketsTx;


    @XmlAttribute(name = "InterfaceId")
    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
    }

    @XmlAttribute(name = "AttachementId")
    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    @XmlAttribute(name = "TotalBytesRx")
    public long getTotalBytesRx() {
        return totalBytesRx;
    }

    public void setTotalBytesRx(long totalBytesRx) {
        this.totalBytesRx = totalBytesRx;
    }

    @XmlAttribute(name = "TotalBytesTx")
    public long getTotalBytesTx() {
        return totalBytesTx;
    }

    public void setTotalBytesTx(long totalBytesTx) {
        this.totalBytesTx = totalBytesTx;
    }

    @XmlAttribute(name = "TotalPacketsRx")
    public long getTotalPacketsRx() {
        return totalPacketsRx;
    }

    public void setTotalPacketsRx(long totalPacketsRx) {
        this.totalPacketsRx = totalPacketsRx;
    }

    @XmlAttribute(name = "TotalPacketsTx")
    public long getTotalPacketsTx() {
        return totalPacketsTx;
    }

    public void setTotalPacketsTx(long totalPacketsTx) {
        this.totalPacketsTx = totalPacketsTx;
    }

    @XmlAttribute(name = "DroppedPacketsRx")
    public long getDroppedPacketsRx() {
        return droppedPacketsRx;
    }

    public void setDroppedPacketsRx(long droppedPacketsRx) {
        this.droppedPacketsRx = droppedPacketsRx;
    }

    @XmlAttribute(name = "DroppedPacketsTx")
    public long getDroppedPacketsTx() {
        return droppedPacketsTx;
    }

    public void setDroppedPacketsTx(long droppedPacketsTx) {
        this.droppedPacketsTx = droppedPacketsTx;
    }

    @XmlAttribute(name = "InterfaceType")
    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    /**
     * cid starts as an empty string rather than null, so cid="" is written even when nothing sets
     * it; ct is a primitive and is written as 0 when unset.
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
