/*
 * Collects one vCloud Director organization's data for a monitoring probe. startDatacollection
 * reads identity and connection keys from the config table, gets an API version and a bearer
 * token, then calls fetchTenantData, fetchOrgVdcs, aggregateTenantMetrics and discoverVApps in
 * that order, each filling the shared tenantDC bean. aggregateTenantMetrics must come after the
 * VDC list is stored, since it sums that list. On success or failure the finally block formats the
 * bean as XML and puts it in the result map, with availability and an error code recording any
 * failure.
 */
package com.talrazo.probe.vclouddirector.tenants;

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

public class TenantDataCollector implements DiscoveryInterface{
    /**
     * Set true only by discover, and copied into the bean's discovery flag at the start of each
     * run.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Starts at 1 and is set to 0 by each of the three catch blocks; the finally block writes it
     * into the bean.
     */
    private int availability = 1;
    private VCDTenantDCBean tenantDC = new VCDTenantDCBean();
    /**
     * Maps VDC uuid to child key, taken from CHILD_IDS; fetchOrgVdcs reads it, so it is set before
     * that call, and it becomes an empty object when the entry is absent or unreadable.
     */
    private JSONObject orgVdcConfigDetailsUuidVsCid = null;
    
    /**
     * Entry point for discovery: marks the run as discovery, then follows the same collection path
     * as a regular poll.
     */
    public HashMap discover(Hashtable config) {
        this.isDiscovery = true;
        return startDatacollection(config);
    }

    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        // ct arrives as a String; a missing or non-numeric value throws here, before any try, so
        // no XML is produced for that call.
        this.tenantDC.setCt(Long.parseLong((String) config.get("ct")));
        this.tenantDC.setMid(config.get("mid").toString());
        this.tenantDC.setMt(config.get("mt").toString());
        this.tenantDC.setLocid(config.get("locid").toString());
        this.tenantDC.setUuid((String) config.get("uuid"));
        this.tenantDC.setDiscovery(this.isDiscovery);
        logConfigData(config);
        String HOST_NAME = (String) config.get("HostName");
        String PORT = (String) config.get("Port");
        String USERNAME = (String) config.get("UserName");
        String PASSWORD = (String) config.get("Password");
        String TENANT_UUID = (String) config.get("uuid");
        String baseUrl = VCDSessionManager.buildBaseUrl(HOST_NAME, PORT);
        try {
            // The inner try stops a malformed CHILD_IDS entry from ending the collection; the only
            // effect is that every VDC child key comes out empty.
            try {
                JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");
                 // Expected shape: CHILD_IDS.orgVdc.Values holds uuid-to-key pairs.
                 this.orgVdcConfigDetailsUuidVsCid = childConfigDetails != null && childConfigDetails.has("orgVdc") ? ((JSONObject) childConfigDetails.get("orgVdc")).getJSONObject("Values") : new JSONObject();
            } catch (Exception e) {
                 EUMLog.log("VMWARE_CLOUD_DIRECTOR", "Exception while fetching child details config from cache - mid: " + this.tenantDC.getMid());
                e.printStackTrace();
                 this.orgVdcConfigDetailsUuidVsCid = new JSONObject();
            }
            // Both calls use the same credentials; the version goes into every Accept header and
            // the token into every Authorization header below.
            String apiVersion = VCDSessionManager.getApiVersion(HOST_NAME, PORT, USERNAME, PASSWORD);
            String bearerToken = VCDSessionManager.getBearerToken(HOST_NAME, PORT, USERNAME, PASSWORD);
            fetchTenantData(baseUrl, bearerToken, apiVersion, TENANT_UUID);
             this.tenantDC.setOrgVdcList(fetchOrgVdcs(baseUrl, bearerToken, apiVersion, TENANT_UUID));
            // Must follow setOrgVdcList, because it sums the list just stored and replaces
            // orgVdcCount from the organization record with that list's size.
            aggregateTenantMetrics();
             // discoverVApps also overwrites vappCount with the number of vApps it collected, when
             // at least one page has records.
             this.tenantDC.setVAppInventoryList(discoverVApps(baseUrl, bearerToken, apiVersion, TENANT_UUID));
        } catch (NoRouteToHostException exception) {
             this.tenantDC.setErrorCode(101);
            this.availability = 0;
            exception.printStackTrace();
            // The returned reference is the same map the finally block fills before control
            // leaves, so the caller still receives the XML for the failed run.
            return map;
        } catch (SocketTimeoutException exception2) {
             this.tenantDC.setErrorCode(102);
            this.availability = 0;
            exception2.printStackTrace();
            return map;
        } catch (Exception exception3) {
             this.tenantDC.setErrorCode(103);
            this.availability = 0;
            exception3.printStackTrace();
            return map;
        } finally {
            // Runs on success and failure alike; fields set before a failure stay in the bean and
            // appear in the XML.
            this.tenantDC.setAvailability(this.availability);
            VCDTenantDataFormatter dcFormat = new VCDTenantDataFormatter();
            dcFormat.format(this.tenantDC);
            String xmlResponse = dcFormat.getXMLString();
            EUMLog.log("VMWARE_CLOUD_DIRECTOR", "mid:" + this.tenantDC.getMid() + "xmlresponse=\n" + xmlResponse);
            Properties resultProp = new Properties();
            // OperationStatus is SUCCESS on every path; a failed collection shows only through
            // availability and errorCode inside the XML.
            resultProp.setProperty("OperationStatus", "SUCCESS");
            resultProp.put("xmlResponse", xmlResponse);
            map.putAll(resultProp);
        }
        return map;
    }

    private void logConfigData(Hashtable config) {
        // Cloned so that removing Password changes only the logged copy; the caller's table still
        // holds it.
        Hashtable configClone = (Hashtable) config.clone();
        configClone.remove("Password");
        EUMLog.log("VMWARE_CLOUD_DIRECTOR", "mid - " + config.get("mid") + " - Config : " + configClone);
    }

    private void fetchTenantData(String baseUrl, String bearerToken, String apiVersion, String tenantUuid) throws Exception {
        HttpURLConnectionLite connection = HttpURLConnectionLite.create();
        // GET the organization entity; missing name or description fall back to the defaults
        // below.
        Response<JSONObject> response = connection.get(baseUrl + "/api/org/" + tenantUuid).header("Authorization", "Bearer " + bearerToken).header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();
        JSONObject orgData = response.getBody();
        this.tenantDC.setName(orgData.optString("name", "Unnamed Organization"));
        this.tenantDC.setDescription(orgData.optString("description", ""));
        // The counts come from a separate records query, filtered by the organization's href.
        fetchOrganizationCountMetrics(baseUrl, bearerToken, apiVersion, tenantUuid);
    }

    private void fetchOrganizationCountMetrics(String baseUrl, String bearerToken, String apiVersion, String tenantUuid) throws Exception {
        HttpURLConnectionLite connection = HttpURLConnectionLite.create();
        String orgHref = baseUrl + "/api/org/" + tenantUuid;
        Response<JSONObject> response = connection.get(baseUrl + "/api/query?type=organization&format=records&filter=href==" + orgHref).header("Authorization", "Bearer " + bearerToken).header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();
        JSONObject responseBody = response.getBody();
        JSONArray orgs = responseBody.optJSONArray("record");
        // Only the first record is used; with no records, the three counts keep whatever values
        // they already had.
        if (orgs != null && orgs.length() > 0) {
            JSONObject orgRecord = orgs.getJSONObject(0);
            this.tenantDC.setOrgVdcCount(orgRecord.optInt("numberOfVdcs", 0));
            this.tenantDC.setVappCount(orgRecord.optInt("numberOfVApps", 0));
            this.tenantDC.setCatalogCount(orgRecord.optInt("numberOfCatalogs", 0));
        }
    }

    /**
     * Builds one VCDOrgVdcBean per query record, works out its percentages here and looks up its
     * child key in orgVdcConfigDetailsUuidVsCid; returns an empty list when the query has no
     * records.
     */
    private List<VCDOrgVdcBean> fetchOrgVdcs(String baseUrl, String bearerToken, String apiVersion, String tenantUuid) throws Exception {
        List<VCDOrgVdcBean> orgVdcList = new LinkedList();
        HttpURLConnectionLite connection = HttpURLConnectionLite.create();
        String orgHref = baseUrl + "/api/org/" + tenantUuid;
        Response<JSONObject> response = connection.get(baseUrl + "/api/query?type=orgVdc&format=records&filter=org==" + orgHref).header("Authorization", "Bearer " + bearerToken).header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();
        JSONObject responseBody = response.getBody();
        JSONArray orgVdcs = responseBody.optJSONArray("record");
        if (orgVdcs != null && orgVdcs.length() != 0) {
            for (int i = 0; i < orgVdcs.length(); i++) {
                VCDOrgVdcBean orgVdc = new VCDOrgVdcBean();
                JSONObject currentVdc = orgVdcs.getJSONObject(i);
                // This uuid is also the key for the child-key lookup further down.
                String uuid = extractUuidFromHref(currentVdc.optString("href", ""));
                orgVdc.setUuid(uuid);
                orgVdc.setName(currentVdc.optString("name", "Unnamed VDC"));
                orgVdc.setAllocationModel(currentVdc.optString("allocationModel", "Unknown"));
                orgVdc.setStatus(currentVdc.optString("status", "Unknown"));
                long storageUsedMB = currentVdc.optLong("storageUsedMB", 0);
                long storageLimitMB = currentVdc.optLong("storageLimitMB", 0);
                orgVdc.setStorageUsedMB(storageUsedMB);
                orgVdc.setStorageLimitMB(storageLimitMB);
                double storageUsagePercent = 0.0d;
                // A zero limit leaves 0.0 and avoids dividing by zero; for example 512 used of a
                // 2048 limit gives 25.0.
                if (storageLimitMB > 0) {
                    storageUsagePercent = (((double) storageUsedMB) / ((double) storageLimitMB)) * 100.0d;
                }
                orgVdc.setStorageUsagePercent(storageUsagePercent);
                int cpuAllocatedMhz = currentVdc.optInt("cpuAllocationMhz", 0);
                int cpuUsedMhz = currentVdc.optInt("cpuUsedMhz", 0);
                int cpuLimitMhz = currentVdc.optInt("cpuLimitMhz", 0);
                orgVdc.setCpuAllocatedMhz(cpuAllocatedMhz);
                orgVdc.setCpuUsedMhz(cpuUsedMhz);
                orgVdc.setCpuLimitMhz(cpuLimitMhz);
                // The limit is preferred as the denominator, then the allocation: used 500 with
                // limit 2000 gives 25.0; limit 0 with 1000 allocated gives 50.0; if both are 0 the
                // percent is not set.
                if (cpuLimitMhz > 0) {
                    orgVdc.setCpuUsagePercent((((double) cpuUsedMhz) / ((double) cpuLimitMhz)) * 100.0d);
                } else if (cpuAllocatedMhz > 0) {
                    orgVdc.setCpuUsagePercent((((double) cpuUsedMhz) / ((double) cpuAllocatedMhz)) * 100.0d);
                }
                long memoryAllocatedMB = currentVdc.optLong("memoryAllocationMB", 0);
                long memoryUsedMB = currentVdc.optLong("memoryUsedMB", 0);
                long memoryLimitMB = currentVdc.optLong("memoryLimitMB", 0);
                orgVdc.setMemoryAllocatedMB(memoryAllocatedMB);
                orgVdc.setMemoryUsedMB(memoryUsedMB);
                orgVdc.setMemoryLimitMB(memoryLimitMB);
                // Same limit-then-allocation rule as for CPU.
                if (memoryLimitMB > 0) {
                    orgVdc.setMemoryUsagePercent((((double) memoryUsedMB) / ((double) memoryLimitMB)) * 100.0d);
                } else if (memoryAllocatedMB > 0) {
                    orgVdc.setMemoryUsagePercent((((double) memoryUsedMB) / ((double) memoryAllocatedMB)) * 100.0d);
                }
                orgVdc.setVmCount(currentVdc.optInt("numberOfVMs", 0));
                orgVdc.setRunningVmCount(currentVdc.optInt("numberOfRunningVMs", 0));
                orgVdc.setVappCount(currentVdc.optInt("numberOfVApps", 0));
                String cid = null;
                if (this.orgVdcConfigDetailsUuidVsCid != null && this.orgVdcConfigDetailsUuidVsCid.has(uuid)) {
                    cid = this.orgVdcConfigDetailsUuidVsCid.getString(uuid);
                }
                // VDCs missing from the cached map get an empty key rather than null.
                orgVdc.setChildKey(cid != null ? cid : "");
                orgVdcList.add(orgVdc);
            }
            return orgVdcList;
        }
        return orgVdcList;
    }

    /**
     * Sums every VDC's figures into tenant totals, then derives the tenant percentages from those
     * sums with the same denominator rules as fetchOrgVdcs. For example, VDCs with CPU limits 2000
     * and 0 and usage 500 and 300 give 800 over 2000, which is 40.0. An empty list gives zero
     * totals and 0.0 percents.
     */
    private void aggregateTenantMetrics() {
        long totalStorageUsedMB = 0;
        long totalStorageLimitMB = 0;
        int totalCpuAllocatedMhz = 0;
        int totalCpuUsedMhz = 0;
        // The limit totals serve only as denominators here; the CPU and memory limit totals are
        // not stored in the bean.
        int totalCpuLimitMhz = 0;
        long totalMemoryAllocatedMB = 0;
        long totalMemoryUsedMB = 0;
        long totalMemoryLimitMB = 0;
        int totalRunningVMs = 0;
        for (VCDOrgVdcBean orgVdc : this.tenantDC.getOrgVdcList()) {
            totalStorageUsedMB += orgVdc.getStorageUsedMB();
            totalStorageLimitMB += orgVdc.getStorageLimitMB();
            totalCpuAllocatedMhz += orgVdc.getCpuAllocatedMhz();
            totalCpuUsedMhz += orgVdc.getCpuUsedMhz();
            totalCpuLimitMhz += orgVdc.getCpuLimitMhz();
            totalMemoryAllocatedMB += orgVdc.getMemoryAllocatedMB();
            totalMemoryUsedMB += orgVdc.getMemoryUsedMB();
            totalMemoryLimitMB += orgVdc.getMemoryLimitMB();
            totalRunningVMs += orgVdc.getRunningVmCount();
        }
        this.tenantDC.setTotalStorageUsedMB(totalStorageUsedMB);
        this.tenantDC.setTotalStorageLimitMB(totalStorageLimitMB);
        this.tenantDC.setTotalCpuAllocatedMhz(totalCpuAllocatedMhz);
        this.tenantDC.setTotalCpuUsedMhz(totalCpuUsedMhz);
        this.tenantDC.setTotalMemoryAllocatedMB(totalMemoryAllocatedMB);
        this.tenantDC.setTotalMemoryUsedMB(totalMemoryUsedMB);
        double storagePercent = 0.0d;
        if (totalStorageLimitMB > 0) {
            storagePercent = (((double) totalStorageUsedMB) / ((double) totalStorageLimitMB)) * 100.0d;
        }
        this.tenantDC.setTotalStorageUsagePercent(storagePercent);
        double cpuPercent = 0.0d;
        if (totalCpuLimitMhz > 0) {
            cpuPercent = (((double) totalCpuUsedMhz) / ((double) totalCpuLimitMhz)) * 100.0d;
        } else if (totalCpuAllocatedMhz > 0) {
            cpuPercent = (((double) totalCpuUsedMhz) / ((double) totalCpuAllocatedMhz)) * 100.0d;
        }
        this.tenantDC.setTotalCpuUsagePercent(cpuPercent);
        double memoryPercent = 0.0d;
        if (totalMemoryLimitMB > 0) {
            memoryPercent = (((double) totalMemoryUsedMB) / ((double) totalMemoryLimitMB)) * 100.0d;
        } else if (totalMemoryAllocatedMB > 0) {
            memoryPercent = (((double) totalMemoryUsedMB) / ((double) totalMemoryAllocatedMB)) * 100.0d;
        }
        this.tenantDC.setTotalMemoryUsagePercent(memoryPercent);
        this.tenantDC.setRunningVmCount(totalRunningVMs);
        // Replaces the count read from the organization record with the number of VDC records
        // actually returned.
        this.tenantDC.setOrgVdcCount(this.tenantDC.getOrgVdcList().size());
    }

    /**
     * Pages through the vApp query until the collected count reaches the reported total or a page
     * comes back empty; for example, total 45 with 25 records per page stops after page 2 with 45
     * entries.
     */
    private List<VCDVAppInventoryBean> discoverVApps(String baseUrl, String bearerToken, String apiVersion, String tenantUuid) throws Exception {
        List<VCDVAppInventoryBean> vAppList = new LinkedList();
        HttpURLConnectionLite connection = HttpURLConnectionLite.create();
        String orgHref = baseUrl + "/api/org/" + tenantUuid;
        int page = 1;
        int total = 0;
        do {
        // Page 1 is requested without a page parameter; later pages add &page=N.
        Response<JSONObject> response = connection.get(baseUrl + "/api/query?type=vApp&format=records&filter=org==" + orgHref + (page > 1 ? "&page=" + page : "")).header("Authorization", "Bearer " + bearerToken).header("Accept", "application/*+json;version=" + apiVersion).asJsonObject();
        JSONObject responseBody = response.getBody();
        JSONArray vApps = responseBody.optJSONArray("record");
        // total is read again from each page; a missing total counts as 0 and ends the loop after
        // the first page.
        total = responseBody.optInt("total", 0);
        if (vApps != null && vApps.length() != 0) {
            for (int i = 0; i < vApps.length(); i++) {
                VCDVAppInventoryBean vApp = new VCDVAppInventoryBean();
                JSONObject currentVApp = vApps.getJSONObject(i);
                String uuid = extractUuidFromHref(currentVApp.optString("href", ""));
                vApp.setUuid(uuid);
                vApp.setName(currentVApp.optString("name", "Unnamed vApp"));
                vApp.setDisplayName(currentVApp.optString("name", "Unnamed vApp"));
                vApp.setStatus(currentVApp.optString("status", "Unknown"));
                vApp.setOwnerName(currentVApp.optString("ownerName", ""));
                vApp.setCreationDate(currentVApp.optString("creationDate", ""));
                vApp.setNumberOfVMs(currentVApp.optInt("numberOfVMs", 0));
                vApp.setVdcName(currentVApp.optString("vdcName", ""));
                vApp.setCpuAllocationMhz(currentVApp.optInt("cpuAllocationMhz", 0));
                vApp.setMemoryAllocationMB(currentVApp.optLong("memoryAllocationMB", 0));
                vApp.setStorageKB(currentVApp.optLong("storageKB", 0));
                vApp.setEnabled(currentVApp.optBoolean("isEnabled", true));
                vAppList.add(vApp);
                
                EUMLog.log("VMWARE_CLOUD_DIRECTOR", "vApp Inventory: " + vApp.getName() + " | UUID: " + uuid + " | VMs: " + vApp.getNumberOfVMs());
            }
            // Updated after every non-empty page, so it ends as the full collected count.
            this.tenantDC.setVappCount(vAppList.size());
        } else {
            // An empty or missing record array ends paging even when total says more remain.
            break;
        }
        page++;
        } while (vAppList.size() < total);
        return vAppList;
    }

    /**
     * Returns the text from urn:vcloud: to the end if that marker is present, otherwise the last
     * path segment: .../api/vdc/abc gives abc, and a trailing slash is ignored because split drops
     * trailing empty strings. A null or empty href gives an empty string.
     */
    private String extractUuidFromHref(String href) {
        if (href == null || href.isEmpty()) {
            return "";
        }
        int urnIndex = href.indexOf("urn:vcloud:");
        if (urnIndex != -1) {
            return href.substring(urnIndex);
        }
        String[] parts = href.split("/");
        return parts.length > 0 ? parts[parts.length - 1] : href;
    }
}
