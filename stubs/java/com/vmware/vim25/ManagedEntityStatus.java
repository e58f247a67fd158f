/*
 * Stands in for com.vmware.vim25.ManagedEntityStatus of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum ManagedEntityStatus {

    GRAY("gray"),
    GREEN("green"),
    YELLOW("yellow"),
    RED("red");

    private final String value;

    ManagedEntityStatus(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ManagedEntityStatus fromValue(String v) {
        for (ManagedEntityStatus c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
