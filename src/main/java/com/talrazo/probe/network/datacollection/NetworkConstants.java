package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Constants of the network module: the request-type maps of the server commands, the folders
 * and files the module works with, and the log and masking helpers.
 */
public class NetworkConstants {

	public static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
	// A device stays marked as "in discovery" for 30 minutes at most.
	public static final long DEVICE_IN_DISCOVERY_TIMEOUT = 30L * 60 * 1000;

	// Assigned from the server's server_categories by ConfigDataFetcher.
	public static String SERVER_CATEGORY = "desktop|server|desktops|servers|domaincontroller|domaincontrollers";

	// Child types of a device that are merged when the server sends a partial config.
	public static final String allowedChildTypes = "interfaces|perfcounters|services|processes|disks|stack|wlc|routerPerformance|tunnels|hardware_sensors|bgp_peer";

	private static final String EUM_HOME = System.getProperty("eum.home");

	public static final String LOGS_FOLDER = EUM_HOME + File.separator + "logs";
	public static final String REPORTS_FOLDER = EUM_HOME + File.separator + "reports";
	public static final String NETWORK_REPORT_FOLDER = REPORTS_FOLDER + File.separator + "network";
	public static final String SERVER_REPORT_FOLDER_FILE_PATH = REPORTS_FOLDER + File.separator + "server";
	public static final String TRAP_REPORT_FOLDER_FILE_PATH = REPORTS_FOLDER + File.separator + "trap";
	public static final String UNSOLICITATED_TRAP_REPORT_FOLDER_FILE_PATH = REPORTS_FOLDER + File.separator + "unsolicitedtrap";

	public static final String CONF_FOLDER = EUM_HOME + File.separator + "conf";
	public static final String NETWORK_CONF_FOLDER_PATH = CONF_FOLDER + File.separator + "network";
	// Also the lock every conf file edit synchronizes on (a compile-time constant is interned).
	public static final String PLUGIN_MODULE_CONF_FILE_PATH = CONF_FOLDER + File.separator + "PluginModules.conf";
	public static final String GLOBAL_CONFIG_CONF_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "GlobalConfig.properties";
	public static final String OPM_CONFIG_PROPERTIES_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "OpmConfig.properties";
	public static final String OPM_PWD_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "OpmPwd.properties";
	public static final String OPM_SERVICES_JSON_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "OpmServices.json";
	public static final String NETWORK_ASM_CONFIG_JSON_BACKUP_FILEPATH = NETWORK_CONF_FOLDER_PATH + File.separator + "network_asm_config.json";
	public static final String NETWORK_FEATURE_JSON_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "network_feature_list.json";
	public static final String TRAP_CONF_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "TrapConfig.properties";
	public static final String TRAP_ALERTED_ENTITY_FILE_PATH = NETWORK_CONF_FOLDER_PATH + File.separator + "TrapAlertedEntity.properties";
	public static final String WRAPPER_FILE_PATH = EUM_HOME + File.separator
			+ ObjectHolder.getpluginModules().getProperty("OPM.homeDir", "NetworkPlus") + File.separator + "logs" + File.separator + "wrapper.log";

	// REQUEST_TYPE of a server command -> action code of WMSNetworkMessageProcessor.handleAction
	public static final Map<String, Integer> WMSCALLMAP = new HashMap<String, Integer>();
	// REQUEST_SUBTYPE of a NEWNETWORKCALL command -> action code of handleNewNetworkCalls
	public static final Map<String, Integer> WMSSUBCALLMAP = new LinkedHashMap<String, Integer>();

	// Credential type number of the server -> credential type name in OPM
	public static final Map<Integer, String> NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP = new HashMap<Integer, String>();

	// Tunnel performance monitor of OPM -> key of the tunnel data
	public static final Map<String, String> FIREWALL_PERFMON_MAP = new HashMap<String, String>();
	public static final Collection<String> FIREWALL_SUPPORTED_VENDORS = new HashSet<String>(Arrays.asList("fortinet", "cisco", "watchguard"));

	public static final Collection<String> DEFAULT_DEVICE_CATEGORIES = new HashSet<String>(Arrays.asList("desktop", "server",
			"router", "switch", "firewall", "printer", "ups", "wireless", "loadbalancer", "domaincontroller", "storage",
			"virtualdevice", "wan accelerator", "unknown", "rack", "pdu", "wlc", "accesspoint"));

	public static final Collection<String> LOCAL_HOST_ADDRESSES = new HashSet<String>(Arrays.asList("localhost", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "localhost.localdomain"));

	// Inventory component -> SNMP OID
	public static final Map<String, String> INVENTORY_OID_LIST = new HashMap<String, String>();

	// Stack switch status of OPM -> switch_status sent to the server
	public static final Map<String, Integer> OPMSTATUSMAP = new HashMap<String, Integer>();

	// Trap severity of OPM -> severity code and name sent to the server
	public static final Map<String, String> TRAP_SEVERITY_MAP = new HashMap<String, String>();
	public static final Map<String, String> TRAP_SEVERITY_STATUS_STR_MAP = new HashMap<String, String>();

	private static final Map<String, String> INTERFACE_TYPES_MAP = new ConcurrentHashMap<String, String>();

	static {
		WMSCALLMAP.put("ADDCREDENTIAL", 1);
		WMSCALLMAP.put("NONSNMPCREDENTIAL", 1);
		WMSCALLMAP.put("ADDDEVICE", 2);
		WMSCALLMAP.put("ADDNETWORK", 3);
		WMSCALLMAP.put("DELETEDEVICE", 4);
		WMSCALLMAP.put("SETMANAGED", 5);
		WMSCALLMAP.put("UPDATESERVERID", 6);
		WMSCALLMAP.put("ADDPERFORMANCEMONITORS", 7);
		WMSCALLMAP.put("DELETEPERFORMANCEMONITORS", 8);
		WMSCALLMAP.put("ADDDEVICETEMPLATE", 9);
		WMSCALLMAP.put("TRANSFERPERFORMANCEMONITORS", 10);
		WMSCALLMAP.put("ASSOCIATEDEVICETEMPLATE", 11);
		WMSCALLMAP.put("NEWNETWORKCALL", 12);
		WMSCALLMAP.put("DOWNLOADNEWNETWORKMODULE", 13);
		WMSCALLMAP.put("CHECKOPM", 14);

		String[] subCalls = {
				"SENDCONFIGDATA", "1", "DELETEDEVICETEMPLATE", "2", "DELETECREDENTIAL", "3", "SUBMITQUERY", "4",
				"SENDFULLDATA", "5", "UPLOADCONFIGDATA", "6", "CHANGENETWORKMODULECONF", "7", "REDISCOVERINTERFACES", "8",
				"TESTDEVICECREDENTIAL", "9", "UPDATEDEVICECREDENTIAL", "10", "UPDATEDEVICEDETAILS", "11", "ADDVENDOR", "12",
				"EDITDEVICETEMPLATE", "13", "COLLECTTEMPLATESDETAILS", "14", "TESTPERFORMANCECOUNTER", "15", "SYNCPOLLER", "16",
				"DIRECTQUERYTOOPM", "17", "SYNCPERFORMANCECOUNTERS", "18", "RUNOPMMIGRATION", "19", "NETWORKPATCH", "20",
				"SYNCREINIT", "21", "EXECUTEPATCHFILE", "22", "RESYNCDEVICE", "23", "REDOWNLOADOPM", "24",
				"GETDIRECTORYSTRUCTURE", "25", "UPGRADEOPM", "26", "ADDLAYER2MAP", "27", "EDITLAYER2MAP", "28",
				"POLLLAYER2MAP", "29", "DELETELAYER2MAP", "30", "ADDTRAPPROCESSOR", "32", "EDITTRAPPROCESSOR", "33",
				"DELETETRAPPROCESSOR", "34", "UPDATETRAPCONFIG", "35", "SENDDATATOCLIENT", "36", "ADDPROCESS", "37",
				"ADDSERVICE", "38", "DELETEPROCESS", "39", "DELETESERVICE", "40", "SYNCPROCESSES", "41", "SYNCSERVICES", "42",
				"CHANGETOSTANDBY", "43", "STARTSTANDBYDC", "44", "REMOVEASSTANDBY", "45", "DOSTANDBYDC", "46",
				"SUSPENDUNWANTEDDEVICES", "47", "MANAGEINTERFACES", "48", "POLLVALIDATIONUPDATEALL", "49",
				"REMOVEDBENTRIES", "50", "CLEANOLDDATATABLES", "51", "CHECKFOLDERSIZE", "52", "DELETEINTERFACES", "53",
				"REDISCOVERDISKS", "54", "ADDVOIPMONITOR", "55", "MANAGEIPSLAMONITOR", "56", "DELETEIPSLAMONITOR", "57",
				"POLLIPSLAMONITOR", "58", "TESTPERFORMANCECOUNTEROID", "59", "UPDATEGENERICTEMPLATES", "60",
				"SENDNETFLOWDATATOPLUS", "61", "MANAGENETFLOWINTERFACE", "62", "MANAGENONSNMPCREDENTIALS", "63",
				"SENDALLVOIPCONFIGDETAILS", "64", "CLEARNETFLOWDISCOVERYDATA", "65", "UPDATEGLOBALCONFIG", "66",
				"MANAGESERVICESINOPM", "67", "REDISCOVERALLINTERFACES", "68", "NETWORKSYNC", "69", "ADDWANRTTMONITOR", "70",
				"UPDATEWANRTTMONITOR", "71", "PARTIALSYNC", "72", "INITIATEDISCOVERY", "73", "FINALIZEDISCOVERY", "74",
				"CANCELDISCOVERY", "75", "UPDATEASMCONFIG", "76", "BULKUPDATEINTERFACESETTINGS", "77",
				"SYSOIDUPDATION", "78", "SYNCSTORAGECREDENTIALS", "79", "SYNCSTORAGEDEVICES", "80", "SYSLOGMODULE", "81",
				"DELETEHARDWARESENSORS", "82", "SYNCCISCOUCSCREDENTIALS", "83", "SYNCCISCOUCSDEVICES", "84",
				"TESTBULKPERFORMANCECOUNTEROID", "90", "NETWORKDCVALIDATOR", "91", "POLLERGROUPHA", "100",
				"SYNCTRAPSETTINGS", "101", "ALLDEVICEFEATURELIST", "102", "MANAGEDHCPADCREDENTIAL", "103",
				"DEBUGDEVICECONFIGSYNC", "104", "DEBUGDCTHREADS", "105", "TESTCREDENTIALFORBULKDEVICE", "106",
				"BULKUPDATEMONITORINGPROTOCOL", "107", "AUTOSCALEOPMCONFIG", "108", "ADDOREDITFEATURETEMPLATE", "110",
				"DELETEFEATURETEMPLATE", "111", "EXPORT_FROM_OTHER_PROVIDER", "120",
				"FWA_ADD_CREDENTIAL", "121", "FWA_EDIT_CREDENTIAL", "122", "FWA_DELETE_CREDENTIAL", "123",
				"FWA_ADD_DEVICE", "124", "FWA_EDIT_DEVICE", "125", "FWA_DELETE_DEVICE", "126",
				"FWA_MANAGE_RULES_FOR_REPORTS", "127", "FWA_GENERATE_REPORT", "128", "FWA_DELETE_REPORT", "129",
				"FWA_SAVE_USER_INPUT", "130", "FWA_MANAGE_DEVICE", "131", "FWA_SYNC", "132", "FWA_REFRESH_DEVICE_INFO", "133" };
		for (int i = 0; i < subCalls.length; i += 2) {
			WMSSUBCALLMAP.put(subCalls[i], Integer.valueOf(subCalls[i + 1]));
		}

		NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.put(1, "SNMPV1");
		NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.put(2, "SNMPV3");
		NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.put(3, "WMI");
		NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.put(4, "SSH/Telnet");
		NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP.put(5, "VMware");

		FIREWALL_PERFMON_MAP.put("FortinetVPNTunnel-RxBytes", "tunnelRx");
		FIREWALL_PERFMON_MAP.put("FortinetVPNTunnel-TxBytes", "tunnelTx");
		FIREWALL_PERFMON_MAP.put("FortinetVPNTunnel-UpTime", "tunnelUpTime");
		FIREWALL_PERFMON_MAP.put("FortinetVPNTunnelStatus", "tunnelStatus");
		FIREWALL_PERFMON_MAP.put("CiscoVPNTunnel-RxBytes", "tunnelRx");
		FIREWALL_PERFMON_MAP.put("CiscoVPNTunnel-TxBytes", "tunnelTx");
		FIREWALL_PERFMON_MAP.put("CiscoVPNTunnel-UpTime", "tunnelUpTime");
		FIREWALL_PERFMON_MAP.put("CiscoVPNTunnelStatus", "tunnelStatus");
		FIREWALL_PERFMON_MAP.put("WatchguardVPNTunnel-RxBytes", "tunnelRx");
		FIREWALL_PERFMON_MAP.put("WatchguardVPNTunnel-TxBytes", "tunnelTx");
		FIREWALL_PERFMON_MAP.put("WatchguardVPNTunnel-UpTime", "tunnelUpTime");
		FIREWALL_PERFMON_MAP.put("WatchguardVPNTunnelStatus", "tunnelStatus");

		INVENTORY_OID_LIST.put("sysName", ".1.3.6.1.2.1.1.5.0");
		INVENTORY_OID_LIST.put("sysDescr", ".1.3.6.1.2.1.1.1.0");
		INVENTORY_OID_LIST.put("sysOid", ".1.3.6.1.2.1.1.2.0");
		INVENTORY_OID_LIST.put("sysUpTime", ".1.3.6.1.2.1.1.3.0");
		INVENTORY_OID_LIST.put("sysContact", ".1.3.6.1.2.1.1.4.0");
		INVENTORY_OID_LIST.put("sysLocation", ".1.3.6.1.2.1.1.6.0");

		// ciscoStackSwitchState-like states: ready is up, removed/provisioned is down, others trouble
		OPMSTATUSMAP.put("1", 1);
		OPMSTATUSMAP.put("2", 0);
		OPMSTATUSMAP.put("3", 0);
		OPMSTATUSMAP.put("4", 2);
		OPMSTATUSMAP.put("5", 3);
		OPMSTATUSMAP.put("6", 3);
		OPMSTATUSMAP.put("7", 5);

		// OPM severities: 1 Critical, 2 Trouble, 3 Attention, 4 Service Down, 5 Clear
		TRAP_SEVERITY_MAP.put("1", "0");
		TRAP_SEVERITY_MAP.put("2", "2");
		TRAP_SEVERITY_MAP.put("3", "2");
		TRAP_SEVERITY_MAP.put("4", "0");
		TRAP_SEVERITY_MAP.put("5", "1");
		TRAP_SEVERITY_STATUS_STR_MAP.put("1", "Critical");
		TRAP_SEVERITY_STATUS_STR_MAP.put("2", "Trouble");
		TRAP_SEVERITY_STATUS_STR_MAP.put("3", "Attention");
		TRAP_SEVERITY_STATUS_STR_MAP.put("4", "Service Down");
		TRAP_SEVERITY_STATUS_STR_MAP.put("5", "Clear");
	}

	/**
	 * Archive tables of OPM whose current name is kept in MetaTable (LOOKUPTABLENAME, ENDTIME=-1).
	 */
	public enum OPMArchiveTable {
		HARDWARE_SENSOR_STATISTICS("hardwaresensorstatistics",
				"SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='hardwaresensorstatistics' AND ENDTIME=-1");

		private final String lookupName;
		private final String archiveQuery;

		OPMArchiveTable(String lookupName, String archiveQuery) {
			this.lookupName = lookupName;
			this.archiveQuery = archiveQuery;
		}

		public String getTable() {
			String table = lookupName;
			try {
				RestAPIClient client = new RestAPIClient();
				JSONArray rows = RestAPIClient.parseQueryResult(client.submitQuery(archiveQuery));
				if (rows.length() > 0) {
					table = lookupName + "_" + rows.getJSONObject(0).optString("archivetablename");
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK", "Exception in getting the archive table of " + lookupName + " : " + e.getMessage());
			}
			return table;
		}
	}

	public static String getMessageProcessorLogString(int requestType) {
		switch (requestType) {
		case 5:
			return "[WMS - MIGRATION] : ";
		case 21:
			return "[WMS - UPGRADE] : ";
		case 24:
			return "[WMS - STANDBY] : ";
		default:
			return "[WMS] : ";
		}
	}

	public static String getSyncProcessorLogString(int requestType) {
		switch (requestType) {
		case 5:
			return "[NetworkSyncProcessor - MIGRATION] : ";
		default:
			return "[NetworkSyncProcessor - " + requestType + "] : ";
		}
	}

	public static String getLogString(int type) {
		switch (type) {
		case 25:
			return "[StackSwitchPerfMons] : ";
		case 32:
			return "[WLCPerfMons] : ";
		case 34:
			return "[TrapConfig] : ";
		case 36:
			return "[RouterPerfMons] : ";
		default:
			return "[NETWORK - " + type + "] : ";
		}
	}

	private static boolean isSensitiveKey(Object key) {
		String k = String.valueOf(key).toLowerCase();
		return k.contains("password") || k.contains("passwd") || k.contains("pwd") || k.contains("community")
				|| k.contains("secret") || k.contains("token") || k.contains("apikey") || k.equals("redkey");
	}

	/**
	 * Text of a map, JSON object or properties for a log line, with credential values masked.
	 * The argument is not changed.
	 */
	public static String sanitizeDO(Object data) {
		if (data == null) {
			return "null";
		}
		try {
			if (data instanceof JSONObject) {
				JSONObject copy = new JSONObject(data.toString());
				for (String key : copy.keySet()) {
					if (isSensitiveKey(key)) {
						copy.put(key, "*****");
					} else if (copy.opt(key) instanceof JSONObject) {
						copy.put(key, new JSONObject(sanitizeDO(copy.get(key))));
					} else if (copy.opt(key) instanceof JSONArray) {
						JSONArray array = copy.getJSONArray(key);
						for (int i = 0; i < array.length(); i++) {
							if (array.opt(i) instanceof JSONObject) {
								array.put(i, new JSONObject(sanitizeDO(array.get(i))));
							}
						}
					}
				}
				return copy.toString();
			}
			if (data instanceof Map) {
				Map<Object, Object> copy = new LinkedHashMap<Object, Object>((Map<?, ?>) data);
				for (Map.Entry<Object, Object> entry : copy.entrySet()) {
					if (isSensitiveKey(entry.getKey())) {
						entry.setValue("*****");
					} else if (entry.getValue() instanceof Map || entry.getValue() instanceof JSONObject) {
						entry.setValue(sanitizeDO(entry.getValue()));
					}
				}
				return copy.toString();
			}
		} catch (Exception e) {
			return "-";
		}
		return data.toString();
	}

	public static String sanitizeMailDO(Object data) {
		return sanitizeDO(data);
	}

	public static Map<String, String> getInterfaceTypesMap() {
		return INTERFACE_TYPES_MAP;
	}

	/**
	 * Loads the ifType number -> name table shipped in conf/network/interface_types.properties,
	 * falling back to the copy in the classpath.
	 */
	public static void loadInterfaceTypeDefinitions() {
		Properties props = new Properties();
		File file = new File(NETWORK_CONF_FOLDER_PATH + File.separator + "interface_types.properties");
		try (InputStream in = file.exists() ? new java.io.FileInputStream(file)
				: NetworkConstants.class.getResourceAsStream("/network/interface_types.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in loading interface types : " + e.getMessage());
		}
		for (String name : props.stringPropertyNames()) {
			INTERFACE_TYPES_MAP.put(name, props.getProperty(name));
		}
	}
}
