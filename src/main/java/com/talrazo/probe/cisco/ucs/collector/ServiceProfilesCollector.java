/*
 * Turns UCS service profiles from the lsServer class into per-profile entries in outJson, keyed by
 * each profile's DN. runCollection fetches the class through the cached resolver and skips any
 * profile whose type is not "instance" or that has no DN. It maps five state attributes to integer
 * codes through the static tables and the inherited mapStateStr, then writes the identity fields
 * last. A failed fetch or parse of the class propagates out, while an error on a single profile is
 * logged and the loop moves on.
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
 * Collects Cisco UCS service profile (lsServer) metrics.
 *
 * Queries lsServer and maps state attributes. Filters type=="instance".
 *
 * Entity key: SP DN (dn from outConfigs)
 */
public final class ServiceProfilesCollector extends AbstractUcsCollector {

    /**
     * Attribute-string to integer-code tables, filled once in the static block and only read
     * afterwards. Codes differ per table, so the same word can map differently: "failed" is 2 in
     * ASSIGNMENT_STATE but 4 in SP_ASSOC_STATE, and "unassociated" is 0 in SP_ASSOC_STATE but 1 in
     * SP_OPER_STATE.
     */
    private static final Map<String, Integer> ASSIGNMENT_STATE = new HashMap<>();
    private static final Map<String, Integer> SP_ASSOC_STATE = new HashMap<>();
    private static final Map<String, Integer> SP_CONFIG_STATE = new HashMap<>();
    private static final Map<String, Integer> EXT_IP_STATE = new HashMap<>();
    private static final Map<String, Integer> SP_OPER_STATE = new HashMap<>();

    static {
        ASSIGNMENT_STATE.put("unassigned", 0);
        ASSIGNMENT_STATE.put("assigned", 1);
        ASSIGNMENT_STATE.put("failed", 2);

        SP_ASSOC_STATE.put("unassociated", 0);
        SP_ASSOC_STATE.put("associating", 1);
        SP_ASSOC_STATE.put("associated", 2);
        SP_ASSOC_STATE.put("disassociating", 3);
        SP_ASSOC_STATE.put("failed", 4);

        SP_CONFIG_STATE.put("not-applied", 0);
        SP_CONFIG_STATE.put("applying", 1);
        SP_CONFIG_STATE.put("failed-to-apply", 2);
        SP_CONFIG_STATE.put("applied", 3);

        // Codes in this table start at 1, whereas every other table here starts at 0.
        EXT_IP_STATE.put("none", 1);
        EXT_IP_STATE.put("static", 2);
        EXT_IP_STATE.put("pooled", 3);

        SP_OPER_STATE.put("indeterminate", 0);
        SP_OPER_STATE.put("unassociated", 1);
        SP_OPER_STATE.put("ok", 10);
        SP_OPER_STATE.put("discovery", 11);
        SP_OPER_STATE.put("config", 12);
        SP_OPER_STATE.put("unconfig", 13);
        SP_OPER_STATE.put("power-off", 14);
        SP_OPER_STATE.put("restart", 15);
        SP_OPER_STATE.put("maintenance", 20);
        SP_OPER_STATE.put("test", 21);
        SP_OPER_STATE.put("compute-mismatch", 29);
        SP_OPER_STATE.put("compute-failed", 30);
        SP_OPER_STATE.put("degraded", 31);
        SP_OPER_STATE.put("discovery-failed", 32);
        SP_OPER_STATE.put("config-failure", 33);
        SP_OPER_STATE.put("unconfig-failed", 34);
        SP_OPER_STATE.put("test-failed", 35);
        SP_OPER_STATE.put("maintenance-failed", 36);
        SP_OPER_STATE.put("removed", 40);
        SP_OPER_STATE.put("disabled", 41);
        SP_OPER_STATE.put("inaccessible", 50);
        SP_OPER_STATE.put("thermal-problem", 60);
        SP_OPER_STATE.put("power-problem", 61);
        SP_OPER_STATE.put("voltage-problem", 62);
        SP_OPER_STATE.put("inoperable", 63);
        SP_OPER_STATE.put("decomissioning", 101);
        SP_OPER_STATE.put("bios-restore", 201);
        SP_OPER_STATE.put("cmos-reset", 202);
        SP_OPER_STATE.put("diagnostics", 203);
        SP_OPER_STATE.put("diagnostics-failed", 204);
        SP_OPER_STATE.put("pending-reboot", 210);
        SP_OPER_STATE.put("pending-reassociation", 211);
        SP_OPER_STATE.put("svnic-not-present", 212);
    }

    @Override
    public String name() {
        return "Cisco_UCS_ServiceProfiles";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Fetch and parse run outside the per-profile try, so a failure here ends the run before
        // any profile is written.
        String xml = client.resolveClassCached("lsServer");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> servers = UcsXmlHelper.getOutConfigs(doc);

        for (Element sp : servers) {
            try {
                // The type passes through n and is then compared exactly and case-sensitively, so
                // only the literal "instance" continues.
                String type = n(UcsXmlHelper.attr(sp, "type"));

                // Only "instance" service profiles
                if (!type.equals("instance")) continue;

                String dn = UcsXmlHelper.getDn(sp);
                // Profiles without a DN are skipped because the DN is the entity key for every
                // field.
                if (dn.isEmpty()) continue;

                // State fields
                CollectorLineParser.put(outJson, dn, "assignmentState",
                        mapStateStr(ASSIGNMENT_STATE, UcsXmlHelper.attr(sp, "assignState")));
                CollectorLineParser.put(outJson, dn, "associationState",
                        mapStateStr(SP_ASSOC_STATE, UcsXmlHelper.attr(sp, "assocState")));
                CollectorLineParser.put(outJson, dn, "configurationState",
                        mapStateStr(SP_CONFIG_STATE, UcsXmlHelper.attr(sp, "configState")));
                CollectorLineParser.put(outJson, dn, "externalIPState",
                        mapStateStr(EXT_IP_STATE, UcsXmlHelper.attr(sp, "extIPState")));
                CollectorLineParser.put(outJson, dn, "operatingState",
                        mapStateStr(SP_OPER_STATE, UcsXmlHelper.attr(sp, "operState")));

                // Identity fields (last)
                String spName = n(UcsXmlHelper.attr(sp, "name"));
                String usrLbl = n(UcsXmlHelper.attr(sp, "usrLbl"));
                // The display name falls back from name to usrLbl to the DN. With name empty and
                // usrLbl "web01" it is "web01"; with both empty it is the DN itself.
                String displayName = spName.isEmpty() ? (usrLbl.isEmpty() ? dn : usrLbl) : spName;
                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                // At this point type can only be "instance", since all other types were skipped
                // above.
                CollectorLineParser.put(outJson, dn, "type", type);
                // uuid and pnDn are copied as returned by attr, without an emptiness check.
                CollectorLineParser.put(outJson, dn, "uuid", UcsXmlHelper.attr(sp, "uuid"));
                CollectorLineParser.put(outJson, dn, "pnDn", UcsXmlHelper.attr(sp, "pnDn"));

            } catch (Exception e) {
                // The loop continues with the next profile, and nothing here removes fields
                // already written for this one.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }
}
