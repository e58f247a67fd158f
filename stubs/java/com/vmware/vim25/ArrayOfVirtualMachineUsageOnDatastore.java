/*
 * Stands in for com.vmware.vim25.ArrayOfVirtualMachineUsageOnDatastore of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineUsageOnDatastore {

    protected List<VirtualMachineUsageOnDatastore> virtualMachineUsageOnDatastore;

    public List<VirtualMachineUsageOnDatastore> getVirtualMachineUsageOnDatastore() {
        if (virtualMachineUsageOnDatastore == null) {
            virtualMachineUsageOnDatastore = new ArrayList<>();
        }
        return virtualMachineUsageOnDatastore;
    }
}
