/*
 * Answers lookups on a JSON object whose top-level keys are collector names and whose values are
 * per-collector settings objects: enabled state, datapoint and inventory lists, graph metrics, key
 * mappings, counter types and the s247 and merge-key fields. Per-collector reads go through
 * object(collector), which substitutes an empty JSONObject for a missing or non-object entry, so
 * lookups return empty collections or fixed defaults instead of failing. Instances come only from
 * load, which never throws. Maps from parseEnabledOverrides feed enabledCollectors, and
 * bucketToCollectors groups collectors by s247_keyname for deriveCountersForBucket.
 */
package com.talrazo.probe.netapp.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DcConfigMetadata {

    private final JSONObject root;

    private DcConfigMetadata(JSONObject root) {
        this.root = root;
    }

    /**
     * Any failure, such as a missing file, a read error or text that is not a JSON object, yields
     * an empty root, so callers see zero entries and cannot tell a bad file from an empty one.
     */
    public static DcConfigMetadata load(Path path) {
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            return new DcConfigMetadata(new JSONObject(raw));
        } catch (Exception ignore) {
            return new DcConfigMetadata(new JSONObject());
        }
    }

    /** Enabled collectors honoring JSON `enabled` only. */
    public Set<String> enabledCollectors() {
        return enabledCollectors(Collections.emptyMap());
    }

    /** Enabled collectors honoring JSON `enabled` and optional overrides (name:true/false). */
    public Set<String> enabledCollectors(Map<String, Boolean> overrides) {
        Set<String> out = new LinkedHashSet<>();
        for (String name : root.keySet()) {
            JSONObject obj = root.optJSONObject(name);
            // Non-object values are skipped even when an override names them.
            if (obj == null) continue;

            boolean jsonEnabled = obj.optBoolean("enabled", true);
            // An override beats the JSON flag in either direction; for example,
            // {a:{enabled:false}, b:{}} with overrides {a:true} gives {a, b}, since b defaults to
            // enabled.
            boolean effective = overrides.containsKey(name) ? overrides.get(name) : jsonEnabled;
            if (effective) out.add(name);
        }
        return out;
    }

    /** Parse CSV like "snapmirror:false,cifs_vserver_nfs:true". */
    public static Map<String, Boolean> parseEnabledOverrides(String overrideStr) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        if (overrideStr == null || overrideStr.trim().isEmpty()) return map;
        for (String entry : overrideStr.split(",")) {
            String trimmed = entry.trim();
            int colonIdx = trimmed.indexOf(':');
            // Entries with no colon, a leading colon or a trailing colon are dropped; the split is
            // at the first colon, so "a:b:c" reads value "b:c", which the check below rejects.
            if (colonIdx <= 0 || colonIdx >= trimmed.length() - 1) continue;
            String moduleName = trimmed.substring(0, colonIdx).trim();
            String value = trimmed.substring(colonIdx + 1).trim().toLowerCase();
            // Values are case-insensitive and anything else is ignored, so "x:TRUE, y:maybe" gives
            // {x=true}; a repeated name keeps its last value.
            if ("true".equals(value) || "false".equals(value)) {
                map.put(moduleName, Boolean.parseBoolean(value));
            }
        }
        return map;
    }

    public Set<String> datapoints(String collector) {
        // Elements become text through String.valueOf and duplicates collapse.
        return toSet(array(collector, "datapoints"));
    }

    public Set<String> inventoryData(String collector) {
        return toSet(array(collector, "inventory_data"));
    }

    /** graph_metrics as graph name -> metric list (values preserve order). */
    public Map<String, List<String>> graphMetrics(String collector) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        JSONObject gm = object(collector, "graph_metrics");
        for (String graph : gm.keySet()) {
            out.put(graph, toList(gm.optJSONArray(graph)));
        }
        return out;
    }

    /** key_mappings as flattened map preserving insertion order. */
    public Map<String, String> keyMappings(String collector) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject km = object(collector, "key_mappings");
        for (String k : km.keySet()) {
            // A JSON null value falls back to the key itself.
            out.put(k, km.optString(k, k));
        }
        return out;
    }

    public String s247Keyname(String collector) {
        return object(collector).optString("s247_keyname", "");
    }
    
    public String s247Uid(String collector) {
        // The uid and display-name fields both default to the text "key" when absent, while
        // s247_keyname and merge_key default to an empty string.
        return object(collector).optString("s247_uid", "key");
    }
    
    public String s247DisplayName(String collector) {
        return object(collector).optString("s247_display_name", "key");
    }

    public String mergeKey(String collector) {
        return object(collector).optString("merge_key", "");
    }

    public boolean dcOutputEnabled(String collector) {
        // Reads the same enabled flag as enabledCollectors but ignores overrides, and returns true
        // for an unknown collector.
        return object(collector).optBoolean("enabled", true);
    }

    public boolean isDerive(String collector, String datapoint) {
        // A datapoint with no counter type counts as gauge, so only an exact lowercase "derive"
        // returns true.
        return "derive".equals(object(collector, "counter_types").optString(datapoint, "gauge"));
    }

    public Set<String> deriveCounters(String collector) {
        JSONObject ct = object(collector, "counter_types");
        Set<String> out = new LinkedHashSet<>();
        for (String k : ct.keySet()) {
            if ("derive".equals(ct.optString(k))) out.add(k);
        }
        return out;
    }

    public Set<String> allCollectorNames() {
        return root.keySet();
    }

    /** Build bucket -> collectors mapping in a single pass. */
    public Map<String, Set<String>> bucketToCollectors() {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (String name : root.keySet()) {
            String bucket = s247Keyname(name);
            // Collectors with an empty s247_keyname, including unknown or non-object entries, are
            // left out; enabled state is not checked, so disabled collectors are grouped too.
            // Example: a and b with keyname vol and c with none gives {vol=[a, b]}.
            if (!bucket.isEmpty()) {
                map.computeIfAbsent(bucket, k -> new LinkedHashSet<>()).add(name);
            }
        }
        return map;
    }

    public Set<String> deriveCountersForBucket(String bucket) {
        Set<String> result = new LinkedHashSet<>();
        // The whole bucket map is rebuilt on every call; an unknown bucket yields an empty set,
        // and counters shared by several collectors appear once.
        Map<String, Set<String>> b2c = bucketToCollectors();
        Set<String> collectors = b2c.get(bucket);
        if (collectors != null) {
            for (String c : collectors) {
                result.addAll(deriveCounters(c));
            }
        }
        return result;
    }

    public JSONObject object(String collector) {
        JSONObject obj = root.optJSONObject(collector);
        return obj != null ? obj : new JSONObject();
    }

    public boolean hasCollector(String collector) {
        return root.has(collector);
    }

    public int entryCount() {
        return root.length();
    }

    private JSONObject object(String collector, String key) {
        JSONObject obj = object(collector).optJSONObject(key);
        return obj != null ? obj : new JSONObject();
    }

    private JSONArray array(String collector, String key) {
        JSONArray arr = object(collector).optJSONArray(key);
        return arr != null ? arr : new JSONArray();
    }

    private static Set<String> toSet(JSONArray arr) { return new LinkedHashSet<>(toList(arr)); }

    private static List<String> toList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) out.add(String.valueOf(arr.opt(i)));
        return out;
    }
}
