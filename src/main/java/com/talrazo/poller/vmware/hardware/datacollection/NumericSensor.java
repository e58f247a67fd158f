package com.talrazo.poller.vmware.hardware.datacollection;

/**
 * One hardware health sensor of an ESXi host. The status is the vSphere health key (green, yellow, red, unknown).
 */
public class NumericSensor {

	private String sensorName;
	private double sensorReading;
	private String sensorStatus;
	private String sensorType;
	private String sensorUnits;
	private String summary;

	public String getSensorName() {
		return sensorName;
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public double getSensorReading() {
		return sensorReading;
	}

	public void setSensorReading(double sensorReading) {
		this.sensorReading = sensorReading;
	}

	public String getSensorStatus() {
		return sensorStatus;
	}

	public void setSensorStatus(String sensorStatus) {
		this.sensorStatus = sensorStatus;
	}

	public String getSensorType() {
		return sensorType;
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}

	public String getSensorUnits() {
		return sensorUnits;
	}

	public void setSensorUnits(String sensorUnits) {
		this.sensorUnits = sensorUnits;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
