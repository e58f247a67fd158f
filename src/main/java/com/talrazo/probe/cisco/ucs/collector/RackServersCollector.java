/*
 * Turns the class-level computeRackUnit listing into one set of output keys per rack server,
 * enriched with power, memory, temperature, NIC and CPU data from six other class queries. All six
 * side queries run before the rack loop, and each fills its own map keyed by the rack-unit DN that
 * extractRackPrefix cuts from the child DN. The rack loop then looks up each rack's own DN in
 * those maps. Each side query has its own try/catch, so a failure leaves only that map short and
 * its keys absent, while string attributes become integer codes through static tables that are
 * filled once at class load and only read afterwards.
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
 * Cisco_UCS_RackServers — collects standalone rack-server inventory and health.
 * Class: {@code computeRackUnit}
 *
 * Uses class-level query only (no DN needed for this probe).
 * Loops over ALL results returned by the class query.
 * Also collects power, memory, temperature, NIC and CPU data from related classes — matched by DN prefix.
 */
public final class RackServersCollector extends AbstractUcsCollector {

    /**
     * Maps the fabric-connection text of connPath, connStatus and vethStatus to output codes.
     * Lookup is an exact, case-sensitive String match, so the combined key must arrive exactly as
     * "A,B"; "B,A" or added spaces find no entry.
     */
    private static final java.util.Map<String, Integer> CONN_STATE = new java.util.HashMap<>();
    static {
        CONN_STATE.put("A,B", 0); CONN_STATE.put("A", 1);
        CONN_STATE.put("B", 2); CONN_STATE.put("", 3);
    }

    /**
     * Only the two single-fabric values have codes here; any other managingInst text has no entry,
     * and the result for a missing key is whatever the inherited mapStateStr gives.
     */
    private static final java.util.Map<String, Integer> MANAGING_INST = new java.util.HashMap<>();
    static {
        MANAGING_INST.put("A", 1); MANAGING_INST.put("B", 2);
    }

    /**
     * Codes for the rack's operState, which is used twice per rack: as the operationalState string
     * and as the int passed to computeOperationalAlerts. Keys match only the exact text written
     * here, so a new state text needs its own entry before it gets a code.
     */
    private static final java.util.Map<String, Integer> RACK_OPER_STATE = new java.util.HashMap<>();
    static {
        RACK_OPER_STATE.put("indeterminate", 0); RACK_OPER_STATE.put("unassociated", 1);
        RACK_OPER_STATE.put("ok", 10); RACK_OPER_STATE.put("discovery", 11);
        RACK_OPER_STATE.put("config", 12); RACK_OPER_STATE.put("unconfig", 13);
        RACK_OPER_STATE.put("power-off", 14); RACK_OPER_STATE.put("restart", 15);
        RACK_OPER_STATE.put("maintenance", 20); RACK_OPER_STATE.put("test", 21);
        RACK_OPER_STATE.put("compute-mismatch", 29); RACK_OPER_STATE.put("compute-failed", 30);
        RACK_OPER_STATE.put("degraded", 31); RACK_OPER_STATE.put("discovery-failed", 32);
        RACK_OPER_STATE.put("config-failure", 33); RACK_OPER_STATE.put("unconfig-failed", 34);
        RACK_OPER_STATE.put("test-failed", 35); RACK_OPER_STATE.put("maintenance-failed", 36);
        RACK_OPER_STATE.put("removed", 40); RACK_OPER_STATE.put("disabled", 41);
        RACK_OPER_STATE.put("inaccessible", 50); RACK_OPER_STATE.put("thermal-problem", 60);
        RACK_OPER_STATE.put("power-problem", 61); RACK_OPER_STATE.put("voltage-problem", 62);
        RACK_OPER_STATE.put("inoperable", 63); RACK_OPER_STATE.put("decomissioning", 101);
        RACK_OPER_STATE.put("bios-restore", 201); RACK_OPER_STATE.put("cmos-reset", 202);
        RACK_OPER_STATE.put("diagnostics", 203); RACK_OPER_STATE.put("diagnostics-failed", 204);
        RACK_OPER_STATE.put("pending-reboot", 210); RACK_OPER_STATE.put("pending-reassociation", 211);
        RACK_OPER_STATE.put("svnic-not-present", 212);
    }

    private static final java.util.Map<String, Integer> AVAIL_STATE = new java.util.HashMap<>();
    static {
        AVAIL_STATE.put("unavailable", 0); AVAIL_STATE.put("available", 1);
    }

    /**
     * Codes for the checkPoint attribute, emitted under discoveryCheckpoint.
     */
    private static final java.util.Map<String, Integer> CHECKPOINT_STATE = new java.util.HashMap<>();
    static {
        CHECKPOINT_STATE.put("unknown", 0); CHECKPOINT_STATE.put("removing", 1);
        CHECKPOINT_STATE.put("shallow-checkpoint", 2); CHECKPOINT_STATE.put("deep-checkpoint", 3);
        CHECKPOINT_STATE.put("discovered", 4);
    }

    /**
     * Applied to the operQualifierReason attribute, whose mapped code is emitted under the
     * healthLEDOperationalState key.
     */
    private static final java.util.Map<String, Integer> HEALTH_LED_STATE = new java.util.HashMap<>();
    static {
        HEALTH_LED_STATE.put("unknown", 0); HEALTH_LED_STATE.put("on", 1);
        HEALTH_LED_STATE.put("off", 2); HEALTH_LED_STATE.put("blinking", 3);
        HEALTH_LED_STATE.put("eth", 4); HEALTH_LED_STATE.put("fc", 5);
        HEALTH_LED_STATE.put("unsupported", 6);
    }

    /**
     * Codes for the adminPower attribute. The numbers are not consecutive (2–5, 12–16, 30–33), so
     * each entry's code is fixed by its own put call and a new entry needs its number chosen
     * explicitly.
     */
    private static final java.util.Map<String, Integer> RACK_ADMIN_POWER = new java.util.HashMap<>();
    static {
        RACK_ADMIN_POWER.put("cycle-immediate", 2); RACK_ADMIN_POWER.put("cycle-wait", 3);
        RACK_ADMIN_POWER.put("hard-reset-immediate", 4); RACK_ADMIN_POWER.put("hard-reset-wait", 5);
        RACK_ADMIN_POWER.put("cmos-reset-immediate", 12); RACK_ADMIN_POWER.put("bmc-reset-immediate", 13);
        RACK_ADMIN_POWER.put("bmc-reset-wait", 14); RACK_ADMIN_POWER.put("diagnostic-interrupt", 15);
        RACK_ADMIN_POWER.put("kvm-reset", 16); RACK_ADMIN_POWER.put("policy", 30);
        RACK_ADMIN_POWER.put("admin-up", 31); RACK_ADMIN_POWER.put("admin-down", 32);
        RACK_ADMIN_POWER.put("ipmi-reset", 33);
    }

    // Motherboard operState codes
    private static final java.util.Map<String, Integer> MB_OPER_STATE = new java.util.HashMap<>();
    static {
        // Used only for motherboardOperationalState, which reads the same operability attribute as
        // operabilityState but encodes it with this table instead of OPER_STATE, so one text can
        // yield two different codes in a rack's output.
        MB_OPER_STATE.put("unknown", 0); MB_OPER_STATE.put("operable", 1);
        MB_OPER_STATE.put("inoperable", 2); MB_OPER_STATE.put("degraded", 3);
        MB_OPER_STATE.put("powered-off", 4); MB_OPER_STATE.put("power-problem", 5);
        MB_OPER_STATE.put("removed", 6); MB_OPER_STATE.put("voltage-problem", 7);
        MB_OPER_STATE.put("thermal-problem", 8); MB_OPER_STATE.put("performance-problem", 9);
        MB_OPER_STATE.put("accessibility-problem", 10); MB_OPER_STATE.put("identity-unestablishable", 11);
        MB_OPER_STATE.put("bios-post-timeout", 12); MB_OPER_STATE.put("disabled", 13);
        MB_OPER_STATE.put("malformed-fru", 14); MB_OPER_STATE.put("backplane-port-problem", 15);
        MB_OPER_STATE.put("chassis-intrusion", 16); MB_OPER_STATE.put("non-optimal", 17);
        MB_OPER_STATE.put("unsupported-config", 18); MB_OPER_STATE.put("non-optimal-severe", 20);
        MB_OPER_STATE.put("fabric-conn-problem", 51); MB_OPER_STATE.put("fabric-unsupported-conn", 52);
        MB_OPER_STATE.put("config", 81); MB_OPER_STATE.put("equipment-problem", 82);
        MB_OPER_STATE.put("decomissioning", 83); MB_OPER_STATE.put("chassis-limit-exceeded", 84);
        MB_OPER_STATE.put("not-supported", 100); MB_OPER_STATE.put("discovery", 101);
        MB_OPER_STATE.put("discovery-failed", 102); MB_OPER_STATE.put("identify", 103);
        MB_OPER_STATE.put("post-failure", 104); MB_OPER_STATE.put("upgrade-problem", 105);
        MB_OPER_STATE.put("peer-comm-problem", 106); MB_OPER_STATE.put("auto-upgrade", 107);
        MB_OPER_STATE.put("link-activate-blocked", 108);
    }

    /**
     * One threshold scale shared by four attributes: thermal, cmosVoltage, voltage and powerUsage.
     * Changing a code here changes all four output keys at once.
     */
    private static final java.util.Map<String, Integer> PERF_STATE = new java.util.HashMap<>();
    static {
        PERF_STATE.put("unknown", 0); PERF_STATE.put("ok", 1);
        PERF_STATE.put("lower-non-critical", 2); PERF_STATE.put("upper-non-critical", 3);
        PERF_STATE.put("lower-critical", 4); PERF_STATE.put("upper-critical", 5);
        PERF_STATE.put("lower-non-recoverable", 6); PERF_STATE.put("upper-non-recoverable", 7);
    }

    /**
     * Codes for the physicalSecurity attribute.
     */
    private static final java.util.Map<String, Integer> PHYSICAL_SECURITY = new java.util.HashMap<>();
    static {
        PHYSICAL_SECURITY.put("chassis-close", 0); PHYSICAL_SECURITY.put("chassis-open", 1);
    }

    /**
     * Identifier of this collector, returned as a fixed string.
     */
    @Override
    public String name() {
        return "Cisco_UCS_RackServers";
    }

    /**
     * Builds six lookup maps from related classes, then writes every rack's keys into outJson.
     * Only the computeRackUnit fetch and parse sit outside a try block, so a failure there
     * propagates to the caller before anything is written. Failures after that point are contained
     * per side query or per rack.
     */
    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Get class-level rack server list
        String rackXml = client.resolveClassCached("computeRackUnit");
        Document rackDoc = UcsXmlHelper.parse(rackXml);
        List<Element> racks = UcsXmlHelper.getOutConfigs(rackDoc);

        // Also fetch power data from computeMbPowerStats (class-level)
        // Build a DN-prefix→power stats map for joining
        Map<String, Element> powerByPrefix = new HashMap<>();
        // Power stats are optional. If the fetch, the parse or any entry fails, the catch logs at
        // fine level and the map keeps whatever was added before the failure, so affected racks
        // get no powerConsumption, inputCurrent or inputVoltage keys.
        try {
            String powerXml = client.resolveClassCached("computeMbPowerStats");
            Document powerDoc = UcsXmlHelper.parse(powerXml);
            List<Element> powerList = UcsXmlHelper.getOutConfigs(powerDoc);
            for (Element pe : powerList) {
                String pdn = UcsXmlHelper.getDn(pe);
                // Extract rack DN prefix: sys/rack-unit-N from sys/rack-unit-N/mb-power-stats
                String prefix = extractRackPrefix(pdn);
                // Children whose DN holds no "/rack-unit-" segment give an empty prefix and are
                // skipped. Because this uses put, a second power entry for the same rack replaces
                // the first, so the last one in the response wins.
                if (!prefix.isEmpty()) powerByPrefix.put(prefix, pe);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch computeMbPowerStats: " + e.getMessage());
        }

        // Fetch class-level memory array data (memoryArray)
        // Join by DN prefix: sys/rack-unit-N/board/mem-array -> sys/rack-unit-N
        Map<String, Element> memByPrefix = new HashMap<>();
        try {
            String memXml = client.resolveClassCached("memoryArray");
            Document memDoc = UcsXmlHelper.parse(memXml);
            List<Element> memList = UcsXmlHelper.getOutConfigs(memDoc);
            for (Element me : memList) {
                String mdn = UcsXmlHelper.getDn(me);
                String prefix = extractRackPrefix(mdn);
                // Unlike the other element maps, putIfAbsent keeps the first memoryArray seen for
                // each rack. A rack with two arrays reports DIMM counts from only the first one in
                // response order.
                if (!prefix.isEmpty()) memByPrefix.putIfAbsent(prefix, me);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch memoryArray: " + e.getMessage());
        }

        // Fetch class-level chassis temperature data (computeRackUnitMbTempStats)
        // Attributes: frontTemp, rearTemp, ambientTemp
        Map<String, Element> chasTempByPrefix = new HashMap<>();
        try {
            String chasTempXml = client.resolveClassCached("computeRackUnitMbTempStats");
            Document chasTempDoc = UcsXmlHelper.parse(chasTempXml);
            List<Element> chasTempList = UcsXmlHelper.getOutConfigs(chasTempDoc);
            for (Element ct : chasTempList) {
                String ctdn = UcsXmlHelper.getDn(ct);
                String prefix = extractRackPrefix(ctdn);
                // As with power stats, a later entry for the same rack overwrites an earlier one.
                if (!prefix.isEmpty()) chasTempByPrefix.put(prefix, ct);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch computeRackUnitMbTempStats: " + e.getMessage());
        }

        // Fetch mainboard temp stats (computeMbTempStats)
        // Attribute: fmTempSenIo (Board temperature)
        Map<String, Element> mbTempByPrefix = new HashMap<>();
        try {
            String mbTempXml = client.resolveClassCached("computeMbTempStats");
            Document mbTempDoc = UcsXmlHelper.parse(mbTempXml);
            List<Element> mbTempList = UcsXmlHelper.getOutConfigs(mbTempDoc);
            for (Element mt : mbTempList) {
                String mtdn = UcsXmlHelper.getDn(mt);
                String prefix = extractRackPrefix(mtdn);
                if (!prefix.isEmpty()) mbTempByPrefix.put(prefix, mt);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch computeMbTempStats: " + e.getMessage());
        }

        // Fetch NIC counts (adaptorHostEthIf)
        Map<String, Integer> nicsCountByPrefix = new HashMap<>();
        try {
            String nicsXml = client.resolveClassCached("adaptorHostEthIf");
            Document nicsDoc = UcsXmlHelper.parse(nicsXml);
            List<Element> nicsList = UcsXmlHelper.getOutConfigs(nicsDoc);
            for (Element nic : nicsList) {
                String ndn = UcsXmlHelper.getDn(nic);
                String prefix = extractRackPrefix(ndn);
                // Counts rather than stores: merge adds 1 per interface. A rack with host
                // interfaces at "sys/rack-unit-2/adaptor-1/host-eth-1" and
                // "sys/rack-unit-2/adaptor-1/host-eth-2" ends up with 2 under "sys/rack-unit-2",
                // while a rack with none has no entry at all rather than 0.
                if (!prefix.isEmpty()) nicsCountByPrefix.merge(prefix, 1, Integer::sum);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch adaptorHostEthIf: " + e.getMessage());
        }

        // Fetch CPU counts (processorUnit)
        Map<String, Integer> cpuCountByPrefix = new HashMap<>();
        try {
            String cpuXml = client.resolveClassCached("processorUnit");
            Document cpuDoc = UcsXmlHelper.parse(cpuXml);
            List<Element> cpuList = UcsXmlHelper.getOutConfigs(cpuDoc);
            for (Element cpu : cpuList) {
                String cdn = UcsXmlHelper.getDn(cpu);
                String prefix = extractRackPrefix(cdn);
                // Counts processorUnit objects per rack in the same way as NICs. This count is
                // separate from the core totals read from the rack's own attributes below.
                if (!prefix.isEmpty()) cpuCountByPrefix.merge(prefix, 1, Integer::sum);
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch processorUnit: " + e.getMessage());
        }

        // Each rack is handled in its own try block, so an exception on one rack is logged and the
        // loop moves on. Keys already written for that rack before the failure stay in outJson.
        for (Element rack : racks) {
            try {
                String dn = UcsXmlHelper.getDn(rack);
                // A rack without a DN is skipped because the DN is both its output key and the
                // join key for every side map.
                if (dn.isEmpty()) continue;

                // Each state attribute is written as a mapped code string through the inherited
                // mapStateStr. ADMIN_STATE, OPER_STATE, POWER_STATE, ASSOC_STATE, DISCOVERY_STATE
                // and PRESENCE_STATE are not declared in this class; the other tables are the ones
                // above.
                CollectorLineParser.put(outJson, dn, "adminState", mapStateStr(ADMIN_STATE, UcsXmlHelper.attr(rack, "adminState")));
                CollectorLineParser.put(outJson, dn, "adminPowerState", mapStateStr(RACK_ADMIN_POWER, UcsXmlHelper.attr(rack, "adminPower")));
                CollectorLineParser.put(outJson, dn, "operationalState", mapStateStr(RACK_OPER_STATE, UcsXmlHelper.attr(rack, "operState")));
                CollectorLineParser.put(outJson, dn, "operabilityState", mapStateStr(OPER_STATE, UcsXmlHelper.attr(rack, "operability")));
                CollectorLineParser.put(outJson, dn, "powerState", mapStateStr(POWER_STATE, UcsXmlHelper.attr(rack, "operPower")));
                CollectorLineParser.put(outJson, dn, "thermalState", mapStateStr(PERF_STATE, UcsXmlHelper.attr(rack, "thermal")));
                CollectorLineParser.put(outJson, dn, "associationState", mapStateStr(ASSOC_STATE, UcsXmlHelper.attr(rack, "association")));
                CollectorLineParser.put(outJson, dn, "discoveryState", mapStateStr(DISCOVERY_STATE, UcsXmlHelper.attr(rack, "discovery")));
                CollectorLineParser.put(outJson, dn, "presenceState", mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(rack, "presence")));
                CollectorLineParser.put(outJson, dn, "availability", mapStateStr(AVAIL_STATE, UcsXmlHelper.attr(rack, "availability")));
                // connPath and connStatus share CONN_STATE with vethStatus further down, so all
                // three keys use one code scale.
                CollectorLineParser.put(outJson, dn, "connPath", mapStateStr(CONN_STATE, UcsXmlHelper.attr(rack, "connPath")));
                CollectorLineParser.put(outJson, dn, "connStatus", mapStateStr(CONN_STATE, UcsXmlHelper.attr(rack, "connStatus")));
                CollectorLineParser.put(outJson, dn, "managingInst", mapStateStr(MANAGING_INST, UcsXmlHelper.attr(rack, "managingInst")));
                CollectorLineParser.put(outJson, dn, "cmosVoltageState", mapStateStr(PERF_STATE, UcsXmlHelper.attr(rack, "cmosVoltage")));
                CollectorLineParser.put(outJson, dn, "voltageState", mapStateStr(PERF_STATE, UcsXmlHelper.attr(rack, "voltage")));
                CollectorLineParser.put(outJson, dn, "discoveryCheckpoint", mapStateStr(CHECKPOINT_STATE, UcsXmlHelper.attr(rack, "checkPoint")));
                CollectorLineParser.put(outJson, dn, "healthLEDOperationalState", mapStateStr(HEALTH_LED_STATE, UcsXmlHelper.attr(rack, "operQualifierReason")));
                CollectorLineParser.put(outJson, dn, "powerUsage", mapStateStr(PERF_STATE, UcsXmlHelper.attr(rack, "powerUsage")));
                CollectorLineParser.put(outJson, dn, "motherboardOperationalState", mapStateStr(MB_OPER_STATE, UcsXmlHelper.attr(rack, "operability")));
                CollectorLineParser.put(outJson, dn, "physicalSecurityState", mapStateStr(PHYSICAL_SECURITY, UcsXmlHelper.attr(rack, "physicalSecurity")));
                CollectorLineParser.put(outJson, dn, "vEthConnStatus", mapStateStr(CONN_STATE, UcsXmlHelper.attr(rack, "vethStatus")));

                // Alert flags
                int discoveryCode = mapState(DISCOVERY_STATE, UcsXmlHelper.attr(rack, "discovery"));
                // The alert helpers take the int code from mapState rather than the text. The
                // discovery, presence and operState attributes are therefore read and mapped
                // twice: once as text for the state key and once as a number for the alert key.
                CollectorLineParser.put(outJson, dn, "discoveryStatusAlerts", String.valueOf(computeDiscoveryAlerts(discoveryCode)));

                int presenceCode = mapState(PRESENCE_STATE, UcsXmlHelper.attr(rack, "presence"));
                CollectorLineParser.put(outJson, dn, "presenceStateAlerts", String.valueOf(computePresenceAlerts(presenceCode)));

                int operCode = mapState(RACK_OPER_STATE, UcsXmlHelper.attr(rack, "operState"));
                CollectorLineParser.put(outJson, dn, "operationalStateAlerts", String.valueOf(computeOperationalAlerts(operCode)));

                // CPU/Memory from the rack itself
                CollectorLineParser.put(outJson, dn, "CPUCoresTotal", String.valueOf(UcsXmlHelper.attrLong(rack, "numOfCores")));
                // Each of these keys goes through attrLong and String.valueOf, so it is written
                // for every rack that reaches this point. How a missing or non-numeric attribute
                // turns into a number is decided by attrLong.
                CollectorLineParser.put(outJson, dn, "CPUCoresEnabled", String.valueOf(UcsXmlHelper.attrLong(rack, "numOfCoresEnabled")));
                CollectorLineParser.put(outJson, dn, "memTotal", String.valueOf(UcsXmlHelper.attrLong(rack, "totalMemory")));
                CollectorLineParser.put(outJson, dn, "memEffective", String.valueOf(UcsXmlHelper.attrLong(rack, "availableMemory")));
                CollectorLineParser.put(outJson, dn, "memFailed", String.valueOf(UcsXmlHelper.attrLong(rack, "failedMemory")));
                CollectorLineParser.put(outJson, dn, "adaptorsTotal", String.valueOf(UcsXmlHelper.attrLong(rack, "numOfAdaptors")));
                CollectorLineParser.put(outJson, dn, "adaptorsOldFw", String.valueOf(UcsXmlHelper.attrLong(rack, "numOfOldAdaptorFw")));
                CollectorLineParser.put(outJson, dn, "adaptorsUnkFw", String.valueOf(UcsXmlHelper.attrLong(rack, "numOfUnkAdaptorFw")));

                // Power data from computeMbPowerStats (joined by DN prefix)
                Element powerEl = powerByPrefix.get(dn);
                // The join only succeeds when the rack's DN equals the prefix extractRackPrefix
                // built from the child, for example a rack at "sys/rack-unit-4" and a child at
                // "sys/rack-unit-4/..." . When nothing matches, the three power keys are left out
                // rather than written as zero.
                if (powerEl != null) {
                    CollectorLineParser.put(outJson, dn, "powerConsumption", fmt(UcsXmlHelper.attrDouble(powerEl, "consumedPower")));
                    CollectorLineParser.put(outJson, dn, "inputCurrent", fmt(UcsXmlHelper.attrDouble(powerEl, "inputCurrent")));
                    CollectorLineParser.put(outJson, dn, "inputVoltage", fmt(UcsXmlHelper.attrDouble(powerEl, "inputVoltage")));
                }

                // Memory data from memoryArray (joined by DN prefix)
                Element memEl = memByPrefix.get(dn);
                // Missing memoryArray data leaves out only the three DIMM keys. The rack's own
                // memTotal, memEffective and memFailed above are written in either case.
                if (memEl != null) {
                    CollectorLineParser.put(outJson, dn, "DIMMsPopulated", String.valueOf(UcsXmlHelper.attrLong(memEl, "populated")));
                    CollectorLineParser.put(outJson, dn, "DIMMsFailed", String.valueOf(UcsXmlHelper.attrLong(memEl, "numOfFailedDimms")));
                    CollectorLineParser.put(outJson, dn, "DIMMsIgnored", String.valueOf(UcsXmlHelper.attrLong(memEl, "numOfIgnoredDimms")));
                }

                // Chassis temperature data from computeRackUnitMbTempStats (joined by DN prefix)
                Element chasTempEl = chasTempByPrefix.get(dn);
                if (chasTempEl != null) {
                    CollectorLineParser.put(outJson, dn, "chassisTemperatureFront", fmt(UcsXmlHelper.attrDouble(chasTempEl, "frontTemp")));
                    CollectorLineParser.put(outJson, dn, "chassisTemperatureRear", fmt(UcsXmlHelper.attrDouble(chasTempEl, "rearTemp")));
                    CollectorLineParser.put(outJson, dn, "chassisTemperatureAmbient", fmt(UcsXmlHelper.attrDouble(chasTempEl, "ambientTemp")));
                }

                // Mainboard temperature data from computeMbTempStats (joined by DN prefix)
                Element mbTempEl = mbTempByPrefix.get(dn);
                if (mbTempEl != null) {
                    CollectorLineParser.put(outJson, dn, "motherboardTemperature", fmt(UcsXmlHelper.attrDouble(mbTempEl, "fmTempSenIo")));
                }

                // A missing NICsTotal or CPUCount means either that no child object was counted
                // for this rack or that the class query failed; the two cases are not told apart
                // in the output.
                Integer nicsCount = nicsCountByPrefix.get(dn);
                if (nicsCount != null) {
                    CollectorLineParser.put(outJson, dn, "NICsTotal", String.valueOf(nicsCount));
                }

                Integer cpuCount = cpuCountByPrefix.get(dn);
                if (cpuCount != null) {
                    CollectorLineParser.put(outJson, dn, "CPUCount", String.valueOf(cpuCount));
                }

                // The display name falls back in order: usrLbl, then name, then the DN itself. For
                // example, an empty usrLbl with name "rack-a" yields "rack-a", and both empty
                // yields the DN, such as "sys/rack-unit-1".
                String usrLbl = n(UcsXmlHelper.attr(rack, "usrLbl"));
                String rackName = n(UcsXmlHelper.attr(rack, "name"));
                String displayName = usrLbl.isEmpty() ? (rackName.isEmpty() ? dn : rackName) : usrLbl;
                CollectorLineParser.put(outJson, dn, "name", displayName);

                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(rack, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(rack, "serial"));
                // assignedToDn is read once and feeds both the raw DN key and the derived
                // serviceProfileName.
                String assignedToDn = UcsXmlHelper.attr(rack, "assignedToDn");
                CollectorLineParser.put(outJson, dn, "assignedToDn", assignedToDn);
                CollectorLineParser.put(outJson, dn, "serviceProfileName", extractServiceProfileName(assignedToDn));
                CollectorLineParser.put(outJson, dn, "uuid", UcsXmlHelper.attr(rack, "uuid"));

            } catch (Exception e) {
                // Logged at warning level, unlike the fine-level side-query failures, and the
                // message does not include the rack's DN.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Grabs the leaf segment after the last "/" in the assignedToDn,
     * and strips the "ls-" prefix if present.
     * e.g. ".../org-root/org-prod/ls-web-tier-01" → "web-tier-01"
     */
    private static String extractServiceProfileName(String assignedToDn) {
        // Null or empty input gives "", so a rack with no assignment gets an empty
        // serviceProfileName.
        if (assignedToDn == null || assignedToDn.isEmpty()) return "";
        int lastSlash = assignedToDn.lastIndexOf('/');
        // With no slash, the whole string is the leaf; a trailing slash makes the leaf empty. For
        // example, "org-root/ls-db01" gives lastSlash 8 and leaf "ls-db01", which becomes "db01",
        // while "org-root/web" stays "web".
        String leaf = lastSlash >= 0 ? assignedToDn.substring(lastSlash + 1) : assignedToDn;
        return leaf.startsWith("ls-") ? leaf.substring(3) : leaf;
    }

    /**
     * Extract the rack-unit DN prefix from a child DN for joining.
     * e.g. "sys/rack-unit-1/mb-power-stats" → "sys/rack-unit-1"
     */
    private static String extractRackPrefix(String childDn) {
        // Returns "" for any DN that cannot be joined, and every caller in runCollection treats ""
        // as a skip.
        if (childDn == null || childDn.isEmpty()) return "";
        // Find "rack-unit-N" in the DN and truncate after it
        int rackIdx = childDn.indexOf("/rack-unit-");
        // The search needs a slash before "rack-unit-", so a DN that begins with "rack-unit-" and
        // has no leading segment gives "". Only the first occurrence is used.
        if (rackIdx < 0) return "";
        // Searching from rackIdx + 1 skips the slash just found and lands on the slash that ends
        // the rack-unit segment. For "sys/rack-unit-1/board/mem-array", rackIdx is 3 and nextSlash
        // is 15, so the result is "sys/rack-unit-1".
        int nextSlash = childDn.indexOf('/', rackIdx + 1);
        // With no later slash the input already ends at the rack-unit segment, so it is returned
        // unchanged; a rack's own DN therefore maps to itself.
        return nextSlash < 0 ? childDn : childDn.substring(0, nextSlash);
    }
}
