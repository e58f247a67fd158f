/*
 * Keeps one logged-in session with a Commvault Command Center REST endpoint, using an HTTPS base
 * URL built from host and port. The constructor logs in at once. It posts the username and a
 * Base64-encoded password as JSON, stores the returned token, and builds a shared client that
 * sends that token as the Authtoken header on later GET calls. getJSONObjectResponse and
 * isResponseCodeOK record the start time of each successful request, while isValid looks only at
 * the time since login. closeConnection posts to the logout path with the same token.
 */
package com.talrazo.probe.commvault.connection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.veeam.connection.VeeamConnection;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.exception.ResourceNotFoundException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class CommvaultConnection implements VeeamConnection
{
	public static final String LOGIN_API = "/commandcenter/api/Login";
	public static final String LOGOUT_API = "/commandcenter/api/Logout";

	public static final String HEADER_AUTH_TOKEN = "Authtoken";

	/**
	 * url is fixed at construction; authToken stays null until a 200 login response yields a
	 * "token" field.
	 */
	private String url , host , port , username , password , authToken;
	/**
	 * Stamped at the start of every login attempt, before the request is sent; isValid treats 0 as
	 * never logged in.
	 */
	private long connectionCreatedTime = 0 ;
	/**
	 * Atomic so that one thread can read the last successful fetch time while another records it.
	 */
	private AtomicLong lastAPIFetchTime = new AtomicLong(0);
	/**
	 * Built only by setAuthHeader after a successful login; every GET in this class goes through
	 * it.
	 */
	private HttpURLConnectionLite connection;

	public CommvaultConnection(String host , String port , String username , String password) throws InvalidLoginException, LoginExceedException, Exception
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.url = MessageFormat.format("https://{0}:{1}",this.host , this.port);
		// Login runs inside the constructor, so any login failure propagates to the caller and no
		// object is returned.
		newSessionLogon();
	}
	
	public HttpURLConnectionLite getConnection() 
	{
		return connection;
	}

	/**
	 * Uses a fresh client that carries only the token header. A 200 response logs the logout, 401
	 * throws InvalidLoginException, and any other status throws a generic Exception.
	 */
	private void sessionLogout() throws Exception
	{
		String apiUrl = this.url + LOGOUT_API;
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		connection.setDefaultHeader(HEADER_AUTH_TOKEN, this.authToken);
		Response<Void> response = connection.post(apiUrl).asVoid();
		if(response.getStatusCode() == 200) {
			EUMLog.log("VEEAM", "SESSION LOGOUT - Host:"+this.host);
		} else if(response.getStatusCode() == 401){
			EUMLog.log("VEEAM", "SESSION LOGOUT - UNAUTHORIZED - Host:"+this.host);
			throw new InvalidLoginException();
		}else {
			EUMLog.log("VEEAM", "SESSION LOGOUT - unable to logout - Host:"+this.host+" - Status code:"+response.getStatusCode()+" - Res body:"+response.getBody().toString());
			throw new Exception("Failed to logout session");
		}
	} 

	private void newSessionLogon() 
			throws NoRouteToHostException, SocketTimeoutException, InvalidLoginException, LoginExceedException, Exception
	{
		// Set before the request, so isValid's 3500-second window starts when the login is sent,
		// not when it is answered.
		this.connectionCreatedTime = System.currentTimeMillis();
		String apiUrl = this.url + LOGIN_API;
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		connection.setDefaultHeader("Content-Type", "application/json");
		connection.setDefaultHeader("Accept", "application/json");
		JSONObject loginPayload =  new JSONObject();
		loginPayload.put("username", this.username);
		// The login body carries the password Base64-encoded; getBytes uses the platform default
		// charset.
		loginPayload.put("password", Base64.getEncoder().encodeToString(this.password.getBytes()));
		EUMLog.log("VEEAM", "LOGGING NEW SESSION- Host:"+this.host+" - Username:"+this.username);
		Response<JSONObject> response = connection.post(apiUrl).body(loginPayload).asJsonObject();
		if(response.getStatusCode() == 200)
		{
			EUMLog.log("VEEAM", "LOGGED IN SUCCESSFULLY - Host : "+ this.host+" - Username:"+this.username);
			// A successful login counts as the latest API contact, so getLastAPIFetchTime is
			// nonzero from here on.
			this.lastAPIFetchTime.set(this.connectionCreatedTime);
			JSONObject respBody = response.getBody();
			try 
			{
				// getString throws JSONException when "token" is absent or not a string; it is
				// wrapped so callers see a failed login.
				this.authToken = respBody.getString("token");
			} catch (JSONException e) 
			{
				EUMLog.log("VEEAM", "Exception while fetching authToken from res body - Host:"+this.host+" - Username:"+this.username + " - Res body:"+response.getBody().toString());
				throw new Exception("Failed to parse auth token" , e);
			}
			// Runs only after authToken is stored, so the shared client always carries the token
			// from the latest login.
			setAuthHeader();
		}else if(response.getStatusCode() == 401){
			EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:"+(response.getBody() != null ? response.getBody().toString() :  "null"));
			throw new InvalidLoginException();
		}
		else {
			EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:"+(response.getBody() != null ? response.getBody().toString() :  "null"));
			throw new Exception("Failed to log in");
		}
	}

	private void setAuthHeader()
	{
		// A new client replaces the old one, so headers from an earlier session are not carried
		// over.
		this.connection = HttpURLConnectionLite.create();
		this.connection.setDefaultHeader(HEADER_AUTH_TOKEN, this.authToken);
		this.connection.setDefaultHeader("Accept", "application/json");
	}

	public JSONObject getJSONObjectResponse(String apiUrl) throws ResourceNotFoundException, Exception
	{
		JSONObject respBody = new JSONObject();		
		// Taken before the request, so the recorded time is the request's start time, not its
		// finish.
		long apiFetchTime = System.currentTimeMillis();
		// apiUrl is passed to the client as given, with no base URL prepended.
		Response<JSONObject> response = connection.get(apiUrl).asJsonObject();
		if(response.getStatusCode() == 200)
		{
			respBody = response.getBody();
			// Only a 200 response advances the fetch time; a 404 throws ResourceNotFoundException
			// and any other status throws a generic Exception.
			setLastAPIFetchTime(apiFetchTime);
			EUMLog.log("VEEAM", "Host:"+this.host+" - Username:"+this.username+" URL:"+apiUrl+" - Status code:"+response.getStatusCode()+" - Res body:\n"+response.getBody().toString());
		}else if(response.getStatusCode() == 404)
		{
			EUMLog.log("VEEAM", "RESOURCE NOT FOUND - Host:"+this.host+" - Username:"+this.username+" - Status code:"+response.getStatusCode()+" - Res body:\n"+response.getBody().toString());
			throw new ResourceNotFoundException();
		}else
		{
			EUMLog.log("VEEAM", "UNKNOWN STATUS CODE:"+response.getStatusCode()+" - Host:"+this.host+" - Username:"+this.username+" - Res body:\n"+response.getBody().toString());
			throw new Exception("Unexpected response code: "+response.getStatusCode());
		}
		return respBody;
	}

	public boolean isResponseCodeOK(String apiUrl)
	{
		long apiFetchTime = System.currentTimeMillis();
		// Any non-200 status gives false, with no logging and no exception.
		Response<JSONObject> response = connection.get(apiUrl).asJsonObject();
		if(response.getStatusCode() == 200)
		{
			setLastAPIFetchTime(apiFetchTime);
			return true;
		}
		return false;
	}

	private void setLastAPIFetchTime(long apiFetchTime)
	{
		lastAPIFetchTime.set(apiFetchTime);
	}

	public long getLastAPIFetchTime()
	{
		return lastAPIFetchTime.get();
	}

	public void closeConnection() throws Exception
	{
		sessionLogout();
	}
	
	public String getPassword()
    {
		return password;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPort()
	{
		return port;
	}

	public String getHost()
	{
		return host;
	}

	@Override
	public boolean isValid()
	{
		// The session counts as valid for 3500 seconds after login, whatever the last fetch time.
		// A login at time T is valid at T+3,500,000 ms and invalid 1 ms later.
		if(this.connectionCreatedTime !=0 && (System.currentTimeMillis() - this.connectionCreatedTime) <=TimeUnit.SECONDS.toMillis(3500))
		{
			return true;
		}
		return false;
	}

	@Override
	public String getUrl() {
		return url;
	}
}
