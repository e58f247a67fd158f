package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FwaActionService {

    private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", FwaActionService.class.getSimpleName());
    private static final String SYNC_LOGTEXT = FwaConstants.logPrefix("SYNC", FwaActionService.class.getSimpleName());
    private static final String WIPE_LOGTEXT = FwaConstants.logPrefix("WIPE", FwaActionService.class.getSimpleName());
    private static final int RESPONSE_LOG_LIMIT = 300;
    private static final String LOG_CONST = "FWA_DISCOVERY_FLOW";

    // Maximum number of OPM response body characters written to a log line.
    private static final int MAX_LOGGED_OPM_RESPONSE_CHARS = 200;

    // Stack frames logged for an exception.
    private static final int MAX_LOGGED_STACK_FRAMES = 8;

    private static final long CREDENTIAL_TEST_BUDGET_MILLIS = 900000L;
    private static final long SLOW_CREDENTIAL_TEST_MILLIS = 60000L;
    private static final String STANDARD_REPORT_PREFIX = "standardReport_";

    private FwaActionService() {
    }

    /**
     * Renders a Throwable for a log line, keeping the direct cause and a stack prefix.
     *
     * @param throwable the failure
     * @return class, message, a bounded stack prefix and the cause
     */
    private static String describeThrowable(Throwable throwable) {
        // A null throwable yields the text "null", so callers can pass whatever they caught
        // without a check.
        if (throwable == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        out.append(throwable.getClass().getName()).append(": ").append(throwable.getMessage());

        StackTraceElement[] frames = throwable.getStackTrace();
        if (frames != null) {
            // Only the first MAX_LOGGED_STACK_FRAMES frames are written; with 12 frames the line
            // shows 8 and then "... 4 more".
            int limit = Math.min(frames.length, MAX_LOGGED_STACK_FRAMES);
            for (int i = 0; i < limit; i++) {
                out.append(" | at ").append(frames[i]);
            }
            if (frames.length > limit) {
                out.append(" | ... ").append(frames.length - limit).append(" more");
            }
        }

        Throwable cause = throwable.getCause();
        // Only the direct cause is shown, one level deep. The identity check keeps a throwable
        // that names itself as its cause from being printed twice.
        if (cause != null && cause != throwable) {
            out.append(" | caused by ").append(cause.getClass().getName())
                    .append(": ").append(cause.getMessage());
        }
        return out.toString();
    }

    /**
     * The outcome an OPM response body claims.
     */
    private static final class OpmOutcome {
        private final boolean json;
        private final boolean hasSuccessFlag;
        private final boolean success;
        private final String message;
        private final String errorCode;
        // The body parsed to a JSON object with no properties: `{}`.
        private final boolean empty;

        private OpmOutcome(boolean json, boolean hasSuccessFlag, boolean success, String message, String errorCode) {
            this(json, hasSuccessFlag, success, message, errorCode, false);
        }

        private OpmOutcome(boolean json, boolean hasSuccessFlag, boolean success, String message,
                           String errorCode, boolean empty) {
            this.json = json;
            this.hasSuccessFlag = hasSuccessFlag;
            this.success = success;
            this.message = message;
            this.errorCode = errorCode;
            this.empty = empty;
        }

        /**
         * The body was a JSON object with no properties at all.
         */
        private boolean isEmptyObject() {
            return empty;
        }

        /** The body positively reported a failure. Absence of a success flag does not count. */
        private boolean isDefiniteFailure() {
            // An error object always counts as a failure. Otherwise only an explicit isSuccess of
            // false does: `{"isSuccess":false}` is a failure, while `{"statusMsg":"x"}` and `{}`
            // are not.
            return errorCode != null || (hasSuccessFlag && !success);
        }

        private boolean isJson() {
            return json;
        }

        private boolean hasSuccessFlag() {
            return hasSuccessFlag;
        }

        private boolean isSuccess() {
            return success;
        }

        private boolean isError() {
            return errorCode != null;
        }

        private String getMessage() {
            return message == null ? "" : message;
        }

        private String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Parses an OPM REST API response body into an {@link OpmOutcome}.
     *
     * <p>An `error` object is checked first; otherwise the `isSuccess` flag and `statusMsg` are read.
     *
     * @param result raw response body, possibly null
     * @return the parsed outcome, never null
     */
    private static OpmOutcome parseOpmOutcome(String result) {
        // Blank, non-JSON and unparseable bodies all give the same outcome: not JSON, no flag, no
        // error code. None of these counts as a definite failure.
        if (result == null || result.trim().isEmpty()) {
            return new OpmOutcome(false, false, false, "", null);
        }
        String trimmed = result.trim();
        if (!trimmed.startsWith("{")) {
            EUMLog.log(LOG_CONST, LOGTEXT + " parseOpmOutcome: OPM response is not a JSON object: "
                    + trimmed.substring(0, Math.min(trimmed.length(), MAX_LOGGED_OPM_RESPONSE_CHARS)));
            return new OpmOutcome(false, false, false, "", null);
        }
        try {
            JSONObject response = new JSONObject(trimmed);
            JSONObject error = response.optJSONObject("error");
            if (error != null) {
                // A numeric code is kept as text, so `{"error":{"code":5}}` gives "5". An error
                // object with neither code nor errorcode gives "UNKNOWN", so it still reads as an
                // error.
                String code = error.has("code") ? String.valueOf(error.get("code")) : error.optString("errorcode", "UNKNOWN");
                // The error branch never sets the empty-object flag, even when the error object
                // itself has no properties.
                return new OpmOutcome(true, false, false, error.optString("message", ""), code);
            }
            boolean hasFlag = response.has("isSuccess");
            // The empty flag is true only for a body of exactly `{}`. A missing isSuccess reads as
            // false here, so hasSuccessFlag is what tells "absent" apart from "false".
            return new OpmOutcome(true, hasFlag, response.optBoolean("isSuccess", false),
                    response.optString("statusMsg", ""), null, response.isEmpty());
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " parseOpmOutcome: Exception parsing OPM response: " + e.getMessage());
            return new OpmOutcome(false, false, false, "", null);
        }
    }

    /**
     * Runs a credential action and, except for delete, sends the JSON result on through an FwaMessageSender.
     */
    public static Properties dispatchCredential(Map<String, String> configMap, String action) {
        Properties prop = new Properties();
        // FAILED is set first, so any early exit or exception leaves the caller with a failure
        // status.
        prop.put("status", "FAILED");
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " dispatchCredential: called for action=" + action + " configMap=" + FwaUtil.maskSensitiveData(configMap));
            }
            String result = handleFWACredential(configMap, action);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " dispatchCredential: FWA Credential " + action + " result: " + FwaUtil.maskSensitiveJson(result));
            }
            prop.put("result", result != null ? result : "");
            // A result that is not a JSON object keeps the FAILED status and is never forwarded.
            if (result != null && result.trim().startsWith("{")) {
                JSONObject responseObj = new JSONObject(result);
                // Success needs a status field equal to "success", ignoring case. Anything else,
                // including a missing field, is FAILED.
                boolean isSuccess = "success".equalsIgnoreCase(responseObj.optString("status", ""));
                prop.put("status", isSuccess ? "SUCCESS" : "FAILED");
                // The JSON result of a delete is not forwarded. Every other action forwards it,
                // whether it succeeded or failed.
                if (!"delete".equalsIgnoreCase(action)) {
                    NetworkObjectHolder.getScheduler().scheduleTask(
                            new FwaMessageSender(HttpMethod.POST, "FWA_CREDENTIAL", responseObj.toString()), 0L, 0L);
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " dispatchCredential: Exception in dispatchCredential for action=" + action + ": " + describeThrowable(e));
            // On exception the result holds the exception message, replacing any result stored
            // earlier.
            prop.put("result", "Exception in dispatchCredential: " + e.getMessage());
            prop.put("status", "FAILED");
        }
        return prop;
    }

    // OPM tables holding a device, each with the column that stores its resource id.
    private static final String[][] OPM_DEVICE_TABLES = {
            {"Resources", "resourceid"},
            {"DeviceDetails", "rid"},
            {"DIPToResourcesMapping", "rid"}
    };

    /**
     * Renders a value as a single-quoted SQL string literal, doubling any embedded quote.
     *
     * @param value raw column value
     * @return single-quoted literal
     */
    private static String toSingleQuotedSqlLiteral(String value) {
        String val = value == null ? "" : value;
        // Embedded quotes are doubled, so O'Neil becomes 'O''Neil'. A null value renders as an
        // empty literal.
        return "'" + val.replace("'", "''") + "'";
    }

    /** Accumulator threaded through the cleanup steps, so each can report into the same totals. */
    private static final class WipeContext {
        private final RestAPIClient client;
        private final String rid;
        /**
         * cleared counts rows confirmed removed. incompleteDeletes counts tables found still
         * holding rows after OPM's delete. stillPresent counts rows that could not be removed or
         * were deliberately left. skipped counts tables that could not be read at all.
         */
        private int cleared;
        private int incompleteDeletes;
        private int stillPresent;
        private int skipped;

        private WipeContext(RestAPIClient client, String rid) {
            this.client = client;
            this.rid = rid;
        }
    }

    /**
     * Issues one read against an OPM table and parses the result set.
     *
     * @return the rows, or {@code null} when the response could not be interpreted as a result set
     */
    private static JSONArray readOpmRows(WipeContext ctx, String query, String what) {
        try {
            String response = ctx.client.submitQuery(query);
            // A null or blank body means the answer is unknown, not that there are no rows, so it
            // returns null rather than an empty array.
            String trimmed = response == null ? "" : response.trim();
            if (trimmed.isEmpty()) {
                EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " readOpmRows: OPM returned an empty body for " + what + " - the result is unknown, not empty");
                return null;
            }
            // Two shapes are accepted: a bare array, or an object whose "data" member is an array.
            // Anything else is treated as unreadable.
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                Object data = new JSONObject(trimmed).opt("data");
                if (data instanceof JSONArray) {
                    return (JSONArray) data;
                }
                EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " readOpmRows: OPM did not answer " + what + " with a result set : " + describeResponse(trimmed));
                return null;
            }
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " readOpmRows: unrecognised response for " + what + " : " + describeResponse(trimmed));
            return null;
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " readOpmRows: Exception reading " + what + ": " + describeThrowable(e));
            return null;
        }
    }

    /**
     * Counts the rows a table still holds for a device, by reading them back.
     *
     * <p>Returns {@code -1} when the table could not be read, which is not the same as zero: the
     * two are reported differently and handled differently by the caller.
     */
    private static int countOpmRows(WipeContext ctx, String table, String column, String value) {
        String query = "select * from " + table + " where " + column + " = " + toSingleQuotedSqlLiteral(value);
        JSONArray rows = readOpmRows(ctx, query, table + " where " + column + "=" + value);
        // -1 marks "could not read" and must stay distinct from 0, which means no rows remain.
        return rows == null ? -1 : rows.length();
    }

    /**
     * Issues one delete against an OPM table.
     *
     * <p>Failures are only logged; callers re-read the table afterwards.
     */
    private static void deleteOpmRows(WipeContext ctx, String table, String column, String value) {
        try {
            String query = "delete from " + table + " where " + column + " = " + toSingleQuotedSqlLiteral(value);
            ctx.client.submitQuery(query);
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " deleteOpmRows: Exception deleting from " + table
                    + " where " + column + "=" + value + ": " + describeThrowable(e));
        }
    }

    /**
     * Deletes the rows a table still holds for a device and confirms they are gone.
     *
     * @param impact what keeping these rows breaks, for the log
     */
    private static void clearLeftoverRows(WipeContext ctx, String table, String column, String value, String impact) {
        int before = countOpmRows(ctx, table, column, value);
        // If the table cannot be read, it is counted as skipped and nothing is deleted, because
        // rows that could not be counted cannot be confirmed as leftovers.
        if (before < 0) {
            ctx.skipped++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearLeftoverRows: could not read " + table
                    + " for rid=" + ctx.rid + " - skipping it");
            return;
        }
        if (before == 0) {
            return;
        }
        // This is counted as incomplete before the clearing attempt, so it is counted whether or
        // not the clearing then works.
        ctx.incompleteDeletes++;
        EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearLeftoverRows: OPM's delete left " + before + " row(s) in "
                + table + " where " + column + "=" + value + " - the delete was incomplete; clearing");
        deleteOpmRows(ctx, table, column, value);
        int after = countOpmRows(ctx, table, column, value);
        // Only a confirmed 0 adds the rows to cleared. An unreadable read-back (-1) counts as
        // still present, the same as rows that survived.
        if (after == 0) {
            ctx.cleared += before;
        } else {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearLeftoverRows: " + table + " STILL holds "
                    + (after < 0 ? "row(s)" : after + " row(s)") + " where " + column + "=" + value
                    + " after clearing - " + impact);
        }
    }

    /**
     * The {@code ManualFirewallDevice} and {@code Filters} tables as read once before the cleanup;
     * a table that could not be read is {@code null}.
     */
    private static final class WipeSnapshot {
        private final JSONArray manualDevices;
        private final JSONArray filters;

        private WipeSnapshot(JSONArray manualDevices, JSONArray filters) {
            this.manualDevices = manualDevices;
            this.filters = filters;
        }
    }

    /**
     * Reads the name-matched tables once, before anything is deleted, and logs their row counts.
     *
     * <p>A table that could not be read is kept as a null array rather than an empty one, so
     * "nothing there" and "unknown" stay apart.
     */
    private static WipeSnapshot captureWipeSnapshot(RestAPIClient client) {
        // The context is used only so the reads can log. Its rid of "all" appears in log lines,
        // and its counters are discarded.
        WipeContext readCtx = new WipeContext(client, "all");
        JSONArray manualDevices = readOpmRows(readCtx, "select * from ManualFirewallDevice", "ManualFirewallDevice");
        JSONArray filters = readOpmRows(readCtx, "select * from Filters", "Filters");
        EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " captureWipeSnapshot: before the delete - ManualFirewallDevice="
                + (manualDevices == null ? "unreadable" : manualDevices.length() + " row(s)")
                + ", Filters=" + (filters == null ? "unreadable" : filters.length() + " row(s)"));
        return new WipeSnapshot(manualDevices, filters);
    }

    // Reads a column by its name, falling back to the upper-case name.
    private static String optRowValue(JSONObject row, String column) {
        String value = row.optString(column, null);
        // The upper-case fallback covers result sets whose column names come back upper-cased. The
        // fixed locale keeps the upper-casing independent of the default locale.
        return value != null ? value : row.optString(column.toUpperCase(Locale.ENGLISH), null);
    }

    /**
     * Rows whose {@code column} is exactly {@code expected}.
     */
    private static List<JSONObject> rowsMatchingExactly(JSONArray rows, String column, String expected) {
        List<JSONObject> matches = new ArrayList<>();
        // A null array gives no matches. Entries that are not JSON objects are skipped. The
        // comparison is case-sensitive, and expected must not be null.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && expected.equals(optRowValue(row, column))) {
                matches.add(row);
            }
        }
        return matches;
    }

    /**
     * Counts the values in {@code column} that differ from {@code name} only in case.
     */
    private static int countCaseOnlyCollisions(JSONArray rows, String column, String name) {
        int collisions = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String other = row == null ? null : optRowValue(row, column);
            // Exact matches are excluded, so only names that differ in case alone are counted:
            // "FW1" against "fw1" is one collision, "fw1" against itself is none.
            if (other != null && !other.equals(name) && other.equalsIgnoreCase(name)) {
                collisions++;
            }
        }
        return collisions;
    }

    /**
     * Clears the {@code ManualFirewallDevice} row OPM's delete leaves behind.
     *
     * <p>The row is deleted by its {@code manual_device_id}, taken from the snapshot, and only
     * after a fresh read shows that id still carries this device's name.
     */
    private static void clearManualFirewallDeviceRow(WipeContext ctx, String deviceName, WipeSnapshot before) {
        if (before.manualDevices == null) {
            ctx.skipped++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: ManualFirewallDevice could not"
                    + " be read before the delete, so there is no id to delete by - skipping it for rid=" + ctx.rid);
            return;
        }
        // The row is located by name in the snapshot taken before OPM's delete. Later steps act
        // only on its manual_device_id.
        List<JSONObject> beforeRows = rowsMatchingExactly(before.manualDevices, "resourcename", deviceName);
        if (beforeRows.isEmpty()) {
            return;
        }
        // With several rows under the same name it is impossible to tell which belongs to this
        // device, so none is deleted.
        if (beforeRows.size() > 1) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: " + beforeRows.size()
                    + " ManualFirewallDevice rows carry the name '" + deviceName + "' - refusing to delete any"
                    + " of them for rid=" + ctx.rid + ", the device keeps consuming a licence until this is"
                    + " sorted out by hand");
            return;
        }
        String manualDeviceId = optRowValue(beforeRows.get(0), "manual_device_id");
        manualDeviceId = manualDeviceId == null ? "" : manualDeviceId;
        // The delete goes by this id, so only an all-digit id is accepted. Empty, missing or mixed
        // values are refused.
        if (!manualDeviceId.matches("\\d+")) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: ManualFirewallDevice row for '"
                    + deviceName + "' has no plainly numeric manual_device_id (" + manualDeviceId + ") - refusing to"
                    + " delete it for rid=" + ctx.rid);
            return;
        }
        // Read again now: the snapshot may no longer match the table.
        JSONArray current = readOpmRows(ctx, "select * from ManualFirewallDevice", "ManualFirewallDevice");
        if (current == null) {
            ctx.skipped++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: ManualFirewallDevice could not"
                    + " be re-read after the delete, so the row cannot be confirmed still present - skipping it for rid=" + ctx.rid);
            return;
        }
        List<JSONObject> stillThere = rowsMatchingExactly(current, "manual_device_id", manualDeviceId);
        // If the id is already gone, nothing is left over and nothing is counted.
        if (stillThere.isEmpty()) {
            return;
        }
        // Confirm the id still names this device before deleting by it.
        String nameNow = stillThere.get(0).optString("resourcename", stillThere.get(0).optString("RESOURCENAME", ""));
        // Without this check, an id reused since the snapshot would delete another device's row.
        if (!deviceName.equals(nameNow)) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: manual_device_id="
                    + manualDeviceId + " named '" + deviceName + "' before the delete and names '" + nameNow
                    + "' now - refusing to delete it for rid=" + ctx.rid + ", that id no longer belongs to this device");
            return;
        }
        EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: clearing"
                + " ManualFirewallDevice row manual_device_id=" + manualDeviceId + " for '" + deviceName
                + "' (rid=" + ctx.rid + ") - OPM's delete does not clear this table");
        deleteOpmRows(ctx, "ManualFirewallDevice", "manual_device_id", manualDeviceId);

        JSONArray verified = readOpmRows(ctx, "select * from ManualFirewallDevice", "ManualFirewallDevice");
        // An unreadable read-back counts as still present rather than skipped, because a delete
        // has already been issued.
        if (verified == null) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: ManualFirewallDevice could"
                    + " not be read back after clearing manual_device_id=" + manualDeviceId + " - cannot confirm"
                    + " the device stopped consuming a licence");
            return;
        }
        if (rowsMatchingExactly(verified, "manual_device_id", manualDeviceId).isEmpty()) {
            ctx.cleared++;
        } else {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearManualFirewallDeviceRow: ManualFirewallDevice STILL"
                    + " holds manual_device_id=" + manualDeviceId + " for '" + deviceName + "' after clearing - the"
                    + " device keeps consuming a licence");
        }
    }

    /**
     * Clears the device's leftover row from {@code Filters}, deleting by name only when no other
     * filter name differs from it just in case, and verifying the result over the whole table.
     */
    private static void clearFilterRow(WipeContext ctx, String filterName, WipeSnapshot before) {
        if (before.filters == null) {
            ctx.skipped++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: Filters could not be read before the delete,"
                    + " so '" + filterName + "' cannot be confirmed as a leftover - skipping it for rid=" + ctx.rid);
            return;
        }
        // A name that was absent before OPM's delete was never a leftover of this device, so
        // nothing is touched.
        if (rowsMatchingExactly(before.filters, "filtername", filterName).isEmpty()) {
            // Not there before the delete, so not a leftover.
            return;
        }
        // Any case-only variant blocks the delete by name. If the database compares names without
        // regard to case, those rows would be removed as well.
        int collisions = countCaseOnlyCollisions(before.filters, "filtername", filterName);
        if (collisions > 0) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: " + collisions + " other filter name(s)"
                    + " differ from '" + filterName + "' only in case - refusing to delete by name for rid="
                    + ctx.rid + ", a case-insensitive match would take them out too");
            return;
        }
        // The snapshot was taken before the delete; read once more to see whether the row survived it.
        JSONArray current = readOpmRows(ctx, "select * from Filters", "Filters");
        if (current == null) {
            ctx.skipped++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: Filters could not be re-read after the delete,"
                    + " so '" + filterName + "' cannot be confirmed still present - skipping it for rid=" + ctx.rid);
            return;
        }
        if (rowsMatchingExactly(current, "filtername", filterName).isEmpty()) {
            return;
        }
        ctx.incompleteDeletes++;
        // The total is taken from the read just before the delete, so the difference after it
        // shows how many rows the delete actually removed.
        int totalBefore = current.length();
        EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: OPM's delete left '" + filterName
                + "' in Filters for rid=" + ctx.rid + " - the delete was incomplete; clearing");
        deleteOpmRows(ctx, "Filters", "filtername", filterName);

        // Verified by an exact match over the whole table, and by comparing row totals.
        JSONArray verified = readOpmRows(ctx, "select * from Filters", "Filters");
        if (verified == null) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: Filters could not be read back after"
                    + " clearing '" + filterName + "' - cannot confirm a re-add under this device name"
                    + " will be accepted");
            return;
        }
        if (!rowsMatchingExactly(verified, "filtername", filterName).isEmpty()) {
            ctx.stillPresent++;
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: Filters STILL holds '" + filterName
                    + "' after clearing - a re-add under this device name will be refused by OPM");
            return;
        }
        // A removal count other than 1 is only logged. The row still counts as cleared, because
        // the exact name is confirmed gone.
        int removed = totalBefore - verified.length();
        if (removed != 1) {
            EUMLog.log(LOG_CONST, WIPE_LOGTEXT + " clearFilterRow: clearing '" + filterName + "' removed "
                    + removed + " row(s) from Filters, expected exactly 1 - the table went from " + totalBefore
                    + " to " + verified.length() + " row(s) for rid=" + ctx.rid);
        }
        ctx.cleared++;
    }

    /**
     * Reads the OPM resource name for a device from {@code Resources}.
     *
     * @param client OPM worker client
     * @param rid the resource id supplied with the request
     * @return the resource name, or {@code null} when it cannot be resolved
     */
    private static String readOpmResourceName(RestAPIClient client, String rid) {
        try {
            String query = "select resourcename from Resources where resourceid = " + toSingleQuotedSqlLiteral(rid);
            String response = client.submitQuery(query);

            JSONArray rows = RestAPIClient.parseQueryResult(response);
            // No rows, a first entry that is not an object, or an empty name all give null.
            // Callers cannot tell these apart from a read failure.
            if (rows == null || rows.length() <= 0) {
                return null;
            }
            JSONObject row = rows.optJSONObject(0);
            if (row == null) {
                return null;
            }
            // Only the first row is used; any further rows for the same resourceid are ignored.
            String name = row.optString("resourcename", "");
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " readOpmResourceName: Exception reading resourcename for rid="
                    + rid + ": " + describeThrowable(e));
            return null;
        }
    }


	// Per-reconcile failure counts and the profile ids whose credential sync failed.
	private static final class ReconcileTally {
		private int credentialFailures;
		private int deviceFailures;
		private boolean deviceReconcileAborted;
		private final Set<String> failedProfileIds = new HashSet<>();

		/**
		 * A device reconcile that was aborted counts as a failure even when both counts are zero.
		 */
		private boolean anyFailed() {
			return credentialFailures > 0 || deviceFailures > 0 || deviceReconcileAborted;
		}
	}

	private static void verifyDeviceWipedFromOpm(String rid, String deviceName, WipeSnapshot before) {
		// Only an all-digit rid is checked. Null, empty or any other form is logged and nothing is
		// queried or cleared.
		if (rid == null || !rid.matches("\\d+")) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: refusing to verify - rid is not a plain numeric id : " + rid);
			return;
		}
		try {
			RestAPIClient client = new RestAPIClient(1);
			WipeContext ctx = new WipeContext(client, rid);
			// A snapshot passed in was taken before the delete. Without one it is taken now, after
			// the delete, so the name-keyed tables are judged against what is left.
			WipeSnapshot snapshot = before != null ? before : captureWipeSnapshot(client);
			// The rid-keyed tables: clearLeftoverRows clears whatever is still bound to this rid.
			for (String[] target : OPM_DEVICE_TABLES) {
				clearLeftoverRows(ctx, target[0], target[1], rid, "the device is not fully removed from OPM");
			}
			// The name-keyed tables are judged against the snapshot; without a name they cannot be checked.
			if (deviceName == null) {
				// Two, one each for the ManualFirewallDevice and Filters tables that cannot be
				// checked without a name.
				ctx.skipped += 2;
				EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: device name was not read before the delete, so the ManualFirewallDevice and Filters checks are skipped for rid=" + rid);
			} else {
				clearManualFirewallDeviceRow(ctx, deviceName, snapshot);
				clearFilterRow(ctx, deviceName + "_DefaultFilter", snapshot);
			}
			String verdict;
			// The verdicts are ranked. Any table still not clean outweighs unchecked tables, which
			// outweigh incomplete deletes, which outweigh cleared rows.
			if (ctx.stillPresent > 0) {
				verdict = " - device is NOT fully removed from OPM";
			} else if (ctx.skipped > 0) {
				verdict = " - what could be checked is clean, but " + ctx.skipped + " table(s) were never checked, so the device CANNOT be called fully removed";
			} else if (ctx.incompleteDeletes > 0) {
				verdict = " - device fully removed, but OPM's own delete was incomplete and had to be finished here";
			} else if (ctx.cleared > 0) {
				verdict = " - device fully removed, the leftover name-keyed rows were cleared here";
			} else {
				verdict = " - device fully removed, nothing was left behind";
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: rid=" + rid + " | name=" + deviceName + " | rows cleared=" + ctx.cleared + " | tables OPM should have cleared but did not=" + ctx.incompleteDeletes + " | tables still not clean=" + ctx.stillPresent + " | tables not checked=" + ctx.skipped + verdict);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: Exception in verifyDeviceWipedFromOpm for rid=" + rid + ": " + describeThrowable(e));
		}
	}

	/**
	 * Clean whatever a previous remove left behind for this device name, before it is added again.
	 * If OPM still holds the same name under the given rid, that device is deleted through OPM first;
	 * a rid that now names a different resource is left alone. The ManualFirewallDevice and Filters
	 * rows carrying the name are then cleared.
	 */
	private static void clearStaleRemnantsBeforeAdd(String name, String rid) {
		if (name == null || name.trim().isEmpty()) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: no device name, so nothing can be matched - skipping the pre-add clear");
			return;
		}
		try {
			RestAPIClient client = new RestAPIClient(1);
			// OPM is asked to delete only when the rid is all digits and OPM holds exactly this
			// name (case-sensitive) under it. An unknown rid (null name) deletes nothing and logs
			// nothing.
			if (rid != null && rid.matches("\\d+")) {
				String opmName = readOpmResourceName(client, rid);
				if (name.equals(opmName)) {
					EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: OPM still holds '" + name + "' as rid=" + rid + " - deleting it through OPM before the re-add");
					java.util.Map<String, String> deleteRequest = new java.util.HashMap<>();
					deleteRequest.put("rid", rid);
					// This re-enters dispatchDevice as a delete, so it runs its own name capture,
					// snapshot and wipe check. Its returned status is not examined: the row
					// clearing below runs whether or not the delete worked.
					dispatchDevice(deleteRequest, "delete");
				} else if (opmName != null && !opmName.trim().isEmpty()) {
					// The rid now names a different resource - deleting it would hit that device.
					EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: rid=" + rid + " now names '" + opmName + "', not '" + name + "' - refusing to delete it; only the rows carrying '" + name + "' are cleared");
				}
			}
			// The context carries "-" when no usable rid was given.
			WipeContext ctx = new WipeContext(client, rid != null && !rid.trim().isEmpty() ? rid : "-");
			// Taken after any delete above, so rows that delete removed are not seen here.
			WipeSnapshot snapshot = captureWipeSnapshot(client);
			clearManualFirewallDeviceRow(ctx, name, snapshot);
			clearFilterRow(ctx, name + "_DefaultFilter", snapshot);
			// Logged only when something was cleared, left or skipped. A clean name leaves no log
			// line.
			if (ctx.cleared > 0 || ctx.stillPresent > 0 || ctx.skipped > 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: '" + name + "' | rows cleared=" + ctx.cleared + " | tables still not clean=" + ctx.stillPresent + " | tables not checked=" + ctx.skipped + (ctx.stillPresent > 0 ? " - the add is likely to be refused as a duplicate name" : ""));
			}
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: Exception clearing remnants for '" + name + "': " + describeThrowable(e));
		}
	}

	/**
	 * Dispatches a device add, edit or delete through handleFWADevice. After a successful delete the
	 * removed devices are checked for leftover OPM rows; other actions send the response to HC and,
	 * on success, schedule a one-time data collection for the device.
	 */
	public static Properties dispatchDevice(Map<String, String> configMap, String action) {
		// FAILED unless a JSON response reports status "success" (any case).
		Properties prop = new Properties();
		prop.put("status", "FAILED");
		try {
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: called for action=" + action + " configMap=" + FwaUtil.maskSensitiveData(configMap));
			}
			if ("edit".equalsIgnoreCase(action) || "delete".equalsIgnoreCase(action)) {
				updateFWARequestDdidByRid(configMap, action);
			}
			// delete - capture the device names while the OPM rows still exist.
			Map<String, String> namesByRidForWipeCheck = new LinkedHashMap<>();
			WipeSnapshot wipeSnapshot = null;
			if ("delete".equalsIgnoreCase(action)) {
				// The rid value may list several devices. Their names are read now, because the
				// delete removes the rows that hold them.
				List<Long> ridsForWipeCheck = parseRidList(configMap.get("rid"));
				if (!ridsForWipeCheck.isEmpty()) {
					RestAPIClient nameReader = new RestAPIClient(1);
					for (Long wipeRid : ridsForWipeCheck) {
						// A rid OPM cannot name maps to null, which later skips its name-keyed
						// checks. Repeated rids collapse into one entry, and the LinkedHashMap
						// keeps them in request order.
						namesByRidForWipeCheck.put(String.valueOf(wipeRid), readOpmResourceName(nameReader, String.valueOf(wipeRid)));
					}
					// Taken once for the whole batch, BEFORE handleFWADevice deletes anything.
					wipeSnapshot = captureWipeSnapshot(nameReader);
				}
			}
			String result = handleFWADevice(configMap, action);
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: FWA Device " + action + " result: " + FwaUtil.maskSensitiveJson(result));
			}
			prop.put("result", result != null ? result : "");

			// A null or non-JSON result leaves status FAILED and triggers no wipe check, HC send
			// or data collection.
			if (result != null && result.trim().startsWith("{")) {
				JSONObject responseObj = new JSONObject(result);
				String statusStr = responseObj.optString("status", "");
				boolean isSuccess = "success".equalsIgnoreCase(statusStr);
				prop.put("status", isSuccess ? "SUCCESS" : "FAILED");

				// On a reported delete success, check each removed device for leftover OPM rows.
				if ("delete".equalsIgnoreCase(action) && isSuccess) {
					// All rids share the one pre-delete snapshot. No check runs when the delete
					// was not reported as a success.
					for (Map.Entry<String, String> wipeTarget : namesByRidForWipeCheck.entrySet()) {
						verifyDeviceWipedFromOpm(wipeTarget.getKey(), wipeTarget.getValue(), wipeSnapshot);
					}
				}

				// HC send + one-time direct DC, skipped for delete.
				if (!"delete".equalsIgnoreCase(action)) {
				// Send discovered device data to HC
				NetworkObjectHolder.getScheduler().scheduleTask(
						new FwaMessageSender(HttpMethod.POST, "FWA_DISCOVERED_DEVICES", responseObj.toString()), 0L, 0L);

				// After a successful add or edit, run one full data collection for this device only.
				if (isSuccess) {
					// resourceId is preferred, then monitorId. If both are missing or empty, no
					// collection is scheduled.
					String resourceId = responseObj.optString("resourceId", responseObj.optString("monitorId", ""));
					if (!resourceId.isEmpty()) {
						EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: Scheduling one-time full DC for device rId=" + resourceId);
						FwaController.getScheduler().scheduleTask(
								new FwaDataCollector(resourceId), FwaConstants.FWA_DEVICE_DC_DELAY, 0L);
					}
				}
				}
			}
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: Exception in dispatchDevice for action=" + action + ": " + describeThrowable(e));
			// Replaces any result already stored from handleFWADevice.
			prop.put("result", "Exception in dispatchDevice: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * Manage (activate/suspend) FWA device(s) via:
	 *   POST /api/json/fwasettings/manageFirewall
	 *
	 * configMap:
	 *   - action:    "true" (activate) / "false" (suspend)
	 *   - devIdList: list of device ids
	 */
	public static Properties dispatchManageDevice(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: called with configMap=" + FwaUtil.maskSensitiveData(configMap));
			}

			String action = configMap.get("action");
			String devIdList = configMap.get("devIdList");

			// Only presence is checked. Any non-blank action is forwarded trimmed, not just "true"
			// or "false".
			if (action == null || action.trim().isEmpty()) {
				prop.put("result", "action is required (true for activate, false for suspend)");
				prop.put("status", "FAILED");
				return prop;
			}

			if (devIdList == null || devIdList.trim().isEmpty()) {
				prop.put("result", "devIdList is required");
				prop.put("status", "FAILED");
				return prop;
			}

			// Only action and devIdList are forwarded
			Map<String, String> requestMap = new HashMap<>();
			requestMap.put("action", action.trim());
			requestMap.put("devIdList", devIdList.trim());

			RestAPIClient client = new RestAPIClient(1, true);
			String result = client.directQueryToOPM(
					"/api/json/fwasettings/manageFirewall", requestMap, "POST");

			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: manageFirewall result: " + result);
			}
			prop.put("result", result != null ? result : "");

			// Order matters: non-JSON fails, then an error code fails with its message in
			// statusMsg, then an explicit success flag decides. Only without that flag is the
			// 'status' string used.
			OpmOutcome manageOutcome = parseOpmOutcome(result);
			if (!manageOutcome.isJson()) {
				prop.put("status", "FAILED");
			} else if (manageOutcome.isError()) {
				// Response carries an error code
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: manageFirewall failed. errorCode=" + manageOutcome.getErrorCode() + ", message=" + manageOutcome.getMessage());
				prop.put("status", "FAILED");
				prop.put("statusMsg", manageOutcome.getMessage());
			} else if (manageOutcome.hasSuccessFlag()) {
				prop.put("status", manageOutcome.isSuccess() ? "SUCCESS" : "FAILED");
			} else {
				// No success flag: fall back to 'status'=="success"
				JSONObject responseObj = new JSONObject(result);
				String statusStr = responseObj.optString("status", "");
				boolean isSuccess = "success".equalsIgnoreCase(statusStr);
				prop.put("status", isSuccess ? "SUCCESS" : "FAILED");
			}

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: Exception in dispatchManageDevice: " + describeThrowable(e));
			prop.put("result", "Exception in dispatchManageDevice: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * SyncFWA.
	 *
	 * configMap:
	 *   - devices:     JSON string of the device array
	 *   - credentials: JSON string of the credential array
	 *
	 * Behavior:
	 *   1. Credentials are synced first: existing profiles are edited, missing ones created,
	 *      and a profile_id -> dipId map is built.
	 *   2. Devices get their dip ids resolved from that map and are then synced.
	 *   3. No consolidated FWA_FULL_SYNC is sent; only the counts are logged.
	 */
	public static Properties dispatchSyncFWA(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {

			// A null configMap is treated like one with no devices and no credentials.
			String devicesJson = configMap != null ? configMap.get("devices") : null;
			String credentialsJson = configMap != null ? configMap.get("credentials") : null;

			boolean hasCredentials = credentialsJson != null && !credentialsJson.trim().isEmpty();
			boolean hasDevices = devicesJson != null && !devicesJson.trim().isEmpty();

			com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: called. hasCredentials=" + hasCredentials + " | hasDevices=" + hasDevices);

			// Guard: If neither credentials nor devices are provided, there is nothing to sync.
			if (!hasCredentials && !hasDevices) {
				com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Neither credentials nor devices provided. Nothing to sync.");
				prop.put("result", "No credentials or devices provided for sync");
				// An empty request counts as a successful sync.
				prop.put("status", "SUCCESS");
				return prop;
			}

			JSONArray credentialResults = new JSONArray();
			JSONArray deviceResults = new JSONArray();

			// Sync credentials (fetch existing profiles from DB, then upsert)
			Map<String, String> profileIdToDipIdMap = new HashMap<>();
			if (hasCredentials) {
				// No tally is passed, so failed profile ids are not collected. Per-credential
				// failures and exceptions are caught inside syncFWACredentials and do not change
				// this method's status.
				profileIdToDipIdMap = syncFWACredentials(credentialsJson, credentialResults, null);
				com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: profileId\u2192dipId mapping=" + profileIdToDipIdMap);
			}

			// Sync devices with their resolved dip_id injected.
			if (hasDevices) {
				// Devices are synced even when some or all credentials failed. Only profiles that
				// synced with a dip id and a profile_id are in the map.
				JSONArray resolvedDevices = resolveDeviceDipIds(devicesJson, profileIdToDipIdMap);
				syncFWADevices(resolvedDevices, deviceResults);
			}

			// The consolidated FWA_FULL_SYNC is not sent; only the counts are logged.
			com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Skipping consolidated FWA_FULL_SYNC send by design. credentials=" + credentialResults.length() + ", devices=" + deviceResults.length());

			prop.put("result", "SyncFWA completed successfully");
			prop.put("status", "SUCCESS");

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Exception in dispatchSyncFWA: " + describeThrowable(e));
			prop.put("result", "Exception in dispatchSyncFWA: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * Syncs the incoming credentials with the DeviceInfoProfiles in OPM: a profile whose name exists
	 * is edited, a missing one is created. Returns the incoming profile_id -> dipId map. When a tally
	 * is given, failed profile ids and the failure count are recorded in it.
	 */
	private static Map<String, String> syncFWACredentials(String credentialsJson, JSONArray credentialResults, ReconcileTally tally) {
		// On an exception part-way, the entries already added are still returned.
		Map<String, String> profileIdToDipIdMap = new HashMap<>();
		try {

			if (credentialsJson == null || credentialsJson.trim().isEmpty()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: No credentials provided, skipping.");
				return profileIdToDipIdMap;
			}

			JSONArray incomingCredentials = new JSONArray(credentialsJson);
			if (incomingCredentials.length() == 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Empty credentials array, skipping.");
				return profileIdToDipIdMap;
			}

			// Fetch existing profiles from OPM DB
			RestAPIClient client = new RestAPIClient(1);
			String dbResult = client.submitQuery("select * from DeviceInfoProfiles");
			JSONArray existingProfiles = RestAPIClient.parseQueryResult(dbResult);
			// An unparseable result counts as no existing profiles, so every incoming credential
			// goes down the add path.
			if (existingProfiles == null) {
				existingProfiles = new JSONArray();
			}

			// Build lookup map - profileName \u2192 dipid
			Map<String, String> existingProfileDipidMap = new HashMap<>();
			for (int i = 0; i < existingProfiles.length(); i++) {
				JSONObject profile = existingProfiles.getJSONObject(i);
				String profileName = profile.optString("profilename", "");
				String dipid = profile.optString("dipid", "");
				if (!profileName.isEmpty()) {
					// Profile names are matched case-sensitively. With duplicate names in the
					// table the last row wins, and an empty dipid may be stored.
					existingProfileDipidMap.put(profileName, dipid);
				}
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Existing profiles=" + existingProfileDipidMap.size()
					+ ", Incoming credentials=" + incomingCredentials.length());

			int created = 0, updated = 0, skipped = 0, failed = 0;

			// Process each incoming credential
			for (int i = 0; i < incomingCredentials.length(); i++) {
				JSONObject credential = incomingCredentials.getJSONObject(i);
				String profileName = credential.optString("deviceInfoProfileName", "");

				// A credential without a name counts as skipped, not failed, and is never put in
				// the tally.
				if (profileName.isEmpty()) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Skipping credential at index " + i + " \u2014 no deviceInfoProfileName");
					skipped++;
					continue;
				}

				String incomingProfileId = credential.optString("profile_id", "");

				if (existingProfileDipidMap.containsKey(profileName)) {
					// Profile exists \u2192 edit it, with the dipid chosen by resolveEditDipId.
					String existingDipid = existingProfileDipidMap.get(profileName);

					Map<String, String> credentialMap = selectPayload(credential, "edit");
					existingDipid = resolveEditDipId(profileName, existingDipid, credentialMap.get("dipid"));
					credentialMap.put("dipid", existingDipid);

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: FWA_PARAMS flow=CONFIG_SYNC | stage=edit | profile=" + profileName + " | dipid=" + existingDipid + " | payload=" + FwaUtil.maskSensitiveData(credentialMap));

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Updating existing profile \u2014 " + profileName + " dipid=" + existingDipid);
					Properties result = dispatchCredential(credentialMap, "edit");
					String status = result.getProperty("status", "UNKNOWN");
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Update profile '" + profileName + "' result: " + status);

					// A failure is counted in either case, but only a non-empty profile_id can be
					// recorded as failed.
					if (!"SUCCESS".equals(status) && tally != null && !incomingProfileId.isEmpty()) {
						tally.failedProfileIds.add(incomingProfileId);
					}
					if (!"SUCCESS".equals(status)) {
						failed++;
					} else {
						updated++;
						// Prefer the dip id returned by the edit over the one that was sent.
						String newDipId = extractDipIdFromResult(result);
						// If the edit response has no dip id, the one sent in the edit is used
						// instead.
						String resolvedDipId = newDipId != null ? newDipId : existingDipid;
						if (!incomingProfileId.isEmpty()) {
							profileIdToDipIdMap.put(incomingProfileId, resolvedDipId);
						}
						credentialResults.put(buildCredentialResult(result, incomingProfileId, resolvedDipId));
					}

				} else {
					// Profile does NOT exist \u2192 create it
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Creating missing profile \u2014 " + profileName);

					Map<String, String> credentialMap = selectPayload(credential, "add");
					// An add carries no dipid.
					credentialMap.remove("dipid");
					credentialMap.remove("dipId");

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: FWA_PARAMS flow=CONFIG_SYNC | stage=add | profile=" + profileName + " | payload=" + FwaUtil.maskSensitiveData(credentialMap));

					Properties result = dispatchCredential(credentialMap, "add");
					String status = result.getProperty("status", "UNKNOWN");
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Create profile '" + profileName + "' result: " + status);

					if (!"SUCCESS".equals(status) && tally != null && !incomingProfileId.isEmpty()) {
						tally.failedProfileIds.add(incomingProfileId);
					}
					if (!"SUCCESS".equals(status)) {
						failed++;
					} else {
						created++;
						String newDipId = extractDipIdFromResult(result);
						// An add that returns no dip id leaves no mapping, so devices using that
						// profile_id get none resolved.
						if (!incomingProfileId.isEmpty() && newDipId != null) {
							profileIdToDipIdMap.put(incomingProfileId, newDipId);
						}
						// Recorded so that a later credential with the same name in this batch is
						// edited, not created a second time.
						existingProfileDipidMap.put(profileName, newDipId != null ? newDipId : "");
						credentialResults.put(buildCredentialResult(result, incomingProfileId, newDipId));
					}
				}
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Completed. Created=" + created
					+ ", Updated=" + updated + ", Skipped=" + skipped + ", Failed=" + failed
					+ " (of " + incomingCredentials.length() + " incoming)");
			if (tally != null) {
				// Set only after the loop completes. An exception above leaves the count
				// unchanged.
				tally.credentialFailures = failed;
			}

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Exception in syncFWACredentials: " + describeThrowable(e));
		}
		return profileIdToDipIdMap;
	}


	/**
	 * Which dipid a profile edit should target.
	 *
	 * <p>OPM's own listing is canonical - it is the profile the edit will actually act on.
	 * The server's recorded dipid is a fallback only for the case where the listing carries
	 * no id at all, not for the case where the two disagree: a disagreement is logged and
	 * resolved in OPM's favour.
	 *
	 * @param profileName the profile being edited - only used to name it in the log
	 * @param opmDipId    the dipid OPM currently reports, or empty
	 * @param serverDipId the dipid the server has recorded for this name, or null
	 * @return the dipid to edit against; when neither source has one, OPM's value as given
	 */
	private static String resolveEditDipId(String profileName, String opmDipId, String serverDipId) {
		boolean haveOpm = opmDipId != null && !opmDipId.trim().isEmpty();
		boolean haveServer = serverDipId != null && !serverDipId.trim().isEmpty();

		if (!haveOpm && haveServer) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " resolveEditDipId: OPM reports no dipid for '"
					+ profileName + "' - falling back to the server's recorded dipid " + serverDipId);
			return serverDipId.trim();
		}

		// Both values are compared trimmed, so " 12" and "12" are not a mismatch; whitespace-only
		// values were already treated as absent above.
		if (haveOpm && haveServer && !opmDipId.trim().equals(serverDipId.trim())) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " resolveEditDipId: dipid mismatch for '" + profileName
					+ "' - OPM has " + opmDipId + ", server recorded " + serverDipId
					+ ". Editing against OPM's, which the reply will report back to correct the mapping.");
		}
		// When neither source has a dipid, the value goes back untrimmed (null, empty or blank),
		// so the caller gets nothing usable rather than an invented id.
		return haveOpm ? opmDipId.trim() : opmDipId;
	}

	/**
	 * Pick the payload to act on from a server-sourced entry: the object nested under
	 * {@code shapeKey} when present, otherwise the entry itself as a flat payload.
	 */
	private static Map<String, String> selectPayload(JSONObject entry, String shapeKey) {
		JSONObject shaped = entry.optJSONObject(shapeKey);
		// A shapeKey that is missing or holds a non-object falls back to the flat entry, because
		// optJSONObject yields null in both cases.
		return jsonObjectToMap(shaped != null ? shaped : entry);
	}

	/**
	 * How a reconcile pass ended, so the caller can tell an unusable config apart from a pass
	 * that ran but had failures.
	 */
	public enum ReconcileOutcome {
		/** The config could not be used (missing, incomplete, malformed or truncated). */
		UNUSABLE_CONFIG,
		/** Every credential and device was reconciled. */
		COMPLETED,
		/** The config was usable but at least one credential or device failed. */
		COMPLETED_WITH_FAILURES
	}

	/**
	 * Whether OPM is answering queries yet, probed by reading its device-credential profiles.
	 *
	 * @return true if OPM answered with a JSON response
	 */
	public static boolean isOpmReady() {
		try {
			RestAPIClient client = new RestAPIClient(1, true);
			String response = client.submitQuery("select * from DeviceInfoProfiles");

			if (response == null || response.trim().isEmpty()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
						+ "the readiness query returned " + (response == null ? "no response" : "an empty body"));
				return false;
			}

			// A non-JSON body means OPM is up but not able to answer queries yet
			String trimmed = response.trim();
			// Only the first non-blank character is checked; the body is not parsed, so a
			// malformed body that starts with '{' still counts as ready.
			if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
						+ "the readiness query returned a non-JSON body : " + describeResponse(response));
				return false;
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is answering - proceeding");
			return true;

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
					+ describeThrowable(e));
			return false;
		}
	}

	private static String describeResponse(String response) {
		if (response == null) return "null";
		// Masking runs before whitespace is collapsed and the text is cut, so the cut cannot split
		// a value before it is masked. A 450-character body logs as its first 300 characters plus
		// "...(truncated)".
		String masked = FwaUtil.maskSensitiveJson(response);
		if (masked == null) return "null";
		masked = masked.replaceAll("\\s+", " ").trim();
		return masked.length() > RESPONSE_LOG_LIMIT ? masked.substring(0, RESPONSE_LOG_LIMIT) + "...(truncated)" : masked;
	}

	/**
	 * Reconcile OPM's credential profiles and devices to the server's config document.
	 *
	 * <pre>
	 * {"complete":true, "profile_count":N, "credential_profiles":[...],
	 *  "device_count":M, "devices":[...]}
	 * </pre>
	 *
	 * @return how the pass ended - see {@code ReconcileOutcome}
	 */
	public static ReconcileOutcome reconcileCredentialsFromConfig(JSONObject configDoc) {
		// Collects per-profile and per-device failures so the outcome can report them
		ReconcileTally tally = new ReconcileTally();
		try {
			if (!isUsableConfig(configDoc)) {
				return ReconcileOutcome.UNUSABLE_CONFIG;
			}

			JSONArray profiles = configDoc.optJSONArray("credential_profiles");
			if (profiles == null) {
				profiles = new JSONArray();
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: starting with "
					+ profiles.length() + " profile(s) from server config");

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
					+ " reconcileCredentialsFromConfig: FWA_PARAMS flow=CONFIG_SYNC | stage=received | payload="
					+ FwaUtil.maskSensitiveData(configDoc));

			JSONArray credentialResults = new JSONArray();
			// The device pass reads tally.failedProfileIds to skip devices whose profile did not
			// sync, so credentials must be synced before devices.
			syncFWACredentials(profiles.toString(), credentialResults, tally);

			// Profiles absent from the config are deleted only when orphan deletion is switched on
			if (NetworkObjectHolder.isFwaOrphanDeleteEnabled()) {
				deleteProfilesAbsentFromConfig(profiles);
			} else {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: orphan deletion is "
						+ "switched off (fwa.orphan.delete.enabled=false) - profiles this OPM holds that the config "
						+ "does not list are being left alone");
			}

			// Devices follow credentials
			reconcileDevicesFromConfig(configDoc.optJSONArray("devices"), tally);

			if (tally.anyFailed()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: completed WITH FAILURES - "
						+ "credentials failed=" + tally.credentialFailures
						+ ", devices failed=" + tally.deviceFailures
						+ (tally.deviceReconcileAborted ? ", device pass ABORTED (OPM's device list would not read)" : "")
						+ ". The caller re-checks OPM to decide whether these were an unavailable OPM or "
						+ "genuinely bad credentials.");
				return ReconcileOutcome.COMPLETED_WITH_FAILURES;
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: completed");
			return ReconcileOutcome.COMPLETED;

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: Exception in "
					+ "reconcileCredentialsFromConfig: " + describeThrowable(e));
			// Any exception, including one thrown after OPM was already changed, is reported as
			// UNUSABLE_CONFIG rather than as counted failures.
			return ReconcileOutcome.UNUSABLE_CONFIG;
		}
	}

	/**
	 * Whether the config document is complete and whole enough to reconcile against. The
	 * declared counts must match what arrived, so a truncated body is never read as a shorter
	 * list (which would make missing entries look orphaned).
	 */
	private static boolean isUsableConfig(JSONObject configDoc) {
		if (configDoc == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: no config document - skipping reconcile");
			return false;
		}
		if (!configDoc.optBoolean("complete", false)) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config not marked complete - skipping "
					+ "reconcile so a partial or failed build cannot be read as an empty profile set");
			return false;
		}
		if (!configDoc.has("credential_profiles")) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config has no credential_profiles "
					+ "key - skipping reconcile");
			return false;
		}
		JSONArray profiles = configDoc.optJSONArray("credential_profiles");
		// -1 marks "present but not an array", which keeps it apart from a real empty list of
		// length 0.
		int arrived = (profiles != null) ? profiles.length() : -1;

		if (arrived < 0) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: credential_profiles is not an array "
					+ "- skipping reconcile");
			return false;
		}

		// The declared count is the server's; the array length is what actually arrived
		int declared = configDoc.optInt("profile_count", -1);
		if (declared < 0) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares no profile_count - "
					+ "skipping reconcile");
			return false;
		}

		if (declared != arrived) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares " + declared
					+ " profile(s) but carries " + arrived + " - truncated body, skipping reconcile");
			return false;
		}
		// Devices are checked the same way, since devices missing from a truncated list would be deleted
		if (configDoc.has("devices")) {
			JSONArray devices = configDoc.optJSONArray("devices");
			if (devices == null) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: devices is not an array - "
						+ "skipping reconcile");
				return false;
			}
			int devicesDeclared = configDoc.optInt("device_count", -1);
			if (devicesDeclared < 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config carries devices but "
						+ "declares no device_count - skipping reconcile, because a device missing from an "
						+ "unverified list looks orphaned and orphans are deleted");
				return false;
			}
			if (devicesDeclared != devices.length()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares "
						+ devicesDeclared + " device(s) but carries " + devices.length()
						+ " - truncated body, skipping reconcile");
				return false;
			}
		}
		return true;
	}

	/**
	 * Move OPM's devices to match the config - delete, then edit and add.
	 *
	 * For each device in the config:
	 * <ul>
	 *   <li>identical to OPM        → leave it alone;</li>
	 *   <li>differs                  → edit it, in place by rid;</li>
	 *   <li>only partly present      → clear the remnant, then add it;</li>
	 *   <li>absent from OPM          → test its credentials, then add it.</li>
	 * </ul>
	 * Devices present in OPM but absent from the config are handled by
	 * {@link #deleteDevicesAbsentFromConfig} first.
	 */
	private static void reconcileDevicesFromConfig(JSONArray devices, ReconcileTally tally) {
		try {
			// Because an empty list returns here before the orphan pass, a config with no devices
			// never causes any device to be deleted.
			if (devices == null || devices.length() == 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: the config lists no "
						+ "devices for this poller - nothing added or edited, and nothing deleted, since an empty "
						+ "list is not an instruction to remove anything");
				return;
			}

			RestAPIClient client = new RestAPIClient(1);

			Map<String, JSONObject> opmByRid = new HashMap<>();
			Map<String, String> opmRidByName = new HashMap<>();
			if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
				// An unreadable list must not be taken as an empty one
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: could not read OPM's "
						+ "device list - skipping the device reconcile entirely");
				// tally may be null; every use of it is guarded.
				if (tally != null) tally.deviceReconcileAborted = true;
				return;
			}

			Map<String, String> dipIdByRid = loadDipIdByRid(client);
			Set<String> deviceDetailsRids = loadDeviceDetailsRids(client);

			// Index every rid and name the config declares, so the orphan pass can match by either
			Set<String> configRids = new HashSet<>();
			Set<String> configNames = new HashSet<>();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject entry = devices.optJSONObject(i);
				if (entry == null) continue;
				String declaredRid = entry.optString("rid", "").trim();
				String declaredName = entry.optString("device_name", "").trim();
				if (!declaredRid.isEmpty()) configRids.add(declaredRid);
				if (!declaredName.isEmpty()) configNames.add(normalizeDeviceName(declaredName));
			}

			// The orphan pass runs before any add, so an add never collides with a stale record
			// the config no longer lists.
			deleteDevicesAbsentFromConfig(client, opmByRid, configRids, configNames);

			// Deletion changed OPM, so re-read it before adding and editing
			opmByRid.clear();
			opmRidByName.clear();
			if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: could not re-read "
						+ "OPM's device list after the orphan pass - stopping before any add or edit");
				if (tally != null) tally.deviceReconcileAborted = true;
				return;
			}

			int passed = 0, edited = 0, added = 0, failed = 0;
			int skippedForFailedProfile = 0;
			List<JSONObject> toAdd = new ArrayList<>();

			for (int i = 0; i < devices.length(); i++) {
				JSONObject entry = devices.optJSONObject(i);
				if (entry == null) continue;

				String rid = entry.optString("rid", "").trim();
				String name = entry.optString("device_name", "").trim();
				if (!name.isEmpty()) configNames.add(name);

				String deviceProfileId = entry.optString("profile_id", "").trim();
				// A skipped device is not retried in this pass and is counted as a device failure
				// below.
				if (tally != null && !deviceProfileId.isEmpty() && tally.failedProfileIds.contains(deviceProfileId)) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: skipping '" + name
							+ "' - its credential profile (profile_id=" + deviceProfileId + ") failed to sync "
							+ "in this run, so there is no dipId to bind it to. It will be retried once the "
							+ "profile syncs.");
					skippedForFailedProfile++;
					continue;
				}
				JSONObject opmDevice = rid.isEmpty() ? null : opmByRid.get(rid);

				// Not found by rid but OPM holds the name: edit against OPM's rid instead of adding a duplicate
				boolean ridDrifted = false;
				// Names are matched normalized, so "Core-FW" in the config finds "core-fw" in OPM.
				// For example, if the config says rid 101 and OPM holds the name under 205, the
				// device is edited against 205.
				if (opmDevice == null && !name.isEmpty() && opmRidByName.containsKey(normalizeDeviceName(name))) {
					ridDrifted = true;
					String opmRid = opmRidByName.get(normalizeDeviceName(name));
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: rid drift for '"
							+ name + "' - config says " + (rid.isEmpty() ? "(none)" : rid)
							+ ", OPM says " + opmRid + ". Editing against OPM's rid rather than adding a duplicate.");
					rid = opmRid;
					opmDevice = opmByRid.get(rid);
				}
				if (!rid.isEmpty()) configRids.add(rid);

				if (opmDevice == null) {
					toAdd.add(entry);
					continue;
				}

				// Present in OPM - make sure all of it landed before comparing fields
				JSONObject addShape = entry.optJSONObject("deviceAdd");
				boolean profileBased = addShape != null
						&& Boolean.parseBoolean(addShape.optString("isProfBased", "false"));
				// The integrity check comes before the field comparison, because a partly present
				// record cannot be compared or edited in place.
				String integrityProblem = deviceIntegrityProblem(rid, deviceDetailsRids, dipIdByRid,
						profileBased);
				if (integrityProblem != null) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
							+ "' (rid=" + rid + ") is only partly present in OPM - " + integrityProblem
							+ " - clearing the remnant and re-adding it");
					// The result of the wipe is not checked; the device is queued for a fresh add
					// either way.
					verifyDeviceWipedFromOpm(rid, name, null);
					toAdd.add(entry);
					continue;
				}

				// Edit only if it differs, or if the rid drifted so the corrected rid gets reported back
				String difference = deviceConfigDifference(entry, opmDevice, dipIdByRid.get(rid));

				// A drifted device is always edited, even when every compared field matches, so
				// the server learns OPM's rid.
				if (difference == null && !ridDrifted) {
					passed++;
				} else {
					if (difference == null) {
						EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
								+ "' (rid=" + rid + ") matches OPM in every compared field - editing anyway "
								+ "so the corrected rid is reported back to the server");
					} else {
						EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
								+ "' (rid=" + rid + ") differs from OPM - " + difference + " - editing");
					}
					if (editDeviceInOpm(entry, rid, name)) {
						edited++;
					} else {
						failed++;
					}
				}
			}

			// Adds go through the credential test first
			for (JSONObject entry : toAdd) {
				String name = entry.optString("device_name", "").trim();
				if (addDeviceAfterCredentialTest(entry, name)) {
					added++;
				} else {
					failed++;
				}
			}

			// This assignment replaces any earlier count rather than adding to it, and it includes
			// devices skipped for a failed profile.
			if (tally != null) tally.deviceFailures = failed + skippedForFailedProfile;

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: unchanged=" + passed
					+ ", edited=" + edited + ", added=" + added + ", failed=" + failed
					+ (skippedForFailedProfile > 0 ? ", skipped(profile failed)=" + skippedForFailedProfile : "")
					+ " (config listed " + devices.length() + ", OPM held " + opmByRid.size() + " after the orphan pass)");

			// The identity sync runs even when some devices failed, but not after an early return
			// or an exception.
			sendDeviceIdentitySync(devices);

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: Exception in "
					+ "reconcileDevicesFromConfig: " + describeThrowable(e));
		}
	}

	/**
	 * What differs between a config device and OPM's view of it: name, ip, vendor type and,
	 * for profile-based devices, the dipId. Compared case-insensitively, and only values the
	 * config actually states are held against OPM. Returns null when they match. Credentials
	 * themselves are left to the credential reconcile.
	 */
	private static String deviceConfigDifference(JSONObject entry, JSONObject opmDevice, String opmDipId) {
		JSONObject add = entry.optJSONObject("deviceAdd");
		// A missing add payload counts as a difference, so the device goes on to an edit attempt.
		if (add == null) return "no add payload to compare against";

		String configName = add.optString("selectedDeviceName", "");
		// Only the first difference is reported, checked in the order name, ip, vendor, dipId.
		if (!sameDeviceField(configName, opmDevice.optString("resourcename", ""))) {
			return "name: config='" + configName + "' opm='"
					+ opmDevice.optString("resourcename", "") + "'";
		}
		String configIp = add.optString("deviceIP", "");
		if (!sameDeviceField(configIp, opmDevice.optString("ipaddress", ""))) {
			return "ip: config='" + configIp + "' opm='"
					+ opmDevice.optString("ipaddress", "") + "'";
		}
		String configType = add.optString("devType", "");
		if (!sameDeviceField(configType, opmDevice.optString("vendor_type", ""))) {
			return "vendor: config='" + configType + "' opm='"
					+ opmDevice.optString("vendor_type", "") + "'";
		}

		// dipId - profile-based devices only, and only when the config states one other than -1
		boolean profileBased = Boolean.parseBoolean(
				add.optString("isProfBased", "false"));
		if (profileBased) {
			String configDipId = add.optString("associatedDeviceProfileName", "").trim();
			// A blank dipId or "-1" in the config means "none stated" and is never held against
			// OPM. A stated dipId differs from a null OPM dipId.
			if (!configDipId.isEmpty() && !"-1".equals(configDipId) && !configDipId.equals(opmDipId)) {
				return "dipId: config='" + configDipId + "' opm='" + (opmDipId == null ? "(none)" : opmDipId) + "'";
			}
		}
		return null;
	}

	/**
	 * Normalize a device name for case-insensitive matching: trimmed and lower-cased.
	 */
	private static String normalizeDeviceName(String name) {
		// Locale.ENGLISH keeps lower-casing independent of the JVM's default locale, so names
		// match the same way on every host.
		return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
	}

	/** A blank config value matches anything; otherwise a case-insensitive comparison. */
	private static boolean sameDeviceField(String configValue, String opmValue) {
		String a = configValue == null ? "" : configValue.trim();
		String b = opmValue == null ? "" : opmValue.trim();
		// The comparison is one-sided: a blank config value matches anything, but a stated config
		// value does not match a blank OPM value.
		return a.isEmpty() || a.equalsIgnoreCase(b);
	}

	/**
	 * Credential-test (must pass when a test payload is present) then add one device from the
	 * config's add payload.
	 */
	private static boolean addDeviceAfterCredentialTest(JSONObject entry, String name) {
		JSONObject test = entry.optJSONObject("deviceTest");
		JSONObject add = entry.optJSONObject("deviceAdd");

		if (add == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: config entry for '"
					+ name + "' carries no add payload - skipping");
			return false;
		}

		// Without a test payload the device is added untested; with one, the test must pass.
		if (test != null && !testFWACredential(test, name)) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: credential test FAILED "
					+ "for '" + name + "' - not adding it");
			return false;
		}

		// Remnants are cleared only after the test passes, so a failed test leaves OPM untouched.
		clearStaleRemnantsBeforeAdd(name, entry.optString("rid", "").trim());

		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
				+ " addDeviceAfterCredentialTest: FWA_PARAMS flow=CONFIG_SYNC | stage=deviceAdd | device=" + name
				+ " | payload=" + FwaUtil.maskSensitiveData(add));

		Properties result = dispatchDevice(jsonObjectToMap(add), "add");
		// Only the exact status "SUCCESS" counts; a missing status is a failure.
		boolean ok = "SUCCESS".equals(result.getProperty("status", ""));
		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: add '" + name
				+ "' result: " + (ok ? "SUCCESS" : "FAILED")
				+ (ok ? "" : " | OPM said: " + describeResponse(result.getProperty("result", ""))));
		return ok;
	}

	/**
	 * Apply a config device's deviceEdit payload to the OPM record, keyed by rid.
	 */
	private static boolean editDeviceInOpm(JSONObject entry, String rid, String name) {
		JSONObject edit = entry.optJSONObject("deviceEdit");
		// A missing edit payload makes the edit fail, and the caller counts it as a failure.
		if (edit == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " editDeviceInOpm: config entry for '"
					+ name + "' carries no edit payload - skipping");
			return false;
		}

		Map<String, String> editParams = jsonObjectToMap(edit);
		// The rid passed in overrides any rid in the payload, so a drifted device is edited under
		// OPM's rid.
		editParams.put("rid", rid);

		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
				+ " editDeviceInOpm: FWA_PARAMS flow=CONFIG_SYNC | stage=deviceEdit | device=" + name
				+ " | rid=" + rid + " | payload=" + FwaUtil.maskSensitiveData(editParams));

		Properties result = dispatchDevice(editParams, "edit");
		boolean ok = "SUCCESS".equals(result.getProperty("status", ""));
		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " editDeviceInOpm: edit '" + name
				+ "' (rid=" + rid + ") result: " + (ok ? "SUCCESS" : "FAILED"));
		return ok;
	}


    /**
     * Deletes every device this OPM holds that the server config no longer lists.
     * <p>
     * A device is kept when its resource ID or its normalized name is listed in the config.
     * Nothing is deleted while orphan deletion is switched off.
     */
    private static void deleteDevicesAbsentFromConfig(RestAPIClient client, Map<String, JSONObject> opmByRid,
            Set<String> configRids, Set<String> configNames) {
        // When orphan deletion is switched off, no OPM device is touched, whatever the config
        // says.
        if (!NetworkObjectHolder.isFwaOrphanDeleteEnabled()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
                    + " deleteDevicesAbsentFromConfig: orphan deletion is switched off (fwa.orphan.delete.enabled=false) - devices this OPM holds that the config does not list are being left alone");
            return;
        }
        int deleted = 0;
        int failed = 0;
        for (Map.Entry<String, JSONObject> opmEntry : opmByRid.entrySet()) {
            String rid = opmEntry.getKey();
            String name = opmEntry.getValue().optString("resourcename", "").trim();
            // A device is kept if either its rid or its normalized name is listed. A device with
            // an empty resourcename can only be kept by its rid, so if its rid is not listed it is
            // deleted.
            if (configRids.contains(rid)) continue;
            if (!name.isEmpty() && configNames.contains(normalizeDeviceName(name))) continue;

            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: '" + name + "' (rid=" + rid
                      + ") is in OPM but not in the server config - deleting");
            Map<String, String> deleteMap = new HashMap<>();
            deleteMap.put("rid", rid);
            Properties result = dispatchDevice(deleteMap, "delete");
            // Only the exact status SUCCESS counts as deleted. A missing or different status
            // counts as failed, and the loop goes on with the next device.
            if ("SUCCESS".equals(result.getProperty("status", ""))) {
                deleted++;
            } else {
                failed++;
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: delete FAILED for '" + name
                          + "' (rid=" + rid + ") - " + result.getProperty("result", ""));
            }
        }
        EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: deleted=" + deleted + ", failed=" + failed);
    }

    /**
     * Queries OPM for all monitored devices.
     * Fills {@code byRid} and {@code ridByName} maps. Returns {@code true} when the OPM device
     * list was read successfully.
     */
    private static boolean loadOpmDevices(RestAPIClient client,
            Map<String, JSONObject> byRid, Map<String, String> ridByName) {
        try {
            String dbResult = client.submitQuery("select * from Resources");
            JSONArray resources = RestAPIClient.parseQueryResult(dbResult);
            // Only a null parse result counts as unreadable. An empty result array returns true
            // with empty maps, and callers then treat OPM as holding no devices.
            if (resources == null) return false;

            for (int ri = 0; ri < resources.length(); ri++) {
                JSONObject res = resources.optJSONObject(ri);
                if (res == null) continue;
                String rid = res.optString("resourceid", "").trim();
                String name = res.optString("resourcename", "").trim();
                // Rows without a resourceid are left out of both maps, so they can neither be
                // matched nor deleted by the sync.
                if (rid.isEmpty()) continue;
                // If a rid appears in more than one row, the later row replaces the earlier one.
                byRid.put(rid, res);
                if (!name.isEmpty()) {
                    // If two rows normalize to the same name, the later row's rid wins. Name
                    // lookups then resolve only to that rid.
                    ridByName.put(normalizeDeviceName(name), rid);
                }
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadOpmDevices: OPM holds " + byRid.size() + " device(s)");
            return true;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadOpmDevices: Exception in loadOpmDevices: "
                    + describeThrowable(e));
            return false;
        }
    }

    /**
     * Builds a resource-id to ddid map from {@code DeviceDetails}. A device can be present in
     * {@code Resources} yet have no {@code DeviceDetails} row, so this lookup can come back
     * empty for some devices even when {@code loadOpmDevices} found them.
     */
    private static Map<String, String> loadDdidByRid(RestAPIClient client) {
        Map<String, String> ddidByRid = new HashMap<>();
        try {
            String dbResult = client.submitQuery("select * from DeviceDetails");
            JSONArray details = RestAPIClient.parseQueryResult(dbResult);
            // A failed or null query gives an empty map. Callers cannot tell this apart from a
            // device that simply has no DeviceDetails row, so every device then counts as having
            // no ddid.
            if (details == null) return ddidByRid;

            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail == null) continue;
                String rid = detail.optString("rid", "").trim();
                String ddid = detail.optString("ddid", "").trim();
                if (!rid.isEmpty() && !ddid.isEmpty()) {
                    // If a rid has several DeviceDetails rows, the last ddid read is kept.
                    ddidByRid.put(rid, ddid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDdidByRid: Exception in loadDdidByRid: " + describeThrowable(e));
        }
        return ddidByRid;
    }

    /**
     * Reports which OPM resource (rid and ddid) backs which server-side monitor.
     * <p>
     * Only devices found in OPM's {@code Resources} that also have a {@code ddid} are reported.
     * Nothing is sent when the OPM device list cannot be read or when no device qualifies.
     */
    private static void sendDeviceIdentitySync(JSONArray cycleDevices) {
        try {
            RestAPIClient client = new RestAPIClient(1);

            Map<String, JSONObject> opmByRid = new HashMap<>();
            Map<String, String> opmRidByName = new HashMap<>();
            if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: OPM device list could not be read - no identity sync sent this run");
                return;
            }
            Map<String, String> ddidByRid = loadDdidByRid(client);

            JSONArray entries = new JSONArray();
            int notInOpm = 0;
            int noDdid = 0;
            for (int i = 0; i < cycleDevices.length(); i++) {
                JSONObject cycleDevice = cycleDevices.optJSONObject(i);
                if (cycleDevice == null) continue;
                String deviceName = cycleDevice.optString("device_name", "").trim();
                String monitorId = cycleDevice.optString("monitor_id", "").trim();
                // Entries that lack a device_name or monitor_id are dropped without being counted
                // in either notInOpm or noDdid. Because of this, the logged totals can add up to
                // less than the device count.
                if (deviceName.isEmpty() || monitorId.isEmpty()) continue;

                // Config devices are matched to OPM only by normalized name; the config's own ids
                // play no part in the match.
                String rid = opmRidByName.get(normalizeDeviceName(deviceName));
                if (rid == null || !opmByRid.containsKey(rid)) {
                    notInOpm++;
                    continue;
                }
                String ddid = ddidByRid.get(rid);
                if (ddid == null) {
                    noDdid++;
                    continue;
                }

                JSONObject entry = new JSONObject();
                entry.put("monitorId", monitorId);
                entry.put("rid", rid);
                entry.put("ddid", ddid);
                entries.put(entry);
            }
            // The total in this log line counts every input element, including those skipped as
            // null or incomplete.
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: reporting " + entries.length() + " of " + cycleDevices.length() + " device(s) to the server"
                      + (notInOpm > 0 ? " | not in OPM=" + notInOpm : "")
                      + (noDdid > 0 ? " | no ddid=" + noDdid : ""));
            // When no device qualifies, nothing is scheduled, so the server gets no identity sync
            // in this run.
            if (entries.length() == 0) return;

            JSONObject payload = new JSONObject();
            payload.put("devices", entries);
            NetworkObjectHolder.getScheduler().scheduleTask(
                    new FwaMessageSender(
                            HttpMethod.POST,
                            "FWA_DEVICE_IDENTITY_SYNC",
                            payload.toString()),
                    0L, 0L);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: Exception building the identity sync: "
                    + describeThrowable(e));
        }
    }

    /**
     * Loads the resource IDs that have a row in {@code DeviceDetails}.
     */
    private static Set<String> loadDeviceDetailsRids(RestAPIClient client) {
        Set<String> rids = new HashSet<>();
        try {
            String dbResult = client.submitQuery("select * from DeviceDetails");
            JSONArray deviceDetails = RestAPIClient.parseQueryResult(dbResult);
            if (deviceDetails == null) return rids;
            for (int i = 0; i < deviceDetails.length(); i++) {
                JSONObject dd = deviceDetails.optJSONObject(i);
                if (dd == null) continue;
                String rid = dd.optString("rid", "").trim();
                if (!rid.isEmpty()) {
                    rids.add(rid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDeviceDetailsRids: Exception in loadDeviceDetailsRids: " + describeThrowable(e));
        }
        return rids;
    }

    /**
     * Returns a human-readable reason why a resource is not in a monitorable state, or {@code null}
     * when it is usable.
     * <p>
     * The resource must have a {@code DeviceDetails} row, and a profile-based device must also
     * have a {@code DIPToResourcesMapping} row.
     */
    private static String deviceIntegrityProblem(String rid, Set<String> deviceDetailsRids,
            Map<String, String> dipIdByRid, boolean hasDipBinding) {
        // The DeviceDetails check comes first, so a resource that lacks both rows is reported as
        // missing from DeviceDetails.
        if (!deviceDetailsRids.contains(rid)) {
            return "present in Resources but missing from DeviceDetails";
        }
        if (hasDipBinding && !dipIdByRid.containsKey(rid)) {
            return "profile-based but has no DIPToResourcesMapping entry";
        }
        return null;
    }

    /**
     * Builds a resource-id to dipId map from {@code DIPToResourcesMapping}.
     */
    private static Map<String, String> loadDipIdByRid(RestAPIClient client) {
        Map<String, String> dipIdByRid = new HashMap<>();
        try {
            String dbResult = client.submitQuery("select * from DIPToResourcesMapping");
            JSONArray dipToResources = RestAPIClient.parseQueryResult(dbResult);
            if (dipToResources == null) return dipIdByRid;
            for (int i = 0; i < dipToResources.length(); i++) {
                JSONObject row = dipToResources.optJSONObject(i);
                if (row == null) continue;
                String rid = row.optString("rid", "").trim();
                String dipId = row.optString("dipid", "").trim();
                if (!rid.isEmpty() && !dipId.isEmpty()) {
                    dipIdByRid.put(rid, dipId);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDipIdByRid: Exception in loadDipIdByRid: " + describeThrowable(e));
        }
        return dipIdByRid;
    }

    /**
     * Reads {@code DIPToResourcesMapping} and returns which devices use each dipId (dipId
     * {@code -1} is ignored) - or {@code null} when the table could not be read at all.
     */
    private static Map<String, List<String>> loadReferencedDipIds(RestAPIClient client) {
        try {
            String dbResult = client.submitQuery("select * from DIPToResourcesMapping");
            JSONArray dipToResources = RestAPIClient.parseQueryResult(dbResult);
            // Returning null here is different from returning an empty map. Null makes the caller
            // skip every profile delete. An empty map means no profile is bound, so every unlisted
            // profile becomes deletable.
            if (dipToResources == null) return null;
            Map<String, List<String>> devicesByDipId = new HashMap<>();
            for (int i = 0; i < dipToResources.length(); i++) {
                JSONObject row = dipToResources.optJSONObject(i);
                if (row == null) continue;
                String dipId = row.optString("dipid", "");
                String rid = row.optString("rid", "");
                // Bindings with dipid -1 or an empty dipid are never recorded, so a profile whose
                // dipid is empty or -1 is never treated as in use. The values are not trimmed, so
                // keys match the profile dipids exactly as they are stored.
                if (dipId.isEmpty() || "-1".equals(dipId)) continue;
                List<String> rids = devicesByDipId.get(dipId);
                if (rids == null) {
                    rids = new ArrayList<>();
                    devicesByDipId.put(dipId, rids);
                }
                // A placeholder is used so that a binding with no rid still counts as a device
                // using the profile and keeps it from being deleted.
                rids.add(rid.isEmpty() ? "?" : rid);
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadReferencedDipIds: " + devicesByDipId.size() + " dipId(s) currently bound to devices");
            return devicesByDipId;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadReferencedDipIds: Exception in loadReferencedDipIds: " + describeThrowable(e));
            return null;
        }
    }

    /**
     * Deletes from OPM every credential profile that the server config no longer lists.
     * <p>
     * Only a profile that is both absent from the config <b>and</b> not bound to any device is
     * deleted. A profile still in use is kept and logged. When the profile bindings cannot be
     * read, nothing is deleted.
     */
    private static void deleteProfilesAbsentFromConfig(JSONArray configCredentials) {
        try {
            Set<String> configProfileNames = new HashSet<>();
            for (int i = 0; i < configCredentials.length(); i++) {
                JSONObject cred = configCredentials.optJSONObject(i);
                if (cred == null) continue;
                String profileName = cred.optString("deviceInfoProfileName", "");
                if (!profileName.isEmpty()) {
                    configProfileNames.add(profileName);
                }
            }

            RestAPIClient client = new RestAPIClient(1);
            String dbResult = client.submitQuery("select * from DeviceInfoProfiles");
            JSONArray existingProfiles = RestAPIClient.parseQueryResult(dbResult);
            // When the profile list cannot be parsed, the method returns without deleting anything
            // and without reading the bindings.
            if (existingProfiles == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: DeviceInfoProfiles query returned nothing - skipping deletes");
                return;
            }

            // The bindings are read only after the profile list has been read. If they cannot be
            // read, the method returns before any delete is attempted.
            Map<String, List<String>> devicesByDipId = loadReferencedDipIds(client);
            if (devicesByDipId == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: could not read DIPToResourcesMapping - skipping all deletes, because a profile in use cannot be ruled out");
                return;
            }

            int deleted = 0;
            int failed = 0;
            int keptInUse = 0;
            for (int i = 0; i < existingProfiles.length(); i++) {
                JSONObject existing = existingProfiles.optJSONObject(i);
                if (existing == null) continue;
                String profileName = existing.optString("profilename", "");
                String dipid = existing.optString("dipid", "");
                // Profile names are compared exactly as stored. Unlike device names, they are not
                // normalized or trimmed, so a difference in case or spacing makes a profile look
                // absent from the config.
                if (profileName.isEmpty() || configProfileNames.contains(profileName)) continue;

                // A profile with no binding entry, including one whose dipid is empty, gets null
                // here and falls through to the delete.
                List<String> boundDevices = devicesByDipId.get(dipid);
                if (boundDevices != null && !boundDevices.isEmpty()) {
                    keptInUse++;
                    EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: NOT deleting '" + profileName
                              + "' (dipid=" + dipid + ") - it is absent from the server config but "
                              + boundDevices.size() + " device(s) still use it: " + boundDevices
                              + ". The server and this OPM disagree about this profile; investigate before it is removed.");
                    continue;
                }

                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: '" + profileName
                          + "' (dipid=" + dipid + ") is not in the server config and no device uses it - deleting");
                Map<String, String> credMap = new HashMap<>();
                credMap.put("deviceInfoProfileName", profileName);
                // The profile's dipid is passed as a one-element JSON array.
                JSONArray dipIdArray = new JSONArray();
                dipIdArray.put(dipid);
                // For example, a dipid of 12 is sent as the string ["12"].
                credMap.put("dipid", dipIdArray.toString());
                // A failed delete is counted and logged, and the loop moves on to the remaining
                // profiles.
                Properties result = dispatchCredential(credMap, "delete");
                if ("SUCCESS".equals(result.getProperty("status", ""))) {
                    deleted++;
                } else {
                    failed++;
                    EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: delete FAILED for '" + profileName
                              + "' - " + result.getProperty("result", ""));
                }
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: deleted=" + deleted + ", failed=" + failed
                      + ", keptInUse=" + keptInUse
                      + " (OPM held " + existingProfiles.length()
                      + ", config listed " + configProfileNames.size() + ")");
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: Exception in deleteProfilesAbsentFromConfig: "
                    + describeThrowable(e));
        }
    }

    /**
     * Extracts dipId from credential test/add result.
     * Parses the response JSON and returns the dipId if present, null otherwise.
     */
    private static String extractDipIdFromResult(Properties result) {
        try {
            String resultStr = result.getProperty("result", "");

            // Validate it's a JSON string before attempting to parse
            if (resultStr == null || !resultStr.trim().startsWith("{")) {
                return null;
            }

            JSONObject responseObj = new JSONObject(resultStr);
            if (responseObj.has("dipId")) {
                // String.valueOf lets a numeric dipId work too, so 42 comes back as "42".
                return String.valueOf(responseObj.get("dipId"));
            }
            return null;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractDipIdFromResult: Could not extract dipId from credential result: " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces raw response in credential result with parsed JSON.
     * Ensures only needed fields (status, statusMsg, dipId, profile_id) are in the final result.
     * Input result may be raw response string contained in "result" property.
     */
    private static JSONObject buildCredentialResult(Properties result, String profileId, String dipId) {
        JSONObject resultObj = new JSONObject();
        try {
            String resultStr = result.getProperty("result", "");

            // Try to parse the result as JSON
            if (resultStr != null && resultStr.trim().startsWith("{")) {
                JSONObject responseObj = new JSONObject(resultStr);
                resultObj.put("statusMsg", responseObj.optString("statusMsg", ""));
                // When the response has no status, the result is reported as success. A result
                // that is not JSON is also reported as success, with no statusMsg.
                resultObj.put("status", responseObj.optString("status", "success"));
            } else {
                // Fallback if result is not JSON
                resultObj.put("status", "success");
            }

            // Add dipId if available
            if (dipId != null && !dipId.isEmpty()) {
                resultObj.put("dipId", dipId);
            }

            // Add profile_id if available
            if (profileId != null && !profileId.isEmpty()) {
                resultObj.put("profile_id", profileId);
            }
        } catch (Exception e) {
            // If parsing fails partway, the fields that were already set are still returned.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " buildCredentialResult: Exception in buildCredentialResult: " + e.getMessage());
        }
        return resultObj;
    }

    /**
     * Resolves each device's {@code profile_id} to the dipId produced by credential sync.
     * <p>
     * For each device, {@code profile_id} is looked up in {@code profileIdToDipIdMap} and both
     * {@code deviceAdd.dipid} and {@code deviceAdd.associatedDeviceProfileName} are set to that
     * dipId, as is {@code deviceTest.associatedDeviceProfileName}. Devices whose
     * {@code profile_id} is empty or not in the map are forwarded unchanged.
     * <p>
     * @param devicesJson        the devices JSON from the fetch
     * @param profileIdToDipIdMap map of profile_id to dipId from credential sync (null is treated as empty)
     * @return the devices with dip ids resolved; empty array if input was null/empty
     */
    private static JSONArray resolveDeviceDipIds(String devicesJson,
                                                 Map<String, String> profileIdToDipIdMap) {
        JSONArray resolvedDevices = new JSONArray();
        try {
            if (devicesJson == null || devicesJson.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: No devices provided.");
                return resolvedDevices;
            }

            JSONArray devices = new JSONArray(devicesJson);
            // A null map is treated as empty, so all devices pass through unchanged.
            Map<String, String> dipIdMap = profileIdToDipIdMap != null ? profileIdToDipIdMap : new HashMap<String, String>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject deviceEntry = devices.optJSONObject(i);
                if (deviceEntry == null) continue;

                JSONObject deviceAdd = deviceEntry.optJSONObject("deviceAdd");
                JSONObject deviceTest = deviceEntry.optJSONObject("deviceTest");

                // Resolve profile_id to dipId if available in the map
                if (deviceAdd != null) {
                    String profileId = deviceAdd.optString("profile_id", "");
                    if (!profileId.isEmpty() && dipIdMap.containsKey(profileId)) {
                        String newDipId = dipIdMap.get(profileId);
                        EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Device '"
                                + deviceAdd.optString("selectedDeviceName", "") + "' profile_id=" + profileId
                                + " \u2192 dipId=" + newDipId);
                        // Update the primary dipid field (used for device add)
                        deviceAdd.put("dipid", newDipId);
                        deviceAdd.put("associatedDeviceProfileName", newDipId);
                    }
                }

                // Also update the deviceTest object's associatedDeviceProfileName if needed
                if (deviceTest != null && deviceAdd != null) {
                    String profileId = deviceAdd.optString("profile_id", "");
                    if (!profileId.isEmpty() && dipIdMap.containsKey(profileId)) {
                        String newDipId = dipIdMap.get(profileId);
                        deviceTest.put("associatedDeviceProfileName", newDipId);
                    }
                }

                // Every object entry is forwarded whether or not its dipid was resolved. Only null
                // or non-object entries are dropped.
                resolvedDevices.put(deviceEntry);
            }

            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Resolved " + resolvedDevices.length() + " devices.");
        } catch (Exception e) {
            // If an exception occurs, the devices resolved before it are still returned, and the
            // rest are left out.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Exception in resolveDeviceDipIds: " + describeThrowable(e));
        }
        return resolvedDevices;
    }

    /**
     * Adds FWA devices from the discovery response to OPM.
     * <p>
     * For each device in the array (each JSON objects with deviceTest and deviceAdd):
     * 1. Tests the device credentials.
     * 2. If test passes, adds the device to OPM via dispatchDevice.
     * Once the credential tests of one pass have taken 900000ms in total, the remaining devices
     * are not attempted and count as failed.
     * <p>
     * @param resolvedDevices array of devices with dipid resolved
     * @param deviceResults   accumulator for added device results
     */
    private static void syncFWADevices(JSONArray resolvedDevices, JSONArray deviceResults) {
        try {
            // When there is nothing to sync, the method returns early and deviceResults is left
            // untouched.
            if (resolvedDevices == null || resolvedDevices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: No devices to sync.");
                return;
            }

            int success = 0;
            int failed = 0;
            int skippedOnBudget = 0;
            long credentialTestMillis = 0L;

            for (int i = 0; i < resolvedDevices.length(); i++) {
                JSONObject deviceEntry = resolvedDevices.optJSONObject(i);
                // A non-object entry counts as failed, so Success plus Failed still equals the
                // array length.
                if (deviceEntry == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Skipping index " + i + " - not a JSON object.");
                    failed++;
                    continue;
                }

                JSONObject deviceAdd = deviceEntry.optJSONObject("deviceAdd");
                JSONObject deviceTest = deviceEntry.optJSONObject("deviceTest");

                if (deviceAdd == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Skipping device at index " + i + " \u2014 no deviceAdd object.");
                    failed++;
                    continue;
                }

                String deviceName = deviceAdd.optString("selectedDeviceName", "unknown");
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Processing device '" + deviceName + "' (" + (i + 1) + "/" + resolvedDevices.length() + ")");

                // Credential-test time budget for one pass
                if (credentialTestMillis >= CREDENTIAL_TEST_BUDGET_MILLIS) {
                    skippedOnBudget++;
                    failed++;
                    continue;
                }

                long testStart = System.currentTimeMillis();
                boolean credentialValid = testFWACredential(deviceTest, deviceName);
                long testElapsed = System.currentTimeMillis() - testStart;
                credentialTestMillis += testElapsed;

                // This threshold only produces a log line; the device's outcome still depends on
                // the test result alone.
                if (testElapsed >= SLOW_CREDENTIAL_TEST_MILLIS) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Credential test for device '" + deviceName
                              + "' took " + testElapsed + "ms - the device is most likely unreachable and"
                              + " OPM waited on its socket timeout. Cumulative credential-test time this"
                              + " pass: " + credentialTestMillis + "ms.");
                }

                if (!credentialValid) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Credential test FAILED for device '" + deviceName + "'. Skipping add.");
                    failed++;
                    continue;
                }

                // Add device - convert deviceAdd JSON to Map and reuse existing dispatchDevice
                Map<String, String> deviceConfigMap = jsonObjectToMap(deviceAdd);
                deviceConfigMap.remove("profile_id"); // profile_id is not passed on to the device add
                Properties result = dispatchDevice(deviceConfigMap, "add");

                String status = result.getProperty("status", "UNKNOWN");
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Device '" + deviceName + "' add result: " + status);

                if ("SUCCESS".equals(status)) {
                    success++;
                    // Only successful adds are appended to deviceResults. Failed or skipped
                    // devices leave no entry there.
                    deviceResults.put(buildDeviceResult(result));
                } else {
                    failed++;
                }
            }

            // Failed includes malformed entries, failed tests, failed adds and devices skipped on
            // the budget.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Completed. Success=" + success + ", Failed=" + failed + " (of " + resolvedDevices.length()
                    + "), credential-test time=" + credentialTestMillis + "ms");
            if (skippedOnBudget > 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: " + skippedOnBudget + " device(s) were not attempted - the "
                          + "900000ms credential-test budget for one pass was exhausted."
                          + " They will be retried on the next sync.");
            }
        } catch (Exception e) {
            // If an exception occurs, deviceResults keeps whatever was appended before it.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Exception in syncFWADevices: " + describeThrowable(e));
        }
    }


    /**
     * Build FWA device result from response
     */
    private static JSONObject buildDeviceResult(Properties result) {
        // An empty or non-JSON result still yields status "success". If parsing throws, the object
        // is returned with only the fields filled before the exception, possibly none.
        JSONObject resultObj = new JSONObject();
        try {
            String resultStr = result.getProperty("result", "");
            if (resultStr != null && !resultStr.trim().isEmpty() && resultStr.trim().startsWith("{")) {
                JSONObject responseObj = new JSONObject(resultStr);
                if (responseObj.has("resourceId")) {
                    resultObj.put("resourceId", responseObj.get("resourceId"));
                }
                if (responseObj.has("monitorId")) {
                    resultObj.put("monitorId", responseObj.get("monitorId"));
                }
                if (responseObj.has("ddid")) {
                    resultObj.put("ddid", responseObj.get("ddid"));
                }
                resultObj.put("statusMsg", responseObj.optString("statusMsg", ""));
                // A JSON reply without a status field is treated as success.
                resultObj.put("status", responseObj.optString("status", "success"));
            } else {
                resultObj.put("status", "success");
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " buildDeviceResult: Exception in buildDeviceResult: " + e.getMessage());
        }
        return resultObj;
    }
    
    /**
     * Test FWA credential for a device during discovery
     * Posts the device test payload to OPM's fwacompliance testCredential endpoint
     * and reads the verdict out of the JSON response body.
     *
     * @param deviceTest The device test object from device info
     * @param deviceName The name of the device for logging
     * @return true if credential test passed, false otherwise
     */
    private static boolean testFWACredential(org.json.JSONObject deviceTest, String deviceName) {
        try {
            if (deviceTest == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: No deviceTest object for device '" + deviceName + "'. Skipping test.");
                return false;
            }

            // directQueryToOPM takes a string map, so the device test object is flattened first.
            Map<String, String> testParams = jsonObjectToMap(deviceTest);

            RestAPIClient restClient = new RestAPIClient(1, true);
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Testing credential for device '" + deviceName + "'");
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/testCredential", testParams, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Response for '" + deviceName + "': " + FwaUtil.maskSensitiveJson(result));
            }

            // A non JSON response means no verdict can be read, so the test counts as failed
            if (result == null || !result.trim().startsWith("{")) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Invalid response for device '" + deviceName + "' - OPM did not answer with JSON : " + FwaActionService.describeResponse(result));
                return false;
            }

            org.json.JSONObject resultObj = new org.json.JSONObject(result);
            boolean isSuccess = false;
            // When isSuccess is present it alone decides, even when it is false. The other
            // indicators are read only when that key is absent, and each is tried in turn until
            // one reports success.
            if (resultObj.has("isSuccess")) {
                isSuccess = resultObj.optBoolean("isSuccess", false);
            } else {
                // Response carries no isSuccess, recover the verdict from the other indicators
                isSuccess = resultObj.optBoolean("isCredentialStatus", false);
                if (!isSuccess) {
                    isSuccess = "true".equalsIgnoreCase(resultObj.optString("credentialStatusStr", "false"));
                }
                if (!isSuccess) {
                    isSuccess = "Valid Credentials".equalsIgnoreCase(resultObj.optString("status", ""));
                }
            }

            if (isSuccess) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Device '" + deviceName + "' credential test PASSED.");
                return true;
            }

            // Record status / exception instead of the raw body
            String exception = resultObj.optString("exception", "");
            String status = resultObj.optString("status", "");
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Device '" + deviceName + "' credential test FAILED. Status='" + status + "', Exception='" + exception + "'");
            return false;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " testFWACredential: Exception in testFWACredential for device '" + deviceName + "': " + FwaActionService.describeThrowable(e));
            return false;
        }
    }

    /**
     * Flattens each top-level value with optString. Numbers and booleans become their text, nested
     * objects and arrays their JSON text, and JSON null an empty string.
     */
    private static Map<String, String> jsonObjectToMap(org.json.JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.optString(key, ""));
        }
        
        return map;
    }    

    /**
     * Generate FWA Report
     */
    public static Properties dispatchGenerateReport(Map<String, String> configMap) {
        // prop is replaced by generateFwaReport's result. The catch writes FAILED into whichever
        // object prop holds at that point.
        Properties prop = new Properties();

        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: called with configMap=" + FwaUtil.maskSensitiveData(configMap));

            String monitorId = configMap.get("monitorId");
            String reportName = configMap.get("reportName");
            String rId = configMap.get("rId");

            // reportName is required for all types including dbvalues
            if (reportName == null || reportName.trim().isEmpty()) {
                prop.put("result", "reportName is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // monitorId is only required for non-dbvalues report types
            boolean isDbValues = "dbvalues".equalsIgnoreCase(reportName);
            // For dbvalues, monitorId and rId may be null or blank, and they are passed on to
            // generateFwaReport unchanged.
            if (!isDbValues && (monitorId == null || monitorId.trim().isEmpty())) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // rId is only required for non-dbvalues report types
            if (!isDbValues && (rId == null || rId.trim().isEmpty())) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Work on a copy so that removing keys does not alter the caller's configMap.
            Map<String, String> apiConfigMap = new HashMap<>(configMap);
            // monitorId, reportName and rId are passed separately, not as request parameters
            apiConfigMap.remove("monitorId");
            apiConfigMap.remove("reportName");
            apiConfigMap.remove("rId");

            prop = generateFwaReport(monitorId, reportName, rId, apiConfigMap);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: status: " + prop.get("status"));

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchGenerateReport: Exception in dispatchGenerateReport: " + FwaActionService.describeThrowable(e));
            prop.put("result", "Exception in dispatchGenerateReport: " + e.getMessage());
            prop.put("status", "FAILED");
        }

        return prop;
    }

    /**
     * Delete FWA Report
     */
    public static Properties dispatchDeleteReport(Map<String, String> configMap) {
        Properties prop = new Properties();

        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: called with configMap=" + FwaUtil.maskSensitiveData(configMap));

            String monitorId = configMap.get("monitorId");
            String reportName = configMap.get("reportName");
            String reportId = configMap.get("reportId");
            String rId = configMap.get("rId");

            // Checks stop at the first missing value, so only one missing field is reported per
            // call, in this order: monitorId, reportName, reportId, rId.
            if (monitorId == null || monitorId.trim().isEmpty()) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (reportName == null || reportName.trim().isEmpty()) {
                prop.put("result", "reportName is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (reportId == null || reportId.trim().isEmpty()) {
                prop.put("result", "reportId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            if (rId == null || rId.trim().isEmpty()) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Work on a copy so that removing keys does not alter the caller's configMap.
            Map<String, String> apiConfigMap = new HashMap<>(configMap);
            // monitorId, reportName, reportId and rId are passed separately, not as request parameters
            apiConfigMap.remove("monitorId");
            apiConfigMap.remove("reportName");
            apiConfigMap.remove("reportId");
            apiConfigMap.remove("rId");

            prop = deleteFwaReport(monitorId, reportName, reportId, rId, apiConfigMap);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: status: " + prop.get("status"));

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDeleteReport: Exception in dispatchDeleteReport: " + FwaActionService.describeThrowable(e));
            prop.put("result", "Exception in dispatchDeleteReport: " + e.getMessage());
            prop.put("status", "FAILED");
        }

        return prop;
    }
    private static void updateFWARequestDdidByRid(Map<String, String> configMap, String action) {
        try {
            // Reads the lowercase key "rid", which is a different key from the "rId" used by the
            // report dispatchers. Results are written into configMap itself, so the caller sees
            // the added ddid.
            String ridValue = configMap.getOrDefault("rid", "");
            if (ridValue.isEmpty()) {
                return;
            }

            // Resolve ddid from the FWA device list
            JSONArray devices = FwaUtil.listFWADevices();

            // An empty or missing device list leaves configMap unchanged for every action.
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: No devices returned from listDC, skipping ddid resolution");
                return;
            }

            // Edit takes a single integer rid. A list or a non-numeric value makes getIntegerValue
            // return null, and nothing is resolved. Only delete accepts several rids.
            if ("edit".equalsIgnoreCase(action)) {
                Integer rid = getIntegerValue(ridValue);
                if (rid == null) {
                    return;
                }
                Integer ddid = findDdidFromDeviceList(devices, rid);
                if (ddid != null) {
                    if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Resolved ddid=" + ddid + " for rid=" + rid);
                    configMap.put("ddid", String.valueOf(ddid));
                } else {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Unable to resolve ddid for rid=" + rid);
                }
                return;
            }

            if (!"delete".equalsIgnoreCase(action)) {
                return;
            }

            List<Long> ridList = parseRidList(ridValue);
            if (ridList.isEmpty()) {
                return;
            }

            JSONArray ddidArray = new JSONArray();
            List<Long> unresolvedRids = new ArrayList<>();
            for (Long rid : ridList) {
                Integer ddid = findDdidFromDeviceList(devices, rid.intValue());
                if (ddid != null) {
                    ddidArray.put(ddid.longValue());
                } else {
                    unresolvedRids.add(rid);
                }
            }

            if (!unresolvedRids.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Unable to resolve ddid for rid(s): " + unresolvedRids);
            }

            // For delete, ddid becomes the JSON array text of the resolved values. For example,
            // rid "[101,102,103]" where only 101 and 103 match DDIDs 7 and 9 gives ddid "[7,9]".
            // Unmatched rids are dropped, and when none match, any existing ddid entry is left
            // untouched.
            if (ddidArray.length() > 0) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Resolved ddid list=" + ddidArray + " for rid list=" + ridList);
                configMap.put("ddid", ddidArray.toString());
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " updateFWARequestDdidByRid: Exception in updateFWARequestDdidByRid: " + e.getMessage());
        }
    }

    /**
     * Look up DDID for a given RESOURCEID from the FWA device list.
     *
     * @param devices            List of device objects from listFWADevices()
     * @param targetResourceId   Target RESOURCEID as int
     * @return Integer DDID, or null if not found or not positive
     */
    private static Integer findDdidFromDeviceList(JSONArray devices, int targetResourceId) {
        if (devices == null) {
            return null;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) {
                continue;
            }
            // The first entry whose RESOURCEID equals the target decides. If its DDID is missing
            // or not positive, the result is null and later entries are not searched.
            int resourceId = device.optInt("RESOURCEID", -1);
            if (resourceId == targetResourceId) {
                int ddid = device.optInt("DDID", -1);
                return ddid > 0 ? Integer.valueOf(ddid) : null;
            }
        }
        return null;
    }

    /**
     * Accepts a JSON array ("[1,2]"), comma-separated text ("1, 2") or one number. Non-numeric
     * items are skipped one by one, so " 5, x ,7" gives [5, 7]. A malformed array such as "[1,2"
     * fails in the constructor and yields an empty list.
     */
    private static List<Long> parseRidList(String ridValue) {
        List<Long> ridList = new ArrayList<>();
        if (ridValue == null || ridValue.trim().isEmpty()) {
            return ridList;
        }

        String value = ridValue.trim();
        try {
            if (value.startsWith("[")) {
                org.json.JSONArray array = new org.json.JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    addRidIfParseable(ridList, array.optString(i, ""), ridValue);
                }
            } else if (value.contains(",")) {
                String[] tokens = value.split(",");
                for (String token : tokens) {
                    addRidIfParseable(ridList, token, ridValue);
                }
            } else {
                addRidIfParseable(ridList, value, ridValue);
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseRidList: Could not parse rid list from input : " + ridValue + " | " + e.getMessage());
        }
        return ridList;
    }

    private static void addRidIfParseable(List<Long> ridList, String candidate, String originalInput) {
        String value = candidate == null ? "" : candidate.trim();
        if (value.isEmpty()) {
            return;
        }
        try {
            ridList.add(Long.valueOf(value));
        } catch (NumberFormatException e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " addRidIfParseable: Skipping non-numeric rid '" + value + "' in input : " + originalInput);
        }
    }

    /**
     * Numbers are truncated by intValue, so 12.9 gives 12. Strings must be plain integers, so
     * "12.0" or a value beyond int range gives null.
     */
    private static Integer getIntegerValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            String valueStr = String.valueOf(value).trim();
            if (valueStr.isEmpty()) {
                return null;
            }
            return Integer.parseInt(valueStr);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " getIntegerValue: failed to parse value '" + value + "' : " + e.getMessage());
            return null;
        }
    }

    /**
     * Handle FWA Credential operations (add/edit/delete)
     * 
     * @param configMap Credential configuration parameters
     * @param action Action type (add/edit/delete)
     * @return Result string with operation status
     */
    public static String handleFWACredential(Map<String, String> configMap, String action) {
        try {
            // Validate action parameter
            if (action == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid action for handleFWACredential. action=null");
                return buildJsonResponse("FAILED",
                        "Invalid action. Supported values: add/edit/delete", null);
            }

            // Lowercasing with Locale.ENGLISH keeps matching independent of the default locale, so
            // "EDIT" or " Delete " are accepted on any system.
            action = action.trim().toLowerCase(Locale.ENGLISH);
            if (!"add".equals(action)
                    && !"edit".equals(action)
                    && !"delete".equals(action)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid action for handleFWACredential. action=" + action);
                return buildJsonResponse("FAILED",
                        "Invalid action. Supported values: add/edit/delete", null);
            }

            // Delete bypasses validateCredentialConfig and filterAddOrEditRequestMap and needs
            // only a dipid.
            if ("delete".equals(action)) {
                return processDeleteFWACredential(configMap);
            }

            if (!validateCredentialConfig(configMap, action)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Invalid credential configuration for " + action.toUpperCase(Locale.ENGLISH) + " operation");
                return buildJsonResponse("FAILED",
                        "Invalid credential configuration", null);
            }

            // profile_id is not sent to OPM. It is kept aside and attached to the response data by
            // wrapCredentialResponse.
            String profileId = configMap.getOrDefault("profile_id", "");

            Map<String, String> requestMap = new HashMap<>(configMap);
            requestMap.remove("profile_id");

            // On add, drop any supplied dipid
            if ("add".equals(action)) {
                // Both spellings are removed, so an add request never carries the identifier of an
                // existing credential.
                requestMap.remove("dipid");
                requestMap.remove("dipId");
            }

            requestMap = filterAddOrEditRequestMap(requestMap);
            String result = processAddOrEditFWACredential(requestMap, action);

            // processAddOrEditFWACredential reports a caught exception by returning text that
            // starts with "EXCEPTION:", so this prefix check and that return value must change
            // together. Such results, and null, skip the JSON wrapping below.
            if (result == null || result.startsWith("EXCEPTION:")) {
                return normalizeLegacyResponse(result);
            }

            return wrapCredentialResponse(result, action, profileId);

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleFWACredential: Exception in handleFWACredential: " + FwaActionService.describeThrowable(e));
            return buildJsonResponse("EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * Process add or edit FWA Credential operation with API call
     * 
     * @param configMap Credential configuration parameters
     * @param action Operation action (add or edit)
     * @return Result string from API call
     */
    private static String processAddOrEditFWACredential(Map<String, String> configMap, String action) {
        try {
            RestAPIClient restClient = new RestAPIClient(1, true);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: " + action + " processAddOrEditFWACredential before execution: " + FwaUtil.maskSensitiveData(configMap));
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/addOrEditDIP", configMap, "POST");
            
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: " + action + " FWA Credential Result: " + FwaUtil.maskSensitiveJson(result));
            
            return result;
            
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processAddOrEditFWACredential: Exception in " + action + "FWACredential: " + FwaActionService.describeThrowable(e));
            // handleFWACredential tests for this "EXCEPTION: " prefix to send the failure to
            // normalizeLegacyResponse instead of wrapCredentialResponse.
            return "EXCEPTION: " + e.getMessage();
        }
    }

    /**
     * Process delete FWA Credential operation
     * 
     * @param configMap Map containing dipid parameter
     * @return JSON string with success status and message
     */
    private static String processDeleteFWACredential(Map<String, String> configMap) {
        try {
            RestAPIClient restClient = new RestAPIClient(1, true);

            // The lookup works the same way as in validation: dipid wins whenever its key exists,
            // and dipId is read only when it does not. Only this one parameter is sent, and every
            // other entry in configMap is ignored.
            String dipid = configMap.getOrDefault("dipid",
                    configMap.getOrDefault("dipId", ""));
            if (dipid.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: dipid parameter is required for DELETE operation");
                return buildJsonResponse("FAILED",
                        "dipid parameter is required for DELETE operation", null);
            }

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("dipid", dipid);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Deleting FWA Credential: " + FwaUtil.maskSensitiveData(paramMap));

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/deleteDIP", paramMap, "POST");
            
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Delete FWA Credential Result: " + result);

            return wrapApiResponse(result, "Credential deleted successfully");

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " processDeleteFWACredential: Exception in processDeleteFWACredential: " + FwaActionService.describeThrowable(e));
            return buildJsonResponse("EXCEPTION", e.getMessage(), null);
        }
    }
    
    /**
     * Wrap credential operation result with profile_id in FWA format
     *
     * @param result API call result
     * @param action Operation action (add/edit)
     * @param profileId profile_id to include in response
     * @return Formatted JSON response with FWA structure
     */
    private static String wrapCredentialResponse(String result, String action, String profileId) {
        // handleFWACredential never passes null here, so in practice this branch handles blank
        // replies. profile_id is still attached to the empty data object.
        if (result == null || result.trim().isEmpty()) {
            return buildJsonResponse("FAILED", "Credential processing failed",
                    attachProfileId(new JSONObject(), profileId));
        }

        // A reply naming an error, or one whose success flag is false, is reported as a failure
        OpmOutcome outcome = parseOpmOutcome(result);
        if (outcome.isError()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " wrapCredentialResponse: FWA Credential " + action + " failed. errorCode : " + outcome.getErrorCode() + ", message : " + outcome.getMessage());
            String message = outcome.getMessage().isEmpty() ? "Credential processing failed" : outcome.getMessage();
            // Carry OPM's structured body through so the caller sees the error object as well as the message
            return buildJsonResponse("FAILED", message, attachProfileId(tryParseJsonObject(result), profileId));
        }
        if (outcome.hasSuccessFlag() && !outcome.isSuccess()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " wrapCredentialResponse: FWA Credential " + action + " rejected by OPM. statusMsg : " + outcome.getMessage());
            String message = outcome.getMessage().isEmpty() ? "Credential processing failed" : outcome.getMessage();
            return buildJsonResponse("FAILED", message, attachProfileId(tryParseJsonObject(result), profileId));
        }

        // If the body does not parse to a JSONObject, profile_id cannot be attached and the
        // default message is kept.
        Object data = attachProfileId(tryParseJsonObject(result), profileId);
        String message = "Credential processed successfully";
        if (data instanceof JSONObject) {
            message = ((JSONObject) data).optString("statusMsg", message);
        }
        return buildJsonResponse("SUCCESS", message, data);
    }

    /**
     * Add profile_id field to the data object if it is a JSONObject and profileId is not empty
     *
     * @param data Response data object
     * @param profileId profile_id to add
     * @return The same data object
     */
    private static Object attachProfileId(Object data, String profileId) {
        // Modifies and returns the same object. A null or empty profile_id adds nothing.
        if (data instanceof JSONObject && profileId != null && !profileId.isEmpty()) {
            ((JSONObject) data).put("profile_id", profileId);
        }
        return data;
    }

    /**
     * Validate credential configuration based on operation type
     * 
     * @param configMap Credential configuration parameters
     * @param operation Operation type (add/edit)
     * @return true if valid, false otherwise
     */
    private static boolean validateCredentialConfig(Map<String, String> configMap, String operation) {
        try {
            if (configMap == null || configMap.isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Configuration map is null or empty");
                return false;
            }
            
            // Operation names are compared ignoring case. Add requires non-blank
            // deviceInfoProfileName and deviceTypeInfo, and other operations skip these checks.
            if ("add".equalsIgnoreCase(operation)) {
                String deviceInfoProfileName = configMap.getOrDefault("deviceInfoProfileName", "");
                String deviceTypeInfo = configMap.getOrDefault("deviceTypeInfo", "");
                
                if (deviceInfoProfileName.trim().isEmpty() || deviceTypeInfo.trim().isEmpty()) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Required fields missing for " + operation + " operation. deviceInfoProfileName: '" + deviceInfoProfileName + "', deviceTypeInfo: '" + deviceTypeInfo + "'");
                    return false;
                }
            }           
            
            if ("edit".equalsIgnoreCase(operation)) {
                // getOrDefault falls back to dipId only when the dipid key is absent. A present
                // but blank dipid is not replaced, so it fails this check.
                String dipid = configMap.getOrDefault("dipid", configMap.getOrDefault("dipId", ""));
                
                if (dipid.trim().isEmpty()) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Required field missing for edit operation. dipid is mandatory - profileName: " + configMap.getOrDefault("deviceInfoProfileName", ""));
                    return false;
                }
            }           
            
            return true;
            
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " validateCredentialConfig: Exception in validateCredentialConfig: " + e.getMessage());
            return false;
        }
    }    
	
	/**
	 * Filter credential configuration map to only include allowed keys
	 */
	private static Map<String, String> filterAddOrEditRequestMap(Map<String, String> configMap) {
		// A null or empty input gives an empty map. Keys are kept only on an exact, case-sensitive
		// match.
		Map<String, String> filteredMap = new HashMap<>();
		if(configMap == null || configMap.isEmpty()){
			return filteredMap;
		}
		
		for(Map.Entry<String, String> entry : configMap.entrySet()){
			if(FwaConstants.ALLOWED_FWA_CREDENTIAL_ADD_EDIT_KEYS.contains(entry.getKey())){
				filteredMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		return filteredMap;
	}
	
	/**
	 * Entry point for FWA device add/edit/delete operations
	 * @param configMap The device configuration
	 * @param action "add", "edit" or "delete"
	 * @return JSON response
	 */
	public static String handleFWADevice(Map<String, String> configMap,String action){
		try{
			if(action==null){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid action for handleFWADevice. action=null");
				return buildJsonResponse(
						"FAILED",
						"Invalid action. Supported values: add/edit/delete",
						null
				);
			}
		
		String actionValue = action.trim().toLowerCase(Locale.ENGLISH);
		if(!("add".equals(actionValue)||"edit".equals(actionValue)||"delete".equals(actionValue))){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid action for handleFWADevice. action="+actionValue);
			return buildJsonResponse(
					"FAILED",
					"Invalid action. Supported values: add/edit/delete",
					null
			);
		}
		
		// Handle delete operation separately
		if("delete".equals(actionValue)){
			return processDeleteFWADevice(configMap);
		}

		// A null configMap throws here and is reported as EXCEPTION by the generic catch. Delete
		// never reaches this copy.
		Map<String, String> preparedConfigMap = new HashMap<>(configMap);
		String monitorId = getMonitorIdFromConfig(preparedConfigMap);
		
		// Filter request map to only include allowed keys
		Map<String, String> requestMap = filterFWADeviceAddEditRequestMap(preparedConfigMap, actionValue);
		if(requestMap.isEmpty()){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid device configuration for "+actionValue+" operation");
			return buildJsonResponse(
					"FAILED",
					"Invalid device configuration",
					null
			);
		}

		// ddid is mandatory for edit; reject the edit when it is absent.
		if("edit".equals(actionValue) && requestMap.getOrDefault("ddid", "").trim().isEmpty()){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: ddid is mandatory for device edit and could not be resolved. rid="+preparedConfigMap.getOrDefault("rid", "")+". Rejecting the edit.");
			return buildJsonResponse(
					"FAILED",
					"ddid is required for device edit",
					null
			);
		}
		
		// Initialize REST client
		RestAPIClient client = new RestAPIClient(1, true);
		
		String result;
		if("add".equals(actionValue)){
			result = processAddFWADevice(client, requestMap, monitorId);
		}
		else{
			result = processEditFWADevice(client, requestMap, monitorId);
		}
		// Add and edit report their own exceptions as "EXCEPTION: ..." strings, not as OPM bodies.
		// They are routed to normalizeLegacyResponse, and a null result becomes FAILED "Empty
		// response".
		if(result == null || result.startsWith("EXCEPTION:")) {
			return normalizeLegacyResponse(result);
		}
		return wrapApiResponse(result, "Device processed successfully");
		}catch(IllegalArgumentException e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid input for handleFWADevice: "+e.getMessage());
			return buildJsonResponse(
					"FAILED",
					e.getMessage(),
					null
			);
		}catch(Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Exception in handleFWADevice: "+describeThrowable(e));
			return buildJsonResponse(
					"EXCEPTION",
					e.getMessage(),
					null
			);
		}
		
	}
	
	
	// ==================== ADD FWA DEVICE ====================
	
	/**
	 * Add a new FWA device to OPM
	 * Endpoint: /api/json/fwarulemgmt/addManualDevice
	 * Method: POST
	 */
	private static String processAddFWADevice(RestAPIClient client, Map<String, String> configMap, String monitorId) {
		try {
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: add processAddFWADevice before execution: "+FwaUtil.maskSensitiveData(configMap));
			
			// Snapshot OPM's device list before the add, so the device the add creates can be
			// identified afterwards by set difference.
			JSONArray devicesBefore = FwaUtil.listFWADevices(client);
			// A null device list gives an empty set here, so every device listed after the add
			// counts as new. If more than one device is listed afterwards, the diff then returns
			// null and the name fallback decides.
			Set<Integer> deviceIdsBefore = extractDeviceIds(devicesBefore);
			
			String result = client.directQueryToOPM(
					"/api/json/fwarulemgmt/addManualDevice",
					configMap,
					"POST"
			);

			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: add FWA Device Result: "+result);

			// Unsuccessful responses pass through unchanged
			if(!isSuccessResponse(result)) {
				// A failed add returns before the device list is fetched a second time.
				return result;
			}
			
			// Identify the device by the difference between the OPM device list before and after
			// the add. If that cannot single one out, fall back to finding it by the given name.
			JSONObject newDevice = findDeviceAfterAction(client, "add", deviceIdsBefore, null);
			if(newDevice == null){
				// An empty or missing name makes findDeviceByName return null, so the add then
				// reports no ddid or resourceId.
				String addedName = configMap.getOrDefault("selectedDeviceName", "").trim();
				newDevice = findDeviceByName(FwaUtil.listFWADevices(client), addedName);
				if(newDevice != null)
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: the before/after diff did not place '"+addedName+"', matched it by name instead - resourceId="+newDevice.optInt("RESOURCEID", -1)+", ddid="+newDevice.optInt("DDID", -1));
			}
			if(newDevice==null){
				// The add succeeded in OPM, but ddid/resourceId could not be derived.
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: FWA_Error add succeeded for monitorId="+monitorId+" but the new device could not be identified in OPM's list - resourceId and ddid will be missing from the reply, so the server cannot update WM_FWA_DEVICES and this device stays an orphan.");
			}
			
			return enrichDeviceResponse(result, newDevice, monitorId);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: Exception in processAddFWADevice: "+describeThrowable(e));
			// The "EXCEPTION: " prefix is what handleFWADevice checks to pick
			// normalizeLegacyResponse.
			return "EXCEPTION: " + e.getMessage();
		}
	}
	
	// ==================== EDIT FWA DEVICE ====================
	
	/**
	 * Edit an existing FWA device in OPM
	 * Endpoint: /api/json/fwacompliance/addOrEditDC
	 * Method: POST
	 */
	private static String processEditFWADevice(RestAPIClient client, Map<String, String> configMap, String monitorId) {
		try {
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: edit processEditFWADevice before execution: "+FwaUtil.maskSensitiveData(configMap));
			
			// Extract parameters for tracking
			String ddidStr = configMap.getOrDefault("ddid", "");
			String ridStr = configMap.getOrDefault("rid", "");
			
			// Remove rid from payload
			configMap.remove("rid");
			
			// The payload is requestMap, the filtered copy built in handleFWADevice, so removing
			// rid does not alter the caller's map. The rid is kept in ridStr only for the lookup
			// after the edit.
			String result = client.directQueryToOPM(
					"/api/json/fwacompliance/addOrEditDC",
					configMap,
					"POST"
			);

			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: edit FWA Device Result: "+result);

			// Unsuccessful responses pass through unchanged
			if(!isSuccessResponse(result)) {
				return result;
			}
			
			// Resolve the edited device by resourceId from the refreshed list.
			JSONObject editedDevice = findDeviceAfterAction(client, "edit", null, ridStr);
			if (editedDevice != null) {
				return enrichDeviceResponse(result, editedDevice, monitorId);
			}
			// The fallback adds ddid and resourceId as the strings received, whereas
			// enrichDeviceResponse adds them as ints. It fills only keys that OPM's response does
			// not already have.
			return enrichDeviceResponseFallback(result, monitorId, ddidStr, ridStr);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: Exception in processEditFWADevice: "+describeThrowable(e));
			return "EXCEPTION: " + e.getMessage();
		}
	}
	
	// ==================== DELETE FWA DEVICE ====================
	
	/**
	 * Delete a FWA device from OPM
	 * Endpoint: /api/json/fwacompliance/deleteDC
	 * Method: POST
	 */
	private static String processDeleteFWADevice(Map<String, String> configMap) {
		return processDeleteFWADevice(configMap, true);
	}
	
	private static String processDeleteFWADevice(Map<String, String> configMap, boolean deleteDevice) {
		try {
			RestAPIClient client = new RestAPIClient(1, true);
			
			// Extract ddid required for deleteDC
			String ddid = configMap.getOrDefault("ddid", "");
			// Only an absent or empty ddid is rejected. Otherwise the ddid is sent exactly as
			// given.
			if(ddid.isEmpty()){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: ddid parameter is required for DELETE operation");
				return buildJsonResponse(
						"FAILED",
						"ddid parameter is required for DELETE operation",
						null
				);
			}
			
			// deleteDC receives only ddid. Every other key in the request is dropped.
			Map<String, String> deleteConfigMap = new HashMap<>();
			deleteConfigMap.put("ddid", ddid);
			
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: delete processDeleteFWADevice before execution: "+deleteConfigMap);

			String result = client.directQueryToOPM(
					"/api/json/fwacompliance/deleteDC",
					deleteConfigMap,
					"POST"
			);
			
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: delete FWA Device Result: "+result);

			// An empty-object delete response is treated as FAILED and the device is NOT removed from OPM.
			OpmOutcome configDelete = parseOpmOutcome(result);
			if(configDelete.isEmptyObject()) {
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: deleteDC returned an empty object for ddid="+ddid+" - treating as a failed delete and not removing the device from OPM.");
				return buildJsonResponse("FAILED",
						"Device delete returned no result from OPM", null);
			}
			if(configDelete.isDefiniteFailure()) {
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: deleteDC failed for ddid="+ddid+" (errorCode="+configDelete.getErrorCode()+", statusMsg="+configDelete.getMessage()+"). Not removing the device from OPM.");
				return wrapApiResponse(result, "Device delete failed");
			}

			// The FWA config delete succeeded. Remove the device from OPM too.
			if(deleteDevice) {
				String ridInput = configMap.getOrDefault("rid", "");
				if (!ridInput.isEmpty()) {
					String resIdList = normalizeRidToCommaSeparated(ridInput);
					// The FWA config is already deleted at this point. A failure here therefore
					// leaves the device in OPM without its config, and the reply is FAILED instead
					// of success.
					String deviceDeleteResult = deleteDevice(resIdList);
					// A null result or a definite OPM failure must not be reported as a
					// successful device delete after the config has already been removed.
					if(deviceDeleteResult == null || parseOpmOutcome(deviceDeleteResult).isDefiniteFailure()) {
						EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: FWA config was deleted for ddid="+ddid+" but removing the device from OPM failed for rid(s)="+resIdList+". Result: "+deviceDeleteResult);
						return buildJsonResponse("FAILED",
								"FWA configuration deleted but the device could not be removed from OPM", null);
					}
				}
			}
			
			// The reply is built from the deleteDC result, not from the device removal result.
			// When no rid is given, only the config is deleted and the reply can still be a
			// success.
			return wrapApiResponse(result, "Device deleted successfully");
			
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: Exception in deleteFWADevice: "+describeThrowable(e));
			return buildJsonResponse(
					"EXCEPTION",
					e.getMessage(),
					null
			);
		}
	}
	
	/**
	 * Normalize resourceId input (single id, JSON array or csv) into comma-separated ids.
	 */
	private static String normalizeRidToCommaSeparated(String ridInput){
		if(ridInput == null) return "";
		String trimmed = ridInput.trim();
		if(trimmed.startsWith("[")){
			JSONArray arr = new JSONArray(trimmed);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < arr.length(); i++){
				if(i > 0) sb.append(",");
				// A JSON array is flattened, so "[12, 34]" becomes "12,34". A non-numeric element
				// throws, and the caller's catch reports it as EXCEPTION. Non-array input is only
				// trimmed.
				sb.append(arr.getLong(i));
			}
			return sb.toString();
		}
		return trimmed;
	}
	
	// ==================== HELPER METHODS ====================
	
	/**
	 * Filter configuration map to only include allowed keys
	 */
	private static Map<String, String> filterFWADeviceAddEditRequestMap(Map<String, String> configMap, String action) {
		Map<String, String> filteredMap = new HashMap<>();
		if(configMap == null || configMap.isEmpty()){
			return filteredMap;
		}
		
		for(Map.Entry<String, String> entry : configMap.entrySet()){
			String key = entry.getKey();
			// monitorId is excluded in any letter case, even if the allowed key set lists it. It
			// is added to the reply separately.
			if("monitorId".equalsIgnoreCase(key)) continue;
			if(FwaConstants.ALLOWED_FWA_DEVICE_ADD_EDIT_KEYS.contains(key)){
				filteredMap.put(key, entry.getValue());
			}
		}
		
		// Pass the action to OPM as "mode".
		if(action != null) {
			// mode is added after filtering, so it always overrides any mode the caller sent, and
			// the value is the action already validated and lower-cased.
			filteredMap.put("mode", action.toLowerCase(Locale.ENGLISH));
		}
		
		return filteredMap;
	}
	
	/**
	 * Refresh device list from OPM and locate the device affected by add/edit
	 */
	private static JSONObject findDeviceAfterAction(RestAPIClient client, String action, Set<Integer> deviceIdsBefore, String ridStr) {
		try{
			JSONArray devicesAfter = FwaUtil.listFWADevices(client);
			
			if ("add".equals(action)) {
				// Find newly added device
				return findNewDevice(devicesAfter, deviceIdsBefore);
				
			} else if ("edit".equals(action)) {
				// Find edited device by RESOURCEID
				if(ridStr == null || ridStr.trim().isEmpty()){
					return null;
				}
				// A rid that is not a plain int, such as "12,34" or a value beyond int range,
				// raises NumberFormatException. That is caught below, and the edit then falls back
				// to the input ddid and rid.
				int ridInt = Integer.parseInt(ridStr.trim());
				
				return findDeviceByResourceId(devicesAfter, ridInt);
			}
			
		}catch(NumberFormatException nfe){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceAfterAction: rid is not numeric in findDeviceAfterAction: "+ridStr);
			return null;
		}catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceAfterAction: Exception in findDeviceAfterAction: "+e.getMessage());
			return null;
		}
		
		// Any action other than add or edit yields null.
		return null;
	}
	
	/**
	 * Extract device IDs from JSONArray
	 */
	private static Set<Integer> extractDeviceIds(JSONArray devices) {
		Set<Integer> deviceIds = new HashSet<>();
		
		if(devices == null) return deviceIds;
		
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				
				// Rows without a valid DDID are skipped rather than substituted with a default.
				int ddid = device.optInt("DDID", -1);
				// optInt falls back to -1, so a missing, non-numeric or negative DDID is treated
				// as absent.
				if(ddid < 0) {
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " extractDeviceIds: skipping device row "+i+" - DDID missing or not numeric");
					continue;
				}
				deviceIds.add(ddid);
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " extractDeviceIds: exception on device row "+i+": "+e.getMessage());
			}
		}
		
		return deviceIds;
	}


	/**
	 * Find a device by its name in a freshly listed device array. This is the fallback
	 * for an add whose device could not be identified by the before/after diff. Returns null
	 * when no device or more than one device carries the name.
	 */
	private static JSONObject findDeviceByName(JSONArray devices, String name) {
		String wanted = normalizeDeviceName(name);
		if(devices == null || wanted.isEmpty()) return null;
		JSONObject match = null;
		int matches = 0;
		for(int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.optJSONObject(i);
			if(device == null) continue;
			// DISPLAYNAME is used only when the RESOURCENAME key is absent. A present but empty
			// RESOURCENAME yields "" and never matches, because an empty wanted name returns null
			// earlier.
			String deviceName = device.optString("RESOURCENAME", device.optString("DISPLAYNAME", ""));
			if(wanted.equals(normalizeDeviceName(deviceName))) {
				matches++;
				if(match == null) match = device;
			}
		}
		// Several devices in OPM with the same name means the name does not identify one device.
		if(matches > 1) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceByName: "+matches+" devices in OPM are named '"+name+"', so the name does not identify one - not binding the monitor to a guess.");
			return null;
		}
		return match;
	}

	/**
	 * Find the device that the add created: the device whose DDID is NOT present in the
	 * pre-add snapshot.
	 */
	private static JSONObject findNewDevice(JSONArray devices, Set<Integer> oldDeviceIds){
		if(devices == null) return null;
		JSONObject firstNewDevice = null;
		List<Integer> newDdids = new ArrayList<>();
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				// Rows without a valid DDID are skipped rather than substituted with a default.
				int ddid = device.optInt("DDID", -1);
				if(ddid < 0) {
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: skipping device row "+i+" - DDID missing or not numeric");
					continue;
				}

				// oldDeviceIds is always non-null on the add path, because extractDeviceIds
				// returns a set even for a null list.
				if(!oldDeviceIds.contains(ddid)) {
					newDdids.add(ddid);
					if(firstNewDevice == null) firstNewDevice = device;
				}
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: exception on device row "+i+": "+e.getMessage());
			}
		}
		// Several new devices cannot be told apart, so none of them is returned.
		if(newDdids.size() > 1) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: "+newDdids.size()+" devices appeared during this add (DDIDs "+newDdids+"), so the one it created cannot be identified. Returning null rather than mapping the monitor to a guess - re-run the sync.");
			return null;
		}
		return firstNewDevice;
	}
	
	/**
	 * Find device by resource ID
	 */
	private static JSONObject findDeviceByResourceId(JSONArray devices, long resourceId){
		if(devices == null) return null;
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				
				// Rows without RESOURCEID default to -1 and so cannot match a real id. Only the
				// first matching row is returned.
				if(device.optLong("RESOURCEID", -1L) == resourceId){
					return device;
				}
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceByResourceId: exception on device row "+i+": "+e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Enrich OPM response with monitor mapping information
	 */
	private static String enrichDeviceResponse(String result, JSONObject device, String monitorId) {
		if(device == null) return result;
		try{
			JSONObject response = new JSONObject(result);
			// These values overwrite any ddid or resourceId that OPM's response carried. They are
			// -1 when the device row lacks them.
			response.put("ddid", device.optInt("DDID", -1));
			response.put("resourceId", device.optInt("RESOURCEID", -1));
			// A null monitorId throws here, and the catch returns the OPM result without ddid or
			// resourceId.
			if(!monitorId.isEmpty()){
				response.put("monitorId", monitorId);
			}
			return response.toString();
		}catch(Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " enrichDeviceResponse: Exception in enrichDeviceResponse: "+e.getMessage());
			return result;
		}
	}
	
	/**
	 * Enrich OPM response when device lookup fails (fallback)
	 */
	private static String enrichDeviceResponseFallback(String result, String monitorId, String ddidStr, String ridStr) {
		// Only object-shaped responses are enriched. Anything else is returned unchanged.
		if(result == null || !result.trim().startsWith("{")){
			return result;
		}
		try{
			JSONObject response = new JSONObject(result);
			
			if(!monitorId.isEmpty() && !response.has("monitorId")){
				response.put("monitorId", monitorId);
			}
			if(!ddidStr.isEmpty() && !response.has("ddid")){
				response.put("ddid", ddidStr);
			}
			if(!ridStr.isEmpty() && !response.has("resourceId")){
				response.put("resourceId", ridStr);
			}
			return response.toString();
		}catch (Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " enrichDeviceResponseFallback: Exception enriching response : "+e.getMessage());
			return result;
		}
	}
	
	// ==================== JSON RESPONSE FORMATTING ====================
	
	/**
	 * Wrap OPM response or generate fallback
	 */
	private static String wrapApiResponse(String result, String defaultMessage){
		if(result == null || result.trim().isEmpty()){
			return buildJsonResponse("FAILED", defaultMessage, null);
		}

		OpmOutcome outcome = parseOpmOutcome(result);

		// The checks run in this order: error outcome, then non-JSON body (treated as success),
		// then an explicit false success flag. A JSON body that has no success flag is reported as
		// SUCCESS.
		if(outcome.isError()){
			String message = outcome.getMessage().isEmpty() ? defaultMessage : outcome.getMessage();
            return buildJsonResponse("FAILED", message, tryParseJsonObject(result));
        }

		if(!outcome.isJson()){
            return buildJsonResponse("SUCCESS", defaultMessage, result);
        }

		String message = outcome.getMessage().isEmpty() ? defaultMessage : outcome.getMessage();
		Object payload = tryParseJsonObject(result);
		
		// Check success flag
		if(outcome.hasSuccessFlag() && !outcome.isSuccess()){
             return buildJsonResponse("FAILED", message, payload);
        }
		
         return buildJsonResponse("SUCCESS", message, payload);
	}
	
	/**
	 * Convert legacy prefixed response to JSON
	 */
	private static String normalizeLegacyResponse(String result) {
		if(result == null){
			return buildJsonResponse("FAILED", "Empty response", null);
		}
		
		// Prefixes are matched case-sensitively and in this order. The text after the prefix is
		// trimmed and used as statusMsg.
		if(result.startsWith("SUCCESS:")){
			String payload = result.substring("SUCCESS:".length()).trim();
			Object data = tryParseJsonObject(payload);
			return buildJsonResponse("SUCCESS",
					"Operation completed successfully", data);
		}
		
		if(result.startsWith("WARNING:")){
			return buildJsonResponse("WARNING",
					result.substring("WARNING:".length()).trim(), null);
		}
		
		if(result.startsWith("FAILED:")){
			return buildJsonResponse("FAILED",
					result.substring("FAILED:".length()).trim(), null);
		}
		
		if(result.startsWith("EXCEPTION:")){
			return buildJsonResponse("EXCEPTION",
					result.substring("EXCEPTION:".length()).trim(), null);
		}
		
		// Try to parse as JSON
		Object data = tryParseJsonObject(result);
		if(data instanceof JSONObject){
			JSONObject json = (JSONObject)data;
			if(json.has("isSuccess")){
				boolean isSuccess = json.optBoolean("isSuccess", false);
				String status = isSuccess ? "SUCCESS" : "FAILED";
				// statusMsg is used when present. Otherwise a default message matching the flag is
				// used.
				String message = json.optString("statusMsg",
						isSuccess ? "Operation completed successfully" : "Operation failed");
				return buildJsonResponse(status, message, json);
			}
		}
		
		return buildJsonResponse("SUCCESS",
				"Operation completed successfully", data);
	}
	
	/**
	 * Build standard JSON response
	 */
	private static String buildJsonResponse(String status, String message, Object data){
		JSONObject response = new JSONObject();
		// Status is always lower-case, so "SUCCESS" becomes "success", and a null status becomes
		// "failed".
		response.put("status", status == null ? "failed" : status.toLowerCase(Locale.ENGLISH));
		response.put("statusMsg", message == null ? "" : message);
		
		// Promote selected payload fields to top level
		if(data instanceof JSONObject){
			JSONObject payload = (JSONObject)data;
			for(String field : FwaConstants.RESPONSE_PROMOTE_FIELDS){
				if(payload.has(field)) response.put(field, payload.opt(field));
			}
		}
		
		return response.toString();
	}
	
	/**
	 * Try to parse value as JSON object, return raw value if parsing fails
	 */
	private static Object tryParseJsonObject(String value){
		// Only text starting with "{" is parsed. JSON arrays and unparsable objects come back as
		// the raw string.
		if(value != null && value.trim().startsWith("{")){
			try{
				return new JSONObject(value);
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " tryParseJsonObject: failed to parse JSON ("+e.getMessage()+"), returning raw value");
				// Return raw string on parse failure
			}
		}
		return value;
	}
	
	private static boolean isSuccessResponse(String result) {
		OpmOutcome outcome = parseOpmOutcome(result);
		return outcome.isJson() && !outcome.isDefiniteFailure();
	}
	

    /**
     * Reads the monitor id from the config map, trying the known key spellings in turn.
     *
     * @return the monitor id, or an empty string if none is present
     */
    private static String getMonitorIdFromConfig(Map<String, String> configMap) {
        // A null or empty map gives "" without any lookup, so callers must treat "" as "no monitor
        // id".
        if (configMap == null || configMap.isEmpty()) {
            return "";
        }
        // Keys are tried in a fixed order and the first non-empty value wins. If "monitorId" and
        // "monitor_id" are both set, "monitorId" is used. A key present with an empty value counts
        // as absent.
        String monitorId = configMap.getOrDefault("monitorId", "");
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monitorid", "");
        }
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monitor_id", "");
        }
        if (monitorId.isEmpty()) {
            monitorId = configMap.getOrDefault("monId", "");
        }
        return monitorId;
    }

    // ================================================================
    // manageRulesForReports
    // ================================================================

    /**
     * Manages rule inclusion/exclusion for reports.
     * Calls: fwarulemgmt/excludeRuleFromGenReport
     *
     * Params: type (add/delete), RuleList
     */
    public static Properties manageRulesForReports(Map<String, String> configMap) {
        try {
            String type = configMap.get("type");
            String ruleList = configMap.get("RuleList");

            // Both params are checked before any OPM call, so a missing one never reaches the
            // endpoint. Whitespace-only values count as missing.
            if (type == null || type.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: 'type' is missing");
                return parseFwaResponse(buildJsonResponse("FAILED", "'type' param is required (add/delete)", null));
            }
            if (ruleList == null || ruleList.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: 'RuleList' is missing");
                return parseFwaResponse(buildJsonResponse("FAILED", "'RuleList' param is required", null));
            }

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: called | type=" + type + " | RuleList=" + ruleList);
            }

            // Trimmed copies are sent to OPM; the log line above shows the values as received.
            Map<String, String> params = new HashMap<>();
            params.put("type", type.trim());
            params.put("RuleList", ruleList.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/excludeRuleFromGenReport", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            // Trigger partial DC for affected devices (extract rIds from RuleList)
            if ("SUCCESS".equals(prop.get("status"))) {
                // rIds come from the untrimmed RuleList. When none can be extracted, no partial DC
                // is triggered at all, even after a SUCCESS from OPM.
                Set<String> affectedRids = extractRidsFromRuleList(ruleList);
                if (!affectedRids.isEmpty()) {
                    triggerPartialDC("rules", affectedRids);
                }
            }

            return prop;
        } catch (Exception e) {
            // The exception message goes into the FAILED response, so callers get the cause
            // without reading the log.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " manageRulesForReports: Exception in manageRulesForReports: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    // ================================================================
    // generateFwaReport
    // ================================================================

    /**
     * Generates a new FWA report and triggers a partial data collection.
     * Each report type calls its OPM API with the device's rId.
     */
    public static Properties generateFwaReport(String monitorId, String reportName, String rId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // configMap is logged only through maskSensitiveData. Keep it that way if more
                // fields are added.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " generateFwaReport: called | monitorId=" + monitorId + " | reportName=" + reportName + " | rId=" + rId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // On-demand collection: just trigger the partial DC.
            if (configMap != null && "true".equalsIgnoreCase(configMap.get("collectOnly"))) {
                return collectReport(reportName, rId);
            }

            // rId is trimmed inside the handler without a null check. A null rId ends in the
            // handler's catch block and comes back as FAILED.
            if ("duplicateObjects".equalsIgnoreCase(reportName)) {
                // generateDupObjectDetails — uses "rid" (lowercase) param, no DEVICEID
                return handleGenerateDuplicateObjects(rId);
            }

            if ("ruleImpact".equalsIgnoreCase(reportName)) {
                // Only run the analysis when a ruleName is provided.
                if (configMap != null && configMap.get("ruleName") != null && !configMap.get("ruleName").trim().isEmpty()) {
                    return handleRuleImpactAnalysis(rId, configMap);
                }
                // No ruleName — collect the existing rule impact data.
                return collectReport(reportName, rId);
            }

            if ("riskReport".equalsIgnoreCase(reportName)) {
                // generateRiskyRulesData - uses "rid" + "isDeviceGroup"
                return handleGenerateRiskReport(rId);
            }

            if ("securityAudit".equalsIgnoreCase(reportName)) {
                // genCompRpt
                return handleGenerateSecurityAudit(rId);
            }

            if ("standardReport".equalsIgnoreCase(reportName)) {
                // Bulk: regenerate all widgets
                return handleGenerateStandardReport(rId);
            }

            // The prefix match ignores case, so "STANDARDREPORT_Foo_Bar" also takes this path. The
            // exact "standardReport" can never match here because it is one character shorter than
            // the prefix.
            if (reportName != null && reportName.regionMatches(true, 0, "standardReport_", 0, "standardReport_".length())) {
                // Granular: reportName format: "standardReport_<Widget_Name_With_Underscores>"
                String widgetName = resolveStandardReportWidget(reportName.substring("standardReport_".length()));
                // An unknown widget is rejected here, before any device lookup or OPM call.
                if (widgetName == null) {
                    return parseFwaResponse(buildJsonResponse("FAILED", "Unknown compliance widget in reportName '" + reportName + "'", null));
                }
                // Single targeted widget regeneration (not the bulk path).
                return handleGenerateStandardReportSingle(rId, widgetName);
            }

            // Unlike the other paths, this calls doPartialDC directly rather than through
            // triggerPartialDC or collectReport. A blank rId therefore leads to a call with an
            // empty set instead of a FAILED result.
            if ("dbvalues".equalsIgnoreCase(reportName)) {
                // Just trigger partial DC on demand
                return handleGenerateDbValues(rId);
            }

            // Default: just trigger partial DC
            return collectReport(reportName, rId);

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " generateFwaReport: Exception in generateFwaReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Triggers partial data collection of the given report for a device.
     */
    private static Properties collectReport(String reportName, String rId) {
        try {
            // The rId check comes before the report-type check, so a blank rId is reported even
            // for an unsupported report.
            if (rId == null || rId.trim().isEmpty()) {
                return parseFwaResponse(buildJsonResponse("FAILED",
                        "rId is required to collect report '" + reportName + "'", null));
            }
            if (!FwaDataCollector.isKnownReport(reportName)) {
                return parseFwaResponse(buildJsonResponse("FAILED",
                        "Report type '" + reportName + "' is not supported for collection", null));
            }

            Set<String> rIds = new HashSet<>();
            rIds.add(rId.trim());
            triggerPartialDC(reportName, rIds);

            // SUCCESS here means only that triggerPartialDC returned without throwing. No OPM call
            // is made on this path.
            Properties prop = new Properties();
            prop.put("status", "SUCCESS");
            prop.put("statusMsg", "Partial DC triggered for report '" + reportName + "' on rId " + rId.trim());
            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " collectReport: Exception in collectReport (" + reportName + "): " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }



    /**
     * Resolves the compliance widget name from the suffix after "standardReport_" in the
     * reportName. Underscores are turned back into spaces and the result is matched
     * case-insensitively against FwaConstants.STANDARD_REPORT_WIDGETS.
     *
     * @return The canonical widget name, or null if it's not a known compliance widget
     */
    private static String resolveStandardReportWidget(String suffix) {
        if (suffix == null || suffix.trim().isEmpty()) {
            return null;
        }
        // suffix is underscore-separated — convert back to the widget name style
        String candidate = suffix.trim().replace('_', ' ');
        for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
            if (widget.equalsIgnoreCase(candidate)) {
                // The spelling from STANDARD_REPORT_WIDGETS is returned, not the caller's casing,
                // so downstream calls get the canonical name.
                return widget;
            }
        }
        return null;
    }

    // ================================================================
    // deleteFwaReport
    // ================================================================

    /**
     * Deletes a generated FWA report and triggers a partial data collection.
     *
     * Only ruleImpact is supported: it calls the OPM delete endpoint and, on success,
     * triggers a partial DC so the updated state gets collected.
     */
    public static Properties deleteFwaReport(String monitorId, String reportName, String reportId, String rId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteFwaReport: called | monitorId=" + monitorId + " | reportName=" + reportName + " | reportId=" + reportId + " | rId=" + rId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // currently we only implement ruleImpact
            if ("ruleImpact".equalsIgnoreCase(reportName)) {
                return handleDeleteRuleImpact(rId, reportId, configMap);
            }

            // Other report types are not implemented
            return parseFwaResponse(buildJsonResponse("FAILED", "Delete for report type '" + reportName + "' is not yet implemented", null));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteFwaReport: Exception in deleteFwaReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Deletes a ruleImpact report by calling the OPM delete endpoint.
     * API: deleteOrUpdateRulePreImpactReportDetails with impactReportId=xxx
     */
    private static Properties handleDeleteRuleImpact(String rId, String reportId, Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: called | rId=" + rId + " | reportId=" + reportId + " | configMap=" + FwaUtil.maskSensitiveData(configMap));
            }

            // reportId is mandatory for the delete, while rId is optional and only scopes the
            // follow-up partial DC.
            if (reportId == null || reportId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: missing reportId for rId=" + rId);
                return parseFwaResponse(buildJsonResponse("FAILED", "Report id is required", null));
            }

            // { "impactReportId": reportId }
            Map<String, String> params = new HashMap<>();
            params.put("impactReportId", reportId.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/deleteOrUpdateRulePreImpactReportDetails", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: deleteOrUpdateRulePreImpactReportDetails result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            // Trigger partial DC so the deletion/empty state gets collected
            if ("SUCCESS".equals(prop.get("status"))) {
                // If rId is blank, triggerPartialDC is still called, with an empty set. This
                // differs from manageRulesForReports, which skips the call when the set is empty.
                Set<String> rIds = new HashSet<>();
                if (rId != null && !rId.trim().isEmpty()) {
                    rIds.add(rId.trim());
                }
                triggerPartialDC("ruleImpact", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleDeleteRuleImpact: Exception in handleDeleteRuleImpact: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    // ================================================================
    // Private helpers — Generate by report type
    // ================================================================

    /**
     * Triggers an on-demand partial DC of the FWA dbvalues report for the given rId.
     */
    private static Properties handleGenerateDbValues(String rId) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDbValues: called | rId=" + rId);
            }

            Set<String> rIds = new HashSet<>();
            if (rId != null && !rId.trim().isEmpty()) {
                rIds.add(rId.trim());
            }
            FwaDataCollector collector = new FwaDataCollector();
            collector.doPartialDC("dbvalues", rIds);

            return parseFwaResponse(buildJsonResponse("SUCCESS", "DB values partial DC triggered", null));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDbValues: Exception in handleGenerateDbValues: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Triggers a rule impact analysis for the given rule name.
     * API: getRuleImpactAnalysisReport (POST).
     */
    private static Properties handleRuleImpactAnalysis(String rId, Map<String, String> configMap) {
        try {
            // The config map is copied so the caller's map is not modified. Every config entry,
            // including ruleName and collectOnly, is forwarded to OPM as a param.
            Map<String, String> params = configMap != null ? new HashMap<>(configMap) : new HashMap<>();
            // An explicit DEVICEID in the config takes precedence over rId. rId fills it in only
            // when the key is absent.
            if (!params.containsKey("DEVICEID") && rId != null && !rId.trim().isEmpty()) {
                params.put("DEVICEID", rId.trim());
            }
            // Make sure protocolWithPortDetails is sent as a JSON array.
            ensureJsonArrayParam(params, "protocolWithPortDetails");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // Only key names are logged, so param values never reach the debug log.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: params: " + params.keySet());
            }

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/getRuleImpactAnalysisReport", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: getRuleImpactAnalysisReport result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                // The partial DC targets DEVICEID, not rId. The two differ when the config
                // supplied its own DEVICEID.
                String deviceId = params.getOrDefault("DEVICEID", "");
                if (!deviceId.isEmpty()) rIds.add(deviceId);
                triggerPartialDC("ruleImpact", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleRuleImpactAnalysis: Exception in handleRuleImpactAnalysis: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates duplicate objects detail report for the given rId.
     * API: fwarulemgmt/generateDupObjectDetails — body: { "rid": "xxx" }
     */
    private static Properties handleGenerateDuplicateObjects(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            // Each endpoint expects its own key spelling: "rid" here and in the risk report, "rID"
            // for genCompRpt, and "DEVICEID" for rule impact. Don't normalise them.
            params.put("rid", rId.trim());

            RestAPIClient client = new RestAPIClient(1, true);
            // API: fwarulemgmt/generateDupObjectDetails
            // Body params: rid
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/generateDupObjectDetails", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDuplicateObjects: generateDupObjectDetails result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("duplicateObjects", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateDuplicateObjects: Exception in handleGenerateDuplicateObjects: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates a risk report (Risky Rules Analysis) for the given rId.
     * API: fwarulemgmt/generateRiskyRulesData — body: { "rid": "xxx", "isDeviceGroup": "false" }
     */
    private static Properties handleGenerateRiskReport(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("rid", rId.trim());
            // Generating for a single device, not a device group
            params.put("isDeviceGroup", "false");

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwarulemgmt/generateRiskyRulesData", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateRiskReport: generateRiskyRulesData result: " + result);
            }

            Properties prop = parseFwaResponse(result);

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("riskReport", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateRiskReport: Exception in handleGenerateRiskReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates a Security Audit report for the given rId.
     * API: fwacompliance/genCompRpt — body: { "rID": "xxx", "fType": "auto", "isVdom": "false", "genCM": "true", "compRptType": "securityAudit" }
     * An empty response or a failure reported by OPM is treated as FAILED.
     */
    private static Properties handleGenerateSecurityAudit(String rId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("rID", rId.trim());
            params.put("fType", "auto");
            params.put("isVdom", "false");
            params.put("genCM", "true");
            params.put("compRptType", "securityAudit");

            RestAPIClient client = new RestAPIClient(1, true);
            String result = client.directQueryToOPM("/api/json/fwacompliance/genCompRpt", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                // Only the length is logged, not the body.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: genCompRpt (securityAudit) result length: " +
                        (result != null ? result.length() : 0));
            }

            // Status is derived here instead of through parseFwaResponse. An empty or blank body
            // is FAILED first. Otherwise only a definite failure from parseOpmOutcome is FAILED,
            // and any other body counts as SUCCESS.
            Properties prop = new Properties();
            OpmOutcome auditOutcome = parseOpmOutcome(result);
            if (result == null || result.trim().isEmpty()) {
                prop.put("status", "FAILED");
                prop.put("result", "Empty response from genCompRpt");
            } else if (auditOutcome.isDefiniteFailure()) {
                // OPM reported a failure, so don't report success.
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: genCompRpt (securityAudit) failed for rID=" + rId.trim() + " (errorCode=" + auditOutcome.getErrorCode() + ", message=" + auditOutcome.getMessage() + ")");
                prop.put("status", "FAILED");
                prop.put("result", result);
                // When OPM's failure carries no message, a fixed fallback text is used so
                // statusMsg is never empty.
                prop.put("statusMsg", auditOutcome.getMessage().isEmpty() ? "Security Audit generation failed" : auditOutcome.getMessage());
            } else {
                prop.put("status", "SUCCESS");
                prop.put("result", result);
                prop.put("statusMsg", "Security Audit report generated successfully.");
            }

            if ("SUCCESS".equals(prop.get("status"))) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("securityAudit", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateSecurityAudit: Exception in handleGenerateSecurityAudit: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Generates Standard Report (Compliance Report) for the given rId.
     * Regenerates every widget in FwaConstants.STANDARD_REPORT_WIDGETS for a single device
     * and triggers a partial DC when at least one widget succeeded.
     */
    private static Properties handleGenerateStandardReport(String rId) {
        try {
            // For this rId, get the device info (displayName, resourceName, deviceType)
            String[] deviceInfo = lookupDeviceInfo(rId);
            String displayName = deviceInfo[0];
            String resourceName = deviceInfo[1];
            String deviceType = deviceInfo[2];

            // Widget regeneration needs a device name, so skip it entirely when the
            // device info could not be resolved.
            if (displayName.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: device info could not be resolved " + "for rId=" + rId + ", so no widget can be regenerated. Skipping all " + FwaConstants.STANDARD_REPORT_WIDGETS.length + " widgets.");
                return parseFwaResponse(buildJsonResponse("FAILED", "Device info could not be resolved for rId " + rId + " - standard reports not regenerated", null));
            }

            // One client is shared across all widget calls, which run one after another in array
            // order.
            RestAPIClient client = new RestAPIClient(1, true);

            // track how many widgets regenerated successfully,
            int successCount = 0;

            // Regenerate each widget
            for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
                // A widget that returns false does not stop the loop. The remaining widgets are
                // still attempted.
                boolean success = regenerateSingleWidget(client, rId, widget, displayName, resourceName, deviceType);
                if (success) {
                    successCount++;
                }
            }

            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: standardReport regeneration complete: " +
                    successCount + "/" + FwaConstants.STANDARD_REPORT_WIDGETS.length + " succeeded");

            // Build response based on how many widgets regenerated (SUCCESS only if all succeeded)
            int totalWidgets = FwaConstants.STANDARD_REPORT_WIDGETS.length;
            Properties prop = new Properties();
            // For example, 5 of 5 gives SUCCESS "5/5", 3 of 5 gives WARNING "3/5", and 0 of 5
            // gives FAILED. If STANDARD_REPORT_WIDGETS were empty, 0 == 0 would report SUCCESS and
            // no partial DC would run.
            if (successCount == totalWidgets) {
                prop.put("status", "SUCCESS");
                prop.put("statusMsg", "Standard reports regenerated: " + successCount + "/" + totalWidgets);
            } else if (successCount > 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: only " + successCount + " of " + totalWidgets + " widgets regenerated for rId=" + rId);
                prop.put("status", "WARNING");
                prop.put("statusMsg", "Standard reports partially regenerated: " + successCount + "/" + totalWidgets);
            } else {
                prop.put("status", "FAILED");
                prop.put("statusMsg", "No standard reports regenerated successfully");
            }

            // Trigger partial DC to collect the new data
            if (successCount > 0) {
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                triggerPartialDC("standardReport", rIds);
            }

            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReport: Exception in handleGenerateStandardReport: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    /**
     * Regenerates ONLY the one widget identified by widgetName for the given rId,
     * instead of every compliance widget.
     */
    private static Properties handleGenerateStandardReportSingle(String rId, String widgetName) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReportSingle: called | rId=" + rId + " | widgetName=" + widgetName);
            }

            // Unlike the bulk path, this path has no blank-displayName check. The looked-up values
            // go straight to regenerateSingleWidget.
            String[] deviceInfo = lookupDeviceInfo(rId);
            RestAPIClient client = new RestAPIClient(1, true);
            boolean success = regenerateSingleWidget(client, rId, widgetName, deviceInfo[0], deviceInfo[1], deviceInfo[2]);

            Properties prop = new Properties();
            if (success) {
                prop.put("status", "SUCCESS");
                prop.put("statusMsg", "Standard report '" + widgetName + "' regenerated successfully");
                // Trigger partial DC to collect the regenerated data
                Set<String> rIds = new HashSet<>();
                rIds.add(rId.trim());
                // The partial DC is triggered only when the single widget succeeded. A failure
                // returns FAILED with nothing collected.
                triggerPartialDC("standardReport", rIds);
            } else {
                prop.put("status", "FAILED");
                prop.put("statusMsg", "Failed to regenerate standard report '" + widgetName + "'");
            }
            return prop;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " handleGenerateStandardReportSingle: Exception in handleGenerateStandardReportSingle: " + e.getMessage());
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }


    // Normalizes a param that must be a JSON array but may come in as a single object or as an array of stringified objects
    private static void ensureJsonArrayParam(Map<String, String> params, String key) {
        // Absent, null or blank values are left as they are.
        if (params == null || !params.containsKey(key)) return;
        String value = params.get(key);
        if (value == null || value.trim().isEmpty()) return;
        value = value.trim();
        try {
            // For example, ["{\"a\":1}", 5] becomes [{"a":1},5]. Strings not starting with "{" and
            // non-string values pass through unchanged.
            if (value.startsWith("[")) {
                JSONArray raw = new JSONArray(value);
                JSONArray normalized = new JSONArray();
                for (int i = 0; i < raw.length(); i++) {
                    Object element = raw.get(i);
                    if (element instanceof JSONObject) {
                        normalized.put(element);
                    } else if (element instanceof String) {
                        String elemStr = ((String) element).trim();
                        if (elemStr.startsWith("{")) {
                            normalized.put(new JSONObject(elemStr));
                        } else {
                            normalized.put(element);
                        }
                    } else {
                        normalized.put(element);
                    }
                }
                params.put(key, normalized.toString());
            } else if (value.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(value));
                params.put(key, arr.toString());
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " ensureJsonArrayParam: Exception in ensureJsonArrayParam for key=" + key + ": " + e.getMessage());
        }
    }

    // Runs a partial DC for the given report and rIds, logging any failure
    private static void triggerPartialDC(String reportName, Set<String> rIds) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " triggerPartialDC: Triggering partial DC (" + reportName + ") for rIds=" + rIds);
            }
            FwaDataCollector dataCollector = new FwaDataCollector();
            dataCollector.doPartialDC(reportName, rIds);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " triggerPartialDC: Exception in triggerPartialDC (" + reportName + "): " + e.getMessage());
        }
    }

    // Collects the non-empty "rid" values of a rule list, skipping entries that are not JSON objects
    private static Set<String> extractRidsFromRuleList(String ruleListStr) {
        Set<String> rids = new HashSet<String>();
        try {
            // Malformed JSON is logged and yields an empty set. Duplicate rids collapse into one
            // entry.
            JSONArray ruleList = new JSONArray(ruleListStr);
            for (int i = 0; i < ruleList.length(); i++) {
                JSONObject rule = ruleList.optJSONObject(i);
                if (rule == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractRidsFromRuleList: skipping non-object entry at index " + i + " of " + ruleList.length());
                    continue;
                }
                String rid = rule.optString("rid", "");
                if (!rid.isEmpty()) {
                    rids.add(rid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractRidsFromRuleList: Exception in extractRidsFromRuleList: " + e.getMessage());
        }
        return rids;
    }

    // Resolves display name, resource name and device type for the given rId from OPM's device list.
    // Returns empty values when the rId is missing, non-numeric or not found.
    private static String[] lookupDeviceInfo(String rId) {
        String displayName = "";
        String resourceName = "";
        String deviceType = "";
        if (rId == null || rId.trim().isEmpty()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " lookupDeviceInfo: called without an rId - returning empty device info");
            return new String[]{displayName, resourceName, deviceType};
        }
        int rIdInt;
        try {
            rIdInt = Integer.parseInt(rId.trim());
        } catch (NumberFormatException e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " lookupDeviceInfo: received a non-numeric rId : " + rId);
            return new String[]{displayName, resourceName, deviceType};
        }

        JSONArray devices = FwaUtil.listFWADevices();
        if (devices != null && devices.length() > 0) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device == null) continue;
                if (device.optInt("RESOURCEID", -1) == rIdInt) {
                    // DISPLAYNAME falls back to RESOURCENAME only when the key is absent or JSON
                    // null. A present but empty DISPLAYNAME stays empty.
                    displayName = device.optString("DISPLAYNAME", device.optString("RESOURCENAME", ""));
                    resourceName = device.optString("RESOURCENAME", "");
                    deviceType = device.optString("VENDOR_TYPE", "");
                    break;
                }
            }
        }
        // The order is always {displayName, resourceName, deviceType}, and callers index by
        // position.
        return new String[]{displayName, resourceName, deviceType};
    }

    // Regenerates a single FWA widget on OPM. Returns true only if the response
    // JSON contains the requested widget name as a key.
    private static boolean regenerateSingleWidget(RestAPIClient restClient, String rId, String widgetName, String displayName, String resourceName, String deviceType) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("reportName", widgetName);
            params.put("displayName", displayName);
            params.put("resourceName", resourceName);
            params.put("deviceType", deviceType);
            // The same rId is sent as both rID and reportID. A null rId fails in trim, and the
            // method then returns false.
            params.put("rID", rId.trim());
            params.put("reportID", rId.trim());

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/regenerate", params, "POST");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " regenerateSingleWidget: regenerate (" + widgetName + ") result: " + result);
            }
            return isStandardReportSuccess(result, widgetName);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " regenerateSingleWidget: Exception in regenerateSingleWidget (" + widgetName + "): " + e.getMessage());
            return false;
        }
    }

    private static boolean isStandardReportSuccess(String result, String widgetName) {
        // A null or blank response counts as failure without being parsed.
        if (result == null || result.trim().isEmpty()) return false;
        try {
            JSONObject responseObj = new JSONObject(result);
            // Only the presence of the widget name as a key counts; its value is not inspected.
            return responseObj.has(widgetName);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " isStandardReportSuccess: Exception parsing response for widget '" + widgetName + "' : " + e.getMessage());
            return false;
        }
    }

    // Parses an OPM-FWA JSON response into the standard { result, status, statusMsg } Properties
    // shape expected by the rest of the FWA action flow.
    private static Properties parseFwaResponse(String result) {
        Properties prop = new Properties();
        // "result" always holds the raw response text, or an empty string for null, so callers can
        // inspect it even when the status is FAILED.
        prop.put("result", result != null ? result : "");
        if (result == null || !result.trim().startsWith("{")) {
            prop.put("status", "FAILED");
            return prop;
        }

        try {
            JSONObject responseObj = new JSONObject(result);
            JSONObject errorObj = responseObj.optJSONObject("error");
            // An "error" object overrides everything else in the response, even a true
            // "isSuccess". The code is taken from "code", else "errorcode", else "UNKNOWN".
            if (errorObj != null) {
                String errorCode = errorObj.has("code") ? String.valueOf(errorObj.get("code")) : errorObj.optString("errorcode", "UNKNOWN");
                String errorMessage = errorObj.optString("message", "");
                prop.put("status", "FAILED");
                prop.put("statusMsg", errorMessage.isEmpty() ? "OPM error " + errorCode : errorMessage);
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseFwaResponse: OPM returned an error: code=" + errorCode + ", message=" + errorMessage);
                return prop;
            }

            boolean isSuccess;
            // The keys are checked in order: "isSuccess" wins over "status", which wins over
            // "result". A response with none of the three counts as FAILED. For example,
            // {"status":"Success","isSuccess":false} is FAILED.
            if (responseObj.has("isSuccess")) {
                isSuccess = responseObj.optBoolean("isSuccess", false);
            } else if (responseObj.has("status")) {
                isSuccess = "success".equalsIgnoreCase(responseObj.optString("status", ""));
            } else if (responseObj.has("result")) {
                isSuccess = "success".equalsIgnoreCase(responseObj.optString("result", ""));
            } else {
                isSuccess = false;
            }
            prop.put("status", isSuccess ? "SUCCESS" : "FAILED");

            // statusMsg is left unset when none of these keys is present, so read it with a
            // default.
            if (responseObj.has("statusMsg")) prop.put("statusMsg", responseObj.optString("statusMsg", ""));
            else if (responseObj.has("msg")) prop.put("statusMsg", responseObj.optString("msg", ""));
            else if (responseObj.has("message")) prop.put("statusMsg", responseObj.optString("message", ""));
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " parseFwaResponse: Exception in parseFwaResponse: " + e.getMessage());
            prop.put("status", "FAILED");
        }
        return prop;
    }

    public static Properties saveUserInput(Map<String, String> configMap) {
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: called with configMap: " + FwaUtil.maskSensitiveData(configMap));
            }

            String monitorId = configMap.get("monitorId");
            String lan = configMap.getOrDefault("lan", "");
            String wan = configMap.getOrDefault("wan", "");
            String pciZone = configMap.getOrDefault("pci_zone", "");
            String dmz = configMap.getOrDefault("dmz", "");
            String rId = configMap.get("rId");
            String serviceExcluded = configMap.getOrDefault("service_excluded", "");

            Properties prop = new Properties();
            // On these validation failures "result" carries a plain message rather than OPM JSON,
            // and no OPM call is made.
            if (monitorId == null || monitorId.trim().isEmpty()) {
                prop.put("result", "monitorId is required");
                prop.put("status", "FAILED");
                return prop;
            }
            if (rId == null || rId.trim().isEmpty()) {
                prop.put("result", "rId is required");
                prop.put("status", "FAILED");
                return prop;
            }

            // Resolve device info from OPM's current device list using rId
            String displayName = "";
            String resourceName = "";
            String deviceType = "";

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices != null && devices.length() > 0) {
                // The rId is parsed only when devices were returned. A non-numeric rId throws here
                // and ends in the FAILED response built by the catch block.
                int rIdInt = Integer.parseInt(rId);
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device == null) continue;
                    if (device.optInt("RESOURCEID", -1) == rIdInt) {
                        displayName = device.optString("DISPLAYNAME", device.optString("RESOURCENAME", ""));
                        resourceName = device.optString("RESOURCENAME", "");
                        deviceType = device.optString("VENDOR_TYPE", "");
                        break;
                    }
                }
            } else {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: No devices returned from listFWADevices for rId=" + rId);
            }

            // User input is sent as a flat string (not JSON): "LAN=..&DMZ=..&WAN=..&PCI Zone=..&Service Exclude=.."
            StringBuilder userInput = new StringBuilder();
            userInput.append("LAN=").append(lan);
            userInput.append("&DMZ=").append(dmz);
            userInput.append("&WAN=").append(wan);
            userInput.append("&PCI Zone=").append(pciZone);
            userInput.append("&Service Exclude=").append(serviceExcluded);

            // The device fields are empty strings when no device matched or the list was empty.
            // The save is still posted in that case.
            Map<String, String> apiParams = new HashMap<String, String>();
            apiParams.put("userInput", userInput.toString());
            apiParams.put("displayName", displayName);
            apiParams.put("resourceName", resourceName);
            apiParams.put("deviceType", deviceType);
            apiParams.put("rID", rId);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: posting with params: " + apiParams);
            }

            RestAPIClient restClient = new RestAPIClient(1, true);
            String result = restClient.directQueryToOPM("/api/json/fwacompliance/saveUserInput", apiParams, "POST");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: result: " + FwaUtil.maskSensitiveJson(result));
            }

            Properties parsedProp = parseFwaResponse(result);

            // Only trigger partial DC if save was truly successful.
            boolean isSuccess = "SUCCESS".equalsIgnoreCase(parsedProp.getProperty("status", "FAILED"));
            // A missing status is treated as FAILED, and the comparison ignores case.
            if (isSuccess) {
                Set<String> rIds = new HashSet<String>();
                rIds.add(rId);
                // Failures inside the partial DC are logged and swallowed, so they never change
                // the status returned to the caller.
                triggerPartialDC("networkDetails", rIds);
            } else {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: failed for rId=" + rId + ", skipping partial DC trigger");
            }

            return parsedProp;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " saveUserInput: Exception in saveUserInput: " + describeThrowable(e));
            // The exception path also goes through parseFwaResponse, so callers always get the
            // same result/status Properties shape.
            return parseFwaResponse(buildJsonResponse("FAILED", "Exception: " + e.getMessage(), null));
        }
    }

    public static String fetchRules(String rId) {
        try {
            // Every failure, including a missing device and an exception, returns null, so null
            // does not say which step failed.
            if (rId == null || rId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: rId is null or empty");
                return null;
            }

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: No devices found");
                return null;
            }

            int rIdInt = Integer.parseInt(rId.trim());
            int ddid = -1;
            int rid = -1;

            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optInt("RESOURCEID", -1) == rIdInt) {
                    ddid = d.optInt("DDID", -1);
                    rid = d.optInt("RESOURCEID", -1);
                    break;
                }
            }

            // A missing DDID reads as -1, so a device matched by RESOURCEID but lacking DDID is
            // reported as not found.
            if (ddid == -1 || rid == -1) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Device not found for rId=" + rId);
                return null;
            }

            // Fetch rules from OPM
            RestAPIClient restClient = new RestAPIClient(1, true);
            Map<String, String> params = new HashMap<String, String>();
            params.put("ddid", String.valueOf(ddid));
            params.put("rID", String.valueOf(rid));
            // Always requests non-VDOM rules.
            params.put("isVdom", "false");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: | URL: /api/json/fwacompliance/fetchRules | Params: " + params);
            }

            String result = restClient.directQueryToOPM("/api/json/fwacompliance/fetchRules", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: | Result: " + result);
            }

            // Schedules a one-time full DC 60s from now, giving OPM time to parse the fetched config
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Scheduling one-time full DC for device rId=" + rId + " in 60s, letting OPM parse the fetched config first");

            // The full DC is scheduled as soon as the OPM call returns, whether or not the
            // response reports success. A null or error result still gets a collection run, and
            // only an exception from the call itself skips it.
            FwaController.getScheduler().scheduleTask(new FwaDataCollector(rId), FwaConstants.FWA_DEVICE_DC_DELAY, 0L);

            return result;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " fetchRules: Exception in fetchRules: " + describeThrowable(e));
            return null;
        }
    }

    public static String refreshDeviceInfo(String rId) {
        try {
            if (rId == null || rId.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: rId is null or empty");
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "Device ID is required");
                return response.toString();
            }

            JSONArray devices = FwaUtil.listFWADevices();
            if (devices == null || devices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: No devices found");
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "No devices found");
                return response.toString();
            }

            // A non-numeric rId throws here and is reported through the catch block as an
            // "Exception: ..." message.
            int rIdInt = Integer.parseInt(rId.trim());
            int ddid = -1;
            int rid = -1;

            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optInt("RESOURCEID", -1) == rIdInt) {
                    ddid = d.optInt("DDID", -1);
                    rid = d.optInt("RESOURCEID", -1);
                    break;
                }
            }

            // The first device whose RESOURCEID matches is used. A match without DDID is treated
            // as not found.
            if (ddid == -1 || rid == -1) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: Device not found for rId=" + rId);
                JSONObject response = new JSONObject();
                response.put("status", "FAILED");
                response.put("message", "Device not found for rId=" + rId);
                return response.toString();
            }

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: | Triggering partial DC for rId=" + rId);
            }

            // Trigger partial DC to refresh device info on Probe
            Set<String> rIds = new HashSet<String>();
            rIds.add(rId);
            FwaDataCollector dataCollector = new FwaDataCollector();
            // This runs in the calling thread. Unlike triggerPartialDC, a failure here is not
            // swallowed: it turns the whole response into FAILED with the exception message.
            dataCollector.doPartialDC("deviceInfo", rIds);

            JSONObject response = new JSONObject();
            // Success is reported as lowercase "success", while every failure uses "FAILED", so
            // callers comparing the status should ignore case.
            response.put("status", "success");
            response.put("message", "Device info refresh triggered successfully");
            return response.toString();

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " refreshDeviceInfo: Exception in refreshDeviceInfo: " + describeThrowable(e));
            JSONObject response = new JSONObject();
            response.put("status", "FAILED");
            response.put("message", "Exception: " + e.getMessage());
            return response.toString();
        }
    }

    public static String deleteDevice(String resIdList) {
        try {
            if (resIdList == null || resIdList.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: resIdList is null or empty");
                return null;
            }

            RestAPIClient restClient = new RestAPIClient(1, true);
            Map<String, String> params = new HashMap<String, String>();
            // The list is passed on as one trimmed string with no format check. The raw OPM
            // response is returned, or null on blank input or an exception.
            params.put("resIdList", resIdList.trim());

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: | URL: /api/json/fwasettings/deleteFirewall | Params: " + params);
            }

            String result = restClient.directQueryToOPM("/api/json/fwasettings/deleteFirewall", params, "POST");

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: | Result: " + result);
            }

            return result;

        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " deleteDevice: Exception in deleteDevice: " + describeThrowable(e));
            return null;
        }
    }
}
