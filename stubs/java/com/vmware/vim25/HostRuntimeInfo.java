/*
 * Stands in for com.vmware.vim25.HostRuntimeInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostRuntimeInfo extends DynamicData {

    protected HostSystemConnectionState connectionState;
    protected HostSystemPowerState powerState;
    protected boolean inMaintenanceMode;
    protected HealthSystemRuntime healthSystemRuntime;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState value) {
        this.connectionState = value;
    }

    public HostSystemPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(HostSystemPowerState value) {
        this.powerState = value;
    }

    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean value) {
        this.inMaintenanceMode = value;
    }

    public HealthSystemRuntime getHealthSystemRuntime() {
        return healthSystemRuntime;
    }
}
