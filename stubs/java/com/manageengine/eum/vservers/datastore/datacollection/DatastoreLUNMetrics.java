// Stand-in for the agent core's DatastoreLUNMetrics.
package com.manageengine.eum.vservers.datastore.datacollection;

public class DatastoreLUNMetrics {

	private String lunName;
	private int partitionNumber;

	public String getLunName() {
		return lunName;
	}

	public void setLunName(String lunName) {
		this.lunName = lunName;
	}

	public int getPartitionNumber() {
		return partitionNumber;
	}

	public void setPartitionNumber(int partitionNumber) {
		this.partitionNumber = partitionNumber;
	}
}
