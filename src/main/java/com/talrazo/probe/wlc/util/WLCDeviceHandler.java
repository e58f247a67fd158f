package com.talrazo.probe.wlc.util;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.ap.dc.APDataCollector;
import com.talrazo.probe.ap.dc.APDeviceDataCollector;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowMessageSender;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCConfigFetcher;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.dc.WLCDataCollector;
import com.talrazo.probe.wlc.startup.WLCController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class WLCDeviceHandler {

	private WLCApiClient client = null;
    private static final String LOG_TAG = "[WLCDeviceHandler] : ";

	public WLCDeviceHandler() {
    	this.client = new WLCApiClient( "[WLCDeviceHandler_Api] : ");
    }

	/**
	 * Carries a branch's outcome back to handleWLCDeviceAddUpdate. shouldEarlyReturn means the
	 * caller must return response at once.
	 */
	private static class WLCDeviceAddUpdateResult {
		final String response;
		final String responseToServer;
		final String finalDevName;
		final boolean shouldEarlyReturn;

		WLCDeviceAddUpdateResult(String response, String responseToServer, String finalDevName, boolean shouldEarlyReturn) {
			this.response = response;
			this.responseToServer = responseToServer;
			this.finalDevName = finalDevName;
			this.shouldEarlyReturn = shouldEarlyReturn;
		}
	}

	/**
	 * Ensures the SNMP credential exists, then adds or updates the WLC either as a network device
	 * or as a pure WLC, depending on the module mode. Finally it reports to the server or
	 * refreshes the local config. params is modified in place, and on any exception the response
	 * gathered so far is returned.
	 */
	public String handleWLCDeviceAddUpdate(Map<String, String> params) {
		String response = "";
		try {
			Map<String, String> existingCredentialMap = this.client.listAllCrentialsShort();
			String snmpCredentialName = params.get("credentialName");
			// The type check is a substring match against "SNMPV1|SNMPV3", so a stored type of
			// SNMPV1 or SNMPV3 passes. Any other type, or a missing name, leads to an add attempt
			// from the file config.
			if((!existingCredentialMap.containsKey(snmpCredentialName)) || !"SNMPV1|SNMPV3".contains(existingCredentialMap.getOrDefault(snmpCredentialName, ""))) { // either no credential or credential type is not SNMPV1 or SNMPV3 
				WLCLogger.log(LOG_TAG+"SNMP Credential Not Found. Adding it.");
				if(WLCModuleConfig.getCredentialConfig(snmpCredentialName) != null) { // credential config in file
					Map<String, String> credentialConfig = new HashMap<>(WLCModuleConfig.getCredentialConfig(snmpCredentialName));
					// credential_type 1 adds an SNMPv1 credential and any other number adds
					// SNMPv3. The key is removed before the call because the client receives the
					// map as request fields. A non-numeric value throws and ends the whole handler
					// in the outer catch.
					int credentialType = Integer.parseInt(credentialConfig.get("credential_type"));
					credentialConfig.remove("credential_type");
					credentialConfig.put("update", "false");
					// add credential
					if(credentialType == 1) {
						response = this.client.addSNMPV1Credential(credentialConfig);
					} else {
						response = this.client.addSNMPV3Credential(credentialConfig);
					}
				} else {
					WLCLogger.log(LOG_TAG+"SNMP Credential Not Found in config. So not adding it.");
					response = "SNMP Credential Not Found in config.";
				}
			}
			
			String responseToServer = "Success";
			String deviceName = params.get("deviceName");
			boolean isResponseNeeded = false;
			boolean autoMonitorAP = Boolean.parseBoolean(params.getOrDefault("auto_monitor_ap", "false"));
			if(params.containsKey("is_response_needed")) {
				isResponseNeeded = Boolean.parseBoolean(params.get("is_response_needed"));
			}
			params.remove("is_response_needed");
			params.remove("auto_monitor_ap");
			
			// A hostname is resolved to its address, and an IP literal comes back unchanged. A
			// name that cannot be resolved throws, so nothing is sent to the server and only the
			// credential step's response is returned.
			InetAddress address = InetAddress.getByName(deviceName);
			String ipAddress = address.getHostAddress();
			String finalDevName = ipAddress;
			// From here params carries the IP as deviceName. The local deviceName keeps the value
			// as given, for lookups and server messages.
			params.put("deviceName", ipAddress);

			WLCDeviceAddUpdateResult result;
			if(WLCModuleConfig.monitorWLCAsNetwork()) {
				result = handleAddUpdateWlcAsNetworkDevice(params, deviceName, ipAddress, snmpCredentialName,
						isResponseNeeded, autoMonitorAP, finalDevName, responseToServer);
			} else {
				result = handleAddUpdateWlcAsPureWLCDevice(params, deviceName, ipAddress, snmpCredentialName,
						isResponseNeeded, autoMonitorAP, finalDevName, responseToServer);
			}

			// An early return means a failure was already sent to the server, so neither the
			// resolved details nor a config refresh follow.
			if (result.shouldEarlyReturn) {
				return result.response;
			}
			response = result.response;
			responseToServer = result.responseToServer;
			finalDevName = result.finalDevName;

			// send result to server if response is needed
			if(isResponseNeeded) {
				Properties resolvedDtls = new Properties();
				resolvedDtls.put("resolved_ip", ipAddress);
				resolvedDtls.put("resolved_name", finalDevName);
				sendMessageToServer(responseToServer, deviceName, resolvedDtls);
			} else {
				// otherwise refresh the wlc device config
				WLCConfigFetcher.updateConfig();
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG + "Exception in handleWLCDeviceAddUpdate.", e);
		}
		return response;
	}

	/**
	 * Handles the addition/update of a WLC device monitored as a network device.
	 *
	 * @param params             Map of parameters for the WLC device.
	 * @param deviceName         Device name as provided.
	 * @param ipAddress          Resolved IP address.
	 * @param snmpCredentialName SNMP credential name.
	 * @param isResponseNeeded   Whether a response needs to be sent to the server.
	 * @param autoMonitorAP      Whether to automatically monitor APs.
	 * @param finalDevName       The final device name (may be updated).
	 * @param responseToServer   The response to be sent to the server.
	 * @return WLCDeviceAddUpdateResult containing the result of the operation.
	 * @throws Exception If any error occurs during processing.
	 */
	private WLCDeviceAddUpdateResult handleAddUpdateWlcAsNetworkDevice(
			Map<String, String> params,
			String deviceName,
			String ipAddress,
			String snmpCredentialName,
			boolean isResponseNeeded,
			boolean autoMonitorAP,
			String finalDevName,
			String responseToServer) throws Exception {
		String response = "";
		try {
			JSONObject opmDevices = this.client.getDevicesMapWithIpHostName();
			// Vendor is only checked when present. In network mode anything other than Cisco is
			// rejected and reported.
			if(params.containsKey("vendor") && !params.get("vendor").equals("Cisco")) {
				WLCLogger.log(LOG_TAG+"Vendor mismatch for WLC Device : " + ipAddress
						+ " in WLC monitoring as network flow. User updated vendor : "
						+ params.get("vendor")
						+ ". Skipping new WLC device addition.");
				responseToServer = "Invalid vendor. Since WLC monitoring using network is enabled, Only Cisco vendor is supported.";
				response = responseToServer;
				sendMessageToServer(responseToServer, deviceName);
				return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
			}
			// A different model is overwritten rather than rejected.
			if(params.containsKey("wlcModel") && !params.get("wlcModel").equals("Site24x7_Cisco_Controller")) {
				WLCLogger.log(LOG_TAG+"Model/template mismatch for WLC Device "+ ipAddress
						+ " in WLC monitoring as network flow. User updated model : "
						+ params.get("wlcModel")
						+ ". Updating to Site24x7_Cisco_Controller");
				params.put("wlcModel", "Site24x7_Cisco_Controller");
			}
			// check WLC discovered as network device by opmanager
			JSONObject opmConfig = opmDevices.optJSONObject(ipAddress);
			if(opmConfig == null) {
				opmConfig = opmDevices.optJSONObject(deviceName);
			}
			if(opmConfig != null) { // wlc monitored as network device exists
				response = "WLC device monitored as network device monitor exists. So updating the existing device";
				WLCLogger.log(LOG_TAG+"WLC device monitored as network device monitor already exists. So updating : [" + deviceName + " - "+ ipAddress + "]");
				String opmDeviceName = opmConfig.getString("deviceName");
				WLCDeviceConfig wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(deviceName, ipAddress);
				params.put("deviceName", opmDeviceName);
				params.put("deviceIP", ipAddress);
				//update wlc device
				if(wlcDeviceConfig != null) {
					updateWLCDeviceConfig(params, wlcDeviceConfig, autoMonitorAP);
				} else {
					wlcDeviceConfig = addNewWLCDeviceConfig(params, autoMonitorAP);
				}
				// The local config is saved before the device is passed to
				// processWlcDeviceAsNetworkMonitor.
				this.client.processWlcDeviceAsNetworkMonitor(opmDevices, wlcDeviceConfig,null);

				// test snmp credential
				if(isResponseNeeded && isCredentialValid(snmpCredentialName, opmDeviceName)){
					WLCLogger.log(LOG_TAG+"Test Credential Success for existing WLC Device monitored as network device monitor : [" + deviceName + " - "+ ipAddress + "] with credential : " + snmpCredentialName);
				} else if (isResponseNeeded){
					WLCLogger.log(LOG_TAG+"Test Credential Failed for existing WLC Device monitored as network device monitor: [" + deviceName + " - "+ ipAddress +"] with credential : " + snmpCredentialName);
					responseToServer = "Invalid Credential";
					response = "Invalid Credential";
					sendMessageToServer(responseToServer, deviceName);
					return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
				}

				// update snmp credential
				WLCLogger.log(LOG_TAG+"Updating credential for existing WLC Device monitored as network device monitor : [" + deviceName + " - "+ ipAddress + "]" );
				// The credential update result replaces the earlier "updating the existing device"
				// text as the returned response.
				response = updateSnmpCredtial(opmDeviceName, snmpCredentialName);

				//start DC
				WLCController.getScheduler().scheduleTask(new WLCDataCollector(wlcDeviceConfig,  false), 0, -1);
			} else { // wlc monitored as network device does not exist. So add it
				WLCLogger.log(LOG_TAG+"Adding WLC Device monitored as network device monitor : [" + deviceName + " - "+ ipAddress + "]");

				// add it
				params.put("deviceIP", ipAddress);
				WLCDeviceConfig wlcDeviceConfig = addNewWLCDeviceConfig(params, autoMonitorAP);
				response = this.client.processWlcDeviceAsNetworkMonitor(opmDevices, wlcDeviceConfig, null);
				WLCLogger.log(LOG_TAG+"Add WLC Device monitored as network device monitor response : " + response);
				responseToServer = parseAddWLCDeviceResponse(response);

				// send failure message to server if response is needed
				if(isResponseNeeded && !responseToServer.equals("Success")) {
					// This drops the local config added above, so a device the server rejected is
					// not kept in the file. It only happens when a response is needed. Otherwise
					// the config stays and the flow continues with the failed response.
					WLCModuleConfig.removeConfig(wlcDeviceConfig);
					sendMessageToServer(responseToServer, deviceName);
					return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
				}

				// A response that is not JSON throws here and lands in the catch below, skipping
				// the data collector.
				JSONObject addDeviceResponse = new JSONObject(response);
				if (addDeviceResponse.has("device")) {
					// The server may rename the device. Its returned deviceName becomes the final
					// name, falling back to the IP.
					finalDevName = addDeviceResponse.getJSONObject("device").optString("deviceName", ipAddress);
					params.put("deviceName", finalDevName);
					params.put("deviceIP", ipAddress);
				}

				WLCLogger.log(LOG_TAG+"Addition of new WLC Device monitored as network device monitor is completed : " + wlcDeviceConfig);

				//start DC
				WLCUtil.checkSnapshotDetails(finalDevName, params.get("wlcModel"));
				WLCController.getScheduler().scheduleTask(new WLCDataCollector(wlcDeviceConfig,  false), 0, -1);
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in handleAddUpdateWlcAsNetworkDevice.", e);
			// As in the pure WLC path, an exception here returns shouldEarlyReturn true. The
			// caller returns the partial response without sending anything to the server or
			// refreshing the config.
			return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
		}
		return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, false);
	}

	/**
	 * Handles the addition/update of a pure WLC device.
	 *
	 * @param params             Map of parameters for the WLC device.
	 * @param deviceName         Device name as provided.
	 * @param ipAddress          Resolved IP address.
	 * @param snmpCredentialName SNMP credential name.
	 * @param isResponseNeeded   Whether a response needs to be sent to the server.
	 * @param autoMonitorAP      Whether to automatically monitor APs.
	 * @param finalDevName       The final device name (may be updated).
	 * @param responseToServer   The response to be sent to the server.
	 * @return WLCDeviceAddUpdateResult containing the result of the operation.
	 * @throws Exception If any error occurs during processing.
	 */
	private WLCDeviceAddUpdateResult handleAddUpdateWlcAsPureWLCDevice(
			Map<String, String> params,
			String deviceName,
			String ipAddress,
			String snmpCredentialName,
			boolean isResponseNeeded,
			boolean autoMonitorAP,
			String finalDevName,
			String responseToServer) throws Exception {
		String response = "";
		try {
			JSONObject opmPureWlcDeviceConfigs = this.client.getWLCDevices();
			JSONObject opmConfig = opmPureWlcDeviceConfigs.optJSONObject(ipAddress);
			if(opmConfig == null) {
				opmConfig = opmPureWlcDeviceConfigs.optJSONObject(deviceName);
			}
			if(opmConfig != null) { // device exists
				response = "Device Exists. So Updating.";

				WLCLogger.log(LOG_TAG+"Pure WLC Device already exists. So updating : [" + deviceName + " - "+ ipAddress + "]");
				String opmVendor = opmConfig.getString("vendorName");
				String opmModel = opmConfig.getString("type");
				String opmDeviceName = opmConfig.getString("deviceName");
				// update vendor and model if they differ
				if(!opmVendor.equals(params.get("vendor")) || !opmModel.equals(params.get("wlcModel"))) {
					response = updateVendorAndModel(params, ipAddress, opmDeviceName, opmConfig);
					WLCLogger.log(LOG_TAG+"Pure WLC, Update Vendor and Model Response : " + response);

					JSONObject updateResponse = new JSONObject(response);
					// an error response is treated as invalid template
					if(updateResponse.has("error")) {
						String errMsg = updateResponse.getJSONObject("error").getString("message");
						WLCLogger.log(LOG_TAG + "handleAddUpdateWlcAsPureWLCDevice :, Update Vendor and Model Error for device : [" + deviceName + " | "+ ipAddress + "] is - " +errMsg);
						responseToServer = "Invalid Template";
						// send failure message if response is needed
						if(isResponseNeeded) {
							sendMessageToServer(responseToServer, deviceName);
							return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
						}
					}
				}

				// update in file
				WLCDeviceConfig wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(deviceName, ipAddress);
				params.put("deviceName", opmDeviceName);
				params.put("deviceIP", ipAddress);
				if(wlcDeviceConfig != null) {
					updateWLCDeviceConfig(params, wlcDeviceConfig,autoMonitorAP);
				} else {
					wlcDeviceConfig = addNewWLCDeviceConfig(params, autoMonitorAP);
				}

				// test snmp credential
				if(isResponseNeeded && isCredentialValid(snmpCredentialName, opmDeviceName)){
					WLCLogger.log(LOG_TAG+"Test Credential Success for pure WLC device: [" + deviceName + " - "+ ipAddress + "] with credential : " + snmpCredentialName);
				} else if (isResponseNeeded){
					WLCLogger.log(LOG_TAG+"Test Credential Failed for pure WLC device: [" + deviceName + " - "+ ipAddress +"] with credential : " + snmpCredentialName);
					responseToServer = "Invalid Credential";
					response = "Invalid Credential";
					// send failure message back to server
					sendMessageToServer(responseToServer, deviceName);
					return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
				}

				// update snmp credential
				WLCLogger.log(LOG_TAG+"Updating credential for pure WLC device : [" + deviceName + " - "+ ipAddress + "]" );
				response = updateSnmpCredtial(opmDeviceName, snmpCredentialName);
				//start DC
				WLCController.getScheduler().scheduleTask(new WLCDataCollector(wlcDeviceConfig,  false), 0, -1);
			} else { // device does not exist
				WLCLogger.log(LOG_TAG+"Adding pure WLC Device : [" + deviceName + " - "+ ipAddress + "]");

				// delete any existing device entry before adding
				this.client.deleteOpmDevice(deviceName, ipAddress);

				// Work on a copy so that removing vendor does not affect params. The local config
				// saved after the add still takes vendor and wlcModel from params, so any change
				// validateWLCModel makes to addParam does not reach it.
				Map<String, String> addParam = new HashMap<>(params);
				addParam.remove("vendor");

				WLCUtil.validateWLCModel(addParam);

				// add it
				response = addWLCDevice(addParam);

				WLCLogger.log(LOG_TAG+"Add pure WLC Device Response : " + response);
				responseToServer = parseAddWLCDeviceResponse(response);

				// send failure message to server if response is needed
				if(isResponseNeeded && !responseToServer.equals("Success")) {
					sendMessageToServer(responseToServer, deviceName);
					return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
				}

				// A non-JSON add response throws here and returns early through the catch below.
				JSONObject addDeviceResponse = new JSONObject(response);
				if (addDeviceResponse.has("device")) {
					finalDevName = addDeviceResponse.getJSONObject("device").optString("deviceName", ipAddress);
					params.put("deviceName", finalDevName);
					params.put("deviceIP", ipAddress);
				}

				// update config to file
				WLCDeviceConfig deviceConfig = addNewWLCDeviceConfig(params, autoMonitorAP);

				WLCLogger.log(LOG_TAG+"Added new pure WLC Device : " + deviceConfig);

				WLCUtil.checkSnapshotDetails(finalDevName, params.get("wlcModel"));				
				WLCController.getScheduler().scheduleTask(new WLCDataCollector(deviceConfig,  false), 0, -1); // start/schedule data collector
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in handleAddUpdateWlcAsPureWLCDevice.", e);
			// An exception here returns shouldEarlyReturn true. The caller returns the partial
			// response without sending anything to the server or refreshing the config.
			return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, true);
		}
		return new WLCDeviceAddUpdateResult(response, responseToServer, finalDevName, false);
	}

	/**
	 * Updates an existing WLC device configuration.
	 * @param params The parameters containing the updated configuration.
	 * @param wlcDeviceConfig The WLC device configuration object to be updated.
	 * @param autoMonitorAp True if APs should be auto-monitored, false otherwise.
	 */
	public void updateWLCDeviceConfig(Map<String, String> params, WLCDeviceConfig wlcDeviceConfig, boolean autoMonitorAp) {
		wlcDeviceConfig.setDeviceName(params.get("deviceName"));
		wlcDeviceConfig.setDeviceIp(params.get("deviceIP"));
		wlcDeviceConfig.setCredentialName(params.get("credentialName"));
		// Protocol is always set to 1, matching new configs.
		wlcDeviceConfig.setProtocol(1);
		wlcDeviceConfig.setVendor(params.get("vendor"));
		wlcDeviceConfig.setModel(params.get("wlcModel"));
		wlcDeviceConfig.setAutoAddNewAPs(autoMonitorAp);
		// setVendor may store null when params has no vendor.
		wlcDeviceConfig.setManaged(true); // always managed
	}

	/**
	 * Adds a new WLC device configuration.
	 * @param params The parameters containing the new device configuration.
	 * @param autoMonitorAP True if APs should be auto-monitored, false otherwise.
	 * @return The created WLCDeviceConfig object.
	 */
	public WLCDeviceConfig addNewWLCDeviceConfig(Map<String, String> params, boolean autoMonitorAP) {
		WLCDeviceConfig deviceConfig = null;
		try {
			JSONObject config = new JSONObject();
			config.put("displayName", "");
			config.put("deviceName", params.get("deviceName"));
			config.put("deviceIp", params.get("deviceIP"));
			config.put("credentialName", params.get("credentialName"));
			config.put("protocol", 1);
			config.put("vendor", params.get("vendor"));
			config.put("model", params.get("wlcModel"));
			config.put("s247id", "S247NEW");
			config.put("isManaged", true);
			config.put("auto_add_ap", autoMonitorAP);

			config.put("rogue_ssid_list", new JSONArray());
			config.put("ap_list",  new JSONArray());
			config.put("ssid_list", new JSONArray());

			// On any exception this method returns null, and callers pass that null on to the
			// client and the data collector.
			deviceConfig = new WLCDeviceConfig(config);
			WLCModuleConfig.addNewConfig(deviceConfig);
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in addNewWLCDeviceConfig.", e);
		}
		return deviceConfig;
	}

	/**
	 * Parses the response from adding a WLC device to determine the status for the server.
	 * @param response The JSON response string from the add device API call.
	 * @return A status string like "Success", "Invalid Template", or "Invalid Credential".
	 */
	public String parseAddWLCDeviceResponse(String response) {
		String responseToServer = "Success";
		try {
			JSONObject addResponse = new JSONObject(response);
			if (addResponse.has("error")) {
				JSONObject error = addResponse.getJSONObject("error");
				String errMsg = error.getString("message");
				// Error messages are matched by prefix. Any other message is sent to the server as
				// it stands.
				if (errMsg.startsWith("The given device does not match")) {
					responseToServer = "Invalid Template";
				} else if (errMsg.startsWith("The given credential(s) may be invalid")) {
					responseToServer = "Invalid Credential";
				} else {
					responseToServer = errMsg;
				}
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in parseAddWLCDeviceResponse.", e);
		}
		return responseToServer;
	}

	/**
	 * Updates the SNMP credential for a specific device in OpManager.
	 * @param opmDeviceName The display name of the device as known by OpManager.
	 * @param credentialName The name of the SNMP credential to assign.
	 * @return The response from the OpManager API.
	 */
	public String updateSnmpCredtial(String opmDeviceName, String credentialName) {
		String response = "Exception in updating SNMP credential";
		try {
			Map<String, String> config = new HashMap<>();
			// addedList is a JSON array text holding one name, for example ["wlc-1"].
			config.put("addedList", "[\"" + opmDeviceName + "\"]");
			config.put("selectedKey", credentialName);
			response = this.client.updateWLCSnmpCredentials(config);
			WLCLogger.log(LOG_TAG+"Update WLC Device SNMP Credentials Response : "+response);
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in updateSnmpCredtial.", e);
		}
		return response;
	}

	/**
	 * Adds a pure WLC device to OpManager.
	 * @param params A map of parameters for the device addition.
	 * @return The response from the OpManager API.
	 */
	public String addWLCDevice(Map<String, String> params) {
		String response = "Exception in adding WLC Device";
		try {
			response = this.client.addWLCDevice(params);
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in addWLCDevice with Response : " + response);
		}
		return response;
	}

	/**
	 * Updates the vendor and model for an existing WLC device in OpManager.
	 * @param params A map containing the new vendor and model details.
	 * @param ipAddress The IP address of the device.
	 * @param opmDeviceName The display name of the device in OpManager.
	 * @param opmConfig The current configuration of the device from OpManager.
	 * @return The response from the OpManager API.
	 */
	public String updateVendorAndModel(Map<String, String> params, String ipAddress, String opmDeviceName, JSONObject opmConfig) {
		String response = "";
		try {
			WLCLogger.log(LOG_TAG+"Updating vendor and model : [" + opmDeviceName+" - "+ipAddress+"]");
			Map<String, String> config = new HashMap<>();
			config.put("name", opmDeviceName);
			config.put("displayName", opmConfig.getString("displayName"));
			config.put("ipAddress", ipAddress);
			config.put("vendor", params.get("vendor"));
			config.put("type", params.get("wlcModel"));
			response = this.client.updateWLCDevice(config);
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in updateVendorAndModel.", e);
		}
		return response;
	}

	/**
	 * Tests if the provided SNMP credential is valid for the given device.
	 * @param snmpCredentialName The name of the SNMP credential.
	 * @param opmDeviceName The display name of the device as known by OpManager.
	 * @return True if the credential is valid, false otherwise.
	 */
	public boolean isCredentialValid(String snmpCredentialName, String opmDeviceName) {
		boolean isValid = false;
		try {
			Map<String, String> testCredentialParam = new HashMap<>();
			testCredentialParam.put("SnmpCredName", snmpCredentialName);
			testCredentialParam.put("deviceName", opmDeviceName);
			String testCredentialResponse = this.client.testWLCSnmpCredential(testCredentialParam);
			WLCLogger.log(LOG_TAG+"WLC SNMP Test Credential Result : " + testCredentialResponse);
			JSONObject testCredentialResult = new JSONObject(testCredentialResponse);
			// The result is only valid when "snmp" is the string "true". A missing key, another
			// value or any exception gives false.
			isValid = testCredentialResult.getString("snmp").equals("true");
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in isCredentialValid.", e);
		}
		return isValid;
	}

	/**
	 * Starts or stops advanced monitoring for one AP under a WLC and keeps the monitored AP config
	 * lists in step.
	 */
	public String updateAdvanceAPMonitoring(Map<String, String> params) {
		String response = "Error updating Advance AP Monitoring";
		try {
			// Advanced AP monitoring is only handled when WLCs are not monitored as network
			// devices.
			if(WLCModuleConfig.monitorWLCAsNetwork()) {
				return "WLC monitored as Network";
			}
			String wlcIP = params.get("wlc_ip");
			String apIP = params.get("ap_ip");
			// A missing action throws, which leaves the default error response. The finally block
			// still refreshes the config.
			boolean enableAdvMonitoring  = params.get("action").equals("start");

			// Check WLC Device Present or Not
			APDeviceConfig apDeviceConfig = null;
			// The WLC is looked up with its IP used as both name and IP.
			WLCDeviceConfig wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(wlcIP, wlcIP);
			if(wlcDeviceConfig == null) {
				WLCLogger.log(LOG_TAG+"WLC Device not present : " + wlcIP);
				return "WLC Device not present";
			}

			// This local client is used for the AP calls in this method.
			WLCApiClient client = new WLCApiClient("[WLCDeviceHandler_Api] : ");
			// The AP list is filtered by AP IP, and only the first match is used.
			JSONArray wlcAPList = client.getAPList(wlcDeviceConfig.getDeviceName(), null, apIP);
			JSONObject apConfig = null;
			if(!wlcAPList.isEmpty()) {
				apConfig = wlcAPList.getJSONObject(0);
			}
			if(apConfig == null) {
				WLCLogger.log(LOG_TAG+"AP Device not present : " + apIP);
				return "AP not present";
			}

			String apName = apConfig.getString("name");
			boolean isMonitoringEnabled = Boolean.parseBoolean(apConfig.getString("advancemonitoring"));
			apDeviceConfig = WLCModuleConfig.getMonitoredAPConfigFromDevName(apName);
			if(!enableAdvMonitoring) { // disable AP if enabled
				if(isMonitoringEnabled) {
					WLCLogger.log(LOG_TAG+"Disabling Advance Monitoring for AP : " + apName);
					response = client.updateAdvanceMonitoring(apName, "stop");
				} else {
					response = "No Action Needed";
					WLCLogger.log(LOG_TAG+"Advance Monitoring is already disabled for AP : " + apName);
				}

				//remove ap from config
				if(apDeviceConfig != null) {
					WLCModuleConfig.removeMonitoredAPConfig(apDeviceConfig);
					wlcDeviceConfig.removeMonitoredAPConfig(apDeviceConfig);
				}
			} else  {
				if(!isMonitoringEnabled) { // enable AP if not enabled
					WLCLogger.log(LOG_TAG+"Enabling Advance Monitoring for AP : " + apName);
					response = client.updateAdvanceMonitoring(apName, "start");
					JSONObject result = new JSONObject(response);
					if(result.has("error")) {
						WLCLogger.log(LOG_TAG+"Error in starting Advance Monitoring for AP : " + apName + " : " + response);
						// This early return still runs the config refresh in the finally block.
						return "update Advance Monitoring failed : " + result.get("error");
					}
				} else {
					response = "No Action Needed";
					WLCLogger.log(LOG_TAG+"Advance Monitoring is already enabled for AP : " + apName);
				}

				if(apDeviceConfig == null) { // add AP in config list as monitored
					JSONObject config = new JSONObject();
					config.put("opm_dev_name",  apConfig.getString("name"));
					config.put("name",  apConfig.getString("displayname"));
					config.put("ip_addr", apConfig.getString("ipaddress"));
					config.put("mac_addr",  apConfig.getString("macaddress"));
					config.put("s247id", "S247NEW");
					config.put("isManaged",  true);
					// New monitored AP configs poll every 60 s.
					config.put("poll_interval", 60);
					config.put("ssid_list",  new JSONArray());
					apDeviceConfig = new APDeviceConfig(config, wlcDeviceConfig.getDeviceName(), wlcDeviceConfig.getVendor());
					WLCModuleConfig.addMonitoredAPConfig(apDeviceConfig);
					wlcDeviceConfig.addMonitoredAPConfig(apDeviceConfig);
				}
			}

			if(enableAdvMonitoring && !WLCModuleConfig.monitorWLCAsNetwork()) { // start data collector
				WLCLogger.log(LOG_TAG+"Scheduling AP Data Collector for : " + apDeviceConfig);
				WLCController.getScheduler().scheduleTask(new APDataCollector(apDeviceConfig), 0, -1); // start DC
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in updateAdvanceAPMonitoring.", e);
		} finally {
			// This runs on every exit, including the early returns above.
			WLCConfigFetcher.updateConfig();
		}
		return response;
	}

	/**
	 * Sends a status message back to the Site24x7 server for a specific device.
	 * @param responseToServer The status message to send (e.g., "Success").
	 * @param deviceName The name of the device the status applies to.
	 * @param resolvedDeviceDetails Properties object containing resolved IP and name.
	 */
	public void sendMessageToServer(String responseToServer, String deviceName, Properties resolvedDeviceDetails) {
		try {
			JSONObject message = new JSONObject();
			message.put("status", responseToServer);
			message.put("deviceName", deviceName);
			if(resolvedDeviceDetails != null) {
				JSONObject resolvedDtls = new JSONObject();
				resolvedDtls.put("ip_address", resolvedDeviceDetails.getProperty("resolved_ip"));
				resolvedDtls.put("dev_name", resolvedDeviceDetails.getProperty("resolved_name"));
				message.put("resolved_details", resolvedDtls);
			}
			WLCController.getScheduler().scheduleTask(new NetflowMessageSender(HttpMethod.POST, "TESTWLCDEVICE", message.toString(), "WLC"), 0,0);
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in sendMessageToServer.", e);
		}
	}

	/**
	 * Sends a status message without resolved device details.
	 */
	public void sendMessageToServer(String responseToServer, String deviceName) {
		sendMessageToServer(responseToServer, deviceName, null);
	}

	/**
	 * Starts or stops advanced monitoring for the listed AP MACs, then runs data collection for
	 * their monitored configs across parallel threads. It returns the last update response, or a
	 * status text.
	 */
	public String bulkUpdateAPs(Map<String, String> params) {
		String result = "Error in Bulk Update of APs";
		try {

			//wait until WLC device configs updated
			ScheduledFuture<?> updateConfigSF = WLCConfigFetcher.updateConfig();
			Thread.sleep(60000);
			while (!(updateConfigSF == null) && !(updateConfigSF.isDone())) {
				try {
					Thread.sleep(2000);
				} catch (Exception uc){
					WLCLogger.log(LOG_TAG+"Thread sleep interrupted in bulkUpdateAPs.",uc);
				}
			}

			if(WLCModuleConfig.monitorWLCAsNetwork()) {
				return "WLC monitoring as Network.";
			}

			String wlcIP = params.get("wlc_ip");
			String wlcName = params.get("wlc_name");
			String apListStr = params.get("ap_list");
			String action = params.get("action");
			boolean enableAdvMonitoring = action.equals("start");

			if(apListStr == null || apListStr.isEmpty()) {
				WLCLogger.log(LOG_TAG+"No APs to update");
				return "No APs to update";
			}
			// Entries are split on commas without trimming and must match the AP macaddress
			// exactly.
			List<String> apList = Arrays.asList(apListStr.split(","));
			WLCDeviceConfig wlcDeviceConfig = WLCModuleConfig.getWLCDeviceConfig(wlcName, wlcIP);
			if(wlcDeviceConfig == null) {
				WLCLogger.log(LOG_TAG+"WLC Device Config not found for : " + wlcIP + " - "+ wlcName);
				return "WLC Device Config not found";
			}

            // action start or stop
			JSONArray wlcAPList = client.getAPList(wlcDeviceConfig.getDeviceName(), null, null);
			// Only APs whose current advanced monitoring state differs from the requested action
			// are selected.
			List<String> selectedAccessPoints = getSelectedAccessPointsForBulkAction(wlcAPList, apList, enableAdvMonitoring);
			if(selectedAccessPoints.isEmpty()) {
				WLCLogger.log(LOG_TAG+"All Access Points are update to date");
				result = "All Access Points are update to date";
			} else {
				// If selected access points count more than 500, then do in batches
				int batchSize = 500;
				for(int batchStart = 0; batchStart < selectedAccessPoints.size(); batchStart += batchSize) {
					int batchEnd = Math.min(batchStart + batchSize, selectedAccessPoints.size());
					List<String> batch = selectedAccessPoints.subList(batchStart, batchEnd);
					result = client.updateAdvanceMonitoring(String.join(",", batch).trim(), action);
					WLCLogger.log(LOG_TAG + "BULKUPDATEAP - start monitoring access points batch ["+ (batchStart) +"-"+ batchEnd +"] result - " + result);
				}
			}

			// apList can still be empty here. A value made only of commas, such as ",", splits to
			// an empty array.
			if (apList.isEmpty()) {
				WLCLogger.log(LOG_TAG+"No APs to schedule DC threads");
				return "No APs to schedule DC threads" ;
			}

			WLCLogger.log(LOG_TAG+"BULKUPDATEAP done. Scheduling DC threads.");

			Thread.sleep(30000);
			int apDCFileCount = NetworkObjectHolder.apDCFileSize;
			int cnt = 0;
			// get common data objects once to be used by all WLCDC threads
			Map<String, JSONObject> apCompleteDetails = (apList.size() <= 10) ?  client.getAPCompleteDetails(apList) : client.getAPCompleteDetails();
			Set<String> downWLCDevices = WLCUtil.getDownWLCDevices(LOG_TAG, "APDC");
			Map<String, String> wirelessIpNameMap = this.client.getWirelessIpNameMap();
			String wlcProperDevName = WLCUtil.getProperDeviceName(wlcDeviceConfig.getDeviceName(), wirelessIpNameMap);
			// DownAPDevices will have the removed AP device as well. So calculate separately below
			Set<String> downAPDevices = WLCUtil.getDownAPDevices(wlcProperDevName, LOG_TAG, "APDC");
			Set<String> removedAPs = WLCUtil.getRemovedAPs(LOG_TAG, "WLC", wlcProperDevName);
			// This is the intersection of down and removed APs. Those APs are taken out of
			// downAPDevices but are still passed to each collector separately.
			Set<String> removedDownAPDevices = new HashSet<>(downAPDevices);
			removedDownAPDevices.retainAll(removedAPs);
			if (!removedDownAPDevices.isEmpty()) {
				downAPDevices.removeAll(removedDownAPDevices);
				WLCLogger.apDcLog(LOG_TAG + "Removed APs excluded from down AP devices : " + removedDownAPDevices);
			}
			Map<String, Map<String, Double>> rssiRawData = WLCUtil.getRSSIDataMap(wlcProperDevName);
			String wlcVendor = wlcDeviceConfig.getVendor();
			// Operational status data is only fetched for vendors listed in
			// VENDOR_AP_OPER_STATUS_MAP. Other vendors, or a null vendor, get an empty map.
			Map<String, Map<String, Double>> apOperStatusRawData = wlcVendor != null
					&& WLanControllerConstants.VENDOR_AP_OPER_STATUS_MAP.containsKey(wlcVendor)
							? WLCUtil.getAPOperStatusDataMap(wlcProperDevName)
							: new HashMap<>();

			int configsAdded = 0;
			List<Thread> dcThreads = new ArrayList<>();

			// One id is shared by every collector thread started in this run.
			Long uniqueDCId = System.currentTimeMillis();

			WLCLogger.apDcLog(LOG_TAG+"Starting DC from bulk update.");
			while (cnt < apList.size()) {
				List<APDeviceConfig> batchConfigs = new ArrayList<>();
				int devCount = 0;
				// apDCFileSize must be at least 1, or this loop never runs and cnt never advances
				// in the outer loop. Each thread gets up to that many configs. MACs without a
				// monitored config are skipped and do not count. For example, 7 monitored APs with
				// a file size of 3 give the batch labels 0_3, 3_6 and 6_7.
				while (devCount < apDCFileCount && cnt < apList.size()) {
					String apMacAddr = apList.get(cnt);
					cnt++;
					APDeviceConfig apDeviceConfig = wlcDeviceConfig.getMonitoredAPDeviceConfigFromMacAddr(apMacAddr);
					if (apDeviceConfig != null) {
						batchConfigs.add(apDeviceConfig);
						devCount++;
					}
				}
				if (!batchConfigs.isEmpty()) {
					int batchStart = configsAdded;
					int batchEnd = configsAdded + batchConfigs.size();
					configsAdded = batchEnd;
					APDeviceDataCollector apDeviceDataCollector = new APDeviceDataCollector(batchConfigs,
							apCompleteDetails, downWLCDevices, downAPDevices, removedDownAPDevices, rssiRawData,
							apOperStatusRawData, wirelessIpNameMap, batchStart + "_" + batchEnd, uniqueDCId);
					Thread apDataCollector = new Thread(apDeviceDataCollector);
					dcThreads.add(apDataCollector);
					apDataCollector.start();
				}
			}
			// The method blocks until every collector thread has finished, so result is only
			// returned after collection.
			Thread.sleep(3000);
			for (Thread dcThread : dcThreads) {
				try {
					if(dcThread.isAlive())
						dcThread.join();
				} catch (Exception e) {
					WLCLogger.apDcLog(LOG_TAG + "Exception in bulkUpdateAPs while joining dcThread.", e);
				}
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in bulkUpdateAPs.", e);
		}
		return result;
	}

	/**
	 * Returns the names of listed APs whose advanced monitoring state must change for the
	 * requested action. On a parse error, the names gathered so far are returned.
	 */
	private static List<String> getSelectedAccessPointsForBulkAction(JSONArray wlcAPList, List<String> apList, boolean enableAdvMonitoring) {
		List<String> selectedAccessPoints = new ArrayList<>();
		try {
			for(int i = 0; i < wlcAPList.length(); i++) {
				JSONObject apConfig = wlcAPList.getJSONObject(i);
				String apMacAddr = apConfig.getString("macaddress");
				if(apList.contains(apMacAddr)) {
					String apName =  apConfig.getString("name");
					boolean isMonitoringEnabled = Boolean.parseBoolean(apConfig.getString("advancemonitoring"));
					if(enableAdvMonitoring && !isMonitoringEnabled) {
						selectedAccessPoints.add(apName);
					}else if(!enableAdvMonitoring && isMonitoringEnabled) {
						selectedAccessPoints.add(apName);
					}
				}
			}
		} catch (Exception e) {
			WLCLogger.log(LOG_TAG+"Exception in getSelectedAccessPoints.", e);
		}
		return selectedAccessPoints;
	}
}
