package com.talrazo.probe.ciscoucs.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

public class CiscoUCSLogger {

	public static final String CISCOUCS_DEFAULT_LOGTEXT = "[ CiscoUCS ]";
	
	public static final String CISCOUCS_CONFIG_FETCHER_LOGTEXT = "[ CiscoUCS Config Fetcher ]";
	public static final String CISCOUCS_DC_LOGTEXT = "[ CiscoUCS DC ]";
	public static final String CISCOUCS_UPLOADER_LOGTEXT = "[ CiscoUCS File Uploader ]";

	public static void log(String message) {
		log(CISCOUCS_DEFAULT_LOGTEXT, message);
	}

	public static void log(String logText, String message) {
		log(CiscoUCSConstants.CISCOUCS_LOG, logText, message);
	}
	
	/**
	 * Logs the messages in  the provided log file.
	 * @param logFile - The name of the log file to write to.
	 * @param logText - The prefix written before the message.
	 * @param message - The message that you want to be logged in the file.
	 */
	public static void log(String logFile, String logText, String message) {
	
		// Every line is written as "<logText> : <message>"; a null message shows up as the text
		// "null" through string concatenation.
		EUMLog.log(logFile, logText + " : " + message);
	}

	/**
	 * Writes to the general CISCOUCS_LOG file rather than a file of its own, so only the prefix
	 * tells these lines apart.
	 */
	public static void configFetcherLog(String message) {
		log (CiscoUCSConstants.CISCOUCS_LOG, CISCOUCS_CONFIG_FETCHER_LOGTEXT, message);
	}

	public static void dcLog(String message) {
		log (CiscoUCSConstants.CISCOUCS_DC_LOG, CISCOUCS_DC_LOGTEXT, message);
	}

	public static void uploaderLog(String message) {
		log (CiscoUCSConstants.CISCOUCS_UPLOAD_LOG, CISCOUCS_UPLOADER_LOGTEXT, message);
	}
	
	public static void discoveryLog(String message) {
		log (CiscoUCSConstants.CISCOUCS_DISCOVERY_LOG, "[ CiscoUCS Discovery ]", message);
	}
	/**
	 * Reads the shared flag on every call, so a change to it takes effect at the next check.
	 */
	public static boolean isDebugEnabled() {
		return NetworkObjectHolder.ucsDebugLogsEnabled;
	}
	
}
