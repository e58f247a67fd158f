/*
 * Builds the DCDATA host object: a map from bucket name to an array of merged entity records,
 * taken from the per-collector entities under "results". A collector contributes only if the
 * metadata knows it and has output enabled. Its bucket is the configured keyname, or the collector
 * name when none is configured. Records are indexed per bucket by merge key, so entities from
 * several collectors in one bucket fold into a single record. Uid, merge key and display name come
 * from small expressions: key, 'literal', inventory.name or inventory.'name', optionally joined
 * with +.
 */
package com.talrazo.probe.netapp.util;

import com.talrazo.probe.netapp.config.DcConfigMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DcDataOntapJsonBuilder {

    private DcDataOntapJsonBuilder() {}

    /**
     * Build hostname → bucket → entity records. Bucket name = s247_keyname (e.g. EV_ECCDISK).
     * Dedupe + merge by s247_uid (or by the merge key expression, if configured).
     */
    public static JSONObject build(JSONObject resultsJson, DcConfigMetadata metadata, String hostKey) {
        JSONObject results = resultsJson.optJSONObject("results");
        if (results == null) results = new JSONObject();

        JSONObject hostObj = new JSONObject();
        Map<String, Map<String, JSONObject>> uidIndexByBucket = new LinkedHashMap<>();

        for (String collector : results.keySet()) {
            if (!metadata.hasCollector(collector)) continue;
            if (!metadata.dcOutputEnabled(collector)) continue;

            String bucket = metadata.s247Keyname(collector);
            if (bucket == null || bucket.isEmpty()) bucket = collector;

            String uidExpr = metadata.s247Uid(collector);
            String displayExpr = metadata.s247DisplayName(collector);
            String mergeExpr = metadata.mergeKey(collector);

            // The bucket array is created before the entities check, so an enabled collector with
            // no entity object still yields an empty array.
            JSONArray arr = hostObj.optJSONArray(bucket);
            if (arr == null) {
                arr = new JSONArray();
                hostObj.put(bucket, arr);
            }
            Map<String, JSONObject> uidIndex =
                uidIndexByBucket.computeIfAbsent(bucket, k -> new LinkedHashMap<>());

            JSONObject entities = results.optJSONObject(collector);
            if (entities == null) continue;

            for (String entityKey : entities.keySet()) {
                JSONObject entity = entities.optJSONObject(entityKey);
                if (entity == null) continue;

                JSONObject inventory = entity.optJSONObject("inventory");
                if (inventory == null) inventory = new JSONObject();
                JSONObject perf = entity.optJSONObject("perf");
                if (perf == null) perf = new JSONObject();

                // Entities without a uid are skipped.
                String uid = evalExpr(entityKey, inventory, uidExpr, true);
                // Because fallbackToKey is true, uid is empty only when entityKey itself is empty.
                if (uid == null || uid.isEmpty()) continue;

                // Optional merge key expression overrides the uid for grouping records.
                String mergeKey = (mergeExpr != null && !mergeExpr.isEmpty())
                    ? evalExpr(entityKey, inventory, mergeExpr, true)
                    : uid;
                // A merge expression that evaluates to empty falls back to grouping by uid.
                if (mergeKey == null || mergeKey.isEmpty()) mergeKey = uid;

                // Same merge key within the bucket means later entities fill gaps in the existing
                // record instead of adding a new one.
                JSONObject rec = uidIndex.get(mergeKey);
                if (rec == null) {
                    rec = new JSONObject();
                    uidIndex.put(mergeKey, rec);
                    arr.put(rec);
                }

                // Perf fields are copied before inventory, so on a shared key the perf value is
                // kept unless it is nullish.
                for (String key : perf.keySet()) {
                    putIfPresent(rec, key, perf.opt(key));
                }
                for (String key : inventory.keySet()) {
                    putIfPresent(rec, key, inventory.opt(key));
                }
                // Put requested s247_* fields.
                rec.put("s247_uid", mergeKey);
                // The display name is re-evaluated on every merge, so the last entity merged into
                // the record sets it.
                rec.put("s247_display_name", evalExpr(entityKey, inventory, displayExpr, false));
            }
        }

        return hostObj;
    }

    /**
     * Writes only when the key is absent or holds "", or "null" in any case. This keeps the first
     * real value, and a null value is stored as "".
     */
    private static void putIfPresent(JSONObject target, String key, Object value) {
        if (!target.has(key) || isNullish(target.optString(key, ""))) {
            target.put(key, value == null ? "" : NumericUtil.formatObj(value));
        }
    }

    private static boolean isNullish(String v) {
        return v == null || v.isEmpty() || "null".equalsIgnoreCase(v);
    }

    /**
     * With fallbackToKey, missing parts resolve to entityKey. For example, "inventory.node + '-' +
     * key" with node "n1" and key "vol7" gives "n1-vol7", but with node missing it gives
     * "vol7-vol7".
     */
    private static String evalExpr(String entityKey, JSONObject inventory, String expr, boolean fallbackToKey) {
        if (expr == null || expr.trim().isEmpty()) return fallbackToKey ? entityKey : "";
        expr = expr.trim();

        // Simple parser: split on '+' for concatenation.
        if (!expr.contains("+")) {
            return evalSingle(entityKey, inventory, expr, fallbackToKey);
        }

        String[] parts = expr.split("\\+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            String part = p.trim();
            if (part.startsWith("'") && part.endsWith("'") && part.length() >= 2) {
                sb.append(part, 1, part.length() - 1);
                continue;
            }
            String v = evalSingle(entityKey, inventory, part, fallbackToKey);
            if (v != null && !v.isEmpty()) sb.append(v);
        }
        // Leading and trailing spaces, including those from literals, are trimmed before the empty
        // check.
        String out = sb.toString().trim();
        return out.isEmpty() && fallbackToKey ? entityKey : out;
    }

    private static String evalSingle(String entityKey, JSONObject inventory, String expr, boolean fallbackToKey) {
        // Matches only the exact lowercase word key.
        if ("key".equals(expr)) return entityKey;
        if (expr.startsWith("'") && expr.endsWith("'") && expr.length() >= 2) {
            return expr.substring(1, expr.length() - 1);
        }
        String invKey = null;
        // The quoted form takes the whole text between the quotes as the inventory name.
        if (expr.startsWith("inventory.'") && expr.endsWith("'")) {
            invKey = expr.substring("inventory.'".length(), expr.length() - 1);
        } else if (expr.startsWith("inventory.")) {
            invKey = expr.substring("inventory.".length());
        }
        if (invKey != null) {
            String val = inventory.optString(invKey, "");
            if (!val.isEmpty()) return val;
        }
        // An unrecognized expression or an empty inventory value ends here.
        return fallbackToKey ? entityKey : "";
    }
}
