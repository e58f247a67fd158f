/*
 * Turns the integer status codes that collectors leave in each entity's perf map into readable
 * strings and numeric up/down flags, working in place on a shared JSON output object. A fixed rule
 * table, built once when the class loads, maps collector names to per-attribute code tables and
 * optional threshold expressions. evaluate walks the results by collector and entity. For every
 * rule attribute it finds, it adds an "_str" key, and where a threshold exists it adds an
 * "_availability" key, leaving the comparison to evaluateThreshold. additionalDatapoints and
 * collectorsWithRules read the same table, so callers can learn in advance which collectors are
 * touched and which extra keys may appear.
 */
package com.talrazo.probe.netapp.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Post-processor that converts integer status codes into human-readable {@code _str}
 * values and evaluates availability thresholds for every collector that has a status rule.
 * <ul>
 *   <li>{@code <attr>_str} for every status attribute present in an entity's perf data</li>
 *   <li>Availability metrics ({@code <attr>_availability}): 1 = up, 0 = threshold breached</li>
 * </ul>
 */
public final class StatusEvaluator {

    /**
     * Messages from this class go to the shared log tagged "[storagedc] ", because getLogger wraps
     * the name in brackets and appends a space.
     */
    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    /**
     * One evaluation rule: which perf attribute carries the status code, the threshold
     * expression for the availability metric (may be {@code null} if no alarm is needed),
     * and the int→string value map.
     */
    public static final class StatusRule {
        /**
         * Perf key that holds the raw code; it is also the stem of the derived keys, so "state"
         * yields "state_str" and, when a threshold is set, "state_availability".
         */
        public final String attribute;
        /** Threshold for {@code _availability} metric: alarm fires when result is TRUE (value breaches). */
        public final String threshold;
        /** int-code-as-string → human-readable status string. */
        public final Map<String, String> codes;

        /**
         * Stores all three arguments as given, with no validation or copying. A null attribute or
         * codes map would only fail later, inside evaluate or additionalDatapoints. A null
         * threshold means no availability key is ever produced for this attribute.
         */
        public StatusRule(String attribute, String threshold, Map<String, String> codes) {
            this.attribute = attribute;
            this.threshold = threshold;
            this.codes = codes;
        }
    }

    /**
     * Full rule set, keyed by collector name.
     */
    private static final Map<String, List<StatusRule>> RULES = buildRules();

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private StatusEvaluator() {}

    /**
     * Called once, from the RULES initializer during class loading. Map.of accepts at most ten
     * key/value pairs, so longer code tables use Map.ofEntries. Both factories throw
     * IllegalArgumentException on a duplicate key, which here would fail class initialization and
     * make every later use of StatusEvaluator throw. Collector keys must match the keys under
     * "results" exactly, including case and underscores.
     */
    private static Map<String, List<StatusRule>> buildRules() {
        // LinkedHashMap keeps registration order, which decides both the order in which evaluate
        // visits collectors and the iteration order of collectorsWithRules. Putting the same
        // collector name twice replaces the earlier list. Each threshold is the breach condition:
        // for PSUs "> 2" marks codes 3 to 8 as down while -2, -1, 0, 1 and 2 stay up, and for FC
        // adapters "!= 5" marks every state except online as down.
        Map<String, List<StatusRule>> rules = new LinkedHashMap<>();

        // ---- Aggregate ----
        rules.put("NetAppAggregates", List.of(
                new StatusRule("state", "> 1", Map.ofEntries(
                        Map.entry("0", "creating"), Map.entry("1", "online"), Map.entry("2", "offline"),
                        Map.entry("3", "unknown"), Map.entry("4", "partial"), Map.entry("5", "restricted"),
                        Map.entry("6", "iron_restricted"), Map.entry("7", "failed"))),
                new StatusRule("mirror_status", null, Map.ofEntries(
                        Map.entry("0", "invalid"), Map.entry("1", "uninitialized"),
                        Map.entry("2", "needs_cp_check"), Map.entry("3", "cp_in_progress"),
                        Map.entry("4", "unmirrored"), Map.entry("5", "mirrored"),
                        Map.entry("6", "degraded"), Map.entry("7", "resynchronizing"),
                        Map.entry("8", "failed")))
        ));

        // ---- Volume ----
        rules.put("NetAppVolumes", List.of(
                new StatusRule("state", "> 0", Map.of(
                        "0", "online", "1", "restricted", "2", "offline", "3", "mixed"))
        ));

        // ---- Logical interface / LIF ----
        rules.put("NetAppLogicalInterfaces", List.of(
                new StatusRule("operational_status", "< 1", Map.of("0", "down", "1", "up")),
                new StatusRule("administrative_status", null, Map.of("0", "down", "1", "up")),
                new StatusRule("is_home", "!= 1", Map.of("0", "false", "1", "true"))
        ));

        // ---- LUN ----
        rules.put("NetAppLUNs", List.of(
                new StatusRule("online_status", "< 1", Map.of("0", "offline", "1", "online")),
                new StatusRule("state", "> 0", Map.ofEntries(
                        Map.entry("0", "online"), Map.entry("1", "offline"),
                        Map.entry("2", "foreign_lun_error"), Map.entry("3", "nvfail"),
                        Map.entry("4", "space_error")))
        ));

        // ---- Clustering Services ----
        rules.put("NetAppClusteringServices", List.of(
                new StatusRule("state", "> 0", Map.ofEntries(
                        Map.entry("0", "connected"), Map.entry("1", "takeover_scheduled"),
                        Map.entry("2", "takeover_started"), Map.entry("3", "takeover"),
                        Map.entry("4", "taken_over"), Map.entry("5", "takeover_failed"),
                        Map.entry("6", "sfo_takeover_phase"), Map.entry("7", "relocating_aggrs"),
                        Map.entry("8", "sfo_takeover_done"), Map.entry("9", "sfo_takenover_done"),
                        Map.entry("10", "sfo_takeover_aborted"), Map.entry("11", "sfo_takenover_aborted"),
                        Map.entry("12", "giving_back"), Map.entry("13", "giveback_partial_waiting"),
                        Map.entry("14", "giveback_partial_connected"), Map.entry("15", "waiting_for_root_aggr"),
                        Map.entry("16", "waiting"), Map.entry("17", "in_maintenance_mode"),
                        Map.entry("18", "pending_shutdown"), Map.entry("19", "error"))),
                new StatusRule("is_enabled", "< 1", Map.of("0", "disabled", "1", "enabled")),
                new StatusRule("is_interconnect_up", "< 1", Map.of("0", "down", "1", "up"))
        ));

        // ---- Failover ----
        rules.put("NetAppFailover", List.of(
                new StatusRule("node_state", "!= 0", Map.ofEntries(
                        Map.entry("0", "connected"), Map.entry("1", "takeover_scheduled"),
                        Map.entry("2", "takeover_started"), Map.entry("3", "takeover"),
                        Map.entry("4", "takeover_failed"), Map.entry("5", "giveback_partial_waiting"),
                        Map.entry("6", "giveback_partial_connected"), Map.entry("7", "waiting_for_root_aggr"),
                        Map.entry("8", "waiting"), Map.entry("9", "in_maintenance_mode"),
                        Map.entry("10", "pending_shutdown"), Map.entry("11", "relocating_aggrs"),
                        Map.entry("12", "sfo_takeover_done"), Map.entry("13", "sfo_takenover_done"),
                        Map.entry("14", "sfo_takeover_aborted"), Map.entry("15", "sfo_takenover_aborted"),
                        Map.entry("16", "in_non_HA_mode"), Map.entry("17", "cfo_takeover_failed"),
                        Map.entry("18", "sfo_takeover_phase"), Map.entry("19", "relocated_aggrs"),
                        Map.entry("20", "giving_back"), Map.entry("21", "giveback_failed_autogiveback_disabled"),
                        Map.entry("22", "giveback_failed_autogiveback_scheduled"),
                        Map.entry("23", "previous_giveback_failed"),
                        Map.entry("24", "takeover_disk_inventory_not_received"),
                        Map.entry("25", "takeover_partner_missing_disks"),
                        Map.entry("26", "takeover_autogiveback_scheduled"),
                        Map.entry("27", "takeover_network_failure"),
                        Map.entry("28", "takeover_autogiveback_deferred"),
                        Map.entry("29", "automatic_takeover_disabled_connected"),
                        Map.entry("30", "automatic_takeover_disabled_waiting"),
                        Map.entry("31", "ndo_upgrade_in_progress"),
                        Map.entry("32", "own_aggr_non_local_connected"),
                        Map.entry("33", "own_aggr_non_local_waiting"),
                        Map.entry("34", "clusterwait_connected"),
                        Map.entry("35", "clusterwait_waiting"),
                        Map.entry("36", "error")))
        ));

        // ---- NIC ----
        rules.put("NetAppNic", List.of(
                new StatusRule("link_current_state", "< 1", Map.of("0", "down", "1", "up"))
        ));

        // ---- Cluster Peer ----
        rules.put("NetAppClusterPeer", List.of(
                new StatusRule("is_cluster_healthy", "< 1", Map.of("0", "unhealthy", "1", "healthy")),
                new StatusRule("is_node_healthy", "< 1", Map.of("0", "unhealthy", "1", "healthy"))
        ));

        // ---- SVM Peers ----
        rules.put("NetAppSvmPeers", List.of(
                new StatusRule("peer_state", "> 0", Map.ofEntries(
                        Map.entry("0", "peered"), Map.entry("1", "pending"),
                        Map.entry("2", "initializing"), Map.entry("3", "initiated"),
                        Map.entry("4", "rejected"), Map.entry("5", "suspended"),
                        Map.entry("6", "deleted")))
        ));

        // ---- Shelf Bay Health ----
        rules.put("NetAppShelfBayHealth", List.of(
                new StatusRule("operating_status", "!= 2", Map.of("0", "error", "1", "unknown", "2", "normal"))
        ));

        // ---- PSUs ----
        rules.put("NetAppPsus", List.of(
                new StatusRule("operating_status", "> 2", Map.ofEntries(
                        Map.entry("-2", "not_installed"), Map.entry("-1", "not_supported"),
                        Map.entry("0", "off"), Map.entry("1", "unknown"),
                        Map.entry("2", "normal"), Map.entry("3", "dc_over_voltage"),
                        Map.entry("4", "dc_under_voltage"), Map.entry("5", "dc_over_current"),
                        Map.entry("6", "over_temperature_error"), Map.entry("7", "error"),
                        Map.entry("8", "failed")))
        ));

        // ---- SVM ----
        rules.put("NetAppSVM", List.of(
                new StatusRule("operational_state", "< 1", Map.of("0", "stopped", "1", "running")),
                new StatusRule("state", "!= 2", Map.ofEntries(
                        Map.entry("0", "initializing"), Map.entry("1", "starting"),
                        Map.entry("2", "running"), Map.entry("3", "stopping"),
                        Map.entry("4", "stopped"), Map.entry("5", "deleting")))
        ));

        // ---- Fan sensors ----
        rules.put("NetAppFanSensors", List.of(
                new StatusRule("threshold_sensor_state", "> 0", Map.ofEntries(
                        Map.entry("0", "normal"), Map.entry("1", "warn_low"),
                        Map.entry("2", "warn_high"), Map.entry("3", "crit_low"),
                        Map.entry("4", "crit_high"), Map.entry("5", "disabled"),
                        Map.entry("6", "uninitialized"), Map.entry("7", "init_failed"),
                        Map.entry("8", "not_available"), Map.entry("9", "invalid"),
                        Map.entry("10", "retry"), Map.entry("11", "bad"),
                        Map.entry("12", "not_present"), Map.entry("13", "failed"),
                        Map.entry("14", "ignored"), Map.entry("15", "unknown")))
        ));

        // ---- Battery life sensors ----
        rules.put("NetAppBatteryLifeSensors", List.of(
                new StatusRule("threshold_sensor_state", "> 0", Map.ofEntries(
                        Map.entry("0", "normal"), Map.entry("1", "warn_low"),
                        Map.entry("2", "warn_high"), Map.entry("3", "crit_low"),
                        Map.entry("4", "crit_high"), Map.entry("5", "disabled"),
                        Map.entry("6", "uninitialized"), Map.entry("7", "init_failed"),
                        Map.entry("8", "not_available"), Map.entry("9", "invalid"),
                        Map.entry("10", "retry"), Map.entry("11", "bad"),
                        Map.entry("12", "not_present"), Map.entry("13", "failed"),
                        Map.entry("14", "ignored"), Map.entry("15", "unknown")))
        ));

        // ---- FC Adapters ----
        rules.put("NetAppFibreChannelAdapters", List.of(
                new StatusRule("state", "!= 5", Map.ofEntries(
                        Map.entry("0", "startup"), Map.entry("1", "uninitialized"),
                        Map.entry("2", "initializing_firmware"), Map.entry("3", "link_not_connected"),
                        Map.entry("4", "waiting_for_link_up"), Map.entry("5", "online"),
                        Map.entry("6", "link_disconnected"), Map.entry("7", "resetting"),
                        Map.entry("8", "offline"), Map.entry("9", "offlined_by_user_system")))
        ));

        // ---- HA Interconnect Pair ----
        rules.put("NetAppHaInterconnectPair", List.of(
                new StatusRule("link_status", null, Map.of("0", "down", "1", "up"))
        ));

        // ---- SnapMirror ----
        rules.put("NetAppSnapMirror", List.of(
                new StatusRule("is_healthy", "< 1", Map.of("0", "unhealthy", "1", "healthy")),
                new StatusRule("mirror_state", null, Map.ofEntries(
                        Map.entry("0", "uninitialized"), Map.entry("1", "snapmirrored"),
                        Map.entry("2", "broken_off"), Map.entry("3", "paused"))),
                new StatusRule("relationship_status", null, Map.ofEntries(
                        Map.entry("0", "idle"), Map.entry("1", "transferring"),
                        Map.entry("2", "checking"), Map.entry("3", "quiescing"),
                        Map.entry("4", "queued"), Map.entry("5", "preparing"),
                        Map.entry("6", "finalizing"), Map.entry("7", "aborting"),
                        Map.entry("8", "breaking")))
        ));

        // ---- Host Adapters ----
        rules.put("NetAppHostAdapters", List.of(
                new StatusRule("adapter_state", null, Map.ofEntries(
                        Map.entry("0", "unknown"), Map.entry("1", "faulted"),
                        Map.entry("2", "active"), Map.entry("3", "inactive"))),
                new StatusRule("is_enabled", null, Map.of("0", "disabled", "1", "enabled"))
        ));

        // ---- Storage Adapters ----
        rules.put("NetAppStorageAdapters", List.of(
                new StatusRule("is_enabled", null, Map.of("0", "disabled", "1", "enabled"))
        ));

        // ---- QTREE ----
        rules.put("NetAppQTree", List.of(
                new StatusRule("status", null, Map.ofEntries(
                        Map.entry("0", "normal"), Map.entry("1", "readonly"), Map.entry("2", "full")))
        ));

        // ---- ESeries Chassis ----
        rules.put("NetApp_ESeries_Chassis_Status", List.of(
                new StatusRule("status", "> 0", Map.ofEntries(
                        Map.entry("0", "optimal"), Map.entry("1", "removed"), Map.entry("2", "learning"),
                        Map.entry("3", "maintenanceCharging"), Map.entry("4", "fullCharging"),
                        Map.entry("5", "unknown"), Map.entry("6", "__UNDEFINED"),
                        Map.entry("7", "nearExpiration"), Map.entry("8", "notInConfig"),
                        Map.entry("9", "serviceMode"), Map.entry("10", "noinput"),
                        Map.entry("11", "configMismatch"), Map.entry("12", "suspended"),
                        Map.entry("13", "overtemp"), Map.entry("14", "expired"),
                        Map.entry("15", "replacementRequired"), Map.entry("16", "rpaParErr"),
                        Map.entry("17", "degraded"), Map.entry("18", "failed")))
        ));

        // ---- ESeries HDD ----
        rules.put("NetApp_ESeries_HDD_Status", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "replaced", "3", "bypassed",
                        "4", "unresponsive", "5", "removed", "6", "failed"))
        ));

        // ---- ESeries SSD ----
        rules.put("NetApp_ESeries_SSD_Status", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "replaced", "3", "bypassed",
                        "4", "unresponsive", "5", "removed", "6", "failed"))
        ));

        // ---- ESeries Standard Volume ----
        rules.put("NetApp_ESeries_Standard_Volumes", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "impaired",
                        "3", "failed", "4", "creating", "5", "deleting"))
        ));

        // ---- ESeries Thin Volume ----
        rules.put("NetApp_ESeries_Thin_Volumes", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "impaired",
                        "3", "failed", "4", "creating", "5", "deleting"))
        ));

        // ---- ESeries Dynamic Disk Pool ----
        rules.put("NetApp_ESeries_Dynamic_Disk_Pools", List.of(
                new StatusRule("raidStatus", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "reconstructing",
                        "3", "__UNDEFINED", "4", "failed")),
                new StatusRule("state", "> 0", Map.of(
                        "0", "complete", "1", "creating", "2", "deleting",
                        "3", "forced", "4", "unknown"))
        ));

        // ---- ESeries SSD Read Cache ----
        rules.put("NetApp_ESeries_SSD_Read_Cache", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "unknown", "3", "failed"))
        ));

        // ---- ESeries Snapshot Groups ----
        rules.put("NetApp_ESeries_Snapshot_Groups", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "full", "2", "overThreshold",
                        "3", "degraded", "4", "failed", "5", "unknown"))
        ));

        // ---- ESeries Snapshot Volumes ----
        rules.put("NetApp_ESeries_Snapshot_Volumes", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "stopped", "2", "overThreshold",
                        "3", "degraded", "4", "failed", "5", "unknown"))
        ));

        // ---- ESeries Repository Volume ----
        rules.put("NetApp_ESeries_Repository_Volumes", List.of(
                new StatusRule("status", "> 0", Map.of(
                        "0", "optimal", "1", "degraded", "2", "impaired",
                        "3", "failed", "4", "creating", "5", "deleting"))
        ));

        // Read-only wrapper over the ordered map; the inner lists and code maps come from List.of,
        // Map.of and Map.ofEntries and are already immutable, so the whole table is fixed after
        // class load.
        return Collections.unmodifiableMap(rules);
    }

    /**
     * Applies all status-rule conversions to the performance map of every entity under
     * {@code results} in {@code output}. Adds {@code <attr>_str} keys, and
     * {@code <attr>_availability} keys for attributes with a threshold.
     */
    public static void evaluate(JSONObject output) {
        // Modifies output in place and returns nothing; if "results" is absent or not a JSON
        // object, optJSONObject yields null and the method returns without logging anything.
        JSONObject results = output.optJSONObject("results");
        if (results == null) return;

        // Both counters span every collector and entity of this one call and are reported only in
        // the final log line.
        int totalEvaluated = 0;
        int totalBreached = 0;

        // Driving the loop from RULES rather than from results means collectors without rules are
        // never touched, and ruled collectors absent from this output are skipped.
        for (Map.Entry<String, List<StatusRule>> entry : RULES.entrySet()) {
            String collector = entry.getKey();
            List<StatusRule> ruleList = entry.getValue();

            // A missing collector key, or one whose value is not a JSON object, skips every rule
            // of that collector.
            JSONObject entities = results.optJSONObject(collector);
            if (entities == null) continue;

            // Only the nested perf objects are written below, never the entities object itself, so
            // the key set being iterated does not change during the loop.
            for (String entityId : entities.keySet()) {
                // Entries that are not JSON objects, or that have no perf object, are skipped
                // without any message.
                JSONObject entity = entities.optJSONObject(entityId);
                if (entity == null) continue;
                JSONObject perf = entity.optJSONObject("perf");
                if (perf == null) continue;

                boolean hasAnyAvailability = false;
                boolean anyDown = false;

                for (StatusRule rule : ruleList) {
                    // optString reads a non-string value as its text form, so a numeric 2 becomes
                    // "2"; a missing attribute gives the "" default and the rule is skipped, so
                    // neither derived key is written.
                    String rawValue = perf.optString(rule.attribute, "");
                    if (rawValue.isEmpty()) continue;

                    // Convert to human-readable string
                    String strValue = rule.codes.getOrDefault(rawValue, "unknown(" + rawValue + ")");
                    // The lookup is an exact string match against the rule's codes. A code outside
                    // the table, such as volume state "7", becomes "unknown(7)", which is distinct
                    // from a mapped "unknown" such as aggregate state "3". A value written as
                    // "1.0" would also miss the key "1". Any existing "_str" key is overwritten,
                    // and because no rule attribute ends in "_str", running evaluate again on the
                    // same output recomputes identical values.
                    perf.put(rule.attribute + "_str", strValue);

                    // Evaluate availability threshold
                    if (rule.threshold != null) {
                        // Trace for an aggregate with state "2" and threshold "> 1": 2 > 1 is
                        // true, so breached is true and state_availability becomes "0", while
                        // state "1" gives "1". A raw value that does not parse as a number comes
                        // back false, so it is reported as available.
                        boolean breached = evaluateThreshold(rawValue, rule.threshold);
                        // Availability is written as the string "0" or "1", matching the string
                        // form used for "_str" values.
                        perf.put(rule.attribute + "_availability", breached ? "0" : "1");
                        hasAnyAvailability = true;
                        // Only rules that have a threshold count toward the totals; a "_str"
                        // conversion on its own is not counted.
                        totalEvaluated++;
                        if (breached) {
                            totalBreached++;
                            anyDown = true;
                        }
                    }
                }
            }
        }

        // One summary line per call, written whenever a results object existed, even if no
        // collector matched and both counts are zero.
        LOG.info("StatusEvaluator: evaluated " + totalEvaluated + " status attributes, "
                + totalBreached + " threshold(s) breached.");
    }

    /**
     * Evaluates a threshold expression like {@code "> 1"}, {@code "< 1"}, {@code "!= 2"}.
     * Returns {@code true} if the condition is breached (= entity should be DOWN).
     */
    static boolean evaluateThreshold(String valueStr, String threshold) {
        // A null or empty expression is never a breach; evaluate already filters out null
        // thresholds, so this covers other callers in the package.
        if (threshold == null || threshold.isEmpty()) return false;
        try {
            // The value is parsed as a double, so "2", " 2 " and "2.0" all compare as 2. A
            // non-numeric value throws NumberFormatException, which is caught below and read as
            // not breached.
            double val = Double.parseDouble(valueStr.trim());
            String expr = threshold.trim();
            // Two-character operators must be tested before their one-character prefixes. If ">"
            // came first, ">= 1" would match it, substring(1) would leave "= 1", parsing would
            // throw, and the expression would always read as not breached. The same holds for "<="
            // before "<".
            if (expr.startsWith(">="))  return val >= Double.parseDouble(expr.substring(2).trim());
            if (expr.startsWith(">"))   return val >  Double.parseDouble(expr.substring(1).trim());
            if (expr.startsWith("<="))  return val <= Double.parseDouble(expr.substring(2).trim());
            if (expr.startsWith("<"))   return val <  Double.parseDouble(expr.substring(1).trim());
            // Uses exact double comparison, which suits the integer codes in the table; for
            // example, "!= 2" with value "2" gives 2.0 != 2.0, which is false, so shelf bay status
            // "normal" stays up.
            if (expr.startsWith("!="))  return val != Double.parseDouble(expr.substring(2).trim());
            if (expr.startsWith("="))   return val == Double.parseDouble(expr.substring(1).trim());
            // An expression that starts with none of the six operators, such as "~ 1", is logged
            // as a warning and treated as not breached.
            LOG.warning("StatusEvaluator: unknown threshold expression: " + threshold);
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the set of extra perf keys this collector family can emit.
     * Each status attribute contributes a {@code _str} key; attributes with a threshold
     * also contribute an {@code _availability} key.
     */
    public static Set<String> additionalDatapoints(String collector) {
        // Reads the same table as evaluate, so these are the only keys evaluate can add for this
        // collector. evaluate adds them only for attributes actually present in an entity's perf
        // map.
        List<StatusRule> ruleList = RULES.get(collector);
        // An unknown collector yields an empty immutable set rather than null.
        if (ruleList == null) return Set.of();

        // Builds a new LinkedHashSet on each call, in rule order, with each "_str" key followed
        // directly by its "_availability" key. For example, NetAppLogicalInterfaces gives
        // operational_status_str, operational_status_availability, administrative_status_str,
        // is_home_str, is_home_availability. Callers may modify the returned set without affecting
        // the table.
        Set<String> out = new LinkedHashSet<>();
        for (StatusRule rule : ruleList) {
            out.add(rule.attribute + "_str");
            if (rule.threshold != null) {
                out.add(rule.attribute + "_availability");
            }
        }
        return out;
    }

    /** Returns the set of all collector keys with status rules registered. */
    public static Set<String> collectorsWithRules() {
        // Returns the key set view of the unmodifiable table, so it cannot be changed through this
        // set, and it iterates in registration order, starting with "NetAppAggregates".
        return RULES.keySet();
    }
}
