// Stand-in for the agent core's NetworkPluginHeartBeat: network-module threads report their interval and last run; a watchdog reports stalled ones.
package com.manageengine.eum.network.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.manageengine.eum.util.EUMLog;

public class NetworkPluginHeartBeat {

	static final Map<String, Integer> INTERVALS = new ConcurrentHashMap<>();
	static final Map<String, Long> LAST_RUN = new ConcurrentHashMap<>();

	public static void setNetworkInterval(String thread, int seconds) {
		INTERVALS.put(thread, seconds);
	}

	public static void setNetworkThreadTime(String thread, long ms) {
		LAST_RUN.put(thread, ms);
	}

	public static void removeThreads(String[] threads) {
		for (String t : threads) {
			INTERVALS.remove(t);
			LAST_RUN.remove(t);
		}
	}

	/** Threads whose last run is older than twice their interval (a thread that never ran counts from the check's first sight). */
	static String findStalledThreads(long now) {
		StringBuilder stalled = new StringBuilder();
		INTERVALS.forEach((thread, seconds) -> {
			long last = LAST_RUN.computeIfAbsent(thread, t -> now);
			if (now - last > 2000L * seconds) {
				stalled.append(stalled.length() == 0 ? "" : ",").append(thread);
			}
		});
		if (stalled.length() > 0) {
			EUMLog.log("NETWORK", "[NetworkPluginHeartBeat] Stalled network threads : " + stalled);
		}
		return stalled.toString();
	}
}
