/*
 * Fetches the IPAM configuration from the server through a scheduler and applies it, using a
 * static flag and timestamp to avoid queuing several fetches at once. updateConfig queues a fetch
 * one minute out and sets the guard. handleResponse applies a 200 reply as fresh config or
 * otherwise falls back to the stored backup, and doFinally clears the flag.
 */
package com.talrazo.probe.ipam.config;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.ipam.startup.IPAMController;
import com.talrazo.probe.ipam.util.IPAMHttpClient;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import org.json.JSONObject;

public class IPAMConfigFetcher extends IPAMHttpClient{

	public static boolean isUpdateConfigRunning = false;
	
	public static Long  updateConfigRunningTime = null;
	
	public IPAMConfigFetcher() {
		super("getIPAMConfig", HttpMethod.GET);
	}
	
	@Override
	public void doBeforeInvokingUrl(String zipFile) {
		IPAMLogger.log("[IPAMConfigFetcher] : Invoking IPAM Config Fetcher");
	}

	public static void updateConfig() {
		try {
			// Skips only when a fetch is marked running and either no time is recorded or
			// NetworkObjectHolder.isTimeDifferenceValid accepts the recorded time with 60;
			// otherwise a new fetch is queued even though the flag is set.
			if (isUpdateConfigRunning && (updateConfigRunningTime == null || NetworkObjectHolder.isTimeDifferenceValid(updateConfigRunningTime, 60))) {
				IPAMLogger.log("[IPAMConfigFetcher] : IPAM Config Fetcher is already scheduled or last ran IPAM Config Fetcher didn't exceed 2 min.");
				return;
			}
			IPAMLogger.log("[IPAMConfigFetcher] : IPAMConfigFetcher scheduled with 1 min delay.");
			IPAMController.getScheduler().scheduleTask(new IPAMConfigFetcher(),60 * 1000L ,-1L);
			// The flag and time are set only after scheduleTask returns, so a scheduling exception
			// leaves the guard unchanged.
			isUpdateConfigRunning = true;
			updateConfigRunningTime = NetworkObjectHolder.getCurrentTime();	
			IPAMLogger.log("[IPAMConfigFetcher] : updating value for updateConfigRunningTime as - "+ updateConfigRunningTime);
		} catch (Exception e) {
			IPAMLogger.log("[IPAMConfigFetcher] : Exception in updateConfig.", e);
		}		
	}

	@Override
	public void handleResponse(Response resp, String zipFile, Throwable thr) {
		try {
			// Success needs isExceptionOrError to reject the throwable, a non-null response and
			// status 200.
			if(!isExceptionOrError(thr) && ( resp != null && resp.getStatusCode() == 200)) { // No I18N
				try {
					IPAMLogger.log("[IPAMConfigFetcher] : Setting IPAM Config");
			    	JSONObject serverConfig = getResponseAsJSON(resp);
			    	IPAMLogger.log("[IPAMConfigFetcher] : Config fetched - " + serverConfig);
			        IPAMModuleConfig.setConfig(serverConfig , false);
				} catch (Exception e) {
					IPAMLogger.log("[IPAMConfigFetcher] : Error while parsing IPAM server config::handleResponse",e);
				}
			} else {
				IPAMLogger.log("[IPAMConfigFetcher] : Error while fetching IPAM config from server : " + resp);
				// On a failed fetch the backup server config, cached or read from file, is
				// reapplied, and that path skips the sync step.
				IPAMModuleConfig.setConfig();
			}
		}
		catch(Exception e) {
			IPAMLogger.log("[IPAMConfigFetcher] : Error in IPAMConfigFetcher::handleResponse", e);
		}
	}

	@Override
	public void doFinally() {
		// Clearing the flag lets the next updateConfig call queue a fetch again.
		isUpdateConfigRunning = false;
		IPAMLogger.log("[IPAMConfigFetcher] : IPAM config fetched and updated.");
	}
}
