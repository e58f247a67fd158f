/*
 * Filters and reshapes device, interface and graph data read through RestAPIClient, and attaches
 * to each monitored entity the s247Id held in NetworkAsmModuleConfig. filterDeviceList is the main
 * path: it drops devices that are WLC-only, unselected, renamed, uncategorised, on the other side
 * of the server/network split, or waiting on discovery, and rewrites their numericStatus. It
 * records each accepted name in deviceNames, then loads their latest response-time and packet-loss
 * rows and poll-validation flags. The isSite24x7IdPresent… and getSite24x7IdFor… methods look up
 * ids, and entities without one are queued in per-device collections that the getters expose to
 * the discovery flow. downDevicesMap, replaced by getDownDevicesObject, is read by
 * loadDevicesRawPollData, so the down list set last decides which devices get no response-time
 * value.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmDisksConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkAsmPerfCounterConfig;
import com.talrazo.probe.network.config.NetworkAsmProcessConfig;
import com.talrazo.probe.network.config.NetworkAsmServicesConfig;
import com.talrazo.probe.network.discovery.DiscoveryManager;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.startup.NetworkStatusUpdater;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;
import com.talrazo.probe.server.util.ServerUtil;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterData {

	/**
	 * When true, filterDeviceList keeps only devices whose parent category matches
	 * NetworkConstants.SERVER_CATEGORY; when false it keeps only the rest.
	 */
	protected boolean isServerDC = false;
	/**
	 * Tag for most log lines of this instance; the constructor switches it to SERVERDC for a
	 * server instance.
	 */
	protected String logModule = "NETWORKDC";
	/**
	 * Handle of the ValidateDeviceConfigInOpm task; once it is set, later device-name mismatches
	 * in filterDeviceList schedule nothing more for this instance.
	 */
	private ScheduledFuture deviceNameUpdateTask = null;
	/**
	 * Client for queries, the WLC device list, interface deletion and interface fetches in this
	 * class.
	 */
	private RestAPIClient apiclient = new RestAPIClient(6);
	/**
	 * Used only to build the NetworkAsmSyncUtil that fetches protocolMap.
	 */
	private RestAPIClient restAPIClient = new RestAPIClient(29);
	/**
	 * Names of devices with no managed config, queued by isSite24x7IdPresentForDevices; a name is
	 * added only if it is not already present.
	 */
	private List<String> devicesToBeSentToNetworkDiscoveryFlow;
	/**
	 * Device name to interface objects that got no s247Id in isSite24x7IdPresentForInterfaces.
	 */
	private Map<String, List<JSONObject>> intfsToBeSentToNetworkDiscoveryFlow;
	/**
	 * Device name to perf counter, child counter and disk objects that got no s247Id.
	 */
	private Map<String, List<JSONObject>> perfsToBeSentToNetworkDiscoveryFlow;
	/**
	 * Device name to an object keyed by subType, each holding an array of router child objects
	 * without an s247Id.
	 */
	private ConcurrentHashMap<String, JSONObject> bgpPeersToBeSentToNetworkDiscoveryFlow;
	/**
	 * Same shape as the router map, filled by the tunnel lookups and addTunnelsForDiscovery.
	 */
	private ConcurrentHashMap<String, JSONObject> tunnelsTobeSentToNetworkDiscoveryFlow;
	/**
	 * Device name to an object carrying "protocol"; fetched lazily in loadDevicesRawPollData and
	 * used to skip packet loss for TCP-polled devices.
	 */
	private Map<String, JSONObject> protocolMap;
	/**
	 * Device name to an array of sensor objects queued by queueForHardwareSensorDiscovery.
	 */
	private ConcurrentHashMap<String, JSONArray> hardwareSensorsToBeSentToNetworkDiscoveryFlow;
	/**
	 * Device name to an array of stack switch objects queued by addStackSwitchForDiscovery.
	 */
	private ConcurrentHashMap<String, JSONArray> stackSwitchesToBeSentToNetworkDiscoveryFlow;
	/**
	 * The no-argument form builds a network-side instance.
	 */
	public FilterData() {
		this(false);
	}

	/**
	 * Only a true argument changes the flag and log module; every queue collection is created
	 * here, so each instance starts with its own empty queues.
	 */
	public FilterData(boolean isServerDC){

		if (isServerDC) {
			this.isServerDC = isServerDC;
			logModule = "SERVERDC";
		}
		devicesToBeSentToNetworkDiscoveryFlow = new ArrayList<>();
		perfsToBeSentToNetworkDiscoveryFlow = new HashMap<>();
		intfsToBeSentToNetworkDiscoveryFlow = new HashMap<>();
		bgpPeersToBeSentToNetworkDiscoveryFlow = new ConcurrentHashMap<>();
		tunnelsTobeSentToNetworkDiscoveryFlow = new ConcurrentHashMap<>();
		hardwareSensorsToBeSentToNetworkDiscoveryFlow = new ConcurrentHashMap<>();
		stackSwitchesToBeSentToNetworkDiscoveryFlow = new ConcurrentHashMap<>();
	}
	/**
	 * These getters return the fields themselves, so callers read or drain the live collections
	 * and see every later addition.
	 */
	public Map<String, List<JSONObject>> getPerfsToBeSentToNetworkDiscoveryFlow() {
		return perfsToBeSentToNetworkDiscoveryFlow;
	}
	public Map<String, List<JSONObject>> getIntfsToBeSentToNetworkDiscoveryFlow() {
		return intfsToBeSentToNetworkDiscoveryFlow;
	}

	public ConcurrentHashMap<String, JSONObject> getbgpPeersToBeSentToNetworkDiscoveryFlow() {
		return bgpPeersToBeSentToNetworkDiscoveryFlow;
	}
	public ConcurrentHashMap<String, JSONObject> getTunnelsToBeSentToNetworkDiscoveryFlow() {
		return tunnelsTobeSentToNetworkDiscoveryFlow;
	}
	public ConcurrentHashMap<String,JSONArray> getHardwareSensorsToBeSentToNetworkDiscoveryFlow() {
			return hardwareSensorsToBeSentToNetworkDiscoveryFlow;
	}
	public ConcurrentHashMap<String,JSONArray> getStackSwitchesToBeSentToNetworkDiscoveryFlow() {
			return stackSwitchesToBeSentToNetworkDiscoveryFlow;
	}
	public List<String> getDevicesToBeSentToNetworkDiscoveryFlow() {
		return devicesToBeSentToNetworkDiscoveryFlow;
	}
	/**
	 * Names accepted by filterDeviceList, appended once per accepted device;
	 * loadDevicesRawPollData builds its query from this list.
	 */
	private ArrayList<String> deviceNames = new ArrayList<String>();
	/**
	 * Device name to the integer part of its latest response-time value; putIfAbsent keeps the
	 * first value stored for a device.
	 */
	ConcurrentHashMap<String, Integer> responseTimeValueMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Device name to the integer part of its latest packet-loss value, filled the same way as the
	 * response-time map.
	 */
	ConcurrentHashMap<String, Integer> packetLossValueMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Replaced as a whole by getDownDevicesObject; devices in it get no response-time value in
	 * loadDevicesRawPollData.
	 */
	ConcurrentHashMap<String, String> downDevicesMap = new ConcurrentHashMap<String, String>();
	/**
	 * Interface name to the number after its last hyphen; null until loadInterfacePollIds runs.
	 */
	ConcurrentHashMap<String, Integer> interfaceNamePollIDsMap = null;
	/**
	 * Custom category to parent category; null until getParentCategory first meets a non-default
	 * category.
	 */
	ConcurrentHashMap<String, String> customCategoryToParentCategoryMap=null;

	/**
	 * Load the poll ID against the interface names.
	 *
	 * @param interfaceList
	 *            list of interfaces of a device.
	 */
	public void loadInterfacePollIds(JSONArray interfaceList) {
		// The map is created once and then reused, so entries from several calls build up and a
		// repeated name overwrites its old poll id.
		if (interfaceNamePollIDsMap == null) {
			interfaceNamePollIDsMap = new ConcurrentHashMap<String, Integer>();
		}
		try {
			// The single try wraps the whole loop, so one bad entry stops the loading of every
			// interface after it.
			for (int i = 0; i < interfaceList.length(); i++) {
				JSONObject intfObj = interfaceList.getJSONObject(i);
				// Interfaces whose statusNum is "7" are skipped; a missing statusNum defaults to
				// "5" and the interface is kept.
				if (!intfObj.optString("statusNum", "5").equals("7")) {
					String name = interfaceList.getJSONObject(i).optString("name");
					// Names without a hyphen are ignored; for "Gi0/1-1234" the poll id is 1234,
					// while non-numeric text after the last hyphen makes Integer.valueOf throw
					// into the catch.
					if (name.contains("-")) {
						int pollid = Integer.valueOf(name.substring(name.lastIndexOf("-") + 1));
						interfaceNamePollIDsMap.put(name, pollid);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Filter Data] : " + "Exception in loadInterfacePollIds : " + e.getMessage());
			e.printStackTrace();
		}
		if (NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log("NETWORKDC", "[Filter Data] : " + "Set Interface Poll IDs : " + interfaceNamePollIDsMap);
		}
	}

	public void loadIfLastPolledData() {
		if (NetworkObjectHolder.isPollValidationEnabled()) {
			// loadInterfacePollIds must have run first, because the map stays null until then.
			PollingValidator.loadIfLastPolledData(interfaceNamePollIDsMap.values());
		}
	}

	/**
	 * Get the poll data table name based on the current date.
	 *
	 * @param isString
	 *            data is either alphanumeric or integers/float
	 * @return Poll Data table name
	 */
	public static String getPollDataTableName(boolean isString) {
		// Calendar.MONTH is zero-based, hence the +1; no zero padding is applied, so the fifth day
		// of the third month gives a non-string name starting STATSDATA3_5_ followed by the
		// four-digit year.
		Calendar cal = Calendar.getInstance();
		// Setting the time zone before reading the fields makes the day boundary follow
		// NetworkObjectHolder's system time zone rather than the JVM default.
		cal.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
		StringBuilder sb = new StringBuilder(isString ? "STRINGDATA" : "STATSDATA").append((cal.get(Calendar.MONTH) + 1))
				.append("_").append(cal.get(Calendar.DAY_OF_MONTH)).append("_").append(cal.get(Calendar.YEAR));
		return sb.toString();
	}
	
	/**
	 * Get the poll data table name based on the previous date.
	 *
	 * @param isString
	 *            data is either alphanumeric or integers/float
	 * @return Poll Data table name
	 */
	public static String getPreviousDayPollDataTableName(boolean isString) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
		// Calendar.add rolls month and year as needed, so on the first day of the first month the
		// name is built from the last day of the twelfth month of the year before.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		StringBuilder sb = new StringBuilder(isString ? "STRINGDATA" : "STATSDATA").append((cal.get(Calendar.MONTH) + 1))
						.append("_").append(cal.get(Calendar.DAY_OF_MONTH)).append("_").append(cal.get(Calendar.YEAR));
		return sb.toString();
	}
	/**
	 * Get the latest raw poll data of devices. This data includes the response time and
	 * packet loss value.
	 *
	 */
	private void loadDevicesRawPollData() {
		try {
			// With no accepted devices the query is not sent at all.
			if (deviceNames.size() == 0) {
				return;
			}
			// Fetched once per instance; if the fetch returns null it is tried again on the next
			// call.
			if (protocolMap == null) {
				NetworkAsmSyncUtil syncUtil = new NetworkAsmSyncUtil(restAPIClient);
				protocolMap = syncUtil.fetchDeviceNamePollingProtocolMap();
			}
			String query = PollingValidator.getDevicesRawPollDataQuery(deviceNames);
			String result = apiclient.submitQuery(query);
			JSONArray resultArray = RestAPIClient.parseQueryResult(result);
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject polldataRow = resultArray.getJSONObject(i);
				String instance = polldataRow.optString("instance");
				String deviceName = polldataRow.optString("devicename");
				// The double is truncated toward zero, so 12.9 is stored as 12; a missing or
				// non-numeric "val" throws and ends the loop for the remaining rows.
				Integer value = (int) (polldataRow.getDouble("val"));
				Long ttime = polldataRow.optLong("ttime");
				// An unknown device gets an empty protocol, so its packet-loss row is kept.
				String protocol = (protocolMap != null && protocolMap.get(deviceName) != null)
						? protocolMap.get(deviceName).optString("protocol", "")
						: "";
				if (deviceName != null) {
					// "Device" rows carry response time and are skipped for devices in
					// downDevicesMap; the last-polled time is set on every accepted row, while the
					// value map keeps only its first entry.
					if (instance.equals("Device") && !downDevicesMap.containsKey(deviceName)) {
						PollingValidator.setResponseTimeLastPolled(deviceName, ttime);
						responseTimeValueMap.putIfAbsent(deviceName, value);
					} else if (instance.equals("Packet_Loss") && !protocol.equals("TCP")) {
						PollingValidator.setPacketLossLastPolled(deviceName, ttime);
						packetLossValueMap.putIfAbsent(deviceName, value);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Filter Data] : " + "Exception in loadDevicesRawPollData : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Add the latest values of errors and discard rate values to the interface
	 * detail object passed.
	 *
	 * @param interfaceDetailObj
	 *            interface details as a JSON object.
	 * @param errorsGraphValues
	 *            graph values which has to be added to interface detail object
	 * @param graphKeys
	 *            graph keys to be added, or null to add all of them
	 * @return Fetched errors added to the interface detail object
	 */
	public JSONObject filterInterfaceGraphData(JSONObject interfaceDetailObj, String errorsGraphValues, List<String> graphKeys) {

		// The caller's object is updated in place and returned, not a copy.
		JSONObject retInterfaceDetailObj = interfaceDetailObj;
		try {
			// A null or empty graph string returns the object unchanged.
			if (errorsGraphValues != null && !errorsGraphValues.isEmpty()) {

				JSONObject errorsObj = new JSONObject(errorsGraphValues);
				Iterator<?> intfGraphKeys = errorsObj.keys();
				
				while (intfGraphKeys.hasNext()) {
					try {
						String graphKey = (String) intfGraphKeys.next();
						// A null graphKeys list means every key in the graph object is used.
						if (graphKeys != null && !graphKeys.contains(graphKey)) {
							continue;
						}
						JSONArray graphArray = null;
						// The match is by contains, so any key holding "errorRate" or
						// "discardRate" reads the nested total series, and its value is still
						// stored under that original key.
						if(graphKey.contains("errorRate")) {
							if(errorsObj.getJSONObject("errorRate").has("Total Errors")) {
								graphArray = errorsObj.getJSONObject("errorRate").getJSONArray("Total Errors");
							}
						} else if (graphKey.contains("discardRate")) {
							if(errorsObj.getJSONObject("discardRate").has("Total Discards")) {
								graphArray = errorsObj.getJSONObject("discardRate").getJSONArray("Total Discards");
							}
						} else {
							// Any other key must map straight to an array of x/y points; otherwise
							// getJSONArray throws and only this key is skipped by the inner catch.
							graphArray = errorsObj.getJSONArray(graphKey);
						}
						JSONObject latestObj = null;
						if (graphArray != null) {
							latestObj = getLatestJSONObject(graphArray);
						}
						if(latestObj != null) {
							// Only the y of the point with the largest x is kept: for
							// [{x:10,y:3},{x:20,y:7}] the key is set to 7.
							retInterfaceDetailObj.put(graphKey, latestObj.get("y"));
						}
					} catch (Exception e) {
						EUMLog.log(logModule, "[Filter Data] : Exception in getting graph data for interface with message : "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : " + "Exception in filter interface graph data");
			e.printStackTrace();
		}
		return retInterfaceDetailObj;
	}

	/**
	 * Get the JSON object which has the latest x value
	 *
	 * @param inputArray
	 *            a JSONArray
	 * 
	 * @return latest JSONObject in the Array
	 */
	public JSONObject getLatestJSONObject(JSONArray inputArray) {
		JSONObject latestObj = null;
		try {

			// Null or empty input returns null.
			if (inputArray != null && inputArray.length() > 0) {
				latestObj = inputArray.getJSONObject(0);

				for (int i = 1; i < inputArray.length(); i++) {
					JSONObject tempObj = inputArray.getJSONObject(i);
					// Strict comparison keeps the earliest of equal x values; a point without x
					// throws, and the best point found before it is returned.
					if (latestObj.getLong("x") < tempObj.getLong("x")) {
						latestObj = tempObj;
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : " + "Exception in getting latest JSON Object");
			e.printStackTrace();
		}
		return latestObj;
	}

	/**
	 * Convert the loaded down device list to a map of down device names
	 *
	 * @param downDevices
	 *            the loaded device list
	 * @return map of down device names
	 */
	public ConcurrentHashMap<String, String> getDownDevicesObject(String downDevices) {
		ConcurrentHashMap<String, String> downMap = new ConcurrentHashMap<String, String>();
		try {
			if (downDevices != null) {
				JSONArray downDevicesList;

				try {
					// Accepts either an object wrapping the list under "data" or a bare array.
					downDevicesList = new JSONObject(downDevices).getJSONArray("data");
				} catch (Exception e) {
					downDevicesList = new JSONArray(downDevices);
				}

				JSONObject tempObj = new JSONObject();
				for (int deviceIndex = 0; deviceIndex < downDevicesList.length(); deviceIndex++) {
					tempObj = downDevicesList.getJSONObject(deviceIndex);
					String name = tempObj.optString("name");
					// Names map to themselves so lookups use containsKey; an entry without a name
					// adds the key "".
					downMap.put(name, name);
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : " + "Exception in getting downDevicesObject");
			e.printStackTrace();
		} finally {
			// The field is replaced even after a parse failure, so null or bad input leaves
			// downDevicesMap empty or holding only the entries read before the error.
			downDevicesMap = downMap;
		}
		return downDevicesMap;
	}

	/**
	 * Validate the devices of the given list. The devices which are to be
	 * collected are added to the new list and that list is returned.
	 *
	 * @param deviceList
	 *            is the loaded device list
	 * @param selectedDevices
	 *            is managed devices ipaddress vs s24x7Id map
	 * @param downDevices
	 *            is Down Devices Map
	 * @return Validated JSON Array as String
	 */
	public String filterDeviceList(String deviceList, Map<String,String> selectedDevices, ConcurrentHashMap<String, String> downDevices, boolean firstFullDC){
		// Delegates with no rule map, so no rule_id is added.
		return filterDeviceList(deviceList, selectedDevices, downDevices, firstFullDC , null);
	}
	
	public String filterDeviceList(String deviceList, Map<String,String> selectedDevices, ConcurrentHashMap<String, String> downDevices, boolean firstFullDC, Map<String, Long> ruleMap){
		try{
			// Text not starting with '[' yields null, while a malformed array yields "[]", so
			// callers must handle both results.
			if(deviceList.charAt(0) != '[') {
				return null;
			}
			JSONArray tempList = new JSONArray(deviceList);
			return filterDeviceList(tempList, selectedDevices, downDevices, firstFullDC , ruleMap);
		} catch (JSONException e) {
			EUMLog.log(logModule, "[Filter Data] : Exception in Filter Device List ");
			e.printStackTrace();
			return new JSONArray().toString();
		}
	}
	
	
	public String filterDeviceList(JSONArray deviceList, Map<String,String> selectedDevices, ConcurrentHashMap<String, String> downDevices, boolean firstFullDC, Map<String,Long> ruleMap){
		JSONArray newDeviceList = new JSONArray();
		try {
			// Read once per call: devices whose DeviceReachable property is 'no'.
			HashSet<String> notReachableDevicesDuringDiscovery = getNotReachableDevicesDuringDiscovery();
			Set<String> pureWLCDevices = apiclient.getWLCAPDevices();
			// Devices in this set, by IP or name, get no data collection here.
			pureWLCDevices.addAll(NetworkAsmModuleConfig.getWLCAsNetworkDevices());
			
			for (int index = 0; index < deviceList.length(); index++) {
				try {
					JSONObject device = deviceList.getJSONObject(index);
					String deviceName = device.optString("deviceName");
					String ipaddress = device.optString("ipaddress");
					
					if(pureWLCDevices.contains(ipaddress) || pureWLCDevices.contains(deviceName)){
						EUMLog.log(logModule, "[Filter Data] : Device is a pure WLC device, skipping DC for device: "+ipaddress);
						continue;
					}
					
					// statusNum wins over numericStatus, and 0 is used when neither is present; 7
					// is treated below as suspended.
					int numericStatus = device.optInt("statusNum", device.optInt("numericStatus", 0));
					
					// A null selection map disables this filter; otherwise the device must be
					// keyed by its IP or its name.
					if (selectedDevices != null) {
						if(!(selectedDevices.containsKey(ipaddress) || selectedDevices.containsKey(deviceName))) {
							continue;
						}
					} 
					
					// The normalised name is checked against the WLC set too, since the set may
					// hold that form.
					String validDeviceName = NetworkAsmSyncUtil.getValidDeviceName(deviceName);
					if(pureWLCDevices.contains(validDeviceName)) {
						EUMLog.log(logModule, "[Filter Data] : Device is a pure WLC device, skipping DC for device(validatedDeviceName): "+validDeviceName);
						continue;
					}
					
					// A device is skipped when getValidDeviceName changes its name, unless the new
					// name is a dotted four-octet address (each octet 0 to 255) ending in ".0";
					// the name check is scheduled only the first time.
					if(!(deviceName.equals(validDeviceName) || 
								(validDeviceName.endsWith(".0") && validDeviceName.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))")))) { 
						if(deviceNameUpdateTask == null) {
							deviceNameUpdateTask = NetworkObjectHolder.getScheduler().scheduleTask(
																							new ValidateDeviceConfigInOpm(),
																							60000L,
																							0L);
						}
						continue;
					}
					
					String category = device.optString("category");
					
					// Devices without a category are dropped before the parent lookup.
					if(category.isEmpty()) {
						continue;
					}
					
					String parentCategory = getParentCategory(category);
					
					boolean isServerDevice = parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
					
					// XOR keeps a device only when its kind matches the instance: a server
					// instance keeps server devices, a network instance keeps the rest.
					if(isServerDC  ^ isServerDevice ) {
						continue;
					}
					
					// Called with the original numeric status, before the device object's
					// numericStatus is rewritten below.
					NetworkStatusUpdater.updateDeviceStatusDuringDC(deviceName, numericStatus, downDevices);
					
					// Down or unreachable devices get "1", other non-suspended devices get "5" and
					// suspended ones keep their value; a null downDevices skips the unreachable
					// check as well.
					if (downDevices != null && (downDevices.containsKey(deviceName) || notReachableDevicesDuringDiscovery.contains(deviceName))) {
						device.put("numericStatus", "1");
					} else if(numericStatus != 7) {
						device.put("numericStatus", "5");
					}
					
					if (NetworkObjectHolder.isPingOnlyDCEnabled) {
						device.put("pingOnly", Boolean.TRUE);
					}
					
					// The s247Id is taken by IP first, then by name; "-1" means no id, and a
					// suspended device without an id is dropped while a live one is sent with
					// "-1".
					if (selectedDevices != null) {
						String s247id = "-1";
						if (selectedDevices.containsKey(device.optString("ipaddress"))) {
							s247id = selectedDevices.get(ipaddress);
						} else if (device.has("deviceName") && selectedDevices.containsKey(deviceName)) {
							s247id = selectedDevices.get(deviceName);
						} else {
							continue;
						}
						if (s247id.equals("-1")) {
							if (numericStatus == 7 ) {
								if (NetworkObjectHolder.newDCLogsEnabled) {
									EUMLog.log(logModule, "[Filter Data] : " + "Skipping device" + deviceName + " as its suspended and not present in site24x7");
								}
								continue;
							}
						}
						device.put("s247Id", s247id);

					} else {
						// suspended devices are taken only when they were not reachable during discovery
						if(numericStatus != 7 || notReachableDevicesDuringDiscovery.contains(deviceName)) {
							if (DiscoveryManager.isDiscoveryInProgress()) {
								EUMLog.log(logModule, "[Filter Data] : " + "Skipping device" + deviceName + " as discovery is in progress");
								continue;
							}
						} else {
							continue;
						}
					}
					// rule_id is added only for devices that have a rule entry.
					if(ruleMap!=null && ruleMap.get(deviceName) != null) {
						device.put("rule_id", ruleMap.get(deviceName));
					}
					newDeviceList.put(device);
					// Recording the name here is what makes loadDevicesRawPollData query this
					// device.
					deviceNames.add(deviceName);
				
				} catch (Exception e) {
					EUMLog.log(logModule, "[Filter Data] : Exception in Filter Device List with message : "+e.getMessage());
					e.printStackTrace();
				}
			}

			// Runs after the loop, so the query covers every name accepted so far in deviceNames.
			loadDevicesRawPollData();

			// isPolling is added when the device's polling state has changed (the change flag is
			// then cleared), or on a first full DC or a global update-once run; devices without
			// config are left alone.
			if (NetworkObjectHolder.isPollValidationEnabled()) {
				for (int i = 0; i < newDeviceList.length(); i++) {
					JSONObject device = newDeviceList.getJSONObject(i);
					String deviceName = device.optString("deviceName");
					NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceNameOrIp(deviceName, device.optString("ipaddress"));
					if (deviceConfig == null) {
						continue;
					}
					boolean isDevicePolling = PollingValidator.isDevicePolling(deviceName, deviceConfig.getPollFrequency());
					if (PollingValidator.isDevicePollingUpdated(deviceName)) {
						device.put("isPolling", isDevicePolling);
						EUMLog.log(logModule, "[Poll Validation] : Polling status of Device " + deviceName + " changed to : " + isDevicePolling);
						PollingValidator.clearDevicePollingUpdated(deviceName);
					} else {
						if (firstFullDC || NetworkObjectHolder.pollValidationUpdateAllOnce) {
							device.put("isPolling", isDevicePolling);
						}
					}
				}
			}
		} catch (JSONException e) {
			// A JSON error here returns the devices gathered up to that point.
			EUMLog.log(logModule, "[Filter Data] : Exception in Filter Device List");
			e.printStackTrace();
		}
		return newDeviceList.toString();
	}

	/**
	 * Print the alarm msg in probe-log
	 *
	 * @param deviceName
	 *            device whose alarm message to be displayed
	 * @param numericStatus
	 *            status to be logged
	 */
	@Deprecated
	public void printAlarmMsg(String deviceName, int numericStatus) {
		try {
			// A new client is built per call; a response not starting with '[' is read as one
			// object and otherwise only the first alarm's message is logged.
			RestAPIClient client = new RestAPIClient(6);
			Map<String, String> listAlarmConfig = new HashMap<String, String>();
			listAlarmConfig.put("deviceName", deviceName);
			JSONArray alarmList;
			JSONObject alarmObject;
			String jsonString = client.listAlarms(listAlarmConfig);
			JSONObject alarmObj;
			if(jsonString.charAt(0) != '[') {
				alarmObj = new JSONObject(jsonString);
				if (alarmObj != null && alarmObj.has("message")) {
					EUMLog.log(logModule, "[Filter Data] : " + "Status is " + numericStatus + " for " + deviceName + " due to the reason " + alarmObj.optString("message"));
				}
			} else {
				alarmList = new JSONArray(jsonString);
				if (alarmList != null) {
					// An empty alarm array makes getJSONObject(0) throw, which the outer catch
					// logs.
					alarmObject = alarmList.getJSONObject(0);
					if (alarmObject.has("message")) {
						EUMLog.log(logModule, "[Filter Data] : " + "Status is " + numericStatus + " for " + deviceName + " due to the reason " + alarmObject.optString("message"));
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : " + "Exception in printing alarm message");
			e.printStackTrace();
		}
	}

	/**
	 * Validate the available keys of the given Device Details Object. Remove the
	 * fields which are not needed. Required values like hardwareInfo and upsStatus
	 * are added to the new JSON Object.
	 *
	 * @param jSONObjectString
	 *            Device Detail as a String
	 * @param addKeysArray
	 *            String array which contains field which are needed.
	 * @return new JSONObject which has the required fields
	 */
	public JSONObject addFieldsToJSONObject(String jSONObjectString, String[] addKeysArray) {
		// Fields are copied in addKeysArray order and every value becomes a string via optString,
		// so a later key overwrites an earlier one of the same name.
		JSONObject tempObject = new JSONObject();
		try {
			JSONObject tempObj = new JSONObject(jSONObjectString);
			for (int index = 0; index < addKeysArray.length; index++) {
				if (tempObj.has(addKeysArray[index])) {
					// hardwareInfo and upsStatus are flattened: {"hardwareInfo":{"cpu":"40"}} adds
					// "cpu":"40" at the top level, and a nested field named like an earlier key,
					// such as status, replaces it.
					if (addKeysArray[index].equals("hardwareInfo")) {
						JSONObject hwStatObj = tempObj.getJSONObject("hardwareInfo");
						JSONArray hwStatArray = hwStatObj.names();
						if (hwStatArray != null) {
							for (int i = 0; i < hwStatArray.length(); i++) {
								tempObject.put(hwStatArray.optString(i), hwStatObj.optString(hwStatArray.optString(i)));
							}
						}
					} else if (addKeysArray[index].equals("upsStatus")) {
						JSONObject upsStatObj = tempObj.getJSONObject("upsStatus");
						JSONArray upsStatArray = upsStatObj.names();
						if (upsStatArray != null) {
							for (int i = 0; i < upsStatArray.length(); i++) {
								tempObject.put(upsStatArray.optString(i),
										upsStatObj.optString(upsStatArray.optString(i)));
							}
						}
					} else {
						tempObject.put(addKeysArray[index], tempObj.optString(addKeysArray[index]));
					}
				}
			}
		} catch (JSONException e) {
			EUMLog.log(logModule, "[Filter Data] : Exception in adding fields to JSON Object");
			e.printStackTrace();
		}
		return tempObject;
	}

	/**
	 * Validate the available keys of the given array objects.
	 *
	 * @param jSONArrayString
	 *            Array of devices as a String
	 * @param addKeysArray
	 *            String array which contains field which are needed.
	 * @return new JSONArray whose objects have the required fields
	 */
	public JSONArray addFieldsToJSONArray(String jSONArrayString, String[] addKeysArray) {
		JSONArray returnArray = new JSONArray();
		try {
			// Input not starting with '[' returns an empty array.
			if(jSONArrayString.charAt(0) != '[') {
				return returnArray;
			}
			JSONArray tempArray = new JSONArray(jSONArrayString);
			for (int arrayIndex = 0; arrayIndex < tempArray.length(); arrayIndex++) {
				// Every element yields an object, even one with none of the keys, so output
				// positions match input positions.
				JSONObject tempObjectMap = new JSONObject();
				JSONObject individualObj = tempArray.getJSONObject(arrayIndex);
				for (int keyIndex = 0; keyIndex < addKeysArray.length; keyIndex++) {
					if (individualObj.has(addKeysArray[keyIndex])) {
						tempObjectMap.put(addKeysArray[keyIndex], individualObj.optString(addKeysArray[keyIndex]).toString());
					}
				}
				returnArray.put(tempObjectMap);
			}
		} catch (JSONException e) {
			EUMLog.log(logModule, "[Filter Data] : Exception occured in adding Fields to JSONArray");
			e.printStackTrace();
		}
		return returnArray;
	}

	/**
	 * Remove the unwanted fields from the given device details and return
	 * the valid JSONObject which has the required details.Moreover, Filters out the
	 * router graph values and adds it to the same JSON Object.
	 *
	 * @param deviceDetails
	 *            Device Details as a JSONObject
	 * @return JSON which contains the valid fields
	 */
	public JSONObject removeFieldsFromDeviceDetails(JSONObject deviceDetails) {
		JSONObject deviceDetailsObj = new JSONObject();
		// hardwareInfo and upsStatus come after status here, so their flattened fields win over
		// the same names copied before them.
		String[] addKeysArray = { "isDevicePingable", "managed", "dials", "pollPeriod", "type", "responseTime",
				"ipAddress", "displayName", "status", "category", "displayCategory", "deviceProtocol", "isInterface",
				"isRouter", "isSwitch", "isDHCP", "isStorage", "isADEnabled", "isNetwork", "pollUsing", "dependency",
				"sysName", "vendorName", "deviceName", "community", "snmpport", "dnsName", "sysDescr", "trimmedsysDescr",
				"routergraphs", "upsStatus", "hardwareInfo", "packetLoss","rule_id" };
		try {
			deviceDetailsObj = addFieldsToJSONObject(deviceDetails.toString(), addKeysArray);
			// Only Router devices keep routergraphs; the field is a string after
			// addFieldsToJSONObject, so it is parsed back into an object here.
			if (deviceDetailsObj.has("category") && deviceDetailsObj.get("category").equals("Router")
					&& deviceDetailsObj.has("routergraphs")) {
				try {
					JSONObject routerGraphObject = new JSONObject(deviceDetailsObj.get("routergraphs").toString());
					routerGraphObject = filterRouterGraphData(routerGraphObject);
					deviceDetailsObj.put("routergraphs", routerGraphObject);
				} catch (Exception e) {
					// On any failure the field is removed rather than left as raw text.
					EUMLog.log(logModule, "[Filter Data] : Removing routergraphs due to exception");
					deviceDetailsObj.remove("routergraphs");
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : Exception In Remove Field Device Details");
			e.printStackTrace();
		}
		return deviceDetailsObj;
	}

	/**
	 * Filter the Graph Data and take the latest value from the graph values.
	 *
	 * @param routerGraphs
	 *            whole router graph values.
	 * @return The new JSON object which contains valid latest graph values.
	 */
	private JSONObject filterRouterGraphData(JSONObject routerGraphs) throws Exception {
		try {
			// The copy is made through a string, so the series are replaced in the copy while the
			// input is still being iterated.
			JSONObject returnRouterGraphObject = new JSONObject(routerGraphs.toString());
			Iterator<?> routerGraphKeys = routerGraphs.keys();
			while (routerGraphKeys.hasNext()) {

				String subRouterGraphKey = (String) routerGraphKeys.next();
				JSONObject subRouterGraphs = routerGraphs.getJSONObject(subRouterGraphKey);

				Iterator<?> subRouterGraphKeys = subRouterGraphs.keys();
				while (subRouterGraphKeys.hasNext()) {
					String sSkey = (String) subRouterGraphKeys.next();
					// yAxis holds axis settings, not points, so it is left as it is.
					if (!sSkey.equals("yAxis")) {
						JSONArray subsubRouterGraphs = subRouterGraphs.getJSONArray(sSkey);
						// Each series becomes the single point with the largest x, ties keeping
						// the first; an empty series throws and the whole result is discarded.
						JSONObject latest = subsubRouterGraphs.getJSONObject(0);
						for (int i = 0; i < subsubRouterGraphs.length(); i++) {
							JSONObject temp = subsubRouterGraphs.getJSONObject(i);
							if (temp.getLong("x") > latest.getLong("x")) {
								latest = temp;
							}
						}
						returnRouterGraphObject.getJSONObject(subRouterGraphKey).remove(sSkey);
						returnRouterGraphObject.getJSONObject(subRouterGraphKey).put(sSkey, latest);
					}
				}
			}
			return returnRouterGraphObject;
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : " + "Exception in filtering graph data");
			e.printStackTrace();
			// The new exception makes removeFieldsFromDeviceDetails drop routergraphs.
			throw new Exception("filter graph error");
		}
	}

	/**
	 * Remove the unwanted fields from the given interface details String and return
	 * the valid JSONObject which has the required details.
	 *
	 * @param interfaceDetails
	 *            interface details as a String
	 * @return JSON which contains the valid fields
	 */
	public JSONObject removeFieldsFromInterfaceDetails(String interfaceDetails) {
		JSONObject interfaceDetailsObj = new JSONObject();

		String[] addKeysArray = { "name", "displayName", "category", "ifPhysAddr", "trafficCounter", "ifName", "typeIdDescr", "desc",
				"status", "avgInPackets", "avgOutPackets", "ifSpeedIn", "ifSpeedOut", "inTraffic", "outTraffic", "rstime",
				"recBandwidth", "transBandwidth", "txPackets", "rxPackets", "rxUtil", "txUtil", "IntfIpaddress", "instance",
				"ifAdminStatus", "ifOperStatus", "adminState", "operState" };
		interfaceDetailsObj = addFieldsToJSONObject(interfaceDetails, addKeysArray);
		try {
			// Values are strings after copying and getDouble parses them: a recBandwidth of
			// 100000000 becomes 100.0.
			if (interfaceDetailsObj.has("recBandwidth")) {
				interfaceDetailsObj.put("recBandwidth", interfaceDetailsObj.getDouble("recBandwidth") / 1000000);
			}

			if (interfaceDetailsObj.has("transBandwidth")) {
				interfaceDetailsObj.put("transBandwidth", interfaceDetailsObj.getDouble("transBandwidth") / 1000000);
			}
		
			// Both status keys must be present and numeric; a failure here or in the bandwidth
			// steps leaves status as the copied string.
			int status = updateInterfaceStatus(interfaceDetailsObj.getInt("ifAdminStatus"), interfaceDetailsObj.getInt("ifOperStatus"));
			interfaceDetailsObj.put("status", status);
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : Exception in updating the interface status");
		}

		return interfaceDetailsObj;
	}

	/**
	 * Updates the status of the interface based on the admin state and operator state.
	 * 
	 * @param adminState admin state of interface 
	 * @param operState operator state of interface
	 * @return status of interface
	 */
	public static int updateInterfaceStatus(int adminState, int operState){

		// Admin state 2 gives 0 whatever the oper state; otherwise oper state 1 or 5 gives 1, and
		// any other value gives 2, so admin 1 with oper 2 gives 2.
		if(adminState == 2)
			return 0;

		if(operState == 1 || operState == 5)
			return 1;

		return 2;
	}

	/**
	 * Convert the traffic and speed values of the given interface details into
	 * numeric metric values.
	 *
	 * @param interfaceDetails
	 *            interface details as a JSONObject
	 * @return the same JSON with the converted values
	 */
	public JSONObject updateInterfaceField(JSONObject interfaceDetails) {
		String[] updateKeysArray = {"avgInPackets", "avgOutPackets", "ifSpeedIn", "ifSpeedOut", "inTraffic", "outTraffic", "rstime", 
				"trafficCounter"};
		try {
			for(String key : updateKeysArray) {
				if(interfaceDetails.has(key)) { 
					if(key.equals("inTraffic") || key.equals("outTraffic")) {
						// Traffic values are converted and then divided by 8: "10 Kbps" gives
						// 10000, then 1250.0.
						interfaceDetails.put(key, (Double.valueOf(String.valueOf(getUpdateValue(interfaceDetails.optString(key))))/8));
					}else { 
						interfaceDetails.put(key, getUpdateValue(interfaceDetails.optString(key)));
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : Exception In Update Interface Details");
			e.printStackTrace();
		}
		return interfaceDetails;
	}

	/**
	 * Remove the unwanted fields from the given interface list String and return
	 * the valid JSONArray which has the required details.
	 *
	 * @param interfaceList
	 *            interface list as a String
	 * @return JSONArray which contains the valid fields
	 */
	public JSONArray removeFieldsFromInterfaceList(String interfaceList) {
		JSONArray interfaceListArray = new JSONArray();
		// Only these keys survive and each value becomes a string.
		String[] addKeysArray = { "trimmedDispName", "inSpeed", "name", "ifType", "displayName", "outSpeed", "ifIndex",
				"status", "statusNum" };
		interfaceListArray = addFieldsToJSONArray(interfaceList, addKeysArray);
		return interfaceListArray;
	}

	/**
	 * Take only the required fields from the device list and return the List of it
	 *
	 * @param deviceList
	 *            Device list as a String
	 * @return Rearranged device list which has valid fields
	 */
	public JSONArray removeFieldsFromDeviceList(String deviceList) {
		JSONArray deviceListArray = new JSONArray();
		// Keeps the s247Id, rule_id, pingOnly and isPolling keys that filterDeviceList adds, so
		// these survive when its output is passed through here.
		String[] addKeysArray = { "isSNMP", "interfaceCount", "category", "vendorName", "deviceName", "numericStatus",
				"type", "ipaddress", "displayName", "mapName","s247Id", "rule_id", "pingOnly", "isPolling" };
		deviceListArray = addFieldsToJSONArray(deviceList, addKeysArray);
		return deviceListArray;
	}

	/**
	 * Convert a value with an optional unit suffix into a metric value
	 *
	 * @param mapField
	 *            String to be changed into metric values
	 * @return parsed value
	 */
	public Object getUpdateValue(String mapField) {

		// Uses this instance's log module for errors.
		return getUpdateValue(mapField, logModule);
	}
	/**
	 * Convert a value with an optional unit suffix into a metric value
	 *
	 * @param mapField
	 *            String to be changed into metric values
	 * @return parsed value
	 */
	public static Object getUpdateValue(String mapField,String logModule) {
		// The result is an Integer 0 for "NA" or a parse failure, a Long for whole numbers and a
		// Double for decimals.
		long multiplier = 1;
		Object value = new Integer(0);
		// The input is split on single spaces, so "1.5 M" has two parts while "1.5" has one.
		String[] parts = mapField.split(" ");
		try {
			if (parts.length == 2) {

				// Only the first letter of the suffix counts, case-insensitively; an unknown
				// letter keeps the multiplier at 1, so "200 kb" gives 200000 and "1.5 M" gives
				// 1500000.0.
				char ch = parts[1].toLowerCase().charAt(0);
				if (ch == 'b') {
					multiplier = 1L;
				} else if (ch == 'k') {
					multiplier = 1000L;
				} else if (ch == 'm') {
					multiplier = 1000000L;
				} else if (ch == 'g') {
					multiplier = 1000000000L;
				}
				if (parts[0].contains(".")) {
					value = Double.valueOf(parts[0]) * multiplier;
				} else {
					value = Long.valueOf(parts[0]) * multiplier;
				}
			} else if (parts[0].contains(".")) {
				value = Double.valueOf(parts[0]) * multiplier;
			} else if (!parts[0].equals("NA")) {
				value = Long.valueOf(parts[0]) * multiplier;
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "[Filter Data] : Exception in changing Metric");
			e.printStackTrace();
		}
		return value;
	}
	
	
	public JSONArray removeDuplicateInterfaces(JSONArray interfaceList, String deviceName) {
		// interface name vs its polling info and s247id
		Map<String, InterfaceInfo> interfaceInfoMap = new HashMap<String, InterfaceInfo>();
		// Names of interfaces that both held an s247Id when compared, with their ids, mailed after
		// the duplicates are deleted.
		Map<String, String> s247duplicates = new HashMap<String, String>();
		// indexNameMap holds the first name seen per ifIndex, and indexDuplicatesMap collects
		// every name sharing an ifIndex.
		Map<String, String> indexNameMap = new HashMap<String, String>();
		Map<String, Set<String>> indexDuplicatesMap = new HashMap<String, Set<String>>();
		// Matches interfaces whose name contains the device name case-insensitively, joined to
		// their IntfStats polled data and SNMP ifIndex; single quotes in the name are doubled.
		String query = "select MO.NAME,MO.DISPLAYNAME,MO.STATUS,Pd.PARENTOBJ, Pd.TIMEVAL, SI.IFINDEX " + 
				"from ManagedObject MO LEFT JOIN PolledData Pd on MO.NAME=Pd.PARENTOBJ LEFT JOIN SnmpInterface SI on MO.NAME=SI.NAME " + 
				"where Pd.NAME='IntfStats' and MO.NAME ilike '%" + String.valueOf(deviceName).replace("'", "''") + "%'" +
				" and MO.TYPE='Interface'";
		String queryResponse = apiclient.submitQuery(query);
		try {
			JSONObject obj = new JSONObject(queryResponse);
			JSONArray arr = obj.getJSONArray("data");
			// With no rows nothing is deleted and the input list is returned as given.
			if (arr.length() == 0) {
				return interfaceList;
			}
			ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> asmIntfConfigMap = 
					NetworkAsmModuleConfig.getAllInterfacesConfigByDeviceName(deviceName);
			
			for(int i=0; i<arr.length() ; i++)
			{
				String interfaceName = arr.getJSONObject(i).getString("name");
				String ifIndex = arr.getJSONObject(i).getString("ifindex");
				// A non-numeric ifindex becomes key -1, and an interface without a config keeps
				// the id "-1".
				Integer ifIndexKey = NumberUtils.toInt(ifIndex, -1);
				String interfaceS247Id = "-1";
				if(asmIntfConfigMap != null && asmIntfConfigMap.containsKey(ifIndexKey)) {
					interfaceS247Id = asmIntfConfigMap.get(ifIndexKey).getS24x7Id();
				}
				// An unparseable time becomes -1, which loses every time comparison in
				// findBestInterface.
				Long lastPolledTime = NumberUtils.toLong(arr.getJSONObject(i).getString("timeval"), -1L);
				InterfaceInfo interfaceInfo = new InterfaceInfo();
				interfaceInfo.setInterfaceName(interfaceName);
				interfaceInfo.setLastPolledTime(lastPolledTime);
				interfaceInfo.setS247id(interfaceS247Id);
				interfaceInfoMap.put(interfaceName, interfaceInfo);
			}
			
			
			for(int i=0; i<interfaceList.length() ; i++)
			{
				String interfaceName = interfaceList.getJSONObject(i).getString("name");
				String index = interfaceList.getJSONObject(i).getString("ifIndex");
				if(indexNameMap.containsKey(index)) {
					// The set is stored on the first duplicate and reused, so a third name for the
					// same index joins it: A, B and C on index 3 give {A, B, C}.
					Set<String>list = indexDuplicatesMap.getOrDefault(index,new HashSet<String>());
					list.add(indexNameMap.get(index));
					list.add(interfaceName);
					indexDuplicatesMap.putIfAbsent(index, list);
				} else {
					indexNameMap.put(index, interfaceName);	
				}
				// Interfaces absent from the polled-data result are deleted at once, one call
				// each.
				if(!interfaceInfoMap.containsKey(interfaceName)) {
					EUMLog.log("NETWORK", "Deleting interface " + interfaceName + " since there is not entry is polledData");
					apiclient.deleteInterface(interfaceName);
				}
			}

			Set<String> duplicateInterfacesToDelete = new HashSet<>();
			// The first name in each set is the seed, and each other name with polled data is
			// compared against the current best through findBestInterface.
			indexDuplicatesMap.forEach((index,duplicateInterfaces) ->{
				String bestInterface = "";
				for (String currentIntf : duplicateInterfaces) {

					if(bestInterface.isEmpty()) {
						bestInterface = currentIntf;
					}

					if(!currentIntf.equalsIgnoreCase(bestInterface)
							&& interfaceInfoMap.containsKey(currentIntf)) {
						bestInterface = findBestInterface(interfaceInfoMap.get(bestInterface),interfaceInfoMap.get(currentIntf),s247duplicates);
					}
				}
				// The kept interface is taken out of both the delete set and the duplicate-id
				// report.
				duplicateInterfaces.remove(bestInterface);
				s247duplicates.remove(bestInterface);
				duplicateInterfacesToDelete.addAll(duplicateInterfaces);
			});

			if(!duplicateInterfacesToDelete.isEmpty()) {
				// All duplicates are deleted in one call.
				deleteDuplicateInterfaces(duplicateInterfacesToDelete);
			}

			if(!s247duplicates.isEmpty()) {
				// DEVICE_NAME is added so the mail names the device.
				s247duplicates.put("DEVICE_NAME", deviceName);
				JSONObject duplicatesMap = new JSONObject(s247duplicates);
				NetUtils.sendMailToNetworkDevelopers("Duplicate_Interfaces_Deleted", duplicatesMap.toString());
				EUMLog.log("NETWORK", "Interfaces having S247ID duplicate in Site24x7: "+ s247duplicates.toString());
			}

			// The list is fetched again after the deletions, so the result reflects the server's
			// state rather than the input.
			String interfaceString = apiclient.getInterfaces(deviceName);
			interfaceList = removeFieldsFromInterfaceList(interfaceString);

		}catch(Exception e) {
			EUMLog.log("NETWORK", "Exception in Remove duplicate interfaces method." +e.getMessage());
			e.printStackTrace();
		}
		return interfaceList;
	}

	public void loadCustomCategoryToParentCategoryMap() {
		// Replaces the whole map; getParentCategory loads it only when it is still null, so
		// calling this again is the way to pick up changes.
		HashMap<String,String> customCategoryMap = NetUtils.getCustomCategoryToParentCategoryMap();
		customCategoryToParentCategoryMap = new ConcurrentHashMap<>();
		customCategoryToParentCategoryMap.putAll(customCategoryMap);
	}

	public String getParentCategory(String categoryName) {
		// Default categories are matched in lower case and returned as given; any other category
		// maps to its parent or, if unknown, to itself.
		if(NetworkConstants.DEFAULT_DEVICE_CATEGORIES.contains(categoryName.toLowerCase())) {
			return categoryName;
		}
		// load the custom category map on first use
		if(customCategoryToParentCategoryMap ==null) {
			loadCustomCategoryToParentCategoryMap();
		}
		return customCategoryToParentCategoryMap.getOrDefault(categoryName, categoryName);
	}
	
	private String findBestInterface(InterfaceInfo bestIntf, InterfaceInfo currentIntf, Map<String, String> s247duplicates) {

		// "-1" marks an interface without an s247Id.
		boolean currentIntfIDValid = !"-1".equals(currentIntf.getS247id());
		boolean bestIntfIDValid = !"-1".equals(bestIntf.getS247id());

		// An interface with an id beats one without, whatever their poll times.
		if(bestIntfIDValid && !currentIntfIDValid) {
			return bestIntf.getInterfaceName();
		}
		else if (!bestIntfIDValid && currentIntfIDValid) {
			return currentIntf.getInterfaceName();
		}
		else if (bestIntfIDValid && currentIntfIDValid ) {
			// When both have ids, both are recorded as conflicting before the poll time decides.
			s247duplicates.put(bestIntf.getInterfaceName(),bestIntf.getS247id());
			s247duplicates.put(currentIntf.getInterfaceName(),currentIntf.getS247id());
		}

		// The later poll time wins and a tie keeps the current best: best at time 100 without an
		// id and current at time 50 without an id keeps best.
		return bestIntf.getLastPolledTime() >= currentIntf.getLastPolledTime() ? bestIntf.getInterfaceName() : currentIntf.getInterfaceName();

	}

	private void deleteDuplicateInterfaces(Set<String> duplicateInterfaces) {
		// Names are joined with commas so a single delete call covers all of them.
		String interfaceNames = StringUtils.join(duplicateInterfaces.toArray(),",");
		EUMLog.log("NETWORK", "Deleting interfaces: " + duplicateInterfaces + " since it is verified as duplicate entry based on index");
		apiclient.deleteInterface(interfaceNames);
	}
	
	public boolean isSite24x7IdPresentForDevices(JSONObject deviceObj) {
		String deviceName, ipAddress;
		try {
			deviceName = deviceObj.optString("deviceName");
			ipAddress = deviceObj.optString("ipaddress");
			NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceNameOrIp(deviceName,
					ipAddress);

			// Only a managed config yields an id; the s247Id is written into the device object.
			if (deviceConfig != null && deviceConfig.isManaged()) {
				deviceObj.put("s247Id", deviceConfig.getS24x7Id());
				return true;
			} else {
				// Otherwise the name is queued once, and only if the discovery manager is not
				// already handling it.
				if(!NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(deviceName) && devicesToBeSentToNetworkDiscoveryFlow != null && !devicesToBeSentToNetworkDiscoveryFlow.contains(deviceName))
				{
					devicesToBeSentToNetworkDiscoveryFlow.add(deviceName);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForDevices Exception in isSite24x7IdPresentForDevices for device: "+ deviceObj);
			e.printStackTrace();
		}				
		// Reached on every path without a managed config, including exceptions.
		return false;		
	}
	
	public boolean isSite24x7IdPresentForInterfaces(String deviceName,JSONObject interfaceObj) {
		String ifIndex;
		String s24x7id;
		try {
			ifIndex = interfaceObj.optString("ifIndex");
			if(ifIndex != null && !ifIndex.isEmpty() ) {
				// parseInt throws on a non-numeric ifIndex, which leads to queuing.
				NetworkAsmInterfaceConfig asmIntfConfig =NetworkAsmModuleConfig.getInterfaceConfigByIfIndex(deviceName,Integer.parseInt(ifIndex));
				if(asmIntfConfig != null)
				{
					s24x7id = asmIntfConfig.getS24x7Id();
					// The interface must be managed and have an id other than "-1".
					if(asmIntfConfig.isManaged() && !"-1".equals(s24x7id))
					{

						interfaceObj.put("s247Id", s24x7id);
						return true;
					}
				}
			}
		}  catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForInterfaces Exception in isSite24x7IdPresentForInterfaces for device: "+ deviceName + ", interfaceObj: "+ interfaceObj);
			e.printStackTrace();
		} 
		// Every false result appends the object to the device's list, with no check for an earlier
		// entry.
		intfsToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new ArrayList<JSONObject>());
		intfsToBeSentToNetworkDiscoveryFlow.get(deviceName).add(interfaceObj);
		return false;
	}

	public static boolean validateInterfaceName(String interfaceName, JSONArray nameFilter, String nameCondition) {
		boolean conditionMet = false;
		try {
			// No filter, or a first value that is empty or not a string, returns true without
			// checking.
			if ( nameFilter != null && nameFilter.length() > 0 ) {
				JSONObject firstElement = nameFilter.getJSONObject(0);
				if ( firstElement.has("value") && (firstElement.get("value") instanceof String) && !firstElement.getString("value").equals("") ) {
					for ( int i = 0; i < nameFilter.length(); i++ ) {
						JSONObject pairs = nameFilter.getJSONObject(i);
						int key = pairs.getInt("key");
						String name = pairs.getString("value");

						// Rule keys: 0 equals, 1 not equals, 12 contains, 13 not contains, 2 regex
						// through PatternMatcherWrapper, 10 starts with, 11 ends with; other keys
						// leave the flag unchanged.
						switch ( key ) {
							case 0:
								conditionMet = interfaceName.equals(name) ? true : conditionMet;
								break;
							case 1:
								conditionMet = !interfaceName.equals(name) ? true : conditionMet;
								break;
							case 13:
								conditionMet = !interfaceName.contains(name) ? true : conditionMet;
								break;
							case 12:
								conditionMet = interfaceName.contains(name) ? true : conditionMet;
								break;
							case 2:
								try {
									PatternMatcherWrapper matcher = new PatternMatcherWrapper(name, 1000, 100000);
									conditionMet = matcher.matches(interfaceName) ? true : conditionMet;
								} catch (Exception e) {
									EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender filterInterfaces Exception In validateRegexThreshold for regex");
									e.printStackTrace();
								}
								break;
							case 10:
								conditionMet = interfaceName.startsWith(name) ? true : conditionMet;
								break;
							case 11:
								conditionMet = interfaceName.endsWith(name) ? true : conditionMet;
								break;
							default:
								break;
						}
						// With OR the first matching rule ends the loop; with AND the first miss
						// returns false.
						if (nameCondition.equals("OR") && conditionMet) {
							break;
						} else if (nameCondition.equals("AND") && !conditionMet) {
							return false;
						} else if (nameCondition.equals("AND") && conditionMet) {
							// Each rule only ever sets the flag to true, so it is reset after an
							// AND match to make the next rule prove itself: AND with "starts with
							// Gi" and "ends with /1" passes for "Gi0/1".
							conditionMet = false;
						}
					}
					// With OR, no matching rule means false; any other condition text lets the
					// method reach true.
					if (nameCondition.equals("OR") && !conditionMet) {
							return false;
					}
				}
			}
		} catch (Exception exp) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender filterInterfaces Exception In filterInterfaces 3");
			exp.printStackTrace();
		}
		// Also reached after an exception, so a failing check accepts the name.
		return true;
	}

	public boolean isSite24x7IdPresentForParentPerfCounters(String deviceName, JSONObject perfMonObj,boolean isMultiNodeHead) {
		String s24x7id;
		String perfName;
		String key="policyName";
		try {
			// A multi-node head is looked up by pdName, any other object by policyName.
			if(isMultiNodeHead) {
				key="pdName";
			}
			perfName = perfMonObj.optString(key);
			if (perfName != null && !perfName.isEmpty()) {
				NetworkAsmPerfCounterConfig asmPerfCounterConfig = NetworkAsmModuleConfig
						.getPerfCounterConfigByGraphName(deviceName, perfName);
				// An id other than "-1" is written into the object; otherwise, or on error, the
				// object is queued under the device.
				if (asmPerfCounterConfig != null && !"-1".equals(asmPerfCounterConfig.getS24x7Id())) {
					s24x7id = asmPerfCounterConfig.getS24x7Id();
					perfMonObj.put("s247Id", s24x7id);
					return true;
				}
			}
		} catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForParentPerfCounters Exception in isSite24x7IdPresentForParentPerfCounters for device: "
					+ deviceName + ", PerfObj: " + perfMonObj);
			e.printStackTrace();
		}
		perfsToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new ArrayList<JSONObject>());
		perfsToBeSentToNetworkDiscoveryFlow.get(deviceName).add(perfMonObj);
		return false;
	}
	
	
	public boolean isSite24x7IdPresentForChildPerfCounters(String deviceName,String perfMonName,JSONObject perfChildObj) {
		String pdName;
		int childObjLength=0;
		Map<String,Integer> counterMap = new HashMap<String, Integer>();
		try {
			pdName = perfChildObj.optString("pdName");
			// Both the parent counter name and the child pdName must be present; the child's id is
			// read from the config's childs object keyed by pdName.
			if(perfMonName != null && !perfMonName.isEmpty() && pdName!=null && !pdName.isEmpty() ) {
				NetworkAsmPerfCounterConfig asmPerfCounterConfig = NetworkAsmModuleConfig.getPerfCounterConfigByGraphName(deviceName, perfMonName);
				if(asmPerfCounterConfig != null && asmPerfCounterConfig.isChildAvailable())
				{
					if( asmPerfCounterConfig.getChildLength() > 0 )
					{
						JSONObject childObjs = asmPerfCounterConfig.getChilds();
						childObjLength = asmPerfCounterConfig.getChildLength();
						if(childObjLength > 0 && childObjs.has(pdName) )
						{
							perfChildObj.put("s247Id", childObjs.getString(pdName));
							return true;
						}
					}
				}
			}
		}  catch (Exception e) {

			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::FilterData isSite24x7IdPresentForChildPerfCounters Exception in isSite24x7IdPresentForChildPerfCounters for device: "+ deviceName + ", PerfName:"+perfMonName + ", perfChildObj: "+ perfChildObj);
			e.printStackTrace();
		}
		// childObjLength stays 0 when no config or children were found, so the child is then
		// queued whenever the limit is above 0.
		if(childObjLength < NetworkObjectHolder.tabularChildLimit) {
			boolean addAsNewPerf = Boolean.TRUE;
			if (perfsToBeSentToNetworkDiscoveryFlow.containsKey(deviceName) && counterMap.containsKey(deviceName + perfMonName) && counterMap.get(deviceName + perfMonName) != null) {
				Integer newCount = counterMap.get(deviceName + perfMonName);
				if(newCount > 0) {
					if((childObjLength + newCount) >= NetworkObjectHolder.tabularChildLimit) {
						addAsNewPerf =Boolean.FALSE;
					}
				}
			}
			if(addAsNewPerf) {
				perfsToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new ArrayList<JSONObject>());
				perfsToBeSentToNetworkDiscoveryFlow.get(deviceName).add(perfChildObj);
				counterMap.merge(deviceName + perfMonName, 1, Integer::sum);
			}
		}
		// Returns false for every child without an id, whether or not it was queued.
		return false;
	}

	public String getSite24x7IdForStack(String deviceName, String instance, String subType) {
		NetworkAsmDeviceConfig asmDeviceConfig;
		try {
			// A missing instance, a device that is not a stack, or a missing config (through the
			// exception) all give "-1".
			if(instance==null || instance.isEmpty()) {
				return "-1";
			}
			asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
			if(asmDeviceConfig.isStack() == false) {
				return "-1";
			}
			return asmDeviceConfig.getStackConfig().getSite24x7Id(subType, instance);
		} catch(Exception e)  {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender getSite24x7IdForStack Exception in getSite24x7IdForDisks for device: "+ deviceName + ", type: Stack, subType :"+subType +", Instance: "+instance);
			e.printStackTrace();
			return "-1";
		}
	}

	public boolean isSite24x7IdPresentForStackDiscovery(String deviceName, String instance,JSONObject stackJson) {
		NetworkAsmDeviceConfig asmDeviceConfig;
		String s247Id;
		try {
			if (instance != null && !instance.isEmpty()) {
				asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				if (asmDeviceConfig != null && asmDeviceConfig.isStack() && asmDeviceConfig.getStackConfig() != null) {
					// Stack switches are always looked up under the subType "stackswitch".
					s247Id = asmDeviceConfig.getStackConfig().getSite24x7Id("stackswitch", instance);
					if (s247Id != null && !"-1".equals(s247Id)) {
						stackJson.put("s247Id", s247Id);
						return true;
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForStackDiscovery Exception for device: "
					+ deviceName + ", instance: " + instance);
			e.printStackTrace();
		}
		// Reached whenever no usable id was found, including after an exception.
		addStackSwitchForDiscovery(deviceName,stackJson);
		return false;
	}

	public void addStackSwitchForDiscovery(String deviceName,JSONObject stackJson) {
		try {
			// Appends to the device's array, creating it on first use.
			stackSwitchesToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new JSONArray());
			stackSwitchesToBeSentToNetworkDiscoveryFlow.get(deviceName).put(stackJson);
		} catch(Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender addStackSwitchForDiscovery Exception for device: "
					+ deviceName);
			e.printStackTrace();
		}
	}

	public String getSite24x7IdForHardwareSensor(String deviceName,String key) {
		try {
			String s247Id = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName).getS247IdForHardwareSensor(key);
			// A null id becomes "-1"; a missing device config throws and also gives "-1".
			return s247Id != null ? s247Id : "-1";
		} catch(Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", String.format("NDC:: Exception in getSite24x7IdForHardwareSensor for device(%s) and key(%s)", deviceName,key));
			e.printStackTrace();
			return "-1";
		}
	}
	public boolean isSite24x7IdPresentForHardwareSensorDiscovery(String deviceName,String key,JSONObject sensorJson) {
		try {
			String s247Id = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName).getS247IdForHardwareSensor(key);
			// The id must be non-null, non-empty and not "-1"; both a miss and an exception queue
			// the sensor.
			if(s247Id != null && !"-1".equals(s247Id) && !s247Id.isEmpty()) {
				sensorJson.put("s247Id", s247Id);
				return true;
			}
			queueForHardwareSensorDiscovery(deviceName,key,sensorJson);
		} catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", String.format("NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForHardwareSensorDiscovery Exception for device(%s) and key(%s)", deviceName,key));
			e.printStackTrace();
			queueForHardwareSensorDiscovery(deviceName,key,sensorJson);
		}
		return false;
	}

	private void queueForHardwareSensorDiscovery(String deviceName, String key, JSONObject sensorJson) {
		String instance = sensorJson.optString("instance");
		// A leading dot is stripped from the instance in the caller's object, so ".1.2" becomes
		// "1.2".
		if(instance.startsWith(".")) {
			sensorJson.put("instance", instance.substring(1));
		}
		hardwareSensorsToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new JSONArray());
		hardwareSensorsToBeSentToNetworkDiscoveryFlow.get(deviceName).put(sensorJson);
	}

	public String getSite24x7IdForWlc(String deviceName, String instance, String subType) {
		NetworkAsmDeviceConfig asmDeviceConfig;
		try {
			if(instance==null || instance.isEmpty()) {
				return "-1";
			}
			asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
			// A missing instance, a non-WLC device or a missing config all give "-1".
			if(asmDeviceConfig.isWlc() == false) {
				return "-1";
			}
			return asmDeviceConfig.getWlcConfig().getSite24x7Id(subType, instance);
		} catch(Exception e)  {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender getSite24x7IdForWlc Exception in getSite24x7IdForDisks for device: "+ deviceName + ", type: Wlc, subType :"+subType +", Instance: "+instance);
			e.printStackTrace();
			return "-1";
		}
	}

	public boolean isSite24x7IdPresentForRouter(String deviceName, String instance, String subType,JSONObject json) {
		NetworkAsmDeviceConfig asmDeviceConfig;
		try {
			if (instance != null && !instance.isEmpty()) {
				asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				// The Long is unboxed for the comparison, so a null id throws and the object is
				// queued by the code after the catch.
				Long s247Id = asmDeviceConfig.getRouterConfig().getSite24x7Id(subType, instance);
				if (s247Id != -1) {
					json.put("s247Id", s247Id);
					return true;
				}
				// Objects are grouped per device and then per subType; the array is put back
				// because optJSONArray returns a new array when none exists yet.
				bgpPeersToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName,k -> new JSONObject());
				JSONArray existingChilds =bgpPeersToBeSentToNetworkDiscoveryFlow.get(deviceName).optJSONArray(subType, new JSONArray());
				existingChilds.put(json);
				bgpPeersToBeSentToNetworkDiscoveryFlow.get(deviceName).put(subType,existingChilds);
				return false;
			}
		} catch(Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForRouter Exception in  for device: "
					+ deviceName + ", type: Router, subType :" + subType + ", Instance: " + instance);
			e.printStackTrace();
		}
		// Reached with an empty instance or after an exception, and queues the object the same
		// way.
		bgpPeersToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName,k -> new JSONObject());
		JSONArray existingChilds =bgpPeersToBeSentToNetworkDiscoveryFlow.get(deviceName).optJSONArray(subType, new JSONArray());
		existingChilds.put(json);
		bgpPeersToBeSentToNetworkDiscoveryFlow.get(deviceName).put(subType,existingChilds);
		return false;
	}

	public boolean isSite24x7IdPresentForTunnel(String deviceName, String instance, String subType,JSONObject json) {
		NetworkAsmDeviceConfig asmDeviceConfig;
		try {
			if (instance != null && !instance.isEmpty()) {
				asmDeviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				// Same unboxing and queuing rules as the router lookup, in the tunnel map.
				Long s247Id = asmDeviceConfig.getTunnelConfig().getSite24x7Id(subType, instance);
				if (s247Id != -1) {
					json.put("s247Id", s247Id);
					return true;
				}
				tunnelsTobeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName,k -> new JSONObject());
				JSONArray existingChilds =tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).optJSONArray(subType, new JSONArray());
				existingChilds.put(json);
				tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).put(subType,existingChilds);
				return false;
			}
		} catch(Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender isSite24x7IdPresentForTunnel Exception in  for device: "
					+ deviceName + ", type: Tunnel, subType :" + subType + ", Instance: " + instance);
			e.printStackTrace();
		}
		tunnelsTobeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName,k -> new JSONObject());
		JSONArray existingChilds =tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).optJSONArray(subType, new JSONArray());
		existingChilds.put(json);
		tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).put(subType,existingChilds);
		return false;
	}

	public void addTunnelsForDiscovery(String deviceName,String subType,JSONObject json) {
		try {
			// Queues unconditionally, and any exception is ignored.
			tunnelsTobeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName,k -> new JSONObject());
			JSONArray existingChilds =tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).optJSONArray(subType, new JSONArray());
			existingChilds.put(json);
			tunnelsTobeSentToNetworkDiscoveryFlow.get(deviceName).put(subType,existingChilds);
		} catch (Exception ignore) {

		}
	}

	public String getSite24x7IdForDisks(String deviceName, JSONObject diskObj) {
		String diskName = diskObj.optString("name");
		if (diskName != null && !diskName.isEmpty()) {
			// A disk found by name returns its config's id.
			NetworkAsmDisksConfig asmDisksConfig = NetworkAsmModuleConfig.getDiskConfigByDiskName(deviceName, diskName);
			if (asmDisksConfig != null) {
				return asmDisksConfig.getS24x7id();
			}
		}
		ConcurrentHashMap<String, NetworkAsmDisksConfig> allDisksConfigByDeviceName = NetworkAsmModuleConfig.getAllDisksConfigByDeviceName(deviceName);
		// An unknown disk is queued when the device has no disk configs at all, or has at least
		// one but fewer than asmDisksLimit; with a limit of 10, nine configs queue it and ten do
		// not.
		if (allDisksConfigByDeviceName == null || (allDisksConfigByDeviceName != null && !allDisksConfigByDeviceName.isEmpty()
				&& allDisksConfigByDeviceName.size() < NetworkObjectHolder.asmDisksLimit)) {
			perfsToBeSentToNetworkDiscoveryFlow.computeIfAbsent(deviceName, k -> new ArrayList<JSONObject>());
			perfsToBeSentToNetworkDiscoveryFlow.get(deviceName).add(diskObj);
		}
		// null is returned whether or not the disk was queued.
		return null;
	}

	public String getSite24x7IdForProcess(String deviceName, JSONObject processObj) {
		String processName = processObj.optString("name");
		if (processName != null && !processName.isEmpty()) {
			// The config is found by ServerUtil's unique process name rather than the raw name; a
			// miss returns "-1" and nothing is queued.
			NetworkAsmProcessConfig asmProcessConfig = NetworkAsmModuleConfig.getProcessConfigByProcessName(deviceName,ServerUtil.getProcessUniqueName(processObj));
			if (asmProcessConfig != null) {
				return asmProcessConfig.getS24x7id();
			}
		}
		return "-1";
	}

	public String getSite24x7IdForServices(String deviceName, JSONObject serviceObj)  {
		String serviceName;
		NetworkAsmServicesConfig asmServiceConfig;
		try {
			if (serviceObj == null) {
				return null;
			}
			if (!serviceObj.has("name")) {
				return null;
			}
			serviceName = serviceObj.getString("name");
			if (serviceName == null || serviceName.isEmpty()) {
				return null;
			}
			// A missing service config throws when its id is read, which the catch turns into
			// null.
			asmServiceConfig = NetworkAsmModuleConfig.getServiceConfigByServiceName(deviceName, serviceName);
			if (asmServiceConfig.getS24x7id() == null || asmServiceConfig.getS24x7id().isEmpty()) {
				return null;
			}
			return asmServiceConfig.getS24x7id();
		} catch (Exception e) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "NDC:: DISCOVERYTRACE::NetworkDataSender getSite24x7IdForServices Exception in getSite24x7IdForServices for device: " + deviceName + ", PerfObj: " + serviceObj);
			e.printStackTrace();
			return null;
		}
	}

	private HashSet<String> getNotReachableDevicesDuringDiscovery() {
		HashSet<String> notReachableDevices = new HashSet<String>();
		try {
			// Devices whose DeviceReachable property is 'no'.
			JSONArray result = RestAPIClient.parseQueryResult(apiclient.submitQuery("select name from topouserprops where propname='DeviceReachable' and propval = 'no'"));
			result.forEach((row) -> notReachableDevices.add(((JSONObject)row).getString("name")));
		} catch (Exception e) {
			// On failure an empty set is returned, so no device is treated as unreachable.
			EUMLog.log("NETWORK","Exception in getNotReachableDevicesDuringDiscovery" + e.getMessage());
		}
		return notReachableDevices;
	}	
}
