/*
 * Reads device-template, sysOid, graph, vendor/category, polling-protocol and status-poll data
 * from an OpManager server by sending SQL through a RestAPIClient and turning the JSON rows into
 * lookup maps keyed by name. It also pushes changes back: managing or unmanaging devices and
 * interfaces, rediscovering a device and re-associating its template, capping poll intervals, and
 * updating one device's poll frequency. Each instance holds one client plus a migration flag,
 * which is handed to parseQueryResult and executeDBQuery and picks the log category. The SQL
 * readers catch any exception and return whatever their map held by then, so callers see an empty
 * or partly filled map rather than an error. The two static helpers use neither field.
 */
package com.talrazo.probe.network.sync;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmDeviceTemplatesConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.server.util.ServerUtil;
import com.talrazo.probe.wlc.util.WLCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkAsmSyncUtil
{

	/**
	 * Client for the queries and OpManager API calls below; manageAllInterfaces uses the client
	 * passed to it, and updatePollIntervalForAllPerfCounters goes through OpManagerUtil instead.
	 */
	RestAPIClient client;

	/**
	 * Passed with every query result to parseQueryResult and to executeDBQuery; it is public and
	 * can be changed after construction.
	 */
	public boolean isMigration = false;
	/**
	 * Category for EUMLog calls from instance methods; the static helpers log under "NETWORK"
	 * instead.
	 */
	private String logConstant = "NETWORK_SYNC";

	public NetworkAsmSyncUtil(RestAPIClient apiClient)
	{
		this.client = apiClient;
	}

	/**
	 * With false, the defaults set by the chained constructor stay as they are, so this matches
	 * the one-argument constructor.
	 */
	public NetworkAsmSyncUtil(RestAPIClient apiClient, boolean isMigration)
	{
		this(apiClient);
		if(isMigration)
		{
			this.isMigration = true;
			this.logConstant = "NETWORK_MIGRATION";
		}
	}

	public Map<String, String> getTemplateVsTypeIdMap()
	{
		// Keyed by template name; if two rows share a template name, the later row's type id
		// replaces the earlier one.
		Map<String, String> templatesMap = new HashMap<>();
		try
		{
			JSONArray queryResult = RestAPIClient.parseQueryResult(client.submitQuery("SELECT * FROM devicepackage"), isMigration);
			queryResult.forEach(obj -> {
				JSONObject json = (JSONObject) obj; // "devicetypeid" , "devicetype"
				String typeId = json.getString("devicetypeid");
				String templateName = json.getString("devicetype");
				// getString throws when a key is missing, which the catch below absorbs, ending
				// the loop and returning only the rows read so far.
				if (!templateName.isEmpty() && !typeId.isEmpty())
				{ // Skip blank strings
					templatesMap.put(templateName, typeId);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return templatesMap;
	}

	public Map<String, String> getSysOidTemplateMap()
	{
		Map<String, String> retMap = new HashMap<>();
		try
		{
			// The join attaches a template name to each sysOid, so the map goes from sysOid to
			// template name rather than to type id.
			JSONArray queryResult = RestAPIClient.parseQueryResult(client.submitQuery("SELECT devicetype, sysoid FROM devicetypetosysoid INNER JOIN devicepackage ON devicetypetosysoid.devicetypeid=devicepackage.devicetypeid"), isMigration);
			queryResult.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String sysOid = json.getString("sysoid");
				String templateName = json.getString("devicetype");
				if (retMap.containsKey(sysOid))
				{ // Same sysOid mapped to more than one template; the last one wins
					EUMLog.log(logConstant, "[NetworkAsmSyncUtil] DUPLICATE_SYSOID ==== sysOid: "+sysOid+" | templateName: "+templateName);
				}
				retMap.put(sysOid, templateName);
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retMap;
	}

	public Set<String> getWLCAPDevices()
	{
		Set<String> retSet = new HashSet<>();
		try
		{
			// The union returns WLC controllers that are also OpManager objects, plus access
			// points whose report server is such a controller; union all can repeat a name, and
			// the Set collapses repeats.
			String queryResponse = client.submitQuery("select a.name from wlcobject a inner join opmanagerobject b on a.name = b.name union all select c.name from apdetails c inner join opmanagerobject d on c.name = d.name inner join wlcobject e on c.reportserver = e.name");
			// Logs the whole raw response before parsing, so its size grows with the number of
			// controllers and access points.
			WLCLogger.log("[NetworkAsmSyncUtil] : WLC AP Devices queryResponse: "+queryResponse);
			JSONArray queryResult = RestAPIClient.parseQueryResult(queryResponse, isMigration);
			queryResult.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String devName = json.getString("name");
				retSet.add(devName);
			});
		}
		catch (Exception ex)
		{
			WLCLogger.log("[NetworkAsmSyncUtil] : Exception occured while getting the WLCAP devices", ex);
		}
		return retSet;
	}

	public Map<String, JSONObject> getDevicesListMap()
	{
		Map<String, JSONObject> retMap = new HashMap<>();
		// No try block here, so any failure from the client or a row lacking deviceName propagates
		// to the caller; a repeated deviceName keeps the later JSON.
		JSONArray devicesList = client.getDevicesList();
		devicesList.forEach(obj -> {
			JSONObject deviceJson = (JSONObject) obj;
			String deviceName = deviceJson.getString("deviceName");
			retMap.put(deviceName, deviceJson);
		});
		return retMap;
	}

	public Map<Integer, JSONObject> getInterfacesConfigMap(String deviceName)
	{
		Map<Integer, JSONObject> retMap = new HashMap<>();
		JSONArray interfacesList = client.getInterfacesConfig(deviceName);
		interfacesList.forEach(obj -> {
			JSONObject intfJson = (JSONObject) obj;
			int ifIndex = intfJson.getInt("ifIndex");
			// The first row for an ifIndex is always stored, and a later row replaces it only if
			// that row is managed. For example, ifIndex 5 unmanaged then managed keeps the managed
			// one, managed then unmanaged still keeps the managed one, and two managed rows keep
			// the later.
			if (!retMap.containsKey(ifIndex) || (retMap.containsKey(ifIndex) && intfJson.optBoolean("managed")))
			{ // If already an entry of same ifIndex exist then monitored entry must be given importance.
				retMap.put(ifIndex, intfJson);
			}
		});
		return retMap;
	}

	public Map<String, JSONObject> getPerfCounterPollingDetailsMap()
	{
		Map<String, JSONObject> retMap = new HashMap<>();
		try
		{
			// Keyed by graph name only, so when one graph joins several poll-map rows, the last
			// row read is the one kept.
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("SELECT * FROM graphtopollmap INNER JOIN graphdetails ON graphdetails.graphid=graphtopollmap.graphid"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String graphName = json.getString("graphname");
				retMap.put(graphName, json);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retMap;
	}

	public Map<String, JSONObject> getAllPerfCountersInOPM()
	{
		Map<String, JSONObject> retMap = new HashMap<>();
		try
		{
			// Covers every row of graphdetails, including graphs that have no poll-map rows and so
			// are absent from getPerfCounterPollingDetailsMap.
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("SELECT * FROM graphdetails"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String graphName = json.getString("graphname");
				retMap.put(graphName, json);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retMap;
	}

	/**
	 * This method extracts the monitors of a specific type from the monitors api response
	 * @param perfMons - JSON Object from the monitors API
	 * @param perfMonType - performanceMonitors|serviceMonitors|processMonitors
	 * @return Map which consists of the monitor name as key and its corresponding JSON Object
	 */
	public Map<String, JSONObject> getAssociatedPerfMonsOfDevice(JSONObject perfMons, String perfMonType)
	{
		Map<String, JSONObject> retMap = new HashMap<>();
		try
		{
			JSONObject performanceMonitors = perfMons.optJSONObject(perfMonType);
			if (performanceMonitors != null)
			{
				JSONArray monitors = performanceMonitors.optJSONArray("monitors");
				if (monitors != null)
				{
					monitors.forEach(monitorObj -> {
						JSONObject json = (JSONObject) monitorObj;
						// Performance monitors are keyed by policyName and the other types by
						// name; a monitor missing its field throws, and the catch returns the
						// monitors read so far.
						String perfName = json.getString("performanceMonitors".equals(perfMonType) ? "policyName" : "name"); // performanceMonitors policy uses policyName and service monitor uses name field
						if ("processMonitors".equals(perfMonType))
						{
							// Process monitors get a key built from name, path and command-line
							// arguments, so two processes with one name but different paths or
							// arguments stay as separate entries.
							perfName = ServerUtil.buildProcessUniqueName(json.getString("name"), json.getString("path"), json.getString("cmdLineArgs"));
						}
						retMap.put(perfName, json);
					});
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retMap;
	}

	public void manageDevices(List<String> monitors, boolean manageFlag)
	{
		manageDevicesOrInterfaces(monitors, manageFlag, false);
	}

	public void manageDevicesOrInterfaces(List<String> monitors, boolean manageFlag, boolean isInterface)
	{

		Map<String, String> configMap = new HashMap<>();
		configMap.put("manage", String.valueOf(manageFlag));
		// All names go in one comma-joined request, so a single setManaged call covers the whole
		// list.
		configMap.put("name", String.join(",", monitors));
		if (isInterface)
		{
			// These extra keys tell setManaged the names are interfaces; without them the request
			// is sent as a device request.
			configMap.put("type", "INTERFACE");
			configMap.put("isInterface", String.valueOf(true));
		}
		// The result is only logged, not returned, so callers cannot tell whether the change was
		// applied.
		String result = client.setManaged(configMap);
		EUMLog.log(logConstant, "[NetworkAsmSyncUtil] suspendDevices result: " + result);
	}

	public String rediscoverDevice(String deviceName, String credentialName, String templateName, String wmiCredential)
	{

		// Rediscover
		Map<String, String> configMap = new HashMap<>();
		configMap.put("name", deviceName);
		configMap.put("snmpCredentialNames", credentialName);
		// The WMI credential is sent only when non-null and non-empty; otherwise only the SNMP
		// credential goes with the rediscovery.
		if(wmiCredential != null && !wmiCredential.isEmpty())
		{
			configMap.put("wmiCredentialNames", wmiCredential);
		}
		// The rediscovery result is not checked, and the template association below runs whatever
		// it returned.
		String result = client.directQueryToOPM("/api/json/device/RediscoverDevice", configMap, "POST");

		// Associate Device Template again after rediscovery
		HashMap<String, String> associateConfigMap = new HashMap<String, String>();
		associateConfigMap.put("typeName", templateName); // typeName is the key for Template Name in this API
		associateConfigMap.put("selectedDevices", deviceName); // Selected Devices should contain only the device to be
		// associated
		String associateTemplateResult = client.associateDeviceTemplate(associateConfigMap);

		// Both API responses come back in one string separated by " | ", rediscovery first.
		return result + " | " + associateTemplateResult;
	}

	public void updatePollIntervalForAllPerfCounters()
	{
		List<String> queries = new ArrayList<>();
		// Only intervals above 300 are lowered to 300 and smaller ones are left alone: 600 becomes
		// 300, 120 stays 120.
		queries.add("UPDATE devicepackagetograph SET dtinterval = 300 WHERE dtinterval > 300");
		queries.add("UPDATE polldatatemplate SET timeinterval = 300 WHERE timeinterval > 300");
		// Both updates are sent in one executeDBQuery call, and its result is only logged.
		String result = OpManagerUtil.executeDBQuery(null, queries, isMigration);
		EUMLog.log(logConstant, "[NetworkAsmSyncUtil] updatePollIntervalForAllPerfCounters result: " + result);
	}

	public Map<String, List<String>> getAllTemplatesToGraphNamesMap()
	{
		Map<String, List<String>> retMap = new HashMap<>();
		try
		{
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("select graphdetails.graphname, devicepackage.devicetype from devicepackagetograph inner join graphdetails on graphdetails.graphid=devicepackagetograph.graphid inner join devicepackage on devicepackagetograph.devicetypeid=devicepackage.devicetypeid"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String graphName = json.getString("graphname");
				String templateName = json.getString("devicetype");
				// Groups graph names under their template; a row repeated by the joins adds the
				// same graph name to the list again.
				if (retMap.containsKey(templateName))
				{
					retMap.get(templateName).add(graphName);
				}
				else
				{
					List<String> list = new ArrayList<>();
					list.add(graphName);
					retMap.put(templateName, list);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retMap;
	}

	public List<String> getPerfCountersGraphNames(NetworkAsmDeviceTemplatesConfig templateConfig)
	{
		List<String> retList = new ArrayList<>();
		JSONArray perfArray = templateConfig.getPerfCountersArray();
		// A template config with no perf-counter array gives an empty list; an entry without
		// graphName throws to the caller, since nothing here catches it.
		if (perfArray != null)
		{
			perfArray.forEach(obj -> {
				JSONObject perfJson = (JSONObject) obj;
				String graphName = perfJson.getString("graphName");
				retList.add(graphName);
			});
		}
		return retList;
	}

	/**
	 * Fills the two maps the caller passes in, keyed by template name; a template joined to
	 * several vendors or categories keeps the last one read in each map.
	 */
	public void populateTemplateVendorCategoriesMap(Map<String, String> vendorMap, Map<String, String> categoriesMap)
	{
		try
		{
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("SELECT categorydefinition.categoryname, vendordetails.name, devicepackage.devicetype FROM devicepackage INNER JOIN devicepackagetovendor ON devicepackage.devicetypeid=devicepackagetovendor.devicetypeid INNER JOIN vendordetails ON vendordetails.vendorid=devicepackagetovendor.vendorid INNER JOIN devicepackagetocategory ON devicepackagetocategory.devicetypeid=devicepackagetovendor.devicetypeid INNER JOIN categorydefinition ON categorydefinition.categoryid=devicepackagetocategory.categoryid"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				String categoryName = json.getString("categoryname");
				String vendorName = json.getString("name");
				String templateName = json.getString("devicetype");
				vendorMap.put(templateName, vendorName);
				categoriesMap.put(templateName, categoryName);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isDeviceSuspendedInOPM(JSONObject json)
	{
		// A statusNum of "7" counts as suspended; when the field is absent optString gives an
		// empty string, so the result is false.
		return json.optString("statusNum").equals("7");
	}

	public Map<String, JSONObject> fetchDeviceNamePollingProtocolMap()
	{
		Map<String, JSONObject> retMap = new HashMap<>();
		try
		{
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("SELECT NAME,PORTNUMBER FROM opmanagerobject;"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				// A missing port gives -1, so only a positive port selects TCP. For example, 8080
				// yields TCP with port "8080", while 0 or no value yields ICMP with no port key.
				int portNumber = json.optInt("portnumber", -1);
				String deviceName = json.getString("name");
				JSONObject protocolDetails = new JSONObject();
				if (portNumber > 0)
				{
					protocolDetails.put("protocol", "TCP");
					protocolDetails.put("port", String.valueOf(portNumber));
					retMap.put(deviceName, protocolDetails);
				}
				else
				{
					protocolDetails.put("protocol", "ICMP");
					retMap.put(deviceName, protocolDetails);
				}

			});
		}
		catch (Exception ex)
		{
			EUMLog.log(logConstant, "[NetworkAsmSyncUtil] fetchDeviceNamePollingProtocolMap Exception");
			ex.printStackTrace();
		}
		return retMap;
	}

	public Map<String, Long> fetchDeviceNameStatusPollingIntervalMap()
	{
		Map<String, Long> retMap = new HashMap<>();
		try
		{
			JSONArray array = RestAPIClient.parseQueryResult(client.submitQuery("select name,pollinterval from managedobject where uclass='com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller';"), isMigration);
			array.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				// Integer division turns seconds into whole minutes, truncating: 300 gives 5, 90
				// gives 1 and 30 gives 0; a missing value defaults to 300 and so gives 5.
				long interval = (json.optLong("pollinterval", 300)/(TimeUnit.MINUTES.toSeconds(1))); // Poll Interval in OPM is seconds(300)->Poll Interval in A24x7 is in minutes(5)
				String deviceName = json.getString("name");
				retMap.put(deviceName, interval);

			});
		}
		catch (Exception ex)
		{
			EUMLog.log(logConstant, "[NetworkAsmSyncUtil] fetchDeviceNamePollingProtocolMap Exception");
			ex.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Manages or unmanages all interfaces of the given device.
	 * @param apiClient - client used to fetch the interfaces list
	 * @param deviceConfig - device whose interfaces are updated
	 * @param manage - true to manage, false to unmanage
	 */
	public void manageAllInterfaces(RestAPIClient apiClient, NetworkAsmDeviceConfig deviceConfig, boolean manage)
	{
		// Fetch the interfaces list from the OpManagerAPI
		JSONArray interfacesList = apiClient.getInterfacesList(deviceConfig.getDeviceName());

		// iterate through each and populate the interfaceIndexes->Set
		Set<Long> interfaceIndexes = new HashSet<>();
		// Array entries that are not objects, or that have an empty ifIndex, are skipped.
		for(int itr=0; itr < interfacesList.length(); itr++)
		{
			JSONObject json = interfacesList.optJSONObject(itr);
			if(json != null)
			{
				String indexString = json.optString("ifIndex");
				if(!indexString.isEmpty())
				{
					// A non-numeric ifIndex throws NumberFormatException here, and nothing in this
					// method catches it, so no interfaces are updated.
					interfaceIndexes.add(Long.parseLong(indexString));
				}
			}
		}

		// Apply the manage flag to all collected interface indexes
		NetUtils.manageInterfaces(interfaceIndexes, deviceConfig.getDeviceName(), manage);
	}

	/**
	 * Strips a positive numeric "_N" suffix from device names that are IP addresses
	 * @param deviceName - deviceName
	 * @return formatted deviceName
	 */
	public static String getValidDeviceName(String deviceName)
	{
		if(deviceName != null && deviceName.contains("_"))
		{
			int index = deviceName.lastIndexOf("_");
			String suffix = deviceName.substring(index + 1);
			String prefix = deviceName.substring(0, index);
			int num = 0;
			try {
				// On a non-numeric suffix, num stays 0, which fails the num > 0 test below and
				// keeps the name as given.
				num = Integer.parseInt(suffix);
			} catch (NumberFormatException e) {
				EUMLog.log("NETWORK", "[NetworkSyncUtil] The suffix is not an int. So, considering it as a proper device name: " + deviceName);
			}
			// The prefix must be a dotted IPv4 address with every octet from 0 to 255, or a full
			// eight-group IPv6 address in lowercase hex; compressed IPv6 forms such as "::1" do
			// not match.
			if (num > 0 && (prefix.matches("((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))") || prefix.matches("((([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}))"))) {
				deviceName = prefix;
			}
		}
		return deviceName;
	}

	public static void updatePollFrequencyForDevice(String deviceName)
	{
		// A device absent from the module config map is skipped without any log line.
		NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
		if (deviceConfig != null)
		{
			long pollFrequency = deviceConfig.getPollFrequency();
			// Being static, this builds its own client rather than using an instance's client.
			RestAPIClient client = new RestAPIClient();
			// DCUtil builds the SQL from the device name and its poll frequency; the frequency is
			// logged as minutes.
			String result = client.submitQuery(DCUtil.getUpdatePollFrequencyQuery(deviceName, pollFrequency));
			EUMLog.log("NETWORK", "[NetworkSyncUtil] Poll frequency update result for " + deviceName +
					" as " + pollFrequency + " mins: " + result);

			// When status polling is enabled globally, its interval overrides the device's own
			// poll frequency for the Monitoring value.
			long sPollFrequency = NetworkObjectHolder.statusPollEnabled ? NetworkObjectHolder.statusPollInterval : deviceConfig.getPollFrequency();
			HashMap<String, String> configMap = new HashMap<>();
			configMap.put("name", deviceName);
			configMap.put("Monitoring", String.valueOf(sPollFrequency));
			String resp = client.editDeviceDetails(configMap);
			EUMLog.log("NETWORK",  "[NetworkSyncUtil] Device details updated for "+deviceName+": " + resp);
		}
	}
}
