/*
 * Holds one WLAN's figures for a cache that judges expiry through the retention policy interface:
 * name, client count, transmit and receive usage, and connected access point MACs. Counters either
 * accumulate through the increment and update methods or are overwritten through the clearAndSet
 * methods.
 */
package com.talrazo.probe.wlc.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WLanConfigData implements WLCCacheRetentionPolicy{

    /**
     * 15 * 60 * 1000 = 900000 ms, a fifteen-minute time to live.
     */
    private static final long TTL_MS = 15*60*1000;
    private final int wLanID;
    /**
     * Set once at construction and never refreshed by the setters, so the entry's age counts from
     * creation, not from the latest update.
     */
    private final long lastUpdatedTime;

    private String wLanName;
    private int clientCount = 0;
    /**
     * Both usage fields start at 0.0 and every setter turns null into 0.0, so the sums below never
     * unbox null.
     */
    private Double txUsage = 0.0;
    private Double rxUsage = 0.0;
    private List<String> connectedAccessPoints; //List of AP Mac Addresses

    public WLanConfigData(int wLanID) {
        this.wLanID = wLanID;
        this.lastUpdatedTime = System.currentTimeMillis();
    }

    @Override
    public long getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    @Override
    public Long getTTL() {
        return TTL_MS;
    }

    public int getWLanID() {
        return wLanID;
    }

    public String getWLanName() {
        return wLanName;
    }

    public void setWLanName(String wLanName) {
        this.wLanName = wLanName;
    }

    public int getClientCount() {
        return clientCount;
    }

    /**
     * Adds to the running total instead of replacing it; 3 then 4 gives 7, and a negative argument
     * lowers it.
     */
    public void incrementClientCount(int clientCount) {
            this.clientCount += clientCount;
    }

    public void clearAndSetClientCount(int clientCount) {
        this.clientCount = clientCount;
    }

    public Double getTxUsage() {
        return txUsage;
    }

    public void updateTxUsage(Double txUsage) {
        if(txUsage == null) {
            txUsage = 0.0;
        }
        this.txUsage = this.txUsage + txUsage;
    }

    public void clearAndSetTxUsage(Double txUsage) {
        if(txUsage == null) {
            txUsage = 0.0;
        }
        this.txUsage = txUsage;
    }

    public Double getRxUsage() {
        return rxUsage;
    }

    public void updateRxUsage(Double rxUsage) {
        if(rxUsage == null) {
            rxUsage = 0.0;
        }
        this.rxUsage = this.rxUsage + rxUsage;
    }

    public void clearAndSetRxUsage(Double rxUsage) {
        if(rxUsage == null) {
            rxUsage = 0.0;
        }
        this.rxUsage = rxUsage;
    }

    public Double getTotalUsage() {
        return txUsage + rxUsage;
    }

    /**
     * Creates the list on first read, then returns a read-only view over the live list, so later
     * adds show through to the caller.
     */
    public List<String> getConnectedAccessPoints() {
        if(connectedAccessPoints == null) {
            connectedAccessPoints = new ArrayList<>();
        }
        return Collections.unmodifiableList(connectedAccessPoints);
    }

    /**
     * Keeps the given reference as is, so later adds go into the caller's list; null brings back
     * lazy creation.
     */
    public void setConnectedAccessPoints(List<String> connectedAccessPoints) {
        this.connectedAccessPoints = connectedAccessPoints;
    }

    public void addAccessPointToWLanConfig(String accessPoint) {
        if(connectedAccessPoints == null) {
            connectedAccessPoints = new ArrayList<>();
        }
        connectedAccessPoints.add(accessPoint);
    }

    public void addAccessPointsToWLanConfig(List<String> accessPointList) {
        if(connectedAccessPoints == null) {
            connectedAccessPoints = new ArrayList<>();
        }
        connectedAccessPoints.addAll(accessPointList);
    }

    /**
     * Gives 0 without creating the list when none exists yet.
     */
    public int getConnectedAccessPointCount() {
        return  connectedAccessPoints == null ? 0 : connectedAccessPoints.size();
    }
}
