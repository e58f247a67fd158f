/*
 * Gathers the collected data for one DHCP server into a single JSON object and writes it out.
 * doDataCollection calls getServerMetrics, which adds summary counts, identity fields, ping status
 * and the server-wide excluded count. It then calls getScopeData, which adds a scope_data array
 * built by parseScopeData, and finally hands the object to DhcpUtil.writeCollectedData with the
 * offset collection time and the id. Each stage catches its own exceptions, so a failing stage
 * leaves its fields out while the remaining stages and the write still run.
 */
package com.talrazo.probe.dhcp.dc;

import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.dhcp.util.DhcpApiClient;
import com.talrazo.probe.dhcp.util.DhcpConstants;
import com.talrazo.probe.dhcp.util.DhcpLogger;
import com.talrazo.probe.dhcp.util.DhcpUtil;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DhcpServerDataCollector {
    DhcpServerConfig serverConfig;
    long collectionTime;
    private String dcFileFolder;
    private long serverOffsetCTime;
    private Long uniqueDcId;
    String logPrefix = "[DhcpServerDataCollector] : ";
    String logSuffix;
    DhcpApiClient client;
    public DhcpServerDataCollector(DhcpServerConfig serverConfig, long collectionTime, long uniqueDcId) {
        this.serverConfig = serverConfig;
        this.collectionTime = collectionTime;
        this.uniqueDcId = uniqueDcId;
        // Written records carry the collection time shifted by the poller offset from
        // NetworkObjectHolder, not the raw time.
        this.serverOffsetCTime = collectionTime + NetworkObjectHolder.getServerPollerOffset();
        this.dcFileFolder = DhcpConstants.DHCP_DC_FILE_FOLDER;
        // Creates the parent directories of the DC file folder path.
        new File(this.dcFileFolder).getParentFile().mkdirs();
        this.logSuffix = ": " + serverConfig.getServerAddress() + " (" + serverConfig.getDnsName() + ")";
        this.client = new DhcpApiClient(logPrefix, "DHCPDC");
    }

    /**
     * Metrics run before scopes, and the write happens even if both failed, so an object with
     * partial or no data may be written. Only an exception from the write itself is caught here.
     */
    public void doDataCollection()
    {
        try {
            JSONObject dcData = new JSONObject();
            getServerMetrics(dcData);
            getScopeData(dcData);
            DhcpUtil.writeCollectedData(dcData, serverOffsetCTime, uniqueDcId, logPrefix, logSuffix);
        } catch (Exception e) {
            DhcpLogger.dcLog(logPrefix + "Exception in DhcpServerDataCollector for " + logSuffix, e);
        }
    }

    public void getServerMetrics(JSONObject dcData) {
        try {
            // The ping result is only recorded in the output; an unreachable server still has its
            // summary requested.
            boolean pingable = client.pingCheck(serverConfig.getServerAddress());
            DhcpLogger.dcLog(logPrefix + "Ping check for server " + logSuffix +" : " + pingable);
            JSONObject serverSummary = client.getServerSummary(serverConfig.getServerAddress());

            String serverId = serverSummary.getString("dhcp-server-id");
            String leasableIps = serverSummary.getString("availble-ips-for-lease");
            String reservedIps = serverSummary.getString("reserved-ips-count");
            String leasedIps = serverSummary.getString("leased-ips-count");
            String totalIps = serverSummary.getString("total-ips-count");
            String totalScope = serverSummary.getString("total-scopes-count");
            int scanStatusId = Integer.parseInt(serverSummary.getString("scan-status-int"));
            boolean scanSuccess = scanStatusId != DhcpConstants.DHCP_SCAN_STATUS.FAILED.getStatus();
            String macAddress = serverSummary.getString("mac-address");
            String ipAddress = serverSummary.getString("dhcp-server-address");
            // Falls back to the server address when ip-to-dns is missing or empty.
            String dnsName = getDefaultValue(serverSummary, "ip-to-dns", ipAddress);

            // The summary uses "-" for values it lacks; those become 0, except total, which
            // becomes 1 so it is never zero. Any other non-numeric value throws before anything is
            // put, leaving dcData without any of these fields.
            long leasableCnt = leasableIps.equals("-") ? 0 : Long.parseLong(leasableIps);
            long reservedCnt = reservedIps.equals("-") ? 0 : Long.parseLong(reservedIps);
            long leasedCnt = leasedIps.equals("-") ? 0 : Long.parseLong(leasedIps);
            long totalCnt = totalIps.equals("-") ? 1 : Long.parseLong(totalIps);
            long totalScopeCnt = totalScope.equals("-") ? 0 : Long.parseLong(totalScope);

            dcData.put("ct", String.valueOf(serverOffsetCTime));
            dcData.put("scope_count", totalScopeCnt);
            dcData.put("total_ips", totalCnt);
            dcData.put("reserved_count", reservedCnt);
            dcData.put("leased_count", leasedCnt);
            dcData.put("leasable_count", leasableCnt);
            dcData.put("server_address", ipAddress);
            dcData.put("dns_name", dnsName);
            dcData.put("mac_address", macAddress);
            dcData.put("scan_status", scanStatusId);
            dcData.put("device_key", serverConfig.getDeviceKey());
            dcData.put("pingable", pingable);

            // serverId is the summary's dhcp-server-id; it is used to fetch the excluded ranges
            // whose sum becomes the server-level excluded_count.
            List<JSONObject> excludedRanges = client.getExcludedResources(serverId);
            getExcludedRangeData(dcData, excludedRanges);

        } catch (Exception e) {
            DhcpLogger.dcLog(logPrefix + "Exception in getServerConfigData for " + logSuffix, e);
        }

    }

    /**
     * Builds one output object per scope, in order. An exception on any scope, such as an address
     * without a "/" prefix length, ends the loop and returns the scopes built so far.
     */
    public JSONArray parseScopeData(JSONArray scopeResult) {
        JSONArray scopeData = new JSONArray();
        try {
            for (int i = 0; i < scopeResult.length(); i++) {
                JSONObject scopeObj = scopeResult.getJSONObject(i);
                JSONObject extractedData = new JSONObject();
                String scopeAddrWithCIDR = scopeObj.getString("dhcp-scope-address"); // value format will be in "10.0.0.0/8"
                String[] scopeAddressCIDR = scopeAddrWithCIDR.split("/");

                // Missing or empty counts fall back to "0", and size to "1"; these stay strings in
                // the output.
                String reservedCount = getDefaultValue(scopeObj, "dhcp-scope-reservedips", "0");
                String leasedCount = getDefaultValue(scopeObj, "dhcp-scope-leasedips", "0");
                String scopeSize = getDefaultValue(scopeObj, "dhcp-scope-size", "1");

                extractedData.put("scope_name", scopeObj.optString("dhcp-scope-name", ""));
                extractedData.put("scope_id", scopeObj.optString("dhcp-scope-id", ""));
                extractedData.put("scope_address",scopeAddressCIDR[0]);
                extractedData.put("scope_cidr",Integer.valueOf(scopeAddressCIDR[1]));
                extractedData.put("scope_mask", scopeObj.optString("dhcp-scope-mask", ""));
                extractedData.put("scope_size", scopeSize);
                extractedData.put("scope_state", scopeObj.optString("dhcp-scope-state", ""));
                extractedData.put("scope_comments", scopeObj.optString("dhcp-scope-comments", ""));
                extractedData.put("scope_addedtime", scopeObj.optString("dhcp-scope-addedtime", ""));
                extractedData.put("leased_count", leasedCount);
                extractedData.put("reserved_count", reservedCount);
                JSONObject scopeUsage = scopeObj.optJSONObject("dhcp-scope-usage");
                // Scopes without a usage object get no range, excluded or related-scope fields at
                // all.
                if (scopeUsage != null) {
                    extractedData.put("scope_range", scopeUsage.optString("dhcp-scope-range", ""));
                    extractedData.put("excluded_range_details", scopeUsage.optString("excluded-range-details", ""));
                    String excludedRangeDetails = scopeUsage.optString("excluded-range-details", "");
                    long excludedCount = 0;

                    // excluded-range-details  value format
                    //  single ip address - 10.0.1.2, 10.0.1.3,  ip range - 10.0.1.10-10.0.1.50
                    // combination of both  - 10.0.1.51,10.0.1.52,10.0.1.10-10.0.1.50

                    if (!excludedRangeDetails.isEmpty()) {
                        String[] ranges = excludedRangeDetails.split(",");
                        for (String range : ranges) {
                            String[] excludedRange = range.trim().split("-");
                            if (excludedRange.length == 2) {
                                excludedCount += IPAMUtil.getIpInLong(excludedRange[1].trim()) - IPAMUtil.getIpInLong(excludedRange[0].trim()) + 1;
                            }
                            else if(isIPv4Address(excludedRange[0].trim())){
                                excludedCount += 1;
                            }
                            else{
                                DhcpLogger.dcLog(logPrefix + "Unexpected excluded range format for scope - "+extractedData.optString("scope_name", "") + " : " + range.trim());
                            }
                        }
                    }
                    extractedData.put("excluded_count", String.valueOf(excludedCount));
                    extractedData.put("related_scopes", scopeUsage.optString("related-scopes", ""));
                }
                scopeData.put(extractedData);
            }
        }
         catch(Exception e)
        {
            DhcpLogger.dcLog(logPrefix + "Exception in getScopeData for - "+logSuffix, e);
        }
        return scopeData;
    }
    /**
     * Returns the default both when the key is absent and when its value is an empty string.
     */
    public String getDefaultValue(JSONObject scopeData, String key, String defaultValue) {
        if (scopeData.has(key)) {
            return scopeData.getString(key).isEmpty() ? defaultValue : scopeData.getString(key);
        } else {
            return defaultValue;
        }
    }

    public void getScopeData(JSONObject dcData) {
        try {
            JSONArray dhcpScopes = client.getDhcpScopeData(serverConfig.getServerAddress());
            JSONArray scopeData = parseScopeData(dhcpScopes);
            dcData.put("scope_data", scopeData);
        }
         catch(Exception e)
        {
            DhcpLogger.dcLog(logPrefix + "Exception in getScopeData for " + logSuffix,  e);
        }
    }

    /**
     * Bounds are parsed as decimal numbers, not dotted addresses, and both ends count: start 100
     * and end 109 give 10.
     */
    public long getResourceCount(JSONObject excludedRange) {
        String startAddress = excludedRange.getString("start_address");
        String endAddress = excludedRange.getString("end_address");
        return (Long.parseLong(endAddress) - Long.parseLong(startAddress)) + 1;
    }

    /**
     * An empty list gives "0". One malformed entry throws, and then excluded_count is not written
     * at all.
     */
    public void getExcludedRangeData(JSONObject dcData, List<JSONObject> excludedRanges) {
        try {
            long excludedCnt = excludedRanges.stream()
                    .mapToLong(this::getResourceCount)
                    .sum();

            dcData.put("excluded_count", String.valueOf(excludedCnt));
        } catch (Exception e) {
            DhcpLogger.dcLog(logPrefix + "Exception in getExcludedRangeData for " + logSuffix, e);
        }
    }

    public boolean isIPv4Address(String input) {

        if (input == null || input.isEmpty()) {
            return false;
        }
        String ipv4Regex = "^((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)$";
        return input.matches(ipv4Regex);
    }
}
