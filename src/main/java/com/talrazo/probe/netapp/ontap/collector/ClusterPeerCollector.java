/*
 * Reports the health of cluster peer connections as seen from each originating node, reading paged
 * cluster-peer-health-info records through iteratePages. Each record becomes one entity keyed by
 * originating and destination node. The entity holds three health flags, two ping states mapped to
 * numeric codes, and the cluster and node names as inventory. An exception in one record is logged
 * and the loop moves on to the next record.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class ClusterPeerCollector extends AbstractPaginatingCollector {

    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Ping states are matched after hyphens are changed to underscores, so "session-reachable"
     * becomes "session_reachable" and stores "3"; any state not listed stores "0", the same code
     * as unknown_node.
     */
    private static final Map<String, String> PING_STATUS_MAP = Map.ofEntries(
        Map.entry("unknown_node", "0"),
        Map.entry("internal_error", "1"),
        Map.entry("unreachable", "2"),
        Map.entry("session_reachable", "3"),
        Map.entry("interface_reachable", "4"),
        Map.entry("address_family_mismatch", "5"));

    @Override public String name() { return "NetAppClusterPeer"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "cluster-peer-health-info-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "cluster-peer-health-info")) {
                try {
                    String destCluster = ZapiXmlHelper.getChildText(info, "destination-cluster");
                    String destNode = ZapiXmlHelper.getChildText(info, "destination-node");
                    String origNode = ZapiXmlHelper.getChildText(info, "originating-node");

                    // For example, originating node "n1" and destination node "n2" give the entity
                    // "n1||n2", so each direction of a peer pair is a separate entity.
                    String wildvalue = origNode + "||" + destNode;
                    if (wildvalue == null || wildvalue.isEmpty()) continue;

                    // Health flags match only the exact text "true" or "false"; any other value,
                    // or a missing element, stores "0".
                    CollectorLineParser.put(outJson, wildvalue, "is_cluster_healthy",
                            BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-cluster-healthy"), "0"));
                    CollectorLineParser.put(outJson, wildvalue, "is_destination_node_available",
                            BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-destination-node-available"), "0"));
                    CollectorLineParser.put(outJson, wildvalue, "is_node_healthy",
                            BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-node-healthy"), "0"));
                    String dataPingStatus = ZapiXmlHelper.getChildText(info, "data-ping");
                    CollectorLineParser.put(outJson, wildvalue, "data_ping",
                            PING_STATUS_MAP.getOrDefault(dataPingStatus.replace("-", "_"), "0"));
                    String icmpPingStatus = ZapiXmlHelper.getChildText(info, "icmp-ping");
                    CollectorLineParser.put(outJson, wildvalue, "icmp_ping",
                            PING_STATUS_MAP.getOrDefault(icmpPingStatus.replace("-", "_"), "0"));
                    // The names are also stored as auto. inventory values, which
                    // CollectorLineParser keeps apart from the numeric perf values.
                    CollectorLineParser.put(outJson, wildvalue, "auto.cluster_peer.destination_cluster", n(destCluster));
                    CollectorLineParser.put(outJson, wildvalue, "auto.cluster_peer.destination_node", n(destNode));
                    CollectorLineParser.put(outJson, wildvalue, "auto.cluster_peer.originating_node", n(origNode));
                } catch (Exception e) { LOG.warning("Cluster peer entry: " + e.getMessage()); }
            }
        });
    }
}
