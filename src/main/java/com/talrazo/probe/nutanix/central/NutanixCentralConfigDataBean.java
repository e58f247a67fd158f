/*
 * Holds the result of one Prism Central collection run and is marshalled by JAXB into a root
 * element named "DC". Each annotated getter becomes an attribute of that element, and the cluster
 * list becomes repeated child elements named "nutanixcluster". The collector fills it only through
 * the setters and then serialises it once.
 */
package com.talrazo.probe.nutanix.central;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement(name = "DC")
public class NutanixCentralConfigDataBean {
	private String mid;
	private String locid;
	private String ct;
	private String mt;
	private String hostName;
	private String port;
	/**
	 * Set to 1 when the cluster list request returned 200 and to 0 on failure. It stays at the int
	 * default 0 when discovery is not requested.
	 */
	private int availability;
	private int script_availability;
	/**
	 * Set to -1 on success and to 0 on failure.
	 */
	private long script_responsetime;
	/**
	 * Written only on failure paths: 10001 for HTTP 401 or 403 and 10005 for anything else. On
	 * success it stays 0.
	 */
	private int error_code;
	private String script_message;
	private long responseTime;
	private Boolean discovery;
	/**
	 * Left null when no clusters were found, so JAXB writes no "nutanixcluster" elements.
	 */
	private ArrayList<NutanixClusterDiscoveryConfigBean> associatedClusters;
	
	@XmlAttribute(name="availability")
	public int getAvailability() {
		return availability;
	}
	
	@XmlAttribute(name="mid")
	public String getMid() {
		return mid;
	}

	@XmlAttribute(name="locid")
	public String getLocid() {
		return locid;
	}

	@XmlAttribute(name="ct")
	public String getCt() {
		return ct;
	}
	
	/**
	 * With no name given, the attribute name comes from the property name, which is "mt".
	 */
	@XmlAttribute
	public String getMt() {
		return mt;
	}

	@XmlAttribute(name="hostname")
	public String getHostName() {
		return hostName;
	}

	@XmlAttribute(name="port")
	public String getPort() {
		return port;
	}

	@XmlAttribute(name="script_availability")
	public int getScript_availability() {
		return script_availability;
	}

	@XmlAttribute(name="script_responsetime")
	public long getScript_responsetime() {
		return script_responsetime;
	}

	@XmlAttribute(name="error_code")
	public int getError_code() {
		return error_code;
	}
	
	@XmlAttribute(name="script_message")
	public String getScript_message() {
		return script_message;
	}

	/**
	 * The attribute is named "responseTime" after the property. On success it holds the
	 * milliseconds elapsed since the collector method started.
	 */
	@XmlAttribute
	public long getResponseTime() {
		return responseTime;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public void setCt(String ct) {
		this.ct = ct;
	}

	public void setMt(String mtype) {
		this.mt = mtype;
	}

	public void setHostName(String hName) {
		this.hostName = hName;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public void setScript_availability(int script_availability) {
		this.script_availability = script_availability;
	}

	public void setScript_responsetime(long script_responsetime) {
		this.script_responsetime = script_responsetime;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public void setScript_message(String script_message) {
		this.script_message = script_message;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	
	/**
	 * The collector calls this only with a non-empty list.
	 */
	public void setAssociatedClusters(ArrayList<NutanixClusterDiscoveryConfigBean> associatedClusters) {
		this.associatedClusters = associatedClusters;
	}

	/**
	 * JAXB writes one "nutanixcluster" element per list entry, and nothing when the list is null.
	 */
	@XmlElement(name="nutanixcluster")
	public ArrayList<NutanixClusterDiscoveryConfigBean> getAssociatedClusters() {
		return associatedClusters;
	}

}
