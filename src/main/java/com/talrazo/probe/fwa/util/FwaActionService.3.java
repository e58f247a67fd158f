package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FwaActionService {

	private static final String SYNC_LOGTEXT = FwaConstants.logPrefix("SYNC", "FwaActionService");

	/**
	 * Which dipid a profile edit should target.
	 *
	 * <p>OPM's own listing is canonical - it is the profile the edit will actually act on.
	 * The server's recorded dipid is a fallback only for the case where the listing carries
	 * no id at all, not for the case where the two disagree: a disagreement is logged and
	 * resolved in OPM's favour.
	 *
	 * @param profileName the profile being edited - only used to name it in the log
	 * @param opmDipId    the dipid OPM currently reports, or empty
	 * @param serverDipId the dipid the server has recorded for this name, or null
	 * @return the dipid to edit against; when neither source has one, OPM's value as given
	 */
	private static String resolveEditDipId(String profileName, String opmDipId, String serverDipId) {
		boolean haveOpm = opmDipId != null && !opmDipId.trim().isEmpty();
		boolean haveServer = serverDipId != null && !serverDipId.trim().isEmpty();

		if (!haveOpm && haveServer) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " resolveEditDipId: OPM reports no dipid for '"
					+ profileName + "' - falling back to the server's recorded dipid " + serverDipId);
			return serverDipId.trim();
		}

		// Both values are compared trimmed, so " 12" and "12" are not a mismatch; whitespace-only
		// values were already treated as absent above.
		if (haveOpm && haveServer && !opmDipId.trim().equals(serverDipId.trim())) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " resolveEditDipId: dipid mismatch for '" + profileName
					+ "' - OPM has " + opmDipId + ", server recorded " + serverDipId
					+ ". Editing against OPM's, which the reply will report back to correct the mapping.");
		}
		// When neither source has a dipid, the value goes back untrimmed (null, empty or blank),
		// so the caller gets nothing usable rather than an invented id.
		return haveOpm ? opmDipId.trim() : opmDipId;
	}

	/**
	 * Pick the payload to act on from a server-sourced entry: the object nested under
	 * {@code shapeKey} when present, otherwise the entry itself as a flat payload.
	 */
	private static Map<String, String> selectPayload(JSONObject entry, String shapeKey) {
		JSONObject shaped = entry.optJSONObject(shapeKey);
		// A shapeKey that is missing or holds a non-object falls back to the flat entry, because
		// optJSONObject yields null in both cases.
		return jsonObjectToMap(shaped != null ? shaped : entry);
	}

	/**
	 * How a reconcile pass ended, so the caller can tell an unusable config apart from a pass
	 * that ran but had failures.
	 */
	public enum ReconcileOutcome {
		/** The config could not be used (missing, incomplete, malformed or truncated). */
		UNUSABLE_CONFIG,
		/** Every credential and device was reconciled. */
		COMPLETED,
		/** The config was usable but at least one credential or device failed. */
		COMPLETED_WITH_FAILURES
	}

	/**
	 * Failure counts of one credential-and-device reconcile pass.
	 */
	private static final class ReconcileTally {
		private int credentialFailures;
		private int deviceFailures;
		/** The device pass could not read OPM's device list and so did not run at all. */
		private boolean deviceReconcileAborted;

		/** Profile ids whose credential sync failed this run - their devices cannot bind this run. */
		private final Set<String> failedProfileIds = new HashSet<>();

		/** Whether anything failed, however it failed. */
		private boolean anyFailed() {
			// An aborted device pass counts as a failure even when both counts are zero.
			return credentialFailures > 0 || deviceFailures > 0 || deviceReconcileAborted;
		}
	}

	/**
	 * Whether OPM is answering queries yet, probed by reading its device-credential profiles.
	 *
	 * @return true if OPM answered with a JSON response
	 */
	public static boolean isOpmReady() {
		try {
			RestAPIClient client = new RestAPIClient(1, true);
			String response = client.submitQuery("select * from DeviceInfoProfiles");

			if (response == null || response.trim().isEmpty()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
						+ "the readiness query returned " + (response == null ? "no response" : "an empty body"));
				return false;
			}

			// A non-JSON body means OPM is up but not able to answer queries yet
			String trimmed = response.trim();
			// Only the first non-blank character is checked; the body is not parsed, so a
			// malformed body that starts with '{' still counts as ready.
			if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
						+ "the readiness query returned a non-JSON body : " + describeResponse(response));
				return false;
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is answering - proceeding");
			return true;

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isOpmReady: OPM is not answering yet - "
					+ describeThrowable(e));
			return false;
		}
	}

	private static String describeResponse(String response) {
		if (response == null) return "null";
		// Masking runs before whitespace is collapsed and the text is cut, so the cut cannot split
		// a value before it is masked. A 450-character body logs as its first 300 characters plus
		// "...(truncated)".
		String masked = FwaUtil.maskSensitiveJson(response);
		if (masked == null) return "null";
		masked = masked.replaceAll("\\s+", " ").trim();
		return masked.length() > 300 ? masked.substring(0, 300) + "...(truncated)" : masked;
	}

	/**
	 * Reconcile OPM's credential profiles and devices to the server's config document.
	 *
	 * <pre>
	 * {"complete":true, "profile_count":N, "credential_profiles":[...],
	 *  "device_count":M, "devices":[...]}
	 * </pre>
	 *
	 * @return how the pass ended - see {@code ReconcileOutcome}
	 */
	public static ReconcileOutcome reconcileCredentialsFromConfig(JSONObject configDoc) {
		// Collects per-profile and per-device failures so the outcome can report them
		ReconcileTally tally = new ReconcileTally();
		try {
			if (!isUsableConfig(configDoc)) {
				return ReconcileOutcome.UNUSABLE_CONFIG;
			}

			JSONArray profiles = configDoc.optJSONArray("credential_profiles");
			if (profiles == null) {
				profiles = new JSONArray();
			}

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: starting with "
					+ profiles.length() + " profile(s) from server config");

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
					+ " reconcileCredentialsFromConfig: FWA_PARAMS flow=CONFIG_SYNC | stage=received | payload="
					+ FwaUtil.maskSensitiveData(configDoc));

			JSONArray credentialResults = new JSONArray();
			// The device pass reads tally.failedProfileIds to skip devices whose profile did not
			// sync, so credentials must be synced before devices.
			syncFWACredentials(profiles.toString(), credentialResults, tally);

			// Profiles absent from the config are deleted only when orphan deletion is switched on
			if (NetworkObjectHolder.isFwaOrphanDeleteEnabled()) {
				deleteProfilesAbsentFromConfig(profiles);
			} else {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: orphan deletion is "
						+ "switched off (fwa.orphan.delete.enabled=false) - profiles this OPM holds that the config "
						+ "does not list are being left alone");
			}

			// Devices follow credentials
			reconcileDevicesFromConfig(configDoc.optJSONArray("devices"), tally);

			if (tally.anyFailed()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: completed WITH FAILURES - "
						+ "credentials failed=" + tally.credentialFailures
						+ ", devices failed=" + tally.deviceFailures
						+ (tally.deviceReconcileAborted ? ", device pass ABORTED (OPM's device list would not read)" : "")
						+ ". The caller re-checks OPM to decide whether these were an unavailable OPM or "
						+ "genuinely bad credentials.");
				return ReconcileOutcome.COMPLETED_WITH_FAILURES;
			}
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: completed");
			return ReconcileOutcome.COMPLETED;

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileCredentialsFromConfig: Exception in "
					+ "reconcileCredentialsFromConfig: " + describeThrowable(e));
			// Any exception, including one thrown after OPM was already changed, is reported as
			// UNUSABLE_CONFIG rather than as counted failures.
			return ReconcileOutcome.UNUSABLE_CONFIG;
		}
	}

	/**
	 * Whether the config document is complete and whole enough to reconcile against. The
	 * declared counts must match what arrived, so a truncated body is never read as a shorter
	 * list (which would make missing entries look orphaned).
	 */
	private static boolean isUsableConfig(JSONObject configDoc) {
		if (configDoc == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: no config document - skipping reconcile");
			return false;
		}
		if (!configDoc.optBoolean("complete", false)) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config not marked complete - skipping "
					+ "reconcile so a partial or failed build cannot be read as an empty profile set");
			return false;
		}
		if (!configDoc.has("credential_profiles")) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config has no credential_profiles "
					+ "key - skipping reconcile");
			return false;
		}
		JSONArray profiles = configDoc.optJSONArray("credential_profiles");
		// -1 marks "present but not an array", which keeps it apart from a real empty list of
		// length 0.
		int arrived = (profiles != null) ? profiles.length() : -1;

		if (arrived < 0) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: credential_profiles is not an array "
					+ "- skipping reconcile");
			return false;
		}

		// The declared count is the server's; the array length is what actually arrived
		int declared = configDoc.optInt("profile_count", -1);
		if (declared < 0) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares no profile_count - "
					+ "skipping reconcile");
			return false;
		}

		if (declared != arrived) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares " + declared
					+ " profile(s) but carries " + arrived + " - truncated body, skipping reconcile");
			return false;
		}
		// Devices are checked the same way, since devices missing from a truncated list would be deleted
		if (configDoc.has("devices")) {
			JSONArray devices = configDoc.optJSONArray("devices");
			if (devices == null) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: devices is not an array - "
						+ "skipping reconcile");
				return false;
			}
			int devicesDeclared = configDoc.optInt("device_count", -1);
			if (devicesDeclared < 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config carries devices but "
						+ "declares no device_count - skipping reconcile, because a device missing from an "
						+ "unverified list looks orphaned and orphans are deleted");
				return false;
			}
			if (devicesDeclared != devices.length()) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " isUsableConfig: config declares "
						+ devicesDeclared + " device(s) but carries " + devices.length()
						+ " - truncated body, skipping reconcile");
				return false;
			}
		}
		return true;
	}

	/**
	 * Move OPM's devices to match the config - delete, then edit and add.
	 *
	 * For each device in the config:
	 * <ul>
	 *   <li>identical to OPM        → leave it alone;</li>
	 *   <li>differs                  → edit it, in place by rid;</li>
	 *   <li>only partly present      → clear the remnant, then add it;</li>
	 *   <li>absent from OPM          → test its credentials, then add it.</li>
	 * </ul>
	 * Devices present in OPM but absent from the config are handled by
	 * {@link #deleteDevicesAbsentFromConfig} first.
	 */
	private static void reconcileDevicesFromConfig(JSONArray devices, ReconcileTally tally) {
		try {
			// Because an empty list returns here before the orphan pass, a config with no devices
			// never causes any device to be deleted.
			if (devices == null || devices.length() == 0) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: the config lists no "
						+ "devices for this poller - nothing added or edited, and nothing deleted, since an empty "
						+ "list is not an instruction to remove anything");
				return;
			}

			RestAPIClient client = new RestAPIClient(1);

			Map<String, JSONObject> opmByRid = new HashMap<>();
			Map<String, String> opmRidByName = new HashMap<>();
			if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
				// An unreadable list must not be taken as an empty one
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: could not read OPM's "
						+ "device list - skipping the device reconcile entirely");
				// tally may be null; every use of it is guarded.
				if (tally != null) tally.deviceReconcileAborted = true;
				return;
			}

			Map<String, String> dipIdByRid = loadDipIdByRid(client);
			Set<String> deviceDetailsRids = loadDeviceDetailsRids(client);

			// Index every rid and name the config declares, so the orphan pass can match by either
			Set<String> configRids = new HashSet<>();
			Set<String> configNames = new HashSet<>();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject entry = devices.optJSONObject(i);
				if (entry == null) continue;
				String declaredRid = entry.optString("rid", "").trim();
				String declaredName = entry.optString("device_name", "").trim();
				if (!declaredRid.isEmpty()) configRids.add(declaredRid);
				if (!declaredName.isEmpty()) configNames.add(normalizeDeviceName(declaredName));
			}

			// The orphan pass runs before any add, so an add never collides with a stale record
			// the config no longer lists.
			deleteDevicesAbsentFromConfig(client, opmByRid, configRids, configNames);

			// Deletion changed OPM, so re-read it before adding and editing
			opmByRid.clear();
			opmRidByName.clear();
			if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
				EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: could not re-read "
						+ "OPM's device list after the orphan pass - stopping before any add or edit");
				if (tally != null) tally.deviceReconcileAborted = true;
				return;
			}

			int passed = 0, edited = 0, added = 0, failed = 0;
			int skippedForFailedProfile = 0;
			List<JSONObject> toAdd = new ArrayList<>();

			for (int i = 0; i < devices.length(); i++) {
				JSONObject entry = devices.optJSONObject(i);
				if (entry == null) continue;

				String rid = entry.optString("rid", "").trim();
				String name = entry.optString("device_name", "").trim();
				if (!name.isEmpty()) configNames.add(name);

				String deviceProfileId = entry.optString("profile_id", "").trim();
				// A skipped device is not retried in this pass and is counted as a device failure
				// below.
				if (tally != null && !deviceProfileId.isEmpty() && tally.failedProfileIds.contains(deviceProfileId)) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: skipping '" + name
							+ "' - its credential profile (profile_id=" + deviceProfileId + ") failed to sync "
							+ "in this run, so there is no dipId to bind it to. It will be retried once the "
							+ "profile syncs.");
					skippedForFailedProfile++;
					continue;
				}
				JSONObject opmDevice = rid.isEmpty() ? null : opmByRid.get(rid);

				// Not found by rid but OPM holds the name: edit against OPM's rid instead of adding a duplicate
				boolean ridDrifted = false;
				// Names are matched normalized, so "Core-FW" in the config finds "core-fw" in OPM.
				// For example, if the config says rid 101 and OPM holds the name under 205, the
				// device is edited against 205.
				if (opmDevice == null && !name.isEmpty() && opmRidByName.containsKey(normalizeDeviceName(name))) {
					ridDrifted = true;
					String opmRid = opmRidByName.get(normalizeDeviceName(name));
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: rid drift for '"
							+ name + "' - config says " + (rid.isEmpty() ? "(none)" : rid)
							+ ", OPM says " + opmRid + ". Editing against OPM's rid rather than adding a duplicate.");
					rid = opmRid;
					opmDevice = opmByRid.get(rid);
				}
				if (!rid.isEmpty()) configRids.add(rid);

				if (opmDevice == null) {
					toAdd.add(entry);
					continue;
				}

				// Present in OPM - make sure all of it landed before comparing fields
				JSONObject addShape = entry.optJSONObject("deviceAdd");
				boolean profileBased = addShape != null
						&& Boolean.parseBoolean(addShape.optString("isProfBased", "false"));
				// The integrity check comes before the field comparison, because a partly present
				// record cannot be compared or edited in place.
				String integrityProblem = deviceIntegrityProblem(rid, deviceDetailsRids, dipIdByRid,
						profileBased);
				if (integrityProblem != null) {
					EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
							+ "' (rid=" + rid + ") is only partly present in OPM - " + integrityProblem
							+ " - clearing the remnant and re-adding it");
					// The result of the wipe is not checked; the device is queued for a fresh add
					// either way.
					verifyDeviceWipedFromOpm(rid, name, null);
					toAdd.add(entry);
					continue;
				}

				// Edit only if it differs, or if the rid drifted so the corrected rid gets reported back
				String difference = deviceConfigDifference(entry, opmDevice, dipIdByRid.get(rid));

				// A drifted device is always edited, even when every compared field matches, so
				// the server learns OPM's rid.
				if (difference == null && !ridDrifted) {
					passed++;
				} else {
					if (difference == null) {
						EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
								+ "' (rid=" + rid + ") matches OPM in every compared field - editing anyway "
								+ "so the corrected rid is reported back to the server");
					} else {
						EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: '" + name
								+ "' (rid=" + rid + ") differs from OPM - " + difference + " - editing");
					}
					if (editDeviceInOpm(entry, rid, name)) {
						edited++;
					} else {
						failed++;
					}
				}
			}

			// Adds go through the credential test first
			for (JSONObject entry : toAdd) {
				String name = entry.optString("device_name", "").trim();
				if (addDeviceAfterCredentialTest(entry, name)) {
					added++;
				} else {
					failed++;
				}
			}

			// This assignment replaces any earlier count rather than adding to it, and it includes
			// devices skipped for a failed profile.
			if (tally != null) tally.deviceFailures = failed + skippedForFailedProfile;

			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: unchanged=" + passed
					+ ", edited=" + edited + ", added=" + added + ", failed=" + failed
					+ (skippedForFailedProfile > 0 ? ", skipped(profile failed)=" + skippedForFailedProfile : "")
					+ " (config listed " + devices.length() + ", OPM held " + opmByRid.size() + " after the orphan pass)");

			// The identity sync runs even when some devices failed, but not after an early return
			// or an exception.
			sendDeviceIdentitySync(devices);

		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " reconcileDevicesFromConfig: Exception in "
					+ "reconcileDevicesFromConfig: " + describeThrowable(e));
		}
	}

	/**
	 * What differs between a config device and OPM's view of it: name, ip, vendor type and,
	 * for profile-based devices, the dipId. Compared case-insensitively, and only values the
	 * config actually states are held against OPM. Returns null when they match. Credentials
	 * themselves are left to the credential reconcile.
	 */
	private static String deviceConfigDifference(JSONObject entry, JSONObject opmDevice, String opmDipId) {
		JSONObject add = entry.optJSONObject("deviceAdd");
		// A missing add payload counts as a difference, so the device goes on to an edit attempt.
		if (add == null) return "no add payload to compare against";

		String configName = add.optString("selectedDeviceName", "");
		// Only the first difference is reported, checked in the order name, ip, vendor, dipId.
		if (!sameDeviceField(configName, opmDevice.optString("resourcename", ""))) {
			return "name: config='" + configName + "' opm='"
					+ opmDevice.optString("resourcename", "") + "'";
		}
		String configIp = add.optString("deviceIP", "");
		if (!sameDeviceField(configIp, opmDevice.optString("ipaddress", ""))) {
			return "ip: config='" + configIp + "' opm='"
					+ opmDevice.optString("ipaddress", "") + "'";
		}
		String configType = add.optString("devType", "");
		if (!sameDeviceField(configType, opmDevice.optString("vendor_type", ""))) {
			return "vendor: config='" + configType + "' opm='"
					+ opmDevice.optString("vendor_type", "") + "'";
		}

		// dipId - profile-based devices only, and only when the config states one other than -1
		boolean profileBased = Boolean.parseBoolean(
				add.optString("isProfBased", "false"));
		if (profileBased) {
			String configDipId = add.optString("associatedDeviceProfileName", "").trim();
			// A blank dipId or "-1" in the config means "none stated" and is never held against
			// OPM. A stated dipId differs from a null OPM dipId.
			if (!configDipId.isEmpty() && !"-1".equals(configDipId) && !configDipId.equals(opmDipId)) {
				return "dipId: config='" + configDipId + "' opm='" + (opmDipId == null ? "(none)" : opmDipId) + "'";
			}
		}
		return null;
	}

	/**
	 * Normalize a device name for case-insensitive matching: trimmed and lower-cased.
	 */
	private static String normalizeDeviceName(String name) {
		// Locale.ENGLISH keeps lower-casing independent of the JVM's default locale, so names
		// match the same way on every host.
		return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
	}

	/** A blank config value matches anything; otherwise a case-insensitive comparison. */
	private static boolean sameDeviceField(String configValue, String opmValue) {
		String a = configValue == null ? "" : configValue.trim();
		String b = opmValue == null ? "" : opmValue.trim();
		// The comparison is one-sided: a blank config value matches anything, but a stated config
		// value does not match a blank OPM value.
		return a.isEmpty() || a.equalsIgnoreCase(b);
	}

	/**
	 * Credential-test (must pass when a test payload is present) then add one device from the
	 * config's add payload.
	 */
	private static boolean addDeviceAfterCredentialTest(JSONObject entry, String name) {
		JSONObject test = entry.optJSONObject("deviceTest");
		JSONObject add = entry.optJSONObject("deviceAdd");

		if (add == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: config entry for '"
					+ name + "' carries no add payload - skipping");
			return false;
		}

		// Without a test payload the device is added untested; with one, the test must pass.
		if (test != null && !testFWACredential(test, name)) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: credential test FAILED "
					+ "for '" + name + "' - not adding it");
			return false;
		}

		// Remnants are cleared only after the test passes, so a failed test leaves OPM untouched.
		clearStaleRemnantsBeforeAdd(name, entry.optString("rid", "").trim());

		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
				+ " addDeviceAfterCredentialTest: FWA_PARAMS flow=CONFIG_SYNC | stage=deviceAdd | device=" + name
				+ " | payload=" + FwaUtil.maskSensitiveData(add));

		Properties result = dispatchDevice(jsonObjectToMap(add), "add");
		// Only the exact status "SUCCESS" counts; a missing status is a failure.
		boolean ok = "SUCCESS".equals(result.getProperty("status", ""));
		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " addDeviceAfterCredentialTest: add '" + name
				+ "' result: " + (ok ? "SUCCESS" : "FAILED")
				+ (ok ? "" : " | OPM said: " + describeResponse(result.getProperty("result", ""))));
		return ok;
	}

	/**
	 * Apply a config device's deviceEdit payload to the OPM record, keyed by rid.
	 */
	private static boolean editDeviceInOpm(JSONObject entry, String rid, String name) {
		JSONObject edit = entry.optJSONObject("deviceEdit");
		// A missing edit payload makes the edit fail, and the caller counts it as a failure.
		if (edit == null) {
			EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " editDeviceInOpm: config entry for '"
					+ name + "' carries no edit payload - skipping");
			return false;
		}

		Map<String, String> editParams = jsonObjectToMap(edit);
		// The rid passed in overrides any rid in the payload, so a drifted device is edited under
		// OPM's rid.
		editParams.put("rid", rid);

		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
				+ " editDeviceInOpm: FWA_PARAMS flow=CONFIG_SYNC | stage=deviceEdit | device=" + name
				+ " | rid=" + rid + " | payload=" + FwaUtil.maskSensitiveData(editParams));

		Properties result = dispatchDevice(editParams, "edit");
		boolean ok = "SUCCESS".equals(result.getProperty("status", ""));
		EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " editDeviceInOpm: edit '" + name
				+ "' (rid=" + rid + ") result: " + (ok ? "SUCCESS" : "FAILED"));
		return ok;
	}

}
