/*
 * Reports each I/O card returned for the equipmentIOCard class as one entity in the output JSON,
 * keyed by its dn, turning state strings into numeric codes through lookup tables filled once in
 * the static initializer. Temperatures come from a separate equipmentIOCardStats query: every
 * stats element is indexed beforehand under the card dn cut from its own dn, then merged into the
 * card whose dn matches. The stats query is optional and its failure is only logged, while a
 * failure fetching or parsing the card list propagates out of runCollection. Each card is handled
 * in its own try block, so one failing card keeps the fields already written for it and does not
 * stop the rest.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class IOCardsCollector extends AbstractUcsCollector {

    /**
     * Shared by the power, thermal, voltage, perf and processorThermalState attributes;
     * "not-supported" is its only negative code.
     */
    private static final Map<String, Integer> PERF_STATE =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> IOCARD_ADMIN_STATE =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> IOCARD_CONFIG_STATE =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> IOCARD_DISCOVERY_STATE =
            new HashMap<String, Integer>();
    /**
     * Serves both the operState attribute, through mapState as an int, and the operability
     * attribute, through mapStateStr.
     */
    private static final Map<String, Integer> IOCARD_OPER_STATE =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> PEER_COMM_STATUS =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> IOCARD_PRESENCE_STATE =
            new HashMap<String, Integer>();
    private static final Map<String, Integer> UPGRADE_STATUS =
            new HashMap<String, Integer>();
    /**
     * Holds oper-state codes from IOCARD_OPER_STATE that are reported as alerts; e.g. inoperable
     * (2), degraded (3) and post-failure (104) are in the set, while operable (1), powered-off (4)
     * and removed (6) are not.
     */
    private static final Set<Integer> OPER_STATE_ALERT_CODES =
            new HashSet<Integer>(Arrays.asList(
                    2, 3, 5, 7, 8, 9, 10, 11, 12, 14, 15, 17, 18, 20, 82, 104));

    static {
        // Perf State
        PERF_STATE.put("not-supported", -1);
        PERF_STATE.put("unknown", 0);
        PERF_STATE.put("ok", 1);
        PERF_STATE.put("lower-non-critical", 2);
        PERF_STATE.put("upper-non-critical", 3);
        PERF_STATE.put("lower-critical", 4);
        PERF_STATE.put("upper-critical", 5);
        PERF_STATE.put("lower-non-recoverable", 6);
        PERF_STATE.put("upper-non-recoverable", 7);

        // Admin State
        IOCARD_ADMIN_STATE.put("acknowledged", 1);
        IOCARD_ADMIN_STATE.put("re-acknowledge", 2);
        IOCARD_ADMIN_STATE.put("decommission", 3);
        IOCARD_ADMIN_STATE.put("remove", 4);
        IOCARD_ADMIN_STATE.put("enable-port-channel", 5);
        IOCARD_ADMIN_STATE.put("disable-port-channel", 6);
        IOCARD_ADMIN_STATE.put("auto-acknowledge", 7);

        // Config State
        IOCARD_CONFIG_STATE.put("un-initialized", 0);
        IOCARD_CONFIG_STATE.put("un-acknowledged", 1);
        IOCARD_CONFIG_STATE.put("unsupported-connectivity", 2);
        IOCARD_CONFIG_STATE.put("ok", 3);
        IOCARD_CONFIG_STATE.put("removing", 4);
        IOCARD_CONFIG_STATE.put("ack-in-progress", 6);
        IOCARD_CONFIG_STATE.put("evaluation", 7);
        IOCARD_CONFIG_STATE.put("acknowledged", 8);
        IOCARD_CONFIG_STATE.put("auto-ack", 9);

        // Discovery State
        IOCARD_DISCOVERY_STATE.put("unknown", 0);
        IOCARD_DISCOVERY_STATE.put("online", 1);
        IOCARD_DISCOVERY_STATE.put("offline", 2);
        IOCARD_DISCOVERY_STATE.put("discovered", 3);
        IOCARD_DISCOVERY_STATE.put("unsupported-connectivity", 4);
        IOCARD_DISCOVERY_STATE.put("auto-upgrading", 5);
        IOCARD_DISCOVERY_STATE.put("pinglost", 6);

        // Oper State
        IOCARD_OPER_STATE.put("unknown", 0);
        IOCARD_OPER_STATE.put("operable", 1);
        IOCARD_OPER_STATE.put("inoperable", 2);
        IOCARD_OPER_STATE.put("degraded", 3);
        IOCARD_OPER_STATE.put("powered-off", 4);
        IOCARD_OPER_STATE.put("power-problem", 5);
        IOCARD_OPER_STATE.put("removed", 6);
        IOCARD_OPER_STATE.put("voltage-problem", 7);
        IOCARD_OPER_STATE.put("thermal-problem", 8);
        IOCARD_OPER_STATE.put("performance-problem", 9);
        IOCARD_OPER_STATE.put("accessibility-problem", 10);
        IOCARD_OPER_STATE.put("identity-unestablishable", 11);
        IOCARD_OPER_STATE.put("bios-post-timeout", 12);
        IOCARD_OPER_STATE.put("disabled", 13);
        IOCARD_OPER_STATE.put("malformed-fru", 14);
        IOCARD_OPER_STATE.put("backplane-port-problem", 15);
        IOCARD_OPER_STATE.put("chassis-intrusion", 16);
        IOCARD_OPER_STATE.put("non-optimal", 17);
        IOCARD_OPER_STATE.put("unsupported-config", 18);
        IOCARD_OPER_STATE.put("non-optimal-severe", 20);
        IOCARD_OPER_STATE.put("fabric-conn-problem", 51);
        IOCARD_OPER_STATE.put("fabric-unsupported-conn", 52);
        IOCARD_OPER_STATE.put("config", 81);
        IOCARD_OPER_STATE.put("equipment-problem", 82);
        IOCARD_OPER_STATE.put("decomissioning", 83);
        IOCARD_OPER_STATE.put("chassis-limit-exceeded", 84);
        IOCARD_OPER_STATE.put("not-supported", 100);
        IOCARD_OPER_STATE.put("discovery", 101);
        IOCARD_OPER_STATE.put("discovery-failed", 102);
        IOCARD_OPER_STATE.put("identify", 103);
        IOCARD_OPER_STATE.put("post-failure", 104);
        IOCARD_OPER_STATE.put("upgrade-problem", 105);
        IOCARD_OPER_STATE.put("peer-comm-problem", 106);
        IOCARD_OPER_STATE.put("auto-upgrade", 107);
        IOCARD_OPER_STATE.put("link-activate-blocked", 108);

        // Peer Comm Status
        PEER_COMM_STATUS.put("unknown", 0);
        PEER_COMM_STATUS.put("connected", 1);
        PEER_COMM_STATUS.put("disconnected", 2);

        // Presence State
        IOCARD_PRESENCE_STATE.put("unknown", 0);
        IOCARD_PRESENCE_STATE.put("empty", 1);
        IOCARD_PRESENCE_STATE.put("equipped", 10);
        IOCARD_PRESENCE_STATE.put("missing", 11);
        IOCARD_PRESENCE_STATE.put("mismatch", 12);
        IOCARD_PRESENCE_STATE.put("equipped-not-primary", 13);
        IOCARD_PRESENCE_STATE.put("equipped-slave", 14);
        IOCARD_PRESENCE_STATE.put("mismatch-slave", 15);
        IOCARD_PRESENCE_STATE.put("missing-slave", 16);
        IOCARD_PRESENCE_STATE.put("equipped-identity-unestablishable", 20);
        IOCARD_PRESENCE_STATE.put("mismatch-identity-unestablishable", 21);
        IOCARD_PRESENCE_STATE.put("equipped-with-malformed-fru", 22);
        IOCARD_PRESENCE_STATE.put("inaccessible", 30);
        IOCARD_PRESENCE_STATE.put("unauthorized", 40);
        IOCARD_PRESENCE_STATE.put("not-supported", 100);
        IOCARD_PRESENCE_STATE.put("equipped-unsupported", 101);
        IOCARD_PRESENCE_STATE.put("equipped-deprecated", 102);
        IOCARD_PRESENCE_STATE.put("equipped-disc-not-started", 102);
        IOCARD_PRESENCE_STATE.put("equipped-disc-in-progress", 103);
        IOCARD_PRESENCE_STATE.put("equipped-disc-error", 104);
        IOCARD_PRESENCE_STATE.put("equipped-disc-unknown", 105);

        // Upgrade Status
        UPGRADE_STATUS.put("unasserted", 0);
        // Every code after 0 is a distinct power of two, from 1 up to 128.
        UPGRADE_STATUS.put("hw-change-detected", 1);
        UPGRADE_STATUS.put("fw-change-detected", 2);
        UPGRADE_STATUS.put("hw-incompatible", 4);
        UPGRADE_STATUS.put("fw-incompatible", 8);
        UPGRADE_STATUS.put("unsupported-hw-version", 16);
        UPGRADE_STATUS.put("unsupported-fw-version", 32);
        UPGRADE_STATUS.put("hw-change-success", 64);
        UPGRADE_STATUS.put("fw-change-success", 128);
    }

    @Override
    public String name() {
        return "Cisco_UCS_IOCards";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Step 1: Resolve primary class
        String iocardXml = client.resolveClassCached("equipmentIOCard");
        Document iocardDoc = UcsXmlHelper.parse(iocardXml);
        List<Element> iocards = UcsXmlHelper.getOutConfigs(iocardDoc);

        // Step 2: Lookup temperature stats
        Map<String, Element> statsByPrefix = new HashMap<String, Element>();
        // Any failure in this block is logged at fine level and leaves the map partly or fully
        // empty, so cards are still reported, just without temperatures.
        try {
            String statsXml = client.resolveClassCached("equipmentIOCardStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);
            for (Element se : statsList) {
                String sdn = UcsXmlHelper.getDn(se);
                // E.g. "sys/chassis-1/slot-2/stats" is indexed as "sys/chassis-1/slot-2"; when two
                // stats elements give the same prefix, the later one replaces the earlier.
                String prefix = extractIOCardPrefix(sdn);
                if (!prefix.isEmpty()) {
                    statsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch equipmentIOCardStats: " + e.getMessage());
        }

        // Step 3: Parse each I/O card
        for (Element iocard : iocards) {
            try {
                String dn = UcsXmlHelper.getDn(iocard);
                // The dn is the entity key, so a card without one cannot be written and is
                // skipped.
                if (dn.isEmpty()) continue;

                int operCode = mapState(IOCARD_OPER_STATE,
                        UcsXmlHelper.attr(iocard, "operState"));
                // operationalState is written only for a non-negative code.
                if (operCode >= 0) {
                    CollectorLineParser.put(outJson, dn, "operationalState",
                            String.valueOf(operCode));
                }
                // Always written: the oper code itself when it is in the alert set, else 0; e.g.
                // "degraded" maps to 3 and gives "3", "operable" maps to 1 and gives "0".
                CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
                        String.valueOf(OPER_STATE_ALERT_CODES.contains(operCode) ? operCode : 0));
                CollectorLineParser.put(outJson, dn, "operabilityState",
                        mapStateStr(IOCARD_OPER_STATE,
                                UcsXmlHelper.attr(iocard, "operability")));
                CollectorLineParser.put(outJson, dn, "adminState",
                        mapStateStr(IOCARD_ADMIN_STATE,
                                UcsXmlHelper.attr(iocard, "adminState")));
                CollectorLineParser.put(outJson, dn, "configurationState",
                        mapStateStr(IOCARD_CONFIG_STATE,
                                UcsXmlHelper.attr(iocard, "configState")));
                CollectorLineParser.put(outJson, dn, "discoveryState",
                        mapStateStr(IOCARD_DISCOVERY_STATE,
                                UcsXmlHelper.attr(iocard, "discovery")));
                CollectorLineParser.put(outJson, dn, "powerState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iocard, "power")));
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iocard, "thermal")));
                CollectorLineParser.put(outJson, dn, "voltageState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iocard, "voltage")));
                CollectorLineParser.put(outJson, dn, "performanceState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iocard, "perf")));
                CollectorLineParser.put(outJson, dn, "processorThermalState",
                        mapStateStr(PERF_STATE,
                                UcsXmlHelper.attr(iocard, "processorThermalState")));
                CollectorLineParser.put(outJson, dn, "presenceStatus",
                        mapStateStr(IOCARD_PRESENCE_STATE,
                                UcsXmlHelper.attr(iocard, "presence")));
                CollectorLineParser.put(outJson, dn, "peerCommStatus",
                        mapStateStr(PEER_COMM_STATUS,
                                UcsXmlHelper.attr(iocard, "peerCommStatus")));
                CollectorLineParser.put(outJson, dn, "upgradeStatus",
                        mapStateStr(UPGRADE_STATUS,
                                UcsXmlHelper.attr(iocard, "upgradeStatus")));

                // Merge temp stats
                Element statsEl = statsByPrefix.get(dn);
                if (statsEl != null) {
                    String ambientTemp = UcsXmlHelper.attr(statsEl, "ambientTemp");
                    // Each reading is written unchanged, not trimmed or converted, and only when
                    // isNumeric accepts it, so an empty or non-numeric value leaves that field
                    // out.
                    if (isNumeric(ambientTemp)) {
                        CollectorLineParser.put(outJson, dn,
                                "ambientTemperature", ambientTemp);
                    }
                    String dimmTemp = UcsXmlHelper.attr(statsEl, "dimmTemp");
                    if (isNumeric(dimmTemp)) {
                        CollectorLineParser.put(outJson, dn,
                                "dimmTemperature", dimmTemp);
                    }
                    String procTemp = UcsXmlHelper.attr(statsEl, "procTemp");
                    if (isNumeric(procTemp)) {
                        CollectorLineParser.put(outJson, dn,
                                "processorTemp", procTemp);
                    }
                }

                // Name from user label, else from DN (Chassis X Slot Y)
                String usrLbl = n(UcsXmlHelper.attr(iocard, "usrLbl"));
                // A non-empty user label wins; otherwise a name is built from the dn.
                String displayName = usrLbl.isEmpty()
                        ? deriveIOCardName(dn) : usrLbl;
                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model",
                        UcsXmlHelper.attr(iocard, "model"));
                CollectorLineParser.put(outJson, dn, "serial",
                        UcsXmlHelper.attr(iocard, "serial"));

            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Cuts a child dn back to the I/O card dn, meaning everything before the first slash after
     * "/slot-"; e.g. "sys/chassis-1/slot-2/stats" gives "sys/chassis-1/slot-2". A dn ending in the
     * slot segment is returned whole, and a null or empty dn, or one without "/slot-", gives "",
     * which the caller does not index.
     */
    private static String extractIOCardPrefix(String childDn) {
        if (childDn == null || childDn.isEmpty()) {
            return "";
        }
        int slotIdx = childDn.indexOf("/slot-");
        if (slotIdx < 0) {
            return "";
        }
        // Searching from slotIdx + 1 skips the leading slash of "/slot-" itself, so the match is
        // the slash that ends the slot segment.
        int nextSlash = childDn.indexOf('/', slotIdx + 1);
        return nextSlash < 0 ? childDn : childDn.substring(0, nextSlash);
    }

    /**
     * Builds a readable name by dropping "sys" segments, writing "chassis-N" as "Chassis N" and
     * "slot-N" as "Slot N", copying other segments as they are and joining them with spaces; e.g.
     * "sys/chassis-1/slot-2" gives "Chassis 1 Slot 2". Null or empty input is returned as is, and
     * a dn made only of "sys" segments is returned unchanged.
     */
    private static String deriveIOCardName(String dn) {
        if (dn == null || dn.isEmpty()) {
            return dn;
        }
        String[] parts = dn.split("/");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.equals("sys")) continue;
            // The space goes before every kept segment except the first, so a dropped leading
            // "sys" leaves no leading space.
            if (sb.length() > 0) sb.append(" ");
            if (part.startsWith("slot-")) {
                // 5 and 8 are the lengths of "slot-" and "chassis-", so only the part after the
                // prefix is kept.
                sb.append("Slot ").append(part.substring(5));
            } else if (part.startsWith("chassis-")) {
                sb.append("Chassis ").append(part.substring(8));
            } else {
                sb.append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : dn;
    }

    /**
     * True when the trimmed text parses as a double; null and empty give false. Double.parseDouble
     * also accepts forms such as "1e3", "NaN" and "Infinity", so these count as numeric too.
     */
    private static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) return false;
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
