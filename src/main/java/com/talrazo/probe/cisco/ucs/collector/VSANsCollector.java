/*
 * Turns every fabricVsan object into a DN-keyed JSON entry holding numeric codes for overlap,
 * operating and zoning state, plus name, dn and id. Attribute strings become codes through the
 * static tables, which are filled once and then only read.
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
 * VSANsCollector — collects VSAN metrics from fabricVsan.
 */
public final class VSANsCollector extends AbstractUcsCollector {

    /**
     * CONFIG_OVERLAP uses the same two codes as the VLAN collector's table, and VSAN_OPER_STATE
     * adds "error-reserved" as 3.
     */
    private static final Map<String, Integer> CONFIG_OVERLAP = new HashMap<String, Integer>();
    private static final Map<String, Integer> VSAN_OPER_STATE = new HashMap<String, Integer>();
    private static final Map<String, Integer> ZONING_STATE = new HashMap<String, Integer>();

    static {
        CONFIG_OVERLAP.put("ok", 1);
        CONFIG_OVERLAP.put("error-reserved-conflict", 2);

        VSAN_OPER_STATE.put("ok", 1);
        VSAN_OPER_STATE.put("error-misconfigured", 2);
        VSAN_OPER_STATE.put("error-reserved", 3);

        ZONING_STATE.put("disabled", 0);
        ZONING_STATE.put("enabled", 1);
    }

    @Override
    public String name() {
        return "Cisco_UCS_VSANs";
    }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {
        String xml = client.resolveClass("fabricVsan");
        Document doc = UcsXmlHelper.parse(xml);
        List<Element> vsans = UcsXmlHelper.getOutConfigs(doc);

        // Each VSAN gets its own try block, so a failing element is logged and the rest are still
        // collected; elements without a DN are skipped because the DN keys their entry.
        for (Element vsan : vsans) {
            try {
                String dn = UcsXmlHelper.getDn(vsan);
                if (dn.isEmpty()) continue;

                CollectorLineParser.put(outJson, dn, "configOverlap",
                        mapStateStr(CONFIG_OVERLAP, UcsXmlHelper.attr(vsan, "configOverlap")));
                CollectorLineParser.put(outJson, dn, "operatingState",
                        mapStateStr(VSAN_OPER_STATE, UcsXmlHelper.attr(vsan, "operState")));
                CollectorLineParser.put(outJson, dn, "zoningState",
                        mapStateStr(ZONING_STATE, UcsXmlHelper.attr(vsan, "zoningState")));

                String vsanName = n(UcsXmlHelper.attr(vsan, "name"));
                String vsanId = n(UcsXmlHelper.attr(vsan, "id"));
                // The name falls back to the DN, and id is written only when non-empty.
                CollectorLineParser.put(outJson, dn, "name", vsanName.isEmpty() ? dn : vsanName);
                CollectorLineParser.put(outJson, dn, "dn", dn);
                if (!vsanId.isEmpty()) CollectorLineParser.put(outJson, dn, "id", vsanId);
            } catch (Exception e) {
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }
}
