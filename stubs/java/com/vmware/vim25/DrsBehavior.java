/*
 * Stands in for com.vmware.vim25.DrsBehavior of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum DrsBehavior {

    MANUAL("manual"),
    PARTIALLY_AUTOMATED("partiallyAutomated"),
    FULLY_AUTOMATED("fullyAutomated");

    private final String value;

    DrsBehavior(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static DrsBehavior fromValue(String v) {
        for (DrsBehavior c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
