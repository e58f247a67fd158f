/*
 * Holds one storage device's identity, availability readings and per-policy statistics while a
 * storage collection round runs; StorageMonitoringDCData fills and reads it.
 */
package com.talrazo.probe.storage.datacollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageDeviceMetrics {

    private String deviceName;
    private String moid;
    private String deviceType;
    private String deviceProtocol;
    // Availability Metrics
    private double packetLoss;
    private double responseTime;
    /**
     * Stays 0 until set; StorageMonitoringDCData sets 1 when packet loss is below 100, 0 at 100 or
     * more, and -1 when the value does not parse.
     */
    int status;
    
    /**
     * Returns the field itself, and callers add policy entries through it directly.
     */
    public ConcurrentHashMap<String,Map<String,String>> getStatsDataMap() {
        return statsDataMap;
    }

    // PolicyName vs Map<instance,value>
    ConcurrentHashMap<String,Map<String,String>> statsDataMap =  new ConcurrentHashMap<>();
   

    public StorageDeviceMetrics(String deviceName, String moid) {
        this.deviceName = deviceName;
        this.moid = moid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMoid() {
        return moid;
    }

    public void setMoid(String moid) {
        this.moid = moid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceProtocol() {
        return deviceProtocol;
    }

    public void setDeviceProtocol(String deviceProtocol) {
        this.deviceProtocol = deviceProtocol;
    }

    public Double getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(Double packetLoss) {
        this.packetLoss = packetLoss;
    }

    public Double getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Double responseTime) {
        this.responseTime = responseTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
