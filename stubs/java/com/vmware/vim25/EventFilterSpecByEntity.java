/*
 * Stands in for com.vmware.vim25.EventFilterSpecByEntity of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class EventFilterSpecByEntity extends DynamicData {

    protected ManagedObjectReference entity;
    protected EventFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public EventFilterSpecRecursionOption getRecursion() {
        return recursion;
    }

    public void setRecursion(EventFilterSpecRecursionOption value) {
        this.recursion = value;
    }
}
