/*
 * Builds request URLs from the connection's base URL plus fixed API paths and hands each one to
 * the connection, which returns the parsed JSON body. Most list methods return a top-level array
 * taken straight from one response. The query-based job lists instead follow PagingInfo links page
 * by page and join each page's entities through mergeJSONArray and fetchNextPageURL. The "last
 * session" lookups ask the query endpoint for sessions sorted newest first and keep only the first
 * entry, and the task session lookups likewise keep only the first task. A static helper pulls a
 * hyphenated identifier out of a UID or href string.
 */
package com.talrazo.probe.veeam.util;

import com.talrazo.probe.veeam.connection.VeeamEnterpriseConnection;
import com.talrazo.probe.veeam.exception.BackupServerNotFoundException;
import com.talrazo.probe.veeam.exception.ResourceNotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class used to make request calls for veeam enterprise, process the responses
 * 
 *
 */
public class VeeamEnterpriseAPIUtil {

	/**
	 * Supplies the base URL that every method prefixes and performs each request; all methods
	 * share this one connection.
	 */
	VeeamEnterpriseConnection veeamEnterpriseConnection;
	/**
	 * Appended last as the query string, so any path segment such as a job id must come before it,
	 * e.g. /api/jobs/{id}?format=Entity.
	 */
	public static final String ENTITY = "?format=Entity";
	public static final String API_JOBS = "/api/jobs/";
	public static final String API_BACKUP_SERVERS = "/api/backupServers/";
	public static final String API_BACKUP_JOB_SESSION = "/api/backupSessions/";
	public static final String API_BACKUP_TASK_SESSION = "/api/backupTaskSessions/";
	public static final String API_JOB_STATS = "/api/reports/summary/job_statistics";
	public static final String API_OVERVIEW_STATS = "/api/reports/summary/overview";
	public static final String API_QUERY = "/api/query";
	public static final String API_NAS_JOBS = "/api/nas/jobs";
	
	public static final String BACKUP_SESSION = "/backupSessions";
	public static final String QUERY = "/api/query";
	public static final String TASK_SESSION = "/taskSessions";
	public static final String LOGON_SESSION = "/api/logonSessions";

	public VeeamEnterpriseAPIUtil(VeeamEnterpriseConnection veeamEnterpriseConnection) {

		this.veeamEnterpriseConnection = veeamEnterpriseConnection;

	}

	/**
	 * Collects the jobs of one backup server across every page; the filter value is appended to
	 * the URL exactly as given.
	 */
	public JSONArray getAllBackupServerJobs(String backupServerUid) throws ResourceNotFoundException, Exception {

		JSONArray result = new JSONArray();

		String apiUrl = veeamEnterpriseConnection.getUrl()
				+ "/api/query?type=Job&format=Entities&filter=BackupServerUid==" + backupServerUid;

		do {
			JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

			// Cleared before each parse so the loop ends unless this page offers a next link; that
			// link's Href is then requested as a full URL and is not joined to the base URL.
			apiUrl = null;

			if (respBody.has("Entities")) {

				// Once Entities is present, Jobs.Jobs must exist under it, or
				// getJSONObject/getJSONArray throws JSONException out of the method.
				mergeJSONArray(result,
						respBody.getJSONObject("Entities").getJSONObject("Jobs").getJSONArray("Jobs"));

			}

			if (respBody.has("PagingInfo")) {

				apiUrl = fetchNextPageURL(respBody.getJSONObject("PagingInfo"));

			}

		} while (apiUrl != null);

		return result;

	}

	/**
	 * Same paging loop as getAllBackupServerJobs, but agent jobs sit under
	 * Entities.AgentBackupJob.AgentBackupJobs.
	 */
	public JSONArray getAllAgentBackupJobs(String backupServerUid) throws ResourceNotFoundException, Exception {

		JSONArray result = new JSONArray();

		String apiUrl = veeamEnterpriseConnection.getUrl()
				+ "/api/query?type=AgentBackupJob&format=Entities&filter=BackupServerUid==" + backupServerUid;

		do {

			JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

			apiUrl = null;

			if (respBody.has("Entities")) {

				mergeJSONArray(result,
						respBody.getJSONObject("Entities").getJSONObject("AgentBackupJob").getJSONArray("AgentBackupJobs"));

			}

			if (respBody.has("PagingInfo")) {

				apiUrl = fetchNextPageURL(respBody.getJSONObject("PagingInfo"));

			}

		} while (apiUrl != null);

		return result;

	}

	/**
	 * Appends each element of sourceArray to targetArray in order, so pages keep their order; an
	 * element that is not an object throws JSONException.
	 */
	public static void mergeJSONArray(JSONArray targetArray, JSONArray sourceArray) throws JSONException {

		for (int i = 0; i < sourceArray.length(); i++) {

			targetArray.put(sourceArray.getJSONObject(i));

		}
	}

	/**
	 * Returns the Href of the first link whose Rel equals "Next" ignoring case, or null when
	 * pageInfo is null, has no Links, or has no next link; a link lacking Rel or Href throws
	 * JSONException.
	 */
	public String fetchNextPageURL(JSONObject pageInfo) throws JSONException {

		if (pageInfo != null && pageInfo.has("Links")) {

			JSONArray pageLinks = pageInfo.getJSONArray("Links");

			for (int i = 0; i < pageLinks.length(); i++) {

				JSONObject pagelink = pageLinks.getJSONObject(i);

				if (pagelink.getString("Rel").equalsIgnoreCase("Next")) {

					return pagelink.getString("Href");

				}

			}
		}

		return null;

	}

	public JSONArray getAllJobs() throws ResourceNotFoundException, Exception {

		JSONArray result = new JSONArray();

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_JOBS + ENTITY;

		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

		// The response must carry a Jobs array or JSONException is thrown; an empty array falls
		// through and a new empty array is returned instead.
		if (respBody.getJSONArray("Jobs").length() > 0) {

			result = respBody.getJSONArray("Jobs");

		}

		return result;

	}

	public JSONArray getAllBackupServers() throws ResourceNotFoundException, Exception {

		JSONArray result = new JSONArray();

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_BACKUP_SERVERS + ENTITY;

		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

		if (respBody.getJSONArray("BackupServers").length() > 0) {

			result = respBody.getJSONArray("BackupServers");

		}

		return result;

	}

	/**
	 * A not-found answer becomes BackupServerNotFoundException, so callers can tell a missing
	 * server apart; other failures pass through unchanged.
	 */
	public JSONObject getBackupServer(String uuid) throws BackupServerNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_BACKUP_SERVERS + uuid + ENTITY;

		try {
			return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);
		} catch (ResourceNotFoundException e) {

			throw new BackupServerNotFoundException();

		}

	}

	public JSONObject getAllBackupSession() throws ResourceNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_BACKUP_JOB_SESSION + ENTITY;

		return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

	}

	public JSONObject getJobDetails(String jobId) throws ResourceNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_JOBS + jobId + ENTITY;
		return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

	}

	/**
	 * Returns the newest backup session of the job, or null when it has none.
	 */
	public JSONObject getLastBackupJobSession(String jobId) throws JSONException, ResourceNotFoundException, Exception {

		JSONObject result = null;
		// sortDesc=CreationTime puts the newest session at index 0.
		String query = API_QUERY + "?type=BackupJobSession&format=Entities&sortDesc=CreationTime&filter=JobUid==" + jobId;

		String apiUrl = veeamEnterpriseConnection.getUrl() + query;
		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

		// Unlike getLastReplicaJobSession, this path is not checked level by level, so a response
		// without these keys throws JSONException.
		JSONArray resultArray = respBody.getJSONObject("Entities").getJSONObject("BackupJobSessions")
				.getJSONArray("BackupJobSessions");

			if (resultArray.length() > 0) {

				result = resultArray.getJSONObject(0);

			}

		return result;

	}

	public JSONObject getAllBackupTaskSession() throws ResourceNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_BACKUP_TASK_SESSION + ENTITY;

		return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

	}

	/**
	 * Returns only the first task session of the given job session, or an empty object rather than
	 * null when the response has none.
	 */
	public JSONObject getBackupTaskSession(String backupJobSessionId)
			throws JSONException, ResourceNotFoundException, Exception {

		JSONObject result = new JSONObject();

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_BACKUP_JOB_SESSION + backupJobSessionId + TASK_SESSION + ENTITY;

		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

		if (respBody.has("BackupTaskSessions") && respBody.getJSONArray("BackupTaskSessions").length() > 0) {

			result = respBody.getJSONArray("BackupTaskSessions").getJSONObject(0);

		}

		return result;

	}

	public JSONObject getJobsStats() throws ResourceNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_JOB_STATS;

		return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

	}

	public JSONObject getOverviewStats() throws ResourceNotFoundException, Exception {

		String apiUrl = veeamEnterpriseConnection.getUrl() + API_OVERVIEW_STATS;

		return veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

	}

	/**
	 * Returns the first run of word characters joined by one or more hyphens, or null if the input
	 * has no hyphen; for "urn:x:Job:ab-12-cd" the match is "ab-12-cd", because ':' and '/' end a
	 * run.
	 */
	public static String getUuidFromUidOrHref(String uidOrHref) {

		Pattern pattern = Pattern.compile("([\\w]*[-]){1,}([\\w]*)");
		Matcher matcher = pattern.matcher(uidOrHref);

		if (matcher.find()) {

			return matcher.group();

		}

		return null;

	}
	
	/**
	 * Same newest-first query as getLastBackupJobSession, for replica jobs, but each level is
	 * checked for presence and JSON null, so a missing level yields null instead of an exception.
	 */
	public JSONObject getLastReplicaJobSession(String jobId) throws JSONException, ResourceNotFoundException, Exception {

		JSONObject result = null;

		String apiUrl = veeamEnterpriseConnection.getUrl()+API_QUERY+"?type=ReplicaJobSession&format=Entities&sortDesc=CreationTime&filter=JobUid=="+jobId;
		
		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);

		if(respBody.has("Entities") && !respBody.isNull("Entities")
				&& respBody.getJSONObject("Entities").has("ReplicaJobSessions")
				&& !respBody.getJSONObject("Entities").isNull("ReplicaJobSessions")) {
			JSONObject replicaJobSessions = respBody.getJSONObject("Entities").getJSONObject("ReplicaJobSessions");
			if(replicaJobSessions.has("ReplicaJobSessions") && !replicaJobSessions.isNull("ReplicaJobSessions")) {
				JSONArray resultArray = replicaJobSessions.getJSONArray("ReplicaJobSessions");
				if (resultArray.length() > 0) {
					result = resultArray.getJSONObject(0);
				}
			}
		}

		return result;

	}
	
	/**
	 * Returns the first replica task session, or an empty object when there is none or the session
	 * is not found, since ResourceNotFoundException is caught here.
	 */
	public JSONObject getReplicaTaskSession(String replicaSessionId) throws JSONException, ResourceNotFoundException, Exception {

		JSONObject result = new JSONObject();

		String apiUrl = veeamEnterpriseConnection.getUrl()+"/api/replicaSessions/"+replicaSessionId+"/replicaTaskSessions?format=Entity";
		try {
		JSONObject respBody = veeamEnterpriseConnection.getJSONObjectResponse(apiUrl);
		if(respBody.has("ReplicaTaskSessions") && (respBody.getJSONArray("ReplicaTaskSessions").length() > 0)) {
			result = respBody.getJSONArray("ReplicaTaskSessions").getJSONObject(0);
		}
		}catch(ResourceNotFoundException e) {
			
		}
		return result;

	}

}
