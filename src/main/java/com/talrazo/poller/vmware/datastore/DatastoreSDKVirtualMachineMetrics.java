package com.talrazo.poller.vmware.datastore;

import com.vmware.vim25.ManagedObjectReference;

/**
 * Space, I/O and latency of one virtual machine on a datastore, with the host it was reached through.
 */
public class DatastoreSDKVirtualMachineMetrics {

	private ManagedObjectReference mor;
	private String uuid;
	private String vmName;
	private double readLatency;
	private double writeLatency;
	private double readRate;
	private double writeRate;
	private double readRequestsPerSecond;
	private double writeRequestsPerSecond;
	private double spaceAlloted;
	private double spaceOccupied;
	private double spaceAvailable;
	private String userName;
	private String esxHostAddress;
	private String port;
	private String password;

	public ManagedObjectReference getMor() {
		return mor;
	}

	public void setMor(ManagedObjectReference mor) {
		this.mor = mor;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public double getReadLatency() {
		return readLatency;
	}

	public void setReadLatency(double readLatency) {
		this.readLatency = readLatency;
	}

	public double getWriteLatency() {
		return writeLatency;
	}

	public void setWriteLatency(double writeLatency) {
		this.writeLatency = writeLatency;
	}

	public double getReadRate() {
		return readRate;
	}

	public void setReadRate(double readRate) {
		this.readRate = readRate;
	}

	public double getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(double writeRate) {
		this.writeRate = writeRate;
	}

	public double getReadRequestsPerSecond() {
		return readRequestsPerSecond;
	}

	public void setReadRequestsPerSecond(double readRequestsPerSecond) {
		this.readRequestsPerSecond = readRequestsPerSecond;
	}

	public double getWriteRequestsPerSecond() {
		return writeRequestsPerSecond;
	}

	public void setWriteRequestsPerSecond(double writeRequestsPerSecond) {
		this.writeRequestsPerSecond = writeRequestsPerSecond;
	}

	public double getSpaceAlloted() {
		return spaceAlloted;
	}

	public void setSpaceAlloted(double spaceAlloted) {
		this.spaceAlloted = spaceAlloted;
	}

	public double getSpaceOccupied() {
		return spaceOccupied;
	}

	public void setSpaceOccupied(double spaceOccupied) {
		this.spaceOccupied = spaceOccupied;
	}

	public double getSpaceAvailable() {
		return spaceAvailable;
	}

	public void setSpaceAvailable(double spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEsxHostAddress() {
		return esxHostAddress;
	}

	public void setEsxHostAddress(String esxHostAddress) {
		this.esxHostAddress = esxHostAddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
