/*
 * Mutable holder for one network's transfer rates, packet rates, duplex setting, link speed and
 * connection state, named at construction.
 */
package com.talrazo.poller.vmware.esx;

/**
 * Holds the Network Metrics of a particular VMWareESX
 */
class NetworkMetrics {

    /**
     * Set only by the constructor and has no getter; same-package code reads this package-private
     * field directly.
     */
    String networkName;

    /**
     * Rate and speed values are boxed and stay null until set, so readers must handle a missing
     * reading.
     */
    Long dataTransmittedRate;
    Long dataReceivedRate;
    Long packetstransmittedRate;
    Long packetsReceivedRate;
    /**
     * Starts at 2 rather than 0; this class gives the value no meaning and only stores and returns
     * it.
     */
    int dupluxConfig=2;
    Long linkSpeed;
    /**
     * Defaults to 0 until setConnectionState is called.
     */
    int connectionState=0;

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
