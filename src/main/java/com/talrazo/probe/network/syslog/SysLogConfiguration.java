/*
 * Holds the syslog module's settings as static state: fixed constants such as the base directory
 * and log extension, and mutable settings that start from built-in defaults. The getters expose
 * the current values. reloadConfiguration overwrites them from a Properties object, and any
 * missing or unparsable key keeps the value already in place.
 */
package com.talrazo.probe.network.syslog;

import java.util.Properties;
import java.util.logging.Logger;

public final class SysLogConfiguration {
    private static final Logger LOGGER = Logger.getLogger(SysLogConfiguration.LOGGER_NAME);
    /**
     * The private constructor means the class is only used through its static members.
     */
    private SysLogConfiguration() {}
    public static final int DEFAULT_SYSLOG_PORT = 514;
    /**
     * A comma-separated port list. SysLogController splits it on commas and keeps the entries that
     * parse to 1 through 65535.
     */
    public static String defaultSyslogPorts = "514";
    public static final String BASE_DIRECTORY = "syslogs";
    public static final String LOG_FILE_EXTENSION = ".log";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, which fits in an int before it is widened to long.
     */
    public static final long MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024; // 10MB per file

    public static final String LOGGER_NAME = "SYSLOG";
    public static final String HOUR_FORMAT_PATTERN = "yyyy-MM-dd-HH";
    public static final String UNKNOWN_IP = "unknown";

    /**
     * Filtering is off and both exclusion lists are empty until a reload supplies them.
     */
    private static boolean filteringEnabled = false;
    private static String excludedSeverities = "";
    private static String excludedFacilities = "";

    private static int maxBufferSizePerHost = 1000;
    private static int batchWriteThreshold = 100;
    private static int batchWriteIntervalMs = 5000;
    private static int bufferCleanupIntervalMs = 600000;  // 10 minutes
    private static int bufferInactiveThresholdMs = 600000;  // 10 minutes
    private static int writeRetryDelayMs = 5000;  // 5 seconds
    private static boolean isCleanupEnabled = true;
    /**
     * The long literal 50L keeps the product in long arithmetic, because with int operands 50 *
     * 1024 * 1024 * 1024 would overflow. The value is 53,687,091,200 bytes.
     */
    private static long maxTotalSizeBytes = 50L * 1024 * 1024 * 1024; // total disk usage limit
    /**
     * 10L * 1024^3 = 10,737,418,240 bytes per device subdirectory. It needs the long literal for
     * the same reason.
     */
    private static long maxDeviceSizeBytes = 10L * 1024 * 1024 * 1024; // per-device limit
    /**
     * Read once, when LogFileCleanupManager schedules its timer.
     */
    private static long cleanupIntervalMs = 300000; // 5 min cleanup interval
    private static long closeStaleWritersIntervalMs = 3600000; // 1 h stale writer close interval

    public static String getDefaultPorts() {
        return defaultSyslogPorts;
    }

    public static boolean isFilteringEnabled() {
        return filteringEnabled;
    }

    public static String getExcludedSeverities() {
        return excludedSeverities;
    }

    public static String getExcludedFacilities() {
        return excludedFacilities;
    }

    // Configuration getters
    public static int getMaxBufferSizePerHost() {
        return maxBufferSizePerHost;
    }

    public static int getBatchWriteThreshold() {
        return batchWriteThreshold;
    }

    public static int getBatchWriteIntervalMs() {
        return batchWriteIntervalMs;
    }

    public static int getBufferCleanupIntervalMs() {
        return bufferCleanupIntervalMs;
    }

    public static int getBufferInactiveThresholdMs() {
        return bufferInactiveThresholdMs;
    }

    public static int getWriteRetryDelayMs() {
        return writeRetryDelayMs;
    }
    public static boolean isCleanupEnabled() {
        return isCleanupEnabled;
    }
    public static long getMaxTotalSizeBytes() {
        return maxTotalSizeBytes;
    }
    public static long getMaxDeviceSizeBytes() {
        return maxDeviceSizeBytes;
    }
    public static long getCleanupIntervalMs() {
        return cleanupIntervalMs;
    }
    public static long getCloseStaleWritersIntervalMs() {
        return closeStaleWritersIntervalMs;
    }

    /**
     * A null argument changes nothing. Each key falls back to the field's current value, not the
     * built-in default, so a partial Properties object updates only the keys it contains. Numbers
     * are stored as parsed, without range checks.
     */
    public static void reloadConfiguration(Properties props) {
        if (props == null) {
            LOGGER.warning("Cannot reload configuration: properties is null");
            return;
        }

        try {
            defaultSyslogPorts = props.getProperty("syslog.default.ports", defaultSyslogPorts);
            filteringEnabled = getBooleanProperty(props, "syslog.filtering.enabled", filteringEnabled);
            excludedSeverities = props.getProperty("syslog.excluded.severities", excludedSeverities);
            excludedFacilities = props.getProperty("syslog.excluded.facilities", excludedFacilities);
            maxBufferSizePerHost = getIntProperty(props, "syslog.max.buffer.size.per.host", maxBufferSizePerHost);
            batchWriteThreshold = getIntProperty(props, "syslog.batch.write.threshold", batchWriteThreshold);
            batchWriteIntervalMs = getIntProperty(props, "syslog.batch.write.interval.ms", batchWriteIntervalMs);
            bufferCleanupIntervalMs = getIntProperty(props, "syslog.buffer.cleanup.interval.ms", bufferCleanupIntervalMs);
            bufferInactiveThresholdMs = getIntProperty(props, "syslog.buffer.inactive.threshold.ms", bufferInactiveThresholdMs);
            writeRetryDelayMs = getIntProperty(props, "syslog.write.retry.delay.ms", writeRetryDelayMs);
            isCleanupEnabled = getBooleanProperty(props, "syslog.cleanup.enabled", isCleanupEnabled);
            maxTotalSizeBytes = getLongProperty(props, "syslog.cleanup.max.total.size.bytes", maxTotalSizeBytes);
            maxDeviceSizeBytes = getLongProperty(props, "syslog.cleanup.max.device.size.bytes", maxDeviceSizeBytes);
            cleanupIntervalMs = getLongProperty(props, "syslog.cleanup.interval.ms", cleanupIntervalMs);
            closeStaleWritersIntervalMs = getLongProperty(props, "syslog.close.stale.writers.interval.ms", closeStaleWritersIntervalMs);
            LOGGER.info("Configuration reloaded successfully");
        } catch (Exception e) {
            LOGGER.severe("Error reloading configuration: " + e.getMessage());
        }
    }

    /**
     * Trims whitespace before parsing, so " 250 " reads as 250. A non-numeric value such as "abc"
     * logs a warning and returns the default.
     */
    private static int getIntProperty(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                LOGGER.warning("Invalid integer value for " + key + ": " + value);
            }
        }
        return defaultValue;
    }

    private static long getLongProperty(Properties props, String key, long defaultValue) {
        String value = props.getProperty(key);
        if (value != null) {
            try {
                // Long.valueOf returns a boxed Long that is unboxed to the return type. The
                // fallback rules are the same as in getIntProperty.
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                LOGGER.warning("Invalid integer value for " + key + ": " + value);
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. A present value like
     * "yes" or "1" therefore yields false rather than the default, and only a missing key keeps
     * the default.
     */
    private static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
