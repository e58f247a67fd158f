/*
 * Stands in for com.vmware.vim25.EventFilterSpec of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class EventFilterSpec extends DynamicData {

    protected EventFilterSpecByEntity entity;
    protected EventFilterSpecByTime time;

    public EventFilterSpecByEntity getEntity() {
        return entity;
    }

    public void setEntity(EventFilterSpecByEntity value) {
        this.entity = value;
    }

    public EventFilterSpecByTime getTime() {
        return time;
    }

    public void setTime(EventFilterSpecByTime value) {
        this.time = value;
    }
}
