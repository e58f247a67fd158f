package com.talrazo.competitor.export.core;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.hc.core5.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a {@link HarRecorder}'s calls as a HAR 1.2 file under logs/export-result, one page per
 * fetch ("auth" for the login calls).
 */
public final class HarWriter {

    private HarWriter() {
    }

    public static File write(HarRecorder recorder, String customerId, long exportTimestamp) throws Exception {
        List<HarRecorder.Entry> entries = new ArrayList<>(recorder.getEntries());
        Set<String> pageIds = new LinkedHashSet<>();
        JSONArray harEntries = new JSONArray();
        for (HarRecorder.Entry e : entries) {
            pageIds.add(e.fetchId);
            JSONObject request = new JSONObject()
                    .put("method", e.method)
                    .put("url", e.url)
                    .put("httpVersion", "HTTP/1.1")
                    .put("headers", pairs(e.requestHeaders))
                    .put("queryString", new JSONArray())
                    .put("cookies", new JSONArray())
                    .put("headersSize", -1)
                    .put("bodySize", e.requestBody != null ? e.requestBody.length() : 0);
            if (e.requestBody != null) {
                request.put("postData", new JSONObject().put("mimeType", "").put("text", e.requestBody));
            }
            String body = e.responseBody != null ? e.responseBody : "";
            JSONObject response = new JSONObject()
                    .put("status", e.status)
                    .put("statusText", "")
                    .put("httpVersion", "HTTP/1.1")
                    .put("headers", pairs(e.responseHeaders))
                    .put("cookies", new JSONArray())
                    .put("content", new JSONObject().put("size", body.length()).put("mimeType", "").put("text", body))
                    .put("redirectURL", "")
                    .put("headersSize", -1)
                    .put("bodySize", body.length());
            harEntries.put(new JSONObject()
                    .put("pageref", e.fetchId)
                    .put("startedDateTime", iso(e.startedMillis))
                    .put("time", e.durationMillis)
                    .put("request", request)
                    .put("response", response)
                    .put("cache", new JSONObject())
                    .put("timings", new JSONObject().put("send", 0).put("wait", e.durationMillis).put("receive", 0))
                    .put("comment", e.stepId != null ? e.stepId : ""));
        }
        JSONArray pages = new JSONArray();
        for (String id : pageIds) {
            pages.put(new JSONObject().put("id", id).put("title", id)
                    .put("startedDateTime", iso(exportTimestamp)).put("pageTimings", new JSONObject()));
        }
        JSONObject har = new JSONObject().put("log", new JSONObject()
                .put("version", "1.2")
                .put("creator", new JSONObject().put("name", "CompetitorExport").put("version", "1.0"))
                .put("pages", pages)
                .put("entries", harEntries));
        String name = "export_" + (customerId != null ? customerId + "_" : "") + exportTimestamp + ".har";
        return DebugFileWriter.write(new File("logs" + File.separator + "export-result"), name, har.toString(2));
    }

    private static JSONArray pairs(List<NameValuePair> list) {
        JSONArray out = new JSONArray();
        if (list != null) {
            for (NameValuePair p : list) {
                out.put(new JSONObject().put("name", p.getName()).put("value", p.getValue() != null ? p.getValue() : ""));
            }
        }
        return out;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
