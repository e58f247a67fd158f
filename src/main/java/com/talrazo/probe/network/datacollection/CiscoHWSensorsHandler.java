/*
 * Finds the Cisco environmental sensor policies (temperature, fan and supply status) among a
 * device's custom performance monitors and asks the REST client to add them to the device.
 * addHWSensorMonitors drives the flow: it fetches the monitor list through getPerformanceMonitors,
 * keeps the GRAPHID of each entry whose name is in the fixed policy set, and posts the joined IDs
 * through addPerformanceMonitors. The three constructor values identify the device for the lookup,
 * but only deviceName is sent when adding. Each step logs and swallows its own exceptions, so no
 * failure reaches callers. The static check lets callers test whether a set of monitor names
 * already holds every sensor policy.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiscoHWSensorsHandler {

    private static final String LOG_STRING = NetworkConstants.getLogString(25);

    /**
     * Seven exact policy names, matched by equality, so an entry whose name differs in case or
     * prefix is left out.
     */
    private static final Set<String> SENSOR_POLICY_NAMES = Set.of(
        "S247CiscoStack-ciscoEnvMonTemperatureStatusDescr",
        "S247CiscoStack-ciscoEnvMonTemperatureStatusValue",
        "S247CiscoStack-ciscoEnvMonTemperatureState",
        "S247CiscoStack-ciscoEnvMonFanStatusDescr",
        "S247CiscoStack-ciscoEnvMonFanState",
        "S247CiscoStack-ciscoEnvMonSupplyStatusDescr",
        "S247CiscoStack-ciscoEnvMonSupplyState");

    private final RestAPIClient client = new RestAPIClient(25);

    private final String deviceName;
    private final String category;
    private final String type;

    public CiscoHWSensorsHandler(String deviceName, String category, String type) {
        this.deviceName = deviceName;
        this.category = category;
        this.type = type;
    }

    public void addHWSensorMonitors() {
        try {
            JSONObject map = getPerformanceMonitors();
            // If the fetch failed, map is empty, so optJSONArray returns null and the length call
            // below throws, landing in the catch with nothing added.
            final JSONArray customMonitors = map.optJSONArray("Custom Monitor");

            List<String> graphIds = new ArrayList<>();
            for (int i = 0; i < customMonitors.length(); i++) {
                final String name = customMonitors.getJSONObject(i).optString("name");
                // An entry with no name gets "" and never matches; a matching entry without
                // GRAPHID adds "" to the list.
                if (SENSOR_POLICY_NAMES.contains(name)) {
                    final String graphId = customMonitors.getJSONObject(i).optString("GRAPHID");
                    graphIds.add(graphId);
                }
            }

            // This runs even when no entry matched, and then sends an empty selectedMonitors
            // value.
            addPerformanceMonitors(graphIds);
        } catch (Exception e) {
            EUMLog.log("NETWORK", String.format("[%s]: Exception in `addSensorMonitors` for device: {deviceName: %s, category: %s, type: %s}", LOG_STRING, deviceName, category, type));
            EUMLog.printStackTrace("NETWORK", e);
        }
    }

    public JSONObject getPerformanceMonitors() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("deviceName", deviceName);
            params.put("category", category);
            params.put("type", type);

            // The response body must be JSON object text; anything else makes the constructor
            // throw, and this method then returns an empty object.
            String response = client.getPerformanceMonitors(params);
            return new JSONObject(response);
        } catch (Exception e) {
            EUMLog.log("NETWORK", String.format("[%s]: Exception in `getPerformanceMonitors` for device: {deviceName: %s, category: %s, type: %s}", LOG_STRING, deviceName, category, type));
            EUMLog.printStackTrace("NETWORK", e);
            return new JSONObject();
        }
    }

    private void addPerformanceMonitors(List<String> graphIds) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("name", deviceName);
            // The IDs go as one comma-separated string, so ["12","15"] becomes "12,15".
            params.put("selectedMonitors", String.join(",", graphIds));

            String result = client.addPerformanceMonitors(params);
            EUMLog.log("NETWORK", String.format("[%s]: Added performance monitors(%s) for device(%s)", LOG_STRING, params.get("selectedMonitors"), deviceName));
            EUMLog.log("NETWORK", String.format("[%s]: Result = \"%s\"", LOG_STRING, result));
        } catch (Exception e) {
            EUMLog.log("NETWORK", String.format("[%s]: Exception in `addPerformanceMonitors` for device: {deviceName: %s, category: %s, type: %s}", LOG_STRING, deviceName, category, type));
            EUMLog.printStackTrace("NETWORK", e);
        }
    }

    public static boolean hasAllHWSensorMonitors(Set<String> performanceMonitors) {
        // A null set gives false; a set that holds all seven names plus others gives true.
        return performanceMonitors != null && performanceMonitors.containsAll(SENSOR_POLICY_NAMES);
    }
}
