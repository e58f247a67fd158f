/*
 * Stands in for com.vmware.vim25.HostListSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostListSummary extends DynamicData {

    protected HostListSummaryConfigSummary config;

    public HostListSummaryConfigSummary getConfig() {
        return config;
    }

    public void setConfig(HostListSummaryConfigSummary value) {
        this.config = value;
    }
}
