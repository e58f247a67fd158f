package com.talrazo.competitor.export.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;

/**
 * Collects every provider call of a debug-mode export for the HAR file. Each call is labelled
 * with the fetch and step that made it; login calls come under the "auth" fetch.
 */
public class HarRecorder {

    /** One recorded call. */
    public static class Entry {
        public final String fetchId;
        public final String stepId;
        public final String method;
        public final String url;
        public final String comment;
        public final List<NameValuePair> requestHeaders;
        public final String requestBody;
        public final int status;
        public final String responseBody;
        public final List<NameValuePair> responseHeaders;
        public final long startedMillis;
        public final long durationMillis;

        Entry(String fetchId, String stepId, String method, String url, String comment,
              List<NameValuePair> requestHeaders, String requestBody, int status, String responseBody,
              List<NameValuePair> responseHeaders, long startedMillis, long durationMillis) {
            this.fetchId = fetchId;
            this.stepId = stepId;
            this.method = method;
            this.url = url;
            this.comment = comment;
            this.requestHeaders = requestHeaders;
            this.requestBody = requestBody;
            this.status = status;
            this.responseBody = responseBody;
            this.responseHeaders = responseHeaders;
            this.startedMillis = startedMillis;
            this.durationMillis = durationMillis;
        }
    }

    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());

    public void record(String fetchId, String stepId, String method, String url, String comment,
                       List<NameValuePair> requestHeaders, String requestBody, int status, String responseBody,
                       List<NameValuePair> responseHeaders, long startedMillis, long durationMillis) {
        entries.add(new Entry(fetchId, stepId, method, url, comment, requestHeaders, requestBody, status,
                responseBody, responseHeaders, startedMillis, durationMillis));
    }

    public Collection<Entry> getEntries() {
        return entries;
    }
}
