/*
 * Polls one UCS domain through an XML client and turns the answers into two JSON documents: a raw
 * results document with per-collector status, and a dc-data document built from it. collect()
 * first tests the connection, then logs in and runs collectFromDomain; if either step fails it
 * returns a synthetic bundle whose monitor entity reports availability 0. Inside collectFromDomain
 * each enabled collector's entities are renamed, filtered and normalized against the metadata,
 * then status is evaluated, availability 1 is injected, dc-data is built, and cumulative counters
 * are turned into per-poll deltas. The metadata cache and the derive state store are static, so
 * every instance in the JVM shares them, and each delta depends on the snapshot left by the
 * previous poll of the same host.
 */
package com.talrazo.probe.cisco.ucs;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.collector.BladeServerComponentsCollector;
import com.talrazo.probe.cisco.ucs.collector.BladeServersCollector;
import com.talrazo.probe.cisco.ucs.collector.ChassisCollector;
import com.talrazo.probe.cisco.ucs.collector.ChassisPortsCollector;
import com.talrazo.probe.cisco.ucs.collector.ChassisSlotsCollector;
import com.talrazo.probe.cisco.ucs.collector.DisksCollector;
import com.talrazo.probe.cisco.ucs.collector.FEXPortsCollector;
import com.talrazo.probe.cisco.ucs.collector.FIStoragePartitionsCollector;
import com.talrazo.probe.cisco.ucs.collector.FabricExtenderCollector;
import com.talrazo.probe.cisco.ucs.collector.FabricInterconnectCollector;
import com.talrazo.probe.cisco.ucs.collector.FansCollector;
import com.talrazo.probe.cisco.ucs.collector.FaultsCollector;
import com.talrazo.probe.cisco.ucs.collector.IOCardsCollector;
import com.talrazo.probe.cisco.ucs.collector.PSUsCollector;
import com.talrazo.probe.cisco.ucs.collector.PortsCollector;
import com.talrazo.probe.cisco.ucs.collector.RackServerComponentsCollector;
import com.talrazo.probe.cisco.ucs.collector.RackServersCollector;
import com.talrazo.probe.cisco.ucs.collector.SANPortChannelsCollector;
import com.talrazo.probe.cisco.ucs.collector.ServerInterfacesCollector;
import com.talrazo.probe.cisco.ucs.collector.ServiceProfilesCollector;
import com.talrazo.probe.cisco.ucs.collector.SessionsCollector;
import com.talrazo.probe.cisco.ucs.collector.UcsCollector;
import com.talrazo.probe.cisco.ucs.collector.VLANsCollector;
import com.talrazo.probe.cisco.ucs.collector.VSANsCollector;
import com.talrazo.probe.cisco.ucs.collector.VethInterfacesCollector;
import com.talrazo.probe.cisco.ucs.collector.VifNamespacesCollector;
import com.talrazo.probe.netapp.config.DcConfigMetadata;
import com.talrazo.probe.netapp.util.DcDataUcsJsonBuilder;
import com.talrazo.probe.netapp.util.DeriveStateStore;
import com.talrazo.probe.netapp.util.NumericUtil;
import com.talrazo.probe.netapp.util.StatusEvaluator;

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
 * UCS Data Collector main class.
 * Runs the collectors and builds the dc-data JSON via DcDataUcsJsonBuilder.
 */
public final class UcsDataCollector {

    private static final UcsDcLogger LOG = UcsDcLogger.getLogger("ciscoucsdc");

    /**
     * Built once at class load from the eum.home system property; if that property is unset,
     * string concatenation puts the literal text null at the start of the path.
     */
    private static final String METADATA_FILE = System.getProperty("eum.home")
            + File.separator + "conf"
            + File.separator + "ucs"
            + File.separator + "dc-config-metadata-ucs.json";

    /**
     * Volatile so that the double-checked locking in getMetadata publishes a fully loaded object
     * to other threads.
     */
    private static volatile DcConfigMetadata cachedMetadata;

    /**
     * Shared by all instances and keyed by host, so a counter reading from one poll is still there
     * for the next poll, even when a new collector object handles it.
     */
    private static final DeriveStateStore DERIVE_STATE_STORE = new DeriveStateStore();

    private final UcsConfig config;
    private final List<UcsCollector> collectors;
    /**
     * Handed to metadata.enabledCollectors on every run; it is never null, because the setter
     * replaces null with an empty map.
     */
    private Map<String, Boolean> enabledModulesOverride = Collections.emptyMap();

    /** Override enabled modules from profile config. Empty map = use metadata defaults. */
    public void setEnabledModulesOverride(Map<String, 
        Boolean> overrides) {
        // Null becomes an empty map so that the isEmpty check in collectFromDomain never meets
        // null.
        this.enabledModulesOverride = (overrides != null) ? overrides : Collections.emptyMap();
    }

    /** Wraps raw results + derived dc-data JSON. */
    public static final class CollectionBundle {
        public final JSONObject resultsJson;
        public final JSONObject dcDataJson;
        public CollectionBundle(JSONObject resultsJson, JSONObject dcDataJson) { this.resultsJson = resultsJson; this.dcDataJson = dcDataJson; }
    }

    public UcsDataCollector(UcsConfig config) {
        // An empty filter keeps every collector from buildCollectorList.
        this(config, List.of());
    }

    /**
     * Run order follows buildCollectorList, not filterNames. Unknown names are ignored and
     * duplicates collapse in the set. If no name matches, the list is empty and collect runs no
     * collectors, but it still logs in and builds output.
     */
    public UcsDataCollector(UcsConfig config, List<String> filterNames) {
        this.config = config;
        List<UcsCollector> all = buildCollectorList();
        if (filterNames == null || filterNames.isEmpty()) {
            this.collectors = all;
        } else {
            Set<String> filter = new LinkedHashSet<>(filterNames);
            List<UcsCollector> filtered = new ArrayList<>();
            for (UcsCollector c : all) {
                if (filter.contains(c.name())) {
                    filtered.add(c);
                }
            }
            this.collectors = filtered;
        }
    }

    /**
     * Lazy double-checked load. Once DcConfigMetadata.load returns, the object is cached even when
     * it has zero entries, so a missing file is not read again in this JVM. If load throws, the
     * field stays null and the next call tries again.
     */
    public static DcConfigMetadata getMetadata() {
        if (cachedMetadata == null) {
            synchronized (UcsDataCollector.class) {
                if (cachedMetadata == null) {
                    Path metadataPath = Paths.get(METADATA_FILE);
                    cachedMetadata = DcConfigMetadata.load(metadataPath);
                    if (cachedMetadata.entryCount() == 0) {
                        LOG.warning(METADATA_FILE + " not found or empty at " + metadataPath.toAbsolutePath());
                    } else {
                        LOG.info("Loaded " + METADATA_FILE + " (" + cachedMetadata.entryCount() + " top-level entries)");
                    }
                }
            }
        }
        return cachedMetadata;
    }

    /** Runs full collection. Returns (results, dc-data) pair; derive is applied internally. */
    public CollectionBundle collect() {
        // Taken before the connection test, so the elapsed time logged later includes the test and
        // the login.
        long collectStart = System.currentTimeMillis();

        // Wire the static DEBUG flag from the parsed profile config.
        UcsDcLogger.setDebugEnabled(config.isDebug());

        LOG.debug("UCS Config: host=" + config.getHost() + " port=" + config.getPort()
                + " ssl=" + config.isSsl());

        DcConfigMetadata metadata = getMetadata();
        UcsXmlClient client = new UcsXmlClient(config);

        // Connection test before login
        String connectionError = null;
        // Checks reachability before login. A failure message falls back to the exception class
        // name when getMessage is null, so the error text is never null.
        try {
            client.testConnection();
            LOG.info("Connection test: OK (" + config.getBaseUrl() + ")");
        } catch (Exception e) {
            LOG.warning("Exception: " + e.getMessage());
            connectionError = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.severe("Connection test FAILED: " + connectionError);
        }

        // Returns before the try block, so neither login nor logout is called when the connection
        // test fails.
        if (connectionError != null) {
            // Skip login/collectors and report the monitor as unavailable
            return buildUnavailableBundle(metadata, connectionError);
        }

        // Collector exceptions are caught inside the loop. Only login failures or errors from the
        // later steps (status evaluation, dc-data building, counter diffs) reach this catch and
        // turn the whole poll into an unavailable bundle.
        try {
            client.login();
            return collectFromDomain(client, metadata, collectStart);
        } catch (Exception e) {
            LOG.warning("Exception: " + e.getMessage());
            String msg = (e.getMessage() != null) ? e.getMessage() : e.getClass().getName();
            LOG.severe("UCSM login failed: " + msg);
            return buildUnavailableBundle(metadata, msg);
        } finally {
            // Runs after both success and failure of login or collection, releasing the session
            // that login opened.
            client.logout();
        }
    }

    /** Runs the per-collector loop + builds results/dc-data. Caller is responsible for login/logout. */
    private CollectionBundle collectFromDomain(UcsXmlClient client, DcConfigMetadata metadata, long collectStart) {
        // Count the collectors that will actually run (filtered by enabled modules).
        Set<String> enabled = metadata.enabledCollectors(enabledModulesOverride);
        if (!enabledModulesOverride.isEmpty()) {
            LOG.info("Module override active: " + enabledModulesOverride);
        }
        // Same filter as the main loop, used only to show progress as n/planned. An empty enabled
        // set means no filtering; for example, 25 collectors with enabled {A, B} gives planned 2,
        // if both names exist.
        int planned = 0;
        for (UcsCollector c : collectors) {
            if (!enabled.isEmpty() && !enabled.contains(c.name())) {
                continue;
            }
            planned++;
        }

        LOG.info(UcsConfig.configSummary());
        LOG.info("Target: " + config.getBaseUrl());
        LOG.info("Running " + planned + " collector(s)...");

        JSONObject resultsObj = new JSONObject();
        JSONArray apiCollectors = new JSONArray();
        int total = 0;
        int success = 0;
        int failed404 = 0;
        int failedAuth = 0;
        int failedOther = 0;
        int taskNum = 0;

        for (UcsCollector collector : collectors) {
            if (!enabled.isEmpty() && !enabled.contains(collector.name())) continue;
            total++;
            taskNum++;
            String label = collector.name();
            // Starts empty so that a failed collector still gets an entry, with an empty object,
            // under its name in results.
            JSONObject normalizedEntities = new JSONObject();
            JSONObject apiItem = new JSONObject();
            apiItem.put("class", collector.name());

            try {
                JSONObject raw = collector.collect(client);
                normalizedEntities = normalizeCollectorEntities(collector.name(), raw, metadata);
                // Index 0 is the number of distinct perf key names and index 1 the number of
                // distinct inventory key names, both counted across every entity.
                int[] keyCounts = countKeys(normalizedEntities);
                apiItem.put("status", "success");
                // lines is the total of perf plus inventory values over all entities, not a count
                // of distinct names.
                apiItem.put("lines", countMetrics(normalizedEntities));
                apiItem.put("child_entries_count", normalizedEntities.length());
                apiItem.put("unique_perf_metrics_count", keyCounts[0]);
                apiItem.put("unique_inventory_keys_count", keyCounts[1]);
                success++;
                LOG.info("  " + taskNum + "/" + planned + " " + label + " ... OK (entities=" + normalizedEntities.length() + ", valueCount=" + apiItem.getInt("lines") + ")");
                LOG.debug("  " + collector.name() + " raw JSON: " + normalizedEntities.toString());
            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
                // Same null fallback as in collect, so classifyError and the length check below
                // always get a non-null string.
                String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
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
                // Caps the logged text at 400 characters: 397 kept plus three dots. A
                // 1000-character message logs as 400 characters, while the api_status entry keeps
                // the full message.
                String logDetail = message.length() > 400 ? message.substring(0, 397) + "..." : message;
                LOG.warning("  " + taskNum + "/" + planned + " " + label + " ... FAILED (" + errorType + "): " + logDetail);
            }

            // Appended whether the collector succeeded or failed. Results are keyed by collector
            // name, so a second collector with the same name would replace the first one's
            // entities.
            apiCollectors.put(apiItem);
            resultsObj.put(collector.name(), normalizedEntities);
        }

        LOG.info("Collectors finished: " + success + " success, " + (failed404 + failedAuth + failedOther) + " failed.");

        JSONObject summary = new JSONObject();
        summary.put("total", total);
        summary.put("success", success);
        // failed is always the sum of the three failure classes, so failed plus success equals
        // total.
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
        // graph_metrics: metric key arrays per class, taken from metadata
        JSONObject graphMetrics = new JSONObject();
        // Only collectors present in results are looked up. Those with no graph metrics in the
        // metadata are left out, and the whole graph_metrics key is omitted when none have any.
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

        // Runs on the assembled output before availability is injected and before dc-data is
        // built, so the builder sees whatever this step writes into output.
        StatusEvaluator.evaluate(output);

        // Login worked and the collector loop ran, so the domain is available
        // even if individual collectors failed.
        injectAvailability(output, 1, null);

        // The host name is both the key for the dc-data builder and the default snapshot key for
        // counter derivation.
        String hostKey = config.getHost();
        JSONObject dcData = DcDataUcsJsonBuilder.build(output, metadata, hostKey);

        // Apply counter-derivation (CUMULATIVE→DELTA) before exposing dc-data.
        applyCounterDiffs(dcData, metadata, hostKey);

        long elapsed = System.currentTimeMillis() - collectStart;
        LOG.debug("UCS collection completed in " + elapsed + "ms for " + config.getHost());
        LOG.debug("Results JSON (full): " + output.toString());
        LOG.debug("DC Data JSON (full): " + dcData.toString());
        LOG.debug("API Status: " + apiStatus.toString(2));

        return new CollectionBundle(output, dcData);
    }

    /** Post-derive step; produces no derived metrics for UCS. */
    public static void postDerive(JSONObject dcDataJson, DcConfigMetadata metadata) {
    }

    /** Counter CUMULATIVE→DELTA using s247_uid keys, with one snapshot per host. */
    private void applyCounterDiffs(JSONObject dcData, DcConfigMetadata metadata, String hostKey) {
        // Each target is one host container; its key becomes the snapshot key in the shared store.
        Map<String, JSONObject> targets = resolveDeriveTargets(dcData, hostKey);
        for (Map.Entry<String, JSONObject> target : targets.entrySet()) {
            String snapshotKey = target.getKey();
            JSONObject hostObj = target.getValue();
            // The previous snapshot for this host. Its timestamp decides staleness, and its values
            // are the baselines for each delta.
            DeriveStateStore.PollSnapshot prev = DERIVE_STATE_STORE.getSnapshot(snapshotKey);
            // A fresh snapshot holds only counters seen in this poll, so entities or metrics
            // missing now drop out of the stored state.
            DeriveStateStore.PollSnapshot curr = new DeriveStateStore.PollSnapshot();
            curr.setTimestampMs(System.currentTimeMillis());
            // When the previous snapshot is stale, every counter is blanked in this poll, but the
            // current readings are still recorded so that the next poll can produce deltas.
            boolean stale = prev.isStale(curr.getTimestampMs());

            for (String bucket : hostObj.keySet()) {
                JSONArray entities = hostObj.optJSONArray(bucket);
                if (entities == null) continue;
                // Buckets with no derive counters in the metadata are left untouched.
                Set<String> deriveCounters = metadata.deriveCountersForBucket(bucket);
                if (deriveCounters.isEmpty()) continue;

                for (int i = 0; i < entities.length(); i++) {
                    JSONObject entity = entities.optJSONObject(i);
                    if (entity == null) continue;
                    // Snapshot values are keyed by bucket, s247_uid and metric, so the uid must
                    // stay the same across polls for a delta to appear.
                    String entityId = entity.optString("s247_uid", "");
                    // Entities without a s247_uid cannot be tracked across polls.
                    if (entityId.isEmpty()) continue;

                    for (String metric : deriveCounters) {
                        if (!entity.has(metric)) continue;
                        String raw = entity.optString(metric, "");
                        // Empty or null text is left as it is and is not recorded, so the next
                        // poll has no baseline for it.
                        if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) continue;
                        double currentValue;
                        try {
                            // Non-numeric text is also left unchanged and unrecorded.
                            currentValue = Double.parseDouble(raw.trim());
                        } catch (NumberFormatException ignored) {
                            continue;
                        }
                        // The raw cumulative value is stored before the entity's value is
                        // replaced, so the next poll diffs against the reading, not against the
                        // delta.
                        curr.put(bucket, entityId, metric, currentValue);
                        if (stale) {
                            entity.put(metric, "");
                            continue;
                        }
                        Double prior = prev.get(bucket, entityId, metric);
                        // No baseline, or a counter that went down (for example after a reset),
                        // yields an empty value instead of a negative delta. With prior 1000, a
                        // current 1500 gives 500, and a current 200 gives an empty string.
                        if (prior == null || currentValue < prior) {
                            entity.put(metric, "");
                        } else {
                            double delta = currentValue - prior;
                            String deltaValue = NumericUtil.format(delta);
                            entity.put(metric, deltaValue);
                        }
                    }
                }
            }
            // Replaces the host's snapshot on every pass, including stale ones, which restarts the
            // baseline.
            DERIVE_STATE_STORE.putSnapshot(snapshotKey, curr);
        }
    }

    /** Resolve per-host containers in `dc-data` (host → {bucket: []}). */
    private static Map<String, JSONObject> resolveDeriveTargets(JSONObject dcData, String defaultHostKey) {
        // Insertion order keeps targets in the order of the dc-data keys.
        Map<String, JSONObject> targets = new LinkedHashMap<>();
        // If the top level itself holds an array, it is treated as a single host under
        // defaultHostKey. Otherwise each child object that holds an array becomes a host under its
        // own key; for example {"h1":{"Fans":[...]}} gives the target h1.
        if (isBucketContainer(dcData)) {
            targets.put(defaultHostKey, dcData);
            return targets;
        }
        for (String key : dcData.keySet()) {
            JSONObject child = dcData.optJSONObject(key);
            if (child != null && isBucketContainer(child)) {
                targets.put(key, child);
            }
        }
        return targets;
    }

    /**
     * True as soon as any value is a JSONArray; an empty object or one holding only scalars or
     * objects returns false.
     */
    private static boolean isBucketContainer(JSONObject obj) {
        for (String key : obj.keySet()) {
            if (obj.optJSONArray(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for both connection and login failures. It skips status evaluation, graph metrics and
     * counter derivation, so the host's derive snapshot is neither read nor replaced.
     */
    private CollectionBundle buildUnavailableBundle(DcConfigMetadata metadata, String errorMessage) {
        JSONObject resultsObj = new JSONObject();
        // Synthesize Cisco_UCS_Monitor._system with availability=0 and the error message.
        JSONObject monitorEntities = new JSONObject();
        JSONObject systemEntity = new JSONObject();
        JSONObject perf = new JSONObject();
        // Availability is written as the string 0, matching the string 1 that injectAvailability
        // writes on success.
        perf.put("availability", "0");
        perf.put("availability_error", errorMessage);
        systemEntity.put("perf", perf);
        systemEntity.put("inventory", new JSONObject());
        monitorEntities.put("_system", systemEntity);
        resultsObj.put("Cisco_UCS_Monitor", monitorEntities);

        JSONObject summary = new JSONObject();
        summary.put("total", 0);
        summary.put("success", 0);
        summary.put("failed", 0);
        summary.put("failed_404", 0);
        summary.put("failed_auth", 0);
        summary.put("failed_other", 0);
        // connection_error carries the message for login failures too, since both paths call this
        // method.
        summary.put("connection_error", errorMessage);

        JSONObject apiStatus = new JSONObject();
        apiStatus.put("summary", summary);
        apiStatus.put("collectors", new JSONArray());

        JSONObject output = new JSONObject();
        output.put("api_status", apiStatus);
        output.put("results", resultsObj);

        String hostKey = config.getHost();
        JSONObject dcData = DcDataUcsJsonBuilder.build(output, metadata, hostKey);
        return new CollectionBundle(output, dcData);
    }

    /**
     * Write `Cisco_UCS_Monitor._system.perf.availability=value` into the results JSON,
     * creating the monitor and `_system` entity if missing.
     * If `error` is non-empty, also writes `_system.perf.availability_error`.
     */
    private static void injectAvailability(JSONObject output, int availability, String error) {
        // Without a results object nothing is written and the method returns quietly.
        JSONObject results = output.optJSONObject("results");
        if (results == null) return;
        JSONObject monitor = results.optJSONObject("Cisco_UCS_Monitor");
        if (monitor == null) {
            monitor = new JSONObject();
            results.put("Cisco_UCS_Monitor", monitor);
        }
        JSONObject system = monitor.optJSONObject("_system");
        // A new _system gets empty perf and inventory objects, so the getJSONObject call below
        // finds perf.
        if (system == null) {
            system = new JSONObject();
            system.put("perf", new JSONObject());
            system.put("inventory", new JSONObject());
            monitor.put("_system", system);
        }
        // An existing _system must already hold a perf object, because org.json's getJSONObject
        // throws when the key is missing or not an object.
        system.getJSONObject("perf").put("availability", String.valueOf(availability));
        // The only caller passes null, so on success no availability_error is written.
        if (error != null && !error.isEmpty()) {
            system.getJSONObject("perf").put("availability_error", error);
        }
    }

    /**
     * Output has one entry per source entity that is a JSON object, each with both perf and
     * inventory sub-objects, even when every key was filtered out.
     */
    private JSONObject normalizeCollectorEntities(String collectorName, JSONObject raw, DcConfigMetadata metadata) {
        JSONObject entities = new JSONObject();
        // Allowed key set = union(perf datapoints, inventory keys).
        Set<String> allowed = new LinkedHashSet<>(metadata.datapoints(collectorName));
        // An empty allowed set means the metadata lists nothing for this collector, and then every
        // key passes.
        allowed.addAll(metadata.inventoryData(collectorName));
        // Keys listed in inventoryData land in the output's "inventory"
        // sub-object, even when the source stored them under perf.
        Set<String> inventoryKeys = new LinkedHashSet<>(metadata.inventoryData(collectorName));
        // Source keys are renamed before the allow check, so the metadata must list the renamed
        // names, not the source ones.
        Map<String, String> mappings = metadata.keyMappings(collectorName);

        for (String entityId : raw.keySet()) {
            JSONObject sourceEntity = raw.optJSONObject(entityId);
            if (sourceEntity == null) continue;
            JSONObject perfSource = sourceEntity.optJSONObject("perf");
            JSONObject inventorySource = sourceEntity.optJSONObject("inventory");

            JSONObject perfOut = new JSONObject();
            JSONObject inventoryOut = new JSONObject();

            if (perfSource != null) {
                for (String key : perfSource.keySet()) {
                    String mapped = mappings.getOrDefault(key, key);
                    if (!allowed.isEmpty() && !allowed.contains(mapped)) continue;
                    if (inventoryKeys.contains(mapped)) {
                        // Values are turned into strings by concatenation; a JSON null becomes the
                        // text null. Keys moved to inventory skip the perf number normalization.
                        inventoryOut.put(mapped, perfSource.opt(key) + "");
                    } else {
                        // Only values that stay in perf are normalized, so 100.0 stored here
                        // becomes 100.
                        perfOut.put(mapped, normalizePerfValue(perfSource.opt(key) + ""));
                    }
                }
            }
            // Processed after perf, so when a perf key and an inventory key map to the same
            // inventory name, the inventory source's value wins.
            if (inventorySource != null) {
                for (String key : inventorySource.keySet()) {
                    String mapped = mappings.getOrDefault(key, key);
                    if (!allowed.isEmpty() && !allowed.contains(mapped)) continue;
                    inventoryOut.put(mapped, inventorySource.opt(key) + "");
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
     * Numeric perf value normalization.
     *
     * <p>Zero becomes {@code "0"}, plain integer strings pass through unchanged,
     * integral decimals and scientific notation become plain integers, and other
     * decimals are rounded to 2 places (HALF_UP) without trailing zeros.
     * Non-numeric values are returned unchanged.
     */
    private static String normalizePerfValue(String value) {
        // Null and empty strings are returned as they are.
        if (value == null || value.isEmpty()) return value;
        try {
            // Trimmed first because BigDecimal rejects surrounding whitespace; values that still
            // fail to parse go to the catch and come back unchanged.
            String trimmed = value.trim();
            // e.g. "6255599" → keep as-is.
            BigDecimal bd = new BigDecimal(trimmed);
            // Every form of zero, such as 0.00, -0 or 0E+3, becomes 0.
            if (bd.signum() == 0) {
                return "0";
            }
            int scale = bd.scale();
            // The exponent check matters because 1E+3 has scale -3 but must be expanded, not
            // returned as written.
            if (scale <= 0 && !trimmed.contains("E") && !trimmed.contains("e")) {
                // Pure integer string from the source. No need to touch precision.
                return trimmed;
            }
            // Integral value written with decimals or exponent, e.g. "100.0" → "100"
            if (bd.stripTrailingZeros().scale() <= 0) {
                // For example 100.0 becomes 100 and 1E+3 becomes 1000.
                return bd.toBigInteger().toString();
            }
            // Fractional values: round to 2dp HALF_UP, strip
            // trailing-zero scale.
            // e.g. "42461254.348258805" → "42461254.35"
            //      "0.30000000000000004" → "0.3"
            //      "12.50" → "12.5"
            BigDecimal rounded = bd.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
            // stripTrailingZeros can flip scale to negative; clamp to 0.
            if (rounded.scale() < 0) rounded = rounded.setScale(0);
            // Plain notation keeps exponents out of the result, so 1.5E+1 becomes 15 through the
            // branch above and 1.234E-1 becomes 0.12 here.
            return rounded.toPlainString();
        } catch (NumberFormatException ex) {
            // Non-numeric values pass through unchanged.
            return value;
        }
    }

    /**
     * A null message counts as other.
     */
    private static String classifyError(String msg) {
        if (msg == null) return "other";
        // A plain substring match, so 404 anywhere in the text counts. It is tested before the
        // auth codes, so a message containing both 404 and 401 is classed as 404.
        if (msg.contains("404") || msg.contains(" 404 ")) return "404";
        if (msg.contains("401") || msg.contains("403")) return "auth";
        return "other";
    }

    /**
     * Adds the sizes of perf and inventory for each entity; entities that are not JSON objects add
     * nothing.
     */
    private static int countMetrics(JSONObject entities) {
        int count = 0;
        for (String entityId : entities.keySet()) {
            JSONObject e = entities.optJSONObject(entityId);
            if (e == null) continue;
            JSONObject p = e.optJSONObject("perf");
            JSONObject inv = e.optJSONObject("inventory");
            if (p != null) count += p.length();
            if (inv != null) count += inv.length();
        }
        return count;
    }

    /**
     * Distinct names across all entities; for example three fans that each report speed and temp
     * give a perf count of 2.
     */
    private static int[] countKeys(JSONObject entities) {
        Set<String> perfKeys = new HashSet<>();
        Set<String> invKeys = new HashSet<>();
        for (String entityId : entities.keySet()) {
            JSONObject e = entities.optJSONObject(entityId);
            if (e == null) continue;
            JSONObject p = e.optJSONObject("perf");
            JSONObject inv = e.optJSONObject("inventory");
            if (p != null) perfKeys.addAll(p.keySet());
            if (inv != null) invKeys.addAll(inv.keySet());
        }
        return new int[]{perfKeys.size(), invKeys.size()};
    }

    /**
     * The list order sets the run order, the order of the api_status entries and the insertion
     * order of results. Each constructor call builds new collector instances.
     */
    private static List<UcsCollector> buildCollectorList() {
        return List.of(
            new BladeServersCollector(),
            new ChassisCollector(),
            new FansCollector(),
            new PSUsCollector(),
            new FaultsCollector(),
            new RackServersCollector(),
            new BladeServerComponentsCollector(),
            new RackServerComponentsCollector(),
            new DisksCollector(),
            new IOCardsCollector(),
            new ServiceProfilesCollector(),
            new SessionsCollector(),
            new FabricInterconnectCollector(),
            new PortsCollector(),
            new ChassisSlotsCollector(),
            new ChassisPortsCollector(),
            new VLANsCollector(),
            new VSANsCollector(),
            new SANPortChannelsCollector(),
            new ServerInterfacesCollector(),
            new VethInterfacesCollector(),
            new VifNamespacesCollector(),
            new FabricExtenderCollector(),
            new FIStoragePartitionsCollector(),
            new FEXPortsCollector()
        );
    }
}
