package com.talrazo.probe.netapp.util;

/**
 * Lightweight logger for the NetApp DC. All messages are written to the
 * shared {@code STORAGEDC} log via {@link DcLogRouter}.
 * <p>
 * Use {@link #getLogger(String)} to obtain a component-tagged logger:
 * <pre>
 * private static final StorageDcLogger LOG = StorageDcLogger.getLogger("NetAppHTTPPOSTCollector");
 * LOG.info("message");
 * </pre>
 * {@link #debug(String)} messages are only written after {@link #setDebugEnabled(boolean)}
 * was called with {@code true}.
 * </p>
 */
public class StorageDcLogger {

    private static final String DC_LOG    = "STORAGEDC";
    private static final String DC_LOGTEXT = "[ Storage DC ]";

    private final String prefix;  // e.g. "[NetAppHTTPPOSTCollector] "

    /**
     * Static, so one flag is shared by every logger instance. It is volatile so a change made on
     * one thread is seen by others without locking.
     */
    private static volatile boolean debugEnabled = false;

    private StorageDcLogger(String prefix) {
        this.prefix = prefix;
    }

    /** Returns a logger whose messages are tagged with {@code [name]}. */
    public static StorageDcLogger getLogger(String name) {
        return new StorageDcLogger("[" + name + "] ");
    }

    /**
     * Enables or disables debug-level output.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static void write(String msg) {
        // Every message goes to the single STORAGEDC log. A warning from StatusEvaluator reads "[
        // Storage DC ] : [storagedc] WARNING: msg".
        DcLogRouter.write(DC_LOG, DC_LOGTEXT + " : " + msg);
    }

    public void info(String msg)    { write(prefix + msg); }
    public void warning(String msg) { write(prefix + "WARNING: " + msg); }
    public void severe(String msg)  { write(prefix + "SEVERE: " + msg); }
    /**
     * Not gated by debugEnabled and has no level tag, so its output matches info.
     */
    public void fine(String msg)    { write(prefix + msg); }

    /** Only emitted when {@link #setDebugEnabled(boolean)} was called with {@code true}. */
    public void debug(String msg) {
        if (debugEnabled) {
            write(prefix + "DEBUG: " + msg);
        }
    }
}
