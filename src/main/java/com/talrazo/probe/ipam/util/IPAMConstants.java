/*
 * Shared constants for the IPAM module: DC and config file paths, server endpoint names, message
 * types sent to the server, a mask-octet-to-prefix table, and scan status codes.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IPAMConstants {
	/**
	 * Public and not final, so code elsewhere can change it at runtime; it starts as true.
	 */
	public static Boolean apiDC = true;
	/**
	 * The reports folder plus a separator plus "IPAM"; the data collector writes its subnet files
	 * here.
	 */
	public static final String IPAM_DC_FILE_FOLDER = String.format("%s%sIPAM", NetworkConstants.REPORTS_FOLDER,
			File.separator);

	public static final String SERVER_URL_GET_IPAM_CONFIG = "getIPAMConfig";


	/**
	 * Built from the eum.home system property when the class loads. If that property is unset, the
	 * path starts with the text "null".
	 */
	public static final String CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "conf"
			+ File.separator + "ipam";
	public static final String SERVER_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator
			+ "serverConfigBackup.json";
	public static final String OPM_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "opmConfigBackup.json";
	public static final String SERVER_URL_UPLOAD_DC_DATA = "postIPAMData";

	/**
	 * Maps one mask octet to the count of its leading one bits, e.g. 240 is 11110000 and gives 4.
	 * Octets that are not valid contiguous mask values, such as 250, have no entry.
	 */
	public static final Map<String,Integer> MASK_CIDR_MAPPING = new HashMap<String, Integer>() {{
		put("255", 8);
		put("254", 7);
		put("252", 6);
		put("248", 5);
		put("240", 4);
		put("224", 3);
		put("192", 2);
		put("128", 1);
		put("0", 0);
	}};

	/**
	 * Octets of a /24 mask, 255.255.255.0.
	 */
	public static final String[] NET_MASK_CIDR_24 = new String[]{"255","255","255","0"};

	/**
	 * Status codes 1 to 5 for switch scan and discovery state.
	 */
	public static final Integer SPM_SWITCH_SCAN_STATUS_INPROGRESS = 1;
	public static final Integer SPM_SWITCH_SCAN_STATUS_SCANNED = 2;
	public static final Integer SPM_SWITCH_SCAN_STATUS_FAILED = 3;
	public static final Integer SPM_SWITCH_SCAN_STATUS_NOTSTARTED = 4;
	public static final Integer SPM_SWITCH_STATUS_DISCOVERED = 5;

	public static final String MSG_TYPE_DISCOVERED_SUBNETS = "IPAM_DISCOVERED_SUBNETS";

	public static final String MSG_TYPE_ADD_SUBNET = "ADDSUBNET";
	public static final String MSG_TYPE_SCAN_SUBNET = "SCANSUBNET";
	public static final String MSG_TYPE_UPDATE_RESOURCE = "UPDATERESOURCE";
	public static final String MSG_TYPE_UPDATE_CONFIG = "UPDATEIPAMCONFIG";

	public static final String MSG_TYPE_FETCH_SETTINGS = "FETCHIPAMSETTINGS";
	public static final String MSG_TYPE_UPDATE_SETTINGS = "UPDATEIPAMSETTINGS";
	public static final String MSG_TYPE_FETCH_IPAM_ADDED_SWITCHES = "FETCHIPAMADDEDSWITCHES";

	public static final int UPDATE_CONFIG_RESET_TIME = 60;

}
