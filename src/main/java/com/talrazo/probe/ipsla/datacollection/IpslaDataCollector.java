/*
 * Formats the raw IPSLA data already gathered in a shared IpslaDCData into one output JSON per
 * monitor, for a batch of monitors given as probe id to monitor name. The format is the config
 * entry named monitorType plus "_dc_json_format". Each format key becomes an output key whose
 * value is fixed text, a named raw field, or the raw field of the same name. run times
 * startDataCollection, which formats each probe's raw JSON and adds it under the monitor name to
 * IpslaDCData's static output, shared by all batches.
 */
package com.talrazo.probe.ipsla.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipsla.util.IpslaDCUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpslaDataCollector implements Runnable {

	JSONArray monitorsJsonArray;
	Map<String, String> monitorsListMap;
	JSONObject dcConfigJson;
	JSONObject dcJsonFormat = null;
	JSONObject monitorsJsonObject = null;
	IpslaDCData dcData;
	int dcType;
	String jsonKey;
	String monitorType;

	public IpslaDataCollector(JSONArray monitorsJsonArray, Map<String, String> monitorsListMap, JSONObject dcConfigJson, IpslaDCData dcData, int dcType, String monitorType) {
		this.monitorsJsonArray = monitorsJsonArray;
		this.monitorsListMap = monitorsListMap;
		this.monitorType = monitorType;
		this.jsonKey = monitorType+"_dc_json_format";
		this.dcConfigJson = dcConfigJson.optJSONObject(jsonKey);
		// getJSONObject throws when the format entry is missing, which leaves dcJsonFormat null so
		// that startDataCollection reloads the config.
		try{ this.dcJsonFormat = dcConfigJson.getJSONObject(jsonKey); } catch (JSONException e) { e.printStackTrace(); }
		this.dcData = dcData;
		this.dcType = dcType;
		getMonitorsJsonObject();
	}

	@Override
	public void run() {
		long startTime = new Date().getTime();
		EUMLog.log("IPSLADC", IpslaDCData.IPSLA_LOG_TEXT+"Going to start IPSLA Data Collection Thread for devices : " + this.monitorsListMap);
		startDataCollection();
		EUMLog.log("IPSLADC", IpslaDCData.IPSLA_LOG_TEXT+"IPSLA Thread for the devices : " + this.monitorsListMap + " completed in " + (new Date().getTime() - startTime)+ "ms.");
	}


	/**
	 * Formats the collected raw data of each monitor in this thread and adds it to the output data.
	 */
	private void startDataCollection() {
			try{
				// A missing format is fetched again from IpslaDCUtil and becomes both the null
				// check and the mapping that formatMonitorDCJson walks. A failure here is only
				// logged.
				if(this.dcJsonFormat == null){
					this.dcJsonFormat = IpslaDCUtil.getConfigJson().getJSONObject(jsonKey);
					this.dcConfigJson = this.dcJsonFormat;
				}
			}catch (Exception ex){ EUMLog.log("IPSLADC", IpslaDCData.IPSLA_LOG_TEXT+"IPSLA DC failed for devices : " + this.monitorsListMap.values()); }
		JSONObject collectedRawData = this.dcData.getCollectedRawData();

		//Looping through all devices in the thread.
		for (String probeId : this.monitorsListMap.keySet()) {

				String monitorName =  this.monitorsListMap.get(probeId);
				JSONObject rawDataJson = collectedRawData.optJSONObject(probeId);

				//Format the raw data of the monitor and add it to the output
				if (rawDataJson != null) {
					// Output is keyed by monitor name, so when two probes share a name only the
					// one handled last remains.
					JSONObject monitorDCJson = formatMonitorDCJson(rawDataJson);
					try {
						IpslaDCData.addToOutputDCData(monitorName, monitorDCJson);
					} catch (JSONException e) {
						EUMLog.log("IPSLADC", IpslaDCData.IPSLA_LOG_TEXT+"IPSLA JSONException fetching data for monitor : " + monitorName);
						e.printStackTrace();
					}
				} else
					EUMLog.log("IPSLADC", IpslaDCData.IPSLA_LOG_TEXT+"IPSLA Data Collection failed for device : " + this.monitorsListMap.get(probeId));

		}
	}

	/**
	 * Example: format {"type":"const_WAN","rtt":"avg_rtt","state":""} over raw {"avg_rtt":"23
	 * ms","state":"up"} gives {"type":"WAN","rtt":"23","state":"up"}. Format keys with no raw
	 * field become empty strings.
	 */
	private JSONObject formatMonitorDCJson(JSONObject rawDataJson) {

		JSONObject monitorDCJson = new JSONObject();

		Iterator<String> keys = dcConfigJson.keys();

		while(keys.hasNext()){

			String key = keys.next();
			String value = dcConfigJson.optString(key);

			try {

				if(!value.isEmpty()){

					if(value.contains("const_")){
						// Keeps only the text after the first "const_", wherever it sits in the
						// value, so "x_const_A" also yields "A".
						value = value.substring(value.indexOf("const_")+"const_".length());
						monitorDCJson.put(key,value);
					}
					else
						monitorDCJson.put(key, getProperData(rawDataJson,value));
				}
				else
					monitorDCJson.put(key, getProperData(rawDataJson,key));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return monitorDCJson;
	}

	private String getProperData(JSONObject json,String key){

		// A missing field gives "". A number followed by "ms" loses that unit, so "23 ms" gives
		// "23" and "items" stays "items".
		String val = json.opt(key)==null?"":json.opt(key).toString().trim();
		// substring drops the last two characters, the "ms", and the final trim removes any spaces
		// left between the number and the unit.
		String value = val.matches("[-+]?[0-9.]+\\s*ms")?val.substring(0,val.length()-2):val;
		return value.trim();
	}
	/**
	 * Indexes the full monitor array by targetDeviceName. A later entry with the same name
	 * replaces an earlier one, and any failure leaves monitorsJsonObject null.
	 */
	private void getMonitorsJsonObject(){
		try {
			JSONObject json = new JSONObject();
			for (int i = 0; i < this.monitorsJsonArray.length(); i++) {
				JSONObject js =this.monitorsJsonArray.optJSONObject(i);
				json.put(js.optString("targetDeviceName"), js);
			}
			this.monitorsJsonObject = json;
		} catch(Exception ex){}

	}

}
