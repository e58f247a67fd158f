/*
 * Collects ONTAP host adapter data in two independent phases that write into the same outJson,
 * keyed by name. Phase one lists adapter names, then makes one storage-adapter-get-adapter-info
 * call per adapter. It reads SAS or FC details into 0/1 status flags and auto.adapter.* inventory
 * attributes. Phase two asks a helper for the hostadapter perf instance UUIDs, fetches all of them
 * in one perf-object-get-instances call, and writes their counters keyed by perf instance name. A
 * failure in one adapter or one perf instance is logged and skips only that entry. An empty
 * adapter list or UUID list skips the matching phase.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NetApp ONTAP Host Adapters collector.
 *
 * <p>Fetches configuration (is_enabled, is_in_use, adapter_state, adapter_model, …)
 * via {@code storage-adapter-get-adapter-list} + per-adapter
 * {@code storage-adapter-get-adapter-info}, then perf metrics (max_link_data_rate)
 * via {@code perf-object-get-instances} on objectname {@code hostadapter}.
 * Unified entity key: adapter name.</p>
 */
public final class HostAdaptersCollector extends AbstractPaginatingCollector {

    /**
     * Turns the text flags from adapter info into "0"/"1". Any other text, including empty, falls
     * back to "0" through getOrDefault below.
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of("false", "0", "true", "1");
    /**
     * Only "up" and "down" are translated; other state text is kept as it is.
     */
    private static final Map<String, String> STATE_MAP   = Map.of("down",  "0", "up",   "1");

    @Override public String name() { return "NetAppHostAdapters"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {

        // ── Phase 1: config via storage-adapter-get-adapter-list + get-info ──
        String listXml = client.invoke("storage-adapter-get-adapter-list", Map.of());
        // The raw reply is recorded before parsing, so it is kept even if parsing then throws.
        RawResponseWriter.write(name(), "storage-adapter-get-adapter-list", listXml);
        Document listDoc = ZapiXmlHelper.parse(listXml);
        // Accepts adapter-list either directly under the root or under a results element; if both
        // are absent, phase one is skipped.
        Element adapterList = ZapiXmlHelper.getFirstChild(listDoc.getDocumentElement(), "adapter-list");
        if (adapterList == null) {
            adapterList = ZapiXmlHelper.path(listDoc.getDocumentElement(), "results", "adapter-list");
        }

        if (adapterList != null) {
            // Each listed adapter costs one extra info request, so N adapters make N+1 calls in
            // phase one.
            for (Element nameElem : ZapiXmlHelper.getChildren(adapterList, "adapter-name-elem")) {
                // Per-adapter try: an exception from the info call or from parsing drops only this
                // adapter and logs a warning.
                try {
                    String adapterName = ZapiXmlHelper.getChildText(nameElem, "adapter-name");
                    // Entries whose adapter-name text is empty are skipped without any request.
                    if (adapterName.isEmpty()) continue;

                    String infoXml = client.invoke("storage-adapter-get-adapter-info",
                            Map.of("adapter-name", adapterName));
                    RawResponseWriter.write(name(), "storage-adapter-get-adapter-info", infoXml);
                    Document infoDoc = ZapiXmlHelper.parse(infoXml);
                    Element adapterDetails = ZapiXmlHelper.getFirstChild(infoDoc.getDocumentElement(), "adapter-details");
                    // An info reply without adapter-details emits nothing for this adapter, not
                    // even the inventory name.
                    if (adapterDetails == null) continue;

                    for (Element details : ZapiXmlHelper.getChildren(adapterDetails, "adapter-detail-info")) {
                        // Prefer SAS adapter info; fall back to FC
                        Element sasInfo = ZapiXmlHelper.getFirstChild(
                                ZapiXmlHelper.getFirstChild(details, "adapter-sas"), "adapter-sas-info");
                        // The FC branch is read only when no SAS info exists, so an adapter with
                        // both reports SAS values.
                        Element fcInfo  = sasInfo == null
                                ? ZapiXmlHelper.getFirstChild(ZapiXmlHelper.getFirstChild(details, "adapter-fc"), "adapter-fc-info")
                                : null;

                        Element info = sasInfo != null ? sasInfo : fcInfo;
                        // Status flags are written only when SAS or FC info was found; inventory
                        // attributes below are written either way.
                        if (info != null) {
                            CollectorLineParser.put(outJson, adapterName, "is_enabled",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-enabled"), "0"));
                            CollectorLineParser.put(outJson, adapterName, "is_in_use",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-in-use"), "0"));
                            CollectorLineParser.put(outJson, adapterName, "is_redundant",
                                    BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-redundant"), "0"));

                            String stateVal = ZapiXmlHelper.getChildText(info, "adapter-state");
                            // For example "up" becomes "1" and an empty state becomes "0", while
                            // any other state text is written unchanged.
                            CollectorLineParser.put(outJson, adapterName, "adapter_state",
                                    STATE_MAP.getOrDefault(stateVal, stateVal.isEmpty() ? "0" : stateVal));
                        }

                        // Inventory attrs
                        String adapterType = ZapiXmlHelper.getChildText(details, "adapter-type");
                        // Without SAS or FC info these fields are empty strings, and adapter
                        // family exists only for SAS adapters.
                        String model  = info != null ? ZapiXmlHelper.getChildText(info, "adapter-model")  : "";
                        String vendor = info != null ? ZapiXmlHelper.getChildText(info, "adapter-vendor") : "";
                        String family = sasInfo != null ? ZapiXmlHelper.getChildText(sasInfo, "adapter-family") : "";
                        String hardwareRev = info != null ? ZapiXmlHelper.getChildText(info, "hardware-rev") : "";
                        String firmwareRev = info != null ? ZapiXmlHelper.getChildText(info, "firmware-rev") : "";
                        // The WWN comes from the SAS base-wwn, else from the FC fc-node-name, else
                        // it is empty.
                        String baseWwn = sasInfo != null
                                ? ZapiXmlHelper.getChildText(sasInfo, "base-wwn")
                                : (fcInfo != null ? ZapiXmlHelper.getChildText(fcInfo, "fc-node-name") : "");

                        // An adapter with no SAS or FC info still gets this inventory block, with
                        // only name and type filled in.
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.name",         adapterName);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.type",         adapterType);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.model",        model);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.vendor",       vendor);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.family",       family);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.hardware_rev", hardwareRev);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.firmware_rev", firmwareRev);
                        CollectorLineParser.put(outJson, adapterName, "auto.adapter.base_wwn",     baseWwn);
                    }
                } catch (Exception e) {
                    LOG.warning("Host adapter entry: " + e.getMessage());
                }
            }
        }

        // ── Phase 2: perf metrics via perf-object-get-instances ──────────────
        List<String> perfUuids =
                PerfInstanceListHelper.collectInstanceUuids(client, "hostadapter", name());
        // The UUIDs come from the helper in one list, so the whole perf fetch is a single request;
        // no UUIDs means no perf data, while phase-one output stays in outJson.
        if (perfUuids.isEmpty()) return;

        // A LinkedHashMap sends objectname before instance-uuids in the request parameters.
        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "hostadapter");
        perfParams.put("instance-uuids", String.join(",", perfUuids));
        String perfXml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
        Document perfDoc = ZapiXmlHelper.parse(perfXml);
        // Looks under results first, then directly under the root; neither present ends the
        // collection quietly.
        Element instances = ZapiXmlHelper.path(perfDoc.getDocumentElement(), "results", "instances");
        if (instances == null) instances = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "instances");
        if (instances == null) return;

        for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
            try {
                // Perf rows are keyed by the perf instance name, so they share an entity with
                // phase-one rows only when that name equals the adapter name.
                String name = ZapiXmlHelper.getChildText(inst, "name");
                Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                // An instance without a counters element contributes nothing.
                if (counters == null) continue;
                for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                    String cname = ZapiXmlHelper.getChildText(c, "name");
                    String value = ZapiXmlHelper.getChildText(c, "value");
                    // max_link_data_rate is trimmed, parsed and multiplied by 1024, so "16" is
                    // written as the long 16384. An empty or missing value takes the plain branch
                    // below.
                    if ("max_link_data_rate".equals(cname) && value != null && !value.isEmpty()) {
                        try {
                            CollectorLineParser.put(outJson, name, cname,
                                    Long.parseLong(value.trim()) * 1024L);
                        } catch (NumberFormatException e) {
                            // A non-numeric rate is written as the original string rather than
                            // dropped.
                            CollectorLineParser.put(outJson, name, cname, value);
                        }
                    } else {
                        // Every other counter is written as received, including a null value.
                        CollectorLineParser.put(outJson, name, cname, value);
                    }
                }
            } catch (Exception e) {
                // Catches per perf instance, so a failing entry is logged and the remaining
                // instances are still written.
                LOG.warning("Host adapter perf: " + e.getMessage());
            }
        }
    }
}
