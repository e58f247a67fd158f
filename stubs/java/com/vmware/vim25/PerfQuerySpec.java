/*
 * Stands in for com.vmware.vim25.PerfQuerySpec of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfQuerySpec extends DynamicData {

    protected ManagedObjectReference entity;
    protected Integer maxSample;
    protected List<PerfMetricId> metricId;
    protected Integer intervalId;
    protected String format;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public Integer getMaxSample() {
        return maxSample;
    }

    public void setMaxSample(Integer value) {
        this.maxSample = value;
    }

    public List<PerfMetricId> getMetricId() {
        if (metricId == null) {
            metricId = new ArrayList<>();
        }
        return metricId;
    }

    public Integer getIntervalId() {
        return intervalId;
    }

    public void setIntervalId(Integer value) {
        this.intervalId = value;
    }

    public void setFormat(String value) {
        this.format = value;
    }
}
