/*
 * Finds devices on the remote side whose names fail validation, deletes them there and schedules a
 * new sync when any were deleted; a static routine pushes category, template and credential
 * corrections for listed devices. The Runnable path starts in run, which loads the device list
 * into a field before the name check reads it. The static update builds one UPDATEDEVICECONFIG
 * message grouped under NETWORKDEVICE and AGENTLESSSERVER and sends it only when either group
 * holds an entry.
 */
package com.talrazo.probe.network.sync;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkMessageSender;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.util.WLCLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to validate the device config in site24x7 with the device config in opm. 
 * Deletes devices with invalid names from site24x7 and retriggers the device sync if any were deleted.
 */
public class ValidateDeviceConfigInOpm implements Runnable{
	private RestAPIClient restAPIClient = null;
	/**
	 * Filled by run and read by getDevicesWithInvalidDeviceNames, so the check depends on run
	 * having loaded it first.
	 */
	private JSONArray deviceList = null;

	public ValidateDeviceConfigInOpm(){
		restAPIClient = new RestAPIClient();
	}
	
	@Override
	public void run(){
		deviceList = restAPIClient.getDevicesList();
		fixDeviceNamesIfInvalid();
	}

	private void fixDeviceNamesIfInvalid(){
		// Deletion is keyed by device name only; the IP address is not sent.
		Set<String> devicesToDelete = getDevicesWithInvalidDeviceNames();
		devicesToDelete.forEach((device) -> {						// Delete this device from site24x7
			HashMap<String, String> config = new HashMap<>(); 
			config.put("deviceName", device);
			EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]:Deleting device " + device + ": " + restAPIClient.deleteDevice(config));
		});
		try {
			// An empty set means no deletions, so no follow-up sync is scheduled.
			if(!devicesToDelete.isEmpty()) { // Retrigger the device sync after 1 min
				NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSyncStarter(1), 60000L, 0L);
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]: Exception while syncing device ");
		}

	}

	/**
	 * Collects names to delete, skipping any device whose IP or name appears in the WLC set, so
	 * WLCs listed by either key are never deleted here.
	 */
	private Set<String> getDevicesWithInvalidDeviceNames() {
		Set<String> devicesToDelete = new HashSet<>();
		Set<String> pureWLCDevices = restAPIClient.getWLCAPDevices();								// Do not validate pure WLC devices
		pureWLCDevices.addAll(NetworkAsmModuleConfig.getWLCAsNetworkDevices());						// Also skip the WLCs monitored as network devices

		// A device that appears more than once in the list is queued once, because the result is a
		// set.
		deviceList.forEach(device -> {
			JSONObject deviceObj = (JSONObject) device;
			String deviceName = deviceObj.getString("deviceName");
			String ipAddress = deviceObj.getString("ipaddress");

			if (pureWLCDevices.contains(ipAddress) || pureWLCDevices.contains(deviceName)) {
				WLCLogger.log("[ValidateDeviceConfigInOpm]: Device is a pure WLC device, skipping validation for device: " + deviceName);
				return;
			}

			// The name is compared with its normalised form; any difference marks it invalid.
			String validDeviceName = NetworkAsmSyncUtil.getValidDeviceName(deviceName);
			boolean isInvalidDeviceName = !deviceName.equals(validDeviceName);
			boolean isDifferentIps = (validDeviceName.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))") || 
				validDeviceName.matches("((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))"))																&& 	
				!validDeviceName.equals(ipAddress); // Analysing for ipv4 and ipv6 address
			if(	(isInvalidDeviceName || isDifferentIps) // If the device name is invalid or is an ip different from the device's ipaddress
				&& !validDeviceName.endsWith(".0")) // Exclude the case where the device name is ending with .0
			{
				EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]: Going to delete :" + deviceName + " :: Invalid devicename: " + isInvalidDeviceName + " :: is different Ips: " + isDifferentIps);
				devicesToDelete.add(deviceName);
			}
		});

		EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]: Devices with invalid device names: " + devicesToDelete);
		return devicesToDelete;
	}

	/**
	 * Compares only category, template and credential; does not force overwrites.
	 */
	public static void updateDeviceDetailsInSite24x7(HashSet<String> devicesToBeUpdated) {
        updateDeviceDetailsInSite24x7(devicesToBeUpdated, false);
    }

    /**
     * Takes a null set to mean every device in the fetched list; forceUpdate sends all three
     * fields even when they already match.
     */
    public static void updateDeviceDetailsInSite24x7(HashSet<String> devicesToBeUpdated, boolean forceUpdate) {
        try {
            JSONObject deviceConfigToBeUpdated = new JSONObject();
            deviceConfigToBeUpdated.put("UPDATEDEVICECONFIG", new JSONObject());
            deviceConfigToBeUpdated.getJSONObject("UPDATEDEVICECONFIG").put("NETWORKDEVICE", new JSONObject());
            deviceConfigToBeUpdated.getJSONObject("UPDATEDEVICECONFIG").put("AGENTLESSSERVER", new JSONObject());

            // Fetches its own list because this method is static and cannot use the instance
            // field.
            JSONArray devicesList = new RestAPIClient().getDevicesList();
            HashMap<String, String> deviceCredentialMap = NetUtils.getAllDeviceCredentialMap();

            devicesList.forEach(device -> {
                JSONObject deviceObj = (JSONObject) device;
                String deviceName = deviceObj.getString("deviceName");
                String ipAddress = deviceObj.getString("ipaddress");

                // Looks up the local config by device name first and falls back to the IP map;
                // devices found by neither are skipped.
                NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName) != null ? 
                NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName) : NetworkAsmModuleConfig.getNetworkAsmIpConfigMap().get(ipAddress);
                if(deviceConfig != null) {
                    String categoryInServer = deviceConfig.getDeviceCategory();
                    String templateInServer = deviceConfig.getDeviceTemplateAssociated();
                    String credNameInServer = deviceConfig.getCredential();
                    deviceConfig.getDeviceIp();

                    String categoryInOpm = deviceObj.getString("category");
                    String templateInOpm = deviceObj.getString("type");

                    JSONObject config = new JSONObject(); 
                    if (devicesToBeUpdated == null || devicesToBeUpdated.contains(deviceName)) {
                        boolean toBeUpdated = false;
                        // Example: a local category of UNKNOWN and a remote category of Router
                        // copies Router into the update, because only the local one is a
                        // placeholder.
                        if((isDummyCategory(categoryInServer) && !isDummyCategory(categoryInOpm)) || forceUpdate) {
                            config.put("category", categoryInOpm);
                            toBeUpdated = true;
                        }
                        if((isDummyTemplate(templateInServer) && !isDummyTemplate(templateInOpm)) || forceUpdate) {
                            config.put("template", templateInOpm);
                            toBeUpdated = true;
                        }

						// Sends the credential when the mapped credential differs from the one
						// stored locally; with forceUpdate the value may be null when the name is
						// absent from the map.
						if((deviceCredentialMap.containsKey(deviceName) && !deviceCredentialMap.get(deviceName).equals(credNameInServer)) || forceUpdate) {
							config.put("credential", deviceCredentialMap.get(deviceName));
							toBeUpdated = true;
						}

                        if(toBeUpdated) {
							config.put("deviceName", deviceName);
							config.put("ipAddress", ipAddress);
							// The monitor type selects the group, so it must be NETWORKDEVICE or
							// AGENTLESSSERVER; any other value makes getJSONObject throw, and the
							// catch below then drops the whole update.
							deviceConfigToBeUpdated.getJSONObject("UPDATEDEVICECONFIG").getJSONObject(deviceConfig.getMonitorType()).put(deviceName, config);
							EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]: Updating device config in site24x7 for " + deviceName + ": " + config);
                        } 
                    }
                }
            });

            if(!deviceConfigToBeUpdated.getJSONObject("UPDATEDEVICECONFIG").getJSONObject("NETWORKDEVICE").isEmpty() ||
               !deviceConfigToBeUpdated.getJSONObject("UPDATEDEVICECONFIG").getJSONObject("AGENTLESSSERVER").isEmpty()) {
               // Sends the message synchronously on the current thread by calling run directly.
               new NetworkMessageSender(deviceConfigToBeUpdated.toString()).run();
            }
        } 
        catch(Exception e) {
            EUMLog.log("NETWORK", "[ValidateDeviceConfigInOpm]: Exception while updateDeviceDetailsInSite24x7 ");
            e.printStackTrace();
        }
    }

	/**
	 * Case-insensitive check for placeholder categories; only these three values can be replaced
	 * by the remote category.
	 */
	public static boolean isDummyCategory(String category) {
        return category.equalsIgnoreCase("UNKNOWN") || category.equalsIgnoreCase("Custom Device") || category.equalsIgnoreCase("Server");
    }

    /**
     * Case-insensitive check for placeholder templates; the same rule as categories applies to the
     * template field.
     */
    public static boolean isDummyTemplate(String template) {
        return template.equalsIgnoreCase("UNKNOWN") || template.equalsIgnoreCase("Custom Server") || template.equalsIgnoreCase("Custom SNMP Device");
    }
    
}
