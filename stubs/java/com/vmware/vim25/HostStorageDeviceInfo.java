/*
 * Stands in for com.vmware.vim25.HostStorageDeviceInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostStorageDeviceInfo extends DynamicData {

    protected List<HostHostBusAdapter> hostBusAdapter;

    public List<HostHostBusAdapter> getHostBusAdapter() {
        if (hostBusAdapter == null) {
            hostBusAdapter = new ArrayList<>();
        }
        return hostBusAdapter;
    }
}
