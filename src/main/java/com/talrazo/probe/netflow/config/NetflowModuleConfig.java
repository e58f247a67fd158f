/*
 * Holds the netflow module's configuration in static fields: it parses a server config JSON and
 * adds device and interface data that NetflowAPIClient fetches from OPM. setConfig applies the
 * global settings, device configs, DC config and application lists, then loads OPM data and writes
 * both JSON sources to backup files. It then runs NetflowSyncProcessor. When OPM is down, or a
 * value is needed before the server answers, the cached or file-based backups are used instead.
 * Every device getter calls verifyConfig first, so a server or OPM load that has not succeeded is
 * retried once its interval has passed.
 */
package com.talrazo.probe.netflow.config;

import com.talrazo.probe.netflow.config.dc.NetflowDCConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.netflow.util.NetflowSyncProcessor;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowModuleConfig {

	/**
	 * Common config manager to perform,
	 * 1. Fetching config from the server
	 * 2. Storing the backups (json to file, config in memory)
	 * 3. Loading device-specific OPM config if applicable 
	 * 4. Providing interfaces for config access to other classes
	 */
	
	// Config states
	private static boolean configLoadedFromServer = false;
	/**
	 * Set only after a live OPM fetch in which every device config reports isConfigLoadedFromOpm;
	 * while false, verifyConfig keeps retrying the load for the devices still missing.
	 */
	private static boolean configLoadedFromOPM = false;
	/**
	 * A value of -1 means no attempt has been made yet, so getTimeDifference returns a very large
	 * number and the first retry is not held back.
	 */
	private static long lastConfigLoadedFromServerTime = -1;
	private static long lastConfigLoadedFromOpmTime = -1;
	/**
	 * 5 * 60 * 1000 = 300000 ms. The server interval grows by
	 * NetworkObjectHolder.netflowServerConfigLoadingDelay after each retry that fails, while it is
	 * below the configured maximum; the OPM interval stays fixed.
	 */
	private static long serverConfigLoadingInterval = 5 * 60 * 1000;
	private static long opmConfigLoadingInterval = 5 * 60 * 1000;
	/**
	 * In-memory copies of the two backup files; the getBackup methods read the file only while
	 * these are null.
	 */
	private static JSONObject opmConfigBackUp = null;
	private static JSONObject serverConfigBackUp = null;
	
	// Global configurations
	private static boolean netflowEnabled = true;
	private static boolean rawEnabled = false;
	/**
	 * Null means no port is configured; a stored value of -1 is turned into null here and in
	 * setGlobalConfig.
	 */
	private static Integer netflowPort = null;
	private static boolean unifiedDcEnabled = false;
	private static boolean unifiedDcDataLogsEnabled = false;
	private static boolean resolveDns = false;
	
	/**
	 * Default of 10, replaced by common_scheduler_threads whenever the global config has that key.
	 */
	private static Integer commonSchedulerThreads = 10;

	// Device configurations
	private static ConcurrentHashMap<String, NetflowDeviceConfig> netflowDevicesConfig = new ConcurrentHashMap<>();
	/**
	 * Keyed by every IP a device config returns from getAllIps, so several keys can share one
	 * config, while netflowDevicesConfig has one entry per key of the devicesConfig JSON.
	 */
	private static ConcurrentHashMap<String, NetflowDeviceConfig> ipToDeviceConfig = new ConcurrentHashMap<>();
	/**
	 * Maps OPM router_id to router_ip; loadConfigFromOPM fills it, and each setConfig call
	 * replaces it with a new empty map.
	 */
	private static HashMap<Integer, String> deviceIdToIP = null;//TODO what if id changes

	private static JSONArray applicationsConfig = null;
	/**
	 * Set only when customApplicationConfig arrives together with applicationsConfig; otherwise
	 * the earlier values stay.
	 */
	private static Long customAppIdStart = null;
	private static Long customAppIdEnd = null;
	
	
	/**
	 * Calls run() directly rather than starting a thread, so the caller blocks until the fetch
	 * returns; verifyConfig reuses this call for its retries.
	 */
	public static void init() {
		NetflowLogger.log("[NetflowModuleConfig] : Fetching the complete config data for the first time.");
		new NetflowConfigFetcher().run();
	}
	
	/**
	 * Reads only netflow_port from the server backup, so a port is known before a full config has
	 * been applied. Any exception is logged and leaves the port unchanged.
	 */
	public static void loadNetflowPortFromConfigBackup() {
		try {
			NetflowLogger.log("[NetflowModuleConfig] : Going to load NetFlow Port from backup config file : ");
			JSONObject configJson = getBackupServerConfig();
			if (configJson.has("globalConfig")) {
				JSONObject globalConfig = configJson.optJSONObject("globalConfig");
				if (globalConfig != null && globalConfig.has("netflow_port")) {
					netflowPort = globalConfig.optInt("netflow_port");
					NetflowLogger.log("[NetflowModuleConfig] : NetFlow Port read from backup config file : "+netflowPort);
					if (netflowPort == -1) {
						netflowPort = null;
					}
				}
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Going to set Module config from backup file : ");
		}
	}
	
	/**
	 * Re-applies the stored server backup with fromBackup set to true, so it is not written back
	 * and configLoadedFromServer stays false, which keeps the server retry in verifyConfig active.
	 */
	public static void setConfig() {
		NetflowLogger.log("[NetflowModuleConfig] : Going to set Module config from backup file : ");
		JSONObject configJson = getBackupServerConfig();
		setConfig(configJson,true);
	}

	public static void setConfig(JSONObject configJson) {
		setConfig(configJson, false);
	}
	
	/**
	 * The sections are applied in a fixed order, because loadConfigFromOPM works on the
	 * netflowDevicesConfig that setDevicesConfig has just rebuilt. The finally block runs even
	 * after an exception: it stamps the attempt time and runs the sync processor.
	 */
	public static void setConfig(JSONObject configJson, boolean fromBackup) {
		try {
			// Reset before anything else so that the OPM load below fills a fresh id-to-IP map
			// instead of adding to stale entries.
			deviceIdToIP = new HashMap<Integer, String>();
			if (configJson != null) {

				if (configJson.has("globalConfig")) {
					setGlobalConfig(configJson.optJSONObject("globalConfig"));
				}
				if (configJson.has("devicesConfig")) {
					setDevicesConfig(configJson.optJSONObject("devicesConfig"));
				}
				if (configJson.has("dcConfig")) {
					NetflowDCConfig.setConfig(configJson.optJSONObject("dcConfig"));
				}
				if (configJson.has("applicationsConfig")) {
					setApplicationsConfig(configJson.optJSONArray("applicationsConfig"));
					if (configJson.has("customApplicationConfig")) {
						// getJSONObject and getLong throw if a key is missing; the outer catch
						// then skips both the backup write and the loaded flag.
						JSONObject customApplicationConfig = configJson.getJSONObject("customApplicationConfig");
						setCustomAppIdStart(customApplicationConfig.getLong("customAppIdStart"));
						setCustomAppIdEnd(customApplicationConfig.getLong("customAppIdEnd"));
					}
				}
				NetflowLogger.log("[NetflowModuleConfig] : Set NetflowModuleConfig : " + configJson);
			} 
			
			// False requests a full OPM load for all devices, with the backup file as the
			// fallback, rather than a load of only the missing devices.
			loadConfigFromOPM(false);
			
			// Only a config that came from the server is persisted and counts as loaded;
			// re-applying the backup does neither.
			if (!fromBackup) {
				setBackupServerConfig(configJson);
				configLoadedFromServer = true;
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setConfig : " + configJson, e);
		} finally {
			// Stamped even when parsing failed, so verifyConfig waits a full interval before
			// calling init again.
			lastConfigLoadedFromServerTime = System.currentTimeMillis();
			new NetflowSyncProcessor().run();
		}
	}

	/**
	 * A missing boolean or thread-count key keeps the current value. A missing netflow_port falls
	 * back to -1, though, and so resets the port to null.
	 */
	private static void setGlobalConfig(JSONObject globalConfig) {
		try {
			if (globalConfig != null) {
				netflowEnabled = globalConfig.optBoolean("netflow_enabled", netflowEnabled);
				rawEnabled = globalConfig.optBoolean("raw_enabled", rawEnabled);
				netflowPort = globalConfig.optInt("netflow_port", -1);
				if(netflowPort == -1) {
					netflowPort = null;
				}

				commonSchedulerThreads = globalConfig.optInt("common_scheduler_threads", commonSchedulerThreads);
				
				unifiedDcEnabled = globalConfig.optBoolean("unified_dc_enabled", unifiedDcEnabled);
				unifiedDcDataLogsEnabled = globalConfig.optBoolean("unified_dc_logs_enabled", unifiedDcDataLogsEnabled);
				resolveDns = globalConfig.optBoolean("resolve_dns", resolveDns);				
				// Sends the resolve_dns value to the API client on every application of the global
				// config, even when the value has not changed.
				boolean updated = new NetflowAPIClient().updateResolveDns(resolveDns);
				NetflowLogger.log("[NetflowModuleConfig] : updateResolveDns result : " + updated);
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setGlobalConfig : " + globalConfig, e);
		} 
	}

	private static void setDevicesConfig(JSONObject devicesConfig) {

		try {
			// Both maps are replaced rather than cleared, so devices absent from the new JSON
			// disappear, while callers still holding the old map from getDevicesConfig keep seeing
			// its old contents.
			netflowDevicesConfig = new ConcurrentHashMap<String, NetflowDeviceConfig>();
			ipToDeviceConfig = new ConcurrentHashMap<String, NetflowDeviceConfig>();
			if (devicesConfig != null) {
				Iterator<String> itr = devicesConfig.keys();
				// Initiating netflow devices config
				while (itr.hasNext()) {
					String deviceIP = itr.next();
					// Each key is a device IP. For example, a device whose config lists two IPs
					// adds one entry here and two to ipToDeviceConfig; a value that is not an
					// object throws and stops the loop with the maps partly filled.
					NetflowDeviceConfig deviceConfig = new NetflowDeviceConfig(deviceIP, devicesConfig.getJSONObject(deviceIP));

					if (deviceConfig != null) {
						netflowDevicesConfig.put(deviceIP, deviceConfig);
						for (String ip : deviceConfig.getAllIps()) {
							ipToDeviceConfig.put(ip, deviceConfig);
						}
					}
				}
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setDevicesConfig : " + devicesConfig, e);
		} 
	}
	
	/**
	 * With missingConfigOnly true, only devices not yet loaded from OPM are fetched and merged
	 * into the backup, and nothing is done if OPM is down. With false, all devices are fetched, or
	 * the backup file is read when OPM is down.
	 */
	private static void loadConfigFromOPM(boolean missingConfigOnly) {
		
		try {
			JSONObject opmAllData = new JSONObject();
			if (!netflowDevicesConfig.isEmpty()) {
				
				JSONArray opmDevicesData = null;
				JSONArray opmInterfacesData = null;
				NetflowAPIClient client = null;
				// In a full load this list stays null and is passed to getInterfacesData as null;
				// in a missing-only load it collects the router ids returned by OPM.
				List<Long> deviceIdList = missingConfigOnly ? new ArrayList<>() : null;
	
				boolean fromOpm = false;
				if (NetworkObjectHolder.getModuleCurrentStatus()) {
					fromOpm = true;
					client = new NetflowAPIClient();
					List<String> deviceIpList = null;
					
					if(missingConfigOnly) {
						// Gathers every IP of each device config whose OPM data has not been
						// loaded yet.
						deviceIpList = netflowDevicesConfig.values().stream().filter(netflowDeviceConfig-> !netflowDeviceConfig.isConfigLoadedFromOpm()).flatMap(netflowDeviceConfig-> netflowDeviceConfig.getAllIps().stream()).collect(Collectors.toList());
					}
					opmDevicesData = client.getDevicesData(deviceIpList);
					
					if(missingConfigOnly) {
						// Records each returned router_id, so interfaces are fetched only for
						// those routers and setBackupOPMConfig can replace exactly their backup
						// entries.
						opmDevicesData.forEach(deviceDataObj->{
							JSONObject deviceData = (JSONObject)deviceDataObj;
							deviceIdList.add(deviceData.getLong("router_id"));
						});
					}
					opmInterfacesData = client.getInterfacesData(deviceIdList);
					
					JSONObject opmConfig = formatOpmConfigBackup(opmDevicesData, opmInterfacesData);
					setBackupOPMConfig(opmConfig, missingConfigOnly, deviceIdList);
				} else if(missingConfigOnly) {
					NetflowLogger.log("[NetflowModuleConfig] : Opm is down. So missing config is not loaded");
					// Returns without touching configLoadedFromOPM; the finally block still stamps
					// the time, so the next retry waits a full interval.
					return;
				} else {
					NetflowLogger.log("[NetflowModuleConfig] : OPM is Down. Will load OPM Config from Backup File");
					JSONObject backupConfig = getBackupOPMConfig();
					opmDevicesData = backupConfig.getJSONArray("devicesData");
					opmInterfacesData = backupConfig.getJSONArray("interfacesData");
				}
				
				NetflowLogger.log("[NetflowModuleConfig] : opmDevicesData : " + opmDevicesData);
				// Builds opmAllData keyed by router_ip, giving each device an empty interfacesData
				// object that the next loop fills, and records the id-to-IP link.
				for (int i = 0; i < opmDevicesData.length(); i++) {
					JSONObject deviceData = opmDevicesData.getJSONObject(i);
					String routerIp = deviceData.optString("router_ip");
					deviceData.put("interfacesData", new JSONObject());
					opmAllData.put(routerIp, deviceData);
	
					deviceIdToIP.put(deviceData.optInt("router_id"), routerIp);
				}
				
				NetflowLogger.log("[NetflowModuleConfig] :  opmInterfacesData : " + opmInterfacesData);
				for (int i = 0; i < opmInterfacesData.length(); i++) {
					JSONObject ifData = opmInterfacesData.getJSONObject(i);
					// router_id is read as a string with "-1" as the default; a non-numeric value
					// makes Integer.valueOf throw, which ends the load in the outer catch.
					// Interfaces whose router is not in the device data are skipped.
					Integer deviceID = Integer.valueOf(ifData.optString("router_id", "-1"));
					if (deviceID != -1 && deviceIdToIP.containsKey(deviceID) 
							&& opmAllData.has(deviceIdToIP.get(deviceID))) {
						
						JSONObject interfacesData = opmAllData.getJSONObject(deviceIdToIP.get(deviceID)).getJSONObject("interfacesData");
						String ifIndex = ifData.optString("interface_index");
						// Keyed by interface_index, so a repeated index for the same router
						// overwrites the earlier entry.
						interfacesData.put(ifIndex, ifData);
					}
				}
				
				NetflowLogger.log("[NetflowModuleConfig] :  opmAllData : " + opmAllData);
	
				// Setting OPM config into netflow config
				netflowDevicesConfig.forEach((primaryIp, netflowDeviceConfig) -> {
	
					for (String routerIp : netflowDeviceConfig.getAllIps()) {
						JSONObject opmDeviceData = opmAllData.optJSONObject(routerIp);
						if(opmDeviceData != null) {
							netflowDeviceConfig.addOpmRouterData(routerIp, opmDeviceData);
						}
					}
				});		
				
				// Only a live fetch can set the flag; data from the backup file never marks the
				// config as loaded, so retries continue.
				if (fromOpm) {
					configLoadedFromOPM = netflowDevicesConfig.values().stream().allMatch(NetflowDeviceConfig::isConfigLoadedFromOpm);
				}
			} else {
				NetflowLogger.log("[NetflowModuleConfig] : No need to load config from OPM as there's no Device Config found");
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::loadConfigFromOPM : ", e);
		}  finally {
			lastConfigLoadedFromOpmTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Merges the top-level keys of the new config into the cached backup, read from the file first
	 * if needed, so sections missing from the new config keep their old values. The whole merged
	 * object is then written to the file.
	 */
	private static void setBackupServerConfig(JSONObject opmConfig) {
		try {
			if(opmConfig != null) {
				serverConfigBackUp = getBackupServerConfig();
				opmConfig.keys().forEachRemaining(key-> serverConfigBackUp.put(key, opmConfig.get(key)));
				NetUtils.writeDataToFile("NetflowModuleConfig", NetflowConstants.SERVER_CONFIG_BACKUP_FILE_PATH,
						serverConfigBackUp.toString());
				NetflowLogger.log("[NetflowModuleConfig] : NetflowModuleConfig::setBackupServerConfig : Server Config stored in the file.");
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setBackupServerConfig : ", e);
		}
	}

	/**
	 * Returns the cached copy if there is one. Otherwise it reads the file; an empty or unreadable
	 * file gives a skeleton with empty globalConfig, devicesConfig and dcConfig sections. The
	 * finally block caches whatever was produced, so the file is not read again.
	 */
	public static JSONObject getBackupServerConfig() {		
		if (serverConfigBackUp != null) {
			return serverConfigBackUp;
		}

		JSONObject serverOpmConfig = new JSONObject();

		try {
			String data = NetUtils.readFileContents(NetflowConstants.SERVER_CONFIG_BACKUP_FILE_PATH);
			if (data == null || data.isEmpty()) {
				NetflowLogger.log("[NetflowModuleConfig] : serverConfigBackUp : File is Empty. So returning empty config.");
				serverOpmConfig = getEmptyServerConfigJson();
			} else {
				serverOpmConfig = new JSONObject(data);
				NetflowLogger.log("[NetflowModuleConfig] : serverConfigBackUp : Returning config read from file.");
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : serverConfigBackUp : Exception occured. So returning empty config.");
			serverOpmConfig = getEmptyServerConfigJson();
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::serverConfigBackUp : ", e);
		} finally {
			serverConfigBackUp = serverOpmConfig;
		}
		return serverConfigBackUp;
	}
	
	private static JSONObject getEmptyServerConfigJson() {
		return formatServerConfigBackup(new JSONObject(), new JSONObject(), new JSONObject());
	}
	
	private static JSONObject formatServerConfigBackup(JSONObject globalConfig, JSONObject devicesConfig, JSONObject dcConfig) {
		JSONObject serverOpmConfig = new JSONObject();
		
		try {
			serverOpmConfig.put("globalConfig", globalConfig);
			serverOpmConfig.put("devicesConfig", devicesConfig);
			serverOpmConfig.put("dcConfig", dcConfig);
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::formatServerConfigBackup : ", e);
		}
		return serverOpmConfig;
	}
	
	/**
	 * In missing-only mode, old backup entries for the refreshed router ids are removed and the
	 * rest are appended to the new arrays, so devices that were not refetched keep their data. For
	 * example, with routers 1 and 2 in the backup and a refetch of 2, the new array holds fresh 2
	 * plus old 1.
	 */
	private static void setBackupOPMConfig(JSONObject opmConfig, boolean missingConfigOnly, List<Long> deviceIdList) {
		try {
			if(opmConfig != null) {
				if(missingConfigOnly && opmConfigBackUp != null) {
					JSONArray backupOpmDevices = opmConfigBackUp.optJSONArray("devicesData");
					JSONArray opmDevices = opmConfig.optJSONArray("devicesData");
					if(backupOpmDevices != null && opmDevices!=null) {
						Iterator<Object> opmDevicesItr = backupOpmDevices.iterator();
						while(opmDevicesItr.hasNext()) {
							JSONObject deviceData = (JSONObject)opmDevicesItr.next();
							// deviceIdList holds Long values and optLong is boxed to Long, so
							// contains compares by value.
							if(deviceIdList.contains(deviceData.optLong("router_id"))) {
								opmDevicesItr.remove();
							}
						}
						opmDevices.putAll(backupOpmDevices);
					}
					
					JSONArray backupOpmInterfaces = opmConfigBackUp.optJSONArray("interfacesData");
					JSONArray opmInterfaces = opmConfig.optJSONArray("interfacesData");
					if(backupOpmInterfaces != null && opmInterfaces!=null) {
						Iterator<Object> opmInterfacesItr = backupOpmInterfaces.iterator();
						while(opmInterfacesItr.hasNext()) {
							JSONObject interfaceData = (JSONObject)opmInterfacesItr.next();
							if(deviceIdList.contains(interfaceData.optLong("router_id"))) {
								opmInterfacesItr.remove();
							}
						}
						opmInterfaces.putAll(backupOpmInterfaces);
					}
				}
				
				// The merged config becomes the cache and is written to the file in full,
				// replacing its earlier contents.
				opmConfigBackUp = opmConfig;
				NetUtils.writeDataToFile("NetflowModuleConfig", NetflowConstants.OPM_CONFIG_BACKUP_FILE_PATH,
						opmConfigBackUp.toString());
				NetflowLogger.log("[NetflowModuleConfig] : setBackupOPMConfig : Opm Config stored in the file.");
			}
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setBackupOPMConfig : ", e);
		}
	}

	/**
	 * Follows the same cache, file and empty-skeleton steps as getBackupServerConfig, using the
	 * OPM file and a skeleton of empty devicesData and interfacesData arrays.
	 */
	private static JSONObject getBackupOPMConfig() {
		if (opmConfigBackUp != null) {
			return opmConfigBackUp;
		}

		JSONObject backupOpmConfig = new JSONObject();

		try {
			String data = NetUtils.readFileContents(NetflowConstants.OPM_CONFIG_BACKUP_FILE_PATH);
			if (data == null || data.isEmpty()) {
				NetflowLogger.log("[NetflowModuleConfig] : getBackupOPMConfig : File is Empty. So returning empty config.");
				backupOpmConfig = getEmptyOpmConfigJson();
			} else {
				backupOpmConfig = new JSONObject(data);
				NetflowLogger.log("[NetflowModuleConfig] : getBackupOPMConfig : Returning config read from file.");
			}
		} catch (Exception e) {
			NetflowLogger.log("NetflowModuleConfig::getBackupOPMConfig : Exception occured. So returning empty config.");
			backupOpmConfig = getEmptyOpmConfigJson();
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in getBackupOPMConfig : ", e);
		} finally {
			opmConfigBackUp = backupOpmConfig;
		}
		return opmConfigBackUp;
	}
	
	private static JSONObject getEmptyOpmConfigJson() {
		return formatOpmConfigBackup(new JSONArray(), new JSONArray());
	}

	private static JSONObject formatOpmConfigBackup(JSONArray devices, JSONArray interfaces) {
		JSONObject backupOpmConfig = new JSONObject();
		
		try {
			backupOpmConfig.put("devicesData", devices);
			backupOpmConfig.put("interfacesData", interfaces);
		} catch (Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::formatOpmConfigBackup : ", e);
		}
		return backupOpmConfig;
	}
	
	/**
	 * Synchronized so that concurrent getters cannot start parallel reloads. It makes two
	 * independent checks: a server retry through init with a growing interval, and a missing-only
	 * OPM retry, made only when devices exist, with a fixed interval.
	 */
	private static synchronized void verifyConfig() {
		if (!configLoadedFromServer) {
			NetflowLogger.log("[NetflowModuleConfig] : Server config is not loaded yet. Retrying...");
			if (getTimeDifference(lastConfigLoadedFromServerTime) >= serverConfigLoadingInterval) {
				init();
				// The interval grows only after a retry that still failed. Because the check
				// happens before adding, the interval can end up above the maximum by up to one
				// delay step.
				if (!configLoadedFromServer
						&& serverConfigLoadingInterval < NetworkObjectHolder.maxNetflowServerConfigLoadingInterval) {
					serverConfigLoadingInterval += NetworkObjectHolder.netflowServerConfigLoadingDelay;
				}
			} else {
				NetflowLogger.log("[NetflowModuleConfig] : Time Difference is not valid to load config from Server. LastConfigLoadedFromServerTime : "+ new Date(lastConfigLoadedFromServerTime));
			}
		}
		
		if (!netflowDevicesConfig.isEmpty() && !configLoadedFromOPM) {
			NetflowLogger.log("[NetflowModuleConfig] : NetflowModuleConfig::verifyConfig : OPM config is not loaded yet. Retrying...");
			if (getTimeDifference(lastConfigLoadedFromOpmTime) >= opmConfigLoadingInterval) {
				loadConfigFromOPM(true);
			} else {
				NetflowLogger.log("[NetflowModuleConfig] : Time Difference is not valid to load config from Opm. LastConfigLoadedFromOpmTime : "+ new Date(lastConfigLoadedFromOpmTime));
			}
		}
	}
	
	private static long getTimeDifference(long time) {
		return System.currentTimeMillis() - time;
	}

	// Getters

	public static boolean isNetflowEnabled() {
		return netflowEnabled;
	}
	
	public static boolean isRawEnabled() {
		return rawEnabled;
	}

	public static Integer getNetflowPort() {
		return netflowPort;
	}

	public static boolean isUnifiedDcEnabled() {
		return unifiedDcEnabled;
	}	
	
	public static boolean isUnifiedDcDataLogsEnabled() {
		return unifiedDcDataLogsEnabled;
	}
	
	public static boolean isResolveDns() {
		return resolveDns;
	}
	
	public static Integer getCommonSchedulerThreads() {
		return commonSchedulerThreads;
	}

	/**
	 * Returns the live map rather than a copy; a later setDevicesConfig swaps in a new map instead
	 * of changing this one.
	 */
	public static ConcurrentHashMap<String, NetflowDeviceConfig> getDevicesConfig() {
		verifyConfig();
		return netflowDevicesConfig;	
	}
	
	public static List<NetflowDeviceConfig> getDevicesConfigList() {
		verifyConfig();
		return new ArrayList<>(netflowDevicesConfig.values());
	}
	
	public static List<NetflowDeviceConfig> getActiveDevicesConfig() {
		verifyConfig();
		return netflowDevicesConfig.values().stream().filter(NetflowDeviceConfig::isManaged).collect(Collectors.toList());
	}
	
	/**
	 * Maps each OPM router id of a managed device that has router ids to that device's getS247id
	 * value; if several devices share an id, the last one wins.
	 */
	public static Map<Integer, String> getDeviceIdvsS247IdMap() {
		verifyConfig();
		Map<Integer, String> map = new HashMap<>();
		netflowDevicesConfig.values().stream().filter(config -> config.isManaged() && !config.getAllOpmRouterIds().isEmpty()).forEach(config -> {
			for(Integer routerId : config.getAllOpmRouterIds()) {
				map.put(routerId, config.getS247id());
			}
		});
		return map;
	}

	/**
	 * Same filter as the device map, then maps every OPM interface id of each active interface to
	 * that interface's getS247id value.
	 */
	public static Map<Integer, String> getInterfaceIdvsS247IdMap() {
		verifyConfig();
		Map<Integer, String> map = new HashMap<>();
		netflowDevicesConfig.values().stream().filter(deviceConfig -> deviceConfig.isManaged() && !deviceConfig.getAllOpmRouterIds().isEmpty()).flatMap(deviceConfig -> deviceConfig.getActiveInterfacesConfig().stream()).forEach(interfaceConfig -> {
			for(Integer opmInterfaceId : interfaceConfig.getAllOpmInterfaceIds()) {
				map.put(opmInterfaceId, interfaceConfig.getS247id());
			}
		});
		return map;
	}

	/**
	 * Together with getDevicesConfigForDC, splits managed devices by isCombinedDC, so each managed
	 * device appears in exactly one of the two lists.
	 */
	public static List<NetflowDeviceConfig> getDevicesConfigForMetricDC() {
		verifyConfig();
		return netflowDevicesConfig.values().stream().filter(obj -> obj.isManaged() && !obj.isCombinedDC()).collect(Collectors.toList());
	}
	
	public static List<NetflowDeviceConfig> getDevicesConfigForDC() {
		verifyConfig();
		return netflowDevicesConfig.values().stream().filter(obj -> obj.isManaged() && obj.isCombinedDC()).collect(Collectors.toList());
	}

	/**
	 * The lookup works with any IP of a device, because ipToDeviceConfig holds one key per IP.
	 */
	public static NetflowDeviceConfig getDeviceConfig(String deviceIP) {
		verifyConfig();
		return ipToDeviceConfig.get(deviceIP);
	}
	
	/**
	 * Looks up in two steps, router id to IP and then IP to config; it returns null for a null id,
	 * an unknown id or an IP with no config.
	 */
	public static NetflowDeviceConfig getDeviceConfigByRouterId(Integer routerId) {
		verifyConfig();
		if(routerId != null && deviceIdToIP !=null) {
			String routerIp = deviceIdToIP.get(routerId);
			return routerIp != null ? ipToDeviceConfig.get(routerIp) : null;
		} else {
			return null;
		}
	}

	public NetflowInterfaceConfig getInterfaceConfig(String deviceIP, Integer ifIndex) {
		verifyConfig();
		NetflowDeviceConfig deviceConfig = ipToDeviceConfig.get(deviceIP);
		if (deviceConfig != null) {
			return deviceConfig.getInterfaceConfig(ifIndex);
		}
		return null; //TODO can return unmanaged interface
	}
	
	/**
	 * Reads the id map directly without calling verifyConfig, so the result reflects only the last
	 * OPM load.
	 */
	public static String getDeviceIp(Integer deviceId) {
		return deviceIdToIP.get(deviceId);
	}

	public static JSONArray getApplicationsConfig() {
		return applicationsConfig;
	}

	/**
	 * Stores the array reference as given, without copying it.
	 */
	public static void setApplicationsConfig(JSONArray applicationsConfig) {
		try {
			NetflowModuleConfig.applicationsConfig = applicationsConfig;
		} catch(Exception e) {
			NetflowLogger.log("[NetflowModuleConfig] : Exception occurred in NetflowModuleConfig::setApplicationsConfig : "+ applicationsConfig, e);
		}
	}

	private static void setCustomAppIdStart(Long customAppIdStart) {
		NetflowModuleConfig.customAppIdStart = customAppIdStart;
	}

	private static void setCustomAppIdEnd(Long customAppIdEnd) {
		NetflowModuleConfig.customAppIdEnd = customAppIdEnd;
	}

	public static Long getCustomAppIdStart() {
		return customAppIdStart;
	}

	public static Long getCustomAppIdEnd() {
		return customAppIdEnd;
	}
	
}
