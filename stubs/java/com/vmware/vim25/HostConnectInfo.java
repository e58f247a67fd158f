/*
 * Stands in for com.vmware.vim25.HostConnectInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostConnectInfo extends DynamicData {

    protected HostListSummary host;
    protected List<VirtualMachineSummary> vm;
    protected List<HostDatastoreConnectInfo> datastore;

    public HostListSummary getHost() {
        return host;
    }

    public void setHost(HostListSummary value) {
        this.host = value;
    }

    public List<VirtualMachineSummary> getVm() {
        if (vm == null) {
            vm = new ArrayList<>();
        }
        return vm;
    }

    public List<HostDatastoreConnectInfo> getDatastore() {
        if (datastore == null) {
            datastore = new ArrayList<>();
        }
        return datastore;
    }
}
