/*
 * Carries one poller-latency run from the collector to the formatter. The collector fills the
 * identifying fields and the per-poller ping results through the setters, and the formatter reads
 * them back to build the XML.
 */
package com.talrazo.poller.latency.datacollection;

import com.talrazo.poller.dashboard.models.PingResponse;

import java.util.HashMap;

public class PollerLatencyDCBean {
    private String mid;
    private String locid;
    private long ct;
    private String mt;
    private int availability;
    /**
     * Boxed Boolean, so it stays null until setDiscovery runs; startDatacollection sets it on
     * every call before formatting.
     */
    private Boolean discovery;
    /**
     * Ping results keyed by the pollerID of each config entry, so a second entry with the same
     * pollerID replaces the first.
     */
    private HashMap<String, PingResponse> pingResponseList;

    public HashMap<String, PingResponse> getPingResponseList() {
        return pingResponseList;
    }

    public void setPingResponseList(HashMap<String, PingResponse> pingResponseList) {
        this.pingResponseList = pingResponseList;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public Boolean getDiscovery() {
        return discovery;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }
}
