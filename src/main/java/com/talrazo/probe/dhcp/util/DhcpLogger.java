/*
 * Sends DHCP probe log messages to one of three named channels through EUMLog, putting a space
 * before each message. The Throwable overloads add the exception's message to the logged text and
 * then print its stack trace separately.
 */
package com.talrazo.probe.dhcp.util;

import com.manageengine.eum.util.EUMLog;

public class DhcpLogger {
	public static final String DEFAULT = "DHCP";
	public static final String DC_LOG = "DHCPDC";
	public static final String UPLOAD_LOG = "DHCPUPLOAD";

	/**
	 * Picks the channel by name. A name that matches none of the three constants drops the message
	 * without logging it. A null name throws, because a switch on a String dereferences it.
	 */
	public static void dynamicLog(String logger, String message) {
		switch (logger) {
			case DEFAULT:
				log(message);
				break;
			case DC_LOG:
				dcLog(message);
				break;
			case UPLOAD_LOG:
				uploadLog(message);
				break;
		}
	}

	public static void dynamicLog(String logger, String message, Throwable th) {
		switch (logger) {
			case DEFAULT:
				log(message, th);
				break;
			case DC_LOG:
				dcLog(message, th);
				break;
			case UPLOAD_LOG:
				uploadLog(message, th);
				break;
		}
	}

	public static void errorLog(Throwable th) {
		if (th != null) {
			th.printStackTrace();
		}
	}

	public static void log(String msg) {
		EUMLog.log(DEFAULT, " " + msg);
	}

	public static void log(String msg, Throwable th) {
		log(msg + (th != null ? " " + th.getMessage() : ""));
		errorLog(th);
	}

	public static void uploadLog(String msg) {
		EUMLog.log(UPLOAD_LOG, " " + msg);
	}

	public static void uploadLog(String msg, Throwable th) {
		uploadLog(msg + (th != null ? " " + th.getMessage() : ""));
		errorLog(th);
	}

	public static void dcLog(String msg) {
		EUMLog.log(DC_LOG, " " + msg);
	}

	public static void dcLog(String msg, Throwable th) {
		dcLog(msg + (th != null ? " " + th.getMessage() : ""));
		errorLog(th);
	}
}
