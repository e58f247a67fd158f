/*
 * Discovers new network devices and the unconfigured children on known ones (interfaces,
 * performance dials, BGP peers, tunnels, hardware sensors, stack switches) and posts them as
 * gzip-compressed JSON batches to the receiver path. The static entry points build a discovery map
 * and schedule a new instance with it. The constructor reads the map and drops devices already
 * marked as in discovery. run() fills the per-device maps from SQL queries, builds one JSON object
 * per device in monArray, splits it first by weight and then by text length, and posts each chunk.
 * The static devicesInDiscovery map is shared by every instance and static helper, and stamps each
 * device so that repeat requests within the timeout are skipped.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmDiscoveryRulesConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkAsmPerfCounterConfig;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.hardware.HardwarePerformanceConstants;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.tunnel.TunnelPerformanceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDiscoveryManager implements Runnable {

	/**
	 * Sends the SQL queries, reads the device list and deletes interfaces; a new client is created
	 * for every instance.
	 */
	RestAPIClient client = null;
	/**
	 * Holds one JSON object per device to be posted, filled by run() or getNewlyAddedDeviceObj and
	 * then read by calculateWeight. It stays null when the constructor receives a null map.
	 */
	private JSONArray monArray = null;
	/**
	 * Maps a device name to its dial objects, filled by constructPerfMonMaps and read by
	 * setChildObj and getNewlyAddedDeviceObj.
	 */
	Map<String, JSONArray> deviceToPerfsMap = null;
	/**
	 * Maps a device name to its unconfigured interface rows, filled only through addToInfObj and
	 * filtered again each time it is read.
	 */
	Map<String, JSONArray> deviceToIntfsMap = null;
	Map<String, JSONArray> deviceToRouterMap = null;
	/**
	 * Stays -1 unless rule_id is given; only a value above zero is copied into device objects as
	 * rule_id.
	 */
	private long receivedRuleId = -1;
	/**
	 * Holds the interface rule lists read by filterInterfaces (types, admin_status, oper_status,
	 * and optionally name_filter with name_condition). They are used only for DEVICE discoveries
	 * that are not isASM.
	 */
	private JSONObject discoveryRules = null;

	private static String logPrefix = "[Network NetworkDiscoveryManager] : ";
	private static String logModule = "NEW_NW_DC_DISCOVERY_FLOW";

	/**
	 * Selects which maps run() builds and which children it adds. The values used are DEVICE,
	 * PERFMON, INTERFACE, CHILD, routerPerformance, tunnels, hardware_sensors and stackswitches.
	 */
	private String discoveryType;
	/**
	 * Comes from the map's server key. It is sent as a header and as each object's server field.
	 * When true, filterInterfaces skips the type and status rules and constructInterfaceMaps
	 * applies asmInterfaceLimit.
	 */
	private boolean isASM;
	private List<String> devices;
	/**
	 * Either "ALL", meaning no graph filter, or comma-separated graph ids added as an IN clause.
	 * When it is null or empty, getPerfObj adds nothing.
	 */
	private String selectedMons;
	/**
	 * Either "ALL" or comma-separated ifIndex numbers for the interface query. When it is null or
	 * empty, getIntfObj adds nothing.
	 */
	private String selectedIntfs;
	private String discoveryName;
	private boolean isAssociateDeviceTemplate = false;
	/**
	 * Each child JSON below is keyed by device name; values are template-to-array objects for
	 * peers and tunnels, and arrays for sensors and stack switches.
	 */
	private JSONObject bgpPeersJson;
	private JSONObject tunnelsJson;
	private JSONObject hardwareSensorsJson;
    private JSONObject stackSwitchesJson;
	private String tagIds;

	/**
	 * Maps a device name to the millisecond time it was last stamped. A stamp younger than
	 * DEVICE_IN_DISCOVERY_TIMEOUT makes later requests skip that device. Entries are cleared by
	 * removeFromDevicesInDiscovery, or dropped by isDeviceAlreadyInDiscovery once stale.
	 */
	public static Map<String, Long> devicesInDiscovery = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Copies the discovery map into fields. For a null map, every collection stays null. If
	 * CheckIfDevicesAlreadyInDiscovery leaves no devices, the constructor returns before reading
	 * the remaining keys, and run() then stops at its own size check.
	 */
	public NetworkDiscoveryManager(Map discoveryObj) {

		client = new RestAPIClient(33);
		if (discoveryObj != null) {

			monArray = new JSONArray();
			deviceToPerfsMap = new HashMap<String, JSONArray>();
			deviceToIntfsMap = new HashMap<String, JSONArray>();
			deviceToRouterMap = new HashMap<String, JSONArray>();

			if (discoveryObj.get("type") != null) {
				discoveryType = String.valueOf(discoveryObj.get("type"));
			}

			// Defaults are set before the explicit keys are read, so selectedMonitors or
			// selectedIntfs given with a DEVICE type still override "ALL".
			if ("DEVICE".equals(discoveryType)) {
				selectedMons = "ALL";
				selectedIntfs = "ALL";
			}

			if (discoveryObj.get("devices") != null) {
				// The caller's list object is kept, so the removeAll in
				// CheckIfDevicesAlreadyInDiscovery also shrinks the list the caller passed in.
				devices = (List<String>) discoveryObj.get("devices");
			}

			// Must run before the size check: it removes recently stamped devices and stamps every
			// device that remains with the current time.
			CheckIfDevicesAlreadyInDiscovery();
			if (devices.size() < 1) {
				return;
			}

			if (discoveryObj.get("rule_id") != null) {
				// Parsed from the value's text, so both numbers and numeric strings work; any
				// other text throws NumberFormatException out of the constructor.
				receivedRuleId = Long.parseLong(discoveryObj.get("rule_id").toString());
			}

			if (discoveryObj.get("discovery_rule") != null) {
				// Rebuilding from toString() accepts either a JSONObject or JSON text, and the
				// instance gets its own object, separate from the value in the map.
				discoveryRules = new JSONObject(discoveryObj.get("discovery_rule").toString());
			}

			if (discoveryObj.get("selectedMonitors") != null) {
				selectedMons = discoveryObj.get("selectedMonitors").toString();
			}

			if (discoveryObj.get("selectedIntfs") != null) {
				selectedIntfs = discoveryObj.get("selectedIntfs").toString();
			}
			if (discoveryObj.get("server") != null) {
				// parseBoolean returns true only for the text "true" in any letter case;
				// everything else becomes false.
				isASM = Boolean.parseBoolean(discoveryObj.get("server").toString());
			}

			if (discoveryObj.get("discoveryname") != null) {
				discoveryName = discoveryObj.get("discoveryname").toString();
			}

			if (discoveryObj.get("tagIds") != null) {
				tagIds = discoveryObj.get("tagIds").toString();
			}
			if (discoveryObj.get("isAssociateDeviceTemplate") != null) {
				isAssociateDeviceTemplate = Boolean.parseBoolean(discoveryObj.get("isAssociateDeviceTemplate").toString());
			}
			if (discoveryObj.get("BGP_PEER") != null) {
				// The four child objects are re-parsed from text for the same reason as
				// discovery_rule, and each is read per device in run().
				bgpPeersJson = new JSONObject(discoveryObj.get("BGP_PEER").toString());
			}
			if (discoveryObj.get("TUNNELS") != null) {
				tunnelsJson = new JSONObject(discoveryObj.get("TUNNELS").toString());
			}
			if (discoveryObj.get("HARDWARE_SENSORS") != null) {
				hardwareSensorsJson = new JSONObject(discoveryObj.get("HARDWARE_SENSORS").toString());
			}
            if (discoveryObj.get("STACKSWITCHES") != null) {
                stackSwitchesJson = new JSONObject(discoveryObj.get("STACKSWITCHES").toString());
            }

			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager executing for devices: "
					+ devices + ", discoveryType:" + discoveryType + ", selectedMonitors:" + selectedMons
					+ ", selectedIntfs:" + selectedIntfs + ", isASM" + isASM);
		}

	}// NO CHECKSTYLE ConstructorsCodeLength

	@Override
	public void run() {

		try {

			// These four types are compared ignoring case, while DEVICE, PERFMON, INTERFACE and
			// CHILD must match exactly.
			boolean isRouterType = "routerPerformance".equalsIgnoreCase(discoveryType);
			boolean isTunnelType = "tunnels".equalsIgnoreCase(discoveryType);
			boolean isHardwareSensorType = "hardware_sensors".equalsIgnoreCase(discoveryType);
            boolean isStackSwitchType = "stackswitches".equalsIgnoreCase(discoveryType);

			if (devices.size() < 1) {
				return;
			}

			// Dial maps are built for DEVICE, PERFMON, CHILD and any type not named in this
			// condition.
			if (!"INTERFACE".equals(discoveryType) && !isRouterType && !isTunnelType && !isHardwareSensorType && !isStackSwitchType){
				constructPerfMonMaps();
			}

			// Interface maps are built for DEVICE, INTERFACE, CHILD and any type not named in this
			// condition.
			if (!"PERFMON".equals(discoveryType) && !isRouterType && !isTunnelType && !isHardwareSensorType && !isStackSwitchType) {
				constructInterfaceMaps();
			}

			// DEVICE posts whole device records; every other type builds one object per device
			// that may collect several child kinds.
			if ("DEVICE".equals(discoveryType)) {
				getNewlyAddedDeviceObj();
			} else {
				for (String device : devices) {
					JSONObject childObj = new JSONObject();
					if ("PERFMON".equals(discoveryType) || "CHILD".equals(discoveryType)) {
						getPerfObj(device, childObj);
					}
					if ("INTERFACE".equals(discoveryType) || "CHILD".equals(discoveryType)) {
						getIntfObj(device, childObj);
					}
					// Peers are added for routerPerformance or CHILD, and also whenever
					// bgpPeersJson has entries. sendDataToDiscoveryFlow picks a single type but
					// passes every non-empty child set, so for example a PERFMON run can also
					// carry peers.
					if ((isRouterType || "CHILD".equals(discoveryType))
					    || (bgpPeersJson != null && !bgpPeersJson.isEmpty())) {
						getChildJsonObj(device, childObj, "routerPerformance", bgpPeersJson);
					}
					if ((isTunnelType || "CHILD".equals(discoveryType))
					    || (tunnelsJson != null && !tunnelsJson.isEmpty())) {
						getChildJsonObj(device, childObj, "tunnels", tunnelsJson);
					}
					if ((isHardwareSensorType || "CHILD".equals(discoveryType))
					    || (hardwareSensorsJson != null && !hardwareSensorsJson.isEmpty())) {
						getChildArrayObj(device, childObj, "hardware_sensors", hardwareSensorsJson);
					}
                    if ((isStackSwitchType || "CHILD".equals(discoveryType))
                        || (stackSwitchesJson != null && !stackSwitchesJson.isEmpty())) {
                        getChildArrayObj(device, childObj, "stackswitches", stackSwitchesJson);
                    }
					// A device for which nothing qualified leaves childObj empty and is not
					// posted.
					if (childObj.length() > 0) {
						monArray.put(childObj);
					}
				}
			}

			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE:: NetworkDiscoveryManager monArray length "
					+ monArray.length());

			// Nothing to send; the second phase would also skip an empty array.
			if (monArray.length() == 0) {
				return;
			}

			if (NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager Response for devices: " + devices
						+ ", response:" + monArray);
			}

		}
		catch (Exception e) {
			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager Exception called for devices: " + devices
							+ ", discoveryType:" + discoveryType + ", selectedMonitors:" + selectedMons
							+ ", selectedIntfs:" + selectedIntfs + ", isASM" + isASM);
			e.printStackTrace();
		}

		try {

			// monArray is null when the constructor received a null map.
			if (monArray != null && monArray.length() > 0) {
				// Each weight group is split further by text length, so one post never mixes
				// devices from different weight groups.
				List<JSONArray> weightSegregatedMonArrays = calculateWeight(monArray);
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE:: NetworkDiscoveryManager weightSegregatedMonArrays size "
								+ weightSegregatedMonArrays.size());
				if (weightSegregatedMonArrays.size() > 0) {
					for (JSONArray segMonArray : weightSegregatedMonArrays) {
						if (segMonArray.length() > 0) {
							EUMLog.log(logModule,
									logPrefix + "DISCOVERYTRACE:: NetworkDiscoveryManager segMonArray length "
											+ segMonArray.length());
							// The limit counts JSON characters; see chunkData.
							List<JSONArray> chunkedObjArray = chunkData(segMonArray,
									NetworkObjectHolder.getFileUploadMaxSize());
							EUMLog.log(logModule, logPrefix
									+ "DISCOVERYTRACE::NetworkDiscoveryManager after size after bytes restriction : "
									+ chunkedObjArray.size());
							if (chunkedObjArray != null && chunkedObjArray.size() > 0) {
								try {
									List<Header> customHeaders = new ArrayList<Header>();
									// One transceiver with these headers is built per weight group
									// and reused for each of its chunks.
									customHeaders.add(new BasicHeader("isASM", isASM));
									customHeaders.add(new BasicHeader("discoveryType", discoveryType));
									HttpDataTransceiver httpDataTransceiver = new HttpDataTransceiver(
											"/network/NetworkDiscoveryReceiver", "POST",
											customHeaders);
									for (int i = 0; i < chunkedObjArray.size(); i++) {
										JSONArray chunkedObj = chunkedObjArray.get(i);
										if (chunkedObj != null && chunkedObj.length() > 0) {
											// adding to DID list for all devices
											// in chunkedObj to reduce chances of
											// consecutive calls
											extendTimeForDevicesInDiscovery(chunkedObj);
											String result = httpDataTransceiver.postGzipData(chunkedObj.toString());
											// A null or empty reply is retried once after a 2 s
											// pause, with the devices stamped again before the
											// retry.
											if (result == null || result.isEmpty()) {
												Thread.sleep(2 * 1000);
												// adding to DID list for all
												// devices in chunkedObj to
												// reduce chances of consecutive
												// calls
												extendTimeForDevicesInDiscovery(chunkedObj);
												result = httpDataTransceiver.postGzipData(chunkedObj.toString());
											}
											if (result != null && !result.isEmpty()) {
												JSONObject responseJson = new JSONObject(result);
												EUMLog.log(logModule,
														logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager"
																+ " http response : " + responseJson);
												// optBoolean returns false when kafkasubmit is
												// missing, so the stamps are cleared at once unless
												// the reply sets it true. A true reply leaves the
												// devices marked until their timeout runs out.
												if (!responseJson.optBoolean("kafkasubmit")) {
													for (int j = 0; j < chunkedObj.length(); j++) {
														String deviceName = chunkedObj.getJSONObject(j)
																.optString("deviceName");
														EUMLog.log(logModule,
																logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager"
																		+ " properties " + responseJson
																		+ ", for deviceName " + deviceName);
														removeFromDevicesInDiscovery(deviceName, logPrefix);
													}
												}
											} else {
												// The stamps stay in place here, so the timeout
												// alone decides when these devices can be discovered
												// again.
												EUMLog.log(logModule,
														logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager "
																+ "http response is NULL even after retry: " + result);
											}

										}
										// Pauses 5 s between chunks of the same group, but not
										// after the last chunk.
										if (chunkedObjArray.size() > 1 && i < chunkedObjArray.size() - 1) {
											EUMLog.log(logModule, logPrefix
													+ "DISCOVERYTRACE::NetworkDiscoveryManager run sleeping 5s before processing next Array");
											Thread.sleep(5000);
										}
									}

								} catch (Exception e) {
									// The catch sits inside the group loop, so a failure in one
									// weight group is logged and the next group is still sent.
									EUMLog.log(logModule, logPrefix
											+ "DISCOVERYTRACE::NetworkDiscoveryManager run Exception in outer run");
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {

			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager run Exception in outer run");
			e.printStackTrace();
		}
	}

    /**
     * Re-stamps every device named in the chunk. getString throws when an object has no
     * deviceName, and that exception ends the current group in run() before its post.
     */
    private void extendTimeForDevicesInDiscovery(JSONArray chunkedObj) {
        if (chunkedObj != null && !chunkedObj.isEmpty()) {
            for (int j = 0; j < chunkedObj.length(); j++) {
                String deviceName = chunkedObj.getJSONObject(j).getString("deviceName");
                if (deviceName != null && !deviceName.isEmpty()) {
                    devicesInDiscovery.put(deviceName, System.currentTimeMillis());
                }
            }
        }
    }

	/**
	 * Splits monArray into groups whose summed weight stays strictly below
	 * getMaxAllowedDiscoveryWeightage. An object without monitorkey adds the device weight. Each
	 * peer, tunnel, interface or sensor adds the interface weight, and each dial adds the
	 * perf-counter weight once per instance, or once if it has no instances. Example with allowed
	 * 100, device weight 30 and interface weight 1: two new devices with 50 interfaces each weigh
	 * 80 apiece; 80+80 is not below 100, so the first becomes its own group and the second starts
	 * a new one.
	 */
	private List<JSONArray> calculateWeight(JSONArray monArray) {
		List<JSONArray> calculatedArray = new ArrayList<>();
		int totalAllowedWeight = NetworkObjectHolder.getMaxAllowedDiscoveryWeightage();
		if (monArray.length() > 0) {
			int totalMonitorWeight = 0;
			JSONArray tempArray = new JSONArray();
			for (int i = 0; i < monArray.length(); i++) {
				int individualMonWeight = 0;
				JSONObject monObject = monArray.getJSONObject(i);
				if (!monObject.has("monitorkey")) {	// New Device
					individualMonWeight += NetworkObjectHolder.getDevicesDiscoveryWeightage();
				}
				if (monObject.has("routerPerformance")	// Router
						&& monObject.getJSONObject("routerPerformance").length() > 0) {
					
					// The key count of routerPerformance is the number of template entries, not
					// the number of peers inside them.
					int peersCount = monObject.getJSONObject("routerPerformance").length();
					if (monObject.has("monitorkey")	// Monitor
							|| peersCount > 0) { // New peers under existing monitor
						individualMonWeight += peersCount * NetworkObjectHolder.getInterfacesDiscoveryWeightage();
					} else {
						continue;
					}
				} 
				// Tunnels are weighed like peers, by the key count of the tunnels object.
				if (monObject.has("tunnels")	// Firewall
						&& monObject.getJSONObject("tunnels").length() > 0) {
					int tunnelCount = monObject.getJSONObject("tunnels").length();
					if (monObject.has("monitorkey")	// Monitor
							|| tunnelCount > 0) { // New tunnel under existing monitor
						individualMonWeight += tunnelCount * NetworkObjectHolder.getInterfacesDiscoveryWeightage();
					} else {
						continue;
					}
				}
				if (monObject.has("interfaces")	// Interfaces
						&& monObject.getJSONArray("interfaces").length() > 0) {
					int interfacesCount = monObject.getJSONArray("interfaces").length();
					if (monObject.has("monitorkey")	// Monitor
							|| interfacesCount > 0) { // New Interfaces under existing monitor
						individualMonWeight += interfacesCount * NetworkObjectHolder.getInterfacesDiscoveryWeightage();
					} else {
						continue;
					}
				}
				if (monObject.has("dials")	// Dials
						&& monObject.getJSONArray("dials").length() > 0) { 
					JSONArray dials = monObject.getJSONArray("dials");
					int dialCount = 0;
					// Example: dials [{instances:[a,b,c]}, {}] count 3+1 = 4.
					for (int j = 0; j < dials.length(); j++) {
						JSONObject dialObject = dials.getJSONObject(j);
						if (dialObject.has("instances")	// Dials Instances for each dials
								&& dialObject.getJSONArray("instances").length() > 0) {
							dialCount += dialObject.getJSONArray("instances").length();
						} else { // The dials which doesn't have instances
							dialCount += 1;
						}
					}
					individualMonWeight += dialCount * NetworkObjectHolder.getPerfCountersDiscoveryWeightage();
				} 
				if (monObject.has("hardware_sensors") // Hardware Sensors
						&& monObject.getJSONArray("hardware_sensors").length() > 0) {
					int sensorsCount = monObject.getJSONArray("hardware_sensors").length();
					if (monObject.has("monitorkey")	// Monitor
							|| sensorsCount > 0) { // New Sensors under existing monitor
						individualMonWeight += sensorsCount * NetworkObjectHolder.getInterfacesDiscoveryWeightage();
					} else {
						continue;
					}
				} 
				// The length test runs before adding, so a group can reach
				// globalMaxDevicesPerThread + 1 objects.
				if (totalMonitorWeight + individualMonWeight < totalAllowedWeight
						&& tempArray.length() <= NetworkObjectHolder.globalMaxDevicesPerThread) {
					tempArray.put(monObject);
					totalMonitorWeight += individualMonWeight;
				} // If more devices added to this thread and weight is going higher
				else if (totalMonitorWeight > 0) { // If any device already exists in this tempArray, flush it and start a new array.
					calculatedArray.add(tempArray);
					tempArray = new JSONArray();
					totalMonitorWeight = 0;
					if (individualMonWeight < totalAllowedWeight) { // The device weight is lesser than totalAllowedWeight
						tempArray.put(monObject);
						totalMonitorWeight += individualMonWeight;
					} else {
						EUMLog.log(logModule, logPrefix + "Skip1 this device in discovery due to oversize " + monObject);
					}
				} else {
					// An object that does not fit even an empty group is logged and left out of
					// every group.
					EUMLog.log(logModule, logPrefix + "Skip2 this device in discovery due to oversize " + monObject);
				}
			}
			// Adds the last open group, which the loop never closes on its own.
			if (totalMonitorWeight > 0 && tempArray.length() > 0) {
				calculatedArray.add(tempArray);
			}
		} else {
			// An empty input comes back as a single empty group; run() never calls this with an
			// empty array.
			calculatedArray.add(monArray);
		}
		return calculatedArray;
	}

	/**
	 * Limits are measured in characters of the JSON text, not in compressed or encoded bytes. If
	 * the whole array fits, it goes out as one chunk. Otherwise objects are packed in order, and
	 * any single object whose text in its own array brackets is over the limit is left out and
	 * only counted in the log.
	 */
	private List<JSONArray> chunkData(JSONArray monArray, int limitSize) {
		List<JSONArray> splittedArrays = new ArrayList<JSONArray>();
		try {
			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray size of the json is "
					+ monArray.toString().length() + ", limitSize is " + limitSize);
			JSONArray skippedArrays = new JSONArray();
			if (monArray.toString().length() > limitSize) {
				// 1. Add elements to a temp array
				JSONArray tempArray = new JSONArray();
				for (int i = 0; i < monArray.length(); i++) {
					JSONObject monObject = monArray.getJSONObject(i);
					// The +2 counts the brackets of a one-element array, so any object accepted
					// here fits in a chunk on its own and the retry below ends.
					if (monObject.toString().length() + 2 <= limitSize) {
						EUMLog.log(logModule, logPrefix
								+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray Adding "
								+ monObject.optString("deviceName"));
						tempArray.put(monObject);
					} else {
						EUMLog.log(logModule, logPrefix
								+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray skipping "
								+ monObject.optString("deviceName"));
						skippedArrays.put(monObject);
					}
					// Example with limit 100 and objects of 40 characters: [a,b] is 2+40+1+40 = 83
					// characters; adding c makes 124, so c is removed, [a,b] is stored, and i--
					// retries c in a fresh array.
					if (tempArray.toString().length() > limitSize) {
						// 2. Size has exceeded the limit and hence,
						// we remove the last element and store the temp array
						tempArray.remove(tempArray.length() - 1);
						EUMLog.log(logModule, logPrefix
								+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray splitting so far for " + tempArray.length() + " devices");
						splittedArrays.add(tempArray);
						i--;
						tempArray = new JSONArray();
					}
				}
				// Stores the final partial chunk, which the loop never flushes.
				if (tempArray.length() > 0) {
					EUMLog.log(logModule, logPrefix
							+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray splitting orphaned tempArray for " + tempArray.length() + " devices");
					splittedArrays.add(tempArray);
				}
			} else {
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray"
								+ " full Obj is lesser than LIMIT_SIZE:" + limitSize + " for " + monArray.length() + " devices");
				splittedArrays.add(monArray);
			}
			for (int i = 0; i < splittedArrays.size(); i++) {
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray The size of added arrays for list "
						+ i + " is " + splittedArrays.get(i).length());
			}
			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager splitMonArray The size of skipped arrays "
							+ skippedArrays.length());
		} catch (Exception e) {
			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager Exception in splitMonArray");
			// On an exception, the chunks split so far are returned and the remaining objects are
			// not sent.
			e.printStackTrace();
		}
		return splittedArrays;
	}

	/**
	 * Fills one device's child object: monitorkey, deviceName, server, and type from
	 * NetUtils.getDeviceDetails when the object has none yet. For PERFMON with dials it adds
	 * dials. For any other type that has interface rows, including routerPerformance and tunnels,
	 * it puts the filtered interfaces again, which also calls manageInterfaces again. Peers and
	 * tunnels are added only for their own type. Errors are logged and the partly filled object is
	 * returned.
	 */
	private JSONObject setChildObj(String device, String s24x7Id, String type, JSONObject childObj) {
		try {
			childObj.put("monitorkey", s24x7Id);
			childObj.put("deviceName", device);
			childObj.put("server", isASM);

			if (!childObj.has("type")) {
				HashMap<String, String> deviceDetails = NetUtils.getDeviceDetails(device);
				if (deviceDetails != null && deviceDetails.containsKey("type")) {
					childObj.put("type", deviceDetails.get("type"));
				}
			}

			// For PERFMON the dials branch is taken whenever dials exist, so interfaces are not
			// touched by that call.
			if ("PERFMON".equalsIgnoreCase(type) && deviceToPerfsMap.containsKey(device)) {
				// Sending device info + dials data
				childObj.put("dials", deviceToPerfsMap.get(device));
				childObj.put("isAssociateDeviceTemplate", isAssociateDeviceTemplate);
				EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager setChildObj for " + type
						+ ", Adding monArray element : " + device + "--->" + deviceToPerfsMap.get(device));

			} else if (deviceToIntfsMap.containsKey(device)) {
				// Sending device info + interfaces data
				JSONArray intfObjs = deviceToIntfsMap.get(device);
				intfObjs = filterInterfaces(device, intfObjs);
				childObj.put("interfaces", intfObjs);
				EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager setChildObj for " + type
						+ ", Adding monArray element : " + device + "--->" + deviceToIntfsMap.get(device));
			}

			if ("routerPerformance".equalsIgnoreCase(type)) {
				// getChildJsonObj has already checked that the device key exists, so this reads
				// that device's template-to-array object.
				JSONObject childJSON = bgpPeersJson.getJSONObject(device);
				childJSON = filterChildDataByDiscoveryCriteria(childJSON, "Router", device);
				childObj.put("routerPerformance", childJSON);
				EUMLog.log(logModule, logPrefix +
				    "DISCOVERYTRACE :: NetworkDiscoveryManager setChildObj for " + type
				        + ", Adding monArray element :" + device + "--- >" + bgpPeersJson.get(device));
			}

			if ("tunnels".equalsIgnoreCase(type)) {
				JSONObject childJSON = tunnelsJson.getJSONObject(device);
				childJSON = filterChildDataByDiscoveryCriteria(childJSON, "Firewall", device);
				childObj.put("tunnels", childJSON);
				EUMLog.log(logModule, logPrefix +
				    "DISCOVERYTRACE :: NetworkDiscoveryManager setChildObj for " + type
				        + ", Adding monArray element :" + device + "--- >" + tunnelsJson.get(device));
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE::NetworkDiscoveryManager setChildObj Exception In setChildObj List");
			e.printStackTrace();
		}
		return childObj;
	}

	private void getChildJsonObj(String device, JSONObject childObj, String type, JSONObject childJson) {
		try {

		    // Only devices present in the child JSON and known with an s24x7Id other than "-1" get
		    // an entry.
		    if (childJson != null && childJson.length() > 0 && childJson.has(device)
		            && childJson.get(device) != null) {

				String s24x7Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(device);

				if (!s24x7Id.equals("-1")) {

					setChildObj(device, s24x7Id, type, childObj);
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE :: NetworkDiscoveryManager Exception in getChildObj");
			e.printStackTrace();
		}
	}

	/**
	 * Writes monitorkey, deviceName and the child array directly instead of calling setChildObj,
	 * so these objects get no server, type or interfaces from this call. Only hardware_sensors are
	 * filtered by discovery criteria; stack switch arrays go out as received.
	 */
	private void getChildArrayObj(String device, JSONObject childObj, String childType, JSONObject childJson) {
		try {
			if (childJson != null && childJson.length() > 0 && childJson.has(device) && childJson.get(device) != null) {
				String s24x7Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(device);
				if (!s24x7Id.equals("-1")) {
					childObj.put("monitorkey", s24x7Id);
					childObj.put("deviceName", device);
					JSONArray childArray = childJson.getJSONArray(device);
					if ("hardware_sensors".equals(childType)) {
						childArray = filterChildArrayByDiscoveryCriteria(childArray, "HardwareSensor", device);
					}
					childObj.put(childType, childArray);
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE :: NetworkDiscoveryManager Exception in getChildArrayObj for type: " + childType);
			e.printStackTrace();
		}
	}

	/**
	 * Adds dials only when a selection exists, the device has entries in deviceToPerfsMap, it
	 * appears in getDeviceListJSON, and its s24x7Id is not "-1".
	 */
	private void getPerfObj(String device, JSONObject childObj) {

		if (!(selectedMons == null || selectedMons.isEmpty()) && !(device == null || device.isEmpty())) {

			if (deviceToPerfsMap.get(device) != null) {
				JSONObject asmDeviceList = NetworkAsmModuleConfig.getDeviceListJSON();
				// Sending device info to DC
				if ((asmDeviceList != null && asmDeviceList.length() > 0) && asmDeviceList.has(device)) {

					try {
						String s24x7Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(device);
						if (!s24x7Id.equals("-1")) {

							setChildObj(device, s24x7Id, "PERFMON", childObj);
						}
					} catch (Exception e) {
						EUMLog.log(logModule,
								logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager getPerfObj Exception In getPerfObj");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Uses the same checks as getPerfObj, but against deviceToIntfsMap and selectedIntfs.
	 */
	private void getIntfObj(String device, JSONObject childObj) {

		if (!(selectedIntfs == null || selectedIntfs.isEmpty()) && !(device == null || device.isEmpty())) {

			if (deviceToIntfsMap.get(device) != null) {
				JSONObject asmDeviceList = NetworkAsmModuleConfig.getDeviceListJSON();
				// Sending device info to DC
				if ((asmDeviceList != null && asmDeviceList.length() > 0) && asmDeviceList.has(device)) {

					try {
						String s24x7Id = NetworkAsmModuleConfig.getSite24x7IdForDevice(device);
						if (!s24x7Id.equals("-1")) {
							Boolean intfSet = false;
							if (!intfSet) {
								setChildObj(device, s24x7Id, "INTERFACE", childObj);
							}
						}
					} catch (Exception e) {
						EUMLog.log(logModule,
								logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager getIntfObj Exception In getIntfObj");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds one full record per requested device from the client's device list and appends it to
	 * monArray. The record object taken from the returned map is changed in place: rule_id, dials,
	 * filtered interfaces, server and tag_ids are added and status is removed. Devices in the
	 * combined WLC AP set are skipped, both under the name given and under the name from
	 * NetUtils.getProperDeviceName.
	 */
	private void getNewlyAddedDeviceObj() {
		if (!(devices == null || devices.size() <= 0)) {
			int devicesSize = devices.size();

			Map<String, JSONObject> devicesListasMap = client.getDevicesListasMap();

			if (!(devicesListasMap == null || devicesListasMap.size() <= 0)) {

				Set<String> pureWLCDevices = client.getWLCAPDevices();
				pureWLCDevices.addAll(NetworkAsmModuleConfig.getWLCAsNetworkDevices());

				for (String device : devices) {
					if (pureWLCDevices.contains(device)) {
						continue; // Ignore the wlc AP devices while adding the
						// devices to DC
					}

					try {
						// The name is normalised before the second check and before the map
						// lookups, so both maps must be keyed by the normalised name.
						device = NetUtils.getProperDeviceName(device);
						if (!pureWLCDevices.contains(device)) {
							if (!(devicesListasMap.get(device) == null)) {

								JSONObject deviceObj = devicesListasMap.get(device);
								if (receivedRuleId > 0) {
									deviceObj.put("rule_id", receivedRuleId);
								}
								deviceObj.remove("status");
								if (!(deviceToPerfsMap.get(device) == null)) {
									deviceObj.put("dials", deviceToPerfsMap.get(device));
								}
								if (!(deviceToIntfsMap.get(device) == null)) {
									deviceObj.put("interfaces",
											filterInterfaces(device, deviceToIntfsMap.get(device)));
								}
								deviceObj.put("server", isASM);
								if (tagIds != null && !tagIds.isEmpty()) {
									deviceObj.put("tag_ids", tagIds);
								}
								monArray.put(deviceObj);
								// With a single device there is nothing more to look for, so the
								// loop ends after its record.
								if (devicesSize == 1) {
									return;
								}

							}

						}
					} catch (Exception e) {
						EUMLog.log(logModule, logPrefix
								+ "DISCOVERYTRACE::NetworkDiscoveryManager getNewlyAddedDeviceObj Exception In getNewlyAddedDeviceObj");
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Keeps the non-negative integers; for example [6,-1,24] becomes [6,24]. An entry that is not
	 * an int throws, and the values gathered up to that point are returned.
	 */
	private ArrayList<Integer> convertJSONtoArrayList(JSONArray arrayToConvert) {
		ArrayList<Integer> convertedList = new ArrayList<Integer>();
		try {
			if (arrayToConvert != null && arrayToConvert.length() > 0) {
				for (int i = 0; i < arrayToConvert.length(); i++) {
					int element = arrayToConvert.getInt(i);
					if (element > -1) {
						convertedList.add(element);
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager convertJSONtoArrayList Exception In convertJSONtoArrayList");
			e.printStackTrace();
		}
		return convertedList;
	}

	/**
	 * Returns the interfaces that pass the discovery rules and suspends the rest. When not isASM,
	 * the rule lists come from discoveryRules for a DEVICE run that has all three lists; otherwise
	 * they come from the device's ASM configuration. The name filter applies in both modes. Every
	 * rejected interfaceindex is passed to NetUtils.manageInterfaces with FALSE in the finally
	 * block, even after an exception.
	 */
	private JSONArray filterInterfaces(String deviceName, JSONArray interfaces) {
		JSONArray filteredInterfaces = new JSONArray();
		Set<Long> interfacesToBeSuspended = new HashSet<>();
		ArrayList<Integer> interfaceTypes = null;
		ArrayList<Integer> adminStatuses = null;
		ArrayList<Integer> operStatuses = null;
		JSONArray nameFilter = null;
		String nameCondition = null;
		if (!isASM) {
			try {
				if ("DEVICE".equals(discoveryType) && discoveryRules != null && discoveryRules.has("types")
						&& discoveryRules.has("admin_status")
						&& discoveryRules.has("oper_status")) {
					interfaceTypes = convertJSONtoArrayList(
							new JSONArray(discoveryRules.get("types").toString()));
					adminStatuses = convertJSONtoArrayList(new JSONArray(
							discoveryRules.get("admin_status").toString()));
					operStatuses = convertJSONtoArrayList(new JSONArray(
							discoveryRules.get("oper_status").toString()));

					if (discoveryRules.has("name_filter")
							&& discoveryRules.has("name_condition")) {
						nameFilter = discoveryRules.getJSONArray("name_filter");
						nameCondition = discoveryRules.getString("name_condition");
					}
				} else {
					NetworkAsmDiscoveryRulesConfig asmDiscoveryRules = NetworkAsmModuleConfig
							.getDeviceConfigByDeviceName(deviceName).getDiscoveryRules();
					if (asmDiscoveryRules != null) {
						interfaceTypes = asmDiscoveryRules.getTypes();
						adminStatuses = asmDiscoveryRules.getAdminStatus();
						operStatuses = asmDiscoveryRules.getOperStatus();

						if (asmDiscoveryRules.getNameFilter() != null && asmDiscoveryRules.getNameCondition() != null) {
							nameFilter = asmDiscoveryRules.getNameFilter();
							nameCondition = asmDiscoveryRules.getNameCondition();
						}
					}
				}

			} catch (Exception e) {
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager filterInterfaces Exception In filterInterfaces 1");
				e.printStackTrace();
			}

		}

		try {

			for (int i = 0; i < interfaces.length(); i++) {
				JSONObject cInterface = interfaces.getJSONObject(i);
				// A row missing one of these fields throws, which stops the loop; the rows before
				// it are still returned and the rejected ones are still suspended.
				final int interfaceType = cInterface.getInt("iftype");
				final int adminStatus = cInterface.getInt("ifadminstatus");
				final int operStatus = cInterface.getInt("ifoperstatus");
				String interfaceName = cInterface.getString("displayname");

				// A null list does not filter; a non-null list rejects a value it lacks. Example:
				// types [6] with iftype 24 suspends the interface even when its statuses match.
				if (!isASM && ((interfaceTypes != null
						&& interfaceTypes.stream().noneMatch(type -> interfaceType == type.intValue()))
						|| (adminStatuses != null
						&& adminStatuses.stream().noneMatch(status -> status.intValue() == adminStatus))
						|| (operStatuses != null
						&& operStatuses.stream().noneMatch(status -> status.intValue() == operStatus)))) {
					// The interface does not satisfy the discovery rules.
					// Hence, ignored.
					interfacesToBeSuspended.add(cInterface.getLong("interfaceindex"));
					continue;
				}

				if (!FilterData.validateInterfaceName(interfaceName, nameFilter, nameCondition)) {
					// The interface does not satisfy the discovery rule
					// name_condition. Hence, ignored.
					interfacesToBeSuspended.add(cInterface.getLong("interfaceindex"));
				} else {
					EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "DISCOVERYTRACE::NetworkDataSender filterInterfaces "
							+ "adding interface for " + deviceName + " : " + cInterface);
					filteredInterfaces.put(cInterface);
				}

			}
		} catch (Exception e) {
			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager filterInterfaces Exception In filterInterfaces 2");
			e.printStackTrace();

		} finally {

			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager filterInterfaces suspending interfaces which are not filtered for device: "
					+ deviceName + ",length :" + interfacesToBeSuspended.size() + ", intf list :"
					+ interfacesToBeSuspended);
			// Runs even when no interface was rejected, passing an empty set.
			NetUtils.manageInterfaces(interfacesToBeSuspended, deviceName, Boolean.FALSE);
		}

		return filteredInterfaces;
	}

	/**
	 * Runs one query covering every device's interfaces and keeps the rows with no ASM entry for
	 * their ifIndex. Such rows are counted per device, starting from the number already
	 * configured. When isASM is true, a row is kept only while that count stays below
	 * asmInterfaceLimit. Example with limit 10 and 8 configured: the first new row counts 9 and is
	 * kept, the second counts 10 and is dropped. Each kept row goes through addToInfObj into
	 * deviceToIntfsMap.
	 */
	private void constructInterfaceMaps() {

		String interfacesforAllNewDevicesQuery = getInterfaceForAllNewDevicesQuery();
		long startTime = System.currentTimeMillis();
		String interfacesofNewDevices = client.submitQuery(interfacesforAllNewDevicesQuery);

		if (NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager constructInterfaceMaps QUERYMETRIC:: IntefracesofNewDevices (deviceSize-> "
					+ devices.size() + ", timetaken-> " + (System.currentTimeMillis() - startTime) + ")");
			EUMLog.log(logModule, logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager constructInterfaceMaps IntefracesofNewDevices: "
					+ interfacesofNewDevices);
		}

		if (interfacesofNewDevices == null || interfacesofNewDevices.isEmpty()) {
			return;
		}
		try {

			// Count of the interfaces mapped to each configured devices
			Map<String, Integer> devIntfCounterMap = new HashMap<String, Integer>();
			// Hold the interface details mapped to each devices
			Map<String, NetworkAsmInterfaceConfig> devIntfMap = new HashMap<String, NetworkAsmInterfaceConfig>();
			// Map scope with the devices list in discovery
			for (String device : devices) {
				ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> allDeviceIntfMap = NetworkAsmModuleConfig
						.getAllInterfacesConfigByDeviceName(device);
				if (allDeviceIntfMap != null && !allDeviceIntfMap.isEmpty()) {
					devIntfCounterMap.put(device, allDeviceIntfMap.size());
					// Adding the device vs devIntfMap, will be helpful
					// when adding the interface to the deviceToIntfsMap
					devIntfMap.put(device, allDeviceIntfMap.get(device));
				}
			}

			// A reply that is not JSON throws here and is logged by the catch, leaving the
			// interface map empty.
			JSONObject data = new JSONObject(interfacesofNewDevices);

			if (data == null || data.length() <= 0 || !(data.has("data"))) {
				return;
			}

			JSONArray newDevicesIntfsObjs = data.getJSONArray("data");

			if (newDevicesIntfsObjs == null || newDevicesIntfsObjs.length() <= 0) {
				return;
			}

			for (int i = 0; i < newDevicesIntfsObjs.length(); i++) {
				JSONObject newDevicesIntfsObj = newDevicesIntfsObjs.getJSONObject(i);
				if (newDevicesIntfsObj != null && newDevicesIntfsObj.length() > 0) {
					if (newDevicesIntfsObj.has("devicename") && newDevicesIntfsObj.has("interfaceindex")
							&& newDevicesIntfsObj.has("interfacename")) {
						String deviceName = newDevicesIntfsObj.getString("devicename");
						String ifIndex = newDevicesIntfsObj.getString("interfaceindex");
						String ifName = newDevicesIntfsObj.getString("interfacename");
						JSONObject asmIntfObj = NetworkAsmModuleConfig.getInterfaceJSONByIfIndex(deviceName, ifIndex);
						int existingLength = 0;
						if (devIntfCounterMap.containsKey(deviceName)) {
							existingLength = devIntfCounterMap.get(deviceName);
						}
						// Only rows with no ASM entry are counted, so interfaces that are already
						// configured never use up the limit here.
						if (asmIntfObj == null) { // The specific interface is not
							// mapped with ASM
							++existingLength;
							devIntfCounterMap.put(deviceName, existingLength);
							// Without isASM, every unconfigured row is offered; with isASM, only
							// rows that keep the count below the limit are.
							if (!(isASM) || (isASM && existingLength < NetworkObjectHolder.asmInterfaceLimit)) {
								JSONObject deviceInterfacesJson = null;
								if ((devIntfMap.containsKey(deviceName)) && (devIntfMap.get(deviceName) != null)) {
									NetworkAsmInterfaceConfig networkAsmInterfaceConfig = devIntfMap.get(deviceName);
									deviceInterfacesJson = networkAsmInterfaceConfig.getInterfaceJson();
								}

								addToInfObj(newDevicesIntfsObj, deviceName, ifIndex, ifName, deviceInterfacesJson);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructInterfaceMaps Exception in constructInterfaceMaps");
			e.printStackTrace();
		}
	}

	/**
	 * Adds the interface to deviceToIntfsMap when it is valid and not yet
	 * configured; otherwise deletes it if it has no configured entry.
	 * Returns false when the interface was added.
	 */
	private boolean addToInfObj(JSONObject intfObj, String deviceName, String ifIndex, String ifName,
			JSONObject deviceInterfacesJson) {
		// Example: an ifIndex of "NA" or "" fails this test; if the device's interface JSON also
		// lacks that index, the interface is deleted by name.
		if (!(deviceName.isEmpty() || ifIndex.isEmpty() || deviceName.equals("NA") || ifIndex.equals("NA"))
				&& (deviceInterfacesJson == null
						|| (deviceInterfacesJson != null && !deviceInterfacesJson.has(ifIndex)))) {
			deviceToIntfsMap.computeIfAbsent(deviceName, k -> new JSONArray());
			deviceToIntfsMap.get(deviceName).put(intfObj);
			return false;
		} else if (deviceInterfacesJson == null
				|| (deviceInterfacesJson != null && !deviceInterfacesJson.has(ifIndex))) {
			// If there is not any entry in the deviceInterfacesJson then
			// remove the current interface from the polleddata
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW",
					"[DcData] : Deleting interface " + ifName + " since there is not entry is PolledData/SnmpInterface");
			// The interface is deleted through the client, not just left out of the map.
			client.deleteInterface(ifName);
		}
		return true;
	}

	/**
	 * Collects new dials per device. The main query lists polled data per device. Tabular polls
	 * are then expanded into instances, instances already configured in ASM are dropped, and each
	 * dial's instances are capped at tabularChildLimit together with the children already
	 * configured. The results go into deviceToPerfsMap keyed by the agent name.
	 */
	private void constructPerfMonMaps() {
		try {

			Map<String, String> pollIdToDevice = new HashMap<String, String>();
			Map<String, JSONObject> pollIdToPerfObjMap = new HashMap<String, JSONObject>();
			List<String> statsTabularIds = new ArrayList<String>();
			List<String> stringTabularIds = new ArrayList<String>();
			Map<String, Set<String>> returningInstanceArrayMap = new HashMap<String, Set<String>>();
			String perfMonforAllNewDevicesQuery = getPerfMonforAllNewDevicesQuery();

			long startTime = System.currentTimeMillis();
			String perfMonsofNewDevices = client.submitQuery(perfMonforAllNewDevicesQuery);
			if (NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps QUERYMETRIC:: perfMonsofNewDevices (deviceSize-> "
						+ devices.size() + ", timetaken-> " + (System.currentTimeMillis() - startTime) + ")");
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps perfMonsofNewDevices: "
						+ perfMonsofNewDevices);
			}

			if (perfMonsofNewDevices == null || perfMonsofNewDevices.isEmpty()) {
				return;
			}

			JSONObject data = new JSONObject(perfMonsofNewDevices);

			if (data == null || data.length() <= 0 || !(data.has("data"))) {
				return;
			}

			JSONArray perfObjs = data.getJSONArray("data");
			if (perfObjs != null && perfObjs.length() > 0) {
				for (int i = 0; i < perfObjs.length(); i++) {
					JSONObject perfObj = perfObjs.getJSONObject(i);
					if (perfObj != null && perfObj.length() > 0 && perfObj.has("agent")) {
						String device = perfObj.getString("agent");
						String policyName = perfObj.getString("policyname");

						String pollId = perfObj.getString("pollid");
						pollIdToDevice.put(pollId, device);
						// dialType becomes PerfMon, PerfMonString for numerictype 2, or
						// TabularParentNumeric or TabularParentString for multi-poll rows with a
						// stats table. A multi-poll row without a table name keeps its scalar
						// type.
						String dialType = "PerfMon";

						if (perfObj.getString("numerictype") != null) {

							int numericType = Integer.parseInt(perfObj.getString("numerictype"));
							if (numericType == 2) {
								dialType = "PerfMonString";
							}

							String isMultiple = perfObj.getString("ismultiplepolleddata");
							if (isMultiple != null && !isMultiple.isEmpty()) {
								boolean isMultiplePoll = Boolean.parseBoolean(isMultiple);
								if (isMultiplePoll) {
									String tableName = perfObj.getString("statsdatatablename");
									if (tableName != null && !tableName.isEmpty()) {
										// It is a Tabular Trend Poll
										if (numericType == 2) {
											stringTabularIds.add(pollId);
											dialType = "TabularParentString";
										} else {
											statsTabularIds.add(pollId);
											dialType = "TabularParentNumeric";
										}
									}
								} else {
									// A single-poll dial whose policy name ASM already knows is
									// skipped entirely. Multi-poll dials are checked later,
									// instance by instance.
									NetworkAsmPerfCounterConfig asmPerfCounter = NetworkAsmModuleConfig
											.getPerfCounterConfigByGraphName(device, policyName);
									if (asmPerfCounter != null) {
										continue; // Already configured in ASM
									}
								}
							}
							perfObj.put("dialType", dialType);
							// Because put follows, the last row for a poll id wins.
							pollIdToPerfObjMap.computeIfAbsent(pollId, k -> new JSONObject());
							pollIdToPerfObjMap.put(pollId, perfObj);
						}
					}
				}
			}

			// Processing Child Instances
			if (statsTabularIds.size() > 0) {
				// Numeric and string tabular polls keep their instances in different tables, so
				// each kind gets its own query, and both results are merged into one map.
				StringBuffer query = new StringBuffer("select distinct instance, pollid from "
						+ FilterData.getPollDataTableName(false) + " s where pollid IN (");
				query = appendDataINQUERY(statsTabularIds, query);
				query.append(");");
				String strQuery = query.toString();

				startTime = System.currentTimeMillis();
				String statsInstances = client.submitQuery(strQuery);
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps QUERYMETRIC:: statsInstances (statsTabularIdsSize->"
								+ statsTabularIds.size() + ", timeTaken-> "
								+ (System.currentTimeMillis() - startTime) + ")");
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps statsInstances: "
								+ statsInstances);

				processInstanceData(returningInstanceArrayMap, statsInstances);
			}

			if (stringTabularIds.size() > 0) {
				StringBuffer query = new StringBuffer("select distinct instance, pollid from "
						+ FilterData.getPollDataTableName(true) + " s where pollid IN (");
				query = appendDataINQUERY(stringTabularIds, query);
				query.append(");");
				String strQuery = query.toString();

				startTime = System.currentTimeMillis();
				String stringInstances = client.submitQuery(strQuery);
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps QUERYMETRIC:: stringInstances (stringTabularIdsSize->"
								+ stringTabularIds.size() + ", timeTaken-> "
								+ (System.currentTimeMillis() - startTime) + ")");
				EUMLog.log(logModule,
						logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps stringInstances: "
								+ stringInstances);

				processInstanceData(returningInstanceArrayMap, stringInstances);
			}

			// processing returningInstanceArrayMap for polled data which instances; & excluding instances available in
			// ASM

			EUMLog.log(logModule, logPrefix + " : returningInstanceArrayMap: " + returningInstanceArrayMap);
			// Only poll ids that returned instances are examined here; dials without instances
			// keep no instances key.
			for (String pollId : returningInstanceArrayMap.keySet()) {
				if (pollIdToPerfObjMap.get(pollId) != null) {
					try {
						Set<String> instances = returningInstanceArrayMap.get(pollId);
						JSONObject perfObjfromMap = pollIdToPerfObjMap.get(pollId);

						if (!(perfObjfromMap == null || !perfObjfromMap.has("agent")
								|| !perfObjfromMap.has("policyname"))) {
							// Checking whether the policyname is configured in ASM with
							// child's or not.
							String device = perfObjfromMap.getString("agent");
							String policyname = perfObjfromMap.getString("policyname");
							NetworkAsmPerfCounterConfig asmPerfCounter = NetworkAsmModuleConfig
									.getPerfCounterConfigByGraphName(device, policyname);
							// Known counters with children keep only instances whose key
							// policyname+instance is not yet configured, and the dial is dropped
							// when none remain. A counter that has a children object but no
							// available children gets no instances key.
							if (asmPerfCounter != null && asmPerfCounter.isChildAvailable()
									&& asmPerfCounter.getChildLength() > 0) {
								// Policyname is avail & has child in ASM, So
								// mapping instances which are unique & not configured in ASM
								JSONObject childs = asmPerfCounter.getChilds();
								JSONArray tempArray = new JSONArray();
								for (String instance : instances) {
									if (!childs.has((policyname + instance))) {
										tempArray.put(instance);
									}
								}

								if (tempArray.length() > 0) {
									// Available instances
									perfObjfromMap.put("instances", tempArray);
								} else {
									// No additional instances to be discovered
									pollIdToPerfObjMap.remove(pollId);
								}
							} else if (asmPerfCounter == null || asmPerfCounter.getChilds() == null) {
								// Policyname is not avail in ASM, So sending all instances
								perfObjfromMap.put("instances", new JSONArray(instances));
							}
						}
					} catch (Exception e) {
						EUMLog.log(logModule, logPrefix
								+ "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps Exception in returningInstanceArrayMap");
						e.printStackTrace();
					}
				}
			}
			for (String pollId : pollIdToPerfObjMap.keySet()) {
				JSONObject newPerfObj = pollIdToPerfObjMap.get(pollId);
				String deviceName = pollIdToDevice.get(pollId);
				int existingLength = 0;
				String policyname = null;
				JSONObject childs = null;
				if (newPerfObj != null && newPerfObj.has("policyname")) {
					policyname = newPerfObj.getString("policyname");
					NetworkAsmPerfCounterConfig asmPerfCounter = NetworkAsmModuleConfig
							.getPerfCounterConfigByGraphName(deviceName, policyname);
					if (asmPerfCounter != null && asmPerfCounter.getChilds() != null) {
						childs = asmPerfCounter.getChilds();
						if (childs != null && childs.length() > 0) {
							existingLength = childs.length();
						}
					}
				}
				// Example with a limit of 50 and 45 children already configured: 10 new instances
				// would make 55, so only the first 5 instances not already present are kept. With
				// 50 or more already configured, the dial is dropped. A dial without instances is
				// added whenever the existing count is below the limit.
				if (existingLength < NetworkObjectHolder.tabularChildLimit) {
					int newLength = 0;
					JSONArray instances = null;
					if (newPerfObj != null && newPerfObj.has("instances")) {
						instances = newPerfObj.getJSONArray("instances");
						if (instances != null && instances.length() > 0) {
							newLength = instances.length();
						}
					}

					if (newLength + existingLength <= NetworkObjectHolder.tabularChildLimit) {
						deviceToPerfsMap.computeIfAbsent(deviceName, k -> new JSONArray());
						deviceToPerfsMap.get(deviceName).put(newPerfObj);
					} else {
						int allowedLength = NetworkObjectHolder.tabularChildLimit - existingLength;
						int count = 0;
						// When instances.length() is not above allowedLength, this branch adds
						// nothing and the dial is dropped.
						if (instances != null && instances.length() > allowedLength) {
							JSONArray filteredInstances = new JSONArray();
							for (int i = 0; i < instances.length(); i++) {
								String instance = instances.getString(i);
								if (childs == null || !childs.has((policyname + instance))) {
									if (count + existingLength >= NetworkObjectHolder.tabularChildLimit) {
										break;
									}
									filteredInstances.put(instances.getString(i));
									count++;
								}
							}
							if (filteredInstances.length() > 0) {
								newPerfObj.put("instances", filteredInstances);
								deviceToPerfsMap.computeIfAbsent(deviceName, k -> new JSONArray());
								deviceToPerfsMap.get(deviceName).put(newPerfObj);
							}
						}
					}
				}
			}

			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps devToPerfsMap : "
					+ deviceToPerfsMap);

		} catch (Exception e) {
			EUMLog.log(logModule,
					logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager constructPerfMonMaps Exception in constructPerfMonMaps");
			e.printStackTrace();
		}
	}	// NO CHECKSTYLE JavaNCSS

	/**
	 * Adds each row's instance under its pollid. Rows with instance "-1" are skipped, and the set
	 * removes duplicates. Unparsable text is logged and the map is left as it was.
	 */
	private void processInstanceData(Map<String, Set<String>> returningInstanceArrayMap, String queryResultString) {
		if (queryResultString != null && !queryResultString.isEmpty()) {
			try {
				JSONObject instanceDataObj = new JSONObject(queryResultString);

				if (instanceDataObj != null && instanceDataObj.length() > 0 && instanceDataObj.has("data")) {
					JSONArray instanceDataArray = instanceDataObj.getJSONArray("data");
					if (instanceDataArray != null && instanceDataArray.length() > 0) {
						for (int i = 0; i < instanceDataArray.length(); i++) {
							JSONObject jsonObject = instanceDataArray.getJSONObject(i);
							if (jsonObject != null && jsonObject.length() > 0 && jsonObject.has("instance")) {
								String instanceName = jsonObject.getString("instance");
								if (!("-1".equals(instanceName))) {

									String pollId = jsonObject.getString("pollid");
									returningInstanceArrayMap.computeIfAbsent(pollId, k -> new HashSet<String>());
									returningInstanceArrayMap.get(pollId).add(instanceName);
								}
							}
						}
					}

				}
			} catch (Exception e) {
				EUMLog.log(logModule, logPrefix
						+ "DISCOVERYTRACE::NetworkDiscoveryManager processInstanceData Exception in processInstanceData");
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds the interface query for every device in one statement, restricted to managed objects
	 * of type Interface. A selectedIntfs value other than "ALL" is split on commas with
	 * surrounding spaces and parsed as integers; for example "3, 7,12" adds ifindex IN ('12', '7',
	 * '3'). A non-numeric entry throws NumberFormatException, which is called outside the try in
	 * constructInterfaceMaps and so reaches run()'s first catch.
	 */
	private String getInterfaceForAllNewDevicesQuery() {
		StringBuffer query = null;
		if (!(devices == null || devices.size() <= 0)) {
			query = new StringBuffer(
					"select polleddata.agent as devicename, managedobject.status, snmpinterface.name as interfacename,")
							.append(" interfacedefinitiontemplate.name as interfacetype, snmpinterface.physmedia as iftype, managedobject.displayname as displayname,")
							.append(" topoobject.ipaddress as interfaceip, snmpinterface.physaddr as ifphysicaladdress, ifindex as interfaceindex, ifname as ifname,")
							.append(" ifdescr as systemdesc, hctraffic as trafficcounter,  ifadminstatus, ifoperstatus, ifspeedin as inspeed, ifspeedout as outspeed, issubinterface from snmpinterface")
							.append(" inner join interfacedefinitiontemplate on interfacedefinitiontemplate.typeid = snmpinterface.physmedia join managedobject on managedobject.name = snmpinterface.name")
							.append(" inner join topoobject on snmpinterface.NAME = topoobject.NAME join polleddata on managedobject.name = parentobj where managed = 'true' and type = 'Interface' and polleddata.agent in (");

			query = appendDataINQUERY(devices, query);
			query.append(")");
			if (!selectedIntfs.equals("ALL")) {
				List<String> intfsStrList = Arrays.asList(selectedIntfs.trim().split("\\s*,\\s*"));
				List<Integer> intfIntList = new ArrayList<Integer>();
				for (int i = 0; i < intfsStrList.size(); i++) {
					String intfId = intfsStrList.get(i);
					if (!(intfId == null || intfId.isEmpty())) {
						intfIntList.add(Integer.parseInt(intfId));
					}
				}

				if (!(intfIntList == null || intfIntList.size() <= 0)) {
					query.append(" and  snmpinterface.ifindex IN (");
					query = appendDataINQUERY(intfIntList, query);
					query.append(")");
				}
			}
			query.append(" ORDER BY agent;");
		}
		return query.toString();
	}

	/**
	 * Builds the dial query for every device: graphs also listed in adgraphs, xchgmonitors or
	 * mssqlgraphs are excluded by left-joining and keeping only rows where the joined id is NULL.
	 * SCRIPT protocol and the named counters are excluded as well. Unlike interface ids, graph ids
	 * from selectedMons are kept as text.
	 */
	private String getPerfMonforAllNewDevicesQuery() {
		StringBuffer query = null;
		if (!(devices == null || devices.size() <= 0)) {

			query = new StringBuffer("select graphdetails.displayname, name, policyname, yaxistext, agent, pollid, ismultiplepolleddata, statsdatatablename, numerictype, protocol, graphdetails.graphid, graphdetails.graphtypeid from polleddata join graphtopollmap on graphtopollmap.pollid=polleddata.id join graphdetails on graphdetails.graphname=polleddata.policyname ")
					.append("left join adgraphs on adgraphs.graphid = graphdetails.graphid ")
					.append("left join xchgmonitors on xchgmonitors.graphid = graphdetails.graphid ")
					.append("left join mssqlgraphs on mssqlgraphs.graphid = graphdetails.graphid ")
					.append("where adgraphs.graphid is NULL and xchgmonitors.graphid is NULL and mssqlgraphs.graphid is NULL and protocol!='SCRIPT' and ")
					.append("name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM', 'IntfStats','CiscoVPNTunnelStatus','CiscoVPNTunnel-UpTime','CiscoVPNTunnel-RxBytes','CiscoVPNTunnel-TxBytes','WatchguardVPNTunnelStatus','WatchguardVPNTunnel-UpTime','WatchguardVPNTunnel-RxBytes','WatchguardVPNTunnel-TxBytes','FortinetVPNTunnelStatus','FortinetVPNTunnel-UpTime','FortinetVPNTunnel-RxBytes','FortinetVPNTunnel-TxBytes') and PolledData.AGENT IN (");

			query = appendDataINQUERY(devices, query);
			query.append(")");
			if (!selectedMons.equals("ALL")) {
				List<String> monList = new ArrayList<>(Arrays.asList(selectedMons.trim().split("\\s*,\\s*")));
				if (!(monList == null || monList.size() <= 0)) {
					query.append(" and  graphtopollmap.graphid IN (");
					query = appendDataINQUERY(monList, query);
					query.append(")");
				}
			}
			query.append(" ORDER BY agent;");

		}
		return query.toString();
	}

	/**
	 * Appends the items from last to first, quoted and comma-separated; for example ["a","b"]
	 * appends 'b', 'a'. Any item is turned into text, so integers are quoted too.
	 */
	private StringBuffer appendDataINQUERY(List someList, StringBuffer query) {
		for (int i = someList.size() - 1; i >= 0; i--) {
			// Single quotes are doubled so a value cannot break out of the SQL literal
			query.append("'" + String.valueOf(someList.get(i)).replace("'", "''") + "'");
			if (i > 0) {
				query.append(", ");
			}
		}
		return query;
	}

	/**
	 * Removes from devices those stamped less than the timeout ago and stamps all others with the
	 * current time, so a second instance built before this one posts will skip them. Example: a
	 * device stamped at time t and requested again at t + timeout/2 is dropped from this run.
	 */
	private void CheckIfDevicesAlreadyInDiscovery() {
		EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix
				+ "DISCOVERYTRACE::NetworkDiscoveryManager called for devices " + devices + ", devicesInDiscovery: "
				+ devicesInDiscovery);
		List<String> devicesToBeIgnored = new ArrayList<String>();
		for (String device : devices) {
			if (devicesInDiscovery.containsKey(device)) {
				if (System.currentTimeMillis() - devicesInDiscovery.get(device) < NetworkConstants.DEVICE_IN_DISCOVERY_TIMEOUT) {
					devicesToBeIgnored.add(device);
				} else {
					devicesInDiscovery.put(device, System.currentTimeMillis());
				}
			} else {
				devicesInDiscovery.put(device, System.currentTimeMillis());
			}
		}
		if (devicesToBeIgnored.size() > 0) {
			EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix
					+ "DISCOVERYTRACE::NetworkDiscoveryManager ignoring devices due to consecutive calls "
					+ devicesToBeIgnored);
			devices.removeAll(devicesToBeIgnored);
		}
	}
	
	/**
	 * Unlike CheckIfDevicesAlreadyInDiscovery, this never stamps. A stale entry is deleted rather
	 * than refreshed, so the device counts as free afterwards.
	 */
	public static boolean isDeviceAlreadyInDiscovery(String device) {
	    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix +
		    "DISCOVERYTRACE::NetworkDiscoveryManager isDeviceAlreadyInDiscovery called for device " + device);
	    if (devicesInDiscovery.containsKey(device)) {
	        if (System.currentTimeMillis() - devicesInDiscovery.get(device) < NetworkConstants.DEVICE_IN_DISCOVERY_TIMEOUT) {
	            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix +
	                "DISCOVERYTRACE::NetworkDiscoveryManager isDeviceAlreadyInDiscovery returning TRUE for device " + device);
	            return Boolean.TRUE;
	        } else {
	            devicesInDiscovery.remove(device);
	        }
	    }
          	EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix +
	    "DISCOVERYTRACE::NetworkDiscoveryManager isDeviceAlreadyInDiscovery returning FALSE for device " + device);
        	return Boolean.FALSE;
	}
	
	/**
	 * The logPrefix parameter hides the field of the same name, so the prefix the caller passes is
	 * the one logged.
	 */
	public static void removeFromDevicesInDiscovery(String device, String logPrefix) {
	    if (devicesInDiscovery.containsKey(device)) {
	        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW",
			logPrefix + "DISCOVERYTRACE::NetworkDiscoveryManager removing device" + device + " from DID list");
	        devicesInDiscovery.remove(device);
	    }
	}
	
	/**
	 * Turns the per-device maps of new children into one scheduled discovery. Only devices in
	 * associatedDevices are kept. The perf and interface helpers also remove entries for devices
	 * already in discovery from the caller's maps. The type is CHILD when both dials and
	 * interfaces are present; otherwise it is the first present of PERFMON, INTERFACE,
	 * routerPerformance, tunnels, hardware_sensors and stackswitches. Every non-empty child set is
	 * still passed along, and run() adds each of them.
	 */
	public static void sendDataToDiscoveryFlow(Map<String, List<JSONObject>> intfToBeDiscovered,
	        Map<String, List<JSONObject>> perfToBeDiscovered, Map<String, JSONObject> bgpPeersToBeDiscovered,
	        Map<String, JSONObject> tunnelsToBeDiscovered, Map<String, JSONArray> hardwareSensorsToBeDiscovered, Map<String, JSONArray> stackSwitchesToBeDiscovered,
	        HashSet<String> associatedDevices, boolean isServerDC) {
	    try {
	        JSONObject bgpPeersToBeSentJson = new JSONObject();
	        JSONObject tunnelsToBeSentJson = new JSONObject();
	        JSONObject hardwareSensorsToBeSentJson = new JSONObject();
	        JSONObject stackSwitchesToBeSentJson = new JSONObject();
	        List<String> newlyAddedDevices = new ArrayList<>();
	        String selectedPerfMons = null;	// null means doing no discovery, ALL means discover all unconfigured interfaces/dials.
	        String selectedInterfaces = null;
	        
	        // The stack switch map may be null; the other maps are required to be non-null.
	        if (perfToBeDiscovered.isEmpty() && intfToBeDiscovered.isEmpty() && bgpPeersToBeDiscovered.isEmpty() && tunnelsToBeDiscovered.isEmpty() 
		    && hardwareSensorsToBeDiscovered.isEmpty() && (stackSwitchesToBeDiscovered == null || stackSwitchesToBeDiscovered.isEmpty())) {
		    EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE::NetworkDataSender No devices or childs to send to discovery flow");
                	return;
            	}
            	if (NetworkObjectHolder.newDCLogsEnabled) {
                	EUMLog.log(logModule, logPrefix +
                    	"DISCOVERYTRACE::NetworkDataSender devicesInDiscovery: " + devicesInDiscovery);
                	EUMLog.log(logModule, logPrefix +
                    	"DISCOVERYTRACE::NetworkDataSender newPerfCountersToBeAdded: " + perfToBeDiscovered);
                	EUMLog.log(logModule, logPrefix +
                    	"DISCOVERYTRACE::NetworkDataSender newInterfacesToBeAdded: " + intfToBeDiscovered);
	                EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE :: NetworkDataSender bgpPeersToBeAdded: " + bgpPeersToBeDiscovered);
	                EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE :: NetworkDataSender tunnelsToBeAdded: " + tunnelsToBeDiscovered);
	                EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE :: NetworkDataSender hardwareSensorsToBeAdded: " + hardwareSensorsToBeDiscovered);
                	EUMLog.log(logModule, logPrefix +
			    "DISCOVERYTRACE :: NetworkDataSender stackSwitchesToBeAdded: " + stackSwitchesToBeDiscovered);
	        }
            	// selectedMons and selectedIntfs are pooled across devices, so each device's query
            	// filters by the union. Example: ifIndex 3 from device A and 7 from device B give
            	// "3, 7", and both devices are queried with IN ('7', '3').
            	selectedPerfMons = getPerfCountersTobeAdded(associatedDevices, perfToBeDiscovered, newlyAddedDevices);
            	selectedInterfaces = getInterfacesToBeAdded(associatedDevices, intfToBeDiscovered, newlyAddedDevices);
            	getChildJsonToBeAdded(associatedDevices, bgpPeersToBeDiscovered, newlyAddedDevices, bgpPeersToBeSentJson);
            	getChildJsonToBeAdded(associatedDevices, tunnelsToBeDiscovered, newlyAddedDevices, tunnelsToBeSentJson);
            	getChildArrayToBeAdded(associatedDevices, hardwareSensorsToBeDiscovered, newlyAddedDevices, hardwareSensorsToBeSentJson);
            	if (stackSwitchesToBeDiscovered != null) {
                	getChildArrayToBeAdded(associatedDevices, stackSwitchesToBeDiscovered, newlyAddedDevices, stackSwitchesToBeSentJson);
            	}
            
            	boolean isTunnelPresent = !tunnelsToBeSentJson.isEmpty();
            	boolean isRouterPresent = !bgpPeersToBeSentJson.isEmpty();
            	boolean isHardwareSensorPresent = !hardwareSensorsToBeSentJson.isEmpty();
            	boolean isStackSwitchPresent = !stackSwitchesToBeSentJson.isEmpty();

	        if ((selectedPerfMons != null && !selectedPerfMons.isEmpty()) || (selectedInterfaces != null && !selectedInterfaces.isEmpty()) || isTunnelPresent || isRouterPresent || isHardwareSensorPresent || isStackSwitchPresent) {
	            String discoverType = null;
	            if ((selectedPerfMons != null && !selectedPerfMons.isEmpty()) && (selectedInterfaces != null && !selectedInterfaces.isEmpty())) {
		        discoverType = "CHILD";
	            } else if (selectedPerfMons != null && !selectedPerfMons.isEmpty()) {
		        discoverType = "PERFMON";
	            } else if (selectedInterfaces != null && !selectedInterfaces.isEmpty()) {
		        discoverType = "INTERFACE";
	            } else if (isRouterPresent) {
		        discoverType = "routerPerformance";
	            } else if (isTunnelPresent) {
		        discoverType = "tunnels";
	            } else if (isHardwareSensorPresent) {
		        discoverType = "hardware_sensors";
	            } else if (isStackSwitchPresent) {
                  	discoverType = "stackswitches";
                }
	            // Devices that only have children are not checked here against devicesInDiscovery;
	            // the new instance's constructor filters them.
	            Map discoveryObj = new HashMap();
	            discoveryObj.put("type", discoverType);
	            discoveryObj.put("discoveryname", "unknown_discovery_" + System.currentTimeMillis());
	            discoveryObj.put("devices", newlyAddedDevices);
	            discoveryObj.put("server", isServerDC);
	            if (selectedPerfMons != null) {
		        discoveryObj.put("selectedMonitors", selectedPerfMons);
	            }
	            if (selectedInterfaces != null) {
		        discoveryObj.put("selectedIntfs", selectedInterfaces);
	            }
	            if (!bgpPeersToBeSentJson.isEmpty()) {
		        discoveryObj.put("BGP_PEER", bgpPeersToBeSentJson);
	            }
	            if (!tunnelsToBeSentJson.isEmpty()) {
		        discoveryObj.put("TUNNELS", tunnelsToBeSentJson);
	            }
	            if (!hardwareSensorsToBeSentJson.isEmpty()) {
		        discoveryObj.put("HARDWARE_SENSORS", hardwareSensorsToBeSentJson);
	            }
                if (!stackSwitchesToBeSentJson.isEmpty()) {
                    discoveryObj.put("STACKSWITCHES", stackSwitchesToBeSentJson);
                }
	            // The delay argument is 30000 ms here, against 10 s in
	            // sendNewDevicesDataToDiscoveryFlow.
	            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), 30000, 0);
            }
	    } catch (Exception e) {
	        EUMLog.log(logModule, logPrefix + "Exception in sendDataToDiscoveryFlow");
	        e.printStackTrace();
	    }
	}

	/**
	 * Copies each associated device's child object into childsToBeSentJson by re-parsing its text,
	 * so later changes to the caller's objects do not reach the scheduled run. It also records the
	 * device in newlyAddedDevices once.
	 */
	private static void getChildJsonToBeAdded(HashSet<String> associatedDevices,
	        Map<String, JSONObject> childsToBeAdded, List<String> newlyAddedDevices, JSONObject childsToBeSentJson)
	        throws Exception {
		
		if (!childsToBeAdded.isEmpty()) {
	        	Set<String> deviceswithChilds = childsToBeAdded.keySet();
        		for (String deviceName : deviceswithChilds) {
                	if (associatedDevices.contains(deviceName)) {
                    		if (!newlyAddedDevices.contains(deviceName)) {
                        		newlyAddedDevices.add(deviceName);
                    		}
                    		childsToBeSentJson.put(deviceName, new JSONObject(childsToBeAdded.get(deviceName).toString()));
                	}
	            	}
	        	}
    	}

	/**
	 * Works like getChildJsonToBeAdded, but for array values.
	 */
	private static void getChildArrayToBeAdded(HashSet<String> associatedDevices,
	        Map<String, JSONArray> childsToBeAdded, List<String> newlyAddedDevices, JSONObject childsToBeSentJson)
	        throws Exception {
	
		if (!childsToBeAdded.isEmpty()) {
        		Set<String> devicesWithChilds = childsToBeAdded.keySet();
        		for (String deviceName : devicesWithChilds) {
                	if (associatedDevices.contains(deviceName)) {
                    		if (!newlyAddedDevices.contains(deviceName)) {
                        		newlyAddedDevices.add(deviceName);
                    		}
                    		childsToBeSentJson.put(deviceName, new JSONArray(childsToBeAdded.get(deviceName).toString()));
                	}
            		}
        	}
    	}

	/**
	 * Collects the distinct ifIndex strings of associated devices that have an ASM configuration
	 * with an s24x7Id other than "-1", adds those devices to newlyAddedDevices, and returns the
	 * indexes joined by ", ". It returns null when nothing qualifies.
	 */
	private static String getInterfacesToBeAdded(HashSet<String> associatedDevices,
	        Map<String, List<JSONObject>> newInterfacesToBeAdded, List<String> newlyAddedDevices) {
		
		String selectedInterfaces = null;

		if (!newInterfacesToBeAdded.isEmpty()) {
			// keySet is a live view, so the devices removed on the next line are also absent from
			// this loop.
			Set<String> deviceNames = newInterfacesToBeAdded.keySet();
			removeIfDevicesAlreadyInDiscovery(newInterfacesToBeAdded);
			List<String> intfIdList = new ArrayList<String>();

			if (!deviceNames.isEmpty()) {
				for (String deviceName : deviceNames) {
					if ((newInterfacesToBeAdded.get(deviceName) != null) && associatedDevices.contains(deviceName)) {
						List<JSONObject> intfs = newInterfacesToBeAdded.get(deviceName);

						if (intfs != null && !intfs.isEmpty()) {
							NetworkAsmDeviceConfig asmDeviceConfig = NetworkAsmModuleConfig
									.getDeviceConfigByDeviceName(deviceName);
							if (asmDeviceConfig != null && !"-1".equals(asmDeviceConfig.getS24x7Id())) {
								// Adding interface - ifIndex's into a list.
								// Finally appending the list with the
								// selectedInterfaces obj
								JSONArray intfsArray = new JSONArray(intfs);
								for (int i = 0; i < intfsArray.length(); i++) {
									JSONObject intfsJSON = intfsArray.getJSONObject(i);
									if (intfsJSON != null && intfsJSON.has("ifIndex")) {
										String ifIndex = intfsJSON.getString("ifIndex");
										if (!(intfIdList.contains(ifIndex))) {
											intfIdList.add(ifIndex);
										}
									}
								}

								if (!newlyAddedDevices.contains(deviceName)) {
									newlyAddedDevices.add(deviceName);
								}
							}
						}
					}
				}

				if (!intfIdList.isEmpty()) {
					selectedInterfaces = String.join(", ", intfIdList);
				}
			}
		}

		return selectedInterfaces;
	}

	/**
	 * Collects distinct GRAPHID values the same way getInterfacesToBeAdded collects ifIndex
	 * values, and returns them joined by ", ", or null when there are none.
	 */
	private static String getPerfCountersTobeAdded(HashSet<String> associatedDevices,
	        Map<String, List<JSONObject>> newPerfCountersToBeAdded, List<String> newlyAddedDevices) {
		
		List<String> graphIdList = new ArrayList<String>();
        	String selectedMons = null; // null means doing no discovery and ALL means discover all unconfigured interfaces/dials.

		if (!newPerfCountersToBeAdded.isEmpty()) {
			removeIfDevicesAlreadyInDiscovery(newPerfCountersToBeAdded);
			Set<String> deviceNames = newPerfCountersToBeAdded.keySet();

        		if (!deviceNames.isEmpty()) {
            			for (String deviceName : deviceNames) {
                			if ((newPerfCountersToBeAdded.get(deviceName) != null) && associatedDevices.contains(deviceName)) {
                    				List<JSONObject> dials = newPerfCountersToBeAdded.get(deviceName);
                    				if (dials != null && !dials.isEmpty()) {
                        				NetworkAsmDeviceConfig asmDeviceConfig = NetworkAsmModuleConfig
								.getDeviceConfigByDeviceName(deviceName);
							
                        				if (asmDeviceConfig != null && !"-1".equals(asmDeviceConfig.getS24x7Id())) {
									// Adding policy(graph) ID's into a list. Finally appending the list with the selectedMons obj
							 		JSONArray dialsArray = new JSONArray(dials);
                            				for (int i = 0; i < dialsArray.length(); i++) {
                                				JSONObject dialsJSON = dialsArray.getJSONObject(i);
                                				if (dialsJSON != null && dialsJSON.has("GRAPHID")) {
                                            				String graphId = dialsJSON.getString("GRAPHID");
                                            					if ((graphId != null) && !graphId.isEmpty()) {
                                                					if (!(graphIdList.contains(graphId))) {
                                                    						graphIdList.add(graphId);
													}
												}
										}
                    							}

                            				if (!newlyAddedDevices.contains(deviceName)) {
                                        				newlyAddedDevices.add(deviceName);
                                			}
                        				}
						} 
                			}
            			}

           	 		if (!graphIdList.isEmpty()) {
                			selectedMons = String.join(", ", graphIdList);
            			}
        		}
    		}
		return selectedMons;
	}

	/**
	 * Drops, from the caller's own map, every device stamped within the timeout.
	 * isDeviceAlreadyInDiscovery also deletes stale stamps along the way.
	 */
	private static void removeIfDevicesAlreadyInDiscovery(Map<String, List<JSONObject>> perfsOrIntfToBeSentToDiscoveryFlow) {
		try {
	            Iterator<Map.Entry<String, List<JSONObject>>> iterator = perfsOrIntfToBeSentToDiscoveryFlow.entrySet().iterator();
	            while (iterator.hasNext()) {
        	        if (isDeviceAlreadyInDiscovery(iterator.next().getKey())) {
                	    iterator.remove();
                	}
            	    }
        	} catch (Exception e) {
            	    EUMLog.log(logModule, logPrefix + "Exception in removeDevicesInDiscovery");
            	    e.printStackTrace();
        	}
    	}

	/**
	 * The DEVICE type makes the constructor default both selections to "ALL", so every
	 * unconfigured dial and interface of these devices is included.
	 */
	public static void sendNewDevicesDataToDiscoveryFlow(List<String> devicesList, boolean isServerDC) {
        	try {
            		if (!devicesList.isEmpty()) {
                		HashMap discoveryObj = new HashMap();
                		discoveryObj.put("type", "DEVICE");
                		discoveryObj.put("server", isServerDC);
                		discoveryObj.put("devices", devicesList);
                		NetworkObjectHolder.getScheduler().scheduleTask(new NetworkDiscoveryManager(discoveryObj), TimeUnit.SECONDS.toMillis(10), 0);
            		}
        	} catch (Exception e) {
            		EUMLog.log(logModule, "[NetworkDiscoveryManager] Exception in sendNewDevicesDataToDiscoveryFlow");
            		e.printStackTrace();
       		}
    	}

	/**
	 * Filters each template's array in childData and copies values that are not arrays unchanged.
	 * On an exception, the input object is returned unfiltered.
	 */
	private JSONObject filterChildDataByDiscoveryCriteria(JSONObject childData, String featureCategory, String device) {
        	JSONObject filtered = new JSONObject();
        	try {
            		for (String dcTemplate : childData.keySet()) {
                		JSONArray childArray = childData.optJSONArray(dcTemplate);
                		if (childArray != null) {
                    			filtered.put(dcTemplate, filterChildArrayByDiscoveryCriteria(childArray, featureCategory, device));
                		} else {
                    			filtered.put(dcTemplate, childData.get(dcTemplate));
                		}
            		}
            		return filtered;
        	} catch (Exception e) {
            		EUMLog.log(logModule, logPrefix + "Exception in filterChildDataByDiscoveryCriteria: " + e.getMessage());
            		return childData;
        	}
	}

	/**
	 * Keeps a child when it names no template, when the template has no filter criteria, or when
	 * its discovery_criteria list is missing or empty. Otherwise the child is kept only if
	 * NetworkFeatureUtil.evaluateDiscoveryCriteria accepts its metric values.
	 */
	private JSONArray filterChildArrayByDiscoveryCriteria(JSONArray childArray, String featureCategory, String device) {
        	JSONArray filtered = new JSONArray();
        	try {
            		for (int i = 0; i < childArray.length(); i++) {
                		JSONObject childJson = childArray.getJSONObject(i);
                		String templateName = childJson.optString("_monitoringTemplate", "");
                		// The marker key is removed from the input objects themselves, so it is
                		// gone even from children that are filtered out, and even when an
                		// exception returns the original array.
                		childJson.remove("_monitoringTemplate");

                		if (templateName.isEmpty()) {
                    			filtered.put(childJson);
                    			continue;
                		}

                		JSONObject filterCriteria = NetworkFeatureConfig.getFilterCriteria(templateName);
                		if (filterCriteria == null) {
                    			filtered.put(childJson);
                    			continue;
                		}

                		JSONArray discoveryCriteria = filterCriteria.optJSONArray("discovery_criteria");
                		if (discoveryCriteria == null || discoveryCriteria.length() == 0) {
                    			filtered.put(childJson);
                    			continue;
                		}

                		Map<String, String> metricValues = buildMetricValuesForChild(childJson, templateName, featureCategory);
                		if (NetworkFeatureUtil.evaluateDiscoveryCriteria(filterCriteria, metricValues, device)) {
                    			filtered.put(childJson);
                		} else {
                    			EUMLog.log(logModule, logPrefix + "DISCOVERYTRACE :: Discovery criteria filtered instance "
                            			+ childJson.optString("instance") + " for template " + templateName + " on device " + device);
                		}
            		}
            		return filtered;
        	} catch (Exception e) {
            		EUMLog.log(logModule, logPrefix + "Exception in filterChildArrayByDiscoveryCriteria: " + e.getMessage());
            		return childArray;
        	}
	}

	/**
	 * Maps each perfmon's displayName to the child's value for that metric. The perfmon's
	 * graphName is turned into the child's field name by getXmlNameForFeature. Example:
	 * displayName D with a graphName whose field name is x, and a child {x: v}, give {D: v}.
	 * Perfmons with a blank name, an unknown field or an empty value are skipped.
	 */
	private Map<String, String> buildMetricValuesForChild(JSONObject childJson, String templateName,
                                                      String featureCategory) {
        	Map<String, String> metricValues = new HashMap<>();
        	try {
            		JSONObject templateConfig = NetworkFeatureConfig.getTemplateConfig();
            		JSONObject tmpl = (templateConfig != null) ? templateConfig.optJSONObject(templateName) : null;
            		JSONArray perfmons = (tmpl != null) ? tmpl.optJSONArray("perfmons") : null;
            		if (perfmons == null) return metricValues;

            		for (int i = 0; i < perfmons.length(); i++) {
                		JSONObject pm = perfmons.getJSONObject(i);
                		String displayName = pm.optString("displayName", "");
				String pdName = pm.optString("graphName", "");
                		if (displayName.isEmpty() || pdName.isEmpty()) continue;

                		String xmlName = getXmlNameForFeature(pdName, featureCategory);
                		if (xmlName == null || xmlName.isEmpty()) continue;

                		String value = childJson.optString(xmlName, null);
                		if (value != null && !value.isEmpty()) {
                    			metricValues.put(displayName, value);
                		}
            		}
        	} catch (Exception e) {
            		EUMLog.log(logModule, logPrefix + "Exception in buildMetricValuesForChild: " + e.getMessage());
        	}
        	return metricValues;
    	}

	/**
	 * The category strings must match the callers' "Router", "Firewall" and "HardwareSensor". Any
	 * other category returns null, and buildMetricValuesForChild then skips every perfmon.
	 */
	private String getXmlNameForFeature(String pdName, String featureCategory) {
        if ("Router".equals(featureCategory))
            return RouterPerformanceConstants.getXmlName(pdName);
        if ("Firewall".equals(featureCategory))
            return TunnelPerformanceConstants.getXmlName(pdName);
        if ("HardwareSensor".equals(featureCategory))
            return HardwarePerformanceConstants.getXmlName(pdName);
        return null;
    }
}
