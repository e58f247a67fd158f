/*
 * Describes one transport zone as a JAXB bean with no root element of its own. NsxManagerNode
 * holds these in a list, so each instance is written as a TransportZone child of DC, with every
 * field as an attribute. Values are only stored and returned, never checked or derived.
 */
package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

public class TransportZone{
	private String tzId;
	private String tzType;
	private String tzName;
	private String transportNodesStatus;
	/**
	 * The three counts are primitive ints, so a zone whose counts were never set is written with 0
	 * for each rather than leaving them out.
	 */
	private int noOfLogicalPorts;
	private int noOfLogicalSwitches;
	private int noOfTransportNodes;
	/**
	 * Starts as an empty string instead of null, so the cid attribute appears even when setCid is
	 * never called; setting null drops it from the output.
	 */
	private String cid="";
	/**
	 * Primitive here, unlike the boxed ct on NsxManagerNode, so it is never omitted and is written
	 * as 0 when unset.
	 */
	private long ct;

	@XmlAttribute(name="TzId")
	public String getTzId() {
		return tzId;
	}
	public void setTzId(String tzId) {
		this.tzId = tzId;
	}
	@XmlAttribute(name="TzType")
	public String getTzType() {
		return tzType;
	}
	public void setTzType(String tzType) {
		this.tzType = tzType;
	}
	@XmlAttribute(name="TzName")
	public String getTzName() {
		return tzName;
	}
	
	public void setTzName(String tzName) {
		this.tzName = tzName;
	}
	@XmlAttribute(name="TransportNodesStatus")
	public String getTransportNodesStatus() {
		return transportNodesStatus;
	}
	public void setTransportNodesStatus(String transportNodesStatus) {
		this.transportNodesStatus = transportNodesStatus;
	}
	@XmlAttribute(name="NumLogicalPorts")
	public int getNoOfLogicalPorts() {
		return noOfLogicalPorts;
	}
	public void setNoOfLogicalPorts(int noOfLogicalPorts) {
		this.noOfLogicalPorts = noOfLogicalPorts;
	}
	@XmlAttribute(name="NumLogicalSwitches")
	public int getNoOfLogicalSwitches() {
		return noOfLogicalSwitches;
	}
	public void setNoOfLogicalSwitches(int noOfLogicalSwitches) {
		this.noOfLogicalSwitches = noOfLogicalSwitches;
	}
	@XmlAttribute(name="NumTransportNodes")
	public int getNoOfTransportNodes() {
		return noOfTransportNodes;
	}
	public void setNoOfTransportNodes(int noOfTransportNodes) {
		this.noOfTransportNodes = noOfTransportNodes;
	}
	@XmlAttribute(name="cid")
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	@XmlAttribute(name="ct")
	public long getCt() {
		return ct;
	}
	public void setCt(long ct) {
		this.ct = ct;
	}
	
	
}
