/*
 * Collects WAFL performance counters for every WAFL instance and writes them, plus derived
 * percentages and byte values, into outJson under one id per instance. Instance UUIDs are fetched
 * first, then all instances are requested in a single perf-object-get-instances call whose raw XML
 * is also handed to RawResponseWriter before parsing. Each instance-data element becomes a
 * wildvalue, from which counters are split into inventory text fields and numeric perf values.
 * printWaflDerived then works only from that instance's numeric map. A failure inside one instance
 * is logged and the loop moves on to the next.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WaflCollector extends AbstractPaginatingCollector {

    /** Inventory counters stored separately, excluded from numeric perf keys */
    private static final Set<String> INVENTORY_COUNTERS = Set.of(
        "instance_name", "instance_uuid", "node_name", "node_uuid"
    );

    @Override
    public String name() {
        return "NetAppWafl";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        List<String> uuids = PerfInstanceListHelper.collectInstanceUuids(client, "wafl", name());
        // With no instances found, nothing at all is written for this collector.
        if (uuids.isEmpty()) return;

        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "wafl");
        // All UUIDs go into one comma-joined parameter, so the whole set is fetched with a single
        // request.
        perfParams.put("instance-uuids", String.join(",", uuids));

        String xml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write(name(), "perf-object-get-instances", xml);
        Document doc = ZapiXmlHelper.parse(xml);

        Element root = doc.getDocumentElement();
        Element results = ZapiXmlHelper.getFirstChild(root, "results");
        // Accepts replies where instances sits directly under the root rather than inside a
        // results element.
        if (results == null) results = root;

        Element instances = ZapiXmlHelper.getFirstChild(results, "instances");
        if (instances == null) return;

        for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
            try {
                String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                // A missing uuid yields an empty wildvalue rather than skipping the instance.
                if (uuid == null) uuid = "";
                // Colons become underscores, e.g. "a:b:c" gives the id "a_b_c".
                String wildvalue = uuid.replace(":", "_");

                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                Map<String, Double> v = new LinkedHashMap<>();
                Map<String, String> inventory = new LinkedHashMap<>();

                if (counters != null) {
                    for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                        // Hyphens are mapped to underscores so "buf-load-cnt" matches the
                        // "buf_load_cnt" lookups in printWaflDerived. If getChildText returns null
                        // here, the NullPointerException is caught below and the rest of this
                        // instance is dropped.
                        String name = ZapiXmlHelper.getChildText(c, "name").replace("-", "_");
                        String value = ZapiXmlHelper.getChildText(c, "value");

                        // Inventory counters are held back so they never enter the numeric map
                        // used for derived metrics.
                        if (INVENTORY_COUNTERS.contains(name)) {
                            inventory.put("auto.wafl." + name,
                                value != null ? value : "");
                        } else {
                            CollectorLineParser.put(outJson, wildvalue, name, value);
                            // A value that cannot be parsed is stored as 0.0, so derived metrics
                            // still compute.
                            v.put(name, parseDouble(value, 0.0));
                        }
                    }
                }

                // Emit inventory
                for (var e : inventory.entrySet()) {
                    // Inventory lines are written after all perf counters of the same instance.
                    CollectorLineParser.put(outJson, wildvalue, e.getKey(), e.getValue());
                }

                // ── Derived metrics ──────────────────────────────────
                printWaflDerived(wildvalue, v, outJson);

            } catch (Exception e) {
                // Catching per instance keeps one malformed entry from stopping the remaining
                // instances.
                LOG.warning("WAFL entry parsing: " + e.getMessage());
            }
        }
    }

    /**
     * Each ratio is part / (hit + miss) * 100, and 0 when both counters are absent or zero. For
     * example, buf_load_cnt 90 with buf_miss_cnt 10 gives buf_cache_hit 90 and buf_cache_miss 10.
     */
    private void printWaflDerived(String wildvalue, Map<String, Double> v, JSONObject outJson) {
        // Buffer Cache Hit Ratio
        double bufLoadCnt = v.getOrDefault("buf_load_cnt", 0.0);
        double bufMissCnt = v.getOrDefault("buf_miss_cnt", 0.0);
        double denomBuf = bufLoadCnt + bufMissCnt;
        CollectorLineParser.put(outJson, wildvalue, "buf_cache_hit",
            fmt(denomBuf == 0.0 ? 0.0 : (bufLoadCnt / denomBuf) * 100.0));
        CollectorLineParser.put(outJson, wildvalue, "buf_cache_miss",
            fmt(denomBuf == 0.0 ? 0.0 : (bufMissCnt / denomBuf) * 100.0));

        // Hash Table
        double bufHashHit = v.getOrDefault("buf_hash_hit", 0.0);
        double bufHashMiss = v.getOrDefault("buf_hash_miss", 0.0);
        double denomHash = bufHashHit + bufHashMiss;
        CollectorLineParser.put(outJson, wildvalue, "buf_hash_hit_ratio",
            fmt(denomHash == 0.0 ? 0.0 : (bufHashHit / denomHash) * 100.0));
        CollectorLineParser.put(outJson, wildvalue, "buf_hash_miss_ratio",
            fmt(denomHash == 0.0 ? 0.0 : (bufHashMiss / denomHash) * 100.0));

        // Dir Hash
        double findDirHit = v.getOrDefault("find_dir_hit", 0.0);
        double findDirMiss = v.getOrDefault("find_dir_miss", 0.0);
        double denomFind = findDirHit + findDirMiss;
        CollectorLineParser.put(outJson, wildvalue, "find_dir_hit_ratio",
            fmt(denomFind == 0.0 ? 0.0 : (findDirHit / denomFind) * 100.0));
        CollectorLineParser.put(outJson, wildvalue, "find_dir_miss_ratio",
            fmt(denomFind == 0.0 ? 0.0 : (findDirMiss / denomFind) * 100.0));

        // Inode cache
        double inodeCacheHit = v.getOrDefault("inode_cache_hit", 0.0);
        double inodeCacheMiss = v.getOrDefault("inode_cache_miss", 0.0);
        double denomInode = inodeCacheHit + inodeCacheMiss;
        CollectorLineParser.put(outJson, wildvalue, "inode_cache_hit_ratio",
            fmt(denomInode == 0.0 ? 0.0 : (inodeCacheHit / denomInode) * 100.0));
        CollectorLineParser.put(outJson, wildvalue, "inode_cache_miss_ratio",
            fmt(denomInode == 0.0 ? 0.0 : (inodeCacheMiss / denomInode) * 100.0));

        // Buffer usage
        double waflBufsTotal = v.getOrDefault("wafl_bufs_total", 0.0);
        double waflBufsAvailable = v.getOrDefault("wafl_bufs_available", 0.0);
        double waflBufsDirty = v.getOrDefault("wafl_bufs_dirty", 0.0);
        // Used buffers are total minus available minus dirty, e.g. 1000 - 600 - 100 = 300. A
        // missing total counts as 0, which makes the result negative.
        CollectorLineParser.put(outJson, wildvalue, "wafl_bufs_used",
            fmt(waflBufsTotal - waflBufsAvailable - waflBufsDirty));

        // Memory (MB → Bytes)
        double waflMemoryFree = v.getOrDefault("wafl_memory_free", 0.0);
        double waflMemoryUsed = v.getOrDefault("wafl_memory_used", 0.0);
        // MB values are multiplied by 1048576, so 2 MB becomes 2097152 bytes.
        CollectorLineParser.put(outJson, wildvalue, "wafl_memory_free_bytes",
            fmt(waflMemoryFree * 1024.0 * 1024.0));
        CollectorLineParser.put(outJson, wildvalue, "wafl_memory_used_bytes",
            fmt(waflMemoryUsed * 1024.0 * 1024.0));
        double denomMem = waflMemoryFree + waflMemoryUsed;
        // The utilized percentage is used / (free + used) * 100, e.g. free 300 and used 100 give
        // 25.
        CollectorLineParser.put(outJson, wildvalue, "wafl_memory_utilized",
            fmt(denomMem == 0.0 ? 0.0 : (waflMemoryUsed / denomMem) * 100.0));
    }
}
