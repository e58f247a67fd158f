/*
 * Emits one entity per drive-statistics record, keyed by its diskId, carrying thirteen raw
 * counters and, when the record matches a drive, a display name and description. The drives,
 * hardware inventory and storage pools lists are fetched through getCached and used only for those
 * labels. The statistics come from a plain get with the usecache=false query. Drives are indexed
 * by driveRef first. Each statistics record then looks up its diskId in that index, resolves the
 * tray via the inventory's trays and the volume group label via findPoolLabel.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-disk statistics (idle/other/read/write ops, bytes, errors, timeouts),
 * entity-id = diskId. Static metadata (tray/slot/type/vendor/volume group) comes
 * from {@code /drives} + {@code /hardware-inventory} + {@code /storage-pools},
 * remapped by driveRef.
 */
public final class DriveStatisticsCollector extends AbstractESeriesCollector {

    @Override
    public String name() {
        return "NetApp_ESeries_Drive_Statistics";
    }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String base = basePath(systemId);

        String drivesJson = client.getCached(base + "/drives");
        String hardwareJson = client.getCached(base + "/hardware-inventory");
        String poolsJson = client.getCached(base + "/storage-pools");
        // All four fetches and parses happen before any output is written, so a failure in any of
        // them throws out of collect with nothing recorded.
        String statsJson = client.get(base + "/drive-statistics?usecache=false");

        JSONArray drives = new JSONArray(drivesJson);
        JSONObject hardwareRoot = new JSONObject(hardwareJson);
        JSONArray trays = JsonHelper.getArray(hardwareRoot, "trays");
        JSONArray pools = new JSONArray(poolsJson);
        JSONArray stats = new JSONArray(statsJson);

        // Pre-build driveRef → drive map for O(1) lookups per stat record.
        Map<String, JSONObject> driveByRef = new HashMap<>();
        // Drives without a driveRef are left out of the index, and a repeated driveRef keeps the
        // last drive seen.
        for (int i = 0; i < drives.length(); i++) {
            JSONObject d = drives.optJSONObject(i);
            if (d == null) {
                continue;
            }
            String ref = JsonHelper.getString(d, "driveRef");
            if (!ref.isEmpty()) {
                driveByRef.put(ref, d);
            }
        }

        for (int i = 0; i < stats.length(); i++) {
            JSONObject stat = stats.optJSONObject(i);
            if (stat == null) {
                continue;
            }
            // diskId serves both as the output entity id and as the key into driveByRef, so
            // statistics and drives are joined where diskId equals driveRef.
            String entityId = JsonHelper.getString(stat, "diskId");
            if (entityId.isEmpty()) {
                continue;
            }

            try {
                // Methodology for drive display information:
                // 1. Use the drive reference to get drive information from the drives list.
                // 2. Determine the tray from the physical location.
                // 3. Determine the drive in that tray from the slot from physical location.
                // 4. Get the pool label.
                JSONObject drive = driveByRef.get(entityId);
                // With no matching drive the labels are skipped, but the counters below are still
                // written for this entity.
                if (drive != null) {
                    String trayRef = JsonHelper.getNestedString(drive, "physicalLocation", "trayRef");
                    int slot = JsonHelper.getNestedInt(drive, "physicalLocation", "slot");
                    String trayId = JsonHelper.findTrayId(trays, trayRef);
                    String driveMediaType = JsonHelper.getString(drive, "driveMediaType");
                    String manufacturer = JsonHelper.getString(drive, "manufacturer");
                    String productID = JsonHelper.getString(drive, "productID");
                    String serialNumber = JsonHelper.getString(drive, "serialNumber");
                    String currentVolumeGroupRef = JsonHelper.getString(drive, "currentVolumeGroupRef");

                    // The media type is upper-cased, so "ssd" becomes "SSD". An empty type leaves
                    // the description starting with " in ".
                    String driveType = driveMediaType.isEmpty() ? "" : driveMediaType.toUpperCase();
                    String volumeGroupName = findPoolLabel(pools, currentVolumeGroupRef);
                    if (volumeGroupName.isEmpty()) {
                        volumeGroupName = "Unknown";
                    }

                    // When findTrayId resolves nothing, the raw trayRef is shown instead. A
                    // resolved tray "1" with slot 5 gives "Tray 1 Drive Slot 5".
                    String trayDisplay = trayId.isEmpty() ? trayRef : trayId;
                    String autoName = "Tray " + trayDisplay + " Drive Slot " + slot;
                    String autoDescription = driveType + " in " + volumeGroupName + " - "
                            + manufacturer + " " + productID + " S/N:" + serialNumber;
                    // With type "ssd", pool label "Pool1", manufacturer "M", product "P" and
                    // serial "S", the description becomes "SSD in Pool1 - M P S/N:S".
                    CollectorLineParser.put(outJson, entityId, "auto.name", autoName);
                    CollectorLineParser.put(outJson, entityId, "auto.description", autoDescription);
                }

                // Performance stats (always collected, no dependency on static info).
                CollectorLineParser.put(outJson, entityId, "idleTime",
                        String.valueOf(JsonHelper.getLong(stat, "idleTime")));
                // Each counter is written as the decimal text of the long read from the record. No
                // rate or delta is computed here.
                CollectorLineParser.put(outJson, entityId, "otherOps",
                        String.valueOf(JsonHelper.getLong(stat, "otherOps")));
                CollectorLineParser.put(outJson, entityId, "otherTimeTotal",
                        String.valueOf(JsonHelper.getLong(stat, "otherTimeTotal")));
                CollectorLineParser.put(outJson, entityId, "readBytes",
                        String.valueOf(JsonHelper.getLong(stat, "readBytes")));
                CollectorLineParser.put(outJson, entityId, "readOps",
                        String.valueOf(JsonHelper.getLong(stat, "readOps")));
                CollectorLineParser.put(outJson, entityId, "readTimeTotal",
                        String.valueOf(JsonHelper.getLong(stat, "readTimeTotal")));
                CollectorLineParser.put(outJson, entityId, "recoveredErrors",
                        String.valueOf(JsonHelper.getLong(stat, "recoveredErrors")));
                CollectorLineParser.put(outJson, entityId, "retriedIos",
                        String.valueOf(JsonHelper.getLong(stat, "retriedIos")));
                CollectorLineParser.put(outJson, entityId, "timeouts",
                        String.valueOf(JsonHelper.getLong(stat, "timeouts")));
                CollectorLineParser.put(outJson, entityId, "unrecoveredErrors",
                        String.valueOf(JsonHelper.getLong(stat, "unrecoveredErrors")));
                CollectorLineParser.put(outJson, entityId, "writeBytes",
                        String.valueOf(JsonHelper.getLong(stat, "writeBytes")));
                CollectorLineParser.put(outJson, entityId, "writeOps",
                        String.valueOf(JsonHelper.getLong(stat, "writeOps")));
                CollectorLineParser.put(outJson, entityId, "writeTimeTotal",
                        String.valueOf(JsonHelper.getLong(stat, "writeTimeTotal")));
            } catch (Exception e) {
                // Skip the bad record and continue collecting.
                LOG.warning("Drive statistics parsing: " + e.getMessage());
            }
        }
    }

    /** Finds the pool label whose volumeGroupRef matches, else empty string. */
    private static String findPoolLabel(JSONArray pools, String volumeGroupRef) {
        // Returns empty for a null pools array or a null or empty ref, and the caller then shows
        // "Unknown".
        if (pools == null || volumeGroupRef == null || volumeGroupRef.isEmpty()) {
            return "";
        }
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.optJSONObject(i);
            if (pool == null) {
                continue;
            }
            // The first pool whose volumeGroupRef matches wins. A match whose label is empty also
            // yields empty, and so shows as "Unknown".
            if (volumeGroupRef.equals(JsonHelper.getString(pool, "volumeGroupRef"))) {
                return JsonHelper.getString(pool, "label");
            }
        }
        return "";
    }
}
