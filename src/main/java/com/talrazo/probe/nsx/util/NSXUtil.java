/*
 * Holds the REST path fragments, query parameter names and type codes for the manager and policy
 * APIs, plus two helpers for reading JSON responses. valueFromNestedKey walks a chain of keys
 * through nested JSONObjects and gives null as soon as a key is missing or a step is not an
 * object. populatePerformanceMetricsForNode uses it to copy status strings and system figures from
 * a node status response into a TransportNode. Each field is set only when its key is present, so
 * anything absent from a response keeps the value the node already held.
 */
package com.talrazo.probe.nsx.util;

import com.talrazo.probe.nsx.node.FileSystemNode;
import com.talrazo.probe.nsx.node.TransportNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NSXUtil {

	public static final String MANAGEMENT_CLUSTER_CONFIG = "/api/v1/cluster"; 
	public static final String MANAGEMENT_NODE_LIST="/api/v1/cluster/nodes";
	public static final String MANAGEMENT_CLUSTER_STATUS="/api/v1/cluster/status";
	public static final String MANAGEMENT_CLUSTER_VIP="/api/v1/cluster/api-virtual-ip";
	
	public static final String LIST_SITES = "/policy/api/v1/infra/sites";
	/**
	 * The suffix constants start with a slash and carry no base path of their own, so they form a
	 * full path only after a resource path such as one under LIST_SITES.
	 */
	public static final String ENFORCEMENT_POINTS_SUFFIX = "/enforcement-points";
	public static final String EDGE_CLUSTERS_LIST_SUFFIX = "/edge-clusters";
	public static final String HOST_TRANSPORT_NODES_LIST_SUFFIX = "/host-transport-nodes";
	public static final String EDGE_TRANSPORT_NODES_LIST_SUFFIX = "/edge-transport-nodes";
	public static final String EDGE_NODES_LIST_SUFFIX = "/edge-nodes";
	public static final String MANAGER_API_LIST_TRANSPORT_NODES = "/api/v1/transport-nodes";
	public static final String LIST_DOMAINS = "/policy/api/v1/infra/domains";
	public static final String LIST_GATEWAY_POLICY_SUFFIX = "/gateway-policies";
	public static final String LIST_SECURITY_POLICY_SUFFIX ="/security-policies";
	public static final String LIST_IP_ADDRESS_POOLS = "/api/v1/infra/ip-pools";
	public static final String LIST_TIER_0_GATEWAYS = "/policy/api/v1/infra/tier-0s";
	public static final String LIST_TIER_1_GATEWAYS = "/policy/api/v1/infra/tier-1s";
	public static final String LIST_SEGMENTS = "/policy/api/v1/infra/segments";
	public static final String STATE_SUFFIX = "/state";
	public static final String GATEWAY_INTERFACE_STATS_SUFFIX = "/gateway-interface-statistics/summary";
	/**
	 * The string ends inside a query parameter whose value is an unfinished path, so the tier-1 id
	 * has to follow it directly, e.g. appending "t1a" gives tier1_path=/infra/tier-1s/t1a.
	 */
	public static final String TIER_1_STATISTICS_SUMMARY_SUFFIX="/tier-1-interface/statistics/summary?tier1_path=/infra/tier-1s/";
	public static final String TIER_0_STATISTICS_SUMMARY_SUFFIX="/tier-0-interface/statistics/summary";
	public static final String LIST_SERVICE_INTERFACES_SUFFIX="/locale-services/default/interfaces";
	public static final String QUERY_API="/policy/api/v1/search/query";
	public static final String LIST_LB_SERVICES="/policy/api/v1/infra/lb-services";
	public static final String LIST_BGP_NEIGHBORS_SUFFIX ="/locale-services/default/bgp/neighbors";
	public static final String LIST_TRANSPORT_ZONES_SUFFIX = "/transport-zones";
	public static final String MANAGER_API_LIST_TRANSPORT_ZONES ="/api/v1/transport-zones";
	public static final String STATUS_OF_ALL_NODES="/api/v1/transport-zones/transport-node-status";
	public static final String LIST_NETWORK_INTERFACES_SUFFIX = "/network/interfaces";
	public static final String LIST_TUNNELS_SUFFIX = "/tunnels";
	public static final String LIST_COMPUTE_MANAGERS="/api/v1/fabric/compute-managers";
	
	/**
	 * Query parameter names for paged list calls: page size and the cursor that marks where the
	 * next page starts.
	 */
	public static final String PAGE_SIZE = "page_size";
	public static final String CURSOR ="cursor";
	
	public static final String GATEWAY_POLICY="GATEWAY_POLICY";
	public static final String SECURITY_POLICY="SECURITY_POLICY";
	
	/**
	 * Integer gateway tier codes, separate from the string forms TIER_0_STRING and TIER_1_STRING
	 * below.
	 */
	public static final int TIER_0 = 0;
	public static final int TIER_1 = 1;
	
	public static final String TIER_0_STRING = "TIER_0";
	public static final String TIER_1_STRING = "TIER_1";
	public static final String SEGMENT = "SEGMENT";
	public static final String SERVICE = "SERVICE";
	
	public static final int EDGE_TRANSPORT_NODE = 0;
	public static final int HOST_TRANSPORT_NODE = 1;
	
	public static final String NSX_MANAGER = "NSX_MANAGER";
	public static final String NSX_GATEWAY = "NSX_GATEWAY";
	
	
	/**
	 * With no keys, the loop does not run and jObj itself is returned. For keys ("node_status",
	 * "system_status") on {"node_status":{"system_status":{...}}} it returns the inner object. If
	 * "node_status" holds a string instead, the next step fails the instanceof check and null
	 * comes back.
	 */
	public static Object valueFromNestedKey(JSONObject jObj, String... keys) {
		Object current = jObj;
	    for (int i = 0; i < keys.length; i++) {
	    	if(!(current instanceof JSONObject)) {
	    		return null;
	    	}
	    	JSONObject currentjson = (JSONObject) current;
	        if (!currentjson.has(keys[i])) return null;
	        
	        // The last key's value is returned exactly as stored, so a JSON null comes back as
	        // JSONObject.NULL rather than Java null.
	        if (i == keys.length - 1) return currentjson.get(keys[i]);
	        
	        current = currentjson.get(keys[i]);
	    }
	    return current;
	}
	
	public static void populatePerformanceMetricsForNode(TransportNode node, JSONObject response) {

		// A null or empty response returns before anything is touched, leaving the node exactly as
		// it was.
		if (response == null || response.isEmpty()) {
			return;
		}

		List<FileSystemNode> fileSystemNodes = new ArrayList<>();
		if(response.has("status")) {
			node.setStatus(response.getString("status"));
		}
		if(response.has("mgmt_connection_status")) {
			node.setManagementConnectionStatus(response.getString("mgmt_connection_status"));
		}
		// The two connection statuses sit one level down under their own objects. toString turns
		// whatever type is stored there into the string the setter takes.
		if( valueFromNestedKey(response, "control_connection_status", "status")!=null) {
			node.setControlConnectionStatus((valueFromNestedKey(response, "control_connection_status", "status").toString()));
		}
		if( valueFromNestedKey(response, "tunnel_status", "status")!=null) {
			node.setTunnelStatus( valueFromNestedKey(response, "tunnel_status", "status").toString());
		}
		
		
		// The system figures and the file-system list are read only when node_status.system_status
		// exists.
		if(valueFromNestedKey(response, "node_status","system_status")!=null) {
			JSONObject systemStats = (JSONObject)valueFromNestedKey(response, "node_status","system_status");
			
				if(systemStats.has("cpu_cores")) {
					node.setCpuCores(systemStats.getInt("cpu_cores"));
				}
				if(systemStats.has("disk_space_total")) {
					node.setDiskSpaceTotal(systemStats.getDouble("disk_space_total"));
				}
				if(systemStats.has("disk_space_used")) {
					node.setDiskSpaceUsed(systemStats.getDouble("disk_space_used"));
				}
				if(systemStats.has("mem_total")) {
					node.setMemTotal(systemStats.getDouble("mem_total"));
				}
				if(systemStats.has("mem_used")) {
					node.setMemUsed(systemStats.getDouble("mem_used"));
				}
				if(systemStats.has("swap_total")) {
					node.setSwapTotal(systemStats.getDouble("swap_total"));
				}
				if(systemStats.has("uptime")) {
					node.setUptime(systemStats.getDouble("uptime"));
				}
				if(systemStats.has("load_average")) {
					// Only the first element of load_average is kept. An empty array makes
					// getDouble(0) throw.
					node.setLoadAverage(systemStats.getJSONArray("load_average").getDouble(0));
				}
			
			// optJSONArray gives null when the key is missing or not an array, and the loop is
			// then skipped.
			JSONArray fileSystemStats = systemStats.optJSONArray("file_systems");
			if (fileSystemStats != null) {
		    for (int i = 0; i < fileSystemStats.length(); i++) {
		        JSONObject fsStat = fileSystemStats.getJSONObject(i);

		        FileSystemNode fsNode = new FileSystemNode();
		        // The opt defaults turn missing text fields into "" and missing sizes into 0, so a
		        // sparse entry still yields a node.
		        fsNode.setFileSystemName(fsStat.optString("file_system", ""));
		        fsNode.setMount(fsStat.optString("mount", ""));
		        fsNode.setType(fsStat.optString("type", ""));
		        fsNode.setTotalSpace(fsStat.optLong("total", 0));
		        fsNode.setUsedSpace(fsStat.optLong("used", 0));
		        fsNode.setCid("");
		        // Each entry is stamped with the time of this parse, and cid is left empty.
		        fsNode.setCt(System.currentTimeMillis());
		       
		        fileSystemNodes.add(fsNode);
				}
			}

			// The node's list is replaced only when at least one entry was parsed, so a missing or
			// empty array keeps the previous list.
			if (!fileSystemNodes.isEmpty()) {
				node.setFileSystemNodes(fileSystemNodes);
			}
		}
	}	
}
