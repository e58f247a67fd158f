/*
 * Builds a map of transport nodes from an NSX manager by paging through the transport node listing
 * and creating one TransportNode per result. It then pages through the transport node status
 * listing and adds metrics to nodes already in the map. Credentials come either from plain config
 * keys or from a Base64 JSON array, depending on config mt. A pooled connection is tried first,
 * with a basic-auth connection as fallback, and only a pooled one is handed back at the end.
 */
package com.talrazo.probe.nsx.node;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.probe.nsx.connection.NSXConnection;
import com.talrazo.probe.nsx.connection.NSXConnectionHolder;
import com.talrazo.probe.nsx.util.NSXUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransportNodeMetricCollector {
	/**
	 * Lists every transport node page by page, then merges per-node status from a second paged
	 * endpoint. Returns nodes keyed by node id. Only nodes found by the listing get status
	 * metrics. Request failures are printed and end that endpoint's paging.
	 */
	public Map<String, TransportNode> getTransportNodeDetails(Hashtable config, int pageSize) {
		// mt must be present, because toString on a missing value throws before any request; the
		// value NSX_NODE selects the encoded credential list.
		boolean isInvokedFromNodeDC = config.get("mt").toString().equals("NSX_NODE");
		String hostname,port,username,password;
		if(!isInvokedFromNodeDC) {
			hostname = (String) config.get("HostName");
			port = (String) config.get("Port");
			username = (String) config.get("UserName");
			password = (String) config.get("Password");
		}else {
			// Decodes the Base64 text to a JSON array and uses only its first entry; an empty
			// array makes getJSONObject(0) throw, and nothing here catches that.
			JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
			JSONObject credentialObj = credentials.getJSONObject(0);
			 hostname = credentialObj.getString("hostname");
			 port = credentialObj.getString("port");
			 username = credentialObj.getString("username");
			 password = credentialObj.getString("password");
		}
		// port must be a decimal integer string, or Integer.valueOf throws NumberFormatException
		// out of this method.
		VMWareCredential credential = VMWareCredential.getCredential(hostname, Integer.valueOf(port), username, password,
				false);
		NSXConnection nsxConnectionInfo = null;
		try {
			nsxConnectionInfo = NSXConnectionHolder.createConnection(credential);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback runs when createConnection throws or returns null; if both attempts fail
		// the connection stays null, each request below then throws inside its try, and the method
		// returns an empty map.
		if (nsxConnectionInfo == null) {
			try {
				nsxConnectionInfo = NSXConnectionHolder.createBasicAuthConnection(credential);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Map<String, TransportNode> idToNodeMap = new HashMap<String, TransportNode>();
		String edgeNodeCursor = null;
		boolean isNodeDataCollected = false;
		// Taken once for the whole run, so every node built in this call gets the same ct.
		long collectionTime = System.currentTimeMillis();
		do {
			if(edgeNodeCursor == null && isNodeDataCollected)
				break;
			try {
				// Example: pageSize 100 on a later page with cursor c1 requests
				// /api/v1/transport-nodes?page_size=100&cursor=c1; the cursor is appended exactly
				// as the previous response returned it.
				StringBuilder listEdgeNodes = new StringBuilder("/api/v1/transport-nodes").append("?").append("page_size").append("=")
						.append(pageSize);
				if (edgeNodeCursor != null) {
					listEdgeNodes.append("&").append("cursor").append("=").append(edgeNodeCursor);
				}
				// A response without cursor marks the last page; a null response also ends paging
				// and adds no nodes.
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(listEdgeNodes.toString());
				// reset the cursor
				if (response != null && response.has("cursor"))
					edgeNodeCursor = response.getString("cursor");
				else
					edgeNodeCursor = null;
				// Passing null for the edge-cluster map means no node gets an edge cluster id
				// here; an exception while parsing a member ends paging, but nodes already added
				// stay in the map.
				populateEdgeNodeDetails(response, idToNodeMap, null, collectionTime);
			} catch (Exception e) {
				e.printStackTrace();
				edgeNodeCursor = null;
			}
			isNodeDataCollected = true;
		} while (edgeNodeCursor != null);
		
		
		// Reset so the status listing starts at its first page.
		edgeNodeCursor = null;
		do {
		try {
			StringBuilder statusApi = new StringBuilder("/api/v1/transport-zones/transport-node-status").append("?")
					.append("page_size").append("=").append(pageSize);
			if (edgeNodeCursor != null)
				statusApi.append("&").append("cursor").append("=").append(edgeNodeCursor);
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(statusApi.toString());
			// Unlike the first loop, a null response here leaves the loop at once.
			if (response == null)
				break;
			// reset the cursor
			if (response.has("cursor"))
				edgeNodeCursor = response.getString("cursor");
			else
				edgeNodeCursor = null;
			if (response.has("results")) {
				JSONArray result = response.getJSONArray("results");
				for (int i = 0; i < result.length(); i++) {
					JSONObject indvObject = result.getJSONObject(i);
					// Status entries are matched to nodes by node_uuid against the listing id;
					// unmatched entries are skipped, and nodes with no status entry keep only
					// their listing fields.
					String nodeid = indvObject.has("node_uuid") ? indvObject.getString("node_uuid") : "";
					TransportNode node = idToNodeMap.get(nodeid);
					if(node != null)
						NSXUtil.populatePerformanceMetricsForNode(node, indvObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			edgeNodeCursor = null;
		}
			
		}while(edgeNodeCursor != null);
		
		
		// Basic-auth connections are not surrendered; a pooled connection goes back to the holder
		// under the same credential that was used to get it.
		if(nsxConnectionInfo != null && !nsxConnectionInfo.isUseBasicAuth())
			NSXConnectionHolder.surrenderConnection(nsxConnectionInfo, credential);
		EUMLog.log("DEBUG", "TransportNodeMetricCollector - Total transport nodes collected = " + idToNodeMap.size());
		return idToNodeMap;
	}

	/**
	 * Builds host-style nodes from a listing response. It works like the edge populator but also
	 * records unique_id, has no edge-cluster or VIRTUAL_MACHINE branch, and does not read
	 * node_settings.hostname.
	 */
	private void populateHostNodeDetails(JSONObject configJson, Map<String, TransportNode> idToNodeMap,
			long ct) {
		if (configJson != null && configJson.has("results")) {
			JSONArray results = configJson.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject member = results.getJSONObject(i);
				TransportNode node = new TransportNode();
				if (member.has("id")) {
					node.setNodeId(member.getString("id"));
				}
				node.setUniqueId(member.optString("unique_id", ""));
				if (member.has("node_deployment_info")) {
					JSONObject deployementInfo = member.getJSONObject("node_deployment_info");
					if (deployementInfo.has("os_type")) {
						node.setOsType(deployementInfo.getString("os_type"));
					}
					if (deployementInfo.has("os_version")) {
						node.setOsVersion(deployementInfo.getString("os_version"));
					}
					if (deployementInfo.has("managed_by_server")) {
						node.setManagementServerIp(deployementInfo.getString("managed_by_server"));
					}

					if (deployementInfo.has("fqdn")) {
						node.setFqdn(deployementInfo.getString("fqdn"));
					}
					String discoveredNodeId = deployementInfo.optString("discovered_node_id", "");
					// Example: vc-1:host-9 splits into two parts, giving vcenterId vc-1 and morId
					// host-9; an empty value, one with no colon, or one like a:b:c splits into a
					// count other than two and leaves both unset.
					String[] parts = discoveredNodeId.split(":");
					if (parts.length == 2) {
						node.setVcenterId(parts[0]);
						node.setMorId(parts[1]);
					}
					if (deployementInfo.has("ip_addresses")) {
						JSONArray ipAddresses = deployementInfo.getJSONArray("ip_addresses");
						StringBuilder ipAddr = new StringBuilder();
						for (int j = 0; j < ipAddresses.length(); j++) {
							if (j != 0)
								ipAddr.append(",");
							ipAddr.append(ipAddresses.getString(j));
						}
						node.setIpAddress(ipAddr.toString());
					}
					if (deployementInfo.has("os_version")) {
						node.setOsVersion(deployementInfo.getString("os_version"));
					}
					// ct is set only inside this block, so a node without node_deployment_info
					// keeps a null ct.
					node.setCt(ct);
				}

				// A member with no id is stored under a null key, so several such members replace
				// one another, and a repeated id replaces the earlier node.
				idToNodeMap.put(node.getNodeId(), node);
			}
		}
	}

	private void populateEdgeNodeDetails(JSONObject configJson, Map<String, TransportNode> idToNodeMap,
			Map<String, String> edgeClusterToNode, long ct) {
		if (configJson != null && configJson.has("results")) {
			JSONArray results = configJson.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject member = results.getJSONObject(i);
				TransportNode node = new TransportNode();
				if(member.has("id")) {
					node.setNodeId(member.getString("id"));
				}
				// The edge cluster id is looked up by node id only when a map is supplied.
				if (edgeClusterToNode != null && edgeClusterToNode.containsKey(node.getNodeId()))
					node.setEdgeClusterId(edgeClusterToNode.get(node.getNodeId()));
				if (member.has("node_deployment_info")) {
					JSONObject deployementInfo = member.getJSONObject("node_deployment_info");
					if (deployementInfo.has("os_type")) {
						node.setOsType(deployementInfo.getString("os_type"));
					}
					if (deployementInfo.has("os_version")) {
						node.setOsVersion(deployementInfo.getString("os_version"));
					}
					if (deployementInfo.has("managed_by_server")) {
						node.setManagementServerIp(deployementInfo.getString("managed_by_server"));
					}
					
					if (deployementInfo.has("fqdn")) {
						node.setFqdn(deployementInfo.getString("fqdn"));
					}
					// VIRTUAL_MACHINE deployments take the vcenter and mor ids from
					// deployment_config.vm_deployment_config; the cast throws if that value is not
					// a JSON object, and the caller then stops paging.
					if (deployementInfo.optString("deployment_type","").equals("VIRTUAL_MACHINE")) {
						JSONObject deploymentConfig = NSXUtil.valueFromNestedKey(deployementInfo, "deployment_config", "vm_deployment_config") != null ?
								(JSONObject) NSXUtil.valueFromNestedKey(deployementInfo, "deployment_config", "vm_deployment_config"): null;
						if(deploymentConfig != null && deploymentConfig.has("vc_id")   && deploymentConfig.has("compute_id") ) {
							node.setVcenterId(deploymentConfig.getString("vc_id"));
							node.setMorId(deploymentConfig.getString("compute_id"));
						}
					}else {
						String discoveredNodeId = deployementInfo.optString("discovered_node_id", "");
						String[] parts = discoveredNodeId.split(":");
						if (parts.length == 2) {
							node.setVcenterId(parts[0]);
							node.setMorId(parts[1]);
						}

					}
					// A present node_settings.hostname overrides the fqdn set above.
					if(NSXUtil.valueFromNestedKey(deployementInfo, "node_settings", "hostname")  != null)
						node.setFqdn(NSXUtil.valueFromNestedKey(deployementInfo, "node_settings", "hostname").toString());
					if (deployementInfo.has("ip_addresses")) {
						JSONArray ipAddresses = deployementInfo.getJSONArray("ip_addresses");
						StringBuilder ipAddr = new StringBuilder();
						for (int j = 0; j < ipAddresses.length(); j++) {
							if (j != 0)
								ipAddr.append(",");
							ipAddr.append(ipAddresses.getString(j));
						}
						node.setIpAddress(ipAddr.toString());
					}
					if (deployementInfo.has("os_version")) {
						node.setOsVersion(deployementInfo.getString("os_version"));
					}
					// Nodes lacking node_deployment_info are still added to the map, but with a
					// null ct.
					node.setCt(ct);
				}

				// A later member with the same id, on this page or a later one, replaces the
				// earlier node.
				idToNodeMap.put(node.getNodeId(), node);
			}
		}
	}
}
