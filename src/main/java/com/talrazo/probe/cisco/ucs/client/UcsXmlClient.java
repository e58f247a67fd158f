package com.talrazo.probe.cisco.ucs.client;

import com.talrazo.probe.cisco.ucs.UcsConfig;
import com.talrazo.probe.cisco.ucs.UcsDcLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UCS XML API client. All UCS collectors share this for login, resolve queries,
 * and logout.
 *
 * <p>Features:
 * <ul>
 *   <li>Retry with exponential backoff for transient failures
 *   <li>UcsDcLogger integration for consistent logging
 *   <li>UcsConfig bean for connection settings
 *   <li>Public API: login(), logout(), resolveClass(String)
 * </ul>
 */
public final class UcsXmlClient {

    private static final UcsDcLogger LOG = UcsDcLogger.getLogger("ciscoucsdc");

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    // Transient failure retry
    private static final int RETRY_MAX = 2;
    private static final int RETRY_DELAY_MS = 1000;

    private final String baseUrl;
    private final String user;
    private final String password;
    private final boolean ssl;

    /**
     * Written by login and logout, read by the resolve calls. Null or empty means no session, and
     * requireCookie and isLoggedIn both test for exactly that.
     */
    private volatile String cookie;

    // Simple response cache keyed by classId
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public UcsXmlClient(UcsConfig config) {
        this.baseUrl = config.getBaseUrl();
        this.ssl = config.isSsl();
        this.user = config.getUser();
        this.password = config.getPassword();
    }

    /** Authenticate with UCSM and obtain session cookie. */
    public void login() throws IOException {
        // Credentials are escaped because they sit inside XML attributes. Without it, a double
        // quote in the password would end the attribute early.
        String xml = "<aaaLogin inName=\"" + escapeXml(user)
                + "\" inPassword=\"" + escapeXml(password) + "\"/>";
        // Login calls doPost directly rather than postWithRetry, so a failed login is never
        // retried.
        String response = doPost(xml);
        try {
            Document doc = UcsXmlHelper.parse(response);
            String outCookie = UcsXmlHelper.extractCookie(doc);
            // An empty cookie counts as a rejected login. The in-XML error text becomes the
            // exception message.
            if (outCookie.isEmpty()) {
                String error = UcsXmlHelper.getErrorMessage(doc);
                throw new IOException("UCSM login failed: " + error);
            }
            this.cookie = outCookie;
            LOG.fine("UCSM login successful, cookie obtained");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to parse UCSM login response: " + e.getMessage(), e);
        }
    }

    /** End the UCSM session. Safe to call even if not logged in. */
    public void logout() {
        if (cookie == null || cookie.isEmpty()) {
            return;
        }
        try {
            String xml = "<aaaLogout inCookie=\"" + escapeXml(cookie) + "\"/>";
            doPost(xml);
            LOG.fine("UCSM logout successful");
        } catch (Exception e) {
            LOG.fine("UCSM logout failed (non-critical): " + e.getMessage());
        } finally {
            cookie = null;
        }
    }

    /**
     * Resolve a class (single-level). Returns raw XML response.
     *
     * @param classId UCS Managed Object class name (e.g. "topSystem")
     * @return raw XML response
     */
    public String resolveClass(String classId) throws IOException {
        requireCookie();
        String xml = "<configResolveClass cookie=\"" + escapeXml(cookie)
                + "\" classId=\"" + escapeXml(classId)
                + "\" inHierarchical=\"false\"/>";
        String body = postWithRetry(xml);
        // An HTTP 2xx body can still carry an errorCode. It is only logged here and the body is
        // returned as-is.
        warnIfUcsmError(body, classId);
        return body;
    }

    /**
     * Inspect a resolveClass response body for UCSM in-XML errors: if the root
     * element carries an {@code errorCode} attribute, log a warning. The body is
     * still returned to the caller unchanged.
     */
    private void warnIfUcsmError(String body, String classId) {
        if (body == null || body.isEmpty()) {
            return;
        }
        try {
            Document doc = UcsXmlHelper.parse(body);
            Element root = doc.getDocumentElement();
            String errorCode = root.getAttribute("errorCode");
            if (errorCode != null && !errorCode.isEmpty()) {
                String msg = UcsXmlHelper.getErrorMessage(doc);
                LOG.warning("UCSM API error for classId=" + classId + ": " + msg);
            }
        } catch (Exception ignored) {
            // best-effort check only; the body is returned as-is
        }
    }

    /**
     * Resolve a class with response caching. Returns cached raw XML if present,
     * otherwise fetches and caches.
     *
     * @param classId UCS Managed Object class name
     * @return raw XML response (cached or fresh)
     */
    public String resolveClassCached(String classId) throws IOException {
        // Entries never expire and survive logout and re-login until clearCache runs. Error bodies
        // are cached too. Get and put are separate steps, so two threads can both fetch the same
        // classId, and the later put wins.
        String cached = cache.get(classId);
        if (cached != null) {
            return cached;
        }
        String body = resolveClass(classId);
        cache.put(classId, body);
        return body;
    }

    /** Clear the response cache. */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Login, then logout, to verify credentials and connectivity.
     *
     * @throws IOException on any auth / network failure
     */
    public void testConnection() throws IOException {
        login();
        logout();
    }

    public boolean isLoggedIn() {
        return cookie != null && !cookie.isEmpty();
    }

    private void requireCookie() throws IOException {
        if (cookie == null || cookie.isEmpty()) {
            throw new IOException("UCSM session not established. Call login() first.");
        }
    }

    private static String escapeXml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // ------------------------------------------------------------------
    // Retry with exponential backoff
    // ------------------------------------------------------------------

    /**
     * POST a request with retry on transient failures. Only retries timeouts,
     * connect failures, connection reset and HTTP 502/503/429. Other errors
     * are not retried.
     */
    private String postWithRetry(String xmlBody) throws IOException {
        IOException lastException = null;
        // With RETRY_MAX 2 there are at most 3 attempts, with sleeps of 1000 ms and then 2000 ms
        // between them: 3 s added on top of the timeouts.
        for (int attempt = 0; attempt <= RETRY_MAX; attempt++) {
            if (attempt > 0) {
                long delay = RETRY_DELAY_MS * (1L << (attempt - 1)); // 1s, 2s
                LOG.fine("UCSM retry " + attempt + "/" + RETRY_MAX + " after " + delay + "ms");
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers can still see the interruption after
                    // the IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", lastException);
                }
            }
            try {
                return doPost(xmlBody);
            } catch (IOException e) {
                lastException = e;
                if (!isTransient(e)) {
                    throw e; // non-transient — fail immediately
                }
                LOG.fine("Transient failure (attempt " + (attempt + 1) + "): " + e.getMessage());
            }
        }
        // Reached only when every attempt failed transiently. lastException is non-null because
        // the loop always runs at least once.
        throw lastException; // all retries exhausted
    }

    private String doPost(String xmlBody) throws IOException {
        String url = baseUrl + "/nuova";
        URI uri = URI.create(url);
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        if (conn instanceof HttpsURLConnection && ssl) {
            trustAllForDev((HttpsURLConnection) conn);
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(xmlBody.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // Non-2xx responses come from the error stream, which can be null, hence the check below.
        try (InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) {
            if (is == null) {
                throw new IOException("HTTP " + code + " with no body from " + url);
            }
            String response = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                // The "HTTP <code>" text is what isTransient matches to retry 502, 503 and 429.
                // Keep this wording in step with it.
                throw new IOException("UCSM request failed: HTTP " + code + " " + response);
            }
            return response;
        }
    }

    private static boolean isTransient(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        if (e instanceof ConnectException) {
            return true;
        }
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        // Classification is by message text. Rewording the exception messages in doPost changes
        // which failures are retried.
        return msg.contains("Connection reset")
                || msg.contains("HTTP 503")
                || msg.contains("HTTP 502")
                || msg.contains("HTTP 429");
    }

    private static void trustAllForDev(HttpsURLConnection conn) {
        try {
            TrustManager[] trustAll = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                        @Override
                        public void checkClientTrusted(X509Certificate[] c, String a) {}
                        @Override
                        public void checkServerTrusted(X509Certificate[] c, String a) {}
                    }
            };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAll, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setHostnameVerifier((h, s) -> true);
        } catch (Exception e) {
            throw new RuntimeException("SSL setup failed", e);
        }
    }
}
