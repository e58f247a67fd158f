package com.talrazo.poller.vmware.datastore;

import com.manageengine.eum.vservers.datastore.datacollection.DatastoreLUNMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Metrics of one datastore: identity, accessibility, space (GB), capabilities, its LUNs and the
 * virtual machines stored on it.
 */
public class DatastoreSDKMetrics {

	private int dataavailability = 0;
	private boolean datastoreAccessiability = false;
	private boolean maintenanceMode = false;
	private String name;
	private String type;
	private String dsUUID;
	private double freeSpace;
	private double capacity;
	private double freespacePercentage;
	private boolean dhsupport;
	private boolean nsssupport;
	private boolean thinprovisioning;
	private boolean iormsupport;
	private boolean rdmsupport;
	private final List<DatastoreLUNMetrics> datastoreLUNMetrics = new ArrayList<>();
	private final List<DatastoreSDKVirtualMachineMetrics> datastoreVMMetrics = new ArrayList<>();

	public int getDataavailability() {
		return dataavailability;
	}

	public void setDataavailability(int dataavailability) {
		this.dataavailability = dataavailability;
	}

	public boolean isDatastoreAccessiable() {
		return datastoreAccessiability;
	}

	public void setDatastoreAccessiability(boolean datastoreAccessiability) {
		this.datastoreAccessiability = datastoreAccessiability;
	}

	public boolean isMaintenanceMode() {
		return maintenanceMode;
	}

	public void setMaintenanceMode(boolean maintenanceMode) {
		this.maintenanceMode = maintenanceMode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDsUUID() {
		return dsUUID;
	}

	public void setDsUUID(String dsUUID) {
		this.dsUUID = dsUUID;
	}

	public double getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(float freeSpace) {
		this.freeSpace = freeSpace;
	}

	public double getCapacity() {
		return capacity;
	}

	public void setCapacity(float capacity) {
		this.capacity = capacity;
	}

	public double getFreespacePercentage() {
		return freespacePercentage;
	}

	public void setFreespacePercentage(double freespacePercentage) {
		this.freespacePercentage = freespacePercentage;
	}

	public boolean isDhsupport() {
		return dhsupport;
	}

	public void setDhsupport(boolean dhsupport) {
		this.dhsupport = dhsupport;
	}

	public boolean isNsssupport() {
		return nsssupport;
	}

	public void setNsssupport(boolean nsssupport) {
		this.nsssupport = nsssupport;
	}

	public boolean isThinprovisioning() {
		return thinprovisioning;
	}

	public void setThinprovisioning(boolean thinprovisioning) {
		this.thinprovisioning = thinprovisioning;
	}

	public boolean isIormsupport() {
		return iormsupport;
	}

	public void setIormsupport(boolean iormsupport) {
		this.iormsupport = iormsupport;
	}

	public boolean isRdmsupport() {
		return rdmsupport;
	}

	public void setRdmsupport(boolean rdmsupport) {
		this.rdmsupport = rdmsupport;
	}

	public List<DatastoreLUNMetrics> getDatastoreLUNMetrics() {
		return datastoreLUNMetrics;
	}

	public void addDatastoreLUNMetric(DatastoreLUNMetrics datastoreLUNMetric) {
		this.datastoreLUNMetrics.add(datastoreLUNMetric);
	}

	public List<DatastoreSDKVirtualMachineMetrics> getDatastoreVMMetrics() {
		return datastoreVMMetrics;
	}

	public void addDatastoreVMMetric(DatastoreSDKVirtualMachineMetrics datastoreVMMetric) {
		this.datastoreVMMetrics.add(datastoreVMMetric);
	}
}
