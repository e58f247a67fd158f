/*
 * Stands in for com.vmware.vim25.ArrayOfClusterActionHistory of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterActionHistory {

    protected List<ClusterActionHistory> clusterActionHistory;

    public List<ClusterActionHistory> getClusterActionHistory() {
        if (clusterActionHistory == null) {
            clusterActionHistory = new ArrayList<>();
        }
        return clusterActionHistory;
    }
}
