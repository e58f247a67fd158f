/*
 * Stands in for com.vmware.vim25.VmEventArgument of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class VmEventArgument extends DynamicData {

    protected String name;
    protected ManagedObjectReference vm;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ManagedObjectReference getVm() {
        return vm;
    }
}
