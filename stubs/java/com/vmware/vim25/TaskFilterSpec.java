/*
 * Stands in for com.vmware.vim25.TaskFilterSpec of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class TaskFilterSpec extends DynamicData {

    protected TaskFilterSpecByEntity entity;
    protected TaskFilterSpecByTime time;

    public TaskFilterSpecByEntity getEntity() {
        return entity;
    }

    public void setEntity(TaskFilterSpecByEntity value) {
        this.entity = value;
    }

    public TaskFilterSpecByTime getTime() {
        return time;
    }

    public void setTime(TaskFilterSpecByTime value) {
        this.time = value;
    }
}
