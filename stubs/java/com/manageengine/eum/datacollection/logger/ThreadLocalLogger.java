// Stand-in for the agent core's ThreadLocalLogger: lines logged by a collector thread, prefixed by the thread's key (set by the dispatcher), into <eum.home>/logs/vmware_*.txt.
package com.manageengine.eum.datacollection.logger;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class ThreadLocalLogger {

	private static final ThreadLocal<String> LOG_KEY = new ThreadLocal<>();

	public static void setLogKey(String key) {
		LOG_KEY.set(key);
	}

	public static void clearLogKey() {
		LOG_KEY.remove();
	}

	public static String getLogKey() {
		return LOG_KEY.get();
	}

	public static void log(CharSequence msg) {
		log(msg, null, false);
	}

	public static void log(CharSequence msg, Throwable t) {
		log(msg, t, true);
	}

	public static void log(CharSequence msg, Throwable t, boolean printStackTrace) {
		String line = "[" + getLogKey() + "] " + msg;
		if (t != null) {
			line += printStackTrace ? System.lineSeparator() + Util.getStackTrace(t) : " : " + t;
		}
		EUMLog.log("vmware", line);
	}
}
