// Stand-in for the agent core's NetworkPluginConfig: the network plugin's heartbeat watchdog task.
package com.manageengine.eum.network.util;

import java.util.concurrent.ScheduledFuture;

import com.manageengine.eum.agent.commframework.PluginUpdater;
import com.manageengine.eum.agent.commframework.ServerCommunicationService;

public class NetworkPluginConfig {

	private static ScheduledFuture heartBeatTask;

	/** Every five minutes, stalled network threads are reported to the central server. */
	public static synchronized void startPluginHeartBeatTask() {
		if (heartBeatTask == null) {
			heartBeatTask = ServerCommunicationService.getCommunicationScheduler().scheduleTask(() -> {
				String stalled = NetworkPluginHeartBeat.findStalledThreads(System.currentTimeMillis());
				if (!stalled.isEmpty()) {
					new PluginUpdater("THREADS_STALLED:" + stalled).run();
				}
			}, 300000L, 300000L);
		}
	}

	public static synchronized void cancelPluginHeartBeatTask() {
		if (heartBeatTask != null) {
			heartBeatTask.cancel(false);
			heartBeatTask = null;
		}
	}
}
