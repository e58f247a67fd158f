/*
 * Turns each fault instance returned by the UCS manager into one entity in the output JSON, keyed
 * by the fault id, with severity codes, an acknowledgement flag, an occurrence count, ages and
 * descriptive fields. Ages are measured against the manager's topSystem currentTime when it can be
 * read and parsed, and otherwise against the local clock, so both age fields in one run share a
 * single reference time. Timestamps are read as UTC by parseUcsmTimestamp, and a zero result from
 * it means unparseable and suppresses the age field. Each fault is handled in its own try block,
 * so a failure drops the rest of that fault's fields but not the other faults.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FaultsCollector extends AbstractUcsCollector {

    private static final int MAX_DESCR_LEN = 80;

    // UCSM uses a fixed format (not ISO 8601 with Z suffix)
    private static final String UCSM_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String UCSM_DATE_FORMAT_SHORT = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public String name() {
        return "Cisco_UCS_Faults";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        // Step 1: Resolve faults (NO CACHE)
        String faultXml = client.resolveClass("faultInst");
        Document faultDoc = UcsXmlHelper.parse(faultXml);
        List<Element> faults = UcsXmlHelper.getOutConfigs(faultDoc);

        // With no faults the method writes nothing and never requests topSystem.
        if (faults.isEmpty()) {
            return;
        }

        // Step 2: Get system current time via topSystem (for time-based metrics)
        long nowMs = System.currentTimeMillis();
        
        // Any failure here is logged at fine level and leaves nowMs at the local clock; a missing
        // or unparseable currentTime (zero from parseUcsmTimestamp) has the same effect.
        try {
            String sysXml = client.resolveClassCached("topSystem");
            Document sysDoc = UcsXmlHelper.parse(sysXml);
            List<Element> sysList = UcsXmlHelper.getOutConfigs(sysDoc);
            if (!sysList.isEmpty()) {
                String currentTime = UcsXmlHelper.attr(sysList.get(0), "currentTime");
                long sysTime = parseUcsmTimestamp(currentTime);
                if (sysTime > 0) {
                    nowMs = sysTime;
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not fetch topSystem for system time, using local time: " + e.getMessage());
        }

        // Step 3: Parse each fault
        for (Element fault : faults) {
            try {
                String faultId = n(UcsXmlHelper.attr(fault, "id"));
                String code = n(UcsXmlHelper.attr(fault, "code"));
                String dn = UcsXmlHelper.getDn(fault);

                // Use id attribute as entity id, falling back to code, then dn
                String entityId = !faultId.isEmpty() ? faultId :
                                   (!code.isEmpty() ? code : dn);
                // A fault is skipped only when id, code and dn are all empty; e.g. an empty id
                // with code "F0283" gives the key "F0283".
                if (entityId.isEmpty()) continue;

                // Severity mappings
                CollectorLineParser.put(outJson, entityId, "severityCurrent",
                        mapStateStr(SEVERITY, UcsXmlHelper.attr(fault, "severity")));
                CollectorLineParser.put(outJson, entityId, "severityHighest",
                        mapStateStr(SEVERITY, UcsXmlHelper.attr(fault, "highestSeverity")));
                CollectorLineParser.put(outJson, entityId, "severityOriginal",
                        mapStateStr(SEVERITY, UcsXmlHelper.attr(fault, "origSeverity")));

                // Acknowledged (boolean)
                String ack = n(UcsXmlHelper.attr(fault, "ack"));
                // Only a case-insensitive "yes" counts as acknowledged; "no", empty or any other
                // value gives "0".
                CollectorLineParser.put(outJson, entityId, "acknowledged",
                        "yes".equalsIgnoreCase(ack) ? "1" : "0");

                // Occurrences (numeric)
                long occurrences = UcsXmlHelper.attrLong(fault, "occur");
                CollectorLineParser.put(outJson, entityId, "occurrences",
                        String.valueOf(occurrences));

                // Created time
                String createdStr = UcsXmlHelper.attr(fault, "created");
                long createdMs = parseUcsmTimestamp(createdStr);
                if (createdMs > 0) {
                    long sincCreation = nowMs - createdMs;
                    // Ages are in milliseconds; a created time later than nowMs, as with clock
                    // skew between the probe and the manager, is clamped to 0 rather than written
                    // as negative.
                    if (sincCreation < 0) sincCreation = 0;
                    CollectorLineParser.put(outJson, entityId, "timeSinceCreation",
                            String.valueOf(sincCreation));
                }

                // Last transition time
                String transStr = UcsXmlHelper.attr(fault, "lastTransition");
                long transMs = parseUcsmTimestamp(transStr);
                if (transMs > 0) {
                    long sinceTransition = nowMs - transMs;
                    if (sinceTransition < 0) sinceTransition = 0;
                    CollectorLineParser.put(outJson, entityId, "timeSinceLastTransition",
                            String.valueOf(sinceTransition));
                }

                // Display name: "code - description"
                String descr = n(UcsXmlHelper.attr(fault, "descr"));
                // Text over 80 characters keeps its first 80 plus "...", 83 in all; e.g. code
                // "F0283" with a 120-character descr gives "F0283 - " then 80 characters then
                // "...". With an empty code only the description is used.
                String truncDescr = descr.length() > MAX_DESCR_LEN ?
                        descr.substring(0, MAX_DESCR_LEN) + "..." : descr;
                String displayName = code.isEmpty() ? truncDescr : code + " - " + truncDescr;
                CollectorLineParser.put(outJson, entityId, "name", displayName);
                CollectorLineParser.put(outJson, entityId, "dn", dn);
                CollectorLineParser.put(outJson, entityId, "cause",
                        UcsXmlHelper.attr(fault, "cause"));
                CollectorLineParser.put(outJson, entityId, "type",
                        UcsXmlHelper.attr(fault, "type"));

            } catch (Exception e) {
                // Fields already put for this entity before the exception stay in outJson.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Parse UCSM timestamp format to epoch millis, interpreted as UTC.
     * UCSM uses: yyyy-MM-ddTHH:mm:ss[.SSS] (no Z, no timezone)
     */
    private static long parseUcsmTimestamp(String timestamp) {
        // Zero doubles as the failure value, and callers only use results above zero.
        if (timestamp == null || timestamp.isEmpty()) {
            return 0;
        }

        // Try with milliseconds first
        try {
            // The millisecond pattern is tried first because the short pattern would also accept
            // text that carries milliseconds: parse stops after the seconds and ignores what
            // follows, so the fraction would be lost. Text without milliseconds fails here on the
            // missing '.' and falls through.
            SimpleDateFormat sdf = new SimpleDateFormat(UCSM_DATE_FORMAT);
            // Each call builds its own SimpleDateFormat, which is not thread-safe, so no formatter
            // is shared; UTC makes the zone-less text read as UTC instead of in the JVM default
            // zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(timestamp);
            return d.getTime();
        } catch (Exception e1) {
            // Try without milliseconds
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(UCSM_DATE_FORMAT_SHORT);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(timestamp);
                return d.getTime();
            } catch (Exception e2) {
                // Text matching neither pattern gives 0, so the caller leaves out that age field.
                return 0;
            }
        }
    }
}
