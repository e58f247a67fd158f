/*
 * Jackson model of a subnet monitor built on the monitor base class; both constructors fix the
 * monitor type to IPAM. On read, subnet_mask passes through CidrDeserializer into the int prefix
 * length, while on write it goes out as that plain int, for example 24. The v6 flag never appears
 * in JSON, and the identity key joins monitor type, subnet address and prefix length.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talrazo.competitor.export.model.Site24x7Monitor;
import com.talrazo.competitor.export.provider.generic.xml.util.CidrDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IPAMSubnet extends Site24x7Monitor {
    @JsonProperty("subnet_address")
    private String subnetAddress;
    
    /**
     * Primitive int, so it is 0 when never set and is always written despite NON_NULL.
     */
    @JsonProperty("subnet_mask")
    @JsonDeserialize(using = CidrDeserializer.class)
    private int cidr;
    
    @JsonProperty("description")
    private String description;
    
    @JsonProperty("subnet_vlan_name")
    private String vlanName;
    
    @JsonProperty("subnet_location")
    private String location;
    
    /**
     * Ignored by Jackson, so a deserialized subnet reports false until setV6 is called.
     */
    @JsonIgnore
    private boolean v6;
    
    public IPAMSubnet() {
        setMonitorType("IPAM");
    }
    
    public IPAMSubnet(String subnetAddress, int cidr, String displayName, 
                     String description, String vlanName, String location, boolean v6) {
        this.subnetAddress = subnetAddress;
        this.cidr = cidr;
        setDisplayName(displayName);
        this.description = description;
        setMonitorType("IPAM");
        this.vlanName = vlanName;
        this.location = location;
        this.v6 = v6;
    }
    
    @Override
    public String getUniqueIdentityKey() {
        return getMonitorType() + "/" + getSubnetAddress() + "/" + cidr;
    }

    public String getSubnetAddress() {
        return subnetAddress;
    }

    public void setSubnetAddress(String subnetAddress) {
        this.subnetAddress = subnetAddress;
    }

    public int getCidr() {
        return cidr;
    }

    public void setCidr(int cidr) {
        this.cidr = cidr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVlanName() {
        return vlanName;
    }

    public void setVlanName(String vlanName) {
        this.vlanName = vlanName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isV6() {
        return v6;
    }

    public void setV6(boolean v6) {
        this.v6 = v6;
    }
}
