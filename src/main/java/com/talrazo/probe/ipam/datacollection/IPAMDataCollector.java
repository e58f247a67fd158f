/*
 * Runs one IPAM collection cycle. It may first scan switches, then for each chosen subnet it
 * starts a scan through IPAMAPIClient, polls until the scan finishes and passes the work to
 * IPAMSubnetDataCollector. run checks isIpamEnabled, then calls scanSpmSwitches when no switch
 * scan is marked running and either none has ended yet or isTimeDifferenceValid returns false for
 * the last end time. It then calls doApiDataCollection when IPAMConstants.apiDC is set. The
 * switch-scan state lives in static fields shared by every instance, while isFirstDC belongs to
 * each instance.
 */
package com.talrazo.probe.ipam.datacollection;

import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.ipam.config.IPAMSubnetConfig;
import com.talrazo.probe.ipam.util.IPAMAPIClient;
import com.talrazo.probe.ipam.util.IPAMConstants;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPAMDataCollector implements Runnable {

	private final String logText = "[IPAM_Data_Collector] : ";
	
	private JSONArray finalDc = new JSONArray();
	
	private IPAMAPIClient client;
	
	private IPAMSubnetConfig subnetConfig;
	
	/**
	 * Stamped once per doApiDataCollection call and passed to every IPAMSubnetDataCollector, so
	 * all subnets in a cycle share it.
	 */
	private Long collectionTime;
	
	/**
	 * While true, every active subnet is collected regardless of its poll interval. The finally
	 * block in doApiDataCollection clears it after the first cycle.
	 */
	private boolean isFirstDC = true;
	
	public static Long spmScanSartTime = null;
	public static Long spmScanEndTime = null;
	
	/**
	 * Starts false, so the first run() attempts a switch scan. scanSpmSwitches sets it while
	 * scanning, and its finally block then clears the flag and stamps spmScanEndTime.
	 */
	public static Boolean spmScanInProgress = false;
	
	public IPAMDataCollector() {
		spmScanSartTime = System.currentTimeMillis();
		this.client = new IPAMAPIClient("[Ipam_DC_Api] : ", "IPAMDC");
	}
	
	/**
	 * With a fixed subnet, doApiDataCollection collects only that subnet and skips the
	 * poll-interval filter.
	 */
	public IPAMDataCollector(IPAMSubnetConfig subnetConfig) {
		this();
		this.subnetConfig = subnetConfig;
	}
	
	public void doApiDataCollection() {
		try {
			String subnetId;
			String snapShotId;
			String subnetName;
			int cidr;
			String scanResult;
			boolean scanCompleted = false;
			boolean skipWait = false; // skip wait when `Scan not started` error occurs
			Long scanStartTime;
			Long scanCompletedTime;
			this.collectionTime = System.currentTimeMillis();
			List<IPAMSubnetConfig> dcDevices = new ArrayList<>();
			if (this.subnetConfig != null) {
				dcDevices.add(subnetConfig);
			} else {
				// Counts hours since the start of the month. For example, day 3 at hour 5 gives
				// (3-1)*24+5 = 53.
				Calendar cal = Calendar.getInstance();
				int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				int hour = hourOfDay;
				if (dayOfMonth > 1) {
					hour = (dayOfMonth - 1) * 24 + hourOfDay;
				}
				int currentHour = hour;
				List<IPAMSubnetConfig> activeSubnets = IPAMModuleConfig.getActiveSubnetConfigList();
				dcDevices = activeSubnets.stream().filter(obj -> {
					// Integer division turns the interval into hours, with a minimum of 1. An
					// interval of 180 gives 3, so hour 53 is skipped because 53 % 3 = 2. Intervals
					// of 60 or less give 1, so those subnets are collected every hour.
					Integer pollInterval = Math.max(1, obj.getPollInterval()/60);
					if ((currentHour % pollInterval == 0) || isFirstDC) {
						return true;
					} else {
						return false;
					}
				}).collect(Collectors.toList());
			}
			IPAMLogger.dcLog(logText + "Starting DC for " + dcDevices.size() + " subnets.");
			IPAMLogger.dcLog(logText + dcDevices);
			for (IPAMSubnetConfig config : dcDevices) {
				try {
					subnetId = config.getSubnetId();
					snapShotId = config.getSnapshotId();
					String addrWithCidr = config.getSubnetAddrCidr();
					// Missing ids are resolved by looking up the subnet's CIDR string in the
					// name-to-id map fetched from the client.
					if (subnetId.isEmpty() || snapShotId.isEmpty()) {
						JSONObject nameIdMap = client.getNameIDMap();
						JSONObject prop = nameIdMap.optJSONObject(addrWithCidr);
						if (prop == null) {
							IPAMLogger.dcLog(logText + config + " not found in OPM. " + "So skipping this subnet.");
							continue;
						}
						subnetId = prop.getString("subnet_id");
						snapShotId = prop.getString("snapshot_id");
						// Storing the ids in this config object lets later cycles using the same
						// object skip the lookup.
						config.setSubnetId(subnetId);
						config.setSnapshotId(snapShotId);
					}
					subnetName = config.getSubnetName();
					IPAMLogger.dcLog(logText + "DC Subnet Config : " + "subnet - " + config);
					cidr = config.getCidr();
					Long initialWaitTime = 0L;
					Long interval = 0L;
					// Bigger prefixes mean smaller subnets and shorter waits. For cidr 16 to 17
					// both the initial wait and the poll interval stay at 0, so status is polled
					// with no pause.
					if (cidr >= 21) {
						initialWaitTime = 1 * 60 * 1000L; // 1 min
						interval = 30 * 1000L; // 30 sec
					} else if (cidr >= 18) {
						initialWaitTime = 2 * 60 * 1000L; // 2 mins
						interval = 1 * 60 * 1000L; // 1 min
					} else if (cidr >= 16) {
						initialWaitTime = 5 * 60 * 1000L; // 5 mins
						interval = 1 * 60 * 1000L; // 1 min
					}
					scanStartTime = System.currentTimeMillis();
					scanResult = client.scanSubnets(subnetId);
					if (scanResult.equals("Success")) {
						IPAMLogger.dcLog(
								"---------------------------------------------------------------------------------");
						scanCompleted = false;
						skipWait = false;
						Thread.sleep(initialWaitTime);
						// A status of 1 means done and -1 means the scan never started, which ends
						// the loop without collecting. Any other value keeps polling with no cap
						// on attempts.
						do {
							int scanStatus = client.getScanStatus(subnetId, scanStartTime);
							scanCompleted = (scanStatus == 1);
							skipWait = (scanStatus == -1);
							if (skipWait) {
								IPAMLogger.dcLog(logText + "Scan not started for subnet : " + config
										+ ". So skipping this subnet.");
								break;
							}
							if (!scanCompleted) {
								IPAMLogger.dcLog(logText + "Scan not completed yet for subnet : " + config
										+ ". So waiting for another " + interval / 1000 + " sec.");
								Thread.sleep(interval);
							} else {
								IPAMLogger.dcLog(
										"---------------------------------------------------------------------------------");
								// Collection runs inside the loop once the scan has completed, and
								// the loop then exits because scanCompleted is true.
								IPAMSubnetDataCollector subnetDC = new IPAMSubnetDataCollector(snapShotId, subnetName,
										scanStartTime, this.collectionTime);
								subnetDC.doDataCollection();
							}
						} while (!scanCompleted);
						scanCompletedTime = System.currentTimeMillis();
						// Splits the elapsed time into whole minutes and leftover milliseconds, so
						// 150000 ms prints as 2 min : 30000 ms.
						IPAMLogger.dcLog(logText + "Total Time taken to scan " + config + " : "
								+ (scanCompletedTime - scanStartTime) / (60 * 1000) + " min : "
								+ (scanCompletedTime - scanStartTime) % (60 * 1000) + " ms");
					} else {
						IPAMLogger.dcLog(logText + "Scan failed for subnet : " + config + " - " + scanResult);
					}
				} catch (Exception exTry) {
					IPAMLogger.dcLog(logText + "Exception in doApiDataCollection try block for subnet : " + config, exTry);
				}
			}
		} catch (Exception e) {
			IPAMLogger.dcLog(logText + "Exception in doApiDataCollection", e);
		}finally {
			// Runs even when the cycle throws, so only the first call of an instance ignores poll
			// intervals.
			this.isFirstDC = false;
		}
	}
	
	public void scanSpmSwitches() {
		try {
			if (spmScanInProgress) {
				return;
			}
			Map<String, JSONObject> spmSwitchIdDetailMap = client.getSPMIdDetailsMap();
			if (!spmSwitchIdDetailMap.isEmpty()) {
				spmScanInProgress = true;
				// Keys are parsed as integers. A non-numeric key throws NumberFormatException,
				// which is caught and logged below.
				List<Integer> configIdList = spmSwitchIdDetailMap.keySet().stream().map(Integer::valueOf).collect(Collectors.toList());
				int idx = 0;
				while (configIdList.size() > idx) { // to scan only 8 switches at a time.
					StringBuilder configIdSB = new StringBuilder();
					// Adds up to 8 ids per batch, and idx carries over so the next batch starts
					// where this one stopped.
					for(int i=0; i<8 && idx<configIdList.size(); i++, idx++) {
						configIdSB.append(configIdList.get(idx));
						if (idx<configIdList.size()-1) {
							configIdSB.append(",");
						}
					}
					String configIdsForScan = configIdSB.toString();
					// Taken before the scan request so the status check can compare against the
					// moment the scan started.
					Long switchScanStartedOn = System.currentTimeMillis();
					/* Do Switch Scan For Configured Ids */
					boolean scanStatus = client.scanSwitches(configIdsForScan);
					/* If Scan Started Successfully. Get Start Scan Status */
					if (scanStatus) {
						boolean scanCompleted = false;
						// After a 10 s wait, status is checked at most 5 times, 5 s apart. The
						// next batch starts whether or not this one finished.
						Thread.sleep(10000);
						int count = 1;
						do {
							scanCompleted = client.getSwitchScanStatus(configIdsForScan, switchScanStartedOn);
							if (!scanCompleted) {
								count++;
								Thread.sleep(5000);
							}
						} while (!scanCompleted && count < 6);
					} else {
						IPAMLogger.dcLog(logText + "Switch Scan Failed.");
					}
				}
			}
		} catch (Exception e) {
			IPAMLogger.dcLog(logText + "Exception in scanSpmSwitches : ", e);
		} finally {
			spmScanInProgress = false;
			spmScanEndTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void run() {
		try {
			if (!IPAMModuleConfig.isIpamEnabled()) {
				IPAMLogger.dcLog(logText + "IPAM disabled. So not performing DC.");
				return;
			}
			if(!spmScanInProgress && (spmScanEndTime == null || !NetworkObjectHolder.isTimeDifferenceValid(spmScanEndTime, 10*60))) {
				scanSpmSwitches();
			}
			if(IPAMConstants.apiDC) {
				doApiDataCollection();
			}
		}catch (Exception e) {
			IPAMLogger.dcLog(logText + "Exception in IPAMDataCollector",e);
		}
	}
}
