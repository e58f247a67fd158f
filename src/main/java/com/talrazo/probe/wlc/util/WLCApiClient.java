/*
 * Wraps REST calls and direct database queries against the monitoring server to list, add, update
 * and delete wireless LAN controllers and their access points, and to read AP, SSID, rogue and
 * client data. Each public method catches its own exceptions, logs them with the instance's
 * logText prefix and returns an empty collection, null, an empty string or a fixed error JSON
 * string instead of throwing. REST calls go through the inherited invokeRestAPI. SQL is built by
 * concatenating values passed through escapeSqlLiteral and is run either with submitQuery or with
 * OpManagerUtil.executeDBQuery, then parsed into a JSONArray by parseQueryResult.
 * processWlcDeviceAsNetworkMonitor ties several of these together to make a controller monitored
 * as a network device.
 */
package com.talrazo.probe.wlc.util;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WLCApiClient extends RestAPIClient {

	/**
	 * Keeps the caller's log prefix and routes output to the default logger, because "WLC" matches
	 * no specific case in log.
	 */
	public WLCApiClient(String logText) {
		this.logText = logText;
		this.logFile = "WLC";
	}

	public WLCApiClient() {
		this.logText = "[WLC_API] : ";
		this.logFile = "WLC";
	}
	
	/**
	 * logFile picks the logger in log: "WLCDC", "APDC", "WLCUPLOAD" and "APUPLOAD" each select a
	 * dedicated logger, and any other value selects the general one.
	 */
	public WLCApiClient(String logText, String logFile) {
		this.logText = logText;
		this.logFile = logFile;
	}

	/**
	 * Passes one of two different values to the parent constructor depending on migration mode,
	 * and marks migration in the log prefix so its entries can be told apart.
	 */
	public WLCApiClient(Boolean isMigration) {
		super(isMigration ? 5 : 1);
		this.logText = isMigration ? "[WLC_API - Migration] : " : "[WLC_API] : ";
	}

	/**
	 * Only the methods that call log honour logFile; most methods here write to WLCLogger.log
	 * directly, whatever logFile holds.
	 */
	public void log(String msg, Throwable th) {
		switch (logFile) {
			case "WLCDC" -> WLCLogger.wlcDcLog(logText + msg, th);
			case "APDC" -> WLCLogger.apDcLog(logText + msg, th);
			case "WLCUPLOAD" -> WLCLogger.wlcUploadLog(logText + msg, th);
			case "APUPLOAD" -> WLCLogger.apUploadLog(logText + msg, th);
			default -> WLCLogger.log(logText + msg, th);
		}
	}

	@Override
	public String getDeviceSummary(String deviceName) {
		// Returned unchanged when the call throws, so callers always get a JSON string that
		// carries an "error" key on failure.
		String result = "{\"error\":\"BatException in invoking this api.\"}";
		try {
			String api = "/api/json/device/getDeviceSummary";
			Map<String, String> param = new HashMap<>();
			param.put("name", deviceName);
			param.put("isFluidic", "true");
			param.put("snapType", "MonitoringDevice");
			// The three fixed parameters are sent on every call; only the device name changes.
			result = invokeRestAPI(api, "GET", param);
		} catch (Exception e) {
			log("Exception in getDeviceSummary", e);
		}
		return result;
	}

	public String getDeviceCompleteDetail(String deviceName) {
		String result = "{\"error\":\"BatException in invoking this api.\"}";
		try {
			String api = "/api/json/device/getDeviceCompleteDetails";
			Map<String, String> param = new HashMap<>();
			param.put("name", deviceName);
			result = invokeRestAPI(api, "GET", param);
		} catch (Exception e) {
			// If invokeRestAPI throws, result still holds the default error string, so that string
			// is what gets logged here.
			log("Exception in getDeviceCompleteDetail with result : " + result, e);
		}
		return result;
	}

	public Map<String, JSONObject> getAPCompleteDetails() {
		// A null list is passed on to WLCUtil.getAPCompleteDetailsQuery, which builds the query
		// for that case.
		return getAPCompleteDetails(null);
	}

	public Map<String, JSONObject> getAPCompleteDetails(List<String> apNames) {
		Map<String, JSONObject> apCompleteDetails = new HashMap<>();
		try {
			String query = WLCUtil.getAPCompleteDetailsQuery(apNames);
			String queryResult = OpManagerUtil.executeDBQuery(query, null, false, 2000);
			JSONArray result = parseQueryResult(queryResult, this.logFile);
			// Rows are keyed by AP name, so when two rows share a name the later row replaces the
			// earlier one.
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				String apName = obj.getString("name");
				apCompleteDetails.put(apName, obj);
			}
		} catch (Exception e) {
			log("Exception in getAPCompleteDetails", e);
		}
		// An exception part way through the loop still returns the entries added before it, so the
		// map can be partial.
		return apCompleteDetails;
	}

	public Map<String, JSONObject> getWLCAsNetworkCompleteDetails() {
		Map<String, JSONObject> wLCAsNetworkCompleteDetails = new HashMap<>();
		try {
			String query = WLCUtil.getWLCAsNetworkCompleteDetailsQuery();
			// Runs through the inherited submitQuery, while the AP queries above and below use
			// OpManagerUtil.executeDBQuery directly.
			String queryResult = submitQuery(query);
			JSONArray result = parseQueryResult(queryResult, this.logFile);
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				String wlcName = obj.getString("name");
				wLCAsNetworkCompleteDetails.put(wlcName, obj);
			}
		} catch (Exception e) {
			log("Exception in getWLCAsNetworkCompleteDetails, while getting WLC as network complete details", e);
		}
		return wLCAsNetworkCompleteDetails;
	}

	public Map<String, JSONObject> getAllDeviceMap() {
		Map<String, JSONObject> opmDevices = new HashMap<>();
		String response = "";
		try {
			String api = "/api/json/v2/device/listDevices";
			Map<String, String> params = new HashMap<>();
			params.put("classification", "Network");
			params.put("isMapView", "false");

			response = invokeRestAPI(api, "GET", params);

			JSONObject jsonResponse = new JSONObject(response);
			// A response without "rows" is treated as no devices and returns the empty map without
			// raising an error.
			if (!jsonResponse.has("rows")) {
				WLCLogger.log(logText + "No devices available in OPM. Response : " + response);
				return opmDevices;
			}

			JSONArray rows = jsonResponse.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String deviceName = row.getString("deviceName");
				String ipAddress = row.getString("ipaddress");
				// Each row is stored twice, under its IP and under its name, so callers can look
				// up either way. When the name equals the IP there is only one entry, and a later
				// row with the same key replaces the earlier one.
				opmDevices.put(ipAddress, row);
				opmDevices.put(deviceName, row);
			}
		} catch (Exception e) {
			// Logged through WLCLogger.log directly, so the logFile routing does not apply to this
			// method.
			WLCLogger.log(logText + "Exception in getWLCDeviceList with response : " + response, e);
		}
		return opmDevices;
	}
	
	public JSONObject getAccessPointOPMConfig (String wlcName, String macAddress) {
		JSONObject apConfig = null;
		// Built outside the try so the catch can log it. escapeSqlLiteral doubles single quotes,
		// so a name such as it's becomes it''s inside the literal.
		String query = "select * from apdetails where reportserver = '" + escapeSqlLiteral(wlcName) + "' and macaddress = '" + escapeSqlLiteral(macAddress) + "'";
		try {
			JSONArray apResponse = parseQueryResult(submitQuery(query), this.logFile);
			// Only the first matching row is used. The result stays null when nothing matches or
			// when the query or parsing fails, so callers must check for null.
			if (!apResponse.isEmpty()) {
				apConfig = apResponse.getJSONObject(0);
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getAccessPointOPMConfig with query : " + query, e);
		}
		return apConfig;
	}

	public JSONArray getAPList (String wlcName, String apName, String apIpAddress) {
		JSONArray apList = new JSONArray();
		String apListResponse = "";
		try {
			// Joins apdetails with managedobject so each AP row also carries displayname and its
			// managed flag, which is renamed opm_managed so it does not clash with a column from
			// ap.*.
			StringBuilder query = new StringBuilder("select ap.*,mo.displayname,mo.managed AS opm_managed from apdetails ap inner join managedobject mo on ap.moid = mo.moid where ap.reportserver = '").append(escapeSqlLiteral(wlcName)).append("'");
			// The Removed filter is added only when this server flag is set. Otherwise APs in any
			// connectivity status are returned.
			if (NetworkObjectHolder.isOPMVersion1285) {
				query.append(" and ap.CONNECTIVITYSTATUS != 'Removed'");
			}
			// With both filters given, an AP matches by name or by IP. With one given, only that
			// filter applies. With neither, every AP reported by the controller is returned. An
			// empty string counts the same as null.
			if (apName != null && apIpAddress != null && !apName.isEmpty() && !apIpAddress.isEmpty()) {
				query.append(" and (ap.name = '").append(escapeSqlLiteral(apName)).append("' or ap.ipaddress = '").append(escapeSqlLiteral(apIpAddress)).append("')");
			} else {
				if (apName != null && !apName.isEmpty()) {
					query.append(" and ap.name = '").append(escapeSqlLiteral(apName)).append("'");
				}
				if (apIpAddress != null && !apIpAddress.isEmpty()) {
					query.append(" and ap.ipaddress = '").append(escapeSqlLiteral(apIpAddress)).append("'");
				}
			}
			// A failure leaves apList as the empty JSONArray created above, so callers can loop
			// over the result without a null check.
			apListResponse = OpManagerUtil.executeDBQuery(query.toString(), null, false, 2000);
			apList = parseQueryResult(apListResponse, this.logFile);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getAPList with response : " + apListResponse, e);
		}
		return apList;
	}

	public Map<String, JSONObject> getAPMacAddrMap(String deviceName) {
		Map<String, JSONObject> apMacMap = new HashMap<>();
		try {
			// Passes null for both filters, so every AP of the controller is listed, then keys
			// them by MAC address. A duplicate MAC keeps the last row, and a row without
			// macaddress makes getString throw, which ends the loop with a partial map.
			JSONArray apList = getAPList(deviceName, null, null);
			for (int i = 0; i < apList.length(); i++) {
				JSONObject ap = apList.getJSONObject(i);
				String macAddress = ap.getString("macaddress");
				apMacMap.put(macAddress, ap);
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getAPMacAddrMap with response : " + e.getMessage(), e);
		}
		return apMacMap;
	}

	public String getRogueSSIDList (String deviceName) {
		String response = "";
		try {
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", deviceName);
			String api = "/api/json/v2/wireless/getAllRogueAPs";
			// Returns the raw response text without parsing it. An empty string means the call
			// threw before any response arrived.
			response = invokeRestAPI(api, "GET", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getRogueSSIDList with response : " + response, e);
		}
		return response;
	}

	public String getSSIDDetails (String deviceName) {
		String response = "";
		try {
			String api = "/api/json/v2/wireless/getWirelessNetworkDetails";
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", deviceName);
			// Like getRogueSSIDList, the response is passed through as a string and "" signals a
			// failed call.
			response = invokeRestAPI(api, "GET", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getSSIDDetails with response : " + response, e);
		}
		return response;
	}

	public Set<String> getSSIDAPList (String deviceName, String ssidName) {
		String response = "";
		Set<String> aps = new HashSet<>();
		try {
			// Maps SSID rows to APs through WLCAPSSIDDetails.parentobj matching apdetails.name,
			// limited to one controller and one SSID name.
			String query = "select ipaddress from apdetails inner join WLCAPSSIDDetails on apdetails.name = parentobj where reportserver = '" + escapeSqlLiteral(deviceName) + "' and ssidname = '" + escapeSqlLiteral(ssidName) + "'";
			response = OpManagerUtil.executeDBQuery(query, null, false, 2000);
			JSONArray result = parseQueryResult(response, this.logFile);
			for (int i = 0; i < result.length(); i++) {
				JSONObject row = result.getJSONObject(i);
				String apIp = row.getString("ipaddress");
				// Collected into a set, so an AP linked to the SSID through several rows appears
				// once.
				aps.add(apIp);
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getSSIDAPList with response : " + response, e);
		}
		return aps;
	}

	public JSONObject getWLCDevicesIPMap() {
		// Keyed by controller IP. Each value is the listDevices row, plus a "credential" field
		// once the credential query has run.
		JSONObject wlcDevices = new JSONObject();
		String response = "";
		try {
			// Maps device name to IP so that credential rows, which are keyed by
			// managedobject.name, can be traced back to the IP keys of wlcDevices.
			JSONObject hostIPMap = new JSONObject();
			String api = "/api/json/v2/device/listDevices";
			Map<String, String> params = new HashMap<>();
			params.put("classification", "Wireless");
			params.put("category", "WirelessLANController");
			params.put("isMapView", "false");
			response = invokeRestAPI(api, "GET", params);

			JSONObject jsonResponse = new JSONObject(response);
			// Returns before the IN clause is built, so the credential query never runs with an
			// empty list.
			if (!jsonResponse.has("rows") || jsonResponse.getJSONArray("rows").isEmpty()) {
				WLCLogger.log(logText + "No WLC devices available in OPM. Response : " + response);
				return wlcDevices;
			}

			Set<String> deviceNames = new HashSet<>();
			JSONArray rows = jsonResponse.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String deviceName = row.getString("deviceName");
				String ipAddress = row.getString("ipaddress");
				wlcDevices.put(ipAddress, row);
				hostIPMap.put(deviceName, ipAddress);
				// Each name is quoted and escaped here, so the later String.join produces a list
				// of SQL literals such as 'wlc1','wlc2'.
				deviceNames.add("'" + escapeSqlLiteral(deviceName) + "'");
			}
			String wlcIpInClause = String.join(",", deviceNames);
			String query = "select managedobject.name,credentialmanager.credentialname from managedobject inner join snmpcredentialmap on managedobject.moid = snmpcredentialmap.moid inner join credentialmanager on snmpcredentialmap.credentialid = credentialmanager.credentialid where managedobject.name in ("
							+ wlcIpInClause + ")";
			WLCLogger.log(logText + "Query to get WLC credentials : " + query);

			String sqlResult = submitQuery(query);
			WLCLogger.log(logText + "SQL Result : " + sqlResult);
			JSONArray data = parseQueryResult(sqlResult, this.logFile);
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);
				String deviceName = row.getString("name");
				String credName = row.getString("credentialname");
				// Result names not in hostIPMap are skipped, so a stray row cannot cause a lookup
				// of a missing IP key.
				if (hostIPMap.has(deviceName)) {
					String ip = hostIPMap.getString(deviceName);
					JSONObject device = wlcDevices.getJSONObject(ip);
					StringBuilder sb = new StringBuilder();
					// Several credentials for one device are joined with commas. For example, rows
					// A then B give "A", then "A,B". A credential already present in the row is
					// kept at the front.
					if (device.has("credential")) {
						sb.append(device.getString("credential")).append(",").append(credName);
					} else {
						sb.append(credName);
					}
					device.put("credential", sb.toString());
				}
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getWLCDevicesIPMap with response : " + response, e);
		}
		return wlcDevices;
	}
	
	public Map<String, String> getWirelessIpNameMap() {
		Map<String, String> ipNameMap = new HashMap<>();
		String response = "";
		try {
			String api = "/api/json/v2/device/listDevices";
			Map<String, String> params = new HashMap<>();
			params.put("classification", "Wireless");
			params.put("isMapView", "false");

			response = invokeRestAPI(api, "GET", params);

			JSONObject jsonResponse = new JSONObject(response);
			// Unlike getWLCDevicesIPMap, no category filter is sent, so every wireless device is
			// included, mapped from IP to name. A repeated IP keeps the last name.
			if (!jsonResponse.has("rows") || jsonResponse.getJSONArray("rows").isEmpty()) {
				WLCLogger.log(logText + "No Wireless devices available in OPM. Response : " + response);
				return ipNameMap;
			}

			JSONArray rows = jsonResponse.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String deviceName = row.getString("deviceName");
				String ipAddress = row.getString("ipaddress");
				ipNameMap.put(ipAddress, deviceName);
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getWirelessIpNameMap with response : " + response, e);
		}
		return ipNameMap;
	}
	
	/**
	 * deviceNames must already be quoted, escaped SQL literals, because they are joined into the
	 * IN list as they are. Callers return early when no device was collected, so the list is never
	 * empty.
	 */
	public void includeDevicesCredentialInfo (JSONObject wlcNetworkDevices, Set<String> deviceNames) {
		try {
			String wlcIpInClause = String.join(",", deviceNames);
			String query = "select managedobject.name,credentialmanager.credentialname from managedobject inner join snmpcredentialmap on managedobject.moid = snmpcredentialmap.moid inner join credentialmanager on snmpcredentialmap.credentialid = credentialmanager.credentialid where managedobject.name in ("
							+ wlcIpInClause + ")";
			WLCLogger.log(logText + "Query to get device credentials : " + query);

			String sqlResult = submitQuery(query);
			WLCLogger.log(logText + "Credentials SQL Result : " + sqlResult);
			JSONArray data = parseQueryResult(sqlResult, this.logFile);
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);
				String deviceName = row.getString("name");
				String credName = row.getString("credentialname");

				// Every name returned by the query must be a key in the map. A missing key makes
				// getJSONObject throw, which is logged and leaves the remaining rows without
				// credentials.
				JSONObject device = wlcNetworkDevices.getJSONObject(deviceName);
				StringBuilder sb = new StringBuilder();
				// When a row is stored under both its name and its IP, both keys hold the same
				// JSONObject, so the credential appears under either key.
				if (device.has("credential")) {
					sb.append(device.getString("credential")).append(",").append(credName);
				} else {
					sb.append(credName);
				}
				// Rewrites "credential" in place, so the change shows up in the caller's map.
				// Callers rely on this instead of a return value.
				device.put("credential", sb.toString());
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in includeDevicesCredentialInfo", e);
		}
	}

	public JSONObject getDevicesMapWithIpHostName () {
		JSONObject deviceMapWithIpHost = new JSONObject();
		try {
			// getDevicesList comes from the parent class and returns the full device list rather
			// than one filtered by classification.
			JSONArray devicesList = getDevicesList();
			Set<String> deviceNames = new HashSet<>();
			for (int i = 0; i < devicesList.length(); i++) {
				JSONObject deviceObj = devicesList.getJSONObject(i);
				String ipaddress = deviceObj.getString("ipaddress");
				String deviceName = deviceObj.getString("deviceName");

				deviceMapWithIpHost.put(deviceName, deviceObj);

				// The IP key is added only when it differs from the name, to avoid writing the
				// same key twice.
				if (!deviceName.equals(ipaddress)) {
					deviceMapWithIpHost.put(ipaddress, deviceObj);
				}
				deviceNames.add("'" + escapeSqlLiteral(deviceName) + "'");
			}
			// An empty list returns here, before includeDevicesCredentialInfo would build an empty
			// IN clause.
			if (deviceMapWithIpHost.isEmpty()) {
				WLCLogger.log(logText + "No devices available in OPM.");
				return deviceMapWithIpHost;
			}
			includeDevicesCredentialInfo(deviceMapWithIpHost, deviceNames);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in formatting the listDevices/ OPM API response", e);
		}
		return deviceMapWithIpHost;
	}

	public JSONObject getWLCAsNetworkCiscoCustomDevices() {
		JSONObject wlcNetworkDevices = new JSONObject();
		String opmResponse = "";
		try {
			String api = "/api/json/v2/device/listDevices";
			Map<String, String> opmRequestParams = new HashMap<>();
			// Filters on device type instead of classification and category, so only devices
			// already carrying this template type are returned.
			opmRequestParams.put("type", "Site24x7_Cisco_Controller");
			opmRequestParams.put("isMapView", "false");
			opmResponse = invokeRestAPI(api, "GET", opmRequestParams);

			JSONObject opmJsonResponse = new JSONObject(opmResponse);
			if (!opmJsonResponse.has("rows") || opmJsonResponse.getJSONArray("rows").isEmpty()) {
				WLCLogger.log(logText + "No WLC devices available in OPM in WLC monitoring using network flow. OPM Response : " + opmResponse);
				return wlcNetworkDevices;
			}

			Set<String> deviceNames = new HashSet<>();
			JSONArray rows = opmJsonResponse.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String deviceName = row.getString("deviceName");
				String ipAddress = row.getString("ipaddress");

				wlcNetworkDevices.put(deviceName, row);
				if (!deviceName.equals(ipAddress)) {
					wlcNetworkDevices.put(ipAddress, row);
				}
				deviceNames.add("'" + escapeSqlLiteral(deviceName) + "'");
			}
			// rows was checked to be non-empty above, so deviceNames holds at least one literal by
			// this point.
			includeDevicesCredentialInfo(wlcNetworkDevices, deviceNames);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getWLCAsNetworkCiscoCustomDevices with response : " + opmResponse, e);
		}
		return wlcNetworkDevices;
	}

	public JSONObject getWLCDevices() {
		JSONObject wlcDevices = new JSONObject();
		String response = "";
		try {
			JSONObject jsonResponse = new JSONObject();
			String api = "/api/json/v2/device/listDevices";
			Map<String, String> params = new HashMap<>();
			params.put("classification", "Wireless");
			params.put("category", "WirelessLANController");
			params.put("isMapView", "false");

			response = invokeRestAPI(api, "GET", params);

			jsonResponse = new JSONObject(response);
			if (!jsonResponse.has("rows") || jsonResponse.getJSONArray("rows").isEmpty()) {
				WLCLogger.log(logText + "No WLC devices available in OPM. Response : " + response);
				return wlcDevices;
			}

			// Keeps only the rows whose name or IP appears in the parent's getWLCAPDevices set.
			// Unlike the other device maps, the result is keyed by name only.
			Set<String> pureWLCAPDevices = getWLCAPDevices();
			Set<String> deviceNames = new HashSet<>();
			JSONArray rows = jsonResponse.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String deviceName = row.getString("deviceName");
				String ipAddress = row.getString("ipaddress");
				if (pureWLCAPDevices.contains(deviceName) || pureWLCAPDevices.contains(ipAddress)) {
					wlcDevices.put(deviceName, row);
					deviceNames.add("'" + escapeSqlLiteral(deviceName) + "'");
				}
			}
			// When no row survives the filter, returns before the credential query so its IN list
			// is never empty.
			if (wlcDevices.isEmpty()) {
				WLCLogger.log(logText + "No Pure WLC devices available in OPM. pureWLCAPDevices : " + pureWLCAPDevices);
				return wlcDevices;
			}
			includeDevicesCredentialInfo(wlcDevices, deviceNames);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getWLCDevices with response : " + response, e);
		}
		return wlcDevices;
	}

	public String getAssociatedDials(String deviceName) {
		String response = "";
		try {
			String api = "/api/json/device/getAssociatedDials";
			Map<String, String> params = new HashMap<>();
			params.put("name", deviceName);
			// The raw response is returned as it is, with "" meaning the call threw.
			response = invokeRestAPI(api, "GET", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in getAssociatedDials with response : " + response, e);
		}
		return response;
	}
	
	public String addWLCDevice(Map<String, String> params) {
		String response = "";
		try {
			String hostOrIp = params.get("deviceName");
			// Resolves a host name to an IP, or accepts an IP as it is, and writes it back into
			// the caller's map, so after the call params holds the IP under "deviceName".
			InetAddress address = InetAddress.getByName(hostOrIp);
			String ipAddress = address.getHostAddress();
			params.put("deviceName", ipAddress);
			String api = "/api/json/discovery/addWLCDevice";
			response = invokeRestAPI(api, "POST", params);
		} catch (UnknownHostException uhe) {
			WLCLogger.log(logText + "Exception in addWLCDevice with response : " + response, uhe);
			// A resolution failure gets a synthetic error JSON with the same "error.message" shape
			// used elsewhere here. Other failures return whatever response held, usually "".
			response = "{\"error\":{\"message\":\""+uhe.getMessage()+"\"}}";
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in addWLCDevice with response : " + response, e);
		}
		return response;
	}
	
	public String updateWLCDevice (Map<String, String> params) {
		String response = "";
		try {
			String api = "/api/json/device/UpdateDeviceDetails";
			// Adds fixed values to the caller's map, overwriting any it passed for these keys. The
			// map must therefore be mutable, and it is changed after the call.
			params.put("pollUsingIPorDNS", "PollUsingIP");
			params.put("category", "WirelessLANController");
			params.put("TcpPortNumber", "0");
			params.put("Dependency", "None");
			params.put("ramSize", "0");
			params.put("hardDiskSize", "0");
			params.put("Encoding", "ISO-8859-1");
			params.put("pollUsing", "ICMP");
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in updateWLCDevice with response : " + response, e);
		}
		return response;
	}
	
	public String testWLCSnmpCredential(Map<String, String> params) {
		String response = "";
		try {
			String api = "/api/json/device/testCredential";
			// Fills the non-SNMP credential fields with "None" or empty values so that only the
			// SNMP credential in params is tested. Like updateWLCDevice, this changes the caller's
			// map.
			params.put("NonSnmpCredName", "None");
			params.put("vCenter", "");
			params.put("xenCredName", "");
			params.put("nutanixCredName", "");
			params.put("restAPICredName", "None");
			params.put("operation", "globalCLICredential");
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in testWLCSnmpCredential with response : " + response, e);
		}
		return response;
	}
	
	public String updateWLCSnmpCredentials(Map<String, String> params) {
		String response = "";
		try {
			String api = "/api/json/v2/admin/associateCredential";
			// Callers pass "addedList" as a JSON array string of device names and "selectedKey" as
			// the credential name, as processWlcDeviceAsNetworkMonitor does.
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in updateWLCSnmpCredentials with response : " + response, e);
		}
		return response;
	}
	
	public String deleteWLCDevice(Map<String, String> params) {
		String response = "";
		try {
			String api = "/api/json/discovery/deleteDevice";
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in deleteWLCDevice with response : " + response, e);
		}
		return response;
	}

	/**
	 * Fetches the full network device map first, then deletes the device under each of its keys
	 * that the server actually has.
	 */
	public void deleteOpmDevice(String deviceName, String ipAddress) {
		try {
			WLCLogger.log(logText + "Deleting OPM device : " + deviceName + " (" + ipAddress + ")");
			Map<String, JSONObject> opmDevices = getAllDeviceMap();
			Set<String> devices = null;
			// A name equal to the IP yields one key. Otherwise both are tried. Set.of rejects a
			// null element by throwing, so a null name ends in the catch below.
			if (deviceName != null && deviceName.equals(ipAddress)) {
				devices = Collections.singleton(ipAddress);
			} else {
				devices = Set.of(deviceName, ipAddress);
			}
			for (String key : devices) {
				if (opmDevices.containsKey(key)) {
					Map<String, String> deleteParams = new HashMap<>();
					deleteParams.put("deviceName", key);
					deleteDevice(deleteParams);
					opmDevices.remove(key);
					// Waits 3 seconds after each delete, so removing a device known by both name
					// and IP takes at least 6 seconds.
					Thread.sleep(3000);
				}
			}
			WLCLogger.log(logText + "Deleted OPM device : " + deviceName + " (" + ipAddress + ")");
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in deleteOpmDevice for OPM device : " + deviceName + " (" + ipAddress + "): ", e);
		}
	}

	/**
	 * Has three outcomes. If a pure controller monitor exists, it is deleted and the device is
	 * re-added as a network device. If no monitor is found, the device is added as a network
	 * device. If a network device already exists, its vendor, type and credential are brought in
	 * line with deviceConfig. Returns the add response or credential-update response, or "" when
	 * neither ran or on error.
	 */
	public String processWlcDeviceAsNetworkMonitor (JSONObject opmDevices, WLCDeviceConfig deviceConfig, JSONObject opmWlcAsNetworkCiscoCustomDevices) {
		String response = "";
		try {
			WLCLogger.log(logText + "WLC device provided for processing in WLC monitoring using network flow : " + deviceConfig);
			// Fetched on every call, so processing many devices repeats this listDevices call and
			// its credential query each time.
			JSONObject opmPureWlcDeviceConfigs = getWLCDevices();
			String deviceName = deviceConfig.getDeviceName();
			String ipAddress = deviceConfig.getDeviceIp();
			String s247Credential = deviceConfig.getCredentialName();
			String s247Vendor = deviceConfig.getVendor();
			String s247Model = deviceConfig.getModel();

			if (opmPureWlcDeviceConfigs.has(ipAddress)) {
				WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") exists as Pure WLC monitor in WLC monitoring using network flow. Deleting the pure WLC device before re-adding it as generic network device.");
				deleteOpmDevice(deviceName, ipAddress);
				WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") pure WLC monitor is deleted in OPM");
				response = addWlcAsNetworkDevice(deviceName, ipAddress, s247Credential, s247Model, deviceConfig);
				JSONObject addResponseJson = new JSONObject(response);
				// After a successful add, the device is removed from
				// opmWlcAsNetworkCiscoCustomDevices. The caller can then treat the devices still
				// in that object as not handled by this pass.
				if (!addResponseJson.has("error") && opmWlcAsNetworkCiscoCustomDevices != null) {
					opmWlcAsNetworkCiscoCustomDevices.remove(deviceName);
				}
				WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") WLC device is added as network device monitor in OPM");
			} else {
				WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") has no existing Pure WLC monitor in OPM");

				// Tries three keys in order: the normalised device name, then the IP, then the
				// name WLCModuleConfig has recorded for the IP. The third lookup is skipped when
				// that name is null or equals deviceName.
				String properDeviceName = NetUtils.getProperDeviceName(deviceName, null, null, false);
				JSONObject existingOpmDeviceConfig = opmDevices.optJSONObject(properDeviceName);
				if (existingOpmDeviceConfig == null) {
					existingOpmDeviceConfig = opmDevices.optJSONObject(ipAddress);
				}
				if (existingOpmDeviceConfig == null) {
					String resolvedDevName = WLCModuleConfig.getDeviceName(ipAddress);
					if (resolvedDevName != null && !resolvedDevName.equals(deviceName)) {
						existingOpmDeviceConfig = opmDevices.optJSONObject(resolvedDevName);
					}
				}
				if (existingOpmDeviceConfig == null) {
					WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") does not exist in OPM, hence adding it as network device for WLC monitoring");
					response = addWlcAsNetworkDevice(deviceName, ipAddress, s247Credential, s247Model, deviceConfig);
					JSONObject addResponseJson = new JSONObject(response);
					if (!addResponseJson.has("error") && opmWlcAsNetworkCiscoCustomDevices != null) {
						opmWlcAsNetworkCiscoCustomDevices.remove(deviceName);
					}
					WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") WLC device is added as network device monitor in OPM");
				} else {
					WLCLogger.log(logText + "Device " + deviceName + " (" + ipAddress + ") WLC device is already added as network device monitor in OPM");

					String opmDeviceName = existingOpmDeviceConfig.optString("deviceName");
					String opmDeviceIp = existingOpmDeviceConfig.getString("ipaddress");
					String opmDisplayName = existingOpmDeviceConfig.optString("displayName");
					String opmVendor = existingOpmDeviceConfig.optString("vendorName", "");
					String opmModel = existingOpmDeviceConfig.optString("type", "");
					String opmCredential = existingOpmDeviceConfig.optString("credential", "");

					// A difference in either field triggers one update that sends both the
					// expected vendor and type. The current name, display name and IP are kept.
					if (!opmVendor.equals(s247Vendor) || !opmModel.equals(s247Model)) {
						WLCLogger.log(logText + "Vendor/type mismatch for " + properDeviceName + " (" + ipAddress + "): [" + opmVendor + "/" + opmModel + "] -> [Cisco/" + s247Model + "]. Updating.");
						Map<String, String> updateParams = new HashMap<>();
						updateParams.put("name", opmDeviceName);
						updateParams.put("displayName", opmDisplayName);
						updateParams.put("ipAddress", opmDeviceIp);
						updateParams.put("vendor", s247Vendor);
						updateParams.put("type", s247Model);
						String updateResponse = updateWLCDevice(updateParams);
						WLCLogger.log(logText + "Update vendor/type of WLC device monitored as network, response : " + updateResponse);
					}
					// Compares the whole "credential" string, so a device holding several
					// comma-joined credentials never equals a single expected name and is always
					// re-associated.
					if (!opmCredential.equals(s247Credential)) {
						WLCLogger.log(logText + "Credential mismatch for " + properDeviceName + " (" + ipAddress + "): [" + opmCredential + "] -> [" + s247Credential + "]. Updating.");
						Map<String, String> params = new HashMap<>();
						params.put("addedList", "[\"" + opmDeviceName + "\"]");
						params.put("selectedKey", s247Credential);
						response = updateWLCSnmpCredentials(params);
						WLCLogger.log(logText + "Update WLC Device SNMP Credentials Response : " + response);
					}
					// Runs whether or not anything was updated, so an existing device still has
					// its snapshot details checked against the expected model.
					WLCUtil.checkSnapshotDetails(opmDeviceName, s247Model);
					if (opmWlcAsNetworkCiscoCustomDevices != null) {
						// Both name and IP keys are removed because the custom-device map can hold
						// the same row under each.
						opmWlcAsNetworkCiscoCustomDevices.remove(opmDeviceName);
						opmWlcAsNetworkCiscoCustomDevices.remove(opmDeviceIp);
					}
					WLCLogger.log(logText + "The existing WLC device as network " + deviceName + " (" + ipAddress + ") vendor, type and credentials are updated and performance monitors are verified");
				}
			}
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in processDeviceAsNetworkMonitor for device : " + deviceConfig, e);
		}
		return response;
	}

	/**
	 * Runs the steps in order: add the device, stop on an error response, take the server-assigned
	 * name, update the IP and name maps, associate the template, wait, check snapshot details,
	 * then load the APs and set the monitored AP config. templateName is the model passed by the
	 * caller.
	 */
	private String addWlcAsNetworkDevice (String deviceName, String ipAddress, String credentialName, String templateName, WLCDeviceConfig deviceConfig) {
		String addResponse = "";
		try {
			WLCLogger.log(logText + "Adding WLC device as network monitor: " + deviceName + " (" + ipAddress + ")");

			Map<String, String> params = new HashMap<>();
			// The device is added by IP, with the configured name used only as the display name.
			params.put("deviceName", ipAddress);
			params.put("displayName", deviceName);
			params.put("credentialName", credentialName);
			addResponse = addDevice(params);
			WLCLogger.log(logText + "WLC device as network device monitor addition API response for " + deviceName + " : " + addResponse);

			JSONObject addResponseJson = new JSONObject(addResponse);
			// On an "error" key the add response is returned at once, and none of the later steps
			// run.
			if (addResponseJson.has("error")) {
				JSONObject error = addResponseJson.getJSONObject("error");
				String errMsg = error.getString("message");
				WLCLogger.log(logText + "Error in adding WLC Device as network device monitor : " + errMsg);
				return addResponse;
			} else {
				WLCLogger.log(logText + "WLC device as network device monitor added successfully : " + deviceConfig);
			}

			String resolvedDeviceName = deviceName;
			if (addResponseJson.has("device")) {
				// The server may give the device a different name. It is written back into
				// deviceConfig because the later steps and the AP query use the server's name.
				resolvedDeviceName = addResponseJson.getJSONObject("device").optString("deviceName", deviceName);
				deviceConfig.setDeviceName(resolvedDeviceName);
			}
			WLCModuleConfig.updateIPHostNameMaps(deviceName, resolvedDeviceName, ipAddress);
			WLCLogger.log(logText + "WLC device as network device monitor's resolved device name updated successfully : " + deviceConfig);

			associateCiscoWlcTemplate(resolvedDeviceName);
			WLCLogger.log(logText + "Target template Site24x7_Cisco_Controller associated successfully to the target WLC device as network device monitor : " + deviceConfig);

			// Waits 10 seconds after template association before checking snapshot details.
			Thread.sleep(10000);
			WLCUtil.checkSnapshotDetails(resolvedDeviceName, templateName);

			// APs are looked up by controller name through reportserver, so this needs the
			// resolved name and not the configured one.
			Map<String, JSONObject> apMacMap = getAPMacAddrMap(resolvedDeviceName);
			WLCModuleConfig.setMonitoredAPDevicesConfig(deviceConfig, deviceConfig.getMonitoredAPDevConfigList(), apMacMap);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in adding WLC device as network device monitor : " + deviceName + " (" + ipAddress + "): ", e);
		}
		return addResponse;
	}
	
	public void associateCiscoWlcTemplate(String deviceName) {
		try {
			Map<String, String> templateParams = new HashMap<>();
			templateParams.put("typeName", "Site24x7_Cisco_Controller");
			templateParams.put("selectedDevices", deviceName);
			// overwriteExisting is "true", so the template replaces any template already
			// associated with the device.
			templateParams.put("overwriteExisting", "true");
			
			String response = associateDeviceTemplate(templateParams);
			WLCLogger.log(logText + "Associate and overwrite template Site24x7_Cisco_Controller to " + deviceName + " response: " + response);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception associating and overwriting template to " + deviceName + ": ", e);
		}
	}

	public String updateDeviceStatus (String deviceName) {
		String response = "";
		try {
			String api = "/api/json/device/updateDeviceStatus";
			Map<String, String> params = new HashMap<>();
			params.put("name", deviceName);
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			// Goes through log, so the output follows this instance's logFile routing.
			log("Exception in updateDeviceStatus with response : " + response, e);
		}
		return response;
	}
	
	public String getAPClientData (String apName, boolean isUpdate) {
		String response = "";
		try {
			String api = "/api/json/v2/wireless/getActiveClients";
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", apName);
			if (isUpdate) {
				// The "schedule" parameter is sent only for updates. Otherwise the parameter is
				// left out rather than set to false.
				params.put("schedule", "true");
			}
			response = invokeRestAPI(api, "GET", params);
		} catch (Exception e) {
			log("Exception in getAPClientData with response : " + response, e);
		}
		return response;
	}
	
	public String getAPSSIDtData (String apName, boolean isUpdate) {
		String response = "";
		try {
			String api = "/api/json/v2/wireless/getNetworkUsage";
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", apName);
			if (isUpdate) {
				// Same update handling as getAPClientData, against the network-usage endpoint.
				params.put("schedule", "true");
			}
			response = invokeRestAPI(api, "GET", params);
		} catch (Exception e) {
			log("Exception in getAPSSIDtData with response : " + response, e);
		}
		return response;
	}
	
	public String updateAdvanceMonitoring (String apName, String action) {
		String response = "";
		try {
			// Returns a plain non-JSON message without calling the server while the module
			// monitors controllers as network devices. Callers parsing the result as JSON must
			// allow for this.
			if (WLCModuleConfig.monitorWLCAsNetwork()) {
				return "WLC monitoring as Network.";
			}
			String api = "/api/json/v2/wireless/updateAdvanceMonitoring";
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", apName);
			params.put("action", action);
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in updateAdvanceMonitoring with response : " + response, e);
		}
		return response;
	}
	
	public String reDiscoverAPs(String wlcName) {
		String response = "";
		try {
			String api = "/api/json/v2/wireless/reDiscoverAPs";
			Map<String, String> params = new HashMap<>();
			params.put("deviceName", wlcName);
			// Sends the controller name, not an AP name, as "deviceName".
			response = invokeRestAPI(api, "POST", params);
		} catch (Exception e) {
			WLCLogger.log(logText + "Exception in reDiscoverAPs with response : " + response, e);
		}
		return response;
	}

	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, for example
		// a'b becomes a''b. Null passes through, and string concatenation then writes it as null.
		return value == null ? null : value.replace("'", "''");
	}
}
