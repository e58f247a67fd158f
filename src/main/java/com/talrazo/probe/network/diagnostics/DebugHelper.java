/*
 * Builds JSON diagnostic reports that compare a network device's server-side configuration with
 * what the OPM REST API reports, and checks the data-collection threads. debugDeviceConfigSync
 * finds the device in the OPM device list and then in NetworkAsmModuleConfig. It then compares
 * five fields and runs three nested checks: a credential test, a performance-counter comparison
 * and an interface comparison. The last two each send one batched SQL query for the past hour of
 * raw rows and attach those rows to the matched entries. debugDCThreads reads an OPM thread dump
 * and groups threads by name prefix. No mutable state is shared; each call creates its own
 * RestAPIClient and date formatters.
 */
package com.talrazo.probe.network.diagnostics;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.data.DCUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug utility for network ASM.
 *
 */

public class DebugHelper
{

    /**
     * Every exit returns the same output object, with "status" naming the stage reached:
     * INVALID_INPUT, NOT_FOUND_IN_OPM, NOT_FOUND_IN_SERVER_CONFIG, FOUND_IN_SYNC,
     * FOUND_OUT_OF_SYNC or ERROR. "input" is written first, so even error reports echo the
     * request.
     */
    public static JSONObject debugDeviceConfigSync(String deviceNameOrIp) {
        JSONObject output = new JSONObject();
        // safe turns a null argument into "", so the "input" key is present even when null was
        // passed.
        output.put("input", safe(deviceNameOrIp));

        // Blank means null or whitespace only, so "   " is rejected here before any remote call is
        // made.
        if (isBlank(deviceNameOrIp)) {
            output.put("status", "INVALID_INPUT");
            output.put("message", "Device name or IP cannot be empty");
            return output;
        }

        // performanceCountersCheck and interfacesCheck catch their own exceptions, but
        // listDevices, the JSON parsing and testDeviceCredential do not, so a failure in any of
        // them lands in the catch below and the whole report becomes ERROR.
        try {
            RestAPIClient apiClient = new RestAPIClient();
            String opmDevicesResponse = apiClient.listDevices();
            // The listDevices body must be JSON array text; an object or empty body throws here
            // and the report becomes ERROR.
            JSONArray opmDevices = new JSONArray(opmDevicesResponse);

            // The first device whose trimmed, lower-cased name or IP equals the input wins, so
            // later duplicates are never considered.
            JSONObject matchedOpmDevice = findMatchingOpmDevice(opmDevices, deviceNameOrIp);

            if (matchedOpmDevice == null) {
                output.put("status", "NOT_FOUND_IN_OPM");
                output.put("existsInOpm", false);
                output.put("message", "No OPM device matched by name or IP");
                return output;
            }

            // The name is tested before the IP, so a device whose name and IP both equal the input
            // reports DEVICE_NAME.
            String matchedBy = getMatchedBy(matchedOpmDevice, deviceNameOrIp);
            String opmDeviceName = matchedOpmDevice.optString("deviceName", "");
            String opmIpAddress = matchedOpmDevice.optString("ipaddress", "");
            String opmCredential = NetUtils.getDeviceCredentialName(opmDeviceName);
            // The resolved credential is written into the matched OPM JSON itself. Both
            // buildOpmSnapshot calls below read it from there, so this put must stay before them.
            matchedOpmDevice.put("credential", safe(opmCredential));

            // The server config is looked up with OPM's own name and IP rather than the raw input,
            // so a match by IP still finds a config stored under the device name.
            NetworkAsmDeviceConfig serverDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceNameOrIp(opmDeviceName,opmIpAddress);

            if (serverDeviceConfig == null) {
                output.put("status", "NOT_FOUND_IN_SERVER_CONFIG");
                output.put("existsInOpm", true);
                output.put("matchedBy", matchedBy);
                output.put("opmDevice", buildOpmSnapshot(matchedOpmDevice));
                output.put("message", "Device exists in OPM but not found in NetworkAsmDeviceConfig");
                return output;
            }

            JSONObject serverDeviceJson = buildServerSnapshot(serverDeviceConfig);
            JSONObject opmDeviceJson = buildOpmSnapshot(matchedOpmDevice);

            // Sync needs all five pairs to be equal after trimming and lower-casing, with null
            // treated as "". For example, "Router-1 " and "router-1" count as equal, but server
            // category "Switch" against OPM category "" makes the result FOUND_OUT_OF_SYNC.
            boolean inSync = normalize(serverDeviceConfig.getDeviceIp()).equals(normalize(opmIpAddress)) &&
                    normalize(serverDeviceConfig.getDeviceTemplateAssociated()).equals(normalize(matchedOpmDevice.optString("type", ""))) &&
                    normalize(serverDeviceConfig.getDeviceCategory()).equals(normalize(matchedOpmDevice.optString("category", ""))) &&
                    normalize(serverDeviceConfig.getCredential()).equals(normalize(opmCredential)) &&
                    normalize(serverDeviceConfig.getDeviceName()).equals(normalize(opmDeviceName));

            output.put("existsInOpm", true);
            output.put("matchedBy", matchedBy);
            output.put("status", inSync ? "FOUND_IN_SYNC" : "FOUND_OUT_OF_SYNC");
            output.put("serverDevice", serverDeviceJson);
            output.put("opmDevice", opmDeviceJson);

            // The server credential is used only when opmCredential is null. An empty string from
            // OPM is still chosen, and it makes the credential test SKIPPED.
            String credentialToTest = opmCredential != null ? opmCredential : serverDeviceConfig.getCredential();
            // The three checks run after the top-level status is set. Their own statuses are
            // nested and never change "status" or "message" here.
            output.put("credentialTest", testDeviceCredential(apiClient, opmDeviceName, credentialToTest));
            output.put("performanceCountersCheck", checkPerformanceCounters(apiClient, opmDeviceName, serverDeviceConfig));
            output.put("interfacesCheck", checkInterfaces(apiClient, opmDeviceName, serverDeviceConfig));

            output.put("message", inSync ? "Device configuration is in sync" : "Device configuration mismatch found");
        } catch (Exception e) {
            // Only the input is logged; the stack trace goes to standard error, and the exception
            // message becomes the report message.
            EUMLog.log("NETWORK", "[DebugHelper] Exception while debugging device sync for input: " + deviceNameOrIp);
            e.printStackTrace();
            output.put("status", "ERROR");
            output.put("message", e.getMessage() != null ? e.getMessage() : "Unknown error");
        }

        return output;
    }

    /**
     * Linear scan that skips non-object entries. The caller rejects blank input, so an empty
     * normalized input never reaches here to match devices that lack a name or IP.
     */
    private static JSONObject findMatchingOpmDevice(JSONArray opmDevices, String deviceNameOrIp) {
        String inputNormalized = normalize(deviceNameOrIp);

        for (int i = 0; i < opmDevices.length(); i++) {
            JSONObject opmDevice = opmDevices.optJSONObject(i);
            if (opmDevice == null) {
                continue;
            }

            String name = normalize(opmDevice.optString("deviceName", ""));
            String ip = normalize(opmDevice.optString("ipaddress", ""));

            if (inputNormalized.equals(name) || inputNormalized.equals(ip)) {
                return opmDevice;
            }
        }

        return null;
    }

    /**
     * debugDeviceConfigSync passes the device that findMatchingOpmDevice chose with these same
     * comparisons, so from there the result is DEVICE_NAME or IP_ADDRESS, not UNKNOWN.
     */
    private static String getMatchedBy(JSONObject opmDevice, String input) {
        String nameNormalized = normalize(input);
        if (nameNormalized.equals(normalize(opmDevice.optString("deviceName", "")))) {
            return "DEVICE_NAME";
        }
        if (nameNormalized.equals(normalize(opmDevice.optString("ipaddress", "")))) {
            return "IP_ADDRESS";
        }
        return "UNKNOWN";
    }

    /**
     * Writes the same five keys as buildOpmSnapshot so the two snapshots line up in the report.
     * Values are not normalized, so differences in case and spacing stay visible.
     */
    private static JSONObject buildServerSnapshot(NetworkAsmDeviceConfig cfg) {
        JSONObject json = new JSONObject();
        json.put("deviceName", safe(cfg.getDeviceName()));
        json.put("ipAddress", safe(cfg.getDeviceIp()));
        json.put("type", safe(cfg.getDeviceTemplateAssociated()));
        json.put("category", safe(cfg.getDeviceCategory()));
        json.put("credential", safe(cfg.getCredential()));
        return json;
    }

    /**
     * Reads OPM's "ipaddress" key but writes "ipAddress" to match the server snapshot.
     * "credential" exists only because debugDeviceConfigSync put it into opmDevice beforehand.
     */
    private static JSONObject buildOpmSnapshot(JSONObject opmDevice) {
        JSONObject json = new JSONObject();
        json.put("deviceName", safe(opmDevice.optString("deviceName", "")));
        json.put("ipAddress", safe(opmDevice.optString("ipaddress", "")));
        json.put("type", safe(opmDevice.optString("type", "")));
        json.put("category", safe(opmDevice.optString("category", "")));
        json.put("credential", safe(opmDevice.optString("credential", "")));
        return json;
    }

    /**
     * "executed" turns true only once testSNMPCredential is called. The method has no try block,
     * so an exception from that call escapes to debugDeviceConfigSync.
     */
    private static JSONObject testDeviceCredential(
            RestAPIClient apiClient,
            String deviceName,
            String credentialName) {
        JSONObject result = new JSONObject();
        result.put("executed", false);
        result.put("deviceName", safe(deviceName));
        result.put("credentialName", safe(credentialName));

        // A blank device name or credential skips the remote call. The result then keeps
        // executed=false and status SKIPPED.
        if (isBlank(deviceName) || isBlank(credentialName)) {
            result.put("status", "SKIPPED");
            result.put("message", "Credential test skipped due to missing device name or credential");
            return result;
        }

        JSONObject credentialTest = apiClient.testSNMPCredential(deviceName, credentialName);
        result.put("executed", true);

        // A null API result gives NO_RESPONSE. Any non-null JSON, including an error payload,
        // counts as COMPLETED and is embedded unchanged.
        if (credentialTest != null) {
            result.put("status", "COMPLETED");
            result.put("response", credentialTest);
        } else {
            result.put("status", "NO_RESPONSE");
            result.put("message", "No response from testSNMPCredential API");
        }

        return result;
    }

    /**
     * Compares the keys of the server perf-counter map with the OPM monitor policyName values. For
     * each policy on both sides it records polling fields and a pollId, then attaches up to an
     * hour of raw rows fetched by two batched queries, one per table. "executed" stays false on
     * the empty-response and error paths.
     */
    private static JSONObject checkPerformanceCounters(
            RestAPIClient apiClient,
            String opmDeviceName,
            NetworkAsmDeviceConfig serverDeviceConfig) {

        JSONObject result = new JSONObject();
        result.put("executed", false);
        result.put("deviceName", safe(opmDeviceName));

        try {
            // The map's keys are copied into a new set, so membership tests below never touch the
            // config map. A null map gives an empty set, and the status then depends only on OPM.
            Set<String> serverGraphNames = new HashSet<>();
            if (serverDeviceConfig.getPerfCountersMap() != null) {
                serverGraphNames.addAll(serverDeviceConfig.getPerfCountersMap().keySet());
            }

            String opmMonitorsResponse = apiClient.getDeviceAssociatedMonitors(opmDeviceName);
            // A blank monitors response stops the check early. The server names are still reported
            // so the caller can see what was expected.
            if (isBlank(opmMonitorsResponse)) {
                result.put("status", "NO_OPM_RESPONSE");
                result.put("message", "Empty response from getDeviceAssociatedMonitors API");
                result.put("serverGraphNames", new JSONArray(serverGraphNames));
                return result;
            }

            // Expects {"performanceMonitors":{"monitors":[...]}}. If either level is missing, an
            // empty array is used, which leaves every server graph name in missingInOpm.
            JSONObject monitorsJson = new JSONObject(opmMonitorsResponse);
            JSONObject perfMonitorsObj = monitorsJson.optJSONObject("performanceMonitors");
            JSONArray opmMonitorsArray = perfMonitorsObj != null ? perfMonitorsObj.optJSONArray("monitors") : null;
            if (opmMonitorsArray == null) {
                opmMonitorsArray = new JSONArray();
            }

            Set<String> opmPolicyNames = new HashSet<>();
            JSONObject matchedCounters = new JSONObject();

            // pollIds are split by type because each kind lives in its own table, so each set
            // feeds exactly one batched query.
            Set<String> numericPollIds = new HashSet<>();
            Set<String> stringPollIds  = new HashSet<>();

            for (int i = 0; i < opmMonitorsArray.length(); i++) {
                JSONObject monitor = opmMonitorsArray.optJSONObject(i);
                if (monitor == null) {
                    continue;
                }

                // A monitor without a policyName is ignored completely: it is neither matched nor
                // counted in opmPolicyNames, so it cannot appear in missingInServer.
                String policyName = monitor.optString("policyName", "");
                if (isBlank(policyName)) {
                    continue;
                }

                // Duplicate policy names collapse in this set. In matchedCounters, however, a
                // later duplicate replaces the earlier entry, while both of their pollIds still
                // join the query sets.
                opmPolicyNames.add(policyName);

                if (serverGraphNames.contains(policyName)) {
                    JSONObject monitorJson = new JSONObject();
                    // hasDataKey only says the key exists. hasPollingData also needs a non-empty
                    // array, so "data": [] gives true and false, and "data": "x" gives true and
                    // false.
                    boolean hasDataKey = monitor.has("data");
                    boolean hasPollingData = hasDataKey
                            && monitor.optJSONArray("data") != null
                            && !monitor.optJSONArray("data").isEmpty();

                    monitorJson.put("displayName", safe(monitor.optString("DISPLAYNAME", "")));
                    monitorJson.put("pollingStatus", safe(monitor.optString("pollingStatus", "")));
                    monitorJson.put("lastCollectedTime", safe(monitor.optString("lastCollectedTime", "")));
                    monitorJson.put("hasDataKey", hasDataKey);
                    monitorJson.put("hasPollingData", hasPollingData);

                    // -----------------------------------------------------------------
                    // Extract pollId and numericType from this monitor entry.
                    // numericType "2" = String metric  → query the string poll table
                    // All other values are treated as numeric (default "3").
                    // -----------------------------------------------------------------
                    String numericType = monitor.optString("numericType", "3");
                    // For example, numericType "2" routes the pollId to the string table, while
                    // "1", "3" or a missing value routes it to the numeric table.
                    boolean isStringPoll = "2".equals(numericType);

                    // pollId falls back to "Id" when "pollId" is absent
                    String pollId = monitor.optString("pollId", monitor.optString("Id", ""));

                    // pollId and the type flag are stored on the entry because the distribution
                    // loop below has only matchedCounters, not the original monitor.
                    monitorJson.put("pollId", safe(pollId));
                    monitorJson.put("numericType", safe(numericType));
                    monitorJson.put("isStringType", isStringPoll);

                    // A blank pollId is never queried; its entry gets a SKIPPED rawDbData in the
                    // distribution loop.
                    if (!isBlank(pollId)) {
                        if (isStringPoll) {
                            stringPollIds.add(pollId);
                        } else {
                            numericPollIds.add(pollId);
                        }
                    }

                    matchedCounters.put(policyName, monitorJson);
                }
            }

            // -----------------------------------------------------------------------
            // Batch query the numeric raw poll table
            // using only the NUMERIC pollIds — one query for all of them.
            // -----------------------------------------------------------------------
            Map<String, org.json.JSONArray> numericRawRows =
                    batchQueryRawPollData(apiClient, numericPollIds, false);

            // -----------------------------------------------------------------------
            // Batch query the string raw poll table
            // using only the STRING pollIds — one query for all of them.
            // -----------------------------------------------------------------------
            Map<String, org.json.JSONArray> stringRawRows =
                    batchQueryRawPollData(apiClient, stringPollIds, true);

            // -----------------------------------------------------------------------
            // Distribute results back into each matched counter entry,
            // routed by the isStringType flag stored on each matched counter.
            // -----------------------------------------------------------------------
            for (String policyName : matchedCounters.keySet()) {
                JSONObject monitorJson = matchedCounters.optJSONObject(policyName);
                if (monitorJson == null) {
                    continue;
                }

                // Reads back the values stored while matching, so each entry is routed to the same
                // table its pollId was queried in.
                String pollId       = monitorJson.optString("pollId", "");
                boolean isStringPoll = monitorJson.optBoolean("isStringType", false);

                JSONObject rawDbJson = new JSONObject();
                // Entries with no pollId get SKIPPED rather than NO_DATA, which separates missing
                // ids from ids that have no rows.
                if (isBlank(pollId)) {
                    rawDbJson.put("status", "SKIPPED");
                    rawDbJson.put("message", "pollId not found in API response");
                    monitorJson.put("rawDbData", rawDbJson);
                    continue;
                }

                // Pick the correct pre-fetched result map based on the entry's own type flag.
                Map<String, org.json.JSONArray> sourceMap = isStringPoll ? stringRawRows : numericRawRows;

                rawDbJson.put("pollId", pollId);
                rawDbJson.put("isStringType", isStringPoll);

                // A pollId missing from the map gets an empty array and NO_DATA. That covers an id
                // with no rows in the hour, a non-integer id dropped by joinNumericIds, and a
                // failed batch query, because batchQueryRawPollData returns an empty map on
                // failure.
                org.json.JSONArray rows = sourceMap.getOrDefault(pollId, new org.json.JSONArray());
                rawDbJson.put("rowCount", rows.length());
                rawDbJson.put("hasRawData", !rows.isEmpty());
                rawDbJson.put("rows", rows);
                rawDbJson.put("status", !rows.isEmpty() ? "DATA_FOUND" : "NO_DATA");
                rawDbJson.put("message", !rows.isEmpty()
                        ? "Raw poll data found in DB for last 1 hour"
                        : "No raw poll data found in DB for last 1 hour");

                monitorJson.put("rawDbData", rawDbJson);
            }

            // Server-minus-OPM difference. For example, server {"CPU","Memory"} against OPM
            // {"CPU","Disk"} gives missingInOpm ["Memory"].
            JSONArray missingInOpm = new JSONArray();
            for (String graphName : serverGraphNames) {
                if (!opmPolicyNames.contains(graphName)) {
                    missingInOpm.put(graphName);
                }
            }

            // OPM-minus-server difference; with the example above this gives ["Disk"].
            JSONArray missingInServer = new JSONArray();
            for (String policyName : opmPolicyNames) {
                if (!serverGraphNames.contains(policyName)) {
                    missingInServer.put(policyName);
                }
            }

            result.put("executed", true);
            // Both table names come from the same FilterData call the batch queries use, so the
            // report names the tables actually read.
            result.put("numericRawTableName", FilterData.getPollDataTableName(false));
            result.put("stringRawTableName",  FilterData.getPollDataTableName(true));
            result.put("serverGraphNames", new JSONArray(serverGraphNames));
            result.put("opmPolicyNames", new JSONArray(opmPolicyNames));
            result.put("missingInOpm", missingInOpm);
            result.put("missingInServer", missingInServer);
            result.put("matchedCounters", matchedCounters);
            // Only missingInOpm decides the status. Extra OPM policies show up in missingInServer
            // but still leave the status IN_SYNC.
            result.put("status", missingInOpm.isEmpty() ? "IN_SYNC" : "OUT_OF_SYNC");
            result.put("message", missingInOpm.isEmpty()
                    ? "All server graph names found in OPM policy names"
                    : "Some server graph names are missing in OPM policy names");
        } catch (Exception e) {
            // Unlike debugDeviceConfigSync, this path neither logs nor rethrows; the error stays
            // inside this nested result.
            result.put("status", "ERROR");
            result.put("message", e.getMessage() != null ? e.getMessage() : "Unknown error while checking performance counters");
        }

        return result;
    }

    /**
     * Queries the raw polldata table for each pollId to check whether any records
     * exist in the last 1 hour.
     *
     * <p><b>Single batched query</b> — all {@code pollIds} are fetched in one round-trip:</p>
     * <pre>
     *   SELECT pollid, ttime, instance, val
     *   FROM   &lt;table&gt;
     *   WHERE  pollid IN (id1, id2, ...)
     *     AND  ttime &gt;= &lt;1hr_ago_ms&gt;
     *   ORDER BY pollid, ttime DESC
     * </pre>
     *
     * <p>Results are routed by the "pollid" field in each row and returned as a
     * map of {@code pollId → JSONArray of matching rows}. Rows per pollId are
     * ordered newest-first (descending ttime) because of the
     * {@code ORDER BY pollid, ttime DESC} clause.</p>
     *
     * <p>The table is chosen by {@link FilterData#getPollDataTableName(boolean)}
     * from {@code isStringPoll}. Only integer pollIds are embedded in the SQL.</p>
     *
     * @param apiClient   reusable API client instance
     * @param pollIds     distinct pollId strings to check
     * @param isStringPoll {@code false} for numeric, {@code true} for string poll data
     * @return map of pollId → JSONArray of rows ({ pollid, ttime, instance, val }),
     *         ordered newest-first per pollId
     */
    private static Map<String, org.json.JSONArray> batchQueryRawPollData(
            RestAPIClient apiClient,
            Set<String> pollIds,
            boolean isStringPoll) {

        // The same map is returned for early exits and after failures. A caller therefore sees a
        // failed query as no rows, and only the log tells the two apart.
        Map<String, org.json.JSONArray> resultMap = new HashMap<>();

        // An empty set returns before the table name is resolved, so a device with no pollIds of
        // one type costs no query.
        if (pollIds == null || pollIds.isEmpty()) {
            return resultMap;
        }

        try {
            String pollDataTable = FilterData.getPollDataTableName(isStringPoll);

            // One hour is 1 × 60 × 60 × 1000 = 3,600,000 ms, so with the clock at N ms the query
            // keeps rows with ttime ≥ N − 3,600,000.
            long lastHourMs = System.currentTimeMillis() - (1 * 60 * 60 * 1000L);

            // If every id fails the integer check the CSV is empty, and the method returns without
            // querying, since "in ()" would be invalid SQL.
            String pollIdsCsv = joinNumericIds(pollIds);
            if (pollIdsCsv.isEmpty()) {
                return resultMap;
            }
            // ttime is compared against an epoch-millisecond value, and the loop below parses it
            // as epoch milliseconds as well.
            String query = "select pollid, ttime, instance, val from " + pollDataTable
                    + " where pollid in (" + pollIdsCsv + ")"
                    + " and ttime >= " + lastHourMs
                    + " order by pollid, ttime desc;";

            String response = apiClient.submitQuery(query);
            org.json.JSONArray allRows = RestAPIClient.parseQueryResult(response);

            // SimpleDateFormat is not thread-safe, so each call builds its own formatter instead
            // of sharing one. It renders times in the Asia/Kolkata zone.
            SimpleDateFormat istFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
            istFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

            // Distribute rows back to their pollId bucket
            for (int i = 0; i < allRows.length(); i++) {
                JSONObject row = allRows.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                // Rows are bucketed by the pollid text the query returns, and
                // checkPerformanceCounters looks them up by its own pollId text, so both must use
                // the same form, for example "42" and "42".
                String rowPollId = row.optString("pollid", "");
                if (isBlank(rowPollId)) {
                    continue;
                }
                String ttimeStr = row.optString("ttime", "");
                if (!isBlank(ttimeStr)) {
                    try {
                        // ttime is read as epoch milliseconds and added as "ttimeIST"; a
                        // non-numeric value gets an empty string instead of failing the batch.
                        long ttimeMs = Long.parseLong(ttimeStr);
                        row.put("ttimeIST", istFormat.format(new Date(ttimeMs)));
                    } catch (NumberFormatException ignored) {
                        row.put("ttimeIST", "");
                    }
                }
                // The bucket is created on the first row for a pollId. Rows keep query order, so
                // each bucket runs newest first.
                resultMap.computeIfAbsent(rowPollId, k -> new org.json.JSONArray()).put(row);
            }

        } catch (Exception e) {
            // Rows bucketed before an exception stay in the returned map, so a failure partway
            // through yields partial results.
            EUMLog.log("NETWORK",
                    "[DebugHelper] Exception in batchQueryRawPollData isStringType="
                    + isStringPoll + " : " + e.getMessage());
        }

        return resultMap;
    }

    /**
     * Compares the server interface map with the OPM interface list by ifIndex text. For
     * interfaces present on both sides it records traffic fields and a moid, then attaches up to
     * an hour of ifhcraw rows fetched in one batched query. As in checkPerformanceCounters, only
     * missingInOpm decides IN_SYNC or OUT_OF_SYNC.
     */
    private static JSONObject checkInterfaces(
            RestAPIClient apiClient,
            String opmDeviceName,
            NetworkAsmDeviceConfig serverDeviceConfig) {

        JSONObject result = new JSONObject();
        result.put("executed", false);
        result.put("deviceName", safe(opmDeviceName));

        try {
            // Keys are turned into text with String.valueOf so they compare with OPM's text
            // ifIndex; a key of 3 becomes "3". Null configs are skipped, so such an index counts
            // as absent on the server side.
            Map<String, JSONObject> serverInterfaces = new HashMap<>();
            if (serverDeviceConfig.getInterfacesMap() != null) {
                serverDeviceConfig.getInterfacesMap().forEach((ifIndex, ifConfig) -> {
                    if (ifConfig != null) {
                        serverInterfaces.put(String.valueOf(ifIndex), ifConfig.getInterfaceJson());
                    }
                });
            }

            // Collect interfaces from OPM
            JSONArray opmInterfaces = apiClient.getInterfacesList(opmDeviceName);
            // A null list is treated as empty, which puts every server interface into
            // missingInOpm.
            if (opmInterfaces == null) {
                opmInterfaces = new JSONArray();
            }

            Set<String> opmIfIndexes = new HashSet<>();
            JSONObject matchedInterfaces = new JSONObject();

            // ifIndex -> moid mapping collected from OPM (used for batch raw query below)
            Map<String, String> ifIndexToMoid = new HashMap<>();

            for (int i = 0; i < opmInterfaces.length(); i++) {
                JSONObject opmIf = opmInterfaces.optJSONObject(i);
                if (opmIf == null) {
                    continue;
                }

                // optString also turns a numeric JSON ifIndex into text, so 3 and "3" match the
                // same server key.
                String ifIndex = opmIf.optString("ifIndex", "");
                if (isBlank(ifIndex)) {
                    continue;
                }

                opmIfIndexes.add(ifIndex);

                // Only interfaces known to both sides get detail entries; the rest appear only in
                // the missing lists.
                if (serverInterfaces.containsKey(ifIndex)) {
                    JSONObject ifJson = new JSONObject();

                    // ---- Raw DB verification fields from OPM response ----
                    // hasDataEvidence = both in and out traffic values are present and not "NA"
                    String inTraffic  = safe(opmIf.optString("inTraffic", ""));
                    String outTraffic = safe(opmIf.optString("outTraffic", ""));
                    // Both directions must hold a non-blank value other than "NA" in any case. For
                    // example, in "5" and out "na" gives false.
                    boolean hasDataEvidence = !isBlank(inTraffic) && !"NA".equalsIgnoreCase(inTraffic)
                            && !isBlank(outTraffic) && !"NA".equalsIgnoreCase(outTraffic);

                    // moid is the key identifier for this interface in the raw DB table
                    String moid = safe(opmIf.optString("moid", ""));

                    ifJson.put("displayName", safe(opmIf.optString("displayName", "")));
                    ifJson.put("pollingStatus", safe(opmIf.optString("pollingStatus", "")));
                    // hasPollingStatus separates a missing key from an empty value, which
                    // pollingStatus alone cannot show because of safe.
                    ifJson.put("hasPollingStatus", opmIf.has("pollingStatus"));
                    ifJson.put("hasDataEvidence", hasDataEvidence);
                    ifJson.put("inTraffic", inTraffic);
                    ifJson.put("outTraffic", outTraffic);
                    ifJson.put("inUtil", safe(opmIf.optString("inUtil", "")));
                    ifJson.put("outUtil", safe(opmIf.optString("outUtil", "")));
                    ifJson.put("errors", safe(opmIf.optString("errors", "")));
                    ifJson.put("moid", moid);

                    // If OPM lists the same ifIndex twice, the later entry replaces the earlier
                    // one here and in ifIndexToMoid.
                    matchedInterfaces.put(ifIndex, ifJson);

                    // Track moid for the single batched raw DB query below
                    if (!isBlank(moid)) {
                        // Blank moids stay out of the query set, and their entries get SKIPPED in
                        // the loop below.
                        ifIndexToMoid.put(ifIndex, moid);
                    }
                }
            }

            // -------------------------------------------------------------------
            // Single batched query — fetch raw rows for ALL matched interface moids
            // in one round-trip (same pattern as checkPerformanceCounters), then
            // distribute results back into each matchedInterfaces entry by moid.
            // -------------------------------------------------------------------
            Map<String, JSONArray> ifRawRows = batchQueryIfHcRawData(apiClient, new java.util.HashSet<>(ifIndexToMoid.values()));

            // Resolved raw table name, reported in the result.
            String ifhcRawTableName = DCUtil.getIfHCRawTableName();

            // Each matched interface gets rawDbData. Interfaces that share a moid receive the same
            // bucket of rows.
            for (String ifIndex : matchedInterfaces.keySet()) {
                JSONObject ifJson = matchedInterfaces.optJSONObject(ifIndex);
                if (ifJson == null) {
                    continue;
                }
                String moid = ifJson.optString("moid", "");

                JSONObject rawDbJson = new JSONObject();
                rawDbJson.put("moid", moid);

                if (!isBlank(moid)) {
                    // A moid with no bucket gets NO_DATA. That covers no rows in the hour, a
                    // non-integer moid, a blank table name and a failed query.
                    JSONArray rows = ifRawRows.getOrDefault(moid, new JSONArray());
                    rawDbJson.put("rowCount", rows.length());
                    rawDbJson.put("hasRawData", !rows.isEmpty());
                    rawDbJson.put("rows", rows);
                    rawDbJson.put("status", !rows.isEmpty() ? "DATA_FOUND" : "NO_DATA");
                    rawDbJson.put("message", !rows.isEmpty()
                            ? "Raw interface data found in DB for last 1 hour"
                            : "No raw interface data found in DB for last 1 hour");
                } else {
                    // SKIPPED marks interfaces with no moid, so they are never reported as
                    // NO_DATA.
                    rawDbJson.put("status", "SKIPPED");
                    rawDbJson.put("message", "moid not found in OPM interface response");
                }

                ifJson.put("rawDbData", rawDbJson);
            }

            // Server indexes absent from OPM; these alone turn the status OUT_OF_SYNC.
            JSONArray missingInOpm = new JSONArray();
            for (String serverIfIndex : serverInterfaces.keySet()) {
                if (!opmIfIndexes.contains(serverIfIndex)) {
                    missingInOpm.put(serverIfIndex);
                }
            }

            // OPM indexes with no server config are only reported and do not affect the status.
            JSONArray missingInServer = new JSONArray();
            for (String opmIfIndex : opmIfIndexes) {
                if (!serverInterfaces.containsKey(opmIfIndex)) {
                    missingInServer.put(opmIfIndex);
                }
            }

            result.put("executed", true);
            // Reports the table name resolved in this method; batchQueryIfHcRawData resolves it
            // again for its own query.
            result.put("ifhcRawTableName", safe(ifhcRawTableName));
            result.put("serverIfIndexes", new JSONArray(serverInterfaces.keySet()));
            result.put("opmIfIndexes",    new JSONArray(opmIfIndexes));
            result.put("missingInOpm",    missingInOpm);
            result.put("missingInServer", missingInServer);
            result.put("matchedInterfaces", matchedInterfaces);
            result.put("status", missingInOpm.isEmpty() ? "IN_SYNC" : "OUT_OF_SYNC");
            result.put("message", missingInOpm.isEmpty()
                    ? "All server interfaces found in OPM"
                    : "Some server interfaces are missing in OPM");

        } catch (Exception e) {
            // Errors stay inside this nested result and are not logged here.
            result.put("status", "ERROR");
            result.put("message", e.getMessage() != null ? e.getMessage()
                    : "Unknown error while checking interfaces");
        }

        return result;
    }

    /**
     * Queries the ifhcraw interface table for all the given moids in a single batched query.
     *
     * <p>Single round-trip for all interfaces — same pattern as
     * {@link #batchQueryRawPollData} for performance counters:</p>
     * <pre>
     *   SELECT id, collectiontime, inoctets, outoctets, ... , deltatime
     *   FROM   &lt;ifhcraw table&gt;
     *   WHERE  id IN (moid1, moid2, ...)
     *     AND  (extract(epoch from collectiontime at time zone 'UTC') * 1000) &gt;= &lt;1hr_ago_ms&gt;
     *   ORDER BY id, collectiontime DESC
     * </pre>
     * <p>The 'id' column in the table is the moid. Only integer moids are embedded in the SQL.</p>
     *
     * @param apiClient reusable API client instance
     * @param moids     distinct moid strings to check
     * @return map of moid -> JSONArray of raw rows, ordered newest-first per moid.
     */
    private static Map<String, JSONArray> batchQueryIfHcRawData(
            RestAPIClient apiClient,
            Set<String> moids) {

        // Every early exit and failure returns this map, empty or partly filled, so callers see
        // missing rows as NO_DATA.
        Map<String, JSONArray> resultMap = new HashMap<>();

        if (moids == null || moids.isEmpty()) {
            return resultMap;
        }

        try {
            String tableName = DCUtil.getIfHCRawTableName();
            // Without a table name there is nothing to query, so the method logs and returns an
            // empty map.
            if (isBlank(tableName)) {
                EUMLog.log("NETWORK",
                        "[DebugHelper] ifhcraw table name could not be resolved");
                return resultMap;
            }

            // Only integer moids are kept; if none remain, the method returns before building
            // invalid "in ()" SQL.
            String moidsCsv  = joinNumericIds(moids);
            if (moidsCsv.isEmpty()) {
                return resultMap;
            }
            // The same one-hour window as batchQueryRawPollData: 3,600,000 ms before the current
            // clock.
            long oneHourAgo = System.currentTimeMillis() - (1 * 60 * 60 * 1000L);

            // collectiontime is read as UTC and turned into epoch milliseconds inside the query,
            // so it compares directly with the Java clock value.
            String query = "select id, collectiontime, inoctets, outoctets, inucast, outucast, inerrors, outerrors, " +
                           "indiscards, outdiscards, hcinbcast, hcoutbcast, hcinmcast, hcoutmcast, deltatime from " + tableName +
                           " where id in (" + moidsCsv + ")" +
                           " and (extract(epoch from collectiontime at time zone 'UTC') * 1000) >= " + oneHourAgo +
                           " order by id, collectiontime desc;";

            String response   = apiClient.submitQuery(query);
            JSONArray allRows = RestAPIClient.parseQueryResult(response);

            SimpleDateFormat istFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
            istFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            // Parses the text form of collectiontime as UTC, matching the query's UTC reading,
            // before it is reformatted for the Asia/Kolkata zone.
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dbFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Distribute rows back to their moid bucket
            for (int i = 0; i < allRows.length(); i++) {
                JSONObject row = allRows.optJSONObject(i);
                if (row == null) {
                    continue;
                }

                // The id column holds the moid, so rows are bucketed under the same key
                // checkInterfaces uses for lookup.
                String moid = row.optString("id", "");
                if (isBlank(moid)) {
                    continue;
                }

                // A 19-character value without a fraction gets ".000" appended. A longer value is
                // cut to 23 characters, for example a six-digit fraction keeps its first three
                // digits, to fit the millisecond pattern.
                String collectionTime = row.optString("collectiontime", "");
                if (!isBlank(collectionTime)) {
                    try {
                        // truncate to millisecond precision before parsing
                        String trimmed = collectionTime.length() > 19
                                ? collectionTime.substring(0, 23)
                                : collectionTime + ".000";
                        Date parsedDate = dbFormat.parse(trimmed);
                        // Adds "collectiontimeIST"; any parse failure records an empty string and
                        // keeps the row.
                        row.put("collectiontimeIST", istFormat.format(parsedDate));
                    } catch (Exception ignored) {
                        row.put("collectiontimeIST", "");
                    }
                }

                // Buckets are created on first sight. The query orders by id and then
                // collectiontime descending, so each moid's rows run newest first.
                resultMap.computeIfAbsent(moid, k -> new JSONArray()).put(row);
            }

        } catch (Exception e) {
            // The message is logged without a stack trace, and rows collected before the failure
            // are returned.
            EUMLog.log("NETWORK",
                    "[DebugHelper] Exception in batchQueryIfHcRawData: " + e.getMessage());
        }

        return resultMap;
    }

    /**
     * Thread group name prefixes that must be present in the OPM thread dump.
     */
    private static final List<String> REQUIRED_DC_THREAD_GROUP_PREFIXES =
            Arrays.asList("SNMP_POLL", "INTF_POLL", "datapoll");

    /**
     * Fetches the OPM thread dump, evaluates thread groups matching
     * {@code SNMP_POLL}, {@code INTF_POLL}, and {@code datapoll}/{@code DATAPOLL},
     * and reports whether any thread in each group is in {@code RUNNABLE} state.
     *
     * <p>Status values:</p>
     * <ul>
     *   <li>{@code HEALTHY} — all required groups exist AND each has ≥1 runnable thread</li>
     *   <li>{@code MISSING_THREADS} — one or more required groups are absent entirely</li>
     *   <li>{@code NO_RUNNABLE} — all required groups exist but at least one has no runnable thread</li>
     * </ul>
     */
    public static JSONObject debugDCThreads() {
        // Unlike debugDeviceConfigSync, the report has no "input" key; it always ends with
        // "status" and "message".
        JSONObject output = new JSONObject();

        try {
            RestAPIClient apiClient = new RestAPIClient();

            // Sends a GET with a null body straight to the thread-dump path instead of using a
            // dedicated client method.
            String threadDumpResponse = apiClient.directQueryToOPM("/api/json/admin/GetThreadDump", null, "GET");

            // A blank dump returns NO_RESPONSE before any parsing, so no group checks appear.
            if (isBlank(threadDumpResponse)) {
                output.put("status", "NO_RESPONSE");
                output.put("message", "Empty response from GetThreadDump API");
                return output;
            }

            // The dump must be a JSON object; anything else throws and the report becomes ERROR.
            JSONObject threadDumpJson = new JSONObject(threadDumpResponse);

            JSONObject threadGroups      = threadDumpJson.optJSONObject("threadGroups");
            JSONObject threadCountSummary = threadDumpJson.optJSONObject("threadCountSummary");

            // Without threadGroups no prefix can be checked, so the report stops with PARSE_ERROR.
            if (threadGroups == null) {
                output.put("status", "PARSE_ERROR");
                output.put("message", "threadGroups key missing in GetThreadDump response");
                return output;
            }

            // The summary is copied through unchanged when present and left out otherwise.
            if (threadCountSummary != null) {
                output.put("threadCountSummary", threadCountSummary);
            }

            JSONObject groupChecks = new JSONObject();

            boolean allRequiredPresent   = true;
            boolean allRequiredRunnable  = true;

            // Both flags start true and can only turn false, so one failing prefix is enough to
            // lose HEALTHY.
            for (String prefix : REQUIRED_DC_THREAD_GROUP_PREFIXES) {
                JSONObject groupResult = checkThreadGroup(threadGroups, prefix);
                groupChecks.put(prefix, groupResult);

                boolean present  = groupResult.optBoolean("present",  false);
                // An absent group has runnableCount 0, so it clears both flags at once.
                boolean runnable = groupResult.optInt("runnableCount", 0) > 0;

                if (!present)  allRequiredPresent  = false;
                if (!runnable) allRequiredRunnable = false;
            }

            output.put("groupChecks",                    groupChecks);
            output.put("allRequiredGroupsPresent",        allRequiredPresent);
            output.put("allRequiredGroupsHaveRunnableThread", allRequiredRunnable);

            // MISSING_THREADS wins over NO_RUNNABLE. For example, if SNMP_POLL is missing and
            // INTF_POLL has no runnable thread, the status is MISSING_THREADS. NO_RUNNABLE needs
            // every group present and at least one of them with no runnable thread.
            if (allRequiredPresent && allRequiredRunnable) {
                output.put("status", "HEALTHY");
                output.put("message", "All required DC threads (SNMP_POLL, INTF_POLL, DataPoll_) are present and have RUNNABLE threads");
            } else if (!allRequiredPresent) {
                output.put("status", "MISSING_THREADS");
                output.put("message", "One or more required DC thread groups are completely missing from the thread dump");
            } else {
                output.put("status", "NO_RUNNABLE");
                output.put("message", "All required DC thread groups exist but none of the threads are in RUNNABLE state");
            }

        } catch (Exception e) {
            EUMLog.log("NETWORK", "[DebugHelper] Exception in debugDCThreads: " + e.getMessage());
            // The stack trace goes to standard error, and only the message reaches the report.
            e.printStackTrace();
            output.put("status", "ERROR");
            output.put("message", e.getMessage() != null ? e.getMessage() : "Unknown error");
        }

        return output;
    }

    /**
     * Inspects a single thread group prefix within the {@code threadGroups} JSON object.
     *
     * <p>All keys in {@code threadGroups} that <em>start with</em> {@code groupPrefix}, ignoring case, are
     * aggregated so that e.g. {@code INTF_POLL_1}, {@code INTF_POLL_2} … all collapse into a
     * single logical group result.</p>
     *
     * @param threadGroups the top-level {@code threadGroups} JSONObject from the API response
     * @param groupPrefix  prefix to match, e.g. {@code "SNMP_POLL"} or {@code "INTF_POLL"}
     * @return JSONObject with prefix, keys found, per-state counts, and a boolean {@code present}
     */
    private static JSONObject checkThreadGroup(JSONObject threadGroups, String groupPrefix) {
        // The result always carries "prefix", and the count keys are always set; matchedKeys and
        // sampleThreads exist only when some group matched.
        JSONObject result = new JSONObject();
        result.put("prefix", groupPrefix);

        // Find all keys that start with the prefix (e.g. SNMP_POLL, SNMP_POLL_1 …)
        List<String> matchingKeys = new ArrayList<>();
        for (String key : threadGroups.keySet()) {
            // The prefix test ignores case, so "datapoll" matches "DATAPOLL_2" and "DataPoll_x".
            // It also matches any longer name that begins with the prefix.
            if (key.regionMatches(true, 0, groupPrefix, 0, groupPrefix.length())) {
                matchingKeys.add(key);
            }
        }

        // A missing group returns zero counts, which debugDCThreads reads as not present and not
        // runnable.
        if (matchingKeys.isEmpty()) {
            result.put("present",       false);
            result.put("totalCount",    0);
            result.put("runnableCount", 0);
            result.put("waitingCount",  0);
            result.put("timedWaitingCount", 0);
            result.put("blockedCount",  0);
            result.put("message",       "No thread group key found with prefix: " + groupPrefix);
            return result;
        }

        result.put("present",     true);
        result.put("matchedKeys", new JSONArray(matchingKeys));

        int total        = 0;
        int runnable     = 0;
        int waiting      = 0;
        int timedWaiting = 0;
        int blocked      = 0;

        JSONArray sampleThreads = new JSONArray();

        // Values that are not arrays are skipped, and non-object entries inside an array are not
        // counted in total.
        for (String key : matchingKeys) {
            JSONArray arr = threadGroups.optJSONArray(key);
            if (arr == null) continue;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;

                total++;
                // A missing state becomes "UNKNOWN" and counts only toward total. Upper-casing
                // lets "runnable" count as RUNNABLE.
                String state = t.optString("state", "UNKNOWN").toUpperCase();

                switch (state) {
                    case "RUNNABLE":       runnable++;     break;
                    case "WAITING":        waiting++;      break;
                    case "TIMED_WAITING":  timedWaiting++; break;
                    case "BLOCKED":        blocked++;      break;
                    default: break;
                }

                // collect up to 3 sample threads for diagnostic visibility
                if (sampleThreads.length() < 3) {
                    // The samples are the first three threads met in key-iteration order across
                    // all matched groups, whatever their state.
                    JSONObject sample = new JSONObject();
                    sample.put("threadName", safe(t.optString("threadName", "")));
                    sample.put("state",      state);
                    sampleThreads.put(sample);
                }
            }
        }

        // total can exceed the sum of the four state counts, because other and unknown states are
        // counted only in total.
        result.put("totalCount",        total);
        result.put("runnableCount",     runnable);
        result.put("waitingCount",      waiting);
        result.put("timedWaitingCount", timedWaiting);
        result.put("blockedCount",      blocked);
        result.put("sampleThreads",     sampleThreads);

        // For example, 2 runnable out of 5 gives "2 of 5 threads are RUNNABLE".
        if (runnable > 0) {
            result.put("message", runnable + " of " + total + " threads are RUNNABLE");
        } else {
            result.put("message", "No RUNNABLE threads found among " + total + " threads");
        }

        return result;
    }

    // Joins only integer ids so they can be embedded in SQL without injection risk
    private static String joinNumericIds(Set<String> ids) {
        // Output order follows the set's iteration order. An empty result tells callers to skip
        // the query.
        List<String> numericIds = new ArrayList<>();
        for (String id : ids) {
            // Each id is trimmed before testing, so " 7 " becomes "7" and "-3" is kept, while
            // "12a" and "" are dropped.
            if (id != null && id.trim().matches("-?\\d+")) {
                numericIds.add(id.trim());
            }
        }
        return String.join(",", numericIds);
    }

    private static boolean isBlank(String value) {
        // Whitespace-only text counts as blank, so "  " is treated like null everywhere this is
        // used.
        return value == null || value.trim().isEmpty();
    }

    private static String normalize(String value) {
        // Lower-casing and trimming make the comparisons ignore case and surrounding spaces, and
        // null becomes "" so comparisons never throw.
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static String safe(String value) {
        // Keeps JSON keys present with "" when a value is null.
        return value == null ? "" : value;
    }
}
