package com.talrazo.probe.framework.runtime;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.OnPremisePollerUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Collector for Zerto alerts.
 * Authenticates with Zerto Analytics API and fetches alerts, then sends them to the Plus server.
 * 
 * WorkFlow:
 * 1. A ZertoAlertsCollector instance is created for a monitor
 * 2. scheduleCollection(boolean) is called which:
 *    - Unless the time check is skipped, checks if 30 minutes have passed since the last alerts collection
 *    - Updates the lastAlertsCollectionTime in config and cache before scheduling the task
 *    - Submits the alerts collection task to the executor pool
 * 3. When the task executes (run() method):
 *    - Renames the thread to "ZertoAlertsCollector-{monitorId}"
 *    - Calls collectAndSendAlerts() to:
 *      - Create a connection to the Zerto Analytics API
 *      - Authenticate with the Zerto Analytics API using performLogin()
 *      - Fetch alerts using fetchAlertsAsString()
 *      - Build the alerts payload using buildAlertsPayload()
 *      - Send the payload to the Plus server using sendAlertsToPlusServer()
 *    - Restores the original thread name after completion
 * 4. The lastAlertsCollectionTime is updated in both the config object and the cached configuration
 *    to track when alerts were last collected (30-minute interval check)
 */
public class ZertoAlertsCollector implements Runnable {

    private static final String MODULE = "VEEAM";

    // Collection interval in milliseconds (30 minutes)
    private static final long COLLECTION_INTERVAL_MS = 30 * 60 * 1000;

    // Zerto Analytics API constants
    private static final String ZERTO_ANALYTICS_BASE_URL = "https://analytics.api.zerto.com";
    private static final String LOGIN_PATH = "/v2/auth/token";
    private static final String ALERTS_PATH = "/v2/monitoring/alerts";

    // Servlet path and monitor type
    private static final String ZERTO_ALERTS_SERVLET_PATH = "/poller/ZertoAlertsCollector";
    private static final String ZERTO_MONITOR_TYPE = "ZERTO_ANALYTICS";

    // Max payload size - 2MB
    private static final int MAX_PAYLOAD_SIZE_BYTES = 2 * 1024 * 1024;

    private static final String LAST_ALERTS_COLLECTION_TIME_KEY = "lastAlertsCollectionTime";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final String monitorId;
    private final Hashtable<String, Object> config;

    public ZertoAlertsCollector(String monitorId, Hashtable<String, Object> config) {
        this.monitorId = monitorId;
        this.config = config;
    }

    /**
     * Checks if alerts should be collected based on the collection interval.
     * Returns true if 30 minutes have passed since the last alerts collection.
     * 
     * This method uses the cached configuration to check the lastAlertsCollectionTime
     * from the previous collection cycle.
     */
    private boolean shouldCollectAlerts() {
        Hashtable<String, Object> cachedConfig = getCachedConfig();
        // Without a cached config the check always allows collection. updateLastCollectionTime
        // then writes only to this instance's config, so timed calls for that monitor are never
        // throttled.
        if (cachedConfig == null) {
            return true;
        }

        Object lastTimeObj = cachedConfig.get(LAST_ALERTS_COLLECTION_TIME_KEY);
        if (lastTimeObj == null) {
            return true;
        }

        try {
            // Parsing through String.valueOf accepts the time stored either as a String, as
            // written below, or as a number.
            long lastTime = Long.parseLong(String.valueOf(lastTimeObj));
            // Example: a lastTime of 1,000,000 and a current time of 2,800,000 give 1,800,000,
            // which equals COLLECTION_INTERVAL_MS, so collection proceeds. If lastTime lies in the
            // future, the difference is negative and collection waits until the clock passes
            // lastTime plus 30 minutes.
            return (System.currentTimeMillis() - lastTime) >= COLLECTION_INTERVAL_MS;
        } catch (NumberFormatException e) {
            EUMLog.log(MODULE,"Invalid lastAlertsCollectionTime value, allowing collection");
            return true;
        }
    }

    /**
     * Updates the last alerts collection time in the config object, cached config and cached properties.
     * Called in scheduleCollection() before submitting the task.
     * 
     * This ensures the 30-minute interval check in shouldCollectAlerts() will work
     * on subsequent collection cycles.
     */
    private void updateLastCollectionTime() {
        String currentTime = String.valueOf(System.currentTimeMillis());
        // config is held by reference, so this write is visible to whoever passed the table in.
        config.put(LAST_ALERTS_COLLECTION_TIME_KEY, currentTime);

        Hashtable<String, Object> cachedConfig = getCachedConfig();
        if (cachedConfig != null) {
            cachedConfig.put(LAST_ALERTS_COLLECTION_TIME_KEY, currentTime);
            EUMLog.log(MODULE,"Updated lastAlertsCollectionTime in cached config for monitor: " + monitorId);
        }

        Hashtable<String, String> cachedProps = getCachedProperties();
        if (cachedProps != null) {
            cachedProps.put(LAST_ALERTS_COLLECTION_TIME_KEY, currentTime);
        }
    }

    /**
     * Gets the cached configuration for this monitor.
     * This hashtable contains the configuration including lastAlertsCollectionTime from previous runs.
     */
    @SuppressWarnings("unchecked")
    private Hashtable<String, Object> getCachedConfig() {
        try {
            // Both cache lookups must build the key with the same monitor type, or the interval
            // check and the update would touch different entries.
            String finalMid = Util.getMonitorId(monitorId, ZERTO_MONITOR_TYPE);
            return ObjectHolder.getInstance()
                    .getMonitorConfDetails().getCacheConfiguration().get(finalMid);
        } catch (Exception e) {
            EUMLog.log(MODULE,"Error getting cached config for monitor: " + monitorId + ", error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets the cached properties for this monitor.
     */
    @SuppressWarnings("unchecked")
    private Hashtable<String, String> getCachedProperties() {
        try {
            String finalMid = Util.getMonitorId(monitorId, ZERTO_MONITOR_TYPE);
            return ObjectHolder.getInstance()
                    .getMonitorConfDetails().getCacheProperties().get(finalMid);
        } catch (Exception e) {
            EUMLog.log(MODULE,"Error getting cached properties for monitor: " + monitorId + ", error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Schedules a one-time alerts collection task in the executor pool.
     * Skips the 30-minute interval check.
     */
    public void scheduleCollection() {
        // The no-argument form always bypasses the interval check.
        scheduleCollection(true);
    }

    public void scheduleCollection(boolean skipTimeCheck) {
        // The collection time is stamped even when skipTimeCheck is true, so a forced run also
        // pushes the next timed run back by 30 minutes. Because the stamp is written before the
        // task runs, a run that fails or drops its payload still counts as a collection.
        if (!skipTimeCheck && !shouldCollectAlerts()) {
            EUMLog.log(MODULE,"Skipping alerts collection for monitor: " + monitorId + ", last run was less than 30 mins ago");
            return;
        }

        // Update the collection time before submitting the task
        updateLastCollectionTime();

        EUMLog.log(MODULE,"Scheduling one-time Zerto alerts collection for monitor: " + monitorId);
        // Runs are never dropped here. Every instance shares one pool of 2 threads, so extra
        // submissions queue behind running collections.
        EXECUTOR.submit(this);
    }

    /**
     * Static method to schedule a one-time alerts collection, subject to the 30-minute interval check.
     *
     * @param monitorId The monitor ID
     * @param config The configuration hashtable
     */
    public static void scheduleOneTimeCollection(String monitorId, Hashtable<String, Object> config) {
        ZertoAlertsCollector collector = new ZertoAlertsCollector(monitorId, config);
        // Unlike scheduleCollection(), this entry point honours the 30-minute interval.
        collector.scheduleCollection(false);
    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName("ZertoAlertsCollector-" + monitorId);
            EUMLog.log(MODULE,"Starting Zerto alerts collection for monitor: " + monitorId);

            // Collect and send alerts
            collectAndSendAlerts();

            EUMLog.log(MODULE,"Completed Zerto alerts collection for monitor: " + monitorId);
        } catch (Exception e) {
            // submit() would hide an exception in the returned Future, which is discarded.
            // Catching here is the only way a failure gets logged.
            EUMLog.log(MODULE,"Error in Zerto alerts collection for monitor: " + monitorId +
                    ", error: " + e.getMessage() + "\n" + Util.getStackTrace(e));
        } finally {
            // Restore the original thread name
            Thread.currentThread().setName(threadName);
        }
    }

    /**
     * Collects alerts from Zerto and sends them to Plus server.
     * Creates connection, authenticates with Zerto Analytics API, fetches alerts, builds payload, and sends.
     */
    private void collectAndSendAlerts() {
        try {
            // Create credential and get connection using the actual config credentials
            BackupMonitorCredential cred = new BackupMonitorCredential(
                    getConfigString("HostName"),
                    getConfigString("Port"),
                    getConfigString("UserName"),
                    getConfigString("Password"),
                    "GENERIC_CREDENTIAL"
            );
            BackupMonitorConnection connection = BackupMonitorsConnectionHolder.createConnection(cred);

            try {
                // Login to Zerto Analytics API
                performLogin(connection);

                // Fetch alerts as JSON string (no parsing, just forward raw response)
                String alertsJson = fetchAlertsAsString(connection);

                // Only an exact "[]" after trimming counts as empty. A body such as "[ ]" or "{}"
                // is still forwarded.
                if (alertsJson == null || alertsJson.isEmpty() || alertsJson.equals("[]")) {
                    EUMLog.log(MODULE,"No alerts found for monitor: " + monitorId);
                    return;
                }

                // Build payload - alerts JSON string is embedded directly without re-parsing
                String payload = buildAlertsPayload(alertsJson);

                // Check payload size
                byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
                // The limit is measured in UTF-8 bytes, not characters: 2 * 1024 * 1024 =
                // 2,097,152 bytes. An oversized batch is dropped whole, not truncated, and is not
                // retried for at least 30 minutes.
                if (payloadBytes.length > MAX_PAYLOAD_SIZE_BYTES) {
                    EUMLog.log(MODULE,"Payload size exceeds 2MB limit for monitor: " + monitorId +
                            ", size: " + payloadBytes.length + " bytes. Dropping alerts.");
                    return;
                }

                // Send to Plus server
                sendAlertsToPlusServer(payload);
                EUMLog.log(MODULE,"Sent alerts for monitor: " + monitorId);

            } finally {
                // The connection is surrendered on every path, including a login failure and the
                // early returns for empty or oversized alerts.
                BackupMonitorsConnectionHolder.surrenderConnection(connection, cred);
            }

        } catch (Exception e) {
            EUMLog.log(MODULE,"Error collecting alerts: " + e.getMessage() + "\n" + Util.getStackTrace(e));
        }
    }

    /**
     * Performs login to Zerto Analytics API and stores the auth token in the connection.
     */
    private void performLogin(BackupMonitorConnection connection) throws Exception {
        String username = getConfigString("UserName");
        String password = getConfigString("Password");
        String loginUrl = getBaseUrl() + LOGIN_PATH;

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        JSONObject loginPayload = new JSONObject();
        loginPayload.put("username", username);
        loginPayload.put("password", password);

        Response<String> response = connection.postJsonResponse(loginUrl, loginPayload.toString(), headers);

        // Login accepts 200 or 201, while the alerts fetch below accepts only 200.
        if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
            String body = response.getBody();
            if (body != null && !body.trim().isEmpty()) {
                JSONObject responseJson = new JSONObject(body);
                String token = responseJson.optString("token", null);
                if (token != null && !token.isEmpty()) {
                    // Store the token as default header for future requests
                    connection.setDefaultHeader("Authorization", "Bearer " + token);
                    connection.setDefaultHeader("Accept", "application/json");
                    EUMLog.log(MODULE,"Successfully obtained Zerto Analytics auth token");
                    return;
                }
                throw new Exception("No token found in Zerto Analytics login response");
            }
            throw new Exception("Empty response from Zerto Analytics login");
        }
        throw new Exception("Zerto Analytics login failed with status: " + response.getStatusCode());
    }

    /**
     * Fetches alerts from Zerto Analytics API and returns them as raw JSON string.
     * No parsing is done here - just forwards the raw response body.
     */
    private String fetchAlertsAsString(BackupMonitorConnection connection) throws Exception {
        String zorgIdentifier = getConfigString("ZorgIdentifier");
        String alertsUrl = getBaseUrl() + ALERTS_PATH;

        // Add zorgIdentifier as query parameter if provided
        if (zorgIdentifier != null && !zorgIdentifier.isEmpty()) {
            alertsUrl = alertsUrl + "?zorgIdentifier=" + zorgIdentifier;
        }

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");

        EUMLog.log(MODULE,"Fetching alerts from URL: " + alertsUrl);
        Response<String> response = connection.getResponse(alertsUrl, headers);
        int statusCode = response.getStatusCode();

        EUMLog.log(MODULE,"Alerts API response status: " + statusCode);

        // A failed fetch returns null, which the caller treats the same as "no alerts". No
        // exception is raised.
        if (statusCode != 200) {
            EUMLog.log(MODULE,"Failed to fetch alerts, status: " + statusCode);
            return null;
        }

        String body = response.getBody();
        if (body == null || body.trim().isEmpty()) {
            EUMLog.log(MODULE,"Empty response body from alerts API");
            return null;
        }

        body = body.trim();
        EUMLog.log(MODULE,"Alerts API response body length: " + body.length());
        // Return the raw JSON string - no parsing needed
        return body;
    }

    /**
     * Builds the payload for sending alerts to Plus server.
     * Alerts JSON string is embedded directly without re-parsing.
     */
    private String buildAlertsPayload(String alertsJsonString) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"mid\":\"").append(monitorId).append("\",");
        // ct is written as a bare number, while mid and bno are quoted strings.
        sb.append("\"ct\":").append(OnPremisePollerUtil.getPollerSynchronizedCurrentTime()).append(",");
        sb.append("\"reportType\":\"ZERTO_ALERTS\",");
        sb.append("\"bno\":\"").append(ServerAgentConstants.getAgentVersion()).append("\",");
        // Alerts JSON string is embedded directly without re-parsing
        sb.append("\"alerts\":").append(alertsJsonString);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Sends alerts to the Plus server endpoint.
     */
    private void sendAlertsToPlusServer(String payload) throws Exception {
        EUMLog.log(MODULE,"Sending alerts to Plus server for monitor: " + monitorId);

        HttpClientInterface conn = null;

        try {
            conn = new DataCenterHttpConnection(DataCenterHttpConnection.DataCenter.PLUS_POLLER, ZERTO_ALERTS_SERVLET_PATH);
            // setTimeout takes milliseconds here: 80 seconds becomes 80,000.
            conn.setTimeout(TimeUnit.SECONDS.toMillis(80));
            conn.setSOTimeOut(80);
            if (ServerAgentConstants.isProxyNeeded()) {
                String proxyHost = ServerAgentConstants.getProxyHost();
                // A non-numeric proxy port throws NumberFormatException. collectAndSendAlerts
                // catches it, so the alerts are not sent for this run.
                int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
                String proxyUser = ServerAgentConstants.getProxyUser();
                String proxyPassword = ServerAgentConstants.getProxyPwd();
                conn.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPassword);
            }

            NVPair[] headers = getHeaders();
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
            com.manageengine.eum.url.httpclient.Response response = conn.PostBytes(ZERTO_ALERTS_SERVLET_PATH, payloadBytes, headers);
            int statusCode = response.getStatusCode();

            // A non-2xx reply is only logged, not thrown, so the caller still logs "Sent alerts".
            if (statusCode != 200 && statusCode != 201) {
                EUMLog.log(MODULE,"Failed to send alerts for monitor: " + monitorId +
                        ", responseCode: " + statusCode);
            } else {
                EUMLog.log(MODULE,"Successfully sent alerts for monitor: " + monitorId);
            }

        } finally {
            if (conn != null) {
                // Shutdown runs even when the post or the proxy setup throws, as long as the
                // connection was created.
                conn.shutdown("probe");
            }
        }
    }

    private NVPair[] getHeaders() {
        // The array size must match the number of entries filled below. An unfilled slot would
        // stay null.
        NVPair[] headersPair = new NVPair[8];
        headersPair[0] = new NVPair("Pragma", "no-cache");
        headersPair[1] = new NVPair("Accept", "application/json");
        headersPair[2] = new NVPair("Connection", "Keep-Alive");
        headersPair[3] = new NVPair("Content-Type", "application/json; charset=UTF-8");
        headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
        headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
        headersPair[6] = new NVPair("category", ServerAgentConstants.getCategory() + "");
        headersPair[7] = new NVPair("mid", monitorId);
        return headersPair;
    }

    /**
     * The configured host (the one the connection pool is keyed on), else the Zerto Analytics cloud.
     */
    private String getBaseUrl() {
        String host = getConfigString("HostName");
        return host.trim().isEmpty() ? ZERTO_ANALYTICS_BASE_URL : "https://" + host + ":" + getConfigString("Port");
    }

    private String getConfigString(String key) {
        Object val = config.get(key);
        // Missing keys give "", never null. Absent credentials therefore reach the login as empty
        // strings.
        return val != null ? String.valueOf(val) : "";
    }
}
