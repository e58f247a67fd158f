/*
 * Stands in for com.vmware.vim25.HostDatastoreConnectInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostDatastoreConnectInfo extends DynamicData {

    protected DatastoreSummary summary;

    public DatastoreSummary getSummary() {
        return summary;
    }

    public void setSummary(DatastoreSummary value) {
        this.summary = value;
    }
}
