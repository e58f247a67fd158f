/*
 * Polls four UCS component classes in rack-mount mode and writes one JSON entry per rack-unit
 * component DN, holding an operating-state code, an optional temperature, a readable name, the DN,
 * model, serial and type. runCollection first builds two temperature lookups from the CPU and DIMM
 * env stats classes, each keyed by the DN one level above the stats object. It then hands each
 * lookup to processClassId for the matching component class, while storage controllers and
 * adaptors get none. Only DNs containing a rack-unit segment are kept. A failed class fetch is
 * logged and leaves that class out, while a failure on one element skips only that element.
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
 * Collects physical hardware component state from Rack-Mount Server mode.
 *
 * <p>Polled objects: processorUnit, memoryUnit, storageController,
 * adaptorUnit, restricted to Rack-Unit DNs.</p>
 *
 * <p>Attributes: operState, model, serial, temperature, name.</p>
 *
 * <p>One DN per component with operatingState, temperature, name.</p>
 */
public final class RackServerComponentsCollector extends AbstractUcsCollector {

    /**
     * State strings map to integer codes. Keys are case-sensitive HashMap strings, so "operable"
     * and "Good" are separate keys that share code 1. The map is filled once in the static block
     * and only read afterwards.
     */
    private static final Map<String, Integer> COMPONENT_OPER_STATE = new HashMap<>();

    static {
        COMPONENT_OPER_STATE.put("unknown",                 0);
        COMPONENT_OPER_STATE.put("operable",                1);
        COMPONENT_OPER_STATE.put("Good",                    1);
        COMPONENT_OPER_STATE.put("inoperable",              2);
        COMPONENT_OPER_STATE.put("degraded",                3);
        COMPONENT_OPER_STATE.put("powered-off",             4);
        COMPONENT_OPER_STATE.put("power-problem",           5);
        COMPONENT_OPER_STATE.put("removed",                 6);
        COMPONENT_OPER_STATE.put("voltage-problem",         7);
        COMPONENT_OPER_STATE.put("thermal-problem",         8);
        COMPONENT_OPER_STATE.put("performance-problem",     9);
        COMPONENT_OPER_STATE.put("accessibility-problem",   10);
        COMPONENT_OPER_STATE.put("identity-unestablishable",11);
        COMPONENT_OPER_STATE.put("bios-post-timeout",       12);
        COMPONENT_OPER_STATE.put("disabled",                13);
        COMPONENT_OPER_STATE.put("malformed-fru",           14);
        COMPONENT_OPER_STATE.put("backplane-port-problem",  15);
        COMPONENT_OPER_STATE.put("chassis-intrusion",       16);
        COMPONENT_OPER_STATE.put("non-optimal",             17);
        COMPONENT_OPER_STATE.put("unsupported-config",      18);
        COMPONENT_OPER_STATE.put("non-optimal-severe",      20);
        COMPONENT_OPER_STATE.put("fabric-conn-problem",     51);
        COMPONENT_OPER_STATE.put("fabric-unsupported-conn", 52);
        COMPONENT_OPER_STATE.put("config",                  81);
        COMPONENT_OPER_STATE.put("equipment-problem",       82);
        COMPONENT_OPER_STATE.put("decomissioning",          83);
        COMPONENT_OPER_STATE.put("chassis-limit-exceeded",  84);
        COMPONENT_OPER_STATE.put("not-supported",           100);
        COMPONENT_OPER_STATE.put("discovery",               101);
        COMPONENT_OPER_STATE.put("discovery-failed",        102);
        COMPONENT_OPER_STATE.put("identify",                103);
        COMPONENT_OPER_STATE.put("post-failure",            104);
        COMPONENT_OPER_STATE.put("upgrade-problem",         105);
        COMPONENT_OPER_STATE.put("peer-comm-problem",       106);
        COMPONENT_OPER_STATE.put("auto-upgrade",            107);
        COMPONENT_OPER_STATE.put("link-activate-blocked",   108);
    }

    @Override
    public String name() {
        return "Cisco_UCS_RackServerComponents";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Build temperature maps from env stat classes for CPU and DIMM
        Map<String, Element> procTempByPrefix = fetchTempMap(client, "processorEnvStats");
        Map<String, Element> memTempByPrefix  = fetchTempMap(client, "memoryUnitEnvStats");

        // A null lookup means no temperature attribute is written for storage controllers or
        // adaptors.
        processClassId(client, outJson, "storageController", "Storage Controllers", null);
        processClassId(client, outJson, "processorUnit", "CPUs", procTempByPrefix);
        processClassId(client, outJson, "memoryUnit",    "DIMMs", memTempByPrefix);
        processClassId(client, outJson, "adaptorUnit",   "Adaptors", null);
    }

    // ── Temperature lookup ───────────────────────────────────────────────

    /**
     * Maps each component DN (the parent of an env stats DN) to its env stats element.
     */
    private Map<String, Element> fetchTempMap(UcsXmlClient client, String classId) {
        Map<String, Element> tempMap = new HashMap<>();
        try {
            String xml = client.resolveClassCached(classId);
            Document doc = UcsXmlHelper.parse(xml);
            List<Element> elements = UcsXmlHelper.getOutConfigs(doc);
            for (Element el : elements) {
                String dn = UcsXmlHelper.getDn(el);
                // Env stats objects outside rack units are dropped here, so the lookup only ever
                // holds rack-unit parents.
                if (!dn.isEmpty() && isRackPath(dn)) {
                    // The parent DN is everything before the last slash, e.g.
                    // "sys/rack-unit-1/board/cpu-1/env-stats" gives "sys/rack-unit-1/board/cpu-1".
                    // A DN with no slash, or whose only slash is at index 0, is skipped.
                    int lastSlash = dn.lastIndexOf('/');
                    if (lastSlash > 0) {
                        String parentDn = dn.substring(0, lastSlash);
                        // putIfAbsent keeps the first stats element seen for a parent, so later
                        // duplicates under the same component are ignored.
                        tempMap.putIfAbsent(parentDn, el);
                    }
                }
            }
        } catch (Exception e) {
            // Any fetch or parse failure yields an empty or partial map, and the matching
            // components then simply get no temperature.
            LOG.fine("Could not fetch " + classId + ": " + e.getMessage());
        }
        return tempMap;
    }

    // ── Main component processing ────────────────────────────────────────

    private void processClassId(UcsXmlClient client, JSONObject outJson,
                                String classId, String groupName,
                                Map<String, Element> tempMap) {
        try {
            String xml = client.resolveClassCached(classId);
            Document doc = UcsXmlHelper.parse(xml);
            List<Element> elements = UcsXmlHelper.getOutConfigs(doc);

            for (Element el : elements) {
                // This inner try limits a failure to the current element, so the remaining
                // components of the class are still written.
                try {
                    String dn = UcsXmlHelper.getDn(el);
                    // DNs outside rack units are skipped, so no entry is created for them.
                    if (dn.isEmpty() || !isRackPath(dn)) continue;

                    // operState first, fallback to operability, then health.
                    String operStateRaw = UcsXmlHelper.attr(el, "operState");
                    // Some classes report state under operability or health instead of operState.
                    // If all three are empty, the empty string is what gets mapped.
                    if (operStateRaw.isEmpty()) {
                        operStateRaw = UcsXmlHelper.attr(el, "operability");
                    }
                    if (operStateRaw.isEmpty()) {
                        operStateRaw = UcsXmlHelper.attr(el, "health");
                    }
                    // All attributes for a component are keyed by its DN, so each later put adds
                    // to that same component's entry.
                    CollectorLineParser.put(outJson, dn, "operatingState", mapStateStr(COMPONENT_OPER_STATE, operStateRaw));

                    // Temperature from env stats
                    if (tempMap != null) {
                        // The match is exact on the full component DN, so a stats object must sit
                        // directly under the component to be found.
                        Element tempEl = tempMap.get(dn);
                        if (tempEl != null) {
                            String tempStr = UcsXmlHelper.attr(tempEl, "temperature");
                            // A temperature that cannot be parsed comes back empty and the
                            // attribute is then omitted rather than written blank.
                            String cleanTemp = cleanTemperature(tempStr);
                            if (!cleanTemp.isEmpty()) {
                                CollectorLineParser.put(outJson, dn, "temperature", cleanTemp);
                            }
                        }
                    }

                    // Derived name
                    CollectorLineParser.put(outJson, dn, "name", deriveComponentName(dn, groupName));

                    // Extra properties
                    CollectorLineParser.put(outJson, dn, "dn",     dn);
                    CollectorLineParser.put(outJson, dn, "model",  UcsXmlHelper.attr(el, "model"));
                    CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(el, "serial"));

                    // Component type is the group name of the class
                    CollectorLineParser.put(outJson, dn, "type", groupName);
                } catch (Exception e) {
                    // Logged at warning level, unlike the class-level fetch failure below, which
                    // is only logged at fine level.
                    LOG.warning("Exception: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reached when the class itself cannot be fetched or parsed, so no entry is written
            // for any component of this class.
            LOG.fine("Could not fetch " + classId + ": " + e.getMessage());
        }
    }

    // ── Path validation ──────────────────────────────────────────────────

    private static boolean isRackPath(String dn) {
        // Matches a rack-unit segment anywhere after a slash, so both top-level
        // "sys/rack-unit-1/..." and nested DNs pass.
        return dn.contains("/rack-unit-") || dn.startsWith("sys/rack-unit-");
    }

    // ── Path prefix extraction ───────────────────────────────────────────

    /**
     * Extracts the rack server path prefix from a component DN.
     * e.g. "sys/rack-unit-1/cpu-1" -> "sys/rack-unit-1"
     * e.g. "sys/rack-unit-1/mem-1" -> "sys/rack-unit-1"
     */
    private static String extractRackPrefix(String dn) {
        if (dn == null || dn.isEmpty()) return "";
        int rackIdx = dn.indexOf("/rack-unit-");
        if (rackIdx < 0) {
            if (dn.startsWith("sys/rack-unit-")) rackIdx = 3;
            else return "";
        }
        int segStart = rackIdx + 1; // start of "rack-unit-..."
        int nextSlash = dn.indexOf('/', segStart + 1);
        return nextSlash < 0 ? dn : dn.substring(0, nextSlash);
    }

    // ── Component name derivation ────────────────────────────────────────

    /**
     * Derives a friendly component name from the DN.
     */
    private static String deriveComponentName(String dn, String groupName) {
        // A null or empty DN is returned unchanged instead of producing "Rack Unit ?".
        if (dn == null || dn.isEmpty()) return dn;

        String rackId = extractSegmentId(dn, "rack-unit-");
        // Only the final path segment decides the component label, e.g.
        // "sys/rack-unit-2/board/cpu-1" gives rackId "2" and lastSeg "cpu-1", which yields "Rack
        // Unit 2 CPU 1".
        String[] parts = dn.split("/");
        String lastSeg = parts[parts.length - 1];

        StringBuilder sb = new StringBuilder();
        sb.append("Rack Unit ").append(rackId.isEmpty() ? "?" : rackId);

        // The substring offsets equal the prefix lengths: 4 for "cpu-" and "mem-", 8 for
        // "adaptor-" and "storage-". A segment such as "storage-SAS-1" therefore becomes "Storage
        // SAS-1".
        if (lastSeg.startsWith("cpu-")) {
            sb.append(" CPU ").append(lastSeg.substring(4));
        } else if (lastSeg.startsWith("mem-")) {
            sb.append(" DIMM ").append(lastSeg.substring(4));
        } else if (lastSeg.startsWith("adaptor-")) {
            sb.append(" Adaptor ").append(lastSeg.substring(8));
        } else if (lastSeg.startsWith("storage-")) {
            sb.append(" Storage ").append(lastSeg.substring(8));
        } else {
            // Unrecognised segments are appended whole, e.g. "Rack Unit 1 psu-2".
            sb.append(" ").append(lastSeg);
        }
        return sb.toString();
    }

    private static String extractSegmentId(String dn, String prefix) {
        if (dn == null) return "";
        // Only the first occurrence of the prefix is used.
        int idx = dn.indexOf(prefix);
        if (idx < 0) return "";
        int start = idx + prefix.length();
        int end = dn.indexOf('/', start);
        // The ID runs up to the next slash or to the end, e.g. "sys/rack-unit-12/adaptor-1" with
        // "rack-unit-" gives "12".
        return end < 0 ? dn.substring(start) : dn.substring(start, end);
    }

    // ── Temperature cleaning ─────────────────────────────────────────────

    /**
     * Parses a temperature value, stripping a " degrees" suffix if present.
     */
    private static String cleanTemperature(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        raw = raw.trim();
        try {
            // Try parsing as a plain number first
            double d = Double.parseDouble(raw);
            // The value is normalised through double, so "45" becomes "45.0".
            return String.valueOf(d);
        } catch (NumberFormatException e) {
            // Try stripping units
            int degIdx = raw.indexOf(" degrees");
            // The unit must have text before it, so "45 degrees" gives "45.0", while " degrees"
            // alone or "N/A" falls through to an empty result.
            if (degIdx > 0) {
                try {
                    double d = Double.parseDouble(raw.substring(0, degIdx).trim());
                    return String.valueOf(d);
                } catch (NumberFormatException ignored) { }
            }
            return "";
        }
    }
}
