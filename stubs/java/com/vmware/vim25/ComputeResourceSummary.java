/*
 * Stands in for com.vmware.vim25.ComputeResourceSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ComputeResourceSummary extends DynamicData {

    protected int totalCpu;
    protected long totalMemory;
    protected short numCpuCores;
    protected short numCpuThreads;
    protected int effectiveCpu;
    protected long effectiveMemory;
    protected int numHosts;
    protected int numEffectiveHosts;

    public int getTotalCpu() {
        return totalCpu;
    }

    public void setTotalCpu(int value) {
        this.totalCpu = value;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long value) {
        this.totalMemory = value;
    }

    public short getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(short value) {
        this.numCpuCores = value;
    }

    public short getNumCpuThreads() {
        return numCpuThreads;
    }

    public int getEffectiveCpu() {
        return effectiveCpu;
    }

    public long getEffectiveMemory() {
        return effectiveMemory;
    }

    public void setEffectiveMemory(long value) {
        this.effectiveMemory = value;
    }

    public int getNumHosts() {
        return numHosts;
    }

    public int getNumEffectiveHosts() {
        return numEffectiveHosts;
    }
}
