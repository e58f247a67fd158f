/*
 * Collects a network manager's cluster health and inventory over its REST API and returns it as
 * formatted XML for a discovery or poll request. startDatacollection reads its settings from the
 * request Hashtable, opens a pooled connection through NSXConnectionHolder and gathers cluster
 * status and management nodes on each run that connects. It gathers child resources (firewall
 * policies, IP pools, transport zones) and child monitors (gateways, transport nodes) only on
 * poll-now, on discovery, or once their stored timestamp is older than the configured interval.
 * Every populate method reads the shared nsxConnectionInfo field, so they run only after
 * createConnection has returned, and the connection is handed back in the finally block. Most
 * fetch steps catch their own exceptions, so a failing endpoint usually leaves its list partial or
 * empty rather than failing the whole result.
 */
package com.talrazo.probe.nsx.manager;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class NsxManagerDataCollector implements DiscoveryInterface{
	
	/**
	 * Set to true only by discover, which makes both child stages run whatever their timestamps
	 * say; no shown code sets it back to false.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * 1 means reachable; it becomes 0 only when the connection cannot be created, and that value
	 * gates every metric call in startDatacollection.
	 */
	private int availability = 1;
	/**
	 * Shared by every fetch method below; it stays null until createConnection succeeds, and the
	 * fetch methods that test it skip their work when it is null.
	 */
	private NSXConnection nsxConnectionInfo = null;
	/**
	 * Sent as the page_size query parameter when transport nodes are listed page by page.
	 */
	int pageSize = 20;
	
	@Override
	public HashMap discover(Hashtable config) {
		// The flag must be set before delegating so the child-resource and child-monitor
		// conditions in startDatacollection see it.
		isDiscovery = true;
		return startDatacollection(config);
	}

	/**
	 * Returns a map holding OperationStatus SUCCESS and xmlResponse, or STATUS FAILED with
	 * ErrorMessage and the Exception when reading the request settings or building the credential
	 * throws, for example a missing mid or a non-numeric Port.
	 */
	public HashMap startDatacollection(Hashtable paramHashtable) {
		HashMap map = new HashMap();
		long collectiontime = System.currentTimeMillis();
		VMWareCredential credential = null;
		try {
			// mid, locid and ct are required: a missing key throws a NullPointerException here,
			// which lands in the outer catch and yields the FAILED map.
			String mid = paramHashtable.get("mid").toString();
			String locid = paramHashtable.get("locid").toString();
			String ct = paramHashtable.get("ct").toString();
			String mtype = (String) paramHashtable.get("mt");
			String hostname = (String) paramHashtable.get("HostName");
			String port = (String) paramHashtable.get("Port");
			String username = (String) paramHashtable.get("UserName");
			String password = (String) paramHashtable.get("Password");
			// Boolean.parseBoolean returns false for a missing or non-"true" value, so poll-now is
			// off unless the request explicitly says true.
			boolean isPollNow = Boolean.parseBoolean((String)paramHashtable.get("pollNow"));
			boolean gatewayDiscovery = paramHashtable.containsKey("GatewayDiscovery") ? Boolean.parseBoolean((String)paramHashtable.get("GatewayDiscovery")) : false;
			boolean nodeDiscovery = paramHashtable.containsKey("NodeDiscovery") ? Boolean.parseBoolean((String)paramHashtable.get("NodeDiscovery")) : false;
			// siteId and enforcementPoint default to "default" and are spliced into the
			// site-scoped API paths used for edge clusters and transport zones.
			String siteId = paramHashtable.containsKey("siteId") ? (String) paramHashtable.get("siteId") : "default";
			// Holds the per-type uuid-to-id lookups (ManagementNode, FirewallPolicy, IpPool,
			// NSX_GATEWAY, NSX_NODE, TransportZone) that give each child its cid or mid.
			JSONObject childConfigDetails = (JSONObject) paramHashtable.get("CHILD_IDS");
			String enforcementPoint = paramHashtable.containsKey("enforcementPoint") ? (String) paramHashtable.get("enforcementPoint") : "default";
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric port,
			// which reaches the outer catch.
			credential = VMWareCredential.getCredential(hostname, Integer.valueOf(port), username, password, false);
			NsxManagerNode nsxManager = new NsxManagerNode();
			NsxMetricCollectorManager manager = NsxMetricCollectorManager.getInstance();
			// A value of -1 means no timestamp is stored yet for this monitor's child resources;
			// the "_cm" key below tracks child monitors separately.
			long childResourceLastUpdateTime = manager.getLastUpdatedTimeForMid(mid + "_cr");
			long childMonitorLastUpdateTime = manager.getLastUpdatedTimeForMid(mid + "_cm");
			try {
				manager.scheduleMetricCollectorTask(paramHashtable, hostname);
				try {
					nsxConnectionInfo = NSXConnectionHolder.createConnection(credential);
				} catch (Exception e) {
					if (e instanceof InvalidLoginException) {
						nsxManager.setError_code(10001);
					} else if (e instanceof ResourceNotFoundException) {
						nsxManager.setError_code(10002);
					} else {
						nsxManager.setError_code(10005);
					}
					availability = 0;
					EUMLog.log("DEBUG", "NSX_ERR exception while creating connection in NSX Manager Exception: "+ e.getMessage());
					e.printStackTrace();
				}
				if(availability != 0) {
				collectManagerMetrics(nsxManager, siteId, enforcementPoint, childConfigDetails, Long.parseLong(ct), gatewayDiscovery, nodeDiscovery);
				// The interval is configured in minutes and converted to milliseconds, e.g. 15
				// minutes becomes 15 * 60 * 1000 = 900000 ms.
				long nsxChildDcInterval = VMWareConfigUtil.getNsxChildResourcesFetchIntervalMinutes() * 60 * 1000;
				// A stored -1 does not trigger a refresh by itself; the first run stores 0 below,
				// so on the next run currentTimeMillis minus 0 exceeds any normal interval and the
				// child resources are fetched.
				if (isPollNow || isDiscovery || ((childResourceLastUpdateTime != -1) && 
						System.currentTimeMillis() - childResourceLastUpdateTime > nsxChildDcInterval)) {
					getChildResources(nsxManager, siteId, enforcementPoint, childConfigDetails, Long.parseLong(ct));
				}
				if (isPollNow || isDiscovery || ((childMonitorLastUpdateTime != -1) && 
						(System.currentTimeMillis() - childMonitorLastUpdateTime) > nsxChildDcInterval)) {
					getChildMonitors(nsxManager, siteId, enforcementPoint, childConfigDetails, gatewayDiscovery, nodeDiscovery);
				}
			}
				// These fields are filled even when the connection failed, so the XML then carries
				// availability 0 together with the error code chosen above.
				nsxManager.setMid(mid);
				nsxManager.setLocid(locid);
				nsxManager.setCt(Long.parseLong(ct));
				nsxManager.setMt(mtype);
				nsxManager.setAvailability(availability);
				nsxManager.setScript_availability(0);
				nsxManager.setScript_responsetime(-1L);
				// Response time is the wall-clock time of the whole collection, measured from
				// collectiontime taken at entry.
				nsxManager.setResponseTime(System.currentTimeMillis() - collectiontime);
			} catch(Exception e) {
				EUMLog.log("DEBUG", "NSX_ERR exception in NSX Gateway Exception: "+ e.getMessage());
				nsxManager.setMid(mid);
				nsxManager.setLocid(locid);
				nsxManager.setCt(Long.parseLong(ct));
				nsxManager.setMt(mtype);
				nsxManager.setError_code(10005);
				nsxManager.setAvailability(0);
				nsxManager.setScript_availability(1);
				nsxManager.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				nsxManager.setScript_responsetime(0L);
				nsxManager.setResponseTime(0L);
				e.printStackTrace();
			}
			// getXmlString returns an empty string when marshalling fails, so xmlResponse can be
			// empty while OperationStatus still says SUCCESS.
			String xmlResponse = getXmlString(nsxManager);
			// Storing 0 for a first-seen monitor is what makes the next run refresh its child
			// resources, as traced in the condition above.
			if(childResourceLastUpdateTime == -1) {
				manager.updateLastUpdatedTimeForMid(mid + "_cr", 0L);
			}
			if(childMonitorLastUpdateTime == -1) {
				manager.updateLastUpdatedTimeForMid(mid + "_cm", 0L);
			}
			EUMLog.log("DEBUG", xmlResponse);
			// The Properties object only gathers the two entries; putAll copies them into the
			// returned map.
			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		
	}catch (Exception e) {
		map.put("STATUS", "FAILED");
		map.put("ErrorMessage", e.getMessage());
		map.put("Exception", e);
		e.printStackTrace();
		return map;
	}
		finally {
		// The connection goes back to the holder only when both the connection and the credential
		// exist, so a failed createConnection leaves nothing to surrender.
		if (nsxConnectionInfo != null && credential != null) {
			NSXConnectionHolder.surrenderConnection(nsxConnectionInfo, credential);
		}
	}
		return map;
	}

	/**
	 * Fetches overall cluster status and the list of management nodes, then per-node metrics;
	 * without a connection it leaves the node untouched.
	 */
	private void collectManagerMetrics(NsxManagerNode nsxManager, String siteId,
			String enforcementPoint, JSONObject childJson, long ct, boolean gatewayDiscovery, boolean nodeDiscovery) {
		List<ManagementNode> managementNodes = new ArrayList<>();
		if(nsxConnectionInfo != null) {
			try {
				// Each status is copied only when its nested key exists, so missing sections leave
				// the corresponding field at its default.
				JSONObject configJson = nsxConnectionInfo.getJSONObjectResponse("/api/v1/cluster/status");
				if(configJson != null && !configJson.isEmpty()) {
					if (NSXUtil.valueFromNestedKey(configJson, "control_cluster_status", "status") != null) {
						nsxManager.setControlClusterStatus(NSXUtil.valueFromNestedKey(configJson, "control_cluster_status", "status").toString());
					}
					if (NSXUtil.valueFromNestedKey(configJson, "mgmt_cluster_status", "status") != null) {
						nsxManager.setMgmtClusterStatus(NSXUtil.valueFromNestedKey(configJson, "mgmt_cluster_status", "status").toString());
					}
					// Overall status prefers detailed_cluster_status.overall_status and falls back
					// to the management cluster status read above, which may itself be unset.
					if (NSXUtil.valueFromNestedKey(configJson, "detailed_cluster_status", "overall_status") != null) {
						nsxManager.setStatus(NSXUtil.valueFromNestedKey(configJson, "detailed_cluster_status", "overall_status").toString());
					} else {
						nsxManager.setStatus(nsxManager.getMgmtClusterStatus());
					}
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG", "NSX_ERR exception while fetching management cluster status in NSX Manager Exception: " + e.getMessage());
				e.printStackTrace();
			}
			try {
				// Without a ManagementNode section every node gets an empty cid, because lookups
				// in the empty object never match.
				JSONObject nodeUuidToMid = childJson.has("ManagementNode") ? 
						childJson.getJSONObject("ManagementNode").getJSONObject("Values") : new JSONObject();
				JSONObject configJson = nsxConnectionInfo.getJSONObjectResponse("/api/v1/cluster");
				if(configJson != null && configJson.has("nodes")) {
					JSONArray nodes = configJson.getJSONArray("nodes");
					for(int i = 0; i < nodes.length(); i++) {
						JSONObject node = nodes.getJSONObject(i);
						ManagementNode managementNode = new ManagementNode();
						if (node.has("node_uuid")) {
							managementNode.setNodeId(node.getString("node_uuid"));
						}
						// A node uuid absent from the lookup gets an empty cid rather than being
						// dropped.
						String cid = nodeUuidToMid.has(managementNode.getNodeId()) ? nodeUuidToMid.getString(managementNode.getNodeId()) : "";
						managementNode.setCid(cid);
						if(node.has("display_name")) {
							managementNode.setDisplayName(node.getString("display_name"));
						}
						if(node.has("fqdn")) {
							managementNode.setFqdn(node.getString("fqdn"));
						}
						managementNode.setCt(ct);
						managementNodes.add(managementNode);
					}
				}
			} catch(Exception e) {
				EUMLog.log("DEBUG", "NSX_ERR exception while fetching management cluster config in NSX Manager Exception: " + e.getMessage());
				e.printStackTrace();
			}
		// Runs even if the cluster listing failed partway, so metrics are fetched for whichever
		// nodes were already added.
		populateManagementNodePerformanceMetrics(managementNodes);
		nsxManager.setManagementNodes(managementNodes);
		}
	}

	/**
	 * Fills virtual IP, firewall policies with statistics, IP pools and transport zones; each step
	 * fails independently and keeps whatever it collected.
	 */
	private void getChildResources(NsxManagerNode nsxManager, String siteId,
			String enforcementPoint, JSONObject childJson, long ct) {
		try {
			JSONObject configJson = nsxConnectionInfo.getJSONObjectResponse("/api/v1/cluster/api-virtual-ip");
			if(configJson != null && configJson.has("ip_address")) {
				nsxManager.setVirtual_ip(configJson.getString("ip_address"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		List<FirewallPolicy> firewallPolicies = new ArrayList<>();
		List<IpPool> ipPools = new ArrayList<>();
		List<TransportZone> transportZones = new ArrayList<>();
		
		// Security policies are added first and gateway policies second; the statistics step must
		// come after both because it needs each policy's type and full id to build its URL.
		populateFirewallConfig(firewallPolicies, childJson, false);
		populateFirewallConfig(firewallPolicies, childJson, true);
		//collect policy stats
		populateMetricsForFirewallPolicies(firewallPolicies);
	    //get IP pools
		populateIpPoolConfig(ipPools, childJson);
		//get transport zones
		populateTransportZoneConfig(nsxManager, siteId, enforcementPoint, childJson, transportZones);
		//set the lists in main object
		nsxManager.setFirewallPolicies(firewallPolicies);
		nsxManager.setIpPools(ipPools);
		nsxManager.setTransportZones(transportZones);
	}
	
	/**
	 * The lists are always set, so when a discovery flag is false the corresponding list is
	 * replaced by an empty one.
	 */
	private void getChildMonitors(NsxManagerNode nsxManager, String siteId, String enforcementPoint,
			JSONObject childJson, boolean gatewayDiscovery, boolean nodeDiscovery) {
		List<Gateway> gateways = new ArrayList<>();
		List<TransportNode> transportNodes = new ArrayList<>();
		if(nodeDiscovery) {
			populateTransportNodeConfig(nsxManager, transportNodes, siteId, enforcementPoint, childJson);
		}
		if(gatewayDiscovery) {
			populateGatewaysConfig(gateways, childJson);
		}
		//set the lists in main object
		nsxManager.setTransportNodes(transportNodes);
		nsxManager.setGateways(gateways);
	}

	/**
	 * The flag picks the gateway-policies or security-policies listing under the default domain
	 * and tags each policy with the matching type, which populateMetricsForFirewallPolicies later
	 * relies on.
	 */
	public void populateFirewallConfig(List<FirewallPolicy> firewallPolicies, JSONObject childJson, boolean isGatewayPolicy) {
		String listGatewayPolicies = null;
		String mid = null;
		JSONObject policyUuidToMid = childJson.has("FirewallPolicy") ? 
				childJson.getJSONObject("FirewallPolicy").getJSONObject("Values") : new JSONObject();
		if(isGatewayPolicy) {
			listGatewayPolicies = "/policy/api/v1/infra/domains/default/gateway-policies";
		} else {
			listGatewayPolicies = "/policy/api/v1/infra/domains/default/security-policies";
		}
		try {
			JSONObject configJson = nsxConnectionInfo.getJSONObjectResponse(listGatewayPolicies);
			if(configJson != null && configJson.has("results")) {
				JSONArray results = configJson.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject indvData = results.getJSONObject(i);
					FirewallPolicy policy = new FirewallPolicy();
					if(indvData.has("id")) {
						policy.setPolicyId(indvData.getString("id"));
					}
					String policyId = policy.getPolicyId();
					String forPersisting = policy.getPolicyId();
					// Ids longer than 49 characters are looked up by their last 32 characters,
					// e.g. a 60-character id uses substring(28, 60); shorter ids are used whole.
					if(policyId.length() > 49) {
						forPersisting = policyId.substring(policyId.length() - 32, policyId.length());
					}
					mid = policyUuidToMid.has(forPersisting) ? policyUuidToMid.getString(forPersisting) : "";
					policy.setCid(mid);
					if(isGatewayPolicy) {
						policy.setPolicyType("GATEWAY_POLICY");
					} else {
						policy.setPolicyType("SECURITY_POLICY");
					}
					if(indvData.has("display_name")) {
						policy.setDisplayName(indvData.getString("display_name"));
					}
					if(indvData.has("sequence_number")) {
						long seqNumber = indvData.getLong("sequence_number");
						if(seqNumber == 0 || seqNumber == 1) {
							seqNumber = indvData.optLong("internal_sequence_number", seqNumber);
						}
						//a sequence number of 0 or 1 falls back to the internal sequence number
						policy.setSequenceNumber(seqNumber);
					}
					if(indvData.has("category")) {
						String category = indvData.getString("category");
						if(category.equals("Ethernet")) {
							//policies of the Ethernet category are skipped
							continue;
						}
						policy.setCategory(category);
					}
					// Each policy gets its own timestamp at creation, not the collection time
					// passed into the other methods.
					policy.setCt(System.currentTimeMillis());
					firewallPolicies.add(policy);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each policy, requests its statistics endpoint, takes the first entry of results and adds
	 * up every counter across that entry's per-rule statistics.
	 */
	public void populateMetricsForFirewallPolicies(List<FirewallPolicy> firewallPolicies) {
		for(FirewallPolicy policy : firewallPolicies) {
			StringBuilder policyPerfApi = new StringBuilder();
			// The type set by populateFirewallConfig selects the endpoint family, and the full,
			// unshortened policy id is used in the path.
			if(policy.getPolicyType().equals("GATEWAY_POLICY")) {
				policyPerfApi.append("/policy/api/v1/infra/domains/default/gateway-policies")
				.append("/").append(policy.getPolicyId()).append("/statistics");
			} else {
				policyPerfApi.append("/policy/api/v1/infra/domains/default/security-policies")
				.append("/").append(policy.getPolicyId()).append("/statistics");
			}
			try {
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(policyPerfApi.toString());
				// A missing or empty results array skips the policy, leaving its counters unset
				// and its id unshortened.
				if(response != null && response.has("results") && !response.getJSONArray("results").isEmpty()) {
					JSONObject result = response.getJSONArray("results").getJSONObject(0);
					JSONArray ruleStats = new JSONArray();
					if(NSXUtil.valueFromNestedKey(result, "statistics", "results") != null) {
						ruleStats = (JSONArray)NSXUtil.valueFromNestedKey(result, "statistics", "results");
					}
					Long packetCount = 0L;
					Long byteCount = 0L;
					Long sessionCount = 0L;
					Long hitCount = 0L;
					Long l7AcceptCount = 0L;
					Long l7RejectCount = 0L;
					Long l7RejectCountWithResponseCount = 0L;
					Long popularityIndex = 0L;
					Long maxPopularityIndex = 0L;
					Long maxSessionCount = 0L;
					Long totalSessionCount = 0L;
					// Absent keys contribute nothing, e.g. two rules with hit_count 3 and 5 give
					// hitCount 8; the max_* fields are added up across rules the same way as the
					// other counters.
					for(int i = 0; i < ruleStats.length(); i++) {
						JSONObject rule = ruleStats.getJSONObject(i);
						if(rule.has("packet_count")) {
							packetCount += rule.getLong("packet_count");
						}
						if(rule.has("byte_count")) {
							byteCount += rule.getLong("byte_count");
						}
						if(rule.has("session_count")) {
							sessionCount += rule.getLong("session_count");
						}
						if(rule.has("hit_count")) {
							hitCount += rule.getLong("hit_count");
						}
						if(rule.has("l7_accept_count")) {
							l7AcceptCount += rule.getLong("l7_accept_count");
						}
						if(rule.has("l7_reject_count")) {
							l7RejectCount += rule.getLong("l7_reject_count");
						}
						if(rule.has("l7_reject_with_response_count")) {
							l7RejectCountWithResponseCount += rule.getLong("l7_reject_with_response_count");
						}
						if(rule.has("popularity_index")) {
							popularityIndex += rule.getLong("popularity_index");
						}
						if(rule.has("max_popularity_index")) {
							maxPopularityIndex += rule.getLong("max_popularity_index");
						}
						if(rule.has("max_session_count")) {
							maxSessionCount += rule.getLong("max_session_count");
						}
						if(rule.has("total_session_count")) {
							totalSessionCount += rule.getLong("total_session_count");
						}
					}
					// Rule count is the number of per-rule entries, including rules that reported
					// no counters.
					policy.setRuleCount(ruleStats.length());
					policy.setPacketCount(packetCount);
					policy.setByteCount(byteCount);
					policy.setSessionCount(sessionCount);
					policy.setHitCount(hitCount);
					policy.setL7AcceptCount(l7AcceptCount);
					policy.setL7RejectCount(l7RejectCount);
					policy.setL7RejectWithResponseCount(l7RejectCountWithResponseCount);
					policy.setPopularityIndex(popularityIndex);
					policy.setMaxPopularityIndex(maxPopularityIndex);
					policy.setMaxSessionCount(maxSessionCount);
					policy.setTotalSessionCount(totalSessionCount);
					String policyId = policy.getPolicyId();
					String policyIdForPersisting = policy.getPolicyId();
					// Applies the same last-32-characters rule as the lookup in
					// populateFirewallConfig, so the stored id matches the key used for the cid;
					// it is done only after the statistics request, which needed the full id.
					if(policyId.length() > 49) {
						policyIdForPersisting = policyId.substring(policyId.length() - 32, policyId.length());
					}
					policy.setPolicyId(policyIdForPersisting);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lists IP pools and their usage counts, attaching each pool's cid from the IpPool lookup by
	 * its full id.
	 */
	public void populateIpPoolConfig(List<IpPool> ipPools, JSONObject childJson) {
		String mid = null;
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse("/policy/api/v1/infra/ip-pools");
			JSONObject ipPoolUuidToMid = childJson.has("IpPool") ? 
					childJson.getJSONObject("IpPool").getJSONObject("Values") : new JSONObject();
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject indvData = results.getJSONObject(i);
					IpPool pool = new IpPool();
					if(indvData.has("id")) {
						pool.setPoolId(indvData.getString("id"));
					}
					mid = ipPoolUuidToMid.has(pool.getPoolId()) ? ipPoolUuidToMid.getString(pool.getPoolId()) : "";
					pool.setCid(mid);
					if(indvData.has("display_name")) {
						pool.setDisplayName(indvData.getString("display_name"));
					}
					// Only pools that report pool_usage are added; pools without it are dropped
					// from the list.
					if(indvData.has("pool_usage")) {
						JSONObject poolUsage = indvData.getJSONObject("pool_usage");
						if(poolUsage.has("total_ips")) {
							pool.setTotalIps(poolUsage.getInt("total_ips"));
						}
						if(poolUsage.has("requested_ip_allocations")) {
							pool.setRequestedIpAllocations(poolUsage.getInt("requested_ip_allocations"));
						}
						if(poolUsage.has("allocated_ip_allocations")) {
							pool.setAllocatedIpAllocations(poolUsage.getInt("allocated_ip_allocations"));
						}
						if(poolUsage.has("available_ips")) {
							pool.setAvailableIps(poolUsage.getInt("available_ips"));
						}
						pool.setCt(System.currentTimeMillis());
						ipPools.add(pool);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects tier-0 gateways as type 0 and tier-1 gateways as type 1, each tier in its own try
	 * block so one failing request does not prevent the other.
	 */
	public void populateGatewaysConfig(List<Gateway> gateways, JSONObject childJson) {
		Gateway gateway;
		String mid;
		JSONObject gatewayUuidsMid = childJson.has("NSX_GATEWAY") ? 
				childJson.getJSONObject("NSX_GATEWAY").getJSONObject("Values") : new JSONObject();
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse("/policy/api/v1/infra/tier-0s");
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject indvData = results.getJSONObject(i);
					gateway = new Gateway();       
					if(indvData.has("id")) {
						gateway.setGatewayId(indvData.getString("id"));
					}
					if(indvData.has("display_name")) {
						gateway.setDisplayName(indvData.getString("display_name"));
					}
					// Unlike the other children, gateways store the looked-up id with setMid;
					// unknown ids get an empty string.
					mid = gatewayUuidsMid.has(gateway.getGatewayId()) ? gatewayUuidsMid.getString(gateway.getGatewayId()) : "";
					gateway.setMid(mid);
					gateway.setGatewayType(0);
					gateways.add(gateway);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse("/policy/api/v1/infra/tier-1s");
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject indvData = results.getJSONObject(i);
					gateway = new Gateway();
					if(indvData.has("id")) {
						gateway.setGatewayId(indvData.getString("id"));
					}
					if(indvData.has("display_name")) {
						gateway.setDisplayName(indvData.getString("display_name"));
					}
					mid = gatewayUuidsMid.has(gateway.getGatewayId()) ? gatewayUuidsMid.getString(gateway.getGatewayId()) : "";
					gateway.setMid(mid);
					gateway.setGatewayType(1);
					gateways.add(gateway);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One status request per management node; a failure is logged and the loop continues with the
	 * next node.
	 */
	public void populateManagementNodePerformanceMetrics(List<ManagementNode> managementNodes) {
		for(ManagementNode node : managementNodes) {
			String api = "/api/v1/cluster/nodes/" + node.getNodeId() + "/status";
			try {
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse(api);
				if(response != null && !response.isEmpty()) {
					String status = NSXUtil.valueFromNestedKey(response, "mgmt_cluster_status", "mgmt_cluster_status") != null ? 
							NSXUtil.valueFromNestedKey(response, "mgmt_cluster_status", "mgmt_cluster_status").toString() : "";
					// Only the exact value CONNECTED counts as up (1); any other value or a
					// missing key gives 0.
					if(status.equals("CONNECTED")) {
						node.setStatus(1);
					} else {
						node.setStatus(0);
					}
					if(response.has("system_status")) {
						JSONObject systemStats = response.getJSONObject("system_status");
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
							// Only the first element of the load_average array is kept.
							node.setLoadAverage(systemStats.getJSONArray("load_average").getDouble(0));
						}
					}
				}
			} catch(Exception e) {
				EUMLog.log("DEBUG", "NSX_ERR exception while fetching performance metrics for management node in NSX Manager Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds an edge-node-to-cluster map first, then pages through all transport nodes and tags
	 * edge nodes with their cluster id.
	 */
	public void populateTransportNodeConfig(NsxManagerNode nsxManager, List<TransportNode> nodes, String siteId, 
			String enforcementPoint, JSONObject childJson) {
		if (nsxConnectionInfo != null) {

			
			
			Map<String,String> edgeNodeToCluster = new HashMap<>();
	        try {
	        		// One request lists the edge clusters of the site and enforcement point, then
	        		// one more request per cluster lists its member nodes; a failure stops the map
	        		// building but node listing still runs.
	        		String edgeClustersListApi = "/policy/api/v1/infra/sites/" + siteId + "/enforcement-points/" + enforcementPoint
	        				+ "/edge-clusters";
	            	JSONObject response = nsxConnectionInfo.getJSONObjectResponse(edgeClustersListApi);
	        		if(response != null && response.has("results")) {
	        			JSONArray results = response.getJSONArray("results");
	        			for(int i = 0; i < results.length(); i++) {
	        				JSONObject cluster = results.getJSONObject(i);
	        				if(cluster != null) {
	        					String clusterId = "";
	        					if(cluster.has("id")) {
	        						clusterId = cluster.getString("id");
	        					}
	        					JSONObject nodesList = nsxConnectionInfo.getJSONObjectResponse(edgeClustersListApi + "/" + clusterId 
	        							+ "/edge-nodes");
	        					if(nodesList.has("results")) {
	        						JSONArray edgeNodes = nodesList.getJSONArray("results");
	        						for(int j = 0; j < edgeNodes.length(); j++) {
	        							JSONObject member = edgeNodes.getJSONObject(j);
	        							if(member.has("nsx_id")) {
	        								// Keyed by nsx_id so it can be matched against each
	        								// transport node's id below.
	        								edgeNodeToCluster.put(member.getString("nsx_id"), clusterId);
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	             
	            } catch (Exception e) {
					EUMLog.log("DEBUG", "NSX_ERR exception while fetching edge cluster details in NSX Manager Exception: " + e.getMessage());
					e.printStackTrace();

				}
	        String edgeNodeCursor = null;
	        boolean isNodeDataCollected = false;
	        JSONObject nodeIdToMid = childJson.has("NSX_NODE") ? 
	        		childJson.getJSONObject("NSX_NODE").getJSONObject("Values") : new JSONObject();
	        		// The first pass always runs because isNodeDataCollected starts false;
	        		// afterwards the loop continues only while a cursor came back, e.g. a first
	        		// page with a cursor and a second without one means exactly two requests.
	        		do {
	        			if (edgeNodeCursor != null || !isNodeDataCollected) {
	        				try {
	        					StringBuilder listEdgeNodes = new StringBuilder("/api/v1/transport-nodes")
	        							.append("?").append("page_size").append("=").append(pageSize);
	        					if (edgeNodeCursor != null) {
	        						listEdgeNodes.append("&").append("cursor").append("=").append(edgeNodeCursor);
	        					}
	        					JSONObject response = nsxConnectionInfo.getJSONObjectResponse(listEdgeNodes.toString());
	        					// A null response or an exception clears the cursor, which ends
	        					// paging after the nodes gathered so far.
	        					if (response != null) {
	        						if (response.has("cursor")) {
	        							edgeNodeCursor = response.getString("cursor");
	        						} else {
	        							edgeNodeCursor = null;
	        						}
	        						if(response.has("results")) {
	        							JSONArray results = response.getJSONArray("results");
	        							for(int i = 0; i < results.length(); i++) {
	        								JSONObject member = results.getJSONObject(i);
	        								TransportNode node = new TransportNode();
	        								if (member.has("id")) {
	        									node.setNodeId(member.getString("id"));
	        								}
	        								String mid = nodeIdToMid.has(node.getNodeId()) ? nodeIdToMid.getString(node.getNodeId()) : "";
	        								node.setMid(mid);
	        								if (NSXUtil.valueFromNestedKey(member, "node_deployment_info", "resource_type") != null) {
	        									// node type
	        									String nodeType = NSXUtil.valueFromNestedKey(member, "node_deployment_info", "resource_type").toString();
	        									// EdgeNode becomes type 0 and gets its cluster id if
	        									// the edge-cluster map has it; any other deployment
	        									// type becomes 1, and nodes with no deployment info
	        									// keep the default type.
	        									if (nodeType.equals("EdgeNode")) {
	        										node.setNodeType(0);
	        										if (edgeNodeToCluster.containsKey(node.getNodeId())) {
	        											node.setEdgeClusterId(edgeNodeToCluster.get(node.getNodeId()));
	        										}
	        									} else {
	        										node.setNodeType(1);
	        									}
	        								}
	        								if (member.has("display_name")) {
	        									node.setNodeName(member.getString("display_name"));
	        								}
	        								nodes.add(node);
	        							}
	        						}
	        					} else {
	        						edgeNodeCursor  = null;
	        					}
	        				} catch(Exception e2) {
	        					EUMLog.log("DEBUG", "NSX_ERR exception while fetching edge transport nodes in NSX Manager Exception: " + e2.getMessage());
	        					e2.printStackTrace();
	        					edgeNodeCursor = null;
	        				}
	        			}
	        			isNodeDataCollected = true;
	        		} while (edgeNodeCursor != null);

			
		}
		
	}
	
	/**
	 * Marshals the whole node tree with indentation through a fresh JAXBContext on each call and
	 * returns an empty string on JAXBException.
	 */
	public String getXmlString(NsxManagerNode nsxManager) {
		String xmlString = "";
		try {
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(NsxManagerNode.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(nsxManager, sw);
			xmlString = sw.toString();
		} catch (JAXBException e) {
			EUMLog.log("DEBUG", "NSX_ERR exception while converting to XML in NSX Manager Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return xmlString;
	}
	
	/**
	 * Lists transport zones for the site and enforcement point, then fetches a summary per zone;
	 * nothing happens without a connection.
	 */
	private void populateTransportZoneConfig(NsxManagerNode nsxManager, String siteId, String enforcementPoint, 
			JSONObject configJson, List<TransportZone> transportZones) {
		if(nsxConnectionInfo == null) {
			return;
		}
		String mid;
		// The lookup comes from the CHILD_IDS JSON, passed in here as configJson, and unknown zone
		// ids get an empty cid.
		JSONObject zoneUuidToMid = configJson.has("TransportZone") ? 
				configJson.getJSONObject("TransportZone").getJSONObject("Values") : new JSONObject();
		Map<String, TransportZone> idToTransportZone = new HashMap<>();
		String listTzs = "/policy/api/v1/infra/sites/" + siteId + "/enforcement-points/" + enforcementPoint + "/transport-zones";
		try {
			JSONObject response = nsxConnectionInfo.getJSONObjectResponse(listTzs);
			if(response != null && response.has("results")) {
				JSONArray results = response.getJSONArray("results");
				for(int i = 0; i < results.length(); i++) {
					JSONObject indvData = results.getJSONObject(i);
					TransportZone zone = new TransportZone();
					if(indvData.has("id")) {
						zone.setTzId(indvData.getString("id"));
					}
					if(indvData.has("tz_type")) {
						zone.setTzType(indvData.getString("tz_type"));
					}
					if(indvData.has("display_name")) {
						zone.setTzName(indvData.getString("display_name"));
					}
					zone.setCt(System.currentTimeMillis());
					// The zone is added to the list before its cid is set; both steps touch the
					// same object, so the list entry sees the cid.
					transportZones.add(zone);
					idToTransportZone.put(zone.getTzId(), zone);
					mid = zoneUuidToMid.has(zone.getTzId()) ? zoneUuidToMid.getString(zone.getTzId()) : "";
					zone.setCid(mid);
				}
			}
		} catch(Exception e) {
		    EUMLog.log("DEBUG", "NSX_ERR exception while fetching transport zones in NSX Manager Exception: " + e.getMessage());
			e.printStackTrace();
		}
		// Runs over whatever zones were collected, even if the listing failed partway; each
		// summary call fails independently.
		for(TransportZone zone : transportZones) {
			try {
				JSONObject response = nsxConnectionInfo.getJSONObjectResponse("/api/v1/transport-zones/" + zone.getTzId() + "/summary");
					// A null summary leaves that zone's counts unset and moves on to the next
					// zone.
					if(response == null) 
						continue;

				if(response.has("num_logical_switches")) {
					zone.setNoOfLogicalSwitches(response.getInt("num_logical_switches"));
				}
				if(response.has("num_transport_nodes")) {
					zone.setNoOfTransportNodes(response.getInt("num_transport_nodes"));
				}
				if(response.has("num_logical_ports")) {
					zone.setNoOfLogicalPorts(response.getInt("num_logical_ports"));
				}
			} catch(Exception e) {
				EUMLog.log("DEBUG", "NSX_ERR exception while fetching transport zone summary in NSX Manager Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
