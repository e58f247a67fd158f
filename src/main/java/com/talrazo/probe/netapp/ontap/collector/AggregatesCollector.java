/*
 * Collects NetApp aggregate inventory and performance counters into outJson, keyed per aggregate
 * or per perf instance. runCollection first calls aggr-list-info. A failed status sends it to
 * runCollectionCluster, which reads paged aggr-get-iter records; otherwise it reads the aggregates
 * from that same response. Either way, it then gathers aggregate perf instance UUIDs and writes
 * every counter returned by one perf-object-get-instances request. STATE_MAP and MIRROR_STATUS_MAP
 * turn status text into numeric code strings for both paths, and each record has its own try so a
 * bad entry is logged and skipped while the rest continue.
 */
package com.talrazo.probe.netapp.ontap.collector;

import static com.talrazo.probe.netapp.ontap.collector.CollectorLineParser.put;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class AggregatesCollector extends AbstractPaginatingCollector {

    /**
     * Translates aggregate state text into a numeric code string, so "online" is written as "1";
     * both paths look it up with getOrDefault, so a state not listed here is written as an empty
     * string.
     */
    private static final Map<String, String> STATE_MAP = Map.ofEntries(
            Map.entry("creating", "0"),
            Map.entry("online", "1"),
            Map.entry("offline", "2"),
            Map.entry("unknown", "3"),
            Map.entry("partial", "4"),
            Map.entry("restricted", "5"),
            Map.entry("iron_restricted", "6"),
            Map.entry("failed", "7"));

    /**
     * Same scheme for mirror status: keys must match the reported text exactly, spaces and case
     * included, so "mirror degraded" gives "6" while any other spelling gives "".
     */
    private static final Map<String, String> MIRROR_STATUS_MAP = Map.ofEntries(
            Map.entry("invalid", "0"),
            Map.entry("uninitialized", "1"),
            Map.entry("needs CP count check", "2"),
            Map.entry("CP count check in progress", "3"),
            Map.entry("unmirrored", "4"),
            Map.entry("mirrored", "5"),
            Map.entry("mirror degraded", "6"),
            Map.entry("mirror resynchronizing", "7"),
            Map.entry("failed", "8"));

    @Override
    public String name() {
        return "NetAppAggregates";
    }

    /**
     * Lenient number parse used only for the utilization calculation: null, empty or non-numeric
     * input gives 0.0 rather than an exception, and surrounding whitespace is trimmed first, so "
     * 500 " parses as 500.0.
     */
    private static double parseDbl(String s) {
        if (s == null || s.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // ----- 7-Mode vs cDOT -----
        String xml = client.invoke("aggr-list-info", Map.of());
        RawResponseWriter.write(name(), "aggr-list-info", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();
        // When the reply has no results element, the document root itself is treated as the
        // results node so the status attribute and children are still read.
        Element results = ZapiXmlHelper.getFirstChild(root, "results");
        if (results == null) {
            results = root;
        }

        String status = results.getAttribute("status");
        // Any failed status, whatever its reason, selects the cluster path; a success status or a
        // missing status attribute (which getAttribute returns as "") keeps the per-aggregate
        // parse below.
        boolean clusterMode = "failed".equalsIgnoreCase(status);

        if (clusterMode) {
            runCollectionCluster(client, outJson);
        } else {
            Element aggregates = ZapiXmlHelper.getFirstChild(results, "aggregates");
            if (aggregates != null) {
                for (Element aggr : ZapiXmlHelper.getChildren(aggregates, "aggr-info")) {
                    // Each aggregate is handled in its own try so one malformed entry is logged
                    // and skipped without losing the others.
                    try {
                        String name = ZapiXmlHelper.getChildText(aggr, "name");
                        String diskCount = ZapiXmlHelper.getChildText(aggr, "disk-count");
                        String volumeCount = ZapiXmlHelper.getChildText(aggr, "volume-count");
                        String plexCount = ZapiXmlHelper.getChildText(aggr, "plex-count");
                        String raidSize = ZapiXmlHelper.getChildText(aggr, "raid-size");

                        // Plex names are collected in response order and later joined with commas;
                        // with no plexes element the list stays empty and the joined value is "".
                        List<String> plexList = new ArrayList<>();
                        Element plexes = ZapiXmlHelper.getFirstChild(aggr, "plexes");
                        if (plexes != null) {
                            for (Element p : ZapiXmlHelper.getChildren(plexes, "plex-info")) {
                                plexList.add(ZapiXmlHelper.getChildText(p, "name"));
                            }
                        }

                        List<String> volumesList = new ArrayList<>();
                        Element vols = ZapiXmlHelper.getFirstChild(aggr, "volumes");
                        if (vols != null) {
                            for (Element v : ZapiXmlHelper.getChildren(vols, "contained-volume-info")) {
                                volumesList.add(ZapiXmlHelper.getChildText(v, "name"));
                            }
                        }

                        // All rows for this aggregate are keyed by its name; disk and volume
                        // counts are written twice, once as auto properties through n and once raw
                        // as metrics further down.
                        put(outJson, name, "auto.aggregate.name", n(name));
                        put(outJson, name, "auto.aggregate.disk_count", n(diskCount));
                        put(outJson, name, "auto.aggregate.volume_count", n(volumeCount));
                        put(outJson, name, "auto.aggregate.plex_count", n(plexCount));
                        put(outJson, name, "auto.aggregate.raid_size", n(raidSize));
                        put(outJson, name, "auto.aggregate.plex_list", String.join(",", plexList));
                        put(outJson, name, "auto.aggregate.volumes_list", String.join(",", volumesList));

                        put(outJson, name, "state", STATE_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(aggr, "state"), ""));
                        put(outJson, name, "mirror_status", MIRROR_STATUS_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(aggr, "mirror-status"), ""));
                        // Size and file values are copied as raw text, with no parsing or unit
                        // change on this path.
                        put(outJson, name, "size_total", ZapiXmlHelper.getChildText(aggr, "size-total"));
                        put(outJson, name, "size_used", ZapiXmlHelper.getChildText(aggr, "size-used"));
                        put(outJson, name, "size_percentage_used", ZapiXmlHelper.getChildText(aggr, "size-percentage-used"));
                        put(outJson, name, "size_available", ZapiXmlHelper.getChildText(aggr, "size-available"));
                        put(outJson, name, "files_total", ZapiXmlHelper.getChildText(aggr, "files-total"));
                        put(outJson, name, "files_used", ZapiXmlHelper.getChildText(aggr, "files-used"));
                        put(outJson, name, "disk_count", diskCount);
                        put(outJson, name, "volume_count", volumeCount);

                    } catch (Exception e) {
                        LOG.warning("Aggregate inventory: " + e.getMessage());
                    }
                }
            }
        }

        // ----- Performance metrics -----
        List<String> perfUuids = PerfInstanceListHelper.collectInstanceUuids(client, "aggregate", name());
        if (!perfUuids.isEmpty()) {
            // LinkedHashMap keeps the parameters in insertion order; all UUIDs go into a single
            // comma-separated instance-uuids value, so one request covers every aggregate
            // instance.
            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "aggregate");
            perfParams.put("instance-uuids", String.join(",", perfUuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfRoot = perfDoc.getDocumentElement();
            Element perfResults = ZapiXmlHelper.getFirstChild(perfRoot, "results");
            if (perfResults == null) {
                perfResults = perfRoot;
            }
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances != null) {
                for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                    try {
                        String instanceName = ZapiXmlHelper.getChildText(inst, "name");
                        Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                        if (counters != null) {
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                // Each counter-data element becomes one entry keyed by the perf
                                // instance name and the counter's own name, with the value text
                                // unchanged.
                                put(outJson, instanceName,
                                        ZapiXmlHelper.getChildText(c, "name"),
                                        ZapiXmlHelper.getChildText(c, "value"));
                            }
                        }
                    } catch (Exception e) {
                        LOG.warning("Aggregate perf metrics: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Cluster-mode inventory: iteratePages runs aggr-get-iter and the callback receives an element
     * whose aggr-attributes children are each read as one aggregate.
     */
    private void runCollectionCluster(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "aggr-get-iter", attrsList -> {
            for (Element agg : ZapiXmlHelper.getChildren(attrsList, "aggr-attributes")) {
                try {
                    String name = ZapiXmlHelper.getChildText(agg, "aggregate-name");
                    // Any of these attribute groups may be absent; every value drawn from a
                    // missing group is written as an empty string instead of failing.
                    Element raidAttrs = ZapiXmlHelper.getFirstChild(agg, "aggr-raid-attributes");
                    Element spaceAttrs = ZapiXmlHelper.getFirstChild(agg, "aggr-space-attributes");
                    Element inodeAttrs = ZapiXmlHelper.getFirstChild(agg, "aggr-inode-attributes");
                    Element volCountAttrs = ZapiXmlHelper.getFirstChild(agg, "aggr-volume-count-attributes");

                    String diskCount = raidAttrs != null
                            ? ZapiXmlHelper.getChildText(raidAttrs, "disk-count") : "";
                    // Volume count on this path comes from flexvol-count in the volume-count
                    // attributes.
                    String volumeCount = volCountAttrs != null
                            ? ZapiXmlHelper.getChildText(volCountAttrs, "flexvol-count") : "";
                    String plexCount = raidAttrs != null
                            ? ZapiXmlHelper.getChildText(raidAttrs, "plex-count") : "";

                    put(outJson, name, "auto.aggregate.name", n(name));
                    put(outJson, name, "auto.aggregate.disk_count", n(diskCount));
                    put(outJson, name, "auto.aggregate.volume_count", n(volumeCount));
                    put(outJson, name, "auto.aggregate.plex_count", n(plexCount));
                    // These three have no source in the aggr-get-iter record and are always
                    // written empty, so the same keys exist as on the per-aggregate path.
                    put(outJson, name, "auto.aggregate.plex_list", "");
                    put(outJson, name, "auto.aggregate.raid_size", "");
                    put(outJson, name, "auto.aggregate.volumes_list", "");

                    put(outJson, name, "state", raidAttrs != null
                            ? STATE_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(raidAttrs, "state"), "") : "");
                    put(outJson, name, "mirror_status", raidAttrs != null
                            ? MIRROR_STATUS_MAP.getOrDefault(
                                ZapiXmlHelper.getChildText(raidAttrs, "mirror-status"), "") : "");
                    // The raw strings are kept both for output and for the utilization calculation
                    // below.
                    String sizeTotalStr = spaceAttrs != null ? ZapiXmlHelper.getChildText(spaceAttrs, "size-total") : "";
                    String sizeUsedStr = spaceAttrs != null ? ZapiXmlHelper.getChildText(spaceAttrs, "size-used") : "";
                    put(outJson, name, "size_total", sizeTotalStr);
                    put(outJson, name, "size_used", sizeUsedStr);
                    put(outJson, name, "size_percentage_used", spaceAttrs != null
                            ? ZapiXmlHelper.getChildText(spaceAttrs, "percent-used-capacity") : "");
                    put(outJson, name, "size_available", spaceAttrs != null
                            ? ZapiXmlHelper.getChildText(spaceAttrs, "size-available") : "");
                    // Used space as a percentage of the total; 0 when the total is unknown
                    double stTotal = parseDbl(sizeTotalStr);
                    double stUsed = parseDbl(sizeUsedStr);
                    // For example, size-total 1000 and size-used 250 give 250 / 1000 * 100 =
                    // "25.0"; a zero, missing or unparseable total writes "0.0" rather than
                    // dividing by zero.
                    put(outJson, name, "storage_utilization",
                            stTotal == 0.0 ? "0.0" : String.valueOf(stUsed / stTotal * 100.0));
                    put(outJson, name, "files_total", inodeAttrs != null
                            ? ZapiXmlHelper.getChildText(inodeAttrs, "files-total") : "");
                    put(outJson, name, "files_used", inodeAttrs != null
                            ? ZapiXmlHelper.getChildText(inodeAttrs, "files-used") : "");
                    put(outJson, name, "disk_count", diskCount);
                    put(outJson, name, "volume_count", volumeCount);

                } catch (Exception e) {
                    LOG.warning("Aggregate cluster data: " + e.getMessage());
                }
            }
        });
    }
}
