/*
 * Compares the network setup held in the server config (NetworkAsmModuleConfig) with what OPM
 * reports, and builds a report of what is missing or differs. verify runs four checks in a fixed
 * order: categories, credentials, templates, then devices. Each check writes its results under its
 * own keys into one shared static JSON object, either as comma-joined names or as nested JSON. The
 * static mode flag, log tag and REST client are set at the start of verify and cleared at the end,
 * so the check methods only work inside a verify call. The device check also changes OPM: it
 * reactivates suspended devices and unmanaged interfaces.
 */
package com.talrazo.probe.network.sync;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmDeviceTemplatesConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.migration.Migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkAsmSyncVerification {

	/**
	 * The same instance is reused across runs and returned by verify and the getter. Each run
	 * replaces its keys with put rather than building a new object.
	 */
	private static JSONObject missingResourcesJson = new JSONObject();

	/**
	 * Built at the start of each verify and set to null afterwards. verifyCredentials,
	 * verifyTemplates and verifyDevices call it, so they must only run inside verify.
	 */
	private static RestAPIClient apiClient = null;

	private static boolean isMigration = false;
	
	private static String logConstant = "NETWORK_SYNC";

	public static JSONObject getMissingResourcesJson() {
		return missingResourcesJson;
	}

	/**
	 * Synchronized on the class because the mode, log tag and client are static and are shared by
	 * all four checks during one run. A concurrent call would otherwise overwrite them partway
	 * through.
	 */
	protected static synchronized JSONObject verify(boolean isMigration) {

		NetworkAsmSyncVerification.isMigration = isMigration;
		logConstant = isMigration ? "NETWORK_MIGRATION" : "NETWORK_SYNC";

		// The constructor argument differs between migration and normal sync. The client must
		// exist before verifyCredentials, which is the first check to use it.
		apiClient = new RestAPIClient(isMigration ? 5 : 29);

		verifyCategories();

		verifyCredentials();

		verifyTemplates();

		verifyDevices();
		
		if (isMigration) {
			// In migration mode the report is also handed to Migration as a JSON string.
			Migration.setSyncResultJson(NetworkAsmSyncVerification.missingResourcesJson.toString());
		}

		// Resets the static fields so the next call starts with sync-mode defaults. logConstant is
		// left as is but is recomputed on the next call.
		apiClient = null;
		NetworkAsmSyncVerification.isMigration = false;

		return missingResourcesJson;
	}

	private static void verifyCategories() {

		List<String> missingCategories = new ArrayList<>();

		Map<String, String> categoriesInServer = NetworkAsmModuleConfig.getCustomCategoryMap();
		Map<String, String> categoriesInOPM = NetUtils.getCustomCategoryToParentCategoryMap(isMigration);

		// A category is reported if OPM lacks it or gives it a different parent. For example,
		// server {A→Router} and OPM {A→Switch} report "A". Categories that exist only in OPM are
		// ignored.
		categoriesInServer.forEach((customCategory, parentCategory) -> {

			if (!categoriesInOPM.containsKey(customCategory)) {
				missingCategories.add(customCategory);
			} else {
				if (categoriesInOPM.containsKey(customCategory)
						&& !categoriesInOPM.get(customCategory).equals(categoriesInServer.get(customCategory))) {
					missingCategories.add(customCategory); // for parent category incorrect cases.
				}
			}

		});
		// An empty list joins to "", so the key is always present after a run.
		missingResourcesJson.put("categories", String.join(",", missingCategories));
	}

	private static void verifyCredentials() {

		List<String> missingCredentials = new ArrayList<>();
		List<String> wrongCredentials = new ArrayList<>();
		
		Map<String, JSONObject> credentialsInServer = NetworkAsmModuleConfig.getCredentialsMap();
		// Maps each credential name in OPM to its protocol type string, which is compared with the
		// server's type below.
		Map<String, String> credentialsInOPM = apiClient.listAllCrentialsShort();

		credentialsInServer.forEach((credentialName, credJson) -> {

			if (!credentialsInOPM.containsKey(credentialName)) {
				missingCredentials.add(credentialName); 
			} else {
				String credType = credJson.optString("credentialType");
				// credentialType is parsed as an int and falls back to 1 when it is blank or not
				// numeric, then mapped to a protocol name. If the map has no entry, the result is
				// null and the equals below reports the credential as incorrect.
				String credentialTypeInServer = NetworkConstants.NETWORK_CREDENTIAL_TYPE_PROTOCOL_MAP
						.get(NumberUtils.toInt(credType, 1));
				String credentialTypeInOPM = credentialsInOPM.get(credentialName);
				if (!credentialTypeInOPM.equals(credentialTypeInServer)) {
					wrongCredentials.add(credentialName);
				}
			}

		});
		missingResourcesJson.put("credentials_missing", String.join(",", missingCredentials));
		missingResourcesJson.put("credentials_incorrect", String.join(",", wrongCredentials));

	}

	private static void verifyTemplates() {

		List<String> missingTemplates = new ArrayList<>();
		List<String> missingPerfCountersInTemplates = new ArrayList<>();
		List<String> incorrectDetailsTemplates = new ArrayList<>();
		List<String> sysOidMismatchTemplates = new ArrayList<>();

		NetworkAsmSyncUtil syncUtil = new NetworkAsmSyncUtil(apiClient, isMigration);

		Map<String, String> templateVendormapInOPM = new HashMap<>(); // key: templateName, value: vendorName
		Map<String, String> templateCategoryMapInOPM = new HashMap<>(); // key: templateName, value: categoryName

		
		// templates config map
		// key: template name, value: template config
		Map<String, NetworkAsmDeviceTemplatesConfig> templatesInServer = NetworkAsmModuleConfig
				.getNetworkAsmTemplatesMap();

		// map with key as the template name and value as list of perfcounter names
		// mapped to it
		Map<String, List<String>> allTemplatesToGraphNamesMapInOPM = syncUtil.getAllTemplatesToGraphNamesMap();

		// sys oid template map
		// key: sysOid, value: templateName
		Map<String, String> sysOidTemplateMapInOPM = syncUtil.getSysOidTemplateMap();

		syncUtil.populateTemplateVendorCategoriesMap(templateVendormapInOPM, templateCategoryMapInOPM);

		// A template can appear several times in one list: once per perf counter missing in OPM,
		// up to twice in incorrect details (vendor and category), and once per mismatched sysOid.
		// Duplicates are kept in the joined output.
		templatesInServer.forEach((templateName, templateConfig) -> {

			if (!allTemplatesToGraphNamesMapInOPM.containsKey(templateName)) {
				missingTemplates.add(templateName);
			} else {

				List<String> graphNamesInServer = syncUtil.getPerfCountersGraphNames(templateConfig);
				List<String> graphNamesInOPM = allTemplatesToGraphNamesMapInOPM.get(templateName);
				
				if (graphNamesInServer != null && graphNamesInOPM != null) {
					graphNamesInServer.forEach(graphNameInServer -> {
						if (!graphNamesInOPM.contains(graphNameInServer)) {
							// The log prints OPM's whole graph-name list for the template, not the
							// single missing name.
							EUMLog.log(logConstant, "[NetworkAsmSyncVerification] perfcounters missing in OPM: "
									+ graphNamesInOPM + " | template: " + templateName);
							missingPerfCountersInTemplates.add(templateName);
						}
					});
				}

				String vendorNameInOPM = templateVendormapInOPM.get(templateName);
				// A template with no vendor recorded in OPM counts as incorrect, just like a
				// vendor that differs.
				if (vendorNameInOPM != null) {
					if (!vendorNameInOPM.equals(templateConfig.getVendorName())) {
						incorrectDetailsTemplates.add(templateName);
					}
				} else {
					incorrectDetailsTemplates.add(templateName);
				}

				String categoryInOPM = templateCategoryMapInOPM.get(templateName);
				if (categoryInOPM != null) {
					if (!categoryInOPM.equals(templateConfig.getCategory())) {
						incorrectDetailsTemplates.add(templateName);
					}
				} else {
					incorrectDetailsTemplates.add(templateName);
				}

				// Every sysOid of the server template must map in OPM to this same template name.
				// It is flagged if OPM lacks the OID or assigns it to another template.
				templateConfig.getSysOidsList().forEach(oid -> {
					if (!sysOidTemplateMapInOPM.containsKey(oid)) {
						sysOidMismatchTemplates.add(templateName);
					} else {
						String templateNameInOPM = sysOidTemplateMapInOPM.get(oid);
						if (!templateNameInOPM.equals(templateName)) {
							sysOidMismatchTemplates.add(templateName);
						}
					}
				});
			}
		});

		missingResourcesJson.put("templates", String.join(",", missingTemplates));
		missingResourcesJson.put("templates_missing_perfcounters",
				String.join(",", missingPerfCountersInTemplates));
		missingResourcesJson.put("templates_incorrect_details", String.join(",", incorrectDetailsTemplates));
		missingResourcesJson.put("templates_sysoid_mismatch", String.join(",", sysOidMismatchTemplates));

	}

	/**
	 * Unmanaged server devices are skipped entirely. Managed devices fall into exactly one of
	 * three branches: missing, suspended, or present.
	 */
	private static void verifyDevices() {

		EUMLog.log(logConstant, "[NetworkAsmSyncVerification] ===== Devices Sync Verification started =====");

		Map<String, NetworkAsmDeviceConfig> devicesConfigInServer = NetworkAsmModuleConfig
				.getNetworkAsmDeviceConfigMap();

		NetworkAsmSyncUtil syncUtil = new NetworkAsmSyncUtil(apiClient, isMigration);

		// map with key as the device name and value as json object (response from the OPM)
		Map<String, JSONObject> devicesListInOPM = syncUtil.getDevicesListMap();

		EUMLog.log(logConstant, "[NetworkAsmSyncVerification] Devices List in OPM: " + devicesListInOPM);
		EUMLog.log(logConstant,
				"[NetworkAsmSyncVerification] Devices List in Server Config: " + devicesConfigInServer.keySet());

		List<String> devicesToActivate = new ArrayList<>();

		JSONObject devicesMissingInOPM = new JSONObject();

		List<String> devicesWithoutCredential = new ArrayList<>();
		List<String> devicesWithIncorrectType = new ArrayList<>();

		// adding devices whose interfaces missing
		JSONObject missingInterfacesMap = new JSONObject();
		List<String> missingInterfacesDeviceNames = new ArrayList<>();

		// mapping between device and credential name of device from the OPM
		HashMap<String, String> deviceCredentialMap = NetUtils.loadDeviceCredentialMap(null, false, isMigration);

		devicesConfigInServer.forEach((deviceName, deviceConfig) -> {

			// A device counts as present if OPM lists it under its raw name or under the name
			// produced by getProperDeviceName. The branches below check only the raw name, so a
			// device found only under the normalized name gets no further checks.
			if (deviceConfig.isManaged() && !devicesListInOPM.containsKey(deviceName)
					&& !(devicesListInOPM.containsKey(NetUtils.getProperDeviceName(deviceName, null, null, isMigration)))) {
				// Missing devices are keyed by name, with the server's S24x7 id as the value.
				devicesMissingInOPM.put(deviceName, deviceConfig.getS24x7Id());
			} 
			
			else if (devicesListInOPM.containsKey(deviceName) && deviceConfig.isManaged() && syncUtil.isDeviceSuspendedInOPM(devicesListInOPM.get(deviceName))) {
				// Suspended devices are only queued for activation and skip the credential, type
				// and interface checks.
				devicesToActivate.add(deviceName);
			}
			
			else if (devicesListInOPM.containsKey(deviceName) && deviceConfig.isManaged()) {

				JSONObject deviceJsonInOPM = devicesListInOPM.get(deviceName);

				if (!deviceCredentialMap.containsKey(deviceName)) {
					devicesWithoutCredential.add(deviceName);
				}

				// Compares the template associated with the device on the server with OPM's "type"
				// field for that device.
				if (!deviceConfig.getDeviceTemplateAssociated().equals(deviceJsonInOPM.optString("type"))) {
					devicesWithIncorrectType.add(deviceName);
				}

				if (deviceConfig.isNetworkDevice()) {
					
					// interfaces
					Map<Integer, JSONObject> interfacesMapInOPM = syncUtil.getInterfacesConfigMap(deviceName);
					Map<Integer, NetworkAsmInterfaceConfig> interfacesInServer = deviceConfig.getInterfacesMap();

					List<String> interfacesToActivate = new ArrayList<>();

					// activating interfaces
					interfacesInServer.forEach((ifIndex, ifConfig) -> {
						if (interfacesMapInOPM.containsKey(ifIndex)) {
							boolean isManagedInOPM = interfacesMapInOPM.get(ifIndex).optBoolean("managed");
							if (!isManagedInOPM && ifConfig.isManaged()) {
								interfacesToActivate.add(interfacesMapInOPM.get(ifIndex).getString("name"));
							}
						}
					});
					if (!interfacesToActivate.isEmpty()) {
						syncUtil.manageDevicesOrInterfaces(interfacesToActivate, true, true);
					}

					JSONArray missingInterfaceNames = new JSONArray();

					// interfacesMapInOPM was read before the activation above, so interfaces just
					// activated are still reported here alongside those absent from OPM.
					interfacesInServer.forEach((ifIndex, ifConfig) -> {
						if (!interfacesMapInOPM.containsKey(ifIndex) ||

								(interfacesMapInOPM.containsKey(ifIndex) && ifConfig.isManaged()
										&& !interfacesMapInOPM.get(ifIndex).optBoolean("managed"))) {

							missingInterfaceNames.put(ifConfig.getS24x7Id());
						}
					});

					if (missingInterfaceNames.length() > 0) {
						missingInterfacesDeviceNames.add(deviceName);
						// Missing interface S24x7 ids are grouped under the device's S24x7 id
						// rather than its name.
						missingInterfacesMap.put(deviceConfig.getS24x7Id(), missingInterfaceNames);
					}
				}
			}
		});

		if (!devicesToActivate.isEmpty()) {
			EUMLog.log(logConstant,
					"[NetworkAsmSyncVerification] activating these devices in OPM: " + devicesToActivate);

			// All suspended devices are activated in one call after the loop, using the same
			// syncUtil instance.
			syncUtil.manageDevices(devicesToActivate, true);
		}

		// Unlike the other keys, "devices" and "devices_missing_interfaces" hold JSON objects
		// rather than comma-joined strings.
		missingResourcesJson.put("devices", devicesMissingInOPM);
		missingResourcesJson.put("devices_without_credential", String.join(",", devicesWithoutCredential));
		missingResourcesJson.put("devices_with_incorrect_type", String.join(",", devicesWithIncorrectType));

		missingResourcesJson.put("devices_missing_interfaces", missingInterfacesMap);
		EUMLog.log(logConstant, "[NetworkAsmSyncVerification] one or more interfaces missing for devices: "
				+ missingInterfacesDeviceNames);
		
		EUMLog.log(logConstant, "[NetworkAsmSyncVerification] ===== Devices Sync Verification completed =====");
	}

}
