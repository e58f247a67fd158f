/*
 * Describes one network interface as a monitor record that Jackson reads from and writes to JSON,
 * with shared monitor state inherited from Site24x7Monitor. Both constructors stamp the monitor
 * type "NETWORKINTERFACE". That type, the interface name and the index together form the identity
 * key that other code can use to tell records apart.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.talrazo.competitor.export.model.Site24x7Monitor;
import com.talrazo.competitor.export.provider.generic.xml.util.CounterTypeDeserializer;
import com.talrazo.competitor.export.provider.generic.xml.util.DigitsDeserializer;

/**
 * Unknown JSON keys are skipped on read and null fields are left out on write, so an interface
 * built with the five-argument constructor omits ifIndex and ifType.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetworkInterface extends Site24x7Monitor{
    @JsonProperty("ifIndex")
    private String ifIndex;

    @JsonProperty("ifName")
    private String ifName;

    @JsonProperty("ifType")
    private String ifType;

    @JsonProperty("name")
    private String name;

    /**
     * Speed values go through DigitsDeserializer instead of plain string binding, and outSpeed
     * below does the same.
     */
    @JsonProperty("inSpeed")
    @JsonDeserialize(using = DigitsDeserializer.class)
    private String inSpeed;

    @JsonProperty("outSpeed")
    @JsonDeserialize(using = DigitsDeserializer.class)
    private String outSpeed;

    /**
     * counterType is bound through its own CounterTypeDeserializer rather than taken as given.
     */
    @JsonProperty("counterType")
    @JsonDeserialize(using = CounterTypeDeserializer.class)
    private String counterType;

    public NetworkInterface(){
        setMonitorType("NETWORKINTERFACE");
    }

    /**
     * Leaves ifIndex and ifType null, so ifIndex must be set before getUniqueIdentityKey if the
     * key is to carry a real index.
     */
    public NetworkInterface(String ifName, String name, String inSpeed, String outSpeed, String counterType){
        this.ifName = ifName;
        this.name = name;
        this.inSpeed = inSpeed;
        this.outSpeed = outSpeed;
        this.counterType = counterType;
        setMonitorType("NETWORKINTERFACE");
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(String ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getIfName() {
        return ifName;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInSpeed() {
        return inSpeed;
    }

    public void setInSpeed(String inSpeed) {
        this.inSpeed = inSpeed;
    }

    public String getOutSpeed() {
        return outSpeed;
    }

    public void setOutSpeed(String outSpeed) {
        this.outSpeed = outSpeed;
    }

    public String getCounterType() {
        return counterType;
    }

    public void setCounterType(String counterType) {
        this.counterType = counterType;
    }

    @Override
    public String getUniqueIdentityKey() {
        // Joins type, name and index with slashes, for example "NETWORKINTERFACE/eth0/3"; a null
        // ifName or ifIndex is concatenated as the text "null".
        return getMonitorType() + "/" + ifName + "/" + ifIndex;
    }
}
