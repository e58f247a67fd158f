// Stand-in for the agent core's PluginUpdater: reports the network plugin's status to the central server (POST /poller/pluginstatus).
package com.manageengine.eum.agent.commframework;

import java.util.LinkedHashMap;
import java.util.Map;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;

public class PluginUpdater implements Runnable {

	private final String reason;

	/** Status codes: 5 = plugin download failed, 6 = plugin removed/disabled. */
	public PluginUpdater(int reason) {
		this.reason = String.valueOf(reason);
	}

	public PluginUpdater(String downReason) {
		this.reason = downReason;
	}

	public void run() {
		try {
			Map<String, String> extra = new LinkedHashMap<>();
			extra.put("module", "OPMSERVER");
			extra.put("reason", reason);
			int status = ServerCommunicationService.post(ServerCommunicationService.PLUGIN_STATUS_PATH, extra, new byte[0], "text/plain").getStatusCode();
			EUMLog.log("stdout", "[PluginUpdater] status " + reason + " sent : " + status);
		} catch (Exception e) {
			EUMLog.log("stdout", "[PluginUpdater] status " + reason + " failed : " + Util.getStackTrace(e));
		}
	}
}
