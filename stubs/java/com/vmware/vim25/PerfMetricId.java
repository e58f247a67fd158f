/*
 * Stands in for com.vmware.vim25.PerfMetricId of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PerfMetricId extends DynamicData {

    protected int counterId;
    protected String instance;

    public int getCounterId() {
        return counterId;
    }

    public void setCounterId(int value) {
        this.counterId = value;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String value) {
        this.instance = value;
    }
}
