/*
 * Builds metrics for each Fabric Interconnect into outJson by joining five UCS class queries on
 * the switch DN. The networkElement rows drive the main loop. The swSystemStats, etherPIo,
 * swEnvMonSensor and mgmtIf results are fetched first and grouped under the switch prefix that
 * extractSwitchPrefix cuts from each child DN, so a lookup matches only when that prefix equals
 * the networkElement DN exactly (for example "sys/switch-A"). An error fetching networkElement
 * ends the run. An error in any of the other four is logged, and that map keeps only what was
 * added before the error. Port counts come from countByAttr, and their names come from
 * portMetricName and the override table.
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
 * Collects Cisco UCS Fabric Interconnect metrics.
 *
 * <p>Data sources:
 * <ul>
 *   <li>networkElement — id, model, serial, operability, thermal, totalMemory, oobIfIp, fwVersion</li>
 *   <li>swSystemStats — CPU load, memory</li>
 *   <li>etherPIo — per-port state for all port properties</li>
 *   <li>swEnvMonSensor — temperature sensors</li>
 *   <li>mgmtIf — management interface gateway, netmask</li>
 * </ul>
 */
public final class FabricInterconnectCollector extends AbstractUcsCollector {

    /* ── Lookup maps ─────────────────────────────────────────────────── */

    private static final Map<String, Integer> SUSPECT_MAP = new HashMap<>();
    /**
     * Keys take the form "category:value", as built in portMetricName. Without an entry, the
     * default naming only uppercases the first letter and drops dashes. So "link-down" would
     * become "operStateLinkdownPorts" and "n_proxy" would become "modeN_proxyPorts", because
     * capitalize gives "Link-down" and stripDashes then gives "Linkdown".
     */
    private static final Map<String, String> METRIC_NAME_OVERRIDES = new HashMap<>();

    static {
        /* suspect: yes/no → 1/0 */
        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);

        /* Port state values → fixed metric names */
        METRIC_NAME_OVERRIDES.put("operState:admin-down",       "operStateAdminDownPorts");
        METRIC_NAME_OVERRIDES.put("operState:link-down",         "operStateLinkDownPorts");
        METRIC_NAME_OVERRIDES.put("operState:link-up",           "operStateLinkUpPorts");
        METRIC_NAME_OVERRIDES.put("operState:no-license",        "operStateNoLicensePorts");
        METRIC_NAME_OVERRIDES.put("operState:hardware-failure",  "operStateHardwareFailurePorts");
        METRIC_NAME_OVERRIDES.put("operState:software-failure",  "operStateSoftwareFailurePorts");
        METRIC_NAME_OVERRIDES.put("operState:error-disabled",    "operStateErrorDisabledPorts");
        METRIC_NAME_OVERRIDES.put("operState:sfp-not-present",   "operStateSFPNotPresentPorts");
        METRIC_NAME_OVERRIDES.put("operState:udld-aggr-down",    "operStateUDLDAggrDownPorts");

        /* Mode overrides */
        METRIC_NAME_OVERRIDES.put("mode:n_proxy",   "modeNProxyPorts");
        METRIC_NAME_OVERRIDES.put("mode:vntag",     "modeVNTagPorts");
        METRIC_NAME_OVERRIDES.put("mode:trunk",     "modetTrunkPorts");

        /* Transport overrides */
        METRIC_NAME_OVERRIDES.put("transport:dce",  "transportDCEPorts");
        METRIC_NAME_OVERRIDES.put("transport:fc",   "transportFCPorts");

        /* Encap overrides */
        METRIC_NAME_OVERRIDES.put("encap:isl",      "encapISLPorts");
    }

    /* ── Port-attribute values counted per switch ────────────────────── */

    private static final String[] ADMIN_STATE_VALUES = {
        "enabled", "disabled"
    };

    /**
     * Only the listed values are counted. A port whose attribute holds any other value adds to
     * totalPorts but to no category, so a category's counts need not sum to totalPorts. Every
     * listed value still gets a metric, zero included, whenever the switch has ports.
     */
    private static final String[] OPER_STATE_VALUES = {
        "indeterminate", "up", "admin-down", "link-down", "failed",
        "no-license", "link-up", "hardware-failure", "software-failure",
        "error-disabled", "sfp-not-present", "udld-aggr-down", "down"
    };

    /**
     * "F", "E" and "SD" have no override, so the default naming gives "modeFPorts", "modeEPorts"
     * and "modeSDPorts", since capitalize leaves an uppercase first letter as it is.
     */
    private static final String[] MODE_VALUES = {
        "unknown", "access", "trunk", "fabric", "n_proxy", "F", "E", "SD",
        "vntag", "promiscuousAccess", "promiscuousTrunk"
    };

    private static final String[] TRANSPORT_VALUES = {
        "unknown", "ether", "dce", "fc"
    };

    /**
     * Apart from "isl", these use the default naming: for example "dot1q" gives "encapDot1qPorts"
     * and "negotiate" gives "encapNegotiatePorts".
     */
    private static final String[] ENCAP_VALUES = {
        "unknown", "dot1q", "isl", "negotiate", "proprietary"
    };

    @Override
    public String name() {
        return "Cisco_UCS_FabricInterconnect";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        /* ── 1. networkElement — top-level element data per FI ────────── */
        String neXml = client.resolveClassCached("networkElement");
        // networkElement is fetched outside any try. An error here leaves runCollection, and no
        // Fabric Interconnect is reported, unlike the four optional sources below.
        Document neDoc = UcsXmlHelper.parse(neXml);
        List<Element> fiList = UcsXmlHelper.getOutConfigs(neDoc);

        /* ── 2. swSystemStats — CPU load, memory (pre-fetch) ─────────── */
        final Map<String, Element> statsByPrefix = new HashMap<>();
        // Each optional pre-fetch has its own try. On error it logs at fine level, and the metrics
        // from that source are left out for every switch not already in the map.
        try {
            String statsXml = client.resolveClassCached("swSystemStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);
            for (Element se : statsList) {
                String sdn = UcsXmlHelper.getDn(se);
                // A child DN such as "sys/switch-A/sysstats" gives "sys/switch-A". A DN with no
                // "/switch-" part gives "" and is dropped.
                String prefix = extractSwitchPrefix(sdn);
                if (!prefix.isEmpty()) {
                    // put overwrites, so if several stats elements share one switch prefix, the
                    // last one in the response is used.
                    statsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch swSystemStats: " + e.getMessage());
        }

        /* ── 3. etherPIo — per-port state (pre-fetch) ────────────────── */
        final Map<String, List<Element>> portsBySwitch = new HashMap<>();
        try {
            String portXml = client.resolveClassCached("etherPIo");
            Document portDoc = UcsXmlHelper.parse(portXml);
            List<Element> allPorts = UcsXmlHelper.getOutConfigs(portDoc);
            for (Element port : allPorts) {
                String pdn = UcsXmlHelper.getDn(port);
                String prefix = extractSwitchPrefix(pdn);
                if (!prefix.isEmpty()) {
                    // Groups every port of a switch into one list in response order. The list size
                    // later becomes totalPorts.
                    portsBySwitch.computeIfAbsent(prefix, k -> new ArrayList<>()).add(port);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch etherPIo: " + e.getMessage());
        }

        /* ── 4. swEnvMonSensor — temperature sensors (pre-fetch) ─────── */
        final Map<String, List<Element>> sensorsBySwitch = new HashMap<>();
        try {
            String sensorXml = client.resolveClassCached("swEnvMonSensor");
            Document sensorDoc = UcsXmlHelper.parse(sensorXml);
            List<Element> sensorList = UcsXmlHelper.getOutConfigs(sensorDoc);
            for (Element se : sensorList) {
                String sdn = UcsXmlHelper.getDn(se);
                String prefix = extractSwitchPrefix(sdn);
                if (!prefix.isEmpty()) {
                    sensorsBySwitch.computeIfAbsent(prefix, k -> new ArrayList<>()).add(se);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch swEnvMonSensor: " + e.getMessage());
        }

        /* ── 5. mgmtIf — management interface (pre-fetch) ────────────── */
        final Map<String, Element> mgmtBySwitch = new HashMap<>();
        try {
            String mgmtXml = client.resolveClassCached("mgmtIf");
            Document mgmtDoc = UcsXmlHelper.parse(mgmtXml);
            List<Element> mgmtList = UcsXmlHelper.getOutConfigs(mgmtDoc);
            for (Element me : mgmtList) {
                String mdn = UcsXmlHelper.getDn(me);
                String prefix = extractSwitchPrefix(mdn);
                if (!prefix.isEmpty()) {
                    // As with the stats map, a later mgmtIf element with the same prefix replaces
                    // an earlier one.
                    mgmtBySwitch.put(prefix, me);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch mgmtIf: " + e.getMessage());
        }

        /* ── Build attributes per Fabric Interconnect ────────────────── */
        for (Element fi : fiList) {
            // An exception logs a warning and skips the rest of this element. Values already put
            // for this DN stay in outJson, and the loop goes on with the next Fabric Interconnect.
            try {
                String dn = UcsXmlHelper.getDn(fi);
                // The DN is both the outJson key and the join key for all four maps, so an element
                // without one is skipped.
                if (dn.isEmpty()) continue;

                /* Network element attributes */
                CollectorLineParser.put(outJson, dn, "operState",
                        mapStateStr(OPER_STATE, UcsXmlHelper.attr(fi, "operability")));
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(fi, "thermal")));
                CollectorLineParser.put(outJson, dn, "totalMemory",
                        String.valueOf(UcsXmlHelper.attrLong(fi, "totalMemory")));

                /* ── swSystemStats ────────────────────────────────────── */
                Element statsEl = statsByPrefix.get(dn);
                // Keyed by the networkElement DN itself. A match needs extractSwitchPrefix of the
                // stats DN to equal this DN character for character.
                if (statsEl != null) {
                    CollectorLineParser.put(outJson, dn, "CPULoad",
                            fmt(UcsXmlHelper.attrDouble(statsEl, "load")));
                    CollectorLineParser.put(outJson, dn, "memAvailable",
                            String.valueOf(UcsXmlHelper.attrLong(statsEl, "memAvailable")));
                    CollectorLineParser.put(outJson, dn, "memCached",
                            String.valueOf(UcsXmlHelper.attrLong(statsEl, "memCached")));

                    /* suspect from swSystemStats */
                    String suspectStr = UcsXmlHelper.attr(statsEl, "suspect");
                    if (!suspectStr.isEmpty()) {
                        // The lookup is exact and case-sensitive. Only "yes" (1) and "no" (0)
                        // produce suspectState; any other text writes nothing.
                        Integer suspectCode = SUSPECT_MAP.get(suspectStr);
                        if (suspectCode != null) {
                            CollectorLineParser.put(outJson, dn, "suspectState",
                                    String.valueOf(suspectCode));
                        }
                    }
                }

                /* ── etherPIo — per-port state ────────────────────────── */
                List<Element> ports = portsBySwitch.get(dn);
                // When no port matched this switch, no port metric at all is written, not even
                // totalPorts or zero counts.
                if (ports != null) {
                    int totalPorts = ports.size();
                    CollectorLineParser.put(outJson, dn, "totalPorts",
                            String.valueOf(totalPorts));

                    /* adminState categories */
                    for (String val : ADMIN_STATE_VALUES) {
                        // countByAttr walks the whole port list once per listed value. The work
                        // per switch is the number of ports times the 35 values in the five
                        // arrays.
                        int count = countByAttr(ports, "adminState", val);
                        // For example, ("adminState", "enabled") has no override and becomes
                        // "adminStateEnabledPorts". ("operState", "link-up") takes its override,
                        // "operStateLinkUpPorts".
                        String metricName = portMetricName("adminState", val);
                        CollectorLineParser.put(outJson, dn, metricName,
                                String.valueOf(count));
                    }

                    /* operState categories */
                    for (String val : OPER_STATE_VALUES) {
                        int count = countByAttr(ports, "operState", val);
                        String metricName = portMetricName("operState", val);
                        CollectorLineParser.put(outJson, dn, metricName,
                                String.valueOf(count));
                    }

                    /* mode categories */
                    for (String val : MODE_VALUES) {
                        int count = countByAttr(ports, "mode", val);
                        String metricName = portMetricName("mode", val);
                        CollectorLineParser.put(outJson, dn, metricName,
                                String.valueOf(count));
                    }

                    /* transport categories */
                    for (String val : TRANSPORT_VALUES) {
                        int count = countByAttr(ports, "transport", val);
                        String metricName = portMetricName("transport", val);
                        CollectorLineParser.put(outJson, dn, metricName,
                                String.valueOf(count));
                    }

                    /* encap categories */
                    for (String val : ENCAP_VALUES) {
                        int count = countByAttr(ports, "encap", val);
                        String metricName = portMetricName("encap", val);
                        CollectorLineParser.put(outJson, dn, metricName,
                                String.valueOf(count));
                    }
                }

                /* ── swEnvMonSensor — temperature sensors ─────────────── */
                List<Element> sensors = sensorsBySwitch.get(dn);
                if (sensors != null) {
                    for (Element sensor : sensors) {
                        String desc = UcsXmlHelper.attr(sensor, "description");
                        // Sensors with an empty description get no metric. The check also keeps
                        // charAt(0) below from failing on an empty string.
                        if (!desc.isEmpty()) {
                            double temp = UcsXmlHelper.attrDouble(sensor, "currentTemp");
                            /* Build metric name: "CPU Package" → "cPU Package" */
                            String metricName = Character.toLowerCase(desc.charAt(0))
                                    + desc.substring(1);
                            CollectorLineParser.put(outJson, dn, metricName, fmt(temp));
                        }
                    }
                }

                /* ── Override name, add attributes ─────────────────────── */
                String fiId = n(UcsXmlHelper.attr(fi, "id"));
                // The display name and the inventory attributes below come only from the
                // networkElement element. They are written even when every optional source failed.
                String displayName = "Fabric Interconnect " + fiId;
                CollectorLineParser.put(outJson, dn, "name", displayName);
                // The DN is also stored as an attribute, besides serving as the entry key.
                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(fi, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(fi, "serial"));
                CollectorLineParser.put(outJson, dn, "oobIfIp", UcsXmlHelper.attr(fi, "oobIfIp"));
                CollectorLineParser.put(outJson, dn, "fwVersion", UcsXmlHelper.attr(fi, "fwVersion"));

                /* ── mgmtIf — management interface ────────────────────── */
                Element mgmtEl = mgmtBySwitch.get(dn);
                // The gateway and netmask are written only when a mgmtIf element was grouped under
                // this switch.
                if (mgmtEl != null) {
                    CollectorLineParser.put(outJson, dn, "oobIfGw",
                            UcsXmlHelper.attr(mgmtEl, "ipv4Gateway"));
                    CollectorLineParser.put(outJson, dn, "oobIfNetMask",
                            UcsXmlHelper.attr(mgmtEl, "ipv4SubnetMask"));
                }

            } catch (Exception e) {
                // Only the exception message is logged, without the DN or a stack trace.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Extracts the switch DN prefix from a child DN.
     * e.g. "sys/switch-A/mgmt/if-one" → "sys/switch-A"
     *      "sys/switch-B/board/..."   → "sys/switch-B"
     */
    private static String extractSwitchPrefix(String childDn) {
        // Null or empty gives "". Callers treat "" as "no switch" and drop the element.
        if (childDn == null || childDn.isEmpty()) return "";
        /* Find "/switch-" */
        int switchIdx = childDn.indexOf("/switch-");
        // The match needs the slash before "switch-", so a DN that starts with "switch-" gives "".
        if (switchIdx < 0) return "";
        /* Next "/" after the switch segment ends the prefix, e.g. "sys/switch-A" */
        int nextSlash = childDn.indexOf('/', switchIdx + 1);
        // Trace "sys/switch-A/mgmt/if-1": switchIdx is 3, the search from 4 finds the slash at 12,
        // and the result is "sys/switch-A". A DN with no slash after the switch segment, such as
        // "sys/switch-B", is already a switch DN and is returned whole.
        if (nextSlash < 0) return childDn;
        return childDn.substring(0, nextSlash);
    }

    /**
     * Builds the metric name for a port categorical value, with special
     * overrides for selected values.
     */
    private static String portMetricName(String attrCategory, String attrValue) {
        String override = METRIC_NAME_OVERRIDES.get(attrCategory + ":" + attrValue);
        // Default trace for ("transport", "ether"): capitalize gives "Ether", stripDashes leaves
        // it unchanged, and the result is "transportEtherPorts". stripDashes runs after
        // capitalize, so letters after a dash stay lowercase.
        if (override != null) return override;
        /* Default: attrCategory + Capitalized(attrValue) + "Ports" */
        /* e.g. adminState + Enabled + Ports → adminStateEnabledPorts */
        return attrCategory + stripDashes(capitalize(attrValue)) + "Ports";
    }

    /** Count elements where the given attribute equals the expected value. */
    private static int countByAttr(List<Element> elements, String attrName, String expectedValue) {
        int count = 0;
        for (Element el : elements) {
            // The comparison is exact and case-sensitive. Calling equals on the expected value
            // means a null attribute value counts as a mismatch.
            if (expectedValue.equals(UcsXmlHelper.attr(el, attrName))) {
                count++;
            }
        }
        return count;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first character is uppercased; the rest is copied unchanged. Null or empty
        // input is returned as it is.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Removes dashes from a string: "No-license" → "Nolicense", "Admin-down" → "Admindown" */
    private static String stripDashes(String s) {
        if (s == null) return "";
        // Unlike capitalize, null gives "" here. replace removes every dash, not just the first.
        return s.replace("-", "");
    }
}
