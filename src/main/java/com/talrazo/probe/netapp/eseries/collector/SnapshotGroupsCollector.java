/*
 * Reports status, snapshot counts, repository capacity and usage, name and description for each
 * snapshot group. runCollection first fetches groups, their repository utilization, regular and
 * thin volumes, and storage pools; the utilization and thin-volume calls fall back to empty arrays
 * on IOException, while the rest propagate. From these it builds maps of volume labels,
 * volume-to-pool refs, pool labels and bytes used per group. It then walks the groups and writes
 * each one's values under its pitGroupRef. Each group is parsed in its own try block, so one
 * failure is logged and skipped.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Metric name: NetApp_ESeries_Snapshot_Groups</p>
 */
public final class SnapshotGroupsCollector extends AbstractESeriesCollector {

    /**
     * Status text to code; unmatched text reports 5, the same as "unknown", and keys such as
     * "overThreshold" must match letter case exactly.
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("full", 1);
        STATUS_CODES.put("overThreshold", 2);
        STATUS_CODES.put("degraded", 3);
        STATUS_CODES.put("failed", 4);
        STATUS_CODES.put("unknown", 5);
    }

    @Override public String name() { return "NetApp_ESeries_Snapshot_Groups"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        JSONArray groups = new JSONArray(client.getCached(base + "/snapshot-groups"));
        JSONArray utilizations;
        try {
            // Utilization is read with get rather than getCached; if it fails, groups are still
            // reported but without groupBytesUsed or Repository_Utilization.
            utilizations = new JSONArray(client.get(base + "/snapshot-groups/repository-utilization"));
        } catch (IOException e) {
            utilizations = new JSONArray();
        }
        JSONArray volumes = new JSONArray(client.getCached(base + "/volumes"));
        JSONArray thinVolumes;
        try {
            thinVolumes = new JSONArray(client.getCached(base + "/thin-volumes"));
        } catch (IOException e) {
            thinVolumes = new JSONArray();
        }
        JSONArray pools = new JSONArray(client.getCached(base + "/storage-pools"));

        // volume labels map: volumeRef -> label
        Map<String, String> volumeLabels = new LinkedHashMap<>();
        // Thin volumes are added after regular volumes, so a thin entry with the same volumeRef
        // replaces the label here and the pool ref below.
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject v = volumes.optJSONObject(i);
            if (v != null) volumeLabels.put(JsonHelper.getString(v, "volumeRef"), JsonHelper.getString(v, "label"));
        }
        for (int i = 0; i < thinVolumes.length(); i++) {
            JSONObject v = thinVolumes.optJSONObject(i);
            if (v != null) volumeLabels.put(JsonHelper.getString(v, "volumeRef"), JsonHelper.getString(v, "label"));
        }

        // volume to pool mapping: volumeRef -> volumeGroupRef
        Map<String, String> volumeToPoolRef = new LinkedHashMap<>();
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject v = volumes.optJSONObject(i);
            if (v != null) volumeToPoolRef.put(JsonHelper.getString(v, "volumeRef"),
                    JsonHelper.getString(v, "volumeGroupRef"));
        }
        for (int i = 0; i < thinVolumes.length(); i++) {
            JSONObject v = thinVolumes.optJSONObject(i);
            if (v != null) volumeToPoolRef.put(JsonHelper.getString(v, "volumeRef"),
                    JsonHelper.getString(v, "volumeGroupRef"));
        }

        // pool labels
        Map<String, String> poolLabels = new LinkedHashMap<>();
        // Pools are keyed by both id and volumeGroupRef, so either form of pool reference resolves
        // to the label.
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.optJSONObject(i);
            if (pool == null) continue;
            String label = JsonHelper.getString(pool, "label");
            String id = JsonHelper.getString(pool, "id");
            String vgRef = JsonHelper.getString(pool, "volumeGroupRef");
            if (!id.isEmpty()) poolLabels.put(id, label);
            if (!vgRef.isEmpty()) poolLabels.put(vgRef, label);
        }

        // utilization map: pitGroupRef -> bytesUsed
        Map<String, Long> pitGroupBytesUsed = new HashMap<>();
        for (int i = 0; i < utilizations.length(); i++) {
            JSONObject u = utilizations.optJSONObject(i);
            if (u == null) continue;
            String ref = JsonHelper.getString(u, "pitGroupRef");
            // Later utilization entries with the same pitGroupRef overwrite earlier ones.
            if (!ref.isEmpty()) pitGroupBytesUsed.put(ref, JsonHelper.getLong(u, "pitGroupBytesUsed"));
        }

        // process snapshot groups
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) continue;
            String entityId = JsonHelper.getString(group, "pitGroupRef");
            if (entityId.isEmpty()) continue;

            try {
                // status
                String status = JsonHelper.getString(group, "status");
                int statusCode = STATUS_CODES.getOrDefault(status, 5);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // snapshotCount
                int snapshotCount = JsonHelper.getInt(group, "snapshotCount");
                CollectorLineParser.put(outJson, entityId, "snapshotCount", String.valueOf(snapshotCount));

                // autoDeleteLimit
                int autoDeleteLimit = JsonHelper.getInt(group, "autoDeleteLimit");
                CollectorLineParser.put(outJson, entityId, "autoDeleteLimit", String.valueOf(autoDeleteLimit));

                // repositoryCapacity
                long repositoryCapacity = JsonHelper.getLong(group, "repositoryCapacity");
                CollectorLineParser.put(outJson, entityId, "repositoryCapacity", String.valueOf(repositoryCapacity));

                // groupBytesUsed from utilization map
                Long bytesUsed = pitGroupBytesUsed.get(entityId);
                // A group with no utilization entry gets neither usage metric.
                if (bytesUsed != null) {
                    CollectorLineParser.put(outJson, entityId, "groupBytesUsed", String.valueOf(bytesUsed));
                    // A zero or negative capacity skips the percentage instead of dividing by it;
                    // e.g. 250 bytes used of 1000 gives 25.0 before fmt formats it.
                    if (repositoryCapacity > 0) {
                        double utilPct = ((double) bytesUsed / (double) repositoryCapacity) * 100.0;
                        CollectorLineParser.put(outJson, entityId, "Repository_Utilization", fmt(utilPct));
                    }
                }

                // auto.name
                String label = JsonHelper.getString(group, "label");
                CollectorLineParser.put(outJson, entityId, "auto.name",
                        label.isEmpty() ? "Snapshot Group" : label);

                // auto.description
                String baseVolumeRef = JsonHelper.getString(group, "baseVolume");
                // Base or repository refs absent from the volume map show "Unknown".
                String baseLabel = volumeLabels.getOrDefault(baseVolumeRef, "Unknown");
                String repoVolumeRef = JsonHelper.getString(group, "repositoryVolume");
                String repoLabel = volumeLabels.getOrDefault(repoVolumeRef, "Unknown");

                // poolRef: prefer volumeGroupRef, then storagePoolId
                String poolRef = JsonHelper.getString(group, "volumeGroupRef");
                if (poolRef.isEmpty()) poolRef = JsonHelper.getString(group, "storagePoolId");
                String poolLabel = poolLabels.getOrDefault(poolRef, "");
                // If the group's own pool ref does not resolve to a non-empty label, the base
                // volume's pool is used, and "Unknown" only when that also fails; e.g. empty
                // volumeGroupRef and storagePoolId with a base volume in pool "P1" give "P1".
                if (poolLabel.isEmpty()) {
                    String basePoolRef = volumeToPoolRef.getOrDefault(baseVolumeRef, "");
                    poolLabel = poolLabels.getOrDefault(basePoolRef, "Unknown");
                }

                // e.g. "Storage Pool: P1 - Base Volume: data01 - Repository: repos_0001".
                String description = "Storage Pool: " + poolLabel
                        + " - Base Volume: " + baseLabel
                        + " - Repository: " + repoLabel;
                CollectorLineParser.put(outJson, entityId, "auto.description", description);
            } catch (Exception e) {
                LOG.warning("Snapshot group parsing: " + e.getMessage());
            }
        }
    }
}
