/*
 * Collects configuration and performance data for one tier-0 or tier-1 gateway from a REST policy
 * API and returns it as formatted XML inside a result map. startDatacollection decodes the
 * credentials from the config table and opens a connection, which it stores in the
 * nsxConnectionInfo field. It then fills an NsxGatewayNode through collectGatewayMetrics and, when
 * due, through getChildResources. Every populate method reads that same field, so they work only
 * after startDatacollection has set it. BGP neighbors are gathered only for type 0 gateways and
 * load balancers only for type 1, and child entities get a cid looked up by UUID in the CHILD_IDS
 * JSON. The node is marshalled with JAXB, and the connection is handed back in a finally block.
 */
package com.talrazo.probe.nsx.gateway;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.probe.nsx.connection.NSXConnection;
import com.talrazo.probe.nsx.connection.NSXConnectionHolder;
import com.talrazo.probe.nsx.exception.InvalidLoginException;
import com.talrazo.probe.nsx.exception.ResourceNotFoundException;
import com.talrazo.probe.nsx.util.NSXUtil;
import com.talrazo.probe.nsx.util.NsxMetricCollectorManager;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both discover and startDatacollection run the same pipeline. The fields below carry state from
 * that entry call into the helper methods, which are invoked on the same instance.
 */
public class NsxGatewayDataCollector implements DiscoveryInterface {

	/**
	 * Set to true by discover so that startDatacollection fetches child resources whatever the
	 * refresh timer says.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	
	/**
	 * Stays 1 while the connection is created successfully. It becomes 0 when creation throws,
	 * which skips all metric collection, and the value is copied onto the node.
	 */
	private int availability = 1;
	
	/**
	 * The connection shared by every populate method. It is assigned in startDatacollection and
	 * surrendered in that method's finally block when it and the credential are both non-null.
	 */
	private NSXConnection nsxConnectionInfo = null;

	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap<>();
		long collectiontime = System.currentTimeMillis();
		VMWareCredential credential = null;
		try {
			// Hashtable.get returns null for an absent key, so a missing mid, locid or ct throws
			// here and ends in the outer catch with a FAILED map.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			String mtype = (String) config.get("mt");
			// The credentials value is Base64 text holding a JSON array. Only the first object is
			// read, so any further entries are ignored.
			String credentialVal = new String(Base64.decodeBase64((String) config.get("credentials")));
			JSONArray credentials = new JSONArray(credentialVal);
			JSONObject credentialObj = credentials.getJSONObject(0);
			boolean isPollNow = Boolean.parseBoolean((String) config.get("pollNow"));
			
			String hostname = credentialObj.getString("hostname");
			String port = credentialObj.getString("port");
			String username = credentialObj.getString("username");
			String password =  credentialObj.getString("password");
			// 0 selects tier-0 endpoints throughout, and every other value takes the tier-1 paths.
			int gatewayType = Integer.valueOf((String) config.get("GatewayType"));
			String gatewayId = (String) config.get("GatewayId");
			JSONObject childConfigDetails =(JSONObject) config.get("CHILD_IDS");
			// Converts minutes to milliseconds. For example, 15 minutes gives 15 * 60 * 1000 =
			// 900000 ms.
			long nsxChildDcInterval = VMWareConfigUtil.getNsxChildResourcesFetchIntervalMinutes() * 60 * 1000;
			NsxMetricCollectorManager manager = NsxMetricCollectorManager.getInstance() ;
			// The value -1 is treated specially: it disables the timer test below and triggers the
			// reset to 0 after collection.
			long childResourceLastUpdateTime = manager.getLastUpdatedTimeForMid(mid);
			
			credential = VMWareCredential.getCredential(hostname, Integer.valueOf(port), username, password, false);
		
			NsxGatewayNode dc = new NsxGatewayNode();
			try {
				try {
					// Connection failures do not abort the run. The error is recorded on the node
					// and availability is set to 0, so the node is still reported.
					nsxConnectionInfo = NSXConnectionHolder.createConnection(credential);
				} catch (Exception e) {
					// InvalidLoginException maps to 10001, ResourceNotFoundException to 10002, and
					// any other exception to 10005.
					if(e instanceof InvalidLoginException) {
						dc.setError_code(10001);
					}else if(e instanceof ResourceNotFoundException) {
						dc.setError_code(10002);
					}else {
						dc.setError_code(10005);
					}
					availability=0;
					EUMLog.log("DEBUG","NSX_ERR exception while creating connection in NSX Gateway Exception: " + e.getMessage());
					e.printStackTrace();
				}
		
				if(availability!=0) {
					collectGatewayMetrics(dc, gatewayType, gatewayId, childConfigDetails);
					// Child resources are fetched on poll-now, on discovery, or once the stored
					// time is older than the interval. With a stored time of 0 and a 900000 ms
					// interval, any current clock value passes the test, so the run after a -1
					// record fetches children.
					if(isPollNow || isDiscovery || (childResourceLastUpdateTime != -1 && (System.currentTimeMillis() - childResourceLastUpdateTime) > nsxChildDcInterval)){
						getChildResources(dc, gatewayType, gatewayId, childConfigDetails);
					}
					
				}
		
				// These fields are set on both the success path and the connection-failure path.
				// Response time covers everything since collectiontime, including the API calls
				// above.
				dc.setMid(mid);
				dc.setLocid(locid);
				dc.setCt(Long.parseLong(ct));
				dc.setMt(mtype);
				dc.setAvailability(availability);
				dc.setScript_availability(0);
				dc.setScript_responsetime(-1);
				dc.setResponseTime(System.currentTimeMillis() - collectiontime);

			}catch(Exception e) {
				// Any exception during collection still yields a node marked unavailable with
				// error code 10005 and zero times. It is marshalled below and reported with
				// OperationStatus SUCCESS.
				EUMLog.log("DEBUG","NSX_ERR exception in NSX Gateway Exception: " + e.getMessage());
				dc.setMid(mid);
				dc.setLocid(locid);
				dc.setCt(Long.parseLong(ct));
				dc.setMt(mtype);
				dc.setError_code(10005);
				dc.setAvailability(0);
				dc.setScript_availability(1);
				dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0);
				dc.setResponseTime(0);
				e.printStackTrace();
			}
			
			// A -1 record is replaced with 0. This makes the elapsed-time test above true on the
			// next run.
			if(childResourceLastUpdateTime == -1) {
				manager.updateLastUpdatedTimeForMid(mid, 0L);
			}
			
			//Result
			String xmlResponse =getXmlString(dc);
			EUMLog.log("DEBUG", xmlResponse);
			// OperationStatus is SUCCESS whenever execution reaches here, including when the node
			// carries an error code or getXmlString returned an empty string.
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
		
			map.putAll(resultProp);
		} catch (Exception e) {
			// Reached when config parsing fails, for example bad Base64, JSON without the expected
			// credential keys, or a non-numeric GatewayType or ct.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		} finally {
			// Both values are needed to return the connection. If the credential lookup threw,
			// nothing is surrendered.
			if(nsxConnectionInfo != null && credential != null) {
				NSXConnectionHolder.surrenderConnection(nsxConnectionInfo, credential);
			}
		}
		return map;
	}

	/**
	 * Reads the gateway's own configuration, then the BGP neighbors for tier-0 gateways. Each API
	 * call fails independently: a failed config fetch is logged and BGP collection still runs.
	 */
	public void collectGatewayMetrics(NsxGatewayNode node, int gatewayType, String gatewayId, JSONObject childJson) {
		List<BgpNeighborNode> bgpNeighbors = new ArrayList<>();
		
		// Joins BGP status entries to their configured neighbor by neighbor address.
		// populateBgpNeighborConfig fills it and populateBgpNeighborPerformance consumes it.
		Map<String, BgpNeighborNode> neighborAddrToNode = new HashMap<>();
		
		// Returning here leaves the node's BGP list unset, unlike the normal path, which always
		// sets a list, even an empty one.
		if(nsxConnectionInfo == null) {
			return;
		}
		
		String gatewayConfigurationApi = gatewayType==0 ? "/policy/api/v1/infra/tier-0s" : "/policy/api/v1/infra/tier-1s";
		gatewayConfigurationApi += "/" + gatewayId;
		
		JSONObject response = null;
		
		try {
			response = nsxConnectionInfo.getJSONObjectResponse(gatewayConfigurationApi);
		
			if(response != null && !response.isEmpty()) {
								
				if(response.has("transit_subnets")) {
					StringBuilder transitSubnets = new StringBuilder();
					JSONArray subnets = response.getJSONArray("transit_subnets");
					for (int i=0; i<subnets.length();i++) {
						if (i!=0) {
							transitSubnets.append(",");
						}
						if(transitSubnets.length()>=500)
							break;
						transitSubnets.append(subnets.getString(i));
					}
					
					node.setTransitSubnets(transitSubnets.toString());
				}
				
				if(response.has("ha_mode")) {
					node.setHaMode(response.getString("ha_mode"));
				}
				
				if(response.has("failover_mode")) {
					node.setFailoverMode(response.getString("failover_mode"));
				}
				
				if(response.has("force_whitelisting")) {
					node.setForceWhitelisting(response.getBoolean("force_whitelisting"));
				}
				
				if(response.has("disable_firewall")) {
					// Stored as the string "true" or "false", while force_whitelisting above is
					// stored as a boolean.
					node.setFirewallDisabled(""+response.getBoolean("disable_firewall"));
				}
				
				// The advanced_config.connectivity value is looked up twice: once to test for null
				// and once to stringify it.
				if(NSXUtil.valueFromNestedKey(response, "advanced_config", "connectivity")  != null) {
					node.setConnectivity(NSXUtil.valueFromNestedKey(response,"advanced_config","connectivity").toString());
				}
				
				// Uses the same comma join and 500-character cap as transit_subnets.
				if(response.has("internal_transit_subnets")) {
					StringBuilder transitSubnets = new StringBuilder();
					JSONArray subnets = response.getJSONArray("internal_transit_subnets");
					for (int i=0; i<subnets.length();i++) {
						if (i!=0) {
							transitSubnets.append(",");
						}
						if(transitSubnets.length()>=500)
							break;
						transitSubnets.append(subnets.getString(i));
					}
					
					node.setInternalTransitSubnets(transitSubnets.toString());
				}
				
				// Uses the same comma join and 500-character cap as transit_subnets.
				if(response.has("vif_transit_subnets")) {
					StringBuilder transitSubnets = new StringBuilder();
					JSONArray subnets = response.getJSONArray("vif_transit_subnets");
					for (int i=0; i<subnets.length();i++) {
						if (i!=0) {
							transitSubnets.append(",");
						}
						if(transitSubnets.length()>=500)
							break;
						transitSubnets.append(subnets.getString(i));
					}
					
					node.setVifTransitSubnets(transitSubnets.toString());
				}
				
			}
			
		} catch (Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching gateway config in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		// Config must run first because the performance step finds neighbors only through the map
		// the config step fills.
		if(gatewayType == 0) {
			
			populateBgpNeighborConfig(bgpNeighbors, gatewayId, neighborAddrToNode, childJson);
			
			populateBgpNeighborPerformance(bgpNeighbors, gatewayId, neighborAddrToNode);
		}
		
		node.setBgpNeighbor(bgpNeighbors);
	}
	
	/**
	 * Builds the interface list from the gateway state and then appends the service interfaces, so
	 * metrics are fetched for both kinds in one pass. The lists are assigned to the node even when
	 * empty.
	 */
	public void getChildResources(NsxGatewayNode node, int gatewayType, String gatewayId, JSONObject childJson) {
		List<NsxInterfaceNode> interfaceNodes = new ArrayList<>();
		List<LoadBalancerNode> lbnodes = new ArrayList<>();
		
		populateNodeDetails(node, interfaceNodes, gatewayType, gatewayId, childJson);
		
		populateServiceInterfaces(interfaceNodes, gatewayType, gatewayId, childJson);
		
		try {
			// This call can remove entries from interfaceNodes while iterating, so it runs after
			// both population steps.
			populateSegmentInterfaceMetrics(interfaceNodes, gatewayType, gatewayId);
			
		} catch (Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching service interfaces in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		// Load balancers are looked up by tier-1 connectivity path, so only type 1 gateways
		// collect them.
		if(gatewayType == 1) {
			populateLoadBalancerConfig(lbnodes, gatewayId, childJson);
			
			populateLoadBalancerPerformance(lbnodes);
			
		}
		
		node.setInterfaces(interfaceNodes);
		node.setLbNodes(lbnodes);
	}
	
	/**
	 * Turns each entry of the gateway state's ipv6_status array into an interface node. Each node
	 * is linked either to a segment or to the gateway of the opposite tier, and entries with
	 * neither link are skipped.
	 */
	public void populateNodeDetails(NsxGatewayNode dc, List<NsxInterfaceNode> interfaceNodes, int gatewayType, String gatewayId, JSONObject childJson) {
		StringBuilder gatewayStateApi = new StringBuilder();
		
		gatewayStateApi.append(gatewayType==0 ? "/policy/api/v1/infra/tier-0s" : "/policy/api/v1/infra/tier-1s").append("/").append(gatewayId).append("/state");
		
		// Values maps interface UUIDs to cid strings. A missing Interface key yields an empty map,
		// so every cid becomes "".
		JSONObject interfaceUuidToMid = childJson.has("Interface") ? childJson.getJSONObject("Interface").getJSONObject("Values") : new JSONObject();
		
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(gatewayStateApi.toString());
			
			if(response != null && !response.isEmpty()) {
				
				// A tier-0 gateway's links point at tier-1 gateways and vice versa, so the
				// attribute read is the opposite tier.
				String gatewayAttrName = gatewayType == 0 ? "tier1_gateway" : "tier0_gateway";
				
				if(response.has("ipv6_status")) {
					JSONArray ipv6Status = response.getJSONArray("ipv6_status");
					
					for(int i=0;i<ipv6Status.length();i++) {
						NsxInterfaceNode interfaceNode = new NsxInterfaceNode();
						
						JSONObject indvObject = ipv6Status.getJSONObject(i);
						
						if(indvObject.has("interface_id")) {
							String segmentPath = indvObject.getString("interface_id");
							// Keeps the text after the last slash, for example
							// "/infra/tier-0s/gw/interfaces/ip1" gives "ip1". A value without a
							// slash is kept whole.
							interfaceNode.setInterfaceId(segmentPath.substring(segmentPath.contains("/") ? segmentPath.lastIndexOf("/")+1 : 0));
						}
						
						if(indvObject.has("connected_segment_path")) {
							String segmentPath = indvObject.getString("connected_segment_path");
							interfaceNode.setSegmentId(segmentPath.substring(segmentPath.contains("/") ? segmentPath.lastIndexOf("/")+1 : 0));
							interfaceNode.setInterfaceType("SEGMENT");
						}else if(indvObject.has(gatewayAttrName)){
							String gatewayPath = indvObject.getString(gatewayAttrName);
							interfaceNode.setSegmentId(gatewayPath.substring(gatewayPath.contains("/") ? gatewayPath.lastIndexOf("/")+1 : 0));
							interfaceNode.setInterfaceType(gatewayType == 0 ? "TIER_1" : "TIER_0") ;
						} else {
							// Neither a segment nor a gateway link: skip this entry
							continue;
						}
						
						
						// Interfaces without a known cid get "". populateSegmentInterfaceMetrics
						// later removes such interfaces when their stats call fails with a 500.
						String mid = interfaceUuidToMid.has(interfaceNode.getInterfaceId()) ? interfaceUuidToMid.getString(interfaceNode.getInterfaceId()) : "";
						interfaceNode.setCid(mid);
						interfaceNode.setCt(System.currentTimeMillis());
	
						interfaceNodes.add(interfaceNode);
						
						
					}
				}
				
			}
		} catch (Exception e) {
			// Failures are not logged here. Entries added before the exception stay in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds load-balancer services attached to this tier-1 gateway through the search API. Each
	 * result with an id becomes a LoadBalancerNode with its cid resolved from the LoadBalancer
	 * values in childJson.
	 */
	public void populateLoadBalancerConfig(List<LoadBalancerNode> lbNodes, String gatewayId, JSONObject childJson) {
		
		JSONObject lbUuidToMid = childJson.has("LoadBalancer") ? childJson.getJSONObject("LoadBalancer").getJSONObject("Values") : new JSONObject();
		
		// With gatewayId "gw1" this builds: query=connectivity_path:"/infra/tier-1s/gw1" AND
		// resource_type:LBService.
		String lbservicesSearchQuery = new StringBuilder().append("query=connectivity_path:\"/infra/tier-1s/")
				.append(gatewayId).append("\" AND resource_type:LBService").toString();
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse("/policy/api/v1/search/query",lbservicesSearchQuery);
		
			if(response !=null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				
				for(int i=0;i<results.length();i++) {
					JSONObject indvObject = results.getJSONObject(i);
					LoadBalancerNode node = new LoadBalancerNode();
					
					// Results without an id are skipped entirely, because the id is needed for the
					// cid lookup and for the per-service API paths later.
					if(indvObject.has("id")) {
						node.setLoadBalancerId(indvObject.getString("id"));
						node.setDisplayName(indvObject.optString("display_name", ""));
						String mid = lbUuidToMid.has(node.getLoadBalancerId()) ? lbUuidToMid.getString(node.getLoadBalancerId()) : "";
						node.setCid(mid);
						if(indvObject.has("size")) {
							node.setSize(indvObject.getString("size"));
						}
						node.setCt(System.currentTimeMillis());
						
						lbNodes.add(node);
					}
					
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls three endpoints for each service: detailed-status, service-usage and statistics. Each
	 * call sits in its own try block, so one failure still lets the other two fill their fields.
	 */
	public void populateLoadBalancerPerformance(List<LoadBalancerNode> lbNodes) {
		for(LoadBalancerNode node : lbNodes) {
			String lbConfigApi = new StringBuilder().append("/policy/api/v1/infra/lb-services")
					.append("/").append(node.getLoadBalancerId()).toString();
			
			try {
				//Service Status
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(lbConfigApi+"/detailed-status");
				
				if(response != null && response.has("results")) {
				
					JSONArray results = response.getJSONArray("results");
					
					// Only the first result is read. An empty array leaves every status field at
					// its default.
					JSONObject indvObject = results.length() != 0 ? results.getJSONObject(0) : null;
					
					if(indvObject != null) {
						
						if(indvObject.has("service_status")) {
							String serviceStatus = indvObject.getString("service_status");
							
							// UP and PARTIALLY_UP count as 1, and any other status, such as DOWN,
							// counts as 0. If service_status is absent, the field is left unset.
							if(serviceStatus.equals("UP") || serviceStatus.equals("PARTIALLY_UP")) {
								node.setServiceStatus(1);
							}else {
								node.setServiceStatus(0);
							}
						}
						
						if(indvObject.has("memory_usage")) {
							node.setMemoryUsage(indvObject.getDouble("memory_usage"));
						}
						
						if(indvObject.has("cpu_usage")) {
							node.setCpuUsage(indvObject.getDouble("cpu_usage"));
						}
						
						if(indvObject.has("virtual_servers")) {
							StringBuilder vServerIds = new StringBuilder();
							JSONArray vServers = indvObject.getJSONArray("virtual_servers");
							for(int i=0;i<vServers.length();i++) {
								String vServerPath = vServers.getJSONObject(i).getString("virtual_server_path");
								
								if(i!=0) {
									vServerIds.append(",");
								}
								// Stores only the last path segment, so
								// ["/infra/lb-virtual-servers/vs1",
								// "/infra/lb-virtual-servers/vs2"] becomes "vs1,vs2".
								vServerIds.append(vServerPath.substring(vServerPath.contains("/") ? vServerPath.lastIndexOf("/") + 1 : 0));
							}
							node.setVirtualServerIds(vServerIds.toString());
						}
						
						if(indvObject.has("pools")) {
							StringBuilder lbPoolIds = new StringBuilder();
							JSONArray pools = indvObject.getJSONArray("pools");
							for(int i=0;i<pools.length();i++) {
								String poolPath = pools.getJSONObject(i).getString("pool_path");
								
								if(i!=0) {
									lbPoolIds.append(",");
								}
								// Pool paths are trimmed the same way, to the text after the last
								// slash.
								lbPoolIds.append(poolPath.substring(poolPath.contains("/") ? poolPath.lastIndexOf("/") + 1 : 0));
							}
							node.setLbPoolIds(lbPoolIds.toString());
						}
					}
					
				}
				
			}catch(Exception e) {
				EUMLog.log("DEBUG","NSX_ERR exception while fetching load balancer config in NSX Gateway Exception: " + e.getMessage() + " Load Balancer Status will be down");
				e.printStackTrace();
			}
			
			try {
				//Service Usage
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(lbConfigApi+"/service-usage");
				
					// Reads only the first result of the service-usage response, and only when the
					// results array is non-empty.
					if(response != null && response.has("results") && response.getJSONArray("results").length() != 0) {	
					
					JSONObject result = response.getJSONArray("results").getJSONObject(0);
					
					if(result.has("virtual_server_capacity")) {
						node.setVirtualServerCapacity(result.getInt("virtual_server_capacity"));
					}
					
					if(result.has("pool_capacity")) {
						node.setPoolCapacity(result.getInt("pool_capacity"));
					}
					
					if(result.has("pool_member_capacity")) {
						node.setPoolMemberCapacity(result.getInt("pool_member_capacity"));
					}
					
					if(result.has("current_virtual_server_count")) {
						node.setVirtualServerCount(result.getInt("current_virtual_server_count"));
					}
					
					if(result.has("current_pool_count")) {
						node.setPoolCount(result.getInt("current_pool_count"));
					}
					
					if(result.has("current_pool_member_count")) {
						node.setPoolMemberCount(result.getInt("current_pool_member_count"));
					}
					
					if(result.has("usage_percentage")) {
						node.setUsagePercent(result.getDouble("usage_percentage"));
					}
					
				}
				
			}catch(Exception e) {
				EUMLog.log("DEBUG","NSX_ERR exception while fetching load balancer usage in NSX Gateway Exception: " + e.getMessage());
				e.printStackTrace();
			}
			
			try {
				//LB Metrics
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(lbConfigApi+"/statistics");
				
				// Only the first result's statistics object is read. Session totals are read as
				// long, the other counters as int.
				if(response != null && response.has("results") && response.getJSONArray("results").length() != 0) {
					
					JSONObject result = response.getJSONArray("results").getJSONObject(0);
					
					if(result.has("statistics")) {
						
						JSONObject stats = result.getJSONObject("statistics");
						
						if(stats.has("l4_current_sessions")) {
							node.setL4CurrentSessions(stats.getInt("l4_current_sessions"));
						}
						
						if(stats.has("l4_max_sessions")) {
							node.setL4MaxSessions(stats.getInt("l4_max_sessions"));
						}
						
						if(stats.has("l4_total_sessions")) {
							node.setL4TotalSessions(stats.getLong("l4_total_sessions"));
						}
						
						if(stats.has("l4_current_session_rate")) {
							node.setL4CurrentSessionRate(stats.getInt("l4_current_session_rate"));
						}
						
						if(stats.has("l7_current_sessions")) {
							node.setL7CurrentSessions(stats.getInt("l7_current_sessions"));
						}
						
						if(stats.has("l7_max_sessions")) {
							node.setL7MaxSessions(stats.getInt("l7_max_sessions"));
						}
						
						if(stats.has("l7_total_sessions")) {
							node.setL7TotalSessions(stats.getLong("l7_total_sessions"));
						}
						
						if(stats.has("l7_current_session_rate")) {
							node.setL7CurrentSessionRate(stats.getInt("l7_current_session_rate"));
						}
					
					}
					
				}
				
			}catch(Exception e) {
				EUMLog.log("DEBUG","NSX_ERR exception while fetching load balancer performance in NSX Gateway Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the configured BGP neighbors of the tier-0 gateway's default locale service. Every
	 * result is added to the list and to the address map, even one without an id or address.
	 */
	public void populateBgpNeighborConfig(List<BgpNeighborNode> bpgNeighbors, String gatewayId, Map<String, BgpNeighborNode> neighborAddrToNode, JSONObject childJson) {
		
		JSONObject bgpUuidToMid = childJson.has("BgpNeighbor") ? childJson.getJSONObject("BgpNeighbor").getJSONObject("Values") : new JSONObject();
		
		String api = new StringBuilder().append("/policy/api/v1/infra/tier-0s")
				.append("/").append(gatewayId).append("/locale-services/default/bgp/neighbors").toString();
		
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(api);
			
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				
				for(int i=0;i<results.length();i++) {
					JSONObject indvObject = results.getJSONObject(i);
					
					BgpNeighborNode node = new BgpNeighborNode();
					
					if(indvObject.has("id")) {
						node.setBgpNeighborId(indvObject.getString("id"));
					}
					
					String mid = bgpUuidToMid.has(node.getBgpNeighborId()) ? bgpUuidToMid.getString(node.getBgpNeighborId()) : "";
					node.setCid(mid);
					
					if(indvObject.has("display_name")) {
						node.setDisplayName(indvObject.getString("display_name"));
					}
					
					if(indvObject.has("remote_as_num")) {
						node.setRemoteAsNum(indvObject.getString("remote_as_num"));
					}
					
					if(indvObject.has("neighbor_address")) {
						node.setNeighborAddress(indvObject.getString("neighbor_address"));
					}
					
					if(indvObject.has("keep_alive_time")) {
						node.setKeepAliveTime(indvObject.getInt("keep_alive_time"));
					}
					
					if(indvObject.has("hold_down_time")) {
						node.setHoldDownTime(indvObject.getInt("hold_down_time"));
					}
					
					if(indvObject.has("maximum_hop_limit")) {
						node.setMaximumHopLimit(indvObject.getInt("maximum_hop_limit"));
					}
					
					// BFD is reported as false when the bfd object is absent or lacks an enabled
					// flag.
					node.setBfdEnabled(indvObject.has("bfd") && indvObject.getJSONObject("bfd").optBoolean("enabled", false));
					node.setCt(System.currentTimeMillis());
					
					// Keyed by neighbor address. If two neighbors share an address, the later one
					// replaces the earlier in the map and alone receives status values.
					neighborAddrToNode.put(node.getNeighborAddress(), node);
					
					bpgNeighbors.add(node);
				}
				
			}
			
		}catch(Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching BGP neighbor config in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fills runtime fields on neighbors already built by populateBgpNeighborConfig, matching each
	 * status entry to a neighbor by its address. Status entries for unknown addresses are ignored.
	 */
	public void populateBgpNeighborPerformance(List<BgpNeighborNode> bgpNeighbors, String gatewayId, Map<String, BgpNeighborNode> neighborAddrToNode) {
		
		String api = new StringBuilder().append("/policy/api/v1/infra/tier-0s")
				.append("/").append(gatewayId).append("/locale-services/default/bgp/neighbors")
				.append("/").append("status").toString();
		
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(api);
			
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				
				for(int i=0;i<results.length();i++) {
					JSONObject indvObject = results.getJSONObject(i);
					
					if(indvObject.has("neighbor_address")) {
						BgpNeighborNode node = neighborAddrToNode.get(indvObject.getString("neighbor_address"));
						
						if(node != null) {
							if(indvObject.has("source_address")) {
								node.setSourceAddress(indvObject.getString("source_address"));
							}
							
							if(indvObject.has("local_port")) {
								node.setLocalPort(indvObject.getInt("local_port"));
							}
							
							if(indvObject.has("remote_port")) {
								node.setRemotePort(indvObject.getInt("remote_port"));
							}
							
							if(indvObject.has("connection_state")) {
								String connectionState = indvObject.getString("connection_state");
								// matches tests the whole string, so only exactly ESTABLISHED or
								// ACTIVE give 1. For example, IDLE gives 0.
								if(connectionState.matches("ESTABLISHED|ACTIVE")) {
									node.setConnectionState(1);
								}else {
									node.setConnectionState(0);
								}
							}
							
							if(indvObject.has("neighbor_router_id")) {
								node.setNeighborRouterId(indvObject.getString("neighbor_router_id"));
							}
							
							if(indvObject.has("messages_received")) {
								node.setMessagesReceived(indvObject.getLong("messages_received"));
							}
							
							if(indvObject.has("messages_sent")) {
								node.setMessagesSent(indvObject.getLong("messages_sent"));
							}
							
							if(indvObject.has("time_since_established")) {
								node.setTimeSinceEstablished(indvObject.getInt("time_since_established"));
							}
							
							if(indvObject.has("total_in_prefix_count")) {
								node.setTotalInPrefixCount(indvObject.getInt("total_in_prefix_count"));
							}
							
							if(indvObject.has("total_out_prefix_count")) {
								node.setTotalOutPrefixCount(indvObject.getInt("total_out_prefix_count"));
							}
							
							if(indvObject.has("connection_drop_count")) {
								node.setConnectionDropCount(indvObject.getInt("connection_drop_count"));
							}
							
							if(indvObject.has("established_connection_count")) {
								node.setEstablishedConnectionCount(indvObject.getInt("established_connection_count"));
							}
							
							// Removing the entry makes any later status entry with the same
							// address find null and be skipped, so only the first match is
							// applied.
							neighborAddrToNode.remove(indvObject.getString("neighbor_address"));
						}
					}
					
				}
				
			}
			
		}catch(Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching BGP neighbor performance in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * Marshals the node with indented output. It returns an empty string when JAXB throws, and the
	 * caller still reports SUCCESS with that value.
	 */
	public String getXmlString(NsxGatewayNode dc) {
		String xmlString = "";
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(NsxGatewayNode.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
			jaxbMarshaller.marshal(dc,sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			EUMLog.log("DEBUG","NSX_ERR exception while marshalling XML in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return xmlString;
	}
	
	/**
	 * Builds a stats URL from each interface's type and reads rx/tx byte, packet and drop
	 * counters. It uses an index loop because entries may be removed mid-iteration.
	 */
	public void populateSegmentInterfaceMetrics(List<NsxInterfaceNode> interfaces, int gatewayType, String gatewayId) {
		
		StringBuilder gatewayPerfApi;
		
		try {
			for(int i=0;i<interfaces.size();i++) {
				gatewayPerfApi = new StringBuilder();
				NsxInterfaceNode node = interfaces.get(i);
				
	
				// SEGMENT and SERVICE use their own endpoints. TIER_1 passes the linked gateway as
				// a query parameter, and every other type, including TIER_0, takes the final
				// branch.
				if("SEGMENT".equals(node.getInterfaceType())) {
					gatewayPerfApi.append("/policy/api/v1/infra/segments").append("/").append(node.getSegmentId()).append("/gateway-interface-statistics/summary");
					
				}else if("SERVICE".equals(node.getInterfaceType())) {
					gatewayPerfApi.append(gatewayType==0 ? "/policy/api/v1/infra/tier-0s" : "/policy/api/v1/infra/tier-1s")
					.append("/").append(gatewayId).append("/locale-services/default/interfaces").append("/")
					.append(node.getInterfaceId()).append("/statistics/summary");
				}else if("TIER_1".equals(node.getInterfaceType())){
					// With gatewayId "t0" and segment id "t1a" this gives
					// /policy/api/v1/infra/tier-0s/t0/tier-1-interface/statistics/summary?tier1_path=/infra/tier-1s/t1a.
					gatewayPerfApi.append("/policy/api/v1/infra/tier-0s").append("/").append(gatewayId)
					.append("/tier-1-interface/statistics/summary?")
					.append("tier1_path=/infra/tier-1s/").append(node.getSegmentId());
				}else {
					gatewayPerfApi.append("/policy/api/v1/infra/tier-1s").append("/").append(gatewayId)
					.append("/tier-0-interface/statistics/summary");
				}
				try {
					JSONObject response = nsxConnectionInfo.getJSONObjectResponse(gatewayPerfApi.toString());
					
					if(response != null && !response.isEmpty()) {
						
						if(response.has("rx")) {
							JSONObject rx = response.getJSONObject("rx");
							
							if(rx.has("total_bytes")) {
								node.setTotalBytesRx(rx.getLong("total_bytes"));
							}
							
							if(rx.has("total_packets")) {
								node.setTotalPacketsRx(rx.getLong("total_packets"));
							}
							
							if(rx.has("dropped_packets")) {
								node.setDroppedPacketsRx(rx.getLong("dropped_packets"));
							}
							
						}
						
						if(response.has("tx")) {
							JSONObject tx = response.getJSONObject("tx");
							
							if(tx.has("total_bytes")) {
								node.setTotalBytesTx(tx.getLong("total_bytes"));
							}
							
							if(tx.has("total_packets")) {
								node.setTotalPacketsTx(tx.getLong("total_packets"));
							}
							
							if(tx.has("dropped_packets")) {
								node.setDroppedPacketsTx(tx.getLong("dropped_packets"));
							}
							
						}
						
					}
				}catch (Exception e) {
					// Drop interfaces unknown to the server that fail with a server error
					if(e.getMessage().contains("500") && node.getCid().isEmpty()) {
						interfaces.remove(node);
						// Removal shifts later entries down by one, so decrementing i revisits
						// this index. For example, removing index 2 of 5 moves the old index 3
						// into slot 2.
						i--;
					}
					EUMLog.log("DEBUG","NSX_ERR exception while fetching segment interface performance in NSX Gateway Exception: " + e.getMessage());
					e.printStackTrace();
				}
				
			}
			
		}catch(Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching segment interface performance in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Appends the interfaces of the gateway's default locale service to the list that
	 * populateNodeDetails filled. Only entries with a segment_path are typed SERVICE, and every
	 * entry is added.
	 */
	public void populateServiceInterfaces(List<NsxInterfaceNode> interfaces, int gatewayType, String gatewayId, JSONObject childJson) {
		
		String api = new StringBuilder().append(gatewayType == 0 ? "/policy/api/v1/infra/tier-0s" : "/policy/api/v1/infra/tier-1s")
				.append("/").append(gatewayId).append("/locale-services/default/interfaces").toString();
		
		// This is the same UUID-to-cid lookup that populateNodeDetails uses, read from the
		// Interface values of childJson.
		JSONObject interfaceUuidToMid = childJson.has("Interface") ? childJson.getJSONObject("Interface").getJSONObject("Values") : new JSONObject();
		
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(api);
			
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				
				for(int i=0;i<results.length();i++) {
					JSONObject indvObject = results.getJSONObject(i);
					
					NsxInterfaceNode node = new NsxInterfaceNode();
					
					if(indvObject.has("id")) {
						node.setInterfaceId(indvObject.getString("id"));
					}
					
					String mid = interfaceUuidToMid.has(node.getInterfaceId()) ? interfaceUuidToMid.getString(node.getInterfaceId()) : "";
					node.setCid(mid);
					
					if(indvObject.has("segment_path")) {
						String segmentPath = indvObject.getString("segment_path");
						// Keeps the segment id after the last slash. The stats call for SERVICE
						// interfaces uses the interface id, not this value.
						node.setSegmentId(segmentPath.substring(segmentPath.contains("/") ? segmentPath.lastIndexOf("/")+1 : 0));
						node.setInterfaceType("SERVICE");
					}
					
					interfaces.add(node);
				}
				
			}
		}catch (Exception e) {
			EUMLog.log("DEBUG","NSX_ERR exception while fetching service interfaces in NSX Gateway Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
}
