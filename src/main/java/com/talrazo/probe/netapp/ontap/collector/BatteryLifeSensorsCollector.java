/*
 * Writes battery-life environment sensor readings to outJson, one set of entries per node and
 * sensor. runCollection pages through environment-sensors-get-iter via iteratePages and skips
 * every sensor whose type is not battery_life. For each remaining sensor, it records the threshold
 * state as a numeric code from STATE_MAP and the sensor value as battery_time_remaining.
 */
package com.talrazo.probe.netapp.ontap.collector;

import static com.talrazo.probe.netapp.ontap.collector.CollectorLineParser.put;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class BatteryLifeSensorsCollector extends AbstractPaginatingCollector {

    /**
     * Threshold state text to numeric code string; states not listed are written as "".
     */
    private static final Map<String, String> STATE_MAP = Map.ofEntries(
            Map.entry("normal", "0"),
            Map.entry("warn-low", "1"),
            Map.entry("warn-high", "2"),
            Map.entry("crit-low", "3"),
            Map.entry("crit-high", "4"),
            Map.entry("disabled", "5"),
            Map.entry("uninitialized", "6"),
            Map.entry("init-failed", "7"),
            Map.entry("not-available", "8"),
            Map.entry("invalid", "9"),
            Map.entry("retry", "10"),
            Map.entry("bad", "11"),
            Map.entry("not-present", "12"),
            Map.entry("failed", "13"),
            Map.entry("ignored", "14"),
            Map.entry("unknown", "15"));

    @Override
    public String name() {
        return "NetAppBatteryLifeSensors";
    }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "environment-sensors-get-iter", attrsList -> {
            for (Element info : ZapiXmlHelper.getChildren(attrsList, "environment-sensors-info")) {
                try {
                    String sensorType = ZapiXmlHelper.getChildText(info, "sensor-type");
                    // Exact, case-sensitive match; other sensor types, and a missing type, are
                    // skipped.
                    if (!"battery_life".equals(sensorType)) {
                        continue;
                    }

                    String sensorName = ZapiXmlHelper.getChildText(info, "sensor-name");
                    String nodeName = ZapiXmlHelper.getChildText(info, "node-name");
                    // The key joins node and sensor name with "||" and turns each whitespace run
                    // in the sensor name into one underscore, e.g. node "n1" and sensor "Batt
                    // Life" give "n1||Batt_Life"; a null node name appears as the text "null".
                    String wildvalue = nodeName + "||" + (sensorName != null ? sensorName.replaceAll("\\s+", "_") : "");

                    put(outJson, wildvalue, "threshold_sensor_state", STATE_MAP.getOrDefault(
                            ZapiXmlHelper.getChildText(info, "threshold-sensor-state"), ""));
                    put(outJson, wildvalue, "battery_time_remaining",
                            ZapiXmlHelper.getChildText(info, "threshold-sensor-value"));

                    put(outJson, wildvalue, "auto.sensor.name", n(sensorName));
                    put(outJson, wildvalue, "auto.sensor.node", n(nodeName));
                    // sensor-type is read again here; after the filter above it can only be
                    // battery_life.
                    put(outJson, wildvalue, "auto.sensor.type", n(ZapiXmlHelper.getChildText(info, "sensor-type")));

                } catch (Exception e) {
                    LOG.warning("Battery sensor entry: " + e.getMessage());
                }
            }
        });
    }
}
