/*
 * Writes messages to two EUMLog channels, a general one and a data-collection one, each prefixed
 * with a space; the Throwable overloads append the exception message directly, then print its
 * stack trace.
 */
package com.talrazo.probe.ncm.util;

import com.manageengine.eum.util.EUMLog;

public class NCMLogger {
	public static final String DEFAULT = "NETWORK";

	public static final String DC_LOG = "NCMDC";

	public static void log(String message) {
		EUMLog.log(DEFAULT, " " + message);
	}

	public static void log(String message, Throwable th) {
		log(message + (th != null ? th.getMessage() : ""));
		ErrorLog(th);
	}

	public static void DCLog(String message) {
		EUMLog.log(DC_LOG, " " + message);
	}

	public static void DCLog(String message, Throwable th) {
		DCLog(message + (th != null ? th.getMessage() : ""));
		ErrorLog(th);
	}

	public static void ErrorLog(Throwable th) {
		th.printStackTrace();
	}
}
