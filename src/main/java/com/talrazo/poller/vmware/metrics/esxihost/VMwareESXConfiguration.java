/*
 * Plain holder of the settings that VMwareESXMetricsCollector reads after
 * VMwareTaskAndEventsDataCollector fills it. The entity name and collection time setters discard
 * their input and have no getters. Unset fields keep Java defaults (null, 0, false), and an
 * availability left at 0 makes the collector constructor throw as unavailable.
 */
package com.talrazo.poller.vmware.metrics.esxihost;

import com.manageengine.eum.vservers.VMCredential;
import com.talrazo.poller.vmware.metrics.Configuration;

public class VMwareESXConfiguration implements Configuration {
	
	private VMCredential credential;
	private int availability;
	private boolean isDiscovery;
	/**
	 * In minutes: the collector subtracts it from server time to start its event and task windows.
	 */
	private int pollInterval;
	private String xmlResponse;
	
	public VMwareESXConfiguration() {}

	@Override
	public void setVMCredential(VMCredential credential) {
		this.credential = credential;
	}

	@Override
	public void setEntityName(String name) {
		//NO Implementation
	}

	@Override
	public void setAvailability(int availability) {
		this.availability = availability;
	}

	@Override
	public void setIsDiscovery(boolean isDiscovery) {
		this.isDiscovery = isDiscovery;
	}

	@Override
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	@Override
	public void setCollectionTime(long ct) {
		//NO Implementation
	}

	@Override
	public void setXmlResponse(String response) {
		this.xmlResponse = response;
	}

	public VMCredential getCredential() {
		return credential;
	}

	public int getAvailability() {
		return availability;
	}

	public boolean getIsDiscovery() {
		return isDiscovery;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}
	
	

}
