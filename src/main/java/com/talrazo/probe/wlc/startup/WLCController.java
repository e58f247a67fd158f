/*
 * Owns the static scheduler of the WLC module and lays out its recurring tasks. initialiseModule
 * stops any earlier scheduler and creates a new one. startModule then loads the module config and
 * schedules the collection, status, uploader and periodic config tasks on that scheduler. The
 * calls must come in that order, because every scheduling step reads the shared scheduler field.
 * stopModule shuts the scheduler down and clears the field.
 */
package com.talrazo.probe.wlc.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.ap.dc.APDataCollector;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCConfigFetcher;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.dc.AccessPointStatusChecker;
import com.talrazo.probe.wlc.dc.AutoMonitorAccessPointStandalone;
import com.talrazo.probe.wlc.dc.WLCDataCollector;
import com.talrazo.probe.wlc.dc.WLCFileUploader;
import com.talrazo.probe.wlc.util.WLCLogger;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

public class WLCController {

	/**
	 * Read by every scheduling method and by getScheduler; it is null before initialiseModule and
	 * after stopModule.
	 */
	private static ScheduleManager scheduler = null;
	
	private static ScheduledFuture dcScheduledFuture = null;
	
	public static ScheduleManager getScheduler() {
		return scheduler;
	}

	public static void initialiseModule(){
		WLCLogger.log("[WLCController] : Initializing WLC Module...");
		// Stopping the earlier scheduler first keeps a repeated initialise from leaving its task
		// threads running beside the new ones.
		stopModule();
		scheduler = new ScheduleManager(40);
	}

	public static void stopModule(){
		try{
			if(scheduler != null){
				WLCLogger.log("[WLCController] : Stopping WLC Module.....");
				scheduler.shutDownAllThreads();
			}
		}catch (Exception e){
			WLCLogger.log("[WLCController] : Exception in stopModule : ", e);
		}finally {
			// Cleared in finally, so the field is null even when the shutdown throws.
			scheduler = null;
		}
	}

	public static void startModule(){
		WLCLogger.log("[WLCController] : starting WLC Module.");
		
		WLCModuleConfig.init();
		scheduleDCTask();
		scheduleCommonTask();
	}
	
	public static void scheduleDCTask() {
		try {
			int delay = 1; // minutes
			int interval = 5; // minutes
			Calendar cal = Calendar.getInstance(NetworkObjectHolder.getSystemTimeZone());
			int startMinute = cal.get(Calendar.MINUTE) % interval;
			// Aligns the first run to a minute one past a multiple of five. At 10:07:20 the
			// remainder is 2, so 5-2+1=4 minutes and (240-20)*1000=220000 ms, which lands at
			// 10:11:00. At 10:05:30 the remainder 0 gives 1 minute, landing at 10:06:00. At
			// 10:06:10 the remainder 1 gives 5 minutes, landing at 10:11:00.
			startMinute = (startMinute >= delay) ? (interval - startMinute + delay) : delay;
			long initialDelay = (startMinute * 60 - cal.get(Calendar.SECOND)) * 1000L;
			WLCLogger.log("[WLCController] : WLCDataCollector is scheduled with initial delay : "+initialDelay);
			scheduler.scheduleTask(new WLCDataCollector(), initialDelay, interval * 60 * 1000L, 2);
			scheduler.scheduleTask(new AccessPointStatusChecker(), initialDelay +(2*60*1000L), 2 * 60 * 1000L, 2); // status checker 
			
			// Starts 30 seconds after the WLC collector's aligned start and keeps the same
			// five-minute rhythm.
			scheduler.scheduleTask(new APDataCollector(), initialDelay +(30*1000L), 5 * 60 * 1000L, 2);
			// The uploaders are not aligned: each starts one minute after scheduling. Normal
			// queues run every 30 seconds and failed queues every minute, except the MONITOR_APS
			// failed queue, which also runs every 30 seconds.
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.WLC, FileUploaderConfig.FileType.Normal), delay * 60 * 1000L, 30 * 1000L);
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.WLC, FileUploaderConfig.FileType.Failed), delay * 60 * 1000L, 1 * 60 * 1000L);
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.AP, FileUploaderConfig.FileType.Normal), delay * 60 * 1000L, 30 * 1000L);
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.AP, FileUploaderConfig.FileType.Failed), delay * 60 * 1000L, 1 * 60 * 1000L);
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.MONITOR_APS, FileUploaderConfig.FileType.Normal), delay * 60 * 1000L, 30 * 1000L);
			scheduler.scheduleTask(new WLCFileUploader(FileUploaderConfig.MONITOR_APS, FileUploaderConfig.FileType.Failed), delay * 60 * 1000L, 30 * 1000L);
		} catch (Exception e) {
			// Any failure skips the registrations after it in this method, but startModule still
			// goes on to scheduleCommonTask.
			WLCLogger.log("[WLCController] : Exception in scheduleDCTask : ", e);
		}
	}
	
	public static void scheduleCommonTask(){
		try{
			scheduler.scheduleTask(new WLCConfigFetcher(), 60 * 60 * 1000L, 60 * 60 * 1000L);
			WLCLogger.log("[WLCController] : WLCConfigFetcher scheduled with initial delay 1hr and interval 1hr");

			scheduler.scheduleTask(new AutoMonitorAccessPointStandalone(), 10 * 60 * 1000L, 30 * 60 * 1000L);
			WLCLogger.log("[WLCController] : AutoMonitorAccessPointStandalone is scheduled with initial delay of 10 min at 30 min interval.");
		}catch (Exception e){
			WLCLogger.log("[WLCController] : Exception in scheduleCommonTask : ", e);
		}
	}
	
	
	
	
}
