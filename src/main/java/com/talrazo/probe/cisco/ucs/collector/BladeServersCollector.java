/*
 * Gathers blade-server inventory from a UCS XML client and writes it, keyed by each blade's DN,
 * into a JSON object. runCollection first fetches the computeBlade elements. It then fetches five
 * child classes (power stats, memory arrays, motherboard temperatures, host Ethernet interfaces
 * and processor units) and indexes each by the blade prefix that extractBladePrefix cuts from the
 * child's own DN. Finally it walks the blades, turning text attributes into numeric codes through
 * the static tables here and inherited ones, copying counters, joining child data whose prefix
 * equals the blade DN, and deriving a display name and a service profile name. A failed child
 * fetch only drops that child's keys, while a failed blade fetch ends the run with an exception.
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
 * Blade Servers — blade inventory and basic stats.
 */
public final class BladeServersCollector extends AbstractUcsCollector {

    // Specific state maps for Blade
    private static final Map<String, Integer> CONN_STATE = new HashMap<>();
    /**
     * Text-to-code table for the managing instance; it lists only the two fabric names "A" and
     * "B".
     */
    private static final Map<String, Integer> MANAGING_INST = new HashMap<>();
    private static final Map<String, Integer> BLADE_OPER_STATE = new HashMap<>();
    private static final Map<String, Integer> AVAIL_STATE = new HashMap<>();
    private static final Map<String, Integer> CHECKPOINT_STATE = new HashMap<>();
    private static final Map<String, Integer> HEALTH_LED_STATE = new HashMap<>();
    private static final Map<String, Integer> BLADE_ADMIN_POWER = new HashMap<>();

    static {
        // The pair "A,B" has its own code, separate from the single fabrics "A" and "B". This one
        // table serves both the connPath and connStatus attributes.
        CONN_STATE.put("A,B", 0); CONN_STATE.put("A", 1); CONN_STATE.put("B", 2); CONN_STATE.put("", 3);
        MANAGING_INST.put("A", 1); MANAGING_INST.put("B", 2);
        
        // Operational state codes fall in bands: 0–1, 10–15, 20–21, 29–36, 40–41, 50, 60–63, 101
        // and 201–212. No entries sit in the gaps between bands.
        BLADE_OPER_STATE.put("indeterminate", 0); BLADE_OPER_STATE.put("unassociated", 1);
        BLADE_OPER_STATE.put("ok", 10); BLADE_OPER_STATE.put("discovery", 11);
        BLADE_OPER_STATE.put("config", 12); BLADE_OPER_STATE.put("unconfig", 13);
        BLADE_OPER_STATE.put("power-off", 14); BLADE_OPER_STATE.put("restart", 15);
        BLADE_OPER_STATE.put("maintenance", 20); BLADE_OPER_STATE.put("test", 21);
        BLADE_OPER_STATE.put("compute-mismatch", 29); BLADE_OPER_STATE.put("compute-failed", 30);
        BLADE_OPER_STATE.put("degraded", 31); BLADE_OPER_STATE.put("discovery-failed", 32);
        BLADE_OPER_STATE.put("config-failure", 33); BLADE_OPER_STATE.put("unconfig-failed", 34);
        BLADE_OPER_STATE.put("test-failed", 35); BLADE_OPER_STATE.put("maintenance-failed", 36);
        BLADE_OPER_STATE.put("removed", 40); BLADE_OPER_STATE.put("disabled", 41);
        BLADE_OPER_STATE.put("inaccessible", 50); BLADE_OPER_STATE.put("thermal-problem", 60);
        BLADE_OPER_STATE.put("power-problem", 61); BLADE_OPER_STATE.put("voltage-problem", 62);
        // Keys are stored exactly as spelled here, including "decomissioning".
        BLADE_OPER_STATE.put("inoperable", 63); BLADE_OPER_STATE.put("decomissioning", 101);
        BLADE_OPER_STATE.put("bios-restore", 201); BLADE_OPER_STATE.put("cmos-reset", 202);
        BLADE_OPER_STATE.put("diagnostics", 203); BLADE_OPER_STATE.put("diagnostics-failed", 204);
        BLADE_OPER_STATE.put("pending-reboot", 210); BLADE_OPER_STATE.put("pending-reassociation", 211);
        BLADE_OPER_STATE.put("svnic-not-present", 212);

        // Availability is a two-value table: unavailable is 0 and available is 1.
        AVAIL_STATE.put("unavailable", 0); AVAIL_STATE.put("available", 1);
        // Discovery checkpoint codes run 0–4 with no gaps.
        CHECKPOINT_STATE.put("unknown", 0); CHECKPOINT_STATE.put("removing", 1);
        CHECKPOINT_STATE.put("shallow-checkpoint", 2); CHECKPOINT_STATE.put("deep-checkpoint", 3);
        CHECKPOINT_STATE.put("discovered", 4);
        // Health LED codes run 0–6. Further down they are applied to the blade's
        // operQualifierReason attribute.
        HEALTH_LED_STATE.put("unknown", 0); HEALTH_LED_STATE.put("on", 1);
        HEALTH_LED_STATE.put("off", 2); HEALTH_LED_STATE.put("blinking", 3);
        HEALTH_LED_STATE.put("eth", 4); HEALTH_LED_STATE.put("fc", 5);
        HEALTH_LED_STATE.put("unsupported", 6);

        // Admin power codes start at 2 and skip 6–11 and 17–29.
        BLADE_ADMIN_POWER.put("cycle-immediate", 2); BLADE_ADMIN_POWER.put("cycle-wait", 3);
        BLADE_ADMIN_POWER.put("hard-reset-immediate", 4); BLADE_ADMIN_POWER.put("hard-reset-wait", 5);
        BLADE_ADMIN_POWER.put("cmos-reset-immediate", 12); BLADE_ADMIN_POWER.put("bmc-reset-immediate", 13);
        BLADE_ADMIN_POWER.put("bmc-reset-wait", 14); BLADE_ADMIN_POWER.put("diagnostic-interrupt", 15);
        BLADE_ADMIN_POWER.put("kvm-reset", 16); BLADE_ADMIN_POWER.put("policy", 30);
        BLADE_ADMIN_POWER.put("admin-up", 31); BLADE_ADMIN_POWER.put("admin-down", 32);
        BLADE_ADMIN_POWER.put("ipmi-reset", 33);
    }

    @Override
    public String name() {
        // Fixed identifier for this collector, used as its name.
        return "Cisco_UCS_BladeServers";
    }

    /**
     * Fetch order matters: all child maps must be filled before the blade loop, because each blade
     * only looks its children up by DN and never fetches them itself.
     */
    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        // ── 1. computeBlade — main blade inventory ────────────────────────────
        String bladeXml = client.resolveClassCached("computeBlade");
        // This parse and the computeBlade fetch sit outside any try, so a failure here propagates
        // out of runCollection and no blade is written.
        Document bladeDoc = UcsXmlHelper.parse(bladeXml);
        List<Element> blades = UcsXmlHelper.getOutConfigs(bladeDoc);

        // ── 2. computeMbPowerStats — child power stats ────────────────────────
        Map<String, Element> powerByPrefix = new HashMap<>();
        // Each child class is fetched in its own try. A missing or unparsable class only leaves
        // its map empty, so later lookups return null and those keys are skipped for every blade.
        try {
            String powerXml = client.resolveClassCached("computeMbPowerStats");
            Document powerDoc = UcsXmlHelper.parse(powerXml);
            List<Element> powerList = UcsXmlHelper.getOutConfigs(powerDoc);
            for (Element pe : powerList) {
                String pdn = UcsXmlHelper.getDn(pe);
                // Example: a child DN "sys/chassis-1/blade-3/x/y" yields the key
                // "sys/chassis-1/blade-3". A DN with no blade segment yields "" and is dropped by
                // the next line.
                String prefix = extractBladePrefix(pdn);
                // put replaces earlier entries, so if several power stats share a blade prefix,
                // the last one in the response wins.
                if (!prefix.isEmpty()) powerByPrefix.put(prefix, pe);
            }
        } catch (Exception e) { LOG.fine("Could not fetch computeMbPowerStats: " + e.getMessage()); }

        // ── 3. memoryArray — DIMM info ────────────────────────────────────────
        Map<String, Element> memByPrefix = new HashMap<>();
        try {
            String memXml = client.resolveClassCached("memoryArray");
            Document memDoc = UcsXmlHelper.parse(memXml);
            List<Element> memList = UcsXmlHelper.getOutConfigs(memDoc);
            for (Element me : memList) {
                String mdn = UcsXmlHelper.getDn(me);
                String prefix = extractBladePrefix(mdn);
                // putIfAbsent keeps the first memory array seen per blade, unlike the power and
                // temperature maps, where the last one wins.
                if (!prefix.isEmpty()) memByPrefix.putIfAbsent(prefix, me);
            }
        } catch (Exception e) { LOG.fine("Could not fetch memoryArray: " + e.getMessage()); }

        // ── 4. computeMbTempStats — motherboard temperature ───────────────────
        Map<String, Element> mbTempByPrefix = new HashMap<>();
        try {
            String mbTempXml = client.resolveClassCached("computeMbTempStats");
            Document mbTempDoc = UcsXmlHelper.parse(mbTempXml);
            List<Element> mbTempList = UcsXmlHelper.getOutConfigs(mbTempDoc);
            for (Element mt : mbTempList) {
                String mtdn = UcsXmlHelper.getDn(mt);
                String prefix = extractBladePrefix(mtdn);
                // As with power stats, the last temperature element per blade prefix replaces any
                // earlier one.
                if (!prefix.isEmpty()) mbTempByPrefix.put(prefix, mt);
            }
        } catch (Exception e) { LOG.fine("Could not fetch computeMbTempStats: " + e.getMessage()); }

        // ── 5. adaptorHostEthIf — NIC count ───────────────────────────────────
        Map<String, Integer> nicsCountByPrefix = new HashMap<>();
        try {
            String nicsXml = client.resolveClassCached("adaptorHostEthIf");
            Document nicsDoc = UcsXmlHelper.parse(nicsXml);
            for (Element nic : UcsXmlHelper.getOutConfigs(nicsDoc)) {
                String ndn = UcsXmlHelper.getDn(nic);
                String prefix = extractBladePrefix(ndn);
                // merge counts interfaces per blade: three interface DNs under
                // "sys/chassis-1/blade-3" leave that key at 3.
                if (!prefix.isEmpty()) nicsCountByPrefix.merge(prefix, 1, Integer::sum);
            }
        } catch (Exception e) { LOG.fine("Could not fetch adaptorHostEthIf: " + e.getMessage()); }

        // ── 6. processorUnit — CPU count ──────────────────────────────────────
        Map<String, Integer> cpuCountByPrefix = new HashMap<>();
        try {
            String cpuXml = client.resolveClassCached("processorUnit");
            Document cpuDoc = UcsXmlHelper.parse(cpuXml);
            for (Element cpu : UcsXmlHelper.getOutConfigs(cpuDoc)) {
                String cdn = UcsXmlHelper.getDn(cpu);
                String prefix = extractBladePrefix(cdn);
                // Processors are counted the same way as NICs, one per element whose DN carries
                // the blade prefix.
                if (!prefix.isEmpty()) cpuCountByPrefix.merge(prefix, 1, Integer::sum);
            }
        } catch (Exception e) { LOG.fine("Could not fetch processorUnit: " + e.getMessage()); }

        // ── Build JSON ────────────────────────────────────────────────────────
        for (Element blade : blades) {
            // The try is per blade, so an exception in one blade is logged and the loop moves to
            // the next. Keys already written for the failing blade stay in outJson.
            try {
                String dn = UcsXmlHelper.getDn(blade);
                // The DN is the JSON key for every value below, so a blade without one cannot be
                // stored and is skipped.
                if (dn.isEmpty()) continue;
                
                // Each state attribute is read as text and turned into a code by its table. The
                // inherited ADMIN_STATE, OPER_STATE, POWER_STATE and similar tables are shared
                // with other collectors.
                CollectorLineParser.put(outJson, dn, "adminState", mapStateStr(ADMIN_STATE, UcsXmlHelper.attr(blade, "adminState")));
                CollectorLineParser.put(outJson, dn, "adminPowerState", mapStateStr(BLADE_ADMIN_POWER, UcsXmlHelper.attr(blade, "adminPower")));
                CollectorLineParser.put(outJson, dn, "operationalState", mapStateStr(BLADE_OPER_STATE, UcsXmlHelper.attr(blade, "operState")));
                CollectorLineParser.put(outJson, dn, "operabilityState", mapStateStr(OPER_STATE, UcsXmlHelper.attr(blade, "operability")));
                CollectorLineParser.put(outJson, dn, "powerState", mapStateStr(POWER_STATE, UcsXmlHelper.attr(blade, "operPower")));
                CollectorLineParser.put(outJson, dn, "thermalState", mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(blade, "thermal")));
                CollectorLineParser.put(outJson, dn, "associationState", mapStateStr(ASSOC_STATE, UcsXmlHelper.attr(blade, "association")));
                CollectorLineParser.put(outJson, dn, "discoveryState", mapStateStr(DISCOVERY_STATE, UcsXmlHelper.attr(blade, "discovery")));
                CollectorLineParser.put(outJson, dn, "presenceState", mapStateStr(PRESENCE_STATE, UcsXmlHelper.attr(blade, "presence")));
                CollectorLineParser.put(outJson, dn, "availability", mapStateStr(AVAIL_STATE, UcsXmlHelper.attr(blade, "availability")));
                CollectorLineParser.put(outJson, dn, "connPath", mapStateStr(CONN_STATE, UcsXmlHelper.attr(blade, "connPath")));
                CollectorLineParser.put(outJson, dn, "connStatus", mapStateStr(CONN_STATE, UcsXmlHelper.attr(blade, "connStatus")));
                CollectorLineParser.put(outJson, dn, "managingInst", mapStateStr(MANAGING_INST, UcsXmlHelper.attr(blade, "managingInst")));
                // The cmosVoltage and voltage attributes are both coded with the same
                // THERMAL_STATE table used for thermal.
                CollectorLineParser.put(outJson, dn, "cmosVoltageState", mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(blade, "cmosVoltage")));
                CollectorLineParser.put(outJson, dn, "voltageState", mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(blade, "voltage")));
                CollectorLineParser.put(outJson, dn, "discoveryCheckpoint", mapStateStr(CHECKPOINT_STATE, UcsXmlHelper.attr(blade, "checkPoint")));
                CollectorLineParser.put(outJson, dn, "healthLEDOperationalState", mapStateStr(HEALTH_LED_STATE, UcsXmlHelper.attr(blade, "operQualifierReason")));
                CollectorLineParser.put(outJson, dn, "powerUsage", mapStateStr(THERMAL_STATE, UcsXmlHelper.attr(blade, "powerUsage")));
                CollectorLineParser.put(outJson, dn, "motherboardOperationalState", mapStateStr(OPER_STATE, UcsXmlHelper.attr(blade, "operability")));
                
                // Alerts json
                int discCode = mapState(DISCOVERY_STATE, UcsXmlHelper.attr(blade, "discovery"));
                // Alerts are computed from the integer code returned by mapState, not from the
                // string form written above, and are stored as a string.
                CollectorLineParser.put(outJson, dn, "discoveryStatusAlerts", String.valueOf(computeDiscoveryAlerts(discCode)));
                int presCode = mapState(PRESENCE_STATE, UcsXmlHelper.attr(blade, "presence"));
                CollectorLineParser.put(outJson, dn, "presenceStateAlerts", String.valueOf(computePresenceAlerts(presCode)));

                // Base metrics from blade
                CollectorLineParser.put(outJson, dn, "CPUCoresTotal", String.valueOf(UcsXmlHelper.attrLong(blade, "numOfCores")));
                // The attrLong results are written as decimal strings, so each counter key is
                // written even when the attribute is missing.
                CollectorLineParser.put(outJson, dn, "CPUCoresEnabled", String.valueOf(UcsXmlHelper.attrLong(blade, "numOfCoresEnabled")));
                CollectorLineParser.put(outJson, dn, "memTotal", String.valueOf(UcsXmlHelper.attrLong(blade, "totalMemory")));
                CollectorLineParser.put(outJson, dn, "memEffective", String.valueOf(UcsXmlHelper.attrLong(blade, "availableMemory")));
                CollectorLineParser.put(outJson, dn, "memFailed", String.valueOf(UcsXmlHelper.attrLong(blade, "failedMemory")));
                CollectorLineParser.put(outJson, dn, "adaptorsTotal", String.valueOf(UcsXmlHelper.attrLong(blade, "numOfAdaptors")));
                CollectorLineParser.put(outJson, dn, "adaptorsOldFw", String.valueOf(UcsXmlHelper.attrLong(blade, "numOfOldAdaptorFw")));
                CollectorLineParser.put(outJson, dn, "adaptorsUnkFw", String.valueOf(UcsXmlHelper.attrLong(blade, "numOfUnkAdaptorFw")));

                // From child stats
                Element powerEl = powerByPrefix.get(dn);
                // Power keys are written only when a power-stats element's prefix matched this
                // blade; otherwise the three keys are absent rather than zero.
                if (powerEl != null) {
                    CollectorLineParser.put(outJson, dn, "powerConsumption", fmt(UcsXmlHelper.attrDouble(powerEl, "consumedPower")));
                    CollectorLineParser.put(outJson, dn, "inputCurrent", fmt(UcsXmlHelper.attrDouble(powerEl, "inputCurrent")));
                    CollectorLineParser.put(outJson, dn, "inputVoltage", fmt(UcsXmlHelper.attrDouble(powerEl, "inputVoltage")));
                }

                // Lookups are exact string matches, so a child's prefix must equal the blade DN
                // character for character to be joined.
                Element memEl = memByPrefix.get(dn);
                if (memEl != null) {
                    CollectorLineParser.put(outJson, dn, "DIMMsPopulated", String.valueOf(UcsXmlHelper.attrLong(memEl, "populated")));
                    CollectorLineParser.put(outJson, dn, "DIMMsFailed", String.valueOf(UcsXmlHelper.attrLong(memEl, "numOfFailedDimms")));
                    CollectorLineParser.put(outJson, dn, "DIMMsIgnored", String.valueOf(UcsXmlHelper.attrLong(memEl, "numOfIgnoredDimms")));
                }

                // The motherboard temperature comes from the single attribute fmTempSenIo of the
                // matched element.
                Element mbTempEl = mbTempByPrefix.get(dn);
                if (mbTempEl != null) {
                    CollectorLineParser.put(outJson, dn, "motherboardTemperature", fmt(UcsXmlHelper.attrDouble(mbTempEl, "fmTempSenIo")));
                }

                // A missing count means no interface matched this blade, and NICsTotal is then
                // left out, not written as 0.
                Integer nicsCount = nicsCountByPrefix.get(dn);
                if (nicsCount != null) CollectorLineParser.put(outJson, dn, "NICsTotal", String.valueOf(nicsCount));

                // CPUCount follows the same rule as NICsTotal: it is written only when at least
                // one processor matched.
                Integer cpuCount = cpuCountByPrefix.get(dn);
                if (cpuCount != null) CollectorLineParser.put(outJson, dn, "CPUCount", String.valueOf(cpuCount));

                // Display names & strings
                String usrLbl = n(UcsXmlHelper.attr(blade, "usrLbl"));
                // The slot ID is only needed for the fallback display name when no user label is
                // set.
                String slotId = n(UcsXmlHelper.attr(blade, "slotId"));
                
                // extract Chassis ID from dn for naming scheme "Chassis %s Blade %s"
                String chassisDn = extractChassisPart(dn);
                // Strips every non-digit from the chassis segment, so "chassis-2" becomes "2". A
                // DN with no chassis segment gives an empty ID.
                String chassisId = chassisDn.isEmpty() ? "" : chassisDn.replaceAll("[^0-9]", "");
                
                // A user label takes priority. Otherwise, "sys/chassis-2/blade-3" with slot "3"
                // gives "Chassis 2 Blade 3".
                String displayName = usrLbl.isEmpty() ? ("Chassis " + chassisId + " Blade " + slotId) : usrLbl;
                CollectorLineParser.put(outJson, dn, "name", displayName);
                
                CollectorLineParser.put(outJson, dn, "dn", dn);
                CollectorLineParser.put(outJson, dn, "model", UcsXmlHelper.attr(blade, "model"));
                CollectorLineParser.put(outJson, dn, "serial", UcsXmlHelper.attr(blade, "serial"));

                // serviceProfileName — derived from assignedToDn; empty string when not assigned
                String assignedToDn = UcsXmlHelper.attr(blade, "assignedToDn");
                // The raw assignment DN is stored next to the short profile name derived from it.
                CollectorLineParser.put(outJson, dn, "assignedToDn", assignedToDn);
                CollectorLineParser.put(outJson, dn, "serviceProfileName",
                        extractServiceProfileName(assignedToDn));
                CollectorLineParser.put(outJson, dn, "uuid",
                        UcsXmlHelper.attr(blade, "uuid"));

            } catch (Exception e) { LOG.warning("Exception: " + e.getMessage()); }
        }
    }

    /**
     * Returns the part of a child DN up to and including its "/blade-N" segment,
     * or an empty string when the DN has no blade segment.
     */
    private static String extractBladePrefix(String childDn) {
        // Null and empty DNs return "", which callers treat as "no blade" and skip.
        if (childDn == null || childDn.isEmpty()) return "";
        int bladeIdx = childDn.indexOf("/blade-");
        if (bladeIdx < 0) return "";
        // The search starts one past bladeIdx so it skips the slash that opens "/blade-" and finds
        // the slash that ends the blade segment.
        int nextSlash = childDn.indexOf('/', bladeIdx + 1);
        // A DN that ends in its blade segment, such as "sys/chassis-1/blade-3", is returned whole.
        return nextSlash < 0 ? childDn : childDn.substring(0, nextSlash);
    }

    /**
     * Extracts the service profile name from the {@code assignedToDn}
     * attribute of a {@code computeBlade} element: the last path segment
     * with a leading {@code ls-} stripped.
     *
     * @param assignedToDn the raw {@code assignedToDn} attribute value, or null/empty
     * @return service profile name, or empty string when not assigned
     */
    private static String extractServiceProfileName(String assignedToDn) {
        // Unassigned blades get an empty profile name rather than null, so the JSON value is
        // always a string.
        if (assignedToDn == null || assignedToDn.isEmpty()) return "";
        // Take the last '/'-delimited segment.
        int lastSlash = assignedToDn.lastIndexOf('/');
        // With no slash, the whole value is the leaf. For example, "org-root/ls-sp1" gives the
        // leaf "ls-sp1" and the result "sp1".
        String leaf = (lastSlash >= 0) ? assignedToDn.substring(lastSlash + 1) : assignedToDn;
        // Strip the "ls-" prefix if present.
        return leaf.startsWith("ls-") ? leaf.substring(3) : leaf;
    }

    /**
     * Extracts the chassis part from a blade DN for use in display name construction.
     * E.g. "sys/chassis-2/blade-3" → "chassis-2".
     */
    private static String extractChassisPart(String dn) {
        // A null DN gives "", which the caller turns into an empty chassis ID.
        if (dn == null) return "";
        String[] parts = dn.split("/");
        for (String p : parts) {
            // The first segment starting with "chassis-" is returned. A DN without one falls
            // through to the empty result.
            if (p.startsWith("chassis-")) return p;
        }
        return "";
    }
}
