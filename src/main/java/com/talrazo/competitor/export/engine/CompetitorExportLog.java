package com.talrazo.competitor.export.engine;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

import java.util.logging.Level;

/**
 * Logging helper for the competitor-export pipeline.
 *
 * <p>Writes through {@link EUMLog}. Record-level logs may pass a {@code subTag}
 * describing what is being exported, e.g.
 * {@code log("Provider.customer", "exported count:" + count)} produces
 * {@code [CompetitorExport:Provider.customer] exported count:5}.
 */
public final class CompetitorExportLog {

    private static final String TAG = "CompetitorExport";
    private static final String LOG_FILE_TAG = "DEBUG";

    private CompetitorExportLog() { }

    /** Global (non per-export) log. */
    public static void log(String message) {
        log(null, message);
    }

    /** Per-export / per-customer-exporter log tagged with what is being exported. */
    public static void log(String subTag, String message) {
        // Both overloads write to the DEBUG log tag. "CompetitorExport" appears only in the
        // message prefix.
        EUMLog.log(LOG_FILE_TAG, prefix(subTag) + message);
    }

    /**
     * Severe log carrying a {@link Throwable}: logs the message + stack trace at {@code SEVERE} on the
     * logger for the same tag {@link #log} uses. Falls back to a plain log line if the logger
     * can't be obtained.
     */
    public static void severe(String subTag, String message, Throwable t) {
        try {
            // Uses the same DEBUG logger tag as log, so severe entries sit beside the plain ones.
            ObjectHolder.getInstance().getLogger(LOG_FILE_TAG).log(Level.SEVERE, prefix(subTag) + message, t);
        } catch (Exception e) {
            // This fallback line carries the message and the logger failure's trace, but not t.
            log(subTag, message + " (SEVERE logger unavailable: " + Util.getStackTrace(e) + ")");
        }
    }

    private static String prefix(String subTag) {
        // A null or empty subTag gives "[CompetitorExport] ". "ExportEngine" gives
        // "[CompetitorExport:ExportEngine] ".
        return (subTag == null || subTag.isEmpty())
                ? "[" + TAG + "] "
                : "[" + TAG + ":" + subTag + "] ";
    }
}
