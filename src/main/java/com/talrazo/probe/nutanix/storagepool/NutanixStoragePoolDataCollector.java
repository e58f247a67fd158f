/*
 * Collects one storage pool's configuration and metrics from a cluster REST endpoint and returns
 * them as an XML string inside a result map. discover sets the discovery flag and hands off to
 * startDatacollection, which decodes the credentials, requests the pool by uuid and, when that
 * request returns 200, also requests the disk list. fetchHostConfigData copies descriptive fields
 * and the number of matching disks into a config bean, while fetchHostMetrics turns the stats and
 * usage_stats sections into bean metrics. A non-200 status or a failing pool request marks the
 * bean with error code 10002 and availability 0, and the bean is formatted to XML in either case.
 * Only an exception outside those inner handlers, such as a missing info entry or a formatting
 * error, produces a STATUS=FAILED map instead of OperationStatus=SUCCESS.
 */
package com.talrazo.probe.nutanix.storagepool;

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
 * Fetches one Nutanix storage pool by uuid (v1 REST API), plus the cluster-wide disk list (v2.0). It
 * returns the result as XML built from a NutanixHostDCBean.
 */
public class NutanixStoragePoolDataCollector implements DiscoveryInterface
{
    /**
     * Set to true by discover and never cleared in this class, so once an instance has run
     * discover, its later startDatacollection calls also mark the bean as discovery.
     */
    private boolean isDiscovery = Boolean.FALSE;
	
	/**
	 * Availability reported after a 200 pool response; nothing in this class changes it from 1.
	 */
	private int   availability     = 1;

	
	
	/**
	 * The discovery flag is set before delegating so the bean records it; the returned map has the
	 * same keys as startDatacollection's.
	 */
	@Override
	public HashMap discover(Hashtable info) {
		isDiscovery = true;
		return startDatacollection(info);
	}

	/**
	 * Expects info to hold mid, locid, ct as a long in string form, mt, Uuid, and credentials as a
	 * Base64 JSON array; a missing mid, locid or ct, or a malformed credential, throws and ends in
	 * the FAILED map below.
	 */
	@Override
	public HashMap startDatacollection(Hashtable info) {
		HashMap resultMap = new HashMap();
		// Start time for the response time reported on a successful pool fetch.
		long collectiontime = System.currentTimeMillis();
		try
		{
			String mid = info.get("mid").toString();
			String locid = info.get("locid").toString();
			String ct = info.get("ct").toString();
			String mtype = (String) info.get("mt");
			
			// Only the first credential object is used, and getString throws unless it has
			// hostname, port, username and password.
			JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) info.get("credentials"))));
			JSONObject credential = credentials.getJSONObject(0);
			
			String hostName = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
		
			String uuid = (String) info.get("Uuid");

			// Becomes true on a non-200 pool status or on any exception from the pool request, and
			// is checked after that block to overwrite the bean with error values.
			boolean isConnectionFailure = false;
			NutanixHostDCBean dc = new NutanixHostDCBean();
			
			dc.setMid(mid);
			dc.setLocid(locid);
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			// The bean's discovery setter is called only with true; outside discovery it is not
			// called at all.
			if (isDiscovery)
			{
				dc.setDiscovery(isDiscovery);
			}
			
			try {
				Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v1/storage_pools/" + uuid);
				
				// Any status other than 200 counts as a connection failure, and the response
				// details are only logged; the logging is wrapped so an exception from the
				// response accessors cannot escape and skip the error marking.
				if(response.getStatusCode() != 200) {
					
					isConnectionFailure = true;
					try {
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("Nutanix Host status code not 200:").append(mid).append("\n");
					stringBuilder.append("Response Status:").append(response.getStatusCode()).append("\n");
					stringBuilder.append("Response Body:").append(response.getBody()).append("\n");
					stringBuilder.append("Response error body:").append(response.getErrorBody()).append("\n");
					stringBuilder.append("Response error Message:").append(response.getResponseMessage());
					EUMLog.log("DEBUG", stringBuilder.toString());
					}catch(Exception e) {
						EUMLog.log("DEBUG", "Exception printing logs for Nutanix Host statusCode!200");
						e.printStackTrace();
					}
				}else {
					JSONObject json = response.getBody();
					// The disk list is a second request; if it throws or returns non-200, config
					// data is not set, but metrics are still read from the pool body.
					try {
					Response<JSONObject> diskResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v2.0/disks");
					if(diskResponse.getStatusCode() == 200) {
						fetchHostConfigData(json,diskResponse.getBody(), dc);
					}
					}catch(Exception e){
						e.printStackTrace();
					}
					// Metrics run in their own try, so a config parse error does not stop them; an
					// exception midway through fetchHostMetrics leaves the setters before it
					// applied and the rest unset.
					try {
						fetchHostMetrics(json,dc);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached on every 200 pool response, even when the config or metric steps
					// failed, so availability 1 and the elapsed time are reported regardless.
					dc.setAvailability(availability);
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1);
					dc.setResponseTime(System.currentTimeMillis() - collectiontime);
				}
			} catch (Exception e) {
				isConnectionFailure = true;
				e.printStackTrace();
			}

			if (isConnectionFailure )
			{
				//set 10002 error
				EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
				// Error code 10002, availability 0 and zero response times replace any values set
				// earlier, and the script message comes from a localized string key looked up
				// through FormatUtil.
				dc.setError_code(10002);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0);
				dc.setResponseTime(0);
			}

			// The host formatter and host bean build the XML on both success and failure, so a
			// caller sees OperationStatus=SUCCESS even when the pool could not be fetched; the
			// failure is carried only in the bean fields passed to the formatter.
			NutanixHostDataFormatter dcFormat = new NutanixHostDataFormatter();
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("DEBUG", "NutanixHostDataCollector: xmlresponse=" + xmlResponse);
			Properties resultProp = new Properties();

			resultProp.setProperty("OperationStatus", "SUCCESS");
			
			resultProp.put("xmlResponse", xmlResponse);
			// The Properties entries are copied into the plain HashMap that is returned.
			resultMap.putAll(resultProp);			

		}
		catch(Exception e)
		{
			resultMap.put("STATUS","FAILED");
			resultMap.put("ErrorMessage",e.getMessage());
			resultMap.put("Exception",e);
			e.printStackTrace();
		}
		
		return resultMap;
	}

	/**
	 * Each field is copied only when its key is present, using its toString form; numeric fields
	 * go through Integer.valueOf, so a value such as 4.5 throws, skips the disk count and leaves
	 * the bean without config data, because setConfigData runs last.
	 */
	private void fetchHostConfigData(JSONObject json, JSONObject diskJson, NutanixHostDCBean dc) throws JSONException {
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
			// Boolean.valueOf yields true only for "true" in any letter case; any other value,
			// such as "1", gives false.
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
		
		// A disk response without entities gives null, which skips the loop and leaves the count
		// at 0.
		JSONArray diskArray = diskJson.has("entities") ? diskJson.getJSONArray("entities") : null;
		int totalDisks = 0;
		// count the disks that belong to this pool
		for(int i=0 ; diskArray != null && i< diskArray.length() ; i++) {
			JSONObject obj = diskArray.getJSONObject(i);
			// A disk without storage_pool_uuid never matches, since equals(null) is false.
			String uuid = obj.has("storage_pool_uuid") ? obj.getString("storage_pool_uuid") : null;
			// Read inside the loop, so a pool without "storagePoolUuid" throws only when at least
			// one disk exists.
			String hostUuid = json.getString("storagePoolUuid");
			// Example: three entities with storage_pool_uuid a, a and b, and a pool
			// storagePoolUuid of a, give 2.
			if(hostUuid.equals(uuid)) {
				totalDisks++;
			}
		}
		configData.setNumDisks(totalDisks);
		dc.setConfigData(configData);		
	}

	/**
	 * The stats and usage_stats sections are required, because getJSONObject throws if either is
	 * missing; every other key is optional and defaults to 0 or 0.0. Integer.parseInt on ppm and
	 * count values throws for decimals or values beyond int range, which stops the remaining
	 * setters.
	 */
	private void fetchHostMetrics(JSONObject json, NutanixHostDCBean dc) throws Exception {
		JSONObject hostStats = json.getJSONObject("stats");
		double cacheHitPPM 			  = hostStats.has("content_cache_hit_ppm") ? (NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("content_cache_hit_ppm").toString()))) : 0.0;
		long cacheLookups 			  = hostStats.has("content_cache_num_lookups") ? Long.parseLong(hostStats.get("content_cache_num_lookups").toString()) : 0;
		// Cache hits are derived, not read: the hit percentage and the lookup count are combined
		// by calculateUsedValues and rounded to a long, so a missing lookup count still produces a
		// value from 0.0 lookups.
		long cacheHits			      = Math.round(NutanixUtil.calculateUsedValues(cacheHitPPM, (double)cacheLookups));
		
		double cpuCapacity			  = json.has("cpu_capacity_in_hz") ? (NutanixUtil.hzToGHz(Long.parseLong(json.get("cpu_capacity_in_hz").toString())))  : 0.0;
		double cpuUsedPercent 		  = hostStats.has("hypervisor_cpu_usage_ppm") ? (NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_cpu_usage_ppm").toString()))) : 0.0;
		// Used CPU comes from the usage percentage applied to capacity, and free CPU is capacity
		// minus used; for example, a capacity of 10.0 and a used value of 2.5 give 7.5 free. With
		// no capacity key, capacity is 0.0.
		double cpuUsed  			  = NutanixUtil.calculateUsedValues(cpuUsedPercent, cpuCapacity);
		double cpuFree  			  = cpuCapacity - cpuUsed;
		
		// Memory capacity uses convertBytes unit argument 3, the same argument as the storage and
		// SSD values below; cache memory usage uses 2 and bandwidths use 1.
		double memoryCapacity 		  = json.has("memory_capacity_in_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(json.get("memory_capacity_in_bytes").toString()))) : 0.0;
		double memoryUsedPercent      = hostStats.has("hypervisor_memory_usage_ppm") ? (NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_memory_usage_ppm").toString()))) : 0.0;
		double memoryUsed             = NutanixUtil.calculateUsedValues(memoryUsedPercent, memoryCapacity);
		double memoryFree  			  = memoryCapacity - memoryUsed;
		
		dc.setCpuUsagePercent(cpuUsedPercent);
		dc.setCpuUsage(cpuUsed);
		dc.setCpuCapacity(cpuCapacity);
		dc.setCpuFree(cpuFree);
		
		dc.setMemoryUsagePercent(memoryUsedPercent);
		dc.setMemoryUsage(memoryUsed);
		dc.setMemoryCapacity(memoryCapacity);
		dc.setMemoryFree(memoryFree);
		
		// Read and write IOPS are set from ppm fields through ppmToPercentage, unlike the raw
		// integer counts that follow.
		dc.setReadIops(hostStats.has("read_io_ppm") ? (NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("read_io_ppm").toString()))) : 0.0);
		dc.setWriteIops(hostStats.has("write_io_ppm") ? (NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("write_io_ppm").toString()))) : 0.0);
		dc.setContentCacheHitRate(cacheHitPPM);
		dc.setCacheHits(cacheHits);
		dc.setCacheLookups(cacheLookups);
		dc.setCacheLogicalMemoryUsage(hostStats.has("content_cache_logical_memory_usage_bytes") ? (NutanixUtil.convertBytes(2, Long.parseLong(hostStats.get("content_cache_logical_memory_usage_bytes").toString()))) : 0.0);
		dc.setCachePhysicalMemoryUsage(hostStats.has("content_cache_physical_memory_usage_bytes") ? (NutanixUtil.convertBytes(2, Long.parseLong(hostStats.get("content_cache_physical_memory_usage_bytes").toString()))) : 0.0);
		dc.setCacheLogicalSsdUsage(hostStats.has("content_cache_logical_ssd_usage_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_logical_ssd_usage_bytes").toString()))) : 0.0);
		dc.setCachePhysicalSsdUsage(hostStats.has("content_cache_physical_ssd_usage_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_physical_ssd_usage_bytes").toString()))) : 0.0);
		dc.setCacheMemorySaved(hostStats.has("content_cache_saved_memory_usage_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_saved_memory_usage_bytes").toString()))) : 0.0);
		dc.setCacheSsdSaved(hostStats.has("content_cache_saved_ssd_usage_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostStats.get("content_cache_saved_ssd_usage_bytes").toString()))) : 0.0);
		
		// IOPS counts are stored as parsed, with no unit conversion.
		dc.setNumHostIops(hostStats.has("hypervisor_num_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_iops").toString()) : 0);
		dc.setNumHostReadIops(hostStats.has("hypervisor_num_read_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_read_iops").toString()) : 0);
		dc.setNumHostWriteIops(hostStats.has("hypervisor_num_write_iops") ? Integer.parseInt(hostStats.get("hypervisor_num_write_iops").toString()) : 0);
		
		dc.setNumDiskIops(hostStats.has("num_iops") ? Integer.parseInt(hostStats.get("num_iops").toString()) : 0);
		dc.setNumDiskReadIops(hostStats.has("num_read_iops") ? Integer.parseInt(hostStats.get("num_read_iops").toString()) : 0);
		dc.setNumDiskWriteIops(hostStats.has("num_write_iops") ? Integer.parseInt(hostStats.get("num_write_iops").toString()) : 0);
		
		dc.setNumControllerIops(hostStats.has("controller_num_iops") ? Integer.parseInt(hostStats.get("controller_num_iops").toString()) : 0);
		dc.setNumControllerReadIops(hostStats.has("controller_num_read_iops") ? Integer.parseInt(hostStats.get("controller_num_read_iops").toString()) : 0);
		dc.setNumControllerWriteIops(hostStats.has("controller_num_write_iops") ? Integer.parseInt(hostStats.get("controller_num_write_iops").toString()) : 0);
		
		// Each kBps bandwidth value passes through convertBytes with unit argument 1 before it is
		// stored.
		dc.setHostIoBandwidth(hostStats.has("hypervisor_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_io_bandwidth_kBps").toString()))) : 0.0);
		dc.setHostReadIoBandwidth(hostStats.has("hypervisor_read_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_read_io_bandwidth_kBps").toString()))) : 0.0);
		dc.setHostWriteIoBandwidth(hostStats.has("hypervisor_write_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_write_io_bandwidth_kBps").toString()))) : 0.0);
		
		dc.setDiskIoBandwidth(hostStats.has("io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("io_bandwidth_kBps").toString()))) : 0.0);
		dc.setDiskReadIoBandwidth(hostStats.has("read_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("read_io_bandwidth_kBps").toString()))) : 0.0);
		dc.setDiskWriteIoBandwidth(hostStats.has("write_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("write_io_bandwidth_kBps").toString()))) : 0.0);
		
		dc.setControllerIoBandwidth(hostStats.has("controller_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_io_bandwidth_kBps").toString()))) : 0.0);
		dc.setControllerReadIoBandwidth(hostStats.has("controller_read_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_read_io_bandwidth_kBps").toString()))) : 0.0);
		dc.setControllerWriteIoBandwidth(hostStats.has("controller_write_io_bandwidth_kBps") ? (NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_write_io_bandwidth_kBps").toString()))) : 0.0);
		
		// Latencies arrive in microseconds and pass through microToMilli.
		dc.setHostIoLatency(hostStats.has("hypervisor_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_io_latency_usecs").toString())) : 0.0);
		dc.setHostReadIoLatency(hostStats.has("hypervisor_avg_read_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_read_io_latency_usecs").toString())) : 0.0);
		dc.setHostWriteIoLatency(hostStats.has("hypervisor_avg_write_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_write_io_latency_usecs").toString())) : 0.0);
		
		dc.setDiskIoLatency(hostStats.has("avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("avg_io_latency_usecs").toString())) : 0.0);
		
		dc.setControllerIoLatency(hostStats.has("controller_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_io_latency_usecs").toString())) : 0.0);
		dc.setControllerReadIoLatency(hostStats.has("controller_avg_read_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_read_io_latency_usecs").toString())) : 0.0);
		dc.setControllerWriteIoLatency(hostStats.has("controller_avg_write_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_write_io_latency_usecs").toString())) : 0.0);
		
		// usage_stats is read after every stats setter has run, so a missing section keeps the
		// CPU, memory, cache and I/O metrics but sets none of the disk usage fields.
		JSONObject hostUsageStats = json.getJSONObject("usage_stats");
		dc.setDiskUsage(hostUsageStats.has("storage.usage_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.usage_bytes").toString()))) : 0.0);
		dc.setDiskFree(hostUsageStats.has("storage.free_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.free_bytes").toString()))) : 0.0);
		dc.setDiskCapacity(hostUsageStats.has("storage.capacity_bytes") ? (NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.capacity_bytes").toString()))) : 0.0);
		// The zero check avoids dividing by zero capacity; otherwise, for example, usage 40.0,
		// free 120.0 and capacity 160.0 give 25.0 and 75.0 percent.
		if(dc.getDiskCapacity() == 0) {
			// capacity is ZERO
			dc.setDiskUsagePercentage(0.0);
			dc.setDiskFreePercentage(0.0);
		}else {
			dc.setDiskUsagePercentage((dc.getDiskUsage()/dc.getDiskCapacity())*100);
			dc.setDiskFreePercentage((dc.getDiskFree()/dc.getDiskCapacity())*100);
		}
	}

}
