package com.talrazo.poller.vmware.snapshots;

/**
 * One snapshot of a virtual machine on the datastore (age in days, size in GB).
 */
public class IndividualSnapshotMetrics {

	private int age;
	private String connectedVM;
	private String connectedVMUUID;
	private Long createdTime;
	private String morId;
	private String parentMorId;
	private String snapshotDescription;
	private String snapshotName;
	private Double snapshotSize;

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getConnectedVM() {
		return connectedVM;
	}

	public void setConnectedVM(String connectedVM) {
		this.connectedVM = connectedVM;
	}

	public String getConnectedVMUUID() {
		return connectedVMUUID;
	}

	public void setConnectedVMUUID(String connectedVMUUID) {
		this.connectedVMUUID = connectedVMUUID;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public String getMorId() {
		return morId;
	}

	public void setMorId(String morId) {
		this.morId = morId;
	}

	public String getParentMorId() {
		return parentMorId;
	}

	public void setParentMorId(String parentMorId) {
		this.parentMorId = parentMorId;
	}

	public String getSnapshotDescription() {
		return snapshotDescription;
	}

	public void setSnapshotDescription(String snapshotDescription) {
		this.snapshotDescription = snapshotDescription;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public Double getSnapshotSize() {
		return snapshotSize;
	}

	public void setSnapshotSize(Double snapshotSize) {
		this.snapshotSize = snapshotSize;
	}
}
