/*
 * Reports status, size, used capacity, name and description for repository volumes only.
 * runCollection loads volumes and storage pools, where failures propagate, and loads snapshot
 * groups and snapshot views through fetchOptional, where an IOException yields an empty list. It
 * builds lookup maps from pool refs to labels and from repository volume refs to the owning
 * group's or view's label. It then selects volumes that are concat volumes or are named as a
 * repository by a group or view. Only the selected volumes get metrics, keyed by volumeRef, each
 * in its own try block.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Shows ONLY repository volumes (snapshot group, snapshot view, and concat).</p>
 * <p>Metric name: NetApp_ESeries_Repository_Volumes</p>
 */
public final class RepositoryVolumesCollector extends AbstractESeriesCollector {

    /**
     * Status text to metric code; codes 0 to 5 cover the listed states, and unmatched text reports
     * 6, which the lookup below supplies.
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("degraded", 1);
        STATUS_CODES.put("impaired", 2);
        STATUS_CODES.put("failed", 3);
        STATUS_CODES.put("creating", 4);
        STATUS_CODES.put("deleting", 5);
    }

    @Override public String name() { return "NetApp_ESeries_Repository_Volumes"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        JSONArray volumes = new JSONArray(client.getCached(base + "/volumes"));
        JSONArray pools = new JSONArray(client.getCached(base + "/storage-pools"));
        // An IOException from either call leaves that list empty, so the map built from it is
        // empty and only concatVolume entries can be selected through it.
        JSONArray snapshotGroups = fetchOptional(client, base + "/snapshot-groups");
        JSONArray snapshotVolumes = fetchOptional(client, base + "/snapshot-volumes");

        // pool labels map: id/volumeGroupRef -> label
        Map<String, String> poolLabels = new LinkedHashMap<>();
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.optJSONObject(i);
            if (pool == null) continue;
            String label = JsonHelper.getString(pool, "label");
            String id = JsonHelper.getString(pool, "id");
            String vgRef = JsonHelper.getString(pool, "volumeGroupRef");
            if (!id.isEmpty()) poolLabels.put(id, label);
            if (!vgRef.isEmpty()) poolLabels.put(vgRef, label);
        }

        // build repo volume refs and labels from snapshot groups
        Map<String, String> sgRepoToLabel = new LinkedHashMap<>();
        for (int i = 0; i < snapshotGroups.length(); i++) {
            JSONObject sg = snapshotGroups.optJSONObject(i);
            if (sg == null) continue;
            String repoRef = JsonHelper.getString(sg, "repositoryVolume");
            String label = JsonHelper.getString(sg, "label");
            // Entries missing either the repository ref or the label are left out, so their
            // repository volume is selected only if it is itself a concat volume.
            if (!repoRef.isEmpty() && !label.isEmpty()) sgRepoToLabel.put(repoRef, label);
        }

        // build repo volume refs and labels from snapshot views
        Map<String, String> svRepoToLabel = new LinkedHashMap<>();
        for (int i = 0; i < snapshotVolumes.length(); i++) {
            JSONObject sv = snapshotVolumes.optJSONObject(i);
            if (sv == null) continue;
            String repoRef = JsonHelper.getString(sv, "repositoryVolume");
            String label = JsonHelper.getString(sv, "label");
            if (!repoRef.isEmpty() && !label.isEmpty()) svRepoToLabel.put(repoRef, label);
        }

        // identify all repository volume refs
        Set<String> repoVolumeRefs = new LinkedHashSet<>();
        // Union of repository refs named by any snapshot group or view; used only to decide which
        // volumes are selected.
        Set<String> referencedRepoRefs = new LinkedHashSet<>();
        referencedRepoRefs.addAll(sgRepoToLabel.keySet());
        referencedRepoRefs.addAll(svRepoToLabel.keySet());

        for (int i = 0; i < volumes.length(); i++) {
            JSONObject vol = volumes.optJSONObject(i);
            if (vol == null) continue;
            String volumeUse = JsonHelper.getString(vol, "volumeUse");
            String volumeRef = JsonHelper.getString(vol, "volumeRef");
            if (volumeRef.isEmpty()) continue;
            // Check volumeUse == "concatVolume" OR volumeRef in referenced repos
            if ("concatVolume".equals(volumeUse) || referencedRepoRefs.contains(volumeRef)) {
                repoVolumeRefs.add(volumeRef);
            }
        }

        // collect metrics for repository volumes only
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject vol = volumes.optJSONObject(i);
            if (vol == null) continue;
            String entityId = JsonHelper.getString(vol, "volumeRef");
            if (entityId.isEmpty() || !repoVolumeRefs.contains(entityId)) continue;

            try {
                // status
                String status = JsonHelper.getString(vol, "status");
                // Unknown status reports 6, one above the highest mapped code, so it is
                // distinguishable from every listed state.
                int statusCode = STATUS_CODES.getOrDefault(status, 6);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // totalSizeInBytes (allocated)
                long totalSize = JsonHelper.getLong(vol, "totalSizeInBytes");
                CollectorLineParser.put(outJson, entityId, "totalSizeInBytes", String.valueOf(totalSize));

                // usedCapacity (repository utilization) if > 0
                long usedCapacity = JsonHelper.getLong(vol, "currentProvisionedCapacity");
                // A currentProvisionedCapacity of 0 or less produces no usedCapacity entry rather
                // than a zero.
                if (usedCapacity > 0) {
                    CollectorLineParser.put(outJson, entityId, "usedCapacity", String.valueOf(usedCapacity));
                }

                // auto.name
                String associatedName = "";
                String associationType = "";
                // When a ref is named by both a snapshot group and a view, the group's label and
                // type win.
                if (sgRepoToLabel.containsKey(entityId)) {
                    associatedName = sgRepoToLabel.get(entityId);
                    associationType = "Snapshot Group";
                } else if (svRepoToLabel.containsKey(entityId)) {
                    associatedName = svRepoToLabel.get(entityId);
                    associationType = "Snapshot View";
                }

                String volLabel = JsonHelper.getString(vol, "label");
                String displayName;
                // Name precedence is the volume's own label, then "Repository for" plus the group
                // or view label, then a fixed fallback; e.g. no label and group "SG1" give
                // "Repository for SG1".
                if (!volLabel.isEmpty()) {
                    displayName = volLabel;
                } else if (!associatedName.isEmpty()) {
                    displayName = "Repository for " + associatedName;
                } else {
                    displayName = "Repository Volume";
                }
                CollectorLineParser.put(outJson, entityId, "auto.name", displayName);

                // auto.description
                String volumeGroupRef = JsonHelper.getString(vol, "volumeGroupRef");
                // e.g. pool "Pool A" and group "SG1" give "Storage Pool: Pool A - Associated:
                // Snapshot Group: SG1"; an unmatched pool ref or a missing association shows
                // "Unknown".
                String poolLabel = poolLabels.getOrDefault(volumeGroupRef, "Unknown");
                String assocDesc = !associatedName.isEmpty()
                        ? associationType + ": " + associatedName : "Unknown";
                String description = "Storage Pool: " + poolLabel + " - Associated: " + assocDesc;
                CollectorLineParser.put(outJson, entityId, "auto.description", description);
            } catch (Exception e) {
                LOG.warning("Repository volume parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Only IOException is caught; malformed JSON from a successful call still throws out of
     * runCollection.
     */
    private static JSONArray fetchOptional(ESeriesRestClient client, String endpoint) {
        try {
            return new JSONArray(client.getCached(endpoint));
        } catch (IOException e) {
            return new JSONArray();
        }
    }
}
