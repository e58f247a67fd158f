/*
 * Holds one network's metric values under the name passed to the constructor. Every other field is
 * filled through its setter and read back through its getter, with no checks or conversions in
 * between.
 */
package com.talrazo.poller.vmware.virtualmachine;

class NetworkMetrics {

    String networkName;
    /**
     * The four rate fields and linkSpeed are boxed Longs, so they read as null until a setter
     * stores a value.
     */
    Long dataTransmittedRate;
    Long dataReceivedRate;
    Long packetstransmittedRate;
    Long packetsReceivedRate;
    /**
     * Starts at 2, and connectionState starts at 0, so these getters return those values when no
     * setter has run.
     */
    int dupluxConfig = 2;
    Long linkSpeed;
    int connectionState = 0;

    /**
     * Only the name is set here, and it has no setter.
     */
    public NetworkMetrics(String networkName){
        this.networkName = networkName;
    }

    public Long getDataTransmittedRate() {
        return dataTransmittedRate;
    }

    public void setDataTransmittedRate(Long dataTransmittedRate) {
        this.dataTransmittedRate = dataTransmittedRate;
    }

    public Long getDataReceivedRate() {
        return dataReceivedRate;
    }

    public void setDataReceivedRate(Long dataReceivedRate) {
        this.dataReceivedRate = dataReceivedRate;
    }

    public Long getPacketstransmittedRate() {
        return packetstransmittedRate;
    }

    public void setPacketstransmittedRate(Long packetstransmittedRate) {
        this.packetstransmittedRate = packetstransmittedRate;
    }

    public Long getPacketsReceivedRate() {
        return packetsReceivedRate;
    }

    public void setPacketsReceivedRate(Long packetsReceivedRate) {
        this.packetsReceivedRate = packetsReceivedRate;
    }

    public int getDupluxConfig() {
        return dupluxConfig;
    }

    public void setDupluxConfig(int dupluxConfig) {
        this.dupluxConfig = dupluxConfig;
    }

    public Long getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(Long linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
