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
 * Collects <b>blade-level</b> hardware components: CPU, DIMM, storage controller, adaptor.
 *
 * <p><b>Blade Detection:</b></p>
 * <ol>
 *   <li>This class fetches ALL components of a class via
 *       {@code resolveClassCached(classId)} &mdash; not per-blade.</li>
 *   <li>{@link #processClassId} iterates every returned DN and calls
 *       {@link #isBladePath(String)} to accept ONLY blade-scoped resources
 *       (DN contains {@code /chassis-} AND {@code /blade-}).</li>
 *   <li>Rack-mount and root-level DNs are silently skipped. If no blades exist,
 *       no blade components are emitted.</li>
 * </ol>
 *
 * <p>CPU and DIMM temperatures come from the {@code processorEnvStats} and
 * {@code memoryUnitEnvStats} classes, fetched once and matched to each component
 * by its parent DN.</p>
 */
public final class BladeServerComponentsCollector extends AbstractUcsCollector {

    /**
     * Keys must match the raw operState or operability text exactly. The codes are not contiguous,
     * so nothing may assume a dense range.
     */
    private static final Map<String, Integer> COMPONENT_OPER_STATE = new HashMap<>();
    static {
        COMPONENT_OPER_STATE.put("unknown", 0);
        COMPONENT_OPER_STATE.put("operable", 1);
        COMPONENT_OPER_STATE.put("inoperable", 2);
        COMPONENT_OPER_STATE.put("degraded", 3);
        COMPONENT_OPER_STATE.put("powered-off", 4);
        COMPONENT_OPER_STATE.put("power-problem", 5);
        COMPONENT_OPER_STATE.put("removed", 6);
        COMPONENT_OPER_STATE.put("voltage-problem", 7);
        COMPONENT_OPER_STATE.put("thermal-problem", 8);
        COMPONENT_OPER_STATE.put("performance-problem", 9);
        COMPONENT_OPER_STATE.put("accessibility-problem", 10);
        COMPONENT_OPER_STATE.put("identity-unestablishable", 11);
        COMPONENT_OPER_STATE.put("bios-post-timeout", 12);
        COMPONENT_OPER_STATE.put("disabled", 13);
        COMPONENT_OPER_STATE.put("malformed-fru", 14);
        COMPONENT_OPER_STATE.put("backplane-port-problem", 15);
        COMPONENT_OPER_STATE.put("chassis-intrusion", 16);
        COMPONENT_OPER_STATE.put("non-optimal", 17);
        COMPONENT_OPER_STATE.put("unsupported-config", 18);
        COMPONENT_OPER_STATE.put("non-optimal-severe", 20);
        COMPONENT_OPER_STATE.put("fabric-conn-problem", 51);
        COMPONENT_OPER_STATE.put("fabric-unsupported-conn", 52);
        COMPONENT_OPER_STATE.put("config", 81);
        COMPONENT_OPER_STATE.put("equipment-problem", 82);
        COMPONENT_OPER_STATE.put("decomissioning", 83);
        COMPONENT_OPER_STATE.put("chassis-limit-exceeded", 84);
        COMPONENT_OPER_STATE.put("not-supported", 100);
        COMPONENT_OPER_STATE.put("discovery", 101);
        COMPONENT_OPER_STATE.put("discovery-failed", 102);
        COMPONENT_OPER_STATE.put("identify", 103);
        COMPONENT_OPER_STATE.put("post-failure", 104);
        COMPONENT_OPER_STATE.put("upgrade-problem", 105);
        COMPONENT_OPER_STATE.put("peer-comm-problem", 106);
        COMPONENT_OPER_STATE.put("auto-upgrade", 107);
        COMPONENT_OPER_STATE.put("link-activate-blocked", 108);
    }

    @Override public String name() { return "Cisco_UCS_BladeServerComponents"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Fetch temperature maps (blade paths only)
        Map<String, Element> procTempByPrefix = fetchTempMap(client, "processorEnvStats");
        Map<String, Element> memTempByPrefix = fetchTempMap(client, "memoryUnitEnvStats");

        processClassId(client, outJson, "storageController", "Storage Controllers", null);
        processClassId(client, outJson, "processorUnit", "CPUs", procTempByPrefix);
        processClassId(client, outJson, "memoryUnit", "DIMMs", memTempByPrefix);
        processClassId(client, outJson, "adaptorUnit", "Adaptors", null);
    }

    /**
     * Pre-fetch the env-stats class for CPU/DIMM temperature, returning a prefix -
     * Element map. Uses cache to avoid duplicate UCS calls.
     */
    private Map<String, Element> fetchTempMap(UcsXmlClient client, String classId) {
        Map<String, Element> tempMap = new HashMap<>();
        try {
            String xml = client.resolveClassCached(classId);
            Document doc = UcsXmlHelper.parse(xml);
            List<Element> elements = UcsXmlHelper.getOutConfigs(doc);
            for (Element el : elements) {
                String dn = UcsXmlHelper.getDn(el);
                if (dn.isEmpty() || !isBladePath(dn)) continue;

                // Strip last segment to get the parent prefix
                int lastSlash = dn.lastIndexOf('/');
                // A DN with no slash, or only a leading one, has no parent and is left out of the
                // map.
                if (lastSlash > 0) {
                    String parentDn = dn.substring(0, lastSlash);
                    // If two stats elements share a parent, the first one returned wins.
                    tempMap.putIfAbsent(parentDn, el);
                }
            }
        } catch (Exception e) {
            // On any failure an empty map is returned, so components are still collected, just
            // without temperature.
            LOG.fine("Could not fetch " + classId + ": " + e.getMessage());
        }
        return tempMap;
    }

    private void processClassId(UcsXmlClient client, JSONObject outJson, String classId,
            String groupName, Map<String, Element> tempMap) {
        try {
            String xml = client.resolveClassCached(classId);
            Document doc = UcsXmlHelper.parse(xml);
            List<Element> elements = UcsXmlHelper.getOutConfigs(doc);
            for (Element el : elements) {
                // Per-element guard: one bad element is logged and skipped without dropping the
                // rest of the class.
                try {
                    String dn = UcsXmlHelper.getDn(el);
                    if (dn.isEmpty() || !isBladePath(dn)) continue;

                    // operState, falling back to operability
                    String operStateRaw = UcsXmlHelper.attr(el, "operState");
                    // Some component classes report operability instead of operState; the first
                    // non-empty one is used.
                    if (operStateRaw.isEmpty()) operStateRaw = UcsXmlHelper.attr(el, "operability");
                    CollectorLineParser.put(outJson, dn, "operatingState", mapStateStr(COMPONENT_OPER_STATE, operStateRaw));

                    // temperature from prefetched env-stats map (blade paths only)
                    if (tempMap != null) {
                        // Each key is the parent DN of an env-stats element, so a hit means the
                        // stats element sits directly under this component, e.g.
                        // "sys/chassis-1/blade-2/board/cpu-1/env-stats" matches component
                        // "sys/chassis-1/blade-2/board/cpu-1".
                        Element tempEl = tempMap.get(dn);
                        if (tempEl != null) {
                            String tempStr = UcsXmlHelper.attr(tempEl, "temperature");
                            String cleanTemp = cleanTemperature(tempStr);
                            if (!cleanTemp.isEmpty())
                                CollectorLineParser.put(outJson, dn, "temperature", cleanTemp);
                        }
                    }
                    // metadata
                    CollectorLineParser.put(outJson, dn, "name", deriveComponentName(dn, groupName));
                    CollectorLineParser.put(outJson, dn, "dn", dn);
                    CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(el, "model"));
                    CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(el, "serial"));
                    CollectorLineParser.put(outJson, dn, "type", groupName);
                } catch (Exception e) { LOG.warning("Exception: " + e.getMessage()); }
            }
        } catch (Exception e) { LOG.fine("Could not fetch " + classId + ": " + e.getMessage()); }
    }

    // DN Path Filters

    /** Returns true if the DN contains both "/chassis-" and "/blade-". */
    private static boolean isBladePath(String dn) {
        // Both markers are matched anywhere in the DN, and both are required, so rack-mount DNs
        // without "/chassis-" fail.
        return dn.contains("/chassis-") && dn.contains("/blade-");
    }

    /**
     * Extracts the blade prefix from a DN. E.g. "sys/chassis-1/blade-2/psu-1" →
     * "sys/chassis-1/blade-2". Returns empty string if not a blade path.
     */
    private static String extractBladePrefix(String dn) {
        if (dn == null || dn.isEmpty()) return "";
        int bladeIdx = dn.indexOf("/blade-");
        if (bladeIdx < 0) return "";
        int nextSlash = dn.indexOf('/', bladeIdx + 1);
        // When nothing follows the blade segment, the whole DN is the prefix, e.g.
        // "sys/chassis-1/blade-2" returns itself.
        return nextSlash < 0 ? dn : dn.substring(0, nextSlash);
    }

    // Name Derivation (blade-scoped)

    private static String deriveComponentName(String dn, String groupName) {
        if (dn == null || dn.isEmpty()) return dn;
        String bladePrefix = extractBladePrefix(dn);
        // A missing segment yields an empty id, which is shown as "?".
        String chassisId = extractSegmentId(bladePrefix, "chassis-");
        String bladeId = extractSegmentId(bladePrefix, "blade-");
        String[] parts = dn.split("/");
        String lastSeg = parts[parts.length - 1];
        StringBuilder sb = new StringBuilder();
        sb.append("Chassis ").append(chassisId.isEmpty() ? "?" : chassisId);
        sb.append(" Blade ").append(bladeId.isEmpty() ? "?" : bladeId);
        // The offsets are the prefix lengths: 4 for "cpu-" and "mem-", 8 for "adaptor-" and
        // "storage-". So "sys/chassis-1/blade-2/board/cpu-1" gives "Chassis 1 Blade 2 CPU 1".
        if (lastSeg.startsWith("cpu-")) sb.append(" CPU ").append(lastSeg.substring(4));
        else if (lastSeg.startsWith("mem-")) sb.append(" DIMM ").append(lastSeg.substring(4));
        else if (lastSeg.startsWith("adaptor-")) sb.append(" Adaptor ").append(lastSeg.substring(8));
        else if (lastSeg.startsWith("storage-")) sb.append(" Storage ").append(lastSeg.substring(8));
        else sb.append(" ").append(lastSeg);
        return sb.toString();
    }

    private static String extractSegmentId(String dn, String prefix) {
        if (dn == null) return "";
        // Only the first occurrence of the prefix counts; the id runs up to the next slash or the
        // end, e.g. "blade-" in "sys/chassis-1/blade-2" gives "2".
        int idx = dn.indexOf(prefix);
        if (idx < 0) return "";
        int start = idx + prefix.length();
        int end = dn.indexOf('/', start);
        return end < 0 ? dn.substring(start) : dn.substring(start, end);
    }

    // Temperature Cleaning
    private static String cleanTemperature(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        raw = raw.trim();
        // Try numeric parse first (fast path for clean API values)
        try { return String.valueOf(Double.parseDouble(raw)); }
        catch (NumberFormatException ignored) {
            // Fallback: extract leading number from "22.500000 degrees Celsius"
            int degIdx = raw.indexOf(" degrees");
            // A position above 0 requires text before " degrees", so "22.500000 degrees Celsius"
            // gives "22.5".
            if (degIdx > 0) {
                try { return String.valueOf(Double.parseDouble(raw.substring(0, degIdx).trim())); }
                catch (NumberFormatException e) { return ""; }
            }
            // An empty result makes the caller skip the temperature line entirely.
            return "";
        }
    }
}
