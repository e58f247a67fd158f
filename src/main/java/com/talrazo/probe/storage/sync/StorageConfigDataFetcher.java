/*
 * Fetches the storage module config from the server with a one-shot scheduled GET and applies it.
 * fetchConfigAndProcess guards scheduling with two statics, a pending flag and the time of the
 * last schedule, and doFinally clears the flag once a run ends. A 200 response is parsed and
 * passed to StorageModuleConfig.setConfig, and then a StorageSyncProcessor runs unless the new
 * data collection flag is set. A failure while handling it falls back to the backup file.
 * Requested config types travel as one comma-joined type parameter.
 */
package com.talrazo.probe.storage.sync;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageLogger;
import com.talrazo.probe.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StorageConfigDataFetcher extends StorageHttpClient {

	/**
	 * Set when a fetch is scheduled and cleared in doFinally; true means a fetch is still pending
	 * or running.
	 */
	private static boolean isStorageSyncAlreadyScheduled = false;
	/**
	 * Time the last fetch was scheduled, not when it ran; null until the first schedule.
	 */
	private static Long lastConfigFetchedTime = null;
	private ArrayList<String> configTypes = null;

	private StorageConfigDataFetcher() {
		this("StorageConfigDataSender", HttpMethod.GET);
	}

	private StorageConfigDataFetcher(ArrayList<String> configTypes) {
		this("StorageConfigDataSender", HttpMethod.GET);
		this.configTypes = configTypes;
	}

	private StorageConfigDataFetcher(String servletUrl, HttpMethod method) {
		super(servletUrl, method);
	}

	/**
	 * Synchronized so that checking both statics and scheduling happen as one step across callers.
	 */
	public static synchronized void fetchConfigAndProcess(ArrayList<String> params, int delayDurationInSeconds) {
		try {
			// If the flag has stayed set too long since the last schedule, it is forced off so
			// that a new fetch can be scheduled below.
			if (isStorageSyncAlreadyScheduled && lastConfigFetchedTime != null
					&& StorageUtil.isConfigFetchedDurationTooHigh(lastConfigFetchedTime)) {
				EUMLog.log("NETWORK", "[ Stroage Config Fetcher ] : StorageConfigDataFetcher forcefully resetting: "
						+ lastConfigFetchedTime);
				isStorageSyncAlreadyScheduled = false;
			}

			// Schedules only when nothing is pending and either no fetch was ever scheduled or the
			// last one is older than FETCH_CONFIG_RESET_INTERVAL; otherwise the request is dropped
			// with a log of the current state.
			if (!isStorageSyncAlreadyScheduled && (lastConfigFetchedTime == null
					|| !StorageUtil.isSyncFetchedRecently(lastConfigFetchedTime,
							StorageConstants.FETCH_CONFIG_RESET_INTERVAL))) {
				isStorageSyncAlreadyScheduled = true;
				// Example: a delay of 30 seconds is passed as 30000 ms.
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new StorageConfigDataFetcher(params),
						TimeUnit.SECONDS.toMillis(delayDurationInSeconds), -1L);
				lastConfigFetchedTime = System.currentTimeMillis();
				EUMLog.log("NETWORK",
						"[ Stroage Config Fetcher ] : StorageConfigDataFetcher scheduled once with 30 seconds delay.");
			} else {
				EUMLog.log("NETWORK",
						"[ Stroage Config Fetcher ] : StorageConfigDataFetcher not scheduled as its already scheduled");
				EUMLog.log("NETWORK",
						"[ Stroage Config Fetcher ] : lastConfigFetchedTime" + lastConfigFetchedTime + " | isStorageSyncAlreadyScheduled: " 
									+ isStorageSyncAlreadyScheduled 
									+ " | getTimeDifference: " + NetworkObjectHolder.getTimeDifference(lastConfigFetchedTime));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			EUMLog.log("NETWORK", "[ Stroage Config Fetcher ] : Exception in scheduling StorageConfigDataFetcher");
		}
	}

	@Override
	public void doBeforeInvokingUrl(String outputReportPath) {
		EUMLog.log("NETWORK",
				"[ Stroage Config Fetcher ] : Going to load Storage Config Data from Server with configType : "
						+ configTypes);

	}

	@Override
	public void doFinally() {
		// Lets the next fetchConfigAndProcess call schedule again, subject to the recent-fetch
		// interval.
		isStorageSyncAlreadyScheduled = false;
	}
	
	@Override
	protected void handleResponse(final Response resp, final String outputReportPath, final Throwable throwable) {
		if (isExceptionOrError(throwable)) {
			StorageLogger.configFetcherLog(
					"[ Stroage Config Fetcher ] : Exception in fetching config from server");
			throwable.printStackTrace();
		} else if (resp != null && resp.getStatusCode() == 200) {
			try {
				JSONObject configFromServer = getResponseAsJSON(resp);
				StorageLogger.configFetcherLog("Storage Config Received from Server: " + configFromServer.toString());
				// Replaces only the cached keys the server sent, rebuilds the device and
				// credential maps, and rewrites the backup file.
				StorageModuleConfig.setConfig(configFromServer);
				if (!NetworkObjectHolder.storageAppNewDcEnabled) {
					// Runs on the current thread with the same config types that this fetch asked
					// for.
					new StorageSyncProcessor(configTypes).run();	
				}
			} catch (Exception ex) {
				// Any failure, from parsing through the sync run, reloads the last backup file
				// written by StorageModuleConfig.
				StorageModuleConfig.setConfigFromBackupFile();
				StorageLogger.configFetcherLog(
						"Error Handling Config From Server - Response: " + new String(resp.getData()));
				ex.printStackTrace();
			}
		} else {
			// "NULL" stands in the log when no response object came back.
			String responseCode = (resp != null) ? String.valueOf(resp.getStatusCode()) : "NULL";
			StorageLogger.configFetcherLog(
					"[ Stroage Config Fetcher ] : Response error in fetching config from server. Response code: "
							+ responseCode);
		}
	}

	@Override
	public Map<String, String> getCustomParams() {
		// Null or empty types mean no extra parameter; for example, types a and b give type=a,b.
		if (configTypes == null || configTypes.isEmpty()) {
			return null;
		}
		Map<String, String> params = new HashMap<>();
		params.put("type", String.join(",", configTypes));
		return params;
	}
}
