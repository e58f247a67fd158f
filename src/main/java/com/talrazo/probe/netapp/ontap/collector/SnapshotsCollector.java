/*
 * Turns each snapshot-info record from the paged snapshot-get-iter responses into size, saving and
 * age values plus three labels, keyed by the snapshot's volume and name. runCollection takes one
 * current epoch second before paging and computes each snapshot's age against it. It then writes
 * the raw fields and hands the age and the two block totals to printSnapshotDerived for byte and
 * hour conversions. The age parse and the parseLong helper both fall back to 0 on non-numeric
 * text. Each record is parsed in its own try, so a failing record only stops its own remaining
 * fields.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * {@code snapshot-get-iter}. Emits TWO sets of metrics per snapshot:
 * <ol>
 *   <li>Top-level metrics: {@code snapshot_age}, {@code access_time}, and the rest of the
 *       fields the parser sets directly.</li>
 *   <li>Derived metrics: {@code blocks_last_snapshot}, {@code bytes_last_snapshot},
 *       {@code cumulative_total_bytes}, {@code snapshot_age_hours}, {@code total_bytes},
 *       written by {@code printSnapshotDerived}.</li>
 * </ol>
 *
 * <p>Name, volume and vserver are emitted as {@code auto.snapshot.*} labels.</p>
 */
public final class SnapshotsCollector extends AbstractPaginatingCollector {

    /**
     * Collector name and inherited paging settings, set to 1000 pages and 200 records.
     */
    @Override public String name() { return "NetAppSnapshots"; }
    @Override protected int maxPages()   { return 1000; }
    @Override protected int maxRecords() { return 200; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // One shared current time, in epoch seconds, for every snapshot age in this run.
        long currentEpoch = System.currentTimeMillis() / 1000L;

        iteratePages(client, "snapshot-get-iter", attrsList -> {
            for (Element snap : ZapiXmlHelper.getChildren(attrsList, "snapshot-info")) {
                try {
                    String name = ZapiXmlHelper.getChildText(snap, "name");
                    String volume = ZapiXmlHelper.getChildText(snap, "volume");
                    String vserver = ZapiXmlHelper.getChildText(snap, "vserver");
                    // Wildvalue is "volume||name" with spaces and colons removed.
                    String wildvalue = (volume + "||" + name).replace(" ", "").replace(":", "");
                    if (wildvalue == null || wildvalue.isEmpty()) continue;

                    // The age is currentEpoch minus access-time, so an access-time 7200 seconds
                    // before now gives 7200; empty or non-numeric text leaves the age at 0.
                    String accessTimeStr = ZapiXmlHelper.getChildText(snap, "access-time");
                    long snapshotAge = 0L;
                    if (!accessTimeStr.isEmpty()) {
                        try {
                            snapshotAge = currentEpoch - Long.parseLong(accessTimeStr);
                        } catch (NumberFormatException ignored) {
                            // leave snapshot_age at 0 for a non-numeric access time.
                        }
                    }

                    // Each is read once, then used both for its raw field and for the derived byte
                    // values.
                    String cumulativeTotalStr = ZapiXmlHelper.getChildText(snap, "cumulative-total");
                    String totalStr = ZapiXmlHelper.getChildText(snap, "total");

                    // snapshot_age + direct pass-throughs.
                    CollectorLineParser.put(outJson, wildvalue, "snapshot_age", String.valueOf(snapshotAge));
                    CollectorLineParser.put(outJson, wildvalue, "access_time", accessTimeStr);
                    CollectorLineParser.put(outJson, wildvalue, "afs_used",
                            ZapiXmlHelper.getChildText(snap, "afs-used"));
                    CollectorLineParser.put(outJson, wildvalue, "compress_savings",
                            ZapiXmlHelper.getChildText(snap, "compress-savings"));
                    CollectorLineParser.put(outJson, wildvalue, "cumulative_percentage_of_total_blocks",
                            ZapiXmlHelper.getChildText(snap, "cumulative-percentage-of-total-blocks"));
                    CollectorLineParser.put(outJson, wildvalue, "cumulative_percentage_of_used_blocks",
                            ZapiXmlHelper.getChildText(snap, "cumulative-percentage-of-used-blocks"));
                    CollectorLineParser.put(outJson, wildvalue, "cumulative_total", cumulativeTotalStr);
                    CollectorLineParser.put(outJson, wildvalue, "dedup_savings",
                            ZapiXmlHelper.getChildText(snap, "dedup-savings"));
                    CollectorLineParser.put(outJson, wildvalue, "percentage_of_total_blocks",
                            ZapiXmlHelper.getChildText(snap, "percentage-of-total-blocks"));
                    CollectorLineParser.put(outJson, wildvalue, "percentage_of_used_blocks",
                            ZapiXmlHelper.getChildText(snap, "percentage-of-used-blocks"));
                    CollectorLineParser.put(outJson, wildvalue, "total", totalStr);

                    // Derived metrics, emitted for every snapshot.
                    printSnapshotDerived(wildvalue, snapshotAge, cumulativeTotalStr, totalStr, outJson);

                    // Auto dimensions.
                    CollectorLineParser.put(outJson, wildvalue, "auto.snapshot.name", name != null ? name : "");
                    // The volume and vserver labels carry the original text with spaces and colons
                    // intact, unlike the key.
                    CollectorLineParser.put(outJson, wildvalue, "auto.snapshot.volume",
                            volume != null ? volume : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.snapshot.vserver",
                            vserver != null ? vserver : "");
                } catch (Exception e) {
                    // Logs the message, and the next snapshot-info element is still processed.
                    LOG.warning("Snapshot entry parsing: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Converts block totals to bytes by multiplying by 1024 and the age to hours, and
     * blocks_last_snapshot is the cumulative total itself. For example, cumulative-total 2048
     * gives 2097152 bytes and an age of 5400 seconds gives 1.5 hours.
     */
    private static void printSnapshotDerived(String wildvalue, long snapshotAge,
                                             String cumulativeTotalStr, String totalStr,
                                             JSONObject outJson) {
        // Empty or unparsable totals become 0, which makes the matching byte values 0 as well.
        long cumulativeTotal = parseLong(cumulativeTotalStr, 0L);
        long total = parseLong(totalStr, 0L);

        long blocksLastSnapshot = cumulativeTotal;
        CollectorLineParser.put(outJson, wildvalue, "blocks_last_snapshot", String.valueOf(blocksLastSnapshot));
        CollectorLineParser.put(outJson, wildvalue, "bytes_last_snapshot",
                String.valueOf(blocksLastSnapshot * 1024L));
        CollectorLineParser.put(outJson, wildvalue, "cumulative_total_bytes",
                String.valueOf(cumulativeTotal * 1024L));
        // Dividing by 60 twice equals dividing by 3600, and the double keeps fractions such as
        // 0.5.
        double snapshotAgeHours = (double) snapshotAge / 60.0 / 60.0;
        CollectorLineParser.put(outJson, wildvalue, "snapshot_age_hours", String.valueOf(snapshotAgeHours));
        CollectorLineParser.put(outJson, wildvalue, "total_bytes", String.valueOf(total * 1024L));
    }

    /**
     * Same lenient rule as the scheduler's helper: null, empty or non-numeric text gives def, and
     * whitespace is trimmed before parsing.
     */
    private static long parseLong(String s, long def) {
        if (s == null || s.isEmpty()) return def;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}
