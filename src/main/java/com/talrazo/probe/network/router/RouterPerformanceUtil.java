/*
 * Keeps per-device state for router monitoring in static collections. isDownPeer and
 * removeDownPeers together record which peer instances are already known to be down, and
 * validateRouterPerfMons checks a device's performance definitions against
 * RouterPerformanceConstants.routerPdNames. isRouter tests a device's category field.
 */
package com.talrazo.probe.network.router;

import com.manageengine.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RouterPerformanceUtil {

	/**
	 * Counts how many times each device name has been validated.
	 */
	private static ConcurrentHashMap<String, Integer> routerPerfMonsValidation = new ConcurrentHashMap<String, Integer>();

	private static ArrayList<String> downPeersList = new ArrayList<>();
	private static ConcurrentHashMap<String, Integer> routersToFlapCount = new ConcurrentHashMap<>();

	/**
	 * Returns false the first time a string is seen and records it, then true on every later call
	 * until removeDownPeers drops it. If an exception occurs, true is returned.
	 */
	public static boolean isDownPeer(String deviceInstanceString) {

		try {
			synchronized (downPeersList) {
				if (downPeersList.contains(deviceInstanceString)) {
					return true;
				}

				downPeersList.add(deviceInstanceString);
				return false;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Router Util] : Exception Occured in isDownPeer");
			e.printStackTrace();
		}
		return true;
	}

	public static void removeDownPeers(String deviceInstanceString) {

		try {
			synchronized (downPeersList) {
				if (downPeersList.contains(deviceInstanceString)) {
					downPeersList.remove(deviceInstanceString);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Router Util] : Exception Occured in isDownPeer");
			e.printStackTrace();
		}

	}

	/**
	 * Counts run 0 to 3 and each is validated, so the call that stores 4 is the fourth check. From
	 * the fifth call on, the count 4 exceeds 3 and true is returned unchecked. A null deviceName
	 * also returns true.
	 */
	public static boolean validateRouterPerfMons(String deviceName, HashSet<String> perfMonsPresent) {
		boolean isSuccess = true;
		if (deviceName == null) {
			return isSuccess;
		}
		try {
			if ((routerPerfMonsValidation.containsKey(deviceName))
					&& (routerPerfMonsValidation.get(deviceName) > 3)) {
				return isSuccess;
			}
			// Fails at the first registered name missing from perfMonsPresent. If perfMonsPresent
			// is null and names are registered, the exception comes before isSuccess changes, so
			// true is returned.
			for (String policyName : RouterPerformanceConstants.routerPdNames) {
				if (!perfMonsPresent.contains(policyName)) {
					isSuccess = false;
					break;
				}
			}
			routerPerfMonsValidation.put(deviceName,
					routerPerfMonsValidation.getOrDefault(deviceName, 0) + 1);
		} catch (Exception e) {
			EUMLog.log("NETWORK",
					"[router Util] : Exception in validateStackPerfMons : " + perfMonsPresent);
			e.printStackTrace();
		}

		return isSuccess;
	}

	public static boolean isRouter(JSONObject deviceDetails) {
		try {
			// optString gives an empty string for a missing key, so such devices are not routers.
			// The comparison ignores case, and a null deviceDetails is caught and returns false.
			String category = deviceDetails.optString("category");
			if (!category.equalsIgnoreCase("Router")) return false;
			return true;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Stack Util] : Exception in isCiscoStackSwitch : " + deviceDetails);
			e.printStackTrace();
		}

		return false;
	}

}
