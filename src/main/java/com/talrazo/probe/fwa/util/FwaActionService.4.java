package com.talrazo.probe.fwa.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that bring OPM's FWA devices and credential profiles in line with the server
 * config, and report to the server which OPM resource backs each monitor.
 */
public class FwaActionService {

    // Log prefixes: ACTION for the config-change path, SYNC for the discovery sync path.
    private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");
    private static final String SYNC_LOGTEXT = FwaConstants.logPrefix("SYNC", "FwaActionService");

    /**
     * Deletes every device this OPM holds that the server config no longer lists.
     * <p>
     * A device is kept when its resource ID or its normalized name is listed in the config.
     * Nothing is deleted while orphan deletion is switched off.
     */
    private static void deleteDevicesAbsentFromConfig(RestAPIClient client, Map<String, JSONObject> opmByRid,
            Set<String> configRids, Set<String> configNames) {
        // When orphan deletion is switched off, no OPM device is touched, whatever the config
        // says.
        if (!NetworkObjectHolder.isFwaOrphanDeleteEnabled()) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT
                    + " deleteDevicesAbsentFromConfig: orphan deletion is switched off (fwa.orphan.delete.enabled=false) - devices this OPM holds that the config does not list are being left alone");
            return;
        }
        int deleted = 0;
        int failed = 0;
        for (Map.Entry<String, JSONObject> opmEntry : opmByRid.entrySet()) {
            String rid = opmEntry.getKey();
            String name = opmEntry.getValue().optString("resourcename", "").trim();
            // A device is kept if either its rid or its normalized name is listed. A device with
            // an empty resourcename can only be kept by its rid, so if its rid is not listed it is
            // deleted.
            if (configRids.contains(rid)) continue;
            if (!name.isEmpty() && configNames.contains(normalizeDeviceName(name))) continue;

            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: '" + name + "' (rid=" + rid
                      + ") is in OPM but not in the server config - deleting");
            Map<String, String> deleteMap = new HashMap<>();
            deleteMap.put("rid", rid);
            Properties result = dispatchDevice(deleteMap, "delete");
            // Only the exact status SUCCESS counts as deleted. A missing or different status
            // counts as failed, and the loop goes on with the next device.
            if ("SUCCESS".equals(result.getProperty("status", ""))) {
                deleted++;
            } else {
                failed++;
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: delete FAILED for '" + name
                          + "' (rid=" + rid + ") - " + result.getProperty("result", ""));
            }
        }
        EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteDevicesAbsentFromConfig: deleted=" + deleted + ", failed=" + failed);
    }

    /**
     * Queries OPM for all monitored devices.
     * Fills {@code byRid} and {@code ridByName} maps. Returns {@code true} when the OPM device
     * list was read successfully.
     */
    private static boolean loadOpmDevices(RestAPIClient client,
            Map<String, JSONObject> byRid, Map<String, String> ridByName) {
        try {
            String dbResult = client.submitQuery("select * from Resources");
            JSONArray resources = RestAPIClient.parseQueryResult(dbResult);
            // Only a null parse result counts as unreadable. An empty result array returns true
            // with empty maps, and callers then treat OPM as holding no devices.
            if (resources == null) return false;

            for (int ri = 0; ri < resources.length(); ri++) {
                JSONObject res = resources.optJSONObject(ri);
                if (res == null) continue;
                String rid = res.optString("resourceid", "").trim();
                String name = res.optString("resourcename", "").trim();
                // Rows without a resourceid are left out of both maps, so they can neither be
                // matched nor deleted by the sync.
                if (rid.isEmpty()) continue;
                // If a rid appears in more than one row, the later row replaces the earlier one.
                byRid.put(rid, res);
                if (!name.isEmpty()) {
                    // If two rows normalize to the same name, the later row's rid wins. Name
                    // lookups then resolve only to that rid.
                    ridByName.put(normalizeDeviceName(name), rid);
                }
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadOpmDevices: OPM holds " + byRid.size() + " device(s)");
            return true;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadOpmDevices: Exception in loadOpmDevices: "
                    + describeThrowable(e));
            return false;
        }
    }

    /**
     * Builds a resource-id to ddid map from {@code DeviceDetails}. A device can be present in
     * {@code Resources} yet have no {@code DeviceDetails} row, so this lookup can come back
     * empty for some devices even when {@code loadOpmDevices} found them.
     */
    private static Map<String, String> loadDdidByRid(RestAPIClient client) {
        Map<String, String> ddidByRid = new HashMap<>();
        try {
            String dbResult = client.submitQuery("select * from DeviceDetails");
            JSONArray details = RestAPIClient.parseQueryResult(dbResult);
            // A failed or null query gives an empty map. Callers cannot tell this apart from a
            // device that simply has no DeviceDetails row, so every device then counts as having
            // no ddid.
            if (details == null) return ddidByRid;

            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail == null) continue;
                String rid = detail.optString("rid", "").trim();
                String ddid = detail.optString("ddid", "").trim();
                if (!rid.isEmpty() && !ddid.isEmpty()) {
                    // If a rid has several DeviceDetails rows, the last ddid read is kept.
                    ddidByRid.put(rid, ddid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDdidByRid: Exception in loadDdidByRid: " + describeThrowable(e));
        }
        return ddidByRid;
    }

    /**
     * Reports which OPM resource (rid and ddid) backs which server-side monitor.
     * <p>
     * Only devices found in OPM's {@code Resources} that also have a {@code ddid} are reported.
     * Nothing is sent when the OPM device list cannot be read or when no device qualifies.
     */
    private static void sendDeviceIdentitySync(JSONArray cycleDevices) {
        try {
            RestAPIClient client = new RestAPIClient(1);

            Map<String, JSONObject> opmByRid = new HashMap<>();
            Map<String, String> opmRidByName = new HashMap<>();
            if (!loadOpmDevices(client, opmByRid, opmRidByName)) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: OPM device list could not be read - no identity sync sent this run");
                return;
            }
            Map<String, String> ddidByRid = loadDdidByRid(client);

            JSONArray entries = new JSONArray();
            int notInOpm = 0;
            int noDdid = 0;
            for (int i = 0; i < cycleDevices.length(); i++) {
                JSONObject cycleDevice = cycleDevices.optJSONObject(i);
                if (cycleDevice == null) continue;
                String deviceName = cycleDevice.optString("device_name", "").trim();
                String monitorId = cycleDevice.optString("monitor_id", "").trim();
                // Entries that lack a device_name or monitor_id are dropped without being counted
                // in either notInOpm or noDdid. Because of this, the logged totals can add up to
                // less than the device count.
                if (deviceName.isEmpty() || monitorId.isEmpty()) continue;

                // Config devices are matched to OPM only by normalized name; the config's own ids
                // play no part in the match.
                String rid = opmRidByName.get(normalizeDeviceName(deviceName));
                if (rid == null || !opmByRid.containsKey(rid)) {
                    notInOpm++;
                    continue;
                }
                String ddid = ddidByRid.get(rid);
                if (ddid == null) {
                    noDdid++;
                    continue;
                }

                JSONObject entry = new JSONObject();
                entry.put("monitorId", monitorId);
                entry.put("rid", rid);
                entry.put("ddid", ddid);
                entries.put(entry);
            }
            // The total in this log line counts every input element, including those skipped as
            // null or incomplete.
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: reporting " + entries.length() + " of " + cycleDevices.length() + " device(s) to the server"
                      + (notInOpm > 0 ? " | not in OPM=" + notInOpm : "")
                      + (noDdid > 0 ? " | no ddid=" + noDdid : ""));
            // When no device qualifies, nothing is scheduled, so the server gets no identity sync
            // in this run.
            if (entries.length() == 0) return;

            JSONObject payload = new JSONObject();
            payload.put("devices", entries);
            NetworkObjectHolder.getScheduler().scheduleTask(
                    new FwaMessageSender(
                            HttpMethod.POST,
                            "FWA_DEVICE_IDENTITY_SYNC",
                            payload.toString()),
                    0L, 0L);
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " sendDeviceIdentitySync: Exception building the identity sync: "
                    + describeThrowable(e));
        }
    }

    /**
     * Loads the resource IDs that have a row in {@code DeviceDetails}.
     */
    private static Set<String> loadDeviceDetailsRids(RestAPIClient client) {
        Set<String> rids = new HashSet<>();
        try {
            String dbResult = client.submitQuery("select * from DeviceDetails");
            JSONArray deviceDetails = RestAPIClient.parseQueryResult(dbResult);
            if (deviceDetails == null) return rids;
            for (int i = 0; i < deviceDetails.length(); i++) {
                JSONObject dd = deviceDetails.optJSONObject(i);
                if (dd == null) continue;
                String rid = dd.optString("rid", "").trim();
                if (!rid.isEmpty()) {
                    rids.add(rid);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDeviceDetailsRids: Exception in loadDeviceDetailsRids: " + describeThrowable(e));
        }
        return rids;
    }

    /**
     * Returns a human-readable reason why a resource is not in a monitorable state, or {@code null}
     * when it is usable.
     * <p>
     * The resource must have a {@code DeviceDetails} row, and a profile-based device must also
     * have a {@code DIPToResourcesMapping} row.
     */
    private static String deviceIntegrityProblem(String rid, Set<String> deviceDetailsRids,
            Map<String, String> dipIdByRid, boolean hasDipBinding) {
        // The DeviceDetails check comes first, so a resource that lacks both rows is reported as
        // missing from DeviceDetails.
        if (!deviceDetailsRids.contains(rid)) {
            return "present in Resources but missing from DeviceDetails";
        }
        if (hasDipBinding && !dipIdByRid.containsKey(rid)) {
            return "profile-based but has no DIPToResourcesMapping entry";
        }
        return null;
    }

    /**
     * Builds a resource-id to dipId map from {@code DIPToResourcesMapping}.
     */
    private static Map<String, String> loadDipIdByRid(RestAPIClient client) {
        Map<String, String> dipIdByRid = new HashMap<>();
        try {
            String dbResult = client.submitQuery("select * from DIPToResourcesMapping");
            JSONArray dipToResources = RestAPIClient.parseQueryResult(dbResult);
            if (dipToResources == null) return dipIdByRid;
            for (int i = 0; i < dipToResources.length(); i++) {
                JSONObject row = dipToResources.optJSONObject(i);
                if (row == null) continue;
                String rid = row.optString("rid", "").trim();
                String dipId = row.optString("dipid", "").trim();
                if (!rid.isEmpty() && !dipId.isEmpty()) {
                    dipIdByRid.put(rid, dipId);
                }
            }
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadDipIdByRid: Exception in loadDipIdByRid: " + describeThrowable(e));
        }
        return dipIdByRid;
    }

    /**
     * Reads {@code DIPToResourcesMapping} and returns which devices use each dipId (dipId
     * {@code -1} is ignored) - or {@code null} when the table could not be read at all.
     */
    private static Map<String, List<String>> loadReferencedDipIds(RestAPIClient client) {
        try {
            String dbResult = client.submitQuery("select * from DIPToResourcesMapping");
            JSONArray dipToResources = RestAPIClient.parseQueryResult(dbResult);
            // Returning null here is different from returning an empty map. Null makes the caller
            // skip every profile delete. An empty map means no profile is bound, so every unlisted
            // profile becomes deletable.
            if (dipToResources == null) return null;
            Map<String, List<String>> devicesByDipId = new HashMap<>();
            for (int i = 0; i < dipToResources.length(); i++) {
                JSONObject row = dipToResources.optJSONObject(i);
                if (row == null) continue;
                String dipId = row.optString("dipid", "");
                String rid = row.optString("rid", "");
                // Bindings with dipid -1 or an empty dipid are never recorded, so a profile whose
                // dipid is empty or -1 is never treated as in use. The values are not trimmed, so
                // keys match the profile dipids exactly as they are stored.
                if (dipId.isEmpty() || "-1".equals(dipId)) continue;
                List<String> rids = devicesByDipId.get(dipId);
                if (rids == null) {
                    rids = new ArrayList<>();
                    devicesByDipId.put(dipId, rids);
                }
                // A placeholder is used so that a binding with no rid still counts as a device
                // using the profile and keeps it from being deleted.
                rids.add(rid.isEmpty() ? "?" : rid);
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadReferencedDipIds: " + devicesByDipId.size() + " dipId(s) currently bound to devices");
            return devicesByDipId;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " loadReferencedDipIds: Exception in loadReferencedDipIds: " + describeThrowable(e));
            return null;
        }
    }

    /**
     * Deletes from OPM every credential profile that the server config no longer lists.
     * <p>
     * Only a profile that is both absent from the config <b>and</b> not bound to any device is
     * deleted. A profile still in use is kept and logged. When the profile bindings cannot be
     * read, nothing is deleted.
     */
    private static void deleteProfilesAbsentFromConfig(JSONArray configCredentials) {
        try {
            Set<String> configProfileNames = new HashSet<>();
            for (int i = 0; i < configCredentials.length(); i++) {
                JSONObject cred = configCredentials.optJSONObject(i);
                if (cred == null) continue;
                String profileName = cred.optString("deviceInfoProfileName", "");
                if (!profileName.isEmpty()) {
                    configProfileNames.add(profileName);
                }
            }

            RestAPIClient client = new RestAPIClient(1);
            String dbResult = client.submitQuery("select * from DeviceInfoProfiles");
            JSONArray existingProfiles = RestAPIClient.parseQueryResult(dbResult);
            // When the profile list cannot be parsed, the method returns without deleting anything
            // and without reading the bindings.
            if (existingProfiles == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: DeviceInfoProfiles query returned nothing - skipping deletes");
                return;
            }

            // The bindings are read only after the profile list has been read. If they cannot be
            // read, the method returns before any delete is attempted.
            Map<String, List<String>> devicesByDipId = loadReferencedDipIds(client);
            if (devicesByDipId == null) {
                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: could not read DIPToResourcesMapping - skipping all deletes, because a profile in use cannot be ruled out");
                return;
            }

            int deleted = 0;
            int failed = 0;
            int keptInUse = 0;
            for (int i = 0; i < existingProfiles.length(); i++) {
                JSONObject existing = existingProfiles.optJSONObject(i);
                if (existing == null) continue;
                String profileName = existing.optString("profilename", "");
                String dipid = existing.optString("dipid", "");
                // Profile names are compared exactly as stored. Unlike device names, they are not
                // normalized or trimmed, so a difference in case or spacing makes a profile look
                // absent from the config.
                if (profileName.isEmpty() || configProfileNames.contains(profileName)) continue;

                // A profile with no binding entry, including one whose dipid is empty, gets null
                // here and falls through to the delete.
                List<String> boundDevices = devicesByDipId.get(dipid);
                if (boundDevices != null && !boundDevices.isEmpty()) {
                    keptInUse++;
                    EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: NOT deleting '" + profileName
                              + "' (dipid=" + dipid + ") - it is absent from the server config but "
                              + boundDevices.size() + " device(s) still use it: " + boundDevices
                              + ". The server and this OPM disagree about this profile; investigate before it is removed.");
                    continue;
                }

                EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: '" + profileName
                          + "' (dipid=" + dipid + ") is not in the server config and no device uses it - deleting");
                Map<String, String> credMap = new HashMap<>();
                credMap.put("deviceInfoProfileName", profileName);
                // The profile's dipid is passed as a one-element JSON array.
                JSONArray dipIdArray = new JSONArray();
                dipIdArray.put(dipid);
                // For example, a dipid of 12 is sent as the string ["12"].
                credMap.put("dipid", dipIdArray.toString());
                // A failed delete is counted and logged, and the loop moves on to the remaining
                // profiles.
                Properties result = dispatchCredential(credMap, "delete");
                if ("SUCCESS".equals(result.getProperty("status", ""))) {
                    deleted++;
                } else {
                    failed++;
                    EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: delete FAILED for '" + profileName
                              + "' - " + result.getProperty("result", ""));
                }
            }
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: deleted=" + deleted + ", failed=" + failed
                      + ", keptInUse=" + keptInUse
                      + " (OPM held " + existingProfiles.length()
                      + ", config listed " + configProfileNames.size() + ")");
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", SYNC_LOGTEXT + " deleteProfilesAbsentFromConfig: Exception in deleteProfilesAbsentFromConfig: "
                    + describeThrowable(e));
        }
    }

    /**
     * Extracts dipId from credential test/add result.
     * Parses the response JSON and returns the dipId if present, null otherwise.
     */
    private static String extractDipIdFromResult(Properties result) {
        try {
            String resultStr = result.getProperty("result", "");

            // Validate it's a JSON string before attempting to parse
            if (resultStr == null || !resultStr.trim().startsWith("{")) {
                return null;
            }

            JSONObject responseObj = new JSONObject(resultStr);
            if (responseObj.has("dipId")) {
                // String.valueOf lets a numeric dipId work too, so 42 comes back as "42".
                return String.valueOf(responseObj.get("dipId"));
            }
            return null;
        } catch (Exception e) {
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " extractDipIdFromResult: Could not extract dipId from credential result: " + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces raw response in credential result with parsed JSON.
     * Ensures only needed fields (status, statusMsg, dipId, profile_id) are in the final result.
     * Input result may be raw response string contained in "result" property.
     */
    private static JSONObject buildCredentialResult(Properties result, String profileId, String dipId) {
        JSONObject resultObj = new JSONObject();
        try {
            String resultStr = result.getProperty("result", "");

            // Try to parse the result as JSON
            if (resultStr != null && resultStr.trim().startsWith("{")) {
                JSONObject responseObj = new JSONObject(resultStr);
                resultObj.put("statusMsg", responseObj.optString("statusMsg", ""));
                // When the response has no status, the result is reported as success. A result
                // that is not JSON is also reported as success, with no statusMsg.
                resultObj.put("status", responseObj.optString("status", "success"));
            } else {
                // Fallback if result is not JSON
                resultObj.put("status", "success");
            }

            // Add dipId if available
            if (dipId != null && !dipId.isEmpty()) {
                resultObj.put("dipId", dipId);
            }

            // Add profile_id if available
            if (profileId != null && !profileId.isEmpty()) {
                resultObj.put("profile_id", profileId);
            }
        } catch (Exception e) {
            // If parsing fails partway, the fields that were already set are still returned.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " buildCredentialResult: Exception in buildCredentialResult: " + e.getMessage());
        }
        return resultObj;
    }

    /**
     * Resolves each device's {@code profile_id} to the dipId produced by credential sync.
     * <p>
     * For each device, {@code profile_id} is looked up in {@code profileIdToDipIdMap} and both
     * {@code deviceAdd.dipid} and {@code deviceAdd.associatedDeviceProfileName} are set to that
     * dipId, as is {@code deviceTest.associatedDeviceProfileName}. Devices whose
     * {@code profile_id} is empty or not in the map are forwarded unchanged.
     * <p>
     * @param devicesJson        the devices JSON from the fetch
     * @param profileIdToDipIdMap map of profile_id to dipId from credential sync (null is treated as empty)
     * @return the devices with dip ids resolved; empty array if input was null/empty
     */
    private static JSONArray resolveDeviceDipIds(String devicesJson,
                                                 Map<String, String> profileIdToDipIdMap) {
        JSONArray resolvedDevices = new JSONArray();
        try {
            if (devicesJson == null || devicesJson.trim().isEmpty()) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: No devices provided.");
                return resolvedDevices;
            }

            JSONArray devices = new JSONArray(devicesJson);
            // A null map is treated as empty, so all devices pass through unchanged.
            Map<String, String> dipIdMap = profileIdToDipIdMap != null ? profileIdToDipIdMap : new HashMap<String, String>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject deviceEntry = devices.optJSONObject(i);
                if (deviceEntry == null) continue;

                JSONObject deviceAdd = deviceEntry.optJSONObject("deviceAdd");
                JSONObject deviceTest = deviceEntry.optJSONObject("deviceTest");

                // Resolve profile_id to dipId if available in the map
                if (deviceAdd != null) {
                    String profileId = deviceAdd.optString("profile_id", "");
                    if (!profileId.isEmpty() && dipIdMap.containsKey(profileId)) {
                        String newDipId = dipIdMap.get(profileId);
                        EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Device '"
                                + deviceAdd.optString("selectedDeviceName", "") + "' profile_id=" + profileId
                                + " \u2192 dipId=" + newDipId);
                        // Update the primary dipid field (used for device add)
                        deviceAdd.put("dipid", newDipId);
                        deviceAdd.put("associatedDeviceProfileName", newDipId);
                    }
                }

                // Also update the deviceTest object's associatedDeviceProfileName if needed
                if (deviceTest != null && deviceAdd != null) {
                    String profileId = deviceAdd.optString("profile_id", "");
                    if (!profileId.isEmpty() && dipIdMap.containsKey(profileId)) {
                        String newDipId = dipIdMap.get(profileId);
                        deviceTest.put("associatedDeviceProfileName", newDipId);
                    }
                }

                // Every object entry is forwarded whether or not its dipid was resolved. Only null
                // or non-object entries are dropped.
                resolvedDevices.put(deviceEntry);
            }

            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Resolved " + resolvedDevices.length() + " devices.");
        } catch (Exception e) {
            // If an exception occurs, the devices resolved before it are still returned, and the
            // rest are left out.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " resolveDeviceDipIds: Exception in resolveDeviceDipIds: " + describeThrowable(e));
        }
        return resolvedDevices;
    }

    /**
     * Adds FWA devices from the discovery response to OPM.
     * <p>
     * For each device in the array (each JSON objects with deviceTest and deviceAdd):
     * 1. Tests the device credentials.
     * 2. If test passes, adds the device to OPM via dispatchDevice.
     * Once the credential tests of one pass have taken 900000ms in total, the remaining devices
     * are not attempted and count as failed.
     * <p>
     * @param resolvedDevices array of devices with dipid resolved
     * @param deviceResults   accumulator for added device results
     */
    private static void syncFWADevices(JSONArray resolvedDevices, JSONArray deviceResults) {
        try {
            // When there is nothing to sync, the method returns early and deviceResults is left
            // untouched.
            if (resolvedDevices == null || resolvedDevices.length() == 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: No devices to sync.");
                return;
            }

            int success = 0;
            int failed = 0;
            int skippedOnBudget = 0;
            long credentialTestMillis = 0L;

            for (int i = 0; i < resolvedDevices.length(); i++) {
                JSONObject deviceEntry = resolvedDevices.optJSONObject(i);
                // A non-object entry counts as failed, so Success plus Failed still equals the
                // array length.
                if (deviceEntry == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Skipping index " + i + " - not a JSON object.");
                    failed++;
                    continue;
                }

                JSONObject deviceAdd = deviceEntry.optJSONObject("deviceAdd");
                JSONObject deviceTest = deviceEntry.optJSONObject("deviceTest");

                if (deviceAdd == null) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Skipping device at index " + i + " \u2014 no deviceAdd object.");
                    failed++;
                    continue;
                }

                String deviceName = deviceAdd.optString("selectedDeviceName", "unknown");
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Processing device '" + deviceName + "' (" + (i + 1) + "/" + resolvedDevices.length() + ")");

                // Credential-test time budget for one pass
                if (credentialTestMillis >= 900000L) {
                    skippedOnBudget++;
                    failed++;
                    continue;
                }

                long testStart = System.currentTimeMillis();
                boolean credentialValid = testFWACredential(deviceTest, deviceName);
                long testElapsed = System.currentTimeMillis() - testStart;
                credentialTestMillis += testElapsed;

                // This threshold only produces a log line; the device's outcome still depends on
                // the test result alone.
                if (testElapsed >= 60_000L) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Credential test for device '" + deviceName
                              + "' took " + testElapsed + "ms - the device is most likely unreachable and"
                              + " OPM waited on its socket timeout. Cumulative credential-test time this"
                              + " pass: " + credentialTestMillis + "ms.");
                }

                if (!credentialValid) {
                    EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Credential test FAILED for device '" + deviceName + "'. Skipping add.");
                    failed++;
                    continue;
                }

                // Add device - convert deviceAdd JSON to Map and reuse existing dispatchDevice
                Map<String, String> deviceConfigMap = jsonObjectToMap(deviceAdd);
                deviceConfigMap.remove("profile_id"); // profile_id is not passed on to the device add
                Properties result = dispatchDevice(deviceConfigMap, "add");

                String status = result.getProperty("status", "UNKNOWN");
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Device '" + deviceName + "' add result: " + status);

                if ("SUCCESS".equals(status)) {
                    success++;
                    // Only successful adds are appended to deviceResults. Failed or skipped
                    // devices leave no entry there.
                    deviceResults.put(buildDeviceResult(result));
                } else {
                    failed++;
                }
            }

            // Failed includes malformed entries, failed tests, failed adds and devices skipped on
            // the budget.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Completed. Success=" + success + ", Failed=" + failed + " (of " + resolvedDevices.length()
                    + "), credential-test time=" + credentialTestMillis + "ms");
            if (skippedOnBudget > 0) {
                EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: " + skippedOnBudget + " device(s) were not attempted - the "
                          + "900000ms credential-test budget for one pass was exhausted."
                          + " They will be retried on the next sync.");
            }
        } catch (Exception e) {
            // If an exception occurs, deviceResults keeps whatever was appended before it.
            EUMLog.log("FWA_DISCOVERY_FLOW", LOGTEXT + " syncFWADevices: Exception in syncFWADevices: " + describeThrowable(e));
        }
    }

}
