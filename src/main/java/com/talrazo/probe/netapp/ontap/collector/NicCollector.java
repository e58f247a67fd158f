/*
 * Polls per-port network counters in two ZAPI calls. PerfInstanceListHelper first returns the
 * instance uuids for the nic_common object, then one perf-object-get-instances request fetches all
 * of them together. Every counter of every returned instance is written to the output JSON under
 * the instance name, with link_current_state translated to 0/1. Each instance also gets
 * auto.nic.name and a readable auto.nic.link_speed inventory value built from its link_speed
 * counter. A failure in one instance is logged and the loop moves on to the next.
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
 * Network port metrics.
 *
 * <p>Collects the 'nic_common' instance uuids, then polls
 * {@code perf-object-get-instances} with objectname='nic_common' and all instance-uuids.
 * Extracts {@code link_speed} for the {@code auto.nic.link_speed} attribute.</p>
 */
public final class NicCollector extends AbstractPaginatingCollector {

    /**
     * Only the exact lowercase strings down and up are translated; any other state, such as Down,
     * is written unchanged through getOrDefault.
     */
    private static final Map<String, String> LINK_STATES_MAP =
            Map.of("down", "0", "up", "1");

    @Override
    public String name() {
        return "NetAppNic";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        List<String> uuids = PerfInstanceListHelper.collectInstanceUuids(client, "nic_common", name());
        // With no uuids there is nothing to request, so the cycle ends without calling
        // perf-object-get-instances and writes no entries.
        if (uuids.isEmpty()) return;

        Map<String, String> params = new LinkedHashMap<>();
        params.put("objectname", "nic_common");
        params.put("instance-uuids", String.join(",", uuids));

        String xml = client.invoke("perf-object-get-instances", params);
        RawResponseWriter.write(name(), "perf-object-get-instances", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();
        Element results = ZapiXmlHelper.getFirstChild(root, "results");
        // Falls back to the root element when the response has no results wrapper, so instances is
        // found in either layout.
        if (results == null) results = root;
        Element instances = ZapiXmlHelper.getFirstChild(results, "instances");
        if (instances == null) return;

        for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
            try {
                String name = ZapiXmlHelper.getChildText(inst, "name");
                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                // Stays empty when counters is absent or has no link_speed counter, so
                // auto.nic.link_speed is then written as an empty string.
                String linkSpeedInv = "";
                if (counters != null) {
                    for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                        String cname = ZapiXmlHelper.getChildText(c, "name");
                        String value = ZapiXmlHelper.getChildText(c, "value");
                        if ("link_current_state".equals(cname)) {
                            CollectorLineParser.put(outJson, name, cname,
                                    LINK_STATES_MAP.getOrDefault(value, value));
                        } else {
                            CollectorLineParser.put(outJson, name, cname, value);
                        }
                        // Also track link_speed as a readable inventory value
                        if ("link_speed".equals(cname) && value != null && !value.isEmpty()) {
                            try {
                                long speed = Long.parseLong(value.trim());
                                if (speed >= 1_000_000_000L) {
                                    // Integer division truncates: 10000000000 gives "10 Gb",
                                    // 2500000000 gives "2 Gb", and 100000000 takes the Mb branch
                                    // as "100 Mb".
                                    linkSpeedInv = (speed / 1_000_000_000L) + " Gb";
                                } else {
                                    linkSpeedInv = (speed / 1_000_000L) + " Mb";
                                }
                            } catch (NumberFormatException ignore) {
                                // A speed that does not parse as a long is kept as the raw counter
                                // text rather than dropped.
                                linkSpeedInv = value;
                            }
                        }
                    }
                }
                // Inventory attributes
                CollectorLineParser.put(outJson, name, "auto.nic.name", name);
                CollectorLineParser.put(outJson, name, "auto.nic.link_speed", linkSpeedInv);
            } catch (Exception e) {
                LOG.warning("NIC entry parsing: " + e.getMessage());
            }
        }
    }
}
