/*
 * Collects the counters of system:constituent performance instances by paging through instance
 * UUIDs and fetching each page's instances in one perf-object-get-instances call. Each counter is
 * written under the instance's UUID key, with KB counters scaled to bytes. Inventory counters are
 * held back and written last under an auto.global_perf. prefix, and an uptime_minutes value is
 * added for each instance. postDerive is a separate static step that runs on an already assembled
 * host object. It turns latency, ops and CPU counters into averages and percentages, and leaves
 * them empty when the entity is on its first poll.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Counters of the system:constituent perf instances, with derived latency and CPU values.
 */
public final class GlobalPerformanceCollector extends AbstractPaginatingCollector {

    /**
     * Counters reported in KB; runCollection multiplies their integer values by 1024 before
     * writing them.
     */
    private static final Set<String> COUNTERS_KB_TO_BYTES = Set.of(
            "disk_data_read", "disk_data_written",
            "fcp_data_recv", "fcp_data_sent",
            "hdd_data_read", "hdd_data_written",
            "iscsi_data_recv", "iscsi_data_sent",
            "net_data_recv", "net_data_sent",
            "partner_data_recv", "partner_data_sent",
            "ssd_data_read", "ssd_data_written",
            "sys_read_data", "sys_total_data", "sys_write_data",
            "tape_data_read", "tape_data_written"
    );

    /**
     * Identity counters that are not metrics. They skip numeric parsing and are written after all
     * other counters with an auto.global_perf. prefix.
     */
    private static final Set<String> INVENTORY_COUNTERS = Set.of(
            "instance_name", "instance_uuid", "node_name", "node_uuid"
    );

    /** Latency counter names. */
    private static final List<String> LATENCY_KEYS = List.of(
            "read_latency", "write_latency", "other_latency", "total_latency");

    /** Maps ops counter names to their corresponding latency counter names. */
    private static final Map<String, String> OPS_TO_LATENCY = Map.of(
            "read_ops", "read_latency",
            "write_ops", "write_latency",
            "other_ops", "other_latency",
            "total_ops", "total_latency");

    @Override
    public String name() {
        return "NetAppGlobalPerformance";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // An empty tag means the first request carries no tag parameter; later pages send the tag
        // returned by the previous list response.
        String tag = "";
        // Paging stops at maxPages() even if the server still returns a next tag.
        for (int page = 0; page < maxPages(); page++) {
            Map<String, String> listParams = new HashMap<>();
            listParams.put("objectname", "system:constituent");
            listParams.put("max-records", String.valueOf(maxRecords()));
            if (tag != null && !tag.isEmpty()) {
                listParams.put("tag", tag);
            }
            String listXml = client.invoke("perf-object-instance-list-info-iter", listParams);
            RawResponseWriter.write(name(), "perf-object-instance-list-info-iter", listXml);
            Document listDoc = ZapiXmlHelper.parse(listXml);
            // A response without a results element is read from the document root instead.
            Element results = ZapiXmlHelper.getFirstChild(listDoc.getDocumentElement(), "results");
            if (results == null) {
                results = listDoc.getDocumentElement();
            }
            Element attrsList = ZapiXmlHelper.getFirstChild(results, "attributes-list");

            List<String> uuids = new ArrayList<>();
            if (attrsList != null) {
                for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                    try {
                        String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                        // Blank or missing UUIDs are dropped so they never reach the
                        // instance-uuids parameter.
                        if (uuid != null && !uuid.isEmpty()) {
                            uuids.add(uuid);
                        }
                    } catch (Exception e) {
                        LOG.warning("Global perf UUID: " + e.getMessage());
                    }
                }
            }

            // A page with no UUIDs skips the perf request but still follows the next tag, so an
            // empty page ends paging only when it is also the last page.
            if (uuids.isEmpty()) {
                tag = ZapiXmlHelper.getNextTag(listDoc);
                if (tag == null || tag.isEmpty()) {
                    break;
                }
                continue;
            }

            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("objectname", "system:constituent");
            // One perf request per page carries all of that page's UUIDs, comma-separated.
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            if (perfResults == null) {
                perfResults = perfDoc.getDocumentElement();
            }
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");

            if (instances != null) {
                for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                    try {
                        String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                        String instanceKey = (uuid != null ? uuid : "").replace(":", "_");
                        Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                        Map<String, Long> latencyValues = new HashMap<>();
                        Map<String, Long> opsValues = new HashMap<>();
                        Map<String, Double> allValues = new HashMap<>();
                        Map<String, String> inventory = new LinkedHashMap<>();

                        if (counters != null) {
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                String name = ZapiXmlHelper.getChildText(c, "name");
                                String raw = ZapiXmlHelper.getChildText(c, "value");
                                // Inventory counters are buffered in insertion order and emitted
                                // after the loop, so they follow the metric counters of the same
                                // instance.
                                if (INVENTORY_COUNTERS.contains(name)) {
                                    inventory.put("auto.global_perf." + name, raw != null ? raw : "");
                                    continue;
                                }
                                // Parse raw value for numeric tracking
                                long rawLong = 0;
                                // Only plain integers parse. A decimal such as "12.5" or a
                                // non-numeric value leaves rawLong at 0, and that 0 is what the
                                // derived values see.
                                if (raw != null && !raw.isEmpty()) {
                                    try {
                                        rawLong = Long.parseLong(raw.trim());
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                                allValues.put(name, (double) rawLong);
                                if (LATENCY_KEYS.contains(name)) {
                                    latencyValues.put(name, rawLong);
                                } else if (OPS_TO_LATENCY.containsKey(name)) {
                                    opsValues.put(name, rawLong);
                                }

                                // Output the counter, KB counters converted to bytes
                                String value = raw != null ? raw : "";
                                // For KB counters the integer is scaled, e.g. "4" is written as
                                // the number 4096. A value that does not parse as an integer is
                                // written unchanged as text, and all other counters are written as
                                // their raw string.
                                if (COUNTERS_KB_TO_BYTES.contains(name) && raw != null && !raw.isEmpty()) {
                                    try {
                                        long v = Long.parseLong(raw.trim());
                                        CollectorLineParser.put(outJson, instanceKey, name, v * 1024L);
                                    } catch (NumberFormatException e) {
                                        CollectorLineParser.put(outJson, instanceKey, name, value);
                                    }
                                } else {
                                    CollectorLineParser.put(outJson, instanceKey, name, value);
                                }
                            }
                        }

                        for (Map.Entry<String, String> entry : inventory.entrySet()) {
                            CollectorLineParser.put(outJson, instanceKey, entry.getKey(), entry.getValue());
                        }

                        // Derived values are computed from the numeric map only after every
                        // counter of the instance has been read.
                        printGlobalPerfDerived(instanceKey, allValues, outJson);
                    } catch (Exception e) {
                        LOG.warning("Global perf metrics: " + e.getMessage());
                    }
                }
            }

            tag = ZapiXmlHelper.getNextTag(listDoc);
            if (tag == null || tag.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Divides the uptime counter by 60 and writes the result as minutes, e.g. 3600 gives 60. An
     * instance without an uptime counter gets 0.
     */
    private void printGlobalPerfDerived(String instanceKey, Map<String, Double> v, JSONObject outJson) {
        double uptime = v.getOrDefault("uptime", 0.0);
        double uptimeMinutes = uptime / 60.0;
        CollectorLineParser.put(outJson, instanceKey, "uptime_minutes", fmt(uptimeMinutes));
    }

    /**
     * Derives per-op average latencies ({@code <type>_latency / <type>_ops}), microsecond latencies
     * and busy percentages; left empty on the first poll.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // A host object without the bucket array is left untouched, and non-object elements inside
        // the array are skipped.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) {
            return;
        }
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) {
                continue;
            }

            // First-poll status is judged from read_ops alone and applied to every derived value
            // of this entity.
            boolean fp = isFirstPoll(entity, "read_ops");
            double readLat = parseRate(entity, "read_latency");
            double readOps = parseRate(entity, "read_ops");
            double writeLat = parseRate(entity, "write_latency");
            double writeOps = parseRate(entity, "write_ops");
            double otherLat = parseRate(entity, "other_latency");
            double otherOps = parseRate(entity, "other_ops");
            double totalLat = parseRate(entity, "total_latency");
            double totalOps = parseRate(entity, "total_ops");

            // Avg latencies: latency / ops
            String avgReadLat = fmtPerOp(readLat, readOps, fp);
            String avgWriteLat = fmtPerOp(writeLat, writeOps, fp);
            String avgOtherLat = fmtPerOp(otherLat, otherOps, fp);
            String avgTotalLat = fmtPerOp(totalLat, totalOps, fp);

            entity.put("avg_read_latency", avgReadLat);
            entity.put("avg_write_latency", avgWriteLat);
            entity.put("avg_other_latency", avgOtherLat);
            entity.put("avg_total_latency", avgTotalLat);
            putMs(entity, "avg_read_latency", avgReadLat);
            putMs(entity, "avg_write_latency", avgWriteLat);
            putMs(entity, "avg_other_latency", avgOtherLat);
            putMs(entity, "avg_total_latency", avgTotalLat);

            // Latencies in microseconds, no conversion
            String readUsVal = fp ? "" : fmt(readLat);
            String writeUsVal = fp ? "" : fmt(writeLat);
            String otherUsVal = fp ? "" : fmt(otherLat);
            String totalUsVal = fp ? "" : fmt(totalLat);
            entity.put("read_latency_us", readUsVal);
            entity.put("write_latency_us", writeUsVal);
            entity.put("other_latency_us", otherUsVal);
            entity.put("total_latency_us", totalUsVal);
            putMs(entity, "read_latency_us", readUsVal);
            putMs(entity, "write_latency_us", writeUsVal);
            putMs(entity, "other_latency_us", otherUsVal);
            putMs(entity, "total_latency_us", totalUsVal);

            // Average read-write latency
            if (fp) {
                entity.put("avg_rw_latency", "");
                putMs(entity, "avg_rw_latency", "");
            } else {
                String rwVal = fmt(TimeUtil.round2((readLat + writeLat) / 2.0));
                entity.put("avg_rw_latency", rwVal);
                putMs(entity, "avg_rw_latency", rwVal);
            }

            // Processor busy percent (raw value / 10000)
            double avgProcBusy = parseRate(entity, "avg_processor_busy");
            // The raw busy value is divided by 10000 and rounded to two places, e.g. 456789 gives
            // 45.68.
            double avgProcBusyPct = fp ? 0.0 : TimeUtil.round2(avgProcBusy / 10000.0);
            entity.put("avg_processor_busy_percent", fp ? "" : fmt(avgProcBusyPct));

            // CPU busy percent
            double cpuBusy = parseRate(entity, "cpu_busy");
            double cpuElapsed = parseRate(entity, "cpu_elapsed_time");
            // CPU busy is cpu_busy over cpu_elapsed_time as a percentage, e.g. 25 over 100 gives
            // 25.0. A zero elapsed time yields 0.0 instead of dividing by zero, and the first poll
            // writes an empty string.
            double cpuBusyPct = (!fp && cpuElapsed != 0) ? TimeUtil.round2((cpuBusy / cpuElapsed) * 100.0) : 0.0;
            entity.put("cpu_busy_percent", fp ? "" : fmt(cpuBusyPct));
        }
    }
}
