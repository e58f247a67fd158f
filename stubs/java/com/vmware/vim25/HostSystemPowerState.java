/*
 * Stands in for com.vmware.vim25.HostSystemPowerState of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum HostSystemPowerState {

    POWERED_ON("poweredOn"),
    POWERED_OFF("poweredOff"),
    STAND_BY("standBy"),
    UNKNOWN("unknown");

    private final String value;

    HostSystemPowerState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static HostSystemPowerState fromValue(String v) {
        for (HostSystemPowerState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
