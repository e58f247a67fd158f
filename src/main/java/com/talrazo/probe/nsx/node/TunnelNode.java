/*
 * Holds one tunnel's name, egress interface, endpoints, remote node and integer status as JAXB
 * attributes, and derives a TunnelId from the name and the egress interface.
 */
package com.talrazo.probe.nsx.node;

import jakarta.xml.bind.annotation.XmlAttribute;

public class TunnelNode {
	
	private String tunnelName;
	private String egressInterfaceName;
	private String sourceIp;
	private String remoteIp;
	private String remoteNodeId;
	private int status;
	
	/**
	 * cid starts as an empty string, so the cid attribute is always written; ct is a primitive, so
	 * it is always written too and reads 0 until set.
	 */
	private String cid = "";
    private long ct;
    
	@XmlAttribute(name="TunnelName")
	public String getTunnelName() {
		return tunnelName;
	}
	public void setTunnelName(String tunnelName) {
		this.tunnelName = tunnelName;
	}
	@XmlAttribute(name="EgressInterface")
	public String getEgressInterfaceName() {
		return egressInterfaceName;
	}
	public void setEgressInterfaceName(String egressInterfaceName) {
		this.egressInterfaceName = egressInterfaceName;
	}
	@XmlAttribute(name="SourceIp")
	public String getSourceIp() {
		return sourceIp;
	}
	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}
	@XmlAttribute(name="RemoteIp")
	public String getRemoteIp() {
		return remoteIp;
	}
	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}
	@XmlAttribute(name="RemoteNodeId")
	public String getRemoteNodeId() {
		return remoteNodeId;
	}
	public void setRemoteNodeId(String remoteNodeId) {
		this.remoteNodeId = remoteNodeId;
	}
	@XmlAttribute(name="TunnelId")
	public String getTunnelId() {
		// Computed on each call, with no backing field or setter: tunnel t1 on egress eth0 gives
		// t1-eth0, and an unset part appears as null, as in null-eth0.
		return tunnelName + "-"+ egressInterfaceName;
	}
	@XmlAttribute(name="Status")
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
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
