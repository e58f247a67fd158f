/*
 * Keeps the NCM module's configuration in static state: per-device configs, server settings,
 * schedules, device templates, the account time zone and a minimum interval. setConfig applies a
 * server JSON, taken from the server or from the backup file, and then calls loadConfigFromOPM.
 * That method attaches OPM device data, fetched through NCMAPIClient or read from a backup file,
 * to the matching device configs. Both configs are saved to backup files and cached in memory
 * after the first read. Device lookups try the name, then the IP, then values normalized by
 * OPMConfigData.
 */
package com.talrazo.probe.ncm.config;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.ncm.datacollection.NCMBackupSchedule;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.ncm.util.NCMSyncProcessor;
import com.talrazo.probe.netflow.util.NetflowConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMModuleConfig {
	private static boolean configLoadedFromServer = false;
	/**
	 * Set to true once loadConfigFromOPM finishes without an exception, including when there are
	 * no devices to enrich; verifyConfig retries the load while this is false.
	 */
	private static boolean configLoadedFromOPM = false;
	/**
	 * In-memory caches of the two backup files; once non-null, the getters return them without
	 * reading the file again.
	 */
	private static JSONObject serverConfigBackUp = null;
	private static JSONObject opmConfigBackUp = null;
	/**
	 * One NCMDeviceConfig may be stored under two keys here, its device name and its IP, so the
	 * map can hold up to twice as many entries as the list, which holds each device once.
	 */
	private static ConcurrentHashMap<String,NCMDeviceConfig> ncmDevicesConfig =new ConcurrentHashMap<>();
	private static List<NCMDeviceConfig> ncmDevicesConfigList = Collections.synchronizedList(new ArrayList<>());
	private static JSONObject serverSettingsConfig = new JSONObject();
	private static JSONArray deviceTemplateConfig = new JSONArray();
	private static JSONObject scheduleConfig = new JSONObject();
	private static TimeZone accountTimeZone = null;
	/**
	 * Minutes; null means no NCM collector heartbeat is registered.
	 */
	private static Integer minInterval = null;
	
	/**
	 * run() is called directly, so the first full fetch runs on the caller's thread before init
	 * returns, and only after the OPM backup schedules have been disabled.
	 */
	public static void init()
	{
		disableBackupSchedules();
		NCMLogger.log("[NCMModuleConfig] : Fetching the complete config data for the first time.");
		new NCMConfigFetcher().run();
	}
	
	private static void verifyConfig()
	{
		if(!configLoadedFromOPM)
		{
			NCMLogger.log("[NCMModuleConfig] : verifyConfig : OPM config is not loaded yet. Retrying...");
			loadConfigFromOPM();
		}
	}
	
	/**
	 * Returns the stored array itself, so a caller that modifies it changes the shared config.
	 */
	public static JSONArray getDeviceTemplatesConfig() 
	{
		return deviceTemplateConfig;
	}
	
	/**
	 * Collects into a new list, so callers can add or remove items without touching the shared
	 * list; the NCMDeviceConfig objects are still shared.
	 */
	public static List<NCMDeviceConfig> getAllDevicesConfig()
	{
		return ncmDevicesConfigList.stream().collect(Collectors.toList());
	}
	public static List<NCMDeviceConfig> getActiveDevicesConfig()
	{
		return ncmDevicesConfigList.stream().filter(obj-> obj.isManaged()).collect(Collectors.toList());
	}
	public static NCMDeviceConfig getDeviceConfig(String deviceName)
	{
		return getDeviceConfig(deviceName,null);
	}
	
	public static NCMDeviceConfig getDeviceConfig(String deviceName,String deviceIP)
	{
		return getDeviceConfig(deviceName,deviceIP,true);
	}
	
	/**
	 * Lookup order is exact name key, then exact IP key, then, if checkProperValues is true, the
	 * normalized forms from OPMConfigData. For example, with ("Router1", null) and no "Router1"
	 * key, the method retries with getProperDeviceName("Router1") and
	 * getProperDeviceIP("Router1"), passing false so that the recursion goes only one level deep.
	 */
	private static NCMDeviceConfig getDeviceConfig(String deviceName,String deviceIP,boolean checkProperValues)
	{
		if(deviceName != null && !deviceName.isEmpty() && ncmDevicesConfig.containsKey(deviceName))
		{
			return ncmDevicesConfig.get(deviceName);
		}
		if(deviceIP != null && !deviceIP.isEmpty() && ncmDevicesConfig.containsKey(deviceIP))
		{
			return ncmDevicesConfig.get(deviceIP);
		}
		if(checkProperValues)
		{
			OPMConfigData opmConfigData = new OPMConfigData();
			if(deviceName != null && !deviceName.isEmpty())
			{
				// The name input is passed to both the name and the IP normalizer, so a device
				// name that resolves to an IP can still find a config keyed by IP.
				String properDeviceName = opmConfigData.getProperDeviceName(deviceName);
				String properDeviceIP = opmConfigData.getProperDeviceIP(deviceName);
				NCMDeviceConfig deviceConfig = getDeviceConfig(properDeviceName,properDeviceIP,false);
				if(deviceConfig != null)
				{
					return deviceConfig;
				}
			}
			if(deviceIP != null && !deviceIP.isEmpty())
			{
				String properDeviceName = opmConfigData.getProperDeviceName(deviceIP);
				String properDeviceIP = opmConfigData.getProperDeviceIP(deviceIP);
				NCMDeviceConfig deviceConfig = getDeviceConfig(properDeviceName,properDeviceIP,false);
				if(deviceConfig != null)
				{
					return deviceConfig;
				}
			}
		}
		return null;
	}
	/**
	 * Re-keys device configs whose host name or IP changed in OPM. Each device is found by the new
	 * values, and the found object is mutated in place, so the list entry stays valid. A missing
	 * "IPAddress" or "hostName" makes getString throw, which ends the loop for all remaining
	 * devices.
	 */
	private static void updateHostNameForModuleData(JSONArray opmDevicesData)
	{
		try
		{
			for(int i=0;i<opmDevicesData.length();i++)
			{
				JSONObject opmDeviceData = opmDevicesData.getJSONObject(i);
				String ip = opmDeviceData.getString("IPAddress");
				String hostName = opmDeviceData.getString("hostName");
				NCMDeviceConfig deviceConfig = getDeviceConfig(hostName, ip);
				if(deviceConfig != null)
				{
					String oldHostName = deviceConfig.getDeviceName();
					String oldIp = deviceConfig.getDeviceIP();
					// Nothing is touched when both values are unchanged, so only renamed or
					// re-addressed devices are rewritten.
					if(!hostName.equals(oldHostName) || !ip.equals(oldIp))
					{
						deviceConfig.updateDeviceName(hostName);
						deviceConfig.updateDeviceIp(ip);
						deviceConfig.setDeviceData(opmDeviceData);
						// Old keys are removed before the new keys are put. If only the host name
						// changed, the IP key is first removed and then put back, pointing at the
						// same object.
						ncmDevicesConfig.remove(oldIp);
						ncmDevicesConfig.remove(oldHostName);
						ncmDevicesConfig.put(hostName, deviceConfig);
						ncmDevicesConfig.put(ip, deviceConfig);
					}
				}
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in updateHostNameForModuleData : ",e);
		}
	}
	private static void loadConfigFromOPM()
	{
		loadConfigFromOPM(false);
	}
	/**
	 * Does nothing but log when no device configs are loaded. When the module is down (and this is
	 * not a migration) it uses the cached or file backup of the OPM device list. Otherwise it
	 * lists devices live, overwrites that backup, and re-keys renamed devices before attaching the
	 * data.
	 */
	private static void loadConfigFromOPM(boolean isMigration)
	{
		try
		{
			if(ncmDevicesConfig.size() > 0)
			{
				JSONArray opmDevicesData = null;
				NCMAPIClient client = null;
				if(!isMigration && !NetworkObjectHolder.getModuleStatus())
				{
					NCMLogger.log("[NCMModuleConfig] : OPM is Down. Will load OPM Config from Backup File");
					JSONObject backupConfig = getBackupOPMConfig();
					// If the backup JSON lacks "devicesData", getJSONArray throws, which is caught
					// below and leaves configLoadedFromOPM unchanged.
					opmDevicesData = backupConfig.getJSONArray("devicesData");
				}
				else
				{
					client = isMigration ? new NCMAPIClient(isMigration) : new NCMAPIClient();
					opmDevicesData = client.listAllDevices();
					JSONObject opmConfig = formatOpmConfigBackup(opmDevicesData);
					setBackupOPMConfig(opmConfig);
					updateHostNameForModuleData(opmDevicesData);
				}
				NCMLogger.log("[NCMModuleConfig] : opmDevicesData : "+opmDevicesData);
				OPMConfigData opmConfigData = isMigration ? new OPMConfigData(isMigration) : new OPMConfigData();
				for(int i=0;i<opmDevicesData.length();i++)
				{
					JSONObject deviceData = opmDevicesData.getJSONObject(i);
					// Missing fields become empty strings through optString, and getDeviceConfig
					// skips empty keys, so such entries only match through normalization.
					String deviceName = opmConfigData.getProperDeviceName(deviceData.optString("hostName"));
					String deviceIP = opmConfigData.getProperDeviceIP(deviceData.optString("IPAddress"));
					NCMDeviceConfig deviceConfig = getDeviceConfig(deviceName, deviceIP);
					if(deviceConfig != null)
					{
						deviceConfig.setDeviceData(deviceData);
					}
				}
			}
			else
			{
				NCMLogger.log("[NCMModuleConfig] : No need to load config from OPM as there's no Device Config found");
			}
			configLoadedFromOPM = true;
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in loadConfigFromOPM : ",e);
		}
	}
	/**
	 * The first call reads the file. An empty file or one that fails to parse yields
	 * {"devicesData": []}. The finally block caches whatever was produced, so a failed read is not
	 * retried until setBackupOPMConfig replaces the cache.
	 */
	public static JSONObject getBackupOPMConfig() {
		if(opmConfigBackUp != null )
		{
			return opmConfigBackUp;
		}
		JSONObject backupOpmConfig = new JSONObject();
		try
		{
			String data = NetUtils.readFileContents(NCMConstants.OPM_CONFIG_BACKUP_FILE_PATH);
			if(data != null && !data.isEmpty())
			{
				backupOpmConfig = new JSONObject(data);
				NCMLogger.log("[NCMModuleConfig] : getBackupOPMConfig : Returning config read from file.");
			}
			else
			{
				NCMLogger.log("[NCMModuleConfig] : getBackupOPMConfig : File is Empty. So returning empty config.");
				backupOpmConfig = getEmptyOpmConfigJson();
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : getBackupOPMConfig : Exception occured. So returning empty config.");
			backupOpmConfig = getEmptyOpmConfigJson();
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in getBackupOPMConfig : ",e);
		}
		finally
		{
			opmConfigBackUp = backupOpmConfig;
		}
		return opmConfigBackUp;
	}
	/**
	 * The cache is updated before the file write, so if the write fails, memory holds the new
	 * config while the file keeps the old one.
	 */
	private static void setBackupOPMConfig(JSONObject opmConfig)
	{
		try
		{
			if(opmConfig != null )
			{
				opmConfigBackUp = opmConfig;
				NetUtils.writeDataToFile("NCMModuleConfig", NCMConstants.OPM_CONFIG_BACKUP_FILE_PATH, opmConfigBackUp.toString());
				NCMLogger.log("[NCMModuleConfig] : setBackupOPMConfig : Opm Config stored in the file.");
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in setBackupOPMConfig : ",e);
		}
	}
	private static JSONObject getEmptyOpmConfigJson()
	{
		return formatOpmConfigBackup(new JSONArray());
	}
	/**
	 * Wraps the array under "devicesData", the key that loadConfigFromOPM reads back from the
	 * backup.
	 */
	private static JSONObject formatOpmConfigBackup(JSONArray devices)
	{
		JSONObject backupOpmConfig = new JSONObject();
		try
		{
			backupOpmConfig.put("devicesData", devices);
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in formatOpmConfigBackup : ",e);
		}
		return backupOpmConfig;
	}
	/**
	 * Disables every OPM schedule whose "typeid" is exactly "Configuration Backup". If "id" is
	 * missing or not numeric, optInt falls back to 26. Any exception, including from one disable
	 * call, stops the loop for the remaining schedules.
	 */
	private static void disableBackupSchedules()
	{
		try
		{
			NCMAPIClient client = new NCMAPIClient();
			JSONArray schedulesList = client.getAllSchedules();
			for(int i=0;i<schedulesList.length();i++)
			{
				JSONObject scheduleDetails = schedulesList.getJSONObject(i);
				String scheduleType = scheduleDetails.optString("typeid");
				if(scheduleType.equals("Configuration Backup")) {
					int scheduleId = scheduleDetails.optInt("id", 26);
					client.disableSchedule(scheduleId);
				}
			}
		}
		catch(Exception e) {
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in disableBackupSchedules",e);
		}
		
	}
	public static void setConfig()
	{
		setConfig(false);
	}
	/**
	 * The backup is applied with fromBackup false, so it is written back to the file and, unless
	 * this is a migration, a sync runs afterwards.
	 */
	public static void setConfig(boolean isMigration)
	{
		NCMLogger.log("[NCMModuleConfig] : Going to set Module config from backup file : ");
		JSONObject configJson = getBackupServerConfig();
		setConfig(configJson,false,isMigration);
	}
	public static void setConfig(JSONObject configJson)
	{
		setConfig(configJson, false);
	}
	public static void setConfig(JSONObject configJson,boolean fromBackup)
	{
		setConfig(configJson,fromBackup,false);
	}
	
	/**
	 * Each section is applied only when its key is present, and absent sections keep their
	 * previous values. loadConfigFromOPM runs even when configJson is null. The server backup is
	 * written only when fromBackup is false and configJson is non-null, because
	 * setBackupServerConfig ignores null.
	 */
	public static void setConfig(JSONObject configJson,boolean fromBackup,boolean isMigration)
	{
		try
		{
			if(configJson != null)
			{
				// When present, this section replaces the whole device map and list, so devices
				// missing from it are dropped.
				if(configJson.has("devicesConfig"))
				{
					NCMLogger.log("[NCMModuleConfig] : config fetched for the devices : "+configJson.getJSONObject("devicesConfig").names());
					setDevicesConfig(configJson.optJSONObject("devicesConfig"));
				}
				if(configJson.has("serverSettingsConfig"))
				{
					setServerSettingsConfig(configJson.optJSONObject("serverSettingsConfig"));
				}
				if(configJson.has("scheduleConfig"))
				{
					setScheduleConfig(configJson.optJSONObject("scheduleConfig"));
				}
				if(configJson.has("timezoneConfig")) {
					setAccountTimeZone(configJson.optJSONObject("timezoneConfig"));
				}
				if(configJson.has("deviceTemplateConfig"))
				{
					NCMLogger.log("[NCMModuleConfig] : config fetched for templates : "+configJson.getJSONArray("deviceTemplateConfig"));
					setDeviceTemplatesConfig(configJson.getJSONArray("deviceTemplateConfig"));
				}
				configLoadedFromServer = true;
			}
			// Runs after devicesConfig is applied, so the OPM device data attaches to the new
			// device objects.
			loadConfigFromOPM(isMigration);
			if(!fromBackup)
			{
				setBackupServerConfig(configJson);
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in setConfig : " +NetworkConstants.sanitizeDO(configJson), e);
		}
		finally
		{
			// The finally block starts the sync even when applying the config threw. It runs
			// synchronously through run() and is skipped for migrations and backup loads.
			if(!isMigration && !fromBackup)
			{
				new NCMSyncProcessor(false).run();
			}
		}
	}
	
	/**
	 * Builds fresh collections instead of clearing the old ones. Each device is keyed by its JSON
	 * key and, when "deviceIP" is non-empty, also by that IP. An exception partway through leaves
	 * only the devices added so far.
	 */
	private static void setDevicesConfig(JSONObject devicesConfig)
	{
		try
		{
			ncmDevicesConfig = new ConcurrentHashMap<>();
			ncmDevicesConfigList = Collections.synchronizedList(new ArrayList<>());
			if(devicesConfig != null)
			{
				Iterator<String> itr = devicesConfig.keys();
				while(itr.hasNext())
				{
					String deviceName = itr.next();
					JSONObject deviceConfigJson = devicesConfig.getJSONObject(deviceName);
					String deviceIP = deviceConfigJson.optString("deviceIP");
					NCMDeviceConfig deviceConfig = new NCMDeviceConfig(deviceName, deviceConfigJson);
					if(deviceConfig != null)
					{
						ncmDevicesConfigList.add(deviceConfig);
						ncmDevicesConfig.put(deviceName,deviceConfig);
						if(!deviceIP.isEmpty())
						{
							ncmDevicesConfig.put(deviceIP, deviceConfig);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in setDevicesConfig : "+devicesConfig, e);
		}
	}
	/**
	 * Same cache-then-file order as setBackupOPMConfig; a null config leaves both the cache and
	 * the file unchanged.
	 */
	private static void setBackupServerConfig(JSONObject configJson)
	{
		try
		{
			if(configJson != null )
			{
				serverConfigBackUp = configJson;
				NetUtils.writeDataToFile("NCMModuleConfig", NCMConstants.SERVER_CONFIG_BACKUP_FILE_PATH, serverConfigBackUp.toString());
				NCMLogger.log("[NCMModuleConfig] : setBackupServerConfig : Server Config stored in the file.");
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in setBackupServerConfig : ",e);
		}
	}
	/**
	 * On an empty or unreadable file, returns {"devicesConfig": {}, "serverSettingsConfig": {}}.
	 * Passing that to setConfig replaces the device list with an empty one.
	 */
	public static JSONObject getBackupServerConfig() {
		if(serverConfigBackUp != null )
		{
			return serverConfigBackUp;
		}
		JSONObject serverOpmConfig = new JSONObject();
		try
		{
			String data = NetUtils.readFileContents(NCMConstants.SERVER_CONFIG_BACKUP_FILE_PATH);
			if(data != null && !data.isEmpty())
			{
				serverOpmConfig = new JSONObject(data);
				NCMLogger.log("[NCMModuleConfig] : serverConfigBackUp : Returning config read from file.");
			}
			else
			{
				NCMLogger.log("[NCMModuleConfig] : serverConfigBackUp : File is Empty. So returning empty config.");
				serverOpmConfig = getEmptyServerConfigJson();
			}
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : serverConfigBackUp : Exception occured. So returning empty config.");
			serverOpmConfig = getEmptyServerConfigJson();
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in serverConfigBackUp : ",e);
		}
		finally
		{
			serverConfigBackUp = serverOpmConfig;
		}
		return serverConfigBackUp;
	}

	private static JSONObject getEmptyServerConfigJson()
	{
		JSONObject serverOpmConfig = new JSONObject();
		try
		{
			serverOpmConfig.put("devicesConfig", new JSONObject());
			serverOpmConfig.put("serverSettingsConfig", new JSONObject());
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in formatServerConfigBackup : ",e);
		}
		return serverOpmConfig;
	}
	
	/**
	 * Both getters return the stored objects themselves, not copies.
	 */
	public static JSONObject getServerSettingsConfig() {
		return serverSettingsConfig;
	}
	
	public static JSONObject getScheduleConfig() {
		return scheduleConfig;
	}
	/**
	 * Replaces the settings wholesale, and null is accepted.
	 */
	public static void setServerSettingsConfig(JSONObject serverSettingsConfig) {
		try
		{
			NCMModuleConfig.serverSettingsConfig = serverSettingsConfig;
		}
		catch(Exception e) {
			NetflowLogger.log("[NCMModuleConfig] : Exception occurred in NCMModuleConfig::setServerSettingsConfig : "+serverSettingsConfig, e);
		}
	}
	
	/**
	 * A null argument is ignored. Old and new configs are deep-copied through a toString round
	 * trip, so later changes to the caller's object do not reach the stored config. They are
	 * compared with similar(): an old {} and a new {} count as unchanged, so no resync happens. A
	 * change passes both versions to NCMBackupSchedule for an incremental sync.
	 */
	public static void setScheduleConfig(JSONObject scheduleConfig) {
		try
		{
			if(scheduleConfig != null) {
				JSONObject oldScheduleConfig = NCMModuleConfig.scheduleConfig == null
						? null
						: new JSONObject(NCMModuleConfig.scheduleConfig.toString());
				JSONObject updatedScheduleConfig = new JSONObject(scheduleConfig.toString());
				NCMModuleConfig.scheduleConfig = updatedScheduleConfig;

				boolean configChanged = oldScheduleConfig == null 
					? !updatedScheduleConfig.isEmpty()  // If old is null, changed if new is not empty
					: !oldScheduleConfig.similar(updatedScheduleConfig);
					
				if(configChanged) {
					NCMLogger.log("[NCMModuleConfig] : Schedule config changed, syncing backup schedules incrementally.");
					NCMBackupSchedule.syncBackupSchedules(oldScheduleConfig, updatedScheduleConfig);
				}
				else {
					NCMLogger.log("[NCMModuleConfig] : Schedule config not changed, no need to reschedule backup schedules.");
				}
			}
		}
		catch(Exception e) {
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in NCMModuleConfig::setScheduleConfig : "+scheduleConfig, e);
		}
	}
	public static void setDeviceTemplatesConfig(JSONArray deviceTemplateConfig) {
		try
		{
			NCMModuleConfig.deviceTemplateConfig = deviceTemplateConfig;
		}
		catch(Exception e)
		{
			NCMLogger.log("[NCMModuleConfig] : Exception occurred in setDeviceTemplatesConfig : ",e);
		}
	}

	public static TimeZone getAccountTimeZone() {
		return accountTimeZone;
	}

	/**
	 * Reschedules only when the new ID differs from the current zone's ID and some backup is
	 * already scheduled. A config without "timezone" leaves the current zone as it is.
	 */
	public static void setAccountTimeZone(JSONObject timeZoneConfig) {
		if(timeZoneConfig.has("timezone")) {
			String timeZoneId = timeZoneConfig.getString("timezone");
			if(accountTimeZone == null || !accountTimeZone.getID().equals(timeZoneId)) {
				accountTimeZone = TimeZone.getTimeZone(timeZoneId);
				NetflowLogger.log("[NCMModuleConfig] : Account Timezone set to "+timeZoneId);
				if(NCMBackupSchedule.isBackupScheduled()) {
					NCMLogger.log("[NCMModuleConfig] : Rescheduling existing backup schedules as account timezone is changed.");
					NCMBackupSchedule.initializeBackupSchedules();
				}
			}
		}
		else {
			NetflowLogger.log("[NCMModuleConfig] : Account Timezone not found in the config");
		}
	}

	public static Integer getMinInterval() {
		return minInterval;
	}
	/**
	 * Without forceUpdate, only a smaller non-null interval is accepted. For example, with a
	 * current value of 15, passing 30 is ignored and passing 5 sets 5. forceUpdate allows raising
	 * the value or clearing it to null.
	 */
	public static void setMinInterval(Integer interval,boolean forceUpdate) {
		if(forceUpdate || (interval != null && (minInterval == null || interval < minInterval))) {
			NCMLogger.log("[NCMModuleConfig] : Setting Min Interval to "+interval+" minutes.");
			minInterval = interval;
			if(minInterval == null) {
				// A null interval removes the collector heartbeat entry instead of giving it a
				// zero interval.
				NetworkPluginHeartBeat.removeThreads(new String[]{"isNcmDataCollectorEnabled"});
			}
			else {
				// The heartbeat interval is minInterval*60*6, so 5 gives 1800. The thread time is
				// reset to now, so the new interval counts from this call.
				NetworkPluginHeartBeat.setNetworkInterval("isNcmDataCollectorEnabled",minInterval*60*6);
				NetworkPluginHeartBeat.setNetworkThreadTime("isNcmDataCollectorEnabled", System.currentTimeMillis());
			}
		}
	}
}
