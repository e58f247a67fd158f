/*
 * Opens and uses an authenticated REST session against an HTTPS endpoint built from host and port.
 * The constructor posts Basic credentials to the session manager API and keeps the returned
 * session-id header and cookie. It then builds one shared connection that sends both on every
 * later GET. Each GET that returns 200 refreshes a last-fetch timestamp, which isValid compares
 * against a 15-minute window before probing the logon sessions endpoint. closeConnection sends a
 * DELETE for the stored session id, reusing the same saved headers.
 */
package com.talrazo.probe.veeam.connection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.exception.ResourceNotFoundException;
import com.talrazo.probe.veeam.util.CaseInsensitiveJSONObject;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class VeeamEnterpriseConnection implements VeeamConnection{
	
	public static final String SESSION_MNGR_API = "/api/sessionMngr/?v=latest";
	public static final String SESSION_LOGON_API = "/api/logonSessions";
	/**
	 * These header names serve twice: they read values from the logon response, and they are the
	 * keys in sessionAuth that later requests send back.
	 */
	public static final String HEADER_SESSION_AUTH = "X-RestSvcSessionId";
	public static final String HEADER_SESSION_COOKIE = "Cookie";
	public static final String HEADER_SESSION_SET_COOKIE = "Set-Cookie";
	
	
	private String url;
	private String host;
	private String port;
	private String username;
	private String password;
	private String sessionId;
	/**
	 * Millisecond timestamp of the last successful call; 0 means none yet, and isValid treats 0 as
	 * invalid.
	 */
	private AtomicLong lastAPIFetchTime = new AtomicLong(0);
	/**
	 * Filled only by a 201 logon reply; until then both lookups return null.
	 */
	private HashMap<String, String> sessionAuth = new HashMap<String, String>();
	/**
	 * Replaced on every successful logon by setAuthHeader; the constructor throws before reaching
	 * it when logon fails, so a built object always has it set.
	 */
	private HttpURLConnectionLite connection;
	
	public VeeamEnterpriseConnection(String host, String port, String username, String password) throws InvalidLoginException, LoginExceedException, Exception {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		// Port is a String, so MessageFormat inserts it verbatim; an Integer would be
		// locale-formatted, turning 9398 into "9,398".
		this.url = MessageFormat.format("https://{0}:{1}", host, port);
		// Logon runs inside the constructor, so any login failure propagates and no object is
		// returned.
		newSessionLogon(); 
	}

	public HttpURLConnectionLite getConnection() {
		return connection;
	}
	
	/*
	 * Destroy the session by passing DELETE request
	 */
	private void sessionLogout() {
		// The DELETE uses a fresh connection carrying the saved session headers; a non-204 reply
		// is only logged and never thrown.
		String apiUrl = this.url+SESSION_LOGON_API+"/"+sessionId;
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		connection.setDefaultHeader(this.HEADER_SESSION_AUTH, this.sessionAuth.get(this.HEADER_SESSION_AUTH));
		connection.setDefaultHeader(this.HEADER_SESSION_COOKIE, this.sessionAuth.get(this.HEADER_SESSION_COOKIE));
		Response<Void> response = connection.delete(apiUrl).asVoid();
		if(response.getStatusCode()==204) {
			EUMLog.log("VEEAM", "SESSION LOGOUT - Session ID:"+sessionId+" - Host:"+this.host);
		}
		else {
			EUMLog.log("VEEAM", "SESSION LOGOUT - unable to logout Session ID:"+sessionId+" - Host:"+this.host+"- Status code:"+response.getStatusCode()+"- Res body:"+response.getBody());
		}
	}

	/*
	 * Create a new session by passing POST request
	 */
	private void newSessionLogon () throws NoRouteToHostException, SocketTimeoutException, InvalidLoginException, LoginExceedException, Exception{
		// Captured before the request, so the recorded fetch time is the moment the call started.
		long connectionCreatedTime = System.currentTimeMillis();
		// Encodes "user:password" as Base64 using the platform default charset; for user "u" and
		// password "p" the header becomes "Basic dTpw".
		String basicAuthorization = MessageFormat.format("Basic {0}", new String(Base64.encodeBase64(MessageFormat.format("{0}:{1}", this.username, this.password).getBytes())));
		String apiUrl = this.url+SESSION_MNGR_API;
		
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		setSessionLogonHeader(connection, basicAuthorization);
		EUMLog.log("VEEAM", "LOGGING NEW SESSION- Host:"+this.host+" - Username:"+this.username);	

		// The body is an empty JSON object, matching the Content-Length 0 default header set just
		// above.
		Response<JSONObject> response = connection.post(apiUrl).body(new JSONObject()).asJsonObject();
		// Status mapping: 201 stores the session, 403 throws InvalidLoginException, 401 throws
		// LoginExceedException, and any other status throws a plain Exception.
		if(response.getStatusCode()==201) {
			EUMLog.log("VEEAM", "LOGGED IN SUCCESSFULLY - Host : "+this.host+" - Username:"+this.username);	
			setLastAPIFetchTime(connectionCreatedTime);
			sessionAuth.put(HEADER_SESSION_AUTH, response.getHeaderField(HEADER_SESSION_AUTH));
			// The server's Set-Cookie value is stored under the Cookie key so it goes back
			// verbatim as the request cookie.
			sessionAuth.put(HEADER_SESSION_COOKIE, response.getHeaderField(HEADER_SESSION_SET_COOKIE));
			
			// Key matching ignores case; if no key matches, sessionId stays null.
			JSONObject respBody = CaseInsensitiveJSONObject.wrap(response.getBody());
			try {
				String sessionId = null;
				for(String key:respBody.keySet()) {
					if ("SessionId".equalsIgnoreCase(key)) {
						sessionId = respBody.getString(key);
						break;
					}
				}
				this.sessionId = sessionId;
			} catch (JSONException e) {
				EUMLog.log("VEEAM", "Exception while fetching sessionId from res body - Host:"+this.host+" - Username:"+this.username+" - Res body:"+response.getBody().toString());
				e.printStackTrace();
			}
			setAuthHeader();
		}
		else if(response.getStatusCode()==403) {
			EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null"));
			throw new InvalidLoginException();          
		}
		else if(response.getStatusCode()==401) {
			EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null"));
			throw new LoginExceedException(); 
		}
		else {
			EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null"));
			throw new Exception(); 
		}
	}

	private void setSessionLogonHeader(HttpURLConnectionLite connection, String basicAuthorization) {
		connection.setDefaultHeader("Authorization", basicAuthorization);
		connection.setDefaultHeader("Content-Length", "0");
	}

	/**
	 * Builds a new connection each time rather than updating the old one, so any previous
	 * reference held by callers keeps the old headers.
	 */
	private void setAuthHeader() {
		this.connection = HttpURLConnectionLite.create();
		this.connection.setDefaultHeader(this.HEADER_SESSION_AUTH, this.sessionAuth.get(this.HEADER_SESSION_AUTH));
		this.connection.setDefaultHeader(this.HEADER_SESSION_COOKIE, this.sessionAuth.get(this.HEADER_SESSION_COOKIE));
	}
	
	/*
	 * Fetches the response body based on the URL
	 */
	public JSONObject getJSONObjectResponse(String apiUrl) throws ResourceNotFoundException, Exception {
		
		JSONObject respBody = new JSONObject();
				
		// Taken before the request so the timestamp reflects when the call began.
		long apiFetchTime = System.currentTimeMillis();
		Response<JSONObject> response = this.connection.get(apiUrl).asJsonObject();
		String respString = response.getBody() != null ? response.getBody().toString() : "No response body";
			// 200 returns the case-insensitive body and refreshes the timestamp; 404 throws
			// ResourceNotFoundException; any other status is logged and an empty JSONObject is
			// returned without touching the timestamp.
			if(response.getStatusCode() == 200) {
				respBody = response.getBody();
				respBody = CaseInsensitiveJSONObject.wrap(respBody);
				setLastAPIFetchTime(apiFetchTime);
				EUMLog.log("VEEAM", "Host:"+host+" - Username:"+username +" URL:"+apiUrl+" - Status code:" + response.getStatusCode() + " - Res body:\n" + respString);
				
			} else if (response.getStatusCode() == 404) {
				EUMLog.log("VEEAM", "RESOURCE NOT FOUND - Host:"+host+" - Username:"+username +" URL:"+apiUrl+ " - Status code:" + response.getStatusCode() + " - Res body:\n" + respString);
				throw new ResourceNotFoundException();
			}	
			else {
				EUMLog.log("VEEAM", "UNKNOWN STATUS CODE:"+response.getStatusCode()+" - Host:"+host+" - Username:"+username +" URL:"+apiUrl+" - Res body:\n" + respString);
			} 
		return respBody;
	}
	
	/**
	 * Returns true only on 200, and only then refreshes the timestamp; isValid relies on this to
	 * extend the session window.
	 */
	public boolean isResponseCodeOK(String apiUrl) {
		long apiFetchTime = System.currentTimeMillis();
		Response<JSONObject> response = this.connection.get(apiUrl).asJsonObject();
		if(response.getStatusCode() == 200) {
			setLastAPIFetchTime(apiFetchTime);
			return true;
		}
		 return false;
	}
	
	
	/*
	 * Session is valid if an API call succeeded within the last 15 minutes and the session endpoint still answers
	 */
	@Override
	public boolean isValid() {
		
		// Example: last fetch at 10:00 and now 10:16 gives 960000 ms, which is above 900000, so
		// the method returns false without any network call; within the window a GET probe
		// decides.
		if(getLastAPIFetchTime() == 0 || System.currentTimeMillis() - getLastAPIFetchTime() > TimeUnit.MINUTES.toMillis(15)) {
			return false;
		}
		if(isResponseCodeOK(getUrl()+SESSION_LOGON_API)) {
			return true;
		}
		return false;
	}
	
	public void setLastAPIFetchTime(long apiFetchTime) {
		this.lastAPIFetchTime.set(apiFetchTime);
	}
	
	public long getLastAPIFetchTime() {
		return this.lastAPIFetchTime.get();
	}
	
	/**
	 * Only logs the session out; the shared connection and stored headers are left in place.
	 */
	public void closeConnection() {
		sessionLogout();	
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public String getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	@Override
	public String getUrl() {
		return url;
	}
	
}
