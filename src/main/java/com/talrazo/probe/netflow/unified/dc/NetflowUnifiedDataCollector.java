package com.talrazo.probe.netflow.unified.dc;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowDcConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowUnifiedDataCollector implements Runnable {

	private NetflowAPIClient				apiClient;

    private long							dcTime; // Aligned data collection time without poller offset

    private long							serverPollerOffset; // Server poller offset time

    private long							serverOffsetCTime; // Aligned data collection time with server poller offset

	private long							dcWindowStart; // Start of the raw fetch window (without poller offset)

	private long							dcWindowEnd;   // End of the raw fetch window (without poller offset)

	private Map<Integer, String>			ifIdVsS247Id; // Interface ID vs S247 Interface ID mapping

	private Map<Integer, String>			deviceIdVsS247Id; // Device ID vs S247 Device ID mapping

	private Map<String, JSONObject>			dcDataMap; // DC data map for the current run, key is S247 Device ID

	// Raw NFA chunks grouped per Site24x7 device and adjusted collection time. Several routers can
	// map onto the same Site24x7 device; chunks with the same collection time are merged here so
	// /deviceDc carries one entry per collection time. LinkedHashMap keeps insertion order.
	private Map<String, Map<Long, JSONObject>>	nfaByDeviceAndTime;

	// Latest raw flow time per router that reported flows in the current DC window. Used to prefer
	// a router with recent flow data when attributing a device's template details.
	private Map<Integer, Long>				latestFlowTimeRouter;

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		NetflowLogger.UnifiedDcLog("Unified Dc start time : " + new Date(startTime));
		try {
			doDataCollection();
		} catch (Throwable th) {
			NetflowLogger.UnifiedDcLog("Exception in  run", th);
		} finally {
			NetflowLogger.UnifiedDcLog("Unified Dc Completed");
			NetflowLogger.UnifiedDcLog("Time taken for DC : " + (System.currentTimeMillis() - startTime) + "ms");
			// Runs in finally, so the heartbeat is refreshed even when collection throws.
			NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowUnifiedDataCollectorEnabled", System.currentTimeMillis());
		}
	}

	private void doDataCollection() {
		try {
			serverPollerOffset = NetworkObjectHolder.getServerPollerOffset();
			dcTime = System.currentTimeMillis();
			// align the dc time to a 5 minute boundary
			long reduce = dcTime % 300000L;
			if (reduce > 60000L) {
				NetflowLogger.UnifiedDcLog("Error in thread scheduling. Restart dc threads");
				dcTime += (300000L - reduce);
			} else {
				dcTime -= reduce;
			}
			// Only file names, template details and no-flow rows use the offset time; the fetch
			// window below uses the unshifted dcTime.
			serverOffsetCTime = dcTime + serverPollerOffset;
			apiClient = new NetflowAPIClient();
			// Reset before collecting so the total counts only the FLOWCOUNT rows of this run.
			NetflowDcConstants.resetTotalFlowCount();
			collectDcData();
			if (dcDataMap == null || dcDataMap.isEmpty()) {
				NetflowLogger.UnifiedDcLog("Dc ignored as the dcDataMap is null or empty");
				return;
			}
			NetflowLogger.UnifiedDcLog("Dc completed devices count " + dcDataMap.size());
			dcDataMap.forEach((deviceS247Id, devJson) -> {
				String primaryIp = primaryIpForS247Id(deviceS247Id);
				// One file per device per run; the name is the Site24x7 id plus the offset run
				// time.
				String fileName = FileUploaderConfig.NETFLOW_UNIFIED_DC.getReportFolder() + File.separator + deviceS247Id + "_" + serverOffsetCTime;
				NetUtils.writeCollectedData(fileName, devJson.toString());
				NetflowLogger.UnifiedDcLog("Netflow Unified Dc data for device Ip : " + primaryIp + " dcTime : " + new Date(dcTime) + " written in file " + fileName);
				if (NetflowModuleConfig.isUnifiedDcDataLogsEnabled()) {
					NetflowLogger.UnifiedDcLog("Netflow Unified Dc data for device Ip : " + primaryIp + " dcTime : " + new Date(dcTime) + " data : " + devJson);
				}
				FileUploaderConfig.NETFLOW_UNIFIED_DC.makeZipFile(fileName, deviceS247Id, serverOffsetCTime, dcTime, "NETFLOW_UNIFIED_DC", "[NetflowUnifiedDataCollector]");
			});
		} catch (Exception e) {
			NetflowLogger.UnifiedDcLog("Exception in  doDataCollection", e);
		}
	}

	private void collectDcData() {
		try {
			dcDataMap = new LinkedHashMap<>();
			latestFlowTimeRouter = new HashMap<>();
			nfaByDeviceAndTime = new LinkedHashMap<>();
			ifIdVsS247Id = NetflowModuleConfig.getInterfaceIdvsS247IdMap();
			deviceIdVsS247Id = NetflowModuleConfig.getDeviceIdvsS247IdMap();
			if (deviceIdVsS247Id.isEmpty()) {
				NetflowLogger.UnifiedDcLog("Device list is empty. Ignoring Dc");
				return;
			}
			// The window runs from 5 minutes to 1 minute before dcTime, both ends inclusive. For
			// dcTime 600000 it is 300000..540000.
			dcWindowStart = dcTime - 300000L;
			dcWindowEnd   = dcTime - 60000L;
			JSONArray devicesDataArr = apiClient.getNFAUnifiedDcData(dcWindowStart, dcWindowEnd);
			// On a null response nothing is processed, addNoFlowData never runs, and no files are
			// written for any device.
			if (devicesDataArr != null) {
				if (NetflowModuleConfig.isUnifiedDcDataLogsEnabled()) {
					NetflowLogger.UnifiedDcLog("Netflow Unified Dc Api response : " + devicesDataArr);
				} else {
					NetflowLogger.UnifiedDcLog("Netflow Unified Dc Api response device Count : " + devicesDataArr.length());
				}
				processDevicesData(devicesDataArr);
			}
		} catch (Exception e) {
			NetflowLogger.UnifiedDcLog("Exception in collectDcData", e);
		}
	}

	private void processDevicesData(JSONArray devicesDataArr) {
		try {
			devicesDataArr.forEach(devicesDataObj -> {
				JSONObject devicesData = (JSONObject) devicesDataObj;
				devicesData.keys().forEachRemaining(routerIdStr -> {
					JSONObject deviceData = devicesData.getJSONObject(routerIdStr);
					// A non-numeric router key or a missing collectionTime throws out of this
					// loop. processDevicesData's catch then skips the remaining routers and all
					// three steps below.
					processDeviceData(deviceData, Integer.valueOf(routerIdStr));
				});
			});
			// Order matters. addNoFlowData looks for the deviceDc that materialiseAggregatedData
			// writes. addTemplateDetails must run last because addNoFlowData replaces a whole
			// dcDataMap entry.
			materialiseAggregatedData();
			addNoFlowData();
			addTemplateDetails();
		} catch (Exception e) {
			NetflowLogger.UnifiedDcLog("Exception in processDevicesData", e);
		}
	}

	private void processDeviceData(JSONObject deviceData, Integer routerId) {
		String deviceIp = NetflowModuleConfig.getDeviceIp(routerId);
		if (deviceIdVsS247Id == null || deviceIdVsS247Id.containsKey(routerId) == false) {
			NetflowLogger.UnifiedDcLog("Device skipped as its not present in Site24x7. deviceIp : " + deviceIp);
			return;
		}
		String deviceS247Id = deviceIdVsS247Id.get(routerId);
		// removing the dc timestamp from the data; it is used with the server poller offset as bucket key
		long collectionTime = Long.parseLong(deviceData.remove("collectionTime").toString());
		long adjustedTime = collectionTime + serverPollerOffset;
		// The device may have received no data for the complete time window then we handle it in addNoFlowData
		// The device may have received data from multiple routers hence the same JSONObject is reused
		JSONObject devJson = dcDataMap.computeIfAbsent(deviceS247Id, k -> new JSONObject());
		JSONObject dnsJson = null;
		if (NetflowModuleConfig.isResolveDns()) {
			dnsJson = devJson.optJSONObject("dnsMap");
			if (dnsJson == null) {
				dnsJson = new JSONObject();
				devJson.put("dnsMap", dnsJson);
			}
		}
		replaceIfIdToS247Id(deviceData, deviceIp, dnsJson, routerId);
		// merges the incoming chunk into the bucket of its collection time (several routers can map
		// onto the same site24x7 device entry). Done after replaceIfIdToS247Id dropped the data
		// of interfaces that are not present in Site24x7.
		Map<Long, JSONObject> timeBuckets = nfaByDeviceAndTime.computeIfAbsent(deviceS247Id, k -> new LinkedHashMap<>());
		JSONObject existingNfa = timeBuckets.get(adjustedTime);
		if (existingNfa == null) {
			timeBuckets.put(adjustedTime, deviceData);
		} else {
			mergeNfa(existingNfa, deviceData);
		}
	}

	private void replaceIfIdToS247Id(JSONObject deviceData, String deviceIp, JSONObject dnsJson, Integer routerId) {
		try {
			NetflowDcConstants.dcTableVsIfIdColumns.forEach((dcTable, ifIdColumns) -> {
				JSONArray metrics = deviceData.optJSONArray(dcTable);
				if (metrics == null) {
					return;
				}
				Iterator<Object> metricsItr = metrics.iterator();
				while (metricsItr.hasNext()) {
					Object metricObj = metricsItr.next();
					try {
						JSONObject metric = (JSONObject) metricObj;
						long rawCt = metric.getLong("collection_time");
						// receivedFlows and dns names are extracted from the raw json before the
						// timestamp is adjusted or the ifIds are replaced
						switch (dcTable) {
							case "FLOWCOUNT":
								// count only the flows inside the dc window
								double receivedFlows = Double.parseDouble(metric.optString("received_flows"));
								// The check uses the raw time before the offset is added. Rows
								// outside the window are still forwarded but are not counted and
								// do not mark the router as reporting.
								if (rawCt >= dcWindowStart && rawCt <= dcWindowEnd && receivedFlows > 0) {
									NetflowDcConstants.addToTotalFlowCount(receivedFlows);
									// Keeps the latest in-window flow time per router;
									// pickTemplateRouter and getFlowSourceIps read it.
									latestFlowTimeRouter.merge(routerId, rawCt, Math::max);
								}
								break;
							case "CONVERSATION":
								if (dnsJson == null) {
									break;
								}
								dnsJson.put(metric.getString("src_addr_id"), metric.remove("src_addr_dns"));
								dnsJson.put(metric.getString("dst_addr_id"), metric.remove("dst_addr_dns"));
								dnsJson.put(metric.getString("nexthop"), metric.remove("nexthop_dns"));
								break;
							default:
								break;
						}
						// adding the server offset time to the collection time
						metric.put("collection_time", rawCt + serverPollerOffset);
						// keeping the raw collection time as well
						metric.put("raw_collection_time", rawCt);
						if (ifIdColumns == null) {
							continue;
						}
						// The below loop is to replace the NetflowModuleConfig ifIds to S247 ifIds For S247 analysis
						boolean isValidMetric = false; // A metric is kept when at least one of its ifIds is present in Site24x7
						Integer invalidIfId = null;
						for (String ifIdColumn : ifIdColumns) {
							// A missing ifId column throws, and the catch below drops the row.
							Integer ifId = metric.getInt(ifIdColumn);
							if (ifIdVsS247Id.containsKey(ifId)) {
								isValidMetric = true;
							} else {
								invalidIfId = ifId;
							}
							metric.put(ifIdColumn, ifIdVsS247Id.getOrDefault(ifId, ifId.toString()));
						}
						if (isValidMetric == false) {
							NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfig(deviceIp);
							Integer ifIndex = deviceConfig != null ? deviceConfig.getIfIndex(invalidIfId) : null;
							NetflowLogger.UnifiedDcLog(dcTable + " data of the interface removed as its not present in Site24x7. deviceIp : " + deviceIp + " ifIndex : " + ifIndex);
							// Removes the row from deviceData's own array, so the bucket stored
							// afterwards no longer holds it.
							metricsItr.remove();
						}
					} catch (Exception e1) {
						// Any failure while processing a row drops only that row; the rest of the
						// table is still processed.
						NetflowLogger.UnifiedDcLog("Exception in replaceIfIdToS247Id for dataTableConfig : " + dcTable + " data : " + metricObj.toString(), e1);
						metricsItr.remove();
					}
				}
			});
		} catch (Exception e) {
			NetflowLogger.UnifiedDcLog("Exception in replaceIfIdToS247Id for deviceData : " + deviceData, e);
		}
	}

	// Materialises the merged per-device time buckets into the deviceDc array of each device.
	private void materialiseAggregatedData() {
		nfaByDeviceAndTime.forEach((deviceS247Id, timeBuckets) -> {
			JSONObject devJson = dcDataMap.computeIfAbsent(deviceS247Id, k -> new JSONObject());
			JSONArray deviceDc = new JSONArray();
			// One deviceDc entry per adjusted collection time, in the order the buckets were first
			// created.
			timeBuckets.forEach((collectionTime, mergedNfa) -> deviceDc.put(new JSONObject().put("dcData", new JSONObject().put("NFA", mergedNfa)).put("deviceS247Id", deviceS247Id).put("collectionTime", collectionTime)));
			devJson.put("deviceDc", deviceDc);
		});
	}

	// Merges one NFA entry into the existing entry of the same collection time. FLOWCOUNT rows with
	// the same collection_time and METRICS rows with the same if_id and collection_time are summed;
	// APPIN, APPOUT and CONVERSATION rows are appended.
	private void mergeNfa(JSONObject existing, JSONObject incoming) {
		// Mutates existing, which is the deviceData of the first router seen for this time. When
		// existing has no such table, the incoming array is adopted as is.
		mergeFlowCount(existing, incoming.optJSONArray("FLOWCOUNT"));
		mergeMetrics(existing, incoming.optJSONArray("METRICS"));
		appendRows(existing, "APPIN", incoming.optJSONArray("APPIN"));
		appendRows(existing, "APPOUT", incoming.optJSONArray("APPOUT"));
		appendRows(existing, "CONVERSATION", incoming.optJSONArray("CONVERSATION"));
	}

	private void mergeFlowCount(JSONObject existing, JSONArray incoming) {
		if (incoming == null) {
			return;
		}
		JSONArray existingRows = existing.optJSONArray("FLOWCOUNT");
		if (existingRows == null) {
			existing.put("FLOWCOUNT", incoming);
			return;
		}
		Map<Long, JSONObject> index = new HashMap<>();
		for (int i = 0; i < existingRows.length(); i++) {
			JSONObject row = existingRows.getJSONObject(i);
			// If two existing rows share a collection_time, the later one is the one summed into.
			// Rows without collection_time all share key 0.
			index.put(row.optLong("collection_time"), row);
		}
		for (int i = 0; i < incoming.length(); i++) {
			JSONObject newRow = incoming.getJSONObject(i);
			JSONObject existingRow = index.get(newRow.optLong("collection_time"));
			if (existingRow == null) {
				existingRows.put(newRow);
				index.put(newRow.optLong("collection_time"), newRow);
			} else {
				existingRow.put("received_flows", existingRow.optLong("received_flows") + newRow.optLong("received_flows"));
				existingRow.put("dropped_flows", existingRow.optLong("dropped_flows") + newRow.optLong("dropped_flows"));
				existingRow.put("datagram_count", existingRow.optLong("datagram_count") + newRow.optLong("datagram_count"));
			}
		}
	}

	private void mergeMetrics(JSONObject existing, JSONArray incoming) {
		if (incoming == null) {
			return;
		}
		JSONArray existingRows = existing.optJSONArray("METRICS");
		if (existingRows == null) {
			existing.put("METRICS", incoming);
			return;
		}
		Map<String, JSONObject> index = new HashMap<>();
		for (int i = 0; i < existingRows.length(); i++) {
			JSONObject row = existingRows.getJSONObject(i);
			index.put(metricsRowKey(row), row);
		}
		for (int i = 0; i < incoming.length(); i++) {
			JSONObject newRow = incoming.getJSONObject(i);
			String key = metricsRowKey(newRow);
			JSONObject existingRow = index.get(key);
			if (existingRow == null) {
				existingRows.put(newRow);
				index.put(key, newRow);
			} else {
				existingRow.put("rx_volume", existingRow.optLong("rx_volume") + newRow.optLong("rx_volume"));
				existingRow.put("tx_volume", existingRow.optLong("tx_volume") + newRow.optLong("tx_volume"));
				existingRow.put("in_packets", existingRow.optLong("in_packets") + newRow.optLong("in_packets"));
				existingRow.put("out_packets", existingRow.optLong("out_packets") + newRow.optLong("out_packets"));
			}
		}
	}

	private static String metricsRowKey(JSONObject row) {
		// By now if_id holds the Site24x7 id, so rows of different routers for the same interface
		// merge. Example: "abc" at 120000 gives "abc:120000".
		return row.optString("if_id") + ":" + row.optLong("collection_time");
	}

	private static void appendRows(JSONObject existing, String table, JSONArray incoming) {
		if (incoming == null) {
			return;
		}
		JSONArray existingRows = existing.optJSONArray(table);
		if (existingRows == null) {
			existing.put(table, incoming);
		} else {
			// Appended without dedup; identical rows from two routers appear twice.
			existingRows.putAll(incoming);
		}
	}

	private void addTemplateDetails() {
		HashMap<Integer, Boolean> noTemplateReceivedEvent = apiClient.getNFATemplateEvents();
		Map<String, List<Integer>> routerIdsByS247Id = new LinkedHashMap<>();
		// Inverts the mapping so routers sharing a Site24x7 device get one templateDetails entry.
		deviceIdVsS247Id.forEach((routerId, s247Id) -> routerIdsByS247Id.computeIfAbsent(s247Id, k -> new ArrayList<>()).add(routerId));
		routerIdsByS247Id.forEach((deviceS247Id, routerIds) -> {
			Integer chosenRouterId = pickTemplateRouter(routerIds);
			JSONArray template = apiClient.getNFATemplateDetails(chosenRouterId);
			JSONObject templateDetails = new JSONObject();

			if (template != null) {
				templateDetails.put("template", template);
			}

			// A router absent from the event map counts as having received its template.
			templateDetails.put("templateReceived", !noTemplateReceivedEvent.getOrDefault(chosenRouterId, false));
			templateDetails.put("deviceS247Id", deviceS247Id);

			String flowSourceIps = getFlowSourceIps(routerIds);

			if (flowSourceIps != null && !flowSourceIps.isEmpty()) {
				templateDetails.put("flowSourceIp", flowSourceIps);
			}

			// Stamped with the run time, not with any bucket time.
			templateDetails.put("collectionTime", serverOffsetCTime);
			dcDataMap.compute(deviceS247Id, (id, devJson) -> {
				devJson = devJson == null ? new JSONObject() : devJson;
				return devJson.put("templateDetails", templateDetails);
			});
		});
	}

	// Picks the router whose template details are attributed to a device. The router that reported
	// the latest flow in this window wins. When no router reported flows, the primary OpManager
	// router of the first router's device config is used if it belongs to the device, otherwise
	// the first mapped router.
	private Integer pickTemplateRouter(List<Integer> routerIds) {
		Integer routerId = null;
		long latestCT = 0;
		for (Integer id : routerIds) {
			Long ct = latestFlowTimeRouter.get(id);
			// Strict comparison: on equal times the router earlier in the list wins. Times at or
			// below 0 never win.
			if (ct != null && ct > latestCT) {
				latestCT = ct;
				routerId = id;
			}
		}
		if (routerId != null) {
			return routerId;
		}
		NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfigByRouterId(routerIds.get(0));
		Integer primaryRouterId = deviceConfig != null ? deviceConfig.getPrimaryOpmRouter().getRouterId() : null;
		if (primaryRouterId != null && routerIds.contains(primaryRouterId)) {
			return primaryRouterId;
		}
		return routerIds.get(0);
	}

	private String getFlowSourceIps(List<Integer> routerIds) {
		List<String> flowSourceIps = new ArrayList<>();
		for (Integer routerId : routerIds) {
			// Lists only routers with in-window flows, comma-joined; otherwise the first router's
			// device IP is used.
			String routerIp = latestFlowTimeRouter.containsKey(routerId) ? NetflowModuleConfig.getDeviceIp(routerId) : null;
			if (routerIp != null) {
				flowSourceIps.add(routerIp);
			}
		}
		if (flowSourceIps.isEmpty()) {
			NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfigByRouterId(routerIds.get(0));
			return deviceConfig != null ? deviceConfig.getDeviceIP() : null;
		}
		return String.join(",", flowSourceIps);
	}

	/*
	* Adds zero flow count data for the devices that have no deviceDc data in this dc run.
	* */
	public void addNoFlowData() {
		Set<String> processedS247Ids = new HashSet<>();
		deviceIdVsS247Id.forEach((deviceId, deviceS247Id) -> {
			// One no-flow entry per Site24x7 device, however many routers map onto it.
			if (processedS247Ids.add(deviceS247Id) == false) {
				return;
			}
			JSONObject deviceDcData = dcDataMap.get(deviceS247Id);
			// Devices with a bucket already have deviceDc, so only devices silent for the whole
			// window reach the put below.
			if (deviceDcData == null || deviceDcData.optJSONArray("deviceDc") == null) {
				NetflowLogger.UnifiedDcLog("Going to add no flow data for device " + primaryIpForS247Id(deviceS247Id));
				dcDataMap.put(deviceS247Id, new JSONObject().put("deviceDc", new JSONArray().put(constructNoFlowJson(deviceS247Id))));
			}
		});
	}

	private JSONObject constructNoFlowJson(String deviceS247Id) {
		JSONArray noFlowData = new JSONArray();
		// Inclusive on both ends, so one zero row per minute. Example: 300000..540000 gives five
		// rows.
		for (long rawTime = dcWindowStart; rawTime <= dcWindowEnd; rawTime += 60000L) {
			JSONObject flowJson = new JSONObject();
			flowJson.put("received_flows", 0);
			flowJson.put("dropped_flows", 0);
			flowJson.put("datagram_count", 0);
			flowJson.put("collection_time", rawTime + serverPollerOffset);
			flowJson.put("raw_collection_time", rawTime);
			noFlowData.put(flowJson);
		}
		// aligns the collection time to the beginning of the 10 minute window
		// of the time 5 minutes before serverOffsetCTime
		long startTime = serverOffsetCTime - 300000L;
		// Floors to a 10-minute boundary. Example: serverOffsetCTime 1800000 becomes start
		// 1500000, then 1200000. serverOffsetCTime 1500000 becomes 1200000, which is already
		// aligned.
		long collectionTime = startTime - (startTime % 600000L);
		JSONObject deviceDc = new JSONObject("{\"dcData\":{\"NFA\":{\"FLOWCOUNT\":" + noFlowData + "}}}");
		deviceDc.put("deviceS247Id", deviceS247Id);
		deviceDc.put("collectionTime", collectionTime);
		return deviceDc;
	}

	private String primaryIpForS247Id(String s247Id) {
		for (Map.Entry<Integer, String> entry : deviceIdVsS247Id.entrySet()) {
			if (s247Id.equals(entry.getValue())) {
				NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfigByRouterId(entry.getKey());
				if (deviceConfig != null) {
					return deviceConfig.getDeviceIP();
				}
			}
		}
		// Returned when no router of the device has a config; it is used only in log lines.
		return "unknown";
	}

}
