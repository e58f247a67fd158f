/*
 * Stands in for com.vmware.vim25.ResourceAllocationInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ResourceAllocationInfo extends DynamicData {

    protected Long limit;

    public Long getLimit() {
        return limit;
    }
}
