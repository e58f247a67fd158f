/*
 * Sends one ZAPI command as an XML POST and returns the reply body, retrying transient failures
 * with doubling delays. Host, credentials, timeouts and retry settings are copied from
 * NetAppConfig at construction and never change. invoke turns the numeric API version into the
 * envelope's version attribute, builds the body and passes it to postXml, which calls doPost once
 * per attempt. doPost turns non-2xx replies and non-XML bodies into IOExceptions whose messages
 * isTransient inspects to decide whether another attempt is made.
 */
package com.talrazo.probe.netapp.ontap.client;

import com.talrazo.probe.netapp.config.NetAppConfig;
import com.talrazo.probe.netapp.util.StorageDcLogger;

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
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * ZAPI HTTP client with retry and configurable timeouts.
 *
 * <p>Path and {@code version=} envelope are configurable for 7-Mode / cluster-mgmt. Transient failures
 * (connection reset, connect failure, timeout, HTTP 502/503/429) trigger exponential-backoff retry.
 */
public final class ZapiClient {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String user;
    private final String password;
    /**
     * Encoded as major*100+minor, the same form OntapZapiBootstrap uses.
     */
    private final int apiVersion;
    private final String zapiPath;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int retryMax;
    private final int retryDelayMs;

    public ZapiClient(NetAppConfig config) {
        this.host = config.getHost();
        this.port = config.getPort();
        this.ssl = config.isSsl();
        this.user = config.getUser();
        this.password = config.getPassword();
        this.apiVersion = config.getApiVersion();
        this.zapiPath = normalizeZapiPath(config.getZapiPath());
        this.connectTimeoutMs = config.getConnectTimeoutMs();
        this.readTimeoutMs = config.getReadTimeoutMs();
        this.retryMax = config.getRetryMax();
        this.retryDelayMs = config.getRetryDelayMs();
    }

    /**
     * Probe/diagnostic ctor: override envelope API version and servlet path independently of {@link
     * NetAppConfig}. Pass {@code apiVersionOverride <= 0} or null {@code zapiPathOverride} to use the
     * config values.
     */
    public ZapiClient(NetAppConfig config, int apiVersionOverride, String zapiPathOverride) {
        this.host = config.getHost();
        this.port = config.getPort();
        this.ssl = config.isSsl();
        this.user = config.getUser();
        this.password = config.getPassword();
        // A non-positive override keeps the config version. A null path keeps the config path, but
        // an empty path becomes "/" after normalizing instead of falling back.
        this.apiVersion = apiVersionOverride > 0 ? apiVersionOverride : config.getApiVersion();
        this.zapiPath = normalizeZapiPath(
                zapiPathOverride != null ? zapiPathOverride : config.getZapiPath());
        this.connectTimeoutMs = config.getConnectTimeoutMs();
        this.readTimeoutMs = config.getReadTimeoutMs();
        this.retryMax = config.getRetryMax();
        this.retryDelayMs = config.getRetryDelayMs();
    }

    private static String normalizeZapiPath(String zapiPath) {
        if (zapiPath == null || zapiPath.isEmpty()) {
            return "/";
        }
        return zapiPath.startsWith("/") ? zapiPath : "/" + zapiPath;
    }

    private static String escapeXml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the ampersands added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public String invoke(String command, Map<String, String> childElements) throws IOException {
        int major = apiVersion / 100;
        int minor = apiVersion % 100;
        // The minor has two digits unless the whole version is below 100 with a one-digit minor:
        // 121 gives "1.21", 100 gives "1.00", 90 gives "0.90" and 5 gives "0.5".
        String versionStr = (minor < 10 && apiVersion < 100) ? (major + "." + minor) : String.format("%d.%02d", major, minor);
        String body = buildRequestWithVersion(command, childElements != null ? childElements : Map.of(), versionStr);

        String scheme = ssl ? "https" : "http";
        // The normalized path always starts with "/", so it follows the port directly.
        String url = scheme + "://" + host + ":" + port + zapiPath;

        return postXml(url, body);
    }

    public String testConnection() throws IOException {
        String response = invoke("system-get-version", Map.of());
        // This is a plain substring check on the raw reply, unlike the parsed status check in
        // OntapZapiBootstrap; an IOException from invoke propagates unchanged.
        if (response.contains("status=\"failed\"")) {
            throw new IOException("ZAPI connection test returned failed status: " + response);
        }
        return response;
    }

    private String buildRequestWithVersion(String command, Map<String, String> childElements, String versionStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<netapp xmlns=\"http://www.netapp.com/filer/admin\" version=\"")
                .append(versionStr).append("\">");
        sb.append("<").append(command).append(">");
        for (Map.Entry<String, String> e : childElements.entrySet()) {
            // Keys starting with "_" never reach the request body.
            if (e.getKey().startsWith("_")) continue;
            String tag = e.getKey();
            String value = e.getValue() != null ? e.getValue() : "";
            // instance-uuids and counters values are comma-separated lists expanded into one
            // trimmed child element per item, with blanks dropped: "a, ,b" gives two instance-uuid
            // elements.
            if ("instance-uuids".equals(tag)) {
                sb.append("<instance-uuids>");
                for (String uuid : value.split(",")) {
                    String u = uuid.trim();
                    if (!u.isEmpty()) {
                        sb.append("<instance-uuid>").append(escapeXml(u)).append("</instance-uuid>");
                    }
                }
                sb.append("</instance-uuids>");
            } else if ("counters".equals(tag)) {
                sb.append("<counters>");
                for (String counter : value.split(",")) {
                    String c = counter.trim();
                    if (!c.isEmpty()) {
                        sb.append("<counter>").append(escapeXml(c)).append("</counter>");
                    }
                }
                sb.append("</counters>");
            } else {
                // Any other key becomes a single element holding its escaped value; a null value
                // becomes an empty element.
                sb.append("<").append(tag).append(">")
                        .append(escapeXml(value))
                        .append("</").append(tag).append(">");
            }
        }
        sb.append("</").append(command).append(">");
        sb.append("</netapp>");
        return sb.toString();
    }

    private String postXml(String urlString, String xmlBody) throws IOException {
        IOException lastException = null;
        // Makes retryMax+1 attempts in all, and the wait before attempt n is retryDelayMs*2^(n-1).
        // With 500 ms and retryMax 3, the waits are 500, 1000 and 2000 ms. The 1L shift keeps the
        // product in long.
        for (int attempt = 0; attempt <= retryMax; attempt++) {
            if (attempt > 0) {
                long delay = retryDelayMs * (1L << (attempt - 1));
                LOG.fine("ZAPI retry " + attempt + "/" + retryMax + " after " + delay + "ms");
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before giving up, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", lastException);
                }
            }
            try {
                return doPost(urlString, xmlBody);
            } catch (IOException e) {
                lastException = e;
                // Non-transient errors, such as HTTP 401 or a non-XML body, are rethrown at once
                // without waiting.
                if (!isTransient(e)) {
                    throw e;
                }
                LOG.fine("Transient failure (attempt " + (attempt + 1) + "/" + (retryMax + 1) + "): " + e.getMessage());
            }
        }
        throw lastException;
    }

    private String doPost(String urlString, String xmlBody) throws IOException {
        URI uri = URI.create(urlString);
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();

        if (conn instanceof HttpsURLConnection && ssl) {
            trustAllForDev((HttpsURLConnection) conn);
        }

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        String auth = user + ":" + password;
        // Basic credentials are sent up front on every request, encoded as UTF-8.
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(xmlBody.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // Error replies are read from the error stream so their body can appear in the exception
        // text.
        try (InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) {
            if (is == null) {
                throw new IOException("HTTP " + code + " with no body");
            }
            String response = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                // The "HTTP <code>" text here is what isTransient matches, so 502, 503 and 429
                // replies are retried.
                throw new IOException("ZAPI request failed: HTTP " + code + " " + response);
            }
            String trimmed = response.trim();
            // Rejects 2xx replies that are not ZAPI XML, such as an HTML page; only the first 80
            // characters are quoted in the message.
            if (!trimmed.startsWith("<?xml") && !trimmed.startsWith("<netapp")) {
                throw new IOException("Server did not return ZAPI XML (got " + (trimmed.length() > 80
                        ? trimmed.substring(0, 80) + "..." : trimmed) + "). Check netapp.port and that the endpoint is ZAPI.");
            }
            return response;
        }
    }

    /**
     * Timeouts and refused connections are matched by type and other failures only by message
     * text, so an exception without a message is never treated as transient.
     */
    public static boolean isTransient(IOException e) {
        if (e instanceof SocketTimeoutException) return true;
        if (e instanceof ConnectException) return true;
        String msg = e.getMessage();
        if (msg == null) return false;
        return msg.contains("Connection reset")
                || msg.contains("HTTP 503")
                || msg.contains("HTTP 502")
                || msg.contains("HTTP 429");
    }

    public static void trustAllForDev(HttpsURLConnection conn) {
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

    public int getApiVersion() {
        return apiVersion;
    }
}
