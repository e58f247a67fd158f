/*
 * Holds the probe's process-wide wireless LAN controller configuration in static collections:
 * controller device configs, monitored access point configs keyed by MAC address and by OPM device
 * name, credential details, and two-way hostname/IP lookups. setConfig is the entry point. It
 * applies global flags, credentials and device configs from a server JSON object, then calls
 * loadOPMConfig to line names and IPs up with OPM data. When the config is not from backup, it
 * also writes a backup file and runs WLCSyncProcessor. When NetworkObjectHolder reports the module
 * status as false, OPM data comes from a backup file, cached in a static field. Lookups such as
 * getWLCDeviceConfig and getDeviceIP fall back through several maps because a device may be keyed
 * by name or by IP.
 */
package com.talrazo.probe.wlc.config;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.util.WLCApiClient;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCSyncProcessor;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WLCModuleConfig {

	/**
	 * Keyed by the key of the devices_config JSON object in setWLCDevicesConfig, but by device
	 * name in addNewConfig, so getWLCDeviceConfig tries both names and IPs as keys.
	 */
	private static final ConcurrentHashMap<String, WLCDeviceConfig> WLC_DEVICES_CONFIG = new ConcurrentHashMap<String, WLCDeviceConfig>();
 	/**
 	 * Holds the same WLCDeviceConfig objects as the map values, as a set that list-style readers
 	 * can stream; setWLCDevicesConfig clears and fills both together.
 	 */
 	private static final Set<WLCDeviceConfig> WLC_DEVICE_CONFIG_LIST = Collections.synchronizedSet(new HashSet<WLCDeviceConfig>());

	/**
	 * HOSTNAME_IP_MAP and IP_HOSTNAME_MAP are inverse lookups filled by loadOPMConfig and
	 * addNewConfig; any update should touch both so name-to-IP and IP-to-name answers agree.
	 */
	private static final Map<String, String> HOSTNAME_IP_MAP = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> IP_HOSTNAME_MAP = new ConcurrentHashMap<String, String>();
 	
	/***************************
	 ** Monitored AP's config **
	 ***************************/
	private static final Map<String, APDeviceConfig> MONITORED_AP_MAC_ADDR_CONFIG_MAP = new ConcurrentHashMap<String, APDeviceConfig>(); //Key - AP MAC_Addr
	/**
	 * These two maps and MONITORED_AP_DEVICE_CONFIG_LIST hold the same APDeviceConfig objects;
	 * addMonitoredAPConfig and removeMonitoredAPConfig change all three together.
	 */
	private static final Map<String, APDeviceConfig> MONITORED_AP_DEV_NAME_CONFIG_MAP = new ConcurrentHashMap<String, APDeviceConfig>(); //Key - AP opm device name

	/**
	 * Maps a credential name to a flat map of string settings; setCredentialConfig replaces it
	 * wholesale (clear, then refill) while addCredentialToConfig adds or replaces one entry.
	 */
	private static final Map<String, Map<String, String>> CREDENTIAL_MAP = new HashMap<String, Map<String, String>>();

	private static final List<APDeviceConfig> MONITORED_AP_DEVICE_CONFIG_LIST = Collections.synchronizedList(new ArrayList<APDeviceConfig>());

	/**
	 * wlcServerConfigBackup is set only by backupServerConfig; wlcOPMConfigBackup is set by
	 * backupOPMConfig and also by getBackupOPMConfig after reading the file.
	 */
	private static JSONObject wlcServerConfigBackup;
	private static JSONObject wlcOPMConfigBackup;
	/**
	 * Both flags start false and are set from the global_config section in setConfig.
	 */
	private static boolean rogueSSIDMonitoringEnabled = false;
	private static boolean monitorWLCAsNetwork = false;
	
	private static final String LOGTEXT = "[WlcModuleConfig] : ";


	/**
	 * Calls run directly, so the first fetch executes on the calling thread rather than a newly
	 * started one.
	 */
	public static void init() {
		WLCLogger.log(LOGTEXT + "Fetching WLC config for first time during startup.");
		new WLCConfigFetcher().run();
	}
	
	
	/**
	 * Keeps only configs whose isManaged is true; on any exception the empty list created first is
	 * returned, in both cases wrapped read-only.
	 */
	public static List<WLCDeviceConfig> getActiveDeviceConfigList() {
		List<WLCDeviceConfig> activeDevices = new ArrayList<WLCDeviceConfig>();
		try {
			activeDevices = WLC_DEVICE_CONFIG_LIST.stream().filter(WLCDeviceConfig::isManaged).collect(Collectors.toList());
		} 
		catch(Exception e) {
			WLCLogger.wlcDcLog(LOGTEXT + "Exception in getActiveDeviceConfigList", e);
		}
		return Collections.unmodifiableList(activeDevices);
	}


	/**
	 * Returns null when the MAC is not a monitored AP; the key must match the format returned by
	 * APDeviceConfig.getMacAddress.
	 */
	public static APDeviceConfig getMonitoredAPConfigFromMacAddr(String macAddress) {
		return MONITORED_AP_MAC_ADDR_CONFIG_MAP.get(macAddress);
	}


	public static APDeviceConfig getMonitoredAPConfigFromDevName(String opmDevName) {
		return MONITORED_AP_DEV_NAME_CONFIG_MAP.get(opmDevName);
	}


	/**
	 * Finds the map entries by the name and MAC the object carries now, so it must still hold the
	 * values it had when added.
	 */
	public static void removeMonitoredAPConfig(APDeviceConfig apDeviceConfig) {
		String opmDevName = apDeviceConfig.getOpmDevName();
		MONITORED_AP_DEV_NAME_CONFIG_MAP.remove(opmDevName);
		MONITORED_AP_MAC_ADDR_CONFIG_MAP.remove(apDeviceConfig.getMacAddress());
		MONITORED_AP_DEVICE_CONFIG_LIST.remove(apDeviceConfig);
	}


	/**
	 * Adding the same object twice replaces the map entries but leaves two elements in the list.
	 */
	public static void addMonitoredAPConfig(APDeviceConfig apDeviceConfig) {
		MONITORED_AP_DEV_NAME_CONFIG_MAP.put(apDeviceConfig.getOpmDevName(), apDeviceConfig);
		MONITORED_AP_MAC_ADDR_CONFIG_MAP.put(apDeviceConfig.getMacAddress(), apDeviceConfig);
		MONITORED_AP_DEVICE_CONFIG_LIST.add(apDeviceConfig);
	}


	/**
	 * Returns a copy, so callers can iterate without holding the synchronized list's lock and
	 * their changes never reach the stored list.
	 */
	public static List<APDeviceConfig> getMonitoredAPDeviceConfigList() {
		return new ArrayList<APDeviceConfig>(MONITORED_AP_DEVICE_CONFIG_LIST);
	}


	/**
	 * Returns a copy of the device set for the same reason as the AP list copy above.
	 */
	public static List<WLCDeviceConfig> getAllDeviceConfigs() {
		return new ArrayList<WLCDeviceConfig>(WLC_DEVICE_CONFIG_LIST);
	}


	/**
	 * Builds one credential entry from flat form fields. Name, timeout, retries and port are
	 * copied for every type. "SNMPv1v2" adds credential_type "1", community strings and password
	 * checks set to "false"; "SNMPv3" adds credential_type "2" with user, context, auth and priv
	 * settings. Any other type is logged and nothing is stored. The empty description goes under
	 * "description" for v1v2 but under "desc" for v3.
	 */
	public static void addCredentialToConfig(Map<String, String> credentialConfig) {
		try {
			Map<String, String> credentialDetail = new HashMap<String, String>();

			String credentialName = credentialConfig.get("credentialName");
			WLCLogger.log("[WLCDeviceHandler] : addCredentialToConfig adding config to WLC Module - " + credentialName);
			String desc = "";
			String credentialType = credentialConfig.get("credentialType");
			String port = credentialConfig.get("port");
			String timeOut = credentialConfig.get("timeout");
			String retries = credentialConfig.get("retries");

			credentialDetail.put("credentialName", credentialName);
			credentialDetail.put("timeout", timeOut);
			credentialDetail.put("retries", retries);
			credentialDetail.put("port", port);

			// A missing credentialType makes equals throw NullPointerException; the catch below
			// logs it and no entry is stored.
			if(credentialType.equals("SNMPv1v2")) {
				String readCommnunity = credentialConfig.get("readCommunity");
				String writeCommnunity = credentialConfig.get("writeCommunity");

				credentialDetail.put("credential_type", String.valueOf(1));
				credentialDetail.put("checkReadPassword", "false");
				credentialDetail.put("checkWritePassword", "false");
				credentialDetail.put("readCommunity", readCommnunity);
				credentialDetail.put("writeCommunity", writeCommnunity);
				credentialDetail.put("description", desc);
			} else if(credentialType.equals("SNMPv3")) {
				String userName = credentialConfig.get("username");
				String contextName = credentialConfig.get("contextname");
				String authProtocol = credentialConfig.get("authProtocol");
				String authPassword = credentialConfig.get("authPwd");
				String privProtocol = credentialConfig.get("privProtocol"); 
				String privPassword = credentialConfig.get("privPwd");

				credentialDetail.put("desc", desc);
				credentialDetail.put("username", userName);
				credentialDetail.put("contextname", contextName);
				credentialDetail.put("credential_type", String.valueOf(2));
				credentialDetail.put("authProtocol", authProtocol); 
				credentialDetail.put("authPwd", authPassword); 
				credentialDetail.put("privProtocol", privProtocol); 
				credentialDetail.put("privPwd", privPassword);
			} 
			else {
				WLCLogger.log(LOGTEXT + "Invalid credential type : " + credentialType);
				return;
			}

			// A credential with the same name replaces the earlier entry.
			CREDENTIAL_MAP.put(credentialName, credentialDetail);
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in addCredentialToConfig", e);
		}
	}

	/**
	 * Clears first, so credentials absent from the new list are dropped. Each element is an
	 * encrypted string, decrypted with NetflowUtil.decrypt and parsed as JSON. An exception on one
	 * element ends the loop, leaving only the credentials processed before it.
	 */
	public static void setCredentialConfig(JSONArray credentialList) {
		try {
			CREDENTIAL_MAP.clear();
			for(int i=0; i<credentialList.length(); i++) {
				String encryptedCredDtls = credentialList.getString(i);
				String credentialDtlStr = NetflowUtil.decrypt(encryptedCredDtls);
				JSONObject credentialObj = new JSONObject(credentialDtlStr);
				String credentialName = credentialObj.getString("credentialName");
				int credType = credentialObj.getInt("credential_type");
				// Rewrites the int type as its string form (2 becomes "2"), so the value copied
				// below matches the strings addCredentialToConfig stores.
				credentialObj.put("credential_type", String.valueOf(credType));
				Map<String, String> credentialMap = new HashMap<String, String>();
				for(String key: credentialObj.keySet())
					credentialMap.put(key, credentialObj.getString(key));
				// Type 1 corresponds to the "SNMPv1v2" entries built by addCredentialToConfig,
				// which get the same password-check flags.
				if(credType==1) {
					credentialMap.put("checkReadPassword", "false");
					credentialMap.put("checkWritePassword", "false");
				}
				credentialMap.put("setDefault", "false");
				CREDENTIAL_MAP.put(credentialName, credentialMap);
			}
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in setCredentialConfig", e);
		} 
	}

	/**
	 * Returns a snapshot of the credential names, or an empty list if reading them fails.
	 */
	public static List<String> getCredentialList() {
		List<String> credentialList = new ArrayList<String>();
		try {
			credentialList = CREDENTIAL_MAP.keySet().stream().collect(Collectors.toList());
		} 
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in getCredentialList", e);
		}
		return credentialList;
	}

	/**
	 * Returns the stored map itself, or null for an unknown name.
	 */
	public static Map<String, String> getCredentialConfig(String credentialName) {
		return CREDENTIAL_MAP.get(credentialName);
	}

	/**
	 * Rebuilds all device and AP state. It clears all five collections first, then handles each
	 * key whose value is a JSON object: it resolves a proper device name, fetches that device's AP
	 * data through WLCApiClient, builds a WLCDeviceConfig and merges its monitored APs into the
	 * shared collections. A null argument leaves everything unchanged. Because the try wraps the
	 * whole loop, an exception on one device skips all remaining keys.
	 */
	public static void setWLCDevicesConfig(JSONObject devicesConfig) {
		try {
			if(devicesConfig != null) {
				WLCApiClient client = new WLCApiClient("[WLCModuleConfig] : ");
				WLC_DEVICES_CONFIG.clear();
				WLC_DEVICE_CONFIG_LIST.clear();
				MONITORED_AP_MAC_ADDR_CONFIG_MAP.clear();
				MONITORED_AP_DEV_NAME_CONFIG_MAP.clear();
				MONITORED_AP_DEVICE_CONFIG_LIST.clear();

				// Fetched once and reused for every device key in the loop.
				HashMap<String, String> ipToHostMap = NetUtils.getIpToHostMap();
				devicesConfig.keys().forEachRemaining(key -> {
					JSONObject deviceConfig = devicesConfig.optJSONObject(key);
					if(deviceConfig != null) {
						String deviceName = NetUtils.getProperDeviceName(key, ipToHostMap, null);
						// Maps each AP MAC address to its OPM JSON record;
						// setMonitoredAPDevicesConfig matches server APs against it.
						Map<String, JSONObject> wlcAPOPMData = client.getAPMacAddrMap(deviceName);
						// The resolved name is written into the JSON before WLCDeviceConfig is
						// built from it, so the new object carries that name.
						deviceConfig.put("deviceName", deviceName);
						WLCDeviceConfig wlcDeviceConfig = new WLCDeviceConfig(deviceConfig);
						// getString throws when "s247id" is missing, which the outer catch turns
						// into skipping all remaining devices.
						wlcDeviceConfig.setS247Id(deviceConfig.getString("s247id"));
						// Stored under the original JSON key, not the resolved device name.
						WLC_DEVICES_CONFIG.put(key, wlcDeviceConfig);
						WLC_DEVICE_CONFIG_LIST.add(wlcDeviceConfig);

						final List<APDeviceConfig> monitoredAPConfigList = wlcDeviceConfig.getMonitoredAPDevConfigList();
						// Must run before the maps are merged below, because it assigns each AP's
						// OPM device name and builds the name-keyed map that is then copied.
						setMonitoredAPDevicesConfig(wlcDeviceConfig, monitoredAPConfigList, wlcAPOPMData);
						MONITORED_AP_DEVICE_CONFIG_LIST.addAll(monitoredAPConfigList);

						MONITORED_AP_DEV_NAME_CONFIG_MAP.putAll(wlcDeviceConfig.getMonitoredAPDevNameConfigMap());
						MONITORED_AP_MAC_ADDR_CONFIG_MAP.putAll(wlcDeviceConfig.getMonitoredAPMacConfigMap());
					}
				});
			}
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in setWLCDevicesConfig", e);
		}
	}


	/**
	 * Matches AccessPoints' opm config with devicemanager and sets OPM device name from opm config into APDeviceConfig objects.
	 * Also, syncs the managed state of APs in OPM with the cloud's managed state.<br><br>
	 * <b>Note :</b><br>
	 * If AP config not found in opm, set its device name in 'ap-wlcDeviceName-macAddressInDecimal' format.
	 */
	public static void setMonitoredAPDevicesConfig(WLCDeviceConfig wlcDeviceConfig, List<APDeviceConfig> monitoredAPDataFromServer, Map<String, JSONObject> opmAPData) {
		try {
			// Built locally and handed to wlcDeviceConfig only after every AP is processed.
			final Map<String, APDeviceConfig> monitoredAPDevNameConfigMap = new HashMap<String, APDeviceConfig>(monitoredAPDataFromServer.size());
			List<String> apsToActivate = new ArrayList<String>(); //List of OPM resources to activate if cloud and OPM manage state mismatch
			List<String> apsToSuspend = new ArrayList<String>(); //List of OPM resources to suspend if cloud and OPM manage state mismatch
			// Each AP has its own try, so one failure is logged and skipped without stopping the
			// others; that AP then gets no entry in the name map.
			monitoredAPDataFromServer.forEach(apDeviceConfig -> {
				try {
					final String apMacAddr = apDeviceConfig.getMacAddress();
					final JSONObject apConfig = opmAPData.get(apMacAddr);
					final String opmDevName;
					if(apConfig == null) { 
						// For a device named "wlc1", this gives "ap-wlc1-" followed by the value
						// WLCUtil.getMacInDecimal returns for the MAC.
						opmDevName = "ap-" + wlcDeviceConfig.getDeviceName() + "-" + WLCUtil.getMacInDecimal(apMacAddr);
						// This log line is suppressed when the controller is monitored as a
						// network.
						if(!monitorWLCAsNetwork()) WLCLogger.log(LOGTEXT + "AP config not found in OPM data for : " + apDeviceConfig + ". Setting calculated OPM Dev Name : " + opmDevName);
															//AP not found in OPM, so set OPM device name based on WLC's OPM device name.
					}
					else {
						opmDevName = apConfig.getString("name");
						final String apDisplayName = apConfig.getString("displayname");
						apDeviceConfig.setDeviceName(apDisplayName);
						final boolean s247Managed = apDeviceConfig.isManaged();
						// A missing opm_managed flag counts as managed, so such an AP is only
						// queued when the cloud marks it unmanaged.
						final boolean opmManaged = apConfig.optBoolean("opm_managed", true);

						// Cloud true with OPM false queues the name for activation; cloud false
						// with OPM true queues it for suspension; equal states queue nothing.
						if(s247Managed != opmManaged)
							(s247Managed ? apsToActivate : apsToSuspend).add(opmDevName); //If cloud and OPM manage state mismatch
					}

					apDeviceConfig.setOpmDevName(opmDevName);
					monitoredAPDevNameConfigMap.put(opmDevName, apDeviceConfig);
				}
				catch(Exception loopException) {
					WLCLogger.log(LOGTEXT + "Exception in setMonitoredAPDevicesConfig for AccessPoint : " + apDeviceConfig, loopException);
				}
			});
			wlcDeviceConfig.setMonitoredAPDevNameConfigMap(monitoredAPDevNameConfigMap);
			// Suspensions are sent before activations, each as one API request covering all queued
			// names.
			pushAPManagedStateToOpm(apsToSuspend, false);
			pushAPManagedStateToOpm(apsToActivate, true);
		} 
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in syncMonitoredAPDevices", e);
		}
	}


	/**
	 * Call OPM API to activate or suspend APs depending on the 'manage' param.<br>
	 * @param opmDevNames OPM Device names of APs
	 * @param manage Suspend APs in OPM if false. Otherwise, activates them.
	 */
	private static void pushAPManagedStateToOpm(final List<String> opmDevNames, final boolean manage) {
		// Returns without any API call when there is nothing to change.
		if(opmDevNames == null || opmDevNames.isEmpty()) return;
		try {
			final Map<String, String> manageConfig = new HashMap<String, String>();
			manageConfig.put("manage", String.valueOf(manage));
			// All names travel in one comma-separated value, e.g. ["ap1","ap2"] becomes "ap1,ap2".
			manageConfig.put("name", String.join(",", opmDevNames));
			String result = new WLCApiClient(LOGTEXT).setManaged(manageConfig);
			WLCLogger.log(LOGTEXT + (manage ? "Activated" : "Suspended") + " AP(s) in OPM : " + opmDevNames + " | result : " + result);
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in pushAPManagedStateToOpm (manage=" + manage + ") for APs : " + opmDevNames, e);
		}
	}



	/**
	 * Rebuilds the hostname/IP maps from OPM device data. With module status on, it fetches from
	 * WLCApiClient (custom network devices or WLC devices, depending on monitorWLCAsNetwork) and
	 * writes a backup; otherwise it reads the backup. Every device's name and IP are recorded, and
	 * a matching WLCDeviceConfig takes OPM's IP and name only when the data is live.
	 */
	public static void loadOPMConfig() {
		try {
			HOSTNAME_IP_MAP.clear();
			IP_HOSTNAME_MAP.clear();
			JSONObject opmWLCConfigs;
			boolean loadedFromBackup;

			if(NetworkObjectHolder.getModuleStatus()) {
				WLCApiClient client = new WLCApiClient();
				loadedFromBackup = false;
				if(monitorWLCAsNetwork()) 
					opmWLCConfigs = client.getWLCAsNetworkCiscoCustomDevices();
				else
					opmWLCConfigs = client.getWLCDevices();
				// The raw fetch is backed up before processing, so the file holds it even if the
				// loop below fails.
				backupOPMConfig(opmWLCConfigs);
			}
			else {
				loadedFromBackup = true;
				opmWLCConfigs = getBackupOPMConfig();
			}

			opmWLCConfigs.keySet().forEach(key -> {
				JSONObject deviceConfig = opmWLCConfigs.optJSONObject(key);
				if(deviceConfig != null) {
					final String ipAddress = deviceConfig.getString("ipaddress");
					final String deviceName = deviceConfig.getString("deviceName");
					HOSTNAME_IP_MAP.put(deviceName, ipAddress);
					IP_HOSTNAME_MAP.put(ipAddress, deviceName);
					// Runs after both maps hold this device, so the map-based fallbacks in
					// getWLCDeviceConfig can already use it.
					WLCDeviceConfig wdc = getWLCDeviceConfig(deviceName, ipAddress);
					if(wdc != null) {
						// With backup data, the device config keeps its own IP and name; only the
						// lookup maps change.
						if(!loadedFromBackup) {
							wdc.setDeviceIp(ipAddress); //updating IP to match what OPM reports
							wdc.setDeviceName(deviceName); //updating Name to match what OPM reports
						}
					}
					else
						WLCLogger.log(LOGTEXT + "Device not found in WLC server config : [" + deviceName + " - " + ipAddress + "]");
				}
			});
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in loadOPMConfig", e);
		}
	}


	/**
	 * Returns the object cached by backupServerConfig if there is one; otherwise reads the file on
	 * every call without caching. A missing or empty file gives an empty object, and invalid JSON
	 * throws to the caller.
	 */
	public static JSONObject getBackupServerConfig() {
		JSONObject serverConfig = new JSONObject();
		if(wlcServerConfigBackup != null) {
			return wlcServerConfigBackup;
		}

		String data = NetUtils.readFileContents(WLanControllerConstants.WLC_SERVER_CONFIG_BACKUP_FILE_PATH);
		if(data == null || data.isEmpty()) {
			WLCLogger.log(LOGTEXT + "Server config backup file is empty.");
			serverConfig = new JSONObject();
		} 
		else {
			serverConfig = new JSONObject(data);
			WLCLogger.log(LOGTEXT + "Server Config loaded from backup.");
		}
		return serverConfig;
	}


	/**
	 * Unlike the server variant, this caches whatever it produces, including an empty object after
	 * an empty file or a failure, so the file is not read again until backupOPMConfig replaces the
	 * cache.
	 */
	public static JSONObject getBackupOPMConfig() {
		JSONObject opmConfig = new JSONObject();

		if(wlcOPMConfigBackup != null) {
			return wlcOPMConfigBackup;
		}

		try {
			String data = NetUtils.readFileContents(WLanControllerConstants.WLC_OPM_CONFIG_BACKUP_FILE_PATH);
			if(data == null || data.isEmpty()) {
				opmConfig = new JSONObject();
				WLCLogger.log(LOGTEXT + "OPM config backup file is empty.");
			} 
			else {
				opmConfig = new JSONObject(data);
				WLCLogger.log(LOGTEXT + "OPM Config loaded from backup.");
			}
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in getBackupOPMConfig", e);
			opmConfig = new JSONObject();
		}
		finally {
			wlcOPMConfigBackup = opmConfig;
		}

		return wlcOPMConfigBackup;
	}


	public static WLCDeviceConfig getWLCDeviceConfig(String deviceName, String ipAddress) {
		if(WLC_DEVICES_CONFIG.containsKey(deviceName))
			return WLC_DEVICES_CONFIG.get(deviceName);
		
		if(WLC_DEVICES_CONFIG.containsKey(ipAddress)) 
			return WLC_DEVICES_CONFIG.get(ipAddress);

		HashMap<String, String> ipToHostMap = NetUtils.getIpToHostMap();
		if(WLC_DEVICES_CONFIG.containsKey(NetUtils.getProperDeviceName(deviceName, ipToHostMap, null))) 
			return WLC_DEVICES_CONFIG.get(NetUtils.getProperDeviceName(deviceName, ipToHostMap, null));

		if(deviceName != null && !deviceName.isEmpty()) {
			String properDevName = NetUtils.getProperDeviceName(deviceName, ipToHostMap, null);
			if(HOSTNAME_IP_MAP.containsKey(properDevName)) {
				final String ip = HOSTNAME_IP_MAP.get(properDevName); 
				if(WLC_DEVICES_CONFIG.containsKey(ip)) 
					return WLC_DEVICES_CONFIG.get(ip);
			}
		}

		if(ipAddress != null && !ipAddress.isEmpty() && 
				IP_HOSTNAME_MAP.containsKey(ipAddress)) {
			final String name = IP_HOSTNAME_MAP.get(ipAddress);
			if(WLC_DEVICES_CONFIG.containsKey(name)) 
				return WLC_DEVICES_CONFIG.get(name);
		}
		return null;
	}


	/**
	 * Reapplies the server backup with fromBackup true, so nothing is written back and no sync
	 * runs.
	 */
	public static void setConfig() {
		try {
			JSONObject config = getBackupServerConfig();
			setConfig(config, true); 
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in setConfig()", e);
		}
	}


	/**
	 * Applies whichever sections are present: global_config flags (rogue SSID monitoring is turned
	 * off when the section is missing), credential_details, then devices_config. It then calls
	 * loadOPMConfig, even for a null config. For live config it saves a backup, and the finally
	 * block runs WLCSyncProcessor even if earlier steps threw.
	 */
	public static void setConfig(JSONObject config, boolean fromBackup) {
		try {
			if(config != null) {
				if(config.has("global_config")) {
					JSONObject wlcSettings = config.optJSONObject("global_config");
					if(wlcSettings != null) {
						WLCModuleConfig.setIsRogueSSIDMonitoringEnabled(wlcSettings.optBoolean("enable_rogue_ssid_monitoring", false));
						// Changing this value makes setWLCToMonitorAsNetwork call
						// WLCConfigFetcher.updateConfig; NetworkObjectHolder gets its own copy of
						// the flag on the next line.
						WLCModuleConfig.setWLCToMonitorAsNetwork(wlcSettings.optBoolean("monitor_as_network", false));
						NetworkObjectHolder.monitorWLCAsNetwork = wlcSettings.optBoolean("monitor_as_network", false);
					}
				}
				else {
					WLCModuleConfig.setIsRogueSSIDMonitoringEnabled(false);
				}

				if(config.has("credential_details")) {
					JSONArray credentialDetails = config.getJSONArray("credential_details");
					WLCModuleConfig.setCredentialConfig(credentialDetails);
				}

				if(config.has("devices_config")) {
					JSONObject devicesConfig = config.optJSONObject("devices_config");
					WLCModuleConfig.setWLCDevicesConfig(devicesConfig);
				}
			}
			// Runs after the device configs are rebuilt, so OPM names and IPs are applied to the
			// new WLCDeviceConfig objects.
			loadOPMConfig();
			if(fromBackup) WLCLogger.log(LOGTEXT + "Successfully set WLC config from backup.");
			else {
				// Reached only when nothing above threw out of this try, so a failed apply writes
				// no backup.
				backupServerConfig(config);
				WLCLogger.log(LOGTEXT + "Successfully set WLC config.");
			}
		}
		catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in setConfig(JSONObject, boolean) : " + config, e);
		}
		finally {
			if(!fromBackup) {
				WLCLogger.log(LOGTEXT + "Starting WLCSyncProcessor.");
				new WLCSyncProcessor().run();
			}
			else WLCLogger.log(LOGTEXT + "Skipping WLCSyncProcessor as loaded from backup.");
		}
	}


	/**
	 * Writes the JSON text to the server backup file and caches the object; a null config is
	 * ignored.
	 */
	public static void backupServerConfig(JSONObject config) {
		try {
			if(config != null) {
				NetUtils.writeDataToFile("WLCModuleConfig", WLanControllerConstants.WLC_SERVER_CONFIG_BACKUP_FILE_PATH, config.toString(), "WLC");
				wlcServerConfigBackup = config;
				WLCLogger.log("[WLCModuleConfig] : backupServerConfig : Server Config stored in the file.");
			}
		}
		catch(Exception e) {
			WLCLogger.log("[WLCModuleConfig] : Exception in backupServerConfig", e);
		}
	}


	/**
	 * Writes the JSON text to the OPM backup file and caches it for getBackupOPMConfig; a null
	 * config is ignored.
	 */
	public static void backupOPMConfig(JSONObject config) {
		try {
			if(config != null) {
				NetUtils.writeDataToFile("WLCModuleConfig", WLanControllerConstants.WLC_OPM_CONFIG_BACKUP_FILE_PATH, config.toString(), "WLC");

				wlcOPMConfigBackup = config;
				WLCLogger.log("[WLCModuleConfig] : backupServerConfig : OPM Config stored in the file.");
			}
		}
		catch(Exception e) {
			WLCLogger.log("[WLCModuleConfig] : Exception in backupOPMConfig", e);
		}
	}


	/**
	 * Returns null for an IP that loadOPMConfig or addNewConfig has not recorded.
	 */
	public static String getDeviceName(String ipAddress) {
		return IP_HOSTNAME_MAP.getOrDefault(ipAddress, null);
	}


	/**
	 * Resolution order: an exact name match, then the first entry whose host part (text before the
	 * first dot) matches, then DNS. Example: "wlc1.lab" matches a stored "wlc1.site" through
	 * "wlc1"; when several entries share a host part, map iteration order picks one. If DNS fails,
	 * the input name is returned unchanged, so the caller gets a name back rather than an IP.
	 */
	public static String getDeviceIP(String deviceName) {
		String ipAddress = HOSTNAME_IP_MAP.get(deviceName);
		if(ipAddress != null) return ipAddress;

		final String hostPart = deviceName.split("\\.")[0];
		//Trying to match just the host part, ignoring the domain part.
		ipAddress = HOSTNAME_IP_MAP.entrySet().stream()
				.filter(entry -> entry.getKey().split("\\.")[0].equals(hostPart))
				.map(Map.Entry::getValue)
				.findFirst().orElse(null);

		if(ipAddress != null) return ipAddress;

		try {
			InetAddress address = InetAddress.getByName(deviceName); //Falling back to DNS resolution.
			deviceName = address.getHostAddress();
		} catch(Exception e) {
			WLCLogger.log(LOGTEXT + "Exception in WLCModuleConfig::getDeviceIP", e);
		}
		return deviceName;
	}


	public static void setIsRogueSSIDMonitoringEnabled(boolean isRogueSSIDMonitoringEnabled) {
		WLCModuleConfig.rogueSSIDMonitoringEnabled = isRogueSSIDMonitoringEnabled;
	}


	/**
	 * Only a real change triggers WLCConfigFetcher.updateConfig, and the new value is stored
	 * before that call; setting the same value again does nothing.
	 */
	public static void setWLCToMonitorAsNetwork(boolean monitorAsNetwork) {
		boolean isSyncRequired = WLCModuleConfig.monitorWLCAsNetwork != monitorAsNetwork;
		WLCModuleConfig.monitorWLCAsNetwork = monitorAsNetwork;
		if(isSyncRequired) {
			WLCLogger.log(LOGTEXT + "WLC monitor as network setting changed. Starting WLCSyncProcessor.");
			WLCConfigFetcher.updateConfig();
		}
	}


	public static boolean monitorWLCAsNetwork() {
		return WLCModuleConfig.monitorWLCAsNetwork;
	}


	public static boolean isRogueSSIDMonitoringEnabled() {
		return WLCModuleConfig.rogueSSIDMonitoringEnabled;
	}

	
	
	/******************* Adding/removing WLC configs ******************/
	public static void addNewConfig(final WLCDeviceConfig deviceConfig) {
		// Keys the device by its name, unlike setWLCDevicesConfig, and records both lookup
		// directions.
		WLCLogger.log(LOGTEXT + "Adding new WLC device config : " + deviceConfig.getDeviceName());
		WLC_DEVICES_CONFIG.put(deviceConfig.getDeviceName(), deviceConfig);
		WLC_DEVICE_CONFIG_LIST.add(deviceConfig);
		HOSTNAME_IP_MAP.put(deviceConfig.getDeviceName(), deviceConfig.getDeviceIp());
		IP_HOSTNAME_MAP.put(deviceConfig.getDeviceIp(), deviceConfig.getDeviceName());
	}
	

	public static void removeConfig(final WLCDeviceConfig deviceConfig) {
		WLCLogger.log(LOGTEXT + "Removing WLC device config : " + deviceConfig);
		// Removes by the object's current name and IP, so entries stored under other values stay
		// in place.
		WLC_DEVICES_CONFIG.remove(deviceConfig.getDeviceName());
		WLC_DEVICE_CONFIG_LIST.remove(deviceConfig);
		HOSTNAME_IP_MAP.remove(deviceConfig.getDeviceName());
		IP_HOSTNAME_MAP.remove(deviceConfig.getDeviceIp());
	}
	/**********************************************************************************************/
	

	public static void updateIPHostNameMaps(final String deviceName, final String resolvedDeviceName, final String ipAddress) {
		// When the resolved name differs, the old name's entry is removed only if it still maps to
		// this IP, the resolved name is added, and the IP is pointed at the resolved name; equal
		// names change nothing.
		if(!deviceName.equals(resolvedDeviceName)) {
			HOSTNAME_IP_MAP.remove(deviceName, ipAddress);
			HOSTNAME_IP_MAP.put(resolvedDeviceName, ipAddress);
			IP_HOSTNAME_MAP.put(ipAddress, resolvedDeviceName);
			WLCLogger.log(LOGTEXT + "Resolved device name updated successfully for WLC device : " + ipAddress);
		}
	}
}
