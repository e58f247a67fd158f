/*
 * Reads every storageItem element from the UCS XML API and writes line-protocol fields for each
 * one, keyed by its dn, into the shared JSON output. Each item's operState becomes an integer code
 * through STORAGE_OPER_STATE, and size and used are parsed as numbers. A used-megabytes figure is
 * then derived from those two values. Items without a dn are skipped, and a failure on one item is
 * logged so the remaining items are still written.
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
 * FIStoragePartitionsCollector — emits Cisco_UCS_FIStoragePartitions metrics.
 *
 * <p>Source: UCS classOutStorageItem.
 * Written as <b>line-protocol</b> keyed by the partition's {@code dn}.
 */
public final class FIStoragePartitionsCollector extends AbstractUcsCollector {

    /**
     * Lookup table handed to mapStateStr to turn operState strings into the operatingState code.
     */
    private static final Map<String, Integer> STORAGE_OPER_STATE = new HashMap<>();

    static {

        STORAGE_OPER_STATE.put("unknown"           , 0);
        STORAGE_OPER_STATE.put("clean"             , 1);
        STORAGE_OPER_STATE.put("clean-with-errors" , 2);
        STORAGE_OPER_STATE.put("not-clean"         , 3);
        STORAGE_OPER_STATE.put("mounted"           , 4);
        STORAGE_OPER_STATE.put("unmounted"         , 5);
    }

    @Override public String name() { return "Cisco_UCS_FIStoragePartitions"; }

    @Override
    protected void runCollection(UcsXmlClient client, JSONObject outJson) throws Exception {

        String xml = client.resolveClass("storageItem");
        Document doc   = UcsXmlHelper.parse(xml);
        List<Element> items = UcsXmlHelper.getOutConfigs(doc);

        for (Element item : items) {

            try {

                String dn = UcsXmlHelper.getDn(item);

                // Every field is keyed by dn, so an item without one is dropped.
                if (dn.isEmpty()) {

                    continue;
                }

                CollectorLineParser.put(outJson, dn, "operatingState",
                    mapStateStr(STORAGE_OPER_STATE, UcsXmlHelper.attr(item, "operState")));

                String sizeStr = UcsXmlHelper.attr(item, "size");

                if (!sizeStr.isEmpty()) {

                    try {

                        // Trimmed before parsing; a non-numeric size omits only storageSize.
                        long size = Long.parseLong(sizeStr.trim());
                        CollectorLineParser.put(outJson, dn, "storageSize", String.valueOf(size));

                    } catch (NumberFormatException e) {

                        // skip
                    }
                }

                String usedStr  = UcsXmlHelper.attr(item, "used");
                // -1 means there is no usable used value; it stays -1 when used is absent or
                // unparseable, and the storageUsedMB check relies on that.
                double usedPct  = -1;

                if (!usedStr.isEmpty()) {

                    try {

                        usedPct = Double.parseDouble(usedStr.trim());
                        CollectorLineParser.put(outJson, dn, "storageUsed", fmt(usedPct));

                    } catch (NumberFormatException e) {

                        // skip
                    }
                }

                if (!sizeStr.isEmpty() && usedPct >= 0) {

                    try {

                        long sizeMB = Long.parseLong(sizeStr.trim());
                        // used is read as a percentage of size, e.g. size 2000 and used 35 give
                        // 2000 * 0.35 = 700.0.
                        double usedMB = sizeMB * (usedPct / 100.0);
                        CollectorLineParser.put(outJson, dn, "storageUsedMB", fmt(usedMB));

                    } catch (NumberFormatException e) {

                        // skip
                    }
                }

                String itemName = n(UcsXmlHelper.attr(item, "name"));
                // An empty name falls back to the dn, so the name field is still written.
                String displayName = itemName.isEmpty() ? dn : itemName;

                CollectorLineParser.put(outJson, dn, "name", displayName);
                CollectorLineParser.put(outJson, dn, "dn", dn);

            } catch (Exception e) {

                // Catching per item lets one bad element fail alone while the rest are written.
                LOG.warning("Exception: " + e.getMessage());
            }
        }
    }
}
