package com.talrazo.probe.dhcp.config;

import com.talrazo.probe.dhcp.util.DhcpApiClient;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.dhcp.util.DhcpSyncProcessor;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * This class holds the DHCP module configuration and shared resources.
 */
public class DhcpModuleConfig {
	private static final String LOG_PREFIX = "[DhcpModuleConfig] : ";

	/**
	 * HOST_IP_MAP is a map that maps the host address to the IP address.
	 */
	private static final Map<String, String> HOST_IP_MAP = new ConcurrentHashMap<>();

	/**
	 * DHCP_SERVER_CONFIG_LIST is a list of DHCP server configurations. It is used
	 * to iterate over all the DHCP servers.
	 */
	private static final List<DhcpServerConfig> DHCP_SERVER_CONFIG_LIST = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * DHCP_SERVER_CONFIG_MAP is a map of DHCP server configurations. It is used to
	 * get the DHCP server configuration using the server address.
	 */
	private static final Map<String, DhcpServerConfig> DHCP_SERVER_CONFIG_MAP = new ConcurrentHashMap<>();

	/**
	 * CREDENTIAL_MAP is a map of credential configurations. It is used to get the
	 * credential configuration using the credential name.
	 */
	private static final Map<String, Properties> CREDENTIAL_MAP = new ConcurrentHashMap<>();

	/**
	 * dhcpServerConfigBackup is the backup of the DHCP server configurations. It is
	 * used to restore the DHCP server configurations when fetching the DHCP config
	 * fails.
	 */
	private static JSONObject dhcpServerConfigBackup;

	/**
	 * dhcpOpmConfigBackup is the backup of the DHCP OPM device configurations. It
	 * is used to fetch the server address using the host address or the IP address
	 * of the DHCP server.
	 */
	private static JSONObject dhcpOpmConfigBackup;

	/**
	 * Static holder only; it is never instantiated.
	 */
	private DhcpModuleConfig() {
	}

	/**
	 * Runs the fetcher on the calling thread. Its response handler loads either the live config or
	 * the backup before this returns.
	 */
	public static void init() {
		DhcpLogger.log(LOG_PREFIX + "Initializing DHCP Module Config.");
		new DhcpConfigFetcher().run();
	}

	/**
	 * Returns a copy, so callers can iterate or modify it without touching the shared list.
	 */
	public static List<DhcpServerConfig> getDhcpServerConfigList() {
		return new ArrayList<>(DHCP_SERVER_CONFIG_LIST);
	}

	/**
	 * Returns only managed servers, as an unmodifiable list. If an exception occurs, the servers
	 * collected so far are returned.
	 */
	public static List<DhcpServerConfig> getActiveDhcpServerConfigList() {
		List<DhcpServerConfig> activeServers = new ArrayList<>();
		try {
			DHCP_SERVER_CONFIG_LIST.stream()
					.filter(DhcpServerConfig::isManaged)
					.forEach(activeServers::add);
		} catch (Exception e) {
			DhcpLogger.log(LOG_PREFIX + "Exception in getActiveDhcpServerConfigList.", e);
		}
		return Collections.unmodifiableList(activeServers);
	}

	public static Map<String, DhcpServerConfig> getDhcpServerConfigMap() {
		return new HashMap<>(DHCP_SERVER_CONFIG_MAP);
	}

	/**
	 * Returns null for an unknown credential name.
	 */
	public static Properties getCredentialConfig(String credentialName) {
		return CREDENTIAL_MAP.get(credentialName);
	}

	public static Set<String> getAllCredentialList() {
		return new HashSet<>(CREDENTIAL_MAP.keySet());
	}

	/**
	 * Lookup order is the server address, then the DNS name, then each of them mapped through
	 * HOST_IP_MAP. Returns null when nothing matches. Neither argument may be null, because
	 * ConcurrentHashMap rejects null keys.
	 */
	public static DhcpServerConfig getDhcpServerConfig(String serverAddress, String dnsName) {
		DhcpServerConfig config = DHCP_SERVER_CONFIG_MAP.get(serverAddress);

		if (config != null) {
			return config;
		}

		config = DHCP_SERVER_CONFIG_MAP.get(dnsName);
		if (config != null) {
			return config;
		}

		String resolvedFromAddress = HOST_IP_MAP.get(serverAddress);
		if (resolvedFromAddress != null) {
			config = DHCP_SERVER_CONFIG_MAP.get(resolvedFromAddress);
			if (config != null) {
				return config;
			}
		}

		String resolvedFromDns = HOST_IP_MAP.get(dnsName);
		if (resolvedFromDns != null) {
			config = DHCP_SERVER_CONFIG_MAP.get(resolvedFromDns);
		}
		return config;
	}

	/**
	 * Nothing is removed first. Adding the same address twice leaves two list entries but only the
	 * later one in the map.
	 */
	public static void addDHCPServerConfig(DhcpServerConfig dhcpServerConfig) {
		DHCP_SERVER_CONFIG_LIST.add(dhcpServerConfig);
		DHCP_SERVER_CONFIG_MAP.put(dhcpServerConfig.serverAddress, dhcpServerConfig);
	}

	/**
	 * This method loads the DHCP Config from the DHCP backup file and sets it.
	 * 
	 */
	public static void setConfig() {
		// The backup may be an empty JSONObject when the file is empty. In that case no
		// credentials or devices are replaced.
		JSONObject dhcpBackupConfig = getBackupServerConfig();
		setConfig(dhcpBackupConfig, true);
	}

	/**
	 * The OPM config must be loaded first, because setDeviceData looks up both dhcpOpmConfigBackup
	 * and HOST_IP_MAP. A null config ends in the catch below, and a live call still triggers the
	 * sync.
	 */
	public static void setConfig(JSONObject config, boolean isFromBackupFile) {
		try {
			// Ensure the OPM config is loaded. It is required for match between configured
			// DHCP Server addresses/hostnames of DHCP through API and
			// IP/hostname in the response packet. (Which may be an IP if hostname is
			// configured or a hostname if IP is configured)
			loadOPMConfig();

			if (!isFromBackupFile) {
				// The backup is written before parsing, so a config that later fails to parse is
				// still persisted.
				backupServerConfig(config);
			}
			JSONObject credentialConfig = config.optJSONObject("credential_config");
			if (credentialConfig != null) {
				// Each section is replaced only when it is present. An absent section leaves the
				// previous credentials or devices in place.
				setCredentialData(credentialConfig);
			}

			JSONObject devicesConfig = config.optJSONObject("devices_config");
			if (devicesConfig != null) {
				setDeviceData(devicesConfig);
			}
		} catch (Exception e) {
			DhcpLogger.log(LOG_PREFIX + "Exception occurred in setConfig(config, isFromBackupFile).", e);
		} finally {
			if (!isFromBackupFile) {
				// Initiate sync
				DhcpLogger.log(LOG_PREFIX + "Initiating DHCP Sync.");
				new DhcpSyncProcessor().run();
			} else {
				DhcpLogger.log(LOG_PREFIX + "DHCP Server Config loaded from backup file. Hence skipping sync.");
			}
		}
	}

	/**
	 * This method sets the DHCP device data.
	 * 
	 * @param devicesData JSONObject containing the DHCP device configuration.
	 */
	public static void setDeviceData(JSONObject devicesData) {
		try {
			// Both collections are cleared before rebuilding. An exception partway through leaves
			// only the servers added before it.
			DHCP_SERVER_CONFIG_LIST.clear();
			DHCP_SERVER_CONFIG_MAP.clear();

			for (String serverAddress : devicesData.keySet()) {
				JSONObject serverConfig = devicesData.getJSONObject(serverAddress);
				DhcpServerConfig dhcpServerConfig = new DhcpServerConfig(serverConfig);
				DHCP_SERVER_CONFIG_LIST.add(dhcpServerConfig);
				// The map key is the address as configured. The setServerAddress call below
				// changes the object but does not re-key the map.
				DHCP_SERVER_CONFIG_MAP.put(dhcpServerConfig.getServerAddress(), dhcpServerConfig);

				// Fetch the OPM device config for the serverAddress
				JSONObject opmDeviceConfig = resolveOpmDeviceConfig(serverAddress);
				if (opmDeviceConfig == null) {
					continue;
				}

				// getString throws if the OPM entry lacks "dhcp-server-address", which ends the loop
				// for all remaining servers.
				dhcpServerConfig.setServerAddress(opmDeviceConfig.getString("dhcp-server-address"));
				// An empty or absent "ip-to-dns" keeps the DNS name the server config already had.
				if (!opmDeviceConfig.optString("ip-to-dns", "").isEmpty()) {
					dhcpServerConfig.setDnsName(opmDeviceConfig.optString("ip-to-dns", ""));
				}
			}
		} catch (Exception e) {
			DhcpLogger.log(LOG_PREFIX + "Exception occurred in setDeviceData.", e);
		}
	}

	/**
	 * Fetches the OPM device configuration for the given server address by looking
	 * up the local DHCP OPM backup config.
	 * 
	 * @param serverAddress the server address to fetch the OPM device configuration
	 *                      for.
	 * @return JSONObject containing the OPM device configuration for the given
	 *         server address, or null if not found.
	 */
	private static JSONObject resolveOpmDeviceConfig(String serverAddress) {
		// Try lookup by serverAddress first.
		JSONObject config = dhcpOpmConfigBackup.optJSONObject(serverAddress);
		// Relies on dhcpOpmConfigBackup having been set by loadOPMConfig earlier in setConfig.
		if (config != null) {
			return config;
		}

		// If not found, try looking up by resolved IP.
		String resolvedIP = HOST_IP_MAP.get(serverAddress);
		if (resolvedIP != null) {
			return dhcpOpmConfigBackup.optJSONObject(resolvedIP);
		}

		return null;
	}

	/**
	 * Fetches OPM DHCP Server Config through the API when the network module is up,
	 * otherwise from the local OPM DHCP Config backup file. Then populates the
	 * HOST_IP_MAP from the OPM DHCP Server Config. Hostname made as Key and IP as
	 * value
	 * 
	 */
	public static void loadOPMConfig() {
		JSONObject opmDevicesConfig;

		// A live fetch replaces both the in-memory copy and the backup file. When offline, the
		// file is read only once and then cached.
		if (NetworkObjectHolder.getModuleStatus()) { // Network module is up
			opmDevicesConfig = new DhcpApiClient().getDHCPServerConfig();
			backupOPMConfig(opmDevicesConfig);
		} else {
			DhcpLogger.log(LOG_PREFIX + "Network module is down. Loading OPM config from backup.");
			// Load from backup file
			opmDevicesConfig = getBackupOPMConfig();
		}

		// opmDevicesConfig must not be null, since rebuildHostIPMap iterates its keys.
		rebuildHostIPMap(opmDevicesConfig);
	}

	/**
	 * Rebuilds the HOST_IP_MAP using the ip-to-dns entries from the given OPM
	 * devices configuration. <br>
	 * Hostname made as Key and IP as Value
	 * 
	 * @param opmDevicesConfig the OPM devices configuration to rebuild the
	 *                         HOST_IP_MAP from.
	 */
	private static void rebuildHostIPMap(JSONObject opmDevicesConfig) {
		// Cleared first so the map reflects only the latest OPM config.
		HOST_IP_MAP.clear();

		for (String serverAddress : opmDevicesConfig.keySet()) {
			JSONObject opmDeviceConfig = opmDevicesConfig.getJSONObject(serverAddress);
			String ipToDns = opmDeviceConfig.optString("ip-to-dns", "");
			if (!ipToDns.isEmpty() && !ipToDns.equals(serverAddress)) {
				HOST_IP_MAP.put(ipToDns, serverAddress);
			}
		}
	}

	/**
	 * This method backs up the DHCP server configuration to a file.
	 * 
	 * @param serverConfig JSONObject containing the DHCP server configuration.
	 */
	public static void backupServerConfig(JSONObject serverConfig) {
		// A null config is ignored, which keeps the previous backup both in memory and on disk.
		if (serverConfig != null) {
			dhcpServerConfigBackup = serverConfig;
			persistBackupConfig("Server", DhcpConstants.DHCP_SERVER_BACKUP_CONFIG_FILE_PATH, serverConfig);
		}
	}

	/**
	 * This method backs up the OPM DHCP configuration to a file.
	 * 
	 * @param opmConfig JSONObject containing the OPM DHCP configuration.
	 */
	public static void backupOPMConfig(JSONObject opmConfig) {
		if (opmConfig != null) {
			dhcpOpmConfigBackup = opmConfig;
			persistBackupConfig("OPM", DhcpConstants.DHCP_OPM_BACKUP_CONFIG_FILE_PATH, opmConfig);
		}
	}

	/**
	 * Writes the given configuration JSON object to a file at the given path. Logs
	 * the result of the operation.
	 * 
	 * @param label a human-readable name for the configuration, used in log
	 *              messages.
	 * @param path  the path to write the configuration to.
	 * @param json  the configuration JSON object to write to the file.
	 */
	private static void persistBackupConfig(String label, String path, JSONObject json) {
		try {
			NetUtils.writeDataToFile("DhcpModuleConfig", path, json.toString(), "DHCP");
			DhcpLogger.log(LOG_PREFIX + "Successfully backed up " + label + " Config.");
		} catch (Exception e) {
			DhcpLogger.log(LOG_PREFIX + "Exception while backing up " + label + " Config.", e);
		}
	}

	/**
	 * Loads the OPM backup configuration from the backup file if not already
	 * loaded.
	 * 
	 * @return JSONObject containing the OPM backup configuration.
	 */
	public static JSONObject getBackupOPMConfig() {
		// Loaded lazily. Once set, the file is not read again, and later live fetches replace the
		// value through backupOPMConfig.
		if (dhcpOpmConfigBackup == null) {
			dhcpOpmConfigBackup = loadBackupConfig("OPM", DhcpConstants.DHCP_OPM_BACKUP_CONFIG_FILE_PATH);
		}
		return dhcpOpmConfigBackup;
	}

	public static JSONObject getBackupServerConfig() {
		if (dhcpServerConfigBackup == null) {
			dhcpServerConfigBackup = loadBackupConfig("Server", DhcpConstants.DHCP_SERVER_BACKUP_CONFIG_FILE_PATH);
		}
		return dhcpServerConfigBackup;
	}

	/**
	 * Loads the backup configuration from the given file path.
	 * 
	 * @param label a human-readable name for the configuration, used in log
	 *              messages.
	 * @param path  the path to read the configuration from.
	 * @return JSONObject containing the configuration loaded from the file, or an
	 *         empty JSONObject if the file is empty.
	 */
	private static JSONObject loadBackupConfig(String label, String path) {
		String data = NetUtils.readFileContents(path);
		if (data == null || data.isEmpty()) {
			DhcpLogger.log(LOG_PREFIX + label + " Config backup file is empty.");
			// Returns an empty object rather than null, so callers can iterate it directly.
			// Content that is not valid JSON makes the JSONObject constructor throw.
			return new JSONObject();
		}
		DhcpLogger.log(LOG_PREFIX + label + " Config loaded from backup file.");
		return new JSONObject(data);
	}

	/**
	 * Adds or updates a credential configuration in the credential map.
	 * 
	 * @param credentialConfig a Properties object containing the credential
	 *                         configuration. The "name" property is used as the key
	 *                         in the credential map, and the whole object is stored
	 *                         as the value.
	 */
	public static void addUpdateCredentialConfig(Properties credentialConfig) {
		// The "name" property must be present, because a null key makes ConcurrentHashMap throw.
		CREDENTIAL_MAP.put(credentialConfig.getProperty("name"), credentialConfig);
	}

	/**
	 * This method sets the credential data for DHCP devices.
	 * 
	 * @param credentialData JSONObject containing the credential data for DHCP
	 *                       devices.
	 */
	public static void setCredentialData(JSONObject credentialData) {
		try {
			for (String credentialName : credentialData.keySet()) {
				String encryptedCredentialConfig = credentialData.getString(credentialName);
				// Each value is an encrypted JSON string that is decrypted and then parsed.
				String credentialConfigStr = NetflowUtil.decrypt(encryptedCredentialConfig);

				JSONObject credentialConfig = new JSONObject(credentialConfigStr);
				Properties properties = new Properties();
				for (String key : credentialConfig.keySet()) {
					properties.put(key,
							"credential_type".equals(key) ? Integer.valueOf(credentialConfig.getInt(key))
									: credentialConfig.getString(key));
				}
				// The map is never cleared here, so credentials missing from a new config remain.
				// If an exception stops the loop, the entries already stored are kept.
				CREDENTIAL_MAP.put(credentialName, properties);
			}
		} catch (Exception e) {
			DhcpLogger.log(LOG_PREFIX + "Exception occurred in setCredentialData.", e);
		}
	}
}
