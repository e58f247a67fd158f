/*
 * Collects RAID perf counters in one pass. It discovers raid instance uuids, fetches all of them
 * in a single perf-object-get-instances call, and writes each counter under the instance uuid with
 * colons replaced by underscores. Hyphens in counter names become underscores. The four inventory
 * counters go to auto.raid.* fields, the four listed latency counters are run through
 * TimeUtil.round2, and any other counter is written as its raw text. The static postDerive runs
 * separately over a bucket of already-collected entities and adds per-operation latency fields for
 * plain and SSD reads.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RAID perf-counter passthrough.
 * <ul>
 *   <li>Discovery: {@code objectname=raid}; uuid is the wildvalue key.</li>
 *   <li>Whatever counters the response carries are passed through.</li>
 *   <li>Latency counters are stored rounded via {@link TimeUtil#round2}. Post-derive produces
 *       per-op metrics.</li>
 *   <li>{@code instance_name, instance_uuid, node_name, node_uuid} are inventory
 *       passthroughs, not metrics.</li>
 * </ul>
 */
public final class RAIDCollector extends AbstractPaginatingCollector {

    /**
     * These are counter names, after hyphen replacement, whose parsed value goes through
     * TimeUtil.round2 before being written.
     */
    private static final Set<String> LATENCY_DIVIDE_1000 = Set.of(
            "raid_ec_read_latency",
            "raid_read_latency",
            "raid_ssd_read_latency",
            "raid_tetris_latency"
    );

    /** Inventory passthroughs — surfaced as {@code auto.raid.*}. */
    private static final Set<String> INVENTORY_COUNTERS = Set.of(
            "instance_name", "instance_uuid", "node_name", "node_uuid"
    );

    @Override public String name() { return "NetAppRAID"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        List<String> uuids = PerfInstanceListHelper
                .collectInstanceUuids(client, "raid", name());
        // If no instances are discovered, there is no perf request and no output.
        if (uuids.isEmpty()) return;

        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "raid");
        perfParams.put("instance-uuids", String.join(",", uuids));
        // All uuids go into one request; unlike the paging collectors, there is no per-page
        // batching.
        String xml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write(name(), "perf-object-get-instances", xml);

        Document doc = ZapiXmlHelper.parse(xml);
        Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
        if (results == null) results = doc.getDocumentElement();
        Element instances = ZapiXmlHelper.getFirstChild(results, "instances");
        if (instances == null) return;

        for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
            try {
                String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                // A missing uuid yields the key "" rather than skipping the instance.
                String wildvalue = (uuid == null ? "" : uuid).replace(":", "_");
                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                Map<String, Double> vals = new LinkedHashMap<>();
                Map<String, String> inventory = new LinkedHashMap<>();
                if (counters != null) {
                    for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                        // Hyphens are replaced before any set lookup, so "raid-read-latency"
                        // matches "raid_read_latency".
                        String cname = ZapiXmlHelper.getChildText(c, "name").replace("-", "_");
                        String valueStr = ZapiXmlHelper.getChildText(c, "value");
                        // Inventory counters are buffered and written after all of the instance's
                        // metrics, and they are never parsed as numbers.
                        if (INVENTORY_COUNTERS.contains(cname)) {
                            inventory.put("auto.raid." + cname, valueStr != null ? valueStr : "");
                            continue;
                        }
                        String value = valueStr;
                        long rawLong = 0L;
                        // Values that are missing, empty or not whole numbers parse as 0. For
                        // example, "12.5" and "" both give 0.
                        if (valueStr != null && !valueStr.isEmpty()) {
                            try { rawLong = Long.parseLong(valueStr.trim()); }
                            catch (NumberFormatException ignore) {}
                        }
                        // Only latency counters have their written text replaced, by the round2
                        // result of the parsed long. Other counters keep their original text, so a
                        // non-numeric value is still written as it came.
                        if (LATENCY_DIVIDE_1000.contains(cname)) {
                            double us = TimeUtil.round2(rawLong);
                            value = String.valueOf(us);
                            vals.put(cname, us);
                        } else {
                            vals.put(cname, (double) rawLong);
                        }
                        CollectorLineParser.put(outJson, wildvalue, cname, value);
                    }
                }
                for (Map.Entry<String, String> e : inventory.entrySet()) {
                    CollectorLineParser.put(outJson, wildvalue, e.getKey(),
                            e.getValue() != null ? e.getValue() : "");
                }
            } catch (Exception e) {
                // An exception drops only this instance's remaining counters and its buffered
                // inventory.
                LOG.warning("RAID entry parsing: " + e.getMessage());
            }
        }
    }

    /** Override hook surfacing per-op latencies (raid_read + raid_ssd_read). */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // A missing bucket array returns with nothing changed, and non-object entries are skipped.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;
            // First-poll state is judged from raid_read_ops alone and is passed to both
            // per-operation calculations.
            boolean fp = isFirstPoll(entity, "raid_read_ops");
            double raidReadLat = parseRate(entity, "raid_read_latency");
            double raidReadOps = parseRate(entity, "raid_read_ops");
            double raidSsdReadLat = parseRate(entity, "raid_ssd_read_latency");
            double raidSsdReadOps = parseRate(entity, "raid_ssd_read_ops");
            // Each per-operation value comes from fmtPerOp, using the latency and ops values read
            // through parseRate.
            String raidReadPO = fmtPerOp(raidReadLat, raidReadOps, fp);
            String raidSsdPO = fmtPerOp(raidSsdReadLat, raidSsdReadOps, fp);
            // Each per-operation string is stored under its plain name and then handed to putMs
            // under that same name.
            entity.put("raid_read_latency_per_operation", raidReadPO);
            entity.put("raid_ssd_read_latency_per_operation", raidSsdPO);
            putMs(entity, "raid_read_latency_per_operation", raidReadPO);
            putMs(entity, "raid_ssd_read_latency_per_operation", raidSsdPO);
        }
    }
}
