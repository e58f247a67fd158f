/*
 * Static helpers for the netflow probe. They fetch router and interface rows by sending SQL text
 * through a NetflowAPIClient, and turn interface rows into config maps. They also pick and report
 * the netflow listening port, compute the data-collection time window and build the flow-count
 * queries for it, then sum flow counts from a graph response inside that window. Other helpers
 * convert unit-suffixed metric strings to plain numbers. AES encrypt/decrypt share one lazily
 * loaded key held in a static field, so both read the same agent property.
 */
package com.talrazo.probe.netflow.util;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowUtil {

	/**
	 * Prefix put before every log line written by this class.
	 */
	protected static String logText = "[NetflowUtil] : ";
	/**
	 * Cached key for encrypt/decrypt; null until getEncryptionKey first finds a value.
	 */
	public static String encryptionKey = null;
	
	public static final String SELECTALL_NETFLOWDEVICE_QUERY = "SELECT * FROM netflow_router ";
	public static final String SELECTALL_NETFLOWINTERFACE_QUERY = "SELECT netflow_interface.*, netflow_router.ROUTER_IP FROM netflow_interface inner join netflow_router on netflow_router.router_id = netflow_interface.router_id ";
	public static final String WHERE_IN_CONDITION_FOR_NETFLOWDEVICE = "where netflow_router.router_ip in ";
	public static final String WHERE_NOT_IN_CONDITION_FOR_NETFLOWDEVICE = "where netflow_router.router_ip not in ";

	/**
	 * Reads CUSTOMERID from the agent config on first use and caches it; if the property is absent
	 * the field stays null and the lookup repeats on the next call.
	 */
	public static String getEncryptionKey() {

		if (encryptionKey == null) {
			encryptionKey = ServerAgentConstants.getAgentConfig().getProperty("CUSTOMERID");
		}
		return encryptionKey;
	}

	public static String decrypt(String encrtypedContent) throws Exception {

		return Util.getAesDecryptedHexString(encrtypedContent, getEncryptionKey());
	}

	public static String encrypt(String decryptedContent) throws Exception {

		return Util.getAesEncryptedHexString(decryptedContent, getEncryptionKey());
	}
	
	public static JSONArray getAllNetFlowDevices(NetflowAPIClient client) {
		
		return getNetflowDevices(client, null, false);
	}
	
	/**
	 * A non-null routerIpCondition is appended raw after "in " or "not in ", so the caller must
	 * pass a complete SQL list expression; include picks which of the two. Any failure (query or
	 * parse) is logged and an empty array is returned instead of throwing.
	 */
	public static JSONArray getNetflowDevices(NetflowAPIClient client, String routerIpCondition, boolean include) {
		
		JSONArray deviceList = new JSONArray();
		
		try {
			
			String query = SELECTALL_NETFLOWDEVICE_QUERY;
			if (routerIpCondition != null) {
				
				query = new StringBuilder(query).append((include ? WHERE_IN_CONDITION_FOR_NETFLOWDEVICE : WHERE_NOT_IN_CONDITION_FOR_NETFLOWDEVICE)).append(routerIpCondition).toString();	
			}

			NetflowLogger.log(logText + "Query : " + query);
			
			String nfaDevicesResult = client.submitQuery(query);
			deviceList = NetflowAPIClient.parseQueryResult(nfaDevicesResult);
		}

		catch (Exception e) {
			NetflowLogger.log(logText + "Exception in while getting NFA Device list", e);
		}

		return deviceList;
	}
	
	public static JSONArray getAllNFAInterfaces(NetflowAPIClient client) {
		
		return getNetflowInterfaces(client, null, false);
			
	}
	
	/**
	 * Same filtering rules as getNetflowDevices; the where clause names netflow_router, which the
	 * join makes available. Each row gains IN and OUT holding speed and out_speed divided by 8,
	 * e.g. speed "1000000" gives IN 125000.0. A row whose speed fails to parse is logged and kept
	 * without these keys. An outer failure returns an empty array.
	 */
	public static JSONArray getNetflowInterfaces(NetflowAPIClient client, String routerIpCondition, boolean include) {
		
		JSONArray interfaceList = new JSONArray();
		
		try {
			
			String query = SELECTALL_NETFLOWINTERFACE_QUERY;
			if (routerIpCondition != null) {

				query = new StringBuilder(query).append((include ? WHERE_IN_CONDITION_FOR_NETFLOWDEVICE : WHERE_NOT_IN_CONDITION_FOR_NETFLOWDEVICE)).append(routerIpCondition).toString();
			}
			
			NetflowLogger.log(logText + "Query : " + query);
			
			String nfaInterfaceResult = client.submitQuery(query);
			
			JSONArray nfaInterfaceList = NetflowAPIClient.parseQueryResult(nfaInterfaceResult);
			
			for (int i = 0; i < nfaInterfaceList.length(); i++) {
				JSONObject interfaceObj = nfaInterfaceList.getJSONObject(i);
				
				try
				{
					// Get upload & download interface speeds in Bytes
					interfaceObj.put("IN", Double.valueOf(interfaceObj.getString("speed")) / 8);
					interfaceObj.put("OUT",  Double.valueOf(interfaceObj.getString("out_speed")) / 8);
				}
				catch (Exception e)
				{
					NetflowLogger.log(logText + "Exception in while interface data from NFA table for device : " + interfaceObj, e);
				}
			}
			
			return nfaInterfaceList;
		}

		catch (Exception e) {
			NetflowLogger.log(logText + "Exception in while getting NFA Interface list : ", e);
		}
		
		return interfaceList;
			
	}
	
	/**
	 * Builds the key/value map for one interface row; a non-empty client name overrides link_name.
	 * A missing JSON key stops filling at that point and returns the partial map, so later keys
	 * are absent.
	 */
	public static HashMap<String, String> generateConfigForIntfObj(JSONObject interfaceObj, String nameFromClient) {
		
		HashMap<String, String> returnMap = new HashMap<String, String>();

		try {
			
			returnMap.put("DeviceID", interfaceObj.getString("interface_id"));
			
			if (nameFromClient != null && !nameFromClient.isEmpty()) {
				
				returnMap.put("intfName", nameFromClient);
			} else {
				
				returnMap.put("intfName", interfaceObj.getString("link_name"));
			}
			
			returnMap.put("bandIN", interfaceObj.getString("speed"));
			returnMap.put("bandOUT", interfaceObj.getString("out_speed"));
			returnMap.put("sampRate", interfaceObj.getString("sampling_rate"));
			returnMap.put("intfType", interfaceObj.getString("interface_type"));
		} 
		catch (Exception e) {
			NetflowLogger.log(logText + "Exception in generateConfigForIntfObj", e);
		}

		return returnMap;
	}
	
	/**
	 * Returns true only when a usable port is settled. A configured port is accepted only if free,
	 * and then written to the props file; if occupied it returns false and sends nothing. Without
	 * a configured port, the props-file port is used when free, otherwise an unused port is looked
	 * up and saved. The chosen port is then posted as updateNetflowPort before returning true.
	 */
	public static boolean checkAndUpdateNetflowPort() {

		boolean canProceed = false;

		try {

			Integer portFromConfig = NetflowModuleConfig.getNetflowPort();

			if (portFromConfig != null) {

				NetflowLogger.log(logText + "The Netflow Port received from Config is " + portFromConfig);

				if (NetUtils.checkPortAvailability(portFromConfig)) {

					NetflowLogger.log(logText + "The Netflow Port from config is available. So updating the netflow props.");
					NetUtils.updateNetflowProps(""+ portFromConfig);

					canProceed = true;
				} else {

					NetflowLogger.log(logText + "The Netflow Port from config is occupied. So Stopping the OPM.");

				}

			} else {

				NetflowLogger.log(logText + "The Netflow Port received from Config is Null. So fetching port from property file.");

				JSONObject message = new JSONObject();

				int netflowPortFromFile = NetUtils.getNetFlowPort();

				if (NetUtils.checkPortAvailability(netflowPortFromFile)) {

					NetflowLogger.log(logText + "The Netflow Port " + netflowPortFromFile + " is available. So Starting the server using this port.");
					message.put("port", netflowPortFromFile);

				} else {

					NetflowLogger.log(logText + "The Netflow Port " + netflowPortFromFile + " is occupied. So fetching unused port and starting the server using that.");

					// No unused port found means null here, which ends the method with false
					// before anything is posted.
					String unUsedNetflowPort = NetUtils.getUnusedNetFlowPort();

					NetflowLogger.log(logText + "The Unused Netflow Port is " + unUsedNetflowPort + " . Updating the netflow property file.");

					if (unUsedNetflowPort != null) {

						NetflowLogger.log(logText + "Updating the netflow property file.");

						NetUtils.updateNetflowProps(unUsedNetflowPort);

						message.put("port", unUsedNetflowPort);

					}

					else {

						NetflowLogger.log(logText + "No Unused Netflow Port. So Stopping the OPM.");
						return canProceed;
					}

				}
				(new NetflowMessageSender(HttpMethod.POST, "updateNetflowPort", message.toString())).run();

				canProceed = true;
			}

		}

		catch (Exception e) {
			NetflowLogger.log(logText + "Exception occured while checking for Netflow Port and updating it.", e);
			canProceed = false;
		}

		return canProceed;
	}
	
	/**
	 * Snaps the current time down to its 10-minute boundary and then moves it back a further 20
	 * minutes, clearing seconds. Example: 12:37:45 drops by 7+10 to 12:20:45, then to 12:20:00,
	 * then 10 more minutes to 12:10:00.
	 */
	public static Calendar getDCCalendar() {
    	
    	Calendar cal = Calendar.getInstance();

        cal.setTimeZone(NetworkObjectHolder.getSystemTimeZone());
        
        int minute = cal.get(Calendar.MINUTE);
        
        // minute%10 reaches the block start; the extra 10 steps back one full block.
        int toReduce = (minute%10 + 10) * -1;

        cal.add(Calendar.MINUTE, toReduce);
        cal.set(Calendar.SECOND,0);
        
        // Shift back a further 10 minutes
        cal.add(Calendar.MINUTE, -10);
        
        return cal;
    }
	
	/**
     * The method is used to convert metrics to Bytes.
     * 
     *  bps => Bytes
     *  Kbps => Bytes
     *  Mbps => Bytes
     *  Gbps => Bytes
     *  KB => Bytes
     *  MB => Bytes
     *  GB => Bytes
     *  Bytes => Bytes
     */
	public static String convertMetricToBytes(String data) {

		String returnString = null;
		Double speedValue = null;
		try {

			if (data.contains(" bps")) {

				data = data.replace(" bps", "");

				speedValue = Double.parseDouble(data) / 8;

				returnString = speedValue.toString();
			} else if (data.contains(" Kbps")) {

				data = data.replace(" Kbps", "");
				speedValue = (Double.parseDouble(data) * 1000) / 8;
			} else if (data.contains(" Mbps")) {

				data = data.replace(" Mbps", "");
				speedValue = (Double.parseDouble(data) * 1000000) / 8;
			} else if (data.contains(" Gbps")) {

				data = data.replace(" Gbps", "");
				speedValue = (Double.parseDouble(data) * 1000000000) / 8;
			} else if (data.contains(" KB")) {

				data = data.replace(" KB", "");
				speedValue = Double.parseDouble(data) * 1000;
			} else if (data.contains(" MB")) {

				data = data.replace(" MB", "");
				speedValue = Double.parseDouble(data) * 1000000;
			} else if (data.contains(" GB")) {

				data = data.replace(" GB", "");
				speedValue = Double.parseDouble(data) * 1000000000;
			} else if (data.contains(" Bytes")) {

				data = data.replace(" Bytes", "");
				speedValue = Double.parseDouble(data);
			} else {

				speedValue = Double.parseDouble(data);
			}
			returnString = speedValue.toString();

		} catch (Exception e) {

			NetflowLogger.DCLog(logText + "Exception in while converting given metrics to byte. Metric=" + data, e);

		}
		return returnString;
	}

	/**
	 * The method is used to convert metrics to MegaBytes.
	 * 
	 *  bps => MegaBytes
	 *  Kbps => MegaBytes
	 *  Mbps => MegaBytes
	 *  Gbps => MegaBytes
	 *  KB => MegaBytes
	 *  MB => MegaBytes
	 *  GB => MegaBytes
	 */
	public static String convertMetricToMegaBytes(String data) {

		String returnString = null;
		Double dataValue = null;
		try {

			if (data.contains(" MB")) {

				data = data.replace(" MB", "");

				dataValue = Double.parseDouble(data);
			} else if (data.contains(" GB")) {

				data = data.replace(" GB", "");
				dataValue = Double.parseDouble(data) * 1000;
			} else if (data.contains(" KB")) {

				data = data.replace(" KB", "");
				dataValue = Double.parseDouble(data) / 1000;
			} else if (data.contains(" bps")) {

				data = data.replace(" bps", "");
				dataValue = Double.parseDouble(data) / 8000000;
			} else if (data.contains(" Kbps")) {

				data = data.replace(" Kbps", "");
				dataValue = Double.parseDouble(data) / 8000;
			} else if (data.contains(" Mbps")) {

				data = data.replace(" Mbps", "");
				dataValue = Double.parseDouble(data) / 8;
			} else if (data.contains(" Gbps")) {

				data = data.replace(" Gbps", "");
				dataValue = Double.parseDouble(data) * 1000 / 8;
			} else {

				dataValue = Double.parseDouble(data);
			}
			returnString = dataValue.toString();

		} catch (Exception e) {

			NetflowLogger.DCLog(logText + "Exception in while converting given metrics to MegaBytes. Metric=" + data, e);

		}
		return returnString;
	}
	
	/**
	 * Strips a spaced or bare percent sign without parsing, e.g. "45 %" gives "45"; other text
	 * passes through unchanged. A null input is logged and returns null.
	 */
	public static String getValueFromPercentage(String percentage) {

		String returnString = null;
		try {
			if (percentage.contains(" %")) {

				percentage = percentage.replace(" %", "");
			}
			if (percentage.contains("%")) {

				percentage = percentage.replace("%", "");
			}
			
			returnString = percentage;
		} catch (Exception e) {

			NetflowLogger.DCLog(logText + "Exception in while getting the value of percentage for input=" + percentage, e);

		}
		return returnString;
	}
	
	/**
	 * Maps fixed numeric codes to type names; any code not listed gives an empty string. A null
	 * argument fails on unboxing in the first comparison, is logged, and also returns an empty
	 * string.
	 */
	public static String geInterfaceTypeName(Integer interfaceypeNumber) {

		String interfaceType = "";
		try {

			if (interfaceypeNumber == 22) {

				interfaceType = "Serial_Interface";

			} else if (interfaceypeNumber == 6 || interfaceypeNumber == 26) {

				interfaceType = "Ethernet";

			} else if (interfaceypeNumber == 23) {

				interfaceType = "PPP";

			} else if (interfaceypeNumber == 37) {

				interfaceType = "ATM";

			} else if (interfaceypeNumber == 63) {

				interfaceType = "ISDM";

			} else if (interfaceypeNumber == 94) {

				interfaceType = "ADSL";

			} else if (interfaceypeNumber == 96) {

				interfaceType = "SDSL";

			} else if (interfaceypeNumber == 131 || interfaceypeNumber == 150) {

				interfaceType = "Tunnel";

			} else if (interfaceypeNumber == 15) {

				interfaceType = "FDDL";

			} else if (interfaceypeNumber == 18) {

				interfaceType = "DS1";

			} else if (interfaceypeNumber == 49) {

				interfaceType = "AAL5";

			} else if (interfaceypeNumber == 71) {

				interfaceType = "IEEE802.11";

			} else if (interfaceypeNumber == 166) {

				interfaceType = "MPLS";

			} else if (interfaceypeNumber == 0) {

				interfaceType = "Others";

			}
		} catch (Exception e) {
			NetflowLogger
					.log(logText + "Exception while getting devicetype mapping for devicetype=" + interfaceypeNumber);
			e.printStackTrace();
		}
		return interfaceType;
	}
	
	/**
	 * The router id is joined onto the table name, so each router has its own DroppedFlow_Details
	 * table. The start and end strings are quoted and compared with BETWEEN, which includes both
	 * ends. Negative DROPPED_COUNT values count as zero in the sum.
	 */
	public static String getFlowQuery(Integer routerId, String dcStartTime, String dcEndTime) {
		
		StringBuilder query = new StringBuilder();
		query.append("select sum(FLOW_COUNT) as Flow_Count, sum(case when DROPPED_COUNT > 0 then DROPPED_COUNT else 0 end) AS DROPPED_COUNT from DroppedFlow_Details_")
			 .append(routerId).append(" where COLLECTION_TIME between '").append(dcStartTime)
			 .append("' and '").append(dcEndTime).append("'");
		
		NetflowLogger.DCLog(logText + "Flow Count query " + query);
		
		return query.toString();
	}
	
	/**
	 * Sorts that router's table by collection_time descending and keeps one row, the latest.
	 */
	public static String getLastReceivedFlowQuery(Integer routerId) {
		
		StringBuilder query = new StringBuilder();
		query.append("select router_id, flow_count, collection_time from DroppedFlow_Details_")
			 .append(routerId).append("  ORDER BY collection_time DESC LIMIT 1");
		
		NetflowLogger.DCLog(logText + "NetflowUtil: Last Received FlowQuery query " + query);
		
		return query.toString();
	}
		
	/**
	 * Reads graphData[0].data, where each entry is [time, value]. It adds the values whose time
	 * falls inside the range, with both ends included. Example: with range 100–200 and entries
	 * [100,"3"], [150,"2"] and [250,"9"], the result is 5.0. If graphData or data is absent, the
	 * result is 0.0.
	 */
	public static Double getFlowCount(JSONObject flowResponse, Long dcStartLong, Long dcEndLong) {
		
		Double flowsCount = 0.0;
		
		try {
			if(flowResponse.has("graphData")) {
				
				JSONObject dataObject = flowResponse.optJSONArray("graphData").optJSONObject(0);
			
				if(dataObject != null) {
					
					JSONArray dataArray = dataObject.optJSONArray("data");
					
					if(dataArray != null) {
						
						for(int j = 0; j < dataArray.length(); j++) {
							
							JSONArray data = dataArray.optJSONArray(j);
							// Missing time or value entries count as "0".
							Long time = Long.valueOf(data.optString(0, "0"));
														
							if(time >= dcStartLong && time <= dcEndLong) {
								
								flowsCount = flowsCount + Double.parseDouble(data.optString(1, "0"));
							}
						} 
					}
				}
			}
		}
		catch (Exception e) {
			// Because flowsCount lives outside the try, a failure partway through the loop returns
			// the sum gathered so far, not zero.
			NetflowLogger.DCLog(logText + "Exception while getting flowCount. flowResponse = " + flowResponse.toString(), e);
		}		
		return flowsCount;
	}
}
