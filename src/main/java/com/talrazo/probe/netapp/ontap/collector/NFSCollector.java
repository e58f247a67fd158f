/*
 * Collects NFS performance counters for the nfsv3 and nfsv4 perf objects, keyed by each instance's
 * name. Each object gets one perf-object-get-instances request listing every instance uuid
 * returned by PerfInstanceListHelper. For each instance, identity counters are held back and
 * emitted last with an auto.nfs. prefix, latency counters are rounded, and other counters are
 * emitted unchanged. other_ops is derived from counts summed during the same scan, and postDerive
 * later adds a read/write latency average to an already-built entity array.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NFS collector. Two PerfObjects (nfsv3 + nfsv4) fetched per call;
 * latency counters are rounded to two decimals, other counters emitted raw,
 * and other_ops is derived from the summed op counters.
 */
public final class NFSCollector extends AbstractPaginatingCollector {

    /**
     * Identity counters are emitted as auto.nfs. properties rather than metrics; a missing value
     * becomes an empty string.
     */
    private static final java.util.Set<String> INVENTORY_COUNTERS = java.util.Set.of(
            "instance_name", "instance_uuid", "node_name", "node_uuid");
    private static final java.util.Set<String> LATENCY_COUNTERS = java.util.Set.of(
            "read_avg_latency", "write_avg_latency", "avg_latency");

    @Override
    public String name() {
        return "NetAppNFS";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Both objects write into the same outJson, keyed by instance name.
        for (String objectname : java.util.Arrays.asList("nfsv3", "nfsv4")) {
            List<String> uuids = PerfInstanceListHelper.collectInstanceUuids(client, objectname, this.name());
            // An object with no instances is skipped without sending a perf request.
            if (uuids.isEmpty()) continue;

            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", objectname);
            perfParams.put("instance-uuids", String.join(",", uuids));
            String xml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write(this.name(), "perf-object-get-instances", xml);
            Document doc = ZapiXmlHelper.parse(xml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            if (results == null) results = doc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(results, "instances");
            if (instances == null) continue;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String name = ZapiXmlHelper.getChildText(inst, "name");
                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    // Running sums for this instance only; they start again at zero for each
                    // instance.
                    long totalOps = 0, readTotal = 0, writeTotal = 0;
                    Map<String,String> inventory = new LinkedHashMap<>();
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cn = ZapiXmlHelper.getChildText(c, "name");
                            String cv = ZapiXmlHelper.getChildText(c, "value");
                            if (INVENTORY_COUNTERS.contains(cn)) {
                                inventory.put("auto.nfs." + cn, cv != null ? cv : "");
                                continue;
                            }
                            // A latency value that fails to parse is emitted as the raw string
                            // rather than dropped.
                            if (LATENCY_COUNTERS.contains(cn) && cv != null && !cv.isEmpty()) {
                                try {
                                    double us = TimeUtil.round2(Double.parseDouble(cv.trim()));
                                    CollectorLineParser.put(outJson, name, cn, Double.valueOf(us));
                                } catch (NumberFormatException nfe) {
                                    CollectorLineParser.put(outJson, name, cn, cv);
                                }
                            } else {
                                CollectorLineParser.put(outJson, name, cn, cv);
                                try {
                                    // Each counter ending in _ops adds to totalOps, while
                                    // read_total and write_total are taken as is. Values that do
                                    // not parse as a long, including decimals, are emitted but not
                                    // counted, and a null value counts as 0.
                                    long v = Long.parseLong(cv != null ? cv.trim() : "0");
                                    if (cn != null && cn.endsWith("_ops")) totalOps += v;
                                    else if ("read_total".equals(cn)) readTotal = v;
                                    else if ("write_total".equals(cn)) writeTotal = v;
                                } catch (NumberFormatException ignore) { /* skip */ }
                            }
                        }
                    }
                    // Identity properties are emitted after all counters, in the order they
                    // arrived.
                    for (Map.Entry<String,String> e : inventory.entrySet()) {
                        CollectorLineParser.put(outJson, name, e.getKey(), e.getValue());
                    }
                    // other_ops is what remains of the summed op counters after read_total and
                    // write_total, clamped at 0. Sums of 500, 200 and 150 give 150, while 100, 80
                    // and 60 give 0 rather than -40.
                    long otherOps = totalOps - readTotal - writeTotal;
                    CollectorLineParser.put(outJson, name, "other_ops", Long.valueOf(Math.max(otherOps, 0L)));
                } catch (Exception e) {
                    LOG.warning("NFS stats parsing: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Adds {@code avg_rw_latency = round2((read_avg_latency + write_avg_latency) / 2)},
     * a simple average of read and write latencies; blank on the first poll.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;
            // The first-poll flag comes from read_avg_latency only.
            boolean fp = isFirstPoll(entity, "read_avg_latency");
            double readLat = parseRate(entity, "read_avg_latency");
            double writeLat = parseRate(entity, "write_avg_latency");
            if (fp) {
                entity.put("avg_rw_latency", "");
                putMs(entity, "avg_rw_latency", "");
            } else {
                // For example, read and write latencies of 2.4 and 1.0 give 1.7.
                String rwVal = fmt(TimeUtil.round2((readLat + writeLat) / 2.0));
                entity.put("avg_rw_latency", rwVal);
                putMs(entity, "avg_rw_latency", rwVal);
            }
        }
    }
}
