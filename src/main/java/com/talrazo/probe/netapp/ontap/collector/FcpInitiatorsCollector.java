/*
 * Reports Fibre Channel performance counters, preferring per-initiator fcp_itn instances and
 * falling back to per-LIF fcp_lif instances only when the first list is empty. Both paths first
 * page through perf-object-instance-list-info-iter to collect instance UUIDs, then fetch every
 * counter for those UUIDs in one perf-object-get-instances call and write each counter under a
 * resource key. The fcp_lif path also pages through fcp-interface-get-iter and uses that map to
 * add WWPN, enabled state, current node and current port. Raw responses are handed to
 * RawResponseWriter under the NetAppFcpInitiators name.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;
import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects FCP initiator data from two sources:
 * 1. perf-object-get-instances on fcp_itn (connected initiators)
 * 2. When fcp_itn has no instances: falls back to fcp_lif (target LIFs)
 *    with data merged from fcp-interface-get-iter for WWPN
 *
 * Resource: lif_name||initiator_ip (fcp_itn), instance name (fcp_lif fallback)
 */
public final class FcpInitiatorsCollector extends AbstractPaginatingCollector {

    @Override
    public String name() {
        return "NetAppFcpInitiators";
    }

    /**
     * Raises the page cap used by both paging loops in this class; together with maxRecords this
     * bounds each instance listing at 20 requests.
     */
    @Override
    protected int maxPages() {
        return 20;
    }

    /**
     * Sent as max-records on each instance-list page, so a listing returns at most 20 × 5000 =
     * 100000 UUIDs. It is not sent to fcp-interface-get-iter, which passes no max-records.
     */
    @Override
    protected int maxRecords() {
        return 5000;
    }

    /**
     * The fcp_itn path returns early, so the interface lookup and fcp_lif listing run only when no
     * initiator instance exists; when neither object has instances, nothing is written.
     */
    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        // List fcp_itn instances with pagination
        List<String> itnUuids = listPerfInstances(client, "fcp_itn", "NetAppFcpInitiators");
        // Any non-empty UUID list, even one from a listing that stopped early, selects the
        // initiator path; a listing whose first page is not passed yields an empty list and so
        // triggers the fcp_lif fallback.
        if (!itnUuids.isEmpty()) {
            runItnCollection(client, itnUuids, outJson);
            return;
        }

        // fcp_itn returned 0 instances — fall back to fcp_lif
        LOG.fine("NetAppFcpInitiators: fcp_itn has 0 instances (no FC host sessions); falling back to fcp_lif");
        List<String> lifUuids = listPerfInstances(client, "fcp_lif", "NetAppFcpInitiators");
        if (lifUuids.isEmpty()) {
            LOG.fine("NetAppFcpInitiators: fcp_lif also has 0 instances; no FCP data available");
            return;
        }
        // The interface map is built only after fcp_lif instances are known to exist, so an empty
        // fallback costs no extra requests.
        Map<String, Element> ifMap = getFcpInterfaceMap(client);
        runLifCollection(client, lifUuids, ifMap, outJson);
    }

    /**
     * Loops until the status is not passed, no next tag comes back, or maxPages is reached; UUIDs
     * gathered before a stop are kept, and blank or missing UUIDs are dropped. collectorName only
     * labels the raw response dump.
     */
    private List<String> listPerfInstances(ZapiClient client, String objectname, String collectorName) throws Exception {
        List<String> uuids = new ArrayList<>();
        String tag = "";
        for (int page = 0; page < maxPages(); page++) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("objectname", objectname);
            params.put("max-records", String.valueOf(maxRecords()));
            // The first page goes out without a tag; later pages pass the tag from the previous
            // response to continue the listing.
            if (tag != null && !tag.isEmpty()) {
                params.put("tag", tag);
            }

            String xml = client.invoke("perf-object-instance-list-info-iter", params);
            RawResponseWriter.write(collectorName, "perf-object-instance-list-info-iter", xml);
            Document doc = ZapiXmlHelper.parse(xml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            if (results == null) results = doc.getDocumentElement();

            String status = results.getAttribute("status");
            // Stricter than a failed check: getAttribute returns an empty string when status is
            // absent, which also ends the loop.
            if (!"passed".equals(status)) break;

            Element attrsList = ZapiXmlHelper.getFirstChild(results, "attributes-list");
            if (attrsList != null) {
                for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                    try {
                        String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                        if (uuid != null && !uuid.isEmpty()) uuids.add(uuid);
                    } catch (Exception e) {
                        LOG.warning("FCP instance UUID: " + e.getMessage());
                    }
                }
            }
            // The tag from this response is what the next iteration sends; a null or empty tag
            // ends paging.
            tag = ZapiXmlHelper.getNextTag(doc);
            if (tag == null || tag.isEmpty()) break;
        }
        return uuids;
    }

    /**
     * Returns fcp-interface-info elements from fcp-interface-get-iter,
     * keyed by both "vserver:interface-name" and "interface-name".
     */
    private Map<String, Element> getFcpInterfaceMap(ZapiClient client) throws Exception {
        // Each interface is stored twice so lookups work with or without a vserver; when two
        // vservers share an interface name, the bare-name key holds whichever came last.
        Map<String, Element> map = new LinkedHashMap<>();
        String tag = "";
        for (int page = 0; page < maxPages(); page++) {
            Map<String, String> params = new LinkedHashMap<>();
            // No max-records is sent here, only the continuation tag after the first page.
            if (tag != null && !tag.isEmpty()) params.put("tag", tag);
            String xml = client.invoke("fcp-interface-get-iter", params);
            RawResponseWriter.write("NetAppFcpInitiators", "fcp-interface-get-iter", xml);
            Document doc = ZapiXmlHelper.parse(xml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            if (results == null) results = doc.getDocumentElement();
            String status = results.getAttribute("status");
            if (!"passed".equals(status)) break;

            Element attrsList = ZapiXmlHelper.getFirstChild(results, "attributes-list");
            if (attrsList != null) {
                for (Element info : ZapiXmlHelper.getChildren(attrsList, "fcp-interface-info")) {
                    try {
                        String vserver = ZapiXmlHelper.getChildText(info, "vserver");
                        String ifName = ZapiXmlHelper.getChildText(info, "interface-name");
                        // Entries lacking either vserver or interface-name are left out of the map
                        // entirely.
                        if (vserver != null && !vserver.isEmpty() && ifName != null && !ifName.isEmpty()) {
                            map.put(vserver + ":" + ifName, info);
                            map.put(ifName, info);
                        }
                    } catch (Exception e) {
                        LOG.warning("FCP interface entry: " + e.getMessage());
                    }
                }
            }
            tag = ZapiXmlHelper.getNextTag(doc);
            if (tag == null || tag.isEmpty()) break;
        }
        return map;
    }

    /**
     * All UUIDs go into one comma-joined instance-uuids parameter in a single request, with no
     * paging of the result.
     */
    private static void runItnCollection(ZapiClient client, List<String> uuids, JSONObject outJson) throws Exception {
        Map<String, String> perfParams = new HashMap<>();
        perfParams.put("objectname", "fcp_itn");
        perfParams.put("instance-uuids", String.join(",", uuids));
        String perfXml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write("NetAppFcpInitiators", "perf-object-get-instances", perfXml);
        Document perfDoc = ZapiXmlHelper.parse(perfXml);
        Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
        if (perfResults == null) perfResults = perfDoc.getDocumentElement();

        // A response without an instances element writes nothing and raises no error.
        Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
        if (instances != null) {
            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String name = ZapiXmlHelper.getChildText(inst, "name");
                    String lifName = "";
                    String initiatorIp = "";

                    // Fields for the auto.fcp_initiator.* properties
                    String instanceName = name != null ? name : "";  // fcp_itn-specific Instance name
                    String nodeName = "";
                    String vserverName = "";
                    String portId = "";
                    String portWwpn = "";

                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counters != null) {
                        // A first pass pulls the identity counters, because the resource key needs
                        // lif_name and initiator_ip before any counter can be written; the second
                        // pass below then writes every counter.
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cn = ZapiXmlHelper.getChildText(c, "name");
                            String cv = ZapiXmlHelper.getChildText(c, "value");
                            if (cv == null) cv = "";
                            if ("lif_name".equals(cn))       lifName      = cv;
                            else if ("initiator_ip".equals(cn))  initiatorIp  = cv;
                            else if ("instance_name".equals(cn)) instanceName = cv;
                            else if ("node_name".equals(cn))     nodeName     = cv;
                            else if ("vserver_name".equals(cn))  vserverName  = cv;
                            else if ("port_id".equals(cn))       portId       = cv;
                            else if ("port_wwpn".equals(cn))     portWwpn     = cv;
                        }
                    }
                    String wildvalue = lifName + "||" + initiatorIp;

                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");
                            // Every counter is written, including the identity ones already used
                            // for the key and properties.
                            CollectorLineParser.put(outJson, wildvalue, cname, value);
                        }
                    }

                    // Auto properties: auto.fcp_initiator.*
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.instance_name", instanceName);
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.lif_name", lifName);
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.node_name", nodeName);
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.port_id", portId);
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.port_wwpn", portWwpn);
                    CollectorLineParser.put(outJson, wildvalue, "auto.fcp_initiator.vserver_name", vserverName);
                } catch (Exception e) {
                    LOG.warning("FCP initiator entry: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the fcp_itn path, rows are keyed by the instance name alone, and the counters are
     * read once for identity before the interface lookup and once to write them.
     */
    private static void runLifCollection(ZapiClient client, List<String> uuids,
                                  Map<String, Element> ifMap, JSONObject outJson) throws Exception {
        Map<String, String> perfParams = new LinkedHashMap<>();
        perfParams.put("objectname", "fcp_lif");
        perfParams.put("instance-uuids", String.join(",", uuids));
        String perfXml = client.invoke("perf-object-get-instances", perfParams);
        RawResponseWriter.write("NetAppFcpInitiators", "perf-object-get-instances", perfXml);
        Document perfDoc = ZapiXmlHelper.parse(perfXml);
        Element perfResults = ZapiXmlHelper.getFirstChild(perfDoc.getDocumentElement(), "results");
        if (perfResults == null) perfResults = perfDoc.getDocumentElement();

        Element instances = ZapiXmlHelper.getFirstChild(perfResults, "instances");
        if (instances != null) {
            for (Element inst : ZapiXmlHelper.getChildren(instances, "instance-data")) {
                try {
                    String instanceName = ZapiXmlHelper.getChildText(inst, "name");
                    if (instanceName == null) instanceName = "";
                    String nodeName = "";
                    String vserverName = "";
                    String portName = "";

                    Element counters = ZapiXmlHelper.getFirstChild(inst, "counters");
                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cn = ZapiXmlHelper.getChildText(c, "name");
                            String cv = ZapiXmlHelper.getChildText(c, "value");
                            if (cv == null) cv = "";
                            if ("node_name".equals(cn))        nodeName    = cv;
                            else if ("vserver_name".equals(cn)) vserverName = cv;
                            else if ("port_name".equals(cn))    portName    = cv;
                        }
                    }

                    // Merge with fcp-interface data for WWPN
                    Element ifInfo = ifMap.get(vserverName + ":" + instanceName);
                    if (ifInfo == null) ifInfo = ifMap.get(instanceName);
                    // The vserver-qualified key is tried first; the bare interface-name key is
                    // used only when that finds nothing. Without a match, WWPN and
                    // is-fcp-enabled are "", and node and port come from the counters.
                    String wwpn = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "wwpn") : "";
                    // If the matched interface gives null for current-node or current-port, the
                    // writes below fall back to the node_name and port_name counters.
                    String currentNode = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "current-node") : nodeName;
                    String currentPort = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "current-port") : portName;
                    String isFcpEnabled = ifInfo != null ? ZapiXmlHelper.getChildText(ifInfo, "is-fcp-enabled") : "";

                    if (counters != null) {
                        for (Element c : ZapiXmlHelper.getChildren(counters, "counter-data")) {
                            String cname = ZapiXmlHelper.getChildText(c, "name");
                            String value = ZapiXmlHelper.getChildText(c, "value");
                            // A null counter value is written as an empty string.
                            CollectorLineParser.put(outJson, instanceName, cname, value != null ? value : "");
                        }
                    }

                    // Auto properties: auto.fcp_lif.*
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.name", instanceName);
                    // Example: an interface listing current-node n2 overrides a node_name counter
                    // of n1; with no matching interface, n1 is used.
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.node", currentNode != null ? currentNode : nodeName);
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.port", currentPort != null ? currentPort : portName);
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.vserver", vserverName);
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.wwpn", wwpn != null ? wwpn : "");
                    // WWPN and enabled state come only from the interface data, so both are empty
                    // when no interface matched.
                    CollectorLineParser.put(outJson, instanceName, "auto.fcp_lif.is_fcp_enabled", isFcpEnabled != null ? isFcpEnabled : "");
                } catch (Exception e) {
                    // Only this instance is skipped; later instances are still written.
                    LOG.warning("FCP LIF entry: " + e.getMessage());
                }
            }
        }
    }
}
