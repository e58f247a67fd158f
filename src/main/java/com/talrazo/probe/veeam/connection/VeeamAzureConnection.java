package com.talrazo.probe.veeam.connection;

import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.exception.ResourceNotFoundException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VeeamAzureConnection implements VeeamConnection
{
	public static final String LOGIN_API = "/api/oauth2/token";
	public static final String BEARER_HEADER = "Bearer";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String API_VERSION = "x-api-version";
	public static final String URL_ENCODED_FORMAT = "application/x-www-form-urlencoded";
    
    /**
     * Built once from host and port; each request URL is this prefix plus an API path.
     */
    private final String url;
    private final String host;
    private final String port;
    private final String username;
    private final String password;
    
    /**
     * Set at the start of each login attempt, and isValid counts elapsed time from it; 0 means no
     * login was ever attempted.
     */
    private long connectionCreatedTime = 0;
    /**
     * Holds the access token under the key "Bearer"; setAuthHeader and sessionLogout read it from
     * there.
     */
    private HashMap<String, String> sessionAuth = new HashMap<>();
    /**
     * The client shared by getJSONObjectResponse; only setAuthHeader assigns it, after a 200
     * login.
     */
    private HttpURLConnectionLite connection;
    
    public VeeamAzureConnection(String host, String port, String username, String password) throws InvalidLoginException, LoginExceedException, Exception
    {
    	this.host = host;
    	this.port = port;
    	this.username = username;
    	this.password = password;
    	this.url = MessageFormat.format("https://{0}:{1}" , host , port);
    	newSessionLogon();
	}
    
    public HttpURLConnectionLite getConnection()
	{
		return connection;
	}
    
    /**
     * A 204 is logged as success and any other status is logged with its body; no exception is
     * raised for a failed logout status.
     */
    private void sessionLogout()
    {
		String apiUrl = url + LOGIN_API;
		// Uses a new client rather than the shared one and sets the Authorization header itself
		// from sessionAuth.
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();
		connection.setDefaultHeader("Authorization", BEARER_HEADER + " " + sessionAuth.get(BEARER_HEADER));
        Response<Void> response = connection.delete(apiUrl)
                .asVoid();
        if (response.getStatusCode() == 204 ) {
        	EUMLog.log("VEEAM", "SESSION LOGOUT - - Host:" + host);
        }
        else{
        	EUMLog.log("VEEAM", "SESSION LOGOUT - unable to logout Session ID: - Host:" + host + "- Status code:"+ response.getStatusCode() + "- Res body:" + (response.getBody() != null ? response.getBody().toString() : "null"));
        }
	}
    
    private void newSessionLogon() throws NoRouteToHostException, SocketTimeoutException, InvalidLoginException, LoginExceedException, Exception
    {
    	// The timestamp is taken before the request, so the validity window begins when login
    	// starts, not when it succeeds.
    	connectionCreatedTime = System.currentTimeMillis();
    	String apiUrl = url + LOGIN_API;
    	HttpURLConnectionLite connection = HttpURLConnectionLite.create();
    	setSessionLogonHeader(connection);

    	// Username and password are URL-encoded as UTF-8; the remaining fields are fixed values
    	// sent on every login.
    	String requestBody = "username="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&refresh_token=string&grant_type=Password&mfa_token=string&mfa_code=string&updater_token=string&saml_response=string&sso_token=string&authorization_code=string&short_lived_refresh_token=true";

    	EUMLog.log("VEEAM", "LOGGING NEW SESSION- Host:" + host + " - Username:" + username);
        Response<JSONObject> response = connection.post(apiUrl)
                .body(requestBody)
                .asJsonObject();

        if (response.getStatusCode() == 200) {

        	EUMLog.log("VEEAM", "LOGGED IN SUCCESSFULLY - Host : " + host + " - Username:" + username);
        	
            JSONObject respBody = response.getBody();
            
            try {
                // A missing access_token is logged rather than thrown, so login still continues
                // into setAuthHeader and the constructor returns normally.
                sessionAuth.put(BEARER_HEADER, respBody.getString(ACCESS_TOKEN));
            } catch (JSONException e) {
	        	EUMLog.log("VEEAM", "Exception while fetching Bearer token from res body - Host:" + host + " - Username:" + username + " - Res body:"+ response.getBody().toString() + "\n" + Util.getStackTrace(e));

            }

            setAuthHeader();
        
        }
		else if(response.getStatusCode() == 403) {
        	EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:" + host + " - Username:" + username + " - Status code:" + response.getStatusCode() + " - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null" ));
        	throw new InvalidLoginException();
        }
        else if(response.getStatusCode() == 401) {
        	EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:" + host + " - Username:" + username + " - Status code:" + response.getStatusCode() + " - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null" ));

        	throw new LoginExceedException();
        }
        else {
        	EUMLog.log("VEEAM", "LOGGED IN FAILED - Host:" + host + " - Username:" + username + " - Status code:" + response.getStatusCode() + " - Res body:" + (response.getBody() != null ? response.getBody().toString() : "null" ));
            throw new Exception();
        }
    }
    
    /**
     * Only the Content-Type is set here, because the login body is form-encoded and not JSON.
     */
    private void setSessionLogonHeader(HttpURLConnectionLite connection) {
    	connection.setDefaultHeader("Content-Type", URL_ENCODED_FORMAT);
	}
    
	private void setAuthHeader()
    {
    	// Replaces the shared client on each successful login, so later GET calls carry the
    	// current token.
    	connection = HttpURLConnectionLite.create();
    	connection.setDefaultHeader("Authorization", BEARER_HEADER + " " + sessionAuth.get(BEARER_HEADER));
	}
    
	/**
	 * Returns the parsed body on 200 and throws ResourceNotFoundException on 404. Any other status
	 * is logged and returns an empty JSONObject, so callers receive the same empty object as for a
	 * 200 with an empty body. apiUrl is passed to the client as given.
	 */
	public JSONObject getJSONObjectResponse(String apiUrl) throws ResourceNotFoundException, Exception
    {
    	JSONObject respBody = new JSONObject();
    	 Response<JSONObject> response = connection.get(apiUrl)
                 .asJsonObject();
    	 
		// Computed before branching, so each log line carries either the body or the placeholder
		// text.
		String respString = response.getBody() != null ? response.getBody().toString() : "No response body" ;
    	 
    	if (response.getStatusCode() == 200) {
    		respBody = response.getBody();
    		EUMLog.log("VEEAM", "Host:" + host + " - Username:" + username + " URL:" + apiUrl + " - Status code:"+ response.getStatusCode() + " - Res body:\n" + respString);
    	}
    	else if(response.getStatusCode() == 404)
    	{
    		EUMLog.log("VEEAM", "RESOURCE NOT FOUND - Host:" + host + " - Username:" + username + " - Status code:"+ response.getStatusCode() + " - Res body:\n" + respString);
    		throw new ResourceNotFoundException();
    	}
    	else
    	{
    		EUMLog.log("VEEAM", "UNKNOWN STATUS CODE:"+ response.getStatusCode() + " - Host:" + host + " - Username:" + username + " - Res body:\n" + respString);
    	}

    	return respBody;
    }

	@Override
	public boolean isValid()
	{
		// Valid only after a login attempt and while at most 3,500 seconds have passed. With a
		// start at t, the connection is valid at t + 3,500,000 ms and invalid at t + 3,500,001 ms.
		if (connectionCreatedTime != 0 && System.currentTimeMillis() - connectionCreatedTime <= TimeUnit.SECONDS.toMillis(3500)) {

			 return true;
		}
		return false;
	}

	/**
	 * Delegates to sessionLogout, so a failed logout status is only logged and never reaches the
	 * caller.
	 */
	public void closeConnection()
	{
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
	public String getUrl()
	{
		return url;
	}
}
