package com.talrazo.poller.vmware.hardware.datacollection;

/**
 * One host bus adapter (storage controller) of an ESXi host.
 */
public class ESXBusAdapters {

	private String busName;
	private String busDriver;
	private String connectedPCIDevice;
	private String busStatus;

	public String getBusName() {
		return busName;
	}

	public void setBusName(String busName) {
		this.busName = busName;
	}

	public String getBusDriver() {
		return busDriver;
	}

	public void setBusDriver(String busDriver) {
		this.busDriver = busDriver;
	}

	public String getConnectedPCIDevice() {
		return connectedPCIDevice;
	}

	public void setConnectedPCIDevice(String connectedPCIDevice) {
		this.connectedPCIDevice = connectedPCIDevice;
	}

	public String getBusStatus() {
		return busStatus;
	}

	public void setBusStatus(String busStatus) {
		this.busStatus = busStatus;
	}
}
