/*
 * Collects one vCloud Director vApp and its VMs and returns them as an XML result map. discover or
 * startDatacollection copies the identifying props into a VCDVAppDCBean, loads a VM uuid-to-cid
 * map from the CHILD_IDS config, and obtains an API version and bearer token. fetchVAppData then
 * pages the vApp query until a record's href matches the uuid, and fetchVMs queries the VMs
 * contained in that vApp. Both fetch methods write into the shared bean and may lower the shared
 * availability flag to 0. The finally block always hands the bean to VCDVAppDataFormatter, so
 * partial or failed collections still yield XML carrying error_code and availability.
 */
package com.talrazo.probe.vclouddirector.vapps;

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
import org.json.JSONObject;

public class VAppDataCollector implements DiscoveryInterface {
	/**
	 * Set only by discover and copied into the bean, so the XML marks discovery runs; a direct
	 * startDatacollection call leaves it false.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Starts at 1 and is only ever lowered to 0 by this object's methods; it is copied into the
	 * bean in the finally block.
	 */
	private int availability = 1;
	private VCDVAppDCBean vAppDC = new VCDVAppDCBean();
	/**
	 * Maps VM uuid to child key (cid); it is filled before the fetches and read by fetchVMs.
	 */
	private JSONObject vmConfigDetailsUuidVsCid = null;

	@Override
	public HashMap discover(Hashtable props) {
		isDiscovery = true;
		return startDatacollection(props);
	}

	public HashMap startDatacollection(Hashtable props) {
		HashMap map = new HashMap();
		// These reads sit outside the try, so a missing mid, mt or locid, or a ct that is not a
		// number, throws out of this method with no result map.
		vAppDC.setCt(Long.parseLong((String) props.get("ct")));
		vAppDC.setMid(props.get("mid").toString());
		vAppDC.setMt(props.get("mt").toString());
		vAppDC.setLocid(props.get("locid").toString());
		vAppDC.setUuid((String) props.get("uuid"));
		vAppDC.setDiscovery(isDiscovery);
		logConfigData(props);

		String hostname = (String) props.get("HostName");
		String port = (String) props.get("Port");
		String username = (String) props.get("UserName");
		String password = (String) props.get("Password");
		String vAppUuid = (String) props.get("uuid");

		String baseUrl = VCDSessionManager.buildBaseUrl(hostname, port);

		try {
			try {
				JSONObject childConfigDetails = (JSONObject) props.get("CHILD_IDS");
				// Expects CHILD_IDS.vm.Values to be a JSON object keyed by VM uuid; when CHILD_IDS
				// or its vm entry is absent, an empty map is used, so every VM later gets an empty
				// child key.
				vmConfigDetailsUuidVsCid = childConfigDetails != null && childConfigDetails.has("vm")
						? ((JSONObject) childConfigDetails.get("vm")).getJSONObject("Values")
						: new JSONObject();
			} catch (Exception e) {
				EUMLog.log("VMWARE_CLOUD_DIRECTOR",
						"Exception while fetching VM child details config from cache - mid: " + vAppDC.getMid());
				e.printStackTrace();
				// A failed lookup is not fatal; collection goes on with no child keys.
				vmConfigDetailsUuidVsCid = new JSONObject();
			}

			// The version goes into each Accept header and the token into each Authorization
			// header of both queries.
			String apiVersion = VCDSessionManager.getApiVersion(hostname, port, username, password);
			String bearerToken = VCDSessionManager.getBearerToken(hostname, port, username, password);

			// fetchVAppData returns normally when the vApp is missing, so the VM query still runs
			// and its list is set on the bean.
			fetchVAppData(baseUrl, bearerToken, apiVersion, vAppUuid);
			vAppDC.setVmList(fetchVMs(baseUrl, bearerToken, apiVersion, vAppUuid));

		} catch (NoRouteToHostException exception) {
			vAppDC.setErrorCode(101);
			availability = 0;
			exception.printStackTrace();
		} catch (SocketTimeoutException exception) {
			vAppDC.setErrorCode(102);
			availability = 0;
			exception.printStackTrace();
		} catch (Exception exception) {
			vAppDC.setErrorCode(103);
			availability = 0;
			exception.printStackTrace();
		} finally {
			vAppDC.setAvailability(availability);
			VCDVAppDataFormatter dcFormat = new VCDVAppDataFormatter();
			dcFormat.format(vAppDC);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("VMWARE_CLOUD_DIRECTOR",
					"VApp mid:" + vAppDC.getMid() + " xmlresponse=\n" + xmlResponse);
			Properties resultProp = new Properties();
			// OperationStatus is SUCCESS in every case, so failure is reported only through
			// error_code and availability inside the XML.
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		}
		return map;
	}

	private void logConfigData(Hashtable props) {
		// Works on a clone, so the Password entry is dropped from the log line without touching
		// the caller's table.
		Hashtable configClone = (Hashtable) props.clone();
		configClone.remove("Password");
		EUMLog.log("VMWARE_CLOUD_DIRECTOR",
				"VApp mid - " + props.get("mid") + " - Config : " + configClone);
	}

	/**
	 * Scans vApp query pages for the record whose href contains vAppUuid and copies its fields
	 * into the bean. The first page is requested without a page parameter. An empty page ends the
	 * scan: on page 1 it sets error 104 and availability 0, and on later pages it falls through to
	 * the not-found check.
	 */
	private void fetchVAppData(String baseUrl, String bearerToken, String apiVersion, String vAppUuid)
			throws Exception {
		JSONObject matchedVApp = null;
		int page = 1;
		int seen = 0;
		while (matchedVApp == null) {
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		Response<JSONObject> response = connection.get(baseUrl + "/api/query?type=vApp&format=records" + (page > 1 ? "&page=" + page : ""))
				.header("Authorization", "Bearer " + bearerToken)
				.header("Accept",
						"application/*+json;version=" + apiVersion)
				.asJsonObject();

		JSONObject responseBody = response.getBody();
		JSONArray vApps = responseBody.optJSONArray("record");

		if (vApps == null || vApps.length() == 0) {
			if (page > 1) {
				break;
			}
			EUMLog.log("VMWARE_CLOUD_DIRECTOR",
					"VApp mid:" + vAppDC.getMid() + " - No vApp records found");
			availability = 0;
			vAppDC.setErrorCode(104);
			return;
		}

		for (int i = 0; i < vApps.length(); i++) {
			JSONObject currentVApp = vApps.getJSONObject(i);
			String href = currentVApp.optString("href", "");

			if (href.contains(vAppUuid)) {
				matchedVApp = currentVApp;
				break;
			}
		}
		seen += vApps.length();
		// Stops once the records seen reach the reported total; a response with no total gives 0
		// and ends after the first page. Example: 100 records per page with total 250 reads pages
		// 1, 2 and 3, with seen going 100, 200, 300.
		if (seen >= responseBody.optInt("total", 0)) {
			break;
		}
		page++;
		}

		// Reached when every page was read without an href match; sets error 105 and availability
		// 0.
		if (matchedVApp == null) {
			EUMLog.log("VMWARE_CLOUD_DIRECTOR",
					"VApp mid:" + vAppDC.getMid() + " - vApp not found for UUID: " + vAppUuid);
			availability = 0;
			vAppDC.setErrorCode(105);
			return;
		}

		// Missing keys fall back to the defaults shown; isEnabled defaults to true, while the
		// other flags default to false.
		vAppDC.setName(matchedVApp.optString("name", "Unnamed vApp"));
		vAppDC.setDescription(matchedVApp.optString("description", ""));
		vAppDC.setStatus(matchedVApp.optString("status", "Unknown"));
		vAppDC.setOwnerName(matchedVApp.optString("ownerName", ""));
		vAppDC.setVdcName(matchedVApp.optString("vdcName", ""));
		vAppDC.setCreationDate(matchedVApp.optString("creationDate", ""));
		vAppDC.setDeployed(matchedVApp.optBoolean("isDeployed", false));
		vAppDC.setEnabled(matchedVApp.optBoolean("isEnabled", true));
		vAppDC.setBusy(matchedVApp.optBoolean("isBusy", false));
		vAppDC.setInMaintenanceMode(matchedVApp.optBoolean("isInMaintenanceMode", false));
		vAppDC.setNumberOfVMs(matchedVApp.optInt("numberOfVMs", 0));
		vAppDC.setCpuAllocationMhz(matchedVApp.optInt("cpuAllocationMhz", 0));
		vAppDC.setMemoryAllocationMB(matchedVApp.optLong("memoryAllocationMB", 0));
		vAppDC.setStorageKB(matchedVApp.optLong("storageKB", 0));

		// A powered-off or suspended vApp is reported unavailable, but its error code is left as
		// it was.
		if ("POWERED_OFF".equals(vAppDC.getStatus())
				|| "SUSPENDED".equals(vAppDC.getStatus())) {
			availability = 0;
		}

		EUMLog.log("VMWARE_CLOUD_DIRECTOR",
				"VApp mid:" + vAppDC.getMid() + " - Name: " + vAppDC.getName() + " | " + "Status: "
						+ vAppDC.getStatus() + " | " + "VMs: " + vAppDC.getNumberOfVMs());
	}

	/**
	 * Reads the VMs whose container is this vApp, excluding vApp templates, from a single query
	 * response. It builds one VCDVMBean per record and looks up each child key by the uuid taken
	 * from the record's href.
	 */
	private List<VCDVMBean> fetchVMs(String baseUrl, String bearerToken, String apiVersion, String vAppUuid)
			throws Exception {
		List<VCDVMBean> vmList = new LinkedList<>();

		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		// Adds the vapp- prefix only when it is absent: uuid 1234 gives
		// baseUrl/api/vApp/vapp-1234, while vapp-1234 is used as is.
		String vAppHref = baseUrl + "/api/vApp/" + (vAppUuid.startsWith("vapp-") ? "" : "vapp-") + vAppUuid;

		Response<JSONObject> response = connection
				.get(baseUrl + "/api/query?type=vm&format=records&filter=container==" + vAppHref
						+ ";isVAppTemplate==false")
				.header("Authorization", "Bearer " + bearerToken)
				.header("Accept",
						"application/*+json;version=" + apiVersion)
				.asJsonObject();

		JSONObject responseBody = response.getBody();
		JSONArray vms = responseBody.optJSONArray("record");

		// No records is not an error; an empty list is returned and availability is unchanged.
		if (vms == null || vms.length() == 0) {
			EUMLog.log("VMWARE_CLOUD_DIRECTOR",
					"VApp mid:" + vAppDC.getMid() + " - No VMs found");
			return vmList;
		}

		for (int i = 0; i < vms.length(); i++) {
			VCDVMBean vm = new VCDVMBean();
			JSONObject currentVM = vms.getJSONObject(i);

			String href = currentVM.optString("href", "");
			String uuid = extractUuidFromHref(href);

			vm.setUuid(uuid);
			vm.setName(currentVM.optString("name", "Unnamed VM"));
			vm.setStatus(currentVM.optString("status", "Unknown"));
			vm.setNumberOfCpus(currentVM.optInt("numberOfCpus", 0));
			vm.setMemoryMB(currentVM.optLong("memoryMB", 0));
			vm.setGuestOs(currentVM.optString("guestOs", ""));
			vm.setHardwareVersion(currentVM.optString("hardwareVersion", ""));
			vm.setStorageProfileName(currentVM.optString("storageProfileName", ""));
			vm.setVmToolsStatus(currentVM.optString("vmToolsStatus", ""));
			vm.setIpAddress(currentVM.optString("ipAddress", ""));
			vm.setHostName(currentVM.optString("hostName", ""));
			vm.setDeployed(currentVM.optBoolean("isDeployed", false));

			String cid = null;
			// The lookup key comes from extractUuidFromHref, so it must have the same form as the
			// keys in CHILD_IDS.
			if (vmConfigDetailsUuidVsCid != null && vmConfigDetailsUuidVsCid.has(uuid)) {
				cid = vmConfigDetailsUuidVsCid.getString(uuid);
			}
			// A VM with no entry gets an empty child key, never null.
			vm.setChildKey(cid != null ? cid : "");

			vmList.add(vm);
			EUMLog.log("VMWARE_CLOUD_DIRECTOR",
					"VM: " + vm.getName() + " | " + "UUID: " + uuid + " | " + "Status: "
							+ vm.getStatus() + " | " + "CPUs: " + vm.getNumberOfCpus() + " | " + "Memory: "
							+ vm.getMemoryMB() + "MB");
		}

		EUMLog.log("VMWARE_CLOUD_DIRECTOR",
				"VApp mid:" + vAppDC.getMid() + " - Total VMs found: " + vmList.size());

		return vmList;
	}

	/**
	 * Returns everything from urn:vcloud: onward when the href contains it, otherwise the last
	 * path segment; a null or empty href gives an empty string.
	 */
	private String extractUuidFromHref(String href) {
		if (href == null || href.isEmpty()) {
			return "";
		}

		int urnIndex = href.indexOf("urn:vcloud:");
		if (urnIndex != -1) {
			return href.substring(urnIndex);
		}

		// Example: .../api/vApp/vm-42 has the last part vm-42 and returns 42. An href made only of
		// slashes splits into no parts and is returned unchanged.
		String[] parts = href.split("/");
		if (parts.length > 0) {
			String lastPart = parts[parts.length - 1];
			// strip the "vm-" prefix from the last path segment
			if (lastPart.startsWith("vm-")) {
				return lastPart.substring(3);
			}
			return lastPart;
		}

		return href;
	}
}
