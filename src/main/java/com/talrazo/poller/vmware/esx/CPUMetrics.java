/*
 * Mutable holder for one CPU core's utilization and idle time, named by core at construction.
 */
package com.talrazo.poller.vmware.esx;

/**
 * Holds the CPU Metrics of a particular VMWareESX
 */
class CPUMetrics {

    /**
     * The boxed Longs stay null until their setter runs; the fields are package-private, so
     * same-package code may read them directly.
     */
    Long cpuUtilization;
    Long cpuIdleTime;
    String coreName;


    public CPUMetrics(String coreName){
        this.coreName = coreName;
    }

    public Long getCpuUtilization() {
        return cpuUtilization;
    }

    public void setCpuUtilization(Long cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
    }

    public Long getCpuIdleTime() {
        return cpuIdleTime;
    }

    public void setCpuIdleTime(Long cpuIdleTime) {
        this.cpuIdleTime = cpuIdleTime;
    }

    public String getCoreName() {
        return coreName;
    }

}
