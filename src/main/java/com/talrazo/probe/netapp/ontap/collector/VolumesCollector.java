/*
 * Collects volume metrics in two steps that share per-volume state keyed by instance-uuid. First
 * it pages through volume-get-iter, writing inventory, inode, space, state and storage-efficiency
 * fields, and it records each parsed uuid plus the numbers needed later. Next it makes one
 * perf-object-get-instances call limited to those uuids, writes every counter, and derives
 * total_ops, inode utilization and a type-adjusted space percentage from the combined values.
 * postDerive is a separate static pass over one bucket of an already-built host JSON, adding
 * per-operation latency and write-data fields to each entity there.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Volumes — derived {@code total_ops}, {@code inode_utilization},
 * {@code percentage_size_used_dp}.
 *
 * <p>Two paths:
 * <ol>
 *   <li>{@code volume-get-iter} for inventory + identity + state + sis.</li>
 *   <li>{@code perf-object-get-instances} bounded with {@code instance-uuids} from step 1.</li>
 * </ol>
 *
 */
public final class VolumesCollector extends AbstractPaginatingCollector {

    /**
     * Volume states not listed here are written as an empty state.
     */
    private static final Map<String, String> STATES_MAP = Map.of(
            "online",     "0",
            "restricted", "1",
            "offline",    "2",
            "mixed",      "3"
    );
    /**
     * The keys are lowercase because the raw type is lowercased before lookup. "dp" maps to "1",
     * which printVolumeDerived uses to zero percentage_size_used_dp.
     */
    private static final Map<String, String> VOL_TYPE_MAP = Map.of(
            "rw",  "0",
            "dp",  "1",
            "ls",  "2",
            "tmp", "3"
    );

    /**
     * These counters are rounded with TimeUtil.round2 before output; every other counter is
     * written as the text received.
     */
    private static final Set<String> LATENCY_COUNTERS = Set.of(
            "access_latency", "avg_latency", "lookup_latency",
            "nfs_access_latency", "nfs_read_latency", "nfs_write_latency",
            "other_latency", "read_latency", "write_latency"
    );

    /** Counters requested from perf-object-get-instances. */
    private static final String VOLUME_PERF_COUNTERS =
            "access_latency,access_ops,asynchronous_frees,avg_latency,lookup_latency,"
          + "lookup_ops,nfs_access_latency,nfs_access_ops,nfs_read_data,nfs_read_latency,"
          + "nfs_read_ops,nfs_total_ops,nfs_write_data,nfs_write_latency,nfs_write_ops,"
          + "other_latency,other_ops,read_blocks,read_data,read_latency,read_ops,"
          + "write_blocks,write_data,write_latency,write_ops";

    @Override public String name() { return "NetAppVolumes"; }
    /**
     * Page limit that this collector reports to its paging base class for volume-get-iter.
     */
    @Override protected int maxPages() { return 200; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Holds the uuid of each volume that parsed without an exception, in page order. A uuid is
        // added only after all of its fields are written, so a volume that failed partway gets no
        // perf data even though some of its fields remain.
        List<String> instanceUuids = new ArrayList<>();
        // Per-instance numeric values used for the derived fields.
        Map<String, Map<String, Double>> instanceValues = new LinkedHashMap<>();

        // ── Step 1: volume-get-iter for inventory + state + sis.
        iteratePages(client, "volume-get-iter", attrsList -> {
            for (Element volAttr : ZapiXmlHelper.getChildren(attrsList, "volume-attributes")) {
                try {
                    Element idAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-id-attributes");
                    Element inodeAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-inode-attributes");
                    Element spaceAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-space-attributes");
                    Element stateAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-state-attributes");
                    Element sisAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-sis-attributes");
                    // A volume without id attributes has no key to write under, so it is skipped.
                    // The inode, space, state and sis sections are each optional.
                    if (idAttr == null) continue;

                    String instanceUuid = ZapiXmlHelper.getChildText(idAttr, "instance-uuid");
                    // The same map is looked up again by uuid in step 2, which lets the derived
                    // values combine step 1 inventory with step 2 counters.
                    Map<String, Double> vals = instanceValues.computeIfAbsent(instanceUuid,
                            k -> new LinkedHashMap<>());

                    // Inventory fields.
                    String volumeName = ZapiXmlHelper.getChildText(idAttr, "name");
                    String node = ZapiXmlHelper.getChildText(idAttr, "node");
                    Element aggrListElem = ZapiXmlHelper.getFirstChild(idAttr, "aggr-list");
                    List<String> aggrNames = new ArrayList<>();
                    if (aggrListElem != null) {
                        for (Element aggrElem : ZapiXmlHelper.getChildren(aggrListElem, "aggr-name")) {
                            aggrNames.add(ZapiXmlHelper.text(aggrElem));
                        }
                    }
                    // Gives an empty string when the volume lists no aggregates; for example
                    // "aggr1" and "aggr2" become "aggr1,aggr2".
                    String aggrListStr = String.join(",", aggrNames);
                    String containingAggregate = ZapiXmlHelper.getChildText(idAttr, "containing-aggregate-name");
                    String junctionPath = ZapiXmlHelper.getChildText(idAttr, "junction-path");
                    String owningVserver = ZapiXmlHelper.getChildText(idAttr, "owning-vserver-name");
                    String styleExtended = ZapiXmlHelper.getChildText(idAttr, "style-extended");

                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.name", n(volumeName));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.node", n(node));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.aggr_list", n(aggrListStr));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.containing_aggregate_name", n(containingAggregate));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.junction_path", n(junctionPath));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.owning_vserver_name", n(owningVserver));
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.style_extended", n(styleExtended));

                    String volTypeRaw = ZapiXmlHelper.getChildText(idAttr, "type");
                    // Lowercasing lets "DP" and "dp" both map to "1". An unknown or missing type
                    // becomes "".
                    String volType    = VOL_TYPE_MAP.getOrDefault(
                            volTypeRaw != null ? volTypeRaw.toLowerCase() : "", "");
                    // Volume type is written both as an inventory field and as a metric.
                    CollectorLineParser.put(outJson, instanceUuid, "auto.volume.type", volType);
                    CollectorLineParser.put(outJson, instanceUuid, "vol_type", volType);
                    // An empty type is stored as 0, the same value as rw, so the dp check in
                    // printVolumeDerived does not fire for it.
                    vals.put("vol_type", parseDouble(volType.isEmpty() ? "0" : volType, 0));

                    if (inodeAttr != null) {
                        String ft = ZapiXmlHelper.getChildText(inodeAttr, "files-total");
                        String fu = ZapiXmlHelper.getChildText(inodeAttr, "files-used");
                        CollectorLineParser.put(outJson, instanceUuid, "files_total", ft);
                        CollectorLineParser.put(outJson, instanceUuid, "files_used", fu);
                        // Kept for the inode_utilization calculation; a value that cannot be
                        // parsed becomes 0.
                        vals.put("files_total", parseDouble(ft, 0));
                        vals.put("files_used",  parseDouble(fu, 0));
                    }

                    if (spaceAttr != null) {
                        String pctUsed = ZapiXmlHelper.getChildText(spaceAttr, "percentage-size-used");
                        CollectorLineParser.put(outJson, instanceUuid, "filesystem_size",
                                ZapiXmlHelper.getChildText(spaceAttr, "filesystem-size"));
                        CollectorLineParser.put(outJson, instanceUuid, "percentage_size_used", pctUsed);
                        // Of the space fields, only this one is kept numerically, for
                        // percentage_size_used_dp; the others pass through as text.
                        vals.put("percentage_size_used", parseDouble(pctUsed, 0));

                        CollectorLineParser.put(outJson, instanceUuid, "percentage_snapshot_reserve_used",
                                ZapiXmlHelper.getChildText(spaceAttr, "percentage-snapshot-reserve-used"));
                        CollectorLineParser.put(outJson, instanceUuid, "physical_used",
                                ZapiXmlHelper.getChildText(spaceAttr, "physical-used"));
                        CollectorLineParser.put(outJson, instanceUuid, "physical_used_percent",
                                ZapiXmlHelper.getChildText(spaceAttr, "physical-used-percent"));
                        CollectorLineParser.put(outJson, instanceUuid, "size",
                                ZapiXmlHelper.getChildText(spaceAttr, "size"));
                        CollectorLineParser.put(outJson, instanceUuid, "size_available",
                                ZapiXmlHelper.getChildText(spaceAttr, "size-available"));
                        CollectorLineParser.put(outJson, instanceUuid, "size_total",
                                ZapiXmlHelper.getChildText(spaceAttr, "size-total"));
                        CollectorLineParser.put(outJson, instanceUuid, "size_used",
                                ZapiXmlHelper.getChildText(spaceAttr, "size-used"));
                        CollectorLineParser.put(outJson, instanceUuid, "size_used_by_snapshots",
                                ZapiXmlHelper.getChildText(spaceAttr, "size-used-by-snapshots"));
                        CollectorLineParser.put(outJson, instanceUuid, "snapshot_reserve_size",
                                ZapiXmlHelper.getChildText(spaceAttr, "snapshot-reserve-size"));
                    }

                    if (stateAttr != null) {
                        String volState = ZapiXmlHelper.getChildText(stateAttr, "state");
                        CollectorLineParser.put(outJson, instanceUuid, "state",
                                STATES_MAP.getOrDefault(volState, ""));
                    }

                    if (sisAttr != null) {
                        CollectorLineParser.put(outJson, instanceUuid, "compression_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "compression-space-saved"));
                        CollectorLineParser.put(outJson, instanceUuid, "deduplication_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "deduplication-space-saved"));
                        CollectorLineParser.put(outJson, instanceUuid, "deduplication_space_shared",
                                ZapiXmlHelper.getChildText(sisAttr, "deduplication-space-shared"));
                        CollectorLineParser.put(outJson, instanceUuid, "percentage_compression_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "percentage-compression-space-saved"));
                        CollectorLineParser.put(outJson, instanceUuid, "percentage_deduplication_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "percentage-deduplication-space-saved"));
                        CollectorLineParser.put(outJson, instanceUuid, "percentage_total_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "percentage-total-space-saved"));
                        CollectorLineParser.put(outJson, instanceUuid, "total_space_saved",
                                ZapiXmlHelper.getChildText(sisAttr, "total-space-saved"));
                    }
                    instanceUuids.add(instanceUuid);
                } catch (Exception e) {
                    LOG.warning("Volume entry parsing: " + e.getMessage());
                }
            }
        });

        // With no volumes there is nothing to bound the perf request with, so the perf step and
        // all derived fields are skipped.
        if (instanceUuids.isEmpty()) return;

        // ── Step 2: single bounded perf-object-get-instances call.
        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "volume");
        perfParams.put("instance-uuids", String.join(",", instanceUuids));
        perfParams.put("counters", VOLUME_PERF_COUNTERS);
        // One request covers every collected uuid, with no paging. The raw reply is saved before
        // parsing, so it is kept even if parsing fails.
        String perfXml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write("NetAppVolumes", "perf-object-get-instances", perfXml);

        Document perfDoc = ZapiXmlHelper.parse(perfXml);
        Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
        // Falls back to the document root when there is no results wrapper, so instances is
        // searched there instead.
        if (perfResults == null) perfResults = perfDoc.getDocumentElement();
        Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
        // No derived fields are written when the reply has no instances.
        if (instances == null) return;

        for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
            try {
                String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                // Falls back to the instance name when uuid is absent. If that name is not a step
                // 1 uuid, a new empty map is used, and inode and space derivations then see zeros.
                if (uuid == null || uuid.isEmpty()) uuid = ZapiXmlHelper.getChildText(inst, "name");
                Map<String, Double> vals = instanceValues.computeIfAbsent(uuid, k -> new LinkedHashMap<>());

                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                if (counters != null) {
                    for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                        String cname = ZapiXmlHelper.getChildText(c, "name");
                        String value = ZapiXmlHelper.getChildText(c, "value");
                        // Stays 0 for missing or non-integer text such as "12.5". Only the latency
                        // branch uses this parsed long.
                        long rawLong = 0L;
                        if (value != null && !value.isEmpty()) {
                            try { rawLong = Long.parseLong(value.trim()); } catch (NumberFormatException ignore) {}
                        }
                        if (LATENCY_COUNTERS.contains(cname)) {
                            double us = TimeUtil.round2(rawLong);
                            CollectorLineParser.put(outJson, uuid, cname, String.valueOf(us));
                            vals.put(cname, us);
                        } else {
                            // Non-latency counters keep their original text, and parseDouble
                            // supplies the numeric copy used for total_ops.
                            CollectorLineParser.put(outJson, uuid, cname, value);
                            vals.put(cname, parseDouble(value, 0));
                        }
                    }
                }
                // Derived fields are written only for instances present in the perf reply; volumes
                // missing from it get none.
                printVolumeDerived(uuid, vals, outJson);
            } catch (Exception e) {
                LOG.warning("Volume perf entry: " + e.getMessage());
            }
        }
    }

    /** Writes total_ops, inode_utilization and percentage_size_used_dp for one volume. */
    private static void printVolumeDerived(String instanceUuid, Map<String, Double> v, JSONObject outJson) {
        // A counter absent from the map counts as 0.
        double readOps  = v.getOrDefault("read_ops",  0.0);
        double writeOps = v.getOrDefault("write_ops", 0.0);
        double otherOps = v.getOrDefault("other_ops", 0.0);
        // For example, read 10, write 5 and other 2 give total_ops 17.
        double total_ops = readOps + writeOps + otherOps;
        double files_total = v.getOrDefault("files_total", 0.0);
        double files_used  = v.getOrDefault("files_used",  0.0);
        double percentage_size_used = v.getOrDefault("percentage_size_used", 0.0);
        double vol_type = v.getOrDefault("vol_type", 0.0);

        // Derived from the read, write and other ops counters.
        CollectorLineParser.put(outJson, instanceUuid, "total_ops", fmt(total_ops));

        // For example, 250 used of 1000 total gives 25.0. A zero total gives 0 instead of dividing
        // by zero.
        double inode_utilization = (files_total == 0) ? 0.0 : (files_used / files_total) * 100.0;
        // Derived from inodes (absolute values).
        CollectorLineParser.put(outJson, instanceUuid, "inode_utilization", fmt(inode_utilization));

        // A vol_type of 1 is the "dp" code from VOL_TYPE_MAP.
        double percentage_size_used_dp = (vol_type == 1) ? 0.0 : percentage_size_used;
        // Derived from space + type; data-protection volumes report 0.
        CollectorLineParser.put(outJson, instanceUuid, "percentage_size_used_dp", fmt(percentage_size_used_dp));
    }

    /**
     * Walks the entity objects in hostObj's bucket array and adds per-operation latency and
     * write-data fields to each entity in place, reading their stored counters through parseRate.
     * It does nothing when the bucket is missing, and skips any element that is not an object.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;

            // First-poll status is decided from read_ops alone and applies to every field this
            // loop writes for the entity.
            boolean fp = isFirstPoll(entity, "read_ops");
            double readLat  = parseRate(entity, "read_latency");
            double readOps  = parseRate(entity, "read_ops");
            double writeLat = parseRate(entity, "write_latency");
            double writeOps = parseRate(entity, "write_ops");
            double otherLat = parseRate(entity, "other_latency");
            double avgLat   = parseRate(entity, "avg_latency");
            double totalOps = readOps + writeOps + parseRate(entity, "other_ops");

            String readPO  = fmtPerOp(readLat,  readOps,  fp);
            String writePO = fmtPerOp(writeLat, writeOps, fp);
            // Average and other latency are both divided by the total of read, write and other
            // ops, not by their own op counts.
            String avgPO   = fmtPerOp(avgLat,   totalOps, fp);
            String otherPO = fmtPerOp(otherLat, totalOps, fp);
            entity.put("read_latency_per_operation",  readPO);
            entity.put("write_latency_per_operation", writePO);
            entity.put("avg_latency_per_operation",   avgPO);
            entity.put("other_latency_per_operation", otherPO);
            // Each per-operation value is stored twice: once under its plain key above, and once
            // through putMs.
            putMs(entity, "read_latency_per_operation",  readPO);
            putMs(entity, "write_latency_per_operation", writePO);
            putMs(entity, "avg_latency_per_operation",   avgPO);
            putMs(entity, "other_latency_per_operation", otherPO);

            // On a first poll the read/write average is left blank instead of being computed.
            if (fp) {
                entity.put("avg_rw_latency_per_operation", "");
                putMs(entity, "avg_rw_latency_per_operation", "");
            } else {
                // Each side is 0 when its op count is 0. For example, 400/100 = 4 and 300/50 = 6
                // give an average of 5.0.
                double rPerOp = (readOps == 0)  ? 0.0 : readLat  / readOps;
                double wPerOp = (writeOps == 0) ? 0.0 : writeLat / writeOps;
                String v = fmt(TimeUtil.round2((rPerOp + wPerOp) / 2.0));
                entity.put("avg_rw_latency_per_operation", v);
                putMs(entity, "avg_rw_latency_per_operation", v);
            }

            double writeDataRate = parseRate(entity, "write_data");
            // On a first poll the rate is blanked.
            entity.put("write_data_avg", fp ? "" : fmt(writeDataRate));
            // This is a flag rather than a ratio: 100 when any write data rate is present and 0
            // when the rate is zero, for example 100 for a rate of 2048 and 0 for a rate of 0.
            double percentWritedata = (fp || writeDataRate == 0.0) ? 0.0 : 100.0;
            entity.put("percent_writedata", fp ? "" : fmt(percentWritedata));
        }
    }
}
