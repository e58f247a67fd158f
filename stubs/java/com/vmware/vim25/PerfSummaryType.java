/*
 * Stands in for com.vmware.vim25.PerfSummaryType of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum PerfSummaryType {

    AVERAGE("average"),
    MAXIMUM("maximum"),
    MINIMUM("minimum"),
    LATEST("latest"),
    SUMMATION("summation"),
    NONE("none");

    private final String value;

    PerfSummaryType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static PerfSummaryType fromValue(String v) {
        for (PerfSummaryType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
