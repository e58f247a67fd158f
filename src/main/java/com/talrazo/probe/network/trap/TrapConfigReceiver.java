/*
 * Fetches the trap configuration from the server with an HTTP GET that sends the requested
 * fetchType as a custom parameter. The parsed JSON body goes to TrapConfig.setTrapConfig with that
 * same type. The default constructor asks for "ALL", which takes the full-replacement path there.
 */
package com.talrazo.probe.network.trap;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.OldNetworkHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrapConfigReceiver extends OldNetworkHttpClient {

	private HashMap<String, String> params = new HashMap<String, String>();
	
	private String fetchType = "ALL";
	
	public TrapConfigReceiver(String fetchType){
		super("TrapConfigReceiver", HttpMethod.GET);
		this.fetchType = fetchType;
		params.put("fetchType", fetchType);
	}
	
	public TrapConfigReceiver(){
		this("ALL");
	}

	@Override
	public void doBeforeInvokingUrl(String zipFile) {
		// Clears TrapMonitorUtil's scheduled-update flag as the request starts.
		TrapMonitorUtil.isUpdateTrapConfigScheduled = false;
		EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Going to load TRAP_CONFIG from Server");
	}

	@Override
	protected void handleResponse(Response response, String zipFile, Throwable thr) {

		JSONObject trapConfig = null;
		
		try {
			if(response != null) {
				if(response.getStatusCode() == 200) {
					byte[] rspData = response.getData();
					if(rspData.length==0) {
						EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Error : Length is Zero");
					}else {
						trapConfig = new JSONObject(new String(rspData));
						TrapConfig.setTrapConfig(trapConfig, fetchType);
						EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Received TRAP_CONFIG : "+trapConfig);
					}
				}else {
					EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Error in Response, Response Code  : "+response.getStatusCode());
				}		
			} else {
				EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Response is NULL");
			}
		}catch(Throwable th) {
			EUMLog.log("TRAPDC", "[TrapConfigReceiver] : Exception occured : "+trapConfig);
			th.printStackTrace();
		}
	}

	@Override
	public Map<String, String> getCustomParams() {
		// Supplies the fetchType parameter set in the constructor.
		return params;
	}

}
