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
 * FEX (Fabric Extender) Ports collector.
 *
 * Browses multiple XML classes to collect interface/port data:
 *   - etherPIo         — port I/O state, admin/oper state, discovery, acknowledgement
 *   - fabricDceSwSrvEp — per-port admin/oper state and discovery (same parsing as etherPIo)
 *   - etherErrStats    — port error stats (CRC, discards, FCS, too short, too long, suspect)
 *
 * Filters to FEX paths only ("fex-" in DN).
 */
public final class FEXPortsCollector extends AbstractUcsCollector {

    /**
     * The code numbers are the emitted values. computeFexPortOperAlerts switches on the
     * PORT_OPER_STATE numbers, so renumbering an oper state means updating that switch too.
     */
    private static final Map<String, Integer> PORT_ADMIN_STATE     = new HashMap<>();
    private static final Map<String, Integer> PORT_OPER_STATE      = new HashMap<>();
    private static final Map<String, Integer> PORT_DISCOVERY_STATE = new HashMap<>();
    private static final Map<String, Integer> PORT_ACK_STATE       = new HashMap<>();
    private static final Map<String, Integer> SUSPECT_MAP          = new HashMap<>();

    static {
        PORT_ADMIN_STATE.put("enabled", 0); PORT_ADMIN_STATE.put("disabled", 1);
        PORT_OPER_STATE.put("indeterminate", 0); PORT_OPER_STATE.put("up", 1);
        PORT_OPER_STATE.put("admin-down", 2); PORT_OPER_STATE.put("link-down", 3);
        PORT_OPER_STATE.put("failed", 4); PORT_OPER_STATE.put("no-license", 5);
        PORT_OPER_STATE.put("link-up", 6); PORT_OPER_STATE.put("hardware-failure", 7);
        PORT_OPER_STATE.put("software-failure", 8); PORT_OPER_STATE.put("error-disabled", 9);
        PORT_OPER_STATE.put("sfp-not-present", 10); PORT_OPER_STATE.put("udld-aggr-down", 11);
        PORT_OPER_STATE.put("down", 12);
        PORT_DISCOVERY_STATE.put("absent", 0); PORT_DISCOVERY_STATE.put("present", 1);
        PORT_DISCOVERY_STATE.put("mis-connect", 2); PORT_DISCOVERY_STATE.put("missing", 3);
        PORT_DISCOVERY_STATE.put("new", 4); PORT_DISCOVERY_STATE.put("un-initialized", 5);
        PORT_DISCOVERY_STATE.put("un-supported", 6);
        PORT_ACK_STATE.put("un-initialized", 0); PORT_ACK_STATE.put("un-acknowledged", 1);
        PORT_ACK_STATE.put("unsupported-connectivity", 2); PORT_ACK_STATE.put("ok", 3);
        PORT_ACK_STATE.put("removing", 4); PORT_ACK_STATE.put("ack-in-progress", 6);
        PORT_ACK_STATE.put("evaluation", 7); PORT_ACK_STATE.put("acknowledged", 8);
        PORT_ACK_STATE.put("auto-ack", 9);
        // suspect maps only "yes" and "no"; any other value emits nothing.
        SUSPECT_MAP.put("yes", 1); SUSPECT_MAP.put("no", 0);
    }

    @Override 
    public String name() { return "Cisco_UCS_FEXPorts"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        // ── etherPIo ────────────────────────────────────────────────────────
        // Port I/O data — admin state, oper state, discovery, acknowledgement
        try {
            // Each class is fetched in its own try, so a class that cannot be fetched or parsed is
            // logged at fine and the remaining classes are still collected.
            String pioXml = client.resolveClassCached("etherPIo");
            Document pioDoc = UcsXmlHelper.parse(pioXml);
            List<Element> ports = UcsXmlHelper.getOutConfigs(pioDoc);

            for (Element port : ports) {
                // The try covers a single port: a failure is logged at warning and the loop
                // continues.
                try {
                    String dn = UcsXmlHelper.getDn(port);
                    if (dn.isEmpty()) continue;
                    // DNs without "fex-" anywhere are dropped, so non-FEX ports are never emitted.
                    if (!isFexPath(dn)) continue;

                    emitPortMetrics(outJson, dn, port, true);
                } catch (Exception e) {
                    LOG.warning("Exception: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch etherPIo: " + e.getMessage());
        }

        // ── fabricDceSwSrvEp ────────────────────────────────────────────────
        // Per-port data written under the same DN keys as etherPIo
        try {
            // This runs after etherPIo and puts the same keys under the same DN, so for a port
            // found in both classes these puts come second. Reordering the blocks changes which
            // put is last.
            String srvXml = client.resolveClassCached("fabricDceSwSrvEp");
            Document srvDoc = UcsXmlHelper.parse(srvXml);
            List<Element> srvPorts = UcsXmlHelper.getOutConfigs(srvDoc);

            for (Element port : srvPorts) {
                try {
                    String dn = UcsXmlHelper.getDn(port);
                    if (dn.isEmpty()) continue;
                    if (!isFexPath(dn)) continue;

                    // false: ports from this class emit no acknowledgementState.
                    emitPortMetrics(outJson, dn, port, false);
                } catch (Exception e) {
                    LOG.warning("Exception: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch fabricDceSwSrvEp: " + e.getMessage());
        }

        // ── etherErrStats ───────────────────────────────────────────────────
        try {
            String errXml = client.resolveClassCached("etherErrStats");
            Document errDoc = UcsXmlHelper.parse(errXml);
            List<Element> errList = UcsXmlHelper.getOutConfigs(errDoc);

            for (Element err : errList) {
                try {
                    String errDn = UcsXmlHelper.getDn(err);
                    if (errDn.isEmpty()) continue;

                    // Stats are keyed by the parent port DN so they land in the same entry as the
                    // port's state metrics, e.g. "sys/fex-2/slot-1/port-5/err-stats" gives
                    // "sys/fex-2/slot-1/port-5".
                    String portDn = extractPortPrefix(errDn);
                    if (portDn.isEmpty()) continue;
                    // The FEX check is made on the port DN after the stats suffix is stripped.
                    if (!isFexPath(portDn)) continue;
                    // etherErrStats attributes read:
                    // crc, outDiscard, fcsErr, tooShort, tooLong, suspect
                    CollectorLineParser.put(outJson, portDn, "errorsCRC",
                            String.valueOf(UcsXmlHelper.attrLong(err, "crc")));
                    // Output keys don't follow attribute names: outDiscard is emitted as
                    // errorsFrameTx and fcsErr as errorsInRange.
                    CollectorLineParser.put(outJson, portDn, "errorsFrameTx",
                            String.valueOf(UcsXmlHelper.attrLong(err, "outDiscard")));
                    CollectorLineParser.put(outJson, portDn, "errorsInRange",
                            String.valueOf(UcsXmlHelper.attrLong(err, "fcsErr")));
                    CollectorLineParser.put(outJson, portDn, "errorsToShort",
                            String.valueOf(UcsXmlHelper.attrLong(err, "tooShort")));
                    CollectorLineParser.put(outJson, portDn, "errorsTooLong",
                            String.valueOf(UcsXmlHelper.attrLong(err, "tooLong")));

                    String suspectStr = UcsXmlHelper.attr(err, "suspect");
                    // errorsSuspect is emitted only for "yes" (1) or "no" (0); an empty or any
                    // other value leaves the key out.
                    if (!suspectStr.isEmpty()) {
                        Integer suspectCode = SUSPECT_MAP.get(suspectStr);
                        if (suspectCode != null) {
                            CollectorLineParser.put(outJson, portDn, "errorsSuspect", String.valueOf(suspectCode));
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("Exception: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch etherErrStats: " + e.getMessage());
        }


    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Emit port metrics from a port element (used for both etherPIo and fabricDceSwSrvEp).
     *
     * @param includeAcknowledgement true to also emit the acknowledgement state
     *                               (used for etherPIo, not for fabricDceSwSrvEp)
     */
    private void emitPortMetrics(JSONObject outJson, String dn, Element port,
                                  boolean includeAcknowledgement) {
        CollectorLineParser.put(outJson, dn, "adminState",
                mapStateStr(PORT_ADMIN_STATE, UcsXmlHelper.attr(port, "adminState")));

        // A negative code (unmapped operState) omits operationalState, but operationalStateAlerts
        // below is still emitted, as 0.
        int operCode = mapState(PORT_OPER_STATE, UcsXmlHelper.attr(port, "operState"));
        if (operCode >= 0) {
            CollectorLineParser.put(outJson, dn, "operationalState", String.valueOf(operCode));
        }

        // FEX port alerts — alert on abnormal operational states
        CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
                String.valueOf(computeFexPortOperAlerts(operCode)));

        String discStr = UcsXmlHelper.attr(port, "discovery");
        // discoveryState is emitted only when the attribute is non-empty.
        if (!discStr.isEmpty()) {
            CollectorLineParser.put(outJson, dn, "discoveryState",
                    mapStateStr(PORT_DISCOVERY_STATE, discStr));
        }

        if (includeAcknowledgement) {
            // "acknowledged" attribute, falling back to "configState"
            String ackStr = UcsXmlHelper.attr(port, "acknowledged");
            // configState is read only when acknowledged is empty. If both are empty, no
            // acknowledgementState is emitted.
            if (ackStr.isEmpty()) {
                ackStr = UcsXmlHelper.attr(port, "configState");
            }
            if (!ackStr.isEmpty()) {
                CollectorLineParser.put(outJson, dn, "acknowledgementState",
                        mapStateStr(PORT_ACK_STATE, ackStr));
            }
        }

        String portId = n(UcsXmlHelper.attr(port, "portId"));
        // A non-empty portId is used as the display name; otherwise the name is built from the DN.
        String displayName = portId.isEmpty() ? derivePortName(dn) : portId;
        CollectorLineParser.put(outJson, dn, "name",     displayName);

        CollectorLineParser.put(outJson, dn, "dn",       dn);
    }

    /**
     * Return the operationalStateAlerts value for a FEX port.
     * The oper_code IS the alert — each abnormal state has a unique number,
     * so the alert number equals the state number for abnormal states.
     *
     * @param operCode the already-mapped integer oper state (-1 = unmapped)
     * @return operCode if abnormal, 0 if OK
     */
    private static int computeFexPortOperAlerts(int operCode) {
        // Abnormal codes come back unchanged, so the alert value equals the oper-state code.
        // indeterminate (0), up (1), admin-down (2), no-license (5) and link-up (6) give 0.
        switch (operCode) {
            case 3:  // link-down
            case 4:  // failed
            case 7:  // hardware-failure
            case 8:  // software-failure
            case 9:  // error-disabled
            case 10: // sfp-not-present
            case 11: // udld-aggr-down
            case 12: // down
                return operCode;
            default:
                return 0; // OK states or unmapped (-1)
        }
    }

    /** Check if DN contains "fex-" to identify FEX ports. */
    private static boolean isFexPath(String dn) {
        // This is a substring match anywhere in the DN, not a segment check.
        return dn.contains("fex-");
    }

    /** Strip stats suffix to get the port DN prefix.
     *  "sys/.../port-N/err-stats" → "sys/.../port-N" */
    private static String extractPortPrefix(String childDn) {
        if (childDn == null || childDn.isEmpty()) return "";
        // The suffixes are tried in this order and the first one found is used; lastIndexOf picks
        // its last occurrence.
        int statsIdx = childDn.lastIndexOf("/err-stats");
        if (statsIdx < 0) statsIdx = childDn.lastIndexOf("/stats");
        if (statsIdx < 0) statsIdx = childDn.lastIndexOf("/rx-stats");
        if (statsIdx < 0) statsIdx = childDn.lastIndexOf("/tx-stats");
        // If the suffix is at index 0 or none is found, the DN is returned unchanged, so an
        // unrecognized stats DN is keyed by itself.
        return statsIdx > 0 ? childDn.substring(0, statsIdx) : childDn;
    }

    /**
     * Derive a human-readable display name from all DN segments except "sys".
     * <pre>
     * Examples:
     *   "sys/fex-4/slot-1/port-47"      → "FEX 4 Slot 1 Port 47"
     *   "sys/rack-unit-1/fex-4/port-47" → "Rack Unit 1 FEX 4 Port 47"
     * </pre>
     */
    private static String derivePortName(String dn) {
        if (dn == null || dn.isEmpty()) return dn;

        String[] parts = dn.split("/");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Only a segment exactly equal to "sys" is skipped; the others are kept in DN order.
            if (part.equals("sys")) continue;
            if (sb.length() > 0) sb.append(" ");

            if (part.startsWith("fex-")) {
                // 4 is the length of "fex-", and 5 is the length of "slot-" and "port-". Only the
                // prefix is dropped and the id is kept verbatim.
                sb.append("FEX ").append(part.substring(4));
            } else if (part.startsWith("slot-")) {
                sb.append("Slot ").append(part.substring(5));
            } else if (part.startsWith("port-")) {
                sb.append("Port ").append(part.substring(5));
            } else {
                // Generic segment: "rack-unit-1" → "Rack Unit 1"
                sb.append(humanize(part));
            }
        }
        // If every segment was "sys", nothing was appended and the DN is returned as is.
        return sb.length() > 0 ? sb.toString() : dn;
    }

    /** Simple humanizer: "rack-unit-1" → "Rack Unit 1", "fi-A" → "Fi A". */
    private static String humanize(String segment) {
        // Split on first digit boundary: "rack-unit-1" → "rack-unit" + "1"
        int digitStart = -1;
        for (int i = 0; i < segment.length(); i++) {
            // Everything from the first digit on is the id, e.g. "eth-1-2" gives name "eth" and id
            // "1-2", so the result is "Eth 1-2".
            if (Character.isDigit(segment.charAt(i))) { digitStart = i; break; }
        }
        String namePart, idPart;
        // A digit at index 0, or no digit at all, leaves the whole segment as the name part, so
        // "1" stays "1".
        if (digitStart > 0) {
            namePart = segment.substring(0, digitStart);
            idPart = segment.substring(digitStart);
            // Remove trailing separator
            if (namePart.endsWith("-")) namePart = namePart.substring(0, namePart.length() - 1);
        } else {
            namePart = segment;
            idPart = "";
        }
        // Capitalize each word of namePart
        String[] words = namePart.split("-");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Consecutive dashes produce empty words, which are skipped so no double spaces are
            // added.
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            // Only the first letter is uppercased and the rest of the word keeps its case, so
            // "fi-A" becomes "Fi A".
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        if (!idPart.isEmpty()) sb.append(" ").append(idPart);
        return sb.toString();
    }
}
