/*
 * Collects logical interface status and performance counters in two independent passes, both keyed
 * as vserver.name in the output JSON. The first pass pages through net-interface-get-iter and
 * emits mapped status codes and auto.netapp.lif properties for every interface that has an
 * address. The second pass pages through the perf instance list for object lif. For each page it
 * sends one perf-object-get-instances request with that page's uuids, emits every returned counter
 * except identity ones, and derives uptime_minutes from up_time.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logical interfaces collector.
 * Stage 1 = status/config; stage 2 = per-LIF perf counters.
 */
public final class LogicalInterfacesCollector extends AbstractPaginatingCollector {

    /**
     * Numeric code for the is-home flag; the lookup emits 0 for any other value.
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Numeric codes for administrative and operational status; any value other than up or down is
     * emitted as 0.
     */
    private static final Map<String, String> STATUS_MAP = Map.of("down", "0", "up", "1");
    /**
     * Identity counters are left out of the emitted metrics; vserver_name is still read separately
     * to build the key.
     */
    private static final java.util.Set<String> SKIP_PERF_COUNTERS = java.util.Set.of(
            "vserver_name", "instance_name", "instance_uuid",
            "node_name", "node_uuid", "process_name", "current_port");

    @Override
    public String name() {
        return "NetAppLogicalInterfaces";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "net-interface-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "net-interface-info")) {
                // An error on one interface is logged and the loop goes on with the next.
                try {
                    String address = ZapiXmlHelper.getChildText(info, "address");
                    // Interfaces without an address are skipped and get no entry at all.
                    if (address == null || address.isEmpty()) continue;

                    String interfaceName = ZapiXmlHelper.getChildText(info, "interface-name");
                    String vserver = ZapiXmlHelper.getChildText(info, "vserver");
                    // Joins vserver and interface name with a dot, for example vs1.lif1; the perf
                    // pass builds its key in the same form.
                    String wildvalue = vserver + "." + interfaceName;

                    CollectorLineParser.put(outJson, wildvalue, "administrative_status",
                            STATUS_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "administrative-status"), "0"));
                    CollectorLineParser.put(outJson, wildvalue, "operational_status",
                            STATUS_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "operational-status"), "0"));
                    CollectorLineParser.put(outJson, wildvalue, "is_home",
                            BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-home"), "0"));

                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.address", n(ZapiXmlHelper.getChildText(info, "address")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.name", n(ZapiXmlHelper.getChildText(info, "interface-name")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.current_node", n(ZapiXmlHelper.getChildText(info, "current-node")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.current_port", n(ZapiXmlHelper.getChildText(info, "current-port")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.dns_domain", n(ZapiXmlHelper.getChildText(info, "dns-domain-name")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.failover_group", n(ZapiXmlHelper.getChildText(info, "failover-group")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.failover_policy", n(ZapiXmlHelper.getChildText(info, "failover-policy")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.home_node", n(ZapiXmlHelper.getChildText(info, "home-node")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.home_port", n(ZapiXmlHelper.getChildText(info, "home-port")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.role", n(ZapiXmlHelper.getChildText(info, "role")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.routing_group", n(ZapiXmlHelper.getChildText(info, "routing-group-name")));
                    CollectorLineParser.put(outJson, wildvalue, "auto.netapp.lif.vserver", n(vserver));
                } catch (Exception e) {
                    LOG.warning("LIF status entry: " + e.getMessage());
                }
            }
        });

        Map<String, String> extraParams = Map.of("objectname", "lif");
        // The instance list is paged, and each page is handled as its own batch, so the page size
        // sets the number of uuids per perf request.
        iteratePages(client, "perf-object-instance-list-info-iter", extraParams, attrsList -> {
            List<String> uuids = new ArrayList<>();
            for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                uuids.add(ZapiXmlHelper.getChildText(inst, "uuid"));
            }
            // An empty page sends no perf request.
            if (uuids.isEmpty()) return;

            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("objectname", "lif");
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write("NetAppLogicalInterfaces", "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            // Falls back to the document root when the response has no results element.
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            // Returning here only ends this page's handling; later pages are still processed.
            if (instances == null) return;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String name = ZapiXmlHelper.getChildText(inst, "name");
                    String vserverName = "";
                    // A first scan finds vserver_name, because the key must be known before any
                    // counter is emitted in the second scan.
                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            if ("vserver_name".equals(ZapiXmlHelper.getChildText(c, "name"))) {
                                vserverName = ZapiXmlHelper.getChildText(c, "value");
                                break;
                            }
                        }
                    }
                    // If vserver_name is absent, the key starts with an empty vserver, for example
                    // .lif1.
                    String wildvalue = vserverName + "." + name;

                    String upTimeVal = "";
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");
                            if (SKIP_PERF_COUNTERS.contains(cname)) continue;
                            CollectorLineParser.put(outJson, wildvalue, cname, value);
                            // up_time is emitted as is and also kept for the minute conversion
                            // below.
                            if ("up_time".equals(cname)) upTimeVal = value;
                        }
                    }
                    if (!upTimeVal.isEmpty()) {
                        try {
                            // up_time is read as whole seconds and reduced by integer division, so
                            // 3725 seconds becomes 62 minutes; a non-numeric value emits no
                            // uptime_minutes.
                            long seconds = Long.parseLong(upTimeVal.trim());
                            CollectorLineParser.put(outJson, wildvalue, "uptime_minutes", String.valueOf(seconds / 60));
                        } catch (NumberFormatException ignore) { /* skip */ }
                    }
                } catch (Exception e) {
                    LOG.warning("LIF perf entry: " + e.getMessage());
                }
            }
        });
    }
}
