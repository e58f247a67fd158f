/*
 * When IPAM is enabled, waits for network discovery to finish, syncs switches and then routers,
 * and then runs subnet discovery on the same thread. A static flag is set when an instance is
 * constructed and cleared when run ends, so callers can check whether a scan is pending.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.network.discovery.DiscoveryManager;

public class IPAMRouterSwitchScanTask implements Runnable {

	/**
	 * Static, so it is shared by every instance; constructing a second task sets it again.
	 */
	private static boolean scheduledToRun = false;

	private final String logTxt = "[IPAMRouterSwitchScanTask] : ";

	public IPAMRouterSwitchScanTask() {
		scheduledToRun = true;
	}

	public static boolean isTaskScheduled() {
		return scheduledToRun;
	}

	@Override
	public void run() {
		try {
			if (!IPAMModuleConfig.isIpamEnabled()) {
				IPAMLogger.log(logTxt  + "IPAM module disabled. So skipping switch/router sync.");
				return;
			}

			int waitCnt = 0;
			// Waits at most five times, 2 min each, for up to 10 min in total.
			while (DiscoveryManager.isDiscoveryInProgress() && waitCnt < 5) {
				IPAMLogger.log(logTxt + "Network Discovery is in progress. So waiting for 2 min.");
				waitCnt++;
				Thread.sleep(2 * 60 * 1000L);
			}

			// The loop stops after five waits without checking again, so reaching five skips the
			// sync even if discovery finished during the last wait.
			if (waitCnt == 5) {
				IPAMLogger.log(logTxt + "Network Discovery is in progress for 10 min. Skipping IPAMRouterSwitchScanTask.");
				return;
			}
			
			IPAMSyncProcessor ipamSyncProcessor = new IPAMSyncProcessor("[IPAMSyncProcessor - " + IPAMRouterSwitchScanTask.class.getSimpleName() + "] : ");

			// Switches are synced before routers, and both finish before subnet discovery starts.
			ipamSyncProcessor.syncSwitches();
			ipamSyncProcessor.syncRouters();

			IPAMLogger.log(logTxt + "Initiating Subnet Discovery Task.");
			// Called directly rather than scheduled, so this thread blocks until discovery,
			// including its router polling, completes.
			new IPAMSubnetDiscovery().run();

		} catch (Exception e) {
			IPAMLogger.log(logTxt + "Exception in IPAMRouterSwitchScanTask run.",e);
		} finally {
			// Runs on every exit path, including the early returns, so the flag never stays set
			// after run ends.
			scheduledToRun = false;
		}
	}

}
