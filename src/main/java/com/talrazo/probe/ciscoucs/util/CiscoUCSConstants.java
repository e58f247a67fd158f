/*
 * Holds the shared names, file paths, sync-type keys and endpoint names for the UCS probe code as
 * static constants fixed when the class is first initialized; CiscoUCSUtil reads the sync keys and
 * the poll interval from here.
 */
package com.talrazo.probe.ciscoucs.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CiscoUCSConstants {

	public static final String CISCOUCS_LOWERCASE						=	"ciscoucs";
	public static final String CISCOUCS_CONFIG_FETCHER_LOG				=	"[ CiscoUCS Config Fetcher ]";
	public static final String CISCOUCS_CONFIG_FETCHER_URL				=	"CiscoUCSConfigDataSender";
	
	public static final String CISCOUCS_LOG								=	"CISCOUCS_LOG";
	public static final String CISCOUCS_DC_LOG							=	"CISCOUCSDC";
	public static final String CISCOUCS_UPLOAD_LOG						=	"CISCOUCS_UPLOAD";
	
	/**
	 * Paths are built once, at class initialization, from the eum.home system property, so it must
	 * be set before this class is first touched; if it is unset, System.getProperty returns null
	 * and the path starts with the text "null".
	 */
	public static final String CISCOUCS_CONFIG_FILEPATH					=	System.getProperty("eum.home") + File.separator + "conf" + File.separator + CISCOUCS_LOWERCASE + File.separator + "ciscoucs-config.json";
	public static final String CISCOUCS_REPORT_FOLDER_FILE_PATH			=	System.getProperty("eum.home") + File.separator + CISCOUCS_LOWERCASE + "_report";
	public static final String CISCOUCS_TEST_DATA                       =    System.getProperty("eum.home") + File.separator + "conf" + File.separator + CISCOUCS_LOWERCASE + File.separator + "CiscoUcsTestData.json";
	public static final String DC_FILE_PREFIX							=	"ciscoucs_monitoring_";
	/**
	 * CiscoUCSUtil sends the credentials key alone, and the devices and childs keys together in
	 * one fetch.
	 */
	public static final String SYNC_TYPE_CISCOUCS_CREDENTIALS			=	"ciscoucs_credentials";
	public static final String SYNC_TYPE_CISCOUCS_DEVICES				=	"ciscoucs_devices";
	public static final String SYNC_TYPE_CISCOUCS_CHILDS				=	"ciscoucs_childs";
	
	public static final String CISCOUCS_CREDENTIAL_TYPE					=	"CiscoUCS";
	
	public static final int DC_ALL										=	0	;
	
	public static final int DEFAULT_POLL_INTERVAL_MINUTES				=	5	;
	
	public static final String FILEUPLOADER_URL 						= 	"CiscoUCSDataReceiver";
	public static final String FAILED_FILEUPLOADER_URL					= 	"CiscoUCSFailedDataReceiver";
	public static final String DISCOVERY_HANDLER_URL 					= 	"CiscoUCSDiscoveryHandler";
	public static final String CISCOUCS_DISCOVERY_LOG 					= 	"CISCOUCS_DISCOVERY";
	/**
	 * Nests under the report folder, giving <eum.home>/ciscoucs_report/discovery.
	 */
	public static final String CISCOUCS_REPORTS_DISCOVERY_FOLDER 		= 	CISCOUCS_REPORT_FOLDER_FILE_PATH + File.separator + "discovery";
	
	/**
	 * Built once at class initialization with a single entry mapping the key "8" to
	 * CISCOUCS_CREDENTIAL_TYPE.
	 */
	public static final Map<String, String> CREDENTIAL_TYPE_MAP		=	getCiscoUCSCredentialTypeMap();
	
	private static Map<String, String> getCiscoUCSCredentialTypeMap() {
		Map<String, String> retMap = new HashMap<>();
		retMap.put("8", CISCOUCS_CREDENTIAL_TYPE);
		return retMap;
	}
	
	

	/**
	 * Converting seconds to seconds changes nothing, so this is simply 20 seconds.
	 */
	public static final int FETCH_CONFIG_RESET_INTERVAL = (int) TimeUnit.SECONDS.toSeconds(20);


	
}
