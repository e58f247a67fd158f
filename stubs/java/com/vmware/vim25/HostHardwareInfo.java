/*
 * Stands in for com.vmware.vim25.HostHardwareInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostHardwareInfo extends DynamicData {

    protected HostSystemInfo systemInfo;
    protected HostCpuInfo cpuInfo;
    protected HostBIOSInfo biosInfo;
    protected List<HostPciDevice> pciDevice;

    public HostSystemInfo getSystemInfo() {
        return systemInfo;
    }

    public HostCpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public HostBIOSInfo getBiosInfo() {
        return biosInfo;
    }

    public List<HostPciDevice> getPciDevice() {
        if (pciDevice == null) {
            pciDevice = new ArrayList<>();
        }
        return pciDevice;
    }
}
