package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * An edge (nodeType 0) or host (nodeType 1) transport node found by the manager, written as an NsxNode element; mid is the node child monitor, empty when not yet added.
 */
public class TransportNode {

    private String nodeId;
    private String nodeName;
    private String mid;
    private String edgeClusterId;
    private int nodeType;

    @XmlAttribute(name = "NodeId")
    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @XmlAttribute(name = "DisplayName")
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @XmlAttribute(name = "mid")
    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    @XmlAttribute(name = "EdgeClusterId")
    public String getEdgeClusterId() {
        return edgeClusterId;
    }

    public void setEdgeClusterId(String edgeClusterId) {
        this.edgeClusterId = edgeClusterId;
    }

    @XmlAttribute(name = "NodeType")
    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }
}
