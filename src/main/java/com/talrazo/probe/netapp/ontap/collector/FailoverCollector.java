/*
 * Pages through cf-get-iter and turns each node's storage failover state into a numeric code and
 * an alert flag, keyed by node name. Hyphenated state text is converted to underscore form, looked
 * up in a fixed table, and any unknown or missing state is treated as "36", the same code as
 * "error". The node, partner name and original state text are also output as attributes, with
 * missing values written as "".
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** Storage failover collector (NetAppFailover). Emits node_state + node_state_alert per node. */
public final class FailoverCollector extends AbstractPaginatingCollector {

    /**
     * Keys use underscores, so incoming states must have hyphens replaced before lookup; codes run
     * from "0" for connected to "36" for error.
     */
    private static final Map<String, String> NODE_STATE_MAP = Map.ofEntries(
            Map.entry("connected", "0"),
            Map.entry("takeover_scheduled", "1"),
            Map.entry("takeover_started", "2"),
            Map.entry("takeover", "3"),
            Map.entry("takeover_failed", "4"),
            Map.entry("giveback_partial_waiting", "5"),
            Map.entry("giveback_partial_connected", "6"),
            Map.entry("waiting_for_root_aggr", "7"),
            Map.entry("waiting", "8"),
            Map.entry("in_maintenance_mode", "9"),
            Map.entry("pending_shutdown", "10"),
            Map.entry("relocating_aggrs_before_takeover", "11"),
            Map.entry("sfo_takeover_phase_done", "12"),
            Map.entry("sfo_takenover_phase_done", "13"),
            Map.entry("sfo_takeover_phase_aborted", "14"),
            Map.entry("sfo_takenover_phase_aborted", "15"),
            Map.entry("in_non_HA_mode", "16"),
            Map.entry("cfo_takeover_failed", "17"),
            Map.entry("sfo_takeover_phase", "18"),
            Map.entry("relocated_aggrs_before_takeover", "19"),
            Map.entry("giving_back", "20"),
            Map.entry("giveback_failed_autogiveback_disabled", "21"),
            Map.entry("giveback_failed_autogiveback_scheduled", "22"),
            Map.entry("previous_giveback_failed", "23"),
            Map.entry("takeover_disk_inventory_not_received", "24"),
            Map.entry("takeover_partner_missing_disks", "25"),
            Map.entry("takeover_autogiveback_scheduled", "26"),
            Map.entry("takeover_network_failure", "27"),
            Map.entry("takeover_autogiveback_deferred", "28"),
            Map.entry("automatic_takeover_disabled_connected", "29"),
            Map.entry("automatic_takeover_disabled_waiting", "30"),
            Map.entry("ndo_upgrade_in_progress", "31"),
            Map.entry("own_aggr_non_local_connected", "32"),
            Map.entry("own_aggr_non_local_waiting", "33"),
            Map.entry("clusterwait_connected", "34"),
            Map.entry("clusterwait_waiting", "35"),
            Map.entry("error", "36")
    );

    @Override public String name() { return "NetAppFailover"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Each page's attributes list is handed to this callback, which processes every
        // storage-failover-info entry in it.
        iteratePages(client, "cf-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "storage-failover-info")) {
                try {
                    Element sfo = ZapiXmlHelper.getFirstChild(info, "sfo-node-info");
                    // Entries without sfo-node-info or node-related-info are skipped without
                    // output or logging.
                    if (sfo == null) continue;
                    Element nodeRelated = ZapiXmlHelper.getFirstChild(sfo, "node-related-info");
                    if (nodeRelated == null) continue;
                    String node = ZapiXmlHelper.getChildText(nodeRelated, "node");
                    String nodeState = ZapiXmlHelper.getChildText(nodeRelated, "node-state");
                    // A null state gives an empty key; "takeover-failed" becomes "takeover_failed"
                    // and maps to "4".
                    String stateKey = (nodeState != null) ? nodeState.replace("-", "_") : "";
                    // Unmatched states, including an empty key, fall back to "36", so they read
                    // the same as an explicit error state.
                    String stateNum = NODE_STATE_MAP.getOrDefault(stateKey, "36");
                    CollectorLineParser.put(outJson, node, "node_state", stateNum);
                    // Only the connected state ("0") clears the alert; every other code, including
                    // the fallback, sets it to 1.
                    int alert = "0".equals(stateNum) ? 0 : 1;
                    CollectorLineParser.put(outJson, node, "node_state_alert", String.valueOf(alert));

                    // Missing ZAPI fields are emitted as empty strings rather than null
                    CollectorLineParser.put(outJson, node, "auto.failover.node",
                            node != null ? node : "");
                    String partnerName = ZapiXmlHelper.getChildText(nodeRelated, "partner-name");
                    CollectorLineParser.put(outJson, node, "auto.failover.partner_name",
                            partnerName != null ? partnerName : "");
                    CollectorLineParser.put(outJson, node, "auto.failover.node_state",
                            nodeState != null ? nodeState : "");
                } catch (Exception e) { LOG.warning("Failover entry: " + e.getMessage()); }
            }
        });
    }
}
