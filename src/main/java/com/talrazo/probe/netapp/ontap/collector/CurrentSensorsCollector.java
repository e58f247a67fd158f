/*
 * Collects readings and threshold states of current sensors from the paged environment-sensors
 * query through iteratePages. Each record whose sensor type is exactly "current" becomes an entity
 * keyed by node and sensor name. The entity holds the reading, an error flag and a condition code,
 * plus the sensor name, node, type and shelf as inventory. A failure on one record is logged and
 * the remaining records are still processed.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class CurrentSensorsCollector extends AbstractPaginatingCollector {

    /**
     * A state outside these five keys gives an empty code, which put drops, so sensor_condition is
     * then absent for that sensor.
     */
    private static final Map<String, String> CONDITION_MAP = Map.of(
        "normal", "2", "warn-low", "0", "warn-high", "3",
        "crit-low", "1", "crit-high", "4");

    @Override public String name() { return "NetAppCurrentSensors"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "environment-sensors-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "environment-sensors-info")) {
                try {
                    String sensorType = ZapiXmlHelper.getChildText(info, "sensor-type");
                    if (!"current".equals(sensorType)) continue;

                    String sensorName = ZapiXmlHelper.getChildText(info, "sensor-name");
                    String nodeName = ZapiXmlHelper.getChildText(info, "node-name");
                    String sensorTypeText = ZapiXmlHelper.getChildText(info, "sensor-type");

                    // Runs of whitespace in the sensor name become single underscores, so node
                    // "n1" with sensor "PSU1 Current" gives the entity "n1||PSU1_Current".
                    String wildvalue = nodeName + "||" + (sensorName != null ? sensorName.replaceAll("\\s+", "_") : "");

                    String state = ZapiXmlHelper.getChildText(info, "threshold-sensor-state");
                    String rawVal = ZapiXmlHelper.getChildText(info, "threshold-sensor-value");

                    CollectorLineParser.put(outJson, wildvalue, "sensor_reading", rawVal != null ? rawVal : "0");
                    // The error flag is "0" only when the state is exactly "normal"; any other
                    // state, including a missing one, gives "1".
                    CollectorLineParser.put(outJson, wildvalue, "sensor_error",
                            "normal".equals(state) ? "0" : "1");
                    CollectorLineParser.put(outJson, wildvalue, "sensor_condition",
                            CONDITION_MAP.getOrDefault(state, ""));

                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.name", n(sensorName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.node", n(nodeName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.type", n(sensorTypeText));
                    String sensorShelf = ZapiXmlHelper.getChildText(info, "sensor-shelf");
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.shelf", n(sensorShelf));
                } catch (Exception e) { LOG.warning("Current sensor entry: " + e.getMessage()); }
            }
        });
    }
}
