/*
 * Runs one collection cycle for a wireless LAN controller. It reads polled snapshot data through
 * WLCUtil and builds one JSON document describing the controller, its access points and its SSIDs.
 * It writes that document to a file passed to the WLC file uploader, then splits the controller's
 * active APs into batches and schedules an APNetworkDataCollector for each batch. Order matters
 * within run: the client maps are built first, collectAPData caches AP config before
 * collectSSIDData resolves AP names from that cache, and the client total gathered while building
 * SSID data feeds the config and metrics sections that follow. A static set keyed by device name
 * keeps two runs for the same controller from overlapping, and the WLCDataCache looked up by IP
 * address is shared with the scheduled AP collectors.
 */
package com.talrazo.probe.wlc.dc;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.ap.dc.APNetworkDataCollector;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.AccessPointConfigData;
import com.talrazo.probe.wlc.config.AccessPointStats;
import com.talrazo.probe.wlc.config.WLCDataCache;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLanConfigData;
import com.talrazo.probe.wlc.startup.WLCController;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLCUtil;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds the state of one run: collectionTime, finalDcData and totalClientCount are
 * never reset, so a second run on the same instance would add to the previous client total.
 */
public class WLCNetworkDataCollector implements Runnable {

    private static final String LOG_TAG = "[WLCNetworkDataCollector] : ";
    /**
     * Shared by all instances and threads. add returns false when the device name is already
     * present, which is how run detects a collection still in progress for the same controller,
     * and ConcurrentHashMap's key set makes that check-and-add atomic.
     */
    private static final Set<String> DC_IN_PROGRESS_DEVICES = ConcurrentHashMap.newKeySet();

    private final WLCDeviceConfig deviceConfig;
    /**
     * Assembled across run and the collect methods, then serialized once in writeToFile; keys put
     * before a failure are still written.
     */
    private final JSONObject finalDcData = new JSONObject();
    /**
     * Fixed when the collector is created, not when run starts, and used both as the
     * collectionTime field of the output and in the file and zip names.
     */
    private final long collectionTime;
    private final JSONObject opmDetails;
    /**
     * Device names reported down; may be null, which every reader here treats as nothing down.
     */
    private final Set<String> downDevices;
    /**
     * Assigned in run from the opm IP address before any collect method is called; the collect
     * methods and the AP collectors all read and write this one cache.
     */
    private WLCDataCache deviceCache;
    /**
     * Keyed by client MAC in decimal form, with each value mapping CISCO_WLC_OIDS constant names
     * such as CLIENT_SSID or CLIENT_RX_BYTES to polled values. Starts empty, so a failed
     * buildClientMaps makes lookups return null instead of throwing.
     */
    private Map<String, Map<String, Object>> clientDetailMap = Collections.emptyMap();
    /**
     * Maps an AP key, which collectClientStats converts with getMacInDecimal, to the decimal MACs
     * of its clients; empty by default, so the client walk simply does nothing.
     */
    private Map<String, List<String>> apClientListMap = Collections.emptyMap();
    /**
     * Incremented once per client found in clientDetailMap during collectSSIDData, and read
     * afterwards for max_client and client_count.
     */
    private int totalClientCount = 0;

    public WLCNetworkDataCollector(WLCDeviceConfig deviceConfig, JSONObject opmDetails, Set<String> downDevices) {
        this.deviceConfig = deviceConfig;
        this.collectionTime = System.currentTimeMillis();
        this.opmDetails = opmDetails;
        this.downDevices = downDevices;
        // Creates only the parent directories of WLC_DC_FILE_FOLDER, not the folder itself; mkdirs
        // returns false rather than throwing when they already exist, and its result is ignored.
        new File(WLanControllerConstants.WLC_DC_FILE_FOLDER).getParentFile().mkdirs();
    }

    @Override
    public void run() {
        String deviceName = deviceConfig.getDeviceName();
        // A second run for the same device name returns here, before the try, so its finally never
        // removes the first run's entry.
        if (!DC_IN_PROGRESS_DEVICES.add(deviceName)) {
            WLCLogger.wlcDcLog(LOG_TAG + "Data collection is already in progress for device : " + deviceName + ", skipping this data collection request.");
            return;
        }
        try {
            // This return is inside the try, so the finally still frees the device name for the
            // next request.
            if (opmDetails == null) {
                WLCLogger.wlcDcLog(LOG_TAG + "Opm details not found for device : " + deviceName + ", skipping data collection.");
                return;
            }
            WLCLogger.wlcDcLog(LOG_TAG + "Data Collection started for device : " + deviceName);
            long dcStartTime = System.currentTimeMillis();
            // getting device cache
            deviceCache = WLCDataCache.getInstance(opmDetails.getString("ipaddress"));
            // Must come before collectControllerSpecificData, because collectClientStats walks
            // these maps, and before triggerAPDataCollection, which passes them to every AP batch.
            buildClientMaps();

            //forming the basic details
            finalDcData.put("s247_id", deviceConfig.getS247Id());
            // getString throws a JSONException when name is missing from opmDetails; the outer
            // catch then skips the file write and AP scheduling.
            finalDcData.put("ip_addr", opmDetails.getString("ipaddress"));
            finalDcData.put("host_name", opmDetails.getString("name"));
            // Stored as a string of epoch milliseconds taken at construction time.
            finalDcData.put("collectionTime", String.valueOf(collectionTime));

            //collecting and writing controller specific data to file
            collectControllerSpecificData();
            // writeToFile catches its own errors, so AP scheduling below goes ahead even when the
            // file could not be written.
            writeToFile();

            long dcWriteTime = System.currentTimeMillis();
            WLCLogger.wlcDcLog(LOG_TAG + "DC file written for device : " + deviceName + ". Scheduling Access Points.");
            WLCLogger.wlcDcLog(LOG_TAG + "Total time taken for completing WLC DC for device : " + deviceName + " - " + (dcWriteTime - dcStartTime) + " ms");

            // scheduling access point polling
            triggerAPDataCollection();

            // This total covers handing the AP tasks to the scheduler, not the work those tasks
            // do.
            WLCLogger.wlcDcLog(LOG_TAG + "Data Collection completed for device : " + deviceName + ". Total time taken: " + (System.currentTimeMillis() - dcStartTime) + " ms");
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in run for device : " + deviceConfig, e);
        } finally {
            // Reached whenever the name was added, including on the opm-null return and after
            // exceptions, so a failed run does not block later ones.
            DC_IN_PROGRESS_DEVICES.remove(deviceName);
        }
    }

    /**
     * Builds the WLC-wide client lookup maps (client details per MAC, and AP vs client list map) once per data collection.
     * Failure here leaves the maps empty, so client counts will be reported as 0.
     */
    private void buildClientMaps() {
        // If the first call succeeds and the second throws, clientDetailMap stays filled while
        // apClientListMap stays empty, which still yields zero counted clients because the client
        // walk starts from apClientListMap.
        try {
            clientDetailMap = WLCUtil.buildClientDetailMap(deviceConfig.getDeviceName());
            apClientListMap = WLCUtil.buildApClientListMap(deviceConfig.getDeviceName());
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in buildClientMaps for device : " + deviceConfig + ", client counts will be reported as 0.", e);
        }
    }

    /**
     * Splits the active monitored APs into batches of NetworkObjectHolder.apDCFileSize and
     * schedules one APNetworkDataCollector per batch. All batches share the down-AP set, the WLC
     * down flag, the cache, the client maps and a single uniqueDCId. For 25 APs and a batch size
     * of 10, the loop yields ranges 0_10, 10_20 and 20_25.
     */
    private void triggerAPDataCollection() {
        try {
            List<APDeviceConfig> apDeviceConfigs = deviceConfig.getActiveMonitoredAPDevConfigList();
            if(apDeviceConfigs.isEmpty()) {
                WLCLogger.wlcDcLog(LOG_TAG + "No active AP found for device : " + deviceConfig.getDeviceName() + ", skipping AP data collection.");
                return;
            }

            // Computed once from the AP data cached by collectAPData, so every batch sees the same
            // down list.
            Set<String> downAPDevices = getDownAPDevices();
            boolean isWLCDown = downDevices != null && downDevices.contains(deviceConfig.getDeviceName());
            int batchSize = NetworkObjectHolder.apDCFileSize;
            // Created once and passed to every batch of this run, tying their outputs to the same
            // identifier.
            Long uniqueDCId = System.currentTimeMillis();

            WLCLogger.wlcDcLog(LOG_TAG + "Scheduling AP data collection for " + apDeviceConfigs.size() + " AP(s) of device : " + deviceConfig.getDeviceName() + " in batches of " + batchSize);
            for (int batchStart = 0; batchStart < apDeviceConfigs.size(); batchStart += batchSize) {
                int batchEnd = Math.min(batchStart + batchSize, apDeviceConfigs.size());
                // Copied out of the subList view, so each task owns a list that later changes to
                // apDeviceConfigs cannot affect.
                List<APDeviceConfig> batch = new ArrayList<>(apDeviceConfigs.subList(batchStart, batchEnd));
                // Half-open index range of this batch, for example 20_25 for the last five of 25
                // APs.
                String batchRange = batchStart + "_" + batchEnd;
                WLCLogger.apDcLog(LOG_TAG + "Data Collection started for [" + batchStart + " - " + batchEnd + "] devices.");
                APNetworkDataCollector apNetworkDataCollector
                        = new APNetworkDataCollector(batch, deviceCache, isWLCDown, downAPDevices, batchRange, uniqueDCId, clientDetailMap, apClientListMap);
                // Each batch is handed to the shared WLC scheduler with a zero delay. An exception
                // while scheduling one batch leaves the loop through the outer catch, so later
                // batches are not scheduled.
                WLCController.getScheduler().scheduleTask(apNetworkDataCollector, 0, -1);
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in triggerAPDataCollection for device : " + deviceConfig, e);
        }
    }

    /**
     * Returns the MAC addresses of the APs of this WLC that the controller reports as admin-UP but operationally not UP.
     * APs whose admin status is not UP (admin status != 1) are excluded,
     * and APs whose operational status was never polled (operational status == -1) are also excluded.
     */
    private Set<String> getDownAPDevices() {
        Set<String> downAPDevices = new HashSet<>();
        try {
            // Reads the AP entries cached by collectAPData earlier in this run; a failure partway
            // returns the MACs gathered so far rather than an empty set.
            for (AccessPointConfigData apConfigData : deviceCache.getAllLatestAPConfigData().values()) {
                int apOperStatus = apConfigData.getApOperationalStatus();
                // Example: admin 1 with oper 2 is added; admin 1 with oper -1 is skipped as never
                // polled; admin 2 is skipped whatever the oper value.
                if (apConfigData.getApAdminStatus() == 1 && apOperStatus != -1 && apOperStatus != 1) {
                    downAPDevices.add(apConfigData.getMacAddress());
                }
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in getDownAPDevices for device : " + deviceConfig, e);
        }
        return downAPDevices;
    }

    /**
     * collectAPData must run first because it caches the AP config that collectSSIDData uses for
     * AP names and stats. collectSSIDData must come before the config and metrics sections because
     * it fills totalClientCount. Each section method catches its own errors and returns what it
     * built, so a failure in one still lets the next run.
     */
    public void collectControllerSpecificData() {
        try {
            JSONArray apList = collectAPData();
            finalDcData.put("access_points", apList);

            JSONArray ssidData = collectSSIDData();
            finalDcData.put("ssid", ssidData);

            // totalClientCount is passed as max_client, so the config section reports the clients
            // counted in this cycle.
            JSONObject wlcConfig = collectConfigData(totalClientCount);
            finalDcData.put("wlc_config", wlcConfig);

            JSONObject wlcMetrics = collectWLCMetrics(totalClientCount);
            finalDcData.put("wlc_metrics", wlcMetrics);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectControllerSpecificData for device : " + deviceConfig, e);
        }
    }

    /**
     * Collect WLC metrics
     *
     * @param clientCount total client count to show in DC file data
     * @return WLC metrics json object
     */
    public JSONObject collectWLCMetrics(int clientCount) {
        JSONObject wlcMetrics = new JSONObject();
        try {
            // process raw data map to make it ready to form json object data
            Map<String, Integer> rawDataMap = WLCUtil.getRawDataMap(deviceConfig.getDeviceName(), null, "Cisco", LOG_TAG);
            // Every raw value is stored as a string, while availability and the AP counts below
            // are stored as numbers.
            for (Map.Entry<String, Integer> entry : rawDataMap.entrySet()) {
                wlcMetrics.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            // check that device is up or down
            boolean isDeviceDown = downDevices != null && downDevices.contains(deviceConfig.getDeviceName());
            if (isDeviceDown) {
                WLCLogger.wlcDcLog(LOG_TAG + "Device is down : " + deviceConfig);
            }

            // Set to 1 unless the device name is in downDevices; a null downDevices also gives 1.
            wlcMetrics.put("availability", isDeviceDown ? 0 : 1);
            wlcMetrics.put("client_count", clientCount);

            // adding ap admin and operational status down count
            Collection<AccessPointConfigData> apConfigDataList = deviceCache.getAllLatestAPConfigData().values();
            // Both counts skip 1 and -1, where -1 is the default that collectAPData stores for an
            // AP missing from the status snapshot. For admin statuses 1, 2, -1 and 2 the count is
            // 2.
            int adminStatusDownAPCount = (int) apConfigDataList.stream().filter(apConfigData -> apConfigData.getApAdminStatus() != 1 && apConfigData.getApAdminStatus() != -1).count();
            int operStatusDownAPCount = (int) apConfigDataList.stream().filter(apConfigData -> apConfigData.getApOperationalStatus() != 1 && apConfigData.getApOperationalStatus() != -1).count();
            wlcMetrics.put("ap_admin_status_down_count", adminStatusDownAPCount);
            wlcMetrics.put("ap_oper_status_down_count", operStatusDownAPCount);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectWLCMetrics for device : " + deviceConfig, e);
        }
        return wlcMetrics;
    }

    /**
     * Collect WLC configuration details
     *
     * @param clientCount total client count to show in DC file data
     * @return WLC config details json object
     */
    public JSONObject collectConfigData(int clientCount) {
        JSONObject wlcConfig = new JSONObject();
        try {
            // Each get may return null when the scalar is absent; org.json's put with a null value
            // removes the key, so the missing field is left out.
            Map<String, String> controllerConfigData = WLCUtil.getWLCScalarDataMap(deviceConfig.getDeviceName());
            wlcConfig.put("wlc_name", controllerConfigData.get(WLanControllerConstants.CISCO_WLC_OIDS.WLC_NAME.getMonitorName()));
            wlcConfig.put("mac_addr", controllerConfigData.get(WLanControllerConstants.CISCO_WLC_OIDS.MAC_ADDRESS.getMonitorName()));
            wlcConfig.put("serial_no", controllerConfigData.get(WLanControllerConstants.CISCO_WLC_OIDS.SERIAL_NUMBER.getMonitorName()));
            wlcConfig.put("hw_ver", controllerConfigData.get(WLanControllerConstants.CISCO_WLC_OIDS.HW_VERSION.getMonitorName()));
            wlcConfig.put("sw_ver", controllerConfigData.get(WLanControllerConstants.CISCO_WLC_OIDS.SW_VERSION.getMonitorName()));
            // Parsed through Double so a value such as 50.0 becomes 50; an absent value falls back
            // to 0. A non-numeric value throws and leaves wlcConfig without max_ap, sys_desc and
            // max_client.
            wlcConfig.put("max_ap", Double.valueOf(controllerConfigData.getOrDefault(WLanControllerConstants.CISCO_WLC_OIDS.MAX_AP_LIMIT.getMonitorName(), "0")).intValue());

            // optString falls back to - when sysdescr is absent.
            wlcConfig.put("sys_desc", opmDetails.optString("sysdescr", "-"));
            wlcConfig.put("max_client", clientCount);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectConfigData for device : " + deviceConfig, e);
        }
        return wlcConfig;
    }

    /**
     * Returns AP Mac in decimal string format as key and "," separated channel string as value
     */
    private Map<String, String> getAPChannelMap(Map<String, Object> channelPolledData) {
        Map<String, String> apChannelMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : channelPolledData.entrySet()) {
            try {
                String instance = entry.getKey();
                // Keys are the AP MAC in decimal followed by a final radio part, with an optional
                // leading dot. Example: .0.26.161.1.2.3.1 becomes 0.26.161.1.2.3.1, the last dot
                // splits off radio 1, and the AP key is 0.26.161.1.2.3.
                String cleanAPInstance = instance.startsWith(".") ? instance.substring(1) : instance;
                int lastDot = cleanAPInstance.lastIndexOf(".");
                if (lastDot < 0) {
                    // entry without AP part
                    WLCLogger.wlcDcLog(LOG_TAG + "Skipping channel entry with unexpected instance : " + entry);
                    continue;
                }
                String apMacInDecimal = cleanAPInstance.substring(0, lastDot);
                // Values may arrive as strings such as 11.0; going through Double drops the
                // fraction so 11 is stored. A non-numeric value throws, and only this entry is
                // skipped.
                String value = String.valueOf(Double.valueOf(entry.getValue().toString()).intValue());
                // Radios of one AP are joined in the order the entries are iterated: values 11 and
                // then 1 for the same AP give 11,1.
                apChannelMap.merge(apMacInDecimal, value, (existing, val) -> existing + "," + val);
            } catch (Exception e) {
                WLCLogger.wlcDcLog(LOG_TAG + "Skipping malformed channel entry : " + entry, e);
            }
        }
        return apChannelMap;
    }

    /**
     * Collects SSID data
     * This method is responsible for
     * 1. collecting WLAN SSID config data {wlanid,name}
     * 2. collecting AP WLAN association data {ap,wlanid}
     * 3. collecting AP client count data {ap, clientcount, usage}
     * 4. caching WLanConfigData by each wlanid
     * 5. updating each value in WLanConfigData of wlanid
     */
    public JSONArray collectSSIDData() {
        JSONArray ssidList = new JSONArray();
        try {
            // Step-1 : collecting WLAN SSID config data {wlanid,name}
            Map<String, Object> wLanSSIDConfigMap = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.WLAN_CONFIG);

            // Step-2: caching WLanConfigData by each wlanid
            for (Map.Entry<String, Object> entry : wLanSSIDConfigMap.entrySet()) {
                // instance will be wlanId
                String instance = entry.getKey();
                // The key is the WLAN id with an optional leading dot. A key that is not an
                // integer throws, and because the whole method shares one try, the method then
                // returns an empty SSID list.
                int wLanId = Integer.parseInt(instance.startsWith(".") ? instance.substring(1) : instance);
                String ssidName = entry.getValue().toString();

                // A new WLanConfigData is made per id each cycle, so the counts and usage added
                // below start from a fresh object rather than from earlier values.
                WLanConfigData wLanConfigData = new WLanConfigData(wLanId);
                wLanConfigData.setWLanName(ssidName);
                deviceCache.cacheWLanConfigData(wLanId, wLanConfigData);
            }

            // Step-3: collecting AP WLAN association data {ap,wlanid}
            // map used to collect AP WLANs list {wlanid, apName}
            // each wlanid may have multiple AP names
            Map<Integer, Set<String>> wLanApNames = new HashMap<>();
            // Runs before collectClientStats; both add AP names into the same per-WLAN sets, so an
            // AP found through either source is listed once.
            registerWLanAPMembership(wLanApNames);

            // Step-4: collecting AP client count data {ap, clientcount, usage}
            collectClientStats(wLanApNames);

            // Step-5: updating each value in WLanConfigData of wlanid
            wLanApNames.forEach((wLanId, apNames) -> {
                WLanConfigData wLanConfigData = deviceCache.getWLanConfigData(wLanId);
                if(wLanConfigData != null) {
                    // The AP names go in as a list built from a set, so each AP appears once per
                    // WLAN.
                    wLanConfigData.addAccessPointsToWLanConfig(new ArrayList<>(apNames));
                }
            });

            // Step-6: loop through all the ssid data to create dc json data
            deviceCache.getAllWLanConfigData().values().forEach(wLanConfigData -> {
                // ssidData will be like { s247_key, name, ap_count, client_count, usage, ap_list }
                JSONObject ssidDCData = new JSONObject();
                String ssidName = wLanConfigData.getWLanName();
                JSONObject ssidModuleConfig = deviceConfig.getSSIDConfig(ssidName);
                // Fallback key used when the SSID has no module config or that config lacks
                // s247id.
                String s247Id = "s247id";
                if (ssidModuleConfig != null) {
                    s247Id = ssidModuleConfig.optString("s247id", "s247id");
                }
                ssidDCData.put("s247_key", s247Id);
                ssidDCData.put("name", ssidName);

                // Counts are stored as strings, while usage is stored as getTotalUsage returns it.
                ssidDCData.put("ap_count", String.valueOf(wLanConfigData.getConnectedAccessPointCount()));
                ssidDCData.put("client_count", String.valueOf(wLanConfigData.getClientCount()));
                ssidDCData.put("usage", wLanConfigData.getTotalUsage());

                // adding ap_list
                JSONArray apList = new JSONArray();
                wLanConfigData.getConnectedAccessPoints().forEach(apList::put);
                ssidDCData.put("ap_list", apList);
                ssidList.put(ssidDCData);
            });
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectSSIDData for device : " + deviceConfig, e);
        }
        return ssidList;
    }

    /**
     * collects for each AP the list of WLAN IDs it supports
     * and based on that registers each WLAN in its AP config
     */
    private void registerWLanAPMembership(Map<Integer, Set<String>> wLanApNames) throws Exception {
        // collecting AP WLAN association data {ap,wlanid}
        Map<String, Object> apRadioWLanMap = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_RADIO_WLAN_ID_CLIENT_COUNT);
        for (String instance : apRadioWLanMap.keySet()) {
            try {
                // instance- ap0.ap1.ap2.ap3.ap4.ap5.radioId.wlanId
                String[] instanceParts = (instance.startsWith(".") ? instance.substring(1) : instance).split("\\.");
                // Example: .0.26.161.1.2.3.1.5 splits into eight parts; the first six join to AP
                // key 0.26.161.1.2.3, the last gives WLAN id 5, and the radio part is not used. An
                // AP carrying the same WLAN on two radios adds the same name twice, which the set
                // keeps once.
                String apMacInDecimal = Arrays.stream(instanceParts).limit(6).collect(Collectors.joining("."));
                int wLanId = Integer.parseInt(instanceParts[instanceParts.length - 1]);

                // Only WLAN ids cached in step 2 of collectSSIDData are mapped; any other id is
                // logged and skipped.
                WLanConfigData wLanConfigData = deviceCache.getWLanConfigData(wLanId);
                if (wLanConfigData == null) {
                    WLCLogger.wlcDcLog(LOG_TAG + "WLanConfigData not found for wLanId : " + wLanId + ", skipping AP-WLAN mapping entry : " + instance);
                    continue;
                }
                // getting AP name from cache
                AccessPointConfigData apConfigData = deviceCache.getAccessPointConfigData(apMacInDecimal);
                // An AP that collectAPData did not cache is named by the MAC derived from its
                // decimal key, and no broadcasting SSID is recorded for it.
                String apName = (apConfigData == null) ? WLCUtil.getMacFromDecimalInstance(apMacInDecimal) : apConfigData.getName();
                registerWLanToAP(wLanApNames, wLanConfigData, apConfigData, apName);
            } catch (Exception e) {
                WLCLogger.wlcDcLog(LOG_TAG + "Exception in registerWLanAPMembership for device : " + deviceConfig + " when processing entry : " + instance, e);
            }
        }
    }

    /**
     * Walks the clients of each AP, counts them for the controller and adds their count and rx/tx usage
     * to the WLAN matching the client's SSID name and to the AP stats, registering the AP for that WLAN
     */
    private void collectClientStats(Map<Integer, Set<String>> wLanApNames) {
        // Built once per call so each client's SSID name resolves to its WLAN in a single lookup.
        Map<String, WLanConfigData> wLanByName = getWLanConfigByName();
        for (Map.Entry<String, List<String>> entry : apClientListMap.entrySet()) {
            // Converted to the decimal key form that collectAPData used when caching.
            String apMacInDecimal = WLCUtil.getMacInDecimal(entry.getKey());
            AccessPointConfigData apConfigData = deviceCache.getAccessPointConfigData(apMacInDecimal);
            if(apConfigData == null) {
                WLCLogger.wlcDcLog(LOG_TAG + "AP config not found for AP MAC : " + entry.getKey() + ", its clients are counted for the WLAN and controller only.");
            }
            // An AP that is not in the cache falls back to the raw map key as its name.
            String apName = (apConfigData == null) ? entry.getKey() : apConfigData.getName();
            for (String clientMacInDecimal : entry.getValue()) {
                try {
                    Map<String, Object> clientDetail = clientDetailMap.get(clientMacInDecimal);
                    // A client with no detail record is not counted anywhere, not even in
                    // totalClientCount.
                    if (clientDetail == null) {
                        WLCLogger.wlcDcLog(LOG_TAG + "Client details not found for client : " + clientMacInDecimal + ", skipping it.");
                        continue;
                    }
                    // counting total client count at WLC level
                    totalClientCount++;
                    // totalClientCount was already raised, so clients whose SSID has no cached
                    // WLAN still count for the controller. A missing CLIENT_SSID entry maps to an
                    // empty name.
                    String ssidName = String.valueOf(clientDetail.getOrDefault(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SSID.name(), ""));

                    WLanConfigData wLanConfigData = wLanByName.get(ssidName);
                    if (wLanConfigData == null) {
                        WLCLogger.wlcDcLog(LOG_TAG + "WLanConfigData not found for SSID : " + ssidName + " of client : " + clientMacInDecimal + ", counted for the controller only.");
                        continue;
                    }

                    double rxBytes = toDouble(clientDetail.get(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_RX_BYTES.name()), 0);
                    double txBytes = toDouble(clientDetail.get(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_TX_BYTES.name()), 0);

                    // updating wlan config data metrics
                    wLanConfigData.incrementClientCount(1);
                    // Rx and tx are added separately here; the AP stats below also receive their
                    // sum as per-WLAN usage.
                    wLanConfigData.updateRxUsage(rxBytes);
                    wLanConfigData.updateTxUsage(txBytes);

                    // mapping AP to WLAN
                    registerWLanToAP(wLanApNames, wLanConfigData, apConfigData, apName);

                    // updating ap stats
                    if(apConfigData != null) {
                        // Example: a client with 100 rx and 50 tx bytes on SSID guest adds 100 and
                        // 50 to the AP's rx and tx totals, plus one client and 150 usage under
                        // guest in the AP stats.
                        AccessPointStats apStats = apConfigData.getStats();
                        apStats.updateRxUsage(rxBytes);
                        apStats.updateTxUsage(txBytes);
                        apStats.incrementWLanClientCount(wLanConfigData.getWLanName(), 1);
                        apStats.incrementWLanUsage(wLanConfigData.getWLanName(), (rxBytes + txBytes));
                    }
                } catch (Exception e) {
                    WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectClientStats for device : " + deviceConfig + " when processing client : " + clientMacInDecimal, e);
                }
            }
        }
    }

    /**
     * Registers the WLAN to the passed AP
     */
    private static void registerWLanToAP(Map<Integer, Set<String>> wLanApNames, WLanConfigData wLanConfigData, AccessPointConfigData apConfigData, String apName) {
        // The set keeps each AP name once per WLAN id, however many clients or radios point to it.
        // The AP-side broadcasting SSID list is only updated for APs found in the cache.
        wLanApNames.computeIfAbsent(wLanConfigData.getWLanID(), k -> new HashSet<>()).add(apName);
        if(apConfigData != null) {
            apConfigData.getStats().addWLanNameToBroadcastingSSIDList(wLanConfigData.getWLanName());
        }
    }

    /**
     * Keyed by SSID name. When two WLAN ids share a name, the first one met in the cache's
     * iteration keeps the name and later ones are logged and ignored, so their clients are
     * attributed to the first.
     */
    private Map<String, WLanConfigData> getWLanConfigByName() {
        Map<String, WLanConfigData> wLanByName = new HashMap<>();
        for (WLanConfigData wLanConfigData : deviceCache.getAllWLanConfigData().values()) {
            WLanConfigData existing = wLanByName.putIfAbsent(wLanConfigData.getWLanName(), wLanConfigData);
            if (existing != null) {
                WLCLogger.wlcDcLog(LOG_TAG + "Duplicate SSID name : " + wLanConfigData.getWLanName() + " for wLanIds " + existing.getWLanID() + " and " + wLanConfigData.getWLanID() + ", clients are attributed to wLanId " + existing.getWLanID());
            }
        }
        return wLanByName;
    }

    /**
     * Numbers convert directly, null gives the default, and other values are parsed from their
     * trimmed text: " 1024 " gives 1024.0, while "n/a" gives the default.
     */
    private static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return defaultValue;
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Collect AP data
     *
     * @return Access point list json array
     */
    public JSONArray collectAPData() {
        JSONArray apDataList = new JSONArray();
        try {
            // getting the required data snapshot maps
            Map<String, Object> apNamePolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_NAME);
            // Every snapshot is keyed by the same AP instance string, so the lookups below use
            // apInstance as is; the channel map instead uses the dot-stripped key built by
            // getAPChannelMap.
            Map<String, Object> apIPPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_IPADDRESS);
            Map<String, Object> apAdminStatusPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_ADMIN_STATUS);
            Map<String, Object> apOperStatusPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_OPERATIONAL_STATUS);
            Map<String, Object> apSerialNoPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_SERIAL_NUMBER);

            // snapshot of channel list may contain multiple channel associated to multiple radios
            Map<String, Object> apChannelPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.CHANNEL);
            // process the channel data to group channels per AP, ex- ap1 has ch 11 and 1, ap2 has ch 1
            Map<String, String> apChannelMap = getAPChannelMap(apChannelPolledData);

            Map<String, Object> apModelPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_MODEL);
            Map<String, Object> apSWVersionPolledData = WLCUtil.getMonitorPolledData(deviceConfig.getDeviceName(), WLanControllerConstants.CISCO_WLC_OIDS.AP_SOFTWARE_VERSION);


            // APs are driven by the name snapshot; an AP missing from it is neither cached nor
            // reported, even when other snapshots hold data for it.
            for (Map.Entry<String, Object> entry : apNamePolledData.entrySet()) {
                /* building ap metadata from snapshot maps */
                String apInstance = entry.getKey();
                String macInDecimal = apInstance.startsWith(".") ? apInstance.substring(1) : apInstance;
                String apName = entry.getValue().toString();

                // This per-AP try means a bad value for one AP is logged and only that AP is
                // skipped.
                try {
                    String macAddress = WLCUtil.getMacFromDecimalInstance(macInDecimal);
                    // Statuses default to -1 when absent, the value that the down counts and
                    // getDownAPDevices treat as not polled; parsing through Double accepts forms
                    // such as 1.0.
                    int apAdminStatus = Double.valueOf(apAdminStatusPolledData.getOrDefault(apInstance, -1).toString()).intValue();
                    int apOperationalStatus = Double.valueOf(apOperStatusPolledData.getOrDefault(apInstance, -1).toString()).intValue();
                    String apIPAddress = apIPPolledData.getOrDefault(apInstance, "").toString();
                    String apSerialNo = apSerialNoPolledData.getOrDefault(apInstance, "").toString();
                    String apChannel = apChannelMap.getOrDefault(macInDecimal, "");
                    String apModel = apModelPolledData.getOrDefault(apInstance, "").toString();
                    String apSWVersion = apSWVersionPolledData.getOrDefault(apInstance, "").toString();
                    // The module config is looked up by the MAC converted from the decimal key,
                    // and the s247id literal is used when there is no config or no s247id in it.
                    JSONObject apConfig = deviceConfig.getAPConfig(macAddress);
                    String s247Id = "s247id";
                    if (apConfig != null) {
                        s247Id = apConfig.optString("s247id", "s247id");
                    }

                    // cache ap_config_data
                    JSONObject apConfigDataForCache = new JSONObject();
                    // Together with macInDecimal, this JSON is what the cached
                    // AccessPointConfigData is built from.
                    apConfigDataForCache.put("ap_name", apName);
                    apConfigDataForCache.put("mac_address", macAddress);
                    apConfigDataForCache.put("ip_address", apIPAddress);
                    apConfigDataForCache.put("channel", apChannel);
                    apConfigDataForCache.put("model", apModel);
                    apConfigDataForCache.put("sw_version", apSWVersion);
                    apConfigDataForCache.put("admin_status", apAdminStatus);
                    apConfigDataForCache.put("operational_status", apOperationalStatus);
                    apConfigDataForCache.put("wlc_dev_name", deviceConfig.getDeviceName());
                    apConfigDataForCache.put("serial_no", apSerialNo);

                    // Cache AP data
                    AccessPointConfigData accessPointConfigData = new AccessPointConfigData(macInDecimal, apConfigDataForCache);
                    // Keyed by the dot-stripped decimal MAC, the same form that
                    // registerWLanAPMembership and collectClientStats look up.
                    deviceCache.cacheAPConfigData(macInDecimal, accessPointConfigData);

                    // adding ap data to the DC data list
                    JSONObject apDCData = new JSONObject();
                    // The DC entry carries only a subset of the cached fields; statuses, model,
                    // software version and serial number stay in the cache.
                    apDCData.put("name", apName);
                    apDCData.put("channels", apChannel);
                    apDCData.put("ip_addr", apIPAddress);
                    apDCData.put("mac_addr", macAddress);
                    apDCData.put("s247_key", s247Id);
                    apDataList.put(apDCData);
                } catch (Exception e) {
                    WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectAPData for device : " + deviceConfig + " when processing for the Access Point : " + apName, e);
                }
            }
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Exception in collectAPData for device : " + deviceConfig, e);
        }
        return apDataList;
    }

    public void writeToFile() {
        try {
            // Thread id and collectionTime make the name distinct per thread and cycle; thread 42
            // with collectionTime 1000 gives wlc-data-42_1000.json inside WLC_DC_FILE_FOLDER.
            String fileName = WLanControllerConstants.WLC_DC_FILE_FOLDER + File.separator + "wlc-data-" + Thread.currentThread().getId() + "_" + collectionTime + ".json";
            WLCLogger.wlcDcLog(LOG_TAG + "Writing data to file : " + fileName);
            NetUtils.writeCollectedData(fileName, finalDcData.toString());

            // The thread id, collectionTime passed twice and the WLCDC label go to the WLC
            // uploader config, which builds the zip from the file just written.
            FileUploaderConfig.WLC.makeZipFile(fileName, String.valueOf(Thread.currentThread().getId()), collectionTime, collectionTime, "WLCDC", LOG_TAG);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(LOG_TAG + "Error in writing data to file for device : " + deviceConfig, e);
        }
    }
}
