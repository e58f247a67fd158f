/*
 * Loads a snapshot of network monitoring data for one collection cycle by sending SQL through a
 * RestAPIClient and reshaping the JSON rows into per-device and per-interface maps that callers
 * read through getters. Construction normally runs loadAllData, which fills the maps in a fixed
 * order. Interface lists and SNMP interface rows come before the raw counter rows merged into
 * them, numeric perfmon values before the associated-monitor objects that read them, and the
 * name/moid and template/vendor maps before the summary objects that use them. When enabled,
 * PollingValidator dedup checks skip rows whose collection time was already sent. The credential
 * and protocol maps are static and so shared by every instance, while the other maps belong to one
 * instance.
 */
package com.talrazo.probe.network.datacollection.data;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.FilterData;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.PollingValidator;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCData  {

	// maps  to store respective data-
	public ConcurrentHashMap<String, String> deviceUptimeMap = new ConcurrentHashMap<>();

	/**
	 * Static, so every DCData instance shares it; each call to loadDeviceCredentialMap replaces it
	 * with a fresh map, and it stays null until the first load.
	 */
	private static ConcurrentHashMap<String,String> deviceCredentialMap = null;
	/**
	 * Same sharing and lazy-load rules as deviceCredentialMap, but filled from the WMI variant of
	 * NetUtils.loadDeviceCredentialMap.
	 */
	private static ConcurrentHashMap<String,String> wmiDeviceCredentialMap = null;
	/**
	 * Static rename tables used by formatJSONData, built once in the static block; keys are the
	 * lower-case column names a query returns.
	 */
	private static ConcurrentHashMap<String, String> interfacesListFormatMap = null,snmpInterfaceFormatMap = null, ifHcRawFormatMap = null;
	/**
	 * deviceNameProtocolMap is static and is created lazily by whichever accessor runs first;
	 * fetchDeviceProtocolMap swaps in a new map, so holders of the old reference keep stale data.
	 */
	private static ConcurrentHashMap<String, String> deviceNameProtocolMap = null, customCategoryToParentCategoryMap = null;
	/**
	 * Left as is when it already has entries, so repeated fetches merge into it rather than
	 * starting from an empty map.
	 */
	private ConcurrentHashMap<String, String> templateNameToVendorMap = null;

	/**
	 * Device name to summary JSON, built by populateSummaryDetails and then enriched in place by
	 * the hardware, router and UPS passes; getDeviceSummary falls back to a client call when a
	 * name is missing.
	 */
	private ConcurrentHashMap<String, JSONObject> allDevicesSummaryObj = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Device name to an object that may hold performanceMonitors, serverMonitors and
	 * processMonitors sections, each shaped as {"monitors": [...]}.
	 */
	private ConcurrentHashMap<String, JSONObject> allDevicesAssocPerfMonsObj = new ConcurrentHashMap<>();
	/**
	 * Device name to its sensor maps; replaced wholesale by fetchHardwareSensors, and empty until
	 * that runs.
	 */
	private ConcurrentMap<String, List<Map<String, String>>> hardwareData = new ConcurrentHashMap<>();

	/**
	 * Maps each agent to the id of its polleddata row named 'stat'; stays null unless loadAllData
	 * runs with the new data collection enabled.
	 */
	public ConcurrentHashMap<String, String> devicePollIdMap= null;
	/**
	 * Holds whatever DCUtil.getRecentDataCollectionLog returns; stays null if that call throws.
	 */
	public ConcurrentHashMap<String, String> dataCollectionLog= null;

	/**
	 * Also picks the log module name in the constructor.
	 */
	private boolean isServerDC = false;

	/**
	 * Shared by every query in this object; created once in the constructor.
	 */
	RestAPIClient client = null;
	/**
	 * interfacesList maps device name to its interface rows; switchStackData maps device name to
	 * one entry per stack member.
	 */
	public ConcurrentHashMap<String, JSONArray> interfacesList = null,switchStackData=null;
	/**
	 * interfaceData is keyed by interface name and is where fetchIfHcRawData merges traffic
	 * figures; tunnelPerformanceData is keyed by agent, then by tunnel instance.
	 */
	public ConcurrentHashMap<String, JSONObject> interfaceData=null,tunnelPerformanceData=null;
	public ConcurrentHashMap<String,  JSONArray> tunnelData = null;
	/**
	 * Both are device name, then policy name, then a JSON object keyed by instance; for tabular
	 * data each instance holds one value, for router status an array of {ttime, value}.
	 */
	private ConcurrentHashMap<String , HashMap<String,JSONObject>> tabularPerfMonData = null,routerStatusData=null;
	/**
	 * Created lazily on the first scalar row, so it stays null when a load returns none;
	 * getScalarPerfMonData guards for that.
	 */
	private ConcurrentHashMap<String ,HashMap<String,String>> scalarPerfMonData = null; 
	/**
	 * Guava BiMap, so moids must be unique as well as names; inverse() gives the moid-to-name view
	 * used by the protocol, hardware and process passes.
	 */
	private BiMap<String, String> deviceNameToMoidMap = HashBiMap.create();
	/**
	 * Keyed by poll id; holds rows whose instance is "-1", while other instances go to
	 * stringTabularPerfMonData keyed by poll id, then instance.
	 */
	public ConcurrentHashMap<Integer, String> stringPerfMonData = null;
	public ConcurrentHashMap<Integer, HashMap<String, String>> stringTabularPerfMonData = null;


	/**
	 * Window length fed to the table expressions and time cut-offs of the queries; the constructor
	 * overwrites this default.
	 */
	private long maxPollFrequency = 5;
	/**
	 * Module name for most log lines here; the constructor switches it to SERVERDC for server
	 * collection.
	 */
	private String logModule = "NETWORKDC";

	// lower-case query column names mapped to the keys used in the collected data
	static {
		// interfacesList rows: only these three columns are renamed, and every other column keeps
		// its lower-case name.
		interfacesListFormatMap = new ConcurrentHashMap<String, String>();
		interfacesListFormatMap.put("ifindex", "ifIndex");
		interfacesListFormatMap.put("iftype", "ifType");
		interfacesListFormatMap.put("displayname", "displayName");

		// snmpInterface rows: undoes the lower-casing of the camel-case aliases in
		// getSnmpInterfaceTableQuery, so later code can read ifAdminStatus, ifSpeedIn and similar
		// keys.
		snmpInterfaceFormatMap = new ConcurrentHashMap<String, String>();
		snmpInterfaceFormatMap.put("instance", "instance");
		snmpInterfaceFormatMap.put("ifphysaddr", "ifPhysAddr");
		snmpInterfaceFormatMap.put("ifoperstatus", "ifOperStatus");
		snmpInterfaceFormatMap.put("recbandwidth", "recBandwidth");
		snmpInterfaceFormatMap.put("ifadminstatus", "ifAdminStatus");
		snmpInterfaceFormatMap.put("intfipaddress", "IntfIpAddress");
		snmpInterfaceFormatMap.put("ifname", "ifName");
		snmpInterfaceFormatMap.put("transbandwidth", "transBandwidth");
		snmpInterfaceFormatMap.put("trafficcounter", "trafficCounter");
		snmpInterfaceFormatMap.put("ifspeedout", "ifSpeedOut");
		snmpInterfaceFormatMap.put("ifspeedin", "ifSpeedIn");

		// ifHcRaw rows: some keys become display labels with spaces, such as "Rx Errors", and
		// these are copied as they are into interfaceData.
		ifHcRawFormatMap = new ConcurrentHashMap<String, String>();
		ifHcRawFormatMap.put("txutil", "txUtil");
		ifHcRawFormatMap.put("outerrors", "Tx Errors");
		ifHcRawFormatMap.put("outtraffic", "outTraffic");
		ifHcRawFormatMap.put("intraffic", "inTraffic");
		ifHcRawFormatMap.put("rxpackets", "rxPackets");
		ifHcRawFormatMap.put("inerrors", "Rx Errors");
		ifHcRawFormatMap.put("rxutil", "rxUtil");
		ifHcRawFormatMap.put("txpackets", "txPackets");
		ifHcRawFormatMap.put("rxunicastpackets", "rxUnicastPackets");
		ifHcRawFormatMap.put("txunicastpackets", "txUnicastPackets");
		ifHcRawFormatMap.put("rxbroadcastpackets", "rxBroadcastPackets");
		ifHcRawFormatMap.put("txbroadcastpackets", "txBroadcastPackets");
		ifHcRawFormatMap.put("rxmulticastpackets", "rxMulticastPackets");
		ifHcRawFormatMap.put("txmulticastpackets", "txMulticastPackets");
		ifHcRawFormatMap.put("rxnonunicastpackets", "rxNonUnicastPackets");
		ifHcRawFormatMap.put("txnonunicastpackets", "txNonUnicastPackets");
		ifHcRawFormatMap.put("indiscards", "Rx Discards");
		ifHcRawFormatMap.put("errorrate", "errorRate");
		ifHcRawFormatMap.put("discardrate", "discardRate");
		ifHcRawFormatMap.put("outdiscards", "Tx Discards");
		ifHcRawFormatMap.put("avginpackets", "avgInPackets");
		ifHcRawFormatMap.put("avgoutpackets", "avgOutPackets");
		ifHcRawFormatMap.put("rxvolume", "rxVolume");
		ifHcRawFormatMap.put("txvolume", "txVolume");
		ifHcRawFormatMap.put("totalvolume", "totalVolume");
	}

	/**
	 * Same as the three-argument constructor with isAllDataToBeLoaded set to true, so every data
	 * set is queried at once.
	 */
	public DCData(boolean isServerDC,long pollFrequency) {
		this(isServerDC,pollFrequency,true);
	}

	/**
	 * With isAllDataToBeLoaded false nothing is queried here, and only the getters that lazily
	 * load (credentials, protocol, interface list) fill their data; the others return defaults or
	 * fail on null maps.
	 */
	public DCData(boolean isServerDC,long pollFrequency,boolean isAllDataToBeLoaded) {
		// The client is created before loadAllData, which needs it for every query.
		client = new RestAPIClient(26);
		this.isServerDC = isServerDC;
		// Set before loadAllData so the fetch logs use the server module name.
		if(isServerDC) {
			logModule = "SERVERDC";
		}
		// Must be set before loadAllData, since every query window is derived from it.
		this.maxPollFrequency = pollFrequency;
		if(isAllDataToBeLoaded) {
			loadAllData();
		}
	}

	/**
	 * The order of the fetches matters: fetchSnmpInterfaceData must fill interfaceData before
	 * fetchIfHcRawData merges into it, and fetchNumericPerfmonDataFromDB must fill the scalar map
	 * before fetchDeviceAssociatedMonitorsData reads it. fetchDeviceNameMoidMap and
	 * fetchTemplateNameToVendorMap must come before fetchDevicesSummaryData, and
	 * fetchDeviceProtocolMap reloads the moid map itself if it is empty. Each fetch catches its
	 * own exceptions, so one failed query leaves its map empty or null without stopping the rest.
	 */
	private void loadAllData() {

		// Marks the ifHcRaw table name as expired before getIfHcRawTableQuery asks
		// PollingValidator for it during fetchIfHcRawData.
		PollingValidator.setIfhcrawTableNameExpired(true);
		// Everything in this block is skipped when the new data collection is off, leaving those
		// maps null or empty.
		if (NetworkObjectHolder.newDCEnabled) {
			fetchInterfacesList();
			fetchSnmpInterfaceData();
			fetchIfHcRawData();
			fetchNumericPerfmonDataFromDB();
			fetchDeviceNameMoidMap();
			fetchDevicePollIdMap();
			fetchDeviceProtocolMap();
			fetchTemplateNameToVendorMap();
			fetchDevicesSummaryData();
			fetchDataCollectionLog();
			fetchDeviceAssociatedMonitorsData();
			fetchRouterStatusFromDB();
			// Stack details load only with this flag on; otherwise switchStackData stays null.
			if(NetworkObjectHolder.monitorStackSwitchMetricsEnabled){
				fetchSwitchStackDetails();
			}
		}
		// String perfmon data, credentials and the optional uptime copy load whether or not the
		// new data collection is enabled.
		fectchStringDataFromDB();
		loadDeviceCredentialMap();
		loadWmiDeviceCredentialMap();
		// Copies the uptimes held by the uptime poller only when this flag is set.
		if(NetworkObjectHolder.fetchSysUpTimeDuringStatusChange) {
		fetchSysUpTimeForStatusChangedDevices();
		}


	}

	/**
	 * Moves every entry from the system uptime poller's map into deviceUptimeMap, draining the
	 * poller's map so the next load copies only entries added since.
	 */
	private void fetchSysUpTimeForStatusChangedDevices() {
		try {
			if (NetworkObjectHolder.systemUpTimePoller != null) {
				// Works on the poller's own map, not a copy, so the removals below are seen by the
				// poller.
				ConcurrentHashMap<String, String> tempDeviceUptimeMap = NetworkObjectHolder.systemUpTimePoller
						.getDeviceUptimeMap();
				if (!tempDeviceUptimeMap.isEmpty()) {
					// ConcurrentHashMap iterators allow removal during iteration, so removing the
					// current key inside the loop does not throw.
					for (Map.Entry<String, String> entry : tempDeviceUptimeMap.entrySet()) {
						// Removed before the copy; if put below threw, that entry would already be
						// gone from the poller's map.
						tempDeviceUptimeMap.remove(entry.getKey());
						String deviceName = entry.getKey();
						String timeTicksStr = entry.getValue();
						deviceUptimeMap.put(deviceName, timeTicksStr);

				}

			}
		}
		}

		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchSysUpTimeForStatusChangedDevices : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces dataCollectionLog with the recent log from DCUtil; on failure the previous value
	 * (null on first load) stays.
	 */
	private void fetchDataCollectionLog() {
		try {
			dataCollectionLog = DCUtil.getRecentDataCollectionLog();
		} catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchDataCollectionLog : " + e.getMessage());
			e.printStackTrace();
		}
	}
    
	/**
	 * Loads the shared map on first use, then answers from it; an unknown device gives an empty
	 * string rather than null.
	 */
	public String getDeviceCredentialName(String deviceName) {
		if(deviceCredentialMap == null) {
			loadDeviceCredentialMap();
		}
		return deviceCredentialMap.getOrDefault(deviceName,"");
	}

	/**
	 * Replaces the static map for every instance with a fresh copy of what NetUtils returns, so a
	 * re-load drops entries no longer present.
	 */
	public  void loadDeviceCredentialMap(){
		HashMap<String,String> credMap = NetUtils.loadDeviceCredentialMap();
		// A new map is built and filled before later readers see it through the field, rather than
		// clearing the old map in place.
		deviceCredentialMap = new ConcurrentHashMap<String,String>();
		deviceCredentialMap.putAll(credMap);
		EUMLog.log(logModule,"[DcData] : loadDeviceCredentialMap : "+deviceCredentialMap);
	}

	/**
	 * Same lazy pattern as getDeviceCredentialName, against the WMI credential map.
	 */
	public String getWmiDeviceCredentialName(String deviceName) {
		if(wmiDeviceCredentialMap == null) {
			loadWmiDeviceCredentialMap();
		}
		return wmiDeviceCredentialMap.getOrDefault(deviceName,"");
	}

	public  void loadWmiDeviceCredentialMap(){
		// The null first argument and the true flag ask NetUtils for the WMI credential set
		// instead of the default one.
		HashMap<String,String> wmiCredentialsMap = NetUtils.loadDeviceCredentialMap(null,true);
		wmiDeviceCredentialMap = new ConcurrentHashMap<String,String>();
		wmiDeviceCredentialMap.putAll(wmiCredentialsMap);
	}

	/**
	 * Builds the query for the latest numeric value of each SNMP or WMI poll. DISTINCT ON (id,
	 * instance) with ORDER BY id, instance, ttime DESC keeps one row per poll id and instance, the
	 * newest in the window.
	 */
	private String getNumericPerfMonDataQuery() {
		StringBuilder query = new StringBuilder(); 
		
		// Table expression chosen for the poll frequency; the query aliases it as statsdata.
		String statsTableExpr = DCUtil.getStatsDataTableExpr(maxPollFrequency);
		// parentobj is returned as devicename, and ismultiplepolleddata is what
		// fetchNumericPerfmonDataFromDB uses to tell tabular rows from scalar ones.
		query.append("select distinct On (id,instance) polledData.id, polledData.parentobj as devicename, polledData.policyname, polledData.name, ")
			.append(" statsData.instance, statsData.val, polleddata.ismultiplepolleddata, statsData.ttime from polleddata polledData")
			 .append(" inner join ")
			 .append(statsTableExpr)
			 .append(" statsdata on polledData.id = statsData.pollid")
			 .append(" where protocol in ('SNMP','WMI')");
		// Time floor is poll frequency plus perfDataQueryBufferTime before now; for example, a
		// frequency of 5 with a buffer of 2 passes 7 to getPreviousMillis.
		query.append(" and statsdata.ttime > ")
		    .append(
			DCUtil.getPreviousMillis((int) (maxPollFrequency+ NetworkObjectHolder.perfDataQueryBufferTime),System.currentTimeMillis())
			)
			.append(
			" and name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')")
		.append("order by id,instance, ttime desc ");
		// The full query text is logged only when the new data collection logs are enabled.
		if(NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule,"[DcData] : Tabular Perfmon Query : "+query);
		}
		return query.toString();
	}

	/**
	 * Builds the router protocol state query for either the numeric table (tableName "statsData")
	 * or the string table (any other name), aliasing the table as tableName itself. The value
	 * column differs, val or value, but is always returned as val so processRouterStatusData reads
	 * both alike.
	 */
	private String getRouterPerfMonQuery(String tableName) {
		// Comparison is case-sensitive; any spelling other than "statsData" selects the string
		// table and the EIGRP name filter.
		boolean isStatsData = "statsData".equals(tableName);
		String valColumn = isStatsData ? "val" : "value";
		// The string table is read for EIGRP uptime, and the numeric table for BGP peer and OSPF
		// neighbour states.
		String dataTable = isStatsData ? DCUtil.getStatsDataTableExpr(maxPollFrequency) : DCUtil.getStringDataTableExpr(maxPollFrequency);
		String nameFilter = isStatsData ? "('S247Router-bgpPeerState','S247Router-ospfNbrState')"
				: "('S247Router-cEigrpUpTime')";
		// Fixed 6 here, unlike the other queries, whose windows follow maxPollFrequency plus a
		// buffer.
		long timeThreshold = DCUtil.getPreviousMillis(6, System.currentTimeMillis());
		// No DISTINCT ON, so every row in the window is kept; ORDER BY ttime DESC within each id
		// and instance puts the newest first in each array built later.
		return String.format(
				"SELECT polledData.id, polledData.parentobj AS devicename, polledData.policyname, polledData.name, %s.instance, %s.%s AS val, polleddata.ismultiplepolleddata, %s.ttime FROM polleddata polledData "
						+ "INNER JOIN %s %s ON polledData.id = %s.pollid "
						+ "WHERE protocol IN ('SNMP','WMI') AND %s.ttime > %d AND name IN %s ORDER BY id, instance, ttime DESC",
				tableName, tableName, valColumn, tableName, dataTable, tableName, tableName, tableName, timeThreshold, nameFilter);
	}

	/**
	 * Rebuilds routerStatusData from two queries, numeric then string, both merged into the same
	 * per-device map. If the first query throws, the catch also skips the second.
	 */
	private void fetchRouterStatusFromDB() {
		try {
			// Assigned before the queries, so a failing query leaves an empty map, not null, for
			// getRouterStatusData.
			routerStatusData = new ConcurrentHashMap<String, HashMap<String, JSONObject>>();
			Long starttime = System.currentTimeMillis();
			// Numeric states first; the string rows are then appended into the same device and
			// policy objects.
			String result_string = client.submitQuery(getRouterPerfMonQuery("statsData"));
			JSONArray routerStatusArray = RestAPIClient.parseQueryResult(result_string);
			processRouterStatusData(routerStatusArray);
			result_string=client.submitQuery(getRouterPerfMonQuery("stringData"));
			routerStatusArray = RestAPIClient.parseQueryResult(result_string);
			processRouterStatusData(routerStatusArray);
		} catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchRouterStatusFromDB : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Groups rows as device name, then policy name, then instance, then an array of {ttime, value}
	 * in row order. Rows with an empty value are dropped. A bad row ends the loop through the
	 * catch, keeping the rows already added.
	 */
	private void processRouterStatusData(JSONArray routerStatusArray){
		try {
			// Rows arrive ordered by id, instance and ttime descending, so each instance array
			// lists its newest sample first.
			for(int i=0;i<routerStatusArray.length();i++) {
				JSONObject perfmon = routerStatusArray.getJSONObject(i);
				String deviceName = perfmon.getString("devicename");
				String perfmonName = perfmon.getString("policyname");
				String instance = perfmon.getString("instance");
				// get followed by toString accepts numeric and string values alike; a JSON null
				// would become the text "null", which passes the empty check.
				String value = perfmon.get("val").toString();
				String name=perfmon.getString("name");
				String ttime=perfmon.getString("ttime");
				// Only the value is checked; the earlier getString calls already throw when
				// devicename, policyname, instance, name or ttime is missing.
				if(!value.isEmpty()) {
					if(!routerStatusData.containsKey(deviceName)) {
						routerStatusData.put(deviceName, new HashMap<String,JSONObject>());
					}
					HashMap<String,JSONObject> deviceDataMap = routerStatusData.get(deviceName);
					if(!deviceDataMap.containsKey(perfmonName)) {
						deviceDataMap.put(perfmonName, new JSONObject());
					}
					JSONObject perfMonInstances = deviceDataMap.get(perfmonName);
					if(!perfMonInstances.has(instance)) {
						perfMonInstances.put(instance, new JSONArray());
					}
					JSONArray instanceArray=perfMonInstances.getJSONArray(instance);
					// The sample is appended, not replaced, so an instance keeps every sample in
					// the six-step window.
					instanceArray.put(new JSONObject().put("ttime", ttime).put("value", value));					
				}
				
			}
		}catch(Exception e) {

			EUMLog.log(logModule,"[DcData] : Exception in processRouterStatusData : " + e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds tabularPerfMonData and adds scalar values from the latest numeric rows. Tabular
	 * rows go to device, then policy, then instance, holding the value. Scalar rows go to device,
	 * then counter name, holding the value. One try covers the whole loop, so a row without
	 * devicename, policyname, instance or name ends the load.
	 */
	private void fetchNumericPerfmonDataFromDB() {
		try {
			// Only the tabular map is reset; scalarPerfMonData keeps entries from an earlier load
			// of this object and is overwritten key by key.
			tabularPerfMonData = new ConcurrentHashMap<String, HashMap<String,JSONObject>>();
			Long starttime = System.currentTimeMillis();
			// Timed so the log shows how long the query took.
			String result_string = client.submitQuery(getNumericPerfMonDataQuery());
			EUMLog.log(logModule,"[DcData] : Time taken for Numeric perfmon data query : " + (System.currentTimeMillis() - starttime)+"ms");
			if(NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule,"[DcData] : Numeric Query Result : "+result_string);
			}
			// One element per poll id and instance, thanks to DISTINCT ON in
			// getNumericPerfMonDataQuery.
			JSONArray numericPerfmonsList = RestAPIClient.parseQueryResult(result_string);
			for(int i=0;i<numericPerfmonsList.length();i++) {
				JSONObject perfmon = numericPerfmonsList.getJSONObject(i);

				String deviceName = perfmon.getString("devicename");
				String perfmonName = perfmon.getString("policyname");
				String instance = perfmon.getString("instance");
				String value = perfmon.optString("val");
				String polledDataName=perfmon.getString("name");
				// optBoolean yields false when the column is missing, so such rows are treated as
				// scalar.
				boolean isTabular = perfmon.optBoolean("ismultiplepolleddata");
				// A non-tabular row whose policy name differs from its polled data name counts as
				// a node of a tabular policy and is stored under a combined name below.
				boolean isTabularNode =( !isTabular && !perfmonName.equals(polledDataName));

				// Dedup check via polled data id + instance + collection time
				String numericDedupKey = null;
				long numericTtime = 0;
				// When dedup is on, the key is polled data id plus instance, and PollingValidator
				// compares the row's ttime with the last ttime sent for that key.
				if (NetworkObjectHolder.perfMonDataDedupEnabled) {
					try {
						// If id or ttime cannot be read, the key stays null and the row is kept without a
						// dedup check.
						numericTtime = perfmon.getLong("ttime");
						// Read after ttime, so if ttime fails the key stays null and the row skips
						// the check, as the comment above says.
						numericDedupKey = perfmon.getString("id") + "_" + instance;
					} catch (Exception e) {
						EUMLog.log(logModule, "[DcData] : Exception parsing id/ttime for numeric dedup check on device : " + deviceName);
					}

					// isNewNumericPerfmonData returning false means this id and instance were
					// already sent at this ttime or later, so the row is skipped without touching
					// any map.
					if (numericDedupKey != null && !PollingValidator.isNewNumericPerfmonData(numericDedupKey, numericTtime)) {
						if (NetworkObjectHolder.newDCLogsEnabled) {
							EUMLog.log(logModule, "[DcData] : Skipping already-sent numeric perfmon data for : "
									+ deviceName + " | " + perfmonName + " | ttime : " + numericTtime);
						}
						// Skipped rows also skip updateNumericPerfmonLastSentTime below, so the
						// recorded time is left as it was.
						continue;
					}
				}

				// Rows with an empty value are neither stored nor recorded for dedup, so a later
				// load can still send that id and instance.
				if(!value.isEmpty()) {
					// Tabular values are keyed by instance under the policy, so a later row with
					// the same device, policy and instance overwrites the earlier one.
					if(isTabular) {
						if(!tabularPerfMonData.containsKey(deviceName)) {
							tabularPerfMonData.put(deviceName, new HashMap<String,JSONObject>());
						}
						HashMap<String,JSONObject> deviceDataMap = tabularPerfMonData.get(deviceName);
						if(!deviceDataMap.containsKey(perfmonName)) {
							deviceDataMap.put(perfmonName, new JSONObject());
						}
						JSONObject perfMonInstances = deviceDataMap.get(perfmonName);
						perfMonInstances.put(instance, value);
					}else {
						// Lazily created here, which is why getScalarPerfMonData checks for null.
						if(scalarPerfMonData==null) {
							scalarPerfMonData=new ConcurrentHashMap<String ,HashMap<String,String>>();
						}
						// Example: policy "Memory" with polled data name "MemoryUsed" is stored as
						// "Memory-MemoryUsed", so several nodes of one policy do not overwrite
						// each other.
						if(isTabularNode) {
							// The renamed perfmonName is used only for the scalar map; the dedup
							// key built above uses the id, not the name.
							perfmonName=perfmonName+"-"+polledDataName;
						}
						// getOrDefault gives a new map for a first-seen device; putIfAbsent below
						// stores it, while an existing map is updated in place.
						HashMap<String,String> perfCountersMap =scalarPerfMonData.getOrDefault(deviceName, new HashMap<String,String>());
						perfCountersMap.put(perfmonName, value);
						// putIfAbsent leaves an existing device map alone; it was already updated
						// in place by the put above.
						scalarPerfMonData.putIfAbsent(deviceName,perfCountersMap);
					}
					// The send time is recorded only after the value is stored, and only for rows
					// that had a dedup key.
					if (NetworkObjectHolder.perfMonDataDedupEnabled && numericDedupKey != null) {
						PollingValidator.updateNumericPerfmonLastSentTime(numericDedupKey, numericTtime);
					}
				}
			}


		}
		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchNumericPerfmonDataFromDB : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the per-instance sample arrays for one router policy; a missing device or policy
	 * gives a new empty object. routerStatusData must have been built, as loadAllData does when
	 * the new data collection is on.
	 */
	public JSONObject getRouterStatusData(String deviceName,String perfMonName) {
		return routerStatusData.getOrDefault(deviceName, new HashMap<String,JSONObject>())
				.getOrDefault(perfMonName, new JSONObject());
	}
	

	/**
	 * Returns instance-to-value pairs for one tabular policy, or a new empty object when the
	 * device or policy is missing; depends on tabularPerfMonData having been built.
	 */
	public JSONObject getTabularPerfmonData(String deviceName,String perfmonName) {
		return tabularPerfMonData.getOrDefault(deviceName, new HashMap<String,JSONObject>())
				.getOrDefault(perfmonName, new JSONObject());
	}

	/**
	 * Returns the device's live scalar map, so changes by the caller show up here; a missing
	 * device or a scalar map that was never created gives a new empty map.
	 */
	public Map<String,String> getScalarPerfMonData(String deviceName){
		if(scalarPerfMonData!=null) {
			return scalarPerfMonData.getOrDefault(deviceName, new HashMap<String,String>());
		}
		return new HashMap<String,String>();
	}

	/**
	 * Selects every column of the string data table expression for the window of poll frequency
	 * plus perfDataQueryBufferTime, newest first, which fectchStringDataFromDB relies on to keep
	 * the latest value per key.
	 */
	private String getStringTableQuery() {
		// The alias s is not used again; rows are read by column name.
		String stringTableExpr=DCUtil.getStringDataTableExpr(maxPollFrequency);
		StringBuilder query = new StringBuilder();
		// No poll, device or protocol filter, so every string row in the window comes back.
		query.append("select * from ")
			 .append(stringTableExpr)
			 .append(" s where ttime > ")
			 .append(DCUtil.getPreviousMillis((int) (maxPollFrequency+ NetworkObjectHolder.perfDataQueryBufferTime),System.currentTimeMillis()))
		     .append(" order by ttime DESC");
		if(NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule,"[DcData] : String Perfmon Query : "+query);
		}
		return query.toString();

	}

	/**
	 * Rebuilds both string perfmon maps from one query. Rows come newest first and are stored with
	 * putIfAbsent, so for each poll id and instance the first row kept is the latest one, and
	 * older rows are ignored. One try covers the loop, so a row missing pollid, instance or value
	 * ends the load.
	 */
	private void fectchStringDataFromDB() {
		try {
			// Both maps are replaced before the query, so a failed query leaves them empty, not
			// null.
			stringPerfMonData=new ConcurrentHashMap<Integer, String>();
			stringTabularPerfMonData = new ConcurrentHashMap<Integer, HashMap<String, String>>();
			Long starttime = System.currentTimeMillis();
			// Timed for the log line that follows.
			String result_string = client.submitQuery(getStringTableQuery());
			EUMLog.log(logModule,"[DcData] : Time taken for String perfmon data query : " + (System.currentTimeMillis() - starttime)+"ms");
			if(NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule,"[DcData] : String Perfmon Query Result : "+result_string);
			}
			JSONArray stringDataList = RestAPIClient.parseQueryResult(result_string);
			for(int i =0;i<stringDataList.length();i++) {
				JSONObject stringData =stringDataList.getJSONObject(i);
				// getInt throws on a non-numeric pollid, which ends the loop through the outer
				// catch.
				Integer pollid = stringData.getInt("pollid");
				String instance =stringData.getString("instance");
				String value = stringData.getString("value");

				// Dedup check via pollid + instance + collection time
				String stringDedupKey = null;
				long stringTtime = 0;
				// Key is poll id plus instance, for example 42_-1 for a scalar row of poll 42.
				if (NetworkObjectHolder.perfMonDataDedupEnabled) {
					try {
						// Built before ttime is read, so if ttime cannot be parsed the key is
						// still set and the check runs with ttime 0.
						stringDedupKey = pollid + "_" + instance;
						stringTtime = stringData.getLong("ttime");
					} catch (Exception e) {
						EUMLog.log(logModule, "[DcData] : Exception parsing ttime for string dedup check on pollid : " + pollid);
					}

					// A false result means this key was already sent with this ttime or a later
					// one, so the row is dropped.
					if (stringDedupKey != null && !PollingValidator.isNewStringPerfmonData(stringDedupKey, stringTtime)) {
						if (NetworkObjectHolder.newDCLogsEnabled) {
							EUMLog.log(logModule, "[DcData] : Skipping already-sent string perfmon data for pollid : "
									+ pollid + " | instance : " + instance + " | ttime : " + stringTtime);
						}
						continue;
					}
				}

				// Instance "-1" marks a non-tabular string value, stored under the poll id alone.
				if (instance.equals("-1")) {
					// putIfAbsent keeps the first, newest row for the poll id; later, older rows
					// for it are ignored.
					stringPerfMonData.putIfAbsent(pollid,value);
				}
				else {
					// Same newest-wins rule per instance inside the poll id's map.
					if(stringTabularPerfMonData.containsKey(pollid)) {
						stringTabularPerfMonData.get(pollid).putIfAbsent(instance, value);
					}
					else {
						HashMap<String, String> stringTabularPerfMon = new HashMap<String, String>();
						stringTabularPerfMon.put(instance,value);
						stringTabularPerfMonData.put(pollid,stringTabularPerfMon );
					}
				}
                // Record dedup timestamp after successful processing
				if (NetworkObjectHolder.perfMonDataDedupEnabled && stringDedupKey != null) {
					// Recorded even when putIfAbsent kept an earlier row, so an older row that
					// passed the check also updates the stored time.
					PollingValidator.updateStringPerfmonLastSentTime(stringDedupKey, stringTtime);
				}
			}

		}
		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fectchPerfMonStringDataFromDB : " + e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Turns query rows into a map keyed by the value of keyName, renaming keys through formatMap
	 * and storing every value as a string. Only the first row for each key value is kept, so
	 * callers whose queries sort newest first get the latest row per key.
	 */
	private HashMap<String, JSONObject> formatJSONData(JSONArray qryRespData, Map<String,String> formatMap,String keyName) throws JSONException {

		// A plain HashMap local to one call, so iteration order of the result is not the row
		// order.
		HashMap<String, JSONObject> newRespData = new HashMap<String, JSONObject>();
		for(int i=0;i<qryRespData.length();i++) {

			JSONObject obj = qryRespData.getJSONObject(i);
			JSONObject newJson = new JSONObject();
			Iterator<String> itr= obj.keys();
			while(itr.hasNext()) {
				String key = itr.next();
				// optString turns numbers and booleans into their text, for example 3 into "3";
				// later code reparses them where a number is needed.
				String val = obj.optString(key);
				
				// Keys absent from formatMap keep their query name, usually lower case.
				if(formatMap.containsKey(key)) {
					key = formatMap.get(key);
				}
				newJson.put(key, val);
			}
			// keyName is looked up after renaming, so it must be the final name; a row without it
			// is stored under the empty string.
			String keyValue = newJson.optString(keyName);
			// First occurrence wins; with ORDER BY collectiontime DESC that is the newest row for
			// the interface.
			if(!newRespData.containsKey(keyValue)) {
				newRespData.put(keyValue, newJson);
			}
			
		} 
		return newRespData;
	}

	/**
	 * Builds tunnelPerformanceData as agent, then tunnel instance, then counter key and value,
	 * using FIREWALL_PERFMON_MAP to rename counters. Values lose any fractional part, and the Tx
	 * and Rx byte counters are divided by 8. Any failure, such as a counter name missing from the
	 * map, stops the loop and leaves the rows processed so far.
	 */
	private void fetchandProcessTunnelPerformanceData() {
		try {
			// Replaced at the start, so a failed query leaves it empty, not null.
			tunnelPerformanceData = new ConcurrentHashMap<String, JSONObject>();
			String resultstring = client.submitQuery(getTunnelPerformanceDataQuery());
			JSONArray tunnelPerfArray = RestAPIClient.parseQueryResult(resultstring);
			for(int i=0;i<tunnelPerfArray.length();i++) {
				JSONObject tunnelPerfObj =tunnelPerfArray.getJSONObject(i);
				String deviceName =tunnelPerfObj.getString("agent");
				String instance =tunnelPerfObj.getString("instance");
				// putIfAbsent creates the agent's object once; later rows reuse it.
				tunnelPerformanceData.putIfAbsent(deviceName,new JSONObject());
				JSONObject existingDeviceObj =tunnelPerformanceData.get(deviceName);
				// Reuses the instance's object when present, or starts a new one that is stored
				// back below.
				JSONObject existingInstanceObj = existingDeviceObj.optJSONObject(instance, (new JSONObject()));
				String perfCounterName =tunnelPerfObj.getString("name");
				String perfCounterValue =tunnelPerfObj.get("val").toString();
				// Example: "1600.75" is cut at the dot to "1600" before any arithmetic, so values
				// reach Integer.parseInt without a fraction.
				int index = perfCounterValue.indexOf('.');
				perfCounterValue =((index != -1 ) ? perfCounterValue.substring(0,index):perfCounterValue);
				// Both counters are matched by their mapped key, compared case-insensitively.
				if (NetworkConstants.FIREWALL_PERFMON_MAP.get(perfCounterName).equalsIgnoreCase("tunnelTx") || NetworkConstants.FIREWALL_PERFMON_MAP.get(perfCounterName).equalsIgnoreCase("tunnelRx")) {
					// Integer division, so 1600 becomes 200 and 1607 also becomes 200; values
					// beyond the int range make parseInt throw and end the loop.
					perfCounterValue = ""+((Integer.parseInt(perfCounterValue)) / 8);
				}
				// Each counter is stored under its mapped key, so Status and UpTime rows land
				// beside the Tx and Rx values of the same instance.
				existingInstanceObj.put(NetworkConstants.FIREWALL_PERFMON_MAP.get(perfCounterName), perfCounterValue);
				existingDeviceObj.put(instance,existingInstanceObj);


			}
		}
		catch (Exception e) {
			EUMLog.log("Exception in fetchandProcessTunnelPerformanceData");
			e.printStackTrace();
		}


	}
 
	/**
	 * Latest value per poll id and instance for the fixed list of Cisco, Watchguard and Fortinet
	 * tunnel counters; the window uses queryBufferTime, not perfDataQueryBufferTime.
	 */
	private String getTunnelPerformanceDataQuery() {
		StringBuilder query = new StringBuilder();
		// Name and Agent come back lower case, as name and agent, which is how
		// fetchandProcessTunnelPerformanceData reads them.
		query.append("select distinct On (id,instance) Name,Agent,ID,statsdata.instance,statsdata.ttime,statsdata.val ")
		.append(" from polledData inner join "+ DCUtil.getStatsDataTableExpr(maxPollFrequency) +" statsdata on polledData.id=statsdata.pollid ")
		.append(" where NAME in ('CiscoVPNTunnel-RxBytes','CiscoVPNTunnelStatus','CiscoVPNTunnel-UpTime','CiscoVPNTunnel-TxBytes',"
				+ "'WatchguardVPNTunnelStatus','WatchguardVPNTunnel-TxBytes','WatchguardVPNTunnel-RxBytes','WatchguardVPNTunnel-UpTime',"
				+ "'FortinetVPNTunnel-RxBytes','FortinetVPNTunnel-TxBytes','FortinetVPNTunnel-UpTime','FortinetVPNTunnelStatus') and statsdata.ttime > ")
		.append(DCUtil.getPreviousMillis((int) (maxPollFrequency+ NetworkObjectHolder.queryBufferTime),System.currentTimeMillis())).append(" order by id,instance, ttime desc ");
		return query.toString();
	}

	/**
	 * Joins each VPN tunnel row with its performance counters and its s247Id into a per-device
	 * array in tunnelData. Performance data is loaded first because each entry looks up its
	 * instance there.
	 */
	private void fetchTunnelDetails() {
		try {
			// Must run before the loop; it fills the tunnelPerformanceData read for each tunnel.
			fetchandProcessTunnelPerformanceData();
			// Replaced after the performance fetch; if the tunnel query throws, the map stays
			// empty.
			tunnelData = new ConcurrentHashMap<String, JSONArray>();
			String resultstring = client.submitQuery(getTunnelDetailsQuery());
			JSONArray tunnelArray = RestAPIClient.parseQueryResult(resultstring);
			for(int i=0;i<tunnelArray.length();i++) {
				JSONObject tunnelObj =tunnelArray.getJSONObject(i);
				String deviceName =tunnelObj.getString("devicename");
				String instance =tunnelObj.get("instance").toString();
				// Looked up before the device name check; getTunnelConfig is called on it further
				// down.
				NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
				String tunnelhostname = tunnelObj.get("tunnelhostname").toString();
				// Rows with an empty device name are skipped; getString above has already thrown
				// for a missing one.
				if(deviceName != null && !deviceName.isEmpty()) {
					tunnelData.putIfAbsent(deviceName,new JSONArray());
					JSONArray existingArray =tunnelData.get(deviceName);
					JSONObject newTunnelEntry = new JSONObject();
					newTunnelEntry.put("tunnelname" , tunnelObj.get("tunnelname"));
					newTunnelEntry.put("instance" , instance);
					newTunnelEntry.put("encryptionprotocol" , tunnelObj.get("encryptionprotocol"));
					newTunnelEntry.put("tunnelhostname" , tunnelObj.get("tunnelhostname"));
					newTunnelEntry.put("hashingprotocol" , tunnelObj.get("hashingprotocol"));
					newTunnelEntry.put("tunnelLocalAddr" , tunnelObj.optString("tunnelLocalAddr","-"));
					newTunnelEntry.put("tunnelPhase1Name" , tunnelObj.optString("tunnelPhase1Name","-"));
					newTunnelEntry.put("tunnelPhase2Name" , tunnelObj.optString("tunnelPhase2Name","-"));

					// Performance fields are added only when that device and instance had
					// counters; otherwise the entry has no tunnelTx, tunnelRx, tunnelStatus or
					// tunnelUpTime keys at all.
					if(tunnelPerformanceData.containsKey(deviceName) && tunnelPerformanceData.get(deviceName).has(instance)) {
						JSONObject instancePerfData =tunnelPerformanceData.get(deviceName).getJSONObject(instance);
						// Missing counters default to -1, and a missing status to 0; the stored
						// strings are whole numbers, as set by the performance pass.
						newTunnelEntry.put("tunnelTx" ,Long.parseLong(instancePerfData.optString("tunnelTx","-1")));
						newTunnelEntry.put("tunnelRx" , Long.parseLong(instancePerfData.optString("tunnelRx","-1")));
						newTunnelEntry.put("tunnelStatus" , Integer.parseInt(instancePerfData.optString("tunnelStatus","0")));
						newTunnelEntry.put("tunnelUpTime" , Long.parseLong(instancePerfData.optString("tunnelUpTime","-1")));
					}
						// s247Id comes from the device's tunnel config under the fixed type
						// "SITE2SITE_TUNNEL" and the tunnel instance.
						Long site24x7Id = deviceConfig.getTunnelConfig().getSite24x7Id("SITE2SITE_TUNNEL", instance);
						newTunnelEntry.put("s247Id", site24x7Id);
					existingArray.put(newTunnelEntry);
					
				}

			}
		}
		catch (Exception e) {
			EUMLog.log("Exception in fetchTunnelDetails");
			e.printStackTrace();
		}
	}
	/**
	 * Builds switchStackData as device name to one entry per stack member, renaming the query
	 * columns and attaching that member's stack port neighbours as numbered keys. Port details are
	 * loaded first by formatSwitchPortDetails; when that query fails, entries simply lack the port
	 * keys.
	 */
	private void fetchSwitchStackDetails() {
		try {
			switchStackData = new ConcurrentHashMap<String, JSONArray>();
			// deviceName to switchInstance to an array of {neighbourInstance, status}; an empty
			// object if its query failed.
			JSONObject switchPortObject =  formatSwitchPortDetails();
			String resultstring = client.submitQuery(getSwitchStackQuery());
			JSONArray stackArray = RestAPIClient.parseQueryResult(resultstring);
			for(int i=0;i<stackArray.length();i++) {
				JSONObject stackObj =stackArray.getJSONObject(i);
				String deviceName =stackObj.getString("devicename");
				// Members whose managed object did not match in the left join come back with no
				// device name and are skipped.
				if(deviceName != null && !deviceName.isEmpty()) {
					if(!switchStackData.containsKey(deviceName)) {
						switchStackData.put(deviceName,new JSONArray());
					}
					JSONArray existingArray =switchStackData.get(deviceName);
					JSONObject newStackEntry = new JSONObject();
					// switchinstance is read twice: once as the stored value and once as a string
					// key into the port details.
					newStackEntry.put("instance" , stackObj.get("switchinstance"));
					newStackEntry.put("number" , stackObj.get("switchnumber"));
					newStackEntry.put("mac" , stackObj.get("macaddress"));
					newStackEntry.put("swpriority" , stackObj.get("swpriority"));
					newStackEntry.put("hwpriority" , stackObj.get("hwpriority"));
					newStackEntry.put("serialno" , stackObj.get("serialnumber"));
					newStackEntry.put("modelname" , stackObj.get("model"));
					newStackEntry.put("state" , stackObj.get("state"));
					newStackEntry.put("role" , stackObj.get("stringrole"));
					newStackEntry.put("statestring" , stackObj.get("stringstate"));
					// The numeric status is turned into a string key for OPMSTATUSMAP; an unmapped
					// status is stored as null, and org.json put with a null value removes the key
					// rather than storing it.
					newStackEntry.put("switch_status" , NetworkConstants.OPMSTATUSMAP.get((stackObj.get("status")).toString()));
					String instance = stackObj.get("switchinstance").toString();
					// The instance string must match the one formatSwitchPortDetails used, which
					// is the same toString of switchinstance.
					if(switchPortObject.has(deviceName) && switchPortObject.getJSONObject(deviceName).has(instance)) {
						JSONArray portArray =switchPortObject.getJSONObject(deviceName).getJSONArray(instance);
						// Port keys count from 1 in port order: with two ports the entry gets
						// n1no, n1status, n2no and n2status.
						int portno = 1;
						for (int nbr = 0; nbr < portArray.length(); nbr++) {
							JSONObject portObj = portArray.getJSONObject(nbr);
							newStackEntry.put("n"+portno+"no", portObj.get("neighbourInstance").toString());
							newStackEntry.put("n"+portno+"status", portObj.get("status").toString());
							portno++;
						}
					}
					existingArray.put(newStackEntry);
				}

			}
		}
		catch (Exception e) {
			EUMLog.log("Exception in fetchSwitchStackDetails");
			e.printStackTrace();
		}
	}
	
	/**
	 * Port rows are joined to managed objects by moid so each port carries its device name; a left
	 * join keeps unmatched ports with a null name, which the formatter drops.
	 */
	private String getSwitchPortDetailsQuery() {
		StringBuilder query = new StringBuilder();
		query.append("select switchInstance,portinstance,neighborswitchinstance,portstatus,switchstackportdetails.status, ")
		.append("managedObject.name as deviceName from switchstackportdetails ")
		.append(" left join managedObject on managedObject.MOID=switchstackportdetails.moid");
		return query.toString();
	}
	
	/**
	 * Groups switch stack port rows by device name, then switch instance, keeping each port's
	 * neighbour instance and status as strings. A failure returns whatever was grouped so far.
	 */
	private JSONObject formatSwitchPortDetails() {
		//deviceName:switchInstance:[{neighbourInstance,status}]
		JSONObject resultObj = new JSONObject();
		// Neither the query nor parsing failures propagate; both land in the catch below.
		try {
		String resultstring = client.submitQuery(getSwitchPortDetailsQuery());
		JSONArray portArray= RestAPIClient.parseQueryResult(resultstring);
			for(int i=0;i<portArray.length();i++) {
				JSONObject portObject = portArray.getJSONObject(i);
				String deviceName = portObject.getString("devicename");
				if(deviceName != null && !deviceName.isEmpty()) {
					// Device and instance containers are created the first time they are seen, and
					// later ports append to the same array.
					if(!resultObj.has(deviceName)) {
						resultObj.put(deviceName,new JSONObject());
					}
					JSONObject existingObjcet = resultObj.getJSONObject(deviceName);
					// Instances are keyed by their string form, so 1 and "1" map to the same key.
					String instance=portObject.get("switchinstance").toString();
					if(!existingObjcet.has(instance)) {
						existingObjcet.put(instance,new JSONArray());
					}
					JSONObject portDetailsObj = new JSONObject();
					// Neighbour instance and port status are stored as strings;
					// fetchSwitchStackDetails copies them as n<k>no and n<k>status.
					portDetailsObj.put("neighbourInstance",portObject.get("neighborswitchinstance").toString());
					portDetailsObj.put("status",portObject.get("portstatus").toString());
					(existingObjcet.getJSONArray(instance)).put(portDetailsObj);
					
				}
			}
		}
		catch(Exception e) {
			EUMLog.log("");
		}
		return resultObj;
	}

	/**
	 * Every row and column of the tunnel details table, with no time window, device or
	 * managed-state filter.
	 */
	private String getTunnelDetailsQuery() {
		StringBuilder query = new StringBuilder();
		query.append("select * from VPNTunnelDetails ");
		return query.toString();
	}
	
	/**
	 * Stack rows are left joined to managed objects so each carries its device name as devicename.
	 */
	private String getSwitchStackQuery() {
		StringBuilder query = new StringBuilder();
		query.append("select switchstackdetails.MOID,SWITCHINSTANCE,SWITCHNUMBER,MACADDRESS,SWPRIORITY,HWPRIORITY,SERIALNUMBER,")
			 .append("MODEL,ROLE,switchstackdetails.STATE,switchstackdetails.STATUS,STRINGSTATE,STRINGROLE,ManagedObject.NAME as devicename ")
			 .append("from switchstackdetails left join managedObject ON ManagedObject.MOID=switchstackdetails.MOID ");
		return query.toString();
	}

	/**
	 * Queries again whenever the list is null or empty, so a device set with no interfaces is
	 * requeried on every call.
	 */
	public ConcurrentHashMap<String, JSONArray> getInterfacesList() {
		// Lazy load for instances built without loading all data.
		if(interfacesList == null || interfacesList.isEmpty()) {
			fetchInterfacesList();
		}

		return interfacesList;
	}

	/**
	 * Rebuilds interfacesList as device name to an array of its managed interfaces. Interfaces
	 * with no device name or ifIndex, either empty or "NA", are deleted through the client instead
	 * of listed. One query feeds everything, deduplicated by interface name through
	 * formatJSONData.
	 */
	private void fetchInterfacesList() {
		try {
			// Replaced first, so a failed query leaves an empty map and getInterfacesList will
			// query again.
			interfacesList = new ConcurrentHashMap<String, JSONArray>();
			long starttime = System.currentTimeMillis();
			String resp = client.submitQuery(getListInterfacesQuery());
			EUMLog.log(logModule,"[DcData] : Time taken for List Interfaces Query : " + (System.currentTimeMillis() - starttime)+"ms");
			if(NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule,"[DcData] : List Interfaces Query Result : "+resp);
			}
			// An empty response is skipped rather than parsed.
			if(!resp.isEmpty()) {
				JSONArray result = RestAPIClient.parseQueryResult(resp);
				// Keyed by interface name; with the PolledData left join an interface can appear
				// once per polled row, and only the first is kept.
				HashMap<String, JSONObject> resultMap = formatJSONData(result, interfacesListFormatMap,"name");

				for(String interfaceName : resultMap.keySet()) {
					JSONObject obj =resultMap.get(interfaceName);
					String deviceName = obj.optString("devicename");
					// Empty means the left joins found no PolledData or SnmpInterface row; "NA" is
					// treated the same way.
					if( deviceName.isEmpty() || obj.optString("ifIndex").isEmpty() || deviceName.equals("NA") || obj.optString("ifIndex").equals("NA"))
					{
						EUMLog.log("NETWORK","[DcData] : Deleting interface "+interfaceName+" since there is not entry is PolledData/SnmpInterface");
						// The interface is deleted and not added to the list.
						client.deleteInterface(interfaceName);
					} else {
						if(!interfacesList.containsKey(deviceName)) {
							interfacesList.put(deviceName,new JSONArray());
						}
						// Keeps the raw media type under lower-case iftype before ifType is
						// replaced by its description.
						obj.put("iftype", obj.optString("ifType"));
						// Unknown type codes become "-".
						obj.put("ifType", NetworkConstants.getInterfaceTypesMap().getOrDefault(obj.optString("ifType"),"-"));
						// The device name is already the map key, so it is dropped from each
						// entry.
						obj.remove("devicename");
						interfacesList.get(deviceName).put(obj);
						continue;
					}
				}

			}
		}
		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchInterfacesList : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds interfaceData as interface name to the managed interface's SNMP details. It adds
	 * readable type and status fields and sets trafficCounter to 64 or 32. fetchIfHcRawData later
	 * merges counter data into these same objects, so this must run first.
	 */
	private void fetchSnmpInterfaceData() {
		try {
			// Replaced before the query, so a failure leaves an empty map and fetchIfHcRawData
			// logs every raw row as skipped.
			interfaceData = new ConcurrentHashMap<String,JSONObject>();
			long starttime = System.currentTimeMillis();
			String resp = client.submitQuery(getSnmpInterfaceTableQuery());
			EUMLog.log(logModule,"[DcData] : Time taken for SnmpInterface Query : " + (System.currentTimeMillis() - starttime)+"ms");
			if(NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule,"[DcData] : SNMP Interfaces Query Result : "+resp);
			}
			if(!resp.isEmpty()) {
				JSONArray result = RestAPIClient.parseQueryResult(resp);

				// Keyed by the interfacename column, after formatJSONData has turned every value
				// into a string.
				HashMap<String, JSONObject> formattedData = formatJSONData(result, snmpInterfaceFormatMap,"interfacename");

				// The interface types map is loaded on demand before it is used to describe type
				// ids.
				if(NetworkConstants.getInterfaceTypesMap() == null || NetworkConstants.getInterfaceTypesMap().size() == 0) {
					NetworkConstants.loadInterfaceTypeDefinitions();
				}

				for(String key :formattedData.keySet()) {
					JSONObject obj = formattedData.get(key);
					// typeid is the PHYSMEDIA code; it is removed from the object whether or not
					// the map knows it.
					if(obj.has("typeid")) {
						String typeID = obj.optString("typeid");
						if(NetworkConstants.getInterfaceTypesMap().containsKey(typeID)) {
							// For a known code the object gets its description as ifType and
							// "description(code)" as typeIdDescr; unknown codes add neither.
							obj.put("ifType", NetworkConstants.getInterfaceTypesMap().get(typeID));

							obj.put("typeIdDescr", NetworkConstants.getInterfaceTypesMap().get(typeID)+"("+typeID+")");
						}
						// Removed in both cases, so typeid never reaches the stored object.
						obj.remove("typeid");
					}
					// Status fields are added only when both raw statuses are present.
					if(obj.has("ifAdminStatus") && obj.has("ifOperStatus")) {
						obj.put("adminState", getIntfStatusString(obj.optString("ifAdminStatus")));
						obj.put("operState", getIntfStatusString(obj.optString("ifOperStatus")));

						// getInt parses the string values stored by formatJSONData; a non-numeric
						// status throws and ends the whole load through the catch.
						int status = FilterData.updateInterfaceStatus(obj.getInt("ifAdminStatus"),obj.getInt("ifOperStatus"));
						obj.put("status", status);
					}
					
					// The HC traffic flag string becomes a counter width: true gives 64, anything
					// else, including a missing column, gives 32.
					obj.put("trafficCounter",obj.optBoolean("trafficCounter",false) ? 64 : 32);
					interfaceData.put(key,obj);
				}

			}
		}
		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchSnmpInterfaceData : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Merges the newest raw interface counters into the matching interfaceData objects. It
	 * computes totals and utilisation, copies every non-empty raw field, and records poll and send
	 * times. Rows for interfaces not in interfaceData are only logged. When dedup is on, rows
	 * already sent at their collection time are skipped.
	 */
	private void fetchIfHcRawData() {
		try {
			long starttime = System.currentTimeMillis();
			String resp = client.submitQuery(getIfHcRawTableQuery());
			EUMLog.log(logModule,"[DcData] : Time taken for ifHcRaw Query : " + (System.currentTimeMillis() - starttime)+"ms");
			if(NetworkObjectHolder.newDCLogsEnabled) {
				EUMLog.log(logModule,"[DcData] : If Hc Raw Query Result : "+resp);
			}
			// An empty response is skipped rather than parsed.
			if(!resp.isEmpty()) {
				JSONArray result = RestAPIClient.parseQueryResult(resp);
				// First row per interface name wins, and the query orders by collectiontime desc,
				// so this is the newest sample per interface.
				HashMap<String, JSONObject> formattedData = formatJSONData(result, ifHcRawFormatMap,"interfacename");

				for(String key: formattedData.keySet()) {
					JSONObject obj = formattedData.get(key);
					String interfaceName = obj.optString("interfacename");

					// Dedup check: skip already-sent interface raw data via id + collection time
					Integer pollId = null;
					// Stays 0 when the time cannot be parsed, and the dedup check then runs with
					// 0.
					long dataTime = 0;
					// Dedup key is the interface's poll id; pollId stays null when id is not an
					// integer, and then the row bypasses the check.
					if (NetworkObjectHolder.ifhcRawDataDedupEnabled) {
						try {
							pollId = Integer.parseInt(obj.optString("id"));
							// time can come back with a fraction from the epoch arithmetic, so it
							// is parsed as a double and truncated to whole milliseconds.
							dataTime = (long) Double.parseDouble(obj.optString("time", "0"));
						} catch (Exception e) {
							EUMLog.log(logModule, "[DcData] : Exception parsing id/time for dedup check on interface : " + interfaceName);
						}
						// False means this poll id was already sent for this collection time or a
						// later one.
						if (pollId != null && !PollingValidator.isNewInterfaceData(pollId, dataTime)) {
							if (NetworkObjectHolder.newDCLogsEnabled) {
								EUMLog.log(logModule, "[DcData] : Skipping already-sent interface data for : "
										+ interfaceName + " | collectionTime : " + dataTime);
							}
							continue;
						}
					}

					// Raw data for interfaces that fetchSnmpInterfaceData did not load is dropped.
					if(interfaceData.containsKey(interfaceName)) {
						JSONObject ifData = interfaceData.get(interfaceName);
						// Missing counters count as 0; a non-numeric string makes Double.valueOf
						// throw and ends the whole load.
						double intraffic = Double.valueOf(obj.optString("inTraffic","0"));
						double outtraffic = Double.valueOf(obj.optString("outTraffic","0"));
						// Example: inTraffic 1200.5 and outTraffic 800.25 give totalTraffic
						// 2000.75.
						ifData.put("totalTraffic", roundOff(String.valueOf(intraffic+outtraffic)));
						double intrafficbps = Double.valueOf(obj.optString("intrafficbps","0"));
						double outtrafficbps = Double.valueOf(obj.optString("outtrafficbps","0"));
						double rxPackets = Double.valueOf(obj.optString("rxPackets","0"));
						double txPackets = Double.valueOf(obj.optString("txPackets","0"));
						ifData.put("totalPackets", roundOff(String.valueOf(rxPackets+txPackets)));
						double ifSpeedIn = Double.valueOf(ifData.optString("ifSpeedIn","0"));
						double ifSpeedOut = Double.valueOf(ifData.optString("ifSpeedOut","0"));
						// Bits per second against the interface speed, clamped to 0 to 100; a
						// speed of 0 gives 0.
						double rxUtil = calculatePercentForUtilisation(intrafficbps,ifSpeedIn);
						double txUtil = calculatePercentForUtilisation(outtrafficbps,ifSpeedOut);
						ifData.put("rxUtil", roundOff(String.valueOf(rxUtil)));
						ifData.put("txUtil", roundOff(String.valueOf(txUtil)));

						// The bps values were needed only for utilisation and are not copied into
						// interfaceData.
						obj.remove("intrafficbps");
						obj.remove("outtrafficbps");

						// Raw fields overwrite same-named fields in interfaceData; empty strings
						// are skipped so they do not blank existing values.
						Iterator<String> keys = obj.keys();
						while(keys.hasNext()) {
							String k = keys.next();
							// optString is only used to test for emptiness; the value copied is
							// the raw opt value.
							if(!obj.optString(k).isEmpty()) {
								ifData.put(k, obj.opt(k));
							}
						}

						// Last polled time is recorded only when poll validation is enabled, and
						// only for interfaces that were merged.
						if(NetworkObjectHolder.isPollValidationEnabled()) {
							PollingValidator.setInterfaceLastPolledTime(obj);
						}

						// Record dedup timestamp after successful processing
						if (NetworkObjectHolder.ifhcRawDataDedupEnabled && pollId != null) {
							// Recorded only for merged interfaces; skipped or unknown ones leave
							// their last sent time unchanged.
							PollingValidator.updateInterfaceLastSentTime(pollId, dataTime);
						}

					}else
					{
						// No dedup time is recorded here, so the row is checked again on the next
						// load.
						EUMLog.log(logModule,"[DcData] : Skipping RawData for Interface : " + interfaceName);
					}
				}
			}
		}
		catch (Exception e) {
			EUMLog.log(logModule,"[DcData] : Exception in fetchIfHcRawData : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rounds half up to two decimals, for example "12.345" to 12.35. It parses a string, so
	 * callers pass String.valueOf of a double; a NaN or infinite value makes BigDecimal throw.
	 */
	private BigDecimal roundOff(String value) {
		return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Returns traffic as a percent of speed, clamped to 0 to 100. Example: 50,000,000 bps on a
	 * 100,000,000 speed gives 50; 150,000,000 gives 100.
	 */
	private double calculatePercentForUtilisation(double trafficVal, double speed) {
		double val = 0;
		// A zero speed leaves the result at 0 instead of dividing by zero.
		if(speed!=0) {
			val = (trafficVal*100)/speed;
		}

		// Clamping keeps bad counter deltas and speeds lower than the traffic inside 0 to 100.
		val = (val < 0 ? 0 : (val>100 ? 100 : val));
		return val;
	}
	/**
	 * Lists managed interface objects with their agent as devicename; the left joins leave
	 * devicename or ifIndex null when no matching PolledData or SnmpInterface row exists, which
	 * fetchInterfacesList treats as a deletion case.
	 */
	private String getListInterfacesQuery() {
		StringBuilder query = new StringBuilder();
		// physmedia is aliased as ifType, but the column comes back as iftype and is renamed
		// through interfacesListFormatMap.
		query.append("select ManagedObject.name, status, agent as devicename, displayname, physmedia as ifType, SnmpInterface.ifadminstatus, SnmpInterface.ifoperstatus, ifIndex from ManagedObject ")
		.append(" left join PolledData on ManagedObject.name = parentobj")
		.append(" left join SnmpInterface on ManagedObject.name = SnmpInterface.name")
		.append(" where managed = 'true' and type = 'Interface'");
		if(NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule,"[DcData] : List Interfaces Query : "+query);
		}
		return query.toString();
	}

	/**
	 * Joins SNMP interface, managed object and topo object rows by interface name for managed
	 * interfaces; the aliases come back lower case and snmpInterfaceFormatMap restores their case.
	 */
	private String getSnmpInterfaceTableQuery() {
		StringBuilder query = new StringBuilder();
		// Bandwidth columns are speeds divided by 1,000,000, so 100,000,000 becomes 100.
		query.append("select SNMPINTERFACE.NAME as INTERFACENAME, IFNAME as ifName, IFINDEX as instance, PHYSMEDIA as typeID, ")
		.append(" PHYSADDR as ifPhysAddr, IFDESCR as desc,IFALIAS as ifalias, HCTRAFFIC as trafficCounter, ")
		.append(" IFADMINSTATUS as ifAdminStatus, IFOPERSTATUS as ifOperStatus,")
		.append(" IFSPEEDIN as ifSpeedIn, IFSPEEDOUT as ifSpeedOut, IFSPEEDIN/1000000 as recBandwidth, IFSPEEDOUT/1000000 as transBandwidth,")
		.append(" TOPOOBJECT.IPADDRESS as IntfIpaddress")
		.append(" from snmpinterface")
		.append(" inner join managedobject on SNMPINTERFACE.NAME = MANAGEDOBJECT.NAME")
		.append(" inner join topoobject on SNMPINTERFACE.NAME = TOPOOBJECT.NAME")
		.append(" where MANAGED = 'true'");
		if(NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule,"[DcData] : Snmp Interface Table Query : "+query);
		}
		return query.toString();
	}

	/**
	 * Turns a numeric interface status string into a word; codes 1 to 7 are named, and anything
	 * else, including an empty string, gives "NA".
	 */
	private static String getIntfStatusString(String val)
	{
		String status = "NA";
		// A String switch throws on null; callers pass optString results, which are never null.
		switch(val)
		{
		case"1":
			status = "Up";
			break;
		case"2":
			status = "Down";
			break;
		case"3":
			status = "Testing";
			break;
		case"4":
			status = "Unknown";
			break;
		case"5":
			status = "Dormant";
			break;
		case"6":
			status = "Not Present";
			break;
		case"7":
			status = "Lower Layer Down";
			break;
		}
		return status;
	}
	/**
	 * Builds the interface counter query over the current ifHcRaw table for managed interfaces
	 * with samples in the last poll frequency plus interfaceQueryBufferTime minutes, newest first.
	 * Rates are counters divided by DELTATIME, and the extra factor of 8 turns octets into bits
	 * for the utilisation figures.
	 */
	private String getIfHcRawTableQuery() {
		TimeZone tz = NetworkObjectHolder.getSystemTimeZone();
		// Offset in milliseconds of the system zone at this moment, so it follows daylight saving.
		int offset = tz.getOffset(new Date().getTime());
		// The sign is flipped so the offset is subtracted from the epoch value: +19800000 ms gives
		// "-19800000", -18000000 gives "+18000000", and 0 gives "+0".
		String offset_str = (offset>0?"-":"+")+String.valueOf(offset>0?offset:(offset*-1));
		// Read after loadAllData marked the cached name expired, so this may pick up a new table
		// name.
		String ifHcRawTable = PollingValidator.getIfHcRawTableName();

		StringBuilder query = new StringBuilder();
		// The multiplications by 1000 scale each per-DELTATIME rate; the CASE expressions return 0
		// when the packet sum is 0, and the + 0.001 in the rate denominators keeps them from being
		// zero.
		query.append("select ID, NAME as interfacename,")
		.append(" (EXTRACT(EPOCH from collectiontime at time zone 'UTC')*1000)").append(offset_str).append(" as time, ")
		.append(" round(((INOCTETS/DELTATIME::numeric)*1000),2) as inTraffic, ")
		.append(" round(((OUTOCTETS/DELTATIME::numeric)*1000),2) as outTraffic, ")
		.append(" (INOCTETS/DELTATIME::numeric)*8*1000 as intrafficbps, ")
		.append(" (OUTOCTETS/DELTATIME::numeric)*8*1000 as outtrafficbps, ")
		.append(" round(INOCTETS,2) as rxVolume, ")
		.append(" round(OUTOCTETS,2) as txVolume, ")
		.append(" round((INOCTETS+OUTOCTETS),2) as totalVolume, ")
		.append(" (INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME) as rxPackets, ")
		.append(" (OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME) as txPackets,")
		.append(" (INUCAST*1000)/DELTATIME as rxUnicastPackets,")
		.append(" (OUTUCAST*1000)/DELTATIME as txUnicastPackets,")
		.append(" (HCINBCAST*1000)/DELTATIME as rxBroadcastPackets,")
		.append(" (HCOUTBCAST*1000)/DELTATIME as txBroadcastPackets,")
		.append(" (HCINMCAST*1000)/DELTATIME as rxMulticastPackets,")
		.append(" (HCOUTMCAST*1000)/DELTATIME as txMulticastPackets,")
		.append(" (HCINBCAST+HCINMCAST)*1000/(DELTATIME) as rxNonUnicastPackets,")
		.append(" (HCOUTBCAST+HCOUTMCAST)*1000/(DELTATIME) as txNonUnicastPackets,")
		.append(" (CASE (INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)"
				+ " WHEN 0 THEN 0 ELSE INOCTETS*1000/(INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST) END)  as avgInPackets,")
		.append(" (CASE (OUTUCAST+HCOUTMCAST+HCOUTBCAST) WHEN 0 THEN 0 ELSE OUTOCTETS*1000/(OUTUCAST+HCOUTMCAST+HCOUTBCAST) END)  as avgOutPackets,")
		.append(" INERRORS, OUTERRORS, INDISCARDS, OUTDISCARDS,")
		.append(" round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001::numeric),2) as errorRate,")
		.append(" round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001::numeric),2) as discardRate")
		.append(" from "+ifHcRawTable)
		.append(" inner join MANAGEDOBJECT on MANAGEDOBJECT.MOID = "+ifHcRawTable+".ID")
		.append(" where (COLLECTIONTIME >= NOW() - INTERVAL '").append(maxPollFrequency+NetworkObjectHolder.interfaceQueryBufferTime).append(" minutes') ")
		.append("and MANAGEDOBJECT.TYPE = 'Interface' and MANAGED = 'true'")
		.append(" order by collectiontime desc");
		// The query text is logged only when the new data collection logs are enabled.
		if(NetworkObjectHolder.newDCLogsEnabled) {
			EUMLog.log(logModule,"[DcData] : If Hc Raw Table Query : "+query);
		}
		return query.toString();
	}

	/**
	 * Writes to the static map shared by every instance, creating it if needed; the next
	 * fetchDeviceProtocolMap replaces the whole map and drops this entry unless the query returns
	 * it.
	 */
	public void updateDeviceNameProtocolMap(String deviceName,String protocol) {
		if(deviceNameProtocolMap ==null) { deviceNameProtocolMap = new ConcurrentHashMap<String,String>(); }
		deviceNameProtocolMap.put(deviceName, protocol);
	}

	/**
	 * Static accessor that creates the shared map on first use, so it never returns null.
	 */
	public static ConcurrentHashMap<String,String> getDeviceNameProtocolMap(){
		if(deviceNameProtocolMap ==null) { deviceNameProtocolMap = new ConcurrentHashMap<String,String>();}
		return deviceNameProtocolMap;
	}
	/**
	 * Returns a device's protocol, loading the whole map from the database on a miss. A device the
	 * query still does not know is stored as "SNMP", so later calls for it skip the reload.
	 */
	public String getProtocolForDeviceName(String deviceName) {
		if(deviceNameProtocolMap ==null) { deviceNameProtocolMap = new ConcurrentHashMap<String,String>();}
		// Each miss for an unknown device triggers a full fetchDeviceProtocolMap.
		if(!deviceNameProtocolMap.containsKey(deviceName)) {
			// Replaces the shared map, so entries added only through updateDeviceNameProtocolMap
			// are lost here.
			fetchDeviceProtocolMap();
			if(!deviceNameProtocolMap.containsKey(deviceName)) {
				// Caching the default stops the next call for this device from querying again.
				deviceNameProtocolMap.put(deviceName, "SNMP");
			}
		}
		// Logs the whole map on every call.
		EUMLog.log("NETWORKDC","Device Protocol Map: debug ::  "+deviceNameProtocolMap);
		return deviceNameProtocolMap.getOrDefault(deviceName,"SNMP");
	}

	/**
	 * Serves the cached summary built during loading, or asks the client for one device when it is
	 * not cached; the client result is not added to the cache.
	 */
	public JSONObject getDeviceSummary(String deviceName) {
		if(allDevicesSummaryObj.containsKey(deviceName)) {
			return allDevicesSummaryObj.get(deviceName);
		}
		// Client fallback; isDeviceSummaryFetchedFromQuery tells callers which path was taken.
		return client.getDeviceSummaryJson(deviceName);
	}

	/**
	 * True only for devices whose summary came from the bulk query in populateSummaryDetails.
	 */
	public boolean isDeviceSummaryFetchedFromQuery(String deviceName) {
		return allDevicesSummaryObj.containsKey(deviceName);
	}

	/**
	 * Cached associated-monitor object when loaded, otherwise a client call for the single device,
	 * not cached.
	 */
	public JSONObject getDeviceAssociatedMonitors(String deviceName) {
		if(allDevicesAssocPerfMonsObj.containsKey(deviceName)) {
			return allDevicesAssocPerfMonsObj.get(deviceName);
		}
		return client.getDeviceAssociatedMonitorsObj(deviceName);
	}

	/**
	 * Builds summaries first and then enriches them with hardware, router and UPS data. The
	 * enrichment passes only touch devices already summarised, so this order is needed. One try
	 * covers all four queries, so a failed query stops the remaining ones.
	 */
	private void fetchDevicesSummaryData() { 
		try {
			// Needs templateNameToVendorMap, which loadAllData fills first.
			JSONArray summaryResultArray = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getDeviceSummaryQuery()));
			populateSummaryDetails(summaryResultArray);

			// Needs deviceNameToMoidMap to map moids back to device names.
			JSONArray hardwareDetailsArray = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getHardwareDetailsQuery()));
			populateHardwareDetails(hardwareDetailsArray);

			// Router stats use a window based on maxPollFrequency.
			JSONArray routerStatsArray = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getRouterStatsQuery(maxPollFrequency)));
			populateRouterStats(routerStatsArray);

			// UPS stats are matched by device name, not moid.
			JSONArray upsStatsArray = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getUPSStatsQuery()));
			populateUPSStats(upsStatsArray);

		}catch(Exception ex) {
			EUMLog.log("NETWORK", "Exception in fetchDevicesSummaryData: "+allDevicesSummaryObj);
			ex.printStackTrace();
		}
	}

	/**
	 * Fills allDevicesAssocPerfMonsObj with performance, service and process monitors in that
	 * order. The later passes add into objects the first pass created, and one try covers all
	 * three, so a failure stops the rest.
	 */
	private void fetchDeviceAssociatedMonitorsData() { 
		try {
			// The performance monitor list comes straight from NetUtils.executeQueryInOpmDB,
			// unlike the client queries around it.
			JSONArray associatedPerfMonsArray = RestAPIClient.parseQueryResult(NetUtils.executeQueryInOpmDB(DCUtil.getAssociatedPerfMonsListQuery(),false, 5000));
			populateAssociatedPerfMonsObj(associatedPerfMonsArray);

			// Service and process queries are windowed by maxPollFrequency.
			JSONArray associatedServiceMonsArray = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getAssociatedServiceMonsQuery(maxPollFrequency)));
			populateAssociatedServiceMonsObj(associatedServiceMonsArray);
			
			// Process rows are matched back to devices through deviceNameToMoidMap.
			String queryResult = client.submitQuery(DCUtil.getProcessMonitorsQuery(maxPollFrequency));
			JSONArray associatedProcessMonsArray = RestAPIClient.parseQueryResult(queryResult);
			populateAssociatedProcessMonsObj(associatedProcessMonsArray);

		}catch(Exception ex) {
			EUMLog.log("NETWORK", "Exception in fetchDeviceAssociatedMonitorsData: "+allDevicesAssocPerfMonsObj);
			ex.printStackTrace();
		}
	}

	/**
	 * Adds name-to-moid pairs for managed objects that are also nodes, without clearing earlier
	 * entries. BiMap.put throws when a moid is already bound to another name, which ends the loop
	 * through the catch.
	 */
	private void fetchDeviceNameMoidMap() {
		try {
			// The inner join with node limits the map to devices, not interfaces or other objects.
			JSONArray deviceMoidArray=RestAPIClient.parseQueryResult(client.submitQuery("select managedobject.name,moid from managedobject inner join node on managedobject.name=node.name"));
			for(int itr =0;itr<deviceMoidArray.length();itr++) {
				// The JSON object is fetched twice per row; both reads are the same element.
				deviceNameToMoidMap.put(deviceMoidArray.getJSONObject(itr).getString("name"), deviceMoidArray.getJSONObject(itr).getString("moid"));
			}
		}catch(Exception e) {
			EUMLog.log("NETWORK", "Exception in fetchDeviceNameMoidMap");
			e.printStackTrace();
		}
	}
		/**
		 * Rebuilds devicePollIdMap as agent to the id of its 'stat' polled data row; when an agent
		 * has several such rows, the last one returned wins.
		 */
		private void fetchDevicePollIdMap() {
			try {
				devicePollIdMap= new ConcurrentHashMap<String,String>();
				// A failed query leaves the new, empty map in place.
				JSONArray devicePollidArray=RestAPIClient.parseQueryResult(client.submitQuery("select id,agent from polleddata where name='stat'"));
				for(int itr =0;itr<devicePollidArray.length();itr++) {
					devicePollIdMap.put(devicePollidArray.getJSONObject(itr).getString("agent"), devicePollidArray.getJSONObject(itr).getString("id"));
				}
			}catch(Exception e) {
				EUMLog.log("NETWORK", "Exception in fetchDeviceNameMoidMap");
				e.printStackTrace();
			}
		}


	/**
	 * Replaces the shared protocol map with one built from the protocol query, mapping each row's
	 * moid back to a device name. Rows with an empty protocol, an empty moid or a moid not in
	 * deviceNameToMoidMap are skipped.
	 */
	private void fetchDeviceProtocolMap() {
		try {
			// Loads the moid map only if it is empty; without it every row would be skipped.
			if(deviceNameToMoidMap.isEmpty()) {
				fetchDeviceNameMoidMap();
			}
			// A new map replaces the shared one before the query, so a failure leaves it empty and
			// getProtocolForDeviceName falls back to "SNMP".
			deviceNameProtocolMap = new ConcurrentHashMap<String,String>();
			JSONArray allDevicesProtocolMap = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getDeviceProtocolQuery()));
			// inverse() is a live view of the BiMap, not a copy.
			BiMap<String, String> moidToDeviceMap = deviceNameToMoidMap.inverse();
			for(int itr=0; itr < allDevicesProtocolMap.length(); itr++) {
				JSONObject json = allDevicesProtocolMap.optJSONObject(itr);
				// optJSONObject returns null for non-object elements, which are skipped.
				if(json != null && !json.optString("device_protocol").isEmpty() && !json.optString("moid").isEmpty() &&
						moidToDeviceMap.containsKey(json.optString("moid"))){
					deviceNameProtocolMap.put(moidToDeviceMap.get(json.optString("moid")),json.optString("device_protocol"));

				}

			}

		}catch(Exception ex) {
			EUMLog.log("NETWORK", "Exception in fetchDeviceProtocolMap");
			ex.printStackTrace();
		}
	}

	/**
	 * Adds template-to-vendor pairs, keeping existing entries when the map already has some. Rows
	 * must carry both template_name and vendor_name.
	 */
	private void fetchTemplateNameToVendorMap() {
		// A new map is created when the current one is null or empty, so a non-empty map is
		// extended rather than replaced.
		if(templateNameToVendorMap == null || templateNameToVendorMap.isEmpty()) {
			templateNameToVendorMap = new ConcurrentHashMap<String,String>();
		}

		try {
			// The same key from a later row overwrites the earlier vendor.
			JSONArray templatesVendorList = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getTemplatesVendorMapQuery()));
			for(int index=0; index < templatesVendorList.length(); index++) {
				JSONObject json = templatesVendorList.optJSONObject(index);
				// has() rather than optString, so a present but empty vendor name is still stored.
				if(json != null && json.has("template_name") && json.has("vendor_name")) {
					templateNameToVendorMap.put(json.optString("template_name"), json.optString("vendor_name"));
				}
			}

		}catch(Exception ex) {
			EUMLog.log("NETWORK", "Exception in fetchDeviceProtocolMap");
			ex.printStackTrace();
		}
	}


	/**
	 * Builds one summary object per device from the summary query, renaming columns through
	 * DCUtil's key map and letting DCUtil.formatSummaryJson adjust it with the template vendor
	 * map. Rows lacking a device name or moid are skipped; a summary for a device seen again
	 * replaces the earlier one.
	 */
	private void populateSummaryDetails(JSONArray summaryResultArray) {

		try {
			for(int itr=0; itr < summaryResultArray.length(); itr++) {
				JSONObject summaryObj = new JSONObject();
				JSONObject jsonObj = summaryResultArray.optJSONObject(itr);
				if(jsonObj != null) {
			        // Both are read with optString, so missing values become empty strings and
			        // fail the check below.
			        String deviceName = jsonObj.optString("device_name") ,moId=jsonObj.optString("moid");

					// Both a device name and a moid are required before anything is stored.
					if(!deviceName.isEmpty() && !moId.isEmpty()) {
						// Every column must have an entry in the key map, because org.json rejects
						// a null key and the throw ends the loop through the catch.
						jsonObj.keys().forEachRemaining(key -> summaryObj.put(DCUtil.DEVICE_SUMMARY_APIRESPONSE_KEYMAP.get(key), jsonObj.get(key)));
						// Runs before the put, so the stored object is already formatted.
						DCUtil.formatSummaryJson(deviceName, summaryObj,templateNameToVendorMap);
						allDevicesSummaryObj.put(deviceName, summaryObj);

						}
				}
			}

		}catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in populateSummaryDetails");
			e.printStackTrace();
		}
	}

	/**
	 * Adds hardware properties to existing summaries, matching rows to devices through their moid.
	 * Rows whose moid is unknown, or whose device has no summary, are ignored.
	 */
	private void populateHardwareDetails(JSONArray hardwareDetailsArray) {
		try {
			// Live inverse view; moids added to deviceNameToMoidMap later are also visible.
			BiMap<String, String> moidToDeviceMap = deviceNameToMoidMap.inverse();
			for(int itr=0; itr < hardwareDetailsArray.length(); itr++) {
                JSONObject hardwareJson = hardwareDetailsArray.optJSONObject(itr);
                if(hardwareJson != null) {
					String moid = hardwareJson.optString("moid");
					// Empty or unknown moids are skipped.
					if(!moid.isEmpty() && moidToDeviceMap.containsKey(moid)) {
						String deviceName = moidToDeviceMap.get(moid);
						// Hardware data is added only to devices already summarised by
						// populateSummaryDetails.
						if(allDevicesSummaryObj.get(deviceName)!=null) {
							JSONObject summaryObj = allDevicesSummaryObj.get(deviceName);
							// Columns are renamed through HARDWARE_PROPS_KEY_MAP and overwrite
							// summary keys of the same name; as with the summary, an unmapped
							// column makes put throw.
							hardwareJson.keys().forEachRemaining(key -> summaryObj.put(DCUtil.HARDWARE_PROPS_KEY_MAP.get(key), hardwareJson.get(key)));
							allDevicesSummaryObj.put(deviceName, summaryObj);

						}
					}
				}
			}

		}catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in populateHardwareDetails");
			e.printStackTrace();
		}
	}

	/**
	 * Attaches an upsStatus object to summarised devices, built from every entry of
	 * DCUtil.UPS_PROP_KEYMAP. Rows for devices without a summary are dropped.
	 */
	private void populateUPSStats(JSONArray upsStatsArray) {
		try {
			for(int itr=0;itr < upsStatsArray.length(); itr++) {
				// Built before the device check, so it is discarded for unmatched rows.
				JSONObject upsStatusObj = new JSONObject();
				JSONObject upsStats = upsStatsArray.optJSONObject(itr);
				if(upsStats!=null) {
					String deviceName = upsStats.optString("name");
					// Each output key reads its mapped column; columns missing from the row become
					// empty strings.
					DCUtil.UPS_PROP_KEYMAP.forEach((key,value) -> upsStatusObj.put(key, upsStats.optString(value)));
					// Device names must match summary keys exactly; there is no moid lookup here.
					if(allDevicesSummaryObj.containsKey(deviceName)) {
						JSONObject summaryObj = allDevicesSummaryObj.get(deviceName);
						summaryObj.put("upsStatus", upsStatusObj);
						allDevicesSummaryObj.put(deviceName, summaryObj);
					}
				}
			}


		}catch (JSONException e) {
			EUMLog.log("NETWORK", "Exception in populateUPSStats");
			e.printStackTrace();
		}
	}

	/**
	 * Copies router attributes into existing summaries under the query's own name column, with
	 * values as doubles. Devices without a summary are skipped.
	 */
	private void populateRouterStats(JSONArray routerStatsArray) {
		try {
			for(int itr=0; itr < routerStatsArray.length(); itr++) {
				JSONObject routerStats = routerStatsArray.optJSONObject(itr);
				if(routerStats != null) {
					String deviceName = routerStats.optString("device_name") , attributeName = routerStats.optString("name");
					Double attributeValue = NumberUtils.toDouble(routerStats.optString("val"));

					// Summaries are found by device_name; a second row with the same name
					// overwrites the first value.
					JSONObject routerObj = allDevicesSummaryObj.get(deviceName);
					if(routerObj != null) {
						routerObj.put(attributeName, attributeValue);
						allDevicesSummaryObj.put(deviceName, routerObj);
					}
				}
			}
		}catch (JSONException e) {
			EUMLog.log("NETWORK", "Exception in populateRouterStats");
			e.printStackTrace();
		}
	}

	/**
	 * Groups associated performance monitors by device and stores each group as
	 * {"performanceMonitors": {"monitors": [...]}}, replacing any earlier object for the device.
	 * Each row is formatted with the device's scalar values, so fetchNumericPerfmonDataFromDB must
	 * have run first.
	 */
	private void populateAssociatedPerfMonsObj(JSONArray associatedPerfMonsArray) {
		Map<String, JSONArray> tempMap = new HashMap<String, JSONArray>();
		for(int index =0; index < associatedPerfMonsArray.length(); index++) {
			JSONObject json = associatedPerfMonsArray.optJSONObject(index);
			if(json != null) {
				String deviceName = json.optString("device_name");
				// Scalar values come from this object's scalarPerfMonData, and a device without
				// any gives an empty map.
				JSONObject processedJson = DCUtil.formatJsonForPerfMons(json, this.getScalarPerfMonData(deviceName));
				JSONArray array = tempMap.getOrDefault(deviceName, new JSONArray());
				array.put(processedJson);
				tempMap.put(deviceName, array);
			}
		}
		// Replaces the device's object, so this pass must run before the service and process
		// passes that add into it.
		tempMap.forEach((deviceName, jsonArray) -> {
			JSONObject monitorsJson = new JSONObject();
			monitorsJson.put("monitors", jsonArray);
			JSONObject json = new JSONObject();
			json.put("performanceMonitors", monitorsJson);
			allDevicesAssocPerfMonsObj.put(deviceName, json);
		});
	}

	/**
	 * Groups associated services by device, keeping the first row for each service name, and adds
	 * them as serverMonitors to the object populateAssociatedPerfMonsObj made. For a device
	 * without such an object, the default new object is not stored in the map.
	 */
	private void  populateAssociatedServiceMonsObj(JSONArray associatedServiceMonsArray) {
		Map<String, JSONArray> tempMap = new HashMap<String, JSONArray>();
		// Per-device set of service names already taken, for the first-wins rule.
		Map<String, HashSet<String>> alreadyPolled = new HashMap<>();

		for(int index =0; index < associatedServiceMonsArray.length(); index++) {
			JSONObject json = associatedServiceMonsArray.optJSONObject(index);
			String deviceName = json.optString("device_name");
			String serviceName=json.optString("name");

			// Rows with an empty device or service name are skipped.
			if(!deviceName.isEmpty() && !serviceName.isEmpty()) {
				HashSet<String> alreadyPolledServices = alreadyPolled.getOrDefault(deviceName, new HashSet<String>());
				// A repeated service name on the same device is ignored, so the first row returned
				// wins.
				if(!alreadyPolledServices.contains(serviceName)) {
					alreadyPolledServices.add(serviceName);
					alreadyPolled.put(deviceName, alreadyPolledServices);
					JSONObject properServiceJsonObj=DCUtil.formatServiceJsonObj(json);
					JSONArray array = tempMap.getOrDefault(deviceName, new JSONArray());
					array.put(properServiceJsonObj);
					tempMap.put(deviceName, array);
				}
			}
		}
		// Adds into the existing per-device object rather than replacing it, keeping the
		// performanceMonitors section.
		tempMap.forEach((deviceName,jsonArray)->{
			JSONObject monitorsObj = new JSONObject();
			monitorsObj.put("monitors",jsonArray);
			// getOrDefault returns the stored object when present, so the put below changes the
			// map's entry in place.
			JSONObject servicesObj =allDevicesAssocPerfMonsObj.getOrDefault(deviceName,new JSONObject());
			servicesObj.put("serverMonitors", monitorsObj);
		});

	}
	
	/**
	 * Groups process monitors by the device found through their moid, keeping one row per name,
	 * path and argument combination, and adds them as processMonitors to the device's existing
	 * monitors object. Rows with an empty or unknown moid are skipped.
	 */
	private void populateAssociatedProcessMonsObj(JSONArray processList) {
		Map<String, JSONArray> tempMap = new HashMap<>();
		Map<String, Set<String>> alreadyPolled = new HashMap<>();

		// Needs deviceNameToMoidMap; with it empty, every process row is skipped.
		BiMap<String, String> moidToDeviceMap = deviceNameToMoidMap.inverse();
		for(int itr = 0; itr < processList.length(); itr++){

			JSONObject processJson = processList.optJSONObject(itr);
			if(processJson != null){

				// Get Device Name from moid
				String moId = processJson.optString("moid");
				if(!moId.isEmpty() && moidToDeviceMap.containsKey(moId)){

					String deviceName = moidToDeviceMap.get(moId);

					// Check already polled list
					String processName = processJson.optString("processname");
					String processPath = processJson.optString("executablepath");
					String processArgs = processJson.optString("arguments");
					// Example: name "java", path "/usr/bin/java", arguments "-jar app.jar" gives
					// "java#$#/usr/bin/java#$#-jar app.jar", so the same executable with other
					// arguments counts as a separate process.
					String processUniqueString = processName + "#$#" + processPath + "#$#" + processArgs;
					Set<String> alreadyPolledProcess = alreadyPolled.getOrDefault(deviceName, new HashSet<String>());
					// A repeated combination on the same device keeps only its first row.
					if(!alreadyPolledProcess.contains(processUniqueString)){
						alreadyPolledProcess.add(processUniqueString);
						alreadyPolled.put(deviceName, alreadyPolledProcess);

						JSONObject properProcessObj = DCUtil.formatProcessJsonObj(processJson);
						JSONArray array = tempMap.getOrDefault(deviceName, new JSONArray());
						array.put(properProcessObj);
						tempMap.put(deviceName, array);
					}
				}
			}
		}
		// Same add-in-place pattern as the service pass; it must run after
		// populateAssociatedPerfMonsObj.
		tempMap.forEach((deviceName, processArray)->{
			JSONObject monitorsObj = new JSONObject();
			monitorsObj.put("monitors", processArray);

			// Existing objects are changed in place; for a device without one, the default object
			// is not stored.
			JSONObject processesObj = allDevicesAssocPerfMonsObj.getOrDefault(deviceName, new JSONObject());
			processesObj.put("processMonitors", monitorsObj);
		});
	}

	/**
	 * Returns the device's sensor list, or null when the device has none.
	 */
	public List<Map<String, String>> getHardwareSensors(String deviceName) {
		return hardwareData.get(deviceName);
	}

	/**
	 * Lets callers check before getHardwareSensors, which returns null for unknown devices.
	 */
	public boolean hasHardwareSensors(String deviceName) {
		return hardwareData.containsKey(deviceName);
	}

	/**
	 * Replaces hardwareData with managed devices' sensors grouped by device name, then puts each
	 * sensor's latest reading under "value". When no stats come back, sensors keep no value key;
	 * any failure leaves the earlier map in place.
	 */
	private void fetchHardwareSensors(){
		try{
			// Joins sensors to their component, managed object and category; lastupdatedtime is
			// converted to epoch milliseconds.
			String response = client.submitQuery("SELECT mo.name, hs.sensorid, hs.sensorname, hs.statusstr, hc.type, (EXTRACT(EPOCH from hs.lastupdatedtime) * 1000) as lastupdatedtime FROM hardwaresensor hs JOIN hardwarecomponent hcpt ON hcpt.componentid = hs.componentid JOIN managedobject  mo ON mo.moid = hcpt.moid AND mo.managed = 'true' JOIN hardwarecategory hc ON hc.categoryid = hs.categoryid;");
			// remove("name") serves as the grouping key and also drops the name from each sensor
			// map; groupingByConcurrent yields the ConcurrentMap the field needs.
			hardwareData = RestAPIClient.parseQueryResult(response).toList().stream().map(obj -> (Map<String, String>) obj)
							.collect(Collectors.groupingByConcurrent(sensor -> sensor.remove("name")));

			// Returns an empty map on failure, handled just below.
			Map<String, String> stats = fetchHardwareSensorStats();

			// Sensors are kept without values rather than the load being abandoned.
			if(stats.isEmpty()) {
				return;
			}

			// Sensor maps are changed in place inside the lists already stored in hardwareData.
			hardwareData.values().forEach(sensors -> {
				for(Map<String, String> sensor : sensors) {
					String sensorId = sensor.get("sensorid");
					if(stats.containsKey(sensorId)) {
						sensor.put("value", stats.get(sensorId));
					}
				}
			});
		} catch (Exception e){
			EUMLog.log("NETWORK", "Exception in fetching hardware sensors");
			e.printStackTrace();
		}
	}

	/**
	 * Returns sensor id to the latest value collected in the last 7 minutes, or an empty map on
	 * any failure.
	 */
	private Map<String, String> fetchHardwareSensorStats(){
		try{
			String statsTable = NetworkConstants.OPMArchiveTable.HARDWARE_SENSOR_STATISTICS.getTable();
			// DISTINCT ON (sensorid) with ORDER BY sensorid, collectiontime DESC keeps the newest
			// row per sensor; parametername is selected but not put into the result.
			String response = client.submitQuery(String.format("SELECT DISTINCT ON (sensorid) stats.sensorid, stats.value, hp.parametername FROM %s  as stats JOIN hardwareparameter hp ON stats.parameterid = hp.parameterid WHERE stats.collectiontime >= NOW() - INTERVAL '7 minutes' ORDER BY stats.sensorid, stats.collectiontime DESC ", statsTable));
			// The merge function keeps the first value for a duplicate sensor id, which DISTINCT
			// ON already prevents in normal results.
			return RestAPIClient.parseQueryResult(response).toList().stream().map(obj -> (Map<String, String>) obj)
					.collect(Collectors.toMap(sensorStats -> sensorStats.get("sensorid"), sensorStats -> sensorStats.get("value"), (a, b) -> a));
		} catch (Exception e){
			EUMLog.log("NETWORK", "Exception in fetching hardware sensor stats");
			e.printStackTrace();
			// Empty and immutable; fetchHardwareSensors only reads it.
			return Collections.emptyMap();
		}

	}

}
