package com.talrazo.probe.framework.runtime;

import com.talrazo.probe.tools.httpurlconnectionlite.HttpURLConnectionLite;
import com.talrazo.probe.tools.httpurlconnectionlite.Request;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a single backup monitor connection.
 * Wraps an HTTP client instance and holds authentication state, token, and credentials.
 */
public class BackupMonitorConnection {

    private final BackupMonitorCredential credential;
    private String authToken;
    private long createdTime;
    private boolean valid;
    private boolean authenticated;

    // Lazily initialized HTTP connection reused for all API calls within this session.
    private HttpURLConnectionLite connection;

    // Default headers applied to all API calls in this session.
    private LinkedHashMap<String, String> defaultHeaders = new LinkedHashMap<String, String>();

    /**
     * The 10-minute validity window starts here, when the object is built. It does not start at
     * login. A new connection is valid but not yet authenticated.
     */
    public BackupMonitorConnection(BackupMonitorCredential credential) {
        this.credential = credential;
        this.createdTime = System.currentTimeMillis();
        this.valid = true;
        this.authenticated = false;
    }

    public BackupMonitorCredential getCredential() {
        return credential;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Created at time T, this stays valid until T + 600000 ms, measured by the wall clock. After
     * invalidate() it is false whatever its age.
     */
    public boolean isValid() {
        // Connection is valid only if flag is true and within the 10-minute window
        return valid && (System.currentTimeMillis() - createdTime) < (10 * 60 * 1000);
    }

    /**
     * Expiry also ends authentication, so callers need not check isValid() separately.
     */
    public boolean isAuthenticated() {
        // Connection is considered authenticated only if the authenticated flag is true and the connection itself is still valid
        return authenticated && isValid();
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Nothing sets valid back to true, so an invalidated connection stays unusable for good.
     */
    public void invalidate() {
        this.valid = false;
        this.authenticated = false;
    }

    // ----------- HTTP Client Helpers -----------

    /**
     * Set a default header that will be applied to all subsequent requests on this connection.
     * Pass {@code null} as value to remove a default header.
     */
    public void setDefaultHeader(String name, String value) {
        // A null name is ignored without error.
        if (name == null) {
            return;
        }
        if (value == null) {
            this.defaultHeaders.remove(name);
        } else {
            this.defaultHeaders.put(name, value);
        }
    }

    /**
     * A null map is ignored. Entries with null values remove that default header instead of
     * setting it.
     */
    public void setDefaultHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        headers.forEach(this::setDefaultHeader);
    }

    /**
     * The client is created on first use and then reused. The token and stored defaults are pushed
     * onto it on every call, so a token set after the client was created still reaches later
     * requests.
     */
    private HttpURLConnectionLite ensureConnection() {
        if (connection == null) {
            connection = HttpURLConnectionLite.create();
        }
        // Re-apply the auth token and any cached extra default headers so they
        // remain in scope for this request.
        if (authToken != null) {
            connection.setDefaultHeader("Authtoken", authToken);
        }
        if (!defaultHeaders.isEmpty()) {
            defaultHeaders.forEach((k, v) -> {
                if (v != null) {
                    connection.setDefaultHeader(k, v);
                }
            });
        }
        return connection;
    }

    /**
     * Apply caller-supplied request-scoped headers on top of any session default headers.
     */
    private void applyHeaders(Request req, Map<String, String> headers) {
        if (headers == null) return;
        headers.forEach((k, v) -> {
            // Null and empty values are both skipped, so a request-scoped header cannot be sent
            // with an empty value.
            if (v != null && !v.isEmpty()) {
                req.header(k, v);
            }
        });
    }

    /**
     * POST JSON to url with optional headers, reusing this session's connection.
     */
    public String postJson(String urlStr, String jsonPayload, Map<String, String> headers) throws Exception {
        HttpURLConnectionLite conn = ensureConnection();
        Request req = conn.post(urlStr);
        req.header("Content-Type", "application/json;charset=utf-8");
        applyHeaders(req, headers);
        // A null jsonPayload throws NullPointerException here, after the request has already been
        // opened.
        byte[] bytes = jsonPayload.getBytes(StandardCharsets.UTF_8);
        req.body(bytes);
        Response<String> resp = req.asString();
        return resp.getBody();
    }

    /**
     * POST JSON and return the full Response, reusing this session's connection.
     * Use this when the caller needs access to the status code or response headers.
     */
    public Response<String> postJsonResponse(String urlStr, String jsonPayload, Map<String, String> headers) throws Exception {
        HttpURLConnectionLite conn = ensureConnection();
        Request req = conn.post(urlStr);
        req.header("Content-Type", "application/json;charset=utf-8");
        applyHeaders(req, headers);
        byte[] bytes = jsonPayload.getBytes(StandardCharsets.UTF_8);
        req.body(bytes);
        return req.asString();
    }

    /**
     * GET with headers, reusing this session's connection.
     */
    public String get(String urlStr, Map<String, String> headers) throws Exception {
        HttpURLConnectionLite conn = ensureConnection();
        Request req = conn.get(urlStr);
        applyHeaders(req, headers);
        Response<String> resp = req.asString();
        return resp.getBody();
    }

    /**
     * GET with headers and return the full Response, reusing this session's connection.
     */
    public Response<String> getResponse(String urlStr, Map<String, String> headers) throws Exception {
        HttpURLConnectionLite conn = ensureConnection();
        Request req = conn.get(urlStr);
        applyHeaders(req, headers);
        return req.asString();
    }
}
