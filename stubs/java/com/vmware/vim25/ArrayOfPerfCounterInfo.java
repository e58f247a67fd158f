/*
 * Stands in for com.vmware.vim25.ArrayOfPerfCounterInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPerfCounterInfo {

    protected List<PerfCounterInfo> perfCounterInfo;

    public List<PerfCounterInfo> getPerfCounterInfo() {
        if (perfCounterInfo == null) {
            perfCounterInfo = new ArrayList<>();
        }
        return perfCounterInfo;
    }
}
