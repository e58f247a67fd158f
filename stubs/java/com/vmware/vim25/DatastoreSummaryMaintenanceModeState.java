/*
 * Stands in for com.vmware.vim25.DatastoreSummaryMaintenanceModeState of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum DatastoreSummaryMaintenanceModeState {

    NORMAL("normal"),
    ENTERING_MAINTENANCE("enteringMaintenance"),
    IN_MAINTENANCE("inMaintenance");

    private final String value;

    DatastoreSummaryMaintenanceModeState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static DatastoreSummaryMaintenanceModeState fromValue(String v) {
        for (DatastoreSummaryMaintenanceModeState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
