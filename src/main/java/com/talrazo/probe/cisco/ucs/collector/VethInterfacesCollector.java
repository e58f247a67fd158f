/*
 * Turns the UCS virtual-circuit list into fields keyed by each circuit's DN, and adds adaptor
 * host-eth interface and vNIC statistics data to each circuit. runCollection fetches the circuit
 * class, then builds two lookup maps from the host-eth interface class and the vNIC stats class
 * before looping over the circuits. For each circuit it maps state strings to numeric codes and
 * copies raw attributes. It then cuts the server DN from the circuit DN and joins to a host-eth
 * interface by server DN and vNIC name. That interface's DN selects the stats row and seeds the
 * namespace DN. A failure on one circuit is logged and the loop moves on to the next.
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

/**
 * Virtual circuits collector.
 *
 * <p>Iterates {@code dcxVc} (virtual circuits) and emits per-circuit state
 * fields plus joined vNIC data:
 * <ul>
 *   <li>{@code vifNamespaceDn} — {@code "<prefix>/dcxns-<fabric>"}</li>
 *   <li>{@code vnicDn} — DN of the matching {@code adaptorHostEthIf}</li>
 *   <li>{@code vnicTx/Rx Bytes/Packets/Dropped/Errors} — {@code adaptorVnicStats} counters</li>
 *   <li>{@code vnicMac} — host-eth-if MAC address</li>
 *   <li>{@code vnicStatsSuspect} — vnic-stats suspect flag (0/1)</li>
 * </ul>
 */
public final class VethInterfacesCollector extends AbstractUcsCollector {

    /**
     * Lookup tables from the circuit's state attribute strings to the numeric codes written out;
     * the static block fills them once and afterwards they are only read.
     */
    private static final Map<String, Integer> VC_ADMIN_STATE = new HashMap<>();
    private static final Map<String, Integer> VC_OPER_STATE  = new HashMap<>();
    private static final Map<String, Integer> VC_LINK_STATE  = new HashMap<>();
    private static final Map<String, Integer> VC_LC_STATE    = new HashMap<>();
    private static final Map<String, Integer> VC_PROT_STATE  = new HashMap<>();
    private static final Map<String, Integer> SUSPECT_MAP    = new HashMap<>();
    /**
     * Operational codes that are echoed into operationalStateAlerts: 4 (link-down) and 5 (error);
     * every other operational code is reported there as 0.
     */
    private static final Set<Integer> OPER_STATE_ALERT_CODES =
            new HashSet<>(Arrays.asList(4, 5));

    static {
        VC_ADMIN_STATE.put("enabled", 0);
        VC_ADMIN_STATE.put("disabled", 1);

        VC_OPER_STATE.put("active", 0);
        VC_OPER_STATE.put("passive", 1);
        VC_OPER_STATE.put("unknown", 2);
        VC_OPER_STATE.put("admin-down", 3);
        VC_OPER_STATE.put("link-down", 4);
        VC_OPER_STATE.put("error", 5);

        VC_LINK_STATE.put("unknown", 0);
        VC_LINK_STATE.put("up", 1);
        VC_LINK_STATE.put("admin-down", 2);
        VC_LINK_STATE.put("down", 3);
        VC_LINK_STATE.put("offline", 4);
        VC_LINK_STATE.put("unallocated", 5);
        VC_LINK_STATE.put("unavailable", 6);
        VC_LINK_STATE.put("error", 7);

        VC_LC_STATE.put("allocated", 0);
        VC_LC_STATE.put("available", 1);
        VC_LC_STATE.put("deallocated", 2);
        VC_LC_STATE.put("repurposed", 3);

        VC_PROT_STATE.put("no-protection", 0);
        VC_PROT_STATE.put("active", 1);
        VC_PROT_STATE.put("passive", 2);

        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);
    }

    @Override
    public String name() {
        return "Cisco_UCS_VirtualCircuits";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClassCached("dcxVc");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> circuits = UcsXmlHelper.getOutConfigs(doc);

        // Build the lookup tables once per run; they are shared across every vc row.
        Map<String, Element> hostEthIfByServerAndName =
                indexHostEthIfByServerAndName(client);
        Map<String, Element> vnicStatsByIfDn =
                indexVnicStatsByInterfaceDn(client);

        for (Element vc : circuits) {
            try {
                String dn = UcsXmlHelper.getDn(vc);
                if (dn.isEmpty()) {
                    continue;
                }

                // Both operational fields are written only when operCode is non-negative; for
                // example "link-down" gives 4 in both fields, while "admin-down" gives 3 and an
                // alert value of 0.
                int operCode = mapState(VC_OPER_STATE, UcsXmlHelper.attr(vc, "operState"));
                if (operCode >= 0) {
                    CollectorLineParser.put(outJson, dn, "operationalState", String.valueOf(operCode));
                    CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
                            String.valueOf(OPER_STATE_ALERT_CODES.contains(operCode) ? operCode : 0));
                }

                CollectorLineParser.put(outJson, dn, "adminState",
                        mapStateStr(VC_ADMIN_STATE, UcsXmlHelper.attr(vc, "adminState")));
                CollectorLineParser.put(outJson, dn, "linkState",
                        mapStateStr(VC_LINK_STATE, UcsXmlHelper.attr(vc, "linkState")));
                CollectorLineParser.put(outJson, dn, "lifecycleState",
                        mapStateStr(VC_LC_STATE, UcsXmlHelper.attr(vc, "lc")));
                CollectorLineParser.put(outJson, dn, "protectionState",
                        mapStateStr(VC_PROT_STATE, UcsXmlHelper.attr(vc, "protState")));
                CollectorLineParser.put(outJson, dn, "faultAggregate", n(UcsXmlHelper.attr(vc, "fltAggr")));

                String name = n(UcsXmlHelper.attr(vc, "name"));
                String id   = n(UcsXmlHelper.attr(vc, "id"));
                // A circuit with an empty name is labelled by its id instead.
                CollectorLineParser.put(outJson, dn, "name", name.isEmpty() ? id : name);

                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "id", id);
                CollectorLineParser.put(outJson, dn, "switchId", n(UcsXmlHelper.attr(vc, "switchId")));
                CollectorLineParser.put(outJson, dn, "role", n(UcsXmlHelper.attr(vc, "role")));
                CollectorLineParser.put(outJson, dn, "transport", n(UcsXmlHelper.attr(vc, "transport")));
                CollectorLineParser.put(outJson, dn, "encap", n(UcsXmlHelper.attr(vc, "encap")));
                CollectorLineParser.put(outJson, dn, "locale", n(UcsXmlHelper.attr(vc, "locale")));
                CollectorLineParser.put(outJson, dn, "vnic", n(UcsXmlHelper.attr(vc, "vnic")));
                CollectorLineParser.put(outJson, dn, "peerId", n(UcsXmlHelper.attr(vc, "peerId")));
                CollectorLineParser.put(outJson, dn, "qosPolicyId", n(UcsXmlHelper.attr(vc, "qosPolicyId")));
                CollectorLineParser.put(outJson, dn, "stateQualifier", n(UcsXmlHelper.attr(vc, "stateQual")));

                CollectorLineParser.put(outJson, dn, "borderPortId", n(UcsXmlHelper.attr(vc, "borderPortId")));
                CollectorLineParser.put(outJson, dn, "borderSlotId", n(UcsXmlHelper.attr(vc, "borderSlotId")));
                CollectorLineParser.put(outJson, dn, "borderAggrPortId", n(UcsXmlHelper.attr(vc, "borderAggrPortId")));
                CollectorLineParser.put(outJson, dn, "operBorderPortId", n(UcsXmlHelper.attr(vc, "operBorderPortId")));
                CollectorLineParser.put(outJson, dn, "operBorderSlotId", n(UcsXmlHelper.attr(vc, "operBorderSlotId")));
                CollectorLineParser.put(outJson, dn, "operBorderAggrPortId", n(UcsXmlHelper.attr(vc, "operBorderAggrPortId")));
                CollectorLineParser.put(outJson, dn, "borderVfcId", n(UcsXmlHelper.attr(vc, "borderVfcId")));

                // Join the vc row to its host-eth interface by server DN and vNIC name.
                String serverDn = extractServerDn(dn);
                // serverDn is the circuit DN before "/fabric-", so "s/fabric-A/path-1/vc-5" gives
                // "s"; it stays empty when the marker is absent, and then both the interface join
                // and the fallback namespace path are skipped.
                if (!serverDn.isEmpty()) {
                    CollectorLineParser.put(outJson, dn, "serverDn", serverDn);
                }

                String vnicName = UcsXmlHelper.attr(vc, "vnic");
                Element hostEthIf = null;
                if (!serverDn.isEmpty() && !vnicName.isEmpty()) {
                    // The key must match the one built in indexHostEthIfByServerAndName: the
                    // server DN, a pipe, then the raw vnic attribute.
                    hostEthIf = hostEthIfByServerAndName.get(serverDn + "|" + vnicName);
                }
                // vnicDn stays empty when no interface matched, which suppresses every vNIC field
                // in emitTraffic and forces the fallback branch in resolveVifNamespaceDn.
                String vnicDn = hostEthIf == null ? "" : UcsXmlHelper.getDn(hostEthIf);
                if (hostEthIf != null) {
                    String mac = UcsXmlHelper.attr(hostEthIf, "mac");
                    if (!mac.isEmpty()) {
                        CollectorLineParser.put(outJson, dn, "vnicMac", mac);
                    }
                }
                emitTraffic(outJson, dn, vnicDn, vnicStatsByIfDn);

                // switchId is passed raw, so an empty value lets the resolver fall back to the
                // fabric segment of the circuit DN.
                String vifNamespaceDn = resolveVifNamespaceDn(dn, serverDn,
                        UcsXmlHelper.attr(vc, "switchId"), vnicDn);
                CollectorLineParser.put(outJson, dn, "vifNamespaceDn", vifNamespaceDn);
            } catch (Exception e) {
                // Fields already written for this circuit stay in outJson; only the remaining
                // fields of this row are lost.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Maps {@code "<serverDn>|<vnicName>"} → {@code adaptorHostEthIf} MO.
     * The first interface seen for a key wins.
     */
    private static Map<String, Element> indexHostEthIfByServerAndName(UcsXmlClient client) {
        // Key is the interface DN up to "/adaptor-", a pipe, then the interface name; for example
        // "s/adaptor-1/host-eth-2" named "eth0" becomes "s|eth0".
        Map<String, Element> byServerAndName = new HashMap<>();
        try {
            Document doc = UcsXmlHelper.parse(client.resolveClassCached("adaptorHostEthIf"));
            for (Element el : UcsXmlHelper.getOutConfigs(doc)) {
                String ifDn = UcsXmlHelper.getDn(el);
                String name = UcsXmlHelper.attr(el, "name");
                if (ifDn.isEmpty() || name.isEmpty()) {
                    continue;
                }
                // Interfaces whose DN lacks "/adaptor-" can't yield a server DN and are left out
                // of the index.
                int idx = ifDn.indexOf("/adaptor-");
                if (idx < 0) {
                    continue;
                }
                byServerAndName.putIfAbsent(ifDn.substring(0, idx) + "|" + name, el);
            }
        } catch (Exception e) {
            // A fetch or parse failure leaves the map empty or partly filled, so circuits are
            // still emitted, just without vNIC fields.
            LOG.fine("Could not fetch adaptorHostEthIf for vNIC join: " + e.getMessage());
        }
        return byServerAndName;
    }

    /**
     * Indexes {@code adaptorVnicStats} by interface DN
     * (vnic-stats DN minus the "/vnic-stats" suffix).
     */
    private static Map<String, Element> indexVnicStatsByInterfaceDn(UcsXmlClient client) {
        Map<String, Element> byIfDn = new HashMap<>();
        final String rn = "/vnic-stats";
        try {
            Document doc = UcsXmlHelper.parse(client.resolveClassCached("adaptorVnicStats"));
            for (Element el : UcsXmlHelper.getOutConfigs(doc)) {
                String sDn = UcsXmlHelper.getDn(el);
                if (sDn.endsWith(rn)) {
                    // Strip the suffix so the key equals the host-eth interface DN, for example
                    // "x/host-eth-2/vnic-stats" becomes "x/host-eth-2"; a later row with the same
                    // key replaces an earlier one, unlike the first-wins rule of the interface
                    // index.
                    byIfDn.put(sDn.substring(0, sDn.length() - rn.length()), el);
                }
            }
        } catch (Exception e) {
            // Handled like the interface index failure; circuits then can still get vnicDn but no
            // counters.
            LOG.fine("Could not fetch adaptorVnicStats for traffic join: " + e.getMessage());
        }
        return byIfDn;
    }

    /**
     * Writes vnicDn whenever the interface join succeeded, then writes the eight counters only if
     * a stats row exists for that DN; each counter is the attrLong value of the stats element.
     */
    private static void emitTraffic(JSONObject outJson, String circuitDn, String vnicDn,
                                     Map<String, Element> vnicStatsByIfDn) {
        if (vnicDn.isEmpty()) {
            return;
        }
        CollectorLineParser.put(outJson, circuitDn, "vnicDn", vnicDn);
        Element stats = vnicStatsByIfDn.get(vnicDn);
        if (stats == null) {
            return;
        }
        CollectorLineParser.put(outJson, circuitDn, "vnicRxBytes",
                String.valueOf(UcsXmlHelper.attrLong(stats, "bytesRx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicTxBytes",
                String.valueOf(UcsXmlHelper.attrLong(stats, "bytesTx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicRxPackets",
                String.valueOf(UcsXmlHelper.attrLong(stats, "packetsRx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicTxPackets",
                String.valueOf(UcsXmlHelper.attrLong(stats, "packetsTx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicRxDropped",
                String.valueOf(UcsXmlHelper.attrLong(stats, "droppedRx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicTxDropped",
                String.valueOf(UcsXmlHelper.attrLong(stats, "droppedTx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicRxErrors",
                String.valueOf(UcsXmlHelper.attrLong(stats, "errorsRx")));
        CollectorLineParser.put(outJson, circuitDn, "vnicTxErrors",
                String.valueOf(UcsXmlHelper.attrLong(stats, "errorsTx")));

        // Only "yes" (1) and "no" (0) are emitted; an empty or any other suspect value writes
        // nothing.
        String suspect = UcsXmlHelper.attr(stats, "suspect");
        if (!suspect.isEmpty()) {
            Integer code = SUSPECT_MAP.get(suspect);
            if (code != null) {
                CollectorLineParser.put(outJson, circuitDn, "vnicStatsSuspect", String.valueOf(code));
            }
        }
    }

    /**
     * Resolve the dcxNs DN.
     *   1. From the vnic DN: truncate at "/host-" → "<prefix>/dcxns-<fabric>"
     *   2. Fallback: serverDn + "/adaptor-" + the /path-<id> of the vc DN
     */
    private static String resolveVifNamespaceDn(String circuitDn, String serverDn,
                                                 String switchId, String vnicDn) {
        // The circuit's switchId is preferred; otherwise the text after "/fabric-" in the circuit
        // DN is used, and with neither the namespace DN is empty.
        String fabric = switchId.isEmpty() ? extractDnSegment(circuitDn, "/fabric-") : switchId;
        if (fabric.isEmpty()) {
            return "";
        }
        if (!vnicDn.isEmpty()) {
            int hostIdx = vnicDn.indexOf("/host-");
            // hostIdx must be positive so that a non-empty prefix exists; for example vnicDn
            // "s/adaptor-1/host-eth-2" with fabric "A" gives "s/adaptor-1/dcxns-A".
            if (hostIdx > 0) {
                return vnicDn.substring(0, hostIdx) + "/dcxns-" + fabric;
            }
        }
        if (serverDn.isEmpty()) {
            return "";
        }
        // The fallback uses the path id from the circuit DN as the adaptor id: circuit
        // "s/fabric-A/path-1/vc-5" with server "s" gives "s/adaptor-1/dcxns-A"; a non-numeric id
        // yields an empty result.
        String adaptorId = extractDnSegment(circuitDn, "/path-");
        if (!adaptorId.isEmpty() && isDigits(adaptorId)) {
            return serverDn + "/adaptor-" + adaptorId + "/dcxns-" + fabric;
        }
        return "";
    }

    /**
     * Returns the text between the marker and the next slash, or to the end of dn; "s/path-1/vc-5"
     * with "/path-" gives "1", and a missing marker gives an empty string.
     */
    private static String extractDnSegment(String dn, String marker) {
        int start = dn.indexOf(marker);
        if (start < 0) {
            return "";
        }
        start += marker.length();
        int end = dn.indexOf('/', start);
        return dn.substring(start, end < 0 ? dn.length() : end);
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        // An empty string contains no non-digit characters, so this final check is what makes it
        // fail.
        return !s.isEmpty();
    }

    /** Cut the vc DN at /fabric-; empty if the marker is missing. */
    private static String extractServerDn(String vcDn) {
        int idx = vcDn.indexOf("/fabric-");
        return idx < 0 ? "" : vcDn.substring(0, idx);
    }
}
