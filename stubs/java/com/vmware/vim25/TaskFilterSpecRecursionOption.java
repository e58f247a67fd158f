/*
 * Stands in for com.vmware.vim25.TaskFilterSpecRecursionOption of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public enum TaskFilterSpecRecursionOption {

    SELF("self"),
    CHILDREN("children"),
    ALL("all");

    private final String value;

    TaskFilterSpecRecursionOption(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static TaskFilterSpecRecursionOption fromValue(String v) {
        for (TaskFilterSpecRecursionOption c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
