/*
 * Reconciles a locally held network configuration, read through NetworkAsmModuleConfig and called
 * "server" in the code, with the live state fetched through RestAPIClient and NetworkAsmSyncUtil,
 * called "OPM" in the code. It adds, edits, suspends, activates or deletes remote items to match,
 * covering categories, credentials, templates, devices, interfaces, performance counters,
 * services, IPSLA monitors and layer-2 maps. run() is the entry point and calls the steps in a
 * fixed order, so names that devices refer to, such as credentials and templates, exist before
 * devices are compared. syncDevices and prepareExistingDevicesToSync fill shared instance lists of
 * pending requests, which NetworkAsmParallelSyncOperations then sends in bulk. The constructors
 * choose whether deletion is allowed, the sync type, migration mode, and an optional JSON filter
 * that limits which names are synced.
 */
package com.talrazo.probe.network.sync;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ipsla.util.IpslaMonitorUtil;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmDeviceTemplatesConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.config.NetworkAsmIpslaConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkAsmPerfCounterConfig;
import com.talrazo.probe.network.config.NetworkAsmServicesConfig;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.datacollection.Layer2MapUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkDiscoveryManager;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.discovery.DiscoveryManager;
import com.talrazo.probe.network.hardware.HardwarePerformanceConstants;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.stack.SwitchStackConstants;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.DeviceInventoryDataCollector;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.tunnel.TunnelPerformanceConstants;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerConstants;
import com.talrazo.probe.server.util.ServerUtil;
import com.talrazo.probe.storage.sync.StorageModuleConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One reconciliation pass per run() call; the instance fields below carry data from one phase of
 * that pass to a later phase.
 */
public class NetworkAsmSyncProcessor implements Runnable {
	/**
	 * Gates removal of remote devices in syncDevices; only the no-argument constructor, the
	 * migration constructor (through this()) and the setter turn it on.
	 */
	private boolean isDeviceDeletionAllowed = false;
	/**
	 * When non-null, the key sets of its object-valued entries "devices", "categories",
	 * "credentials" and "templates" restrict which names are synced; see fetchObjectsToSync.
	 */
	private JSONObject configJson;
	/**
	 * 0 enables the edit, rediscovery, interface, perf counter and cache-reset phase at the end of
	 * syncDevices; 4 makes syncPollFrequency also send device edits.
	 */
	private int syncType = 0;
	/**
	 * The migration constructor replaces this client with one built from 5 and rebuilds syncUtil
	 * around it, so syncUtil and apiClient always talk through the same client.
	 */
	private RestAPIClient apiClient = new RestAPIClient(29);
	NetworkAsmSyncUtil syncUtil = new NetworkAsmSyncUtil(apiClient);
	/**
	 * Request maps queued by prepareExistingDevicesToSync during the device loop and sent later by
	 * NetworkAsmParallelSyncOperations in syncDevices.
	 */
	List<Map<String, String>> snmpCredentialsToAssociate = new ArrayList<Map<String, String>>();
	List<Map<String, String>> wmiCredentialsToAssociate = new ArrayList<Map<String, String>>();
	/**
	 * Filled by prepareExistingDevicesToSync and checkAndEditDeviceConfiguration; sent by
	 * editDevices in syncDevices when syncType is 0, or in syncPollFrequency when syncType is 4.
	 */
	List<Map<String, String>> deviceDetailsToEdit = new ArrayList<Map<String, String>>();
	/**
	 * Device name to the template the server expects; turned into one bulk association request per
	 * template by getDevicesListToAssociateTemplate.
	 */
	Map<String, String> deviceNameVsTemplateToAssociateMap = new HashMap<String, String>();
	/**
	 * Stays null until syncDevices loads it in the syncType 0 branch; syncPerfCounters
	 * dereferences both maps, so it must only run after that load.
	 */
	Map<String, JSONObject> allPerfCountersInOPM = null;
	Map<String, JSONObject> perfCounterPollingDetailsMap = null;
	Map<String, JSONArray> processesToSync = new HashMap<String, JSONArray>();
	/**
	 * Devices whose sysOid is "-" or empty, collected in syncDevices and handed to the inventory
	 * collector at the end of run().
	 */
	ArrayList<NetworkAsmDeviceConfig> devicesToUpdateSysOid = new ArrayList<>();
	
	private final int maxThreadsCount = 5;
	private boolean isMigration = false;

	/**
	 * Field initializers run at construction, so these two flags reflect discovery state when the
	 * instance was created, not when run() starts.
	 */
	private boolean isDiscoveryInProgress = DiscoveryManager.isDiscoveryInProgress();
	private boolean isWithinDiscoveryBufferTime = isDiscoveryRecentlyCompleted();
	private String logConstant = "NETWORK_SYNC";
	/**
	 * A stored completion time of 0 means no discovery has completed, which counts as not recent.
	 */
	private boolean isDiscoveryRecentlyCompleted(){
		long lastCompletedTime = DiscoveryManager.getLastDiscoveryCompletedTime();
		if(lastCompletedTime == 0L ){
			return false;
		}
		// Integer division truncates to whole minutes: 14 min 59 s gives 14 and returns true, 15
		// min 0 s gives 15 and returns false.
		long elapsedMinutes = (System.currentTimeMillis() - lastCompletedTime)/(60 * 1000L);
		return (elapsedMinutes < 15L);
	}
	protected void setDeviceDeletionAllowed(boolean deviceDeletionAllowed){
		isDeviceDeletionAllowed = deviceDeletionAllowed;
	}
	/**
	 * Full sync with deletion allowed and no name filter.
	 */
	public NetworkAsmSyncProcessor() {
		this.isDeviceDeletionAllowed = true;
		this.configJson = null;
	}

	/**
	 * Deletion stays disabled; the caller picks the phase set through syncType.
	 */
	public NetworkAsmSyncProcessor(int syncType){
		this.syncType = syncType;
	}

	/**
	 * Calls this() first, so deletion is allowed; with true it also swaps the client, the util and
	 * the log tag, and with false it behaves like the no-argument constructor.
	 */
	public NetworkAsmSyncProcessor(boolean isMigration) {
		this();
		if (isMigration) {
			this.isMigration = true;
			this.apiClient = new RestAPIClient(5);
			this.syncUtil = new NetworkAsmSyncUtil(apiClient, true);
			this.logConstant = "NETWORK_MIGRATION";
		}
	}

	/**
	 * Filtered sync: deletion stays disabled and syncType stays 0, so only names present in the
	 * JSON are synced.
	 */
	public NetworkAsmSyncProcessor(JSONObject json) {
		this.configJson = json;
	}

	/**
	 * Returns true only when the first row of the classname query for this name equals
	 * "WLCObject"; an empty result, a missing column or a failed request is caught, logged, and
	 * yields false.
	 */
	public boolean isOPMWLC(String deviceName) {
		boolean isWLC = false;
		try {
			// Single quotes are doubled to keep the name inside the SQL string literal, for
			// example core'sw becomes 'core''sw'.
			String query = "select classname from managedobject where name = '" + String.valueOf(deviceName).replace("'", "''") + "'";
			String response = apiClient.submitQuery(query);
			
			EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]: Pure WLC query result for "+deviceName+": " + response);
			JSONArray result = RestAPIClient.parseQueryResult(response);
			// Throws when the query returns no rows; the catch below turns that into false.
			JSONObject deviceDetails = result.getJSONObject(0);
			String className = deviceDetails.getString("classname");
			if (className.equals("WLCObject")) {
				isWLC = true;
			}
		} catch (Exception e) {
			EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]: Exception occured while checking if device is WLC - "
					+ deviceName + ": " + e.getMessage());
			e.printStackTrace();
		}
		return isWLC;
	}
	
	/**
	 * Compares every server device with the remote device list, deletes remote-only devices when
	 * allowed, then activates, suspends, adds, edits and associates credentials and templates, and
	 * for syncType 0 also syncs interfaces and perf counters.
	 */
	protected void syncDevices() {
		Map<String, String> deviceNameCredentialMap = NetUtils.loadDeviceCredentialMap(null, false, isMigration);
		Map<String, String> deviceNameWmiCredentialMap = NetUtils.loadDeviceCredentialMap(null, true,isMigration);
		EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]:device cred map: " + deviceNameCredentialMap.toString()
				+ " wmp map: " + deviceNameWmiCredentialMap.toString());
		Map<String, JSONObject> devicesListMapInOPM = syncUtil.getDevicesListMap();
		// These names are never deleted below; the remote list of WLC access points is merged with
		// the WLC devices the module config reports as network devices.
		Set<String> wlcApDevices = syncUtil.getWLCAPDevices();
		wlcApDevices.addAll(NetworkAsmModuleConfig.getWLCAsNetworkDevices());
		Map<String, NetworkAsmDeviceConfig> devicesInServer = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap();
		// Rekeys the server configs by names resolved against the remote IP-to-name map, so a
		// device stored under its IP can match a remote entry stored under its host name.
		Map<String, NetworkAsmDeviceConfig> devicesInServerWithProperDeviceNames = getProperDeviceNames(devicesInServer, devicesListMapInOPM);
		Map<String, NetworkAsmDeviceConfig> deviceIpsInServer = NetworkAsmModuleConfig.getNetworkAsmIpConfigMap();
		// Deletion runs only when allowed by the constructor or setter and after the module config
		// reports its device configuration as synced.
		if (isDeviceDeletionAllowed && NetworkAsmModuleConfig.isDevicesConfigurationSynced()) {
			devicesListMapInOPM.forEach((device, deviceJson) -> {
				String ipAddressInOPM = deviceJson.optString("ipaddress");
				// Skip if pure WLC
				if (wlcApDevices.contains(device)) {
					EUMLog.log(logConstant,
							"[NetworkAsmSyncProcessor]: Skipping the following device as it's pure WLC - "
									+ device);
					return;
				}
				// No remote device is deleted while discovery is running or within 15 minutes
				// after it finished, since newly discovered devices may not yet be in the server
				// config.
				if(!isDiscoveryInProgress && !isWithinDiscoveryBufferTime){
					// A remote device is kept when its name or IP appears as a key in the server
					// name map, the server IP map, the resolved-name map, or, when a storage
					// config exists, the storage device map.
					if (!(devicesInServer.containsKey(device) || deviceIpsInServer.containsKey(ipAddressInOPM) || deviceIpsInServer.containsKey(device)
							|| devicesInServer.containsKey(ipAddressInOPM) || devicesInServerWithProperDeviceNames.containsKey(device) 
							// Ignore if the device exists in server storage module config
							|| (StorageModuleConfig.getConfigJson() != null && (StorageModuleConfig.getStorageDevicesConfigMap().containsKey(device) || StorageModuleConfig.getStorageDevicesConfigMap().containsKey(ipAddressInOPM)))
							)) {
								// Even when unknown to the server, a device is kept while either
								// its name or its IP is listed as in discovery.
								if (!( 
									NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(device) || 
									NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(ipAddressInOPM)
									) 
								) {
								Map<String, String> deleteDeviceConfig = new HashMap<String, String>();
								deleteDeviceConfig.put("deviceName", device);
								EUMLog.log(logConstant,
										"[NetworkAsmSyncProcessor]:Deleting the following device as its not present in server: "
												+ device);
								apiClient.deleteDevice(deleteDeviceConfig);
							} else {
								EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:Skipping the following device despite its not present in server bcoz its in discovery - "+
								"NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap: " 
								+ device  + ", devicesInDiscovery"  + NetworkDiscoveryManager.devicesInDiscovery);
							}
					}
				}
			});
		}
		// Falls back to every server device name when no filter was given.
		Set<String> devicesToSync = fetchObjectsToSync("devices");
		Map<String, NetworkAsmDeviceConfig> devicesToAdd = new HashMap<String, NetworkAsmDeviceConfig>();
		List<String> devicesToSuspend = new ArrayList<String>();
		List<String> devicesToActivate = new ArrayList<String>();
		// Both maps are fetched once and reused for every existing device passed to
		// prepareExistingDevicesToSync.
		Map<String, Long> deviceNameStatusPollingIntervalMap = syncUtil.fetchDeviceNameStatusPollingIntervalMap();
		Map<String, JSONObject> deviceNamePollingProtocolMap = syncUtil.fetchDeviceNamePollingProtocolMap();
		devicesInServerWithProperDeviceNames.forEach((deviceName, deviceConfig) -> {
			
			// If the device name is an IP other than the device IP, use the device IP as device name.
			String validDeviceName = NetworkAsmSyncUtil.getValidDeviceName(deviceName);
			
			// The patterns accept a dotted IPv4 address with each octet 0 to 255, or a fully
			// written lowercase IPv6 address of eight groups; shortened "::" forms and uppercase
			// hex do not match.
			if(validDeviceName.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))")
					|| validDeviceName.matches("((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))")) {
				if(!validDeviceName.equals(deviceConfig.getDeviceIp())) {
					validDeviceName = deviceConfig.getDeviceIp();
					deviceConfig.updateDeviceName(validDeviceName);
				}
			}
			// Managed devices present remotely are activated if suspended and compared field by
			// field; managed devices missing remotely are queued for adding; unmanaged ones
			// present remotely are suspended.
			if (deviceConfig.isManaged()) {
				if (devicesListMapInOPM.containsKey(validDeviceName)) {
					if (syncUtil.isDeviceSuspendedInOPM(devicesListMapInOPM.get(validDeviceName))) {
						devicesToActivate.add(validDeviceName);
					}
					prepareExistingDevicesToSync(deviceConfig, devicesListMapInOPM.get(validDeviceName), deviceNameCredentialMap, deviceNameWmiCredentialMap, deviceNamePollingProtocolMap, deviceNameStatusPollingIntervalMap);
				} else {
					devicesToAdd.put(validDeviceName, deviceConfig);
				}
			} else if (!deviceConfig.isManaged() && devicesListMapInOPM.containsKey(deviceName)) {
				devicesToSuspend.add(deviceName);
			}
		});
		// Each bulk call is skipped when its list is empty.
		if (!devicesToActivate.isEmpty()) {
			syncUtil.manageDevices(devicesToActivate, true);
		}
		if (!devicesToSuspend.isEmpty()) {
			syncUtil.manageDevices(devicesToSuspend, false);
		}

		// Built only after the device loop, because prepareExistingDevicesToSync fills
		// deviceNameVsTemplateToAssociateMap during that loop.
		ConcurrentLinkedQueue<Map<String, String>> templatesQueue = getDevicesListToAssociateTemplate();
		NetworkAsmParallelSyncOperations parallelSyncOperations = new NetworkAsmParallelSyncOperations(apiClient, isMigration);
		// New devices are added before their polling settings are checked, so
		// checkAndEditDeviceConfiguration fetches fresh remote polling data that includes them.
		parallelSyncOperations.addDevices(devicesToAdd);
		checkAndEditDeviceConfiguration(devicesToAdd);
		parallelSyncOperations.associateSnmpCredentials(snmpCredentialsToAssociate);
		parallelSyncOperations.associateWmiCredentials(wmiCredentialsToAssociate);
		parallelSyncOperations.associateDeviceTemplates(templatesQueue);

		// Only the default sync type runs device edits, interface rediscovery, interface and perf
		// counter sync, and cache resets.
		if (0 == syncType) {
			parallelSyncOperations.editDevices(deviceDetailsToEdit);
			// Entries whose device name matches a just-added device are left out, so newly added
			// devices are not sent for interface rediscovery in the same pass.
			Set<String> newlyAddedDevices = devicesToAdd.keySet();
			Map<String, NetworkAsmDeviceConfig> filteredMap = devicesInServer.entrySet().stream()
			.filter(entry -> !newlyAddedDevices.contains(entry.getValue().getDeviceName()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

			List<String> devicesToRediscoverInterfaces = fetchDevicesToRediscoverInterfaces(filteredMap, devicesToSync);
			parallelSyncOperations.rediscoverInterfacesForDevices(devicesToRediscoverInterfaces);

			// Both maps must be loaded here, before the loop, because syncPerfCounters reads them
			// for every device.
			perfCounterPollingDetailsMap = syncUtil.getPerfCounterPollingDetailsMap();
			allPerfCountersInOPM = syncUtil.getAllPerfCountersInOPM();
			// Sync interfaces and perf counters of each managed device to sync
			devicesInServer.forEach((deviceName, deviceConfig) -> {
				if (deviceConfig.isManaged() && devicesToSync.contains(deviceName)) {
					try {
						syncInterfaces(deviceConfig);
					} catch (Exception e) {
						EUMLog.log(logConstant,
								"[NetworkAsmSyncProcessor]:Interfaces sync exception: " + deviceName);
						e.printStackTrace();
					}
					try {
						syncPerfCounters(deviceConfig);
					} catch (Exception e) {
						EUMLog.log(logConstant,
								"[NetworkAsmSyncProcessor]:Perfcounters sync exception: " + deviceName);
						e.printStackTrace();
					}
				}

				// Collected whatever the device's managed state or filter membership, for the
				// sysOid update at the end of run().
				if (deviceConfig.getDeviceJson().get("sysOid").equals("-")
						|| deviceConfig.getDeviceJson().get("sysOid").equals("")) {
					devicesToUpdateSysOid.add(deviceConfig);
				}
			});
			
			// remove monitors validation caches ...
			devicesToSync.forEach( deviceName -> {
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap()
					.get(deviceName);

				if (deviceConfig.isManaged()) {
					SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
					WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
					com.talrazo.probe.server.util.ServerUtil.serverPerfMonsValidation.remove( deviceName );
				}
			});
		}


	}

	/**
	 * For each newly added device, queues an edit when its status poll protocol or port differs
	 * remotely or its poll frequency differs from the remote value.
	 */
	private void checkAndEditDeviceConfiguration(Map<String, NetworkAsmDeviceConfig> devicesToAdd) {
		if (!devicesToAdd.isEmpty()) {
			Map<String, Long> deviceNameStatusPollingIntervalMap = syncUtil.fetchDeviceNameStatusPollingIntervalMap();
			Map<String, JSONObject> deviceNamePollingProtocolMapAll = syncUtil.fetchDeviceNamePollingProtocolMap();
			devicesToAdd.forEach((deviceName, deviceConfigInServer) -> {
				// When global status polling is enabled, its interval overrides the device's own
				// frequency.
				Long sPollFrequency = NetworkObjectHolder.statusPollEnabled ? (long) NetworkObjectHolder.statusPollInterval : deviceConfigInServer.getPollFrequency();
				// A device missing from the remote interval map is compared against 5; example:
				// global polling off, device frequency 10, no remote entry, so 10 differs from 5
				// and an edit with Monitoring "10" is queued.
				if (isStatusPollProtocolIncorrect(deviceConfigInServer, deviceNamePollingProtocolMapAll) || !sPollFrequency.equals(deviceNameStatusPollingIntervalMap.getOrDefault(deviceName, 5L))) {
					HashMap<String, String> deviceConfig = new HashMap<String, String>();
					deviceConfig.put("name", deviceConfigInServer.getDeviceName());
					deviceConfig.put("pollUsing", deviceConfigInServer.getStatusPollProtocol());
					// The TCP port is only sent when the protocol is exactly "TCP".
					if(deviceConfigInServer.getStatusPollProtocol().equals("TCP")) {
						deviceConfig.put("TcpPortNumber", String.valueOf(deviceConfigInServer.getTcpPort()));
					}
					deviceConfig.put("Monitoring", String.valueOf(sPollFrequency));
					deviceDetailsToEdit.add(deviceConfig);
				}
			});
		}
		
	}
	/**
	 * Adds each filtered server category missing remotely under its parent; existing remote
	 * categories are never edited or removed here.
	 */
	private void syncCategories() {
		Set<String> categoriesToSync = fetchObjectsToSync("categories");
		Map<String, String> categoriesInOPM = NetUtils.getCustomCategoryToParentCategoryMap(isMigration);
		Map<String, String> categoriesInServer = NetworkAsmModuleConfig.getCustomCategoryMap();
		EUMLog.log(logConstant,
				"[NetworkAsmSyncProcessor] Categories in OPM: " + categoriesInOPM.toString() + " In server: "
						+ categoriesInServer.toString());
		categoriesInServer.forEach((customCategory, parentCategory) -> {
			if (categoriesToSync.contains(customCategory)) {
				if (!categoriesInOPM.containsKey(customCategory)) {
					apiClient.addNewCategory(customCategory, parentCategory);
				}
			}
		});
	}
	
	/**
	 * Converts each server credential JSON to a flat string map with Jackson and sends it to the
	 * add call chosen by its credentialType, for names inside the filter.
	 */
	public void syncCredentials() {
		Set<String> credentialsToSync = fetchObjectsToSync("credentials");
		Map<String,String> credentialsInOPM = apiClient.listAllCrentialsShort();
		Map<String, JSONObject> credentialsInServer = NetworkAsmModuleConfig.getCredentialsMap();
		EUMLog.log(logConstant,
				"[NetworkAsmSyncProcessor] syncCredentials in opm: " + credentialsInOPM.toString() + " in server"
						+ credentialsInServer.toString());
		Map<String, String> resultMap = new HashMap<>();
		credentialsInServer.forEach((credentialName, credJson) -> {
			try {
				Map<String, String> configMap = new ObjectMapper().readValue(credJson.toString(),
						new TypeReference<Map<String, String>>() {
						});
				// "update" tells the add call whether a remote credential with this name already
				// exists, "true" or "false".
				configMap.put("update", String.valueOf(credentialsInOPM.containsKey(credentialName)));
				if (credentialsToSync.contains(credentialName)) {
					EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] Adding :"+credentialName);
					// credentialType is removed so it is not sent with the other fields; type 1
					// goes to the SNMP v1 call, 2 to SNMP v3, 5 to Windows on Windows hosts only,
					// 3 or 4 to Linux, and any other type is ignored.
					int credentialType = Integer.parseInt(configMap.remove("credentialType"));
					if (1 == credentialType) {
						String result = apiClient.addSNMPV1Credential(configMap);
						resultMap.put(credentialName, result);
					} else if (2 == credentialType) {
						String result = apiClient.addSNMPV3Credential(configMap);
						resultMap.put(credentialName, result);
					} else if (5 == credentialType && !Util.isWindows()) {
						EUMLog.log(logConstant,
								"[NetworkAsmSyncProcessor]: WMI Credential received for non-windows poller. So skipping it");							
					} else if (5 == credentialType) {
						resultMap.put(credentialName, apiClient.addWindowsCredential(configMap));
					} else if (3 == credentialType || 4 == credentialType) {
						resultMap.put(credentialName, apiClient.addLinuxCredential(configMap));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		EUMLog.log(logConstant, "[NetworkAsmSyncProcessor] syncCredentials result: " + resultMap);
	}

	/**
	 * Makes sure the two default templates exist, fixes sysOid mappings, then edits each server
	 * template that exists remotely and adds the rest, and finally updates poll intervals of all
	 * perf counters.
	 */
	public void syncTemplates() {
		DeviceTemplatesUtil.checkAndAddDefualtTemplate("Custom SNMP Device", isMigration);
		DeviceTemplatesUtil.checkAndAddDefualtTemplate("Custom Server", isMigration);
		Set<String> templatesToSync = fetchObjectsToSync("templates");
		Map<String, String> templateNameVsTypeIdMapInOPM = syncUtil.getTemplateVsTypeIdMap();
		Map<String, String> sysoidTemplateMapInOPM = syncUtil.getSysOidTemplateMap();
		Map<String, NetworkAsmDeviceTemplatesConfig> templatesInServer = NetworkAsmModuleConfig
				.getNetworkAsmTemplatesMap();
		// Only filtered templates contribute sysOids, but the loop below edits or adds every
		// server template whatever the filter.
		Map<String, String> sysoidTemplateMapInServer = parseSysOidTemplateMapFromServer(templatesToSync);
		// Runs before template edits, so sysOids that the remote side maps to another template are
		// moved off that template first.
		editSysOidDetailsInOPM(sysoidTemplateMapInServer, sysoidTemplateMapInOPM);
		templatesInServer.forEach((templateName, templateConfig) -> {
			if (templateNameVsTypeIdMapInOPM.containsKey(templateName)) {
				editDeviceTemplate(templateConfig, templateNameVsTypeIdMapInOPM.get(templateName));
			} else {
				addDeviceTemplate(templateConfig);
			}
		});
		syncUtil.updatePollIntervalForAllPerfCounters();
	}

	/**
	 * Sends one request that sets, for every interface the remote side knows, its managed,
	 * polling, counter type and speed values from the server config.
	 */
	public void syncInterfaces(NetworkAsmDeviceConfig deviceConfig) throws Exception {
		// Uptime monitors get all interfaces unmanaged and nothing else.
		if (deviceConfig.isUptimeMonitor()) {
			EUMLog.log("Skipping syncInterfaces for device: " + deviceConfig.getDeviceName()
					+ " as the it is a uptime monitor.");
					syncUtil.manageAllInterfaces(apiClient, deviceConfig, false);
			return;
		}
		Map<Integer, JSONObject> interfacesMapInOPM = syncUtil.getInterfacesConfigMap(deviceConfig.getDeviceName());
		Map<Integer, NetworkAsmInterfaceConfig> interfacesInServer = deviceConfig.getInterfacesMap();
		JSONArray intfObj = new JSONArray();
		// Only remote interfaces are sent; interfaces the server lists but the remote side lacks
		// are handled by rediscovery in syncDevices.
		interfacesMapInOPM.forEach((ifIndex, ifConfigOPM) -> {
			NetworkAsmInterfaceConfig ifConfigInServer = interfacesInServer.get(ifIndex);
			// Identifier and state keys are removed, and statuspoll and counter are renamed, so
			// each entry holds just the fields of the configuration request; org.json's put drops
			// the key when the removed value was null.
			ifConfigOPM.remove("ifIndex");
			ifConfigOPM.remove("ifDescr");
			ifConfigOPM.remove("moID");
			ifConfigOPM.remove("managed");
			ifConfigOPM.put("pollEnabled", ifConfigOPM.remove("statuspoll"));
			ifConfigOPM.put("counterType", ifConfigOPM.remove("counter"));
			boolean managedStatusInServer = (ifConfigInServer != null && ifConfigInServer.isManaged());
			// An interface is managed when the server marks it so, or when the server has no
			// interfaces at all; example: empty server map keeps every remote interface managed,
			// while a server map without index 3 makes index 3 unmanaged.
			ifConfigOPM.put("isManaged", managedStatusInServer || interfacesInServer.isEmpty());
			// Interfaces unknown to the server keep their remote counter type and speeds.
			if (ifConfigInServer == null) {
				intfObj.put(ifConfigOPM);
				return;
			}
			if (!ifConfigOPM.getString("name").equals(ifConfigInServer.getIntfNameInOpm())) {
				EUMLog.log(logConstant,
						"[NetworkAsmSyncProcessor]:Name in OPM is not equal to name in server ?? | opmConfig: "
								+ ifConfigOPM + " | ifConfigServer name: "
								+ ifConfigInServer.getIntfNameInOpm());
			}
			// A positive server counter type overrides the remote value: 64 becomes "true", 32
			// becomes "false", and 0 keeps the remote value.
			if (ifConfigInServer.getCounterType() > 0) {
				ifConfigOPM.put("counterType",
						String.valueOf(ifConfigInServer.getCounterType() == 64));
			}
			// Speeds are only overridden when the server value is positive.
			if (ifConfigInServer.getInTrafficSpeedInBits() > 0L) {
				ifConfigOPM.put("inSpeed", ifConfigInServer.getInTrafficSpeedInBits());
			}
			if (ifConfigInServer.getOutTrafficSpeedInBits() > 0L) {
				ifConfigOPM.put("outSpeed", ifConfigInServer.getOutTrafficSpeedInBits());
			}
			intfObj.put(ifConfigOPM);
		});
		Map<String, String> configMap = new HashMap<>();
		configMap.put("deviceName", deviceConfig.getDeviceName());
		configMap.put("intfObj", intfObj.toString());
		String result = apiClient.directQueryToOPM("/api/json/device/configureInterfacePorts", configMap,
				"POST");
		EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]:DEBUG device: " + deviceConfig.getDeviceName()
				+ " | configMap for interface Update: " + NetworkConstants.sanitizeDO(configMap));
		EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]:Interface Updated for device: " + deviceConfig.getDeviceName()
				+ " | Result: " + result);
	}

	/**
	 * Adds managed server counters missing from the device, removes device counters the server
	 * lacks or marks unmanaged, then syncs services for non-network devices.
	 */
	private void syncPerfCounters(NetworkAsmDeviceConfig deviceConfig) throws Exception {
		if (deviceConfig.isUptimeMonitor()) {
			EUMLog.log("Skipping syncPerfCounters for device: " + deviceConfig.getDeviceName()
					+ " as the it is a uptime monitor.");
			return;
		}
		Map<String, NetworkAsmPerfCounterConfig> perfCountersInServer = deviceConfig.getPerfCountersMap();
		// One fetch of the device's monitors serves both the perf counter comparison and the
		// service comparison below.
		JSONObject perfMonsJson = new JSONObject(apiClient.getDeviceAssociatedMonitors(deviceConfig.getDeviceName()));
		Map<String, JSONObject> perfCountersOfDevice = syncUtil.getAssociatedPerfMonsOfDevice(perfMonsJson,
				"performanceMonitors");
		List<String> perfCountersMissingInOPM = new ArrayList<>();
		List<String> graphIdsToAdd = new ArrayList<>();
		List<String> graphPollIdsToRemove = new ArrayList<>();
		perfCountersInServer.forEach((graphName, perfCounterConfig) -> {
			// Counters the remote side does not define at all cannot be attached, so they are only
			// logged.
			if (!allPerfCountersInOPM.containsKey(graphName)) {
				perfCountersMissingInOPM.add(graphName);
			} else if (!perfCountersOfDevice.containsKey(graphName) && perfCounterConfig.isManaged()) {
				String graphId = allPerfCountersInOPM.get(graphName).getString("graphid");
				graphIdsToAdd.add(graphId);
			}
		});
		List<String> missingGraphNames = new ArrayList<String>();
		perfCountersOfDevice.keySet().forEach(graphName -> {
			NetworkAsmPerfCounterConfig perfCounterConfig = perfCountersInServer.get(graphName);
			// A counter is removed by its poll id only when polling details exist and it is not in
			// the server, WMI, stack, router, tunnel or hardware families; otherwise it is just
			// logged as missing.
			if (perfCounterConfig == null || !perfCounterConfig.isManaged()) {
				if (perfCounterPollingDetailsMap.containsKey(graphName) && 
				!ServerConstants.serverPerfMons.contains(graphName) && !ServerConstants.wmiPerfMons.contains(graphName)
				&& !SwitchStackConstants.stackPdNames.contains(graphName) && !RouterPerformanceConstants.routerPdNames.contains(graphName)
				&& !TunnelPerformanceConstants.tunnelPdNames.contains(graphName) &&
				 !HardwarePerformanceConstants.isHardwarePdName(graphName)) {
					String pollId = perfCounterPollingDetailsMap.get(graphName).getString("pollid");
					graphPollIdsToRemove.add(pollId);
				} else {
					missingGraphNames.add(graphName);
				}
			}
		});
		if(!missingGraphNames.isEmpty()) {
			EUMLog.log(logConstant, "[NetworkAsmSyncProcessor] - graphNames not present in perfCounterPollingDetailsMap OPM : " + missingGraphNames);
		}
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] - PERF_COUNTERS_MISSING?? : " + perfCountersMissingInOPM);
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] - graphIdsToAdd : " + graphIdsToAdd);
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] - graphIdsToDelete : " + graphPollIdsToRemove);
		// Removals are sent before additions, each as one comma-joined request and only when its
		// list is not empty.
		if(!graphPollIdsToRemove.isEmpty()) {
			Map<String, String> configMap = new HashMap<>();
			configMap.put("name", deviceConfig.getDeviceName());
			configMap.put("pollId", String.join(",", graphPollIdsToRemove));
			String result = apiClient.deletePerformanceMonitors(configMap);
			EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]:PerfCounters Removed - Result: " + result);
		}
		if (!graphIdsToAdd.isEmpty()) {
			Map<String, String> configMap = new HashMap<>();
			configMap.put("name", deviceConfig.getDeviceName());
			configMap.put("selectedMonitors", String.join(",", graphIdsToAdd));
			String result = apiClient.addPerformanceMonitors(configMap);
			EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]:PerfCounters Add - Result: " + result);
		}

		/**
		 * Sync Server Services only if the device is not a Network device
		 **/
		if (!deviceConfig.isNetworkDevice()) {
			try{
				Map<String, JSONObject> servicesOfDevice = syncUtil.getAssociatedPerfMonsOfDevice(perfMonsJson,
			"serverMonitors");
			syncServices(deviceConfig, servicesOfDevice);
		} catch (Exception ex){
			EUMLog.log(logConstant,
			"[NetworkAsmSyncProcessor]:Exception in services/process sync");
			ex.printStackTrace();
		}
		}
	}

	/**
	 * Compares each server IPSLA monitor with the remote one key by key, applies managed-state
	 * changes in place, and recreates monitors that are missing or differ in any other key.
	 */
	private void checkIpslaSync() {
		try {
			JSONObject ipslaConfigFromOPM = apiClient.getIpslaMonitorDetails();
			EUMLog.log(logConstant, "syncIpslaMonitors ipslaConfigFromOPM : " + ipslaConfigFromOPM);
			Map<String, NetworkAsmIpslaConfig> ipslaConfigFromServer = NetworkAsmModuleConfig
					.getNetworkAsmIpslaConfigMap();
			EUMLog.log(logConstant, "syncIpslaMonitors ipslaConfigFromServer : " + ipslaConfigFromServer);
			List<String> nonSync = new ArrayList<String>();
			for(String name : ipslaConfigFromServer.keySet()) {
				if (!ipslaConfigFromOPM.has(name)) {
					nonSync.add(name);
					EUMLog.log(logConstant,
							"syncIpslaMonitors monData(" + name + ") not available in OPM, adding to list for syncing...");
					continue;
				}
				NetworkAsmIpslaConfig monConfigFromServer = ipslaConfigFromServer.get(name);
				JSONObject monConfigFromOPM = (JSONObject)ipslaConfigFromOPM.get(name);
				EUMLog.log(logConstant, "syncIpslaMonitors ipslaConfigFromOPM : " + monConfigFromServer);
				EUMLog.log(logConstant, "syncIpslaMonitors ipslaConfigFromServer : " + monConfigFromOPM);
				JSONObject ipslaJson = monConfigFromServer.getIpslaJson();
				// Strips the keys that must not be compared from the object returned by
				// getIpslaJson before the loop reads its names.
				filterReqdKeys(ipslaJson);
				for (int i =0;i<ipslaJson.names().length();i++) {
					String key = ipslaJson.names().getString(i);
					String serverValue = ipslaJson.optString(key);
					String opmValue = monConfigFromOPM.optString(key);
					if(!serverValue.equals(opmValue)) {
						// Accepted differences: a server source interface of "any", codec text
						// differing only in case, and a server request size that contains the
						// remote value, such as "120" against "12".
						if ("sourceinterface".equals(key) && "any".equals(serverValue)) continue;
						if ("codec_displaytext".equals(key) && serverValue.equalsIgnoreCase(opmValue)) continue;
						if ("request_size".equals(key) && serverValue.contains(opmValue)) continue;
						// Managed state is changed without recreating: server false and remote
						// true suspends, server true and remote false activates, and any other
						// pair does nothing, because parseBoolean reads "" or null as false.
						if ("managed".equals(key)) {
							if (!Boolean.parseBoolean(serverValue)) {
								if (Boolean.parseBoolean(opmValue)) {
									callManageIpsla(name, "SUSPEND");
								}
								continue;
							}
							if (!Boolean.parseBoolean(opmValue)) {
								callManageIpsla(name, "ACTIVATE");
							}
							continue;
						}
						// One differing key is enough to queue the monitor, so the loop stops at
						// the first.
						nonSync.add(name);
						EUMLog.log(logConstant, "syncIpslaMonitors monData(" + name + ") not syncing -> key : " + key + ", server: " + serverValue + ", opm: " + opmValue);
						break;
					}
				}
			}
			EUMLog.log(logConstant, " IpslaSync :: Non Syncing monitors "+nonSync);
			if (nonSync != null && nonSync.size() > 0)
				syncIpslaMons(nonSync);
		} catch (Exception e) {
			EUMLog.log(logConstant, "Exception in syncIpslaMonitors::");
			e.printStackTrace();
		}
	}
	
	/**
	 * Each monitor is deleted, then after a 10 second pause added again with its server config, as
	 * a WAN RTT monitor when its type is "wan" and as a VoIP monitor otherwise.
	 */
	private void syncIpslaMons(List<String> nonSyncMons) {
		for (String monName : nonSyncMons) {
			try {
				NetworkAsmIpslaConfig ipslaConfig = NetworkAsmModuleConfig.getNetworkAsmIpslaConfigMap().get(monName);
				callDeleteIpsla(monName);
				// The pause blocks the syncing thread, so recreating n monitors takes at least 10
				// times n seconds.
				Thread.sleep(10000);
				if ("wan".equals(ipslaConfig.getMonitorType())) {
					IpslaMonitorUtil.addWanrttMonitor(ipslaConfig.getConfigMap());
					continue;
				}
				IpslaMonitorUtil.addVoipMonitor(ipslaConfig.getConfigMap());
			} catch (Exception e) {
				EUMLog.log("NETWORK", "[IPSLA UTIL]Update WANRTT Monitor Error Handling Exception" + e);
			}
		}
	}

	private void callDeleteIpsla(String monName) {
		Map<String, String> configMap = new HashMap<String, String>();
		configMap.put("monitorName", monName);
		IpslaMonitorUtil.deleteIpslaMonitor(configMap);
	}
	
	private void callManageIpsla(String monName, String operation) {
		Map<String, String> configMap = new HashMap<String, String>();
		configMap.put("monitorName", monName);
		configMap.put("operation", operation);
		IpslaMonitorUtil.manageIpslaMonitor(configMap);
	}

	/**
	 * Removes identifiers and fields that differ by design from the JSON before comparison; for
	 * collector type "3" a further set of fields is excluded.
	 */
	private void filterReqdKeys(JSONObject ipslaJson) {
		ipslaJson.remove("monitorId");
		ipslaJson.remove("target_displayname");
		ipslaJson.remove("pd_interval");
		ipslaJson.remove("s24x7id");
		ipslaJson.remove("monitor_type");
		ipslaJson.remove("monitorId");
		if ("3".equals(ipslaJson.optString("collectortype_id")) ) {
			ipslaJson.remove("mos_adv_factor");
			ipslaJson.remove("destination_port");
			ipslaJson.remove("type_of_service");
			ipslaJson.remove("pollinterval");
			ipslaJson.remove("request_size");
			ipslaJson.remove("codec_displaytext");
			ipslaJson.remove("ipsla_id");
			ipslaJson.remove("saa_version");
			ipslaJson.remove("ipsla_id");
			ipslaJson.remove("ipsla_id");
			ipslaJson.remove("pollinterval");
		}
	}

	/**
	 * Edits, replaces or adds each server layer-2 map remotely; remote maps not held by the server
	 * are left as they are, and standby nodes skip the whole step.
	 */
	public void syncLayer2Maps() {
		if(HighAvailabilityUtil.isStandBy()) {
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:syncLayer2Maps: ======== "
			+ "Layer2 sync skipped for HA" + " ========");
			return;
		}
		JSONObject layer2MapsInOPM = apiClient.getLayer2MapsList();
		Map<String, JSONObject> layer2MapsInServer = NetworkAsmModuleConfig.getNetworkAsmLayer2MapConfig();
		layer2MapsInServer.forEach((mapName, mapJsonInServer) -> {
			HashMap<String, String> l2MapConfig = new HashMap<String, String>();
			try {
				// Every value is turned into its string form, because the map helpers take string
				// maps.
				mapJsonInServer.keys().forEachRemaining(k -> {
					String key = k.toString();
					String value = mapJsonInServer.get(k).toString();
					l2MapConfig.put(key, value);
				});
			} catch (Exception e) {
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:syncLayer2Maps " + e.getMessage());
				e.printStackTrace();
			}
			// A remote map whose "router" equals the server "seed" is edited in place; a different
			// seed is handled by deleting and recreating the map.
			if (layer2MapsInOPM.has(mapName)) {
				// If map exists in OPM, then check for seed device
				String seedInOPM = layer2MapsInOPM.optJSONObject(mapName).optString("router");
				String seedInServer = mapJsonInServer.getString("seed");
				if (seedInOPM.equals(seedInServer)) {
					JSONObject resultJson = Layer2MapUtil.editMap(l2MapConfig, isMigration,true);
					EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:syncLayer2Maps edit map: " + resultJson);
				} else {
					// If different seed device, then need to delete and recreate
					Map<String, String> configMap = new HashMap<String, String>();
					configMap.put("mapName", mapName);
					apiClient.deleteLayer2Map(configMap);
					JSONObject resultJson = Layer2MapUtil.addNewMap(l2MapConfig, isMigration,true);
					EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:syncLayer2Maps add map: " + resultJson);
				}
			} else {
				JSONObject resultJson = Layer2MapUtil.addNewMap(l2MapConfig, isMigration,true);
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:syncLayer2Maps add map: " + resultJson);
			}
		});

	}

	/**
	 * Example: configJson {"devices":{"r1":{}}} gives {"r1"} for "devices", while a null
	 * configJson or a missing key gives every name from the module config.
	 */
	private Set<String> fetchObjectsToSync(String key) {
		Set<String> objectsToSync = null;
		if (configJson != null) {
			JSONObject json = configJson.optJSONObject(key);
			if (json != null) {
				objectsToSync = json.keySet();
			}
		}

		return objectsToSync == null ? fetchAllFromModuleConfig(key) : objectsToSync;
	}

	/**
	 * Returns a new set copied from the module map keys, and an empty set for an unknown key.
	 */
	private Set<String> fetchAllFromModuleConfig(String key) {
		switch (key) {
		case "categories": 
			return new HashSet<String>(NetworkAsmModuleConfig.getCustomCategoryMap().keySet());
		case "credentials": 
			return new HashSet<String>(NetworkAsmModuleConfig.getCredentialsMap().keySet());
		case "templates":
			return new HashSet<String>(NetworkAsmModuleConfig.getNetworkAsmTemplatesMap().keySet());
		case "devices":
			return new HashSet<String>(NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().keySet());
		}
		return new HashSet<String>();
	}

	/**
	 * Both add and edit build the same request map, pass it through processParams, and then send
	 * it; only the edit carries typeId.
	 */
	private void addDeviceTemplate(NetworkAsmDeviceTemplatesConfig templateConfig) {
		HashMap<String, String> templateConfigMap = formatTemplateConfigMap(templateConfig, true, null);
		DeviceTemplatesUtil.processParams(templateConfigMap, isMigration);
		String result = apiClient.addDeviceTemplate(templateConfigMap);
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:AddDeviceTemplate - Template: " + templateConfig.getTemplateName()
				+ " | result: " + result);
	}

	private void editDeviceTemplate(NetworkAsmDeviceTemplatesConfig templateConfig, String typeId) {
		HashMap<String, String> templateConfigMap = formatTemplateConfigMap(templateConfig, false, typeId);
		DeviceTemplatesUtil.processParams(templateConfigMap, isMigration);
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] templatesConfig: " + templateConfigMap);
		String result = apiClient.directQueryToOPM("/api/json/admin/updateDeviceTemplate", templateConfigMap,
				"POST");
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:EditDeviceTemplate - Template: " + templateConfig.getTemplateName()
				+ " | result: " + result);
	}

	/**
	 * Maps each sysOid of the given templates to its template name; when two templates list the
	 * same sysOid, the later one in set iteration order wins.
	 */
	private Map<String, String> parseSysOidTemplateMapFromServer(Set<String> templates) {
		Map<String, String> retMap = new HashMap<String, String>();
		Map<String, NetworkAsmDeviceTemplatesConfig> templatesMap = NetworkAsmModuleConfig.getNetworkAsmTemplatesMap();
		for (String template : templates) {
			NetworkAsmDeviceTemplatesConfig templateConfig = templatesMap.get(template);
			templateConfig.getSysOidsList().forEach(oid -> {
				retMap.put(oid, template);
			});
		}
		return retMap;
	}

	/**
	 * Builds the form fields of a template request; the graph list fills both graphID and
	 * dialArray, each sysOid is mapped to the string "[]", and ping interval and icon are fixed
	 * values.
	 */
	private HashMap<String, String> formatTemplateConfigMap(NetworkAsmDeviceTemplatesConfig templatesConfig,
			boolean isAdd, String typeID) {
		JSONObject sysOidJson = new JSONObject();
		JSONObject dataObj = new JSONObject();
		dataObj.put("perfcounters", templatesConfig.getPerfCountersArray());
		templatesConfig.getSysOidsList().forEach(oid -> sysOidJson.put(oid, "[]"));
		Map<String, Object> graphData = DeviceTemplatesUtil.prepareGraphDataToSend(isAdd ? "Add" : "Edit", dataObj,
				!NetworkObjectHolder.isOPMVersion10(),false, isMigration);
		HashMap<String, String> templateMap = new HashMap<String, String>();
		templateMap.put("category", templatesConfig.getCategory());
		templateMap.put("deviceType", templatesConfig.getTemplateName());
		templateMap.put("pingInterval", "5");
		templateMap.put("sysOID", templatesConfig.getSysOid());
		templateMap.put("typeName", templatesConfig.getTemplateName());
		templateMap.put("vendor", templatesConfig.getVendorName());
		templateMap.put("IconName", "default.png");
		templateMap.put("graphID", graphData.get("graphList").toString());
		templateMap.put("dialArray", graphData.get("graphList").toString());
		templateMap.put("graphObj", graphData.get("graphObj").toString());
		templateMap.put("oidNewArrayString", sysOidJson.toString());
		if (!isAdd) {
			templateMap.put("typeId", typeID);
		}
		return templateMap;
	}

	/**
	 * For each server sysOid that the remote side maps to a different template, rewrites the
	 * remote row so that string no longer matches, freeing it for the server's template.
	 */
	private void editSysOidDetailsInOPM(Map<String, String> sysOidsMapInServer, Map<String, String> sysOidsMapInOPM) {
		Map<String, String> oidsToReplaceMap = new HashMap<String, String>();
		sysOidsMapInServer.forEach((oidInServer, templateInServer) -> {
			String templateNameInOPM = sysOidsMapInOPM.get(oidInServer);
			if (templateNameInOPM != null && !templateNameInOPM.equals(templateInServer)) {
				// The replacement drops the first character, or the first two if the one-shorter
				// form is already a remote key; example: ".1.3" becomes "1.3", or ".3" if "1.3"
				// exists.
				String oidToReplace = sysOidsMapInOPM.containsKey(oidInServer.substring(1)) ? oidInServer.substring(2)
						: oidInServer.substring(1);
				oidsToReplaceMap.put(oidInServer, oidToReplace);
			}
		});
		List<String> updateQueries = new ArrayList<String>();
		oidsToReplaceMap.forEach((oldOid, newOid) -> {
			// Quotes are doubled in both values, and all updates go in one database call only when
			// there is at least one.
			String query = "UPDATE devicetypetosysoid set sysoid='" + newOid.replace("'", "''") + "' WHERE sysoid='"
					+ oldOid.replace("'", "''") + "'";
			updateQueries.add(query);
		});
		if(!updateQueries.isEmpty()) {
			String result = OpManagerUtil.executeDBQuery(null, updateQueries,isMigration);
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:update sysoid table - Result: " + result);
		}
	}

	/**
	 * Compares one existing device with its remote entry and queues credential associations,
	 * template changes and a device edit for whatever differs.
	 */
	private void prepareExistingDevicesToSync(NetworkAsmDeviceConfig deviceConfigInServer,
			JSONObject deviceConfigInOPM, Map<String, String> deviceNameCredentialMap,
			Map<String, String> deviceNameWmiCredentialMap, Map<String, JSONObject> deviceNamePollingProtocolMap, Map<String, Long> deviceNameStatusPollingIntervalMap) {
		try {
			String deviceName = deviceConfigInServer.getDeviceName();
			String deviceNameInOPM = deviceConfigInOPM.getString("deviceName");
			// Resolved names should match the remote entry's own name; on a mismatch nothing is
			// queued for this device.
			if (!deviceName.equals(deviceNameInOPM)) {
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] DEVICE NAMES NOT EQUAL??");
				return;
			}
			//Check SNMP Creds
			String credentialInOPM = deviceNameCredentialMap.getOrDefault(deviceName, "");
			String credentialInServer = deviceConfigInServer.getCredential();
			// SNMP association is queued when the server credential is non-empty, its credential
			// type is not "5", and it differs from the remote one, where a device with no remote
			// credential counts as "".
			if (credentialInServer != null && !credentialInServer.isEmpty()
					&& !String.valueOf(5).equals(deviceConfigInServer.getCredentialType())
					&& !credentialInOPM.equals(credentialInServer)) {
				Map<String, String> configMap = new HashMap<String, String>();
				configMap.put("name", deviceName);
				configMap.put("snmpCredentialName", credentialInServer);
				snmpCredentialsToAssociate.add(configMap);
			}
			//Check WMI Creds
			String wmiCredInOPM = deviceNameWmiCredentialMap.getOrDefault(deviceName,"");
			String wmiCredInServer = deviceConfigInServer.getWmiCredential();
			// WMI credentials are only associated on Windows hosts and only for non-network
			// devices.
			if (Util.isWindows()) {
				if (!deviceConfigInServer.isNetworkDevice() && wmiCredInServer != null && !wmiCredInServer.isEmpty()
						&& !wmiCredInServer.equals(wmiCredInOPM)) {
					Map<String, String> configMap = new HashMap<String, String>();
					configMap.put("name", deviceName);
					configMap.put("nonSnmpCredentialName", wmiCredInServer);
					configMap.put("nonSnmpCredType", "global");
					wmiCredentialsToAssociate.add(configMap);
				}
			}
			//checking device template details
			String templateInServer = deviceConfigInServer.getDeviceTemplateAssociated();
			String templateInOPM = deviceConfigInOPM.getString("type");
			if (!templateInOPM.equals(templateInServer)) {
				deviceNameVsTemplateToAssociateMap.put(deviceName, templateInServer);
			}
			String ipAddressInOPM = deviceConfigInOPM.getString("ipaddress");
			String ipAddressInServer = deviceConfigInServer.getDeviceIp();
			String categoryInServer = deviceConfigInServer.getDeviceCategory();
			String categoryInOPM = deviceConfigInOPM.getString("category");
			Long sPollFrequency = NetworkObjectHolder.statusPollEnabled ? (long) NetworkObjectHolder.statusPollInterval : deviceConfigInServer.getPollFrequency();
			// An edit is queued for IP, category, protocol or poll frequency differences, and also
			// whenever the server category is "UNKNOWN", even if it matches remotely.
			if (!ipAddressInOPM.equals(ipAddressInServer) || !categoryInOPM.equals(categoryInServer)  || categoryInServer.equalsIgnoreCase("UNKNOWN") || isStatusPollProtocolIncorrect(deviceConfigInServer, deviceNamePollingProtocolMap) || !sPollFrequency.equals(deviceNameStatusPollingIntervalMap.getOrDefault(deviceName, 5L))) {
				HashMap<String, String> deviceConfig = new HashMap<String, String>();
				deviceConfig.put("name", deviceName);
				// Example: category "UNKNOWN" with template "Router" is sent as "Custom Device";
				// when both are "UNKNOWN" the category is sent as "UNKNOWN".
				categoryInServer =  categoryInServer.equalsIgnoreCase("UNKNOWN") && !templateInServer.equalsIgnoreCase("UNKNOWN")
				? "Custom Device" : categoryInServer;
				deviceConfig.put("category", categoryInServer);
				deviceConfig.put("ipAddress", ipAddressInServer);
				deviceConfig.put("pollUsing", deviceConfigInServer.getStatusPollProtocol());
				if(deviceConfigInServer.getStatusPollProtocol().equals("TCP")) {
					deviceConfig.put("TcpPortNumber", String.valueOf(deviceConfigInServer.getTcpPort()));
				}
				deviceConfig.put("Monitoring", String.valueOf(sPollFrequency));
				deviceDetailsToEdit.add(deviceConfig);
			}
		} catch (Exception e) {
			EUMLog.log(logConstant,
					"[NetworkAsmSyncProcessor] Exception in prepareExistingDevicesToSync for: " + deviceConfigInServer.getDeviceName());
			e.printStackTrace();
		}
	}

	/**
	 * Groups devices by the template they need, checked against a freshly fetched remote list, and
	 * returns one bulk association request per template.
	 */
	private ConcurrentLinkedQueue<Map<String, String>> getDevicesListToAssociateTemplate() {
		ConcurrentLinkedQueue<Map<String, String>> retQueue = new ConcurrentLinkedQueue<Map<String, String>>();
		Map<String, JSONObject> devicesListInOPM = syncUtil.getDevicesListMap();
		Map<String, List<String>> templateBulkAssociateMap = new HashMap<String, List<String>>();
		deviceNameVsTemplateToAssociateMap.forEach((deviceName, templateNameInServer) -> {
			if (devicesListInOPM.containsKey(deviceName)) {
				JSONObject deviceJson = devicesListInOPM.get(deviceName);
				String currentTemplateAssociatedInOPM = deviceJson.getString("type");
				if (!currentTemplateAssociatedInOPM.equals(templateNameInServer)) {
					if (templateBulkAssociateMap.containsKey(templateNameInServer)) {
						templateBulkAssociateMap.get(templateNameInServer).add(deviceName);
					} else {
						List<String> list = new ArrayList<String>();
						list.add(deviceName);
						templateBulkAssociateMap.put(templateNameInServer, list);
					}
				}
			} else {
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Device not present in OPM??");
			}
		});
		templateBulkAssociateMap.forEach((templateName, deviceList) -> {
			Map<String, String> assocMap = new HashMap<String, String>();
			assocMap.put("typeName", templateName);
			// Example: r1 and r2 both needing template A give one entry, typeName "A" with
			// selectedDevices "r1,r2", in HashMap iteration order.
			assocMap.put("selectedDevices", String.join(",", deviceList));
			retQueue.add(assocMap);
		});
		return retQueue;
	}
	
	/**
	 * Lists managed network devices in the filter whose server interface indexes include one the
	 * remote side lacks; each such device costs one remote interface fetch.
	 */
	private List<String> fetchDevicesToRediscoverInterfaces(Map<String, NetworkAsmDeviceConfig> devicesInServer, Set<String> devicesToSync) {
		List<String> devicesToResync = new ArrayList<String>();
		devicesInServer.forEach((deviceName, deviceConfig) -> {
			if (deviceConfig.isManaged() && deviceConfig.isNetworkDevice() && devicesToSync.contains(deviceName)) {
				Map<Integer, JSONObject> interfacesMapInOPM = syncUtil
				.getInterfacesConfigMap(deviceConfig.getDeviceName());
				Map<Integer, NetworkAsmInterfaceConfig> interfacesInServer = deviceConfig.getInterfacesMap();
				List<Integer> missingInterfaces = interfacesInServer.keySet().stream()
						.filter(intf -> !interfacesMapInOPM.containsKey(intf)).collect(Collectors.toList());
				if (!missingInterfaces.isEmpty()) {
					devicesToResync.add(deviceConfig.getDeviceName());
				}
			}
		});
		return devicesToResync;
	}
	/**
	 * Deletes remote services the server lacks, then adds server services missing remotely; the
	 * same request map is reused and its serviceName is overwritten between calls.
	 */
	public void syncServices(NetworkAsmDeviceConfig deviceConfig, Map<String, JSONObject> servicesInOPM) {
		try {
			Map<String, NetworkAsmServicesConfig> servicesInServer = deviceConfig.getServicesMap();
			List<String> servicesToAdd = new ArrayList<String>();
			List<String> servicesToDelete = new ArrayList<String>();
			servicesInServer.forEach((procName, processConfig) -> {
				if (!servicesInOPM.containsKey(procName)) {
					servicesToAdd.add(procName);
				}
			});
			servicesInOPM.forEach((procName, procJson) -> {
				if (!servicesInServer.containsKey(procName)) {
					servicesToDelete.add(procName);
				}
			});
			Map<String, String> configMap = new HashMap<>();
			configMap.put("deviceName", deviceConfig.getDeviceName());
			// Example: server {a,b} and remote {b,c} delete "c" and then add "a".
			if (!servicesToDelete.isEmpty()) {
				configMap.put("serviceName", String.join(",", servicesToDelete));
				Properties result = ServerUtil.deleteService(configMap,isMigration);
				EUMLog.log(logConstant,
					"[NetworkAsmSyncProcessor]:Services Deleted Result: " + result);
			}
			if(!servicesToAdd.isEmpty()){
				configMap.put("serviceName", String.join(",", servicesToAdd));
				Properties result = ServerUtil.addService(configMap, isMigration);
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:Services Added Result: " + result);
			}
		} catch (Exception e) {
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Exception in services sync");
			e.printStackTrace();
		}
	}
	/**
	 * Groups devices by server poll frequency and sends one update query per distinct frequency;
	 * example: r1 and r2 at 5 and r3 at 10 give two queries.
	 */
	protected void syncPollFrequency(){
		try {
			Map<String, JSONObject> devicesListMapInOPM = syncUtil.getDevicesListMap();
			Map<String, NetworkAsmDeviceConfig> devicesInServer = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap();
			Map<String, NetworkAsmDeviceConfig> devicesInServerWithProperDeviceNames = getProperDeviceNames(devicesInServer, devicesListMapInOPM);
			HashMap<Long,ArrayList<String>> freqVsDevicesMap = new HashMap<>();
			devicesInServerWithProperDeviceNames.forEach((deviceName, deviceInServer) -> {
				if (freqVsDevicesMap.containsKey(deviceInServer.getPollFrequency())) {
					freqVsDevicesMap.get(deviceInServer.getPollFrequency()).add(deviceName);
				} else {
					freqVsDevicesMap.put(deviceInServer.getPollFrequency(), new ArrayList<>(Collections.singletonList(deviceName)));
				}
			});
			freqVsDevicesMap.forEach((pollFrequency, deviceNames) -> {
				String result = apiClient.submitQuery(
					DCUtil.getUpdatePollFrequencyQuery(deviceNames, pollFrequency));
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Poll Frequency Updated Result: " + result);
			});
			// For type 4 the edit list also still holds entries queued in syncDevices, which were
			// not sent there because syncType was not 0, so they go out in this call as well.
			if(syncType == 4) {
				checkAndEditDeviceConfiguration(devicesInServerWithProperDeviceNames);
				NetworkAsmParallelSyncOperations parallelSyncOperations = new NetworkAsmParallelSyncOperations(apiClient, isMigration);
				parallelSyncOperations.editDevices(deviceDetailsToEdit);
			}
		} catch (Exception e) {
				EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Exception in syncPollFrequency");
				e.printStackTrace();
		}
	}

	/**
	 * Only network devices can be reported wrong; a device missing from the map is compared with
	 * protocol "" and port "-1", so it is reported wrong unless the server holds those exact
	 * values.
	 */
	private boolean isStatusPollProtocolIncorrect( NetworkAsmDeviceConfig deviceInServer, Map<String, JSONObject> deviceNamePollingProtocolMap) {
		String deviceName = deviceInServer.getDeviceName();
		JSONObject json = deviceNamePollingProtocolMap.getOrDefault(deviceName, new JSONObject());
		// The port is compared as text, so a remote 80 matches a server port of 80 whatever its
		// JSON type, because optString converts the value to a string.
		if(deviceInServer.isNetworkDevice() && (!json.optString("protocol").equals(deviceInServer.getStatusPollProtocol()) || !json.optString("port", "-1").equals(String.valueOf(deviceInServer.getTcpPort())))) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an IP-to-name map from the remote list and rekeys server configs by resolved names; a
	 * shared IP keeps the last remote name, and two server entries resolving to one name keep the
	 * last.
	 */
	private Map<String, NetworkAsmDeviceConfig> getProperDeviceNames( Map<String, NetworkAsmDeviceConfig> devicesInServer, Map<String, JSONObject> devicesListMapInOPM) {
		Map<String, NetworkAsmDeviceConfig> retMap = new HashMap<>();
		// HashMap of <IP, HostName>
		HashMap<String, String> ipToHostNameMap = new HashMap<>();
		devicesListMapInOPM.forEach((deviceName, deviceObj) -> {
			String ipAddress = deviceObj.optString("ipaddress");
			ipToHostNameMap.put(ipAddress, deviceName);
		});	
		devicesInServer.forEach((deviceName, deviceConfig) -> {		
			String properDeviceName = NetUtils.getProperDeviceName(deviceName, ipToHostNameMap, null, isMigration);
			retMap.put(properDeviceName, deviceConfig);
		});	
		return retMap;
	}

	public void verifyNetworkAsmSyncCompletion() {
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor] =========== NetworkAsmSyncVerification Started ===========");
		JSONObject resultJson = NetworkAsmSyncVerification.verify(isMigration);
		EUMLog.log(logConstant,
		"[NetworkAsmSyncProcessor] =========== NetworkAsmSyncVerification completed =========== Result: " + resultJson);
	}

	
	/**
	 * Synchronized on this instance, so overlapping calls on the same object run one after the
	 * other; separate instances do not block each other.
	 */
	public synchronized void run() {
		// Without configuration data the run ends at once and leaves the full-sync status as it
		// was.
		if (NetworkAsmModuleConfig.getNetworkAsmConfigJson() == null || NetworkAsmModuleConfig.getNetworkAsmConfigJson().length() == 0) {
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]:---------------"
					+ "Ignoring NetworkAsmSyncProcessor as there is no config data" + "---------------");
			return;
		}
		// When the module is down, the full-sync status is cleared before returning, except in
		// migration mode, which carries on regardless.
		if (!NetworkObjectHolder.getModuleCurrentStatus() && !isMigration) {
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Ignoring NetworkAsmSyncProcessor as OPM is Down");
			NetworkObjectHolder.setFullSyncStatus(false);
			return;
		}
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: ======= Sync initiated =======");
		// Categories, credentials and templates go first, because device edits and associations
		// below refer to them by name.
		syncCategories();
		syncCredentials();
		syncTemplates();
		try{
			syncDevices();
			// Processes are synced only after devices, inside the same try, so a device sync
			// exception skips them.
			if(!NetworkAsmModuleConfig.getNetworkAsmProcessesSyncConfigMap().isEmpty()){
				ServerUtil.syncProcesses(NetworkAsmModuleConfig.getNetworkAsmProcessesSyncConfigMap(), isMigration);		
			}
		}
		catch(Exception ex){
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Device Sync Exception");
			ex.printStackTrace();
		}
		
		// Each of these steps catches its own failures inside its method.
		syncPollFrequency();
		checkIpslaSync();
		syncLayer2Maps();
		try{
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: ======= Sync Verification Initiated =======");
			verifyNetworkAsmSyncCompletion();
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: ======= Sync Verification Completed =======");
		}
		catch(Exception ex){
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Device Sync Verification Exception");
			ex.printStackTrace();
		}
		//If DC is not going on then suspend
		try{
			// Suspends all devices in a secondary poller once the sync is complete, as long as no
			// data collection is taking place.
			if(!HighAvailabilityUtil.isDcHappening()) {
				HighAvailabilityUtil.suspendAllDevices();
				EUMLog.log(logConstant, "[NetworkAsmSyncProcessor]: Suspending Devices in Secondary poller after Sync Completion");
			}
		}
		catch (Exception e){
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Exception Occured while suspending the Devices");
		}

		//Update sysOid for devices without one..
		try {
			// Skipped in migration mode or when updates are disabled; the list is only filled when
			// syncType is 0.
			if(!isMigration) {
				if(NetworkObjectHolder.isSysoidUpdationDisabled) {
					EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Sysoid Updation is disabled hence not updating the sysOid");
				} else {
					DeviceInventoryDataCollector deviceInventoryDataCollector = new DeviceInventoryDataCollector();
					deviceInventoryDataCollector.updateDevicesInventoryForSync(devicesToUpdateSysOid);
				}
			}
		} catch (Exception e) {
			EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Exception Occured while trying to updateDevicesSysOid");
		}
		// The trap configuration is refreshed for "ALL" before the full-sync status is cleared,
		// and device details are pushed after that with a null argument.
		TrapMonitorUtil.updateTrapConfig(null, "ALL");
		NetworkObjectHolder.setFullSyncStatus(false);
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: Sync Completed setting sync status to false");
		EUMLog.log(logConstant,"[NetworkAsmSyncProcessor]: ======= Device sync completed =======");
		ValidateDeviceConfigInOpm.updateDeviceDetailsInSite24x7(null);
	}

}
