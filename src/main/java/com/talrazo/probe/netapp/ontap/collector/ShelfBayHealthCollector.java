package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Shelf+bay health collector.
 *
 * <ul>
 *   <li>Wrapper API {@code storage-shelf-info-get-iter} → nested {@code shelf-bays/storage-shelf-bay-info}.</li>
 *   <li>Composite key: {@code "Bay " + bay-id + " / Shelf " + shelf}.</li>
 *   <li>{@code operating_status} stored as NUMBER (0=error, 1=unknown, 2=normal).</li>
 *   <li>Inventory fields ({@code auto.shelf.name}, {@code auto.bay.has_disk}, {@code auto.bay.type})
 *       surfaced into health tier.</li>
 * </ul>
 */
public final class ShelfBayHealthCollector extends AbstractPaginatingCollector {

    /**
     * Lookup is case-sensitive, so only these exact lowercase values map to a code. Anything else
     * becomes "".
     */
    private static final Map<String, String> OP_STATUS_MAP = Map.of(
            "error", "0", "unknown", "1", "normal", "2"
    );

    @Override public String name() { return "NetAppShelfBayHealth"; }
    /**
     * Returns 10 in place of the inherited page limit.
     */
    @Override protected int maxPages() { return 10; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "storage-shelf-info-get-iter", attrsList -> {
            for (Element shelfInfo : ZapiXmlHelper.getChildren(attrsList, "storage-shelf-info")) {
                try {
                    String shelf = ZapiXmlHelper.getChildText(shelfInfo, "shelf");
                    Element bays = ZapiXmlHelper.getFirstChild(shelfInfo, "shelf-bays");
                    // A shelf without a shelf-bays element contributes nothing.
                    if (bays == null) continue;
                    for (Element bay : ZapiXmlHelper.getChildren(bays, "storage-shelf-bay-info")) {
                        // Per-bay try keeps one bad bay from dropping its sibling bays. The outer
                        // catch covers shelf-level failures.
                        try {
                            String bayId = ZapiXmlHelper.getChildText(bay, "bay-id");
                            // Composite key: "Bay {bay_id} / Shelf {shelf_id}"
                            String wildvalue = "Bay " + bayId + " / Shelf " + shelf;
                            // Immutable map rejects a null key, so a missing status maps to "".
                            String bayOpStatus = ZapiXmlHelper.getChildText(bay, "bay-op-status");
                            CollectorLineParser.put(outJson, wildvalue, "operating_status",
                                    OP_STATUS_MAP.getOrDefault(
                                            bayOpStatus != null ? bayOpStatus : "", ""));
                            // Inventory passthroughs (incl. shelf identity).
                            CollectorLineParser.put(outJson, wildvalue, "auto.shelf.name", shelf == null ? "" : shelf);
                            String bayHasDisk = ZapiXmlHelper.getChildText(bay, "bay-has-disk");
                            CollectorLineParser.put(outJson, wildvalue, "auto.bay.has_disk", bayHasDisk == null ? "" : bayHasDisk);
                            String bayType = ZapiXmlHelper.getChildText(bay, "bay-type");
                            CollectorLineParser.put(outJson, wildvalue, "auto.bay.type", bayType == null ? "" : bayType);
                        } catch (Exception e) {
                            LOG.warning("Shelf bay entry: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("Shelf bay parsing: " + e.getMessage());
                }
            }
        });
    }
}
