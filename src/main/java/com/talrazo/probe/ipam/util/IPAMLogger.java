/*
 * Sends messages to three EUMLog channels: general, DC and upload. Each message gets a leading
 * space. The two-argument versions add the exception message to the text and print its stack trace
 * to standard error.
 */
package com.talrazo.probe.ipam.util;

import com.manageengine.eum.util.EUMLog;

public class IPAMLogger {

	public static final String DEFAULT = "IPAM";
	public static final String DC_LOG = "IPAMDC";
	public static final String UPLOAD_LOG = "IPAMUPLOAD";

	/**
	 * A null throwable prints nothing.
	 */
	public static void errorLog(Throwable th) {
		if (th != null) {
			th.printStackTrace();
		}
	}

	public static void log(String msg) {
		EUMLog.log(DEFAULT, " " + msg);

	}

	public static void log(String msg, Throwable th) {
		// With a null throwable only the message is logged.
		log(msg + ((th != null) ? " " + th.getMessage() : ""));
		errorLog(th);

	}

	public static void uploadLog(String msg) {
		EUMLog.log(UPLOAD_LOG, " " + msg);

	}
	
	public static void uploadLog(String msg, Throwable th) {
		uploadLog(msg + ((th != null) ? " " + th.getMessage() : ""));
		errorLog(th);

	}


	public static void dcLog(String msg) {
		EUMLog.log(DC_LOG, " " + msg);

	}
	
	public static void dcLog(String msg, Throwable th) {
		dcLog(msg + ((th != null) ? " " + th.getMessage() : ""));
		errorLog(th);

	}

}
