/*
 * Collects backup-job results from a Commvault Command Center into one backup-server bean.
 * fetchCommServerData gets a connection from VeeamConnectionHolder for the stored credential,
 * wraps it in CommvaultAPIUtil, runs fetchData, and returns the connection to the holder in a
 * finally block. fetchData walks the job array and sorts each job's status into success, failed,
 * warning or scheduled counts. It builds a job bean for each job not yet known, or for a known job
 * whose start time is newer than the stored one. The counts and the job list are written to the
 * server bean even when parsing stops partway.
 */
package com.talrazo.probe.commvault.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.commvault.connection.CommvaultConnection;
import com.talrazo.probe.commvault.util.CommvaultAPIUtil;
import com.talrazo.probe.veeam.backupserver.VeeamBackupJobDCBean;
import com.talrazo.probe.veeam.backupserver.VeeamBackupServerDCBean;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.connection.VeeamCredential;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandCenterDataCollector 
{
	private VeeamBackupServerDCBean backupServerDC;
	/**
	 * Keyed by jobId ("planId_subclientId"). Each value holds LAST_RUN_TIME in epoch seconds and
	 * CHILD_KEY. fetchData writes LAST_RUN_TIME back into this object, so the caller's map is
	 * changed in place.
	 */
	private JSONObject backupJobconfigDetailsUidVsCid;
	private VeeamCredential veeamCredential;
	
	public CommandCenterDataCollector(VeeamBackupServerDCBean backupServerDC , JSONObject backupJobconfigDetailsUidVsCid , VeeamCredential veeamCredential)
	{
		this.backupServerDC = backupServerDC;
		this.backupJobconfigDetailsUidVsCid = backupJobconfigDetailsUidVsCid;
		this.veeamCredential = veeamCredential;
	}
	
	public void fetchCommServerData() throws NoRouteToHostException, SocketTimeoutException, LoginExceedException, InvalidLoginException, Exception
	{
		CommvaultConnection commvaultConnection = null;
		try
		{
			// The cast assumes the holder returns a CommvaultConnection for this credential; any
			// other type throws ClassCastException.
			commvaultConnection  = (CommvaultConnection) VeeamConnectionHolder.createConnection(this.veeamCredential);
			CommvaultAPIUtil commvaultAPIUtil = new CommvaultAPIUtil(commvaultConnection);
			if(commvaultConnection !=null)
			{
				fetchData(this.backupServerDC , commvaultAPIUtil);
			}
		}
		catch(Exception e)
		{
			// Rethrowing the same exception keeps its type, so callers still see the login and
			// network exceptions declared above.
			throw e;
		}
		finally 
		{
			// The connection goes back to the holder on every exit path, including when fetchData
			// or the rethrow ends the try block.
			if(commvaultConnection !=null)
			{
				VeeamConnectionHolder.surrenderConnection(commvaultConnection , this.veeamCredential);
			}
			else
			{
				EUMLog.log("VEEAM", "Commvault command center Connection not available for mid : "+this.backupServerDC.getMid());
			}
		}
	}
	
	private void fetchData(VeeamBackupServerDCBean backupServerDC , CommvaultAPIUtil commvaultAPIUtil)
	{
		// Counts are local and copied to the bean only after the loop, so a run always replaces
		// the counts from any earlier run.
		int scheduledBackupJobcount = 0 , successBackupJobcount = 0 , failedBackupJobcount = 0 , warningsBackupJobcount = 0;
		List<VeeamBackupJobDCBean> backupJobDCList=new ArrayList<VeeamBackupJobDCBean>();
		try
		{
			JSONArray backupJobs = commvaultAPIUtil.getJobDetails();
			// The total is the array length, so jobs whose status matches no case below still
			// count toward it.
			backupServerDC.setBackupJobcount(backupJobs.length());
			for(int i = 0 ; i < backupJobs.length() ; i++)
			{
				VeeamBackupJobDCBean backupJobDC = new VeeamBackupJobDCBean();
				JSONObject currentJob = backupJobs.getJSONObject(i);
				// Each id stays 0 when its object or field is missing. Plan 12 with subclient 7
				// gives "12_7"; a job with neither gives "0_0".
				long planId = 0 , subclientId = 0 ;
				if(currentJob.has("plan"))
				{
					JSONObject plan = currentJob.getJSONObject("plan");
					if(plan.has("planId"))
					{
						planId = plan.getLong("planId");
					}
				}
				if(currentJob.has("subclient"))
				{
					JSONObject subclient = currentJob.getJSONObject("subclient");
					if(subclient.has("subclientId"))
					{
						subclientId = subclient.getLong("subclientId");
					}
				}
				String jobId = planId+"_"+subclientId;
				String status = currentJob.getString("status");
				// Matching is exact and case-sensitive. A status in no case is counted in no
				// bucket, yet it still produces a job bean below.
				switch (status) {
				case "Completed":
				case "Running":
				case "Running (cannot be verified)":
				case "Committed":
				{
					successBackupJobcount++;
					break;
				}
				case "Failed":
				case "Failed to Start":
				case "Interrupted":
				case "Killed":
				case "Abnormal Terminated Cleanup":
				{
					failedBackupJobcount++;
					break;
				}
				case "Completed w/ one or more warnings":
				case "Completed w/ one or more errors":
				{
					warningsBackupJobcount++;
					break;
				}
				case "Queued":
				case "Waiting":
				case "Pending":
				case "Suspend":
				case "Suspended":
				case "Kill Pending":
				case "Interrupt Pending":
				{
					scheduledBackupJobcount++;
					break;
				}
					
				}
				// The API returns epoch seconds; for example, 1000 s becomes 1,000,000 ms.
				long jobStartTimeMillis = currentJob.getLong("jobStartTime")*1000;
				long jobEndTimeMillis = currentJob.getLong("jobEndTime")*1000;
				// A known job is reported only when its start is strictly later than the stored
				// LAST_RUN_TIME. Storing the new start time lets a later entry with the same id in
				// this array compare against it.
				if(this.backupJobconfigDetailsUidVsCid.has(jobId))
				{
					JSONObject currentJobconfig = this.backupJobconfigDetailsUidVsCid.getJSONObject(jobId);
					// LAST_RUN_TIME is read with getLong, which also parses the string form
					// written back in the next branch.
					long configLastRunTimeMillis = Instant.ofEpochSecond(currentJobconfig.getLong("LAST_RUN_TIME")).toEpochMilli();
					if(jobStartTimeMillis > configLastRunTimeMillis)
					{
						// Stored as a string of epoch seconds, the same unit as the value compared
						// above.
						currentJobconfig.put("LAST_RUN_TIME", String.valueOf(currentJob.getLong("jobStartTime")));
						backupJobDC.setLastRunUTC(String.valueOf(currentJob.getLong("jobStartTime")));
						backupJobDC.setCid(currentJobconfig.getString("CHILD_KEY"));
						backupJobDC.setStartTime(jobStartTimeMillis);
						backupJobDC.setEndTime(jobEndTimeMillis);
						backupJobDC.setState("");
						backupJobDC.setResult(status);
						backupJobDC.setTimeTaken(jobEndTimeMillis-jobStartTimeMillis);
						if(status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Failed to Start"))
						{
							backupJobDC.setJobReason("Failed Job");
						}
						// Only "Failed" and "Failed to Start" set the failed flag, and only the
						// two "Completed w/" statuses set the warning flag. Every other status
						// leaves both flags at the bean's defaults.
						if(status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Failed to Start"))
						{
							backupJobDC.setJobRunFailedStatus((byte)0);
						}
						else if(status.equalsIgnoreCase("Completed w/ one or more warnings") || status.equalsIgnoreCase("Completed w/ one or more errors"))
						{
							backupJobDC.setJobRunWarningStatus((byte)0);
						}
						backupJobDC.setCt(backupServerDC.getCt());
						backupJobDC.setUuid(jobId);
						backupJobDC.setType(currentJob.getString("appTypeName"));
						// For example, backup set "set1" with jobId "12_7" becomes "set1_12_7".
						backupJobDC.setName(currentJob.getString("backupSetName").concat("_"+jobId));
						backupJobDC.setCreatedPlatform("Commvault");
						backupJobDC.setDescription("-");
						backupJobDC.setScheduled(false);
						backupJobDC.setEnabled(false);
						backupJobDC.setSimpleRetentionPolicy("");
						backupJobDCList.add(backupJobDC);
					}
				}else
				{
					backupJobDC.setLastRunUTC(String.valueOf(currentJob.getLong("jobStartTime")));
					backupJobDC.setCid("");
					backupJobDC.setStartTime(jobStartTimeMillis);
					backupJobDC.setEndTime(jobEndTimeMillis);
					backupJobDC.setState("");
					backupJobDC.setResult(status);
					backupJobDC.setTimeTaken(jobEndTimeMillis-jobStartTimeMillis);
					if(status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Failed to Start"))
					{
						backupJobDC.setJobReason("Failed Job");
					}
					if(status.equalsIgnoreCase("Failed") || status.equalsIgnoreCase("Failed to Start"))
					{
						backupJobDC.setJobRunFailedStatus((byte)0);
					}
					else if(status.equalsIgnoreCase("Completed w/ one or more warnings") || status.equalsIgnoreCase("Completed w/ one or more errors"))
					{
						backupJobDC.setJobRunWarningStatus((byte)0);
					}
					backupJobDC.setCt(backupServerDC.getCt());
					backupJobDC.setUuid(jobId);
					backupJobDC.setType(currentJob.getString("appTypeName"));
					backupJobDC.setName(currentJob.getString("backupSetName").concat("_"+jobId));
					backupJobDC.setCreatedPlatform("Commvault");
					backupJobDC.setDescription("-");
					backupJobDC.setScheduled(false);
					backupJobDC.setEnabled(false);
					backupJobDC.setSimpleRetentionPolicy("");
					backupJobDCList.add(backupJobDC);
				}
			}
		}
		catch(Exception e)
		{
			// Any JSON error, such as a missing status or time field, ends the loop. Beans already
			// built are kept and the partial counts are still written below.
			EUMLog.log("VEEAM", "Exception while fetching job info in Commvault command center mid : "+this.backupServerDC.getMid()+"\n"+Util.getStackTrace(e));
		}
		backupServerDC.setSuccessBackupJobcount(successBackupJobcount);
		backupServerDC.setFailedBackupJobcount(failedBackupJobcount);
		backupServerDC.setWarningsBackupJobcount(warningsBackupJobcount);
		backupServerDC.setScheduledBackupJobcount(scheduledBackupJobcount);
		backupServerDC.setBackupJobList(backupJobDCList);
	}
}
