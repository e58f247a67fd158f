/*
 * Holds the settings for polling one virtual machine. They are passed in through the Configuration
 * interface and read back by VMwareVMMetricsCollector, which casts the interface to this class.
 */
package com.talrazo.poller.vmware.metrics.virtualmachine;

import com.manageengine.eum.vservers.VMCredential;
import com.talrazo.poller.vmware.metrics.Configuration;

public class VMwareVMConfiguration implements Configuration{
	private VMCredential credential;
	/**
	 * The collector's constructor refuses to run when this is 0.
	 */
	private int availability;
	/**
	 * When true, the collector's constructor throws before any connection is made.
	 */
	private boolean isDiscovery;
	/**
	 * Minutes; the collector subtracts this from the server time to get the start of the event and
	 * task window.
	 */
	private int pollInterval;
	private String entityName;
	private String xmlResponse;
	@Override
	public void setVMCredential(VMCredential credential) {
		this.credential = credential;
	}
	@Override
	public void setEntityName(String name) {
		this.entityName = name; 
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
	/**
	 * The value is not kept; the collector takes the end of its window from the server clock
	 * instead.
	 */
	@Override
	public void setCollectionTime(long ct) {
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
	public String getEntityName() {
		return entityName;
	}
	public String getXmlResponse() {
		return xmlResponse;
	}
}
