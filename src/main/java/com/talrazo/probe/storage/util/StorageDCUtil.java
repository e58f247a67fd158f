/*
 * Builds the SQL that reads recent polled data. Each query keeps the newest stats row per poll id
 * and instance, within a time window and stats table chosen by DCUtil. Also hands out the DC
 * config JSON, falling back to StorageConstants.BACKUP_CONFIG_JSON when none is cached.
 */
package com.talrazo.probe.storage.util;

import com.talrazo.probe.network.datacollection.data.DCUtil;

import org.json.JSONObject;

public class StorageDCUtil {
	private static JSONObject configJson = null;

	/**
	 * DISTINCT ON is PostgreSQL syntax. Combined with the ORDER BY ending in ttime desc, it keeps
	 * the latest row per pollid and instance. Both DCUtil calls get 15, so the table choice and
	 * the time cutoff use the same value.
	 */
	public static String getAvailabilityQuery() {
        String statsDataTableName = DCUtil.getStatsDataTableExpr(15L);

        StringBuilder query = new StringBuilder();
        query.append("select distinct on (pollid, instance) instance, val, ttime, agent from polleddata inner join ");
        query.append(statsDataTableName)
                .append(" statsdata on ")
                .append("statsdata.pollid=polleddata.id");
        query.append(" where name='stat' and ")
                .append("statsdata.ttime > ")
                .append(DCUtil.getPreviousMillis(15, System.currentTimeMillis()));
        query.append(" order by pollid, instance, ttime desc");
        StorageLogger.dcLog("getAvailabilityQuery: "+query);
        return query.toString();
    }

	/**
	 * Uses the same latest-row pattern with 35 for both the table and the cutoff, limited to
	 * StorageRESTAPI polls.
	 */
	public static String getStatsDataQuery() {
		StringBuilder query = new StringBuilder();
		query.append(
				"select distinct On (id,instance) polledData.id, polledData.parentobj as devicename, polledData.policyname, polledData.name, ");
		query.append(" statsData.instance, statsData.val, polleddata.ismultiplepolleddata from polleddata polledData")
				.append(" inner join ").append(DCUtil.getStatsDataTableExpr(35L))
				.append(" statsdata on polledData.id = statsData.pollid")
				.append(" where protocol in ('StorageRESTAPI')")
				.append(" and statsdata.ttime > ")
	            .append(DCUtil.getPreviousMillis(35, System.currentTimeMillis()))
				.append(" order by id,instance, ttime desc");
		StorageLogger.dcLog("getStatsDataQuery: "+query);
		return query.toString();
	}	

	/**
	 * Lazily takes the backup config. If that is null, configJson stays null and the check repeats
	 * on every call.
	 */
	public static JSONObject getConfigJson() {
		if (configJson == null) {
			configJson = StorageConstants.BACKUP_CONFIG_JSON;
		}
		return configJson;
	}
}
