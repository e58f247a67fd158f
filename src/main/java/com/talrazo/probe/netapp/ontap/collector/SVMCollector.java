/*
 * Writes one row per non-system vserver from the paged vserver-get-iter listing, keyed by the
 * vserver uuid. Each row holds numeric codes for operational and administrative state plus
 * auto.vserver.* inventory fields. State strings are matched exactly against two fixed tables, and
 * unmatched values become "". A bad entry is logged and skipped.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * SVM passthrough. System vservers are skipped.
 */
public final class SVMCollector extends AbstractPaginatingCollector {

    /**
     * Codes for operational state. "running" is 1 here, while STATE_MAP maps it to 2.
     */
    private static final Map<String, String> OPERATIONAL_STATE_MAP = Map.of(
            "stopped", "0", "running", "1"
    );
    /**
     * Lookups are case-sensitive, so "Running" maps to "".
     */
    private static final Map<String, String> STATE_MAP = Map.ofEntries(
            Map.entry("initializing", "0"), Map.entry("starting", "1"),
            Map.entry("running", "2"), Map.entry("stopping", "3"),
            Map.entry("stopped", "4"), Map.entry("deleting", "5")
    );

    @Override public String name() { return "NetAppSVM"; }
    /**
     * Returns 10 in place of the inherited page limit.
     */
    @Override protected int maxPages() { return 10; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "vserver-get-iter", attrsList -> {
            for (Element vs : ZapiXmlHelper.getChildren(attrsList, "vserver-info")) {
                try {
                    String uuid = ZapiXmlHelper.getChildText(vs, "uuid");
                    String vserverType = ZapiXmlHelper.getChildText(vs, "vserver-type");
                    // The type comparison ignores case, so "SYSTEM" is skipped too. Other types,
                    // including a missing one, are kept.
                    if ("system".equalsIgnoreCase(vserverType)) continue;
                    // Immutable maps reject null keys, so missing states map to "".
                    String operationalState = ZapiXmlHelper.getChildText(vs, "operational-state");
                    String state = ZapiXmlHelper.getChildText(vs, "state");
                    // State metrics are written under the uuid whatever its value, while the
                    // inventory below is written only for a non-empty uuid.
                    CollectorLineParser.put(outJson, uuid, "operational_state",
                            OPERATIONAL_STATE_MAP.getOrDefault(operationalState != null ? operationalState : "", ""));
                    CollectorLineParser.put(outJson, uuid, "state",
                            STATE_MAP.getOrDefault(state != null ? state : "", ""));
                    if (uuid != null && !uuid.isEmpty()) {
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.name", n(ZapiXmlHelper.getChildText(vs, "vserver-name")));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.ip_space", n(ZapiXmlHelper.getChildText(vs, "ipspace")));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.snapshot_policy", n(ZapiXmlHelper.getChildText(vs, "snapshot-policy")));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.type", n(vserverType));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.max_volumes", n(ZapiXmlHelper.getChildText(vs, "max-volumes")));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.quota_policy", n(ZapiXmlHelper.getChildText(vs, "quota-policy")));
                        CollectorLineParser.put(outJson, uuid, "auto.vserver.root_volume", n(ZapiXmlHelper.getChildText(vs, "root-volume")));
                    }
                } catch (Exception e) {
                    // The entry is logged and skipped, and the remaining vservers on the page are
                    // still processed.
                    LOG.warning("SVM entry parsing: " + e.getMessage());
                }
            }
        });
    }
}
