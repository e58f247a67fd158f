package com.talrazo.probe.network.datacollection;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.router.RouterPerformanceConstants;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkAsmSyncUtil;
import com.talrazo.probe.network.tunnel.TunnelPerformanceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkFeatureUtil {

	private static final String PRIVATE_ENTERPRISE_PREFIX = ".1.3.6.1.4.1.";

	/**
	 * Enterprise ID alias mapping. Key = enterprise ID from the device sysOID,
	 * Value = set of alternate enterprise IDs whose check OIDs are also treated
	 * as relevant for that device.
	 */
	private static final Map<String, Set<String>> ENTERPRISE_ARC_ALIASES = new HashMap<>();
	static {
		ENTERPRISE_ARC_ALIASES.put("41112", new HashSet<>(Arrays.asList("4413")));
		ENTERPRISE_ARC_ALIASES.put("41916", new HashSet<>(Arrays.asList("9")));
	}

	private String deviceName = null;
	private RestAPIClient client = null;
	private NetworkAsmSyncUtil syncUtil = null;

	// Lazy-loaded caches to avoid repeated DB queries per device
	private Map<String, JSONObject> allPerfCountersInOPM = null;
	private Set<String> deviceAssociatedPerfMons = null;

	public NetworkFeatureUtil(String deviceName) {
		this.deviceName = deviceName;
		this.client = new RestAPIClient(28);
		this.syncUtil = new NetworkAsmSyncUtil(this.client);
	}

	/**
	 * Fetches the sysOID of the device via a single SNMP GET. Returns null if
	 * unavailable.
	 */
	private String getDeviceSysOid(NetworkAsmDeviceConfig deviceConfig) {
		try {
			if(deviceConfig == null) return null;

			SnmpDataFetcher snmpObj = new SnmpDataFetcher(deviceConfig);

			if (!snmpObj.hasCredData) {
				NetworkFeatureLogger.log(
						"[NetworkFeatureUtil] : No usable credential to read the sysOID of device " + deviceName);
				return null;
			}

			// sysObjectID.0 from the standard system group.
			SnmpVarBind varBind = snmpObj.snmpGetPollForOid(".1.3.6.1.2.1.1.2.0");
			if (varBind == null || varBind.getVariable() == null) return null;

			String sysOid = varBind.getVariable().toString().trim();
			if (sysOid.isEmpty()) return null;
			// The dot is added so the value can match PRIVATE_ENTERPRISE_PREFIX, which starts with
			// one: "1.3.6.1.4.1.9.1.1" becomes ".1.3.6.1.4.1.9.1.1".
			if (!sysOid.startsWith(".")) sysOid = "." + sysOid;

			NetworkFeatureLogger.log("[NetworkFeatureUtil] : sysOID of device " + deviceName + " is " + sysOid);
			return sysOid;
		} catch (Exception e) {
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception resolving sysOID for device " + deviceName);
			return null;
		}
	}

	/**
	 * Extracts the enterprise ID (first number after ".1.3.6.1.4.1.")
	 * from an OID string. Returns null if not a private enterprise OID.
	 */
	private static String extractEnterpriseId(String oid) {
		if (oid != null && oid.startsWith(PRIVATE_ENTERPRISE_PREFIX)) {
			String afterPrefix = oid.substring(PRIVATE_ENTERPRISE_PREFIX.length());
			int dotIndex = afterPrefix.indexOf('.');
			// Example: ".1.3.6.1.4.1.9.1.1208" gives "9", and ".1.3.6.1.4.1.9", with nothing after
			// the ID, also gives "9".
			return dotIndex > 0 ? afterPrefix.substring(0, dotIndex) : afterPrefix;
		}
		return null;
	}

	/**
	 * Checks whether a check OID is relevant for the device.
	 *
	 * Matching strategy:
	 * 1. Standard (non-private) OIDs (MIB-2, SNMPv2, etc.) → always relevant.
	 * 2. Private enterprise OID where enterprise IDs match → relevant.
	 * 3. Private enterprise OID where an alias matches → relevant.
	 * 4. Private enterprise OID where enterprise IDs don't match and no alias
	 *    applies → not relevant.
	 *
	 * If the device sysOID is unknown, or an enterprise ID can't be parsed,
	 * the OID is treated as relevant.
	 */
	private static boolean isOidRelevantForDevice(String checkOid, String deviceSysOid) {
		// A null sysOID lets every check OID through. That covers no usable credential, no
		// response and an exception while reading it.
		if (deviceSysOid == null || deviceSysOid.isEmpty()) return true;

		// Standard OIDs (MIB-2, SNMPv2, etc.) are vendor-agnostic — always relevant
		if (!checkOid.startsWith(PRIVATE_ENTERPRISE_PREFIX)) return true;

		String checkEnterpriseId = extractEnterpriseId(checkOid);
		String deviceEnterpriseId = extractEnterpriseId(deviceSysOid);

		// If we can't parse either, allow the template (conservative)
		if (checkEnterpriseId == null || deviceEnterpriseId == null) return true;

		// Direct match
		if (checkEnterpriseId.equals(deviceEnterpriseId)) return true;

		// Alias match for the device's enterprise ID
		Set<String> aliases = ENTERPRISE_ARC_ALIASES.get(deviceEnterpriseId);
		if (aliases != null && aliases.contains(checkEnterpriseId)) return true;

		return false;
	}

	private Map<String, JSONObject> loadAllPerfCountersFromOPM() {
		// Loaded once per instance and never reset, so counters that appear in OPM later are not
		// seen by this instance.
		if (allPerfCountersInOPM == null) {
			allPerfCountersInOPM = syncUtil.getAllPerfCountersInOPM();
		}
		return allPerfCountersInOPM;
	}

	private Set<String> loadDeviceAssociatedPerfMons() {
		if (deviceAssociatedPerfMons == null) {
			deviceAssociatedPerfMons = new HashSet<String>();
			try {
				JSONArray associatedPerfMonsArray = RestAPIClient.parseQueryResult(NetUtils
						.executeQueryInOpmDB(DCUtil.getAssociatedPerfMonsListQuery(deviceName), false, 5000));

				for (int i = 0; i < associatedPerfMonsArray.length(); i++) {
					JSONObject json = associatedPerfMonsArray.optJSONObject(i);
					// Rows for other devices are ignored, and only non-empty policy names of this
					// device are cached.
					if (json != null && deviceName.equals(json.optString("device_name"))) {
						String policyName = json.optString("policyname");
						if (!policyName.isEmpty()) {
							deviceAssociatedPerfMons.add(policyName);
						}
					}
				}
			} catch (Exception e) {
				// After a failed query the empty set stays cached, so associations are not read
				// again until a successful add resets the cache.
				NetworkFeatureLogger
						.log("[NetworkFeatureUtil] : Exception in loadDeviceAssociatedPerfMons for device " + deviceName);
				e.printStackTrace();
			}
		}
		return deviceAssociatedPerfMons;
	}

	/**
	 * Evaluates all check OIDs for the current device. For each OID where the
	 * device responds via SNMP, adds the templates associated with that OID whose
	 * feature is enabled and whose association criteria are satisfied.
	 */
	public void checkAndAddMetrics() {

		NetworkFeatureLogger.log("checkAndAddMetrics called for the device " + deviceName);

		try {
			JSONObject checkJson = NetworkFeatureConfig.getCheckOidJSon();

			Set<String> oidToCheck = checkJson.keySet();

			NetworkAsmDeviceConfig nwConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);

			// Skip device if config is not available.
			// Evaluation will resume on a later cycle when config is available.
			if (nwConfig == null) {
				NetworkFeatureLogger.log(
						"No ASM device config for " + deviceName + " - skipping feature evaluation this cycle");
				return;
			}

			// Resolve device sysOID to filter out OIDs from incompatible enterprise MIBs.
			String deviceSysOid = getDeviceSysOid(nwConfig);

			for (String oid : oidToCheck) {

				// Get ALL templates associated with this OID
				JSONArray templateNames = NetworkFeatureConfig.getTemplateNamesForCheckOid(oid);

				// Skip this OID entirely if its enterprise MIB doesn't match the device.
				if (!isOidRelevantForDevice(oid, deviceSysOid)) {
					NetworkFeatureLogger.log("Skipping OID " + oid + " (templates " + templateNames +
							") - not relevant for device " + deviceName);
					continue;
				}

				// Lazy: only run SNMP check when the first eligible template is found
				Boolean deviceRespondsForOid = null;

				for (int t = 0; t < templateNames.length(); t++) {
					
					// Each template has its own catch, so one failing template does not stop the
					// others for this OID.
					try {

						String templateName = templateNames.optString(t);
						if (templateName.isEmpty()) continue;

						JSONObject templateConfig = NetworkFeatureConfig.getTemplateConfig().optJSONObject(templateName);
						String category;
						if (templateConfig != null) {
							// getString throws when category is missing; the catch below then
							// skips only this template.
							category = templateConfig.getString("category");
						} else {
							// Fall back to the template feature map when no template config exists
							category = NetworkFeatureConfig.getTemplateFeatureMap().optString(templateName, "");
							// When the feature map has no entry either, the template is skipped.
							// When it has one, the feature looked up next equals this category.
							if (category.isEmpty()) {
								NetworkFeatureLogger.log("Template config not found for " + templateName + " - skipping for device " + deviceName);
								continue;
							}
						}

						// Determine the device feature this template represents (defaulting to its own category)
						String feature = NetworkFeatureConfig.getTemplateFeatureMap().optString(templateName, category);

						// Global settings gate: skip this template entirely if the corresponding feature is globally disabled
						if ("Router".equals(feature) && !NetworkObjectHolder.monitorRouterMetricsEnabled) {
							NetworkFeatureLogger.log("Skipping Router template " + templateName + " for device " + deviceName + " as monitor.router.metrics is disabled");
							continue;
						}
						// Only Router, Firewall and HardwareSensor have a global switch; templates
						// of any other feature pass these gates.
						if ("Firewall".equals(feature) && !NetworkObjectHolder.monitorTunnelMetricsEnabled) {
							NetworkFeatureLogger.log("Skipping Firewall template " + templateName + " for device " + deviceName + " as monitor.tunnel.metrics is disabled");
							continue;
						}
						if ("HardwareSensor".equals(feature) && !NetworkObjectHolder.monitorHardwareSensorMetricsEnabled) {
							NetworkFeatureLogger.log("Skipping HardwareSensor template " + templateName + " for device " + deviceName + " as monitor.hardware.sensor.metrics is disabled");
							continue;
						}

						// Evaluate non-OID criteria conditions first (cheap device-config checks).
						// If they fail, skip this template entirely — no SNMP needed.
						JSONObject filterCriteria = NetworkFeatureConfig.getFilterCriteria(templateName);
						if (filterCriteria != null) {
							// OID conditions count as passing here, so this can only reject on
							// device-config conditions; a pass does not mean the full criteria
							// hold. Running it before the SNMP probe keeps templates that fail on
							// config alone from costing a poll.
							if (!evaluateNonOidPreFilter(filterCriteria, nwConfig)) {
								NetworkFeatureLogger.log("Non-OID association criteria not satisfied for template " + templateName
										+ " on device " + deviceName + " - skipping SNMP check");
								continue;
							}
							NetworkFeatureLogger.log("Non-OID pre-filter passed for template " + templateName
									+ " on device " + deviceName);
						}

						// SNMP check: only once per OID, only when we have a template that needs it after non-OID criteria
						if (deviceRespondsForOid == null) {
							deviceRespondsForOid = doesDeviceRespondForOid(nwConfig, oid, templateName);
						}

						if (!deviceRespondsForOid) {
							// doesDeviceRespondForOid already logged the reason
							continue;
						}

						// SNMP passed — evaluate the full criteria, including OID conditions, when any exist.
						if (filterCriteria != null && hasOidCriteriaConditions(filterCriteria)) {
							if (!evaluateFilterCriteria(filterCriteria, nwConfig)) {
								NetworkFeatureLogger.log("OID association criteria not satisfied for template " + templateName
										+ " on device " + deviceName);
								continue;
							}
							NetworkFeatureLogger.log("All association criteria satisfied for template " + templateName
									+ " on device " + deviceName);
						} else if (filterCriteria != null) {
							NetworkFeatureLogger.log("Non-OID criteria already satisfied, OID check passed for template "
									+ templateName + " on device " + deviceName);
						} else {
							NetworkFeatureLogger.log("No filter criteria for template " + templateName
									+ " - OID check passed, proceeding to add for device " + deviceName);
						}

						NetworkFeatureLogger.log("going to add template " + templateName + " for the device " + deviceName);
						addPerfMonsToDevice(deviceName, templateName, category,
								NetworkFeatureConfig.getPdNamesOfTemplate(templateName));

					} catch(Exception e) {
						NetworkFeatureLogger.log("Exception while evaluating OID " + oid + " for device " + deviceName);
						e.printStackTrace();
					}
				}

			}
		} catch (Exception e) {
			NetworkFeatureLogger.log("Exception in checkAndAddMetrics for device " + deviceName + " : ");
			e.printStackTrace();
		}
	}

	/**
	 * The deviceName parameter, not the field, names the device in the request. type and category
	 * appear only in the error log.
	 */
	public void addPerfMonsToDevice(String deviceName, String type, String category, Set<String> perfmonNames) {

		try {
			Map<String, JSONObject> allPerfCounters = loadAllPerfCountersFromOPM();
			Set<String> associatedPerfMons = loadDeviceAssociatedPerfMons();

			List<String> graphIdsToAdd = new ArrayList<String>();

			// Names unknown to OPM and names already associated are dropped. The rest go out as
			// one comma-joined list of graph IDs, e.g. "12,15".
			for (String perfmonName : perfmonNames) {
				if (!allPerfCounters.containsKey(perfmonName)) {
					NetworkFeatureLogger.log("[NetworkFeatureUtil] : PerfCounter " + perfmonName
							+ " not found in OPM graphdetails for device " + deviceName);
					continue;
				}

				if (associatedPerfMons.contains(perfmonName)) {
					continue;
				}

				String graphId = allPerfCounters.get(perfmonName).optString("graphid");
				if (!graphId.isEmpty()) {
					graphIdsToAdd.add(graphId);
				}
			}

			if (!graphIdsToAdd.isEmpty()) {
				Map<String, String> perfMonConfig = new HashMap<String, String>();
				perfMonConfig.put("name", deviceName);
				perfMonConfig.put("selectedMonitors", StringUtils.join(graphIdsToAdd.toArray(), ","));

				// The cache is reset only after this call returns. If it throws, the old set stays
				// and the catch below runs.
				String result = client.addPerformanceMonitors(perfMonConfig);
				// Invalidate the cache so that future operations on this device reflect the changes
				deviceAssociatedPerfMons = null;

				NetworkFeatureLogger.log(
						"[NetworkFeatureUtil] : Going to Add the following perfmons : Device : " + deviceName
								+ " | Monitors : " + StringUtils.join(graphIdsToAdd.toArray(), ","));
				NetworkFeatureLogger.log("[NetworkFeatureUtil] : Result : " + result.trim());
			}
		} catch (Exception e) {
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception in addPerfMonsToDevice for device : " + deviceName
					+ " | type : " + type + " | category : " + category);
		}
	}

	/**
	 * Removes perfmons from the device based on the global settings.
	 * If removeRouter is true, it removes all router-related perfmons.
	 * If removeTunnel is true, it removes all tunnel-related perfmons.
	 */
	public void removePerfMonsFromDevice(boolean removeRouter, boolean removeTunnel) {
		try {
			Set<String> graphNamesToRemove = new HashSet<String>();
			if (removeRouter) {
				graphNamesToRemove.addAll(RouterPerformanceConstants.routerPdNames);
			}
			if (removeTunnel) {
				graphNamesToRemove.addAll(TunnelPerformanceConstants.tunnelPdNames);
			}

			// With both flags false, no API call is made.
			if (graphNamesToRemove.isEmpty()) {
				return;
			}

			// Fetch device associated perfmons from API
			String perfMonsListStr = client.getDeviceAssociatedMonitors(deviceName);
			org.json.JSONObject jsonResults = new org.json.JSONObject(perfMonsListStr);
			JSONArray perfMonitors = NetUtils.extractPerformanceMonitors(jsonResults);

			if (perfMonitors == null || perfMonitors.length() == 0) {
				return;
			}

			List<String> pollIdsToDelete = new ArrayList<String>();

			// Matching uses the API's case-sensitive "policyName" and "pollId" keys, and entries
			// without a pollId are skipped. This does not reset the associated-perfmon cache.
			for (int i = 0; i < perfMonitors.length(); i++) {
				JSONObject perfObj = perfMonitors.getJSONObject(i);
				String policyName = perfObj.optString("policyName");

				if (graphNamesToRemove.contains(policyName)) {
					if (perfObj.has("pollId")) {
						pollIdsToDelete.add(perfObj.getString("pollId"));
					}
				}
			}

			if (!pollIdsToDelete.isEmpty()) {
				Map<String, String> deleteConfig = new HashMap<String, String>();
				deleteConfig.put("name", deviceName);
				deleteConfig.put("pollId", StringUtils.join(pollIdsToDelete.toArray(), ","));

				String result = client.deletePerformanceMonitors(deleteConfig);
				NetworkFeatureLogger.log("[NetworkFeatureUtil] : Deleted perfmons for device : " + deviceName
						+ " | pollIds : " + StringUtils.join(pollIdsToDelete.toArray(), ",") + " | Result : " + result);
			} else {
				NetworkFeatureLogger.log("[NetworkFeatureUtil] : No matching router/tunnel perfmons found to delete for device : " + deviceName);
			}
		} catch (Exception e) {
			NetworkFeatureLogger
					.log("[NetworkFeatureUtil] : Exception in removePerfMonsFromDevice for device : " + deviceName
							+ " | removeRouter : " + removeRouter + " | removeTunnel : " + removeTunnel);
			e.printStackTrace();
		}
	}

	/**
	 * Evaluates a grouped conditional rule set: the "join" token on each condition specifies how it
	 * combines with the PREVIOUS condition.
	 * - "join": "AND" → this condition is grouped with the previous one (must ALL be true)
	 * - "join": "OR" or absent → this condition starts a new group; any group passing → overall true.
	 * An empty or missing condition list evaluates to true.
	 */
	private static boolean evaluateCriteriaGroups(JSONArray conditions, Predicate<JSONObject> test) {
		if (conditions == null || conditions.length() == 0) return true;

		// Group conditions:
		// condition[i] belongs to the same AND-group as condition[i-1] when its 'join' == "AND"
		List<List<JSONObject>> orGroups = new ArrayList<>();
		List<JSONObject> currentGroup = new ArrayList<>();
		// A non-object element throws here. Every caller catches that and returns true, so the
		// template or discovery check passes.
		currentGroup.add(conditions.getJSONObject(0)); // the first condition always starts the first group
		orGroups.add(currentGroup);

		// Example: conditions A, B(join AND), C(join OR), D(join AND) give (A and B) or (C and D).
		// The join of the first condition is never read. Only the exact string "AND" joins; "and"
		// or any other token starts a new group.
		for (int i = 1; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			if ("AND".equals(condition.optString("join", "OR"))) {
				currentGroup.add(condition);
			} else { // "OR" or no join token fallback
				currentGroup = new ArrayList<>();
				currentGroup.add(condition);
				orGroups.add(currentGroup);
			}
		}

		// True if ANY group passes
		for (List<JSONObject> group : orGroups) {
			boolean groupResult = true;
			for (JSONObject condition : group) {
				if (!test.test(condition)) {
					groupResult = false; break; // AND short-circuit
				}
			}
			if (groupResult) return true; // OR group passed
		}
		return false;
	}

	/**
	 * Overload that adapts the Predicate for NetworkAsmDeviceConfig.
	 * When treatOidAsSatisfied is true, OID conditions are treated as passing —
	 * used as a cheap pre-filter before SNMP checks.
	 */
	private boolean evaluateCriteriaGroups(JSONArray conditions, NetworkAsmDeviceConfig deviceConfig, boolean treatOidAsSatisfied) {
		return evaluateCriteriaGroups(conditions, condition -> {
			if (treatOidAsSatisfied && "oid".equals(condition.optString("attribute", ""))) {
				return true;
			}
			return evaluateCondition(condition, deviceConfig);
		});
	}

	/**
	 * Evaluates all association criteria conditions (device_config + oid) for a template
	 * using the grouped AND/OR logic. Returns true if the device should be assigned the template.
	 */
	private boolean evaluateFilterCriteria(JSONObject criteriaJson, NetworkAsmDeviceConfig deviceConfig) {
		try {
			return evaluateCriteriaGroups(criteriaJson.optJSONArray("association_criteria"), deviceConfig, false);
		} catch (Exception e) {
			// Any exception, such as a criteria entry that is not a JSON object, makes the
			// template count as matching, so it is added.
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception in evaluateFilterCriteria for device " + deviceName
					+ " : " + e.getMessage());
			// Default to true (non-blocking) on error
			return true;
		}
	}

	/**
	 * Performs a single SNMP bulk poll for the given check OID on the device and checks that the
	 * response lies under that OID. Used to lazily determine if a device responds for an OID only when needed.
	 */
	private boolean doesDeviceRespondForOid(NetworkAsmDeviceConfig nwConfig, String oid, String templateName) {
		SnmpDataFetcher snmpObj = new SnmpDataFetcher(nwConfig);

		SnmpVarBind[][] snmpResponse = snmpObj.snmpBulkPollForArray(new String[] { oid }, 1);
		if (snmpResponse == null || snmpResponse.length == 0 || snmpResponse[0] == null
				|| snmpResponse[0].length == 0 || snmpResponse[0][0] == null) {
			NetworkFeatureLogger.log("No SNMP response for OID " + oid + " (template " + templateName + ") on device " + deviceName + " - template not added this cycle");
			return false;
		}

		// Accept the response only if it's a child OID of the checked OID
		String responseOid = snmpResponse[0][0].getObjectID().toString();
		// Only a strict descendant passes. The trailing dot makes .1.2.30 fail for a checked OID
		// of .1.2.3, and a response OID equal to the checked OID also fails; evaluateOidCondition,
		// by contrast, accepts an exact match.
		return responseOid.startsWith(oid + ".");
	}

	/**
	 * Evaluates the association criteria before any SNMP check is performed,
	 * treating OID conditions as satisfied. Uses grouped conditional logic where
	 * a condition with "join": "AND" is grouped with the previous condition.
	 */
	private boolean evaluateNonOidPreFilter(JSONObject criteriaJson, NetworkAsmDeviceConfig deviceConfig) {
		try {
			return evaluateCriteriaGroups(criteriaJson.optJSONArray("association_criteria"), deviceConfig, true);
		} catch (Exception e) {
			// As with the full evaluation, an exception lets the template continue to the SNMP
			// probe.
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception in evaluateNonOidPreFilter for device " + deviceName
					+ " : " + e.getMessage());
			// Default to true (don't block) on error
			return true;
		}
	}

	/**
	 * Returns true if any condition in the association criteria uses an OID attribute.
	 * Used to decide whether a post-SNMP evaluateFilterCriteria call is needed.
	 */
	private static boolean hasOidCriteriaConditions(JSONObject criteriaJson) {
		JSONArray conditions = criteriaJson.optJSONArray("association_criteria");
		if (conditions == null) return false;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject cond = conditions.optJSONObject(i);
			if (cond != null && "oid".equals(cond.optString("attribute", ""))) return true;
		}
		return false;
	}

	/**
	 * Evaluates a single association criteria condition.
	 * Supports 'device_config' (ip_address, device_type) and 'oid' attributes;
	 * other attributes are matched against an empty value.
	 */
	private boolean evaluateCondition(JSONObject condition, NetworkAsmDeviceConfig deviceConfig) {
		String attribute = condition.optString("attribute", "");
		// The operator code is not used for oid conditions, which take their mode from oid_check
		// instead.
		int operator = condition.optInt("condition", 0);
		String expectedValue = condition.optString("value", "");

		String actualValue = "";

		if ("ip_address".equals(attribute)) {
			actualValue = deviceConfig.getDeviceIp();
		} else if ("device_type".equals(attribute)) {
			actualValue = deviceConfig.getDeviceTemplateAssociated();
		} else if ("oid".equals(attribute)) {
			// OID-based criteria - check via SNMP
			return evaluateOidCondition(condition, deviceConfig);
		}

		// Attributes other than ip_address and device_type leave the value empty. So NotEqualTo
		// against a non-empty value passes, and EqualTo fails.
		if (actualValue == null) actualValue = "";

		return matchOperator(operator, actualValue, expectedValue);
	}

	/**
	 * Evaluates an OID-based criteria condition via SNMP.
	 * Three modes:
	 *   - device_responds: assigns device only if SNMP responds for the OID
	 *   - value_equals: assigns device only if SNMP value EQUALS oid_value
	 *   - value_not_equals: assigns device only if SNMP value does NOT EQUAL oid_value
	 * An empty OID passes. If SNMP gives no response or fails, or the mode is unknown,
	 * the condition fails.
	 */
	private boolean evaluateOidCondition(JSONObject condition, NetworkAsmDeviceConfig deviceConfig) {
		String oid = condition.optString("value", "");
		String oidCheck = condition.optString("oid_check", "device_responds");
		String oidExpectedValue = condition.optString("oid_value", "");

		if (oid.isEmpty()) {
			return true;
		}

		try {
			SnmpDataFetcher snmpObj = new SnmpDataFetcher(deviceConfig);
			SnmpVarBind[][] snmpResponse = snmpObj.snmpBulkPollForArray(new String[]{oid}, 1);

			boolean responds = snmpResponse != null && snmpResponse.length > 0
					&& snmpResponse[0] != null && snmpResponse[0].length > 0
					&& snmpResponse[0][0] != null;

			if ("device_responds".equals(oidCheck)) {
				if (!responds) return false;
				String responseOid = snmpResponse[0][0].getObjectID().toString();
				// Here a response OID equal to the condition OID also counts.
				return responseOid.equals(oid) || responseOid.startsWith(oid + ".");
			}

			// For value-based checks, we need a successful SNMP response
			if (!responds) {
				return false;
			}

			String responseValue = snmpResponse[0][0].getVariable().toString();

			if ("value_equals".equals(oidCheck)) {
				// Values compare case-insensitively on the variable's string form.
				// value_not_equals also needs a response, so an OID the device does not answer
				// fails it rather than passing.
				return responseValue.equalsIgnoreCase(oidExpectedValue);
			} else if ("value_not_equals".equals(oidCheck)) {
				return !responseValue.equalsIgnoreCase(oidExpectedValue);
			}

			return false;
		} catch (Exception e) {
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception in evaluateOidCondition for OID " + oid
					+ " on device " + deviceName + " : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Matches two string values using the specified operator.
	 * 0=EqualTo, 1=NotEqualTo, 2=Regex, 10=StartsWith, 11=EndsWith, 12=Contains, 13=DoesNotContain
	 */
	private static boolean matchOperator(int operator, String actualValue, String expectedValue) {
		switch (operator) {
			case 0: // EqualTo
				return actualValue.equalsIgnoreCase(expectedValue);
			case 1: // NotEqualTo
				return !actualValue.equalsIgnoreCase(expectedValue);
			case 2: // Regex
				try {
					return actualValue.matches(expectedValue);
				} catch(Exception e) {
					return false;
				}
			case 10: // StartsWith
				return actualValue.toLowerCase().startsWith(expectedValue.toLowerCase());
			case 11: // EndsWith
				return actualValue.toLowerCase().endsWith(expectedValue.toLowerCase());
			case 12: // Contains
				return actualValue.toLowerCase().contains(expectedValue.toLowerCase());
			case 13: // DoesNotContain
				return !actualValue.toLowerCase().contains(expectedValue.toLowerCase());
			default:
				// Any operator code outside the listed ones matches, so an unknown code never
				// blocks a template.
				return true;
		}
	}

	/**
	 * Evaluates discovery_criteria conditions against discovered metric values,
	 * using the same grouped AND/OR logic as the association criteria.
	 * Each condition has the form {"metric": ..., "condition": ..., "value": ...}.
	 *
	 * @param criteriaJson The filter_criteria JSON object containing discovery_criteria array
	 * @param metricValues Map of metric names to their discovered values
	 * @param deviceName Device name for logging
	 * @return true if the criteria are satisfied, no conditions or metric values exist, or evaluation fails
	 */
	public static boolean evaluateDiscoveryCriteria(JSONObject criteriaJson, Map<String, String> metricValues, String deviceName) {
		try {
			JSONArray discoveryCriteria = criteriaJson.optJSONArray("discovery_criteria");
			if (discoveryCriteria == null || discoveryCriteria.length() == 0) {
				return true; // No discovery criteria, template applies
			}

			if (metricValues == null || metricValues.isEmpty()) {
				NetworkFeatureLogger.log("[NetworkFeatureUtil] : No metric values available for device "
						+ deviceName + " - skipping discovery criteria");
				return true; // No metrics to evaluate against, default to applying
			}

			return evaluateCriteriaGroups(discoveryCriteria,
					condition -> evaluateDiscoveryCondition(condition, metricValues, deviceName));

		} catch (Exception e) {
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : Exception in evaluateDiscoveryCriteria for device "
					+ deviceName + " : " + e.getMessage());
			return true; // Default to true (don't block) on error
		}
	}

	/**
	 * Evaluates a single discovery criteria condition against a discovered metric value.
	 */
	private static boolean evaluateDiscoveryCondition(JSONObject condition, Map<String, String> metricValues, String deviceName) {
		String metric = condition.optString("metric", "");
		int operator = condition.optInt("condition", 0);
		String expectedValue = condition.optString("value", "");

		String actualValue = metricValues.get(metric);
		if (actualValue == null || actualValue.isEmpty()) {
			NetworkFeatureLogger.log("[NetworkFeatureUtil] : No value for metric " + metric
					+ " on device " + deviceName);
			// A metric absent from the map passes its condition, so a group can fail only on
			// metrics that were actually discovered.
			return true; // No metric value, don't block
		}

		return matchDiscoveryOperator(operator, actualValue, expectedValue);
	}

	/**
	 * Matches a discovered metric value against the expected value using the specified operator.
	 * Supports numeric comparison for GreaterThan/LessThan operators.
	 * 0=EqualTo, 1=NotEqualTo, 2=GreaterThan, 3=LessThan, 4=GreaterThanOrEqual, 5=LessThanOrEqual
	 * 12=Contains, 13=DoesNotContain
	 */
	public static boolean matchDiscoveryOperator(int operator, String actualValue, String expectedValue) {
		// Codes differ from matchOperator: 2 is GreaterThan here, not Regex. 10 and 11 have no
		// case, so they fall to the default and always match.
		switch (operator) {
			case 0: // EqualTo
				return actualValue.equalsIgnoreCase(expectedValue);
			case 1: // NotEqualTo
				return !actualValue.equalsIgnoreCase(expectedValue);
			case 2: // GreaterThan (numeric)
				try {
					// If either side is not a number, comparison falls back to case-insensitive
					// string order. "9" against "10" compares as 9 < 10, but "9a" against "10"
					// compares as strings, and "9a" sorts after "10".
					return Double.parseDouble(actualValue) > Double.parseDouble(expectedValue);
				} catch (NumberFormatException e) {
					return actualValue.compareToIgnoreCase(expectedValue) > 0;
				}
			case 3: // LessThan (numeric)
				try {
					return Double.parseDouble(actualValue) < Double.parseDouble(expectedValue);
				} catch (NumberFormatException e) {
					return actualValue.compareToIgnoreCase(expectedValue) < 0;
				}
			case 4: // GreaterThanOrEqual (numeric)
				try {
					return Double.parseDouble(actualValue) >= Double.parseDouble(expectedValue);
				} catch (NumberFormatException e) {
					return actualValue.compareToIgnoreCase(expectedValue) >= 0;
				}
			case 5: // LessThanOrEqual (numeric)
				try {
					return Double.parseDouble(actualValue) <= Double.parseDouble(expectedValue);
				} catch (NumberFormatException e) {
					return actualValue.compareToIgnoreCase(expectedValue) <= 0;
				}
			case 12: // Contains
				return actualValue.toLowerCase().contains(expectedValue.toLowerCase());
			case 13: // DoesNotContain
				return !actualValue.toLowerCase().contains(expectedValue.toLowerCase());
			default:
				return true; // Unknown operator, default to matching
		}
	}

}
