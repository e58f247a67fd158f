/*
 * Builds per-volume snapshot-schedule and snapshot-age values. runCollection first lists volume
 * names from volume-list-info and switches to the paged volume-get-iter walk when that reply
 * reports failure. It then issues snapshot-get-schedule and snapshot-list-info for each name,
 * passing each raw reply to RawResponseWriter before parsing it. The schedule gives an allowed age
 * and the snapshot list gives the oldest and newest ages; comparing the two yields a too-old flag.
 * All values for a volume are keyed by its name, and each volume runs in its own try so one
 * failure does not stop the others.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Two-step discovery + per-volume detail.
 *
 * <p>Step 1: {@code volume-list-info}. When the response carries {@code status="failed"}, we fall
 * back to the {@code volume-get-iter} paginator and keep only named, online volumes.</p>
 *
 * <p>Step 2: per-volume fetches of:
 * <ul>
 *   <li>{@code snapshot-get-schedule} → compute {@code max_snapshot_age} seconds
 *       ({@code weeks*604800}, else {@code days*86400}, else {@code hours*3600}).</li>
 *   <li>{@code snapshot-list-info} → walk every snapshot to track {@code oldest_snapshot_age} and
 *       {@code newest_snapshot_age} (both epoch-now minus {@code access-time}). Derived
 *       {@code snapshot_too_old = 1 if oldest > max else 0}.</li>
 * </ul>
 * </p>
 */
public final class SnapshotSchedulerCollector extends AbstractPaginatingCollector {

    /**
     * Collector name and the inherited maxPages setting, set to 200 here for the volume-get-iter
     * walk.
     */
    @Override public String name() { return "NetAppSnapshotScheduler"; }
    @Override protected int maxPages() { return 200; }

    /**
     * Fallback source of volume names, gathered across all pages of volume-get-iter. A volume is
     * kept only with a non-empty name and a state of online in any letter case, and a missing id
     * or state section counts as empty and drops it. The callback fills the list, which is
     * returned once paging ends.
     */
    private List<String> collectVolumeNamesFromGetIter(ZapiClient client) throws Exception {
        List<String> names = new ArrayList<>();
        iteratePages(client, "volume-get-iter", attrsList -> {
            for (Element volAttr : ZapiXmlHelper.getChildren(attrsList, "volume-attributes")) {
                Element idAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-id-attributes");
                Element stateAttr = ZapiXmlHelper.getFirstChild(volAttr, "volume-state-attributes");
                String name = idAttr != null ? ZapiXmlHelper.getChildText(idAttr, "name") : "";
                String state = stateAttr != null ? ZapiXmlHelper.getChildText(stateAttr, "state") : "";
                if (!name.isEmpty() && "online".equalsIgnoreCase(state)) {
                    names.add(name);
                }
            }
        });
        return names;
    }

    /**
     * Lenient parse: null, empty or non-numeric text gives def, and surrounding whitespace is
     * trimmed, so ' 3 ' gives 3 and 'n/a' gives def.
     */
    private static long parseLong(String s, long def) {
        if (s == null || s.isEmpty()) return def;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // One current time in epoch seconds, shared by the age calculation of every volume in this
        // run.
        long currentEpoch = System.currentTimeMillis() / 1000L;

        String volXml = client.invoke("volume-list-info", Map.of());
        RawResponseWriter.write("NetAppSnapshotScheduler", "volume-list-info", volXml);
        Document volDoc = ZapiXmlHelper.parse(volXml);
        // Uses the results child when present and otherwise treats the document root as the
        // results element, so the status check below works with either reply shape.
        Element results = ZapiXmlHelper.getFirstChild(volDoc.getDocumentElement(), "results");
        if (results == null) results = volDoc.getDocumentElement();

        List<String> volumeNames = new ArrayList<>();
        // Case-insensitive, and only an explicit failed status triggers the volume-get-iter
        // fallback; the online filter applies only on that path.
        if ("failed".equalsIgnoreCase(results.getAttribute("status"))) {
            volumeNames.addAll(collectVolumeNamesFromGetIter(client));
        } else {
            // Looks under results first and then along the results and volumes path from the root;
            // with no volumes element the list stays empty and no per-volume calls are made.
            Element volumes = ZapiXmlHelper.getFirstChild(results, "volumes");
            if (volumes == null) {
                volumes = ZapiXmlHelper.path(volDoc.getDocumentElement(), "results", "volumes");
            }
            if (volumes != null) {
                for (Element volInfo : ZapiXmlHelper.getChildren(volumes, "volume-info")) {
                    String name = ZapiXmlHelper.getChildText(volInfo, "name");
                    // Volumes without a name are skipped, because the name is both the argument of
                    // the per-volume calls and the output key.
                    if (!name.isEmpty()) volumeNames.add(name);
                }
            }
        }

        // Each volume costs two calls, and every put comes after both of them, so an exception in
        // either call leaves no output for that volume.
        for (String volumeName : volumeNames) {
            try {
                // ------ schedule ------
                long maxSnapshotAge = 0L;
                String schedXml = client.invoke("snapshot-get-schedule", Map.of("volume", volumeName));
                RawResponseWriter.write("NetAppSnapshotScheduler", "snapshot-get-schedule", schedXml);
                Document schedDoc = ZapiXmlHelper.parse(schedXml);
                Element root = schedDoc.getDocumentElement();

                String weeks = ZapiXmlHelper.getChildText(root, "weeks");
                String days = ZapiXmlHelper.getChildText(root, "days");
                String hours = ZapiXmlHelper.getChildText(root, "hours");
                String whichHours = ZapiXmlHelper.getChildText(root, "which-hours");

                // The first non-zero field wins, in the order weeks, days, hours: weeks 0 and days
                // 3 give 3*86400 = 259200, while all zero or unparsable leaves 0.
                if (parseLong(weeks, 0L) != 0L) maxSnapshotAge = parseLong(weeks, 0L) * 604800L;
                else if (parseLong(days, 0L) != 0L) maxSnapshotAge = parseLong(days, 0L) * 86400L;
                else if (parseLong(hours, 0L) != 0L) maxSnapshotAge = parseLong(hours, 0L) * 3600L;

                // ------ snapshots ------
                Long oldestSnapshotAge = null;
                // Both ages stay null when no snapshot-info elements are found, and they are then
                // written as empty values.
                Long newestSnapshotAge = null;
                String snapXml = client.invoke("snapshot-list-info", Map.of("volume", volumeName));
                RawResponseWriter.write("NetAppSnapshotScheduler", "snapshot-list-info", snapXml);
                Document snapDoc = ZapiXmlHelper.parse(snapXml);
                // Looks for snapshots directly under the root first, then under results.
                Element snapshots = ZapiXmlHelper.getFirstChild(snapDoc.getDocumentElement(), "snapshots");
                if (snapshots == null) {
                    snapshots = ZapiXmlHelper.path(snapDoc.getDocumentElement(), "results", "snapshots");
                }
                if (snapshots != null) {
                    for (Element snap : ZapiXmlHelper.getChildren(snapshots, "snapshot-info")) {
                        // A missing or non-numeric access-time parses as 0, so that snapshot's age
                        // equals currentEpoch and it becomes the oldest.
                        long accessTime = parseLong(ZapiXmlHelper.getChildText(snap, "access-time"), 0L);
                        long snapshotAge = currentEpoch - accessTime;
                        // The largest age marks the oldest snapshot and the smallest the newest;
                        // with a single snapshot both get the same value.
                        if (oldestSnapshotAge == null || snapshotAge > oldestSnapshotAge) oldestSnapshotAge = snapshotAge;
                        if (newestSnapshotAge == null || snapshotAge < newestSnapshotAge) newestSnapshotAge = snapshotAge;
                    }
                }

                CollectorLineParser.put(outJson, volumeName, "max_snapshot_age",
                        String.valueOf(maxSnapshotAge));
                // Hours as a double, so 259200 seconds gives 72.0.
                CollectorLineParser.put(outJson, volumeName, "max_snapshot_age_hours",
                        String.valueOf((double) maxSnapshotAge / 3600.0));
                CollectorLineParser.put(outJson, volumeName, "newest_snapshot_age",
                        newestSnapshotAge != null ? String.valueOf(newestSnapshotAge) : "");
                CollectorLineParser.put(outJson, volumeName, "newest_snapshot_hours",
                        newestSnapshotAge != null ? String.valueOf((double) newestSnapshotAge / 3600.0) : "");
                CollectorLineParser.put(outJson, volumeName, "oldest_snapshot_age",
                        oldestSnapshotAge != null ? String.valueOf(oldestSnapshotAge) : "");
                CollectorLineParser.put(outJson, volumeName, "oldest_snapshot_hours",
                        oldestSnapshotAge != null ? String.valueOf((double) oldestSnapshotAge / 3600.0) : "");
                // The flag is 1 only when at least one snapshot exists and the allowed age is
                // non-zero. An oldest age of 300000 against a max of 259200 gives 1, while a max
                // of 0 always gives 0.
                int snapshotTooOld = (oldestSnapshotAge != null && maxSnapshotAge > 0
                        && oldestSnapshotAge > maxSnapshotAge) ? 1 : 0;
                CollectorLineParser.put(outJson, volumeName, "snapshot_too_old",
                        String.valueOf(snapshotTooOld));

                // Joins the raw weeks, days and hours text without parsing, for example Weeks:0 /
                // Days:2 / Hours:6.
                String scheduleStr = "Weeks:" + weeks + " / Days:" + days + " / Hours:" + hours;
                CollectorLineParser.put(outJson, volumeName, "auto.volume.snapshot_schedule", scheduleStr);
                CollectorLineParser.put(outJson, volumeName, "auto.volume.hourly_snapshot_schedule",
                        whichHours != null ? whichHours : "");
            } catch (Exception e) {
                // Logs the message and moves on to the next volume name.
                LOG.warning("Snapshot schedule entry: " + e.getMessage());
            }
        }
    }
}
