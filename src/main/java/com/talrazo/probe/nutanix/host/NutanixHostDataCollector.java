/*
 * Collects one Nutanix host's configuration and performance figures through the Prism REST API,
 * fills a NutanixHostDCBean, and turns it into an XML string that is returned in a result map.
 * startDatacollection decodes the credentials and chooses an API: the v2 hosts API, or for Prism
 * Central credentials the v4 clustermgmt config and stats APIs. It then passes the parsed JSON to
 * a config parser and a metrics parser for that version. A non-200 response or an exception from
 * the requests marks the bean unavailable with error code 10002, while a parsing error only stops
 * the filling of further fields; in both cases the bean is still formatted and the map reports
 * SUCCESS. Only an exception outside the fetch, such as a missing config key, yields a FAILED map.
 */
package com.talrazo.probe.nutanix.host;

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
 * discover and startDatacollection both return a map holding either OperationStatus and
 * xmlResponse, or STATUS, ErrorMessage and Exception when the outer catch is reached.
 */
public class NutanixHostDataCollector implements DiscoveryInterface {

	/**
	 * Set by discover and never reset in this class, so once discover has run, every later
	 * startDatacollection call on the same instance also marks its bean as a discovery run.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Copied into the bean on the success path; no code in this class changes it from 1, while the
	 * failure paths set availability 0 directly on the bean.
	 */
	private int availability = 1;

	/**
	 * Marks the instance as discovering before delegating, so the bean gets setDiscovery(true);
	 * the returned map is exactly the one startDatacollection builds.
	 */
	@SuppressWarnings("unchecked")
	public HashMap discover(Hashtable config) {
		this.isDiscovery = true;
		HashMap map = startDatacollection(config);

		return map;
	}

	/**
	 * Expects config to hold mid, locid, ct as numeric text, mt, the host's Uuid, and credentials
	 * as Base64 of a JSON array. Control goes fetch, parse, then format. Response time is measured
	 * from collectiontime, which is taken before any HTTP call or parsing, so it covers the whole
	 * run.
	 */
	@SuppressWarnings("unchecked")
	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap();
		long collectiontime = System.currentTimeMillis();
		try {

			// toString on a missing key throws NullPointerException, which the outer catch turns
			// into a FAILED map with no XML.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			String mtype = (String) config.get("mt");

			// getting credentials
			JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
			// Only the first element of the decoded credentials array is used; an empty array
			// makes getJSONObject throw and ends in a FAILED map. The four getString calls below
			// throw if hostname, port, username or password is absent.
			JSONObject credential = credentials.getJSONObject(0);
			String hostName = credential.getString("hostname");
			String port = credential.getString("port");
			String userName = credential.getString("username");
			String password = credential.getString("password");
			// Read with a cast rather than toString, so unlike mid a missing Uuid does not throw
			// here.
			String uuid = (String) config.get("Uuid");

			// Only a credential_type exactly equal to NUTANIX_PRISM_CENTRAL switches to the v4
			// APIs; a missing or different value keeps the v2 path.
			boolean isCentralCredential = credential.has("credential_type")
					? credential.get("credential_type").toString().equals("NUTANIX_PRISM_CENTRAL")
					: false;
			// Used only on the v4 path, which rejects it while it is still empty, i.e. when the
			// credential has no cluster_uuid.
			String clusterUuid = "";
			if(credential != null && credential.has("cluster_uuid")) {
				clusterUuid = credential.getString("cluster_uuid");
			}
			NutanixHostDCBean dc = new NutanixHostDCBean();
			dc.setMid(mid);
			dc.setLocid(locid);
			// Non-numeric ct text throws NumberFormatException before any HTTP call, giving a
			// FAILED map.
			dc.setCt(Long.parseLong(ct));
			dc.setMt(mtype);
			// The flag is only ever set to true here; on a plain collection the bean keeps its own
			// default.
			if (isDiscovery) {
				dc.setDiscovery(isDiscovery);
			}

			try {

				// fetching Host Config Data and Metrics from API
				String api = "/api/nutanix/v2.0/hosts";
				// Stays null on the v2 path, and the status check below treats null as success, so
				// on v2 the main response alone decides.
				Response<JSONObject> perfResponse = null;
				if(isCentralCredential) {
					// Throwing here lands in the catch below, so a Prism Central credential
					// without cluster_uuid is reported as an unavailable host rather than as a
					// FAILED map.
					if(clusterUuid == null || clusterUuid == "" || clusterUuid.equals("")) {
						throw new Exception("UUID should not be null for fetching via v4");
					}
					// For v4 the config request becomes .../clusters/{clusterUuid}/hosts/{uuid}
					// once the shared append below adds the host uuid.
					api = "/api/clustermgmt/v4.0/config/clusters/" + clusterUuid + "/hosts";
					// The stats call is bounded by start and end time strings from NutanixUtil,
					// and it is sent before the config request.
					String queryParams = "$startTime=" + NutanixUtil.getOneMintueAgoTimeInString()
					+ "&$endTime=" + NutanixUtil.getCurrentTimeInString();
					perfResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password,
							"/api/clustermgmt/v4.0/stats/clusters/" + clusterUuid + "/hosts/"
							+ uuid + "?" + queryParams);
				}
				// One request serves both versions: the v2 host object carries config and stats
				// together, while the v4 body here carries only config.
				Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName,
						password, api + "/" + uuid);

				// Success needs the main response at 200 and, on v4, the stats response at 200 as
				// well. For example, config 200 with stats 500 goes to the else branch.
				if (response.getStatusCode() == 200 && (perfResponse == null || perfResponse.getStatusCode() == 200)) {

					JSONObject json = response.getBody();

					// adding values of key for dc format in NutanixHostConfigBean through host config
					try {
						if(isCentralCredential) {
							// v4 config is parsed with no disk list because the v4 body carries
							// its own disk array. json is then switched to the stats body so that
							// fetchHostMetrics reads metrics rather than config.
							fetchHostConfigData(json, null, dc, isCentralCredential);
							// If the stats response is missing, this exception skips the metrics,
							// and the config already stored stays in the bean.
							if(perfResponse == null) throw new Exception("performance response should not be null on central credentials");
							json = perfResponse.getBody();
						}
						else {
							// fetching disks data from API
							Response<JSONObject> diskResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port,
									userName, password, "/api/nutanix/v2.0/disks");

							// When the disks call fails, no config data is stored at all, but
							// metrics below are still parsed from the host body.
							if (diskResponse.getStatusCode() == 200) {
								fetchHostConfigData(json, diskResponse.getBody(), dc, isCentralCredential);
							}
						}

						// Adding metrics values to dc bean
						fetchHostMetrics(json, dc, isCentralCredential);

					}

					catch (Exception e) {
						// A parse or conversion error stops filling at that point; fields set
						// before it stay in the bean, and the run still counts as available below.
						e.printStackTrace();
					}

					// to calculate response time
					dc.setAvailability(availability);
					// On the success path script availability is 0 and script response time is -1;
					// the failure paths use 1 and 0 instead.
					dc.setScript_availability(0);
					dc.setScript_responsetime(-1L);
					// Elapsed time spans both HTTP calls and parsing; for example, starting at
					// 1000 ms and reaching this line at 1850 ms gives 850.
					long responsetime = System.currentTimeMillis() - collectiontime;
					dc.setResponseTime(responsetime);

				} else {
					// When the config call succeeded but the stats call did not, the stats
					// response is logged instead, because it carries the failing status. For
					// example, config 200 with stats 401 logs 401.
					if(response.getStatusCode() == 200 && perfResponse != null && perfResponse.getStatusCode() != 200)
						response = perfResponse;
					
					// Logging sits in its own try so that an error while reading the response
					// cannot skip marking the bean unavailable below.
					try {
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("Nutanix Host status code not 200:").append(mid).append("\n");
						stringBuilder.append("Response Status:").append(response.getStatusCode()).append("\n");
						stringBuilder.append("Response Body:").append(response.getBody()).append("\n");
						stringBuilder.append("Response error body:").append(response.getErrorBody()).append("\n");
						stringBuilder.append("Response error Message:").append(response.getResponseMessage());

						EUMLog.log("DEBUG", stringBuilder.toString());
					} catch (Exception e) {
						EUMLog.log("DEBUG", "Exception printing logs for Nutanix Host statusCode!200");
						e.printStackTrace();
					}
					EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
					// These are the same failure settings as in the outer catch: error code 10002,
					// availability 0, script availability 1 with the host-issue message from
					// FormatUtil, and both response times 0.
					dc.setError_code(10002);
					dc.setAvailability(0);
					dc.setScript_availability(1);
					dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					dc.setScript_responsetime(0L);
					dc.setResponseTime(0L);
				}

			} catch (Exception e) {
				// Reached on any exception from the HTTP helper calls or from the missing
				// cluster_uuid check. The bean still goes to the formatter below, so the caller
				// gets SUCCESS with an XML that carries the error code.
				EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
				dc.setError_code(10002);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0L);
				dc.setResponseTime(0L);
				e.printStackTrace();
			}

			// Formatting runs on both the success and failure paths, so the XML always reflects
			// whatever the bean holds at this point.
			NutanixHostDataFormatter dcFormat = new NutanixHostDataFormatter();
			dcFormat.format(dc);
			String xmlResponse = dcFormat.getXMLString();

			EUMLog.log("DEBUG", "NutanixHostDataCollector: xmlresponse=" + xmlResponse);

			// Properties is a Hashtable, so putAll copies both entries into the result map.
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);

		} catch (Exception e) {
			// Only exceptions from reading config, decoding credentials, building the bean or
			// formatting reach here, and the map then has no xmlResponse.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Dispatches on the API version; diskJson is used only by the v2 parser and is null on the v4
	 * call.
	 */
	private void fetchHostConfigData(JSONObject json, JSONObject diskJson, NutanixHostDCBean dc, boolean isCentralCredential)
			throws JSONException {
		if(isCentralCredential) {
			fetchHostConfigDataFromV4(json, dc);
		} else {
			fetchHostConfigDataFromV2(json, diskJson, dc);
		}
	}
	
	/**
	 * 
	 * @param json config data of hypervisor
	 * @param dc object of Host DC Bean
	 * @throws JSONException
	 */
	private void fetchHostConfigDataFromV4(JSONObject json, NutanixHostDCBean dc) throws JSONException {
		// instance of Host Config Bean
		NutanixHostConfigDataBean configData = new NutanixHostConfigDataBean();

		// adding key values to configData
		if (NutanixUtil.valueFromNestedKey(json, "data", "hostname") != null) {
			// v4 fields sit under the top-level data object and are looked up by nested key path;
			// a null result leaves that bean field at its default. Each lookup runs twice, once to
			// test and once to read.
			configData.setName(NutanixUtil.valueFromNestedKey(json, "data", "hostname").toString());
		}
		
		if (NutanixUtil.valueFromNestedKey(json, "data", "hostType") != null) {
			configData.setHostType(NutanixUtil.valueFromNestedKey(json, "data", "hostType").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "fullName") != null) {
			configData.setHypervisorFullName(NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "fullName").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "type") != null) {
			configData.setHypervisorType(NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "type").toString());
		}

		// The hypervisor and controller VM addresses are nested under externalAddress.ipv4.value.
		if (NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "externalAddress", "ipv4", "value") != null) {
			configData.setHypervisorAddress(NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "externalAddress", "ipv4", "value").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "controllerVm", "externalAddress", "ipv4", "value") != null) {
			configData.setControllerVmIp(NutanixUtil.valueFromNestedKey(json, "data", "controllerVm", "externalAddress", "ipv4", "value").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "blockModel") != null) {
			configData.setBlockModel(NutanixUtil.valueFromNestedKey(json, "data", "blockModel").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "cpuModel") != null) {
			configData.setCpuModel(NutanixUtil.valueFromNestedKey(json, "data", "cpuModel").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "state") != null) {
			configData.setHypervisorState(NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "state").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "nodeStatus") != null) {
			configData.setState(NutanixUtil.valueFromNestedKey(json, "data", "nodeStatus").toString());
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuCores") != null) {
			// Counts are parsed through their text form with Integer.valueOf, so text that is not
			// a plain integer throws NumberFormatException and ends parsing in the caller's catch.
			configData.setNumCpuCores(Integer.valueOf(NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuCores").toString()));
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuThreads") != null) {
			configData.setNumCPUThreads(Integer.valueOf(NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuThreads").toString()));
		}
		
		if (NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuSockets") != null) {
			configData.setNumSockets(Integer.valueOf(NutanixUtil.valueFromNestedKey(json, "data", "numberOfCpuSockets").toString()));
		}

		if (NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "numberOfVms") != null) {
			configData.setNumVMs(Integer.valueOf(NutanixUtil.valueFromNestedKey(json, "data", "hypervisor", "numberOfVms").toString()));
		}
		
		if (NutanixUtil.valueFromNestedKey(json, "data", "disk") != null) {
			// The disk count is the length of the data.disk array; the cast throws
			// ClassCastException if that value is not a JSONArray.
			JSONArray diskList = (JSONArray) NutanixUtil.valueFromNestedKey(json, "data", "disk");
			configData.setNumDisks(diskList.length());
		}
		
		// These three keys are read from the top level of the response, not from under data like
		// the fields above.
		if (json.has("monitored")) {
			configData.setMonitored(Boolean.valueOf(json.get("monitored").toString()));
		}

		if (json.has("metadata_store_status")) {
			configData.setMetadataStoreStatus(json.get("metadata_store_status").toString());
		}

		if (json.has("metadata_store_status_message")) {
			configData.setMetadataStoreStatusMessage(json.get("metadata_store_status_message").toString());
		}

		// adding config data to dc
		dc.setConfigData(configData);
	}
	
	/**
	 * 
	 * @param json config data of hypervisor
	 * @param diskJson JSONObject of all disks
	 * @param dc object of Host DC Bean
	 * @throws JSONException
	 */
	private void fetchHostConfigDataFromV2(JSONObject json, JSONObject diskJson, NutanixHostDCBean dc) throws JSONException {
		// instance of Host Config Bean
		NutanixHostConfigDataBean configData = new NutanixHostConfigDataBean();

		// adding key values to configData
		if (json.has("name")) {
			// v2 host objects are flat, so each field is read directly by key, and absent keys
			// leave the bean field at its default.
			configData.setName(json.get("name").toString());
		}

		if (json.has("host_type")) {
			configData.setHostType(json.get("host_type").toString());
		}

		if (json.has("hypervisor_full_name")) {
			configData.setHypervisorFullName(json.get("hypervisor_full_name").toString());
		}

		if (json.has("hypervisor_type")) {
			configData.setHypervisorType(json.get("hypervisor_type").toString());
		}

		if (json.has("hypervisor_address")) {
			configData.setHypervisorAddress(json.get("hypervisor_address").toString());
		}

		if (json.has("service_vmexternal_ip")) {
			configData.setControllerVmIp(json.get("service_vmexternal_ip").toString());
		}

		if (json.has("block_model")) {
			configData.setBlockModel(json.get("block_model").toString());
		}

		if (json.has("cpu_model")) {
			configData.setCpuModel(json.get("cpu_model").toString());
		}

		if (json.has("monitored")) {
			configData.setMonitored(Boolean.valueOf(json.get("monitored").toString()));
		}

		if (json.has("state")) {
			configData.setState(json.get("state").toString());
		}

		if (json.has("hypervisor_state")) {
			configData.setHypervisorState(json.get("hypervisor_state").toString());
		}

		if (json.has("metadata_store_status")) {
			configData.setMetadataStoreStatus(json.get("metadata_store_status").toString());
		}

		if (json.has("metadata_store_status_message")) {
			configData.setMetadataStoreStatusMessage(json.get("metadata_store_status_message").toString());
		}

		if (json.has("num_cpu_cores")) {
			configData.setNumCpuCores(Integer.valueOf(json.get("num_cpu_cores").toString()));
		}

		if (json.has("num_cpu_threads")) {
			configData.setNumCPUThreads(Integer.valueOf(json.get("num_cpu_threads").toString()));
		}

		if (json.has("num_cpu_sockets")) {
			configData.setNumSockets(Integer.valueOf(json.get("num_cpu_sockets").toString()));
		}

		if (json.has("num_vms")) {
			configData.setNumVMs(Integer.valueOf(json.get("num_vms").toString()));
		}

		// A missing disk response, or one without entities, gives a null array, which the loop
		// condition treats as zero disks.
		JSONArray diskArray = diskJson != null && diskJson.has("entities") ? diskJson.getJSONArray("entities") : null;

		// Counts the disks whose node_uuid equals this host's uuid. For example, entities with
		// node_uuid A, B, A and host uuid A give 2.
		int totalDisks = 0;

		// storing number of disks
		for (int i = 0; diskArray != null && i < diskArray.length(); i++) {

			JSONObject obj = diskArray.getJSONObject(i);
			String uuid = obj.has("node_uuid") ? obj.getString("node_uuid") : null;

			// Read on every pass; getString throws if the host has no uuid, but only when at least
			// one disk entity exists.
			String hostUuid = json.getString("uuid");

			if (uuid != null && uuid.equals(hostUuid)) {
				totalDisks++;
			}
		}

		// adding number of disks to configData
		configData.setNumDisks(totalDisks);

		// adding config data to dc
		dc.setConfigData(configData);

	}

	/**
	 * 
	 * @param json          metrics data of hypervisor
	 * @param dc            object of Host DC Bean
	 * @param isCentralCredential whether the v4 API is used
	 * @throws Exception 
	 */
	private void fetchHostMetrics(JSONObject json, NutanixHostDCBean dc, boolean isCentralCredential) throws Exception {
		// Picks the parser that matches the body passed in: the v4 stats body or the v2 host
		// object.
		if(isCentralCredential) {
			fetchHostMetricsFromV4(json, dc);
		} else {
			fetchHostMetricsFromV2(json, dc);
		}
	}
	
	/**
	 * Each v4 stat is read by getPerformanceValueFromJSON from data.<name>.value, and a null
	 * result becomes 0 for that metric. Used CPU and memory come from calculateUsedValues applied
	 * to the percent and the capacity.
	 */
	private void fetchHostMetricsFromV4(JSONObject json, NutanixHostDCBean dc) throws Exception {
		//CPU Metrics
		double cpuCapacity = (NutanixUtil.getPerformanceValueFromJSON(json, "data","cpuCapacityHz", "value") != null)
				? NutanixUtil.hzToGHz(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data","cpuCapacityHz", "value").toString()))
				: 0;
		// Parsed with Integer.parseInt, so the ppm text must be a plain integer.
		double cpuUsedPercent = (NutanixUtil.getPerformanceValueFromJSON(json, "data","hypervisorCpuUsagePpm", "value") != null)
				? NutanixUtil.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data","hypervisorCpuUsagePpm", "value").toString()))
				: 0;
		double cpuUsed = NutanixUtil.calculateUsedValues(cpuUsedPercent, cpuCapacity);
		// Free is capacity minus used, in the capacity's unit; for example, capacity 10 and used 4
		// give free 6.
		double cpuFree = cpuCapacity - cpuUsed;
		
		//Memory Metrics
		double memoryCapacity = (NutanixUtil.getPerformanceValueFromJSON(json, "data","memoryCapacityBytes", "value") != null)
				? NutanixUtil.convertBytes(3,
						Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data","memoryCapacityBytes", "value").toString()))
				: 0;
		double memoryUsedPercent = (NutanixUtil.getPerformanceValueFromJSON(json, "data","aggregateHypervisorMemoryUsagePpm", "value") != null)
				? NutanixUtil.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data","aggregateHypervisorMemoryUsagePpm", "value").toString()))
				: 0;
		double memoryUsed = NutanixUtil.calculateUsedValues(memoryUsedPercent, memoryCapacity);
		double memoryFree = memoryCapacity - memoryUsed;
		
		//Updating CPU and Memory metrics to DC 
		dc.setCpuUsagePercent(cpuUsedPercent);
		dc.setCpuUsage(cpuUsed);
		dc.setCpuCapacity(cpuCapacity);
		dc.setCpuFree(cpuFree);
		dc.setMemoryUsagePercent(memoryUsedPercent);
		dc.setMemoryUsage(memoryUsed);
		dc.setMemoryCapacity(memoryCapacity);
		dc.setMemoryFree(memoryFree);
		
		//Controller IO Metrics
		dc.setNumControllerIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumIops", "value") != null)
				? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumIops", "value").toString())
				: 0);
		dc.setNumControllerReadIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumReadIops", "value") != null)
				? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumReadIops", "value").toString())
				: 0);
		dc.setNumControllerWriteIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumWriteIops", "value") != null)
				? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumWriteIops", "value").toString())
				: 0);
		// Bandwidth values go through convertBytes at level 1, while memory and storage use level
		// 3.
		dc.setControllerReadIoBandwidth((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerReadIoBandwidthKbps", "value") != null)
				? NutanixUtil.convertBytes(1, Long.parseLong(
						NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerReadIoBandwidthKbps", "value").toString()))
				: 0);
		dc.setControllerWriteIoBandwidth((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerWriteIoBandwidthKbps", "value") != null)
				? NutanixUtil.convertBytes(1, Long.parseLong(
						NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerWriteIoBandwidthKbps", "value").toString()))
				: 0);
		// The combined controller bandwidth is read plus write, taken after both are set, so those
		// two setters must stay above it; for example, 30 and 20 give 50.
		dc.setControllerIoBandwidth(dc.getControllerReadIoBandwidth() + dc.getControllerWriteIoBandwidth());
		// Latencies from the Usecs keys pass through microToMilli, and a missing key gives 0.
		dc.setControllerIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgIoLatencyUsecs", "value") != null)
				? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgIoLatencyUsecs", "value").toString()))
				: 0);
		dc.setControllerReadIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgReadIoLatencyUsecs", "value") != null)
				? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgReadIoLatencyUsecs", "value").toString()))
				: 0);
		dc.setControllerWriteIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgWriteIoLatencyUsecs", "value") != null)
				? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgWriteIoLatencyUsecs", "value").toString()))
				: 0);
		
		//Disk/Storage Metrics
		dc.setDiskUsage((NutanixUtil.getPerformanceValueFromJSON(json, "data","storageUsageBytes", "value") != null)
				? NutanixUtil.convertBytes(3,
						Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data","storageUsageBytes", "value").toString()))
				: 0);
		dc.setDiskFree((NutanixUtil.getPerformanceValueFromJSON(json, "data","freePhysicalStorageBytes", "value") != null)
				? NutanixUtil.convertBytes(3,
						Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data","freePhysicalStorageBytes", "value").toString()))
				: 0);
		dc.setDiskCapacity((NutanixUtil.getPerformanceValueFromJSON(json, "data","storageCapacityBytes", "value") != null)
				? NutanixUtil.convertBytes(3,
						Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data","storageCapacityBytes", "value").toString()))
				: 0);
		// Guards the division: with capacity 0 both percentages are 0. Otherwise usage 40, free
		// 160 and capacity 200 give 20 and 80.
		if (dc.getDiskCapacity() == 0) {
			dc.setDiskUsagePercentage(0);
			dc.setDiskFreePercentage(0);
		} else {
			dc.setDiskUsagePercentage((dc.getDiskUsage() / dc.getDiskCapacity()) * 100);
			dc.setDiskFreePercentage((dc.getDiskFree() / dc.getDiskCapacity()) * 100);
		}
	}

	/**
	 * The v2 host object holds stats and usage_stats sub-objects, with capacities at the top
	 * level. getJSONObject throws if either sub-object is missing, and the caller's catch keeps
	 * whatever was set before that.
	 */
	private void fetchHostMetricsFromV2(JSONObject json, NutanixHostDCBean dc) throws Exception {
		// Host Stats 1
		JSONObject hostStats = json.getJSONObject("stats");

		// Content Cache Data
		double cacheHitPPM = (hostStats.has("content_cache_hit_ppm"))
				? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("content_cache_hit_ppm").toString()))
				: 0;
		long cacheLookups = (hostStats.has("content_cache_num_lookups"))
				? Long.parseLong(hostStats.get("content_cache_num_lookups").toString())
				: 0;
		// Cache hits come from applying the hit percentage to the lookup count and rounding to a
		// whole number; both inputs default to 0 when absent.
		long cacheHits = Math.round(NutanixUtil.calculateUsedValues(cacheHitPPM, cacheLookups));

		// CPU Stats Data
		double cpuCapacity = (json.has("cpu_capacity_in_hz"))
				? NutanixUtil.hzToGHz(Long.parseLong(json.get("cpu_capacity_in_hz").toString()))
				: 0;
		// The CPU percentage comes from the stats object, while CPU and memory capacity come from
		// the top-level host object.
		double cpuUsedPercent = (hostStats.has("hypervisor_cpu_usage_ppm"))
				? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_cpu_usage_ppm").toString()))
				: 0;
		double cpuUsed = NutanixUtil.calculateUsedValues(cpuUsedPercent, cpuCapacity);
		double cpuFree = cpuCapacity - cpuUsed;

		// Memory Stats Data
		double memoryCapacity = (json.has("memory_capacity_in_bytes"))
				? NutanixUtil.convertBytes(3, Long.parseLong(json.get("memory_capacity_in_bytes").toString()))
				: 0;
		double memoryUsedPercent = (hostStats.has("hypervisor_memory_usage_ppm"))
				? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("hypervisor_memory_usage_ppm").toString()))
				: 0;
		double memoryUsed = NutanixUtil.calculateUsedValues(memoryUsedPercent, memoryCapacity);
		double memoryFree = memoryCapacity - memoryUsed;

		// setting values to DC
		dc.setCpuUsagePercent(cpuUsedPercent);
		dc.setCpuUsage(cpuUsed);
		dc.setCpuCapacity(cpuCapacity);
		dc.setCpuFree(cpuFree);
		dc.setMemoryUsagePercent(memoryUsedPercent);
		dc.setMemoryUsage(memoryUsed);
		dc.setMemoryCapacity(memoryCapacity);
		dc.setMemoryFree(memoryFree);

		// setting stats data to dc
		dc.setReadIops((hostStats.has("read_io_ppm"))
				? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("read_io_ppm").toString()))
				: 0);
		// Both the read value above and this write value come from ppm keys passed through
		// ppmToPercentage, not from operation counts.
		dc.setWriteIops((hostStats.has("write_io_ppm"))
				? NutanixUtil.ppmToPercentage(Integer.parseInt(hostStats.get("write_io_ppm").toString()))
				: 0);
		dc.setContentCacheHitRate(cacheHitPPM);
		dc.setCacheHits(cacheHits);
		dc.setCacheLookups(cacheLookups);
		// Cache memory usage goes through convertBytes at level 2, while the SSD usage and savings
		// below use level 3.
		dc.setCacheLogicalMemoryUsage((hostStats.has("content_cache_logical_memory_usage_bytes"))
				? NutanixUtil.convertBytes(2,
						Long.parseLong(hostStats.get("content_cache_logical_memory_usage_bytes").toString()))
						: 0);
		dc.setCachePhysicalMemoryUsage((hostStats.has("content_cache_physical_memory_usage_bytes"))
				? NutanixUtil.convertBytes(2,
						Long.parseLong(hostStats.get("content_cache_physical_memory_usage_bytes").toString()))
						: 0);
		dc.setCacheLogicalSsdUsage((hostStats.has("content_cache_logical_ssd_usage_bytes"))
				? NutanixUtil.convertBytes(3,
						Long.parseLong(hostStats.get("content_cache_logical_ssd_usage_bytes").toString()))
						: 0);
		dc.setCachePhysicalSsdUsage((hostStats.has("content_cache_physical_ssd_usage_bytes"))
				? NutanixUtil.convertBytes(3,
						Long.parseLong(hostStats.get("content_cache_physical_ssd_usage_bytes").toString()))
						: 0);
		dc.setCacheMemorySaved((hostStats.has("content_cache_saved_memory_usage_bytes"))
				? NutanixUtil.convertBytes(3,
						Long.parseLong(hostStats.get("content_cache_saved_memory_usage_bytes").toString()))
						: 0);
		dc.setCacheSsdSaved((hostStats.has("content_cache_saved_ssd_usage_bytes"))
				? NutanixUtil.convertBytes(3,
						Long.parseLong(hostStats.get("content_cache_saved_ssd_usage_bytes").toString()))
						: 0);

		// IO Data
		dc.setNumHostIops((hostStats.has("hypervisor_num_iops"))
				? Integer.parseInt(hostStats.get("hypervisor_num_iops").toString())
				: 0);
		dc.setNumHostReadIops((hostStats.has("hypervisor_num_read_iops"))
				? Integer.parseInt(hostStats.get("hypervisor_num_read_iops").toString())
				: 0);
		dc.setNumHostWriteIops((hostStats.has("hypervisor_num_write_iops"))
				? Integer.parseInt(hostStats.get("hypervisor_num_write_iops").toString())
				: 0);
		// Host, disk and controller IOPS are separate counter groups, each with total, read and
		// write keys, and every one defaults to 0.
		dc.setNumDiskIops((hostStats.has("num_iops")) ? Integer.parseInt(hostStats.get("num_iops").toString()) : 0);
		dc.setNumDiskReadIops(
				(hostStats.has("num_read_iops")) ? Integer.parseInt(hostStats.get("num_read_iops").toString()) : 0);
		dc.setNumDiskWriteIops(
				(hostStats.has("num_write_iops")) ? Integer.parseInt(hostStats.get("num_write_iops").toString()) : 0);
		dc.setNumControllerIops((hostStats.has("controller_num_iops"))
				? Integer.parseInt(hostStats.get("controller_num_iops").toString())
				: 0);
		dc.setNumControllerReadIops((hostStats.has("controller_num_read_iops"))
				? Integer.parseInt(hostStats.get("controller_num_read_iops").toString())
				: 0);
		dc.setNumControllerWriteIops((hostStats.has("controller_num_write_iops"))
				? Integer.parseInt(hostStats.get("controller_num_write_iops").toString())
				: 0);

		// Every kBps bandwidth goes through convertBytes at level 1. Here the controller total is
		// read from its own key rather than summed as on v4.
		dc.setHostIoBandwidth((hostStats.has("hypervisor_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_io_bandwidth_kBps").toString()))
						: 0);
		dc.setHostReadIoBandwidth((hostStats.has("hypervisor_read_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_read_io_bandwidth_kBps").toString()))
						: 0);
		dc.setHostWriteIoBandwidth((hostStats.has("hypervisor_write_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("hypervisor_write_io_bandwidth_kBps").toString()))
						: 0);
		dc.setDiskIoBandwidth((hostStats.has("io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("io_bandwidth_kBps").toString()))
						: 0);
		dc.setDiskReadIoBandwidth((hostStats.has("read_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("read_io_bandwidth_kBps").toString()))
						: 0);
		dc.setDiskWriteIoBandwidth((hostStats.has("write_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("write_io_bandwidth_kBps").toString()))
						: 0);
		dc.setControllerIoBandwidth((hostStats.has("controller_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_io_bandwidth_kBps").toString()))
						: 0);
		dc.setControllerReadIoBandwidth((hostStats.has("controller_read_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_read_io_bandwidth_kBps").toString()))
						: 0);
		dc.setControllerWriteIoBandwidth((hostStats.has("controller_write_io_bandwidth_kBps"))
				? NutanixUtil.convertBytes(1, Long.parseLong(hostStats.get("controller_write_io_bandwidth_kBps").toString()))
						: 0);

		// Each usecs latency passes through microToMilli, and a missing key sets 0.
		dc.setHostIoLatency((hostStats.has("hypervisor_avg_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_io_latency_usecs").toString()))
						: 0);
		dc.setHostReadIoLatency(
				(hostStats.has("hypervisor_avg_read_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_read_io_latency_usecs").toString()))
						: 0);
		dc.setHostWriteIoLatency(
				(hostStats.has("hypervisor_avg_write_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("hypervisor_avg_write_io_latency_usecs").toString()))
						: 0);
		dc.setDiskIoLatency(
				(hostStats.has("avg_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("avg_io_latency_usecs").toString()))
						: 0);
		dc.setControllerIoLatency(
				(hostStats.has("controller_avg_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_io_latency_usecs").toString()))
						: 0);
		dc.setControllerReadIoLatency(
				(hostStats.has("controller_avg_read_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_read_io_latency_usecs").toString()))
						: 0);
		dc.setControllerWriteIoLatency(
				(hostStats.has("controller_avg_write_io_latency_usecs"))
				? NutanixUtil.microToMilli(Long.parseLong(hostStats.get("controller_avg_write_io_latency_usecs").toString()))
						: 0);

		// Host Stats 2
		JSONObject hostUsageStats = json.getJSONObject("usage_stats");
		// Storage figures come from usage_stats, whose key names contain dots and are read as
		// literal names.
		dc.setDiskUsage((hostUsageStats.has("storage.usage_bytes"))
				? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.usage_bytes").toString()))
						: 0);
		dc.setDiskFree((hostUsageStats.has("storage.free_bytes"))
				? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.free_bytes").toString()))
						: 0);
		dc.setDiskCapacity((hostUsageStats.has("storage.capacity_bytes"))
				? NutanixUtil.convertBytes(3, Long.parseLong(hostUsageStats.get("storage.capacity_bytes").toString()))
						: 0);
		// Same zero-capacity guard as in the v4 parser; for example, usage 30 and capacity 120
		// give 25 percent.
		if (dc.getDiskCapacity() == 0) {
			dc.setDiskUsagePercentage(0);
			dc.setDiskFreePercentage(0);
		} else {
			dc.setDiskUsagePercentage((dc.getDiskUsage() / dc.getDiskCapacity()) * 100);
			dc.setDiskFreePercentage((dc.getDiskFree() / dc.getDiskCapacity()) * 100);
		}
	}

}
