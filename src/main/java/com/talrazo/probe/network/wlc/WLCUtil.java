/*
 * Recognises Cisco wireless controllers from a device JSON and checks that a device carries every
 * required WLC policy name. A concurrent map shared by all threads counts the checks per device
 * name. removeFromWLCPerfmonsValidatedList clears a device's count so that full checking starts
 * again.
 */
package com.talrazo.probe.network.wlc;

import com.manageengine.eum.util.EUMLog;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WLCUtil {
	
	/**
	 * Device name to number of completed checks; a ConcurrentHashMap so callers on different
	 * threads can update it without locking.
	 */
	private static ConcurrentHashMap<String, Integer> wlcPerfMonsValidation = new ConcurrentHashMap<>();
	
	public static boolean isCiscoWLC(JSONObject deviceJson) {

		try {
			// optString returns an empty string for a missing key, so a device with no category or
			// vendor gives false rather than an exception.
			String category = deviceJson.optString("category");
			String vendor = deviceJson.optString("vendorName");
			if (!category.equalsIgnoreCase("Wireless") || !vendor.equalsIgnoreCase("Cisco")) {
				return false;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[WLC Util] : Exception in isCiscoStackSwitch : " + deviceJson);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static boolean validateWLCPerfMons(String deviceName, HashSet<String> perfMonsPresent) {

		boolean isSuccess = true;
		if (deviceName == null) {
			return isSuccess;
		}

		try {
			// The count goes up once per completed check, so calls one to four do the full check.
			// From the fifth call the count is 4, which is above 3, so the method returns true
			// without looking at perfMonsPresent.
			if (wlcPerfMonsValidation.containsKey(deviceName) && wlcPerfMonsValidation.get(deviceName) > 3) {
				return isSuccess;
			}

			for (String policyName : WLCConstants.wlcPdNames) {
				if (!perfMonsPresent.contains(policyName)) {
					isSuccess = false;
					break;
				}
			}

			// Counts the check whether it passed or failed.
			wlcPerfMonsValidation.put(deviceName, wlcPerfMonsValidation.getOrDefault(deviceName, 0) + 1);

		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Stack Util] : Exception in validateStackPerfMons : " + perfMonsPresent);
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	public static void removeFromWLCPerfmonsValidatedList(String deviceName) {

		if (deviceName != null) {
			wlcPerfMonsValidation.remove(deviceName);
		}
	}
}
