/*
 * Stands in for com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostDatastoreBrowserSearchResults {

    protected List<HostDatastoreBrowserSearchResults> hostDatastoreBrowserSearchResults;

    public List<HostDatastoreBrowserSearchResults> getHostDatastoreBrowserSearchResults() {
        if (hostDatastoreBrowserSearchResults == null) {
            hostDatastoreBrowserSearchResults = new ArrayList<>();
        }
        return hostDatastoreBrowserSearchResults;
    }
}
