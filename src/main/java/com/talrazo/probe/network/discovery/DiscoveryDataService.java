/*
 * Builds the parameters for one call to the discovery module endpoint and keeps the response body.
 * The constructor picks the mode. A GET with a discovery id fetches that discovery's config, and a
 * GET with a null id sends no parameters. A POST sends progress text, and the bulk-action form
 * adds bulk fields to a GET. The overridden getCustomParams and handleResponse supply the
 * parameters and receive the result, after which getDiscoveryData returns the body.
 */
package com.talrazo.probe.network.discovery;

import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.http.NetworkHttpClient;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

// Handles GET and POST request to discovery module

public class DiscoveryDataService extends NetworkHttpClient {

	private String discoveryId = null;

	/**
	 * Raw response body. It is set only on HTTP 200, so it stays null after a failed call and
	 * callers must check for null.
	 */
	private String discoveryData = null;

	private boolean isBulkAction = false;
	private String bulkActionReportId = null;
	private String bulkActionType = null;
	private JSONArray devicesToUpdate = null;

	public String getDiscoveryData() {
		return discoveryData;
	}

	private final String logText = "[DiscoveryDataService] : ";
	private String response;
	/**
	 * Tracks the method separately from the superclass so getCustomParams can branch on it. Only
	 * the POST constructor changes it.
	 */
	private String httpMethod = "GET";
	private String postData = null;

	protected DiscoveryDataService(String discoveryId) { // GET
		super("NetworkDiscovery", HttpMethod.GET);
		this.discoveryId = discoveryId;
		EUMLog.log("NETWORK", logText + "Getting discovery config for: " + discoveryId);
	}

	protected DiscoveryDataService(String discoveryId, String postData) { // POST
		super("NetworkDiscovery", HttpMethod.POST);
		this.httpMethod = "POST";
		this.discoveryId = discoveryId;
		this.postData = postData;
		EUMLog.log("NETWORK", logText + "Updating discovery progress for: " + discoveryId);
	}

	protected DiscoveryDataService(String discoveryId, boolean isBulkAction, String bulkActionReportId,
			String bulkActionType, JSONArray devicesToUpdate) { // GET
		this(discoveryId);
		// When isBulkAction is false the bulk fields stay null and the request is a plain GET for
		// the discovery.
		if (isBulkAction) {
			this.isBulkAction = true;
			this.bulkActionReportId = bulkActionReportId;
			this.bulkActionType = bulkActionType;
			this.devicesToUpdate = devicesToUpdate;
		}
		EUMLog.log("NETWORK", logText + "Getting bulk action config for " + discoveryId + ": " + isBulkAction);
	}

	@Override
	public Map<String, String> getCustomParams() {
		Map<String, String> paramsMap = new HashMap<>();
		// A null id yields an empty map, as used when asking for every incomplete discovery.
		if (discoveryId != null) {
			if (httpMethod.equals("GET")) {
				paramsMap.put("discoveryId", discoveryId);
				if (isBulkAction) {
					paramsMap.put("isBulkAction", "true");
					// String.valueOf turns a null report id or type into the text "null" rather
					// than leaving the parameter out.
					paramsMap.put("bulkActionReportId", String.valueOf(bulkActionReportId));
					paramsMap.put("bulkActionType", String.valueOf(bulkActionType));
					paramsMap.put("devicesToUpdate", devicesToUpdate.toString());
				}
			} else if (httpMethod.equals("POST") && postData != null) {
				paramsMap.put("discoveryProgress", postData);
			}
		}
		return paramsMap;
	}

	@Override
	public void handleResponse(Response resp, String zipFile, Throwable thr) {

		// A non-200 reply is only logged, and any earlier discoveryData is left unchanged.
		if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
			EUMLog.log("NETWORK",
					logText + "Error in DiscoveryDataService response for discovery Id: " + discoveryId + ", Status Code: " + resp.getStatusCode());
		} else {
			// The bytes are decoded with the platform default charset.
			this.discoveryData = new String(resp.getData());
		}
	}
}
