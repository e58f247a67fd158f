/*
 * Sets every WLC device known to the API to managed or suspended, or deletes them all, for HA
 * changes. Each entry point creates its own API client and reads the device map, whose keys are
 * the device names. It stops early when that map is null or empty. Suspend and activate share one
 * helper that sends a single setManaged call for all names. Deletion calls the API per device and
 * then drops each device from the perfmon-validation list. Exceptions are logged and swallowed, so
 * callers get no failure signal.
 */
package com.talrazo.probe.wlc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class WLCHAUtil {

    private WLCHAUtil() {
    }

    private static final String LOG_TEXT = "[WLCHAUtil] : ";

    /**
     * Suspends all WLC devices.
     */
    public static void suspendAllWLCDevices() {
        WLCLogger.log(LOG_TEXT + "suspendAllWLCDevices : ENTER - delegating to setManagedForAllWLCDevices(manage=false)");
        setManagedForAllWLCDevices(false);
        WLCLogger.log(LOG_TEXT + "suspendAllWLCDevices : EXIT");
    }

    /**
     * Activates all WLC devices.
     */
    public static void activateAllWLCDevices() {
        WLCLogger.log(LOG_TEXT + "activateAllWLCDevices : ENTER - delegating to setManagedForAllWLCDevices(manage=true)");
        setManagedForAllWLCDevices(true);
        WLCLogger.log(LOG_TEXT + "activateAllWLCDevices : EXIT");
    }

    /**
     * Fetches the WLC device list and pushes a single setManaged action commanding all
     * WLC device names in {@code name} with {@code manage} set to {@code manage}.
     */
    private static void setManagedForAllWLCDevices(boolean manage) {
        WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : ENTER manage=" + manage);
        try {
            WLCApiClient client = new WLCApiClient(LOG_TEXT);
            JSONObject wlcDevices = client.getWLCDevices();
            if (Objects.isNull(wlcDevices)) {
                WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : No WLC devices found to "
                        + (manage ? "activate" : "suspend") + "; EXIT");
                return;
            }
            // Only the JSON keys are used, as device names; the values are never read.
            Set<String> deviceNames = wlcDevices.keySet();
            if (deviceNames.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : No WLC devices found to "
                        + (manage ? "activate" : "suspend") + "; EXIT");
                return;
            }
            WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : "
                    + (manage ? "Activating" : "Suspending") + " all WLC devices for HA : " + deviceNames);
            Map<String, String> manageConfig = new HashMap<>();
            // Both values are sent as strings: the flag as "true" or "false", and the names
            // comma-joined, so wlc1 and wlc2 become "wlc1,wlc2".
            manageConfig.put("manage", String.valueOf(manage));
            manageConfig.put("name", deviceNames.stream().collect(Collectors.joining(",")));
            WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : "
                    + (manage ? "Activating" : "Suspending") + " all WLC devices for HA : " + deviceNames);
            // One request covers all devices; if it throws, the completion log is skipped and the
            // exception is logged.
            client.setManaged(manageConfig);
            WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : setManaged call completed for "
                    + deviceNames.size() + " device(s)");
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : Exception while " + (manage ? "activating" : "suspending") + " all WLC devices", e);
        }
        // Reached after success or a caught exception, but not after the early returns, which log
        // their own EXIT line.
        WLCLogger.log(LOG_TEXT + "setManagedForAllWLCDevices : EXIT manage=" + manage);
    }

    /**
     * Deletes all WLC devices and clears their perfmon-validation cache.
     */
    public static void deleteAllWLCDevices() {
        WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : ENTER");
        try {
            WLCApiClient client = new WLCApiClient(LOG_TEXT);
            JSONObject wlcDevices = client.getWLCDevices();
            if (Objects.isNull(wlcDevices)) {
                WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : No WLC devices found to delete; EXIT");
                return;
            }
            Set<String> deviceNames = wlcDevices.keySet();
            if (deviceNames.isEmpty()) {
                WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : No WLC devices found to delete; EXIT");
                return;
            }
            WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : Deleting all WLC devices for HA remove-standby : " + deviceNames);
            // delete each WLC device individually, then drop that WLC's perfmon-validation cache
            for (String deviceName : deviceNames) {
                WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : deleting WLC device " + deviceName
                        + " and clearing its perfmon-validation cache");
                Map<String, String> params = new HashMap<>();
                params.put("deviceName", deviceName);
                client.deleteWLCDevice(params);
                // The list entry is removed only after deleteWLCDevice has returned without
                // throwing.
                com.talrazo.probe.network.wlc.WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
            }
            WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : deleted " + deviceNames.size() + " WLC device(s)");
        } catch (Exception e) {
            WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : Exception while deleting all WLC devices", e);
        }
        WLCLogger.log(LOG_TEXT + "deleteAllWLCDevices : EXIT");
    }
}
