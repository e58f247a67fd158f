/*
 * Holds the VoIP module's fixed names, API paths and file locations, and builds the built-in
 * default collection config that is used when no other config can be loaded. The default config is
 * parsed once at class load into BACKUP_CONFIG_JSON.
 */
package com.talrazo.probe.voip.util;

import com.manageengine.eum.util.EUMLog;

import java.io.File;

import org.json.JSONObject;

public class VoipConstants {

	public static final String VOIP_LOG_TEXT = "[VoIP DC Util]";
	
	/**
	 * Resolved once at class load from the eum.home system property; the file sits under conf/voip
	 * in that home and holds the collection config that VoipDCUtil reads and writes.
	 */
	public static final String DC_CONFIG_FILEPATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "voip" + File.separator + "dc-config.json";
	
	/**
	 * Built by getDefaultConfigJson during static initialization; it is null if parsing the
	 * default string fails.
	 */
	public static final JSONObject BACKUP_CONFIG_JSON = getDefaultConfigJson();
	
	public static final int DC_ALL = 0;
	
	public static final String VDR_URL = "/network/VoipDataReceiver";

	/**
	 * Device-list endpoint used by VoipDataSender; the default config's API entry names the same
	 * path.
	 */
	public static final String API_VOIP_LIST_DEVICES = "/api/json/admin/getIpslaMonitors";
	
	public static final String VOIP_REPORT_FOLDER_FILE_PATH = System.getProperty("eum.home") + File.separator + "voip_report";
	
	/**
	 * The same prefix appears on values in the default config's dc_json_format, such as
	 * const_IPSLA and const_5.
	 */
	public static final String CONST_STRING = "const_";
	
	public static final String VOIP_DC = "VOIPDC";
	
	public static final String VOIP_UPLOAD = "VOIP_UPLOAD";
	
	/**
	 * Parses the embedded default config and returns it, or logs and returns null if parsing
	 * fails; each call returns a new object.
	 */
	public static JSONObject getDefaultConfigJson() {
		JSONObject retJson = null;
		try {
			// The config has a VOIP array of three collection entries and a dc_json_format map of
			// output fields. The two QUERY entries carry SQL that reads only rows collected in the
			// last seven minutes, newest first. The first joins the source-to-destination and
			// destination-to-source jitter tables on probe and collection time. The second turns
			// error counts into percentages capped at 100, where 1.0* forces decimal division, so
			// 3 busy out of 60 attempts gives 5. The API entry calls the device-list endpoint and
			// maps response attributes to output names.
			String defaultConfigJsonString = "{\"VOIP\":[{\"data_type\":\"JITTER_SD_DS\",\"dc_method\":\"QUERY\",\"select_query\":\"SELECT voipjitterds.probe_id AS probe_id, voipjittersd.collectiontime AS collection_time, voipjittersd.avg_jitter AS jitter_sd, voipjittersd.avg_owlatency AS latency_sd, voipjittersd.packetloss_perc AS packetloss_sd, voipjittersd.avg_positive_jitter AS positive_jitter_sd, voipjittersd.avg_negative_jitter AS negative_jitter_sd, voipjittersd.min_owlatency AS minimum_latency_sd, voipjittersd.max_owlatency AS maximum_latency_sd, voipjittersd.packetloss AS packetloss_count_sd, voipjitterds.avg_jitter AS jitter_ds, voipjitterds.avg_owlatency AS latency_ds, voipjitterds.packetloss_perc AS packetloss_ds, voipjitterds.avg_positive_jitter AS positive_jitter_ds, voipjitterds.avg_negative_jitter AS negative_jitter_ds, voipjitterds.min_owlatency AS minimum_latency_ds, voipjitterds.max_owlatency AS maximum_latency_ds, voipjitterds.packetloss AS packetloss_count_ds FROM voipjitterds inner join voipjittersd on voipjittersd.probe_id=voipjitterds.probe_id and voipjitterds.collectiontime=voipjittersd.collectiontime where (voipjittersd.COLLECTIONTIME >= NOW() - INTERVAL '7 minutes') order by voipjittersd.collectiontime desc\"},{\"data_type\":\"JITTER_ERROR\",\"table_name_syntax\":\"voipjittererrors\",\"dc_method\":\"QUERY\",\"select_query\":\"SELECT voipjittererrors.probe_id AS probe_id, packet_late_arrival AS packet_late_arrival, packet_mia AS packet_mia, packet_out_of_sequence AS packet_oos, (CASE WHEN 100*(1.0*SYSTEM_BUSY/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*SYSTEM_BUSY/TOTALATTEMPTS)*100 END) AS system_busy, (CASE WHEN 100*(1.0*INTERNAL_ERRORS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*INTERNAL_ERRORS/TOTALATTEMPTS)*100 END) AS internal_errors, (CASE WHEN 100*(1.0*TOTALCOMPLETIONS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*TOTALCOMPLETIONS/TOTALATTEMPTS)*100 END) AS success, (CASE WHEN 100*(1.0*TOTALERRORS/TOTALATTEMPTS)>100 THEN 100 ELSE (1.0*TOTALERRORS/TOTALATTEMPTS)*100 END) AS failed FROM totalstatistics JOIN voipjittererrors on (voipjittererrors.probe_id = totalstatistics.probe_id and voipjittererrors.collectiontime = totalstatistics.collectiontime )  where (voipjittererrors.COLLECTIONTIME >= NOW() - INTERVAL '7 minutes') order by voipjittererrors.collectiontime desc;\",\"api\":\"\",\"params\":\"\"},{\"data_type\":\"MONITOR_METRICS\",\"table_name_syntax\":\"\",\"dc_method\":\"API\",\"select_query\":\"\",\"api\":\"/api/json/admin/getIpslaMonitors\",\"params\":{\"monitorType\":\"voip\"},\"method\":\"GET\",\"attributes\":{\"availability\":\"availability\",\"probeId\":\"probeId\",\"source_ios_version\":\"sourceIosVersion\",\"target_device_name\":\"targetDeviceName\",\"mean_opinion_score\":\"avg_mos\",\"round_trip_time\":\"avg_rtt\"}}],\"dc_json_format\":{\"availability\":\"\",\"device_protocol\":\"const_IPSLA\",\"lastpolltime\":\"\",\"poll_interval\":\"const_5\",\"probeId\":\"\",\"device_name\":\"targetDeviceName\",\"mean_opinion_score\":\"avgMOS\",\"round_trip_time\":\"avgRTT\",\"jitter_sd\":\"\",\"jitter_ds\":\"\",\"latency_sd\":\"\",\"latency_ds\":\"\",\"packetloss_sd\":\"\",\"packetloss_ds\":\"\",\"status\":\"statusNum\",\"positive_jitter_sd\":\"\",\"negative_jitter_sd\":\"\",\"minimum_latency_sd\":\"\",\"maximum_latency_sd\":\"\",\"packetloss_count_sd\":\"\",\"positive_jitter_ds\":\"\",\"negative_jitter_ds\":\"\",\"minimum_latency_ds\":\"\",\"maximum_latency_ds\":\"\",\"packetloss_count_ds\":\"\",\"packet_late_arrival\":\"\",\"packet_mia\":\"\",\"packet_oos\":\"\",\"success\":\"\",\"failed\":\"\",\"internal_errors\":\"\",\"system_busy\":\"\"}}";
			retJson = new JSONObject(defaultConfigJsonString);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", VOIP_LOG_TEXT + " Exception while getting backup JSON");
		}
		return retJson;
	}
}
