/*
 * Holds the storage module's shared constants: file paths under the eum.home system property, log
 * tags, receiver names, API paths, sync type names, a RAID device query, child type names and
 * lookup tables. Each map, set and the fallback JSON is built once during class initialization by
 * the static helper that follows its field. Every caller therefore shares one instance of each.
 * The fallback config from getDefaultConfigJson is what StorageDCUtil.getConfigJson hands out when
 * its cached config is null.
 */
package com.talrazo.probe.storage.util;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StorageConstants {
	
	/**
	 * Five minutes is 300 seconds, the unit OPM uses for poll intervals.
	 */
	public static final int DEFAULT_POLL_INTERVAL_MINUTES = 5;
	
	public static final String STORAGE_LOWERCASE = "storage";
	public static final String STORAGE_LOG_TEXT = "[" + "Storage DC Util" + "]";
	public static final String STORAGE_FILE_UPLOADER_LOGTEXT = "[ STORAGE File Uploader ]";
	public static final String STORAGE_CONFIG_FETCHER_LOG = "[ Stroage Config Fetcher ]";
	
	/**
	 * These paths are fixed when the class loads. If eum.home is unset, System.getProperty returns
	 * null and each path starts with the text null instead of failing.
	 */
	public static final String DC_CONFIG_FILEPATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + STORAGE_LOWERCASE + File.separator + "dc-config.json";
	public static final String STORAGE_CONFIG_FILEPATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + STORAGE_LOWERCASE + File.separator + "storage-config.json";
	public static final String STORAGE_REPORTS_DISCOVERY_FOLDER = NetworkConstants.REPORTS_FOLDER + File.separator + STORAGE_LOWERCASE + File.separator + "discovery";
	public static final String NETAPP_TEST_DATA = System.getProperty("eum.home") + File.separator + "conf" + File.separator + STORAGE_LOWERCASE + File.separator +"NetAppTestData.json";
		
	/**
	 * Built once at class load. It is null if the embedded JSON fails to parse, and
	 * StorageDCUtil.getConfigJson then returns null as well.
	 */
	public static final JSONObject BACKUP_CONFIG_JSON = getDefaultConfigJson();
	
	public static final int DC_ALL = 0;
	public static final String DC_FILE_PREFIX = "storage_monitoring_";
	
	public static final String FILEUPLOADER_URL = "StorageDataReceiver";
	public static final String FAILED_FILEUPLOADER_URL = "StorageFailedDataReceiver";
	public static final String DISCOVERY_HANDLER_URL = "StorageDiscoveryHandler";
	public static final String STORAGE_CONFIG_FETCHER_URL = "StorageConfigDataSender";
	
	/**
	 * These equal the literals StorageSyncProcessor checks and uses as its defaults.
	 * storage_childs has no branch there, so listing only it triggers no sync.
	 */
	public static final String SYNC_TYPE_STORAGE_CREDENTIALS = "storage_credentials";
	public static final String SYNC_TYPE_STORAGE_DEVICES = "storage_devices";
	public static final String SYNC_TYPE_STORAGE_CHILDS = "storage_childs";
	
	public static final String STORAGE_REPORT_FOLDER_FILE_PATH = System.getProperty("eum.home") + File.separator + "storage_report";
	public static final String STORAGE_DC_LOG = "STORAGEDC";
	public static final String STORAGE_UPLOAD_LOG = "STORAGE_UPLOAD";
	public static final String STORAGE_DISCOVERY_LOG = "STORAGE_DISCOVERY";
	public static final String STORAGE_LOG = "STORAGE_LOG";
	
	public static final String RAID_CATEGORY = "RAID";
	/**
	 * Same string the credential sync compares against when deciding to delete a credential
	 * missing from config. It is also the value CREDENTIAL_TYPE_MAP gives for code 7.
	 */
	public static final String STORAGE_API_CREDENTIAL_TYPE = "StorageAPI";
	
	public static final String NETAPP_ONTAP = "Netapp ONTAP(Cluster)";
	
	public static final String LIST_CREDENTIALS = "/api/json/storage/listStorageCredentials";
	public static final String ADD_STORAGE_CREDENTIAL = "/api/json/storage/addOpStorStorageAPICredentials";
	public static final String ADD_STORAGE_DEVICE = "/api/json/discovery/addStorageDevice";
	public static final String GET_STORAGE_PERFMONS = "/api/json/storage/getAllStorageMonitors";
	public static final String ADD_STORAGE_MONITORS = "/api/json/device/addPerformanceMonitors";
	
	/**
	 * RAID_CATEGORY is a compile-time constant, so the WHERE clause is fixed text with no runtime
	 * input. The query returns name, display name, moid, managed flag, type and status for managed
	 * objects joined by name to category RAID.
	 */
	public static final String RAID_LIST_DEVICES_QUERY = "SELECT managedobject.name, managedobject.displayname, managedobject.moid, "
			+ "managedobject.managed, managedobject.type, managedobject.status "
			+ "FROM opmanagerobject "
			+ "INNER JOIN managedobject "
			+ "ON opmanagerobject.name=managedobject.name WHERE category='" + RAID_CATEGORY + "'";
	
	public static final int FETCH_CONFIG_RESET_INTERVAL = (int) TimeUnit.SECONDS.toSeconds(20); //20 seconds
	
	/**
	 * Several of these names also appear as data_type values in the fallback config and as keys in
	 * CHILD_TYPE_UNIQUE_INSTANCE_COLUMN and CHILD_METRICNAME_MAP. Renaming one must be matched in
	 * those places.
	 */
	public static final String CHILDTYPE_DISKS = "disks";
	public static final String CHILDTYPE_VOLUME = "volumes";
	public static final String CHILDTYPE_NODES = "nodes";
	public static final String CHILDTYPE_PORTS = "ports";
	public static final String CHILDTYPE_AGGREGATES = "aggregates";
	public static final String CHILDTYPE_POOLS = "pools";
	public static final String CHILDTYPE_LUNS = "luns";
	public static final String CHILDTYPE_HARDWARE = "hardwares";
	public static final String CHILDTYPE_SHELVES = "shelf_bays";
	public static final String CHILDTYPE_SNAPSHOTS = "snapshots";
	public static final String CHILDTYPE_VSERVERS = "vservers";
	public static final String CHILDTYPE_QTREES = "qtrees";
	public static final String CHILDTYPE_CIFS = "cifs";
	public static final String CHILDTYPE_INTERFACES = "interfaces";
	public static final String CHILDTYPE_ISCSI = "iscsi";
	public static final String CHILDTYPE_NFS = "nfs";
	public static final String CHILDTYPE_HA = "ha";
	public static final String CHILDTYPE_POLICYGROUPS = "policy_groups";
	public static final String CHILDTYPE_QUOTAS = "quotas";
	public static final String CHILDTYPE_SVMPEERS = "svm_peers";
	public static final String CHILDTYPE_CLUSTERPEERS = "cluster_peers";
	public static final String CHILDTYPE_ADAPTERS = "storage_adapters";
	public static final String CHILDTYPE_HOSTADAPTERS = "hostadapters";
	public static final String CHILDTYPE_SNAPMIRRORS = "snapmirrors";
	public static final String CHILDTYPE_LOGICALINTERFACES = "logical_interfaces";
	
	/**
	 * Parses the embedded fallback config: a single STORAGE array whose entries each pair a
	 * data_type with dc_method QUERY, a select_query and a device_id_column column name. Any parse
	 * failure is logged and yields null instead of an exception.
	 */
	public static JSONObject getDefaultConfigJson(){
		JSONObject retJson = null;
		try {
			String defaultConfigJsonString = "{\n" + 
					"    \"STORAGE\": [{\n" + 
					"        \"data_type\": \"monitor_metrics\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM raid\",\n" + 
					"        \"device_id_column\": \"device_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"disks\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM sandiskdrive INNER JOIN productinfo on device_id=disk_id\",\n" + 
					"        \"device_id_column\": \"parent_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"nodes\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storagenodedetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"ports\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storageportdetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"aggregates\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storageaggregatedetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"volumes\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storagevolumeinfo\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"luns\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storagelundetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"qtrees\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storageqtreedetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }, {\n" + 
					"        \"data_type\": \"vservers\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM storagevserverdetails\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_filesystem\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxfilesystem\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_disk\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxdisk\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_diskgroup\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxdiskgroup\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_volume\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxvolume\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_storagepool\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxstoragepool\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_datamover\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxdatamover\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    },{\n" + 
					"        \"data_type\": \"vnx_virtualdatamover\",\n" + 
					"        \"dc_method\": \"QUERY\",\n" + 
					"        \"select_query\": \"SELECT * FROM vnxvirtualdatamover\",\n" + 
					"        \"device_id_column\": \"raid_id\"\n" + 
					"    }]\n" + 
					"}";
			// Each call parses a new object; the public constant keeps the one built at class
			// load.
			retJson = new JSONObject(defaultConfigJsonString);
		}catch(Exception ex) {
			StorageLogger.log("Exception while getting backup JSON");
		}
		return retJson;
	}
	
	/**
	 * Holds seven entries. The disks key is put twice with the same value, so the second put
	 * changes nothing.
	 */
	public static final Map<String, String> CHILD_TYPE_UNIQUE_INSTANCE_COLUMN = getChildTypeToInstanceColumnMap();
	
	/**
	 * Public, and returns a fresh mutable HashMap on each call, separate from the shared constant
	 * above.
	 */
	public static Map<String, String> getChildTypeToInstanceColumnMap(){
		Map<String, String> retMap = new HashMap<>();
		retMap.put("disks", "stats_key");
		retMap.put("nodes", "nodeid");
		retMap.put("ports", "port_id");
		retMap.put("volumes", "volumeid");
		retMap.put("aggregates", "aggregateid");
		retMap.put("luns", "lunid");
		retMap.put("pools", "poolid");
		retMap.put("disks", "stats_key");
		
		return retMap;
	}
	
	/**
	 * Two of the three RAID types map to the same monitor type. Lookups must use the exact type
	 * string, including case, spaces and parentheses.
	 */
	public static final Map<String, String> RAIDTYPE_TO_MONITORTYPE_MAP = getRaidTypeToMonitorTypeMap();
	
	private static Map<String, String> getRaidTypeToMonitorTypeMap(){
		Map<String, String> retMap = new HashMap<>();
		retMap.put("Netapp ONTAP(Cluster)", "NW_NETAPPSTORAGE");
		retMap.put("EMC VNX-FILE", "NW_EMC_VNX_FILE_STORAGE");
		retMap.put("NetApp E Series", "NW_NETAPPSTORAGE");
		return retMap;
	}
	
	/**
	 * Returns null for any RAID type not in the map, so callers must handle null.
	 */
	public static String getMonitorType(String raidTypeInOPM) {
	    return RAIDTYPE_TO_MONITORTYPE_MAP.get(raidTypeInOPM);
	}
	
	// Storage Credential Types and its mapping in OPM
	// Key - Value(in config) , Value - Credential Type String(in OPM, in /api/json/storage/listStorageCredentials)
	
	public static final Map<String, String> CREDENTIAL_TYPE_MAP = getStorageCredentialTypeMap(); 
	
	/**
	 * Only config code 7 is mapped, to StorageAPI; any other code looks up as null.
	 */
	private static Map<String, String> getStorageCredentialTypeMap(){
		Map<String, String> retMap = new HashMap<>();
		retMap.put("7", "StorageAPI"); 
		return retMap;
	}
	
	/**
	 * Has two members, monitor_metrics and disks. The other data_type values in the fallback
	 * config are not in this set.
	 */
	public static final Set<String> SUPPORTED_CHILD_TYPES = getSupportedChilds();
	
	private static Set<String> getSupportedChilds(){
		Set<String> set = new HashSet<>();
		set.add("monitor_metrics");
		set.add("disks");
		
		return set;
	}
	
	public static final Map<String, List<String>> CHILD_METRICNAME_MAP = getChildToMetricNameMap();
	
	/**
	 * The lists come from List.of and cannot be modified, but the HashMap holding them can. nodes
	 * and luns have metric names here but are not in SUPPORTED_CHILD_TYPES.
	 */
	private static Map<String, List<String>> getChildToMetricNameMap(){
        Map<String, List<String>> retMap = new HashMap<>();
        retMap.put("monitor_metrics", List.of("Total_Raid_Throughput", "Storage Throughput"));
        retMap.put("disks", List.of("Disk_Latency", "Disk_Throughput", "Storage_Disk Throughput"));
        retMap.put("nodes", List.of("Node_Throughput", "Node_IOPS"));
        retMap.put("luns", List.of("Lun_Throughput", "Lun_IOPS"));
        return retMap;
    }
	    
	public static final Map<String, List<String>> SUPPORTED_PERFMONS = getSupportedPerfmons();
	
	/**
	 * Only the RAID type held in NETAPP_ONTAP has perfmon names; other types get null from get.
	 * These names use spaces, unlike the underscore metric names in CHILD_METRICNAME_MAP.
	 */
	private static Map<String,List<String>> getSupportedPerfmons(){
		Map<String, List<String>> retMap = new HashMap<>();
		retMap.put(NETAPP_ONTAP, List.of("Node IOPS", "Node Throughput", "RAID IOPS", "RAID Total Throughput", "Disk IOPS", "Disk Latency", "Disk Throughput", "Lun IOPS", "Lun Throughput"));
		return retMap;
	}

	/**
	 * Reads DC_CONFIG_FILEPATH and parses it. Any exception, including unreadable or malformed
	 * contents, is logged with a stack trace and gives null.
	 */
	private static JSONObject fetchConfigFromFile() {
		String dcConfig = NetUtils.readFileContents(DC_CONFIG_FILEPATH);
		try {
			return new JSONObject(dcConfig);
		} catch (Exception ex) {
			StorageLogger.log("Exception while fetching DC Config from file");
			ex.printStackTrace();
			return null;
		}
	}
}
