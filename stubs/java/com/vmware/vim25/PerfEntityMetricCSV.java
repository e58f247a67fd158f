/*
 * Stands in for com.vmware.vim25.PerfEntityMetricCSV of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfEntityMetricCSV extends PerfEntityMetricBase {

    protected String sampleInfoCSV;
    protected List<PerfMetricSeriesCSV> value;

    public String getSampleInfoCSV() {
        return sampleInfoCSV;
    }

    public void setSampleInfoCSV(String value) {
        this.sampleInfoCSV = value;
    }

    public List<PerfMetricSeriesCSV> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
