// Stand-in for the agent core's VMwareDCType: STANDARD collection or ENTERPRISE (lists and interval from vmware_monitoring.conf).
package com.manageengine.eum.vservers.datacollection;

public enum VMwareDCType {
	STANDARD, ENTERPRISE;

	public VMwareDCTypeConfig getVMwareDCTypeConfig() {
		return new VMwareDCTypeConfig(name().toLowerCase());
	}
}
