/*
 * Collects HA interconnect status for each node from the paged
 * ha-interconnect-connection-status-get-iter results. For each status entry it makes a further
 * ha-interconnect-get-performance-statistics call for that node. Status texts are mapped to
 * numeric codes, and the raw port1 details are kept as auto.ha_pair properties. The statistics are
 * written under the same node-name key, so status and performance values share one entity. Each
 * entry has its own try, so a failure while reading one node or its statistics is logged and the
 * remaining entries are still processed.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HA interconnect: connection status plus performance stats for the same node (nested API call).
 */
public final class HaInterconnectPairCollector extends AbstractPaginatingCollector {

    /**
     * Maps status text to codes 0 to 2. Lookups use getOrDefault with "0", so an unknown or
     * missing status reads the same as error.
     */
    private static final Map<String, String> STATUS_MAP = Map.of("error", "0", "down", "1", "up", "2");
    /**
     * Matching is case-sensitive: only the exact texts ACTIVE and Up are recognised. Anything
     * else, including a missing value, falls back to "0", the same code as ACTIVE.
     */
    private static final Map<String, String> LINK_INFO_MAP = Map.of("ACTIVE", "0", "Up", "1");

    @Override
    public String name() {
        return "NetAppHaInterconnectPair";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "ha-interconnect-connection-status-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "ha-interconnect-status-info")) {
                try {
                    // The node name keys every field of this entry and is also the parameter of
                    // the nested statistics call.
                    String nodeName = ZapiXmlHelper.getChildText(info, "node-name");

                    CollectorLineParser.put(outJson, nodeName, "ic_connection",
                            STATUS_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "ic-connection"), "0"));
                    CollectorLineParser.put(outJson, nodeName, "link_status",
                            STATUS_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "link-status"), "0"));
                    CollectorLineParser.put(outJson, nodeName, "nvlog_rdma",
                            STATUS_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "nvlog-rdma"), "0"));
                    CollectorLineParser.put(outJson, nodeName, "port1_link_info",
                            LINK_INFO_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "port1-link-info"), "0"));

                    // The raw link text is read again so the unmapped value is kept alongside the
                    // numeric port1_link_info code.
                    String port1LinkInfo = ZapiXmlHelper.getChildText(info, "port1-link-info");
                    String port1DataRate = ZapiXmlHelper.getChildText(info, "port1-data-rate");
                    String port1Mtu = ZapiXmlHelper.getChildText(info, "port1-mtu");
                    String port1PortName = ZapiXmlHelper.getChildText(info, "port1-port-name");
                    CollectorLineParser.put(outJson, nodeName, "auto.ha_pair.node_name", nodeName);
                    CollectorLineParser.put(outJson, nodeName, "auto.ha_pair.port1_link_info", port1LinkInfo);
                    CollectorLineParser.put(outJson, nodeName, "auto.ha_pair.port1_data_rate", port1DataRate);
                    CollectorLineParser.put(outJson, nodeName, "auto.ha_pair.port1_mtu", port1Mtu);
                    CollectorLineParser.put(outJson, nodeName, "auto.ha_pair.port1_port_name", port1PortName);

                    // One extra request is made per status entry, so n entries on a page cost n
                    // statistics calls. Map.of throws NullPointerException for a null node name,
                    // and the catch logs it after the status fields have already been written.
                    String perfXml = client.invoke("ha-interconnect-get-performance-statistics", Map.of("node-name", nodeName));
                    RawResponseWriter.write("NetAppHaInterconnectPair", "ha-interconnect-get-performance-statistics", perfXml);
                    Document perfDoc = ZapiXmlHelper.parse(perfXml);
                    // The attributes element is looked for directly under the root first, then
                    // under results.
                    Element attrs = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "attributes");
                    if (attrs == null) {
                        attrs = ZapiXmlHelper.getFirstChild(ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results"), "attributes");
                    }
                    if (attrs != null) {
                        Element perfInfo = ZapiXmlHelper.getFirstChild(attrs, "ha-interconnect-performance-statistics");
                        if (perfInfo != null) {
                            CollectorLineParser.put(outJson, nodeName, "average_bytes_per_transfer",
                                    ZapiXmlHelper.getChildText(perfInfo, "average-bytes-per-transfer"));
                            String avgMb = ZapiXmlHelper.getChildText(perfInfo, "average-megabytes-per-second");
                            // An empty or missing megabytes value means average_bytes_per_second
                            // is not written at all.
                            if (avgMb != null && !avgMb.isEmpty()) {
                                try {
                                    // Converts megabytes per second to bytes with a 1024 * 1024
                                    // factor and truncates, e.g. "1.5" gives 1572864. A value that
                                    // does not parse is skipped without a log entry.
                                    long bytesPerSec = (long) (Double.parseDouble(avgMb) * 1024 * 1024);
                                    CollectorLineParser.put(outJson, nodeName, "average_bytes_per_second", String.valueOf(bytesPerSec));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            // The remaining statistics are copied as reported, without conversion.
                            CollectorLineParser.put(outJson, nodeName, "avg_nvlog_sync_time",
                                    ZapiXmlHelper.getChildText(perfInfo, "avg-nvlog-sync-time"));
                            CollectorLineParser.put(outJson, nodeName, "avg_raid_queue_length",
                                    ZapiXmlHelper.getChildText(perfInfo, "avg-raid-queue-length"));
                            CollectorLineParser.put(outJson, nodeName, "ic_data_aligned",
                                    ZapiXmlHelper.getChildText(perfInfo, "ic-data-aligned"));
                            CollectorLineParser.put(outJson, nodeName, "ic_data_misaligned",
                                    ZapiXmlHelper.getChildText(perfInfo, "ic-data-misaligned"));
                            CollectorLineParser.put(outJson, nodeName, "ic_metadata_aligned",
                                    ZapiXmlHelper.getChildText(perfInfo, "ic-metadata-aligned"));
                            CollectorLineParser.put(outJson, nodeName, "ic_metadata_misaligned",
                                    ZapiXmlHelper.getChildText(perfInfo, "ic-metadata-misaligned"));
                            CollectorLineParser.put(outJson, nodeName, "raid_data_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "raid-data-io"));
                            CollectorLineParser.put(outJson, nodeName, "raid_flush_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "raid-flush-io"));
                            CollectorLineParser.put(outJson, nodeName, "raid_metadata_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "raid-metadata-io"));
                            CollectorLineParser.put(outJson, nodeName, "total_transfers",
                                    ZapiXmlHelper.getChildText(perfInfo, "total-transfers"));
                            CollectorLineParser.put(outJson, nodeName, "wafl_data_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "wafl-data-io"));
                            CollectorLineParser.put(outJson, nodeName, "wafl_flush_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "wafl-flush-io"));
                            CollectorLineParser.put(outJson, nodeName, "wafl_metadata_io",
                                    ZapiXmlHelper.getChildText(perfInfo, "wafl-metadata-io"));
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("HA interconnect entry: " + e.getMessage());
                }
            }
        });
    }
}
