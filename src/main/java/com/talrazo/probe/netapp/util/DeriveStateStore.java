package com.talrazo.probe.netapp.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe holder for per-poll derive snapshots, keyed by cluster IP.
 * Each snapshot stores raw cumulative counter values from the previous poll cycle,
 * used to compute per-second rates (current - previous) / elapsed_seconds.
 */
public final class DeriveStateStore {

    private static final long STALE_THRESHOLD_MS = 600_000; // 10 minutes

    private final ConcurrentHashMap<String, PollSnapshot> snapshots = new ConcurrentHashMap<>();

    public PollSnapshot getSnapshot(String clusterIp) {
        // The first call for a cluster creates a snapshot with timestamp 0. isStale treats that as
        // stale, so the first poll blanks all derive values.
        return snapshots.computeIfAbsent(clusterIp, k -> new PollSnapshot());
    }

    public void putSnapshot(String clusterIp, PollSnapshot snapshot) {
        // Replaces the whole snapshot for the cluster; entries of the old snapshot are not carried
        // over.
        snapshots.put(clusterIp, snapshot);
    }

    /**
     * Snapshot of raw cumulative derive counter values from one poll cycle.
     * Structure: bucket → entityId → metricName → rawValue
     */
    public static class PollSnapshot {
        private volatile long timestampMs;
        private final ConcurrentHashMap<String, ConcurrentHashMap<String, Map<String, Double>>> data =
            new ConcurrentHashMap<>();

        public long getTimestampMs() {
            return timestampMs;
        }

        public void setTimestampMs(long timestampMs) {
            this.timestampMs = timestampMs;
        }

        public Double get(String bucket, String entityId, String metric) {
            var entities = data.get(bucket);
            if (entities == null) return null;
            var metrics = entities.get(entityId);
            if (metrics == null) return null;
            return metrics.get(metric);
        }

        public void put(String bucket, String entityId, String metric, double value) {
            var entities = data.computeIfAbsent(bucket, k -> new ConcurrentHashMap<>());
            var metrics = entities.computeIfAbsent(entityId, k -> new LinkedHashMap<>());
            metrics.put(metric, value);
        }

        public boolean isStale(long currentTimestampMs) {
            // A gap of more than 600000 ms is stale; a gap of exactly 600000 ms is not.
            return timestampMs == 0 || (currentTimestampMs - timestampMs) > STALE_THRESHOLD_MS;
        }

        /**
         * Remove entities from snapshot that are no longer present in current poll.
         */
        public void pruneCollector(String bucket, Set<String> currentEntityIds) {
            var entities = data.get(bucket);
            if (entities != null) {
                // Drops entities not in the given set; an empty set clears the bucket. A bucket
                // never recorded is left alone.
                entities.keySet().retainAll(currentEntityIds);
            }
        }
    }
}
