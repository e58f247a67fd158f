/*
 * Wraps the IPAM server's REST endpoints and a set of direct SQL lookups for subnets, switches,
 * routers, IP resources, alerts and settings. Each method builds a string parameter map and calls
 * invokeRestAPI, or builds a query string for submitQuery and parseQueryResult, all inherited from
 * RestAPIClient. The JSON rows that come back are turned into maps keyed by subnet address, name
 * or id. Most methods catch and log their own failures, prefixed with the instance's logText, and
 * hand back a default such as an empty map, null or an error string instead of throwing. Several
 * methods build on others: addUpdateSubnet uses getAllSubnetDetailMap to choose between
 * updateSubnet and addSubnet, addSubnet calls getOverlappingSubnets and deleteSubnet before
 * adding, and each scan trigger has a matching status query.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * logText and logFile are inherited fields that every constructor sets, and every log call in the
 * class prefixes its message with logText.
 */
public class IPAMAPIClient extends RestAPIClient {

    /**
     * Uses the parent's default setup, the plain "[IPAM_API] : " prefix and the "IPAM" log file.
     */
    public IPAMAPIClient() {
        super();
        logText = "[IPAM_API] : ";
        logFile = "IPAM";
    }

    /**
     * Passes 5 to the parent constructor for migration and 1 otherwise, and tags the log prefix to
     * match. isMigration must not be null, because unboxing it for the ternary throws
     * NullPointerException.
     */
    public IPAMAPIClient(Boolean isMigration) {
        super(isMigration ? 5 : 1);
        logText = isMigration ? "[IPAM_API - Migration] : " : "[IPAM_API] : ";
        logFile = "IPAM";
    }

    /**
     * Takes a custom log prefix from the caller and keeps the default "IPAM" log file.
     */
    public IPAMAPIClient(String logText) {
        super();
        this.logText = logText;
        this.logFile = "IPAM";
    }

    /**
     * Both the log prefix and the log file come from the caller.
     */
    public IPAMAPIClient(String logText, String logFile) {
        super();
        this.logText = logText;
        this.logFile = logFile;
    }

    // ---------------------------------------------------
    // SUBNET SECTION
    // ---------------------------------------------------

    /**
     * Get Subnet Summary map
     * @return json keyed by subnet address with CIDR, each value holding subnet_id and snapshot_id
     */
    public JSONObject getNameIDMap() {
        // Queries the subnet summary for GROUP_0 and keeps only the two ids from each row, keyed
        // by the "subnet-address-cidr" value. If two rows share a CIDR, the later row overwrites
        // the earlier one.
        JSONObject nameIdMap = new JSONObject();
        try {
    
            String api = "/api/json/ipam/getAllSubnetSummary";
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "GROUP_0");
            String response = invokeRestAPI(api, "GET", params);
    
            JSONObject json = new JSONObject(response);
            // A response without "rows" gives an empty object rather than an exception.
            if (!json.has("rows")) return nameIdMap;
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject subnetDetail = rows.getJSONObject(i);
    
                // getString throws if a row lacks any of these keys. The catch then returns the
                // rows mapped so far, so the result can be partial.
                String snapShotId = subnetDetail.getString("snapshot-id");
                String subnetId = subnetDetail.getString("subnetid");
                String subnetAddrCidr = subnetDetail.getString("subnet-address-cidr");
    
                JSONObject prop = new JSONObject();
                prop.put("subnet_id", subnetId);
                prop.put("snapshot_id", snapShotId);
                nameIdMap.put(subnetAddrCidr, prop);
            }    
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getNameIDMap", e);
        }
        return nameIdMap;
    }

    public Map<String, JSONObject> getAllSubnetDetailMap() {
        // Calls the same GROUP_0 endpoint as getNameIDMap but keeps each whole row object. Keys
        // have the "address/cidr" form that addUpdateSubnet rebuilds to look entries up.
        Map<String, JSONObject> idDetailMap = new HashMap<>();
        try {
    
            String api = "/api/json/ipam/getAllSubnetSummary";
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "GROUP_0");
            String response = invokeRestAPI(api, "GET", params);
    
            JSONObject json = new JSONObject(response);
            if (!json.has("rows")) return idDetailMap;
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject subnetDetail = rows.getJSONObject(i);
                String subnetAddrWithCidr = subnetDetail.getString("subnet-address-cidr");
    
                idDetailMap.put(subnetAddrWithCidr, subnetDetail);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIDNameMap", e);
        }
        return idDetailMap;
    }

    public Map<String, JSONObject> getDiscoveredSubnetDetailMap() {
        // Identical to getAllSubnetDetailMap except that it requests GROUP_1.
        Map<String, JSONObject> idDetailMap = new HashMap<>();
        try {
    
            String api = "/api/json/ipam/getAllSubnetSummary";
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "GROUP_1");
            String response = invokeRestAPI(api, "GET", params);
    
            JSONObject json = new JSONObject(response);
            if (!json.has("rows")) return idDetailMap;
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject subnetDetail = rows.getJSONObject(i);
                String subnetAddrWithCidr = subnetDetail.getString("subnet-address-cidr");
    
                idDetailMap.put(subnetAddrWithCidr, subnetDetail);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIDNameMap", e);
        }
        return idDetailMap;
    }
        
    public Map<String, JSONObject> getAddedSubnetSummary() {
        // Keeps only rows whose "subnet-name" is non-empty. There is no "rows" check here, so a
        // response without it throws inside the try and the method returns an empty map.
        Map<String, JSONObject> retMap = new HashMap<>();
        try {

            String api = "/api/json/ipam/getAllSubnetSummary";
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "GROUP_0");
            String response = invokeRestAPI(api, "GET", params);

            JSONObject json = new JSONObject(response);
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject subnetDetail = rows.getJSONObject(i);
                String subnetName = subnetDetail.getString("subnet-name");
                if (!subnetName.isEmpty()) {
                    String subnetAddrWithCidr = subnetDetail.getString("subnet-address-cidr");
                    retMap.put(subnetAddrWithCidr, subnetDetail);
                }
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getAddedSubnetSummary", e);
        }
        return retMap;
    }

    public Map<String, JSONObject> getAllSubnetSummary() {
        Map<String, JSONObject> retMap = new HashMap<>();
        try {

            String api = "/api/json/ipam/getAllSubnetSummary";
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "GROUP_0");
            String response = invokeRestAPI(api, "GET", params);

            JSONObject json = new JSONObject(response);
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject subnetDetail = rows.getJSONObject(i);
                String subnetName = subnetDetail.getString("subnet-name");
                String subnetAddrWithCidr = subnetDetail.getString("subnet-address-cidr");
                String key = subnetName.isEmpty() ? subnetAddrWithCidr : subnetName;

                retMap.put(key, subnetDetail);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getAllSubnetSummary", e);
        }
        return retMap;
    }

    /**
     * Trims each comma-separated token, parses it as a long and joins the results again, so " 12,
     * 7" becomes "12,7". This keeps the SQL IN list in getSwitchScanStatus purely numeric. Any
     * non-numeric token, or an empty input (which splits to one empty token), throws
     * NumberFormatException.
     */
    private static String toNumericList(String ids) {
        return Arrays.stream(ids.split(","))
                .map(String::trim)
                .map(Long::parseLong)
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Returns -1 when no row matches, 1 when the row's status is 2, and 0 in every other case,
     * including a failed query. A row matches when the subnet was last scanned at or after
     * scanStartTime (in epoch milliseconds), has never been scanned, or has status 1.
     */
    public int getScanStatus(String subnetId, Long scanStartTime) {
        int scanStatus = 0;
        try {
            // The offset is spliced as raw SQL after each epoch-millisecond expression, so
            // whatever getTZOffset returns must form valid SQL arithmetic at that point.
            String offset = NetworkObjectHolder.getTZOffset();
            // Parsing netid as a long keeps only a number in the query. A non-numeric subnetId
            // throws here, and the method returns 0.
            long netId = Long.parseLong(subnetId.trim());
            final String query = "select status as scan_status," +
                    "(EXTRACT(EPOCH FROM last_scan_time at time zone 'UTC')*1000)" + offset + " as scan_time from subnetwork where netid=" + netId +
                    " and (((EXTRACT(EPOCH FROM last_scan_time at time zone 'UTC')*1000)" + offset + " >= " + scanStartTime + " or last_scan_time is null) or status = 1)";
            IPAMLogger.dcLog(logText + "getScanStatus query : " + query );
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            IPAMLogger.dcLog(logText + "getScanStatus submit query response : " + data );
            if (data.isEmpty()) {
                return -1;
            }

            JSONObject json = data.getJSONObject(0);
            IPAMLogger.dcLog(logText + "getScanStatus result : " + json );
            // A row that has no "scan_status" defaults to "1", which does not equal 2, so the
            // result is 0.
            int status = Integer.parseInt(json.optString("scan_status", "1"));

            if (status == 2) {
                scanStatus = 1; // scan is in inprogress status
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getScanStatus", e);
        }
        return scanStatus;
    }

    public String scanSubnets(String netId) {
        // The default message names the netId and is returned if the call or parsing fails.
        // Otherwise the method returns the response's "status" string.
        String result = "Error in scanning NETID : " + netId;
        try {
            Map<String, String> params = new HashMap<>();
            params.put("NETID", netId);
            String api = "/api/json/ipam/scanSubnets";
            String response = invokeRestAPI(api, "POST", params);
            JSONObject json = new JSONObject(response);
            IPAMLogger.dcLog(logText + "scanSubnets api response : " + json);
            result = json.getString("status");
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in scanSubnets.", e);
        }
        return result;
    }

    public JSONObject getSubnetSummary(String subnetId) {
        // The endpoint expects the id with a "SUBNET_" prefix, so callers pass the bare number.
        JSONObject retObj = new JSONObject();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("subnetId", "SUBNET_" + subnetId);
            params.put("snapType", "IPAMSubnet");
            String api = "/api/json/ipam/getSubnetSummary";
            IPAMLogger.log(logText + "DC getSubnetSummary for params : " + NetworkConstants.sanitizeDO(params));
            String response = invokeRestAPI(api, "GET", params);

            JSONObject json = new JSONObject(response);
            JSONArray rows = json.getJSONArray("rows");
            // An empty row list is thrown on purpose so that the failure is logged, and the caller
            // gets the empty object.
            if (rows.isEmpty()) {
                throw new Exception("No Data found for the subnet : " + params.get("subnetId"));
            }
            retObj = rows.getJSONObject(0);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSubnetSummary(String)", e);
        }
        return retObj;
    }

    /**
     * Get Subnet details
     * @param subnetId
     * @return json
     */
    public JSONArray getSubnetDetail(String subnetId) {
        // Returns null on any failure, which callers can tell apart from an empty "rows" array
        // returned by a successful call.
        JSONArray retJson = null;
        try {
            Map<String, String> param = new HashMap<>();
            param.put("subnetId", "SUBNET_" + subnetId);
            param.put("pageType", "snapshot");

            String api = "/api/json/ipam/getSubnetDetail";
            String response = invokeRestAPI(api, "GET", param);

            JSONObject json = new JSONObject(response);
            retJson = json.getJSONArray("rows");
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSunbetDetail", e);
        }

        return retJson;
    }

    public List<JSONObject> getIPDetails(String ipAddr) {
        List<JSONObject> retList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        try {

            params.put("ipAddress", ipAddr);
            params.put("snapType", "IPAMIP");
            String api = "/api/json/ipam/getIPDetails";
            invokeRestAPI(api, "GET", params);

        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIPDetails", e);
        }

        return retList;

    }

    public JSONArray getSNMPResourcesData(long[] ipRange) {
        // The range bounds are read before the try. An array shorter than two elements therefore
        // throws to the caller instead of being logged. BETWEEN includes both ends.
        String query = "select snmpresources.* from ipresources inner join snmpresources on ipresources.resourceid = "
                + "snmpresources.resourceid where ipresources.addrinlong between " + ipRange[0] + " and " + ipRange[1];
        // Stays null when the query fails.
        JSONArray data = null;
        try {
            String response = submitQuery(query);
            data = parseQueryResult(response);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIPResourcesData.", e);
        }
        return data;
    }

    public String deleteSubnet(String subnetIds) {
        // subnetIds may be a comma-separated list, which goes to the server as a single POST. The
        // raw response is returned, or this JSON error string if the call throws.
        String result = "{\"error\":\"Error in deleteSubnet\"}";
        try {
            Map<String, String> params = new HashMap<>();
            params.put("NETID", subnetIds); // Delete Multiple Subnets

            result = invokeRestAPI("/api/json/ipam/deleteSubnets", "POST", params);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in deleteSubnet", e);
        }

        return result;
    }

    public JSONArray getOverlappingSubnets(String subnetAddr, String subnetMask) {
        // The two longs from getIpRanges act as the start and end bounds in the query below.
        long[] ipRanges = IPAMUtil.getIpRanges(subnetAddr, subnetMask);

        // Matches existing subnets lying wholly inside the range or wholly containing it. With
        // bounds 100 and 200, a row spanning 120–180 matches the first clause, 50–250 matches the
        // second, and 150–250 matches neither. A row with exactly the same bounds matches both.
        String query = "SELECT * FROM SUBNETWORK WHERE " +
                "(SUBNETWORK.HOSTIPSTART >= " + ipRanges[0] + " AND SUBNETWORK.HOSTIPEND <= " + ipRanges[1] + ") OR " +
                "(SUBNETWORK.HOSTIPSTART <= " + ipRanges[0] + " AND SUBNETWORK.HOSTIPEND >= " + ipRanges[1] + ")";

        // Returns null when the query fails, which is why addSubnet checks for null before
        // iterating.
        JSONArray data = null;
        try {
            String response = submitQuery(query);
            data = parseQueryResult(response);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getOverlappingSubnets.", e);
        }
        return data;
    }

    /**
     * Add Subnet
     * @param config
     * @returns String
     */
    public String addSubnet(Map<String, String> config) {
        // The CIDR is parsed and the mask computed before the try, so a missing or non-numeric
        // "cidr" throws to the caller instead of returning the error string.
        String result = "{\"error\":\"Error in addSubnet\"}";
        String subnetAddr = config.get("subnet_address");
        int cidr = Integer.parseInt(config.get("cidr"));
        String mask = IPAMUtil.getMaskFromCidr(cidr);
        try {
            // Check if the new subnetAddress is Overlapping any of its child subnet or its
            // Parent subnet
            // If yes, delete them and add new subnet
            JSONArray overlappingSubnets = getOverlappingSubnets(subnetAddr, mask);
            if (overlappingSubnets != null && !overlappingSubnets.isEmpty()) {
                // The set removes duplicate netids. The joined order follows HashSet iteration,
                // not the order of the query rows.
                HashSet<String> overlappedSubnetList = new HashSet<>();
                for (int i = 0; i < overlappingSubnets.length(); i++) {
                    JSONObject overlappedSubnet = overlappingSubnets.getJSONObject(i);
                    String netId = overlappedSubnet.getString("netid");
                    overlappedSubnetList.add(netId);
                }

                // The delete result is not checked, so the add below runs even if the delete
                // failed.
                deleteSubnet(String.join(",", overlappedSubnetList));
            }

            String api = "/api/json/ipam/addSubnet";
            Map<String, String> params = new HashMap<>();
            params.put("subnetAddress", subnetAddr); // Eg. 192.168.0.1
            params.put("subnetMask", mask); // Eg. 255.255.255.0
            params.put("addType", "manual");
            // updateSubnet sends the same fixed group id and parent path, and the switch methods
            // send the same parent path with parentID "2".
            params.put("groupId", "2");
            params.put("parentPath", "Your Company>Default Group");
            // This endpoint takes "1" for its check flags, while updateSubnet sends "on" or "off"
            // for the same options.
            params.put("ping", "1");
            params.put("snmpping", "1");
            params.put("dnsresolve", "1");
            params.put("subnetName", config.get("subnet_name")); // Extra data
            params.put("desc", config.get("desc")); // Extra data
            params.put("vlanName", config.get("vLan")); // Extra data
            params.put("location", config.get("location"));

            result = invokeRestAPI(api, "POST", params);
        } catch (Exception e) {
            // If invokeRestAPI threw, result still holds the default error JSON at this point.
            IPAMLogger.log(logText + "Exception in addSubnet for " + subnetAddr + "/" + cidr + "with result : " + result, e);
        }

        return result;
    }

    /**
     * Update Subnet
     * @param config
     * @returns String
     */
    public String updateSubnet(Map<String, String> config) {
        // Unlike addSubnet, this needs "subnet_id" in config to send as NETID. addUpdateSubnet
        // fills that key in before calling here.
        String result = "{\"error\":\"Error in updateSubnet\"}";
        String subnetAddr = config.get("subnet_address");
        int cidr = Integer.parseInt(config.get("cidr"));
        String mask = IPAMUtil.getMaskFromCidr(cidr);
        try {

            String api = "/api/json/ipam/updateSubnetDetails";
            Map<String, String> params = new HashMap<>();
            params.put("NETWORKADDRESS", subnetAddr);
            params.put("mask", mask);
            params.put("parentPath", "Your Company>Default Group");
            // callFor "updateonly" is sent together with the full set of scan flags below, which
            // use the on/off form.
            params.put("callFor", "updateonly");
            params.put("ping", "on");
            params.put("snmpping", "on");
            params.put("wmi", "off");
            params.put("dnsresolve", "on");
            params.put("adDomain", "");
            params.put("groupId", "2");
            params.put("subnetName", config.get("subnet_name")); // Extra data
            params.put("desc", config.get("desc")); // Extra data
            params.put("vlanName", config.get("vLan")); // Extra data
            params.put("location", config.get("location")); // Extra data
            params.put("NETID", config.get("subnet_id")); // For update the netId is required

            result = invokeRestAPI(api, "POST", params);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in updateSubnet for " + subnetAddr + "/" + cidr + "with result : " + result, e);
        }

        return result;
    }

    /**
     * Add OR Update Subnet
     */
    public String addUpdateSubnet(Map<String, String> params) {
        // The cidr is parsed before the try, so a bad value throws to the caller.
        String result = "{\"error\":\"Error in addUpdateSubnet\"}";
        String subnetAddr = params.get("subnet_address");
        int cidr = Integer.parseInt(params.get("cidr"));
        try {

            // Check if the subnet is present in the OPM Subnet map
            Map<String, JSONObject> existingSubnetsMap = getAllSubnetDetailMap();
            String addrWithCidr = subnetAddr + "/" + cidr;
            if (existingSubnetsMap.containsKey(addrWithCidr)) {

                IPAMLogger.log(logText + addrWithCidr + " already present in IPAM. So updating it.");

                JSONObject subnetDetail = existingSubnetsMap.get(addrWithCidr);
                String subnetId = subnetDetail.getString("subnetid");
                // This writes into the caller's map, so the map must be mutable, and the caller
                // sees the added "subnet_id" afterwards.
                params.put("subnet_id", subnetId);

                // Call Edit API
                result = this.updateSubnet(params);

            } else {
                // Call Add API
                result = this.addSubnet(params);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in addUpdateSubnet for subnet - " + subnetAddr + "/" + cidr + "with result : " + result, e);
        }

        return result;
    }

    /**
     * Get Subnet id based on its Snapshot ID
     * 
     * @param snapShotId
     * @return subnet_id
     */
    public String getSubnetId(String snapShotId) {
		try {
			// Parsing the snapshot id as a long keeps only a number in the query. A non-numeric id
			// throws, and the method returns null.
			String query = "select * from TREETOSUBNET where gid = " + Long.parseLong(snapShotId.trim());
			String response = submitQuery(query);
			JSONArray data = parseQueryResult(response);

            // An empty result is logged, and then getJSONObject(0) throws. Through the catch, the
            // method returns null.
            if (data.length() == 0)
            IPAMLogger.log("No subnet id found for the snapshot id : " + snapShotId);
            
			return data.getJSONObject(0).getString("netid");
		} catch (Exception e) {
			IPAMLogger.log(logText + "Exception in getSnapShotId for subnetId - " + snapShotId, e);
		}

        return null;
	}

    public Map<String, JSONObject> getSPMIdDetailsMap() {
        // Indexes every switch from the summary endpoint by "config-id". getSPMIpDetailsMap reads
        // the same endpoint but indexes by "switch-name".
        HashMap<String, JSONObject> retMap = new HashMap<>();
        try {
            String api = "/api/json/spm/getAllSwitchesSummary";
            String result = invokeRestAPI(api, "GET", new HashMap<>());
            JSONObject response = new JSONObject(result);
            if (!response.has("rows")) {
                return retMap;
            }            
            JSONArray switchDetails = response.getJSONArray("rows");
            for (int i = 0; i < switchDetails.length(); i++) {
                JSONObject switchDetail = switchDetails.getJSONObject(i);                
                String switchId = switchDetail.getString("config-id");
                retMap.put(switchId, switchDetail);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSPMSwitches : ", e);
        }
        return retMap;
    }

    public void addIpamRouter(Map<String, String> params) {
        try {
            // The caller's params are posted unchanged, and the result is only logged, so callers
            // get no success signal.
            String api = "/api/json/rogue/addRouter";
            String result = invokeRestAPI(api, "POST", params);
            IPAMLogger.log(logText + "Ipam Add Router result - " + result);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in addIpamRouter.", e);
        }
    }

    public void scanIpamRouters(String routerId) {
        try {
            String api = "/api/json/rogue/scanRouters";
            // The same map with "ID" is reused for the discovery GET after the scan POST. If the
            // scan call throws, discovery is skipped.
            Map<String, String> params = new HashMap<>();
            params.put("ID", routerId);
            String result = invokeRestAPI(api, "POST", params);
            IPAMLogger.log(logText + "Scan Ipam Routers result - " + result);

            api = "/api/json/rogue/discoverIPv4Subnets";
            result = invokeRestAPI(api, "GET", params);
            IPAMLogger.log(logText + "Discover V4 Subnets result - " + result);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in scanIpamRouters.", e);
        }
    }

    public Map<String, Boolean> getAllIpamRouterScanStatus() {
        // The map mixes router ids with an aggregate "status" key. For example, router 3
        // "Finished" and router 5 "Running" give {"3":true,"5":false,"status":false}. An empty
        // "result" array gives {"status":true}.
        HashMap<String, Boolean> retMap = new HashMap<>();
        try {
            String api = "/api/json/rogue/getRouterDetails";
            String result = invokeRestAPI(api, "GET", new HashMap<>());
            IPAMLogger.log(logText + "Scan result of all IPAM Routers - " + result);
            JSONObject response = new JSONObject(result);
            if (!response.has("result")) {
                // A response with no "result" gives only {"status":false}.
                retMap.put("status", false);
                return retMap;
            }
            JSONArray routers = response.getJSONArray("result");
            boolean allStatus = true;
            for (int i = 0; i < routers.length(); i++) {
                JSONObject routerDtl = routers.getJSONObject(i);                
                String routerId = String.valueOf(routerDtl.getInt("router-id"));
                // Only the exact string "Finished" counts as done. Any other status value, in any
                // letter case, is false.
                Boolean status = routerDtl.getString("status").equals("Finished");
                if (!status) {
                    allStatus = false;
                }
                retMap.put(routerId, status);
            }
            // The aggregate key is written last. An exception partway through therefore leaves a
            // map without "status", and get("status") then returns null.
            retMap.put("status", allStatus);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getAllIpamRouterScanStatus().", e);
        }
        return retMap;
    }

    public void updateIpamRouterDtl(Map<String, String> params) {
        try {
            String api = "/api/json/rogue/updateRouterDetails";
            String result = invokeRestAPI(api, "POST", params);
            IPAMLogger.log(logText + "Update IPAM Router Detail result - " + result);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in updateIpamRouterDtl.", e);
        }
    }

    public JSONObject getIpamRouterDtl(String routerId) {
        // Returns the whole parsed response rather than its "result" array, or null when the call
        // or parsing fails.
        JSONObject routerDtl = null;
        try {
            String api = "/api/json/rogue/getRouterDetails";
            Map<String, String> params = new HashMap<>();
            params.put("routerId", routerId);
            String result = invokeRestAPI(api, "GET", params);
            routerDtl = new JSONObject(result);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIpamRouterDtl.", e);
        }
        return routerDtl;
    }

    public Map<String, String> getIPAMRoutersIpIdMap() {
        // Maps "router-name" to the numeric "router-id" turned into a string. A later router with
        // the same name replaces an earlier one.
        HashMap<String, String> retMap = new HashMap<>();
        try {
            String api = "/api/json/rogue/getRouterDetails";
            String result = invokeRestAPI(api, "GET", new HashMap<>());
            JSONObject response = new JSONObject(result);
            if (!response.has("result")) {
                return retMap;
            }
            JSONArray routerDetails = response.getJSONArray("result");
            for (int i = 0; i < routerDetails.length(); i++) {
                JSONObject routerDtl = routerDetails.getJSONObject(i);                
                int routerId = routerDtl.getInt("router-id");
                String routerName = routerDtl.getString("router-name");
                retMap.put(routerName, String.valueOf(routerId));
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIPAMRoutersIdDetailMap.", e);
        }
        return retMap;
    }

    public Map<String, JSONObject> getIPAMRoutersIpDetailMap() {
        // Same endpoint as getIPAMRoutersIpIdMap, but each router name maps to its full detail
        // object.
        HashMap<String, JSONObject> retMap = new HashMap<>();
        try {
            String api = "/api/json/rogue/getRouterDetails";
            String result = invokeRestAPI(api, "GET", new HashMap<>());
            JSONObject response = new JSONObject(result);
            if (!response.has("result")) {
                return retMap;
            }
            JSONArray routerDetails = response.getJSONArray("result");
            for (int i = 0; i < routerDetails.length(); i++) {
                JSONObject routerDtl = routerDetails.getJSONObject(i);                
                String routerName = routerDtl.getString("router-name");
                retMap.put(routerName, routerDtl);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIPAMRoutersIpDetailMap.", e);
        }
        return retMap;
    }

    public Map<String, JSONObject> getSPMIpDetailsMap() {
        // Indexes the switch summary by "switch-name". A later switch with a duplicate name
        // replaces the earlier one.
        HashMap<String, JSONObject> retMap = new HashMap<>();
        try {
            String api = "/api/json/spm/getAllSwitchesSummary";
            String result = invokeRestAPI(api, "GET", new HashMap<>());
            JSONObject response = new JSONObject(result);
            if (!response.has("rows")) {
                return retMap;
            }            
            JSONArray switchDetails = response.getJSONArray("rows");
            for (int i = 0; i < switchDetails.length(); i++) {
                JSONObject switchDetail = switchDetails.getJSONObject(i);                
                String switchName = switchDetail.getString("switch-name");
                retMap.put(switchName, switchDetail);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSPMSwitches : ", e);
        }
        return retMap;
    }

    public Map<String, String> getOpmAddedDeviceListByCategory(String category) {

        // Works in two steps. It lists the devices of the given classification through REST, then
        // looks up the credential names mapped to those device names through SQL. The result maps
        // each managed-object name to a comma-joined list of its credential names.
        HashMap<String, String> retMap = new HashMap<>();
        try {
            ArrayList<String> switchesList = new ArrayList<>();
            String api = "/api/json/v2/device/listDevices";
            Map<String, String> params = new HashMap<>();
            params.put("classification", category);
            params.put("isMapView", "false");
            String result = invokeRestAPI(api, "GET", params);
            JSONObject response = new JSONObject(result);
            JSONArray devDtls = response.getJSONArray("rows");
            for (int i = 0; i < devDtls.length(); i++) {
                JSONObject device = devDtls.getJSONObject(i);                
                String devName = device.getString("deviceName");
                // escape quotes so the name is safe inside the SQL string literal
                switchesList.add(devName.replace("'", "''"));
            }
            // With no devices listed, the credential query is skipped.
            if (switchesList.size() == 0) {
                return retMap;
            }
            // Produces a quoted IN list. For example, names a and b'c become 'a','b''c'.
            final String switchIpInClause = "'" + StringUtils.join(switchesList.iterator(), "','") + "'";
            String query = "select managedobject.name,credentialmanager.credentialname from managedobject inner join snmpcredentialmap "
                    + "on managedobject.moid = snmpcredentialmap.moid inner join credentialmanager on "
                    + "snmpcredentialmap.credentialid = credentialmanager.credentialid where managedobject.name in (" + switchIpInClause + ")";
            String sqlResult = submitQuery(query);
             JSONArray data = parseQueryResult(sqlResult);            
             if (data.length() == 0) {
                 return retMap;
             }
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                String ip = row.getString("name");
                String credName = row.getString("credentialname");
                // An object with several credentials accumulates them in row order. Rows (sw1,
                // public) and (sw1, private) give "public,private".
                if (retMap.containsKey(ip)) {
                    credName = retMap.get(ip) + "," + credName;
                }
                retMap.put(ip, credName);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getOPMAddedSwitchCredMap : ", e);
        }

        return retMap;
    }

    public JSONObject getSpmSwitchSummary(String switchIp) {
        // A missing "result" is logged, and then getJSONObject throws. Through the catch, the
        // method returns null.
        JSONObject switchSummary = null;
        try {
            String api = "/api/json/spm/getSwitchSummary";
            Map<String, String> params = new HashMap<>();
            params.put("switchIP", switchIp);
            String result = invokeRestAPI(api, "GET", params);
            JSONObject response = new JSONObject(result);
            if (!response.has("result")) {
                IPAMLogger.log(logText + "getSwitchSummary result is empty for switchIp : " + switchIp + " with response : " + response);
            }
            switchSummary = response.getJSONObject("result");
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSpmSwitchSummary : ", e);
        }
        return switchSummary;
    }

    /**
     * Returns the parsed response, or null when the call or parsing fails.
     */
    public JSONObject addSPMSwitch(String switchIp, String credNames) {
        JSONObject retJson = null;
        try {
            String api = "/api/json/spm/addSwitch";
            Map<String, String> params = new HashMap<>();
            params.put("sysDetails", "true");
            params.put("addType", "manual");
            params.put("switchIP", switchIp);
            params.put("parentID", "2");
            params.put("parentPath", "Your Company>Default Group");
            params.put("credentialNames", credNames);
            params.put("arpDetails", "true");
            params.put("snmpPingSweepEnable", "true");
            // ipAddress0 is the address IPAMUtil.getSubnetAddress derives from the switch IP and
            // the dot-joined NET_MASK_CIDR_24. mask0 sends that same joined mask.
            params.put("ipAddress0", IPAMUtil.getSubnetAddress(switchIp, String.join(".", IPAMConstants.NET_MASK_CIDR_24)));
            params.put("mask0", String.join(".", IPAMConstants.NET_MASK_CIDR_24));

            String result = invokeRestAPI(api, "POST", params);
            retJson = new JSONObject(result);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in addSPMSwitch : ", e);
        }
        return retJson;
    }

    public Boolean updateSPMSwitch(String configId, String switchIp, String credName, boolean updateAndScan) {
        // Returns true only for a "Success" status and false when no status is present. An
        // exception is logged and falls through to the final return true. This endpoint takes a
        // single credentialName, while addSPMSwitch sends credentialNames.
        try {
            String api = "/api/json/spm/updateSPMSwitch";
            Map<String, String> params = new HashMap<>();
            params.put("configId", configId);
            params.put("switchIP", switchIp);
            params.put("parentID", "2");
            params.put("parentPath", "Your Company>Default Group");
            params.put("arpDetails", "true");
            params.put("snmpPingSweepEnable", "true");
            params.put("credentialName", credName);
            params.put("updateAndScan", String.valueOf(updateAndScan));
            params.put("ipAddress0", IPAMUtil.getSubnetAddress(switchIp, String.join(".", IPAMConstants.NET_MASK_CIDR_24)));
            params.put("mask0", String.join(".", IPAMConstants.NET_MASK_CIDR_24));
            String result = invokeRestAPI(api, "POST", params);
            JSONObject response = new JSONObject(result);
            if (!response.has("status")) {
                return false;
            }
            return response.getString("status").equals("Success");
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in updateSPMSwitch : ", e);
        }
        return true;
    }

    public boolean scanSwitches(String configIds) {
        // configIds is sent as a single CONFIG_ID value. The method returns false for a missing
        // status, any status other than "Success", or an exception.
        try {
            String api = "/api/json/spm/scanSwitches";
            Map<String, String> params = new HashMap<>();
            params.put("CONFIG_ID", configIds);
            String result = invokeRestAPI(api, "POST", params);
            IPAMLogger.dcLog(logText + "Result of scanSwitches for configId's - " + configIds + " : " + result);
            JSONObject response = new JSONObject(result);
            if (!response.has("status")) {
                return false;
            }
            return response.getString("status").equals("Success");
        } catch (Exception e) {
            IPAMLogger.dcLog(logText + "Exception in scanSwitches : ", e);
        }
        return false;
    }

    public boolean getSwitchScanStatus(String configIds, Long scanStartTime) {
        // Returns true when none of the matched switches is in progress, and false when no row
        // matches or any row equals SPM_SWITCH_SCAN_STATUS_INPROGRESS. It also returns true after
        // any exception, including a toNumericList failure on input such as "4,x".
        try {
            String offset = NetworkObjectHolder.getTZOffset();
            // A row matches when it was scanned at or after scanStartTime or never scanned. Unlike
            // getScanStatus, there is no extra status clause.
            final String query = "select config_id, status as scan_status," +
                         "(EXTRACT(EPOCH FROM last_scan_time at time zone 'UTC')*1000)" + offset + " as scan_time from spminputconfig where config_id in ("+toNumericList(configIds)+") and ((EXTRACT(EPOCH FROM last_scan_time at time zone 'UTC')*1000)" + offset + " >= " + scanStartTime + " or last_scan_time is null)";
            IPAMLogger.dcLog("SPM getScanStatus query : " + query );
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            IPAMLogger.dcLog("SPM getScanStatus result : " + data );
            if (data.length() == 0) {
                return false;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                IPAMLogger.log("IPAM getScanStatus result : " + json);
                // An empty scan_status is treated as 1.
                int status = json.getString("scan_status").length()>0 ? Integer.parseInt(json.getString("scan_status")) : 1;
                if (status == IPAMConstants.SPM_SWITCH_SCAN_STATUS_INPROGRESS) {
                    // The loop stops at the first in-progress row.
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            IPAMLogger.dcLog(logText + "Exception in getSwitchScanStatus : ", e);
        }
        return true;
    }

    public String getResourceIdFromIpInLong(String ipInLong) {
        // Returns the empty string when no row matches, because getJSONObject(0) throws, or when
        // ipInLong is null or non-numeric.
        String resourceId = "";
        try {
            // Parsing ipInLong as a long keeps only a number in the query.
            String query = "select resourceid, ipaddress, addrinlong from ipresources where addrinlong = " + Long.parseLong(ipInLong.trim());
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            IPAMLogger.log(logText + "getResourceIdFromIpInLong result : " + data);
            JSONObject row = data.getJSONObject(0);
            resourceId = row.getString("resourceid");
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getResourceIdFromIpInLong : ", e);
        }
        return resourceId;
    }

    public String updateResourceDetails(Map<String, String> config) {
        // The resource id comes from a separate SQL lookup before the POST. If that lookup fails,
        // the update is still sent with an empty resourceId.
        String result = "Resource Update Failed in updateIPDetails api.";
        try {
            String api = "/api/json/ipam/updateIPDetails";

            String ipInLong = config.get("ip_in_long");
            String assetTag = config.get("asset_tag");
            String alias = config.get("alias");
            String status = config.get("status");
            String reserved = config.get("is_reserved");
            String authenticity = config.get("authenticity");
            String resourceId = getResourceIdFromIpInLong(ipInLong);

            Map<String, String> params = new HashMap<>();
            // Config keys map to the endpoint's names: asset_tag goes to assertTag, status to
            // ipState, is_reserved to state, and alias to aliasName. systemLocation is always sent
            // empty.
            params.put("resourceId", resourceId);
            params.put("assertTag", assetTag);
            params.put("aliasName", alias);
            params.put("systemLocation", "");
            params.put("ipState", status);
            params.put("state", reserved);
            params.put("authenticity", authenticity);

            result = invokeRestAPI(api, "POST", params);
            IPAMLogger.log(logText + "update resource details result - " + result);

        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in updateResourcesDetails : ", e);
        }
        return result;
    }

    public String updateIpamSettings(Map<String, String> params) {
        // Posts the caller's params unchanged and returns the raw response, or the fixed message
        // if the call throws.
        String result = "Exception in updating IPAM Settings.";
        try {
            String api = "/api/json/oputilsadmin/updateIPAMSettings";
            result = invokeRestAPI(api, "POST", params);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in updateIpamSettings : ", e);
        }
        return result;
    }

    public String fetchIpamSettings() {
        // Returns the raw settings response, or the fixed message if the call throws.
        String result = "Exception in fetching Ipam Settings.";
        try {
            String api = "/api/json/oputilsadmin/getIPAMSettings";
            result = invokeRestAPI(api, "GET", new HashMap<>());
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in fetchIpamSettings : ", e);
        }
        return result;
    }

    public String configureIpamAlerts() {
        // Every alert option is fixed here, with mail off and days set to "1", so callers cannot
        // change them through this method.
        String result = "Exception in updating Ipam Scan Settings.";
        try {
            String api = "/api/json/oputilsadmin/configureIPAMAlerts";
            Map<String, String> params = new HashMap<>();
            params.put("actionFrom", "sendAlerts");
            params.put("saveAlertFor", "saveIPv4Alert");
            params.put("mailOption", "false");
            params.put("days", "1");
            result = invokeRestAPI(api, "POST", params);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in configureIpamAlerts with result : " + result, e);
        }
        return result;
    }
}
