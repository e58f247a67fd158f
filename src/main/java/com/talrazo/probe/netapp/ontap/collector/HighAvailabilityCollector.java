/*
 * Gathers ONTAP perf counters for the ha object one listing page at a time. Each page of
 * instance-list results gives a comma-joined UUID list, which goes out in a single
 * perf-object-get-instances call whose reply is saved raw, parsed and walked per instance. Each
 * instance's counters land in outJson under a key made from its UUID. The four identity counters
 * are renamed to auto.ha.* and written after that instance's other counters.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * High Availability (HA) collector.
 *
 * <p>Collects perf counters for objectname {@code ha} via
 * {@code perf-object-get-instances}. The identity counters below are emitted as
 * {@code auto.ha.*} inventory attributes; all other counters are emitted as-is:</p>
 * <ul>
 *   <li>{@code instance_name}</li>
 *   <li>{@code instance_uuid}</li>
 *   <li>{@code node_name}</li>
 *   <li>{@code node_uuid}</li>
 * </ul>
 * <p>Entity key: instance UUID with {@code :} replaced by {@code _}.</p>
 */
public final class HighAvailabilityCollector extends AbstractPaginatingCollector {

    /**
     * Counter names listed here go to auto.ha.<name> inventory keys; any other counter keeps its
     * own name.
     */
    private static final Set<String> INVENTORY_COUNTERS =
            Set.of("instance_name", "instance_uuid", "node_name", "node_uuid");

    @Override
    public String name() {
        return "NetAppHighAvailability";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        Map<String, String> extraParams = Map.of("objectname", "ha");

        // Makes one perf call per listing page, so the number of perf-object-get-instances
        // requests equals the number of pages the base loop delivers.
        iteratePages(client, "perf-object-instance-list-info-iter", extraParams, attrsList -> {
            List<String> uuids = new ArrayList<>();
            for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                uuids.add(ZapiXmlHelper.getChildText(inst, "uuid"));
            }
            // A page with no instance-info children makes no perf request at all.
            if (uuids.isEmpty()) return;
            String instanceUuids = String.join(",", uuids);

            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("objectname", "ha");
            perfParams.put("instance-uuids", instanceUuids);
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
                                RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            // The instances element is found both under a results wrapper and directly under the
            // root element.
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances == null) return;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                // The try sits inside the loop, so a failing instance is logged and skipped while
                // the rest of the page is still written.
                try {
                    String uuid     = ZapiXmlHelper.getChildText(inst, "uuid");
                    // Colons become underscores, so "ab:cd" gives the key "ab_cd"; a missing UUID
                    // gives an empty key.
                    String wildvalue = (uuid != null ? uuid : "").replace(":", "_");

                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    // Identity counters are held back here in arrival order and emitted only after
                    // every other counter of the instance.
                    Map<String, String> inventory = new LinkedHashMap<>();

                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");

                            if (INVENTORY_COUNTERS.contains(cname)) {
                                // A missing value is stored as an empty string, while other
                                // counters are passed to put with the value unchanged.
                                inventory.put("auto.ha." + cname, value != null ? value : "");
                            } else {
                                CollectorLineParser.put(outJson, wildvalue, cname, value);
                            }
                        }
                    }

                    for (Map.Entry<String, String> e : inventory.entrySet()) {
                        CollectorLineParser.put(outJson, wildvalue, e.getKey(), e.getValue());
                    }
                } catch (Exception e) {
                    LOG.warning("HA perf entry: " + e.getMessage());
                }
            }
        });
    }
}
