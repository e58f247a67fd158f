/*
 * Collects one batch of network or server devices into JSON report files and zips them for upload.
 * startNetworkDataCollection first attaches discovery IDs, then gathers device summaries,
 * performance monitors (except when sendType is 1), interface lists and interface details, each
 * keyed by device IP. collectDeviceDetails must run before collectPerfMonsList because it fills
 * the WLC device set the latter reads. In normal mode each stage writes its own file suffixed with
 * serverOffsetCTime; in weighted mode the stages are merged into one or more size-limited
 * consolidated files whose timestamps feed makeZipFile. run then hands the filter's gathered items
 * to the discovery flow.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.data.DCData;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.router.RouterPerformanceUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable so a batch can be collected on its own thread; the per-run state below (timestamps,
 * file prefix, device-type sets) is filled during one collection and never cleared.
 */
public class NetworkDataCollector implements Runnable {

    /**
     * Passed unchanged to every archive created in makeZipFile.
     */
    private long uniqueDcId;
    private Map<String, String> deviceDetails = new HashMap<>();
    /**
     * 1 selects the path without performance monitors in startNetworkDataCollection; any other
     * value runs collectRestrictedData.
     */
    private int sendType = -1;
    /**
     * Entries are modified in place by addNeededIds and collectDeviceDetails before the list is
     * written or consolidated.
     */
    JSONArray deviceList = null;
    ArrayList<String> deviceNames = null;
    /**
     * Server-adjusted time read once in the constructor; it is the suffix of every per-stage file
     * name and the base from which consolidated chunk timestamps are offset.
     */
    long serverOffsetCTime = -1;
    /**
     * Timestamps of consolidated files written by writeJsonToFile; makeZipFile builds one archive
     * per entry and falls back to serverOffsetCTime when the list is empty.
     */
    List<Long> fileTimeStamps = new ArrayList<>();
    /**
     * Replaced with the consolidated prefix by writeJsonToFile before any consolidated file is
     * written.
     */
    private String filePrefix = "/network-data_";
    private boolean isImmediateUpload;
    private boolean isServerDC = false;
    /**
     * logPrefix and logModule are set in the constructor so server and network runs can be told
     * apart in the log.
     */
    private String logPrefix = "";
    private String logModule = "";
    private String reportFolderPath = "";

    RestAPIClient apiClient = null;
    FilterData filter = null;
    PerfMonDataCollector perfDataCollector = null;
    DCData dcDataRef = null;

    /**
     * Filled by collectDeviceDetails from device summaries; collectPerfMonsList reads wlcDevices
     * to decide whether WLC monitors must be added to a device.
     */
    HashSet<String> wlcDevices = new HashSet<>();
    HashSet<String> routerDevices = new HashSet<>();
    HashSet<String> firewallDevices = new HashSet<>();

    /**
     * Loaded lazily, only when interface details are printed before uploading.
     */
    private Map<String, String> ipToHostMap = null;

    /**
     * When true, every interface detail gets its isPolling flag, not only those whose polling
     * status changed.
     */
    boolean firstFullDC = false;

    /**
     * The report folder depends on two flags: a network immediate-upload run writes to an
     * Immediate subfolder, a server run to the server report path, and any other network run to
     * the network report folder. makeZipFile picks its uploader config from the same two flags, so
     * the folder and the uploader stay matched.
     */
    public NetworkDataCollector(JSONArray deviceList, ArrayList<String> deviceNames, int sendType, boolean isServerDC, FilterData filter, boolean firstTimeFullDC, DCData perfmonData, boolean isImmediateUpload, long uniqueDcId) {
        this.uniqueDcId = uniqueDcId;
        this.deviceList = deviceList;
        this.deviceNames = deviceNames;
        this.sendType = sendType;
        this.serverOffsetCTime = NetworkObjectHolder.getServerOffsetCTime();
        this.isImmediateUpload = isImmediateUpload;
        this.isServerDC = isServerDC;
        logPrefix = "[" + (isServerDC ? "Server" : "Network") + " Data Collector] : ";
        logModule = isServerDC ? "SERVERDC" : "NETWORKDC";
        if (!isServerDC && isImmediateUpload) {
            this.reportFolderPath = NetworkConstants.NETWORK_REPORT_FOLDER + File.separator + "Immediate";
        } else {
            this.reportFolderPath = isServerDC ? NetworkConstants.SERVER_REPORT_FOLDER_FILE_PATH : NetworkConstants.NETWORK_REPORT_FOLDER;
        }
        apiClient = new RestAPIClient(8);
        this.filter = filter;
        this.firstFullDC = firstTimeFullDC;
        this.dcDataRef = perfmonData;
    }

    /**
     * Same as the main constructor with isImmediateUpload false; filter, perfmonData and
     * firstTimeFullDC arrive here in a different order than the main constructor takes them.
     */
    public NetworkDataCollector(JSONArray deviceList, ArrayList<String> deviceNames, int sendType, boolean isServerDC, FilterData filter, DCData perfmonData, boolean firstTimeFullDC, long uniqueDcId) {
        this(deviceList, deviceNames, sendType, isServerDC, filter, firstTimeFullDC, perfmonData, false, uniqueDcId);
    }

    /**
     * Builds a map from device IP to that device's monitor data: dials for every device with a
     * monitor object, plus processes, services, disks and utilisation for server runs, and stack,
     * WLC, router, tunnel and hardware sensor sections only when the matching monitors exist and
     * the sections are non-empty. Devices without an s247Id or with s247Id "-1" are skipped;
     * uptime monitors get an empty object so their IP still appears. A failing device is logged
     * and the loop moves on.
     */
    public JSONObject collectPerfMonsList(JSONArray deviceList) {
        JSONObject perfCountersData = new JSONObject();
        String deviceId = null;
        String deviceName = null;

        try {

            for (int index = 0; index < deviceList.length(); index++) {
                try {
                    // A fresh collector per device so its presence fields (wlcPerfMonsPresent,
                    // routerPerfMonsPresent, isAllServerPerfMonsPresent and the rest) describe
                    // only the current device when they are read below.
                    perfDataCollector = new PerfMonDataCollector(isServerDC, dcDataRef, filter);
                    JSONObject devicePerfMonData = new JSONObject();
                    JSONObject device = deviceList.getJSONObject(index);
                    if (device != null && device.has("s247Id") && !(device.has("s247Id") && "-1".equals(device.getString("s247Id")))) {
                        if (device.has("ipaddress")) {
                            deviceId = (String) device.get("ipaddress");

                            deviceName = device.optString("deviceName");

                            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
                            if (deviceConfig != null && deviceConfig.isUptimeMonitor()) {
                                EUMLog.log("SERVERDC", "Skipping DC as its an uptime monitor: " + deviceName);
                                perfCountersData.put(deviceId, devicePerfMonData);
                                continue;
                            }

                            JSONObject perfMonObj = this.dcDataRef.getDeviceAssociatedMonitors(deviceName);

                            // For server runs an internal API error triggers enabling external
                            // access and a second fetch; if that also fails, the monitors are
                            // fetched through the REST client instead.
                            if (isServerDC && ServerUtil.isOPMInternalAPIError(perfMonObj)) {
                                ServerUtil.enableExternalAccessForAllOPMAPIs();
                                perfMonObj = this.dcDataRef.getDeviceAssociatedMonitors(deviceName);

                                // If OPM fails now too, retry from the Probe to OPM
                                if (ServerUtil.isOPMInternalAPIError(perfMonObj)) {
                                    perfMonObj = new JSONObject(apiClient.getAssociatedMonitors(deviceName));
                                }
                            }

                            if (perfMonObj != null) {
                                if (isServerDC) {
                                    JSONArray processList = perfDataCollector.getProcessList(deviceName, perfMonObj);
                                    devicePerfMonData.put("processes", processList);

                                    JSONArray servicesList = perfDataCollector.getServicesList(deviceName, perfMonObj);
                                    devicePerfMonData.put("services", servicesList);

                                    JSONObject serverMetrics = perfDataCollector.filterServerMetricsFromPerfMons(deviceName, perfMonObj);
                                    devicePerfMonData.put("disks", serverMetrics.getJSONObject("disk"));
                                    devicePerfMonData.put("util", serverMetrics.getJSONObject("util"));

                                    if (!perfDataCollector.isAllServerPerfMonsPresent) {
                                        EUMLog.log("NETWORK", this.logPrefix + "Not all Server PerfMons are present. Going to add them : ");
                                        ServerUtil.executePostAddActions(deviceName, device.optString("type"), device.optString("category"));
                                    }
                                }

                                JSONArray perfMonsList = perfDataCollector.getPerfMonList(perfMonObj, deviceName);
                                devicePerfMonData.put("dials", perfMonsList);

                                // Stack members are kept only when the filter finds an s247Id for
                                // that device and instance, so unmapped members are left out of
                                // the upload.
                                if (dcDataRef.switchStackData.containsKey(deviceName)) {
                                    JSONObject switchDetails = new JSONObject();
                                    JSONArray stackData = dcDataRef.switchStackData.get(deviceName);
                                    JSONArray stackDataToDc = new JSONArray();
                                    for (int s = 0; s < stackData.length(); s++) {
                                        JSONObject stackObj = stackData.getJSONObject(s);
                                        String instance = stackObj.optString("instance");
                                        if (filter.isSite24x7IdPresentForStackDiscovery(deviceName, instance, stackObj)) {
                                            stackDataToDc.put(stackObj);
                                        }
                                    }
                                    switchDetails.put("switch", stackDataToDc);
                                    devicePerfMonData.put("stack", switchDetails);
                                }

                                // Each optional section below needs its global switch, where one
                                // exists, and monitors of that kind found on this device.
                                if (perfDataCollector.wlcPerfMonsPresent != null && !perfDataCollector.wlcPerfMonsPresent.isEmpty()) {
                                    JSONObject wlcDCData = perfDataCollector.getCiscoWLCDCData(deviceName);
                                    if (wlcDCData != null && wlcDCData.length() > 0) {
                                        devicePerfMonData.put("wlc", wlcDCData);
                                    }
                                }

                                if (NetworkObjectHolder.monitorRouterMetricsEnabled && perfDataCollector.routerPerfMonsPresent != null && !perfDataCollector.routerPerfMonsPresent.isEmpty()) {
                                    JSONObject routerDCData = perfDataCollector.getRouterPerformanceDCData(deviceName);
                                    if (routerDCData != null && routerDCData.length() > 0) {
                                        devicePerfMonData.put("routerPerformance", routerDCData);
                                    }
                                }

                                if (NetworkObjectHolder.monitorTunnelMetricsEnabled && perfDataCollector.tunnelPerfMonsPresent != null && !perfDataCollector.tunnelPerfMonsPresent.isEmpty()) {
                                    JSONObject tunnelDcData = perfDataCollector.getTunnelPerformanceDCData(deviceName);
                                    if (tunnelDcData != null && tunnelDcData.length() > 0) {
                                        devicePerfMonData.put("tunnels", tunnelDcData);
                                    }
                                }

                                if (NetworkObjectHolder.monitorHardwareSensorMetricsEnabled && perfDataCollector.hardwarePerfmonsList != null && !perfDataCollector.hardwarePerfmonsList.isEmpty()) {
                                    JSONArray hardwareSensors = perfDataCollector.getHardwareSensorData(deviceName);
                                    if (hardwareSensors != null && !hardwareSensors.isEmpty()) {
                                        HWMonitoringUtil.eliminateOutdatedSensors(hardwareSensors);
                                        devicePerfMonData.put("hardware_sensors", hardwareSensors);
                                    }
                                }

                                // wlcDevices is filled by collectDeviceDetails; if this method ran
                                // first the set would be empty and no missing WLC monitors would
                                // be added.
                                if (wlcDevices.contains(deviceName) && !WLCUtil.validateWLCPerfMons(deviceName, perfDataCollector.wlcPerfMonsPresent)) {
                                    ModelSpecificPerfMonsHandler.getWlcInstance().addPerfMonsToDevice(deviceName, device.optString("category"), device.optString("type"));
                                }
                            }

                        }
                        // Even when perfMonObj is null, the device is stored with an empty object.
                        perfCountersData.put(deviceId, devicePerfMonData);
                    } else {
                        if (NetworkObjectHolder.newDCLogsEnabled) {
                            EUMLog.log(logModule, logPrefix + "NetworkDataCollector.collectPerfMonsList Skipping device : " + device.optString("deviceName") + " as it does not have s24x7Id :" + device);
                        }
                    }
                } catch (Exception e) {
                    EUMLog.log(logModule, logPrefix + "Exception in performance Monitor list collection with message : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // In weighted mode nothing is written here; the returned object is merged by
            // consolidateJSON instead.
            if (!NetworkObjectHolder.isWeightedDC()) {
                NetUtils.writeCollectedData(this.reportFolderPath + "/perfMon_list_" + serverOffsetCTime, perfCountersData.toString());
            }

            if (NetworkObjectHolder.printDataBeforeUploading) {
                NetUtils.printDataBeforeUploading("PerfMons Data: " + "perfMon_list_" + serverOffsetCTime, perfCountersData);
            }
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in performance Monitor list collection");
            e.printStackTrace();
        }
        return perfCountersData;
    }

    /**
     * Takes the output of collectListInterfaceOfDevice (device IP to interface array) and returns
     * interface details keyed by interface name. Interfaces with status "7" are skipped, and a
     * missing status defaults to "5" so it is processed. An interface is listed under its device
     * only if details were stored for it, and devices left with no such interface are dropped from
     * the interface list. Normal mode writes two files and returns the details alone; weighted
     * mode returns both under interface_list and interface_details.
     */
    public JSONObject collectInterfaceDetails(JSONObject interfaceList) {
        JSONObject inteface = null;
        JSONObject resultObj = new JSONObject();
        try {
            JSONArray interfaceListPerDevice = null;
            JSONArray interfaceListManaged = null;
            JSONObject interfaceListFinal = new JSONObject();
            JSONArray entryNames = interfaceList.names();

            for (int index = 0; index < entryNames.length(); index++) {
                interfaceListPerDevice = interfaceList.getJSONArray(entryNames.optString(index));
                interfaceListManaged = new JSONArray();

                for (int interfaceIndex = 0; interfaceIndex < interfaceListPerDevice.length(); interfaceIndex++) {
                    inteface = interfaceListPerDevice.getJSONObject(interfaceIndex);
                    JSONObject interfaceDetailObj = null;
                    if (inteface.has("name")) {
                        try {
                            String interfaceName = (String) inteface.get("name");
                            if (!inteface.optString("status", "5").equals("7")) {
                                // The API path runs when the new collection is off, or alongside
                                // it when its logs are on so both results can be compared in the
                                // log; in the latter case its result is only logged, not stored.
                                if (!NetworkObjectHolder.newDCEnabled || NetworkObjectHolder.newDCLogsEnabled) {
                                    String interfaceDetailString = apiClient.getInterfaceSummary(interfaceName);
                                    if (!interfaceDetailString.isEmpty()) {
                                        interfaceDetailObj = new JSONObject(interfaceDetailString);
                                        if (interfaceDetailObj.optString("intfmanaged").equals("true")) {
                                            String interfaceErrorGraphsString = apiClient.getInterfaceGraphs(interfaceName, "errors");
                                            // The detail object is trimmed and updated, then the
                                            // errors graph is merged with a null key list before
                                            // the rate graphs.
                                            interfaceDetailObj = filter.removeFieldsFromInterfaceDetails(interfaceDetailObj.toString());
                                            interfaceDetailObj = filter.updateInterfaceField(interfaceDetailObj);
                                            interfaceDetailObj = filter.filterInterfaceGraphData(interfaceDetailObj, interfaceErrorGraphsString, null);

                                            List<String> graphKeys = new ArrayList<>();

                                            // With this flag each rate graph is fetched and merged
                                            // separately: the key list holds only errorRate for
                                            // the first merge and only discardRate for the second.
                                            // Otherwise one fetch with a null graph type serves
                                            // both keys.
                                            if (NetworkObjectHolder.is_OPM_Version_126) {
                                                String interfaceErrorRateGraphsString = apiClient.getInterfaceGraphs(interfaceName, "errorRate");
                                                graphKeys.add("errorRate");
                                                interfaceDetailObj = filter.filterInterfaceGraphData(interfaceDetailObj, interfaceErrorRateGraphsString, graphKeys);
                                                graphKeys.remove("errorRate");
                                                String interfaceDiscardRateGraphsString = apiClient.getInterfaceGraphs(interfaceName, "discardRate");
                                                graphKeys.add("discardRate");
                                                interfaceDetailObj = filter.filterInterfaceGraphData(interfaceDetailObj, interfaceDiscardRateGraphsString, graphKeys);
                                            } else {
                                                String interfaceGraphString = apiClient.getInterfaceGraphs(interfaceName, null);
                                                graphKeys.add("errorRate");
                                                graphKeys.add("discardRate");
                                                interfaceDetailObj = filter.filterInterfaceGraphData(interfaceDetailObj, interfaceGraphString, graphKeys);
                                            }

                                            if (!NetworkObjectHolder.newDCEnabled) {
                                                interfaceListManaged.put(inteface);
                                                resultObj.put(interfaceName, interfaceDetailObj);
                                            }
                                            if (NetworkObjectHolder.newDCLogsEnabled) {
                                                EUMLog.log(logModule, logPrefix + "Old_Interface_Data " + interfaceName + " : " + interfaceDetailObj);
                                            }
                                        }
                                    }
                                }
                                // With the new collection, details come from the preloaded
                                // interfaceData; an interface absent there is skipped entirely,
                                // including the polling update, and is not listed under its
                                // device.
                                if (NetworkObjectHolder.newDCEnabled) {
                                    if (dcDataRef.interfaceData.containsKey(interfaceName)) {
                                        interfaceListManaged.put(inteface);
                                        resultObj.put(interfaceName, dcDataRef.interfaceData.get(interfaceName));
                                        if (NetworkObjectHolder.newDCLogsEnabled) {
                                            EUMLog.log(logModule, logPrefix + "New_Interface_Data " + interfaceName + " : " + dcDataRef.interfaceData.get(interfaceName));
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // If no detail was stored for this interface, getJSONObject throws
                                // and the catch below logs it, so no isPolling is set.
                                updateInterfacePollingDetails(interfaceName, resultObj.getJSONObject(interfaceName));
                            }
                        } catch (Exception e) {
                            EUMLog.log(logModule, logPrefix + "Exception in interface details : " + e.getMessage());
                        }
                    }
                }
                if (interfaceListManaged.length() > 0) {
                    interfaceListFinal.put(entryNames.optString(index), interfaceListManaged);
                }
            }

            // consolidateJSON looks for the interface_list key, so the wrapped shape returned
            // below is what it reads in weighted mode.
            if (!NetworkObjectHolder.isWeightedDC()) {
                NetUtils.writeCollectedData(this.reportFolderPath + "/interface_list_" + serverOffsetCTime, interfaceListFinal.toString());
                NetUtils.writeCollectedData(this.reportFolderPath + "/interface_details_" + serverOffsetCTime, resultObj.toString());

                if (NetworkObjectHolder.printDataBeforeUploading) {
                    NetUtils.printDataBeforeUploading("Interface List: " + "interface_list_" + serverOffsetCTime, interfaceListFinal);
                    if (ipToHostMap == null) ipToHostMap = NetUtils.getIpToHostMap();
                    NetUtils.printDataBeforeUploading("Interface Details: " + "interface_details_" + serverOffsetCTime, resultObj, ipToHostMap);
                }

                return resultObj;
            }

            JSONObject consolIntfDetails = new JSONObject();
            consolIntfDetails.put("interface_list", interfaceListFinal);
            consolIntfDetails.put("interface_details", resultObj);
            return consolIntfDetails;
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in interface details");
            e.printStackTrace();
        }
        // Reached only after an exception, and returns the unwrapped details even in weighted
        // mode, so consolidateJSON then adds no interface sections.
        return resultObj;
    }

    /**
     * Sets isPolling on the interface detail only when poll validation is on. A status change is
     * always reported and its changed flag cleared, so the next run reports it only if it changes
     * again; otherwise the flag is written only on the first full collection or while the global
     * update-all-once switch is set, and the key stays absent in other runs.
     */
    private void updateInterfacePollingDetails(String interfaceName, JSONObject interfaceDetailObj) {
        try {
            if (NetworkObjectHolder.isPollValidationEnabled() && interfaceDetailObj != null) {
                boolean isInterfacePolling = PollingValidator.isInterfacePolling(interfaceName);

                // update when polling status have changed
                if (PollingValidator.isInterfacePollingUpdated(interfaceName)) {
                    interfaceDetailObj.put("isPolling", isInterfacePolling);
                    EUMLog.log(logModule, "[Poll Validation] : Polling status of Interface " + interfaceName + " changed to : " + isInterfacePolling);
                    PollingValidator.clearInterfacePollingUpdated(interfaceName);
                } else if (firstFullDC || NetworkObjectHolder.pollValidationUpdateAllOnce)
                    interfaceDetailObj.put("isPolling", isInterfacePolling);
            }
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in updateInterfacePollingDetails for interface name : " + interfaceName + " | interfaceDetailObj : " + interfaceDetailObj);
            e.printStackTrace();
        }
    }

    /**
     * Returns device IP to interface array for devices with a usable s247Id and an ipaddress;
     * uptime monitors map to an empty array. With the new collection on, the array comes from
     * getProcessedInterfaces and replaces any API result, which is then only logged; otherwise it
     * comes from the API, trimmed and de-duplicated. If the API returns an empty string the array
     * stays null, and org.json's put with a null value removes the key, so that device is absent
     * from the result.
     */
    public JSONObject collectListInterfaceOfDevice(JSONArray deviceList) {

        JSONObject resultMap = new JSONObject();
        String deviceId = null;
        try {

            for (int index = 0; index < deviceList.length(); index++) {
                JSONObject device = deviceList.getJSONObject(index);
                if (device != null && device.has("s247Id") && !(device.has("s247Id") && "-1".equals(device.getString("s247Id")))) {
                    if (device.has("ipaddress")) {
                        try {
                            deviceId = (String) device.get("ipaddress");

                            String deviceName = device.optString("deviceName");
                            JSONArray interfaceList = null;

                            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getNetworkAsmDeviceConfigMap().get(deviceName);
                            if (deviceConfig != null && deviceConfig.isUptimeMonitor()) {
                                EUMLog.log("SERVERDC", "Skipping interface DC as its an uptime monitor: " + deviceName);
                                resultMap.put(deviceId, new JSONArray());
                                continue;
                            }

                            if (!NetworkObjectHolder.newDCEnabled || NetworkObjectHolder.newDCLogsEnabled) {
                                String interfaceString = apiClient.getInterfaces(deviceId);
                                if (!interfaceString.isEmpty()) {
                                    interfaceList = filter.removeFieldsFromInterfaceList(interfaceString);
                                    interfaceList = filter.removeDuplicateInterfaces(interfaceList, deviceName);
                                    // Poll ids are loaded only on the API path for OPM versions
                                    // above 10; the new collection never loads them here.
                                    if (NetworkObjectHolder.isOPMVersionAbove10() && !NetworkObjectHolder.newDCEnabled)
                                        filter.loadInterfacePollIds(interfaceList);
                                    if (NetworkObjectHolder.newDCLogsEnabled) {
                                        EUMLog.log(logModule, logPrefix + "Old_Interface_List for device : " + deviceName + " is  : " + interfaceList.toString());
                                    }
                                }
                            }
                            if (NetworkObjectHolder.newDCEnabled) {
                                interfaceList = getProcessedInterfaces(deviceName);
                                if (NetworkObjectHolder.newDCLogsEnabled) {
                                    EUMLog.log(logModule, logPrefix + "New_Interface_List for device : " + deviceName + " is  : " + interfaceList.toString());
                                }
                            }
                            resultMap.put(deviceId, interfaceList);
                        } catch (Exception e) {
                            EUMLog.log(logModule, logPrefix + "Exception In Interface List collection with message : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (NetworkObjectHolder.newDCLogsEnabled) {
                        EUMLog.log(logModule, logPrefix + "NetworkDataCollector.collectListInterfaceOfDevice Skipping device : " + device.optString("deviceName") + " as it does not have s24x7Id :" + device);
                    }
                }

            }
            // Last-polled data is loaded once after all devices, and only for the API path.
            if (!NetworkObjectHolder.newDCEnabled)
                this.filter.loadIfLastPolledData();
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in interface list collection");
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Filters the preloaded interfaces of a device against the stored configuration. Entries
     * without ifIndex or name are logged and skipped. When a name's stored index differs from its
     * current ifIndex, the configuration is re-keyed and the interface is kept only if that yields
     * an s24x7id, copied into it as s247Id; interfaces with unchanged or unknown indexes are kept
     * only when the filter finds an s247Id. The backup config file is written once after the loop
     * if any entry was re-keyed.
     */
    private JSONArray getProcessedInterfaces(String deviceName) {
        JSONArray empty = new JSONArray();
        try {
            // No preloaded interfaces for the device yields an empty array, not null.
            JSONArray interfaces = dcDataRef.interfacesList.get(deviceName);
            if (interfaces == null || interfaces.isEmpty()) {
                return empty;
            }

            List<String> interfaceIndexChangedLogs = new ArrayList<>();
            JSONArray processedInterfaces = new JSONArray();
            Map<String, Integer> existingInterfaceNameToIndex = getExistingInterfaceNameToIndex(deviceName);
            boolean configFileUpdated = false;
            for (int i = 0; i < interfaces.length(); i++) {
                JSONObject _interface = interfaces.getJSONObject(i);
                String name = _interface.optString("name", null);
                int newIndex = _interface.optInt("ifIndex", -1);
                Integer oldIndex = existingInterfaceNameToIndex.get(name);

                if (newIndex == -1) {
                    EUMLog.log(logModule, String.format("%s getProcessedInterfaces | ifIndex=null | device=%s | interface=%s", logPrefix, deviceName, _interface));
                    continue;
                }
                if (name == null) {
                    EUMLog.log(logModule, String.format("%s getProcessedInterfaces | interfaceName=null | device=%s | interface=%s", logPrefix, deviceName, _interface));
                    continue;
                }
                // oldIndex is unboxed because newIndex is an int, so values are compared. Example:
                // the config holds Gi0/1 at 5 and the device now reports ifIndex 7, so the entry
                // moves from key "5" to key "7" and the interface carries the stored s24x7id as
                // s247Id.
                if (oldIndex != null && oldIndex != newIndex) {
                    Optional<String> s247Id = updateInterfaceInConfig(deviceName, String.valueOf(oldIndex), _interface);
                    if (s247Id.isPresent()) {
                        configFileUpdated = true;
                        _interface.put("s247Id", s247Id.get());
                        processedInterfaces.put(_interface);
                    }
                    interfaceIndexChangedLogs.add(String.format("oldIndex=%s | interface=%s", oldIndex, _interface));
                    // A re-keyed interface skips the filter check below whether or not the config
                    // update succeeded.
                    continue;
                }
                if (filter.isSite24x7IdPresentForInterfaces(deviceName, _interface)) {
                    processedInterfaces.put(_interface);
                }
            }

            if (configFileUpdated) {
                NetworkAsmModuleConfig.writeStaticConfigJsonToBackupFile();
            }

            if (!interfaceIndexChangedLogs.isEmpty()) {
                String message = String.format("%s getProcessedInterfaces | interface index changed for device=%s | changedInterfaces=%s", logPrefix, deviceName, interfaceIndexChangedLogs);
                EUMLog.log(logModule, message);
            }

            return processedInterfaces;
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception at getProcessedInterfaces => device=" + deviceName);
            EUMLog.printStackTrace(logModule, e);
        }

        return empty;
    }

    /**
     * Function to get a Map that maps all the interface names of the given
     * device to their corresponding interface index for that device.
     *
     * @param deviceName The Device Name.
     * @return Map where the Interface Name is the key, and the value is the
     * corresponding Interface Index for that device.
     */
    private Map<String, Integer> getExistingInterfaceNameToIndex(String deviceName) {
        try {
            Map<Integer, NetworkAsmInterfaceConfig> interfacesMap = NetworkAsmModuleConfig.getAllInterfacesConfigByDeviceName(deviceName);

            if (interfacesMap == null) {
                EUMLog.log(logModule, logPrefix + " getExistingInterfaceNameToIndex | interfacesMap=null | Device=" + deviceName);
                return Collections.emptyMap();
            }

            // Collectors.toMap throws IllegalStateException when two interfaces share a name; that
            // case is caught below and an empty map is returned, so no index change is detected
            // for the device in this run.
            return interfacesMap.values().stream().collect(Collectors.toMap(NetworkAsmInterfaceConfig::getIntfNameInOpm, NetworkAsmInterfaceConfig::getIfIndex));
        } catch (IllegalStateException e) {
            EUMLog.log(logModule, logPrefix + "Exception at getExistingInterfaceNameToIndex | duplicated interfaces found | device=" + deviceName);
            EUMLog.printStackTrace(logModule, e);
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception at getExistingInterfaceNameToIndex => device=" + deviceName);
            EUMLog.printStackTrace(logModule, e);
        }
        return Collections.emptyMap();
    }

    /**
     * Function to update the Interface mapping configuration of the device with
     * the new updated interface index.
     *
     * @param deviceName       The Device Name.
     * @param oldIndex         Old Interface Index to find the corresponding
     *                         Interface Configuration for the previous
     *                         Interface.
     * @param updatedInterface Updated Interface object. This object contains
     *                         all the interface relevant details from the API
     *                         Query.
     * @return s24x7Id of the Interface. Otherwise empty.
     */
    private Optional<String> updateInterfaceInConfig(String deviceName, String oldIndex, JSONObject updatedInterface) {
        try {
            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);

            if (deviceConfig == null) {
                EUMLog.log(logModule, logPrefix + " updateInterfaceInConfig | NetworkAsmDeviceConfig=null | device=" + deviceName);
                return Optional.empty();
            }

            // A null device JSON becomes an empty object, which has no interfaces and so returns
            // empty below.
            JSONObject deviceJson = deviceConfig.getDeviceJson() == null ? new JSONObject() : deviceConfig.getDeviceJson();
            JSONObject interfacesInConfig = deviceJson.optJSONObject("interfaces");

            if (interfacesInConfig == null) {
                EUMLog.log(logModule, logPrefix + " updateInterfaceInConfig | interfacesInConfig=null | Device=" + deviceName);
                return Optional.empty();
            }

            // The entry moves from the old key to the new one in the device JSON and in the
            // interface map, so both views stay keyed by the same index. If oldIndex has no entry,
            // remove returns null, the put below throws, and the catch returns empty.
            JSONObject interfaceInConfig = (JSONObject) interfacesInConfig.remove(oldIndex);
            String newIndex = updatedInterface.optString("ifIndex");

            // update the device's config json
            interfaceInConfig.put("if_index", newIndex);
            interfacesInConfig.put(newIndex, interfaceInConfig);

            Map<Integer, NetworkAsmInterfaceConfig> interfacesMap = deviceConfig.getInterfacesMap();
            interfacesMap.remove(Integer.parseInt(oldIndex));
            interfacesMap.put(Integer.parseInt(newIndex),
                    new NetworkAsmInterfaceConfig(deviceConfig.getDeviceName(), newIndex, interfaceInConfig)
            );

            // If the moved entry has no s24x7id, getString throws and the result is empty, after
            // both maps were already updated.
            return Optional.of(interfaceInConfig.getString("s24x7id"));
        } catch (Exception e) {
            String message = String.format("%s Exception at updateInterfaceInConfig => device: %s, interface: %s, error: %s",
                    logPrefix, deviceName, updatedInterface, e.getMessage());
            EUMLog.log(logModule, message);

            return Optional.empty();
        }
    }

    /**
     * Collects the summary details of each device in the list.
     *
     * @param deviceList The device list
     * @return JSON containing the device summary keyed by the device IP address.
     */
    public JSONObject collectDeviceDetails(JSONArray deviceList) {
        JSONObject resultMap = new JSONObject();
        String deviceId = null;
        String deviceName = null;

        try {
            for (int index = 0; index < deviceList.length(); index++) {

                JSONObject device = deviceList.getJSONObject(index);
                if (device.has("ipaddress")) {

                    try {
                        deviceId = device.optString("ipaddress");
                        deviceName = device.optString("deviceName");

                        // Devices not in the configured device list are skipped before any summary
                        // work, so they also stay out of the WLC, router and firewall sets.
                        if (!filter.isSite24x7IdPresentForDevices(device)) {
                            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: Skipping device : " + deviceName + " as its not present in asmList :" + NetworkAsmModuleConfig.getAllDevicesNames());
                            continue;
                        }

                        JSONObject deviceSummaryJson = dcDataRef.getDeviceSummary(deviceName);
                        boolean isQueryMethodUsedForSummary = dcDataRef.isDeviceSummaryFetchedFromQuery(deviceName);
                        if (deviceSummaryJson != null) {
                            // These sets are read later in the same run; wlcDevices decides in
                            // collectPerfMonsList whether WLC monitors are added.
                            if (WLCUtil.isCiscoWLC(deviceSummaryJson)) {
                                wlcDevices.add(deviceName);
                            }
                            if (RouterPerformanceUtil.isRouter(deviceSummaryJson)) {
                                routerDevices.add(deviceName);
                            }
                            if (deviceSummaryJson.optString("category").equalsIgnoreCase("Firewall") && NetworkConstants.FIREWALL_SUPPORTED_VENDORS.contains(deviceSummaryJson.optString("vendorName").toLowerCase())) {
                                firewallDevices.add(deviceName);
                            }
                            // A summary fetched by query is used as is; only one from the other
                            // source has fields removed.
                            if (!isQueryMethodUsedForSummary) {
                                deviceSummaryJson = filter.removeFieldsFromDeviceDetails(deviceSummaryJson);
                            }

                            // Response time and packet loss come only from the filter's query
                            // maps; when a map lacks the device the key is removed so the summary
                            // carries no other value for it.
                            if (filter.responseTimeValueMap.containsKey(deviceName))
                                deviceSummaryJson.put("responseTime", filter.responseTimeValueMap.get(deviceName));
                            else
                                deviceSummaryJson.remove("responseTime");

                            if (filter.packetLossValueMap.containsKey(deviceName))
                                deviceSummaryJson.put("packetLoss", filter.packetLossValueMap.get(deviceName));
                            else
                                deviceSummaryJson.remove("packetLoss");

                            // These write into the device entry of deviceList itself, which is
                            // later written or consolidated as the device list. numericStatus "1"
                            // gets the log entry found through the device's poll id; any other
                            // status gets the uptime when one is known. A missing numericStatus
                            // makes getString throw, which skips the device.
                            if (device.getString("numericStatus").equals("1"))
                                device.put("pingResult", dcDataRef.dataCollectionLog.get(dcDataRef.devicePollIdMap.get(deviceName)));
                            else if (dcDataRef.deviceUptimeMap.containsKey(deviceName))
                                device.put("uptime", dcDataRef.deviceUptimeMap.get(deviceName));

                            // The API lookups here run only for comparison logging and do not
                            // change the summary.
                            if (NetworkObjectHolder.pollValidationLogsEnabled) {
                                EUMLog.log(logModule, logPrefix + "Device Name : " + deviceName);
                                EUMLog.log(logModule, logPrefix + "API Response Time : " + getDeviceAvailabilityLastPolledValue(deviceName, "Device", apiClient));
                                EUMLog.log(logModule, logPrefix + "Query Response Time : " + filter.responseTimeValueMap.getOrDefault(deviceName, -1));
                                EUMLog.log(logModule, logPrefix + "API Packet_Loss : " + getDeviceAvailabilityLastPolledValue(deviceName, "Packet_Loss", apiClient));
                                EUMLog.log(logModule, logPrefix + "Query Packet_Loss : " + filter.packetLossValueMap.getOrDefault(deviceName, -1));
                            }
                            // dials is reset to an empty array; monitor data travels in the
                            // separate perfMon list.
                            deviceSummaryJson.put("dials", new JSONArray());
                            String credentialName = dcDataRef.getDeviceCredentialName(deviceName);
                            String protocol = deviceSummaryJson.optString("deviceProtocol");
                            // For WMI devices the WMI credential is appended. Example: credential
                            // "cred-a" and WMI credential "wmi-b" give "cred-a, wmi-b"; if only
                            // one is non-empty it is used alone, and with neither the community
                            // key is not set.
                            if (protocol.equalsIgnoreCase("WMI")) {
                                String credName = dcDataRef.getWmiDeviceCredentialName(deviceName);
                                if (!credName.isEmpty()) {
                                    if (!credentialName.isEmpty())
                                        credentialName = credentialName + ", " + credName;
                                    else
                                        credentialName = credName;
                                }
                            }
                            dcDataRef.updateDeviceNameProtocolMap(deviceName, protocol);
                            if (!credentialName.isEmpty()) {
                                deviceSummaryJson.put("community", credentialName);
                            }
                            resultMap.put(deviceId, deviceSummaryJson);

                            // isSNMPPolling is added to the device entry only with poll validation
                            // on, but the log line below queries the validator in every case.
                            if (NetworkObjectHolder.isPollValidationEnabled())
                                device.put("isSNMPPolling", PollingValidator.isDeviceRespondingToSNMP(deviceName));

                            EUMLog.log(logModule, logPrefix + "DeviceName : " + deviceName + " | isSNMPPolling : " + PollingValidator.isDeviceRespondingToSNMP(deviceName) + " | isSNMP : " + device.optString("isSNMP"));
                        }
                    } catch (Exception e) {
                        EUMLog.log(logModule, logPrefix + "Exception in Device Details with message : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            if (!NetworkObjectHolder.isWeightedDC()) {
                NetUtils.writeCollectedData(this.reportFolderPath + "/device_details_"
                        + serverOffsetCTime, resultMap.toString());
            }

            if (NetworkObjectHolder.printDataBeforeUploading)
                EUMLog.log("ASMLOG", "File: device_details_" + serverOffsetCTime + " | resultMap: " + resultMap);
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in device details");
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Returns the names of discovery profiles whose reports added or updated this IP, found with a
     * SQL query through a new REST client. Any failure yields an empty set, duplicate names
     * collapse in the set, and String.valueOf turns a null address into the text null.
     */
    private Set<String> getProfileNamesForIpAddress(String ipAddress) {
        Set<String> profileSet = new HashSet<>();
        // escape single quotes so the address cannot break out of the SQL literal
        String safeIpAddress = String.valueOf(ipAddress).replace("'", "''");
        String pgsqlQuery = "select DiscoveryProfile.PROFILENAME from NetworkDiscoveryReports join DiscoveryProfile on DiscoveryProfile.PROFILEID = NetworkDiscoveryReports.PROFILEID where NetworkDiscoveryReports.IPADDRESS = '" + safeIpAddress + "' and NetworkDiscoveryReports.ACTION in ('ADD','UPDATE')";
        RestAPIClient client = new RestAPIClient();
        try {
            String queryResult = client.submitQuery(pgsqlQuery);
            JSONArray profiles = RestAPIClient.parseQueryResult(queryResult);
            if (profiles.length() != 0) {
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    profileSet.add(profile.getString("profilename"));
                }
            }
        } catch (Exception e) {
        }
        return profileSet;
    }


    /**
     * Reads the first lastPolledValue of the status poll graph for a device instance;
     * collectDeviceDetails uses it only for comparison logging. Returns an empty string when the
     * response lacks statsList, the list is empty, the value is absent or the call fails.
     */
    @Deprecated
    private String getDeviceAvailabilityLastPolledValue(String deviceName, String instance, RestAPIClient client) {
        Map<String, String> configMap = new HashMap<>();
        String retValue = "";
        try {
            configMap.put("name", deviceName);
            configMap.put("instance", instance);
            configMap.put("policyName", "OpManagerDesktopObjectStatusPoll");
            configMap.put("graphName", "stat");
            configMap.put("checkNumeric", "true");

            String jsonStr = client.getPerformanceMonitorDetails(configMap);
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("statsList")) {
                JSONArray stats = jsonObj.getJSONArray("statsList");
                if (stats.length() > 0) {
                    JSONObject statsObj = stats.getJSONObject(0);
                    if (statsObj.has("lastPolledValue")) {
                        retValue = statsObj.optString("lastPolledValue");
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in getDeviceAvailabilityLastPolledValue for device : " + deviceName + " | instance : " + instance);
        }
        return retValue;
    }

    /**
     * Runs device details, monitors, interface list and interface details in that order; device
     * details come first because they fill wlcDevices. Empty stages are only logged, except an
     * empty interface list, which returns early and so skips consolidation in weighted mode;
     * makeZipFile then falls back to the base timestamp.
     */
    public void collectRestrictedData(JSONArray deviceList) {
        JSONObject deviceDetails = collectDeviceDetails(deviceList);
        if (deviceDetails.length() == 0) {
            EUMLog.log(logModule, logPrefix + "No Data Found For Device Details");
        }
        JSONObject perfMonsList = collectPerfMonsList(deviceList);
        if (perfMonsList.length() == 0) {
            EUMLog.log(logModule, logPrefix + "No Data Found For Performance Monitors List");
        }

        JSONObject interfaceList = collectListInterfaceOfDevice(deviceList);
        if (interfaceList.length() == 0) {
            EUMLog.log(logModule, logPrefix + "No Data Found For Interface List");
            return;
        }
        JSONObject interfaceDetails = collectInterfaceDetails(interfaceList);
        if (interfaceDetails.length() == 0) {
            EUMLog.log(logModule, logPrefix + "No Data Found For Interface Details");
        }
        if (NetworkObjectHolder.isWeightedDC()) {
            consolidateJSON(deviceList, deviceDetails, perfMonsList, interfaceDetails);
        }
    }

    /**
     * Merges the stages into one object only when device details exist; otherwise an empty object
     * is passed and writeJsonToFile logs that all devices are skipped. Interface sections are
     * taken only from the wrapped shape collectInterfaceDetails returns in weighted mode.
     */
    private void consolidateJSON(JSONArray deviceList, JSONObject deviceDetails, JSONObject perfMonsList, JSONObject interfaceDetails) {
        JSONObject consolidatedJSON = new JSONObject();
        try {
            if (deviceDetails.length() > 0) {
                consolidatedJSON.put("device_list", deviceList);
                consolidatedJSON.put("device_details", deviceDetails);
                if (perfMonsList != null && perfMonsList.length() > 0) {
                    consolidatedJSON.put("perfMon_list", perfMonsList);
                }
                if (interfaceDetails != null && interfaceDetails.length() > 0 && interfaceDetails.has("interface_list")) {
                    consolidatedJSON.put("interface_list", interfaceDetails.getJSONObject("interface_list"));

                    if (interfaceDetails.has("interface_details")) {
                        consolidatedJSON.put("interface_details", interfaceDetails.getJSONObject("interface_details"));
                    }
                }
            }
            writeJsonToFile(deviceList, deviceDetails, perfMonsList, interfaceDetails, consolidatedJSON);
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in datacollection flow consolidateJSON " + e);
            e.printStackTrace();
        }
    }

    /**
     * Writes the merged object as a single file when its UTF-8 size fits the upload limit, or else
     * packs devices greedily into chunks below the limit. Each file name ends with a timestamp
     * that is also added to fileTimeStamps, so makeZipFile zips every written file. A device whose
     * own slice reaches the limit, or that does not fit even into an empty chunk, is skipped and
     * listed in the final log.
     */
    private void writeJsonToFile(JSONArray deviceList, JSONObject deviceDetails, JSONObject perfMonsList, JSONObject interfaceDetails, JSONObject consolidatedJSON) {
        int maxSizeForUpload = NetworkObjectHolder.getFileUploadMaxSize();
        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: writeJsonToFile called for " + deviceList);
        try {
            if (consolidatedJSON != null && consolidatedJSON.length() > 0) {
                filePrefix = "/network-data-consolidated_";
                // The single-file check counts UTF-8 bytes, while the chunk checks below count
                // string characters.
                int length = consolidatedJSON.toString().getBytes(StandardCharsets.UTF_8).length;
                if (length <= maxSizeForUpload) {
                    NetUtils.writeCollectedData(this.reportFolderPath + File.separator + filePrefix + serverOffsetCTime, consolidatedJSON.toString());
                    if (!fileTimeStamps.contains(serverOffsetCTime)) {
                        fileTimeStamps.add(serverOffsetCTime);
                    }
                    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: writeJsonToFile full write for " + deviceList + ", Filepath is " + this.reportFolderPath + File.separator + filePrefix + serverOffsetCTime);
                } else {
                    JSONObject chunkedObj = resetChunkedJSONHolder();
                    List<String> dcList = new ArrayList<>();
                    List<String> nonDcList = new ArrayList<>();
                    for (int i = 0; i < deviceList.length(); i++) {
                        JSONObject deviceInfo = deviceList.getJSONObject(i);
                        if (deviceInfo != null && deviceInfo.has("deviceName")) {
                            String deviceName = deviceInfo.getString("deviceName");
                            JSONObject tempJson = getTempJson(deviceList.getJSONObject(i), deviceName, deviceDetails, perfMonsList, interfaceDetails);
                            if (tempJson.toString().length() >= maxSizeForUpload) {
                                EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Skipping write @IF for " + deviceName + ", size : " + tempJson.toString().length() + ", MaxAllowed: " + maxSizeForUpload);
                                nonDcList.add(deviceName);
                            } else {
                                EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Process large data for " + deviceName + ", size : " + tempJson.toString().length() + ", MaxAllowed: " + maxSizeForUpload);
                                // Example, ignoring the empty holder's own characters: with a
                                // limit of 100 and device slices of 40, 50 and 30, devices 0 and 1
                                // fit (90), device 2 would reach 120, so the first chunk is
                                // written under base plus 2 and device 2 starts a new chunk that
                                // is written after the loop.
                                int expectedLengthAfterAddition = chunkedObj.toString().length() + tempJson.toString().length();
                                if (expectedLengthAfterAddition < maxSizeForUpload) {
                                    addToChunkedJSONObj(chunkedObj, deviceName, deviceInfo, deviceDetails, perfMonsList, interfaceDetails, tempJson);
                                    dcList.add(deviceName);
                                    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Adding device : " + deviceName + " to " + dcList + ", expectedLengthAfterAddition : " + expectedLengthAfterAddition + ", MaxAllowed: " + maxSizeForUpload);
                                } else {
                                    // The current chunk is flushed only if it holds devices; with
                                    // an empty chunk the device did not fit alone and is skipped.
                                    // The loop index is the timestamp offset, so flushed chunks
                                    // get distinct names.
                                    if ((chunkedObj.getJSONArray("device_list").length() > 0) && chunkedObj.toString().length() < maxSizeForUpload) {
                                        NetUtils.writeCollectedData(this.reportFolderPath + File.separator + filePrefix + (serverOffsetCTime + i), chunkedObj.toString());
                                        if (!fileTimeStamps.contains(serverOffsetCTime + i)) {
                                            fileTimeStamps.add(serverOffsetCTime + i);
                                        }
                                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Writing as file for " + deviceName + " as fileName=> " + this.reportFolderPath + File.separator + filePrefix + (serverOffsetCTime + i));
                                        chunkedObj = resetChunkedJSONHolder();
                                        addToChunkedJSONObj(chunkedObj, deviceName, deviceInfo, deviceDetails, perfMonsList, interfaceDetails, tempJson);
                                        dcList.add(deviceName);
                                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Adding device : " + deviceName + " after a reset to " + dcList + ", expectedLengthAfterAddition : " + chunkedObj.toString().length() + ", MaxAllowed: " + maxSizeForUpload);
                                    } else {
                                        nonDcList.add(deviceName);
                                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Skipping write @ELSE for " + deviceName + ", size : " + tempJson.toString().length() + ", MaxAllowed: " + maxSizeForUpload);
                                    }
                                }
                            }
                        } else {
                            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: deviceName missing in deviceInfo: " + deviceInfo);
                        }
                    }
                    if ((chunkedObj.getJSONArray("device_list").length() > 0) && chunkedObj.toString().length() < maxSizeForUpload) {
                        // The final chunk uses base plus the device count plus one, which is above
                        // every loop index and so cannot share a name with a flushed chunk.
                        NetUtils.writeCollectedData(this.reportFolderPath + File.separator + filePrefix + (serverOffsetCTime + (deviceList.length() + 1)), chunkedObj.toString());
                        fileTimeStamps.add(serverOffsetCTime + (deviceList.length() + 1));
                        if (!fileTimeStamps.contains(serverOffsetCTime + (deviceList.length() + 1))) {
                            fileTimeStamps.add(serverOffsetCTime + (deviceList.length() + 1));
                        }
                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Writing as file for orphanedChunk and fileName=> " + this.reportFolderPath + File.separator + filePrefix + (serverOffsetCTime + (deviceList.length() + 1)) + ", deviceObj added are " + chunkedObj.getJSONObject("device_details"));
                    } else {
                        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Skipping write for orphanedChunk,  size: " + chunkedObj.toString().length() + ", MaxAllowed: " + maxSizeForUpload + ", deviceObj skipped are " + chunkedObj.getJSONObject("device_details"));
                    }

                    EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Final Added Devices for DC " + dcList + ", NDC:: WC:: Final Skipped Devices for DC " + nonDcList);
                }
            } else {
                EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Skipping all devices(" + deviceList + ") as consolidatedJSON length is empty : " + consolidatedJSON.length());
            }
        } catch (Exception e) {
            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: WC:: Exception in datacollection flow writeJsonToFile " + e);
            e.printStackTrace();
        }
    }

    /**
     * Copies one device's sections into the chunk, looking each up by deviceName, and takes
     * interface details from the precomputed slice. The chunk must come from
     * resetChunkedJSONHolder, since getJSONArray and getJSONObject throw when a section key is
     * missing; such a failure is logged and leaves the chunk partly filled.
     */
    private void addToChunkedJSONObj(JSONObject chunkedObj, String deviceName, JSONObject deviceInfo, JSONObject deviceDetails, JSONObject perfMonsList, JSONObject interfaceDetails, JSONObject tempJson) {
        try {
            chunkedObj.getJSONArray("device_list").put(deviceInfo);

            if (deviceDetails.has(deviceName)) {
                chunkedObj.getJSONObject("device_details").put(deviceName, deviceDetails.getJSONObject(deviceName));
            }
            if (perfMonsList != null && perfMonsList.has(deviceName)) {
                chunkedObj.getJSONObject("perfMon_list").put(deviceName, perfMonsList.getJSONObject(deviceName));
            }
            if (interfaceDetails.has("interface_list") && interfaceDetails.getJSONObject("interface_list").has(deviceName)) {
                chunkedObj.getJSONObject("interface_list").put(deviceName, interfaceDetails.getJSONObject("interface_list").getJSONArray(deviceName));
            }
            if (tempJson.has("interface_details") && tempJson.getJSONObject("interface_details").length() > 0) {
                Set<String> intfNameKeys = tempJson.getJSONObject("interface_details").keySet();
                for (String key : intfNameKeys) {
                    chunkedObj.getJSONObject("interface_details").put(key, tempJson.getJSONObject("interface_details").getJSONObject(key));
                }
            }

        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in datacollection flow addToChunkedJSONObj " + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one device's slice of the merged data, used both to measure its size and as the
     * source of its interface details. Interface names come from the device's interface list
     * without duplicates or empty names, and only details for those names are copied;
     * interface_details is added only when at least one name was found.
     */
    private JSONObject getTempJson(JSONObject deviceInfo, String deviceName, JSONObject deviceDetails, JSONObject perfMonsList, JSONObject interfaceDetails) {
        JSONObject tempJSON = new JSONObject();
        if (deviceInfo != null) {
            tempJSON.put("device_list", deviceInfo);

            if (deviceDetails != null && deviceDetails.length() > 0) {
                if (deviceDetails.has(deviceName)) {
                    tempJSON.put("device_details", deviceDetails.getJSONObject(deviceName));
                }
            }
            if (perfMonsList != null && perfMonsList.length() > 0) {
                if (perfMonsList.has(deviceName)) {
                    tempJSON.put("perfMon_list", perfMonsList.getJSONObject(deviceName));
                }
            }
            List<String> intfNames = new ArrayList<>();
            if (interfaceDetails != null && interfaceDetails.length() > 0) {
                if (interfaceDetails.has("interface_list") && interfaceDetails.getJSONObject("interface_list").has(deviceName)) {
                    JSONArray interface_list = interfaceDetails.getJSONObject("interface_list").getJSONArray(deviceName);
                    tempJSON.put("interface_list", interface_list);
                    if (interface_list.length() > 0) {
                        for (int j = 0; j < interface_list.length(); j++) {
                            String intfName = interface_list.getJSONObject(j).getString("name");
                            if (intfName != null && !intfName.isEmpty() && !intfNames.contains(intfName)) {
                                intfNames.add(intfName);
                            }
                        }
                    }
                }
            }
            JSONObject intfDetailsJson = new JSONObject();
            if (interfaceDetails != null && interfaceDetails.length() > 0) {
                if (interfaceDetails.has("interface_details") && intfNames.size() > 0) {
                    for (String intfName : intfNames) {
                        if (interfaceDetails.getJSONObject("interface_details").has(intfName)) {
                            intfDetailsJson.put(intfName, interfaceDetails.getJSONObject("interface_details").getJSONObject(intfName));
                        }
                    }
                    tempJSON.put("interface_details", intfDetailsJson);
                }
            }
        }
        return tempJSON;
    }

    /**
     * Every chunk starts with these five empty sections, which addToChunkedJSONObj requires.
     */
    private JSONObject resetChunkedJSONHolder() {
        JSONObject chunkedObj = new JSONObject();
        chunkedObj.put("device_list", new JSONArray());
        chunkedObj.put("device_details", new JSONObject());
        chunkedObj.put("perfMon_list", new JSONObject());
        chunkedObj.put("interface_list", new JSONObject());
        chunkedObj.put("interface_details", new JSONObject());
        return chunkedObj;
    }

    /**
     * Discovery IDs are attached first so they become part of the device list that is written or
     * consolidated. sendType 1 collects no monitors and consolidates with a null monitor list. The
     * device list file is written after collection because collectDeviceDetails adds pingResult,
     * uptime and isSNMPPolling to its entries. The result is whatever makeZipFile returns.
     */
    public boolean startNetworkDataCollection() {
        addNeededIds();
        if (sendType == 1) {
            JSONObject deviceDetails = collectDeviceDetails(deviceList);
            JSONObject interfaceList = collectListInterfaceOfDevice(deviceList);
            JSONObject interfaceDetails = collectInterfaceDetails(interfaceList);
            if (NetworkObjectHolder.isWeightedDC())
                consolidateJSON(deviceList, deviceDetails, null, interfaceDetails);
        } else {
            collectRestrictedData(deviceList);
        }

        if (NetworkObjectHolder.printDataBeforeUploading)
            NetUtils.printArrayBeforeUploading("Devices List: " + "device_list_" + serverOffsetCTime, deviceList);

        if (!NetworkObjectHolder.isWeightedDC()) {
            NetUtils.writeCollectedData(this.reportFolderPath + "/device_list_" + serverOffsetCTime, deviceList.toString());
            EUMLog.log(logModule, logPrefix + "Making zip files for " + deviceList.length() + " devices : " + deviceNames.toString());
        }

        return makeZipFile();
    }

    /**
     * Builds one archive per timestamp from the report files whose names match it. When no
     * consolidated file was recorded, the base timestamp is used, which matches the per-stage
     * files of a normal run. The uploader config follows the same flags as the report folder, and
     * the returned flag is the result of the last archive only.
     */
    public boolean makeZipFile() {
        boolean returnFlag = Boolean.TRUE;
        if (fileTimeStamps.isEmpty()) {
            fileTimeStamps.add(serverOffsetCTime);
            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: No fileTimeStamps so adding CT");
        }

        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", this.logPrefix + "NDC:: fileTimeStamps " + Arrays.toString(fileTimeStamps.toArray()));

        FileUploaderConfig fileUploaderConfig;
        if (!isServerDC && isImmediateUpload) {
            fileUploaderConfig = FileUploaderConfig.NETWORK_IMMEDIATE;
        } else if (isServerDC) {
            fileUploaderConfig = FileUploaderConfig.SERVER;
        } else {
            fileUploaderConfig = FileUploaderConfig.NETWORK;
        }
        for (long timeStamp : fileTimeStamps) {
            ArrayList<String> fileNames = NetUtils.filterFile(this.reportFolderPath, timeStamp + "", true);
            returnFlag = fileUploaderConfig.makeZipFile(fileNames, timeStamp, uniqueDcId, logModule, logPrefix);
        }
        return returnFlag;
    }

    /**
     * Expired discovery IDs are removed first. Only devices with s247Id "-1" are handled: IDs are
     * looked up by device name, then by IP, and when neither key exists, by the device's discovery
     * profile names, where anyMatch stops at the first profile that has IDs. A failure for one
     * device is logged and the loop continues.
     */
    private void addNeededIds() {
        DiscoveryIds.removeExpiredIds();
        for (int i = 0; i < deviceList.length(); i++) {
            try {
                JSONObject device = deviceList.getJSONObject(i);
                String deviceIp = device.optString("ipaddress");
                String deviceName = device.optString("deviceName");
                if (device.optString("s247Id").equals("-1")) {
                    Set<String> profiles = null;
                    if (!NetworkObjectHolder.discoveryIds.containsKey(deviceName) && !NetworkObjectHolder.discoveryIds.containsKey(deviceIp)) {
                        profiles = getProfileNamesForIpAddress(deviceIp);
                        if (profiles != null)
                            profiles.stream().anyMatch(profile -> {
                                if (NetworkObjectHolder.discoveryIds.containsKey(profile)) {
                                    DiscoveryIds ids = NetworkObjectHolder.discoveryIds.get(profile);
                                    updateIdsForDevice(ids, device, deviceName);
                                    return true;
                                }
                                return false;
                            });
                    } else {
                        DiscoveryIds ids = null;
                        if (NetworkObjectHolder.discoveryIds.containsKey(deviceName))
                            ids = NetworkObjectHolder.discoveryIds.get(deviceName);
                        else
                            ids = NetworkObjectHolder.discoveryIds.get(deviceIp);

                        updateIdsForDevice(ids, device, deviceName);
                    }
                    // This fallback runs only when the lookups above set no ID at all; every key
                    // is compared after normalising with getProperDeviceName, several keys can
                    // match, and a later match overwrites earlier values.
                    if (!device.has("rule_id") && !device.has("tag_ids") && !device.has("zuid")) {
                        NetworkObjectHolder.discoveryIds.forEach((deviceNameKey, discoveryId) -> {
                            String properDeviceName = NetUtils.getProperDeviceName(deviceNameKey);
                            if (properDeviceName.equals(deviceName) || properDeviceName.equals(NetUtils.getProperDeviceName(deviceName))) {
                                updateIdsForDevice(discoveryId, device, properDeviceName);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                EUMLog.log(logModule, logPrefix + "Exception in adding IDs for devices");
            }
        }
    }

    /**
     * Copies only the non-null rule ID, tags and ZUID into the device entry, so an ID missing here
     * leaves any earlier value in place. A null ids object ends in the logged catch.
     */
    private void updateIdsForDevice(DiscoveryIds ids, JSONObject device, String deviceNameOrIP) {
        try {
            if (ids.ruleId != null) {
                EUMLog.log("NETWORK", "Found Rule ID for " + deviceNameOrIP);
                device.put("rule_id", ids.ruleId);
            }
            if (ids.tags != null) {
                EUMLog.log("NETWORK", "Found tags for " + deviceNameOrIP);
                device.put("tag_ids", ids.tags);
            }
            if (ids.zuid != null) {
                EUMLog.log("NETWORK", "Found ZUID for " + deviceNameOrIP);
                device.put("zuid", ids.zuid);
            }
        } catch (Exception e) {
            EUMLog.log(logModule, logPrefix + "Exception in updating IDs for devices: " + deviceNameOrIP);
        }
    }

    /**
     * Runs the collection and logs its duration in milliseconds, then, regardless of the zip
     * result, passes the filter's gathered interfaces, monitors, BGP peers, tunnels, hardware
     * sensors and stack switches, with this batch's device names as a set, to the discovery flow.
     */
    @Override
    public void run() {
        Long startTime = new Date().getTime();
        startNetworkDataCollection();
        EUMLog.log(logModule, logPrefix + "NDC Thread completed " + (new Date().getTime() - startTime) + "ms.");

        NetworkDiscoveryManager.sendDataToDiscoveryFlow(filter.getIntfsToBeSentToNetworkDiscoveryFlow(), filter.getPerfsToBeSentToNetworkDiscoveryFlow(), filter.getbgpPeersToBeSentToNetworkDiscoveryFlow(),
                filter.getTunnelsToBeSentToNetworkDiscoveryFlow(), filter.getHardwareSensorsToBeSentToNetworkDiscoveryFlow(), filter.getStackSwitchesToBeSentToNetworkDiscoveryFlow(), new HashSet<>(deviceNames), isServerDC);
    }
}
