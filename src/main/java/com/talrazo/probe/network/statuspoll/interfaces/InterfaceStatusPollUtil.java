/*
 * Holds process-wide static state for interface status polling, along with helpers that read and
 * reshape it. The state is kept per device IP: the previous interface snapshot, the indexes of
 * failed interfaces, an interface count and a poll-failed flag. Previous snapshots can be rebuilt
 * from a JSON payload with setJsonToPrevData or stored with updatePreviousDataMap.
 * compareInterfaceStatusChange then measures a fresh poll against them. clearStaticData empties
 * all four maps. Only the snapshot map is concurrent; the other maps are plain HashMaps.
 */
package com.talrazo.probe.network.statuspoll.interfaces;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.talrazo.probe.network.snmp.SnmpInterface;
import com.talrazo.probe.network.snmp.SnmpLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceStatusPollUtil {

	public static final String LOGPREFIX = "[InterfaceStatusPollUtil] ";

	public static HashMap<String, Integer> deviceIpVsIfNumber = new HashMap<String, Integer>();

	// device ip vs hashmap of interface index vs snmp interface
	public static ConcurrentHashMap<String, HashMap<Integer, SnmpInterface>> prevAllSnmpInterfacesData = new ConcurrentHashMap<String, HashMap<Integer, SnmpInterface>>();

	// device ip vs indexes of the interfaces whose poll failed
	public static HashMap<String, List<Integer>> failedInterfacesIndexByDeviceIp = new HashMap<String, List<Integer>>();

	public static HashMap<String, Boolean> deviceIpVsPollFailedMap = new HashMap<String, Boolean>();

	public static void updatePreviousDataMap(String ipAddr,HashMap<Integer, SnmpInterface> currData) {
		prevAllSnmpInterfacesData.put(ipAddr, currData);
	}

	public static HashMap<String, List<Integer>> getFailedInterfacesIndexByDeviceIp() {
		return failedInterfacesIndexByDeviceIp;
	}

	public static List<Integer> getFailedInterfacesIndex(String ipAddr) {
		// For an unknown device this returns a new empty list that is not stored, so adding to it
		// registers nothing.
		return failedInterfacesIndexByDeviceIp.getOrDefault(ipAddr, new ArrayList<Integer>());
	}

	/**
	 * A null list is ignored and an empty list removes the device's entry. Otherwise the caller's
	 * list instance itself is stored, not a copy.
	 */
	public static void setFailedInterfacesIndex(String ipAddr, List<Integer> failedInterfaceIndex) {
		if (failedInterfaceIndex == null) {
			writeInDebugLog(ipAddr + " setFailedInterfacesIndex for device : " + ipAddr
					+ ", failedInterfaceIndex is null so not setting it");
			return;
		}

		if (failedInterfaceIndex.isEmpty()) {
			failedInterfacesIndexByDeviceIp.remove(ipAddr);
			writeInDebugLog(ipAddr + " setFailedInterfacesIndex for device : " + ipAddr
					+ ", failedInterfaceIndex is empty so removing it from map");
			return;
		}

		failedInterfacesIndexByDeviceIp.put(ipAddr, failedInterfaceIndex);
	}
	
	public static void clearStaticData() {
		writeInDebugLog("clearStaticData() called to clear static data from InterfaceStatusPoll");
		prevAllSnmpInterfacesData.clear();
		failedInterfacesIndexByDeviceIp.clear();
		deviceIpVsIfNumber.clear();
		deviceIpVsPollFailedMap.clear();
	}

	/**
	 * Each interface is turned into JSON by parsing its toString output, so that output must be
	 * JSON object text. Keys become the interface index as a string. A null or empty map gives {}.
	 */
	public static JSONObject getJsonForInterfaceStatusMap(HashMap<Integer, SnmpInterface> map) {
		JSONObject jsonObj = new JSONObject();
		if (map == null || map.isEmpty()) {
			writeInDebugLog(
					"getJsonForInterfaceStatusMap for map is null or empty, returning empty json object");
			return jsonObj;
		}
		for (Integer key : map.keySet()) {
			jsonObj.put(String.valueOf(key), new JSONObject(map.get(key).toString()));
		}
		return jsonObj;
	}

	/**
	 * Puts no separator between inner groups. Example: two groups holding one binding each render
	 * as "[[a = x][b = y]]", and an empty inner group renders as "[]".
	 */
	public static String toStringForVarBind(SnmpVarBind varBinds[][]) {

		if (varBinds == null || varBinds.length == 0) {
			return "No Variable Bindings found.";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		for (SnmpVarBind[] varBindArray : varBinds) {
			sb.append("[");
			for (SnmpVarBind varBind : varBindArray) {
				sb.append(varBind.getObjectID()).append(" = ").append(varBind.getVariable()).append(",");
			}

			// Remove trailing comma if present
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.setLength(sb.length() - 1); // Shorten by one character
			}
			sb.append("]");
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * An admin value of 2 yields DOWN whatever oper is. Otherwise an oper of 1 or 5 yields UP and
	 * anything else yields TROUBLE. Example: admin 1 with oper 2 gives TROUBLE.
	 */
	public static String setStatus(int admin, int oper) {
		if (admin == 2)
			return "DOWN";
		else if (oper == 1 || oper == 5)
			return "UP";
		else
			return "TROUBLE";
	}

	/**
	 * Buckets values by integer division. Example: [3, 12, 17] with interval 10 gives {0:[3],
	 * 1:[12,17]}. An interval of 0 throws ArithmeticException. Division truncates toward zero, so
	 * -3 lands in bucket 0 with 3.
	 */
	public static HashMap<Integer, List<Integer>> groupByInterval(List<Integer> list, int interval) {
		HashMap<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();

		if (list == null || list.isEmpty()) {
			writeInDebugLog(
					"groupByInterval for list is null or empty, returning empty map");
			return map;
		}

		for (int i : list) {
			if (map.containsKey(i / interval)) {
				map.get(i / interval).add(i);
			} else {
				List<Integer> l = new ArrayList<>();
				l.add(i);
				map.put(i / interval, l);
			}
		}
		return map;

	}

	/**
	 * Expects {"present": {ip: [{adminstate, operstate, if_index}, ...]}}. The snapshot map is
	 * replaced wholesale even when "present" is absent, which leaves it empty. Only a failure
	 * before that assignment keeps the earlier data.
	 */
	public static void setJsonToPrevData(String data) {

		HashMap<String, HashMap<Integer, SnmpInterface>> finalData = new HashMap<String, HashMap<Integer, SnmpInterface>>();

		writeInDebugLog("setJsonToPrevData for json data : " + data);
		try {
			JSONObject object = new JSONObject(data);

			if (object.opt("present") != null) {
				Object mainList = object.opt("present");

				JSONObject map = new JSONObject(mainList.toString());

				for (Object s : map.keySet()) {

					JSONArray arr = null;
					try {
						arr = map.optJSONArray(s.toString());
						writeInDebugLog(
								s + " setJsonToPrevData data for ip :: " + s + " , data : " + arr.toString());
					} catch (JSONException e) {
						writeInLog(
								"Exception Occured in setJsonToPrevData during creating JSONArray" + e);
						continue;
					}

					HashMap<Integer, SnmpInterface> dataMap = new HashMap<Integer, SnmpInterface>();

					for (Object val : arr) {
						int admin = 0;
						int oper = 0;
						int index = 0;
						JSONObject propObject = new JSONObject(val.toString());

						// optString returns an empty string rather than null for a missing key, so
						// each conversion runs. A missing if_index becomes index 0 through optInt.
						if (propObject.optString("adminstate") != null) {
							admin = SnmpInterface.getIntAdminState(propObject.optString("adminstate"));
						}
						if (propObject.optString("operstate") != null) {
							oper = SnmpInterface.getIntOperState(propObject.optString("operstate"));
						}
						if (propObject.optString("if_index") != null) {
							index = Integer.parseInt(propObject.optInt("if_index") + "");
						}

						// Entries sharing an index overwrite one another, so the last one wins.
						dataMap.put(index, new SnmpInterface(index, admin, oper));

					}

					finalData.put(s.toString(), dataMap);

				}
			}
			prevAllSnmpInterfacesData = new ConcurrentHashMap<String, HashMap<Integer, SnmpInterface>>(finalData);
			writeInDebugLog(
					"setJsonToPrevData prevAllSnmpInterfacesData " + prevAllSnmpInterfacesData.toString());

		} catch (Exception e) {
			writeInLog(
					"Exception Occured in setJsonToPrevData during setting previous data to hashmap" + e);
		}

	}

	/**
	 * Checks only indexes present in both the stored snapshot and currData, so interfaces that
	 * appear only in currData are never reported. Example: the snapshot holds {1,2}, currData
	 * holds {1,2,3}, and index 2 differs. In changed-only mode this returns {2: current};
	 * otherwise it returns an empty map on the first difference. Null means no baseline exists or
	 * nothing differed.
	 */
	public static HashMap<Integer, SnmpInterface> compareInterfaceStatusChange(String ipAddr,
			HashMap<Integer, SnmpInterface> currData, boolean isSendOnlyChangedInterfaceStatusPollData) {

		writeInDebugLog(ipAddr + " compareInterfaceStatusChange method called with current data : "
				+ currData + ", isSendOnlyChangedInterfaceStatusPollData : "
				+ isSendOnlyChangedInterfaceStatusPollData);
		HashMap<Integer, SnmpInterface> changedData = new HashMap<Integer, SnmpInterface>();
		
		// Returns null before any lookup, the same result as "no change".
		if (currData == null || currData.isEmpty()) {
			return null;
		}

		writeInDebugLog(ipAddr + " compareInterfaceStatusChange for device : " + ipAddr + ", current data : "
				+ currData.toString() + ", isSendOnlyChangedInterfaceStatusPollData : "
				+ isSendOnlyChangedInterfaceStatusPollData);

		if (prevAllSnmpInterfacesData.containsKey(ipAddr)) {
			for (int i : prevAllSnmpInterfacesData.get(ipAddr).keySet()) {
				if (currData.containsKey(i) && SnmpInterface.compareSnmpInterface(currData.get(i),
						prevAllSnmpInterfacesData.get(ipAddr).get(i))) {
					if (isSendOnlyChangedInterfaceStatusPollData) {
						changedData.put(i, currData.get(i));
					} else {
						writeInDebugLog(ipAddr
								+ " compareInterfaceStatusChange status change found in interface ::"
								+ currData.get(i));
						// Returning a non-null empty map signals "a change exists" without listing
						// the changed interfaces.
						return new HashMap<Integer, SnmpInterface>();
					}
				}
			}
		}

		writeInLog(ipAddr + " compareInterfaceStatusChange for device : " + ipAddr + ", changed data : "
				+ changedData.toString() + ", isSendOnlyChangedInterfaceStatusPollData : "
				+ isSendOnlyChangedInterfaceStatusPollData);
		writeInDebugLog(ipAddr + " compareInterfaceStatusChange for device : " + ipAddr + ", changed data : "
				+ changedData.toString() );
		return changedData.isEmpty() ? null : changedData;

	}

	public static void writeInLog(String message) {
		SnmpLogger.log(LOGPREFIX + message);
	}

	public static void writeInDebugLog(String message) {
		SnmpLogger.debugLog(LOGPREFIX + message);
	}
}
