package com.talrazo.probe.netapp.util;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * DCLog string router shared by ONTAP/ESeries/UCS JSON writers.
 * Inside the probe (ObjectHolder.isProbe()==true) route via
 * EUMLog.log(logFile, line); otherwise use local java.util.logging.
 */
public final class DcLogRouter {
    private static final String OBJECT_HOLDER_CLASS = "com.manageengine.eum.agent.util.ObjectHolder";
    private static final String EUMLOG_CLASS = "com.manageengine.eum.util.EUMLog";
    private static final String SERVER_LOGGER = "COMMONDC";

    private DcLogRouter() {}

    /**
     * The reflective lookups run once, on first use of Env. If either class or method is missing,
     * both stay null and every write goes to the local logger.
     */
    private static final class Env {
        static final Method IS_PROBE;
        static final Method EUM_LOG;

        static {
            Method isProbe;
            Method eumLog;
            try {
                isProbe = Class.forName(OBJECT_HOLDER_CLASS).getMethod("isProbe");
                eumLog = Class.forName(EUMLOG_CLASS).getMethod("log", String.class, String.class);
            } catch (Throwable t) {
                isProbe = null;
                eumLog = null;
            }
            IS_PROBE = isProbe;
            EUM_LOG = eumLog;
        }
    }

    /** @param logFile log file name for EUMLog; also used as the local logger name when the probe classes are unavailable. */
    public static void write(String logFile, String line) {
        if (Env.IS_PROBE != null && Env.EUM_LOG != null) {
            try {
                // When isProbe returns false, the line goes to the COMMONDC logger rather than to
                // one named after logFile.
                if (Boolean.TRUE.equals(Env.IS_PROBE.invoke(null))) {
                    Env.EUM_LOG.invoke(null, logFile, line);
                } else {
                    Logger.getLogger(SERVER_LOGGER).info(line);
                }
                return;
            } catch (Throwable ignore) {
                // fall through to local logger
            }
        }
        // Reached when the probe classes are absent or any reflective call throws.
        Logger.getLogger(logFile).info(line);
    }
}
