/*
 * Turns every fabricVlan object into a DN-keyed JSON entry and stores the VLAN's name, dn and id
 * beside its state codes. Each state attribute becomes a number through one of the static lookup
 * tables. The tables are filled once in the static block and only read afterwards. The same
 * OVERLAP_STATE table serves both the fabric A and fabric B overlap attributes.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VLANsCollector — collects VLAN metrics from fabricVlan.
 */
public final class VLANsCollector extends AbstractUcsCollector {

    /**
     * Each table pairs the attribute strings the code recognises with the numeric code written to
     * the output, and mapStateStr receives the table together with the raw attribute.
     */
    private static final Map<String, Integer> CONFIG_ISSUES = new HashMap<String, Integer>();
    private static final Map<String, Integer> CONFIG_OVERLAP = new HashMap<String, Integer>();
    private static final Map<String, Integer> VLAN_OPER_STATE = new HashMap<String, Integer>();
    private static final Map<String, Integer> OVERLAP_STATE = new HashMap<String, Integer>();
    private static final Map<String, Integer> PRIMARY_VLAN_STATE = new HashMap<String, Integer>();

    static {
        CONFIG_ISSUES.put("", 0);
        CONFIG_ISSUES.put("conflicting-vlan-access", 1);
        CONFIG_ISSUES.put("unsupported-multicast-policy", 2);

        CONFIG_OVERLAP.put("ok", 1);
        CONFIG_OVERLAP.put("error-reserved-conflict", 2);

        VLAN_OPER_STATE.put("ok", 1);
        VLAN_OPER_STATE.put("error-misconfigured", 2);

        // Overlap codes start with "not-active" as 0 rather than at 1 like most of these tables.
        OVERLAP_STATE.put("not-active", 0);
        OVERLAP_STATE.put("ok", 1);
        OVERLAP_STATE.put("active", 2);
        OVERLAP_STATE.put("sharing-type-mismatch", 3);
        OVERLAP_STATE.put("primary-id-mismatch", 4);

        PRIMARY_VLAN_STATE.put("ok", 1);
        PRIMARY_VLAN_STATE.put("is-empty", 2);
        PRIMARY_VLAN_STATE.put("does-not-exists", 3);
        PRIMARY_VLAN_STATE.put("does-not-exist", 3); // both spellings
        PRIMARY_VLAN_STATE.put("is-not-primary-type", 4);
        PRIMARY_VLAN_STATE.put("is-in-error-state", 5);
    }

    @Override
    public String name() {
        return "Cisco_UCS_VLANs";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClass("fabricVlan");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> vlans = UcsXmlHelper.getOutConfigs(doc);

        // Each VLAN is handled in its own try block, so an exception on one element is logged and
        // the loop moves on to the next.
        for (Element vlan : vlans) {
            try {
                String dn = UcsXmlHelper.getDn(vlan);
                // The DN is the entity key for every metric, so an element without one cannot be
                // stored and is skipped.
                if (dn.isEmpty()) continue;

                CollectorLineParser.put(outJson, dn, "configIssues",
                        mapStateStr(CONFIG_ISSUES, UcsXmlHelper.attr(vlan, "configIssues")));
                CollectorLineParser.put(outJson, dn, "configOverlap",
                        mapStateStr(CONFIG_OVERLAP, UcsXmlHelper.attr(vlan, "configOverlap")));
                CollectorLineParser.put(outJson, dn, "operatingState",
                        mapStateStr(VLAN_OPER_STATE, UcsXmlHelper.attr(vlan, "operState")));
                CollectorLineParser.put(outJson, dn, "overlapStateA",
                        mapStateStr(OVERLAP_STATE, UcsXmlHelper.attr(vlan, "overlapStateForA")));
                CollectorLineParser.put(outJson, dn, "overlapStateB",
                        mapStateStr(OVERLAP_STATE, UcsXmlHelper.attr(vlan, "overlapStateForB")));
                CollectorLineParser.put(outJson, dn, "primaryVLANState",
                        mapStateStr(PRIMARY_VLAN_STATE, UcsXmlHelper.attr(vlan, "assocPrimaryVlanState")));

                String vlanName = n(UcsXmlHelper.attr(vlan, "name"));
                String vlanId = n(UcsXmlHelper.attr(vlan, "id"));
                // The name falls back to the DN so every entry has one, while id is written only
                // when its value after n is non-empty.
                CollectorLineParser.put(outJson, dn, "name", vlanName.isEmpty() ? dn : vlanName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                if (!vlanId.isEmpty()) CollectorLineParser.put(outJson, dn, "id", vlanId);
            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }
}
