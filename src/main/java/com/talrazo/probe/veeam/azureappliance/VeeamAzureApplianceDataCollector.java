/*
 * Collects the latest Azure policy sessions for one backup server and writes the resulting job
 * beans and counters onto the VeeamBackupServerDCBean given to the constructor.
 * fetchVeeamAzureData borrows a connection from VeeamConnectionHolder, wraps it in
 * VeeamAzureAPIUtil and passes the wrapper to fetchData, then surrenders the connection in a
 * finally block. fetchData walks every policy, gathers its last snapshot, backup and archive
 * sessions, and turns each session into a VeeamBackupJobDCBean. The JSON map from the constructor
 * is used to find known jobs and is also updated in place with newer run times, so its state
 * carries back to the caller.
 */
package com.talrazo.probe.veeam.azureappliance;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.veeam.backupserver.VeeamBackupJobDCBean;
import com.talrazo.probe.veeam.backupserver.VeeamBackupServerDCBean;
import com.talrazo.probe.veeam.connection.VeeamAzureConnection;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.connection.VeeamCredential;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.util.VeeamAzureAPIUtil;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VeeamAzureApplianceDataCollector {

    /**
     * Output target: fetchData overwrites its job counters and job list, and its mid appears in
     * log messages.
     */
    VeeamBackupServerDCBean backupServerDC = null;

    /**
     * Keyed by policyUuid (policy id, a fixed infix, then the session type); each value must hold
     * LAST_RUN_TIME as an ISO-8601 instant string and CHILD_KEY. Entries are overwritten here when
     * a newer session is seen.
     */
    JSONObject backupJobconfigDetailsUidVsCid = null;

    /**
     * Passed to both createConnection and surrenderConnection, so the connection goes back under
     * the same credential it was borrowed with.
     */
    VeeamCredential veeamCredential = null;

    public VeeamAzureApplianceDataCollector(VeeamBackupServerDCBean backupServerDC, JSONObject backupJobconfigDetailsUidVsCid, VeeamCredential veeamCredential) {
        this.backupServerDC = backupServerDC;
        this.backupJobconfigDetailsUidVsCid = backupJobconfigDetailsUidVsCid;
        this.veeamCredential = veeamCredential;
    }

    /**
     * Each catch block only rethrows, so callers see the original exception type. Failures inside
     * policy collection are caught in fetchData and do not reach here; only connection setup, the
     * cast and the API wrapper's construction can throw out of this method.
     */
    public void fetchVeeamAzureData() throws NoRouteToHostException, SocketTimeoutException, LoginExceedException, InvalidLoginException, Exception {

        VeeamAzureConnection veeamAzureConnection = null;

        try {

            // The holder's result is cast to VeeamAzureConnection; any other connection type fails
            // here with ClassCastException before any data is fetched.
            veeamAzureConnection = (VeeamAzureConnection) VeeamConnectionHolder.createConnection(veeamCredential);

            VeeamAzureAPIUtil veeamAzureAPIUtil = new VeeamAzureAPIUtil(veeamAzureConnection);

            // A null connection skips collection entirely and leaves backupServerDC's job fields
            // as they were; the finally block then logs instead of surrendering.
            if (veeamAzureConnection != null) {
                fetchData(backupServerDC, veeamAzureAPIUtil);
            }

        } catch (NoRouteToHostException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (LoginExceedException e) {
            throw e;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
        finally {
            // Runs on success and after every rethrown exception, so a non-null borrowed
            // connection is handed back on each path.
            if (veeamAzureConnection != null) {
                VeeamConnectionHolder.surrenderConnection(veeamAzureConnection, veeamCredential);
            } else {
                EUMLog.log("VEEAM", "Veeam Azure Appliance Connection not available for mid : " + backupServerDC.getMid());
            }
        }

    }

    /**
     * Tallies sessions rather than policies: each policy can contribute up to three sessions
     * (snapshot, backup, archive), and each session adds 1 to backupJobcount and to at most one
     * status counter. One try wraps the whole loop, so an exception at any policy stops all later
     * policies, yet the counts and list built so far are still written to backupServerDC after the
     * catch.
     */
    private void fetchData(VeeamBackupServerDCBean backupServerDC, VeeamAzureAPIUtil veeamAzureAPIUtil) {
        int scheduledBackupPolicycount = 0;
        int successBackupPolicycount = 0;
        int failedBackupPolicycount = 0;
        int warningsBackupPolicycount = 0;
        int backupJobcount = 0;
        List<VeeamBackupJobDCBean> backupJobDCList = new ArrayList<>();
        try {
            JSONArray backupPolices = veeamAzureAPIUtil.getAllVMBackupPolicies();
            for (int i = 0; i < backupPolices.length(); i++) {
                String policyId = backupPolices.getJSONObject(i).getString("id");
                JSONArray allJobSessions = new JSONArray();

                // The snapshot session is requested for every policy; backup and archive sessions
                // only when their flags are true. isBackupConfigured must be present, since
                // getBoolean throws otherwise, while isArchiveBackupConfigured may be absent.
                JSONObject lastSnapShotSession = veeamAzureAPIUtil.getLastSnapshotSession(policyId);
                if (lastSnapShotSession != null) allJobSessions.put(lastSnapShotSession);
                if (backupPolices.getJSONObject(i).getBoolean("isBackupConfigured")) {
                    JSONObject lastBackupSession = veeamAzureAPIUtil.getLastBackupSession(policyId);
                    if (lastBackupSession != null) allJobSessions.put(lastBackupSession);
                }
                if (backupPolices.getJSONObject(i).has("isArchiveBackupConfigured")) {
                    if (backupPolices.getJSONObject(i).getBoolean("isArchiveBackupConfigured")) {
                        JSONObject lastArchiveBackupSession = veeamAzureAPIUtil.getLastArchiveBackupSession(policyId);
                        if (lastArchiveBackupSession != null) allJobSessions.put(lastArchiveBackupSession);
                    }
                }
                // Example: a policy with a snapshot and a backup session but archive off adds 2
                // here.
                backupJobcount += allJobSessions.length();

                for (int j = 0; j < allJobSessions.length(); j++) {
                    VeeamBackupJobDCBean backupJobDC = new VeeamBackupJobDCBean();
                    JSONObject lastJobSession = allJobSessions.getJSONObject(j);
                    // Identity of one job: the policy id, a fixed infix, then the session's type,
                    // so one policy yields a separate uuid per session type. This is the key into
                    // backupJobconfigDetailsUidVsCid.
                    String policyUuid = policyId.concat("_SITE24X7_AZURE_".concat(lastJobSession.getString("type")));

                    // Status matching ignores case; a status other than Error, Warning or Success
                    // is counted in backupJobcount but in no status counter. These counters update
                    // before any time parsing, so a later parse failure still leaves them
                    // incremented.
                    if (lastJobSession.getString("status").equalsIgnoreCase("Error")) {
                        failedBackupPolicycount++;
                    } else if (lastJobSession.getString("status").equalsIgnoreCase("Warning")) {
                        warningsBackupPolicycount++;
                    } else if (lastJobSession.getString("status").equalsIgnoreCase("Success")) {
                        successBackupPolicycount++;
                    }

                    // Counted once per session, not per policy: a scheduled policy with three
                    // sessions adds 3.
                    if (backupPolices.getJSONObject(i).getBoolean("isScheduleConfigured")) {
                        scheduledBackupPolicycount++;
                    }

                    // Known job: a bean is produced only when the session start differs from the
                    // stored LAST_RUN_TIME and parses to a strictly later instant, so the same or
                    // an older session is not reported twice. Unknown jobs fall to the else branch
                    // and are reported on every run.
                    if (backupJobconfigDetailsUidVsCid.has(policyUuid)) {
                        JSONObject currentJobconfig = backupJobconfigDetailsUidVsCid.getJSONObject(policyUuid);
                        if (!currentJobconfig.getString("LAST_RUN_TIME").equalsIgnoreCase(lastJobSession.getString("executionStartTime"))) {
                            Instant APIInstant = Instant.parse(lastJobSession.getString("executionStartTime"));
                            long lastRunTime = APIInstant.toEpochMilli();
                            Instant ConfigInstant = Instant.parse(currentJobconfig.getString("LAST_RUN_TIME"));
                            long configLastRunTime = ConfigInstant.toEpochMilli();
                            if (lastRunTime > configLastRunTime) {
                                // Stored in the shared map before the bean is finished, so the
                                // caller sees the new run time even if a later step for this
                                // session throws and the bean is never added.
                                currentJobconfig.put("LAST_RUN_TIME", lastJobSession.getString("executionStartTime"));
                                backupJobDC.setLastRunUTC(lastJobSession.getString("executionStartTime"));
                                backupJobDC.setCid(currentJobconfig.getString("CHILD_KEY"));
                                backupJobDC.setStartTime(lastRunTime);

                                Instant APIEndInstant = Instant.parse(lastJobSession.getString("executionStopTime"));
                                long endTime = APIEndInstant.toEpochMilli();
                                backupJobDC.setEndTime(endTime);
                                backupJobDC.setState("");
                                backupJobDC.setResult(lastJobSession.getString("status"));
                                // Duration in epoch milliseconds: a start of 1000 and a stop of
                                // 61000 give 60000.
                                backupJobDC.setTimeTaken(endTime - lastRunTime);

                                if (backupJobDC.getResult().equalsIgnoreCase("Error") || backupJobDC.getResult().equalsIgnoreCase("Warning")) {
                                    String lastSessionId = lastJobSession.getString("id");

                                    // This extra API call is made only for Error and Warning
                                    // results; a log without a message key gives an empty reason.
                                    JSONObject lastSessionLog = veeamAzureAPIUtil.getSessionLog(lastSessionId);
                                    backupJobDC.setJobReason(lastSessionLog.has("message") ? lastSessionLog.getString("message") : "");

                                    if (backupJobDC.getResult().equalsIgnoreCase("Error")) {
                                        // Only the flag matching the result is set to 0; the other
                                        // is left untouched on this new bean.
                                        backupJobDC.setJobRunFailedStatus((byte) 0);
                                    } else if (backupJobDC.getResult().equalsIgnoreCase("Warning")) {
                                        backupJobDC.setJobRunWarningStatus((byte) 0);
                                    }
                                }
                                backupJobDC.setCid(currentJobconfig.getString("CHILD_KEY"));
                                backupJobDC.setCt(backupServerDC.getCt());
                                backupJobDC.setUuid(policyUuid);
                                backupJobDC.setType(lastJobSession.getString("localizedType"));
                                // Display name is policyName from backupJobInfo plus "_" and the
                                // localized type just stored, e.g. Daily and Snapshot give
                                // Daily_Snapshot.
                                backupJobDC.setName(lastJobSession.getJSONObject("backupJobInfo").getString("policyName").concat("_" + backupJobDC.getType()));
                                backupJobDC.setCreatedPlatform("Azure");
                                backupJobDC.setDescription(backupPolices.getJSONObject(i).getString("description"));
                                backupJobDC.setScheduled(backupPolices.getJSONObject(i).getBoolean("isScheduleConfigured"));
                                backupJobDC.setEnabled(backupPolices.getJSONObject(i).getBoolean("isEnabled"));

                                // nextRun is set only when the policy carries nextExecutionTime;
                                // otherwise it keeps the bean's default.
                                if (backupPolices.getJSONObject(i).has("nextExecutionTime")) {
                                    Instant nextRunInstant = Instant.parse(backupPolices.getJSONObject(i).getString("nextExecutionTime"));
                                    long nextRunTime = nextRunInstant.toEpochMilli();
                                    backupJobDC.setNextRun(nextRunTime);
                                }
                                backupJobDC.setSimpleRetentionPolicy("");
                                backupJobDCList.add(backupJobDC);
                            }
                        }
                    } else {
                        Instant APIInstant = Instant.parse(lastJobSession.getString("executionStartTime"));
                        long lastRunTime = APIInstant.toEpochMilli();
                        backupJobDC.setLastRunUTC(lastJobSession.getString("executionStartTime"));
                        // An unknown job has no CHILD_KEY, so its cid is empty, and no map entry
                        // is added here, which is why such jobs are not filtered by run time.
                        backupJobDC.setCid("");
                        backupJobDC.setStartTime(lastRunTime);

                        Instant APIEndInstant = Instant.parse(lastJobSession.getString("executionStopTime"));
                        long endTime = APIEndInstant.toEpochMilli();
                        backupJobDC.setEndTime(endTime);
                        backupJobDC.setState("");
                        backupJobDC.setResult(lastJobSession.getString("status"));
                        backupJobDC.setTimeTaken(endTime - lastRunTime);

                        if (backupJobDC.getResult().equalsIgnoreCase("Error") || backupJobDC.getResult().equalsIgnoreCase("Warning")) {
                            String lastSessionId = lastJobSession.getString("id");

                            JSONObject lastSessionLog = veeamAzureAPIUtil.getSessionLog(lastSessionId);
                            backupJobDC.setJobReason(lastSessionLog.has("message") ? lastSessionLog.getString("message") : "");

                            if (backupJobDC.getResult().equalsIgnoreCase("Error")) {
                                backupJobDC.setJobRunFailedStatus((byte) 0);
                            } else if (backupJobDC.getResult().equalsIgnoreCase("Warning")) {
                                backupJobDC.setJobRunWarningStatus((byte) 0);
                            }
                        }

                        backupJobDC.setCt(backupServerDC.getCt());
                        backupJobDC.setUuid(policyUuid);
                        backupJobDC.setType(lastJobSession.getString("localizedType"));
                        backupJobDC.setName(lastJobSession.getJSONObject("backupJobInfo").getString("policyName").concat("_" + backupJobDC.getType()));
                        backupJobDC.setCreatedPlatform("Azure");
                        backupJobDC.setDescription(backupPolices.getJSONObject(i).getString("description"));
                        backupJobDC.setScheduled(backupPolices.getJSONObject(i).getBoolean("isScheduleConfigured"));
                        backupJobDC.setEnabled(backupPolices.getJSONObject(i).getBoolean("isEnabled"));

                        if (backupPolices.getJSONObject(i).has("nextExecutionTime")) {
                            Instant nextRunInstant = Instant.parse(backupPolices.getJSONObject(i).getString("nextExecutionTime"));
                            long nextRunTime = nextRunInstant.toEpochMilli();
                            backupJobDC.setNextRun(nextRunTime);
                        }
                        backupJobDC.setSimpleRetentionPolicy("");
                        backupJobDCList.add(backupJobDC);
                    }
                }
            }

        } catch (Exception e) {
            // Logs the stack trace and does not rethrow; partial results are still written below.
            EUMLog.log("VEEAM", "Exception while fetching policy info in Azure Appliance mid : " + backupServerDC.getMid() + "\n" + Util.getStackTrace(e));
        }

        // These setters replace any earlier values on backupServerDC rather than adding to them,
        // and they run whether or not the loop completed.
        backupServerDC.setBackupJobcount(backupJobcount);
        backupServerDC.setSuccessBackupJobcount(successBackupPolicycount);
        backupServerDC.setFailedBackupJobcount(failedBackupPolicycount);
        backupServerDC.setWarningsBackupJobcount(warningsBackupPolicycount);
        backupServerDC.setScheduledBackupJobcount(scheduledBackupPolicycount);
        backupServerDC.setBackupJobList(backupJobDCList);
    }


}
