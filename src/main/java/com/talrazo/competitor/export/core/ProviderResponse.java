package com.talrazo.competitor.export.core;

import java.util.Map;

/** A provider's HTTP response, read fully. */
public class ProviderResponse {

    private final int statusCode;
    private final String body;
    private final Map<String, String> headers;

    public ProviderResponse(int statusCode, String body, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
