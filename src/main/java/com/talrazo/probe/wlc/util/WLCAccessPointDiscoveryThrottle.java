package com.talrazo.probe.wlc.util;

import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Guards WLC -> AP re-discovery so the controller is not re-probed too often.
 *
 * This class does not validate WLC device names.
 */
public class WLCAccessPointDiscoveryThrottle {

    private WLCAccessPointDiscoveryThrottle() {
    }

    private static final String LOG_TEXT = "[WLCAccessPointDiscoveryThrottle] : ";

    /* WLC device name -> epoch millis of its last triggered AP re-discovery. Entries are kept
       in memory only. */
    private static final Map<String, Long> LAST_REDISCOVERY_TIME = new ConcurrentHashMap<>();

    /**
     * Read on every call, so a changed cooldown setting applies from the next check.
     */
    public static long getCooldownMillis() {
        return TimeUnit.MINUTES.toMillis(NetworkObjectHolder.wlcAPRediscoveryCooldownMinutes);
    }

    /* atomically reserves a re-discovery slot for the WLC; true if the caller may submit the
       discovery now, false if it is still inside the cooldown and not forced. */
    private static boolean reserve(String wlcName, boolean force) {
        long now = System.currentTimeMillis();
        long cooldown = getCooldownMillis();
        boolean[] reserved = {false};
        // compute runs atomically per WLC name, so two concurrent callers cannot both get the slot
        // inside one cooldown. The one-element array carries the result out of the lambda.
        LAST_REDISCOVERY_TIME.compute(wlcName, (name, last) -> {
            // A forced call always overwrites the timestamp, which restarts the cooldown from now.
            if (!force && last != null && (now - last) < cooldown) {
                return last;
            }
            reserved[0] = true;
            return now;
        });
        return reserved[0];
    }

    /**
     * Minutes left in this WLC's re-discovery cooldown, or 0 if it may run now.
     */
    public static long getRemainingCooldownMinutes(String wlcName) {
        Long last = LAST_REDISCOVERY_TIME.get(wlcName);
        if (last == null) {
            return 0L;
        }
        long remaining = getCooldownMillis() - (System.currentTimeMillis() - last);
        if (remaining <= 0L) {
            return 0L;
        }
        // Rounds down but never shows under 1 minute while any time remains. 30 s left shows 1,
        // and 150 s left shows 2.
        return Math.max(1, TimeUnit.MILLISECONDS.toMinutes(remaining));
    }

    /**
     * Triggers AP re-discovery for a single WLC if it is not inside its cooldown (unless forced).
     * Reservation is atomic and API failures do not roll it back.
     *
     * @param client  the WLC api client
     * @param wlcName the WLC device name
     * @param force   true bypasses the cooldown
     * @param reason  short tag for the log line
     * @param log     log sink
     * @return true if a re-discovery was actually submitted, false if suppressed by the cooldown
     */
    public static boolean reDiscoverAPs(WLCApiClient client, String wlcName, boolean force, String reason, Consumer<String> log) {
        // A null or blank name is rejected before reserving, so it never enters the map.
        if (wlcName == null || wlcName.trim().isEmpty()) {
            return false;
        }
        if (!reserve(wlcName, force)) {
            log.accept(LOG_TEXT + "Skipping AP rediscovery for WLC : " + wlcName + " (" + reason
                    + "); last rediscovery was within the cooldown of " + NetworkObjectHolder.wlcAPRediscoveryCooldownMinutes
                    + " min, next allowed in ~" + getRemainingCooldownMinutes(wlcName) + " min.");
            return false;
        }
        log.accept(LOG_TEXT + "Triggering AP rediscovery for WLC : " + wlcName + " (" + reason + (force ? ", forced" : "") + ").");
        // The slot is already taken here, so a failing or throwing API call still blocks retries
        // until the cooldown ends.
        String response = client.reDiscoverAPs(wlcName);
        log.accept(LOG_TEXT + "AP rediscovery api result for WLC : " + wlcName + " : " + response);
        return true;
    }

    /**
     * Triggers AP re-discovery for every WLC whose cooldown has elapsed (or all of them when forced),
     * reserving each eligible WLC before its API call.
     *
     * @param wlcNames the WLC device names
     * @param force    true bypasses the per-WLC cooldown
     * @param reason   short tag for the log line
     * @param log      log sink
     * @return how many WLCs actually got a re-discovery submitted this call
     */
    public static int reDiscoverAPs(WLCApiClient client, Collection<String> wlcNames, boolean force, String reason, Consumer<String> log) {
        int triggered = 0;
        if (wlcNames == null || wlcNames.isEmpty()) {
            return triggered;
        }
        // Duplicates are dropped, keeping first-seen order, so a forced call cannot hit the same
        // WLC twice. An exception on one WLC is logged and the rest still run.
        for (String wlcName : new LinkedHashSet<>(wlcNames)) {
            try {
                if (reDiscoverAPs(client, wlcName, force, reason, log)) {
                    triggered++;
                }
            } catch (Exception ex) {
                WLCLogger.log(LOG_TEXT + "Exception while triggering AP rediscovery for WLC : " + wlcName, ex);
            }
        }
        return triggered;
    }
}
