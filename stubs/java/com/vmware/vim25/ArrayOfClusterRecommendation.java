/*
 * Stands in for com.vmware.vim25.ArrayOfClusterRecommendation of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfClusterRecommendation {

    protected List<ClusterRecommendation> clusterRecommendation;

    public List<ClusterRecommendation> getClusterRecommendation() {
        if (clusterRecommendation == null) {
            clusterRecommendation = new ArrayList<>();
        }
        return clusterRecommendation;
    }
}
