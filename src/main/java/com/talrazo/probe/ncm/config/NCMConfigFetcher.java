/*
 * Schedules and runs fetches of NCM configuration with a GET named "getNCMConfig" and passes the
 * reply to NCMModuleConfig. Each static update method schedules a new fetcher on NCMController's
 * scheduler after 60 000 ms, guarded by a static flag so repeat requests are skipped while one is
 * pending. doFinally clears the flag or flags that match the instance's configTypes. An instance
 * with null configTypes sends no type parameter and marks a full update, while a list is sent as a
 * comma-joined "type" parameter.
 */
package com.talrazo.probe.ncm.config;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.ncm.datacollection.OpmThreadDumpCollector;
import com.talrazo.probe.ncm.startup.NCMController;
import com.talrazo.probe.ncm.util.NCMHttpClient;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class NCMConfigFetcher extends NCMHttpClient{

	/**
	 * Set when a full update is scheduled and cleared in doFinally of an instance with null
	 * configTypes; it is public, so other code can also read or reset it.
	 */
	public static boolean isCompleteUpdateScheduled = false;
	private static Long completeUpdateConfigRunningTime = null;
	
	private static boolean isServerSettingsConfigUpdateScheduled = false;
	private static boolean isDevicesConfigUpdateScheduled = false;
	private static boolean isDeviceTemplateConfigUpdateScheduled = false;
	
	public static void updateConfig(){
		try {
			// A set flag blocks a new full update only while no schedule time is stored or
			// NetworkObjectHolder.isTimeDifferenceValid accepts that time with 300. Otherwise a
			// new fetcher is scheduled even though the flag is still set.
			if(isCompleteUpdateScheduled && (completeUpdateConfigRunningTime == null || NetworkObjectHolder.isTimeDifferenceValid(completeUpdateConfigRunningTime,300))){
				NCMLogger.log("[NCMConfigFetcher] : UpdateNCMConfig is already scheduled or 'isCompleteUpdateScheduled' not be set to false yet.");
			} else{
				NCMLogger.log("[NCMConfigFetcher] : UpdateNCMConfig is scheduled with 1min delay.");
				(NCMController.getScheduler()).scheduleTask(new NCMConfigFetcher(), 60 * 1000L, -1);
				isCompleteUpdateScheduled = true;
				completeUpdateConfigRunningTime = NetworkObjectHolder.getCurrentTime();
				NCMLogger.log("[NCMConfigFetcher] : setting value for completeUpdateConfigRunningTime : "+ completeUpdateConfigRunningTime);
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMConfigFetcher] : Exception in updateConfig : ",e);
		}
	}
	
	public static void updateServerSettingsConfig(){
		try {
			if(!isServerSettingsConfigUpdateScheduled){
				NCMLogger.log("[NCMConfigFetcher] : updateServerSettingsConfig is scheduled with 1min delay.");
				(NCMController.getScheduler()).scheduleTask(new NCMConfigFetcher("SERVERSETTINGS"), 60 * 1000L, -1);
				isServerSettingsConfigUpdateScheduled = true;
			} else{
				NCMLogger.log("[NCMConfigFetcher] : updateServerSettingsConfig is already scheduled.");
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMConfigFetcher] : Exception in updateServerSettingsConfig : ",e);
		}
	}
	
	public static void updateDevicesConfig(){
		try {
			if(!isDevicesConfigUpdateScheduled){
				NCMLogger.log("[NCMConfigFetcher] : updateDevicesConfig is scheduled with 1min delay.");
				(NCMController.getScheduler()).scheduleTask(new NCMConfigFetcher("DEVICES"), 60 * 1000L, -1);
				isDevicesConfigUpdateScheduled = true;
			} else{
				NCMLogger.log("[NCMConfigFetcher] : updateDevicesConfig is already scheduled.");
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMConfigFetcher] : Exception in updateDevicesConfig : ",e);
		}
	}
	
	public static void updateDeviceTemplateConfig(){
		try {
			if(!isDeviceTemplateConfigUpdateScheduled){
				NCMLogger.log("[NCMConfigFetcher] : updateDeviceTemplateConfig is scheduled with 1min delay.");
				(NCMController.getScheduler()).scheduleTask(new NCMConfigFetcher("DEVICETEMPLATES"), 60 * 1000L, -1);
				isDeviceTemplateConfigUpdateScheduled = true;
			} else{
				NCMLogger.log("[NCMConfigFetcher] : updateDeviceTemplateConfig is already scheduled.");
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMConfigFetcher] : Exception in updateDeviceTemplateConfig : ",e);
		}
	}
	
	/**
	 * A null, empty or unknown type falls back to a full update, and each known type schedules
	 * only its own partial fetch.
	 */
	public static void updateConfigByType(String configType) {
		if(configType != null && !configType.isEmpty()) {
			switch (configType) {
				case "SERVERSETTINGS":
					updateServerSettingsConfig();
					break;
				case "DEVICES":
					updateDevicesConfig();
					break;
				case "DEVICETEMPLATES":
					updateDeviceTemplateConfig();
					break;
				default:
					NCMLogger.log("[NCMConfigFetcher] : Unknown configType: " + configType + " , triggering full config update.");
					updateConfig();
			}
		} else {
			updateConfig();
		}
	}

	/**
	 * null means a full fetch, and doFinally uses the same null test. The list constructor stores
	 * the caller's list reference, and an empty list sends no type parameter but clears no flag in
	 * doFinally.
	 */
	private ArrayList<String> configTypes = null;
	/**
	 * Passed to NCMModuleConfig.setConfig on both the error path and the success path.
	 */
	public boolean isMigration = false;
	public NCMConfigFetcher() {
		super("getNCMConfig", HttpMethod.GET);
	}
	
	/**
	 * Builds a full-config fetcher, because configTypes stays null.
	 */
	public NCMConfigFetcher(boolean isMigration) {
		this();
		this.isMigration = isMigration;
	}
	
	/**
	 * A null or empty type leaves configTypes null, which turns this into a full fetch that clears
	 * isCompleteUpdateScheduled in doFinally.
	 */
	public NCMConfigFetcher(String configType) {
		this();
		if(configType != null && !configType.isEmpty()) {
			configTypes = new ArrayList<>();
			configTypes.add(configType);
		}
	}
	
	public NCMConfigFetcher(ArrayList<String> configTypes) {
		this();
		this.configTypes = configTypes;
	}
	
	@Override
	public void handleResponse(Response resp, String file, Throwable thr)
	{
		try{
		OpmThreadDumpCollector.printThreadCheckLog("NCMConfigFetcher begins");

		if(isExceptionOrError(thr) || resp == null || resp.getStatusCode() != 200)
		{
			NCMLogger.log("[NCMConfigFetcher] : Error while getting NCM Config Data from server : " + resp);
			// On a failed request, setConfig is still called with just the migration flag, so the
			// config module is set even without server data.
			NCMModuleConfig.setConfig(isMigration);
			OpmThreadDumpCollector.printThreadCheckLog("NCMConfigFetcher ends");
			return;
		}
		try {
			NCMLogger.log("[NCMConfigFetcher] : Fetching NCM config");
			JSONObject configJson = getResponseAsJSON(resp);
			// Parsing and applying share one catch, so a bad JSON body is logged and leaves the
			// config as it was.
			NCMModuleConfig.setConfig(configJson, false, isMigration);
		} catch (Exception e) {
			NCMLogger.log("[NCMConfigFetcher] : Exception while parsing the Config JSON : ", e);
		}

		OpmThreadDumpCollector.printThreadCheckLog("NCMConfigFetcher ends");
		} catch (Exception e){   
			NCMLogger.log("Exception in NCMConfigFetcher::handleResponse : ", e);
		}
	}
	
	@Override
	public void doBeforeInvokingUrl(String file)
	{
		NCMLogger.log("[NCMConfigFetcher] : Going to load NCM Config Data from Server with configType : "+ configTypes);
	}
	
	@Override
	public HashMap<String, String> getCustomParams() {
		if(configTypes != null && !configTypes.isEmpty()) {
			HashMap<String, String> params = new HashMap<String, String>();
			// For example, ["DEVICES","DEVICETEMPLATES"] becomes type=DEVICES,DEVICETEMPLATES.
			params.put("type", configTypes.stream().collect(Collectors.joining(",")));
			return params;
		}
		return null;
	}
	
	@Override
	public void doFinally() {
		// Clearing the flag set by the scheduling method that created this instance lets the next
		// request of that type be scheduled again.
		if(configTypes == null) {
			isCompleteUpdateScheduled = false;
		} else {
			for(String configType: configTypes) {
				switch (configType) {
					case "SERVERSETTINGS":
						isServerSettingsConfigUpdateScheduled = false;
						break;
					case "DEVICES":
						isDevicesConfigUpdateScheduled = false;
						break;
					case "DEVICETEMPLATES":
						isDeviceTemplateConfigUpdateScheduled = false;
						break;
					// Types other than the three known ones have no flag to clear.
					default:
				}
			}
		}
	}
}
