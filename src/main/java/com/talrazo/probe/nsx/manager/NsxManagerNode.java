/*
 * Holds one probe result for a manager as a JAXB-bound bean that marshals to a DC root element.
 * Its scalar readings become attributes of DC, and its six lists become repeated child elements
 * named ManagementNode, NsxNode, NsxGateway, FirewallPolicy, IpPool and TransportZone, one per
 * entry. Binding is driven by the annotations on the getters, each paired with a public setter. A
 * caller fills the object through the setters or by adding to the lists the getters return, then
 * hands it to a JAXB marshaller. No method checks or derives anything: every getter returns
 * exactly what was last stored.
 */
package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "DC")
public class NsxManagerNode {
    private String mid;
    private String locid;
    /**
     * Boxed Long, unlike the primitive readings, so it can stay null, and JAXB omits a null
     * attribute; the int and long fields below cannot be null and are always written.
     */
    private Long ct;
    private String mt;
    private String hostName;
    private String port;
    /**
     * Primitive, so an unset availability still marshals as availability="0"; the same holds for
     * script_availability, script_responsetime, error_code and responseTime.
     */
    private int availability;
    private int script_availability;
    private long script_responsetime;
    private int error_code;
    private String script_message;
    private long responseTime;
    private String virtual_ip;
    private String status;
    private String mgmtClusterStatus;
    private String controlClusterStatus;
    /**
     * Each list starts empty rather than null, so a fresh node marshals with no child elements of
     * that kind, and callers can add to a getter's result without a null check.
     */
    private List<TransportNode> transportNodes = new ArrayList<>();
    private List<Gateway> gateways = new ArrayList<>();
    private List<FirewallPolicy> firewallPolicies = new ArrayList<>();
    private List<IpPool> ipPools = new ArrayList<>();
    private List<ManagementNode> managementNodes = new ArrayList<>();
    private List<TransportZone> transportZones=new ArrayList<>();

    /**
     * The XML names come only from these annotations, not from the field names, so VirtualIP here
     * and the lower-case reading attributes further down can be renamed independently of the Java
     * fields.
     */
    @XmlAttribute(name = "VirtualIP")
    public String getVirtual_ip() {
        return virtual_ip;
    }

    public void setVirtual_ip(String virtual_ip) {
        this.virtual_ip = virtual_ip;
    }

    @XmlAttribute(name = "Status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    @XmlAttribute(name = "MgmtClusterStatus")
    public String getMgmtClusterStatus() {
        return mgmtClusterStatus;
    }

    public void setMgmtClusterStatus(String mgmtClusterStatus) {
        this.mgmtClusterStatus = mgmtClusterStatus;
    }
    @XmlAttribute(name = "ControlClusterStatus")
    public String getControlClusterStatus() {
        return controlClusterStatus;
    }

    public void setControlClusterStatus(String controlClusterStatus) {
        this.controlClusterStatus = controlClusterStatus;
    }
    
    /**
     * Returns the live list, not a copy, so entries the caller adds appear in the marshalled
     * output.
     */
    @XmlElement(name="ManagementNode")
	public List<ManagementNode> getManagementNodes() {
		return managementNodes;
	}

	/**
	 * Stores the given list itself, replacing the default one; passing null makes the
	 * ManagementNode elements disappear from the output rather than be written empty.
	 */
	public void setManagementNodes(List<ManagementNode> managementyNodes) {
		this.managementNodes = managementyNodes;
	}	
    /**
     * The Java property is transportNodes, but each entry is written as an NsxNode element;
     * changing this name changes the XML, not the Java API.
     */
    @XmlElement(name="NsxNode")
	public List<TransportNode> getTransportNodes() {
		return transportNodes;
	}

	public void setTransportNodes(List<TransportNode> nsxNode) {
		this.transportNodes = nsxNode;
	}
    @XmlElement(name="NsxGateway")
	public List<Gateway> getGateways() {
		return gateways;
	}

	public void setGateways(List<Gateway> gateways) {
		this.gateways = gateways;
	}
    @XmlElement(name="FirewallPolicy")
	public List<FirewallPolicy> getFirewallPolicies() {
		return firewallPolicies;
	}

	public void setFirewallPolicies(List<FirewallPolicy> firewallPolicies) {
		this.firewallPolicies = firewallPolicies;
	}
    @XmlElement(name="IpPool")
	public List<IpPool> getIpPools() {
		return ipPools;
	}

	public void setIpPools(List<IpPool> ipPools) {
		this.ipPools = ipPools;
	}

	@XmlAttribute(name="availability")
	public int getAvailability() {
		return availability;
	}
	@XmlAttribute(name="mid")
	public String getMid() {
		return mid;
	}
	
	@XmlAttribute(name="locid")
	public String getLocid() {
		return locid;
	}
	
	@XmlAttribute(name="ct")
	public Long getCt() {
		return ct;
	}
	
	/**
	 * No name is given, so JAXB derives it from getMt, giving the attribute mt.
	 */
	@XmlAttribute
	public String getMt() {
		return mt;
	}
	
	@XmlAttribute(name="hostname")
	public String getHostName() {
		return hostName;
	}
	@XmlAttribute(name="port")
	public String getPort() {
		return port;
	}
	@XmlAttribute(name="script_availability")
	public int getScript_availability() {
		return script_availability;
	}
	@XmlAttribute(name="script_responsetime")
	public long getScript_responsetime() {
		return script_responsetime;
	}
	@XmlAttribute(name="error_code")
	public int getError_code() {
		return error_code;
	}
	@XmlAttribute(name="script_message")
	public String getScript_message() {
		return script_message;
	}
	/**
	 * Unnamed like getMt, so the attribute is written as responseTime, in camel case, unlike the
	 * snake-case script_responsetime next to it.
	 */
	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}
	/**
	 * The setter parameter names (s, mtype, hName) differ from the fields; JAXB pairs each setter
	 * with its getter by method name only, so the method names are what must stay matched.
	 */
	public void setAvailability(int s) {
		this.availability=s;		
	}
	
	public void setMid(String mid) {
		this.mid = mid;
	}
	
	public void setLocid(String locid) {
		this.locid = locid;
	}
	
	public void setCt(Long ct) {
		this.ct = ct;
	}
	
	public void setMt(String mtype) {
		this.mt = mtype;
	}
	
	public void setHostName(String hName) {
		this.hostName = hName;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}
	
	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}
	
	public void setError_code(int error_code) {
		this.error_code = error_code;
	}
	
	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}
	
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
	/**
	 * Each TransportZone bean in this list becomes one TransportZone child element of DC, carrying
	 * its own attributes.
	 */
	@XmlElement(name="TransportZone")
	public List<TransportZone> getTransportZones() {
		return transportZones;
	}

	public void setTransportZones(List<TransportZone> transportZones) {
		this.transportZones = transportZones;
	}

	
	
	
}
