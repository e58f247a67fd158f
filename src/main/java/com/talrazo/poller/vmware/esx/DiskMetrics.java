package com.talrazo.poller.vmware.esx;

/**
 * Holds the Disk I/O Metrics of a particular VMWareESX disk (LUN)
 */
class DiskMetrics {

    /**
     * The values are boxed like the CPU and network metrics and stay null until a setter runs.
     */
    Long readRate;
    Long writeRate;
    Long readCount;
    Long writeCount;
    Long readLatency;
    Long writeLatency;
    Long commandsAborted;
    Long busResets;
    String diskName;

    public DiskMetrics(String diskName){
        this.diskName = diskName;
    }

    public String getDiskName() {
        return diskName;
    }

    public Long getReadRate() {
        return readRate;
    }

    public void setReadRate(Long readRate) {
        this.readRate = readRate;
    }

    public Long getWriteRate() {
        return writeRate;
    }

    public void setWriteRate(Long writeRate) {
        this.writeRate = writeRate;
    }

    public Long getReadCount() {
        return readCount;
    }

    public void setReadCount(Long readCount) {
        this.readCount = readCount;
    }

    public Long getWriteCount() {
        return writeCount;
    }

    public void setWriteCount(Long writeCount) {
        this.writeCount = writeCount;
    }

    public Long getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(Long readLatency) {
        this.readLatency = readLatency;
    }

    public Long getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(Long writeLatency) {
        this.writeLatency = writeLatency;
    }

    public Long getCommandsAborted() {
        return commandsAborted;
    }

    public void setCommandsAborted(Long commandsAborted) {
        this.commandsAborted = commandsAborted;
    }

    public Long getBusResets() {
        return busResets;
    }

    public void setBusResets(Long busResets) {
        this.busResets = busResets;
    }
}
