/*
 * Reads environment sensor records page by page, keeps only those whose sensor-type is fan, and
 * writes per-sensor values into the output JSON under a node||sensor key. Each kept record yields
 * a mapped state code, the raw threshold sensor value as r_p_m, and name, node and type
 * properties. A record that throws is logged and skipped without stopping the rest of the page.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Collects fan sensors from environment-sensors-get-iter.
 * Filters to sensor-type=fan entries; the threshold sensor value is reported as rpm.
 */
public final class FanSensorsCollector extends AbstractPaginatingCollector {

    /**
     * Turns threshold-sensor-state text into numeric codes; for example crit-high becomes 4. A
     * state not in this table, or a missing one, is written as an empty string by the getOrDefault
     * below.
     */
    private static final Map<String, String> STATE_MAP = Map.ofEntries(
        Map.entry("normal",           "0"),
        Map.entry("warn-low",         "1"),
        Map.entry("warn-high",        "2"),
        Map.entry("crit-low",         "3"),
        Map.entry("crit-high",        "4"),
        Map.entry("disabled",         "5"),
        Map.entry("uninitialized",    "6"),
        Map.entry("init-failed",      "7"),
        Map.entry("not-available",    "8"),
        Map.entry("invalid",          "9"),
        Map.entry("retry",           "10"),
        Map.entry("bad",             "11"),
        Map.entry("not-present",     "12"),
        Map.entry("failed",          "13"),
        Map.entry("ignored",         "14"),
        Map.entry("unknown",         "15")
    );

    @Override
    public String name() {
        return "NetAppFanSensors";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "environment-sensors-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "environment-sensors-info")) {
                try {
                    // Only fan-type sensors
                    if (!"fan".equals(ZapiXmlHelper.getChildText(info, "sensor-type"))) continue;
                    String sensorName = ZapiXmlHelper.getChildText(info, "sensor-name");
                    // Example: node n1 and sensor Fan 1 RPM give the key n1||Fan_1_RPM; a missing
                    // sensor name leaves the key ending in ||.
                    String nodeName = ZapiXmlHelper.getChildText(info, "node-name");
                    // Replace whitespace in the sensor name with underscores for the resource key
                    String wildvalue = nodeName + "||" + (sensorName != null ? sensorName.replaceAll("\\s+", "_") : "");

                    CollectorLineParser.put(outJson, wildvalue, "threshold_sensor_state",
                            STATE_MAP.getOrDefault(ZapiXmlHelper.getChildText(info, "threshold-sensor-state"), ""));
                    CollectorLineParser.put(outJson, wildvalue, "r_p_m",
                            ZapiXmlHelper.getChildText(info, "threshold-sensor-value"));

                    // Auto properties: auto.sensor.name, auto.sensor.node, auto.sensor.type
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.name", n(sensorName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.node", n(nodeName));
                    // Read again rather than reused; after the filter above it can only be fan.
                    String sensorType = ZapiXmlHelper.getChildText(info, "sensor-type");
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.type", n(sensorType));
                } catch (Exception e) {
                    // Only the message is logged, so the failing sensor is not identified in the
                    // log.
                    LOG.warning("Fan sensor entry: " + e.getMessage());
                }
            }
        });
    }
}
