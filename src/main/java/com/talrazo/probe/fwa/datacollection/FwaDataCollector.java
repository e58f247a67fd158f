package com.talrazo.probe.fwa.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.fwa.util.FwaConstants;
import com.talrazo.probe.fwa.util.FwaUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects FWA reports from OPM.
 *
 * - Queries all modules
 * - Stores each module output in a separate file
 * - Persists to FWA_REPORT_FOLDER with brand name replacement
 * - Zips each collection folder after data collection completes
 */
public class FwaDataCollector implements Runnable {
	
    /**
     * Prefix put in front of every log message from this class; LOG_CONST is the log stream name
     * handed to EUMLog.log on every call.
     */
    private static final String LOGTEXT = FwaConstants.logPrefix("DC", "FwaDataCollector");
	
    private static final String LOG_CONST = "FWA_DC_FLOW";

    /**
     * Sent as the "rows" parameter on every paginated request, and used by
     * fetchPolicyOverviewForRbbName to derive its "pages" figure: a count of 12001 gives
     * ceil(12001 / 5000) = 3 pages.
     */
    private static final int DEFAULT_ROWS_PER_PAGE = 5000;
    /**
     * Hard stop for one pagination stream: at 5000 rows a page, the cap allows up to 2,500,000
     * rows before executePagination aborts and records the stream as "pageCapped".
     */
    private static final int MAX_PAGES_PER_STREAM = 500;
    /**
     * Largest number of ids placed in one SQL "in (...)" list by executeBatchedQuery; 2500 ids,
     * for example, become three queries of 1000, 1000 and 500 ids.
     */
    private static final int BATCH_SIZE_FOR_DB_QUERIES = 1000;
    /**
     * Device key used for profiling entries that belong to no single device, such as database
     * queries and the device list fetch.
     */
    private static final String PROFILE_COMMON = "common";
    /**
     * Whichever of run, doDataCollection or doPartialDC first finds this empty creates the
     * profiler and alone logs and removes it; nested calls on the same thread reuse it, so a
     * scheduled run, including its status-only partial DC, produces one profile summary.
     */
    private static final ThreadLocal<RunProfiler> ACTIVE_PROFILER = new ThreadLocal<>();
    /**
     * Set to "full" or "partial" at the start of doDataCollection and doPartialDC and removed in
     * their finally blocks; writeReportDataFile reads it on the same thread to put the mode into
     * each file name.
     */
    private static final ThreadLocal<String> ACTIVE_DC_MODE = new ThreadLocal<>();
    private static final String DC_MODE_FULL = "full";
    private static final String DC_MODE_PARTIAL = "partial";

    /**
     * Per-run timing and failure counters; it uses plain HashMaps because each instance is reached
     * only through the thread-local ACTIVE_PROFILER, so only one thread writes to it.
     */
    private static final class RunProfiler {
        /**
         * Number of entries printed by slowest and topCounts before the rest are cut off.
         */
        private static final int TOP_N = 3;

        private final long startedAt;
        private final String runLabel;

        /**
         * Running totals across every call in the run; method timings have no total because nested
         * methods would be counted more than once.
         */
        private long totalApiTimeMs;
        private long totalWriteTimeMs;
        private int apiFailures;
        private int writeFailures;
        private int methodFailures;

        /**
         * Replaced as a whole by setCollectedDeviceIds each time a phase reaches its device list,
         * so the summary shows the last phase's devices.
         */
        private List<String> collectedDeviceIds = new ArrayList<>();

        /**
         * Time and failure tallies keyed by device, API, report or method name; all are filled
         * through addTo, so blank keys never appear in the summary.
         */
        private final Map<String, Long> apiMsByDevice = new HashMap<>();
        private final Map<String, Long> apiMsByKey = new HashMap<>();
        private final Map<String, Long> writeMsByDevice = new HashMap<>();
        private final Map<String, Long> writeMsByReport = new HashMap<>();
        private final Map<String, Long> methodMsByDevice = new HashMap<>();
        private final Map<String, Long> methodMsByName = new HashMap<>();
        private final Map<String, Long> methodFailsByName = new HashMap<>();

        /**
         * A null or blank label becomes "run", so the summary lines always carry a label;
         * startedAt anchors totalMs in logSummary.
         */
        private RunProfiler(String runLabel) {
            this.startedAt = System.currentTimeMillis();
            this.runLabel = runLabel == null || runLabel.trim().isEmpty() ? "run" : runLabel.trim();
        }

        /**
         * Negative elapsed values, which a clock moving backwards could produce, are clamped to
         * zero so the totals never shrink; a failure is counted even when the device key is blank
         * and skipped by addTo.
         */
        private void recordApi(String apiKey, String deviceId, long elapsedMs, boolean success) {
            long safeElapsed = Math.max(0, elapsedMs);
            totalApiTimeMs += safeElapsed;
            addTo(apiMsByDevice, deviceId, safeElapsed);
            addTo(apiMsByKey, apiKey, safeElapsed);
            if (!success) {
                apiFailures++;
            }
        }

        /**
         * Same clamping as recordApi, but tallied per device and per report name, feeding the
         * "slowest write devices" and "slowest reports" lines.
         */
        private void recordWrite(String deviceId, String reportName, long elapsedMs, boolean success) {
            long safeElapsed = Math.max(0, elapsedMs);
            totalWriteTimeMs += safeElapsed;
            addTo(writeMsByDevice, deviceId, safeElapsed);
            addTo(writeMsByReport, reportName, safeElapsed);
            if (!success) {
                writeFailures++;
            }
        }

        /**
         * Failures here are counted twice: in the overall methodFailures figure and per method
         * name in methodFailsByName, which topCounts later prints.
         */
        private void recordMethod(String deviceId, String methodName, long elapsedMs, boolean success) {
            long safeElapsed = Math.max(0, elapsedMs);
            addTo(methodMsByDevice, deviceId, safeElapsed);
            addTo(methodMsByName, methodName, safeElapsed);
            if (!success) {
                methodFailures++;
                addTo(methodFailsByName, methodName, 1L);
            }
        }

        /**
         * Null or blank keys are ignored and the rest are trimmed before merging, so "12" and "12
         * " add into one entry; merging 40 and then 60 under the same key leaves 100.
         */
        private static void addTo(Map<String, Long> target, String key, long amount) {
            if (key == null || key.trim().isEmpty()) {
                return;
            }
            target.merge(key.trim(), amount, Long::sum);
        }

        /**
         * Sorts a copy of the entries by descending value and joins the first three as
         * "key=valuems"; an empty map prints "-". With {a=5, b=90, c=30, d=1} the result is
         * "b=90ms,c=30ms,a=5ms".
         */
        private static String slowest(Map<String, Long> source) {
            if (source.isEmpty()) {
                return "-";
            }
            List<Map.Entry<String, Long>> entries = new ArrayList<>(source.entrySet());
            entries.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entries.size() && i < TOP_N; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(entries.get(i).getKey()).append("=").append(entries.get(i).getValue()).append("ms");
            }
            return sb.toString();
        }

        /**
         * Returns an empty string for an empty map so nothing is appended to the summary; with
         * five entries it yields " [x=5,y=2,z=1,+2 more]", the leading space separating it from
         * the methodFail figure.
         */
        private static String topCounts(Map<String, Long> source) {
            if (source.isEmpty()) {
                return "";
            }
            List<Map.Entry<String, Long>> entries = new ArrayList<>(source.entrySet());
            entries.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));
            StringBuilder sb = new StringBuilder(" [");
            for (int i = 0; i < entries.size() && i < TOP_N; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(entries.get(i).getKey()).append("=").append(entries.get(i).getValue());
            }
            if (entries.size() > TOP_N) {
                sb.append(",+").append(entries.size() - TOP_N).append(" more");
            }
            return sb.append("]").toString();
        }

        /**
         * A null list leaves the previous ids in place; otherwise the list is copied so later
         * changes by the caller do not alter the summary.
         */
        private void setCollectedDeviceIds(List<String> rIds) {
            if (rIds != null) {
                this.collectedDeviceIds = new ArrayList<>(rIds);
            }
        }

        /**
         * Writes four lines: the totals with failure counts and device ids, then the three
         * slowest-by-device and slowest-by-name pairs for API calls, file writes and method steps;
         * totalMs is measured from this profiler's creation.
         */
        private void logSummary(String logConst, String logText) {
            long totalRunMs = System.currentTimeMillis() - startedAt;
            String deviceIdsInfo = "";
            if (!collectedDeviceIds.isEmpty()) {
                deviceIdsInfo = " | rids=" + collectedDeviceIds;
            }
            EUMLog.log(logConst, logText + " [PROFILE] " + runLabel
                    + " totalMs=" + totalRunMs
                    + " | apiMs=" + totalApiTimeMs + " (fail=" + apiFailures + ")"
                    + " | writeMs=" + totalWriteTimeMs + " (fail=" + writeFailures + ")"
                    + " | methodFail=" + methodFailures + topCounts(methodFailsByName)
                    + deviceIdsInfo);
            EUMLog.log(logConst, logText + " [PROFILE] " + runLabel
                    + " slowest api devices: " + slowest(apiMsByDevice)
                    + " | slowest apis: " + slowest(apiMsByKey));
            EUMLog.log(logConst, logText + " [PROFILE] " + runLabel
                    + " slowest write devices: " + slowest(writeMsByDevice)
                    + " | slowest reports: " + slowest(writeMsByReport));
            EUMLog.log(logConst, logText + " [PROFILE] " + runLabel
                    + " slowest step devices: " + slowest(methodMsByDevice)
                    + " | slowest steps: " + slowest(methodMsByName));
        }
    }

    // ===============================
    // FUNCTIONAL INTERFACES FOR REQUEST BUILDERS
    // ===============================

    /**
     * Functional interface for building API request parameters for a specific device.
     */
    @FunctionalInterface
    private interface DeviceParamBuilder {
        /**
         * Builds request parameters for a specific device.
         *
         * @param deviceId The device ID (resource ID)
         * @return Map of request parameters
         */
        Map<String, String> buildParams(String deviceId);
    }

    /**
     * Functional interface for building SQL query for a batch of IDs.
     */
    @FunctionalInterface
    private interface BatchQueryBuilder {
        /**
         * Builds SQL query for a batch of IDs.
         *
         * @param batchIds List of IDs in current batch
         * @return SQL query string
         */
        String buildQuery(List<String> batchIds);
    }

    // ===============================
    // DELTA CHECK & SCHEDULING SUPPORT
    // ===============================

    private static final ConcurrentHashMap<String, Long> LAST_UPDATED_CACHE    = new ConcurrentHashMap<>();
    /**
     * Both caches are static, so they outlive the collector instance and carry state from one
     * scheduled run to the next: rid to parsed LAST_UPDATED_ON time, and rid to listDC STATUS.
     * Only updateLastUpdatedCache writes them, and an empty LAST_UPDATED_CACHE is what marks a
     * first run.
     */
    private static final ConcurrentHashMap<String, Integer> LAST_STATUS_CACHE  = new ConcurrentHashMap<>();
    /**
     * Devices whose status changed this run but whose configuration did not change — deviceInfo only, no
     * full collection. Promoted into a deviceInfo partial DC. See {@link #collectStatusOnlyDeviceInfo}.
     */
    private final Set<String> statusOnlyChangedRIds = new LinkedHashSet<>();

    /**
     * Which kind of scheduled data collection this is, for the summary only: "notStarted", "firstRun",
     * "changed" or "quiet". See {@link #describeRunType()}.
     */
    private String scheduledRunKind = "notStarted";

    /** The first collectionTime stamped in this run, reported in the run summary. */
    private long cycleCollectionTime = -1L;

    /**
     * Returns a new collectionTime: the poller's clock plus the server/poller offset. The first stamp of
     * a run is also kept as the cycle's collectionTime.
     */
    private long newCollectionStamp(String method) {
        // The poller clock is read once so the logged pollerTime and the returned stamp agree.
        long pollerTime = System.currentTimeMillis();
        long baOffset = NetworkObjectHolder.getServerPollerOffset();
        // The offset is added to the local clock: a pollerTime of 1,000,000 with an offset of
        // -2,000 gives a collectionTime of 998,000, which then names the folder and every file of
        // this phase.
        long collectionTime = pollerTime + baOffset;
        // Only the first stamp after run() resets the field to -1 becomes the cycle time; later
        // phases on this instance get their own stamps and folders but do not move the summary's
        // collectionTime.
        if (cycleCollectionTime < 0) {
            cycleCollectionTime = collectionTime;
        }
        EUMLog.log(LOG_CONST, LOGTEXT + " dcClock: phase=" + method + " | pollerTime=" + pollerTime
                + " | serverOffset=" + baOffset
                + " | collectionTime=" + collectionTime);
        return collectionTime;
    }

    // ===============================
    // RUN SUMMARY BOOKKEEPING
    // ===============================

    // Per-run counters and per-device OPM status/error, reset at the start of each run.
    private int devicesInOpm = 0;
    /**
     * Set by collectStatusOnlyDeviceInfo to the number of devices sent to the deviceInfo partial
     * DC.
     */
    private int statusOnlyCount = 0;
    /**
     * Summed by invokePostCollectionZipping, once per phase that reached zipping, so a retry with
     * three reports can add three phases' zips.
     */
    private int zipsCreated = 0;
    /**
     * Stamped in run() after the reset; logDcSummary subtracts it to give durationMs.
     */
    private long runStartTime = 0L;
    /**
     * Filled from the listDC entries only in doDataCollection; retry runs leave these maps empty,
     * so their per-device summary shows status "none" unless a held cycle from an earlier attempt
     * supplies it.
     */
    private final Map<String, Integer> statusByRid = new LinkedHashMap<>();
    private final Map<String, String> errorByRid = new LinkedHashMap<>();

    /** Device for a one-time full DC or a retry; null for the scheduled DC. */
    private final String targetResourceId;
    /**
     * Zero for the first attempt; used as the index into FWA_DEVICE_DC_RETRY_DELAYS, and the retry
     * scheduled from this run gets attempt + 1.
     */
    private int attempt = 0;
    /**
     * When non-empty, run() performs one partial DC per named report instead of a full collection.
     */
    private Set<String> retryReports = null;

    /** Every device a collection went out for this run, counted into the summary. */
    private final Set<String> attemptedRIds = ConcurrentHashMap.newKeySet();

    /**
     * Scheduled collection over all devices; describeRunType reports it as "scheduled/..." and
     * summaries cover every device collected.
     */
    public FwaDataCollector() {
        this.targetResourceId = null;
    }

    /**
     * One-time full collection for a single device, as attempt 0 with no retry reports.
     */
    public FwaDataCollector(String targetResourceId) {
        this(targetResourceId, 0);
    }

    /**
     * Single device at a given attempt with no retry reports, so run() still takes the
     * full-collection path.
     */
    public FwaDataCollector(String targetResourceId, int attempt) {
        this(targetResourceId, attempt, null);
    }

    /**
     * Used by scheduleRetriesForMissedReports with the device's missed reports, which makes run()
     * take the retry path.
     */
    public FwaDataCollector(String targetResourceId, int attempt, Set<String> retryReports) {
        this.targetResourceId = targetResourceId;
        this.attempt          = attempt;
        this.retryReports     = retryReports;
    }

    /** Hands out output-file page numbers, in write order, for one report stream. */
    private static class PageCounter {
        /**
         * Starts at 1 and is shared across the sub-streams of one device, so pages get distinct
         * file numbers: two Network pages become 1 and 2, and the next type's first page becomes 3
         * instead of reusing 1.
         */
        private int next = 1;

        int nextPage() {
            return next++;
        }
    }

    /** Builds the payload for one fetched page. Returns the JSON string the page is written in. */
    private interface PagePayloadBuilder {
        /**
         * Called once per fetched page that is written; the returned string becomes the file
         * content in place of the raw response.
         */
        String buildPagePayload(PaginationContext context, int filePageNum, long collectionTime, JSONObject pageResponse);
    }

    /**
     * Everything executePagination needs for one stream: itemId is the device id passed to
     * paramBuilder on every page, a non-null knownTotalRecords skips reading totalRecordsKey from
     * the first response, and subKey is stamped into written pages.
     */
    private static class PaginationContext {
        final String itemId;
        final String url;
        final DeviceParamBuilder paramBuilder;
        final String dataKey;
        final String totalRecordsKey;
        final Long knownTotalRecords;
        final String logLabel;
        final String subKey;

        /**
         * Streams built this way carry no subKey, so their written pages are not stamped with one.
         */
        PaginationContext(String itemId, String url, DeviceParamBuilder paramBuilder,
                          String dataKey, String totalRecordsKey, Long knownTotalRecords, String logLabel) {
            this(itemId, url, paramBuilder, dataKey, totalRecordsKey, knownTotalRecords, logLabel, null);
        }

        PaginationContext(String itemId, String url, DeviceParamBuilder paramBuilder,
                          String dataKey, String totalRecordsKey, Long knownTotalRecords, String logLabel, String subKey) {
            this.itemId = itemId;
            this.url = url;
            this.paramBuilder = paramBuilder;
            this.dataKey = dataKey;
            this.totalRecordsKey = totalRecordsKey;
            this.knownTotalRecords = knownTotalRecords;
            this.logLabel = logLabel;
            this.subKey = subKey;
        }
    }

    /**
     * totalRecords stays 0 when no total was known or reported, and combinedData stays empty when
     * the caller turned accumulation off.
     */
    private static class PaginationResult {
        final JSONArray combinedData;
        final long totalRecords;
        final long collectedRecords;
        final int pagesFetched;
        final JSONObject firstResponse;

        PaginationResult(JSONArray combinedData, long totalRecords, long collectedRecords, int pagesFetched, JSONObject firstResponse) {
            this.combinedData = combinedData;
            this.totalRecords = totalRecords;
            this.collectedRecords = collectedRecords;
            this.pagesFetched = pagesFetched;
            this.firstResponse = firstResponse;
        }
    }

    /**
     * Extracts all resource IDs from a JSON array of devices
     *
     * @param deviceInfo JSON array containing device information
     * @return List of resource ID strings
     */
    private List<String> extractResourceIds(JSONArray deviceInfo) {
        // Entries with no RESOURCEID, or one that does not read as an int, are dropped because
        // optInt returns the -1 default; an entry that is not a JSON object makes getJSONObject
        // throw.
        List<String> resourceIds = new ArrayList<>();
        if (deviceInfo != null) {
            for (int i = 0; i < deviceInfo.length(); i++) {
                JSONObject device = deviceInfo.getJSONObject(i);
                int resourceId = device.optInt("RESOURCEID", -1);
                if (resourceId != -1) {
                    resourceIds.add(String.valueOf(resourceId));
                }
            }
        }
        return resourceIds;
    }

    /**
     * Filters deviceInfo array down to only the entries whose RESOURCEID is in the given set.
     *
     * @param allDeviceInfo Full deviceInfo array
     * @param rIds          The specific rIds to retain
     * @return Filtered JSONArray containing only matching device entries
     */
    private JSONArray filterDeviceInfoByRids(JSONArray allDeviceInfo, Set<String> rIds) {
        JSONArray filtered = new JSONArray();
        if (allDeviceInfo == null || rIds == null || rIds.isEmpty()) return filtered;
        for (int i = 0; i < allDeviceInfo.length(); i++) {
            JSONObject device = allDeviceInfo.getJSONObject(i);
            String rid = String.valueOf(device.optInt("RESOURCEID", -1));
            if (rIds.contains(rid)) {
                filtered.put(device);
            }
        }
        return filtered;
    }

    /** Describes the kind of run from the parameters this collector was created with. */
    private String describeRunType() {
        // Retry takes precedence over a single-device run; the attempt is shown one-based, so
        // attempt 1 reads "retry/attempt2".
        if (retryReports != null && !retryReports.isEmpty()) {
            return "retry/attempt" + (attempt + 1);
        }
        if (targetResourceId != null) {
            return "oneTimeFullDC";
        }
        return "scheduled/" + scheduledRunKind;
    }

    /**
     * Renders the per-report stats of the retryable reports for one device, and flags those that
     * collected zero rows.
     */
    private String describeSqlBackedReports(Map<String, FwaUtil.ReportStat> stats) {
        // Walks FWA_RETRYABLE_REPORTS in their own order, giving each as "name=<stat>" or
        // "name=notCollected", e.g. "sqlReports: a=<stat> b=notCollected".
        StringBuilder line = new StringBuilder("sqlReports:");
        List<String> zeroRow = new ArrayList<>();
        for (String report : FwaConstants.FWA_RETRYABLE_REPORTS) {
            FwaUtil.ReportStat stat = stats.get(report);
            line.append(' ').append(report).append('=');
            if (stat == null) {
                // No stat recorded: the report was not collected for this device.
                line.append("notCollected");
                continue;
            }
            line.append(stat);
            // Only a stat with status "empty" and zero rows is flagged, i.e. a first page answered
            // with an empty array; a stream that was never answered also has zero rows but keeps
            // its own status and is not listed here.
            if (stat.rows == 0 && "empty".equals(stat.status)) {
                zeroRow.add(report);
            }
        }
        if (!zeroRow.isEmpty()) {
            line.append(" | ZERO ROWS COLLECTED: ").append(zeroRow)
                    .append(" - the server rebuilds these tables from what arrives, so they will be emptied for this device");
        }
        return line.toString();
    }

    /** Everything known about one device's collection, accumulated across a run and its retries. */
    private static final class DeviceCycle {
        /**
         * openedBy, collectionTime, status, error and devicesInOpm come from the attempt that
         * first opened the cycle; files, reports, sqlStats and emptyAnswers keep growing as later
         * attempts add to them.
         */
        private final String openedBy;
        private final long collectionTime;
        private final Integer opmStatus;
        private final String opmError;
        private final int devicesInOpm;
        private int files;
        private final Set<String> reports = new LinkedHashSet<>();
        private final Map<String, FwaUtil.ReportStat> sqlStats = new LinkedHashMap<>();
        /** reports OPM answered with an empty array */
        private final Set<String> emptyAnswers = new LinkedHashSet<>();

        private DeviceCycle(String openedBy, long collectionTime, Integer opmStatus, String opmError,
                            int devicesInOpm) {
            this.openedBy = openedBy;
            this.collectionTime = collectionTime;
            this.opmStatus = opmStatus;
            this.opmError = opmError;
            this.devicesInOpm = devicesInOpm;
        }
    }

    /**
     * Per-device cycles whose summary is held while retries are still pending, so the final summary
     * covers every attempt. Keyed by rid.
     */
    private static final Map<String, DeviceCycle> HELD_CYCLES = new ConcurrentHashMap<>();

    /**
     * Logs the run summary, then the per-device summary for every device whose collection is final;
     * devices with retries pending are held until the last attempt.
     */
    private void logDcSummary(Map<String, Set<String>> missedByRid) {
        // The whole summary sits inside this try so that an unexpected value in the tracking data
        // only costs the summary, not the run.
        try {
            // Reports recorded per device since run() cleared the tracking, merged below with the
            // devices that still miss reports.
            Map<String, Set<String>> collected = FwaUtil.getCollectedReportsByRid();

            Set<String> rids = new LinkedHashSet<>(collected.keySet());
            rids.addAll(missedByRid.keySet());
            // A single-device or retry run reports only its own device; any other devices present
            // in the shared tracking are dropped from this summary.
            if (targetResourceId != null) {
                rids.retainAll(Collections.singleton(targetResourceId));
                if (missedByRid.containsKey(targetResourceId) || collected.containsKey(targetResourceId)) {
                    rids.add(targetResourceId);
                }
            }

            // True while another retry can still be scheduled: with two configured delays,
            // attempts 0 and 1 hold their summaries and attempt 2 logs the final one.
            boolean retryPending = attempt < FwaConstants.FWA_DEVICE_DC_RETRY_DELAYS.length;

            int totalFiles = 0;
            int totalReports = 0;
            int totalEmptyAnswers = 0;
            // Run-level totals over the devices in this summary, before any held cycles are merged
            // in.
            for (String rid : rids) {
                totalFiles += FwaUtil.getCollectedFileCount(rid);
                Set<String> reports = collected.get(rid);
                totalReports += reports == null ? 0 : reports.size();
                totalEmptyAnswers += FwaUtil.getEmptyAnswerReports(rid).size();
            }

            EUMLog.log(LOG_CONST, LOGTEXT + " dcSummary: " + describeRunType()
                    + " | collectionTime=" + cycleCollectionTime
                    + " | devicesInOpm=" + devicesInOpm
                    + " | devicesCollected=" + rids.size()
                    + " | files=" + totalFiles
                    + " | reports=" + totalReports
                    + " | emptyArrayResponse=" + totalEmptyAnswers
                    + " | zips=" + zipsCreated
                    + " | statusOnlyDeviceInfo=" + statusOnlyCount
                    + " | devicesWithMissedReports=" + missedByRid.size()
                    + " | durationMs=" + (System.currentTimeMillis() - runStartTime));

            for (String rid : rids) {
                Set<String> reports = collected.get(rid);
                Set<String> missed = missedByRid.get(rid);

                // Retries run on new collector instances, so the cycle is kept in the static
                // HELD_CYCLES; reusing it here lets files and reports from every attempt add up in
                // the final line.
                DeviceCycle cycle = HELD_CYCLES.get(rid);
                if (cycle == null) {
                    cycle = new DeviceCycle(describeRunType(), cycleCollectionTime,
                            statusByRid.get(rid), errorByRid.get(rid), devicesInOpm);
                }
                cycle.files += FwaUtil.getCollectedFileCount(rid);
                if (reports != null) {
                    cycle.reports.addAll(reports);
                }
                cycle.sqlStats.putAll(FwaUtil.getReportStats(rid));
                cycle.emptyAnswers.addAll(FwaUtil.getEmptyAnswerReports(rid));

                // Mirrors scheduleRetriesForMissedReports, which schedules a retry under the same
                // condition, so a held cycle always has a later attempt that will pick it up and
                // log it.
                if (missed != null && !missed.isEmpty() && retryPending) {
                    HELD_CYCLES.put(rid, cycle);
                    EUMLog.log(LOG_CONST, LOGTEXT + " dcSummary: collectionTime=" + cycleCollectionTime
                            + " | rid=" + rid + " | summary held - retrying " + missed
                            + " (attempt " + (attempt + 1) + "); so far files=" + cycle.files
                            + " reports=" + cycle.reports.size());
                    continue;
                }

                // From here the device's summary is final, so its held cycle is dropped and a
                // later run starts a fresh one.
                HELD_CYCLES.remove(rid);

                // For example, two reports still missing at attempt 2 read "missed=2 [a, b]
                // retry=gaveUpAfter3attempts".
                String outcome = missed == null || missed.isEmpty()
                        ? "missed=0"
                        : "missed=" + missed.size() + " " + missed + " retry=gaveUpAfter" + (attempt + 1) + "attempts";

                EUMLog.log(LOG_CONST, LOGTEXT + " dcSummary: collectionTime=" + cycle.collectionTime
                        + " | rid=" + rid
                        + " | opmStatus=" + describeStatus(cycle.opmStatus)
                        + (cycle.opmError == null || cycle.opmError.isEmpty() ? "" : " | opmError=" + cycle.opmError)
                        + " | devicesInOpm=" + cycle.devicesInOpm
                        + " | openedBy=" + cycle.openedBy
                        + " | files=" + cycle.files
                        + " | reports=" + cycle.reports.size() + " " + cycle.reports
                        + " | emptyArrayResponse=" + cycle.emptyAnswers.size()
                        + (cycle.emptyAnswers.isEmpty() ? "" : " " + cycle.emptyAnswers)
                        + " | " + outcome
                        + " | " + describeSqlBackedReports(cycle.sqlStats));

            }
        } catch (Exception e) {
            // A summary failing must never fail the run it is describing.
            EUMLog.log(LOG_CONST, LOGTEXT + " dcSummary: could not build the run summary : " + e.getMessage());
            EUMLog.printStackTrace(LOG_CONST, e);
        }
    }

    /** Schedules a partial DC for each device that is still missing retryable reports. */
    private Map<String, Set<String>> scheduleRetriesForMissedReports() {
        // Returns the devices still missing reports, mapped to those report names, for
        // logDcSummary; retries are scheduled as a side effect.
        Map<String, Set<String>> missedByRid = new LinkedHashMap<>();

        Set<String> rids = new LinkedHashSet<>();
        // A single-device or retry run checks only its own device, even if it was not found in the
        // device list.
        if (targetResourceId != null) {
            // A one-time full DC or a retry concerns only its own device.
            rids.add(targetResourceId);
        } else {
            // Scheduled runs check only devices that reached the report phase of doDataCollection;
            // devices handled by the status-only partial DC are collected by another instance and
            // are not added here.
            rids.addAll(attemptedRIds);
        }

        if (rids.isEmpty()) {
            return missedByRid;
        }
        // A retry checks only the reports it was asked to redo; other runs check the full
        // retryable set.
        Set<String> expected = retryReports == null || retryReports.isEmpty()
                ? FwaConstants.FWA_RETRYABLE_REPORTS
                : retryReports;
        for (String rid : rids) {
            Set<String> missed = FwaUtil.getMissedReports(rid, expected);
            if (missed.isEmpty()) {
                continue;
            }
            missedByRid.put(rid, missed);
            // Once every configured delay has been used, the device is listed as missed but no
            // retry is scheduled; the next scheduled DC may collect it.
            if (attempt >= FwaConstants.FWA_DEVICE_DC_RETRY_DELAYS.length) {
                EUMLog.log(LOG_CONST, LOGTEXT + " scheduleRetriesForMissedReports: rId=" + rid
                        + " still missing " + missed + " after " + (attempt + 1)
                        + " attempts; leaving it to the scheduled DC. The server is holding the"
                        + " previous rows for these reports.");
                continue;
            }
            // The delay for attempt 0 is the first array element, for attempt 1 the second; the
            // log divides it by 1000 to show seconds.
            long delay = FwaConstants.FWA_DEVICE_DC_RETRY_DELAYS[attempt];
            EUMLog.log(LOG_CONST, LOGTEXT + " scheduleRetriesForMissedReports: rId=" + rid
                    + " missed " + missed + " on attempt " + (attempt + 1)
                    + "; retrying those report(s) in " + (delay / 1000) + "s as a partial DC");
            try {
                // The retry is a new collector for this device only, one attempt later and limited
                // to the missed reports, so its run() takes the retry path; a scheduling failure
                // is logged and the other devices are still handled.
                FwaController.getScheduler().scheduleTask(
                        new FwaDataCollector(rid, attempt + 1, missed), delay, 0L);
            } catch (Exception e) {
                EUMLog.log(LOG_CONST, LOGTEXT + " scheduleRetriesForMissedReports: Could not schedule retry for rId="
                        + rid + " : " + e.getMessage());
            }
        }
        return missedByRid;
    }

    @Override
    public void run() {
        // Tracks whether this call created the thread's profiler, so only the creator logs and
        // removes it in finally.
        boolean createdProfiler = false;
        try {
            // The label includes the current time so profile summaries of different runs can be
            // told apart in the log.
            String runLabel = (targetResourceId != null ? "singleDevice" : "scheduled")
                    + "_run_" + System.currentTimeMillis();
            if (ACTIVE_PROFILER.get() == null) {
                ACTIVE_PROFILER.set(new RunProfiler(runLabel));
                createdProfiler = true;
            }

            String label = targetResourceId != null
                    ? "one-time full DC for device rId=" + targetResourceId
                    : "FWA data collection";
            EUMLog.log(LOG_CONST, LOGTEXT + " run: Starting " + label);

            // Clear any collectedReports tracking accumulated between cycles
            if (targetResourceId != null) {
                // A single-device or retry run clears only its own device's tracking, leaving
                // other devices' records as they were; a scheduled run clears everything.
                FwaUtil.clearCollectedReports(targetResourceId);
            } else {
                FwaUtil.clearAllCollectedReports();
            }
            // Reset the per-run summary state.
            attemptedRIds.clear();
            // Per-run figures are reset here so numbers from an earlier run() of this same
            // instance are not carried into this run's summary.
            cycleCollectionTime = -1L;
            devicesInOpm = 0;
            statusOnlyCount = 0;
            zipsCreated = 0;
            statusByRid.clear();
            errorByRid.clear();
            runStartTime = System.currentTimeMillis();
            // Retry path: one partial DC per missed report, each with its own collectionTime,
            // folder and zip.
            if (retryReports != null && !retryReports.isEmpty()) {
                // One partial DC per missed report, each over just this device.
                Set<String> retryRIds = new HashSet<>();
                // The set holds only the target device, so each partial DC is scoped to it.
                retryRIds.add(targetResourceId);
                for (String report : retryReports) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " run: Retry attempt " + (attempt + 1)
                            + " for rId=" + targetResourceId + " collecting missed report '" + report
                            + "' as a partial DC");
                    doPartialDC(report, retryRIds);
                }
            } else {
                // Order matters: doDataCollection's change check fills statusOnlyChangedRIds,
                // which collectStatusOnlyDeviceInfo then consumes.
                doDataCollection();
                collectStatusOnlyDeviceInfo();
            }
            // Retries are scheduled first because the summary needs the map of missed reports to
            // decide which device summaries to hold.
            logDcSummary(scheduleRetriesForMissedReports());

        } catch (Throwable t) {
            // The whole cycle is behind this catch, so a failure cannot crash the scheduler thread.
            EUMLog.log(LOG_CONST, LOGTEXT + " run: Exception in FwaDataCollector run: " + t.getMessage());
		} finally {
			// A profiler set up by a caller on this thread is left for that caller to log and
			// remove.
			if (createdProfiler) {
				RunProfiler profiler = ACTIVE_PROFILER.get();
				if (profiler != null) {
					profiler.logSummary(LOG_CONST, LOGTEXT);
					ACTIVE_PROFILER.remove();
				}
			}
		}
	}

    /**
     * Performs full data collection with post-collection zipping for schedule-based/device-specific DC.
     * <p>
     * For targetResourceId == null (schedule-based DC):
     * - For non-first runs: only collects data for CHANGED devices
     * - For first run (empty cache): collects data for ALL devices
     * <p>
     * For targetResourceId != null (device-specific DC):
     * - Collects data for the specific device only
     * - Always collects data (changed check not applicable)
     * <p>
     * All files are stored in FWA_REPORT_FOLDER/{collectionTime}/ with brand replacement, and the
     * collection folder is zipped after collection completes.
     */
	private void doDataCollection() {
        // Passed below as the isDeviceGroup parameter and as the report-count flag, so every
        // request treats the ids as single devices.
        String defaultReportCount = "false";
        boolean isSingleDeviceDC = (targetResourceId != null);
		// Set before the first write so every file of this phase is named with the "full" mode.
		ACTIVE_DC_MODE.set(DC_MODE_FULL);

        long collectionTime = -1L;
        // Becomes true once collectDbValues has run, so the finally block zips whatever files
        // exist even if a later step fails.
        boolean shouldZip = false;
        String runLabel = (isSingleDeviceDC ? "singleDevice" : "scheduled") + "_" + System.currentTimeMillis();
        boolean createdProfiler = false;
        // Inside run() the profiler already exists and this stays false; a direct call with no
        // profiler gets its own.
        if (ACTIVE_PROFILER.get() == null) {
            ACTIVE_PROFILER.set(new RunProfiler(runLabel));
            createdProfiler = true;
        }

        try {
            // Shared API client, reused across all devices in the cycle.
            RestAPIClient client = new RestAPIClient(1, true);

            // One stamp for the whole phase: every file below shares this folder and suffix, and
            // invokePostCollectionZipping zips exactly this folder.
            collectionTime = newCollectionStamp(isSingleDeviceDC ? "full/singleDevice" : "full/scheduled");
            long fetchStart = System.currentTimeMillis();
            // The listDC answer is the list of devices; its size is recorded as devicesInOpm for
            // the summary.
            JSONArray rawDevices = FwaUtil.listFWADevices();
            int rawCount = rawDevices == null ? 0 : rawDevices.length();
            // Status and error of every listed device, for the run summary.
            devicesInOpm = rawCount;
            // Records every listed device's status and error for the summary, including devices
            // that will not be collected this run; an entry with no RESOURCEID is stored under
            // "-1".
            for (int i = 0; rawDevices != null && i < rawDevices.length(); i++) {
                JSONObject d = rawDevices.getJSONObject(i);
                String rid = String.valueOf(d.optInt("RESOURCEID", -1));
                statusByRid.put(rid, resolveStatus(d));

                // Only non-blank error strings are kept, so the summary omits opmError for devices
                // with none.
                String opmError = d.optString("ERRORSTRING", "").trim();
                if (!opmError.isEmpty()) {
                    errorByRid.put(rid, opmError);
                }
            }
            // Counted as a failed API call only when the list came back null; an empty list counts
            // as a success.
            recordApiProfile("GET /api/json/fwacompliance/listDC", PROFILE_COMMON,
                    System.currentTimeMillis() - fetchStart, rawDevices != null);

            // Runs before the empty-list check, so the database tables are written and zipped even
            // when the server lists no devices.
            collectDbValues(collectionTime);
            // shouldZip is true even if rawDevices is empty — collectDbValues already wrote files that must be zipped
            shouldZip = true;

            // No devices: the early return still passes through finally, which zips the dbvalues
            // file.
            if (rawDevices == null || rawDevices.length() == 0) {
                return;
            }

            JSONArray devicesToCollect;

            // Single-device run: keeps the first list entry whose RESOURCEID matches, ignoring the
            // change caches entirely.
            if (isSingleDeviceDC) {
                // Device-specific DC: find the specific device by resource ID
                devicesToCollect = new JSONArray();
                for (int i = 0; i < rawDevices.length(); i++) {
                    JSONObject device = rawDevices.getJSONObject(i);
                    String rid = String.valueOf(device.optInt("RESOURCEID", -1));
                    // String comparison, so targetResourceId must be the plain decimal id, e.g.
                    // "12", not " 12".
                    if (targetResourceId.equals(rid)) {
                        devicesToCollect.put(device);
                        break;
                    }
                }
                // The target is not in the device list: only the dbvalues file is written and
                // zipped, and the retry check in run() will still look at this device.
                if (devicesToCollect.length() == 0) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: Device rId=" + targetResourceId
                            + " not found in device list, skipping device-specific DC");
                    return;
                }
            } else {
                // Schedule-based DC: check for changed devices (or collect all on first run)
                boolean isFirstRun = LAST_UPDATED_CACHE.isEmpty();
                // An empty cache means no earlier scheduled run finished and updated it, or the
                // last update found no devices, so every listed device is collected.
                if (isFirstRun) {
                    scheduledRunKind = "firstRun";
                    EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: First run \u2014 performing full data collection for "
                            + rawDevices.length() + " device(s)");
                    devicesToCollect = rawDevices;
                } else {
                    // getChangedDevices also records status-only changes for
                    // collectStatusOnlyDeviceInfo, even when it returns no devices.
                    scheduledRunKind = "changed";
                    devicesToCollect = getChangedDevices(rawDevices);
                    if (devicesToCollect.length() == 0) {
                        // Nothing changed: the caches are refreshed with no new timestamps, which
                        // still prunes removed devices and records current statuses.
                        scheduledRunKind = "quiet";
                        updateLastUpdatedCache(new JSONArray(), rawDevices);
                        return;
                    }
                    EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: Change detected \u2014 collecting data for "
                            + devicesToCollect.length() + " of " + rawDevices.length() + " device(s)");
                }
            }

            // Build rIdFilter for scoping device rule statistics
            // Schedule-based DC: filter to the changed devices
            // Device-specific DC: null filter
			Set<String> rIdFilter = null;
			// Scheduled runs limit rule statistics to the devices being collected; a single-device
			// run passes null, so collectDeviceInfo asks for all of them.
			if (!isSingleDeviceDC) {
                rIdFilter = new HashSet<>();
                for (int i = 0; i < devicesToCollect.length(); i++) {
                    JSONObject device = devicesToCollect.optJSONObject(i);
					// Non-object entries are logged and skipped here so a malformed entry does not
					// stop the filter from being built.
					if (device == null) {
						EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: skipping non-object entry at index " + i
								+ " of " + devicesToCollect.length() + " in devicesToCollect");
						continue;
					}
                    String rid = String.valueOf(device.optInt("RESOURCEID", -1));
					// Entries with no readable RESOURCEID give "-1" and are left out of the
					// filter.
					if (!"-1".equals(rid)) {
                        rIdFilter.add(rid);
                    }
                }
            }

            // Writes one deviceInfo file per device and returns the merged entries whose
            // RESOURCEID list drives every report below.
            JSONArray deviceInfo = collectDeviceInfo(client, devicesToCollect, collectionTime, true, rIdFilter);
            // shouldZip already true; ensures zipping even if later phases throw
            shouldZip = true;

            // No merged devices means no ids to collect reports for; finally still zips the files
            // written so far.
            if (deviceInfo == null || deviceInfo.length() == 0) {
                EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: No device info after merge, skipping device-specific DC");
                return;
            }

            // Ids come from the merged info, not the raw list, so they match the deviceInfo files
            // just written.
            List<String> rIds = extractResourceIds(deviceInfo);
            // Only devices that reach this point are checked for missed reports after the run.
            attemptedRIds.addAll(rIds);
            RunProfiler profiler = ACTIVE_PROFILER.get();
            if (profiler != null) {
                profiler.setCollectedDeviceIds(rIds);
            }
            // "all" asks for every policy of the device in the summary and security rule requests.
            String policyID = "all";
            // The statistics arrays returned here are what collectStatisticsDetails pages through
            // next, so this call must come first.
            Map<String, JSONArray> deviceStatisticsMap = collectSummaryInfo(client, rIds, policyID, defaultReportCount, collectionTime);
            collectStatisticsDetails(client, rIds, deviceStatisticsMap, defaultReportCount, collectionTime);

            String isDeviceGroup = defaultReportCount;

            // Each report call below catches its own per-device failures; their order only matters
            // where a result is passed on, as with policy anomalies and the standard report.
            collectSecurityRules(client, rIds, policyID, isDeviceGroup, collectionTime, true);
            collectAllObjectDetails(client, rIds, isDeviceGroup, collectionTime);
            collectNATRules(client, rIds, collectionTime, true);
            collectExcludedRules(client, rIds, isDeviceGroup, collectionTime, true);
            // Fetched with the graph turned on; collectAnomalyStatistics reads that graph's
            // categories and counts from this response.
            JSONObject policyAnomaliesResponse = collectPolicyAnomalies(client, rIds, isDeviceGroup, collectionTime, true);
            collectAnomalyStatistics(client, policyAnomaliesResponse, rIds, isDeviceGroup, collectionTime);
            collectDuplicateObjects(client, rIds, collectionTime, true);
            collectUnusedDetails(client, rIds, isDeviceGroup, collectionTime);
            collectRuleImpact(client, rIds, collectionTime, true);
            collectRiskSummary(client, rIds, isDeviceGroup, collectionTime, true);
            collectRiskRules(client, rIds, isDeviceGroup, collectionTime, true);
            // The returned per-device objects still hold netWorkDetails; the standardReport files
            // were already written with it inside collectStandardReport.
            JSONObject standardReport = collectStandardReport(client, deviceInfo, collectionTime, true);
            collectStandardReportDetails(client, rIds, collectionTime, true);
            collectSecurityAudit(client, rIds, collectionTime, true);
            collectRuleImpactInputDetails(client, rIds, collectionTime, true);
            collectRuleExpiryDetails(client, rIds, collectionTime, true);

            // Takes netWorkDetails out of the in-memory standard report and flattens arrays into
            // comma-separated strings, e.g. ["eth0","eth1"] becomes "eth0,eth1".
            JSONObject networkDetails = extractAndFlattenNetworkDetails(standardReport);
            if (!networkDetails.isEmpty()) {
                for (String deviceId : networkDetails.keySet()) {
                    JSONObject deviceNetDetails = networkDetails.optJSONObject(deviceId);
                    if (deviceNetDetails != null) {
                        // One networkDetails file per device, always page 1.
                        writeReportDataFile(deviceId, "networkDetails", 1, collectionTime, deviceNetDetails.toString());
                    }
                }
            } else {
				// Fallback: no netWorkDetails in the standard report — collect interface details from the DB
                JSONObject fallbackNetworkDetails = collectInterfaceDetails(rIds);
                // The database fallback only runs when no device's standard report carried
                // netWorkDetails at all.
                if (!fallbackNetworkDetails.isEmpty()) {
                    for (String deviceId : fallbackNetworkDetails.keySet()) {
                        JSONObject deviceNetDetails = fallbackNetworkDetails.optJSONObject(deviceId);
                        if (deviceNetDetails != null) {
                            writeReportDataFile(deviceId, "networkDetails", 1, collectionTime, deviceNetDetails.toString());
                        }
                    }
                }
            }

            // Timestamps are cached only after every report step has returned; an exception
            // earlier skips this, so the next scheduled run sees these devices as changed and
            // collects them again.
            updateLastUpdatedCache(devicesToCollect, rawDevices);

        } catch (Exception e) {
            // Only the message is logged; finally still zips and closes the profiler.
            EUMLog.log(LOG_CONST, LOGTEXT + " doDataCollection: Exception in doDataCollection: " + e.getMessage());
        } finally {
            // Post-collection zipping — always runs, even if the device-specific collection threw
            if (shouldZip && collectionTime > 0) {
                // collectionTime stays -1 if the failure came before the stamp was taken, and then
                // no zip is attempted.
                invokePostCollectionZipping(collectionTime);
            }
            RunProfiler profiler = ACTIVE_PROFILER.get();
            if (createdProfiler && profiler != null) {
                profiler.logSummary(LOG_CONST, LOGTEXT);
                ACTIVE_PROFILER.remove();
            }
			// Removing the mode keeps a later write on this pooled thread from inheriting "full".
			ACTIVE_DC_MODE.remove();
        }
    }


	// Receives ONE report name, never a set.
	public void doPartialDC(String reportName, Set<String> rId) {
		// Files from this call are named with "partial", so they can be told apart from full
		// collections in the same folder tree.
		ACTIVE_DC_MODE.set(DC_MODE_PARTIAL);
        // Stays -1 until the stamp is taken; finally only zips once a real folder time exists.
        long collectionTime = -1L;
        boolean shouldZip = false;
		// The report name is part of the label so each partial DC's profile can be told apart.
		String runLabel = "partial_" + reportName + "_" + System.currentTimeMillis();
        boolean createdProfiler = false;
        if (ACTIVE_PROFILER.get() == null) {
            ACTIVE_PROFILER.set(new RunProfiler(runLabel));
            createdProfiler = true;
        }
        try {
            EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Starting partial DC (" + reportName + ") for rIds=" + rId);
            long startTime = System.currentTimeMillis();

            // Each partial DC gets its own folder; a retry with three reports therefore produces
            // three collection folders and three zip runs.
            collectionTime = newCollectionStamp("partial/" + reportName);
            RestAPIClient client = new RestAPIClient(1, true);
            // A copy, so the caller's set is not shared with the rule-statistics filter.
            Set<String> rIdFilter = (rId != null && !rId.isEmpty()) ? new HashSet<>(rId) : new HashSet<>();

			// Common setup for all partial DC reports.
			long fetchStart = System.currentTimeMillis();
            // The device list is fetched again for each partial DC, so a device removed since the
            // full run is simply not found.
            JSONArray allDevices = FwaUtil.listFWADevices();
            recordApiProfile("GET /api/json/fwacompliance/listDC", PROFILE_COMMON,
                    System.currentTimeMillis() - fetchStart, allDevices != null);
            // Every partial DC, whatever its report, also writes the dbvalues tables.
            collectDbValues(collectionTime);
            shouldZip = true; // collectDbValues already wrote files; zip them like full DC

            // No devices at all: the dbvalues file is still zipped in finally.
            if (allDevices == null || allDevices.length() == 0) {
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: No devices found after common partial DC tasks (" + reportName + ")");
                return;
            }

            // dbvalues: common tables only, no report-specific collection
            if ("dbvalues".equals(reportName)) {
                // "dbvalues" needs nothing beyond the common tables written above.
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Partial DC (" + reportName + ") completed in "
                        + (System.currentTimeMillis() - startTime) + "ms");
                return;
            }

            // All reports beyond dbvalues require rId(s) to scope collection
            if (rId == null || rId.isEmpty()) {
                // Every other report is device-scoped and cannot run without ids.
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: No rIds provided, skipping device-specific partial DC (" + reportName + ")");
                return;
            }

            // Find the affected device(s) from the device list
            JSONArray targetDevices = new JSONArray();
            // Keeps every listed device whose id is in the requested set; requested ids not in the
            // list are ignored.
            for (int i = 0; i < allDevices.length(); i++) {
                JSONObject device = allDevices.getJSONObject(i);
                String rid = String.valueOf(device.optInt("RESOURCEID", -1));
                if (rId.contains(rid)) {
                    targetDevices.put(device);
                }
            }

            if (targetDevices.length() == 0) {
                // None of the requested devices exist in the list: only dbvalues is written.
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: None of the affected rIds found in device list, skipping partial DC (" + reportName + ")");
                return;
            }

            // Merge collected device data with the device list entries
            JSONArray deviceInfo = collectDeviceInfo(client, targetDevices, collectionTime, true, rIdFilter);
            // collectDeviceInfo has written a deviceInfo file for each target device, so those
            // files are zipped even if a report step below fails.
            shouldZip = true; // collectDeviceInfo already wrote files

            if (deviceInfo == null || deviceInfo.length() == 0) {
                // Without merged entries there are no ids to collect reports for.
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: No device info after merge, skipping partial DC (" + reportName + ")");
                return;
            }

            // Extract rIds from merged device info
            List<String> rIds = extractResourceIds(deviceInfo);
            RunProfiler profiler = ACTIVE_PROFILER.get();
            if (profiler != null) {
                profiler.setCollectedDeviceIds(rIds);
            }

            // Each branch reruns only the collect steps behind that report name, using the same
            // flags the full collection passes.
            if ("rules".equals(reportName)) {
                // Rules partial DC: only collect security rules and excluded rules
                String isDeviceGroup = "false";
                collectSecurityRules(client, rIds, "all", isDeviceGroup, collectionTime, true);
                collectExcludedRules(client, rIds, isDeviceGroup, collectionTime, true);
            } else if ("duplicateObjects".equals(reportName)) {
                collectDuplicateObjects(client, rIds, collectionTime, true);
            } else if ("ruleImpact".equals(reportName)) {
                collectRuleImpact(client, rIds, collectionTime, true);
                collectRuleImpactInputDetails(client, rIds, collectionTime, true);
            } else if ("riskReport".equals(reportName)) {
                String isDeviceGroup = "false";
                collectRiskSummary(client, rIds, isDeviceGroup, collectionTime, true);
                collectRiskRules(client, rIds, isDeviceGroup, collectionTime, true);
            } else if ("securityAudit".equals(reportName)) {
                collectSecurityAudit(client, rIds, collectionTime, true);
            } else if ("standardReport".equals(reportName) || "networkDetails".equals(reportName)) {
                // networkDetails comes from the standard report — must be collected before writing
                JSONObject standardReport = collectStandardReport(client, deviceInfo, collectionTime, true);
                collectStandardReportDetails(client, rIds, collectionTime, true);
                JSONObject networkDetails = extractAndFlattenNetworkDetails(standardReport);
                if (!networkDetails.isEmpty()) {
                    for (String deviceId : networkDetails.keySet()) {
                        JSONObject deviceNetDetails = networkDetails.optJSONObject(deviceId);
                        if (deviceNetDetails != null) {
                            writeReportDataFile(deviceId, "networkDetails", 1, collectionTime, deviceNetDetails.toString());
                        }
                    }
                } else {
                    // Fallback: no netWorkDetails in the standard report — collect interface details from the DB
                    JSONObject fallbackNetworkDetails = collectInterfaceDetails(rIds);
                    if (!fallbackNetworkDetails.isEmpty()) {
                        for (String deviceId : fallbackNetworkDetails.keySet()) {
                            JSONObject deviceNetDetails = fallbackNetworkDetails.optJSONObject(deviceId);
                            if (deviceNetDetails != null) {
                                writeReportDataFile(deviceId, "networkDetails", 1, collectionTime, deviceNetDetails.toString());
                            }
                        }
                    }
                }
            } else if ("expiryNotification".equals(reportName)) {
                // expiryNotification files come from the rule expiry calls alone.
                collectRuleExpiryDetails(client, rIds, collectionTime, true);
            } else if ("deviceInfo".equals(reportName)) {
                // deviceInfo partial DC: device info already collected by common setup
                EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Collecting device info for refresh");
            } else {
				// Any other name goes to collectRemainingReport; if it is unknown there too, this
				// returns early, but finally still zips the dbvalues and deviceInfo files already
				// written.
				if (!collectRemainingReport(client, reportName, deviceInfo, rIds, collectionTime)) {
					EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Unknown reportName for partial DC: " + reportName);
					return;
				}
			}

            // Ensure zip happens on all success paths
            shouldZip = true;

            // Logged only on the success paths; the device count is from the merged entries.
            EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Partial DC (" + reportName + ") completed in "
                    + (System.currentTimeMillis() - startTime) + "ms for " + deviceInfo.length() + " device(s)");

        } catch (Exception e) {
			// The exception stops the remaining steps of this report only; the caller continues
			// with its next report.
			EUMLog.log(LOG_CONST, LOGTEXT + " doPartialDC: Exception in doPartialDC (" + reportName + "): " + e.getMessage());
        } finally {
            // doPartialDC failure must NOT propagate to the scheduler worker thread.
            // However, if shouldZip was reached, zipping must still happen.
            if (shouldZip && collectionTime > 0) {
                // Zips only this partial DC's folder.
                invokePostCollectionZipping(collectionTime);
            }
            RunProfiler profiler = ACTIVE_PROFILER.get();
            if (createdProfiler && profiler != null) {
                profiler.logSummary(LOG_CONST, LOGTEXT);
                ACTIVE_PROFILER.remove();
            }
			// Removed so the mode does not leak to later work on this thread.
			ACTIVE_DC_MODE.remove();
        }
    }

	// Must stay in sync with the report names handled by doPartialDC and collectRemainingReport.
	private static final String[] SUPPORTED_PARTIAL_DC_REPORTS = {
			"dbvalues", "rules", "duplicateObjects", "ruleImpact", "riskReport",
			"securityAudit", "standardReport", "networkDetails", "expiryNotification",
			"deviceInfo",
			// Report names handled by collectRemainingReport.
			"all", "anomalyDetails", "anomalyDetailsShort", "statisticsDetailsShort",
			"summary", "statisticsDetails",
			"securityRules", "excludedRules", "objectDetails", "natRules",
			"policyAnomalies", "unassignedInterfaces", "unassignedObjects",
			"ruleImpactInputDetails", "riskSummary", "riskRules",
			"interfaceDetails", "devicerulestatistics"
	};

	/**
	 * Lets callers check a report name before asking for a partial DC; null or blank is never
	 * known.
	 */
	public static boolean isKnownReport(String reportName) {
		if (reportName == null || reportName.trim().isEmpty()) {
			return false;
		}
		// The name is trimmed first. regionMatches compares the first 15 characters, the length of
		// "standardReport_", ignoring case, so "STANDARDREPORT_X" and "standardReport_" both pass,
		// while names in the list below must match exactly: "Rules" is not known.
		String name = reportName.trim();
		// standardReport has per-widget variants (standardReport_<widget>) in addition to
		// the bare "standardReport".
		if (name.regionMatches(true, 0, "standardReport_", 0, "standardReport".length() + 1)) {
			return true;
		}
		// Exact, case-sensitive match against the supported list.
		for (String supported : SUPPORTED_PARTIAL_DC_REPORTS) {
			if (supported.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the report types not handled directly in doPartialDC.
	 *
	* @return true if reportName was one of the handled cases, false if unknown
     */
	private boolean collectRemainingReport(RestAPIClient client, String reportName, JSONArray deviceInfo, List<String> rIds, long collectionTime) {
		// Null or blank names are reported back to doPartialDC as unknown.
		if (reportName == null || reportName.trim().isEmpty()) {
			return false;
		}
		// From here on names are matched ignoring case, so "NATRULES" selects the NAT rules
		// collection.
		String report = reportName.trim();
		// Every request in this method treats the ids as single devices, not device groups.
		String isDeviceGroup = "false";

		// "all" = one-time full data collection: every report for the device set.
		if ("all".equalsIgnoreCase(report)) {
			// "all" runs every report, each isolated, so one failing report does not cancel the
			// others.
			collectEveryReport(client, deviceInfo, rIds, collectionTime, isDeviceGroup);
			return true;
		}

		// standardReport variants (standardReport_<widget>) run collectStandardReport + collectStandardReportDetails.
		if (report.regionMatches(true, 0, "standardReport_", 0, "standardReport".length() + 1)) {
			// A widget variant collects the full standard report and every widget's lastGen data,
			// not just the named widget.
			JSONObject widgetReport = collectStandardReport(client, deviceInfo, collectionTime, true);
			collectStandardReportDetails(client, rIds, collectionTime, true);
			// networkDetails is refreshed at the same time, from the standard report or, failing
			// that, from the database.
			writeNetworkDetailsFrom(widgetReport, rIds, collectionTime);
			EUMLog.log(LOG_CONST, LOGTEXT + " collectRemainingReport: Partial DC collected compliance set for report=" + report);
			return true;
		}

		if ("securityRules".equalsIgnoreCase(report)) {
			collectSecurityRules(client, rIds, "all", isDeviceGroup, collectionTime, true);
		} else if ("excludedRules".equalsIgnoreCase(report)) {
			collectExcludedRules(client, rIds, isDeviceGroup, collectionTime, true);
		} else if ("objectDetails".equalsIgnoreCase(report)) {
			collectAllObjectDetails(client, rIds, isDeviceGroup, collectionTime);
		} else if ("natRules".equalsIgnoreCase(report)) {
			collectNATRules(client, rIds, collectionTime, true);
		} else if ("policyAnomalies".equalsIgnoreCase(report) || "anomalyDetails".equalsIgnoreCase(report) || "anomalyDetailsShort".equalsIgnoreCase(report)) {
			JSONObject policyAnomaliesResponse = collectPolicyAnomalies(client, rIds, isDeviceGroup, collectionTime, true);
			collectAnomalyStatistics(client, policyAnomaliesResponse, rIds, isDeviceGroup, collectionTime);
		} else if ("summary".equalsIgnoreCase(report) || "statisticsDetails".equalsIgnoreCase(report) || "statisticsDetailsShort".equalsIgnoreCase(report)) {
			Map<String, JSONArray> deviceStatisticsMap = collectSummaryInfo(client, rIds, "all", isDeviceGroup, collectionTime);
			collectStatisticsDetails(client, rIds, deviceStatisticsMap, isDeviceGroup, collectionTime);
		} else if ("unassignedInterfaces".equalsIgnoreCase(report) || "unassignedObjects".equalsIgnoreCase(report)) {
			collectUnusedDetails(client, rIds, isDeviceGroup, collectionTime);
		} else if ("ruleImpactInputDetails".equalsIgnoreCase(report)) {
			collectRuleImpactInputDetails(client, rIds, collectionTime, true);
		} else if ("riskSummary".equalsIgnoreCase(report)) {
			collectRiskSummary(client, rIds, isDeviceGroup, collectionTime, true);
		} else if ("riskRules".equalsIgnoreCase(report)) {
			collectRiskRules(client, rIds, isDeviceGroup, collectionTime, true);
		} else if ("interfaceDetails".equalsIgnoreCase(report)) {
			// Passing no standard report forces the database fallback for interface names.
			writeNetworkDetailsFrom(null, rIds, collectionTime);
		} else if ("devicerulestatistics".equalsIgnoreCase(report) || "deviceInfo".equalsIgnoreCase(report)) {
			EUMLog.log(LOG_CONST, LOGTEXT + " collectRemainingReport: Device info already collected for report=" + report);
		} else {
			// Unknown name: doPartialDC logs it and returns.
			return false;
		}

		EUMLog.log(LOG_CONST, LOGTEXT + " collectRemainingReport: Partial DC collected report=" + report);
		return true;
	}

	/** Isolates a single report so one failure cannot cancel the rest of the cycle. */
	private void runCollectionStep(String reportName, Runnable step) {
		// Catches Exception only; an Error still propagates to the caller's handler in run().
		try {
			step.run();
		} catch (Exception e) {
			EUMLog.log(LOG_CONST, LOGTEXT + " runCollectionStep: Report '" + reportName
					+ "' failed and was skipped - continuing with the remaining reports : " + e.getMessage());
		}
	}

	/** runCollectionStep for reports whose result the remaining reports still depend on. */
	private <T> T runCollectionStepForResult(String reportName, Callable<T> step) {
		// On failure the step yields null, and the caller must cope with that result.
		try {
			return step.call();
		} catch (Exception e) {
			EUMLog.log(LOG_CONST, LOGTEXT + " runCollectionStepForResult: Report '" + reportName
					+ "' failed and was skipped - continuing with the remaining reports : " + e.getMessage());
			return null;
		}
	}

	/** "all": whole-data collection for the device set — every report, each isolated so one failure can't cancel the rest. */
	private void collectEveryReport(RestAPIClient client, JSONArray deviceInfo, List<String> rIds, long collectionTime, String isDeviceGroup) {
		// A failed summary step leaves an empty map, so the statistics details step still runs and
		// simply skips every device.
		Map<String, JSONArray> deviceStatisticsMap = runCollectionStepForResult("summaryInfo", () -> collectSummaryInfo(client, rIds, "all", isDeviceGroup, collectionTime));
		if (deviceStatisticsMap == null) {
			deviceStatisticsMap = new HashMap<>();
		}
		// Lambdas need an effectively final variable, hence the copy of the reassigned map.
		Map<String, JSONArray> statisticsMap = deviceStatisticsMap;
		runCollectionStep("statisticsDetails", () -> collectStatisticsDetails(client, rIds, statisticsMap, isDeviceGroup, collectionTime));
		runCollectionStep("securityRules", () -> collectSecurityRules(client, rIds, "all", isDeviceGroup, collectionTime, true));
		runCollectionStep("objectDetails", () -> collectAllObjectDetails(client, rIds, isDeviceGroup, collectionTime));
		runCollectionStep("natRules", () -> collectNATRules(client, rIds, collectionTime, true));
		runCollectionStep("excludedRules", () -> collectExcludedRules(client, rIds, isDeviceGroup, collectionTime, true));
		JSONObject policyAnomaliesResponse = runCollectionStepForResult("policyAnomalies", () -> collectPolicyAnomalies(client, rIds, isDeviceGroup, collectionTime, true));
		// A null response from a failed anomalies step makes collectAnomalyStatistics return
		// without doing anything.
		final JSONObject anomaliesResponse = policyAnomaliesResponse;
		runCollectionStep("anomalyDetails", () -> collectAnomalyStatistics(client, anomaliesResponse, rIds, isDeviceGroup, collectionTime));
		runCollectionStep("duplicateObjects", () -> collectDuplicateObjects(client, rIds, collectionTime, true));
		runCollectionStep("unusedDetails", () -> collectUnusedDetails(client, rIds, isDeviceGroup, collectionTime));
		runCollectionStep("ruleImpact", () -> collectRuleImpact(client, rIds, collectionTime, true));
		runCollectionStep("riskSummary", () -> collectRiskSummary(client, rIds, isDeviceGroup, collectionTime, true));
		runCollectionStep("riskRules", () -> collectRiskRules(client, rIds, isDeviceGroup, collectionTime, true));
		// A null standard report here makes the networkDetails step fall back to the database.
		JSONObject standardReport = runCollectionStepForResult("standardReport", () -> collectStandardReport(client, deviceInfo, collectionTime, true));
		runCollectionStep("standardReportDetails", () -> collectStandardReportDetails(client, rIds, collectionTime, true));
		runCollectionStep("securityAudit", () -> collectSecurityAudit(client, rIds, collectionTime, true));
		runCollectionStep("ruleImpactInputDetails", () -> collectRuleImpactInputDetails(client, rIds, collectionTime, true));
		runCollectionStep("ruleExpiryDetails", () -> collectRuleExpiryDetails(client, rIds, collectionTime, true));
		// Effectively final copy for the lambda below.
		final JSONObject reportForNetworkDetails = standardReport;
		runCollectionStep("networkDetails", () -> writeNetworkDetailsFrom(reportForNetworkDetails, rIds, collectionTime));
	}

	/** Writes per-device networkDetails, using the given standard-report payload, falling back to interface details when it has none. */
	private void writeNetworkDetailsFrom(JSONObject standardReport, List<String> rIds, long collectionTime) {
		// A null report or one with no netWorkDetails yields an empty object, which triggers the
		// fallback.
		JSONObject networkDetails = standardReport != null ? extractAndFlattenNetworkDetails(standardReport) : new JSONObject();
		if (networkDetails.isEmpty()) {
			// Database fallback: interface names grouped per device under "netSuggest".
			networkDetails = collectInterfaceDetails(rIds);
		}
		// One networkDetails file per device id present in the chosen source, always page 1.
		for (String deviceId : networkDetails.keySet()) {
			JSONObject deviceNetDetails = networkDetails.optJSONObject(deviceId);
			if (deviceNetDetails != null) {
				writeReportDataFile(deviceId, "networkDetails", 1, collectionTime, deviceNetDetails.toString());
			}
		}
	}

    /**
     * Extracts netWorkDetails from the standard report data and flattens
     * any JSONArray values (e.g. netSuggest) into comma-separated strings.
     * The netWorkDetails entry is removed from the standard report data.
     */
    private JSONObject extractAndFlattenNetworkDetails(JSONObject standardReport) {
        // Returns one flattened object per device that had netWorkDetails, e.g.
        // {"12":{"netSuggest":"eth0,eth1","x":5}} from {"netSuggest":["eth0","eth1"],"x":5}.
        JSONObject networkDetails = new JSONObject();
        if (standardReport == null) {
            return networkDetails;
        }
        for (String deviceId : standardReport.keySet()) {
            JSONObject deviceData = standardReport.optJSONObject(deviceId);
            // Devices without the key are left untouched.
            if (deviceData != null && deviceData.has("netWorkDetails")) {
                JSONObject rawNetDetails = deviceData.optJSONObject("netWorkDetails");
                if (rawNetDetails != null) {
                    JSONObject flatNetDetails = new JSONObject();
                    for (String key : rawNetDetails.keySet()) {
                        Object val = rawNetDetails.get(key);
                        // Only array values are flattened; nested objects and plain values are
                        // copied as they are.
                        if (val instanceof JSONArray) {
                            JSONArray arr = (JSONArray) val;
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < arr.length(); i++) {
                                if (i > 0) sb.append(",");
                                // Elements that cannot be read as strings contribute an empty
                                // string, so ["a", null, "b"] gives "a,,b".
                                sb.append(arr.optString(i, ""));
                            }
                            flatNetDetails.put(key, sb.toString());
                        } else {
                            flatNetDetails.put(key, val);
                        }
                    }
                    networkDetails.put(deviceId, flatNetDetails);
                }
                // The key is removed from the caller's object even when its value was not an
                // object; files written from that object earlier keep it.
                deviceData.remove("netWorkDetails");
            }
        }
        return networkDetails;
    }

    // ===============================
    // DATABASE QUERY HELPERS
    // ===============================

    private JSONArray queryDatabase(String query) {
        // Both timers start together: one feeds the API profile, the other the method profile for
        // "queryDatabase".
        long methodStart = System.currentTimeMillis();
        long apiStart = System.currentTimeMillis();
        boolean success = false;
        try {
            // Each query uses its own client rather than the shared one passed to the REST
            // collectors.
            RestAPIClient client = new RestAPIClient(1);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " queryDatabase: | Query: " + query);
            }
            // Query and raw result are logged only when debug logs are enabled, since results can
            // be whole tables.
            String result = client.submitQuery(query);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " queryDatabase: | Result: " + result);
            }
            // A null parse result is treated as failure for profiling but still returned as an
            // empty array.
            JSONArray parsed = RestAPIClient.parseQueryResult(result);
            success = parsed != null;
            // Never returns null: an error and an empty table both give an empty array, so callers
            // need no null checks.
            return (parsed != null) ? parsed : new JSONArray();
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " queryDatabase: Exception in queryDatabase: " + e.getMessage());
            return new JSONArray();
        } finally {
            // Recorded in finally so failures are timed as well.
            recordApiProfile("DB submitQuery", PROFILE_COMMON, System.currentTimeMillis() - apiStart, success);
            recordCommonMethodProfile("queryDatabase", System.currentTimeMillis() - methodStart, success);
        }
    }

    // ===============================
    // DRY HELPER METHODS
    // ===============================

    /**
     * Executes a batched database query (DRY helper).
     * Splits id list into batches of 1000, queries each batch via SQL, and aggregates results.
     * <p>
     * Used by collectInterfaceDetails, fetchThresholdStatsByRid,
     * and queryPolicyOptimizationDetailsWithRecords.
     *
     * @param ids id list to process in batches
     * @param queryBuilder functional interface for building SQL query per batch
     * @return aggregated JSONArray of all matching records
     */
    private JSONArray executeBatchedQuery(List<String> ids, BatchQueryBuilder queryBuilder) {

        // Concatenates the rows of every batch in batch order; the batches are independent
        // queries.
        JSONArray allResults = new JSONArray();

        // No ids means no query at all.
        if (ids == null || ids.isEmpty()) {
            return allResults; // Empty list → no query needed
        }

        // Calculate number of batches needed
        int totalBatches = (int) Math.ceil((double) ids.size() / BATCH_SIZE_FOR_DB_QUERIES);

        // Batch count is ceil(size / 1000): 1 id gives 1 batch, 1000 ids 1 batch, 1001 ids 2
        // batches.
        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " executeBatchedQuery: | Total IDs: " + ids.size()
                    + " | Querying in " + totalBatches + " batch(es) (batch size: " + BATCH_SIZE_FOR_DB_QUERIES + ")");
        }

        // Process each batch
        for (int batchIdx = 0; batchIdx < totalBatches; batchIdx++) {
            // Batch 2 of 2500 ids covers positions 1000 to 1999; the last batch ends at the list
            // size, 2500.
            int startIdx = batchIdx * BATCH_SIZE_FOR_DB_QUERIES;
            int endIdx = Math.min(startIdx + BATCH_SIZE_FOR_DB_QUERIES, ids.size());

            // subList is a view of the caller's list; the callers here pass fresh copies.
            List<String> batchIds = ids.subList(startIdx, endIdx);
            String query = queryBuilder.buildQuery(batchIds);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " executeBatchedQuery: | Batch " + (batchIdx + 1) + "/" + totalBatches
                        + " (IDs: " + startIdx + "-" + (endIdx - 1) + ", Count=" + batchIds.size() + ")");
            }

            // Execute batch query
            JSONArray batchResult = queryDatabase(query);
            // Failed or empty batches contribute nothing; the remaining batches still run.
            if (batchResult != null && batchResult.length() > 0) {
                // Aggregate results from this batch
                for (int i = 0; i < batchResult.length(); i++) {
                    allResults.put(batchResult.get(i));
                }

                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " executeBatchedQuery: | Batch " + (batchIdx + 1)
                            + " returned " + batchResult.length() + " record(s)");
                }
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " executeBatchedQuery: | Completed: Total " + totalBatches
                    + " batch(es) returned " + allResults.length() + " record(s)");
        }

        return allResults;
    }

    /**
     * Groups interface names by device id into {"rid":{"netSuggest":[names...]}}, the shape
     * writeNetworkDetailsFrom writes.
     */
    private JSONObject collectInterfaceDetails(List<String> resourceIds) {
        long methodStart = System.currentTimeMillis();
        JSONObject allInterfaceDetails = new JSONObject();
        try {
            // The ids are joined unquoted into a numeric "in" list, one query per 1000 devices.
            JSONArray interfaces = executeBatchedQuery(
                    new ArrayList<>(resourceIds),
                    batchIds -> "select * from InterfaceDetails where rid in (" + String.join(",", batchIds) + ")"
            );

            // Rows are read with lower-case column names; rows missing either the device id or the
            // interface name are skipped.
            for (int j = 0; j < interfaces.length(); j++) {
                JSONObject row = interfaces.getJSONObject(j);
                String rid = row.optString("rid", "");
                String interfaceName = row.optString("interface_name", "");
                if (!rid.isEmpty() && !interfaceName.isEmpty()) {
                    // The device's entry and its netSuggest array are created on first use, so a
                    // device with three rows ends up with three names in row order.
                    JSONObject deviceNetDetails = allInterfaceDetails.optJSONObject(rid);
                    if (deviceNetDetails == null) {
                        deviceNetDetails = new JSONObject();
                        allInterfaceDetails.put(rid, deviceNetDetails);
                    }
                    JSONArray netSuggest = deviceNetDetails.optJSONArray("netSuggest");
                    if (netSuggest == null) {
                        netSuggest = new JSONArray();
                        deviceNetDetails.put("netSuggest", netSuggest);
                    }
                    netSuggest.put(interfaceName);
                }
            }

        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectInterfaceDetails: Exception in collectInterfaceDetails: " + e.getMessage());
        } finally {
            // Counted as a success only when at least one device got interface names.
            recordCommonMethodProfile("collectInterfaceDetails", System.currentTimeMillis() - methodStart,
                    !allInterfaceDetails.isEmpty());
        }
        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectInterfaceDetails: Collected interface details for "
                    + allInterfaceDetails.length() + " device(s)");
        }
        return allInterfaceDetails;
    }

    /**
     * Builds, per device, counts keyed by normalised report and section names, e.g.
     * {"12":{"overviewreport":{"totalrules":40}}}.
     */
    private Map<String, JSONObject> fetchThresholdStatsByRid(List<String> resourceIds) {
        long methodStart = System.currentTimeMillis();
        Map<String, JSONObject> thresholdByDevice = new HashMap<>();
        try {
            // Returns the empty map through finally, so the profile still records the call.
            if (resourceIds == null || resourceIds.isEmpty()) return thresholdByDevice;

            // Joins the count table to the health-check table on CHECK_ID and keeps only the eight
            // listed report names, for the given device ids.
            JSONArray rows = executeBatchedQuery(
                    new ArrayList<>(resourceIds),
                    batchIds -> "select RuleMgmtCountDetails.SECTION_NAME, RuleMgmtCountDetails.COUNT, FWAHealthCheckDetails.REPORT_NAME, FWAHealthCheckDetails.ID "
                            + "from RuleMgmtCountDetails inner join FWAHealthCheckDetails on FWAHealthCheckDetails.CHECK_ID=RuleMgmtCountDetails.CHECK_ID "
                            + "where (FWAHealthCheckDetails.REPORT_NAME='OverviewReport' or FWAHealthCheckDetails.REPORT_NAME='OptimizationReport' "
                            + "or FWAHealthCheckDetails.REPORT_NAME='SecurityAuditReport' or FWAHealthCheckDetails.REPORT_NAME='RiskReport' "
                            + "or FWAHealthCheckDetails.REPORT_NAME='ExpiryReport' or FWAHealthCheckDetails.REPORT_NAME='ExcludedRules' "
                            + "or FWAHealthCheckDetails.REPORT_NAME='ComplianceStandards' or FWAHealthCheckDetails.REPORT_NAME='CleanupReport') "
                            + "and FWAHealthCheckDetails.ID in (" + String.join(",", batchIds) + ")"
            );

            for (int j = 0; j < rows.length(); j++) {
                JSONObject row = rows.getJSONObject(j);
                String deviceId = row.optString("id", "");
                // Report and section names are lower-cased with underscores and spaces removed, so
                // "Total Rules" and "total_rules" both become "totalrules" and share one key.
                String reportName = row.optString("report_name", "").toLowerCase()
                        .replace("_", "").replace(" ", "");
                String sectionName = row.optString("section_name", "").toLowerCase()
                        .replace("_", "").replace(" ", "");
                // The count is read as text so a non-numeric value can still be stored below.
                String count = row.optString("count", "0");

                // Rows missing the device id, report or section are ignored.
                if (!deviceId.isEmpty() && !reportName.isEmpty() && !sectionName.isEmpty()) {
                    JSONObject stats = thresholdByDevice.computeIfAbsent(deviceId, k -> new JSONObject());
                    JSONObject reportObj = stats.optJSONObject(reportName);
                    if (reportObj == null) {
                        reportObj = new JSONObject();
                        stats.put(reportName, reportObj);
                    }
                    try {
                        // Numeric counts are stored as ints; anything else, e.g. "n/a", is logged
                        // and stored as the original string.
                        reportObj.put(sectionName, Integer.parseInt(count));
                    } catch (NumberFormatException nfe) {
                        EUMLog.log(LOG_CONST, LOGTEXT + " fetchThresholdStatsByRid: Non-numeric count='" + count + "' for section=" + sectionName + " deviceId=" + deviceId + ", storing as string");
                        reportObj.put(sectionName, count);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchThresholdStatsByRid: Exception in fetchThresholdStatsByRid: " + e.getMessage());
        } finally {
            recordCommonMethodProfile("fetchThresholdStatsByRid", System.currentTimeMillis() - methodStart,
                    !thresholdByDevice.isEmpty());
        }
        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchThresholdStatsByRid: Collected threshold stats for "
                    + thresholdByDevice.size() + " device(s)");
        }
        return thresholdByDevice;
    }

    // ===============================
    // FWA DB VALUES COLLECTION
    // ===============================

    private void collectDbValues(long collectionTime) {
        // Copies seven whole tables into one dbvalues file shared by all devices of the phase.
        long methodStart = System.currentTimeMillis();
        boolean methodFailed = false;
        try {
            // Each table is its own query; a failing query yields an empty array and the rest
            // still run.
            JSONArray resources = queryDatabase("select * from Resources");
            JSONArray manualFirewallDevice = queryDatabase("select * from ManualFirewallDevice");
            JSONArray deviceDetails = queryDatabase("select * from DeviceDetails");
            JSONArray deviceInfoProfiles = queryDatabase("select * from DeviceInfoProfiles");
            JSONArray dipToResourcesMapping = queryDatabase("select * from DIPToResourcesMapping");
            JSONArray filters = queryDatabase("select * from Filters");
            JSONArray rulePreImpactReportDetails = queryDatabase("select * from RulePreImpactReportDetails");

            // Table names become the keys of the consolidated object, each mapped to that table's
            // rows.
            JSONObject dbValuesConsolidated = new JSONObject();
            if (resources != null) dbValuesConsolidated.put("Resources", resources);
            if (manualFirewallDevice != null) dbValuesConsolidated.put("ManualFirewallDevice", manualFirewallDevice);
            if (deviceDetails != null) dbValuesConsolidated.put("DeviceDetails", deviceDetails);
            if (deviceInfoProfiles != null) dbValuesConsolidated.put("DeviceInfoProfiles", deviceInfoProfiles);
            if (dipToResourcesMapping != null) dbValuesConsolidated.put("DIPToResourcesMapping", dipToResourcesMapping);
            if (filters != null) dbValuesConsolidated.put("Filters", filters);
            if (rulePreImpactReportDetails != null) dbValuesConsolidated.put("RulePreImpactReportDetails", rulePreImpactReportDetails);

            if (dbValuesConsolidated.length() > 0) {
                // Written under the device key "common" as page 1, so the file name carries
                // "common" in place of a device id.
                writeReportDataFile("common", "dbvalues", 1, collectionTime, dbValuesConsolidated.toString());
            }
        } catch (Exception e) {
            methodFailed = true;
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDbValues: Exception in collectDbValues: " + e.getMessage());
        } finally {
            recordCommonMethodProfile("collectDbValues", System.currentTimeMillis() - methodStart, !methodFailed);
        }
        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDbValues: Collected dbValues tables and written as common files");
        }
    }

    /**
     * Returns each device's row from the rule management tab list, keyed by rid and limited to
     * rIdFilter when one is given.
     */
    private Map<String, JSONObject> fetchRuleStatisticsByRid(RestAPIClient client, Set<String> rIdFilter) {
        long methodStart = System.currentTimeMillis();
        Map<String, JSONObject> ruleStatsByRid = new HashMap<>();
        try {
            Map<String, String> params = new HashMap<>();
            // The filter asks the server for device rows only.
            params.put("advancedFilters", "{\"type\":[\"Device\"]}");

            JSONObject response = fetchJsonFromOPM(client, "/api/json/fwainventory/getRuleMgmtTabList", params, "device rule statistics");
            if (response != null && response.has("gridData")) {
                // getJSONArray throws if gridData is not an array; the catch then leaves the map
                // with whatever was added.
                JSONArray gridData = response.getJSONArray("gridData");
                for (int i = 0; i < gridData.length(); i++) {
                    JSONObject device = gridData.getJSONObject(i);
                    String rid = String.valueOf(device.optInt("rid", -1));
                    // A null or empty filter keeps every device; rows without a readable rid are
                    // dropped.
                    if (!"-1".equals(rid) && (rIdFilter == null || rIdFilter.isEmpty() || rIdFilter.contains(rid))) {
                        ruleStatsByRid.put(rid, device);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchRuleStatisticsByRid: Exception in fetchRuleStatisticsByRid: " + e.getMessage());
        } finally {
            recordCommonMethodProfile("fetchRuleStatisticsByRid", System.currentTimeMillis() - methodStart,
                    !ruleStatsByRid.isEmpty());
        }
        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchRuleStatisticsByRid: Collected device rule statistics for "
                    + ruleStatsByRid.size() + " device(s)");
        }
        return ruleStatsByRid;
    }

    // Longest body written to the log for an unusable OPM response, so a
    // large error page cannot bloat the log.
    private static final int MAX_LOGGED_RESPONSE_CHARS = 200;

    /**
     * Logs an OPM response that is not the JSON shape this report's collector
     * requires (null, empty, or anything other than the expected array/object)
     * so an operator can see why a report was skipped.
     */
    private void logUnusableOpmResponse(String reportName, String url, String result, String expected) {
        // Null and empty responses get a short line without a body.
        if (result == null || result.isEmpty()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " logUnusableOpmResponse: " + reportName + " got an empty response from " + url + " - skipping this report. Expected " + expected);
            return;
        }
        // Bodies longer than 200 characters are cut: a 500-character error page is logged as its
        // first 200 characters followed by "...".
        String snippet = result.length() > MAX_LOGGED_RESPONSE_CHARS
                ? result.substring(0, MAX_LOGGED_RESPONSE_CHARS) + "..."
                : result;
        EUMLog.log(LOG_CONST, LOGTEXT + " logUnusableOpmResponse: " + reportName + " response from " + url + " is not the expected " + expected + " - skipping this report. Response begins: " + snippet);
    }

    /**
     * Returns the parsed object, or null for a failed call, an empty body or a body that does not
     * start with "{"; callers treat null as "no answer".
     */
    private JSONObject fetchJsonFromOPM(RestAPIClient client, String url, Map<String, String> params, String reportName) {
        // One timer feeds the API profile and the other the per-device method profile.
        long methodStart = System.currentTimeMillis();
        long apiStart = System.currentTimeMillis();
        boolean success = false;
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPM: " + reportName + " URL: " + url + " | Params: " + params + " | Method: GET");
            }
            // All request parameters go through the client's GET call.
            String result = client.directQueryToOPM(url, params, "GET");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPM: " + reportName + " Result: " + result);
            }
            // Leading whitespace is allowed by the trim; a JSON array body, for example, fails
            // this check and is logged as unusable.
            if (result != null && !result.isEmpty() && result.trim().startsWith("{")) {
                success = true;
                return new JSONObject(result);
            }
            logUnusableOpmResponse(reportName, url, result, "a JSON object");
            return null;
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPM: Exception in " + reportName + ": " + e.getMessage());
            return null;
        } finally {
            // The profile's device key is taken from the request parameters, so calls without a
            // device parameter are filed under "common".
            recordApiProfile("GET " + url, extractProfileDeviceId(params), System.currentTimeMillis() - apiStart, success);
            recordDeviceMethodProfile(extractProfileDeviceId(params), "fetchJsonFromOPM:" + url,
                    System.currentTimeMillis() - methodStart, success);
        }
    }

    /**
     * Same contract as fetchJsonFromOPM, but sends the parameters with POST; used by
     * collectStandardReport.
     */
    private JSONObject fetchJsonFromOPMPost(RestAPIClient client, String url, Map<String, String> params, String reportName) {
        long methodStart = System.currentTimeMillis();
        long apiStart = System.currentTimeMillis();
        boolean success = false;
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPMPost: " + reportName + " URL: " + url + " | Params: " + params + " | Method: POST");
            }
            String result = client.directQueryToOPM(url, params, "POST");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPMPost: " + reportName + " Result: " + result);
            }
            if (result != null && !result.isEmpty() && result.trim().startsWith("{")) {
                success = true;
                return new JSONObject(result);
            }
            logUnusableOpmResponse(reportName, url, result, "a JSON object");
            return null;
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchJsonFromOPMPost: Exception in " + reportName + ": " + e.getMessage());
            return null;
        } finally {
            recordApiProfile("POST " + url, extractProfileDeviceId(params), System.currentTimeMillis() - apiStart, success);
            recordDeviceMethodProfile(extractProfileDeviceId(params), "fetchJsonFromOPMPost:" + url,
                    System.currentTimeMillis() - methodStart, success);
        }
    }

    /**
     * Same contract as fetchJsonFromOPM, but expects the body to start with "[" and returns a
     * JSONArray.
     */
    private JSONArray fetchArrayFromOPM(RestAPIClient client, String url, Map<String, String> params, String reportName) {
        long methodStart = System.currentTimeMillis();
        long apiStart = System.currentTimeMillis();
        boolean success = false;
        try {
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchArrayFromOPM: " + reportName + " URL: " + url + " | Params: " + params + " | Method: GET");
            }
            String result = client.directQueryToOPM(url, params, "GET");
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchArrayFromOPM: " + reportName + " Result: " + result);
            }
            if (result != null && !result.isEmpty() && result.trim().startsWith("[")) {
                success = true;
                return new JSONArray(result);
            }
            logUnusableOpmResponse(reportName, url, result, "a JSON array");
            return null;
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " fetchArrayFromOPM: Exception in " + reportName + ": " + e.getMessage());
            return null;
        } finally {
            recordApiProfile("GET " + url, extractProfileDeviceId(params), System.currentTimeMillis() - apiStart, success);
            recordDeviceMethodProfile(extractProfileDeviceId(params), "fetchArrayFromOPM:" + url,
                    System.currentTimeMillis() - methodStart, success);
        }
    }

    // ===============================
    // DRY HELPER METHODS (Pagination)
    // ===============================

    /**
     * Collects per-device data with pagination support (DRY helper).
     * Used by collectSecurityRules and collectNATRules.
     *
     * @param client REST API client
     * @param resourceIds list of device IDs to process
     * @param reportName human-readable name for logging
     * @param apiUrl OPM API endpoint URL
     * @param requestBuilder functional interface to build request params for each device
     * @param dataArrayKey JSON response key for data array (e.g., "data" or "records")
     * @param totalRecordsKey JSON response key for total record count in first response
     * @param collectionTime cycle-level unique timestamp
     * @param writeIndividualFiles true if writing separate files per page
     * @param filePrefix file name prefix for individual files
     * @return aggregated JSON result
     */
    private JSONObject collectPerDeviceWithPagination(
            RestAPIClient client,
            List<String> resourceIds,
            String reportName,
            String apiUrl,
            DeviceParamBuilder requestBuilder,
            String dataArrayKey,
            String totalRecordsKey,
            long collectionTime,
            boolean writeIndividualFiles,
            String filePrefix) {

        // Keyed by device id; devices whose collection threw are absent.
        JSONObject result = new JSONObject();

        // Each device is handled in its own try, so one device's failure does not stop the others.
        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                // No known total: executePagination reads it from totalRecordsKey in the first
                // response.
                PaginationContext context = new PaginationContext(
                        deviceId,
                        apiUrl,
                        requestBuilder,
                        dataArrayKey,
                        totalRecordsKey,
                        null,
                        reportName + " deviceId=" + deviceId
                );

                // No page counter is passed, so file page numbers equal the server page numbers.
                PaginationResult paginationResult = executePagination(client, context, collectionTime, writeIndividualFiles, filePrefix);

                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDeviceWithPagination: Fetching " + reportName + " for deviceId=" + deviceId
                            + ": TotalRecords=" + paginationResult.totalRecords
                            + " | Collected=" + paginationResult.collectedRecords);

                    EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDeviceWithPagination: Collected " + paginationResult.collectedRecords
                            + " records of " + reportName + " for deviceId=" + deviceId
                            + " (" + paginationResult.pagesFetched + " pages)");
                }

                JSONObject deviceResult = new JSONObject();
                // The count written here is the number of rows actually collected.
                deviceResult.put(dataArrayKey, paginationResult.combinedData);
                deviceResult.put(totalRecordsKey, paginationResult.collectedRecords);

                // Every other first-response key is copied; when it carries totalRecordsKey, that
                // reported value replaces the collected count written just above.
                if (paginationResult.firstResponse != null) {
                    for (String key : paginationResult.firstResponse.keySet()) {
                        if (!"data".equals(key) && !"page".equals(key)) {
                            deviceResult.put(key, paginationResult.firstResponse.get(key));
                        }
                    }
                }

                // Even a device with no rows gets an entry, with an empty data array.
                result.put(deviceId, deviceResult);

            } catch (Exception e) {
                // The device's failure is logged and profiled; the loop moves to the next device.
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDeviceWithPagination: Exception collecting " + reportName + " for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectPerDeviceWithPagination:" + reportName,
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDeviceWithPagination: Collected " + reportName + " for " + result.length() + " device(s)");
        }

        return result;
    }

    /**
     * Collects per-device data without pagination support (DRY helper).
     * For reports that return all data in a single response.
     *
     * @param client REST API client
     * @param resourceIds list of device IDs to process
     * @param reportName human-readable name for logging
     * @param apiUrl OPM API endpoint URL
     * @param requestBuilder functional interface to build request params for each device
     * @param collectionTime cycle-level unique timestamp
     * @param writeIndividualFiles true if writing separate files per device
     * @param filePrefix file name prefix for individual files
     * @param responseKeysToExtract optional keys to extract from response (none = keep full response)
     * @return aggregated JSON result
     */
    private JSONObject collectPerDevice(
            RestAPIClient client,
            List<String> resourceIds,
            String reportName,
            String apiUrl,
            DeviceParamBuilder requestBuilder,
            long collectionTime,
            boolean writeIndividualFiles,
            String filePrefix,
            String... responseKeysToExtract) {

        // Keyed by device id; devices with no usable response, or with none of the requested keys,
        // are absent.
        JSONObject result = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                // Parameters are rebuilt for each device from the caller's builder.
                Map<String, String> params = requestBuilder.buildParams(deviceId);

                JSONObject response = fetchJsonFromOPM(client, apiUrl, params, reportName + " deviceId=" + deviceId);

                // A null answer skips the device; the finally still profiles it, as a success.
                if (response == null) continue;

                // With no keys requested, the whole response is kept, and a file is written only
                // if it is not empty.
                if (responseKeysToExtract.length == 0) {
                    result.put(deviceId, response);
                    if (writeIndividualFiles && !response.isEmpty()) {
                        writeReportDataFile(deviceId, filePrefix, 1, collectionTime, response.toString());
                    }
                } else {
                    // Only the requested keys are kept; excluded rules, for example, keeps just
                    // "data".
                    JSONObject extracted = new JSONObject();
                    for (String key : responseKeysToExtract) {
                        if (response.has(key)) {
                            extracted.put(key, response.get(key));
                        }
                    }
                    // A response lacking every requested key yields neither an entry nor a file.
                    if (extracted.length() > 0) {
                        result.put(deviceId, extracted);
                        if (writeIndividualFiles) {
                            writeReportDataFile(deviceId, filePrefix, 1, collectionTime, extracted.toString());
                        }
                    }
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDevice: Exception collecting " + reportName + " for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectPerDevice:" + reportName,
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectPerDevice: Collected " + reportName + " for " + result.length() + " device(s)");
        }

        return result;
    }

    // ===============================
    // REPORT COLLECTION PATHWAYS
    // ===============================

    public JSONObject collectSecurityAudit(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // One securityAudit file per device, holding the full response, keyed in the request by
        // "rID".
        return collectPerDevice(
                client,
                resourceIds,
                "security audit",
                "/api/json/fwacompliance/getSecurityAudit",
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("rID", deviceId);
                    return p;
                },
                collectionTime,
                writeIndividualFiles,
                "securityAudit"
        );
    }


    public JSONObject collectRuleImpactInputDetails(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // One ruleImpactInputDetails file per device, holding the full response.
        return collectPerDevice(
                client,
                resourceIds,
                "rule impact input details",
                "/api/json/fwacompliance/getRuleImpactInputDetails",
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("DEVICEID", deviceId);
                    return p;
                },
                collectionTime,
                writeIndividualFiles,
                "ruleImpactInputDetails"
        );
    }

    public JSONObject collectNATRules(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualPages) {
        String reportName = "NAT rules";
        String url = "/api/json/fwarulemgmt/getNATRules";

        // Paged by the server; each page becomes its own natRules file numbered by its server
        // page.
        return collectPerDeviceWithPagination(
                client,
                resourceIds,
                reportName,
                url,
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("DEVICEID", deviceId);
                    return p;
                },
                "data",
                "TotalRecords",
                collectionTime,
                writeIndividualPages,
                "natRules"
        );
    }

    public JSONObject collectExcludedRules(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime, boolean writeIndividualFiles) {
        // Only the "data" part of each device's response is kept and written.
        return collectPerDevice(
                client,
                resourceIds,
                "excluded rules",
                "/api/json/fwarulemgmt/getExcludedRuleList",
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("DEVICEID", deviceId);
                    p.put("isDeviceGroup", isDeviceGroup);
                    return p;
                },
                collectionTime,
                writeIndividualFiles,
                "excludedRules",
                "data"
        );
    }

    public JSONObject collectPolicyAnomalies(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime, boolean writeIndividualFiles) {
        // Fetched with loadGraph "true" and anomalyType "all", so the response carries the
        // policyOptGraph that collectAnomalyStatistics reads; each full response is written as a
        // policyAnomalies file.
        return collectPerDevice(
                client,
                resourceIds,
                "policy anomalies",
                "/api/json/fwacompliance/getPolicyOptimization",
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("isDeviceGroup", isDeviceGroup);
                    p.put("DEVICEID", deviceId);
                    p.put("anomalyType", "all");
                    p.put("loadGraph", "true");
                    return p;
                },
                collectionTime,
                writeIndividualFiles,
                "policyAnomalies"
        );
    }

    public void collectAnomalyStatistics(RestAPIClient client, JSONObject policyAnomaliesResponse, List<String> resourceIds, String isDeviceGroup, long collectionTime) {
        try {
            // Without the anomalies response there is nothing to read categories from, so no
            // device gets anomaly details.
            if (policyAnomaliesResponse == null || policyAnomaliesResponse.length() == 0) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " collectAnomalyStatistics: No policyAnomalies response available for anomaly statistics collection");
                }
                return;
            }

            // Each device is handled in its own try, so one device's bad graph does not stop the
            // others.
            for (String rid : resourceIds) {
                try {
                    // Devices missing from the anomalies response, or without a graph, are skipped
                    // without being recorded.
                    JSONObject policyAnomaliesForRid = policyAnomaliesResponse.optJSONObject(rid);
                    if (policyAnomaliesForRid == null) {
                        continue;
                    }

                    JSONObject policyOptGraph = policyAnomaliesForRid.optJSONObject("policyOptGraph");
                    if (policyOptGraph == null) {
                        continue;
                    }

                    // Category and count are parallel arrays: Category ["a","b"] with count [4,0]
                    // collects only category "a", with a known total of 4 rows.
                    JSONArray categoriesArray = policyOptGraph.optJSONArray("Category");
                    JSONArray countArray = policyOptGraph.optJSONArray("count");

                    if (categoriesArray == null) {
                        continue;
                    }

				// An empty category list is recorded as a collected report with no file, so the
				// retry check does not treat this device as missed.
				if (categoriesArray.length() == 0) {
					// Successful and checked: no anomaly categories for this device.
					// Recorded even though nothing is written — otherwise this device looks
					// identical to one that was never asked at all.
					FwaUtil.recordReportCollectedWithoutFile(rid, "anomalyDetailsShort");
					continue;
				}

				// Shared across all categories of this device, so their file page numbers do not collide.
				PageCounter anomalyPageCounter = new PageCounter();
					// Counts only categories that were actually paged.
					int categoriesCollected = 0;
					for (int catIdx = 0; catIdx < categoriesArray.length(); catIdx++) {
						// Blank category names are skipped.
						String category = categoriesArray.optString(catIdx);
						if (category == null || category.isEmpty()) {
							continue;
						}

                        long categoryCount = 0;
                        // A missing or short count array gives 0, which skips the category.
                        if (countArray != null && catIdx < countArray.length()) {
                            categoryCount = countArray.optLong(catIdx, 0);
                        }

                        if (categoryCount > 0) {
                            // Every category of the device writes through the same page counter,
                            // so their files get distinct page numbers.
                            collectPolicyOptimizationByCategory(client, rid, category, categoryCount, isDeviceGroup, collectionTime, anomalyPageCounter);
							categoriesCollected++;
                        }
                    }

				// Categories were listed but none had a positive count: still recorded as checked
				// and empty.
				if (categoriesCollected == 0) {
					// Categories existed but none had a positive count — still a checked, empty report.
					FwaUtil.recordReportCollectedWithoutFile(rid, "anomalyDetailsShort");
				}
				if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
					EUMLog.log(LOG_CONST, LOGTEXT + " collectAnomalyStatistics: Anomaly statistics collected for RID: " + rid + " | Categories: " + categoriesCollected);
				}

                } catch (Exception e) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " collectAnomalyStatistics: Exception collecting anomaly statistics for RID: " + rid + " | " + e.getMessage());
                }
            }

        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectAnomalyStatistics: Exception in collectAnomalyStatistics: " + e.getMessage());
        }
    }

    /**
     * Converts full statistics details format to _short format.
     * Transforms structure from:
     * {
     *   "ruleName": {
     *     "totalRecords": 100,
     *     "collectedRecords": 100,
     *     "pages": 1,
     *     "data": [
     *       {"trackId": 11809101, "verdict": "ALLOWED", ...},
     *       {"trackId": 11809102, "verdict": "ALLOWED", ...}
     *     ]
     *   }
     * }
     * To:
     * {
     *   "ruleName": [11809101, 11809102]
     * }
     *
     * @param statisticsDetailsData Full statistics details JSONObject with trackId data
     *
     * @return JSONObject with _short format containing only trackId values as arrays
     */
    private JSONObject buildStatisticsDetailsShort(JSONObject statisticsDetailsData) {
        // Returns an empty object for null input or on an exception; the error is only logged.
        JSONObject shortFormat = new JSONObject();

        try {
            if (statisticsDetailsData == null) return shortFormat;

            Iterator<String> rbbIterator = statisticsDetailsData.keys();
            while (rbbIterator.hasNext()) {
                String rbbName = rbbIterator.next();
                JSONObject rbbData = statisticsDetailsData.optJSONObject(rbbName);
                // Entries that are not objects are skipped and get no key in the result.
                if (rbbData == null) continue;

                JSONArray categoryTrackIds = new JSONArray();
                JSONArray dataArray = rbbData.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataItem = dataArray.optJSONObject(i);
                        // Items without trackId are left out, so a name's array can be shorter
                        // than its data.
                        if (dataItem != null && dataItem.has("trackId")) {
                            Object trackId = dataItem.get("trackId");
                            categoryTrackIds.put(trackId);
                        }
                    }
                }

                // A name whose data is missing or empty still gets an empty array.
                shortFormat.put(rbbName, categoryTrackIds);
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " buildStatisticsDetailsShort: Exception in buildStatisticsDetailsShort: " + e.getMessage());
        }

        return shortFormat;
    }

    private JSONObject collectPolicyOptimizationByCategory(RestAPIClient client, String rid, String anomalyType, long count, String isDeviceGroup, long collectionTime, PageCounter filePageCounter) {
        long methodStart = System.currentTimeMillis();
        try {
            // The graph's count is passed as the known total, so pagination stops once that many
            // rows arrive and a first page with no rows counts as a count mismatch.
            PaginationContext context = new PaginationContext(
                    rid,
                    "/api/json/fwacompliance/getPolicyOptimization",
                    deviceId -> {
                        // loadGraph "false" and a single anomalyType ask for that category's rows
                        // only.
                        Map<String, String> params = new HashMap<>();
                        params.put("isDeviceGroup", isDeviceGroup);
                        params.put("DEVICEID", deviceId);
                        params.put("anomalyType", anomalyType);
                        params.put("loadGraph", "false");
                        return params;
                    },
                    "gridData",
                    null,
                    count,
                    "getPolicyOptimization category=" + anomalyType + " rid=" + rid,
                    anomalyType
            );

            // For each written page: looks up drill-down rows in the database, writes the
            // anomalyDetailsShort file, then returns the page with drill-down fields as the
            // anomalyDetails payload.
            PagePayloadBuilder anomalyPageBuilder = (pageContext, filePageNum, pageCollectionTime, pageResponse) -> {
                JSONObject drillDownData = queryPolicyOptimizationDetailsWithRecords(pageContext.itemId, pageResponse);

                JSONArray drillIds = drillDownData.optJSONArray("drillDownIds");
                if (drillIds == null) drillIds = new JSONArray();

                JSONArray drillDetails = drillDownData.optJSONArray("drillDownDetails");
                if (drillDetails == null) drillDetails = new JSONArray();

                JSONArray pageGridData = pageResponse.optJSONArray("gridData");
                if (pageGridData == null) pageGridData = new JSONArray();

                JSONObject shortPage = new JSONObject();
                shortPage.put("s247FwaSubKey", pageContext.subKey);
                shortPage.put("data", pageGridData);
                shortPage.put("drillDownDetails", drillDetails);
                // Uses the same page number as the anomalyDetails file of this page, so short page
                // 3 matches full page 3.
                writeReportDataFile(pageContext.itemId, "anomalyDetailsShort", filePageNum, pageCollectionTime, shortPage.toString());

                // The drill-down fields are added only to build the payload string and then
                // removed, leaving the response as executePagination received it.
                pageResponse.put("drillDownIds", drillIds);
                pageResponse.put("drillDownDetails", drillDetails);
                String payload = pageResponse.toString();
                pageResponse.remove("drillDownIds");
                pageResponse.remove("drillDownDetails");
                return payload;
            };

            // Pages are written but not accumulated, so all of one category's rows never need to
            // sit in memory at once.
            PaginationResult paginationResult = executePagination(client, context, collectionTime, true, "anomalyDetails", filePageCounter, anomalyPageBuilder, false);

            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " collectPolicyOptimizationByCategory: Collected policy optimization for anomalyType=" + anomalyType + " rid=" + rid
                        + ": TotalRecords=" + count
                        + " | Pages written=" + paginationResult.pagesFetched);
            }

            return null;

        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectPolicyOptimizationByCategory: Exception collecting policy optimization for category: " + anomalyType + " | " + e.getMessage());
            return null;
        } finally {
            // The whole category's time is filed as one API entry under this device.
            recordApiProfile("collectPolicyOptimizationByCategory category=" + anomalyType, rid, System.currentTimeMillis() - methodStart, true);
        }
    }

    /** Returns JSONObject with "drillDownIds" and "drillDownDetails" from policyOptimizationDetails table lookup. */
    private JSONObject queryPolicyOptimizationDetailsWithRecords(String rid, JSONObject apiResponse) {
        // Returns {"drillDownIds":[...],"drillDownDetails":[rows]} for the page, or an empty
        // object when the page has no gridData or no drill-down ids.
        long methodStart = System.currentTimeMillis();
        boolean success = false;
        JSONObject result = new JSONObject();
        try {
            if (apiResponse == null) {
                return result;
            }

            JSONArray gridData = apiResponse.optJSONArray("gridData");
            if (gridData == null || gridData.length() == 0) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " queryPolicyOptimizationDetailsWithRecords: | No gridData found for rid=" + rid);
                }
                return result;
            }

            // A set drops duplicate ids, so each drill-down row is queried once, but the id order
            // in the result is not the page order.
            Set<String> drillDownIds = new HashSet<>();
            for (int i = 0; i < gridData.length(); i++) {
                JSONObject item = gridData.optJSONObject(i);
                if (item != null) {
                    // Items without a DrillDownID give an empty string and are skipped.
                    String drillDownId = item.optString("DrillDownID");
                    if (drillDownId != null && !drillDownId.isEmpty()) {
                        drillDownIds.add(drillDownId);
                    }
                }
            }

            if (drillDownIds.isEmpty()) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " queryPolicyOptimizationDetailsWithRecords: | No DrillDownIDs extracted for rid=" + rid);
                }
                return result;
            }

            JSONArray allDbResults = executeBatchedQuery(
                    new ArrayList<>(drillDownIds),
                    batchIds -> {
                        // Drill-down IDs come from the OPM response; escape quotes before quoting them in SQL.
                        List<String> quotedIds = new ArrayList<>();
                        for (String id : batchIds) {
                            // Doubling single quotes keeps each id one SQL string literal: O'x
                            // becomes O''x.
                            quotedIds.add(id.replace("'", "''"));
                        }
                        StringBuilder query = new StringBuilder();
                        query.append("select * from policyOptimizationDetails where RID = ");
                        // The device id is appended unquoted, as a number, next to the quoted id
                        // list.
                        query.append(rid).append(" and DRILL_DOWN_ID in ('");
                        query.append(String.join("','", quotedIds)).append("')");
                        return query.toString();
                    }
            );

            JSONArray allDrillDownIds = new JSONArray();
            for (String id : drillDownIds) {
                allDrillDownIds.put(id);
            }

            // Both keys are set together, so a caller finding one can expect the other.
            if (allDrillDownIds.length() > 0) {
                success = true;
                result.put("drillDownIds", allDrillDownIds);
                result.put("drillDownDetails", allDbResults);

                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " queryPolicyOptimizationDetailsWithRecords: | Device rid=" + rid + " completed: Retrieved "
                            + allDrillDownIds.length() + " IDs and " + allDbResults.length() + " DB records (using common batch executor)");
                }
            }

            return result;

        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " queryPolicyOptimizationDetailsWithRecords: Exception querying policyOptimizationDetails for rid=" + rid + ": " + e.getMessage());
            return result;
        } finally {
            recordApiProfile("queryPolicyOptimizationDetailsWithRecords for rid=" + rid, PROFILE_COMMON,
                    System.currentTimeMillis() - methodStart, success);
        }
    }

    public JSONObject collectDuplicateObjects(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // One duplicateObjects file per device, holding the full response.
        JSONObject result = collectPerDevice(
                client,
                resourceIds,
                "duplicate objects",
                "/api/json/fwarulemgmt/showDuplicateObjectDetails",
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("rid", deviceId);
                    return p;
                },
                collectionTime,
                writeIndividualFiles,
                "duplicateObjects"
        );

        // The timestamp conversion runs after collectPerDevice has written each device's file, so
        // it changes the returned objects only.
        for (String deviceId : result.keySet()) {
            JSONObject deviceData = result.optJSONObject(deviceId);
            if (deviceData == null) continue;

            // Only sections that are objects are converted; other values are left alone.
            for (String sectionKey : deviceData.keySet()) {
                JSONObject section = deviceData.optJSONObject(sectionKey);
                if (section != null) {
                    FwaUtil.convertTimestampField(section, "GeneratedTime");
                }
            }
        }

        return result;
    }

    public JSONObject collectSecurityRules(RestAPIClient client, List<String> resourceIds,
                                           String policyId,
                                           String isDeviceGroup, long collectionTime, boolean writeIndividualPages) {
        String reportName = "security rules";
        String url = "/api/json/fwacompliance/getpolicyOverview";

        // Paged by the server; each page becomes a securityRules file, numbered by server page,
        // sorted by Starton in descending order.
        return collectPerDeviceWithPagination(
                client,
                resourceIds,
                reportName,
                url,
                deviceId -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("isDeviceGroup", isDeviceGroup);
                    p.put("DEVICEID", deviceId);
                    p.put("policyID", policyId);
                    p.put("rbbName", "Total Rules");
                    p.put("_search", "false");
                    p.put("sortByColumn", "Starton");
                    p.put("sortByType", "desc");
                    return p;
                },
                "data",
                "TotalRecords",
                collectionTime,
                writeIndividualPages,
                "securityRules"
        );
    }

    public Map<String, JSONArray> collectSummaryInfo(RestAPIClient client, List<String> resourceIds, String policyId, String isDeviceGroup, long collectionTime) {
        // Returned for collectStatisticsDetails: each device's "statistics" array, for devices
        // whose statistics call answered.
        Map<String, JSONArray> deviceStatisticsMap = new HashMap<>();
        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                // Merges two answers into one summary file: the policies from the details call and
                // the keys in SUMMARY_STAT_KEYS from the statistics call.
                JSONObject merged = new JSONObject();

                Map<String, String> detailParams = new HashMap<>();
                detailParams.put("isDeviceGroup", isDeviceGroup);
                detailParams.put("DEVICEID", deviceId);
                JSONObject details = fetchJsonFromOPM(client, "/api/json/fwacompliance/getOverviewDetails", detailParams, "getOverviewDetails deviceId=" + deviceId);
                // Only the "policies" value of the details response is kept.
                if (details != null && details.has("policies")) {
                    merged.put("policies", details.get("policies"));
                }

                Map<String, String> statsParams = new HashMap<>();
                statsParams.put("isDeviceGroup", isDeviceGroup);
                statsParams.put("DEVICEID", deviceId);
                statsParams.put("policyID", policyId);

                JSONObject stats = fetchJsonFromOPM(client, "/api/json/fwacompliance/getOverviewStatisticsCount", statsParams, "getOverviewStatisticsCount deviceId=" + deviceId);
                if (stats != null) {
                    // Only the listed keys are copied; the rest of the statistics response is
                    // dropped from the file.
                    for (String key : FwaConstants.SUMMARY_STAT_KEYS) {
                        if (stats.has(key)) {
                            merged.put(key, stats.get(key));
                        }
                    }
                    JSONArray statisticsArray = stats.optJSONArray("statistics");
                    // Kept aside for the details step; a device without this array is skipped
                    // there.
                    if (statisticsArray != null) {
                        deviceStatisticsMap.put(deviceId, statisticsArray);
                    }
                }

                // The file is written even when both calls failed, in which case it holds "{}".
                writeReportDataFile(deviceId, "summary", 1, collectionTime, merged.toString());

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectSummaryInfo: Exception collecting summary for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectSummaryInfo",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectSummaryInfo: Collected summary info for " + resourceIds.size() + " device(s)");
        }

        return deviceStatisticsMap;
    }

    public void collectStatisticsDetails(RestAPIClient client, List<String> resourceIds, Map<String, JSONArray> deviceStatisticsMap, String isDeviceGroup, long collectionTime) {
        // A null map is logged and skipped; an empty map skips every device quietly.
        if (deviceStatisticsMap == null) {
            // Guard against a missing statistics map.
            EUMLog.log(LOG_CONST, LOGTEXT + " collectStatisticsDetails: no statistics map supplied, skipping");
            return;
        }
        int collectedDeviceCount = 0;

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                // Gathers each named statistic's rows for the short file built below.
                JSONObject allStatisticsDetails = new JSONObject();

                // One counter per device, shared by all its statistics, so their statisticsDetails
                // files do not reuse page numbers.
                PageCounter statisticsPageCounter = new PageCounter();

                JSONArray statisticsArray = deviceStatisticsMap.get(deviceId);
                if (statisticsArray == null || statisticsArray.length() == 0) {
                    continue;
                }

                for (int i = 0; i < statisticsArray.length(); i++) {
                    JSONObject stat = statisticsArray.optJSONObject(i);
                    if (stat != null) {
                        String rbbName = stat.optString("rbbName");
                        long count = stat.optLong("Count", 0);

                        // Blank names and zero or negative counts are skipped, so no request is
                        // made for empty statistics.
                        if (rbbName == null || rbbName.trim().isEmpty() || count <= 0) {
                            continue;
                        }

                        // The full pages are written as statisticsDetails files inside the
                        // pagination; the returned object also keeps the rows for the short file.
                        JSONObject rbbNameData = fetchPolicyOverviewForRbbName(client, deviceId, rbbName, count, isDeviceGroup, collectionTime, statisticsPageCounter);

                        if (rbbNameData != null && rbbNameData.length() > 0) {
                            allStatisticsDetails.put(rbbName, rbbNameData);
                        }
                    }
                }

                // Devices with at least one collected statistic get a statisticsDetailsShort file
                // holding only the trackId lists.
                if (allStatisticsDetails.length() > 0) {
                    collectedDeviceCount++;

                    JSONObject statisticsDetailsShort = buildStatisticsDetailsShort(allStatisticsDetails);
                    int version = 1;
                    writeReportDataFile(deviceId, "statisticsDetailsShort", version, collectionTime, statisticsDetailsShort.toString());
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectStatisticsDetails: Exception collecting statistics details for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectStatisticsDetails",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectStatisticsDetails: Collected statistics details for " + collectedDeviceCount + " device(s)");
        }
    }

    private JSONObject fetchPolicyOverviewForRbbName(RestAPIClient client, String deviceId, String rbbName, long count, String isDeviceGroup, long collectionTime, PageCounter filePageCounter) {
        long methodStart = System.currentTimeMillis();
        // The statistic's count is the known total, so paging stops once that many rows arrive;
        // the name is stamped on each written page as its subKey.
        PaginationContext context = new PaginationContext(
                deviceId,
                "/api/json/fwacompliance/getpolicyOverview",
                rid -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("isDeviceGroup", isDeviceGroup);
                    params.put("DEVICEID", rid);
                    params.put("policyID", "all");
                    params.put("rbbName", rbbName);
                    params.put("_search", "false");
                    params.put("sortByColumn", "Starton");
                    params.put("sortByType", "desc");
                    // The builder runs for every page, so each request carries a fresh "nd" time
                    // value.
                    params.put("nd", String.valueOf(System.currentTimeMillis()));
                    return params;
                },
                "data",
                null,
                count,
                "getPolicyOverview deviceId=" + deviceId + " rbbName=" + rbbName,
                rbbName
        );

        // Writes statisticsDetails pages through the device's shared counter and keeps the rows
        // for the caller.
        PaginationResult paginationResult = executePagination(client, context, collectionTime, true, "statisticsDetails", filePageCounter);

        JSONObject result = new JSONObject();
        result.put("data", paginationResult.combinedData);
        if (paginationResult.firstResponse != null) {
            for (String key : paginationResult.firstResponse.keySet()) {
                // Page and total figures of the first response are left out; the counts below are
                // set explicitly.
                if (!"data".equals(key) && !"page".equals(key) && !"total".equals(key)) {
                    result.put(key, paginationResult.firstResponse.get(key));
                }
            }
        }
        result.put("totalRecords", count);
        result.put("collectedRecords", paginationResult.combinedData.length());
        // Pages expected from the count, not pages fetched: a count of 12001 gives 3 whatever the
        // server returned.
        result.put("pages", (int) Math.ceil((double) count / DEFAULT_ROWS_PER_PAGE));
        recordDeviceMethodProfile(deviceId, "fetchPolicyOverviewForRbbName:" + rbbName,
                System.currentTimeMillis() - methodStart, true);
        return result;
    }

    /**
     * Pages each object type's details into objectDetails files; the built per-type objects only
     * feed the device count in the log.
     */
    public void collectAllObjectDetails(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime) {
        int collectedDeviceCount = 0;

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                JSONObject deviceTypeResults = new JSONObject();

                // Shared by every type of this device, so their files get distinct page numbers.
                PageCounter objectDetailsPageCounter = new PageCounter();
                // The Network type is fetched first; its response also carries the per-type counts
                // that decide which other types are fetched.
                JSONObject probeResponse = fetchObjectDetailsWithPagination(client, deviceId, "Network", isDeviceGroup, collectionTime, objectDetailsPageCounter);

                if (probeResponse == null) {
                    continue;
                }

                // Each mapping is a [countKey, type] pair; a type is fetched only if its count in
                // the Network response is above zero.
                for (String[] mapping : FwaConstants.OBJECT_TYPE_COUNT_KEYS) {
                    String countKey = mapping[0];
                    String type = mapping[1];
                    int count = probeResponse.optInt(countKey, 0);

                    if (count <= 0) {
                        continue;
                    }

                    // The Network response is reused rather than fetched a second time.
                    JSONObject response = "Network".equals(type)
                            ? probeResponse
                            : fetchObjectDetailsWithPagination(client, deviceId, type, isDeviceGroup, collectionTime, objectDetailsPageCounter);

                    if (response != null) {
                        JSONObject typeData = new JSONObject();
                        for (String key : response.keySet()) {
                            // Paging figures are stripped; every other field of the type's result
                            // is kept.
                            if (!"page".equals(key) && !"records".equals(key) && !"total".equals(key)) {
                                typeData.put(key, response.get(key));
                            }
                        }
                        deviceTypeResults.put(type, typeData);
                    }
                }

                if (deviceTypeResults.length() > 0) {
                    collectedDeviceCount++;
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectAllObjectDetails: Exception collecting all object details for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectAllObjectDetails",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectAllObjectDetails: Collected all object details for " + collectedDeviceCount + " device(s)");
        }
    }

    /**
     * No total is known or read, so pages are requested until an empty page, a failed call or the
     * page cap: 12000 rows take four requests, with 5000, 5000 and 2000 rows and then an empty
     * page.
     */
    private JSONObject fetchObjectDetailsWithPagination(RestAPIClient client, String deviceId, String type, String isDeviceGroup, long collectionTime, PageCounter filePageCounter) {
        long methodStart = System.currentTimeMillis();
        PaginationContext context = new PaginationContext(
                deviceId,
                "/api/json/fwacompliance/getObjectOverviewDetails",
                rid -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("isDeviceGroup", isDeviceGroup);
                    params.put("rId", rid);
                    params.put("type", type);
                    params.put("sortByColumn", "Starton");
                    params.put("sortByType", "desc");
                    return params;
                },
                "data",
                null,
                null,
                "getObjectOverviewDetails deviceId=" + deviceId + " type=" + type,
                type
        );

        PaginationResult paginationResult = executePagination(client, context, collectionTime, true, "objectDetails", filePageCounter);

        long totalRecords = -1;
        if (paginationResult.firstResponse != null) {
            // The total is resolved after paging, from the type's own count key or the fallbacks.
            totalRecords = resolveObjectDetailsTotalRecords(paginationResult.firstResponse, type);
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " fetchObjectDetailsWithPagination: Fetching object details type=" + type + " for deviceId=" + deviceId
                        + ": TotalRecords=" + totalRecords);
            }
        }

        JSONObject result = new JSONObject();
        // Holds every row collected across the pages.
        result.put("data", paginationResult.combinedData);
        if (paginationResult.firstResponse != null) {
            for (String key : paginationResult.firstResponse.keySet()) {
                // Every first-response key except "data" is copied, including the paging keys that
                // a resolved total replaces just below.
                if (!"data".equals(key)) {
                    result.put(key, paginationResult.firstResponse.get(key));
                }
            }
        }
        // Only a total of zero or more overrides the first response's keys; "records" is set as
        // text.
        if (totalRecords >= 0) {
            result.put("TotalRecords", totalRecords);
            result.put("records", String.valueOf(totalRecords));
        }
        // "total" is the number of rows actually collected, not the reported count.
        result.put("total", paginationResult.combinedData.length());
        recordDeviceMethodProfile(deviceId, "fetchObjectDetailsWithPagination:" + type,
                System.currentTimeMillis() - methodStart, true);
        return result;
    }

    // Uses the object type-specific count key as primary source, then common fallbacks.
    private int resolveObjectDetailsTotalRecords(JSONObject response, String type) {
        // Checks the type's own count key first, then "objectCount", "TotalRecords", "records" and
        // "total" in that order; -1 when none gives a usable number.
        if (response == null) {
            return -1;
        }

        String typeCountKey = getObjectTypeCountKey(type);
        int total = optIntFlexible(response, typeCountKey);
        if (total >= 0) {
            return total;
        }

        String[] fallbackKeys = {"objectCount", "TotalRecords", "records", "total"};
        for (String key : fallbackKeys) {
            total = optIntFlexible(response, key);
            if (total >= 0) {
                return total;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive lookup of the count key for a type; null for unknown types, which
     * optIntFlexible then treats as missing.
     */
    private String getObjectTypeCountKey(String type) {
        if (type == null) {
            return null;
        }
        for (String[] mapping : FwaConstants.OBJECT_TYPE_COUNT_KEYS) {
            if (mapping.length >= 2 && type.equalsIgnoreCase(mapping[1])) {
                return mapping[0];
            }
        }
        return null;
    }

    /**
     * Accepts numbers and numeric strings: 42 and "42" give 42, 4.7 gives 4, while "abc", booleans
     * and missing or null values give -1, so a stored -1 reads the same as a missing one.
     */
    private int optIntFlexible(JSONObject obj, String key) {
        if (obj == null || key == null || key.isEmpty() || !obj.has(key)) {
            return -1;
        }
        Object raw = obj.opt(key);
        if (raw == null || JSONObject.NULL.equals(raw)) {
            return -1;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof String) {
            String strVal = ((String) raw).trim();
            if (strVal.isEmpty()) {
                return -1;
            }
            try {
                return Integer.parseInt(strVal);
            } catch (NumberFormatException nfe) {
                EUMLog.log(LOG_CONST, LOGTEXT + " optIntFlexible: Cannot parse value='" + strVal + "' as int for key='" + key + "'");
                return -1;
            }
        }
        return -1;
    }

    /**
     * Asks for unused interfaces and objects over today so far, in the server's time zone, and
     * writes each part as its own file.
     */
    public void collectUnusedDetails(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime) {
        int interfaceDevices = 0;
        int objectDevices = 0;

        // Both dates are formatted in the server's time zone, not the poller's.
        TimeZone opmTimeZone = NetworkObjectHolder.getSystemTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(opmTimeZone);

        Calendar cal = Calendar.getInstance(opmTimeZone);
        // The end is the current minute; the calendar is then wound back to midnight for the
        // start, so at 14:35 the range is 00:00 to 14:35 of the same day.
        String endDate = sdf.format(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String startDate = sdf.format(cal.getTime());

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                Map<String, String> params = new HashMap<>();
                params.put("isDeviceGroup", isDeviceGroup);
                params.put("DEVICEID", deviceId);
                // The device id is also sent as "repId".
                params.put("repId", deviceId);
                params.put("startDate", startDate);
                params.put("endDate", endDate);

                JSONObject response = fetchJsonFromOPM(client, "/api/json/fwacompliance/getDeviceUnusedDetails", params, "getDeviceUnusedDetails deviceId=" + deviceId);

                if (response != null) {
                    // Each part is written only when present: unassignedInterfaces and
                    // unassignedObjects are separate files, each counted for the log.
                    if (response.has("UnusedInterfacesReport")) {
                        writeReportDataFile(deviceId, "unassignedInterfaces", 1, collectionTime, response.get("UnusedInterfacesReport").toString());
                        interfaceDevices++;
                    }

                    if (response.has("UnusedObjectsReport")) {
                        writeReportDataFile(deviceId, "unassignedObjects", 1, collectionTime, response.get("UnusedObjectsReport").toString());
                        objectDevices++;
                    }
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectUnusedDetails: Exception collecting unused details for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectUnusedDetails",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectUnusedDetails: Collected unused details: interfaces=" + interfaceDevices + ", objects=" + objectDevices + " device(s)");
        }
    }

    public JSONObject collectRuleImpact(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // Returned only when files are not written per device; in file mode it stays empty.
        JSONObject ruleImpact = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                Map<String, String> listParams = new HashMap<>();
                listParams.put("rid", deviceId);

                // The list of impact reports for the device; an empty or failed list skips the
                // device.
                JSONArray reportList = fetchArrayFromOPM(client, "/api/json/fwacompliance/loadPreImpactAnalyzedListJSON", listParams, "loadPreImpactAnalyzedListJSON deviceId=" + deviceId);

                if (reportList == null || reportList.length() == 0) {
                    continue;
                }

                for (int j = 0; j < reportList.length(); j++) {
                    JSONObject report = reportList.getJSONObject(j);
                    // Converts the generation time on each listed report before it is written.
                    FwaUtil.convertTimestampField(report, "reportGenTime");

                    int impactReportId = report.optInt("impactReportId", -1);
                    // Reports with an id get their html content and edit-page data added; a
                    // missing answer simply leaves the field out.
                    if (impactReportId != -1) {
                        Map<String, String> reportParams = new HashMap<>();
                        reportParams.put("impactReportId", String.valueOf(impactReportId));
                        reportParams.put("type", "html");
                        JSONObject impactResponse = fetchJsonFromOPM(client, "/api/json/fwacompliance/getSecurityImpactReport", reportParams, "getSecurityImpactReport impactReportId=" + impactReportId);
                        if (impactResponse != null && impactResponse.has("content")) {
                            report.put("content", impactResponse.getString("content"));
                        }

                        Map<String, String> editParams = new HashMap<>();
                        editParams.put("DEVICEID", deviceId);
                        editParams.put("impactReportId", String.valueOf(impactReportId));
                        JSONObject editResponse = fetchJsonFromOPM(client, "/api/json/fwacompliance/showSecurityImpactReportEditpage", editParams, "showSecurityImpactReportEditpage deviceId=" + deviceId + " impactReportId=" + impactReportId);
                        if (editResponse != null) {
                            report.put("editdata", editResponse);
                        }
                    }
                }

                // The enriched list is written as one ruleImpact file per device.
                if (writeIndividualFiles) {
                    writeReportDataFile(deviceId, "ruleImpact", 1, collectionTime, reportList.toString());
                } else {
                    ruleImpact.put(deviceId, reportList);
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectRuleImpact: Exception collecting rule impact for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectRuleImpact",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            // In file mode the figure is the number of devices asked, not the number that produced
            // a file.
            EUMLog.log(LOG_CONST, LOGTEXT + " collectRuleImpact: Collected rule impact for " + (writeIndividualFiles ? resourceIds.size() : ruleImpact.length()) + " device(s)");
        }

        return ruleImpact;
    }

    public JSONObject collectRiskSummary(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime, boolean writeIndividualFiles) {
        // Returned only when files are not written; in file mode it stays empty.
        JSONObject riskSummary = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                Map<String, String> statusParams = new HashMap<>();
                statusParams.put("rid", deviceId);
                statusParams.put("isDeviceGroup", isDeviceGroup);

                JSONObject status = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskAnalysisStatus", statusParams, "getRiskAnalysisStatus deviceId=" + deviceId);

                // Devices whose risk analysis has not been generated, or whose status call failed,
                // are skipped without any further calls.
                if (status == null || !status.optBoolean("isRiskGenerated", false)) {
                    continue;
                }

                JSONObject merged = new JSONObject();
                merged.put("status", status);

                // The same details endpoint is called three times, with types count, trend and
                // severity; each part is kept only if its key is present.
                Map<String, String> countParams = buildRiskDetailParams(deviceId, "count", isDeviceGroup);
                JSONObject countResp = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskAnalysisDetails", countParams, "getRiskAnalysisDetails type=count deviceId=" + deviceId);

                if (countResp != null && countResp.has("summary")) {
                    JSONObject summary = countResp.getJSONObject("summary");
                    // The summary's generated time is converted before it is stored.
                    FwaUtil.convertTimestampField(summary, "generatedTime");
                    merged.put("summary", summary);
                }

                Map<String, String> trendParams = buildRiskDetailParams(deviceId, "trend", isDeviceGroup);
                JSONObject trendResp = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskAnalysisDetails", trendParams, "getRiskAnalysisDetails type=trend deviceId=" + deviceId);

                if (trendResp != null && trendResp.has("trend")) {
                    merged.put("trend", trendResp.get("trend"));
                }

                Map<String, String> severityParams = buildRiskDetailParams(deviceId, "severity", isDeviceGroup);
                JSONObject severityResp = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskAnalysisDetails", severityParams, "getRiskAnalysisDetails type=severity deviceId=" + deviceId);

                if (severityResp != null && severityResp.has("severity")) {
                    merged.put("severity", severityResp.get("severity"));
                }

                // The status is always present at this point, so a generated device always gets a
                // riskSummary entry.
                if (merged.length() > 0) {
                    if (writeIndividualFiles) {
                        writeReportDataFile(deviceId, "riskSummary", 1, collectionTime, merged.toString());
                    } else {
                        riskSummary.put(deviceId, merged);
                    }
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectRiskSummary: Exception collecting risk summary for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectRiskSummary",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectRiskSummary: Collected risk summary for " + (writeIndividualFiles ? resourceIds.size() : riskSummary.length()) + " device(s)");
        }

        return riskSummary;
    }

    public JSONObject collectRiskRules(RestAPIClient client, List<String> resourceIds, String isDeviceGroup, long collectionTime, boolean writeIndividualFiles) {
        // Returned only when files are not written; in file mode it stays empty.
        JSONObject riskRules = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                Map<String, String> statusParams = new HashMap<>();
                statusParams.put("rid", deviceId);
                statusParams.put("isDeviceGroup", isDeviceGroup);

                JSONObject status = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskAnalysisStatus", statusParams, "getRiskAnalysisStatus deviceId=" + deviceId);

                // Same generation check as collectRiskSummary, one call made per method.
                if (status == null || !status.optBoolean("isRiskGenerated", false)) {
                    continue;
                }

                JSONObject merged = new JSONObject();

                Map<String, String> ruleParams = new HashMap<>();
                ruleParams.put("isDeviceGroup", isDeviceGroup);
                ruleParams.put("rid", deviceId);
                ruleParams.put("category", "Rule");
                // Rule and Risk categories are fetched separately and stored under riskRuleDetails
                // and riskCategoryDetails.
                JSONObject ruleDetailsResp = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskRuleDetails", ruleParams, "getRiskRuleDetails category=Rule deviceId=" + deviceId);
                if (ruleDetailsResp != null) {
                    merged.put("riskRuleDetails", ruleDetailsResp);
                }

                Map<String, String> riskParams = new HashMap<>();
                riskParams.put("isDeviceGroup", isDeviceGroup);
                riskParams.put("rid", deviceId);
                riskParams.put("category", "Risk");
                JSONObject riskDetailsResp = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRiskRuleDetails", riskParams, "getRiskRuleDetails category=Risk deviceId=" + deviceId);
                if (riskDetailsResp != null) {
                    merged.put("riskCategoryDetails", riskDetailsResp);
                }

                // A device whose two category calls both failed gets no file.
                if (merged.length() > 0) {
                    if (writeIndividualFiles) {
                        writeReportDataFile(deviceId, "riskRules", 1, collectionTime, merged.toString());
                    } else {
                        riskRules.put(deviceId, merged);
                    }
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectRiskRules: Exception collecting risk rules for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectRiskRules",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectRiskRules: Collected risk rules for " + (writeIndividualFiles ? resourceIds.size() : riskRules.length()) + " device(s)");
        }

        return riskRules;
    }

    /**
     * These detail calls take the device as "rId", unlike the status call, which sends "rid".
     */
    private Map<String, String> buildRiskDetailParams(String deviceId, String type, String isDeviceGroup) {
        Map<String, String> p = new HashMap<>();
        p.put("isDeviceGroup", isDeviceGroup);
        p.put("rId", deviceId);
        p.put("type", type);
        return p;
    }

    public JSONObject collectStandardReport(RestAPIClient client, JSONArray deviceInfo, long collectionTime, boolean writeIndividualFiles) {
        // The widget names are sent as a JSON array string, the same for every device.
        JSONArray widgetsArray = new JSONArray();
        for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
            widgetsArray.put(widget);
        }
        String selectedWidgetsStr = widgetsArray.toString();

        JSONObject standardReport = new JSONObject();

        // Works from the merged device entries rather than ids because it also needs each device's
        // display name.
        for (int i = 0; i < deviceInfo.length(); i++) {
            JSONObject device = deviceInfo.getJSONObject(i);
            int resourceId = device.optInt("RESOURCEID", -1);
            if (resourceId != -1) {
                String deviceId = String.valueOf(resourceId);
                // Falls back to RESOURCENAME, then to an empty string, when DISPLAYNAME is absent.
                String displayName = device.optString("DISPLAYNAME", device.optString("RESOURCENAME", ""));
                long methodStart = System.currentTimeMillis();
                boolean methodFailed = false;
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("selectedWidgets", selectedWidgetsStr);
                    params.put("displayName", displayName);
                    params.put("rID", deviceId);
                    params.put("reportID", deviceId);

                    // The widget view call is made with POST; reportID carries the device id as
                    // well.
                    JSONObject response = fetchJsonFromOPMPost(client, "/api/json/fwacompliance/changeWidgetView", params, "changeWidgetView deviceId=" + deviceId);

                    // A failed call skips the device; the finally still profiles it, as a success.
                    if (response == null) {
                        continue;
                    }

                    JSONObject deviceReport = new JSONObject();
                    for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
                        if (response.has(widget)) {
                            // getJSONObject throws if a widget's value is not an object, which
                            // aborts this device's report and is logged below.
                            JSONObject widgetData = response.getJSONObject(widget);
                            FwaUtil.convertTimestampField(widgetData, "lastGenerated");
                            deviceReport.put(widget, widgetData);
                        }
                    }

                    if (response.has("generatedStandards")) {
                        deviceReport.put("generatedStandards", response.get("generatedStandards"));
                    }

                    if (response.has("selectedWidgets")) {
                        deviceReport.put("selectedWidgets", response.get("selectedWidgets"));
                    }

                    if (response.has("allWidgets")) {
                        deviceReport.put("allWidgets", response.get("allWidgets"));
                    }

                    // netWorkDetails stays in the written file and in the returned object, where
                    // extractAndFlattenNetworkDetails takes it out later.
                    if (response.has("netWorkDetails")) {
                        deviceReport.put("netWorkDetails", response.get("netWorkDetails"));
                    }

                    // A response with none of the expected keys produces neither a file nor an
                    // entry.
                    if (deviceReport.length() > 0) {
                        if (writeIndividualFiles) {
                            writeReportDataFile(deviceId, "standardReport", 1, collectionTime, deviceReport.toString());
                        }
                        standardReport.put(deviceId, deviceReport);
                    }

                } catch (Exception e) {
                    methodFailed = true;
                    EUMLog.log(LOG_CONST, LOGTEXT + " collectStandardReport: Exception collecting standard report for deviceId=" + deviceId + ": " + e.getMessage());
                } finally {
                    recordDeviceMethodProfile(deviceId, "collectStandardReport",
                            System.currentTimeMillis() - methodStart, !methodFailed);
                }
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectStandardReport: Collected standard report for " + standardReport.length() + " device(s)");
        }

        return standardReport;
    }

    public JSONObject collectStandardReportDetails(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // Returned only when files are not written; in file mode it stays empty.
        JSONObject allDetails = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            JSONObject deviceDetails = new JSONObject();

            // One lastGen call per widget; a failure costs only that widget and marks the device's
            // profile as failed.
            for (String reportName : FwaConstants.STANDARD_REPORT_WIDGETS) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("reportName", reportName);
                    params.put("rID", deviceId);

                    JSONObject response = fetchJsonFromOPM(client, "/api/json/fwacompliance/lastGen", params, "lastGen reportName=" + reportName + " rID=" + deviceId);

                    if (response != null) {
                        if (response.has("resultJSONObject")) {
                            JSONObject resultObj = response.optJSONObject("resultJSONObject");
                            if (resultObj != null) {
                                FwaUtil.convertTimestampField(resultObj, "reportDate");
                            }
                        }

                        // The date fields are converted in place before the response is kept.
                        FwaUtil.convertTimestampField(response, "todaysDate");
                        FwaUtil.convertTimestampField(response, "latestConfigVersion");

                        deviceDetails.put(reportName, response);
                    }

                } catch (Exception e) {
                    methodFailed = true;
                    EUMLog.log(LOG_CONST, LOGTEXT + " collectStandardReportDetails: Exception collecting lastGen for reportName=" + reportName + " deviceId=" + deviceId + ": " + e.getMessage());
                }
            }

            if (deviceDetails.length() > 0) {
                if (writeIndividualFiles) {
                    for (String widget : FwaConstants.STANDARD_REPORT_WIDGETS) {
                        if (deviceDetails.has(widget)) {
                            // Runs of whitespace become single underscores, so "Some Widget" is
                            // written as "standardReport_Some_Widget", a name isKnownReport
                            // accepts.
                            String widgetKey = "standardReport_" + widget.replaceAll("\\s+", "_");
                            writeReportDataFile(deviceId, widgetKey, 1, collectionTime, deviceDetails.get(widget).toString());
                        }
                    }
                } else {
                    allDetails.put(deviceId, deviceDetails);
                }
            }
            // Profiled after the loop since failures are caught per widget.
            recordDeviceMethodProfile(deviceId, "collectStandardReportDetails",
                    System.currentTimeMillis() - methodStart, !methodFailed);
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectStandardReportDetails: Collected standard report details (lastGen) for " + (writeIndividualFiles ? resourceIds.size() : allDetails.length()) + " device(s)");
        }

        return allDetails;
    }

    public JSONObject collectRuleExpiryDetails(RestAPIClient client, List<String> resourceIds, long collectionTime, boolean writeIndividualFiles) {
        // Returned only when files are not written; in file mode it stays empty.
        JSONObject allDetails = new JSONObject();

        for (String deviceId : resourceIds) {
            long methodStart = System.currentTimeMillis();
            boolean methodFailed = false;
            try {
                JSONObject deviceDetails = buildRuleExpiryDetailsForDevice(client, deviceId);

                // Devices for which no expiry call answered get no file.
                if (deviceDetails != null && deviceDetails.length() > 0) {
                    if (writeIndividualFiles) {
                        writeReportDataFile(deviceId, "expiryNotification", 1, collectionTime, deviceDetails.toString());
                    } else {
                        allDetails.put(deviceId, deviceDetails);
                    }
                }

            } catch (Exception e) {
                methodFailed = true;
                EUMLog.log(LOG_CONST, LOGTEXT + " collectRuleExpiryDetails: Exception in collectRuleExpiryDetails for deviceId=" + deviceId + ": " + e.getMessage());
            } finally {
                recordDeviceMethodProfile(deviceId, "collectRuleExpiryDetails",
                        System.currentTimeMillis() - methodStart, !methodFailed);
            }
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectRuleExpiryDetails: Collected rule expiry details for " + (writeIndividualFiles ? resourceIds.size() : allDetails.length()) + " device(s)");
        }

        return allDetails;
    }

    /**
     * Calls the expiry endpoint once per [type, filter] pair and keeps each answer under its own
     * key; failed calls are simply absent.
     */
    public JSONObject buildRuleExpiryDetailsForDevice(RestAPIClient client, String deviceId) {
        JSONObject deviceDetails = new JSONObject();
        try {
            for (String[] paramEntry : FwaConstants.RULE_EXPIRY_PARAMS) {
                String type = paramEntry[0];
                String filter = paramEntry[1];

                // A type with a filter is keyed "type_filter", a type without one just by its
                // name.
                String subKey = (filter != null) ? type + "_" + filter : type;

                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("isDeviceGroup", "false");
                    params.put("rid", deviceId);
                    params.put("type", type);
                    // The filter parameter is omitted, not sent empty, when the pair has none.
                    if (filter != null) {
                        params.put("filter", filter);
                    }

                    JSONObject response = fetchJsonFromOPM(client, "/api/json/fwarulemgmt/getRuleExpiryDetails", params, "ruleExpiry type=" + type + (filter != null ? " filter=" + filter : "") + " rid=" + deviceId);

                    if (response != null) {
                        deviceDetails.put(subKey, response);
                    }

                } catch (Exception e) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " buildRuleExpiryDetailsForDevice: Exception collecting ruleExpiry for type=" + type + " filter=" + filter + " deviceId=" + deviceId + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " buildRuleExpiryDetailsForDevice: Exception in buildRuleExpiryDetailsForDevice for deviceId=" + deviceId + ": " + e.getMessage());
        }
        return deviceDetails;
    }

    /**
     * Collects and merges device info from all sources for the given devices.
     * <p>
     * Data sources:
     * 1. Inventory device list (getFWAInventoryDeviceList)
     * 2. getFWDeviceDetails
     * 3. Threshold stats from SQL (FWAHealthCheckDetails + RuleMgmtCountDetails)
     * 4. Rule statistics from getRuleMgmtTabList API
     * <p>
     * Merge order: rawDevice -> + inventory -> + deviceDetails -> + thresholds -> + ruleStats
     * Keys already present in the merged object are NOT overwritten by inventory or deviceDetails
     * (rename/convert steps explicitly update).
     * <p>
     * When writeDeviceInfoPerRid=true each merged device is written as a separate "deviceInfo" file per rid.
     *
     * @param rawDevices            raw device list; entries that are not JSON objects are skipped when collecting rids
     * @param collectionTime          cycle-level unique timestamp for file naming
     * @param writeDeviceInfoPerRid   true = persist each device to disk (deviceInfo file)
     * @param rIdFilter               rids to keep in the rule statistics, or null/empty for all
     * @return merged device info array, or empty array if rawDevices is empty
     */
    private JSONArray collectDeviceInfo(
            RestAPIClient client, JSONArray rawDevices,
            long collectionTime, boolean writeDeviceInfoPerRid, Set<String> rIdFilter) {

        // Null or empty input returns an empty array without any remote calls.
        if (rawDevices == null || rawDevices.length() == 0) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: No raw devices to collect info for");
            return new JSONArray();
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: Collecting device info for " + rawDevices.length() + " device(s)");
        }

        List<String> resourceIds = new ArrayList<>();
        for (int i = 0; i < rawDevices.length(); i++) {
            // Non-object entries are logged and left out of the id list used for the threshold
            // query.
            JSONObject device = rawDevices.optJSONObject(i);
            if (device == null) {
                EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: skipping non-object entry at index " + i
                        + " of " + rawDevices.length() + " in rawDevices");
                continue;
            }
            String rid = String.valueOf(device.optInt("RESOURCEID", -1));
            if (!"-1".equals(rid)) {
                resourceIds.add(rid);
            }
        }

        // Each source is fetched once for all devices, then looked up per device by id.
        Map<String, JSONObject> inventoryMap = fetchInventoryDeviceListMap(client);
        Map<String, JSONObject> deviceDetailsMap = fetchDeviceDetailsMap(client);
        Map<String, JSONObject> thresholdMap = fetchThresholdStatsByRid(resourceIds);
        // An empty filter is turned into null so the rule statistics keep every device.
        Map<String, JSONObject> ruleStatsMap = fetchRuleStatisticsByRid(client, rIdFilter != null && !rIdFilter.isEmpty() ? rIdFilter : null);

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: inventory device list returned " + inventoryMap.size() + " device(s)");
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: getFWDeviceDetails returned " + deviceDetailsMap.size() + " device(s)");
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: threshold stats returned " + thresholdMap.size() + " device(s)");
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: rule statistics returned " + ruleStatsMap.size() + " device(s)");
        }

        JSONArray mergedDevices = new JSONArray();

        for (int i = 0; i < rawDevices.length(); i++) {
            JSONObject dcDevice = rawDevices.getJSONObject(i);
            // A device with no RESOURCEID becomes "-1", matches no source entry and is not
            // written, but is still added to the result.
            String resourceId = String.valueOf(dcDevice.optInt("RESOURCEID", -1));
            long methodStart = System.currentTimeMillis();
            JSONObject merged = new JSONObject();

            // 1. Start with the raw device
            for (String key : dcDevice.keySet()) {
                merged.put(key, dcDevice.opt(key));
            }

            // 2. Merge inventory data (cross-reference aliases to avoid duplicate keys)
            JSONObject inventory = inventoryMap.get(resourceId);
            // Inventory fields are added only where absent, skipping its aliases of fields already
            // present.
            mergeInventoryFields(merged, inventory);

            // 3. Merge deviceDetails data (only keys not already present)
            JSONObject details = deviceDetailsMap.get(resourceId);
            // Device details, too, only fill keys still missing after the inventory merge.
            if (details != null) {
                for (String key : details.keySet()) {
                    if (!merged.has(key)) {
                        merged.put(key, details.opt(key));
                    }
                }
            }

            // 4. Rename fields for downstream compatibility
            renameKey(merged, "LAST_UPDATED_ON", "lastUpdateOn");
            // securityAuditTime first comes from lastGeneratedTime; enrichComplianceReportTime
            // below replaces it when a report file is found.
            renameKey(merged, "lastGeneratedTime", "securityAuditTime");

            // 5. Convert time fields to timestamps
            FwaUtil.convertTimeFieldsToTimestamp(merged);

            // 6. Set securityAuditTime from the compliance report directory when a report file is found
            enrichComplianceReportTime(merged, resourceId);

            // 7. Attach infrastructure stats
            JSONObject thresholdObj = thresholdMap.get(resourceId);
            // Stats objects are attached only when not empty.
            if (thresholdObj != null && !thresholdObj.isEmpty()) {
                merged.put("thresholdObj", thresholdObj);
            }

            JSONObject ruleStats = ruleStatsMap.get(resourceId);
            if (ruleStats != null && !ruleStats.isEmpty()) {
                merged.put("devicerulestatistics", ruleStats);
            }

            // Each device is written as its own deviceInfo file before being added to the result.
            if (writeDeviceInfoPerRid && !"-1".equals(resourceId)) {
                writeReportDataFile(resourceId, "deviceInfo", 1, collectionTime, merged.toString());
            }

            mergedDevices.put(merged);
            // Each device's merge is profiled as a success; the fetches above are profiled
            // separately.
            recordDeviceMethodProfile(resourceId, "collectDeviceInfo", System.currentTimeMillis() - methodStart, true);
        }

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectDeviceInfo: Merged device info count: " + mergedDevices.length());
        }

        return mergedDevices;
    }

    /**
     * Merges inventory device list fields into merged, skipping aliased keys
     * whose counterpart already exists in merged.
     */
    private void mergeInventoryFields(JSONObject merged, JSONObject inventory) {
        // A device missing from the inventory list keeps its merged fields unchanged.
        if (merged == null || inventory == null) {
            return;
        }
        for (String key : inventory.keySet()) {
            // Skip inventory keys that duplicate device list fields
            if (shouldSkipInventoryAlias(merged, key)) {
                continue;
            }
            // Only add keys not already present from earlier sources
            if (!merged.has(key)) {
                merged.put(key, inventory.opt(key));
            }
        }
    }

    // Inventory keys rid, reportID, resName, dispName and vendor are aliases of RESOURCEID, REPORTID,
    // RESOURCENAME, DISPLAYNAME and VENDOR_TYPE; they are skipped when the counterpart is already present.
    private boolean shouldSkipInventoryAlias(JSONObject merged, String inventoryKey) {
        if ("rid".equals(inventoryKey)) {
            return merged.has("RESOURCEID");
        }
        if ("reportID".equals(inventoryKey)) {
            return merged.has("REPORTID");
        }
        if ("resName".equals(inventoryKey)) {
            return merged.has("RESOURCENAME");
        }
        if ("dispName".equals(inventoryKey)) {
            return merged.has("DISPLAYNAME");
        }
        if ("vendor".equals(inventoryKey)) {
            return merged.has("VENDOR_TYPE");
        }
        return false;
    }

    /**
     * Maps each inventory row by rid, falling back to RESOURCEID and then REPORTID when an earlier
     * key is missing or unreadable.
     */
    private Map<String, JSONObject> fetchInventoryDeviceListMap(RestAPIClient client) {
        long methodStart = System.currentTimeMillis();
        Map<String, JSONObject> inventoryMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        // An empty filter object asks for every inventory device.
        params.put("advancedFilters", "{}");
        JSONArray list = fetchArrayFromOPM(client, "/api/json/fwainventory/getFWAInventoryDeviceList", params, "device list");

        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                // Try "rid" first, then RESOURCEID and REPORTID as fallbacks
                String rid = "";
                // optInt also reads numeric strings, so a row with rid "12" is stored under "12".
                if (row.has("rid")) {
                    rid = String.valueOf(row.optInt("rid", -1));
                }
                if (rid.isEmpty() || "-1".equals(rid)) {
                    if (row.has("RESOURCEID")) {
                        rid = String.valueOf(row.optInt("RESOURCEID", -1));
                    }
                }
                if (rid.isEmpty() || "-1".equals(rid)) {
                    if (row.has("REPORTID")) {
                        rid = String.valueOf(row.optInt("REPORTID", -1));
                    }
                }
                // Rows with no usable id are dropped; for duplicate ids the last row wins.
                if (!rid.isEmpty() && !"-1".equals(rid)) {
                    inventoryMap.put(rid, row);
                }
            }
        }
        recordCommonMethodProfile("fetchInventoryDeviceListMap", System.currentTimeMillis() - methodStart, !inventoryMap.isEmpty());
        return inventoryMap;
    }

    /**
     * The details are keyed by their ResourceId text as given, with no numeric conversion, and
     * rows without one are dropped.
     */
    private Map<String, JSONObject> fetchDeviceDetailsMap(RestAPIClient client) {
        long methodStart = System.currentTimeMillis();
        Map<String, JSONObject> detailsMap = new HashMap<>();
        JSONArray detailsArray = fetchArrayFromOPM(client, "/api/json/fwasettings/getFWDeviceDetails", new HashMap<>(), "getFWDeviceDetails");
        if (detailsArray != null) {
            for (int i = 0; i < detailsArray.length(); i++) {
                JSONObject detail = detailsArray.getJSONObject(i);
                String rid = detail.optString("ResourceId", "");
                if (!rid.isEmpty()) {
                    detailsMap.put(rid, detail);
                }
            }
        }
        recordCommonMethodProfile("fetchDeviceDetailsMap", System.currentTimeMillis() - methodStart, !detailsMap.isEmpty());
        return detailsMap;
    }


    /**
     * Returns devices that are new or whose LAST_UPDATED_ON changed since the cache; devices with
     * only a status change are set aside in statusOnlyChangedRIds instead.
     */
    private JSONArray getChangedDevices(JSONArray rawDevices) {
        long methodStart = System.currentTimeMillis();
        JSONArray changed = new JSONArray();
        for (int i = 0; i < rawDevices.length(); i++) {
            JSONObject device = rawDevices.getJSONObject(i);
            String resourceId = String.valueOf(device.optInt("RESOURCEID", -1));
            // Entries without an id are ignored, so they are never collected on a later run.
            if ("-1".equals(resourceId)) continue;

            Long cachedTimestamp = LAST_UPDATED_CACHE.get(resourceId);
            // A missing or "-" time reads as -1, so a device that never has one is not seen as
            // changed.
            long currentTimestamp = resolveLastUpdatedTime(device);

            // A device not yet in the cache is collected in full.
            if (cachedTimestamp == null) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " getChangedDevices: New device detected: rid=" + resourceId);
                }
                changed.put(device);
            } else if (currentTimestamp != cachedTimestamp) {
                if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " getChangedDevices: Change detected for rid=" + resourceId
                            + " | cached=" + cachedTimestamp + " | current=" + currentTimestamp);
                }
                changed.put(device);
            } else {
                // Status is compared only when the configuration time is unchanged; a device with
                // a new time is already being collected in full.
                Integer cachedStatus = LAST_STATUS_CACHE.get(resourceId);
                int currentStatus = resolveStatus(device);
                // Mirror the timestamp check: cache initialises on first sight, only a later difference counts
                if (cachedStatus != null && currentStatus != Integer.MIN_VALUE
                        && currentStatus != cachedStatus) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " getChangedDevices: Status changed for rid=" + resourceId
                            + " | cached=" + describeStatus(cachedStatus)
                            + " | current=" + describeStatus(currentStatus)
                            + (device.optString("ERRORSTRING", "").trim().isEmpty()
                               ? "" : " | opmError=" + device.optString("ERRORSTRING", "").trim())
                            + " - collecting deviceInfo only");
                    // Consumed by collectStatusOnlyDeviceInfo after doDataCollection returns.
                    statusOnlyChangedRIds.add(resourceId);
                }
            }
        }
        recordCommonMethodProfile("getChangedDevices", System.currentTimeMillis() - methodStart, true);
        return changed;
    }

    /**
     * Collects deviceInfo for devices whose status changed with no configuration change, so the new
     * status reaches the server without a full collection.
     */
    private void collectStatusOnlyDeviceInfo() {
        // Nothing to do unless the change check found status-only devices.
        if (statusOnlyChangedRIds.isEmpty()) {
            return;
        }
        // The set is copied and cleared first, so a later run of this instance does not send the
        // same devices again.
        Set<String> rIds = new LinkedHashSet<>(statusOnlyChangedRIds);
        statusOnlyCount = rIds.size();
        statusOnlyChangedRIds.clear();

        EUMLog.log(LOG_CONST, LOGTEXT + " collectStatusOnlyDeviceInfo: status changed with no configuration"
                + " change for " + rIds.size() + " device(s) " + rIds
                + " - collecting deviceInfo as a partial DC");

        try {
            // A fresh collector runs the partial DC with its own collectionTime, folder and
            // summary state; on this thread it reuses the run's profiler.
            new FwaDataCollector().doPartialDC("deviceInfo", rIds);
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " collectStatusOnlyDeviceInfo: Exception collecting deviceInfo"
                    + " for " + rIds + " : " + e.getMessage());
            EUMLog.printStackTrace(LOG_CONST, e);
        }
    }

    /** OPM status codes mean nothing to a reader, so the summary names them. */
    private static String describeStatus(Integer status) {
        // Null and the missing-status marker both read "none"; unknown codes are shown as the bare
        // number.
        if (status == null || status == Integer.MIN_VALUE) return "none";
        switch (status) {
            case -1: return "-1(loginError->down)";
            case 0:  return "0(down)";
            case 1:  return "1(up)";
            case 2:  return "2(trouble)";
            default: return String.valueOf(status);
        }
    }

    /** Reads the device's current status from the listDC entry; Integer.MIN_VALUE when absent. */
    private int resolveStatus(JSONObject device) {
        // Integer.MIN_VALUE serves as the missing marker, so the caches never store a status for a
        // device without one.
        return device.optInt("STATUS", Integer.MIN_VALUE);
    }

    private long resolveLastUpdatedTime(JSONObject device) {
        // Empty strings and "-" count as no time and give -1.
        String dateStr = device.optString("LAST_UPDATED_ON", "").trim();
        if (dateStr.isEmpty() || "-".equals(dateStr)) {
            return -1; // No valid timestamp available
        }
        return FwaUtil.parseTimestamp(dateStr);
    }

    private void updateLastUpdatedCache(JSONArray changedDevices, JSONArray allDevices) {
        // Stores times only for the devices just collected; unchanged devices keep their cached
        // values, which match the current ones anyway.
        long methodStart = System.currentTimeMillis();
        if (changedDevices != null) {
            for (int i = 0; i < changedDevices.length(); i++) {
                JSONObject device = changedDevices.getJSONObject(i);
                String resourceId = String.valueOf(device.optInt("RESOURCEID", -1));
                if ("-1".equals(resourceId)) continue;
                long ts = resolveLastUpdatedTime(device);
                LAST_UPDATED_CACHE.put(resourceId, ts);
            }
        }

        // Only the key set is used, to prune both caches.
        Map<String, Long> currentDeviceIds = new HashMap<>();
        if (allDevices != null) {
            for (int i = 0; i < allDevices.length(); i++) {
                JSONObject device = allDevices.getJSONObject(i);
                String resourceId = String.valueOf(device.optInt("RESOURCEID", -1));
                if ("-1".equals(resourceId)) continue;
                currentDeviceIds.put(resourceId, 0L);
            }
        }

        // Devices no longer listed are dropped, so if they reappear they are treated as new and
        // collected in full.
        LAST_UPDATED_CACHE.keySet().retainAll(currentDeviceIds.keySet());
        if (allDevices != null) {
            for (int i = 0; i < allDevices.length(); i++) {
                JSONObject device = allDevices.getJSONObject(i);
                String resourceId = String.valueOf(device.optInt("RESOURCEID", -1));
                // Statuses are refreshed for every listed device, collected or not, so the next
                // run compares against today's value.
                int status = resolveStatus(device);
                if ("-1".equals(resourceId) || status == Integer.MIN_VALUE) continue;
                LAST_STATUS_CACHE.put(resourceId, status);
            }
        }
        LAST_STATUS_CACHE.keySet().retainAll(currentDeviceIds.keySet());

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " updateLastUpdatedCache: Cache updated with "
                    + LAST_UPDATED_CACHE.size() + " device(s)");
        }
        recordCommonMethodProfile("updateLastUpdatedCache", System.currentTimeMillis() - methodStart, true);
    }

    // ===============================
    // COMPLIANCE REPORT TIME
    // ===============================

    /**
     * Sets "securityAuditTime" on the merged deviceInfo object from the compliance report
     * directory on disk ({@code server/configData/{rid}/*.html}), when a report file is found.
     *
     * @param device   merged deviceInfo JSONObject (mutated in place)
     * @param resourceId the device resource ID
     */
    private void enrichComplianceReportTime(JSONObject device, String resourceId) {
        // Leaves the device untouched when no report directory or file is found.
        if (device == null || "-1".equals(resourceId)) {
            return;
        }
		long timestamp = getLastCompReportTimestamp(resourceId);
		// A zero or negative time is ignored.
		if (timestamp > 0) {
			device.put("securityAuditTime", timestamp);
		}
	}

    /**
     * Returns the last-modified timestamp (epoch ms) of the first HTML compliance report file
     * listed in {@code opManagerHome/server/configData/{rid}/}.
     *
     * @param resourceId the device resource ID
     * @return epoch ms of the report's last-modified, or -1 if none found
     */
    private long getLastCompReportTimestamp(String resourceId) {
        // Looks in server/configData/{rid} under the home directory returned by
        // NetUtils.getOpManagerHome.
        try {
            String basePath = NetUtils.getOpManagerHome()
                    + File.separator + "server"
                    + File.separator + "configData"
                    + File.separator + resourceId;
            File dir = new File(basePath);
            if (!dir.exists() || !dir.isDirectory()) {
                return -1;
            }

			// Find HTML report files for this device.
			File[] htmlFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Matches any name ending in "html", including ".xhtml" names.
                    return pathname.getName().endsWith("html");
                }
            });

            if (htmlFiles != null && htmlFiles.length > 0) {
                // File.listFiles returns entries in no guaranteed order, so with several report
                // files the time is that of whichever the platform lists first.
                return htmlFiles[0].lastModified();
            }
        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " getLastCompReportTimestamp: Exception in getLastCompReportTimestamp for rid=" + resourceId + ": " + e.getMessage());
        }

        return -1;
    }

    private static void renameKey(JSONObject obj, String oldKey, String newKey) {
        // A missing old key leaves the object unchanged; otherwise the value moves, e.g.
        // LAST_UPDATED_ON becomes lastUpdateOn.
        if (obj.has(oldKey)) {
            obj.put(newKey, obj.opt(oldKey));
            obj.remove(oldKey);
        }
    }

    // ===============================
    // PROFILING HELPERS
    // ===============================

    private void recordApiProfile(String apiKey, String deviceId, long elapsedMs, boolean success) {
        // A no-op when no profiler is active on this thread, which is true for all four record
        // helpers.
        RunProfiler profiler = ACTIVE_PROFILER.get();
        if (profiler != null) {
            profiler.recordApi(apiKey, deviceId, elapsedMs, success);
        }
    }

    private String extractProfileDeviceId(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return PROFILE_COMMON;
        }
        // The first non-blank key in this order wins: {"rid":"12","type":"x"} gives "12";
        // {"impactReportId":"5"} matches none and is filed under "common".
        String[] keys = new String[]{"DEVICEID", "rID", "rid", "rId", "reportID", "repId", "id"};
        for (String key : keys) {
            String value = params.get(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return PROFILE_COMMON;
    }

    private void recordWriteProfile(String rid, String reportName, long elapsedMs, boolean success) {
        RunProfiler profiler = ACTIVE_PROFILER.get();
        if (profiler != null) {
            profiler.recordWrite(rid, reportName, elapsedMs, success);
        }
    }

    /**
     * Files the method time under the given device, which is how per-device step times reach the
     * summary.
     */
    private void recordDeviceMethodProfile(String rid, String methodName, long elapsedMs, boolean success) {
        RunProfiler profiler = ACTIVE_PROFILER.get();
        if (profiler != null) {
            profiler.recordMethod(rid, methodName, elapsedMs, success);
        }
    }

    /**
     * Same as the per-device variant but always filed under "common".
     */
    private void recordCommonMethodProfile(String methodName, long elapsedMs, boolean success) {
        RunProfiler profiler = ACTIVE_PROFILER.get();
        if (profiler != null) {
            profiler.recordMethod(PROFILE_COMMON, methodName, elapsedMs, success);
        }
    }

    // ===============================
    // POST-COLLECTION ZIPPING
    // ===============================

    /** Zips the given collection folder and adds the zips created to the run's zips figure. */
    private void invokePostCollectionZipping(long collectionTime) {
        // A phase that never got a stamp has no folder to zip.
        if (collectionTime <= 0) {
            return;
        }

        String collectionFolderPath = FwaConstants.FWA_REPORT_FOLDER + File.separator + collectionTime;
        // Only this phase's folder is zipped; the returned count is added to the run total below.
        int zipsCreated = FwaUtil.zipDataCollectionFiles(collectionFolderPath, collectionTime, true);
        this.zipsCreated += zipsCreated;

        if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
            EUMLog.log(LOG_CONST, LOGTEXT + " invokePostCollectionZipping: Post-collection zipping completed | collectionTime=" + collectionTime + " | zipsCreated=" + zipsCreated);
        }
    }

    // ===============================
    // FILE WRITING
    // ===============================

    /**
     * Writes collected report data to a disk file for zipping.
     * <p>
     * File path: FWA_REPORT_FOLDER/{collectionTime}/fwa_dc_{mode}_{rid}_{reportName}_{pageNo}_{collectionTime}.txt
     * <p>
     * The file content is brand-name-sanitized before writing.
     *
     * @param rid The device resource ID (as string)
     * @param reportName The report type name (e.g., "deviceInfo", "networkDetails")
     * @param pageNo The page number (for paginated data)
     * @param collectionTime The cycle-level unique timestamp for folder naming
     * @param reportData The report data as JSON string
     */
    protected void writeReportDataFile(String rid, String reportName, int pageNo, long collectionTime, String reportData) {
        // writeStart stays -1 until the write itself, so a failure while creating the folder or
        // sanitising is logged but not timed.
        long writeStart = -1;
        boolean writeSuccess = false;
        try {
            String collectionFolderPath = FwaConstants.FWA_REPORT_FOLDER + File.separator + collectionTime;
            File collectionFolder = new File(collectionFolderPath);

            // Creates the phase folder on first use; if creation fails, the data is dropped with a
            // log line.
            if (!collectionFolder.exists()) {
                boolean folderCreated = collectionFolder.mkdirs();
                if (!folderCreated) {
                    EUMLog.log(LOG_CONST, LOGTEXT + " writeReportDataFile: Failed to create collection folder: " + collectionFolderPath);
                    return;
                }
            }

            // The content passes through FwaUtil.sanitizeBrandNamesWithType before anything
            // reaches disk.
            FwaUtil.BrandSanitizeResult sanitizeResult = FwaUtil.sanitizeBrandNamesWithType(reportData);
            String sanitizedReportData = sanitizeResult.getSanitizedText();
            if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
                EUMLog.log(LOG_CONST, LOGTEXT + " writeReportDataFile: Sanitization selected | rid=" + rid
                        + " | reportName=" + reportName + " | pageNo=" + pageNo
                        + " | type=" + sanitizeResult.getSelectedType());
            }

			// The DC mode (full/partial) is part of the file name: fwa_dc_{mode}_{rid}_...
			String dcMode = ACTIVE_DC_MODE.get();
			// A missing mode is logged and defaults to "full", so the file still gets a
			// well-formed name.
			if (dcMode == null || dcMode.trim().isEmpty()) {
				EUMLog.log(LOG_CONST, LOGTEXT + " WARNING: DC mode not set while writing rid=" + rid
						+ " reportName=" + reportName + "; defaulting to full");
				dcMode = DC_MODE_FULL;
			}
			// E.g. mode "partial", rid "12", report "natRules", page 2 and time T give
			// "fwa_dc_partial_12_natRules_2_T.txt".
			String fileName = "fwa_dc_" + dcMode + "_" + rid
					+ "_" + reportName + "_" + pageNo + "_" + collectionTime + ".txt";
			String filePath = collectionFolderPath + File.separator + fileName;
			writeStart = System.currentTimeMillis();
			// Only the write call is timed for the write profile.
			NetUtils.writeCollectedData(filePath, sanitizedReportData);
            writeSuccess = true;

        } catch (Exception e) {
            EUMLog.log(LOG_CONST, LOGTEXT + " writeReportDataFile: Exception in writeReportDataFile for rid=" + rid
                    + " reportName=" + reportName + " pageNo=" + pageNo + ": " + e.getMessage());
        } finally {
            // Writes that never began are not profiled; a failed write is recorded with its time.
            if (writeStart > 0) {
                recordWriteProfile(rid, reportName, System.currentTimeMillis() - writeStart, writeSuccess);
            }
        }
    }

    // ===============================
    // PAGINATION HELPER
    // ===============================

    /**
     * Executes pagination for an API endpoint.
     * Handles fetching all pages of data from paginated API endpoints.
     *
     * @param client     The REST API client
     * @param context    Pagination context containing API endpoint and request parameters
     * @return PaginationResult with combined data from all pages
     */
    private PaginationResult executePagination(
            RestAPIClient client,
            PaginationContext context,
            long collectionTime,
            boolean writeIndividualPages,
            String filePrefix) {
        // Defaults: no page counter, so files use server page numbers; no payload builder, so raw
        // responses are written; rows accumulated.
        return executePagination(client, context, collectionTime, writeIndividualPages, filePrefix, null);
    }

    private PaginationResult executePagination(
            RestAPIClient client,
            PaginationContext context,
            long collectionTime,
            boolean writeIndividualPages,
            String filePrefix,
            PageCounter filePageCounter) {
        // Adds a shared page counter; raw responses are written and rows accumulated.
        return executePagination(client, context, collectionTime, writeIndividualPages, filePrefix, filePageCounter, null);
    }

    private PaginationResult executePagination(
            RestAPIClient client,
            PaginationContext context,
            long collectionTime,
            boolean writeIndividualPages,
            String filePrefix,
            PageCounter filePageCounter,
            PagePayloadBuilder pagePayloadBuilder) {
        // Adds a payload builder; rows are still accumulated.
        return executePagination(client, context, collectionTime, writeIndividualPages, filePrefix, filePageCounter, pagePayloadBuilder, true);
    }

    private PaginationResult executePagination(
            RestAPIClient client,
            PaginationContext context,
            long collectionTime,
            boolean writeIndividualPages,
            String filePrefix,
            PageCounter filePageCounter,
            PagePayloadBuilder pagePayloadBuilder,
            boolean accumulateData) {

        // Remains empty when accumulateData is false, while rowsCollected still counts every row.
        JSONArray combinedData = new JSONArray();
        long rowsCollected = 0;
        int pageNum = 1;
        int pagesFetched = 0;
        JSONObject firstResponse = null;

        // A known total is trusted from the start; otherwise 0 until read from the first page.
        long totalRecords = (context.knownTotalRecords != null) ? context.knownTotalRecords : 0;
        boolean totalRecordsResolved = (context.knownTotalRecords != null);
        // Stays "noAnswer" until a page is answered or a guard trips.
        String fetchStatus = "noAnswer";

        // The loop ends through break only; an exception stops it and keeps the rows collected so
        // far.
        try {
            while (true) {
                // The builder returns a new map each time, so adding paging keys does not affect
                // other pages.
                Map<String, String> pageParams = context.paramBuilder.buildParams(context.itemId);
                pageParams.put("rows", String.valueOf(DEFAULT_ROWS_PER_PAGE));
                pageParams.put("page", String.valueOf(pageNum));
                JSONObject response = fetchJsonFromOPM(client, context.url, pageParams, context.logLabel + " (page " + pageNum + ")");
                // A failed call ends the stream; on page 1 the status stays "noAnswer".
                if (response == null) {
                    break;
                }
                fetchStatus = "ok";

                if (pageNum == 1) {
                    firstResponse = response;
                    if (!totalRecordsResolved && context.totalRecordsKey != null && !context.totalRecordsKey.isEmpty()) {
                        // optLong is tried first, then optInt; the total counts as resolved only
                        // when it is positive, so a reported 0 leaves it unresolved.
                        totalRecords = response.optLong(context.totalRecordsKey, 0L);
                        if (totalRecords <= 0L) {
                            totalRecords = response.optInt(context.totalRecordsKey, 0);
                        }
                        totalRecordsResolved = (totalRecords > 0);
                    }
                }

                // Fall back to the "records" key when the data key is absent
                JSONArray pageData = response.optJSONArray(context.dataKey);
                // Pages whose data key is absent may still carry rows under "records".
                if (pageData == null) {
                    pageData = response.optJSONArray("records");
                }

                // A page without either key counts as 0 rows; only a present but empty first array
                // counts as an answer.
                int pageCount = (pageData != null) ? pageData.length() : 0;
                // An empty array on the first page is an answer: collected, complete, nothing more to come.
                boolean emptyFirstPage = (pageCount == 0 && pageNum == 1 && pageData != null);

				// An empty first page while the response reports a positive total means OPM has not
				// finished deriving this report: write nothing so the retry collects it.
				boolean contradictsOwnCount = emptyFirstPage && totalRecordsResolved;
				// A first page with no rows under a resolved total is recorded as "countMismatch"
				// and nothing is written; the loop stops just below.
				if (contradictsOwnCount) {
					fetchStatus = "countMismatch";
					EUMLog.log(LOG_CONST, LOGTEXT + " executePagination: " + context.logLabel
						+ " returned 0 rows while reporting TotalRecords=" + totalRecords
						+ " - OPM has not finished deriving this report. Writing no file so the server"
						+ " keeps its existing rows; the retry will collect it.");
				}

				// A genuine empty answer is still written once, so the server receives an empty
				// report for the device.
				boolean emptyFirstPageAnswer = emptyFirstPage && !contradictsOwnCount;
				if (emptyFirstPageAnswer) {
					fetchStatus = "empty";
				}
				// Ends the stream on any empty page except the first-page answer: a later empty
				// page, a first page with no data array, or a count mismatch.
				if (pageCount <= 0 && !emptyFirstPageAnswer) {
					break;
				}
				// Adds this page's rows; an empty first-page answer adds 0.
				rowsCollected += pageCount;

                if (accumulateData && pageData != null) {
                    for (int i = 0; i < pageData.length(); i++) {
                        combinedData.put(pageData.get(i));
                    }
                }

                // Pages are written only when asked and a prefix is given; the prefix also names
                // the report stat recorded below.
                if (writeIndividualPages && filePrefix != null && !filePrefix.isEmpty()) {
                    // The sub key tells which sub-endpoint a rid's pages belong to. Stamped around
                    // the write only, so the response is left as it was.
                    boolean subKeyStamped = false;
                    // The subKey is written into the page and removed after the write, so
                    // firstResponse does not keep it.
                    if (context.subKey != null && !context.subKey.isEmpty()) {
                        response.put("s247FwaSubKey", context.subKey);
                        subKeyStamped = true;
                    }
                    // With a shared counter, numbering continues across streams; otherwise it is
                    // the server page number.
                    int filePageNum = (filePageCounter != null) ? filePageCounter.nextPage() : pageNum;
                    String pagePayload = (pagePayloadBuilder != null)
                            ? pagePayloadBuilder.buildPagePayload(context, filePageNum, collectionTime, response)
                            : response.toString();
                    writeReportDataFile(context.itemId, filePrefix, filePageNum, collectionTime, pagePayload);
                    if (subKeyStamped) {
                        response.remove("s247FwaSubKey");
                    }
                }

                // An empty first-page answer ends the stream after its one file.
                if (emptyFirstPageAnswer) {
                    // Answered and complete -- do not ask again.
                    break;
                }

				// Counts pages with rows; an empty first-page answer does not count.
				pagesFetched++;
				// With a known total of 12000 at 5000 rows a page, the third page brings the count
				// to 12000 and stops the loop with no fourth request.
				if (totalRecordsResolved && rowsCollected >= totalRecords) {
					break; // all reported records collected
				}
				// Hard page cap per stream.
				if (pageNum >= MAX_PAGES_PER_STREAM) {
					// Without a resolved total, a stream that never returns an empty page runs to
					// page 500 and is recorded as "pageCapped".
					fetchStatus = "pageCapped";
					EUMLog.log(LOG_CONST, LOGTEXT + " executePagination: ABORTING pagination at the "
							+ MAX_PAGES_PER_STREAM + " page cap for " + context.logLabel
						+ " - rowsCollected=" + rowsCollected + ", totalRecords="
						+ (totalRecordsResolved ? String.valueOf(totalRecords) : "unknown")
						+ ". Report will be incomplete.");
					break;
				}
				// Moves on to the next server page; the page parameter is rebuilt from this value.
				pageNum++;
			}
		} catch (Exception e) {
			// The failing page's number is logged; rows from earlier pages stay counted.
			fetchStatus = "exception";
			EUMLog.log(LOG_CONST, LOGTEXT + " executePagination: Exception fetching page " + pageNum + " for " + context.logLabel + ": " + e.getMessage());
		}

		// Recorded for every outcome, so an empty report is distinguishable from one never fetched.
		if (filePrefix != null && !filePrefix.isEmpty()) {
			// Recorded for every outcome, with -1 as the total when none was resolved.
			FwaUtil.recordReportStat(context.itemId, filePrefix, rowsCollected,
					totalRecordsResolved ? totalRecords : -1, pagesFetched, fetchStatus);
		}

		// The returned total is 0 when it was never resolved.
		return new PaginationResult(combinedData, totalRecords, rowsCollected, pagesFetched, firstResponse);
	}
}
