/*
 * Holds one backup job's identity, settings and last-run details as plain get/set pairs, with no
 * logic beyond two non-zero defaults.
 */
package com.talrazo.probe.veeam.backupserver;

/**
 * Nothing is validated, so unset strings read as null and unset numbers as 0.
 */
public class VeeamBackupJobDCBean {

	private String name;
	private String uuid;
	private String cid;
	private long ct;
	/**
	 * lastRunUTC is kept as a string, separate from the numeric startTime and endTime below.
	 */
	private String lastRunUTC;
	private String type;
	private String createdPlatform;
	private String description;

	/**
	 * The flags use is-prefixed field names, so their accessors are isEnabled and setEnabled
	 * rather than isIsEnabled, and likewise for the other two.
	 */
	private boolean isEnabled;
	private boolean isScheduled;
	private boolean isRetry;
	
	/**
	 * startTime, endTime, timeTaken and nextRun read 0 when never set, and nothing here keeps
	 * timeTaken consistent with the start and end values.
	 */
	private long startTime;
	private long endTime;
	private long timeTaken;
	private long nextRun;
	private String result;
	private String simpleRetentionPolicy;
	private String state;
	private String jobReason;

	/**
	 * Both status bytes start at 1 rather than the byte default 0, so a job whose run status is
	 * never set reports 1 for each.
	 */
	private byte jobRunFailedStatus = 1;
	private byte jobRunWarningStatus = 1;

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getCid() {
		return cid;
	}

	public long getCt() {
		return ct;
	}

	public String getType() {
		return type;
	}

	public String getCreatedPlatform() {
		return createdPlatform;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isScheduled() {
		return isScheduled;
	}

	public boolean isRetry() {
		return isRetry;
	}

	public byte getJobRunFailedStatus() {
		return jobRunFailedStatus;
	}

	public byte getJobRunWarningStatus() {
		return jobRunWarningStatus;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public long getNextRun() {
		return nextRun;
	}

	public String getResult() {
		return result;
	}

	public String getSimpleRetentionPolicy() {
		return simpleRetentionPolicy;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setCt(long ct) {
		this.ct = ct;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCreatedPlatform(String createdPlatform) {
		this.createdPlatform = createdPlatform;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}

	public void setRetry(boolean isRetry) {
		this.isRetry = isRetry;
	}

	/**
	 * Accepts any byte, so values other than the default 1 are taken as given.
	 */
	public void setJobRunFailedStatus(byte jobRunFailedStatus) {
		this.jobRunFailedStatus = jobRunFailedStatus;
	}

	public void setJobRunWarningStatus(byte jobRunWarningStatus) {
		this.jobRunWarningStatus = jobRunWarningStatus;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setSimpleRetentionPolicy(String simpleRetentionPolicy) {
		this.simpleRetentionPolicy = simpleRetentionPolicy;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getJobReason() {
		return jobReason;
	}

	public void setJobReason(String jobReason) {
		this.jobReason = jobReason;
	}
	
	public String getLastRunUTC() {
		return lastRunUTC;
	}

	/**
	 * Stores the string as given, with no parsing or format check.
	 */
	public void setLastRunUTC(String lastRunUTC) {
		this.lastRunUTC = lastRunUTC;
	}

}
