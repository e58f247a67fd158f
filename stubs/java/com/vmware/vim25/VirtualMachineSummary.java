/*
 * Stands in for com.vmware.vim25.VirtualMachineSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class VirtualMachineSummary extends DynamicData {

    protected VirtualMachineRuntimeInfo runtime;
    protected VirtualMachineConfigSummary config;
    protected ManagedEntityStatus overallStatus;

    public VirtualMachineRuntimeInfo getRuntime() {
        return runtime;
    }

    public VirtualMachineConfigSummary getConfig() {
        return config;
    }

    public void setConfig(VirtualMachineConfigSummary value) {
        this.config = value;
    }

    public ManagedEntityStatus getOverallStatus() {
        return overallStatus;
    }
}
