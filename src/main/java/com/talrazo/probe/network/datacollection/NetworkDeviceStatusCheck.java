/*
 * Pings monitored network devices, detects up/down transitions against the status the server last
 * reported, and batches each change into files that are zipped for upload. A change can also come
 * from SNMP interface status on a reachable device. The constructor sets up schedulers that flush
 * and upload these batches every ten seconds. Each run() rebuilds the up and down device lists,
 * reloads server status when it is missing, and hands shared queues to StatusCheck workers that
 * drain them. Workers share the static status maps and the pending batch, whose size
 * addStatusChangeDevices caps per file. Interfaces whose SNMP poll failed are retried, and the
 * results are merged into later comparisons.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ciscoaci.util.CiscoACILogger;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.snmp.SnmpInterface;
import com.talrazo.probe.network.snmp.SnmpLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPoll;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDeviceStatusCheck implements Runnable {
	/**
	 * Stays -1, since the class only reads it when passing it to makeZipFile.
	 */
	private long startTime = -1;
	/**
	 * Reset to an empty set by resetDownDevices and set to null by the constructor.
	 */
	public static Set<String> downDevicesSet = new HashSet<String>();
	private static String currentStatusString = "";
	/**
	 * Server-reported status code by IP. Codes 1, 2 and 3 count as up and 0 as down, and 5, 7, 9
	 * and 10 are skipped. Workers overwrite an entry with 1 or 0 on a detected change, so the next
	 * cycle compares against the new state.
	 */
	private static HashMap<String, Integer> ipAddressToCurrentStatusMap = null;
	/**
	 * Monitor id by IP, filled together with the status map; it supplies the key under which each
	 * change is batched.
	 */
	private static HashMap<String, Long> ipAddressToMonitorIdMap = null;
	/**
	 * Pending batch of changes keyed by monitor id. It is flushed to a file by the size limit, by
	 * the ten-second watcher, or when a worker finishes. Methods that flush it swap in a new map
	 * instead of clearing it.
	 */
	private static ConcurrentHashMap<Long, JSONObject> statusChangeDevicesMap = new ConcurrentHashMap<Long, JSONObject>();
	/**
	 * Status files are written here with the prefix network_device_status_check_ followed by the
	 * collection time; createZipFile and shutdown both find them by that name.
	 */
	private static String reportFolder = NetworkConstants.NETWORK_REPORT_FOLDER+File.separator+"statusCheck";
	/**
	 * Rebuilt on every run by getDeviceNameQueue and split by each device's last ping result.
	 */
	private ConcurrentLinkedQueue<NetworkAsmDeviceConfig> upDeviceList;
	private ConcurrentLinkedQueue<NetworkAsmDeviceConfig> downDeviceList;
	/**
	 * Shared work queues that StatusCheck workers drain concurrently. run() refills a queue only
	 * after it is empty, so a cycle still in progress is not given duplicate devices.
	 */
	private static ConcurrentLinkedQueue<NetworkAsmDeviceConfig> upDeviceStatusCheckQueue = new ConcurrentLinkedQueue();
	private static ConcurrentLinkedQueue<NetworkAsmDeviceConfig> downDeviceStatusCheckQueue = new ConcurrentLinkedQueue();
	/**
	 * Last ping result per device-config key. It defaults to true for a device seen for the first
	 * time, so new devices start in the up list and get the one-packet ping.
	 */
	private ConcurrentHashMap<String, Boolean> devicePrevStatus = new ConcurrentHashMap<>();
	/**
	 * Interface data and ping response held for devices whose SNMP poll partly failed; they wait
	 * here until pollForRetryInterfaces fills the gaps and reports them together.
	 */
	public ConcurrentHashMap<String, HashMap<Integer, SnmpInterface>> interfaceDataToHold = new ConcurrentHashMap<>();
	public ConcurrentHashMap<String, JSONObject> responseDataToHold = new ConcurrentHashMap<>();
	/**
	 * Pollers whose collection failed; each worker retries at most one of them after draining its
	 * device queue.
	 */
	public ConcurrentLinkedQueue<InterfaceStatusPoll> networkDevicesToRetry = new ConcurrentLinkedQueue<>();
	/**
	 * Device IPs awaiting a failed-interface poll; while it is non-empty, no new round starts.
	 */
	public ConcurrentLinkedQueue<String> failedInterfacePollQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Interfaces recovered by failedInterfacePoll; they are merged by index into the next
	 * comparison for that device and then dropped.
	 */
	public ConcurrentHashMap<String, List<SnmpInterface>> retrySucceededInterfaceDataMap = new ConcurrentHashMap<String, List<SnmpInterface>>();
	/**
	 * Minimum gap in milliseconds (two minutes) between the starts of failed-interface polling
	 * rounds.
	 */
	public Long failedInterfacePollCooldownTime = 120000L;
	public int failedInterfacePollThreadCount = 3;
	private static Long failedInterfacePollStartTime = -1L;

	/**
	 * Devices on continuous polling are skipped. Copying the keys first lets the loop run over a
	 * fixed snapshot of the config map.
	 */
	private void getDeviceNameQueue(){
		upDeviceList = new ConcurrentLinkedQueue<>();
		downDeviceList = new ConcurrentLinkedQueue<>();
		List<String> queueElement = new ArrayList<String>(NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().keySet());
		for(String s : queueElement){
			NetworkAsmDeviceConfig config = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(s);
			if (config.isContinuousPolling()) continue;
			// putIfAbsent keeps any result from an earlier cycle and only seeds new devices as up.
			devicePrevStatus.putIfAbsent(s,true);
			if(devicePrevStatus.get(s)){
				upDeviceList.add(config);
			}
			else{
				downDeviceList.add(config);
			}
		}
	}
	/**
	 * Only the upload scheduler is kept if it already exists; the ping scheduler is recreated each
	 * time, sized as devices divided by pings per thread. For example, 250 devices at 100 per
	 * thread give 2 threads.
	 */
	public NetworkDeviceStatusCheck() {
		try {
			if (NetworkObjectHolder.deviceStatusCheckUploadScheduler == null) {
				NetworkObjectHolder.deviceStatusCheckUploadScheduler = new ScheduleManager(3);
			}

			int totalDevicesCount = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().keySet().size();
			NetworkObjectHolder.deviceStatusCheckScheduler = new ScheduleManager(totalDevicesCount / NetworkObjectHolder.networkDevicePingPerThread);
			// Every 10 seconds addWatcher flushes pending changes into a zip, and the Normal
			// uploader runs on the same period. Failed uploads are retried every 40 seconds after
			// a one-minute delay.
			NetworkObjectHolder.deviceStatusCheckUploadScheduler.scheduleTask((Runnable) this::addWatcher, 0, 10000);
			NetworkObjectHolder.deviceStatusCheckUploadScheduler.scheduleTask(new NetworkDeviceStatusCheckUploader(FileUploaderConfig.FileType.Normal), 0, 10000); // Uploading for every 10 seconds
			NetworkObjectHolder.deviceStatusCheckUploadScheduler.scheduleTask(new NetworkDeviceStatusCheckUploader(FileUploaderConfig.FileType.Failed), 60000, 40000); // initial delay of one minute

			// Clearing the status maps makes the first run() reload current status from the server
			// through resetDownDevices.
			ipAddressToCurrentStatusMap = null;
			ipAddressToMonitorIdMap = null;
			downDevicesSet = null;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured in initailzing Network Device Status Check");
			e.printStackTrace();
		}
	}

	/**
	 * Fetches current device status by calling the service's run() on this thread, then parses the
	 * returned JSON into the IP maps.
	 */
	private static void resetDownDevices() {
		downDevicesSet = new HashSet<String>();
		NetworkDeviceStatusCheckService networkDSCservice = new NetworkDeviceStatusCheckService();
		networkDSCservice.run();
		currentStatusString = networkDSCservice.getDeviceCurrentStatus();
		processCurrentStatusString();
	}

	/**
	 * Adds one change to the pending batch, or hands the caller a full batch to write. Below the
	 * per-file limit, the change is stored and an empty map is returned, which callers read as
	 * nothing to write. At the limit, the pending map is replaced with an empty one and the caller
	 * gets the old contents plus this change. For example, a limit of 100 with 100 pending returns
	 * 101 entries. An exception also yields an empty map.
	 */
	private synchronized ConcurrentHashMap<Long, JSONObject> addStatusChangeDevices(Long monitorId,
			JSONObject deviceStatus) {
		ConcurrentHashMap<Long, JSONObject> returnMap = new ConcurrentHashMap<Long, JSONObject>(statusChangeDevicesMap);
		try {
			if (statusChangeDevicesMap.size() >= NetworkObjectHolder.statusChangeDevicesPerFile) {
				statusChangeDevicesMap = new ConcurrentHashMap<Long, JSONObject>(); // To empty the current map, if
																					// number of elements equal to limit
																					// in it
				returnMap.put(monitorId, deviceStatus); // Add the current id and status to return map and return it.
				return returnMap;
			}
			statusChangeDevicesMap.put(monitorId, deviceStatus);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured at addStatusChangeDevices");
			e.printStackTrace();
		}
		return new ConcurrentHashMap<Long, JSONObject>();
	}

	/**
	 * Writes the whole pending batch to a file named with the server-offset collection time, zips
	 * the files matching that time and starts a new batch; it does nothing when the batch is
	 * empty.
	 */
	private synchronized void createZipFileForSingleChange() {
		if (statusChangeDevicesMap.size() > 0) {
			Long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
			// Collected Status data will hold only the required data for zip file
			NetUtils.writeCollectedData(reportFolder + "/network_device_status_check_" + collectionTime, new JSONObject(statusChangeDevicesMap).toString());
			createZipFile(statusChangeDevicesMap, collectionTime);
			statusChangeDevicesMap = new ConcurrentHashMap<Long, JSONObject>();
		}
	}

	/**
	 * Same flush as createZipFileForSingleChange, after a one-second pause. Each worker calls it
	 * from its finally block, so a worker that ends with pending changes writes them without
	 * waiting for the watcher.
	 */
	private synchronized void writeRemainingContentsToFile() {
		try {
			if (statusChangeDevicesMap.size() > 0) {
				Thread.sleep(1 * 1000);
				Long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
				NetUtils.writeCollectedData(reportFolder + "/network_device_status_check_" + collectionTime, new JSONObject(statusChangeDevicesMap).toString());
				createZipFile(statusChangeDevicesMap, collectionTime);
				statusChangeDevicesMap = new ConcurrentHashMap<Long, JSONObject>();
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured at writeRemainingContentsTofile");
			e.printStackTrace();
		}

	}
	/**
	 * Zips the files in the report folder matched by the collection time string, so the data must
	 * already be written to a file with that time.
	 */
	private boolean createZipFile(ConcurrentHashMap<Long, JSONObject> statusChangeDevicesMap, Long collectionTime) {
		ArrayList<String> fileNames = NetUtils.filterFile(reportFolder, collectionTime + "", true);
		return FileUploaderConfig.NETWORK_DEVICE_STATUS_CHECK.makeZipFile(fileNames, collectionTime, startTime, "NETWORK", "[NetworkDeviceStatusCheck]");
	}
	
	/**
	 * Rebuilds both IP maps from the JSON array in currentStatusString; each element needs
	 * ipAddress, status and monitorid. A malformed element stops parsing and leaves the entries
	 * read so far. An unparsable string leaves both maps empty, so the next run() fetches again.
	 */
	private static void processCurrentStatusString() {
		try {
			ipAddressToCurrentStatusMap = new HashMap<String, Integer>();
			ipAddressToMonitorIdMap = new HashMap<>();
			JSONArray currentStatsArray = new JSONArray(currentStatusString);
			for (int i = 0; i < currentStatsArray.length(); i++) {
				JSONObject currentStatsObj = currentStatsArray.getJSONObject(i);
				String ipAddress = currentStatsObj.getString("ipAddress");
				int status = currentStatsObj.getInt("status");
				Long monId = currentStatsObj.getLong("monitorid");
				ipAddressToCurrentStatusMap.put(ipAddress, status);
				ipAddressToMonitorIdMap.put(ipAddress, monId);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception occured at process CurrentStatusString");
			e.printStackTrace();
		}
	}
	/**
	 * Appends a recovered interface to the device's list, creating the list on first use; the
	 * recursive call then takes the add branch.
	 */
	public void updateRetrySucceededInterfaceDataMap(String ipAddress, SnmpInterface snmpInterface) {
		if (retrySucceededInterfaceDataMap.containsKey(ipAddress)) {
			retrySucceededInterfaceDataMap.get(ipAddress).add(snmpInterface);
		} else {
			retrySucceededInterfaceDataMap.put(ipAddress, new ArrayList<SnmpInterface>());
			updateRetrySucceededInterfaceDataMap(ipAddress, snmpInterface);
		}
	}
	/**
	 * Scheduled every ten seconds by the constructor; flushes whatever changes have built up since
	 * the last tick.
	 */
	private void addWatcher() {
		if (!statusChangeDevicesMap.isEmpty()) {
			EUMLog.log("NETWORK", "[ " + statusChangeDevicesMap.size() + " ] File changes in last 10 seconds");
			createZipFileForSingleChange();
		} else {
			EUMLog.log("NETWORK", "No File changes in last 10 seconds " + new Date(System.currentTimeMillis()));
		}
	}
	
	/**
	 * Stops in an order that lets pending data leave. The ping schedulers stop first, so no new
	 * changes arrive. The batch is then flushed, followed by a ten-second wait. The method then
	 * checks every minute until no status-check files remain in the report folder. Only then does
	 * it stop the upload scheduler that sends them, and interface-poll static data is cleared
	 * last.
	 */
	public void stopNetworkDeviceStatusCheckThreads() {
		try {
			EUMLog.log("NETWORK", "Shutting threads used in NetworkDeviceStatusCheck");
			if (NetworkObjectHolder.deviceStatusCheckScheduler != null) {
				EUMLog.log("NETWORK", "Shutting Up_Device Status Check Scheduler");
				NetworkObjectHolder.deviceStatusCheckScheduler.shutDownAllThreads();
				NetworkObjectHolder.deviceStatusCheckScheduler = null;
			}
			if (NetworkObjectHolder.downDeviceStatusCheckScheduler != null) {
				EUMLog.log("NETWORK", "Shutting Down_Device Status Check Scheduler");
				NetworkObjectHolder.downDeviceStatusCheckScheduler.shutDownAllThreads();
				NetworkObjectHolder.downDeviceStatusCheckScheduler = null;
			}
			if (!statusChangeDevicesMap.isEmpty()) {
				createZipFileForSingleChange();
				Thread.sleep(10000);
			}
			while (NetUtils.filterFile(NetworkConstants.NETWORK_REPORT_FOLDER + File.separator + "statusCheck", "network_device_status_check_", true).size() > 0) {
				EUMLog.log("NETWORK", "Status Check Files are yet to upload waiting for completion");
				Thread.sleep(60000);
			}
			if (NetworkObjectHolder.deviceStatusCheckUploadScheduler != null) {
				EUMLog.log("NETWORK", "Shutting Device Status Check Upload Scheduler");
				NetworkObjectHolder.deviceStatusCheckUploadScheduler.shutDownAllThreads();
				NetworkObjectHolder.deviceStatusCheckUploadScheduler = null;
			}
			InterfaceStatusPollUtil.clearStaticData();
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured while stopping NetworkDeviceStatusCheck threads" + e);
		}
	}
	
	/**
	 * A device's ping result in this cycle decides which list getDeviceNameQueue puts it in next
	 * cycle.
	 */
	@Override
	public void run() {
		try {
			// When no full sync is running, the checker shuts itself down instead of pinging.
			if(NetworkObjectHolder.getIsFullSyncRunning() == false){
				stopNetworkDeviceStatusCheckThreads();
				return;
			}
			getDeviceNameQueue();
			if(upDeviceList.isEmpty() && downDeviceList.isEmpty()){
				return;
			}
			/**
			 * rebuilding the status map from the server data when it is missing or empty.
			 */
			if(ipAddressToCurrentStatusMap == null || ipAddressToCurrentStatusMap.isEmpty()){
				resetDownDevices();
			}

			// Waits in five-second steps only while both the up queue and the retry queue still
			// hold work. After six waits (30 seconds) this cycle is skipped.
			int waitCount = 0;
			while(waitCount < 6 && (!upDeviceStatusCheckQueue.isEmpty() && !networkDevicesToRetry.isEmpty())){
				Thread.sleep(5000);
				waitCount++;
			}
			if(waitCount == 6){
				EUMLog.log("NETWORK","StatusCheck is taking more than 30 seconds to complete");
				return ;
			}
			
			// Only an empty queue is refilled, so devices aren't queued twice while earlier
			// workers still run. The thread count is devices divided by pings per thread, with a
			// floor of one: 250 up devices at 100 per thread give 2 workers, and 40 give 1.
			if(upDeviceStatusCheckQueue.isEmpty() && !upDeviceList.isEmpty()){
				upDeviceStatusCheckQueue = new ConcurrentLinkedQueue<>(upDeviceList);
				int noOfUpThreads = upDeviceList.size() / NetworkObjectHolder.networkDevicePingPerThread;
				if(!upDeviceList.isEmpty() && noOfUpThreads == 0){
					noOfUpThreads++;
				}
				// An existing scheduler is reused; a new one is created only after shutdown has
				// set it to null.
				if(NetworkObjectHolder.deviceStatusCheckScheduler == null){
					NetworkObjectHolder.deviceStatusCheckScheduler = new ScheduleManager(noOfUpThreads);
				}
				// All workers share one queue and pull devices from it until it is empty.
				for(int i=0; i<noOfUpThreads; i++){
					NetworkObjectHolder.deviceStatusCheckScheduler.scheduleTask(new StatusCheck(upDeviceStatusCheckQueue), 0, 0);
				}
			}
			// Down devices use a separate queue and scheduler sized the same way, so their
			// four-packet pings run apart from the up devices.
			if(downDeviceStatusCheckQueue.isEmpty() && !downDeviceList.isEmpty()){
				downDeviceStatusCheckQueue = new ConcurrentLinkedQueue<>(downDeviceList);
				int noOfDownThreads = downDeviceList.size() / NetworkObjectHolder.networkDevicePingPerThread;
				if(!downDeviceList.isEmpty() && noOfDownThreads == 0){
					noOfDownThreads++;
				}
				if(NetworkObjectHolder.downDeviceStatusCheckScheduler == null){
					NetworkObjectHolder.downDeviceStatusCheckScheduler = new ScheduleManager(noOfDownThreads);
				}
				for(int i=0; i<noOfDownThreads; i++){
					NetworkObjectHolder.downDeviceStatusCheckScheduler.scheduleTask(new StatusCheck(downDeviceStatusCheckQueue), 0, 0);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception occured in NetworkDeviceStatusCheck run");
			e.printStackTrace();
		}
	}
	
	/**
	 * Worker that drains a shared device queue, pinging each device, collecting interface status
	 * for reachable ones and batching status changes. It also starts failed-interface polling and
	 * retries one failed poller per run.
	 */
	private class StatusCheck implements Runnable{
		private int threadId = -1;
		ConcurrentLinkedQueue<NetworkAsmDeviceConfig> deviceQueue;
		
		public StatusCheck(ConcurrentLinkedQueue<NetworkAsmDeviceConfig> queue) {
			deviceQueue = queue;
		}
		
		@Override
		public void run() {
			try {
				// Failed-interface polling comes first, and its errors are only logged, so the
				// device loop still runs.
				if(!InterfaceStatusPollUtil.getFailedInterfacesIndexByDeviceIp().isEmpty()){
					statusPollForFailedInterfaces();
				}
			}catch(Exception e){
				EUMLog.log("NETWORK", "Exception Occured in StatusCheck run while checking for failed interfaces");
			}
			try {
				while(!deviceQueue.isEmpty()){
					NetworkAsmDeviceConfig deviceConfig = deviceQueue.remove();
					String deviceName = deviceConfig.getDeviceName();
					String ipaddress = deviceConfig.getDeviceIp();
					// IPs missing from the server map default to 5, which the loop treats as
					// ignorable, so unknown devices are pinged but never reported.
					int previousStatus = ipAddressToCurrentStatusMap.getOrDefault(ipaddress, 5);
					// The device name is the ping target. A previously up device that fails the
					// one-packet ping is pinged again with four packets, so a single lost packet
					// doesn't report it down.
					JSONObject response = executePing(deviceName, previousStatus, devicePrevStatus.get(deviceName),"");
					if(devicePrevStatus.getOrDefault(deviceName,false) && !response.optBoolean("pingStatus")){
						response = executePing(deviceName, previousStatus, true, "4");
					}
					// A ping that threw has no pingStatus; the device is skipped and its previous
					// result is left unchanged.
					if(!response.has("pingStatus")){
						continue;
					}
					// Recorded before any status filtering, so even ignored devices move between
					// the up and down lists next cycle.
					devicePrevStatus.put(deviceName,response.getBoolean("pingStatus"));
					if (previousStatus == 1 || previousStatus == 2 || previousStatus == 3) {
						if (response.getBoolean("pingStatus")) {
							// Interface status is collected only for devices the server sees as up
							// that answered now. While a device has an outstanding failed poll,
							// the data and response are held for the retry to finish instead of
							// being compared now.
							HashMap<Integer, SnmpInterface> currentStatusData = collectStatusData(deviceConfig);
							if(currentStatusData!=null) {
								if(!InterfaceStatusPollUtil.deviceIpVsPollFailedMap.getOrDefault(ipaddress,false)) {
									checkAndUpdateChangedInterfaces(ipaddress,currentStatusData,response);
								}else {
									interfaceDataToHold.put(ipaddress, currentStatusData);
									responseDataToHold.put(ipaddress, response);
								}
							}
						}
					}
					// Codes 7, 5, 9 and 10 end processing here, after any interface check above.
					if (previousStatus == 7
							|| previousStatus == 5
							|| previousStatus == 9
							|| previousStatus == 10) {
						EUMLog.log("NETWORK", "previous status is Maintenance || suspended || discovery which can be ignored");
						continue;
					}
					// && binds tighter than ||, so this reads as (server up and ping failed) or
					// (server down and ping succeeded). For example, status 2 with a failed ping
					// reports DOWN, and status 0 with a reply reports UP.
					if((previousStatus == 1 ||
						previousStatus == 2 ||
						previousStatus == 3 ) && 
					   !response.getBoolean("pingStatus") ||
						previousStatus == 0 && response.getBoolean("pingStatus")
						) {
						EUMLog.log("NETWORK","change the status in the currentstatusMap for device ::" + deviceName+" to  status :: "+ ( response.getBoolean("pingStatus")?"UP":"DOWN"));
						if(response.getBoolean("pingStatus")) {
							// Updating the local map keeps the same transition from being reported
							// again next cycle.
							ipAddressToCurrentStatusMap.put(ipaddress, 1);
						}else if(!response.getBoolean("pingStatus")) {
							ipAddressToCurrentStatusMap.put(ipaddress, 0);
						}
						EUMLog.log("NETWORK","Status Change Detected previous status is up and monitor is down for device  :: " + deviceName);
						// Status Change
						ConcurrentHashMap<Long, JSONObject> fileContents = addStatusChangeDevices(ipAddressToMonitorIdMap.get(ipaddress),response);
						if(!fileContents.isEmpty()) {
							Long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
							NetUtils.writeCollectedData(reportFolder + "/network_device_status_check_" + collectionTime, new JSONObject(fileContents).toString());
							createZipFile(fileContents, collectionTime);
						}
					}
				}
				// Only one failed poller is retried per worker run, so a long retry queue takes
				// several runs to clear.
				if(!networkDevicesToRetry.isEmpty() ){
					InterfaceStatusPoll statusPoll = networkDevicesToRetry.poll();
					pollForRetryInterfaces(statusPoll);
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK", "Exception Occured in StatuckCheck run");
				e.printStackTrace();
			}finally {
				try {
					// After a two-second pause, any pending changes are written, even when the
					// loop above ended in an exception.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				if( statusChangeDevicesMap.size() > 0){
					writeRemainingContentsToFile();
				}
			}
		}
		
		/**
		 * Previously-up devices get 1 packet and others get 4, unless a non-empty packetCount
		 * overrides both. Statuses 5, 9 and 10 are passed on as -1. On an exception the result has
		 * no pingStatus, and the caller skips that device for this cycle.
		 */
		private JSONObject executePing(String ipAddress, int previousStatus, boolean isPrevUp, String packetCount){
			JSONObject result = new JSONObject();
			try {
				// Settings for PingDataCollector: the target goes in both mid and a, the location
				// is fixed at 1, t is the configured timeout, and IPv6 is off.
				Hashtable config = new Hashtable();
				config.put("mid", ipAddress);
				config.put("locid", "1");
				config.put("a", ipAddress);
				if (isPrevUp) {
					config.put("pc", "1");
				}else {
					config.put("pc", "4");
				}
				if(!packetCount.isEmpty()){
					config.put("pc",packetCount);
				}
				config.put("t", NetworkObjectHolder.s247PingTimeout);
				config.put("use_ipv6", Boolean.FALSE);
				if (previousStatus == 5 || previousStatus == 9 || previousStatus == 10){
					config.put("previous_status", -1);
				}else{
					config.put("previous_status", previousStatus);
				}
				PingDataCollector dc = new PingDataCollector();
				dc.startDatacollection(config);
				String responseTime = dc.getAvgRTT();
				String packetLoss = dc.getPacketLoss();
				// Only a packet loss of exactly "100" counts as down; any reply marks the device
				// up.
				boolean pingStatus = packetLoss.equals("100") ? false : true;
				result.put("pingStatus", pingStatus);
				result.put("packetLoss", packetLoss);
				result.put("responseTime", responseTime.trim());
				CiscoACILogger.DCLog("Ping IP result - " + ipAddress + " - " + result);
			} catch (Exception ex) {
				EUMLog.log("NETWORK", "Exception Occured in executePing");
				ex.printStackTrace();
			}
			return result;
		}

		/**
		 * Returns the polled interfaces by index, or null when the config is missing, the device
		 * has no credentials or collection throws. A poll that partly failed still returns its
		 * data and queues the poller for a retry.
		 */
		private HashMap<Integer, SnmpInterface> collectStatusData(NetworkAsmDeviceConfig deviceConfig){
			try {
				if (deviceConfig == null){
					EUMLog.log("NETWORK","deviceConfig is null in NetworkDeviceStatusCheck for collectStatusData");
					return null;
				}
				InterfaceStatusPoll statusFetcher = new InterfaceStatusPoll(deviceConfig);
				if (statusFetcher.hasCredData) {
					HashMap<Integer, SnmpInterface> statusData = statusFetcher.collectStatusData();
					if( statusFetcher.hasPollFailed  ) {
						networkDevicesToRetry.add(statusFetcher);
					}
					return statusData;
				} else {
					EUMLog.log("NETWORK","credential data is null for device ::" + deviceConfig.getDeviceName());
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK","Exception Occured in NetworkDeviceStatusCheck during the status data collection "+e);
			}
			return null;
		}
		
		/**
		 * Merges recovered interfaces into the fresh data and compares the result with the stored
		 * previous data. When the comparison returns a result, the interfaces are added to the
		 * response and batched. A null response comes from the retry path and is replaced by the
		 * held response.
		 */
		public void checkAndUpdateChangedInterfaces(String ipaddress,HashMap<Integer, SnmpInterface> statusData,JSONObject response) {
			try {
				if(response==null){
					response = responseDataToHold.getOrDefault(ipaddress,new JSONObject());
				}
				if(retrySucceededInterfaceDataMap.containsKey(ipaddress)){
					for(SnmpInterface snmpInterface : retrySucceededInterfaceDataMap.get(ipaddress)){
						if(snmpInterface != null) {
							// Recovered interfaces overwrite entries with the same index, and the
							// list is dropped so each one is merged only once.
							statusData.put(snmpInterface.getIndex(), snmpInterface);
						}
					}
					retrySucceededInterfaceDataMap.remove(ipaddress);
				}
				HashMap<Integer, SnmpInterface> changeInterfaceStatusData = InterfaceStatusPollUtil.compareInterfaceStatusChange(ipaddress, statusData,
								NetworkObjectHolder.sendOnlyChangedInterfaceStatusPollData);
				if (changeInterfaceStatusData != null) {
					// When only changes are to be sent, the comparison result is used; otherwise
					// the full current data is sent.
					changeInterfaceStatusData = NetworkObjectHolder.sendOnlyChangedInterfaceStatusPollData?changeInterfaceStatusData:statusData;
					// append stores the interface JSON under interfaceWithStatusChange as an
					// element of a JSON array.
					response.append("interfaceWithStatusChange",InterfaceStatusPollUtil.getJsonForInterfaceStatusMap(changeInterfaceStatusData));
					ConcurrentHashMap<Long, JSONObject> fileContents = addStatusChangeDevices(ipAddressToMonitorIdMap.get(ipaddress),response);
					if(!fileContents.isEmpty()) {
						Long collectionTime = NetworkObjectHolder.getServerOffsetCTime();
						NetUtils.writeCollectedData(reportFolder + "/network_device_status_check_" + collectionTime, new JSONObject(fileContents).toString());
						createZipFile(fileContents, collectionTime);						
					}
					EUMLog.log("NETWORK","replacing previous status data with current status data for ipAddress : " +ipaddress + " due to change in interface status .");
					// Stored as the new baseline only after a reported change, so data from a
					// cycle with no change is not saved.
					InterfaceStatusPollUtil.updatePreviousDataMap(ipaddress,statusData);
				}
			}catch(Exception e) {
				EUMLog.log("NETWORK","Exception Occured in checkAndUpdateChangedInterfaces during checking for changes "+e);
			}
		}
		/**
		 * Merges a retried interface into the held data by index, creating the device's map on
		 * first use.
		 */
		public void updateInterfaceDataToHold(String ipAddress, SnmpInterface snmpInterface){
			if (interfaceDataToHold.containsKey(ipAddress)) {
				interfaceDataToHold.get(ipAddress).put(snmpInterface.getIndex(), snmpInterface);
			} else {
				interfaceDataToHold.put(ipAddress, new HashMap<Integer, SnmpInterface>());
				updateInterfaceDataToHold(ipAddress, snmpInterface);
			}
		}
		/**
		 * Retries each failed index with a single SNMP get and records the indexes still failing.
		 * If anything is held for the device, it then compares that data with the held response
		 * and releases the held data.
		 */
		public void pollForRetryInterfaces(InterfaceStatusPoll statusPoll){
			String ipAddress = statusPoll.getIpAddress();
			try {
				if (!statusPoll.interfaceIndexToRetry.isEmpty() && statusPoll.hasPollFailed) {
					for (int index : statusPoll.interfaceIndexToRetry) {
						SnmpInterface snmpInterface = statusPoll.snmpGetPollForIndex(index);
						if(snmpInterface != null) {
							updateInterfaceDataToHold(ipAddress,snmpInterface);
						}
					}
					InterfaceStatusPollUtil.setFailedInterfacesIndex(ipAddress,statusPoll.failedInterfaceIndexes);
					if (!interfaceDataToHold.getOrDefault(ipAddress, new HashMap<Integer,SnmpInterface>()).isEmpty()) {
						checkAndUpdateChangedInterfaces(ipAddress, interfaceDataToHold.get(ipAddress), null);
						interfaceDataToHold.remove(ipAddress);
					}
				}
			}catch(Exception e) {
				EUMLog.log("NETWORK","Exception Occured in pollForRetryInterfaces during retry for ipAddress:"+ipAddress+" "+e);
			}
		}
		
		/**
		 * A round starts only when the previous round's queue is empty and the cooldown has passed
		 * since that round began. The start time is initially -1, so the first call runs. With the
		 * 120000 ms cooldown, a call 90 seconds after a start is skipped and one at 130 seconds
		 * runs. The IPs are copied into a new queue that three tasks drain together.
		 */
		public void statusPollForFailedInterfaces(){
			if(failedInterfacePollQueue.isEmpty() && ((System.currentTimeMillis()-failedInterfacePollStartTime) > failedInterfacePollCooldownTime)){
				failedInterfacePollStartTime = System.currentTimeMillis();
				// adding entire failedInterfacesIndexByDeviceIp map keys to failedInterfacePollQueue
				// creating new queue to avoid modification of failedInterfacePollQueue if failedInterfacesIndexByDeviceIp map is changed.
				failedInterfacePollQueue = new ConcurrentLinkedQueue<String>(InterfaceStatusPollUtil.getFailedInterfacesIndexByDeviceIp().keySet());
				if(NetworkObjectHolder.failedInterfaceStatusCheckScheduler == null){
					NetworkObjectHolder.failedInterfaceStatusCheckScheduler = new ScheduleManager(failedInterfacePollThreadCount);
				}
				try{
					for(int i=0;i<failedInterfacePollThreadCount;i++){
						NetworkObjectHolder.failedInterfaceStatusCheckScheduler.scheduleTask((Runnable) () -> failedInterfacePoll(failedInterfacePollQueue), 0, 0);
					}
				}catch(Exception e){
					EUMLog.log("NETWORK", "Exception Occured in scheduling failedInterfacePoll threads " + e);
				}
			}
		}
		
		/**
		 * Takes queued IPs until the queue is empty, using poll() so that a null left by a race
		 * with other threads is skipped. For each device with failed indexes, a fresh poller
		 * re-reads each index. A success is stored for the next comparison and its index is
		 * removed. The device entry is dropped once no index remains.
		 */
		public void failedInterfacePoll(ConcurrentLinkedQueue<String> deviceIpQueue){
			SnmpLogger.log("[NetworkDeviceStatusCheck] failedInterfacePoll method called with deviceIpQueue : " + deviceIpQueue.toString());
			while(!deviceIpQueue.isEmpty()){
				String ipAddr = deviceIpQueue.poll();
				if( ipAddr != null && !ipAddr.isEmpty() ){
					NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmIpConfigMap().get(ipAddr);
					if(deviceConfig != null && !InterfaceStatusPollUtil.getFailedInterfacesIndex(ipAddr).isEmpty()){
						InterfaceStatusPoll statusPoll = new InterfaceStatusPoll(deviceConfig);
						try {
							if (statusPoll.hasCredData && (!statusPoll.failedInterfaceIndexes.isEmpty())) {
								for(int index : statusPoll.failedInterfaceIndexes){
									SnmpInterface snmpInterface = statusPoll.snmpGetPollForIndex(index);
									// if snmpInterface is not null , then the status poll for the specific failed interface is successful .. (with snmpQuery)
									if(snmpInterface != null){
										updateRetrySucceededInterfaceDataMap(deviceConfig.getDeviceIp(), snmpInterface);
										// Boxing makes remove match the value; with a plain int, a
										// List would remove by position.
										InterfaceStatusPollUtil.getFailedInterfacesIndex(ipAddr).remove(Integer.valueOf(index));
										if(InterfaceStatusPollUtil.getFailedInterfacesIndex(ipAddr).isEmpty()){
											InterfaceStatusPollUtil.getFailedInterfacesIndexByDeviceIp().remove(ipAddr);
										}
									}
								}
								SnmpLogger.log("[NetworkDeviceStatusCheck] failedInterfacePoll method called for device : " + deviceConfig.getDeviceName() + " with failed interfaces : " + statusPoll.failedInterfaceIndexes.toString());
							}
						}catch(Exception e){
							EUMLog.log("NETWORK","Exception Occured in failedInterfacePoll for device : " + deviceConfig.getDeviceName() + " " + e);
						}
					}
				}
			}
		}
	}
}
