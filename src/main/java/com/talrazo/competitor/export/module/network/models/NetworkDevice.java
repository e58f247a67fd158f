/*
 * Jackson model of a network device monitor on the monitor base class, carrying its nested
 * interfaces and performance counters. The credential object itself is kept out of JSON; the link
 * to it travels only as cred_ref_id, which the network module sets from the credential's
 * numbering. The identity key is the monitor type plus the first non-empty of IP address and
 * device name, else the display name.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.Site24x7Monitor;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetworkDevice extends Site24x7Monitor {

    @JsonProperty("deviceName")
    private String deviceName;

    @JsonProperty("ipAddress")
    private String ipAddress;
    
    @JsonProperty("category")
    private String category;
    
    @JsonProperty("type")
    private String type;
    
    /**
     * Ignored by Jackson, so a device read back from JSON has no credential object, only its
     * cred_ref_id.
     */
    @JsonIgnore
    private NetworkCredential credential;
       
    @JsonProperty("cred_ref_id")
    private String credRefId;
    
    @JsonProperty("interfaces")
    private List<NetworkInterface> interfaces;

    @JsonProperty("perfcounters")
    private List<PerformanceCounter> perfcounters;


    public NetworkDevice() {
        // Only this constructor defaults the type; the other one sets whatever monitor type it is
        // passed, null included.
        setMonitorType("NETWORKDEVICE");
    }
    
    public NetworkDevice(String deviceName, String displayName, String ipAddress, 
                        String category, String type, String monitorType, NetworkCredential credential) {
        this.deviceName = deviceName;
        setDisplayName(displayName);
        this.ipAddress = ipAddress;
        this.category = category;
        this.type = type;
        setMonitorType(monitorType);
        this.credential = credential;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NetworkCredential getCredential() {
        return credential;
    }

    public void setCredential(NetworkCredential credential) {
        this.credential = credential;
    }

    public String getCredRefId() {
        return credRefId;
    }

    public void setCredRefId(String credRefId) {
        this.credRefId = credRefId;
    }

    public List<NetworkInterface> getInterfaces() {
        return interfaces;
    }
    
    public void setInterfaces(List<NetworkInterface> interfaces) {
        this.interfaces = interfaces;
    }

    public List<PerformanceCounter> getPerfcounters() {
        return perfcounters;
    }

    public void setPerfcounters(List<PerformanceCounter> perfcounters) {
        this.perfcounters = perfcounters;
    }

    @Override
    public String getUniqueIdentityKey(){
        return getMonitorType() + "/" + deviceIdentity();
    }

    /**
     * The device key: its IP address, falling back to the device name and then
     * the display name if the IP is absent.
     */
    @JsonIgnore
    public String deviceIdentity() {
        String ipAddress = getIpAddress();
        if (ipAddress != null && !ipAddress.isEmpty()) {
            return ipAddress;
        }
        String deviceName = getDeviceName();
        if (deviceName != null && !deviceName.isEmpty()) {
            return deviceName;
        }
        // An empty IP or device name counts as absent, but the display name is returned as is, so
        // a device missing all three yields null here and a key ending in "/null".
        return getDisplayName();
    }
}
