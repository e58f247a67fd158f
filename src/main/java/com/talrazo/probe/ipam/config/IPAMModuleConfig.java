/*
 * Holds the IPAM module's configuration in static state and builds per-subnet settings from server
 * JSON. setConfig applies the global, subnet and settings sections. loadOpmConfig then copies
 * subnet and snapshot ids, from the API or from its backup, onto the matching subnet entries. A
 * fresh server config is written to a backup file before IPAMSyncProcessor runs, while setConfig()
 * replays that backup without the sync. Subnet entries live both in a map keyed by address/cidr
 * and in a list, and each method that adds entries updates both.
 */
package com.talrazo.probe.ipam.config;

import com.talrazo.probe.ipam.util.IPAMAPIClient;
import com.talrazo.probe.ipam.util.IPAMConstants;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.ipam.util.IPAMSyncProcessor;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class IPAMModuleConfig {
	/**
	 * Set true by setSubnetConfig; setConfig() resets it to false after replaying the backup.
	 */
	private static Boolean loadedFromServer = false;

	private static Boolean loadedFromOPM = false;

	/**
	 * Last ID map stored by setBackupOpmConfig; getBackupOpmConfig returns it ahead of the file.
	 */
	private static JSONObject opmConfig = null;

	/**
	 * Last server config applied or read; once set, getBackupServerConfig returns it instead of
	 * reading the backup file.
	 */
	private static JSONObject serverConfig = null;

	private static ConcurrentHashMap<String, IPAMSubnetConfig> ipamSubnetsConfig = new ConcurrentHashMap<>();

	private static List<IPAMSubnetConfig> ipamSubnetConfigList = Collections
        .synchronizedList(new ArrayList<IPAMSubnetConfig>());

  private static JSONObject ipamSettings = null;

	private static String logText = "[IPAMModuleConfig] : ";

	/**
	 * Defaults to true and changes only when the global config carries an ipam_enabled key.
	 */
	private static boolean ipamEnabled = true;

	public static void init() {
		IPAMLogger.log(logText +"Fetching IPAM config for first time during startup");
		// Calls run() directly, so the first fetch happens on the startup thread instead of
		// through the scheduler.
		new IPAMConfigFetcher().run();
	}

	public static IPAMSubnetConfig getSubnetConfig(String subnetAddrWithCidr) {
		return ipamSubnetsConfig.get(subnetAddrWithCidr);
	}

		public static List<IPAMSubnetConfig> getActiveSubnetConfigList() {
				// Returns a new list holding only the entries whose isManaged is true, so changing
				// the result does not touch the stored list.
				return ipamSubnetConfigList.stream().filter(IPAMSubnetConfig::isManaged).collect(Collectors.toList());
		}

		public static List<IPAMSubnetConfig> getAllSubnetConfig() {
				return ipamSubnetConfigList.stream().collect(Collectors.toList());
		}

		public static JSONObject getIpamSettings() {
			return ipamSettings;
		}

	public static JSONObject getEmptyIPAMConfig(){
		JSONObject emptyConfig = null;
		try {
			emptyConfig = new JSONObject();
		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in getEmptyIPAMConfig",e);
		}
		return emptyConfig;
	}

	public static JSONObject getBackupServerConfig() {
		// Once a config is cached the file is not read again; a failed read still caches the empty
		// config through the finally block.
		if (serverConfig != null) {
			return serverConfig;
		}
		JSONObject retJson = new JSONObject();
		try {
			String data = NetUtils.readFileContents(IPAMConstants.SERVER_CONFIG_BACKUP_FILE_PATH);
			if (data != null && !data.isEmpty()) {
				retJson = new JSONObject(data);
				IPAMLogger.log(logText +"Returning config loaded from file");
			} else {
				retJson = getEmptyIPAMConfig();
				IPAMLogger.log(logText +"Returning empty server config");
			}
		} catch (Exception e) {
				IPAMLogger.log(logText +"Exception in getBackupServerConfig. So returning empty config",e);
				retJson = getEmptyIPAMConfig();
		}
		finally {
			serverConfig = retJson;
		}
		return retJson;
	}

  public static boolean isIpamEnabled() {
    return ipamEnabled;
  }

	public static void setBackupServerConfig(JSONObject config) {
		try {
			serverConfig = config;
			// serverConfig is set before the write, so a failed write still leaves the new config
			// cached; a null config throws on toString and is logged.
			NetUtils.writeDataToFile("IPAMModuleConfig", IPAMConstants.SERVER_CONFIG_BACKUP_FILE_PATH, config.toString(), "IPAM");
			IPAMLogger.log(logText +"setBackupServerConfig - config stored to the backup file.");
		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in setBackupServerConfig",e);
		}
	}

	public static JSONObject getBackupOpmConfig() {
		if (opmConfig != null) {
			return opmConfig;
		}
		// Unlike getBackupServerConfig, the value read from the file is not cached; only
		// setBackupOpmConfig fills opmConfig.
		JSONObject backupConfig = null;
		try {
			String data = NetUtils.readFileContents(IPAMConstants.OPM_CONFIG_BACKUP_FILE_PATH);
			if (data != null && !data.isEmpty()) {
				backupConfig = new JSONObject(data);
			} else {
				backupConfig = getEmptyIPAMConfig();
			}

		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in getBackupOpmConfig",e);
			backupConfig = getEmptyIPAMConfig();
		}
		return backupConfig;
	}

	public static void setBackupOpmConfig(JSONObject backupConfig) {
		try {
			opmConfig = backupConfig;
			NetUtils.writeDataToFile("IPAMModuleConfig", IPAMConstants.OPM_CONFIG_BACKUP_FILE_PATH, backupConfig.toString(), "IPAM");
			IPAMLogger.log(logText +"setBackupOpmConfig - Config stored to backup file");
		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in setBackupOpmConfig", e);
		}

	}

	public static void loadOpmConfig(){
		try {

			// With no subnets there is nothing to attach ids to, so neither the API nor the backup
			// is touched.
			if (ipamSubnetsConfig.size() > 0) {
				JSONObject opmConfig = null;
				// When getModuleStatus is true the ID map comes from the API and is saved as the
				// new backup; otherwise the last backup is used.
				if (NetworkObjectHolder.getModuleStatus()) {
					IPAMAPIClient client = new IPAMAPIClient();
					opmConfig = client.getNameIDMap();
					setBackupOpmConfig(opmConfig);
				} else {
					opmConfig = getBackupOpmConfig();
				}

				if (opmConfig != null && opmConfig.length() > 0) {
					Iterator<String> opmConfigItr = opmConfig.keys(); 
					while (opmConfigItr.hasNext()) {
						String subnetAddrCidr = opmConfigItr.next();
						JSONObject prop = opmConfig.getJSONObject(subnetAddrCidr);
						// getString throws when subnet_id or snapshot_id is missing, and the outer
						// catch then ends the loop, leaving later subnets without ids.
						String subnetId = prop.getString("subnet_id");
						String snapShotId = prop.getString("snapshot_id");
						IPAMSubnetConfig subnetConfig = ipamSubnetsConfig.get(subnetAddrCidr);
						// IDs for subnets absent from the current config are skipped.
						if (subnetConfig == null) {
							IPAMLogger.log(logText + "loadOpmConfig - No subnet config found for " +subnetAddrCidr);
							continue;
						}
						subnetConfig.setSubnetId(subnetId);
						subnetConfig.setSnapshotId(snapShotId);
					}
				}
			}

		} catch (Exception e) {
			IPAMLogger.log(logText+"Exception in loadOpmConfig.", e);
		}
	}

  public static void setIpamSettings(JSONObject ipamSettings) {
		IPAMModuleConfig.ipamSettings = ipamSettings;
	}

	public static void setSubnetConfig(JSONObject config) {
		try {
			// The map and list are replaced before parsing, so earlier entries, including those
			// from addNewConfig, are dropped, and a failure partway leaves only the subnets read
			// so far.
			ipamSubnetsConfig = new ConcurrentHashMap<String, IPAMSubnetConfig>();
			ipamSubnetConfigList = Collections
        .synchronizedList(new ArrayList<IPAMSubnetConfig>());
			Iterator<String> subnetItr = config.keys();
			while(subnetItr.hasNext()) {
				String subnetName = subnetItr.next();
				JSONObject subnetDetail = config.getJSONObject(subnetName);
				String subnetAddr = subnetDetail.getString("subnet_address");
				int cidr = subnetDetail.getInt("cidr");
				String subnetAddrWithCidr = subnetAddr +"/"+ cidr;
				IPAMSubnetConfig subnetConfig = new IPAMSubnetConfig(subnetDetail);
				ipamSubnetsConfig.put(subnetAddrWithCidr, subnetConfig);
				ipamSubnetConfigList.add(subnetConfig);
			}
			serverConfig = config;
			loadedFromServer = true;
		} catch (Exception e) {
			IPAMLogger.log(logText + "Exception in setSubnetConfig.", e);
		}
	}

  public static void setGlobalConfig(JSONObject config) {
    try {
      if (config.has("ipam_enabled")) {
        // optBoolean falls back to true when the value is not a boolean.
        ipamEnabled = config.optBoolean("ipam_enabled",true);
      }
    } catch (Exception e) {
      IPAMLogger.log(logText + "Exception in setGlobalConfig.", e);
    }
  }

	public static void setConfig(JSONObject config, Boolean fromBackup) {
		try {
			if (config != null) {
        if (config.has("global_config")) {
          setGlobalConfig(config.getJSONObject("global_config"));
        }
				if (config.has("subnet_config")) {
					setSubnetConfig(config.getJSONObject("subnet_config"));
				}
				if (config.has("ipam_settings")) {
					setIpamSettings(config.getJSONObject("ipam_settings"));
				}
			}
			// Runs after the subnet section so the ids attach to the freshly built entries; it
			// also runs when config is null, using the existing entries.
			loadOpmConfig();
			// Only server replies are written to the backup file; a replay from backup skips the
			// write.
			if (!fromBackup) {
				setBackupServerConfig(config);
			}
		} catch (Exception e) {
			IPAMLogger.log(logText+"Exception in setConfig(JSONObject, Boolean)");
		}
    finally {
      // For server-sourced calls the sync runs from the finally block, even when applying the
      // config threw.
      if (!fromBackup) {
        IPAMLogger.log(logText+"Going to run IPAMSyncProcessor.");
        new IPAMSyncProcessor().run();
      }
      else {
        IPAMLogger.log(logText+"Loaded from backup. So not running IPAMSyncProcessor.");
      }
    }
	}

	public static void setConfig() {
		try {
			IPAMLogger.log(logText +"Going to set config from backup file.");
			JSONObject backupServerConfig = getBackupServerConfig();
			setConfig(backupServerConfig, true);
			// Set after setConfig because setSubnetConfig marks the config as loaded from the
			// server; this resets it for a backup replay.
			loadedFromServer = false;
		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in setConfig()", e);
		}
	}

	public static void addNewConfig(IPAMSubnetConfig subnetConfig) {
		try {
			IPAMLogger.log(logText +"Adding new Subnet Config for : "+ subnetConfig.getSubnetAddrCidr());
			// Adds to both collections; an existing key is replaced in the map, but the list keeps
			// the old entry as well.
			ipamSubnetsConfig.put(subnetConfig.getSubnetAddrCidr(), subnetConfig);
			ipamSubnetConfigList.add(subnetConfig);
		} catch (Exception e) {
			IPAMLogger.log(logText +"Exception in addNewConfig.",e);
		}

	}
}
