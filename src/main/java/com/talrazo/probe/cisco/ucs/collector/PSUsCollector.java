/*
 * Collects power-supply state and readings through a UCS XML client and writes them into the
 * output JSON, one entry per PSU distinguished name. runCollection first fetches the PSU class,
 * then three stats classes through the cached resolver. Each stats list is indexed by the PSU DN
 * cut from the stats record's own DN, so later lookup is an exact match on the PSU DN. A failure
 * fetching any stats class keeps whatever was indexed before it, and PSUs lack those readings.
 * Each PSU then gets its state strings turned into integer codes by the static tables, any matched
 * stats formatted, and a display name built from its DN.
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
 * PSUs Collector for Cisco UCS.
 *
 * Queries: equipmentPsu, plus the cached equipmentPsuInputStats, equipmentPsuStats
 * and equipmentPsuOutputStats classes.
 *
 * Outputs PSU-level state and stats metrics keyed by PSU DN.
 */
public final class PSUsCollector extends AbstractUcsCollector {

    /**
     * Maps the perf attribute to an integer code. It is also used for the thermal and voltage
     * attributes, so all three share one scale where not-supported is -1 and ok is 1.
     */
    private static final Map<String, Integer> PERF_STATE = new HashMap<String, Integer>();
    /**
     * Power attribute codes, from -1 for not-supported up to 11 for failed.
     */
    private static final Map<String, Integer> PSU_POWER_STATE = new HashMap<String, Integer>();
    /**
     * Only yes and no are mapped; the suspect metric is skipped for any other string.
     */
    private static final Map<String, Integer> SUSPECT_MAP = new HashMap<String, Integer>();
    /**
     * Used for both operState and operability; operable and ok both map to 1.
     */
    private static final Map<String, Integer> OPERABILITY_STATE = new HashMap<String, Integer>();

    static {
        // Filled once at class load; nothing in this class writes to the maps afterwards.
        PERF_STATE.put("not-supported", -1);
        PERF_STATE.put("unknown", 0);
        PERF_STATE.put("ok", 1);
        PERF_STATE.put("lower-non-critical", 2);
        PERF_STATE.put("upper-non-critical", 3);
        PERF_STATE.put("lower-critical", 4);
        PERF_STATE.put("upper-critical", 5);
        PERF_STATE.put("lower-non-recoverable", 6);
        PERF_STATE.put("upper-non-recoverable", 7);

        PSU_POWER_STATE.put("not-supported", -1);
        PSU_POWER_STATE.put("unknown", 0);
        PSU_POWER_STATE.put("on", 1);
        PSU_POWER_STATE.put("test", 2);
        PSU_POWER_STATE.put("off", 3);
        PSU_POWER_STATE.put("online", 4);
        PSU_POWER_STATE.put("ok", 5);
        PSU_POWER_STATE.put("offline", 6);
        PSU_POWER_STATE.put("offduty", 7);
        PSU_POWER_STATE.put("power-save", 8);
        PSU_POWER_STATE.put("degraded", 9);
        PSU_POWER_STATE.put("error", 10);
        PSU_POWER_STATE.put("failed", 11);

        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);

        OPERABILITY_STATE.put("unknown", 0);
        OPERABILITY_STATE.put("operable", 1);
        OPERABILITY_STATE.put("ok", 1);
        OPERABILITY_STATE.put("inoperable", 2);
        OPERABILITY_STATE.put("degraded", 3);
        OPERABILITY_STATE.put("powered-off", 4);
        OPERABILITY_STATE.put("power-problem", 5);
        OPERABILITY_STATE.put("removed", 6);
        OPERABILITY_STATE.put("voltage-problem", 7);
        OPERABILITY_STATE.put("thermal-problem", 8);
        OPERABILITY_STATE.put("performance-problem", 9);
        OPERABILITY_STATE.put("accessibility-problem", 10);
        OPERABILITY_STATE.put("identity-unestablishable", 11);
        OPERABILITY_STATE.put("bios-post-timeout", 12);
        OPERABILITY_STATE.put("disabled", 13);
        OPERABILITY_STATE.put("malformed-fru", 14);
        OPERABILITY_STATE.put("backplane-port-problem", 15);
        OPERABILITY_STATE.put("chassis-intrusion", 16);
        OPERABILITY_STATE.put("non-optimal", 17);
        OPERABILITY_STATE.put("unsupported-config", 18);
        OPERABILITY_STATE.put("non-optimal-severe", 20);
        OPERABILITY_STATE.put("fabric-conn-problem", 51);
        OPERABILITY_STATE.put("fabric-unsupported-conn", 52);
        OPERABILITY_STATE.put("config", 81);
        OPERABILITY_STATE.put("equipment-problem", 82);
        OPERABILITY_STATE.put("decomissioning", 83);
        OPERABILITY_STATE.put("chassis-limit-exceeded", 84);
        OPERABILITY_STATE.put("not-supported", 100);
        OPERABILITY_STATE.put("discovery", 101);
        OPERABILITY_STATE.put("discovery-failed", 102);
        OPERABILITY_STATE.put("identify", 103);
        OPERABILITY_STATE.put("post-failure", 104);
        OPERABILITY_STATE.put("upgrade-problem", 105);
        OPERABILITY_STATE.put("peer-comm-problem", 106);
        OPERABILITY_STATE.put("auto-upgrade", 107);
        OPERABILITY_STATE.put("link-activate-blocked", 108);
    }

    @Override
    public String name() {
        return "Cisco_UCS_PSUs";
    }

    /**
     * Writes into outJson in place. Only the equipmentPsu fetch and parse can throw out of this
     * method; the stats fetches and each PSU's processing catch their own exceptions.
     */
    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Fetch PSU data
        String psuXml = client.resolveClass("equipmentPsu");
        Document psuDoc = UcsXmlHelper.parse(psuXml);
        List<Element> psus = UcsXmlHelper.getOutConfigs(psuDoc);

        // Fetch PSU input stats
        Map<String, Element> statsByPrefix = new HashMap<String, Element>();
        // When two stats DNs yield the same prefix the last record wins, because put replaces the
        // earlier entry.
        try {
            String statsXml = client.resolveClassCached("equipmentPsuInputStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);
            for (Element se : statsList) {
                String sdn = UcsXmlHelper.getDn(se);
                String prefix = extractPsuPrefix(sdn);
                // Records whose DN has no /psu- segment give an empty prefix and are dropped.
                if (!prefix.isEmpty()) {
                    statsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {
            // Stats may not be available; continue with state-only data
            LOG.fine("Could not fetch equipmentPsuInputStats: " + e.getMessage());
        }

        // Fetch PSU stats (temperature)
        Map<String, Element> psuStatsByPrefix = new HashMap<String, Element>();
        // Indexed the same way as the input stats; a failure here only loses temperature.
        try {
            String psuStatsXml = client.resolveClassCached("equipmentPsuStats");
            Document psuStatsDoc = UcsXmlHelper.parse(psuStatsXml);
            List<Element> psuStatsList = UcsXmlHelper.getOutConfigs(psuStatsDoc);
            for (Element pe : psuStatsList) {
                String pdn = UcsXmlHelper.getDn(pe);
                String prefix = extractPsuPrefix(pdn);
                if (!prefix.isEmpty()) {
                    psuStatsByPrefix.put(prefix, pe);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch equipmentPsuStats: " + e.getMessage());
        }

        // Fetch PSU output stats (12V, 3.3V)
        Map<String, Element> outputStatsByPrefix = new HashMap<String, Element>();
        // Indexed the same way; a failure here only loses the output12v and output3v3 readings.
        try {
            String outStatsXml = client.resolveClassCached("equipmentPsuOutputStats");
            Document outStatsDoc = UcsXmlHelper.parse(outStatsXml);
            List<Element> outStatsList = UcsXmlHelper.getOutConfigs(outStatsDoc);
            for (Element oe : outStatsList) {
                String odn = UcsXmlHelper.getDn(oe);
                String prefix = extractPsuPrefix(odn);
                if (!prefix.isEmpty()) {
                    outputStatsByPrefix.put(prefix, oe);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch equipmentPsuOutputStats: " + e.getMessage());
        }

        // Each PSU runs in its own try, so one bad element logs a warning and the loop moves on to
        // the next.
        for (Element psu : psus) {
            try {
                String dn = UcsXmlHelper.getDn(psu);
                // Without a DN there is no key to write under, so the PSU is skipped entirely.
                if (dn.isEmpty()) continue;

                // State attributes from equipmentPsu
                CollectorLineParser.put(outJson, dn, "operationalState",
                        mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(psu, "operState")));
                CollectorLineParser.put(outJson, dn, "operability",
                        mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(psu, "operability")));
                CollectorLineParser.put(outJson, dn, "performanceState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(psu, "perf")));
                CollectorLineParser.put(outJson, dn, "powerState",
                        mapStateStr(PSU_POWER_STATE, UcsXmlHelper.attr(psu, "power")));
                // Thermal and voltage states are mapped with the perf table rather than a table of
                // their own.
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(psu, "thermal")));
                CollectorLineParser.put(outJson, dn, "voltageState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(psu, "voltage")));
                // PRESENCE_STATE is not declared in this class and comes from the superclass.
                CollectorLineParser.put(outJson, dn, "presence",
                        mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(psu, "presence")));

                // Stats attributes from equipmentPsuInputStats
                Element statsEl = statsByPrefix.get(dn);
                // Matching is by exact equality. A stats DN of sys/chassis-1/psu-2/stats is
                // indexed under sys/chassis-1/psu-2 and so matches the PSU whose DN is
                // sys/chassis-1/psu-2.
                if (statsEl != null) {
                    CollectorLineParser.put(outJson, dn, "current",
                            fmt(UcsXmlHelper.attrDouble(statsEl, "current")));
                    CollectorLineParser.put(outJson, dn, "voltage",
                            fmt(UcsXmlHelper.attrDouble(statsEl, "voltage")));
                    CollectorLineParser.put(outJson, dn, "power",
                            fmt(UcsXmlHelper.attrDouble(statsEl, "power")));
                    String suspectStr = UcsXmlHelper.attr(statsEl, "suspect");
                    // An absent or unmapped suspect value writes nothing rather than a default
                    // code.
                    if (!suspectStr.isEmpty()) {
                        Integer suspectCode = SUSPECT_MAP.get(suspectStr);
                        if (suspectCode != null) {
                            CollectorLineParser.put(outJson, dn, "suspect", String.valueOf(suspectCode));
                        }
                    }
                }

                // Temperature from equipmentPsuStats
                Element psuStatsEl = psuStatsByPrefix.get(dn);
                if (psuStatsEl != null) {
                    CollectorLineParser.put(outJson, dn, "temperature",
                            fmt(UcsXmlHelper.attrDouble(psuStatsEl, "temperature")));
                }

                // Output stats from equipmentPsuOutputStats (12V, 3.3V)
                Element outputEl = outputStatsByPrefix.get(dn);
                if (outputEl != null) {
                    CollectorLineParser.put(outJson, dn, "output12v",
                            fmt(UcsXmlHelper.attrDouble(outputEl, "output12v")));
                    CollectorLineParser.put(outJson, dn, "output3v3",
                            fmt(UcsXmlHelper.attrDouble(outputEl, "output3v3")));
                }

                // Human-readable name from DN
                String displayName = derivePsuName(dn);
                // For DN sys/chassis-1/psu-2 this gives Chassis 1 PSU 2.
                CollectorLineParser.put(outJson, dn, "name", displayName);

                // DN attribute
                CollectorLineParser.put(outJson, dn, "dn", dn);
                // Model and serial are written as raw attribute strings, with no mapping.
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(psu, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(psu, "serial"));
            } catch (Exception e) {
                // Metrics already written for this PSU before the failure stay in outJson.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Cuts a child DN back to the PSU DN it belongs to, which is everything up to the slash after
     * the psu- segment. Tracing sys/chassis-1/psu-2/stats: /psu- is found at 13 and the next slash
     * at 19, giving sys/chassis-1/psu-2.
     */
    private static String extractPsuPrefix(String childDn) {
        if (childDn == null || childDn.isEmpty()) return "";
        int psuIdx = childDn.indexOf("/psu-");
        // A DN starting with psu- and no leading slash also returns empty here, because the match
        // needs the slash.
        if (psuIdx < 0) return "";
        // The search starts one past the match so the slash of /psu- itself is not found.
        int nextSlash = childDn.indexOf('/', psuIdx + 1);
        // A DN that ends in the psu segment, like sys/psu-1, has no further slash and is returned
        // whole.
        return nextSlash < 0 ? childDn : childDn.substring(0, nextSlash);
    }

    /**
     * Derives human-readable PSU entity name from DN segments.
     * Transforms: sys/psu-1 → "PSU 1", sys/chassis-1/psu-1 → "Chassis 1 PSU 1"
     */
    private static String derivePsuName(String dn) {
        // Null or empty input is returned unchanged.
        if (dn == null || dn.isEmpty()) return dn;
        String[] parts = dn.split("/");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // The sys root adds nothing to a display name and is left out.
            if (part.equals("sys")) continue;
            if (sb.length() > 0) sb.append(" ");
            // psu- segments get an upper-case PSU label; humanize would give Psu instead.
            if (part.startsWith("psu-")) {
                sb.append("PSU ").append(part.substring(4));
            } else {
                sb.append(humanize(part));
            }
        }
        // Falls back to the raw DN when every segment was sys, as for a DN of just sys.
        return sb.length() > 0 ? sb.toString() : dn;
    }

    /** Splits into name + ID at the first digit: "chassis-1" → "Chassis 1" */
    private static String humanize(String segment) {
        // Index of the first digit, or -1 when the segment has none.
        int digitStart = -1;
        for (int i = 0; i < segment.length(); i++) {
            if (Character.isDigit(segment.charAt(i))) { digitStart = i; break; }
        }
        String namePart, idPart;
        // A digit at index 0 also takes the else branch, so 1a stays 1a with no ID split.
        if (digitStart > 0) {
            namePart = segment.substring(0, digitStart);
            // Everything from the first digit on is kept as the ID, so fex-2a gives Fex 2a.
            idPart = segment.substring(digitStart);
            // Drops the hyphen that joins name and ID, leaving chassis and 1 for chassis-1.
            if (namePart.endsWith("-")) namePart = namePart.substring(0, namePart.length() - 1);
        } else {
            namePart = segment;
            idPart = "";
        }
        // Each hyphen-separated word gets only its first character upper-cased, so rack-unit-3
        // becomes Rack Unit 3.
        String[] words = namePart.split("-");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Skips the empty pieces left by leading or doubled hyphens, so no extra spaces
            // appear.
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        if (!idPart.isEmpty()) sb.append(" ").append(idPart);
        return sb.toString();
    }
}
