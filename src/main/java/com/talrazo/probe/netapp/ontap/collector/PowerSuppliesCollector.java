/*
 * Builds per-PSU metrics and inventory from shelf environment data. It first maps shelf ids to
 * shelf names with storage-shelf-bay-list-info and lists node names with system-node-get-iter. For
 * each node it then calls storage-shelf-environment-list-info and walks every shelf's
 * power-supply-info entries. Installed PSUs are keyed as shelf id, two pipes, then PSU number, and
 * each gets psu_error plus shelf name, PSU name, serial, part, type and firmware attributes. A
 * node whose response reports status failed is skipped, and an exception in one shelf or PSU is
 * logged without stopping the others.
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
 * Shelf PSUs.
 *
 * <p>Two passes: {@code storage-shelf-bay-list-info} for shelf_id→name, then
 * {@code storage-shelf-environment-list-info} per node. Skips PSUs that are not
 * installed ({@code power-supply-is-not-installed=true}). psu_error is the only
 * numeric metric; everything else goes to {@code auto.*} attributes.</p>
 *
 * <p>The wildvalue is {@code shelf_id + "||" + psu_number} (double pipe).</p>
 */
public final class PowerSuppliesCollector extends AbstractPaginatingCollector {

    /**
     * Exact-match lookup: only lowercase true and false are translated. Any other psu-error text,
     * including an empty one, falls back to "0" at the call site.
     */
    private static final Map<String, String> BOOLEAN_MAP =
            Map.of("false", "0", "true", "1");

    @Override
    public String name() {
        return "NetAppPowerSupplies";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Fetched once before the node loop and shared by every node. An empty map still works,
        // because shelf names then fall back to the shelf id.
        Map<String, String> shelfIdToName = getShelfIdToName(client);

        for (String node : getNodeNames(client)) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("node-name", node);
            String envXml = client.invoke("storage-shelf-environment-list-info", params);
            RawResponseWriter.write(name(), "storage-shelf-environment-list-info", envXml);
            Document envDoc = ZapiXmlHelper.parse(envXml);

            Element results = ZapiXmlHelper.getFirstChild(envDoc.getDocumentElement(), "results");
            if (results == null) results = envDoc.getDocumentElement();
            // A failed per-node call is skipped so the other nodes are still collected. The status
            // attribute is read from results or, when that element is absent, from the root.
            if ("failed".equalsIgnoreCase(results.getAttribute("status"))) continue;

            Element channelList = ZapiXmlHelper.path(envDoc.getDocumentElement(),
                    "results", "shelf-environ-channel-list",
                    "shelf-environ-channel-info", "shelf-environ-shelf-list");
            // When path finds no shelf list along that element chain, this node contributes no
            // PSUs.
            if (channelList == null) continue;

            for (Element shelfInfo : ZapiXmlHelper.getChildren(channelList, "shelf-environ-shelf-info")) {
                try {
                    String shelfId = ZapiXmlHelper.getChildText(shelfInfo, "shelf-id");
                    Element psuList = ZapiXmlHelper.getFirstChild(shelfInfo, "power-supply-list");
                    if (psuList == null) continue;
                    for (Element psu : ZapiXmlHelper.getChildren(psuList, "power-supply-info")) {
                        try {
                            // The not-installed check is case-insensitive; a missing or non-true
                            // value keeps the PSU.
                            if ("true".equalsIgnoreCase(
                                    ZapiXmlHelper.getChildText(psu, "power-supply-is-not-installed"))) {
                                continue;
                            }
                            String psuNum = ZapiXmlHelper.getChildText(psu, "power-supply-element-number");
                            // A shelf id absent from the bay list, for example after a failed bay
                            // call, uses the id itself as the shelf name.
                            String shelfName = shelfIdToName.getOrDefault(shelfId, shelfId);
                            String psuName = "PSU " + psuNum;
                            // For example, shelf id 1.0 and element number 2 give the key 1.0||2
                            // and the name PSU 2.
                            String wildvalue = shelfId + "||" + psuNum;

                            // Numeric metric
                            CollectorLineParser.put(outJson, wildvalue, "psu_error",
                                    BOOLEAN_MAP.getOrDefault(
                                            ZapiXmlHelper.getChildText(psu, "power-supply-is-error"), "0"));

                            // Inventory attributes
                            CollectorLineParser.put(outJson, wildvalue, "auto.shelf.name", shelfName);
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.name", psuName);
                            String psuSerial = ZapiXmlHelper.getChildText(psu, "power-supply-serial-no");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.serial_number", n(psuSerial));
                            String psuPart = ZapiXmlHelper.getChildText(psu, "power-supply-part-no");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.part_number", n(psuPart));
                            String psuType = ZapiXmlHelper.getChildText(psu, "power-supply-type");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.type", n(psuType));
                            String psuFwRev = ZapiXmlHelper.getChildText(psu, "power-supply-firmware-revision");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.firmware_revision", n(psuFwRev));
                        } catch (Exception e) {
                            LOG.warning("Power supply entry: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("Shelf power supply parsing: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns an empty map when the call reports status failed or has no shelf-bay-list. If a
     * shelf id repeats, the name from the last entry seen is kept.
     */
    private Map<String, String> getShelfIdToName(ZapiClient client) throws Exception {
        Map<String, String> map = new HashMap<>();
        String bayXml = client.invoke("storage-shelf-bay-list-info", Map.of());
        RawResponseWriter.write(name(), "storage-shelf-bay-list-info", bayXml);
        Document bayDoc = ZapiXmlHelper.parse(bayXml);
        Element results = ZapiXmlHelper.getFirstChild(bayDoc.getDocumentElement(), "results");
        if (results == null) results = bayDoc.getDocumentElement();
        if ("failed".equalsIgnoreCase(results.getAttribute("status"))) return map;
        Element shelfBayList = ZapiXmlHelper.getFirstChild(results, "shelf-bay-list");
        if (shelfBayList != null) {
            for (Element info : ZapiXmlHelper.getChildren(shelfBayList, "shelf-bay-list-info")) {
                map.put(
                        ZapiXmlHelper.getChildText(info, "shelf-id"),
                        ZapiXmlHelper.getChildText(info, "shelf-name"));
            }
        }
        return map;
    }

    /**
     * Makes one system-node-get-iter request with max-records 50 and reads only that response, so
     * only the nodes it returns are listed. Entries with a null or empty node name are left out.
     */
    private List<String> getNodeNames(ZapiClient client) throws Exception {
        List<String> nodes = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("max-records", "50");
        String xml = client.invoke("system-node-get-iter", params);
        RawResponseWriter.write(name(), "system-node-get-iter", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element attrsList = ZapiXmlHelper.path(doc.getDocumentElement(),
                "results", "attributes-list");
        if (attrsList != null) {
            for (Element nodeInfo : ZapiXmlHelper.getChildren(attrsList, "node-details-info")) {
                String name = ZapiXmlHelper.getChildText(nodeInfo, "node");
                if (name != null && !name.isEmpty()) nodes.add(name);
            }
        }
        return nodes;
    }

}
