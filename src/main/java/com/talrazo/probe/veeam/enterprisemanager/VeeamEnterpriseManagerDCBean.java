/*
 * Mutable result of one collection pass: identity fields, availability and error code, a discovery
 * flag, job-run and server totals, and the backup server list. The collector fills it and passes
 * it to VeeamEnterpriseManagerDataFormatter to produce the XML reply.
 */
package com.talrazo.probe.veeam.enterprisemanager;

import java.util.List;

public class VeeamEnterpriseManagerDCBean {

	private String mid;
	private String mt;
	/**
	 * The collector parses it from the config's string value with Long.parseLong.
	 */
	private long ct;
	private String locid;
	/**
	 * The collector sets 1 after a clean pass and 0 when any caught exception occurs; it is 0
	 * until set.
	 */
	private int availability;
	/**
	 * Stays 0 unless a failure path in the collector sets a code.
	 */
	private int errorCode;
	/**
	 * A Boolean object, so it reads null until setDiscovery is called; the collector sets it on
	 * every pass.
	 */
	private Boolean discovery;
	/**
	 * All totals stay 0 when statistics fetching is skipped or fails before their setters run.
	 */
	private int totalBackupServers;
	private int totalScheduledJobs;
	private int totalJobRuns;
	private int totalSuccessfulJobRuns;
	private int totalWarningsJobRuns;
	private int totalFailedJobRuns;
	/**
	 * Null until set; the collector sets it only when the backup server fetch completes.
	 */
	private List<VeeamBackupServerDCBean> backupServers;
	
	public String getMid() {
		return mid;
	}
	public String getMt() {
		return mt;
	}
	public long getCt() {
		return ct;
	}
	public String getLocid() {
		return locid;
	}
	public int getAvailability() {
		return availability;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public Boolean getDiscovery() {
		return discovery;
	}
	public int getTotalBackupServers() {
		return totalBackupServers;
	}
	public int getTotalScheduledJobs() {
		return totalScheduledJobs;
	}
	public int getTotalJobRuns() {
		return totalJobRuns;
	}
	public int getTotalSuccessfulJobRuns() {
		return totalSuccessfulJobRuns;
	}
	public int getTotalWarningsJobRuns() {
		return totalWarningsJobRuns;
	}
	public int getTotalFailedJobRuns() {
		return totalFailedJobRuns;
	}
	public List<VeeamBackupServerDCBean> getBackupServers() {
		return backupServers;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setMt(String mt) {
		this.mt = mt;
	}
	public void setCt(long ct) {
		this.ct = ct;
	}
	public void setLocid(String locid) {
		this.locid = locid;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public void setDiscovery(Boolean discovery) {
		this.discovery = discovery;
	}
	public void setTotalBackupServers(int totalBackupServers) {
		this.totalBackupServers = totalBackupServers;
	}
	public void setTotalScheduledJobs(int totalScheduledJobs) {
		this.totalScheduledJobs = totalScheduledJobs;
	}
	public void setTotalJobRuns(int totalJobRuns) {
		this.totalJobRuns = totalJobRuns;
	}
	public void setTotalSuccessfulJobRuns(int totalSuccessfulJobRuns) {
		this.totalSuccessfulJobRuns = totalSuccessfulJobRuns;
	}
	public void setTotalWarningsJobRuns(int totalWarningsJobRuns) {
		this.totalWarningsJobRuns = totalWarningsJobRuns;
	}
	public void setTotalFailedJobRuns(int totalFailedJobRuns) {
		this.totalFailedJobRuns = totalFailedJobRuns;
	}
	public void setBackupServers(List<VeeamBackupServerDCBean> backupServers) {
		this.backupServers = backupServers;
	}
	
	

}
