/*
 * Reads cluster node health and inventory through the paginated system-node-get-iter call,
 * handling each node-details-info element in the page callback. Each node is keyed by its node
 * name. Boolean health flags become 1/0 strings, uptime and failure counts pass through n(), and
 * NVRAM battery status is reduced to a code from 0 to 3. Model, serial number, storage
 * configuration and CPU firmware are written as auto.node.* inventory attributes. An exception on
 * one node is logged, and the remaining nodes on the page are still processed.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Cluster nodes.
 *
 * <p>Health flags are mapped to 0/1, NVRAM battery status to 0..3, and
 * inventory and firmware attributes are written as {@code auto.node.*}.</p>
 */
public final class NodesCollector extends AbstractPaginatingCollector {

    @Override
    public String name() {
        return "NetAppNodes";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Each callback call receives one page's attributes-list from iteratePages and writes
        // every node on it into the shared outJson.
        iteratePages(client, "system-node-get-iter", attrsList -> {
            for (Element nodeInfo : ZapiXmlHelper.getChildren(attrsList, "node-details-info")) {
                try {
                    String node = ZapiXmlHelper.getChildText(nodeInfo, "node");
                    // A node without a name has no key to write under, so none of its values are
                    // written.
                    if (node.isEmpty()) continue;
                    CollectorLineParser.put(outJson, node, "is_node_eligible",
                            boolToNum(ZapiXmlHelper.getChildText(nodeInfo, "is-node-cluster-eligible")));
                    CollectorLineParser.put(outJson, node, "is_node_healthy",
                            boolToNum(ZapiXmlHelper.getChildText(nodeInfo, "is-node-healthy")));
                    CollectorLineParser.put(outJson, node, "is_node_epsilon",
                            boolToNum(ZapiXmlHelper.getChildText(nodeInfo, "is-epsilon-node")));
                    CollectorLineParser.put(outJson, node, "env_over_temperature",
                            boolToNum(ZapiXmlHelper.getChildText(nodeInfo, "env-over-temperature")));
                    CollectorLineParser.put(outJson, node, "node_uptime",
                            n(ZapiXmlHelper.getChildText(nodeInfo, "node-uptime")));
                    CollectorLineParser.put(outJson, node, "env_failed_fan_count",
                            n(ZapiXmlHelper.getChildText(nodeInfo, "env-failed-fan-count")));
                    CollectorLineParser.put(outJson, node, "env_failed_power_supply_count",
                            n(ZapiXmlHelper.getChildText(nodeInfo, "env-failed-power-supply-count")));

                    String nvramStatus = ZapiXmlHelper.getChildText(nodeInfo, "nvram-battery-status");
                    CollectorLineParser.put(outJson, node, "nvram_battery_status",
                            mapNvramStatus(nvramStatus));

                    // Inventory attributes
                    CollectorLineParser.put(outJson, node, "auto.node.name", node);
                    CollectorLineParser.put(outJson, node, "auto.node.model",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-model"));
                    CollectorLineParser.put(outJson, node, "auto.node.serial_number",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-serial-number"));
                    CollectorLineParser.put(outJson, node, "auto.node.storage_configuration",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-storage-configuration"));
                    CollectorLineParser.put(outJson, node, "auto.node.cpu_firmware",
                            ZapiXmlHelper.getChildText(nodeInfo, "cpu-firmware-release"));
                } catch (Exception e) {
                    LOG.warning("Node info parsing: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Case-insensitive: "TRUE" gives "1" and "False" gives "0". An empty value counts as false and
     * gives "0", while any other text, such as "unknown", is returned unchanged.
     */
    private static String boolToNum(String val) {
        if ("true".equalsIgnoreCase(val))  return "1";
        if ("false".equalsIgnoreCase(val)) return "0";
        return val.isEmpty() ? "0" : val;
    }

    /**
     * Lowercases before matching, so "BATTERY_OK" maps to "0", battery_low to "1" and
     * battery_failed to "2". Null, empty and unrecognised statuses all share code "3".
     */
    private static String mapNvramStatus(String status) {
        if (status == null || status.isEmpty()) return "3";
        switch (status.toLowerCase()) {
            case "battery_ok":     return "0";
            case "battery_low":    return "1";
            case "battery_failed": return "2";
            default:               return "3";
        }
    }
}
