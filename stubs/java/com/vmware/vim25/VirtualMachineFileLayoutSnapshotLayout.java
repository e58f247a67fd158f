/*
 * Stands in for com.vmware.vim25.VirtualMachineFileLayoutSnapshotLayout of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutSnapshotLayout extends DynamicData {

    protected ManagedObjectReference key;
    protected List<String> snapshotFile;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference value) {
        this.key = value;
    }

    public List<String> getSnapshotFile() {
        if (snapshotFile == null) {
            snapshotFile = new ArrayList<>();
        }
        return snapshotFile;
    }
}
