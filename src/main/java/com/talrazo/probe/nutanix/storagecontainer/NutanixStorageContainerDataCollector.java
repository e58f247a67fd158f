/*
 * Collects one Nutanix storage container's configuration, usage and performance figures over HTTP
 * and returns them as an XML string inside a result map. discover and startDatacollection share
 * one path; discover only sets the discovery flag first, and that flag is copied into the bean.
 * startDatacollection decodes the credentials from the config table. It then picks either the v2.0
 * endpoint or, for a Prism Central credential, the v4.0 config and stats endpoints, and fills a
 * NutanixStorageContainerDCBean through the fetch methods. Each fetch method hands off to a FromV4
 * variant in central mode, because the two APIs use different JSON layouts and key names. The bean
 * then goes to NutanixStorageContainerDataFormatter, and its XML goes into the map; connection and
 * status failures still produce XML, with availability 0.
 */
package com.talrazo.probe.nutanix.storagecontainer;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.nutanix.util.NutanixUtil;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in two instance fields, so a reused instance carries the discovery flag into every
 * later call.
 */
public class NutanixStorageContainerDataCollector implements DiscoveryInterface {

	/**
	 * Only discover sets this, and nothing clears it. After one discover call, every later
	 * startDatacollection on the same instance also marks its bean as discovery. Boolean.FALSE is
	 * auto-unboxed to false.
	 */
	private boolean isDiscovery = Boolean.FALSE;

	/**
	 * Copied into the bean on a successful fetch. This class assigns it only here, so successful
	 * collections report 1.
	 */
	private int availability = 1;

	/**
	 * Discovery entry point: raises the flag, then runs the same collection as startDatacollection
	 * and returns its map unchanged.
	 */
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Returns a map with OperationStatus SUCCESS and xmlResponse whenever the bean could be
	 * formatted, even when the Nutanix calls failed; those failures appear in the XML as
	 * availability 0 and error code 10002. Only errors outside the HTTP stage give the STATUS
	 * FAILED map instead, such as a missing config key, bad Base64 or JSON, a non-numeric ct or a
	 * formatter exception.
	 */
	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap();

		// Start of the response-time measurement. Elapsed time is taken only after both fetch
		// steps, so it covers both HTTP calls and the JSON parsing.
		long collectiontime = System.currentTimeMillis();
		try {
			// Each toString call here throws NullPointerException when its key is absent, and the
			// outermost catch turns that into the FAILED map. The mt value is only cast, so it may
			// be null.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			String mtype = (String) config.get("mt");
			// The credentials entry is Base64 text of a JSON array, and only its first element is
			// used. An empty array makes getJSONObject(0) throw, which ends in the FAILED map.
			JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
			JSONObject credential = credentials.getJSONObject(0);
			String hostname = credential.get("hostname").toString();
			String port = credential.get("port").toString();
			String username1 = credential.get("username").toString();
			String password1 = credential.get("password").toString();
			// The container uuid is appended to both request paths, so a missing Uuid fails before
			// any request is made.
			String uuid = config.get("Uuid").toString();
			// Central mode is chosen only when credential_type is present and equals
			// NUTANIX_PRISM_CENTRAL exactly; a missing key means the v2.0 path.
			boolean isCentralCredential=credential.has("credential_type")?credential.get("credential_type").toString().equals("NUTANIX_PRISM_CENTRAL"):false;
			String clusterUuid="";
			if(credential != null && credential.has("cluster_uuid")){
				clusterUuid = credential.get("cluster_uuid").toString();
			}
			NutanixStorageContainerDCBean dc = new NutanixStorageContainerDCBean();
			dc.setMid(mid);
			dc.setLocid(locid);
			// ct must parse as a long; otherwise NumberFormatException reaches the outermost
			// catch.
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			// The flag is copied only when true, so otherwise the bean keeps its own default.
			if (isDiscovery) {
				dc.setDiscovery(isDiscovery);
			}

			// Any exception escaping this block, including connection errors from NutanixUtil, is
			// handled like a non-200 response, so the caller still gets XML.
			try {
				String api="/api/nutanix/v2.0/storage_containers";
				// Both stay null on the v2.0 path. The status check below relies on a null
				// perfResponse to mean that no stats call was made.
				String perfApi=null;
				Response<JSONObject> perfResponse=null;
				if(isCentralCredential){
					api="/api/clustermgmt/v4.0/config/storage-containers";
					// The stats window runs from one minute ago to now, with both bounds as
					// strings built by NutanixUtil.
					String queryParams="$startTime="+NutanixUtil.getOneMintueAgoTimeInString()+"&$endTime="+NutanixUtil.getCurrentTimeInString();
					perfApi="/api/clustermgmt/v4.0/stats/storage-containers/"+uuid+"?"+queryParams;
					// The stats call runs before the config call, so an exception here skips the
					// config request entirely.
					perfResponse=NutanixUtil.getApiResponseAsJsonObject(hostname, port, username1, password1, perfApi);
				}
				// Both paths append a slash and the uuid to the chosen collection path; on v2.0
				// the path ends in storage_containers followed by the uuid.
				Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostname, port, username1, password1, api+"/"+uuid);
				// Success needs the config call at 200 and, in central mode, the stats call at 200
				// as well. On v2.0 perfResponse is null, so only the config status counts.
				if (response.getStatusCode() == 200 && (perfResponse == null || perfResponse.getStatusCode() == 200)) {
					JSONObject json = response.getBody();
					// Config and metrics parse in separate try blocks. A JSON error in one still
					// lets the other run, and availability and response time are still set.
					try {
						fetchStorageContainerConfigData(json, dc,isCentralCredential);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// In central mode the metrics come from the stats response body. On v2.0
						// the config body is reused, since the v2.0 metrics parser reads
						// usage_stats and stats from that same body.
						if(isCentralCredential)
							json=perfResponse.getBody();
						fetchStorageContainerMetrics(json, dc,isCentralCredential);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Script availability 0 and script response time -1 mark success here; the
					// failure branches below set 1 and 0 instead.
					dc.setAvailability(availability);
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1);
					// Elapsed milliseconds since collectiontime, measured after both parse steps
					// have finished.
					dc.setResponseTime((System.currentTimeMillis() - collectiontime));
				} else {
					try {
						// When the config call succeeded but the stats call did not, the stats
						// response is logged instead, so the log shows the request that failed.
						if(response.getStatusCode() == 200 && perfResponse != null && perfResponse.getStatusCode() != 200)
							response=perfResponse;
						// Log building has its own catch, so an exception while reading the
						// response cannot skip the failure fields set below.
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("Nutanix Storage Container status code not 200:").append(mid).append("\n");
						stringBuilder.append("Response Status:").append(response.getStatusCode()).append("\n");
						stringBuilder.append("Response Body:").append(response.getBody()).append("\n");
						stringBuilder.append("Response error body:").append(response.getErrorBody()).append("\n");
						stringBuilder.append("Response error Message:").append(response.getResponseMessage());
						EUMLog.log("DEBUG",stringBuilder.toString());
					}catch (Exception e){
						EUMLog.log("DEBUG","Exception printing logs for Storage Container statusCode!200");
						e.printStackTrace();
					}
					EUMLog.log("DEBUG","NutanixStorageContainerDataCollector isConnectionFailure=true");
					// Failure state: error code 10002, availability 0, script availability 1 with
					// the localized host-issue message, and zero response times. The catch below
					// sets the same values.
					dc.setError_code(10002);
					dc.setAvailability(0);
					dc.setScript_availability(1);
					dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					dc.setScript_responsetime(0);
					dc.setResponseTime(0);
				}
			} catch (Exception e) {
				// Same values as the non-200 branch, so a thrown request error and a bad status
				// look the same in the XML.
				EUMLog.log("DEBUG", "NutanixStorageContainerDataCollector isConnectionFailure=true");
				dc.setError_code(10002);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0);
				dc.setResponseTime(0);
				e.printStackTrace();
			}
			// Formatting runs for both success and failure beans. An exception from it falls
			// through to the outermost catch.
			NutanixStorageContainerDataFormatter dcFormat = new NutanixStorageContainerDataFormatter();
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("DEBUG","NutanixStorageContainerDataCollector: xmlresponse=" + xmlResponse);
			// The map is still empty at this point, so after putAll it holds exactly these two
			// entries.
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		} catch (Exception e) {
			// The failure map uses the key STATUS rather than OperationStatus, and it carries the
			// exception object alongside its message.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * v2.0 config parser: reads flat top-level keys into a new config bean and attaches it to dc.
	 * Central mode hands off to the v4 parser instead. An absent key leaves that field at the
	 * config bean's default.
	 */
	private void fetchStorageContainerConfigData(JSONObject json, NutanixStorageContainerDCBean dc,boolean isCentralCredential) throws JSONException {

		if(isCentralCredential){
			fetchStorageContainerConfigDataFromV4(json,dc);
			return;
		}
		NutanixStorageContainerConfigDataBean configData = new NutanixStorageContainerConfigDataBean();
		if (json.has("name")) {
			configData.setName(json.get("name").toString());
		}
		if (json.has("replication_factor")) {
			configData.setReplicaFactor(json.get("replication_factor").toString());
		}
		if (json.has("oplog_replication_factor")) {
			configData.setOplogReplicaFactor(json.get("oplog_replication_factor").toString());
		}
		if (json.has("is_nutanix_managed")) {
			// Boolean.valueOf gives true only for the text true, in any letter case; any other
			// value, such as 1 or yes, becomes false.
			configData.setNutanixManaged(Boolean.valueOf(json.get("is_nutanix_managed").toString()));
		}
		if (json.has("nfs_whitelist_inherited")) {
			configData.setNfsWhitelistInherited(Boolean.valueOf(json.get("nfs_whitelist_inherited").toString()));
		}
		if (json.has("marked_for_removal")) {
			configData.setMarkedForRemoval(Boolean.valueOf(json.get("marked_for_removal").toString()));
		}
		if (json.has("enable_software_encryption")) {
			configData.setSoftwareEncryption(Boolean.valueOf(json.get("enable_software_encryption").toString()));
		}
		if (json.has("finger_print_on_write")) {
			// Fingerprinting counts as on for any value other than off, compared after
			// lower-casing, so OFF and Off both read as disabled.
			configData.setFingerPrintOnWrite(!"off".equals(json.get("finger_print_on_write").toString().toLowerCase()));
		}
		if (json.has("compression_enabled")) {
			configData.setCompression(Boolean.valueOf(json.get("compression_enabled").toString()));
		}
		if (json.has("on_disk_dedup")) {
			// Dedup and erasure coding follow the same rule: each counts as enabled unless its
			// value lower-cases to off.
			configData.setDiskDedup(!"off".equals(json.get("on_disk_dedup").toString().toLowerCase()));
		}
		if (json.has("erasure_code")) {
			configData.setErasureCode(!"off".equals(json.get("erasure_code").toString().toLowerCase()));
		}
		dc.setConfigData(configData);
	}
	/**
	 * v4 config parser: every field sits under a data object. Without data it returns before
	 * setting either the config data or the max capacity.
	 */
	private void fetchStorageContainerConfigDataFromV4(JSONObject json, NutanixStorageContainerDCBean dc) throws JSONException {
		NutanixStorageContainerConfigDataBean configData = new NutanixStorageContainerConfigDataBean();
		JSONObject data=json.has("data")?json.getJSONObject("data"):null;
		if(data==null)
			return;
		if (data.has("name")) {
			configData.setName(data.get("name").toString());
		}
		if (data.has("replicationFactor")) {
			configData.setReplicaFactor(data.get("replicationFactor").toString());
		}
		// Unlike the camelCase keys around them, the oplog replication factor, Nutanix-managed
		// flag and fingerprint flag are looked up under the v2.0 snake_case names. They are set
		// only when the v4 data object carries those exact keys.
		if (data.has("oplog_replication_factor")) {
			configData.setOplogReplicaFactor(data.get("oplog_replication_factor").toString());
		}
		if (data.has("is_nutanix_managed")) {
			configData.setNutanixManaged(Boolean.valueOf(data.get("is_nutanix_managed").toString()));
		}
		if (data.has("isNfsWhitelistInherited")) {
			configData.setNfsWhitelistInherited(Boolean.valueOf(data.get("isNfsWhitelistInherited").toString()));
		}
		if (data.has("markedForRemoval")) {
			configData.setMarkedForRemoval(Boolean.valueOf(data.get("markedForRemoval").toString()));
		}
		if (data.has("isSoftwareEncryptionEnabled")) {
			configData.setSoftwareEncryption(Boolean.valueOf(data.get("isSoftwareEncryptionEnabled").toString()));
		}
		if (data.has("finger_print_on_write")) {
			configData.setFingerPrintOnWrite(!"off".equals(data.get("finger_print_on_write").toString().toLowerCase()));
		}
		if (data.has("isCompressionEnabled")) {
			configData.setCompression(Boolean.valueOf(data.get("isCompressionEnabled").toString()));
		}
		if (data.has("onDiskDedup")) {
			// Dedup and erasure coding count as enabled unless the value is exactly NONE. This
			// match is case-sensitive, unlike the lower-cased off check in the v2.0 parser.
			configData.setDiskDedup(!"NONE".equals(data.get("onDiskDedup").toString()));
		}
		if (data.has("erasureCode")) {
			configData.setErasureCode(!"NONE".equals(data.get("erasureCode").toString()));
		}
		dc.setConfigData(configData);

		// In central mode max capacity is set here, because the v4 metrics parser does not touch
		// it; on v2.0 the metrics parser sets it. Config parsing runs before metrics, so nothing
		// later in the v4 path overwrites this value.
		dc.setMaxCapacity(data.has("maxCapacityBytes")?NutanixUtil.convertBytes(3, Long.parseLong(data.get("maxCapacityBytes").toString())):0);
	}

	/**
	 * v2.0 metrics parser. Storage and saved-byte figures come from usage_stats, IO counters and
	 * saving ratios come from stats, and max capacity comes from the top level. Each present value
	 * is parsed from its string form, byte counts pass through convertBytes(3, ...), and absent
	 * keys give 0.
	 */
	private void fetchStorageContainerMetrics(JSONObject json, NutanixStorageContainerDCBean dc,boolean isCentralCredential) throws Exception {
		if(isCentralCredential){
			fetchStorageContainerMetricsFromV4(json,dc);
			return;
		}
		// getJSONObject throws when usage_stats is missing. The caller catches that, so every
		// metric stays unset.
		JSONObject containerUsageStats = json.getJSONObject("usage_stats");
		dc.setCapacity(containerUsageStats.has("storage.capacity_bytes")
				? NutanixUtil.convertBytes(3, Long.parseLong(containerUsageStats.get("storage.capacity_bytes").toString()))
				: 0);
		dc.setUsage(containerUsageStats.has("storage.usage_bytes")
				? NutanixUtil.convertBytes(3, Long.parseLong(containerUsageStats.get("storage.usage_bytes").toString()))
				: 0);
		dc.setFree(containerUsageStats.has("storage.free_bytes")
				? NutanixUtil.convertBytes(3, Long.parseLong(containerUsageStats.get("storage.free_bytes").toString()))
				: 0);
		// Guards against dividing by zero: with capacity 0 the usage percent is 0, so the free
		// percent becomes 100. With usage 50 and capacity 50 the usage percent is 100 and the free
		// percent is 0.
		if (dc.getCapacity() == 0) {
			dc.setUsagePercent(0);
		} else {
			dc.setUsagePercent(((dc.getUsage() / dc.getCapacity()) * 100));
		}
		// Free percent is derived from the usage percent, not from the free figure read above.
		dc.setFreePercent(100 - dc.getUsagePercent());
		dc.setReservedCapacity(containerUsageStats.has("storage.reserved_capacity_bytes") ? (NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("storage.reserved_capacity_bytes").toString()))) : 0);
		dc.setReservedUsage(containerUsageStats.has("storage.reserved_usage_bytes") ? (NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("storage.reserved_usage_bytes").toString()))) : 0);
		dc.setReservedFree(containerUsageStats.has("storage.reserved_free_bytes") ? (NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("storage.reserved_free_bytes").toString()))) : 0);
		// The reserved pool uses the same zero guard and 100-minus rule, and the unreserved pool
		// below does too.
		if (dc.getReservedCapacity() == 0) {
			dc.setReservedUsagePercent(0);
		} else {
			dc.setReservedUsagePercent(((dc.getReservedUsage() / dc.getReservedCapacity()) * 100));
		}
		dc.setReservedFreePercent(100 - dc.getReservedUsagePercent());

		dc.setUnreservedCapacity(containerUsageStats.has("storage.unreserved_capacity_bytes") ? NutanixUtil
				.convertBytes(3, Long.parseLong(containerUsageStats.get("storage.unreserved_capacity_bytes").toString()))
				: 0);
		dc.setUnreservedUsage(containerUsageStats.has("storage.unreserved_usage_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage.unreserved_usage_bytes").toString()))
				: 0);
		dc.setUnreservedFree(containerUsageStats.has("storage.unreserved_free_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage.unreserved_free_bytes").toString()))
				: 0);
		if (dc.getUnreservedCapacity() == 0) {
			dc.setUnreservedUsagePercent(0);
		} else {
			dc.setUnreservedUsagePercent(((dc.getUnreservedUsage() / dc.getUnreservedCapacity()) * 100));
		}
		dc.setUnreservedFreePercent(100 - dc.getUnreservedUsagePercent());

		dc.setUnreservedSharedUsage(
				containerUsageStats.has("storage.user_unreserved_shared_usage_bytes") ? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage.user_unreserved_shared_usage_bytes").toString()))
						: 0);
		dc.setOtherReservedCapacity(containerUsageStats
				.has("storage.user_other_containers_reserved_capacity_bytes")
						? NutanixUtil.convertBytes(3,
								Long.parseLong(containerUsageStats
										.get("storage.user_other_containers_reserved_capacity_bytes").toString()))
						: 0);
		dc.setTierDasSataUsage(containerUsageStats.has("storage_tier.das-sata.usage_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage_tier.das-sata.usage_bytes").toString()))
				: 0);
		dc.setTierSsdUsage(containerUsageStats.has("storage_tier.ssd.usage_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage_tier.ssd.usage_bytes").toString()))
				: 0);
		// max_capacity is read from the top-level body, not from usage_stats.
		dc.setMaxCapacity(
				json.has("max_capacity") ? NutanixUtil.convertBytes(3, Long.parseLong(json.get("max_capacity").toString()))
						: 0);

		// A missing stats object throws here, after the storage fields above are already set. The
		// IO, latency, bandwidth and data-reduction fields that follow are then skipped.
		JSONObject containerStats = json.getJSONObject("stats");
		// Counters use Integer.parseInt, so a decimal or out-of-int-range string throws
		// NumberFormatException and stops the rest of this method.
		dc.setNumIops(
				containerStats.has("controller_num_iops") ? Integer.parseInt(containerStats.get("controller_num_iops").toString()) : 0);
		dc.setNumReadIops(containerStats.has("controller_num_read_iops")
				? Integer.parseInt(containerStats.get("controller_num_read_iops").toString())
				: 0);
		dc.setNumWriteIops(containerStats.has("controller_num_write_iops")
				? Integer.parseInt(containerStats.get("controller_num_write_iops").toString())
				: 0);
		dc.setNumIO(containerStats.has("controller_num_io") ? Integer.parseInt(containerStats.get("controller_num_io").toString())
				: 0);
		dc.setNumReadIO(containerStats.has("controller_num_read_io")
				? Integer.parseInt(containerStats.get("controller_num_read_io").toString())
				: 0);
		dc.setNumWriteIO(containerStats.has("controller_num_write_io")
				? Integer.parseInt(containerStats.get("controller_num_write_io").toString())
				: 0);
		dc.setTotalIoTime(containerStats.has("controller_total_io_time_usecs")
				? NutanixUtil
						.microToMilli(Long.parseLong(containerStats.get("controller_total_io_time_usecs").toString()))
				: 0);
		dc.setTotalReadIoTime(containerStats.has("controller_total_read_io_time_usecs")
				? NutanixUtil.microToMilli(
						Long.parseLong(containerStats.get("controller_total_read_io_time_usecs").toString()))
				: 0);
		// Write time is derived, not read: total 10 minus read 4 gives write 6, with both values
		// taken after microToMilli.
		dc.setTotalWriteIoTime(dc.getTotalIoTime() - dc.getTotalReadIoTime());
		dc.setTotalIoSize(containerStats.has("controller_total_io_size_kbytes")
				? Double.parseDouble(containerStats.get("controller_total_io_size_kbytes").toString())
				: 0);
		dc.setTotalReadIoSize(containerStats.has("controller_total_read_io_size_kbytes")
				? Double.parseDouble(containerStats.get("controller_total_read_io_size_kbytes").toString())
				: 0);
		// Write size is derived the same way: 100 total kbytes minus 30 read kbytes gives 70.
		dc.setTotalWriteIoSize(dc.getTotalIoSize() - dc.getTotalReadIoSize());
		dc.setAvgIoLatency(containerStats.has("controller_avg_io_latency_usecs")
				? NutanixUtil.microToMilli(Long.parseLong(containerStats.get("controller_avg_io_latency_usecs").toString()))
				: 0);
		dc.setAvgReadIoLatency(containerStats.has("controller_avg_read_io_latency_usecs") ? NutanixUtil
				.microToMilli(Long.parseLong(containerStats.get("controller_avg_read_io_latency_usecs").toString())) : 0);
		dc.setAvgWriteIoLatency(containerStats.has("controller_avg_write_io_latency_usecs") ? NutanixUtil
				.microToMilli(Long.parseLong(containerStats.get("controller_avg_write_io_latency_usecs").toString())) : 0);
		dc.setIoBanwidth(containerStats.has("controller_io_bandwidth_kBps")
				? Double.parseDouble(containerStats.get("controller_io_bandwidth_kBps").toString())
				: 0);
		dc.setReadIoBanwidth(containerStats.has("controller_read_io_bandwidth_kBps")
				? Double.parseDouble(containerStats.get("controller_read_io_bandwidth_kBps").toString())
				: 0);
		dc.setWriteIoBanwidth(containerStats.has("controller_write_io_bandwidth_kBps")
				? Double.parseDouble(containerStats.get("controller_write_io_bandwidth_kBps").toString())
				: 0);

		// Each data-reduction pair mixes sources. The saved bytes come from usage_stats, while the
		// matching ppm ratio comes from stats and goes through ppmToPercentage.
		dc.setOverallSaved(containerUsageStats.has("data_reduction.overall.user_saved_bytes") ? NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("data_reduction.overall.user_saved_bytes").toString())) : 0);
		dc.setOverallSaveRatioPercent(containerStats.has("data_reduction.overall.saving_ratio_ppm")? NutanixUtil.ppmToPercentage(
				Integer.parseInt(containerStats.get("data_reduction.overall.saving_ratio_ppm").toString()))
				: 0);

		dc.setDataReductionSaved(containerUsageStats.has("data_reduction.saved_bytes") ? NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("data_reduction.saved_bytes").toString())) : 0);
		dc.setDataReductionSaveRatioPercent(containerStats.has("data_reduction.saving_ratio_ppm")
				? NutanixUtil.ppmToPercentage(
						Integer.parseInt(containerStats.get("data_reduction.saving_ratio_ppm").toString()))
				: 0);

		dc.setCloneSaved(containerUsageStats.has("data_reduction.clone.user_saved_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("data_reduction.clone.user_saved_bytes").toString()))
				: 0);
		dc.setCloneSaveRatioPercent(containerStats.has("data_reduction.clone.saving_ratio_ppm") ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(containerStats.get("data_reduction.clone.saving_ratio_ppm").toString())) : 0);

		dc.setThinProvisionSaved(containerUsageStats.has("data_reduction.thin_provision.user_saved_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("data_reduction.thin_provision.user_saved_bytes")
								.toString()))
				: 0);
		dc.setThinProvisionSaveRatioPercent(containerStats
				.has("data_reduction.thin_provision.saving_ratio_ppm") ? NutanixUtil
						.ppmToPercentage(Integer.parseInt(
								containerStats.get("data_reduction.thin_provision.saving_ratio_ppm").toString())) : 0);

		dc.setDedupSaved(containerUsageStats.has("data_reduction.dedup.user_saved_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("data_reduction.dedup.user_saved_bytes").toString()))
				: 0);
		dc.setDedupSaveRatioPercent(containerStats.has("data_reduction.dedup.saving_ratio_ppm") ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(containerStats.get("data_reduction.dedup.saving_ratio_ppm").toString())) : 0);

		dc.setCompressionSaved(containerUsageStats.has("data_reduction.compression.user_saved_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("data_reduction.compression.user_saved_bytes").toString()))
				: 0);
		dc.setCompressionSaveRatioPercent(containerStats.has("data_reduction.compression.saving_ratio_ppm")? NutanixUtil
				.ppmToPercentage(Integer.parseInt(containerStats.get("data_reduction.compression.saving_ratio_ppm").toString()))
				: 0);

		dc.setErasureCodingSaved(containerUsageStats.has("data_reduction.erasure_coding.user_saved_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(
								containerUsageStats.get("data_reduction.erasure_coding.user_saved_bytes").toString()))
				: 0);
		dc.setErasureCodingSaveRatioPercent(containerStats
				.has("data_reduction.erasure_coding.saving_ratio_ppm") ? NutanixUtil
						.ppmToPercentage(Integer.parseInt(
								containerStats.get("data_reduction.erasure_coding.saving_ratio_ppm").toString())) : 0);
		// Parity bytes have no matching ratio field.
		dc.setErasureCodingParity(containerUsageStats.has("data_reduction.erasure_coding.parity_bytes")
				? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("data_reduction.erasure_coding.parity_bytes").toString()))
				: 0);
	}

	/**
	 * v4 metrics parser: reads the stats response's data object through
	 * NutanixUtil.getPerformanceValueFromJSON. That helper is called twice per field, once to test
	 * for null and once to read, and null gives 0. The keys are camelCase, except in the trailing
	 * block.
	 */
	private void fetchStorageContainerMetricsFromV4(JSONObject json, NutanixStorageContainerDCBean dc) throws Exception {
		JSONObject containerUsageStats = json.getJSONObject("data");
		dc.setCapacity(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageCapacityBytes","value")!=null
				? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageCapacityBytes","value").toString()))
				: 0);
		dc.setUsage(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageUsageBytes","value")!=null
				? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageUsageBytes","value").toString()))
				: 0);
		dc.setFree(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageFreeBytes","value")!=null
				? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageFreeBytes","value").toString()))
				: 0);
		// Same zero guard and 100-minus rule as the v2.0 parser.
		if (dc.getCapacity() == 0) {
			dc.setUsagePercent(0);
		} else {
			dc.setUsagePercent(((dc.getUsage() / dc.getCapacity()) * 100));
		}
		dc.setFreePercent(100 - dc.getUsagePercent());
		dc.setReservedCapacity(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedCapacityBytes","value")!=null ? (NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedCapacityBytes","value").toString()))) : 0);
		dc.setReservedUsage(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedUsageBytes","value")!=null ? (NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedUsageBytes","value").toString()))) : 0);
		dc.setReservedFree(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedFreeBytes","value")!=null ? (NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageReservedFreeBytes","value").toString()))) : 0);
		if (dc.getReservedCapacity() == 0) {
			dc.setReservedUsagePercent(0);
		} else {
			dc.setReservedUsagePercent(((dc.getReservedUsage() / dc.getReservedCapacity()) * 100));
		}
		dc.setReservedFreePercent(100 - dc.getReservedUsagePercent());
		// Only unreserved usage is read here; unreserved capacity and free are derived below.
		dc.setUnreservedUsage(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageUnreservedUsageBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageUnreservedUsageBytes","value").toString()))
				: 0);
		// Unreserved capacity is capacity minus reserved capacity, and unreserved free is that
		// minus unreserved usage. For example, capacity 100, reserved 30 and usage 20 give 70 and
		// 50. This relies on those three values being set first.
		dc.setUnreservedCapacity(dc.getCapacity()-dc.getReservedCapacity());
		dc.setUnreservedFree(dc.getUnreservedCapacity()-dc.getUnreservedUsage());
		if (dc.getUnreservedCapacity() == 0) {
			dc.setUnreservedUsagePercent(0);
		} else {
			dc.setUnreservedUsagePercent(((dc.getUnreservedUsage() / dc.getUnreservedCapacity()) * 100));
		}
		dc.setUnreservedFreePercent(100 - dc.getUnreservedUsagePercent());

		dc.setTierDasSataUsage(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageTierDasSataUsageBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageTierDasSataUsageBytes","value").toString()))
				: 0);
		dc.setTierSsdUsage(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageTierSsdUsageBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"storageTierSsdUsageBytes","value").toString()))
				: 0);

		dc.setNumIops(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumIops","value")!=null ? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumIops","value").toString()) : 0);
		dc.setNumReadIops(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumReadIops","value")!=null
				? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumReadIops","value").toString())
				: 0);
		dc.setNumWriteIops(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumWriteIops","value")!=null
				? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerNumWriteIops","value").toString())
				: 0);

		// The latency keys are spelled with uSecs and pass through microToMilli, as in the v2.0
		// parser.
		dc.setAvgIoLatency(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgIoLatencyuSecs","value")!=null
				? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgIoLatencyuSecs","value").toString()))
				: 0);
		dc.setAvgReadIoLatency(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgReadIoLatencyuSecs","value")!=null ? NutanixUtil
				.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgReadIoLatencyuSecs","value").toString())) : 0);
		dc.setAvgWriteIoLatency(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgWriteIoLatencyuSecs","value")!=null ? NutanixUtil
				.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerAvgWriteIoLatencyuSecs","value").toString())) : 0);

		dc.setIoBanwidth(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerIoBandwidthkBps","value")!=null
				? Double.parseDouble(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerIoBandwidthkBps","value").toString())
				: 0);
		dc.setReadIoBanwidth(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerReadIoBandwidthkBps","value")!=null
				? Double.parseDouble(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerReadIoBandwidthkBps","value").toString())
				: 0);
		dc.setWriteIoBanwidth(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerWriteIoBandwidthkBps","value")!=null
				? Double.parseDouble(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"controllerWriteIoBandwidthkBps","value").toString())
				: 0);

		dc.setOverallSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionOverallSavedBytes","value")!=null ? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionOverallSavedBytes","value").toString())) : 0);
		// The overall ratio comes from dataReductionTotalSavingRatioPpm, while the overall saved
		// bytes above come from dataReductionOverallSavedBytes.
		dc.setOverallSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionTotalSavingRatioPpm","value")!=null? NutanixUtil.ppmToPercentage(
				Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionTotalSavingRatioPpm","value").toString()))
				: 0);

		dc.setDataReductionSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionSavedBytes","value")!=null ? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionSavedBytes","value").toString())) : 0);
		dc.setDataReductionSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionSavingRatioPpm","value")!=null
				? NutanixUtil.ppmToPercentage(
				Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionSavingRatioPpm","value").toString()))
				: 0);

		dc.setCloneSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCloneSavedBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCloneSavedBytes","value").toString()))
				: 0);
		dc.setCloneSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCloneSavingRatioPpm","value")!=null ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCloneSavingRatioPpm","value").toString())) : 0);

		dc.setThinProvisionSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionThinProvisionSavedBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionThinProvisionSavedBytes","value")
						.toString()))
				: 0);
		dc.setThinProvisionSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionThinProvisionSavingRatioPpm","value")!=null ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionThinProvisionSavingRatioPpm","value").toString()))
				: 0);

		dc.setDedupSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionDedupSavedBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionDedupSavedBytes","value").toString()))
				: 0);
		dc.setDedupSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionDedupSavingRatioPpm","value")!=null ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionDedupSavingRatioPpm","value").toString())) : 0);

		dc.setCompressionSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCompressionSavedBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCompressionSavedBytes","value").toString()))
				: 0);
		dc.setCompressionSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCompressionSavingRatioPpm","value")!=null ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionCompressionSavingRatioPpm","value").toString()))
				: 0);

		dc.setErasureCodingSaved(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionErasureCodingSavedBytes","value")!=null
				? NutanixUtil.convertBytes(3,
				Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionErasureCodingSavedBytes","value").toString()))
				: 0);
		dc.setErasureCodingSaveRatioPercent(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionErasureCodingSavingRatioPpm","value")!=null ? NutanixUtil
				.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(containerUsageStats,"dataReductionErasureCodingSavingRatioPpm","value").toString())) : 0);

		// From here on, the v2.0 snake_case and dotted keys are looked up directly on the data
		// object with has and get, not through getPerformanceValueFromJSON. Each absent key leaves
		// its field at 0.
		dc.setErasureCodingParity(containerUsageStats.has("data_reduction.erasure_coding.parity_bytes")
				? NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats.get("data_reduction.erasure_coding.parity_bytes").toString()))
				: 0);

		dc.setNumIO(containerUsageStats.has("controller_num_io") ? Integer.parseInt(containerUsageStats.get("controller_num_io").toString()) : 0);
		dc.setNumReadIO(containerUsageStats.has("controller_num_read_io")
				? Integer.parseInt(containerUsageStats.get("controller_num_read_io").toString())
				: 0);
		dc.setNumWriteIO(containerUsageStats.has("controller_num_write_io")
				? Integer.parseInt(containerUsageStats.get("controller_num_write_io").toString())
				: 0);
		dc.setTotalIoTime(containerUsageStats.has("controller_total_io_time_usecs")
				? NutanixUtil
				.microToMilli(Long.parseLong(containerUsageStats.get("controller_total_io_time_usecs").toString()))
				: 0);
		dc.setTotalReadIoTime(containerUsageStats.has("controller_total_read_io_time_usecs")
				? NutanixUtil.microToMilli(
				Long.parseLong(containerUsageStats.get("controller_total_read_io_time_usecs").toString()))
				: 0);
		// Write time and write size are derived as totals minus reads, as in the v2.0 parser; when
		// both keys are absent the results are 0.
		dc.setTotalWriteIoTime(dc.getTotalIoTime() - dc.getTotalReadIoTime());
		dc.setTotalIoSize(containerUsageStats.has("controller_total_io_size_kbytes")
				? Double.parseDouble(containerUsageStats.get("controller_total_io_size_kbytes").toString())
				: 0);
		dc.setTotalReadIoSize(containerUsageStats.has("controller_total_read_io_size_kbytes")
				? Double.parseDouble(containerUsageStats.get("controller_total_read_io_size_kbytes").toString())
				: 0);
		dc.setTotalWriteIoSize(dc.getTotalIoSize() - dc.getTotalReadIoSize());
		dc.setUnreservedSharedUsage(
				containerUsageStats.has("storage.user_unreserved_shared_usage_bytes") ? NutanixUtil.convertBytes(3,
						Long.parseLong(containerUsageStats.get("storage.user_unreserved_shared_usage_bytes").toString()))
						: 0);
		dc.setOtherReservedCapacity(containerUsageStats
				.has("storage.user_other_containers_reserved_capacity_bytes")
				? NutanixUtil.convertBytes(3,
				Long.parseLong(containerUsageStats
						.get("storage.user_other_containers_reserved_capacity_bytes").toString()))
				: 0);
	}
}
