package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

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

}
