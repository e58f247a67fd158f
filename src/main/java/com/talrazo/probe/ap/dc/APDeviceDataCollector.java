/*
 * Collects monitoring data for a batch of access points, writes one JSON file per AP and zips the
 * batch's files for upload. run walks the configs, reserves each AP name in a static set so
 * overlapping runs skip that AP, resets the per-device fields and calls collectForDevice.
 * collectForDevice either writes an unavailable record or fills finalDCData with base data, AP
 * config, metrics, a client list and an SSID list before writeToFile. The per-device fields are
 * plain instance state overwritten on each loop pass, so an instance serves one run at a time.
 */
package com.talrazo.probe.ap.dc;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.wlc.util.WLCAccessPointDiscoveryThrottle;
import com.talrazo.probe.wlc.util.WLCApiClient;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APDeviceDataCollector implements Runnable
{
	private static final String LOG_TEXT = "[APDeviceDataCollector] : ";
	/**
	 * Per-AP JSON files are written under this folder; the constructor creates its parent
	 * directories.
	 */
	private static final String DC_FILE_FOLDER = WLanControllerConstants.AP_DC_FILE_FOLDER;
	private static final String ADMIN_STATUS_KEY = "admin_status";
	private static final String OPERATIONAL_STATUS_KEY = "operational_status";

	/**
	 * Used only after the rediscovery throttle reports it actually triggered a rediscovery;
	 * multiplied by 1000L to get milliseconds.
	 */
	private static final int AP_REDISCOVERY_WAIT_SECONDS = 30;

	// APs (by opmDevName) whose data collection is currently in progress, so that
	// each AP's data is collected by at most one thread at a time. Set.add is the
	// atomic check-and-reserve; an overlapping request for the same AP is skipped.
	private static final Set<String> DC_IN_PROGRESS_DEVICES = ConcurrentHashMap.newKeySet();

	/**
	 * Shared inputs from the caller. AP-keyed lookups use opmDevName, while the down-WLC set and
	 * both raw-data maps are keyed by the resolved WLC name; any of these collections may be null
	 * and is then treated as absent.
	 */
	private final List<APDeviceConfig> deviceConfigs;
	private final Map<String, JSONObject> apCompleteDetails;
	private final Set<String> downWLCDevices;
	private final Set<String> downAPDevices;
	private final Set<String> removedAPs;
	/**
	 * Outer key is the WLC name; the inner map is keyed by a "." plus decimal-MAC instance string,
	 * matching how collectClientData and buildAPMetrics build their lookup keys.
	 */
	private final Map<String, Map<String, Double>> rssiRawData;
	private final Map<String, Map<String, Double>> apOperStatusRawData;
	private final Map<String, String> wirelessIpNameMap;
	/**
	 * Taken once at construction and passed to the zip step, while each file carries its own
	 * per-device collectionTime.
	 */
	private final long batchCollectionTime;
	/**
	 * Paths of files that were written successfully; run zips them only if the list is non-empty.
	 */
	private final ArrayList<String> batchFileNames = new ArrayList<String>();
	private final String batchRange;
	private final Long uniqueDCId;

	/**
	 * Replaced with a fresh client by fetchAPDataWithRetry, so the replacement is also used for
	 * every later AP in the batch.
	 */
	private WLCApiClient client;
	private APDeviceConfig deviceConfig;
	private long collectionTime;
	/**
	 * Incremented once per reserved AP and combined with the thread id so file names stay distinct
	 * within a run.
	 */
	private int deviceSeq = 0;

	/**
	 * The fields from here on describe the AP currently being collected and are reset at the start
	 * of each loop pass.
	 */
	private JSONObject finalDCData = new JSONObject();
	private boolean deviceNotFound = false;
	private JSONObject completeDetail = null;
	private boolean isWLCDown = false;
	private boolean isAPDown = false;
	private boolean isAPRemoved = false;
	private Map<String, Double> rssiInstanceData;
	private Map<String, Double> apOperStatusInstanceData;
	private String availabilityKey = OPERATIONAL_STATUS_KEY;

	public APDeviceDataCollector(List<APDeviceConfig> deviceConfigs, Map<String, JSONObject> apCompleteDetails,
				Set<String> downWLCDevices, Set<String> downAPDevices, Set<String> removedAPs, Map<String, Map<String, Double>> rssiRawData,
				Map<String, Map<String, Double>> apOperStatusRawData, Map<String, String> wirelessIpNameMap, String batchRange, Long uniqueDCId)
	{
		this.deviceConfigs = deviceConfigs;
		this.apCompleteDetails = apCompleteDetails;
		this.downWLCDevices = downWLCDevices;
		this.downAPDevices = downAPDevices;
		this.removedAPs = removedAPs;
		this.rssiRawData = rssiRawData;
		this.apOperStatusRawData = apOperStatusRawData;
		this.wirelessIpNameMap = wirelessIpNameMap;
		this.batchCollectionTime = System.currentTimeMillis();
		this.batchRange = batchRange;
		this.uniqueDCId = uniqueDCId;
		this.client = new WLCApiClient(LOG_TEXT, "APDC");
		// getParentFile is the directory above DC_FILE_FOLDER; mkdirs does nothing if it already
		// exists.
		new File(DC_FILE_FOLDER).getParentFile().mkdirs();
	}

	@Override
	public void run()
	{
		WLCLogger.apDcLog(LOG_TEXT + "Device Data Collection started.");
		try
		{
			for (APDeviceConfig config : deviceConfigs)
			{
				String opmDevName = config.getOpmDevName();
				// Set.add returns false when another thread already holds this AP, so this pass
				// skips it without touching any per-device state.
				if (!DC_IN_PROGRESS_DEVICES.add(opmDevName))
				{
					WLCLogger.apDcLog(LOG_TEXT + "Data collection is already in progress for AP : " + opmDevName + ", skipping this data collection request.");
					continue;
				}
				try
				{
					this.deviceConfig = config;
					// The resolved WLC name is the key for the down-WLC set and the raw-data maps;
					// rediscovery later uses the unresolved name from the config.
					String wlcDevName = WLCUtil.getProperDeviceName(config.getWLCDevName(), this.wirelessIpNameMap);
					finalDCData = new JSONObject();
					deviceNotFound = false;
					completeDetail = apCompleteDetails == null ? null : apCompleteDetails.get(opmDevName);
					isWLCDown = downWLCDevices == null ? false : downWLCDevices.contains(wlcDevName);
					isAPDown = downAPDevices == null ? false : downAPDevices.contains(opmDevName);
					isAPRemoved = removedAPs == null ? false : removedAPs.contains(opmDevName);
					rssiInstanceData = rssiRawData == null ? null : rssiRawData.get(wlcDevName);
					apOperStatusInstanceData = apOperStatusRawData == null ? null : apOperStatusRawData.get(wlcDevName);
					availabilityKey = getAvailabilityKey(config);
					collectionTime = System.currentTimeMillis();
					// Incremented before collection, so an AP that ends up writing no file still
					// consumes a sequence number.
					deviceSeq++;
					collectForDevice();
				}
				catch (Exception deviceException)
				{
					// A failure for one AP is logged and the loop moves on to the next config.
					WLCLogger.apDcLog(LOG_TEXT + "Exception collecting AP - " + config, deviceException);
				}
				finally
				{
					// Releasing the reservation in finally keeps an exception from permanently
					// blocking this AP in later runs.
					DC_IN_PROGRESS_DEVICES.remove(opmDevName);
				}
			}
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception in data collection.", e);
		}
		finally
		{
			// The zip name combines the thread id with batchRange; nothing is zipped when no file
			// was written.
			if (!batchFileNames.isEmpty())
			{
				String batchId = String.valueOf(Thread.currentThread().getId());
				FileUploaderConfig.AP.makeZipFile(batchFileNames, batchId + "_" + batchRange, batchCollectionTime, uniqueDCId, "APDC",
						LOG_TEXT);
			}
		}
	}

	/**
	 * Vendors present as keys in VENDOR_AP_OPER_STATUS_MAP report availability under admin_status;
	 * a null or unlisted vendor uses operational_status.
	 */
	private String getAvailabilityKey(APDeviceConfig config)
	{
		String vendor = config.getVendor();
		boolean isAdminStatusVendor = vendor != null && WLanControllerConstants.VENDOR_AP_OPER_STATUS_MAP.containsKey(vendor);
		return isAdminStatusVendor ? ADMIN_STATUS_KEY : OPERATIONAL_STATUS_KEY;
	}

	/**
	 * Decision order: a removed AP, or one whose config cannot be found even after rediscovery,
	 * gets an unavailable record. If complete details are still missing, a down WLC gives an
	 * unavailable record; otherwise the AP is skipped with no file. Any exception here ends
	 * collection for this AP without a file.
	 */
	private void collectForDevice()
	{
		try
		{
			String apName = deviceConfig.getOpmDevName();
			if (isAPRemoved)
			{
				WLCLogger.apDcLog(LOG_TEXT + "AP is removed from WLC. Constructing Unavailable Response for - " + deviceConfig);
				constructUnavailableDeviceResponse();
				return;
			}

			if (!ensureCompleteDetail(apName))
			{
				constructUnavailableDeviceResponse();
				return;
			}

			JSONObject devDetailJson = this.completeDetail;
			if (devDetailJson == null)
			{
				// Only sets deviceNotFound when the WLC is down; otherwise it just logs and
				// devDetailJson stays null.
				handleMissingCompleteDetail(apName);
			}

			if (deviceNotFound)
			{
				WLCLogger.apDcLog(LOG_TEXT + "Constructing Unavailable Response for - " + deviceConfig);
				constructUnavailableDeviceResponse();
				return;
			}

			if (devDetailJson == null)
			{
				// No complete details for this AP; skip this cycle without writing any data.
				WLCLogger.apDcLog(
						LOG_TEXT + "AP found in WLC but its complete details are not available in OPM, skipping data collection for this cycle - " + deviceConfig);
				return;
			}

			String dnsName = devDetailJson.optString("dnsname", "");

			if (dnsName.isEmpty() || dnsName.equals("NA") || dnsName.equals(devDetailJson.getString("ipaddress")))
			{
				dnsName = devDetailJson.optString("displayname", deviceConfig.getDeviceName());
			}

			// getString throws when ipaddress is absent, which sends control to the catch below
			// with no file written.
			putBaseDeviceData(devDetailJson.getString("ipaddress"), dnsName);
			collectAPConfigData(devDetailJson);
			// Metric failures are caught inside collectMetricData, so the file below is still
			// written, possibly without metrics, clients or SSIDs.
			collectMetricData();
			writeToFile();
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in APDeviceDataCollector", e);
		}
	}

	/**
	 * Returns true straight away when details were preloaded. Otherwise it looks the AP up by WLC
	 * name and MAC, falling back to one rediscovery attempt, and returns false only if the AP
	 * still cannot be found. It may return true while completeDetail stays null, which
	 * collectForDevice then handles.
	 */
	private boolean ensureCompleteDetail(String apName) throws Exception
	{

		if (this.completeDetail != null)
		{
			return true;
		}

		JSONObject apConfig = client.getAccessPointOPMConfig(deviceConfig.getWLCDevName(), deviceConfig.getMacAddress());
		if (apConfig == null)
		{
			apConfig = rediscoverAndRecheckAPConfig(apName);
			if (apConfig == null)
			{
				return false;
			}
		}

		// getString throws if advancemonitoring is absent. When it is "false", monitoring is
		// started and the thread sleeps 10 seconds before complete details are requested.
		if (apConfig.getString("advancemonitoring").equals("false"))
		{
			WLCLogger.apDcLog(LOG_TEXT + "Advance monitoring is not enabled for device - " + deviceConfig + ". Enabling it now.");
			String advanceMonitorAPResult = client.updateAdvanceMonitoring(apName, "start");
			WLCLogger.apDcLog(LOG_TEXT + "Advance monitoring api result for AP - " + deviceConfig + " : " + advanceMonitorAPResult);
			WLCLogger.apDcLog(LOG_TEXT + "Sleeping for 10 sec after Advance monitoring is enabled for AP - " + deviceConfig);
			Thread.sleep(10000);
		}

		// Asks for details of this single AP only; a missing entry leaves completeDetail null.
		this.completeDetail = client.getAPCompleteDetails(Collections.singletonList(apName)).get(apName);
		return true;
	}

	/**
	 * Returns null without any API call when the WLC is down. Otherwise it asks the throttle for a
	 * rediscovery, waits 30 seconds only if one was triggered, and rechecks the config exactly
	 * once, immediately when the cooldown skipped the request.
	 */
	private JSONObject rediscoverAndRecheckAPConfig(String apName) throws Exception
	{
		String wlcDevName = deviceConfig.getWLCDevName();
		if (isWLCDown)
		{
			WLCLogger.apDcLog(LOG_TEXT + "AP not found in apdetails and WLC Device is down. Not triggering AP rediscovery - " + deviceConfig);
			return null;
		}

		WLCLogger.apDcLog(LOG_TEXT + "AP not found in apdetails - " + deviceConfig + ". Requesting AP rediscovery for WLC : " + wlcDevName);
		boolean triggered = WLCAccessPointDiscoveryThrottle.reDiscoverAPs(client, wlcDevName, false, "AP " + apName + " missing in apdetails",
				WLCLogger::apDcLog);

		if (triggered)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Waiting " + AP_REDISCOVERY_WAIT_SECONDS + " sec for the AP rediscovery of WLC : " + wlcDevName
					+ " to complete before rechecking - " + deviceConfig);
			Thread.sleep(AP_REDISCOVERY_WAIT_SECONDS * 1000L);
		}

		JSONObject apConfig = client.getAccessPointOPMConfig(wlcDevName, deviceConfig.getMacAddress());
		if (apConfig == null)
		{
			WLCLogger.apDcLog(LOG_TEXT + "AP still not found in apdetails after the rediscovery" + (triggered ? "" : " request (skipped by the cooldown)")
					+ ". Marking it as unavailable - " + deviceConfig);
		}
		else
		{
			WLCLogger.apDcLog(LOG_TEXT + "AP found in apdetails after the rediscovery. Proceeding with advance monitoring check and data collection - "
					+ deviceConfig);
		}
		return apConfig;
	}

	/**
	 * Marks the AP unavailable only when its WLC is down. Otherwise deviceNotFound stays false,
	 * and collectForDevice skips this cycle without writing a file.
	 */
	private void handleMissingCompleteDetail(String apName)
	{

		WLCLogger.apDcLog(LOG_TEXT + "Device is not added - " + deviceConfig);

		if (isWLCDown)
		{
			WLCLogger.apDcLog(LOG_TEXT + "WLC Device is down. Hence marking AP as unavailable - " + deviceConfig);
			deviceNotFound = true;
			return;
		}

		// AP is present in apdetails with advance monitoring enabled, but OPM returned
		// no complete details. AP rediscovery is intentionally not triggered here.
		WLCLogger.apDcLog(LOG_TEXT + "AP " + apName + " is present in apdetails with advance monitoring enabled, but OPM returned no complete details."
				+ " This is an advance monitoring issue in OPM, not an AP discovery issue; AP rediscovery is not triggered - " + deviceConfig);
	}

	/**
	 * Shared by the normal and unavailable paths; collectionTime is stored as a string of epoch
	 * milliseconds.
	 */
	private void putBaseDeviceData(String ipAddress, String hostName)
	{
		finalDCData.put("s247_id", deviceConfig.getS247Id());
		finalDCData.put("ip_addr", ipAddress);
		finalDCData.put("host_name", hostName);
		finalDCData.put("collectionTime", String.valueOf(collectionTime));
	}

	/**
	 * Uses the configured IP and device name because no complete details exist on this path. The
	 * record has ap_unmapped 1 and a reason, but no availability key.
	 */
	private void constructUnavailableDeviceResponse()
	{
		try
		{
			putBaseDeviceData(deviceConfig.getIpAddress(), deviceConfig.getDeviceName());
			JSONObject apMetrics = new JSONObject();
			apMetrics.put("ap_unmapped", 1);
			apMetrics.put("reason", "cl.wlc.ap.disassociated.desc");
			finalDCData.put("ap_metrics", apMetrics);
			writeToFile();
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in constructUnavailableDeviceResponse", e);
		}
	}

	/**
	 * optString defaults to "" so a missing field yields an empty value instead of aborting the
	 * config block.
	 */
	private void collectAPConfigData(JSONObject deviceDetail)
	{
		try
		{
			JSONObject apConfig = new JSONObject();
			apConfig.put("mac_addr", deviceDetail.optString("macaddress", ""));
			apConfig.put("serial_no", deviceDetail.optString("hw_serialnumber", ""));
			apConfig.put("sw_ver", deviceDetail.optString("hw_osversion", ""));
			apConfig.put("sys_desc", deviceDetail.optString("sysdescr", ""));
			apConfig.put("channels", deviceDetail.optString("channel", ""));
			apConfig.put("wlc_name", deviceConfig.getWLCDevName());
			finalDCData.put("ap_config", apConfig);
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in collectAPConfigData", e);
		}
	}

	/**
	 * The down flags are only logged here; they take effect in buildAPMetrics. ap_metrics is
	 * stored before client parsing, so a missing client field thrown from collectClientData still
	 * leaves ap_metrics but no client_list or ssid_list.
	 */
	private void collectMetricData()
	{
		try
		{
			if (isWLCDown)
			{
				WLCLogger.apDcLog(LOG_TEXT + "WLC Device is down - " + deviceConfig);
			}

			if (isAPDown)
			{
				WLCLogger.apDcLog(LOG_TEXT + "AP Device is down - " + deviceConfig);
			}

			Map<String, Integer> rawDataMap = WLCUtil.getRawDataMap(deviceConfig.getOpmDevName(), deviceConfig.getDeviceName(), "instance = 'Device'");
			JSONArray activeClients = getActiveClientDetails();
			JSONObject ssidUsage = getSSIDData();
			JSONArray ssidUsageList = ssidUsage.optJSONArray("ssidData", new JSONArray());
			Map<String, Double> ssidUsageMap = getSSIDUsageMap(ssidUsageList);
			// Sums the per-SSID byte values; for example, 1024.0 and 2048.0 give a total_usage of
			// 3072.0, and an empty map gives 0.0.
			double totalUsage = ssidUsageMap.values().stream().reduce((double) 0, Double::sum);

			finalDCData.put("ap_metrics", buildAPMetrics(rawDataMap, activeClients.length(), totalUsage));
			Map<String, JSONObject> ssidData = collectClientData(activeClients);
			collectSSIDData(ssidData, ssidUsageMap);
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in collectMetricData.", e);
		}
	}

	/**
	 * The availability key is 0 when the AP is in the down set, else 1. A decimal-MAC entry in the
	 * oper-status raw data then sets operational_status to 1 for a raw value of 1 and to 0
	 * otherwise, overriding the first value when availabilityKey is also operational_status.
	 */
	private JSONObject buildAPMetrics(Map<String, Integer> rawDataMap, long totalClients, double totalUsage)
	{
		JSONObject apMetrics = new JSONObject();
		apMetrics.put(availabilityKey, isAPDown ? 0 : 1);
		apMetrics.put("response_time", rawDataMap.get("response_time"));
		apMetrics.put("client_count", totalClients);
		apMetrics.put("total_usage", totalUsage);

		Double apOperStatus = apOperStatusInstanceData == null ? null
				: apOperStatusInstanceData.get("." + WLCUtil.getMacInDecimal(this.deviceConfig.getMacAddress()));
		if (apOperStatus != null)
		{
			apMetrics.put(OPERATIONAL_STATUS_KEY, apOperStatus.intValue() == 1 ? 1 : 0);
		}

		if (isAPDown)
		{
			// A down WLC takes precedence as the reason; otherwise the reason follows which
			// availability key this vendor uses.
			String apDownReason = ADMIN_STATUS_KEY.equals(availabilityKey) ? "cl.ap.down.reason.admin.status" : "cl.ap.operational.status.down";
			apMetrics.put("reason", isWLCDown ? "cl.wlc.down" : apDownReason);
		}
		return apMetrics;
	}

	/**
	 * Builds client_list, and groups clients by SSID with a running ssid_client_count. The
	 * per-SSID objects are returned for collectSSIDData to finish. A client missing client,
	 * connected, ipAddress, macAddress or signal throws and aborts the whole list.
	 */
	private Map<String, JSONObject> collectClientData(JSONArray activeClients)
	{
		Map<String, JSONObject> ssidData = new HashMap<String, JSONObject>();
		JSONArray clientListData = new JSONArray();
		for (int i = 0; i < activeClients.length(); i++)
		{
			JSONObject clientDetail = activeClients.getJSONObject(i);
			JSONObject clientDCData = new JSONObject();
			String clientName = clientDetail.getString("client");
			// Dots are stripped first, then placeholder values such as "-", "NA" or blank are
			// mapped to "0 second", which parses to 0 ms.
			String connDurStrValue = clientDetail.getString("connected").replace(".", "");
			if (Set.of("0", "-", "NA", " ", "").contains(connDurStrValue))
			{
				connDurStrValue = "0 second";
			}
			long connectedDurationInMS = getClientConnectedDuration(connDurStrValue);
			String ipAddr = clientDetail.getString("ipAddress");
			String macAddr = clientDetail.getString("macAddress");
			String instance = "." + WLCUtil.getMacInDecimal(macAddr);
			// Prefers the RSSI raw value for this client's decimal-MAC instance; without one it
			// derives dBm as signal - 96.0, so a signal of 40 gives -56.0.
			Double signalStrength = rssiInstanceData == null ? Double.NaN : rssiInstanceData.getOrDefault(instance, Double.NaN);
			int signal = clientDetail.getInt("signal");
			if (signalStrength.isNaN())
			{
				signalStrength = signal - 96.0;
			}

			// Clients with a missing or empty ssidName are counted under the bucket "Empty_SSID".
			String ssid = clientDetail.optString("ssidName", "").isEmpty() ? "Empty_SSID" : clientDetail.getString("ssidName");
			if (!ssidData.containsKey(ssid))
			{
				JSONObject ssidDCData = new JSONObject();
				ssidDCData.put("name", ssid);
				ssidDCData.put("s247_id", getSSIDS247Id(ssid));
				ssidData.put(ssid, ssidDCData);
			}

			JSONObject ssidDCData = ssidData.get(ssid);
			ssidDCData.put("ssid_client_count", ssidDCData.optInt("ssid_client_count", 0) + 1);
			clientDCData.put("name", clientName);
			clientDCData.put("mac_addr", macAddr);
			clientDCData.put("ip_addr", ipAddr);
			clientDCData.put("ssid_name", ssid);
			clientDCData.put("signal_strength", signal);
			clientDCData.put("duration", connectedDurationInMS);
			clientDCData.put("signal_strength_dbm", signalStrength);
			clientListData.put(clientDCData);
		}
		finalDCData.put("client_list", clientListData);

		return ssidData;
	}

	/**
	 * SSIDs that have clients get their usage, or 0.0 when none was reported. removeAll then
	 * mutates the caller's usage map so the second loop adds only SSIDs that have usage but no
	 * clients; these entries carry no client count. With clients on A and usage for A and B, A
	 * gets count and usage, B usage only.
	 */
	private void collectSSIDData(Map<String, JSONObject> ssidData, Map<String, Double> ssidUsageData)
	{

		try
		{
			JSONArray ssidList = new JSONArray();
			Set<String> processedSSIDs = new HashSet<String>();
			for (String ssidName : ssidData.keySet())
			{
				processedSSIDs.add(ssidName);
				JSONObject ssidDCData = ssidData.get(ssidName);
				ssidDCData.put("ssid_usage", ssidUsageData.getOrDefault(ssidName, 0.0));
				ssidList.put(ssidDCData);
			}

			// filter ssid usage map for the remaining ssid's
			ssidUsageData.keySet().removeAll(processedSSIDs);
			for (String ssidName : ssidUsageData.keySet())
			{
				JSONObject ssidDCData = new JSONObject();
				ssidDCData.put("name", ssidName);
				ssidDCData.put("s247_id", getSSIDS247Id(ssidName));
				ssidDCData.put("ssid_usage", ssidUsageData.getOrDefault(ssidName, 0.0));
				ssidList.put(ssidDCData);
			}
			finalDCData.put("ssid_list", ssidList);
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in collectSSIDData", e);
		}
	}

	/**
	 * "S247NEW" is returned for SSIDs that have no configuration on this AP.
	 */
	private String getSSIDS247Id(String ssidName)
	{
		JSONObject ssidConfig = deviceConfig.getSSIDConfig(ssidName);
		return ssidConfig != null ? ssidConfig.getString("s247id") : "S247NEW";
	}

	/**
	 * A value without a space is whole seconds, so "125" gives 125000 ms. Otherwise it is
	 * comma-separated "number unit" pairs: a trailing "s" is removed from each unit, which is then
	 * looked up by name in UNIT_CONVERSION and the parts are summed. On a parse error it returns
	 * the sum reached so far.
	 */
	private long getClientConnectedDuration(String connDurStrValue)
	{

		long connectedDurationInMS = 0;
		try
		{
			boolean isUnitless = !connDurStrValue.contains(" ");
			if (isUnitless)
			{
				long connectedDurationInSec = Long.parseLong(connDurStrValue);
				connectedDurationInMS = connectedDurationInSec * 1000;
			}
			else
			{
				String[] connDurArr = connDurStrValue.split(",");
				for (String connDurStr : connDurArr)
				{
					String[] connDurUnitArr = connDurStr.trim().split(" ");
					int value = Integer.parseInt(connDurUnitArr[0]);
					String unit = connDurUnitArr[1];
					if (unit.endsWith("s"))
					{
						unit = unit.substring(0, unit.length() - 1);
					}
					long durationImMS = WLanControllerConstants.UNIT_CONVERSION.valueOf(unit).getMilliSec(value);
					connectedDurationInMS += durationImMS;
				}
			}
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occurred in getClientConnectedDuration for connDurStrValue : " + connDurStrValue, e);
		}
		return connectedDurationInMS;
	}

	/**
	 * TotalBytes is "<number> <unit>" converted to bytes through the UNIT_CONVERSION constant
	 * named by the unit. "-" or empty gives 0.0, a repeated SSID name keeps the last value, and a
	 * parse error stops the loop, returning the entries gathered so far.
	 */
	private Map<String, Double> getSSIDUsageMap(JSONArray ssidUsageList)
	{
		Map<String, Double> ssidUsageMap = new HashMap<String, Double>();
		try
		{
			for (int i = 0; i < ssidUsageList.length(); i++)
			{
				double usageInBytes = 0.0;
				JSONObject ssidUsageDetail = ssidUsageList.getJSONObject(i);
				String ssidName = ssidUsageDetail.getString("ssidName");
				String usageWithUnit = ssidUsageDetail.getString("TotalBytes");
				if (!usageWithUnit.equals("-") && !usageWithUnit.isEmpty())
				{
					double usageNumericValue = Double.parseDouble(usageWithUnit.split(" ")[0].trim());
					String usageUnit = usageWithUnit.split(" ")[1].trim();
					usageInBytes = WLanControllerConstants.UNIT_CONVERSION.valueOf(usageUnit).getByteValue(usageNumericValue);
					ssidUsageMap.put(ssidName, usageInBytes);
				}
				else
				{
					ssidUsageMap.put(ssidName, usageInBytes);
				}
			}
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occured in getSSIDUsageMap", e);
		}
		return ssidUsageMap;
	}

	/**
	 * Any failure, including a response that is not a JSON array, yields an empty array, so the AP
	 * reports zero clients.
	 */
	private JSONArray getActiveClientDetails()
	{
		JSONArray activeClientDetails = new JSONArray();
		try
		{
			String activeClientDtl = fetchAPDataWithRetry(true);
			try
			{
				activeClientDetails = new JSONArray(activeClientDtl);
			}
			catch (JSONException e)
			{
				WLCLogger.apDcLog(LOG_TEXT + "Exception occurred in parsing activeClientsDtl : " + activeClientDtl + " to JSONArray", e);
				activeClientDetails = new JSONArray();
			}
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occurred in getActiveClientDetails", e);
		}
		return activeClientDetails;
	}

	/**
	 * Any failure or non-object response yields an empty object, whose missing ssidData becomes an
	 * empty usage list upstream.
	 */
	private JSONObject getSSIDData()
	{
		JSONObject ssidData = new JSONObject();
		try
		{
			String ssidDtl = fetchAPDataWithRetry(false);
			try
			{
				ssidData = new JSONObject(ssidDtl);
			}
			catch (JSONException e)
			{
				WLCLogger.apDcLog(LOG_TEXT + "Exception occurred in parsing ssidDtl : " + ssidDtl + " to JSONObject", e);
				ssidData = new JSONObject();
			}
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Exception occurred in getSSIDData", e);
		}
		return ssidData;
	}

	/**
	 * Retries exactly once, after 10 seconds and with a fresh client, when the response is an
	 * empty array/object or does not start with the expected bracket; the second response is
	 * returned whatever it contains.
	 */
	private String fetchAPDataWithRetry(boolean isClientData) throws Exception
	{
		String response = isClientData ? client.getAPClientData(deviceConfig.getOpmDevName(), false)
				: client.getAPSSIDtData(deviceConfig.getOpmDevName(), false);

		String emptyResponse = isClientData ? "[]" : "{}";
		String jsonPrefix = isClientData ? "[" : "{";

		if (response.equals(emptyResponse) || !response.startsWith(jsonPrefix))
		{
			Thread.sleep(10000);
			this.client = new WLCApiClient(LOG_TEXT, "APDC");
			response = isClientData ? client.getAPClientData(deviceConfig.getOpmDevName(), false)
					: client.getAPSSIDtData(deviceConfig.getOpmDevName(), false);
		}
		return response;
	}

	/**
	 * Names files "ap-data-<threadId>_<deviceSeq>_<collectionTime>.json", e.g. thread 42 and
	 * sequence 3 give "ap-data-42_3_<ms>.json". The path joins the zip batch only after the write
	 * returns without an exception.
	 */
	private void writeToFile()
	{
		try
		{
			String fileId = Thread.currentThread().getId() + "_" + this.deviceSeq;
			String fileName = DC_FILE_FOLDER + File.separator + "ap-data-" + fileId + "_" + collectionTime + ".json";
			WLCLogger.apDcLog(LOG_TEXT + "Writing data to file : " + fileName);
			NetUtils.writeCollectedData(fileName, finalDCData.toString());
			batchFileNames.add(fileName);
		}
		catch (Exception e)
		{
			WLCLogger.apDcLog(LOG_TEXT + "Error in writing data to file for device : " + deviceConfig, e);
		}
	}
}
