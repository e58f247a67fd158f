/*
 * Builds a static list of table configurations, one NetflowDCTableConfig for each entry of the
 * "data_tables" array in the given JSON; getDcTableConfigs returns null until setConfig has run.
 */
package com.talrazo.probe.netflow.config.dc;

import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowDCConfig {

	private static ArrayList<NetflowDCTableConfig> dcTableConfigs = null;
	
	public static ArrayList<NetflowDCTableConfig> getDcTableConfigs() {
		return dcTableConfigs;
	}

	public static void setConfig(JSONObject dcConfig) {
		try {
			// The list is replaced before parsing starts, so if an entry throws, the exception is
			// logged and the list keeps only the entries added before it.
			dcTableConfigs = new ArrayList<NetflowDCTableConfig>();
			JSONArray dcDataTables = dcConfig.getJSONArray("data_tables");
			for(int i = 0; i < dcDataTables.length(); i++) {
				NetflowDCTableConfig dcTableConfig = new NetflowDCTableConfig(dcDataTables.getJSONObject(i));
			dcTableConfigs.add(dcTableConfig);
			}
		}catch(Exception e) {
			NetflowLogger.log("[NetflowDCConfig] : Exception in NetflowDCConfig::setConfig : ",e);
		}
		
	}
}
