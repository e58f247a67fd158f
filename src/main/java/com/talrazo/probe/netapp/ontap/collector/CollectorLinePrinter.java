package com.talrazo.probe.netapp.ontap.collector;

import java.io.PrintStream;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Prints JSON object keys/values in the collector-line format:
 * metrics as {@code entity.key=value}, or {@code key=value} for the {@code _cluster} entity.
 */
public final class CollectorLinePrinter {

    private CollectorLinePrinter() {}

    public static void print(JSONObject result, PrintStream out) {
        if (result == null || out == null) {
            return;
        }
        // Emit entities in sorted order for deterministic output
        for (String entityKey : new TreeSet<>(result.keySet())) {
            JSONObject entityObj = result.optJSONObject(entityKey);
            if (entityObj == null) {
                continue;
            }

            // Inventory variables first
            JSONObject inv = entityObj.optJSONObject("inventory");
            if (inv != null) {
                for (String k : new TreeSet<>(inv.keySet())) {
                    // Entity keys are printed as stored, so a key like "n1||n2" gives
                    // "n1||n2.is_node_healthy=1". "_cluster" metrics print with no prefix.
                    String prefix = "_cluster".equals(entityKey) ? k : (entityKey + "." + k);
                    out.println(prefix + "=" + inv.optString(k, ""));
                }
            }

            // Perf variables
            JSONObject perf = entityObj.optJSONObject("perf");
            // Perf lines always follow the entity's inventory lines, and each group is sorted by
            // key.
            if (perf != null) {
                for (String k : new TreeSet<>(perf.keySet())) {
                    String prefix = "_cluster".equals(entityKey) ? k : (entityKey + "." + k);
                    out.println(prefix + "=" + perf.optString(k, ""));
                }
            }
        }
    }
}
