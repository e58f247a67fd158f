package com.talrazo.probe.nsx.manager;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A tier-0 (gatewayType 0) or tier-1 (gatewayType 1) gateway found by the manager, written as an NsxGateway element; mid is the gateway child monitor, empty when not yet added.
 */
public class Gateway {

    private String gatewayId;
    private String displayName;
    private String mid;
    private int gatewayType;

    @XmlAttribute(name = "GatewayId")
    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @XmlAttribute(name = "DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlAttribute(name = "mid")
    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    @XmlAttribute(name = "GatewayType")
    public int getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(int gatewayType) {
        this.gatewayType = gatewayType;
    }
}
