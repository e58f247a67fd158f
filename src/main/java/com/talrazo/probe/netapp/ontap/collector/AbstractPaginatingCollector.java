package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for ZAPI iter-collectors.
 *
 * <p>Handles the standard ZAPI pagination loop:
 *  - sends {@code <max-records=N>} on each call
 *  - reads {@code next-tag} from the response
 *  - repeats until no more tags or page-limit is hit
 *
 * <p>Subclasses implement {@link #runCollection(ZapiClient, JSONObject)} and
 * use {@link #iteratePages(ZapiClient, String, PageProcessor)} to walk the
 * pagination loop and process each {@code <attributes-list>} in turn.
 */
public abstract class AbstractPaginatingCollector implements OntapCollector {

    /**
     * One logger shared by every collector subclass, because the field is static.
     */
    protected static final StorageDcLogger LOG =
            StorageDcLogger.getLogger("storagedc");

    /** Override to tune the max-pages safety limit. Default: 100. */
    protected int maxPages() { return 100; }

    /**
     * Override to cap records-per-page. Default: 300. Smaller values
     * give more pagination round-trips but lower per-response payload;
     * larger values mean fewer round-trips at the cost of bigger body sizes.
     */
    protected int maxRecords() { return 300; }

    @Override
    public final JSONObject collect(ZapiClient client) throws Exception {
        // A fresh object per call, so nothing from an earlier collect carries into this result.
        JSONObject out = new JSONObject();
        runCollection(client, out);
        return out;
    }

    /** Subclass entry point — issues ZAPI calls + populates {@code outJson}. */
    protected abstract void runCollection(ZapiClient client, JSONObject outJson)
            throws Exception;

    /**
     * Walk a {@code *-get-iter} call across all pages, invoking {@code processor}
     * on each page's {@code <attributes-list>}.
     *
     * @param client          live ZAPI client
     * @param zapiCommand     e.g. {@code "aggr-get-iter"}, {@code "volume-get-iter"}
     * @param queryParams     optional extra call parameters;
     *                        {@code null} adds none
     * @param processor       receives the {@code <attributes-list>} element per page
     */
    protected void iteratePages(ZapiClient client, String zapiCommand,
                                Map<String, String> queryParams,
                                PageProcessor processor) throws Exception {
        // Empty at the start, so the first request carries no tag parameter.
        String nextTag = "";

        // Hard stop after maxPages() requests even if the device still returns a next-tag. With
        // the defaults at most 100 × 300 = 30,000 records are read, and any beyond that are
        // dropped without notice.
        for (int pageCount = 0; pageCount < maxPages(); pageCount++) {
            // Build params: max-records + optional query + optional tag-continuation
            Map<String, String> params = new LinkedHashMap<>();
            params.put("max-records", String.valueOf(maxRecords()));
            // Added after max-records, so a max-records entry in queryParams replaces the default
            // page size.
            if (queryParams != null) params.putAll(queryParams);
            // The tag goes in last and would replace any tag passed in queryParams.
            if (nextTag != null && !nextTag.isEmpty()) {
                params.put("tag", nextTag);
            }

            String xml = client.invoke(zapiCommand, params);
            // Written before parsing, so a response that fails to parse still reaches the writer.
            com.talrazo.probe.netapp.util.RawResponseWriter.write(
                    name(), zapiCommand, xml);
            Document doc = ZapiXmlHelper.parse(xml);

            // Walk to <attributes-list> — ONTAP shape:
            //   <netapp><results><attributes-list>...</attributes-list></results></netapp>
            Element root = doc.getDocumentElement();
            Element resultsEl = ZapiXmlHelper.getFirstChild(root, "results");
            // Fall back to the document root when there is no results wrapper.
            if (resultsEl == null) resultsEl = root;
            Element attrsList = ZapiXmlHelper.getFirstChild(resultsEl, "attributes-list");

            // A page with no attributes-list skips the processor but still follows its next-tag.
            if (attrsList != null) {
                processor.process(attrsList);
            }

            // Pagination tail
            nextTag = ZapiXmlHelper.getNextTag(doc);
            // A null or empty tag marks the last page.
            if (nextTag == null || nextTag.isEmpty()) break;
        }
    }

    /** Convenience overload without query params. */
    protected void iteratePages(ZapiClient client, String zapiCommand,
                                PageProcessor processor) throws Exception {
        iteratePages(client, zapiCommand, null, processor);
    }

    // ---------------------------------------------------------------
    // Shared helpers for collectors.
    // ---------------------------------------------------------------

    /** Null-safe string — collapse {@code null} to empty string. */
    protected static String n(String s) { return s == null ? "" : s; }

    /**
     * Parse a numeric ZAPI value, returning {@code def} on null/empty/unparseable.
     * All ZAPI counters arrive as strings; this is the canonical parser.
     */
    protected static double parseDouble(String s, double def) {
        // Whitespace-only input passes this check, trims to empty, and returns def through the
        // exception.
        if (s == null || s.isEmpty()) return def;
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Format a double for emission via {@code NumericUtil.format}.
     */
    protected static String fmt(double v) {
        return com.talrazo.probe.netapp.util.NumericUtil.format(v);
    }

    // ---------------------------------------------------------------
    // _ms companion-key helper
    //
    // For a _us latency key, emit a _ms companion key.
    // ---------------------------------------------------------------

    /**
     * Toggles emission of the _ms companion keys. Message-key suffix transform:
     *   {@code <prefix>_us}             → {@code <prefix>_ms}
     *   {@code <prefix>_per_operation}  → {@code <prefix>_per_operation_ms}
     *   anything else                   → {@code <key>_ms}
     */
    public static boolean emitLatencyMs = true;

    protected static void putMs(JSONObject outJson, String usKey, String usValueStr) {
        // Static flag: turning it off suppresses the _ms key for every collector at once.
        if (!emitLatencyMs) return;
        // Examples: read_latency_us → read_latency_ms, avg_per_operation → avg_per_operation_ms. A
        // key ending in _us cannot also end in _per_operation, so at most one rewrite applies.
        String msKey = usKey.replaceFirst("_us$", "_ms")
                            .replaceFirst("_per_operation$", "_per_operation_ms");
        // No suffix matched, e.g. latency → latency_ms.
        if (msKey.equals(usKey)) msKey = usKey + "_ms";
        if (usValueStr != null && !usValueStr.isEmpty()) {
            try {
                double us = Double.parseDouble(usValueStr.trim());
                // Microseconds to milliseconds with two decimals: 1234 → 1.234 → 1.23.
                outJson.put(msKey, fmt(com.talrazo.probe.netapp.util.TimeUtil.round2(us / 1000.0)));
            } catch (NumberFormatException e) {
                // Unparseable text is copied unchanged under the _ms key.
                outJson.put(msKey, usValueStr);
            }
        } else {
            // Null or empty input still writes the key, with an empty value.
            outJson.put(msKey, "");
        }
    }

    /**
     * Parse a rate-key value from an entity's accumulated fields.
     * Returns 0 when the key is missing, empty, or unparseable.
     */
    protected static double parseRate(JSONObject entity, String key) {
        String v = entity.optString(key, "");
        if (v.isEmpty()) return 0.0;
        try { return Double.parseDouble(v.trim()); }
        catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * First poll is detected from {@code _rate} emptiness alone. Returns true when
     * the {@code *_rate} key is missing or empty.
     */
    protected static boolean isFirstPoll(JSONObject entity, String rateKey) {
        // An absent key and a key with an empty value both count as a first poll.
        return entity.optString(rateKey, "").isEmpty();
    }

    /**
     * Per-op latency from rate pair: {@code latency_ms_per_operation}.
     *
     * <ul>
     *   <li><b>First poll</b> ({@code firstPoll == true}): emit {@code ""} (suppressed).
     *       One-tick wait: no real per-op divide possible without delta.</li>
     *   <li><b>Idle interval</b> ({@code !firstPoll && ops_rate == 0}): emit
     *       literal {@code "0"} — no I/O this interval = zero latency.</li>
     *   <li><b>Normal</b>: {@code latency_ms_rate / ops_rate}, 2-dp rounded.</li>
     * </ul>
     */
    protected static String fmtPerOp(double latencyMsRate, double opsRate, boolean firstPoll) {
        // Checked before the zero test, so a first poll yields "" even when opsRate is 0.
        if (firstPoll)         return "";
        // Avoids dividing by zero, which would give Infinity or NaN.
        if (opsRate == 0.0)    return "0";
        // Example: latencyMsRate 50, opsRate 20 → 2.5.
        return com.talrazo.probe.netapp.util.NumericUtil.format(
                com.talrazo.probe.netapp.util.TimeUtil.round2(latencyMsRate / opsRate));
    }

    @FunctionalInterface
    public interface PageProcessor {
        /** Receives an {@code <attributes-list>} element to process. */
        void process(Element attributesList) throws Exception;
    }
}
