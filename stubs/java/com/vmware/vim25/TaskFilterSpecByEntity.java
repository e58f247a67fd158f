/*
 * Stands in for com.vmware.vim25.TaskFilterSpecByEntity of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class TaskFilterSpecByEntity extends DynamicData {

    protected ManagedObjectReference entity;
    protected TaskFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public TaskFilterSpecRecursionOption getRecursion() {
        return recursion;
    }

    public void setRecursion(TaskFilterSpecRecursionOption value) {
        this.recursion = value;
    }
}
