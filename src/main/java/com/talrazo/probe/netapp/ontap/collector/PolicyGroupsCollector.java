/*
 * Gathers QoS policy group data one page at a time. For each page of qos-policy-group-get-iter,
 * static attributes are written per group and the page's uuids are collected. A single
 * perf-object-get-instances call for object policy_group then fetches the counters for those uuids
 * only. Both passes key entries by the uuid with colons replaced by underscores, so attributes and
 * counters from the two calls land on the same entity. The static postDerive works on an assembled
 * host object and adds avg_rw_latency from each entity's read and write latencies.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;
import com.talrazo.probe.netapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * QoS policy groups.
 *
 * <p>Two passes per page: {@code qos-policy-group-get-iter} for static info,
 * then {@code perf-object-get-instances} with objectname='policy_group' for the
 * counter values. {@code latency}, {@code read_latency}, and {@code write_latency}
 * are rounded to two decimals.</p>
 */
public final class PolicyGroupsCollector extends AbstractPaginatingCollector {

    /**
     * Counters whose value is rounded to two decimals; every other counter is written as returned.
     */
    private static final Set<String> LATENCY_COUNTERS = Set.of(
            "latency", "read_latency", "write_latency");

    @Override
    public String name() {
        return "NetAppPolicyGroups";
    }

    @Override
    protected int maxPages() {
        // Supplies 20 as this collector's maxPages value to the paginating base class.
        return 20;
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "qos-policy-group-get-iter", attrsList -> {
            // Built fresh for each page, so the perf request that follows asks only for the groups
            // on that page.
            List<String> uuids = new ArrayList<>();
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "qos-policy-group-info")) {
                try {
                    String uuid = ZapiXmlHelper.getChildText(info, "uuid");
                    String policyGroup = ZapiXmlHelper.getChildText(info, "policy-group");
                    String maxThroughput = ZapiXmlHelper.getChildText(info, "max-throughput");
                    uuids.add(uuid);
                    // Colons become underscores, so a uuid a:b:c yields the key a_b_c. A missing
                    // or empty uuid gives an empty key, and that group's attributes are skipped.
                    String wildvalue = (uuid != null ? uuid : "").replace(":", "_");
                    if (wildvalue.isEmpty()) continue;

                    CollectorLineParser.put(outJson, wildvalue, "num_workloads",
                            ZapiXmlHelper.getChildText(info, "num-workloads"));
                    CollectorLineParser.put(outJson, wildvalue, "auto.policy_group.max_throughput",
                            maxThroughput != null ? maxThroughput : "");
                    CollectorLineParser.put(outJson, wildvalue, "auto.policygroup.name",
                            policyGroup == null ? "" : policyGroup);
                } catch (Exception e) {
                    LOG.warning("Policy group entry: " + e.getMessage());
                }
            }

            // A page that yields no uuids makes no perf call.
            if (!uuids.isEmpty()) {
                Map<String, String> perfParams = new HashMap<>();
                perfParams.put("objectname", "policy_group");
                perfParams.put("instance-uuids", String.join(",", uuids));
                String perfXml = client.invoke("perf-object-get-instances", perfParams);
                RawResponseWriter.write(name(), "perf-object-get-instances", perfXml);
                Document perfDoc = ZapiXmlHelper.parse(perfXml);
                Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
                if (perfResults == null) perfResults = perfDoc.getDocumentElement();
                Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
                if (instances != null) {
                    for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                        try {
                            String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                            // Uses the same key derivation as the static pass, so perf counters
                            // merge onto the entity already written for that uuid.
                            String wildvalue = (uuid != null ? uuid : "").replace(":", "_");
                            Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                            // An instance without a counters element contributes nothing.
                            if (counters == null) continue;
                            for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                                String cname = ZapiXmlHelper.getChildText(c, "name");
                                String value = ZapiXmlHelper.getChildText(c, "value");
                                if (LATENCY_COUNTERS.contains(cname) && !value.isEmpty()) {
                                    try {
                                        // Rounds to two decimals, so a read_latency of 1.23456 is
                                        // stored as 1.23; text that does not parse is stored
                                        // unchanged by the catch below.
                                        double us = TimeUtil.round2(Double.parseDouble(value));
                                        CollectorLineParser.put(outJson, wildvalue, cname, String.valueOf(us));
                                    } catch (NumberFormatException nfe) {
                                        CollectorLineParser.put(outJson, wildvalue, cname, value);
                                    }
                                } else {
                                    CollectorLineParser.put(outJson, wildvalue, cname, value);
                                }
                            }
                        } catch (Exception e) {
                            LOG.warning("Policy group perf entry: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Derives {@code avg_rw_latency} for each entity in the bucket.
     *
     * <pre>
     *   avg_rw_latency = round((read_latency + write_latency) / 2, 2)
     *   first poll:     avg_rw_latency = ""
     * </pre>
     */
    public static void postDerive(JSONObject hostObj, String bucket) {
        // If the bucket is missing from hostObj or is not an array, the host object is left
        // untouched.
        JSONArray entities = hostObj.optJSONArray(bucket);
        if (entities == null) return;
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.optJSONObject(i);
            if (entity == null) continue;
            // The first-poll test looks at read_latency only. On a first poll, avg_rw_latency and
            // its putMs counterpart are set to empty strings instead of a number.
            boolean fp = isFirstPoll(entity, "read_latency");
            double readLat = parseRate(entity, "read_latency");
            double writeLat = parseRate(entity, "write_latency");
            if (fp) {
                entity.put("avg_rw_latency", "");
                putMs(entity, "avg_rw_latency", "");
            } else {
                // Averages the two latencies: read 2.0 and write 4.0 give (2.0 + 4.0) / 2 = 3.0,
                // which is rounded and then formatted by fmt.
                String rwVal = fmt(TimeUtil.round2((readLat + writeLat) / 2.0));
                entity.put("avg_rw_latency", rwVal);
                putMs(entity, "avg_rw_latency", rwVal);
            }
        }
    }
}
