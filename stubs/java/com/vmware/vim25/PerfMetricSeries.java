/*
 * Stands in for com.vmware.vim25.PerfMetricSeries of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PerfMetricSeries extends DynamicData {

    protected PerfMetricId id;

    public PerfMetricId getId() {
        return id;
    }

    public void setId(PerfMetricId value) {
        this.id = value;
    }
}
