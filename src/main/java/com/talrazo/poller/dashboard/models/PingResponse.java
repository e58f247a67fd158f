/*
 * Immutable ping result for one datacenter. The collector builds it from the parsed ping XML, and
 * the formatter reads it, writing availability as status and childKey as cid.
 */
package com.talrazo.poller.dashboard.models;

public class PingResponse {
    private int availability; //0 or 1
    /**
     * The RTT values are boxed, but the collector passes parsed doubles, so they are non-null when
     * created there.
     */
    private Double minimumRTT; //1500.00 or 70.20
    private Double maximumRTT;
    private Double averageRTT;
    /**
     * Truncated to a whole number by the collector, and set to 100 when the reply value cannot be
     * parsed.
     */
    private int packetLoss; //100,99
    private String childKey;
    private String name;

    /**
     * The arguments put name before childKey, the reverse of the field order; swapping the two
     * strings at a call site compiles without error and mixes them up.
     */
    public PingResponse(int availability, Double minimumRTT, Double maximumRTT, Double averageRTT, int packetLoss, String name, String childKey) {
        this.availability = availability;
        this.minimumRTT = minimumRTT;
        this.maximumRTT = maximumRTT;
        this.averageRTT = averageRTT;
        this.packetLoss = packetLoss;
        this.childKey = childKey;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getChildKey() {
        return childKey;
    }

    public int getAvailability() {
        return availability;
    }

    public Double getMinimumRTT() {
        return this.minimumRTT;
    }

    public Double getMaximumRTT() {
        return this.maximumRTT;
    }

    public Double getAverageRTT() {
        return this.averageRTT;
    }

    public int getPacketLoss() {
        return this.packetLoss;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("availability:").append(this.availability).append("\n")
                .append("minimumRTT:").append(this.minimumRTT).append("\n")
                .append("maximumRTT:").append(this.maximumRTT).append("\n")
                .append("averageRTT:").append(this.averageRTT).append("\n")
                .append("packetLoss:").append(this.packetLoss).append("\n");
        return buffer.toString();
    }
}
