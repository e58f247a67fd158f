/*
 * Pulls the FWA configuration once OPM reports ready, unwraps it and decrypts it when it is marked
 * encrypted, reconciles credentials, profiles and devices through FwaActionService, and then
 * queues a dbvalues collection. Each instance carries two counters: readinessIndex counts
 * re-checks while OPM is not ready, and attemptIndex counts failed pulls. Every retry is a new
 * one-shot instance on NetworkObjectHolder's scheduler with one counter advanced, and each chain
 * stops once its counter reaches the length of its delay array in FwaConstants. A pull retry
 * starts the readiness count again at zero, while a readiness re-check keeps the pull count.
 */
package com.talrazo.probe.fwa.util;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Fetches the FWA configuration and reconciles credentials, profiles and devices from it.
 *
 * The pull waits for OPM to be ready, and a failed pull is retried on a bounded schedule.
 * After a reconcile, fresh dbvalues are collected.
 */
public class FwaConfigSync extends FwaMessageSender {

    private static final String LOGTEXT = FwaConstants.logPrefix("SYNC", "FwaConfigSync");

    /**
     * Indexes FWA_CONFIG_SYNC_RETRY_DELAYS and equals the number of pull retries already made in
     * this chain.
     */
    private final int attemptIndex;

    /**
     * Indexes FWA_OPM_READY_RETRY_DELAYS and equals the number of readiness re-checks already made
     * for the current pull attempt.
     */
    private final int readinessIndex;

    /**
     * This is the entry point FwaController schedules; both counters start at zero.
     */
    public FwaConfigSync ()
    {
        this(0, 0);
    }

    private FwaConfigSync (int attemptIndex)
    {
        // Used for pull retries, so each new attempt gets a fresh run of readiness checks.
        this(attemptIndex, 0);
    }

    private FwaConfigSync (int attemptIndex, int readinessIndex)
    {
        // Every instance, retries included, builds the same request; only the two counters differ.
        super("fetch_fwa_config", HttpMethod.GET, "FWA_CONFIG_REQUEST", "");
        this.attemptIndex    = attemptIndex;
        this.readinessIndex  = readinessIndex;
    }

    /**
     * Pulls the configuration out of the response. An encrypted response carries it in
     * CONFIGURATION and is decrypted here; an unencrypted one is the config itself.
     * Returns null when no usable config could be extracted.
     */
    private JSONObject unwrapConfig (JSONObject envelope)
    {
        // A missing flag counts as false, so the whole response object is taken as the config.
        if (!envelope.optBoolean("IS_CONFIG_ENCRYPTED", false)) {

            EUMLog.log(logFile, LOGTEXT + " unwrapConfig: config arrived unencrypted - accepting it, "
                    + "but the server is expected to encrypt");

            return envelope;
        }

        // A missing CONFIGURATION key reads as an empty string and leads to a null return.
        String payload = envelope.optString("CONFIGURATION", "");

        if (payload.isEmpty()) {

            EUMLog.log(logFile, LOGTEXT + " unwrapConfig: config is marked encrypted but carries no CONFIGURATION");

            return null;
        }

        try {

            String decrypted = NetflowUtil.decrypt(payload);

            if (decrypted == null || decrypted.trim().isEmpty()) {

                EUMLog.log(logFile, LOGTEXT + " unwrapConfig: config decrypted to nothing - treating as a failed pull");

                return null;
            }

            // A parse failure here is caught below and also returns null, so callers only ever see
            // either a config or null.
            return new JSONObject(decrypted);

        } catch (Exception e) {

            EUMLog.log(logFile, LOGTEXT + " unwrapConfig: could not decrypt the config - " + e.getMessage());

            return null;
        }
    }

    @Override
    public void run ()
    {
        // The config pull is deferred until OPM is ready.
        if (!FwaActionService.isOpmReady()) {

            // The readiness wait returns here without sending any request; the pull happens in a
            // later instance.
            scheduleReadinessRetry();

            return;
        }

        // Only re-check instances have readinessIndex above zero, so this line is logged only
        // after at least one wait.
        if (readinessIndex > 0) {

            EUMLog.log(logFile, LOGTEXT + " run: OPM is answering now - going ahead with the config pull");
        }

        // The request goes out through FwaMessageSender, and handleResponse below is this class's
        // override for the reply.
        super.run();
    }

    /**
     * Re-checks OPM readiness on the FWA_OPM_READY_RETRY_DELAYS schedule, separate from the
     * config pull retry schedule.
     */
    private void scheduleReadinessRetry ()
    {
        // Example with a three-entry delay array: the instances with index 0, 1 and 2 schedule
        // re-checks after delays 0, 1 and 2. The instance with index 3 gives up and logs "after 4
        // checks", matching the "of 4" shown in the progress messages.
        if (readinessIndex >= FwaConstants.FWA_OPM_READY_RETRY_DELAYS.length) {

            EUMLog.log(logFile, LOGTEXT + " scheduleReadinessRetry: GIVING UP - OPM was still not answering "
                    + "after " + (readinessIndex + 1) + " checks. No config was pulled and OPM keeps whatever it "
                    + "currently holds; the next FWA module init will try again.");

            return;
        }

        long delay = FwaConstants.FWA_OPM_READY_RETRY_DELAYS[readinessIndex];

        EUMLog.log(logFile, LOGTEXT + " scheduleReadinessRetry: OPM is not ready - re-checking in "
                + (delay / 1000) + "s (check " + (readinessIndex + 2) + " of "
                + (FwaConstants.FWA_OPM_READY_RETRY_DELAYS.length + 1) + ")");

        try {

            // A zero interval makes the re-check a single run. attemptIndex is passed on
            // unchanged, so waiting for OPM does not use up pull retries.
            NetworkObjectHolder.getScheduler().scheduleTask(
                    new FwaConfigSync(attemptIndex, readinessIndex + 1), delay, 0L
            );

        } catch (Exception e) {

            EUMLog.log(logFile, LOGTEXT + " scheduleReadinessRetry: could not schedule the OPM "
                    + "readiness re-check : " + e.getMessage());
        }
    }

    @Override
    public HashMap<String, String> getCustomParams ()
    {
        // No extra parameters on the GET.
        return new HashMap<String, String>();
    }

    @Override
    public void handleResponse (Response resp, String zipFile, Throwable thr)
    {
        try {

            // Every failure path in this method ends in scheduleRetry, whose chain is bounded by
            // FWA_CONFIG_SYNC_RETRY_DELAYS.
            if (resp == null) {

                EUMLog.log(logFile, LOGTEXT + " handleResponse: config pull got no response"
                        + ((thr != null) ? (" | cause : " + thr.getMessage()) : ""));

                scheduleRetry();

                return;
            }

            // Only exactly 200 counts as success; any other code, 204 included, is retried.
            if (resp.getStatusCode() != 200) {

                EUMLog.log(logFile, LOGTEXT + " handleResponse: config pull FAILED. Status code : "
                        + resp.getStatusCode());

                scheduleRetry();

                return;
            }

            String body = getResponse(resp);

            if (body == null || body.trim().isEmpty()) {

                // Treated as a failure, not as a successful reconcile of nothing.
                EUMLog.log(logFile, LOGTEXT + " handleResponse: config pull returned an empty body "
                        + "- treating as failure, not as an empty config");

                scheduleRetry();

                return;
            }

            JSONObject configDoc;

            try {

                // A body that is not JSON lands in the catch below. A body that parses but cannot
                // be unwrapped comes back as null. Both cases retry, and only the logs tell them
                // apart.
                configDoc = this.unwrapConfig(new JSONObject(body));

            } catch (Exception parse) {

                EUMLog.log(logFile, LOGTEXT + " handleResponse: config pull returned an unreadable body "
                        + "- " + parse.getMessage());

                scheduleRetry();

                return;
            }

            if (configDoc == null) {

                // Already logged in unwrapConfig.
                scheduleRetry();

                return;
            }

            // Reconcile credentials, profiles and devices from the fetched config.
            final FwaActionService.ReconcileOutcome outcome =
                    FwaActionService.reconcileCredentialsFromConfig(configDoc);

            // COMPLETED refreshes dbvalues. COMPLETED_WITH_FAILURES either retries or refreshes,
            // depending on OPM readiness. Any other outcome, null included, reaches the final else
            // and retries.
            if (outcome == FwaActionService.ReconcileOutcome.COMPLETED) {

                refreshDbValues();

            } else if (outcome == FwaActionService.ReconcileOutcome.COMPLETED_WITH_FAILURES) {

                // Readiness is checked again after the reconcile, because OPM may have stopped
                // answering during it.
                if (!FwaActionService.isOpmReady()) {

                    // OPM not answering is taken as the cause of the failure, so the pull is retried.
                    EUMLog.log(logFile, LOGTEXT + " handleResponse: the reconcile failed and OPM "
                            + "is not answering - treating it as an unavailable OPM rather than "
                            + "bad credentials, and retrying");

                    scheduleRetry();

                } else {

                    EUMLog.log(logFile, LOGTEXT + " handleResponse: the reconcile failed while "
                            + "OPM was answering - these are genuine failures (credentials OPM "
                            + "rejected, or devices it refused), NOT a retryable outage. They are "
                            + "listed above and will stay unapplied until the config or the "
                            + "credentials are corrected.");

                    // What was accepted is still worth collecting against.
                    refreshDbValues();
                }

            } else {

                // Nothing was reconciled; retry.
                EUMLog.log(logFile, LOGTEXT + " handleResponse: config was fetched but not usable - retrying");

                scheduleRetry();
            }

        } catch (Exception e) {

            EUMLog.log(logFile, LOGTEXT + " handleResponse: exception handling the config pull : "
                    + e.getMessage());

            // An exception from anywhere above, including the reconcile, is handled the same way
            // as a failed pull.
            scheduleRetry();
        }
    }

    /**
     * Schedules an immediate partial data collection of dbvalues after a profile sync.
     */
    private void refreshDbValues ()
    {
        try {

            // The collection runs as a one-shot task on the scheduler with no delay, so
            // handleResponse returns without waiting for it. Exceptions inside the task are only
            // logged.
            NetworkObjectHolder.getScheduler().scheduleTask(new Runnable() {

                public void run ()
                {
                    try {

                        EUMLog.log(logFile, LOGTEXT + " refreshDbValues: profile sync complete - "
                                + "collecting fresh dbvalues");

                        new FwaDataCollector().doPartialDC(
                                "dbvalues", new HashSet<String>()
                        );

                    } catch (Exception e) {

                        EUMLog.log(logFile, LOGTEXT + " refreshDbValues: dbvalues refresh failed "
                                + "after profile sync - " + e.getMessage());
                    }
                }
            }, 0L, 0L);

        } catch (Exception e) {

            EUMLog.log(logFile, LOGTEXT + " refreshDbValues: could not schedule the dbvalues refresh - "
                    + e.getMessage());
        }
    }

    private void scheduleRetry ()
    {
        // Example with a three-entry delay array: the instances with attemptIndex 0, 1 and 2
        // schedule retries "1 of 3" to "3 of 3". The instance with attemptIndex 3 gives up and
        // logs "after 4 attempts".
        if (attemptIndex >= FwaConstants.FWA_CONFIG_SYNC_RETRY_DELAYS.length) {

            EUMLog.log(logFile, LOGTEXT + " scheduleRetry: GIVING UP on the config pull after "
                    + (attemptIndex + 1) + " attempts. OPM keeps whatever it currently holds; the next "
                    + "FWA module init will try again.");

            return;
        }

        long delay = FwaConstants.FWA_CONFIG_SYNC_RETRY_DELAYS[attemptIndex];

        EUMLog.log(logFile, LOGTEXT + " scheduleRetry: scheduling config pull retry "
                + (attemptIndex + 1) + " of " + FwaConstants.FWA_CONFIG_SYNC_RETRY_DELAYS.length
                + " in " + (delay / 1000) + "s");

        try {

            // The new instance advances the pull count and starts its readiness count at zero.
            NetworkObjectHolder.getScheduler().scheduleTask(new FwaConfigSync(attemptIndex + 1), delay, 0L);

        } catch (Exception e) {

            // When scheduling fails, no further instance exists, so the retry chain ends here.
            EUMLog.log(logFile, LOGTEXT + " scheduleRetry: could not schedule the config pull retry : "
                    + e.getMessage());
        }
    }
}
