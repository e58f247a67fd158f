/*
 * Reports shelf power supply status from the paginated storage-shelf-info-get-iter call, walking
 * each shelf's storage-shelf-power-supply-unit-info entries. PSUs reported as disabled are
 * skipped, and the rest are keyed as shelf, two pipes, then psu id. The text operating status is
 * normalised and mapped to a numeric code from -2 to 8. Shelf name, firmware version, location,
 * part number and serial number are written as auto.* attributes, with null turned into an empty
 * string. An error in one shelf or PSU is logged and the loop continues.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Shelf PSUs. Iterates every shelf via
 * {@code storage-shelf-info-get-iter} and maps the operating status to
 * {@code -2..8}.
 */
public final class PsusCollector extends AbstractPaginatingCollector {

    /**
     * Keys are lowercase with underscores to match the normalised psu-op-status; a status not
     * found here produces an empty operating_status.
     */
    private static final Map<String, String> OP_STATUS_MAP = Map.ofEntries(
            Map.entry("not_installed", "-2"),
            Map.entry("not_supported", "-1"),
            Map.entry("off", "0"),
            Map.entry("unknown", "1"),
            Map.entry("normal", "2"),
            Map.entry("dc_over_voltage", "3"),
            Map.entry("dc_under_voltage", "4"),
            Map.entry("dc_over_current", "5"),
            Map.entry("over_temperature_error", "6"),
            Map.entry("error", "7"),
            Map.entry("failed", "8"));

    @Override
    public String name() {
        return "NetAppPsus";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "storage-shelf-info-get-iter", attrsList -> {
            for (Element shelfInfo : ZapiXmlHelper.getChildren(attrsList, "storage-shelf-info")) {
                try {
                    String shelf = ZapiXmlHelper.getChildText(shelfInfo, "shelf");
                    Element psuList = ZapiXmlHelper.getFirstChild(shelfInfo, "power-supply-units");
                    // A shelf without a power-supply-units element has no PSUs to report and is
                    // skipped.
                    if (psuList == null) continue;
                    for (Element psu : ZapiXmlHelper.getChildren(psuList,
                            "storage-shelf-power-supply-unit-info")) {
                        try {
                            // Only an explicit false, in any letter case, skips the PSU; a missing
                            // or other value keeps it.
                            if ("false".equalsIgnoreCase(
                                    ZapiXmlHelper.getChildText(psu, "psu-is-enabled"))) {
                                continue;
                            }
                            String psuId = ZapiXmlHelper.getChildText(psu, "psu-id");
                            // For example, shelf 1.1 and psu id 2 give the key 1.1||2.
                            String wildvalue = shelf + "||" + psuId;
                            // Spaces and hyphens become underscores, so "dc over-voltage" becomes
                            // dc_over_voltage and maps to 3. Letter case is not changed, so
                            // "Normal" does not match normal and yields an empty value.
                            String status = ZapiXmlHelper.getChildText(psu, "psu-op-status")
                                    .replace(" ", "_").replace("-", "_");
                            CollectorLineParser.put(outJson, wildvalue, "operating_status",
                                    OP_STATUS_MAP.getOrDefault(status, ""));
                            CollectorLineParser.put(outJson, wildvalue, "auto.shelf.name", shelf == null ? "" : shelf);
                            String psuFwVer = ZapiXmlHelper.getChildText(psu, "psu-fw-version");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.firmware_version", psuFwVer == null ? "" : psuFwVer);
                            String psuLocation = ZapiXmlHelper.getChildText(psu, "psu-location");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.location", psuLocation == null ? "" : psuLocation);
                            String psuPart = ZapiXmlHelper.getChildText(psu, "psu-part-number");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.part_number", psuPart == null ? "" : psuPart);
                            String psuSerial = ZapiXmlHelper.getChildText(psu, "psu-serial-number");
                            CollectorLineParser.put(outJson, wildvalue, "auto.psu.serial_number", psuSerial == null ? "" : psuSerial);
                        } catch (Exception e) {
                            LOG.warning("PSU entry parsing: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("Shelf PSU parsing: " + e.getMessage());
                }
            }
        });
    }
}
