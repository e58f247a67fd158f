/*
 * Talks to a Cisco ACI controller over its REST API and pings it, returning every result as a
 * JSONObject. The constructor builds the base URL and timeout from the credentials map. login
 * posts the username and password and stores the returned token and urlToken in fields, which
 * every later GET sends as a cookie and challenge header, so GET calls only get data after a
 * successful login. getAllAPIDatas runs the named GET endpoints in sequence, plus paged BGP peer
 * retrieval and an IP address lookup with a fallback, and gathers them under short keys. Failures
 * are logged and turned into empty objects or errMsg codes rather than thrown.
 */
package com.talrazo.probe.ciscoaci.util;

import com.manageengine.eum.ping.datacollection.PingDataCollector;
import com.talrazo.probe.network.datacollection.RestAPIClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for Cisco ACI API Client
 * Handles API calls, authentication, and data processing for Cisco ACI devices
 */
public class CiscoACIAPIClient {
	
	/**
	 * Both tokens stay null until login finds them in the aaaLogin response; processGETAPI reads
	 * them for every request.
	 */
	String token = null;
	String urlToken = null;
	String baseURL = "";
	String ipAddress = "";
	String port;
	String protocol;
	/**
	 * Timeout in seconds; it is passed as is to the ping collector and multiplied by 1000 for HTTP
	 * connect and read timeouts.
	 */
	int timeout = 5;
	
	/**
	 * Constructor for CiscoACIAPIClient
	 * Initializes the client with credentials and IP address
	 * Extracts configuration parameters; SSL trust is set up on each connection opened
	 */
	public CiscoACIAPIClient(Map<String, String> credentials, String ipAddress) {
		port = credentials.get("PORT");
		protocol = credentials.get("PROTOCOL");
		
		
		// Missing or empty PROTOCOL and PORT fall back to https and 443, so the base URL always
		// has a scheme and a port.
		if (protocol == null || protocol.isEmpty()) {
			protocol = "https";
			CiscoACILogger.DCLog("PROTOCOL not found in credentials for " + ipAddress + ", defaulting to https");
		}
		if (port == null || port.isEmpty()) {
			port = "443";
			CiscoACILogger.DCLog("PORT not found in credentials for " + ipAddress + ", defaulting to 443");
		}
	
		baseURL += protocol + "://" + ipAddress + ":" + port;
		this.ipAddress = ipAddress;
		try {
			String timeoutStr = credentials.get("TIMEOUT");
			// For example, TIMEOUT "10" gives 10 seconds, or 10000 ms on each HTTP connection; a
			// null or empty value gives 5, and "abc" throws NumberFormatException and also ends at
			// 5.
			timeout = (timeoutStr != null && !timeoutStr.isEmpty()) ? Integer.parseInt(timeoutStr) : 5;
		} catch (NumberFormatException e) {
			CiscoACILogger.DCLog("Invalid TIMEOUT value in credentials for " + ipAddress + ", defaulting to 5 - " + e.toString());
			timeout = 5;
		}
	}
	
	/**
	 * Pings the Cisco ACI device and returns ping statistics
	 * Sends 4 packets and returns packet loss and response time
	 */
	@SuppressWarnings("unchecked")
	public JSONObject pingIP() {
		JSONObject returnValue = new JSONObject();
		try {
			// The collector is configured through this raw table with the device address and the
			// same timeout used for HTTP calls.
			Hashtable config = new Hashtable<>();
			config.put("mid", ipAddress);
			config.put("locid", "1");
			config.put("a", ipAddress);
			config.put("pc", "4");
            config.put("t", timeout);
            config.put("use_ipv6", false);
			
			PingDataCollector dc = new PingDataCollector();
			dc.startDatacollection(config);
			
            String responseTime = dc.getAvgRTT();
            String packetLoss = dc.getPacketLoss();
            // A null average round-trip time becomes "0" and a null loss becomes "100", so a
            // collector that produced nothing reports the device as down.
            responseTime = (responseTime == null) ? "0" : responseTime;
            packetLoss = (packetLoss == null) ? "100" : packetLoss;
            // Reachability is a string comparison: any loss text other than exactly "100", such as
            // "25", counts as up.
            boolean pingStatus = !"100".equals(packetLoss);

				returnValue.put("pingStatus", pingStatus);
				returnValue.put("packetLoss", packetLoss);
				returnValue.put("responseTime", responseTime);
			
			CiscoACILogger.DCLog("Ping IP result - " + ipAddress + " - " + returnValue);

		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in ping IP " + e.toString());
			e.printStackTrace();
		}
		// If collection throws, the object is returned with whatever keys were already set,
		// possibly none.
		return returnValue;
	}
	
	/**
	 * Authenticates with the Cisco ACI device and extracts authentication tokens
	 */
	@SuppressWarnings("unchecked")
	public JSONObject login(Map<String, String> credentials) {
		HttpURLConnection con = null;
		JSONObject returnResult = null;
		JSONObject finalResponse = null;
		long startTime;
		long elapsedTime;
		String responseLine = null;
			
		try {
			// Builds the body {"aaaUser":{"attributes":{"name":...,"pwd":...}}} from USERNAME and
			// PASSWORD.
			JSONObject cred = new JSONObject();
			cred.put("name", credentials.get("USERNAME"));
			cred.put("pwd", credentials.get("PASSWORD"));

			JSONObject attr = new JSONObject();
			attr.put("attributes", cred);

			JSONObject config = new JSONObject();
			config.put("aaaUser", attr);
			
			// The gui-token-request query asks for the urlToken that processGETAPI later sends as
			// the APIC-challenge header.
			URL url = new URL(baseURL + "/api/aaaLogin.json?gui-token-request=yes");
			con = (HttpURLConnection)url.openConnection();
			RestAPIClient.trustHttps(con);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			con.setDoOutput(true);
			
			// Timing starts before the body is written and stops once the response stream is open,
			// so responseTime covers sending and waiting for the status, not reading the body.
			startTime = System.nanoTime();
			try(OutputStream os = con.getOutputStream()) {
			    byte[] input = config.toString().getBytes("utf-8");
			    os.write(input, 0, input.length);           
			}
	
			// Statuses of 400 and above are read from the error stream so a rejection body can
			// still be parsed; lines are trimmed and joined, and a body that is not JSON throws
			// and ends as RESP_ERR.
			try(BufferedReader br = new BufferedReader(
					  new InputStreamReader(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), "utf-8"))) {
					    elapsedTime = System.nanoTime() - startTime;
					    StringBuilder response = new StringBuilder();
					    responseLine = null;
					    while ((responseLine = br.readLine()) != null) {
					        response.append(responseLine.trim());
					    }
					    finalResponse = new JSONObject(response.toString());
			}
			
			// Every parsed response yields success, LOGIN_ERR or RESP_ERR, each with responseTime
			// in whole milliseconds as text; for example 250000000 ns becomes "250".
			if (finalResponse.has("imdata")) {
				returnResult = new JSONObject();
				JSONArray imdata = (JSONArray)finalResponse.get("imdata");
				if (imdata.length() == 0) {
					CiscoACILogger.DCLog("Login response imdata is empty for " + ipAddress);
					returnResult.put("errMsg", "RESP_ERR");
					returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
					return returnResult;
				}
				
				// Only the first imdata element decides the outcome.
				JSONObject imdataObject = imdata.getJSONObject(0);
				if (imdataObject.has("aaaLogin")) {
					JSONObject aaaLogin = imdataObject.optJSONObject("aaaLogin");
					JSONObject attributes = (aaaLogin != null) ? aaaLogin.optJSONObject("attributes") : null;
					if (attributes != null) {
						// optString with a null default keeps a missing key as null, which the
						// check below reports as RESP_ERR.
						token = attributes.optString("token", null);
						urlToken = attributes.optString("urlToken", null);
					}
					if (token == null || urlToken == null) {
						CiscoACILogger.DCLog("Login response missing token or urlToken for " + ipAddress);
						returnResult.put("errMsg", "RESP_ERR");
						returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
					} else {
						returnResult.put("success", "success");
						returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
						CiscoACILogger.DCLog("Login Successful for " + ipAddress);
					}
				} else if (imdataObject.has("error")) {
					JSONObject error = imdataObject.optJSONObject("error");
					JSONObject attributes = (error != null) ? error.optJSONObject("attributes") : null;
					returnResult.put("errMsg", "LOGIN_ERR");
					returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
				if (attributes != null) {
						CiscoACILogger.DCLog("Login Failed for " + ipAddress + " - Code - " + attributes.opt("code") + " - Text - " + attributes.opt("text"));
					} else {
						CiscoACILogger.DCLog("Login Failed for " + ipAddress + " - error attributes missing");
					}
				} else {
					CiscoACILogger.DCLog("Login response has imdata but no aaaLogin or error for " + ipAddress + " - " + imdataObject);
					returnResult.put("errMsg", "RESP_ERR");
					returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
				}
			} else {
				CiscoACILogger.DCLog("Invalid response for login - " + ipAddress + " - " + finalResponse);
				returnResult = new JSONObject();
				returnResult.put("errMsg", "RESP_ERR");
				returnResult.put("responseTime", "" + TimeUnit.NANOSECONDS.toMillis(elapsedTime));
			}
		} catch(SocketTimeoutException e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "CONN_TIMEOUT_ERR");
			CiscoACILogger.DCLog("Timeout in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} catch(ConnectException e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "CONN_REFUSED_ERR");
			CiscoACILogger.DCLog("Connection refused in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} catch(UnknownHostException e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "CONN_HOST_ERR");
			CiscoACILogger.DCLog("Unknown host in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} catch(SSLException e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "CONN_SSL_ERR");
			CiscoACILogger.DCLog("SSL error in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} catch(IOException e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "CONN_ERR");
			CiscoACILogger.DCLog("IO error in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			returnResult = new JSONObject();
			returnResult.put("errMsg", "RESP_ERR");
			CiscoACILogger.DCLog("Exception in Login - " + ipAddress + " - " + e.toString());
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return for empty imdata.
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					CiscoACILogger.DCLog("Exception in closing Login connection for " + ipAddress + " - " + e.toString());
				}
			}
		}
		return returnResult;
	}
	
	/**
	 * Overloaded method that processes GET API requests using a predefined API name
	 * Used for standard API endpoints defined in CiscoACIConstantsPoller
	 */
	public JSONObject processGETAPI(String requestName) {
		// Without a tenant flag or URL, the name is looked up in CISCOACI_APIS.
		return processGETAPI(requestName, false, null, null);
	}
	
	/**
	 * Overloaded method that processes GET API requests with support for tenant child APIs and custom URLs
	 * Handles three modes: tenant child APIs, direct URL provision, or standard API lookup
	 */
	public JSONObject processGETAPI(String requestName, boolean isTenantChildAPI, String dn, String targetURL) {
		HttpURLConnection con = null;
		try {
			// Tenant mode needs both the flag and a dn, and it replaces any targetURL passed in:
			// the path is /api/node/mo/ plus the dn plus the suffix for requestName in
			// TENANT_CHILD_APIS. The name change only affects log lines.
			if (isTenantChildAPI && dn != null) {
				targetURL = "/api/node/mo/" + dn + CiscoACIConstantsPoller.TENANT_CHILD_APIS.get(requestName);
				requestName = requestName + "_under_tenant";
			} else if (targetURL == null) {
				targetURL = CiscoACIConstantsPoller.CISCOACI_APIS.get(requestName);
			}
			
			// An unknown request name leaves the URL null, and the caller gets an empty object
			// without any connection being made.
			if (targetURL == null) {
				CiscoACILogger.DCLog("Target URL is null for GET API request - " + requestName);
				return new JSONObject();
			}
			
			// Double quotes and pipes in filter expressions are percent-encoded as %22 and %7C
			// before the URL is built; other characters pass unchanged.
			URL url = new URL(baseURL + targetURL.replace("\"", "%22").replace("|", "%7C"));
			con = (HttpURLConnection)url.openConnection();
			RestAPIClient.trustHttps(con);
			con.setRequestMethod("GET");
			// The session comes from the last login; before one, both header values are built from
			// null tokens.
			String cookie = "APIC-cookie=" + token;
			con.setRequestProperty("Cookie", cookie);
			con.setRequestProperty("APIC-challenge", urlToken);
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			
			// Only the normal input stream is read, so an HTTP error status makes getInputStream
			// throw, and the catch below turns it into an empty object.
			try(BufferedReader br = new BufferedReader(
					  new InputStreamReader(con.getInputStream(), "utf-8"))) {
					    StringBuilder response = new StringBuilder();
					    String responseLine = null;
					    while ((responseLine = br.readLine()) != null) {
					        response.append(responseLine.trim());
					    }
					    JSONObject finalResponse = new JSONObject(response.toString());
					    CiscoACILogger.DCLog("GET API Response - " + requestName + " - " + finalResponse);
					    return finalResponse;
			}
			
		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in GET API - " + requestName + " - " + e.toString());
			e.printStackTrace();
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					CiscoACILogger.DCLog("Exception in closing GET API connection for " + requestName + " - " + e.toString());
				}
			}
		}
		// An empty object is the failure signal that callers detect by checking length or imdata.
		return new JSONObject();
	}
	
	/**
	 * Collects all required API data from the Cisco ACI device
	 * Runs different API calls to get fabric health, tenant info, BGP peers, and other system data
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getAllAPIDatas() {
		JSONObject returnResult = new JSONObject();
		// Calls run one after another on the same session; a failed call simply stores an empty
		// object under its key.
		returnResult.put("aciHS", processGETAPI("fabricOverallHealthScore"));
		returnResult.put("fabricHS", processGETAPI("nodeHealthScore"));
		returnResult.put("tenants", processGETAPI("allTenantsAndHealthScore"));
		returnResult.put("epgMembers", processGETAPI("epgMembers"));
		returnResult.put("listOfPods", processGETAPI("listOfPods"));
	    returnResult.put("bgpPeers", processBGPPeersGETAPI());
		JSONObject ipAddressResponse = processIPAddressGETAPI();
		returnResult.put("ipAddress", ipAddressResponse);
		return returnResult;
	}
	
	/**
	 * Fetches IP Address in-band static (addressInBSt) first, then OOB static (addressOoBSt) if needed
	 */
	private JSONObject processIPAddressGETAPI() {
		// The in-band address is used only if its imdata array has entries; the out-of-band
		// response is accepted whenever it has an imdata key, even an empty one.
		JSONObject inBStResponse = processGETAPI("addressInBSt");
		if (inBStResponse != null && inBStResponse.optJSONArray("imdata") != null && inBStResponse.optJSONArray("imdata").length() > 0) {
			return inBStResponse;
		}
		
		JSONObject oobStResponse = processGETAPI("addressOoBSt");
		if (oobStResponse != null && oobStResponse.has("imdata")) {
			return oobStResponse;
		}
		return new JSONObject();
	}
	
	/**
	 * Fetches all BGP peers data with pagination support
	 * Makes multiple API calls with different page numbers until all data is retrieved
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processBGPPeersGETAPI() {
		JSONObject result = new JSONObject();
		try {
			// The page number is appended directly to this URL, so the configured string must end
			// where a page index belongs.
			String baseUrl = CiscoACIConstantsPoller.CISCOACI_APIS.get("bgpPeers");
			if (baseUrl == null) {
				CiscoACILogger.DCLog("bgpPeers API URL not found in CISCOACI_APIS");
				return result;
			}
			
			// Page count is computed assuming 100 records per page.
			int pageSize = 100;
			int page = 0;
			int pages = 0;
			int totalCount = 0;

			String targetURL = baseUrl + page;
			// Passing a null name with an explicit URL selects direct-URL mode; log lines for
			// these calls show null as the name.
			JSONObject firstResponse = processGETAPI(null, false, null, targetURL);
			
			if (firstResponse == null || firstResponse.length() == 0) {
				return result;
			}
			
			// totalCount from the response is preferred; without it, the size of the first page
			// stands in, which yields a single page.
			if (firstResponse.has("totalCount")) {
				totalCount = firstResponse.optInt("totalCount", 0);
			} else if (firstResponse.has("imdata")) {
				JSONArray firstImdata = firstResponse.optJSONArray("imdata");
				totalCount = (firstImdata != null) ? firstImdata.length() : 0;
			} else {
				return result;
			}
			
			if (totalCount == 0) {
				return result;
			}
			
			// For example, totalCount 250 gives ceil(2.5) = 3 pages: page 0 is already fetched,
			// and the loop fetches pages 1 and 2.
			pages = (int) Math.ceil((double) totalCount / pageSize);
			
			JSONArray allImdata = new JSONArray();
			
			if (firstResponse.has("imdata")) {
				JSONArray firstImdata = firstResponse.optJSONArray("imdata");
				if (firstImdata != null) {
					for (int i = 0; i < firstImdata.length(); i++) {
						allImdata.put(firstImdata.get(i));
					}
				}
			}
			
			// A page that fails returns an empty object and is skipped, so the merged array can
			// hold fewer records than totalCount.
			for (page = 1; page < pages; page++) {
				targetURL = baseUrl + page;
				JSONObject response = processGETAPI(null, false, null, targetURL);
				if (response != null && response.has("imdata")) {
					JSONArray imdata = response.optJSONArray("imdata");
					if (imdata != null) {
						for (int i = 0; i < imdata.length(); i++) {
							allImdata.put(imdata.get(i));
						}
					}
				}
			}
			
			// The stored totalCount is the reported figure, not the length of the merged array.
			if (!allImdata.isEmpty()) {
				result.put("imdata", allImdata);
				result.put("totalCount", totalCount);
			}
			
		} catch (Exception e) {
			CiscoACILogger.DCLog("Exception in processBGPPeersGETAPI - " + e.toString());
			e.printStackTrace();
		}
		// On any failure, or when there are no records, the result is an empty object.
		return result;
	}
}
