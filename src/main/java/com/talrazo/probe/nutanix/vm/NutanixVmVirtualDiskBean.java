/*
 * Mutable holder for one virtual disk's identity, flash-mode flag, capacity and controller I/O
 * figures. It is filled through its setters and read field by field by the formatter's format
 * method into a VirtualDisk element.
 */
package com.talrazo.probe.nutanix.vm;

public class NutanixVmVirtualDiskBean {
	private String cid;
	private String disk;
	private String uuid;
	private boolean flashMode;
	private double capacity;
	private double usedSpace;
	private double freeSpace;
	private double controllerIoBandwidth;
	private double controllerIoLatency;
	/**
	 * controllerIops is an int while the read and write IOPS are doubles, so the three reach the
	 * XML with different numeric types.
	 */
	private int controllerIops;
	private double controllerReadIops;
	private double controllerWriteIops;

	/**
	 * Only cid gets a non-null default. disk and uuid start null, so if they are never set the
	 * formatter omits those attributes, while cid is still written. Numeric fields start at 0 and
	 * flashMode at false.
	 */
	public NutanixVmVirtualDiskBean() {
		cid = "";
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getDisk() {
		return disk;
	}

	public void setDisk(String disk) {
		this.disk = disk;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Primitive boolean, so an unset flag reads as false and the formatter's Boolean copy is never
	 * null.
	 */
	public boolean isFlashMode() {
		return flashMode;
	}

	public void setFlashMode(boolean flashMode) {
		this.flashMode = flashMode;
	}

	public double getCapacity() {
		return capacity;
	}

	public double getUsedSpace() {
		return usedSpace;
	}

	public void setUsedSpace(double used) {
		this.usedSpace = used;
	}

	public double getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(double free) {
		this.freeSpace = free;
	}

	public void setCapacity(double capacity) {
		this.capacity = capacity;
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

	public int getControllerIops() {
		return controllerIops;
	}

	public void setControllerIops(int controllerIops) {
		this.controllerIops = controllerIops;
	}

	public double getControllerReadIops() {
		return controllerReadIops;
	}

	public void setControllerReadIops(double controllerReadIops) {
		this.controllerReadIops = controllerReadIops;
	}

	public double getControllerWriteIops() {
		return controllerWriteIops;
	}

	public void setControllerWriteIops(double controllerWriteIops) {
		this.controllerWriteIops = controllerWriteIops;
	}
}
