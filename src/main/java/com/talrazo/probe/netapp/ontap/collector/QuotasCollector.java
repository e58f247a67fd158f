/*
 * Reads quota perf counters page by page. Each page of perf-object-instance-list-info-iter yields
 * a batch of instance uuids, which are fetched with one perf-object-get-instances call and written
 * out before the next page. Every counter in the response goes out unchanged under a key derived
 * from the uuid. Three identity counters are also copied into auto.quota.* fields. A bad instance
 * is logged and skipped without stopping the batch.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Quota perf-counter passthrough.
 * <ul>
 *   <li>Discovery: {@code objectname=quota}.</li>
 *   <li>Wildvalue is the instance uuid with {@code :} replaced by {@code _}.</li>
 *   <li>Raw passthrough — no derivations.</li>
 * </ul>
 */
public final class QuotasCollector extends AbstractPaginatingCollector {

    @Override public String name() { return "NetAppQuotas"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // Use X-ZAPI iter on perf-object-instance-list-info for quota objects.
        iteratePages(client, "perf-object-instance-list-info-iter",
                Map.of("objectname", "quota"), attrsList -> {
            // The list holds only the current page's uuids, so each perf request covers one page's
            // instances.
            List<String> uuids = new ArrayList<>();
            for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                uuids.add(ZapiXmlHelper.getChildText(inst, "uuid"));
            }
            // An empty page skips the perf request entirely.
            if (uuids.isEmpty()) return;

            // Inner perf-object-get-instances call per batch.
            Map<String, String> perfParams = new LinkedHashMap<>();
            perfParams.put("objectname", "quota");
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write("NetAppQuotas",
                    "perf-object-get-instances", perfXml);

            // Each batch's response is parsed independently; when there is no results element, the
            // root is searched for instances.
            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            if (perfResults == null) perfResults = perfDoc.getDocumentElement();
            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            // If there is no instances element, this page writes nothing and paging moves on.
            if (instances == null) return;

            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                    // Match by uuid-equality, not position.
                    if (!uuids.contains(uuid)) continue;

                    // Colons become underscores, for example "a:b:c" gives "a_b_c".
                    String wildvalue = uuid.replace(":", "_");
                    if (wildvalue == null || wildvalue.isEmpty()) continue;

                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    String instanceName = "";
                    String nodeName = "";
                    String vserverName = "";
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String cval = ZapiXmlHelper.getChildText(c, "value");
                            // The three identity values are captured while every counter, these
                            // included, is also written under its raw name. An identity counter
                            // absent from the response leaves its field as "".
                            if ("instance_name".equals(cname)) instanceName = cval;
                            else if ("node_name".equals(cname)) nodeName = cval;
                            else if ("vserver_name".equals(cname)) vserverName = cval;
                            CollectorLineParser.put(outJson, wildvalue, cname, cval);
                        }
                    }
                    // Identity passthroughs.
                    CollectorLineParser.put(outJson, wildvalue, "auto.quota.instance_name", instanceName);
                    CollectorLineParser.put(outJson, wildvalue, "auto.quota.node_name", nodeName);
                    CollectorLineParser.put(outJson, wildvalue, "auto.quota.vserver_name", vserverName);
                } catch (Exception e) {
                    LOG.warning("Quota entry parsing: " + e.getMessage());
                }
            }
        });
    }
}
