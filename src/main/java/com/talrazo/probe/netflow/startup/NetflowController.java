/*
 * Sets up the Netflow module's shared scheduler and, when Netflow is enabled, schedules its
 * data-collection, upload, config-fetch and device-discovery jobs. initializeModule must run
 * before startModule, because every scheduling method uses the static scheduler that
 * initializeModule creates. Each collection and upload job's future is stored in dcThreads under
 * the same key it registers with NetworkPluginHeartBeat. restartDc uses those keys to cancel the
 * jobs, unregister them and schedule them again from the current unified-DC setting. stopModule
 * shuts down the module scheduler's threads.
 */
package com.talrazo.probe.netflow.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.netflow.config.NetflowConfigFetcher;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.datacollection.NetflowDataCollector;
import com.talrazo.probe.netflow.datacollection.NetflowFileUploader;
import com.talrazo.probe.netflow.metrics.dc.NetflowMetricsCollector;
import com.talrazo.probe.netflow.metrics.upload.NetflowMetricsFileUploader;
import com.talrazo.probe.netflow.unified.dc.NetflowUnifiedDataCollector;
import com.talrazo.probe.netflow.unified.uploader.NetflowUnifiedDataFileUploader;
import com.talrazo.probe.netflow.util.NetflowDevicesDiscovery;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

public class NetflowController {

    /**
     * Stays null until initializeModule runs, so getScheduler returns null before then.
     */
    private static ScheduleManager scheduler = null;

    public static ScheduleManager getScheduler() {
        return scheduler;
    }

    /**
     * Maps each heartbeat key to the future of the job registered under it; only collection and
     * upload jobs go in here, not the config-fetch or discovery tasks.
     */
    private static HashMap<String, ScheduledFuture> dcThreads = new HashMap<>();

    public static void initializeModule() {

        NetflowLogger.log("[NetflowController] : Initializing Netflow Module....");

        // The pool size comes from config, and all module jobs except the old-DC normal and failed
        // file uploaders run on it.
        scheduler = new ScheduleManager(NetflowModuleConfig.getCommonSchedulerThreads());
        NetflowModuleConfig.loadNetflowPortFromConfigBackup();

    }

    public static void startModule() {
        // The enabled check below runs after init, so it reads the config that init has just
        // prepared.
        NetflowModuleConfig.init();
        if (NetflowModuleConfig.isNetflowEnabled()) {
            NetflowLogger.log("[NetflowController] : Starting Netflow Module....");
            scheduleDCTasks();
            scheduleCommonTasks();
            scheduleDiscoveredDevicesTasks();
        }
    }

    private static void scheduleCommonTasks() {
        try {
            //Scheduling NetflowConfig Fetcher
            getScheduler().scheduleTask(new NetflowConfigFetcher(), 10800000L, 10800000L);
            NetflowLogger.log("[NetflowController] : NetflowConfigFetcher scheduled with initial delay : 3hr and interval : 3hr");
        } catch (Exception e) {
            NetflowLogger.log("[NetflowController] : Exception occurred in scheduleCommonTasks : ", e);
        }
    }

    public static void scheduleDiscoveredDevicesTasks() {
        try {
            //Scheduling DiscoveredDevices update tasks
            scheduler.scheduleTask(new NetflowDevicesDiscovery("NETFLOW_DISCOVERED_DEVICES"), 30 * 1000L, 3 * 60 * 60 * 1000L);
            scheduler.scheduleTask(new NetflowDevicesDiscovery("NETFLOW_DISCOVERED_DEVICES_CHECKER"), 3 * 60 * 1000L, 60 * 1000L);
            NetflowLogger.log("[NetflowController] : NetflowDevicesDiscovery scheduled with the following intervals");
        } catch (Exception e) {
            NetflowLogger.log("[NetflowController] : Exception in scheduleDiscoveredDevicesTasks : ", e);
        }

    }

    private static void scheduleDCTasks() {
        // The flag is read on every call, so a restartDc after the setting changes switches
        // between the unified and old collectors.
        if (NetflowModuleConfig.isUnifiedDcEnabled()) {
            scheduleUnifiedDc();
        } else {
            scheduleOldDc();
        }
    }

    private static void scheduleUnifiedDc() {
        try {
            //     Scheduling NetflowUnifiedDataCollector at every 5 min interval.
            long curTime = System.currentTimeMillis();
            // Aligns the first run to the next 5-minute boundary of epoch time. For example, if
            // curTime % 300000 is 120000, the delay is 180000 ms, and the next line makes it
            // 185000 ms, 5 s past the boundary.
            long delay = (5 * 60 * 1000L) - (curTime % (5 * 60 * 1000L));
            delay += 5 * 1000L;
            ScheduledFuture unifiedDcSchedule = scheduler.scheduleTask(new NetflowUnifiedDataCollector(), delay, 300000L, 2);
            NetflowLogger.log("[NetflowController] : NetflowUnifiedDataCollector scheduled with initial delay " + (delay / 1000) + " sec and interval 5mins");
            // Each job registers its heartbeat key with interval 60*60 and the current time; the
            // same key indexes dcThreads so restartDc can remove both together.
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowUnifiedDataCollectorEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowUnifiedDataCollectorEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowUnifiedDataCollectorEnabled", unifiedDcSchedule);

            //Scheduling NetflowUnifiedDataFileUploader
            ScheduledFuture uploaderSchedule = scheduler.scheduleTask(new NetflowUnifiedDataFileUploader(FileUploaderConfig.FileType.Normal), delay, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowUnifiedDataFileUploader scheduled with initial delay : " + (delay / 1000) + "sec and interval : " + "10secs");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowUnifiedDataFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowUnifiedDataFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowUnifiedDataFileUploaderEnabled", uploaderSchedule);

            //Scheduling NetflowUnifiedDataFailedFileUploader
            ScheduledFuture failedUploaderSchedule = scheduler.scheduleTask(new NetflowUnifiedDataFileUploader(FileUploaderConfig.FileType.Failed), 0L, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowUnifiedDataFailedFileUploader scheduled with interval : 10secs");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowUnifiedDataFailedFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowUnifiedDataFailedFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowUnifiedDataFailedFileUploaderEnabled", failedUploaderSchedule);

        } catch (Exception e) {
            NetflowLogger.DCLog("[NetflowController] : Exception in scheduleUnifiedDcTask : ", e);
        }
    }

    private static void scheduleOldDc() {
        try {
            // The first-run offset in minutes, counted within each 10-minute block.
            int delay = 1 * 3;
            Calendar cal = Calendar.getInstance();
            // The minute and second below are read in the system time zone supplied by
            // NetworkObjectHolder.
            cal.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
            int startMinute = cal.get(Calendar.MINUTE) % 10;
            // At 14:27:40, 27 % 10 is 7, which is at least 3, so startMinute is 10 - 7 + 3 = 6.
            // The next line gives 360000 - 40000 = 320000 ms, so the first run is at 14:33:00.
            // Below 3, startMinute is a flat 3: at 14:20:15 the delay is 180000 - 15000 = 165000
            // ms.
            startMinute = (startMinute >= delay) ? (10 - startMinute + delay) : delay;
            // startMinute is at least 3 and seconds are at most 59, so initialDelay is at least
            // 121000 ms and never negative.
            long initialDelay = ((startMinute * 60 * 1000L) - cal.get(Calendar.SECOND) * 1000L);

            // Scheduling NetflowMetricsCollector
            ScheduledFuture metricsDcSchedule = getScheduler().scheduleTask(new NetflowMetricsCollector(), initialDelay, 10 * 60 * 1000L, 2);
            NetflowLogger.log("[NetflowController] : NetflowMetricsCollector scheduled with initial delay : " + initialDelay + "ms and interval : 10mins");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowMetricsCollectorEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowMetricsCollectorEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowMetricsCollectorEnabled", metricsDcSchedule);

            //Scheduling NetflowMetricsFileUploader
            ScheduledFuture metricsUploaderSchedule = getScheduler().scheduleTask(new NetflowMetricsFileUploader(FileUploaderConfig.FileType.Normal), initialDelay, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowMetricsFileUploader scheduled with initial delay : " + initialDelay + "ms and interval : " + "10secs");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowMetricsFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowMetricsFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowMetricsFileUploaderEnabled", metricsUploaderSchedule);

            //Scheduling NetflowMetricsFailedFileUploader
            ScheduledFuture metricsFailedUploaderSchedule = getScheduler().scheduleTask(new NetflowMetricsFileUploader(FileUploaderConfig.FileType.Failed), initialDelay, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowMetricsFailedFileUploader scheduled with initial delay : " + initialDelay + "ms and interval : " + "10secs");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowMetricsFailedFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowMetricsFailedFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowMetricsFailedFileUploaderEnabled", metricsFailedUploaderSchedule);

            // Scheduling NetflowDataCollector
            ScheduledFuture dcSchedule = getScheduler().scheduleTask(new NetflowDataCollector(), initialDelay, 600000L, 2);
            NetflowLogger.log("[NetflowController] : NetflowDataCollector scheduled" + " for Complete Data Collection with 10mins Interval.");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowDCStarted", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowDCStarted", System.currentTimeMillis());
            dcThreads.put("isNetflowDCStarted", dcSchedule);

            // Scheduling NetflowNormalFileUploader
            ScheduledFuture uploaderSchedule = NetworkObjectHolder.getUploadScheduler().scheduleTask(new NetflowFileUploader(FileUploaderConfig.FileType.Normal), initialDelay, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowNormalFileUploader scheduled" + " for Complete Data Collection with 10secs Interval.");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowNormalFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowNormalFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowNormalFileUploaderEnabled", uploaderSchedule);

            // Scheduling NetflowFailedFileUploader
            ScheduledFuture failedUploaderSchedule = NetworkObjectHolder.getUploadScheduler().scheduleTask(new NetflowFileUploader(FileUploaderConfig.FileType.Failed), initialDelay, 10000L);
            NetflowLogger.log("[NetflowController] : NetflowFailedFileUploader scheduled" + " for Complete Data Collection with 10secs Interval.");
            NetworkPluginHeartBeat.setNetworkInterval("isNetflowFailedFileUploaderEnabled", 60 * 60);
            NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowFailedFileUploaderEnabled", System.currentTimeMillis());
            dcThreads.put("isNetflowFailedFileUploaderEnabled", failedUploaderSchedule);
        } catch (Exception e) {
            NetflowLogger.DCLog("[NetflowController] : Exception in scheduleOldDcTask : ", e);
        }
    }

    /**
     * Only the module scheduler is shut down here; dcThreads and the heartbeat registrations are
     * left as they are.
     */
    public static void stopModule() {
        NetflowLogger.log("[NetflowController] : Stopping Netflow Module....");
        try {
            if (scheduler != null) {
                scheduler.shutDownAllThreads();
            }
        } catch (Exception e) {
            NetflowLogger.log("[NetflowController] : Exception occurred in stopModule : ", e);
        }
    }

    public static void restartDc() {
        NetflowLogger.log("Restart Dc called. Scheduling " + (NetflowModuleConfig.isUnifiedDcEnabled() ? "Unified Dc" : "Old Dc"));
        // cancel(false) does not interrupt a run already in progress; it only stops later runs.
        dcThreads.values()
                .forEach(scheduledFuture -> {
                    if (scheduledFuture != null) {
                        scheduledFuture.cancel(false);
                    }
                });
        // Heartbeat keys are removed before dcThreads is cleared, because the keys are read from
        // the map.
        dcThreads.keySet()
                .forEach(threadName -> NetworkPluginHeartBeat.removeThreads(new String[]{threadName}));
        dcThreads.clear();
        // The jobs are rebuilt on the scheduler kept from initializeModule, with fresh delays
        // computed from the current time.
        scheduleDCTasks();
    }
}
