// Stand-in for the agent core's DatastoreSnapshotMetrics (one VM snapshot).
package com.manageengine.eum.vservers.datastore.datacollection;

public class DatastoreSnapshotMetrics {

	private String snapshotName;
	private Double snapshotSize;
	private String snapshotId;
	private String parentSnapshotMOR;
	private String snapshotDescription;
	private Long createdTime;
	private int age;
	private String connectedVMName;
	private String connectedVMUUID;

	public String getSnapshotName() { return snapshotName; }
	public void setSnapshotName(String v) { snapshotName = v; }
	public Double getSnapshotSize() { return snapshotSize; }
	public void setSnapshotSize(Double v) { snapshotSize = v; }
	public String getSnapshotId() { return snapshotId; }
	public void setSnapshotId(String v) { snapshotId = v; }
	public String getParentSnapshotMOR() { return parentSnapshotMOR; }
	public void setParentSnapshotMOR(String v) { parentSnapshotMOR = v; }
	public String getSnapshotDescription() { return snapshotDescription; }
	public void setSnapshotDescription(String v) { snapshotDescription = v; }
	public Long getCreatedTime() { return createdTime; }
	public void setCreatedTime(Long v) { createdTime = v; }
	public int getAge() { return age; }
	public void setAge(int v) { age = v; }
	public String getConnectedVMName() { return connectedVMName; }
	public void setConnectedVMName(String v) { connectedVMName = v; }
	public String getConnectedVMUUID() { return connectedVMUUID; }
	public void setConnectedVMUUID(String v) { connectedVMUUID = v; }
}
