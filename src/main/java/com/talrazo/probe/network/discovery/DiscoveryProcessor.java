/*
 * Runs one discovery job from start to finish on the thread that calls run(). It fetches and
 * decrypts the job config through DiscoveryDataService, then either applies a bulk update or runs
 * network device discovery followed by NCM and netflow discovery. The network step fills
 * devicesToEnableNcmAndNetflow with the IPs of the non-server devices it reports, and the NCM and
 * netflow steps read that set, so network discovery has to finish first. Results, status events
 * and timed-out device names go into static collections shared by every instance, each result
 * tagged with discoveryId. Progress is pushed at most every 20 seconds unless forced, while up to
 * three worker threads drain the per-job device queues.
 */
package com.talrazo.probe.network.discovery;

import com.google.common.collect.ConcurrentHashMultiset;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.ncm.startup.NCMDeviceHandler;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMConstants;
import com.talrazo.probe.netflow.util.NetflowDiscoveryHandler;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.DeviceTemplatesUtil;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.NetworkSchedulers;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.sync.ValidateDeviceConfigInOpm;

import inet.ipaddr.IPAddressString;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new instance is built for each job from that job's key/value config. Its instance collections
 * build up across the phases of a single run and are never reset.
 */
public class DiscoveryProcessor implements Runnable {
    // Instance variables
    private final String logPrefix = "[DiscoveryProcessor]:";
    
    // Defaults
    protected String discoveryId = null;
    private int discoveryStatus = DiscoveryConstants.NETWORK_DISCOVERY_IN_PROGRESS;
    private Long discoveryStartTime = null;
    /**
     * The bulk fields below are filled only when is_bulk_action is "true". For a normal discovery
     * they stay null and are passed to DiscoveryDataService that way.
     */
    private boolean isBulkAction = false;
    private String bulkActionReportId = null;
    private String bulkActionType = null;
    private JSONArray devicesToUpdate = null;
    /**
     * These four queues are static, so every DiscoveryProcessor in the process appends to the same
     * ones. Entries carry the discovery id so readers can tell jobs apart. This class only adds to
     * them; readers reach them through the getters.
     */
    private static ConcurrentLinkedQueue<JSONObject> discoveredNetworkDevices = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<JSONObject> discoveredNcmDevices = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<JSONObject> discoveredNetflowDevices = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<JSONObject> discoveryStatusMap = new ConcurrentLinkedQueue<>();
    private final RestAPIClient restAPIClient = new RestAPIClient();
    private final NCMAPIClient ncmapiClient = new NCMAPIClient();
    /**
     * Filled only in shallow mode by processDiscoveryData, keyed by the identifiers in the
     * discovery data file. It is read back when network device records are built.
     */
    protected JSONObject discoveryDeviceDetails = null;
    /**
     * IPs already seen in the device list. The range scanner checks it so each device is evaluated
     * only once, and the whole set is later handed to the interface rediscovery task.
     */
    private final HashSet<String> deviceListInOpm = new HashSet<>();
    /**
     * IPs of non-server devices reported by a normal (non-bulk) network discovery. NCM discovery
     * takes its device list from this set, and netflow filtering keeps or flags these IPs. The
     * bulk path fills the set directly, and enableNetflowForDevices replaces it.
     */
    private Set<String> devicesToEnableNcmAndNetflow = new HashSet<>();
    /**
     * Rows of monitors_list waiting to be added. BulkNetworkDiscoveryProcessor threads remove from
     * it until it is empty.
     */
    private final ConcurrentLinkedQueue<Object> networkDevicesToBeDiscovered = new ConcurrentLinkedQueue<>();
    /**
     * Device identifiers waiting for NCM discovery. NcmDiscoveryProcessor threads remove from it
     * until it is empty.
     */
    private final ConcurrentLinkedQueue<String> devicesToEnableNcm = new ConcurrentLinkedQueue<>();
    private DiscoveryConfig discoveryConfig = null;
    /**
     * Credential test results keyed by device name. DiscoveryUtil.testAndUpdateNetworkCredentials
     * fills it in the bulk path, and it is read to attach a cred_result to devices that still fail
     * SNMP.
     */
    private HashMap<String, JSONObject> networkCredTestResult = new HashMap<>();
    /**
     * Kept as doubles so the range scanner can add fractional progress inside a chunk. The totals
     * start at 1 so the percentage has a non-zero divisor before a phase sets its real total.
     */
    private double[] networkDiscoveryProgress = {0, 1}; // 1st element - Number of devices discovered, 2nd element - total number of devices
    private int[] ncmDiscoveryProgress = {0, 1}; // 1st element - Number of devices discovered, 2nd element - total number of devices
    /**
     * Time of the last progress push. updateDiscoveryProgress uses it to allow at most one push
     * per 20 seconds.
     */
    private long progressUpdateTime = 0L;
    /**
     * Static and shared across jobs. Being a multiset, it counts a device once per timeout rather
     * than storing it once.
     */
    private static ConcurrentHashMultiset<String> discoveryTimedOutDevices = ConcurrentHashMultiset.create();
    
    // Getters
    protected static ConcurrentLinkedQueue<JSONObject> getDiscoveredNetworkDevices() {
        return DiscoveryProcessor.discoveredNetworkDevices;
    }
    protected static ConcurrentLinkedQueue<JSONObject> getDiscoveredNcmDevices() {
        return DiscoveryProcessor.discoveredNcmDevices;
    }
    protected static ConcurrentLinkedQueue<JSONObject> getDiscoveredNetflowDevices(){
        return DiscoveryProcessor.discoveredNetflowDevices;
    }
    protected static ConcurrentLinkedQueue<JSONObject> getDiscoveryStatusMap() {
        return DiscoveryProcessor.discoveryStatusMap;
    }
    private Set<String> getDevicesToEnableNcmAndNetflow() {
        return devicesToEnableNcmAndNetflow;
    }
    
    /**
     * Reads discovery_id and the optional bulk keys. report_id and action_type default to "0", and
     * devices_to_update defaults to an empty JSON array. A devices_to_update value that is not a
     * JSON array makes the JSONArray constructor throw here, before the job runs.
     */
    protected DiscoveryProcessor(Map<String, String> discoveryConf) {
        discoveryId = discoveryConf.get("discovery_id");
        discoveryStartTime = System.currentTimeMillis();
        isBulkAction = Boolean.parseBoolean(discoveryConf.getOrDefault("is_bulk_action", "false"));
        if (isBulkAction) {
            bulkActionReportId = discoveryConf.getOrDefault("report_id", "0");
            bulkActionType = discoveryConf.getOrDefault("action_type", "0");
            devicesToUpdate = new JSONArray(discoveryConf.getOrDefault("devices_to_update", "[]"));
        }
    }
    /**
     * Each call appends a new event stamped with the current time instead of replacing an earlier
     * one, so the reader sees every transition in order. A normal run queues IN_PROGRESS and later
     * COMPLETED for the same id.
     */
    protected void setDiscoveryStatus(int discoveryStatus) {
        this.discoveryStatus = discoveryStatus;
        JSONObject status = new JSONObject();
        status.put("id", discoveryId);
        status.put("status", discoveryStatus);
        status.put("time", System.currentTimeMillis());
        DiscoveryProcessor.discoveryStatusMap.add(status);
    }
    
    /**
     * Throttled form used from loops and worker threads. It pushes only when 20 seconds have
     * passed since the last push.
     */
    protected void updateDiscoveryProgress() {
        updateDiscoveryProgress(false);
    }
    /**
     * Synchronized because the range scanner thread and up to three worker threads call it at the
     * same time. Each percentage is done/total*100, rounded; for example, 3 of 8 CSV rows gives
     * round(37.5) = 38. A phase whose total was set to 0 divides 0 by 0.0, which gives NaN, and
     * Math.round(NaN) returns 0. The push runs DiscoveryDataService synchronously on the caller's
     * thread.
     */
    protected synchronized void updateDiscoveryProgress(boolean isImmediate) {
        try {
            if (System.currentTimeMillis() - progressUpdateTime > 20000L || isImmediate) {
                JSONObject progressObj = new JSONObject();
                progressObj.put("id", discoveryId);
                progressObj.put("report_id", DiscoveryManager.getDiscoveryInstanceMap().getString(discoveryId));
                progressObj.put("time", System.currentTimeMillis());
                progressObj.put("networkDiscoveryProgress", Math.round(networkDiscoveryProgress[0] * 100.0 / networkDiscoveryProgress[1]));
                if (discoveryConfig.isNcmEnabled())
                    progressObj.put("ncmDiscoveryProgress", Math.round(ncmDiscoveryProgress[0] * 100.0 / ncmDiscoveryProgress[1]));
                EUMLog.log("NETWORK", logPrefix+"Updating discovery progress: "+progressObj);
                // The timestamp is taken before sending, so a push that fails still counts toward
                // the 20-second window.
                progressUpdateTime = System.currentTimeMillis();
                DiscoveryDataService discoveryDataService = new DiscoveryDataService(discoveryId, progressObj.toString());
                discoveryDataService.run();
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while updating discovery progress");
            e.printStackTrace();
        }
    }
    
    public static ConcurrentHashMultiset<String> getDiscoveryTimedOutDevices() {
        return discoveryTimedOutDevices;
    }
    
    /**
     * Steps in order: module check, config fetch, the chosen discovery phases, a final COMPLETED
     * status with a forced progress push, then cleanup. Any exception in the phases becomes a
     * FAILED status. The cleanup after the try block runs after success, failure and module-down
     * alike.
     */
    @Override
    public void run() {
        try {
            if (!NetworkObjectHolder.getModuleCurrentStatus()) {
                EUMLog.log("NETWORK", logPrefix+"Network module is down. So cannot run discovery.");
                setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_MODULE_DOWN_ERROR);
            } else {
                DiscoveryDataService discoveryDataService = new DiscoveryDataService(discoveryId, isBulkAction, bulkActionReportId, bulkActionType, devicesToUpdate);
                discoveryDataService.run();
                // A null or empty payload from the server is treated as a bad config. The job ends
                // with FAILED and no phase runs.
                if (discoveryDataService.getDiscoveryData() != null && !discoveryDataService.getDiscoveryData().isEmpty()) {
                    // The payload arrives encrypted; it is decrypted and parsed as JSON here. If
                    // either step fails, the outer catch records FAILED.
                    discoveryConfig = new DiscoveryConfig(new JSONObject(NetflowUtil.decrypt(discoveryDataService.getDiscoveryData())));
                    if (isBulkAction) {
                        setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_BULK_ACTION_IN_PROGRESS);
                        doBulkAction();
                    } else {
                        setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_IN_PROGRESS);
                        // With NCM-only set, network discovery is skipped. The NCM step then takes
                        // device names from monitors_list instead of from
                        // devicesToEnableNcmAndNetflow.
                        if (!discoveryConfig.isNcmOnly()) {
                            startNetworkDiscovery();
                        }
                        
                        // Netflow runs before NCM in a full discovery and after NCM in a shallow
                        // one. In both cases it follows the network step, because
                        // filterNetflowData reads devicesToEnableNcmAndNetflow.
                        if (discoveryConfig.isNetflowEnabled() && !discoveryConfig.isShallowDiscovery()) {
                            startNetflowDiscovery();
                        }
                        
                        if (discoveryConfig.isNcmEnabled()) {
                            startNcmDiscovery();
                        }
                        
                        if (discoveryConfig.isNetflowEnabled() && discoveryConfig.isShallowDiscovery()) {
                            startNetflowDiscovery();
                        }
                    }
                    setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_COMPLETED);
                    // Forced push, so the final percentages go out even if the last throttled push
                    // was less than 20 seconds ago.
                    updateDiscoveryProgress(true);
                } else {
                    EUMLog.log("NETWORK", logPrefix+"Received invalid discovery config from server: "+discoveryDataService.getDiscoveryData());
                    setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_FAILED_ERROR);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception occurred during discovery");
            e.printStackTrace();
            setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_FAILED_ERROR);
        }
        // Cleanup cancels the status update task, tells DiscoveryManager this id is finished, then
        // schedules follow-up syncs. These lines sit outside the try, so every outcome reaches
        // them.
        DiscoveryStatusUpdater.cancelStatusUpdateTask();
        DiscoveryManager.finishDiscovery(discoveryId);
        IPAMUtil.scheduleRouterSwitchSyncTask();
        try {
            EUMLog.log("NETWORK", "SCHEDULING FEATURE TEMPLATE ADDITION HERE :: ");
            // The feature template task receives the IP set collected by this job and runs after
            // the default feature delay.
            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("DEVICEFEATURELIST", devicesToEnableNcmAndNetflow), NetworkObjectHolder.featureDefaultSchedulerDelay, 0L);
        } catch (Exception e) {
            EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", logPrefix+"Exception in scheduling task");
            e.printStackTrace();
        }
    }
    
    // Network Discovery functions
    private void startNetworkDiscovery() throws Exception {
        EUMLog.log("NETWORK", logPrefix+"-------Starting Network Discovery-------");
        Map<String, String> configMap = discoveryConfig.getNetworkDiscoveryData();
        // credentialName takes precedence over credentialNames. Both are comma-separated, so "a,b"
        // yields two names. If neither key is present, get returns null and split throws.
        String[] credentialsArr = configMap.containsKey("credentialName") ? configMap.get("credentialName").split(",") : configMap.get("credentialNames").split(",");
        Map<String, String> credentialsInOpm = restAPIClient.listAllCrentialsShort();
        Set<String> credsInOpm = credentialsInOpm.keySet();
        // A single missing name triggers NetworkSyncStarter.syncCredentials before any device is
        // added or discovered.
        if (!credsInOpm.containsAll(Arrays.asList(credentialsArr))) {
            NetworkSyncStarter.syncCredentials();
        }
        
        switch (discoveryConfig.getDiscoveryMode()) {
            case "1":
                EUMLog.log("NETWORK", logPrefix+"Add single device call");
                // The total is still the default 1, so 0.25 shows as 25 percent while the single
                // add call blocks.
                networkDiscoveryProgress[0] = 0.25; // To indicate some progress until the add device call returns
                updateDiscoveryProgress();
                addNetworkDevice(configMap);
                break;
            case "2":
                EUMLog.log("NETWORK", logPrefix+"Discovery Method - Range Discovery");
                // Each chunk map holds rangeDetails and, for CIDR input, netmask. An empty list
                // means the whole range is discovered in one call with the original config.
                List<HashMap<String, String>> splitIpRanges = DiscoveryUtil.splitRangeIntoChunks(discoveryConfig.getDiscoveryConfig());
                DateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SS");
                
                // Handling discovery range which are already present in OPM but those that might not be added to Site24x7
                EUMLog.log("NETWORK", logPrefix+"Activating devices which are present in the given IPRange");
                // Devices already in the range are activated and reported right away with error 0.
                // Adding them to deviceListInOpm first stops the range scanner from reporting them
                // a second time.
                List<String> existingDevices = NetUtils.activateDevicesInDiscoveryRange(configMap);
                deviceListInOpm.addAll(existingDevices);
                addToDiscoveredNetworkDevices(existingDevices, 0);
                
                if (splitIpRanges.isEmpty()) {
                    addNetworkDevicesInRange(configMap);
                    networkDiscoveryProgress[0] = 1;
                    updateDiscoveryProgress();
                } else {
                    // The total becomes the chunk count, so each finished chunk adds one whole
                    // step. The scanner thread adds fractions between steps.
                    networkDiscoveryProgress[1] = splitIpRanges.size();
                    for (int i = 0 ; i < splitIpRanges.size(); i++) {
                        HashMap<String, String> rangeDetails = splitIpRanges.get(i);
                        // A copy, so per-chunk keys never leak into configMap or into the next
                        // chunk.
                        HashMap<String, String> configMapCopy = new HashMap<>(configMap);
                        // Each chunk gets its own profile name: "Profile_" plus the formatted
                        // current time and a random number from 0 to 9999, which makes a clash
                        // between chunks unlikely. In shallow mode, processDiscoveryData reads the
                        // result file named after this profile.
                        configMapCopy.put("profileName", "Profile_"+dateFormat.format(new Date())+"_"+(int)(Math.random()*10000));
                        configMapCopy.put("rangeDetails", rangeDetails.get("rangeDetails"));
                        if (discoveryConfig.isCidrDiscover()) {
                            configMapCopy.put("netmask", rangeDetails.get("netmask"));
                        }
                        EUMLog.log("NETWORK", logPrefix+"Starting discovery for range: "+configMapCopy);
                        addNetworkDevicesInRange(configMapCopy);
                        networkDiscoveryProgress[0] = i+1;
                        updateDiscoveryProgress();
                    }
                }
                break;
            case "3":
                EUMLog.log("NETWORK", logPrefix+"Discovery Method - CSV");
                addNetworkDevicesFromCsv();
                break;
        }
        // Runs at once, with every IP the network step saw, including devices that already
        // existed.
        NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("REDISCOVERINTERFACESFORNEWDEVICES",deviceListInOpm),0L,0L);
    }
    
    /**
     * Adds or re-manages one device and reports it with an error code. The codes are 0 for
     * success, 1 when the device type does not exist, 2 for a "not present in the" response, and 4
     * for any other failure, including an add that timed out and never appeared. If an exception
     * is thrown, it is logged and the device is not reported at all.
     */
    private void addNetworkDevice(Map<String, String> configMap) {
        int errorCode = 0;
        String errorMsg = "";
        try {
            String templateName = configMap.get("type");
            // A named template that is not yet in place triggers a template sync before the add,
            // so the association at the end can find it.
            if (templateName != null && !templateName.isEmpty() && !DeviceTemplatesUtil.isTemplateAddedProperly(templateName)) {
                NetworkSyncStarter.syncTemplates();
            }
            String hostOrIpName = configMap.get("deviceName");
            // A non-null result is the existing device's name. That device is set to managed and
            // rediscovered instead of being added again, using "Public" as the credential when
            // none was given.
            String deviceName = DiscoveryUtil.checkIfDeviceExists(hostOrIpName);
            String opmDeviceName = deviceName != null ? deviceName : hostOrIpName;
            if (deviceName != null) {
                EUMLog.log("NETWORK", logPrefix+"Device already exists so managing it :"+deviceName);
                Map<String, String> manageConfig = new HashMap<>();
                manageConfig.put("name", deviceName);
                manageConfig.put("manage", "true");
                String resultString = restAPIClient.setManaged(manageConfig);
                EUMLog.log("NETWORK", logPrefix+"Device manage result: "+ resultString);
                DiscoveryUtil.rediscoverUnknownDevice(deviceName,false,configMap.getOrDefault("credentialName","Public"),restAPIClient);
            } else {
                deviceName = hostOrIpName;
                String resultString = restAPIClient.addDevice(configMap);
                JSONObject resultJson = new JSONObject(resultString);
                JSONObject opmDevice = null;
                // On success the response may carry a different deviceName than the one requested.
                // That resolved name is used for the template association and for the IP lookup
                // below.
                if(resultJson.has("device")) {
                    opmDevice = resultJson.getJSONObject("device");
                    if (opmDevice != null && opmDevice.has("deviceName")) {
                        opmDeviceName = opmDevice.getString("deviceName");
                        deviceName = configMap.get("deviceName");
                        if (!deviceName.equals(opmDeviceName)) {
                            EUMLog.log("NETWORK", logPrefix+"Device added as "+deviceName+" during discovery has been resolved into "+opmDeviceName+"in OPM");
                            deviceName = opmDeviceName;
                        }
                    }
                } else if (resultJson.has("error") && Objects.equals(resultJson.optJSONObject("error").optString("code"), "5123")) {
                    EUMLog.log("NETWORK", String.format("[%s]: Device already exists so managing it: %s", logPrefix, deviceName));
                    deviceName = resultJson.optJSONObject("error").optString("deviceName", hostOrIpName);
                    Map<String, String> config = new HashMap<>();
                    config.put("name", deviceName);
                    config.put("manage", "true");
                    resultString = restAPIClient.setManaged(config);
                    EUMLog.log("NETWORK", String.format("[%s]: Device manage result: %s", logPrefix, resultString));
                    DiscoveryUtil.rediscoverUnknownDevice(deviceName, false, configMap.getOrDefault("credentialName", "Public"), restAPIClient);
                } else if (resultString.toLowerCase().contains("does not exist") && resultString.toLowerCase().contains("specified device type")) {
                    errorCode = 1;
                } else if (resultString.toLowerCase().contains("not present in the")) {
                    errorCode = 2;
                } else if (resultString.toLowerCase().contains("take a longer time than usual")) {
                    // This can block the calling thread for about 15 minutes while it polls. A
                    // device that shows up within that time counts as success.
                    boolean isAdded = checkIfDeviceIsAdded(deviceName);
                    errorCode = isAdded ? 0 : 4;
                } else {
                    errorCode = 4;
                }
                // Set for every add response, including successful ones, so any record that
                // carries an error code also carries the raw server text as error_msg.
                errorMsg = resultString;
                EUMLog.log("NETWORK", logPrefix + "Add device result :" + resultString + (errorCode > 0 ? errorCode : ""));
            }
            // Association runs even when the add reported an error, and it uses the name the
            // device store resolved.
            if (templateName != null && !templateName.isEmpty()) {
                Map<String, String> tempConfigMap = new HashMap<>();
                tempConfigMap.put("selectedDevices", opmDeviceName);
                tempConfigMap.put("typeName", templateName);
                EUMLog.log("NETWORK", logPrefix+"Template association result for "+deviceName+": "+ restAPIClient.associateDeviceTemplate(tempConfigMap));
            }
            // Records are keyed by IP, so when a device was added by host name, the device summary
            // supplies its ipAddress. If ipAddress is missing, getString throws and the catch
            // below drops the device.
            if (errorCode == 0 && !new IPAddressString(deviceName).isValid()) {
                JSONObject deviceSummary = new JSONObject(restAPIClient.getDeviceSummary(NetUtils.getProperDeviceName(deviceName)));
                deviceName = deviceSummary.getString("ipAddress");
            }
            addToDiscoveredNetworkDevices(deviceName, errorCode, errorMsg);
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while adding device : "+ configMap.get("deviceName"));
            e.printStackTrace();
        }
    }
    
    /**
     * Polls the IP-to-details map up to 15 times, sleeping 60 seconds after each miss, about 15
     * minutes in total; a hit breaks out before sleeping. An interrupt only cuts the current sleep
     * short, and polling continues. A device still missing at the end is added to the static
     * timed-out multiset, and false is returned.
     */
    private boolean checkIfDeviceIsAdded(String deviceName) {
        boolean added = false;
        try {
            for (int i = 0; i < 15; i++) {
                if (DiscoveryUtil.getIpToDetailsMap().containsKey(discoveryConfig.getIpForDevice(deviceName))) {
                    EUMLog.log("NETWORK", logPrefix+"Device check " + i + "/15 : " + deviceName + " added successfully");
                    added = true;
                    break;
                } else {
                    EUMLog.log("NETWORK", logPrefix+"Device check " + i + "/15 : " + deviceName + " not added yet, waiting for 1 min before rechecking");
                }
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    EUMLog.log("NETWORK", logPrefix+"Thread interrupted in checkIfDeviceIsAdded");
                }
            }
            if (!added) {
                EUMLog.log("NETWORK", logPrefix+"Device "+ deviceName +" not added even after retries, marking it as timed out");
                getDiscoveryTimedOutDevices().add(deviceName);
            }
            return added;
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while checking timedout device in checkIfDeviceIsAdded");
        }
        return added;
    }
    
    /**
     * Discovers one range. In a full discovery, a scanner thread reports new devices while the
     * blocking discover call runs. When the call returns, the thread is interrupted and joined,
     * then one last scan catches devices added at the very end. In shallow mode no scanner runs,
     * and devices come from the result file named by profileName.
     */
    private void addNetworkDevicesInRange(Map<String, String> configMap) throws Exception {
        EUMLog.log("NETWORK", logPrefix+"Activating devices which are present in the given IPRange");
        // Repeated for each chunk with that chunk's config. Devices in the chunk that already
        // exist are activated, and the unknown or non-SNMP ones are rediscovered, before the new
        // discovery starts.
        List<String> existingDevices = NetUtils.activateDevicesInDiscoveryRange(configMap);
        deviceListInOpm.addAll(existingDevices);
        rediscoverExistingDevices(existingDevices, configMap);
        String resultString = "Error in ADD_NETWORK";
        Thread thread = null;
        if (!discoveryConfig.isShallowDiscovery()) {
            thread = getDevicesScannerThread(configMap);
            thread.start();
        }
        // applyFilter must be the string "true" (in any case) to select the filtered discover
        // call.
        if (configMap.containsKey("applyFilter") && Boolean.parseBoolean(configMap.get("applyFilter"))) {
            EUMLog.log("NETWORK", logPrefix+"Adding network device with filter");
            resultString = restAPIClient.discoverNetworkWithFilter(configMap);
        } else {
            resultString = restAPIClient.discoverNetwork(configMap);
        }
        
        if (discoveryConfig.isShallowDiscovery()) {
            processDiscoveryData(configMap.get("profileName"));
        } else {
            thread.interrupt();
            // Joining before the final scan ensures the scanner thread and this thread never
            // update deviceListInOpm, a plain HashSet, at the same time.
            thread.join();
            scanNetworkDevicesFromCurrentDiscovery(configMap);
        }
        EUMLog.log("NETWORK", logPrefix+"Add network result :"+resultString);
        EUMLog.log("NETWORK", logPrefix+"Devices discovered from current discovery: "+getDevicesToEnableNcmAndNetflow());
    }
    
    /**
     * Rediscovers devices whose type is "unknown" or whose SNMP flag is false, then reports each
     * IP with error 0. A device with no details at all also counts as SNMP-failed and is
     * rediscovered, while a missing isSNMP key counts as success. This path uses the
     * credentialNames key, defaulting to "Public".
     */
    private void rediscoverExistingDevices(List<String> existingDevices, Map<String, String> configMap) {
        try {
            EUMLog.log("NETWORK", logPrefix+"Rediscovering existing unmonitored devices in the discovery range to apply credentials and templates if any. DeviceList: "+ existingDevices);
            Map<String, JSONObject> ipToDetailsMap = DiscoveryUtil.getIpToDetailsMap();
            for (String ip : existingDevices) {
                JSONObject deviceDetails = ipToDetailsMap.get(ip);
                boolean isUnknownDevice = deviceDetails != null && "unknown".equalsIgnoreCase(deviceDetails.optString("type",""));
                boolean isSnmpSuccess = deviceDetails != null && deviceDetails.optBoolean("isSNMP",true);
                if (isUnknownDevice || !isSnmpSuccess) {
                    DiscoveryUtil.rediscoverUnknownDevice(ip,false,configMap.getOrDefault("credentialNames","Public"),restAPIClient);
                }
                addToDiscoveredNetworkDevices(ip, 0, null);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while rediscovering devices in range discovery");
            e.printStackTrace();
            // On failure the whole list is reported again, so IPs already reported earlier in the
            // loop are queued twice.
            addToDiscoveredNetworkDevices(existingDevices, 0);
        }
    }
    
    /**
     * Until NETWORK_DISCOVERY_TOTAL_DURATION has passed, the thread scans, advances progress and
     * sleeps; an interrupt during the sleep ends the loop. The caller starts the thread and must
     * interrupt and join it.
     */
    private Thread getDevicesScannerThread(Map<String, String> configMap) {
        return new Thread(() -> {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < DiscoveryConstants.NETWORK_DISCOVERY_TOTAL_DURATION) {
                scanNetworkDevicesFromCurrentDiscovery(configMap);
                // Moves progress a fifth of the way toward the next whole step: from 2.0 to 2.2,
                // then 2.36, then 2.488, approaching 3. The whole number is set by the main thread
                // when a chunk completes.
                networkDiscoveryProgress[0] = networkDiscoveryProgress[0] + (Math.floor(networkDiscoveryProgress[0]+1) - networkDiscoveryProgress[0])/5;
                updateDiscoveryProgress();
                try {
                    Thread.sleep(DiscoveryConstants.NETWORK_DISCOVERY_SLEEP_DURATION);
                } catch (InterruptedException e) {
                    EUMLog.log("NETWORK", logPrefix+"Sleep interrupted in ADD_NETWORK");
                    break;
                }
            }
        });
    }
    
    /**
     * Fetches the full device list on every call. It reports only IPs that are not yet in
     * deviceListInOpm, have no monitor id under either name or IP (null, empty or "-1"), and lie
     * in the discovery range. Every newly seen IP is marked whatever the outcome, so a device
     * skipped once is never reconsidered by later scans. A bad entry, such as one without
     * ipaddress, is logged and the rest are still processed.
     */
    private void scanNetworkDevicesFromCurrentDiscovery(Map<String, String> configMap) {
        try {
            List<String> newlyAddedDevices = new ArrayList<>();
            JSONArray devicesArray = restAPIClient.getDevicesList();
            for (int i=0; i<devicesArray.length(); i++) {
                JSONObject device = devicesArray.getJSONObject(i);
                try {
                    if (device.has("deviceName")) {
                        String deviceIP = device.getString("ipaddress");
                        String deviceName = device.getString("deviceName");
                        if (!deviceListInOpm.contains(deviceIP)) {
                            // Only devices not yet in Site24x7 and within the discovery range are reported
                            String s24x7IdbyName,s24x7IdbyIp;
                            s24x7IdbyName = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName);
                            s24x7IdbyIp = NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceIP);
                            if((s24x7IdbyName == null || s24x7IdbyName.isEmpty() || "-1".equals(s24x7IdbyName)) && (s24x7IdbyIp == null || s24x7IdbyIp.isEmpty() || "-1".equals(s24x7IdbyIp))) {
                                boolean isDeviceInRange = discoveryConfig.isDeviceInRange(deviceIP);
                                EUMLog.log("NETWORK", logPrefix+"IP: "+ deviceIP+"  "+isDeviceInRange);
                                if (isDeviceInRange) {
                                    newlyAddedDevices.add(deviceIP);
                                }
                            }
                            deviceListInOpm.add(deviceIP);
                        }
                    }
                }catch (Exception e) {
                    EUMLog.log("NETWORK", logPrefix+"Exception while loading devices discovered, device="+device);
                    e.printStackTrace();
                }
            }
            addToDiscoveredNetworkDevices(newlyAddedDevices, 0);
        }catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while loading devices discovered");
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the shallow result file for this profile, stores its JSON in discoveryDeviceDetails,
     * reports every top-level key, then deletes the file. The assignment must come before
     * reporting, because shallow records are looked up in discoveryDeviceDetails. A read or parse
     * error is logged and nothing is reported.
     */
    private void processDiscoveryData(String profileName) {
        try {
            String discoveryData = NetUtils.readFileContents(FilePathConstants.discoveryDataFilePath + profileName + ".txt");
            discoveryDeviceDetails = new JSONObject(discoveryData);
            Iterator<String> devices = discoveryDeviceDetails.keys();
            List<String> deviceList = new ArrayList<>();
            while (devices.hasNext()) {
                deviceList.add(devices.next());
            }
            addToDiscoveredNetworkDevices(deviceList, 0);
            NetUtils.deleteFolder(new File(FilePathConstants.discoveryDataFilePath + profileName + ".txt"));
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while reading discovery data from file");
            e.printStackTrace();
        }
    }
    
    /**
     * Queues every monitors_list row and runs up to three worker threads that add them, then waits
     * for all of them. With no rows, the total becomes 0 and no threads start.
     */
    private void addNetworkDevicesFromCsv() throws Exception {
        JSONArray monitors = discoveryConfig.getDiscoveryConfig().getJSONArray("monitors_list");
        // toList turns each row's JSONObject into a HashMap, which is the type the workers cast
        // each entry back to.
        networkDevicesToBeDiscovered.addAll(monitors.toList());
        networkDiscoveryProgress[1] = networkDevicesToBeDiscovered.size();
        int noOfThreads = Math.min(3, networkDevicesToBeDiscovered.size());
        Thread threads[] = new Thread[noOfThreads];
        for (int threadId = 0; threadId < noOfThreads; threadId++) {
            threads[threadId] = new Thread(new BulkNetworkDiscoveryProcessor(threadId));
            threads[threadId].start();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Worker for CSV rows. Several workers can pass the isEmpty check when only one row is left;
     * the loser's remove throws, the catch logs it, and the loop ends at the next check.
     */
    private class BulkNetworkDiscoveryProcessor implements Runnable {
        private int threadId = -1;
        private BulkNetworkDiscoveryProcessor(int threadId) {
            this.threadId = threadId;
        }
        @Override
        public void run() {
            while (!networkDevicesToBeDiscovered.isEmpty()) {
                try {
                    HashMap<String, String> monitorConfig = (HashMap<String, String>) networkDevicesToBeDiscovered.remove();
                    Map<String, String> configMap = discoveryConfig.getNetworkDiscoveryData();
                    // Rows without device_name are skipped but still counted toward progress, so
                    // the percentage can reach 100.
                    if (monitorConfig.get("device_name") != null && !monitorConfig.get("device_name").isEmpty()) {
                        configMap.put("deviceName", monitorConfig.get("device_name"));
                        String displayName = monitorConfig.get("display_name") != null && !monitorConfig.get("display_name").isEmpty() ? monitorConfig.get("display_name") : monitorConfig.get("device_name");
                        configMap.put("displayName", displayName);
                        EUMLog.log("NETWORK", logPrefix+"BulkNetworkDiscoveryProcessor :: Thread "+threadId+":: Starting Network discovery for "+configMap.get("deviceName"));
                        // A value of "-" or an empty string means the row gives no credential or
                        // type, so the base config's value is kept.
                        if (monitorConfig.containsKey("snmp_credential_name") && !monitorConfig.get("snmp_credential_name").isEmpty() && !monitorConfig.get("snmp_credential_name").equals("-")) {
                            configMap.put("credentialName", monitorConfig.get("snmp_credential_name"));
                        }
                        if (monitorConfig.containsKey("device_type") && !monitorConfig.get("device_type").isEmpty() && !monitorConfig.get("device_type").equals("-")) {
                            configMap.put("type", monitorConfig.get("device_type"));
                        }
                        // Blocks this worker for the whole add, which can include the wait of
                        // about 15 minutes in checkIfDeviceIsAdded.
                        addNetworkDevice(configMap);
                        networkDiscoveryProgress[0]++;
                        updateDiscoveryProgress();
                    } else {
                        EUMLog.log("NETWORK", logPrefix+"Thread "+threadId+":: Skipping discovery for a device as device_name is not present in the config: "+monitorConfig);
                        networkDiscoveryProgress[0]++;
                        updateDiscoveryProgress();
                    }
                } catch (Exception e) {
                    EUMLog.log("NETWORK", logPrefix+"Exception in BulkNetworkDiscoveryProcessor");
                    e.printStackTrace();
                }
            }
        }
    }
    
    // NCM Discovery functions
    private void startNcmDiscovery() {
        try {
            EUMLog.log("NETWORK", logPrefix+"------Starting NCM discovery-----");
            if (discoveryConfig.getDiscoveryMode().equals("3")) {
                discoveryConfig.loadNcmDeviceCredentialOrTemplateIfSelected();
            }
            if (discoveryConfig.isNcmOnly()) {
                JSONArray monitors = discoveryConfig.getDiscoveryConfig().getJSONArray("monitors_list");
                for (int i = 0; i < monitors.length(); i++) {
                    // A missing device_name yields an empty string, which is still queued.
                    devicesToEnableNcm.add(monitors.getJSONObject(i).optString("device_name"));
                }
            } else {
                devicesToEnableNcm.addAll(getDevicesToEnableNcmAndNetflow());
            }
            
            JSONObject serverSettings = new JSONObject(ncmapiClient.getNCMServerSettings());
            discoveryConfig.isScpRunning = serverSettings.getBoolean("SCP_RUNNING");
            discoveryConfig.isTftpRunning = serverSettings.getBoolean("TFTP_RUNNING");
            Map<String, Map<String,Object>> allPrimaryCredentials = discoveryConfig.getPrimaryCredentials();
            EUMLog.log("NETWORK", logPrefix+"NCM Server settings -> SCP_RUNNING: "+discoveryConfig.isScpRunning+" :: TFTP_RUNNING: "+discoveryConfig.isTftpRunning);
            EUMLog.log("NETWORK", logPrefix+"List of Primary Credentials to be used:"+allPrimaryCredentials.keySet());
            
            // The total is set before the threads start. With an empty queue no threads start, and
            // the NCM percentage later computes as 0.
            ncmDiscoveryProgress[1] = devicesToEnableNcm.size();
            
            int noOfThreads = Math.min(3, devicesToEnableNcm.size());
            Thread threads[] = new Thread[noOfThreads];
            for (int threadId = 0; threadId < noOfThreads; threadId++) {
                threads[threadId] = new Thread(new NcmDiscoveryProcessor(threadId));
                threads[threadId].start();
            }
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception in startNcmDiscovery");
            e.printStackTrace();
        }
    }
    
    /**
     * Each worker takes the device map and the primary credentials from discoveryConfig when it is
     * built, before its thread starts.
     */
    private class NcmDiscoveryProcessor implements Runnable {
        private int threadId = -1;
        private Map<String, JSONObject> deviceList = null;
        private Map<String, Map<String, Object>> allPrimaryCredentials = null;
        private NcmDiscoveryProcessor(int threadId) {
            this.threadId = threadId;
            this.deviceList = discoveryConfig.getNcmIpToDeviceMap();
            this.allPrimaryCredentials = discoveryConfig.getPrimaryCredentials();
        }
        @Override
        public void run() {
            while (!devicesToEnableNcm.isEmpty()) {
                try {
                    String deviceName  = devicesToEnableNcm.remove();
                    EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+":: Starting NCM discovery for "+deviceName);
                    startNcmDiscovery(deviceName);
                    ncmDiscoveryProgress[0]++;
                    updateDiscoveryProgress();
                }catch (Exception e) {
                    EUMLog.log("NETWORK", logPrefix+"Exception in BulkNetworkDiscoveryProcessor");
                    e.printStackTrace();
                }
            }
        }
        /**
         * A device already managed with a successful last operation and no explicitly chosen
         * credential is skipped and reported with code 3. Otherwise the worker finds a template
         * and protocols, then tries credentials in order until one associates the device. On
         * success it reports the details and returns; otherwise it reports the last failure code
         * (1 for no template, 2 when no credential or protocol worked).
         */
        private void startNcmDiscovery(String deviceName) {
            try {
                if(deviceList.containsKey(deviceName) && deviceList.get(deviceName).optString("lastoperationstatus").contains("SUCCESS") && discoveryConfig.getSelectedCredential(deviceName) == null) {
                    EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+"NCM device already exists : "+ deviceName);
                    addToDiscoveredNcmDevices(deviceName, 3);
                } else {
                    int errorCode = 0;
                    String ncmPrimaryCredential = null;
                    NCMDeviceHandler ncmDeviceHandler = new NCMDeviceHandler();
                    String snmpCredential = discoveryConfig.getAssociatedSnmpCredential(deviceName);
                    Map<String, String> config = discoveryConfig.getNcmConfigData();
                    JSONObject result = new JSONObject();
                    String templateName = config.get("DEVICE_BEHAVIOUR");
                    String vendor = config.get("VENDOR_NAME");
                    String protocol = config.get("protocolCombinationList");
                    String[] filteredProtocols = null;
                    // When the user did not pick a protocol, the template comes from the
                    // per-device lookup and the protocols from that template. The protocols are
                    // first narrowed by which of SCP and TFTP are running, with -1 passed in place
                    // of a credential type.
                    if (!discoveryConfig.ncmProtocolSelected()) {
                        templateName = discoveryConfig.getNcmTemplateForDevice(deviceName);
                        if (templateName != null) {
                            vendor = discoveryConfig.getVendorForNcmTemplate(templateName);
                            String[] availableProtocols = discoveryConfig.getProtocolsForTemplate(templateName);
                            EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+" Available protocols: "+Arrays.toString(availableProtocols));
                            if (availableProtocols != null) {
                                filteredProtocols = DiscoveryUtil.filterAvailableProtocols(availableProtocols, discoveryConfig.isScpRunning, discoveryConfig.isTftpRunning, -1);
                            }
                        } else {
                            errorCode = 1;
                        }
                    }
                    
                    // An empty, missing or reserved default template stops here. If the template
                    // came from the job config, errorCode is still 0 and nothing is reported for
                    // the device.
                    if (templateName == null || templateName.equals("_Site24x7_Template") || templateName.isEmpty()) {
                        EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+"NCM Template not found for  : "+deviceName);
                    } else {
                        // Check for credentials
                        ArrayList<String> credentialsToBeTested = new ArrayList<>();
                        if (discoveryConfig.getSelectedCredential(deviceName) != null) {
                            credentialsToBeTested.add(discoveryConfig.getSelectedCredential(deviceName));
                        } else {
                            // These two maps live on discoveryConfig and workers update them on
                            // each success. A credential that works for one device is therefore
                            // tried first on later devices with the same template.
                            if (discoveryConfig.successfulTemplateCredentialMap.containsKey(templateName)) {
                                credentialsToBeTested.add(discoveryConfig.successfulTemplateCredentialMap.get(templateName));
                            }
                            List<Map.Entry<String, Integer>> sortedList = new ArrayList<>(discoveryConfig.credentialSuccessRate.entrySet());
                            sortedList.sort((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()));
                            sortedList.forEach(entry -> {
                                if (!credentialsToBeTested.contains(entry.getKey())) {
                                    credentialsToBeTested.add(entry.getKey());
                                }
                            });
                            allPrimaryCredentials.forEach((name, obj) -> {
                                if (!credentialsToBeTested.contains(name)) {
                                    credentialsToBeTested.add(name);
                                }
                            });
                        }
                        
                        for (String credName : credentialsToBeTested) {
                            errorCode = 0;
                            Map<String, Object> primaryCredential = allPrimaryCredentials.get(credName);
                            // Names from the success maps or from the selection that are not
                            // primary credentials are skipped with code 2.
                            if (primaryCredential == null) {
                                EUMLog.log("NETWORK", logPrefix + ":: Thread " + threadId + " Credential does not exist in primary credentials: " + credName);
                                errorCode = 2;
                                continue;
                            }
                            
                            String[] protocolsToTest = null;
                            if (filteredProtocols != null) {
                                // Narrows the template's protocols again by this credential's
                                // credential_type. If none remain, the credential is skipped with
                                // code 2.
                                protocolsToTest = DiscoveryUtil.filterAvailableProtocols(filteredProtocols, discoveryConfig.isScpRunning, discoveryConfig.isTftpRunning, (Integer) primaryCredential.get("credential_type"));
                                if (protocolsToTest.length == 0) {
                                    errorCode = 2;
                                    continue;
                                }
                            } else {
                                // A user-chosen protocol, or a template with no protocol list, is
                                // tried on its own.
                                protocolsToTest = new String[]{protocol};
                            }
                            
                            for (String tempProtocol : protocolsToTest) {
                                config.put("protocolCombinationList", tempProtocol);
                                // config is replaced by the formatted result and reused for the
                                // next attempt, so each attempt overwrites the previous attempt's
                                // values.
                                config = discoveryConfig.formatAddNCMDeviceParams(config, deviceName, primaryCredential, snmpCredential, templateName, vendor, NCMConstants.NCM_PROTOCOLS.get(tempProtocol));
                                result = ncmDeviceHandler.pingAndAssociateNcmHost(config,false);
                                if(result.optBoolean("associated",false)) {
                                    errorCode = 0;
                                    EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+"NCM discovery successful for device: "+ deviceName+" | credential : "+credName+" | Protocol used : "+tempProtocol);
                                    protocol = config.get("protocolCombinationList");
                                    discoveryConfig.successfulTemplateCredentialMap.put(templateName, credName);
                                    discoveryConfig.credentialSuccessRate.compute(credName, (key, value) -> (value == null) ? 1 : value+1);
                                    ncmPrimaryCredential = primaryCredential.get("display_name").toString();
                                    addToDiscoveredNcmDevices(deviceName, ncmPrimaryCredential, snmpCredential, templateName, vendor, protocol, 0);
                                    return;
                                } else {
                                    errorCode = 2;
                                    EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+"NCM discovery failed for device: "+ deviceName+" | credential used : "+credName+" | Protocol used : "+tempProtocol);
                                }
                            }
                        }
                    }
                    // Code 0 here means the template check stopped on a config template, or no
                    // credential was tried at all. Neither case reports anything.
                    if (errorCode > 0) {
                        addToDiscoveredNcmDevices(deviceName,errorCode);
                    }
                }
            } catch (JSONException e) {
                EUMLog.log("NETWORK", logPrefix+":: Thread "+threadId+"Exception while adding ncm devices");
            }
        }
    }
    
    // Netflow Discovery functions
    private void startNetflowDiscovery() {
        try {
            JSONObject netflowDiscoveryData = NetflowDiscoveryHandler.getNetflowDiscoveryData(new HashMap<>());
            EUMLog.log("NETWORK", logPrefix+"Netflow data :"+netflowDiscoveryData);
            JSONObject filteredNetflowData = filterNetflowData(netflowDiscoveryData);
            EUMLog.log("NETWORK", logPrefix+"filtered Netflow data :"+filteredNetflowData);
            addToDiscoveredNetflowDevices(filteredNetflowData);
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception in startNetflowDiscovery");
            e.printStackTrace();
        }
    }
    
    private JSONObject filterNetflowData(JSONObject netflowData) throws Exception {
        JSONObject filteredNetflowData = new JSONObject();
        JSONArray netflowDevices = netflowData.getJSONArray("devices");
        JSONArray netflowInterfaces = netflowData.getJSONArray("interfaces");
        JSONArray filteredNetflowDevices = new JSONArray();
        JSONArray filteredNetflowInterfaces = new JSONArray();
        filteredNetflowData.put("devices", filteredNetflowDevices);
        filteredNetflowData.put("interfaces", filteredNetflowInterfaces);
        
        Set<String> flowsReceivedDeviceList = new HashSet<>();
        
        netflowDevices.forEach(device -> {
            JSONObject netflowDevice = (JSONObject) device;
            String deviceIp = netflowDevice.optString("router_ip", netflowDevice.optString("IP"));
            EUMLog.log("NETWORK", logPrefix+"Netflow device ip from device: "+deviceIp);
            if (!(devicesToEnableNcmAndNetflow.contains(deviceIp)) && !(discoveryConfig.isDeviceInRange(deviceIp))) {
                return;
            }
            if (!discoveryConfig.isNetflowDeviceAlreadyExists(deviceIp)) {
                filteredNetflowDevices.put(netflowDevice);
                // Only kept devices are recorded here. A device in the set whose flows were
                // dropped because it is already set up is therefore also listed as not received.
                flowsReceivedDeviceList.add(deviceIp);
            }
        });
        
        netflowInterfaces.forEach(interfaceEntry -> {
            JSONObject netflowInterface = (JSONObject) interfaceEntry;
            String deviceIp = netflowInterface.optString("router_ip", netflowInterface.optString("IP"));
            EUMLog.log("NETWORK", logPrefix+"Netflow device ip from device: "+deviceIp);
            if (!(devicesToEnableNcmAndNetflow.contains(deviceIp)) && !(discoveryConfig.isDeviceInRange(deviceIp))) {
                return;
            }
            if(!discoveryConfig.isNetflowDeviceAlreadyExists(deviceIp)) {
                filteredNetflowInterfaces.put(netflowInterface);
            }
        });
        
        JSONArray flowsNotReceivedDevices = new JSONArray();
        
        devicesToEnableNcmAndNetflow.forEach(device -> {
            if (!flowsReceivedDeviceList.contains(device)) {
                JSONObject deviceConfig = new JSONObject();
                deviceConfig.put("name", device);
                deviceConfig.put("config", new JSONObject());
                deviceConfig.getJSONObject("config").put("error_code", 4);
                flowsNotReceivedDevices.put(deviceConfig);
            }
        });
        
        filteredNetflowData.put("flowsNotReceivedDevices", flowsNotReceivedDevices);
        return filteredNetflowData;
    }
    
    /**
     * The whole filtered result goes out as a single record under this discovery id.
     */
    private void addToDiscoveredNetflowDevices(JSONObject netflowData) {
        JSONObject device = new JSONObject();
        device.put("discoveryId", discoveryId);
        device.put("config", netflowData);
        getDiscoveredNetflowDevices().add(device);
    }
    
    private void addToDiscoveredNcmDevices(String deviceName, int errorCode) {
        addToDiscoveredNcmDevices(deviceName, null, null, null, null, null, errorCode);
    }
    /**
     * An error code above 0 produces only error_code. Otherwise the record carries the credential,
     * template, vendor and protocol, with the protocol key translated through NCM_PROTOCOLS and
     * the SNMP credential included only when non-empty. A device for which
     * isNcmDeviceAlreadyExists returns true is not queued.
     */
    private void addToDiscoveredNcmDevices(String deviceName, String ncmPrimaryCredential, String snmpCredential, String template, String vendor, String protocol, int errorCode) {
        try {
            JSONObject device = new JSONObject();
            device.put("discoveryId", discoveryId);
            device.put("name", deviceName);
            JSONObject ncmConfig = new JSONObject();
            if (errorCode > 0) {
                ncmConfig.put("error_code", errorCode);
            } else {
                ncmConfig.put("primary_credential", ncmPrimaryCredential);
                if (snmpCredential != null && !snmpCredential.isEmpty()) {
                    ncmConfig.put("snmp_credential", snmpCredential);
                }
                ncmConfig.put("template", template);
                ncmConfig.put("vendor", vendor);
                ncmConfig.put("protocol", NCMConstants.NCM_PROTOCOLS.get(protocol));
            }
            device.put("config", ncmConfig);
            if (!discoveryConfig.isNcmDeviceAlreadyExists(deviceName)) {
                getDiscoveredNcmDevices().add(device);
            }
        } catch (JSONException e) {
            EUMLog.log("NETWORK", logPrefix+"Exception in addToDiscoveredNcmDevices");
        }
    }
    
    /**
     * Resolves each entry to its IP through discoveryConfig, fetching the IP-to-details map only
     * once for the whole list.
     */
    private void addToDiscoveredNetworkDevices(List<String> newlyAddedDevices, int errorCode) {
        Map<String, JSONObject> ipToDetailsMap = DiscoveryUtil.getIpToDetailsMap();
        newlyAddedDevices.forEach(deviceName -> {
            String ipAddress = discoveryConfig.getIpForDevice(deviceName);
            addToDiscoveredNetworkDevices(ipAddress, errorCode, ipToDetailsMap.get(ipAddress), null);
        });
    }
    
    /**
     * No details are passed, so the four-argument form looks them up by IP.
     */
    private void addToDiscoveredNetworkDevices(String deviceName, int errorCode, String errMsg) {
        addToDiscoveredNetworkDevices(discoveryConfig.getIpForDevice(deviceName), errorCode, null, errMsg);
    }
    
    /**
     * Builds one network device record. Details come from the argument, else from the shallow
     * result data, else from the IP-to-details map. A caller's errorCode above 0 takes precedence
     * over any error found here. Exceptions are dropped without a stack trace, and the device goes
     * unreported.
     */
    private void addToDiscoveredNetworkDevices(String ip, int errorCode, JSONObject deviceObjFromOpm, String errMsg) {
        try {
            String deviceName = null;
            if (deviceObjFromOpm == null) {
                if (discoveryConfig.isShallowDiscovery()) {
                    // In shallow mode, processDiscoveryData must already have filled
                    // discoveryDeviceDetails with this IP as a key. Otherwise the call throws and
                    // the catch below drops the device.
                    deviceObjFromOpm = (JSONObject) discoveryDeviceDetails.get(ip);
                } else {
                    Map<String, JSONObject> ipToDetailsMap = DiscoveryUtil.getIpToDetailsMap();
                    deviceObjFromOpm = ipToDetailsMap.get(ip);
                }
            }
            JSONObject deviceObj = new JSONObject();
            JSONObject networkConfig = new JSONObject();
            deviceObj.put("discoveryId", discoveryId);
            deviceObj.put("name", ip);
            int error = 0;
            if (deviceObjFromOpm != null) {
                // Shallow data names devices by dnsName; full discovery data names them by
                // deviceName.
                deviceName = discoveryConfig.isShallowDiscovery() ? deviceObjFromOpm.optString("dnsName") : deviceObjFromOpm.optString("deviceName");
                networkConfig.put("display_name", deviceObjFromOpm.optString("displayName"));
                networkConfig.put("ipaddress", ip);
                networkConfig.put("device_name", deviceName);
                String category = deviceObjFromOpm.optString("category");
                String type = deviceObjFromOpm.optString("type");
                Map<String, String> deviceTypeIdVsCategoryMap = discoveryConfig.getDeviceTypeIdVsCategoryMap();
                String s247Type = discoveryConfig.getNetworkTemplateForDevice(deviceName);
                // A per-device template from the job overrides the reported type only if it is a
                // known type id. The category is then taken from that type.
                if (s247Type != null && !s247Type.isEmpty() && deviceTypeIdVsCategoryMap.containsKey(s247Type)) {
                    type = s247Type;
                }
                if (type != null && !type.isEmpty() && deviceTypeIdVsCategoryMap.containsKey(type)) {
                    category = deviceTypeIdVsCategoryMap.get(type);
                }
                // Codes computed here: 1 for an unknown category, 5 for a device that is not
                // monitored, 2 for no SNMP response. A non-SNMP server with the literal vendorName
                // shown below is not an error if getAssociatedNetworkCredential returns a
                // credential for it.
                if ("UNKNOWN".equalsIgnoreCase(category)) {
                    error = 1;
                }
                String parentCategory = discoveryConfig.getParentCategory(category);
                boolean isServerDevice = parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
                boolean isSNMP = deviceObjFromOpm.optBoolean("isSNMP", false);
                if (!isSNMP) {
                    String statusStr = deviceObjFromOpm.optString("statusStr", "");
                    if (statusStr.contains("Device Not Monitored")) {
                        error = 5;
                    } else if (isServerDevice && "Microsoft".equals(deviceObjFromOpm.optString("vendorName"))) {
                        String wmiCred = discoveryConfig.getAssociatedNetworkCredential(deviceName, true);
                        error = wmiCred == null ? 2 : 0;
                    } else {
                        error = 2;
                    }
                    // For code 2, attach this device's bulk credential test result: the snmperr
                    // text, or else the reason.
                    if (error == 2) {
                        JSONObject resultObj = null;
                        if (networkCredTestResult.containsKey(deviceName)) {
                            resultObj = networkCredTestResult.get(deviceName);
                            if (resultObj != null && (resultObj.has("snmperr") || resultObj.has("reason"))) {
                                networkConfig.put("cred_result", resultObj.optString("snmperr", resultObj.optString("reason")));
                            }
                        }
                    }
                } else if ("UNKNOWN".equalsIgnoreCase(category)) {
                    DeviceTemplatesUtil.addAssociateDefaultTemplate(deviceName);
                    category = "Custom Device";
                    type = "Custom SNMP Device";
                }
                networkConfig.put("category", category);
                networkConfig.put("monitor_type", isServerDevice ? "AGENTLESSSERVER" : "NETWORKDEVICE");
                networkConfig.put("template", type);
                networkConfig.put("interface_count", deviceObjFromOpm.optInt("interfaceCount", 0));
                // Servers report their network credential and other devices their SNMP credential.
                // Nothing is sent when none is associated.
                String credential = isServerDevice ? discoveryConfig.getAssociatedNetworkCredential(deviceName, true) : discoveryConfig.getAssociatedSnmpCredential(deviceName);
                if (credential != null)
                    networkConfig.put("credential", credential);
                if (errorCode > 0 || error > 0) {
                    networkConfig.put("error_code", errorCode > 0 ? errorCode : error);
                    if (errMsg != null) {
                        networkConfig.put("error_msg", errMsg);
                    }
                }
                deviceObj.put("config", networkConfig);
                if (deviceName != null) {
                    getDiscoveredNetworkDevices().add(deviceObj);
                } else {
                    EUMLog.log("NETWORK", logPrefix+"Devicename is null so not sending data to server:"+ip);
                }
                // Only non-server devices from a normal discovery become NCM and netflow
                // candidates; the bulk path fills that set itself.
                if (!isServerDevice && !isBulkAction) {
                    getDevicesToEnableNcmAndNetflow().add(ip);
                }
            } else if (errorCode > 0) {
                deviceObj.put("config", new JSONObject().put("error_code",errorCode).put("error_msg", errMsg != null ? errMsg : "Discovery failed")
                        .put("device_name", ip).put("ipaddress", ip));
                deviceObj.put("name", ip);
                deviceObj.put("discoveryId", discoveryId);
                getDiscoveredNetworkDevices().add(deviceObj);
                EUMLog.log("NETWORK", logPrefix+"Device added with error code:"+ip+" , error code:"+errorCode);
            } else {
                EUMLog.log("NETWORK", logPrefix+"couldn't find the device in OPM:"+ip);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception in addToDiscoveredNetworkDevices");
        }
    }
    
    /**
     * Applies the bulk changes in order (network credentials and templates, then NCM, then
     * netflow) and queues COMPLETED. Any exception is rethrown unchecked so that run() records
     * FAILED.
     */
    private void doBulkAction() {
        try {
            JSONObject bulkUpdateConfig = discoveryConfig.getBulkUpdateConfig();
            doNetworkBulkAction(bulkUpdateConfig);
            doNcmBulkAction(bulkUpdateConfig);
            enableNetflowForDevices(bulkUpdateConfig);
            setDiscoveryStatus(DiscoveryConstants.NETWORK_DISCOVERY_COMPLETED);
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception in bulk action");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * For each listed credential or template that differs from the current one, tests and applies
     * the credential or updates the template. Every listed device's IP is collected either way.
     * After a fixed 20-second wait for the device data to refresh, the collected devices are
     * reported again and the in-memory device data is updated.
     */
    private void doNetworkBulkAction(JSONObject bulkUpdateConfig) throws Exception {
        Set<String> updatedNetworkDevices = new HashSet<>();
        if (bulkUpdateConfig.has("network_credentials") && !bulkUpdateConfig.getJSONArray("network_credentials").isEmpty()) {
            // Called before each kind of change, so monitors missing from the device store are
            // added again first.
            rediscoverNetworkDevicesIfRequired();
            JSONArray networkCredentials = bulkUpdateConfig.getJSONArray("network_credentials");
            networkCredentials.forEach(entry -> {
                JSONObject config = (JSONObject) entry;
                String deviceName = config.optString("name");
                if (!config.optString("credential").equals(discoveryConfig.getAssociatedNetworkCredential(deviceName, true))) {
                    DiscoveryUtil.testAndUpdateNetworkCredentials(config,networkCredTestResult);
                }
                updatedNetworkDevices.add(discoveryConfig.getIpForDevice(deviceName));
            });
        }
        if (bulkUpdateConfig.has("network_templates") && !bulkUpdateConfig.getJSONArray("network_templates").isEmpty()) {
            rediscoverNetworkDevicesIfRequired();
            JSONArray networkTemplates = bulkUpdateConfig.getJSONArray("network_templates");
            networkTemplates.forEach(entry -> {
                JSONObject config = (JSONObject) entry;
                String deviceName = config.optString("name");
                if (!config.optString("template").equals(discoveryConfig.getNetworkTemplateForDevice(deviceName))) {
                    DiscoveryUtil.updateNetworkTemplate(config);
                }
                updatedNetworkDevices.add(discoveryConfig.getIpForDevice(deviceName));
            });
        }
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(20));
        } catch (Exception e) {
            EUMLog.log("NETWORK", logPrefix+"Exception while waiting for OPM to update the network device details");
        }
        
        addToDiscoveredNetworkDevices(new ArrayList<>(updatedNetworkDevices),0);
        
        // Updating site24x7-OPM in-memory data after bulk discovery
        ValidateDeviceConfigInOpm.updateDeviceDetailsInSite24x7(new HashSet<>(updatedNetworkDevices), true);
    }
    
    private void doNcmBulkAction(JSONObject bulkUpdateConfig) throws Exception {
        if (bulkUpdateConfig.has("ncm_templates") || bulkUpdateConfig.has("ncm_credentials")) {
            rediscoverNetworkDevicesIfRequired();
            // ncm_templates and ncm_credentials are objects keyed by device name. Their union,
            // mapped to IPs, is added to devicesToEnableNcmAndNetflow, which startNcmDiscovery
            // then uses as its device list. In bulk mode the network step adds nothing to that
            // set.
            Set<String> devicesToEnable = bulkUpdateConfig.has("ncm_templates") ? new HashSet<>(bulkUpdateConfig.getJSONObject("ncm_templates").keySet()) : new HashSet<>();
            devicesToEnable.addAll(bulkUpdateConfig.has("ncm_credentials") ? new HashSet<>(bulkUpdateConfig.getJSONObject("ncm_credentials").keySet()) : new HashSet<>());
            devicesToEnable.forEach(deviceName -> devicesToEnableNcmAndNetflow.add(discoveryConfig.getIpForDevice(deviceName)));
            if (!devicesToEnableNcmAndNetflow.isEmpty()) {
                startNcmDiscovery();
            }
        }
    }
    
    /**
     * Replaces devicesToEnableNcmAndNetflow with only the listed devices' IPs. The netflow filter
     * and its "flows not received" list then cover only those devices, and the later feature task
     * in run() receives this set.
     */
    private void enableNetflowForDevices(JSONObject bulkUpdateConfig) throws Exception {
        if (bulkUpdateConfig.has("enable_netflow")) {
            JSONArray devicesArr = bulkUpdateConfig.getJSONArray("enable_netflow");
            devicesToEnableNcmAndNetflow = new HashSet<>();
            devicesArr.forEach(deviceName -> {
                devicesToEnableNcmAndNetflow.add(discoveryConfig.getIpForDevice((String) deviceName));
            });
            if (!devicesToEnableNcmAndNetflow.isEmpty()) {
                startNetflowDiscovery();
            }
        }
    }
    
    /**
     * Keeps only the monitors_list rows whose device_name is not in the device store and re-adds
     * them through the CSV path. The job config's monitors_list is overwritten with that reduced
     * list, so later calls in the same job check only those rows.
     */
    private void rediscoverNetworkDevicesIfRequired() throws Exception {
        JSONArray monitorsList = discoveryConfig.getDiscoveryConfig().getJSONArray("monitors_list");
        Map<String, String> deviceIpMap = DiscoveryUtil.getDeviceNameToIp();
        Set<String> devicesExists = new HashSet<>(deviceIpMap.values());
        JSONArray monitorsToBeReDiscovered = new JSONArray();
        monitorsList.forEach(rediscoveryConfig -> {
            JSONObject config = (JSONObject) rediscoveryConfig;
            if (!discoveryConfig.isDeviceExistsInOpm(config.getString("device_name"))) {
                monitorsToBeReDiscovered.put(config);
            }
        });
        if (!monitorsToBeReDiscovered.isEmpty()) {
            discoveryConfig.getDiscoveryConfig().put("monitors_list", monitorsToBeReDiscovered);
            addNetworkDevicesFromCsv();
        }
    }
}
