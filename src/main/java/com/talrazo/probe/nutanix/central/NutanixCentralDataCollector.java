/*
 * Collects Prism Central data. It can list the registered clusters and returns the outcome as XML
 * in a result map. startDatacollection reads the monitor config and, when cluster discovery is
 * enabled, calls the v4 cluster-management API. It then hands the JSON to parseClusterList, which
 * builds one NutanixClusterDiscoveryConfigBean per cluster that is not Prism Central.
 * Availability, error code and response time are recorded on a NutanixCentralConfigDataBean, which
 * getXmlString marshals. discover only sets a flag and then runs the same collection.
 */
package com.talrazo.probe.nutanix.central;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.nutanix.util.NutanixUtil;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NutanixCentralDataCollector implements DiscoveryInterface {
	
	/**
	 * Set to true by discover, and nothing in this class sets it back.
	 */
	private boolean isDiscovery = Boolean.FALSE;

	@Override
	public HashMap discover(Hashtable args) {
		isDiscovery = true;
		return startDatacollection(args);
	}

	
	@Override
	public HashMap startDatacollection(Hashtable config) {
		EUMLog.log("DEBUG", "NUTANIX_PRISM_CENTRAL datacollector called");
		HashMap map = new HashMap();
		long collectiontime = System.currentTimeMillis();
		try {
			// A missing mid, locid or ct makes toString throw. The outer catch turns that into the
			// FAILED map. The other keys are cast and may be null.
			String mid = config.get("mid").toString();
			String locid = config.get("locid").toString();
			String ct = config.get("ct").toString();
			String mtype = (String) config.get("mt");
			String hostName = (String) config.get("HOSTNAME");
			String port = (String) config.get("PORT");
			String userName = (String) config.get("UserName");
			String password = (String) config.get("Password");
			
			// An absent key defaults to "false". In that case no request is made and the XML
			// carries the bean defaults: availability 0, error_code 0 and no clusters.
			boolean discoverClusters = Util.getBooleanValue(Util.getProperty(config, "ClusterDiscovery" , "false"), false);
			ArrayList<NutanixClusterDiscoveryConfigBean> listOfClusters = new ArrayList<NutanixClusterDiscoveryConfigBean>();
			
			NutanixCentralConfigDataBean centralConfig=new NutanixCentralConfigDataBean();
			centralConfig.setMid(mid);
			centralConfig.setLocid(locid);
			centralConfig.setCt(ct);
			centralConfig.setMt(mtype);
			centralConfig.setHostName(hostName);
			centralConfig.setPort(port);
			
			// keep the password out of the log
			Hashtable loggableConfig = new Hashtable(config);
			loggableConfig.remove("Password");
			EUMLog.log("DEBUG", "123456NUTANIX_PRISM_CENTRAL=" + loggableConfig.toString());
				
				try {
					if(discoverClusters) {
						// Lists the clusters from the v4.0 cluster-management endpoint on the
						// configured host and port, using the configured user name and password.
						Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/clustermgmt/v4.0/config/clusters");  
							// Any status other than exactly 200 is treated as a failure.
							if(response.getStatusCode() != 200) {
								// The log is built inside its own try, so an error while
								// formatting it cannot change the failure result set below.
								try{
									StringBuilder stringBuilder=new StringBuilder();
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
								}catch (Exception e) {
									EUMLog.log("DEBUG", "Exception printing logs for Nutanix Cluster statusCode!200");
									e.printStackTrace();
								}
								
								EUMLog.log("DEBUG", "NutanixClusterDataCollector isConnectionFailure=true");
								centralConfig.setAvailability(0);
								// HTTP 401 (unauthorized) and 403 (forbidden) map to 10001. Every
								// other failing status maps to 10005.
								if(response.getStatusCode() == 401 || response.getStatusCode() == 403) {
									centralConfig.setError_code(10001);
								} else {
									centralConfig.setError_code(10005);
								}
								centralConfig.setScript_availability(1);
								centralConfig.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
								centralConfig.setScript_responsetime(0);
								centralConfig.setResponseTime(0);
							} else {
								// On success the response time covers the whole call, parsing
								// included. For example, a run that starts at t and reaches this
								// point at t+350 records 350.
								JSONObject json = response.getBody();
								parseClusterList(listOfClusters, json, port, config);
								centralConfig.setAvailability(1);
								centralConfig.setScript_availability(0);
								centralConfig.setScript_responsetime(-1l);
								centralConfig.setResponseTime(System.currentTimeMillis() - collectiontime);
							}
					}
					// If discovery is off, or every listed cluster was Prism Central, the bean's
					// list stays null and no cluster elements are emitted.
					if(!listOfClusters.isEmpty()) {
						centralConfig.setAssociatedClusters(listOfClusters);
					}
				} catch (Exception e) {
					EUMLog.log("DEBUG", "NutanixClusterDataCollector Error in DC ");
					centralConfig.setAvailability(0);
					centralConfig.setError_code(10005);
					centralConfig.setScript_availability(1);
					centralConfig.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
					centralConfig.setScript_responsetime(0);
					centralConfig.setResponseTime(0);
				}
		
			// getXmlString returns an empty string on a JAXB error, so the map still holds
			// "xmlResponse" in that case rather than a FAILED status.
			String xmlString = getXmlString(centralConfig);
			EUMLog.log("DEBUG", "Response=" + xmlString);
			Properties result = new Properties();
			result.setProperty("xmlResponse", xmlString);
			// Properties is a Hashtable, so putAll copies its single entry into the map.
			map.putAll(result);
		} catch (Exception e) {
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Appends one bean per non-Prism-Central entry of the response's "data" array to the caller's
	 * list. A null response, or one without "data", leaves the list unchanged.
	 */
	public void parseClusterList(ArrayList<NutanixClusterDiscoveryConfigBean> listOfClusters, JSONObject response, String port, Hashtable config) throws ParserConfigurationException {
			
			// One DOM document is shared by every cluster. The elements created from it are never
			// attached and only carry the HOSTNAME attribute for getChildId.
			DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			if(response != null && response.has("data")) {
				JSONArray data = response.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObj = data.getJSONObject(i);
					NutanixClusterDiscoveryConfigBean bean = new NutanixClusterDiscoveryConfigBean();
					
					//code to skip PC cluster
					if(NutanixUtil.valueFromNestedKey(dataObj, "config", "clusterFunction") != null) {
					    // The cast expects a JSON array. Any other type throws, and the caller
					    // reports that as error 10005.
					    JSONArray clusterFunctions = (JSONArray) NutanixUtil.valueFromNestedKey(dataObj, "config", "clusterFunction");
					    boolean IsPCCluster = Boolean.FALSE;
					    for(int index = 0; index < clusterFunctions.length(); index ++) {
					    	// Case-sensitive exact match. One PRISM_CENTRAL entry is enough to
					    	// skip the whole cluster.
					    	if(clusterFunctions.getString(index).equals("PRISM_CENTRAL")) {
					    		IsPCCluster = Boolean.TRUE;
					    		break;
					    	}
					    }
					    if(IsPCCluster) {
					    	continue;
					    }
					}
					
					// Absent fields leave the bean attribute null, and JAXB omits null attributes.
					if(NutanixUtil.valueFromNestedKey(dataObj, "extId") != null) {
						bean.setUUID(NutanixUtil.valueFromNestedKey(dataObj, "extId").toString());
					}
					if(NutanixUtil.valueFromNestedKey(dataObj, "name") != null) {
						bean.setDisplayname(NutanixUtil.valueFromNestedKey(dataObj, "name").toString());
					}
					if(NutanixUtil.valueFromNestedKey(dataObj, "network","externalAddress","ipv4","value") != null) {
						bean.setIpaddress(NutanixUtil.valueFromNestedKey(dataObj, "network","externalAddress","ipv4","value").toString());
					}
					
					// Every cluster inherits the Prism Central port from the monitor config.
					bean.setPort(port);
					
					Element elem = doc.createElement("NUTANIX_CLUSTER");
					elem.setAttribute("HOSTNAME", bean.getIpaddress());
					// The child mid comes from Util.getChildId, given the resource type, the
					// element carrying the cluster address and the monitor config.
					bean.setMid(Util.getChildId("NUTANIX_CLUSTER", elem, config));
					
					listOfClusters.add(bean);
				}
			}
		}
	
	/**
	 * Builds a new JAXB context on every call and writes indented XML. On a JAXBException it
	 * prints the stack trace and returns an empty string.
	 */
	public String getXmlString(NutanixCentralConfigDataBean dc){
		String xmlString="";
		try{
			StringWriter sw = new StringWriter();
			JAXBContext jaxbContext = JAXBContext.newInstance(NutanixCentralConfigDataBean.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(dc,sw);
			xmlString=sw.toString();
		}
		catch(JAXBException e){
			e.printStackTrace();
		}
		return xmlString;
	}

}
