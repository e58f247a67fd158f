/*
 * Collects CIFS performance counters page by page without iteratePages. Each pass of the loop
 * lists one page of cifs perf instance UUIDs, then fetches counters for just those UUIDs and
 * writes them under a key derived from the UUID. The next-record tag from the listing response
 * drives paging, and the loop ends when no tag remains or after maxPages() passes. Latency
 * counters are rounded as numbers; other counters are stored as text.
 */
package com.talrazo.probe.netapp.ontap.collector;

import static com.talrazo.probe.netapp.ontap.collector.CollectorLineParser.put;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CIFSCollector extends AbstractPaginatingCollector {

    @Override
    public String name() {
        return "NetAppCIFS";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // An empty tag means the first page; a tag is only sent once a listing response has
        // returned one.
        String tag = "";
        for (int page = 0; page < maxPages(); page++) {
            Map<String, String> params = new HashMap<>();
            params.put("objectname", "cifs");
            params.put("max-records", String.valueOf(maxRecords()));
            if (tag != null && !tag.isEmpty()) {
                params.put("tag", tag);
            }

            String xml = client.invoke("perf-object-instance-list-info-iter", params);
            RawResponseWriter.write(name(), "perf-object-instance-list-info-iter", xml);

            Document doc = ZapiXmlHelper.parse(xml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            if (results == null) {
                results = doc.getDocumentElement();
            }

            Element attrsList = ZapiXmlHelper.getFirstChild(results, "attributes-list");
            List<String> uuids = new ArrayList<>();
            if (attrsList != null) {
                for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                    uuids.add(ZapiXmlHelper.getChildText(inst, "uuid"));
                }
            }

            // A page with no instances may still be followed by more pages, so the next tag is
            // followed instead of stopping; no tag ends the collection.
            if (uuids.isEmpty()) {
                tag = ZapiXmlHelper.getNextTag(doc);
                if (tag == null || tag.isEmpty()) {
                    return;
                }
                continue;
            }

            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("objectname", "cifs");
            perfParams.put("instance-uuids", String.join(",", uuids));
            String perfXml = client.invoke("perf-object-get-instances", perfParams);
            RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);

            Document perfDoc = ZapiXmlHelper.parse(perfXml);
            Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
            if (perfResults == null) {
                perfResults = perfDoc.getDocumentElement();
            }

            Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
            if (instances != null) {
                for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                    try {
                        String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                        // Only instances requested for this page are written.
                        if (!uuids.contains(uuid)) {
                            continue;
                        }

                        // Colons become underscores, e.g. "ab:cd:ef" gives "ab_cd_ef"; an empty
                        // UUID gives an empty key and the instance is skipped.
                        String wildvalue = uuid.replace(":", "_");
                        if (wildvalue == null || wildvalue.isEmpty()) {
                            continue;
                        }

                        Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                        // The first pass finds the instance_name counter for auto.cifs.name,
                        // taking the first match and leaving "" if there is none; the second pass
                        // below writes every counter, instance_name included.
                        String instanceName = "";
                        if (counters != null) {
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                if ("instance_name".equals(ZapiXmlHelper.getChildText(c, "name"))) {
                                    instanceName = ZapiXmlHelper.getChildText(c, "value");
                                    break;
                                }
                            }
                        }

                        put(outJson, wildvalue, "auto.cifs.uuid", uuid != null ? uuid : "");
                        put(outJson, wildvalue, "auto.cifs.name", instanceName);

                        if (counters != null) {
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                String cname = ZapiXmlHelper.getChildText(c, "name");
                                String value = ZapiXmlHelper.getChildText(c, "value");
                                // Counters whose name contains "latency" and whose value is
                                // non-empty are parsed, passed through TimeUtil.round2 and stored
                                // as a Double; a non-numeric value falls back to the raw text, and
                                // empty values are written as they are.
                                if (cname != null && cname.contains("latency") && !value.isEmpty()) {
                                    try {
                                        double v = Double.parseDouble(value);
                                        put(outJson, wildvalue, cname, Double.valueOf(TimeUtil.round2(v)));
                                    } catch (NumberFormatException e) {
                                        put(outJson, wildvalue, cname, value);
                                    }
                                } else {
                                    put(outJson, wildvalue, cname, value);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.warning("CIFS perf metrics: " + e.getMessage());
                    }
                }
            }

            // The tag comes from the listing document, not the perf reply, so paging follows the
            // instance list.
            tag = ZapiXmlHelper.getNextTag(doc);
            if (tag == null || tag.isEmpty()) {
                break;
            }
        }
    }
}
