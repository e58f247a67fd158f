package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.core.ProviderResponse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Detects session expiry based on HTTP response signals:
 * response status codes and body content.
 * <p>
 * Default signals: HTTP 401/403 status codes.
 */
public class SessionExpiryConfig {

    private final Set<Integer> statusCodes;
    private final String[] bodyContains;

    public SessionExpiryConfig(Set<Integer> statusCodes, String[] bodyContains) {
        this.statusCodes = statusCodes;
        this.bodyContains = bodyContains;
    }

    /**
     * Checks if a provider response indicates session expiry.
     *
     * @param response the provider response to check
     * @return true if the response indicates session expiry
     */
    public boolean isExpired(ProviderResponse response) {
        if (response == null) {
            return false;
        }
        // A status match wins regardless of content type, so a JSON 401 still counts as expired.
        if (statusCodes != null && statusCodes.contains(response.getStatusCode())) {
            return true;
        }
        String body = response.getBody();
        // Body keywords are checked only on non-JSON responses. A JSON body containing a keyword
        // never counts, and every keyword entry must be non-null.
        if (body != null && bodyContains != null && !isJsonResponse(response)) {
            for (String keyword : bodyContains) {
                // Empty keywords are skipped because every string contains "", which would flag
                // every body.
                if (!keyword.isEmpty() && body.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the response's Content-Type header indicates JSON,
     * in which case body keyword matching is skipped.
     */
    private boolean isJsonResponse(ProviderResponse response) {
        if (response.getHeaders() == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : response.getHeaders().entrySet()) {
            if (entry.getKey() != null
                    && entry.getKey().equalsIgnoreCase("Content-Type")
                    && entry.getValue() != null
                    && entry.getValue().toLowerCase().contains("json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the default session expiry config (401, 403 status codes).
     */
    public static SessionExpiryConfig defaults() {
        Set<Integer> codes = new HashSet<Integer>();
        codes.add(401);
        codes.add(403);
        // The keyword array is empty, so the defaults detect expiry by status code alone.
        return new SessionExpiryConfig(codes, new String[] {});
    }
}
