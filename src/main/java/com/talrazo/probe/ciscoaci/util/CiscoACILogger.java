/*
 * Writes probe messages to one of three named EUMLog channels, general, data collection or upload,
 * each message prefixed with a single space.
 */
package com.talrazo.probe.ciscoaci.util;

import com.manageengine.eum.util.EUMLog;

public class CiscoACILogger {
    public static final String DEFAULT = "CISCOACI";
    public static final String DC_LOG = "CISCOACI_DC";
    public static final String UPLOAD_LOG = "CISCOACI_UPLOAD";

    public static void log(String message) {
        EUMLog.log(DEFAULT, " " + message);
    }

    public static void DCLog(String message) {
        EUMLog.log(DC_LOG, " " + message);
    }

    public static void UploadLog(String message) {
        EUMLog.log(UPLOAD_LOG, " " + message);
    }
}
