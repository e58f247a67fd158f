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

    public void setSystemInfo(HostSystemInfo value) {
        this.systemInfo = value;
    }

    public HostCpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(HostCpuInfo value) {
        this.cpuInfo = value;
    }

    public HostBIOSInfo getBiosInfo() {
        return biosInfo;
    }

    public void setBiosInfo(HostBIOSInfo value) {
        this.biosInfo = value;
    }

    public List<HostPciDevice> getPciDevice() {
        if (pciDevice == null) {
            pciDevice = new ArrayList<>();
        }
        return pciDevice;
    }
}
