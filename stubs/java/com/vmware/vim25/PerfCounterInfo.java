/*
 * Stands in for com.vmware.vim25.PerfCounterInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class PerfCounterInfo extends DynamicData {

    protected int key;
    protected ElementDescription nameInfo;
    protected ElementDescription groupInfo;
    protected PerfSummaryType rollupType;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public ElementDescription getNameInfo() {
        return nameInfo;
    }

    public void setNameInfo(ElementDescription value) {
        this.nameInfo = value;
    }

    public ElementDescription getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ElementDescription value) {
        this.groupInfo = value;
    }

    public PerfSummaryType getRollupType() {
        return rollupType;
    }

    public void setRollupType(PerfSummaryType value) {
        this.rollupType = value;
    }
}
