/*
 * Suspends, reactivates or removes every NCM device, each with one bulk call. Each action lists
 * devices through a new NCMAPIClient, reduces the returned maps to distinct non-empty id values,
 * joins them with commas, and sends that string in a single manage or remove request. An empty id
 * list skips the request. Any exception is logged and swallowed, so callers get no signal of
 * failure. Suspend reads the listAllNCMDevices result, activate reads getUnManagedDevices, and
 * delete combines both.
 */
package com.talrazo.probe.ncm.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class NCMHAUtil {

	private static final String LOG_TEXT = "[NCMHAUtil] : ";

	private NCMHAUtil() {

	}

	public static void suspendAllNCMDevices() {
		NCMLogger.log(LOG_TEXT + "suspendAllNCMDevices : ENTER - delegating to manageAllNCMDevices(suspend=true)");
		manageAllNCMDevices(true);
		NCMLogger.log(LOG_TEXT + "suspendAllNCMDevices : EXIT");
	}

	public static void activateAllNCMDevices() {
		NCMLogger.log(LOG_TEXT + "activateAllNCMDevices : ENTER - delegating to manageAllNCMDevices(suspend=false)");
		manageAllNCMDevices(false);
		NCMLogger.log(LOG_TEXT + "activateAllNCMDevices : EXIT");
	}

	/**
	 * Suspends (true) or activates (false) all NCM devices by resource id.
	 * Suspend uses all active NCM devices; activate only re-activates devices
	 * that are currently unmanaged.
	 */
	private static void manageAllNCMDevices(boolean isSuspend) {
		NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : ENTER isSuspend=" + isSuspend);
		try {
			// The chosen listing call decides which ids the single request carries.
			String idCsv = isSuspend ? getAllNCMDeviceIdCsv() : getUnManagedNCMDeviceIdCsv();
			// An empty device map gives an empty id list, which joins to "", so this check is the
			// no-device signal and it avoids sending a request with no ids.
			if (idCsv.isEmpty()) {
				NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : No NCM devices found to "
						+ (isSuspend ? "suspend" : "activate") + "; EXIT");
				return;
			}
			NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : " + (isSuspend ? "Suspending" : "Activating")
					+ " all NCM devices for HA. Resource ids : " + idCsv);
			NCMAPIClient client = new NCMAPIClient(LOG_TEXT);
			// One request carries every id, for example "7,9,12", instead of one call per device.
			client.manageOrUnManageNcmDevice(idCsv, isSuspend);
			NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : bulk " + (isSuspend ? "suspend" : "activate")
					+ " call completed");
		} catch (Exception e) {
			NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : Exception while "
					+ (isSuspend ? "suspending" : "activating") + " all NCM devices", e);
		}
		NCMLogger.log(LOG_TEXT + "manageAllNCMDevices : EXIT isSuspend=" + isSuspend);
	}

	/**
	 * Removes all NCM devices (active + suspended) for HA remove-standby
	 * using a single bulk remove call.
	 */
	public static void deleteAllNCMDevices() {
		NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : ENTER");
		try {
			// Both lists are combined so that suspended devices are removed as well; the same
			// empty-string check skips the remove request.
			String idCsv = getAllNCMDeviceIdCsvIncludingSuspended();
			if (idCsv.isEmpty()) {
				NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : No NCM devices found to delete; EXIT");
				return;
			}
			NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : Deleting all NCM devices for HA remove-standby. Resource ids : " + idCsv);
			NCMAPIClient client = new NCMAPIClient(LOG_TEXT);
			client.removeNCMDevice(idCsv);
			NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : bulk remove call completed");
		} catch (Exception e) {
			NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : Exception while deleting all NCM devices", e);
		}
		NCMLogger.log(LOG_TEXT + "deleteAllNCMDevices : EXIT");
	}

	/**
	 * Fetches all active NCM devices and returns a de-duplicated comma-separated
	 * string of their resource ids (map may hold the same device twice under
	 * hostname and IP keys).
	 */
	private static String getAllNCMDeviceIdCsv() {
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsv : ENTER - listing active NCM devices from OPM");
		NCMAPIClient client = new NCMAPIClient(LOG_TEXT);
		Map<String, JSONObject> devices = client.listAllNCMDevices();
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsv : listed " + devices.size()
				+ " active NCM device map entry(s) from OPM");
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsv : device map keys (hostname/ip) : " + devices.keySet());
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsv : resolving distinct active NCM device ids from the list");
		List<String> ids = extractDistinctIds(devices);
		String idCsv = String.join(",", ids);
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsv : resolved " + ids.size()
				+ " distinct active NCM device id(s) : " + idCsv);
		return idCsv;
	}

	/**
	 * Fetches all suspended (unmanaged) NCM devices and returns a de-duplicated
	 * comma-separated string of their resource ids.
	 */
	private static String getUnManagedNCMDeviceIdCsv() {
		NCMLogger.log(LOG_TEXT + "getUnManagedNCMDeviceIdCsv : ENTER - listing suspended (unmanaged) NCM devices from OPM");
		NCMAPIClient client = new NCMAPIClient(LOG_TEXT);
		Map<String, JSONObject> devices = client.getUnManagedDevices();
		NCMLogger.log(LOG_TEXT + "getUnManagedNCMDeviceIdCsv : listed " + devices.size()
				+ " suspended NCM device map entry(s) from OPM");
		NCMLogger.log(LOG_TEXT + "getUnManagedNCMDeviceIdCsv : device map keys (hostname/ip) : " + devices.keySet());
		NCMLogger.log(LOG_TEXT + "getUnManagedNCMDeviceIdCsv : resolving distinct suspended NCM device ids from the list");
		List<String> ids = extractDistinctIds(devices);
		String idCsv = String.join(",", ids);
		NCMLogger.log(LOG_TEXT + "getUnManagedNCMDeviceIdCsv : resolved " + ids.size()
				+ " distinct suspended NCM device id(s) : " + idCsv);
		return idCsv;
	}

	/** Active + suspended NCM device ids, de-duplicated, preserving first-seen order. */
	private static String getAllNCMDeviceIdCsvIncludingSuspended() {
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsvIncludingSuspended : ENTER - listing active + suspended NCM devices from OPM");
		NCMAPIClient client = new NCMAPIClient(LOG_TEXT);
		Set<String> ids = new LinkedHashSet<>();
		// Active ids are added first, so an id found in both lists keeps its active-list position;
		// for example active [7, 9] and suspended [9, 12] join to "7,9,12".
		List<String> activeIds = extractDistinctIds(client.listAllNCMDevices());
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsvIncludingSuspended : " + activeIds.size() + " active id(s) : " + activeIds);
		ids.addAll(activeIds);
		List<String> suspendedIds = extractDistinctIds(client.getUnManagedDevices());
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsvIncludingSuspended : " + suspendedIds.size() + " suspended id(s) : " + suspendedIds);
		ids.addAll(suspendedIds);
		String idCsv = String.join(",", ids);
		NCMLogger.log(LOG_TEXT + "getAllNCMDeviceIdCsvIncludingSuspended : resolved " + ids.size()
				+ " distinct NCM device id(s) (active+suspended) : " + idCsv);
		return idCsv;
	}

	/**
	 * Reads the id field of each device value. optString returns "" when id is absent, so the
	 * filter drops such devices, and distinct keeps the first occurrence. For example, values
	 * keyed by a hostname and by an IP that both hold id 42 yield a single "42". Order follows the
	 * map's value iteration.
	 */
	private static List<String> extractDistinctIds(Map<String, JSONObject> devices) {
		if (devices.isEmpty()) {
			// Joining this empty list gives "", which the callers treat as no devices.
			return Collections.emptyList();
		}
		return devices.values().stream()
				.map(d -> d.optString("id"))
				.filter(id -> id != null && !id.isEmpty())
				.distinct()
				.collect(Collectors.toList());
	}
}
