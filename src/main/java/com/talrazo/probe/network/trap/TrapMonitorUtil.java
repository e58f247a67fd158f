/*
 * Keeps the read position for trap events in a database event table and persists it in a
 * properties file: one id for the log collector and one for the alert collector, plus the table
 * name they refer to. It also persists a set of alerted entities in a second file.
 * initializeTrapConf loads both files at start-up and decides whether to keep reading the old
 * table or switch to the one named in MetaTable. It switches only once both ids have reached the
 * newest trap in the old table, or when a query has found the old table gone, which it learns
 * through forceNewEventTable. The remaining methods build the event queries, push trap processors
 * and trap settings through RestAPIClient, and zip report files for upload.
 */
package com.talrazo.probe.network.trap;

import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrapMonitorUtil {

	/**
	 * Set to true when a TrapConfigReceiver is scheduled, so further non-device updates are not
	 * queued again; nothing in this class sets it back to false.
	 */
	public static boolean isUpdateTrapConfigScheduled = false;
	/**
	 * -1 means no id has been loaded yet. Every change is mirrored to the trap conf file under
	 * latest.event.id.
	 */
	private static long lastEventId = -1;
	private static long lastAlertEventId = -1;
	/**
	 * Cached event table name. It stays null until initializeTrapConf assigns it, and while it is
	 * null getEvenTableName() asks the database on every call.
	 */
	private static String eventTableName = null;
	/**
	 * Reassigned wholesale from the stored file by initializeTrapConf and
	 * removeTrapAlertedEntitiesFromConfFile, so callers should fetch it through getAlertedEntites
	 * each time instead of holding a reference.
	 */
	private static Set<String> alertedEntites = ConcurrentHashMap.newKeySet();
	private static boolean isTrapDCInitialized = false;
	/**
	 * Milliseconds of the last setTrapDCInitialized call, whether it set true or false.
	 */
	public static long trapDCInitTime = -1;
	/**
	 * Set by getLatestEventIDFromDB or getLatestEvents when the query result reports a missing
	 * relation. The next initializeTrapConf then swaps tables even if unread events remain, and
	 * clears the flag.
	 */
	private static boolean forceNewEventTable = false;

	/**
	 * Compares both ids with the newest Trap id in the table that getEvenTableName() yields (the
	 * cached name if set, otherwise the MetaTable one). For example, ids 120 and 118 against a
	 * newest id of 120 give false, because the alert side lags. If the query fails, the newest id
	 * counts as 0, so any non-negative ids pass.
	 */
	private static boolean isAllEventsProcessed(long latestEventId, long latestAlertEventId) {
		long eventId = getLatestEventIDFromDB(true);

		if (latestEventId >= eventId && latestAlertEventId >= eventId) {
			return true;
		} else {
			return false;
		}
	}

	public static Set<String> getAlertedEntites() {
		return alertedEntites;
	}

	public static void addToAlertedEntites(String entity) {
		alertedEntites.add(entity);
	}

	public static void removeFromAlertedEntites(String entity) {
		alertedEntites.remove(entity);
	}

	public static boolean isTrapDCInitialized() {
		return isTrapDCInitialized;
	}

	/**
	 * Records the current time on every call, including when the flag is set to false.
	 */
	public static boolean setTrapDCInitialized(boolean value) {
		isTrapDCInitialized = value;
		trapDCInitTime = System.currentTimeMillis();
		return isTrapDCInitialized;
	}

	public static long getLatestEventId(boolean isAlertDC) {
		if (isAlertDC) {
			return lastAlertEventId;
		} else {
			return lastEventId;
		}
	}

	/**
	 * Writes to the file only when the id actually changes, so repeated calls with the same id
	 * cost no disk write.
	 */
	public static long setLatestEventId(long id) {
		if (lastEventId != id) {
			lastEventId = id;
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : set lastEventId = " + getLatestEventId(false));
			writeEventIdsToFile("latest.event.id", id);
		}
		return getLatestEventId(false);
	}

	public static long setLatestAlertEventId(long id) {
		if (lastAlertEventId != id) {
			lastAlertEventId = id;
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : set lastAlertEventId = " + getLatestEventId(true));
			writeEventIdsToFile("latest.alert.event.id", id);

		}
		return getLatestEventId(true);
	}

	/**
	 * Must run before collection starts, because it fills eventTableName and both ids that
	 * getEventTableQuery relies on. Any exception is logged and leaves the initialized flag as it
	 * was.
	 */
	public static void initializeTrapConf() {
		try {
			// Returns before touching any state, so the initialized flag keeps its previous value
			// (false on first run).
			if (NetworkObjectHolder.isOPMVersion10()) {
				// Version 1.0 don't support trap
				return;
			}
			// getTrapConf rebuilds the file from the database when any of the three keys is
			// missing, so the lookups below find them.
			Properties trapConf = getTrapConf(true);
			alertedEntites = TrapMonitorUtil.loadStoredAlertedEntities();
			String eventTableNameFromFile = trapConf.getProperty("event.table.name");
			String eventTableNameFromDB = getEvenTableName(true);
			// A non-numeric stored value throws here and ends in the catch block.
			Long latestEventIdFromFile = Long.valueOf(trapConf.get("latest.event.id").toString());
			Long latestAlertEventIdFromFile = Long.valueOf(trapConf.get("latest.alert.event.id").toString());
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : initializeTrapConf eventTableNameFromFile:"
					+ eventTableNameFromFile + ", eventTableNameFromDB:" + eventTableNameFromDB
					+ ", latestEventIdFromFile:" + latestEventIdFromFile + ", latestAlertEventIdFromFile:"
					+ latestAlertEventIdFromFile);
			// When MetaTable gives no name, nothing is loaded, and the check at the end decides
			// the flag from whatever state already exists.
			if (eventTableNameFromDB != null && !eventTableNameFromDB.isEmpty()) {
				if (eventTableNameFromFile.equals(eventTableNameFromDB)) {
					eventTableName = eventTableNameFromFile;
					setLatestEventId(latestEventIdFromFile);
					setLatestAlertEventId(latestAlertEventIdFromFile);
				} else {
					Long newEventId = null;
					// Keeps the old table until both collectors have read up to its newest trap,
					// unless a missing-table error forced a swap.
					if (!isAllEventsProcessed(latestEventIdFromFile, latestAlertEventIdFromFile)
							&& !forceNewEventTable) {
						EUMLog.log("TRAPDC",
								"[TrapMonitorUtil] : New EventTable found - Not swapping as processing of old table is not done yet.");
						eventTableName = eventTableNameFromFile;
						setLatestEventId(latestEventIdFromFile);
						setLatestAlertEventId(latestAlertEventIdFromFile);
					} else {
						if (forceNewEventTable) {
							EUMLog.log("TRAPDC", "[TrapMonitorUtil] : New EventTable found - Going to do Force-Swap.");
							forceNewEventTable = false;
						} else {
							EUMLog.log("TRAPDC", "[TrapMonitorUtil] : New EventTable found - Going to Swap.");
						}

						// The cache must be set before the next call, because
						// getLatestEventIDFromDB builds its query from getEvenTableName() and
						// would otherwise read the old table.
						eventTableName = eventTableNameFromDB;
						// Ascending order gives the oldest Trap id in the new table, and both
						// collectors start there. An empty table yields 0, and since
						// getEventTableQuery adds the id filter only for ids above 0, reading then
						// starts from the first row.
						newEventId = getLatestEventIDFromDB(false);
						if (newEventId != -1) {
							setLatestEventId(newEventId);
							setLatestAlertEventId(newEventId);
							// The setters above wrote the ids next to the old table name, so this
							// rewrite is what stores the new name in the file.
							setTrapConf(lastEventId, lastAlertEventId, eventTableName);
						}
					}
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Old Event Table Name : " + eventTableNameFromFile);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : New Event Table Name : " + eventTableNameFromDB);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Old Event ID : " + latestEventIdFromFile);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Old AlertEvent ID : " + latestAlertEventIdFromFile);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : New Event ID : " + newEventId);
				}
			}
			// Initialized means a table is known and at least one id is no longer -1.
			if (eventTableName != null && (lastEventId != -1 || lastAlertEventId != -1)) {
				setTrapDCInitialized(true);
			} else {
				setTrapDCInitialized(false);
			}
		} catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in initializeTrapConf");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole conf first so that the other keys are written back alongside the changed id.
	 */
	private static void writeEventIdsToFile(String eventIdType, Long eventId) {
		Properties trapProp = getTrapConf(false);
		trapProp.put(eventIdType, eventId.toString());
		setTrapConf(trapProp);
	}

	/**
	 * Example: a stored value "sw1,sw2" gives {sw1, sw2}. A missing file, missing key or empty
	 * value gives an empty set.
	 */
	public static HashSet<String> loadStoredAlertedEntities() {
		HashSet<String> storedEntities = new HashSet<String>();
		File f = new File(NetworkConstants.TRAP_ALERTED_ENTITY_FILE_PATH);
		if (f != null && f.exists()) {
			Properties entitiesLoadedFromFile = ObjectHolder
					.readProperties(NetworkConstants.TRAP_ALERTED_ENTITY_FILE_PATH);
			if (entitiesLoadedFromFile != null && entitiesLoadedFromFile.containsKey("alerted.event.entities")) {
				String propValue = entitiesLoadedFromFile.getProperty("alerted.event.entities");

				if (propValue != null && !propValue.isEmpty()) {
					String[] values = propValue.split(",");
					if (values.length > 0) {
						storedEntities.addAll(Arrays.asList(values));
					}
				}
			}
		}

		EUMLog.log("TRAPDC", "[TrapMonitorUtil] : storeAlertedEntitiesToFile returnedEntites are " + storedEntities);
		return storedEntities;
	}

	/**
	 * Joins the current set with commas. An empty set is stored as an empty string, which
	 * loadStoredAlertedEntities reads back as no entities.
	 */
	public static Properties storeAlertedEntitiesToFile() {
		Properties alertedEntityProp = new Properties();
		alertedEntityProp.put("alerted.event.entities", String.join(",", alertedEntites));
		if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
			EUMLog.log("TRAPDC",
					"[TrapMonitorUtil] : storeAlertedEntitiesToFile updatedEntites are " + alertedEntityProp);
		}
		Util.updatePropertyFile(NetworkConstants.TRAP_ALERTED_ENTITY_FILE_PATH, alertedEntityProp);

		return alertedEntityProp;
	}

	/**
	 * Reloads from the file first, so the file rather than memory is the starting point. Any entry
	 * that begins with deviceName is dropped; for example, "sw1" matches "sw1-if3".
	 */
	public static void removeTrapAlertedEntitiesFromConfFile(String deviceName) {
		List<String> toBeRemoved = new ArrayList<>();

		alertedEntites = TrapMonitorUtil.loadStoredAlertedEntities();

		for (String entities : alertedEntites) {
			if (entities.startsWith(deviceName)) {
				toBeRemoved.add(entities);
			}
		}
		if (!toBeRemoved.isEmpty()) {
			alertedEntites.removeAll(toBeRemoved);
		}

		// Rewrites the file even when nothing matched.
		storeAlertedEntitiesToFile();
	}

	/**
	 * Returns the stored conf. When the file is absent or lacks any key, it rebuilds all three
	 * keys, taking the ids from the newest Trap id in the current table so that reading starts
	 * after existing traps. A table named "event" skips the lookup and starts at 0, and a negative
	 * id is also reset to 0.
	 */
	private static Properties getTrapConf(boolean logInfo) {
		Properties trapProp = null;
		File f = new File(NetworkConstants.TRAP_CONF_FILE_PATH);
		if (f != null) {
			if (f.exists()) {
				trapProp = ObjectHolder.readProperties(NetworkConstants.TRAP_CONF_FILE_PATH);
				if (logInfo || NetworkObjectHolder.isTrapDCLoggingEnabled()) {
					EUMLog.log("TRAPDC",
							"[TrapMonitorUtil] : getTrapConf, eventId read from conf file " + trapProp);
				}
			}
			if (trapProp == null || !trapProp.containsKey("latest.event.id")
					|| !trapProp.containsKey("latest.alert.event.id") || !trapProp.containsKey("event.table.name")) {
				String eventTable = getEvenTableName();
				Long eventId = 0l;
				if (!eventTable.equals("event")) {
					eventId = getLatestEventIDFromDB(true);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : getTrapConf, reading eventId from DB, eventTable "
							+ eventTable + ", evebtId: " + eventId);
				}
				if (eventId < 0) {
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : getTrapConf, resetting eventId to 0 as event is negative, "
							+ eventId);
					eventId = 0l;
				}
				trapProp = setTrapConf(eventId, eventId, eventTable);
			}
		}
		if (logInfo || NetworkObjectHolder.isTrapDCLoggingEnabled()) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : getTrapConf, returning trapProp " + trapProp);
		}
		return trapProp;
	}

	/**
	 * Writes the three keys to the trap conf file and returns them. initializeTrapConf uses it
	 * after a swap, and getTrapConf uses it when seeding.
	 */
	private static Properties setTrapConf(Long eventId, Long lastAlertEventId, String tableName) {
		Properties trapConf = new Properties();
		trapConf.put("latest.event.id", eventId.toString());
		trapConf.put("latest.alert.event.id", lastAlertEventId.toString());
		trapConf.put("event.table.name", tableName);
		Util.updatePropertyFile(NetworkConstants.TRAP_CONF_FILE_PATH, trapConf);
		return trapConf;
	}

	/**
	 * Used by writeEventIdsToFile to write back the full property set it read and changed.
	 */
	private static void setTrapConf(Properties trapProp) {
		Util.updatePropertyFile(NetworkConstants.TRAP_CONF_FILE_PATH, trapProp);
	}

	/**
	 * With descOrder true the query is "select * from T where eventtype = 'Trap' order by id desc
	 * limit 1", giving the newest id. With false it gives the oldest id. No rows or any failure
	 * returns 0.
	 */
	private static Long getLatestEventIDFromDB(boolean descOrder) {
		Long eventId = 0l;
		String result = "";
		try {
			StringBuilder qry = new StringBuilder();
			qry.append("select * from ");
			qry.append(getEvenTableName());

			qry.append(" where eventtype = 'Trap' ");

			qry.append("order by id ");

			if (descOrder) {
				qry.append("desc");
			}
			qry.append(" limit 1");
			RestAPIClient client = new RestAPIClient(22);
			result = client.submitQuery(qry.toString());
			JSONArray arr = RestAPIClient.parseQueryResult(result);
			if (arr.length() > 0) {
				JSONObject tableObj = arr.getJSONObject(0);
				eventId = Long.parseLong(tableObj.optString("id"));
			}
		} catch (Exception e) {
			// result is still "" when submitQuery itself threw, so only an error text returned by
			// the query can raise the force-swap flag.
			if (result.contains("ERROR: relation") && result.contains("does not exist")) {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Old Event Table(" + getEvenTableName()
						+ ") is deleted in DB. Need to get Table info...");
				forceNewEventTable = true;
			} else {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in getLatestEventIDFromDB");
				e.printStackTrace();
			}
		}
		return eventId;
	}

	public static String getEvenTableName() {
		return getEvenTableName(false);
	}

	/**
	 * With fromDB false, the cache is returned when it is set. Otherwise the name is read from the
	 * MetaTable row whose ENDTIME is -1. The result is not cached here; a missing row or a failure
	 * returns null, and a row without archivetablename returns "".
	 */
	public static String getEvenTableName(boolean fromDB) {
		if (eventTableName != null && !fromDB) {
			return eventTableName;
		}
		String tableName = null;
		try {
			String query = "SELECT * FROM MetaTable WHERE LOOKUPTABLENAME='Event' AND ENDTIME=-1";
			RestAPIClient client = new RestAPIClient(22);
			String result = client.submitQuery(query);
			JSONArray arr = RestAPIClient.parseQueryResult(result);
			if (arr.length() > 0) {
				JSONObject tableObj = arr.getJSONObject(0);
				tableName = tableObj.optString("archivetablename");
			}
		} catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in getEvenTableName");
			e.printStackTrace();
		}

		return tableName;
	}

	/**
	 * Example for the alert collector with alerted set {sw'1}, last alert id 42 and limit null:
	 * "... where eventtype = 'Trap' and (severity != '5' OR (entity in ('sw''1') and severity =
	 * '5')) and id > 42 limit N", where N is the configured table limit. Single quotes are doubled
	 * so entity names stay inside the literals. The alert path needs a non-null set.
	 */
	public static String getEventTableQuery(boolean isAll, Integer limit, boolean isAlertDc,
			Set<String> alertedEntities) {
		StringBuilder query = new StringBuilder();

		if (isAlertDc) {
			query.append("select id, text, source, ttime, entity, severity from ").append(getEvenTableName())
					.append(" where eventtype = 'Trap'");
			if (alertedEntities.isEmpty()) {
				query.append(" and severity != '5'");
			} else {
				// severity 5 events are only fetched for entities that are already alerted
				query.append(" and (severity != '5' OR (entity in ("
						+ alertedEntities.stream().map(entity -> entity.replace("'", "''"))
								.collect(Collectors.joining("','", "'", "'"))
						+ ") and severity = '5'))");
			}
		} else {
			query.append("select id, text, source, ttime, entity, severity from ").append(getEvenTableName())
					.append(" where eventtype = 'Trap'");
		}

		// The id filter applies only when isAll is false and the stored id is above 0, so ids of 0
		// or -1 read from the start of the table.
		if (!isAll && getLatestEventId(isAlertDc) > 0) {
			query.append(" and id > ").append(getLatestEventId(isAlertDc));
		}

		// A null limit uses the configured default, and a limit of 0 or below adds no limit
		// clause.
		if (limit == null) {
			query.append(" limit ").append(NetworkObjectHolder.getTrapEventTableLimit());
		} else if (limit > 0) {
			query.append(" limit ").append(limit);
		}

		return query.toString();
	}

	public static JSONArray getLatestEvents(boolean isAlertDc) {
		return getLatestEvents(null, isAlertDc, null);
	}

	/**
	 * Returns the parsed rows, or an empty array on failure. It does not move the stored ids
	 * forward; callers advance them with setLatestEventId or setLatestAlertEventId.
	 */
	public static JSONArray getLatestEvents(Integer limit, boolean isAlertDc, Set<String> alertedEntities) {
		JSONArray events = new JSONArray();
		String result = "";
		try {
			RestAPIClient client = new RestAPIClient(22);
			String eventTableQuery = getEventTableQuery(false, limit, isAlertDc, alertedEntities);
			result = client.submitQuery(eventTableQuery);
			if (NetworkObjectHolder.isTrapDCLoggingEnabled()) {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : getLatestEvents | Query : " + eventTableQuery + " | Result: "
						+ result);
			}

			events = RestAPIClient.parseQueryResult(result);
		} catch (Exception e) {
			if (result.contains("ERROR: relation") && result.contains("does not exist")) {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Old Event Table(" + getEvenTableName()
						+ ") is deleted in DB. Need to get Table info.");
				forceNewEventTable = true;
			} else {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in getLatestEvents");
				e.printStackTrace();
			}
		}
		return events;
	}

	/**
	 * configMap must be non-null here, because containsKey is called on it before the null check
	 * in the overload.
	 */
	public static void updateTrapConfig(Map<String, String> configMap) {
		String fetchType = null;
		if (configMap.containsKey("fetchType")) {
			fetchType = String.valueOf(configMap.get("fetchType"));
		}
		updateTrapConfig(configMap, fetchType);
	}

	/**
	 * A non-empty map with fetchType DEVICE is applied at once through TrapConfig. Every other
	 * call, including a null or empty map, schedules a single TrapConfigReceiver run 60 000 ms
	 * later, and later calls are skipped while isUpdateTrapConfigScheduled stays true.
	 */
	public static void updateTrapConfig(Map<String, String> configMap, String fetchType) {
		try {
			boolean isDeviceLevelUpdate = false;
			if (configMap != null && configMap.size() > 0) {
				if ("DEVICE".equals(fetchType)) {
					isDeviceLevelUpdate = true;
					TrapConfig.setTrapConfig(new JSONObject(configMap), fetchType);
				}
			}

			if (!isDeviceLevelUpdate) {
				if (!isUpdateTrapConfigScheduled) {
					isUpdateTrapConfigScheduled = true;
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : UpdateTrapConfig will run after 1 min");
					NetworkObjectHolder.getScheduler().scheduleTask(new TrapConfigReceiver(fetchType), 60 * 1000, -1);
				} else {
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : UpdateTrapConfig is already scheduled");
				}
			}

		} catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in updateTrapConfig");
			e.printStackTrace();
		}
	}

	/**
	 * configMap is changed in place (description, multitrapoid, trapParserName and oid), so it
	 * must be mutable and the caller sees the changes. Log category: migration takes precedence,
	 * then requestType 34 uses NETWORK_SYNC, and anything else uses NETWORK.
	 */
	public static Properties editUpdateTrapProcessors(Map<String, String> configMap, boolean isMigration,
			int requestType, String logText, boolean scheduleTrapConfig) {
		String logConstant = isMigration ? "NETWORK_MIGRATION"
				: (requestType == 34 ? "NETWORK_SYNC" : "NETWORK");
		Properties prop = new Properties();
		RestAPIClient client = new RestAPIClient(requestType, true);
		configMap.replace("description", "-");
		String trapname = "";
		if (configMap.containsKey("trapParserName")) {
			trapname = configMap.get("trapParserName");
		}
		// Removes every processor named trapname or trapname--n before the loop writes new ones,
		// so a shorter OID list leaves no stale numbered processors behind.
		configMap = deletemultiTrapOidProcessor(configMap, requestType);

		String trapoid = "";
		if (configMap.containsKey("multitrapoid")) {
			trapoid = configMap.get("multitrapoid");
		} else {
			trapoid = configMap.get("trapoid");
		}

		// Example: trapParserName "linkDown" with multitrapoid "oidA,oidB" writes "linkDown" with
		// oidA and "linkDown--1" with oidB. When the edit response shows the processor is missing,
		// it is added instead.
		List<String> trapoidList = Arrays.asList(trapoid.split(","));
		configMap.remove("multitrapoid");

		if ((trapoidList != null) && (trapoidList.size() > 0)) {
			for (int i = 0; i < trapoidList.size(); i++) {
				if (i == 0) {
					configMap.put("trapParserName", trapname);
				} else {
					configMap.put("trapParserName", trapname + "--" + i);
				}
				configMap.put("oid", trapoidList.get(i).toString());
				String result = client.editTrapProcessor(configMap);
				EUMLog.log(logConstant, logText
						+ "Editing Trap Processor : " + configMap.get("trapParserName") + " | Result : " + result.trim());
				if (result.contains("5344") || result.contains("Trap Parser does not exists")) {
					result = client.addTrapProcessor(configMap);
					EUMLog.log(logConstant,
							logText + "Trap Processor not exists. So adding it. " + "Result : " + result.trim());
				}
			}
		}
		// The message names the last processor written, for example linkDown--1.
		prop.put("result", "Trap processor edited successfully - " + configMap.get("trapParserName"));
		if (scheduleTrapConfig) {
			// A null map with a non-DEVICE fetch type takes the scheduling branch of
			// updateTrapConfig.
			TrapMonitorUtil.updateTrapConfig(null, "TRAP_MONITORS");
		}
		return prop;
	}

	/**
	 * An empty or absent trapParserName makes no calls. Otherwise every listed processor whose
	 * name equals it or starts with it followed by "--" is deleted by its parseId. The map is
	 * returned unchanged.
	 */
	public static Map<String, String> deletemultiTrapOidProcessor(Map<String, String> configMap, int requestType) {
		RestAPIClient client = new RestAPIClient(requestType, true);
		String trapname = "";
		if (configMap.containsKey("trapParserName")) {
			trapname = configMap.get("trapParserName");
		}
		if (!"".equals(trapname)) {
			JSONArray listTraps = client.listTrapProcessors();
			for (int i = 0; i < listTraps.length(); i++) {
				JSONObject trapProcessor = listTraps.getJSONObject(i);
				// the trap name itself or trap names starting with "<name>--"
				String trapProcessorNameinit = trapProcessor.getString("trapName");
				String trapProcessorName = trapProcessorNameinit;
				if (trapProcessorName.equals(trapname) || trapProcessorName.startsWith(trapname + "--")) {
					HashMap<String, String> deleteconfigMap = new HashMap<String, String>();
					deleteconfigMap.put("parserID", trapProcessor.get("parseId").toString());
					deleteconfigMap.put("trapParserName", trapProcessorNameinit);
					client.deleteTrapProcessor(deleteconfigMap);
				}
			}
		}
		return configMap;
	}

	/**
	 * Runs only when is_OPM_Version_126 is set and the module is up. A settings response without
	 * trapEnabled counts as an error. The MIB push and the settings push each have their own try,
	 * so a failure in one does not stop the other.
	 */
	public static void syncTrapSettings(Map<String, String> configMap, int requestType) {
		RestAPIClient client = new RestAPIClient(22);
		if (!NetworkObjectHolder.is_OPM_Version_126) {
			return;
		}
		if (!NetworkObjectHolder.getModuleStatus()) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Not syncing TRAP SETTINGS since OPM is down");
			return;
		}
		JSONObject settingsFromAPI = client.getTrapSettings();
		if (settingsFromAPI != null && settingsFromAPI.has("trapEnabled")) {
			if (configMap.containsKey("mibNames")) {
				try {
					String mibNames = configMap.get("mibNames");
					Map<String, String> mibObj = new HashMap<>();
					mibObj.put("mibNames", mibNames);
					String mibResponse = client.directQueryToOPM("/api/json/admin/updateTrapMibs", mibObj, "POST");
					EUMLog.log("TRAPDC",
							"[TrapMonitorUtil] : TRAPSETTINGSYNC MIB API Response " + "mibObj: " + mibObj + ", resp: "
									+ mibResponse);
				} catch (Exception e) {
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in syncTrapSettings.mibs");
					e.printStackTrace();
				}
			}

			if (configMap.containsKey("settings")) {
				try {
					String settingsFromConfigMap = configMap.get("settings");
					if (settingsFromConfigMap != null && !settingsFromConfigMap.isEmpty()) {
						JSONObject apiObj = new JSONObject();
						List<String> addDevices = new ArrayList<>();
						List<String> deleteDevices = new ArrayList<>();
						JSONObject settingsFromServer = new JSONObject(settingsFromConfigMap);

						if (settingsFromServer.has("trapEnabled")) {
							apiObj.put("trapEnabled", settingsFromServer.getString("trapEnabled"));
						}

						if (settingsFromServer.has("port")) {
							apiObj.put("port", settingsFromServer.getString("port"));
						}

						// Each device in the current API settings goes to deleteDevices if the
						// server's comma list names it, and to addDevices otherwise. Example: API
						// devices r1 and r2 with a server list "r2, " give delete [r2] and add
						// [r1]. Names only in the server list are ignored, and an empty server
						// list sends every API device to addDevices.
						if (settingsFromAPI.has("devices")) {
							List<String> devicesFromServer = null;
							if (settingsFromServer.has("devices")) {
								String devicesFromServerStr = settingsFromServer.getString("devices");
								if (devicesFromServerStr != null && !devicesFromServerStr.isEmpty()) {
									devicesFromServer = Arrays.stream(devicesFromServerStr.split(",")).map(String::trim)
											.filter(s -> !s.isEmpty()).collect(Collectors.toList());
								}
							}

							JSONArray devicesFromApi = settingsFromAPI.getJSONArray("devices");

							for (int i = 0; i < devicesFromApi.length(); i++) {
								JSONObject device = devicesFromApi.getJSONObject(i);
								String deviceName = device.getString("name");

								if (devicesFromServer != null && !devicesFromServer.isEmpty()
										&& devicesFromServer.contains(deviceName)) {
									deleteDevices.add(deviceName);
								} else {
									addDevices.add(deviceName);
								}
							}

							if (!addDevices.isEmpty()) {
								apiObj.put("addDevices", addDevices);
							}
							if (!deleteDevices.isEmpty()) {
								apiObj.put("deleteDevices", deleteDevices);
							}
						}
						// Skips the call when there is neither trapEnabled, port nor any device
						// change.
						if (!apiObj.isEmpty()) {
							String setResp = client.syncTrapSettings(apiObj);
							EUMLog.log("TRAPDC", "[TrapMonitorUtil] : TRAPSETTINGSYNC MIB API Response " + "apiObj: "
									+ apiObj + ", resp: " + setResp);
						}
					}
				} catch (Exception e) {
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in syncTrapSettings.settings");
					e.printStackTrace();
				}
			}
		} else {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Error in GET TRAP SETTINGS API Response : " + settingsFromAPI);
		}
	}

	/**
	 * Turns on global trap processing if it is off. It then enables, in one call, the devices
	 * listed in the settings with trapEnabled false plus any device from getDevicesList that the
	 * settings do not list. Example: settings r1 (on) and r2 (off), and device list r1, r2, r3,
	 * send [r2, r3]. Throwable is caught, so no failure leaves this method.
	 */
	public static void updateTrapSettings() {
		try {
			if (!NetworkObjectHolder.is_OPM_Version_126) {
				return;
			}
			if (!NetworkObjectHolder.getModuleStatus()) {
				EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Not syncing TRAP SETTINGS since OPM is down");
				return;
			}
			RestAPIClient client = new RestAPIClient(22);
			JSONObject trapSettings = client.getTrapSettings();
			if (trapSettings != null && trapSettings.has("trapEnabled")) {
				if (!trapSettings.optBoolean("trapEnabled")) {
					String resp = client.enableTrapProcessing();
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Enable TRAP PROCESSING API Response : " + resp);
				} else {
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : TRAP PROCESSING is already enabled");
				}
				ArrayList<String> toEnableDevices = new ArrayList<String>();
				JSONArray enabledDevices = trapSettings.getJSONArray("devices");
				HashSet<String> enableDevicesList = new HashSet<>();
				for (int i = 0; i < enabledDevices.length(); i++) {
					JSONObject device = enabledDevices.getJSONObject(i);
					String deviceName = device.getString("name");
					if (!device.optBoolean("trapEnabled", false)) {
						toEnableDevices.add(deviceName);
					}
					enableDevicesList.add(deviceName);
				}
				JSONArray devicesArray = client.getDevicesList();
				for (int i = 0; i < devicesArray.length(); i++) {
					JSONObject deviceJson = devicesArray.optJSONObject(i);
					String deviceName = deviceJson.optString("deviceName");
					if (!enableDevicesList.contains(deviceName)) {
						toEnableDevices.add(deviceName);
					}
				}
				if (toEnableDevices.size() > 0) {
					EUMLog.log("TRAPDC",
							"[TrapMonitorUtil] : Going to enable TRAP PROCESSING for : " + toEnableDevices);
					String resp = client.updateTrapSettings(toEnableDevices);
					EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Enable TRAP PROCESSING API Response : " + resp);
				} else {
					EUMLog.log("TRAPDC",
							"[TrapMonitorUtil] : TRAP PROCESSING is already enabled for all the devices");
				}
			} else {
				EUMLog.log("TRAPDC",
						"[TrapMonitorUtil] : Error in GET TRAP SETTINGS API Response : " + trapSettings);
			}
		} catch (Throwable e) {
			EUMLog.log("TRAPDC", "[TrapMonitorUtil] : Exception in updateTrapSettings");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the EVENTS_PER_HOUR key and its value only while trap monitoring is enabled, and
	 * empty otherwise.
	 */
	public static Optional<String[]> getTrapHourlyMaxEventsCount() {
		if (NetworkObjectHolder.isTrapMonitoringEnabled()) {
			return Optional.of(new String[] { "EVENTS_PER_HOUR",
					String.valueOf(NetworkObjectHolder.getTrapOPMEventPerHour()) });
		}
		return Optional.empty();

	}

	/**
	 * For unsolicited traps, the passed list is ignored and files are taken from the unsolicited
	 * folder filtered on "unsolicitated_". Otherwise a non-empty passed list is used as it is; an
	 * empty one is refilled from the trap folder filtered on the collectionTime text, and the
	 * alert flag picks ALERT_TRAP or LOG_TRAP. Returns false when no files are found. Reassigning
	 * fileNames does not change the caller's list.
	 */
	public static boolean prepareForZipping(boolean isUnsolicitated, boolean isAlertDC, long collectionTime,
			ArrayList<String> fileNames) {
		
		if (isUnsolicitated) {
			fileNames = NetUtils.filterFile(NetworkConstants.UNSOLICITATED_TRAP_REPORT_FOLDER_FILE_PATH,
					"unsolicitated_", true);
			if (!fileNames.isEmpty())
				return FileUploaderConfig.UNSOLICITATED_TRAP.makeZipFile(fileNames, null, collectionTime,
						collectionTime, "TRAPDC", "[TrapDataCollector]");
		} else {
			if(fileNames.isEmpty()){
			fileNames = NetUtils.filterFile(NetworkConstants.TRAP_REPORT_FOLDER_FILE_PATH, collectionTime + "", true);
			}
			if (!fileNames.isEmpty()) {
				if (isAlertDC)
					return FileUploaderConfig.ALERT_TRAP.makeZipFile(fileNames, null, collectionTime, collectionTime,
							"TRAPDC", "[TrapDataCollector]");
				else
					return FileUploaderConfig.LOG_TRAP.makeZipFile(fileNames, null, collectionTime, collectionTime,
							"TRAPDC", "[TrapDataCollector]");
			}
		}
		return false;
	}
}
