package com.talrazo.probe.ipsla.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipsla.util.IpslaDCUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to collect all the data regarding the IPSLA.
 * Collecting either through RAW API or through DataBase Query.
 */

public class IpslaDCData {

    /**
     * Static, so every instance shares one config. After the first successful load,
     * getDCConfigJson returns it and never reloads.
     */
    private static JSONObject dcConfigJson = null;
    /**
     * Static output shared by all collectors and monitor types. Keys are monitor names, so a
     * repeated name replaces the earlier entry.
     */
    private static JSONObject outputDCData=null;
	private JSONArray monitorsList;
	private JSONObject listMonitorsAPIJson;
    public static final String IPSLA_LOG_TEXT = " [ IPSLA Data Collector ] ";
    private JSONObject collectedRawData = new JSONObject();

    public JSONObject getCollectedRawData() { return collectedRawData; }

    public JSONObject getDCConfigJson(){
        return dcConfigJson == null ? IpslaDCUtil.getConfigJson() : dcConfigJson;
    }

	/**
	 * Constructor for IPSLA DC Data.
	 * In this, Data Collection is started from here with the master monitorsList and monitorType.
	 *
	 * @param monitorList - all the ipsla monitors.
	 * @param monitorType - WAN or VOIP
	 */
    public IpslaDCData(JSONArray monitorList, String monitorType){
		this.monitorsList = monitorList;
		// Writes the shared static field through the instance.
		this.dcConfigJson = getDCConfigJson();
		// Must run before collectAllData, because the getIpslaMonitors entry reads
		// listMonitorsAPIJson instead of calling the API.
		getMonitorsJsonObject();
		collectAllData(monitorType);
	}

	/**
	 * Method which iterates through the DCConfigJson and fill up the collectedRawData with the resultJson Looping through the Particular type Array ( Querys )
	 *
	 * @param monitorType - WAN or VOIP
	 */
	private void collectAllData(String monitorType){

        // Only the exact string "wan" selects WANRTT; any other type, including null, reads the
        // VOIP entries.
        String jsonKey="VOIP";
        if("wan".equals(monitorType))
            jsonKey="WANRTT";

    	JSONArray dcQueryJsonArray = getDCConfigJson().optJSONArray(jsonKey);

    	// The config must hold an array under jsonKey, since it is used without a null check.
    	for (int i = 0; i < dcQueryJsonArray.length(); i++){

    		// Each entry fails on its own: an error is logged and the remaining entries still run.
    		try{

                JSONObject dcQueryJson = dcQueryJsonArray.getJSONObject(i);
                boolean isQueryMethod = "QUERY".equals(dcQueryJson.optString("dc_method"));
                if(isQueryMethod){

                    String query = dcQueryJson.optString("select_query");
                    RestAPIClient client = new RestAPIClient(31);
                    JSONArray resultJsonArray = RestAPIClient.parseQueryResult(client.submitQuery(query));

                    //Method which loops through all the data from the query result and put to the collected data.
                    JSONObject resultJson = processFetchedQueryResult(resultJsonArray);
                    putDataToCollectedRawData(resultJson, collectedRawData);

                }
                else{
                    String api = dcQueryJson.optString("api");
                    // The monitor list fetched by the sender is reused here, keyed by probeId,
                    // instead of a second call.
                    if(api.equals("/api/json/admin/getIpslaMonitors")){
                    	putDataToCollectedRawData(listMonitorsAPIJson, collectedRawData);
                    }
					else{
						JSONObject params = dcQueryJson.optJSONObject("params");
						Map<String, String> paramsMap = NetUtils.jsonToMap(params);
						JSONObject attributes = dcQueryJson.optJSONObject("attributes");
						// Any method other than "POST" is sent as GET.
						String requestType = "POST".equals(dcQueryJson.optString("method")) ? "POST" : "GET";

						RestAPIClient client = new RestAPIClient(31);
						String resultString = client.directQueryToOPM(api, paramsMap, requestType);
						JSONObject resultJson = null;
									   // An object response is used whole and an array response
									   // uses only its first element. Anything else leaves
									   // resultJson null, so the attribute loop below throws and
									   // the outer catch logs the entry.
									   if(resultString.startsWith("{"))
						                  resultJson = new JSONObject(resultString);
						               else if(resultString.startsWith("["))
						                          {
						                              JSONArray jArr = new JSONArray(resultString);
						                              resultJson = jArr.optJSONObject(0);
						                          } else {
						                          	EUMLog.log("NETWORK", "[IPSLA DC Util]API DC exception for API : " + api);
						                          }
						// attributes maps an output key to an API field name. Values go to the top
						// level of collectedRawData, not under a probe_id, and a missing field
						// becomes "".
						Iterator apiItr = attributes.keys();
						while (apiItr.hasNext()) {
							String key = (String) apiItr.next();
							String apiAttributeName = attributes.optString(key);
							try {
								collectedRawData.put(key, resultJson.optString(apiAttributeName));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

                }

            }catch(Exception ex){
				EUMLog.log("NETWORK", "[IPSLA DC Util]DC JSON Format Exception : " + dcQueryJsonArray + "for Index : " + i);
			}
        }
    }

	/**
	 * Put data of resultJson to the collectedRawData based on the probe_id in the resultJson. If not put it directly.
	 *
	 * @param resultJson    - Fetched Data of particular id.
	 * @param collectedRawData - Collected Data of all ids.
	 */
	private void putDataToCollectedRawData(JSONObject resultJson, JSONObject collectedRawData){
		// Merge rule: an existing probe_id gets the new fields copied into it, overwriting
		// same-named fields. A new probe_id gets the value stored as it is.
		if (resultJson == null || collectedRawData == null) return;

		Iterator<String> keys = resultJson.keys();
		while (keys.hasNext()) {
			String probe_id = keys.next();
			try {

				//if probe_id is available, loop through to its fields and put to the collectedRawData. If not directly put it.
				if (collectedRawData.has(probe_id)) {

					putAllJsonToRawData(resultJson.optJSONObject(probe_id), collectedRawData, probe_id);

				} else {
					collectedRawData.put(probe_id, resultJson.opt(probe_id));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Processing the query resulted Json and put the data with probe_id as the container Json field and the remaining fields as sub keys.
	 *
	 * @param resultJsonArray - Resulting JSONArray from the database of IPSLA.
	 * @return - Formatted Json for the fetched Query.
	 */
	private JSONObject processFetchedQueryResult(JSONArray resultJsonArray){

		// Groups rows by probe_id, keeping only the first row per id. For example, rows
		// {probe_id:5,a:1} and {probe_id:5,a:2} give {"5":{probe_id:5,a:1}}. Rows without probe_id
		// are grouped under "".
		JSONObject retJson = new JSONObject();
		for (int i = 0; i < resultJsonArray.length(); i++) {

			JSONObject json = resultJsonArray.optJSONObject(i);
			String probe_id = json.optString("probe_id");
			try {
				if (!retJson.has(probe_id)) {
						retJson.putOpt(probe_id, json);
				}
			} catch (JSONException e) {
				EUMLog.log("NETWORK", "[IPSLA DC Util]Query Fetch processing exception : " + resultJsonArray + "index : " + i);
				e.printStackTrace();
			}
		}

		return retJson;
	}

	/**
	 * Put all the data of the jsonData to the collectedRawData Based on the probe_id
	 *
	 * @param jsonData         - Json data to be put.
	 * @param collectedRawData - Collected Data of all the probe_id's
	 * @param monitor_id       - probe_id of the jsonData
	 */
	private void putAllJsonToRawData(JSONObject jsonData, JSONObject collectedRawData, String monitor_id) {

		// Copies fields into the existing entry, so a later query overrides earlier values of the
		// same field name.
		Iterator<String> keys = jsonData.keys();

		while (keys.hasNext()) {

			String key = keys.next();
			try {
				//Put data from jsonData to the collectedRawData particular probe_id
				collectedRawData.getJSONObject(monitor_id).put(key, jsonData.opt(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Keyed by probeId to match the probe_id layout of query results; a duplicate probeId keeps
	 * the last monitor. On any exception the field stays null and the getIpslaMonitors entry
	 * contributes nothing.
	 */
	private void getMonitorsJsonObject() {
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < monitorsList.length(); i++) {
				JSONObject js = monitorsList.optJSONObject(i);
				json.put(js.optString("probeId"), js);
			}
			listMonitorsAPIJson = json;
		} catch (Exception ex) { }

	}

    public static JSONObject getOutputDCData() {
        return outputDCData;
    }

    /**
     * Called once per sender run, before all monitor types are collected.
     */
    public static void resetOutputDCData() {
        outputDCData = new JSONObject();
    }

    public static void addToOutputDCData(String key, JSONObject value) {
        if (outputDCData == null) {
            outputDCData = new JSONObject();
        }
        outputDCData.put(key, value);
    }
}
