/*
 * Fetches one backup from the server with a GET named "getNCMBackupData", sending the given backup
 * details as the backup_details parameter. handleResponse decrypts and parses the reply into
 * backupJson, and getBackupData reads that field afterwards. The field stays null when the call
 * fails, the status is not 200, or decrypting or parsing throws.
 */
package com.talrazo.probe.ncm.backup;

import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.ncm.util.NCMHttpClient;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.util.NetflowUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NCMBackupDataFetcher extends NCMHttpClient {
	
	/**
	 * Sent unchanged as the parameter value; NCMBackupHandler passes the still-encrypted details
	 * here.
	 */
	String backupDetails = null;
	JSONObject backupJson = null;

	public NCMBackupDataFetcher(String backupDetails) {
		super("getNCMBackupData", HttpMethod.GET);
		this.backupDetails = backupDetails;
	}
	
	@Override
	public Map<String, String> getCustomParams() {
		Map<String, String> params = new HashMap<String, String>() {{
			put("backup_details", backupDetails);
		}};
		return params;
	}
	
	@Override
	public void doBeforeInvokingUrl(String file) {
		NCMLogger.log("[NCMBackupFetcher] : Going to fetch NCM Backup Data for : " + backupDetails);
	}
	
	@Override
	public void handleResponse(Response resp, String file, Throwable thr)
	{
		try{
		// resp is checked for null before getStatusCode is called, so a missing response is logged
		// rather than thrown.
		if(isExceptionOrError(thr) || resp == null || resp.getStatusCode() != 200)
		{
			NCMLogger.log("[NCMBackupFetcher] : Error while getting NCM Backup Data from server : " + resp);
			return;
		}
		try {
			String response = getResponse(resp);
			// The body is decrypted before parsing; an exception in either step is caught below
			// and leaves backupJson null.
			response = NetflowUtil.decrypt(response);
			NCMLogger.log("[NCMBackupFetcher] : NCM Config Data received size : " + response.length());
			backupJson = new JSONObject(response);
		} catch (Exception e) {
			NCMLogger.log("[NCMBackupFetcher] : Exception while parsing the Backup data : ", e);
		}
		} catch (Exception e){   
			NCMLogger.log("Exception in NCMBackupFetcher::handleResponse : ", e);
		}
	}

	public JSONObject getBackupData() {
		return backupJson;
	}

}
