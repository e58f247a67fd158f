/*
 * Pages through environment-sensors-get-iter and writes one row per thermal sensor, keyed
 * "node||sensor name". Each row gets an error flag, the current reading, high thresholds and
 * auto.sensor.* properties. Sensors of any other type are skipped, and a failing entry is logged
 * without stopping the page.
 */
package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;
import com.talrazo.probe.netapp.ontap.client.ZapiXmlHelper;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class TemperatureSensorsCollector extends AbstractPaginatingCollector {
    @Override public String name() { return "NetAppTemperatureSensors"; }

    @Override
    protected void runCollection(ZapiClient client, JSONObject outJson) throws Exception {
        iteratePages(client, "environment-sensors-get-iter", attrsList -> {
            List<Element> sensors = ZapiXmlHelper.getChildren(attrsList, "environment-sensors-info");
            for (Element info : sensors) {
                try {
                    String sensorType = ZapiXmlHelper.getChildText(info, "sensor-type");
                    // The type match is exact and case-sensitive, so only "thermal" passes.
                    if (!"thermal".equals(sensorType)) continue;

                    String sensorName = ZapiXmlHelper.getChildText(info, "sensor-name");
                    String nodeName = ZapiXmlHelper.getChildText(info, "node-name");

                    // Runs of whitespace in the sensor name become one underscore, so "CPU0 Temp
                    // 1" becomes "CPU0_Temp_1"; the auto.sensor.name property is given the name
                    // before this replacement.
                    String wildvalue = nodeName + "||" + (sensorName != null ? sensorName.replaceAll("\\s+", "_") : "");

                    String state = ZapiXmlHelper.getChildText(info, "threshold-sensor-state");
                    // Any state other than exactly "normal", including an absent one, is reported
                    // as "1".
                    CollectorLineParser.put(outJson, wildvalue, "sensor_error", "normal".equals(state) ? "0" : "1");

                    String tempVal = ZapiXmlHelper.getChildText(info, "threshold-sensor-value");
                    CollectorLineParser.put(outJson, wildvalue, "current_temp", tempVal != null ? tempVal : "");

                    String hiWarn = ZapiXmlHelper.getChildText(info, "warning-high-threshold");
                    CollectorLineParser.put(outJson, wildvalue, "high_warning", hiWarn != null ? hiWarn : "");

                    String hiCrit = ZapiXmlHelper.getChildText(info, "critical-high-threshold");
                    CollectorLineParser.put(outJson, wildvalue, "high_critical", hiCrit != null ? hiCrit : "");

                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.name", n(sensorName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.node", n(nodeName));
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.type", n(sensorType));

                    String sensorShelf = ZapiXmlHelper.getChildText(info, "sensor-shelf");
                    CollectorLineParser.put(outJson, wildvalue, "auto.sensor.shelf", n(sensorShelf));
                } catch (Exception e) {
                    LOG.warning("Temperature sensor entry: " + e.getMessage());
                }
            }
        });
    }
}
