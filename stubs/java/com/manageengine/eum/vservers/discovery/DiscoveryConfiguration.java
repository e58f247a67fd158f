// Stand-in for the agent core's DiscoveryConfiguration: which monitor discovers its children and what to add.
package com.manageengine.eum.vservers.discovery;

import com.manageengine.eum.vservers.VMCredential;

public class DiscoveryConfiguration {

	private String discoveringMonitorId;
	private String discoveringMonitorType;
	private boolean autoAddNutanixHosts;
	private boolean autoAddNutanixVMs;
	private boolean autoAddNutanixStorageContainers;
	private VMCredential credential;

	public String getDiscoveringMonitorId() { return discoveringMonitorId; }
	public void setDiscoveringMonitorId(String v) { discoveringMonitorId = v; }
	public String getDiscoveringMonitorType() { return discoveringMonitorType; }
	public void setDiscoveringMonitorType(String v) { discoveringMonitorType = v; }
	public boolean isAutoAddNutanixHosts() { return autoAddNutanixHosts; }
	public void setAutoAddNutanixHosts(boolean v) { autoAddNutanixHosts = v; }
	public boolean isAutoAddNutanixVMs() { return autoAddNutanixVMs; }
	public void setAutoAddNutanixVMs(boolean v) { autoAddNutanixVMs = v; }
	public boolean isAutoAddNutanixStorageContainers() { return autoAddNutanixStorageContainers; }
	public void setAutoAddNutanixStorageContainers(boolean v) { autoAddNutanixStorageContainers = v; }
	public VMCredential getCredential() { return credential; }
	public void setCredential(VMCredential v) { credential = v; }
}
