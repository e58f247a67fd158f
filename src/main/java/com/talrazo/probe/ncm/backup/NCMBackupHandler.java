/*
 * Restores a stored configuration backup onto devices, and can start a data collection run for one
 * device. The restore path first fetches the backup JSON through NCMBackupDataFetcher.
 * processRestoreBackup then creates a config draft from it, checks restore compatibility, uploads
 * it, deletes the draft and polls the device's last operation. Each outcome is recorded under
 * "restoreBackupData", and that result is sent with an NCMDataCollector run of type
 * SPECIFIC_DEVICE_RESTORE_DC when the device config is found. restoreBackupMultiple runs the same
 * per-device step for a list of devices, and takeBackup starts a plain collection run.
 */
package com.talrazo.probe.ncm.backup;

import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.datacollection.NCMDCType;
import com.talrazo.probe.ncm.datacollection.NCMDataCollector;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMBackupHandler {
	/**
	 * The fetch uses the encrypted string, while the decrypted copy supplies device_name, deviceIP
	 * and upload_as to processRestoreBackup. The start time is taken before the fetch and is
	 * passed on to the collector.
	 */
	public static void restoreBackup(String backupDetailsEncrypted) {
		try {
			NCMLogger.log("[NCMBackupHandler] : Backup initiated for single device");
			Long time = System.currentTimeMillis();
			JSONObject backupJson = getBackupJSON(backupDetailsEncrypted);
			String backupDetailsDecrypted = NetflowUtil.decrypt(backupDetailsEncrypted);
			processRestoreBackup(backupDetailsEncrypted, backupDetailsDecrypted, backupJson, time);
		} catch (Exception e) {
			NCMLogger.log("[NCMBackupHandler] : Exception occured while constructing result in restoreBackup : ", e);
		}
	}

	/**
	 * The decrypted config is a JSON object whose "deviceNamesAndMonitorIDs" array holds
	 * single-key objects mapping a device name to its monitor id, for example [{"r1":5},{"r2":6}].
	 */
	public static void restoreBackupMultiple(String config) {

		try {
			Long time = System.currentTimeMillis();
			JSONObject backupJson = null;
			String backupDetails = NetflowUtil.decrypt(config);
			JSONObject backupDetailsDecrypted = new JSONObject(backupDetails);
			JSONArray deviceNamesAndMonitorIDs = backupDetailsDecrypted.getJSONArray("deviceNamesAndMonitorIDs");
			// The array is removed before re-encrypting, so neither the shared fetch nor any
			// per-device request carries the whole device list.
			backupDetailsDecrypted.remove("deviceNamesAndMonitorIDs");
			String backupDetailsEncrypted = NetflowUtil.encrypt(backupDetailsDecrypted.toString());

			// With a draft_id, the backup is fetched once from the shared details, with no
			// device_name, and reused for every device.
			if (backupDetailsDecrypted.has("draft_id")) {
				NCMLogger.log("[NCMBackupHandler] : Backup initiated for multiple devices from draft");
				backupJson = getBackupJSON(backupDetailsEncrypted);
			}

			// Each pass overwrites device_name and monitor_id on the same object, so device i's
			// values replace those of device i-1 before re-encrypting.
			for (int i = 0; i < deviceNamesAndMonitorIDs.length(); i++) {
				JSONObject deviceObj = deviceNamesAndMonitorIDs.getJSONObject(i);
				// Only the first key is read. An empty object makes next() throw, which the outer
				// catch logs, and the remaining devices are skipped.
				String deviceName = deviceObj.keys().next();
				backupDetailsDecrypted.put("device_name", deviceName);
				backupDetailsDecrypted.put("monitor_id", deviceObj.get(deviceName));
				backupDetailsEncrypted = NetflowUtil.encrypt(backupDetailsDecrypted.toString());
				// Without a draft_id, the backup is fetched with the first device's details. A
				// null result is fetched again on the next device's pass.
				if (backupJson == null) {
					NCMLogger.log("[NCMBackupHandler] : Backup initiated for multiple devices");
					backupJson = getBackupJSON(backupDetailsEncrypted);
				}
				processRestoreBackup(backupDetailsEncrypted, backupDetailsDecrypted.toString(), backupJson, time);
			}
		} catch (Exception e) {
			NCMLogger.log(
					"[NCMBackupHandler] : Exception occured while constructing result in restoreBackupMultiple : ", e);
		}
	}
	/**
	 * Returns whatever handleResponse stored by the time run() returns; the result is null on any
	 * fetch, status or parse failure.
	 */
	private static JSONObject getBackupJSON(String backupDetailsEncrypted) {
		NCMBackupDataFetcher fetcher = new NCMBackupDataFetcher(backupDetailsEncrypted);
		fetcher.run();
		return fetcher.getBackupData();
	}	

	/**
	 * Always builds a result keyed "restoreBackupData". Missing data is recorded as
	 * backup_fetching_error, a failure inside the restore steps as backup_restore_exception, and a
	 * failed draft as draft_creation_failed.
	 */
	private static void processRestoreBackup(String backupDetailsEncrypted, String backupDetailsDecrypted,
			JSONObject backupJson, Long time) {
		JSONObject resultJson = new JSONObject();
		NCMDeviceConfig deviceConfig = null;
		try {
			JSONObject result = new JSONObject();
			result.put("backup_details_encrypted", backupDetailsEncrypted);
			// result is nested before its fields are filled, so every later put on result also
			// appears in resultJson.
			resultJson.put("restoreBackupData", result);
			JSONObject backupDetails = new JSONObject(backupDetailsDecrypted);
			String deviceName = backupDetails.getString("device_name");
			String deviceIP = backupDetails.optString("deviceIP");
			deviceConfig = NCMModuleConfig.getDeviceConfig(deviceName, deviceIP);
			
			// A missing config is only logged. If backupJson is present, the getDeviceId call
			// below then throws, which the inner catch records as backup_restore_exception, and no
			// collector runs.
			if (null == deviceConfig && !deviceName.isEmpty()) {
				NCMLogger.log("[NCMBackupHandler] : Device config not present for the device");
			}
			if (null != backupJson) {
				try {
					NCMAPIClient client = new NCMAPIClient();
					boolean isRestoreInitiated = false;
					// upload_as is mapped to a config type string. That string forms part of the
					// draft name and is the key checked against the incompatible types.
					int configTypeNo = backupDetails.getInt("upload_as");
					String configType = NCMConstants.getConfigTypeString(NCMConstants.getConfigType(configTypeNo));
					String backupData = backupJson.getString("backup_data");
					NCMLogger.log(
							"[NCMBackupHandler] : Restore Config for Device : " + deviceName + " | Config Type : " + configType);
					// For example, device "r1" with id 42 gives "r1" + configType + "42" + the
					// current millis, so repeated restores get distinct draft names.
					String draftName = deviceName + configType + deviceConfig.getDeviceId() + System.currentTimeMillis();
					NCMLogger.log("[NCMBackupHandler] : Device Id : " + deviceConfig.getDeviceId() + " | Draft Name : " + draftName);
					JSONObject configJson = client.addNewConfigDraft(deviceConfig.getDeviceId(), draftName, backupData);
					result.put("draft_creation_result", configJson);
					// optInt defaults to -1, so a missing, zero or negative DRAFT_ID is treated as
					// a failed draft creation.
					if ((null != configJson) && (configJson.optInt("DRAFT_ID", -1) > 0)) {
						int configId = configJson.getInt("DRAFT_ID");
						NCMLogger.log("[NCMBackupHandler] : Draft Creation - Draft ID : " + configId);
						HashMap<String, JSONObject> notAllowedTypes = client.getDeviceRestoreCompatibility(configId);

						// The map is keyed by config type, and its "result" entry carries the
						// compatibility details stored below.
						if (!notAllowedTypes.containsKey(configType)) {
							JSONObject response = client.uploadConfigBackup(configId, configType);
							isRestoreInitiated = response.optBoolean("isSuccessMsg", false);
							result.put("restore_api_result", response);
							NCMLogger.log("[NCMBackupHandler] : Upload Config Backup API Response : " + response);
						} else {
							result.put("restore_not_supported", true);
							result.put("restore_compatibility_result", notAllowedTypes.get("result"));
							NCMLogger.log("[NCMBackupHandler] : Restore Backup not supported for this device : " + notAllowedTypes.get("result"));
						}
						// Runs whenever a draft was created, whether or not the upload went ahead,
						// so the draft does not remain on the device.
						String deleteResp = client.deleteConfigDraft(configId);
						result.put("draft_deletion_result", deleteResp);
						NCMLogger.log("[NCMBackupHandler] : Delete Draft API Response : " + deleteResp);
					} else {
						result.put("draft_creation_failed", true);
						NCMLogger.log("[NCMBackupHandler] : Draft Creation Failed : " + configJson);
					}
					// Polling runs only when the upload response has isSuccessMsg set to true, and
					// it can block this thread for about five minutes.
					if (isRestoreInitiated) {
						JSONObject restoreOperationStatus = checkRestoreStatus(deviceConfig.getDeviceId());
						result.put("restore_operation_status", restoreOperationStatus);
					}
				} catch (Exception e) {
					result.put("backup_restore_exception", true);
					NCMLogger.log("[NCMBackupHandler] : Exception occured while restore backup", e);
				}
			} else {
				result.put("backup_fetching_error", true);
				NCMLogger.log("[NCMBackupHandler] : Failed to fetch the backup from the server");
			}
		} catch (Exception e) {
			NCMLogger.log("[NCMBackupHandler] : Exception occured while constructing result : ", e);
		}
		// The collector runs even after failures so the server receives the error flags. Without a
		// device config, the result is never sent.
		if(deviceConfig != null ) {
			NCMLogger.log("[NCMBackupHandler] : Going to run DC to send data to the server");
			NCMDataCollector dataCollector = new NCMDataCollector(deviceConfig, resultJson, time);
			dataCollector.setDCType(NCMDCType.SPECIFIC_DEVICE_RESTORE_DC);
			dataCollector.run();
		}
	}

	/**
	 * Polls getLastOperationDetails every 30 s until lastoptype is "Upload" with lastopstat
	 * SUCCESS or FAILURE, an exception occurs, or at least 300000 ms have passed. It returns the
	 * last response, which may be null or still in progress. Because the sleep follows each check,
	 * a timeout polls about 10 times, at roughly 0, 30, …, 270 s, and exits after the tenth sleep.
	 */
	private static JSONObject checkRestoreStatus(int deviceId) {
		long startTime = System.currentTimeMillis();
		int timeDiff = 0;
		NCMAPIClient client = new NCMAPIClient();
		Boolean restoreStatus = null;
		JSONObject response = null;

		do {
			try {
				response = client.getLastOperationDetails(deviceId);
				if (response != null && response.length() > 0) {
					String lastOperType = response.optString("lastoptype", "");
					if ("Upload".equals(lastOperType)) {
						String lastOperStatus = response.optString("lastopstat", "");
						if ("SUCCESS".equals(lastOperStatus)) {
							restoreStatus = true;
							break;
						} else if ("FAILURE".equals(lastOperStatus)) {
							restoreStatus = false;
							break;
						} else {
							NCMLogger.DCLog("[NCMBackupHandler] : Restore lastopstat is : " + lastOperStatus
									+ " for deviceId : " + deviceId);
						}
					} else {
						NCMLogger.DCLog("[NCMBackupHandler] : lastoptype is : " + lastOperType + " for deviceId : "
								+ deviceId + ". Waiting for restore completion.");
					}
				}
				Thread.sleep(30000);
			} catch (Exception e) {
				NCMLogger.DCLog("[NCMBackupHandler] : Exception : ", e);
				break;
			}
			// Elapsed time is measured after the sleep, so the final pause counts toward the
			// 300000 ms limit.
			timeDiff = (int) (System.currentTimeMillis() - startTime);

		} while (restoreStatus == null && timeDiff < 300000); // breaks when status is known or time elapsed exceeds 5
																// minutes

		return response;
	}

	/**
	 * deviceName is required, and a missing one throws from getString and is logged below. zuid
	 * and deviceIP are optional and become "" when absent. An unknown device only logs and starts
	 * no collection.
	 */
	public static void takeBackup(JSONObject configJson) {
		String deviceName = null;
		try {
			String zuid = configJson.optString("zuid");
			deviceName = configJson.getString("deviceName");
			String deviceIP = configJson.optString("deviceIP");
			NCMDeviceConfig deviceConfig = NCMModuleConfig.getDeviceConfig(deviceName, deviceIP);
			if (deviceConfig != null) {
				NCMLogger.DCLog("[NCMBackupHandler] : Request received to do DC for : " + deviceName);
				NCMDataCollector dataCollector = new NCMDataCollector(deviceConfig);
				dataCollector.setZuid(zuid);
				dataCollector.run();
			} else {
				NCMLogger.DCLog("[NCMBackupHandler] : Not starting DC. Invalid Device Name : " + deviceName);
				return;
			}
		} catch (Exception e) {
			NCMLogger.DCLog("[NCMBackupHandler] : Exception in  doDC for : " + NetworkConstants.sanitizeDO(configJson),
					e);
		}
	}

}
