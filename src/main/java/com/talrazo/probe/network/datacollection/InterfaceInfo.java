/*
 * Holds one network interface's name, its s247id and its last polled time, with placeholder
 * defaults until they are set.
 */
package com.talrazo.probe.network.datacollection;

public class InterfaceInfo {
	private String interfaceName = "";
 	/**
 	 * -1 in both the id and the time marks a value not yet assigned.
 	 */
 	private String s247id = "-1";
	private Long lastPolledTime = -1L;
	
	public String getInterfaceName() {
		return interfaceName;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public String getS247id() {
		return s247id;
	}
	public void setS247id(String s247id) {
		this.s247id = s247id;
	}
	public Long getLastPolledTime() {
		return lastPolledTime;
	}
	public void setLastPolledTime(Long lastPolledTime) {
		this.lastPolledTime = lastPolledTime;
	}	
	
	
}
