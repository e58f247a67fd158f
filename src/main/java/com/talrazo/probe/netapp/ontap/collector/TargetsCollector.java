/*
 * Reads performance counters for every target perf instance in one request and writes them into
 * outJson under the instance name. Instance UUIDs come from PerfInstanceListHelper, and when there
 * are none no request is made. Four identity counters are held back and written as auto.target.*
 * properties after all the other counters of the same instance.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class TargetsCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppTargets"; }

    /**
     * Counters in this set are renamed rather than written under their own name; for example,
     * node_name becomes auto.target.node_name.
     */
    private static final Set<String> INVENTORY_COUNTERS = Set.of(
            "instance_name", "instance_uuid", "node_name", "node_uuid");

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        List<String> uuids = PerfInstanceListHelper.collectInstanceUuids(client, "target", name());
        if (uuids.isEmpty()) return;

        Map<String, String> params = new LinkedHashMap<>();
        params.put("objectname", "target");
        params.put("instance-uuids", String.join(",", uuids));

        String xml = client.invoke("perf-object-get-instances", params);
        com.talrazo.probe.netapp.util.RawResponseWriter.write(name(), "perf-object-get-instances", xml);

        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();
        Element results = ZapiXmlHelper.getFirstChild(root, "results");
        // Without a results child, instances is looked up directly under the root; if it is still
        // absent, nothing is written.
        if (results == null) results = root;
        Element instances = ZapiXmlHelper.getFirstChild(results, "instances");
        if (instances == null) return;

        List<Element> instanceData = ZapiXmlHelper.getChildren(instances, "instance-data");
        for (Element inst : instanceData) {
            try {
                // The instance name alone is the row key, so instances with the same name share
                // one row.
                String name = ZapiXmlHelper.getChildText(inst, "name");
                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");

                // LinkedHashMap keeps the identity counters in response order, and they are
                // written only after the counter loop ends.
                Map<String, String> inventory = new LinkedHashMap<>();
                if (counters != null) {
                    List<Element> counterData = ZapiXmlHelper.getChildren(counters, "counter-data");
                    for (Element c : counterData) {
                        String cname = ZapiXmlHelper.getChildText(c, "name");
                        String value = ZapiXmlHelper.getChildText(c, "value");
                        if (INVENTORY_COUNTERS.contains(cname)) {
                            // A null value is stored as an empty string, while other counters are
                            // written with the value exactly as returned.
                            inventory.put("auto.target." + cname, value != null ? value : "");
                        } else {
                            CollectorLineParser.put(outJson, name, cname, value);
                        }
                    }
                }
                for (Map.Entry<String, String> e : inventory.entrySet()) {
                    CollectorLineParser.put(outJson, name, e.getKey(), e.getValue());
                }
            } catch (Exception e) {
                // A failure on one instance is logged, and the remaining instances are still
                // processed.
                LOG.warning("Target entry parsing: " + e.getMessage());
            }
        }
    }
}
