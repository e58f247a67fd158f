/*
 * Holds a single static scheduler for the FWA module and drives its lifecycle. initializeModule
 * creates the scheduler, startModule registers the data collector, the normal-file uploader and
 * the config sync on it, and stopModule shuts its threads down. The calls must come in that order.
 * If startModule runs first, getScheduler returns null, and each scheduling method catches the
 * resulting exception and only logs it.
 */
package com.talrazo.probe.fwa.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.fwa.datacollection.FwaFileUploader;
import com.talrazo.probe.fwa.util.FwaConfigSync;
import com.talrazo.probe.fwa.util.FwaConstants;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

/**
 * FWA Controller for managing module lifecycle
 */
public class FwaController {
    private static final String LOGTEXT = FwaConstants.logPrefix("CTRL", "FwaController");
    private static final String FWA_LOG_CONST = "FWA_DISCOVERY_FLOW";
    
    /**
     * Static and shared by every caller; it stays null until initializeModule runs.
     */
    private static ScheduleManager scheduler = null;

    public static ScheduleManager getScheduler() {
        return scheduler;
    }

    public static void initializeModule() {
        EUMLog.log(FWA_LOG_CONST, LOGTEXT + " initializeModule: Initializing FWA Module....");
        // This must run before startModule, which schedules every task through this instance.
        scheduler = new ScheduleManager(2);
    }

    public static void startModule() {
        EUMLog.log(FWA_LOG_CONST, LOGTEXT + " startModule: Starting FWA Module....");
        // Each scheduling method has its own try block, so a failure scheduling data collection
        // does not stop the config sync from being scheduled.
        scheduleDC();
        scheduleConfigSync();
    }

    /**
     * Schedules the FWA config sync a minute after start-up, either once or repeating at the
     * configured interval, unless the config sync is switched off.
     */
    private static void scheduleConfigSync() {
        try {
            if(!NetworkObjectHolder.isFwaConfigSyncEnabled()) {
                // fwa.config.sync.enabled=false : the config sync is switched off, nothing is scheduled.
                EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleConfigSync: FwaConfigSync not scheduled - "
                        + "the config sync is switched off (fwa.config.sync.enabled=false). Profiles and "
                        + "devices in this OPM will not be reconciled.");
                return;
            }
            // fwa.config.sync.schedule.enabled — false pulls the config once, a minute after
            // module start, with no repeat. Otherwise it repeats at fwa.config.sync.interval.minutes.
            boolean scheduleEnabled = NetworkObjectHolder.isFwaConfigSyncScheduleEnabled();
            // Example: 15 minutes gives 15 × 60 × 1000 = 900000 ms. The long literals make the
            // product long arithmetic, so a large minute count cannot wrap around as it would in
            // int.
            long intervalMs = scheduleEnabled ? (NetworkObjectHolder.getFwaConfigSyncIntervalMinutes() * 60L * 1000L) : 0L;

            // The initial delay of 60000 ms is the one minute after start described above.
            getScheduler().scheduleTask(
                    new FwaConfigSync(),
                    60000L,
                    intervalMs
            );

            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleConfigSync: FwaConfigSync scheduled with initial delay: 60sec"
                    + (scheduleEnabled
                            ? (", repeating every " + NetworkObjectHolder.getFwaConfigSyncIntervalMinutes() + "min")
                            : " - one run only (fwa.config.sync.schedule.enabled=false)"));
        } catch (Exception e) {
            // The exception is caught so it does not leave startModule.
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleConfigSync: Exception in scheduleConfigSync: " + e.getMessage());
        }
    }

    private static void scheduleDC() {
        try {
            // The collector first runs 300000 ms (5 min) after start and then every 5 min.
            getScheduler().scheduleTask(
                    new FwaDataCollector(),
                    300000L,
                    300000L
            );
            
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleDC: FwaDataCollector scheduled with initial delay: "
                    + "5min and interval: 5min");
            
            // The uploader runs every 30 s, starting well before the first collection at 5 min. It
            // shares a try block with the collector, so an exception scheduling the collector
            // leaves the uploader unscheduled.
            getScheduler().scheduleTask(
                    new FwaFileUploader(FileUploaderConfig.FileType.Normal),
                    30000L,
                    30000L
            );
            
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleDC: FwaFileUploader (Normal) scheduled with initial delay: "
                    + "30sec and interval: 30sec");
        } catch (Exception e) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " scheduleDC: Exception in scheduleDC: " + e.getMessage());
        }
    }

    public static void stopModule() {
        EUMLog.log(FWA_LOG_CONST, LOGTEXT + " stopModule: Stopping FWA Module....");
        try {
            // The null check makes stopModule a no-op when initializeModule was never called.
            if (scheduler != null) {
                scheduler.shutDownAllThreads();
            }
        } catch (Exception e) {
            EUMLog.log(FWA_LOG_CONST, LOGTEXT + " stopModule: Exception in stopModule: " + e.getMessage());
        }
    }
}
