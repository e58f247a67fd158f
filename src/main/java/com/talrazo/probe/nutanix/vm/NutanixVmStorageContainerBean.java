package com.talrazo.probe.nutanix.vm;

/**
 * One storage container a VM uses, copied field by field into the formatter's StorageContainer. cid starts empty.
 */
public class NutanixVmStorageContainerBean {

	private String cid = "";
	private String name;
	private String uuid;
	private int replicationFactor;
	private int controllerIops;
	private boolean compression;
	private double capacity;
	private double usage;
	private double free;
	private double controllerIoBandwidth;
	private double controllerIoLatency;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getReplicationFactor() {
		return replicationFactor;
	}

	public void setReplicationFactor(int replicationFactor) {
		this.replicationFactor = replicationFactor;
	}

	public int getControllerIops() {
		return controllerIops;
	}

	public void setControllerIops(int controllerIops) {
		this.controllerIops = controllerIops;
	}

	public boolean isCompression() {
		return compression;
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	public double getCapacity() {
		return capacity;
	}

	public void setCapacity(double capacity) {
		this.capacity = capacity;
	}

	public double getUsage() {
		return usage;
	}

	public void setUsage(double usage) {
		this.usage = usage;
	}

	public double getFree() {
		return free;
	}

	public void setFree(double free) {
		this.free = free;
	}

	public double getControllerIoBandwidth() {
		return controllerIoBandwidth;
	}

	public void setControllerIoBandwidth(double controllerIoBandwidth) {
		this.controllerIoBandwidth = controllerIoBandwidth;
	}

	public double getControllerIoLatency() {
		return controllerIoLatency;
	}

	public void setControllerIoLatency(double controllerIoLatency) {
		this.controllerIoLatency = controllerIoLatency;
	}
}
