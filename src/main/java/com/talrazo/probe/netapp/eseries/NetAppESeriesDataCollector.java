package com.talrazo.probe.netapp.eseries;

import com.talrazo.probe.netapp.config.DcConfigMetadata;
import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.eseries.client.SystemResolver;
import com.talrazo.probe.netapp.eseries.collector.ChassisStatusCollector;
import com.talrazo.probe.netapp.eseries.collector.DriveStatisticsCollector;
import com.talrazo.probe.netapp.eseries.collector.DynamicDiskPoolsCollector;
import com.talrazo.probe.netapp.eseries.collector.ESeriesCollector;
import com.talrazo.probe.netapp.eseries.collector.HddStatusCollector;
import com.talrazo.probe.netapp.eseries.collector.RepositoryVolumesCollector;
import com.talrazo.probe.netapp.eseries.collector.SnapshotGroupsCollector;
import com.talrazo.probe.netapp.eseries.collector.SnapshotVolumesCollector;
import com.talrazo.probe.netapp.eseries.collector.SsdReadCacheCollector;
import com.talrazo.probe.netapp.eseries.collector.SsdStatusCollector;
import com.talrazo.probe.netapp.eseries.collector.StandardVolumesCollector;
import com.talrazo.probe.netapp.eseries.collector.ThinVolumesCollector;
import com.talrazo.probe.netapp.eseries.collector.TroubleshooterCollector;
import com.talrazo.probe.netapp.util.DcDataESeriesJsonBuilder;
import com.talrazo.probe.netapp.util.StatusEvaluator;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Top-level NetApp E-Series data collector.
 *
 * <p>Loads {@code dc-config-metadata-eseries.json} from {@code <eum.home>/conf/storage},
 * runs the 12 collectors, and outputs a JSON envelope with results, api_status,
 * and a separate dc_data JSON.</p>
 *
 * <p>Multi-system aware: collects from all systems resolved for the proxy,
 * or a specific system if a system id is configured.</p>
 *
 * <pre>
 * Execution flow:
 *   1. test connection                         (GET /storage-systems)
 *   2. resolve system ids                      (every reachable system, or just the configured one)
 *   3. per system:
 *        3a. <b>ESeriesCollector</b> classes     - REST calls to the proxy
 *        3b. <b>dc-config-metadata-eseries.json</b> - filters/maps each response by collector/entity
 *   4. values merged into the top-level results payload
 *   5. dc_data built from {@code results}
 * </pre>
 */
public final class NetAppESeriesDataCollector {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");
    private static final String METADATA_FILE;
    static {
        String eumHome = System.getProperty("eum.home");
        METADATA_FILE = eumHome + File.separator + "conf" + File.separator + "storage"
                        + File.separator + "dc-config-metadata-eseries.json";
    }
    /**
     * This is volatile so the double-checked locking in getMetadata() never hands another thread a
     * partly published reference.
     */
    private static volatile DcConfigMetadata cachedMetadata;

    private final ESeriesConfig config;
    private final List<ESeriesCollector> collectors;

    /**
     * Per-instance module overrides (enable/disable). Empty map = use the
     * metadata defaults.
     */
    private Map<String, Boolean> enabledModulesOverride = Collections.emptyMap();
    public void setEnabledModulesOverride(Map<String, Boolean> overrides) {
        // Null is stored as an empty map, so callers below never null-check.
        this.enabledModulesOverride = overrides != null ? overrides : Collections.emptyMap();
    }

    /**
     * Bundle of the two top-level outputs returned by {@link #collect()}.
     */
    public static final class CollectionBundle {
        /** Results JSON (api_status, results, graph_metrics). */
        public final JSONObject resultsJson;
        /** dc_data JSON. */
        public final JSONObject dcDataJson;

        public CollectionBundle(JSONObject resultsJson, JSONObject dcDataJson) {
            this.resultsJson = resultsJson;
            this.dcDataJson  = dcDataJson;
        }
    }

    public NetAppESeriesDataCollector(ESeriesConfig config) {
        // An empty filter selects all collectors.
        this(config, List.of());
    }

    public NetAppESeriesDataCollector(ESeriesConfig config, List<String> filterNames) {
        this.config = config;

        List<ESeriesCollector> all = buildCollectorList();

        // Only names matching a collector's name() are kept, and unknown names are ignored. Run
        // order follows buildCollectorList, not the filter list. A null or empty filter keeps all
        // collectors.
        if (filterNames != null && !filterNames.isEmpty()) {
            Set<String> filter = new LinkedHashSet<>(filterNames);
            List<ESeriesCollector> filtered = new ArrayList<>();
            for (ESeriesCollector c : all) {
                if (filter.contains(c.name())) {
                    filtered.add(c);
                }
            }
            this.collectors = filtered;
        } else {
            this.collectors = all;
        }
    }

    /**
     * Returns the cached dc-config-metadata-eseries.json, loading it lazily on
     * first access. Logs a single warning if the file is missing or empty
     * (subsequent callers will see the cached empty metadata without re-logging).
     */
    public static DcConfigMetadata getMetadata() {
        if (cachedMetadata == null) {
            synchronized (NetAppESeriesDataCollector.class) {
                if (cachedMetadata == null) {
                    Path metadataPath = Paths.get(METADATA_FILE);
                    // Empty metadata is cached too, so a missing file is not re-read until the
                    // class is reloaded.
                    cachedMetadata = DcConfigMetadata.load(metadataPath);
                    if (cachedMetadata.entryCount() == 0) {
                        LOG.warning(METADATA_FILE + " not found or empty at "
                                + metadataPath.toAbsolutePath());
                    } else {
                        LOG.info("Loaded " + METADATA_FILE + " ("
                                + cachedMetadata.entryCount() + " top-level entries)");
                    }
                }
            }
        }
        return cachedMetadata;
    }

    /**
     * Runs all collectors against every resolved storage system, returning a
     * {@link CollectionBundle} with both the {@code results} JSON and the
     * {@code dc_data} JSON.
     *
     * <p>System discovery follows {@link SystemResolver#resolveSystemIds}, given
     * the configured system id and host. For a single known system use
     * {@link #collect(String)}.</p>
     */
    public CollectionBundle collect() {
        long collectStart = System.currentTimeMillis();
        // Apply the configured debug flag to the dc logger.
        StorageDcLogger.setDebugEnabled(config.isDebug());
        LOG.debug("E-Series Config: host=" + config.getHost()
                  + " port=" + config.getPort()
                  + " ssl=" + config.isSsl()
                  + " basePath=" + config.getBasePath()
                  + " systemId=" + config.getSystemId());

        DcConfigMetadata metadata = getMetadata();
        ESeriesRestClient client = new ESeriesRestClient(config);

        // Step 1: Test connection — /storage-systems must succeed for the
        // proxy + auth to be reachable. On any exception we emit an
        // "unavailable" bundle with availability=0.
        String connectionError = null;
        try {
            client.get("/storage-systems");
            LOG.info("Connection test: OK (" + config.getBaseUrl() + ")");
        } catch (Exception e) {
            // The exception class name is used when there is no message, so the bundle always
            // carries a non-null error text.
            connectionError = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.severe("Connection test FAILED: " + connectionError);
        }

        if (connectionError != null) {
            return buildUnavailableBundle(metadata, connectionError);
        }

        // Step 2: Resolve which systems to collect.
        List<String> systemIds;
        try {
            systemIds = SystemResolver.resolveSystemIds(
                    client, config.getSystemId(), config.getHost());
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.severe("Failed to resolve system IDs: " + msg);
            // A failure to resolve systems produces the same availability-0 bundle as a failed
            // connection test.
            return buildUnavailableBundle(metadata, msg);
        }
        LOG.info("Will collect from " + systemIds.size() + " system(s): " + systemIds);

        return collectFromSystems(client, metadata, systemIds);
    }

    /**
     * Collects from a single specific storage system.
     *
     * @param systemId the storage system ID to collect from
     * @return collection bundle for that system
     */
    public CollectionBundle collect(String systemId) {
        DcConfigMetadata metadata = getMetadata();
        ESeriesRestClient client = new ESeriesRestClient(config);

        // Test connection
        String connectionError = null;
        try {
            client.get("/storage-systems");
            LOG.info("Connection test: OK (" + config.getBaseUrl() + ")");
        } catch (Exception e) {
            connectionError = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.severe("Connection test FAILED: " + connectionError);
        }

        if (connectionError != null) {
            return buildUnavailableBundle(metadata, connectionError);
        }

        // Resolution is skipped and the id is used as given. The debug flag is not applied here,
        // so the logger keeps its last setting.
        return collectFromSystems(client, metadata, List.of(systemId));
    }

    /**
     * Internal: iterates all collectors across all given system IDs, merges
     * results per collector class (entities from all systems combined), and
     * builds the final bundle.
     */
    private CollectionBundle collectFromSystems(
            ESeriesRestClient client, DcConfigMetadata metadata, List<String> systemIds) {
        long collectStart = System.currentTimeMillis();

        // Build system name map for logging
        Map<String, String> systemNames = fetchSystemNames(client);

        Set<String> enabled = metadata.enabledCollectors(enabledModulesOverride);
        if (!enabledModulesOverride.isEmpty()) {
            LOG.info("Module override active: " + enabledModulesOverride);
        }
        int planned = 0;
        for (ESeriesCollector c : collectors) {
            // This filter must match the one in the collection loop, otherwise the "n/total"
            // progress numbers drift. An empty enabled set means every collector runs.
            if (!enabled.isEmpty() && !enabled.contains(c.name())) continue;
            planned++;
        }
        // The task count is enabled collectors times systems. For example, 12 collectors across 2
        // systems give 24 tasks.
        int totalTasks = planned * systemIds.size();
        LOG.info(ESeriesConfig.configSummary());
        LOG.info("Target: " + config.getBaseUrl());
        LOG.info("Running " + planned + " collector(s) x " + systemIds.size()
                 + " system(s) = " + totalTasks + " tasks...");

        // Accumulate per-collector results across all systems
        JSONObject resultsObj = new JSONObject();
        JSONArray apiCollectors = new JSONArray();
        int total = 0;
        int success = 0;
        int failed404 = 0;
        int failedAuth = 0;
        int failedOther = 0;
        int taskNum = 0;

        for (String systemId : systemIds) {
            // When the name lookup failed, the id is used as the display name.
            String sysName = systemNames.getOrDefault(systemId, systemId);
            LOG.info("--- System " + systemId + " (" + sysName + ") ---");
            // Cached responses from the previous system must not be reused for this one.
            client.clearCache(); // fresh cache per system

            for (ESeriesCollector collector : collectors) {
                if (!enabled.isEmpty() && !enabled.contains(collector.name())) continue;
                total++;
                taskNum++;
                // The system name is appended only when more than one system is collected.
                String label = systemIds.size() > 1
                        ? collector.name() + " [" + sysName + "]" : collector.name();
                // This starts empty so that a failed collector still gets a key in results,
                // holding no entities.
                JSONObject normalizedEntities = new JSONObject();
                JSONObject apiItem = new JSONObject();
                apiItem.put("class", collector.name());
                try {
                    JSONObject raw = collector.collect(client, systemId);
                    normalizedEntities = normalizeCollectorEntities(collector.name(), raw, metadata);

                    // Index 0 holds the distinct perf key names and index 1 the distinct inventory
                    // key names, counted across all entities.
                    int[] keyCounts = countKeys(normalizedEntities);
                    apiItem.put("status", "success");
                    // "lines" counts every perf and inventory entry. For example, 3 drives with
                    // the same 5 perf keys and no inventory give lines 15 but 5 unique perf
                    // metrics.
                    apiItem.put("lines", countMetrics(normalizedEntities));
                    apiItem.put("child_entries_count", normalizedEntities.length());
                    apiItem.put("unique_perf_metrics_count", keyCounts[0]);
                    apiItem.put("unique_inventory_keys_count", keyCounts[1]);

                    success++;
                    LOG.info("  " + taskNum + "/" + totalTasks + " " + label + " ... OK (entities=" + normalizedEntities.length()
                             + ", valueCount=" + apiItem.getInt("lines") + ")");
                    LOG.debug("  " + collector.name() + " raw JSON: " + normalizedEntities.toString());
                } catch (Exception e) {
                    String message = e.getMessage() == null
                            ? e.getClass().getName() : e.getMessage();
                    String errorType = classifyError(message);
                    apiItem.put("status", "failed");
                    apiItem.put("lines", 0);
                    apiItem.put("child_entries_count", 0);
                    apiItem.put("unique_perf_metrics_count", 0);
                    apiItem.put("unique_inventory_keys_count", 0);
                    apiItem.put("error_type", errorType);
                    apiItem.put("message", message);

                    if ("404".equals(errorType)) failed404++;
                    else if ("auth".equals(errorType)) failedAuth++;
                    else failedOther++;

                    // Only the log line is truncated: 397 characters plus "..." is 400. The
                    // api_status entry keeps the full message.
                    String logDetail = message.length() > 400
                            ? message.substring(0, 397) + "..." : message;
                    LOG.warning("  " + taskNum + "/" + totalTasks + " " + label + " ... FAILED (" + errorType + "): " + logDetail);
                }

                apiCollectors.put(apiItem);

                // Merge entities: if this collector already has results from another system,
                // add this system's entities alongside them.
                JSONObject existing = resultsObj.optJSONObject(collector.name());
                if (existing == null) {
                    resultsObj.put(collector.name(), normalizedEntities);
                } else {
                    for (String entityId : normalizedEntities.keySet()) {
                        // Ids such as tray99fan1 repeat across systems; a repeat is qualified by
                        // its system id so it does not replace the earlier system's entity.
                        existing.put(existing.has(entityId) ? systemId + "_" + entityId : entityId,
                                normalizedEntities.opt(entityId));
                    }
                }
            }
        }

        LOG.info("Collectors finished: " + success + " success, "
                 + (failed404 + failedAuth + failedOther) + " failed.");

        JSONObject summary = new JSONObject();
        summary.put("total", total);
        summary.put("success", success);
        summary.put("failed", failed404 + failedAuth + failedOther);
        summary.put("failed_404", failed404);
        summary.put("failed_auth", failedAuth);
        summary.put("failed_other", failedOther);

        JSONObject apiStatus = new JSONObject();
        apiStatus.put("summary", summary);
        apiStatus.put("collectors", apiCollectors);

        JSONObject output = new JSONObject();
        output.put("api_status", apiStatus);
        output.put("results", resultsObj);
        // Emit per-collector graph_metrics map from the metadata.
        JSONObject graphMetrics = new JSONObject();
        // Graph metrics are emitted only for collectors present in results. The key is omitted
        // entirely when none have any.
        for (String collectorName : resultsObj.keySet()) {
            Map<String, List<String>> gm = metadata.graphMetrics(collectorName);
            if (!gm.isEmpty()) {
                JSONObject g = new JSONObject();
                for (Map.Entry<String, List<String>> e : gm.entrySet()) {
                    g.put(e.getKey(), new JSONArray(e.getValue()));
                }
                graphMetrics.put(collectorName, g);
            }
        }
        if (!graphMetrics.isEmpty()) {
            output.put("graph_metrics", graphMetrics);
        }
        // Set top-level status from collector summary.
        StatusEvaluator.evaluate(output);
        // Availability is always 1 here, because reaching this point means the connection test
        // passed. This holds even if every collector failed.
        injectAvailability(output, 1, null);

        String hostKey = config.getHost();
        JSONObject dcData = DcDataESeriesJsonBuilder.build(output, metadata, hostKey);

        long elapsed = System.currentTimeMillis() - collectStart;
        LOG.debug("E-Series collection completed in " + elapsed + "ms for " + config.getHost());
        LOG.debug("Results JSON (full): " + output.toString());
        LOG.debug("DC Data JSON (full): " + dcData.toString());
        LOG.debug("API Status: " + apiStatus.toString(2));

        return new CollectionBundle(output, dcData);
    }

    /**
     * Post-derivation hook: for each host object in the dc_data JSON, applies
     * the standard and thin volume derivations.
     */
    public static void postDerive(JSONObject dcDataJson, DcConfigMetadata metadata) {
        for (String hostKey : dcDataJson.keySet()) {
            JSONObject hostObj = dcDataJson.optJSONObject(hostKey);
            // Values that are not JSON objects are skipped. Standard volumes are derived before
            // thin volumes for each host.
            if (hostObj == null) continue;
            StandardVolumesCollector.postDerive(hostObj, "standard_volumes");
            ThinVolumesCollector.postDerive(hostObj, "thin_volumes");
        }
    }

    /**
     * Builds an "unavailable" bundle when connection/discovery fails:
     * results with availability=0 and the error, plus an api_status block
     * with the connection error for troubleshooting.
     */
    private CollectionBundle buildUnavailableBundle(DcConfigMetadata metadata, String errorMessage) {
        // Minimal results JSON: NetApp_ESeries_Monitor with only _system entity
        JSONObject resultsObj = new JSONObject();
        JSONObject systemEntity = new JSONObject();
        JSONObject perf = new JSONObject();
        // Availability is stored as a string, matching the String.valueOf form used by
        // injectAvailability.
        perf.put("availability", "0");
        perf.put("availability_error", errorMessage);
        systemEntity.put("perf", perf);
        systemEntity.put("inventory", new JSONObject());
        JSONObject monitorEntities = new JSONObject();
        monitorEntities.put("_system", systemEntity);
        resultsObj.put("NetApp_ESeries_Monitor", monitorEntities);

        JSONObject summary = new JSONObject();
        summary.put("total", 0);
        summary.put("success", 0);
        summary.put("failed", 0);
        summary.put("failed_404", 0);
        summary.put("failed_auth", 0);
        summary.put("failed_other", 0);
        // The connection error sits in the summary with all counts at zero, because no collector
        // ran.
        summary.put("connection_error", errorMessage);

        JSONObject apiStatus = new JSONObject();
        apiStatus.put("summary", summary);
        apiStatus.put("collectors", new JSONArray());

        JSONObject output = new JSONObject();
        output.put("api_status", apiStatus);
        output.put("results", resultsObj);

        String hostKey = config.getHost();
        JSONObject dcData = DcDataESeriesJsonBuilder.build(output, metadata, hostKey);
        return new CollectionBundle(output, dcData);
    }

    /**
     * Injects the availability value (and an optional error) into the
     * NetApp_ESeries_Monitor _system entity of the results JSON, creating the
     * entity if needed.
     */
    private static void injectAvailability(JSONObject output, int availability, String error) {
        JSONObject results = output.optJSONObject("results");
        if (results == null) return;

        JSONObject monitor = results.optJSONObject("NetApp_ESeries_Monitor");
        if (monitor == null) {
            monitor = new JSONObject();
            results.put("NetApp_ESeries_Monitor", monitor);
        }
        JSONObject system = monitor.optJSONObject("_system");
        if (system == null) {
            system = new JSONObject();
            system.put("perf", new JSONObject());
            system.put("inventory", new JSONObject());
            monitor.put("_system", system);
        }

        system.getJSONObject("perf").put("availability", String.valueOf(availability));
        // A null or empty error leaves any existing availability_error in place rather than
        // clearing it.
        if (error != null && !error.isEmpty()) {
            system.getJSONObject("perf").put("availability_error", error);
        }
    }

    /**
     * Fetches a map of system ID to system name from {@code GET /storage-systems}.
     * Used for clear log messages during multi-system collection.
     */
    private Map<String, String> fetchSystemNames(ESeriesRestClient client) {
        // This is a second GET /storage-systems after the connection test. Any failure only logs
        // at fine level and yields an empty or partial map, so collection never stops here.
        Map<String, String> names = new LinkedHashMap<>();
        try {
            String json = client.get("/storage-systems");
            JSONArray systems = new JSONArray(json);
            for (int i = 0; i < systems.length(); i++) {
                JSONObject sys = systems.optJSONObject(i);
                if (sys != null) {
                    names.put(JsonHelper.getString(sys, "id"), JsonHelper.getString(sys, "name"));
                }
            }
        } catch (Exception e) {
            LOG.fine("Failed to fetch system names: " + e.getMessage());
        }
        return names;
    }

    private JSONObject normalizeCollectorEntities(
            String collectorName,
            JSONObject raw,
            DcConfigMetadata metadata) {
        JSONObject entities = new JSONObject();
        // The allowed names are the datapoints plus the inventory keys. An empty set means no
        // filtering, and every key passes under its mapped name.
        Set<String> allowed = new LinkedHashSet<>(metadata.datapoints(collectorName));
        allowed.addAll(metadata.inventoryData(collectorName));
        Map<String, String> mappings = metadata.keyMappings(collectorName);

        for (String entityId : raw.keySet()) {
            JSONObject sourceEntity = raw.optJSONObject(entityId);
            // Entities that are not JSON objects are dropped from the output.
            if (sourceEntity == null) continue;

            JSONObject perfSource = sourceEntity.optJSONObject("perf");
            JSONObject inventorySource = sourceEntity.optJSONObject("inventory");
            JSONObject perfOut = new JSONObject();
            JSONObject inventoryOut = new JSONObject();

            if (perfSource != null) {
                for (String key : perfSource.keySet()) {
                    // Filtering is applied to the mapped name, not the raw key. If two raw keys
                    // map to the same name, the one iterated last overwrites the other.
                    String mapped = mappings.getOrDefault(key, key);
                    if (!allowed.isEmpty() && !allowed.contains(mapped)) continue;
                    // Only perf values are numerically normalized. Inventory values below are only
                    // converted to strings.
                    perfOut.put(mapped, normalizePerfValue(String.valueOf(perfSource.opt(key))));
                }
            }
            if (inventorySource != null) {
                for (String key : inventorySource.keySet()) {
                    String mapped = mappings.getOrDefault(key, key);
                    if (!allowed.isEmpty() && !allowed.contains(mapped)) continue;
                    inventoryOut.put(mapped, String.valueOf(inventorySource.opt(key)));
                }
            }

            JSONObject outEntity = new JSONObject();
            outEntity.put("perf", perfOut);
            outEntity.put("inventory", inventoryOut);
            entities.put(entityId, outEntity);
        }

        return entities;
    }

    /**
     * Normalizes a perf value coming from the E-Series API: zero becomes "0",
     * plain integers are returned trimmed, whole-valued decimals lose their
     * fractional zeros, and any other number is rounded to at most 2 decimal
     * places.
     *
     * <p>Non-numeric raw values are returned untouched (so e.g. status strings
     * like {@code "active"} pass through unchanged).</p>
     */
    private static String normalizePerfValue(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            String trimmed = value.trim();
            // BigDecimal rejects surrounding whitespace, so the trimmed text is parsed.
            // Non-numeric input, including "null" from a JSON null, falls to the catch and is
            // returned untrimmed.
            BigDecimal bd = new BigDecimal(trimmed);
            // Any zero, such as "-0.0" or "0.000", becomes "0".
            if (bd.signum() == 0) return "0";    // covers "0.0", "0.00", etc.
            // A raw integer-looking value is returned as is.
            if (bd.scale() <= 0 && !trimmed.contains("E") && !trimmed.contains("e")) {
                return trimmed;
            }
            // Whole-valued decimals/exponent forms become a plain integer.
            if (bd.stripTrailingZeros().scale() <= 0) {
                return bd.toBigInteger().toString();
            }
            // Other values are rounded half-up to 2 places and trailing zeros are dropped. For
            // example, "3.14159" gives "3.14", "2.005" gives "2.01" and "12.50" gives "12.5".
            BigDecimal rounded = bd.setScale(2, RoundingMode.HALF_UP)
                                             .stripTrailingZeros();
            // Guarantee no negative scale after strip (e.g. "100.00"
            // stripping to "1E+2").
            if (rounded.scale() < 0) rounded = rounded.setScale(0);
            return rounded.toPlainString();
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    private static String classifyError(String msg) {
        if (msg == null) return "other";
        // Any message containing the digits 404 counts as "404". This is tested before auth, so a
        // message containing both 404 and 401 counts as "404".
        if (msg.contains("404") || msg.contains(" 404 ")) return "404";
        if (msg.contains("401") || msg.contains("403")) return "auth";
        return "other";
    }

    private static int countMetrics(JSONObject entities) {
        int count = 0;
        for (String entityId : entities.keySet()) {
            JSONObject entity = entities.optJSONObject(entityId);
            if (entity == null) continue;
            JSONObject perf = entity.optJSONObject("perf");
            JSONObject inventory = entity.optJSONObject("inventory");
            count += perf != null ? perf.length() : 0;
            count += inventory != null ? inventory.length() : 0;
        }
        return count;
    }

    private static int[] countKeys(JSONObject entities) {
        Set<String> perfKeys = new HashSet<>();
        Set<String> inventoryKeys = new HashSet<>();
        for (String entityId : entities.keySet()) {
            JSONObject entity = entities.optJSONObject(entityId);
            if (entity == null) continue;
            JSONObject perf = entity.optJSONObject("perf");
            JSONObject inventory = entity.optJSONObject("inventory");
            if (perf != null) perfKeys.addAll(perf.keySet());
            if (inventory != null) inventoryKeys.addAll(inventory.keySet());
        }
        return new int[] {perfKeys.size(), inventoryKeys.size()};
    }

    private static List<ESeriesCollector> buildCollectorList() {
        // The order here sets both the run order and the order of api_status.collectors entries.
        // Each instance gets its own collector objects.
        return List.of(
                new ChassisStatusCollector(),
                new DriveStatisticsCollector(),
                new DynamicDiskPoolsCollector(),
                new HddStatusCollector(),
                new SsdStatusCollector(),
                new SsdReadCacheCollector(),
                new StandardVolumesCollector(),
                new ThinVolumesCollector(),
                new RepositoryVolumesCollector(),
                new SnapshotGroupsCollector(),
                new SnapshotVolumesCollector(),
                new TroubleshooterCollector()
        );
    }
}
