/*
 * Opens a session to an NSX manager over HTTPS and issues GET requests that return JSON. The first
 * constructor posts the credentials to /api/session/create, keeps the session cookie and XSRF
 * token, and rebuilds the HTTP client with them as default headers. If login fails, it either
 * switches to basic auth, when that is enabled in configuration, or throws. The second constructor
 * makes no network call. getJSONObjectResponse retries once on HTTP 429 and turns the status code
 * into a body or an exception, and isValid ages a connection by its loginTime.
 */
package com.talrazo.probe.nsx.connection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.probe.nsx.exception.InvalidLoginException;
import com.talrazo.probe.nsx.exception.ResourceNotFoundException;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Request;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.text.MessageFormat;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class NSXConnection {
	private VMWareCredential credential;
	private String url;
	private String jSessionId;
	private String xSRFtoken;
	HttpURLConnectionLite connection;
	private long loginTime;
	private long lastServerAccessTime;
	private boolean isActive = false;
	private boolean useBasicAuth = false;
	/**
	 * Read from configuration once, when the instance is built; it decides whether a failed login
	 * falls back to basic auth or throws.
	 */
	private boolean basicAuthFailover = VMWareConfigUtil.isNsxBasicAuthEnabled();
	private long lastConnectionGivenTime;
	
	NSXConnection(VMWareCredential cred) throws Exception {
		this.credential = cred;
		// Base address only; each API path is appended to it, for example url +
		// "/api/session/create".
		this.url = "https://"+credential.getHostname()+":"+credential.getPort();
		
		this.connection = HttpURLConnectionLite.create();
		// Makes the login POST send j_username and j_password as a form body.
		this.connection.setDefaultHeader("Content-Type","application/x-www-form-urlencoded");
		
		String sessionCreateUrl = this.url + "/api/session/create";
		Response<String> response = this.connection.post(sessionCreateUrl)
		.param("j_username", credential.getUsername())
		.param("j_password", credential.getPassword())
		.asString();
		
		if (response!=null && response.isSuccess()) {
			// Takes the text between the first and second "=" of the first cookie segment; for
			// "JSESSIONID=abc; Path=/" the result is "abc".
			this.jSessionId = response.getHeaderField("set-cookie").split(";")[0].split("=")[1];
			this.xSRFtoken = response.getHeaderField("x-xsrf-token");
		}else if(response.getStatusCode() == 401) {
			EUMLog.log("DEBUG", "NSX_CON_API LOGGED IN FAILED - "
					+ "Host:"+credential.getHostname()
					+ " - Username:"+credential.getUsername()
					+ " - Status code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null"));
			
			// On fallback the constructor returns normally, no session id or token is kept, and
			// later requests send an Authorization header instead.
			if(this.basicAuthFailover) {
				EUMLog.log("DEBUG", "NSX_CON_API FALLING BACK TO BASIC AUTH - "
						+ "Host:"+credential.getHostname()
						+ " - Username:"+credential.getUsername());
				this.useBasicAuth = true;
			}else {
				throw new InvalidLoginException();
			}
		}else if(response.getStatusCode() == 404) {
			EUMLog.log("DEBUG", "NSX_CON_API LOGGED IN FAILED - "
					+ "Host:"+credential.getHostname()
					+ " - Username:"+credential.getUsername()
					+ " - Status code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null"));
			
			if(this.basicAuthFailover) {
				EUMLog.log("DEBUG", "NSX_CON_API FALLING BACK TO BASIC AUTH - "
						+ "Host:"+credential.getHostname()
						+ " - Username:"+credential.getUsername());
				this.useBasicAuth = true;
			}else {
				throw new ResourceNotFoundException();
			}
		}else {
			EUMLog.log("DEBUG", "NSX_CON_API LOGGED IN FAILED - "
					+ "Host:"+credential.getHostname()
					+ " - Username:"+credential.getUsername()
					+ " - Status code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null"));

			if(this.basicAuthFailover) {
				EUMLog.log("DEBUG", "NSX_CON_API FALLING BACK TO BASIC AUTH - "
						+ "Host:"+credential.getHostname()
						+ " - Username:"+credential.getUsername());
				this.useBasicAuth = true;
			}else {
				throw new Exception("Failed to log in");
			}
		}
		
		// Set on both successful login and basic-auth fallback, so the 30-minute window in isValid
		// applies either way.
		long createdTime = System.currentTimeMillis();
		this.isActive = true;
		this.loginTime = createdTime;
		
		if(!this.useBasicAuth) {

			// Only for session login: replaces the client so that every request carries the cookie
			// and XSRF headers.
			this.setAuthHeaders();
		}
		
	}
	
	/**
	 * No login request is made, so jSessionId and xSRFtoken stay null; only the auth mode and the
	 * login time are set.
	 */
	NSXConnection(VMWareCredential cred, boolean useBasicAuth) throws Exception {
		this.credential = cred;
		this.url = "https://"+credential.getHostname()+":"+credential.getPort();
		
		this.connection = HttpURLConnectionLite.create();
		this.useBasicAuth = useBasicAuth;
		long createdTime = System.currentTimeMillis();
		this.isActive = true;
		this.loginTime = createdTime;
	}
	
	public VMWareCredential getCredential() {
		return this.credential;
	}
	
	public long getLoginTime() {
		return this.loginTime;
	}
	
	/**
	 * Builds a fresh client, so any default headers set earlier, including Content-Type and
	 * Authorization, are dropped.
	 */
	public void setAuthHeaders(){
		this.connection = HttpURLConnectionLite.create();
		this.connection.setDefaultHeader("Cookie", "JSESSIONID="+this.jSessionId);
		this.connection.setDefaultHeader("x-xsrf-token", this.xSRFtoken);
	}
	
	public long getLastServerAccessTime() {
		return this.lastServerAccessTime;
	}
	
	public boolean isActive() {
		return this.isActive;
	}
	
	public boolean isUseBasicAuth() {
		return useBasicAuth;
	}

	public long getLastConnectionGivenTime() {
		return this.lastConnectionGivenTime;
	}
	
	public String getSessionId() {
		return this.jSessionId;
	}

	public void setLastConnectionGivenTime(long lastConnectionGivenTime) {
		this.lastConnectionGivenTime = lastConnectionGivenTime;
	}

	/**
	 * Empty body: closing sends nothing to the server and changes no field.
	 */
	public void close() throws Exception {
	}
	
	public boolean isValid() {
		long currentTime = System.currentTimeMillis();
		// 1800000 ms is 30 minutes; a session from time t is valid up to t+29:59 and invalid from
		// exactly t+30:00, because the comparison is strict.
		if(currentTime - this.loginTime < 1800000L) {
			return true;
		}
		EUMLog.log("DEBUG", "NSX_CON_API SESSION EXPIRED - "
				+ "Host:"+credential.getHostname()
				+ " - Username:"+credential.getUsername());
		return false;
	}
	
	public JSONObject getJSONObjectResponse(String apiUrl, String... query) throws ResourceNotFoundException, Exception {
		
		JSONObject respBody = new JSONObject();
		Response<JSONObject> response = null;
		
		//Using basic auth
		if(this.useBasicAuth) {
			// Rebuilt on every call from the stored credentials as "Basic " plus Base64 of
			// "username:password"; getBytes uses the platform default charset.
			String auth = MessageFormat.format("Basic {0}",
					new String(Base64
							.encodeBase64(MessageFormat
												.format("{0}:{1}", 
														this.credential.getUsername(),
														this.credential.getPassword())
							.getBytes()))
			);
			this.connection.setDefaultHeader("Authorization", auth);
		}
		
		Request request = this.connection.get(this.url+apiUrl);
		// Each entry is "key=value" and is split at the first "=" only, so "filter=a=b" gives key
		// "filter" and value "a=b"; entries without "=" are skipped.
		if(query!=null && query.length!=0) {
			for(int i = 0;i<query.length;i++) {
				String[] keyValue = query[i].split("=",2);
				if(keyValue.length==2) {
					request.param(keyValue[0], keyValue[1]);
				}
			}
		}
		int retries = 0;
		// At most two requests. The first runs with retries 0, so it neither logs nor sleeps. If
		// it returns 429, the second request is sent, logged, and then followed by the one-second
		// sleep, after which the loop ends whatever the status.
		do {
			response = request.asJsonObject();
			if(retries>0) {
				EUMLog.log("DEBUG", "NSX_CON_API API CALL RETRY - "
						+"URL:"+this.url+apiUrl + ", isBasicAuth=" + this.useBasicAuth
						+ "- response code:"+response.getStatusCode()
						+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null")
						+ " - Err Body:"+ (response.getErrorBody() != null ? response.getErrorBody().toString() : "null"));
				try {
					Thread.sleep(1*1000L); // Waiting for 1 sec to retry
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			retries++;
		} while (response.getStatusCode() == 429 && retries<2);

		// A 429 on the second attempt reaches the final branch and throws the generic exception.
		if(response.getStatusCode()==200) {
			respBody = response.getBody();
			EUMLog.log("DEBUG", "NSX_CON_API API CALL SUCCESS - "
					+"URL:"+this.url+apiUrl + ", isBasicAuth=" + this.useBasicAuth
					+ "- response code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null"));
		}else if(response.getStatusCode()==404) {
			EUMLog.log("DEBUG", "NSX_CON_API RESOURCE NOT FOUND - "
					+"URL:"+this.url+apiUrl + ", isBasicAuth=" + this.useBasicAuth
					+ "- response code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null")
					+ " - Err Body:"+ (response.getErrorBody() != null ? response.getErrorBody().toString() : "null"));
			// Thrown as its own type so callers can tell a missing resource apart from other
			// failures.
			throw new ResourceNotFoundException();
		}else {
			EUMLog.log("DEBUG", "NSX_CON_API API CALL FAILED - "
					+"URL:"+this.url+apiUrl + ", isBasicAuth=" + this.useBasicAuth
					+ "- response code:"+response.getStatusCode()
					+ " - Res body:"+ (response.getBody() != null ? response.getBody().toString() : "null")
					+ " - Err Body:"+ (response.getErrorBody() != null ? response.getErrorBody().toString() : "null"));
			throw new Exception("Unexpected response code: " + response.getStatusCode());
		}
		return respBody;
	}
}
