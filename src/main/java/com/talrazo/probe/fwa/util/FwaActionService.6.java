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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FwaActionService {
	
	private static final String LOGTEXT = FwaConstants.logPrefix("ACTION", "FwaActionService");
	
	/**
	 * Filter credential configuration map to only include allowed keys
	 */
	private static Map<String, String> filterAddOrEditRequestMap(Map<String, String> configMap) {
		// A null or empty input gives an empty map. Keys are kept only on an exact, case-sensitive
		// match.
		Map<String, String> filteredMap = new HashMap<>();
		if(configMap == null || configMap.isEmpty()){
			return filteredMap;
		}
		
		for(Map.Entry<String, String> entry : configMap.entrySet()){
			if(FwaConstants.ALLOWED_FWA_CREDENTIAL_ADD_EDIT_KEYS.contains(entry.getKey())){
				filteredMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		return filteredMap;
	}
	
	/**
	 * Entry point for FWA device add/edit/delete operations
	 * @param configMap The device configuration
	 * @param action "add", "edit" or "delete"
	 * @return JSON response
	 */
	public static String handleFWADevice(Map<String, String> configMap,String action){
		try{
			if(action==null){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid action for handleFWADevice. action=null");
				return buildJsonResponse(
						"FAILED",
						"Invalid action. Supported values: add/edit/delete",
						null
				);
			}
		
		String actionValue = action.trim().toLowerCase(Locale.ENGLISH);
		if(!("add".equals(actionValue)||"edit".equals(actionValue)||"delete".equals(actionValue))){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid action for handleFWADevice. action="+actionValue);
			return buildJsonResponse(
					"FAILED",
					"Invalid action. Supported values: add/edit/delete",
					null
			);
		}
		
		// Handle delete operation separately
		if("delete".equals(actionValue)){
			return processDeleteFWADevice(configMap);
		}

		// A null configMap throws here and is reported as EXCEPTION by the generic catch. Delete
		// never reaches this copy.
		Map<String, String> preparedConfigMap = new HashMap<>(configMap);
		String monitorId = getMonitorIdFromConfig(preparedConfigMap);
		
		// Filter request map to only include allowed keys
		Map<String, String> requestMap = filterFWADeviceAddEditRequestMap(preparedConfigMap, actionValue);
		if(requestMap.isEmpty()){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid device configuration for "+actionValue+" operation");
			return buildJsonResponse(
					"FAILED",
					"Invalid device configuration",
					null
			);
		}

		// ddid is mandatory for edit; reject the edit when it is absent.
		if("edit".equals(actionValue) && requestMap.getOrDefault("ddid", "").trim().isEmpty()){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: ddid is mandatory for device edit and could not be resolved. rid="+preparedConfigMap.getOrDefault("rid", "")+". Rejecting the edit.");
			return buildJsonResponse(
					"FAILED",
					"ddid is required for device edit",
					null
			);
		}
		
		// Initialize REST client
		RestAPIClient client = new RestAPIClient(1, true);
		
		String result;
		if("add".equals(actionValue)){
			result = processAddFWADevice(client, requestMap, monitorId);
		}
		else{
			result = processEditFWADevice(client, requestMap, monitorId);
		}
		// Add and edit report their own exceptions as "EXCEPTION: ..." strings, not as OPM bodies.
		// They are routed to normalizeLegacyResponse, and a null result becomes FAILED "Empty
		// response".
		if(result == null || result.startsWith("EXCEPTION:")) {
			return normalizeLegacyResponse(result);
		}
		return wrapApiResponse(result, "Device processed successfully");
		}catch(IllegalArgumentException e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Invalid input for handleFWADevice: "+e.getMessage());
			return buildJsonResponse(
					"FAILED",
					e.getMessage(),
					null
			);
		}catch(Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " handleFWADevice: Exception in handleFWADevice: "+describeThrowable(e));
			return buildJsonResponse(
					"EXCEPTION",
					e.getMessage(),
					null
			);
		}
		
	}
	
	
	// ==================== ADD FWA DEVICE ====================
	
	/**
	 * Add a new FWA device to OPM
	 * Endpoint: /api/json/fwarulemgmt/addManualDevice
	 * Method: POST
	 */
	private static String processAddFWADevice(RestAPIClient client, Map<String, String> configMap, String monitorId) {
		try {
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: add processAddFWADevice before execution: "+FwaUtil.maskSensitiveData(configMap));
			
			// Snapshot OPM's device list before the add, so the device the add creates can be
			// identified afterwards by set difference.
			JSONArray devicesBefore = FwaUtil.listFWADevices(client);
			// A null device list gives an empty set here, so every device listed after the add
			// counts as new. If more than one device is listed afterwards, the diff then returns
			// null and the name fallback decides.
			Set<Integer> deviceIdsBefore = extractDeviceIds(devicesBefore);
			
			String result = client.directQueryToOPM(
					"/api/json/fwarulemgmt/addManualDevice",
					configMap,
					"POST"
			);

			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: add FWA Device Result: "+result);

			// Unsuccessful responses pass through unchanged
			if(!isSuccessResponse(result)) {
				// A failed add returns before the device list is fetched a second time.
				return result;
			}
			
			// Identify the device by the difference between the OPM device list before and after
			// the add. If that cannot single one out, fall back to finding it by the given name.
			JSONObject newDevice = findDeviceAfterAction(client, "add", deviceIdsBefore, null);
			if(newDevice == null){
				// An empty or missing name makes findDeviceByName return null, so the add then
				// reports no ddid or resourceId.
				String addedName = configMap.getOrDefault("selectedDeviceName", "").trim();
				newDevice = findDeviceByName(FwaUtil.listFWADevices(client), addedName);
				if(newDevice != null)
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: the before/after diff did not place '"+addedName+"', matched it by name instead - resourceId="+newDevice.optInt("RESOURCEID", -1)+", ddid="+newDevice.optInt("DDID", -1));
			}
			if(newDevice==null){
				// The add succeeded in OPM, but ddid/resourceId could not be derived.
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: FWA_Error add succeeded for monitorId="+monitorId+" but the new device could not be identified in OPM's list - resourceId and ddid will be missing from the reply, so the server cannot update WM_FWA_DEVICES and this device stays an orphan.");
			}
			
			return enrichDeviceResponse(result, newDevice, monitorId);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processAddFWADevice: Exception in processAddFWADevice: "+describeThrowable(e));
			// The "EXCEPTION: " prefix is what handleFWADevice checks to pick
			// normalizeLegacyResponse.
			return "EXCEPTION: " + e.getMessage();
		}
	}
	
	// ==================== EDIT FWA DEVICE ====================
	
	/**
	 * Edit an existing FWA device in OPM
	 * Endpoint: /api/json/fwacompliance/addOrEditDC
	 * Method: POST
	 */
	private static String processEditFWADevice(RestAPIClient client, Map<String, String> configMap, String monitorId) {
		try {
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: edit processEditFWADevice before execution: "+FwaUtil.maskSensitiveData(configMap));
			
			// Extract parameters for tracking
			String ddidStr = configMap.getOrDefault("ddid", "");
			String ridStr = configMap.getOrDefault("rid", "");
			
			// Remove rid from payload
			configMap.remove("rid");
			
			// The payload is requestMap, the filtered copy built in handleFWADevice, so removing
			// rid does not alter the caller's map. The rid is kept in ridStr only for the lookup
			// after the edit.
			String result = client.directQueryToOPM(
					"/api/json/fwacompliance/addOrEditDC",
					configMap,
					"POST"
			);

			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: edit FWA Device Result: "+result);

			// Unsuccessful responses pass through unchanged
			if(!isSuccessResponse(result)) {
				return result;
			}
			
			// Resolve the edited device by resourceId from the refreshed list.
			JSONObject editedDevice = findDeviceAfterAction(client, "edit", null, ridStr);
			if (editedDevice != null) {
				return enrichDeviceResponse(result, editedDevice, monitorId);
			}
			// The fallback adds ddid and resourceId as the strings received, whereas
			// enrichDeviceResponse adds them as ints. It fills only keys that OPM's response does
			// not already have.
			return enrichDeviceResponseFallback(result, monitorId, ddidStr, ridStr);
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processEditFWADevice: Exception in processEditFWADevice: "+describeThrowable(e));
			return "EXCEPTION: " + e.getMessage();
		}
	}
	
	// ==================== DELETE FWA DEVICE ====================
	
	/**
	 * Delete a FWA device from OPM
	 * Endpoint: /api/json/fwacompliance/deleteDC
	 * Method: POST
	 */
	private static String processDeleteFWADevice(Map<String, String> configMap) {
		return processDeleteFWADevice(configMap, true);
	}
	
	private static String processDeleteFWADevice(Map<String, String> configMap, boolean deleteDevice) {
		try {
			RestAPIClient client = new RestAPIClient(1, true);
			
			// Extract ddid required for deleteDC
			String ddid = configMap.getOrDefault("ddid", "");
			// Only an absent or empty ddid is rejected. Otherwise the ddid is sent exactly as
			// given.
			if(ddid.isEmpty()){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: ddid parameter is required for DELETE operation");
				return buildJsonResponse(
						"FAILED",
						"ddid parameter is required for DELETE operation",
						null
				);
			}
			
			// deleteDC receives only ddid. Every other key in the request is dropped.
			Map<String, String> deleteConfigMap = new HashMap<>();
			deleteConfigMap.put("ddid", ddid);
			
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: delete processDeleteFWADevice before execution: "+deleteConfigMap);

			String result = client.directQueryToOPM(
					"/api/json/fwacompliance/deleteDC",
					deleteConfigMap,
					"POST"
			);
			
			if(NetworkObjectHolder.isFwaDebugLogsEnabled())
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: delete FWA Device Result: "+result);

			// An empty-object delete response is treated as FAILED and the device is NOT removed from OPM.
			OpmOutcome configDelete = parseOpmOutcome(result);
			if(configDelete.isEmptyObject()) {
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: deleteDC returned an empty object for ddid="+ddid+" - treating as a failed delete and not removing the device from OPM.");
				return buildJsonResponse("FAILED",
						"Device delete returned no result from OPM", null);
			}
			if(configDelete.isDefiniteFailure()) {
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: deleteDC failed for ddid="+ddid+" (errorCode="+configDelete.getErrorCode()+", statusMsg="+configDelete.getMessage()+"). Not removing the device from OPM.");
				return wrapApiResponse(result, "Device delete failed");
			}

			// The FWA config delete succeeded. Remove the device from OPM too.
			if(deleteDevice) {
				String ridInput = configMap.getOrDefault("rid", "");
				if (!ridInput.isEmpty()) {
					String resIdList = normalizeRidToCommaSeparated(ridInput);
					// The FWA config is already deleted at this point. A failure here therefore
					// leaves the device in OPM without its config, and the reply is FAILED instead
					// of success.
					String deviceDeleteResult = deleteDevice(resIdList);
					// A null result or a definite OPM failure must not be reported as a
					// successful device delete after the config has already been removed.
					if(deviceDeleteResult == null || parseOpmOutcome(deviceDeleteResult).isDefiniteFailure()) {
						EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: FWA config was deleted for ddid="+ddid+" but removing the device from OPM failed for rid(s)="+resIdList+". Result: "+deviceDeleteResult);
						return buildJsonResponse("FAILED",
								"FWA configuration deleted but the device could not be removed from OPM", null);
					}
				}
			}
			
			// The reply is built from the deleteDC result, not from the device removal result.
			// When no rid is given, only the config is deleted and the reply can still be a
			// success.
			return wrapApiResponse(result, "Device deleted successfully");
			
		} catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " processDeleteFWADevice: Exception in deleteFWADevice: "+describeThrowable(e));
			return buildJsonResponse(
					"EXCEPTION",
					e.getMessage(),
					null
			);
		}
	}
	
	/**
	 * Normalize resourceId input (single id, JSON array or csv) into comma-separated ids.
	 */
	private static String normalizeRidToCommaSeparated(String ridInput){
		if(ridInput == null) return "";
		String trimmed = ridInput.trim();
		if(trimmed.startsWith("[")){
			JSONArray arr = new JSONArray(trimmed);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < arr.length(); i++){
				if(i > 0) sb.append(",");
				// A JSON array is flattened, so "[12, 34]" becomes "12,34". A non-numeric element
				// throws, and the caller's catch reports it as EXCEPTION. Non-array input is only
				// trimmed.
				sb.append(arr.getLong(i));
			}
			return sb.toString();
		}
		return trimmed;
	}
	
	// ==================== HELPER METHODS ====================
	
	/**
	 * Filter configuration map to only include allowed keys
	 */
	private static Map<String, String> filterFWADeviceAddEditRequestMap(Map<String, String> configMap, String action) {
		Map<String, String> filteredMap = new HashMap<>();
		if(configMap == null || configMap.isEmpty()){
			return filteredMap;
		}
		
		for(Map.Entry<String, String> entry : configMap.entrySet()){
			String key = entry.getKey();
			// monitorId is excluded in any letter case, even if the allowed key set lists it. It
			// is added to the reply separately.
			if("monitorId".equalsIgnoreCase(key)) continue;
			if(FwaConstants.ALLOWED_FWA_DEVICE_ADD_EDIT_KEYS.contains(key)){
				filteredMap.put(key, entry.getValue());
			}
		}
		
		// Pass the action to OPM as "mode".
		if(action != null) {
			// mode is added after filtering, so it always overrides any mode the caller sent, and
			// the value is the action already validated and lower-cased.
			filteredMap.put("mode", action.toLowerCase(Locale.ENGLISH));
		}
		
		return filteredMap;
	}
	
	/**
	 * Refresh device list from OPM and locate the device affected by add/edit
	 */
	private static JSONObject findDeviceAfterAction(RestAPIClient client, String action, Set<Integer> deviceIdsBefore, String ridStr) {
		try{
			JSONArray devicesAfter = FwaUtil.listFWADevices(client);
			
			if ("add".equals(action)) {
				// Find newly added device
				return findNewDevice(devicesAfter, deviceIdsBefore);
				
			} else if ("edit".equals(action)) {
				// Find edited device by RESOURCEID
				if(ridStr == null || ridStr.trim().isEmpty()){
					return null;
				}
				// A rid that is not a plain int, such as "12,34" or a value beyond int range,
				// raises NumberFormatException. That is caught below, and the edit then falls back
				// to the input ddid and rid.
				int ridInt = Integer.parseInt(ridStr.trim());
				
				return findDeviceByResourceId(devicesAfter, ridInt);
			}
			
		}catch(NumberFormatException nfe){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceAfterAction: rid is not numeric in findDeviceAfterAction: "+ridStr);
			return null;
		}catch (Exception e) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceAfterAction: Exception in findDeviceAfterAction: "+e.getMessage());
			return null;
		}
		
		// Any action other than add or edit yields null.
		return null;
	}
	
	/**
	 * Extract device IDs from JSONArray
	 */
	private static Set<Integer> extractDeviceIds(JSONArray devices) {
		Set<Integer> deviceIds = new HashSet<>();
		
		if(devices == null) return deviceIds;
		
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				
				// Rows without a valid DDID are skipped rather than substituted with a default.
				int ddid = device.optInt("DDID", -1);
				// optInt falls back to -1, so a missing, non-numeric or negative DDID is treated
				// as absent.
				if(ddid < 0) {
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " extractDeviceIds: skipping device row "+i+" - DDID missing or not numeric");
					continue;
				}
				deviceIds.add(ddid);
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " extractDeviceIds: exception on device row "+i+": "+e.getMessage());
			}
		}
		
		return deviceIds;
	}


	/**
	 * Find a device by its name in a freshly listed device array. This is the fallback
	 * for an add whose device could not be identified by the before/after diff. Returns null
	 * when no device or more than one device carries the name.
	 */
	private static JSONObject findDeviceByName(JSONArray devices, String name) {
		String wanted = normalizeDeviceName(name);
		if(devices == null || wanted.isEmpty()) return null;
		JSONObject match = null;
		int matches = 0;
		for(int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.optJSONObject(i);
			if(device == null) continue;
			// DISPLAYNAME is used only when the RESOURCENAME key is absent. A present but empty
			// RESOURCENAME yields "" and never matches, because an empty wanted name returns null
			// earlier.
			String deviceName = device.optString("RESOURCENAME", device.optString("DISPLAYNAME", ""));
			if(wanted.equals(normalizeDeviceName(deviceName))) {
				matches++;
				if(match == null) match = device;
			}
		}
		// Several devices in OPM with the same name means the name does not identify one device.
		if(matches > 1) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceByName: "+matches+" devices in OPM are named '"+name+"', so the name does not identify one - not binding the monitor to a guess.");
			return null;
		}
		return match;
	}

	/**
	 * Find the device that the add created: the device whose DDID is NOT present in the
	 * pre-add snapshot.
	 */
	private static JSONObject findNewDevice(JSONArray devices, Set<Integer> oldDeviceIds){
		if(devices == null) return null;
		JSONObject firstNewDevice = null;
		List<Integer> newDdids = new ArrayList<>();
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				// Rows without a valid DDID are skipped rather than substituted with a default.
				int ddid = device.optInt("DDID", -1);
				if(ddid < 0) {
					EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: skipping device row "+i+" - DDID missing or not numeric");
					continue;
				}

				// oldDeviceIds is always non-null on the add path, because extractDeviceIds
				// returns a set even for a null list.
				if(!oldDeviceIds.contains(ddid)) {
					newDdids.add(ddid);
					if(firstNewDevice == null) firstNewDevice = device;
				}
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: exception on device row "+i+": "+e.getMessage());
			}
		}
		// Several new devices cannot be told apart, so none of them is returned.
		if(newDdids.size() > 1) {
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findNewDevice: "+newDdids.size()+" devices appeared during this add (DDIDs "+newDdids+"), so the one it created cannot be identified. Returning null rather than mapping the monitor to a guess - re-run the sync.");
			return null;
		}
		return firstNewDevice;
	}
	
	/**
	 * Find device by resource ID
	 */
	private static JSONObject findDeviceByResourceId(JSONArray devices, long resourceId){
		if(devices == null) return null;
		for(int i = 0; i < devices.length(); i++){
			try{
				JSONObject device = devices.optJSONObject(i);
				if(device == null) continue;
				
				// Rows without RESOURCEID default to -1 and so cannot match a real id. Only the
				// first matching row is returned.
				if(device.optLong("RESOURCEID", -1L) == resourceId){
					return device;
				}
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " findDeviceByResourceId: exception on device row "+i+": "+e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Enrich OPM response with monitor mapping information
	 */
	private static String enrichDeviceResponse(String result, JSONObject device, String monitorId) {
		if(device == null) return result;
		try{
			JSONObject response = new JSONObject(result);
			// These values overwrite any ddid or resourceId that OPM's response carried. They are
			// -1 when the device row lacks them.
			response.put("ddid", device.optInt("DDID", -1));
			response.put("resourceId", device.optInt("RESOURCEID", -1));
			// A null monitorId throws here, and the catch returns the OPM result without ddid or
			// resourceId.
			if(!monitorId.isEmpty()){
				response.put("monitorId", monitorId);
			}
			return response.toString();
		}catch(Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " enrichDeviceResponse: Exception in enrichDeviceResponse: "+e.getMessage());
			return result;
		}
	}
	
	/**
	 * Enrich OPM response when device lookup fails (fallback)
	 */
	private static String enrichDeviceResponseFallback(String result, String monitorId, String ddidStr, String ridStr) {
		// Only object-shaped responses are enriched. Anything else is returned unchanged.
		if(result == null || !result.trim().startsWith("{")){
			return result;
		}
		try{
			JSONObject response = new JSONObject(result);
			
			if(!monitorId.isEmpty() && !response.has("monitorId")){
				response.put("monitorId", monitorId);
			}
			if(!ddidStr.isEmpty() && !response.has("ddid")){
				response.put("ddid", ddidStr);
			}
			if(!ridStr.isEmpty() && !response.has("resourceId")){
				response.put("resourceId", ridStr);
			}
			return response.toString();
		}catch (Exception e){
			EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " enrichDeviceResponseFallback: Exception enriching response : "+e.getMessage());
			return result;
		}
	}
	
	// ==================== JSON RESPONSE FORMATTING ====================
	
	/**
	 * Wrap OPM response or generate fallback
	 */
	private static String wrapApiResponse(String result, String defaultMessage){
		if(result == null || result.trim().isEmpty()){
			return buildJsonResponse("FAILED", defaultMessage, null);
		}

		OpmOutcome outcome = parseOpmOutcome(result);

		// The checks run in this order: error outcome, then non-JSON body (treated as success),
		// then an explicit false success flag. A JSON body that has no success flag is reported as
		// SUCCESS.
		if(outcome.isError()){
			String message = outcome.getMessage().isEmpty() ? defaultMessage : outcome.getMessage();
            return buildJsonResponse("FAILED", message, tryParseJsonObject(result));
        }

		if(!outcome.isJson()){
            return buildJsonResponse("SUCCESS", defaultMessage, result);
        }

		String message = outcome.getMessage().isEmpty() ? defaultMessage : outcome.getMessage();
		Object payload = tryParseJsonObject(result);
		
		// Check success flag
		if(outcome.hasSuccessFlag() && !outcome.isSuccess()){
             return buildJsonResponse("FAILED", message, payload);
        }
		
         return buildJsonResponse("SUCCESS", message, payload);
	}
	
	/**
	 * Convert legacy prefixed response to JSON
	 */
	private static String normalizeLegacyResponse(String result) {
		if(result == null){
			return buildJsonResponse("FAILED", "Empty response", null);
		}
		
		// Prefixes are matched case-sensitively and in this order. The text after the prefix is
		// trimmed and used as statusMsg.
		if(result.startsWith("SUCCESS:")){
			String payload = result.substring("SUCCESS:".length()).trim();
			Object data = tryParseJsonObject(payload);
			return buildJsonResponse("SUCCESS",
					"Operation completed successfully", data);
		}
		
		if(result.startsWith("WARNING:")){
			return buildJsonResponse("WARNING",
					result.substring("WARNING:".length()).trim(), null);
		}
		
		if(result.startsWith("FAILED:")){
			return buildJsonResponse("FAILED",
					result.substring("FAILED:".length()).trim(), null);
		}
		
		if(result.startsWith("EXCEPTION:")){
			return buildJsonResponse("EXCEPTION",
					result.substring("EXCEPTION:".length()).trim(), null);
		}
		
		// Try to parse as JSON
		Object data = tryParseJsonObject(result);
		if(data instanceof JSONObject){
			JSONObject json = (JSONObject)data;
			if(json.has("isSuccess")){
				boolean isSuccess = json.optBoolean("isSuccess", false);
				String status = isSuccess ? "SUCCESS" : "FAILED";
				// statusMsg is used when present. Otherwise a default message matching the flag is
				// used.
				String message = json.optString("statusMsg",
						isSuccess ? "Operation completed successfully" : "Operation failed");
				return buildJsonResponse(status, message, json);
			}
		}
		
		return buildJsonResponse("SUCCESS",
				"Operation completed successfully", data);
	}
	
	/**
	 * Build standard JSON response
	 */
	private static String buildJsonResponse(String status, String message, Object data){
		JSONObject response = new JSONObject();
		// Status is always lower-case, so "SUCCESS" becomes "success", and a null status becomes
		// "failed".
		response.put("status", status == null ? "failed" : status.toLowerCase(Locale.ENGLISH));
		response.put("statusMsg", message == null ? "" : message);
		
		// Promote selected payload fields to top level
		if(data instanceof JSONObject){
			JSONObject payload = (JSONObject)data;
			for(String field : FwaConstants.RESPONSE_PROMOTE_FIELDS){
				if(payload.has(field)) response.put(field, payload.opt(field));
			}
		}
		
		return response.toString();
	}
	
	/**
	 * Try to parse value as JSON object, return raw value if parsing fails
	 */
	private static Object tryParseJsonObject(String value){
		// Only text starting with "{" is parsed. JSON arrays and unparsable objects come back as
		// the raw string.
		if(value != null && value.trim().startsWith("{")){
			try{
				return new JSONObject(value);
			}catch(Exception e){
				EUMLog.log("FWA_DISCOVERY_FLOW",LOGTEXT + " tryParseJsonObject: failed to parse JSON ("+e.getMessage()+"), returning raw value");
				// Return raw string on parse failure
			}
		}
		return value;
	}
	
	private static boolean isSuccessResponse(String result) {
		OpmOutcome outcome = parseOpmOutcome(result);
		return outcome.isSuccess();
	}
	
}
