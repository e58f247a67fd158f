/*
 * Runs a one-shot HTTP GET task named "getWLCConfig" through the WLC controller's scheduler and
 * applies the reply to WLCModuleConfig. A static flag ensures only one fetch is pending at a time.
 * updateConfig sets the flag and schedules an instance, handleResponse applies the JSON or calls
 * the no-argument fallback, and doFinally clears the flag so the next call can schedule again.
 */
package com.talrazo.probe.wlc.config;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCHttpClient;
import com.talrazo.probe.wlc.util.WLCLogger;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public class WLCConfigFetcher extends WLCHttpClient {
   /**
    * Shared by every instance. It is set before scheduling and cleared by doFinally or when
    * scheduling fails, and while it is set updateConfig returns null without scheduling.
    */
   public static boolean isConfigFetcherScheduled = false;

   public WLCConfigFetcher() {
      super("getWLCConfig", HttpMethod.GET);
   }

   /**
    * Builds a new fetcher on each call; no instance is shared.
    */
   public static WLCConfigFetcher getInstance() {
      return new WLCConfigFetcher();
   }

   @Override
   public void doBeforeInvokingUrl(String zipFile) {
      WLCLogger.log("[WLCConfigFetcher] : Invoking WLC Config Fetcher");
   }

   @Override
   public Integer getSocketTimeout() {
      return NetworkObjectHolder.wlcConfigFetcherSocketTimeout;
   }

   public static ScheduledFuture<?> updateConfig() {
      return updateConfig(false);
   }

   /**
    * Delay is 0 ms when now is true, otherwise 60000 ms. The returned future is null when a fetch
    * is already pending, when the scheduler is missing, or when scheduling throws.
    */
   public static ScheduledFuture<?> updateConfig(boolean now) {
      ScheduledFuture<?> updateConfigScheduledFuture = null;

      try {
         if (isConfigFetcherScheduled) {
            WLCLogger.log("[WLCConfigFetcher] : WLC Config Fetcher is already scheduled.");
            return updateConfigScheduledFuture;
         }

         long initialDelay = now ? 0 : Duration.ofMinutes(1).toMillis();
         // The flag is raised before scheduleTask, so a second caller racing in sees it. Each
         // failure path below lowers it again.
         isConfigFetcherScheduled = true;

         ScheduleManager scheduler = WLCController.getScheduler();
         if (scheduler != null) {
            updateConfigScheduledFuture = scheduler.scheduleTask(new WLCConfigFetcher(), initialDelay, -1L);
            // initialDelay / 60000 is integer division, so the log shows 0 or 1 min.
            WLCLogger.log(
                  "[WLCConfigFetcher] : WLC Config Fetcher is scheduled with initial delay of " + (initialDelay / 60000) + " min.");
         } else {
            WLCLogger.log("[WLCConfigFetcher] : Scheduler is null. WLC Module not initialized. WLC Config Fetcher not scheduled.");
            isConfigFetcherScheduled = false;
         }
      } catch (Exception e) {
         // The flag is reset only if no future was obtained; if the task was scheduled and a later
         // step threw, the task's own doFinally clears it.
         if (updateConfigScheduledFuture == null) {
            isConfigFetcherScheduled = false;
         }
         WLCLogger.log("[WLCConfigFetcher] : Exception in updateConfig : ", e);
      }

      return updateConfigScheduledFuture;
   }

   @Override
   public void handleResponse(Response resp, String zipFile, Throwable thr) {
      try {
         // Any thrown error, a null response, or any status other than 200 (even 204) takes the
         // failure path.
         if (isExceptionOrError(thr) || resp == null || resp.getStatusCode() != 200) {
            WLCLogger.log("[WLCConfigFetcher] : Failed to fetch WLC Config");
            // On failure the no-argument setConfig runs in place of applying server JSON, and the
            // method returns before parsing.
            WLCModuleConfig.setConfig();
            return;
         }

         try {
            WLCLogger.log("[WLCConfigFetcher] : Successfully fetched WLC Config. Setting WLC Config.");
            JSONObject serverConfig = getResponseAsJSON(resp);
            WLCLogger.log("[WLCConfigFetcher] : WLC Config : " + serverConfig);
            WLCModuleConfig.setConfig(serverConfig, false);
         } catch (Exception e) {
            WLCLogger.log("[WLCConfigFetcher] : Exception in handleResponse while setting WLC Config.", e);
         }
      } catch (Exception e) {
         WLCLogger.log("[WLCConfigFetcher] : Exception in handleResponse.", e);
      }
   }

   @Override
   public void doFinally() {
      // Clearing the flag here is what lets a later updateConfig schedule a fresh fetch.
      isConfigFetcherScheduled = false;
      WLCLogger.log("[WLCConfigFetcher] : Completed fetching WLC Config.");
   }
}
