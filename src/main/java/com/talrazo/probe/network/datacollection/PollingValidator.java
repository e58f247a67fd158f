/*
 * Tracks whether monitored network devices and interfaces are still delivering poll data and
 * whether devices answer SNMP, keeping three name sets (SNMP-false devices, not-polling devices,
 * not-polling interfaces) saved as JSON arrays in files under the network config folder.
 * Collectors feed last-polled and last-sent times into static maps. isDevicePolling and
 * isInterfacePolling compare those times against time windows, move names into or out of the
 * not-polling sets, and record each change in an "updated" set that callers read and clear. The
 * static initializer calls init once, when the class loads. As a Runnable, it either checks
 * polling for every device through the server's REST API or, until the warm-up period has passed,
 * only trims the saved sets.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PollingValidator implements Runnable{

	/**
	 * Log category used for every message written by this class.
	 */
	private static final String LOG_NAME = "NETWORKDC";

	//Static member variables
	private static ConcurrentHashMap<Integer, Long> interfaceLastPolledMap = null;
	/**
	 * Per-device counter used when a device has no interfaces: validatePolling queues an SNMP test
	 * once the value reaches 5 and resets it to 0, and removeFromSnmpFalseList drops the entry.
	 */
	private static ConcurrentHashMap<String, Integer> deviceNeedToTestForSnmp = null;
	/**
	 * Time of the last interface sample sent, per poll id; isNewInterfaceData compares against it
	 * so a sample is not sent twice.
	 */
	private static ConcurrentHashMap<Integer, Long> interfaceLastSentTimeMap = null;
	/**
	 * Last sent time per numeric perfmon dedup key, used the same way as interfaceLastSentTimeMap.
	 */
	private static ConcurrentHashMap<String, Long> numericPerfmonLastSentTimeMap = null;
	/**
	 * Last sent time per string perfmon dedup key, kept apart from the numeric map so the two
	 * kinds never suppress each other.
	 */
	private static ConcurrentHashMap<String, Long> stringPerfmonLastSentTimeMap = null;
	/**
	 * Cached name of the interface raw data table. An empty value means it is not known yet:
	 * getIfHcRawTableName looks it up again, and isClearToValidatePolling reports not ready.
	 */
	private static String ifhcrawTableName = "";

	/**
	 * Marks the cached table name stale, so the next getIfHcRawTableName call asks DCUtil again;
	 * only a request to expire it is logged.
	 */
	public static void setIfhcrawTableNameExpired(boolean ifhcrawTableNameExpired) {
		if(NetworkObjectHolder.newDCLogsEnabled && ifhcrawTableNameExpired) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : IfHCRaw Table name reset.");
		}
		PollingValidator.ifhcrawTableNameExpired = ifhcrawTableNameExpired;
	}

	/**
	 * Set through setIfhcrawTableNameExpired and cleared by getIfHcRawTableName after each refresh
	 * attempt.
	 */
	private static boolean ifhcrawTableNameExpired = false;
	/**
	 * Newest response-time sample time per device. It only moves forward, through
	 * setResponseTimeLastPolled.
	 */
	private static ConcurrentHashMap<String, Long> responseTimePolledTimeMap = null;
	/**
	 * Newest packet-loss sample time per device, also forward-only; isDevicePolling uses the later
	 * of the two maps.
	 */
	private static ConcurrentHashMap<String, Long> packetLossPolledTimeMap = null;

	/**
	 * Device names whose SNMP is believed not to work; the whole set is rewritten to its file
	 * after each change.
	 */
	private static ConcurrentHashMap.KeySetView<String, Boolean> snmpFalseDevices = null;
	/**
	 * Devices currently judged not polling; saved to file so the state survives a restart.
	 */
	private static ConcurrentHashMap.KeySetView<String, Boolean> notPollingDevices = null;
	/**
	 * Interface names currently judged not polling; saved the same way as the device set.
	 */
	private static ConcurrentHashMap.KeySetView<String, Boolean> notPollingInterfaces = null;

	/**
	 * The three file paths are assigned before the static block at the end of the class runs init,
	 * which reads them.
	 */
	private static String snmpFalseDevicesFilePath = NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "snmp_false_devices.json";
	private static String notPollingDevicesFilePath = NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "not_polling_devices.json";
	private static String notPollingInterfacesFilePath = NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "not_polling_interfaces.json";

	/**
	 * Names whose polling state changed since a caller last cleared them. init seeds both sets
	 * with everything loaded from file, so each saved name is reported once after startup.
	 */
	private static ConcurrentHashMap.KeySetView<String, Boolean> notPollingDevicesUpdated = null;
	private static ConcurrentHashMap.KeySetView<String, Boolean> notPollingInterfacesUpdated = null;

	/**
	 * Time of the last full-update request made by run; starting at 0 makes the first
	 * canUpdateAllDevices check true.
	 */
	private static long allDevicesUpdatedTime = 0L;

	/**
	 * Replaces all in-memory maps and reloads the three name sets from their files. A missing or
	 * non-array file is overwritten with an empty JSON array. Calling it again throws away every
	 * timestamp gathered so far.
	 */
	public static void init() {
		responseTimePolledTimeMap = new ConcurrentHashMap<>();
		packetLossPolledTimeMap = new ConcurrentHashMap<>();
		ifhcrawTableName = "";
		interfaceLastPolledMap = new ConcurrentHashMap<>();
		interfaceLastSentTimeMap = new ConcurrentHashMap<>();
		numericPerfmonLastSentTimeMap = new ConcurrentHashMap<>();
		stringPerfmonLastSentTimeMap = new ConcurrentHashMap<>();
		deviceNeedToTestForSnmp = new ConcurrentHashMap<>();

		//Put them in Sets to facilitate faster lookup
		snmpFalseDevices = ConcurrentHashMap.newKeySet();
		readPollValidationListFile(snmpFalseDevicesFilePath, snmpFalseDevices);
		notPollingDevices = ConcurrentHashMap.newKeySet();
		readPollValidationListFile(notPollingDevicesFilePath, notPollingDevices);
		notPollingInterfaces = ConcurrentHashMap.newKeySet();
		readPollValidationListFile(notPollingInterfacesFilePath, notPollingInterfaces);

		notPollingDevicesUpdated = ConcurrentHashMap.newKeySet();
		notPollingDevicesUpdated.addAll(notPollingDevices);
		notPollingInterfacesUpdated = ConcurrentHashMap.newKeySet();
		notPollingInterfacesUpdated.addAll(notPollingInterfaces);
	}

	/**
	 * True only while no device is in the not-polling set.
	 */
	public static boolean devicesPolling() {
		return notPollingDevices.size() <= 0;
	}

	/**
	 * True only while no interface is in the not-polling set.
	 */
	public static boolean interfacesPolling() {
		return notPollingInterfaces.size() <= 0;
	}

	//Devices Last Polled times
	public static void getResponseTimeLastPolled(String deviceName) {
		responseTimePolledTimeMap.getOrDefault(deviceName, 0L);
	}

	/**
	 * Keeps the newest time per device. A value is stored when no entry exists or when it is later
	 * than the stored one, so samples that arrive out of order never move it back. Example: stored
	 * 1000, time 900 is ignored, time 1100 replaces it.
	 */
	public static void setResponseTimeLastPolled(String deviceName, Long time) {
		if( (responseTimePolledTimeMap.containsKey(deviceName) && time > responseTimePolledTimeMap.get(deviceName)) || (!responseTimePolledTimeMap.containsKey(deviceName)) ) {
			responseTimePolledTimeMap.put(deviceName, time);
		}
	}

	public static void getPacketLossLastPolled(String deviceName) {
		packetLossPolledTimeMap.getOrDefault(deviceName, 0L);
	}

	/**
	 * Same forward-only rule as setResponseTimeLastPolled, applied to packet-loss samples.
	 */
	public static void setPacketLossLastPolled(String deviceName, Long time) {
		if( (packetLossPolledTimeMap.containsKey(deviceName) && time > packetLossPolledTimeMap.get(deviceName)) || (!packetLossPolledTimeMap.containsKey(deviceName)) ) {
			packetLossPolledTimeMap.put(deviceName, time);
		}
	}

	/**
	 * Returns the cached name and asks DCUtil again only while the cache is empty or marked
	 * expired. A blank lookup result leaves the old name in place, and the expired flag is cleared
	 * either way, so a failed refresh after expiry keeps serving the previous name until the flag
	 * is set again.
	 */
	public static String getIfHcRawTableName() {
		if (ifhcrawTableName.isEmpty() || ifhcrawTableNameExpired) {
			String tableName = DCUtil.getIfHCRawTableName();
			if ( !tableName.isEmpty() && !ifhcrawTableName.equals(tableName) ) {
				ifhcrawTableName = tableName;
				EUMLog.log(LOG_NAME, "[PollingValidator] : Set Interface Raw Data Table Name : " +  ifhcrawTableName);
			}
			setIfhcrawTableNameExpired(false);
		}
		return ifhcrawTableName;
	}

	/**
	 * Builds SQL that lists each given poll id with its collection time as epoch milliseconds,
	 * limited to rows from the last 7 minutes and newest first. The system time-zone offset is
	 * appended as a literal term with its sign flipped: an offset of 19800000 ms gives
	 * "-19800000", and -18000000 gives "+18000000". Ids are joined with commas inside the IN list.
	 */
	private static String getIfLastPolledQuery(Collection<Integer> pollids) {
		TimeZone tz= NetworkObjectHolder.getSystemTimeZone();
		int offset = tz.getOffset(new Date().getTime());
		String offset_str = (offset > 0 ? "-" : "+")+String.valueOf((offset > 0 ? offset : offset*-1));

		StringBuilder query = new StringBuilder();
		query.append("select distinct id")
		.append(", (EXTRACT(EPOCH from collectiontime at time zone 'UTC')*1000)").append(offset_str).append(" as time ")
		.append(" from ").append(getIfHcRawTableName())
		.append(" where id in (").append(StringUtils.join(pollids.toArray(), ",")).append(")")
		.append(" and (\"collectiontime\" >= NOW() - INTERVAL '7 minutes')")
		.append(" order by time desc ");
		return query.toString();
	}

	//Interface Last Polled Times
	public static void setInterfaceLastPolledTime(JSONObject obj) {
		// Reads "time" as a decimal string when isOPMVersion128 is set, which truncates fractions
		// ("12.9" gives 12), and otherwise as a whole number. Any parse failure is only logged and
		// leaves the map unchanged.
		try {
			Long ttime = 0L;
			if (NetworkObjectHolder.isOPMVersion128) {
				ttime = (long) Double.parseDouble(obj.optString("time"));
			}else{
				ttime = Long.valueOf(obj.optString("time"));
			}
			setInterfaceLastPolledTime(Integer.valueOf(obj.optString("id")), ttime);
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in setInterfaceLastPolledTime : "+obj);
		}
	}

	/**
	 * Unlike the device setters, this overwrites without comparing, so the stored value is simply
	 * the last one written.
	 */
	public static void setInterfaceLastPolledTime(Integer pollid, Long time) {
		if(NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : updating ifLastPolledTime: "+pollid+" | "+time);
		}
		interfaceLastPolledMap.put(pollid, time);
	}

	/**
	 * True only when the time is strictly newer than the last sent time. An unseen id compares
	 * against 0, so any positive time counts as new, while an equal time counts as a duplicate.
	 */
	public static boolean isNewInterfaceData(Integer pollId, long dataTime) {
		return dataTime > interfaceLastSentTimeMap.getOrDefault(pollId, 0L);
	}

	/**
	 * Overwrites without comparing; callers pair it with isNewInterfaceData after sending.
	 */
	public static void updateInterfaceLastSentTime(Integer pollId, long dataTime) {
		interfaceLastSentTimeMap.put(pollId, dataTime);
	}

	/**
	 * Same strict newer-than rule as isNewInterfaceData, keyed by the caller's dedup key.
	 */
	public static boolean isNewNumericPerfmonData(String dedupKey, long ttime) {
		return ttime > numericPerfmonLastSentTimeMap.getOrDefault(dedupKey, 0L);
	}

	/**
	 * Overwrites the numeric perfmon entry without comparing.
	 */
	public static void updateNumericPerfmonLastSentTime(String dedupKey, long ttime) {
		numericPerfmonLastSentTimeMap.put(dedupKey, ttime);
	}

	/**
	 * Same strict newer-than rule for string perfmon samples.
	 */
	public static boolean isNewStringPerfmonData(String dedupKey, long ttime) {
		return ttime > stringPerfmonLastSentTimeMap.getOrDefault(dedupKey, 0L);
	}

	/**
	 * Overwrites the string perfmon entry without comparing.
	 */
	public static void updateStringPerfmonLastSentTime(String dedupKey, long ttime) {
		stringPerfmonLastSentTimeMap.put(dedupKey, ttime);
	}

	/**
	 * Loads the latest collection time for the given poll ids from the raw table and stores each
	 * row. Nothing happens while the table name is unknown. Ids with no row in the 7-minute window
	 * keep whatever time they had before, and errors are logged and swallowed.
	 */
	public static void loadIfLastPolledData(Collection<Integer> pollIds) {
		try {
			if(!getIfHcRawTableName().isEmpty()) {
				String query = getIfLastPolledQuery(pollIds);
				if(NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : Query for ifLastPolledIDs : "+query);
				}
				Long starttime = System.currentTimeMillis();
				String result = new RestAPIClient().submitQuery(query);
				if(NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : Time taken for ifLastPolledIDs Qry : "+(System.currentTimeMillis()-starttime)+"ms.");
					EUMLog.log(LOG_NAME, "[PollingValidator] : ifLastPolledIDs Qry Result: "+result);
				}
				JSONArray resultArray = RestAPIClient.parseQueryResult(result);
				if(NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : ifLastPolledIDs Qry Result Parsed: "+result);
				}
				for(int i=0;i<resultArray.length();i++) {
					JSONObject obj = resultArray.getJSONObject(i);
					// optInt and optLong return 0 for a missing field, so a row without fields is
					// stored as time 0 for poll id 0.
					Integer pollid = obj.optInt("id");
					setInterfaceLastPolledTime(pollid, obj.optLong("time"));
				}
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in loadIfLastPolledData : "+e.getMessage());
			e.printStackTrace();
		}
		if(NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Set Interface Last Polled Map : "+interfaceLastPolledMap);
		}
	}

	/**
	 * True while the interface has a state change that has not been acknowledged with
	 * clearInterfacePollingUpdated.
	 */
	public static boolean isInterfacePollingUpdated(String interfaceName) {
		return notPollingInterfacesUpdated.contains(interfaceName);
	}

	/**
	 * Acknowledges a reported interface change; the next change of state adds the name back.
	 */
	public static void clearInterfacePollingUpdated(String deviceName) {
		notPollingInterfacesUpdated.remove(deviceName);
	}

	/**
	 * Polling state of one interface, keyed by the poll id after the last '-' in its name, e.g.
	 * "Gi0-1042" gives 1042.
	 */
	public static boolean isInterfacePolling(String interfaceName) {
		boolean ispolling = false;
		try {
			// A name with no number after the last '-' throws here, and the catch treats the
			// interface as polling.
			Integer pollid = Integer.valueOf( interfaceName.substring( interfaceName.lastIndexOf("-")+1 ) );
			if( interfaceLastPolledMap.containsKey(pollid) ) {
				long ifLastPolled = interfaceLastPolledMap.get(pollid);
				// pollValidationInterfaceTimePeriod is in minutes. With 10, data seen 9 minutes
				// ago counts as polling, while 10 minutes or more does not.
				if ( ( (System.currentTimeMillis() - ifLastPolled) < NetworkObjectHolder.pollValidationInterfaceTimePeriod*60000L) ) {
					ispolling = true;
				}
			}else if(!isClearToValidatePolling() && !notPollingInterfaces.contains(interfaceName)) { //No data received yet
				ispolling = true;
			}
		}catch (Exception e) {
			ispolling = true;
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in isInterfacePolling for ifName : "+interfaceName);
			e.printStackTrace();
		}finally {
			//Add or remove from not polling interfaces list
			if(!ispolling) {
				// The finally block always brings the not-polling set in line with the result,
				// including after an exception.
				addToNotPollingInterfaces(interfaceName);
			}else {
				removeFromNotPollingInterfaces(interfaceName);
			}
		}
		return ispolling;
	}

	/**
	 * True while the device has a state change that has not been acknowledged with
	 * clearDevicePollingUpdated.
	 */
	public static boolean isDevicePollingUpdated(String deviceName) {
		return notPollingDevicesUpdated.contains(deviceName);
	}

	/**
	 * Acknowledges a reported device change; the next change of state adds the name back.
	 */
	public static void clearDevicePollingUpdated(String deviceName) {
		notPollingDevicesUpdated.remove(deviceName);
	}

	/**
	 * Uses the later of the response-time and packet-loss times. Missing entries count as -1, so a
	 * device with neither fails the polledTime > 0 test. The window is pollFrequency plus 5
	 * minutes: a frequency of 5 allows 600000 ms. During warm-up, an unflagged device keeps
	 * counting as polling.
	 */
	public static boolean isDevicePolling(String deviceName, long pollFrequency){
		boolean isLastPolled = false;
		try {
			long respTimePolledTime = responseTimePolledTimeMap.getOrDefault(deviceName, -1L);
			long packLossPolledTime = packetLossPolledTimeMap.getOrDefault(deviceName, -1L);
			long polledTime = Math.max(respTimePolledTime, packLossPolledTime);
			long diff = (System.currentTimeMillis() - polledTime);
			if(polledTime > 0 && diff <= (pollFrequency + 5)*60*1000) {
				isLastPolled = true;
			}else if(!isClearToValidatePolling() && !notPollingDevices.contains(deviceName)){ //No data received yet
				isLastPolled = true;
			}
		}catch (Exception e) {
			isLastPolled = true;
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in isDevicePolling for Device : "+deviceName);
			e.printStackTrace();
		}finally {
			//Add or remove from not polling devices list
			if(!isLastPolled) {
				addToNotPollingDevices(deviceName);
			}else {
				removeFromNotPollingDevices(deviceName);
			}
		}
		return isLastPolled;
	}

	/**
	 * True only when the raw table name is known and the module has been up for at least
	 * pollValidationInterfaceTimePeriod minutes. An up time of 0 or less keeps it false. Example:
	 * with a 15-minute period, 14 minutes of up time gives false.
	 */
	private static boolean isClearToValidatePolling() {
		//Module should be up for the configured duration and the interface raw data table must be known
		boolean isClear = false;
		long opmLastUpTime = NetworkObjectHolder.getModuleLastUpTime();
		if(!getIfHcRawTableName().isEmpty() && opmLastUpTime > 0L) {
			boolean isOPMUpFor_N_Mins = (System.currentTimeMillis() - opmLastUpTime) >= NetworkObjectHolder.pollValidationInterfaceTimePeriod*60000L;
			if(isOPMUpFor_N_Mins) {
				isClear = true;
			}
		}
		return isClear;
	}

	/**
	 * With null, lists the stat poll ids for every agent. A given name has its single quotes
	 * doubled so it stays one SQL literal, e.g. O'Neil becomes 'O''Neil'.
	 */
	public static String getDevicesPollIdQuery(String deviceName){
		StringBuilder query = new StringBuilder();
		query.append("select ID,AGENT from PolledData where NAME = 'stat'");
		if(deviceName != null) {
			query.append(" and agent = '").append(deviceName.replace("'", "''")).append("'");
		}
		return query.toString();
	}

	/**
	 * DISTINCT ON together with "ttime desc" keeps only the newest row for each poll id and
	 * instance among the Device and Packet_Loss stats of the last 35 minutes. Names are quoted
	 * with their quotes doubled; a null or empty list means all agents.
	 */
	public static String getDevicesRawPollDataQuery(ArrayList<String> deviceNames) {	
		String deviceNames_Str = "";
		if(deviceNames != null && !deviceNames.isEmpty()) {
			deviceNames_Str = "'" + StringUtils.join(deviceNames.stream().map(name -> StringUtils.replace(name, "'", "''")).iterator(), "','") + "'";
		}
		StringBuilder query = new StringBuilder();
		query.append("select distinct On (pollid,instance) pollid,val,instance,ttime,agent as devicename from polleddata ");
		query.append(" inner join ").append(DCUtil.getStatsDataTableExpr()).append(" s on id=pollid ")
		.append(" where name ='stat' and instance in ('Device','Packet_Loss')")
		.append(" and ttime > ")
		.append(getPreviousMillis(35,System.currentTimeMillis())); //Fetch 35 mins data since data comes every 5 mins.
		if(!deviceNames_Str.isEmpty()) {
			query.append(" and agent in (").append(deviceNames_Str).append(")");
		}
		query.append(" order by pollid,instance, ttime desc ");
		return query.toString();
	}

	/**
	 * Subtracts the minutes as milliseconds: 35 minutes before 10000000 gives 7900000.
	 */
	public static long getPreviousMillis(int mins,long time) {
		return time - (mins * 60 * 1000 );
	}

	/**
	 * Exact opposite of isSNMPFalseDevice.
	 */
	public static boolean isDeviceRespondingToSNMP(String deviceName) {
		return !snmpFalseDevices.contains(deviceName);
	}

	public static boolean isSNMPFalseDevice(String deviceName) {
		return snmpFalseDevices.contains(deviceName);
	}

	/**
	 * Rewrites the file only when the name is new, so a repeated add costs no file write.
	 */
	public static void addToSnmpFalseList(String deviceName) {
		if( !snmpFalseDevices.contains(deviceName) ) {
			snmpFalseDevices.add(deviceName);
			writeSnmpFalseListFile();
		}
	}

	/**
	 * Also drops the no-interface test counter, even when the name was not in the set.
	 */
	public static void removeFromSnmpFalseList(String deviceName) {
		if( snmpFalseDevices.contains(deviceName) ) {
			snmpFalseDevices.remove(deviceName);
			writeSnmpFalseListFile();
		}
		deviceNeedToTestForSnmp.remove(deviceName);
	}

	//Not polling Devices
	public static void addToNotPollingDevices(String deviceName) {
		// Each real change marks the name as updated and rewrites the file; a name already listed
		// changes nothing.
		if( !notPollingDevices.contains(deviceName) ) {
			notPollingDevices.add(deviceName);
			notPollingDevicesUpdated.add(deviceName);
			writeNotPollingDevicesFile();
		}
	}

	public static void removeFromNotPollingDevices(String deviceName) {
		// A removal also marks the name as updated, so callers see changes in both directions.
		if( notPollingDevices.contains(deviceName) ) {
			notPollingDevices.remove(deviceName);
			notPollingDevicesUpdated.add(deviceName);
			writeNotPollingDevicesFile();
		}
	}

	/**
	 * Batch form that rewrites the file at most once, after the loop, and only if some name was
	 * actually removed.
	 */
	public static void removeFromNotPollingDevices(ArrayList<String> deviceNames) {
		boolean isUpdated = false;
		for(String deviceName : deviceNames) {
			if( notPollingDevices.contains(deviceName) ) {
				notPollingDevices.remove(deviceName);
				notPollingDevicesUpdated.add(deviceName);
				isUpdated = true;
			}
		}
		if(isUpdated) {
			writeNotPollingDevicesFile();
		}
	}

	//Not polling Interface
	public static void addToNotPollingInterfaces(String ifName) {
		// Same pattern as addToNotPollingDevices, applied to the interface set and its file.
		if( !notPollingInterfaces.contains(ifName) ) {
			notPollingInterfaces.add(ifName);
			notPollingInterfacesUpdated.add(ifName);
			writeNotPollingInterfacesFile();
		}
	}

	/**
	 * Same pattern as removeFromNotPollingDevices, applied to interfaces.
	 */
	public static void removeFromNotPollingInterfaces(String ifName) {
		if( notPollingInterfaces.contains(ifName) ) {
			notPollingInterfaces.remove(ifName);
			notPollingInterfacesUpdated.add(ifName);
			writeNotPollingInterfacesFile();
		}
	}

	/**
	 * Batch removal that writes the interface file at most once.
	 */
	public static void removeFromNotPollingInterfaces(List<String> ifNames) {
		boolean isUpdated = false;
		for(String ifName : ifNames) {
			if( notPollingInterfaces.contains(ifName) ) {
				notPollingInterfaces.remove(ifName);
				notPollingInterfacesUpdated.add(ifName);
				isUpdated = true;
			}
		}
		if(isUpdated) {
			writeNotPollingInterfacesFile();
		}
	}

	/**
	 * Adds each array element to the given set through optString. Content that is null, empty or
	 * does not start with "[" makes the file be overwritten with an empty array. A parse error is
	 * only logged and can leave the set partly filled.
	 */
	public static void readPollValidationListFile(String filePath, ConcurrentHashMap.KeySetView<String, Boolean> list) {
		try {
			String fileData = NetUtils.readFileContents(filePath);
			if(fileData != null && !fileData.isEmpty() && fileData.startsWith("[")) {
				JSONArray listFromFile = new JSONArray(fileData);
				for(int i=0;i<listFromFile.length();i++) {
					list.add(listFromFile.optString(i));
				}
			}else {
				createSnmpFalseListFile(filePath);
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in readSnmpFalseListFile");
		}
	}

	/**
	 * Writes "[]" to the given path; readPollValidationListFile uses it for all three list files.
	 */
	public static void createSnmpFalseListFile(String filePath) {
		NetUtils.writeDataToFile(null, filePath, new JSONArray().toString().getBytes());
	}

	/**
	 * Synchronizing on the set means concurrent calls to this method write the file one at a time.
	 */
	public static void writeSnmpFalseListFile() {
		synchronized (snmpFalseDevices) {
			NetUtils.writeDataToFile(null, snmpFalseDevicesFilePath, new JSONArray(snmpFalseDevices).toString().getBytes());
		}
	}

	/**
	 * Writes the current not-polling device names as a JSON array, replacing the file contents.
	 */
	public static void writeNotPollingDevicesFile() {
		synchronized (notPollingDevices) {
			NetUtils.writeDataToFile(null, notPollingDevicesFilePath, new JSONArray(notPollingDevices).toString().getBytes());
		}
	}

	/**
	 * Writes the current not-polling interface names as a JSON array.
	 */
	public static void writeNotPollingInterfacesFile() {
		synchronized (notPollingInterfaces) {
			NetUtils.writeDataToFile(null, notPollingInterfacesFilePath, new JSONArray(notPollingInterfaces).toString().getBytes());
		}
	}

	/**
	 * Clears the SNMP flag and the test counter, then does the same cleanup as a suspension.
	 */
	public static void deviceDeleted(String deviceName) {
		removeFromSnmpFalseList(deviceName);
		deviceSuspended(deviceName);
	}

	/**
	 * Removes the device first, then fetches its interfaces and removes them in one batch, so the
	 * interface file is written once. If the fetch fails, the error is logged and the device stays
	 * removed.
	 */
	public static void deviceSuspended(String deviceName) {
		removeFromNotPollingDevices(deviceName);
		try {
			ArrayList<String> ifNames = new ArrayList<String>();
			JSONArray ifList = new RestAPIClient().getInterfacesList(deviceName);
			for(int i=0;i<ifList.length();i++) {
				JSONObject ifData = ifList.getJSONObject(i);
				ifNames.add(ifData.optString("name"));
			}
			if(ifNames.size() > 0) {
				removeFromNotPollingInterfaces(ifNames);
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in deviceSuspended : "+e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * Runs one full data collection on the caller's thread with pollValidationUpdateAllOnce forced
	 * true, then restores the earlier value.
	 */
	public static void pollValidationUpdateAll() {
		boolean configBk = NetworkObjectHolder.pollValidationUpdateAllOnce;
		NetworkObjectHolder.pollValidationUpdateAllOnce = true;
		NetworkDataSender networkDC = new NetworkDataSender(null, 2);
		networkDC.setAsFirstFullDC();
		networkDC.run();
		NetworkObjectHolder.pollValidationUpdateAllOnce = configBk;
	}

	/**
	 * Instance state set during run and read by the helper methods below, so those helpers only
	 * work from inside run.
	 */
	RestAPIClient apiClient = null;
	FilterData filter = null;
	/**
	 * Down-device names rebuilt by loadDownDevicesMap; threads started by doCredentialCheck read
	 * it after the loop that started them has moved on.
	 */
	ConcurrentHashMap<String, String> downDevicesMap = null;
	HashMap<String, String> deviceCredentialMap = null;
	/**
	 * SNMP credential names, fetched at most once per validatePolling call.
	 */
	List<String> snmpCredentialsList = null;

	/**
	 * Returns at once in ping-only mode. Otherwise, when poll validation is enabled, it requests a
	 * full-device update at most once every two hours, then checks every device if the warm-up is
	 * over, or else only trims the saved sets.
	 */
	@Override
	public void run() {
		apiClient = new RestAPIClient();

		if (NetworkObjectHolder.isPingOnlyDCEnabled) {
			return;
		}

		if (NetworkObjectHolder.isPollValidationEnabled()) {
			// run only sets this flag to true and never resets it to false.
			if(!NetworkObjectHolder.pollValidationUpdateAllOnce) {
				if(canUpdateAllDevices()) {
					NetworkObjectHolder.pollValidationUpdateAllOnce = true;
					allDevicesUpdatedTime = System.currentTimeMillis();
					EUMLog.log(LOG_NAME, "[PollingValidator] : Poll Validation will be updated for all devices in next poll");
				}
			}
			filter = new FilterData();
			if(isClearToValidatePolling()) {
				validatePolling();
			}else{
				validateFileData();
			}
		}
	}

	//Update for all devices once in 2 hrs
	private static boolean canUpdateAllDevices() {
		// 1000*60*120 is 7200000 ms, two hours since the last request.
		return ( (System.currentTimeMillis() - allDevicesUpdatedTime) > (1000*60*120) );
	}

	/**
	 * Down means ManagedObject.STATE is 2 or the DeviceReachable property is "no"; FilterData
	 * turns the response into a map keyed by device name.
	 */
	private void loadDownDevicesMap() {
		String downDevicesString = apiClient.submitQuery("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,OpManagerObject.CATEGORY,ManagedObject.TYPE"
				+ " from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME "
				+ "LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME = TOPOUSERPROPS.NAME"
				+ " where ManagedObject.STATE=2 OR (TOPOUSERPROPS.PROPNAME='DeviceReachable' AND TOPOUSERPROPS.PROPVAL='no')"); //Get down devices
		if(NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Down Devices API Response : "+downDevicesString);
		}
		downDevicesMap = filter.getDownDevicesObject(downDevicesString);
		if(NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Down Devices Map : "+downDevicesMap);
		}
	}

	/**
	 * Replaces the credential map with one covering only the given devices.
	 */
	private void loadDeviceCredentialsMap(ArrayList<String> deviceNames) {
		deviceCredentialMap = NetUtils.loadDeviceCredentialMap(deviceNames);
		if(NetworkObjectHolder.pollValidationLogsEnabled) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Device Credential Map : "+deviceCredentialMap);
		}
	}

	/**
	 * Runs only while getModuleStatus reports the module up. Each step catches its own errors, so
	 * one failure does not stop the others.
	 */
	private void validateFileData() {
		if(NetworkObjectHolder.getModuleStatus()) {
			validateSNMPFalseDevices();
			validateNotPollingDevices();
			validateNotPollingInterfaces();
		}
	}

	/**
	 * A flagged device that is up and has a credential is retested on a background thread, and a
	 * down device is unflagged. A device that is up but has no credential stays flagged. Removing
	 * names while iterating is allowed because the set's iterator tolerates concurrent changes.
	 */
	private void validateSNMPFalseDevices() {
		try {
			if(NetworkObjectHolder.pollValidationLogsEnabled) {
				EUMLog.log(LOG_NAME, "[PollingValidator] : Running PollingValidator for SNMP False Devices | opmLastUpTime : "+new Date(NetworkObjectHolder.getModuleLastUpTime()) );
			}
			if(snmpFalseDevices.size() > 0) {
				loadDownDevicesMap();
				loadDeviceCredentialsMap(snmpFalseDevices.stream().collect(Collectors.toCollection(ArrayList::new)));
				for(String deviceName : snmpFalseDevices) {
					if( !downDevicesMap.containsKey(deviceName) && deviceCredentialMap.containsKey(deviceName) ) { //opm know device & credential
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : validateSNMPFalseDevices : Going to start doCredentialCheck for : "+deviceName+" | Credential : "+deviceCredentialMap.get(deviceName));
						}
						doCredentialCheck(deviceName, deviceCredentialMap.get(deviceName));
					}else if( downDevicesMap.containsKey(deviceName) ) {
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : validateSNMPFalseDevices : Going to remove from Snmp False List since it is down : "+deviceName);
						}
						removeFromSnmpFalseList(deviceName);
					}
				}
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in validateSNMPFalseDevices : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unflags devices missing from the device list or with status "7", which the code treats as
	 * suspended. An empty device list removes nothing, so a failed or empty response never clears
	 * the whole set.
	 */
	private void validateNotPollingDevices() {
		try {
			HashMap<String, String> devicesStatusMap = new HashMap<>();
			if(notPollingDevices.size() > 0) {
				JSONArray devicesList = apiClient.getDevicesList();
				for(int i=0;i<devicesList.length();i++) {
					JSONObject device = devicesList.getJSONObject(i);
					devicesStatusMap.put(device.optString("deviceName"), device.optString("statusNum"));
				}
				
				if(devicesStatusMap.size() > 0){
					ArrayList<String> deviceNames = new ArrayList<>();
					for(String deviceName : notPollingDevices){
						if( !devicesStatusMap.containsKey(deviceName) || devicesStatusMap.get(deviceName).equals("7") ) { //Remove device when it is suspended or no longer listed in OPM
							deviceNames.add(deviceName);
						}
					}
					if(deviceNames.size() > 0) {
						removeFromNotPollingDevices(deviceNames);
					}
				}
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in validateNotPollingDevices : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same pruning for interfaces, read from the "rows" array. A response without "rows" is
	 * logged, then getJSONArray throws and the catch ends the step.
	 */
	private void validateNotPollingInterfaces() {
		try {
			HashMap<String,String> interfacesStatusMap = new HashMap<>();
			if(notPollingInterfaces.size() > 0) {
				String resp = apiClient.listInterfaces();
				JSONObject respObj = new JSONObject(resp);
				if(NetworkObjectHolder.pollValidationLogsEnabled && !respObj.has("rows")) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : List Interfaces API response : "+resp);
				}
				JSONArray interfaceList = respObj.getJSONArray("rows");
				for(int i=0;i<interfaceList.length();i++) {
					JSONObject ifObj = interfaceList.getJSONObject(i);
					interfacesStatusMap.put(ifObj.optString("interfaceName"), ifObj.optString("statusNum"));				
				}
				if(interfacesStatusMap.size() > 0){
					ArrayList<String> ifNames = new ArrayList<>();
					for(String ifName : notPollingInterfaces){
						if( !interfacesStatusMap.containsKey(ifName) || interfacesStatusMap.get(ifName).equals("7") ) { //Remove interface when it is suspended or no longer listed in OPM
							ifNames.add(ifName);
						}
					}
					if(ifNames.size() > 0) {
						removeFromNotPollingInterfaces(ifNames);
					}
				}
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in validateNotPollingInterfaces : "+e.getMessage());
			e.printStackTrace();
		}
	}

	//All devices
	private void validatePolling() {
		// For each SNMP device that is neither suspended nor down, counts the non-suspended
		// interfaces and how many of them reported data in time. Devices that are all in time are
		// unflagged, and the rest are queued for an SNMP credential test.
		try {
			if(NetworkObjectHolder.pollValidationLogsEnabled) {
				EUMLog.log(LOG_NAME, "[PollingValidator] : Running PollingValidator for All Devices | opmLastUpTime : "+new Date(NetworkObjectHolder.getModuleLastUpTime()) );
			}
			JSONArray devicesList = apiClient.getDevicesList();
			// Cleared so the credential list is fetched again on each run.
			snmpCredentialsList = null;
			if(devicesList.length() > 0) {
				loadDownDevicesMap();

				ArrayList<String> devicesToDoSNMPTest = new ArrayList<>(); //Devices to which we need to do polling check (push to snmpFalseList based on that)
				DCData dcData = new DCData(false, 5, false);
				// Interface lists keyed by device name; a device with no entry gets null.
				ConcurrentHashMap<String, JSONArray> deviceLevelInterfacesList = dcData.getInterfacesList();
				for(int i=0;i<devicesList.length();i++) {
					JSONObject device = devicesList.getJSONObject(i);
					String deviceName = device.optString("deviceName");
					String ipAddress = device.optString("ipaddress");
					boolean opmIsSnmp = device.optBoolean("isSNMP");
					boolean isDeviceSuspended = device.optString("statusNum").equals("7");
					if( !isDeviceSuspended && opmIsSnmp && !downDevicesMap.containsKey(deviceName) ) { //Do device SNMP checks for only non suspended/monitored polling devices.
						int activeIfCount = 0;
						int pollingIfCount = 0;
						JSONArray interfacesList = deviceLevelInterfacesList.get(deviceName);
						// With no device config, the poll frequency defaults to 5 minutes below.
						NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceNameOrIp(deviceName, ipAddress);
						//No interfaces found for the device
						if(interfacesList == null || interfacesList.isEmpty()) {
							// The counter is only read and reset here, so a device reaches the
							// test only once something else raises it to 5.
							deviceNeedToTestForSnmp.putIfAbsent(deviceName, 0);
							if(deviceNeedToTestForSnmp.get(deviceName) >= 5) {
								devicesToDoSNMPTest.add(deviceName);
								deviceNeedToTestForSnmp.put(deviceName, 0);
							}
						}
						//Check if all interface's are getting polled
						for(int j=0;interfacesList != null && j<interfacesList.length();j++) {
							JSONObject intf = interfacesList.getJSONObject(j);
							//Count interfaces which are active in OPM
							if( !intf.optString("status").equals("7")) { //Not Suspended
								activeIfCount++;
								String interfaceName = intf.optString("name");
								Integer moid = intf.optInt("moid");
								if( interfaceLastPolledMap.containsKey(moid) ) {
									long currTime = System.currentTimeMillis();
									if(NetworkObjectHolder.pollValidationLogsEnabled) {
										EUMLog.log(LOG_NAME, "[PollingValidator] : ifName : "+interfaceName+" | Current Time : "+currTime+" | lastPollTime : "+interfaceLastPolledMap.get(moid)+" | Diff : "+(currTime-interfaceLastPolledMap.get(moid)));
									}
									long devicePollTime = deviceConfig != null ? deviceConfig.getPollFrequency() : 5;
									// Allows the poll frequency plus 10 minutes: a frequency of 5
									// gives 900000 ms.
									boolean isValidTime = ( (System.currentTimeMillis() - interfaceLastPolledMap.get(moid)) <= (devicePollTime+10)*60*1000 ); //Interface data received within the poll frequency plus 10 mins
									if(isValidTime) {
										pollingIfCount++;
									}
								}
							}
						}
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : validatePolling : Device:"+deviceName+" | activeIfCount: "+activeIfCount+" | pollingIfCount: "+pollingIfCount);
						}
						//Device data is polling perfectly
						if( ((activeIfCount - pollingIfCount) <= 0) && activeIfCount != 0 ) {
							if( isSNMPFalseDevice(deviceName) ) {
								removeFromSnmpFalseList(deviceName);
								EUMLog.log(LOG_NAME, "[PollingValidator] : validatePolling : Removed from SNMP False Devices : "+deviceName);
							}
						}else {
							//Interfaces are not polling perfectly
							devicesToDoSNMPTest.add(deviceName);
						}
					}
					//Find SNMP false devices with credential in OpManager
					if(NetworkObjectHolder.opmIsSnmpFalseReverficiationNeeded && !opmIsSnmp && !downDevicesMap.containsKey(deviceName) && !isDeviceSuspended) {
						// With reverification on, devices the server marks as non-SNMP that are up
						// are also queued, so they can be found to answer SNMP.
						devicesToDoSNMPTest.add(deviceName);
						EUMLog.log(LOG_NAME, "[PollingValidator] : opmIsSnmpFalseReverficiationNeeded : Added to SNMP False Devices : "+deviceName);
					}
				}

				if(NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : snmpFalseDevices : "+snmpFalseDevices);
					EUMLog.log(LOG_NAME, "[PollingValidator] : devicesToDoSNMPTest : "+devicesToDoSNMPTest);
				}
				// One credential lookup for all queued devices; a device missing from the result
				// is treated as having no credential.
				loadDeviceCredentialsMap(devicesToDoSNMPTest);
				//Devices to test for SNMP
				for(String deviceName : devicesToDoSNMPTest) {
					// An empty name means no credential is associated, which leads to the search
					// through the listed credentials.
					String credName = deviceCredentialMap.getOrDefault(deviceName, "");
					if(!credName.isEmpty()) {
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : validatePolling : Going to start doCredentialCheck for : "+deviceName+" | Credential : "+deviceCredentialMap.get(deviceName));
						}
						doCredentialCheck(deviceName, credName);
					}else {

						//Device credential not found try to associate to some SNMP Credential
						boolean credAssociated = false;
						if(NetworkObjectHolder.opmIsSnmpFalseReverficiationNeeded) {
							if(snmpCredentialsList == null) {
								// Only credentials of type SNMPV1 or SNMPV3 are kept for trial.
								Map<String, String> credMap = apiClient.listAllCrentialsShort();
								snmpCredentialsList = new ArrayList<>();
								credMap.forEach((credentialName, credentialType)->{
									if(credentialType.equals("SNMPV1") || credentialType.equals("SNMPV3")) {
										snmpCredentialsList.add(credentialName);
									}
								});
							}
							if(snmpCredentialsList != null) {
								for(String cred : snmpCredentialsList) {
									// Credentials are tested one after another. The first success
									// removes the device from the false list and associates that
									// credential.
									try {
										JSONObject response = apiClient.testSNMPCredential(deviceName, cred);
										if(NetworkObjectHolder.pollValidationLogsEnabled) {
											EUMLog.log(LOG_NAME, "[PollingValidator] : deviceName: "+deviceName+" | credName: "+cred+" | testSNMPCredential : "+response);
										}
										// A missing "snmp" field counts as success because of the
										// default true. The first success stops the loop.
										if(response != null && response.optBoolean("snmp", true)) {
											removeFromSnmpFalseList(deviceName);
											NetUtils.associateSnmpCredential(deviceName, cred, apiClient);
											credAssociated = true;
											EUMLog.log(LOG_NAME, "[PollingValidator] : Associated SNMP Credential : "+cred+" | Device : "+deviceName);
											break;
										}
									}catch (Exception e) {
										EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in testSNMPCredential : "+e.getMessage());
										e.printStackTrace();
									}
								}
							}
						}

						//Device credential not found
						if(!credAssociated && !isSNMPFalseDevice(deviceName)) {
							//If device is not added in snmpFalseDevices & downDevicesMap -> Add it
							if(NetworkObjectHolder.opmIsSnmpFalseReverficiationNeeded && !downDevicesMap.containsKey(deviceName) ) {
								// Without reverification, a device with no credential is neither
								// added to nor removed from the SNMP-false set here.
								EUMLog.log(LOG_NAME, "[PollingValidator] : New SNMP False Device Found without a Credential : "+deviceName);
								addToSnmpFalseList(deviceName);
							}
						}
					}
				}
			}else {
				if(NetworkObjectHolder.pollValidationLogsEnabled) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : validatePolling : Returning since no devices found in the listDevices API : "+devicesList);
				}
			}
		}catch (Exception e) {
			EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in validatePolling : "+e.getMessage());
			e.printStackTrace();
		}
	}

	// Runs the SNMP credential test in a separate thread
	private void doCredentialCheck(String deviceName, String credName) throws InterruptedException {
		// Starts the test on a new thread and pauses 100 ms before returning, without waiting for
		// the result. An interrupt during the pause reaches the caller's catch block and ends its
		// loop. In the thread, a down device is unflagged, "snmp" false flags the device, true
		// unflags it and associates the credential when reverification is on, and a null response
		// changes nothing.
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					if (downDevicesMap.containsKey(deviceName)) {
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : validateSNMPFalseDevices : Going to remove from Snmp False List since it is down : "+deviceName);
						}
						removeFromSnmpFalseList(deviceName);
					}else {
						JSONObject response = apiClient.testSNMPCredential(deviceName, credName);
						if(NetworkObjectHolder.pollValidationLogsEnabled) {
							EUMLog.log(LOG_NAME, "[PollingValidator] : deviceName: "+deviceName+" | credName: "+credName+" | doCredentialCheck : "+response);
						}
						if(response != null) {
							if( !response.optBoolean("snmp", true) ) {
								if(!isSNMPFalseDevice(deviceName)) {
									EUMLog.log(LOG_NAME, "[PollingValidator] : New SNMP False Device Found : "+deviceName);
									addToSnmpFalseList(deviceName);
								}
							}else {
								//isSNMP false is identified as incorrect
								if( isSNMPFalseDevice(deviceName) ) {
									removeFromSnmpFalseList(deviceName);

									//Associate to some SNMP Credential
									if(NetworkObjectHolder.opmIsSnmpFalseReverficiationNeeded) {
										NetUtils.associateSnmpCredential(deviceName, credName, apiClient);
									}

									EUMLog.log(LOG_NAME, "[PollingValidator] : Removed from SNMP False Devices-2 : "+deviceName);
								}
							}
						}
					}
				}catch (Exception e) {
					EUMLog.log(LOG_NAME, "[PollingValidator] : Exception in Thread : "+e.getMessage());
					e.printStackTrace();
				}
			}
		};
		th.start();
		// The pause spaces out the threads started by a loop of calls.
		Thread.sleep(100); // sleep for 100 milli seconds
	}

	static {
		// Runs once, when the class loads; static initializers run in textual order, so the file
		// paths above are already assigned.
		init();
	}
}
