/*
 * Gathers per-port Ethernet state and traffic counters for a UCS system and writes them into the
 * output JSON, grouping each property under the port's DN. runCollection fetches the etherPIo port
 * objects first, then the rx, tx, error and loss statistics objects, and parses each reply into a
 * list of elements. buildStatsMap indexes each statistics list by the DN of the port that owns it.
 * The port loop then looks up the matching statistics for each port by its own DN. Enumerated
 * attribute text is turned into integer codes through the static maps; raw counters are copied as
 * strings. A failure on one port is logged and that port is skipped.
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
 * Queries classComponent="etherPIo" (and etherRxStats, etherTxStats, etherErrStats, etherLossStats).
 * Produces one discovery entity per port.
 */
public final class PortsCollector extends AbstractUcsCollector {

    // ---------------------------------------------------------------------------
    // Enum maps
    // ---------------------------------------------------------------------------

    private static final Map<String, Integer> PORT_OPER_STATE = new HashMap<>();
    /**
     * Each map below turns an attribute's text into the numeric code written to the output; the
     * codes are fixed by these puts, so changing one changes what consumers receive.
     */
    private static final Map<String, Integer> PORT_ADMIN_STATE = new HashMap<>();
    private static final Map<String, Integer> LICENSING_STATE = new HashMap<>();
    private static final Map<String, Integer> OPER_SPEED = new HashMap<>();
    private static final Map<String, Integer> ENCAP_STATE = new HashMap<>();
    private static final Map<String, Integer> PORT_MODE = new HashMap<>();
    private static final Map<String, Integer> TRANSPORT_MODE = new HashMap<>();
    private static final Map<String, Integer> THRESHOLD_STATUS = new HashMap<>();
    private static final Map<String, Integer> SUSPECT_MAP = new HashMap<>();
    private static final Map<String, Integer> IF_ROLE = new HashMap<>();
    private static final Map<String, Integer> IF_TYPE = new HashMap<>();
    private static final Map<String, Integer> PORT_GROUP_TYPE = new HashMap<>();

    static {
        // The alert check in runCollection tests the literal codes 3, 4 and 7 to 12, so
        // renumbering these entries also means editing that condition.
        PORT_OPER_STATE.put("indeterminate", 0);
        PORT_OPER_STATE.put("up", 1);
        PORT_OPER_STATE.put("admin-down", 2);
        PORT_OPER_STATE.put("link-down", 3);
        PORT_OPER_STATE.put("failed", 4);
        PORT_OPER_STATE.put("no-license", 5);
        PORT_OPER_STATE.put("link-up", 6);
        PORT_OPER_STATE.put("hardware-failure", 7);
        PORT_OPER_STATE.put("software-failure", 8);
        PORT_OPER_STATE.put("error-disabled", 9);
        PORT_OPER_STATE.put("sfp-not-present", 10);
        PORT_OPER_STATE.put("udld-aggr-down", 11);
        PORT_OPER_STATE.put("down", 12);

        PORT_ADMIN_STATE.put("enabled", 0);
        PORT_ADMIN_STATE.put("disabled", 1);

        LICENSING_STATE.put("unknown", 0);
        LICENSING_STATE.put("license-ok", 1);
        LICENSING_STATE.put("license-insufficient", 2);
        LICENSING_STATE.put("license-graceperiod", 3);
        LICENSING_STATE.put("license-expired", 4);
        LICENSING_STATE.put("not-applicable", 5);

        // Only the entries ending in "gbps" also produce operationalSpeedGbps; "indeterminate" (0)
        // and "auto" (7) produce only the code.
        OPER_SPEED.put("indeterminate", 0);
        OPER_SPEED.put("1gbps", 1);
        OPER_SPEED.put("10gbps", 2);
        OPER_SPEED.put("20gbps", 3);
        OPER_SPEED.put("40gbps", 4);
        OPER_SPEED.put("25gbps", 5);
        OPER_SPEED.put("100gbps", 6);
        OPER_SPEED.put("auto", 7);

        ENCAP_STATE.put("unknown", 0);
        ENCAP_STATE.put("dot1q", 1);
        ENCAP_STATE.put("isl", 2);
        ENCAP_STATE.put("negotiate", 3);
        ENCAP_STATE.put("proprietary", 4);

        PORT_MODE.put("unknown", 0);
        PORT_MODE.put("access", 1);
        PORT_MODE.put("trunk", 2);
        PORT_MODE.put("fabric", 3);
        PORT_MODE.put("n_proxy", 4);
        PORT_MODE.put("F", 5);
        PORT_MODE.put("E", 6);
        PORT_MODE.put("SD", 7);
        PORT_MODE.put("vntag", 8);
        PORT_MODE.put("promiscuousAccess", 9);
        PORT_MODE.put("promiscuousTrunk", 10);

        // There is no code 3 here, so "fc" maps to 4 while the other codes stay contiguous.
        TRANSPORT_MODE.put("unknown", 0);
        TRANSPORT_MODE.put("ether", 1);
        TRANSPORT_MODE.put("dce", 2);
        TRANSPORT_MODE.put("fc", 4);

        // The empty key matters because the thresholded attribute is looked up without an
        // emptiness check, so an empty value reports status 0 rather than being left out.
        THRESHOLD_STATUS.put("", 0);
        THRESHOLD_STATUS.put("multicastPacketsDeltaMax", 1);
        THRESHOLD_STATUS.put("unicastPacketsDelta", 2);
        THRESHOLD_STATUS.put("jumboPacketsDeltaMin", 3);
        THRESHOLD_STATUS.put("totalPacketsDeltaAvg", 4);
        THRESHOLD_STATUS.put("totalBytesDeltaMax", 5);
        THRESHOLD_STATUS.put("jumboPacketsDelta", 6);
        THRESHOLD_STATUS.put("broadcastPacketsDelta", 7);
        THRESHOLD_STATUS.put("multicastPacketsDeltaMin", 8);
        THRESHOLD_STATUS.put("unicastPacketsDeltaAvg", 9);
        THRESHOLD_STATUS.put("multicastPacketsDelta", 10);
        THRESHOLD_STATUS.put("totalPacketsDeltaMax", 11);
        THRESHOLD_STATUS.put("broadcastPacketsDeltaAvg", 12);
        THRESHOLD_STATUS.put("totalBytesDeltaMin", 13);
        THRESHOLD_STATUS.put("jumboPacketsDeltaAvg", 14);
        THRESHOLD_STATUS.put("totalBytesDelta", 15);
        THRESHOLD_STATUS.put("unicastPacketsDeltaMax", 16);
        THRESHOLD_STATUS.put("broadcastPacketsDeltaMax", 17);
        THRESHOLD_STATUS.put("multicastPacketsDeltaAvg", 18);
        THRESHOLD_STATUS.put("totalPacketsDeltaMin", 19);
        THRESHOLD_STATUS.put("jumboPacketsDeltaMax", 20);
        THRESHOLD_STATUS.put("totalPacketsDelta", 21);
        THRESHOLD_STATUS.put("totalBytesDeltaAvg", 22);
        THRESHOLD_STATUS.put("unicastPacketsDeltaMin", 23);
        THRESHOLD_STATUS.put("broadcastPacketsDeltaMin", 24);

        // Only "yes" and "no" are recognised; any other suspect text produces no suspect property.
        SUSPECT_MAP.put("yes", 1);
        SUSPECT_MAP.put("no", 0);

        IF_ROLE.put("unknown", 0);
        IF_ROLE.put("server", 1);
        IF_ROLE.put("network", 2);
        IF_ROLE.put("storage", 3);
        IF_ROLE.put("diag", 4);
        IF_ROLE.put("nas-storage", 5);
        IF_ROLE.put("monitor", 6);
        IF_ROLE.put("fcoe-uplink", 7);
        IF_ROLE.put("fcoe-nas-storage", 8);

        IF_TYPE.put("physical", 0);
        IF_TYPE.put("virtual", 1);
        IF_TYPE.put("aggregation", 2);

        // As with THRESHOLD_STATUS, an empty portGroupType maps to 0 instead of falling through to
        // the unmapped case.
        PORT_GROUP_TYPE.put("", 0);
        PORT_GROUP_TYPE.put("ether-switched", 1);
        PORT_GROUP_TYPE.put("fc-switched", 2);
        PORT_GROUP_TYPE.put("ether-configured", 3);
    }

    @Override public String name() { return "Cisco_UCS_Ports"; }

    /**
     * The port, rx, tx and error fetches sit outside any try block, so a failure in any of them
     * ends the whole run before a single port is written. Only the loss fetch is allowed to fail.
     */
    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Fetch port instances
        String portXml = client.resolveClass("etherPIo");
        Document portDoc = UcsXmlHelper.parse(portXml);
        List<Element> ports = UcsXmlHelper.getOutConfigs(portDoc);

        // Fetch stats
        String rxXml = client.resolveClass("etherRxStats");
        Document rxDoc = UcsXmlHelper.parse(rxXml);
        List<Element> rxStatsList = UcsXmlHelper.getOutConfigs(rxDoc);

        String txXml = client.resolveClass("etherTxStats");
        Document txDoc = UcsXmlHelper.parse(txXml);
        List<Element> txStatsList = UcsXmlHelper.getOutConfigs(txDoc);

        String errXml = client.resolveClass("etherErrStats");
        Document errDoc = UcsXmlHelper.parse(errXml);
        List<Element> errStatsList = UcsXmlHelper.getOutConfigs(errDoc);

        // etherLossStats is optional; a failure is logged and skipped
        Map<String, Element> lossMap = new HashMap<String, Element>();
        // If the loss fetch fails, lossMap stays the empty map created above, so every later
        // lossMap.get returns null and the port gets no loss properties.
        try {
            String lossXml = client.resolveClass("etherLossStats");
            Document lossDoc = UcsXmlHelper.parse(lossXml);
            List<Element> lossStatsList = UcsXmlHelper.getOutConfigs(lossDoc);
            lossMap = buildStatsMap(lossStatsList);
        } catch (Exception e) {
            LOG.fine("Could not fetch etherLossStats: " + e.getMessage());
        }

        // These maps are built once before the loop, so each port's statistics are found by a hash
        // lookup instead of a scan of each list.
        Map<String, Element> rxMap = buildStatsMap(rxStatsList);
        Map<String, Element> txMap = buildStatsMap(txStatsList);
        Map<String, Element> errMap = buildStatsMap(errStatsList);

        for (Element port : ports) {
            // The try is inside the loop, so an exception on one port is caught here and the loop
            // moves on to the next port.
            try {
                String dn = UcsXmlHelper.getDn(port);
                // The DN is the key every property is written under and the key used for the
                // statistics lookups, so a port without one cannot be recorded.
                if (dn.isEmpty()) continue;

                // Port attributes
                String operStateStr = UcsXmlHelper.attr(port, "operState");
                // The numeric code is kept, not just its string, because the alert logic further
                // down branches on it.
                int operStateCode = mapState(PORT_OPER_STATE, operStateStr);
                // A negative code is written as an empty string instead of the number.
                CollectorLineParser.put(outJson, dn, "operationalState",
                        operStateCode >= 0 ? String.valueOf(operStateCode) : "");
                CollectorLineParser.put(outJson, dn, "adminState",
                        mapStateStr(PORT_ADMIN_STATE, UcsXmlHelper.attr(port, "adminState")));
                CollectorLineParser.put(outJson, dn, "licensingState",
                        mapStateStr(LICENSING_STATE, UcsXmlHelper.attr(port, "licState")));

                String operSpeedStr = UcsXmlHelper.attr(port, "operSpeed");
                CollectorLineParser.put(outJson, dn, "operationalSpeed",
                        mapStateStr(OPER_SPEED, operSpeedStr));
                // Derived value from the speed text of a known speed code
                int speedCode = mapState(OPER_SPEED, operSpeedStr);
                // For example, "10gbps" maps to code 2, which is above 0; cutting its last four
                // characters leaves "10", which parses to 10.0 and is passed to fmt. A value that
                // maps to 0 or below is skipped before parseDouble can run on it.
                if (speedCode > 0 && operSpeedStr.endsWith("gbps"))
                    CollectorLineParser.put(outJson, dn, "operationalSpeedGbps",
                            fmt(Double.parseDouble(operSpeedStr.substring(0, operSpeedStr.length() - 4))));

                CollectorLineParser.put(outJson, dn, "encapsulationState",
                        mapStateStr(ENCAP_STATE, UcsXmlHelper.attr(port, "encap")));
                CollectorLineParser.put(outJson, dn, "portMode",
                        mapStateStr(PORT_MODE, UcsXmlHelper.attr(port, "mode")));

                // licGP is copied as raw text and written only when it is non-empty.
                String licGP = UcsXmlHelper.attr(port, "licGP");
                if (!licGP.isEmpty()) CollectorLineParser.put(outJson, dn, "licenseGracePeriod", licGP);

                // The same TRANSPORT_MODE map serves both the configured (adminTransport) and the
                // current (transport) attribute.
                CollectorLineParser.put(outJson, dn, "transportAdminState",
                        mapStateStr(TRANSPORT_MODE, UcsXmlHelper.attr(port, "adminTransport")));
                CollectorLineParser.put(outJson, dn, "transportState",
                        mapStateStr(TRANSPORT_MODE, UcsXmlHelper.attr(port, "transport")));

                // Alert states: link-down, failed, hardware/software failure, error-disabled,
                // sfp-not-present, udld-aggr-down and down report their code; others report 0
                if (operStateCode == 3 || operStateCode == 4 || operStateCode == 7
                        || operStateCode == 8 || operStateCode == 9 || operStateCode == 10
                        || operStateCode == 11 || operStateCode == 12) {
                    // For example, "link-down" maps to 3 and writes "3", while "up" maps to 1 and
                    // takes the else branch. An unmapped state also falls to the else branch and
                    // writes "0".
                    CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
                            String.valueOf(operStateCode));
                } else {
                    CollectorLineParser.put(outJson, dn, "operationalStateAlerts", "0");
                }

                // Rx stats
                Element rxStats = rxMap.get(dn);
                if (rxStats != null) {
                    putIfPresent(outJson, dn, "rxTotalBytes",
                            UcsXmlHelper.attr(rxStats, "totalBytes"));
                    putIfPresent(outJson, dn, "rxTotalPackets",
                            UcsXmlHelper.attr(rxStats, "totalPackets"));
                    putIfPresent(outJson, dn, "rxBroadcastPackets",
                            UcsXmlHelper.attr(rxStats, "broadcastPackets"));
                    putIfPresent(outJson, dn, "rxMulticastPackets",
                            UcsXmlHelper.attr(rxStats, "multicastPackets"));
                    putIfPresent(outJson, dn, "rxJumboPackets",
                            UcsXmlHelper.attr(rxStats, "jumboPackets"));
                    putIfPresent(outJson, dn, "rxUnicastPackets",
                            UcsXmlHelper.attr(rxStats, "unicastPackets"));
                    String rxSuspect = UcsXmlHelper.attr(rxStats, "suspect");
                    // A suspect code is written only when the attribute is present and is one of
                    // the SUSPECT_MAP keys.
                    if (!rxSuspect.isEmpty()) {
                        Integer code = SUSPECT_MAP.get(rxSuspect);
                        if (code != null) CollectorLineParser.put(outJson, dn, "rxSuspect", String.valueOf(code));
                    }
                    String rxThresh = UcsXmlHelper.attr(rxStats, "thresholded");
                    // A thresholded value not in THRESHOLD_STATUS gives null and writes no
                    // property.
                    Integer rxThreshCode = THRESHOLD_STATUS.get(rxThresh);
                    if (rxThreshCode != null)
                        CollectorLineParser.put(outJson, dn, "rxThresholdStatus", String.valueOf(rxThreshCode));
                }

                // Tx stats
                Element txStats = txMap.get(dn);
                if (txStats != null) {
                    putIfPresent(outJson, dn, "txTotalBytes",
                            UcsXmlHelper.attr(txStats, "totalBytes"));
                    putIfPresent(outJson, dn, "txTotalPackets",
                            UcsXmlHelper.attr(txStats, "totalPackets"));
                    putIfPresent(outJson, dn, "txBroadcastPackets",
                            UcsXmlHelper.attr(txStats, "broadcastPackets"));
                    putIfPresent(outJson, dn, "txMulticastPackets",
                            UcsXmlHelper.attr(txStats, "multicastPackets"));
                    putIfPresent(outJson, dn, "txJumboPackets",
                            UcsXmlHelper.attr(txStats, "jumboPackets"));
                    putIfPresent(outJson, dn, "txUnicastPackets",
                            UcsXmlHelper.attr(txStats, "unicastPackets"));
                    String txSuspect = UcsXmlHelper.attr(txStats, "suspect");
                    if (!txSuspect.isEmpty()) {
                        Integer code = SUSPECT_MAP.get(txSuspect);
                        if (code != null) CollectorLineParser.put(outJson, dn, "txSuspect", String.valueOf(code));
                    }
                    String txThresh = UcsXmlHelper.attr(txStats, "thresholded");
                    Integer txThreshCode = THRESHOLD_STATUS.get(txThresh);
                    if (txThreshCode != null)
                        CollectorLineParser.put(outJson, dn, "txThresholdStatus", String.valueOf(txThreshCode));
                }

                // Error stats
                Element errStats = errMap.get(dn);
                // No thresholded status is read for error statistics; only the counters and the
                // suspect flag are written.
                if (errStats != null) {
                    putIfPresent(outJson, dn, "alignmentErrors",
                            UcsXmlHelper.attr(errStats, "align"));
                    putIfPresent(outJson, dn, "fcsErrors",
                            UcsXmlHelper.attr(errStats, "fcs"));
                    putIfPresent(outJson, dn, "deferredTxErrors",
                            UcsXmlHelper.attr(errStats, "deferredTx"));
                    putIfPresent(outJson, dn, "intMacTxErrors",
                            UcsXmlHelper.attr(errStats, "intMacTx"));
                    putIfPresent(outJson, dn, "intMacRxErrors",
                            UcsXmlHelper.attr(errStats, "intMacRx"));
                    putIfPresent(outJson, dn, "outDiscardsErrors",
                            UcsXmlHelper.attr(errStats, "outDiscard"));
                    putIfPresent(outJson, dn, "receiveErrors",
                            UcsXmlHelper.attr(errStats, "rcv"));
                    putIfPresent(outJson, dn, "txBufferFullErrors",
                            UcsXmlHelper.attr(errStats, "xmit"));
                    putIfPresent(outJson, dn, "underSizedFrameErrors",
                            UcsXmlHelper.attr(errStats, "underSize"));
                    String errSuspect = UcsXmlHelper.attr(errStats, "suspect");
                    if (!errSuspect.isEmpty()) {
                        Integer code = SUSPECT_MAP.get(errSuspect);
                        if (code != null)
                            CollectorLineParser.put(outJson, dn, "errorMetricsSuspect", String.valueOf(code));
                    }
                }

                // Loss stats
                Element lossStats = lossMap.get(dn);
                // These properties appear only when the optional loss fetch succeeded and returned
                // an entry for this port.
                if (lossStats != null) {
                    putIfPresent(outJson, dn, "excessiveCollisionsLoss",
                            UcsXmlHelper.attr(lossStats, "excessCollision"));
                    putIfPresent(outJson, dn, "lateCollisionsLoss",
                            UcsXmlHelper.attr(lossStats, "lateCollision"));
                    putIfPresent(outJson, dn, "giantFramesLoss",
                            UcsXmlHelper.attr(lossStats, "giants"));
                    String lossSuspect = UcsXmlHelper.attr(lossStats, "suspect");
                    if (!lossSuspect.isEmpty()) {
                        Integer code = SUSPECT_MAP.get(lossSuspect);
                        if (code != null)
                            CollectorLineParser.put(outJson, dn, "lossMetricsSuspect", String.valueOf(code));
                    }
                }

                // Display name: "Port N on Switch X", or the DN when no port id is known
                String portId = n(UcsXmlHelper.attr(port, "portId"));
                String switchId = n(UcsXmlHelper.attr(port, "switchId"));
                String displayName = portId.isEmpty()
                        ? dn
                        : "Port " + portId + (switchId.isEmpty() ? "" : " on Switch " + switchId);

                CollectorLineParser.put(outJson, dn, "name", displayName);
                // The DN is also stored as an ordinary property, so it is part of the entity's
                // data and not only its grouping key.
                CollectorLineParser.put(outJson, dn, "dn", dn);
                String macAddr = UcsXmlHelper.attr(port, "mac");
                // The MAC address is written only when present, unlike ifRole and the other mapped
                // fields below, which are always written.
                if (!macAddr.isEmpty()) CollectorLineParser.put(outJson, dn, "macAddress", macAddr);
                CollectorLineParser.put(outJson, dn, "ifRole",
                        mapStateStr(IF_ROLE, UcsXmlHelper.attr(port, "ifRole")));
                CollectorLineParser.put(outJson, dn, "ifType",
                        mapStateStr(IF_TYPE, UcsXmlHelper.attr(port, "ifType")));
                CollectorLineParser.put(outJson, dn, "portGroupType",
                        mapStateStr(PORT_GROUP_TYPE, UcsXmlHelper.attr(port, "portGroupType")));

            } catch (Exception e) {
                // Only the message is logged. Any properties already put for this port before the
                // failure stay in outJson, so the entity can be left partly filled.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * The returned map holds at most one statistics element per parent DN; if two elements share a
     * parent, the later one in the list replaces the earlier.
     */
    private static Map<String, Element> buildStatsMap(List<Element> statsList) {
        Map<String, Element> map = new HashMap<String, Element>();
        for (Element stats : statsList) {
            String statsDn = UcsXmlHelper.getDn(stats);
            // Statistics elements without a DN cannot be tied to a port and are dropped.
            if (statsDn.isEmpty()) continue;
            // Key by the stats DN with its last /StatsName segment stripped
            int lastSlash = statsDn.lastIndexOf('/');
            // A DN with no slash (index -1) or only a leading slash (index 0) has no usable parent
            // and is not added.
            if (lastSlash > 0) {
                String parentDn = statsDn.substring(0, lastSlash);
                map.put(parentDn, stats);
            }
        }
        return map;
    }

    /**
     * Empty counter values are left out instead of written as empty properties; the value must not
     * be null, because isEmpty is called on it directly.
     */
    private static void putIfPresent(JSONObject outJson, String dn, String key, String value) {
        if (!value.isEmpty()) {
            CollectorLineParser.put(outJson, dn, key, value);
        }
    }
}
