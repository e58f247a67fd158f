package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.util.NumericUtil;

import org.json.JSONObject;

/**
 * Utility that stores collector metrics in a JSON object keyed by entity,
 * with each entity holding "perf" and "inventory" sub-objects.
 *
 * Entity-level metrics use "_cluster" as the entity key.
 */
public final class CollectorLineParser {

    private CollectorLineParser() {}

    /**
     * Skips null, empty and blank values.
     *
     * @param entity   entity name; {@code null} is skipped, empty or blank uses {@code _cluster}
     * @param key      metric key (full key, defines inventory vs perf)
     * @param strValue value already parsed; {@code null}, empty, or blank skipped
     */
    public static void put(JSONObject root, String entity, String key, String strValue) {
        // Values are trimmed, and a blank value writes nothing. Callers can pass "" to mean "omit
        // this metric".
        if (strValue == null) {
            return;
        }
        String v = strValue.trim();
        if (v.isEmpty()) {
            return;
        }
        if (entity == null) {
            return;
        }
        // A blank entity falls back to "_cluster", but a null entity drops the value.
        String eid = entity.trim();
        if (eid.isEmpty()) {
            eid = "_cluster";
        }
        if (key == null) {
            return;
        }
        String mk = key.trim();
        if (mk.isEmpty()) {
            return;
        }
        putParsed(root, eid, mk, v);
    }

    /**
     * Formats the given value with {@link NumericUtil#formatObj(Object)}.
     */
    public static void put(JSONObject root, String entity, String key, Object value) {
        if (value == null) {
            return;
        }
        // A String argument binds to the String overload at compile time. Only other types reach
        // this formatting path.
        put(root, entity, key, NumericUtil.formatObj(value));
    }

    public static void putCluster(JSONObject root, String key, String strValue) {
        put(root, "_cluster", key, strValue);
    }

    public static void putCluster(JSONObject root, String key, Object value) {
        if (value == null) {
            return;
        }
        // Unlike put(..., Object), this path uses String.valueOf and applies no numeric
        // formatting.
        putCluster(root, key, String.valueOf(value));
    }

    /**
     * Parse a line like {@code entity.metric_name=value} and add it to the result.
     * Lines without "=" are silently skipped.
     * Keys containing {@code .auto.} keep the {@code auto.} prefix in the metric name and are stored as inventory.
     */
    public static void appendLine(JSONObject root, String line) {
        String t = line == null ? "" : line.trim();
        if (t.isEmpty()) {
            return;
        }
        int eq = t.indexOf('=');
        // This rejects lines with no "=" and lines starting with "=", which would have an empty
        // key.
        if (eq <= 0) {
            return;
        }
        String keyPart = t.substring(0, eq).trim();
        String value = t.substring(eq + 1).trim();
        if (value.isEmpty()) {
            return;
        }

        String entity;
        String metricName;

        // Check for .auto. pattern
        int autoIdx = keyPart.indexOf(".auto.");
        // An entity is required before ".auto.", e.g. "n1.auto.shelf.name=x" gives entity "n1" and
        // metric "auto.shelf.name". A line starting with "auto." has no ".auto." and takes the
        // last-dot split instead.
        if (autoIdx > 0) {
            entity = keyPart.substring(0, autoIdx);
            metricName = keyPart.substring(autoIdx + 1); // "auto.xxx"
        } else {
            // Split at last dot
            int lastDot = keyPart.lastIndexOf('.');
            if (lastDot > 0) {
                // Dots inside the entity survive, e.g. "vol.a.size=5" gives entity "vol.a" and
                // metric "size".
                entity = keyPart.substring(0, lastDot);
                metricName = keyPart.substring(lastDot + 1);
            } else {
                // No dot at all - cluster-level metric without entity prefix
                entity = "_cluster";
                metricName = keyPart;
            }
        }

        putParsed(root, entity, metricName, value);
    }

    /**
     * Shared logic for both {@link #put} and {@link #appendLine}: navigates
     * to the correct sub-object and writes the value.
     */
    private static void putParsed(JSONObject root, String entity, String metricName, String value) {
        // Writing to an existing entity and metric overwrites the earlier value.
        JSONObject entityObj = root.optJSONObject(entity);
        if (entityObj == null) {
            entityObj = new JSONObject();
            entityObj.put("perf", new JSONObject());
            entityObj.put("inventory", new JSONObject());
            root.put(entity, entityObj);
        }

        if (metricName.startsWith("auto.")) {
            JSONObject inventoryObj = entityObj.optJSONObject("inventory");
            // A missing sub-object is recreated so that entities added to root by other code still
            // accept writes.
            if (inventoryObj == null) {
                inventoryObj = new JSONObject();
                entityObj.put("inventory", inventoryObj);
            }
            inventoryObj.put(metricName, value);
        } else {
            JSONObject perfObj = entityObj.optJSONObject("perf");
            if (perfObj == null) {
                perfObj = new JSONObject();
                entityObj.put("perf", perfObj);
            }
            perfObj.put(metricName, value);
        }
    }
}
