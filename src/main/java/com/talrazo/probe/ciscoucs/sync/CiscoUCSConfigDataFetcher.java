/*
 * Schedules a single GET of the CiscoUCS config from the server on the network scheduler and hands
 * the reply to CiscoUCSModuleConfig. fetchConfigAndProcess gates scheduling with two static fields
 * shared by all calls: a pending flag and the time of the last scheduling. doFinally clears the
 * flag. handleResponse applies a good JSON reply and otherwise reloads the saved backup file, so
 * the module keeps a config when the server fails.
 */
package com.talrazo.probe.ciscoucs.sync;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ciscoucs.util.CiscoUCSConstants;
import com.talrazo.probe.ciscoucs.util.CiscoUCSLogger;
import com.talrazo.probe.ciscoucs.util.CiscoUCSUtil;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CiscoUCSConfigDataFetcher extends CiscoUCSHttpClient {

  /**
   * Set when a fetch is queued and cleared in doFinally or by the stale reset; static so all
   * callers see one pending fetch.
   */
  private static boolean isCiscoUCSSyncAlreadyScheduled = false;
  /**
   * Time in millis when the last fetch was queued, not when a reply arrived; null until the first
   * scheduling.
   */
  private static Long lastConfigFetchedTime = null;

  /**
   * Types to request; null from the no-argument constructor, which makes getCustomParams return
   * null.
   */
  private ArrayList<String> configTypes = null;

  private CiscoUCSConfigDataFetcher() {
    this("CiscoUCSConfigDataSender", HttpMethod.GET);
  }

  private CiscoUCSConfigDataFetcher(ArrayList<String> configTypes) {
    this("CiscoUCSConfigDataSender", HttpMethod.GET);
    this.configTypes = configTypes;
  }

  private CiscoUCSConfigDataFetcher(String servletUrl, HttpMethod method) {
    super(servletUrl, method);
  }

  public static synchronized void fetchConfigAndProcess(ArrayList<String> params, int delayDurationInSeconds) {
    try {
      // Clears a flag that has stayed set past the limit checked in CiscoUCSUtil, so a fetch that
      // never reached doFinally cannot block scheduling for good.
      if (isCiscoUCSSyncAlreadyScheduled && lastConfigFetchedTime != null && CiscoUCSUtil.isConfigFetchedDurationTooHigh(lastConfigFetchedTime)) {
        EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : CiscoUCSConfigDataFetcher forcefully resetting: "+ lastConfigFetchedTime);
        isCiscoUCSSyncAlreadyScheduled = false;
      }

      // Schedules only when nothing is pending and the last scheduling is outside
      // FETCH_CONFIG_RESET_INTERVAL, so calls in quick succession are dropped even after doFinally
      // has cleared the flag.
      if(!isCiscoUCSSyncAlreadyScheduled && (lastConfigFetchedTime == null || !CiscoUCSUtil.isSyncFetchedRecently(lastConfigFetchedTime, CiscoUCSConstants.FETCH_CONFIG_RESET_INTERVAL))){
        isCiscoUCSSyncAlreadyScheduled = true;
        // The delay is converted from seconds to millis, e.g. 30 becomes 30000, and the -1 period
        // matches the log's note that it runs once.
        MEOpmanagerController.getNetworkScheduler().scheduleTask(new CiscoUCSConfigDataFetcher(params), TimeUnit.SECONDS.toMillis(delayDurationInSeconds), -1l);
        // Recorded at scheduling time, so both checks above measure from when the task was queued.
        lastConfigFetchedTime = System.currentTimeMillis();
        EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : CiscoUCSConfigDataFetcher scheduled once with " + delayDurationInSeconds + " seconds delay.");
      } else {
        EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : CiscoUCSConfigDataFetcher not scheduled as its already scheduled");
        EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : lastConfigFetchedTime" + lastConfigFetchedTime
                + " | isCiscoUCSSyncAlreadyScheduled: " + isCiscoUCSSyncAlreadyScheduled
                + " | getTimeDifference: " + NetworkObjectHolder.getTimeDifference(lastConfigFetchedTime));
      }
    } catch (Exception ex) {
      CiscoUCSLogger.dcLog("Exception: "+ex.getMessage());
      EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : Exception in scheduling CiscoUCSConfigDataFetcher");
    }
  }

  @Override  
  public void doBeforeInvokingUrl(String fileName) {
    EUMLog.log("NETWORK", "[ CiscoUCS Config Fetcher ] : Going to load CiscoUCS Config Data from Server with configType : " + this.configTypes);
  }

  @Override  
  public void doFinally() {
    // Clearing the flag lets the next fetchConfigAndProcess call schedule again, still subject to
    // the recent-fetch interval.
    isCiscoUCSSyncAlreadyScheduled = false;
  }

  @Override
  protected void handleResponse(Response resp, String fileName,
      Throwable e) {
    // Only a 200 reply with no error is parsed; a null response, an error or another status loads
    // the last saved config from the backup file instead.
    if(!isExceptionOrError(e) && resp!=null && resp.getStatusCode() == 200) {
      try {
        JSONObject configFromServer = getResponseAsJSON(resp);
        CiscoUCSLogger.configFetcherLog("CiscoUCS Config Received from Server: " + configFromServer.toString());
        CiscoUCSModuleConfig.setConfig(configFromServer);
      } catch (Exception ex) {
        // A reply that fails to parse or apply also falls back to the backup file, and its raw
        // body is logged.
        CiscoUCSModuleConfig.setConfigFromBackupFile();
        CiscoUCSLogger.configFetcherLog("Error Handling Config From Server - Response: "
                + new String(resp.getData()));
        CiscoUCSLogger.dcLog("Exception: "+ex.getMessage());
      }
    } else {
      CiscoUCSLogger.dcLog("Exception: "+(e != null ? e.getMessage() : null));
      CiscoUCSModuleConfig.setConfigFromBackupFile();
    }
  }

  @Override
  public Map<String, String> getCustomParams() {
    // Several types are joined into one comma-separated value, e.g. a list of a and b sends
    // type=a,b; a null or empty list sends no custom params.
    if (configTypes != null && !configTypes.isEmpty()) {
      Map<String, String> params = new HashMap<>();
      params.put("type", String.join(",", configTypes));
      return params;
    }
    return null;
  }
}
