/*
 * Collects monitoring data for one VMware Cloud Director monitor. It reads connection settings and
 * child-id mappings from the config table and gets an API version and bearer token from
 * VCDSessionManager. It then sends REST GETs for the instance, provider VDCs, cells and
 * organizations. Every fetch writes into the single VCDInstanceDCBean field, and aggregateStats
 * then derives totals and percentages from the lists already stored there. Once connection
 * handling starts, the finally block formats the bean to XML and returns it with OperationStatus
 * SUCCESS, so failures appear only as an error code and availability 0 inside the XML.
 */
package com.talrazo.probe.vclouddirector.vmwareclouddirector;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.vclouddirector.sessions.VCDSessionManager;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data collector for VMware Cloud Director
 */
public class VCDInstanceDataCollector implements DiscoveryInterface {

	/**
	 * Set to true only by discover and never reset, so once discover has run on this instance,
	 * every later run reports itself as discovery.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Starts at 1 and is set to 0 by any of the catch blocks; nothing sets it back to 1 on this
	 * instance.
	 */
	private int availability = 1; // 0: fail 1: success
	/**
	 * Shared accumulator: each fetch method and aggregateStats write into it, and the formatter in
	 * the finally block reads it.
	 */
	private VCDInstanceDCBean vcdDC = new VCDInstanceDCBean();

	/**
	 * Maps a PVDC uuid, as produced by extractUuidFromHref, to its configuration id; fetchPVDCs
	 * reads it and falls back to an empty cid when the uuid is absent.
	 */
	private JSONObject pvdcConfigDetailsUuidVsCid = null;
	/**
	 * Maps a cell id to its configuration id for parseCellsArray; it is keyed by the raw "id"
	 * field, not by an href-derived uuid.
	 */
	private JSONObject cellConfigDetailsUuidVsCid = null;

	@Override
	public HashMap discover(Hashtable config) {
		// Discovery uses the same collection path; the only difference is the flag handed to the
		// bean.
		this.isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {

		HashMap map = new HashMap();

		// Set basic configuration
		vcdDC.setCt(Long.parseLong((String) config.get("ct")));
		// These reads run outside any try block. A missing mid, mt or locid throws
		// NullPointerException from toString, and a missing or non-numeric ct throws from
		// parseLong, so in those cases no XML map is returned.
		vcdDC.setMid(config.get("mid").toString());
		vcdDC.setMt(config.get("mt").toString());
		vcdDC.setLocid(config.get("locid").toString());
		vcdDC.setDiscovery(isDiscovery);

		// Logged before any request so the config can be inspected even when collection fails.
		logConfigData(config);

		// Load child uuid to cid mappings from the config

		try {
			// Expected shape is {"ProviderVdc":{"Values":{uuid:cid}},"cell":{"Values":{id:cid}}}.
			// If CHILD_IDS is absent the cast yields null, the has call throws, and the catch
			// empties both maps.
			JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");

			// If a key is present but lacks "Values", getJSONObject throws, and the catch resets
			// both maps, including a cell map that was valid.
			pvdcConfigDetailsUuidVsCid = childConfigDetails.has("ProviderVdc")
					? ((JSONObject) childConfigDetails.get("ProviderVdc")).getJSONObject("Values")
					: new JSONObject();

			cellConfigDetailsUuidVsCid = childConfigDetails.has("cell")
					? ((JSONObject) childConfigDetails.get("cell")).getJSONObject("Values")
					: new JSONObject();

		} catch (Exception e) {
			EUMLog.log("VMWARE_CLOUD_DIRECTOR", "Exception while fetching child details config from cache- mid : " + vcdDC.getMid());
			pvdcConfigDetailsUuidVsCid = new JSONObject();
			cellConfigDetailsUuidVsCid = new JSONObject();
		}

		// Extract connection details
		String hostname = (String) config.get("HostName");
		String port = (String) config.get("Port");
		String username = (String) config.get("UserName");
		String password = (String) config.get("Password");

		// Every request URL below is appended to this base, so hostname and port shape all
		// endpoints.
		String baseUrl = VCDSessionManager.buildBaseUrl(hostname, port);

		// The steps run in order, and an exception from any step skips all later ones. Anything
		// already written to vcdDC is still formatted. aggregateStats runs only when every earlier
		// step succeeded; fetchVCDCells never throws because it handles its own errors.
		try {
			// Get API version
			String apiVersion = VCDSessionManager.getApiVersion(hostname, port, username, password);

			// Get authentication token for data collection
			String bearerToken = VCDSessionManager.getBearerToken(hostname, port, username, password);

			// Fetch VCD instance data
			fetchVCDInstanceData(baseUrl, bearerToken, apiVersion);

			// Fetch PVDCs
			vcdDC.setPvdcList(fetchPVDCs(baseUrl, bearerToken, apiVersion));

			// Fetch VCD Cells
			vcdDC.setCellList(fetchVCDCells(baseUrl, bearerToken, apiVersion));

			// Discover tenants
			vcdDC.setTenantInventoryList(discoverTenants(baseUrl, bearerToken, apiVersion));

			// Aggregate statistics
			aggregateStats(vcdDC);

		} catch (NoRouteToHostException exception) {
			// Codes: 101 no route to host, 102 socket timeout, 103 anything else, including HTTP,
			// JSON and token failures. The specific catches must stay ahead of the general
			// Exception catch or they would never be reached.
			vcdDC.setErrorCode(101);
			availability = 0;
			exception.printStackTrace();
		} catch (SocketTimeoutException exception) {
			vcdDC.setErrorCode(102);
			availability = 0;
			exception.printStackTrace();
		} catch (Exception exception) {
			vcdDC.setErrorCode(103);
			availability = 0;
			exception.printStackTrace();
		} finally {
			// Runs on success and on failure, so the XML always carries the final availability
			// value.
			vcdDC.setAvailability(availability);

			// Format data into XML
			VCDInstanceDataFormatter dcFormat = new VCDInstanceDataFormatter();
			dcFormat.format(vcdDC);
			String xmlResponse = dcFormat.getXMLString();

			EUMLog.log("VCD", "mid:" + vcdDC.getMid() + " - xmlresponse=\n" + xmlResponse);

			Properties resultProp = new Properties();
			// Reported as SUCCESS even when availability is 0; the failure is visible only through
			// the error code and availability in the XML.
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);

			// Properties is a Hashtable of Object keys and values, so putAll copies both entries
			// into the returned map.
			map.putAll(resultProp);
		}

		return map;
	}

	private void logConfigData(Hashtable config) {
		// The clone keeps the caller's table intact when Password is removed for logging; it is a
		// shallow copy, so values are shared.
		Hashtable configClone = (Hashtable) config.clone();
		configClone.remove("Password");
		EUMLog.log("VMWARE_CLOUD_DIRECTOR", "mid - " + config.get("mid") + " - Config : " + configClone);
	}

	/**
	 * Fetch VCD Instance basic data using admin API
	 */
	private void fetchVCDInstanceData(String baseUrl, String bearerToken, String apiVersion) throws Exception {

		HttpURLConnectionLite connection = HttpURLConnectionLite.create();

		// Other legacy-API calls follow this header pattern: a bearer token plus a versioned
		// vendor JSON Accept header.
		Response<JSONObject> response = connection.get(baseUrl + "/api/admin")
				.header("Authorization", "Bearer " + bearerToken)
				.header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();

		JSONObject vcdData = response.getBody();

		vcdDC.setName(vcdData.optString("name", "VCD Instance"));
		vcdDC.setVersion(vcdData.optString("version", "Unknown"));
		vcdDC.setBuildDate(vcdData.optString("buildDate", "Unknown"));

		// Set UUID from 'id' field or extract from href
		String idField = vcdData.optString("id", "");
		String uuid;
		// The "id" field is preferred; otherwise the uuid comes from href, and it ends as an empty
		// string when both are missing.
		if (!idField.isEmpty()) {
			uuid = idField;
		} else {
			uuid = extractUuidFromHref(vcdData.optString("href", ""));
		}
		vcdDC.setUuid(uuid);

	}

	/**
	 * Fetch PVDCs using the query API with "record" array
	 */
	private List<VCDProviderVdcDCBean> fetchPVDCs(String baseUrl, String bearerToken, String apiVersion)
			throws Exception {

		List<VCDProviderVdcDCBean> pvdcList = new LinkedList<>();

		HttpURLConnectionLite connection = HttpURLConnectionLite.create();

		Response<JSONObject> response = connection.get(baseUrl + "/api/query?type=providerVdc&format=records")
				.header("Authorization", "Bearer " + bearerToken)
				.header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();

		// Extract records using "record" array format
		JSONObject responseBody = response.getBody();
		// Only the first page of the PVDC query is requested here, unlike discoverTenants, which
		// follows pages. A missing or empty "record" array yields an empty list.
		JSONArray pvdcs = responseBody.optJSONArray("record");

		if (pvdcs == null || pvdcs.length() == 0) {
			return pvdcList;
		}

		for (int i = 0; i < pvdcs.length(); i++) {

			VCDProviderVdcDCBean pvdc = new VCDProviderVdcDCBean();
			JSONObject currentPVDC = pvdcs.getJSONObject(i);

			// Extract UUID from href
			String uuid = extractUuidFromHref(currentPVDC.optString("href", ""));
			pvdc.setUuid(uuid);

			// Basic information
			pvdc.setName(currentPVDC.optString("name", "Unnamed PVDC"));
			pvdc.setDescription("");
			pvdc.setStatus(currentPVDC.optString("status", "UNKNOWN"));
			pvdc.setVcenterName(currentPVDC.optString("vcName", ""));

			// Resource allocation using query API field names
			int cpuLimitMhz = currentPVDC.optInt("cpuLimitMhz", 0);
			long memoryLimitMB = currentPVDC.optLong("memoryLimitMB", 0);
			long storageLimitMB = currentPVDC.optLong("storageLimitMB", 0);

			pvdc.setCpuMhz(cpuLimitMhz);
			pvdc.setMemoryMB(memoryLimitMB);
			// Integer division truncates: 1536 MB becomes 1 GB and 1023 MB becomes 0 GB.
			pvdc.setStorageGB(storageLimitMB / 1024L); // Convert MB to GB

			// Usage statistics using query API field names
			int cpuUsedMhz = currentPVDC.optInt("cpuUsedMhz", 0);
			long memoryUsedMB = currentPVDC.optLong("memoryUsedMB", 0);
			long storageUsedMB = currentPVDC.optLong("storageUsedMB", 0);

			pvdc.setCpuUsedMhz(cpuUsedMhz);
			pvdc.setMemoryUsedMB(memoryUsedMB);
			pvdc.setStorageUsedGB(storageUsedMB / 1024L); // Convert MB to GB

			// Allocation statistics using query API field names
			pvdc.setCpuAllocatedMhz(currentPVDC.optInt("cpuAllocationMhz", 0));
			pvdc.setMemoryAllocatedMB(currentPVDC.optLong("memoryAllocationMB", 0));

			// Calculate usage percentages
			if (cpuLimitMhz > 0) {
				pvdc.setCpuUsagePercent((cpuUsedMhz / (double) cpuLimitMhz) * 100.0);
			}
			if (memoryLimitMB > 0) {
				pvdc.setMemoryUsagePercent((memoryUsedMB / (double) memoryLimitMB) * 100.0);
			}
			if (storageLimitMB > 0) {
				pvdc.setStorageUsagePercent((storageUsedMB / (double) storageLimitMB) * 100.0);
			}

			// VM counts using query API field names
			pvdc.setTotalVMs(currentPVDC.optInt("numberOfVMs", 0));
			pvdc.setPoweredOnVMs(currentPVDC.optInt("numberOfRunningVMs", 0));

			// Set configuration ID
			if (pvdcConfigDetailsUuidVsCid != null && pvdcConfigDetailsUuidVsCid.has(uuid)) {
				pvdc.setCid(pvdcConfigDetailsUuidVsCid.getString(uuid));
			} else {
				pvdc.setCid("");
			}

			pvdcList.add(pvdc);
		}

		return pvdcList;
	}

	/**
	 * Discover tenant organizations
	 */
	private List<VCDTenantInventoryBean> discoverTenants(String baseUrl, String bearerToken, String apiVersion)
			throws Exception {

		List<VCDTenantInventoryBean> tenantList = new LinkedList<>();

		// The first request omits the page parameter, and later pages add "&page=N". The loop ends
		// when a page has no records or when the collected count reaches "total".
		int page = 1;
		while (true) {
			HttpURLConnectionLite connection = HttpURLConnectionLite.create();

			Response<JSONObject> response = connection
					.get(baseUrl + "/api/query?type=organization&format=records" + (page > 1 ? "&page=" + page : ""))
					.header("Authorization", "Bearer " + bearerToken)
					.header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();

			// Extract records using "record" array format
			JSONObject responseBody = response.getBody();
			JSONArray organizations = responseBody.optJSONArray("record");

			if (organizations == null || organizations.length() == 0) {
				break;
			}

			for (int i = 0; i < organizations.length(); i++) {
				JSONObject organization = organizations.getJSONObject(i);
				VCDTenantInventoryBean tenant = new VCDTenantInventoryBean();

				// Extract UUID from href
				String href = organization.optString("href", "");
				String uuid = extractUuidFromHref(href);
				tenant.setUuid(uuid);

				// Basic information
				tenant.setName(organization.optString("name", "Unnamed Org"));
				// Falls back to the already-set name when displayName is missing.
				tenant.setDisplayName(organization.optString("displayName", tenant.getName()));
				tenant.setDescription(organization.optString("description", ""));
				// Organizations lacking isEnabled are treated as enabled.
				tenant.setEnabled(organization.optBoolean("isEnabled", true));

				// Resource statistics
				tenant.setNumberOfVdcs(organization.optInt("numberOfVdcs", 0));
				tenant.setNumberOfCatalogs(organization.optInt("numberOfCatalogs", 0));
				tenant.setNumberOfVApps(organization.optInt("numberOfVApps", 0));

				tenantList.add(tenant);
			}

			// A missing "total" reads as 0, so only one page is fetched. Example: with total 45
			// and 25 records per page, the first check gives 25 < 45, so page 2 is fetched, then
			// 45 >= 45 stops the loop.
			if (tenantList.size() >= responseBody.optInt("total", 0)) {
				break;
			}
			page++;
		}

		// When no organizations are found, totalOrganizations is not set on the bean at all.
		if (tenantList.isEmpty()) {
			return tenantList;
		}

		// Update total tenant count
		vcdDC.setTotalOrganizations(tenantList.size());

		return tenantList;
	}

	/**
	 * Fetch VCD Cells, trying the legacy API first and then CloudAPI
	 */
	private List<VCDCellDCBean> fetchVCDCells(String baseUrl, String bearerToken, String apiVersion) {

		List<VCDCellDCBean> cellList = new LinkedList<>();

		// The legacy endpoint is tried first, and an exception or an empty result moves on to
		// CloudAPI. Errors from both are swallowed, so a cell failure never changes the error code
		// or availability.
		try {
			// Try legacy API first
			cellList = fetchCellsViaLegacyAPI(baseUrl, bearerToken, apiVersion);
			if (!cellList.isEmpty()) {
				return cellList;
			}
		} catch (Exception e) {
			// Continue to next method
		}

		// If CloudAPI throws, cellList still holds the empty list from the legacy attempt or from
		// its initialization.
		try {
			// Try CloudAPI approach
			cellList = fetchCellsViaCloudAPI(baseUrl, bearerToken, apiVersion);
		} catch (Exception e) {
			// Cell information is optional
		}

		return cellList;
	}

	/**
	 * Fetch cells via legacy admin API (/api/admin/extension/cells)
	 */
	private List<VCDCellDCBean> fetchCellsViaLegacyAPI(String baseUrl, String bearerToken, String apiVersion)
			throws Exception {

		List<VCDCellDCBean> cellList = new LinkedList<>();

		HttpURLConnectionLite connection = HttpURLConnectionLite.create();

		Response<JSONObject> response = connection.get(baseUrl + "/api/admin/extension/cells")
				.header("Authorization", "Bearer " + bearerToken)
				.header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();

		JSONObject responseBody = response.getBody();
		// Legacy responses list cells under "cell"; the CloudAPI variant reads them from "values".
		JSONArray cells = responseBody.optJSONArray("cell");

		if (cells == null || cells.length() == 0) {
			return cellList;
		}

		cellList = parseCellsArray(cells);
		return cellList;
	}

	/**
	 * Fetch cells via CloudAPI (/cloudapi/1.0.0/cells)
	 */
	private List<VCDCellDCBean> fetchCellsViaCloudAPI(String baseUrl, String bearerToken, String apiVersion)
			throws Exception {

		List<VCDCellDCBean> cellList = new LinkedList<>();

		HttpURLConnectionLite connection = HttpURLConnectionLite.create();

		// CloudAPI takes a plain application/json Accept header and an explicit token-type header
		// instead of the vendor media type used by the legacy calls.
		Response<JSONObject> response = connection.get(baseUrl + "/cloudapi/1.0.0/cells")
				.header("Authorization", "Bearer " + bearerToken)
				.header("X-Vmware-Vcloud-Token-Type", "Bearer")
				.header("Accept", "application/json;version=" + apiVersion).asJsonObject();

		JSONObject responseBody = response.getBody();

		JSONArray cells = responseBody.optJSONArray("values");

		if (cells == null || cells.length() == 0) {
			return cellList;
		}

		cellList = parseCellsArray(cells);
		return cellList;
	}

	/**
	 * Parse cells array and create cell objects
	 */
	private List<VCDCellDCBean> parseCellsArray(JSONArray cells) throws JSONException {
		List<VCDCellDCBean> cellList = new LinkedList<>();

		for (int i = 0; i < cells.length(); i++) {
			JSONObject cellJson = cells.getJSONObject(i);
			VCDCellDCBean cell = new VCDCellDCBean();

			// Extract cell information
			cell.setId(cellJson.optString("id", ""));
			cell.setName(cellJson.optString("name", "Unknown Cell"));
			cell.setPrimaryIp(cellJson.optString("primaryIp", ""));
			// Cells lacking isActive default to inactive and so are not counted in activeCells by
			// aggregateStats.
			cell.setActive(cellJson.optBoolean("isActive", false));
			cell.setPrimary(cellJson.optBoolean("isPrimary", false));
			cell.setBuildDate(cellJson.optString("buildDate", ""));
			cell.setVersion(cellJson.optString("version", ""));
			cell.setVmotpStatus(cellJson.optString("vmotpStatus", ""));

			// Set configuration ID
			String cellId = cell.getId();
			if (cellConfigDetailsUuidVsCid != null && cellConfigDetailsUuidVsCid.has(cellId)) {
				cell.setCid(cellConfigDetailsUuidVsCid.getString(cellId));
			} else {
				cell.setCid("");
			}

			cellList.add(cell);
		}

		return cellList;
	}

	/**
	 * Aggregate statistics from individual components
	 */
	private void aggregateStats(VCDInstanceDCBean vcdDC) {

		// Set total PVDC count
		vcdDC.setTotalPVDCs(vcdDC.getPvdcList().size());

		// Calculate resource totals from PVDCs
		int totalCPU = 0;
		// Storage totals add the per-PVDC GB values, which are already truncated, so two PVDCs of
		// 1536 MB each give 2 GB, not 3. CPU and VM totals are ints.
		long totalMemory = 0;
		long totalStorage = 0;
		int totalVMs = 0;
		int totalCPUUsed = 0;
		long totalMemoryUsed = 0;
		long totalStorageUsed = 0;

		for (VCDProviderVdcDCBean pvdc : vcdDC.getPvdcList()) {
			totalCPU += pvdc.getCpuMhz();
			totalMemory += pvdc.getMemoryMB();
			totalStorage += pvdc.getStorageGB();
			totalVMs += pvdc.getTotalVMs();
			totalCPUUsed += pvdc.getCpuUsedMhz();
			totalMemoryUsed += pvdc.getMemoryUsedMB();
			totalStorageUsed += pvdc.getStorageUsedGB();
		}

		// Set aggregated totals
		vcdDC.setTotalCPUMhz(totalCPU);
		vcdDC.setTotalMemoryMB(totalMemory);
		vcdDC.setTotalStorageGB(totalStorage);
		vcdDC.setTotalVMs(totalVMs);
		vcdDC.setTotalCPUUsedMhz(totalCPUUsed);
		vcdDC.setTotalMemoryUsedMB(totalMemoryUsed);
		vcdDC.setTotalStorageUsedGB(totalStorageUsed);

		// Calculate overall usage percentages
		if (totalCPU > 0) {
			vcdDC.setCpuUsagePercent((totalCPUUsed / (double) totalCPU) * 100.0);
		}
		if (totalMemory > 0) {
			vcdDC.setMemoryUsagePercent((totalMemoryUsed / (double) totalMemory) * 100.0);
		}
		if (totalStorage > 0) {
			// The overall storage percentage is built from the truncated GB totals. Example: two
			// PVDCs each with a 1536 MB limit and 512 MB used show 33.3% each, but the totals are
			// 2 GB limit and 0 GB used, giving 0%.
			vcdDC.setStorageUsagePercent((totalStorageUsed / (double) totalStorage) * 100.0);
		}

		// Calculate cell statistics
		int totalCells = vcdDC.getCellList().size();
		// Counts the cells whose isActive flag was true when parsed.
		int activeCells = 0;

		for (VCDCellDCBean cell : vcdDC.getCellList()) {
			if (cell.isActive()) {
				activeCells++;
			}
		}

		vcdDC.setTotalCells(totalCells);
		vcdDC.setActiveCells(activeCells);
	}

	/**
	 * Extract UUID from href
	 */
	private String extractUuidFromHref(String href) {
		// Null or empty input gives an empty string, which then serves as a lookup key in the cid
		// maps.
		if (href == null || href.isEmpty()) {
			return "";
		}

		// Find urn:vcloud: pattern
		int urnIndex = href.indexOf("urn:vcloud:");
		// Everything from "urn:vcloud:" to the end is kept, so "…/admin/org/urn:vcloud:org:x1"
		// gives "urn:vcloud:org:x1".
		if (urnIndex != -1) {
			return href.substring(urnIndex);
		}

		// Fallback: extract from last path segment
		String[] parts = href.split("/");
		// split drops trailing empty strings, so "…/providervdc/ab12/" gives "ab12". An href of
		// only slashes splits to an empty array, and the href itself is returned.
		return parts.length > 0 ? parts[parts.length - 1] : href;
	}

}
