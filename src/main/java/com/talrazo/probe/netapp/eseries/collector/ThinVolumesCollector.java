/*
 * Produces per-volume performance counters and thin-provisioning inventory lines for each entry of
 * the array's thin-volume list, keyed by volumeRef. runCollection follows the same five steps as
 * the standard volume collector, with two differences. Membership comes from every /thin-volumes
 * entry with a non-empty volumeRef instead of a volumeUse test, and the inventory pass also writes
 * three provisioned-capacity values. The thin-volume list both selects which statistics are kept
 * and drives the inventory pass, so its ref set must be built first. Latency and total derivation
 * is handed off to the standard collector's postDerive.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin Volumes collector -- parses volume-statistics (17 datapoints),
 * filters by thin-volumes list, and parses thin-volume specific inventory.
 * Reuses postDerive from StandardVolumesCollector.
 */
public final class ThinVolumesCollector extends AbstractESeriesCollector {

    /** Same 17 cumulative counter datapoints as standard volumes */
    private static final String[] STATS_DATAPOINTS = {
            "readBytes", "writeBytes", "readOps", "writeOps",
            "readHitOps", "writeHitOps", "readHitBytes", "writeHitBytes",
            "readTimeTotal", "writeTimeTotal", "readHitTimeTotal", "writeHitTimeTotal",
            "otherOps", "otherTimeTotal",
            "errRedundancyChkIndeterminateReads", "errRedundancyChkRecoveredReads",
            "errRedundancyChkUnrecoveredReads"
    };

    /** Volume status codes */
    private static final Map<String, Integer> STATUS_CODES = new LinkedHashMap<>();
    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("degraded", 1);
        STATUS_CODES.put("impaired", 2);
        STATUS_CODES.put("failed", 3);
        STATUS_CODES.put("creating", 4);
        STATUS_CODES.put("deleting", 5);
    }

    @Override
    public String name() { return "NetApp_ESeries_Thin_Volumes"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        // 1. Fetch thin-volumes (cached), storage pools (cached), volume-statistics (live)
        JSONArray thinVolumes = new JSONArray(client.getCached(base + "/thin-volumes"));
        // Fetch or parse failures here are outside every try block and abort the whole collection.
        JSONArray pools = new JSONArray(client.getCached(base + "/storage-pools"));
        JSONArray stats = new JSONArray(client.get(base + "/volume-statistics"));

        // Build storage pool ID->Name lookup
        Map<String, String> poolIdToLabel = new LinkedHashMap<>();
        // Pools are keyed by both id and volumeGroupRef, so the later lookup by a thin volume's
        // volumeGroupRef matches either one; a duplicate key keeps the last pool's label.
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.optJSONObject(i);
            if (pool == null) continue;
            String label = JsonHelper.getString(pool, "label");
            String id = JsonHelper.getString(pool, "id");
            String vgRef = JsonHelper.getString(pool, "volumeGroupRef");
            if (!id.isEmpty()) poolIdToLabel.put(id, label);
            if (!vgRef.isEmpty()) poolIdToLabel.put(vgRef, label);
        }

        // 2. Build set of thin volume refs for filtering
        Set<String> thinVolumeRefs = new LinkedHashSet<>();
        // No volumeUse filter applies here: any thin-volume entry with a non-empty volumeRef
        // counts, and repeated refs collapse to one.
        for (int i = 0; i < thinVolumes.length(); i++) {
            JSONObject tv = thinVolumes.optJSONObject(i);
            if (tv == null) continue;
            String ref = JsonHelper.getString(tv, "volumeRef");
            if (!ref.isEmpty()) thinVolumeRefs.add(ref);
        }

        // 3. Aggregate volume-statistics by volumeId for thin volumes
        Map<String, Map<String, Long>> aggregated = new LinkedHashMap<>();
        for (int i = 0; i < stats.length(); i++) {
            JSONObject stat = stats.optJSONObject(i);
            if (stat == null) continue;
            String volumeId = JsonHelper.getString(stat, "volumeId");
            // Statistics for refs outside the thin-volume list are skipped, for example standard
            // volumes absent from /thin-volumes.
            if (!thinVolumeRefs.contains(volumeId)) continue;

            // Entries sharing a volumeId are summed key by key; two entries with writeBytes 4096
            // and 8192 give 12288.
            Map<String, Long> agg = aggregated.computeIfAbsent(volumeId, k -> new LinkedHashMap<>());
            // postDerive later reads some of these names, such as readOps, readTimeTotal and
            // writeOps, once they hold rates. Without readOps, every entity would look like a
            // first poll and get empty derived fields.
            for (String dp : STATS_DATAPOINTS) {
                long val = JsonHelper.getLong(stat, dp);
                agg.merge(dp, val, Long::sum);
            }
            // SSD cache read hit metrics
            agg.merge("ssdCacheReadHitOps", JsonHelper.getLong(stat, "flashCacheReadHitOps"), Long::sum);
            agg.merge("ssdCacheReadHitBytes", JsonHelper.getLong(stat, "flashCacheReadHitBytes"), Long::sum);
            agg.merge("ssdCacheReadHitTimeTotal", JsonHelper.getLong(stat, "flashCacheReadHitTimeTotal"), Long::sum);
        }

        // 4. Write aggregated counters to outJson
        for (Map.Entry<String, Map<String, Long>> entry : aggregated.entrySet()) {
            String entityId = entry.getKey();
            Map<String, Long> vals = entry.getValue();
            // An exception here skips only this volume's remaining counters; later volumes are
            // still written.
            try {
                for (String dp : STATS_DATAPOINTS) {
                    if (vals.containsKey(dp)) {
                        CollectorLineParser.put(outJson, entityId, dp,
                                String.valueOf(vals.get(dp)));
                    }
                }
                // SSD cache read hit metrics
                if (vals.containsKey("ssdCacheReadHitOps")) {
                    CollectorLineParser.put(outJson, entityId, "ssdCacheReadHitOps",
                            String.valueOf(vals.get("ssdCacheReadHitOps")));
                }
                if (vals.containsKey("ssdCacheReadHitBytes")) {
                    CollectorLineParser.put(outJson, entityId, "ssdCacheReadHitBytes",
                            String.valueOf(vals.get("ssdCacheReadHitBytes")));
                }
                if (vals.containsKey("ssdCacheReadHitTimeTotal")) {
                    CollectorLineParser.put(outJson, entityId, "ssdCacheReadHitTimeTotal",
                            String.valueOf(vals.get("ssdCacheReadHitTimeTotal")));
                }
            } catch (Exception e) {
                LOG.warning("Thin volume perf parsing: " + e.getMessage());
            }
        }

        // 5. Parse volume inventory metadata for thin volumes
        for (int i = 0; i < thinVolumes.length(); i++) {
            JSONObject tv = thinVolumes.optJSONObject(i);
            if (tv == null) continue;
            String volumeRef = JsonHelper.getString(tv, "volumeRef");
            // Unlike the standard pass, no ref-set check is needed here. Every thin-volume entry
            // with a ref gets inventory lines, even if it had no statistics.
            if (volumeRef.isEmpty()) continue;

            try {
                // Thin-volume specific fields
                CollectorLineParser.put(outJson, volumeRef, "currentProvisionedCapacity",
                        String.valueOf(JsonHelper.getLong(tv, "currentProvisionedCapacity")));
                CollectorLineParser.put(outJson, volumeRef, "initialProvisionedCapacity",
                        String.valueOf(JsonHelper.getLong(tv, "initialProvisionedCapacity")));
                CollectorLineParser.put(outJson, volumeRef, "provisionedCapacityQuota",
                        String.valueOf(JsonHelper.getLong(tv, "provisionedCapacityQuota")));

                // Common volume fields (same parsing as standard volumes)
                String status = JsonHelper.getString(tv, "status");
                // An unknown or differently cased status string gets 6, a code outside the table's
                // 0-5.
                CollectorLineParser.put(outJson, volumeRef, "status",
                        String.valueOf(STATUS_CODES.getOrDefault(status, 6)));
                CollectorLineParser.put(outJson, volumeRef, "increasingBy",
                        JsonHelper.getString(tv, "increasingBy"));
                CollectorLineParser.put(outJson, volumeRef, "totalSizeInBytes",
                        String.valueOf(JsonHelper.getLong(tv, "totalSizeInBytes")));

                // Name and Description for auto-discovery
                String label = JsonHelper.getString(tv, "label");
                String volumeGroupRef = JsonHelper.getString(tv, "volumeGroupRef");
                // An unmatched volumeGroupRef leaves the pool part empty, giving for example
                // "VG/DDP:  - raid6 - WWN: ABC".
                String poolLabel = poolIdToLabel.getOrDefault(volumeGroupRef, "");
                String raidLevel = JsonHelper.getString(tv, "raidLevel");
                String wwn = JsonHelper.getString(tv, "wwn");
                String description = "VG/DDP: " + poolLabel + " - " + raidLevel + " - WWN: " + wwn;

                CollectorLineParser.put(outJson, volumeRef, "auto.name", label);
                CollectorLineParser.put(outJson, volumeRef, "auto.description", description);

            } catch (Exception e) {
                // A failure skips the rest of this volume's inventory lines; puts already made are
                // not undone, and later volumes are still processed.
                LOG.warning("Thin volume inventory parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Post-derive: delegates to StandardVolumesCollector.postDerive.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // Any change to the standard collector's derivation also changes thin volume output, since
        // both share this one implementation.
        StandardVolumesCollector.postDerive(hostObj, bucket);
    }
}
