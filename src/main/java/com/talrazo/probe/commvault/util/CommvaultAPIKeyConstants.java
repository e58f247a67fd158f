/*
 * Holds the JSON field names and job status texts used when reading Commvault REST responses.
 * CommvaultAPIUtil reads each job's start time through JOB_START_TIME. The plan and subclient
 * names match the literal keys it groups jobs on.
 */
package com.talrazo.probe.commvault.util;

public class CommvaultAPIKeyConstants {
	public static final String JOB_ID = "jobId";
	public static final String STATUS = "status";
	/**
	 * Status values are compared as whole strings, so case, spacing and the "w/" abbreviation must
	 * match the text the server sends.
	 */
	public static final String COMPLETED_JOB_STATUS = "Completed";
	public static final String RUNNING_JOB_STATUS = "Running";
	public static final String FAILED_JOB_STATUS = "Failed";
	public static final String WARNING_JOB_STATUS = "Completed w/ one or more warnings";
	public static final String FAILED_TO_START_JOB_STATUS = "Failed to Start";
	public static final String COMPLETED_WITH_ERROR_JOB_STATUS = "Completed w/ one or more errors";
	public static final String QUEUED_JOB_STATUS = "Queued";
	/**
	 * getJobDetails reads this key with optLong and treats a missing start time as 0.
	 */
	public static final String JOB_START_TIME = "jobStartTime";
	public static final String JOB_END_TIME = "jobEndTime";
	public static final String APP_TYPE_NAME = "appTypeName";
	public static final String BACKUP_SET_NAME = "backupSetName";
	public static final String COMMVAULT = "Commvault";
	public static final String WAITING_JOB_STATUS = "Waiting";
	public static final String PENDING_JOB_STATUS = "Pending";
	public static final String SUSPEND_JOB_STATUS = "Suspend";
	public static final String SUSPENDED_JOB_STATUS = "Suspended";
	public static final String KILL_PENDING_JOB_STATUS = "Kill Pending";
	public static final String INTERRUPT_PENDING_JOB_STATUS = "Interrupt Pending";
	public static final String INTERRUPTED_JOB_STATUS = "Interrupted";
	public static final String RUNNING_CANNOT_BE_VERIFIED_JOB_STATUS = "Running (cannot be verified)";
	public static final String ABNORMAL_TERMINATED_CLEANUP_JOB_STATUS = "Abnormal Terminated Cleanup";
	public static final String COMMITTED_JOB_STATUS = "Committed";
	public static final String KILLED_JOB_STATUS = "Killed";
	/**
	 * These four names are the keys getJobDetails reads, spelled there as literals, to build its
	 * plan and subclient group key.
	 */
	public static final String PLAN = "plan";
	public static final String PLAN_ID = "planId";
	public static final String SUBCLIENT = "subclient";
	public static final String SUBCLIENT_ID = "subclientId";
}
