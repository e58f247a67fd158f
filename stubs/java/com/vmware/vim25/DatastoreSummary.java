/*
 * Stands in for com.vmware.vim25.DatastoreSummary of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class DatastoreSummary extends DynamicData {

    protected ManagedObjectReference datastore;
    protected String name;
    protected String url;
    protected long capacity;
    protected long freeSpace;
    protected boolean accessible;
    protected String type;
    protected String maintenanceMode;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUrl() {
        return url;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long value) {
        this.capacity = value;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long value) {
        this.freeSpace = value;
    }

    public void setAccessible(boolean value) {
        this.accessible = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setMaintenanceMode(String value) {
        this.maintenanceMode = value;
    }
}
