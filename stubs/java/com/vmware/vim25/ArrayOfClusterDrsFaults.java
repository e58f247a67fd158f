/*
 * Stands in for com.vmware.vim25.ArrayOfClusterDrsFaults of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterDrsFaults {

    protected List<ClusterDrsFaults> clusterDrsFaults;

    public List<ClusterDrsFaults> getClusterDrsFaults() {
        if (clusterDrsFaults == null) {
            clusterDrsFaults = new ArrayList<>();
        }
        return clusterDrsFaults;
    }
}
