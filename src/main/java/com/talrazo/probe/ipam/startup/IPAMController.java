/*
 * Runs the IPAM module's lifecycle through static state. initialiseModule creates the shared
 * ScheduleManager, and it must be called before startModule; otherwise every scheduling call fails
 * on a null scheduler and only logs the exception. startModule loads the module config, pushes the
 * alert settings through the API client, and schedules four periodic tasks: data collection, file
 * upload, config fetching and subnet discovery. stopModule shuts down all scheduler threads.
 */
package com.talrazo.probe.ipam.startup;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.ipam.config.IPAMConfigFetcher;
import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.ipam.datacollection.IPAMDataCollector;
import com.talrazo.probe.ipam.datacollection.IPAMFileUploader;
import com.talrazo.probe.ipam.util.IPAMAPIClient;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.ipam.util.IPAMSubnetDiscovery;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

public class IPAMController {

	/**
	 * The single scheduler shared by every IPAM task and exposed through getScheduler.
	 */
	private static ScheduleManager scheduler = null;
	private static ScheduledFuture dcScheduledFuture = null;

	public static ScheduleManager getScheduler() {
		return scheduler;
	}

	public static void initialiseModule() {
		IPAMLogger.log("[IPAMController] : Initialising IPAM module.....");
		scheduler = new ScheduleManager(NetflowModuleConfig.getCommonSchedulerThreads());
	}

	public static void startModule() {
		IPAMModuleConfig.init();
		IPAMLogger.log("[IPAMController] : Starting IPAM Module.....");

		IPAMAPIClient client = new IPAMAPIClient("[IpamController] : ");
		IPAMLogger.log("[IPAMController] : Updating IPAM Transient Days result - " + client.configureIpamAlerts());

		scheduleDCTask();
		scheduleCommonTask();
		sendDiscovedSubnets();
	}

	public static void sendDiscovedSubnets() {
		try {
			// First runs 10 s after start, then every 6 h.
			scheduler.scheduleTask(new IPAMSubnetDiscovery(), 10000L, 6 * 60 * 60 * 1000L);
			IPAMLogger.log("[IPAMController] : IPAMSubnetDiscovery scheduled with initial delay 10 sec and interval 6 hr");
		} catch (Exception e) {
			IPAMLogger.log("[IPAMController] : Exception in sendDiscovedSubnets : ", e);
		}
	}

	public static void scheduleCommonTask() {
		try {
			// First runs after 1 h, then every 2 h.
			scheduler.scheduleTask(new IPAMConfigFetcher(), 60 * 60 * 1000L, 2 * 60 * 60 * 1000L);
			IPAMLogger.log("[IPAMController] : IPAMConfigFetcher scheduled with initial delay 1hr and interval 2 hr");
		} catch (Exception e) {
			IPAMLogger.log("[IPAMController] : Exception in scheduleCommonTask : ", e);
		}
	}

	public static void scheduleDCTask() {
		try {

			// Aligns the first DC run to one minute past the next ten-minute mark. At 12:37:20 the
			// value is 7 % 10 = 7, so startMinute becomes 10 − 7 + 1 = 4 and the delay is 240000 −
			// 20000 = 220000 ms, giving 12:41:00. At 12:40:30 the value is 0, so startMinute is 1
			// and the delay is 30000 ms. At exactly 12:41:00 the delay is a full 10 min.
			int delay = 1;
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
			int startMinute = (cal.get(Calendar.MINUTE) % 10);
			if (startMinute >= delay) {
				startMinute = 10 - startMinute + delay;
			} else
				startMinute = delay;

			long initialDelay = (startMinute * 60 * 1000L) - (cal.get(Calendar.SECOND) * 1000L);

			dcScheduledFuture = getScheduler().scheduleTask(new IPAMDataCollector(), initialDelay, 60 * 60 * 1000L);
			// Shows whole minutes when the delay is over 60 s (integer division, so 220000 ms logs
			// "3 min") and seconds otherwise.
			IPAMLogger.log("[IPAMController] : DC task scheduled with initial delay " + ((initialDelay / 1000) > 60 ? ((initialDelay / (60 * 1000)) + " min ") : ((initialDelay / 1000) + " sec ")) + "and at 1 hr interval.");
			// Uploader starts after 1 min and repeats every 30 s.
			getScheduler().scheduleTask(new IPAMFileUploader(), 60000L, 30000L);
			IPAMLogger.log("[IPAMController] : File Uploder scheduled with initial delay 1 min and interval 30 sec.");
		} catch (Exception e) {
			IPAMLogger.log("[IPAMController] : Exception in scheduleDCTask : ", e);
		}
	}

	public static void stopModule() {
		IPAMLogger.log("[IPAMController] : Stopping IPAM Module.....");
		try {
			// Guards against stopModule being called before initialiseModule.
			if (scheduler != null) {
				scheduler.shutDownAllThreads();
			}
		} catch (Exception e) {
			IPAMLogger.log("[IPAMController] : Exception in stopModule : ", e);
		}
	}

}
