/*
 * Executes one configured fetch step by step, turning provider responses into ItemRecords keyed by
 * step id. A root step makes a single call. A forEach step makes one call per upstream parent
 * record, taken from an earlier step of the same fetch or, through the FetchStore back-reference,
 * from another fetch that the store runs on demand. Each call fills endpoint placeholders and
 * params from connection settings and the parent, applies pacing and throttling on the shared
 * client, and picks the request shape from the step's method. setFetchStore must be called before
 * run for cross-fetch refs, ref-filters and grouped params to work.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.ProviderResponse;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.provider.generic.xml.config.ConnectionConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.FetchConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.FilterConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ParamMapping;
import com.talrazo.competitor.export.provider.generic.xml.config.StepConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ThrottleConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FetchExecutor {

    private final ProviderAPIClient client;
    private final Map<String, String> connectionParams;
    private FetchStore fetchStore;   // set after construction so executor and store can reference each other
    /**
     * Maps a "fetchId.stepId" key to the earliest epoch millisecond at which the next paced call
     * for that step may start; guarded by its own monitor.
     */
    private final Map<String, Long> stepNextSlotAt = new HashMap<>();

    /** Emit a progress line every N per-record (forEach fan-out) calls. */
    private static final int PROGRESS_LOG_EVERY = 25;

    public FetchExecutor(ProviderAPIClient client, Map<String, String> connectionParams) {
        this.client = client;
        this.connectionParams = connectionParams;
    }

    public void setFetchStore(FetchStore fetchStore) {
        this.fetchStore = fetchStore;
    }

    /**
     * Steps run in declared order, so a forEach can only see steps stored earlier in result; the
     * LinkedHashMap keeps that order for callers.
     */
    public Map<String, List<ItemRecord>> run(FetchConfig fetch) {
        Map<String, List<ItemRecord>> result = new LinkedHashMap<>();
        if (fetch == null || fetch.getSteps() == null) return result;
        int total = fetch.getSteps().size();
        int idx = 0;
        for (StepConfig step : fetch.getSteps()) {
            idx++;
            CompetitorExportLog.log("FetchExecutor", "Progress: fetch '" + fetch.getId() + "' step " + idx
                    + "/" + total + " '" + step.getId() + "'");
            List<ItemRecord> stepResults;
            if (step.getForEach() == null) {
                stepResults = runRoot(fetch, step);
            } else {
                // If the forEach reference cannot be resolved, parentRecords returns null and
                // runChained stores an empty list for this step.
                stepResults = runChained(fetch, step, parentRecords(fetch, step, result));
            }
            result.put(step.getId(), stepResults);
            // The check comes after the put, so the step that failed keeps its entry, while the
            // steps after it are neither run nor present in the map.
            if (client.isLoginFailed()) {
                CompetitorExportLog.log("FetchExecutor", "Login failed; halting remaining steps for fetch '"
                        + fetch.getId() + "'");
                break;
            }
        }
        return result;
    }

    /** Resolves a step's forEach upstream: same-fetch as localRef, cross-fetch as "fetchId.stepId". */
    private List<ItemRecord> parentRecords(FetchConfig fetch, StepConfig step,
                                           Map<String, List<ItemRecord>> local) {
        // Example: ref "orders.lines" inside fetch "orders" reads the local map, and inside any
        // other fetch reads the registered fetch "orders" through the store, possibly running it.
        // A ref that has no dot, or that names an unknown fetch, is looked up locally as the whole
        // string.
        String ref = step.getForEach().getRef();
        int dot = ref.indexOf('.');
        if (dot > 0) {
            String fid = ref.substring(0, dot);
            String sid = ref.substring(dot + 1);
            if (fid.equals(fetch.getId())) return local.get(sid);
            if (fetchStore != null && fetchStore.hasFetch(fid)) return fetchStore.items(fid, sid);
        }
        return local.get(ref);
    }

    private List<ItemRecord> runRoot(FetchConfig fetch, StepConfig step) {
        List<ItemRecord> records = new ArrayList<>();
        // call returns null on failure or on an error status, and each navigated item then becomes
        // a root record with no parent.
        String body = call(fetch, step, null);
        for (ResponseNavigator.NavigatedItem item : ResponseNavigator.navigate(body, step.getItemsAt())) {
            ItemRecord rec = new ItemRecord();
            rec.setFetchId(fetch.getId());
            rec.setResponseKey(item.key);
            rec.putStepData(step.getId(), item.json);
            records.add(rec);
        }
        return records;
    }

    private List<ItemRecord> runChained(FetchConfig fetch, StepConfig step, List<ItemRecord> parents) {
        List<ItemRecord> records = new ArrayList<>();
        // A missing or empty upstream is logged and produces no records, so no calls are made for
        // this step.
        if (parents == null || parents.isEmpty()) {
            CompetitorExportLog.log("FetchExecutor", "Step '" + step.getId()
                    + "' references unknown/empty forEach '" + step.getForEach().getRef() + "' in fetch '"
                    + fetch.getId() + "'");
            return records;
        }
        FilterConfig f = step.getForEach().getFilter();
        // The reference set is resolved once before the loop rather than once per parent.
        Set<String> refSet = (f != null && f.hasRefFilter()) ? resolveRefSet(f) : null;
        int total = parents.size();
        int n = 0;
        for (ItemRecord parent : parents) {
            n++;
            // The counter includes skipped parents, so progress lines appear at parents 25, 50, 75
            // and so on, whether or not those parents were fetched.
            if (n % PROGRESS_LOG_EVERY == 0) {
                CompetitorExportLog.log("FetchExecutor", "Progress: step '" + step.getId() + "' record " + n
                        + "/" + total + ", fetched so far=" + records.size());
            }
            if (!step.getForEach().accepts(parent.getMergedFields())) continue;
            // f is always non-null here whenever refSet is non-null.
            if (refSet != null && !f.acceptsMembership(parent.getMergedFields().get(f.getField()), refSet)) continue;
            String body = call(fetch, step, parent);
            List<ResponseNavigator.NavigatedItem> navigated =
                    ResponseNavigator.navigate(body, step.getItemsAt());
            // In merge mode the same parent instance appears in both the upstream step's list and
            // this step's list; only the first navigated item is used, and the parent is still
            // emitted when nothing came back.
            if (step.getForEach().isMerge()) {
                // 1:1 enrichment - the parent record itself carries the step data (no child record).
                if (!navigated.isEmpty()) {
                    parent.putStepData(step.getId(), navigated.get(0).json);
                }
                records.add(parent);
            } else {
                // Each child copies the parent's merged fields before its own payload is added, so
                // the child's same-named fields override the inherited ones.
                for (ResponseNavigator.NavigatedItem item : navigated) {
                    ItemRecord rec = new ItemRecord();
                    rec.setFetchId(fetch.getId());
                    rec.setParent(parent);
                    rec.inheritMergedFrom(parent);
                    rec.setResponseKey(item.key);
                    rec.putStepData(step.getId(), item.json);
                    records.add(rec);
                }
            }
        }
        return records;
    }

    /** Allowed-value set produced by the ref-filter's own fetch. */
    private Set<String> resolveRefSet(FilterConfig f) {
        Set<String> out = new HashSet<>();
        if (fetchStore == null) return out;
        for (ItemRecord r : fetchStore.items(f.getRefFetch(), f.getRefStep())) {
            String v = r.getMergedFields().get(f.getRefKey());
            if (v != null && !v.isEmpty()) out.add(v);
        }
        return out;
    }

    /**
     * Returns the response body, or null on any exception or on a status of 400 or above.
     */
    private String call(FetchConfig fetch, StepConfig step, ItemRecord parent) {
        ThrottleConfig stepThrottle = resolveThrottle(fetch, step);
        try {
            // Connection placeholders are filled first; on chained steps the parent's merged
            // fields then fill whatever placeholders remain.
            String endpoint = ConnectionConfig.resolvePlaceholders(step.getEndpoint(), connectionParams);
            if (parent != null) {
                endpoint = ConnectionConfig.resolvePlaceholders(endpoint, parent.getMergedFields());
            }
            List<NameValuePair> params = resolveParams(step, parent);

            // Attribute this call to the exact fetch.step.
            client.setCallLabel(fetch.getId(), step.getId(), endpoint);
            if (stepThrottle != null) {
                String key = fetch.getId() + "." + step.getId();
                // A non-reactive throttle always paces; a reactive one paces only after the client
                // reports that it has seen a throttle response.
                if (!stepThrottle.isReactivePacing() || client.isThrottleSeen()) {
                    // Reactive pacing only starts once the client has seen a throttle response.
                    paceStep(key, stepThrottle);
                }
                // The throttle is set on the shared client for this call only; the finally block
                // clears it again even when the call throws.
                client.setCallThrottle(stepThrottle);
            }

            ProviderResponse resp = invoke(step.getMethod(), endpoint, params);
            // An error status (e.g. 401 after a refused login) carries no items.
            return resp != null && resp.getStatusCode() < 400 ? resp.getBody() : null;
        } catch (Exception e) {
            CompetitorExportLog.log("FetchExecutor", "Step '" + step.getId() + "' failed: " + e.getMessage());
            return null;
        } finally {
            if (stepThrottle != null) client.setCallThrottle(null);
        }
    }

    private ThrottleConfig resolveThrottle(FetchConfig fetch, StepConfig step) {
        if (step.getThrottle() != null) return step.getThrottle();
        // A step throttle replaces the fetch throttle entirely instead of being combined with it.
        return fetch.getThrottle();     // may be null -> unthrottled
    }

    /** Claims this call's slot on the per-step clock, then sleeps until it. */
    private void paceStep(String key, ThrottleConfig tc) {
        // Example with a gap of 500: a call at t=1000 finds no slot, does not wait, and reserves
        // 1500. A second call at t=1200 waits 300 and reserves 2000. The sleep happens outside the
        // lock, so other threads can reserve later slots in the meantime.
        long gap = tc.getMinRequestIntervalMillis();
        if (gap <= 0) return;
        long waitMs;
        synchronized (stepNextSlotAt) {
            long now = System.currentTimeMillis();
            long next = stepNextSlotAt.getOrDefault(key, 0L);
            waitMs = next - now;
            stepNextSlotAt.put(key, Math.max(now, next) + gap);   // reserve this call's slot NOW
        }
        if (waitMs > 0) {
            // On interrupt the flag is restored and the call goes ahead without waiting any
            // longer.
            try { Thread.sleep(waitMs); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * The method is matched case-insensitively; any other value, including null, falls back to
     * GET, which drops the query part when there are no params.
     */
    private ProviderResponse invoke(String method, String path, List<NameValuePair> params) {
        if ("POST_JSON".equalsIgnoreCase(method)) {
            return client.postJson(path, buildNestedJson(params).toString());
        }
        if ("POST_FORM".equalsIgnoreCase(method)) {
            return client.postForm(path, buildFormBody(params));
        }
        if ("POST".equalsIgnoreCase(method)) {
            return client.postQueryParams(path, params);
        }
        return params.isEmpty() ? client.get(path) : client.getWithParams(path, params);
    }

    /**
     * Builds an HTML form body ("k=v&k2=v2") for POST_FORM, for providers that require a
     * form-encoded body instead of query params.
     */
    private static String buildFormBody(List<NameValuePair> params) {
        // Names and values are URL-encoded as UTF-8 (a space becomes "+"), and a null value is
        // sent as an empty string.
        StringBuilder sb = new StringBuilder();
        for (NameValuePair nvp : params) {
            if (sb.length() > 0) sb.append('&');
            try {
                sb.append(URLEncoder.encode(nvp.getName(), StandardCharsets.UTF_8.name()))
                  .append('=')
                  .append(URLEncoder.encode(nvp.getValue() != null ? nvp.getValue() : "",
                          StandardCharsets.UTF_8.name()));
            } catch (Exception e) {
                // If encoding throws, the pair is appended unencoded so the body still contains
                // it.
                sb.append(nvp.getName()).append('=').append(nvp.getValue() != null ? nvp.getValue() : "");
            }
        }
        return sb.toString();
    }

    /**
     * Builds a nested JSON body from dot-notation param names.
     * "detail.query" -> {"detail":{"query":"..."}}, then top-level keys.
     */
    private static JSONObject buildNestedJson(List<NameValuePair> params) {
        // Only the first dot splits a name, so "a.b.c" becomes {"a":{"b.c":v}}. A name that starts
        // with a dot stays top-level, and a later pair with the same key overwrites an earlier
        // one.
        JSONObject body = new JSONObject();
        for (NameValuePair nvp : params) {
            String name = nvp.getName();
            String value = nvp.getValue();
            int dot = name.indexOf('.');
            if (dot > 0) {
                String nested = name.substring(0, dot);
                String childKey = name.substring(dot + 1);
                if (!body.has(nested)) body.put(nested, new JSONObject());
                body.getJSONObject(nested).put(childKey, value);
            } else {
                body.put(name, value);
            }
        }
        return body;
    }

    /**
     * On root steps there are no entity fields, response key or step-path resolver, so only
     * connection and grouped sources are available.
     */
    private List<NameValuePair> resolveParams(StepConfig step, ItemRecord parent) {
        List<NameValuePair> list = new ArrayList<>();
        Map<String, String> entityParams = parent != null ? parent.getMergedFields() : null;
        // Thread the parent's response key separately.
        String respKey = parent != null ? parent.getResponseKey() : null;
        // Dotted step paths resolve chain-aware (parent, then ancestors).
        ParamMapping.StepPathResolver stepPath = (parent == null) ? null
                : (dotted -> ModelPopulator.resolveStepPath(parent, dotted, fetchStore));
        // group{} paths resolve by filtering a step's records by field values.
        ParamMapping.GroupedFieldResolver grouped =
                (fetchStore == null) ? null : buildGroupedFieldResolver();
        for (ParamMapping m : step.getParams()) {
            String v = m.resolve(connectionParams, entityParams, respKey, stepPath, grouped);
            // A param that resolves to null is left out of the request entirely rather than sent
            // empty.
            if (v != null) list.add(new BasicNameValuePair(m.getName(), v));
        }
        return list;
    }

    /**
     * Builds a GroupedFieldResolver bound to the FetchStore. For a {fetchId, stepId, field,
     * conditions} triple it returns a JSON array string of every qualifying record's field value
     * (e.g. ["75","76"]), or null if none.
     */
    private ParamMapping.GroupedFieldResolver buildGroupedFieldResolver() {
        // Calling fetchStore.items here can run another fetch. Example: if only the records with
        // id "7" and "8" pass every condition, the result is ["7","8"].
        return (fetchId, stepId, field, conditions) -> {
            List<ItemRecord> records = fetchStore.items(fetchId, stepId);
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (ItemRecord rec : records) {
                Map<String, String> merged = rec.getMergedFields();
                boolean allMatch = true;
                for (ParamMapping.FieldCondition fc : conditions) {
                    if (!fc.test(merged.get(fc.getField()))) { allMatch = false; break; }
                }
                if (!allMatch) continue;
                String val = merged.get(field);
                // Records missing the field, or holding an empty value, add nothing, even when all
                // their conditions match.
                if (val == null || val.isEmpty()) continue;
                if (!first) sb.append(',');
                sb.append('"').append(jsonEscape(val)).append('"');
                first = false;
            }
            sb.append(']');
            return first ? null : sb.toString();
        };
    }

    /**
     * Escapes only backslash and double quote, so a"b becomes a\"b; other characters pass through.
     * When neither character is present, the same string is returned.
     */
    private static String jsonEscape(String s) {
        if (s.indexOf('\\') < 0 && s.indexOf('"') < 0) return s;
        StringBuilder e = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') e.append('\\');
            e.append(c);
        }
        return e.toString();
    }
}
