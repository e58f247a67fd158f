/*
 * Reports status, used capacity and a name for each SSD read cache entry returned by the
 * flash-cache endpoint. runCollection returns without output when the request fails with an
 * IOException whose message contains "404", and rethrows any other IOException. Otherwise it
 * writes each entry's values under its flashCacheRef, parsing each entry in its own try block.
 */
package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.eseries.client.JsonHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Metric name: NetApp_ESeries_SSD_Read_Cache</p>
 */
public final class SsdReadCacheCollector extends AbstractESeriesCollector {

    /**
     * Unmatched status text reports 2, the same code as "unknown".
     */
    private static final Map<String, Integer> STATUS_CODES = new HashMap<>();
    static {
        STATUS_CODES.put("optimal", 0);
        STATUS_CODES.put("degraded", 1);
        STATUS_CODES.put("unknown", 2);
        STATUS_CODES.put("failed", 3);
    }

    @Override public String name() { return "NetApp_ESeries_SSD_Read_Cache"; }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson) throws Exception {
        // Uses /flash-cache endpoint, skip on 404
        String json;
        try {
            json = client.getCached(basePath(systemId) + "/flash-cache");
        } catch (IOException e) {
            // The 404 test is a substring match on the message text, so an IOException with a null
            // message is rethrown as a real failure.
            if (e.getMessage() != null && e.getMessage().contains("404")) {
                return; // endpoint not available
            }
            throw e;
        }
        JSONArray items = new JSONArray(json);

        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String entityId = JsonHelper.getString(item, "flashCacheRef");
                if (entityId.isEmpty()) continue;

                // status
                String status = JsonHelper.getString(item, "status");
                int statusCode = STATUS_CODES.getOrDefault(status, 2);
                CollectorLineParser.put(outJson, entityId, "status", String.valueOf(statusCode));

                // usedCapacity
                long usedCapacity = JsonHelper.getLong(item, "usedCapacity");
                CollectorLineParser.put(outJson, entityId, "usedCapacity", String.valueOf(usedCapacity));

                // auto.name
                String label = JsonHelper.getString(item, "label");
                // An empty label falls back to the fixed name "SSD Read Cache".
                String name = label.isEmpty() ? "SSD Read Cache" : label;
                CollectorLineParser.put(outJson, entityId, "auto.name", name);
            } catch (Exception e) {
                LOG.warning("SSD read cache parsing: " + e.getMessage());
            }
        }
    }
}
