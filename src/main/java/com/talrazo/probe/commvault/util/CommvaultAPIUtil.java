/*
 * Queries a Commvault Command Center REST API and reduces each response to what the caller needs.
 * Every method appends a fixed path to the connection's base URL, fetches a JSONObject and filters
 * it: the newest backup job per plan and subclient, the servers flagged as CommServe, the number
 * of tapes, and the license body. getSnapshotDetails chains requests: it lists storage policies,
 * fetches each one, collects the snapshot copy ids, then fetches a backup destination per copy.
 * When a method's top-level key is missing, it returns null or -1, except getSnapshotDetails,
 * which returns an empty array.
 */
package com.talrazo.probe.commvault.util;

import com.talrazo.probe.commvault.connection.CommvaultConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommvaultAPIUtil {

	/**
	 * Supplies the base URL and does the HTTP fetch for every method, so each method's results
	 * depend on its current target.
	 */
	private CommvaultConnection commvaultConnection;
    public static final String API_SERVERS = "/commandcenter/api/v4/servers";
    public static final String API_JOBS = "/commandcenter/api/Job";
    public static final String API_TAPES = "/commandcenter/api/v4/storage/tape";
    public static final String API_LICENSE = "/commandcenter/api/v4/license";
    public static final String API_STORAGE_POLICY = "/commandcenter/api/v2/storagePolicy";
    public static final String API_BACKUP_DESTINATION = "/commandcenter/api/v4/plan/backupDestination/";

	public CommvaultAPIUtil(CommvaultConnection commvaultConnection) {
		this.commvaultConnection = commvaultConnection;
	}
    
    /**
     * Keeps one job per plan and subclient pair: the latest backup by start time.
     */
    public JSONArray getJobDetails() throws JSONException, Exception {
        String apiUrl = commvaultConnection.getUrl() + API_JOBS;
        JSONArray filteredJobs = new JSONArray();

        // Only a missing "jobs" key sends the method to the null return; an empty array gives an
        // empty result.
        JSONObject response = commvaultConnection.getJSONObjectResponse(apiUrl);

        if (response.has("jobs")) {
            JSONArray jobs = response.getJSONArray("jobs");
            Map<String, JSONObject> latestJobsMap = new HashMap<>();

            for (int i = 0; i < jobs.length(); i++) {
                // If an entry has no "jobSummary" object, getJSONObject throws and the whole call
                // fails with a JSONException.
                JSONObject job = jobs.getJSONObject(i).getJSONObject("jobSummary");

                // Filter jobs based on job type "Backup"
                if (job.has("jobType") && "Backup".equals(job.getString("jobType"))) {
                    // Group jobs by plan and sub-client
                    long planId = 0;
                    if (job.has("plan")) {
                        JSONObject plan = job.getJSONObject("plan");
                        if (plan.has("planId")) {
                            planId = plan.getLong("planId");
                        }
                    }
                    long subclientId = 0;
                    if (job.has("subclient")) {
                        JSONObject subclient = job.getJSONObject("subclient");
                        if (subclient.has("subclientId")) {
                            subclientId = subclient.getLong("subclientId");
                        }
                    }
                    // A missing plan or subclient counts as id 0. For example, planId 5 with no
                    // subclient gives "5_0", so all such jobs share one group.
                    String groupKey = planId + "_" + subclientId;

                    // Compare jobStartTime and keep the latest job in the group
                    long jobStartTime = job.optLong(CommvaultAPIKeyConstants.JOB_START_TIME, 0);
                    // Only a strictly later start time replaces the stored job, so on a tie the
                    // job seen first in the response stays.
                    if (latestJobsMap.containsKey(groupKey)) {
                        JSONObject existingJob = latestJobsMap.get(groupKey);
                        long existingJobStartTime = existingJob.optLong(CommvaultAPIKeyConstants.JOB_START_TIME, 0);

                        if (jobStartTime > existingJobStartTime) {
                            latestJobsMap.put(groupKey, job);
                        }
                    } else {
                        latestJobsMap.put(groupKey, job);
                    }
                }
            }
            
            // The output follows HashMap iteration order, not the order of the response.
            for (JSONObject latestJob : latestJobsMap.values()) {
                filteredJobs.put(latestJob);
            }
            
            return filteredJobs;
        }

        return null;
    }
    
    /**
     * Returns only servers whose "isCommServer" flag is true. Servers without the flag are
     * dropped.
     */
    public JSONArray getServers() throws Exception {
        String apiUrl = commvaultConnection.getUrl() + API_SERVERS;
        
        JSONObject response = commvaultConnection.getJSONObjectResponse(apiUrl);

        JSONArray filteredServers = new JSONArray();

        if (response.has("servers")) {
            JSONArray servers = response.getJSONArray("servers");
            // Filter servers based on isCommServer
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                if (server.has("isCommServer") && server.getBoolean("isCommServer")) {
                    filteredServers.put(server);
                }
            }
            return filteredServers;
        } else {
        	return null;
        }
    }
    
    /**
     * Returns -1 when the response has no "tapeStorage" key, which tells that case apart from an
     * empty list (0).
     */
    public int getNosOfTapes() throws Exception {
        String apiUrl = commvaultConnection.getUrl() + API_TAPES;
        
        JSONObject response = commvaultConnection.getJSONObjectResponse(apiUrl);

        if (response.has("tapeStorage")) {
            JSONArray tapes = response.getJSONArray("tapeStorage");
            return tapes.length();
        }
		return -1;
    }
    
    public JSONObject getLicenseDetails() throws Exception {
        String apiUrl = commvaultConnection.getUrl() + API_LICENSE;
        
        JSONObject response = commvaultConnection.getJSONObjectResponse(apiUrl);
        
        // "expiryDate" is the only check that the response is a license body. The whole response
        // is returned unchanged.
        if (response.has("expiryDate")) {
            return response;
        }
        return null;
    }
    
    /**
     * Makes 1 + P + C requests, where P is the number of policies and C is the number of snapshot
     * copies found.
     */
    public JSONArray getSnapshotDetails() throws Exception {
        String apiUrl = commvaultConnection.getUrl() + API_STORAGE_POLICY;

        JSONObject response = commvaultConnection.getJSONObjectResponse(apiUrl);

        JSONArray resultArray = new JSONArray();
        List<Long> copyIdsArray = new ArrayList<>();

        if (response.has("policies")) {
            JSONArray policies = response.getJSONArray("policies");
            // Ids are gathered first. A policy without a "storagePolicy" object or an id throws,
            // and no detail request is made.
            long[] storagePolicyIds = new long[policies.length()];

            for (int i = 0; i < policies.length(); i++) {
                JSONObject policy = policies.getJSONObject(i);
                JSONObject storagePolicy = policy.getJSONObject("storagePolicy");
                storagePolicyIds[i] = storagePolicy.getLong("storagePolicyId");
            }

            for (long storagePolicyId : storagePolicyIds) {
                String policyApiUrl = commvaultConnection.getUrl() + API_STORAGE_POLICY + "/" + storagePolicyId;
                JSONObject policyResponse = commvaultConnection.getJSONObjectResponse(policyApiUrl);
                                
                if (policyResponse.has("policies")) {
                    JSONArray policyDetails = policyResponse.getJSONArray("policies");

                    for (int j = 0; j < policyDetails.length(); j++) {
                        JSONObject policyDetail = policyDetails.getJSONObject(j);

                        if (policyDetail.has("copies")) {
                            JSONArray copies = policyDetail.getJSONArray("copies");

                            for (int k = 0; k < copies.length(); k++) {
                                JSONObject copy = copies.getJSONObject(k);

                                // A copy counts as a snapshot only when "isSnapCopy" is the
                                // integer 1. A snapshot copy without a "StoragePolicyCopy" object
                                // is skipped.
                                if (copy.has("isSnapCopy") && copy.getInt("isSnapCopy") == 1) {
                                    if (copy.has("StoragePolicyCopy")) {
                                        JSONObject storagePolicyCopy = copy.getJSONObject("StoragePolicyCopy");
                                        long copyId = storagePolicyCopy.getLong("copyId");
                                        copyIdsArray.add(copyId);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A copy id listed under more than one policy is fetched, and added to the result,
            // once for each listing.
            for (Long copyId : copyIdsArray) {
                String copyApiUrl = commvaultConnection.getUrl() + API_BACKUP_DESTINATION + copyId;
                JSONObject copyResponse = commvaultConnection.getJSONObjectResponse(copyApiUrl);
                resultArray.put(copyResponse);
            }
        }
        // With no "policies" key, this is an empty array rather than null.
        return resultArray;
    }

    
}
