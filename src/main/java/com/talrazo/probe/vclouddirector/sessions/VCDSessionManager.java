package com.talrazo.probe.vclouddirector.sessions;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;
import com.talrazo.probe.vclouddirector.VCDConstants;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread-safe session manager for VMware Cloud Director API authentication
 * 
 * Features: - Token caching - Per-host API version caching - Thread-safe token
 * refresh using ConcurrentHashMap and ReentrantLock - Automatic token expiry
 * handling (28 minutes)
 */
public class VCDSessionManager {

	// Cache structures
	private static final ConcurrentHashMap<String, TokenInfo> TOKEN_CACHE = new ConcurrentHashMap<>();
	/**
	 * Keyed by base URL. Entries are never removed, so the first answered query stays for the life
	 * of the process. A query that ends in an error is not cached.
	 */
	private static final ConcurrentHashMap<String, String> API_VERSION_CACHE = new ConcurrentHashMap<>();

	// Lock for token refresh (only one thread refreshes at time)
	private static final ReentrantLock REFRESH_LOCK = new ReentrantLock();

	// Preferred API version
	private static final String PREFERRED_API_VERSION = "36.0";

	/*
	 * Build base URL from host and port. If host already contains protocol (http://
	 * or https://), use it as-is.
	 * Otherwise, prepend https:// and append port.
	 */
	public static String buildBaseUrl(String host, String port) {
		// A host that already has a scheme is returned unchanged and the port is ignored.
		if (host.startsWith("http://") || host.startsWith("https://")) {
			return host;
		}
		return MessageFormat.format("https://{0}:{1}", host, port);
	}

	/**
	 * Get the API version for the given host (with caching)
	 * 
	 * @param host     VCD hostname (can be hostname or full URL)
	 * @param port     VCD port
	 * @param username VCD username
	 * @param password VCD password
	 * @return API version string (e.g., "36.0")
	 */
	public static String getApiVersion(String host, String port, String username, String password) {
		// Username and password are not used here, because the versions endpoint takes no
		// authentication.
		String baseUrl = buildBaseUrl(host, port);

		// Check cache first
		if (API_VERSION_CACHE.containsKey(baseUrl)) {
			String cachedVersion = API_VERSION_CACHE.get(baseUrl);
			EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE,
					"Using cached API version for " + baseUrl + ": " + cachedVersion);
			return cachedVersion;
		}

		// Query API version from VCD (no authentication required)
		String selectedVersion = queryApiVersion(baseUrl);
		if (selectedVersion == null) {
			return PREFERRED_API_VERSION; // Not cached, so the next call queries again
		}

		// Cache for future use
		API_VERSION_CACHE.put(baseUrl, selectedVersion);

		return selectedVersion;
	}

	/**
	 * Query VCD /api/versions endpoint to get supported API version. No
	 * authentication is sent. Selects the best supported version based on
	 * preferred version and availability
	 * 
	 * @param baseUrl Base URL of VCD (e.g., "https://vcd.example.com")
	 * @return API version string to use (e.g., "36.0" or "30.0"), or null on error
	 */
	private static String queryApiVersion(String baseUrl) {
		try {
			// Use HttpURLConnectionLite for version query
			HttpURLConnectionLite connection = HttpURLConnectionLite.create();

			// No authentication
			// URL: https://{host}/api/versions
			// Accept: application/*+json
			Response<JSONObject> response = connection.get(baseUrl + "/api/versions")
					.header("Accept", "application/*+json")
					.asJsonObject();

			// Parse JSON response
			JSONObject versionsData = response.getBody();
			JSONArray versionInfo = versionsData.optJSONArray("versionInfo");

			// A missing or empty versionInfo falls back to the preferred version without calling
			// selectBestVersion.
			if (versionInfo == null || versionInfo.length() == 0) {
				return PREFERRED_API_VERSION;
			}

			// Find the best version to use
			String bestVersion = selectBestVersion(versionInfo);
			if (bestVersion == null) {
				return PREFERRED_API_VERSION; // Default to preferred version
			}

			return bestVersion;

		} catch (Exception e) {
			EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE,
					"Error querying API versions from " + baseUrl + ": " + e.getMessage());
			return null; // Caller uses the preferred version without caching it
		}
	}

	/**
	 * Select the best API version from the list of supported versions Logic: 1. If
	 * preferred version (36.0) is available, use it 2. Otherwise use the latest
	 * stable version (highest version number) 3. Skip deprecated and alpha/beta
	 * versions
	 * 
	 * @param versionInfo JSONArray of version information from VCD
	 * @return Selected API version string, or the preferred version if none suitable found
	 */
	private static String selectBestVersion(JSONArray versionInfo) {
		// The preferred version wins as soon as it is seen, even if higher versions are listed.
		// Otherwise the highest numeric stable version wins. Example: 33.0, 35.0 and 36.0-beta
		// give "35.0".
		String latestSupported = null;
		// The scan starts at 0.0, so only versions that parse above zero can be chosen.
		double latestVersionNum = 0.0;

		try {
			for (int i = 0; i < versionInfo.length(); i++) {
				JSONObject ver = versionInfo.getJSONObject(i);

				// Skip deprecated versions
				if (ver.optBoolean("deprecated", false)) {
					continue;
				}

				// Skip alpha and beta versions (only use stable releases)
				String version = ver.optString("version", "");
				if (version.contains("-alpha") || version.contains("-beta")) {
					continue;
				}

				// Check if this is the preferred version (most important check)
				if (version.equals(PREFERRED_API_VERSION)) {
					EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE,
							"Preferred version " + PREFERRED_API_VERSION + " is supported");
					return PREFERRED_API_VERSION; // Return immediately if preferred version found
				}

				// Parse version number and track highest
				try {
					// Strings that don't parse as decimals are skipped.
					double versionNum = Double.parseDouble(version);
					if (versionNum > latestVersionNum) {
						latestSupported = version;
						latestVersionNum = versionNum;
					}
				} catch (NumberFormatException e) {
					// Skip versions we can't parse as numbers
					continue;
				}
			}

			// If we found a latest version, use it
			if (latestSupported != null) {
				// Warn for very old versions (< 31.0)
				if (latestVersionNum < 31.0) {
					EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE,
							"Using old API version " + latestSupported + " Some metrics may be limited."
					);
				} else {
					EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE, "Using latest supported version: " + latestSupported);
				}
				return latestSupported;
			}

		} catch (Exception e) {
			// An entry that is not an object aborts the whole scan. The method then returns the
			// preferred version, even if a candidate had already been found.
			EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE, "Error finding best version: " + e.getMessage());
		}

		// If nothing found, default to preferred version
		EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE, "No suitable version found, using preferred: " + PREFERRED_API_VERSION);
		return PREFERRED_API_VERSION;
	}

	/**
	 * Get bearer token for the given host/username combination Uses caching with
	 * automatic refresh on expiry (28-minute cache duration)
	 * 
	 * @param host     VCD hostname (can be hostname or full URL)
	 * @param port     VCD port
	 * @param username VCD username
	 * @param password VCD password
	 * @return Bearer token string
	 * @throws Exception If authentication fails
	 */
	public static String getBearerToken(String host, String port, String username, String password) throws Exception {
		String baseUrl = buildBaseUrl(host, port);
		String credentialKey = baseUrl + "_" + username;

		// Get API version for this host
		String apiVersion = getApiVersion(host, port, username, password);

		// Check if we have a cached token that's still valid
		TokenInfo tokenInfo = TOKEN_CACHE.get(credentialKey);

		// This path takes no lock, so cached tokens are returned without waiting on other hosts'
		// logins.
		if (tokenInfo != null && !tokenInfo.isExpired()) {
			// Token is valid, return it
			return tokenInfo.getBearerToken();
		}

		// Token is missing or expired - acquire lock and refresh
		REFRESH_LOCK.lock();
		try {
			// Double-check: another thread might have refreshed while we waited for lock
			tokenInfo = TOKEN_CACHE.get(credentialKey);
			// Another thread may have logged in while this one waited for the lock. Checking again
			// avoids a second login.
			if (tokenInfo != null && !tokenInfo.isExpired()) {
				return tokenInfo.getBearerToken();
			}

			// We're the one refreshing - perform login
			String newToken = performLogin(baseUrl, username, password, apiVersion);

			// Cache the new token
			TOKEN_CACHE.put(credentialKey, new TokenInfo(newToken, System.currentTimeMillis()));

			return newToken;

		} finally {
			REFRESH_LOCK.unlock();
		}
	}

	/**
	 * Perform actual login to VCD API. Uses HttpURLConnectionLite for
	 * authentication.
	 * 
	 * @param baseUrl    Base URL (e.g., "https://vcd.example.com")
	 * @param username   VCD username
	 * @param password   VCD password
	 * @param apiVersion API version to use
	 * @return Bearer token
	 * @throws Exception If login fails
	 */
	private static String performLogin(String baseUrl, String username, String password, String apiVersion)
			throws Exception {
		// Use HttpURLConnectionLite for authentication
		HttpURLConnectionLite connection = HttpURLConnectionLite.create();

		// VCD authentication endpoint
		String authUrl = baseUrl + "/api/sessions";

		EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE, "Authenticating to VCD: " + baseUrl + " with API version: " + apiVersion);

		// Basic authentication, JSON response
		Response<JSONObject> response = connection.post(authUrl)
				.header(VCDConstants.HEADER_AUTHORIZATION, "Basic " + encodeBase64(username + ":" + password))
				.header(VCDConstants.HEADER_ACCEPT, "application/*+json;version=" + apiVersion)
				.asJsonObject();

		// A failed login caches nothing, so the next call tries again.
		if (!response.isSuccess()) {
			throw new Exception("VCD authentication failed with status: " + response.getStatusCode() + " "
					+ response.getResponseMessage());
		}

		// Get bearer token from response
		// Try multiple header access methods (header names may vary by case)
		String accessToken = response.getHeaderField("X-VMWARE-VCLOUD-ACCESS-TOKEN");
		if (accessToken == null) {
			// Try lowercase
			accessToken = response.getHeaderField("x-vmware-vcloud-access-token");
		}
		// An empty header value also falls through to the response body.
		if (accessToken == null || accessToken.isEmpty()) {
			// Try access_token from JSON response
			JSONObject responseBody = response.getBody();
			if (responseBody != null) {
				// A missing access_token gives "", which is rejected below.
				accessToken = responseBody.optString("access_token", "");
			}
		}

		if (accessToken == null || accessToken.isEmpty()) {
			throw new Exception("Authentication failed: No bearer token received from VCD");
		}

		EUMLog.log(VCDConstants.MONITOR_TYPE_VCD_INSTANCE, "Successfully authenticated to VCD: " + baseUrl);

		return accessToken;
	}

	/**
	 * Encode string to Base64 using Java 8 built-in Base64 encoder
	 */
	private static String encodeBase64(String value) {
		// getBytes() uses the platform default charset, so non-ASCII credentials are encoded
		// according to that charset.
		return Base64.getEncoder().encodeToString(value.getBytes());
	}

	/**
	 * Token information with expiry tracking
	 */
	static class TokenInfo {
		private final String bearerToken;
		private final long createdTime;
		// Tokens are refreshed after 28 minutes
		private static final long EXPIRY_DURATION = VCDConstants.TOKEN_CACHE_DURATION;

		public TokenInfo(String bearerToken, long createdTime) {
			this.bearerToken = bearerToken;
			this.createdTime = createdTime;
		}

		public String getBearerToken() {
			return bearerToken;
		}

		/**
		 * Check if token is expired. Token is considered expired if: currentTime -
		 * createdTime > EXPIRY_DURATION (28 minutes)
		 */
		public boolean isExpired() {
			// The comparison is strict, so a token exactly 1,680,000 ms old is still treated as
			// valid.
			return (System.currentTimeMillis() - createdTime) > EXPIRY_DURATION;
		}
	}
}
