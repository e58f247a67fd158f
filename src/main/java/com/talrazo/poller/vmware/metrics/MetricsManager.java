package com.talrazo.poller.vmware.metrics;

import java.util.HashMap;

/**
 * Result of one tasks-and-events collection: the collected values (e.g. "Events" as JSON) and the
 * monitor's XML response they belong to.
 */
public class MetricsManager {

	private HashMap<String, String> collectedData = new HashMap<>();
	private String xmlResponse;

	public HashMap<String, String> getCollectedData() {
		return collectedData;
	}

	public void setCollectedData(HashMap<String, String> collectedData) {
		this.collectedData = collectedData;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public void setXmlResponse(String xmlResponse) {
		this.xmlResponse = xmlResponse;
	}
}
