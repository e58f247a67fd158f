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

    public long getCurrentReading() {
        return currentReading;
    }

    public int getUnitModifier() {
        return unitModifier;
    }

    public String getBaseUnits() {
        return baseUnits;
    }

    public String getRateUnits() {
        return rateUnits;
    }

    public String getSensorType() {
        return sensorType;
    }

    public void setSensorType(String value) {
        this.sensorType = value;
    }
}
