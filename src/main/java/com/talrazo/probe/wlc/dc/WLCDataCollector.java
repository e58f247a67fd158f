package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCAccessPointDiscoveryThrottle;
import com.talrazo.probe.wlc.util.WLCApiClient;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Runs one collection cycle, either for the single device given at construction or for every
 * active device. On a passive HA standby it does nothing unless forceHADc is set.
 */
public class WLCDataCollector implements Runnable {

	private static final String LOG_TAG = "[WLCDataCollector] : ";

	/**
	 * Access-point rediscovery on the hourly data collection cycle runs only
	 * within this number of minutes past the top of the hour. Anything scheduled
	 * later than the first 4 minutes of an hour is skipped.
	 */
	private static final int STATUS_UPDATE_GRACE_MINUTES = 4;

	/**
	 * Individual device or all device data collection request.
	 * Null value indicates collection triggered by task scheduler
	 */
	private WLCDeviceConfig deviceConfig = null;
	/**
	 * First data collection of WLAN controller
	 * Dont execute triggerStatusUpdate check
	 */
	private boolean isFirstDC = true;

	/**
	 * When true, the run goes ahead even if HighAvailabilityUtil reports that this poller is not
	 * collecting.
	 */
	private boolean forceHADc = false;
	public WLCDataCollector() {
	}

	public void setForceHADc(boolean forceHADc) {
		this.forceHADc = forceHADc;
	}

	/**
	 * When set, a multi-device run pushes each device's collection to the worker
	 * pool and waits for all of them to finish before returning.
	 */
	private boolean waitForCompletion = false;
	/** Hard cap on waiting for one collection cycle to finish. */
	private static final long DC_COMPLETION_WAIT_MS = 300_000L;

	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

	public WLCDataCollector(WLCDeviceConfig deviceConfig, boolean rediscoverAP) {
		this();
		this.deviceConfig = deviceConfig;
		// Passing rediscoverAP as true clears the first-run flag, so triggerStatusUpdate can
		// rediscover access points on this instance's first run.
		this.isFirstDC = !rediscoverAP;
	}

	@Override
	public void run() {
		try {
			if (!forceHADc && !HighAvailabilityUtil.isDcHappening()) {
				WLCLogger.wlcDcLog(LOG_TAG + "Skipping WLC data collection - poller is a passive standby (HA).");
				return;
			}
			// Build list of device configurations to collect data for
			// If deviceConfig is not null, add that config to the list
			// else build the list with all active devices from WLCModuleConfig.getActiveDeviceConfigList()
			List<WLCDeviceConfig> activeWLCDeviceConfigList;
			if (deviceConfig != null) {
				activeWLCDeviceConfigList = Collections.singletonList(deviceConfig);
				WLCLogger.wlcDcLog(LOG_TAG + "Data collection request received for device : "+deviceConfig);
			} else {
				activeWLCDeviceConfigList = WLCModuleConfig.getActiveDeviceConfigList();
				WLCLogger.wlcDcLog(LOG_TAG + "Data collection started for " + activeWLCDeviceConfigList.size() + " device(s).");
			}

			if(activeWLCDeviceConfigList.isEmpty()) {
				WLCLogger.wlcDcLog(LOG_TAG + "No active device found for data collection.");
				return;
			}

			WLCApiClient client = new WLCApiClient(LOG_TAG,"WLCDC");

			// Wireless Name vs Management IP mapping
			Map<String, String> wirelessIpNameMap = client.getWirelessIpNameMap();

			for (WLCDeviceConfig config : activeWLCDeviceConfigList) {
				// Names are corrected before anything else keys on them. The name list for
				// rediscovery, the opmDetails lookup and the down-device check all use
				// getDeviceName. This changes the shared config objects in place.
				String properDeviceName = WLCUtil.getProperDeviceName(config.getDeviceName(), wirelessIpNameMap);
				if (!config.getDeviceName().equals(properDeviceName)) {
					WLCLogger.wlcDcLog(LOG_TAG + "Updating device name from " + config.getDeviceName() + " to " + properDeviceName);
					config.setDeviceName(properDeviceName);
				}
			}

			boolean isMonitorWLCAsNetwork = WLCModuleConfig.monitorWLCAsNetwork();
			boolean isMultiDevice = activeWLCDeviceConfigList.size() > 1;

			Map<String, JSONObject> opmDetails = null;

			if (isMonitorWLCAsNetwork) {
				WLCLogger.wlcDcLog(LOG_TAG + "Data collection will be done for WLC as network.");
				opmDetails = client.getWLCAsNetworkCompleteDetails();
				// An empty map lets opmDetails.get return null for each device instead of throwing
				// here.
				if (opmDetails == null) opmDetails = new HashMap<>();
			} else {
				List<String> deviceNames = activeWLCDeviceConfigList.stream().map(WLCDeviceConfig::getDeviceName).collect(Collectors.toList());
				triggerStatusUpdate(client, deviceNames);
			}

			// A single device always runs inline. For multiple devices, fan out to the worker pool
			// and capture the ScheduledFuture when the run has to wait for completion.
			List<ScheduledFuture<?>> dcThreads = isMultiDevice && waitForCompletion ? new ArrayList<>() : null;
			// Fetched once and shared by every per-device collector, so all devices in this cycle
			// see the same down-device snapshot.
			Set<String> downDevices = isMonitorWLCAsNetwork ? WLCUtil.getDownNetworkDevices("WLCDC") : WLCUtil.getDownWLCDevices(LOG_TAG, "WLCDC");
			for (WLCDeviceConfig config : activeWLCDeviceConfigList) {
				WLCLogger.wlcDcLog(LOG_TAG + "Data collection started for device : " + config);
				Runnable collector = isMonitorWLCAsNetwork
						? new WLCNetworkDataCollector(config, opmDetails.get(config.getDeviceName()), downDevices)
						: new WLCDeviceDataCollector(config, downDevices);
				if (isMultiDevice) {
					ScheduledFuture<?> f = WLCController.getScheduler().scheduleTask(collector, 0, -1);
					if (dcThreads != null) dcThreads.add(f);
				} else {
					// A single device runs on the calling thread, so run() returns only after it
					// finishes, whatever waitForCompletion says.
					collector.run();
				}
			}

			// waitForCompletion run: block until every device's collection
			// has finished (or the deadline elapses).
			if (dcThreads != null) {
				awaitDcCollectors(dcThreads);
			}

		} catch(Exception e) {
			WLCLogger.wlcDcLog(LOG_TAG+"Exception in WLCDataCollector : ", e);
		} finally {
			// Cleared on every exit, including the HA skip, the empty list and exceptions. The
			// next run of this same instance is then no longer treated as the first.
			isFirstDC = false;
		}
	}

	/**
	 * Waits for every submitted per-device collector to finish, bounded by
	 * {@link #DC_COMPLETION_WAIT_MS}. Called only for waitForCompletion runs.
	 */
	private void awaitDcCollectors(List<ScheduledFuture<?>> dcThreads) {
		// One deadline covers the whole list, not each future. If the first collector takes 200 s,
		// the rest share the remaining 100 s.
		long deadline = System.currentTimeMillis() + DC_COMPLETION_WAIT_MS;
		for (ScheduledFuture<?> f : dcThreads) {
			try {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining > 0) {
					f.get(remaining, TimeUnit.MILLISECONDS);
				} else {
					WLCLogger.wlcDcLog(LOG_TAG + "Wait-for-completion deadline reached; not awaiting remaining WLC device collectors.");
					return;
				}
			} catch (Exception e) { // interrupted / timed out / failed
				WLCLogger.wlcDcLog(LOG_TAG + "Exception/timeout awaiting a WLC device collector : ", e);
			}
		}
	}

	/**
	 * Triggers access point rediscovery for the given devices. Skipped on the first
	 * data collection; the hourly schedule only triggers it within the first minutes
	 * of an hour, while a per-device request forces it.
	 */
	public void triggerStatusUpdate(WLCApiClient client, List<String> devices) {
		// The minute check is inclusive. At 10:04 the hourly run rediscovers; at 10:05 it is
		// skipped.
		if (isFirstDC) {
			WLCLogger.wlcDcLog(LOG_TAG + "Skipping triggerStatusUpdate; AP rediscovery is not triggered on the first DC.");
		} else if (deviceConfig != null || Calendar.getInstance().get(Calendar.MINUTE) <= STATUS_UPDATE_GRACE_MINUTES) {
			// Manual per-device poll has no minute window; only the hourly schedule defers to the first minutes of an
			// hour.
			try {
				// Manual per-device poll forces a rediscovery; the hourly schedule stays throttled.
				boolean force = deviceConfig != null;
				WLCAccessPointDiscoveryThrottle.reDiscoverAPs(client,
						devices,
						force,
						force ? "WLC poll now" : "hourly WLC data collection",
						WLCLogger::wlcDcLog);
			} catch (Exception e) {
				WLCLogger.wlcDcLog(LOG_TAG+"Exception in triggerStatusUpdate",e);
			}
		} else {
			WLCLogger.wlcDcLog(LOG_TAG + "Skipping triggerStatusUpdate; runs only within the first " + STATUS_UPDATE_GRACE_MINUTES + " minutes of each hour.");
		}
	}

}
