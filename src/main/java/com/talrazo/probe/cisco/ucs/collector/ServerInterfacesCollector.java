/*
 * Turns the host Ethernet interfaces reported by a UCS XML endpoint into flat per-interface metric
 * entries in outJson, keyed by each interface DN. runCollection first fetches the interfaces, then
 * fetches four stats classes and indexes each one by the host-eth DN prefix that extractIfPrefix
 * cuts from the stats element's own DN. It then walks the interfaces once and writes state codes
 * from the static lookup tables, then any stats whose prefix equals the interface DN, and last the
 * identity fields. A failed stats fetch only leaves that index empty, while a failed interface
 * fetch ends the whole run. An error on one interface abandons that interface's remaining fields
 * and the loop moves on to the next.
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
 * Collects Cisco UCS server interface (vNIC) metrics.
 *
 * Queries adaptorHostEthIf, plus pre-fetched adaptorVnicStats, adaptorEthPortStats,
 * adaptorEthPortMcastStats and adaptorEthPortErrStats cached in maps.
 *
 * Entity key: vNIC DN
 */
public final class ServerInterfacesCollector extends AbstractUcsCollector {

    /**
     * Lookup tables from raw attribute strings to integer codes. The static block fills them once
     * and the shown code only reads them afterwards. Each table is handed to the inherited
     * mapStateStr together with the attribute value.
     */
    private static final Map<String, Integer> IF_ADMIN_STATE = new HashMap<>();
    private static final Map<String, Integer> LINK_STATE = new HashMap<>();
    private static final Map<String, Integer> IF_DISCOVERY_STATE = new HashMap<>();
    private static final Map<String, Integer> OPERABILITY_STATE = new HashMap<>();
    private static final Map<String, Integer> PERF_STATE = new HashMap<>();
    /**
     * Used for the vNIC stats and all three per-direction stats kinds: only the exact strings
     * "yes" and "no" produce a suspect field, and any other value writes nothing.
     */
    private static final Map<String, Integer> SUSPECT_MAP = new HashMap<>();

    static {
        // The codes are sparse rather than contiguous, so a new state cannot be inferred from its
        // neighbours and needs its own explicit put.
        IF_ADMIN_STATE.put("enabled", 0);
        IF_ADMIN_STATE.put("reset-connectivity-active", 44);
        IF_ADMIN_STATE.put("reset-connectivity-passive", 45);
        IF_ADMIN_STATE.put("reset-connectivity", 46);
        IF_ADMIN_STATE.put("disabled", 47);
        IF_ADMIN_STATE.put("disabled-passive", 48);
        IF_ADMIN_STATE.put("disabled-active", 49);
        IF_ADMIN_STATE.put("enabled-passive", 50);
        IF_ADMIN_STATE.put("enabled-active", 51);

        LINK_STATE.put("unknown", 0);
        LINK_STATE.put("up", 1);
        LINK_STATE.put("admin-down", 2);
        LINK_STATE.put("down", 3);
        LINK_STATE.put("offline", 4);
        LINK_STATE.put("unallocated", 5);
        LINK_STATE.put("unavailable", 6);
        LINK_STATE.put("error", 7);

        IF_DISCOVERY_STATE.put("absent", 0);
        IF_DISCOVERY_STATE.put("present", 1);
        IF_DISCOVERY_STATE.put("mis-connect", 2);
        IF_DISCOVERY_STATE.put("missing", 3);
        IF_DISCOVERY_STATE.put("new", 4);
        IF_DISCOVERY_STATE.put("un-initialized", 5);
        IF_DISCOVERY_STATE.put("un-supported", 6);

        OPERABILITY_STATE.put("unknown", 0);
        OPERABILITY_STATE.put("operable", 1);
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

        // This table also serves thermalState and voltageState below, so editing it changes all
        // three outputs.
        PERF_STATE.put("not-supported", -1);
        PERF_STATE.put("unknown", 0);
        PERF_STATE.put("ok", 1);
        PERF_STATE.put("lower-non-critical", 2);
        PERF_STATE.put("upper-non-critical", 3);
        PERF_STATE.put("lower-critical", 4);
        PERF_STATE.put("upper-critical", 5);
        PERF_STATE.put("lower-non-recoverable", 6);
        PERF_STATE.put("upper-non-recoverable", 7);

        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);
    }

    @Override
    public String name() {
        return "Cisco_UCS_ServerInterfaces";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // 1. Fetch vNIC interfaces
        String ifXml = client.resolveClass("adaptorHostEthIf");
        // The interface fetch and parse sit outside any try, so an error here propagates out of
        // runCollection before any entity is written.
        Document ifDoc = UcsXmlHelper.parse(ifXml);
        List<Element> interfaces = UcsXmlHelper.getOutConfigs(ifDoc);

        // 2. Pre-fetch stats into maps keyed by vNIC-prefix
        Map<String, Element> vnicStatsByPrefix = new HashMap<>();
        // Each stats class is fetched through the cached resolver in its own try. One missing or
        // failing class therefore only leaves its map empty: its fields are absent, while the
        // other kinds are still written.
        try {
            String statsXml = client.resolveClassCached("adaptorVnicStats");
            Document statsDoc = UcsXmlHelper.parse(statsXml);
            List<Element> statsList = UcsXmlHelper.getOutConfigs(statsDoc);
            for (Element se : statsList) {
                String sdn = UcsXmlHelper.getDn(se);
                String prefix = extractIfPrefix(sdn);
                // Stats whose DN has no /host-eth- segment get an empty prefix and are dropped.
                // put keeps only the last vNIC stats element seen for a prefix.
                if (!prefix.isEmpty()) {
                    vnicStatsByPrefix.put(prefix, se);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch adaptorVnicStats: " + e.getMessage());
        }

        // Unlike the vNIC map, this map and the two below keep every element for a prefix in a
        // list, because one interface can own several elements, which the loop later separates by
        // trafficDirection.
        Map<String, List<Element>> ethPortStatsByPrefix = new HashMap<>();
        try {
            String epsXml = client.resolveClassCached("adaptorEthPortStats");
            Document epsDoc = UcsXmlHelper.parse(epsXml);
            List<Element> epsList = UcsXmlHelper.getOutConfigs(epsDoc);
            for (Element eps : epsList) {
                String epsDn = UcsXmlHelper.getDn(eps);
                String prefix = extractIfPrefix(epsDn);
                if (!prefix.isEmpty()) {
                    ethPortStatsByPrefix.computeIfAbsent(prefix, k -> new ArrayList<>()).add(eps);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch adaptorEthPortStats: " + e.getMessage());
        }

        Map<String, List<Element>> mcastStatsByPrefix = new HashMap<>();
        try {
            String mcastXml = client.resolveClassCached("adaptorEthPortMcastStats");
            Document mcastDoc = UcsXmlHelper.parse(mcastXml);
            List<Element> mcastList = UcsXmlHelper.getOutConfigs(mcastDoc);
            for (Element mc : mcastList) {
                String mcDn = UcsXmlHelper.getDn(mc);
                String prefix = extractIfPrefix(mcDn);
                if (!prefix.isEmpty()) {
                    mcastStatsByPrefix.computeIfAbsent(prefix, k -> new ArrayList<>()).add(mc);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch adaptorEthPortMcastStats: " + e.getMessage());
        }

        Map<String, List<Element>> errStatsByPrefix = new HashMap<>();
        try {
            String errXml = client.resolveClassCached("adaptorEthPortErrStats");
            Document errDoc = UcsXmlHelper.parse(errXml);
            List<Element> errList = UcsXmlHelper.getOutConfigs(errDoc);
            for (Element er : errList) {
                String erDn = UcsXmlHelper.getDn(er);
                String prefix = extractIfPrefix(erDn);
                if (!prefix.isEmpty()) {
                    errStatsByPrefix.computeIfAbsent(prefix, k -> new ArrayList<>()).add(er);
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch adaptorEthPortErrStats: " + e.getMessage());
        }

        // Each interface has its own try. On an exception the loop logs a warning and continues
        // with the next interface, and nothing here removes fields already written for the failed
        // one.
        for (Element iface : interfaces) {
            try {
                String dn = UcsXmlHelper.getDn(iface);
                // Interfaces without a DN are skipped because the DN is both the entity key and
                // the key used to find their stats.
                if (dn.isEmpty()) continue;

                String entityId = dn;
                // The MAC is read here but written with the identity fields at the end.
                String mac = UcsXmlHelper.attr(iface, "mac");

                // State fields
                CollectorLineParser.put(outJson, entityId, "adminState",
                        mapStateStr(IF_ADMIN_STATE, UcsXmlHelper.attr(iface, "adminState")));
                CollectorLineParser.put(outJson, entityId, "discoveryState",
                        mapStateStr(IF_DISCOVERY_STATE, UcsXmlHelper.attr(iface, "discovery")));
                CollectorLineParser.put(outJson, entityId, "linkState",
                        mapStateStr(LINK_STATE, UcsXmlHelper.attr(iface, "linkState")));
                CollectorLineParser.put(outJson, entityId, "operability",
                        mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(iface, "operability")));
                // operState is mapped with the operability table, so operability and
                // operationalState share one code space.
                CollectorLineParser.put(outJson, entityId, "operationalState",
                        mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(iface, "operState")));
                CollectorLineParser.put(outJson, entityId, "performanceState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iface, "perf")));
                // POWER_STATE and PRESENCE_STATE are not declared in this class, so they come from
                // the inherited type.
                CollectorLineParser.put(outJson, entityId, "powerState",
                        mapStateStr(POWER_STATE, UcsXmlHelper.attr(iface, "power")));
                CollectorLineParser.put(outJson, entityId, "presence",
                        mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(iface, "presence")));
                // Thermal and voltage values are mapped with PERF_STATE, the same table as
                // performanceState.
                CollectorLineParser.put(outJson, entityId, "thermalState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iface, "thermal")));
                CollectorLineParser.put(outJson, entityId, "voltageState",
                        mapStateStr(PERF_STATE, UcsXmlHelper.attr(iface, "voltage")));

                // vNIC stats
                Element vnicStats = vnicStatsByPrefix.get(dn);
                // Stats are found by the interface DN itself. A match occurs only when the
                // interface DN ends exactly at its host-eth segment, the same string
                // extractIfPrefix produced for the stats DN.
                if (vnicStats != null) {
                    // These eight counters go through attrLong and String.valueOf, so they are
                    // written whenever the element exists. The direction counters below instead
                    // pass the raw attribute text and are skipped when it is empty.
                    CollectorLineParser.put(outJson, entityId, "vnicRxBytes",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "bytesRx")));
                    CollectorLineParser.put(outJson, entityId, "vnicTxBytes",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "bytesTx")));
                    CollectorLineParser.put(outJson, entityId, "vnicRxPackets",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "packetsRx")));
                    CollectorLineParser.put(outJson, entityId, "vnicTxPackets",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "packetsTx")));
                    CollectorLineParser.put(outJson, entityId, "vnicRxDropped",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "droppedRx")));
                    CollectorLineParser.put(outJson, entityId, "vnicTxDropped",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "droppedTx")));
                    CollectorLineParser.put(outJson, entityId, "vnicRxErrors",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "errorsRx")));
                    CollectorLineParser.put(outJson, entityId, "vnicTxErrors",
                            String.valueOf(UcsXmlHelper.attrLong(vnicStats, "errorsTx")));

                    String suspectStr = UcsXmlHelper.attr(vnicStats, "suspect");
                    // A missing or empty suspect attribute, or a value other than yes/no, writes
                    // no vnicStatsSuspect field.
                    if (!suspectStr.isEmpty()) {
                        Integer suspectCode = SUSPECT_MAP.get(suspectStr);
                        if (suspectCode != null) {
                            CollectorLineParser.put(outJson, entityId, "vnicStatsSuspect", String.valueOf(suspectCode));
                        }
                    }
                }

                // Eth port stats (by direction)
                List<Element> ethPortStats = ethPortStatsByPrefix.get(dn);
                if (ethPortStats != null) {
                    for (Element eps : ethPortStats) {
                        String direction = UcsXmlHelper.attr(eps, "trafficDirection");
                        // The direction becomes the key prefix, so elements without one cannot be
                        // keyed and are skipped. With a direction of "rx", for example,
                        // goodPackets is written under "rxGoodPackets".
                        if (direction.isEmpty()) continue;

                        putIfPresent(outJson, entityId, direction + "GoodPackets",
                                UcsXmlHelper.attr(eps, "goodPackets"));
                        putIfPresent(outJson, entityId, direction + "PausePackets",
                                UcsXmlHelper.attr(eps, "pausePackets"));
                        putIfPresent(outJson, entityId, direction + "PerPriorityPausePackets",
                                UcsXmlHelper.attr(eps, "perPriorityPausePackets"));
                        putIfPresent(outJson, entityId, direction + "PPPPackets",
                                UcsXmlHelper.attr(eps, "pppPackets"));
                        putIfPresent(outJson, entityId, direction + "TotalPackets",
                                UcsXmlHelper.attr(eps, "totalPackets"));
                        putIfPresent(outJson, entityId, direction + "VLANPackets",
                                UcsXmlHelper.attr(eps, "vlanPackets"));

                        String sSuspect = UcsXmlHelper.attr(eps, "suspect");
                        if (!sSuspect.isEmpty()) {
                            Integer code = SUSPECT_MAP.get(sSuspect);
                            if (code != null) {
                                // The suspect key suffix differs per stats kind
                                // (PacketCountsSuspect, PacketsCastSuspect, ErrorPacketsSuspect),
                                // so the three kinds write separate flags for the same direction.
                                CollectorLineParser.put(outJson, entityId, direction + "PacketCountsSuspect",
                                        String.valueOf(code));
                            }
                        }
                    }
                }

                // Multicast stats (by direction)
                List<Element> mcastStats = mcastStatsByPrefix.get(dn);
                // Same per-direction pattern as the Ethernet port stats, using the multicast
                // index.
                if (mcastStats != null) {
                    for (Element mc : mcastStats) {
                        String direction = UcsXmlHelper.attr(mc, "trafficDirection");
                        if (direction.isEmpty()) continue;

                        putIfPresent(outJson, entityId, direction + "BroadcastPackets",
                                UcsXmlHelper.attr(mc, "broadcastPackets"));
                        putIfPresent(outJson, entityId, direction + "MulticastPackets",
                                UcsXmlHelper.attr(mc, "multicastPackets"));
                        putIfPresent(outJson, entityId, direction + "UnicastPackets",
                                UcsXmlHelper.attr(mc, "unicastPackets"));

                        String mcSuspect = UcsXmlHelper.attr(mc, "suspect");
                        if (!mcSuspect.isEmpty()) {
                            Integer code = SUSPECT_MAP.get(mcSuspect);
                            if (code != null) {
                                CollectorLineParser.put(outJson, entityId, direction + "PacketsCastSuspect",
                                        String.valueOf(code));
                            }
                        }
                    }
                }

                // Error stats (by direction)
                List<Element> errStats = errStatsByPrefix.get(dn);
                // Same per-direction pattern again, using the error stats index and its own key
                // suffixes.
                if (errStats != null) {
                    for (Element er : errStats) {
                        String direction = UcsXmlHelper.attr(er, "trafficDirection");
                        if (direction.isEmpty()) continue;

                        putIfPresent(outJson, entityId, direction + "ErrorBadCRCPackets",
                                UcsXmlHelper.attr(er, "badCrcPackets"));
                        putIfPresent(outJson, entityId, direction + "ErrorBadLengthPackets",
                                UcsXmlHelper.attr(er, "badLengthPackets"));
                        putIfPresent(outJson, entityId, direction + "ErrorMACDiscardedPackets",
                                UcsXmlHelper.attr(er, "macDiscardedPackets"));

                        String erSuspect = UcsXmlHelper.attr(er, "suspect");
                        if (!erSuspect.isEmpty()) {
                            Integer code = SUSPECT_MAP.get(erSuspect);
                            if (code != null) {
                                CollectorLineParser.put(outJson, entityId, direction + "ErrorPacketsSuspect",
                                        String.valueOf(code));
                            }
                        }
                    }
                }

                // Identity fields (last)
                String ifName = n(UcsXmlHelper.attr(iface, "name"));
                // Identity fields are written after all metrics. With no name attribute, the
                // display name falls back to the DN's last segment:
                // sys/rack-unit-1/adaptor-1/host-eth-eth0 gives host-eth-eth0.
                String displayName = ifName.isEmpty() ? deriveIfName(dn) : ifName;
                CollectorLineParser.put(outJson, entityId, "name", displayName);
                CollectorLineParser.put(outJson, entityId, "dn", dn);
                CollectorLineParser.put(outJson, entityId, "mac", mac);
                // cdnName, like mac and dn, is written without an emptiness check, unlike the
                // counters routed through putIfPresent.
                CollectorLineParser.put(outJson, entityId, "cdnName", UcsXmlHelper.attr(iface, "cdnName"));

            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Extracts the interface DN prefix up to and including the host-eth segment.
     * E.g., "sys/rack-unit-1/adaptor-1/host-eth-eth0/vnic-stats" -> "sys/rack-unit-1/adaptor-1/host-eth-eth0"
     */
    private static String extractIfPrefix(String childDn) {
        // Null or empty DNs, and DNs without a /host-eth- segment, give an empty prefix. Callers
        // treat that as having no owning interface.
        if (childDn == null || childDn.isEmpty()) return "";
        // Locate the host-eth segment
        int hostEthIdx = childDn.indexOf("/host-eth-");
        if (hostEthIdx < 0) return "";
        // The search for the next slash starts one past the slash that opens the segment, so it
        // finds the slash that closes it. In the example above, the cut lands just before
        // /vnic-stats. Only the first /host-eth- occurrence counts.
        int nextSlash = childDn.indexOf('/', hostEthIdx + 1);
        // A DN that ends inside the host-eth segment is already the interface DN and is returned
        // whole.
        if (nextSlash < 0) return childDn;
        return childDn.substring(0, nextSlash);
    }

    /**
     * Returns the text after the last slash. String.split drops trailing empty parts, so sys/a/b/
     * yields b. Null and empty inputs come back unchanged, though the only caller passes a
     * non-empty DN.
     */
    private static String deriveIfName(String dn) {
        if (dn == null || dn.isEmpty()) return dn;
        String[] parts = dn.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Skips empty values so an absent counter leaves no key at all. The value must be non-null,
     * since isEmpty is called on it directly.
     */
    private static void putIfPresent(JSONObject outJson, String entityId, String key, String value) {
        if (!value.isEmpty()) {
            CollectorLineParser.put(outJson, entityId, key, value);
        }
    }
}
