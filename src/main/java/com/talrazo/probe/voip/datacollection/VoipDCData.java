/*
 * Runs every data-collection entry of the VOIP config once, inside the constructor, and merges the
 * results into collectedRawData, which callers read afterwards. Query entries return rows that
 * processFetchedQueryResult groups by probe_id before putDataToCollectedRawData merges them per
 * probe. The monitor-list API entry reuses the monitors passed in, keyed by probeId, instead of
 * calling out. Other API entries copy chosen response fields to top-level keys. The config is held
 * in a static field, so once loaded it is shared by every instance.
 */
package com.talrazo.probe.voip.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.voip.util.VoipDCUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipDCData {

	private static JSONObject dcConfigJson = null;
	private JSONObject rawDCData = null;
	private JSONArray monitorsList;
	private JSONObject listMonitorsAPIJson;
	private JSONObject collectedRawData = new JSONObject();
	
	public JSONObject getCollectedRawData() {
		return collectedRawData;
	}
	
	/**
	 * Loads the config only while the static cache is empty; the constructor stores the result so
	 * that later calls and instances reuse it.
	 */
	public JSONObject getDCConfigJson(){
		return dcConfigJson == null ? VoipDCUtil.getConfigJson() : dcConfigJson;
	}
	
	public VoipDCData(JSONArray monitorList) {
		this.monitorsList = monitorList;
		dcConfigJson = getDCConfigJson();
		// Must run before collectAllData, which reads listMonitorsAPIJson.
		getMonitorsJsonObject();
		collectAllData();
	}
	
	private void collectAllData(){
		//Executing and mapping the results back
		JSONArray dcQueryJsonArray = getDCConfigJson().optJSONArray("VOIP");
		getDCConfigJson().optJSONObject("dc_json_format");
		
		// Each entry has its own try, so a failing entry is logged and the remaining entries still
		// run.
		for (int i = 0; i < dcQueryJsonArray.length(); i++) {
			try {
				JSONObject dcQueryJson = dcQueryJsonArray.getJSONObject(i);
				
				boolean isQueryMethod = "QUERY".equals(dcQueryJson.optString("dc_method")) ;

				String query = null;
				
				if(isQueryMethod){
					query = dcQueryJson.optString("select_query");
					RestAPIClient client = new RestAPIClient(27);
					String response = client.submitQuery(query);
					JSONArray resultJsonArray = RestAPIClient.parseQueryResult(response);
					JSONObject resultJson = processFetchedQueryResult(resultJsonArray);
					putDataToCollectedRawData(resultJson,collectedRawData);
				}
				else{
					String api = dcQueryJson.optString("api");
					if(api.equals("/api/json/admin/getIpslaMonitors")){
						putDataToCollectedRawData(listMonitorsAPIJson, collectedRawData);
						continue;
					}
					
					JSONObject params = dcQueryJson.optJSONObject("params");
					Map<String,String> paramsMap = NetUtils.jsonToMap(params);
					JSONObject attributes = dcQueryJson.optJSONObject("attributes");
					// Any method value other than "POST" is sent as GET.
					String requestType = dcQueryJson.optString("method").equals("POST")?"POST":"GET";
					RestAPIClient client = new RestAPIClient(27);
					String resultString  = client.directQueryToOPM(api,paramsMap,requestType); 
					JSONObject resultJson = null;

					// An object response is used whole; an array response contributes only its
					// first element.
					if(resultString.startsWith("{")){
						resultJson = new JSONObject(resultString);
					}
					else if(resultString.startsWith("["))
					{
						JSONArray jArr = new JSONArray(resultString);
						resultJson = jArr.optJSONObject(0);
					}
					else
					{
						EUMLog.log("NETWORK","[VoIP DC Util]API DC exception for API : "+api);
					}
					
					// Each attributes pair maps an output key to a response field, e.g.
					// {"rtt":"avgRtt"} stores the response's avgRtt under rtt.
					Iterator<String> apiItr = attributes.keys();
					
					while(apiItr.hasNext()){
						String key = apiItr.next();
						String apiAttributeName = attributes.optString(key);
						try {
							collectedRawData.put(key,resultJson.optString(apiAttributeName));
						} catch (JSONException e) {
								e.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				EUMLog.log("NETWORK","[VoIP DC Util]DC JSON Format Exception : "+dcQueryJsonArray+"for Index : "+i);
			}
		}
	}

	/**
	 * A new probe id is added whole, while an existing one gets the new fields written into it, so
	 * {"p1":{"a":1}} plus {"p1":{"b":2}} gives {"p1":{"a":1,"b":2}}; equal field names take the
	 * newer value.
	 */
	private void putDataToCollectedRawData(JSONObject resultJson,JSONObject collectedRawData){
		if(resultJson == null || collectedRawData == null)
			return;

		resultJson.keys().forEachRemaining(keyObj ->
		{
			String probe_id = keyObj.toString();
			try {
				if(collectedRawData.has(probe_id))
				{
					putAllJsonToRawData(resultJson.optJSONObject(probe_id),collectedRawData,probe_id);
				}
				else
				{
					collectedRawData.put(probe_id,resultJson.opt(probe_id));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Keys each row by its probe_id; when several rows share an id, only the first is kept.
	 */
	private JSONObject processFetchedQueryResult(JSONArray resultJsonArray){
		JSONObject retJson = new JSONObject();
		for(int i = 0; i < resultJsonArray.length(); i++)
		{
			JSONObject json = resultJsonArray.optJSONObject(i);
			String probe_id = json.optString("probe_id");
			try {
				if(!retJson.has(probe_id))
					retJson.putOpt(probe_id, json);
			} catch (JSONException e) {
				EUMLog.log("NETWORK","[VoIP DC Util]Query Fetch processing exception : "+resultJsonArray+"index : "+i);
				e.printStackTrace();
			}
		}
		return retJson;
	}
	
	private void putAllJsonToRawData(JSONObject jsonData, JSONObject collectedRawData,String probe_id) {
		jsonData.keys().forEachRemaining(keyObj -> {
			String key = keyObj;
			try {
				collectedRawData.getJSONObject(probe_id).put(key,jsonData.opt(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * A later monitor with the same probeId replaces an earlier one; on any exception
	 * listMonitorsAPIJson stays null, and putDataToCollectedRawData then skips it.
	 */
	private void getMonitorsJsonObject() {
		try {
			JSONObject json = new JSONObject();
			for(int i = 0;i<monitorsList.length();i++)
			{
				JSONObject js = monitorsList.optJSONObject(i);
				json.put(js.optString("probeId"),js);
			}
			listMonitorsAPIJson = json;
		} catch (Exception e) {

		}
	}
}
