/*
 * Collects one backup server's monitoring data per call. It reads identifiers and cached child
 * configuration from a Hashtable, then picks a data source by credentialType and fills a shared
 * VeeamBackupServerDCBean. The result comes back as formatted XML in a HashMap. For the enterprise
 * manager type, fetchMetrics loads the server record and every backup and agent job, reading each
 * job's last session to count results and build per-job beans. The Azure and Commvault types hand
 * the same bean and child config to other collectors. Collection errors become an error code with
 * availability 0, and XML is still produced.
 */
package com.talrazo.probe.veeam.backupserver;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.commvault.connection.CommvaultCredential;
import com.talrazo.probe.commvault.datacollection.CommandCenterDataCollector;
import com.talrazo.probe.veeam.azureappliance.VeeamAzureApplianceDataCollector;
import com.talrazo.probe.veeam.connection.VeeamAzureCredential;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.connection.VeeamCredential;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseConnection;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseCredential;
import com.talrazo.probe.veeam.exception.BackupServerNotFoundException;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.util.VeeamEnterpriseAPIUtil;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeeamBackupServerDataCollector implements DiscoveryInterface {

	/**
	 * Set to true only by discover and copied into the bean, so a plain startDatacollection call
	 * reports false.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Starts at 1 and is only ever lowered to 0, by the catch blocks in startDatacollection.
	 */
	private int availability = 1;
	private VeeamBackupServerDCBean backupServerDC = new VeeamBackupServerDCBean();
	private VeeamEnterpriseAPIUtil veeamEnterpriseAPIUtil = null;
	/**
	 * Assigned only in the enterprise manager branch; being non-null is what tells the finally
	 * block to return the connection to VeeamConnectionHolder.
	 */
	private VeeamEnterpriseConnection veeamEnterpriseConnection = null;
	/**
	 * Maps job UUID to cached job config holding LAST_RUN_TIME and CHILD_KEY; stays null if
	 * reading CHILD_IDS throws a JSONException, in which case every has() call in fetchMetrics
	 * fails inside the per-job catch and no job beans are built.
	 */
	JSONObject backupJobconfigDetailsUidVsCid = null;

	@Override
	public HashMap discover(Hashtable config) {
		// The flag must be set before delegating because startDatacollection copies it into the
		// bean.
		this.isDiscovery = true;
		return startDatacollection(config);
	}

	// mid locid ct mt
	public HashMap startDatacollection(Hashtable config) {

		HashMap map = new HashMap();

		try {

			// "ct" must be a numeric string; a missing or non-numeric value throws before the
			// inner try, so the outer catch returns a FAILED map with no xmlResponse.
			backupServerDC.setMid((String) config.get("mid"));
			backupServerDC.setLocid((String) config.get("locid"));
			backupServerDC.setCt(Long.parseLong((String) config.get("ct")));
			backupServerDC.setMt((String) config.get("mt"));
			backupServerDC.setUuid((String) config.get("uuid"));
			backupServerDC.setDiscovery(isDiscovery);
			logConfigData(config);
			String credentialType = (String) config.get("credentialType");
			VeeamCredential veeamCredential = null;

			try {
				// A missing CHILD_IDS gives a null here, and the resulting exception is not a
				// JSONException, so it also reaches the outer catch and the call returns FAILED.
				JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");

				// Without a backupJob entry an empty object is used, so every job in fetchMetrics
				// is treated as new.
				backupJobconfigDetailsUidVsCid = childConfigDetails.has("backupJob")
						? ((JSONObject) childConfigDetails.get("backupJob")).getJSONObject("Values")
						: new JSONObject();

			} catch (JSONException e) {
				EUMLog.log("VEEAM", "Exception while fetching child details config from cache- mid : "  + backupServerDC.getMid() );
				e.printStackTrace();
			}
			
			try {

				// A null credentialType throws here and is turned into error code 10100 by the
				// generic catch; an unknown type matches no branch and leaves the bean with only
				// identifiers and availability 1.
				if (credentialType.equals("VEEAM_ENTERPRISEMANAGER")) {
					veeamCredential = new VeeamEnterpriseCredential((String) config.get("credentials"));
					// The connection comes from VeeamConnectionHolder and is handed back in the
					// finally block.
					veeamEnterpriseConnection = (VeeamEnterpriseConnection) VeeamConnectionHolder
							.createConnection(veeamCredential);
					veeamEnterpriseAPIUtil = new VeeamEnterpriseAPIUtil(veeamEnterpriseConnection);
					fetchMetrics();
				} else if (credentialType.equals("VEEAM_AZUREAPPLIANCE")) {
					veeamCredential = new VeeamAzureCredential((String) config.get("credentials"));
					VeeamAzureApplianceDataCollector veeamAzureDataCollector = new VeeamAzureApplianceDataCollector(backupServerDC,backupJobconfigDetailsUidVsCid,
							veeamCredential);
					veeamAzureDataCollector.fetchVeeamAzureData();
				}
				else if(credentialType.equals("COMMVAULT_COMMANDCENTER")){
					veeamCredential = new CommvaultCredential((String) config.get("credentials"));
					CommandCenterDataCollector commandCenterDataCollector = new CommandCenterDataCollector(backupServerDC,backupJobconfigDetailsUidVsCid,veeamCredential);
					commandCenterDataCollector.fetchCommServerData();
				}
					
			} catch (NoRouteToHostException exception) {
				backupServerDC.setErrorCode(10101);
				availability = 0;
				exception.printStackTrace();
			} catch (SocketTimeoutException exception) {
				backupServerDC.setErrorCode(10102);
				availability = 0;
				exception.printStackTrace();
			} catch (LoginExceedException exception) {
				backupServerDC.setErrorCode(exception.getErrorCode());
				availability = 0;
				exception.printStackTrace();
			} catch (InvalidLoginException exception) {
				backupServerDC.setErrorCode(exception.getErrorCode());
				availability = 0;
				exception.printStackTrace();
			} catch (BackupServerNotFoundException exception) {
				EUMLog.log("VEEAM","Veeam Backup Server not found - uuid : " + backupServerDC.getUuid() + " - mid : " + backupServerDC.getMid());
				backupServerDC.setErrorCode(exception.getErrorCode());
				availability = 0;
				exception.printStackTrace();
			} catch (Exception exception) {
				backupServerDC.setErrorCode(10100);
				availability = 0;
				exception.printStackTrace();
			} finally {
				if (veeamEnterpriseConnection != null) {
					VeeamConnectionHolder.surrenderConnection(veeamEnterpriseConnection, veeamCredential);
				}
				// Runs on success and on failure, so an XML response is always built and
				// OperationStatus is always SUCCESS; a collection failure shows only through
				// availability and the error code inside the XML.
				backupServerDC.setAvailability(availability);
				VeeamBackupServerDataFormatter dcFormat = new VeeamBackupServerDataFormatter();
				dcFormat.format(backupServerDC);
				String xmlResponse = dcFormat.getXMLString(credentialType);
				EUMLog.log("VEEAM", "mid:" +backupServerDC.getMid() + " - xmlresponse=\n" + xmlResponse);

				// Filled as Properties and then merged into the plain HashMap the caller receives.
				Properties resultProp = new Properties();
				resultProp.setProperty("OperationStatus", "SUCCESS");
				resultProp.put("xmlResponse", xmlResponse);
				map.putAll(resultProp);

			}

		} catch (Exception exception) {
			// Reached only for errors outside the inner try, such as config parsing or a throw
			// while formatting in the finally block.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", exception.getMessage());
			map.put("Exception", exception);
			exception.printStackTrace();
		}
		return map;

	}
	
	private void logConfigData(Hashtable config) {
		
		// The shallow clone lets the credentials key be dropped for logging without removing it
		// from the caller's table.
		Hashtable configClone = (Hashtable) config.clone();
		
		configClone.remove("credentials"); //removing credential details before printing in log
		
		 EUMLog.log("VEEAM", "mid - "+ config.get("mid") + " - Config : " + configClone);
		
	}

	private void fetchMetrics() throws BackupServerNotFoundException, Exception {

		int scheduledBackupJobcount = 0;
		int successBackupJobcount = 0;
		int failedBackupJobcount = 0;
		int warningsBackupJobcount = 0;

		// Exceptions from the server lookup, such as BackupServerNotFoundException, propagate to
		// startDatacollection, which sets the error code and availability 0.
		JSONObject backupServer = veeamEnterpriseAPIUtil.getBackupServer(backupServerDC.getUuid());
		backupServerDC.setName(backupServer.getString("Name"));
		// Going through toString accepts the port whether the API returns it as a number or a
		// string.
		backupServerDC.setPort(Integer.parseInt(backupServer.get("Port").toString()));
		backupServerDC.setVersion(backupServer.getString("Version"));
		backupServerDC.setDescription(backupServer.getString("Description"));

		// Fetting all backup jobs
		JSONArray backupJobs = veeamEnterpriseAPIUtil.getAllBackupServerJobs(backupServerDC.getUuid());
		// Agent jobs are appended to the same array, so the job count and the loop cover both
		// kinds.
		backupJobs.putAll(veeamEnterpriseAPIUtil.getAllAgentBackupJobs(backupServerDC.getUuid()));
		backupServerDC.setBackupJobcount(backupJobs.length());

		List<VeeamBackupJobDCBean> backupJobDCList = new ArrayList<VeeamBackupJobDCBean>();

		// Fetching data from each backup job
		for (int i = 0; i < backupJobs.length(); i++) {

			JSONObject currentJob = backupJobs.getJSONObject(i);
			// A job without a UID gives an empty string to the UUID helper; whatever it returns is
			// used as the cache key below.
			String jobUuid = VeeamEnterpriseAPIUtil.getUuidFromUidOrHref(currentJob.optString("UID", ""));

			// A failure on one job is logged and skipped; counters already incremented for that
			// job stay counted, and the loop moves on.
			try {
				String jobType = currentJob.optString("JobType", "");
				boolean isReplicaJob = jobType.equalsIgnoreCase("Replica");

				JSONObject lastBackupJobSession;

				// Replica jobs read their session from a separate endpoint and later get "-" for
				// both reason and retention.
				if (isReplicaJob) {
					lastBackupJobSession = veeamEnterpriseAPIUtil.getLastReplicaJobSession(jobUuid);
				} else {
					lastBackupJobSession = veeamEnterpriseAPIUtil.getLastBackupJobSession(jobUuid);
				}

				boolean jobScheduleConfigured = currentJob.optBoolean("ScheduleConfigured", false);
				boolean jobScheduleEnabled = currentJob.optBoolean("ScheduleEnabled", false);
				String jobName = currentJob.optString("Name", "");
				String jobPlatform = currentJob.optString("Platform", "");
				String jobDescription = currentJob.optString("Description", "");

				// Counted before the session check, so scheduled jobs count even when their last
				// session is unfinished or missing.
				if (jobScheduleConfigured) {
					scheduledBackupJobcount++;
				}

				// Only finished sessions (State "Stopped" with both timestamps present) add to the
				// result totals or produce a job bean; running sessions are ignored until a later
				// poll.
				if (lastBackupJobSession != null && lastBackupJobSession.has("CreationTimeUTC")
						&& lastBackupJobSession.has("EndTimeUTC") && lastBackupJobSession.has("State") && lastBackupJobSession.optString("State", "").equalsIgnoreCase("Stopped")) {

					VeeamBackupJobDCBean backupJobDC = new VeeamBackupJobDCBean();

					String sessionResult = lastBackupJobSession.optString("Result", "");
					String sessionState = lastBackupJobSession.optString("State", "");
					String sessionCreationTs = lastBackupJobSession.optString("CreationTimeUTC", "");
					String sessionEndTs = lastBackupJobSession.optString("EndTimeUTC", "");
					boolean sessionIsRetry = lastBackupJobSession.optBoolean("IsRetry", false);
					String lastBackupSesionJobUid = lastBackupJobSession.optString("UID", "");
					
					// Count jobs based on their status
					// types of status : Failed , Warning, Success
					if (sessionResult.equalsIgnoreCase("Failed")) {
						failedBackupJobcount++;
					} else if (sessionResult.equalsIgnoreCase("Warning")) {
						warningsBackupJobcount++;
					} else if (sessionResult.equalsIgnoreCase("Success")) {
						successBackupJobcount++;
					}

					// finding if this job was run previously, is it has already had entry in config or not?
					if (backupJobconfigDetailsUidVsCid.has(jobUuid)) {

						JSONObject currentJobconfig = backupJobconfigDetailsUidVsCid.getJSONObject(jobUuid);

						// Equal timestamp strings mean this session was already reported, so
						// nothing is built.
						if (!(currentJobconfig.getString("LAST_RUN_TIME").equalsIgnoreCase(sessionCreationTs))) {

							Instant APIInstant = Instant.parse(sessionCreationTs);
							long lastRunTime = APIInstant.toEpochMilli();

							Instant ConfigInstant = Instant.parse(currentJobconfig.getString("LAST_RUN_TIME"));
							long configLastRunTime = ConfigInstant.toEpochMilli();
							

							// Only a strictly later run is reported; if the API time is earlier
							// than the cached one, the job is skipped and the cache keeps the
							// newer value.
							if (lastRunTime > configLastRunTime) {

								// getJSONObject returns the stored object, so this updates the
								// caller's CHILD_IDS config in place, and the next comparison uses
								// the new time.
								currentJobconfig.put("LAST_RUN_TIME", sessionCreationTs);

								backupJobDC.setLastRunUTC(sessionCreationTs);
								backupJobDC.setCid(currentJobconfig.getString("CHILD_KEY"));
								backupJobDC.setStartTime(lastRunTime);

								Instant APIEndInstant = Instant.parse(sessionEndTs);
								long endTime = APIEndInstant.toEpochMilli();
								backupJobDC.setEndTime(endTime);

								backupJobDC.setState(sessionState);
								backupJobDC.setResult(sessionResult);

								backupJobDC.setRetry(sessionIsRetry);
								// Duration in milliseconds, for example a start of 1000 and an end
								// of 61000 give 60000.
								backupJobDC.setTimeTaken(endTime - lastRunTime);

								if (isReplicaJob) {
									backupJobDC.setJobReason("-");
								} else {
									populateFailureReasonAndThreshold(backupJobDC, lastBackupJobSession);
								}

								backupJobDC.setCid(currentJobconfig.getString("CHILD_KEY"));
								backupJobDC.setCt(backupServerDC.getCt());
								backupJobDC.setUuid(jobUuid);
								// The type must be set before setSimpleRetentionPolicy, which
								// reads it to choose where the policy lives.
								backupJobDC.setType(jobType);
								backupJobDC.setName(jobName);
								backupJobDC.setCreatedPlatform(jobPlatform);
								backupJobDC.setDescription(jobDescription);
								backupJobDC.setScheduled(jobScheduleConfigured);
								backupJobDC.setEnabled(jobScheduleEnabled);

								// Convert NextRun to epoch milli if present and parsable
								if (currentJob.has("NextRun") && !currentJob.isNull("NextRun")) {
									try {
										Instant nextRunInstant = Instant.parse(currentJob.optString("NextRun", ""));
										long nextRunTime = nextRunInstant.toEpochMilli();
										backupJobDC.setNextRun(nextRunTime);
									} catch (Exception e) {
										// Not parsable, do not set NextRun
									}
								}

								if (!isReplicaJob) {
									// backupJobs.getJSONObject(i) is the same object as
									// currentJob.
									setSimpleRetentionPolicy(backupJobDC, backupJobs.getJSONObject(i));
								} else {
									backupJobDC.setSimpleRetentionPolicy("-");
								}

								backupJobDCList.add(backupJobDC);
								

							}

						}

					} else {
						
						// A job not yet in the cache gets an empty cid, and its run time is not
						// written to the cache here.
						Instant APIInstant = Instant.parse(sessionCreationTs);
						long lastRunTime = APIInstant.toEpochMilli();
						
						backupJobDC.setLastRunUTC(sessionCreationTs);
						backupJobDC.setCid("");
						backupJobDC.setStartTime(lastRunTime);

						Instant APIEndInstant = Instant.parse(sessionEndTs);
						long endTime = APIEndInstant.toEpochMilli();
						backupJobDC.setEndTime(endTime);

						backupJobDC.setState(sessionState);
						backupJobDC.setResult(sessionResult);

						backupJobDC.setRetry(sessionIsRetry);
						backupJobDC.setTimeTaken(endTime - lastRunTime);

						if (isReplicaJob) {
							backupJobDC.setJobReason("-");
						} else {
							populateFailureReasonAndThreshold(backupJobDC, lastBackupJobSession);
						}

						backupJobDC.setCt(backupServerDC.getCt());
						backupJobDC.setUuid(jobUuid);
						backupJobDC.setType(jobType);
						backupJobDC.setName(jobName);
						backupJobDC.setCreatedPlatform(jobPlatform);
						backupJobDC.setDescription(jobDescription);
						backupJobDC.setScheduled(jobScheduleConfigured);
						backupJobDC.setEnabled(jobScheduleEnabled);

						// Convert NextRun to epoch milli if present and parsable
						if (currentJob.has("NextRun") && !currentJob.isNull("NextRun")) {
							try {
								Instant nextRunInstant = Instant.parse(currentJob.optString("NextRun", ""));
								long nextRunTime = nextRunInstant.toEpochMilli();
								backupJobDC.setNextRun(nextRunTime);
							} catch (Exception e) {
								// Not parsable, do not set NextRun
							}
						}

						if (!isReplicaJob) {
							setSimpleRetentionPolicy(backupJobDC, backupJobs.getJSONObject(i));
						} else {
							backupJobDC.setSimpleRetentionPolicy("-");
						}

						backupJobDCList.add(backupJobDC);
					}

				}

			} catch (Exception e) {
				EUMLog.log("VEEAM","Exception while fetching backup job info - uid :" + jobUuid + "- backup server mid : " + backupServerDC.getMid() + " - error : " + e);
				e.printStackTrace();
			}

		}

		// Written only when the loop finishes; an exception from the server or job-list fetch
		// leaves these totals and the job list at the bean's defaults.
		backupServerDC.setSuccessBackupJobcount(successBackupJobcount);
		backupServerDC.setFailedBackupJobcount(failedBackupJobcount);
		backupServerDC.setWarningsBackupJobcount(warningsBackupJobcount);
		backupServerDC.setScheduledBackupJobcount(scheduledBackupJobcount);
		backupServerDC.setBackupJobList(backupJobDCList);

	}

	/**
	 * Populates job failure reason and threshold flags for a job that has Failed or
	 * Warning result.
	 * Delegates all REST calls to VeeamEnterpriseAPIUtil.
	 */
	private void populateFailureReasonAndThreshold(VeeamBackupJobDCBean backupJobDC, JSONObject lastBackupJobSession) {
		// A null result yields "-"; Success and other results return without setting a reason, so
		// it keeps the bean's default.
		String result = backupJobDC.getResult();
		if (result == null) {
			backupJobDC.setJobReason("-");
			return;
		}

		boolean isFailed = result.equalsIgnoreCase("Failed");
		boolean isWarning = result.equalsIgnoreCase("Warning");

		if (!isFailed && !isWarning) {
			// Success or other status — nothing to populate
           return;
		}

		// Set threshold flags based on job run result
		if (isFailed) {
			backupJobDC.setJobRunFailedStatus((byte) 0);
		} else {
			backupJobDC.setJobRunWarningStatus((byte) 0);
		}

		try {
            // getString throws when the session has no UID, which the catch turns into a "-"
            // reason.
            String backupSessionUid = VeeamEnterpriseAPIUtil.getUuidFromUidOrHref(lastBackupJobSession.getString("UID"));
			JSONObject backupTaskSession = veeamEnterpriseAPIUtil.getBackupTaskSession(backupSessionUid);
			String reason = "";
			// A missing task session or one without a Reason gives an empty reason rather than
			// "-".
			if (backupTaskSession != null && backupTaskSession.has("Reason")) {
				reason = backupTaskSession.getString("Reason");
			}
			backupJobDC.setJobReason(reason);
		} catch (Exception ex) {
			EUMLog.log("VEEAM",
					"Failed to fetch BackupTaskSession reason for job uuid: " + backupJobDC.getUuid()
							+ " - mid: " + backupServerDC.getMid()
							+ " - reason: " + ex);
			backupJobDC.setJobReason("-");
		}
	}

	/**
	 * Sets "-" when JobInfo is missing or parsing throws, but leaves the value unset when no
	 * policy or no matching limit type is found; replica jobs never reach here.
	 */
	private void setSimpleRetentionPolicy(VeeamBackupJobDCBean backupJobDC, JSONObject jobJson) {
		try {
			JSONObject jobInfo = jobJson.optJSONObject("JobInfo");
			if (jobInfo == null) {
				backupJobDC.setSimpleRetentionPolicy("-");
				return;
			}

			JSONObject simpleRetentionPolicy;
			// Agent jobs keep the policy directly under JobInfo, while other jobs nest it under
			// BackupJobInfo.
			if ("AgentBackup".equals(backupJobDC.getType())) {
				simpleRetentionPolicy = jobInfo.optJSONObject("SimpleRetentionPolicy");
			} else {
				JSONObject backupJobInfo = jobInfo.optJSONObject("BackupJobInfo");
				simpleRetentionPolicy = backupJobInfo == null ? null : backupJobInfo.optJSONObject("SimpleRetentionPolicy");
			}

			if (simpleRetentionPolicy == null || !simpleRetentionPolicy.has("RetainLimitType")) {
				return;
			}

			String limitType = simpleRetentionPolicy.getString("RetainLimitType");
			// For example, RetainLimitType "Days" with RetainDaysToKeep 14 gives "14 Days", and
			// "Cycles" with RetainCycles 7 gives "7 Cycles"; any other type leaves the value
			// unset.
			if ("Days".equalsIgnoreCase(limitType) && simpleRetentionPolicy.has("RetainDaysToKeep")) {
				backupJobDC.setSimpleRetentionPolicy(simpleRetentionPolicy.get("RetainDaysToKeep") + " Days");
			} else if ("Cycles".equalsIgnoreCase(limitType) && simpleRetentionPolicy.has("RetainCycles")) {
				backupJobDC.setSimpleRetentionPolicy(simpleRetentionPolicy.get("RetainCycles") + " Cycles");
			}
		} catch (Exception ex) {
			EUMLog.log("VEEAM",
					"Skipping SimpleRetentionPolicy for job uuid: " + backupJobDC.getUuid() + " - reason: " + ex);
			backupJobDC.setSimpleRetentionPolicy("-");
		}
	}

}
