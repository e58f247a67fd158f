package com.talrazo.probe.network.sync;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.ConfigDataFetcher;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.datacollection.NetworkDeviceStatusCheck;
import com.talrazo.probe.network.datacollection.NetworkSyncProcessor;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <b> Purpose:</b> Runs the network sync task of the requested type.
 * @see java.lang.Runnable
 *
 */
public class NetworkSyncStarter implements Runnable{

	/**
	 * Shared by all instances. It becomes false after the first run() returns normally, including
	 * when an Exception was caught.
	 */
	private static boolean ifFirstTimeTask = true;
	/**
	 * Any value other than 1 to 4 falls to the default branch and runs a full sync.
	 */
	private int syncType = 0; // 0 : Full Sync, 1 : Devices, 2 : Credentials, 3 : Templates, 4 : Poll frequency
	public static final AtomicBoolean SYNC_SCHEDULED = new AtomicBoolean(false);

	private boolean fetchConfig = true;
	private boolean isAutoSyncTask = Boolean.FALSE;

	private SyncMode syncMode = SyncMode.NORMAL;

	public NetworkSyncStarter() {}

	public NetworkSyncStarter(SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	/**
	 * Used for automatic full-sync retries, which are rescheduled below.
	 */
	public NetworkSyncStarter(boolean isAutoSyncTask) {
		this.isAutoSyncTask = isAutoSyncTask;
	}

	public NetworkSyncStarter(int syncType) {
		this.syncType = syncType;
	}

	public NetworkSyncStarter(int syncType, boolean fetchConfig) {
		this.syncType = syncType;
		this.fetchConfig = fetchConfig;
	}

	@Override
	public void run() {

		boolean claimed = false;
		try {
			// For other OPM versions, only the first run does anything: it hands off to
			// NetworkSyncProcessor.
			if (NetworkObjectHolder.is_OPM_Version_126) {
				// An auto task may still run when a full sync is not clear, as long as
				// config-fetch retries remain.
				if(NetworkObjectHolder.isClearToRunFullSync() || (isAutoSyncTask && NetworkObjectHolder.isConfigFetchRetryAllowed())){

					//For manual triggers and first time - fetch config if not already populated
					if ((fetchConfig && !ifFirstTimeTask) || NetworkAsmModuleConfig.getNetworkAsmConfigJson() == null)
					{
						loadNetworkConfig();
					}

					// The flag is claimed before the config is checked. If the config turns out to
					// be null, the finally block releases the flag again.
					if ((claimed = SYNC_SCHEDULED.compareAndSet(false, true)) && (NetworkAsmModuleConfig.getNetworkAsmConfigJson(isAutoSyncTask) != null)) {
						if(HighAvailabilityUtil.isStandByDc() || syncMode.equals(SyncMode.POLLER_GROUP)) {
							synchronized (NetworkObjectHolder.class) {
								// The null check runs under the class lock, so only one
								// status-check scheduler is ever created. It is created only for
								// full syncs on standby DCs or poller groups.
								if (NetworkObjectHolder.deviceStatusCheckUploadScheduler == null && syncType == 0) { // enable device status check only on full sync, in standby DCs or poller groups
									EUMLog.log("[NetworkSyncStarter] : ---- starting NetworkDeviceStatusCheck ----");
									NetworkObjectHolder.deviceStatusCheckUploadScheduler = new ScheduleManager(4);
									NetworkObjectHolder.deviceStatusCheckUploadScheduler.scheduleTask(new NetworkDeviceStatusCheck(),5000, 1*60*1000);
								}
							}
						}

						switch (syncType){
							case 1:
								syncDevices();
							break;
							case 2:
								syncCredentials();
							break;
							case 3:
								syncTemplates();
							break;
							case 4:
								syncPollFrequency();
								break;
							default:
								// The config-fetch counter is reset only after fullSync returns.
								// If fullSync throws, the counter stays where it is.
								NetworkObjectHolder.setFullSyncStatus(true);
								fullSync();
								NetworkObjectHolder.resetConfigFetchCounter();
						}
					} else {
						EUMLog.log("NETWORK", "[NetworkSyncStarter] : --------Sync Skipped since config not received from server or sync already in progress---------");
						// Only an auto full sync retries. It schedules a fresh auto task after
						// newFullSyncConfigFetchRetryInterval times 60 000, so an interval of 5
						// gives 300 000.
						if(isAutoSyncTask && syncType == 0) { //Retry only for full sync
							NetworkObjectHolder.incrementConfigFetchCounter();
							NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(Boolean.TRUE),NetworkObjectHolder.newFullSyncConfigFetchRetryInterval * 60 *1000,0);
						}
					}
				}

			} else  {
				if (NetworkObjectHolder.isClearToRunFullSync() && ifFirstTimeTask ) {
					NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncProcessor(4), 0, 0);
				}
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : Exception while calling NETWORKASM SYNC");
			e.printStackTrace();
		} finally {
			// Cleared on every exit path of a run that claimed it, so a later run can claim the flag.
			if (claimed) {
				SYNC_SCHEDULED.set(false);
			}
		}
		ifFirstTimeTask = false;
	}

	/**
	 * Clears the current network config and fetches it again from the server
	 */
	private void loadNetworkConfig() {
		// The old config is cleared first, so a fetch that fails to store new config leaves it
		// null and the sync is skipped, rather than running on stale data.
		NetworkAsmModuleConfig.setNetworkAsmConfigJson(null);
		new ConfigDataFetcher(Arrays.asList("network_asm_config")).run();
	}

	/**
	 * This method calls Network Asm sync processor to check whether sync has to be done or Exit
	 */
	private void fullSync() {
		EUMLog.log("NETWORK", "[NetworkSyncStarter] : --------Full sync started---------");
		NetworkAsmSyncProcessor networkAsmSyncProcessor = new NetworkAsmSyncProcessor();
		// Device deletion is allowed only for full syncs and device syncs; poll-frequency,
		// credential and template syncs leave it unset.
		networkAsmSyncProcessor.setDeviceDeletionAllowed(true);
		networkAsmSyncProcessor.run();
		EUMLog.log("NETWORK", "[NetworkSyncStarter] : --------Full sync Completed---------");
	}

	/**
	 * This method calls Network Asm sync processor to check whether sync has to be done for the single resource of the server instance(credential) or Exit
	 */
	public static void syncCredentials() {
		// Static so it can be called without a starter instance. It does nothing when no config is
		// loaded.
		if (NetworkAsmModuleConfig.getNetworkAsmConfigJson() != null) {
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Starting Credential sync ---------");
			new NetworkAsmSyncProcessor().syncCredentials();
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Credential sync completed---------");
		}
	}

	/**
	 * This method calls Network Asm sync processor to check whether sync has to be done for the single resource of the server instance(template) or Exit
	 */
	public static void syncTemplates() {
		if (NetworkAsmModuleConfig.getNetworkAsmConfigJson() != null) {
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Starting Template sync ---------");
			new NetworkAsmSyncProcessor().syncTemplates();
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Template sync completed---------");
		}
	}

	/**
	 * This method calls Network Asm sync processor to check whether sync has to be done for the single resource of the server instance(device)
	 */
	private void syncDevices() {
		if (NetworkAsmModuleConfig.getNetworkAsmConfigJson() != null) {
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Starting Devices sync ---------");
			NetworkAsmSyncProcessor networkAsmSyncProcessor = new NetworkAsmSyncProcessor(syncType);
			networkAsmSyncProcessor.setDeviceDeletionAllowed(true);
			networkAsmSyncProcessor.syncDevices();
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Devices sync completed---------");
		}
	}

	/**
	 * This method calls Network Asm sync processor to check whether sync has to be done for poll frequency sync
	 */
	private void syncPollFrequency() {
		if (NetworkAsmModuleConfig.getNetworkAsmConfigJson() != null) {
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Starting Poll Frequency sync ---------");
			NetworkAsmSyncProcessor networkAsmSyncProcessor = new NetworkAsmSyncProcessor(syncType);
			networkAsmSyncProcessor.syncPollFrequency();
			EUMLog.log("NETWORK", "[NetworkSyncStarter] : -------- Poll Frequency sync completed---------");
		}
	}

	/**
	 * POLLER_GROUP, like a standby DC, starts the device status check on a full sync.
	 */
	public enum SyncMode {

		NORMAL("NORMAL"),
		POLLER_GROUP("POLLER_GROUP");

		public final String value;

		SyncMode(String value) {
			this.value = value;
		}
	}
}
