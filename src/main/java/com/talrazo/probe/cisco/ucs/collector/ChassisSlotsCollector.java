/*
 * Collects every fabric compute slot endpoint, parses the XML and writes per-DN state codes, a
 * display name and the DN. Admin, operational and presence states each use their own table, while
 * connPath, connStatus, managingInst and presencePath all go through CONN_STATE. The name comes
 * from the name attribute or, when that is empty, from deriveSlotName's string rewrite of the DN.
 * Each slot is handled in its own try block, so a failure is logged and the loop goes on to the
 * next slot.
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
 * Cisco_UCS_ChassisUtilization collector. One MO per fabric compute slot under class
 * {@code fabricComputeSlotEp}.
 *
 * <p>No alert metrics in this collector.
 */
public final class ChassisSlotsCollector extends AbstractUcsCollector {

    /**
     * Only two admin states are known, numbered 1 and 3; nothing maps to 0 or 2.
     */
    private static final Map<String, Integer> SLOT_ADMIN_STATE;
    /**
     * Same entries as the chassis collector's table: "A,B" is 0, "A" is 1, "B" is 2, and the empty
     * string is 3.
     */
    private static final Map<String, Integer> CONN_STATE;
    private static final Map<String, Integer> SLOT_OPER_STATE;
    /**
     * Presence codes run from 0 to 15, with the slave and identity-unestablishable variants of
     * equipped and mismatch given separate codes.
     */
    private static final Map<String, Integer> SLOT_PRESENCE;

    static {
        Map<String, Integer> m;

        m = new HashMap<>(); m.put("acknowledged", 1); m.put("reacknowledge", 3);
        SLOT_ADMIN_STATE = m;

        m = new HashMap<>(); m.put("A,B", 0); m.put("A", 1); m.put("B", 2); m.put("", 3);
        CONN_STATE = m;

        m = new HashMap<>();
        m.put("unknown", 0); m.put("up", 1); m.put("down", 2);
        m.put("error-misconfigured", 3); m.put("failed", 4);
        m.put("error-unsupported-mini-server-port", 5);
        SLOT_OPER_STATE = m;

        m = new HashMap<>();
        m.put("unknown", 0); m.put("empty", 1); m.put("equipped", 2);
        m.put("equipped-not-primary", 3); m.put("equipped-slave", 4);
        m.put("equipped-identity-unestablishable", 5);
        m.put("equipped-with-malformed-fru", 6); m.put("mismatch", 7);
        m.put("mismatch-slave", 8); m.put("mismatch-identity-unestablishable", 9);
        m.put("missing", 10); m.put("missing-slave", 11); m.put("inaccessible", 12);
        m.put("unauthorized", 13); m.put("equipped-unsupported", 14);
        m.put("equipped-deprecated", 15);
        SLOT_PRESENCE = m;
    }

    @Override
    public String name() { return "Cisco_UCS_ChassisUtilization"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClass("fabricComputeSlotEp");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> slots = UcsXmlHelper.getOutConfigs(doc);

        for (Element slot : slots) {
            try {
                String dn = UcsXmlHelper.getDn(slot);
                if (dn.isEmpty()) continue;

                CollectorLineParser.put(outJson, dn, "administrativeState",
                        mapStateStr(SLOT_ADMIN_STATE, UcsXmlHelper.attr(slot, "adminState")));
                CollectorLineParser.put(outJson, dn, "operationalState",
                        mapStateStr(SLOT_OPER_STATE, UcsXmlHelper.attr(slot, "operState")));
                CollectorLineParser.put(outJson, dn, "presenceStatus",
                        mapStateStr(SLOT_PRESENCE, UcsXmlHelper.attr(slot, "presence")));
                CollectorLineParser.put(outJson, dn, "connectionPath",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(slot, "connPath")));
                CollectorLineParser.put(outJson, dn, "connectionStatus",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(slot, "connStatus")));
                // managingInst and presencePath share CONN_STATE with the two connection fields,
                // so "A" gives 1 and an empty value gives 3.
                CollectorLineParser.put(outJson, dn, "managingInst",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(slot, "managingInst")));
                CollectorLineParser.put(outJson, dn, "presencePath",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(slot, "presencePath")));

                // Name: use "name" attribute; fall back to derived DN label
                String slotName = n(UcsXmlHelper.attr(slot, "name"));
                String displayName = slotName.isEmpty() ? deriveSlotName(dn) : slotName;

                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
            } catch (Exception e) {
                // Fields written before the failure remain under this DN.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Derives a human label from the slot DN. Example:
     * {@code fabric/server/chassis-1/slot-1} → {@code "Chassis 1 Slot 1"}
     */
    private static String deriveSlotName(String dn) {
        // A null or empty DN is passed back as it is.
        if (dn == null || dn.isEmpty()) return dn;
        // Remove "fabric/server/"
        String result = dn.replace("fabric/server/", "");
        // "chassis-N/slot-M" → "Chassis N Slot M"
        result = result.replace("chassis-", "Chassis ").replace("/slot-", " Slot ");
        // These are plain substring replacements applied anywhere in the DN:
        // "sys/chassis-2/slot-3" becomes "sys/Chassis 2 Slot 3", and a DN with none of these parts
        // comes back unchanged.
        return result;
    }
}
