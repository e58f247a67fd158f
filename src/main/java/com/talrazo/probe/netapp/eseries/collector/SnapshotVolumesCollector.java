/*
 * Reports status, repository capacity and usage, name and description for each snapshot view.
 * runCollection fetches views, their repository utilization, regular volumes and thin volumes;
 * utilization and thin-volume calls fall back to empty arrays on IOException, while the others
 * propagate. A volume-label map and a bytes-used-per-view map are built first. Then each view is
 * written under its viewRef in its own try block, so a bad entry is only logged.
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
 * <p>Metric name: NetApp_ESeries_Snapshot_Volumes</p>
 */
public final class SnapshotVolumesCollector extends AbstractESeriesCollector {

    /**
     * Unmatched status text reports 5, the same code as "unknown"; matching is case-sensitive.
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("stopped", 1);
        STATUS_CODES.put("overThreshold", 2);
        STATUS_CODES.put("degraded", 3);
        STATUS_CODES.put("failed", 4);
        STATUS_CODES.put("unknown", 5);
    }

    @Override public String name() { return "NetApp_ESeries_Snapshot_Volumes"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        JSONArray snapVolumes = new JSONArray(client.getCached(base + "/snapshot-volumes"));
        JSONArray utilizations;
        try {
            // If this call fails, views are still reported, just without viewBytesUsed and
            // Utilization.
            utilizations = new JSONArray(client.get(base + "/snapshot-volumes/repository-utilization"));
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

        // volume labels map: volumeRef -> label
        Map<String, String> volumeLabels = new LinkedHashMap<>();
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject v = volumes.optJSONObject(i);
            if (v != null) volumeLabels.put(JsonHelper.getString(v, "volumeRef"), JsonHelper.getString(v, "label"));
        }
        // Thin volumes go in after regular ones, so a thin entry with the same volumeRef overrides
        // the label.
        for (int i = 0; i < thinVolumes.length(); i++) {
            JSONObject v = thinVolumes.optJSONObject(i);
            if (v != null) volumeLabels.put(JsonHelper.getString(v, "volumeRef"), JsonHelper.getString(v, "label"));
        }

        // utilization map: viewRef -> viewBytesUsed
        Map<String, Long> viewBytesUsedMap = new HashMap<>();
        for (int i = 0; i < utilizations.length(); i++) {
            JSONObject u = utilizations.optJSONObject(i);
            if (u == null) continue;
            String ref = JsonHelper.getString(u, "viewRef");
            // A repeated viewRef keeps the last entry's value.
            if (!ref.isEmpty()) viewBytesUsedMap.put(ref, JsonHelper.getLong(u, "viewBytesUsed"));
        }

        // process snapshot volumes
        for (int i = 0; i < snapVolumes.length(); i++) {
            JSONObject vol = snapVolumes.optJSONObject(i);
            if (vol == null) continue;
            String entityId = JsonHelper.getString(vol, "viewRef");
            if (entityId.isEmpty()) continue;

            try {
                // status
                String status = JsonHelper.getString(vol, "status");
                int statusCode = STATUS_CODES.getOrDefault(status, 5);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // repositoryCapacity
                long repositoryCapacity = JsonHelper.getLong(vol, "repositoryCapacity");
                CollectorLineParser.put(outJson, entityId, "repositoryCapacity", String.valueOf(repositoryCapacity));

                // viewBytesUsed
                Long bytesUsed = viewBytesUsedMap.get(entityId);
                if (bytesUsed != null) {
                    CollectorLineParser.put(outJson, entityId, "viewBytesUsed", String.valueOf(bytesUsed));
                    // Zero or negative capacity skips the percentage; e.g. 300 bytes used of 1200
                    // gives 25.0 before fmt formats it.
                    if (repositoryCapacity > 0) {
                        double utilization = ((double) bytesUsed / (double) repositoryCapacity) * 100.0;
                        CollectorLineParser.put(outJson, entityId, "Utilization", fmt(utilization));
                    }
                }

                // auto.name
                String label = JsonHelper.getString(vol, "label");
                CollectorLineParser.put(outJson, entityId, "auto.name",
                        label.isEmpty() ? "Snapshot View" : label);

                // auto.description
                String baseVolumeRef = JsonHelper.getString(vol, "baseVol");
                String baseName = volumeLabels.getOrDefault(baseVolumeRef, "Unknown");
                String repoVolumeRef = JsonHelper.getString(vol, "repositoryVolume");
                String repoName = volumeLabels.getOrDefault(repoVolumeRef, "Unknown");
                String description = "Base Volume: " + baseName + " - Repository: " + repoName;
                CollectorLineParser.put(outJson, entityId, "auto.description", description);
            } catch (Exception e) {
                LOG.warning("Snapshot volume parsing: " + e.getMessage());
            }
        }
    }
}
