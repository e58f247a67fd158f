/*
 * Reads every equipmentChassis object from the UCS client, parses the XML and, for each element
 * with a non-empty DN, writes its state attributes as numeric codes into the output JSON under
 * that DN. String attributes are translated by the inherited mapStateStr and mapState helpers,
 * using the lookup tables built in the static block below and inherited tables such as OPER_STATE
 * and DISCOVERY_STATE. Two alert metrics come from passing the integer discovery and presence
 * codes through fixed switch tables that renumber them, with 0 for any code not listed. A failure
 * on one chassis is logged and the loop moves on to the next.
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
 * Cisco_UCS_Chassis collector.
 * One MO per chassis under class {@code equipmentChassis}.
 *
 * <p>Alerts emitted: {@code discoveryStatusAlerts} (from discovery state),
 * {@code presenceStateAlerts} (from presence state).
 */
public final class ChassisCollector extends AbstractUcsCollector {

    /**
     * Connection lookup for both fabrics ("A,B" is 0) or a single side (1 or 2); the empty string
     * has its own code, 3.
     */
    private static final Map<String, Integer> CONN_STATE;
    /**
     * Power codes run from 0 (unknown) to 8, with separate codes for the failed and degraded forms
     * of input, output and redundancy.
     */
    private static final Map<String, Integer> CHASSIS_POWER_STATE;
    /**
     * Nothing maps to 0 here; codes start at 1 with acknowledged.
     */
    private static final Map<String, Integer> CHASSIS_ADMIN_STATE;
    /**
     * Code 5 is not assigned; the sequence jumps from removing (4) to ack-in-progress (6).
     */
    private static final Map<String, Integer> CHASSIS_CONFIG_STATE;
    private static final Map<String, Integer> SERVICE_STATE;
    /**
     * Holds both the capitalized spellings and the lowercase hyphenated ones, so either form
     * yields 0 for balanced and 1 for low power.
     */
    private static final Map<String, Integer> FAN_SPEED_CONFIG;
    private static final Map<String, Integer> AVAIL_STATE;
    /**
     * Unlike CONN_STATE, there is no combined or empty entry; only A (1) and B (2) are known.
     */
    private static final Map<String, Integer> MANAGING_INST;

    static {
        // One scratch variable is reassigned to a fresh HashMap for each table, so every constant
        // gets its own map.
        Map<String, Integer> m;

        m = new HashMap<>(); m.put("A,B", 0); m.put("A", 1); m.put("B", 2); m.put("", 3);
        CONN_STATE = m;

        m = new HashMap<>(); m.put("unknown", 0); m.put("ok", 1); m.put("failed", 2);
        m.put("input-failed", 3); m.put("input-degraded", 4); m.put("output-failed", 5);
        m.put("output-degraded", 6); m.put("redundancy-failed", 7); m.put("redundancy-degraded", 8);
        CHASSIS_POWER_STATE = m;

        m = new HashMap<>(); m.put("acknowledged", 1); m.put("re-acknowledge", 2);
        m.put("decommission", 3); m.put("remove", 4); m.put("enable-port-channel", 5);
        m.put("disable-port-channel", 6); m.put("auto-acknowledge", 7);
        CHASSIS_ADMIN_STATE = m;

        m = new HashMap<>(); m.put("un-initialized", 0); m.put("un-acknowledged", 1);
        m.put("unsupported-connectivity", 2); m.put("ok", 3); m.put("removing", 4);
        m.put("ack-in-progress", 6); m.put("evaluation", 7); m.put("acknowledged", 8);
        m.put("auto-ack", 9);
        CHASSIS_CONFIG_STATE = m;

        m = new HashMap<>(); m.put("in-service", 1); m.put("out-of-service", 2);
        m.put("in-maintenance", 3);
        SERVICE_STATE = m;

        m = new HashMap<>(); m.put("Balanced", 0); m.put("Low Power", 1);
        m.put("balanced", 0); m.put("low-power", 1);
        FAN_SPEED_CONFIG = m;

        m = new HashMap<>(); m.put("unavailable", 0); m.put("available", 1);
        AVAIL_STATE = m;

        m = new HashMap<>(); m.put("A", 1); m.put("B", 2);
        MANAGING_INST = m;
    }

    @Override
    public String name() { return "Cisco_UCS_Chassis"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Uses the client's resolveClassCached, whereas the port and slot collectors call
        // resolveClass.
        String xml = client.resolveClassCached("equipmentChassis");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> chassisList = UcsXmlHelper.getOutConfigs(doc);

        for (Element chassis : chassisList) {
            try {
                String dn = UcsXmlHelper.getDn(chassis);
                // Output entries are keyed by DN, so an element without one has nowhere to go and
                // is skipped.
                if (dn.isEmpty()) continue;

                CollectorLineParser.put(outJson, dn, "adminState",
                        mapStateStr(CHASSIS_ADMIN_STATE, UcsXmlHelper.attr(chassis, "adminState")));
                // operState and operability share the inherited OPER_STATE table.
                CollectorLineParser.put(outJson, dn, "operationalState",
                        mapStateStr(OPER_STATE, UcsXmlHelper.attr(chassis, "operState")));
                CollectorLineParser.put(outJson, dn, "operabilityState",
                        mapStateStr(OPER_STATE, UcsXmlHelper.attr(chassis, "operability")));
                CollectorLineParser.put(outJson, dn, "powerState",
                        mapStateStr(CHASSIS_POWER_STATE, UcsXmlHelper.attr(chassis, "power")));
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(chassis, "thermal")));
                CollectorLineParser.put(outJson, dn, "configState",
                        mapStateStr(CHASSIS_CONFIG_STATE, UcsXmlHelper.attr(chassis, "configState")));
                CollectorLineParser.put(outJson, dn, "serviceState",
                        mapStateStr(SERVICE_STATE, UcsXmlHelper.attr(chassis, "serviceState")));
                CollectorLineParser.put(outJson, dn, "associationState",
                        mapStateStr(ASSOC_STATE, UcsXmlHelper.attr(chassis, "association")));
                CollectorLineParser.put(outJson, dn, "discoveryState",
                        mapStateStr(DISCOVERY_STATE, UcsXmlHelper.attr(chassis, "discovery")));
                CollectorLineParser.put(outJson, dn, "presenceState",
                        mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(chassis, "presence")));
                // connPath and connStatus share one table, so an empty value for either is written
                // as 3.
                CollectorLineParser.put(outJson, dn, "connPath",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(chassis, "connPath")));
                CollectorLineParser.put(outJson, dn, "connStatus",
                        mapStateStr(CONN_STATE, UcsXmlHelper.attr(chassis, "connStatus")));
                CollectorLineParser.put(outJson, dn, "managingInst",
                        mapStateStr(MANAGING_INST, UcsXmlHelper.attr(chassis, "managingInst")));
                CollectorLineParser.put(outJson, dn, "availability",
                        mapStateStr(AVAIL_STATE, UcsXmlHelper.attr(chassis, "availability")));
                CollectorLineParser.put(outJson, dn, "fanSpeedConfigState",
                        mapStateStr(FAN_SPEED_CONFIG, UcsXmlHelper.attr(chassis, "fanSpeedConfigState")));

                // Alerts — numeric codes derived from the mapped states
                int discCode = mapState(DISCOVERY_STATE,
                        UcsXmlHelper.attr(chassis, "discovery"));
                // The integer code, not its string form, feeds discoveryAlertCode: a discovery
                // value that maps to 32 is written as alert 1, and any code not listed becomes 0,
                // so the key is always present.
                CollectorLineParser.put(outJson, dn, "discoveryStatusAlerts",
                        String.valueOf(discoveryAlertCode(discCode)));

                int presCode = mapState(PRESENCE_STATE,
                        UcsXmlHelper.attr(chassis, "presence"));
                CollectorLineParser.put(outJson, dn, "presenceStateAlerts",
                        String.valueOf(presenceAlertCode(presCode)));

                String chassisId = n(UcsXmlHelper.attr(chassis, "id"));
                String usrLbl = n(UcsXmlHelper.attr(chassis, "usrLbl"));
                // When usrLbl comes back empty, the label is "Chassis " plus the id; for example,
                // id "2" gives "Chassis 2".
                String displayName = usrLbl.isEmpty() ? "Chassis " + chassisId : usrLbl;

                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                // model and serial are written as raw attribute strings, neither mapped nor
                // wrapped in n like id and usrLbl.
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(chassis, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(chassis, "serial"));
            } catch (Exception e) {
                // Only the message is logged; fields already written for this DN before the
                // failure stay in the output, and the loop continues with the next chassis.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Renumbers discovery codes into the alert numbering; thirteen codes have an alert value from
     * 1 to 13 in a different order, and every other code yields 0.
     */
    private static int discoveryAlertCode(int discoveryState) {
        switch (discoveryState) {
            case 2:   return 8;
            case 3:   return 5;
            case 4:   return 9;
            case 5:   return 10;
            case 8:   return 13;
            case 32:  return 1;
            case 64:  return 2;
            case 128: return 11;
            case 129: return 6;
            case 130: return 7;
            case 133: return 12;
            case 135: return 3;
            case 137: return 4;
            default:  return 0;
        }
    }

    /**
     * Same pattern for presence: eleven listed codes map to alerts 1 to 11 in a new order (20
     * gives 1, 12 gives 3), and anything else gives 0.
     */
    private static int presenceAlertCode(int presenceState) {
        switch (presenceState) {
            case 11:  return 6;
            case 12:  return 3;
            case 15:  return 4;
            case 16:  return 7;
            case 20:  return 1;
            case 21:  return 2;
            case 22:  return 5;
            case 30:  return 8;
            case 40:  return 9;
            case 101: return 10;
            case 102: return 11;
            default:  return 0;
        }
    }
}
