/*
 * Turns per-shelf SAS connector status from an ONTAP ZAPI shelf-environment query into
 * per-connector metrics in the output JSON, and labels each connector with a shelf name taken from
 * a separate shelf-bay query. runCollection first builds a map from shelf id to shelf name. It
 * then walks the channels, shelves and connectors in the environment response and writes each
 * connector's state under a key made of its shelf id and connector number. Both raw responses are
 * passed to RawResponseWriter before parsing. Booleans become "1" or "0", cable details go into
 * inventory keys prefixed auto., and a failure on one connector or shelf is logged without
 * stopping the rest.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CablesConnectorsCollector extends AbstractPaginatingCollector {

    /**
     * Maps only the exact lowercase words; callers turn any other text, including a missing
     * element, into "0".
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");

    @Override public String name() { return "NetAppCablesConnectors"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // The shelf map must be built before connectors are read, because each shelf's name is
        // looked up in it by shelf id.
        Map<String, String> shelfIdMap = buildShelfIdMap(client);
        collectCablesConnectors(client, outJson, shelfIdMap);
    }

    private static Map<String, String> buildShelfIdMap(ZapiClient client) throws Exception {
        Map<String, String> map = new HashMap<>();
        String xml = client.invoke("storage-shelf-bay-list-info", Map.of());
        RawResponseWriter.write("NetAppCablesConnectors", "storage-shelf-bay-list-info", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();
        // The list may sit directly under the root or under a results element, so both places are
        // tried before giving up.
        Element shelfBayList = ZapiXmlHelper.getFirstChild(root, "shelf-bay-list");
        if (shelfBayList == null) {
            shelfBayList = ZapiXmlHelper.getFirstChild(ZapiXmlHelper.getFirstChild(root, "results"), "shelf-bay-list");
        }
        // With no list the map stays empty, so every connector later gets an empty shelf name,
        // which CollectorLineParser.put drops, leaving auto.shelf.name unset.
        if (shelfBayList == null) return map;
        for (Element info : ZapiXmlHelper.getChildren(shelfBayList, "shelf-bay-list-info")) {
            String shelfId = ZapiXmlHelper.getChildText(info, "shelf-id");
            String shelfName = ZapiXmlHelper.getChildText(info, "shelf-name");
            // If a shelf id appears more than once, the name from its last entry is kept.
            map.put(shelfId, shelfName);
        }
        return map;
    }

    private static void collectCablesConnectors(ZapiClient client, JSONObject outJson,
                                                 Map<String, String> shelfIdMap) throws Exception {
        String xml = client.invoke("storage-shelf-environment-list-info", Map.of());
        RawResponseWriter.write("NetAppCablesConnectors", "storage-shelf-environment-list-info", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();

        // Uses the same two-place lookup as the shelf-bay list; if neither place has the list, no
        // connector metrics are written at all.
        Element channelList = ZapiXmlHelper.getFirstChild(root, "shelf-environ-channel-list");
        if (channelList == null) {
            channelList = ZapiXmlHelper.getFirstChild(ZapiXmlHelper.getFirstChild(root, "results"), "shelf-environ-channel-list");
        }
        if (channelList == null) return;

        for (Element channelInfo : ZapiXmlHelper.getChildren(channelList, "shelf-environ-channel-info")) {
            Element shelfList = ZapiXmlHelper.getFirstChild(channelInfo, "shelf-environ-shelf-list");
            if (shelfList == null) continue;

            for (Element shelfInfo : ZapiXmlHelper.getChildren(shelfList, "shelf-environ-shelf-info")) {
                // This try covers one shelf: an exception skips that shelf's remaining connectors
                // and moves on to the next shelf, while the inner try limits errors to a single
                // connector.
                try {
                    String instanceShelfId = ZapiXmlHelper.getChildText(shelfInfo, "shelf-id");

                    Element connInfo = ZapiXmlHelper.getFirstChild(shelfInfo, "connector-information");
                    // A shelf contributes nothing unless it has the whole connector-information,
                    // connector-info, sas-connector-list chain.
                    if (connInfo == null) continue;
                    Element connectorInfo = ZapiXmlHelper.getFirstChild(connInfo, "connector-info");
                    if (connectorInfo == null) continue;
                    Element sasList = ZapiXmlHelper.getFirstChild(connectorInfo, "sas-connector-list");
                    if (sasList == null) continue;

                    String shelfName = shelfIdMap.getOrDefault(instanceShelfId, "");

                    for (Element conn : ZapiXmlHelper.getChildren(sasList, "sas-connector-info")) {
                        try {
                            String connectorNo = ZapiXmlHelper.getChildText(conn, "connector-no");
                            // The entity key joins shelf id and connector number, so shelf id "1"
                            // with connector "3" gives "1||3", and connectors with the same number
                            // on different shelves stay distinct.
                            String wildvalue = instanceShelfId + "||" + connectorNo;

                            CollectorLineParser.put(outJson, wildvalue, "is_cable_connected",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(conn, "is-cable-connected"), "0"));
                            CollectorLineParser.put(outJson, wildvalue, "is_connector_error",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(conn, "is-connector-error"), "0"));
                            // Keys without the auto. prefix go to the entity's perf object and
                            // auto. keys go to inventory, as decided in
                            // CollectorLineParser.putParsed.
                            CollectorLineParser.put(outJson, wildvalue, "auto.shelf.name", shelfName);

                            String cableType = ZapiXmlHelper.getChildText(conn, "cable-type");
                            // Missing text becomes an empty string, which put skips, so a missing
                            // cable field leaves its inventory key out rather than storing an
                            // empty value.
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_type", cableType == null ? "" : cableType);
                            String cableMfr = ZapiXmlHelper.getChildText(conn, "cable-manufacturer");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_manufacturer", cableMfr == null ? "" : cableMfr);
                            String cableTech = ZapiXmlHelper.getChildText(conn, "cable-technology");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_technology", cableTech == null ? "" : cableTech);
                            String cableLen = ZapiXmlHelper.getChildText(conn, "cable-length");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_length", cableLen == null ? "" : cableLen);
                            String cableSerial = ZapiXmlHelper.getChildText(conn, "cable-serial-no");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_serial_number", cableSerial == null ? "" : cableSerial);
                            String attachedSerial = ZapiXmlHelper.getChildText(conn, "attached-serial-no");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.attached_serial_number", attachedSerial == null ? "" : attachedSerial);
                            String cablePart = ZapiXmlHelper.getChildText(conn, "cable-part-no");
                            CollectorLineParser.put(outJson, wildvalue, "auto.connector.cable_part_number", cablePart == null ? "" : cablePart);
                        } catch (Exception e) { LOG.warning("SAS connector entry: " + e.getMessage()); }
                    }
                } catch (Exception e) { LOG.warning("Shelf connector parsing: " + e.getMessage()); }
            }
        }
    }
}
