/*
 * Collects one disk's data from a Nutanix REST endpoint and returns it as XML for the agent. Host
 * name, port and credentials come from the first entry of a Base64-encoded JSON array in the
 * config. startDatacollection requests the disk by its configured Uuid and then the full disk
 * list, and fills one shared NutanixHostDCBean from them. fetchHostConfigData reads the disk body
 * and the list, and fetchHostMetrics reads the disk body alone; both only write into that bean.
 * Each helper runs in its own try, so a failure in one does not stop the other or the availability
 * fields being set.
 */
package com.talrazo.probe.nutanix.disk;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.nutanix.host.NutanixHostConfigDataBean;
import com.talrazo.probe.nutanix.host.NutanixHostDCBean;
import com.talrazo.probe.nutanix.host.NutanixHostDataFormatter;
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
 * Builds a NutanixHostDCBean from the disk (by Uuid) and disk-list API calls, formats it to XML and returns it in
 * a map. A failed or non-200 host request still produces XML, with availability 0 and error code
 * 10002. Only exceptions raised before that point, such as from missing config keys or undecodable
 * credentials, yield a STATUS FAILED map.
 */
public class NutanixDiskDataCollector implements DiscoveryInterface {

	/**
	 * Set to true by discover and never reset, so later calls to startDatacollection on the same
	 * instance also mark the bean as discovery.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Never changed in this class, so a successful request always reports availability 1.
	 */
	private int availability = 1;
	
	/**
	 * Marks the run as discovery before collecting, so the bean carries the discovery flag into
	 * the XML.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Returns a map with OperationStatus and xmlResponse on success, or STATUS, ErrorMessage and
	 * Exception if an exception escapes the inner handling. Callers must check which set of keys
	 * is present.
	 */
	public HashMap startDatacollection(Hashtable config) {

		HashMap map = new HashMap();
		// Start time for the response time reported on success; it covers both API calls and all
		// parsing.
		long collectiontime = System.currentTimeMillis();
		
		try {
			// A missing mid, locid or ct makes toString throw, which lands in the outer catch and
			// yields the FAILED map.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			String mtype = (String) config.get("mt");
			
			// Only the first credential in the decoded array is used; an empty array makes
			// getJSONObject throw into the outer catch.
			JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
			JSONObject credential = credentials.getJSONObject(0);

			String hostName = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			
			String uuid = (String) config.get("Uuid");
			
			NutanixHostDCBean dc = new NutanixHostDCBean();
			dc.setMid(mid);
			dc.setLocid(locid);
			// A non-numeric ct throws NumberFormatException here, before any request is made, and
			// so produces the FAILED map.
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			
			if(isDiscovery) {
				dc.setDiscovery(isDiscovery);
			}
			
			// Load the Disk Data
			Response<JSONObject> response;
			try {
				response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v2.0/disks/" + uuid);
				// A non-200 disk request skips both the list call and the metrics, and records the
				// same failure state as a thrown exception in the catch below.
				if (response.getStatusCode() != 200) {
					// Logging is wrapped separately so that an exception while reading the
					// response parts cannot skip setting the error state below.
					try {
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("Nutanix Host status code not 200:").append(mid).append("\n");
						stringBuilder.append("Response Status:").append(response.getStatusCode()).append("\n");
						stringBuilder.append("Response Body:").append(response.getBody()).append("\n");
						stringBuilder.append("Response error body:").append(response.getErrorBody()).append("\n");
						stringBuilder.append("Response error Message:").append(response.getResponseMessage());
						EUMLog.log("DEBUG", stringBuilder.toString());
					}catch (Exception e) {
						EUMLog.log("DEBUG", "Exception printing logs for Nutanix Host statusCode!200");
						e.printStackTrace();
					}
					EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
					// Error code 10002 with availability 0 and script availability 1 is the
					// failure combination; the success path uses availability 1 with script
					// availability 0 and script response time -1.
					dc.setError_code(10002);
					dc.setAvailability(0);
					dc.setScript_availability(1);
					dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					dc.setScript_responsetime(0);
					dc.setResponseTime(0);
				} else {
					// The disk body is kept before response is reassigned to the list call on the
					// next line, because both helpers need it.
					JSONObject json = response.getBody();
					try {
						response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v2.0/disks");
						// If the list call is not 200, fetchHostConfigData is not called and the
						// bean gets no config data, but metrics are still collected.
						if (response.getStatusCode() == 200) {
							
							JSONObject diskJson = response.getBody();
							
							fetchHostConfigData(json, diskJson, dc); // Config Data
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					// fetch Host Metrics
					try {
						fetchHostMetrics(json, dc);
					}catch (Exception e) {
						e.printStackTrace();
					}
					dc.setAvailability(availability);
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1);
					// Elapsed time in milliseconds since the start of startDatacollection.
					dc.setResponseTime(System.currentTimeMillis() - collectiontime);
				}
			}catch (Exception e) {
				EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
				dc.setError_code(10002);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0);
				dc.setResponseTime(0);
				e.printStackTrace();
			}

			// Formatting runs for both outcomes, so a host failure still returns XML with
			// OperationStatus SUCCESS.
			NutanixHostDataFormatter dcFormat = new NutanixHostDataFormatter();
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("DEBUG", "NutanixHostDataCollector: xmlresponse=" + xmlResponse);

			// Properties is a Hashtable, so putAll copies both entries into the result map. Here
			// setProperty and put behave the same because both values are Strings.
			Properties resultProp = new Properties();

			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
			
		} catch (Exception e) {
			map.put("STATUS", "FAILED");
			// getMessage may be null; HashMap accepts a null value, so the key is still present.
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}
		return map;
	}
	
	/* Fetching data from different APIS */
	private void fetchHostConfigData(JSONObject json ,JSONObject diskJson, NutanixHostDCBean dc) throws JSONException {
		
		// Each field is copied only when its key is present, so absent keys leave the bean's
		// defaults in place. Values go through toString, so a JSON number or string both parse.
		NutanixHostConfigDataBean configData = new NutanixHostConfigDataBean();
		
		if(json.has("name")) {
			configData.setName(json.get("name").toString());
		}
		
		if(json.has("host_type")) {
			configData.setHostType(json.get("host_type").toString());
		}
		
		if(json.has("hypervisor_full_name")) {
			configData.setHypervisorFullName(json.get("hypervisor_full_name").toString());
		}
		
		if(json.has("hypervisor_type")) {
			configData.setHypervisorType(json.get("hypervisor_type").toString());
		}
		
		if(json.has("hypervisor_address")) {
			configData.setHypervisorAddress(json.get("hypervisor_address").toString());
		}
		
		if(json.has("service_vmexternal_ip")) {
			configData.setControllerVmIp(json.get("service_vmexternal_ip").toString());
		}
		
		if(json.has("block_model")) {
			configData.setBlockModel(json.get("block_model").toString());
		}
		
		if(json.has("cpu_model")) {
			configData.setCpuModel(json.get("cpu_model").toString());
		}
		
		if(json.has("monitored")) {
			// Boolean.valueOf yields true only for the text "true" in any case; any other value
			// gives false.
			configData.setMonitored(Boolean.valueOf(json.get("monitored").toString()));
		}
		
		if(json.has("state")) {
			configData.setState(json.get("state").toString());
		}
		
		if(json.has("hypervisor_state")) {
			configData.setHypervisorState(json.get("hypervisor_state").toString());
		}
		
		if(json.has("metadata_store_status")) {
			configData.setMetadataStoreStatus(json.get("metadata_store_status").toString());
		}
		
		if(json.has("metadata_store_status_message")) {
			configData.setMetadataStoreStatusMessage(json.get("metadata_store_status_message").toString());
		}
		
		if(json.has("num_cpu_cores")) {
			// A non-integer value throws NumberFormatException. That propagates to the caller's
			// catch before setConfigData runs, so none of the config data reaches the bean.
			configData.setNumCpuCores(Integer.valueOf(json.get("num_cpu_cores").toString()));
		}
		
		if(json.has("num_cpu_threads")) {
			configData.setNumCPUThreads(Integer.valueOf(json.get("num_cpu_threads").toString()));
		}
		
		if(json.has("num_cpu_sockets")) {
			configData.setNumSockets(Integer.valueOf(json.get("num_cpu_sockets").toString()));
		}
		
		if(json.has("num_vms")) {
			configData.setNumVMs(Integer.valueOf(json.get("num_vms").toString()));
		}

		// for disk
		JSONArray diskArray= null;
		// Counts only disks attached to this disk's host, i.e. entities whose node_uuid equals the
		// disk body's node_uuid. For example, 5 entities with 2 matching give numDisks 2.
		if (diskJson.has("entities")) {
			diskArray = diskJson.getJSONArray("entities");
		}
		int totalDisks = 0;
		// Each entity is compared against the disk body's node_uuid. Entities without node_uuid
		// leave uuid null.
		for(int i = 0; i < diskArray.length(); i++) {
			JSONObject obj = diskArray.getJSONObject(i);
			String uuid=null;
			if (obj.has("node_uuid")) {
				uuid = obj.getString("node_uuid");
			}
			// The host's uuid comes from the disk response, not from the configured Uuid.
			String hostUuid = json.getString("node_uuid");
			if (uuid.equals(hostUuid)) {
				totalDisks++;
			}
			
		}
		// numDisks and the whole config bean are set only after the loop completes; an exception
		// anywhere above leaves the bean without config data.
		configData.setNumDisks(totalDisks);
		dc.setConfigData(configData);
	}
	
	/**
	 * Reads only the disk body's stats and usage_stats objects. Each metric defaults to 0 when its
	 * key is absent, and setters run in order, so an exception partway keeps the values already
	 * written.
	 */
	private void fetchHostMetrics(JSONObject json, NutanixHostDCBean dc) throws Exception {
		
		// getJSONObject throws JSONException when stats is absent, so no metric is set in that
		// case.
		JSONObject hostStats = json.getJSONObject("stats");
		
		//cache
		double contentCacheHitRate = 0.0;
		if(hostStats.has("content_cache_hit_ppm")) {
			// Integer.parseInt accepts only values within int range.
			contentCacheHitRate = NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("content_cache_hit_ppm").toString()));
		}
		
		long contentCacheLookups = 0;
		if(hostStats.has("content_cache_num_lookups")) {
			contentCacheLookups = Long.parseLong(hostStats.get("content_cache_num_lookups").toString());
		}
		
		// Rounds to the nearest long the value NutanixUtil.calculateUsedValues derives from the
		// hit rate and lookup count; with no lookups key both inputs stay at their defaults.
		long contentCacheHits = Math.round(NutanixUtil.calculateUsedValues(contentCacheHitRate, contentCacheLookups));
		
		// CPU
		double cpuCapacity = 0.0;
		
		//converting hertz to GHz
		if(json.has("cpu_capacity_in_hz")) {
			cpuCapacity = NutanixUtil.hzToGHz(Long.parseLong(json.get("cpu_capacity_in_hz").toString()));
		}
		
		double cpuUsagePercent = 0.0;
		if(hostStats.has("hypervisor_cpu_usage_ppm")) {
			cpuUsagePercent = NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_cpu_usage_ppm").toString()));
		}
		
		// CPU usage is derived from the usage percentage and the capacity in GHz, not read
		// directly. With no capacity key the capacity stays 0.0.
		double cpuUsage = NutanixUtil.calculateUsedValues(cpuUsagePercent, cpuCapacity);
		
		// Free CPU is capacity minus the derived usage; for example, capacity 10.0 and usage 2.5
		// give 7.5.
		double cpuFree = cpuCapacity-cpuUsage;
		
		// Memory
		double memoryCapacity = 0.0;
		// converting bytes
		if(json.has("memory_capacity_in_bytes")) {
			// Uses unit selector 3, the same one used below for SSD and storage sizes, so memory
			// and disk figures share a unit.
			memoryCapacity = NutanixUtil.convertBytes(3, Long.parseLong(json.get("memory_capacity_in_bytes").toString()));
		}
		
		double memoryUsagePercent = 0.0;
		if(hostStats.has("hypervisor_memory_usage_ppm")) {
			memoryUsagePercent = NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_memory_usage_ppm").toString()));
		}
		
		double memoryUsage = NutanixUtil.calculateUsedValues(memoryUsagePercent, memoryCapacity);
		
		// Same derivation as CPU; for example, capacity 64.0 and derived usage 16.0 give 64.0 -
		// 16.0 = 48.0 free.
		double memoryFree = memoryCapacity-memoryUsage;
		
		dc.setCpuUsagePercent(cpuUsagePercent);
		dc.setCpuUsage(cpuUsage);
		dc.setCpuCapacity(cpuCapacity);
		dc.setCpuFree(cpuFree);
		dc.setMemoryUsagePercent(memoryUsagePercent);
		dc.setMemoryUsage(memoryUsage);
		dc.setMemoryCapacity(memoryCapacity);
		dc.setMemoryFree(memoryFree);

		// The read and write values come from the ppm keys and pass through ppmToPercentage,
		// unlike the IOPS counts further down.
		dc.setReadIops(hostStats.has("read_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("read_io_ppm").toString())) : 0);
		dc.setWriteIops(hostStats.has("write_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("write_io_ppm").toString())) : 0);			
		
		// Content Cache Stats
		dc.setContentCacheHitRate(contentCacheHitRate);
		dc.setCacheHits(contentCacheHits);
		dc.setCacheLookups(contentCacheLookups);
		// Memory-side cache sizes use unit selector 2, while the SSD and saved sizes below use 3.
		dc.setCacheLogicalMemoryUsage(hostStats.has("content_cache_logical_memory_usage_bytes") ? NutanixUtil.convertBytes(2, Long.parseLong(hostStats.get("content_cache_logical_memory_usage_bytes").toString())) : 0);
		dc.setCachePhysicalMemoryUsage(hostStats.has("content_cache_physical_memory_usage_bytes") ? NutanixUtil.convertBytes(2, Long.parseLong(hostStats.get("content_cache_physical_memory_usage_bytes").toString())) : 0);
		dc.setCacheLogicalSsdUsage(hostStats.has("content_cache_logical_ssd_usage_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_logical_ssd_usage_bytes").toString())) : 0);
		dc.setCachePhysicalSsdUsage(hostStats.has("content_cache_physical_ssd_usage_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_physical_ssd_usage_bytes").toString())) : 0);
		dc.setCacheMemorySaved(hostStats.has("content_cache_saved_memory_usage_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_saved_memory_usage_bytes").toString())) : 0);
		dc.setCacheSsdSaved(hostStats.has("content_cache_saved_ssd_usage_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_saved_ssd_usage_bytes").toString())) : 0);
		
		// IOPS
		dc.setNumHostIops(hostStats.has("hypervisor_num_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_iops").toString()) : 0);			
		// Host, disk and controller IOPS counts are plain integers, each defaulting to 0 when
		// absent.
		dc.setNumHostReadIops(hostStats.has("hypervisor_num_read_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_read_iops").toString()) : 0);			
		dc.setNumHostWriteIops(hostStats.has("hypervisor_num_write_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_write_iops").toString()) : 0);	
		
		dc.setNumDiskIops(hostStats.has("num_iops") ? Integer.parseInt(hostStats.get("num_iops").toString()) : 0);			
		dc.setNumDiskReadIops(hostStats.has("num_read_iops") ? Integer.parseInt(hostStats.get("num_read_iops").toString()) : 0);			
		dc.setNumDiskWriteIops(hostStats.has("num_write_iops") ? Integer.parseInt(hostStats.get("num_write_iops").toString()) : 0);
		
		dc.setNumControllerIops(hostStats.has("controller_num_iops") ? Integer.parseInt(hostStats.get("controller_num_iops").toString()) : 0);			
		dc.setNumControllerReadIops(hostStats.has("controller_num_read_iops") ? Integer.parseInt(hostStats.get("controller_num_read_iops").toString()) : 0);			
		dc.setNumControllerWriteIops(hostStats.has("controller_num_write_iops") ? Integer.parseInt(hostStats.get("controller_num_write_iops").toString()) : 0);
		
		// IO Bandwidth
		dc.setHostIoBandwidth(hostStats.has("hypervisor_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_io_bandwidth_kBps").toString())) : 0);			
		dc.setHostReadIoBandwidth(hostStats.has("hypervisor_read_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_read_io_bandwidth_kBps").toString())) : 0);			
		dc.setHostWriteIoBandwidth(hostStats.has("hypervisor_write_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_write_io_bandwidth_kBps").toString())) : 0);
		
		dc.setDiskIoBandwidth(hostStats.has("io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("io_bandwidth_kBps").toString())) : 0);			
		dc.setDiskReadIoBandwidth(hostStats.has("read_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("read_io_bandwidth_kBps").toString())) : 0);			
		dc.setDiskWriteIoBandwidth(hostStats.has("write_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("write_io_bandwidth_kBps").toString())) : 0);
		
		dc.setControllerIoBandwidth(hostStats.has("controller_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_io_bandwidth_kBps").toString())) : 0);			
		dc.setControllerReadIoBandwidth(hostStats.has("controller_read_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_read_io_bandwidth_kBps").toString())) : 0);			
		dc.setControllerWriteIoBandwidth(hostStats.has("controller_write_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_write_io_bandwidth_kBps").toString())) : 0);
		
		// IO Latency
		dc.setHostIoLatency(hostStats.has("hypervisor_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_io_latency_usecs").toString())) : 0);			
		dc.setHostReadIoLatency(hostStats.has("hypervisor_avg_read_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_read_io_latency_usecs").toString())) : 0);			
		dc.setHostWriteIoLatency(hostStats.has("hypervisor_avg_write_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_write_io_latency_usecs").toString())) : 0);
		
		// Only an average disk latency is read here; no separate disk read or write latency is
		// set.
		dc.setDiskIoLatency(hostStats.has("avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("avg_io_latency_usecs").toString())) : 0);			
		
		dc.setControllerIoLatency(hostStats.has("controller_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_io_latency_usecs").toString())) : 0);			
		dc.setControllerReadIoLatency(hostStats.has("controller_avg_read_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_read_io_latency_usecs").toString())) : 0);			
		dc.setControllerWriteIoLatency(hostStats.has("controller_avg_write_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_write_io_latency_usecs").toString())) : 0);
		
		// Disk
		JSONObject hostUsageStats = json.getJSONObject("usage_stats");
		dc.setDiskUsage(hostUsageStats.has("storage.usage_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.usage_bytes").toString())) : 0);
		dc.setDiskFree(hostUsageStats.has("storage.free_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.free_bytes").toString())) : 0);
		dc.setDiskCapacity(hostUsageStats.has("storage.capacity_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.capacity_bytes").toString())) : 0);
		// A missing or zero capacity reports both percentages as 0 instead of dividing by zero.
		if(dc.getDiskCapacity() == 0) {
			dc.setDiskUsagePercentage(0);
			dc.setDiskFreePercentage(0);
		}else {
			// Percentages are computed from the already converted values, which share unit
			// selector 3. For example, usage 40 and capacity 200 give (40/200)*100 = 20.
			dc.setDiskUsagePercentage((dc.getDiskUsage()/dc.getDiskCapacity())*100);
			dc.setDiskFreePercentage((dc.getDiskFree()/dc.getDiskCapacity())*100);
		}
		
	}
	
	
}
