/*
 * Pages through vserver-peer-get-iter results with maxPages overridden to 10, and writes one row
 * per SVM peer relationship keyed "vserver||peer-vserver". Each row gets a numeric peer_state and
 * auto.svm_peer.* text properties, and a failure on one peer entry is logged while the rest of the
 * page continues.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class SvmPeersCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppSvmPeers"; }
    @Override protected int maxPages() { return 10; }

    /**
     * Encodes peer states as codes 0 to 6, so "suspended" becomes "5"; any unlisted or absent
     * state, including different letter case, becomes an empty string through the default where
     * the map is read.
     */
    private static final Map<String, String> PEER_STATE_MAP = Map.ofEntries(
            Map.entry("peered", "0"),
            Map.entry("pending", "1"),
            Map.entry("initializing", "2"),
            Map.entry("initiated", "3"),
            Map.entry("rejected", "4"),
            Map.entry("suspended", "5"),
            Map.entry("deleted", "6")
    );

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "vserver-peer-get-iter", attrsList -> {
            List<Element> peerInfos = ZapiXmlHelper.getChildren(attrsList, "vserver-peer-info");
            for (Element info : peerInfos) {
                try {
                    String vserver = ZapiXmlHelper.getChildText(info, "vserver");
                    String peerVserver = ZapiXmlHelper.getChildText(info, "peer-vserver");
                    String peerState = ZapiXmlHelper.getChildText(info, "peer-state");
                    String peerCluster = ZapiXmlHelper.getChildText(info, "peer-cluster");
                    String remoteName = ZapiXmlHelper.getChildText(info, "remote-vserver-name");

                    // For example, "svm1||svm1_dr"; two entries with the same pair of names write
                    // to the same row key.
                    String wildvalue = vserver + "||" + peerVserver;

                    CollectorLineParser.put(outJson, wildvalue, "peer_state", PEER_STATE_MAP.getOrDefault(peerState, ""));
                    CollectorLineParser.put(outJson, wildvalue, "auto.svm_peer.vserver", n(vserver));
                    CollectorLineParser.put(outJson, wildvalue, "auto.svm_peer.peer_vserver", n(peerVserver));
                    CollectorLineParser.put(outJson, wildvalue, "auto.svm_peer.peer_cluster", n(peerCluster));
                    CollectorLineParser.put(outJson, wildvalue, "auto.svm_peer.remote_vserver_name", n(remoteName));
                } catch (Exception e) {
                    LOG.warning("SVM peer entry: " + e.getMessage());
                }
            }
        });
    }
}
