/*
 * Gathers one round of storage monitoring data for a given list of monitored devices, all within
 * the constructor. It first builds a name-to-moid map and a metrics holder per device. Protocol,
 * availability and stats queries then fill those holders. Finally the configured STORAGE queries
 * return rows, which are enriched from the holders and grouped in collectedRawData by device name
 * and data type. All queries share one RestAPIClient. The protocol, availability and stats steps,
 * and each configured query, catch and log their own exceptions, so one failure does not stop the
 * others.
 */
package com.talrazo.probe.storage.datacollection;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.storage.util.StorageConstants;
import com.talrazo.probe.storage.util.StorageDCUtil;
import com.talrazo.probe.storage.util.StorageLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StorageMonitoringDCData {
    private Long collectionTime;
    private JSONArray monitorsList;

    /**
     * The forward direction is name to moid; query rows carry moids, so lookups go through
     * inverse(). Guava's put throws IllegalArgumentException when a moid is already bound to a
     * different name.
     */
    private BiMap<String,String> deviceNameToMoidMap;
    /**
     * Keyed by device name and holds only devices taken from monitorsList; the protocol,
     * availability and stats steps write into these holders.
     */
    private ConcurrentHashMap<String,StorageDeviceMetrics> devicesMetricsMap = new ConcurrentHashMap<>();

    /**
     * Shape is {deviceName: {dataType: [rows]}}; it is the only output of a round besides
     * collectionTime.
     */
    private JSONObject collectedRawData = new JSONObject();
    RestAPIClient client;

    public JSONObject getCollectedRawData() {
        return collectedRawData;
    }

    public StorageMonitoringDCData(JSONArray monitorsList) {
        this.monitorsList = monitorsList;
        client = new RestAPIClient(35);
        // Order matters: the holders must exist before the protocol, availability and stats steps
        // write into them. Those steps must finish before collectAllData copies their values into
        // query rows.
        populateExistingMonitorsData();
        populateDeviceProtocolMap();
        populateAvailabilityMetrics();
        collectStatsData();
        collectAllData();
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    /*
    * Run the configured storage queries and add the results to collectedRawData
    * */
    private void collectAllData() {
        // Stamped once per round from the server-offset time, before any configured query runs.
        collectionTime = NetworkObjectHolder.getServerOffsetCTime();

        JSONArray dcQueryJsonArray = StorageDCUtil.getConfigJson().optJSONArray("STORAGE");

        for(int i=0; i<dcQueryJsonArray.length(); i++) {
            try{
                JSONObject dcQueryJson = dcQueryJsonArray.getJSONObject(i);
                // Entries whose dc_method is not QUERY, including a missing one, which optString
                // reads as empty, are skipped without logging.
                boolean isQueryMethod = "QUERY".equals(dcQueryJson.optString("dc_method"));

                if(isQueryMethod) {
                    String dataType = dcQueryJson.optString("data_type");
                    String query = dcQueryJson.optString("select_query");
                    String deviceIdColumn = dcQueryJson.optString("device_id_column");

                    if(!StorageConstants.SUPPORTED_CHILD_TYPES.contains(dataType)){
                        StorageLogger.dcLog("Skipping query for unsupported data type: " + dataType);
                        continue;
                    }

                    JSONArray resultJsonArray = RestAPIClient.parseQueryResult(client.submitQuery(query));
                    putDataToCollectedRawData(resultJsonArray, dataType, deviceIdColumn);
                }

            } catch (Exception ex) {
                // Logs the whole config array rather than the failing entry and moves on, so a bad
                // entry or query loses only its own rows.
                StorageLogger.dcLog("DC JSON Format Exception : " + dcQueryJsonArray);
            }
        }
    }

    /*
    * Populate existing monitors data from monitorsList
    * */
    private void populateExistingMonitorsData() {
        this.deviceNameToMoidMap = HashBiMap.create();

        for(int itr=0;itr<monitorsList.length();itr++) {
            JSONObject monitorObj = monitorsList.optJSONObject(itr);

            if(monitorObj != null) {
                String moId = monitorObj.optString("moid");
                String deviceName = monitorObj.optString("name");
                String type = monitorObj.optString("type");

                // optString yields an empty string for a missing key, so entries without moid or
                // name are left out; a later entry with the same name replaces the earlier moid
                // and metrics holder.
                if(!moId.isEmpty() && !deviceName.isEmpty()) {
                    deviceNameToMoidMap.put(deviceName,moId);

                    StorageDeviceMetrics deviceMetrics = new StorageDeviceMetrics(deviceName, moId);
                    deviceMetrics.setDeviceType(type);
                    devicesMetricsMap.put(deviceName, deviceMetrics);
                }
            }
        }
    }

    /*
     * Put query result rows into collectedRawData, grouped by device name and data type
     * */
    private void putDataToCollectedRawData(JSONArray dataArray, String dataType, String deviceIdColumnName) {

        // A row is kept only when its device-id column holds a moid known from monitorsList; other
        // rows are dropped without logging. Kept rows are changed in place and gain a deviceName
        // field.
        for(int itr=0;itr<dataArray.length();itr++) {
            JSONObject childDataJson = dataArray.optJSONObject(itr);
            if(childDataJson != null) {
                String deviceMoid = childDataJson.optString(deviceIdColumnName);
                if(!deviceMoid.isEmpty()) {
                    String deviceName = deviceNameToMoidMap.inverse().get(deviceMoid);

                    if(deviceName != null) {
                        childDataJson.put("deviceName", deviceName);
                        StorageDeviceMetrics deviceMetrics = devicesMetricsMap.get(deviceName);

                        // Populate Util Data along with some basic device info
                        if(dataType.equals("monitor_metrics")) {
                            calculateAndPopulateUtilisation(childDataJson);

                            if(deviceMetrics != null) {
                                StorageLogger.dcLog("Populating basic device info for device: " + deviceName + " and childDataJson: " + childDataJson);
                                childDataJson.put("type", deviceMetrics.getDeviceType());
                                // status_num and availability carry the same status. A device with
                                // no Packet_Loss row keeps the default 0, and response_time and
                                // packet_loss then read "0.0".
                                childDataJson.put("status_num", deviceMetrics.getStatus());
                                childDataJson.put("availability", deviceMetrics.getStatus());
                                childDataJson.put("protocol", deviceMetrics.getDeviceProtocol());
                                childDataJson.put("response_time", String.valueOf(deviceMetrics.getResponseTime()));
                                childDataJson.put("packet_loss", String.valueOf(deviceMetrics.getPacketLoss()));
                            }

                            calculateAverageMetricsFromChildStatsData(deviceName, childDataJson);
                        }

                        // Child types listed in CHILD_METRICNAME_MAP get their additional_data
                        // fields and per-instance stats merged in before the row is stored.
                        if(StorageConstants.CHILD_METRICNAME_MAP.containsKey(dataType)){
                            populateAdditionalDataFromJson(childDataJson);
                            populateChildMetricsFromStatsData(deviceMetrics, childDataJson, dataType);
                        }

                        // Per-device objects and per-type arrays are created on first use, and
                        // rows are appended in the order the queries return them.
                        if(collectedRawData.optJSONObject(deviceName) == null){
                            collectedRawData.put(deviceName, new JSONObject());
                        }

                        JSONObject dcJson = collectedRawData.getJSONObject(deviceName);

                        if(dcJson.optJSONArray(dataType) == null){
                            dcJson.put(dataType, new JSONArray());
                        }
                        dcJson.getJSONArray(dataType).put(childDataJson);

                    }
                }
            }
        }
    }

    /*
    * Populate each child's metrics from stats data*/
    private void populateChildMetricsFromStatsData(StorageDeviceMetrics deviceMetrics, JSONObject childDataJson, String dataType) {
        // For each metric of this child type, the child's unique-instance column picks a value
        // from that policy's stats. With stats {"vol1": "42"} for metric m and an instance column
        // holding vol1, the row gets m = "42". Rows with an empty instance, or an instance absent
        // from the stats, are left unchanged.
        List<String> metricNames = StorageConstants.CHILD_METRICNAME_MAP.get(dataType);
        metricNames.forEach(metric ->{
            if(deviceMetrics != null && deviceMetrics.getStatsDataMap().containsKey(metric)) {
                Map<String,String> statsData = deviceMetrics.getStatsDataMap().get(metric);
                statsData.forEach((instance,value) -> {
                    String childInstance = childDataJson.optString(StorageConstants.CHILD_TYPE_UNIQUE_INSTANCE_COLUMN.get(dataType));
                    if(!childInstance.isEmpty() && statsData.containsKey(childInstance)){
                        childDataJson.put(metric,statsData.get(childInstance));
                    }
                });
            }
        });
    }

    /*
     * Populate Additional Data from Json
     * */
    private void populateAdditionalDataFromJson(JSONObject childDataJson) {
        // additional_data is a JSON string, and each of its keys is copied as a string onto the
        // row, replacing any column of the same name; a parse failure is logged and the row is
        // kept as is.
        if(childDataJson.has("additional_data")) {
            try{
                JSONObject additionalDataJson = new JSONObject(childDataJson.optString("additional_data"));
                additionalDataJson.keys().forEachRemaining(key -> {
                    childDataJson.put(key, additionalDataJson.optString(key));
                });
            } catch (Exception ex) {
                StorageLogger.dcLog("Exception in parsing additional_data for childDataJson: " + childDataJson );
                ex.printStackTrace();
            }
        }
    }

    /*
    * Calculate Disk Utilisation
    * */
    private void calculateAndPopulateUtilisation(JSONObject childDataJson) {
        try{
            // getDouble throws when either capacity is missing or not numeric; the catch then
            // logs, and the row gets no util_capacity.
            double usedCapacity = childDataJson.getDouble("used_capacity");
            double totalCapacity = childDataJson.getDouble("system_capacity");

            // Example: used 45.678 of 200 gives 22.839, which is rounded to 22.84 and stored as
            // "22.84". A zero total with positive usage gives Infinity, which is capped to
            // "100.0". Zero of zero gives NaN, which Math.round turns into 0, so the result is
            // "0.0".
            double utilPercent = (usedCapacity * 100.0d) / totalCapacity;
            //capping it to 100 max and also rounding to 2 decimal places
            String value = String.valueOf(
                                Math.min(
                                    Math.round(utilPercent * 100.0d) /100.0d, 100.0d
                                )
                            );
            childDataJson.put("util_capacity", value);
        }catch (Exception ex){
            StorageLogger.dcLog("Unable to calculate disk utilisation: " + childDataJson);
            ex.printStackTrace();
        }
    }

    /*
    * Populate device protocols from the device protocol query result
    * */
    private void populateDeviceProtocolMap() {
        try{
            JSONArray deviceProtocolDevicesList = RestAPIClient.parseQueryResult(client.submitQuery(DCUtil.getDeviceProtocolQuery()));

            for(int i=0; i<deviceProtocolDevicesList.length(); i++) {
                JSONObject deviceProtocolJson = deviceProtocolDevicesList.optJSONObject(i);
                String deviceMoid = deviceProtocolJson.optString("moid");
                String protocol = deviceProtocolJson.optString("device_protocol");

                // Rows with an empty moid or protocol, or with a moid not among the monitored
                // devices, are ignored.
                if(!deviceMoid.isEmpty() && !protocol.isEmpty()
                        && deviceNameToMoidMap.inverse().containsKey(deviceMoid)) {
                    String deviceName = deviceNameToMoidMap.inverse().get(deviceMoid);

                    if(deviceName != null) {
                        // falls back to a new, unstored instance if the device has no metrics entry
                        StorageDeviceMetrics deviceMetrics = devicesMetricsMap.getOrDefault(
                                                                            deviceName,
                                                                            new StorageDeviceMetrics(deviceName,deviceMoid)
                                                                        );
                        deviceMetrics.setDeviceProtocol(protocol);
                    }
                }
            }
        }catch (Exception ex){
            StorageLogger.dcLog("Exception in populateDeviceProtocolMap. Check console logs for stacktrace.");
            ex.printStackTrace();
        }
    }

    /*
    * Populate Availability Metrics from the DB based on given query
    * */
    private void populateAvailabilityMetrics() {
        try{
            JSONArray availabilityData = RestAPIClient.parseQueryResult(client.submitQuery(StorageDCUtil.getAvailabilityQuery()));

            StorageLogger.dcLog("populateAvailabilityMetrics result: "+availabilityData);

            for(int i=0; i<availabilityData.length(); i++) {
                JSONObject availabilityJson = availabilityData.optJSONObject(i);
                // Availability rows are matched by the device name in the agent column, not by
                // moid, and rows for unknown names are ignored.
                String deviceName = availabilityJson.optString("agent");

                String value = availabilityJson.optString("val");
                String dataType = availabilityJson.optString("instance");

                StorageDeviceMetrics deviceMetrics = devicesMetricsMap.get(deviceName);

                if(deviceMetrics != null){
                    // A Packet_Loss row sets the status. A non-numeric value parses to -1 and sets
                    // status -1. Otherwise 37.5 gives status 1, and 100 or more gives 0, with the
                    // loss stored. When several rows arrive for one device, the last one wins.
                    if(dataType.equals("Packet_Loss")) {
                        double packetLoss = NumberUtils.toDouble(value,-1);
                        if(packetLoss >= 0) {
                            deviceMetrics.setPacketLoss(packetLoss);
                            deviceMetrics.setStatus(packetLoss >= 100.0d ? 0 : 1);
                        }else{
                            deviceMetrics.setStatus(-1);
                        }

                    }else if(dataType.equals("Device")) {
                        // Device rows carry the response time; a non-numeric value is ignored,
                        // leaving the earlier value or 0.0.
                        double responseTime = NumberUtils.toDouble(value,-1);
                        if(responseTime >= 0) {
                            deviceMetrics.setResponseTime(responseTime);
                        }
                    }
                }
            }
        }catch (Exception ex){
            StorageLogger.dcLog("Exception in populateAvailabilityMetrics. Check console logs for stacktrace.");
            ex.printStackTrace();
        }
    }

    /*
     * Collect Stats Data from the DB based on given query
     * */
    private void collectStatsData() {
        try{
            JSONArray statsData = RestAPIClient.parseQueryResult(client.submitQuery(StorageDCUtil.getStatsDataQuery()));

            for(int itr=0;itr<statsData.length();itr++) {
                JSONObject statsJson = statsData.optJSONObject(itr);
                String deviceName = statsJson.optString("devicename");
                String policyName = statsJson.optString("policyname");
                String instance = statsJson.optString("instance");
                String value = statsJson.optString("val");

                StorageDeviceMetrics deviceMetrics = devicesMetricsMap.get(deviceName);

                if(deviceMetrics != null) {
                    // The first row for a policy creates its instance map. A repeated policy and
                    // instance pair keeps the last value. Rows for devices outside monitorsList
                    // are dropped.
                    Map<String,String> dataMap = deviceMetrics.getStatsDataMap().getOrDefault(policyName,new HashMap<>());
                    dataMap.put(instance, value);
                    deviceMetrics.getStatsDataMap().put(policyName, dataMap);
                }
            }
            StorageLogger.dcLog("Collected stats data for devices: " + statsData);

        }catch (Exception ex){
            StorageLogger.dcLog("Exception in collectStatsData. Check console logs for stacktrace.");
            ex.printStackTrace();
        }
    }

    /*
    * Calculate Average Metrics from Stats Data
    * */
    private void calculateAverageMetricsFromChildStatsData(String deviceName, JSONObject childDataJson) {
        StorageDeviceMetrics deviceMetrics = devicesMetricsMap.get(deviceName);

        if(deviceMetrics != null){
            Map<String, Map<String, String>> statsDataMap = deviceMetrics.getStatsDataMap();
            statsDataMap.forEach((policyName, instanceValueMap) -> {
                try{
                    // Averages every instance value of the policy and counts non-numeric values as
                    // 0, so {a: "10", b: "x", c: "20"} gives 10.00 and an empty map gives 0.00.
                    // String.format uses the default locale, so the decimal separator follows it.
                    double averageValue = instanceValueMap.values().stream().mapToDouble(val -> NumberUtils.toDouble(val,0)).average().orElse(0.0);
                    // The policy name itself becomes the row key, beside the columns returned by
                    // the query.
                    childDataJson.put(policyName, String.format("%.2f", averageValue));
                }catch (Exception ex){
                    StorageLogger.log("Exception in calculating average metrics from stats data for device: " + deviceName + " and childDataJson: " + childDataJson + ". Check console logs for stacktrace.");
                    ex.printStackTrace();
                }
            });
        }
        StorageLogger.dcLog("Calculated average metrics from stats data for device: " + deviceName + " and childDataJson: " + childDataJson);
    }
}
