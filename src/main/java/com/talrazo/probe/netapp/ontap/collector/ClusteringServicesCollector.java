/*
 * Reports cluster failover status from one cf-status ZAPI call as three cluster-level values:
 * whether failover is enabled, its state as a numeric code, and whether the interconnect is up.
 * The raw response is passed to RawResponseWriter, then the values are read from the results
 * element. They are written under the _cluster entity, and because none of the keys starts with
 * auto., all three land in its perf object.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ClusteringServicesCollector extends AbstractPaginatingCollector {

    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Gives each failover state name a fixed code from 0 to 19; the reported state is lowercased
     * before lookup, so matching ignores case.
     */
    private static final Map<String, String> STATE_MAP;

    static {
        STATE_MAP = Map.ofEntries(
            Map.entry("connected", "0"),
            Map.entry("takeover_scheduled", "1"),
            Map.entry("takeover_started", "2"),
            Map.entry("takeover", "3"),
            Map.entry("taken_over", "4"),
            Map.entry("takeover_failed", "5"),
            Map.entry("sfo_takeover_phase", "6"),
            Map.entry("relocating_aggrs_before_takeover", "7"),
            Map.entry("sfo_takeover_phase_done", "8"),
            Map.entry("sfo_takenover_phase_done", "9"),
            Map.entry("sfo_takeover_phase_aborted", "10"),
            Map.entry("sfo_takenover_phase_aborted", "11"),
            Map.entry("giving_back", "12"),
            Map.entry("giveback_partial_waiting", "13"),
            Map.entry("giveback_partial_connected", "14"),
            Map.entry("waiting_for_root_aggr", "15"),
            Map.entry("waiting", "16"),
            Map.entry("in_maintenance_mode", "17"),
            Map.entry("pending_shutdown", "18"),
            Map.entry("error", "19")
        );
    }

    @Override public String name() { return "NetAppClusteringServices"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // This is a single unpaged call, and all three values are read from its results element.
        String xml = client.invoke("cf-status", Map.of());
        RawResponseWriter.write("NetAppClusteringServices", "cf-status", xml);
        Document doc = ZapiXmlHelper.parse(xml);
        Element root = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");

        String isEnabled = ZapiXmlHelper.getChildText(root, "is-enabled");
        String state = ZapiXmlHelper.getChildText(root, "state");
        String isInterconnectUp = ZapiXmlHelper.getChildText(root, "is-interconnect-up");

        // Only the exact text "true" stores "1"; "false", any other text or a missing element
        // stores "0".
        CollectorLineParser.putCluster(outJson, "is_enabled",
                BOOLEAN_MAP.getOrDefault(isEnabled, "0"));

        // A missing state, or one not in the map, stores "19", the same code as "error"; for
        // example "Connected" lowercases to "connected" and stores "0".
        CollectorLineParser.putCluster(outJson, "state",
                STATE_MAP.getOrDefault(state != null ? state.toLowerCase() : "", "19"));

        CollectorLineParser.putCluster(outJson, "is_interconnect_up",
                BOOLEAN_MAP.getOrDefault(isInterconnectUp, "0"));
    }
}
