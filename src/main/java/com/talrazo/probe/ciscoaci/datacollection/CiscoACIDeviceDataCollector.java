/*
 * Polls one fabric controller per run: it logs in, measures reachability, fetches several API
 * sections in one bulk call, reduces them into a single JSON payload and writes it to a message
 * file that is then zipped for upload. If login or collection fails, an error record goes to the
 * same file instead. Control flows run → processPing → collectData → processAllAPI, which fills
 * the raw section fields, then processACIDetails, which reads them. Tenant processing must come
 * before EPG member processing, because processTenantsChildren fills allTenantsEPGs and
 * processEPGMembersDetails then reads it. File writes and zipping are serialized on the class lock
 * because collector threads share one file path.
 */
package com.talrazo.probe.ciscoaci.datacollection;

import com.talrazo.probe.ciscoaci.util.CiscoACIAPIClient;
import com.talrazo.probe.ciscoaci.util.CiscoACIConstantsPoller;
import com.talrazo.probe.ciscoaci.util.CiscoACILogger;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiscoACIDeviceDataCollector implements Runnable
{
	/**
	 * Built in the constructor from the credentials and hostname, and reused for login, ping, the
	 * bulk fetch and the per-tenant child queries.
	 */
	CiscoACIAPIClient apiClient = null;
	
	String hostname = "";
	/**
	 * DNs of every fvAEPg found while querying tenant children; it is appended in
	 * processTenantsChildren and later fixes which EPGs, and in what order,
	 * processEPGMembersDetails reports.
	 */
	ArrayList<String> allTenantsEPGs = new ArrayList<String>();	
	
	String port;
	String monitoringProtocol;
	String username;
	String password;
	String protocol;
	/**
	 * The constructor replaces this default empty map with the caller's map.
	 */
	Map<String, String> credentials = new HashMap<String, String>();
	long uniqueDcId;
	
	/**
	 * Both stay null until processPing runs; after it they are always non-null trimmed strings.
	 */
	String packetLoss = null;
	String responseTime = null;
	
	/**
	 * Stays "-" when the bulk response has no usable listOfPods or its totalCount cannot be read.
	 */
	String noOfPods = "-";
	
	/**
	 * Raw API sections copied in by processAllAPI; a field left null means the section was absent
	 * or JSON null, and processACIDetails logs that and skips the section.
	 */
	JSONObject aciHS;
	JSONObject fabricHS;
	JSONObject tenants;
	JSONObject epgMembers;
	JSONObject bgpPeers;  
	JSONObject ipAddressResponse;

	public CiscoACIDeviceDataCollector(String hostname, HashMap<String, String> credentials, long uniqueDcId) 
	{
		this.uniqueDcId = uniqueDcId;
		this.hostname = hostname;
		this.credentials = credentials;
		
		// A key missing from the map yields null here.
		this.port = credentials.get("PORT");
		this.username = credentials.get("USERNAME");
		this.password = credentials.get("PASSWORD");
		this.protocol = credentials.get("PROTOCOL");
		// "1" makes processPing send a separate ping, and "2" makes it reuse the login response
		// timing; any other value leaves both metrics at "0".
		this.monitoringProtocol = credentials.get("MONITORING_PROTOCOL");
		
		this.apiClient = new CiscoACIAPIClient(credentials, hostname);
	}

	/**
	 * The login result picks one of three paths: a "success" key starts full collection, an
	 * "errMsg" key is forwarded into an error record, and anything else, including null, becomes a
	 * CONN_ERR record.
	 */
	public void run()
	{
		
		JSONObject result = apiClient.login(credentials);

		// Runs before the branch, so the metrics are computed and logged even when login failed;
		// in mode "2" the login result is the only source of timing.
		processPing(result);

		CiscoACILogger.DCLog("After ping process for "+hostname+"  PacketLoss - "+packetLoss+" ResponseTime - "+responseTime);
		
		if(result != null && result.has("success"))
		{
			collectData(credentials);
		} 
		else if(result != null && result.has("errMsg"))
		{
			createErrorFile(result);
		} 
		else 
		{
			CiscoACILogger.DCLog("Login returns null or unknown response for "+hostname+" - "+(result != null ? result.toString() : "null"));
			JSONObject err = new JSONObject();
			err.put("errMsg", "CONN_ERR");
			createErrorFile(err);
		}
	}
	
	
	
    /**
     * Sets packetLoss and responseTime. In mode "1", missing ping keys leave null, which the
     * normalization below turns into "0". In mode "2", the presence of responseTime in the login
     * result counts as reachable. For example, a result holding "responseTime":"42.7" gives
     * responseTime "42.7" and packetLoss "0", while a null result gives "0" and "100".
     */
    private void processPing(JSONObject result) 
    {
        if ("1".equals(monitoringProtocol))
        {
            JSONObject pingResult = apiClient.pingIP();

            if (pingResult != null)  // Check if pingResult is not null explicitly
            {
                CiscoACILogger.DCLog("CiscoACI Ping result for " + hostname + " - " + pingResult.toString());
                packetLoss = pingResult.optString("packetLoss", null);  // Use null if key is missing
                responseTime = pingResult.optString("responseTime", null);
            }
            else
            {
                CiscoACILogger.DCLog("CiscoACI Ping result for " + hostname + " is null");
            }
        }
        else if ("2".equals(monitoringProtocol))
        {
            if (result != null && result.has("responseTime"))
            {
                responseTime = result.getString("responseTime");
                packetLoss = "0";
            }
            else
            {
                responseTime = "0";
                packetLoss = "100";
            }
        }

        // Ensure packetLoss and responseTime are never null
        if (packetLoss == null || packetLoss.equals("") || packetLoss.isEmpty())
        {
            packetLoss = "0";
        }

        if (responseTime == null || responseTime.equals("") || responseTime.isEmpty())
        {
            responseTime = "0";
        }

        // A whitespace-only value passes the empty check above and becomes "" here.
        packetLoss = packetLoss.trim();
        responseTime = responseTime.trim();
    }


	     

	
	
	/**
	 * Wraps the message as {"errData":{"ip":hostname,"errMsg":...}}. If msg lacks errMsg, get
	 * throws, the catch only logs, and no file is written.
	 */
	private void createErrorFile(JSONObject msg) 
	{
		try 
		{
			JSONObject config = new JSONObject();
			config.put("ip", hostname);
			config.put("errMsg", msg.get("errMsg"));

			JSONObject sendObj = new JSONObject();
			sendObj.put("errData", config);

			CiscoACILogger.DCLog("CiscoACI DC Error Data for "+hostname+" - " + sendObj.toString());
			// Devices run in parallel threads and share one message file, so each writes and zips
			// it in turn.
			synchronized (CiscoACIDeviceDataCollector.class) {
			// Zipping happens only when this write reports success, and it stays inside the same
			// lock, so the zip always holds the content this thread just wrote.
			boolean writeFlag = NetUtils.writeDataToFile("CiscoACI Error Message Sender", CiscoACIConstantsPoller.CISCOACI_MSG_FILEPATH, sendObj.toString().getBytes("UTF-8"));
			
			createZipFileForACI(writeFlag);
			}
			
		} catch(Exception e) {
			CiscoACILogger.DCLog("Exception in writing data into file for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Packages the shared message file together with the hostname, the server-offset time, the
	 * data-collection id and a fixed tag. Callers hold the class lock, so no other thread can
	 * overwrite the file between write and zip.
	 */
	private void createZipFileForACI(boolean writeFlag) {
		if(writeFlag)
		{
			FileUploaderConfig.CISCOACI.makeZipFile(CiscoACIConstantsPoller.CISCOACI_MSG_FILEPATH, hostname, NetworkObjectHolder.getServerOffsetCTime(), uniqueDcId,
					"CISCOACI_DC", "[CiscoACIDeviceDataCollector]");
		}
		else
		{
			CiscoACILogger.DCLog("Error in writing data into file for "+hostname);
		}
		
	}

	/**
	 * Runs only after a successful login. It fills the raw fields, reduces them, rejects a result
	 * with no usable section, and writes the payload. Any exception turns into a DC_ERR error
	 * record.
	 */
	private void collectData(Map<String, String> credentials) 
	{
		try 
		{
			processAllAPI();

			JSONObject aciDetails = (JSONObject) processACIDetails();
			
			if(aciDetails == null) {
				CiscoACILogger.DCLog("processACIDetails returned null for "+hostname);
				JSONObject err = new JSONObject();
				err.put("errMsg", "DC_ERR");
				createErrorFile(err);
				return;
			}
			
			// healthScores is always added by processACIDetails, so only a non-empty object counts
			// here; the other four sections count as soon as their key exists, even when they hold
			// an empty array.
			boolean hasHealthScores = aciDetails.has("healthScores") && aciDetails.optJSONObject("healthScores") != null && aciDetails.optJSONObject("healthScores").length() > 0;
			boolean hasFabricDetails = aciDetails.has("fabricDetails");
			boolean hasTenantsDetails = aciDetails.has("tenantsDetails");
			boolean hasBgpPeersData = aciDetails.has("bgpPeersData");
			boolean hasEpgMembersDetails = aciDetails.has("epgMembersDetails");

			// An error record is written only when none of the five sections is usable.
			if(!hasHealthScores && !hasFabricDetails && !hasTenantsDetails && !hasBgpPeersData && !hasEpgMembersDetails)
			{
				CiscoACILogger.DCLog("All API data sections are empty for "+hostname+", creating error file");
				JSONObject err = new JSONObject();
				err.put("errMsg", "DC_ERR");
				createErrorFile(err);
				return;
			}
			
			JSONObject config = new JSONObject();
			
			config.put("ip", hostname);
			config.put("noOfPods", noOfPods);
			config.put("packetLoss", packetLoss);
			// packetLoss goes out as the trimmed string, while responseTime first passes through
			// NetUtils.getIntegerPart.
			config.put("responseTime", NetUtils.getIntegerPart(responseTime));
			
			// opt returns null for an absent key, and org.json's put with a null value stores
			// nothing, so missing sections and a null ipAddressResponse simply leave their keys
			// out of the payload.
			config.put("healthScores", aciDetails.opt("healthScores"));
			config.put("fabricDetails", aciDetails.opt("fabricDetails"));
			config.put("tenantsDetails",aciDetails.opt("tenantsDetails"));
			config.put("bgpPeersData", aciDetails.opt("bgpPeersData"));
			config.put("epgMembersDetails",aciDetails.opt("epgMembersDetails"));
			config.put("ipAddressResponse",ipAddressResponse);
			
			JSONObject sendObj = new JSONObject();
			sendObj.put("collectedData", config);
			
			// The same class lock as createErrorFile, so success and error writes from different
			// device threads cannot interleave on the shared file.
			synchronized (CiscoACIDeviceDataCollector.class) {
			boolean writeFlag = NetUtils.writeDataToFile("CiscoACI Message Sender", CiscoACIConstantsPoller.CISCOACI_MSG_FILEPATH, sendObj.toString().getBytes("UTF-8"));
			CiscoACILogger.DCLog("CiscoACI DC Data for "+hostname+" - " + sendObj.toString());
			createZipFileForACI(writeFlag);
			}
			
		} catch(Exception e) {
			// Also catches failures from the write itself, which are then followed by an attempt
			// to write a DC_ERR record.
			JSONObject err = new JSONObject();
			err.put("errMsg", "DC_ERR");
			createErrorFile(err);
			CiscoACILogger.DCLog("Exception in Data Collection for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes one bulk call and copies each section into its field only when the key is present and
	 * not JSON null; otherwise the field keeps its current value. A non-object value makes
	 * getJSONObject throw, which reaches collectData's catch as DC_ERR.
	 */
	private void processAllAPI() 
	{
		JSONObject apiDatas = apiClient.getAllAPIDatas();
		
		if(apiDatas == null) {
			CiscoACILogger.DCLog("getAllAPIDatas returned null for "+hostname);
			return;
		}
		
		// The pod count is the totalCount of the listOfPods section.
		noOfPods = apiDatas.has("listOfPods") && !apiDatas.isNull("listOfPods") ? getNoOfPods(apiDatas.getJSONObject("listOfPods")) : "-";
		
		if (apiDatas.has("aciHS") && !apiDatas.isNull("aciHS"))
	        {
	            aciHS = apiDatas.getJSONObject("aciHS");
	        }
	        if (apiDatas.has("fabricHS") && !apiDatas.isNull("fabricHS"))
	        {
	            fabricHS = apiDatas.getJSONObject("fabricHS");
	        }
	        if (apiDatas.has("tenants") && !apiDatas.isNull("tenants"))
	        {
	            tenants = apiDatas.getJSONObject("tenants");
	        }
	        if (apiDatas.has("epgMembers") && !apiDatas.isNull("epgMembers"))
	        {
	            epgMembers = apiDatas.getJSONObject("epgMembers");
	        }
	        if (apiDatas.has("bgpPeers") && !apiDatas.isNull("bgpPeers"))
	        {
	            bgpPeers = apiDatas.getJSONObject("bgpPeers");
	        }
	        if (apiDatas.has("ipAddress") && !apiDatas.isNull("ipAddress"))
	        {
	            ipAddressResponse = apiDatas.getJSONObject("ipAddress");
	        }
		
	}
	
	/**
	 * Makes one summary object per topSystem record; records without topSystem or attributes are
	 * skipped and logged. Attributes that are absent are left out, because opt yields null. Any
	 * exception discards the records built so far and returns an empty array.
	 */
	private JSONArray processFabricDetails(JSONArray fabricimdata) 
	{
		try {
			JSONArray result = new JSONArray();
			
			for(int i=0;i<fabricimdata.length();i++)
			{
				JSONObject imdataObject = fabricimdata.getJSONObject(i);
				JSONObject topSystem = imdataObject.optJSONObject("topSystem");
				if(topSystem == null) {
					CiscoACILogger.DCLog("Missing topSystem in fabric imdata at index "+i+" for "+hostname);
					continue;
				}
				JSONObject attributes = topSystem.optJSONObject("attributes");
				if(attributes == null) {
					CiscoACILogger.DCLog("Missing attributes in topSystem at index "+i+" for "+hostname);
					continue;
				}
					
				JSONObject fd = new JSONObject();
				fd.put("name", attributes.opt("name"));
				fd.put("ipaddress", attributes.opt("address"));
				fd.put("serial", attributes.opt("serial"));
				fd.put("podId", attributes.opt("podId"));
				fd.put("id", attributes.opt("id"));
				fd.put("role", attributes.opt("role"));
				
				// Only the first child is examined. With no children or no healthInst, healthScore
				// is left out entirely; if healthInst has no attributes, it becomes "0".
				JSONArray children = topSystem.optJSONArray("children");
				if(children != null && children.length() > 0) {
				JSONObject childrenObject = children.getJSONObject(0);
							
				JSONObject healthInst = childrenObject.optJSONObject("healthInst");
				if(healthInst != null) {
					JSONObject childAttributes = healthInst.optJSONObject("attributes");
					fd.put("healthScore", childAttributes != null ? childAttributes.optString("cur", "0") : "0");
				}
				}
				result.put(fd);
			}
			
			return result;
			
		} catch(Exception e) {
			CiscoACILogger.DCLog("Exception in getting Fabric details for "+hostname + " - " + e.toString());
			e.printStackTrace();
			return new JSONArray();
		}
	}
	
	/**
	 * Builds the summary from the raw fields. Each section has its own try block, so a failure in
	 * one section still keeps the others. The healthScores object collects userCount, aciHS,
	 * fabricHS and tenantsHS as they become available. The method always returns a JSONObject,
	 * even when every field is null.
	 */
	private Object processACIDetails() 
	{
		JSONObject returnResult = new JSONObject();
		JSONObject finalResults = new JSONObject();
		
		try
		{
		   if (aciHS != null)
                    {
                // userCount is the section's totalCount, or "-" when that key is absent.
                finalResults.put("userCount", aciHS.has("totalCount") ? aciHS.get("totalCount") : "-");
                        if (aciHS.has("imdata")) 
                        {
                    // A non-array imdata throws ClassCastException here, which the block below
                    // catches, keeping only userCount.
                    JSONArray ACIimdata = (JSONArray) aciHS.get("imdata");

                    CiscoACILogger.DCLog("ACI HealthScore details response for " + hostname + " - " + ACIimdata.toString());
                    
                    if(ACIimdata.length() > 0) {
                    // Only the first record is read; aciHS takes its healthAvg, defaulting to "0",
                    // and nothing is stored when that record lacks the history object or its
                    // attributes.
                    JSONObject ACIimdataObject = ACIimdata.getJSONObject(0);
                            if (ACIimdataObject.has("fabricOverallHealthHist5min")) 
                            {
                                JSONObject fabricOverallHealthHist5min = ACIimdataObject.getJSONObject("fabricOverallHealthHist5min");
                                JSONObject attributes = fabricOverallHealthHist5min.optJSONObject("attributes");
                                if(attributes != null) {
                                    finalResults.put("aciHS", attributes.optString("healthAvg", "0"));
                                }
                                
                            }
                    }
                        } else {
                            CiscoACILogger.DCLog("ACI HealthScore details for " + hostname + " is Empty - " + aciHS);
                        }
        }
        else 
        {
                    CiscoACILogger.DCLog("ACI HealthScore data is null for "+hostname);
                }
		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in processing ACI HealthScore for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		try
		{
		   if(fabricHS!=null)
		   {
			   if(fabricHS.has("imdata"))
			   {
				JSONArray fabricimdata = (JSONArray) fabricHS.get("imdata");

			        // Averages the topSystem healthInst values. For example, "90","85","100" sum
			        // to 275, and integer division by 3 gives 91. The -1 sentinel (no values, or
			        // one not an integer) is stored as the string "0" rather than a number.
			        ArrayList<String> fabricHSList = processChildHealthScore(fabricimdata, "fabric");

			        int finalFabricHS = findAverage(fabricHSList);

					finalResults.put("fabricHS", finalFabricHS >= 0 ? finalFabricHS : "0");

			        // The same imdata feeds the per-node details, so fabricDetails exists only
			        // when fabricHS has imdata.
			        JSONArray fabricDetails = processFabricDetails(fabricimdata);
			        returnResult.put("fabricDetails", fabricDetails != null ? fabricDetails : new JSONArray());

			   } else {
					CiscoACILogger.DCLog("ACI Fabric HealthScore details for " + hostname + " is Empty - " + fabricHS);
				}
			}
        else
        {
				CiscoACILogger.DCLog("Fabric HealthScore data is null for "+hostname);
			}
		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in processing Fabric details for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		
		try
		{
		   if(tenants!=null)
		   {
			   if(tenants.has("imdata"))
			   {
			JSONArray tenantsimdata = (JSONArray) tenants.get("imdata");

				    // Order matters: processTenantsDetails calls processTenantsChildren, which
				    // fills allTenantsEPGs, and processEPGMembersDetails reads that list further
				    // down.
				    ArrayList<String> tenantsHSList = processChildHealthScore(tenantsimdata, "tenants");

			    JSONArray allTenants = processTenants(tenantsimdata);

			    JSONArray tenantsDetails = processTenantsDetails(allTenants);
				    returnResult.put("tenantsDetails", tenantsDetails);

				    int finalTenantsHS = findAverage(tenantsHSList);

					finalResults.put("tenantsHS", finalTenantsHS >= 0 ? finalTenantsHS : "0");
				   } else {
					
					CiscoACILogger.DCLog("ACI tenants details for " + hostname + " is Empty - " + tenants);
			   }
		   }  	 else {
					CiscoACILogger.DCLog("Tenants data is null for "+hostname);
		   }
		}
		catch (Exception e)
		{
			CiscoACILogger.DCLog("Exception in processing Tenants details for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		// Added unconditionally, possibly as an empty object, which is why collectData checks its
		// length.
		returnResult.put("healthScores", finalResults);
		
		try
		{
		   if(bgpPeers!=null)
		   {
			   if(bgpPeers.has("imdata"))
			   {
			JSONArray bgpPeersimdata = (JSONArray) bgpPeers.get("imdata");
				    // bgpPeersData is set only when the section has imdata; a failure inside the
				    // conversion returns partial results rather than throwing.
				    returnResult.put("bgpPeersData", processBGPPeersData(bgpPeersimdata));
				   } else {
					
					CiscoACILogger.DCLog("ACI bgpPeers details for " + hostname + " is Empty - " + bgpPeers);
			   }
		   }else {
					CiscoACILogger.DCLog("BGP Peers data is null for "+hostname);
					
		   }
		}
		catch (Exception e)
		{
			CiscoACILogger.DCLog("Exception in processing BGP Peers for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		try
		{
		    // Runs after the tenant block on purpose; with no tenants processed, allTenantsEPGs is
		    // empty and this yields an empty array.
		    JSONArray epgMembersDetails = processEPGMembersDetails();
			returnResult.put("epgMembersDetails", epgMembersDetails);
		}
		catch (Exception e)
		{
			CiscoACILogger.DCLog("Exception in processing EPG Members for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		try
		{
		    // The IP address section is only logged here; collectData forwards the raw object
		    // unchanged.
		    if(ipAddressResponse!=null)
		    {
			CiscoACILogger.DCLog("IP Address API response for "+hostname+" - "+ipAddressResponse.toString());
		    }
		    else
		    {
			CiscoACILogger.DCLog("IP Address API response is null for "+hostname);
		    }
		}
		catch (Exception e)
		{
			CiscoACILogger.DCLog("Exception in processing IP Address response for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		return returnResult;
	}
	
	/**
	 * Flattens each bgpPeerEntry into a parent of fixed attributes and a list of its child
	 * objects. optString gives "" for missing attributes. Every key of every child becomes one
	 * {type, attributes} entry: a child such as {"bgpPeerEntryStats":{"attributes":{...}}} becomes
	 * {"type":"bgpPeerEntryStats","attributes":{...}}. Because result is declared outside the try
	 * block, an exception returns the peers built so far.
	 */
	private JSONArray processBGPPeersData(JSONArray bgpPeersimdata) {
		JSONArray result = new JSONArray();
		try {
			for(int i=0;i<bgpPeersimdata.length();i++)
			{
				JSONObject peerEntry = bgpPeersimdata.getJSONObject(i);
				JSONObject peerObj = peerEntry.optJSONObject("bgpPeerEntry");
				if(peerObj == null) {
					CiscoACILogger.DCLog("Missing bgpPeerEntry in BGP Peers imdata at index "+i+" for "+hostname);
					continue;
				}
				JSONObject attr = peerObj.optJSONObject("attributes");
				if(attr == null) {
					CiscoACILogger.DCLog("Missing attributes in bgpPeerEntry at index "+i+" for "+hostname);
					continue;
				}
				
				JSONObject parent = new JSONObject();
				parent.put("addr", attr.optString("addr"));
				parent.put("dn", attr.optString("dn"));
				parent.put("localIp", attr.optString("localIp"));
				parent.put("localPort", attr.optString("localPort"));
				parent.put("operSt", attr.optString("operSt"));
				parent.put("type", attr.optString("type"));
				parent.put("rtrId", attr.optString("rtrId"));
				parent.put("connEst", attr.optString("connEst"));
				parent.put("lastFlapTs", attr.optString("lastFlapTs"));
				parent.put("prevOperSt", attr.optString("prevOperSt"));
				parent.put("stReason", attr.optString("stReason"));
				parent.put("connAttempts", attr.optString("connAttempts"));
				parent.put("connDrop", attr.optString("connDrop"));
				parent.put("connIf", attr.optString("connIf"));
				
				JSONArray childrenArr = new JSONArray();
				JSONArray children = peerObj.optJSONArray("children");
				if(children != null && children.length() > 0)
				{
					for(int j=0;j<children.length();j++)
					{
						JSONObject child = children.getJSONObject(j);
						Iterator ik = child.keys();
						while(ik.hasNext())
						{
							String childType = (String)ik.next();
							JSONObject childObj = child.optJSONObject(childType);
							if(childObj == null) continue;
							JSONObject childAttr = childObj.optJSONObject("attributes");
							if(childAttr == null) continue;
							
							JSONObject childData = new JSONObject();
							childData.put("type", childType);
							childData.put("attributes", childAttr);
							childrenArr.put(childData);
						}
					}
				}
				
				JSONObject peerResult = new JSONObject();
				peerResult.put("parent", parent);
				peerResult.put("children", childrenArr);
				
				result.put(peerResult);
			}
		} catch(Exception e) {
			CiscoACILogger.DCLog("Exception in processBGPPeersData: " + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Groups endpoint addresses under their EPG. epgMembersDetails maps a (dn, name, node) key to
	 * a map holding ipV4 and/or ipV6. epgMembersOfDN lists, per EPG DN, one single-entry map per
	 * distinct key, sharing the same value map. Output follows allTenantsEPGs, so members of EPGs
	 * not found through tenants are dropped.
	 */
	private JSONArray processEPGMembersDetails() 
	{
		JSONArray returnResults = new JSONArray();
		
		try
		{
		    if(epgMembers==null)
		    {
			CiscoACILogger.DCLog("EPG Members data is null for "+hostname);
			return returnResults;
		    }
		    
			HashMap<HashMap<String,String>,HashMap<String,String>> epgMembersDetails = new HashMap<HashMap<String,String>,HashMap<String,String>>();
			HashMap<String,ArrayList<HashMap<HashMap<String,String>,HashMap<String,String>>>> epgMembersOfDN = new HashMap<String,ArrayList<HashMap<HashMap<String,String>,HashMap<String,String>>>>();
			
			if(epgMembers.has("imdata"))
			{
			   JSONArray imdata = (JSONArray) epgMembers.get("imdata");
				for(int i=0;i<imdata.length();i++)
				{
					JSONObject imdataObject = imdata.getJSONObject(i);
					JSONObject fvIp = imdataObject.optJSONObject("fvIp");
					if(fvIp == null) {
						CiscoACILogger.DCLog("Missing fvIp in EPG Members imdata at index "+i+" for "+hostname);
						continue;
					}
					JSONObject attributes = fvIp.optJSONObject("attributes");
					if(attributes == null) {
						CiscoACILogger.DCLog("Missing attributes in fvIp at index "+i+" for "+hostname);
						continue;
					}
					
					String dName = attributes.optString("dn", null);
					String ip = attributes.optString("addr", null);
					
					if(dName == null || ip == null) {
						CiscoACILogger.DCLog("Missing dn or addr in EPG Members attributes at index "+i+" for "+hostname);
						continue;
					}
					
					// For a dn such as "uni/tn-T/ap-A/epg-E/cep-M/ip-[X]", epgDN is
					// "uni/tn-T/ap-A/epg-E", and name starts 5 characters after "/cep" (skipping
					// "/cep-") and ends before "/ip", giving "M". Without "/cep", both are the
					// whole dn; with "/cep" but no "/ip", name is the whole dn.
					int epgDNIndex = dName.lastIndexOf("/cep");
					int nameEndIndex = dName.lastIndexOf("/ip");
					String epgDN = epgDNIndex != -1 ? dName.substring(0, epgDNIndex) : dName;
					String name = (epgDNIndex != -1 && nameEndIndex != -1) ? dName.substring(epgDNIndex + 5, nameEndIndex) : dName;
					
					String rn = "";
					
					JSONArray children = fvIp.optJSONArray("children");
					// rn stays "" unless the first child is an fvReportingNode with attributes.
					if(children != null && children.length() > 0) {
						JSONObject childrenObject = children.getJSONObject(0);
						JSONObject fvReportingNode = childrenObject.optJSONObject("fvReportingNode");
					if(fvReportingNode != null) {
						JSONObject childAttributes = fvReportingNode.optJSONObject("attributes");
						if(childAttributes != null) {
							rn = childAttributes.optString("rn", "");
						}
						}
					}
					
					// HashMap equality is by content, so two fvIp records with the same dn, name
					// and node, one IPv4 and one IPv6, reach the same entry.
					HashMap<String,String> key = new HashMap<>();
					key.put("dn", epgDN);
					key.put("name", name);
					key.put("node", rn);
					
					// An IP literal is parsed without a lookup; an unparsable value throws, and
					// the catch ends the whole method while returnResults is still empty.
					InetAddress address = InetAddress.getByName(ip);
					
					if(epgMembersDetails.containsKey(key))
					{
						HashMap<String,String> value = epgMembersDetails.get(key);
						// A second address of the same family replaces the first. The value map is
						// the same object held in epgMembersOfDN, so the change shows up there
						// too.
						value.put(address instanceof Inet6Address ? "ipV6" : "ipV4", address.getHostAddress());
						epgMembersDetails.put(key, value);
					} else 
					{
						HashMap<String,String> value = new HashMap<>();
						value.put(address instanceof Inet6Address ? "ipV6":"ipV4", address.getHostAddress());
						epgMembersDetails.put(key, value);
						
						// The endpoint is listed under its EPG when first seen; a second address
						// lands in the same value map.
						HashMap<HashMap<String,String>,HashMap<String,String>> temp = new HashMap<HashMap<String,String>,HashMap<String,String>>();
						temp.put(key, value);
						
						if(epgMembersOfDN.containsKey(epgDN)) {
							epgMembersOfDN.get(epgDN).add(temp);
						} else {
							ArrayList<HashMap<HashMap<String,String>,HashMap<String,String>>> list = new ArrayList<>();
							list.add(temp);
							epgMembersOfDN.put(epgDN, list);
						}
					}
				}
				
				// One entry per recorded EPG DN, in discovery order, and repeated if the same DN
				// was recorded twice.
				for(String epg : allTenantsEPGs)
				{
					JSONObject result = new JSONObject();
					
					if(epgMembersOfDN.containsKey(epg))
					{
						ArrayList<HashMap<HashMap<String,String>,HashMap<String,String>>> list = epgMembersOfDN.get(epg);
						JSONArray array = new JSONArray();
						
						for(HashMap<HashMap<String,String>,HashMap<String,String>> item : list)
						{
							for(Map.Entry<HashMap<String,String>,HashMap<String,String>> m : item.entrySet())
							{
								HashMap<String,String> key = m.getKey();						
								HashMap<String,String> value = m.getValue();
								
								JSONObject obj = new JSONObject();
								obj.put("name", key.get("name"));
								obj.put("node", key.get("node"));
								obj.put("ipV4", value.get("ipV4"));
								obj.put("ipV6", value.get("ipV6"));
								
								array.put(obj);
							}
						}
						
						result.put("epgName", epg);
						result.put("epgMembers", array);
						returnResults.put(result);
					} else 
					{
						result.put("epgName", epg);
						// EPGs without members get an empty string rather than an empty array, so
						// consumers must accept both types.
						result.put("epgMembers", "");
						returnResults.put(result);
					}
				}
			}
		}
		catch(Exception e)
		{
			CiscoACILogger.DCLog("Exception in getting EPG Members details for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		
		return returnResults;
	}
	
	/**
	 * Enriches each tenant from processTenants in place: for every key in TENANT_CHILD_APIS, it
	 * makes one GET call with the tenant's dn and stores the parsed list under that key. That is
	 * one request per tenant per child type. An exception stops the loop and returns the tenants
	 * finished so far.
	 */
	private JSONArray processTenantsDetails(JSONArray tenantsDetails) 
	{
		JSONArray tenantsChildrenList = new JSONArray();
		try {
			for(int i=0;i<tenantsDetails.length();i++)
			{
				JSONObject tenantData = tenantsDetails.getJSONObject(i);
				String dn = tenantData.getString("dn");
		
				for(Map.Entry<String, String> api : CiscoACIConstantsPoller.TENANT_CHILD_APIS.entrySet())
				{
					// The map key serves both as the API request argument and as the wrapper name
					// that processTenantsChildren looks for in each record; the map values are not
					// read here.
					JSONArray data = processTenantsChildren(apiClient.processGETAPI(api.getKey(), true, dn, null), api.getKey());
					
					tenantData.put(api.getKey(), data);
				}
				
				tenantsChildrenList.put(tenantData);
			}
		} catch(Exception e) {
			CiscoACILogger.DCLog("Exception in getting Tenant datails for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return tenantsChildrenList;
	}

	/**
	 * Keeps name and dn for each record wrapped under childType that has both. fvAEPg DNs are also
	 * appended to allTenantsEPGs. A wrapped record without attributes throws, ending the loop but
	 * keeping the earlier records.
	 */
	private JSONArray processTenantsChildren(JSONObject tenantChildData, String childType) 
	{
		JSONArray finalResult = new JSONArray();
		try 
		{
		    if(tenantChildData == null || !tenantChildData.has("imdata"))
		    {
			CiscoACILogger.DCLog("Tenant child data is null or missing imdata for childType "+childType+" for "+hostname);
			return finalResult;
		    }
		    
		    JSONArray imdata = (JSONArray) tenantChildData.get("imdata");
			for(int i=0;i<imdata.length();i++)
			{
				JSONObject result = new JSONObject();
				JSONObject data = imdata.getJSONObject(i);
				
				if(data.has(childType))
				{
					JSONObject childData = data.getJSONObject(childType);
					JSONObject attributes = childData.getJSONObject("attributes");
					if(attributes.has("name") && attributes.has("dn")) {
						result.put("name", attributes.get("name"));
						result.put("dn", attributes.get("dn"));
						
						if(childType.equals("fvAEPg")) {
							allTenantsEPGs.add(attributes.get("dn").toString());
						}
						
						finalResult.put(result);
					}
				}
			}
		} catch (Exception e) {	
			CiscoACILogger.DCLog("Exception in processing Tenant Child - "+childType+" Details for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return finalResult;
	}
	
	/**
	 * Reduces each fvTenant record to dn, name and healthScore, where healthScore is the first
	 * child's healthInst cur value, or "0" when anything on that path is missing.
	 */
	private JSONArray processTenants(JSONArray imdata) 
	{
		JSONArray tenantsList = new JSONArray();
		try
		{
			for(int i=0;i<imdata.length();i++)
			{
				JSONObject imdataObject = imdata.getJSONObject(i);
				JSONObject fvTenant = imdataObject.optJSONObject("fvTenant");
				if(fvTenant == null) {
					CiscoACILogger.DCLog("Missing fvTenant in tenants imdata at index "+i+" for "+hostname);
					continue;
				}
				JSONObject attributes = fvTenant.optJSONObject("attributes");
				if(attributes == null) {
					CiscoACILogger.DCLog("Missing attributes in fvTenant at index "+i+" for "+hostname);
					continue;
				}
				
				String healthScore = "0";
				JSONArray children = fvTenant.optJSONArray("children");
				if(children != null && children.length() > 0) {
				JSONObject childrenObject = children.getJSONObject(0);							
				JSONObject healthInst = childrenObject.optJSONObject("healthInst");
				if(healthInst != null) {
					JSONObject childAttributes = healthInst.optJSONObject("attributes");
					if(childAttributes != null) {
						healthScore = childAttributes.optString("cur", "0");
					}
					}
				}
				
				JSONObject tenantDetails = new JSONObject();
				tenantDetails.put("dn", attributes.opt("dn"));
				tenantDetails.put("name", attributes.opt("name"));
				tenantDetails.put("healthScore", healthScore);
				
				tenantsList.put(tenantDetails);
			}
		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in getting Tenants for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return tenantsList;
	}
	
	/**
	 * "fabric" selects the topSystem wrapper and "tenants" selects fvTenant; any other value skips
	 * every record. The method collects the raw cur strings from each record's first child
	 * healthInst, skipping records missing a link, so the list can be shorter than imdata.
	 */
	private ArrayList<String> processChildHealthScore(JSONArray imdata, String child) 
	{
		ArrayList<String> hsList = new ArrayList<>();
		try 
		{
			for(int i=0;i<imdata.length();i++)
			{
				JSONObject imdataObject = imdata.getJSONObject(i);
				
				JSONObject data = null;
				
				if("fabric".equals(child)) {
					data = imdataObject.optJSONObject("topSystem");
				} else if("tenants".equals(child)) {
					data = imdataObject.optJSONObject("fvTenant");
				}
				
				if(data == null) {
					CiscoACILogger.DCLog("Missing "+child+" data in imdata at index "+i+" for "+hostname);
					continue;
				}
				
				JSONArray children = data.optJSONArray("children");
				
				if(children == null || children.isEmpty()) {
					CiscoACILogger.DCLog("Missing or empty children in "+child+" data at index "+i+" for "+hostname);
					continue;
				}
				
				JSONObject childrenObject = children.getJSONObject(0);			
				JSONObject healthInst = childrenObject.optJSONObject("healthInst");
				
				if(healthInst == null) {
					CiscoACILogger.DCLog("Missing healthInst in "+child+" children at index "+i+" for "+hostname);
					continue;
				}
				
				JSONObject childAttributes = healthInst.optJSONObject("attributes");
				if(childAttributes != null && childAttributes.has("cur")) {
					hsList.add(childAttributes.getString("cur"));
				}
		    }
		}
		catch(Exception e)
		{
			CiscoACILogger.DCLog("Exception in getting "+child+" child Health Score for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return hsList;
	}
	
	/**
	 * Returns the truncated integer mean, or -1 for a null or empty list or for any value that is
	 * not an integer. For example, "92.5" throws NumberFormatException, and the whole average
	 * becomes -1.
	 */
	private int findAverage(ArrayList<String> fabricHSList) 
	{
		int average = 0;
		try {
		    if(fabricHSList == null || fabricHSList.isEmpty())
		    {
			return -1;
		    }
		    
			for(int i=0;i<fabricHSList.size();i++)
			{
				int t = Integer.parseInt(fabricHSList.get(i));
				
				average += t;
			}
			
			return average/fabricHSList.size();
			
		} catch(Exception e) {
			CiscoACILogger.DCLog("Exception in finding Health Score Average for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Returns totalCount as text; a missing key throws inside get, which gives "-".
	 */
	private String getNoOfPods(JSONObject result) {
		try {
			return result.get("totalCount").toString();
		}
		catch(Exception e) {
			CiscoACILogger.DCLog("Exception in getting No. of Pods for "+hostname + " - "+ e.toString());
			e.printStackTrace();
		}
		return "-";
	}
}
