/*
 * Writes state, speed and inventory attributes for each fan into outJson, keyed by the fan DN. All
 * equipmentFan rows are fetched first, and an error there ends the run. equipmentFanModuleStats is
 * then fetched as an optional source and indexed by fan-module DN. Each fan finds its module's
 * exhaust air temperature through extractFanModulePrefix, which is applied to both sides of the
 * join. Display names come from deriveFanName, which passes every DN segment except "sys" through
 * humanize.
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
 * Collects Cisco UCS Fan metrics.
 *
 * <p>Data sources:
 * <ul>
 *   <li>equipmentFan — top-level fan-unit data (operState, operability,
 *       perf, power, thermal, voltage, speed, drivePercentage, suspect,
 *       presence, model, serial)</li>
 *   <li>equipmentFanModuleStats — per-module environment stats
 *       (exhaustAirTemperature) keyed by fan-module DN</li>
 * </ul>
 */
public final class FansCollector extends AbstractUcsCollector {

    /* ── String-to-code maps ─────────────────────────────────────────── */

    private static final Map<String, Integer> PERF_STATE = new HashMap<>();
    private static final Map<String, Integer> SUSPECT_MAP = new HashMap<>();

    static {
        // Codes run from ok 1 through the non-critical, critical and non-recoverable pairs up to
        // 7. "unknown" 0 and "not-supported" -1 are kept apart. The same table decodes the perf,
        // thermal and voltage attributes below.
        PERF_STATE.put("unknown",                0);
        PERF_STATE.put("ok",                      1);
        PERF_STATE.put("lower-non-critical",      2);
        PERF_STATE.put("upper-non-critical",      3);
        PERF_STATE.put("lower-critical",          4);
        PERF_STATE.put("upper-critical",          5);
        PERF_STATE.put("lower-non-recoverable",   6);
        PERF_STATE.put("upper-non-recoverable",   7);
        PERF_STATE.put("not-supported",          -1);

        /* suspect: yes/no → 1/0 */
        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no",  0);
    }

    @Override
    public String name() {
        return "Cisco_UCS_Fans";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        /* ── 1. equipmentFan — fetch all fans ─────────────────────────── */
        String xml = client.resolveClass("equipmentFan");
        // Fetched outside any try, so an error here leaves runCollection before any fan is
        // written.
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> fans = UcsXmlHelper.getOutConfigs(doc);

        /* ── 2. Pre-fetch equipmentFanModuleStats for exhaustTemperature */
        /* Keyed by the fan-module portion of the DN: "sys/chassis-1/fan-module-1-1" */
        final Map<String, Element> moduleStatsByPrefix = new HashMap<>();
        // If this fetch fails, it is only logged at fine level. Fans are still reported, just
        // without exhaustTemperature.
        try {
            String statsXml = client.resolveClassCached("equipmentFanModuleStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);
            for (Element se : statsList) {
                String sdn = UcsXmlHelper.getDn(se);
                /* Extract fan-module prefix: sys/chassis-1/fan-module-1-1/stats → sys/chassis-1/fan-module-1-1 */
                String prefix = extractFanModulePrefix(sdn);
                if (!prefix.isEmpty()) {
                    // A later stats element with the same module prefix replaces an earlier one.
                    moduleStatsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch equipmentFanModuleStats: " + e.getMessage());
        }

        /* ── Build attributes per fan ────────────────────────────────── */
        for (Element fan : fans) {
            // An exception on one fan logs a warning. Values already put for it stay in outJson,
            // and the loop continues.
            try {
                String dn = UcsXmlHelper.getDn(fan);
                if (dn.isEmpty()) continue;

                /* Standard attributes */
                CollectorLineParser.put(outJson, dn, "operationalState",
                        mapStateStr(OPER_STATE, UcsXmlHelper.attr(fan, "operState")));
                CollectorLineParser.put(outJson, dn, "operability",
                        mapStateStr(OPER_STATE, UcsXmlHelper.attr(fan, "operability")));
                CollectorLineParser.put(outJson, dn, "performanceState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(fan, "perf")));
                CollectorLineParser.put(outJson, dn, "powerState",
                        mapStateStr(POWER_STATE, UcsXmlHelper.attr(fan, "power")));
                // thermal and voltage are decoded with PERF_STATE, not with a table of their own.
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(fan, "thermal")));
                CollectorLineParser.put(outJson, dn, "voltageState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(fan, "voltage")));
                CollectorLineParser.put(outJson, dn, "presenceState",
                        mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(fan, "presence")));
                // fanSpeed is written for every fan, from the attrLong result.
                long speed = UcsXmlHelper.attrLong(fan, "speed");
                CollectorLineParser.put(outJson, dn, "fanSpeed",
                        String.valueOf(speed));
                String drivePerc = UcsXmlHelper.attr(fan, "drivePercentage");
                // drivePercentage is passed through as the raw attribute text and is left out when
                // empty.
                if (!drivePerc.isEmpty()) {
                    CollectorLineParser.put(outJson, dn, "drivePercentage", drivePerc);
                }

                /* suspect — categorical yes/no → 1/0 */
                String suspectStr = UcsXmlHelper.attr(fan, "suspect");
                if (!suspectStr.isEmpty()) {
                    // Only an exact "yes" or "no" maps to 1 or 0. Other text writes no suspect
                    // value.
                    Integer suspectCode = SUSPECT_MAP.get(suspectStr);
                    if (suspectCode != null) {
                        CollectorLineParser.put(outJson, dn, "suspect",
                                String.valueOf(suspectCode));
                    }
                }

                /* ── equipmentFanModuleStats — exhaustTemperature ─────── */
                /* Extract fan-module prefix to match. Fan DN: sys/chassis-1/fan-module-1-1/fan-1
                 * Module DN: sys/chassis-1/fan-module-1-1 */
                String fanModulePrefix = extractFanModulePrefix(dn);
                // Trace "sys/chassis-1/fan-module-1-1/fan-1": the match is at 13, the next slash
                // is at 28, and the key is "sys/chassis-1/fan-module-1-1". A fan DN without
                // "/fan-module-" gives "". That is never a key, since empty prefixes are not
                // stored, so no exhaustTemperature is written for it.
                Element moduleStats = moduleStatsByPrefix.get(fanModulePrefix);
                if (moduleStats != null) {
                    double exhaustTemp = UcsXmlHelper.attrDouble(moduleStats, "exhaustAirTemperature");
                    CollectorLineParser.put(outJson, dn, "exhaustTemperature", fmt(exhaustTemp));
                }

                /* ── Override name with humanized DN ──────────────────── */
                /* DN: sys/chassis-1/fan-module-1-1/fan-1
                 * → "Chassis 1 Fan Module 1-1 Fan 1" */
                String displayName = deriveFanName(dn);
                // Name, DN, model and serial come from the fan element alone, after the metrics.
                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(fan, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(fan, "serial"));

            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Derives a human-readable name from a DN by humanizing each path
     * segment and skipping "sys" segments.
     * e.g. "sys/chassis-1/fan-module-1-1/fan-1" → "Chassis 1 Fan Module 1-1 Fan 1"
     */
    private static String deriveFanName(String dn) {
        // Null or empty input is returned unchanged.
        if (dn == null || dn.isEmpty()) return dn;
        /* Split by "/" and humanize each meaningful segment */
        String[] parts = dn.split("/");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Only a segment that is exactly "sys" is skipped. A DN made of "sys" alone leaves the
            // builder empty, so the DN itself is returned.
            if (part.equals("sys")) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(humanize(part));
        }
        return sb.length() > 0 ? sb.toString() : dn;
    }

    /**
     * Extracts the fan-module DN prefix from a fan DN.
     * e.g. "sys/chassis-1/fan-module-1-1/fan-1" → "sys/chassis-1/fan-module-1-1"
     */
    private static String extractFanModulePrefix(String childDn) {
        if (childDn == null || childDn.isEmpty()) return "";
        int fmIdx = childDn.indexOf("/fan-module-");
        // The match needs the slash before "fan-module-", so a DN that starts with "fan-module-"
        // gives "".
        if (fmIdx < 0) return "";
        /* Find next slash after "fan-module-X-Y" */
        int nextSlash = childDn.indexOf('/', fmIdx + 1);
        // A DN that ends in the module segment is its own module prefix.
        if (nextSlash < 0) return childDn;
        return childDn.substring(0, nextSlash);
    }

    /** Converts a DN segment like "chassis-1" → "Chassis 1", "fan-module-1-1" → "Fan Module 1-1". */
    private static String humanize(String segment) {
        /* Split on first digit to get name and id parts */
        int digitStart = -1;
        for (int i = 0; i < segment.length(); i++) {
            if (Character.isDigit(segment.charAt(i))) { digitStart = i; break; }
        }
        String namePart;
        String idPart;
        // Only a digit after the first character splits the segment. A segment that starts with a
        // digit, or has no digit, is treated as all name. For example, "1-2" becomes words "1" and
        // "2", giving "1 2", and "psu" gives "Psu".
        if (digitStart > 0) {
            namePart = segment.substring(0, digitStart);
            idPart = segment.substring(digitStart);
            // Only one trailing dash is removed before the id.
            if (namePart.endsWith("-")) namePart = namePart.substring(0, namePart.length() - 1);
        } else {
            namePart = segment;
            idPart = "";
        }
        /* Capitalize each word in namePart separated by "-" */
        String[] words = namePart.split("-");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Doubled dashes create empty words, which are skipped so no extra spaces appear.
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        if (!idPart.isEmpty()) {
            // The id part is appended as it is, with its inner dashes kept, as in "1-1".
            sb.append(" ").append(idPart);
        }
        return sb.toString();
    }
}
