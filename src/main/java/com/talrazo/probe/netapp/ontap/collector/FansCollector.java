/*
 * Gathers disk-shelf cooling-element readings in three stages: a shelf-id to shelf-name lookup, a
 * node list, then one environment request per node whose nested channel, shelf and cooling-element
 * lists are walked. Each installed element is written under shelf-id||element-number with an error
 * flag, its rpm and the resolved shelf name. Every response is passed to RawResponseWriter before
 * parsing. Errors in the requests themselves propagate and end the run; only per-element errors
 * are caught and logged.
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

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects disk-shelf cooling elements (fans) using direct ZAPI calls:
 * 1. storage-shelf-bay-list-info → shelf-id to shelf-name mapping
 * 2. system-node-get-iter → node names
 * 3. storage-shelf-environment-list-info per node
 *
 * Resource: shelf-id||cooling-element-number
 */
public final class FansCollector extends AbstractPaginatingCollector {

    // Maps boolean strings to 0/1.
    private static final Map<String, String> BOOLEAN_MAP = Map.of(
        "false", "0",
        "true",  "1"
    );

    @Override
    public String name() {
        return "NetAppFans";
    }

    /**
     * The lookup and node list must be built before the loop because the loop reads both; an empty
     * node list means no cooling requests are made at all.
     */
    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Step 1: get shelf-id → shelf-name mapping
        Map<String, String> shelfIdToName = getShelfIdToName(client);

        // Step 2: get node names via system-node-get-iter
        List<String> nodes = getNodeNames(client);

        // Step 3: for each node, get cooling elements
        for (String node : nodes) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("node-name", node);

            String xml = client.invoke("storage-shelf-environment-list-info", params);
            RawResponseWriter.write(name(), "storage-shelf-environment-list-info", xml);
            Document doc = ZapiXmlHelper.parse(xml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            // Falls back to the root element when there is no results child, so the status check
            // and list lookups below run on whichever element holds the data.
            if (results == null) results = doc.getDocumentElement();

            // A failed node response is skipped so the remaining nodes are still collected.
            if ("failed".equalsIgnoreCase(results.getAttribute("status"))) continue;

            Element channelList = ZapiXmlHelper.getFirstChild(results, "shelf-environ-channel-list");
            if (channelList == null) continue;

            for (Element channel : ZapiXmlHelper.getChildren(channelList, "shelf-environ-channel-info")) {
                Element shelfList = ZapiXmlHelper.getFirstChild(channel, "shelf-environ-shelf-list");
                if (shelfList == null) continue;

                for (Element shelf : ZapiXmlHelper.getChildren(shelfList, "shelf-environ-shelf-info")) {
                    String instanceShelfId = ZapiXmlHelper.getChildText(shelf, "shelf-id");
                    Element coolingList = ZapiXmlHelper.getFirstChild(shelf, "cooling-element-list");
                    if (coolingList == null) continue;

                    for (Element cooling : ZapiXmlHelper.getChildren(coolingList, "cooling-element-info")) {
                        try {
                            // Skip not-installed slots
                            if ("true".equals(ZapiXmlHelper.getChildText(cooling, "cooling-element-is-not-installed"))) continue;

                            String sensorNumber = ZapiXmlHelper.getChildText(cooling, "cooling-element-number");
                            // Resolve shelf-id → shelf-name, falling back to the id
                            String shelfName = shelfIdToName.getOrDefault(instanceShelfId, instanceShelfId);
                            // The key uses the id, not the resolved name, so keys stay the same
                            // even when the lookup request fails and returns an empty map.
                            String wildvalue = instanceShelfId + "||" + sensorNumber;

                            // true becomes 1, false becomes 0, and any other or missing value
                            // becomes an empty string.
                            CollectorLineParser.put(outJson, wildvalue, "sensor_error",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(cooling, "cooling-element-is-error"), ""));
                            CollectorLineParser.put(outJson, wildvalue, "rpm",
                                    ZapiXmlHelper.getChildText(cooling, "rpm"));

                            // Auto property: auto.sensor.shelf
                            CollectorLineParser.put(outJson, wildvalue, "auto.sensor.shelf", shelfName);
                        } catch (Exception e) {
                            LOG.warning("Cooling element entry: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty map when the response status is failed or the list is absent, which makes
     * every shelf name fall back to its id. A repeated shelf-id keeps the last name seen.
     */
    private Map<String, String> getShelfIdToName(ZapiClient client) throws Exception {
        Map<String, String> map = new HashMap<>();
        String xml = client.invoke("storage-shelf-bay-list-info", Map.of());
        RawResponseWriter.write(name(), "storage-shelf-bay-list-info", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
        if (results == null) results = doc.getDocumentElement();
        if ("failed".equalsIgnoreCase(results.getAttribute("status"))) return map;

        Element shelfBayList = ZapiXmlHelper.getFirstChild(results, "shelf-bay-list");
        if (shelfBayList != null) {
            for (Element info : ZapiXmlHelper.getChildren(shelfBayList, "shelf-bay-list-info")) {
                String shelfId = ZapiXmlHelper.getChildText(info, "shelf-id");
                String shelfName = ZapiXmlHelper.getChildText(info, "shelf-name");
                map.put(shelfId, shelfName);
            }
        }
        return map;
    }

    /**
     * Makes one request asking for up to 50 records and does not follow a next tag, so only nodes
     * in that first response are returned; entries with a missing or empty node name are dropped.
     */
    private List<String> getNodeNames(ZapiClient client) throws Exception {
        List<String> nodes = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("max-records", "50");
        String xml = client.invoke("system-node-get-iter", params);
        RawResponseWriter.write(name(), "system-node-get-iter", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element attrsList = ZapiXmlHelper.path(doc.getDocumentElement(), "results", "attributes-list");
        if (attrsList != null) {
            for (Element nodeInfo : ZapiXmlHelper.getChildren(attrsList, "node-details-info")) {
                String name = ZapiXmlHelper.getChildText(nodeInfo, "node");
                if (name != null && !name.isEmpty()) nodes.add(name);
            }
        }
        return nodes;
    }
}
