/*
 * Collects the UUIDs of every instance of one performance object by paging through
 * perf-object-instance-list-info-iter, sending back each reply's next tag until none is returned.
 * Each page's raw XML goes to RawResponseWriter under the given prefix before it is parsed;
 * exceptions from invoke or parsing propagate to the caller.
 */
package com.talrazo.probe.netapp.ontap.client;

import com.talrazo.probe.netapp.util.RawResponseWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Pages through {@code perf-object-instance-list-info-iter} and collects instance UUIDs.
 */
public final class PerfInstanceListHelper {

    /**
     * At most 100 requests of 500 records, so no more than 50,000 UUIDs come back even if the
     * server keeps supplying a next tag.
     */
    private static final int MAX_RECORDS = 500;
    private static final int MAX_PAGES = 100;

    public static List<String> collectInstanceUuids(
            ZapiClient client, String objectname, String writePrefix) throws Exception {
        List<String> uuids = new ArrayList<>();
        String tag = "";

        for (int page = 0; page < MAX_PAGES; page++) {
            // LinkedHashMap keeps insertion order, which ZapiClient follows when writing child
            // elements; no tag is sent on the first page.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("objectname", objectname);
            params.put("max-records", String.valueOf(MAX_RECORDS));
            if (tag != null && !tag.isEmpty()) {
                params.put("tag", tag);
            }

            String listXml = client.invoke("perf-object-instance-list-info-iter", params);
            RawResponseWriter.write(writePrefix, "perf-object-instance-list-info-iter", listXml);
            Document doc = ZapiXmlHelper.parse(listXml);
            Element results = ZapiXmlHelper.getFirstChild(doc.getDocumentElement(), "results");
            // When there is no results child, the root element itself is checked for status and
            // attributes.
            if (results == null) {
                results = doc.getDocumentElement();
            }
            // A failed page ends paging quietly and returns the UUIDs gathered from earlier pages.
            if ("failed".equalsIgnoreCase(results.getAttribute("status"))) {
                break;
            }

            Element attrsList = ZapiXmlHelper.getFirstChild(results, "attributes-list");
            if (attrsList != null) {
                for (Element inst : ZapiXmlHelper.getChildren(attrsList, "instance-info")) {
                    String uuid = ZapiXmlHelper.getChildText(inst, "uuid");
                    // Blank or missing uuid entries are skipped; duplicates are kept.
                    if (uuid != null && !uuid.isEmpty()) {
                        uuids.add(uuid);
                    }
                }
            }

            tag = ZapiXmlHelper.getNextTag(doc);
            if (tag == null || tag.isEmpty()) {
                break;
            }
        }
        return uuids;
    }
}
