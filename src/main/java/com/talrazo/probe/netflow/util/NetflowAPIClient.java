/*
 * Wraps calls from the probe to the NetFlow analyzer in OPM. Each method builds a string parameter
 * map and sends it through the inherited invokeRestAPI, or sends SQL through submitQuery against
 * netflow_router and netflow_interface, then turns the reply into org.json objects. Several
 * methods choose the URL, HTTP method or parameter shape from
 * NetworkObjectHolder.is_OPM_Version_126 or the inherited isOPMVersion126 flag. Lookups by IP
 * resolve router and interface IDs first, and those IDs feed the manage, unmanage and delete
 * requests. Failures inside a request are logged and returned as an empty JSON value, an empty
 * string, false or null, so callers have to check what comes back.
 */
package com.talrazo.probe.netflow.util;

import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.trap.TrapMonitorUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits logText and the request helpers from RestAPIClient; the constructors only set the
 * prefix that log lines built with logText carry.
 */
public class NetflowAPIClient extends RestAPIClient{

	public NetflowAPIClient() {
		logText = "[NETFLOW_API] : ";
	}

	/**
	 * A migration client gets its own log prefix so its entries stand apart, and the same flag
	 * selects 5 rather than 1 for the superclass constructor.
	 */
	public NetflowAPIClient(boolean isMigration) {
		super(isMigration ? 5 : 1);
		logText = isMigration ? "[NETFLOW_API - MIGRATION] : " : "[NETFLOW_API] : ";
	}

	/**
	 * Get the NFA device and configlet for direct flow export
	 *
	 * @param hostName
	 * @return
	 */
	public JSONObject getNFAConfiglet(String hostName, String interfaceNames, String credentialName) {
		// Starts as an empty object, so a failed call or an unparsable reply still returns a
		// non-null result.
		JSONObject respJson = new JSONObject();
		String response = "";
		String method = "";
		try {
			Map<String, String> config = new HashMap<>();
			config.put("hostname", hostName);
			config.put("credentialName", credentialName);
			config.put("interfaceNames", interfaceNames);
			config.put("flowExportType", "DirectFlowExport");
			// The same four parameters are sent either way; only the HTTP verb depends on the
			// version flag.
			if(NetworkObjectHolder.is_OPM_Version_126){
				method = "GET";
			} else {
				method = "POST";
			}
			response = invokeRestAPI("/api/json/ncmdevice/getNFADeviceAndConfiglet", method, config);
			respJson = new JSONObject(response);
		} catch(Exception e){
			NetflowLogger.log("Exception in snmpTest : ", e);
		}
		return respJson;
	}

	/**
	 * Check SSH credentials through the directFlowExport API call
	 *
	 * @param hostName
	 * @return
	 */
	public JSONObject sshTest(String hostName, JSONObject sshCredJson) {
		// With no command list, directFlowExport sends isCheck=true instead, so only the SSH
		// credentials are tried.
		return directFlowExport(hostName, sshCredJson, null);
	}

	public JSONObject directFlowExport(String hostName, JSONObject sshCredJson, JSONArray commandsToExecute) {
		JSONObject respJson = new JSONObject();
		try {
			Map<String, String> config = new HashMap<>();
			config.put("HostName", hostName);

			// Credential keys are copied after HostName, so a HostName key in sshCredJson replaces
			// the passed host; a non-string value makes getString throw and the empty object is
			// returned.
			Iterator<String> itr = sshCredJson.keys();
			while(itr.hasNext()){
				String key = itr.next();
				config.put(key, sshCredJson.getString(key));
			}

			// Commands are sent as one JSON array string with ConfigletsType Automatic; without
			// them the request is only a check.
			if(commandsToExecute != null) {
				config.put("CommandToExecute", commandsToExecute.toString());
				config.put("ConfigletsType", "Automatic");
			} else {
				config.put("isCheck", "true");
			}
			String response = invokeRestAPI("/api/json/ncmdevice/directFlowExport", "POST", config);
			respJson = new JSONObject(response);
		} catch(Exception e){
			NetflowLogger.log("Exception in snmpTest : ", e);
		}
		return respJson;
	}

	/**
	 * Try credentials in AddCiscoDevice API call
	 *
	 * @param hostName
	 * @return
	 */
	public JSONObject snmpTest(String hostName, String credentialName) {
		JSONObject respJson = new JSONObject();
		try {
			Map<String, String> config = new HashMap<>();
			// The credential is referenced by name only; the reply is returned as parsed, or as an
			// empty object if the call or parsing fails.
			config.put("routerName", hostName);
			config.put("credentialName", credentialName);
			config.put("getAllInterface", "true");
			config.put("oid", "IfDesc");
			config.put("isFlowExport", "true");
			String response = invokeRestAPI("/api/json/nfaadmin/addCiscoDevice", "POST", config);
			respJson = new JSONObject(response);
		} catch(Exception e){
			NetflowLogger.log("Exception in snmpTest : ", e);
		}
		return respJson;
	}

	/**
	 * Delete device from OPM
	 *
	 * @param configMap
	 */
	public void executeDeviceDeletionInOPM(Map<String, String> configMap) {
		// The IP is read before the try, so a null configMap throws to the caller instead of being
		// logged.
		String deviceIP = configMap.get("deviceList");
		if (deviceIP == null || deviceIP.isEmpty()) {
			EUMLog.log("NETWORK", logText + "executeDeviceDeletionInOPM: deviceList is empty, returning.");
			return;
		}
		try {
			NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfig(deviceIP);
			JSONArray devicelist = new JSONArray();
			// Router IDs from the local device config come first; a device may carry several, and
			// all of them go into one delete request.
			if (deviceConfig != null) {
				devicelist.putAll(deviceConfig.getAllOpmRouterIds());
			}
			if (devicelist.isEmpty()) {
				Integer routerId = getNFADeviceIDFromIpAddress(deviceIP);
				if (routerId == null) {
					EUMLog.log("NETWORK", logText + "executeDeviceDeletionInOPM: Could not find routerId for deviceIP=" + deviceIP + ", returning.");
					return;
				}
				devicelist.put(routerId);
			}

			Map<String, String> config = new HashMap<>();
			config.put("task", "delete");
			config.put("devicelist", devicelist.toString());
			config.put("isRequestFrom", "router");
			// The reply is only logged, not checked, and the method reports nothing back to its
			// caller.
			String result = invokeRestAPI("/api/json/nfaadmin/doManageOrUnmanageDevice", "POST", config);
			EUMLog.log("NETWORK", logText + "executeDeviceDeletionInOPM: IP=" + deviceIP + " routerIds=" + devicelist + " response=" + (result != null ? result.trim() : "null"));

		} catch (Exception e) {
			NetflowLogger.log(logText + "Exception in executeDeviceDeletionInOPM for " + deviceIP, e);
		}
	}

	/**
	 * Ping the host to check whether it is reachable
	 *
	 * @param hostName
	 * @return boolean - value true if packet loss is not equal to 100
	 */
	public boolean pingCheck(String hostName) {
		boolean isPingable = false;
		try {
			// Left as a raw Hashtable because it holds String, Integer and Boolean values
			// together.
			Hashtable configs = new Hashtable();
			configs.put("mid", hostName);
			configs.put("locid", "1");
			configs.put("a", hostName);
			configs.put("pc", "4");
			configs.put("t", 5);
			configs.put("use_ipv6", false);

			PingDataCollector pdc = new PingDataCollector();
			pdc.startDatacollection(configs);
			String packetLoss = pdc.getPacketLoss();
			// Only a loss of exactly "100" counts as unreachable, so partial loss such as "25"
			// returns true; a null loss string throws, is logged and gives false.
			isPingable = !packetLoss.equals("100"); //No I18N
		} catch(Exception e){
			NetflowLogger.log("Exception in pingCheck : ", e);
		}
		return isPingable;
	}

	/**
	 * Get data of all devices from OPM database
	 *
	 * @return
	 */
	public JSONArray getAllDevicesData() {
		return getDevicesData(null);
	}

	/**
	 * Get device data from OPM database
	 *
	 * @param deviceIpList
	 * @return
	 */
	public JSONArray getDevicesData(List<String> deviceIpList) {
		try {
			String query = "select router_id, router_ip, flow_type, dataspace from netflow_router";
			if (deviceIpList != null) {
				query += " where router_ip in ('" + deviceIpList.stream().map(ip -> String.valueOf(ip).replace("'", "''")).collect(Collectors.joining("','")) + "')";
			}
			String result = submitQuery(query);
			// The parsed rows are returned directly; on any failure the caller gets a fresh empty
			// array.
			return parseQueryResult(result);
		} catch (Exception e) {
			NetflowLogger.log("Exception in getDevicesData : ", e);
		}
		return new JSONArray();
	}

	/**
	 * get data of all interfaces for all devices
	 *
	 * @return
	 */
	public JSONArray getAllInterfacesData() {
		return getInterfacesData(null);
	}

	/**
	 * get data of all interfaces of passed devices
	 *
	 * @param deviceIdList
	 * @return
	 */
	public JSONArray getInterfacesData(List<Long> deviceIdList) {
		try {
			String query = "select link_name, interface_id, router_id, interface_index, interface_type, state, speed, out_speed, sampling_rate from netflow_interface";
			if (deviceIdList != null) {
				// IDs are numeric, so they are joined without quotes: [3, 5] gives where router_id
				// in (3,5).
				StringJoiner routerIds = new StringJoiner(",");
				deviceIdList.forEach(id -> routerIds.add(id.toString()));
				query += " where router_id in (" + routerIds + ")";
			}
			String result = submitQuery(query);
			return parseQueryResult(result);
		} catch (Exception e) {
			NetflowLogger.log("Exception in getInterfacesData : ", e);
		}
		return new JSONArray();
	}

	public JSONArray getAllNetflowDevices(){
		JSONArray devicesList = new JSONArray();
		try {
			Map<String, String> config = new HashMap<>();
			// Empty filter objects are sent, and the DevList array is taken from the reply; a
			// missing key or a bad reply leaves the empty array.
			config.put("advancedFilters", "{}");
			config.put("searchFilters", "{}");
			String response = invokeRestAPI("/api/json/nfadevice/getIndexRouterData", "GET", config);
			JSONObject responseObject = new JSONObject(response);
			devicesList = responseObject.getJSONArray("DevList");
		} catch (Exception e) {
			NetflowLogger.log("Exception in getInterfacesData : ", e);
		}
		return devicesList;
	}

	public JSONArray getAllNetflowInterfaces(){
		JSONArray interfaceList = new JSONArray();
		try {
			Map<String, String> config = new HashMap<>();
			// Only the data array of the reply is kept; any failure leaves the empty array.
			config.put("TimeFrame", "daily");
			config.put("deviceID", "-1");
			config.put("advancedFilters", "{}");
			config.put("searchFilters", "{}");
			String response = invokeRestAPI("/api/json/nfadevice/getIndexInterfaceData", "GET", config);
			JSONObject responseObject = new JSONObject(response);
			interfaceList = responseObject.getJSONArray("data");
		} catch (Exception e) {
			NetflowLogger.log("Exception in getInterfacesData : ", e);
		}
		return interfaceList;
	}

	public String manageNetflowInterface(String deviceIP, Integer interfaceIndex, boolean isSuspend) {
		// This sentinel comes back when no interface row matches, so callers can tell a lookup
		// miss from an API reply.
		String result = "error in operation";
		Integer interfaceID = null;
		try {
			String interfaceQueryResult = submitQuery("select  interface_id from netflow_interface where interface_index="+interfaceIndex+" AND router_id= (select router_ID from netflow_router where router_ip= '"+ String.valueOf(deviceIP).replace("'", "''") +"')");
			JSONArray nfaInterface = parseQueryResult(interfaceQueryResult);
			if(nfaInterface.length() == 0 || !nfaInterface.getJSONObject(0).has("interface_id")){
				return result;
			} else {
				interfaceID = nfaInterface.getJSONObject(0).getInt("interface_id");
			}
			result = manageNetflowInterface(interfaceID, isSuspend);
		} catch (Exception e){
			// Exceptions here can only arise before the manage call, which catches its own, so the
			// sentinel is what gets returned.
			EUMLog.log("NETWORK", logText + "Exception while Managing NFA interface");
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Manages the passed device's interface
	 *
	 *
	 * @param interfaceId
	 * @return
	 */
	public String manageNetflowInterface(Integer interfaceId) {
		return manageNetflowInterface(interfaceId, false);
	}

	/**
	 * Unmanages the passed device's interface
	 *
	 * @param interfaceId
	 * @return
	 */
	public String unmanageNetflowInterface(Integer interfaceId) {
		// isSuspend true maps to the unmanage task in the shared method.
		return manageNetflowInterface(interfaceId, true);
	}

	/**
	 * Manages or unmanages the passed device's interface
	 *
	 * @param interfaceId
	 * @param isSuspend
	 * @return
	 */
	public String manageNetflowInterface(Integer interfaceId, boolean isSuspend) {
		String result = "";
		try {
			Map<String, String> config = new HashMap<>();
			config.put("task", isSuspend ? "unmanage" : "manage");
			// With the version flag set, the ID goes as a JSON array such as [42] with
			// isRequestFrom interface; otherwise it goes as plain 42 with isWlc false.
			if(NetworkObjectHolder.is_OPM_Version_126){
				JSONArray interfaceArr = new JSONArray();
				interfaceArr.put(interfaceId);
				config.put("devicelist", interfaceArr.toString());
				config.put("isRequestFrom", "interface");
			} else{
				config.put("isWlc", "false");
				config.put("devicelist", interfaceId.toString());
			}
			result = invokeRestAPI("/api/json/nfaadmin/doManageOrUnmanageDevice", "POST", config);
			// A null reply becomes an empty string so trim cannot fail, and an exception also
			// leaves the empty string.
			result = result == null ? "" : result;
			EUMLog.log("NETWORK", logText + "Manage Netflow Interface Result: " + result.trim());
		} catch (Exception e){
			EUMLog.log("NETWORK", logText + "Exception in manageNetflowInterface");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *
	 * Updates interface details for the passed NFA configuration
	 *
	 * @param config
	 * @return
	 */
	public String updateInterfaceDetails(HashMap<String, String> config) {
		String returnStr = "";
		try {
			// The caller's map is sent unchanged; an empty string comes back on failure.
			returnStr = invokeRestAPI("/api/json/nfadevice/updateIntfInfo", "POST", config);
		} catch(Exception e){
			NetflowLogger.log("Exception in while updating interface details : ", e);
		}
		return returnStr;
	}


	/**
	 *
	 * Returns interfaces of the device with the passed ipAddress
	 *
	 *
	 * @param ipAddress
	 * @return
	 */
	public JSONArray getNFADeviceInterfaces(String ipAddress) {
		JSONArray interfaceList = new JSONArray();
		try {
			// Joins interfaces to their router and filters on the IP, with quotes doubled.
			String query = "select * from netflow_interface inner join netflow_router on netflow_interface.router_id=netflow_router.router_id "
					+ "where netflow_router.router_ip = '"+ String.valueOf(ipAddress).replace("'", "''") +"'";
			String interfaceQueryResult = submitQuery(query);
			JSONArray nfaInterfaceList = parseQueryResult(interfaceQueryResult);
			for (int i = 0; i < nfaInterfaceList.length(); i++) {
				JSONObject nfaInterfaceObject = nfaInterfaceList.getJSONObject(i);
				// Each row is converted in its own try, so a row with a non-numeric speed or
				// interface_type is logged and left out while the other rows are still returned.
				try {
					// speed and out_speed are divided by 8 into IN and OUT; a speed of "1000000"
					// gives 125000.0.
					nfaInterfaceObject.put("IN", Double.valueOf(nfaInterfaceObject.getString("speed"))/8);
					nfaInterfaceObject.put("OUT", Double.valueOf(nfaInterfaceObject.getString("out_speed"))/8);
					// The numeric interface_type is overwritten with the name from NetflowUtil, so
					// callers see a name rather than the code.
					nfaInterfaceObject.put("interface_type", NetflowUtil.geInterfaceTypeName(nfaInterfaceObject.getInt("interface_type")));
					interfaceList.put(nfaInterfaceObject);
				}catch (Exception e){
					EUMLog.log("NETWORK", "NF_Message_Processor: Exception while filling interface map="+nfaInterfaceObject);
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			EUMLog.log("NETWORK", "NF_Message_Processor: Exception in while getting interfaces for device="+ipAddress);
			e.printStackTrace();
		}
		return interfaceList;
	}

	/**
	 * Get OPM device ID pertaining to device
	 *
	 * @param ipAddress
	 */
	private Integer getNFADeviceIDFromIpAddress(String ipAddress){
		try {
			// Takes router_id from the first row; null stands for no row, no router_id key or a
			// failed query, and executeDeviceDeletionInOPM stops on null.
			String deviceQueryResult = submitQuery("select router_ID from netflow_router where router_ip= '" + String.valueOf(ipAddress).replace("'", "''") +  "'");
			JSONArray deviceResult = parseQueryResult(deviceQueryResult);
			if(deviceResult.length() == 0 || !deviceResult.getJSONObject(0).has("router_id")){
				EUMLog.log("NETWORK", "NF_Message_Processor: deviceIP="+ipAddress+" does not exist in OPM");
				return null;
			}

			return deviceResult.getJSONObject(0).getInt("router_id");
		} catch (Exception e){
			EUMLog.log("NETWORK", "NF_Message_Processor: Exception in while getting deviceID for device=" + ipAddress);
			e.printStackTrace();
			return null;
		}
	}


	/**
	 *
	 * Get details for the given Interface ID from the startTime upto endTime
	 *
	 * @param interfaceID
	 * @return
	 */
	public JSONArray getNFAInterfaceSummary(Integer interfaceID, String dcStartTime, String dcEndTime, String metricType){
		JSONArray returnArray = new JSONArray();
		// Built outside the try so the catch can log the parameters, passed through
		// NetworkConstants.sanitizeDO.
		Map<String, String> config = new HashMap<>();
		try {
			config.put("DeviceID", interfaceID.toString());
			config.put("TimeFrame", "custom");
			config.put("StartTime", dcStartTime);
			config.put("EndTime", dcEndTime);
			config.put("Type", metricType);
			// The entity IN parameter is added only when the version flag is off.
			if(!NetworkObjectHolder.is_OPM_Version_126){
				config.put("entity", "IN");
			}
			String response = invokeRestAPI("/api/json/v2/nfadevice/getTrafficData", "GET", config);
			JSONObject interfaceTrafficSummaryData = new JSONObject(response);
			// A reply without trafficdata under Data gives an empty array; one without Data throws
			// and is logged, which also gives an empty array.
			if (interfaceTrafficSummaryData.getJSONObject("Data").has("trafficdata")) {
				returnArray = interfaceTrafficSummaryData.getJSONObject("Data").getJSONArray("trafficdata");
			}
		} catch (Exception e){
			EUMLog.log("NETFLOWDC",logText +"Exception in while getting interface summary data for interfaceID="+interfaceID+" metricType="+metricType + " configMap is" + NetworkConstants.sanitizeDO(config));
			e.printStackTrace();
		}
		return returnArray;
	}


	/**
	 *
	 * Get details for the given Device ID from the startTime upto endTime
	 *
	 * @param routerID
	 * @return
	 */
	public JSONObject getNFADeviceSummary(Integer routerID, String dcStartTime, String dcEndTime, String reportType){
		JSONObject returnObject = new JSONObject();
		try {
			Map<String, String> config = new HashMap<>();
			// A null routerID throws here and yields the empty object; ReportType is always
			// devTraffic, and reportType appears only in the error log.
			config.put("RouterID", routerID.toString());
			config.put("TimeFrame", "custom");
			config.put("StartTime", dcStartTime);
			config.put("EndTime", dcEndTime);
			config.put("ReportType", "devTraffic");
			String response = invokeRestAPI("/api/json/v2/nfadevice/getDeviceReport", "GET", config);
			returnObject = new JSONObject(response);
		} catch (Exception e){
			NetflowLogger.DCLog("[NetflowDataCollector] : Exception in while getting NFA device summary for routerID="+routerID+" reportType="+reportType, e);
		}
		return returnObject;
	}

	/**
	 *
	 * Get details for the given Device ID & Flow Type from the startTime upto endTime
	 *
	 * @param routerID
	 * @return
	 */
	public JSONObject getNFAFlowSummary(Integer routerID, String dcStartTime, String dcEndTime, Integer flowType) {
		JSONObject returnObject = new JSONObject();
		// The API is called only when the inherited isOPMVersion126 flag is set; otherwise the
		// empty object comes back without a request.
		if(isOPMVersion126) {
			try {
				Map<String, String> config = new HashMap<>();
				config.put("RouterID", routerID.toString());
				config.put("TimeFrame", "custom");
				config.put("granularity", "1");
				config.put("StartTime", dcStartTime);
				config.put("EndTime", dcEndTime);
				config.put("FlowType", flowType.toString());
				String response = invokeRestAPI("/api/json/v2/nfadevice/getFlowCountDetails", "GET", config);
				returnObject = new JSONObject(response);
			} catch (Exception e) {
				NetflowLogger.DCLog("[NetflowDataCollector] : Exception in while getting NFA Flow summary for routerID=" + routerID + " flowType=" + flowType, e);
			}
		}
		return returnObject;
	}

	/**
	 *
	 * Get the templates data for the given Device ID
	 *
	 * @param routerID
	 * @return
	 */
	public JSONArray getNFATemplateDetails(Integer routerID) {
		// Starts as null, not empty: null comes back when the flag is off, the call fails or the
		// reply lacks gridData, so callers must check for null.
		JSONArray template = null;
		if(isOPMVersion126){
			try {
				Map<String, String> config = new HashMap<>();
				config.put("RouterID", routerID.toString());
				String response = invokeRestAPI("/api/json/nfadevice/getTemplateDetails", "GET", config);
				JSONObject templateDetailsResponse = new JSONObject(response);
				if(templateDetailsResponse.has("gridData")) {
					template = templateDetailsResponse.getJSONArray("gridData");
				}
			} catch (Exception e) {
				NetflowLogger.DCLog("[NetflowDataCollector] : Exception in while getting NFA Template Details for routerID=" + routerID, e);
			}
		}
		return template;
	}

	/**
	 *
	 *	Get the template events of the last 13 minutes from the event table
	 *
	 *	@return
	 */
	public HashMap<Integer, Boolean> getNFATemplateEvents() {
		HashMap<Integer, Boolean> templateEvents = new HashMap<>();
		try {
			// The window is the 13 minutes before now; with now at 1,000,000,000 ms, fromTime is
			// 999,220,000 (780,000 ms earlier). The time zone set on the calendar does not change
			// these epoch values.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
			long currentTime = calendar.getTimeInMillis();
			calendar.add(Calendar.MINUTE, -13);
			long fromTime = calendar.getTimeInMillis();
			StringBuilder query = new StringBuilder();
			// The event table name comes from TrapMonitorUtil, and SQL BETWEEN includes both ends
			// of the window.
			query.append("select source,text from ").append(TrapMonitorUtil.getEvenTableName(true)).append(" where eventtype = 'NFA_ALERTS' and ttime between ").append(fromTime).append(" and ").append(currentTime);
			String result = "";
			result = submitQuery(query.toString());
			JSONArray events = parseQueryResult(result);
			if (events != null) {
				for (int i = 0; i < events.length(); i++) {
					JSONObject eventsObject = events.getJSONObject(i);
					// Only NFA_ALERTS texts with the missing-template phrase count. The source
					// becomes an integer key and a repeat just sets true again; a non-numeric
					// source ends the loop through the outer catch and returns the keys gathered
					// so far.
					if (eventsObject.getString("text").contains("template information is not received")) {
						templateEvents.put(Integer.parseInt(eventsObject.getString("source")), true);
					}
				}
			}
			NetflowLogger.DCLog("[NetflowDataCollector] : EVENTS : " + events);
		} catch (Exception e) {
			NetflowLogger.DCLog("[NetflowDataCollector] :EXCEPTION IN GETTING THE EVENTS: ", e);
		}
		return templateEvents;
	}

	/**
	 *
	 * Get the unified NFA data between startTime and endTime
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public JSONArray getNFAUnifiedDcData(Long startTime, Long endTime){
		// Returns null, not an empty array, when the call or parsing fails; response is declared
		// outside the try so the failing body can be logged.
		JSONArray retJson = null;
		String response = "";
		try {
			Map<String, String> config = new HashMap<>();
			config.put("start_time", startTime.toString());
			config.put("end_time", endTime.toString());
			// Whether DNS names are resolved follows the current module config value at call time.
			config.put("resolve_dns", String.valueOf(NetflowModuleConfig.isResolveDns()));
			response = invokeRestAPI("/api/json/v2/s247/getUnifiedData", "GET", config);
			retJson = new JSONArray(response);
		} catch (Exception e){
			NetflowLogger.DCLog("Exception in getNFAUnifiedDcData response : "+response, e);
		}
		return retJson;
	}

	public boolean updateResolveDns(boolean autoResolve){
		// Only the auto-resolve choice varies here; all five per-category switches are sent as
		// true.
		return updateIpResolutionSettings(autoResolve, true, true, true, true, true);
	}

	/**
	 * Updates the IP resolution settings
	 *
	 * @return
	 */
	public boolean updateIpResolutionSettings(boolean autoResolve,
											  boolean resolveCloudIp,
											  boolean resolveManualUserIp,
											  boolean resolveUserIp,
											  boolean resolveDHCPUserIp,
											  boolean resolveDnsIp){
		try{
			HashMap<String,String> params = new HashMap<>();
			params.put("autoResolve", String.valueOf(autoResolve));
			params.put("resolveCloudIP", String.valueOf(resolveCloudIp));
			params.put("resolveManualUserIP", String.valueOf(resolveManualUserIp));
			params.put("resolveUserIP", String.valueOf(resolveUserIp));
			params.put("resolveDHCPUserIP", String.valueOf(resolveDHCPUserIp));
			params.put("resolveDNSIP", String.valueOf(resolveDnsIp));
			String response = invokeRestAPI("/api/json/nfaadmin/updateIPResolutionSettings", "POST", params);
			// Success needs the message field to equal "Changes Updated" exactly; a reply without
			// message throws and returns false.
			boolean changesUpdated = new JSONObject(response).getString("message").equals("Changes Updated");
			if (!changesUpdated){
				NetflowLogger.log(logText + "Error in updateResolveDns api Response : " + response);
			}
			return changesUpdated;
		} catch(Exception e){
			NetflowLogger.log(logText + "Exception in updateResolveDns : ", e);
		}
		return false;
	}

	/**
	 * Clears the DNS cache
	 *
	 * @param clearCache
	 * @return
	 */
	public boolean clearDnsCache(boolean clearCache){
		try{
			HashMap<String,String> params = new HashMap<>();
			// Uses the same updateDNSSettings endpoint as updateDnsSettings but sends only
			// clearCache; success needs message to equal "Changes updated" exactly.
			params.put("clearCache", String.valueOf(clearCache));
			String response = invokeRestAPI("/api/json/nfaadmin/updateDNSSettings", "POST", params);
			boolean changesUpdated = new JSONObject(response).getString("message").equals("Changes updated");
			if (!changesUpdated){
				NetflowLogger.log(logText + "Error in clearDnsCache api Response : " + response);
			}
			return changesUpdated;
		} catch(Exception e){
			NetflowLogger.log(logText + "Exception in clearDnsCache : ", e);
		}
		return false;
	}

	/**
	 * Sets the custom DNS servers with default DNS settings
	 *
	 * @param customDnsServer
	 * @return
	 */
	public boolean addCustomDnsServer(JSONArray customDnsServer){
		// Fixed values are sent with the servers: count 5000, timeout 5000, one retry and no
		// secondary DNS server.
		return updateDnsSettings(5000, 5000, 1, false, customDnsServer);
	}

	/**
	 * Updates the DNS settings
	 *
	 * @return
	 */
	public boolean updateDnsSettings(int count, long timeout, int retries, boolean secDNSServer, JSONArray custDNSServer){
		try{
			Map<String,String> params = new HashMap<>();
			params.put("count", String.valueOf(count));
			params.put("timeout", String.valueOf(timeout));
			params.put("retry", String.valueOf(retries));
			params.put("secDNSServer", String.valueOf(secDNSServer));
			// The servers go as JSON text, and a null array throws and gives false; clearCache is
			// pinned to false so saving settings leaves the cache alone.
			params.put("custDNSServer", custDNSServer.toString());
			params.put("clearCache", "false");
			String response = invokeRestAPI("/api/json/nfaadmin/updateDNSSettings", "POST", params);
			boolean changesUpdated = new JSONObject(response).getString("message").equals("Changes Updated");
			if (!changesUpdated){
				NetflowLogger.log(logText + "Error in clearDnsCache api Response : " + response);
			}
			return changesUpdated;
		} catch(Exception e){
			NetflowLogger.log(logText + "Exception in updateDnsSettings : ", e);
		}
		return false;
	}


	/**
	 * Gets the current NFA time zone.
	 * Attempted in all NFA/OPM versions
	 *
	 * @return
	 */
	public TimeZone getNFATimeZone(){
		TimeZone timeZone = null;
		try{
			String response = invokeRestAPI("/api/json/nfaadmin/getCurrentTimeZone", "GET", new HashMap<>());
			// An unknown tZone ID makes TimeZone.getTimeZone return GMT rather than fail; null
			// comes back only when the call or parsing throws.
			timeZone = TimeZone.getTimeZone(new JSONObject(response).getString("tZone"));
		} catch(Exception e){
			NetflowLogger.log(logText + "Exception in getNFATimeZone : ", e);
		}
		return timeZone;
	}

	/**
	 * Sets the NFA time zone.
	 * Attempted in all NFA/OPM versions
	 *
	 * @return
	 */
	public boolean setNFATimeZone(TimeZone timeZone){
		try{
			HashMap<String, String> params = new HashMap<>();
			// The zone is sent as its ID string, such as "Europe/Berlin"; a null timeZone throws
			// and gives false.
			params.put("TimeZoneID", timeZone.getID());
			String response = invokeRestAPI("/api/json/nfaadmin/updateTZone", "POST", params);
			// Only a message of exactly "Success" counts; a reply without message throws and gives
			// false.
			boolean isSuccess = new JSONObject(response).getString("message").equals("Success");
			if(!isSuccess){
				NetflowLogger.log(logText + "Error in setNFATimeZone api Response : " + response);
			}
			return isSuccess;
		} catch(Exception e){
			NetflowLogger.log(logText + "Exception in setNFATimeZone", e);
		}
		return false;
	}


	/**
	 * Adds or deletes an application port mapping
	 *
	 * @return
	 */
	public JSONObject addDeleteApplication(JSONObject rule, String task) {
		JSONObject returnObj = new JSONObject();
		try {
			// The rule's fields become the request parameters exactly as NetUtils.jsonToMap
			// produces them.
			Map<String, String> config = NetUtils.jsonToMap(rule);
			String url;
			// With the flag set, any task other than "add" goes to the delete URL; otherwise both
			// tasks go to appMap, and this method does not send task.
			if (NetworkObjectHolder.is_OPM_Version_126) {
				if(task.equals("add")) {
					url = "/api/json/nfaadmin/addApplicationMapping";
				} else {
					url = "/api/json/nfaadmin/deleteApplicationMapping";
				}
			} else {
				url = "/api/json/nfaadmin/appMap";
			}
			String response = invokeRestAPI(url, "POST", config);
			returnObj = new JSONObject(response);
		} catch (Exception e) {
			NetflowLogger.log("Exception in addDeleteApplication : ", e);
		}
		return returnObj;
	}

	/**
	 * Lists the application port mappings
	 *
	 * @return
	 */
	public JSONArray getEntireApplicationList(boolean processData, boolean isOPM126, boolean isApplication) {
		JSONArray returnArr = new JSONArray();
		try {
			Map<String, String> config = new HashMap<>();
			config.put("StartsWith", "All");
			// appType follows the isOPM126 argument, not the global flag, and is sent only when
			// that argument is true.
			if(isOPM126){
				if(isApplication){
					config.put("appType", "applications");
				} else{
					config.put("appType", "services");
				}
			}
			String response = invokeRestAPI("/api/json/nfaadmin/listApp", "GET", config);
			// A body that is not a JSON array is replaced by an empty array, and a "No Application
			// listed" body is also logged.
			try {
				returnArr = new JSONArray(response);
			}catch (Exception e){
				if(response.contains("No Application listed")){
					NetflowLogger.log("No templates listed for config : "+NetworkConstants.sanitizeDO(config));
				}
				returnArr = new JSONArray();
			}
			// With processData, the raw positional rows are turned into named rule objects.
			returnArr = processData ? processEntireApplicationList(returnArr) : returnArr;
		} catch (Exception e) {
			NetflowLogger.log("Exception in getEntireApplicationList : ", e);
		}
		return returnArr;
	}

	/**
	 * Turns each positional row into a named rule object; an exception on any row stops the loop
	 * and returns the rules built so far.
	 */
	private JSONArray processEntireApplicationList(JSONArray arr) {
		JSONArray returnArr = new JSONArray();
		try {
			int start = 0;
			// The column offset follows NetworkObjectHolder.is_OPM_Version_126, not the isOPM126
			// argument; with the flag set, column 0 holds the app ID and every later column shifts
			// by one.
			if (NetworkObjectHolder.is_OPM_Version_126) {
				start = 1;
			}
			for (int i = 0; i < arr.length(); i++) {
				JSONArray innerArr = arr.getJSONArray(i);
				JSONObject rule = new JSONObject();
				if (start == 1) {
					rule.put("appId", String.valueOf(innerArr.getInt(0)));
				}
				// With start 1, a row [12, 80, 80, "TCP", ...] gives appId "12", port 80, end_port
				// 80 and protocol TCP, then address fields at 4 to 8, AppName at 9 and the display
				// type at 10.
				rule.put("port", innerArr.getInt(start));
				rule.put("end_port", innerArr.getInt(start + 1));
				rule.put("protocol", innerArr.getString(start + 2));
				String ipAddress = innerArr.getString(start + 3);
				String ipNetwork = innerArr.getString(start + 4);
				String startIp = innerArr.getString(start + 5);
				String endIp = innerArr.getString(start + 6);
				String netmask = innerArr.getString(start + 7);
				rule.put("AppName", innerArr.getString(start + 8));
				String iptype = innerArr.getString(start + 9);
				if (iptype.equals(ipAddress)) {
					rule.put("IPType", "ipaddress");
					rule.put("ipaddress", ipAddress);
				} else if (iptype.equals(ipNetwork + "[" + netmask + "]")) {
					rule.put("IPType", "ipnetwork");
					rule.put("ipnetwork", ipNetwork);
					rule.put("Netmask", netmask);
				} else if (iptype.equals(startIp + "-" + endIp + "[" + netmask + "]")) {
					rule.put("IPType", "iprange");
					rule.put("StartIP", startIp);
					rule.put("EndIP", endIp);
					rule.put("Netmask", netmask);
				} else if (iptype.equals("All")) {
					rule.put("IPType", "All");
				}
				returnArr.put(rule);
			}
		} catch (Exception e) {
			NetflowLogger.log("Exception in processEntireApplicationList : ", e);
		}
		return returnArr;
	}

}
