/*
 * Stands in for com.vmware.vim25.TaskFilterSpecTimeOption of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum TaskFilterSpecTimeOption {

    QUEUED_TIME("queuedTime"),
    STARTED_TIME("startedTime"),
    COMPLETED_TIME("completedTime");

    private final String value;

    TaskFilterSpecTimeOption(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static TaskFilterSpecTimeOption fromValue(String v) {
        for (TaskFilterSpecTimeOption c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
