/*
 * Turns the array's drive list into per-SSD status, wear and naming lines, keyed by each drive's
 * driveRef. runCollection fetches the drive list and the hardware inventory, parses both, then
 * walks the drives once. It skips any entry whose media type is not "ssd" (checked
 * case-insensitively) or whose driveRef is empty. The inventory's trays array is used only to turn
 * each drive's trayRef into the tray id shown in its name. Each drive is handled in its own try
 * block, so a failure on one drive is logged and the others are still reported.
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
 * SSD Status collector -- iterates drives, filters SSDs, reports status,
 * wear life, and name/description using tray position mapping.
 */
public final class SsdStatusCollector extends AbstractESeriesCollector {

    /**
     * Maps the drive status string to the numeric value reported as "status". Lookup is exact and
     * case-sensitive, so only these seven lowercase strings get their own codes.
     */
    private static final Map<String, Integer> DRIVE_STATUS_CODES = new HashMap<>();
    static {
        DRIVE_STATUS_CODES.put("optimal", 0);
        DRIVE_STATUS_CODES.put("degraded", 1);
        DRIVE_STATUS_CODES.put("replaced", 2);
        DRIVE_STATUS_CODES.put("bypassed", 3);
        DRIVE_STATUS_CODES.put("unresponsive", 4);
        DRIVE_STATUS_CODES.put("removed", 5);
        DRIVE_STATUS_CODES.put("failed", 6);
    }

    @Override
    public String name() { return "NetApp_ESeries_SSD_Status"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {

        // Both fetches and both parses sit outside the per-drive try, so a failed request or
        // malformed JSON here propagates out of runCollection and ends the whole collection.
        String drivesJson = client.getCached(basePath(systemId) + "/drives");
        String hardwareJson = client.getCached(basePath(systemId) + "/hardware-inventory");

        JSONArray drives = new JSONArray(drivesJson);
        JSONObject hardwareRoot = new JSONObject(hardwareJson);

        // Extract trays array from hardware inventory for physical location mapping
        JSONArray trays = JsonHelper.getArray(hardwareRoot, "trays");

        for (int i = 0; i < drives.length(); i++) {
            try {
                JSONObject drive = drives.optJSONObject(i);
                if (drive == null) continue;

                // Filter SSDs only
                String mediaType = JsonHelper.getString(drive, "driveMediaType");
                if (!"ssd".equalsIgnoreCase(mediaType)) continue;

                String entityId = JsonHelper.getString(drive, "driveRef");
                if (entityId.isEmpty()) continue;

                // Drive status code
                String status = JsonHelper.getString(drive, "status");
                // A status missing from the table, including a differently cased one, is reported
                // as 6, the same code as "failed". For example "Optimal" yields 6, not 0.
                int statusCode = DRIVE_STATUS_CODES.getOrDefault(status, 6);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // SSD wear life
                JSONObject ssdWearLife = JsonHelper.getObject(drive, "ssdWearLife");
                // Both wear values are written only when the drive carries an ssdWearLife object;
                // drives without it get no wear lines at all rather than zeros.
                if (ssdWearLife != null) {
                    double avgErase = JsonHelper.getDouble(ssdWearLife, "averageEraseCountPercent");
                    CollectorLineParser.put(outJson, entityId, "avgEraseCountPercent",
                            fmt(avgErase));

                    double spareBlocks = JsonHelper.getDouble(ssdWearLife, "spareBlocksRemainingPercent");
                    CollectorLineParser.put(outJson, entityId, "spareBlocksRemainingPercent",
                            fmt(spareBlocks));
                }

                // Name: "Tray {tray_position} Drive Slot {physicalLocation.slot}"
                // Tray position is derived from hardware_inventory trays, matching by physicalLocation.trayRef
                String trayRef = JsonHelper.getNestedString(drive, "physicalLocation", "trayRef");
                String trayId = JsonHelper.findTrayId(trays, trayRef);
                int slot = JsonHelper.getNestedInt(drive, "physicalLocation", "slot");
                // For example, a trayId of "1" and slot 5 give "Tray 1 Drive Slot 5".
                String name = "Tray " + trayId + " Drive Slot " + slot;
                CollectorLineParser.put(outJson, entityId, "auto.name", name);

                // Description: "{manufacturer} {productID} - S/N: {serialNumber}"
                String manufacturer = JsonHelper.getString(drive, "manufacturer").trim();
                String productID = JsonHelper.getString(drive, "productID").trim();
                String serialNumber = JsonHelper.getString(drive, "serialNumber").trim();
                // Each part is trimmed first, so "MakerX  ", "P123 " and serial "S9" give "MakerX
                // P123 - S/N: S9".
                String description = manufacturer + " " + productID + " - S/N: " + serialNumber;
                CollectorLineParser.put(outJson, entityId, "auto.description", description);

            } catch (Exception e) {
                // Puts already made for this drive before the exception are not undone; the loop
                // continues with the next drive.
                LOG.warning("SSD status parsing: " + e.getMessage());
            }
        }
    }
}
