/*
 * Carries one summary of a virtual machine's recent events. The VM metrics collector fills it and
 * Gson turns it into JSON. It holds a map from event class to one event of that class, a map from
 * event class to how often it occurred, and totals per severity.
 */
package com.talrazo.poller.vmware.metrics.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class VMwareEventMetaDataBean {
	
	/**
	 * Keys are event class names. The setters take LinkedHashMap, so the stored maps keep the
	 * order in which classes were first inserted.
	 */
	private Map<String, VMwareEventBean> events;
	private Map<String, Integer> occurrence;
	private int errorEvent;
	private int warningEvent;
	private int infoEvent;
	private int userEvent;
	private int unknownEvent;
	
	
	public Map<String, VMwareEventBean> getEvents() {
		return events;
	}
	public void setEvents(LinkedHashMap<String, VMwareEventBean> linkedHashMap) {
		this.events = linkedHashMap;
	}
	public Map<String, Integer> getOccurrence() {
		return occurrence;
	}
	public void setOccurrence(LinkedHashMap<String, Integer> occurrence) {
		this.occurrence = occurrence;
	}
	public int getErrorEvent() {
		return errorEvent;
	}
	public void setErrorEvent(int errorEvent) {
		this.errorEvent = errorEvent;
	}
	public int getWarningEvent() {
		return warningEvent;
	}
	public void setWarningEvent(int warningEvent) {
		this.warningEvent = warningEvent;
	}
	public int getInfoEvent() {
		return infoEvent;
	}
	public void setInfoEvent(int infoEvent) {
		this.infoEvent = infoEvent;
	}
	public int getUserEvent() {
		return userEvent;
	}
	public void setUserEvent(int userEvent) {
		this.userEvent = userEvent;
	}
	public int getUnknownEvent() {
		return unknownEvent;
	}
	public void setUnknownEvent(int unknownEvent) {
		this.unknownEvent = unknownEvent;
	}
	
	
	
	
}
