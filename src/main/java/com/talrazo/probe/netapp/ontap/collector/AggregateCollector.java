/*
 * Gathers per-aggregate inventory and performance counters from ONTAP into one JSON object.
 * runCollection first walks the aggr-get-iter pages through the base class's iteratePages and, for
 * each aggr-attributes element, copies inode, RAID, snapshot, space and volume-count fields via
 * CollectorLineParser.put, turning RAID text states into numeric codes from the static tables and
 * deriving utilization percentages and free inodes. It then asks PerfInstanceListHelper for
 * instance uuids, issues a single perf-object-get-instances call, and writes each counter under
 * the instance uuid. Failures for one aggregate or one perf instance are logged and skipped, and
 * any failure in the perf phase is swallowed so the inventory already written stays in outJson.
 * The lookup tables are static, filled once at class initialization and only read afterwards.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Aggregate — component {@code NetAppAggregate}.
 *
 * <p>Inventory: {@code aggr-get-iter}.
 * Perf: {@code perf-object-get-instances} with the instance-list from
 * {@code PerfInstanceListHelper}.
 *
 * <p>Metric key set per instance:
 * {@code inode_*}, {@code raid_*}, {@code snapshot_*}, {@code space_*},
 * {@code *_utilization} derived percent fields, plus auto.aggregate.* metadata.
 *
 * <p>RAID state-machine maps + sub-tag name lookups are stateless module-level
 * statics (shared across calls); no per-tick state held on the instance.
 */
public final class AggregateCollector extends AbstractPaginatingCollector {

    // -----------------------------------------------------------------
    // Mapping tables
    // -----------------------------------------------------------------

    private static final Map<String, String> STATE_MAP = Map.ofEntries(
        Map.entry("creating",         "0"),
        Map.entry("online",           "1"),
        Map.entry("offline",          "2"),
        Map.entry("unknown",          "3"),
        Map.entry("partial",          "4"),
        Map.entry("restricted",       "5"),
        Map.entry("iron_restricted",  "6"),
        Map.entry("failed",           "7")
    );

    /**
     * Keys contain spaces and are matched exactly against the raw mirror-status text, so a value
     * that differs in case or spacing falls through getOrDefault to an empty string.
     */
    private static final Map<String, String> MIRROR_STATUS_MAP = Map.ofEntries(
        Map.entry("invalid",                  "0"),
        Map.entry("uninitialized",            "1"),
        Map.entry("needs CP count check",     "2"),
        Map.entry("CP count check in progress","3"),
        Map.entry("unmirrored",               "4"),
        Map.entry("mirrored",                 "5"),
        Map.entry("mirror degraded",          "6"),
        Map.entry("mirror resynchronizing",   "7"),
        Map.entry("failed",                   "8")
    );

    /**
     * Matched the same way as the mirror table: mount-state text not listed here is emitted as an
     * empty string, not as a code.
     */
    private static final Map<String, String> MOUNT_STATE_MAP = Map.ofEntries(
        Map.entry("creating",        "0"),
        Map.entry("destroying",      "1"),
        Map.entry("frozen",          "2"),
        Map.entry("inconsistent",    "3"),
        Map.entry("iron_restricted", "4"),
        Map.entry("mounting",        "5"),
        Map.entry("online",          "6"),
        Map.entry("quiescing",       "7"),
        Map.entry("quiesced",        "8"),
        Map.entry("reverted",        "9"),
        Map.entry("unmounted",       "10"),
        Map.entry("unmounting",      "11")
    );

    /** RAID-status parts (the {@code raid-status} value is comma-separated). */
    private static final Map<String, Integer> RAID_STATUS_MAP = new HashMap<>();
    static {
        // These codes act as ranks: runCollection reports only the largest code among the
        // comma-separated parts, so renumbering changes which part wins. For example "raid_dp,
        // normal" maps to 7 and 9 and reports 9. Keys are case-sensitive, as "SnapMirrored" shows.
        RAID_STATUS_MAP.put("copying",            0);
        RAID_STATUS_MAP.put("growing",            1);
        RAID_STATUS_MAP.put("initializing",       2);
        RAID_STATUS_MAP.put("ironing",            3);
        RAID_STATUS_MAP.put("mirrored",           4);
        RAID_STATUS_MAP.put("raid4",              5);
        RAID_STATUS_MAP.put("raid0",              6);
        RAID_STATUS_MAP.put("raid_dp",            7);
        RAID_STATUS_MAP.put("mixed_raid_type",    8);
        RAID_STATUS_MAP.put("normal",             9);
        RAID_STATUS_MAP.put("reconstruct",       10);
        RAID_STATUS_MAP.put("resyncing",         11);
        RAID_STATUS_MAP.put("SnapMirrored",      12);
        RAID_STATUS_MAP.put("verifying",         13);
        RAID_STATUS_MAP.put("various",           14);
        // From here every code exceeds all earlier entries, so any of these parts decides
        // raid_status whenever present; "raid_dp, normal, degraded" reports 15.
        RAID_STATUS_MAP.put("degraded",          15);
        RAID_STATUS_MAP.put("foreign",           16);
        RAID_STATUS_MAP.put("invalid",           17);
        RAID_STATUS_MAP.put("needs check",       18);
        RAID_STATUS_MAP.put("noparity",          19);
        RAID_STATUS_MAP.put("out-of-date",       20);
        RAID_STATUS_MAP.put("mirror degraded",   21);
        RAID_STATUS_MAP.put("partial",           22);
        RAID_STATUS_MAP.put("wafl inconsistent", 23);
    }

    // -----------------------------------------------------------------
    // OntapCollector
    // -----------------------------------------------------------------

    @Override public String name() { return "NetAppAggregate"; }

    /**
     * Inventory runs first and perf second; the perf phase can return early or fail silently
     * without affecting the inventory keys already put into outJson.
     */
    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {

        // --- aggr-get-iter (inventory) -----------------------------------
        iteratePages(client, "aggr-get-iter", attrsList -> {
            // Each aggregate gets its own try block, so an exception for one aggregate is logged
            // and the loop continues with the next.
            for (Element agg : ZapiXmlHelper.getChildren(attrsList, "aggr-attributes")) {
                try {
                    // Every metric below is stored under this uuid text as returned; only the
                    // metadata block further down checks that the key is non-empty, the metric
                    // puts run regardless.
                    String key = ZapiXmlHelper.getChildText(agg, "aggregate-uuid");

                    // --- inode-attributes ---
                    Element ia = ZapiXmlHelper.getFirstChild(agg, "aggr-inode-attributes");
                    // Each attribute group is optional; when a group is absent its keys are not
                    // written at all for this aggregate, rather than written empty.
                    if (ia != null) {
                        // Values are copied as the raw response text; no numeric parsing or unit
                        // conversion happens for these fields.
                        CollectorLineParser.put(outJson, key, "inode_files_private_used",
                            ZapiXmlHelper.getChildText(ia, "files-private-used"));
                        CollectorLineParser.put(outJson, key, "inode_files_total",
                            ZapiXmlHelper.getChildText(ia, "files-total"));
                        CollectorLineParser.put(outJson, key, "inode_files_used",
                            ZapiXmlHelper.getChildText(ia, "files-used"));
                        CollectorLineParser.put(outJson, key, "inodefile_private_capacity",
                            ZapiXmlHelper.getChildText(ia, "inodefile-private-capacity"));
                        CollectorLineParser.put(outJson, key, "inodefile_public_capacity",
                            ZapiXmlHelper.getChildText(ia, "inodefile-public-capacity"));
                        CollectorLineParser.put(outJson, key, "inode_maxfiles_available",
                            ZapiXmlHelper.getChildText(ia, "maxfiles-available"));
                        CollectorLineParser.put(outJson, key, "inode_maxfiles_possible",
                            ZapiXmlHelper.getChildText(ia, "maxfiles-possible"));
                        CollectorLineParser.put(outJson, key, "inode_maxfiles_used",
                            ZapiXmlHelper.getChildText(ia, "maxfiles-used"));
                        CollectorLineParser.put(outJson, key, "percent_inode_used_capacity",
                            ZapiXmlHelper.getChildText(ia, "percent-inode-used-capacity"));
                    }

                    // --- raid-attributes (with state-map transforms) ---
                    Element ra = ZapiXmlHelper.getFirstChild(agg, "aggr-raid-attributes");
                    if (ra != null) {
                        CollectorLineParser.put(outJson, key, "raid_disk_count",
                            ZapiXmlHelper.getChildText(ra, "disk-count"));
                        // The numeric code replaces the text; an unlisted or missing status
                        // becomes an empty string.
                        CollectorLineParser.put(outJson, key, "raid_mirror_status",
                            MIRROR_STATUS_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(ra, "mirror-status"), ""));
                        CollectorLineParser.put(outJson, key, "raid_mount_state",
                            MOUNT_STATE_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(ra, "mount-state"), ""));
                        CollectorLineParser.put(outJson, key, "raid_plex_count",
                            ZapiXmlHelper.getChildText(ra, "plex-count"));

                        // raid-status: comma-separated parts → max of mapped values
                        String rs = ZapiXmlHelper.getChildText(ra, "raid-status");
                        // Starting at 0 means an empty or wholly unrecognised raid-status reports
                        // 0, the same value as a status of only "copying".
                        int max = 0;
                        // The regex splits on a comma plus any following whitespace and trim
                        // removes the rest; "raid_dp, mirrored" gives parts 7 and 4, so max ends
                        // at 7.
                        for (String part : rs.split(",\\s*")) {
                            Integer mapped = RAID_STATUS_MAP.get(part.trim());
                            if (mapped != null && mapped > max) max = mapped;
                        }
                        // The winning rank is emitted as a decimal string to match the other
                        // string-valued metrics.
                        CollectorLineParser.put(outJson, key, "raid_status", String.valueOf(max));

                        // Aggregate state goes through STATE_MAP; unmatched text becomes an empty
                        // string.
                        CollectorLineParser.put(outJson, key, "raid_state",
                            STATE_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(ra, "state"), ""));
                    }

                    // --- snapshot-attributes ---
                    Element sa = ZapiXmlHelper.getFirstChild(agg, "aggr-snapshot-attributes");
                    // Raw snapshot sizes are written here; their ratio is derived separately
                    // below.
                    if (sa != null) {
                        CollectorLineParser.put(outJson, key, "snapshot_size_available",
                            ZapiXmlHelper.getChildText(sa, "size-available"));
                        CollectorLineParser.put(outJson, key, "snapshot_size_total",
                            ZapiXmlHelper.getChildText(sa, "size-total"));
                        CollectorLineParser.put(outJson, key, "snapshot_size_used",
                            ZapiXmlHelper.getChildText(sa, "size-used"));
                        CollectorLineParser.put(outJson, key, "snapshot_reserve_percent",
                            ZapiXmlHelper.getChildText(sa, "snapshot-reserve-percent"));
                    }

                    // --- space-attributes ---
                    Element spA = ZapiXmlHelper.getFirstChild(agg, "aggr-space-attributes");
                    if (spA != null) {
                        CollectorLineParser.put(outJson, key, "space_percent_used_capacity",
                            ZapiXmlHelper.getChildText(spA, "percent-used-capacity"));
                        CollectorLineParser.put(outJson, key, "space_physical_used",
                            ZapiXmlHelper.getChildText(spA, "physical-used"));
                        CollectorLineParser.put(outJson, key, "space_physical_used_percent",
                            ZapiXmlHelper.getChildText(spA, "physical-used-percent"));
                        CollectorLineParser.put(outJson, key, "space_size_available",
                            ZapiXmlHelper.getChildText(spA, "size-available"));
                        CollectorLineParser.put(outJson, key, "space_size_total",
                            ZapiXmlHelper.getChildText(spA, "size-total"));
                        CollectorLineParser.put(outJson, key, "space_size_used",
                            ZapiXmlHelper.getChildText(spA, "size-used"));
                        CollectorLineParser.put(outJson, key, "space_total_reserved_space",
                            ZapiXmlHelper.getChildText(spA, "total-reserved-space"));
                    }

                    // --- volume-count-attributes ---
                    Element vc = ZapiXmlHelper.getFirstChild(agg, "aggr-volume-count-attributes");
                    // Only flexvol-count comes from the response in this group.
                    if (vc != null) {
                        CollectorLineParser.put(outJson, key, "flexvol_count",
                            ZapiXmlHelper.getChildText(vc, "flexvol-count"));
                        // Written as the constant "0" whenever the volume-count group exists; no
                        // response field feeds it.
                        CollectorLineParser.put(outJson, key, "flexvol_not_online", "0");
                    }

                    // --- derived space utilization percent ---
                    if (spA != null) {
                        // parseDouble falls back to 0 for missing, empty or unparseable text, so a
                        // bad size-used reads as 0 percent used.
                        double used  = parseDouble(
                            ZapiXmlHelper.getChildText(spA, "size-used"),  0);
                        double total = parseDouble(
                            ZapiXmlHelper.getChildText(spA, "size-total"), 0);
                        // A zero total short-circuits to "0.0" instead of dividing, which would
                        // give NaN or Infinity; otherwise used 250 of total 1000 gives fmt(25.0).
                        String pct = (total == 0) ? "0.0"
                            : fmt(used / total * 100.0);
                        CollectorLineParser.put(outJson, key, "space_utilization", pct);
                    }
                    // Same calculation as space_utilization, applied to the snapshot reserve
                    // sizes.
                    if (sa != null) {
                        double used  = parseDouble(
                            ZapiXmlHelper.getChildText(sa, "size-used"),  0);
                        double total = parseDouble(
                            ZapiXmlHelper.getChildText(sa, "size-total"), 0);
                        String pct = (total == 0) ? "0.0"
                            : fmt(used / total * 100.0);
                        CollectorLineParser.put(outJson, key, "snapshot_space_utilization", pct);
                    }

                    // --- derived inode_free = files-total - files-used ---
                    if (ia != null) {
                        // Missing or unparseable counts become 0, so files-total 1000 with
                        // files-used 400 gives 600, and a missing files-used yields the full
                        // total.
                        double total = parseDouble(
                            ZapiXmlHelper.getChildText(ia, "files-total"), 0);
                        double used  = parseDouble(
                            ZapiXmlHelper.getChildText(ia, "files-used"),  0);
                        CollectorLineParser.put(outJson, key, "inode_free",
                            fmt(total - used));
                    }

                    // --- metadata (auto.aggregate.*) ---
                    if (key != null && !key.isEmpty()) {
                        // n turns a missing name into an empty string so the key is still written.
                        String aggrName = n(ZapiXmlHelper.getChildText(agg, "aggregate-name"));
                        Element ow = ZapiXmlHelper.getFirstChild(agg, "aggr-ownership-attributes");
                        // Owner fields come from the optional ownership group and default to empty
                        // strings when that group is absent.
                        String ownerName  = (ow != null)
                            ? n(ZapiXmlHelper.getChildText(ow, "owner-name")) : "";
                        String ownerNode  = (ow != null)
                            ? n(ZapiXmlHelper.getChildText(ow, "cluster")) : "";

                        // Defaults keep these three keys present even when the RAID group is
                        // missing.
                        String raidType      = "";
                        String aggrType      = "";
                        String homeNode      = "";
                        if (ra != null) {
                            raidType  = n(ZapiXmlHelper.getChildText(ra, "raid-type"));
                            aggrType  = n(ZapiXmlHelper.getChildText(ra, "aggregate-type"));
                            // The ha-policy text is held in homeNode and emitted under
                            // auto.aggregate.ha_policy.
                            homeNode  = n(ZapiXmlHelper.getChildText(ra, "ha-policy"));
                        }

                        // All six metadata keys are written for each aggregate with a non-empty
                        // uuid, using empty strings where the source data is missing.
                        CollectorLineParser.put(outJson, key, "auto.aggregate.name",      aggrName);
                        // The cluster element's text, held in ownerNode, feeds the cluster key.
                        CollectorLineParser.put(outJson, key, "auto.aggregate.cluster",   ownerNode);
                        CollectorLineParser.put(outJson, key, "auto.aggregate.owner",     ownerName);
                        CollectorLineParser.put(outJson, key, "auto.aggregate.raid_type", raidType);
                        CollectorLineParser.put(outJson, key, "auto.aggregate.type",      aggrType);
                        CollectorLineParser.put(outJson, key, "auto.aggregate.ha_policy", homeNode);
                    }
                } catch (Exception e) {
                    // Only the message is logged; puts already made for this aggregate before the
                    // exception remain in outJson.
                    LOG.warning("Aggregate inventory: " + e.getMessage());
                }
            }
        });

        // --- perf: instance-list → perf-object-get-instances ---
        try {
            // The instance list is resolved for the perf object "aggregate", with the collector
            // name passed alongside.
            List<String> instances = PerfInstanceListHelper.collectInstanceUuids(
                client, "aggregate", "NetAppAggregate");
            // With no instances the perf request is skipped entirely; the inventory written above
            // is still returned by collect.
            if (instances.isEmpty()) return;

            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "aggregate");
            // All uuids are joined with commas into one request, so this call is not paginated
            // like the inventory walk.
            perfParams.put("instance-uuids", String.join(",", instances));
            String perfRaw = client.invoke("perf-object-get-instances", perfParams);
            // The raw response is recorded before parsing, as iteratePages does for each page.
            com.talrazo.probe.netapp.util.RawResponseWriter.write(name(), "perf-object-get-instances", perfRaw);
            Document perfDoc = ZapiXmlHelper.parse(perfRaw);

            // Same fallback as iteratePages: if there is no results wrapper, instances are looked
            // up directly under the root element.
            Element root = perfDoc.getDocumentElement();
            Element results = ZapiXmlHelper.getFirstChild(root, "results");
            if (results == null) results = root;
            Element instancesEl = ZapiXmlHelper.getFirstChild(results, "instances");
            // A response without an instances element ends the perf phase without writing any
            // counters.
            if (instancesEl == null) return;

            for (Element instData : ZapiXmlHelper.getChildren(instancesEl, "instance-data")) {
                try {
                    // Colons in the uuid become underscores and the result keys these counters,
                    // while inventory keys use the aggregate-uuid text unchanged.
                    String uuid = ZapiXmlHelper.getChildText(instData, "uuid").replace(":", "_");
                    Element countersEl = ZapiXmlHelper.getFirstChild(instData, "counters");
                    // An instance without a counters element contributes nothing and the loop
                    // moves on.
                    if (countersEl == null) continue;

                    for (Element counter : ZapiXmlHelper.getChildren(countersEl, "counter-data")) {
                        String ckey = ZapiXmlHelper.getChildText(counter, "name");
                        String cval = ZapiXmlHelper.getChildText(counter, "value");
                        // The counter name is used verbatim as the metric key and its value is
                        // stored as raw text, with no rate or latency derivation here.
                        CollectorLineParser.put(outJson, uuid, ckey, cval);
                    }
                } catch (Exception e) {
                    // Failures are isolated per instance, so the other instances' counters are
                    // still written.
                    LOG.warning("Aggregate perf metrics: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // perf calls are best-effort; a failure here is ignored so the
            // inventory collected above is still returned
        }
    }
}
