/*
 * Writes node or system identity properties into outJson, choosing the request path from the mode
 * in the active NetAppConfig. Cluster_Mode pages through system-node-get-iter and writes one row
 * per node, keyed by node name. Any other mode makes one system-get-info call and writes a single
 * row keyed by the system name.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.config.NetAppConfig;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs in 7-Mode or Cluster-Mode based on the
 * {@link NetAppConfig#getActiveResolved() active NetAppConfig}, which must be
 * bound via {@code NetAppConfig.bindActiveResolved()} before the run.
 */
public final class SystemInfoCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppSystemInfo"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // The active config is read at each run; when none is bound, the run fails with
        // IllegalStateException before any request is sent.
        NetAppConfig config = NetAppConfig.getActiveResolved();
        if (config == null) {
            throw new IllegalStateException(
                    "No active NetAppConfig bound; call NetAppConfig.bindActiveResolved() before running collectors");
        }
        String mode = config.getMode();
        // The match ignores case, so "cluster_mode" also selects the cluster path; any other
        // value, including null or empty, goes to the 7-Mode path.
        if ("Cluster_Mode".equalsIgnoreCase(mode)) {
            runClusterMode(client, outJson);
        } else {
            run7Mode(client, outJson);
        }
    }

    private void runClusterMode(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "system-node-get-iter", attrsList -> {
            List<Element> nodes = ZapiXmlHelper.getChildren(attrsList, "node-details-info");
            for (Element nodeInfo : nodes) {
                try {
                    String node = ZapiXmlHelper.getChildText(nodeInfo, "node");
                    // Nodes without a name are skipped, because the name is the row key.
                    if (node.isEmpty()) continue;

                    // The mode value is fixed text here and is not read from the response.
                    CollectorLineParser.put(outJson, node, "auto.system.mode", "Cluster_Mode");
                    CollectorLineParser.put(outJson, node, "auto.netapp.name", node);
                    CollectorLineParser.put(outJson, node, "auto.netapp.location",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-location"));
                    CollectorLineParser.put(outJson, node, "auto.netapp.model",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-model"));
                    CollectorLineParser.put(outJson, node, "auto.netapp.serial_number",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-serial-number"));
                    CollectorLineParser.put(outJson, node, "auto.netapp.storage_configuration",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-storage-configuration"));
                    CollectorLineParser.put(outJson, node, "auto.netapp.node_uuid",
                            ZapiXmlHelper.getChildText(nodeInfo, "node-uuid"));
                } catch (Exception e) {
                    // A failure on one node is logged, and the remaining nodes on the page are
                    // still written.
                    LOG.warning("System info node: " + e.getMessage());
                }
            }
        });
    }

    private void run7Mode(ZapiClient client, JSONObject outJson) throws Exception {
        String xml = client.invoke("system-get-info", Map.of());
        com.talrazo.probe.netapp.util.RawResponseWriter.write(name(), "system-get-info", xml);

        Document doc = ZapiXmlHelper.parse(xml);
        Element root = doc.getDocumentElement();
        Element results = ZapiXmlHelper.getFirstChild(root, "results");
        // Without a results child, system-info is looked up directly under the root.
        if (results == null) results = root;

        Element systemInfo = ZapiXmlHelper.getFirstChild(results, "system-info");
        // Without a system-info element, nothing is written and the run ends without error.
        if (systemInfo == null) return;

        String systemName = ZapiXmlHelper.getChildText(systemInfo, "system-name");
        // An empty system-name becomes "system", which is then used both as the row key and as the
        // auto.netapp.name value.
        if (systemName.isEmpty()) systemName = "system";

        CollectorLineParser.put(outJson, systemName, "auto.system.mode", "7_Mode");
        CollectorLineParser.put(outJson, systemName, "auto.netapp.name", systemName);
        CollectorLineParser.put(outJson, systemName, "auto.netapp.model",
                ZapiXmlHelper.getChildText(systemInfo, "system-model"));
        CollectorLineParser.put(outJson, systemName, "auto.netapp.serial_number",
                ZapiXmlHelper.getChildText(systemInfo, "system-serial-number"));
        CollectorLineParser.put(outJson, systemName, "auto.netapp.partner_system_name",
                ZapiXmlHelper.getChildText(systemInfo, "partner-system-name"));

        String memStr = ZapiXmlHelper.getChildText(systemInfo, "memory-size");
        // memory-size is treated as megabytes and converted by integer division, so 16384 gives
        // "16 GB" and 1536 gives "1 GB". Non-numeric text is written unchanged, and an empty value
        // is written as an empty string.
        if (!memStr.isEmpty()) {
            try {
                long mb = Long.parseLong(memStr);
                CollectorLineParser.put(outJson, systemName, "auto.netapp.memory_size", (mb / 1024) + " GB");
            } catch (NumberFormatException e) {
                CollectorLineParser.put(outJson, systemName, "auto.netapp.memory_size", memStr);
            }
        } else {
            CollectorLineParser.put(outJson, systemName, "auto.netapp.memory_size", "");
        }

        CollectorLineParser.put(outJson, systemName, "auto.netapp.processor_count",
                ZapiXmlHelper.getChildText(systemInfo, "number-of-processors"));
    }
}
