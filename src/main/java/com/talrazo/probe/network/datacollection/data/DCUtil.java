/*
 * Builds the SQL text used for network data collection, resolves the names of archive tables that
 * change over time, and renames columns in result rows. Table lookups send a query through
 * RestAPIClient for the MetaTable row whose ENDTIME is -1, and read its archivetablename column.
 * The process table name is cached in two static fields and fetched again only when it is empty or
 * has been marked stale through setProcessRawTableNameExpired(true). The time-windowed queries
 * read from a poll data table expression that becomes a union of today's and the previous day's
 * tables when the window crosses a date change. Result rows then go through formatJsonAsPerMapKeys
 * with one of the static key maps, which renames columns and drops any column not in the map.
 */
package com.talrazo.probe.network.datacollection.data;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCUtil {
	/**
	 * Cached process statistics table name; it starts empty so that the first
	 * getProcessRawTableName call always runs a lookup.
	 */
	private static String processRawTableName = "";
	/**
	 * Starts true so the first read runs a lookup; getProcessRawTableName sets it back to false
	 * after each lookup, whether or not the lookup succeeds.
	 */
	private static boolean processTableNameExpired = true;
    
	public static void setProcessRawTableNameExpired(boolean isExpired) {
		// Tests the old value before it is overwritten, so the reset message is logged only while
		// the cache is already marked stale.
		if (NetworkObjectHolder.newDCLogsEnabled && processTableNameExpired) {
			EUMLog.log("NETWORKDC", "[PollingValidator] : IfHCRaw Table name reset.");
		}

		processTableNameExpired = isExpired;
	}

	public static String getIfHCRawTableName() {
		return getIfHCRawTableName(false);
	}

	/**
	 * Subtracts whole minutes from an epoch-millisecond time; for example, mins 20 and time
	 * 5,000,000 give 5,000,000 - 1,200,000 = 3,800,000.
	 */
	public static long getPreviousMillis(int mins, long time) {
		return time - TimeUnit.MINUTES.toMillis(mins);
	}


	/**
	 * Keys are the column aliases produced by getDeviceSummaryQuery and values are the output key
	 * names; formatSummaryJson later reads the renamed "type" key.
	 */
	public static final Map<String, String> DEVICE_SUMMARY_APIRESPONSE_KEYMAP = getDeviceSummaryApiResponseKeyMap();
	private static Map<String, String> getDeviceSummaryApiResponseKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("is_router", "isRouter");
		retMap.put("dns_name", "dnsName");
		retMap.put("sys_name", "sysName");
		retMap.put("sys_descr", "sysDescr");
		retMap.put("device_name", "deviceName");
		retMap.put("display_name", "displayName");
		retMap.put("template", "type");
		retMap.put("is_managed", "managed");
		retMap.put("is_device_pingable", "isDevicePingable");
		retMap.put("is_interface", "isInterface");
		retMap.put("is_dhcp", "isDHCP");
		retMap.put("is_network", "isNetwork");
		retMap.put("moid", "moID");
		retMap.put("snmp_port", "snmpport");
		retMap.put("poll_using_ip", "pollUsingIPorDNS");
		retMap.put("category", "category");
		retMap.put("secondary_protocol", "pollUsing");
		retMap.put("tcp_port", "portNumber");
		retMap.put("ipaddress", "ipAddress");
		return retMap;
	}

	/**
	 * Maps each hardware column name to its replacement key; the hw_os and hw_osversion columns
	 * are renamed to SW_VERSION and FIRMWARE_VERSION.
	 */
	public static final Map<String, String> HARDWARE_PROPS_KEY_MAP = getHardwarePropsKeyMap();
	private static Map<String, String> getHardwarePropsKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("moid", "moid");
		retMap.put("hw_manufacturer", "HW_MANUFACTURER");
		retMap.put("hw_model", "HW_MODEL");
		retMap.put("hw_architecture", "HW_ARCHITECTURE");
		retMap.put("hw_servicetag", "HW_SERVICETAG");
		retMap.put("hw_serialnumber", "HW_SERIALNUMBER");
		retMap.put("hw_os", "SW_VERSION");
		retMap.put("hw_osversion", "FIRMWARE_VERSION");
		retMap.put("hw_uuid", "HW_UUID");
		retMap.put("last_updated_time", "LAST_UPDATED_TIME");
		return retMap;
	}

	/**
	 * Maps camel-case property names to their all-lowercase forms.
	 */
	public static final Map<String, String> UPS_PROP_KEYMAP = getUpsPropsKeyMap();
	private static Map<String, String> getUpsPropsKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("batteryHealth", "batteryhealth");
		retMap.put("batteryStatus", "batterystatus");
		retMap.put("lastSelfTestDate", "lastselftestdate");
		retMap.put("lastSelfTestResult", "lastselftestresult");
		retMap.put("linkStatus", "linkstatus");
		retMap.put("model", "model");
		retMap.put("outputCurrent", "outputcurrent");
		retMap.put("outputVolts", "outputvolts");
		retMap.put("runTimeRemaining", "runtimeremaining");
		return retMap;
	}

	/**
	 * Keys match the aliases selected by getAssociatedPerfMonsListQuery, plus "data", which
	 * formatJsonForPerfMons adds before the keys are renamed.
	 */
	public static final Map<String, String> ASSOCIATED_PERFMONS_KEYMAP = getAssociatedPerfmonsKeyMap();
	private static Map<String, String> getAssociatedPerfmonsKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("protocol", "Protocol");
		retMap.put("poll_id", "pollId");
		retMap.put("name","name");
		retMap.put("oid","oid");
		retMap.put("saveabsolutes","save_abs");
		retMap.put("policyname","policyName");
		retMap.put("displayname","DISPLAYNAME");
		retMap.put("is_multiple","isMultiple");
		retMap.put("graph_type","graphType");
		retMap.put("type","type");
		retMap.put("is_numeric","checkNumeric");
		retMap.put("numeric_type","numericType");
		retMap.put("graph_id","GRAPHID");
		retMap.put("data","data");
		return retMap;
	}

	/**
	 * Keys match the aliases selected by getAssociatedServiceMonsQuery; device_name is not in the
	 * map, so that column is dropped from the formatted result.
	 */
	public static final Map<String, String> SERVICES_PERFMONS_KEYMAP = getServicesPerfMonsKeyMap();
	private static Map<String, String> getServicesPerfMonsKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("portno", "portNo");
		retMap.put("statusnum", "statusNum");
		retMap.put("name", "name");
		retMap.put("moid", "moid");
		retMap.put("response_time", "responseTime");
		return retMap;
	}

	/**
	 * Used by formatProcessJsonObj on rows from getProcessMonitorsQuery; matchpath, matchargs and
	 * collectiontime are not mapped, so they are left out.
	 */
	public static final Map<String, String> PROCESS_PERFMONS_KEYMAP = getProcessPerfMonsKeyMap();
	private static Map<String, String> getProcessPerfMonsKeyMap() {
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.put("name", "name");
		retMap.put("id", "id");
		retMap.put("processname", "proName");
		retMap.put("moid", "moId");
		retMap.put("executablepath", "path");
		retMap.put("arguments", "cmdLineArgs");
		retMap.put("protocol", "protocol");
		retMap.put("pcpu", "pcpu");
		retMap.put("pmem", "pmem");
		retMap.put("abspmem", "abspmem");
		retMap.put("instancecount", "numofinstances");
		retMap.put("status", "status");
		retMap.put("state", "state");
		return retMap;
	}

	/**
	 * Returns null if the query fails or if neither lookup finds a row; migration mode passes 5 to
	 * the client instead of 10 and also passes the flag on to parseQueryResult.
	 */
	public static String getIfHCRawTableName(boolean isMigration) {
		String tableName = null;
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 10);
			// An ENDTIME of -1 selects the archive entry that is still open, meaning the table
			// being written to now.
			String tableResult = client.submitQuery("SELECT * FROM MetaTable WHERE LOOKUPTABLENAME='ifhcraw' AND ENDTIME=-1");
			JSONArray resultArray = RestAPIClient.parseQueryResult(tableResult, isMigration);
			
			if (NetworkObjectHolder.pollValidationLogsEnabled) {
				EUMLog.log("NETWORKDC", "[DCUtil] : IfHcRawTableName Query Result : " + resultArray);
			}
			
			if (resultArray.length() > 0) {
				JSONObject tableObj = resultArray.getJSONObject(0);
				// The archive name is stored without its prefix, so "ifhcraw_" is prepended to
				// form the full table name.
				tableName = "ifhcraw_"+tableObj.optString("archivetablename");
			} else {
				// Fallback when MetaTable has no open entry: lists the tables in the database
				// catalog whose names start with ifhcraw.
				resultArray = RestAPIClient.parseQueryResult(client.submitQuery("SELECT * FROM pg_catalog.pg_tables where TABLENAME like 'ifhcraw_%'"), isMigration);
				
				if (NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log("NETWORKDC", "[DCUtil] : IfHcRawTableName Query Result : " + resultArray);
				}
				
				if (resultArray.length() > 0) {
					// Takes the last row in the order the catalog returned it; the query has no
					// ORDER BY.
					JSONObject tableObj = resultArray.getJSONObject(resultArray.length() - 1);
					tableName = tableObj.optString("tablename");
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Rediscover Interfaces] : Exception while getting ifhcraw table name");
			e.printStackTrace();
		}		

		return tableName;		
	}


	public static String getCurrentProcessRawTableName() {
		return getCurrentProcessRawTableName(false);
	}

	/**
	 * Same MetaTable lookup as for ifhcraw, but the archive name is returned as stored, with no
	 * prefix; returns null on failure or when no row is found.
	 */
	public static String getCurrentProcessRawTableName(boolean isMigration) {
		String tableName = null;
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 10);
			String tableResult = client.submitQuery("SELECT * FROM MetaTable WHERE LOOKUPTABLENAME='ProcessStatistics' AND ENDTIME=-1");
			JSONArray resultArray = RestAPIClient.parseQueryResult(tableResult, isMigration);
			
			if (NetworkObjectHolder.pollValidationLogsEnabled) {
				EUMLog.log("NETWORKDC", "[DCUtil] : getCurrentProcessRawTableName Query Result : " + resultArray);
			}
			
			if (!resultArray.isEmpty()) {
				JSONObject tableObj = resultArray.getJSONObject(0);
				tableName = tableObj.optString("archivetablename");
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORKDC", "[DC Util] Exception fetching process raw table name");
		}

		return tableName;
	}

	public static String getProcessRawTableName() {
		// Runs a lookup when the cache is empty or stale; otherwise the cached name is returned
		// and no REST call is made.
		if (processRawTableName == null || processRawTableName.isEmpty() || processTableNameExpired) {
			String tableName = getCurrentProcessRawTableName();
			// A failed or empty lookup leaves the previous name in place, so callers keep a usable
			// name across a lookup failure.
			if (tableName != null && !tableName.isEmpty() && !processRawTableName.equals(tableName)) {
				processRawTableName = tableName;
				EUMLog.log("NETWORKDC", "[PollingValidator] : Set Process Raw Data Table Name : " + processRawTableName);
			}

			// Clears the stale flag even after a failed lookup, so a failure is retried on the
			// next call only if the cache is still empty.
			setProcessRawTableNameExpired(false);
		}

		return processRawTableName;		
	}

	public static String getDeviceSummaryQuery() {
		StringBuilder query = new StringBuilder();

		// The CASE expressions turn state 1 into 'TRUE' for is_device_pingable, and turn a port
		// number of 0 into 'ICMP' (any other value into 'TCP') for secondary_protocol.
		query.append("SELECT node.isrouter AS is_router, node.dnsname AS dns_name, snmpnode.sysname AS sys_name, snmpnode.sysdescr AS sys_descr, ")
		.append("managedobject.name AS device_name, managedobject.displayname AS display_name, managedobject.type AS template, topoobject.ipaddress, ")
		.append("managedobject.managed AS is_managed, (CASE WHEN managedobject.state = 1 THEN 'TRUE' ELSE 'FALSE' END) AS is_device_pingable,")
		.append("topoobject.isinterface AS is_interface, topoobject.isdhcp AS is_dhcp, topoobject.isnetwork AS is_network, managedobject.moid, ")
		.append("topoobject.snmpport AS snmp_port, opmanagerobject.pollusingipaddress AS poll_using_ip, opmanagerobject.category AS category, ")
		.append("(CASE WHEN opmanagerobject.portnumber = 0 THEN 'ICMP' ELSE 'TCP' END) as secondary_protocol, opmanagerobject.portnumber AS tcp_port ")
		.append("FROM node ")
		.append("INNER JOIN snmpnode ON node.name=snmpnode.name ")
		.append("INNER JOIN managedobject ON managedobject.name=node.name ")
		.append("INNER JOIN topoobject ON topoobject.name=node.name ")
		.append("INNER JOIN opmanagerobject ON opmanagerobject.name=node.name ");

		return query.toString();
	}

	public static String getHardwareDetailsQuery() {
		String query = "SELECT * FROM hardwareinformation";
		// Always returns the fixed string for a full read of the hardwareinformation table.
		return "SELECT * FROM hardwareinformation";
	}

	public static String getRouterStatsQuery(long maxPollFrequency) {
		StringBuilder query = new StringBuilder();

		// DISTINCT ON together with the ORDER BY on ttime DESC keeps only the newest sample for
		// each instance and pollid pair.
		query.append("SELECT distinct on (statsdata.instance, statsdata.pollid) polleddata.id AS poll_id, polleddata.agent AS device_name, polleddata.active AS managed, polleddata.name, ttime, val ")
		.append("FROM polleddata INNER JOIN " + getStatsDataTableExpr(maxPollFrequency) + " statsdata ON id=pollid WHERE ")
		.append("NAME IN ('RouterLarBuffMisses', 'RouterBigBuffMisses', 'RouterHugeBuffMisses', 'RouterMedBuffMisses', 'RouterCPUUtilization', 'CiscoMemoryUtilization', ")
		.append("'RouterSmallBuffMisses', 'RouterLarBuffHits', 'RouterMedBuffHits', 'RouterBigBuffHits', 'RouterHugeBuffHits', 'RouterBufferFailures') ")
		.append("AND ttime > " + getPreviousMillis((int) (maxPollFrequency + NetworkObjectHolder.queryBufferTime), System.currentTimeMillis())).append(" ORDER BY statsdata.instance, statsdata.pollid, ttime DESC");

		return query.toString();
	}

	public static String getUPSStatsQuery() {
		return "SELECT * FROM upsobject";
	}

	public static String getAssociatedServiceMonsQuery(long maxPollFrequency) {
		StringBuilder query = new StringBuilder();

		// Keeps one row per service type and poll id, taking the newest by ttime because of the
		// ORDER BY at the end.
		query.append("SELECT distinct on (managedobject.type, polleddata.id) polleddata.agent AS device_name, portno, status AS statusnum, managedobject.type AS name, managedobject.moid, ")
		.append("val AS response_time FROM PolledData ")
		.append("INNER JOIN inetservice ON inetservice.targetname=polleddata.agent ")
		.append("INNER JOIN ManagedObject ON InetService.name=ManagedObject.name ")
		.append("LEFT JOIN " + getStatsDataTableExpr(maxPollFrequency) + " statsdata ON statsdata.instance=managedobject.type ")
		.append("WHERE polleddata.name='stat'")
		.append("AND (ttime IS NULL or (ttime> " + getPreviousMillis((int) (maxPollFrequency + NetworkObjectHolder.queryBufferTime), System.currentTimeMillis())).append(" AND status=5))")
		.append(" ORDER BY managedobject.type, polleddata.id, ttime DESC ");

		return query.toString();
	}

	public static String getAssociatedPerfMonsListQuery() {
		return getAssociatedPerfMonsListQuery(null);
	}

	/**
	 * A null or empty deviceName returns perf monitors for every device; otherwise the results are
	 * limited to that agent, with quotes in the name escaped.
	 */
	public static String getAssociatedPerfMonsListQuery(String deviceName) {
		StringBuilder query = new StringBuilder();

		query.append("SELECT protocolname AS protocol, polleddata.id as poll_id, polleddata.name, polleddata.oid, polleddata.agent as device_name, ")
		.append("polleddata.saveabsolutes, policyname, graphdetails.displayname, ismultiplepolleddata AS is_multiple, ")
		.append("(CASE WHEN graphdetails.graphtypeid = 2 THEN 'multiple' WHEN graphdetails.graphtypeid = 3 THEN 'multiplenode' ")
		.append("WHEN graphdetails.graphtypeid = 4 THEN 'node' ELSE 'interface' END) AS graph_type, ")
		.append("(CASE WHEN ismultiplepolleddata='true' THEN 'multiple' ELSE 'node' END) AS type, ")
		.append("(CASE WHEN numerictype=2 THEN 'false' ELSE 'true' END) AS is_numeric, numerictype AS numeric_type, graphdetails.graphid AS graph_id ")
		.append("FROM graphtopollmap INNER JOIN polleddata ON graphtopollmap.POLLID=polleddata.ID INNER JOIN graphdetails ")
		.append("ON graphdetails.graphname=polleddata.policyname INNER JOIN protocoldetails ON protocoldetails.protocolid=graphdetails.protocolid ")
		.append("LEFT JOIN adgraphs ON adgraphs.graphid = graphdetails.graphid LEFT JOIN xchgmonitors ON xchgmonitors.graphid = graphdetails.graphid ")
		.append("LEFT JOIN mssqlgraphs ON mssqlgraphs.graphid = graphdetails.graphid where adgraphs.graphid IS NULL AND ")
		.append("xchgmonitors.graphid IS NULL AND mssqlgraphs.graphid IS NULL AND protocol!='SCRIPT' AND ")
		.append("name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ");

		if (deviceName != null && !deviceName.isEmpty()) {
			query.append("AND polleddata.agent = '").append(escapeSqlLiteral(deviceName)).append("' ");
		}

		query.append("ORDER BY poll_id ");

		return query.toString();
	}

	public static String getProcessMonitorsQuery(long maxPollFrequency) {
		StringBuilder query = new StringBuilder();

		// The table name comes from getProcessRawTableName, which may run a REST lookup while the
		// query is being built; an empty cached name would produce a join with no table.
		query.append("SELECT managedobject.name, ProcessDetails.id, processname, moid, executablepath, arguments, matchpath, matchargs, ")
		.append("protocol, collectiontime, pcpu, pmem, abspmem, executablepath, instancecount, processstatus.status, managedobject.state ")
		.append("FROM processdetails INNER JOIN " + getProcessRawTableName()).append(" processstats ON processstats.id=processdetails.id ")
		.append("INNER JOIN managedobject ON managedobject.moid=processdetails.deviceid INNER JOIN processstatus ON processstatus.id=processdetails.id ")
		.append("WHERE (COLLECTIONTIME >= NOW() - INTERVAL '").append((int) (maxPollFrequency + NetworkObjectHolder.queryBufferTime)).append(" minutes') ")
		.append(" ORDER BY collectiontime DESC");

		return query.toString();
	}

	public static String getDeviceProtocolQuery() {
		StringBuilder query = new StringBuilder();

		// A device with credentials in more than one map appears once per map, because UNION ALL
		// keeps duplicate rows.
		query.append("SELECT MOID,credentialid, 'SNMP' AS device_protocol FROM SNMPCredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'WMI' AS device_protocol FROM WMICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'CLI' AS device_protocol FROM CLICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'SANCLICredentialMap' AS device_protocol FROM SANCLICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'SANSMICredentialMap' AS device_protocol FROM SANSMICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'SANNetAppAPICredentialMap' AS device_protocol FROM SANNetAppAPICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'StorageAPI' AS device_protocol FROM SANStorageAPICredentialMap ");
		query.append("UNION ALL ");
		query.append("SELECT MOID, credentialid, 'RestAPI' AS device_protocol FROM RESTAPICREDENTIALMAP;");

		return query.toString();
	}

	public static String getTemplatesVendorMapQuery() {
		StringBuilder query = new StringBuilder();

		// Each row pairs a vendor name with a device template name; formatSummaryJson looks up
		// vendors in a map keyed by template.
		query.append("select name as vendor_name, devicetype as template_name from devicepackagetovendor ");
		query.append("inner join devicepackage on devicepackage.devicetypeid=devicepackagetovendor.devicetypeid ");
		query.append("inner join vendordetails on vendordetails.vendorid=devicepackagetovendor.vendorid");

		return query.toString();
	}

	/**
	 * Changes the input object in place, adding displayname and data, before the renamed copy is
	 * returned.
	 */
	public static JSONObject formatJsonForPerfMons(JSONObject json, Map<String, String> scalarPerfMonData) {
		String graphType = json.optString("graph_type");
		String graphName = json.optString("policyname");

		// For multiplenode graphs the monitor name is appended to the display name and to the
		// lookup key; policyname "CPU" with name "core1" gives the key "CPU-core1".
		if (graphType.equals("multiplenode")) {
			json.put("displayname", json.optString("displayname") + "-" + json.optString("name"));
			graphName = graphName + "-" + json.optString("name");
		}

		// Only node and multiplenode graphs get values from scalarPerfMonData; other graph types
		// are renamed without a data key.
		if (graphType.equals("node") || graphType.equals("multiplenode")) {
			json.put("data", getDataForScalarPerfMon(graphName, scalarPerfMonData));
		}

		return formatJsonAsPerMapKeys(json, ASSOCIATED_PERFMONS_KEYMAP);		
	}

	public static JSONObject formatServiceJsonObj(JSONObject json) {
		return formatJsonAsPerMapKeys(json, SERVICES_PERFMONS_KEYMAP);
	}

	/**
	 * Builds a new object containing only the mapped keys that are present; absent keys are left
	 * out rather than written as null, and unmapped keys are dropped.
	 */
	private static JSONObject formatJsonAsPerMapKeys(JSONObject json, Map<String, String> map) {
		JSONObject retJson = new JSONObject();

		map.forEach((key, value) -> {
			if (json.has(key)) {
				retJson.put(value, json.get(key));
			}
		});

		return retJson;
	}

	public static JSONObject formatProcessJsonObj(JSONObject json) {
		return formatJsonAsPerMapKeys(json, PROCESS_PERFMONS_KEYMAP);
	}

	/**
	 * Returns an empty array when the name is not in the map, or a single entry with instance "-1"
	 * otherwise.
	 */
	private static JSONArray getDataForScalarPerfMon(String perfMonName, Map<String, String> perfMonMap) {
		JSONArray retArray = new JSONArray();

		if (perfMonMap.containsKey(perfMonName)) {
			JSONObject json = new JSONObject();
			json.put("instance", "-1");
			json.put("value", NumberUtils.toDouble(perfMonMap.get(perfMonName)));
			retArray.put(json);
		}

		return retArray;
	}

	/**
	 * Expects summaryJson to have been renamed already, so that the template is under "type"; an
	 * unknown device defaults to "SNMP" and an unknown template to "Custom Device".
	 */
	public static void formatSummaryJson(String deviceName, JSONObject summaryJson, ConcurrentHashMap<String, String> map) {
		String deviceProtocol = DCData.getDeviceNameProtocolMap().getOrDefault(deviceName, "SNMP");
		summaryJson.put("deviceProtocol", deviceProtocol);
		String templateName = summaryJson.optString("type");
		summaryJson.put("vendorName", map.getOrDefault(templateName, "Custom Device"));
	}

	public static String getUpdatePollFrequencyQuery(String deviceName, long pollFrequency) {
		// period is stored in seconds, so a poll frequency of 5 minutes is written as 300; rows
		// named 'stat' keep their own period.
		return "update polleddata set period = " + (pollFrequency * 60) + " where agent = '" + escapeSqlLiteral(deviceName) + "' and name not in ('stat');";
	}

	public static String getUpdatePollFrequencyQuery(ArrayList<String> deviceNames, long pollFrequency) {
		ArrayList<String> escapedNames = new ArrayList<>();
		for (String deviceName : deviceNames) {
			escapedNames.add(escapeSqlLiteral(deviceName));
		}
		// Joining with "','" places quotes between the names, and the outer quotes complete the
		// list; ["a","b"] becomes ('a','b'), and an empty list becomes (''), which matches only an
		// empty agent name.
		String devices = String.join("','", escapedNames);
		return "update polleddata set period = " + (pollFrequency * 60) + " where agent in ('" + devices + "') and name not in ('stat');";
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the archivetablename from the first result row, or null if the query fails or
	 * returns no rows; the caller supplies the query.
	 */
	public static String getCurrentTableName(String query) {
		String tableName = null;
		try {
			RestAPIClient client = new RestAPIClient(10);
			String tableResult = client.submitQuery(query);
			JSONArray resultArray = RestAPIClient.parseQueryResult(tableResult);
			if (!resultArray.isEmpty()) {
				JSONObject tableObj = resultArray.getJSONObject(0);
				tableName = tableObj.optString("archivetablename");
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORKDC", "[DC Util] Exception fetching process raw table name");
		}
		return tableName;


	}

	public static String getStatsDataTableExpr() {
		return getPollDataTableExpr(false, 30L); // considers 30 minutes as max poll frequency
	}

	public static String getStringDataTableExpr() {
		return getPollDataTableExpr(true, 30L); // considers 30 minutes as max poll frequency
	}

	public static String getStatsDataTableExpr(long maxPollInterval) {
		return getPollDataTableExpr(false, maxPollInterval+5L); // adds 5 mins of buffer to poll frequency
	}

	public static String getStringDataTableExpr(long maxPollInterval) {
		return getPollDataTableExpr(true, maxPollInterval+5L); // adds 5 mins of buffer to poll frequency
	}

	/**
	 * Returns either a plain table name or a parenthesised subquery; either way the caller must
	 * follow it with an alias.
	 */
	private static String getPollDataTableExpr(boolean isString, long maxPollInterval) {
		String statsTableExpr;
		// When the window reaches back into the previous day, samples may be in either day's
		// table, so both tables are read.
		if (hasDateChangedInLastPollFrequency(maxPollInterval)) {
			statsTableExpr = "("+getPollDataUnionTableQuery(isString)+")";
		} else {
			statsTableExpr = FilterData.getPollDataTableName(isString);
		}

		return statsTableExpr;
	}

	/**
	 * Compares the day-of-month in the system time zone; at 00:10 with a 35-minute window, the
	 * earlier time is 23:35 on the previous day, so the result is true.
	 */
	private static boolean hasDateChangedInLastPollFrequency(long maxPollFrequency) {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
        long currentTimeMillis = System.currentTimeMillis();
        long previousMillis = currentTimeMillis - TimeUnit.MINUTES.toMillis(maxPollFrequency);
        Calendar previous = Calendar.getInstance();	
        previous.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
        previous.setTimeInMillis(previousMillis);
        return now.get(Calendar.DATE) != previous.get(Calendar.DATE);
	}

	private static String getPollDataUnionTableQuery(boolean isString) {
		String todayTable = FilterData.getPollDataTableName(isString);
		String prevTable = FilterData.getPreviousDayPollDataTableName(isString);
		// UNION ALL needs the two day tables to have matching column layouts, because SELECT * is
		// used on both.
		return "SELECT * FROM "+todayTable+" UNION ALL SELECT * FROM "+prevTable;
	}
	
	/**
	 * Maps each poll id to its most recent failure reason; an empty map is returned when no open
	 * DataCollectionLog table is found.
	 */
	public static ConcurrentHashMap<String, String> getRecentDataCollectionLog() {
		ConcurrentHashMap<String, String> retJson = new ConcurrentHashMap<>();
		
		try {
			String tableName = getCurrentTableName("SELECT * FROM MetaTable WHERE LOOKUPTABLENAME='DataCollectionLog' AND ENDTIME=-1"); //No I18N
			if (tableName == null || tableName.isEmpty()) {
				return retJson;
			}
			// DISTINCT ON pollid together with polltime DESC keeps only the latest log row for
			// each poll.
			StringBuilder query = new StringBuilder("SELECT DISTINCT ON (pollid) pollid, polltime, failurereason FROM ").append(tableName).append(" ORDER BY pollid, polltime DESC;");
			RestAPIClient client = new RestAPIClient(10);
			String logResult = client.submitQuery(query.toString());
			JSONArray resultArray = RestAPIClient.parseQueryResult(logResult);
			if (!resultArray.isEmpty()) {
				resultArray.forEach(row -> {
					JSONObject rowObj = (JSONObject) row;
					// getString throws if a column is missing, and the catch below then returns
					// whatever entries were added before the failure.
					retJson.put(rowObj.getString("pollid"), rowObj.getString("failurereason")); //No I18N
				});
			}

		} catch(Exception ex) {
			EUMLog.log("NETWORKDC", "[DC Util] Exception fetching process raw table name");
		}


		return retJson;
	}
}
