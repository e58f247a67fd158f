/*
 * Composite map key pairing a monitor type with a monitor key string; equality and hash cover both
 * fields, so the same key under VCENTER and VMWAREESX stays distinct.
 */
package com.talrazo.poller.vmware.discovery;

import java.util.Objects;

class DiscoveryMonitorKey {


    private VMwareBatchDiscovery.MONITOR_TYPES monitorType;


    private String monitorKey;

    public DiscoveryMonitorKey(VMwareBatchDiscovery.MONITOR_TYPES monitorType, String monitorKey) {
        this.monitorType = monitorType;
        this.monitorKey = monitorKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        DiscoveryMonitorKey discoveryMonitorKey = (DiscoveryMonitorKey) object;
        return (this.monitorKey.equals(discoveryMonitorKey.monitorKey)) &&
                (this.monitorType.equals(discoveryMonitorKey.monitorType));
    }

    @Override
    public int hashCode() {
        return Objects.hash(monitorType, monitorKey);
    }

    @Override
    public String toString() {
        // This type-dash-key form doubles as the batch discovery file name, which is parsed back
        // by splitting at the first dash.
        return this.monitorType + String.valueOf('-') + this.monitorKey;
    }
}
