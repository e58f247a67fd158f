/*
 * Collects LUN inventory and performance counters from a ZAPI cluster and writes them into the
 * output JSON, keyed by each LUN's uuid with colons replaced. runCollection first pages through
 * lun-get-iter. For each LUN it emits status, size and auto.lun properties, and records the uuid
 * and numeric sizes in local state. It then requests perf-object-get-instances for those uuids in
 * batches of 50, emits every returned counter, and derives storage_utilization from the phase-one
 * sizes, so the inventory pass must finish first. postDerive runs separately over an already-built
 * entity array and adds per-operation latency values.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LUNs collector. Two-phase: inventory via {@code lun-get-iter}, then perf
 * counters fetched by instance-uuids in batches of 50.
 *
 * <p>Inventory {@code size} and {@code size_used} feed the
 * {@code storage_utilization} derivation. Latency counters are rounded to
 * two decimals; other counters are emitted as returned.
 */
public final class LUNsCollector extends AbstractPaginatingCollector {

    /**
     * Counters in this set are rounded to two decimals before being emitted and stored; every name
     * here is also requested in LUN_PERF_COUNTERS.
     */
    private static final Set<String> LATENCY_COUNTERS = Set.of(
            "avg_ctran_latency", "avg_latency", "avg_other_latency",
            "avg_read_latency", "avg_write_latency", "avg_xcopy_latency", "wait_latency_avg");

    /**
     * Numeric code for the online flag; any value not listed, including a missing one, is emitted
     * as an empty string by the lookups in runCollection.
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Numeric codes for the LUN state field, for example offline becomes 1; any other state
     * becomes an empty string.
     */
    private static final Map<String, String> STATE_MAP = Map.of(
            "online", "0", "offline", "1", "foreign_lun_error", "2",
            "nvfail", "3", "space_error", "4");

    /**
     * Sent verbatim as the counters parameter of each perf request, so only these counters are
     * asked for per instance.
     */
    private static final String LUN_PERF_COUNTERS =
            "avg_ctran_latency,avg_latency,avg_other_latency,avg_read_latency,avg_write_latency," +
            "avg_xcopy_latency,ds_queue_len,other_ops,pending_tasks,read_data,read_ops,read_ops_sent," +
            "total_data,total_ops,wafl_read_errors,wafl_write_errors,wait_latency_avg,work_count," +
            "write_data,write_ops,write_ops_sent";

    @Override
    public String name() {
        return "NetAppLUNs";
    }

    /**
     * Builds the output key by replacing every colon with an underscore, for example ab:cd becomes
     * ab_cd; a null uuid yields an empty string.
     */
    private static String wildvalue(String uuid) {
        return uuid != null ? uuid.replace(":", "_") : "";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Uuids in inventory order; these drive the perf batches in the second phase.
        List<String> instanceUuids = new ArrayList<>();
        // Keyed by the raw uuid rather than the colon-free key. The inventory pass fills size and
        // size_used here, and the perf pass adds counters and reads the sizes back for
        // storage_utilization.
        Map<String, Map<String, Double>> lunValues = new LinkedHashMap<>();

        iteratePages(client, "lun-get-iter", attrsList -> {
            for (Element lun : ZapiXmlHelper.getChildren(attrsList, "lun-info")) {
                // A failure on one LUN is logged and the loop moves on, so one malformed entry
                // does not drop the rest of the page.
                try {
                    String lunUuid = ZapiXmlHelper.getChildText(lun, "uuid");
                    // LUNs without a uuid are skipped entirely: they get no key and are never
                    // queried for performance counters.
                    if (lunUuid == null || lunUuid.isEmpty()) continue;
                    instanceUuids.add(lunUuid);

                    String lunKey = wildvalue(lunUuid);
                    String online = ZapiXmlHelper.getChildText(lun, "online");
                    String state = ZapiXmlHelper.getChildText(lun, "state");
                    String sizeStr = ZapiXmlHelper.getChildText(lun, "size");
                    String sizeUsedStr = ZapiXmlHelper.getChildText(lun, "size-used");

                    // Map.of maps reject null keys, so a missing field is looked up as the empty
                    // string, which is not in the map and yields an empty value.
                    CollectorLineParser.put(outJson, lunKey, "online_status",
                            BOOLEAN_MAP.getOrDefault(online != null ? online : "", ""));
                    CollectorLineParser.put(outJson, lunKey, "state",
                            STATE_MAP.getOrDefault(state != null ? state : "", ""));
                    CollectorLineParser.put(outJson, lunKey, "size", sizeStr);
                    CollectorLineParser.put(outJson, lunKey, "size_used", sizeUsedStr);

                    // creation-timestamp → MM/dd/yyyy HH:mm:ss; "" if missing/invalid.
                    String creationTs = ZapiXmlHelper.getChildText(lun, "creation-timestamp");
                    String creationDate = "";
                    if (creationTs != null && !creationTs.isEmpty()) {
                        try {
                            // The timestamp is parsed as whole seconds and scaled to the
                            // milliseconds Date expects; SimpleDateFormat formats it in the JVM
                            // default time zone.
                            long ts = Long.parseLong(creationTs) * 1000L;
                            creationDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(ts));
                        } catch (NumberFormatException ignore) {
                            // leave ""
                        }
                    }

                    CollectorLineParser.put(outJson, lunKey, "auto.lun.path", n(ZapiXmlHelper.getChildText(lun, "path")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.volume", n(ZapiXmlHelper.getChildText(lun, "volume")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.vserver", n(ZapiXmlHelper.getChildText(lun, "vserver")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.serial_number", n(ZapiXmlHelper.getChildText(lun, "serial-number")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.multiprotocol", n(ZapiXmlHelper.getChildText(lun, "multiprotocol-type")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.class", n(ZapiXmlHelper.getChildText(lun, "class")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.node", n(ZapiXmlHelper.getChildText(lun, "node")));
                    CollectorLineParser.put(outJson, lunKey, "auto.lun.creation_date", creationDate);

                    // Sizes are stored as doubles, with 0.0 as the fallback for a missing or
                    // unparsable value, which printLUNDerived treats as no size.
                    Map<String, Double> lunVals = lunValues.computeIfAbsent(lunUuid, k -> new LinkedHashMap<>());
                    lunVals.put("size", parseDouble(sizeStr, 0.0));
                    lunVals.put("size_used", parseDouble(sizeUsedStr, 0.0));
                } catch (Exception e) {
                    LOG.warning("LUN inventory entry: " + e.getMessage());
                }
            }
        });

        // With no uuids there is nothing to query, so no perf request is sent and no
        // storage_utilization is emitted.
        if (instanceUuids.isEmpty()) return;

        // Uuids go out in groups of at most 50; for 120 uuids the batches cover indexes 0-49,
        // 50-99 and 100-119.
        int chunk = 50;
        for (int i = 0; i < instanceUuids.size(); i += chunk) {
            int end = Math.min(i + chunk, instanceUuids.size());
            // subList is a view over instanceUuids, which is no longer modified after the
            // inventory pass, so the view stays valid.
            List<String> batch = instanceUuids.subList(i, end);

            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "lun");
            perfParams.put("instance-uuids", String.join(",", batch));
            perfParams.put("counters", LUN_PERF_COUNTERS);

            // An exception from invoke or parse is not caught here, so it ends the whole
            // collection, including any remaining batches.
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write("NetAppLUNs", "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            // Falls back to the document root when the response has no results element, so
            // instances are found in either layout.
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            // A batch whose response has no instances element contributes nothing, and the next
            // batch is tried.
            if (instances == null) continue;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                    // An instance without a uuid falls back to its name, which then serves as both
                    // the map key and the output key.
                    if (uuid == null || uuid.isEmpty()) uuid = ZapiXmlHelper.getChildText(inst, "name");
                    String instanceKey = wildvalue(uuid);
                    // computeIfAbsent creates an empty map when the key was not seen in inventory;
                    // storage_utilization is then computed with size 0 and comes out 0.
                    Map<String, Double> instanceVals = lunValues.computeIfAbsent(uuid, k -> new LinkedHashMap<>());

                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");

                            // An empty latency value falls through to the else branch, which emits
                            // an empty string and stores 0.0.
                            if (LATENCY_COUNTERS.contains(cname) && value != null && !value.isEmpty()) {
                                double us = TimeUtil.round2(parseDouble(value, 0.0));
                                CollectorLineParser.put(outJson, instanceKey, cname, String.valueOf(us));
                                instanceVals.put(cname, us);
                            } else {
                                CollectorLineParser.put(outJson, instanceKey, cname, value != null ? value : "");
                                instanceVals.put(cname, parseDouble(value, 0.0));
                            }
                        }
                    }

                    // Runs after all counters for the instance are stored, though only the
                    // inventory size and size_used feed it.
                    printLUNDerived(instanceKey, instanceVals, outJson);
                } catch (Exception e) {
                    LOG.warning("LUN perf metrics: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Utilization is size_used over size as a percentage: size 1000 and size_used 250 give 25.0,
     * and size 0 gives 0 instead of dividing by zero.
     */
    private static void printLUNDerived(String wildvalue, Map<String, Double> v, JSONObject outJson) {
        double size = v.getOrDefault("size", 0.0);
        double sizeUsed = v.getOrDefault("size_used", 0.0);
        double storageUtil = (size == 0) ? 0 : (sizeUsed / size) * 100;
        CollectorLineParser.put(outJson, wildvalue, "storage_utilization", fmt(storageUtil));
    }

    /**
     * Derives per-operation latencies: each latency counter divided by its
     * matching operation count (total_ops for avg, ctran and xcopy latencies).
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        JSONArray entities = hostObj.optJSONArray(bucket);
        // A missing bucket means there are no entities of this kind, so nothing is derived.
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;
            // The first-poll flag is taken from total_ops alone and applied to all six derived
            // values.
            boolean fp = isFirstPoll(entity, "total_ops");
            double totalOps = parseRate(entity, "total_ops");
            double readOps = parseRate(entity, "read_ops");
            double writeOps = parseRate(entity, "write_ops");
            double otherOps = parseRate(entity, "other_ops");
            double avgLat = parseRate(entity, "avg_latency");
            double readLat = parseRate(entity, "avg_read_latency");
            double writeLat = parseRate(entity, "avg_write_latency");
            double otherLat = parseRate(entity, "avg_other_latency");
            double ctranLat = parseRate(entity, "avg_ctran_latency");
            double xcopyLat = parseRate(entity, "avg_xcopy_latency");

            // Each latency is paired with its own operation count; ctran and xcopy have no op
            // count in LUN_PERF_COUNTERS, so they are divided by total_ops.
            String avgPO = fmtPerOp(avgLat, totalOps, fp);
            String readPO = fmtPerOp(readLat, readOps, fp);
            String writePO = fmtPerOp(writeLat, writeOps, fp);
            String otherPO = fmtPerOp(otherLat, otherOps, fp);
            String ctranPO = fmtPerOp(ctranLat, totalOps, fp);
            String xcopyPO = fmtPerOp(xcopyLat, totalOps, fp);

            // Each value is written under its plain name and then passed to putMs under the same
            // name.
            entity.put("avg_latency_per_operation", avgPO);
            entity.put("avg_read_latency_per_operation", readPO);
            entity.put("avg_write_latency_per_operation", writePO);
            entity.put("avg_other_latency_per_operation", otherPO);
            entity.put("avg_ctran_latency_per_operation", ctranPO);
            entity.put("avg_xcopy_latency_per_operation", xcopyPO);

            putMs(entity, "avg_latency_per_operation", avgPO);
            putMs(entity, "avg_read_latency_per_operation", readPO);
            putMs(entity, "avg_write_latency_per_operation", writePO);
            putMs(entity, "avg_other_latency_per_operation", otherPO);
            putMs(entity, "avg_ctran_latency_per_operation", ctranPO);
            putMs(entity, "avg_xcopy_latency_per_operation", xcopyPO);
        }
    }
}
