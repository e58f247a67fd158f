// Stand-in for the agent core's VMwareTaskAndEventsConfigurationBean: what a task-and-events run needs about its monitor.
package com.manageengine.eum.vservers.events;

import com.manageengine.eum.vservers.VMCredential;

public class VMwareTaskAndEventsConfigurationBean {

	private final String monitorType;
	private final int availability;
	private final VMCredential credential;
	private final String xmlResponse;
	private final int pollInterval;
	private final boolean discovery;
	private final String entityName;

	public VMwareTaskAndEventsConfigurationBean(String monitorType, int availability, VMCredential credential, String xmlResponse, int pollInterval, boolean discovery, String entityName) {
		this.monitorType = monitorType;
		this.availability = availability;
		this.credential = credential;
		this.xmlResponse = xmlResponse;
		this.pollInterval = pollInterval;
		this.discovery = discovery;
		this.entityName = entityName;
	}

	public String getMonitorType() { return monitorType; }
	public int getAvailability() { return availability; }
	public VMCredential getCredential() { return credential; }
	public String getXmlResponse() { return xmlResponse; }
	public int getPollInterval() { return pollInterval; }
	public boolean isDiscovery() { return discovery; }
	public String getEntityName() { return entityName; }
}
