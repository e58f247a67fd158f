/*
 * Carries out VoIP monitor commands through RestAPIClient: adding, enabling or disabling, deleting
 * and polling a monitor, and reporting monitor config details. Monitors are addressed by display
 * name, which each operation turns into a probe id through a database query. Results and errors go
 * back as NetworkMessageSender tasks on the network scheduler.
 */
package com.talrazo.probe.voip.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkMessageSender;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.voip.datacollection.VoipDataSender;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipUtil {

	public static void addVoipMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(27);

		String resultString = client.addIpslaMonitor(configMap);
		EUMLog.log("NETWORK", "[VoIP Util]Add VoIP Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " result : " + resultString);
		String monitorName = configMap.get("monitorName");

		try {
			JSONObject sendObj;
			JSONObject resultJson = new JSONObject(resultString);
			// If the add fails with code 5490, the monitor of the same name is deleted and, after
			// a ten-second pause, the add is tried once more. If the retry still fails, the error
			// object from the first attempt is sent, tagged with the monitor name, and config
			// details are not sent.
			if (resultJson.has("error")) {
				sendObj = resultJson.getJSONObject("error");
				if ("5490".equals(sendObj.optString("code"))) {
					deleteVoipMonitor(configMap);
					Thread.sleep(1000 * 10);
					resultString = client.addIpslaMonitor(configMap);
					resultJson = new JSONObject(resultString);
				}
				
				if (resultJson.has("error")) {
					sendObj.put("ADDVOIPMONITOR", monitorName);
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
					return;
				} else {
					EUMLog.log("NETWORK","[VoIP Util]Add VoIP Monitor Error Message sent to Server: " + sendObj);
				}
			}
		} catch (Exception ex) {
			// A reply that is not JSON lands here and still falls through to sending config
			// details with the raw reply string.
			EUMLog.log("NETWORK", "[VoIP Util]Add VoIP Monitor Error Handling Exception" + ex);
		}
		sendVoipConfigDetailsToServer(monitorName, resultString);
	}

	public static void manageVoipMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(27);
		String monitorName = configMap.get("monitorName");
		// A name that cannot be resolved yields probe id "0", which is still sent in the request.
		String probeId = getProbeIdForMonitorName(monitorName, client);
		// A missing operation counts as ACTIVATE; any value other than ACTIVATE maps to disable.
		String operation = configMap.getOrDefault("operation", "ACTIVATE").equals("ACTIVATE") ? "enable" : "disable";
		Map<String, String> params = new HashMap<String, String>();
		params.put("operation", operation);
		params.put("probeId", probeId);
		String resultString = client.suspendOrActivateIpslaMonitor(params);
		EUMLog.log("NETWORK", "[VoIP Util]Manage VoIP Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " | " + NetworkConstants.sanitizeDO(params) + " |  result : " + resultString);
	}

	public static void deleteVoipMonitor(Map<String, String> configMap) {
		RestAPIClient client = new RestAPIClient(27);
		String monitorName = configMap.get("monitorName");
		String probeId = getProbeIdForMonitorName(monitorName, client);
		Map<String, String> params = new HashMap<String, String>();
		params.put("probeId", probeId);
		String resultString = client.deleteIpslaMonitor(params);
		EUMLog.log("NETWORK", "[VoIP Util]Delete VoIP Monitor for : " + NetworkConstants.sanitizeDO(configMap) + " | " + NetworkConstants.sanitizeDO(params) + " |  result : " + resultString);
	}

	public static String getProbeIdForMonitorName(String monitorName) {
		return VoipUtil.getProbeIdForMonitorName(monitorName, new RestAPIClient(27));
	}

	public static String getProbeIdForMonitorName(String monitorName, RestAPIClient client) {
		// Stays "0" when the query fails, returns no row, or the row lacks probe_id;
		// getJSONObject(0) throws on an empty result and the catch keeps this default.
		String probeId = "0";
		// Quotes in the name are doubled so they stay inside the SQL literal
		String safeMonitorName = monitorName == null ? null : monitorName.replace("'", "''");
		// Example: the name Lab's Phone is queried as 'Lab''s Phone', and a null name becomes the
		// text 'null'.
		String query = "select probe_id from probegroup where targetdisplayname = '" + safeMonitorName + "'";
		try {
			JSONObject resultJson = RestAPIClient.parseQueryResult(client.submitQuery(query)).getJSONObject(0);
			probeId = resultJson.optString("probe_id", "0");	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return probeId;
	}
	
	public static void pollVoipMonitor(Map<String, String> configMap) {
		try {
			String monitorName = configMap.get("monitorName");
			// The single-entry map limits the scheduled VoipDataSender to this probe id, and
			// dcType 2 is passed to the sender and on to its collectors.
			String probeId = getProbeIdForMonitorName(monitorName);
			HashMap<String, String> monitorMap = new HashMap<String, String>();
			monitorMap.put(probeId, monitorName);
			VoipDataSender voipDCTaskThread = new VoipDataSender(monitorMap, 2);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(voipDCTaskThread, 0, 0);
			EUMLog.log("NETWORK", "[MEOpmanagerController] : VoIP File Uploader completed for 'poll now'.");
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[MEOpmanagerController] : Exception in poll now option of VoIP Monitor");
		}
	}
	
	public static void sendVoipConfigDetailsToServer(String monitorName, String addMonitorResultJsonString) {
		// The probe id is looked up again by name, so the monitor must already be visible to the
		// query.
		String probeId = getProbeIdForMonitorName(monitorName);
		RestAPIClient client = new RestAPIClient(27);
		Map<String, String> params = new HashMap<String, String>();
		params.put("probeId", probeId);
		params.put("monitorType", "voip");
		String resultString = client.getIpslaMonitorDetails(params);
		try {
			JSONObject sendObj = new JSONObject(resultString);
			boolean isConfigDetailsPopulated = populateIpslaConfigDetails(sendObj, probeId);
			// Details are sent even when the extra database columns could not be added; only a log
			// line records that.
			if (!isConfigDetailsPopulated) {
				EUMLog.log("NETWORK", "[VoipUtil] :Config Details not updated properly for Probe ID: " + probeId);						
			}
			sendObj.put("ADDVOIPMONITOR", monitorName);
			// Here addMonitorResponse holds the raw add reply string, whereas the bulk report
			// below stores true.
			sendObj.put("addMonitorResponse", addMonitorResultJsonString);
			EUMLog.log("NETWORK", "[VoipUtil] : Sending VoIP Config Details to Server. Probe ID: " + probeId + " | Config Data: " + sendObj);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[VoipUtil] : Exception in send VoIP Config Details");
		}
	}
	
	/**
	 * Adds the operation id, ports, MOS advantage factor and type of service from the probe's
	 * database row to sendObj as strings, and returns whether a row was found. Long.parseLong
	 * keeps a non-numeric probe id out of the SQL: it throws, the catch logs it, and false is
	 * returned.
	 */
	private static boolean populateIpslaConfigDetails(JSONObject sendObj, String probeId) {
		boolean isValuesPopulated = false;
		try {
			RestAPIClient client = new RestAPIClient(27);
			String query = "SELECT probegroup.operation_id, ipslavoipjitterdetails.destination_port, ipslavoipjitterdetails.mos_adv_factor, " +
					"ipslavoipjitterdetails.type_of_service, ipslavoipjitterdetails.source_port from probegroup " +
					"inner join ipslavoipjitterdetails on probegroup.probegroup_id = ipslavoipjitterdetails.probegroup_id " +
					"where probegroup.probe_id = " + Long.parseLong(probeId);
			// optJSONObject returns null rather than throwing when no row matches.
			JSONObject queryResult = RestAPIClient.parseQueryResult(client.submitQuery(query)).optJSONObject(0);
			if (queryResult != null) {
				sendObj.put("operation_id", queryResult.optString("operation_id"));
				sendObj.put("destination_port", queryResult.optString("destination_port"));
				sendObj.put("mos_adv_factor", queryResult.optString("mos_adv_factor"));
				sendObj.put("type_of_service", queryResult.optString("type_of_service"));
				sendObj.put("source_port", queryResult.optString("source_port"));
				isValuesPopulated = true;
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[VoipUtil] : Exception in getting VoIP Operation ID for probeID" + probeId);
		}
		return isValuesPopulated;
	}
	
	/**
	 * Builds one message that holds config details for every VoIP monitor and schedules it once;
	 * it returns the empty Properties created here.
	 */
	public static Properties sendAllVoIPConfigDetailsToServer() {
		Properties retProp = new Properties();
		JSONObject monitorObj;
		JSONObject sendObj = new JSONObject();
		JSONArray configDetailsList = new JSONArray();
		RestAPIClient client = new RestAPIClient(27);
		JSONArray monitorsList = client.listIpslaDevices("voip");
		if (monitorsList != null && monitorsList.length() > 0) {
			for (int itr = 0; itr < monitorsList.length(); itr++) {
				// Failures are caught per monitor, so a bad entry is skipped and the rest are
				// still reported.
				try {
					JSONObject ipslaMonitorJson = monitorsList.getJSONObject(itr);
					String monitorName = ipslaMonitorJson.getString("monitorName");
					String probeId = ipslaMonitorJson.get("probeId").toString();
					Map<String, String> params = new HashMap<String, String>();
					params.put("probeId", probeId);
					params.put("monitorType", "voip");
					String resultString = client.getIpslaMonitorDetails(params);
					monitorObj = new JSONObject(resultString);
					populateIpslaConfigDetails(monitorObj, probeId);
					monitorObj.put("ADDVOIPMONITOR", monitorName);
					monitorObj.put("addMonitorResponse", true);
					configDetailsList.put(monitorObj);
				} catch (Exception ex) {
					EUMLog.log("NETWORK", "[VoipUtil] : Exception in sendAllVoIPConfigDetailsToServer");
				}
			}
		}
		
		// Nothing is sent when no monitor produced details.
		if (configDetailsList.length() > 0) {
			try {
				sendObj.put("SENDALLVOIPCONFIGDETAILS", true);
				sendObj.put("configDetails", configDetailsList);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
			} catch (Exception ex) {
				EUMLog.log("NETWORK", "[VoipUtil] : Exception in scheduling sendAllVoIPConfigDetailsToServer");
			}
		}
		return retProp;
	}
}
