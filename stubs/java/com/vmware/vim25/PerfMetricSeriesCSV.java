/*
 * Stands in for com.vmware.vim25.PerfMetricSeriesCSV of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PerfMetricSeriesCSV extends PerfMetricSeries {

    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
