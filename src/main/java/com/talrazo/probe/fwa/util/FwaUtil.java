/*
 * Provides static helpers for FWA code: it masks sensitive JSON values before logging, recognises
 * FWA request types, turns date strings into epoch milliseconds, fetches the device list over
 * REST, zips collected report files and swaps brand names in text or JSON. Zipping is also how
 * per-run collection state is filled: groupDcFilesForZip records each .txt file it groups in
 * static concurrent maps keyed by rid. recordReportCollectedWithoutFile and recordReportStat add
 * to those maps, and the getters and clear methods read and reset them. A caller should clear the
 * maps for a rid before a run and zip before asking getMissedReports, or it will see stale or
 * missing entries.
 */
package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FwaUtil {

    private static final String LOGTEXT = FwaConstants.logPrefix("UTIL", "FwaUtil");
    /**
     * Log channel names passed as the first argument of each log call: the discovery one covers
     * masking, request-type and device-list paths, and the DC one covers zipping, deletion and
     * collection records.
     */
    private static final String FWA_LOG_CONST = "FWA_DISCOVERY_FLOW";
    private static final String FWA_DC_LOG_CONST = "FWA_DC_FLOW";

    /**
     * Formats are tried in array order and the first successful parse wins.
     * SimpleDateFormat.parse(String) may accept a leading part of the text, so a shorter pattern
     * placed earlier could silently drop the seconds. That is why each seconds-bearing form comes
     * before its shorter twin.
     */
    private static final String[] DATE_FORMATS = {
        "MMM dd, yyyy hh:mm:ss a",
        "MMM dd, yyyy hh:mm a",
        "MMM dd, yyyy HH:mm:ss",
        "MMM dd, yyyy HH:mm",
        "MMM d, yyyy hh:mm:ss a",
        "MMM d, yyyy hh:mm a",
        "MMM d, yyyy HH:mm:ss",
        "MMM d, yyyy HH:mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "dd-MM-yyyy HH:mm:ss",
        "dd-MM-yyyy HH:mm",
        "MM/dd/yyyy hh:mm:ss a",
        "MM/dd/yyyy hh:mm a",
        "dd/MM/yyyy HH:mm:ss"
    };

    // Trailing AM/PM, stripped before a second parse attempt.
    private static final Pattern TRAILING_AMPM = Pattern.compile("\\s+[AaPp][Mm]\\s*$");

    /**
     * Keys rewritten by convertTimeFieldsToTimestamp; they must match the JSON keys exactly,
     * including case.
     */
    private static final String[] TIME_FIELDS = {"lastUpdateOn","securityAuditTime","nextGenerationTime", "LastUpdatedTime"};
    
    // JSON keys whose values are always masked. Keys containing password/token/secret are
    // caught by the substring checks in isSensitiveLogKey.
    public static final Set<String> SENSITIVE_LOG_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("apiKey")));

    /**
     * Replacement text written in place of every sensitive value, whatever that value's type.
     */
    private static final String MASKED = "****";

    /**
     * True if a JSON key holds a sensitive value that must be masked in logs: an exact known key, or any
     * key containing password/token/secret.
     */
    public static boolean isSensitiveLogKey(String key) {
        if (key == null) return false;
        // Lower-casing with a fixed locale keeps the substring checks independent of the default
        // locale, so "PASSWORD" and "userPassword" both match.
        String k = key.toLowerCase(java.util.Locale.ENGLISH);
        // Keys ending in "prompt" are never masked.
        if (k.endsWith("prompt")) return false;
        if (k.contains("password") || k.contains("token") || k.contains("secret")) return true;
        // This lookup uses the original key, so it is case-sensitive: "apiKey" is masked but
        // "APIKEY" reaches here and returns false.
        return SENSITIVE_LOG_KEYS.contains(key);
    }

    // Upper-cased FWA_* request names found in NetworkConstants.WMSSUBCALLMAP, plus FWA_TESTCREDENTIAL.
    private static final Set<String> FWA_WMS_REQUEST_NAMES = buildFwaWmsRequestNames();

    /**
     * Runs once, when the class loads. The "FWA_" prefix test is case-sensitive, but stored names
     * are upper-cased, so lookups in isFwaWmsRequestType can ignore case.
     */
    private static Set<String> buildFwaWmsRequestNames() {
        java.util.Set<String> fwaTypes = new java.util.HashSet<String>();
        for (String key : com.talrazo.probe.network.datacollection.NetworkConstants.WMSSUBCALLMAP.keySet()) {
            if (key != null && key.startsWith("FWA_")) {
                fwaTypes.add(key.toUpperCase(java.util.Locale.ENGLISH));
            }
        }
        fwaTypes.add("FWA_TESTCREDENTIAL");
        return java.util.Collections.unmodifiableSet(fwaTypes);
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private FwaUtil() {
    }

    /**
     * Returns a masked string form of the map for logging. A null map gives "{}", and any failure
     * while masking gives "{masking-error}" so the caller still gets a loggable value.
     */
    public static String maskSensitiveData(Map<String, String> dataMap) {
        if (dataMap == null) {
            return "{}";
        }
        try {
            // Masks a copy, so the caller's map keeps its real values; setValue on the copy's
            // entries is allowed while iterating.
            Map<String, String> safeMap = new HashMap<String, String>(dataMap);
            for (Map.Entry<String, String> e : safeMap.entrySet()) {
                if (isSensitiveLogKey(e.getKey())) {
                    e.setValue(MASKED);
                }
            }
            return safeMap.toString();
        } catch (Exception e) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " maskSensitiveData: Exception masking map of size " + dataMap.size() + ": " + e.getMessage());
            return "{masking-error}";
        }
    }

    /**
     * Returns masked JSON text without touching the caller's object. Sensitive keys at any depth
     * are masked, and string values holding JSON are parsed and masked too. A null object gives
     * "{}" and a failure gives "{masking-error}".
     */
    public static String maskSensitiveData(JSONObject dataObj) {
        if (dataObj == null) {
            return "{}";
        }
        try {
            // Reparsing the serialised text yields a deep copy, so the masking below never changes
            // nested objects the caller still holds.
            JSONObject safeObj = new JSONObject(dataObj.toString());
            maskSensitiveDataRecursive(safeObj);
            return safeObj.toString();
        } catch (Exception e) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " maskSensitiveData: Exception masking JSONObject with " + dataObj.length() + " keys: " + e.getMessage());
            return "{masking-error}";
        }
    }

    /**
     * Works in place on an object that belongs to this class, key by key. A sensitive key loses
     * its whole value, even when that value is an object or array. Other values are walked into,
     * and string values that parse as JSON are swapped for their masked parsed form.
     */
    private static void maskSensitiveDataRecursive(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (isSensitiveLogKey(key)) {
                json.put(key, MASKED);
            } else if (value instanceof String) {
                // A non-empty string may hold embedded JSON; try to parse and mask it.
                String s = (String) value;
                if (s.trim().isEmpty()) {
                    continue;
                }
                String trimmed = s.trim();
                try {
                    // Example: {"body":"{\"token\":\"x\"}"} becomes {"body":{"token":"****"}}, so
                    // the output shows embedded JSON as a nested value, not as a quoted string.
                    JSONObject nestedObj = new JSONObject(trimmed);
                    maskSensitiveDataRecursive(nestedObj);
                    json.put(key, nestedObj);
                } catch (JSONException objectParseEx) {
                    try {
                        JSONArray nestedArr = new JSONArray(trimmed);
                        maskSensitiveDataRecursive(nestedArr);
                        json.put(key, nestedArr);
                    } catch (JSONException arrayParseEx) {
                        // Not embedded JSON just a plain string value, or malformed JSON.
                        // Leave the original value untouched in the copied JSON.
                    }
                }
            } else if (value instanceof JSONObject) {
                maskSensitiveDataRecursive((JSONObject) value);
            } else if (value instanceof JSONArray) {
                maskSensitiveDataRecursive((JSONArray) value);
            }
        }
    }

    /**
     * Array counterpart: elements have no keys, so nothing is masked at this level. It only walks
     * into nested objects and arrays, and into strings that parse as JSON, which are replaced at
     * the same index.
     */
    private static void maskSensitiveDataRecursive(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof String) {
                String s = (String) value;
                if (s.trim().isEmpty()) {
                    continue;
                }
                String trimmed = s.trim();
                try {
                    JSONObject nestedObj = new JSONObject(trimmed);
                    maskSensitiveDataRecursive(nestedObj);
                    array.put(i, nestedObj);
                } catch (JSONException objectParseEx) {
                    try {
                        JSONArray nestedArr = new JSONArray(trimmed);
                        maskSensitiveDataRecursive(nestedArr);
                        array.put(i, nestedArr);
                    } catch (JSONException arrayParseEx) {
                        // Not embedded JSON just a plain string value, or malformed JSON.
                        // Leave original value untouched.
                    }
                }
            } else if (value instanceof JSONObject) {
                maskSensitiveDataRecursive((JSONObject) value);
            } else if (value instanceof JSONArray) {
                maskSensitiveDataRecursive((JSONArray) value);
            }
        }
    }

    /**
     * Masks JSON given as text, for logging. Null, empty or blank input is returned as is. An
     * object is masked fully through maskSensitiveData. For a top-level array, only elements that
     * are objects are masked; strings and nested arrays in it are copied unchanged.
     */
    public static String maskSensitiveJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return json;
        }
        String trimmed = json.trim();
        // Try JSONObject first, then JSONArray. A non-JSON string fails both and is returned unchanged.
        try {
            return maskSensitiveData(new JSONObject(trimmed));
        } catch (Exception e) {
            try {
                JSONArray arr = new JSONArray(trimmed);
                JSONArray maskedArr = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    Object element = arr.get(i);
                    if (element instanceof JSONObject) {
                        // The masked text is parsed back into an object so the element goes into
                        // the new array as JSON, not as a quoted string.
                        maskedArr.put(new JSONObject(maskSensitiveData((JSONObject) element)));
                    } else {
                        maskedArr.put(element);
                    }
                }
                return maskedArr.toString();
            } catch (JSONException arrayParseEx) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log("FWA_DISCOVERY_FLOW",
                            LOGTEXT + " maskSensitiveJson: not JSON, returning as-is | objectParse=" + e.getMessage() + " | arrayParse=" + arrayParseEx.getMessage());
                }
                // Returns the untrimmed input, so text that is not JSON keeps its original
                // spacing.
                return json;
            }
        }
    }

    /**
     * True if the request type is one of the FWA request names.
     * <p>
     * Case-insensitive: the set holds upper-case names and the request type is upper-cased before lookup.
     */
    public static boolean isFwaWmsRequestType(String requestType) {
        if (requestType == null) {
            return false;
        }
        String trimmed = requestType.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // Example: " fwa_testcredential " is trimmed and upper-cased to FWA_TESTCREDENTIAL, which
        // buildFwaWmsRequestNames always adds, so the result is true.
        return FWA_WMS_REQUEST_NAMES.contains(trimmed.toUpperCase(java.util.Locale.ENGLISH));
    }

    /**
     * Returns the request type (REQUEST_NAME, or else 'key') present in the message body, or an empty
     * string if neither is present or the message is not a JSON object.
     */
    public static String extractWmsRequestType(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(message.trim());
            // REQUEST_NAME wins when both keys are present; "key" is read only when it is absent.
            if (obj.has("REQUEST_NAME")) {
                return obj.getString("REQUEST_NAME");
            }
            return obj.has("key") ? obj.getString("key") : "";
        } catch (Exception e) {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(FWA_LOG_CONST, LOGTEXT + " extractWmsRequestType: could not read request type: " + e.getMessage());
            }
            return "";
        }
    }

    /**
     * Turns a time value into epoch milliseconds, or -1 when it is null, blank, "-" or cannot be
     * read. Numeric text is tried first, then each entry of DATE_FORMATS in the system time zone.
     * Last, if the text ends in AM or PM, that suffix is removed and every format is tried again.
     */
    public static long parseTimestamp(String dateStr) {
        if (dateStr == null) {
            return -1L;
        }
        dateStr = dateStr.trim();
        if (dateStr.isEmpty() || "-".equals(dateStr)) {
            return -1L;
        }
        try {
            // Example: "1700000000" is above 1e9 but not 1e12, so it is taken as seconds and
            // returns 1700000000000. A value above 1e12 is already milliseconds. Numbers at or
            // below 1e9 fall through to the date formats, which normally fail and lead to -1.
            long val = Long.parseLong(dateStr);
            if (val > 1_000_000_000_000L) {
                return val;
            }
            if (val > 1_000_000_000L) {
                return val * 1000L;
            }
        } catch (NumberFormatException ignored) {
        }

        // Date text carries no zone, so every format is read in the zone NetworkObjectHolder
        // reports. The same text can give a different epoch when that zone changes.
        TimeZone opmTimeZone = NetworkObjectHolder.getSystemTimeZone();
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is built on each try because SimpleDateFormat keeps mutable
                // state and cannot be shared across threads.
                SimpleDateFormat sdf = new SimpleDateFormat(format, java.util.Locale.ENGLISH);
                // Strict parsing rejects out-of-range fields, such as hour 14 under an "hh"
                // pattern, so the loop moves on to the 24-hour patterns rather than rolling the
                // date over.
                sdf.setLenient(false);
                sdf.setTimeZone(opmTimeZone);
                return sdf.parse(dateStr).getTime();
            } catch (ParseException ignored) {
            }
        }

        // The second pass runs only when the pattern actually removed something; otherwise it
        // would just repeat the first pass.
        String stripped = TRAILING_AMPM.matcher(dateStr).replaceAll("").trim();
        if (!stripped.equals(dateStr)) {
            for (String format : DATE_FORMATS) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, java.util.Locale.ENGLISH);
                    sdf.setLenient(false);
                    sdf.setTimeZone(opmTimeZone);
                    return sdf.parse(stripped).getTime();
                } catch (ParseException ignored) {
                }
            }
        }
        return -1L;
    }

    /**
     * Converts every key in TIME_FIELDS that is present; absent keys are skipped, and the object
     * is changed in place.
     */
    public static void convertTimeFieldsToTimestamp(JSONObject json) {
        for (String field : TIME_FIELDS) {
            convertTimestampField(json, field);
        }
    }

    /**
     * Replaces one date value in place with epoch milliseconds. A numeric value is left as it is.
     * Blank or "-" becomes -1 with no log, while text that cannot be parsed is logged and also
     * becomes -1, so afterwards the field is always numeric when present.
     */
    public static void convertTimestampField(JSONObject json, String fieldName) {
        if (json == null || !json.has(fieldName)) {
            return;
        }
        Object value = json.opt(fieldName);
        if (value instanceof Number) {
            return;
        }
        // JSONObject.NULL turns into the text "null" here, which fails to parse and is written
        // back as -1.
        String dateStr = String.valueOf(value).trim();
        if (dateStr.isEmpty() || "-".equals(dateStr)) {
            json.put(fieldName, -1L);
            return;
        }
        // Removes a leading "on ", so "on Jan 5, 2024 10:30 AM" parses as "Jan 5, 2024 10:30 AM".
        if (dateStr.startsWith("on ")) {
            dateStr = dateStr.substring(3).trim();
        }
        long epoch = parseTimestamp(dateStr);
        if (epoch == -1L) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " convertTimestampField: failed to parse field '" + fieldName + "' value='" + dateStr + "'");
        }
        json.put(fieldName, epoch);
    }

    /**
     * Fetches the device list with a freshly built REST client.
     */
    public static JSONArray listFWADevices() {
    	RestAPIClient client = new RestAPIClient(1, true);
        return listFWADevices(client);
    }

    /**
     * Takes the client as a parameter so callers in the package can pass their own. It always
     * returns an array: the response's "gridData" array when present, or an empty array after an
     * empty response, a parse error or a request failure. Those failures are logged, not thrown.
     */
    static JSONArray listFWADevices(RestAPIClient client) {
        JSONArray devices = new JSONArray();
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(FWA_LOG_CONST, LOGTEXT + " listFWADevices: Fetching list of FWA Devices");
            }
            String apiPath = "/api/json/fwacompliance/listDC";
            // Sends a GET to the listDC path with no parameters; a null or empty reply leaves the
            // empty array in place.
            String result = client.directQueryToOPM(apiPath, new HashMap<>(), "GET");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(FWA_LOG_CONST, LOGTEXT + " listFWADevices: List FWA Devices Result: " + result);
            }
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.has("gridData")) {
                        devices = response.getJSONArray("gridData");
                    }
                } catch (Exception je) {
                    EUMLog.log(FWA_LOG_CONST, LOGTEXT + " listFWADevices: Exception parsing devices JSON: " + je.getMessage());
                }
            }
        } catch (Exception e) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " listFWADevices: Exception in listFWADevices: " + e.getMessage());
        }
        return devices;
    }

    /**
     * Zips the fwa_dc .txt files of a data collection folder, one zip per mode/rid group, and
     * optionally deletes the collection folder afterwards.
     *
     * @param collectionFolderPath Path to the collection folder
     * @param collectionTime       The data collection timestamp (used for zip naming)
     * @param deleteSourceFiles    Whether to delete the collection folder after zipping
     * @return Number of zip files created
     */
    public static int zipDataCollectionFiles(String collectionFolderPath, long collectionTime, boolean deleteSourceFiles) {
        // Success is the count of groups whose zip was made. When deleteSourceFiles is set, the
        // folder is removed whatever that count is, including when some zips failed.
        try {
            File collectionFolder = new File(collectionFolderPath);
            if (!collectionFolder.exists() || !collectionFolder.isDirectory()) {
                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Collection folder not found or not a directory: " + collectionFolderPath);
                return 0;
            }
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Starting zip process for folder: " + collectionFolderPath);
            }

            // Grouping also records each grouped file's rid and report name in the per-run maps,
            // so this call fills the state read later by getMissedReports and
            // getCollectedFileCount.
            Map<String, List<String>> groupedFiles = groupDcFilesForZip(collectionFolder);

            if (groupedFiles.isEmpty()) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: No .txt files found to zip");
                }
                return 0;
            }

            int zipsCreated = 0;
            int expectedZips = groupedFiles.size();
            for (Map.Entry<String, List<String>> entry : groupedFiles.entrySet()) {
                String groupKey = entry.getKey();
                List<String> files = entry.getValue();
                boolean success = createDcZipForGroup(groupKey, files, collectionTime);
                if (success) {
                    zipsCreated++;
                    if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                        EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Created zip for group: " + groupKey + " with " + files.size() + " file(s)");
                    }
                } else {
                    EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Failed to create zip for group: " + groupKey);
                }
            }

            if (deleteSourceFiles) {
                File sourceCollectionFolder = new File(collectionFolderPath);
                try {
                    // Waits briefly before deleting. If interrupted it skips the rest of the wait
                    // and sets the interrupt flag again, so callers higher up can still see it.
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                if (deleteDirectoryRecursively(sourceCollectionFolder)) {
                    if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                        EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Deleted collection folder after zipping: " + collectionFolderPath);
                    }
                } else {
                    EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Failed to delete collection folder: " + collectionFolderPath + " | Remaining files may need manual cleanup");
                }
            }

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Zip process complete. Created " + zipsCreated + " zip file(s)");
            }
            return zipsCreated;

        } catch (Exception e) {
            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " zipDataCollectionFiles: Exception in zipDataCollectionFiles: " + e.getMessage());
            return 0;
        }
    }

    // Report names collected per rid, filled by recordCollectedReport and recordReportCollectedWithoutFile.

    private static final Map<String, java.util.Set<String>> LAST_RUN_REPORTS_BY_RID =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Number of written .txt files per rid in the current run. Each page file adds one, so a
     * report saved as three pages adds 3; reports counted without a file add nothing.
     */
    private static final Map<String, Integer> LAST_RUN_FILES_BY_RID =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** One report run's row/page totals + outcome. */
    public static final class ReportStat {
        public final long rows;          // rows actually received
        public final long totalRecords;  // total the report says exist, or negative when unknown
        public final int pages;          // pages fetched
        public final String status;      // outcome of the run
        public ReportStat(long rows, long totalRecords, int pages, String status) {
            this.rows = rows;
            this.totalRecords = totalRecords;
            this.pages = pages;
            this.status = status;
        }
        /**
         * Example: rows 50, totalRecords 120, pages 3 and status "OK" print as "rows=50/120
         * pages=3 OK". With totalRecords -1 the "/120" part is left out.
         */
        @Override
        public String toString() {
            return "rows=" + rows + (totalRecords >= 0 ? "/" + totalRecords : "")
                    + " pages=" + pages + " " + status;
        }
    }

    /**
     * Reports that counted as collected without a file being written, per rid.
     */
    private static final Map<String, java.util.Set<String>> LAST_RUN_EMPTY_ANSWER_BY_RID =
            new java.util.concurrent.ConcurrentHashMap<String, java.util.Set<String>>();

    /** @return a copy of the reports that answered empty for this device */
    public static java.util.Set<String> getEmptyAnswerReports(String rid) {
        // A null rid or a rid with no entries gives an empty set. Otherwise the result is a new
        // set, so later recording does not change what the caller holds.
        java.util.Set<String> empties = rid == null ? null : LAST_RUN_EMPTY_ANSWER_BY_RID.get(rid);
        return empties == null
                ? java.util.Collections.<String>emptySet()
                : new java.util.LinkedHashSet<String>(empties);
    }

    /**
     * Per-report row/page stats, keyed by rid and then by report name.
     * @see #recordReportStat
     * @see #getReportStats
     */
    private static final Map<String, Map<String, ReportStat>> LAST_RUN_REPORT_STATS_BY_RID =
            new java.util.concurrent.ConcurrentHashMap<String, Map<String, ReportStat>>();

    /**
     * Records one report's row/page stats for the current collection run.
     * @param rid target device
     * @param reportName exact report name
     * @param rows rows actually received
     * @param totalRecords total the report says exist, or -1 unknown
     * @param pages pages fetched
     * @param status outcome of the run
     */
    public static void recordReportStat(String rid, String reportName, long rows, long totalRecords,
                                        int pages, String status) {
        // A null or blank rid or report name is ignored without a log.
        if (rid == null || rid.trim().isEmpty() || reportName == null || reportName.trim().isEmpty()) {
            return;
        }
        // The inner map is created on first use per rid. A second stat for the same report name
        // replaces the first, so only the latest one is kept.
        LAST_RUN_REPORT_STATS_BY_RID
                .computeIfAbsent(rid, k -> new java.util.concurrent.ConcurrentHashMap<String, ReportStat>())
                .put(reportName, new ReportStat(rows, totalRecords, pages, status));
    }

    /**
     * @return a copy of this run's per-report stats for a device; an empty map when none were
     *         recorded.
     */
    public static Map<String, ReportStat> getReportStats(String rid) {
        // The copy is shallow: ReportStat objects are immutable, so sharing them with the caller
        // is harmless.
        Map<String, ReportStat> stats = rid == null ? null : LAST_RUN_REPORT_STATS_BY_RID.get(rid);
        return stats == null
                ? Collections.<String, ReportStat>emptyMap()
                : new LinkedHashMap<String, ReportStat>(stats);
    }

    // File names look like:
    //   fwa_dc_<mode>_<rid>_<reportName>_<pageNo>_<collectionTime>.txt

    private static void recordCollectedReport(String fileName) {
        // Splits the name on underscores. Index 3 is the rid and index 4 is the report name, so a
        // report name with an underscore is recorded only up to its first underscore. Example:
        // "fwa_dc_full_17_rules_2_1700000000000.txt" records report "rules" for rid "17" and adds
        // one to that rid's file count.
        try {
            // Removes the 4-character ".txt" suffix; callers pass only names that passed the .txt
            // filter.
            String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
            String[] parts = nameWithoutExt.split("_");
            if (parts.length >= 5) {
                String rid = parts[3];
                String reportName = parts[4];
                LAST_RUN_REPORTS_BY_RID
                        .computeIfAbsent(rid, k -> java.util.concurrent.ConcurrentHashMap.<String>newKeySet())
                        .add(reportName);
                LAST_RUN_FILES_BY_RID.merge(rid, 1, Integer::sum);
            }
        } catch (Exception e) {
            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " recordCollectedReport: could not read the report out of '"
                    + fileName + "' : " + e.getMessage());
        }
    }

    /**
     * Marks a report as collected for a rid even though no file was written. It applies only to
     * names in FwaConstants.FWA_RETRYABLE_REPORTS, matched exactly. Such a report is not listed by
     * getMissedReports and is listed by getEmptyAnswerReports.
     */
    public static void recordReportCollectedWithoutFile(String rid, String reportName) {
        if (rid == null || rid.trim().isEmpty() || reportName == null || reportName.trim().isEmpty()) {
            return;
        }
        // Only retryable reports can count as collected without a file.
        if (!FwaConstants.FWA_RETRYABLE_REPORTS.contains(reportName)) {
            return;
        }
        // Concurrent key sets let zip grouping and these calls add names for the same rid without
        // extra locking.
        LAST_RUN_REPORTS_BY_RID
                .computeIfAbsent(rid, k -> java.util.concurrent.ConcurrentHashMap.<String>newKeySet())
                .add(reportName);
        // LAST_RUN_FILES_BY_RID is left alone: it counts written .txt files only.
        
        LAST_RUN_EMPTY_ANSWER_BY_RID.computeIfAbsent(rid, k -> java.util.concurrent.ConcurrentHashMap.<String>newKeySet()).add(reportName);

        EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " recordReportCollectedWithoutFile: rid=" + rid
                + " report=" + reportName + " - OPM answered with nothing to write, so it counts as collected rather than missed (no file, no retry)");
    }

    /**
     * Only the outer map is copied; each value is the same live set this class keeps adding to and
     * clears.
     */
    public static Map<String, java.util.Set<String>> getCollectedReportsByRid() {
        return new LinkedHashMap<String, java.util.Set<String>>(LAST_RUN_REPORTS_BY_RID);
    }

    /**
     * Returns 0 for a null rid or a rid with no written files.
     */
    public static int getCollectedFileCount(String rid) {
        Integer count = rid == null ? null : LAST_RUN_FILES_BY_RID.get(rid);
        return count == null ? 0 : count.intValue();
    }

    /**
     * Resets every per-run map for one rid. Calling it before a new run keeps reports from an
     * earlier run from counting as collected.
     */
    public static void clearCollectedReports(String rid) {
        if (rid != null) {
            LAST_RUN_REPORTS_BY_RID.remove(rid);
            LAST_RUN_FILES_BY_RID.remove(rid);
            LAST_RUN_REPORT_STATS_BY_RID.remove(rid);
            LAST_RUN_EMPTY_ANSWER_BY_RID.remove(rid);
        }
    }

    /**
     * Resets every per-run map for all rids at once.
     */
    public static void clearAllCollectedReports() {
        LAST_RUN_REPORTS_BY_RID.clear();
        LAST_RUN_FILES_BY_RID.clear();
        LAST_RUN_EMPTY_ANSWER_BY_RID.clear();
        LAST_RUN_REPORT_STATS_BY_RID.clear();
    }

    /**
     * Returns the expected names not recorded for the rid, in the order expectedReports iterates.
     * The comparison ignores case. With no entry for the rid, every expected report is missed;
     * with a null rid or empty expectations, the result is empty.
     */
    public static java.util.Set<String> getMissedReports(String rid, java.util.Set<String> expectedReports) {
        java.util.Set<String> missed = new java.util.LinkedHashSet<String>();
        if (rid == null || expectedReports == null || expectedReports.isEmpty()) {
            return missed;
        }
        java.util.Set<String> collected = LAST_RUN_REPORTS_BY_RID.get(rid);
        for (String expected : expectedReports) {
            if (!containsIgnoreCase(collected, expected)) {
                missed.add(expected);
            }
        }
        return missed;
    }

    /**
     * Linear scan, since the stored names keep their original case. A null set counts as
     * containing nothing.
     */
    private static boolean containsIgnoreCase(java.util.Set<String> reports, String name) {
        if (reports == null) {
            return false;
        }
        for (String r : reports) {
            if (name.equalsIgnoreCase(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the absolute paths of matching files, grouped by mode and rid key, in the order
     * listFiles returns them. A null from listFiles, which happens on an I/O error, gives no
     * groups.
     */
    private static Map<String, List<String>> groupDcFilesForZip(File collectionFolder) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // The filter checks "fwa_dc" without a trailing underscore, so a name such as
        // "fwa_dcx_a_b.txt" passes here but is rejected by extractGroupKey.
        File[] files = collectionFolder.listFiles((dir, name) -> {
            return name.startsWith("fwa_dc") && name.endsWith(".txt");
        });
        if (files == null) {
            return groups;
        }
        for (File file : files) {
            String fileName = file.getName();
            String groupKey = extractGroupKey(fileName);
            if (groupKey != null) {
                groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(file.getAbsolutePath());
                // Remember which report this .txt holds for its rid.
                recordCollectedReport(fileName);
            } else {
                // Files without a usable key all share this group and, unlike keyed files, are not
                // recorded as collected reports.
                String fallbackKey = "dc_files";
                groups.computeIfAbsent(fallbackKey, k -> new ArrayList<>()).add(file.getAbsolutePath());
            }
        }
        return groups;
    }

    /**
     * Returns "<mode>_<rid>" for names whose first two underscore parts are "fwa" and "dc" and
     * that have at least four parts; otherwise null.
     */
    private static String extractGroupKey(String fileName) {

    	try {
            // fwa_dc_<mode>_<rid>_... .txt → <mode>_<rid>
            String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
            String[] parts = nameWithoutExt.split("_");
            // Example: "fwa_dc_full_17_rules_2_1700000000000" gives mode "full" and rid "17", so
            // the key is "full_17".
            if (parts.length >= 4 && "fwa".equals(parts[0]) && "dc".equals(parts[1])) {
                String mode = parts[2];
                String rid = parts[3];
                return mode + "_" + rid;
            }
        } catch (Exception e) {
    		EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " extractGroupKey: could not derive group key from '" 
                + fileName + "', falling back to default grouping: " + e.getMessage());
        }
        return null;  // caller falls back to the default group
    }

    /**
     * Returns whether the FWA uploader config reported the zip as made. Any exception is logged
     * and counts as failure.
     */
    private static boolean createDcZipForGroup(String groupKey, List<String> files, long collectionTime) {
        try {
            String logPrefix = "[FWA DC Zip] Group: " + groupKey;
            String infix = groupKey;  // the group key is the zip infix
            // The group key is the name infix, and the collection time is passed for both time
            // arguments. A copy of the list is handed over so the caller's list cannot be changed
            // by the uploader.
            boolean zipCreated = FileUploaderConfig.FWA.makeZipFile(
                new ArrayList<>(files),
                infix,
                collectionTime,
                collectionTime,
                FWA_DC_LOG_CONST,
                logPrefix
            );
            // The zip name in this log line is put together here from the configured prefix, group
            // key and collection time.
            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " dcZip: " + (zipCreated ? "created" : "FAILED")
                + " | zip=" + FileUploaderConfig.FWA.getFilePrefix() + "_" + groupKey + "_" + collectionTime + ".zip"
                + " | group=" + groupKey + " | files=" + files.size()
                + " | collectionTime=" + collectionTime);
            return zipCreated;
        } catch (Exception e) {
            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " createDcZipForGroup: Exception creating zip for group '" + groupKey + "': " + e.getMessage());
            return false;
        }
    }

    /**
     * True only for an existing directory holding at least one entry whose name ends in ".txt".
     */
    private static boolean hasTxtFiles(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        File[] txtFiles = dir.listFiles((d, name) -> name.endsWith(".txt"));
        return txtFiles != null && txtFiles.length > 0;
    }

    /**
     * Returns true when the directory is gone, including when it was null or never existed. Delete
     * passes run in this order: all children, with recursion into subdirectories; a retry for
     * leftover plain files; the directory itself. If the directory still will not delete,
     * leftovers are logged with sizes, leftover files are retried or marked to be deleted on exit,
     * and the directory is tried once more.
     */
    private static boolean deleteDirectoryRecursively(File dir) {
    	try {
            if (dir == null || !dir.exists()) {
                return true;
            }
            // Pre-delete all children recursively
            File[] children = dir.listFiles();
            // Failures here are only logged; the later passes and the final directory delete
            // decide the result.
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (!deleteDirectoryRecursively(child)) {
                            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Failed to delete subdirectory: " + child.getAbsolutePath());
                        }
                    } else {
                        if (!child.delete()) {
                            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Failed to delete file: " + child.getAbsolutePath() + " | Size: " + child.length() + " bytes");
                        }
                    }
                }
            }

            // Verify all children deleted
            children = dir.listFiles();
            // This retry touches plain files only; a subdirectory that failed above stays, which
            // leaves the directory non-empty.
            if (children != null && children.length > 0) {
                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Retrying deletion of " + children.length + " remaining files in: " + dir.getAbsolutePath());
                for (File child : children) {
                    if (!child.isDirectory()) {
                        if (!child.delete()) {
                            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Retry failed to delete file: " + child.getAbsolutePath());
                        }
                    }
                }
            }

            // Now try to delete the directory
            if (dir.delete()) {
                return true;
            }

            // File.delete on a directory fails while it still has entries, so the leftover names
            // are logged first for manual cleanup.
            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Failed to delete directory: " + dir.getAbsolutePath());
            File[] remaining = dir.listFiles();
            if (remaining != null && remaining.length > 0) {
                StringBuilder remainingFiles = new StringBuilder();
                for (File f : remaining) {
                    if (remainingFiles.length() > 0) remainingFiles.append(", ");
                    remainingFiles.append(f.getName())
                        .append("(").append(f.isDirectory() ? "dir" : "file").append(", ")
                        .append(f.length()).append("B)");
                }
                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Remaining contents: " + remainingFiles.toString());

                // Try to clean up remaining files
                for (File f : remaining) {
                    if (!f.isDirectory()) {
                        try {
                            if (f.delete()) {
                                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Cleaned up remaining file: " + f.getName());
                            } else if (f.exists()) {
                                // Deletion on exit happens only when the JVM shuts down normally,
                                // so this run still returns false for the directory.
                                f.deleteOnExit();
                                EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Marked for deletion on exit: " + f.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Exception cleaning up: " + f.getAbsolutePath() + " | " + e.getMessage());
                        }
                    }
                }

                // The last attempt is made only when leftovers were found; an empty directory that
                // still will not delete returns false.
                if (dir.delete()) {
                    return true;
                }
            }
            return false;

        } catch (Exception e) {
        	EUMLog.log(FWA_DC_LOG_CONST, LOGTEXT + " deleteDirectoryRecursively: Exception deleting folder: " + dir + " | " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches the brand spellings in the pattern, ignoring case, including forms with whitespace
     * between words. The short form matches only as a whole word, so it is not replaced inside
     * longer words.
     */
    private static final Pattern BRAND_PATTERN = Pattern.compile(
            "ManageEngine|Manage\\s+Engine|OpManager|Op\\s+Manager|\\bOPM\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Holds the rewritten text and a label naming the path taken: NullInput, JSONObject,
     * JSONArray, String or FallbackOriginal.
     */
    public static final class BrandSanitizeResult {
        private final String sanitizedText;
        private final String selectedType;

        public BrandSanitizeResult(String sanitizedText, String selectedType) {
            this.sanitizedText = sanitizedText;
            this.selectedType = selectedType;
        }

        public String getSanitizedText() {
            return sanitizedText;
        }

        public String getSelectedType() {
            return selectedType;
        }
    }

    /**
     * Rewrites string values in place at any depth, replacing each brand match with the fixed
     * replacement name. Keys are never changed, and a null object is ignored.
     */
    public static void sanitizeBrandNames(JSONObject json) {
        if (json == null) {
            return;
        }
        for (String key : json.keySet()) {
            Object value = json.opt(key);
            if (value instanceof String) {
                String replaced = BRAND_PATTERN.matcher((String) value).replaceAll("Site24x7");
                // Writes back only when something changed, leaving unchanged values untouched.
                if (!replaced.equals(value)) {
                    json.put(key, replaced);
                }
            } else if (value instanceof JSONObject) {
                sanitizeBrandNames((JSONObject) value);
            } else if (value instanceof JSONArray) {
                sanitizeBrandNames((JSONArray) value);
            }
        }
    }

    /**
     * Array counterpart: replaces matching string elements at the same index and walks into nested
     * objects and arrays.
     */
    public static void sanitizeBrandNames(JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof String) {
                String replaced = BRAND_PATTERN.matcher((String) value).replaceAll("Site24x7");
                if (!replaced.equals(value)) {
                    array.put(i, replaced);
                }
            } else if (value instanceof JSONObject) {
                sanitizeBrandNames((JSONObject) value);
            } else if (value instanceof JSONArray) {
                sanitizeBrandNames((JSONArray) value);
            }
        }
    }

    /**
     * Returns only the text; for a null input that text is null.
     */
    public static String sanitizeBrandNames(String text) {
        return sanitizeBrandNamesWithType(text).getSanitizedText();
    }

    /**
     * Picks a path from the first non-space character: "{" parses as an object and "[" as an
     * array, and both are rewritten then serialised with toString, so the original spacing is not
     * kept. Any other text gets a plain regex replacement on the untrimmed input.
     */
    public static BrandSanitizeResult sanitizeBrandNamesWithType(String text) {
    	if (text == null) {
    	    return new BrandSanitizeResult(null, "NullInput");
    	}
    	String trimmed = text.trim();
    	try {
    	    if (trimmed.startsWith("{")) {
    	        JSONObject json = new JSONObject(trimmed);
    	        sanitizeBrandNames(json);
    	        return new BrandSanitizeResult(json.toString(), "JSONObject");
    	    }
    	    if (trimmed.startsWith("[")) {
    	        JSONArray array = new JSONArray(trimmed);
    	        sanitizeBrandNames(array);
    	        return new BrandSanitizeResult(array.toString(), "JSONArray");
    	    }
    	    // Example: "Hello" contains no brand match and comes back unchanged with type
    	    // "String".
    	    return new BrandSanitizeResult(BRAND_PATTERN.matcher(text).replaceAll("Site24x7"), "String");
    	} catch (Exception e) {
    	    EUMLog.log(FWA_LOG_CONST, LOGTEXT + " sanitizeBrandNamesWithType: sanitization failed for input of length "
    	            + (text == null ? 0 : text.length()) + ", returning original: " + e.getMessage());
    	    // Text that looks like JSON but fails to parse ends here and is returned unchanged,
    	    // without any brand replacement.
    	    return new BrandSanitizeResult(text, "FallbackOriginal");
    	}
    }
}
