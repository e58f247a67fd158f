/*
 * Turns the UCS VIF namespace list into fields keyed by DN: capacity counts with derived
 * availability and utilization, a coded allocation status, and a name and parent DNs cut from the
 * namespace DN itself. Each namespace is handled in its own try block, so one bad row is logged
 * and the rest are still written.
 */
package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;
import com.talrazo.probe.cisco.ucs.client.UcsXmlHelper;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VIF namespaces (dcxNs) collector.
 *
 * <p>Iterates {@code dcxNs} (virtual interface namespace) instances and emits
 * per-namespace metrics (vifs used/available/total, utilization) plus
 * allocation state, and derives {@code name}, {@code adaptorDn} and
 * {@code serverDn} from the DN.
 */
public final class VifNamespacesCollector extends AbstractUcsCollector {

    private static final Map<String, Integer> ALLOC_STATUS = new HashMap<>();

    static {
        ALLOC_STATUS.put("available", 0);
        ALLOC_STATUS.put("full", 1);
        ALLOC_STATUS.put("exceeded", 2);
    }

    @Override
    public String name() {
        return "Cisco_UCS_VifNamespaces";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClassCached("dcxNs");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> namespaces = UcsXmlHelper.getOutConfigs(doc);

        for (Element ns : namespaces) {
            try {
                String dn = UcsXmlHelper.getDn(ns);
                if (dn.isEmpty()) {
                    continue;
                }

                String sizeStr = UcsXmlHelper.attr(ns, "size");
                String usedStr = UcsXmlHelper.attr(ns, "used");
                CollectorLineParser.put(outJson, dn, "vifsTotal", n(sizeStr));
                CollectorLineParser.put(outJson, dn, "vifsUsed", n(usedStr));

                // -1 is the fallback argument, so derived fields appear only for a positive size
                // and a non-negative used count; size 128 and used 32 give 96 available and 25
                // utilization, and size 0 never reaches the division.
                double size = parseDouble(sizeStr, -1);
                double used = parseDouble(usedStr, -1);
                if (size > 0 && used >= 0) {
                    CollectorLineParser.put(outJson, dn, "vifsAvailable", fmt(size - used));
                    CollectorLineParser.put(outJson, dn, "vifUtilization", fmt(used / size * 100));
                }

                // All three allocation codes are non-negative, so the alert field repeats the
                // code: available 0, full 1, exceeded 2; a negative code writes neither field.
                int allocCode = mapState(ALLOC_STATUS, UcsXmlHelper.attr(ns, "allocStatus"));
                if (allocCode >= 0) {
                    CollectorLineParser.put(outJson, dn, "allocationStatus", String.valueOf(allocCode));
                    CollectorLineParser.put(outJson, dn, "allocationStatusAlerts",
                            String.valueOf(allocCode > 0 ? allocCode : 0));
                }

                CollectorLineParser.put(outJson, dn, "dn", dn);
                // The name is the last DN segment, so "s/adaptor-1/dcxns-A" gives "dcxns-A".
                CollectorLineParser.put(outJson, dn, "name", deriveName(dn));
                CollectorLineParser.put(outJson, dn, "switchId", n(UcsXmlHelper.attr(ns, "switchId")));
                CollectorLineParser.put(outJson, dn, "side", n(UcsXmlHelper.attr(ns, "side")));

                // Derive adaptorDn / serverDn from the DN itself.
                String adaptorDn = truncateAt(dn, "/dcxns-");
                // The same DN yields adaptorDn "s/adaptor-1" and then serverDn "s"; serverDn is
                // only derived when an adaptorDn was found.
                if (!adaptorDn.isEmpty()) {
                    CollectorLineParser.put(outJson, dn, "adaptorDn", adaptorDn);
                    String serverDn = truncateAt(adaptorDn, "/adaptor-");
                    if (!serverDn.isEmpty()) {
                        CollectorLineParser.put(outJson, dn, "serverDn", serverDn);
                    }
                }
            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }

    /** Derive the name from the DN — last segment after the final {@code /}. */
    private static String deriveName(String dn) {
        int idx = dn.lastIndexOf('/');
        return idx < 0 ? dn : dn.substring(idx + 1);
    }

    /** Truncate {@code dn} at the FIRST occurrence of {@code marker}
     *  (exclusive). Returns empty if marker not found. */
    private static String truncateAt(String dn, String marker) {
        int idx = dn.indexOf(marker);
        // A marker at index 0 also gives an empty string, which callers treat the same as a
        // missing marker.
        return idx < 0 ? "" : dn.substring(0, idx);
    }
}
