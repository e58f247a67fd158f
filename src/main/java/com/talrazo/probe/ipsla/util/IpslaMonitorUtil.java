/*
 * Manages IP SLA monitors for VoIP and WAN round-trip checks through RestAPIClient calls: adding,
 * deleting, enabling or disabling, polling now, and updating a WAN monitor by deleting and
 * re-adding it. Monitors are addressed by name, which getProbeIdForMonitorName turns into a probe
 * id by querying the probegroup table. Most operations then call the REST client with that id.
 * Errors and details are passed on by scheduling a NetworkMessageSender, or an IpslaDataSender for
 * polling, on the network scheduler with zero delay arguments. After an add,
 * sendIpslaConfigDetailsToServer fetches the monitor's details, merges VoIP jitter settings for
 * VoIP monitors, and schedules them for sending.
 */
package com.talrazo.probe.ipsla.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipsla.datacollection.IpslaDataSender;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkMessageSender;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.MEOpmanagerController;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class IpslaMonitorUtil {

	/**
	 * Adds a VoIP monitor from configMap and sets pdInterval to 5 in that map. If the add response
	 * holds a JSON error, the error is sent on tagged with ADDVOIPMONITOR and the method returns.
	 * Otherwise the config details are sent via sendIpslaConfigDetailsToServer with the raw
	 * response. That also happens when the response can't be parsed as JSON, since the exception
	 * is only logged.
	 */
	public static void addVoipMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(27);
		String resultString;
		JSONObject resultJson;
		configMap.put("pdInterval", "5");
		resultString = client.addIpslaMonitor(configMap);
		EUMLog.log("NETWORK", "[IPSLA Util]Add VoIP Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " result : " + resultString);
		String monitorName = configMap.get("monitorName");
		try {
			resultJson = new JSONObject(resultString);
			if (resultJson.has("error")) {
				JSONObject sendObj = resultJson.getJSONObject("error");
				String errorCode = sendObj.optString("code");
				// On error code 5490, delete the monitor and retry the add once
				if("5490".equals(errorCode)) {
					deleteIpslaMonitor(configMap);
					// The re-add happens 10 seconds after the delete, and the sleep blocks the
					// calling thread.
					Thread.sleep(10 * 1000);
					resultString = client.addIpslaMonitor(configMap);
					resultJson = new JSONObject(resultString);
				}
				// Checks resultJson again. After a retry it holds the retried response; otherwise
				// it is still the original error response, so any non-5490 error takes this
				// branch.
				if(resultJson.has("error")) {
					sendObj.put("ADDVOIPMONITOR", monitorName);
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
					return;
				}
				EUMLog.log("NETWORK", "[IPSLA Util]Add VoIP Monitor Error Message sent to Server: " + sendObj);
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[IPSLA Util]Add VoIP Monitor Error Handling Exception" + ex);
		}
		sendIpslaConfigDetailsToServer(monitorName, resultString, "ADDVOIPMONITOR");
	}

	/**
	 * Joins probegroup with ipslavoipjitterdetails to find the VoIP jitter settings for probeId:
	 * operation id, ports, MOS advantage factor and type of service. It copies the first row's
	 * columns into sendObj as strings. Returns true only when a row was found and copied; an
	 * exception is logged and gives false.
	 */
	private static boolean populateIpslaConfigDetails(JSONObject sendObj, String probeId) {
		boolean isValuesPopulated = false;
		try {
			JSONObject queryResult;
			RestAPIClient client = new RestAPIClient(27);
			String query = "SELECT probegroup.operation_id, ipslavoipjitterdetails.destination_port, ipslavoipjitterdetails.mos_adv_factor, ipslavoipjitterdetails.type_of_service, ipslavoipjitterdetails.source_port from probegroup inner join ipslavoipjitterdetails on probegroup.probegroup_id = ipslavoipjitterdetails.probegroup_id where probegroup.probe_id = " + probeId;
			// Only the first row is used, and optJSONObject(0) yields null for an empty result,
			// which skips the copying.
			queryResult = RestAPIClient.parseQueryResult(client.submitQuery(query)).optJSONObject(0);
			if(queryResult != null){
				sendObj.put("operation_id", queryResult.optString("operation_id"));
				sendObj.put("destination_port", queryResult.optString("destination_port"));
				sendObj.put("mos_adv_factor", queryResult.optString("mos_adv_factor"));
				sendObj.put("type_of_service", queryResult.optString("type_of_service"));
				sendObj.put("source_port", queryResult.optString("source_port"));
				isValuesPopulated = true;
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[IPSLA UTIL] : Exception in getting VoIP Operation ID for probeID" + probeId);
		}
		return isValuesPopulated;
	} 

	/**
	 * Gathers the details of every VoIP monitor the client lists, adds each one's jitter settings
	 * and tags it with ADDVOIPMONITOR and addMonitorResponse true. It then schedules them all as
	 * one message flagged SENDALLVOIPCONFIGDETAILS. A monitor whose lookup throws is logged and
	 * left out, and nothing is sent if none succeed. The returned Properties has no entries set
	 * here.
	 */
	public static Properties sendAllVoIPConfigDetailsToServer() {
		Properties retProp = new Properties();
		JSONObject sendObj = new JSONObject();
		JSONArray configDetailsList = new JSONArray();
		RestAPIClient client = new RestAPIClient(27);
		JSONArray monitorsList = client.listIpslaDevices("voip");
		if(monitorsList != null && monitorsList.length() > 0) { 
			for(int itr=0; itr < monitorsList.length(); itr++) {
				try {
					JSONObject ipslaMonitorJson = monitorsList.getJSONObject(itr);
					String monitorName = ipslaMonitorJson.getString("monitorName");
					String probeId = ipslaMonitorJson.get("probeId").toString();
					Map<String, String> params = new HashMap<>();
					params.put("probeId", probeId);
					params.put("monitorType", "voip");
					String resultString = client.getIpslaMonitorDetails(params);
					JSONObject monitorObj = new JSONObject(resultString);
					// The boolean result is ignored here, so a monitor without a jitter row is
					// still sent with only its details.
					populateIpslaConfigDetails(monitorObj, probeId);
					monitorObj.put("ADDVOIPMONITOR", monitorName);
					// Here addMonitorResponse is the boolean true, while
					// sendIpslaConfigDetailsToServer puts the add response string under the same
					// key.
					monitorObj.put("addMonitorResponse", true);
					configDetailsList.put(monitorObj);
				} catch(Exception ex) {
					EUMLog.log("NETWORK", "[IPSLA UTIL] : Exception in sendAllVoIPConfigDetailsToServer");
				}
			}
		}
		if(configDetailsList.length() > 0) {  
			try {
				sendObj.put("SENDALLVOIPCONFIGDETAILS", true);
				sendObj.put("configDetails", configDetailsList);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
			} catch (Exception ex) {
				EUMLog.log("NETWORK", "[IPSLA UTIL] : Exception in scheduling sendAllVoIPConfigDetailsToServer");
			}
		}
		return retProp;
	}

	/**
	 * Deletes the monitor named in configMap by resolving its probe id and calling the client. The
	 * result is only logged, so the caller doesn't learn of a failure. An unresolved name sends
	 * the delete with probe id "0".
	 */
	public static void deleteIpslaMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(31);
		String monitorName = configMap.get("monitorName");
		String probeId = getProbeIdForMonitorName(monitorName, client);
		Map<String,String> params = new HashMap<String,String>();
		params.put("probeId", probeId);
		String resultString = client.deleteIpslaMonitor(params);
		EUMLog.log("NETWORK", "[IPSLA UTIL]Delete IPSLA Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " | " + NetworkConstants.sanitizeDO(params) + " |  result : " + resultString);
	} 


	/**
	 * Enables the monitor when operation is ACTIVATE or absent, and disables it for any other
	 * value; the comparison is case-sensitive. The result is only logged.
	 */
	public static void manageIpslaMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(31);
		String monitorName = configMap.get("monitorName");
		String probeId = getProbeIdForMonitorName(monitorName, client);
		String operation = (configMap.getOrDefault("operation","ACTIVATE").equals("ACTIVATE")) ? "enable":"disable";
		Map<String,String> params = new HashMap<String,String>();
		params.put("operation", operation);
		params.put("probeId", probeId);
		String resultString = client.suspendOrActivateIpslaMonitor(params);
		EUMLog.log("NETWORK", "[IPSLA Util]Manage IPSLA  Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " | " + NetworkConstants.sanitizeDO(params) + " |  result : " + resultString);
	}

	/**
	 * Schedules data collection for one monitor by handing IpslaDataSender a map of probe id to
	 * monitor name. The completion log line runs once the task is scheduled, not when it finishes.
	 */
	public static void pollIpslaMonitor(Map<String, String> configMap) {
		try {
			String monitorName = configMap.get("monitorName");
			String probeId = getProbeIdForMonitorName(monitorName);
			HashMap<String, String> monitorMap = new HashMap<String, String>();
			monitorMap.put(probeId, monitorName);
			IpslaDataSender ipslaDCTaskThread = new IpslaDataSender(monitorMap, 2);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(ipslaDCTaskThread, 0, 0);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : IPSLA File Uploader completed for 'poll now'.");
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Exception in poll now option of IPSLA Monitor");
		}
	}

	/**
	 * Creates a fresh RestAPIClient(27); the two-argument form uses the caller's client instead.
	 */
	public static String getProbeIdForMonitorName(String monitorName) {
		return getProbeIdForMonitorName(monitorName, new RestAPIClient(27));
	}

	/**
	 * Returns the probe_id of the first probegroup row whose targetdisplayname equals monitorName.
	 * It returns "0" when there is no row, the column is absent or the query fails. Single quotes
	 * are doubled before the name goes into the SQL literal, so a'b becomes a''b, and a null name
	 * becomes the text null.
	 */
	public static String getProbeIdForMonitorName(String monitorName,RestAPIClient client) {
		String probeId="0";
		JSONObject resultJson;
		String query="select probe_id from probegroup where targetdisplayname = '"+String.valueOf(monitorName).replace("'", "''")+"'";
		try {
			// getJSONObject(0) throws on an empty result, which lands in the catch and keeps the
			// "0" default.
			resultJson = RestAPIClient.parseQueryResult(client.submitQuery(query)).getJSONObject(0);
			probeId = resultJson.optString("probe_id", "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return probeId;
	}

	/**
	 * Fetches the monitor details for the resolved probe id, using monitor type voip for
	 * ADDVOIPMONITOR and wan for any other subReqType. It sends them with the monitor name under
	 * the subReqType key and the raw add response under addMonitorResponse. For VoIP monitors the
	 * jitter settings are merged in; if that fails, the message is still sent and a note is
	 * logged.
	 */
	public static void sendIpslaConfigDetailsToServer(String monitorName, String addMonitorResultJsonString, String subReqType) {
		String probeId = getProbeIdForMonitorName(monitorName);
		RestAPIClient client = new RestAPIClient(31);
		Map<String,String> params = new HashMap<String, String>();
		params.put("probeId", probeId); 
		if("ADDVOIPMONITOR".equals(subReqType)) {
			params.put("monitorType", "voip");
		}
		else {
			params.put("monitorType", "wan");
		}
		String resultString = client.getIpslaMonitorDetails(params);
		try { 
			// A details response that isn't a JSON object throws here, so nothing is sent and only
			// the exception is logged.
			JSONObject sendObj = new JSONObject(resultString);
			if("ADDVOIPMONITOR".equals(subReqType)) {
				boolean isConfigDetailsPopulated = populateIpslaConfigDetails(sendObj, probeId);
				if(!isConfigDetailsPopulated) {
					EUMLog.log("NETWORK","[IPSLA UTIL] :Config Details not updated properly for Probe ID: " + probeId);
				}
			}
			sendObj.put(subReqType, monitorName);
			sendObj.put("addMonitorResponse", addMonitorResultJsonString);
			EUMLog.log("NETWORK","[IPSLA UTIL] : Sending IPSLA Config Details to Server. Probe ID: " +  probeId + " | Config Data: " + sendObj);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()),0, 0);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[IPSLA UTIL] : Exception in send VoIP Config Details");
		}
	} 
	/**
	 * Creates a WAN round-trip monitor in three ordered steps, each gated by errorHandling: update
	 * test settings, update thresholds, then add the monitor and send its config details. The
	 * first error stops the chain after it is reported. The keys payload, tos, frequency, timeout
	 * and errorRtt are removed from configMap as they are used. The remaining entries, plus
	 * pdInterval 5, are then sent as the add request.
	 */
	public static void addWanrttMonitor(Map<String, String> configMap) { 

		RestAPIClient client = new RestAPIClient(30);

		try {
			if(configMap.containsKey("monitorName")) {
				String monitorName = configMap.get("monitorName");
				if(monitorName!=null && !monitorName.isEmpty()) {
					// When none of these keys is present, nothing is updated or added and nothing
					// is logged.
					if(configMap.containsKey("payload") || configMap.containsKey("tos") || configMap.containsKey("frequency") || configMap.containsKey("") || configMap.containsKey("errorRtt")) 
					{
						Map<String,String> testParamConfigMap=new HashMap<String,String>();
						if(configMap.containsKey("payload"))
						{
							testParamConfigMap.put("echoPayLoad",configMap.get("payload"));
							configMap.remove("payload");
						}
						if(configMap.containsKey("tos"))
						{
							testParamConfigMap.put("typeOfService",configMap.get("tos"));
							configMap.remove("tos");
						}
						// frequency sets both pollInterval and timeout, and an explicit timeout
						// replaces the timeout only when frequency is also given. For example,
						// frequency 60 with timeout 5 gives pollInterval 60 and timeout 5. A
						// timeout given alone stays in configMap and goes to the add request.
						if(configMap.containsKey("frequency"))
						{
							testParamConfigMap.put("pollInterval",configMap.get("frequency"));
							testParamConfigMap.put("timeout",configMap.get("frequency"));
							configMap.remove("frequency");
							if(configMap.containsKey("timeout"))
							{
								testParamConfigMap.put("timeout",configMap.get("timeout"));
								configMap.remove("timeout");
							}
						}

						testParamConfigMap.put("enablePathEcho","true");
						testParamConfigMap.put("monitorType","wan");


						String resultString = client.updateIPSLASettings(testParamConfigMap);
						EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor updateSettings " + resultString); 
						if(errorHandling(resultString,monitorName,"ADDWANRTTMONITOR")) {  
							// Thresholds use a new map. Without errorRtt it stays empty, and the
							// threshold update is still called with no parameters.
							testParamConfigMap =new HashMap<String,String>();
							if(configMap.containsKey("errorRtt"))
							{
								testParamConfigMap.put("errorRtt",configMap.get("errorRtt"));
								configMap.remove("errorRtt");
								// Only the error RTT comes from the caller; the warning RTT,
								// availability thresholds and profile id are fixed values.
								testParamConfigMap.put("warningRtt", "0");
								testParamConfigMap.put("errorAvail", "100");
								testParamConfigMap.put("warningAvail", "0");
								testParamConfigMap.put("monitorType","wan");
								testParamConfigMap.put("profileId","1"); 

							}
							resultString = client.updateIPSLAThresholds(testParamConfigMap);
							EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor updateThreshold " + resultString);

							if(errorHandling(resultString,monitorName,"ADDWANRTTMONITOR")) {
								configMap.put("pdInterval", "5");
								resultString = client.addIpslaMonitor(configMap);
								EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " result : " + resultString);
								if(errorHandling(resultString,monitorName,"ADDWANRTTMONITOR"))
								{
									sendIpslaConfigDetailsToServer(monitorName, resultString, "ADDWANRTTMONITOR");
								}
							}
						} 
					}
				}
				else {
					EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor Failed1 due to monitor name missing " + NetworkConstants.sanitizeDO(configMap));

				}
			}
			else {
				EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor Failed2 due to monitor name missing " + NetworkConstants.sanitizeDO(configMap));
			}
		}
		catch(Exception e) {
			EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor Fetching test parameters" + e);
		}
	}


	/**
	 * Returns false when the response has an error key, after scheduling the error object tagged
	 * with requestType mapped to monitorName. Otherwise it returns true, also when the response
	 * isn't valid JSON, so callers go on after an unparsable response.
	 */
	public static boolean errorHandling(String resultString,String monitorName,String requestType) {
		try {
			JSONObject resultJson = new JSONObject(resultString);
			if (resultJson.has("error")) {
				JSONObject sendObj = resultJson.getJSONObject("error");
				if(resultJson.has("error")) {
					sendObj.put(requestType, monitorName);
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
					return false;
				} 
				EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor Error Message sent to Server: " + sendObj);
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[IPSLA UTIL]Add WANRTT Monitor Error Handling Exception" + ex);
		} 
		return true;

	}  


	/**
	 * Replaces a WAN monitor by deleting it, waiting 10 seconds and adding it again from the same
	 * configMap. The delete result isn't checked, and an interrupted sleep skips the add.
	 */
	public static void updateWanrttMonitor(Map<String, String> configMap)
	{
		try  
		{
			deleteIpslaMonitor(configMap);  
			Thread.sleep(10*1000);  
			addWanrttMonitor(configMap);  
		}
		catch(Exception e) {
			EUMLog.log("NETWORK", "[IPSLA UTIL]Update WANRTT Monitor Error Handling Exception" + e);
		}  
	}

}
