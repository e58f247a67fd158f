/*
 * Keeps a logged-in web-client session to a local server and sends GET or POST calls through it.
 * The constructor builds one Http5Client, adds a TLS setup that accepts any certificate and host
 * name when the URL is https, and then logs in through getCookies. A login posts admin credentials
 * to /two_factor_auth, takes the CSRF token from the opmcsrfcookie cookie, and stores the cookie
 * store and token in NetworkObjectHolder so later instances can reuse them. invokeClientApi sends
 * each call through processGetRequest or processPostRequest. On a reply that looks like an error,
 * it clears the session, logs in again and returns an empty string, while the static RestAPIClient
 * flags tell callers whether this client session can be used.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.http5lite.Http5Client;
import com.manageengine.eum.agent.http5lite.Http5Request;
import com.manageengine.eum.agent.http5lite.Http5Response;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;

public class OpmSessionManager {

	/**
	 * The field is static, so every instance shares the URL last set by any constructor or by
	 * setAsHttps. The port is appended per request.
	 */
	private static String targetUrl = "http://localhost";
	private static boolean isHttpsEnabled = false;
	private String webServerPort;
	private String cookies;
	/**
	 * Set true by a successful login or by reusing the shared session, and cleared by
	 * resetCookies. isCookiesFetched(..) returns it as the login result.
	 */
	private boolean isCookiesFetched = false;
	private Http5Response httpResponse = null;
	private Http5Client httpClient = null;
	private CookieStore cookieStore = null;
	private boolean isOpmVersion128;
	private String csrfToken;
	/**
	 * Prefix of the X-ZCSRF-TOKEN header value; with token abc the header is opmcsrftoken=abc.
	 */
	private String headerString = "opmcsrftoken=";

	public OpmSessionManager(String domainUrl) {
		targetUrl = domainUrl;
		// The client must exist before setSSLVersion puts a connection manager on it and before
		// initialize sends the login request.
		buildHttp5Client();
		if (domainUrl.startsWith("https:")) {
			setSSLVersion();
		}

		initialize();
	}

	/**
	 * Clears both this instance's session and the shared copy in NetworkObjectHolder, so the next
	 * getCookies logs in again instead of reusing the old token. It also marks the client session
	 * as not usable for RestAPIClient.
	 */
	protected void resetCookies() {

		cookieStore = null;
		csrfToken = null;
		isCookiesFetched = false;
		RestAPIClient.isClientSessionEnabled = false;
		RestAPIClient.isClientLoginAttempted = true;
		NetworkObjectHolder.setCookieStore(null);
		NetworkObjectHolder.setCSRFToken(null);
		EUMLog.log("NETWORK", "Session has been expired resetting ");
	}

	/**
	 * Changes the shared target for all instances; a later constructor call overwrites it again.
	 */
	public static void setAsHttps() {
		targetUrl = "https://localhost";
	}

	/**
	 * The trust strategy returns true for every chain and the verifier returns true for every
	 * host. The resulting socket factory goes into a pooled connection manager set on httpClient.
	 * Failures are only logged.
	 */
	private void setSSLVersion() {

		try {
			TrustStrategy trustStrategy = (chain, authType) -> {
				// Trust all certificates
				return true;
			};

			SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStrategy).build();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
					(hostname, session) -> true);
			RegistryBuilder.create().register("https", sslSocketFactory).build();
			PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
					.setSSLSocketFactory(sslSocketFactory).build();
			httpClient.setSSLVersion(connectionManager);

		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in setSSLVersion");
			e.printStackTrace();
		}
	}

	/**
	 * Must run after the client is built. It reads the port and version flag from
	 * NetworkObjectHolder, logs in, and sets the session flags from whether a CSRF token was
	 * obtained.
	 */
	private void initialize() {

		this.webServerPort = NetworkObjectHolder.getWebServerPort();
		isOpmVersion128 = NetworkObjectHolder.isOPMVersion128;
		getCookies();
		if (csrfToken == null || csrfToken.isEmpty() || csrfToken == "") {
			RestAPIClient.isClientSessionEnabled = false;
			RestAPIClient.isClientLoginAttempted = true;
			isCookiesFetched = false;
		} else {
			isCookiesFetched = true;
			RestAPIClient.isClientSessionEnabled = true;
		}

	}

	private void buildHttp5Client() {

		// Builds at most once per instance; a failed build is only logged and leaves httpClient
		// null.
		if (Objects.isNull(httpClient)) {
			try {
				httpClient = new Http5Client();
				httpClient.build();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected String invokeClientApi(String url, String method, Map<String, String> params) {

		String responseString = "";

		try {
			String clientUrl = targetUrl + ":" + webServerPort + "/client" + url;
			List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
			Iterator<String> keyItr = params.keySet().iterator();
			while (keyItr.hasNext()) {
				String key = keyItr.next();
				String value = params.get(key);
				nvParams.add(new BasicNameValuePair(key, value));
			}
			// execute the GET or POST request and store the response
			if ("GET".equals(method)) {
				responseString = processGetRequest(clientUrl, nvParams);
			} else if ("POST".equals(method)) {
				responseString = processPostRequest(clientUrl, nvParams, false);
			}

			// if some problem occurred while executing the request, update
			// the status and remove cookies; the empty reply sends the caller to the REST API
			if (responseString == null || responseString.contains("not authorised")
					|| responseString.contains("invalid csrf")
					|| responseString.startsWith("<!DOCTYPE html>")
					|| responseString.contains("Unauthorized</title>")
					|| responseString.contains("<!doctype html>")
					|| responseString.contains("<div class=\"error-msg\">")) {
				// A null reply, or an HTML login, unauthorized or error page in place of data,
				// counts as a lost session. The re-login here only prepares the next call; this
				// call still returns empty.
				EUMLog.log("NETWORK", "Cookies expired restoring");
				EUMLog.log("NETWORK", "response :: " + responseString);
				resetCookies();
				getCookies();
				responseString = "";
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured in invokeClientApi ");
			e.printStackTrace();
		}
		return responseString;
	}

	private String processGetRequest(String url, List<NameValuePair> params) {

		String jsonString = "";
		try {
			// Logs in lazily when no session exists. A second check follows because getCookies can
			// fail without throwing.
			if (csrfToken == null || cookieStore == null || csrfToken.isEmpty()) {
				getCookies();
			}

			// An empty token passes here, unlike in the check above; only null values stop the
			// call with an empty reply.
			if (csrfToken == null || cookieStore == null) {
				resetCookies();
				return jsonString;
			}

			List<Header> headers = getCommonHeaders();
			headers.add(new BasicHeader("X-ZCSRF-TOKEN", headerString + csrfToken));

			Http5Request request = new Http5Request(Method.GET, url, headers, params);
			request.setResponseTimeout(NetworkObjectHolder.clientSessionSocketTimeout, TimeUnit.SECONDS);
			// A new context per request carries the shared cookie store, so session cookies go out
			// with the call and cookies set by the reply are written back to that store.
			HttpClientContext context = new HttpClientContext();
			context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

			Http5Response response = new Http5Response(httpClient.executeHttpRequest(request.build(), context));
			jsonString = response.getContentString();

		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured at processGetRequest");
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Returns a new mutable list on each call, because callers append the CSRF header to it.
	 */
	private List<Header> getCommonHeaders() {
		List<Header> commonHeaders = new ArrayList<Header>();
		commonHeaders.add(new BasicHeader("Pragma", "no-cache"));
		commonHeaders.add(new BasicHeader("Accept",
				"text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,application/gzip;q=0.9,*/*;q=0.8"));
		commonHeaders.add(new BasicHeader("Connection", "Keep-Alive"));
		commonHeaders.add(new BasicHeader("Accept-Language", "en-us"));
		return commonHeaders;
	}

	/**
	 * With isLoginAttempt true, the session checks and the CSRF header are skipped. The reply is
	 * returned only if it looks like the product's main page; otherwise the result is empty.
	 */
	private String processPostRequest(String url, List<NameValuePair> params, boolean isLoginAttempt) {

		String jsonString = "";
		try {

			if ((csrfToken == null || cookieStore == null || csrfToken.isEmpty()) && !isLoginAttempt) {
				getCookies();
			}

			if ((csrfToken == null || cookieStore == null) && !isLoginAttempt) {
				resetCookies();
				return jsonString;
			}

			List<Header> headers = getCommonHeaders();

			if (!isLoginAttempt) {
				headers.add(new BasicHeader("X-ZCSRF-TOKEN", headerString + csrfToken));
			}

			Http5Request request = new Http5Request(Method.POST, url, headers, params);
			request.setResponseTimeout(NetworkObjectHolder.clientSessionSocketTimeout, TimeUnit.SECONDS);
			HttpClientContext context = new HttpClientContext();
			context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
			Http5Response response = new Http5Response(httpClient.executeHttpRequest(request.build(), context));

			if (isLoginAttempt) {
				EUMLog.log("NETWORK", "isLoginAttempt :: " + isLoginAttempt);
				String responseString = response.getContentString();

				// The marker text signals a successful login page; any other reply leaves the
				// session fields unchanged.
				if (responseString != null && responseString.contains("window.OPM.productBuildNumber")) {
					
					CookieStore cookieStore = context.getCookieStore();
					List<Cookie> customCookies = cookieStore.getCookies();
					// The store is kept even when no opmcsrfcookie cookie is present. In that case
					// csrfToken keeps its old value and isCookiesFetched is not set.
					this.cookieStore = cookieStore;
					for (int i = 0; i < customCookies.size(); i++) {
						// Set the cookies for future requests
						Cookie customCookie = customCookies.get(i);
						String name = customCookie.getName();
						if ("opmcsrfcookie".equals(customCookie.getName())) {
							this.csrfToken = customCookie.getValue();
							RestAPIClient.isClientLoginAttempted = false;
							RestAPIClient.isClientSessionEnabled = true;
							isCookiesFetched = true;
							EUMLog.log("NETWORK", "Cookies Fetched");
							EUMLog.log("NETWORK", "API will be accessed using client");
						}
					}
					// Putting the session in the holder lets other instances reuse this login
					// through getCookies.
					NetworkObjectHolder.setCookieStore(this.cookieStore);
					NetworkObjectHolder.setCSRFToken(this.csrfToken);
					jsonString = responseString;
				}
			} else {
				jsonString = response.getContentString();
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in processPostRequest :: " + e.getMessage());
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Takes the first 15 characters of the customer ID, AES-encrypts them to a hex string and
	 * keeps its second half; for a 64-character result that is characters 32 to 63. An ID shorter
	 * than 15 characters throws, which is logged and yields an empty string. The suffix is added
	 * only when the version-126 flag is set.
	 */
	public static String getEncryptedPassword() {

		String retS = "";
		try {
			String encryptionKey = "<ENCRYPTION_KEY>";
			String apiKey = ServerAgentConstants.getCustomerID();
			retS = Util.getAesEncryptedHexString(apiKey.substring(0, 15), encryptionKey);
			retS = retS.substring(retS.length() / 2, retS.length());
			if (NetworkObjectHolder.is_OPM_Version_126) {
				retS = retS + "@s24x7";
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in Getting Encrypted Password.");
			e.printStackTrace();
		}
		return retS;

	}

	/**
	 * Returns the PWDKEY property, or an empty string when the file cannot be read or has no such
	 * key.
	 */
	public String getOPMPwdFromFile() {

		String retStr = "";
		Properties pwdProp;
		try {
			pwdProp = Util.getFileAsProperties(NetworkConstants.OPM_PWD_FILE_PATH);
			if (pwdProp != null && pwdProp.containsKey("PWDKEY")) {
				retStr = pwdProp.getProperty("PWDKEY");
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception in getOPMPwdFromFile");
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Reuses the shared session when both its store and token are present. Otherwise it tries up
	 * to three logins and stops at the first one that sets isCookiesFetched.
	 */
	protected void getCookies() {

		try {
			if (NetworkObjectHolder.getCookieStore() != null && NetworkObjectHolder.getCSRFToken() != null) {
				this.cookieStore = NetworkObjectHolder.getCookieStore();
				this.csrfToken = NetworkObjectHolder.getCSRFToken();
				this.isCookiesFetched = true;
				return;
			}

			RestAPIClient.isClientLoginAttempted = true;
			String fullUrl = targetUrl + ":" + this.webServerPort + "/two_factor_auth";
			String encryptPwd = getEncryptedPassword();
			String pwdFromFile = getOPMPwdFromFile();
			// The order is the computed password, then the password from the file, then the
			// default admin password.
			if (isCookiesFetched(fullUrl, "ENCRYPTED_KEY", pwdFromFile, encryptPwd)) {
				RestAPIClient.isClientSessionEnabled = true;
			} else if (isCookiesFetched(fullUrl, "ENCRYPTED_KEY_FROM_FILE", pwdFromFile, encryptPwd)) {
				RestAPIClient.isClientSessionEnabled = true;
			} else if (isCookiesFetched(fullUrl, "DEFAULT_ADMIN", pwdFromFile, encryptPwd)) {
				RestAPIClient.isClientSessionEnabled = true;
			} else {
				RestAPIClient.isClientLoginAttempted = true;
				RestAPIClient.isClientSessionEnabled = false;
				EUMLog.log("NETWORK", "Not able to connect Client so switching to restapi");
			}
		}

		catch (Exception e) {
			EUMLog.log("NETWORK", "Exception occured at getCookies");
			e.printStackTrace();
		}

	}

	/**
	 * Posts the admin login for one credential type and returns the instance flag, which a
	 * successful login in processPostRequest sets. An empty file password skips the request and
	 * returns false.
	 */
	private boolean isCookiesFetched(String url, String type, String pwdFromFile, String encryptPwd) {

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("j_username", "admin"));
			if (type.equalsIgnoreCase("ENCRYPTED_KEY")) {
				params.add(new BasicNameValuePair("j_password", encryptPwd));
			} else if (type.equalsIgnoreCase("ENCRYPTED_KEY_FROM_FILE")) {
				if (pwdFromFile.isEmpty()) {
					return false;
				}
				params.add(new BasicNameValuePair("j_password", pwdFromFile));
			} else if (type.equalsIgnoreCase("DEFAULT_ADMIN")) {
				params.add(new BasicNameValuePair("j_password", "admin"));
			}
			processPostRequest(url, params, true);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "Exception Occured at isCookiesFetched");
			e.printStackTrace();
		}
		return isCookiesFetched;

	}

}
