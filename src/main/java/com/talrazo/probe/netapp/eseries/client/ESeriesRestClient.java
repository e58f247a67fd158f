package com.talrazo.probe.netapp.eseries.client;

import com.talrazo.probe.netapp.eseries.ESeriesConfig;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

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
                if (!ZapiClient.isTransient(e)) throw e;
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
            ZapiClient.trustAllForDev((HttpsURLConnection) conn);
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
}
