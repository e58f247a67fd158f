/*
 * Keeps a fixed-rate ping task running for each network device whose config enables continuous
 * polling, and uploads a result only when availability changes or packets are lost. The outer run
 * rebuilds the active device set, cancels tasks for devices that left it or whose window changed,
 * prunes remembered availability, then schedules the devices without a task. Because of that
 * order, a device with a changed window is cancelled and rescheduled in the same run. Each device
 * task re-reads its config, pings for one window and compares the result against
 * PREVIOUS_AVAILABILITY_MAP. It then writes two report files named with a strictly increasing time
 * from LAST_COLLECTION_TIME and zips them. The static maps are shared by the controller and every
 * device task across threads.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides which devices are continuously polled and schedules each with its own
 * ping window.
 */
public class ContinuousPollingDCController implements Runnable
{
	private static final String LOG_PREFIX = "[ContinuousPollingDCController] ";
	private static final String REPORT_FOLDER = NetworkConstants.NETWORK_REPORT_FOLDER + File.separator + "Immediate";

	/**
	 * Clamps the window to at least one second and converts it in long arithmetic, so a window of
	 * 0 or -5 gives a 1000 ms period and 30 gives 30000 ms.
	 */
	private static final long windowMillis(NetworkAsmDeviceConfig config) {
		int seconds = Math.max(1, config.getContinuousPollingWindowSeconds());
		return seconds * 1000L;
	}

	/**
	 * The remainder is taken against the epoch clock, so every device with the same period fires
	 * at the same instants. With period 30000 and now % period = 12000 the delay is 18000; when
	 * now falls exactly on a boundary the delay is a full period, never zero.
	 */
	private static long initialDelayMillis(long periodMs) {
		// Align the first fire to the next period boundary.
		long now = System.currentTimeMillis();
		return periodMs - (now % periodMs);
	}

	/**
	 * Holds only the device name and reads the config on each fire, so disabling continuous
	 * polling takes effect at the next pass even before the controller cancels the task.
	 */
	private static class ContinuousPollingDeviceTask implements Runnable
	{
		private static final int OUTPUT_MAX_LENGTH = 3000;
		private static final int PASS_TIMEOUT_HEADROOM_SECONDS = 4;
		private static final String PASS_PACKET_INTERVAL = "1.0";
		private static final CharSequence OUTPUT_SEPARATOR = "<BR>";
		private final String deviceName;

		ContinuousPollingDeviceTask(String deviceName)
		{
			this.deviceName = deviceName;
		}

		@Override
		public void run()
		{
			// Throwable is caught so nothing escapes the task; under scheduleAtFixedRate an
			// escaping exception would suppress every later run for this device.
			try
			{
				NetworkAsmDeviceConfig config = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if (config == null || !config.isContinuousPolling())
				{
					return;
				}

				String s247Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
				// Without a usable monitor id there is nothing to key the upload by, so the pass
				// is skipped; the log treats "-1" as a monitor not created yet.
				if (s247Id == null || s247Id.isEmpty() || "-1".equals(s247Id))
				{
					EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Skipping " + deviceName + " as its monitor is not created yet");
					return;
				}

				// The time is taken before the ping, which can last the whole window, so the
				// upload is stamped with the start of the pass.
				long ctime = NetworkObjectHolder.getServerOffsetCTime();
				PingDataCollector pingDC = collect(config, s247Id);
				// A failed collection returns without touching PREVIOUS_AVAILABILITY_MAP, so the
				// next pass still compares against the last real observation.
				if (pingDC == null)
				{
					return;
				}

				boolean pingAvail = pingDC.getAvailability() == 1;
				int numericStatus = pingAvail ? 1 : 0;
				String packetLoss = getPacketLoss(pingDC, pingAvail);

				// put records the new status and returns the old one in a single step, so the
				// comparison uses the value this device had before this pass.
				Integer previousNumericStatus = PREVIOUS_AVAILABILITY_MAP.put(deviceName, numericStatus);
				boolean firstObservation = previousNumericStatus == null;
				// On the first observation only a down device counts as a change: a device first
				// seen up writes nothing, while one first seen down is reported at once. After
				// that, any flip between 1 and 0 counts.
				boolean hasChanged = firstObservation ? numericStatus == 0
					: previousNumericStatus != numericStatus;
				// Any packet loss above zero forces a write even when the status is unchanged, so
				// an up device losing 20% is reported on every pass.
				boolean shouldWrite = hasChanged || hasPacketLoss(packetLoss);

				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Device=" + deviceName + " monitorKey=" + s247Id + " avail=" + numericStatus + " packetLoss=" + packetLoss + " statusChanged=" + hasChanged);

				if (shouldWrite)
				{
					String responseTime = getResponseTime(pingDC, pingAvail);
					writeAndUpload(config, s247Id, pingAvail, packetLoss, responseTime, pingDC.getPingOutput(), ctime);
				}
			}
			catch (Throwable throwable)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Exception in device task for " + deviceName);
				throwable.printStackTrace();
			}
		}

		private PingDataCollector collect(NetworkAsmDeviceConfig config, String s247Id)
		{
			// Sizes the pass from the window. With a window of 10 and a configured count of 5,
			// packetCount becomes 11 at one-second intervals, the deadline is 10 and the value
			// under "t" is 14 after adding the headroom.
			int deadline = Math.max(1, config.getContinuousPollingWindowSeconds());
			int packetCount = Math.max(config.getContinuousPollingCount(), deadline + 1);
			Hashtable<String, String> pingConfig = new Hashtable<>();
			pingConfig.put("mid", s247Id);
			pingConfig.put("locid", "1");
			pingConfig.put("a", config.getDeviceIp());
			pingConfig.put("t", String.valueOf(deadline + PASS_TIMEOUT_HEADROOM_SECONDS));
			pingConfig.put("pc", String.valueOf(packetCount));
			pingConfig.put("deadline", String.valueOf(deadline));
			pingConfig.put("pcinterval", PASS_PACKET_INTERVAL);
			pingConfig.put("use_ipv6", String.valueOf(Boolean.FALSE));
			pingConfig.put("retry", String.valueOf(Boolean.FALSE));

			PingDataCollector pingDC = new PingDataCollector();
			HashMap result = pingDC.startDatacollection(pingConfig);
			// A null result from the collector means no data, and the null return makes run skip
			// this pass.
			if (result == null)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "No result for " + deviceName);
				return null;
			}

			return pingDC;
		}

		/**
		 * Normalises loss to a bare number string: a down device reports "100", a missing, blank
		 * or "-" value becomes "0", and " 20% " becomes "20".
		 */
		private String getPacketLoss(PingDataCollector pingDC, boolean pingAvail)
		{
			if (!pingAvail)
			{
				return 100 + "";
			}

			String packetLoss = pingDC.getPacketLoss();
			if (packetLoss == null || packetLoss.trim().isEmpty() || "-".equals(packetLoss.trim()))
			{
				return "0";
			}

			return packetLoss.trim().replace("%", "");
		}

		/**
		 * A value that does not parse as a number counts as no loss, so on its own it never
		 * triggers a write.
		 */
		private boolean hasPacketLoss(String packetLoss)
		{
			try
			{
				return Double.parseDouble(packetLoss) > 0;
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
		}

		/**
		 * Returns null when the device is down or no average RTT was measured; writeAndUpload then
		 * omits responseTime rather than sending an empty value.
		 */
		private String getResponseTime(PingDataCollector pingDC, boolean pingAvail)
		{
			if (!pingAvail)
			{
				return null;
			}

			String avgRTT = pingDC.getAvgRTT();
			if (avgRTT == null || avgRTT.trim().isEmpty())
			{
				return null;
			}

			return avgRTT.trim();
		}

		/**
		 * Writes a device-list file and a details file under the same collection-time suffix, then
		 * zips the files matching that suffix for the immediate uploader. Any failure is logged
		 * and the pass ends without a retry.
		 */
		private void writeAndUpload(NetworkAsmDeviceConfig config, String s247Id, boolean pingAvail, String packetLoss, String responseTime, String pingOutput, long ctime)
		{
			try
			{
				String ipaddress = config.getDeviceIp();
				JSONObject deviceDetails = new JSONObject();
				deviceDetails.put("ipaddress", ipaddress);
				deviceDetails.put("deviceName", deviceName);
				deviceDetails.put("displayName", deviceName);
				deviceDetails.put("s247Id", s247Id);
				deviceDetails.put("category", config.getDeviceCategory());
				deviceDetails.put("type", config.getDeviceTemplateAssociated());
				deviceDetails.put("interfaceCount", String.valueOf(config.getInterfaceCount()));
				deviceDetails.put("isSNMP", "true");
				// The upload encodes availability as "5" for up and "1" for down, unlike the 1 and
				// 0 kept in PREVIOUS_AVAILABILITY_MAP.
				deviceDetails.put("numericStatus", pingAvail ? "5" : "1");
				deviceDetails.put("pingOnly", Boolean.TRUE);
				deviceDetails.put("pingResult", pingResultForUpload(pingOutput, ipaddress));

				JSONArray deviceList = new JSONArray();
				deviceList.put(deviceDetails);

				JSONObject immediateData = new JSONObject();
				JSONObject dataObject = new JSONObject();
				dataObject.put("packetLoss", packetLoss);
				if (responseTime != null)
				{
					dataObject.put("responseTime", responseTime);
				}
				immediateData.put(ipaddress, dataObject);

				// The unique time keeps two passes that start in the same millisecond from writing
				// the same file names or picking up each other's files.
				long nonce = collectionTimeFor(ctime);
				NetUtils.writeCollectedData(REPORT_FOLDER + File.separator + "device_list_" + nonce, deviceList.toString());
				NetUtils.writeCollectedData(REPORT_FOLDER + File.separator + "device_details_" + nonce, immediateData.toString());

				// Files are picked by the nonce text, so the zip holds the pair written above.
				ArrayList<String> fileList = NetUtils.filterFile(REPORT_FOLDER, nonce + "", true);
				FileUploaderConfig.NETWORK_IMMEDIATE.makeZipFile(fileList, nonce, nonce, "CONTINUOUS_POLLING", LOG_PREFIX);
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Uploaded status change for " + deviceName + " | numericStatus : " + deviceDetails.getString("numericStatus") + " | ct : " + nonce);
			}
			catch (Exception e)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Exception in writeAndUpload for " + deviceName);
				e.printStackTrace();
			}
		}

		/**
		 * Keeps a contiguous tail of the ping output within 3000 characters, counting four
		 * characters for each separator after the first kept line.
		 */
		private String pingResultForUpload(String pingOutput, String ipaddress)
		{
			if (pingOutput == null || pingOutput.trim().isEmpty())
			{
				return "Unable to connect the device " + ipaddress;
			}

			String[] pingLines = pingOutput.split("<BR>");
			LinkedList<String> retainedLines = new LinkedList<>();
			int retainedLength = 0;
			// Keep as many of the last non-empty lines of the ping output as fit within OUTPUT_MAX_LENGTH.
			for (int i = pingLines.length - 1; i >= 0; i--)
			{
				String line = pingLines[i].trim();
				if (line.isEmpty())
				{
					continue;
				}

				// For example, with trailing lines of 900, 1500 and 1000 characters, the walk
				// keeps 900, then 1500 + 4 for a total of 2404. It stops at 1000 + 4 because 3408
				// exceeds the limit, and it stops at the first line that does not fit even if an
				// older, shorter line would.
				int lineLength = line.length() + (retainedLines.isEmpty() ? 0 : OUTPUT_SEPARATOR.length());
				if (retainedLength + lineLength > OUTPUT_MAX_LENGTH)
				{
					break;
				}

				retainedLines.addFirst(line);
				retainedLength += lineLength;
			}

			// Reached, for example, when the newest non-empty line alone exceeds the limit; the
			// newest split element is then cut to 3000 characters instead.
			if (retainedLines.isEmpty())
			{
				// Fallback: truncate the last line when nothing fits.
				String lastLine = pingLines[pingLines.length - 1].trim();
				return lastLine.substring(0, Math.min(lastLine.length(), OUTPUT_MAX_LENGTH));
			}

			return String.join(OUTPUT_SEPARATOR, retainedLines);
		}

		/**
		 * Returns ctime unless ctime is not later than the last time handed out, in which case it
		 * returns that time plus one. With a previous value of 1000, two passes with ctime 1000
		 * get 1001 and 1002, and a later ctime of 2000 is returned as is; the atomic update keeps
		 * the sequence strictly increasing across all device tasks.
		 */
		private long collectionTimeFor(long ctime)
		{
			return LAST_COLLECTION_TIME.updateAndGet((previous) -> previous >= ctime ? previous + 1 : ctime);
		}
	}

	/**
	 * Last availability (1 up, 0 down) per device name, written by the device tasks and pruned by
	 * run.
	 */
	private static final ConcurrentHashMap<String, Integer> PREVIOUS_AVAILABILITY_MAP = new ConcurrentHashMap<>();
	/**
	 * Window seconds as configured when each task was scheduled, compared against the current
	 * config to detect a window change.
	 */
	private static final ConcurrentHashMap<String, Integer> SCHEDULED_WINDOW_SECONDS = new ConcurrentHashMap<>();
	/**
	 * Scheduled task handle per device; a key here means the device is already scheduled.
	 */
	private static final ConcurrentHashMap<String, ScheduledFuture<?>> DEVICE_TASKS = new ConcurrentHashMap<>();
	private static final AtomicLong LAST_COLLECTION_TIME = new AtomicLong(0);

	@Override
	public void run()
	{
		try
		{
			if (NetworkObjectHolder.continuousPollingDeviceScheduler == null)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Device scheduler is not initialized");
				return;
			}

			Set<String> activeDevices = new HashSet<>();
			ConcurrentHashMap<String, NetworkAsmDeviceConfig> allConfigs = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap();
			if (allConfigs != null)
			{
				for (NetworkAsmDeviceConfig config : allConfigs.values())
				{
					// Only network devices with continuous polling enabled become active; null
					// configs are skipped.
					if (config != null && config.isContinuousPolling() && config.isNetworkDevice())
					{
						activeDevices.add(config.getDeviceName());
					}
				}
			}

			// Unscheduling must come first: a device cancelled for a window change leaves
			// DEVICE_TASKS and is then picked up as new by scheduleNewDevices with its new period.
			unscheduleRemovedDevices(activeDevices);
			// Forgetting dropped devices means that one enabled again later starts as a first
			// observation.
			PREVIOUS_AVAILABILITY_MAP.keySet().retainAll(activeDevices);
			scheduleNewDevices(activeDevices);
		}
		catch (Exception exception)
		{
			EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Exception in run");
			exception.printStackTrace();
		}
	}

	/**
	 * Cancels a task when its device is no longer active or when the configured window differs
	 * from the one it was scheduled with, for example scheduled at 30 and now 60. A device whose
	 * config cannot be found is left running.
	 */
	private void unscheduleRemovedDevices(Set<String> activeDevices)
	{
		Iterator<Map.Entry<String, ScheduledFuture<?>>> iterator = DEVICE_TASKS.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, ScheduledFuture<?>> entry = iterator.next();
			String deviceName = entry.getKey();

			boolean shouldCancel = !activeDevices.contains(deviceName);
			String reason = "no longer continuously polled";
			if (!shouldCancel)
			{
				NetworkAsmDeviceConfig currentConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				Integer allocatedWindowSeconds = SCHEDULED_WINDOW_SECONDS.get(deviceName);
				if (currentConfig != null && allocatedWindowSeconds != null
					&& allocatedWindowSeconds != currentConfig.getContinuousPollingWindowSeconds())
				{
					shouldCancel = true;
					reason = "window changed to " + currentConfig.getContinuousPollingWindowSeconds() + "s";
				}
			}

			if (shouldCancel)
			{
				// cancel(false) lets a pass already in progress finish; removing through the
				// iterator is allowed on a ConcurrentHashMap view.
				entry.getValue().cancel(false);
				iterator.remove();
				SCHEDULED_WINDOW_SECONDS.remove(deviceName);
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Stopped continuous polling for " + deviceName + " - " + reason);
			}
		}
	}

	/**
	 * Schedules active devices that have no task yet, never exceeding a limit equal to the smaller
	 * of the active count and continuousPollingMaxDevices.
	 */
	private void scheduleNewDevices(Set<String> activeDevices)
	{
		Set<String> devicesToSchedule = new HashSet<>(activeDevices);
		devicesToSchedule.removeAll(DEVICE_TASKS.keySet());
		if (devicesToSchedule.isEmpty())
		{
			return;
		}

		int deviceLimit = Math.min(activeDevices.size(), NetworkObjectHolder.continuousPollingMaxDevices);
		// The core pool only grows, up to the limit, so each scheduled device can run its
		// window-long pass on its own thread.
		if (NetworkObjectHolder.continuousPollingDeviceScheduler.getCorePoolSize() < deviceLimit)
		{
			NetworkObjectHolder.continuousPollingDeviceScheduler.setCorePoolSize(deviceLimit);
		}

		for (String deviceName : devicesToSchedule)
		{
			// For example, with 12 active devices, a maximum of 10, 8 already scheduled and 4 new
			// ones, two are scheduled and two are logged and skipped. Which two depends on HashSet
			// iteration order, and the skipped ones, still having no task, are considered again on
			// each later run.
			if (DEVICE_TASKS.size() >= deviceLimit)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Not scheduling " + deviceName + " - continuous polling device limit " + NetworkObjectHolder.continuousPollingMaxDevices + " reached. Raise continuous.polling.max.devices to include it.");
				continue;
			}

			try
			{
				NetworkAsmDeviceConfig config = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if (config == null)
				{
					continue;
				}

				// The raw configured window is stored, not the clamped period, so the comparison
				// in unscheduleRemovedDevices matches the value read from the config.
				int windowSeconds = config.getContinuousPollingWindowSeconds();
				long periodMs = windowMillis(config);
				ScheduledFuture<?> task = NetworkObjectHolder.continuousPollingDeviceScheduler.scheduleAtFixedRate(
					new ContinuousPollingDeviceTask(deviceName),
					initialDelayMillis(periodMs),
					periodMs,
					TimeUnit.MILLISECONDS);
				DEVICE_TASKS.put(deviceName, task);
				SCHEDULED_WINDOW_SECONDS.put(deviceName, windowSeconds);
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Started continuous polling for " + deviceName + " with a " + windowSeconds + "s window");
			}
			catch (Exception exception)
			{
				EUMLog.log("CONTINUOUS_POLLING", LOG_PREFIX + "Exception while scheduling " + deviceName);
				exception.printStackTrace();
			}
		}
	}
}
