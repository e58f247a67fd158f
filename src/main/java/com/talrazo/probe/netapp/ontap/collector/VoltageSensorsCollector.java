/*
 * Reads every page of environment-sensors-get-iter results and keeps only entries whose
 * sensor-type is "voltage". For each one it writes a reading, an error flag, a condition code and
 * inventory fields into outJson, all under one wildvalue key built from node and sensor name. A
 * failure on one entry is logged and skipped, so the rest of the page is still processed.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Voltage sensor inventory plus reading, error and condition values, collected
 * from {@code environment-sensors-get-iter}.
 */
public final class VoltageSensorsCollector extends AbstractPaginatingCollector {

    /**
     * Condition codes are not in severity order; for example "crit-low" gives "1" and "normal"
     * gives "2". A state not listed here is written as an empty condition.
     */
    private static final Map<String, String> CONDITION_MAP = Map.of(
            "normal",    "2",
            "warn-low",  "0",
            "warn-high", "3",
            "crit-low",  "1",
            "crit-high", "4"
    );

    @Override public String name() { return "NetAppVoltageSensors"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "environment-sensors-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "environment-sensors-info")) {
                try {
                    // Only voltage-type sensors are reported here.
                    if (!"voltage".equals(ZapiXmlHelper.getChildText(info, "sensor-type"))) continue;

                    String sensorName = ZapiXmlHelper.getChildText(info, "sensor-name");
                    String nodeName   = ZapiXmlHelper.getChildText(info, "node-name");
                    // Because of the filter above, this is always "voltage".
                    String sensorType = ZapiXmlHelper.getChildText(info, "sensor-type");
                    // Wildvalue is "node||sensor", with whitespace in the sensor name
                    // replaced by underscores.
                    String wildvalue = nodeName
                            + "||"
                            + (sensorName != null ? sensorName.replaceAll("\\s+", "_") : "");

                    String state = ZapiXmlHelper.getChildText(info, "threshold-sensor-state");
                    String rawVal = ZapiXmlHelper.getChildText(info, "threshold-sensor-value");

                    // A missing value is reported as "0" rather than left empty.
                    CollectorLineParser.put(outJson, wildvalue, "sensor_reading", rawVal != null ? rawVal : "0");
                    // Any state other than "normal" counts as an error; for example "warn-high"
                    // gives sensor_error "1" and sensor_condition "3".
                    CollectorLineParser.put(outJson, wildvalue, "sensor_error",
                            "normal".equals(state) ? "0" : "1");
                    CollectorLineParser.put(outJson, wildvalue, "sensor_condition",
                            CONDITION_MAP.getOrDefault(state, ""));

                    // Inventory.
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.name",  n(sensorName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.node",  n(nodeName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.type",  n(sensorType));
                    String sensorShelf = ZapiXmlHelper.getChildText(info, "sensor-shelf");
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.shelf", n(sensorShelf));
                } catch (Exception e) {
                    // Values already written for this sensor stay in outJson; only the rest of
                    // this entry is skipped.
                    LOG.warning("Voltage sensor entry: " + e.getMessage());
                }
            }
        });
    }
}
