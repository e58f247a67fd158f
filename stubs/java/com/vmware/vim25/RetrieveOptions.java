/*
 * Stands in for com.vmware.vim25.RetrieveOptions of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class RetrieveOptions extends DynamicData {

    protected Integer maxObjects;

    public Integer getMaxObjects() {
        return maxObjects;
    }
}
