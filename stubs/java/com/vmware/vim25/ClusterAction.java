/*
 * Stands in for com.vmware.vim25.ClusterAction of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class ClusterAction extends DynamicData {

    protected String type;
    protected ManagedObjectReference target;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public ManagedObjectReference getTarget() {
        return target;
    }
}
