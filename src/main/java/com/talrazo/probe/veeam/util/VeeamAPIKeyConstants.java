/*
 * Holds string constants for the key names and values found in the JSON returned by two APIs: the
 * PascalCase Enterprise Manager responses and the camelCase responses of the Azure appliance.
 * Matching is exact unless the JSON is read through CaseInsensitiveJSONObject, which ignores case
 * on lookup.
 */
package com.talrazo.probe.veeam.util;

public class VeeamAPIKeyConstants {
    public static final String UID="UID";
    /**
     * Unlike the other constants, this holds a prefix string rather than a response key.
     */
    public static final String VEEAM_AZURE_JOB_PREFIX="_SITE24X7_AZURE_";
    public static final String NAME="Name";
    public static final String PORT="Port";
    public static final String VERSION="Version";
    public static final String DESCRIPTION="Description";
    public static final String SCHEDULE_CONFIGURED="ScheduleConfigured";
    public static final String SCHEDULE_ENABLED="ScheduleEnabled";
    public static final String JOB_TYPE="JobType";
    public static final String PLATFORM="Platform";
    public static final String NEXT_RUN="NextRun";
    public static final String JOB_INFO="JobInfo";
    public static final String BACKUP_JOB_INFO="BackupJobInfo";
    public static final String SIMPLE_RETENTION_POLICY="SimpleRetentionPolicy";
    /**
     * These three keys sit under SimpleRetentionPolicy and describe how long backups are kept,
     * either as days or as cycles.
     */
    public static final String RETAIN_LIMIT_TYPE="RetainLimitType";
    public static final String RETAIN_DAYS_TO_KEEP="RetainDaysToKeep";
    public static final String RETAIN_CYCLES="RetainCycles";
    /**
     * Keys of UTC timestamps; END_TIME_UTC marks when a session finished.
     */
    public static final String CREATION_TIME_UTC="CreationTimeUTC";
    public static final String END_TIME_UTC="EndTimeUTC";
    public static final String STATE="State";
    /**
     * These five constants hold words that read as values of the State and Result keys rather than
     * as key names.
     */
    public static final String STOPPED="Stopped";
    public static final String RESULT="Result";
    public static final String FAILED="Failed";
    public static final String WARNING="Warning";
    public static final String SUCCESS="Success";
    public static final String IS_RETRY="IsRetry";
    public static final String REASON="Reason";
    public static final String TOTAL_JOB_RUNS="TotalJobRuns";
    public static final String SUCCESSFUL_JOB_RUNS="SuccessfulJobRuns";
    /**
     * The constant name is kept as it stands, but its value is WarningsJobRuns, so searching the
     * JSON for the name's spelling will not find it.
     */
    public static final String WARINIG_JOB_RUNS="WarningsJobRuns";
    public static final String FAILED_JOB_RUNS="FailedJobRuns";
    /**
     * Together with the job-run counters above, these match the total counts that the formatter
     * writes as DC attributes.
     */
    public static final String SCHEDULED_JOBS="ScheduledJobs";
    public static final String BACKUP_SERVERS="BackupServers";
    /**
     * These three strings are repeated exactly by the LATEST_SESSIONS constants below. Either name
     * yields the same key.
     */
    public static final String SESSION_SUCCESS_COUNT="latestSessionsSuccessCount";
    public static final String SESSION_WARNING_COUNT="latestSessionsWarningCount";
    public static final String SESSION_ERROR_COUNT="latestSessionsErrorCount";
    /**
     * From here to AZURE_POLICY_NEXT_RUN_TIME, the keys use the Azure appliance's camelCase names.
     */
    public static final String AZURE_SERVER_NAME="serverName";
    public static final String AZURE_SERVER_UID="virtualMachineUniqueId";
    public static final String AZURE_SERVER_VERSION="serverVersion";
    public static final String AZURE_POLICY_SCHEDULE_CONFIGURED="isScheduleConfigured";
    public static final String AZURE_POLICY_BACKUP_CONFIGURED="isBackupConfigured";
    public static final String AZURE_POLICY_ARCHIVE_BACKUP_CONFIGURED="isArchiveBackupConfigured";
    public static final String AZURE_POLICY_ID="id";
    public static final String AZURE_POLICY_TYPE="type";
    public static final String AZURE_SESSION_CREATION_UTC="executionStartTime";
    public static final String AZURE_SESSION_END_UTC="executionStopTime";
    public static final String AZURE_SESSION_STATUS="status";
    /**
     * Capitalised Error reads as a status value to compare against, unlike the lowercase keys
     * around it.
     */
    public static final String AZURE_SESSION_ERROR="Error";
    public static final String AZURE_LOG_MESSAGE="message";
    public static final String AZURE_TYPE="localizedType";
    public static final String AZURE_JOB_INFO="backupJobInfo";
    public static final String AZURE_POLICY_NAME="policyName";
    public static final String AZURE_POLICY_DESCRIPTION="description";
    public static final String AZURE_POLICY_ENABLED="isEnabled";
    public static final String AZURE_POLICY_NEXT_RUN_TIME="nextExecutionTime";
    public static final String LATEST_SESSIONS_SUCCESS_COUNT="latestSessionsSuccessCount";
    public static final String LATEST_SESSIONS_WARNING_COUNT="latestSessionsWarningCount";
    public static final String LATEST_SESSIONS_ERROR_COUNT="latestSessionsErrorCount";
    /**
     * Job-type words that read as values rather than key names.
     */
    public static final String AGENT_JOB = "AgentBackup";
    public static final String REPLICA_JOB = "Replica";
}
