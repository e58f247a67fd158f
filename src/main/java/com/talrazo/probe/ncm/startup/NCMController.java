/*
 * Sets up and tears down the NCM module's background work on one shared ScheduleManager.
 * initializeModule must run before startModule, because the scheduling helpers read the static
 * scheduler and call scheduleTask on it. If the scheduler is still null, that call throws, and the
 * exception is only logged. startModule loads the module config, registers the backup schedules
 * and both uploaders, then the config fetcher, and on OPM 12.6 checks the device template.
 * stopModule cancels the backup schedules and then shuts down the scheduler's threads.
 */
package com.talrazo.probe.ncm.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.ncm.config.NCMConfigFetcher;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.datacollection.NCMBackupSchedule;
import com.talrazo.probe.ncm.datacollection.NCMFileUploader;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.ncm.util.NCMUtil;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

public class NCMController {
	
	/**
	 * Null until initializeModule runs; stopModule relies on this null check to skip shutdown when
	 * the module was never initialized.
	 */
	private static ScheduleManager scheduler = null;
	
	public static ScheduleManager getScheduler() {
		return scheduler;
	}
	
	public static void initializeModule() {
		NetflowLogger.log("[NCMController] : Initializing NCM Module....");
		scheduler = new ScheduleManager(NetflowModuleConfig.getCommonSchedulerThreads());
	}
	
	public static void startModule() {
		NCMLogger.DCLog("[NCMController] : Starting NCM Module....");
		NetflowLogger.log("[NCMController] : Starting NCM Module....");
		
		// Initiate NCM config
		NCMModuleConfig.init();

		// Schedule sender
		scheduleDCTasks();
		
		//Schedule Common task
		scheduleCommonTasks();

		
		// Check for device template
		if (NetworkObjectHolder.is_OPM_Version_126) {
			NCMUtil.checkAndImportDeviceTemplate();
		}
	}

	private static void scheduleCommonTasks() {
		try {
			// 3600000 ms is 1 hour and 21600000 ms is 6 hours, matching the logged delay and
			// interval; a failure here is logged and does not stop startModule.
			getScheduler().scheduleTask(new NCMConfigFetcher(), 3600000L, 21600000L);
			NetflowLogger.log("[NCMController] : NCMConfigFetcher scheduled with initial delay : 1hr and interval : 6hr");
		} catch(Exception e) {
			NetflowLogger.log("[NCMController] : Exception occurred in scheduleCommonTasks : ", e);
		}
	}

	private static void scheduleDCTasks() {
		try {
			// Runs first inside the try, so if it throws, neither uploader is scheduled or
			// registered with the heartbeat.
			NCMBackupSchedule.initializeBackupSchedules();
			NetflowLogger.log("[NCMController] : NCMBackupSchedule initialized with custom backup schedules");

			// Schedule FileUploader
			getScheduler().scheduleTask(new NCMFileUploader(FileUploaderConfig.FileType.Normal), 60000L, 30000L);
			NetflowLogger.log("[NCMController] : NCMFileUploader scheduled with initial delay : 60secs initial delay and interval : 30secs");
			// Each uploader's heartbeat entry is keyed by this flag name and gets an interval of
			// 3600 and the current time, right after its task is scheduled.
			NetworkPluginHeartBeat.setNetworkInterval("isNcmFileUploaderEnabled", 3600);
			NetworkPluginHeartBeat.setNetworkThreadTime("isNcmFileUploaderEnabled", System.currentTimeMillis());

			// Schedule FailedFilesUploader
			getScheduler().scheduleTask(new NCMFileUploader(FileUploaderConfig.FileType.Failed), 60000L, 30000L);
			NetflowLogger.log("[NCMController] : NCMFailedFileUploader scheduled with initial delay : 60secs initial delay and interval : 30secs");
			NetworkPluginHeartBeat.setNetworkInterval("isNcmFailedFileUploaderEnabled", 3600);
			NetworkPluginHeartBeat.setNetworkThreadTime("isNcmFailedFileUploaderEnabled", System.currentTimeMillis());
		} catch (Exception e) {
			NetflowLogger.log("[NCMController] : Exception occurred in scheduleDCTasks : ", e);
		}
	}

	public static void stopModule() {
		NetflowLogger.log("[NCMController] : Stopping NCM Module....");
		try {
			if (scheduler != null) {
				// Backup schedules are cancelled before the threads shut down, and only when a
				// scheduler exists.
				NCMBackupSchedule.cancelAllScheduledTasks();
				scheduler.shutDownAllThreads();
			}
		} catch (Exception e) {
			NetflowLogger.log("[NCMController] : Exception occurred in stopModule : ", e);
		}
	}

}
