/*
 * Writes messages to the NETWORK_FEATURE category of EUMLog.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;

public class NetworkFeatureLogger {

    public static final String NETWORK_FEATURE_LOG = "NETWORK_FEATURE";

    public static void log(String msg) {
        EUMLog.log(NETWORK_FEATURE_LOG,msg);
    }
}
