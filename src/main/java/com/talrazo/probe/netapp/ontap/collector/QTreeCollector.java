/*
 * Builds one output row per qtree from the paged qtree-list-iter listing, holding a status code,
 * three operation counters and inventory fields under a vserver||volume||qtree key. Before paging
 * starts, collectQtreePerf discovers qtree perf instances, fetches their counters in one
 * perf-object-get-instances call and groups them by vserver||volume. The listing pass then looks
 * up each qtree by its vserver and volume, so all qtrees of one volume read the same counter map.
 * If perf collection fails, that map is empty or partial and the counters fall back to "0". A bad
 * listing entry is logged and skipped.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * QTree info + perf aggregation.
 * <ul>
 *   <li>Per-qtree info: status (string enum), export-policy, oplocks, mode,
 *       security-style.</li>
 *   <li>Plus per-qtree perf counters merged in (cifs_ops, nfs_ops, internal_ops).</li>
 *   <li>All inventory fields prefixed {@code auto.qtree.*}.</li>
 * </ul>
 *
 * <p>Composite wildvalue: {@code vserver||volume||qtree}; perf is joined by {@code vserver||volume}.
 */
public final class QTreeCollector extends AbstractPaginatingCollector {

    /** Qtree status string to numeric code. */
    private static final Map<String, String> STATUS_MAP = Map.of(
            "snapvaulted", "0",
            "snapmirrored", "1",
            "normal", "2",
            "readonly", "3"
    );

    /**
     * The name labels the raw-response dump and is also passed to instance-uuid discovery.
     */
    @Override public String name() { return "NetAppQTree"; }

    /**
     * Perf must be gathered before paging because each listing entry is joined against the
     * finished map. Perf instances that match no qtree produce no output.
     */
    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // 1. Pre-collect per-qtree perf counters keyed by composite (vserver||volume).
        Map<String, Map<String, String>> perfMap = collectQtreePerf(client);

        // 2. qtree-list-iter pass merging with perf data.
        iteratePages(client, "qtree-list-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "qtree-info")) {
                // Each entry has its own try, so one malformed qtree-info is logged and the rest
                // of the page is still processed.
                try {
                    String vserver = ZapiXmlHelper.getChildText(info, "vserver");
                    String volume = ZapiXmlHelper.getChildText(info, "volume");
                    String qtree = ZapiXmlHelper.getChildText(info, "qtree");
                    // Composite key: the perf join key plus the qtree, so each qtree of a volume
                    // keeps its own row.
                    String wildvalue = vserver + "||" + volume + "||" + qtree;
                    if (wildvalue == null || wildvalue.isEmpty()) continue;

                    // ─── qtree-list-iter inventory ──────────────────────────────────────
                    String exportPolicy = ZapiXmlHelper.getChildText(info, "export-policy");
                    String oplocks = ZapiXmlHelper.getChildText(info, "oplocks");
                    String permissionMode = ZapiXmlHelper.getChildText(info, "mode");
                    String securityStyle = ZapiXmlHelper.getChildText(info, "security-style");
                    String statusRaw = ZapiXmlHelper.getChildText(info, "status");
                    // Lowercasing makes the lookup case-insensitive, and a missing or unlisted
                    // status yields "". For example, "Normal" becomes "normal" and maps to "2",
                    // while "unknown" maps to "".
                    String status = STATUS_MAP.getOrDefault(
                            statusRaw == null ? "" : statusRaw.toLowerCase(), "");

                    // ─── perf counters merged ──────────────────────────────────────────
                    Map<String, String> perf = perfMap.get(vserver + "||" + volume);

                    // Top-level metrics: status plus perf counters.
                    CollectorLineParser.put(outJson, wildvalue, "status", status);
                    // Each counter defaults to "0" both when the volume has no perf entry and when
                    // the entry lacks that counter.
                    CollectorLineParser.put(outJson, wildvalue, "cifs_ops",
                            perf != null ? perf.getOrDefault("cifs_ops", "0") : "0");
                    CollectorLineParser.put(outJson, wildvalue, "nfs_ops",
                            perf != null ? perf.getOrDefault("nfs_ops", "0") : "0");
                    CollectorLineParser.put(outJson, wildvalue, "internal_ops",
                            perf != null ? perf.getOrDefault("internal_ops", "0") : "0");

                    // Inventory.
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.name", qtree != null ? qtree : "");
                    // parent_volume and volume below receive the same value.
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.parent_volume", volume != null ? volume : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.vserver", vserver != null ? vserver : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.volume", volume != null ? volume : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.export_policy",
                            exportPolicy != null ? exportPolicy : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.opportunistic_locks",
                            oplocks != null ? oplocks : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.permission_mode",
                            permissionMode != null ? permissionMode : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.qtree.security_style",
                            securityStyle != null ? securityStyle : "");
                } catch (Exception e) {
                    LOG.warning("QTree entry parsing: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Pull qtree perf and key counters by composite (vserver||volume). Each perf instance-data entry
     * carries vserver_name + volume_name counters; we use those to form the join key. Returns a Map
     * keyed by composite, value is the merged counter map.
     */
    private Map<String, Map<String, String>> collectQtreePerf(ZapiClient client) {
        // LinkedHashMap keeps keys in the order their instances appear in the perf response.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try {
            // Reuse the discover → perf-get pattern via PerfInstanceListHelper.
            List<String> uuids = PerfInstanceListHelper.collectInstanceUuids(client, "qtree", name());
            if (uuids.isEmpty()) return result;

            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "qtree");
            // All discovered uuids go into one comma-joined request, so its size grows with the
            // number of qtree instances.
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            // The raw XML is written out before parsing, so it is kept even when parsing fails.
            RawResponseWriter.write(name(),
                    "perf-object-get-instances", perfXml);

            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            // When there is no results child, instances is looked for directly under the document
            // root.
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances == null) return result;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    ZapiXmlHelper.getChildText(inst, "name");
                    String vserverName = "";
                    String volumeName = "";
                    Map<String, String> counters = new LinkedHashMap<>();
                    Element counterList = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counterList != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counterList, "counter-data")) {
                            String cn = ZapiXmlHelper.getChildText(c, "name");
                            String cv = ZapiXmlHelper.getChildText(c, "value");
                            // A missing value is stored as "0" in this instance's counter map.
                            counters.put(cn, cv != null ? cv : "0");
                            // Capture vserver_name + volume_name for the join key.
                            if ("vserver_name".equals(cn)) vserverName = cv != null ? cv : "";
                            if ("volume_name".equals(cn)) volumeName = cv != null ? cv : "";
                        }
                    }
                    String key = vserverName + "||" + volumeName;
                    // An instance with neither vserver_name nor volume_name gives key "||" and is
                    // dropped. One with only one of the two is still kept.
                    if (!key.equals("||")) {
                        // Instances with the same vserver and volume are merged into the first
                        // instance's map, and on a repeated counter name the later instance wins.
                        // For example, if two svm1||vol1 instances report nfs_ops 5 and then 7,
                        // the entry ends with 7.
                        result.merge(key, counters, (old, nw) -> { old.putAll(nw); return old; });
                    }
                } catch (Exception e) {
                    LOG.warning("QTree perf entry: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // A failure outside a single instance is logged, and whatever was gathered so far is
            // returned so the listing pass can still run.
            LOG.warning("NetAppQTree: perf collection failed: " + e.getMessage());
        }
        return result;
    }
}
