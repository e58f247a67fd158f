/*
 * Stands in for com.vmware.vim25.ClusterDrsConfigInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterDrsConfigInfo extends DynamicData {

    protected Boolean enabled;
    protected Boolean enableVmBehaviorOverrides;
    protected DrsBehavior defaultVmBehavior;
    protected Integer vmotionRate;

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    public Boolean isEnableVmBehaviorOverrides() {
        return enableVmBehaviorOverrides;
    }

    public DrsBehavior getDefaultVmBehavior() {
        return defaultVmBehavior;
    }

    public Integer getVmotionRate() {
        return vmotionRate;
    }
}
