package com.talrazo.probe.cisco.ucs;

import com.talrazo.probe.netapp.util.DcLogRouter;

/**
 * Logger for the Cisco UCS DC collector, writing through DcLogRouter.
 * Usage from collector classes: UcsDcLogger.getLogger("ciscoucsdc").
 */
public class UcsDcLogger {

    private static final String DC_LOG = "CISCOUCSDC";
    private static final String DC_LOGTEXT = "[ CiscoUCS DC ]";

    private final String prefix;

    /** True when the config has DEBUG enabled. */
    private static volatile boolean debugEnabled = false;

    private UcsDcLogger(String name) {
        this.prefix = "[" + name + "] ";
    }

    /**
     * Returns a new instance on each call. Instances differ only in their prefix.
     */
    public static UcsDcLogger getLogger(String name) {
        return new UcsDcLogger(name);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Every level goes to the same channel. The level shows only as text inside the message.
     */
    private static void write(String msg) {
        DcLogRouter.write(DC_LOG, DC_LOGTEXT + " : " + msg);
    }

    public void info(String msg) {
        write(prefix + msg);
    }

    public void warning(String msg) {
        write(prefix + "WARNING: " + msg);
    }

    public void severe(String msg) {
        write(prefix + "SEVERE: " + msg);
    }

    /** Written unconditionally, like info. */
    public void fine(String msg) {
        write(prefix + msg);
    }

    /**
     * Written only when debug is enabled via {@link #setDebugEnabled(boolean)}.
     */
    public void debug(String msg) {
        if (debugEnabled) {
            write(prefix + "DEBUG: " + msg);
        }
    }
}
