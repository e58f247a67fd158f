package com.talrazo.poller.vmware.snapshots;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot totals of one datastore (space in GB) with the per virtual machine totals and every
 * snapshot found.
 */
public class SnapshotsMetrics {

	private String datastoreName;
	private float datastoreFreespace;
	private float datastoreCapacity;
	private boolean dataAvailabilty = false;
	private int snapshotCount;
	private double snapshotsSize;
	private final Map<String, String> snapshotsChildParentMapper = new LinkedHashMap<>();
	private final List<SnapshotVMMetrics> vmSnapshotDetails = new ArrayList<>();
	private final List<IndividualSnapshotMetrics> individualSnapshotDetails = new ArrayList<>();

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public float getDatastoreFreespace() {
		return datastoreFreespace;
	}

	public void setDatastoreFreespace(float datastoreFreespace) {
		this.datastoreFreespace = datastoreFreespace;
	}

	public float getDatastoreCapacity() {
		return datastoreCapacity;
	}

	public void setDatastoreCapacity(float datastoreCapacity) {
		this.datastoreCapacity = datastoreCapacity;
	}

	public boolean isDataAvailabilty() {
		return dataAvailabilty;
	}

	public void setDataAvailabilty(boolean dataAvailabilty) {
		this.dataAvailabilty = dataAvailabilty;
	}

	public int getSnapshotCount() {
		return snapshotCount;
	}

	public void addSnapshotCount(int count) {
		this.snapshotCount += count;
	}

	public double getSnapshotsSize() {
		return snapshotsSize;
	}

	public void addSnapshotsSize(double size) {
		this.snapshotsSize += size;
	}

	public Map<String, String> getSnapshotsChildParentMapper() {
		return snapshotsChildParentMapper;
	}

	public void addSnapshotsChildParentMapper(Map<String, String> childParentMapper) {
		this.snapshotsChildParentMapper.putAll(childParentMapper);
	}

	public List<SnapshotVMMetrics> getVmSnapshotDetails() {
		return vmSnapshotDetails;
	}

	public void addVmSnapshotDetails(SnapshotVMMetrics vmSnapshotDetails) {
		this.vmSnapshotDetails.add(vmSnapshotDetails);
	}

	public List<IndividualSnapshotMetrics> getIndividualSnapshotDetails() {
		return individualSnapshotDetails;
	}

	public void addIndividualSnapshotDetails(IndividualSnapshotMetrics snapshotDetails) {
		this.individualSnapshotDetails.add(snapshotDetails);
	}
}
