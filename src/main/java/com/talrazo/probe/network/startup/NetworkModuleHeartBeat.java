/*
 * Heartbeat task: each run checks the network module's status and, if it is down and no other
 * start is in progress, restarts it, calls MEOpmanagerController.changeMETrackProperties and
 * checks the status again.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;

public class NetworkModuleHeartBeat implements Runnable{
	
	public void heartBeatChecker() {
		try {
			boolean currentStatus = NetworkStatusUpdater.updateNetworkPluginStatus();
			NetworkObjectHolder.heartBeatCounter++;
			if(!currentStatus)
			{
				if(NetworkObjectHolder.isClearToStartOPM())
				{
					EUMLog.log("NETWORK", "[Network Module HeartBeat] : Network Module is not running, Trying to restart...");
					NetUtils.restartOpManager();
					MEOpmanagerController.changeMETrackProperties();
					NetworkStatusUpdater.updateNetworkPluginStatus();
				}
			    else
				{
					EUMLog.log("NETWORK", "[Network Module HeartBeat] : Network Module is not running, Another Start OPM operation is in progress");
				}
			}
			else
			{
				// The counter grows on every run, up or down, so this logs and clears the web
				// server port once per 15 runs: at 15 it resets to 0.
				if (NetworkObjectHolder.heartBeatCounter % 15 == 0) {
					NetworkObjectHolder.heartBeatCounter = 0;
					EUMLog.log("NETWORK", "[Network Module HeartBeat] : Network Module is running...");
					NetworkObjectHolder.setWebServerPort(null);	
		        } 

			}
		} catch (Throwable e) {
			EUMLog.log("NETWORK", "[Network Module HeartBeat] : Exception occured: "+e);
		} finally {
			// Stamped in finally so the time is recorded even when a check throws.
			NetworkPluginHeartBeat.setNetworkThreadTime("isOPMHeartBeatEnabled", System.currentTimeMillis());
		}
			
	}
	@Override
	public void run() {
		heartBeatChecker();
		
	}

}
