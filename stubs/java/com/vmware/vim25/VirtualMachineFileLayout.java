/*
 * Stands in for com.vmware.vim25.VirtualMachineFileLayout of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayout extends DynamicData {

    protected List<String> logFile;
    protected List<VirtualMachineFileLayoutDiskLayout> disk;
    protected List<VirtualMachineFileLayoutSnapshotLayout> snapshot;
    protected String swapFile;

    public List<String> getLogFile() {
        if (logFile == null) {
            logFile = new ArrayList<>();
        }
        return logFile;
    }

    public List<VirtualMachineFileLayoutDiskLayout> getDisk() {
        if (disk == null) {
            disk = new ArrayList<>();
        }
        return disk;
    }

    public List<VirtualMachineFileLayoutSnapshotLayout> getSnapshot() {
        if (snapshot == null) {
            snapshot = new ArrayList<>();
        }
        return snapshot;
    }

    public String getSwapFile() {
        return swapFile;
    }
}
