/*
 * Reconciles storage credentials and storage devices in OPM with the config received from the
 * server. run calls syncCredentials before syncDevices, each only if its sync type is listed. All
 * changes go through one shared RestAPIClient and the StorageUtil helpers. Devices pass through
 * ordered steps, each building on the last: delete OPM devices missing from config, delete
 * clashing network devices, add, recreate or re-manage each config device, correct poll intervals
 * from a fresh listing, then add perfmons whose status is false.
 */
package com.talrazo.probe.storage.sync;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.storage.util.StorageLogger;
import com.talrazo.probe.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class StorageSyncProcessor implements Runnable {

	private final List<String> syncConfigs;
	
	private final RestAPIClient client = new RestAPIClient(35);

	/**
	 * A null list selects both sync types. Any other list, even an empty one, is kept as given and
	 * not copied. An empty list makes run do nothing, and later changes by the caller show up on
	 * the next run.
	 */
	public StorageSyncProcessor(ArrayList<String> syncConfigs) {
		if (syncConfigs == null) {
			this.syncConfigs = Arrays.asList("storage_credentials", "storage_devices");
		} else {
			this.syncConfigs = syncConfigs;
		}
	}

	/**
	 * The lock is on this instance only, so separate instances can still run at the same time.
	 */
	@Override
	public synchronized void run() { // There should not be multiple threads accessing this function at the same time
		
		// Sync storage credentials
		if (syncConfigs.contains("storage_credentials")) {
			syncCredentials();
		}
		
		// Sync storage devices (add, delete, edit)
		if (syncConfigs.contains("storage_devices")) {
			syncDevices();
		}
	}
	
	private void syncCredentials() {
		Map<String, String> existingCredentials = StorageUtil.getStorageCredentialsInOPM(); // <name, type>
		Map<String, StorageCredentialConfig> credentialsInConfig = StorageModuleConfig.getStorageCredentialsConfigMap();//<name, credential>

		Set<String> typeMisMatchDeleted = new HashSet<>();
		// Loop through the existing credentials in OPM
		
		existingCredentials.forEach((credNameInOPM, credTypeInOPM) -> {
			StorageCredentialConfig credentialInConfig = credentialsInConfig.get(credNameInOPM);
			// A credential missing from config gets an empty type, which keeps the mismatch branch
			// from firing. Such a credential is deleted only when its OPM type is StorageAPI;
			// other types are left alone.
			String credTypeInConfig = credentialInConfig != null ? credentialInConfig.getCredTypeString() : "";
			if (!credentialsInConfig.containsKey(credNameInOPM) && credTypeInOPM.equals("StorageAPI")) {
				StorageLogger.log("Deleting credential as it no longer exists in config: " + credNameInOPM);
				client.deleteCredential(Collections.singletonMap("credentialName", credNameInOPM));
			} else if (!credTypeInOPM.equals(credTypeInConfig) && !credTypeInConfig.isEmpty()) {
				// Recorded so the second loop adds this name instead of editing it, since the OPM
				// entry was just deleted. Example: OPM has A typed X and config has A typed
				// StorageAPI; A is deleted here and re-added with isUpdate false.
				typeMisMatchDeleted.add(credNameInOPM);
				StorageLogger.log("Deleting credential as its type is different in OPM and config received from Server: " + credNameInOPM);
				client.deleteCredential(Collections.singletonMap("credentialName", credNameInOPM));
			}
		});
		
		// Loop through the credentials in config
		credentialsInConfig.forEach((credName, credConfig)-> {
			boolean isUpdate = existingCredentials.containsKey(credName) && !typeMisMatchDeleted.contains(credName);
			StorageLogger.log("Going to " + (isUpdate ? "edit" : "add") + " credential: " + credName + " with type: " + credConfig.getCredTypeString() + " as per the config received from Server.");
			// On failure the opposite operation is tried once: a failed edit becomes an add, and a
			// failed add becomes an edit. The result of the retry is not checked.
			if(! client.addStorageCredential(credConfig, isUpdate)){
				StorageLogger.log("Going to retry " + (isUpdate ? "edit" : "add") + " credential: " + credName + " as the first attempt failed.");
				client.addStorageCredential(credConfig, !isUpdate);
			}
		});
	}
	
	private void syncDevices() {
		StorageLogger.log("Going to start syncing Storage Devices in OPM with the config in Server. Total devices in config : " + StorageModuleConfig.getStorageDevicesConfigMap().size());

		Map<String, String> devicesTypeMapInOPM = new HashMap<>();
		Map<String, Integer> devicesPollIntervalMap = new HashMap<>();
		Map<String, Boolean> deviceManagedStatusInOpm  =new HashMap<>();
		// This snapshot is taken before any change and is not refreshed until the poll-interval
		// step. Every has() check up to then sees devices as they were at the start.
		JSONObject existingStorageDevicesList = StorageUtil.getStorageDevicesList();
		Map<String, StorageDeviceConfig> devicesConfigInServer = StorageModuleConfig.getStorageDevicesConfigMap();//<name/ip, deviceConfig>

		existingStorageDevicesList.keys().forEachRemaining(key -> {
			String deviceName = key.toString();
			JSONObject json = existingStorageDevicesList.optJSONObject(key);
			// Entries whose value is not a JSON object get no recorded type or managed state.
			// Later lookups for them fall back to an empty type and unmanaged.
			if (json != null) {
				String type = json.optString("type");
				boolean isManaged = json.optBoolean("managed");
				devicesTypeMapInOPM.put(deviceName, type);
				deviceManagedStatusInOpm.put(deviceName, isManaged);
			}
			if (!devicesConfigInServer.containsKey(deviceName)) {
				StorageLogger.log("Going to delete Storage Device: " + deviceName + " as its not present in config received from Server.");
				StorageUtil.deleteDevice(client, deviceName);
			}
		});
		//to delete the devices that are wrongly added as network devices
		Map<String, String> networkDevicesMap = NetUtils.getDevicesMap();
		networkDevicesMap.forEach((deviceName, ipAddress) -> {
			// The config is keyed by name or IP, so a network device matching either is deleted,
			// unless a storage device of that name is already in the snapshot. The deletion comes
			// before the next pass, which adds the storage device.
			if(devicesConfigInServer.containsKey(deviceName) || devicesConfigInServer.containsKey(ipAddress)){
				if (existingStorageDevicesList.has(deviceName)) {
					StorageLogger.log("Skipping this as this is a storage device and already exists: "+ deviceName);
				} else {
					StorageLogger.log("Going to delete Network Device: " + deviceName + " as Storage Device with same name and IP is present in config received from Server.");
					StorageUtil.deleteDevice(client, deviceName);
				}
			}
		});
		
		devicesConfigInServer.forEach((deviceName, deviceConfig) -> {
			StorageLogger.log("Syncing Storage Device: " + deviceName);
			// The cases are tried in order: missing from OPM, type change, managed-state change.
			// The type check is skipped when the OPM type is unknown.
			boolean managedStatusInOPM = deviceManagedStatusInOpm.getOrDefault(deviceName, false);
			boolean managedStatusInConfig = deviceConfig.isActive();
			String deviceTypeInOPM = devicesTypeMapInOPM.getOrDefault(deviceName, "");
			String deviceTypeFromConfig = deviceConfig.getType();
			if (!existingStorageDevicesList.has(deviceName)) {
				StorageLogger.log("Going to add Storage Device: " + deviceName + " as its not present in OPM.");
				client.addStorageDevice(deviceConfig);
			} else if (!deviceTypeInOPM.isEmpty() && !deviceTypeInOPM.equals(deviceTypeFromConfig)) {
				StorageLogger.log("Going to delete and add Storage Device: " + deviceName + " as its type is different in OPM and config received from Server.");
				// Deleting and then adding recreates the device under its new type, with a fixed
				// five-second pause in between. An interrupt during the pause is rethrown
				// unchecked, which ends syncDevices for this run.
				StorageUtil.deleteDevice(client, deviceName);
				try {
					StorageLogger.log("Waiting for " + 5 + " seconds before adding the device again to");
					Thread.sleep(TimeUnit.SECONDS.toMillis(5L));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				client.addStorageDevice(deviceConfig);
			}else if (managedStatusInOPM != managedStatusInConfig) {
				StorageLogger.log("Going to change managed status of Storage Device: " + deviceName + " to " + managedStatusInConfig + " as per the config received from Server.");
				StorageUtil.manageDevice(deviceName, managedStatusInConfig, client);
			} else {
				StorageLogger.log("Storage Device: " + deviceName + " is already in sync with the config received from Server. No action needed.");
			}
		});

		// The devices are listed again so that devices added or recreated above are included in
		// the interval check.
		JSONObject allStorageDevices = StorageUtil.getStorageDevicesList();
		allStorageDevices.keys().forEachRemaining(deviceName -> {
			JSONObject json = allStorageDevices.getJSONObject(deviceName);
			int pollInterval = json.optInt("pollinterval", 1800);
			devicesPollIntervalMap.put(deviceName.toString(), pollInterval);
		});
		devicesConfigInServer.forEach((deviceName, deviceConfig) -> {
			// Config intervals are in minutes and OPM intervals in seconds. Example: 5 minutes
			// gives 300. If OPM reports 1800, the device is edited with Monitoring set to 5. A
			// device missing from the listing defaults to 300 and is left alone.
			if ((deviceConfig.getPollInterval() * 60) != devicesPollIntervalMap.getOrDefault(deviceName, 300)) {
				Map<String, String> configParams = new HashMap<>();
				configParams.put("name", deviceConfig.getDeviceName());
				configParams.put("displayName", deviceConfig.getDeviceName());
				configParams.put("Monitoring", String.valueOf(deviceConfig.getPollInterval()));
				client.editDeviceDetails(configParams);
			}
		});
		//handle the perfmons
		devicesConfigInServer.forEach((deviceName, deviceConfig) -> {
			// Only active devices are checked. Monitors whose status is false are sent in one
			// comma-joined call; for example, {a=true, b=false, c=false} sends "b,c".
			if (deviceConfig.isActive()) {
				String deviceType = deviceConfig.getType();
				Map<String, Boolean> existingMonitors = StorageUtil.getStoragePerfmonIdAndStatus(client, deviceName, deviceType);
				List<String> monitorsToBeAdded = existingMonitors.entrySet().stream().filter(entry -> !entry.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
				if (!monitorsToBeAdded.isEmpty()) {
					StorageLogger.log("Going to add following perfmons to the device: " + deviceName + " as per the config received from Server. Monitors to be added: " + monitorsToBeAdded);
					StorageUtil.addStoragePerfMons(client, deviceName, String.join(",", monitorsToBeAdded));
				}
			}
		});
	}
}
