/*
 * Reads the storage-pools list for one system through getCached and emits one entity per pool id.
 * Each entity carries a coded RAID status and state, total, used and free raided space, percentage
 * utilization, the pool label as name and a type description. Each pool is handled in its own try,
 * so a bad record is logged and skipped while the rest are still written.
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
 * Storage pool (Disk Pool) utilization and state from {@code /storage-pools}.
 */
public final class DynamicDiskPoolsCollector extends AbstractESeriesCollector {

    /**
     * Unlisted raidStatus values fall back to 3, the code of "__UNDEFINED", and unlisted states
     * fall back to 4, the code of "unknown". Both lookups are exact, case-sensitive matches.
     */
    private static final Map<String, Integer> RAID_STATUS = new HashMap<>();
    private static final Map<String, Integer> STATE;

    static {
        RAID_STATUS.put("optimal", 0);
        RAID_STATUS.put("degraded", 1);
        RAID_STATUS.put("reconstructing", 2);
        RAID_STATUS.put("__UNDEFINED", 3);
        RAID_STATUS.put("failed", 4);

        STATE = new HashMap<>();
        STATE.put("complete", 0);
        STATE.put("creating", 1);
        STATE.put("deleting", 2);
        STATE.put("forced", 3);
        STATE.put("unknown", 4);
    }

    @Override
    public String name() {
        return "NetApp_ESeries_Dynamic_Disk_Pools";
    }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        String json = client.getCached(basePath(systemId) + "/storage-pools");
        JSONArray pools = new JSONArray(json);

        for (int i = 0; i < pools.length(); i++) {
            try {
                JSONObject pool = pools.optJSONObject(i);
                if (pool == null) {
                    continue;
                }
                // A pool without an id produces no entity.
                String entityId = JsonHelper.getString(pool, "id");
                if (entityId.isEmpty()) {
                    continue;
                }

                long totalRaidedSpace = JsonHelper.getLong(pool, "totalRaidedSpace");
                long usedSpace = JsonHelper.getLong(pool, "usedSpace");
                // Free space is the plain difference: a total of 1000 and used space of 250 give
                // 750.
                long freeSpace = totalRaidedSpace - usedSpace;

                String raidStatus = JsonHelper.getString(pool, "raidStatus");
                int raidCode = RAID_STATUS.getOrDefault(raidStatus, 3);
                CollectorLineParser.put(outJson, entityId, "raidStatus", String.valueOf(raidCode));

                String state = JsonHelper.getString(pool, "state");
                int stateCode = STATE.getOrDefault(state, 4);
                CollectorLineParser.put(outJson, entityId, "state", String.valueOf(stateCode));

                CollectorLineParser.put(outJson, entityId, "totalRaidedSpace", String.valueOf(totalRaidedSpace));
                CollectorLineParser.put(outJson, entityId, "usedSpace", String.valueOf(usedSpace));
                CollectorLineParser.put(outJson, entityId, "freeSpace", String.valueOf(freeSpace));

                // With the same numbers, 250 / 1000 * 100 = 25.0 is passed to fmt. A zero or
                // negative total reports 0 instead of dividing.
                double utilization = (totalRaidedSpace > 0) ? ((double) usedSpace / (double) totalRaidedSpace * 100)
                        : 0;
                CollectorLineParser.put(outJson, entityId, "Space_Utilization", fmt(utilization));

                String label = JsonHelper.getString(pool, "label");
                CollectorLineParser.put(outJson, entityId, "auto.name", label);

                boolean diskPool = JsonHelper.getBool(pool, "diskPool");
                String drivePhysicalType = JsonHelper.getString(pool, "drivePhysicalType");
                String driveMediaType = JsonHelper.getString(pool, "driveMediaType");
                String raidLevel = JsonHelper.getString(pool, "raidLevel");

                String description;
                // Disk pools are labelled RAID6 whatever their raidLevel. Volume groups use
                // raidLevel, so "sas", "hdd" and "raid5" give "Volume Group - SAS - HDD - RAID5".
                if (diskPool) {
                    description = "Disk Pool - " + drivePhysicalType.toUpperCase() + " - "
                            + driveMediaType.toUpperCase() + " - RAID6";
                } else {
                    description = "Volume Group - " + drivePhysicalType.toUpperCase() + " - "
                            + driveMediaType.toUpperCase() + " - " + raidLevel.toUpperCase();
                }
                CollectorLineParser.put(outJson, entityId, "auto.description", description);
            } catch (Exception e) {
                // Skip the bad record and continue collecting.
                LOG.warning("Dynamic disk pool parsing: " + e.getMessage());
            }
        }
    }
}
