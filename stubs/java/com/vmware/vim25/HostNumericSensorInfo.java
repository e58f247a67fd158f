/*
 * Stands in for com.vmware.vim25.HostNumericSensorInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

public class HostNumericSensorInfo extends DynamicData {

    protected String name;
    protected ElementDescription healthState;
    protected long currentReading;
    protected int unitModifier;
    protected String baseUnits;
    protected String rateUnits;
    protected String sensorType;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ElementDescription getHealthState() {
        return healthState;
    }

    public void setHealthState(ElementDescription value) {
        this.healthState = value;
    }

    public long getCurrentReading() {
        return currentReading;
    }

    public void setCurrentReading(long value) {
        this.currentReading = value;
    }

    public int getUnitModifier() {
        return unitModifier;
    }

    public void setUnitModifier(int value) {
        this.unitModifier = value;
    }

    public String getBaseUnits() {
        return baseUnits;
    }

    public void setBaseUnits(String value) {
        this.baseUnits = value;
    }

    public String getRateUnits() {
        return rateUnits;
    }

    public void setRateUnits(String value) {
        this.rateUnits = value;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String value) {
        this.sensorType = value;
    }
}
