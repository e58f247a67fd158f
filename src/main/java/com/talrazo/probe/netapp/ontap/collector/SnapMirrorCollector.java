/*
 * Turns each snapmirror-info record from the paged snapmirror-get-iter responses into metric and
 * label values keyed by the relationship's destination location. runCollection fixes one current
 * epoch second before paging starts, so every age in a run is measured against the same instant.
 * The page callback then walks each record and writes the shared fields. It then either stops
 * after two state codes or goes on to counters, ages and health. The four static maps turn text
 * states into numeric codes, and text they do not know is written as an empty string. Each record
 * is parsed inside its own try, so a failure stops only the remaining fields of that record.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * {@code snapmirror-get-iter}:
 * <ul>
 *   <li>{@code tries} and the {@code auto.snapmirror.*} labels for every relationship (all types).</li>
 *   <li>The remaining fields depend on {@code relationship-type}:
 *     <ul>
 *       <li>{@code load_sharing} → {@code mirror_state} + {@code relationship_status} only.</li>
 *       <li>anything else → the full set, including the timestamp-based ages.</li>
 *     </ul>
 *   </li>
 * </ul>
 */
public final class SnapMirrorCollector extends AbstractPaginatingCollector {

    /**
     * Keys must match the is-healthy text exactly, since the lookup is case-sensitive; anything
     * other than lowercase false or true becomes an empty value.
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Only one reason text has a code, and the match is exact, including the trailing period and
     * letter case.
     */
    private static final Map<String, String> UNHEALTHY_REASONS_MAP = Map.of(
            "Transfer failed.", "0"
    );
    /**
     * Looked up with the lowercased mirror-state text, so Snapmirrored maps to 1; a state not
     * listed gives an empty value.
     */
    private static final Map<String, String> MIRROR_STATE_MAP = Map.of(
            "uninitialized", "0", "snapmirrored", "1", "broken-off", "2"
    );
    /**
     * Codes 0 through 9 for relationship-status text, also matched after lowercasing; for example
     * quiesced gives 4 and an unlisted status gives an empty value.
     */
    private static final Map<String, String> RELATIONSHIP_STATUS_MAP = Map.ofEntries(
            Map.entry("idle", "0"),
            Map.entry("transferring", "1"),
            Map.entry("checking", "2"),
            Map.entry("quiescing", "3"),
            Map.entry("quiesced", "4"),
            Map.entry("queued", "5"),
            Map.entry("preparing", "6"),
            Map.entry("finalizing", "7"),
            Map.entry("aborting", "8"),
            Map.entry("breaking", "9")
    );

    /**
     * Collector name, plus overrides of the inherited page and record settings, set to 50 and 200
     * here.
     */
    @Override public String name() { return "NetAppSnapMirror"; }
    @Override protected int maxPages()   { return 50; }
    @Override protected int maxRecords() { return 200; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Captured once per run in whole seconds, so every age on every page uses the same now; a
        // timestamp 600 seconds below this value yields an age of 600.
        long currentEpoch = System.currentTimeMillis() / 1000L;

        // The callback receives one page's attributes list at a time, and all of its writes go to
        // the shared outJson.
        iteratePages(client, "snapmirror-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "snapmirror-info")) {
                try {
                    String destLocation = ZapiXmlHelper.getChildText(info, "destination-location");
                    // destination-location is the instance key, with colons replaced by underscores.
                    String wildvalue = destLocation.replace(":", "_");
                    // A record without a destination-location gives an empty key and is skipped
                    // before anything is written for it.
                    if (wildvalue.isEmpty()) continue;

                    // Read once, then used both as a label value and to choose the branch below.
                    String relType = ZapiXmlHelper.getChildText(info, "relationship-type");

                    // tries — same shape for all relationship types.
                    CollectorLineParser.put(outJson, wildvalue, "tries",
                            ZapiXmlHelper.getChildText(info, "tries"));

                    // Label values pass through the inherited n helper, while metric values in
                    // this method are written as read or as map codes.
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.destination_location", n(destLocation));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.destination_volume_node",
                            n(ZapiXmlHelper.getChildText(info, "destination-volume-node")));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.relationship_type", n(relType));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.schedule",
                            n(ZapiXmlHelper.getChildText(info, "schedule")));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.source_volume",
                            n(ZapiXmlHelper.getChildText(info, "source-volume")));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.source_vserver",
                            n(ZapiXmlHelper.getChildText(info, "source-vserver")));
                    CollectorLineParser.put(outJson, wildvalue,
                            "auto.snapmirror.vserver",
                            n(ZapiXmlHelper.getChildText(info, "destination-vserver")));

                    // Exact, case-sensitive comparison: a load_sharing relationship gets only the
                    // two state codes and skips ages, counters and health, while any other type,
                    // including an empty one, takes the full branch.
                    if ("load_sharing".equals(relType)) {
                        CollectorLineParser.put(outJson, wildvalue, "mirror_state",
                                MIRROR_STATE_MAP.getOrDefault(
                                        ZapiXmlHelper.getChildText(info, "mirror-state").toLowerCase(), ""));
                        CollectorLineParser.put(outJson, wildvalue, "relationship_status",
                                RELATIONSHIP_STATUS_MAP.getOrDefault(
                                        ZapiXmlHelper.getChildText(info, "relationship-status").toLowerCase(), ""));
                        // Moves on to the next snapmirror-info element, so none of the fields
                        // below are written for this record.
                        continue;
                    }

                    // ---- non-load_sharing branch ----
                    String newestTs = ZapiXmlHelper.getChildText(info, "newest-snapshot-timestamp");
                    String exportedTs = ZapiXmlHelper.getChildText(info, "exported-snapshot-timestamp");
                    String lastTransferTs = ZapiXmlHelper.getChildText(info, "last-transfer-end-timestamp");

                    // Empty or non-numeric timestamps → null, emitted as an empty value rather than 0.
                    Long newestAge = parseOptionalTimestamp(currentEpoch, newestTs);
                    Long timeSinceExport = parseOptionalTimestamp(currentEpoch, exportedTs);
                    Long timeSinceLastTransfer = parseOptionalTimestamp(currentEpoch, lastTransferTs);

                    CollectorLineParser.put(outJson, wildvalue, "newest_snapshot_age",
                            newestAge != null ? String.valueOf(newestAge) : "");
                    CollectorLineParser.put(outJson, wildvalue, "time_since_export",
                            timeSinceExport != null ? String.valueOf(timeSinceExport) : "");
                    CollectorLineParser.put(outJson, wildvalue, "time_since_last_transfer",
                            timeSinceLastTransfer != null ? String.valueOf(timeSinceLastTransfer) : "");

                    // The break, resync and update counters and lag_time are passed through as raw
                    // text, with no parsing or default value.
                    CollectorLineParser.put(outJson, wildvalue, "break_failed_count",
                            ZapiXmlHelper.getChildText(info, "break-failed-count"));
                    CollectorLineParser.put(outJson, wildvalue, "break_successful_count",
                            ZapiXmlHelper.getChildText(info, "break-successful-count"));
                    CollectorLineParser.put(outJson, wildvalue, "lag_time",
                            ZapiXmlHelper.getChildText(info, "lag-time"));
                    CollectorLineParser.put(outJson, wildvalue, "resync_failed",
                            ZapiXmlHelper.getChildText(info, "resync-failed-count"));
                    CollectorLineParser.put(outJson, wildvalue, "resync_successful",
                            ZapiXmlHelper.getChildText(info, "resync-successful-count"));

                    // Quirk: data_transferred_bytes uses last-transfer-size when non-empty,
                    // else falls back to total-transfer-bytes.
                    String totalTransferBytesStr = ZapiXmlHelper.getChildText(info, "total-transfer-bytes");
                    // Written raw and also reused as the fallback below: with last-transfer-size
                    // empty and total-transfer-bytes 5000, data_transferred_bytes is 5000, while a
                    // last-transfer-size of 120 gives 120.
                    CollectorLineParser.put(outJson, wildvalue, "total_transfer_bytes",
                            totalTransferBytesStr);
                    String lastTransferSize = ZapiXmlHelper.getChildText(info, "last-transfer-size");
                    CollectorLineParser.put(outJson, wildvalue, "data_transferred_bytes",
                            lastTransferSize.isEmpty() ? totalTransferBytesStr : lastTransferSize);

                    CollectorLineParser.put(outJson, wildvalue, "total_transfer_time_secs",
                            ZapiXmlHelper.getChildText(info, "total-transfer-time-secs"));
                    CollectorLineParser.put(outJson, wildvalue, "update_failed",
                            ZapiXmlHelper.getChildText(info, "update-failed-count"));
                    CollectorLineParser.put(outJson, wildvalue, "update_successful",
                            ZapiXmlHelper.getChildText(info, "update-successful-count"));

                    // Exact text match against the boolean map: true gives 1, false gives 0, and
                    // any other text gives an empty value.
                    CollectorLineParser.put(outJson, wildvalue, "is_healthy",
                            BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-healthy"), ""));
                    // unhealthy_reason handling: map "Transfer failed." → "0"; any other value
                    // (including absent) becomes an empty string.
                    String unhealthyReason = ZapiXmlHelper.getChildText(info, "unhealthy-reason");
                    CollectorLineParser.put(outJson, wildvalue, "unhealthy_reason",
                            UNHEALTHY_REASONS_MAP.getOrDefault(unhealthyReason,
                                    unhealthyReason.isEmpty() ? "" : ""));

                    // Both state codes are written in this branch as well, so every relationship
                    // type ends up with mirror_state and relationship_status.
                    CollectorLineParser.put(outJson, wildvalue, "mirror_state",
                            MIRROR_STATE_MAP.getOrDefault(
                                    ZapiXmlHelper.getChildText(info, "mirror-state").toLowerCase(), ""));
                    CollectorLineParser.put(outJson, wildvalue, "relationship_status",
                            RELATIONSHIP_STATUS_MAP.getOrDefault(
                                    ZapiXmlHelper.getChildText(info, "relationship-status").toLowerCase(), ""));
                } catch (Exception e) {
                    // Only the exception message is logged. The loop continues with the next
                    // element, and fields already written for this one stay in outJson.
                    LOG.warning("SnapMirror entry parsing: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the seconds elapsed since ts, or null when ts is null, empty or not a whole number.
     * The text is trimmed first, so ' 1000 ' with currentEpoch 1600 gives 600.
     */
    private static Long parseOptionalTimestamp(long currentEpoch, String ts) {
        if (ts == null || ts.isEmpty()) return null;
        try {
            return currentEpoch - Long.parseLong(ts.trim());
        } catch (NumberFormatException e) {
            // Non-numeric → null, so the caller emits an empty value.
            return null;
        }
    }
}
