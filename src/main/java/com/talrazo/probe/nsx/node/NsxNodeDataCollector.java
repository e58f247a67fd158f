/*
 * Collects one NSX transport node's details, its interfaces and tunnels, and its vCenter link, and
 * returns them as formatted XML in a result map. discover and startDatacollection share one path.
 * The node object comes from NsxMetricCollectorManager's cache and is filled from NSX Manager only
 * when the cache has no node id. A connection held in a field is shared by the fetch helpers and
 * handed back to NSXConnectionHolder in the finally block. Child resources and vCenter details are
 * refetched only on poll-now, on discovery, or when per-mid timestamps kept by the manager show
 * the configured interval has passed.
 */
package com.talrazo.probe.nsx.node;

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

public class NsxNodeDataCollector implements DiscoveryInterface {

    /**
     * Set only by discover. While true, child resources and vCenter details are fetched whatever
     * the stored timestamps say.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Starts at 1 and is set to 0 when the NSX connection cannot be created, which skips every NSX
     * fetch in startDatacollection.
     */
    private int availability = 1;
    /**
     * Opened in startDatacollection and read by the fetch helpers. It is surrendered in the
     * finally block together with the credential.
     */
    private NSXConnection nsxConnectionInfo = null;

    /**
     * Marks the run as discovery, then follows the normal collection path, so discovery always
     * fetches child resources and vCenter details.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * Returns OperationStatus SUCCESS with xmlResponse, or FAILURE with ErrorMessage when the
     * outer try fails. That covers a missing config key, a bad credentials payload, or a
     * non-numeric port, NodeType or ct. Failures while fetching the node still give SUCCESS, with
     * the error fields carried inside the XML.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
        HashMap map = new HashMap();
        TransportNode dc;
        VMWareCredential credential = null;
        // Start time used to work out ResponseTime once the node fields are stamped.
        long collectiontime = System.currentTimeMillis();
        try {
            String mid = config.get("mid").toString();
            String locid = config.get("locid").toString();
            String ct = config.get("ct").toString();
            String mtype = (String) config.get("mt");
            boolean isPollNow = Boolean.parseBoolean((String) config.get("pollNow"));
            // The credentials value is Base64 of a JSON array, and only its first entry is used. A
            // decode or parse failure lands in the outer catch and gives FAILURE.
            JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) config.get("credentials"))));
            JSONObject credentialObj = credentials.getJSONObject(0);
            String hostname = credentialObj.getString("hostname");
            String port = credentialObj.getString("port");
            String username = credentialObj.getString("username");
            String password = credentialObj.getString("password");
            int nodeType = Integer.valueOf((String) config.get("NodeType"));
            String nodeId = (String) config.get("NodeId");
            // siteId and enforcementPoint fall back to "default" when absent.
            String siteId = config.containsKey("siteId") ? (String) config.get("siteId") : "default";
            JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");
            // Minutes converted to milliseconds, e.g. 15 minutes gives 15*60*1000 = 900000.
            long nsxChildDcInterval = VMWareConfigUtil.getNsxChildResourcesFetchIntervalMinutes() * 60 * 1000;
            String enforcementPoint = config.containsKey("enforcementPoint") ? (String) config.get("enforcementPoint") : "default";
            credential = VMWareCredential.getCredential(hostname, Integer.valueOf(port),
                    username, password, false);
            NsxMetricCollectorManager manager = NsxMetricCollectorManager.getInstance();
            // Cached node for this host and node id. A null nodeId on it means no cached data,
            // which triggers the fresh fetch below.
            dc = manager.getTransportNode(hostname, nodeId);
            // A value of -1 means no time is recorded yet for this mid. Both timestamps gate the
            // refetches below.
            long childResourceLastUpdateTime = manager.getLastUpdatedTimeForMid(mid+"_cr");
            long vcenterUpdatedTime = manager.getLastUpdatedTimeForMid(mid+"_vcenter");
            try {
                // Scheduled before the connection attempt, so it runs even when the connection
                // then fails.
                manager.scheduleMetricCollectorTask(config,hostname);
                try {
                    nsxConnectionInfo = NSXConnectionHolder.createConnection(credential);
                } catch (Exception e) {
                    // Error codes: 10001 for a rejected login, 10002 for a missing resource, 10005
                    // for any other connection failure.
                    if(e instanceof InvalidLoginException) {
                        dc.setError_code(10001);
                    } else if(e instanceof ResourceNotFoundException) {
                        dc.setError_code(10002);
                    } else {
                        dc.setError_code(10005);
                    }
                    // With availability 0 the fetches are skipped, but the node is still stamped
                    // and marshalled with its error code.
                    availability = 0;
                    EUMLog.log("DEBUG", "NSX_ERR exception while creating connection in NSX Node Exception: " + e.getMessage());
                    e.printStackTrace();
                }
                if(availability != 0) {
                    // The fresh fetch runs only when the cache holds no node id. A failure there
                    // is rethrown into the inner catch.
                    if (dc.getNodeId() == null) {
                        EUMLog.log("DEBUG", "No cached data found for nodeId " + nodeId + " from the overall task , fetching fresh from NSX Manager");
                        getTransportNode(dc, nodeId, siteId, enforcementPoint, nodeType, Long.parseLong(ct));
                    }
                    // File system cids are mapped on cached and fresh data alike.
                    populateFileSystemCid(dc,childConfigDetails);
                    // Child resources and vCenter details are fetched only once the interval has passed since the last recorded update
                    if(isPollNow || isDiscovery || (childResourceLastUpdateTime != -1 && (System.currentTimeMillis()-childResourceLastUpdateTime) > nsxChildDcInterval)) {
                        // Example: on a first run with no recorded time (-1) and neither poll-now
                        // nor discovery, the fetch is skipped. Below, -1 is stored as 0, so on the
                        // next run now minus 0 exceeds any positive interval and the fetch
                        // happens.
                        getChildResources(dc, nodeId, siteId, enforcementPoint, childConfigDetails, nodeType, Long.parseLong(ct));
                    } else {
                        // Clears the tunnel counts so this run reports none instead of values held
                        // on the cached node.
                        dc.setActiveTunnels(null);
                        dc.setActiveTunnelPercentage(null);
                    }
                    // Same gating as for child resources, using the separate vCenter timestamp.
                    if(isPollNow || isDiscovery || (vcenterUpdatedTime != -1 && (System.currentTimeMillis()-vcenterUpdatedTime) > nsxChildDcInterval)) {
                        populateVcenterUuid(dc);
                    } else {
                        // Both fields are cleared. In the fetch branch morId keeps its value and
                        // vcenterId becomes the instance UUID or null.
                        dc.setVcenterId(null);
                        dc.setMorId(null);
                    }
                }
                // Runs whether or not the connection succeeded. On this path script availability
                // is 0 and script response time is -1.
                dc.setUniqueId(null);
                dc.setMid(mid);
                dc.setLocid(locid);
                dc.setCt(Long.parseLong(ct));
                dc.setMt(mtype);
                dc.setAvailability(availability);
                dc.setScript_availability(0);
                dc.setScript_responsetime(-1);
                dc.setResponseTime(System.currentTimeMillis() - collectiontime);
            } catch (Exception e) {
                EUMLog.log("DEBUG", "NSX_ERR exception in NSX Node Exception: " + e.getMessage());
                dc.setMid(mid);
                dc.setLocid(locid);
                dc.setCt(Long.parseLong(ct));
                dc.setMt(mtype);
                dc.setUniqueId(null);
                dc.setError_code(10005);
                dc.setAvailability(0);
                dc.setScript_availability(1);
                dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                dc.setScript_responsetime(0);
                dc.setResponseTime(0);
                e.printStackTrace();
            }
            // Turns "no record" (-1) into 0 so the next run's interval check passes, as in the
            // example above.
            if (childResourceLastUpdateTime == -1) {
                manager.updateLastUpdatedTimeForMid(mid+"_cr", 0L);
            }
            if (vcenterUpdatedTime == -1) {
                manager.updateLastUpdatedTimeForMid(mid+"_vcenter", 0L);
            }

            // getXmlString returns an empty string if marshalling fails, and the status is still
            // SUCCESS.
            String xmlResponse = getXmlString(dc);
            EUMLog.log("DEBUG",xmlResponse);
            Properties resultProp = new Properties();
            resultProp.setProperty("OperationStatus", "SUCCESS");
            resultProp.put("xmlResponse", xmlResponse);
            // Properties is a Hashtable, so putAll copies its entries into the raw result map.
            map.putAll(resultProp);
        } catch (Exception e) {

            // Reached for failures outside the node-fetch try, such as config parsing, credential
            // lookup or manager calls.
            EUMLog.log("DEBUG", "NSX_ERR exception in NSX Node Exception: " + e.getMessage());
            e.printStackTrace();
            Properties resultProp = new Properties();
            resultProp.setProperty("OperationStatus", "FAILURE");
            resultProp.setProperty("ErrorMessage", e.getMessage());
            map.putAll(resultProp);
            return map;
        } finally {
            // Also runs after the catch block's return. The connection is handed back only if both
            // it and the credential were obtained.
            if (nsxConnectionInfo != null && credential != null) {
                NSXConnectionHolder.surrenderConnection(nsxConnectionInfo, credential);
            }
        }
        return map;
    }

    /**
     * Fetches the node's interfaces, then each interface's stats, then its tunnels. Each stage has
     * its own catch, so a failure keeps what earlier stages gathered. When a connection exists,
     * the node's interface and tunnel lists are always replaced, possibly with empty lists.
     */
    private void getChildResources(TransportNode dc, String nodeId, String siteId, String enforcementPoint, JSONObject childConfig, int nodeType, long ct) {
        if (nsxConnectionInfo == null || dc == null)
            return;
        List<InterfaceNode> interfaceNodes = new ArrayList<>();
        List<TunnelNode> tunnelNodes = new ArrayList<>();
        StringBuilder listInterfaces = new StringBuilder()
                .append("/api/v1/transport-nodes").append("/")
                .append(nodeId).append("/network/interfaces");
        // "Values" maps an NSX interface id to the child monitor's mid. With no Interface section
        // the map is empty and every cid becomes "".
        JSONObject interfaceUuidToMid = childConfig.has("Interface") && childConfig.getJSONObject("Interface").has("Values")
                ? childConfig.getJSONObject("Interface").getJSONObject("Values") : new JSONObject();
        try {
            JSONObject response = nsxConnectionInfo.getJSONObjectResponse(listInterfaces.toString());
            if (response != null && response.has("results")) {
                JSONArray results = response.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject interfaceObj = results.getJSONObject(i);
                    InterfaceNode node = new InterfaceNode();
                    node.setInterfaceId(interfaceObj.optString("interface_id",""));
                    node.setInterfaceType(interfaceObj.optString("interface_type",""));
                    node.setMtu(interfaceObj.optInt("mtu",0));
                    // A missing link_status is treated as DOWN. Only the exact string "UP" gives
                    // 1.
                    String linkStatus = interfaceObj.optString("link_status","DOWN");
                    String mid = interfaceUuidToMid.has(node.getInterfaceId()) ? interfaceUuidToMid.getString(node.getInterfaceId()) : "";
                    node.setCid(mid);
                    if(linkStatus.equals("UP")) {
                        node.setLinkStatus(1);
                    } else {
                        node.setLinkStatus(0);
                    }
                    node.setCt(ct);
                    interfaceNodes.add(node);
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "NSX_ERR exception while fetching interfaces in NSX Node Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // One stats request per interface, each with its own catch, so one failing call leaves
        // that interface's counters unset and the loop continues. Counters missing from a response
        // default to 0.
        for (InterfaceNode node : interfaceNodes) {
            try {
                JSONObject stats = nsxConnectionInfo.getJSONObjectResponse(listInterfaces.toString() +"/"+node.getInterfaceId() + "/stats");
                if (stats != null) {
                    node.setTxErrors(stats.optLong("tx_errors", 0));
                    node.setRxErrors(stats.optLong("rx_errors", 0));
                    node.setTxBytes(stats.optLong("tx_bytes", 0));
                    node.setRxBytes(stats.optLong("rx_bytes", 0));
                    node.setTxPackets(stats.optLong("tx_packets", 0));
                    node.setRxPackets(stats.optLong("rx_packets", 0));
                    node.setTxDropped(stats.optLong("tx_dropped", 0));
                    node.setRxDropped(stats.optLong("rx_dropped", 0));
                }
            } catch (Exception e) {
                EUMLog.log("DEBUG", "NSX_ERR exception while fetching interface stats in NSX Node Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        //Tunnels
        StringBuilder listTunnelsApi = new StringBuilder();
        listTunnelsApi.append("/api/v1/transport-nodes")
                .append("/")
                .append(nodeId)
                .append("/tunnels");
        // Same lookup pattern as for interfaces, using the Tunnel section of the child config.
        JSONObject tunnelUuidToMid = childConfig.has("Tunnel") && childConfig.getJSONObject("Tunnel").has("Values")
                ? childConfig.getJSONObject("Tunnel").getJSONObject("Values") : new JSONObject();
        try {
            JSONObject tunnelResponse = nsxConnectionInfo.getJSONObjectResponse(listTunnelsApi.toString());
            if (tunnelResponse != null && tunnelResponse.has("tunnels")) {
                JSONArray tunnelsArr = tunnelResponse.getJSONArray("tunnels");
                int activeTunnels = 0;
                for (int i = 0; i < tunnelsArr.length(); i++) {
                    JSONObject tunnelObj = tunnelsArr.getJSONObject(i);
                    TunnelNode tunnelNode = new TunnelNode();
                    tunnelNode.setTunnelName(tunnelObj.optString("name",""));
                    tunnelNode.setEgressInterfaceName(tunnelObj.optString("egress_interface",""));
                    tunnelNode.setSourceIp(tunnelObj.optString("local_ip",""));
                    tunnelNode.setRemoteIp(tunnelObj.optString("remote_ip",""));
                    tunnelNode.setRemoteNodeId(tunnelObj.optString("remote_node_id",""));
                    String tunnelStatus = tunnelObj.optString("status","");
                    String mid = tunnelUuidToMid.has(tunnelNode.getTunnelId()) ? tunnelUuidToMid.getString(tunnelNode.getTunnelId()) : "";
                    tunnelNode.setCid(mid);
                    // Only the exact status "UP" counts as active. Anything else, including a
                    // missing status, gives 0.
                    if(tunnelStatus.equals("UP")) {
                        tunnelNode.setStatus(1);
                        activeTunnels++;
                    } else {
                        tunnelNode.setStatus(0);
                    }
                    tunnelNode.setCt(ct);
                    tunnelNodes.add(tunnelNode);
                }
                // Set only when the response has a "tunnels" array. Otherwise the node keeps
                // whatever tunnel counts it already held.
                dc.setActiveTunnels(activeTunnels);
                // Integer division happens before the cast. With 2 of 3 tunnels up, 200/3 = 66
                // gives 66.0, not 66.67. An empty array gives 0.
                dc.setActiveTunnelPercentage(tunnelsArr.length() > 0 ? (double)(activeTunnels*100/tunnelsArr.length()) : 0);
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "NSX_ERR exception while fetching tunnels in NSX Node Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // These assignments run even when a fetch failed, so partial or empty lists replace the
        // earlier ones.
        dc.setInterfaceNodes(interfaceNodes);
        dc.setTunnelNodes(tunnelNodes);
    }
    /**
     * Turns the compute-manager id stored in vcenterId into that vCenter's instance UUID, using
     * the compute-manager's origin_properties. It does nothing when no id is set.
     */
    private void populateVcenterUuid(TransportNode dc) {
        if(dc.getVcenterId() == null || dc.getVcenterId().isEmpty()) {
            return;
        }
        String vCenterId = dc.getVcenterId();
        // Cleared first so that a failed request or a missing property leaves null instead of the
        // compute-manager id.
        dc.setVcenterId(null);
        StringBuilder vcenterUuidApi = new StringBuilder().append("/api/v1/fabric/compute-managers").append("/").append(vCenterId);
        try {
            JSONObject response = nsxConnectionInfo.getJSONObjectResponse(vcenterUuidApi.toString());
            if(response != null && response.has("origin_properties")) {
                JSONArray originProps = response.getJSONArray("origin_properties");
                for(int i=0 ;i < originProps.length();i++) {
                    JSONObject propObj = originProps.getJSONObject(i);
                    // The first property whose key is instanceUuid wins. If none matches,
                    // vcenterId stays null.
                    if(propObj.has("key") && propObj.getString("key").equals("instanceUuid")) {
                        dc.setVcenterId(propObj.getString("value"));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "NSX_ERR exception while fetching vcenter uuid in NSX Node Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Makes two requests in order: the node's configuration fills the identity and deployment
     * fields, then its status fills performance metrics through NSXUtil.
     */
    private void getTransportNode(TransportNode dc, String nodeId, String siteId, String enforcementPoint, int nodeType, long ct) throws Exception {
        StringBuilder listTransportNodes = new StringBuilder()
                .append("/api/v1/transport-nodes")
                .append("/")
                .append(nodeId);
        try {
            JSONObject response = nsxConnectionInfo.getJSONObjectResponse(listTransportNodes.toString());
            if (response != null)
                populateEdgeNodeDetails(response, dc, null, ct);
            // append changes the same builder, so this request goes to the node path followed by
            // "/status".
            response = nsxConnectionInfo.getJSONObjectResponse(listTransportNodes.append("/status").toString());
            if (response != null)
                NSXUtil.populatePerformanceMetricsForNode(dc, response);
        } catch (Exception e) {
            EUMLog.log("DEBUG", "NSX_ERR exception while fetching transport node in NSX Node Exception: " + e.getMessage());
            e.printStackTrace();
            // Rethrown so startDatacollection's inner catch reports the node unavailable with
            // error 10005.
            throw e;
        }
    }
    private void populateHostNodeDetails(JSONObject configJson, TransportNode dc,long ct) {
        if (configJson != null) {
            dc = new TransportNode();
            if (configJson.has("id"))
                dc.setNodeId(configJson.getString("id"));
            dc.setUniqueId(configJson.optString("unique_id",""));
            if (configJson.has("node_deployment_info")) {
                JSONObject deployementInfo = configJson.getJSONObject("node_deployment_info");
                if (deployementInfo.has("os_type"))
                    dc.setOsType(deployementInfo.getString("os_type"));
                if (deployementInfo.has("os_version"))
                    dc.setOsVersion(deployementInfo.getString("os_version"));
                if (deployementInfo.has("managed_by_server"))
                    dc.setManagementServerIp(deployementInfo.getString("managed_by_server"));
                if (deployementInfo.has("fqdn"))
                    dc.setFqdn(deployementInfo.getString("fqdn"));
                String discoveredNodeId = deployementInfo.optString("discovered_node_id","");
                String[] parts = discoveredNodeId.split(":");
                if(parts.length == 2) {
                    dc.setVcenterId(parts[0]);
                    dc.setMorId(parts[1]);
                }
                if (deployementInfo.has("ip_addresses")) {
                    JSONArray ipAddresses = deployementInfo.getJSONArray("ip_addresses");
                    StringBuilder ipAddr = new StringBuilder();
                    for (int j = 0; j < ipAddresses.length(); j++) {
                        if (j != 0)
                            ipAddr.append(",");
                        ipAddr.append(ipAddresses.getString(j));
                    }
                    dc.setIpAddress(ipAddr.toString());
                }
                if (deployementInfo.has("os_version"))
                    dc.setOsVersion(deployementInfo.getString("os_version"));
                dc.setCt(ct);
            }
        }
    }
    /**
     * Copies configuration fields into the given node and leaves fields absent from the JSON
     * untouched. getTransportNode passes a null cluster map, so the edge cluster id is left
     * unchanged on that path.
     */
    private void populateEdgeNodeDetails(JSONObject configJson, TransportNode dc, Map<String,String> edgeClusterToNode, long ct) {
        if (configJson != null) {
            if (configJson.has("id"))
                dc.setNodeId(configJson.getString("id"));
            if(edgeClusterToNode != null && edgeClusterToNode.containsKey(dc.getNodeId()))
                dc.setEdgeClusterId(edgeClusterToNode.get(dc.getNodeId()));
            if (configJson.has("node_deployment_info")) {
                JSONObject deployementInfo = configJson.getJSONObject("node_deployment_info");
                if (deployementInfo.has("os_type"))
                    dc.setOsType(deployementInfo.getString("os_type"));
                if (deployementInfo.has("os_version"))
                    dc.setOsVersion(deployementInfo.getString("os_version"));
                if (deployementInfo.has("managed_by_server"))
                    dc.setManagementServerIp(deployementInfo.getString("managed_by_server"));
                if (deployementInfo.has("fqdn"))
                    dc.setFqdn(deployementInfo.getString("fqdn"));
                // VM-deployed nodes take their vCenter and MOR ids from
                // deployment_config.vm_deployment_config. Both vc_id and compute_id must be
                // present for either to be set.
                if(deployementInfo.optString("deployment_type","").equals("VIRTUAL_MACHINE")) {
                    JSONObject deploymentConfig = ((NSXUtil.valueFromNestedKey(deployementInfo, "deployment_config", "vm_deployment_config")) != null) ? (JSONObject) NSXUtil.valueFromNestedKey(deployementInfo, "deployment_config", "vm_deployment_config") : null;
                    if (deploymentConfig != null && deploymentConfig.has("vc_id") && deploymentConfig.has("compute_id")) {
                        dc.setVcenterId(deploymentConfig.getString("vc_id"));
                        dc.setMorId(deploymentConfig.getString("compute_id"));
                    }
                } else {
                    // Other nodes parse discovered_node_id as "vcenter:mor", e.g. "abc:host-12"
                    // gives "abc" and "host-12". An empty id or one with more colons sets neither.
                    String discoveredNodeId = deployementInfo.optString("discovered_node_id","");
                    String[] parts = discoveredNodeId.split(":");
                    if(parts.length == 2) {
                        dc.setVcenterId(parts[0]);
                        dc.setMorId(parts[1]);
                    }
                }
                // node_settings.hostname, when present, overrides the fqdn set above.
                if (((NSXUtil.valueFromNestedKey(deployementInfo, "node_settings", "hostname")) != null))
                    dc.setFqdn((NSXUtil.valueFromNestedKey(deployementInfo, "node_settings", "hostname")).toString());
                if (deployementInfo.has("ip_addresses")) {
                    // Addresses are joined with commas: ["a","b"] gives "a,b", and an empty array
                    // gives "".
                    JSONArray ipAddresses = deployementInfo.getJSONArray("ip_addresses");
                    StringBuilder ipAddr = new StringBuilder();
                    for (int j = 0; j < ipAddresses.length(); j++) {
                        if (j != 0)
                            ipAddr.append(",");
                        ipAddr.append(ipAddresses.getString(j));
                    }
                    dc.setIpAddress(ipAddr.toString());
                }
                if (deployementInfo.has("os_version"))
                    dc.setOsVersion(deployementInfo.getString("os_version"));
                // ct is set only when deployment info is present.
                dc.setCt(ct);
            }
        }
    }
    /**
     * Matches each file system already on the node to a child mid by file system name. Unmatched
     * entries get "". Any failure is logged and swallowed, so collection carries on.
     */
    private void populateFileSystemCid(TransportNode dc, JSONObject childConfig) {
        try {
            JSONObject fileSystemUuidToMid = childConfig.has("FileSystem") && childConfig.getJSONObject("FileSystem").has("Values")
                    ? childConfig.getJSONObject("FileSystem").getJSONObject("Values") : new JSONObject();
            if(dc.getFileSystemNodes() != null) {
                for (FileSystemNode fsNode : dc.getFileSystemNodes()) {
                    String mid = fileSystemUuidToMid.has(fsNode.getFileSystemName()) ? fileSystemUuidToMid.getString(fsNode.getFileSystemName()) : "";
                    fsNode.setCid(mid);
                }
            }
        } catch(Exception e) {
            EUMLog.log("DEBUG", "NSX_ERR exception while populating filesystem cid in NSX Node Exception: " + e.getMessage() + "Exception " + e);
        }
    }
    /**
     * Marshals the node to indented XML with a new JAXBContext on each call. On JAXBException it
     * only prints the stack trace and returns "".
     */
    private String getXmlString(TransportNode dc) {
        String xmlString = "";
        try {
            StringWriter sw = new StringWriter();
            JAXBContext jaxbContext = JAXBContext.newInstance(TransportNode.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(dc, sw);
            xmlString = sw.toString();
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        return xmlString;
    }
}
