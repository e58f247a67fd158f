/*
 * Holds shared NCM settings as static values: file-system paths resolved once at class load,
 * request and message-type names, timing values, config-type codes with two helpers that fold or
 * label them, and lookup maps from field or display names to positions, keys or codes. Static
 * initializers run in textual order, so each path built from another path must be declared after
 * it. Most maps are filled with double-brace initializers and stay modifiable, while
 * FAILURE_MESSAGES, FILE_PATHS and the map returned by getCredentialParamForDeviceAdd are wrapped
 * unmodifiable. One expiring Guava cache answers false for any key it does not hold.
 */
package com.talrazo.probe.ncm.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NCMConstants {

	/**
	 * Read once when the class initializes, so a later change to eum.home is not seen; if the
	 * property is unset, getProperty returns null and string concatenation renders it as the text
	 * "null".
	 */
	public static final String CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "ncm";

	public static final String SERVER_CONFIG_BACKUP_FILE_PATH =	CONF_FOLDER_PATH +  File.separator + "ServerConfigBackup.json";
	
	public static final String OPM_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "OpmConfigBackup.json";
	
	/**
	 * Unlike the conf paths, this one is rooted at NetworkConstants.REPORTS_FOLDER, with an ncm
	 * subfolder beneath it.
	 */
	public static final String BACKUP_FILE_FOLDER_PATH = NetworkConstants.REPORTS_FOLDER + File.separator + "ncm";
	
	/**
	 * Ends with a separator, so callers append a bare file name; it relies on CONF_FOLDER_PATH
	 * being initialized above it.
	 */
	public static final String NCM_TEMPLATE_IMPORT_FOLDER_PATH = NCMConstants.CONF_FOLDER_PATH + File.separator + "Templates" + File.separator;
	
	/**
	 * The version subfolder is fixed at class load from NetworkObjectHolder.isOPMVersion128: true
	 * gives DeviceTemplates/128 and false gives DeviceTemplates/126, and flipping the flag
	 * afterwards leaves this path unchanged. Unlike the import path, it has no trailing separator.
	 */
	public static final String NCM_LATEST_TEMPLATE_FOLDER_PATH = NCMConstants.CONF_FOLDER_PATH + File.separator + "DeviceTemplates" + File.separator + (NetworkObjectHolder.isOPMVersion128 ?"128" : "126");
	
	public static final String OPM_CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "NetworkPlus" + File.separator + "conf";
	
	/**
	 * Same value as the system_properties.conf entry in FILE_PATHS, built here with + instead of
	 * concat.
	 */
	public static final String SYSTEM_PROPERTY_FILE_PATH = OPM_CONF_FOLDER_PATH + File.separator + "system_properties.conf";
	
	public static final String LOGGING_PROPERTY_FILE_PATH = OPM_CONF_FOLDER_PATH + File.separator + "logging.properties";
	
	public static final String NCM_DATA_COLLECTOR_THREAD = "isNcmDataCollectorEnabled";

	public static final String NCM_FILE_UPLOADER_THREAD = "isNcmFileUploaderEnabled";
	
	public static final String NCM_FAILED_FILE_UPLOADER_THREAD = "isNcmFailedFileUploaderEnabled";

	public static final String HTTP_POST = "POST";
		
	public static final String SERVER_URL_GET_NCM_CONFIG = "getNCMConfig";

	public static final String SERVER_URL_GET_NCM_BACKUPDATA = "getNCMBackupData" ;
	
	public static final String SERVER_URL_GET_NCM_CONFIGLETDATA = "getNCMConfigletData" ;
	
	public static final String NCM_BACKUP_FILE_UPLOAD_URL = "postNCMData";

	public static final String  NCM_BACKUP_FAILED_FILE_UPLOAD_URL = "postNCMFailedData";
	
	public static final String CONFIG_ALL = "ALL";
	
	public static final String CONFIG_GLOBAL = "GLOBAL";
	
	public static final String CONFIG_DEVICES = "DEVICES";
	
	public static final String CONFIG_CREDENTIALS = "CREDENTIALS";
	
	public static final String CONFIG_SERVER_SETTINGS = "SERVERSETTINGS";
	
	public static final String CONFIG_NCM_DEVICE_TEMPLATES = "DEVICETEMPLATES";
		
	public static final int UPDATE_CONFIG_RESET_TIME = 300;
		
	public static final int ADD_DEVICE_COMPLETION_TIME = 180000;	//3mins
	
	public static final int CONFIG_UPDATE_INPROGRESS_SYNC_WAIT_TIME = 120000;	//2mins

	public static final String MSG_TYPE_UPDATE_CONFIG = "UPDATENCMCONFIG";
	
	public static final String MSG_TYPE_BACKUP_NOW = "BACKUPNOW";

	public static final String MSG_TYPE_PING_ASSOCIATE_HOST = "PINGANDASSOCIATENCMHOST";

	public static final String MSG_TYPE_BULK_PING_ASSOCIATE_HOST = "BULKPINGANDASSOCIATENCMHOST";
	
	public static final String MSG_TYPE_BULK_NCM_LOCATION_PROFILE_UPDATE = "BULKNCMLOCATIONPROFILEUPDATE";
	
	public static final String MSG_TYPE_UPDATE_SERVERSETTINGS_CONFIG = "UPDATENCMSETTINGS";
	
	public static final String MSG_TYPE_UPDATE_CONFIG_BY_TYPE = "UPDATENCMCONFIGBYTYPE";
	
	public static final String MSG_TYPE_FETCH_SERVERSETTINGS_CONFIG = "FETCHNCMSETTINGS";
	
	public static final String MSG_TYPE_RESTORE_BACKUP="RESTOREBACKUP";
	
	public static final String MSG_TYPE_RESTORE_BACKUP_MULTIPLE="RESTOREBACKUPMULTIPLE";
	
	public static final String MSG_TYPE_IMPORT_TEMPLATE="IMPORTNCMTEMPLATE";
	
	public static final String MSG_TYPE_MANAGE_TEMPLATE="MANAGENCMTEMPLATE";
	
	public static final String MSG_TYPE_EXECUTECONFIGLET = "EXECUTECONFIGLET";

	public static final String NCM_TEMPLATE_SUFFIX_PATTERN = "_Site24x7_Template";
	
	public static final String MSG_TYPE_ENABLE_DEBUG_LOGS = "ENABLEDEBUGLOGS";

	public static final String MSG_TYPE_UPDATE_NCM_PROPERTIES = "UPDATENCMPROPERTIES";
	
	public static final String MSG_TYPE_MANAGE_THREAD_DUMP = "MANAGETHREADDUMP";
	
	public static final String MSG_TYPE_GET_NCM_DEVICE_SUMMARY = "GETNCMDEVICESUMMARY";
	
	public static final String MSG_TYPE_NCM_TEST_AND_SAVE = "NCMTESTANDSAVE";

	public static final String MSG_TYPE_SCHEDULE_BACKUP = "SCHEDULEBACKUP";

	public static final String MSG_TYPE_SCHEDULE_DEBUG_INFO = "SCHEDULEDEBUGINFO";
	
	public static final String MSG_TYPE_SCHEDULE_RESCHEDULE = "SCHEDULERESCHEDULE";
	
	public static final String MSG_TYPE_ACCOUNT_TIMEZONE_CHANGED="ACCOUNTTIMEZONECHANGED";

	public static final String MSG_KEY_NCM_SERVER_SSH_DATA = "NCM_SERVER_SSH_DATA";
	
	public static final String MSG_KEY_NCM_SERVER_SSH_DATA_SYNC = "NCM_SERVER_SSH_DATA_SYNC";
	
	public static final String DEFAULT_SCP_USERNAME = "deviceExpert";
	
	/**
	 * Config type codes: 3 and 4 are baseline variants of 1 and 2, which getConfigType folds back
	 * to the base type while getConfigTypeString labels them separately.
	 */
	public static final int STARTUP_CONFIG = 1;
	
	public static final int RUNNING_CONFIG = 2;
	
	public static final int STARTUP_CONFIG_BASELINE = 3;
	
	public static final int RUNNING_CONFIG_BASELINE = 4;
	
	/**
	 * Holds the same text as ENABLE_PASSWORD_TYPE further down, so the two constants compare
	 * equal.
	 */
	public static final String ENABLE_PWD_TYPE_PWD = "enablePassword";
	
	/**
	 * Returns the base config type: 3 gives 1 and 4 gives 2, while any other value, including 1, 2
	 * or an unknown code such as 9, comes back unchanged and boxed.
	 */
	public static Integer getConfigType(int configType) {
		
		switch (configType) {
		case STARTUP_CONFIG_BASELINE:
			return STARTUP_CONFIG;
		case RUNNING_CONFIG_BASELINE:
			return RUNNING_CONFIG;
		default:
			return configType;
		}
	}

	/**
	 * Unknown codes fall back to their decimal text, so 9 yields "9" rather than null.
	 */
	public static String getConfigTypeString(int configType) {
		
		switch (configType) {
		case STARTUP_CONFIG:
			return "Startup";
		case RUNNING_CONFIG:
			return "Running";
		case STARTUP_CONFIG_BASELINE:
			return "Startup-Baseline";
		case RUNNING_CONFIG_BASELINE:
			return "Running-Baseline";
		default:
			return String.valueOf(configType);
		}
	}
	
	/**
	 * Maps device property names to integer positions. Several positions recur in
	 * LIST_ALL_DEVICES_KEYS under other names (deviceName and hostName 4, ipAddress and IPAddress
	 * 5, isManaged and managed 17), so a position changed in only one map leaves the other
	 * pointing at the old one.
	 */
	public static final HashMap<String, Integer> LIST_DEVICES_PROPERTIES_INDEX = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;
		{
			put("deviceName", 4);
			put("ipAddress", 5);
			put("deviceType", 6);
			put("deviceSeries", 7);
			put("deviceModel", 8);
			put("deviceOS", 9);
			put("osVersion", 10);
			put("lastOperationStatus", 11);
			put("configConflict", 12);
			put("complianceStatus", 13);
			put("isManaged", 17);
			put("baselineConflict", 20);
		}
	};
	
	public static final HashMap<String, Integer> LIST_ALL_DEVICES_KEYS = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;
		{
			put("deviceId", 0);
			put("managed", 17);
			put("hostName", 4);
			put("IPAddress", 5);
			put("deviceType", 6);
			put("deviceSeries", 7);
			put("deviceModel", 8);
			put("osType", 9);
			put("osVersion", 10);
		}
	};
	
	/**
	 * Audit fields take the consecutive positions 2 through 6.
	 */
	public static final HashMap<String, Integer> GET_DEVICE_AUDIT_REPORT_KEYS = new HashMap<String, Integer>() {

		private static final long serialVersionUID = 1L;
		{
			put("operType", 2);
			put("operStatus", 3);
			put("operBy", 4);
			put("operTime", 5);
			put("operMessage", 6);
		}
	};
		
	public static final int DC_INTERVAL_MS = 3600000;

	public static final int DC_BACKUP_SLEEP_TIME = 30000;

	public static final int DC_BACKUP_WAIT_TIME = 300000;
	
	public static final int FIRST_DC_WAIT_TIME = 180000;

	public static final int BACKUP_OPERATION_WAIT_TIME = 60000;
		
	/**
	 * Maps display labels, spaces included, to camel-case keys; a lookup needs the exact label, so
	 * "Flash Size" yields "flashSize" while "flash size" yields null.
	 */
	public static final HashMap<String, String> HARDWARE_DATA_KEYS = new HashMap<String, String>() {
		private static final long serialVersionUID = -6847972099802563332L;
		{
			put("CPU", "CPU");
			put("Flash Size", "flashSize");
			put("CPU Revision", "CPURevision");
			put("Configuration Register", "confiRegister");
			put("DRAM Size", "DRAMSize");
			put("NVRAM Size", "NVRAMSize");
			put("Image File Name", "imageFileName");
		}
	};
	
	/**
	 * Members are upper-case column names, and HashSet.contains is case-sensitive, so "ipaddress"
	 * is not found.
	 */
	public static final HashSet<String> NCM_ADD_DEVICE_KEYSET =  new HashSet<String>(Arrays.asList("IPADDRESS", "SERIES", "MODEL", "COLUMNNAME1", "COLUMNNAME2", "COLUMNNAME3", "VENDOR_NAME", "DEVICE_BEHAVIOUR"));
	
	public static final Map<String, String> OPM_12_6_COMMON_VALUES = new HashMap<String, String>() {
		private static final long serialVersionUID = -7393616485462653903L;

		{
			put("ENABLEPASSWORDPROMPT", ":");
            put("ENABLEUSERNAMEPROMPT", ":");
            put("LOGINPROMPT", ":");
            put("PASSWORDPROMPT", ":");
            put("PROMPT", ">");
			}
	};
	
	public static final String[] NCM_SERVICES = { "NCM SSHD", "ServerStartupNotify", "SysLogMonitoringService", "TftpService", "TftpRAService" };

	public static final String NCM_DEVICE_ADDITION_PROGRESS_KEY = "Addition_In_Progress";
	
	/**
	 * Holds at most one entry, which expires three minutes after it is written. A get on a missing
	 * or expired key runs the loader, which ignores the key and returns false, so a caller that
	 * puts true sees true for three minutes and false afterwards. Loaded false values are stored
	 * too, so with maximumSize 1 a get or put for a second key can evict the first entry.
	 */
	public static LoadingCache<String, Boolean> ncm_DEVICE_ADDITION_PROGRESS = CacheBuilder.newBuilder()
	        .maximumSize(1).expireAfterWrite(3, TimeUnit.MINUTES).build(new CacheLoader<String, Boolean>() {
	            @Override
	            public Boolean load(String hostName) {
	                return false;
	            }
	        });
	
	/**
	 * Both priority maps hold three integer ranks each; a name absent from a map gets null from
	 * get, and unboxing that null to int throws NullPointerException.
	 */
	public static final Map<String, Integer> OPERATED_ON_PRIORITY_MAP = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;
		{
			put("protocol",3);
			put("operationBlock",2);
			put("command",1);
		}
	};
	
	public static final Map<String, Integer> OPERATION_PRIORITY_MAP = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;
		{
			put("delete",3);
			put("add",2);
			put("edit",1);
		}
	};
	
	public static final String CONFIGLET_EXECUTION_FAILURE = "FAILURE";
	
	public static final int CONFIGLET_EXECUTION_TIME_EXCEEDS = 11060;
	
	/**
	 * Builds a new map on each call and returns it wrapped unmodifiable, so put on the result
	 * throws UnsupportedOperationException. Keys are lower- or camel-case names and values their
	 * upper-case forms, for example enablepasswordType to ENABLEPASSWORDTYPE.
	 */
	public static Map<String, String> getCredentialParamForDeviceAdd() {
        Map<String, String> retMap = new HashMap<String, String>() {
			private static final long serialVersionUID = -5071825173397727131L;

			{
                put("loginname", "LOGINNAME");
                put("password", "PASSWORD");
                put("prompt", "PROMPT");
                put("enableUserName", "ENABLEUSERNAME");
                put("enablepassword", "ENABLEPASSWORD");
                put("enableprompt", "ENABLEPROMPT");
                put("enablepasswordType", "ENABLEPASSWORDTYPE");
            }
        };
        return Collections.unmodifiableMap(retMap);
    }
	
	public static String getConfigletType(Integer type) {
		
		String value=null;
		
		// Switching on the Integer unboxes it, so a null type throws NullPointerException; any
		// code other than 0 to 2, for example 7, falls to the default and gets the same label as
		// 1.
		switch(type) {
			case 0:
				value="FILE_TRANSFER_MODE";
				break;
			case 1:
				value="COMMAND_LINE_MODE";
				break;
			case 2:
				value="ADVANCED_COMMAND_LINE_MODE";
				break;
			default:
				value="COMMAND_LINE_MODE";
		}
		return value;

	}
	
	/**
	 * Keys contain spaces and hyphens and must match exactly, for example "SSH - SCP" gives 2
	 * while "SSH-SCP" gives null.
	 */
	public static final Map<String, Integer> NCM_PROTOCOLS = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;
		{
			put("SSH", 1);
			put("SSH - SCP", 2);
			put("SSH - TFTP", 3);
			put("TELNET", 4);
			put("TELNET - TFTP", 5);
			put("SNMP - TFTP", 6);
		}
	};
	
	public static final String ENABLE_PASSWORD_TYPE = "enablePassword";
	
	/**
	 * Uses the PostgreSQL array_agg aggregate, so each row is one template name with an array of
	 * its protocol display names. Rows named 'REST API' are filtered out before grouping, so a
	 * template whose only protocol is that one produces no row at all.
	 */
	public static final String TEMPLATE_TO_PROTOCOLS_MAP_QUERY = "select templatename, array_agg(c.displayname) protocols from ncmprotocolcombination c join ncmdevicetemplate on "
			+ "c.devicetemplateid=ncmdevicetemplate.devicetemplateid where c.displayname!='REST API' group by templatename;";
	
	/**
	 * Values are the string "true", not booleans.
	 */
	public static final Map<String, String> SYSTEM_PROPERTIES = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("cli.debug", "true");
			put("spm.debug", "true");
		}	
	};
	
	public static final Map<String, String> LOGGING_PROPERTIES = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("2ncmout.com.adventnet.netflow.dbutils.NFAFileHandler.level", "ALL");
			put("com.adventnet.ncm.level", "ALL");
			put("CLIOUT.level", "ALL");
		}	
	};
	
	/**
	 * Membership is an exact string match: the second and third messages end with a period and the
	 * first does not, so text that differs only by that period is not found.
	 */
	public static final Set<String> FAILURE_MESSAGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"Failure occured during the operation execution",
			"Failure occured during the post operation execution.",
			"Failure occured during the preparation of operation execution.")));
	

	public static final String NCM_VENDOR_SONICWALL = "SonicWall";
	
	public static final String NCM_VENDOR_DELL = "Dell";
	
	/**
	 * Built from OPM_CONF_FOLDER_PATH, which must already be initialized above, and keyed by bare
	 * file name. Its first two values equal SYSTEM_PROPERTY_FILE_PATH and
	 * LOGGING_PROPERTY_FILE_PATH. The map is unmodifiable, so adding a file means editing this
	 * initializer.
	 */
	public static final Map<String, String> FILE_PATHS = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("system_properties.conf", OPM_CONF_FOLDER_PATH.concat(File.separator).concat("system_properties.conf"));
			put("logging.properties", OPM_CONF_FOLDER_PATH.concat(File.separator).concat("logging.properties"));
			put("customer-config.xml", OPM_CONF_FOLDER_PATH.concat(File.separator).concat("customer-config.xml"));
		}
		});
}
