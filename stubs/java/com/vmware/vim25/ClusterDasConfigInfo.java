/*
 * Stands in for com.vmware.vim25.ClusterDasConfigInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterDasConfigInfo extends DynamicData {

    protected Boolean enabled;
    protected Boolean admissionControlEnabled;
    protected Integer failoverLevel;
    protected ClusterDasVmSettings defaultVmSettings;

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    public Boolean isAdmissionControlEnabled() {
        return admissionControlEnabled;
    }

    public Integer getFailoverLevel() {
        return failoverLevel;
    }

    public ClusterDasVmSettings getDefaultVmSettings() {
        return defaultVmSettings;
    }
}
