/*
 * Gathers storage adapter inventory and host adapter performance counters from a ZAPI endpoint
 * into outJson, with rows keyed by "node||adapter" strings. It first lists adapter names, then
 * requests details for each name, using a SAS info block when present and an FC block otherwise,
 * and writes flags, phy counts and auto.adapter.* properties. It then gets hostadapter perf
 * instance UUIDs, fetches their counters in one call, passes latency counters through
 * TimeUtil.round2 and adds a byte figure for the link data rate. Each raw XML response goes to
 * RawResponseWriter before it is parsed, and a failure on one adapter or perf instance is logged
 * and skipped.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.PerfInstanceListHelper;
import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class StorageAdaptersCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppStorageAdapters"; }

    /**
     * Maps the text "true" and "false" from the info block to "1" and "0"; any other text,
     * including empty or different letter case, falls to the "0" default at the lookup sites.
     */
    private static final Map<String, String> BOOLEAN_MAP = Map.of(
            "false", "0",
            "true", "1");

    /**
     * Counter names whose values are parsed as doubles and passed to TimeUtil.round2; every other
     * counter is written as the raw text.
     */
    private static final Set<String> LATENCY_COUNTERS = Set.of(
            "access_avg_latency", "commit_avg_latency", "create_avg_latency",
            "fsinfo_avg_latency", "fsstat_avg_latency", "getattr_avg_latency",
            "link_avg_latency", "lookup_avg_latency", "mkdir_avg_latency",
            "mknod_avg_latency", "null_avg_latency", "pathconf_avg_latency",
            "read_symlink_avg_latency", "readdir_avg_latency", "readdirplus_avg_latency",
            "remove_avg_latency", "rename_avg_latency", "rmdir_avg_latency",
            "setattr_avg_latency", "symlink_avg_latency", "write_avg_latency",
            "latency");

    /**
     * Runs three phases in order: list, per-adapter detail, then perf. The perf phase still runs
     * when the adapter list is absent, and it returns early without adding anything when no
     * hostadapter UUIDs are found.
     */
    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Step 1: Get adapter list
        String listXml = client.invoke("storage-adapter-get-adapter-list", Map.of());
        RawResponseWriter.write(name(), "storage-adapter-get-adapter-list", listXml);

        Document listDoc = ZapiXmlHelper.parse(listXml);
        Element listRoot = listDoc.getDocumentElement();
        // The list may sit directly under the root or under a results child, so the direct child
        // is tried first and results/adapter-list second.
        Element adapterList = ZapiXmlHelper.getFirstChild(listRoot, "adapter-list");
        if (adapterList == null) {
            adapterList = ZapiXmlHelper.path(listRoot, "results", "adapter-list");
        }

        if (adapterList != null) {
            List<Element> adapterNames = ZapiXmlHelper.getChildren(adapterList, "adapter-name-elem");
            for (Element nameElem : adapterNames) {
                try {
                    String adapterName = ZapiXmlHelper.getChildText(nameElem, "adapter-name");
                    // Entries without a name are skipped, because the name is both the detail
                    // request parameter and the second half of the row key.
                    if (adapterName.isEmpty()) continue;

                    // Step 2: Get adapter info
                    String infoXml = client.invoke("storage-adapter-get-adapter-info",
                            Map.of("adapter-name", adapterName));
                    RawResponseWriter.write(name(), "storage-adapter-get-adapter-info", infoXml);

                    Document infoDoc = ZapiXmlHelper.parse(infoXml);
                    // Unlike the list step, the detail step tries results/adapter-details first
                    // and the direct child second.
                    Element adapterDetails = ZapiXmlHelper.path(infoDoc.getDocumentElement(),
                            "results", "adapter-details");
                    if (adapterDetails == null) {
                        adapterDetails = ZapiXmlHelper.getFirstChild(infoDoc.getDocumentElement(), "adapter-details");
                    }

                    if (adapterDetails != null) {
                        // One detail response can hold several adapter-detail-info entries, and
                        // each one becomes its own row keyed by its node-name.
                        List<Element> infoList = ZapiXmlHelper.getChildren(adapterDetails, "adapter-detail-info");
                        for (Element details : infoList) {
                            Element sasInfo = null, fcInfo = null;
                            Element sasAdapter = ZapiXmlHelper.getFirstChild(details, "adapter-sas");
                            if (sasAdapter != null) {
                                sasInfo = ZapiXmlHelper.getFirstChild(sasAdapter, "adapter-sas-info");
                            }
                            // FC info is looked up only when no SAS info was found, so an entry
                            // that holds both is treated as SAS only.
                            if (sasInfo == null) {
                                Element fcAdapter = ZapiXmlHelper.getFirstChild(details, "adapter-fc");
                                if (fcAdapter != null) {
                                    fcInfo = ZapiXmlHelper.getFirstChild(fcAdapter, "adapter-fc-info");
                                }
                            }

                            Element info = sasInfo != null ? sasInfo : fcInfo;
                            String nodeName = ZapiXmlHelper.getChildText(details, "node-name");
                            // For example, node-name "node1" and adapter "0a" give the key
                            // "node1||0a"; the perf phase builds its keys in the same shape from
                            // node_name and the instance name.
                            String wildvalue = nodeName + "||" + adapterName;

                            // Flag and phy fields are written only when a SAS or FC info block
                            // exists; the auto.* fields below are written in either case, with
                            // empty strings where no block supplies a value.
                            if (info != null) {
                                // For example, is-enabled "true" becomes "1", while "TRUE" or an
                                // absent value becomes "0" because the map lookup is
                                // case-sensitive.
                                CollectorLineParser.put(outJson, wildvalue, "is_enabled",
                                        BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-enabled"), "0"));
                                CollectorLineParser.put(outJson, wildvalue, "in_use",
                                        BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-in-use"), "0"));
                                CollectorLineParser.put(outJson, wildvalue, "is_redundant",
                                        BOOLEAN_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "is-redundant"), "0"));

                                if (sasInfo != null) {
                                    CollectorLineParser.put(outJson, wildvalue, "sas_adapter_disabled_phy_count",
                                            ZapiXmlHelper.getChildText(sasInfo, "sas-adapter-disabled-phy-count"));
                                    CollectorLineParser.put(outJson, wildvalue, "sas_adapter_enabled_phy_count",
                                            ZapiXmlHelper.getChildText(sasInfo, "sas-adapter-enabled-phy-count"));
                                }
                            }

                            // Auto fields
                            String adapterType = ZapiXmlHelper.getChildText(details, "adapter-type");
                            // Part and serial number come only from SAS info, so FC adapters get
                            // empty strings for both.
                            String partNumber = sasInfo != null ? ZapiXmlHelper.getChildText(sasInfo, "adapter-part-number") : "";
                            String serialNumber = sasInfo != null ? ZapiXmlHelper.getChildText(sasInfo, "adapter-serial-number") : "";
                            // The WWN is taken from base-wwn for SAS and from fc-node-name for FC,
                            // and stays empty when neither block exists.
                            String baseWwn = "";
                            if (sasInfo != null) {
                                baseWwn = ZapiXmlHelper.getChildText(sasInfo, "base-wwn");
                            } else if (fcInfo != null) {
                                baseWwn = ZapiXmlHelper.getChildText(fcInfo, "fc-node-name");
                            }
                            String model = info != null ? ZapiXmlHelper.getChildText(info, "adapter-model") : "";
                            String vendor = info != null ? ZapiXmlHelper.getChildText(info, "adapter-vendor") : "";
                            String firmwareRev = info != null ? ZapiXmlHelper.getChildText(info, "firmware-rev") : "";
                            String hardwareRev = info != null ? ZapiXmlHelper.getChildText(info, "hardware-rev") : "";

                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.name", adapterName);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.node", nodeName);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.type", adapterType);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.part_number", partNumber);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.serial_number", serialNumber);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.base_wwn", baseWwn);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.model", model);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.vendor", vendor);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.firmware_revision", firmwareRev);
                            CollectorLineParser.put(outJson, wildvalue, "auto.adapter.hardware_revision", hardwareRev);
                        }
                    }
                } catch (Exception e) {
                    // The catch covers one adapter name, so a failed detail call or parse drops
                    // only that adapter and the loop moves on to the next name.
                    LOG.warning("Storage adapter entry: " + e.getMessage());
                }
            }
        }

        // Step 3: Perf counters
        List<String> perfUuids = PerfInstanceListHelper.collectInstanceUuids(client, "hostadapter", name());
        if (perfUuids.isEmpty()) return;

        // LinkedHashMap keeps the parameters in insertion order, with objectname first.
        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "hostadapter");
        perfParams.put("instance-uuids", String.join(",", perfUuids));
        String perfXml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);

        Document perfDoc = ZapiXmlHelper.parse(perfXml);
        Element instances = ZapiXmlHelper.path(perfDoc.getDocumentElement(), "results", "instances");
        if (instances == null) {
            instances = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "instances");
        }
        if (instances != null) {
            List<Element> instanceData = ZapiXmlHelper.getChildren(instances, "instance-data");
            for (Element inst : instanceData) {
                try {
                    // The first pass over counter-data finds node_name so the row key is known
                    // before any counter is written. If node_name is absent, the key starts empty,
                    // for example "||0a".
                    String instanceNode = "";
                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            if ("node_name".equals(ZapiXmlHelper.getChildText(c, "name"))) {
                                instanceNode = ZapiXmlHelper.getChildText(c, "value");
                                break;
                            }
                        }
                    }
                    String instName = ZapiXmlHelper.getChildText(inst, "name");
                    String wildvalue = instanceNode + "||" + instName;

                    // The second pass writes every counter, node_name included, under the key
                    // built above.
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");

                            // Latency values are trimmed before parsing, so " 12.5 " still parses;
                            // text that fails to parse is written unchanged by the catch.
                            if (LATENCY_COUNTERS.contains(cname) && value != null && !value.isEmpty()) {
                                try {
                                    CollectorLineParser.put(outJson, wildvalue, cname,
                                            TimeUtil.round2(Double.parseDouble(value.trim())));
                                } catch (NumberFormatException e) {
                                    CollectorLineParser.put(outJson, wildvalue, cname, value);
                                }
                            } else {
                                CollectorLineParser.put(outJson, wildvalue, cname, value);
                            }

                            // KB to bytes conversion
                            if ("max_link_data_rate".equals(cname) && value != null && !value.isEmpty()) {
                                try {
                                    CollectorLineParser.put(outJson, wildvalue, "max_link_data_rate_bytes",
                                            Long.parseLong(value.trim()) * 1024L);
                                } catch (NumberFormatException e) {
                                    CollectorLineParser.put(outJson, wildvalue, "max_link_data_rate_bytes", value);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure inside one perf instance is logged, and the remaining instances
                    // are still processed.
                    LOG.warning("Storage adapter perf entry: " + e.getMessage());
                }
            }
        }
    }
}
