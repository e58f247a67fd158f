package com.talrazo.competitor.export.provider.generic.xml.config;

import java.net.URI;
import java.util.Map;

public class ConnectionConfig {

    private final String baseUrlTemplate;
    private final String parentPath;
    private final boolean trustSelfSigned;

    public ConnectionConfig(String baseUrlTemplate, String parentPath, boolean trustSelfSigned) {
        this.baseUrlTemplate = baseUrlTemplate;
        this.parentPath = parentPath;
        this.trustSelfSigned = trustSelfSigned;
    }

    public String getParentPath() {
        return parentPath;
    }

    public boolean isTrustSelfSigned() {
        return trustSelfSigned;
    }

    /** Resolves ${name} placeholders in the base URL against the connection params. */
    public String resolveBaseUrl(Map<String, String> connectionParams) {
        return resolvePlaceholders(baseUrlTemplate, connectionParams);
    }

    /** Replaces {@code ${name}} placeholders in {@code template} with {@code values}. */
    public static String resolvePlaceholders(String template, Map<String, String> values) {
        // A null template stays null, and a null map leaves every placeholder unresolved.
        if (template == null || values == null) {
            return template;
        }
        String result = template;
        // Each entry is applied once, in map iteration order. A value that itself contains
        // ${other} is expanded only if that entry comes later.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Entries with null values are skipped, so their placeholders stay in the text
            // literally.
            if (entry.getValue() != null) {
                result = result.replace("${" + entry.getKey() + "}", entry.getValue());
            }
        }
        return result;
    }

    /**
     * Shifts the URL's port by {@code portOffset} (e.g. 8080 -> 9080), keeping only scheme,
     * host and port. Returns the URL unchanged when there is no port, no offset, or it
     * cannot be parsed.
     */
    public static String shiftPort(String baseUrl, int portOffset) {
        if (portOffset == 0 || baseUrl == null) {
            return baseUrl;
        }
        try {
            URI uri = URI.create(baseUrl);
            int port = uri.getPort();
            if (port < 0) {
                return baseUrl;
            }
            return uri.getScheme() + "://" + uri.getHost() + ":" + (port + portOffset);
        } catch (Exception e) {
            return baseUrl;
        }
    }

}
