/*
 * Collects every chassis IO-module Ethernet port object, parses the XML and writes per-DN metrics:
 * mapped state codes, raw error counters, a numeric suspect flag, a display name and the DN
 * itself. The operational state is mapped once to an int that drives both the state metric and the
 * alert metric; the alert repeats the code only for failure-type states and is 0 otherwise. When a
 * port has no name attribute, derivePortName builds one by splitting the DN and passing each kept
 * segment through humanize. Exceptions are caught per port, so one bad element does not stop the
 * rest.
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
 * Cisco_UCS_ChassisPorts collector.
 * One MO per chassis Ethernet IO module port under class {@code etherSwitchIntFIo}.
 *
 * <p>Alerts emitted: {@code operationalStateAlerts} (numeric code or 0).
 */
public final class ChassisPortsCollector extends AbstractUcsCollector {

    /**
     * Codes run from 0 to 12; link-down, failed, hardware-failure, software-failure,
     * error-disabled, sfp-not-present, udld-aggr-down and down are the ones listed in
     * OPER_STATE_ALERT_CODES.
     */
    private static final Map<String, Integer> PORT_OPER_STATE;
    private static final Map<String, Integer> PORT_ADMIN_STATE;
    /**
     * Uses the same numbering as the chassis config-state table, including the unassigned code 5.
     */
    private static final Map<String, Integer> ACK_STATE;
    private static final Map<String, Integer> PORT_DISCOVERY_STATE;
    /**
     * Only exact lowercase "yes" and "no" match; any other spelling leaves errorsSuspect out.
     */
    private static final Map<String, Integer> SUSPECT_MAP;

    /** Oper-state codes that trigger an alert (non-zero alerts). */
    private static final Set<Integer> OPER_STATE_ALERT_CODES = new HashSet<>(Arrays.asList(
            3, 4, 7, 8, 9, 10, 11, 12));

    static {
        Map<String, Integer> m;

        m = new HashMap<>();
        m.put("indeterminate", 0); m.put("up", 1); m.put("admin-down", 2);
        m.put("link-down", 3); m.put("failed", 4); m.put("no-license", 5);
        m.put("link-up", 6); m.put("hardware-failure", 7); m.put("software-failure", 8);
        m.put("error-disabled", 9); m.put("sfp-not-present", 10);
        m.put("udld-aggr-down", 11); m.put("down", 12);
        PORT_OPER_STATE = m;

        m = new HashMap<>(); m.put("enabled", 0); m.put("disabled", 1);
        PORT_ADMIN_STATE = m;

        m = new HashMap<>();
        m.put("un-initialized", 0); m.put("un-acknowledged", 1);
        m.put("unsupported-connectivity", 2); m.put("ok", 3); m.put("removing", 4);
        m.put("ack-in-progress", 6); m.put("evaluation", 7); m.put("acknowledged", 8);
        m.put("auto-ack", 9);
        ACK_STATE = m;

        m = new HashMap<>();
        m.put("absent", 0); m.put("present", 1); m.put("mis-connect", 2);
        m.put("missing", 3); m.put("new", 4); m.put("un-initialized", 5);
        m.put("un-supported", 6);
        PORT_DISCOVERY_STATE = m;

        SUSPECT_MAP = new HashMap<>();
        SUSPECT_MAP.put("yes", 1); SUSPECT_MAP.put("no", 0);
    }

    @Override
    public String name() { return "Cisco_UCS_ChassisPorts"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClass("etherSwitchIntFIo");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> ports = UcsXmlHelper.getOutConfigs(doc);

        for (Element port : ports) {
            try {
                String dn = UcsXmlHelper.getDn(port);
                if (dn.isEmpty()) continue;

                // operationalState: numeric if known, omitted if unknown; alert always present
                int operCode = mapState(PORT_OPER_STATE,
                        UcsXmlHelper.attr(port, "operState"));
                // Only a non-negative code is treated as known; for example, operState "up" writes
                // operationalState 1 and alert 0, while "link-down" writes 3 for both.
                if (operCode >= 0) {
                    CollectorLineParser.put(outJson, dn, "operationalState", String.valueOf(operCode));
                }
                // indeterminate (0), up (1), admin-down (2), no-license (5), link-up (6) and any
                // unmapped value fall outside the set, giving alert 0; this key is written even
                // when operationalState was omitted.
                CollectorLineParser.put(outJson, dn, "operationalStateAlerts",
                        String.valueOf(OPER_STATE_ALERT_CODES.contains(operCode) ? operCode : 0));

                CollectorLineParser.put(outJson, dn, "adminState",
                        mapStateStr(PORT_ADMIN_STATE, UcsXmlHelper.attr(port, "adminState")));
                CollectorLineParser.put(outJson, dn, "acknowledgementState",
                        mapStateStr(ACK_STATE, UcsXmlHelper.attr(port, "ack")));
                CollectorLineParser.put(outJson, dn, "discoveryState",
                        mapStateStr(PORT_DISCOVERY_STATE, UcsXmlHelper.attr(port, "discovery")));

                // Error counts — omitted when empty
                putIfPresent(outJson, dn, "errorsCRC", UcsXmlHelper.attr(port, "crc"));
                // Like errorsCRC above, each counter is copied as the raw attribute string with no
                // numeric check, and an empty string leaves the key out.
                putIfPresent(outJson, dn, "errorsFrameTx", UcsXmlHelper.attr(port, "frameTx"));
                putIfPresent(outJson, dn, "errorsInRange", UcsXmlHelper.attr(port, "inRange"));
                putIfPresent(outJson, dn, "errorsTooLong", UcsXmlHelper.attr(port, "tooLong"));
                putIfPresent(outJson, dn, "errorsTooShort", UcsXmlHelper.attr(port, "tooShort"));

                // errorsSuspect is numeric
                String suspectStr = UcsXmlHelper.attr(port, "suspect");
                // Empty and unrecognized values both omit the key; "yes" writes 1 and "no" writes
                // 0.
                if (!suspectStr.isEmpty()) {
                    Integer code = SUSPECT_MAP.get(suspectStr);
                    if (code != null) {
                        CollectorLineParser.put(outJson, dn, "errorsSuspect", String.valueOf(code));
                    }
                    // else: unknown → omit
                }

                // name: use "name" attr, fall back to a label derived from the DN
                String portName = n(UcsXmlHelper.attr(port, "name"));
                String displayName = portName.isEmpty() ? derivePortName(dn) : portName;

                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
            } catch (Exception e) {
                // Fields written before the failure remain under this DN, and the loop continues
                // with the next port.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Derive a human-readable port name from the DN, skipping the
     * {@code sys}, {@code shared-io-module} and {@code fabric} segments.
     * <p>Example DN: {@code sys/chassis-1/slot-1/fabric/server/card-1/switch-ethernet-ports/switch-port-1/ether-8}
     * → {@code "Chassis 1 Slot 1 Server Card 1 Switch Ethernet Ports Switch Port 1 Ether 8"}
     */
    private static String derivePortName(String dn) {
        // A null or empty DN is returned unchanged, so the caller gets null or "" back rather than
        // a label.
        if (dn == null || dn.isEmpty()) return dn;
        StringBuilder sb = new StringBuilder();
        String[] parts = dn.split("/");
        for (String part : parts) {
            // The filter matches whole segments only, so a segment such as "fabric-a" is kept and
            // humanized.
            if (part.equals("sys") || part.equals("shared-io-module") || part.equals("fabric")) continue;
            if (sb.length() > 0) sb.append(" ");
            // Title-case: "card-1" → "Card 1", "switch-ethernet-ports" → "Switch Ethernet Ports"
            sb.append(humanize(part));
        }
        // If every segment was skipped, as in "sys/fabric", the raw DN is returned instead of an
        // empty label.
        return sb.length() > 0 ? sb.toString() : dn;
    }

    /** Converts a DN segment like "switch-port-1" → "Switch Port 1". */
    private static String humanize(String segment) {
        // Split at the first digit to keep the number part
        // e.g. "ether-8" → word="ether", id="8" → "Ether 8"
        // e.g. "switch-ethernet-ports" → "Switch Ethernet Ports"
        int digitStart = -1;
        // Finds the first digit anywhere in the segment; everything from there on, hyphens
        // included, becomes the id, so "port-1-2" gives "Port 1-2".
        for (int i = 0; i < segment.length(); i++) {
            if (Character.isDigit(segment.charAt(i))) { digitStart = i; break; }
        }
        String namePart, idPart;
        // A digit at index 0 is not split off: "8" stays whole as the name part and comes back as
        // "8".
        if (digitStart > 0) {
            namePart = segment.substring(0, digitStart);
            idPart   = segment.substring(digitStart);
            // Only one trailing hyphen is removed here; the split below also drops empty words, so
            // "a--b" gives "A B" without extra spaces.
            if (namePart.endsWith("-")) namePart = namePart.substring(0, namePart.length() - 1);
        } else {
            namePart = segment;
            idPart   = "";
        }
        // Title-case each hyphen-delimited word
        String[] words = namePart.split("-");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            // Only the first letter is upper-cased and the rest keeps its case, so "ioCard"
            // becomes "IoCard".
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        if (!idPart.isEmpty()) {
            sb.append(" ").append(idPart);
        }
        return sb.toString();
    }

    /**
     * The value must be non-null, because isEmpty is called on it directly.
     */
    private static void putIfPresent(JSONObject outJson, String dn, String key, String value) {
        if (!value.isEmpty()) CollectorLineParser.put(outJson, dn, key, value);
    }
}
