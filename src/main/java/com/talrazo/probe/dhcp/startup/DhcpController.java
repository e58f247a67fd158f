/*
 * Keeps the DHCP module's scheduler and the futures of its two repeating tasks in static fields
 * shared by all callers. initialiseModule must run before startModule, because it creates the
 * scheduler that scheduleDCTask uses; without it the scheduling call throws and the error is only
 * logged. startModule loads module config and then queues an hourly data collector and a 30-second
 * file uploader. The two running checks read those futures, and stopModule shuts down the
 * scheduler's threads.
 */
package com.talrazo.probe.dhcp.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.dc.DhcpDataCollector;
import com.talrazo.probe.dhcp.dc.DhcpFileUploader;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

public class DhcpController
{

    /**
     * Created by initialiseModule and handed out through getScheduler, so DhcpDeviceHandler can
     * queue extra collection tasks on the same thread pool.
     */
    private static ScheduleManager scheduler = null;
    private static ScheduledFuture dcScheduledFuture = null;
    private  static ScheduledFuture fileUploaderScheduledFuture = null;

    public static ScheduleManager getScheduler() {
        return scheduler;
    }

    public static void initialiseModule() {
        DhcpLogger.log("[DhcpController] : Initializing DHCP Module...");
        scheduler = new ScheduleManager(DhcpConstants.DHCP_THREAD_COUNT);
    }

    public static void startModule() {
        DhcpLogger.log("[DhcpController] : starting DHCP Module.");
        DhcpModuleConfig.init();
        scheduleDCTask();
    }

    public static void scheduleDCTask(){
        try {
            int delay = 1;
            Calendar cal = Calendar.getInstance(NetworkObjectHolder.getSystemTimeZone());
            // Aligns the first run to one minute past the next five-minute mark. At 10:07:20, 7 %
            // 5 = 2, so startMinute = (5 - 2) + 1 = 4 and the delay is 240 - 20 = 220 s, which
            // fires at 10:11:00. At 10:05:30 the remainder is 0, so startMinute is 1 and the delay
            // of 30 s fires at 10:06:00.
            int startMinute = cal.get(Calendar.MINUTE) % 5;
            if(startMinute >= delay) {
                startMinute = (5 - startMinute) + delay;
            }else{
                startMinute = delay;
            }

            long initialDelay = (startMinute*60 - cal.get(Calendar.SECOND)) * 1000L;
            // Delays over 60 seconds are logged in whole minutes by integer division, so 220000 ms
            // prints as 3 min.
            DhcpLogger.log("[DhcpController] : DhcpDataCollector is scheduled with initial delay : " +
                    ((initialDelay / 1000 > 60) ? (initialDelay / 60000) + " min." : (initialDelay / 1000) + " sec."));
            // The period is one hour (3,600,000 ms).
            dcScheduledFuture = scheduler.scheduleTask(new DhcpDataCollector(),
                    initialDelay, 60 * 60 *1000L);

            // Uploads start after the delay (one minute) and repeat every 30 seconds.
            fileUploaderScheduledFuture = scheduler.scheduleTask(new DhcpFileUploader(FileUploaderConfig.DHCP,
                    FileUploaderConfig.FileType.Normal), delay * 60 * 1000L, 30 * 1000L);
        }catch(Exception e)
        {
            DhcpLogger.log("[DhcpController] : Exception in scheduleDCTask : ",e);
        }
    }

    public static boolean isFileUploaderRunning(){
        // False until scheduleDCTask has stored a future, and again once the uploader is cancelled
        // or has ended.
        return ((fileUploaderScheduledFuture != null) && !fileUploaderScheduledFuture.isCancelled() && !fileUploaderScheduledFuture.isDone());
    }

    public static boolean isDCRunning(){
        return (dcScheduledFuture != null) && !dcScheduledFuture.isCancelled() && !dcScheduledFuture.isDone();
    }

    public static void stopModule() {
        DhcpLogger.log("[DhcpController] : Stopping DHCP Module.....");
        try {
            // When initialiseModule was never called, there is nothing to shut down.
            if (scheduler != null)
                scheduler.shutDownAllThreads();
        } catch (Exception e) {
            DhcpLogger.log("[DhcpController] : Exception in stopModule : ", e);
        }
    }

}
