/*
 * Schedules and runs fetches of NetFlow configuration over the getNetflowConfig GET request, and
 * applies the server's answer. A fetch is either complete or limited to the GLOBAL, DEVICES or
 * APPTEMPLATES types. Each static update method checks a static flag, queues a new fetcher on the
 * NetflowController scheduler and sets that flag; doFinally clears the flag that matches the
 * fetcher's types, so the same kind of request can be queued again. getCustomParams turns the
 * types into a comma-separated type parameter. handleResponse stores the result in
 * NetflowModuleConfig and restarts the module or the DC when the port or the unified DC setting
 * changed while the module is running.
 */
package com.talrazo.probe.netflow.config;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.http.NetflowHttpClient;
import com.talrazo.probe.netflow.startup.NetflowController;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NetflowConfigFetcher extends NetflowHttpClient
{
    /**
     * Complete-update flag; unlike the three typed flags below, updateConfig can queue again while
     * it is set, depending on the recorded time.
     */
    public static boolean isCompleteUpdateScheduled = false;
    public static boolean isGlobalConfigUpdateScheduled = false;
    public static boolean isDevicesConfigUpdateScheduled = false;
    public static boolean isApplicationsConfigUpdateScheduled = false;
    
    /**
     * Time recorded when the last complete update was queued and read by the time check in
     * updateConfig; it is null until the first one.
     */
    private static Long completeUpdateConfigRunningTime = null;

    public static void updateConfig()
    {
        try
        {
            // Skips when a complete update is flagged and either no time was recorded or
            // NetworkObjectHolder.isTimeDifferenceValid accepts the recorded time against 300; a
            // flagged update whose time check fails is queued again.
            if (isCompleteUpdateScheduled && (completeUpdateConfigRunningTime == null || NetworkObjectHolder.isTimeDifferenceValid(completeUpdateConfigRunningTime, 300)))
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateNetflowConfig is already scheduled or the boolean 'isCompleteUpdateScheduled' may not be set to false.");
            }
            else
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateNetflowConfig is scheduled with 1min delay.");
                // The fetcher has no config types, so it sends no type parameter and doFinally
                // clears only isCompleteUpdateScheduled; 1 * 60 * 1000 is 60000, matching the
                // one-minute log text.
                NetflowController.getScheduler().scheduleTask(new NetflowConfigFetcher(), 1 * 60 * 1000l, -1l);
                // The flag and the time are set only after scheduleTask returns, so if it throws,
                // the catch below leaves the flag unset and a later call can try again.
                isCompleteUpdateScheduled = true;
                completeUpdateConfigRunningTime = NetworkObjectHolder.getCurrentTime();
                NetflowLogger.log("[NetflowConfigFetcher] : setting value for completeUpdateConfigRunningTime : " + completeUpdateConfigRunningTime);
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowConfigFetcher] : Exception in updateConfig : ", e);
        }
    }
    
    public static void updateGlobalConfig()
    {
        try
        {
            // There is no time check here: the flag alone decides, and only doFinally of a GLOBAL
            // fetcher clears it.
            if (!isGlobalConfigUpdateScheduled)
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateGlobalConfig is scheduled with 1min delay.");
                NetflowController.getScheduler().scheduleTask(new NetflowConfigFetcher("GLOBAL"), 1 * 60 * 1000l, -1l);
                isGlobalConfigUpdateScheduled = true;
            }
            else
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateGlobalConfig is already scheduled.");
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowConfigFetcher] : Exception in updateGlobalConfig : ", e);
        }
    }
    
    public static void updateDevicesConfig()
    {
        try
        {
            if (!isDevicesConfigUpdateScheduled)
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateDevicesConfig is scheduled with 1min delay.");
                // Same pattern as updateGlobalConfig; the DEVICES string must match the case in
                // doFinally for the flag to be cleared.
                NetflowController.getScheduler().scheduleTask(new NetflowConfigFetcher("DEVICES"), 1 * 60 * 1000l, -1l);
                isDevicesConfigUpdateScheduled = true;
            }
            else
            {
                NetflowLogger.log("[NetflowConfigFetcher] : UpdateDevicesConfig is already scheduled.");
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowConfigFetcher] : Exception in updateDevicesConfig : ", e);
        }
    }
    
    public static void updateApplicationsConfig()
    {
        try
        {
            if (!isApplicationsConfigUpdateScheduled)
            {
                NetflowLogger.log("[NetflowConfigFetcher] : updateApplicationsConfig is scheduled with 1min delay.");
                // The APPTEMPLATES string must match the case in doFinally, or
                // isApplicationsConfigUpdateScheduled stays true.
                NetflowController.getScheduler().scheduleTask(new NetflowConfigFetcher("APPTEMPLATES"), 1 * 60 * 1000l, -1l);
                isApplicationsConfigUpdateScheduled = true;
            }
            else
            {
                NetflowLogger.log("[NetflowConfigFetcher] : updateApplicationsConfig is already scheduled.");
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowConfigFetcher] : Exception in updateApplicationsConfig : ", e);
        }
    }

    /**
     * Requested config types; null means a complete fetch, which both getCustomParams and
     * doFinally test for.
     */
    private ArrayList<String> configTypes = null;
    public NetflowConfigFetcher()
    {
        super("getNetflowConfig", HttpMethod.GET);
    }
    
    public NetflowConfigFetcher(String configType)
    {
        this();
        // A null or empty type leaves configTypes null, so the fetcher acts as a complete update
        // and clears isCompleteUpdateScheduled when done.
        if (configType != null && !configType.isEmpty())
        {
            configTypes = new ArrayList<String>();
            configTypes.add(configType);
        }
    }
    
    public NetflowConfigFetcher(ArrayList<String> configTypes)
    {
        this();
        // The list is stored as given; an empty list sends no type parameter, and doFinally then
        // clears no flag.
        this.configTypes = configTypes;
    }

    @Override
    public void handleResponse(Response resp, String zipFile, Throwable thr)
    {
        try {
            // Only a 200 with no reported error is applied; a null response, any other status or
            // an error takes the else branch.
            if (!isExceptionOrError(thr) && resp != null && resp.getStatusCode() == 200)
            {
                try
                {
                    JSONObject configJson = getResponseAsJSON(resp);
                    NetflowLogger.log("[NetflowConfigFetcher] : Netflow Config Data received : " + configJson);
                    // The old unified DC value is read before setConfig replaces the config, and
                    // only when the response carries globalConfig.unified_dc_enabled; otherwise it
                    // stays null and no DC restart is considered.
                    Boolean previousNetflowDcVal = null;
                    if (configJson.has("globalConfig") && configJson.getJSONObject("globalConfig").has("unified_dc_enabled")) {
                        previousNetflowDcVal = NetflowModuleConfig.isUnifiedDcEnabled();
                    }
                    NetflowModuleConfig.setConfig(configJson);
                    Integer configuredPort = NetflowModuleConfig.getNetflowPort();
                    int listeningPort = NetUtils.getNetFlowPort();
                    // configuredPort is unboxed here, so the values compare as numbers; a
                    // listening port of zero or less, or no configured port, skips the restart
                    // check.
                    if (configuredPort != null && listeningPort > 0 && configuredPort != listeningPort)
                    {
                        if (NetworkObjectHolder.getModuleCurrentStatus()) { // restart only if module is started
                            NetflowLogger.log("[NetflowConfigFetcher] : NetFlow port changed from " + listeningPort + " to " + configuredPort + ". Restarting the network module.");
                            NetUtils.restartOpManager();
                        }
                    }
                    if (previousNetflowDcVal != null) {
                        // A change in the unified DC setting, such as false before and true after,
                        // calls NetflowController.restartDc, but only while the module status is
                        // true.
                        if (NetflowModuleConfig.isUnifiedDcEnabled() != previousNetflowDcVal) {
                            if (NetworkObjectHolder.getModuleCurrentStatus()) { // restart only if module is started
                                NetflowController.restartDc();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures in parsing or applying are only logged; the no-argument setConfig
                    // of the error branch is not called here.
                    NetflowLogger.log("[NetflowConfigFetcher] : Exception while parsing the Config JSON : ", e);
                }
            }
            else
            {
                NetflowLogger.log("[NetflowConfigFetcher] : Error while getting Netflow Config Data from server : " + resp);
                // On a failed request, the no-argument setConfig is used in place of server data.
                NetflowModuleConfig.setConfig();
            }
        } catch (Exception e) {
            NetflowLogger.log("Exception in NetflowConfigFetcher::handleResponse : ", e);
        }
    }

    @Override
    public void doBeforeInvokingUrl(String zipFile)
    {
        NetflowLogger.log("[NetflowConfigFetcher] : Going to load Netflow Config Data from Server with configType : " + configTypes);
    }
    
    @Override
    public HashMap<String, String> getCustomParams()
    {
        if (configTypes != null && !configTypes.isEmpty())
        {
            HashMap<String, String> params = new HashMap<String, String>();
            // For example, GLOBAL and DEVICES become type=GLOBAL,DEVICES.
            params.put("type", String.join(",", configTypes));
            return params;
        }
        else
        {
            // A complete fetch adds no type parameter.
            return null;
        }
    }
    
    @Override
    public void doFinally()
    {
        if (configTypes == null)
        {
            isCompleteUpdateScheduled = false;
        }
        else
        {
            // Types other than the three known names match no case and clear nothing.
            for (String configType : configTypes)
            {
                switch (configType)
                {
                    case "GLOBAL":
                        isGlobalConfigUpdateScheduled = false;
                        break;
                        
                    case "DEVICES":
                        isDevicesConfigUpdateScheduled = false;
                        break;
                        
                    case "APPTEMPLATES":
                        isApplicationsConfigUpdateScheduled = false;
                        break;
                }
            }
        }
    }
}
