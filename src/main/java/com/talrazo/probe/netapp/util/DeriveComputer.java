package com.talrazo.probe.netapp.util;

import com.talrazo.probe.netapp.config.DcConfigMetadata;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes derive deltas by comparing current values against previous snapshot.
 * Replaces raw cumulative counter values with rates (delta/second).
 * On first run or after a stale gap, replaces all derive values with "".
 */
public final class DeriveComputer {

    private DeriveComputer() {}

    /**
     * Apply derive deltas to DCDATA and record current raw values into the current snapshot.
     * After calling this, dcData contains rate-per-second values (or "" for failed/missing deltas).
     *
     * @param dcData       the DCDATA JSON (hostname → bucket → entity arrays), modified in-place
     * @param metadata     config metadata for derive key lookup
     * @param prevSnapshot the previous poll's saved state
     * @param currentSnapshot output — filled with current raw values for next poll
     */
    public static void applyDeltas(
            JSONObject dcData,
            DcConfigMetadata metadata,
            DeriveStateStore.PollSnapshot prevSnapshot,
            DeriveStateStore.PollSnapshot currentSnapshot) {

        for (String hostKey : dcData.keySet()) {
            JSONObject hostObj = dcData.optJSONObject(hostKey);
            if (hostObj == null) continue;

            for (String bucket : hostObj.keySet()) {
                JSONArray entities = hostObj.optJSONArray(bucket);
                if (entities == null) continue;

                // Buckets with no derive counters keep their raw values and add nothing to the
                // current snapshot.
                Set<String> deriveCounters = metadata.deriveCountersForBucket(bucket);
                if (deriveCounters.isEmpty()) continue;

                for (int i = 0; i < entities.length(); i++) {
                    JSONObject entity = entities.optJSONObject(i);
                    if (entity == null) continue;

                    String entityId = entity.optString("s247_uid", "");
                    // Without s247_uid there is no snapshot key, so the entity's values stay raw.
                    if (entityId.isEmpty()) continue;

                    processEntity(bucket, entityId, entity, deriveCounters,
                                  prevSnapshot, currentSnapshot);
                }
            }
        }
    }

    private static void processEntity(
            String bucket,
            String entityId,
            JSONObject entity,
            Set<String> deriveCounters,
            DeriveStateStore.PollSnapshot prevSnapshot,
            DeriveStateStore.PollSnapshot currentSnapshot) {

        // Staleness is judged against the current snapshot's timestamp, so that timestamp must be
        // set before this runs.
        boolean isStale = prevSnapshot.isStale(currentSnapshot.getTimestampMs());

        for (String metric : deriveCounters) {
            if (!entity.has(metric)) continue;

            String rawStr = entity.optString(metric, "");
            // Empty or "null" values are left as they are and not recorded, so the next poll finds
            // no baseline and blanks the metric.
            if (rawStr.isEmpty() || "null".equalsIgnoreCase(rawStr)) continue;

            // Parse current value
            double currentValue;
            try {
                currentValue = Double.parseDouble(rawStr.trim());
            } catch (NumberFormatException e) {
                continue; // non-numeric — leave as-is
            }

            // Always store raw value in snapshot for next poll
            currentSnapshot.put(bucket, entityId, metric, currentValue);

            if (isStale) {
                // No usable previous poll — treat as first run
                entity.put(metric, "");
                continue;
            }

            Double previousValue = prevSnapshot.get(bucket, entityId, metric);
            if (previousValue == null) {
                // New entity or first run
                entity.put(metric, "");
                continue;
            }

            // Counter reset
            if (currentValue < previousValue) {
                entity.put(metric, "");
                continue;
            }

            // Compute delta / elapsed_seconds
            double delta = currentValue - previousValue;
            double timeDeltaSec = (currentSnapshot.getTimestampMs() - prevSnapshot.getTimestampMs()) / 1000.0;

            // Equal or reversed timestamps would divide by zero or give a negative rate, so they
            // are blanked.
            if (timeDeltaSec <= 0) {
                entity.put(metric, "");
                continue;
            }

            // Example: previous 1000, current 1600, 60000 ms apart gives 600 / 60 = 10.0 per
            // second.
            double rate = TimeUtil.round2(delta / timeDeltaSec);
            entity.put(metric, NumericUtil.format(rate));
        }
    }
}
