/*
 * Sends log lines and stack traces to one of three named logs through EUMLog, falling back to the
 * "FWA" log. dynamicLog picks the channel by name. The per-channel methods put a space before the
 * message. The forms that take a throwable append its message and then print its stack trace to
 * the same channel.
 */
package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;

public class FwaLogger {

    public static final String DEFAULT = "FWA";

    public static final String DC_LOG = "FWA_DC_FLOW";

    public static final String UPLOAD_LOG = "FWA_UPLOAD";

    /**
     * The logger name must be non-null, because a switch on a null String throws
     * NullPointerException. Unknown names go to the main log.
     */
    public static void dynamicLog(String logger, String message) {
        switch (logger) {
            case DEFAULT: log(message); break;
            case DC_LOG: dcLog(message); break;
            case UPLOAD_LOG: uploadLog(message); break;
            default: log(message); break;
        }
    }

    public static void dynamicLog(String logger, String message, Throwable e) {
        switch (logger) {
            case DEFAULT: log(message, e); break;
            case DC_LOG: dcLog(message, e); break;
            case UPLOAD_LOG: uploadLog(message, e); break;
            default: log(message, e); break;
        }
    }

    public static void errorLog(Throwable throwable) {
        errorLog(DEFAULT, throwable);
    }

    public static void errorLog(String logger, Throwable throwable) {
        if (throwable != null) {
            EUMLog.printStackTrace(logger, throwable);
        }
    }

    public static void log(String message) {
        EUMLog.log(DEFAULT, " " + message);
    }

    /**
     * A null throwable adds no text and no stack trace. A throwable whose message is null appends
     * " null".
     */
    public static void log(String message, Throwable throwable) {
        log(message + ((throwable != null) ? " " + throwable.getMessage() : ""));
        errorLog(throwable);
    }

    public static void uploadLog(String message) {
        EUMLog.log(UPLOAD_LOG, " " + message);
    }

    public static void uploadLog(String message, Throwable throwable) {
        uploadLog(message + ((throwable != null) ? " " + throwable.getMessage() : ""));
        errorLog(UPLOAD_LOG, throwable);
    }

    public static void dcLog(String message) {
        EUMLog.log(DC_LOG, " " + message);
    }

    public static void dcLog(String message, Throwable throwable) {
        dcLog(message + ((throwable != null) ? " " + throwable.getMessage() : ""));
        errorLog(DC_LOG, throwable);
    }
}
