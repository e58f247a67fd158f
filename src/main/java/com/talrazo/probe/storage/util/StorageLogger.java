/*
 * Routes storage-module log messages to EUMLog, pairing a log target name with a bracketed tag
 * that is put in front of the message. Every overload funnels into the three-argument log, which
 * joins tag and message with " : ". The helpers fix the target and tag for each subsystem, and
 * WMS, config-fetcher and plain messages share the STORAGE_LOG target.
 */
package com.talrazo.probe.storage.util;

import com.manageengine.eum.util.EUMLog;

public class StorageLogger {
	public static final String STORAGE_DEFAULT_LOGTEXT = "[ Storage ]";
	public static final String STORAGE_DC_LOGTEXT = "[ Storage DC ]";
	public static final String STORAGE_FILE_UPLOADER_LOGTEXT = "[ STORAGE File Uploader ]";
	public static final String STORAGE_CONFIG_FETCHER_LOGTEXT= "[ Stroage Config Fetcher ]";
	public static final String STORAGE_WMS_LOGTEXT = "[ Storage WMS Message ]";
	public static final String STORAGE_DISCOVERY_LOGTEXT = "[ Storage Discovery ]";

	 /**
	  * The single argument is the message, not a tag; it is shown under the default [ Storage ]
	  * tag.
	  */
	 public static void log(String logText) {
		 log(STORAGE_DEFAULT_LOGTEXT,logText);
	 }
	 
	public static void log(String logText, String message) {
		log("STORAGE_LOG", logText, message);
	}
	
	/**
	 * Example: log("STORAGE_LOG", "[ Storage ]", "done") passes "[ Storage ] : done" to EUMLog
	 * under STORAGE_LOG; a null message becomes the text "null" through string concatenation.
	 */
	public static void log(String fileName, String logText, String message) {
		EUMLog.log(fileName, (logText + " : " + message));
	}
	public static void dcLog(String message) {
		log("STORAGEDC", STORAGE_DC_LOGTEXT, message);
	}

	public static void uploaderLog(String message) {
		log("STORAGE_UPLOAD", STORAGE_FILE_UPLOADER_LOGTEXT, message);
	}
	public static void wmsLog(String message) {
		log("STORAGE_LOG", STORAGE_WMS_LOGTEXT, message);
	}

	public static void configFetcherLog(String message) {
		log("STORAGE_LOG", STORAGE_CONFIG_FETCHER_LOGTEXT, message);
	}

	public static void discoveryLog(String message) {
		log("STORAGE_DISCOVERY", STORAGE_DISCOVERY_LOGTEXT, message);
	}

}
