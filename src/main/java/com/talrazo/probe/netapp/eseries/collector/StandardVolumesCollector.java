/*
 * Produces per-volume performance counters and inventory lines for volumes whose volumeUse is
 * "standardVolume", keyed by volumeRef, and later turns rate values into latencies. runCollection
 * fetches volumes, storage pools and volume statistics, builds a pool-label lookup and a set of
 * standard volume refs, sums the statistics per volume and writes the sums. It then writes status,
 * size and naming lines from the volume list. Both the statistics step and the inventory step
 * filter through the same ref set, so it must be filled before either runs. postDerive is a
 * separate static pass over an assembled host object whose counters are now rate strings; it adds
 * per-operation latencies and totals.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;
import com.talrazo.probe.netapp.util.NumericUtil;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Standard Volumes collector -- parses volume-statistics (17 datapoints),
 * filters to standardVolume only, and provides postDerive for latencies.
 */
public final class StandardVolumesCollector extends AbstractESeriesCollector {

    /** 17 cumulative counter datapoints from volume-statistics API */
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
    public String name() { return "NetApp_ESeries_Standard_Volumes"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        // 1. Fetch volumes (cached), storage pools (cached), volume-statistics (live)
        JSONArray volumes = new JSONArray(client.getCached(base + "/volumes"));
        // Fetch or parse failures on any of the three responses fall outside every try block and
        // propagate, ending the collection.
        JSONArray pools = new JSONArray(client.getCached(base + "/storage-pools"));
        JSONArray stats = new JSONArray(client.get(base + "/volume-statistics"));

        // Build storage pool ID->Name lookup
        Map<String, String> poolIdToLabel = new LinkedHashMap<>();
        // Each pool is stored under both its id and its volumeGroupRef, so a volume's
        // volumeGroupRef finds the label whichever of the two it matches. A later pool with the
        // same key replaces an earlier pool's label.
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.optJSONObject(i);
            if (pool == null) continue;
            String label = JsonHelper.getString(pool, "label");
            String id = JsonHelper.getString(pool, "id");
            String vgRef = JsonHelper.getString(pool, "volumeGroupRef");
            if (!id.isEmpty()) poolIdToLabel.put(id, label);
            if (!vgRef.isEmpty()) poolIdToLabel.put(vgRef, label);
        }

        // 2. Filter to standardVolume only from /volumes
        Set<String> standardVolumeRefs = new LinkedHashSet<>();
        // Only exact, case-sensitive "standardVolume" entries with a non-empty volumeRef enter the
        // set. The LinkedHashSet keeps array order and drops repeated refs.
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject vol = volumes.optJSONObject(i);
            if (vol == null) continue;
            String volumeUse = JsonHelper.getString(vol, "volumeUse");
            if ("standardVolume".equals(volumeUse)) {
                String ref = JsonHelper.getString(vol, "volumeRef");
                if (!ref.isEmpty()) standardVolumeRefs.add(ref);
            }
        }

        // 3. Aggregate volume-statistics by volumeId for standard volumes
        Map<String, Map<String, Long>> aggregated = new LinkedHashMap<>();
        for (int i = 0; i < stats.length(); i++) {
            JSONObject stat = stats.optJSONObject(i);
            if (stat == null) continue;
            String volumeId = JsonHelper.getString(stat, "volumeId");
            // Statistics for ids not in the set, such as non-standard volumes or ids absent from
            // /volumes, are dropped here.
            if (!standardVolumeRefs.contains(volumeId)) continue;

            // When several statistic entries share one volumeId, their values are added together
            // key by key. For example, readOps of 100 and 50 in two entries give 150.
            Map<String, Long> agg = aggregated.computeIfAbsent(volumeId, k -> new LinkedHashMap<>());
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
            // The try covers one volume's counters. An exception skips that volume's remaining
            // counters, but the loop continues with the next volume.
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
                LOG.warning("Standard volume perf parsing: " + e.getMessage());
            }
        }

        // 5. Parse volume inventory metadata for standard volumes
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject vol = volumes.optJSONObject(i);
            if (vol == null) continue;
            String volumeRef = JsonHelper.getString(vol, "volumeRef");
            if (!standardVolumeRefs.contains(volumeRef)) continue;

            try {
                String status = JsonHelper.getString(vol, "status");
                // An unrecognised or differently cased status is reported as 6, a code outside the
                // 0-5 range in STATUS_CODES.
                CollectorLineParser.put(outJson, volumeRef, "status",
                        String.valueOf(STATUS_CODES.getOrDefault(status, 6)));
                CollectorLineParser.put(outJson, volumeRef, "increasingBy",
                        JsonHelper.getString(vol, "increasingBy"));
                CollectorLineParser.put(outJson, volumeRef, "totalSizeInBytes",
                        String.valueOf(JsonHelper.getLong(vol, "totalSizeInBytes")));

                // Name and Description for auto-discovery
                String label = JsonHelper.getString(vol, "label");
                String volumeGroupRef = JsonHelper.getString(vol, "volumeGroupRef");
                // With pool label "Pool1", raidLevel "raid6" and wwn "ABC" the description is
                // "VG/DDP: Pool1 - raid6 - WWN: ABC". An unmatched volumeGroupRef leaves the label
                // part empty.
                String poolLabel = poolIdToLabel.getOrDefault(volumeGroupRef, "");
                String raidLevel = JsonHelper.getString(vol, "raidLevel");
                String wwn = JsonHelper.getString(vol, "wwn");
                String description = "VG/DDP: " + poolLabel + " - " + raidLevel + " - WWN: " + wwn;

                CollectorLineParser.put(outJson, volumeRef, "auto.name", label);
                CollectorLineParser.put(outJson, volumeRef, "auto.description", description);

            } catch (Exception e) {
                LOG.warning("Standard volume inventory parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Post-derive: compute per-read/write latencies and totalOps/totalBytes
     * from the rate values in the given bucket.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // A bucket that is absent or not an array is ignored without error.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;

        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;

            // Check if this is the first poll (no rate values yet)
            boolean fp = entity.optString("readOps", "").isEmpty();

            // Each rate falls back to 0 when missing or unparsable, through parseRate.
            double readTime = parseRate(entity, "readTimeTotal");
            double readOps = parseRate(entity, "readOps");
            double writeTime = parseRate(entity, "writeTimeTotal");
            double writeOps = parseRate(entity, "writeOps");
            double readHitTime = parseRate(entity, "readHitTimeTotal");
            double readHitOps = parseRate(entity, "readHitOps");
            double writeHitTime = parseRate(entity, "writeHitTimeTotal");
            double writeHitOps = parseRate(entity, "writeHitOps");
            double otherTime = parseRate(entity, "otherTimeTotal");
            double otherOps = parseRate(entity, "otherOps");
            double ssdCacheTime = parseRate(entity, "ssdCacheReadHitTimeTotal");
            double ssdCacheOps = parseRate(entity, "ssdCacheReadHitOps");

            entity.put("avgReadLatency", fmtPerOp(readTime, readOps, fp));
            entity.put("avgWriteLatency", fmtPerOp(writeTime, writeOps, fp));
            entity.put("avgReadHitLatency", fmtPerOp(readHitTime, readHitOps, fp));
            entity.put("avgWriteHitLatency", fmtPerOp(writeHitTime, writeHitOps, fp));
            entity.put("avgOtherLatency", fmtPerOp(otherTime, otherOps, fp));
            entity.put("avgSsdCacheReadLatency", fmtPerOp(ssdCacheTime, ssdCacheOps, fp));

            // totalOps = sum of all ops rates
            double totalOps = readOps + writeOps + otherOps;
            double totalTime = readTime + writeTime + otherTime;

            entity.put("avgLatency", fmtPerOp(totalTime, totalOps, fp));
            entity.put("totalOps", fp ? "" : NumericUtil.format(totalOps));
            // totalBytes adds the read and write byte rates; 1000 and 500 give 1500 before
            // formatting.
            entity.put("totalBytes", fp ? "" :
                    NumericUtil.format(parseRate(entity, "readBytes") + parseRate(entity, "writeBytes")));
        }
    }

    /**
     * Reads the value with optString, so a missing key yields 0 and a value stored as a JSON
     * number is read through its string form. Surrounding spaces are trimmed, and text that is not
     * a number also yields 0.
     */
    private static double parseRate(JSONObject entity, String key) {
        String val = entity.optString(key, "");
        if (val.isEmpty()) return 0;
        try { return Double.parseDouble(val.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Returns "" on a first poll and "0" when the ops rate is zero, so an idle interval never
     * divides by zero. Otherwise, for example, time rate 50 over ops rate 20 gives 2.5, passed
     * through TimeUtil.round2 and formatted by NumericUtil.
     */
    private static String fmtPerOp(double latRate, double opsRate, boolean fp) {
        if (fp) return "";
        if (opsRate == 0) return "0";
        return NumericUtil.format(TimeUtil.round2(latRate / opsRate));
    }
}
