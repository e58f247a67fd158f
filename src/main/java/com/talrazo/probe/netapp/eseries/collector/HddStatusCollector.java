/*
 * Reports one status code plus a name and description for each hard-disk drive of a storage
 * system. runCollection reads the drive list and the hardware inventory, keeps only entries whose
 * driveMediaType is "hdd" in any letter case, and writes each drive's values into outJson under
 * its driveRef through CollectorLineParser.put. The inventory's trays array is used only to turn a
 * drive's trayRef into the tray identifier shown in the name. Each drive is parsed inside its own
 * try block, so one bad entry is logged and the loop moves on to the next.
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
 * <p>Metric name: NetApp_ESeries_HDD_Status</p>
 */
public final class HddStatusCollector extends AbstractESeriesCollector {

    /**
     * Maps drive status text to the numeric status metric; the lookup is case-sensitive, so
     * "Optimal" would not match "optimal".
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

    @Override public String name() { return "NetApp_ESeries_HDD_Status"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String drivesJson = client.getCached(basePath(systemId) + "/drives");
        String hardwareJson = client.getCached(basePath(systemId) + "/hardware-inventory");
        JSONArray drives = new JSONArray(drivesJson);
        JSONObject hardwareRoot = new JSONObject(hardwareJson);
        JSONArray trays = JsonHelper.getArray(hardwareRoot, "trays");

        for (int i = 0; i < drives.length(); i++) {
            try {
                JSONObject drive = drives.optJSONObject(i);
                if (drive == null) continue;
                String mediaType = JsonHelper.getString(drive, "driveMediaType");
                // Non-HDD drives, and drives with no media type that equals "hdd", produce no
                // output at all.
                if (!"hdd".equalsIgnoreCase(mediaType)) continue;

                String entityId = JsonHelper.getString(drive, "driveRef");
                if (entityId.isEmpty()) continue;

                // status
                String status = JsonHelper.getString(drive, "status");
                // Any status not in the table, including an empty one, reports 6, the same code as
                // "failed".
                int statusCode = DRIVE_STATUS_CODES.getOrDefault(status, 6);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // name: "Tray X Drive Slot Y"
                String trayRef = JsonHelper.getNestedString(drive, "physicalLocation", "trayRef");
                String trayId = JsonHelper.findTrayId(trays, trayRef);
                int slot = JsonHelper.getNestedInt(drive, "physicalLocation", "slot");
                // e.g. tray id "0" and slot 5 give "Tray 0 Drive Slot 5".
                String name = "Tray " + trayId + " Drive Slot " + slot;
                CollectorLineParser.put(outJson, entityId, "auto.name", name);

                // description: "<manufacturer> <productID> - S/N: <serialNumber>"
                String manufacturer = JsonHelper.getString(drive, "manufacturer").trim();
                String productID = JsonHelper.getString(drive, "productID").trim();
                String serialNumber = JsonHelper.getString(drive, "serialNumber").trim();
                // Each part is trimmed first, so padded fields such as "NETAPP  " do not leave
                // runs of spaces in the description.
                String description = manufacturer + " " + productID + " - S/N: " + serialNumber;
                CollectorLineParser.put(outJson, entityId, "auto.description", description);
            } catch (Exception e) {
                // Values already put for this drive before the exception are not removed here, so
                // a drive can appear with only some of its keys.
                LOG.warning("HDD status parsing: " + e.getMessage());
            }
        }
    }
}
