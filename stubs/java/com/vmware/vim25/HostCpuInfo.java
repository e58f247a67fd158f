/*
 * Stands in for com.vmware.vim25.HostCpuInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostCpuInfo extends DynamicData {

    protected short numCpuPackages;
    protected short numCpuCores;
    protected short numCpuThreads;

    public short getNumCpuPackages() {
        return numCpuPackages;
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
}
