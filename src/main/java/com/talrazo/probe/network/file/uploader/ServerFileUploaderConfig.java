/*
 * Holds the file uploader's tuning settings in static fields and refreshes them from a JSON string
 * given to setFileUploaderConfig. That method hands each named section to its own setter. Each
 * setter compares the incoming value with the current one, logs any difference and stores it. For
 * the parallel-upload flags and thread counts, a change also makes FileUploaderConfig reset its
 * schedulers or thread counts. Per-servlet maps hold overrides keyed by servlet URL, and the
 * getters return the override when one is present and the type-wide or global value otherwise.
 */
package com.talrazo.probe.network.file.uploader;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * All state is static, so one set of values is shared by every caller in the process and is
 * replaced in place on each update.
 */
public class ServerFileUploaderConfig {

    // parallelUploadingEnabled
    private static boolean parallelUploadingEnabledGlobally = true;
    /**
     * Per-file-type switches, chosen by FileType: Normal reads the first, any other type reads the
     * second.
     */
    private static boolean normalFileParallelUploadingEnabled = true;
    private static boolean failedFileParallelUploadingEnabled = false;
    /**
     * Override entries only; isParallelUploadingEnabledForServlet(String) returns null for a URL
     * that has no entry, so the caller chooses the fallback.
     */
    private static HashMap<String, Boolean> parallelUploadingEnabledServlets = new HashMap<>();

    // parallelUploadingThreadCount
    private static int normalFileParallelThreadCount = 5;
    private static int failedFileParallelThreadCount = 3;
    /**
     * Like the map above, a missing URL yields null from getServletParallelThreadCount rather than
     * a default count.
     */
    private static HashMap<String, Integer> servletParallelThreadCount = new HashMap<>();

    // throttleThreshold
    private static int throttleThreshold = 100;
    /**
     * URLs without an entry fall back to throttleThreshold in getServletThrottleThreshold.
     */
    private static HashMap<String, Integer> servletThrottleThreshold = new HashMap<>();

    // throttleDuration In MINUTES
    private static int throttleDuration = 1;
    /**
     * Values here and in throttleDuration are minutes; the getter converts them to milliseconds.
     */
    private static HashMap<String, Integer> servletThrottleDuration = new HashMap<>();

    // lagDuration In MINUTES
    private static int lagDuration = 15;
    /**
     * Minutes as well; with the default of 15, getLagDuration returns 900000 ms for a URL with no
     * override.
     */
    private static HashMap<String, Integer> servletLagDuration = new HashMap<>();

    // DC Batch Upload
    private static final boolean DC_BATCH_UPLOAD_ENABLED_DEFAULT = true;
    /**
     * Both type-wide flags start from the same constant, which is also what setDcBatchUploadConfig
     * falls back to when a key is absent.
     */
    private static boolean normalFileDcBatchUploadEnabled = DC_BATCH_UPLOAD_ENABLED_DEFAULT;
    private static boolean failedFileDcBatchUploadEnabled = DC_BATCH_UPLOAD_ENABLED_DEFAULT;
    /**
     * An entry here takes precedence over the type-wide flag in isDcBatchUploadEnabled.
     */
    private static HashMap<String, Boolean> dcBatchUploadEnabledServlets = new HashMap<>();

    // HTTP/2
    private static boolean http2Enabled = false;

    /**
     * Stays -1 until a config that carries lastUpdatedTime has been applied.
     */
    private static long lastUpdatedTime = -1L;

    /**
     * Synchronized so two updates cannot interleave their compare-and-store steps. A malformed
     * string throws from the JSONObject constructor before any field changes. A section missing
     * from the JSON leaves its fields as they are, except the DC batch section, which is always
     * applied.
     */
    public static synchronized void setFileUploaderConfig(String fileUploaderConfigStr) {
        JSONObject fileUploaderConfig = new JSONObject(fileUploaderConfigStr);

        JSONObject parallelUploadingConfig = fileUploaderConfig.optJSONObject("parallelUploadingConfig");
        setParallelUploadingConfig(parallelUploadingConfig);

        JSONObject parallelThreadCountConfig = fileUploaderConfig.optJSONObject("parallelThreadCountConfig");
        setParallelThreadCountConfig(parallelThreadCountConfig);

        JSONObject throttleThresholdConfig = fileUploaderConfig.optJSONObject("throttleThresholdConfig");
        setThrottleThresholdConfig(throttleThresholdConfig);

        JSONObject throttleDurationConfig = fileUploaderConfig.optJSONObject("throttleDurationConfig");
        setThrottleDurationConfig(throttleDurationConfig);

        JSONObject lagDurationConfig = fileUploaderConfig.optJSONObject("lagDurationConfig");
        setLagDurationConfig(lagDurationConfig);

        // The empty-object default makes the DC batch setter run even without this section. Its
        // keys default to the constant rather than the current value, so omitting the section
        // restores both flags to true and clears every servlet override.
        JSONObject dcBatchUploadConfig = fileUploaderConfig.optJSONObject("dcBatchUploadConfig", new JSONObject());
        setDcBatchUploadConfig(dcBatchUploadConfig);

        // Defaulting to the current value means an absent key keeps the present setting.
        setHttp2Enabled(fileUploaderConfig.optBoolean("http2Enabled", http2Enabled));

        // Kept as sent; it is not compared with the earlier value or checked to be newer.
        lastUpdatedTime = fileUploaderConfig.optLong("lastUpdatedTime", lastUpdatedTime);
    }

    /**
     * Each key defaults to the current value, so omitting "global", "normal" or "failed" leaves
     * that flag and its schedulers untouched.
     */
    private static void setParallelUploadingConfig(JSONObject parallelUploadingConfig) {
        if (parallelUploadingConfig == null) {
            return;
        }
        boolean parallelUploadingEnabled = parallelUploadingConfig.optBoolean("global", parallelUploadingEnabledGlobally);
        setParallelUploadingEnabledGlobally(parallelUploadingEnabled);

        parallelUploadingEnabled = parallelUploadingConfig.optBoolean("normal", normalFileParallelUploadingEnabled);
        setNormalFileParallelUploadingEnabled(parallelUploadingEnabled);

        parallelUploadingEnabled = parallelUploadingConfig.optBoolean("failed", failedFileParallelUploadingEnabled);
        setFailedFileParallelUploadingEnabled(parallelUploadingEnabled);

        JSONObject servletConfig = parallelUploadingConfig.optJSONObject("servletConfig");
        // resetSchedulerForServlet is called once for each URL whose override was added, changed
        // or removed.
        setServletConfig(servletConfig, parallelUploadingEnabledServlets, "parallelUploadingEnabled", FileUploaderConfig::resetSchedulerForServlet);
    }

    private static void setParallelUploadingEnabledGlobally(boolean parallelUploadingEnabled) {
        if (parallelUploadingEnabledGlobally == parallelUploadingEnabled) {
            return;
        }
        // The field is assigned before the reset call, so anything the reset reads from this class
        // already sees the new value.
        changeLog("parallelUploadingEnabledGlobally", parallelUploadingEnabledGlobally, parallelUploadingEnabled);
        parallelUploadingEnabledGlobally = parallelUploadingEnabled;
        FileUploaderConfig.resetAllSchedulers();
    }

    private static void setNormalFileParallelUploadingEnabled(boolean parallelUploadingEnabled) {
        if (normalFileParallelUploadingEnabled == parallelUploadingEnabled) {
            return;
        }
        changeLog("normalParallelFileUploadingEnabled", normalFileParallelUploadingEnabled, parallelUploadingEnabled);
        normalFileParallelUploadingEnabled = parallelUploadingEnabled;
        // Only Normal-type schedulers are reset here; the failed-file setter below resets only
        // Failed ones.
        FileUploaderConfig.resetAllSchedulers(FileUploaderConfig.FileType.Normal);
    }

    private static void setFailedFileParallelUploadingEnabled(boolean parallelUploadingEnabled) {
        if (failedFileParallelUploadingEnabled == parallelUploadingEnabled) {
            return;
        }
        changeLog("failedParallelFileUploadingEnabled", failedFileParallelUploadingEnabled, parallelUploadingEnabled);
        failedFileParallelUploadingEnabled = parallelUploadingEnabled;
        FileUploaderConfig.resetAllSchedulers(FileUploaderConfig.FileType.Failed);
    }

    private static void setParallelThreadCountConfig(JSONObject parallelThreadCountConfig) {
        if (parallelThreadCountConfig == null) {
            return;
        }

        int threadCount = parallelThreadCountConfig.optInt("normal", normalFileParallelThreadCount);
        setNormalFileParallelThreadCount(threadCount);

        threadCount = parallelThreadCountConfig.optInt("failed", failedFileParallelThreadCount);
        setFailedFileParallelThreadCount(threadCount);

        JSONObject servletConfig = parallelThreadCountConfig.optJSONObject("servletConfig");
        // A change in a servlet's count triggers resetThreadCountForServlet for that URL only.
        setServletConfig(servletConfig, servletParallelThreadCount, "parallelThreadCount", FileUploaderConfig::resetThreadCountForServlet);
    }

    private static void setNormalFileParallelThreadCount(int threadCount) {
        if (normalFileParallelThreadCount == threadCount) {
            return;
        }
        changeLog("normalFileParallelThreadCount", normalFileParallelThreadCount, threadCount);
        normalFileParallelThreadCount = threadCount;
        // As with the flags, the reset runs only after an actual change, so resending the same
        // count causes no reset.
        FileUploaderConfig.resetAllThreadCount(FileUploaderConfig.FileType.Normal);
    }

    private static void setFailedFileParallelThreadCount(int threadCount) {
        if (failedFileParallelThreadCount == threadCount) {
            return;
        }
        changeLog("failedFileParallelThreadCount", failedFileParallelThreadCount, threadCount);
        failedFileParallelThreadCount = threadCount;
        FileUploaderConfig.resetAllThreadCount(FileUploaderConfig.FileType.Failed);
    }

    /**
     * No callback is passed for the threshold, duration or lag sections; new values take effect
     * the next time a getter is read.
     */
    private static void setThrottleThresholdConfig(JSONObject throttleThresholdConfig) {
        if (throttleThresholdConfig == null) {
            return;
        }

        int throttleLimit = throttleThresholdConfig.optInt("throttleThreshold", throttleThreshold);
        setThrottleThreshold(throttleLimit);

        JSONObject servletConfig = throttleThresholdConfig.optJSONObject("servletConfig");
        // "throttleLimit" is only the label written to the log for this map.
        setServletConfig(servletConfig, servletThrottleThreshold, "throttleLimit", null);

    }

    private static void setThrottleThreshold(int throttleThreshold) {
        if (ServerFileUploaderConfig.throttleThreshold == throttleThreshold) {
            return;
        }
        changeLog("throttleLimit", ServerFileUploaderConfig.throttleThreshold, throttleThreshold);
        ServerFileUploaderConfig.throttleThreshold = throttleThreshold;
    }

    private static void setThrottleDurationConfig(JSONObject throttleDurationConfig) {
        if (throttleDurationConfig == null) {
            return;
        }

        // The local variable shadows the field, which is why the field is named through the class
        // here and in the setter.
        int throttleDuration = throttleDurationConfig.optInt("throttleDuration", ServerFileUploaderConfig.throttleDuration);
        setThrottleDuration(throttleDuration);

        JSONObject servletConfig = throttleDurationConfig.optJSONObject("servletConfig");
        setServletConfig(servletConfig, servletThrottleDuration, "throttleDuration", null);
    }

    private static void setThrottleDuration(int throttleDuration) {
        if (ServerFileUploaderConfig.throttleDuration == throttleDuration) {
            return;
        }
        changeLog("throttleDuration", ServerFileUploaderConfig.throttleDuration, throttleDuration);
        ServerFileUploaderConfig.throttleDuration = throttleDuration;
    }

    private static void setLagDurationConfig(JSONObject lagDurationConfig) {
        if (lagDurationConfig == null) {
            return;
        }

        int lagDuration = lagDurationConfig.optInt("lagDuration", ServerFileUploaderConfig.lagDuration);
        setLagDuration(lagDuration);

        JSONObject servletConfig = lagDurationConfig.optJSONObject("servletConfig");
        setServletConfig(servletConfig, servletLagDuration, "lagDuration", null);
    }

    private static void setLagDuration(int lagDuration) {
        if (ServerFileUploaderConfig.lagDuration == lagDuration) {
            return;
        }
        changeLog("lagDuration", ServerFileUploaderConfig.lagDuration, lagDuration);
        ServerFileUploaderConfig.lagDuration = lagDuration;
    }

    /**
     * Unlike the other section setters this one has no null check; it relies on the caller
     * supplying an empty object when the section is missing.
     */
    private static void setDcBatchUploadConfig(JSONObject dcBatchUploadConfig) {
        // Keys default to the constant, not the current value: with a current value of false and
        // no "normal" key, the flag goes back to true.
        boolean dcBatchUploadEnabled = dcBatchUploadConfig.optBoolean("normal", DC_BATCH_UPLOAD_ENABLED_DEFAULT);
        setNormalFileDcBatchUploadEnabled(dcBatchUploadEnabled);

        dcBatchUploadEnabled = dcBatchUploadConfig.optBoolean("failed", DC_BATCH_UPLOAD_ENABLED_DEFAULT);
        setFailedFileDcBatchUploadEnabled(dcBatchUploadEnabled);

        JSONObject servletConfig = dcBatchUploadConfig.optJSONObject("servletConfig", new JSONObject());
        setServletConfig(servletConfig, dcBatchUploadEnabledServlets, "dcBatchUploadEnabled", null);
    }

    private static void setNormalFileDcBatchUploadEnabled(boolean dcBatchUploadEnabled) {
        if (normalFileDcBatchUploadEnabled == dcBatchUploadEnabled) {
            return;
        }
        changeLog("normalFileDcBatchUploadEnabled", normalFileDcBatchUploadEnabled, dcBatchUploadEnabled);
        normalFileDcBatchUploadEnabled = dcBatchUploadEnabled;
    }

    private static void setFailedFileDcBatchUploadEnabled(boolean dcBatchUploadEnabled) {
        if (failedFileDcBatchUploadEnabled == dcBatchUploadEnabled) {
            return;
        }
        changeLog("failedFileDcBatchUploadEnabled", failedFileDcBatchUploadEnabled, dcBatchUploadEnabled);
        failedFileDcBatchUploadEnabled = dcBatchUploadEnabled;
    }

    private static void setHttp2Enabled(boolean http2Enabled) {
        if (ServerFileUploaderConfig.http2Enabled == http2Enabled) {
            return;
        }
        changeLog("http2Enabled", ServerFileUploaderConfig.http2Enabled, http2Enabled);
        ServerFileUploaderConfig.http2Enabled = http2Enabled;
    }

    /**
     * Syncs one override map with the JSON object. The first pass deletes URLs no longer present,
     * and the second adds or updates the rest. Both passes record affected URLs in a set, so a URL
     * is reported once. The callback runs only after the map matches the JSON. A null object
     * leaves the map unchanged, whereas an empty one removes every entry.
     */
    private static <T> void setServletConfig(JSONObject redisServletConfig, HashMap<String, T> servletConfig, String configuration, Consumer<String> onServletChanged) {
        if (redisServletConfig == null) {
            return;
        }
        try {
            Set<String> changedServlets = new HashSet<>();

            // Removal goes through the iterator because removing from the map directly while
            // iterating its key set would throw ConcurrentModificationException.
            Iterator<String> itr = servletConfig.keySet().iterator();
            while (itr.hasNext()) {
                String servletUrl = itr.next();
                if (!redisServletConfig.has(servletUrl)) {
                    log("Removed {0} | servletUrl : {1}", configuration, servletUrl);
                    itr.remove();
                    changedServlets.add(servletUrl);
                }
            }

            // compute returns the old value when nothing differs, so unchanged URLs are neither
            // logged nor reported.
            redisServletConfig.keys().forEachRemaining(servletUrl -> {
                servletConfig.compute(servletUrl, (key, oldValue) -> {
                    T newValue = (T) redisServletConfig.get(servletUrl);
                    // Objects.equals handles a null old value, so a newly added URL always counts
                    // as changed.
                    if (!Objects.equals(oldValue, newValue)) {
                        changeLog(configuration, servletUrl, oldValue, newValue);
                        changedServlets.add(servletUrl);
                        return newValue;
                    }
                    return oldValue;
                });
            });

            // Reset callbacks only run for sections that pass one and only when at least one URL
            // changed.
            if (onServletChanged != null && !changedServlets.isEmpty()) {
                log("Resetting {0} for servlets : {1}", configuration, changedServlets);
                changedServlets.forEach(onServletChanged);
            }

        } catch (Exception e) {
            log("Exception in setServletConfig for configuration {0} : {1}", configuration, e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean isParallelUploadingEnabledGlobally() {
        return parallelUploadingEnabledGlobally;
    }

    /**
     * Selects by file type only: Normal returns the normal flag and every other type returns the
     * failed flag.
     */
    public static boolean isParallelUploadingEnabledForServlet(FileUploaderConfig.FileType fileType) {
        return fileType == FileUploaderConfig.FileType.Normal ? normalFileParallelUploadingEnabled : failedFileParallelUploadingEnabled;
    }

    /**
     * Boxed so that null can signal that the URL has no override.
     */
    public static Boolean isParallelUploadingEnabledForServlet(String servletUrl) {
        return parallelUploadingEnabledServlets.get(servletUrl);
    }

    public static int getParallelThreadCount(FileUploaderConfig.FileType fileType) {
        return fileType == FileUploaderConfig.FileType.Normal ? normalFileParallelThreadCount : failedFileParallelThreadCount;
    }

    public static Integer getServletParallelThreadCount(String servletUrl) {
        return servletParallelThreadCount.get(servletUrl);
    }

    /**
     * getOrDefault uses the global threshold when the URL has no entry.
     */
    public static int getServletThrottleThreshold(String servletUrl) {
        return servletThrottleThreshold.getOrDefault(servletUrl, throttleThreshold);
    }

    /**
     * Converts minutes to milliseconds; the default of 1 minute yields 60000.
     */
    public static long getServletThrottleDuration(String servletUrl) {
        return TimeUnit.MINUTES.toMillis(servletThrottleDuration.getOrDefault(servletUrl, throttleDuration));
    }

    public static long getLagDuration(String servletUrl) {
        return TimeUnit.MINUTES.toMillis(servletLagDuration.getOrDefault(servletUrl, lagDuration));
    }

    public static long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public static boolean isHttp2Enabled() {
        return http2Enabled;
    }

    /**
     * Precedence is servlet override first, then the flag for the file type; e.g. with no entry
     * for the URL and FileType.Failed, the failed-file flag is returned.
     */
    public static boolean isDcBatchUploadEnabled(FileUploaderConfig.FileType fileType, String servletUrl) {
        Boolean servletDcBatchUploadEnabled = dcBatchUploadEnabledServlets.get(servletUrl);
        if (servletDcBatchUploadEnabled != null) {
            return servletDcBatchUploadEnabled;
        }
        return fileType == FileUploaderConfig.FileType.Normal ? normalFileDcBatchUploadEnabled : failedFileDcBatchUploadEnabled;
    }

    /**
     * Overload used for per-servlet entries; the one below is for type-wide values.
     */
    private static void changeLog(String configuration, String servletUrl, Object oldValue, Object newValue) {
        String pattern = "{0} | servletUrl : {1} | oldValue : {2} | NewValue : {3}";
        log(pattern, configuration, servletUrl, oldValue, newValue);
    }

    private static void changeLog(String configuration,Object oldValue, Object newValue) {
        String pattern = "{0} | oldValue : {1} | NewValue : {2}";
        log(pattern, configuration, oldValue, newValue);
    }

    /**
     * MessageFormat is applied only when arguments are given, so a message without arguments is
     * logged exactly as written.
     */
    private static void log(String message, Object... args) {
        if (args.length != 0) {
            message = MessageFormat.format(message, args);
        }
        EUMLog.log("NETWORK", "[ServerFileUploaderConfig] : " + message);
    }

}
