/*
 * Collects fabric extender data from the UCS XML API and writes line-protocol fields keyed by each
 * FEX dn into the shared JSON output. The equipmentFex list is fetched first. System stats, power
 * summaries and three port classes are then each fetched once and indexed by the FEX prefix that
 * extractFexPrefix cuts from their dn. The main loop walks the FEX list, maps state strings to
 * integer codes, joins the indexed stats and power elements on the FEX dn, and emits per-value
 * port counters built by initPortCounters and countPorts. A failed secondary fetch only leaves its
 * index empty, and a failure on one FEX is logged while the loop moves on.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FabricExtenderCollector — emits Cisco_UCS_FabricExtender metrics.
 *
 * <p>Mirrors 3 UCS classes:
 * <ol>
 *   <li>{@code classOutEquipmentFex} — identity + state (enums as int codes)</li>
 *   <li>{@code classOutEquipmentFexSystemStats} — CPU Load, memAvailable, memCached, systemStatsSuspect</li>
 *   <li>{@code classOutEquipmentFexPowerSummary} — totaPowerConsumption</li>
 * </ol>
 *
 * <p>Additionally, port-level aggregation for 3 port types (serverPorts, switchPorts, portChannels):
 * <ul>
 *   <li>{portType}operState{value}</li>
 *   <li>{portType}adminState{value}</li>
 *   <li>{portType}transport{value}</li>
 *   <li>{portType}mode{value} (serverPorts and switchPorts only)</li>
 *   <li>{portType}encap{value} (serverPorts and switchPorts only)</li>
 * </ul>
 *
 * <p>Written as <b>line-protocol</b> keyed by the FEX's {@code dn}.
 */
public final class FabricExtenderCollector extends AbstractUcsCollector {

    /**
     * Lookup tables from FEX attribute strings to the integer codes passed to mapStateStr; they
     * are filled once in the static block below and only read afterwards.
     */
    private static final Map<String, Integer> FEX_ADMIN_STATE   = new HashMap<>();
    private static final Map<String, Integer> FEX_ADMIN_POWER   = new HashMap<>();
    private static final Map<String, Integer> FEX_CONFIG_STATE  = new HashMap<>();
    private static final Map<String, Integer> OPERABILITY_STATE = new HashMap<>();
    private static final Map<String, Integer> FEX_OPER_STATE    = new HashMap<>();
    /**
     * Turns the stats suspect flag yes/no into 1/0; any other value leaves systemStatsSuspect
     * unwritten.
     */
    private static final Map<String, Integer> SUSPECT_MAP       = new HashMap<>();

    /**
     * Every value listed in these arrays gets a counter preset to 0 for each port type, so a FEX
     * emits the full set even with no ports; port values absent from the arrays are never counted.
     */
    private static final String[] OPER_STATE_VALUES  = {"indeterminate","up","admin-down","link-down","failed",
            "no-license","link-up","hardware-failure","software-failure","error-disabled","sfp-not-present","udld-aggr-down","down"};
    private static final String[] ADMIN_STATE_VALUES = {"enabled","disabled"};
    private static final String[] MODE_VALUES        = {"unknown","access","trunk","fabric","n_proxy","F","E","SD","vntag","promiscuousAccess","promiscuousTrunk"};
    private static final String[] TRANSPORT_VALUES   = {"unknown","ether","dce","fc"};
    private static final String[] ENCAP_VALUES       = {"unknown","dot1q","isl","negotiate","proprietary"};

    /**
     * Port-type prefixes that start each counter key, e.g. serverPorts + operState + up gives
     * serverPortsoperStateup.
     */
    private static final String PREFIX_SERVER  = "serverPorts";
    private static final String PREFIX_SWITCH  = "switchPorts";
    private static final String PREFIX_PCHAN   = "portChannels";

    static {

        FEX_ADMIN_STATE.put("acknowledged"        , 1);
        FEX_ADMIN_STATE.put("reacknowledge"       , 2);
        FEX_ADMIN_STATE.put("decommission"        , 3);
        FEX_ADMIN_STATE.put("remove"              , 4);
        FEX_ADMIN_STATE.put("enable-port-channel" , 5);
        FEX_ADMIN_STATE.put("disable-port-channel", 6);
        FEX_ADMIN_STATE.put("auto-acknowledge"    , 7);

        FEX_ADMIN_POWER.put("policy"         , 1);
        FEX_ADMIN_POWER.put("cycle-immediate", 2);
        FEX_ADMIN_POWER.put("cycle-wait"     , 3);

        FEX_CONFIG_STATE.put("un-initialized"       , 0);
        FEX_CONFIG_STATE.put("un-acknowledged"      , 1);
        FEX_CONFIG_STATE.put("unsupported-connectivity", 2);
        FEX_CONFIG_STATE.put("ok"                   , 3);
        FEX_CONFIG_STATE.put("removing"             , 4);
        FEX_CONFIG_STATE.put("ack-in-progress"      , 6);
        FEX_CONFIG_STATE.put("evaluation"           , 7);
        FEX_CONFIG_STATE.put("acknowledged"         , 8);
        FEX_CONFIG_STATE.put("auto-ack"             , 9);

        OPERABILITY_STATE.put("unknown"                , 0);
        OPERABILITY_STATE.put("operable"               , 1);
        OPERABILITY_STATE.put("inoperable"             , 2);
        OPERABILITY_STATE.put("degraded"               , 3);
        OPERABILITY_STATE.put("powered-off"            , 4);
        OPERABILITY_STATE.put("power-problem"          , 5);
        OPERABILITY_STATE.put("removed"                , 6);
        OPERABILITY_STATE.put("voltage-problem"        , 7);
        OPERABILITY_STATE.put("thermal-problem"        , 8);
        OPERABILITY_STATE.put("performance-problem"    , 9);
        OPERABILITY_STATE.put("accessibility-problem"  , 10);
        OPERABILITY_STATE.put("identity-unestablishable", 11);
        OPERABILITY_STATE.put("bios-post-timeout"      , 12);
        OPERABILITY_STATE.put("disabled"               , 13);
        OPERABILITY_STATE.put("malformed-fru"          , 14);
        OPERABILITY_STATE.put("backplane-port-problem" , 15);
        OPERABILITY_STATE.put("chassis-intrusion"      , 16);
        OPERABILITY_STATE.put("non-optimal"            , 17);
        OPERABILITY_STATE.put("unsupported-config"     , 18);
        OPERABILITY_STATE.put("non-optimal-severe"     , 20);
        OPERABILITY_STATE.put("fabric-conn-problem"    , 51);
        OPERABILITY_STATE.put("fabric-unsupported-conn", 52);
        OPERABILITY_STATE.put("config"                 , 81);
        OPERABILITY_STATE.put("equipment-problem"      , 82);
        OPERABILITY_STATE.put("decomissioning"         , 83);
        OPERABILITY_STATE.put("chassis-limit-exceeded" , 84);
        OPERABILITY_STATE.put("not-supported"          , 100);
        OPERABILITY_STATE.put("discovery"              , 101);
        OPERABILITY_STATE.put("discovery-failed"       , 102);
        OPERABILITY_STATE.put("identify"               , 103);
        OPERABILITY_STATE.put("post-failure"           , 104);
        OPERABILITY_STATE.put("upgrade-problem"        , 105);
        OPERABILITY_STATE.put("peer-comm-problem"      , 106);
        OPERABILITY_STATE.put("auto-upgrade"           , 107);
        OPERABILITY_STATE.put("link-activate-blocked"  , 108);

        FEX_OPER_STATE.put("indeterminate"          , 0);
        FEX_OPER_STATE.put("online"                 , 1);
        FEX_OPER_STATE.put("offline"                , 2);
        FEX_OPER_STATE.put("fex-problem"            , 3);
        FEX_OPER_STATE.put("connectivity-problem"   , 4);
        FEX_OPER_STATE.put("disabled"               , 5);
        FEX_OPER_STATE.put("discovery"              , 6);

        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);
    }

    @Override public String name() { return "Cisco_UCS_FabricExtender"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        // Unlike the secondary fetches below, this fetch and parse sit outside any try, so a
        // failure here ends the whole collection run.
        String fexXml = client.resolveClass("equipmentFex");

        Document fexDoc  = UcsXmlHelper.parse(fexXml);

        List<Element> fexList = UcsXmlHelper.getOutConfigs(fexDoc);

        // Keyed by the FEX prefix of each stats dn, so the main loop can look up stats by FEX dn
        // without rescanning the list.
        Map<String, Element> statsByPrefix = new HashMap<>();

        try {

            String statsXml = client.resolveClassCached("equipmentFexSystemStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);

            for (Element se : statsList) {

                String sdn = UcsXmlHelper.getDn(se);
                String prefix = extractFexPrefix(sdn);

                if (!prefix.isEmpty()) {

                    // If two stats elements share a prefix, the later one replaces the earlier.
                    statsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {

            // Stats are optional: on failure the map stays empty and the FEX loop writes no CPU or
            // memory fields.
            LOG.fine("Could not fetch equipmentFexSystemStats: " + e.getMessage());
        }

        Map<String, Element> powerByPrefix = new HashMap<>();

        try {

            String powXml = client.resolveClassCached("equipmentFexPowerSummary");
            Document powDoc = UcsXmlHelper.parse(powXml);
            List<Element> powList = UcsXmlHelper.getOutConfigs(powDoc);

            for (Element pe : powList) {

                String pdn = UcsXmlHelper.getDn(pe);
                String prefix = extractFexPrefix(pdn);

                if (!prefix.isEmpty()) {

                    powerByPrefix.put(prefix, pe);
                }
            }
        } catch (Exception e) {

            // Same fallback as for stats: no power field is written when this fetch fails.
            LOG.fine("Could not fetch equipmentFexPowerSummary: " + e.getMessage());
        }

        // Fetch all port classes ONCE, grouping by FEX parent prefix
        Map<String, List<Element>> serverPortsByFex = groupByFexPrefix(client, "etherServerIntFIo");
        // Each class yields a prefix-to-ports map; a FEX with no ports of a type gets null from
        // get, which countPorts treats as zero ports.
        Map<String, List<Element>> switchPortsByFex = groupByFexPrefix(client, "etherSwitchIntFIo");
        Map<String, List<Element>> portChannelsByFex = groupByFexPrefix(client, "etherSwitchIntFIoPc");

        for (Element fex : fexList) {

            try {

                String dn = UcsXmlHelper.getDn(fex);

                if (dn.isEmpty()) {

                    continue;
                }

                // ── State mappers (same as classOutEquipmentFex) ──

                CollectorLineParser.put(outJson, dn, "operationalState",
                    mapStateStr(FEX_OPER_STATE, UcsXmlHelper.attr(fex, "operState")));

                CollectorLineParser.put(outJson, dn, "operabilityState",
                    mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(fex, "operability")));

                CollectorLineParser.put(outJson, dn, "adminState",
                    mapStateStr(FEX_ADMIN_STATE, UcsXmlHelper.attr(fex, "adminState")));

                CollectorLineParser.put(outJson, dn, "adminPowerState",
                    mapStateStr(FEX_ADMIN_POWER, UcsXmlHelper.attr(fex, "adminPower")));

                CollectorLineParser.put(outJson, dn, "configState",
                    mapStateStr(FEX_CONFIG_STATE, UcsXmlHelper.attr(fex, "configState")));

                CollectorLineParser.put(outJson, dn, "thermalState",
                    mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(fex, "thermal")));

                CollectorLineParser.put(outJson, dn, "voltageState",
                    mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(fex, "voltage")));

                CollectorLineParser.put(outJson, dn, "powerState",
                    mapStateStr(POWER_STATE, UcsXmlHelper.attr(fex, "power")));

                CollectorLineParser.put(outJson, dn, "presenceState",
                    mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(fex, "presence")));

                // ── JOIN: CPU Load, memAvailable, memCached, systemStatsSuspect ──
                Element statsEl = statsByPrefix.get(dn);

                // The join hits only when the FEX dn equals the prefix cut from a stats dn, e.g. a
                // stats dn sys/fex-3/x yields sys/fex-3 and matches a FEX whose dn is sys/fex-3;
                // without a match these four fields are left out.
                if (statsEl != null) {

                    CollectorLineParser.put(outJson, dn, "CPULoad",
                        fmt(UcsXmlHelper.attrDouble(statsEl, "load")));

                    CollectorLineParser.put(outJson, dn, "memAvailable",
                        String.valueOf(UcsXmlHelper.attrLong(statsEl, "memAvailable")));

                    CollectorLineParser.put(outJson, dn, "memCached",
                        String.valueOf(UcsXmlHelper.attrLong(statsEl, "memCached")));

                    String suspectStr = UcsXmlHelper.attr(statsEl, "suspect");

                    if (!suspectStr.isEmpty()) {

                        // A suspect value other than yes or no finds no code, and
                        // systemStatsSuspect is then omitted rather than written with a default.
                        Integer suspectCode = SUSPECT_MAP.get(suspectStr);

                        if (suspectCode != null) {

                            CollectorLineParser.put(outJson, dn, "systemStatsSuspect", String.valueOf(suspectCode));
                        }
                    }
                }

                // ── JOIN: totaPowerConsumption from PowerSummary ──
                Element powerEl = powerByPrefix.get(dn);

                if (powerEl != null) {

                    String totalPower = UcsXmlHelper.attr(powerEl, "totalPower");

                    if (!totalPower.isEmpty()) {

                        // Written as the raw attribute string with no numeric parsing, unlike
                        // CPULoad and the memory fields, which go through attrDouble and attrLong.
                        CollectorLineParser.put(outJson, dn, "totaPowerConsumption", totalPower);
                    }
                }

                // ── 3 Port-type aggregations (pre-fetched, grouped by FEX) ──
                emitPortAggregationMetrics(outJson, dn,
                    serverPortsByFex.get(dn),
                    switchPortsByFex.get(dn),
                    portChannelsByFex.get(dn));

                // Built from the dn alone, not from any name attribute on the FEX element.
                String displayName = deriveFexName(dn);

                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(fex, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(fex, "serial"));

            } catch (Exception e) {

                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    // =========================================================================
    // Pre-fetch port class and group by FEX parent prefix
    // =========================================================================

    /**
     * Fetch a port class ONCE and group elements by their parent FEX DN prefix.
     * This avoids re-fetching the same class for every FEX in the main loop.
     */
    private static Map<String, List<Element>> groupByFexPrefix(UcsXmlClient client, String classId) {

        Map<String, List<Element>> result = new HashMap<>();

        try {

            String xml = client.resolveClassCached(classId);
            Document doc = UcsXmlHelper.parse(xml);
            List<Element> elems = UcsXmlHelper.getOutConfigs(doc);

            for (Element el : elems) {

                String edn = UcsXmlHelper.getDn(el);

                // The contains check filters out non-FEX ports before the stricter /fex- search in
                // extractFexPrefix, which also rejects a dn where fex- has no slash before it.
                if (!edn.isEmpty() && edn.contains("fex-")) {

                    String fexPrefix = extractFexPrefix(edn);

                    if (!fexPrefix.isEmpty()) {

                        // Ports keep their fetch order within each FEX list.
                        result.computeIfAbsent(fexPrefix, k -> new ArrayList<>()).add(el);
                    }
                }
            }
        } catch (Exception e) {

            // On failure the map returned is empty, so every FEX keeps all counters for this port
            // type at 0.
            LOG.fine("Could not fetch " + classId + " for FEX port aggregation: " + e.getMessage());
        }

        return result;
    }

    // =========================================================================
    // Port-level aggregation emitters
    // =========================================================================

    /**
     * Emit port aggregation metrics for one FEX using pre-fetched port lists.
     */
    private static void emitPortAggregationMetrics(JSONObject outJson, String fexDn,
            List<Element> serverPorts, List<Element> switchPorts, List<Element> portChannels) {

        // Counters are rebuilt for each FEX: every key is first set to 0, and then each port
        // increments only keys that already exist.
        Map<String, Integer> counts = new HashMap<>();

        for (String portType : new String[]{PREFIX_SERVER, PREFIX_SWITCH}) {

            initPortCounters(counts, portType, true);
        }

        // Port channels get no mode or encap counters, and countPorts receives the same flag so it
        // does not read those attributes.
        initPortCounters(counts, PREFIX_PCHAN, false);

        countPorts(counts, PREFIX_SERVER, serverPorts, true);
        countPorts(counts, PREFIX_SWITCH, switchPorts, true);
        countPorts(counts, PREFIX_PCHAN, portChannels, false);

        // Writes 89 fields per FEX: 35 each for server and switch ports (13 operState, 2
        // adminState, 4 transport, 11 mode, 5 encap) and 19 for port channels; the order follows
        // the HashMap, not the arrays.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {

            CollectorLineParser.put(outJson, fexDn, entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    private static void initPortCounters(Map<String, Integer> counts, String prefix, boolean includeModeEncap) {

        for (String val : OPER_STATE_VALUES) {

            // operState keys are stored with hyphens removed, e.g. admin-down becomes
            // serverPortsoperStateadmindown, so countPorts must sanitize port values the same way
            // to hit these keys.
            counts.put(prefix + "operState" + sanitizeValue(val), 0);
        }

        for (String val : ADMIN_STATE_VALUES) {

            // The other groups keep values exactly as written, including hyphens and case.
            counts.put(prefix + "adminState" + val, 0);
        }

        for (String val : TRANSPORT_VALUES) {

            counts.put(prefix + "transport" + val, 0);
        }

        if (includeModeEncap) {

            for (String val : MODE_VALUES) {

                counts.put(prefix + "mode" + val, 0);
            }

            for (String val : ENCAP_VALUES) {

                counts.put(prefix + "encap" + val, 0);
            }
        }
    }

    private static void countPorts(Map<String,Integer> counts, String prefix,
                                   List<Element> ports, boolean includeModeEncap) {

        // A FEX missing from a grouped map arrives here as null and keeps its zero counters.
        if (ports == null) {

            return;
        }

        for (Element port : ports) {

            increment(counts, prefix + "operState" + sanitizeValue(UcsXmlHelper.attr(port, "operState")));
            // Unlike operState, these attributes are appended unchanged, so they match only when
            // the port reports a value spelled exactly as in the arrays.
            increment(counts, prefix + "adminState" + UcsXmlHelper.attr(port, "adminState"));
            increment(counts, prefix + "transport" + UcsXmlHelper.attr(port, "transport"));

            if (includeModeEncap) {

                increment(counts, prefix + "mode" + UcsXmlHelper.attr(port, "mode"));
                increment(counts, prefix + "encap" + UcsXmlHelper.attr(port, "encap"));
            }
        }
    }

    private static String sanitizeValue(String val) {

        // A null or empty value is replaced by unknown before it becomes part of a key.
        if (val == null || val.isEmpty()) {

            return "unknown";
        }

        // Removes every hyphen, e.g. sfp-not-present becomes sfpnotpresent.
        return val.replace("-", "");
    }

    private static void increment(Map<String, Integer> counts, String key) {

        // Only preset keys are counted, which caps the emitted fields at the fixed set built by
        // initPortCounters.
        Integer current = counts.get(key);

        if (current != null) {

            counts.put(key, current + 1);
        }
        // Keys not in counts are silently ignored
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Extract the BASE FEX portion of a child DN.
     * E.g. "sys/rack-unit-2/slot-1/fex-10" → "sys/rack-unit-2/slot-1/fex-10"
     *       "sys/rack-unit-2/slot-1/fex-10/host-eth-3" → "sys/rack-unit-2/slot-1/fex-10"
     */
    private static String extractFexPrefix(String childDn) {

        if (childDn == null || childDn.isEmpty()) {

            return "";
        }

        // Requiring the leading slash means a dn that starts with fex- yields an empty prefix and
        // is left out of every index.
        int fexIdx = childDn.indexOf("/fex-");

        if (fexIdx < 0) {

            return "";
        }

        // Searching from just past the match finds the slash that ends the fex-N segment, e.g.
        // sys/fex-3/slot-1 is cut at index 9 to sys/fex-3.
        int nextSlash = childDn.indexOf('/', fexIdx + 1);

        // With no further slash, the dn already ends at the fex segment and is returned whole.
        return nextSlash < 0 ? childDn : childDn.substring(0, nextSlash);
    }

    /**
     * Derive display name from FEX DN.
     * "sys/rack-unit-2/slot-1/fex-10" → "Rack Unit 2 Slot 1 FEX 10"
     */
    private static String deriveFexName(String dn) {

        if (dn == null || dn.isEmpty()) {

            // Null or empty input is returned unchanged.
            return dn;
        }

        String[] parts = dn.split("/");
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {

            // The sys root segment is dropped from the name.
            if (part.equals("sys")) {

                continue;
            }

            if (sb.length() > 0) {

                sb.append(" ");
            }

            if (part.startsWith("fex-")) {

                // A fex- segment keeps its number after a fixed FEX label, e.g. fex-7 becomes FEX
                // 7.
                sb.append("FEX ").append(part.substring(4));

            } else {

                sb.append(humanize(part));
            }
        }

        // Falls back to the dn when every segment was skipped, e.g. a dn of just sys.
        return sb.length() > 0 ? sb.toString() : dn;
    }

    private static String humanize(String segment) {

        // Finds the first digit; the text before it holds the words and the rest is the id, e.g.
        // rack-unit-2 splits at index 10 into rack-unit- and 2.
        int digitStart = -1;

        for (int i = 0; i < segment.length(); i++) {

            if (Character.isDigit(segment.charAt(i))) {

                digitStart = i;
                break;
            }
        }

        String namePart, idPart;

        // A digit at index 0, or no digit at all, leaves the whole segment as words with no id, so
        // a segment such as 42 comes back as 42.
        if (digitStart > 0) {

            namePart = segment.substring(0, digitStart);
            idPart = segment.substring(digitStart);

            // Strips the joining hyphen, so rack-unit- becomes rack-unit.
            if (namePart.endsWith("-")) {

                namePart = namePart.substring(0, namePart.length() - 1);
            }

        } else {

            namePart = segment;
            idPart = "";
        }

        String[] words = namePart.split("-");
        StringBuilder sb = new StringBuilder();

        for (String w : words) {

            // Leading or doubled hyphens produce empty words, which are skipped so no double
            // spaces appear.
            if (w.isEmpty()) {

                continue;
            }

            if (sb.length() > 0) {

                sb.append(" ");
            }

            // Only the first letter is upper-cased; the rest of each word keeps its case.
            sb.append(Character.toUpperCase(w.charAt(0)));

            if (w.length() > 1) {

                sb.append(w.substring(1));
            }
        }

        // The id is appended unchanged after a space, e.g. slot-1 becomes Slot 1.
        if (!idPart.isEmpty()) {

            sb.append(" ").append(idPart);
        }

        return sb.toString();
    }
}
