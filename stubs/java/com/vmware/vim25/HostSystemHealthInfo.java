/*
 * Stands in for com.vmware.vim25.HostSystemHealthInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostSystemHealthInfo extends DynamicData {

    protected List<HostNumericSensorInfo> numericSensorInfo;

    public List<HostNumericSensorInfo> getNumericSensorInfo() {
        if (numericSensorInfo == null) {
            numericSensorInfo = new ArrayList<>();
        }
        return numericSensorInfo;
    }
}
