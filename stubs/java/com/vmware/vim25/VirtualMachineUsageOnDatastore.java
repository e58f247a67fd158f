/*
 * Stands in for com.vmware.vim25.VirtualMachineUsageOnDatastore of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class VirtualMachineUsageOnDatastore extends DynamicData {

    protected ManagedObjectReference datastore;
    protected long committed;
    protected long uncommitted;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public long getCommitted() {
        return committed;
    }

    public long getUncommitted() {
        return uncommitted;
    }
}
