/*
 * Mutable holder that the data collector fills for one collection run and hands to the formatter,
 * which copies every field into its XML model. The ping map is keyed by each datacenter's pollerID
 * and holds one PingResponse per datacenter whose ping XML parsed into numeric values.
 */
package com.talrazo.poller.dashboard.datacollection;

import com.talrazo.poller.dashboard.models.PingResponse;

import java.util.HashMap;

public class PollerDashboardDCBean {
    private String mid;
    private String locid;
    private long ct;
    private String mt;
    private int availability; //Availability of the poller
    /**
     * The setter stores the caller's map itself, not a copy; format iterates it, so it must be set
     * before format runs or format throws a NullPointerException.
     */
    private HashMap<String, PingResponse> pingResponseList; //ping response of the datacenter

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
}
