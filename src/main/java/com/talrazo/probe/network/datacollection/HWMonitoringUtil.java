/*
 * Keeps hardware sensor data in step between incoming reports, the OPM database and the stored
 * device config, where each sensor is keyed as type-instance, e.g. 2-1. deleteHardwareSensors
 * removes one sensor's database rows and then, through removeSensorsFromConfig, its config key.
 * eliminateOutdatedSensors deduplicates a report in place, and findDeletedSensors lists stored
 * keys a report no longer contains. These three catch any exception and log it through error
 * instead of throwing.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HWMonitoringUtil {

    /**
     * The second sensor name is the name followed by a dot and the instance.
     */
    private static final String HARDWARE_SENSORS_DELETE_QUERY =
            "DELETE FROM hardwaresensor " +
            "WHERE componentid = %s " +
            "AND categoryid = %s " +
            "AND (sensorname = '%s' OR sensorname = '%s')";

    private static final String HARDWARE_COMPONENT_ID_QUERY = "" +
            "SELECT hc.componentid FROM hardwarecomponent hc " +
            "JOIN managedobject mo ON hc.moid = mo.moid " +
            "where name = '%s';";

    /**
     * Expects a JSON array string under sensors, of which only the first element is used, and the
     * device name under name. For sensor CPU, instance 1, type 1 it deletes rows named CPU or
     * CPU.1 in category 4, then removes key 1-1 from the config. Any exception is logged.
     */
    public static void deleteHardwareSensors(Map<String, String> config) {
        try {
            JSONObject sensorToDelete = new JSONArray(config.get("sensors")).getJSONObject(0);
            String instance = sensorToDelete.optString("instance");
            String type = sensorToDelete.optString("type");

            String response = new RestAPIClient().submitQuery(String.format(HARDWARE_COMPONENT_ID_QUERY, escapeSqlLiteral(config.get("name"))));
            String componentId = RestAPIClient.parseQueryResult(response).getJSONObject(0).optString("componentid");
            Object sensorName = sensorToDelete.get("name");
            String categoryId = HWMonitoringConstants.OPM_SENSOR_CATEGORY_ID.get(Integer.parseInt(type));

            NetUtils.executeQueryInOpmDB(String.format(HARDWARE_SENSORS_DELETE_QUERY, componentId, categoryId, escapeSqlLiteral(sensorName), escapeSqlLiteral(sensorName + "." + instance)));
            removeSensorsFromConfig(config.get("name"), List.of(type + "-" + instance));
        } catch (Exception e) {
            error("Exception in deleteHardwareSensors: " + config, e);
        }
    }

    // doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Removes each key from the JSON returned for the device, ignoring absent keys, then writes
     * the static config to the backup file; with no try block, failures reach the caller.
     */
    public static void removeSensorsFromConfig(String deviceName, List<String> sensors) {
        JSONObject hardwareSensors = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName).getHardwareSensorsJson();
        sensors.forEach(hardwareSensors::remove);

        NetworkAsmModuleConfig.writeStaticConfigJsonToBackupFile();
    }

    /**
     * Works in place: the first pass keeps, per type-instance key, the index of the best entry and
     * marks losers, the earlier entry winning ties. The second pass walks backwards so removals
     * don't shift entries still to visit, and strips lastupdatedtime from all entries, so it must
     * follow the comparisons. E.g. two 1-1 entries timed 5 and 9 leave only the second.
     */
    public static void eliminateOutdatedSensors (JSONArray sensors) {
        try {
            HashMap<String, Integer> latestEntry = new HashMap<>();
            boolean[] outdatedSensors = new boolean[sensors.length()];

            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                String key = sensor.get("type") + "-" + sensor.get("instance");

                Integer existingIndex = latestEntry.putIfAbsent(key, i);
                if (existingIndex != null) {
                    JSONObject existingSensor = sensors.getJSONObject(existingIndex);
                    if (isNewerThan(sensor, existingSensor)) {
                        outdatedSensors[existingIndex] = true;
                        latestEntry.put(key, i);
                    } else {
                        outdatedSensors[i] = true;
                    }
                }
            }

            for (int i = outdatedSensors.length - 1; i >= 0; i--) {
                sensors.getJSONObject(i).remove("lastupdatedtime");
                if (outdatedSensors[i]) {
                    sensors.remove(i);
                }
            }
        } catch (Exception e) {
            error("Exception in eliminateOutdatedSensor: " + sensors, e);
        }
    }

    /*
    This method compares two sensors using the presence of the value key and lastupdatedtime.
    If only one of the sensors has a value, that one is prioritized over lastupdatedtime
     */
    private static boolean isNewerThan(JSONObject sensor1, JSONObject sensor2) {
        if (sensor1.has("value") ^ sensor2.has("value")) {
            return sensor1.has("value");
        }
        // optLong gives 0 for a missing time, so two entries without value or time compare as not
        // newer.
        return sensor1.optLong("lastupdatedtime") > sensor2.optLong("lastupdatedtime");
    }

    /**
     * Returns stored keys absent from the report; report instances lose one leading dot, so stored
     * 1-1 and 2-3 against a report of type 1, instance .1 give [2-3]. A missing device config or
     * sensor JSON gives an empty list.
     */
    public static List<String> findDeletedSensors(String deviceName, JSONArray sensors) {
        try {
            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);

            if (deviceConfig == null || deviceConfig.getHardwareSensorsJson() == null) {
                return Collections.emptyList();
            }

            JSONObject oldHardwareSensors = deviceConfig.getHardwareSensorsJson();
            HashSet<String> sensorSet = new HashSet<>();
            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                String instance = sensor.optString("instance");
                if (instance.startsWith(".")) { //strip the leading dot from the instance
                    instance = instance.substring(1);
                }
                String key = sensor.optString("type") + "-" + instance;
                sensorSet.add(key);
            }

            return oldHardwareSensors.keySet().stream().filter(key -> !sensorSet.contains(key)).collect(Collectors.toList());

        } catch (Exception e) {
            error("Exception in findDeletedSensors: " + sensors, e);
        }
        return Collections.emptyList();
    }

    public static Optional<String[]> getXmlHardwareMonitoring() {
        return Optional.of(new String[] {"STOP_XML_HARDWARE_MONITORING", "true"});
    }

    /**
     * Matching is case-sensitive; any other name returns 0, which has no entry in
     * OPM_SENSOR_CATEGORY_ID.
     */
    public static int getSensorType(String sensorType) {
        switch (sensorType) {
            case "temperature":
                return HWMonitoringConstants.HW_SENSOR_TEMPERATURE;
            case "fan":
                return HWMonitoringConstants.HW_SENSOR_FAN;
            case "power":
                return HWMonitoringConstants.HW_SENSOR_POWER;
            case "voltage":
                return HWMonitoringConstants.HW_SENSOR_VOLTAGE;
            default:
                return 0;
        }
    }

    private static void error(String info, Exception e) {
        EUMLog.log("NETWORK", "[HardwareMonitoringUtil]: " + info);
        e.printStackTrace();
    }
}
