/*
 * Stands in for com.vmware.vim25.ResourceAllocationInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ResourceAllocationInfo extends DynamicData {

    protected Long reservation;
    protected Long limit;

    public Long getReservation() {
        return reservation;
    }

    public void setReservation(Long value) {
        this.reservation = value;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long value) {
        this.limit = value;
    }
}
