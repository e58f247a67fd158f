/*
 * Joins iSCSI LIF perf counters with iSCSI interface configuration. The whole config is first
 * paged into a lookup map. The perf instance list is then paged, and each page's UUIDs are fetched
 * in one perf-object-get-instances call. Each perf instance becomes an entity keyed
 * "node||instance", carrying auto.interface.* attributes from the matched config, its counters
 * with latencies rounded, and a summed iscsi_total_ops. The static postDerive later adds
 * avg_rw_latency to the entity rows found in a result bucket.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NetApp ONTAP iSCSI collector.
 *
 * <p>Collects iscsi_lif perf counters and joins with iscsi-interface-get-iter config.
 * Latency counters are rounded to two decimals.</p>
 */
public final class IscsiCollector extends AbstractPaginatingCollector {

    /**
     * Only these counters are parsed as doubles and rounded; every other counter takes the string
     * and ops path.
     */
    private static final Set<String> LATENCY_COUNTERS = Set.of(
            "avg_latency", "avg_other_latency", "avg_read_latency", "avg_write_latency");

    @Override public String name() { return "NetAppIscsi"; }

    /**
     * Returns 10 as this collector's page limit to the paginating base class, which applies to
     * both the config and the perf listing loops.
     */
    @Override protected int maxPages() { return 10; }

    /**
     * Build map of vserver:interface-name (and interface-name alone) -> config element.
     */
    private Map<String, Element> getIscsiInterfaceMap(ZapiClient client) throws Exception {
        // Each interface is stored twice: under "vserver:name" and under the bare name. With
        // vs1:lif1 and vs2:lif1 both present, the bare key "lif1" ends up pointing at whichever
        // entry was put last.
        Map<String, Element> map = new HashMap<>();
        iteratePages(client, "iscsi-interface-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "iscsi-interface-list-entry-info")) {
                String vserver = ZapiXmlHelper.getChildText(info, "vserver-name");
                String ifName  = ZapiXmlHelper.getChildText(info, "interface-name");
                // Config entries missing either the vserver or the interface name are left out of
                // both keys.
                if (vserver != null && !vserver.isEmpty() && ifName != null && !ifName.isEmpty()) {
                    map.put(vserver + ":" + ifName, info);
                    map.put(ifName, info);
                }
            }
        });
        return map;
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // The complete config map is built before any perf page is read, so every join sees all
        // vservers.
        Map<String, Element> ifMap = getIscsiInterfaceMap(client);

        Map<String, String> extraParams = Map.of("objectname", "iscsi_lif");

        // AbstractPaginatingCollector handles paging.
        iteratePages(client, "perf-object-instance-list-info-iter", extraParams, attrsList -> {
            // Collect instance UUIDs from this page
            List<String> uuids = new ArrayList<>();
            for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                // Unlike some listings, null or empty UUIDs are filtered out before the
                // comma-joined list is built.
                if (uuid != null && !uuid.isEmpty()) uuids.add(uuid);
            }
            if (uuids.isEmpty()) return;

            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("objectname", "iscsi_lif");
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write("NetAppIscsi", "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            // The instances element is found either under a results wrapper or directly under the
            // root.
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();

            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances == null) return;
            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String instanceName = ZapiXmlHelper.getChildText(inst, "name");
                    String nodeName = "";
                    String perfVserver = null;
                    Element countersEl = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (countersEl != null) {
                        for (Element c : ZapiXmlHelper.getChildren(countersEl, "counter-data")) {
                            // Takes the first node_name counter; with none, nodeName stays empty
                            // and the key starts with "||".
                            if ("node_name".equals(ZapiXmlHelper.getChildText(c, "name"))) {
                                nodeName = ZapiXmlHelper.getChildText(c, "value");
                                break;
                            }
                        }
                        // vserver_name, when present, scopes the config join to one vserver.
                        for (Element c : ZapiXmlHelper.getChildren(countersEl, "counter-data")) {
                            if ("vserver_name".equals(ZapiXmlHelper.getChildText(c, "name"))) {
                                perfVserver = ZapiXmlHelper.getChildText(c, "value");
                                break;
                            }
                        }
                    }

                    // For example node "n1" and instance "lif1" give "n1||lif1"; with both missing
                    // the key is just "||".
                    String wildvalue = (nodeName != null ? nodeName : "") + "||"
                                     + (instanceName != null ? instanceName : "");
                    if (!wildvalue.isEmpty()) {
                        // The join uses "vserver:instance" when the perf data names the vserver,
                        // else the bare instance name. Without a config match, the name
                        // and node come from the perf data and the other attributes are empty.
                        String scopedKey = (perfVserver != null && !perfVserver.isEmpty() && instanceName != null)
                                ? perfVserver + ":" + instanceName : null;
                        // With vserver "vs1" and instance "lif1", "vs1:lif1" is tried first and
                        // "lif1" is used only if that key is absent. With no vserver counter, the
                        // bare name is used directly.
                        Element ifInfo = scopedKey != null && ifMap.containsKey(scopedKey) ? ifMap.get(scopedKey)
                                : (instanceName != null ? ifMap.get(instanceName) : null);
                        String ifName     = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "interface-name") : (instanceName != null ? instanceName : "");
                        String vserverName = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "vserver-name")  : "";
                        String ipAddress  = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "ip-address")    : "";
                        String ipPort     = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "ip-port")        : "";
                        String currentNode = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "current-node") : (nodeName != null ? nodeName : "");
                        String currentPort = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "current-port") : "";

                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.name",          ifName);
                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.vserver",       vserverName);
                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.ip_address",    ipAddress);
                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.ip_port",       ipPort);
                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.current_node",  currentNode);
                        CollectorLineParser.put(outJson, wildvalue, "auto.interface.current_port",  currentPort);
                    }

                    // Parse counters
                    long _iscsiReadOps  = 0L;
                    // Ops start at zero, so a missing or non-numeric ops counter adds nothing to
                    // iscsi_total_ops, which is written as "0" when none parse.
                    long _iscsiWriteOps = 0L;
                    long _iscsiOtherOps = 0L;
                    if (countersEl != null) {
                        for (Element c : ZapiXmlHelper.getChildren(countersEl, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String raw   = ZapiXmlHelper.getChildText(c, "value");
                            // An empty or missing latency skips rounding and is written as an
                            // empty string through the else branch.
                            if (LATENCY_COUNTERS.contains(cname) && raw != null && !raw.isEmpty()) {
                                try {
                                    // Round latency value to two decimals
                                    double us = TimeUtil.round2(Double.parseDouble(raw.trim()));
                                    CollectorLineParser.put(outJson, wildvalue, cname, String.valueOf(us));
                                } catch (NumberFormatException e) {
                                    // A latency that fails to parse is kept as its raw text.
                                    CollectorLineParser.put(outJson, wildvalue, cname, raw);
                                }
                            } else {
                                // Non-latency counters are written with null turned into an empty
                                // string before any ops parsing.
                                CollectorLineParser.put(outJson, wildvalue, cname, raw != null ? raw : "");
                                // Capture ops as raw longs for iscsi_total_ops aggregation
                                if (raw != null && !raw.isEmpty()) {
                                    try {
                                        // If an ops counter appears more than once, the later
                                        // value replaces the earlier one in the sum.
                                        long v = Long.parseLong(raw.trim());
                                        if ("iscsi_read_ops".equals(cname))        _iscsiReadOps  = v;
                                        else if ("iscsi_write_ops".equals(cname))  _iscsiWriteOps = v;
                                        else if ("iscsi_other_ops".equals(cname))  _iscsiOtherOps = v;
                                    } catch (NumberFormatException ignore) { /* non-numeric ops value — skip */ }
                                }
                            }
                        }
                    }
                    // Aggregate total ops across read+write+other for this LIF
                    CollectorLineParser.put(outJson, wildvalue, "iscsi_total_ops",
                            String.valueOf(_iscsiReadOps + _iscsiWriteOps + _iscsiOtherOps));
                } catch (Exception e) {
                    // One failing LIF is logged and skipped; the other instances on the page are
                    // still written.
                    LOG.warning("iSCSI LIF entry: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Computes avg_rw_latency = (avg_read_latency + avg_write_latency) / 2 for each
     * entity row in the given bucket; left blank on the first poll.
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // A missing or non-array bucket leaves the host object unchanged, and non-object entries
        // are skipped.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;
            // The first-poll test looks at iscsi_read_ops, not at the latency fields being
            // averaged.
            boolean fp       = isFirstPoll(entity, "iscsi_read_ops");
            double readLat   = parseRate(entity, "avg_read_latency");
            double writeLat  = parseRate(entity, "avg_write_latency");
            // On a first poll both the plain field and the putMs variant are set to empty strings
            // instead of a number.
            if (fp) {
                entity.put("avg_rw_latency", "");
                putMs(entity, "avg_rw_latency", "");
            } else {
                // For example read latency 2.0 and write latency 3.0 give 2.5, which then passes
                // through round2 and fmt.
                String rwVal = fmt(TimeUtil.round2((readLat + writeLat) / 2.0));
                entity.put("avg_rw_latency", rwVal);
                // The same formatted string is also written through putMs, keeping both forms of
                // the field in step.
                putMs(entity, "avg_rw_latency", rwVal);
            }
        }
    }
}
