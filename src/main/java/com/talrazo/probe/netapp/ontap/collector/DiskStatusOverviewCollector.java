/*
 * Counts the cluster's disks by RAID flag and container type, then adds a spare count taken from a
 * separate spare-disk query. Both counts come from paged ZAPI queries through iteratePages.
 * runCollection writes every count as a snake_case "name=value" line to the output JSON. It then
 * writes an ActiveDisks line, which is the total minus the broken, flagged and spare counts.
 * Because the map is a LinkedHashMap seeded in a fixed order, the output lines always appear in
 * that order.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.MetricNames;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** ONTAP Disk Status Overview. */
public final class DiskStatusOverviewCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppDiskStatusOverview"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        Map<String, Integer> dataPoints = collectRaidData(client);
        int sparesCount = collectSparesCount(client);
        // The key "spares" was already seeded with zero, so this put replaces the value but keeps
        // its position in the output order.
        dataPoints.put("spares", sparesCount);

        for (Map.Entry<String, Integer> e : dataPoints.entrySet()) {
            CollectorLineParser.appendLine(outJson, MetricNames.toSnakeCase(e.getKey()) + "=" + e.getValue());
        }

        // A disk can be both flagged and counted as broken, so the subtractions can overlap. For
        // example, with 24 disks, 1 broken, 1 offline, 2 spares and every other count zero, the
        // result is 20. The container-based "spareDisks" count is not subtracted here, only the
        // queried "spares" count is.
        int activeDisks = dataPoints.getOrDefault("diskTotal", 0)
                - dataPoints.getOrDefault("brokenDisks", 0)
                - dataPoints.getOrDefault("is-offline", 0)
                - dataPoints.getOrDefault("is-prefailed", 0)
                - dataPoints.getOrDefault("is-reconstructing", 0)
                - dataPoints.getOrDefault("is-replacing", 0)
                - dataPoints.getOrDefault("is-media-scrubbing", 0)
                - dataPoints.getOrDefault("spares", 0)
                - dataPoints.getOrDefault("is-zeroing", 0);
        // Overlapping subtractions can push the result below zero, so it is floored at 0.
        if (activeDisks < 0) activeDisks = 0;
        CollectorLineParser.appendLine(outJson, MetricNames.toSnakeCase("ActiveDisks") + "=" + activeDisks);
    }

    private int collectSparesCount(ZapiClient client) throws Exception {
        // A one-element array holds the running total because the lambda can only capture
        // effectively final locals.
        int[] total = {0};
        iteratePages(client, "aggr-spare-get-iter", attrsList ->
                total[0] += ZapiXmlHelper.getChildren(attrsList, "aggr-spare-disk-info").size());
        return total[0];
    }

    private Map<String, Integer> collectRaidData(ZapiClient client) throws Exception {
        Map<String, Integer> dataPoints = new LinkedHashMap<>();
        // The counts are seeded with zeros so that every key is written even when no disk matches
        // it, and so that the output order is fixed.
        dataPoints.put("aggregate", 0);
        dataPoints.put("unassigned", 0);
        dataPoints.put("remote", 0);
        dataPoints.put("spares", 0);
        dataPoints.put("is-prefailed", 0);
        dataPoints.put("is-reconstructing", 0);
        dataPoints.put("is-media-scrubbing", 0);
        dataPoints.put("is-replacing", 0);
        dataPoints.put("is-offline", 0);
        dataPoints.put("is-zeroing", 0);
        dataPoints.put("diskTotal", 0);
        dataPoints.put("brokenDisks", 0);
        dataPoints.put("shared", 0);
        dataPoints.put("spareDisks", 0);

        iteratePages(client, "storage-disk-get-iter", attrsList -> {
            for (org.w3c.dom.Element sdInfo : ZapiXmlHelper.getChildren(attrsList, "storage-disk-info")) {
                try {
                    org.w3c.dom.Element diskRaidInfo = ZapiXmlHelper.getFirstChild(sdInfo, "disk-raid-info");
                    // A disk without RAID info is skipped entirely and does not count toward
                    // diskTotal.
                    if (diskRaidInfo == null) continue;

                    org.w3c.dom.Element aggInfo = ZapiXmlHelper.getFirstChild(diskRaidInfo, "disk-aggregate-info");
                    if (aggInfo != null) {
                        for (String key : Arrays.asList("is-prefailed", "is-reconstructing",
                                "is-media-scrubbing", "is-replacing", "is-offline", "is-zeroing")) {
                            if ("true".equalsIgnoreCase(ZapiXmlHelper.getChildText(aggInfo, key))) {
                                dataPoints.merge(key, 1, Integer::sum);
                            }
                        }
                    }
                    // Each disk that has RAID info is counted here, whether or not it has
                    // aggregate info.
                    dataPoints.merge("diskTotal", 1, Integer::sum);

                    org.w3c.dom.Element outageInfo = ZapiXmlHelper.getFirstChild(diskRaidInfo, "disk-outage-info");
                    boolean inFdr = outageInfo != null
                            && "true".equalsIgnoreCase(ZapiXmlHelper.getChildText(outageInfo, "is-in-fdr"));
                    String containerType = ZapiXmlHelper.getChildText(diskRaidInfo, "container-type");

                    // The first matching branch wins, so a disk in an aggregate that is also in
                    // FDR counts as aggregate, not broken. A disk with an unrecognised container
                    // type counts only toward diskTotal.
                    if ("remote".equals(containerType)) dataPoints.merge("remote", 1, Integer::sum);
                    else if ("unassigned".equals(containerType)) dataPoints.merge("unassigned", 1, Integer::sum);
                    else if ("aggregate".equals(containerType)) dataPoints.merge("aggregate", 1, Integer::sum);
                    else if (inFdr || "broken".equals(containerType)) dataPoints.merge("brokenDisks", 1, Integer::sum);
                    else if ("spare".equals(containerType)) dataPoints.merge("spareDisks", 1, Integer::sum);
                    else if ("shared".equals(containerType)) dataPoints.merge("shared", 1, Integer::sum);
                } catch (Exception e) {
                    // A failing entry is logged and skipped. Any counts it merged before the
                    // failure are kept.
                    LOG.warning("Disk status entry: " + e.getMessage());
                }
            }
        });
        return dataPoints;
    }
}
