/*
 * Describes one gateway as a JAXB-bound DC element: scalar settings and probe results become XML
 * attributes, while interfaces, load balancers and BGP neighbors become repeated child elements
 * built from their own node classes. JAXB binds each attribute and child list through its public
 * getter, since every annotation sits on a getter rather than on a private field. A caller fills
 * the object through the setters and hands it to a marshaller, or gets one back from an
 * unmarshaller. No method here checks, converts or derives a value.
 */
package com.talrazo.probe.nsx.gateway;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Naming the root element DC lets a marshaller write this object as a document of its own; readers
 * of the output see DC, not the class name.
 */
@XmlRootElement(name = "DC")
public class NsxGatewayNode {

    /**
     * Subnets are kept as one string, and nothing here splits or validates them, so the separator
     * and format are whatever the caller supplies.
     */
    @XmlAttribute(name = "TransitSubnets")
    public String getTransitSubnets() {
        return transitSubnets;
    }

    public void setTransitSubnets(String transitSubnets) {
        this.transitSubnets = transitSubnets;
    }

    private String transitSubnets;

    @XmlAttribute(name = "HaMode")
    public String getHaMode() {
        return haMode;
    }

    public void setHaMode(String haMode) {
        this.haMode = haMode;
    }

    private String haMode;

    @XmlAttribute(name = "FailOverMode")
    public String getFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(String failoverMode) {
        this.failoverMode = failoverMode;
    }

    private String failoverMode;

    /**
     * Primitive boolean: with no ForceWhiteListing attribute in the input the value stays false,
     * and on output the attribute is always written, so false and absent cannot be told apart;
     * note the capital L in the XML name, which the Java name lacks.
     */
    @XmlAttribute(name = "ForceWhiteListing")
    public boolean getForceWhitelisting() {
        return forceWhitelisting;
    }

    public void setForceWhitelisting(boolean forceWhitelisting) {
        this.forceWhitelisting = forceWhitelisting;
    }

    private boolean forceWhitelisting;

    /**
     * Unlike ForceWhiteListing, this flag is a String, so it is left out while null and otherwise
     * passes through any text unchanged, such as "true", "false" or an empty string.
     */
    @XmlAttribute(name = "IsFirewallDisabled")
    public String getFirewallDisabled() {
        return firewallDisabled;
    }

    public void setFirewallDisabled(String firewallDisabled) {
        this.firewallDisabled = firewallDisabled;
    }

    private String firewallDisabled;

    @XmlAttribute(name = "Connectivity")
    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

    private String connectivity;

    /**
     * Each of the three subnet attributes is stored and written separately; none is derived from
     * or checked against the others.
     */
    @XmlAttribute(name = "InternalTransitSubnets")
    public String getInternalTransitSubnets() {
        return internalTransitSubnets;
    }

    public void setInternalTransitSubnets(String internalTransitSubnets) {
        this.internalTransitSubnets = internalTransitSubnets;
    }

    private String internalTransitSubnets;

    @XmlAttribute(name = "VifTransitSubnets")
    public String getVifTransitSubnets() {
        return vifTransitSubnets;
    }

    public void setVifTransitSubnets(String vifTransitSubnets) {
        this.vifTransitSubnets = vifTransitSubnets;
    }

    private String vifTransitSubnets;

    @XmlAttribute(name = "TransportNodeIds")
    public String getTransportNodeIds() {
        return transportNodeIds;
    }
    public void setTransportNodeIds(String transportNodeIds) {
    }

    private String edgeNodeIds;

    @XmlAttribute(name = "EdgeNodeIds")
    public String getEdgeNodeIds() {
        return edgeNodeIds;
    }

    private String transportNodeIds;

    public void setEdgeNodeIds(String edgeNodeIds) {
        ;
    }

    /**
     * A null list produces no Interface elements; otherwise each entry becomes one Interface
     * child, in list order, carrying the attributes NsxInterfaceNode declares.
     */
    private List<NsxInterfaceNode> interfaces;

    @XmlElement(name = "Interface")
    public List<NsxInterfaceNode> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<NsxInterfaceNode> interfaces) {
        this.interfaces = interfaces;
    }

    private List<LoadBalancerNode> lbNodes; // Load balancer nodes

    @XmlElement(name = "LoadBalancer")
    public List<LoadBalancerNode> getLbNodes() {
        return lbNodes;
    }

    public void setLbNodes(List<LoadBalancerNode> lbNodes) {
        this.lbNodes = lbNodes;
    }

    private List<BgpNeighborNode> bgpNeighbor;

    @XmlElement(name = "BgpNeighbor")
    public List<BgpNeighborNode> getBgpNeighbor() {
        return bgpNeighbor;
    }

    public void setBgpNeighbor(List<BgpNeighborNode> bgpNeighbor) {
        this.bgpNeighbor = bgpNeighbor;
    }

    /**
     * These four map one to one to attributes of the same names; ct is a Long, so an unset value
     * stays null and its attribute is left out, whereas the primitive long ct in NsxInterfaceNode
     * is always written as a number.
     */
    private String mid;
    private String locid;
    private Long ct;
    private String mt;

    @XmlAttribute(name = "mid")
    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    @XmlAttribute(name = "locid")
    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    @XmlAttribute(name = "ct")
    public Long getCt() {
        return ct;
    }

    public void setCt(Long ct) {
        this.ct = ct;
    }

    /**
     * With no name given, JAXB takes the attribute name from the property, so it is mt; renaming
     * getMt and setMt would rename the attribute too.
     */
    @XmlAttribute
    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    /**
     * The primitives here default to 0 and are always written, so an unset availability,
     * error_code or responseTime appears as 0 rather than being left out; hostName, port and
     * script_message are omitted while null, and port is text, so no numeric range is checked.
     */
    private String hostName;
    private String port;
    private int availability;
    private int script_availability;
    private long script_responsetime;
    private int error_code;
    private String script_message;
    private long responseTime;

    @XmlAttribute(name = "hostname")
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @XmlAttribute(name = "port")
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @XmlAttribute(name = "availability")
    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    @XmlAttribute(name = "script_availability")
    public int getScript_availability() {
        return script_availability;
    }

    public void setScript_availability(int script_availability) {
        this.script_availability = script_availability;
    }

    @XmlAttribute(name = "script_responsetime")
    public long getScript_responsetime() {
        return script_responsetime;
    }

    public void setScript_responsetime(long script_responsetime) {
        this.script_responsetime = script_responsetime;
    }

    @XmlAttribute(name = "error_code")
    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    @XmlAttribute(name = "script_message")
    public String getScript_message() {
        return script_message;
    }

    public void setScript_message(String script_message) {
        this.script_message = script_message;
    }

    /**
     * The attribute name comes from the property, giving camel-case responseTime, while
     * script_responsetime beside it is named explicitly in snake case; consumers must match each
     * spelling exactly.
     */
    @XmlAttribute
    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
