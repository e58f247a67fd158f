/*
 * Stands in for com.vmware.vim25.ServiceContent of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ServiceContent extends DynamicData {

    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    protected ManagedObjectReference viewManager;
    protected ManagedObjectReference sessionManager;
    protected ManagedObjectReference perfManager;
    protected ManagedObjectReference eventManager;
    protected ManagedObjectReference taskManager;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public ManagedObjectReference getPerfManager() {
        return perfManager;
    }

    public ManagedObjectReference getEventManager() {
        return eventManager;
    }

    public ManagedObjectReference getTaskManager() {
        return taskManager;
    }
}
