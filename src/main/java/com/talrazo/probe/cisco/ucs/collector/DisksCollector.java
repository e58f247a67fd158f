/*
 * Reads every storageLocalDisk record through the client's cached class lookup, parses the XML and
 * walks each returned config element. For each disk it turns the state attributes into integer
 * codes through the lookup tables below, using the base class's mapStateStr. It writes them, along
 * with a display name and raw inventory attributes, into outJson under the disk's dn via
 * CollectorLineParser.put. The tables are filled once in the static block and only read
 * afterwards, so all instances share them. Each disk is handled in its own try block, so one bad
 * element is logged and the rest still run.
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
 * Disks collector.
 *
 * XML classes:
 *   - storageLocalDisk — local disk state, health, capacity
 */
public final class DisksCollector extends AbstractUcsCollector {

    /**
     * Maps the configState attribute text to an integer code; the keys must match the attribute
     * values exactly, including case.
     */
    private static final Map<String, Integer> DISK_CONFIG_STATE = new HashMap<>();
    private static final Map<String, Integer> DISK_STATE        = new HashMap<>();
    private static final Map<String, Integer> DRIVE_STATE       = new HashMap<>();
    private static final Map<String, Integer> LINK_STATE        = new HashMap<>();
    private static final Map<String, Integer> DISK_POWER_STATE  = new HashMap<>();
    private static final Map<String, Integer> DISK_THERMAL_STATE = new HashMap<>();
    private static final Map<String, Integer> OPERABILITY_STATE = new HashMap<>();
    private static final Map<String, Integer> DISK_PRESENCE_STATE = new HashMap<>();

    static {
        DISK_CONFIG_STATE.put("not-applied", 0);
        DISK_CONFIG_STATE.put("applying", 1);
        DISK_CONFIG_STATE.put("applied", 2);
        DISK_CONFIG_STATE.put("apply-failed", 3);
        DISK_CONFIG_STATE.put("orphaned", 4);
        DISK_CONFIG_STATE.put("not-in-use", 5);
        DISK_CONFIG_STATE.put("N/A", 6);
        DISK_CONFIG_STATE.put("unknown", 7);

        DISK_STATE.put("unknown", 0);
        DISK_STATE.put("NA", 1);
        DISK_STATE.put("good", 2);
        DISK_STATE.put("online", 3);
        DISK_STATE.put("global-hot-spare", 4);
        DISK_STATE.put("dedicated-hot-spare", 5);
        DISK_STATE.put("jbod", 6);
        DISK_STATE.put("zeroing", 7);
        DISK_STATE.put("unconfigured-good", 8);
        DISK_STATE.put("disabled-for-removal", 9);
        DISK_STATE.put("offline", 10);
        DISK_STATE.put("rebuilding", 11);
        DISK_STATE.put("copyback", 12);
        DISK_STATE.put("locked-foreign-configuration", 13);
        DISK_STATE.put("predictive-failure", 14);
        DISK_STATE.put("foreign-configuration", 15);
        DISK_STATE.put("unconfigured-bad", 16);
        DISK_STATE.put("bad", 17);
        DISK_STATE.put("failed", 18);

        // Both "online" and "securityCapable" map to 1, so these two attribute values produce the
        // same output code.
        DRIVE_STATE.put("", 0);
        DRIVE_STATE.put("online", 1);
        DRIVE_STATE.put("securityCapable", 1);
        DRIVE_STATE.put("securityEnabled", 2);
        DRIVE_STATE.put("secured", 3);
        DRIVE_STATE.put("locked", 4);
        DRIVE_STATE.put("foreignSecured", 5);

        LINK_STATE.put("unknown", 0);
        LINK_STATE.put("optimal", 1);
        LINK_STATE.put("sub-optimal", 2);
        LINK_STATE.put("misconnect", 3);

        DISK_POWER_STATE.put("unknown", 0);
        DISK_POWER_STATE.put("active", 1);
        DISK_POWER_STATE.put("powersave", 2);
        DISK_POWER_STATE.put("transitioning", 3);
        DISK_POWER_STATE.put("off", 4);
        DISK_POWER_STATE.put("NA", 5);

        DISK_THERMAL_STATE.put("unknown", 0);
        DISK_THERMAL_STATE.put("ok", 1);
        DISK_THERMAL_STATE.put("upper-non-recoverable", 2);
        DISK_THERMAL_STATE.put("upper-critical", 3);
        DISK_THERMAL_STATE.put("upper-non-critical", 4);
        DISK_THERMAL_STATE.put("lower-non-critical", 5);
        DISK_THERMAL_STATE.put("lower-critical", 6);
        DISK_THERMAL_STATE.put("lower-non-recoverable", 7);
        // The codes are not contiguous; "not-supported" uses 100, so consumers cannot treat these
        // values as a dense 0..N range.
        DISK_THERMAL_STATE.put("not-supported", 100);


        // Gaps such as 19, 21–50 and 53–80 are unused, and the codes jump to 51, 81 and 100 for
        // separate groups of states.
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

        // The codes here are grouped by tens (0–1, 10–16, 20–22, 30, 40, 100–105) rather than
        // numbered in sequence.
        DISK_PRESENCE_STATE.put("unknown", 0);
        DISK_PRESENCE_STATE.put("empty", 1);
        DISK_PRESENCE_STATE.put("equipped", 10);
        DISK_PRESENCE_STATE.put("missing", 11);
        DISK_PRESENCE_STATE.put("mismatch", 12);
        DISK_PRESENCE_STATE.put("equipped-not-primary", 13);
        DISK_PRESENCE_STATE.put("equipped-slave", 14);
        DISK_PRESENCE_STATE.put("mismatch-slave", 15);
        DISK_PRESENCE_STATE.put("missing-slave", 16);
        DISK_PRESENCE_STATE.put("equipped-identity-unestablishable", 20);
        DISK_PRESENCE_STATE.put("mismatch-identity-unestablishable", 21);
        DISK_PRESENCE_STATE.put("equipped-with-malformed-fru", 22);
        DISK_PRESENCE_STATE.put("inaccessible", 30);
        DISK_PRESENCE_STATE.put("unauthorized", 40);
        DISK_PRESENCE_STATE.put("not-supported", 100);
        DISK_PRESENCE_STATE.put("equipped-unsupported", 101);
        DISK_PRESENCE_STATE.put("equipped-deprecated", 102);
        // This shares code 102 with "equipped-deprecated", so those two presence values give the
        // same output.
        DISK_PRESENCE_STATE.put("equipped-disc-not-started", 102);
        DISK_PRESENCE_STATE.put("equipped-disc-in-progress", 103);
        DISK_PRESENCE_STATE.put("equipped-disc-error", 104);
        DISK_PRESENCE_STATE.put("equipped-disc-unknown", 105);

    }

    /**
     * This is the identifier this collector reports itself under.
     */
    @Override
    public String name() { return "Cisco_UCS_Disks"; }

    /**
     * One call performs a full pass over all disks and adds one group of keys per disk dn to
     * outJson.
     */
    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        // ── storageLocalDisk ────────────────────────────────────────────────
        String xml  = client.resolveClassCached("storageLocalDisk");
        // The fetch and parse sit outside the per-disk try, so a failure here leaves runCollection
        // through its declared Exception and no disks are written.
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> disks = UcsXmlHelper.getOutConfigs(doc);

        // The elements are processed in the order the helper returns them; a repeated dn writes to
        // the same keys again.
        for (Element disk : disks) {
            // Keys that were already put for a disk before an exception stay in outJson, so a
            // failing disk can leave a partial entry.
            try {
                String dn = UcsXmlHelper.getDn(disk);
                // The dn is the output key for every value below, so an element without one cannot
                // be placed and is skipped.
                if (dn.isEmpty()) continue;

                CollectorLineParser.put(outJson, dn, "configState",
                        mapStateStr(DISK_CONFIG_STATE, UcsXmlHelper.attr(disk, "configState")));
                CollectorLineParser.put(outJson, dn, "diskState",
                        mapStateStr(DISK_STATE, UcsXmlHelper.attr(disk, "diskState")));
                CollectorLineParser.put(outJson, dn, "driveState",
                        mapStateStr(DRIVE_STATE, UcsXmlHelper.attr(disk, "driveState")));
                CollectorLineParser.put(outJson, dn, "linkState",
                        mapStateStr(LINK_STATE, UcsXmlHelper.attr(disk, "linkState")));
                CollectorLineParser.put(outJson, dn, "operability",
                        mapStateStr(OPERABILITY_STATE, UcsXmlHelper.attr(disk, "operability")));
                CollectorLineParser.put(outJson, dn, "powerState",
                        mapStateStr(DISK_POWER_STATE, UcsXmlHelper.attr(disk, "powerState")));
                CollectorLineParser.put(outJson, dn, "presence",
                        mapStateStr(DISK_PRESENCE_STATE, UcsXmlHelper.attr(disk, "presence")));
                // The attribute read is "thermal", but the value is stored under "thermalState".
                CollectorLineParser.put(outJson, dn, "thermalState",
                        mapStateStr(DISK_THERMAL_STATE, UcsXmlHelper.attr(disk, "thermal")));
                // Display name: "Disk 1" instead of raw DN "disk-1"
                String displayName = deriveDiskName(dn);
                // For example, the dn "sys/rack-unit-1/board/storage/disk-3" becomes the name
                // "Disk 3".
                CollectorLineParser.put(outJson, dn, "name",      displayName);

                // The dn is also stored as a value, so consumers can read it without parsing the
                // key.
                CollectorLineParser.put(outJson, dn, "dn",        dn);
                // From here on, the attribute strings are copied as they are, with no table
                // mapping.
                CollectorLineParser.put(outJson, dn, "model",     UcsXmlHelper.attr(disk, "model"));
                CollectorLineParser.put(outJson, dn, "serial",    UcsXmlHelper.attr(disk, "serial"));
                CollectorLineParser.put(outJson, dn, "size",      UcsXmlHelper.attr(disk, "size"));
                CollectorLineParser.put(outJson, dn, "deviceType",UcsXmlHelper.attr(disk, "deviceType"));
                CollectorLineParser.put(outJson, dn, "vendor",    UcsXmlHelper.attr(disk, "vendor"));
            } catch (Exception e) {
                // Only the message is logged, and getMessage can return null, which would log
                // "Exception: null". The loop then moves on to the next disk.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    // ─── Disk name helper ─────────────────────────────────────────────────────

    /**
     * Extract a human-readable disk name from the DN.
     *
     *   "sys/rack-unit-1/.../disk-1"      → "Disk 1"
     *   "sys/rack-unit-1/.../disk-master-1" → "Disk master-1"
     *   anything else                       → last DN segment
     */
    private static String deriveDiskName(String dn) {
        // A null or empty dn is handed back unchanged rather than turned into a name.
        if (dn == null || dn.isEmpty()) return dn;
        // The dn is split on "/" and only its last segment is used.
        String[] parts = dn.split("/");
        String lastPart = parts[parts.length - 1];
        // "disk-" is five characters long, so substring(5) removes exactly that prefix. For
        // example, "disk-master-1" becomes "Disk master-1".
        if (lastPart.startsWith("disk-")) {
            return "Disk " + lastPart.substring(5);
        }
        // A last segment without the "disk-" prefix is returned exactly as it is, with no capital
        // letter or spacing added.
        return lastPart;
    }
}
