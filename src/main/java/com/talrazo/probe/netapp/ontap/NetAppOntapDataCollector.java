/*
 * Collects data from one NetApp ONTAP host over ZAPI and returns it as two JSON views: a results
 * document with per-collector status, and a dcData document built from it. collect() loads the
 * shared metadata, resolves the ZAPI path, API version and mode (using a per-host cache or
 * auto-discovery), binds that config, and tests the connection. If the test fails, it returns a
 * bundle that only reports availability 0. Otherwise it runs each enabled collector in list order
 * and filters and renames their keys through the metadata. It then adds graph metrics, status
 * evaluation and availability 1, checks the keys, and builds dcData. postDerive is a separate
 * static pass over an already built dcData map.
 */
package com.talrazo.probe.netapp.ontap;

import com.talrazo.probe.netapp.config.DcConfigMetadata;
import com.talrazo.probe.netapp.config.NetAppConfig;
import com.talrazo.probe.netapp.ontap.client.OntapZapiBootstrap;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.collector.AggregateCollector;
import com.talrazo.probe.netapp.ontap.collector.AggregatesCollector;
import com.talrazo.probe.netapp.ontap.collector.BatteryLifeSensorsCollector;
import com.talrazo.probe.netapp.ontap.collector.CIFSCollector;
import com.talrazo.probe.netapp.ontap.collector.CablesConnectorsCollector;
import com.talrazo.probe.netapp.ontap.collector.ClusterPeerCollector;
import com.talrazo.probe.netapp.ontap.collector.ClusteringServicesCollector;
import com.talrazo.probe.netapp.ontap.collector.CurrentSensorsCollector;
import com.talrazo.probe.netapp.ontap.collector.DiskStatusOverviewCollector;
import com.talrazo.probe.netapp.ontap.collector.DisksCollector;
import com.talrazo.probe.netapp.ontap.collector.FailoverCollector;
import com.talrazo.probe.netapp.ontap.collector.FanSensorsCollector;
import com.talrazo.probe.netapp.ontap.collector.FansCollector;
import com.talrazo.probe.netapp.ontap.collector.FcpInitiatorsCollector;
import com.talrazo.probe.netapp.ontap.collector.FibreChannelAdaptersCollector;
import com.talrazo.probe.netapp.ontap.collector.GlobalPerformanceCollector;
import com.talrazo.probe.netapp.ontap.collector.HaInterconnectPairCollector;
import com.talrazo.probe.netapp.ontap.collector.HighAvailabilityCollector;
import com.talrazo.probe.netapp.ontap.collector.HostAdaptersCollector;
import com.talrazo.probe.netapp.ontap.collector.IscsiCollector;
import com.talrazo.probe.netapp.ontap.collector.LUNsCollector;
import com.talrazo.probe.netapp.ontap.collector.LogicalInterfacesCollector;
import com.talrazo.probe.netapp.ontap.collector.NFSCollector;
import com.talrazo.probe.netapp.ontap.collector.NicCollector;
import com.talrazo.probe.netapp.ontap.collector.NodesCollector;
import com.talrazo.probe.netapp.ontap.collector.OntapCollector;
import com.talrazo.probe.netapp.ontap.collector.PolicyGroupsCollector;
import com.talrazo.probe.netapp.ontap.collector.PowerSuppliesCollector;
import com.talrazo.probe.netapp.ontap.collector.PsusCollector;
import com.talrazo.probe.netapp.ontap.collector.QTreeCollector;
import com.talrazo.probe.netapp.ontap.collector.QuotasCollector;
import com.talrazo.probe.netapp.ontap.collector.RAIDCollector;
import com.talrazo.probe.netapp.ontap.collector.SVMCollector;
import com.talrazo.probe.netapp.ontap.collector.ShelfBayHealthCollector;
import com.talrazo.probe.netapp.ontap.collector.SnapMirrorCollector;
import com.talrazo.probe.netapp.ontap.collector.SnapshotSchedulerCollector;
import com.talrazo.probe.netapp.ontap.collector.SnapshotsCollector;
import com.talrazo.probe.netapp.ontap.collector.StorageAdaptersCollector;
import com.talrazo.probe.netapp.ontap.collector.SvmPeersCollector;
import com.talrazo.probe.netapp.ontap.collector.SystemInfoCollector;
import com.talrazo.probe.netapp.ontap.collector.TargetsCollector;
import com.talrazo.probe.netapp.ontap.collector.TemperatureSensorsCollector;
import com.talrazo.probe.netapp.ontap.collector.VoltageSensorsCollector;
import com.talrazo.probe.netapp.ontap.collector.VolumesCollector;
import com.talrazo.probe.netapp.ontap.collector.WaflCollector;
import com.talrazo.probe.netapp.util.DcDataOntapJsonBuilder;
import com.talrazo.probe.netapp.util.MetricNames;
import com.talrazo.probe.netapp.util.StatusEvaluator;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orchestrator for NetApp ONTAP data collection via ZAPI.
 * <p>
 * Runs the enabled ONTAP collectors and builds structured JSON results by metadata categories.
 * Metadata is loaded from JSON file; dcData layout is derived by
 * {@link com.talrazo.probe.netapp.util.DcDataOntapJsonBuilder}.
 */
public final class NetAppOntapDataCollector {

    private static final StorageDcLogger LOG =
            StorageDcLogger.getLogger("storagedc");

    /**
     * Computed once, when the class loads, from the eum.home system property. Changing the
     * property later does not move the file. If the property is unset, string concatenation puts
     * the text "null" at the start of the path.
     */
    private static final String METADATA_FILE = System.getProperty("eum.home") + File.separator + "conf"
            + File.separator + "storage" + File.separator + "dc-config-metadata-ontap.json";

    /**
     * Shared by every instance and written only inside getMetadata. It is never reset, so whatever
     * the first load returns stays for the life of the JVM, including a load with zero entries.
     */
    private static volatile DcConfigMetadata cachedMetadata;

    /**
     * Keyed by host name only, so two configs for the same host share one resolution. Only
     * successful discoveries are stored, and no shown code removes entries.
     */
    private static final ConcurrentHashMap<String, OntapZapiBootstrap.Resolved> RESOLVED_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Not final because collect() replaces it with the resolved config. Later calls to collect()
     * on the same instance start from the already resolved values.
     */
    private NetAppConfig config;
    private final List<OntapCollector> collectors;
    /**
     * Passed to metadata.enabledCollectors on every collect(). When it is non-empty, the override
     * is also logged.
     */
    private Map<String, Boolean> enabledModulesOverride = Collections.emptyMap();

    /**
     * A null override becomes an empty map, so collect() can call isEmpty() without checking for
     * null.
     */
    public void setEnabledModulesOverride(Map<String, Boolean> overrides) {
        this.enabledModulesOverride = overrides != null ? overrides : Collections.emptyMap();
    }

    /**
     * The value collect() returns. resultsJson holds api_status and results, dcDataOntapJson is
     * the builder's output, and rawResponses is always an empty map in the shown code.
     */
    public static final class CollectionBundle {
        public final JSONObject resultsJson;
        public final JSONObject dcDataOntapJson;
        public final Map<String, List<String>> rawResponses;

        public CollectionBundle(JSONObject resultsJson, JSONObject dcDataOntapJson,
                                Map<String, List<String>> rawResponses) {
            this.resultsJson = resultsJson;
            this.dcDataOntapJson = dcDataOntapJson;
            // A null map is replaced by an immutable empty map, so callers can iterate without
            // checking for null.
            this.rawResponses = rawResponses != null ? rawResponses : Map.of();
        }
    }

    /**
     * An empty filter means every collector from buildCollectorList is kept.
     */
    public NetAppOntapDataCollector(NetAppConfig config) {
        this(config, List.of());
    }

    /**
     * Names are matched against each collector's name(). The kept collectors follow
     * buildCollectorList order, not the filter's order. Duplicate filter names collapse in the
     * set, and unknown names are ignored. If no name matches, collectors is empty and collect()
     * runs nothing but still tests the connection and builds the output.
     */
    public NetAppOntapDataCollector(NetAppConfig config, List<String> filterNames) {
        this.config = config;
        List<OntapCollector> all = buildCollectorList();
        if (filterNames != null && !filterNames.isEmpty()) {
            java.util.Set<String> filter = new java.util.LinkedHashSet<>(filterNames);
            List<OntapCollector> filtered = new java.util.ArrayList<>();
            for (OntapCollector c : all) {
                if (filter.contains(c.name())) filtered.add(c);
            }
            this.collectors = filtered;
        } else {
            this.collectors = all;
        }
    }

    /** Single source of truth: loaded once from {@link #METADATA_FILE}. */
    public static DcConfigMetadata getMetadata() {
        // Double-checked locking: the first read skips the lock once the value is set. The
        // volatile field makes the fully loaded object visible to other threads. The second check
        // inside the lock stops two threads from both loading the file.
        if (cachedMetadata == null) {
            synchronized (NetAppOntapDataCollector.class) {
                if (cachedMetadata == null) {
                    Path metadataPath = Paths.get(METADATA_FILE);
                    cachedMetadata = DcConfigMetadata.load(metadataPath);
                    // A zero-entry result is only logged. It is still cached, so a file added
                    // later is not picked up without a restart.
                    if (cachedMetadata.entryCount() == 0) {
                        LOG.warning(METADATA_FILE
                                + " not found or empty at " + metadataPath.toAbsolutePath());
                    } else {
                        LOG.info("Loaded " + METADATA_FILE
                                + " (" + cachedMetadata.entryCount() + " top-level entries)");
                    }
                }
            }
        }
        return cachedMetadata;
    }

    /**
     * Auto-discover the ZAPI path/api_version/connection_mode if not explicitly configured.
     * A successful discovery result is cached in-memory per host.
     */
    private static NetAppConfig resolveConfig(NetAppConfig config) {
        // An explicit path is one that is non-null, non-empty and not "/". In that case discovery
        // is never attempted, but a cached discovery for the same host still replaces the
        // configured path, version and mode.
        if (config.getZapiPath() != null
                && !"/".equals(config.getZapiPath())
                && !config.getZapiPath().isEmpty()) {
            OntapZapiBootstrap.Resolved cached = RESOLVED_CACHE.get(config.getHost());
            if (cached != null) {
                return config.toBuilder()
                        .zapiPath(cached.zapiPath)
                        .apiVersion(cached.apiVersion)
                        .mode(cached.mode)
                        .build();
            }
            return config;
        }
        // Reached when the path is missing, empty or "/". A cached resolution for the host avoids
        // a new discovery round-trip.
        OntapZapiBootstrap.Resolved cached = RESOLVED_CACHE.get(config.getHost());
        if (cached != null) {
            return config.toBuilder()
                    .zapiPath(cached.zapiPath)
                    .apiVersion(cached.apiVersion)
                    .mode(cached.mode)
                    .build();
        }
        try {
            OntapZapiBootstrap.Resolved resolved =
                    OntapZapiBootstrap.resolve(config, true, true, true);
            // Only reached on success, so a failed discovery is not remembered and is tried again
            // on the next collect().
            RESOLVED_CACHE.put(config.getHost(), resolved);
            LOG.info("ZAPI auto-discovery OK for " + config.getHost()
                    + ": path=" + resolved.zapiPath + ", api=" + resolved.apiVersion
                    + ", mode=" + resolved.mode);
            return config.toBuilder()
                    .zapiPath(resolved.zapiPath)
                    .apiVersion(resolved.apiVersion)
                    .mode(resolved.mode)
                    .build();
        } catch (IOException e) {
            // Only IOException is caught here. The caller gets back the unresolved config, and the
            // connection test in collect() then decides whether the host is usable. Any other
            // exception type passes up to the caller.
            LOG.warning("ZAPI auto-discovery failed for " + config.getHost()
                    + ": " + e.getMessage());
            return config;
        }
    }

    /**
     * The order of steps matters: metadata, then resolution, then binding, then the connection
     * test, then collectors, then the post-steps on the output. Both results and dcData are always
     * built, even when the host cannot be reached.
     */
    public CollectionBundle collect() {
        long collectStart = System.currentTimeMillis();
        // Sets the logger's debug flag from this config, so it holds for later log calls in this
        // run.
        StorageDcLogger.setDebugEnabled(config.isDebug());
        DcConfigMetadata metadata = getMetadata();
        // Resolution runs before the client is built, so the client and every log line use the
        // discovered path, version and mode.
        config = resolveConfig(config);
        LOG.debug("Config: host=" + config.getHost()
                + " port=" + config.getPort()
                + " ssl=" + config.isSsl()
                + " zapiPath=" + config.getZapiPath()
                + " apiVersion=" + config.getApiVersion()
                + " mode=" + config.getMode()
                + " connectTimeout=" + config.getConnectTimeoutMs() + "ms"
                + " readTimeout=" + config.getReadTimeoutMs() + "ms"
                + " retryMax=" + config.getRetryMax());

        // The resolved config is bound before the try, and the matching finally clears it. This
        // covers every exit, including the early unavailable return and any exception thrown by a
        // collector pass.
        NetAppConfig.bindActiveResolved(config);
        try {
        ZapiClient client = new ZapiClient(config);

        String connectionError = null;
        try {
            // Any exception from the test counts as a failure. A null message is replaced by the
            // exception's class name, so connectionError is never null once a failure is caught.
            client.testConnection();
            LOG.info("Connection test: OK ("
                    + config.getHost() + ":" + config.getPort() + ")");
        } catch (Exception e) {
            connectionError = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.severe("Connection test FAILED: " + connectionError);
        }

        if (connectionError != null) {
            // No collectors run when the connection fails. The bundle reports availability 0 and
            // the error text instead.
            return buildUnavailableBundle(metadata, connectionError);
        }

        // An empty enabled set means no restriction, and every constructed collector runs. This
        // matches the check inside both loops below.
        Set<String> enabled = metadata.enabledCollectors(enabledModulesOverride);
        if (!enabledModulesOverride.isEmpty()) {
            LOG.info("Module override active: " + enabledModulesOverride);
        }
        // Counted with the same filter as the main loop, so the "index/planned" log lines run up
        // to exactly planned.
        int planned = 0;
        for (OntapCollector c : collectors) {
            if (!enabled.isEmpty() && !enabled.contains(c.name())) continue;
            planned++;
        }
        LOG.info("Target: " + (config.isSsl() ? "https" : "http") + "://"
                + config.getHost() + ":" + config.getPort() + config.getZapiPath());
        LOG.info("Running " + planned + " ONTAP collector(s)...");

        JSONObject resultsObj = new JSONObject();
        JSONArray apiCollectors = new JSONArray();
        int total = 0;
        int success = 0;
        int failed404 = 0;
        int failed400 = 0;
        int failedOther = 0;
        int index = 0;

        // Each collector that passes the filter adds exactly one entry to apiCollectors and one to
        // resultsObj. Each also increments exactly one of success, failed404, failed400 or
        // failedOther, so total equals success plus all failures.
        for (OntapCollector collector : collectors) {
            if (!enabled.isEmpty() && !enabled.contains(collector.name())) continue;
            total++;
            index++;
            // Starts empty, so a failed collector still appears in results with an empty object
            // rather than being left out.
            JSONObject normalizedEntities = new JSONObject();
            JSONObject apiItem = new JSONObject();
            apiItem.put("class", collector.name());
            try {
                JSONObject raw = collector.collect(client);
                normalizedEntities = normalizeCollectorEntities(collector.name(), raw, metadata);
                // Index 0 is the number of distinct perf key names across all entities, and index
                // 1 is the same for inventory.
                int[] keyCounts = countKeys(normalizedEntities);
                apiItem.put("status", "success");
                // Despite its name, this is the total number of perf and inventory values after
                // normalization. For example, two entities with three perf and two inventory keys
                // each give 10.
                apiItem.put("xml-api-response-lines", countMetrics(normalizedEntities));
                apiItem.put("child_entries_count", normalizedEntities.length());
                apiItem.put("unique_perf_metrics_count", keyCounts[0]);
                apiItem.put("unique_inventory_keys_count", keyCounts[1]);
                success++;
                LOG.info("  " + index + "/" + planned + " " + collector.name()
                        + " ... OK (entities=" + normalizedEntities.length()
                        + ", valueCount=" + apiItem.getInt("xml-api-response-lines") + ")");
                    LOG.debug("  " + collector.name() + " raw JSON: " + normalizedEntities.toString());
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                // The bucket decides which failure counter goes up and is also stored as
                // error_type on the collector's status entry.
                String errorType = classifyError(message);
                apiItem.put("status", "failed");
                apiItem.put("xml-api-response-lines", 0);
                apiItem.put("child_entries_count", 0);
                apiItem.put("unique_perf_metrics_count", 0);
                apiItem.put("unique_inventory_keys_count", 0);
                apiItem.put("error_type", errorType);
                apiItem.put("message", message);
                if ("404".equals(errorType)) failed404++;
                else if ("400".equals(errorType)) failed400++;
                else failedOther++;
                // Keeps warning lines bounded. A 500-character message logs as its first 397
                // characters plus "...", 400 characters in all.
                String logDetail = message.length() > 400
                        ? message.substring(0, 397) + "..." : message;
                LOG.warning("  " + index + "/" + planned + " " + collector.name()
                        + " ... FAILED (" + errorType + "): " + logDetail);
            }
            apiCollectors.put(apiItem);
            // Keyed by collector name, so two collectors with the same name would leave only the
            // later one's entities.
            resultsObj.put(collector.name(), normalizedEntities);
        }

        LOG.info("Collectors finished: " + success + " success, "
                + (failed404 + failed400 + failedOther) + " failed.");

        JSONObject summary = new JSONObject();
        summary.put("total", total);
        summary.put("success", success);
        // The total failure count is the sum of the three buckets. The buckets are also reported
        // one by one.
        summary.put("failed", failed404 + failed400 + failedOther);
        summary.put("failed_404", failed404);
        summary.put("failed_400", failed400);
        summary.put("failed_other", failedOther);

        JSONObject apiStatus = new JSONObject();
        apiStatus.put("summary", summary);
        apiStatus.put("collectors", apiCollectors);

        JSONObject output = new JSONObject();
        output.put("api_status", apiStatus);
        output.put("results", resultsObj);

        JSONObject graphMetrics = new JSONObject();
        // Only collectors present in results are considered. A collector with no graph metrics in
        // the metadata gets no entry, and the graph_metrics key is added only when at least one
        // collector has some.
        for (String collector : resultsObj.keySet()) {
            Map<String, List<String>> gm = metadata.graphMetrics(collector);
            if (!gm.isEmpty()) {
                JSONObject g = new JSONObject();
                for (java.util.Map.Entry<String, List<String>> e : gm.entrySet()) {
                    g.put(e.getKey(), new JSONArray(e.getValue()));
                }
                graphMetrics.put(collector, g);
            }
        }
        if (!graphMetrics.isEmpty()) output.put("graph_metrics", graphMetrics);

        // Runs on the assembled output before availability is set and before verification.
        // Verification allows StatusEvaluator.additionalDatapoints for each collector, so keys
        // from that list are not counted as violations.
        com.talrazo.probe.netapp.util.StatusEvaluator.evaluate(output);
        // Marks the host reachable. If the disk-status-overview collector was disabled or failed,
        // its _cluster entity is created here, so the key is always present on the success path.
        injectAvailability(output, 1, null);

        // Runs after evaluation and availability injection, so the check covers the final key set.
        // It only logs and never changes output.
        verifyResultsAgainstMetadata(output, metadata);
        JSONObject dcData = DcDataOntapJsonBuilder.build(output, metadata, config.getHost());

        long elapsed = System.currentTimeMillis() - collectStart;
        LOG.debug("Collection completed in " + elapsed + "ms for " + config.getHost());
        LOG.debug("Results JSON (full): " + output.toString());
        LOG.debug("DC Data JSON (full): " + dcData.toString());
        LOG.debug("API Status: " + apiStatus.toString(2));

        // rawResponses is always empty here. Callers cannot rely on it for per-call ZAPI text.
        return new CollectionBundle(output, dcData, java.util.Map.of());
        } finally {
            NetAppConfig.clearActiveResolved();
        }
    }

    /**
     * Post-processing derives fields not computed by individual collectors required by the metadata file.
     * Operates on per-host dcData JSON after {@link com.talrazo.probe.netapp.util.DcDataOntapJsonBuilder#build}.
     *
     * @param dcDataOntapJson  full dcData map (host_id → dcData sections)
     * @param metadata         loaded metadata (currently unused)
     */
    public static void postDerive(JSONObject dcDataOntapJson, DcConfigMetadata metadata) {
        // Expects the map to be keyed by host, with each value holding that host's dcData
        // sections. Values that are not JSON objects are skipped.
        for (String hostKey : dcDataOntapJson.keySet()) {
            JSONObject hostObj = dcDataOntapJson.optJSONObject(hostKey);
            if (hostObj == null) continue;
            // Each collector's static postDerive works on one named section of the host object.
            // The nodes section is passed to two of them, first GlobalPerformance and then RAID.
            VolumesCollector.postDerive(hostObj, "volumes");
            GlobalPerformanceCollector.postDerive(hostObj, "nodes");
            RAIDCollector.postDerive(hostObj, "nodes");
            DisksCollector.postDerive(hostObj, "disks");
            LUNsCollector.postDerive(hostObj, "luns");
            IscsiCollector.postDerive(hostObj, "iscsi");
            PolicyGroupsCollector.postDerive(hostObj, "policy_groups");
            NFSCollector.postDerive(hostObj, "nfs");
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private CollectionBundle buildUnavailableBundle(DcConfigMetadata metadata, String errorMessage) {
        // Follows the shape of the success output (results and api_status with a summary), so
        // DcDataOntapJsonBuilder handles both cases the same way. Availability is the string "0"
        // on the _cluster entity. Graph metrics, status evaluation and verification are not
        // applied here.
        JSONObject resultsObj = new JSONObject();
        JSONObject clusterEntity = new JSONObject();
        JSONObject perf = new JSONObject();
        perf.put("availability", "0");
        perf.put("availability_error", errorMessage);
        clusterEntity.put("perf", perf);
        clusterEntity.put("inventory", new JSONObject());
        JSONObject dsoEntities = new JSONObject();
        dsoEntities.put("_cluster", clusterEntity);
        resultsObj.put("NetAppDiskStatusOverview", dsoEntities);

        JSONObject summary = new JSONObject();
        summary.put("total", 0);
        summary.put("success", 0);
        summary.put("failed", 0);
        summary.put("failed_404", 0);
        summary.put("failed_400", 0);
        summary.put("failed_other", 0);
        // Only this bundle carries connection_error. The success path's summary never has this
        // key.
        summary.put("connection_error", errorMessage);

        JSONObject apiStatus = new JSONObject();
        apiStatus.put("summary", summary);
        apiStatus.put("collectors", new JSONArray());

        JSONObject output = new JSONObject();
        output.put("api_status", apiStatus);
        output.put("results", resultsObj);

        // config has already been resolved by collect(), so the host matches the one used for the
        // connection test.
        JSONObject dcData = DcDataOntapJsonBuilder.build(output, metadata, config.getHost());
        return new CollectionBundle(output, dcData, java.util.Map.of());
    }

    /**
     * Creates the overview collector and its _cluster entity when they are missing, then writes
     * availability as a string. If _cluster already exists, it must hold a perf object, because
     * getJSONObject throws a JSONException when the key is absent or not an object.
     */
    private static void injectAvailability(JSONObject output, int availability, String error) {
        JSONObject results = output.optJSONObject("results");
        if (results == null) return;
        JSONObject dso = results.optJSONObject("NetAppDiskStatusOverview");
        if (dso == null) {
            dso = new JSONObject();
            results.put("NetAppDiskStatusOverview", dso);
        }
        JSONObject cluster = dso.optJSONObject("_cluster");
        if (cluster == null) {
            cluster = new JSONObject();
            cluster.put("perf", new JSONObject());
            cluster.put("inventory", new JSONObject());
            dso.put("_cluster", cluster);
        }
        cluster.getJSONObject("perf").put("availability", String.valueOf(availability));
        // collect() passes null, so the success path never writes availability_error, and any
        // existing value on the entity stays.
        if (error != null && !error.isEmpty()) {
            cluster.getJSONObject("perf").put("availability_error", error);
        }
    }

    /**
     * 404 is checked before 400, so "HTTP 400 then 404" is classed "404". The regexes need
     * whole-word codes: "error 404: not found" gives "404", while "code 4040" gives "other".
     * matches() with .* does not cross line breaks, so for messages spanning several lines only
     * the contains() checks can apply.
     */
    private static String classifyError(String errorMessage) {
        if (errorMessage == null) return "other";
        if (errorMessage.contains("HTTP 404") || errorMessage.contains(" 404 ") || errorMessage.matches(".*\\b404\\b.*")) {
            return "404";
        }
        if (errorMessage.contains("HTTP 400") || errorMessage.contains(" 400 ")
                || errorMessage.contains("400 Bad") || errorMessage.matches(".*\\b400\\b.*")) {
            return "400";
        }
        return "other";
    }

    private JSONObject normalizeCollectorEntities(String collectorName, JSONObject raw,
                                                   DcConfigMetadata metadata) {
        JSONObject entities = new JSONObject();
        // The allowed set joins datapoints and inventory names. When it is empty, every key passes
        // through unfiltered. Graph-metric names are not in this set, unlike in
        // verifyResultsAgainstMetadata, so a name listed only as a graph metric is dropped here.
        java.util.Set<String> allowed = new java.util.LinkedHashSet<>(metadata.datapoints(collectorName));
        allowed.addAll(metadata.inventoryData(collectorName));
        java.util.Map<String, String> mappings = metadata.keyMappings(collectorName);
        for (String entityId : raw.keySet()) {
            JSONObject sourceEntity = raw.optJSONObject(entityId);
            // Entities that are not JSON objects are dropped. Every kept entity gets both perf and
            // inventory objects, even when the source had neither.
            if (sourceEntity == null) continue;
            JSONObject perfSource = sourceEntity.optJSONObject("perf");
            JSONObject inventorySource = sourceEntity.optJSONObject("inventory");

            JSONObject perfOut = new JSONObject();
            JSONObject inventoryOut = new JSONObject();

            if (perfSource != null) {
                for (String key : perfSource.keySet()) {
                    // Perf keys go to snake case before the mapping lookup, so mappings must be
                    // keyed by the snake-case form. Inventory keys are looked up exactly as they
                    // arrive.
                    String snake = MetricNames.toSnakeCase(key);
                    String mapped = mappings.getOrDefault(snake, snake);
                    if (!allowed.isEmpty() && !allowed.contains(mapped)) continue;
                    // If two source keys map to the same name, the later one in iteration order
                    // overwrites the earlier. A JSON null becomes the text "null", which is not
                    // numeric and passes through unchanged.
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
     * Returns numeric text in a compact form, rounded to at most two decimals, and returns
     * non-numeric text untouched (untrimmed). Examples: "0.000" gives "0", " 42 " gives "42",
     * "5.00" gives "5", "3.14159" gives "3.14", "2.999" gives "3", and "N/A" stays "N/A".
     */
    private static String normalizePerfValue(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            String trimmed = value.trim();
            java.math.BigDecimal bd = new java.math.BigDecimal(trimmed);
            if (bd.signum() == 0) return "0";
            // Plain integers return their trimmed text. Exponent forms are excluded because "1E3"
            // also has a non-positive scale, and returning it as-is would keep the exponent.
            // Instead it falls through and becomes "1000".
            if (bd.scale() <= 0 && !trimmed.contains("E") && !trimmed.contains("e")) return trimmed;
            if (bd.stripTrailingZeros().scale() <= 0) {
                return bd.toBigInteger().toString();
            }
            // HALF_UP rounding, so "2.005" becomes "2.01".
            java.math.BigDecimal rounded = bd.setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
            // Stripping zeros can give a negative scale. For example, "100.001" rounds to 100.00,
            // then strips to 1E+2, and setScale(0) restores "100" so toPlainString prints it
            // without an exponent.
            if (rounded.scale() < 0) rounded = rounded.setScale(0);
            return rounded.toPlainString();
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * Counts every value, so repeated key names across entities are counted again. Two entities
     * each with perf {a, b} give 4, while countKeys reports 2 distinct perf keys.
     */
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

    /**
     * Keys are counted by name across all entities, separately for perf and inventory. The same
     * name in both sections is counted once in each.
     */
    private static int[] countKeys(JSONObject entities) {
        java.util.Set<String> perfKeys = new java.util.HashSet<>();
        java.util.Set<String> inventoryKeys = new java.util.HashSet<>();
        for (String entityId : entities.keySet()) {
            JSONObject entity = entities.optJSONObject(entityId);
            if (entity == null) continue;
            JSONObject perf = entity.optJSONObject("perf");
            JSONObject inventory = entity.optJSONObject("inventory");
            if (perf != null) perfKeys.addAll(perf.keySet());
            if (inventory != null) inventoryKeys.addAll(inventory.keySet());
        }
        return new int[]{perfKeys.size(), inventoryKeys.size()};
    }

    /**
     * Diagnostic: warns when collector outputs contain keys not present in metadata.
     * Does not fail.
     */
    private static void verifyResultsAgainstMetadata(JSONObject output, DcConfigMetadata metadata) {
        // The allowed set here is wider than the one used during normalization: it also includes
        // graph-metric names and StatusEvaluator extras. Collectors with no allowed names are
        // skipped rather than flagging every key.
        JSONObject results = output.optJSONObject("results");
        if (results == null) return;

        List<String> violations = new ArrayList<>();
        for (String collector : results.keySet()) {
            JSONObject entities = results.optJSONObject(collector);
            if (entities == null) continue;

            java.util.Set<String> allowed = new java.util.LinkedHashSet<>(metadata.datapoints(collector));
            allowed.addAll(metadata.inventoryData(collector));
            for (java.util.Map.Entry<String, List<String>> e : metadata.graphMetrics(collector).entrySet()) {
                allowed.addAll(e.getValue());
            }
            allowed.addAll(com.talrazo.probe.netapp.util.StatusEvaluator.additionalDatapoints(collector));
            if (allowed.isEmpty()) continue;

            for (String entityId : entities.keySet()) {
                JSONObject entity = entities.optJSONObject(entityId);
                if (entity == null) continue;
                JSONObject perf = entity.optJSONObject("perf");
                JSONObject inventory = entity.optJSONObject("inventory");
                if (perf != null) {
                    for (String key : perf.keySet()) {
                        if (!allowed.contains(key)) violations.add(collector + "." + entityId + "." + key);
                    }
                }
                if (inventory != null) {
                    for (String key : inventory.keySet()) {
                        if (!allowed.contains(key)) violations.add(collector + "." + entityId + "." + key);
                    }
                }
            }
        }

        // The warning reports the number of violations, with each one collected as
        // collector.entity.key.
        if (violations.isEmpty()) {
            LOG.info("Verification: OK. No metadata key violations.");
        } else {
            LOG.warning("Verification: " + violations.size()
                    + " key(s) in results.json not in dc-config-metadata-ontap.json");
        }
    }

    // ── Collector list ───────────────────────────────────────────────────
    private static List<OntapCollector> buildCollectorList() {
        // List order is the run order in collect() and the insertion order into results. Each
        // constructor call makes fresh collector instances, and the filters and metadata match
        // them by name().
        return List.of(
                new SystemInfoCollector(),
                new NodesCollector(),
                new DiskStatusOverviewCollector(),
                new DisksCollector(),
                new AggregateCollector(),
                new AggregatesCollector(),
                new CIFSCollector(),
                new FansCollector(),
                new NFSCollector(),
                new PolicyGroupsCollector(),
                new SVMCollector(),
                new SnapshotSchedulerCollector(),
                new FcpInitiatorsCollector(),
                new QuotasCollector(),
                new ShelfBayHealthCollector(),
                new SnapshotsCollector(),
                new BatteryLifeSensorsCollector(),
                new CurrentSensorsCollector(),
                new FanSensorsCollector(),
                new HaInterconnectPairCollector(),
                new LUNsCollector(),
                new SnapMirrorCollector(),
                new VoltageSensorsCollector(),
                new FibreChannelAdaptersCollector(),
                new PowerSuppliesCollector(),
                new LogicalInterfacesCollector(),
                new PsusCollector(),
                new TemperatureSensorsCollector(),
                new VolumesCollector(),
                new RAIDCollector(),
                new HighAvailabilityCollector(),
                new CablesConnectorsCollector(),
                new ClusterPeerCollector(),
                new FailoverCollector(),
                new ClusteringServicesCollector(),
                new QTreeCollector(),
                new IscsiCollector(),
                new NicCollector(),
                new SvmPeersCollector(),
                new GlobalPerformanceCollector(),
                new TargetsCollector(),
                new WaflCollector(),
                new HostAdaptersCollector(),
                new StorageAdaptersCollector()
        );
    }
}
