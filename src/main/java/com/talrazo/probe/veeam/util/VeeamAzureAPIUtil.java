/*
 * Queries an Azure backup appliance's v4 REST API through a VeeamAzureConnection. Every method
 * joins the connection's base URL with a path constant below and fetches one JSON object. It
 * either returns that object or extracts part of it. VM policies are collected across pages by
 * following _links.next. The session methods ask for the single newest session of one type, and
 * getSessionLog picks a notable entry out of a session's log.
 */
package com.talrazo.probe.veeam.util;

import com.talrazo.probe.veeam.connection.VeeamAzureConnection;
import com.talrazo.probe.veeam.exception.ResourceNotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeeamAzureAPIUtil {

    public static final String GET_VM_POLICIES= "/api/v4/policies/virtualMachines";

    public static final String GET_APPLIANCE_INFO = "/api/v4/system/serverInfo";

    public static final String GET_SERVER_INFO = "/api/v4/system/about";

    public static final String GET_SESSION_STATS = "/api/v4/overview/sessionsSummary";

    /**
     * Ends with PolicyId= so the policy id is appended directly, followed by one of the three
     * suffixes below, each of which starts with an ampersand.
     */
    public static final String GET_JOB_SESSION = "/api/v4/jobSessions?PolicyId=";

    /**
     * Limit=1 requests only one session, and the repeated status parameters cover the Warning,
     * Error and Success states. Example: policy p1 produces
     * /api/v4/jobSessions?PolicyId=p1&Types=PolicySnapshot&Limit=1&status=Warning&status=Error&status=Success.
     */
    public static final String GET_LATEST_SNAPSHOT = "&Types=PolicySnapshot&Limit=1&status=Warning&status=Error&status=Success";

    public static final String GET_LATEST_BACKUP = "&Types=PolicyBackup&Limit=1&status=Warning&status=Error&status=Success";

    public static final String GET_LATEST_ARCHIVE_BACKUP = "&Types=PolicyArchive&Limit=1&status=Warning&status=Error&status=Success";

    /**
     * getSessionLog appends the session id and then /log to this prefix.
     */
    public static final String GET_LATEST_SESSION_LOG = "/api/v4/jobSessions/";

    VeeamAzureConnection veeamAzureConnection;

    public VeeamAzureAPIUtil(VeeamAzureConnection veeamAzureConnection) {
        this.veeamAzureConnection = veeamAzureConnection;
    }

    /**
     * Returns the response body as fetched. Both branches give the same result, so a null body
     * comes back as null.
     */
    public JSONObject getVeeamAzureApplianceInfo() throws ResourceNotFoundException, Exception {
        String apiUrl = veeamAzureConnection.getUrl() + GET_APPLIANCE_INFO;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody!=null) {
            return respBody;
        }
        return null;
    }

    public JSONObject getVeeamAzureServerInfo() throws ResourceNotFoundException, Exception {
        String apiUrl = veeamAzureConnection.getUrl() + GET_SERVER_INFO;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody!=null) {
            return respBody;
        }
        return null;
    }

    public JSONObject getVeeamAzureApplianceOverallStats() throws ResourceNotFoundException, Exception {
        String apiUrl = veeamAzureConnection.getUrl() + GET_SESSION_STATS;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody!=null) {
            return respBody;
        }
        return null;
    }

    /**
     * Collects the results arrays of every page into one array, in page order. The URL is cleared
     * at the start of each pass, so the loop stops on any page that lacks a next link.
     */
    public JSONArray getAllVMBackupPolicies() throws ResourceNotFoundException, Exception {
        JSONArray result = new JSONArray();
        String apiUrl = veeamAzureConnection.getUrl() + GET_VM_POLICIES;
        do{
            JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
            apiUrl = null;
            if(respBody.has("results")) {
                mergeJSONArray(result, respBody.getJSONArray("results"));
            }
            if(respBody.has("_links")) {
                apiUrl = fetchNextPageURL(respBody.getJSONObject("_links"));
            }
        }while(apiUrl != null);
        return result;
    }

    /**
     * Returns the first element of results. It returns null when results is absent or empty, so a
     * policy with no snapshot session yields null rather than an error.
     */
    public JSONObject getLastSnapshotSession(String policyID) throws ResourceNotFoundException, Exception {
        JSONObject result = null;
        String apiUrl = veeamAzureConnection.getUrl() + GET_JOB_SESSION + policyID + GET_LATEST_SNAPSHOT;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody.has("results") && respBody.getJSONArray("results").length() > 0) {
            return respBody.getJSONArray("results").getJSONObject(0);
        }
        return result;
    }

    /**
     * Same pattern as the snapshot lookup, applied to PolicyBackup sessions.
     */
    public JSONObject getLastBackupSession(String policyID) throws ResourceNotFoundException, Exception {
        JSONObject result = null;
        String apiUrl = veeamAzureConnection.getUrl() + GET_JOB_SESSION + policyID + GET_LATEST_BACKUP;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody.has("results") && respBody.getJSONArray("results").length() > 0) {
            return respBody.getJSONArray("results").getJSONObject(0);
        }
        return result;
    }

    /**
     * Same pattern as the snapshot lookup, applied to PolicyArchive sessions.
     */
    public JSONObject getLastArchiveBackupSession(String policyID) throws ResourceNotFoundException, Exception {
        JSONObject result = null;
        String apiUrl = veeamAzureConnection.getUrl() + GET_JOB_SESSION + policyID + GET_LATEST_ARCHIVE_BACKUP;
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody.has("results") && respBody.getJSONArray("results").length() > 0) {
            return respBody.getJSONArray("results").getJSONObject(0);
        }
        return result;
    }

    /**
     * Returns the first log entry whose status is Error or Warning, ignoring case. If none
     * matches, it returns the last entry scanned, and it returns null when there is no log key or
     * the array is empty. Example: statuses Success, Warning, Error return the Warning entry;
     * statuses Success, Success return the second one.
     */
    public JSONObject getSessionLog(String sessionID) throws ResourceNotFoundException, Exception {
        JSONObject log = null;
        String apiUrl = veeamAzureConnection.getUrl() + GET_LATEST_SESSION_LOG + sessionID + "/log";
        JSONObject respBody = veeamAzureConnection.getJSONObjectResponse(apiUrl);
        if(respBody.has("log")) {
            JSONArray allLogs = respBody.getJSONArray("log");
            for(int i = 0; i < allLogs.length(); i++) {
                log = allLogs.getJSONObject(i);
                if(log.getString("status").equalsIgnoreCase("Error") || log.getString("status").equalsIgnoreCase("Warning")) {
                    return log;
                }
            }
        }
        return log;
    }

    /**
     * Appends each source element to the target in order. Every element must be a JSON object, or
     * getJSONObject throws JSONException.
     */
    public static void mergeJSONArray(JSONArray targetArray, JSONArray sourceArray) throws JSONException {
        for (int i = 0; i < sourceArray.length(); i++) {
            targetArray.put(sourceArray.getJSONObject(i));
        }
    }

    /**
     * Returns null when pageInfo is null or has no next link. Otherwise it returns the next link's
     * href with any pattern matches rewritten. When nothing matches, appendTail copies the href
     * through unchanged.
     */
    public String fetchNextPageURL(JSONObject pageInfo) throws JSONException {
        if(pageInfo != null && pageInfo.has("next")) {
            JSONObject pageLink = pageInfo.getJSONObject("next");
            String nextLink = pageLink.getString("href");
            String regex = "offset=(\\\\d+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(nextLink);
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                int currentOffset = Integer.parseInt(matcher.group(2));
                int newOffset = currentOffset + 1;
                matcher.appendReplacement(result, matcher.group(1) + newOffset);
            }
            matcher.appendTail(result);
            return result.toString();
        }
        return null;
    }
}
