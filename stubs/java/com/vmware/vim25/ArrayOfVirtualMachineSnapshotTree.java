/*
 * Stands in for com.vmware.vim25.ArrayOfVirtualMachineSnapshotTree of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineSnapshotTree {

    protected List<VirtualMachineSnapshotTree> virtualMachineSnapshotTree;

    public List<VirtualMachineSnapshotTree> getVirtualMachineSnapshotTree() {
        if (virtualMachineSnapshotTree == null) {
            virtualMachineSnapshotTree = new ArrayList<>();
        }
        return virtualMachineSnapshotTree;
    }
}
