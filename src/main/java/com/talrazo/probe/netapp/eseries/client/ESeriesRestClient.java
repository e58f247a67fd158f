package com.talrazo.probe.netapp.eseries.client;

import com.talrazo.probe.netapp.eseries.ESeriesConfig;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SANtricity Web Services REST client (GET only) with Basic auth, retry on transient failures
 * (timeout, connect failure, connection reset, HTTP 502/503/429) and a per-path response cache.
 */
public final class ESeriesRestClient {

    private static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int RETRY_MAX = 2;
    private static final int RETRY_DELAY_MS = 1000;

    private final ESeriesConfig config;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public ESeriesRestClient(ESeriesConfig cfg) {
        this.config = cfg;
    }

    public String getBaseUrl() {
        return config.getBaseUrl();
    }

    /** GET baseUrl + path; a non-2xx reply throws an IOException reading "HTTP &lt;code&gt;". */
    public String get(String path) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= RETRY_MAX; attempt++) {
            if (attempt > 0) {
                long delay = RETRY_DELAY_MS * (1L << (attempt - 1));
                LOG.fine("E-Series retry " + attempt + "/" + RETRY_MAX + " after " + delay + "ms");
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", last);
                }
            }
            try {
                return doGet(getBaseUrl() + path);
            } catch (IOException e) {
                last = e;
                if (!isTransient(e)) throw e;
                LOG.fine("Transient failure (attempt " + (attempt + 1) + "): " + e.getMessage());
            }
        }
        throw last;
    }

    public String getCached(String path) throws IOException {
        String cached = cache.get(path);
        if (cached != null) return cached;
        String body = get(path);
        cache.put(path, body);
        return body;
    }

    public void clearCache() {
        cache.clear();
    }

    private String doGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        if (conn instanceof HttpsURLConnection && config.isSsl()) {
            trustAllForDev((HttpsURLConnection) conn);
        }
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        String auth = config.getUser() + ":" + config.getPassword();
        conn.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        int code = conn.getResponseCode();
        try (InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream()) {
            String body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                throw new IOException("E-Series request failed: HTTP " + code + " " + url + " " + body);
            }
            return body;
        }
    }

    private static boolean isTransient(IOException e) {
        if (e instanceof SocketTimeoutException || e instanceof ConnectException) return true;
        String msg = e.getMessage();
        return msg != null && (msg.contains("Connection reset") || msg.contains("HTTP 503")
                || msg.contains("HTTP 502") || msg.contains("HTTP 429"));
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
