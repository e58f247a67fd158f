package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.fwa.datacollection.FwaDataCollector;
import com.talrazo.probe.fwa.startup.FwaController;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FwaActionService {

	private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");

	private static final String SYNC_LOGTEXT = FwaConstants.logPrefix("SYNC", "FwaActionService");

	private static final String WIPE_LOGTEXT = FwaConstants.logPrefix("WIPE", "FwaActionService");

	// rid-keyed OPM tables (table, column) that are checked for leftover rows after a device delete.
	private static final String[][] OPM_DEVICE_TABLES = {
		{"Resources", "resourceid"},
		{"DeviceDetails", "rid"},
		{"DIPToResourcesMapping", "rid"}
	};

	/**
	 * Per-device counters for one wipe check or pre-add clear. They are filled by the clear
	 * helpers and read for the verdict and logs.
	 */
	private static final class WipeContext {
		private final RestAPIClient client;
		private final String rid;
		private int cleared;
		private int incompleteDeletes;
		private int stillPresent;
		private int skipped;
		private WipeContext(RestAPIClient client, String rid) {
			this.client = client;
			this.rid = rid;
		}
	}

	// Contents of the two name-keyed tables, captured before the delete runs.
	private static final class WipeSnapshot {
		private final org.json.JSONArray manualDevices;
		private final org.json.JSONArray filters;
		private WipeSnapshot(org.json.JSONArray manualDevices, org.json.JSONArray filters) {
			this.manualDevices = manualDevices;
			this.filters = filters;
		}
	}

	// Per-reconcile failure counts and the profile ids whose credential sync failed.
	private static final class ReconcileTally {
		private int credentialFailures;
		private int deviceFailures;
		private boolean deviceReconcileAborted;
		private final Set<String> failedProfileIds = new HashSet<>();

		/**
		 * A device reconcile that was aborted counts as a failure even when both counts are zero.
		 */
		private boolean anyFailed() {
			return credentialFailures > 0 || deviceFailures > 0 || deviceReconcileAborted;
		}
	}

	private static void verifyDeviceWipedFromOpm(String rid, String deviceName, WipeSnapshot before) {
		// Only an all-digit rid is checked. Null, empty or any other form is logged and nothing is
		// queried or cleared.
		if (rid == null || !rid.matches("\\d+")) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: refusing to verify - rid is not a plain numeric id : " + rid);
			return;
		}
		try {
			RestAPIClient client = new RestAPIClient(1);
			WipeContext ctx = new WipeContext(client, rid);
			// A snapshot passed in was taken before the delete. Without one it is taken now, after
			// the delete, so the name-keyed tables are judged against what is left.
			WipeSnapshot snapshot = before != null ? before : captureWipeSnapshot(client);
			// The rid-keyed tables: clearLeftoverRows clears whatever is still bound to this rid.
			for (String[] target : OPM_DEVICE_TABLES) {
				clearLeftoverRows(ctx, target[0], target[1], rid, "the device is not fully removed from OPM");
			}
			// The name-keyed tables are judged against the snapshot; without a name they cannot be checked.
			if (deviceName == null) {
				// Two, one each for the ManualFirewallDevice and Filters tables that cannot be
				// checked without a name.
				ctx.skipped += 2;
				EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: device name was not read before the delete, so the ManualFirewallDevice and Filters checks are skipped for rid=" + rid);
			} else {
				clearManualFirewallDeviceRow(ctx, deviceName, snapshot);
				clearFilterRow(ctx, deviceName + "_DefaultFilter", snapshot);
			}
			String verdict;
			// The verdicts are ranked. Any table still not clean outweighs unchecked tables, which
			// outweigh incomplete deletes, which outweigh cleared rows.
			if (ctx.stillPresent > 0) {
				verdict = " - device is NOT fully removed from OPM";
			} else if (ctx.skipped > 0) {
				verdict = " - what could be checked is clean, but " + ctx.skipped + " table(s) were never checked, so the device CANNOT be called fully removed";
			} else if (ctx.incompleteDeletes > 0) {
				verdict = " - device fully removed, but OPM's own delete was incomplete and had to be finished here";
			} else if (ctx.cleared > 0) {
				verdict = " - device fully removed, the leftover name-keyed rows were cleared here";
			} else {
				verdict = " - device fully removed, nothing was left behind";
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: rid=" + rid + " | name=" + deviceName + " | rows cleared=" + ctx.cleared + " | tables OPM should have cleared but did not=" + ctx.incompleteDeletes + " | tables still not clean=" + ctx.stillPresent + " | tables not checked=" + ctx.skipped + verdict);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " verifyDeviceWipedFromOpm: Exception in verifyDeviceWipedFromOpm for rid=" + rid + ": " + describeThrowable(e));
		}
	}

	/**
	 * Clean whatever a previous remove left behind for this device name, before it is added again.
	 * If OPM still holds the same name under the given rid, that device is deleted through OPM first;
	 * a rid that now names a different resource is left alone. The ManualFirewallDevice and Filters
	 * rows carrying the name are then cleared.
	 */
	private static void clearStaleRemnantsBeforeAdd(String name, String rid) {
		if (name == null || name.trim().isEmpty()) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: no device name, so nothing can be matched - skipping the pre-add clear");
			return;
		}
		try {
			RestAPIClient client = new RestAPIClient(1);
			// OPM is asked to delete only when the rid is all digits and OPM holds exactly this
			// name (case-sensitive) under it. An unknown rid (null name) deletes nothing and logs
			// nothing.
			if (rid != null && rid.matches("\\d+")) {
				String opmName = readOpmResourceName(client, rid);
				if (name.equals(opmName)) {
					EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: OPM still holds '" + name + "' as rid=" + rid + " - deleting it through OPM before the re-add");
					java.util.Map<String, String> deleteRequest = new java.util.HashMap<>();
					deleteRequest.put("rid", rid);
					// This re-enters dispatchDevice as a delete, so it runs its own name capture,
					// snapshot and wipe check. Its returned status is not examined: the row
					// clearing below runs whether or not the delete worked.
					dispatchDevice(deleteRequest, "delete");
				} else if (opmName != null && !opmName.trim().isEmpty()) {
					// The rid now names a different resource - deleting it would hit that device.
					EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: rid=" + rid + " now names '" + opmName + "', not '" + name + "' - refusing to delete it; only the rows carrying '" + name + "' are cleared");
				}
			}
			// The context carries "-" when no usable rid was given.
			WipeContext ctx = new WipeContext(client, rid != null && !rid.trim().isEmpty() ? rid : "-");
			// Taken after any delete above, so rows that delete removed are not seen here.
			WipeSnapshot snapshot = captureWipeSnapshot(client);
			clearManualFirewallDeviceRow(ctx, name, snapshot);
			clearFilterRow(ctx, name + "_DefaultFilter", snapshot);
			// Logged only when something was cleared, left or skipped. A clean name leaves no log
			// line.
			if (ctx.cleared > 0 || ctx.stillPresent > 0 || ctx.skipped > 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: '" + name + "' | rows cleared=" + ctx.cleared + " | tables still not clean=" + ctx.stillPresent + " | tables not checked=" + ctx.skipped + (ctx.stillPresent > 0 ? " - the add is likely to be refused as a duplicate name" : ""));
			}
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", WIPE_LOGTEXT + " clearStaleRemnantsBeforeAdd: Exception clearing remnants for '" + name + "': " + describeThrowable(e));
		}
	}

	/**
	 * Dispatches a device add, edit or delete through handleFWADevice. After a successful delete the
	 * removed devices are checked for leftover OPM rows; other actions send the response to HC and,
	 * on success, schedule a one-time data collection for the device.
	 */
	public static Properties dispatchDevice(Map<String, String> configMap, String action) {
		// FAILED unless a JSON response reports status "success" (any case).
		Properties prop = new Properties();
		prop.put("status", "FAILED");
		try {
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: called for action=" + action + " configMap=" + FwaUtil.maskSensitiveData(configMap));
			}
			if ("edit".equalsIgnoreCase(action) || "delete".equalsIgnoreCase(action)) {
				updateFWARequestDdidByRid(configMap, action);
			}
			// delete - capture the device names while the OPM rows still exist.
			Map<String, String> namesByRidForWipeCheck = new LinkedHashMap<>();
			WipeSnapshot wipeSnapshot = null;
			if ("delete".equalsIgnoreCase(action)) {
				// The rid value may list several devices. Their names are read now, because the
				// delete removes the rows that hold them.
				List<Long> ridsForWipeCheck = parseRidList(configMap.get("rid"));
				if (!ridsForWipeCheck.isEmpty()) {
					RestAPIClient nameReader = new RestAPIClient(1);
					for (Long wipeRid : ridsForWipeCheck) {
						// A rid OPM cannot name maps to null, which later skips its name-keyed
						// checks. Repeated rids collapse into one entry, and the LinkedHashMap
						// keeps them in request order.
						namesByRidForWipeCheck.put(String.valueOf(wipeRid), readOpmResourceName(nameReader, String.valueOf(wipeRid)));
					}
					// Taken once for the whole batch, BEFORE handleFWADevice deletes anything.
					wipeSnapshot = captureWipeSnapshot(nameReader);
				}
			}
			String result = handleFWADevice(configMap, action);
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: FWA Device " + action + " result: " + FwaUtil.maskSensitiveJson(result));
			}
			prop.put("result", result != null ? result : "");

			// A null or non-JSON result leaves status FAILED and triggers no wipe check, HC send
			// or data collection.
			if (result != null && result.trim().startsWith("{")) {
				JSONObject responseObj = new JSONObject(result);
				String statusStr = responseObj.optString("status", "");
				boolean isSuccess = "success".equalsIgnoreCase(statusStr);
				prop.put("status", isSuccess ? "SUCCESS" : "FAILED");

				// On a reported delete success, check each removed device for leftover OPM rows.
				if ("delete".equalsIgnoreCase(action) && isSuccess) {
					// All rids share the one pre-delete snapshot. No check runs when the delete
					// was not reported as a success.
					for (Map.Entry<String, String> wipeTarget : namesByRidForWipeCheck.entrySet()) {
						verifyDeviceWipedFromOpm(wipeTarget.getKey(), wipeTarget.getValue(), wipeSnapshot);
					}
				}

				// HC send + one-time direct DC, skipped for delete.
				if (!"delete".equalsIgnoreCase(action)) {
				// Send discovered device data to HC
				NetworkObjectHolder.getScheduler().scheduleTask(
						new FwaMessageSender(HttpMethod.POST, "FWA_DISCOVERED_DEVICES", responseObj.toString()), 0L, 0L);

				// After a successful add or edit, run one full data collection for this device only.
				if (isSuccess) {
					// resourceId is preferred, then monitorId. If both are missing or empty, no
					// collection is scheduled.
					String resourceId = responseObj.optString("resourceId", responseObj.optString("monitorId", ""));
					if (!resourceId.isEmpty()) {
						EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: Scheduling one-time full DC for device rId=" + resourceId);
						FwaController.getScheduler().scheduleTask(
								new FwaDataCollector(resourceId), 60000L, 0L);
					}
				}
				}
			}
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchDevice: Exception in dispatchDevice for action=" + action + ": " + describeThrowable(e));
			// Replaces any result already stored from handleFWADevice.
			prop.put("result", "Exception in dispatchDevice: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * Manage (activate/suspend) FWA device(s) via:
	 *   POST /api/json/fwasettings/manageFirewall
	 *
	 * configMap:
	 *   - action:    "true" (activate) / "false" (suspend)
	 *   - devIdList: list of device ids
	 */
	public static Properties dispatchManageDevice(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {
			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: called with configMap=" + FwaUtil.maskSensitiveData(configMap));
			}

			String action = configMap.get("action");
			String devIdList = configMap.get("devIdList");

			// Only presence is checked. Any non-blank action is forwarded trimmed, not just "true"
			// or "false".
			if (action == null || action.trim().isEmpty()) {
				prop.put("result", "action is required (true for activate, false for suspend)");
				prop.put("status", "FAILED");
				return prop;
			}

			if (devIdList == null || devIdList.trim().isEmpty()) {
				prop.put("result", "devIdList is required");
				prop.put("status", "FAILED");
				return prop;
			}

			// Only action and devIdList are forwarded
			Map<String, String> requestMap = new HashMap<>();
			requestMap.put("action", action.trim());
			requestMap.put("devIdList", devIdList.trim());

			RestAPIClient client = new RestAPIClient(1, true);
			String result = client.directQueryToOPM(
					"/api/json/fwasettings/manageFirewall", requestMap, "POST");

			if (NetworkObjectHolder.isFwaDebugLogsEnabled()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: manageFirewall result: " + result);
			}
			prop.put("result", result != null ? result : "");

			// Order matters: non-JSON fails, then an error code fails with its message in
			// statusMsg, then an explicit success flag decides. Only without that flag is the
			// 'status' string used.
			OpmOutcome manageOutcome = parseOpmOutcome(result);
			if (!manageOutcome.isJson()) {
				prop.put("status", "FAILED");
			} else if (manageOutcome.isError()) {
				// Response carries an error code
				EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: manageFirewall failed. errorCode=" + manageOutcome.getErrorCode() + ", message=" + manageOutcome.getMessage());
				prop.put("status", "FAILED");
				prop.put("statusMsg", manageOutcome.getMessage());
			} else if (manageOutcome.hasSuccessFlag()) {
				prop.put("status", manageOutcome.isSuccess() ? "SUCCESS" : "FAILED");
			} else {
				// No success flag: fall back to 'status'=="success"
				JSONObject responseObj = new JSONObject(result);
				String statusStr = responseObj.optString("status", "");
				boolean isSuccess = "success".equalsIgnoreCase(statusStr);
				prop.put("status", isSuccess ? "SUCCESS" : "FAILED");
			}

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchManageDevice: Exception in dispatchManageDevice: " + describeThrowable(e));
			prop.put("result", "Exception in dispatchManageDevice: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * SyncFWA.
	 *
	 * configMap:
	 *   - devices:     JSON string of the device array
	 *   - credentials: JSON string of the credential array
	 *
	 * Behavior:
	 *   1. Credentials are synced first: existing profiles are edited, missing ones created,
	 *      and a profile_id -> dipId map is built.
	 *   2. Devices get their dip ids resolved from that map and are then synced.
	 *   3. No consolidated FWA_FULL_SYNC is sent; only the counts are logged.
	 */
	public static Properties dispatchSyncFWA(Map<String, String> configMap) {
		Properties prop = new Properties();
		try {

			// A null configMap is treated like one with no devices and no credentials.
			String devicesJson = configMap != null ? configMap.get("devices") : null;
			String credentialsJson = configMap != null ? configMap.get("credentials") : null;

			boolean hasCredentials = credentialsJson != null && !credentialsJson.trim().isEmpty();
			boolean hasDevices = devicesJson != null && !devicesJson.trim().isEmpty();

			com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: called. hasCredentials=" + hasCredentials + " | hasDevices=" + hasDevices);

			// Guard: If neither credentials nor devices are provided, there is nothing to sync.
			if (!hasCredentials && !hasDevices) {
				com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Neither credentials nor devices provided. Nothing to sync.");
				prop.put("result", "No credentials or devices provided for sync");
				// An empty request counts as a successful sync.
				prop.put("status", "SUCCESS");
				return prop;
			}

			JSONArray credentialResults = new JSONArray();
			JSONArray deviceResults = new JSONArray();

			// Sync credentials (fetch existing profiles from DB, then upsert)
			Map<String, String> profileIdToDipIdMap = new HashMap<>();
			if (hasCredentials) {
				// No tally is passed, so failed profile ids are not collected. Per-credential
				// failures and exceptions are caught inside syncFWACredentials and do not change
				// this method's status.
				profileIdToDipIdMap = syncFWACredentials(credentialsJson, credentialResults, null);
				com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: profileId\u2192dipId mapping=" + profileIdToDipIdMap);
			}

			// Sync devices with their resolved dip_id injected.
			if (hasDevices) {
				// Devices are synced even when some or all credentials failed. Only profiles that
				// synced with a dip id and a profile_id are in the map.
				JSONArray resolvedDevices = resolveDeviceDipIds(devicesJson, profileIdToDipIdMap);
				syncFWADevices(resolvedDevices, deviceResults);
			}

			// The consolidated FWA_FULL_SYNC is not sent; only the counts are logged.
			com.manageengine.eum.util.EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Skipping consolidated FWA_FULL_SYNC send by design. credentials=" + credentialResults.length() + ", devices=" + deviceResults.length());

			prop.put("result", "SyncFWA completed successfully");
			prop.put("status", "SUCCESS");

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " dispatchSyncFWA: Exception in dispatchSyncFWA: " + describeThrowable(e));
			prop.put("result", "Exception in dispatchSyncFWA: " + e.getMessage());
			prop.put("status", "FAILED");
		}
		return prop;
	}

	/**
	 * Syncs the incoming credentials with the DeviceInfoProfiles in OPM: a profile whose name exists
	 * is edited, a missing one is created. Returns the incoming profile_id -> dipId map. When a tally
	 * is given, failed profile ids and the failure count are recorded in it.
	 */
	private static Map<String, String> syncFWACredentials(String credentialsJson, JSONArray credentialResults, ReconcileTally tally) {
		// On an exception part-way, the entries already added are still returned.
		Map<String, String> profileIdToDipIdMap = new HashMap<>();
		try {

			if (credentialsJson == null || credentialsJson.trim().isEmpty()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: No credentials provided, skipping.");
				return profileIdToDipIdMap;
			}

			JSONArray incomingCredentials = new JSONArray(credentialsJson);
			if (incomingCredentials.length() == 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Empty credentials array, skipping.");
				return profileIdToDipIdMap;
			}

			// Fetch existing profiles from OPM DB
			RestAPIClient client = new RestAPIClient(1);
			String dbResult = client.submitQuery("select * from DeviceInfoProfiles");
			JSONArray existingProfiles = RestAPIClient.parseQueryResult(dbResult);
			// An unparseable result counts as no existing profiles, so every incoming credential
			// goes down the add path.
			if (existingProfiles == null) {
				existingProfiles = new JSONArray();
			}

			// Build lookup map - profileName \u2192 dipid
			Map<String, String> existingProfileDipidMap = new HashMap<>();
			for (int i = 0; i < existingProfiles.length(); i++) {
				JSONObject profile = existingProfiles.getJSONObject(i);
				String profileName = profile.optString("profilename", "");
				String dipid = profile.optString("dipid", "");
				if (!profileName.isEmpty()) {
					// Profile names are matched case-sensitively. With duplicate names in the
					// table the last row wins, and an empty dipid may be stored.
					existingProfileDipidMap.put(profileName, dipid);
				}
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Existing profiles=" + existingProfileDipidMap.size()
					+ ", Incoming credentials=" + incomingCredentials.length());

			int created = 0, updated = 0, skipped = 0, failed = 0;

			// Process each incoming credential
			for (int i = 0; i < incomingCredentials.length(); i++) {
				JSONObject credential = incomingCredentials.getJSONObject(i);
				String profileName = credential.optString("deviceInfoProfileName", "");

				// A credential without a name counts as skipped, not failed, and is never put in
				// the tally.
				if (profileName.isEmpty()) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Skipping credential at index " + i + " \u2014 no deviceInfoProfileName");
					skipped++;
					continue;
				}

				String incomingProfileId = credential.optString("profile_id", "");

				if (existingProfileDipidMap.containsKey(profileName)) {
					// Profile exists \u2192 edit it, with the dipid chosen by resolveEditDipId.
					String existingDipid = existingProfileDipidMap.get(profileName);

					Map<String, String> credentialMap = selectPayload(credential, "edit");
					existingDipid = resolveEditDipId(profileName, existingDipid, credentialMap.get("dipid"));
					credentialMap.put("dipid", existingDipid);

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: FWA_PARAMS flow=CONFIG_SYNC | stage=edit | profile=" + profileName + " | dipid=" + existingDipid + " | payload=" + FwaUtil.maskSensitiveData(credentialMap));

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Updating existing profile \u2014 " + profileName + " dipid=" + existingDipid);
					Properties result = dispatchCredential(credentialMap, "edit");
					String status = result.getProperty("status", "UNKNOWN");
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Update profile '" + profileName + "' result: " + status);

					// A failure is counted in either case, but only a non-empty profile_id can be
					// recorded as failed.
					if (!"SUCCESS".equals(status) && tally != null && !incomingProfileId.isEmpty()) {
						tally.failedProfileIds.add(incomingProfileId);
					}
					if (!"SUCCESS".equals(status)) {
						failed++;
					} else {
						updated++;
						// Prefer the dip id returned by the edit over the one that was sent.
						String newDipId = extractDipIdFromResult(result);
						// If the edit response has no dip id, the one sent in the edit is used
						// instead.
						String resolvedDipId = newDipId != null ? newDipId : existingDipid;
						if (!incomingProfileId.isEmpty()) {
							profileIdToDipIdMap.put(incomingProfileId, resolvedDipId);
						}
						credentialResults.put(buildCredentialResult(result, incomingProfileId, resolvedDipId));
					}

				} else {
					// Profile does NOT exist \u2192 create it
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Creating missing profile \u2014 " + profileName);

					Map<String, String> credentialMap = selectPayload(credential, "add");
					// An add carries no dipid.
					credentialMap.remove("dipid");
					credentialMap.remove("dipId");

					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: FWA_PARAMS flow=CONFIG_SYNC | stage=add | profile=" + profileName + " | payload=" + FwaUtil.maskSensitiveData(credentialMap));

					Properties result = dispatchCredential(credentialMap, "add");
					String status = result.getProperty("status", "UNKNOWN");
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Create profile '" + profileName + "' result: " + status);

					if (!"SUCCESS".equals(status) && tally != null && !incomingProfileId.isEmpty()) {
						tally.failedProfileIds.add(incomingProfileId);
					}
					if (!"SUCCESS".equals(status)) {
						failed++;
					} else {
						created++;
						String newDipId = extractDipIdFromResult(result);
						// An add that returns no dip id leaves no mapping, so devices using that
						// profile_id get none resolved.
						if (!incomingProfileId.isEmpty() && newDipId != null) {
							profileIdToDipIdMap.put(incomingProfileId, newDipId);
						}
						// Recorded so that a later credential with the same name in this batch is
						// edited, not created a second time.
						existingProfileDipidMap.put(profileName, newDipId != null ? newDipId : "");
						credentialResults.put(buildCredentialResult(result, incomingProfileId, newDipId));
					}
				}
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Completed. Created=" + created
					+ ", Updated=" + updated + ", Skipped=" + skipped + ", Failed=" + failed
					+ " (of " + incomingCredentials.length() + " incoming)");
			if (tally != null) {
				// Set only after the loop completes. An exception above leaves the count
				// unchanged.
				tally.credentialFailures = failed;
			}

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " syncFWACredentials: Exception in syncFWACredentials: " + describeThrowable(e));
		}
		return profileIdToDipIdMap;
	}

}
