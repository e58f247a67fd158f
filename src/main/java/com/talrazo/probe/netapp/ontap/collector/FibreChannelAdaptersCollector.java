/*
 * Collects Fibre Channel adapter data in two passes each time the iteratePages callback runs. The
 * first pass writes each adapter's configuration fields under a key derived from its port name.
 * The second fetches the fcp_port performance instances and writes their counters under keys
 * derived the same way. Both passes write into the same outJson, so an adapter and a perf instance
 * that map to one key land on the same entity. Errors are caught per entry, so one malformed
 * adapter or instance is logged and skipped while the rest are still processed.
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
 * FC adapters: config fields plus perf counters of the {@code fcp_port} instances.
 */
public final class FibreChannelAdaptersCollector extends AbstractPaginatingCollector {

    /**
     * Turns adapter state text into a numeric code from 0 to 9. Matching is exact and
     * case-sensitive, and any other or missing state is written as an empty string by the
     * getOrDefault below.
     */
    private static final Map<String, String> STATE_MAP = Map.ofEntries(
            Map.entry("startup", "0"), Map.entry("uninitialized", "1"),
            Map.entry("initializing firmware", "2"), Map.entry("link not connected", "3"),
            Map.entry("waiting for link up", "4"), Map.entry("online", "5"),
            Map.entry("link disconnected", "6"), Map.entry("resetting", "7"),
            Map.entry("offline", "8"), Map.entry("offlined by user/system", "9"));

    @Override
    public String name() {
        return "NetAppFibreChannelAdapters";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "fcp-adapter-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "fcp-config-adapter-info")) {
                try {
                    String portName = ZapiXmlHelper.getChildText(info, "port-name");
                    // Colons become underscores, so a port name such as node1:0a yields the key
                    // node1_0a. If getChildText returns null for the port name, replace throws
                    // before anything is written, and the catch below skips the whole entry.
                    String instanceKey = portName.replace(":", "_");

                    String sfpRx = ZapiXmlHelper.getChildText(info, "sfp-rx-power");
                    // Keeps only the leading token when the reading has a suffix after a space,
                    // e.g. "12.5 units" becomes "12.5"; values without a space pass through
                    // unchanged.
                    if (sfpRx != null && sfpRx.contains(" ")) {
                        sfpRx = sfpRx.split("\\s")[0];
                    }
                    String sfpTx = ZapiXmlHelper.getChildText(info, "sfp-tx-power");
                    if (sfpTx != null && sfpTx.contains(" ")) {
                        sfpTx = sfpTx.split("\\s")[0];
                    }

                    // Only the two SFP power fields are turned from null into an empty string; the
                    // other fields pass getChildText's result straight to put.
                    CollectorLineParser.put(outJson, instanceKey, "sfp_rx_power", sfpRx != null ? sfpRx : "");
                    CollectorLineParser.put(outJson, instanceKey, "sfp_tx_power", sfpTx != null ? sfpTx : "");
                    CollectorLineParser.put(outJson, instanceKey, "sfp_wavelength", ZapiXmlHelper.getChildText(info, "sfp-wavelength"));
                    CollectorLineParser.put(outJson, instanceKey, "state", STATE_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "state"), ""));
                    // max-speed is written twice, once here as a metric and once below as the
                    // auto.fcp.max_speed property.
                    CollectorLineParser.put(outJson, instanceKey, "max_speed", ZapiXmlHelper.getChildText(info, "max-speed"));

                    String adapter = ZapiXmlHelper.getChildText(info, "adapter");
                    String node = ZapiXmlHelper.getChildText(info, "node");
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.adapter", adapter);
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.node", node);
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.data_link_rate", ZapiXmlHelper.getChildText(info, "data-link-rate"));
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.max_speed", ZapiXmlHelper.getChildText(info, "max-speed"));
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.media_type", ZapiXmlHelper.getChildText(info, "media-type"));
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.connection_established", ZapiXmlHelper.getChildText(info, "connection-established"));
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.sfp_serial_number", ZapiXmlHelper.getChildText(info, "sfp-serial-number"));
                    CollectorLineParser.put(outJson, instanceKey, "auto.fcp.info", ZapiXmlHelper.getChildText(info, "info-name"));
                } catch (Exception e) {
                    LOG.warning("FCP adapter entry: " + e.getMessage());
                }
            }

            // Fetch perf instance list for fcp_port
            List<String> perfUuids = PerfInstanceListHelper.collectInstanceUuids(client, "fcp_port", name());
            // An empty UUID list skips the perf request entirely, leaving only the config fields
            // for this callback.
            if (!perfUuids.isEmpty()) {
                Map<String, String> perfParams = new LinkedHashMap<>();
                perfParams.put("objectname", "fcp_port");
                // All UUIDs go into one request as a comma-separated list, e.g. UUIDs a and b
                // become "a,b".
                perfParams.put("instance-uuids", String.join(",", perfUuids));
                String perfXml = client.invoke("perf-object-get-instances", perfParams);
                RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
                Document perfDoc = ZapiXmlHelper.parse(perfXml);
                // Instances are looked for under results first and then directly under the
                // document root; if neither exists, no perf counters are written.
                Element instances = ZapiXmlHelper.path(perfDoc.getDocumentElement(), "results", "instances");
                if (instances == null) {
                    instances = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "instances");
                }
                if (instances != null) {
                    for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                        try {
                            String instName = ZapiXmlHelper.getChildText(inst, "name");
                            // The instance name is preferred and the UUID is the fallback. The
                            // colon rewrite matches the config pass, so a perf instance named like
                            // an adapter's port-name gets that adapter's key.
                            String instanceKey = (instName != null ? instName : ZapiXmlHelper.getChildText(inst, "uuid")).replace(":", "_");
                            Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                            if (counters != null) {
                                for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                    // Counter names and values are written as reported, with no
                                    // unit conversion or filtering.
                                    CollectorLineParser.put(outJson, instanceKey,
                                            ZapiXmlHelper.getChildText(c, "name"), ZapiXmlHelper.getChildText(c, "value"));
                                }
                            }
                        } catch (Exception e) {
                            LOG.warning("FCP adapter perf: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }
}
