/*
 * Tracks and starts discovery jobs, one at a time per discovery id. initiateDiscovery schedules a
 * DiscoveryProcessor on a three-thread scheduler and records the job future and the id-to-report
 * mapping. It also starts the shared status updater and the response uploaders. A busy id is
 * retried a minute later through DiscoveryReScheduler. finishDiscovery and cancelDiscoveryTask
 * release an id, and checkForIncompleteDiscoveries asks the server for unfinished discoveries and
 * feeds each one through initiateDiscovery.
 */
package com.talrazo.probe.network.discovery;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryManager {

	// to check if an instance of discovery is performed
	private static JSONObject discoveryInstanceMap = new JSONObject();

	/**
	 * Future of each running discovery job, keyed by discovery id. Together with
	 * discoveryInstanceMap, it blocks a second start for the same id.
	 */
	private static Map<String, ScheduledFuture> jobRefHolder = new HashMap<>();

	/**
	 * Returns the live object itself. The status updater embeds it in every payload so the server
	 * sees which report each running discovery belongs to.
	 */
	protected static JSONObject getDiscoveryInstanceMap() {
		return discoveryInstanceMap;
	}

	protected static final int NUM_THREADS = 3;
	public static ScheduleManager discoveryScheduleManager = new ScheduleManager(NUM_THREADS);
	
	public static boolean isDiscoveryFileUploadScheduled = false;

	/**
	 * Epoch milliseconds of the last finish or cancel, and 0 until one happens. It is volatile so
	 * readers on other threads see the latest write.
	 */
	private static volatile long lastDiscoveryCompletedTime = 0;

	public synchronized static void initiateDiscovery(Map<String, String> discoveryConfig) {
		try {
			String discoveryId = discoveryConfig.get("discovery_id");
			String reportId = discoveryConfig.get("report_id");
			if (canStartDiscovery(discoveryId)) {
				// Zero delay and zero period are passed to the discovery scheduler. The future is
				// kept so the job can later be cancelled by id.
				ScheduledFuture jobRef = discoveryScheduleManager.scheduleTask(new DiscoveryProcessor(discoveryConfig), 0, 0);
				jobRefHolder.put(discoveryId, jobRef);
				discoveryInstanceMap.put(discoveryId, reportId);
				DiscoveryStatusUpdater.initiateStatusUpdateTask();
				scheduleFileUploader();
			} else {
				EUMLog.log("NETWORK", "[DiscoveryManager] : Another discovery in progress for same profile. So rescheduled with 1 minutes delay.");
				// The retry goes to the shared probe scheduler with a 60000 ms delay. The
				// rescheduler calls back into this method, so the check repeats each minute until
				// the id is free.
				NetworkObjectHolder.getScheduler().scheduleTask(new DiscoveryReScheduler(discoveryConfig), TimeUnit.MINUTES.toMillis(1), 0);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryManager] : Exception while decrypting discovery config");
			e.printStackTrace();
		}
	}

	public static void scheduleFileUploader() throws Exception {
		// The flag makes the uploaders get scheduled once: normal files every 30 s and failed
		// files every 120 s. When called from initiateDiscovery, the class lock covers both the
		// check and the set.
		if(!isDiscoveryFileUploadScheduled) {
			NetworkObjectHolder.getScheduler().scheduleTask(new DiscoveryResponseUploader(FileUploaderConfig.FileType.Normal), 30000, 30000);
			NetworkObjectHolder.getScheduler().scheduleTask(new DiscoveryResponseUploader(FileUploaderConfig.FileType.Failed), 120000, 120000);
			isDiscoveryFileUploadScheduled = true;
		}
	}

	private static boolean canStartDiscovery(String discoveryId) {
		return !jobRefHolder.containsKey(discoveryId) && !discoveryInstanceMap.has(discoveryId);
	}

	public static void cancelDiscoveryTask(Map<String, String> config) {
		String discoveryId = config.get("discoveryId");
		// The id is read under the "discoveryId" key, and an id with no job is ignored.
		// cancel(true) allows interrupting a job that is already running.
		if (jobRefHolder.containsKey(discoveryId)) {
			ScheduledFuture jobRef = jobRefHolder.get(discoveryId);
			EUMLog.log("NETWORK", "[DiscoveryManager] : Discovery Task cancelled: " + jobRef.cancel(true));
			finishDiscovery(discoveryId);
		}
	}

	/**
	 * Both maps must be cleared here. Otherwise canStartDiscovery keeps refusing the id, and it is
	 * rescheduled every minute.
	 */
	protected static void finishDiscovery(String discoveryId) {
		jobRefHolder.remove(discoveryId);
		discoveryInstanceMap.remove(discoveryId);
		lastDiscoveryCompletedTime = System.currentTimeMillis();
	}

	// in ms
	public static long getLastDiscoveryCompletedTime() {
		return lastDiscoveryCompletedTime;
	}

	public static boolean isDiscoveryInProgress() {
		// Counts tasks in the discovery scheduler rather than entries in the maps.
		return (discoveryScheduleManager.getTaskCount() > 0);
	}

	public static long noOfDiscoveriesInProgress() {
		return discoveryScheduleManager.getTaskCount();
	}

	public static void checkForIncompleteDiscoveries() {
		try {
			// A null id makes the request carry no parameters. The body is read after run returns
			// and is null unless the reply was 200.
			DiscoveryDataService discoveryDataService = new DiscoveryDataService(null);
			discoveryDataService.run();
			String discoveryData = discoveryDataService.getDiscoveryData();

			if (discoveryData != null) {
				// The body is decrypted and then parsed as an array of profiles, and optString
				// gives an empty string for a missing field. Each profile goes through
				// initiateDiscovery, so ids already running are rescheduled rather than started
				// twice.
				JSONArray discoveryProfileArray = new JSONArray(NetflowUtil.decrypt(discoveryData));
				discoveryProfileArray.forEach(discoveryProfile -> {
					JSONObject discoveryJson = (JSONObject) discoveryProfile;
					Map<String, String> config = new HashMap<>();
					config.put("discovery_id", discoveryJson.optString("discovery_id"));
					config.put("report_id", discoveryJson.optString("report_id"));
					initiateDiscovery(config);
				});
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[DiscoveryManager] : Exception in checkForIncompleteDiscoveries");
			e.printStackTrace();
		}
	}
}
