/*
 * Holds one backup server's monitoring identity, availability, descriptive fields, job counters
 * and the list of its job beans, as plain accessors with no logic.
 */
package com.talrazo.probe.veeam.backupserver;

import java.util.ArrayList;
import java.util.List;

public class VeeamBackupServerDCBean {

	private String mid;
	private String mt;
	private long ct;
	private String locid;
	/**
	 * availability and errorCode are ints that read 0 until set.
	 */
	private int availability;
	private int errorCode;
	/**
	 * discovery is a boxed Boolean, so it reads as null until one of the two setters runs; the
	 * boolean overload autoboxes its argument.
	 */
	private Boolean discovery;

	private String name;
	/**
	 * port is an int here, so a string port has to be converted before setPort.
	 */
	private int port;
	private String uuid;
	private String description;
	private String version;
	/**
	 * The five counters are independent fields; nothing here derives them from backupJobList or
	 * checks that they agree with it.
	 */
	private int backupJobcount;
	private int scheduledBackupJobcount;
	private int successBackupJobcount;
	private int failedBackupJobcount;
	private int warningsBackupJobcount;

	/**
	 * Starts as an empty ArrayList, so getBackupJobList is non-null until setBackupJobList
	 * replaces it. The getter returns the list itself, so additions through it change this bean.
	 */
	private List<VeeamBackupJobDCBean> backupJobList = new ArrayList<VeeamBackupJobDCBean>();

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMt() {
		return mt;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public long getCt() {
		return ct;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Boolean getDiscovery() {
		return discovery;
	}

	public void setDiscovery(boolean discovery) {
		this.discovery = discovery;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	public String getUuid() {
		return uuid;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public int getBackupJobcount() {
		return backupJobcount;
	}

	public int getScheduledBackupJobcount() {
		return scheduledBackupJobcount;
	}

	public int getSuccessBackupJobcount() {
		return successBackupJobcount;
	}

	public int getFailedBackupJobcount() {
		return failedBackupJobcount;
	}

	public int getWarningsBackupJobcount() {
		return warningsBackupJobcount;
	}

	/**
	 * This Boolean overload also accepts null, which lets a caller return discovery to its unset
	 * state.
	 */
	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setBackupJobcount(int backupJobcount) {
		this.backupJobcount = backupJobcount;
	}

	public void setScheduledBackupJobcount(int scheduledBackupJobcount) {
		this.scheduledBackupJobcount = scheduledBackupJobcount;
	}

	public void setSuccessBackupJobcount(int successBackupJobcount) {
		this.successBackupJobcount = successBackupJobcount;
	}

	public void setFailedBackupJobcount(int failedBackupJobcount) {
		this.failedBackupJobcount = failedBackupJobcount;
	}

	public void setWarningsBackupJobcount(int warningsBackupJobcount) {
		this.warningsBackupJobcount = warningsBackupJobcount;
	}

	public List<VeeamBackupJobDCBean> getBackupJobList() {
		return backupJobList;
	}

	/**
	 * Keeps the given reference; passing null makes getBackupJobList return null afterwards.
	 */
	public void setBackupJobList(List<VeeamBackupJobDCBean> backupJobList) {
		this.backupJobList = backupJobList;
	}

}
