/*
 * Collects one poll of a cluster's configuration, counts and performance figures over HTTP and
 * returns them as XML in a result map for the monitoring agent. startDatacollection reads
 * connection settings from the config table, or from a Base64 JSON credential of type
 * NUTANIX_PRISM_CENTRAL. That credential switches every request from the v2 and v1 endpoints on
 * the host itself to v4 endpoints addressed by cluster UUID. A successful cluster request fills a
 * NutanixClusterConfigDataBean through the fetch helpers and a NutanixClusterDCBean through the
 * metric helpers, then schedules a DiscoveryTask. A failed request marks the bean unavailable with
 * an error code, and NutanixClusterDataFormatter turns the bean into XML in both cases.
 */
package com.talrazo.probe.nutanix.cluster;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.VMCredential;
import com.manageengine.eum.vservers.discovery.DiscoveryConfiguration;
import com.manageengine.eum.vservers.discovery.DiscoveryTask;
import com.talrazo.probe.nutanix.util.NutanixUtil;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps isDiscovery across calls, so once discover has run on it, later polls on the
 * same instance are also flagged as discovery runs.
 */
public class NutanixClusterDataCollector implements DiscoveryInterface{

	/**
	 * Set only by discover and never cleared in this class; when true, the bean is marked as a
	 * discovery run.
	 */
	private boolean isDiscovery = Boolean.FALSE;
    
	/**
	 * Read only when a poll succeeds and never changed here, so a successful poll reports 1 while
	 * the failure paths write 0 directly into the bean.
	 */
	private int availability = 1;
	
    /**
     * Sets isDiscovery before running the normal collection, so the result differs from a plain
     * poll only in the bean's discovery flag.
     */
    @Override
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    /**
     * The returned map holds OperationStatus SUCCESS and xmlResponse whenever the XML could be
     * built, even when the cluster was unreachable, because availability and error code travel
     * inside the XML. Only exceptions outside the inner try, such as a missing mid, locid or ct
     * key, a non-numeric ct or an undecodable credentials value, yield STATUS FAILED with the
     * exception.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {
    	
        HashMap map = new HashMap();
        // Start time for the response time reported on success; the failure paths report 0
        // instead.
        long collectiontime = System.currentTimeMillis();
        try {

            // Calling toString on a missing key throws NullPointerException, which the outer catch
            // turns into a FAILED map.
            String mid = config.get("mid").toString();
            String locid = config.get("locid").toString();
            String ct = config.get("ct").toString();
            String mtype = (String) config.get("mt");
            String hostName = (String) config.get("HostName");
            String port = (String) config.get("Port");
            String userName = (String) config.get("UserName");
            String password = (String) config.get("Password");
            String uuid = "";

            // Each flag defaults to false when its key is absent; they only feed the auto-add
            // settings of the DiscoveryTask scheduled after a successful poll.
            boolean discoverHosts = Util.getBooleanValue(Util.getProperty(config, "HostDiscovery", "false"), false);
            boolean discoverVMs = Util.getBooleanValue(Util.getProperty(config, "VMDiscovery", "false"), false);
            boolean discoverStorageControllers = Util
                    .getBooleanValue(Util.getProperty(config, "StorageContainerDiscovery", "false"), false);

            // The credentials value is Base64 text of a JSON object; bad JSON throws here and ends
            // in a FAILED map.
            JSONObject credentialFromPrism = config.get("credentials") != null ? 
            	    new JSONObject(new String(Base64.decodeBase64((String) config.get("credentials")))) : null;
            boolean isCentralCredential = false;
            // A central credential replaces all four connection values, so afterwards hostName is
            // the central server and the monitored cluster is known only by config HostName and
            // uuid.
            if(credentialFromPrism != null && credentialFromPrism != JSONObject.NULL && credentialFromPrism.has("credential_type") && credentialFromPrism.get("credential_type").toString().equals("NUTANIX_PRISM_CENTRAL")) {
            	isCentralCredential = true;
            	hostName = credentialFromPrism.getString("hostname");
            	port = credentialFromPrism.getString("port");
            	userName = credentialFromPrism.getString("username");
                password = credentialFromPrism.getString("password");
				// An empty uuid means the cluster has not been resolved yet and triggers the
				// lookup below.
				uuid = credentialFromPrism.has("cluster_uuid")?credentialFromPrism.getString("cluster_uuid"):"";
            }
            
            NutanixClusterDCBean dc = new NutanixClusterDCBean();
            dc.setMid(mid);
            dc.setLocid(locid);
            // ct must be a decimal long; any other text throws NumberFormatException and the map
            // reports FAILED.
            dc.setCt(Long.parseLong(ct));
            dc.setMt(mtype);

            if (isDiscovery) {
                dc.setDiscovery(isDiscovery);
            }

            // Any exception in this block, including the cluster-not-found case, lands in the
            // catch at the end and is reported as a connection failure with error code 10002.
            try {
            	// Direct mode reads the v2 cluster endpoint on the host itself; central mode
            	// replaces this path with the v4 path keyed by uuid.
            	String api = "/api/nutanix/v2.0/cluster";
				if(isCentralCredential) {
					if(uuid.equals("")) {
						// Looks the cluster up by the monitor's own HostName, not the central
						// hostName, by matching it against each cluster's external IPv4 address.
						uuid = getUuidFromHostname(hostName, port, userName, password, (String) config.get("HostName"));
						if(uuid == null || uuid.equals("") || uuid == JSONObject.NULL) {
							throw new Exception("Cluster '"+ config.get("HostName") +"' not found in Prism Central. Please verify the cluster is managed by this Prism Central instance.");
						}
						// Marking the UUID as updated lets the bean carry the resolved value out
						// with the result.
						dc.setUuidUpdated(true);
						dc.setClusterUuid(uuid);
						
						// Save the resolved UUID back to the credentials so we don't need to resolve it again
                		try {
                			// Writes the UUID into the decoded credential and stores it back in
                			// the caller's config table, so a later poll that reuses that table
                			// skips the lookup; a failure here only costs a repeated lookup.
                			credentialFromPrism.put("cluster_uuid", uuid);
	                		String updatedCredentials = new String(Base64.encodeBase64(credentialFromPrism.toString().getBytes()));
	                		config.put("credentials", updatedCredentials);
	                		EUMLog.log("DEBUG", "NutanixClusterDataCollector: Resolved and saved cluster UUID: " + uuid + " for cluster: " + config.get("HostName"));
                		} catch (Exception e) {
                			EUMLog.log("DEBUG", "NutanixClusterDataCollector: Warning - Could not save resolved UUID to credentials. Will resolve again on next poll.");
                			e.printStackTrace();
                		}
                		
					}
					// For example, uuid abc gives /api/clustermgmt/v4.0/config/clusters/abc.
					api = "/api/clustermgmt/v4.0/config/clusters/"+uuid;
				}
            	
            	
                // This response, together with perfResponse, decides the branch below, and its
                // status code selects the error code on failure.
                Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, api);
                
                // Only direct mode takes the UUID from the response body, trying uuid first and
                // then cluster_uuid; central mode already has it. A missing or empty value leaves
                // the bean's UUID untouched.
                if(!isCentralCredential && response.getStatusCode() == 200) {
                	JSONObject json = response.getBody();
                	if(json != null) {
			            uuid = json.optString("uuid", json.optString("cluster_uuid", null));
			            if(uuid != null && !uuid.isEmpty()) {
			            	dc.setUuidUpdated(true);
			            	dc.setClusterUuid(uuid);
			                EUMLog.log("DEBUG", "NutanixClusterDataCollector: Extracted cluster UUID: " + uuid);
			            }
                	}
                }
                            
				// Stays null in direct mode, where metrics come from the cluster response itself;
				// the success check treats null as passing.
				Response<JSONObject> perfResponse=null;
				if(isCentralCredential){
					// The stats window is bounded by the start and end strings from NutanixUtil,
					// sent as the $startTime and $endTime query parameters.
					String queryParams = "$startTime="+ NutanixUtil.getOneMintueAgoTimeInString() + "&$endTime=" + NutanixUtil.getCurrentTimeInString();
					perfResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/clustermgmt/v4.0/stats/clusters/"+uuid+"?"+queryParams);		

				}
                

                // Success needs the cluster response to be 200 and, in central mode, the stats
                // response too; for example, cluster 200 with stats 503 goes to the failure
                // branch.
                if (response.getStatusCode() == 200 && (perfResponse ==null || perfResponse.getStatusCode()==200)) {
                	JSONObject json = response.getBody();

                    NutanixClusterConfigDataBean configData = new NutanixClusterConfigDataBean();

                    // Each part below has its own try, so a parse or request failure in one leaves
                    // only its own fields unset while the others still run.
                    try {
                        fetchClusterConfigData(json, configData, isCentralCredential);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }


                    try {
						// Central mode counts hosts from the v4 host list of this cluster; direct
						// mode uses the metadata total of the v2 host list.
						if(isCentralCredential) {
							Response<JSONObject> hostResponse = NutanixUtil.getApiResponseAsJsonObject(hostName,
									port, userName, password, "/api/clustermgmt/v4.0/config/clusters/"+uuid+"/hosts");
							// A non-200 host response leaves the host count unset rather than
							// failing the poll.
							if (hostResponse.getStatusCode() == 200) {
								fetchClusterHostCountFromV4(hostResponse.getBody(), configData);
							}
						} else {
							Response<JSONObject> hostResponse = NutanixUtil.getApiResponseAsJsonObject(hostName,
									port, userName, password, "/api/nutanix/v2.0/hosts");
							if (hostResponse.getStatusCode() == 200) {
								fetchClusterHostCount(hostResponse.getBody(), configData);
							}
						}
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    
                    try {
						
                    	// The v4 VM list is filtered to this cluster with a filter expression; for
                    	// example, uuid abc encodes to cluster%2FextId+eq+%27abc%27, since
                    	// URLEncoder turns spaces into + and escapes the slash and quotes.
                    	if(isCentralCredential) {
							String query =  "cluster/extId eq '"+uuid+"'";
							query = URLEncoder.encode(query,  StandardCharsets.UTF_8);

							// The $ and = are added after encoding, so they reach the server
							// unescaped and only the expression itself is encoded.
							query = "?$filter="+query;

							Response<JSONObject> vmResponse = NutanixUtil.getApiResponseAsJsonObject(hostName,
									port, userName, password, "/api/vmm/v4.0/ahv/config/vms"+query);
							if (vmResponse.getStatusCode() == 200){
								fetchClusterVMsCountFromV4(vmResponse.getBody(), configData);	
							}
						} else {
							Response<JSONObject> vmResponse = NutanixUtil.getApiResponseAsJsonObject(hostName,
									port, userName, password, "/api/nutanix/v1/vms");
						
							if (vmResponse.getStatusCode() == 200) {
								fetchClusterVMsCount(vmResponse.getBody(), configData);
							}
						}
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    try {
						// Snapshots are counted only in direct mode; central mode leaves the
						// snapshot count unset.
						if(!isCentralCredential){
							Response<JSONObject> snapshotResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port,
									userName, password, "/api/nutanix/v2.0/snapshots");
							if (snapshotResponse.getStatusCode() == 200) {
								fetchClusterSnapshotCount(snapshotResponse.getBody(), configData);	
							}
						}
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
 
                    // Attached after all counts so the bean holds whatever the helpers managed to
                    // fill.
                    dc.setConfigData(configData);


					try {
						// Central mode reads metrics from the stats response; direct mode reads
						// the stats and usage_stats objects nested in the cluster response.
						if(isCentralCredential) {
							// If the request helper returned null, the success check above let it
							// through, and this throw leaves the metrics unset instead of passing
							// a null body on.
							if(perfResponse==null){
								throw new Exception("error while performance fetching for cluster");
							}
							fetchClusterMetrics(perfResponse.getBody(), dc, isCentralCredential);
						}
						else{
							fetchClusterMetrics(json, dc, isCentralCredential);

						}
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    
                    // Script availability 0 and script response time -1 are the values this
                    // collector reports for a reachable cluster; the failure paths use 1 and 0.
                    dc.setAvailability(availability);
                    dc.setScript_availability(0);
                    dc.setScript_responsetime( -1);
                    // Elapsed time of the whole poll, including every request above.
                    dc.setResponseTime(System.currentTimeMillis() - collectiontime);

                    try{

                        // A discovery task is scheduled on every successful poll, not only during
                        // discover, carrying the three auto-add flags and the connection used for
                        // this poll.
                        DiscoveryConfiguration props = new DiscoveryConfiguration();
                        props.setDiscoveringMonitorId(mid);
                        props.setDiscoveringMonitorType(mtype);
                        props.setAutoAddNutanixHosts(discoverHosts);
                        props.setAutoAddNutanixVMs(discoverVMs);
                        props.setAutoAddNutanixStorageContainers(discoverStorageControllers);

                        // Only the central credential carries the cluster UUID; the direct one
                        // holds just host, port and login.
                        VMCredential credential=null;
						if(isCentralCredential) {
							credential = new VMCredential(hostName, port, userName, password, uuid);
						}else {
							credential = new VMCredential(hostName, port, userName, password);
						} 

						props.setCredential(credential);

                        // To start Discovery
                        DiscoveryTask task = new DiscoveryTask(props);
                        task.scheduleNow();

                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                } else
				{
					// When the cluster call succeeded but the stats call did not, the log and
					// error code come from the stats response, so a 401 there still maps to 10001.
					if ((response.getStatusCode() == 200) && (perfResponse!=null)&& (perfResponse.getStatusCode()!=200)){
						response =perfResponse;
					}
					// Logging is wrapped so a failure while building the message cannot stop the
					// bean from being marked unavailable.
					try {
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("Nutanix Cluster status code not 200:");
						stringBuilder.append(mid);
						stringBuilder.append("\n");
						stringBuilder.append("Response Status:");
						stringBuilder.append(response.getStatusCode());
						stringBuilder.append("\n");
						stringBuilder.append("Response Body:");
						stringBuilder.append(response.getBody());
						stringBuilder.append("\n");
						stringBuilder.append("Response error body:");
						stringBuilder.append(response.getErrorBody());
						stringBuilder.append("\n");
						stringBuilder.append("Response error Message:");
						stringBuilder.append(response.getResponseMessage());

						EUMLog.log("DEBUG", stringBuilder.toString());
					} catch (Exception exception) {
						EUMLog.log("DEBUG", "Exception printing logs for Nutanix Cluster statusCode!200");
						exception.printStackTrace();
					}

					EUMLog.log("DEBUG", "NutanixClusterDataCollector isConnectionFailure=true");
                    dc.setAvailability(0);
                    dc.setScript_availability(1);
                    // For example, status 401 gives 10001, while any other status, such as 404 or
                    // 500, gives 10002.
                    if(response.getStatusCode() == 401) {
                    	dc.setError_code(10001);
                    } else {
                    	dc.setError_code(10002);
                    }
                    dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                    dc.setScript_responsetime( 0);
                    dc.setResponseTime(0);
                }

            } catch (Exception exp) {
                // Reached by exceptions from resolving the UUID, from the request helper or from
                // reading status codes; each is reported as 10002 whatever its cause.
                EUMLog.log("DEBUG", "NutanixClusterDataCollector isConnectionFailure=true");
                dc.setError_code(10002);
                dc.setAvailability(0);
                dc.setScript_availability(1);
                dc.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
				dc.setScript_responsetime(0);
                dc.setResponseTime(0);
                exp.printStackTrace();

            }

            // Runs after both success and failure, so the XML reflects the availability and error
            // code set on either path.
            NutanixClusterDataFormatter dcFormat = new NutanixClusterDataFormatter();
            dcFormat.format(dc);

            String xmlResponse = dcFormat.getXMLString();
            EUMLog.log("DEBUG", "NutanixClusterDataCollector: xmlresponse=" + xmlResponse);

            Properties resultProp = new Properties();
            // OperationStatus is SUCCESS even when the cluster was unavailable; the outer catch
            // uses the different key STATUS for its failure.
            resultProp.setProperty("OperationStatus", "SUCCESS");
            resultProp.put("xmlResponse", xmlResponse);
            map.putAll(resultProp);


        } catch (Exception exp) {
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", exp.getMessage());
            map.put("Exception", exp);
            exp.printStackTrace();
        }
        return map;
    }


    /**
     * Dispatches on credential type because the v2 and v4 cluster responses have different shapes.
     */
    private void fetchClusterConfigData(JSONObject json, NutanixClusterConfigDataBean configData, boolean isCentralCredential) throws JSONException {
		if(isCentralCredential) {
			fetchClusterConfigDataFromV4(json, configData);
		}else {
			fetchClusterConfigDataFromV2(json, configData);
		}
    }
    
    
    /**
     * Copies each v2 field only when its key exists, so absent keys leave the bean's defaults.
     * Booleans go through Boolean.valueOf, which gives true only for the text true in any letter
     * case and false for anything else.
     */
    private void fetchClusterConfigDataFromV2(JSONObject json, NutanixClusterConfigDataBean configData) {

        if(json.has("name")) configData.setName(json.get("name").toString());
        if(json.has("cluster_arch")) configData.setClusterArch(json.get("cluster_arch").toString());
        if(json.has("full_version")) configData.setFullVersion(json.get("full_version").toString());
        if(json.has("uuid")) configData.setUuid(json.get("uuid").toString());
        if(json.has("cluster_incarnation_id")) configData.setClusterIncarnationId(json.get("cluster_incarnation_id").toString());
        if(json.has("cluster_external_ipaddress")) configData.setClusterExternalIPAddress(json.get("cluster_external_ipaddress").toString());
        if(json.has("cluster_fully_qualified_domain_name")) configData.setFqdn(json.get("cluster_fully_qualified_domain_name").toString());
        // A non-integer num_nodes throws NumberFormatException, which the caller catches, leaving
        // all later fields unset.
        if(json.has("num_nodes")) configData.setNumNodes(Integer.valueOf(json.get("num_nodes").toString()));
        if(json.has("storage_type")) configData.setStorageType(json.get("storage_type").toString());
        if(json.has("operation_mode")) configData.setOperationMode(json.get("operation_mode").toString());
        if(json.has("fault_tolerance_domain_type")) configData.setFaultToleranceDomainType(json.get("fault_tolerance_domain_type").toString());
        if(json.has("enable_lock_down")) configData.setEnableLockDown(Boolean.valueOf(json.get("enable_lock_down").toString()));
        if(json.has("enable_password_remote_login_to_cluster")) configData.setEnablePasswordRemoteLoginToCluster(Boolean.valueOf(json.get("enable_password_remote_login_to_cluster").toString()));
        if(json.has("enable_shadow_clones")) configData.setEnableShadowClones(Boolean.valueOf(json.get("enable_shadow_clones").toString()));
        if(json.has("multicluster")) configData.setMulticluster(Boolean.valueOf(json.get("multicluster").toString()));
        if(json.has("cloudcluster")) configData.setCloudcluster(Boolean.valueOf(json.get("cloudcluster").toString()));
        if(json.has("has_self_encrypting_drive")) {
            configData.setHasSelfEncryptingDrive(Boolean.valueOf(json.get("has_self_encrypting_drive").toString()));
        }
        if(json.has("is_upgrade_in_progress")) configData.setUpgradeInProgress(Boolean.valueOf(json.get("is_upgrade_in_progress").toString()));
        if(json.has("is_ssp_enabled")) configData.setSspEnabled(Boolean.valueOf(json.get("is_ssp_enabled").toString()));
        if(json.has("enable_on_disk_dedup")) configData.setEnableOnDiskDedup(Boolean.valueOf(json.get("enable_on_disk_dedup").toString()));
        if(json.has("common_criteria_mode")) configData.setCommonCriteriaMode(Boolean.valueOf(json.get("common_criteria_mode").toString()));
        if(json.has("disable_degraded_node_monitoring")) configData.setDisableDegradedNodeMonitoring(Boolean.valueOf(json.get("disable_degraded_node_monitoring").toString()));
        if(json.has("enforce_rackable_unit_aware_placement")) configData.setEnforceRackableUnitAwarePlacement(Boolean.valueOf(json.get("enforce_rackable_unit_aware_placement").toString()));
        // Calculate number of blocks
        configData.setNoOfBlocks(json.has("rackable_units") ? json.getJSONArray("rackable_units").length() : 0);
	}
    
    /**
     * Reads the v4 layout, where fields sit under data and data.config; a missing data object
     * throws JSONException, which the caller catches.
     */
    private void fetchClusterConfigDataFromV4(JSONObject json, NutanixClusterConfigDataBean configData) {
    	JSONObject data = json.getJSONObject("data");
        if(data.has("name")) configData.setName(data.get("name").toString());
        if(data.has("extId")) configData.setUuid(data.get("extId").toString());
        
        // valueFromNestedKey is called twice, once to test for null and once to read; a nested
        // value that is not an integer throws out of the method.
        if(NutanixUtil.valueFromNestedKey(json, "data", "nodes", "numberOfNodes") != null) configData.setNumNodes(Integer.parseInt(NutanixUtil.valueFromNestedKey(json, "data", "nodes", "numberOfNodes").toString()));
        
        // Without a config object the method stops here, so upgrade status, network address, FQDN
        // and the root-level flags below are also left unset.
        if(!data.has("config")) return;
        
        JSONObject config = data.getJSONObject("config");
        if(config.has("clusterArch")) configData.setClusterArch(config.get("clusterArch").toString());
        
        if(NutanixUtil.valueFromNestedKey(config, "buildInfo", "fullVersion") != null) configData.setFullVersion(NutanixUtil.valueFromNestedKey(config, "buildInfo", "fullVersion").toString());
        if(config.has("incarnationId")) configData.setClusterIncarnationId(config.get("incarnationId").toString());
        if(config.has("operationMode")) configData.setOperationMode(config.get("operationMode").toString());
        if(NutanixUtil.valueFromNestedKey(config, "faultToleranceState", "domainAwarenessLevel") != null) configData.setFaultToleranceDomainType(NutanixUtil.valueFromNestedKey(config, "faultToleranceState", "domainAwarenessLevel").toString());
        if(config.has("isPasswordRemoteLoginEnabled"))  configData.setEnablePasswordRemoteLoginToCluster(Boolean.parseBoolean(config.get("isPasswordRemoteLoginEnabled").toString()));
        
        // Only the exact value INPROGRESS sets the flag; any other status clears it, and an absent
        // key leaves it untouched.
        if(data.has("upgradeStatus")) {
        	String upgradeStatus = data.get("upgradeStatus").toString();
	        if(upgradeStatus.equals("INPROGRESS")) {
	        	configData.setUpgradeInProgress(true);
	        } else {
	        	configData.setUpgradeInProgress(false);
	        }
        }

        // The external address comes from data.network.externalAddress.ipv4.value, the same path
        // getUuidFromHostname matches against.
        if(NutanixUtil.valueFromNestedKey(data, "network", "externalAddress", "ipv4", "value") != null) configData.setClusterExternalIPAddress(NutanixUtil.valueFromNestedKey(data, "network", "externalAddress", "ipv4", "value").toString());
        if(NutanixUtil.valueFromNestedKey(data, "network", "fqdn") != null) configData.setFqdn(NutanixUtil.valueFromNestedKey(data, "network", "fqdn").toString());

        
        // These keys are read from the response root under the v2 names, not from data; when
        // absent they leave the fields unset, as in the v2 path.
        if(json.has("storage_type")) configData.setStorageType(json.get("storage_type").toString());
        if(json.has("enable_lock_down")) configData.setEnableLockDown(Boolean.valueOf(json.get("enable_lock_down").toString()));
        if(json.has("enable_shadow_clones")) configData.setEnableShadowClones(Boolean.valueOf(json.get("enable_shadow_clones").toString()));
        if(json.has("multicluster")) configData.setMulticluster(Boolean.valueOf(json.get("multicluster").toString()));
        if(json.has("cloudcluster")) configData.setCloudcluster(Boolean.valueOf(json.get("cloudcluster").toString()));
        if(json.has("has_self_encrypting_drive")) {
            configData.setHasSelfEncryptingDrive(Boolean.valueOf(json.get("has_self_encrypting_drive").toString()));
        }
        if(json.has("is_ssp_enabled")) configData.setSspEnabled(Boolean.valueOf(json.get("is_ssp_enabled").toString()));
        if(json.has("enable_on_disk_dedup")) configData.setEnableOnDiskDedup(Boolean.valueOf(json.get("enable_on_disk_dedup").toString()));
        if(json.has("common_criteria_mode")) configData.setCommonCriteriaMode(Boolean.valueOf(json.get("common_criteria_mode").toString()));
        if(json.has("disable_degraded_node_monitoring")) configData.setDisableDegradedNodeMonitoring(Boolean.valueOf(json.get("disable_degraded_node_monitoring").toString()));
        if(json.has("enforce_rackable_unit_aware_placement")) configData.setEnforceRackableUnitAwarePlacement(Boolean.valueOf(json.get("enforce_rackable_unit_aware_placement").toString()));
        // Calculate number of blocks
        configData.setNoOfBlocks(json.has("rackable_units") ? json.getJSONArray("rackable_units").length() : 0);
	}

    
    /**
     * Takes the host count from metadata.grand_total_entities; no metadata leaves the count unset,
     * and metadata without the key sets 0.
     */
    private void fetchClusterHostCount(JSONObject json, NutanixClusterConfigDataBean configData) throws JSONException{

        JSONObject metaData = json.has("metadata") ? json.getJSONObject("metadata") : null;
        if (metaData == null)
            return;

        int count = metaData.has("grand_total_entities") ? Integer.parseInt(metaData.get("grand_total_entities").toString()) : 0;
        configData.setNoOfHosts(count);
        
    }
    
    /**
     * Counts the entries in this response's data array; a missing data key gives 0.
     */
    private void fetchClusterHostCountFromV4(JSONObject json, NutanixClusterConfigDataBean configData) throws JSONException{
        int count = json.has("data") ? json.getJSONArray("data").length() : 0;
        configData.setNoOfHosts(count);
    }


    /**
     * The v1 VM list uses the camelCase grandTotalEntities key, unlike the v2 host and snapshot
     * totals.
     */
    private void fetchClusterVMsCount(JSONObject json, NutanixClusterConfigDataBean configData)throws JSONException {

    	JSONObject metaData = json.has("metadata") ? json.getJSONObject("metadata") : null;
        if (metaData == null)
            return;

        int count = metaData.has("grandTotalEntities") ? Integer.parseInt(metaData.get("grandTotalEntities").toString()) : 0;
        configData.setNoOfVms(count);
    }
    /**
     * Counts the entries in the filtered v4 VM list returned by this single request; missing data
     * gives 0.
     */
    private void fetchClusterVMsCountFromV4(JSONObject json, NutanixClusterConfigDataBean configData)throws JSONException {
        int count = json.has("data") ? json.getJSONArray("data").length() : 0;
        configData.setNoOfVms(count);
    }



    /**
     * Same rule as the host count: metadata without the total gives 0, and no metadata leaves the
     * count unset.
     */
    private void fetchClusterSnapshotCount(JSONObject json, NutanixClusterConfigDataBean configData)throws JSONException {

        JSONObject metaData = json.has("metadata") ? json.getJSONObject("metadata") : null;
        if (metaData == null)
            return;

        int count = metaData.has("grand_total_entities") ? Integer.parseInt(metaData.get("grand_total_entities").toString()) : 0;
        configData.setNoOfSnapshots(count);
    }

    /**
     * Dispatches on credential type because the metrics come from different responses: the cluster
     * body in direct mode and the stats body in central mode.
     */
    private void fetchClusterMetrics(JSONObject json, NutanixClusterDCBean dc, boolean isCentralCredential) throws Exception {
    	if(isCentralCredential) {
    		fetchClusterMetricsFromV4(json, dc);
    	} else {
    		fetchClusterMetricsFromV2(json, dc);
    	}

	}
    
    /**
     * Requires a stats object and a usage_stats object; a missing one throws JSONException, and
     * fields set before the throw keep their values. Each metric falls back to 0 when its key is
     * absent.
     */
    private void fetchClusterMetricsFromV2(JSONObject json, NutanixClusterDCBean dc) throws Exception {
        JSONObject clusterStats = json.getJSONObject("stats");
        // Parts-per-million values are parsed as int and converted by ppmToPercentage; the read
        // and write IO ppm values below go through the same conversion.
        dc.setCpuUsage((clusterStats.has("hypervisor_cpu_usage_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt((clusterStats.get("hypervisor_cpu_usage_ppm").toString()))) : 0D));
        dc.setMemoryUsage((clusterStats.has("hypervisor_memory_usage_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt((clusterStats.get("hypervisor_memory_usage_ppm").toString()))) : 0D));
        dc.setContentCacheHitRate((clusterStats.has("content_cache_hit_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(clusterStats.get("content_cache_hit_ppm").toString())) : 0D));
        dc.setReadIops((clusterStats.has("read_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt((clusterStats.get("read_io_ppm").toString()))) : 0D));
        dc.setWriteIops((clusterStats.has("write_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(clusterStats.get("write_io_ppm").toString())) : 0D));
        // Latencies arrive in microseconds and are converted with microToMilli.
        dc.setDiskIoLatency((clusterStats.has("avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(clusterStats.get("avg_io_latency_usecs").toString())) : 0D));
        dc.setNumIops((clusterStats.has("num_iops") ? Integer.parseInt(clusterStats.get("num_iops").toString()) : 0));
        dc.setNumReadIops((clusterStats.has("num_read_iops") ? Integer.parseInt(clusterStats.get("num_read_iops").toString()) : 0));
        dc.setNumWriteIops((clusterStats.has("num_write_iops") ? Integer.parseInt(clusterStats.get("num_write_iops").toString()) : 0));
        // Bandwidth figures pass through convertBytes with selector 1, cache memory sizes with 2,
        // and SSD, saved and storage sizes with 3; the storage percentages below rely on total,
        // used and free all using selector 3.
        dc.setDiskIoBandwidth((clusterStats.has("io_bandwidth_kBps") ? NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("io_bandwidth_kBps").toString())) : 0D));
        dc.setDiskReadIoBandwidth((clusterStats.has("read_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("read_io_bandwidth_kBps").toString())) : 0D));
        dc.setDiskWriteIoBandwidth((clusterStats.has("write_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("write_io_bandwidth_kBps").toString())) : 0D));
        dc.setControllerIoLatency((clusterStats.has("controller_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(clusterStats.get("controller_avg_io_latency_usecs").toString())) : 0D));
        dc.setControllerReadIoLatency((clusterStats.has("controller_avg_read_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(clusterStats.get("controller_avg_read_io_latency_usecs").toString())) : 0D));
        dc.setControllerWriteIoLatency((clusterStats.has("controller_avg_write_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(clusterStats.get("controller_avg_write_io_latency_usecs").toString())) : 0D));
        dc.setNumControllerIops((clusterStats.has("controller_num_iops") ? Integer.parseInt(clusterStats.get("controller_num_iops").toString()) : 0));
        dc.setNumControllerReadIops((clusterStats.has("controller_num_read_iops") ? Integer.parseInt(clusterStats.get("controller_num_read_iops").toString()) : 0));
        dc.setNumControllerWriteIops((clusterStats.has("controller_num_write_iops") ? Integer.parseInt(clusterStats.get("controller_num_write_iops").toString()) : 0));
        dc.setControllerIoBandwidth((clusterStats.has("controller_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("controller_io_bandwidth_kBps").toString())) : 0D));
        dc.setControllerReadIoBandwidth((clusterStats.has("controller_read_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("controller_read_io_bandwidth_kBps").toString())) : 0D));
        dc.setControllerWriteIoBandwidth((clusterStats.has("controller_write_io_bandwidth_kBps") ?NutanixUtil.convertBytes(1,Long.parseLong(clusterStats.get("controller_write_io_bandwidth_kBps").toString())) : 0D));
        // Hit and lookup counts are kept as raw long values.
        dc.setCacheHits((clusterStats.has("content_cache_num_hits") ? Long.parseLong(clusterStats.get("content_cache_num_hits").toString()) : 0));
        dc.setCacheLookups((clusterStats.has("content_cache_num_lookups") ? Long.parseLong(clusterStats.get("content_cache_num_lookups").toString()) : 0));
        dc.setCacheLogicalMemoryUsage((clusterStats.has("content_cache_logical_memory_usage_bytes") ? NutanixUtil.convertBytes(2,Long.parseLong(clusterStats.get("content_cache_logical_memory_usage_bytes").toString())) : 0D));
        dc.setCachePhysicalMemoryUsage((clusterStats.has("content_cache_physical_memory_usage_bytes") ? NutanixUtil.convertBytes(2,Long.parseLong(clusterStats.get("content_cache_physical_memory_usage_bytes").toString())) : 0D));
        dc.setCacheLogicalSsdUsage((clusterStats.has("content_cache_logical_ssd_usage_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterStats.get("content_cache_logical_ssd_usage_bytes").toString())) : 0D));
        dc.setCachePhysicalSsdUsage((clusterStats.has("content_cache_physical_ssd_usage_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterStats.get("content_cache_physical_ssd_usage_bytes").toString())) : 0D));
        dc.setCacheMemorySaved((clusterStats.has("content_cache_saved_memory_usage_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterStats.get("content_cache_saved_memory_usage_bytes").toString())) : 0D));
        dc.setCacheSsdSaved((clusterStats.has("content_cache_saved_ssd_usage_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterStats.get("content_cache_saved_ssd_usage_bytes").toString())) : 0D));

        // The usage_stats keys contain dots and are read as plain top-level keys, not as nested
        // paths.
        JSONObject clusterUsageStats = json.getJSONObject("usage_stats");

        dc.setTotalPhysicalStorage((clusterUsageStats.has("storage.capacity_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterUsageStats.get("storage.capacity_bytes").toString())) : 0D));
        dc.setUsedPhysicalStorage((clusterUsageStats.has("storage.usage_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterUsageStats.get("storage.usage_bytes").toString())) : 0D));
        dc.setFreePhysicalStorage((clusterUsageStats.has("storage.free_bytes") ? NutanixUtil.convertBytes(3,Long.parseLong(clusterUsageStats.get("storage.free_bytes").toString())) : 0D));
        // A zero total, including when storage.capacity_bytes is absent, sets both percentages to
        // 0 instead of dividing by zero.
        if (dc.getTotalPhysicalStorage() == 0)
        {
            dc.setUsedPhysicalStoragePercentage(0D);
            dc.setFreePhysicalStoragePercentage(0D);
        }
        else
        {
            // Used and free are each divided by the total in the same converted unit and scaled by
            // 100.
            dc.setUsedPhysicalStoragePercentage((dc.getUsedPhysicalStorage() / dc.getTotalPhysicalStorage()) * 100);
            dc.setFreePhysicalStoragePercentage((dc.getFreePhysicalStorage() / dc.getTotalPhysicalStorage()) * 100);
        }
    }
    
    /**
     * Each value is read from data, metric name, value through getPerformanceValueFromJSON, which
     * is called once to test for null and again to read; an absent metric gives 0. The cache, disk
     * IO and plain IOPS fields are not set on this path and keep the bean's defaults.
     */
    private void fetchClusterMetricsFromV4(JSONObject json, NutanixClusterDCBean dc) throws Exception {
        dc.setCpuUsage((NutanixUtil.getPerformanceValueFromJSON(json, "data", "hypervisorCpuUsagePpm", "value") != null  ? NutanixUtil.ppmToPercentage(Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "hypervisorCpuUsagePpm", "value" ).toString())) : 0D));
        dc.setMemoryUsage((NutanixUtil.getPerformanceValueFromJSON(json, "data", "aggregateHypervisorMemoryUsagePpm", "value") != null ? NutanixUtil.ppmToPercentage(Integer.parseInt((NutanixUtil.getPerformanceValueFromJSON(json, "data", "aggregateHypervisorMemoryUsagePpm", "value").toString()))) : 0D));
        dc.setControllerIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data","controllerAvgIoLatencyUsecs","value") != null ? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgIoLatencyUsecs", "value").toString())) : 0D));
        dc.setControllerReadIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data","controllerAvgReadIoLatencyUsecs","value") != null ? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgReadIoLatencyUsecs", "value").toString())) : 0D));
        dc.setControllerWriteIoLatency((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgWriteIoLatencyUsecs", "value") != null ? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerAvgWriteIoLatencyUsecs", "value").toString())) : 0D));

        dc.setNumControllerIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumIops", "value") != null ? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumIops", "value").toString()) : 0));
        dc.setNumControllerReadIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumReadIops", "value") != null ? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumReadIops", "value").toString()) : 0));
        dc.setNumControllerWriteIops((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumWriteIops", "value") != null ? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerNumWriteIops", "value").toString()) : 0));
            // Controller bandwidth, like the v2 figures, passes through convertBytes with selector
            // 1.
            dc.setControllerReadIoBandwidth((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerReadIoBandwidthKbps", "value") != null ? NutanixUtil.convertBytes(1,Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerReadIoBandwidthKbps", "value").toString())) : 0D));

        dc.setControllerWriteIoBandwidth((NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerWriteIoBandwidthKbps", "value") != null ? NutanixUtil.convertBytes(1,Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "controllerWriteIoBandwidthKbps", "value").toString())) : 0D));
        // No total controller bandwidth is read on this path; the total is the sum of read and
        // write, so 120 read plus 80 write gives 200.
        dc.setControllerIoBandwidth(dc.getControllerReadIoBandwidth() + dc.getControllerWriteIoBandwidth());

        // Total, used and free use the same selector, so the percentage step below compares like
        // units.
        dc.setTotalPhysicalStorage((NutanixUtil.getPerformanceValueFromJSON(json, "data", "storageCapacityBytes", "value") != null ? NutanixUtil.convertBytes(3,Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "storageCapacityBytes", "value").toString())) : 0D));
        dc.setUsedPhysicalStorage((NutanixUtil.getPerformanceValueFromJSON(json, "data", "storageUsageBytes","value") != null ? NutanixUtil.convertBytes(3,Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "storageUsageBytes", "value").toString())) : 0D));
        dc.setFreePhysicalStorage((NutanixUtil.getPerformanceValueFromJSON(json, "data", "freePhysicalStorageBytes","value") != null ? NutanixUtil.convertBytes(3,Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(json, "data", "freePhysicalStorageBytes", "value").toString())) : 0D));
        // Same zero guard as the v2 path, so a missing capacity metric yields 0 percentages.
        if (dc.getTotalPhysicalStorage() == 0)
        {
            dc.setUsedPhysicalStoragePercentage(0D);
            dc.setFreePhysicalStoragePercentage(0D);
        }
        else
        {
            dc.setUsedPhysicalStoragePercentage((dc.getUsedPhysicalStorage() / dc.getTotalPhysicalStorage()) * 100);
            dc.setFreePhysicalStoragePercentage((dc.getFreePhysicalStorage() / dc.getTotalPhysicalStorage()) * 100);
        }
    }
    
    /**
     * Returns the extId of the first cluster whose external IPv4 address equals clusterHostname,
     * or null when the request fails, the list has no data, nothing matches or any exception
     * occurs. Matching is plain string equality, so a DNS name does not match an IP address.
     */
    private String getUuidFromHostname(String hostName, String port, String userName, String password, String clusterHostname) {
		try {
			Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/clustermgmt/v4.0/config/clusters");
			if(response.getStatusCode() == 200) {
				JSONObject json = response.getBody();
				if(json.has("data")) {
					JSONArray data =json.getJSONArray("data");
					for(int i=0;i<data.length();i++) {
						JSONObject cluster = data.getJSONObject(i);
						// The cast throws ClassCastException when the value is not a String; the
						// catch below turns that into a null result.
						String ipAddr = (String) NutanixUtil.valueFromNestedKey(cluster, "network", "externalAddress", "ipv4", "value");
						// Clusters without an external address are skipped
						if(ipAddr != null && ipAddr.equals(clusterHostname)) {
							// A matching cluster without extId does not stop the loop; the search
							// goes on to later entries.
							if(cluster.has("extId")) {
								return (String)cluster.get("extId");
							}
							}
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		// Reached on every path that finds no UUID, including a caught exception.
		EUMLog.log("DEBUG", "Uuid Could not be fetched from hostname for cluster"+clusterHostname);
		return null;
	}
    
}
