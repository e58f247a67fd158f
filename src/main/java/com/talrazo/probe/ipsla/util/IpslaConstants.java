/*
 * Supplies the fixed values that the IPSLA data-collection code shares: the log prefix, file
 * locations under the eum.home system property, server paths, monitor type names and labels. The
 * main piece is a built-in default configuration, parsed from a JSON literal once when the class
 * is initialised and kept in BACKUP_CONFIG_JSON. IpslaDCUtil reads and writes the config file at
 * DC_CONFIG_FILEPATH and falls back to that default when the pushed or stored JSON cannot be
 * parsed. It also zips report files found under IPSLA_REPORT_FOLDER_FILE_PATH.
 */
package com.talrazo.probe.ipsla.util;

import com.manageengine.eum.util.EUMLog;

import java.io.File;

import org.json.JSONObject;

public class IpslaConstants {

	/**
	 * Prefix at the start of the log messages in this class and in IpslaDCUtil, so IPSLA lines
	 * share one marker in the NETWORK log.
	 */
	public static final String IPSLA_LOG_TEXT            = "[IPSLA DC Util]";
	/**
	 * Resolved once at class initialisation, so changing eum.home later has no effect. On a
	 * Unix-like system with eum.home set to /opt/eum, the path is
	 * /opt/eum/conf/ipsla/ipsla-dc-config.json. If the property is unset, System.getProperty
	 * returns null and string concatenation puts the text null at the front of the path.
	 */
	public static final String DC_CONFIG_FILEPATH        = System.getProperty("eum.home") + File.separator +"conf"+File.separator+"ipsla"+File.separator+"ipsla-dc-config.json";
	/**
	 * Filled by calling getDefaultConfigJson while the class initialises, so it is null if the
	 * literal fails to parse. IpslaDCUtil hands out this same instance rather than a copy, so
	 * changes a caller makes to the object it gets back also show up here.
	 */
	public static final JSONObject BACKUP_CONFIG_JSON    = getDefaultConfigJson();
	
	public static final int DC_ALL = 0;
	
	public static final String IPSLADR_URL = "/network/IpslaDataReceiver";
	/**
	 * Same path as the api value of both MONITOR_METRICS entries in the default config. The JSON
	 * literal spells the path out instead of using this field, so editing one does not change the
	 * other.
	 */
	public static final String API_IPSLA_LIST_DEVICES = "/api/json/admin/getIpslaMonitors";
	
	/**
	 * Read once at class initialisation from eum.home. IpslaDCUtil.makeZipFile lists the files in
	 * this folder whose names match a collection time.
	 */
	public static final String IPSLA_REPORT_FOLDER_FILE_PATH = System.getProperty("eum.home") + File.separator
			+ "ipsla_report";
	
	/**
	 * The constant names are lower case and spelled like the monitorType params in the default
	 * config, voip and wan, so name() yields those exact strings.
	 */
	public enum IpslaMonTypes {
		voip, wan
	}

	/**
	 * Same text that starts the values const_IPSLA and const_5 in voip_dc_json_format, unlike the
	 * empty or plain-name values beside them.
	 */
	public static final String CONST_STRING = "const_";
	
	/**
	 * Label that IpslaDCUtil.makeZipFile passes to FileUploaderConfig.IPSLA.makeZipFile.
	 */
	public static final String IPSLA_DC = "IPSLADC";
	
	public static final String IPSLA_UPLOAD = "IPSLA_UPLOAD";

	/**
	 * Builds a new JSONObject from the literal below on every call and returns it, or logs and
	 * returns null when parsing throws. The parsed object has four top-level keys. VOIP and WANRTT
	 * are arrays of collection entries, each naming a data_type and a dc_method: QUERY entries
	 * carry a select_query, and API entries carry api, params, method and an attributes map.
	 * voip_dc_json_format and wan_dc_json_format list output field names, most mapped to empty
	 * strings.
	 */
	public static JSONObject getDefaultConfigJson() {
		JSONObject retJson = null;
		// The SQL uses single quotes for its INTERVAL literals, so it sits inside JSON strings
		// without escaping. Any double quote added to a query would need escaping for JSON and
		// again for Java, written as \\\" in this source.
		try {
			// Every query keeps only rows collected in the last 7 minutes. In JITTER_ERROR, the
			// CASE expressions cap each percentage at 100. In JITTER_ERROR and RTT_STATS, 1.0*
			// makes the division non-integer, and in RTT_STATS ROUND keeps two decimals. For
			// example, 48 completions, 3 over threshold and 50 attempts give SUCCESS 100*45/50 =
			// 90.00. CONNECTION_ERROR is the share of attempts not counted as a completion, busy,
			// sequence error, drop, late packet or verify error. With 50 attempts, 45 completions,
			// 2 drops and 1 late packet, 2 attempts remain, so the value is 4.00.
			String defaultConfigJsonString = "{\n" + 
					"    \"VOIP\":[\n" + 
					"        {\n" + 
					"            \"data_type\": \"JITTER_SD_DS\",\n" + 
					"            \"dc_method\":\"QUERY\",\n" + 
					"            \"select_query\": \"SELECT voipjitterds.probe_id AS probe_id, voipjittersd.collectiontime AS collection_time, voipjittersd.avg_jitter AS jitter_sd, voipjittersd.avg_owlatency AS latency_sd, voipjittersd.packetloss_perc AS packetloss_sd, voipjittersd.avg_positive_jitter AS positive_jitter_sd, voipjittersd.avg_negative_jitter AS negative_jitter_sd, voipjittersd.min_owlatency AS minimum_latency_sd, voipjittersd.max_owlatency AS maximum_latency_sd, voipjittersd.packetloss AS packetloss_count_sd, voipjitterds.avg_jitter AS jitter_ds, voipjitterds.avg_owlatency AS latency_ds, voipjitterds.packetloss_perc AS packetloss_ds, voipjitterds.avg_positive_jitter AS positive_jitter_ds, voipjitterds.avg_negative_jitter AS negative_jitter_ds, voipjitterds.min_owlatency AS minimum_latency_ds, voipjitterds.max_owlatency AS maximum_latency_ds, voipjitterds.packetloss AS packetloss_count_ds FROM voipjitterds inner join voipjittersd on voipjittersd.probe_id=voipjitterds.probe_id and voipjitterds.collectiontime=voipjittersd.collectiontime where (voipjittersd.COLLECTIONTIME >= NOW() - INTERVAL '7 minutes') order by voipjittersd.collectiontime desc\"\n" + 
					"        },\n" + 
					"        {\n" + 
					"            \"data_type\" : \"JITTER_ERROR\",\n" + 
					"            \"table_name_syntax\" : \"voipjittererrors\",\n" + 
					"            \"dc_method\":\"QUERY\",\n" + 
					"            \"select_query\" : \"SELECT voipjittererrors.probe_id AS probe_id, packet_late_arrival AS packet_late_arrival, packet_mia AS packet_mia, packet_out_of_sequence AS packet_oos, (CASE WHEN 100*(1.0*SYSTEM_BUSY/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*SYSTEM_BUSY/TOTALATTEMPTS)*100 END) AS system_busy, (CASE WHEN 100*(1.0*INTERNAL_ERRORS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*INTERNAL_ERRORS/TOTALATTEMPTS)*100 END) AS internal_errors, (CASE WHEN 100*(1.0*TOTALCOMPLETIONS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*TOTALCOMPLETIONS/TOTALATTEMPTS)*100 END) AS success, (CASE WHEN 100*(1.0*TOTALERRORS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*TOTALERRORS/TOTALATTEMPTS)*100 END) AS failed FROM totalstatistics JOIN voipjittererrors on (voipjittererrors.probe_id = totalstatistics.probe_id and voipjittererrors.collectiontime = totalstatistics.collectiontime )  where (voipjittererrors.COLLECTIONTIME >= NOW() - INTERVAL '7 minutes') order by voipjittererrors.collectiontime desc;\",\n" + 
					"            \"api\":\"\",\n" + 
					"            \"params\":\"\"\n" + 
					"        },\n" + 
					"        {\n" + 
					"            \"data_type\" : \"MONITOR_METRICS\",\n" + 
					"            \"table_name_syntax\" : \"\",\n" + 
					"            \"dc_method\":\"API\",\n" + 
					"            \"select_query\" : \"\",\n" + 
					"            \"api\":\"/api/json/admin/getIpslaMonitors\",\n" + 
					"            \"params\":{\n" + 
					"                \"monitorType\":\"voip\"\n" + 
					"            },\n" + 
					"            \"method\": \"GET\",\n" + 
					"            \"attributes\": {\n" + 
					"                \"availability\":\"availability\",\n" + 
					"                \"probeId\": \"probeId\",\n" + 
					"                \"source_ios_version\": \"sourceIosVersion\",\n" + 
					"                \"target_device_name\": \"targetDeviceName\",\n" + 
					"                \"mean_opinion_score\": \"avg_mos\",\n" + 
					"                \"round_trip_time\": \"avg_rtt\"\n" + 
					"            }\n" + 
					"        }\n" + 
					"    ],\n" + 
					"    \"voip_dc_json_format\": {\n" + 
					"        \"availability\":\"\",\n" + 
					"        \"device_protocol\": \"const_IPSLA\",\n" + 
					"        \"lastpolltime\":\"\",\n" + 
					"        \"poll_interval\": \"const_5\",\n" + 
					"        \"probeId\": \"\",\n" + 
					"        \"device_name\": \"targetDeviceName\",\n" + 
					"        \"mean_opinion_score\": \"avgMOS\",\n" + 
					"        \"round_trip_time\": \"avgRTT\",\n" + 
					"        \"jitter_sd\": \"\",\n" + 
					"        \"jitter_ds\": \"\",\n" + 
					"        \"latency_sd\": \"\",\n" + 
					"        \"latency_ds\": \"\",\n" + 
					"        \"packetloss_sd\": \"\",\n" + 
					"        \"packetloss_ds\": \"\",\n" + 
					"        \"status\": \"statusNum\",\n" + 
					"        \"positive_jitter_sd\": \"\",\n" + 
					"        \"negative_jitter_sd\": \"\",\n" + 
					"        \"minimum_latency_sd\": \"\",\n" + 
					"        \"maximum_latency_sd\": \"\",\n" + 
					"        \"packetloss_count_sd\": \"\",\n" + 
					"        \"positive_jitter_ds\": \"\",\n" + 
					"        \"negative_jitter_ds\": \"\",\n" + 
					"        \"minimum_latency_ds\": \"\",\n" + 
					"        \"maximum_latency_ds\": \"\",\n" + 
					"        \"packetloss_count_ds\": \"\",\n" + 
					"        \"packet_late_arrival\": \"\",\n" + 
					"        \"packet_mia\": \"\",\n" + 
					"        \"packet_oos\": \"\",\n" + 
					"        \"success\" :\"\",\n" + 
					"        \"failed\": \"\",\n" + 
					"        \"internal_errors\": \"\",\n" + 
					"        \"system_busy\": \"\"\n" + 
					"    },\n" + 
					"    \"WANRTT\":[\n" + 
					"        {\n" + 
					"            \"data_type\": \"RTT_STATS\",\n" + 
					"            \"dc_method\":\"QUERY\",\n" + 
					"            \"select_query\": \"select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,MIN(TotalStatistics.COLLECTIONTIME) as COLLECTIONTIME, MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID, ProbeGroup.PROBE_ID, MIN(MINLATENCY) as MINLATENCY,AVG(AVERAGE) as AVERAGE,MAX(MAXLATENCY) as MAXLATENCY,MIN(RISING_RTT) as RISING_RTT,MIN(FALLING_RTT) as FALLING_RTT,SUM(TOTALCOMPLETIONS) as TOTALCOMPLETIONS,SUM(TOTALATTEMPTS) as TOTALATTEMPTS,SUM(TOTALOVERTHRESHOLD) as TOTALOVERTHRESHOLD,SUM(TOTALERRORS) as TOTALERRORS, SUM(VERIFYERRORS) as VERIFYERRORS,SUM(TOTALBUSIES) as TOTALBUSIES,SUM(TOTALSEQERRORS) as TOTALSEQERRORS,SUM(TOTALDROPS) as TOTALDROPS,SUM(TOTALPACKETSLATE) as TOTALPACKETSLATE, ROUND(100*(1.0*SUM(TotalStatistics.TOTALCOMPLETIONS - TotalStatistics.TOTALOVERTHRESHOLD))/SUM(TotalStatistics.TOTALATTEMPTS),2) as SUCCESS, ROUND(100*(1.0*SUM(TotalStatistics.TOTALERRORS))/SUM(TotalStatistics.TOTALATTEMPTS),2) AS FAILED, ROUND(100*(1.0*SUM(TotalStatistics.TOTALOVERTHRESHOLD))/SUM(TotalStatistics.TOTALATTEMPTS),2) AS SLA_VIOLATION, ROUND(100*(1.0*SUM(TOTALCOMPLETIONS))/SUM(TOTALATTEMPTS),2) as AVAILABLE, ROUND(100*(1.0*SUM(VERIFYERRORS))/SUM(TOTALATTEMPTS),2) as DATA_CORRUPTED, ROUND(100*(1.0*SUM(TOTALPACKETSLATE))/SUM(TOTALATTEMPTS),2) as TIMEOUT, ROUND(100*(1.0*SUM(TOTALDROPS))/SUM(TOTALATTEMPTS),2) as PACK_DROP, ROUND(100*(1.0*SUM(TOTALSEQERRORS))/SUM(TOTALATTEMPTS),2) as SEQUENCE_ERROR, ROUND(100*(1.0*SUM(TOTALBUSIES))/SUM(TOTALATTEMPTS),2) as SYSTEM_BUSY, ROUND(100*(1.0*(SUM(TOTALATTEMPTS) - ( SUM(TOTALCOMPLETIONS) + SUM(TOTALBUSIES) + SUM(TOTALSEQERRORS) + SUM(TOTALDROPS) + SUM(TOTALPACKETSLATE) + SUM(VERIFYERRORS) )))/SUM(TOTALATTEMPTS),2) as CONNECTION_ERROR from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join RoundTripTime on RoundTripTime.PROBE_ID=ProbeGroup.PROBE_ID join TotalStatistics on TotalStatistics.COLLECTIONTIME=RoundTripTime.COLLECTIONTIME and TotalStatistics.PROBE_ID=RoundTripTime.PROBE_ID left join ThresholdValues on ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID join Errors on Errors.PROBE_ID=ProbeGroup.PROBE_ID where TotalStatistics.COLLECTIONTIME >= NOW() - INTERVAL '7 minutes' group by ProbeGroup.PROBE_ID;\"\n" + 
					"        },\n" + 
					"        {\n" + 
					"            \"data_type\" : \"MONITOR_METRICS\",\n" + 
					"            \"table_name_syntax\" : \"\",\n" + 
					"            \"dc_method\":\"API\",\n" + 
					"            \"select_query\" : \"\",\n" + 
					"            \"api\":\"/api/json/admin/getIpslaMonitors\",\n" + 
					"            \"params\":{\n" + 
					"                \"monitorType\":\"wan\"\n" + 
					"            },\n" + 
					"            \"method\": \"GET\",\n" + 
					"            \"attributes\": {\n" + 
					"                \"availability\":\"availability\",\n" + 
					"                \"probeId\": \"probeId\",\n" + 
					"                \"source_ios_version\": \"sourceIosVersion\",\n" + 
					"                \"target_device_name\": \"targetDeviceName\",\n" + 
					"                \"mean_opinion_score\": \"avg_mos\",\n" + 
					"                \"round_trip_time\": \"avg_rtt\"\n" + 
					"            }\n" + 
					"        }\n" + 
					"    ],\n" + 
					"    \"wan_dc_json_format\": {\n" + 
					"        \"collectorname\":\"\",\n" + 
					"        \"collectiontime\": \"\",\n" + 
					"        \"probegroup_id\": \"\",\n" + 
					"        \"probe_id\": \"\",\n" + 
					"        \"minlatency\": \"\",\n" + 
					"        \"average\": \"\",\n" + 
					"        \"maxlatency\": \"\",\n" + 
					"        \"rising_rtt\": \"\",\n" + 
					"        \"falling_rtt\": \"\",\n" + 
					"        \"totalcompletions\": \"\",\n" + 
					"        \"totalattempts\": \"\",\n" + 
					"        \"totaloverthreshold\": \"\",\n" + 
					"        \"totalerrors\": \"\",\n" + 
					"        \"verifyerrors\": \"\",\n" + 
					"        \"totalbusies\": \"\",\n" + 
					"        \"totalseqerrors\": \"\",\n" + 
					"        \"totaldrops\": \"\",\n" + 
					"        \"totalpacketslate\": \"\",\n" + 
					"        \"success\": \"\",\n" + 
					"        \"failed\": \"\",\n" + 
					"        \"sla_violation\": \"\",\n" + 
					"        \"available\": \"\",\n" + 
					"        \"data_corrupted\": \"\",\n" + 
					"        \"timeout\": \"\",\n" + 
					"        \"pack_drop\": \"\",\n" + 
					"        \"sequence_error\": \"\",\n" + 
					"        \"system_busy\": \"\",\n" + 
					"        \"connection_error\": \"\"\n" + 
					"    }\n" + 
					"}";
			// A further worked case for RTT_STATS: one probe with 50 attempts, 48 completions and
			// 3 over threshold gives AVAILABLE 100*48/50 = 96.00 and SLA_VIOLATION 100*3/50 =
			// 6.00. AVAILABLE minus SLA_VIOLATION then equals the SUCCESS figure, 90.00. The
			// org.json parser rejects a key repeated within one object, so a duplicated key in the
			// literal makes this call return null.
			retJson = new JSONObject(defaultConfigJsonString);
		} catch (Exception ex) {
			// Only a fixed message is logged, without the exception text. retJson stays null, so
			// BACKUP_CONFIG_JSON becomes null.
			EUMLog.log("NETWORK", IpslaConstants.IPSLA_LOG_TEXT +  " Exception while getting backup JSON");
		}
		return retJson;
	}

}
