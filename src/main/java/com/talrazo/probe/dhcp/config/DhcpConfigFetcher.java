package com.talrazo.probe.dhcp.config;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.dhcp.startup.DhcpController;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.NetworkHttpClient;

import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

/**
 * This class fetches the DHCP configuration from the DHCP config URL and sets
 * the DHCP module config.
 * 
 * And schedules the config fetcher.
 * 
 */
public class DhcpConfigFetcher extends NetworkHttpClient {

	/**
	 * updateConfig clears this flag in its finally block. It therefore blocks a second caller only
	 * between the check and the return of scheduleTask, not while the scheduled task is still
	 * pending.
	 */
	public static boolean isConfigFetcherScheduled = false;

	public DhcpConfigFetcher() {
		super("getDHCPConfig", HttpMethod.GET);
	}

	@Override
	protected String getModuleUrlPrefix() {
		return "dhcp";
	}

	@Override
	public void doBeforeInvokingUrl(String requestBody) {
		DhcpLogger.log("[DhcpConfigFetcher] : Invoking DHCP Config Fetcher");
	}

	@Override
	protected void handleResponse(Response resp, String requestBody, Throwable thr) {
		try {
			// Any failure, whether an exception, no response or a non-200 status, falls back to
			// the backed-up config. That path skips the sync.
			if (isExceptionOrError(thr) || resp == null || resp.getStatusCode() != 200) {// Error cases
				DhcpLogger.log("[DhcpConfigFetcher] : Failed to fetch DHCP Config");
				DhcpModuleConfig.setConfig();
			} else { // Success case
				try {
					DhcpLogger.log("[DhcpConfigFetcher] : Successfully fetched DHCP Config. Setting DHCP Config.");
					JSONObject serverConfig = getResponseAsJSON(resp);
					// Only the devices part is logged; the credential part holds secrets
					DhcpLogger.log("[DhcpConfigFetcher] : DHCP Devices Config : "
							+ (serverConfig != null ? serverConfig.optJSONObject("devices_config") : null));
					// Passing false marks this as live config, so it is written to the backup file
					// and a sync runs afterwards.
					DhcpModuleConfig.setConfig(serverConfig, false);
				} catch (Exception e) {
					DhcpLogger.log(
							"[DhcpConfigFetcher] : Exception in handleResponse while setting DHCP Config.", e);
				}
			}
		} catch (Exception e) {
			DhcpLogger.log("[DhcpConfigFetcher] : Exception in handleResponse.", e);
		}
	}

	/**
	 * Fetches the DHCP config and sets the DHCP module config.
	 * 
	 * @param isFetchNow if true, fetches the config now.
	 * @return ScheduledFuture of the DHCP config fetcher.
	 */
	public static ScheduledFuture<?> updateConfig(boolean isFetchNow) {
		ScheduledFuture<?> configFetcherScheduledFuture = null;
		try {
			if (!isConfigFetcherScheduled) {
				isConfigFetcherScheduled = true;
			} else {
				DhcpLogger.log("[DhcpConfigFetcher] : DHCP Config Fetcher is already scheduled.");
				// Returns null when another call is in the middle of scheduling.
				return configFetcherScheduledFuture;
			}

			// Initial delay is 1 minute.
			long initialDelay = isFetchNow ? 0 : 60000L;
			DhcpLogger.log("[DhcpConfigFetcher] : DHCP Config Fetcher is scheduled "
					+ (isFetchNow ? "now" : "with initial delay of " + (initialDelay / (1000 * 60)) + " min."));

			configFetcherScheduledFuture = DhcpController.getScheduler().scheduleTask(new DhcpConfigFetcher(),
					initialDelay, -1L);

		} catch (Exception e) {
			DhcpLogger.log("[DhcpConfigFetcher] : Exception in updateConfig.", e);
		} finally {
			isConfigFetcherScheduled = false;
		}

		return configFetcherScheduledFuture;

	}

}
