/*
 * Builds per-disk inventory, health and performance metrics in two phases that share one map of
 * numeric values keyed by disk UID. Phase one pages through storage-disk-get-iter, writes text
 * attributes and raw fields into outJson, and seeds each disk's value map while collecting the raw
 * UIDs. Phase two sends those UIDs in one perf-object-get-instances request, adds every returned
 * counter to the same maps, then derives busy percent, capacities, SSD life, utilization and hour
 * conversions per instance. postDerive runs separately over already assembled entity JSON and
 * turns counter deltas into per-operation latencies.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.MetricNames;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects disk health, performance and inventory from ONTAP.
 *
 * <p>Combines two API calls — {@code storage-disk-get-iter} for inventory
 * and {@code perf-object-get-instances} (objectname {@code disk}) for
 * per-disk performance counters (latency, throughput, scrub history).
 * Derived values include disk capacity, SSD remaining life, storage
 * utilization, and average user read/write latency.
 */
public final class DisksCollector extends AbstractPaginatingCollector {

    /**
     * Sent as the counters parameter of the perf request. Each returned counter is stored in the
     * value map under its name as given, so the names printDiskDerived reads (disk_busy,
     * base_for_disk_busy, disk_capacity, used_sectors, percent_rated_life_used) must stay in this
     * list for their perf values to reach it.
     */
    private static final String DISK_PERF_COUNTERS =
            "base_for_disk_busy,broken,bytes_per_sector,capacity_sectors,"
            + "disk_busy,disk_capacity,grown_defect_list_count,io_pending,"
            + "io_queued,media_scrub_count,media_scrub_last_done,"
            + "operation_latency,path_error_count,physical_block_bytes,"
            + "power_on_time_interval,read_data,read_ops,right_size_sectors,"
            + "sectors_read,sectors_written,percent_rated_life_used,"
            + "percent_spares_consumed,total_blocks,total_data,total_transfers,"
            + "used_block_bytes,used_sectors,user_read_latency,user_reads,"
            + "user_write_latency,user_writes,write_data,write_ops";

    /**
     * Same label is passed to RawResponseWriter when the perf response is written.
     */
    @Override public String name() { return "NetAppDisks"; }

    /**
     * Turns any unusable input into 0.0: null, empty, unparsable, NaN or infinite all yield 0.0,
     * while " 12.5 " yields 12.5 after trimming. Derived metrics therefore see zero rather than an
     * exception for missing fields.
     */
    private static double parseDbl(String s) {
        if (s == null || s.isEmpty()) return 0.0;
        try {
            double v = Double.parseDouble(s.trim());
            return Double.isNaN(v) || Double.isInfinite(v) ? 0.0 : v;
        } catch (NumberFormatException e) { return 0.0; }
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Raw UIDs with colons kept, in inventory order, for the comma-joined instance-uuids
        // parameter of the perf request.
        List<String> instanceUuids = new ArrayList<>();
        // Shared between both phases, keyed by the underscore form of the UID; inventory values go
        // in first and perf counters with the same name (such as bytes_per_sector) later overwrite
        // them.
        Map<String, Map<String, Double>> instanceValues = new LinkedHashMap<>();

        iteratePages(client, "storage-disk-get-iter", attrsList -> {
            for (Element sdInfo : ZapiXmlHelper.getChildren(attrsList, "storage-disk-info")) {
                try {
                    // Any of these three sections may be absent; each later block checks its own
                    // section for null, so a disk with only partial data still gets what is
                    // present.
                    Element inv = ZapiXmlHelper.getFirstChild(sdInfo, "disk-inventory-info");
                    Element stats = ZapiXmlHelper.getFirstChild(sdInfo, "disk-stats-info");
                    Element raid = ZapiXmlHelper.getFirstChild(sdInfo, "disk-raid-info");

                    // Without inventory info the UID falls back to "", so all such disks land on
                    // the same map entry and output key.
                    String diskUidRaw = inv != null
                            ? ZapiXmlHelper.getChildText(inv, "disk-uid") : "";
                    // Colons are replaced so "A1:B2" becomes "A1_B2"; perf instance UIDs get the
                    // same treatment so both phases address the same entity.
                    String instanceUuid = diskUidRaw.replace(":", "_");
                    java.util.Map<String, Double> diskValues = instanceValues
                            .computeIfAbsent(instanceUuid, k -> new LinkedHashMap<>());

                    if (inv != null) {
                        String diskName = ZapiXmlHelper.getChildText(inv, "disk-name");
                        String diskClass = ZapiXmlHelper.getChildText(inv, "disk-class");
                        String diskCluster = ZapiXmlHelper.getChildText(inv, "disk-cluster-name");
                        String diskType = ZapiXmlHelper.getChildText(inv, "disk-type");
                        String containerType = raid != null
                                ? ZapiXmlHelper.getChildText(raid, "container-type") : "";
                        String firmwareRevision = ZapiXmlHelper.getChildText(inv, "firmware-revision");
                        String model = ZapiXmlHelper.getChildText(inv, "model");
                        String rpm = ZapiXmlHelper.getChildText(inv, "rpm");
                        String serialNumber = ZapiXmlHelper.getChildText(inv, "serial-number");

                        // Fallback chain for the display name: disk-name, then cluster name, then
                        // serial number, then the underscore UID.
                        if (diskName == null || diskName.isEmpty()) {
                            if (diskCluster != null && !diskCluster.isEmpty()) {
                                diskName = diskCluster;
                            } else if (serialNumber != null && !serialNumber.isEmpty()) {
                                diskName = serialNumber;
                            } else {
                                diskName = instanceUuid;
                            }
                        }

                        String shelf = ZapiXmlHelper.getChildText(inv, "shelf");
                        String shelfBay = ZapiXmlHelper.getChildText(inv, "shelf-bay");

                        String aggregate = "";
                        // A shared-disk aggregate list replaces the single aggregate name when it
                        // has entries, joined with commas, e.g. "aggr1,aggr2".
                        if (raid != null) {
                            Element aggInfo = ZapiXmlHelper.getFirstChild(raid, "disk-aggregate-info");
                            if (aggInfo != null) {
                                aggregate = ZapiXmlHelper.getChildText(aggInfo, "aggregate-name");
                            }
                            Element sharedInfo = ZapiXmlHelper.getFirstChild(raid, "disk-shared-info");
                            if (sharedInfo != null) {
                                Element aggList = ZapiXmlHelper.getFirstChild(sharedInfo, "aggregate-list");
                                if (aggList != null) {
                                    List<String> names = new ArrayList<>();
                                    for (Element sa : ZapiXmlHelper.getChildren(aggList, "shared-aggregate-info")) {
                                        names.add(ZapiXmlHelper.getChildText(sa, "aggregate-name"));
                                    }
                                    if (!names.isEmpty()) aggregate = String.join(",", names);
                                }
                            }
                        }
                        // Normalizes a null aggregate name to "" before output.
                        if (aggregate == null || aggregate.isEmpty()) aggregate = "";

                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.name", n(diskName));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.class", n(diskClass));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.cluster", n(diskCluster));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.container_type", n(containerType));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.firmware_revision", n(firmwareRevision));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.model", n(model));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.rpm", n(rpm));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.serial_number", n(serialNumber));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.shelf", n(shelf));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.shelf_bay", n(shelfBay));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.type", n(diskType));
                        CollectorLineParser.put(outJson, instanceUuid, "auto.disk.aggregate", n(aggregate));
                    }

                    // Raw capacity strings go to the output unchanged, while parsed doubles feed
                    // the total, right-size and used capacity derivations in printDiskDerived.
                    if (inv != null) {
                        String bytesPerSector = ZapiXmlHelper.getChildText(inv, "bytes-per-sector");
                        String capacitySectors = ZapiXmlHelper.getChildText(inv, "capacity-sectors");
                        String rightSizeSectors = ZapiXmlHelper.getChildText(inv, "right-size-sectors");

                        CollectorLineParser.put(outJson, instanceUuid, "media_scrub_count",
                                ZapiXmlHelper.getChildText(inv, "media-scrub-count"));
                        String mediaScrubLastDone = ZapiXmlHelper.getChildText(inv, "media-scrub-last-done-time-interval");
                        CollectorLineParser.put(outJson, instanceUuid, "media_scrub_last_done", mediaScrubLastDone);
                        // Kept numerically for the last_scrub_hours conversion; a blank value
                        // becomes 0.0.
                        diskValues.put("media_scrub_last_done", parseDbl(mediaScrubLastDone));
                        CollectorLineParser.put(outJson, instanceUuid, "grown_defect_list_count",
                                ZapiXmlHelper.getChildText(inv, "grown-defect-list-count"));
                        CollectorLineParser.put(outJson, instanceUuid, "bytes_per_sector", bytesPerSector);
                        CollectorLineParser.put(outJson, instanceUuid, "capacity_sectors", capacitySectors);
                        CollectorLineParser.put(outJson, instanceUuid, "right_size_sectors", rightSizeSectors);

                        diskValues.put("bytes_per_sector", parseDbl(bytesPerSector));
                        diskValues.put("capacity_sectors", parseDbl(capacitySectors));
                        diskValues.put("right_size_sectors", parseDbl(rightSizeSectors));

                        // For non-SSD disks there is no ssd section, so both SSD fields are output
                        // as "" and life used is stored as 0.0.
                        Element ssdInfo = ZapiXmlHelper.getFirstChild(inv, "storage-ssd-info");
                        String pctLifeUsed = ssdInfo != null
                                ? ZapiXmlHelper.getChildText(ssdInfo, "percent-rated-life-used") : "";
                        CollectorLineParser.put(outJson, instanceUuid, "ssd_percent_rated_life_used", pctLifeUsed);
                        CollectorLineParser.put(outJson, instanceUuid, "ssd_percent_spares_consumed",
                                ssdInfo != null ? ZapiXmlHelper.getChildText(ssdInfo, "percent-spares-consumed") : "");
                        // Stored under its own key so printDiskDerived prefers it over the perf
                        // counter; because it is written whenever inventory info exists, the perf
                        // percent_rated_life_used is used only for disks lacking inventory info.
                        diskValues.put("ssd_percent_rated_life_used", parseDbl(pctLifeUsed));
                    }

                    if (stats != null) {
                        CollectorLineParser.put(outJson, instanceUuid, "path_error_count",
                                ZapiXmlHelper.getChildText(stats, "path-error-count"));
                        String powerOnTimeInterval = ZapiXmlHelper.getChildText(stats, "power-on-time-interval");
                        CollectorLineParser.put(outJson, instanceUuid, "power_on_time_interval", powerOnTimeInterval);
                        // Kept numerically for the power_on_time_hours conversion.
                        diskValues.put("power_on_time_interval", parseDbl(powerOnTimeInterval));
                        CollectorLineParser.put(outJson, instanceUuid, "sectors_read",
                                ZapiXmlHelper.getChildText(stats, "sectors-read"));
                        CollectorLineParser.put(outJson, instanceUuid, "sectors_written",
                                ZapiXmlHelper.getChildText(stats, "sectors-written"));
                    }

                    if (raid != null) {
                        Element outageInfo = ZapiXmlHelper.getFirstChild(raid, "disk-outage-info");
                        // A disk counts as broken if its outage info flags is-in-fdr as "true" in
                        // any letter case or its container type is exactly "broken"; otherwise "0"
                        // is output.
                        boolean isInFdr = outageInfo != null
                                && "true".equalsIgnoreCase(ZapiXmlHelper.getChildText(outageInfo, "is-in-fdr"));
                        boolean broken = isInFdr
                                || "broken".equals(ZapiXmlHelper.getChildText(raid, "container-type"));
                        CollectorLineParser.put(outJson, instanceUuid, "broken", broken ? "1" : "0");

                        String physicalBlocks = ZapiXmlHelper.getChildText(raid, "physical-blocks");
                        if (physicalBlocks != null && !physicalBlocks.isEmpty()) {
                            try {
                                long blocks = Long.parseLong(physicalBlocks.trim());
                                // Block counts are scaled by 4096, so 10 blocks give 40960 bytes.
                                // An unparsable count skips both output and map entry, leaving
                                // utilization to use its 0.0 default.
                                long physBytes = blocks * 4096L;
                                CollectorLineParser.put(outJson, instanceUuid, "physical_block_bytes",
                                        String.valueOf(physBytes));
                                diskValues.put("physical_block_bytes", (double) physBytes);
                            } catch (NumberFormatException ignored) {}
                        }

                        // Same scaling as physical blocks; used bytes feed both
                        // storage_utilization and the derived used sector count.
                        String usedBlocks = ZapiXmlHelper.getChildText(raid, "used-blocks");
                        if (usedBlocks != null && !usedBlocks.isEmpty()) {
                            try {
                                long blocks = Long.parseLong(usedBlocks.trim());
                                long usedBytes = blocks * 4096L;
                                CollectorLineParser.put(outJson, instanceUuid, "used_block_bytes",
                                        String.valueOf(usedBytes));
                                diskValues.put("used_block_bytes", (double) usedBytes);
                            } catch (NumberFormatException ignored) {}
                        }
                    }

                    // Added last inside the try, so a disk whose processing throws is left out of
                    // the perf request, though any metrics it already wrote stay in outJson.
                    instanceUuids.add(diskUidRaw);
                } catch (Exception e) {
                    // One bad entry is logged and skipped; the rest of the page still processes.
                    LOG.warning("Disk inventory entry: " + e.getMessage());
                }
            }
        });

        // ── Phase 2: perf counters for the collected disk UUIDs ──
        if (!instanceUuids.isEmpty()) {
            // The perf call is skipped entirely when no disk succeeded, in which case
            // printDiskDerived never runs and no derived metrics are output.
            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "disk");
            perfParams.put("instance-uuids", String.join(",", instanceUuids));
            perfParams.put("counters", DISK_PERF_COUNTERS);
            // Not wrapped in a try, so a failing invoke or parse propagates out of runCollection
            // after phase one output is already written.
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write("NetAppDisks", "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            // Falls back to the document root when there is no results element, so instances is
            // looked up at either level.
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances != null) {
                for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                    try {
                        String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                        // Uses the instance name when no uuid is given, so the output key then
                        // follows the name.
                        if (uuid.isEmpty()) uuid = ZapiXmlHelper.getChildText(inst, "name");
                        String instUuid = uuid.replace(":", "_");
                        // Reuses the map seeded in phase one when the UID matches; an unmatched
                        // instance gets a fresh map and its derived capacities come out as zero.
                        java.util.Map<String, Double> vals = instanceValues.computeIfAbsent(instUuid, k -> new java.util.LinkedHashMap<>());

                        Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                        if (counters != null) {
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                String cname = ZapiXmlHelper.getChildText(c, "name");
                                String value = ZapiXmlHelper.getChildText(c, "value");
                                // Output keys are snake-cased, but the value map keeps the counter
                                // name as returned, which is what printDiskDerived looks up.
                                String key = MetricNames.toSnakeCase(cname);
                                CollectorLineParser.put(outJson, instUuid, key, value);
                                vals.put(cname, parseDbl(value));
                            }
                        }

                        // Runs once per perf instance after all its counters are stored, so
                        // derived values see both inventory and perf data.
                        printDiskDerived(instUuid, vals, outJson);
                    } catch (Exception e) {
                        LOG.warning("Disk perf metrics: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Every missing input defaults to 0.0 and each ratio guards its divisor, so the method always
     * outputs the full set of derived keys, with zeros rather than errors for disks lacking data.
     */
    private static void printDiskDerived(String instanceUuid, Map<String, Double> v, JSONObject outJson) {
        double diskBusy = v.getOrDefault("disk_busy", 0.0);
        double baseForDiskBusy = v.getOrDefault("base_for_disk_busy", 0.0);
        // Busy share of the base counter, e.g. disk_busy 25 over base 100 gives 25.0; a zero base
        // gives 0.0.
        double diskBusyPercent = (baseForDiskBusy == 0) ? 0.0
                : (diskBusy / baseForDiskBusy) * 100.0;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("DiskBusyPercent"), fmt(diskBusyPercent));

        double diskCapacityRaw = v.getOrDefault("disk_capacity", 0.0);
        CollectorLineParser.put(outJson, instanceUuid, "disk_capacity_raw", fmt(diskCapacityRaw));
        // Raw capacity scaled by 1024 twice, so 100 becomes 104857600; the unscaled value is also
        // output as disk_capacity_raw.
        double diskCapacity = diskCapacityRaw * 1024.0 * 1024.0;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("disk_capacity"), fmt(diskCapacity));

        double bytesPerSector = v.getOrDefault("bytes_per_sector", 0.0);
        double rightSizeSectors = v.getOrDefault("right_size_sectors", 0.0);
        // Sector size times sector count, e.g. 512 × 1000 = 512000.
        double rightSizeCapacity = bytesPerSector * rightSizeSectors;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("right_size_capacity"), fmt(rightSizeCapacity));

        double ssdPctLifeUsed = v.getOrDefault("ssd_percent_rated_life_used",
                v.getOrDefault("percent_rated_life_used", 0.0));
        // With no life-used value this reports 100, the same as an unused SSD; 7 percent used
        // gives 93.
        double ssdPercentRemainingLife = 100.0 - ssdPctLifeUsed;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("ssd_percent_remaining_life"), fmt(ssdPercentRemainingLife));

        double usedBlockBytes = v.getOrDefault("used_block_bytes", 0.0);
        double physicalBlockBytes = v.getOrDefault("physical_block_bytes", 0.0);
        // Used over physical bytes as a percentage, e.g. 40960 of 81920 gives 50.0; zero physical
        // bytes gives 0.0.
        double storageUtilization = (physicalBlockBytes == 0) ? 0.0
                : (usedBlockBytes / physicalBlockBytes) * 100.0;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("storage_utilization"), fmt(storageUtilization));

        double capacitySectors = v.getOrDefault("capacity_sectors", 0.0);
        double totalCapacity = bytesPerSector * capacitySectors;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("total_capacity"), fmt(totalCapacity));

        // Fallback when no used_sectors counter came back: used bytes over sector size, e.g. 40960
        // / 512 = 80 sectors.
        double derivedUsedSectors = (bytesPerSector == 0) ? 0.0
                : (usedBlockBytes / bytesPerSector);
        double usedSectors = v.containsKey("used_sectors")
                ? v.get("used_sectors") : derivedUsedSectors;
        CollectorLineParser.put(outJson, instanceUuid, "used_sectors", fmt(usedSectors));

        // Multiplies back by sector size, so with a derived sector count this equals
        // used_block_bytes unless bytesPerSector is zero.
        double usedCapacity = bytesPerSector * usedSectors;
        CollectorLineParser.put(outJson, instanceUuid, MetricNames.toSnakeCase("used_capacity"), fmt(usedCapacity));

        double mediaScrubLastDone = v.getOrDefault("media_scrub_last_done", 0.0);
        // Divided by 3600 to give hours, so 7200 becomes 2.
        CollectorLineParser.put(outJson, instanceUuid, "last_scrub_hours", fmt(mediaScrubLastDone / 3600.0));

        double powerOnTimeInterval = v.getOrDefault("power_on_time_interval", 0.0);
        CollectorLineParser.put(outJson, instanceUuid, "power_on_time_hours", fmt(powerOnTimeInterval / 3600.0));
    }

    /**
     * Computes per-operation user read/write latency from raw counter
     * deltas. On the first poll {@code avg_user_rw_latency} is emitted as
     * {@code ""}.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // Returns without change when the bucket is absent; non-object entries in it are skipped.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;

            // First-poll status comes from user_reads alone and is applied to all three per-op
            // latencies and to the average.
            boolean fp = isFirstPoll(entity, "user_reads");

            double userReadLat = parseRate(entity, "user_read_latency");
            double userReads = parseRate(entity, "user_reads");
            double userWriteLat = parseRate(entity, "user_write_latency");
            double userWrites = parseRate(entity, "user_writes");
            double opLat = parseRate(entity, "operation_latency");
            double totalTransfers = parseRate(entity, "total_transfers");

            // Each latency is paired with its own operation count: reads, writes, and total
            // transfers for operation latency.
            String readUs = fmtPerOp(userReadLat, userReads, fp);
            String writeUs = fmtPerOp(userWriteLat, userWrites, fp);
            String opUs = fmtPerOp(opLat, totalTransfers, fp);

            // Written twice, directly and through putMs, so every derived latency is available in
            // both forms.
            entity.put("user_read_latency_us", readUs);
            entity.put("user_write_latency_us", writeUs);
            entity.put("operation_latency_us", opUs);

            putMs(entity, "user_read_latency_us", readUs);
            putMs(entity, "user_write_latency_us", writeUs);
            putMs(entity, "operation_latency_us", opUs);

            if (fp) {
                // No previous sample yet, so no average can be computed
                entity.put("avg_user_rw_latency", "");
                putMs(entity, "avg_user_rw_latency", "");
            } else {
                // Per-op values guard zero counts, e.g. 300 over 100 reads gives 3 and 800 over
                // 200 writes gives 4.
                double readPerOp = (userReads == 0) ? 0.0
                        : userReadLat / userReads;
                double writePerOp = (userWrites == 0) ? 0.0
                        : userWriteLat / userWrites;
                double avg;
                // Averages only sides that had operations: 3 and 4 give 3.5, only reads gives 3,
                // and no activity gives 0.0.
                if (userReads > 0 && userWrites > 0) {
                    avg = (readPerOp + writePerOp) / 2.0;
                } else if (userReads > 0) {
                    avg = readPerOp;
                } else if (userWrites > 0) {
                    avg = writePerOp;
                } else {
                    avg = 0.0;
                }
                // Rounded to two decimals before formatting so both copies of the average match.
                String avgVal = fmt(TimeUtil.round2(avg));
                entity.put("avg_user_rw_latency", avgVal);
                putMs(entity, "avg_user_rw_latency", avgVal);
            }
        }
    }
}
