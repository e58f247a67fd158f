/*
 * Records one interface's identity, MTU, link state and traffic counters as a JAXB bean whose
 * every field is an XML attribute. Like the other node bean, it has no root element annotation and
 * no logic, so each value is written exactly as the caller set it.
 */
package com.talrazo.probe.nsx.node;

import jakarta.xml.bind.annotation.XmlAttribute;

public class InterfaceNode {
    private String interfaceId;
    private String interfaceType;
    private int mtu;
    /**
     * Kept as a plain int; the class neither maps it to named states nor limits its range.
     */
    private int linkStatus;
    /**
     * The six receive/transmit pairs are long, so values above Integer.MAX_VALUE fit without
     * overflow. Nothing here subtracts one sample from another; they are held exactly as given.
     */
    private long rxBytes;
    private long txBytes;
    private long rxPackets;
    private long txPackets;
    private long rxDropped;
    private long txDropped;
    private long rxErrors;
    private long txErrors;
    private long ct;
    /**
     * Defaults to an empty string so the cid attribute is written even when unset, as in
     * FileSystemNode and TransportZone.
     */
    private String cid="";
    
    @XmlAttribute(name="InterfaceId")
    public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	@XmlAttribute(name="InterfaceType")
	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	/**
	 * Primitive, so an unset MTU marshals as Mtu="0", which looks the same in the XML as a real
	 * zero.
	 */
	@XmlAttribute(name="Mtu")
	public int getMtu() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	@XmlAttribute(name="LinkStatus")
	public int getLinkStatus() {
		return linkStatus;
	}

	public void setLinkStatus(int linkStatus) {
		this.linkStatus = linkStatus;
	}

	@XmlAttribute(name="RxBytes")
	public long getRxBytes() {
		return rxBytes;
	}

	public void setRxBytes(long rxBytes) {
		this.rxBytes = rxBytes;
	}

	@XmlAttribute(name="TxBytes")
	public long getTxBytes() {
		return txBytes;
	}

	public void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
	}

	@XmlAttribute(name="RxPackets")
	public long getRxPackets() {
		return rxPackets;
	}

	public void setRxPackets(long rxPackets) {
		this.rxPackets = rxPackets;
	}

	@XmlAttribute(name="TxPackets")
	public long getTxPackets() {
		return txPackets;
	}

	public void setTxPackets(long txPackets) {
		this.txPackets = txPackets;
	}

	@XmlAttribute(name="RxDropped")
	public long getRxDropped() {
		return rxDropped;
	}

	public void setRxDropped(long rxDropped) {
		this.rxDropped = rxDropped;
	}

	@XmlAttribute(name="TxDropped")
	public long getTxDropped() {
		return txDropped;
	}

	public void setTxDropped(long txDropped) {
		this.txDropped = txDropped;
	}

	@XmlAttribute(name="RxErrors")
	public long getRxErrors() {
		return rxErrors;
	}

	public void setRxErrors(long rxErrors) {
		this.rxErrors = rxErrors;
	}

	@XmlAttribute(name="TxErrors")
	public long getTxErrors() {
		return txErrors;
	}

	public void setTxErrors(long txErrors) {
		this.txErrors = txErrors;
	}

	@XmlAttribute(name="ct")
	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	@XmlAttribute(name="cid")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	
}
