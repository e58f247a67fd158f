/*
 * Stands in for com.vmware.vim25.VirtualMachineFileLayoutDiskLayout of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutDiskLayout extends DynamicData {

    protected List<String> diskFile;

    public List<String> getDiskFile() {
        if (diskFile == null) {
            diskFile = new ArrayList<>();
        }
        return diskFile;
    }
}
