/*
 * Stands in for com.vmware.vim25.HostVmfsVolume of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostVmfsVolume extends DynamicData {

    protected String name;
    protected List<HostScsiDiskPartition> extent;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<HostScsiDiskPartition> getExtent() {
        if (extent == null) {
            extent = new ArrayList<>();
        }
        return extent;
    }
}
