/*
 * Stands in for com.vmware.vim25.HostSystemConnectionState of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum HostSystemConnectionState {

    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    NOT_RESPONDING("notResponding");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static HostSystemConnectionState fromValue(String v) {
        for (HostSystemConnectionState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
