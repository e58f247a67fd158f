/*
 * Holds the trap monitoring configuration received from the server in static state, and answers
 * per-trap lookups and daily license checks from it. setTrapConfig is the entry point: it syncs
 * settings and trap processors, replaces or merges the device-to-trap map, and then rebuilds the
 * device name map, the active keys and the per-trap allowed and used counts. Lookups such as
 * getTrapProcessorKey and isTrapLimitExceeded read those maps, so setTrapConfig must have run
 * first. isTrapConfigInitialized is set true when a run rebuilds the maps and false when a run
 * throws.
 */
package com.talrazo.probe.network.trap;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.WMSNetworkMessageProcessor;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrapConfig { 
	
	/**
	 * Compared with a trap's "managed" value; getTrapProcessorKey returns a key only for traps
	 * whose value equals TRAP_ACTIVE.
	 */
	public static final int TRAP_ACTIVE = 1;
	public static final int TRAP_SUSPENDED = 2; 
	
	/**
	 * Keyed by device s247 id; each value is a JSON object keyed by trap name whose entries carry
	 * "s247id", "limit", "used" and "managed". A full fetch replaces it and a DEVICE fetch merges
	 * into it.
	 */
	private static ConcurrentHashMap<String, JSONObject> trapMonitors = null;
	/**
	 * Taken from the "timeZone" field of the last non-DEVICE fetch and used to compute the next
	 * license reset.
	 */
	private static String userTimeZone = null;
	private static boolean isTrapConfigInitialized = false;
	
	//License Management
	private static ConcurrentHashMap<String, Integer> trapAllowedLicenseCountMap  = null;
	/**
	 * Keyed by trap s247id; it counts traps handled since the last daily reset and is zeroed by
	 * resetLicenseDailyLimit.
	 */
	private static ConcurrentHashMap<String, Integer> trapUsedLicenseCountMap = null;
	/**
	 * Epoch milliseconds of the next midnight in userTimeZone, when used counts are zeroed.
	 */
	private static Long licenseDailyLimitResetTime = null;
	
	//Devices related
	public static ConcurrentHashMap<String, String> s247DeviceNameKeyMap = null;
	/**
	 * s247 ids of the devices in trapMonitors, added on each run that is not TRAP_PROCESSORS.
	 */
	public static HashSet<String> activeMonitorKeys = null;
	
	/**
	 * A fetchType of "DEVICE" merges the "trapMonitors" entries, which arrive as a JSON string,
	 * into the existing map. Any other type replaces timeZone, and also the trap processors and
	 * trapMonitors when present. "TRAP_PROCESSORS" stops after that; every other type then
	 * rebuilds the derived maps and license counts from the whole trapMonitors map.
	 */
	public static void setTrapConfig(JSONObject trapConfig, String fetchType) {
		try {
			boolean isCompleteUpdate = true;
			
			// Settings errors are caught here so that a bad settings block does not stop the
			// monitor and license update below.
			try{
				if(trapConfig.has("settings")){
					JSONObject settingsObj = trapConfig.getJSONObject("settings");
					if(!settingsObj.isEmpty()) {	
						Map<String,String> settingsMap = NetUtils.jsonToMap(settingsObj);
						TrapMonitorUtil.syncTrapSettings(settingsMap, 22);
					}
				}
			}catch(Exception eum){
				EUMLog.log("TRAPDC", "[TrapConfig] : Exception in setTrapConfig.settings");
				eum.printStackTrace();
			}
			
			if("DEVICE".equals(fetchType) && trapConfig.has("trapMonitors") ){				
				String trapMonitorsString = trapConfig.getString("trapMonitors");
				if(trapMonitorsString!=null && !trapMonitorsString.isEmpty()){
					JSONObject trapMonitorsObj = new JSONObject(trapMonitorsString);
					if(!trapMonitorsObj.isEmpty()) {
						Iterator<String> tempItr = trapMonitorsObj.keys();
						while(tempItr.hasNext()){
							String key = tempItr.next();
							trapMonitors.put(key, trapMonitorsObj.getJSONObject(key));
						}
					}				
				}
				// Marks a partial update, so initTrapKeysandMaps keeps the existing count maps and
				// key set instead of emptying them.
				isCompleteUpdate = false;
			}
			else{

				userTimeZone = trapConfig.optString("timeZone");
				
				if(trapConfig.has("trapProcessors")) {
					updateTrapProcessorsInOPM(trapConfig.getJSONArray("trapProcessors"));
				}
											
				if(trapConfig.has("trapMonitors")) {
					// Replaces the whole map, so devices missing from a full fetch are dropped.
					trapMonitors = getMapFromJSON(trapConfig.getJSONObject("trapMonitors"));
				}	
			}
			
			// Maps and license data are not rebuilt for a trap processors only fetch
			if(!"TRAP_PROCESSORS".equals(fetchType)) {
				//Intialize Map & Lists
				initTrapKeysandMaps(isCompleteUpdate);
					
				//Load Devices
				loadS247KeyDeviceNameMaps();
							
				//Store Device & License List
				for(String deviceS247Id : trapMonitors.keySet()) {
					activeMonitorKeys.add(deviceS247Id);
					JSONObject deviceTrapList = trapMonitors.get(deviceS247Id);
					
					// Iterate through TrapList within device
					Iterator<String> trapItr = deviceTrapList.keys();
					while(trapItr.hasNext()) {
						String trapName = trapItr.next();
						JSONObject trapDetails = deviceTrapList.getJSONObject(trapName);
						String trapKey = trapDetails.optString("s247id");
						// optInt yields 0 for a missing field, so a trap without "limit" counts as
						// exceeded at once (0 >= 0); a limit of -1 means no limit in
						// isTrapLimitExceeded. Used counts are overwritten with server values,
						// replacing any counts increased locally since the last fetch.
						trapAllowedLicenseCountMap.put(trapKey, trapDetails.optInt("limit"));
						trapUsedLicenseCountMap.put(trapKey, trapDetails.optInt("used"));
					}
				}
				
				//Set License Reset Time
				licenseDailyLimitResetTime = getLicenseResetTime(userTimeZone);
		
				isTrapConfigInitialized =  true;
				
				EUMLog.log("TRAPDC", "[TrapConfig] : TrapConfig is set. Next license reset time is : " + licenseDailyLimitResetTime + " | User Time Zone : " + userTimeZone);
				if(!isCompleteUpdate)
					EUMLog.log("TRAPDC", "[TrapConfig] : TRAP_CONFIG : "+trapMonitors);
				
			}
		} catch (Exception exe) {
			// Any failure here, such as a trap entry that is not a JSON object, marks the config
			// as not initialized.
			isTrapConfigInitialized =  false;
			EUMLog.log("TRAPDC", "[TrapConfig] : Exception in setTrapConfig");
			exe.printStackTrace();
		}	
	}


	/**
	 * Makes the client's trap processors match the received list: each processor the client lists
	 * is deleted first, then each received one is added. An empty list is only logged and leaves
	 * the existing processors untouched.
	 */
	public static void updateTrapProcessorsInOPM(JSONArray trapProcessors) {
		if(!trapProcessors.isEmpty()) {
			if(NetworkObjectHolder.isTrapDCLoggingEnabled()) 
				EUMLog.log("TRAPDC", "[TrapConfig] Received TrapProcessorsSync is " + trapProcessors);
			RestAPIClient client = new RestAPIClient(4, true);
			JSONArray listTraps = client.listTrapProcessors();
			for (int i = 0; i < listTraps.length(); i++) {
				JSONObject trapProcessor = listTraps.getJSONObject(i);
				String trapProcessorNameinit = trapProcessor.getString("trapName");
				HashMap<String, String> deleteconfigMap = new HashMap<>();
				// Deletion needs both the parse id and the name taken from the listed processor.
				deleteconfigMap.put("parserID", trapProcessor.get("parseId").toString());
				deleteconfigMap.put("trapParserName", trapProcessorNameinit);
				String result = client.deleteTrapProcessor(deleteconfigMap);
				if(NetworkObjectHolder.isTrapDCLoggingEnabled()) 
					EUMLog.log("TRAPDC", "[TrapConfig] Deleteing in TrapProcessorsSync ===> " + trapProcessorNameinit + ", result: " + result);
			}
		
			for (int i = 0; i < trapProcessors.length(); i++) {
				Properties returnProps = TrapMonitorUtil.editUpdateTrapProcessors(WMSNetworkMessageProcessor.convertJsonToMap(trapProcessors.getJSONObject(i)), 
						   false, 34, NetworkConstants.getMessageProcessorLogString(34), false);
				if(NetworkObjectHolder.isTrapDCLoggingEnabled()) 
					EUMLog.log("TRAPDC", "[TrapConfig] Adding in TrapProcessorsSync is ===> " + trapProcessors.getJSONObject(i).getString("trapParserName")  + ", result: " + returnProps);
			}
		}
		else {
			EUMLog.log("TRAPDC", "[TrapConfig] Received TrapProcessorsSync is null " + trapProcessors);
		}
	}
	
	/**
	 * A complete update replaces all four collections with empty ones. A partial update creates
	 * only the ones that are still null, so entries for earlier devices stay.
	 */
	public static void initTrapKeysandMaps(boolean isCompleteUpdate) {
		if(isCompleteUpdate || trapUsedLicenseCountMap == null)
			trapUsedLicenseCountMap = new ConcurrentHashMap<String, Integer>();
		
		if(isCompleteUpdate || trapAllowedLicenseCountMap == null)
			trapAllowedLicenseCountMap = new ConcurrentHashMap<String, Integer>();
		
		if(isCompleteUpdate || activeMonitorKeys == null)
			activeMonitorKeys = new HashSet<String>();
		
		if(isCompleteUpdate || s247DeviceNameKeyMap == null)
			s247DeviceNameKeyMap = new ConcurrentHashMap<String, String>();
	}
	
	public static boolean isTrapConfigInitialized() {
		return isTrapConfigInitialized;
	}

	/**
	 * Truncates the current time in the zone to 00:00:00.000 and adds one
	 * NetworkConstants.DAY_IN_MILLIS. For example, at 15:30 on a given day the result is 00:00 on
	 * the next day. An unrecognized zone id makes TimeZone.getTimeZone fall back to GMT.
	 */
	private static Long getLicenseResetTime(String userTimeZone) {
		Long retVal = null;

		Calendar cldr = Calendar.getInstance(TimeZone.getTimeZone(userTimeZone));
		cldr.set(Calendar.HOUR_OF_DAY, 0);
		cldr.set(Calendar.SECOND, 0);
		cldr.set(Calendar.MILLISECOND, 0);
		cldr.set(Calendar.MINUTE, 0);
		
		retVal = cldr.getTime().getTime() + NetworkConstants.DAY_IN_MILLIS;
		return retVal;
	}
	
	/**
	 * Rebuilds the map from device name to s247 id only when the module reports at least one
	 * device. With none, the previous map stays, which may be the empty one from
	 * initTrapKeysandMaps.
	 */
	public static void loadS247KeyDeviceNameMaps() {
		
		Set<String> allDevicesNames;
		//Load Device Map
		allDevicesNames = NetworkAsmModuleConfig.getAllDevicesNames();
		if(NetworkObjectHolder.isTrapDCLoggingEnabled()) 
			EUMLog.log("TRAPDC", "[TrapConfig] : loadS247KeyDeviceNameMaps loading: " + allDevicesNames);
		if(allDevicesNames!=null && allDevicesNames.size()>0){
			s247DeviceNameKeyMap = new ConcurrentHashMap<String, String>();
			for( String device : allDevicesNames){
				s247DeviceNameKeyMap.put(device, NetworkAsmModuleConfig.getSite24x7IdForDevice(device));
			}
		}
	}
	
	/**
	 * Normalizes the name with getProperDeviceName. A device absent from s247DeviceNameKeyMap
	 * returns false without asking the module config.
	 */
	public static boolean isActiveDevice(String name){
		boolean retValue = false;
		String deviceName = getProperDeviceName(name);
		if(s247DeviceNameKeyMap.containsKey(deviceName)){
			return NetworkAsmModuleConfig.isDeviceActive(deviceName);
		}
		return retValue;
	}
	
	private static void resetLicenseDailyLimit() {

		for(String key:trapUsedLicenseCountMap.keySet()) {
			trapUsedLicenseCountMap.put(key, 0);
		}
		
		// Advances from the previous reset time rather than from now, by one day per call.
		licenseDailyLimitResetTime += NetworkConstants.DAY_IN_MILLIS;
		
		EUMLog.log("TRAPDC", "[TrapConfig] : License Daily Limit is reset. Next Reset Time is : "+licenseDailyLimitResetTime);
	}
	
	/**
	 * Resets first if the reset time has passed, so the check sees the new day's counts. Returns
	 * true only when the trap has a limit other than -1 and used >= limit; for example, a limit of
	 * 100 with 100 used is exceeded. Unknown keys and a limit of -1 return false.
	 */
	public static boolean isTrapLimitExceeded(String trapkey) {
		
		if(System.currentTimeMillis() >= licenseDailyLimitResetTime) {
			resetLicenseDailyLimit();
		}
		
		boolean status = false;
		if(trapAllowedLicenseCountMap.containsKey(trapkey)&&trapAllowedLicenseCountMap.get(trapkey)!=-1){

			if(trapUsedLicenseCountMap.get(trapkey)>=trapAllowedLicenseCountMap.get(trapkey)){
				status = true;
			}
		} 

		return status;
	}
	
	/**
	 * The key must already have a used count from setTrapConfig; the value is read and written
	 * back in two separate steps.
	 */
	public static void increaseTrapUsedCount(String trapKey) {
		trapUsedLicenseCountMap.put(trapKey, trapUsedLicenseCountMap.get(trapKey) + 1);
	}
	
	public static int getTrapUsedCount(String trapKey) {
		return trapUsedLicenseCountMap.get(trapKey);
	}
	
	public static int getTrapAllowedLimit(String trapKey) {
		return trapAllowedLicenseCountMap.get(trapKey);
	}
	
	/**
	 * Returns the trap's s247id only when the normalized device name is mapped, the device's trap
	 * list has trapName, and the trap's managed value equals TRAP_ACTIVE. A suspended trap gives
	 * null.
	 */
	public static String getTrapProcessorKey(String name, String trapName) {
		String retValue = null;
		
		String deviceName = getProperDeviceName(name);			
		String s247key = s247DeviceNameKeyMap.get(deviceName).toString();
		try {
			if(trapMonitors.containsKey(s247key)) {
				JSONObject trapList = trapMonitors.get(s247key);
				
				if(trapList.has(trapName)) {
					JSONObject trap = trapList.getJSONObject(trapName);
					if(trap.optInt("managed")==TrapConfig.TRAP_ACTIVE)
						retValue = trap.optString("s247id");
				}
			}
		}catch(JSONException je) {
			EUMLog.log("TRAPDC", "[TrapConfig] : Exception in getTrapProcessorKey");
			je.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Filled when the class loads; loadIpToHostMap refreshes it, and getProperDeviceName reads it.
	 */
	public static HashMap<String,String> ipToHostMap = NetUtils.getIpToHostMap();
	
	public static void loadIpToHostMap(){
		ipToHostMap = NetUtils.getIpToHostMap();
	}

	public static String getProperDeviceName(String name) {
		return NetUtils.getProperDeviceName(name, ipToHostMap,null);
	}
	
	/**
	 * A null object yields an empty map. Each value must be a JSON object, otherwise the
	 * JSONException reaches the caller.
	 */
	public static ConcurrentHashMap<String, JSONObject> getMapFromJSON(JSONObject json) throws Exception {
		ConcurrentHashMap<String, JSONObject> retMap = new ConcurrentHashMap<String,JSONObject>();
		if(json != null) {
			Iterator<String> iter = json.keys();
			String key = "";
			while(iter.hasNext()) {
				key = iter.next();
				retMap.put(key, json.getJSONObject(key));
			}
		}
		return retMap;
	}
}
