/*
 * Holds the probe's network monitoring configuration as process-wide static state: one JSON
 * document received as full or partial syncs, and maps of typed objects built from it for
 * credentials, categories, templates, devices (by name and by IP), IPSLA monitors and layer-2
 * maps. setData replaces every derived map, then merges or replaces the document, writes it to a
 * backup file with credentials encrypted, and rebuilds the maps from it. Per-device edit methods
 * change the document in place, rebuild that one device through setDeviceConfigData and rewrite
 * the backup. Several read paths first reload the document from the backup file when it is empty
 * in memory. Device lookups can fall back to an IP taken from a name-to-IP list fetched with
 * RestAPIClient.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.RestAPIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is to store and access all networkasm module configuration details
 */


public class NetworkAsmModuleConfig {

    /**
     * Log category passed to every EUMLog call in this class and to NetUtils.writeDataToFile.
     */
    private static final String LOGGER = "NETWORKDC";

    /**
     * The one source document; top-level keys read here include devices_list, credentials,
     * categories, templates, ipsla_list, layer2_maps, discovery_rules, remaining_interface_count
     * and sync_type. The credentials entry is a JSONObject after decryption but becomes an
     * encrypted string after each writeStaticConfigJsonToBackupFile call.
     */
    private static JSONObject networkAsmConfigJson = new JSONObject();
    /**
     * Credential name to that credential's JSON object, refilled by setCredentialsData;
     * clearExistingConfigurations swaps in a new instance, so a reference held from before a sync
     * keeps the old entries.
     */
    private static ConcurrentHashMap<String, JSONObject> credentialsMap = new ConcurrentHashMap<>();
    /**
     * Same keys as credentialsMap, each parsed into a CredentialData, and filled in the same loop.
     */
    private static ConcurrentHashMap<String, CredentialData> credentialsObjectMap = new ConcurrentHashMap<>();
    /**
     * Category name to its string value from the categories section.
     */
    private static ConcurrentHashMap<String, String> customCategoryMap = new ConcurrentHashMap<>();
    
    /**
     * Device JSON key in devices_list to its parsed config; the main lookup map, also filled
     * lazily by getDeviceConfigByDeviceNameOrIp.
     */
    private static ConcurrentHashMap<String, NetworkAsmDeviceConfig> networkAsmDeviceConfigMap = new ConcurrentHashMap<>();
    /**
     * Device IP to the same NetworkAsmDeviceConfig instance stored under its name; when two
     * devices report the same IP, the one registered last occupies the key.
     */
    private static ConcurrentHashMap<String, NetworkAsmDeviceConfig> networkAsmIpConfigMap = new ConcurrentHashMap<>();
    /**
     * Device name to IP as returned by RestAPIClient.getDevicesList; only added to or overwritten,
     * and not reset by clearExistingConfigurations.
     */
    private static ConcurrentHashMap<String, String> networkAsmDeviceNameIpMapFromOpm = new ConcurrentHashMap<>();

    /**
     * IPSLA monitor name to its parsed config, from the ipsla_list section.
     */
    private static ConcurrentHashMap<String, NetworkAsmIpslaConfig> networkAsmIpslaConfigMap = new ConcurrentHashMap<>();
    /**
     * Template name to its parsed config, from the templates section.
     */
    private static ConcurrentHashMap<String, NetworkAsmDeviceTemplatesConfig> networkAsmTemplatesMap = new ConcurrentHashMap<>();

    /**
     * Layer-2 map name to the map's JSON object, the same instance held inside the document.
     */
    private static ConcurrentHashMap<String, JSONObject> networkAsmLayer2MapConfig = new ConcurrentHashMap<>();
    /**
     * Reset on every setData and exposed through a getter; the disks and services maps below
     * behave the same way.
     */
    private static ConcurrentHashMap<String, String> networkAsmProcessesSyncConfigMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> networkAsmServicesSyncConfigMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> networkAsmDisksSyncConfigMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, NetworkRouterConfig> networkRouterConfigMap = new ConcurrentHashMap<>();
    /**
     * Resolved device name to its WLC JSON, filled by setWLCAsNetworkDevices and left untouched by
     * clearExistingConfigurations.
     */
    private static ConcurrentHashMap<String, JSONObject> wlcAsNetworkDevices = new ConcurrentHashMap<>();
    /**
     * Starts true; setData sets it false when the number of devices_list entries differs from the
     * number of built device configs.
     */
    private static boolean devicesConfigurationSynced = true;
    /**
     * Sync type passed to updateASMConfigJSON to the device JSON key that type merges, e.g. "BGP"
     * selects "bgp_peer"; written only in the static block below.
     */
    private static HashMap<String, String> syncKeyMap = new HashMap<>();
    static {
        syncKeyMap.put("PERFCOUNTERS", "perfcounters");
        syncKeyMap.put("INTERFACES", "interfaces");
        syncKeyMap.put("SERVICES", "services");
        syncKeyMap.put("PROCESSES", "processes");
        syncKeyMap.put("STACK", "stack");
        syncKeyMap.put("DISKS", "disks");
        syncKeyMap.put("WLC", "wlc");
        syncKeyMap.put("BGP", "bgp_peer");
        syncKeyMap.put("HARDWARE_SENSORS", "hardware_sensors");
    }


    /**
     * Every member is static, so instances are not created.
     */
    private NetworkAsmModuleConfig() {

    }


    /**
     * Passes false, so an empty in-memory document is reloaded from the backup file before being
     * returned.
     */
    public static JSONObject getNetworkAsmConfigJson() {
        return getNetworkAsmConfigJson(Boolean.FALSE.booleanValue());
    }

    /**
     * Returns the field itself, not a copy, so callers that modify the result modify the shared
     * document; with avoidFileBackup true an empty or null document is returned as is.
     */
    public static JSONObject getNetworkAsmConfigJson(boolean avoidFileBackup) {

        if((networkAsmConfigJson == null || networkAsmConfigJson.isEmpty()) && !avoidFileBackup) {
            checkandReloadNwAsmConfigJson();
        }

        return networkAsmConfigJson;
    }


    /**
     * get performance counter configuration details by its graph name.
     * @param graphName graphName
     * @return {@link NetworkAsmPerfCounterConfig}
     */
    public static NetworkAsmPerfCounterConfig getPerfCounterConfigByGraphName(String deviceName, String graphName) {

        try {

            // Yields null when the device is unknown, has no perf counters or lacks this graph
            // name; exceptions are logged and also yield null.
            ConcurrentHashMap<String, NetworkAsmPerfCounterConfig> networkAsmPerfsMap = getAllPerfCountersConfigByDeviceName(deviceName);

            if(networkAsmPerfsMap != null && networkAsmPerfsMap.size() > 0
                    && networkAsmPerfsMap.containsKey(graphName)) {
                return networkAsmPerfsMap.get(graphName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getPerfCounterConfigByGraphName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get all performance counter configuration details of a given device
     * @param deviceName deviceName
     * @return ConcurrentHashMap of graph name and {@link NetworkAsmPerfCounterConfig}
     */
    public static ConcurrentHashMap<String, NetworkAsmPerfCounterConfig> getAllPerfCountersConfigByDeviceName(String deviceName) {

        try {

            // Returns the device config's own map instance, and null rather than an empty map when
            // the device has none, so callers must check for null.
            NetworkAsmDeviceConfig networkAsmConfigDeviceObj = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmConfigDeviceObj != null && networkAsmConfigDeviceObj.getPerfCountersMap().size() > 0) {
                return networkAsmConfigDeviceObj.getPerfCountersMap();
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getAllPerfCounterConfigByDeviceName.");
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject getInterfaceJSONByIfIndex(String deviceName, String ifIndex) {

        try {

            // ifIndex arrives as text; a value such as "12" becomes 12 for the Integer-keyed
            // lookup, while a non-numeric value throws NumberFormatException, which is logged
            // below and gives null.
            NetworkAsmInterfaceConfig interfaceConfigByIfIndex = getInterfaceConfigByIfIndex(deviceName, Integer.parseInt(ifIndex));

            if(interfaceConfigByIfIndex == null) {
                return null;
            }

            return interfaceConfigByIfIndex.getInterfaceJson();

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getInterfaceJSONByIfIndex.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get interface configuration details by its ifIndex.
     * @param ifIndex ifIndex
     * @return {@link NetworkAsmInterfaceConfig}
     */
    public static NetworkAsmInterfaceConfig getInterfaceConfigByIfIndex(String deviceName, Integer ifIndex) {

        try {

            // The map is keyed by Integer, so the boxed ifIndex must equal the stored key: 12
            // finds entry 12 and there is no match by name.
            ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> networkAsmIntfMap = getAllInterfacesConfigByDeviceName(deviceName);

            if(networkAsmIntfMap != null && networkAsmIntfMap.size() > 0
                    && networkAsmIntfMap.containsKey(ifIndex)) {
                return networkAsmIntfMap.get(ifIndex);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getInterfaceConfigByIfIndex.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get all interface configuration details of a given device
     * @param deviceName deviceName
     * @return ConcurrentHashMap of interface index and {@link NetworkAsmInterfaceConfig}
     */
    public static ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> getAllInterfacesConfigByDeviceName(String deviceName) {

        try {

            // Null is returned both for an unknown device and for a device whose interfaces map is
            // empty.
            NetworkAsmDeviceConfig networkAsmConfigDeviceObj = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmConfigDeviceObj != null && networkAsmConfigDeviceObj.getInterfacesMap().size() > 0) {
                return networkAsmConfigDeviceObj.getInterfacesMap();
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getAllInterfaceConfigByDeviceName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get service configuration details by its service name.
     * @param serviceName serviceName
     * @return {@link NetworkAsmServicesConfig}
     */
    public static NetworkAsmServicesConfig getServiceConfigByServiceName(String deviceName, String serviceName) {

        try {

            // Returns null when the device, its services or this service name is absent, including
            // when an exception is caught below.
            ConcurrentHashMap<String, NetworkAsmServicesConfig> networkAsmServicesMap = getAllServicesConfigByDeviceName(deviceName);

            if(networkAsmServicesMap.size() > 0
                    && networkAsmServicesMap.containsKey(serviceName)) {
                return networkAsmServicesMap.get(serviceName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getServiceConfigByServiceName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get all service configuration details of a given device
     * @param deviceName deviceName
     * @return ConcurrentHashMap of service name and {@link NetworkAsmServicesConfig}
     */
    public static ConcurrentHashMap<String, NetworkAsmServicesConfig> getAllServicesConfigByDeviceName(String deviceName) {

        try {

            // Null is returned for an unknown device and for a device with an empty services map.
            NetworkAsmDeviceConfig networkAsmConfigDeviceObj = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmConfigDeviceObj != null && networkAsmConfigDeviceObj.getServicesMap().size() > 0) {
                return networkAsmConfigDeviceObj.getServicesMap();
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getAllServicesConfigByDeviceName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get Disk configuration details by its disk name.
     * @param diskName diskName
     * @return {@link NetworkAsmDisksConfig}
     */
    public static NetworkAsmDisksConfig getDiskConfigByDiskName(String deviceName, String diskName) {

        try {

            // Null when the device, its disks or this disk name is missing.
            ConcurrentHashMap<String, NetworkAsmDisksConfig> networkAsmDisksMap = getAllDisksConfigByDeviceName(deviceName);

            if(networkAsmDisksMap != null && networkAsmDisksMap.size() > 0
                    && networkAsmDisksMap.containsKey(diskName)) {
                return networkAsmDisksMap.get(diskName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getDiskConfigByDiskName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get all Disk configuration details of a given device
     * @param deviceName deviceName
     * @return ConcurrentHashMap of disk name and {@link NetworkAsmDisksConfig}
     */
    public static ConcurrentHashMap<String, NetworkAsmDisksConfig> getAllDisksConfigByDeviceName(String deviceName) {

        try {

            // Null for an unknown device or one with no disks.
            NetworkAsmDeviceConfig networkAsmConfigDeviceObj = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmConfigDeviceObj != null && networkAsmConfigDeviceObj.getDisksMap().size() > 0) {
                return networkAsmConfigDeviceObj.getDisksMap();
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getAllDisksConfigByDeviceName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get process configuration details by its process name.
     * @param processName processName
     * @return {@link NetworkAsmProcessConfig}
     */
    public static NetworkAsmProcessConfig getProcessConfigByProcessName(String deviceName, String processName) {

        try {

            // Returns null when the device, its processes or this process name is absent,
            // including when an exception is caught below.
            ConcurrentHashMap<String, NetworkAsmProcessConfig> networkAsmProcessesMap = getAllProcessesConfigByDeviceName(deviceName);

            if(networkAsmProcessesMap.size() > 0
                    && networkAsmProcessesMap.containsKey(processName)) {
                return networkAsmProcessesMap.get(processName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getProcessConfigByProcessName.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * get all process configuration details of a given device
     * @param deviceName deviceName
     * @return ConcurrentHashMap of process name and {@link NetworkAsmProcessConfig}
     */
    public static ConcurrentHashMap<String, NetworkAsmProcessConfig> getAllProcessesConfigByDeviceName(String deviceName) {

        try {

            // Null for an unknown device or one with no processes.
            NetworkAsmDeviceConfig networkAsmConfigDeviceObj = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmConfigDeviceObj != null && networkAsmConfigDeviceObj.getProcessesMap().size() > 0) {

                return networkAsmConfigDeviceObj.getProcessesMap();

            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getAllProcessConfigByDeviceName.");
            e.printStackTrace();
        }

        return null;
    }

    public static boolean isDeviceActive(String deviceName) {

        try {
            // True only when a config is found and its managed flag is set; an unknown device or
            // an exception gives false.
            NetworkAsmDeviceConfig networkAsmDeviceConfig = getDeviceConfigByDeviceName(deviceName);

            if (networkAsmDeviceConfig == null) {
                return false;
            }

            return networkAsmDeviceConfig.isManaged();
        } catch (Exception e) {

            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getSite24x7IdForDevice.");
            e.printStackTrace();

        }

        return false;
    }

    public static String getSite24x7IdForDevice(String deviceName) {

        try {

            // "-1" is the result both for an unknown device and for an exception; otherwise the
            // config's id string is returned.
            NetworkAsmDeviceConfig networkAsmDeviceConfig = getDeviceConfigByDeviceName(deviceName);

            if(networkAsmDeviceConfig == null) {
                return "-1";
            }

            return networkAsmDeviceConfig.getS24x7Id();

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getSite24x7IdForDevice.");
            e.printStackTrace();
        }

        return "-1";
    }

    public static int getDeviceWeightageByDeviceName(String deviceName) {

        // Precondition: the device must resolve, because the config returned here is used without
        // a null check.
        return getDeviceConfigByDeviceName(deviceName).getTotalDeviceWeightage();
    }

    public static NetworkAsmDeviceConfig getDeviceConfigByDeviceName(String deviceName) {

        // The IP is computed before the name lookup runs, so every call for a name absent from the
        // REST-provided list triggers a fetch through loadDeviceNameIpMapFromOpm, even when the
        // name is already in networkAsmDeviceConfigMap.
        return getDeviceConfigByDeviceNameOrIp(deviceName, getDeviceIpFromOpm(deviceName));
    }

    public static NetworkAsmDeviceConfig getDeviceConfigByDeviceNameOrIp(String deviceName, String deviceIP) {



        try {

            // A device present in the document but not yet in the name map is built here on first
            // request, so devices added to the JSON become visible without a full rebuild.
            if(deviceName != null && !deviceName.isEmpty() && !networkAsmDeviceConfigMap.containsKey(deviceName)){
                setDeviceConfigData(deviceName);
            }
            // Name wins over IP: only when the name is null, empty or still unknown is the IP map
            // tried, which lets a device whose JSON key differs from the REST-reported name be
            // found through a shared IP.
            if(deviceName != null && !deviceName.isEmpty() && networkAsmDeviceConfigMap.containsKey(deviceName)) {

                return networkAsmDeviceConfigMap.get(deviceName);

            } else if(deviceIP != null && !deviceIP.isEmpty() && networkAsmIpConfigMap.containsKey(deviceIP)) {

                return networkAsmIpConfigMap.get(deviceIP);

            }

        } catch (Exception e) {

            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getDeviceConfigByDeviceName.");
            e.printStackTrace();

        }

        return null;
    }

    public static Set<String> getAllDevicesNames() {

        try {

            // Null, not an empty set, signals that no devices are loaded.
            if(networkAsmDeviceConfigMap.size() <= 0) {
                return null;
            }

            // The key-set view follows later puts and removes on this map instance, but not the
            // new instance that setData installs.
            return networkAsmDeviceConfigMap.keySet();

        } catch (Exception e) {

            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getDeviceConfigByDeviceName.");
            e.printStackTrace();

        }

        return null;
    }


    public static ConcurrentHashMap<String, NetworkAsmDeviceConfig> getAllDevicesConfig() {

        try {


            // The current instance is returned; after the next setData this reference no longer
            // receives updates.
            return networkAsmDeviceConfigMap;

        } catch (Exception e) {

            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getDeviceConfigByDeviceName.");
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Calculate expected polls per minute based on device polling frequencies.
     * This method sums up: (1 / pollFrequencyInMinutes) for all managed devices.
     * 
     * @return JSONObject with calculated expected polls and device/interface counts
     */
    public static org.json.JSONObject calculateExpectedPollsPerMinute() {
        // Worked example: a managed device polled every 5 minutes with 10 managed interfaces and 4
        // managed perf counters, plus one polled every minute with 2 interfaces, gives
        // statusPollsPerMin 0.2 + 1 = 1.2, interfaces 2 + 2 = 4.0, perf counters 0.8 and
        // totalSnmpPollsPerMin 4.8.
        org.json.JSONObject result = new org.json.JSONObject();
        
        int totalDevices = 0;
        int totalInterfaces = 0;
        int totalPerfCounters = 0;
        double statusPollsPerMin = 0.0;           // 1 poll per device per poll frequency
        double snmpPollsPerMinInterfaces = 0.0;   // count(interface) / pollFrequency per device
        double snmpPollsPerMinPerfCounters = 0.0; // count(perfcounter) / pollFrequency per device
        
        try {
            if (networkAsmDeviceConfigMap != null && !networkAsmDeviceConfigMap.isEmpty()) {
                for (Map.Entry<String, NetworkAsmDeviceConfig> entry : networkAsmDeviceConfigMap.entrySet()) {
                    NetworkAsmDeviceConfig deviceConfig = entry.getValue();
                    // Null and unmanaged devices are skipped whole, so their interfaces and perf
                    // counters are not counted even when those are individually marked managed.
                    if (deviceConfig == null || !deviceConfig.isManaged()) {
                        continue;
                    }
                    totalDevices++;
                    
                    // Get poll frequency in minutes (default to 5 if not set or invalid)
                    long pollFrequencyMin = deviceConfig.getPollFrequency();
                    // A zero or negative frequency is treated as 5 minutes, which also keeps the
                    // divisions below away from zero.
                    if (pollFrequencyMin <= 0) {
                        pollFrequencyMin = 5; // Default 5 minutes if not configured
                    }
                    
                    // Status polls per minute for this device = 1 / poll frequency
                    statusPollsPerMin += (1.0 / pollFrequencyMin);
                    
                    // Count this device's interfaces
                    ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> interfacesMap = deviceConfig.getInterfacesMap();
                    // Only interfaces flagged managed count toward the totals.
                    if (interfacesMap != null) {
                        int managedInterfaces = 0;
                        for (NetworkAsmInterfaceConfig ifConfig : interfacesMap.values()) {
                            if (ifConfig != null && ifConfig.isManaged()) {
                                managedInterfaces++;
                            }
                        }
                        totalInterfaces += managedInterfaces;
                        // The double cast keeps the fraction: 3 interfaces every 5 minutes add 0.6
                        // rather than the 0 integer division would give.
                        snmpPollsPerMinInterfaces += (managedInterfaces / (double) pollFrequencyMin);
                    }
                    
                    // Count this device's perf counters
                    ConcurrentHashMap<String, NetworkAsmPerfCounterConfig> perfMap = deviceConfig.getPerfCountersMap();
                    // Only perf counters flagged managed count, using the same per-device
                    // frequency as the interfaces.
                    if (perfMap != null) {
                        int managedPerfCounters = 0;
                        for (NetworkAsmPerfCounterConfig perfConfig : perfMap.values()) {
                            if (perfConfig != null && perfConfig.isManaged()) {
                                managedPerfCounters++;
                            }
                        }
                        totalPerfCounters += managedPerfCounters;
                        snmpPollsPerMinPerfCounters += (managedPerfCounters / (double) pollFrequencyMin);
                    }
                }
            }
            
        } catch (Exception e) {
            // An exception inside the loop leaves the totals gathered so far, and the result below
            // is still built from them.
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] calculateExpectedPollsPerMinute error.");
            e.printStackTrace();
        }
        
        // Calculate total SNMP polls per minute (interfaces + perf counters)
        double totalSnmpPollsPerMin = snmpPollsPerMinInterfaces + snmpPollsPerMinPerfCounters;
        
        // The counts are exact integers; only the per-minute rates below are rounded.
        result.put("deviceCount", totalDevices);
        result.put("interfaceCount", totalInterfaces);
        result.put("perfCounterCount", totalPerfCounters);
        
        // Status polls = devices / poll frequency
        result.put("statusPollsPerMin", Math.round(statusPollsPerMin * 100.0) / 100.0);
        
        // SNMP polls = interfaces / pollFreq + perfCounters / pollFreq
        result.put("snmpPollsPerMinInterfaces", Math.round(snmpPollsPerMinInterfaces * 100.0) / 100.0);
        // Rounding to two decimals works by scaling: one third, 0.3333…, becomes round(33.33) =
        // 33, then 0.33.
        result.put("snmpPollsPerMinPerfCounters", Math.round(snmpPollsPerMinPerfCounters * 100.0) / 100.0);
        result.put("totalSnmpPollsPerMin", Math.round(totalSnmpPollsPerMin * 100.0) / 100.0);
        
        // Logs the complete result so the figures can be matched against observed poll rates.
        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] Expected polls/min: " + result);
        
        return result;
    }

    public static JSONObject getDeviceListJSON() {

        try {

            // Reloads from the backup file first when the in-memory document is empty.
            checkandReloadNwAsmConfigJson();
            if(networkAsmConfigJson == null) {
                return null;
            }

            // getJSONObject throws when devices_list is absent, which is caught and gives null;
            // otherwise the document's own sub-object is returned, so edits made through it change
            // the shared configuration.
            return networkAsmConfigJson.getJSONObject("devices_list");

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] getDeviceListJSON.");
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject getDiscoveryRulesJSON() {

        // Reads the field directly with no reload from file; null when the section is absent.
        if(networkAsmConfigJson.has("discovery_rules")) {
            return networkAsmConfigJson.getJSONObject("discovery_rules");
        }

        return null;
    }

    public static void setNetworkAsmConfigJson(JSONObject networkAsmConfigJson) {

        // Only the document is replaced; the derived maps keep their previous contents until
        // setData or setDeviceConfigData rebuilds them.
        NetworkAsmModuleConfig.networkAsmConfigJson = networkAsmConfigJson;

    }

    public static boolean isDevicesConfigurationSynced() {
        // Reflects the device-count check made by the most recent setData.
        return devicesConfigurationSynced;
    }

    public static synchronized boolean setData(JSONObject configJson) {

        List<String> missingConfigsInPoller;

        // New empty maps are installed first so that devices, credentials and other entries
        // deleted on the server do not survive the sync; readers running during the rebuild see
        // the empty maps.
        clearExistingConfigurations();

        // A FULL sync, or one arriving when nothing is in memory, replaces the document; any other
        // sync is merged into it.
        updateConfigJson(configJson);
        // The write runs before setConfigData because it leaves the credentials entry as an
        // encrypted string, which setCredentialsData then decrypts back into an object for the
        // maps and the document.
        writeStaticConfigJsonToBackupFile();
        setConfigData();
        // Compares each section's JSON size with its map size; e.g. three devices_list entries
        // with only two built configs puts "devices_list" in the list.
        missingConfigsInPoller = verifyIfAllDataAreSetInStaticConfig();
        // Only a device mismatch clears the synced flag, while a mismatch in any section makes the
        // method return false.
        devicesConfigurationSynced = !missingConfigsInPoller.contains("devices_list");
        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] : Missing Configurations in Poller: "+ missingConfigsInPoller);
        return missingConfigsInPoller.isEmpty();
    }


    public static synchronized void deleteDeviceData(String... deviceNames) {

        // Names absent from devices_list are skipped without error.
        checkandReloadNwAsmConfigJson();

        if(networkAsmConfigJson != null && networkAsmConfigJson.has("devices_list")) {

            JSONObject devices_list = networkAsmConfigJson.optJSONObject("devices_list");
            if(devices_list != null) {
                for (String deviceName : deviceNames) {
                    if (devices_list.has(deviceName)){
                        // The maps are updated before the JSON entry is removed, since the IP key
                        // is read from the stored config.
                        deleteFromDeviceAndIpConfigMap(deviceName);
                        devices_list.remove(deviceName);
                    }
                }
                // One backup write covers all names, and it happens whenever devices_list is an
                // object, even if no name matched.
                writeStaticConfigJsonToBackupFile();
            }
        }

    }

    public static synchronized void manageDeviceData(String[] devices, boolean manage) {

        try {

            checkandReloadNwAsmConfigJson();

            if(networkAsmConfigJson != null && networkAsmConfigJson.has("devices_list")) {

                JSONObject devices_list = networkAsmConfigJson.optJSONObject("devices_list");
                // Nothing is changed or written when devices_list is empty or the array is null or
                // empty.
                if(devices_list != null && devices_list.length() > 0 && devices != null && devices.length >0) {
                    for (String deviceName : devices) {
                        if (devices_list.has(deviceName)){
                            JSONObject deviceObj = devices_list.getJSONObject(deviceName);
                            // The flag is flipped only where a managed key already exists; the
                            // device is rebuilt at the next step either way.
                            if(deviceObj != null && deviceObj.has("managed")) {
                                deviceObj.put("managed", manage);
                            }
                            setDeviceConfigData(deviceName);
                        }
                    }
                    // The backup is written once after the whole batch.
                    writeStaticConfigJsonToBackupFile();
                }
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] manageDeviceData.");
            e.printStackTrace();
        }
    }

    public static synchronized void updateMonitoringProtocolData(List<String> deviceNames, String protocol, int tcpPort) {
        try {
            checkandReloadNwAsmConfigJson();
            if (networkAsmConfigJson == null || !networkAsmConfigJson.has("devices_list")) {
                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: networkAsmConfigJson null or missing devices_list");
                return;
            }
            JSONObject devicesList = networkAsmConfigJson.optJSONObject("devices_list");
            // Returns early without writing the backup when there are no devices.
            if (devicesList == null || devicesList.length() == 0) {
                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: devices_list is empty");
                return;
            }
            for (String deviceName : deviceNames) {
                // Each device has its own try, so one failing device does not stop the others;
                // failures are logged with the message only.
                try {
                    if (!devicesList.has(deviceName)) {
                        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: device not in config - " + deviceName);
                        continue;
                    }
                    JSONObject deviceObj = devicesList.optJSONObject(deviceName);
                    if (deviceObj == null) {
                        continue;
                    }
                    // poll_using is always overwritten with the given protocol text.
                    deviceObj.put("poll_using", protocol);
                    // tcp_port is stored only for TCP (any case) with a positive port and removed
                    // for other protocols; for "tcp" with port 0 neither branch runs, so an
                    // existing tcp_port stays.
                    if ("TCP".equalsIgnoreCase(protocol) && tcpPort > 0) {
                        deviceObj.put("tcp_port", tcpPort);
                    } else if (!"TCP".equalsIgnoreCase(protocol) && deviceObj.has("tcp_port")) {
                        deviceObj.remove("tcp_port");
                    }
                    
                    setDeviceConfigData(deviceName);
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: updated device=" + deviceName + " protocol=" + protocol + " tcpPort=" + tcpPort);
                } catch (Exception deviceEx) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: exception for device " + deviceName + " protocol=" + protocol + " tcpPort=" + tcpPort + " error=" + deviceEx.getMessage());
                }
            }
            
            // Written after the loop even when every device was skipped.
            writeStaticConfigJsonToBackupFile();
        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateMonitoringProtocolData: exception devices=" + deviceNames + " protocol=" + protocol + " tcpPort=" + tcpPort + " error=" + e.getMessage());
        }
    }

    public static synchronized void manageInterfaceData(String deviceName, Set<Long> interfaceNames, boolean manage) {

        try {

            checkandReloadNwAsmConfigJson();

            if(networkAsmConfigJson != null && networkAsmConfigJson.has("devices_list")) {

                JSONObject devices_list = networkAsmConfigJson.optJSONObject("devices_list");
                if(devices_list != null && devices_list.has(deviceName)) {

                    JSONObject deviceObj = devices_list.optJSONObject(deviceName);
                    if(deviceObj != null && deviceObj.has("interfaces")) {

                        JSONObject interfaceObjs = deviceObj.getJSONObject("interfaces");
                        if(interfaceObjs != null && interfaceObjs.length() > 0) {

                            // Interface entries are keyed by the index as text, so Long 12 looks
                            // up "12".
                            for (Long ifIndex : interfaceNames) {
                                if(interfaceObjs.has(ifIndex.toString())){
                                    JSONObject ifObj = interfaceObjs.getJSONObject(ifIndex.toString());
                                    // Only entries that already carry a managed key are changed.
                                    if(ifObj != null && ifObj.has("managed")) {
                                        ifObj.put("managed", manage);
                                    }
                                }
                            }
                            // Rebuild and backup run whenever the interfaces object is non-empty,
                            // even if none of the given indexes matched.
                            setDeviceConfigAndWriteBackup(deviceName);
                        }
                    }
                }
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] manageInterfaceData.");
            e.printStackTrace();
        }
    }

    public static synchronized void deletePerfmonData(String deviceName, String[] pdNameArray) {

        try {

            checkandReloadNwAsmConfigJson();

            if(networkAsmConfigJson != null && networkAsmConfigJson.has("devices_list")) {

                JSONObject devices_list = networkAsmConfigJson.optJSONObject("devices_list");
                if(devices_list != null && devices_list.has(deviceName)) {

                    JSONObject deviceObj = devices_list.optJSONObject(deviceName);
                    if(deviceObj != null && deviceObj.has("perfcounters")) {

                        // "ALL" removes the whole perfcounters object, after which later names in
                        // the same array find nothing: for ["a","ALL","b"], "a" is removed first
                        // and "b" is skipped.
                        for (String pdName : pdNameArray) {

                            if("ALL".equals(pdName)) {

                                deviceObj.remove("perfcounters");

                            } else if(deviceObj.has("perfcounters")){

                                JSONObject perfcounters = deviceObj.getJSONObject("perfcounters");
                                if(perfcounters != null && perfcounters.has(pdName)) {
                                    perfcounters.remove(pdName);
                                }

                            }
                        }
                        // Runs once for the whole array after all names are handled.
                        setDeviceConfigAndWriteBackup(deviceName);
                    }
                }
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] deletePerfmonData.");
            e.printStackTrace();
        }
    }

    public static synchronized void deleteProcessData(String deviceName, String processName) {

        try {

            // Each getDeviceListJSON call may reload the document from file when it is empty, and
            // returns the shared device list.
            if(deviceName != null && processName != null
                    && getDeviceListJSON() != null && getDeviceListJSON().has(deviceName)
                    && getDeviceListJSON().getJSONObject(deviceName).has("processes")) {

                JSONArray processes = getDeviceListJSON().getJSONObject(deviceName).getJSONArray("processes");

                // A new array is built instead of removing in place; it keeps the other entries in
                // their order and drops every entry with a matching process_name.
                JSONArray newProcessesArray = new JSONArray();

                for (int i = 0; i < processes.length(); i++) {

                    // Each entry must carry a string process_name; one that does not throws here,
                    // and the catch below leaves the stored array unchanged.
                    String process_name = processes.getJSONObject(i).getString("process_name");
                    if(!processName.equals(process_name)) {
                        newProcessesArray.put(processes.getJSONObject(i));
                    }
                }
                // Putting the new array replaces the old one inside the shared document before the
                // device is rebuilt.
                getDeviceListJSON().getJSONObject(deviceName).put("processes", newProcessesArray);
                setDeviceConfigAndWriteBackup(deviceName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] deleteProcessData.");
            e.printStackTrace();
        }

    }

    public static synchronized void deleteServiceData(String deviceName, String serviceName) {

        try {

            // Services are an object keyed by service name, so nothing changes unless that exact
            // key exists.
            if(deviceName != null && serviceName != null
                    && getDeviceListJSON() != null && getDeviceListJSON().has(deviceName)
                    && getDeviceListJSON().getJSONObject(deviceName).has("services") && getDeviceListJSON().getJSONObject(deviceName).getJSONObject("services").has(serviceName)) {

                getDeviceListJSON().getJSONObject(deviceName).getJSONObject("services").remove(serviceName);
                setDeviceConfigAndWriteBackup(deviceName);
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] deleteServiceData.");
            e.printStackTrace();
        }
    }

    /**
     * Shared tail of the edit methods: rebuild the one device's typed config from the edited JSON,
     * then persist the whole document.
     */
    private static void setDeviceConfigAndWriteBackup(String deviceName) {

        setDeviceConfigData(deviceName);
        writeStaticConfigJsonToBackupFile();
    }

    private static void checkandReloadNwAsmConfigJson() {

        try {

            // Works only when the in-memory document is null or empty, so a loaded document is not
            // replaced by the file.
            if(networkAsmConfigJson == null || networkAsmConfigJson.length() == 0 ) {

                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] checkandReloadNwAsmConfigJson called as networkAsmConfigJson in memory is null: "+networkAsmConfigJson);

                // The backup file is the one written by writeStaticConfigJsonToBackupFile, with
                // credentials stored encrypted.
                String existingDataFromFile = NetUtils.readCollectedData(NetworkConstants.NETWORK_ASM_CONFIG_JSON_BACKUP_FILEPATH);
                if (existingDataFromFile != null && !existingDataFromFile.isEmpty()) {

                    JSONObject existingJsonObj = new JSONObject(existingDataFromFile);
                    if(existingJsonObj != null && existingJsonObj.length() > 0) {

                        // The field is set before setData runs, so the getNetworkAsmConfigJson
                        // call inside setData finds a non-empty document and does not return here.
                        networkAsmConfigJson = existingJsonObj;
                        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] checkandReloadNwAsmConfigJson read into memory success: "+networkAsmConfigJson.length());

                        try {

                            EUMLog.log("NETWORK_SYNC", "NetworkAsmModuleConfig : Setting data from backup file");
                            // setData rebuilds every derived map from the file contents, decrypts
                            // the credentials and rewrites the backup.
                            setData(networkAsmConfigJson);

                        } catch (Exception e) {
                            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] checkandReloadNwAsmConfigJson setting data from backup file failed.");
                            e.printStackTrace();
                        }

                    } else {
                        // Reached when the file parses to an empty object.
                        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] checkandReloadNwAsmConfigJson read into memory Failed: "+networkAsmConfigJson);
                    }

                }

            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] checkandReloadNwAsmConfigJson.");
            e.printStackTrace();
        }
    }

    private static void updateConfigJson(JSONObject configJsonFromServer) {

        try {

            // Merging needs an existing non-empty document and a sync_type other than "FULL";
            // anything else goes to the replace branch below.
            if(networkAsmConfigJson != null && ! networkAsmConfigJson.isEmpty() && !"FULL".equals(configJsonFromServer.optString("sync_type"))
            ) {

                // Each top-level key is handled in its own try, so a failure in one section does
                // not stop the others.
                configJsonFromServer.keys().forEachRemaining(serverKeys -> {

                    try {

                        String keyString = serverKeys.toString();
                        EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] DEBUG keyString: "+keyString);

                        // An encrypted credentials string is turned into an object before its
                        // value is read, so it merges like any other section.
                        if(("credentials").equals(keyString)){
                            decryptCredentialToJson(configJsonFromServer);
                        }
                        JSONObject jsonFromServer = configJsonFromServer.optJSONObject(keyString);
                        // credentials are decrypted at this point, so they are masked in the logs
                        EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] DEBUG keyString: "+keyString+" | jsonFromServer: "+(("credentials").equals(keyString) ? "[masked]" : jsonFromServer));
                        JSONObject jsonInStatic = networkAsmConfigJson.optJSONObject(keyString);
                        EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] DEBUG keyString: "+keyString+" | jsonFromStatic: "+(("credentials").equals(keyString) ? "[masked]" : jsonInStatic));

                        // Values that are not JSON objects, such as sync_type or an array, yield
                        // null here and are not merged.
                        if(jsonFromServer != null) {

                            // A section absent from the document is added whole.
                            if(jsonInStatic == null) {
                                networkAsmConfigJson.put(keyString, jsonFromServer);
                            } else if(("devices_list").equals(keyString)) {
                                if(networkAsmConfigJson.optJSONObject(keyString) == null) {
                                    networkAsmConfigJson.put(keyString, jsonFromServer);
                                } else {
                                    // devices_list gets a deep merge so that children of existing
                                    // devices are updated rather than replaced.
                                    updateDevicesConfigJson(jsonFromServer);
                                }
                            } else {
                                // Any other section is merged one level deep: keys sent overwrite,
                                // keys not sent remain, so templates {A,B} merged with {B',C}
                                // become {A,B',C}.
                                jsonFromServer.keys().forEachRemaining(config -> {

                                    try {
                                        String configName = config.toString();
                                        jsonInStatic.put(configName,jsonFromServer.get(configName));
                                    } catch (Exception e) {
                                        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateConfigJson for config "+config);
                                        e.printStackTrace();
                                    }

                                });
                            }
                        }

                    } catch (Exception e) {
                        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateConfigJson for serverKeys "+serverKeys);
                        e.printStackTrace();
                    }

                });
            } else {
                // The server document is used as is, after its credentials are decrypted, so keys
                // it lacks are dropped.
                decryptCredentialToJson(configJsonFromServer);
                networkAsmConfigJson = configJsonFromServer;
            }

        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateConfigJson.");
            e.printStackTrace();
        }
    }

    private static void updateDevicesConfigJson(JSONObject devicesListJsonFromServer) {

        try {
            // getJSONObject throws when devices_list is not an object, which is caught at the end
            // of this method.
            JSONObject devicesJsonInStatic = networkAsmConfigJson.getJSONObject("devices_list");
            devicesListJsonFromServer.keys().forEachRemaining(deviceKeys -> {

                try {

                    String deviceName = deviceKeys.toString();
                    // A device not yet in the document is added whole at the else branch below.
                    if(devicesJsonInStatic.has(deviceName) ){
                        JSONObject deviceJsonFromServer = devicesListJsonFromServer.getJSONObject(deviceName);
                        JSONObject deviceJsonInStatic = devicesJsonInStatic.getJSONObject(deviceName);
                        deviceJsonFromServer.keys().forEachRemaining(serverKeys -> {
                            try {

                                String childType = serverKeys.toString();
                                // Only child types matching NetworkConstants.allowedChildTypes are
                                // merged per child; any other key is replaced wholesale.
                                if(childType.matches(NetworkConstants.allowedChildTypes)) {
                                    JSONObject childsJsonFromServer = deviceJsonFromServer.optJSONObject(childType);
                                    JSONObject childsJsonInStatic = deviceJsonInStatic.optJSONObject(childType);
                                    // When the document has no object for this child type, the
                                    // server's value is stored whole.
                                    if(childsJsonInStatic != null) {
                                        if (childsJsonFromServer != null) {
                                            childsJsonFromServer.keys().forEachRemaining(child -> {
                                                try {

                                                    String childName = child.toString();
                                                    JSONObject childJsonFromServer = childsJsonFromServer.optJSONObject(childName);
                                                    JSONObject childJsonInStatic = childsJsonInStatic.optJSONObject(childName);
                                                    // An existing child has its attributes overwritten
                                                    // one by one, so attributes the server did not send
                                                    // remain: interface "5" sent as {managed:false}
                                                    // keeps its other stored fields.
                                                    if (childJsonInStatic != null) {
                                                        childJsonFromServer.keys().forEachRemaining(childAttributes -> {
                                                            try {
                                                                childJsonInStatic.put(childAttributes.toString(), childJsonFromServer.opt(childAttributes.toString()));
                                                            } catch (Exception e) {
                                                                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateDevicesConfigJson for childAttributes " + childAttributes);
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                    } else {
                                                        // A child the document does not have yet is added
                                                        // whole.
                                                        childsJsonInStatic.put(childName, childJsonFromServer);
                                                    }

                                                } catch (Exception e) {
                                                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateDevicesConfigJson for child " + child);
                                                    e.printStackTrace();
                                                }
                                            });
                                        }
                                    } else {
                                        // The child type was missing in the stored device, so the
                                        // server's object is taken as is.
                                        deviceJsonInStatic.put(childType, childsJsonFromServer);
                                    }

                                } else {
                                 // Scalar and non-child keys replace the stored value directly.
                                 deviceJsonInStatic.put(childType,deviceJsonFromServer.get(childType));
                                }
                            } catch (Exception e) {
                                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateDevicesConfigJson for keys " + serverKeys);
                                e.printStackTrace();
                            }
                        });
                    } else {
                        // Unknown devices are inserted whole.
                        devicesJsonInStatic.put(deviceName, devicesListJsonFromServer.getJSONObject(deviceName));
                    }

                } catch (Exception e) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateDevicesConfigJson for deviceKeys " + deviceKeys);
                    e.printStackTrace();
                }
            });


        } catch (Exception e) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] updateDevicesConfigJson for devicesListJsonFromServer " + devicesListJsonFromServer);
            e.printStackTrace();
        }
    }

    public static synchronized void writeStaticConfigJsonToBackupFile() {

        EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] Config JSON written to file path: "+NetworkConstants.NETWORK_ASM_CONFIG_JSON_BACKUP_FILEPATH);

        //encrypting the credentials before saving to the disk
        if(networkAsmConfigJson != null && networkAsmConfigJson.optJSONObject("credentials") != null){
            // The credentials object is replaced in memory, not only in the written text; until
            // setCredentialsData or decryptCredentialToJson decrypts it again,
            // optJSONObject("credentials") on the document returns null.
            try {
                String encryptedString = NetflowUtil.encrypt(networkAsmConfigJson.optJSONObject("credentials").toString());
                networkAsmConfigJson.put("credentials", encryptedString);
            } catch (Exception e) {
                EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] Exception writeStaticConfigJsonToBackupFile while encrypting credentials");
                e.printStackTrace();
            }

        }

        // The whole document is rewritten each time; no partial update of the file is made.
        NetUtils.writeDataToFile(LOGGER, NetworkConstants.NETWORK_ASM_CONFIG_JSON_BACKUP_FILEPATH, networkAsmConfigJson.toString());
    }

    private static void setConfigData() {

        // Credentials, categories and templates are loaded before the devices are built.
        setCredentialsData();
        setCategoriesData();
        setTemplatesData();
        setAllDevicesConfigData();
        setIpslaSyncMonitorData();
        setLayer2MapsConfig();

    }

    private static void setCredentialsData() {

        try {
            // optString gives the JSON text of an object value, which starts with "{", so
            // credentials already decrypted are left alone and only the encrypted string form is
            // decrypted.
            String encryptedString = networkAsmConfigJson.optString("credentials");
            if(!encryptedString.startsWith("{")){
                JSONObject json = new JSONObject(NetflowUtil.decrypt(encryptedString));
                networkAsmConfigJson.put("credentials", json);
            }
        } catch (Exception jEx) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfigData] Exception setCredentialsData networkAsmConfigJson: "+networkAsmConfigJson.toString());
            jEx.printStackTrace();
        }

        JSONObject credsJson = networkAsmConfigJson.optJSONObject("credentials");
        if (credsJson != null) {

            // Each credential gets its own try; a skipped one shows up later as a credentials
            // count mismatch in verifyIfAllDataAreSetInStaticConfig.
            credsJson.keys().forEachRemaining(cred -> {
                try {

                    String credentialName = cred.toString();
                    credentialsMap.put(credentialName, credsJson.getJSONObject(credentialName));
                    // The same credential JSON is stored twice: raw in credentialsMap and parsed
                    // in credentialsObjectMap.
                    credentialsObjectMap.put(credentialName,new CredentialData(credsJson.getJSONObject(credentialName)));

                } catch (Exception e) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setCredentialsData for cred "+cred);
                    e.printStackTrace();
                }
            });
        } else {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfigData] Exception setCredentialsData networkAsmConfigJson: "+networkAsmConfigJson.toString());
        }
    }

    private static void setCategoriesData() {
        
        // Missing categories leave the map empty; a value that fails to read is logged and
        // skipped, which then shows up as a count mismatch.
        JSONObject categoriesJson = networkAsmConfigJson.optJSONObject("categories");
        if (categoriesJson != null) {

            categoriesJson.keys().forEachRemaining(cat -> {
                try {

                    String category = cat.toString();
                    customCategoryMap.put(category, categoriesJson.getString(category));

                } catch (Exception e) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setCategoriesData for category "+cat);
                    e.printStackTrace();
                }
            });
        }
    }

    private static void setTemplatesData() {

        JSONObject templatesJson = networkAsmConfigJson.optJSONObject("templates");
        if (templatesJson != null) {

            templatesJson.keys().forEachRemaining(temp -> {
                String templateName = temp.toString();
                JSONObject templateJson = templatesJson.optJSONObject(templateName);
                // Entries whose value is not an object are skipped, which later shows up as a
                // templates count mismatch.
                if (templateJson != null) {
                    NetworkAsmDeviceTemplatesConfig deviceTemplate = new NetworkAsmDeviceTemplatesConfig(templateName, templateJson);
                    networkAsmTemplatesMap.put(templateName, deviceTemplate);
                }
            });
        }
    }

    public static void setAllDevicesConfigData() {

        // The name map is not cleared here; devices dropped from the JSON stay in it unless
        // clearExistingConfigurations ran first, as in setData.
        JSONObject devicesJson = networkAsmConfigJson.optJSONObject("devices_list");
        if (devicesJson != null) {
            devicesJson.keys().forEachRemaining(deviceName -> {
                try {

                    // Each device has its own try, so one bad device entry does not stop the rest.
                    updateDeviceAndIpConfigMap(deviceName, devicesJson);

                } catch (Exception e) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setDevicesConfigData for deviceName " + deviceName);
                    e.printStackTrace();
                }
            });
        }
    }

    public static void setDeviceConfigData(String deviceName) {

        JSONObject devicesJson = networkAsmConfigJson.optJSONObject("devices_list");
        // A name missing from devices_list leaves both maps untouched.
        if (devicesJson != null && devicesJson.has(deviceName)) {
            try {

                updateDeviceAndIpConfigMap(deviceName, devicesJson);

            } catch (Exception e) {
                EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setDevicesConfigData for deviceName " + deviceName);
                e.printStackTrace();
            }
        }
    }

    private static void updateDeviceAndIpConfigMap(String deviceName, JSONObject devicesJson) {

        JSONObject deviceJson = devicesJson.getJSONObject(deviceName);
        // A new config object is built on each call, so instances already handed to callers are
        // not updated.
        NetworkAsmDeviceConfig deviceConfig = new NetworkAsmDeviceConfig(deviceName, deviceJson);
        networkAsmDeviceConfigMap.put(deviceName, deviceConfig);
        // The same instance is registered under the device's IP so getDeviceConfigByDeviceNameOrIp
        // can find it by either key.
        networkAsmIpConfigMap.put(deviceConfig.getDeviceIp(), deviceConfig);

    }

    private static void deleteFromDeviceAndIpConfigMap(String deviceName) {

        if (networkAsmDeviceConfigMap.containsKey(deviceName)) {
            // The IP entry is removed first because the IP is only known through the config still
            // held under the name.
            networkAsmIpConfigMap.remove(networkAsmDeviceConfigMap.get(deviceName).getDeviceIp());
            networkAsmDeviceConfigMap.remove(deviceName);
        }
    }

    private static void setIpslaSyncMonitorData() {

        JSONObject ipslaJson = networkAsmConfigJson.optJSONObject("ipsla_list");
        if (ipslaJson != null) {
            // Each monitor has its own try; a skipped one surfaces as an ipsla_list count
            // mismatch.
            ipslaJson.keys().forEachRemaining(monitorName -> {
                try {

                    JSONObject monitorJson = ipslaJson.getJSONObject(monitorName.toString());
                    NetworkAsmIpslaConfig ipslaConfig = new NetworkAsmIpslaConfig(monitorName.toString(), monitorJson);

                    networkAsmIpslaConfigMap.put(monitorName.toString(),ipslaConfig);
                } catch (Exception e) {
                    EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setIpslaSyncMonitorData for monitorName " + monitorName);
                    e.printStackTrace();
                }
            });
        }
    }

    private static void setLayer2MapsConfig() {

        JSONObject layer2MapsJson = networkAsmConfigJson.optJSONObject("layer2_maps");
        if(layer2MapsJson != null) {
            // The stored map JSON is the document's own object, so later edits to the document are
            // visible through this map.
            layer2MapsJson.keys().forEachRemaining(mapName -> {
             try {
                  String l2MapName = mapName.toString();
                  JSONObject mapJson = layer2MapsJson.getJSONObject(l2MapName);
                  networkAsmLayer2MapConfig.put(l2MapName, mapJson);
            }catch (Exception e){
                     EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] setLayer2MapsConfig for mapName " + mapName);
                     e.printStackTrace();
                  }
            });
        }
    }



    private static void decryptCredentialToJson(JSONObject configJson) {

        try {
            String credString = configJson.optString("credentials");
            // Same rule as setCredentialsData, applied to a server document before it is merged or
            // adopted: only the encrypted string form is decrypted, and on failure the value stays
            // unchanged and the config is logged through NetworkConstants.sanitizeDO.
            if(!credString.startsWith("{")){
                JSONObject credsJson = new JSONObject(NetflowUtil.decrypt(credString));
                configJson.put("credentials",credsJson);
            }

        } catch (Exception ex) {
            EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] decryptCredentialToJson Decrypt Exception: "+ NetworkConstants.sanitizeDO(configJson));
            ex.printStackTrace();
        }

    }

    private static void clearExistingConfigurations() {

        // Fresh instances are assigned instead of calling clear(), so code holding the old maps
        // keeps their old contents; the name-to-IP map, wlcAsNetworkDevices and
        // networkRouterConfigMap are not reset.
        credentialsMap = new ConcurrentHashMap<>();
        credentialsObjectMap = new ConcurrentHashMap<>();
        customCategoryMap = new ConcurrentHashMap<>();
        
        // below objects are re-initialised to ensure deleted data is also deleted in static variable
        networkAsmDeviceConfigMap = new ConcurrentHashMap<>();
        networkAsmIpConfigMap = new ConcurrentHashMap<>();
        networkAsmTemplatesMap = new ConcurrentHashMap<>();
        networkAsmIpslaConfigMap = new ConcurrentHashMap<>();
        networkAsmLayer2MapConfig = new ConcurrentHashMap<>();
        networkAsmProcessesSyncConfigMap = new ConcurrentHashMap<>();
        networkAsmServicesSyncConfigMap = new ConcurrentHashMap<>();
        networkAsmDisksSyncConfigMap = new ConcurrentHashMap<>();

        EUMLog.log(LOGGER, "[NetworkAsmModuleConfig] Existing configurations reset for sync.");
    }

    private static List<String> verifyIfAllDataAreSetInStaticConfig() {
        // Checks every section, not only devices.
        return verifyIfAllDataAreSetInStaticConfig(Boolean.FALSE.booleanValue());
    }

    /**
     * Method to ensure config data & its sub data are set in the static maps
     * @param checkDeviceOnly check only the devices config
     * @return configs that were not set in the static maps
     */
    private static List<String> verifyIfAllDataAreSetInStaticConfig(boolean checkDeviceOnly){

        // Checks sizes only: a section matches when its JSON entry count equals its map size, and
        // sections absent from the JSON are not checked.
        List<String> configsMissing = new ArrayList<>();
        // Read through the getter, so an empty document is reloaded from file before comparing.
        JSONObject configJsonFromServer = getNetworkAsmConfigJson();

        if(configJsonFromServer.optJSONObject("devices_list") != null)
            if(configJsonFromServer.optJSONObject("devices_list").length() != getNetworkAsmDeviceConfigMap().size()){
                configsMissing.add("devices_list");
            }
        // The device-only mode stops after the devices_list check.
        if(checkDeviceOnly){
            return configsMissing;
        }
        if(configJsonFromServer.optJSONObject("credentials") != null)
            if(configJsonFromServer.optJSONObject("credentials").length() != getCredentialsMap().size()){
                configsMissing.add("credentials");
            }
        if(configJsonFromServer.optJSONObject("templates") != null)
            if(configJsonFromServer.optJSONObject("templates").length() != getNetworkAsmTemplatesMap().size()){
                configsMissing.add("templates");
            }
        if(configJsonFromServer.optJSONObject("categories") != null)
            if(configJsonFromServer.optJSONObject("categories").length() != getCustomCategoryMap().size()){
                configsMissing.add("categories");
            }
        if(configJsonFromServer.optJSONObject("ipsla_list") != null)
            if(configJsonFromServer.optJSONObject("ipsla_list").length() != getNetworkAsmIpslaConfigMap().size()){
                configsMissing.add("ipsla_list");
            }

        return configsMissing;
    }


    /*
    Helper method - to print a snapshot  - checking all static variables
    */

    private static void printAllContentsFromStatic() {

        // Logs the document, categories, credentials and every template and device, with each
        // device's interfaces and perf counters, under the ASMLOG category.
        EUMLog.log("ASMLOG", "Config JSON: "+ networkAsmConfigJson);
        EUMLog.log("ASMLOG", "Custom Categories: "+ getCustomCategoryMap());
        EUMLog.log("ASMLOG", "Credentials: "+ getCredentialsMap());

        //Templates
        getNetworkAsmTemplatesMap().forEach((templateName, templatesConfig) -> {

            EUMLog.log("ASMLOG", "Template Name: "+ templatesConfig.getTemplateName());
            EUMLog.log("ASMLOG", "OIDs: "+ templatesConfig.getSysOid() +" | vendor: "+ templatesConfig.getVendorName() +" | category: "+ templatesConfig.getCategory() +" | perfcounters: "+ templatesConfig.getPerfCountersArray());

        });

        //Devices
        getNetworkAsmDeviceConfigMap().forEach( (deviceName, deviceConfig) -> {

            EUMLog.log("ASMLOG", "Device Name: "+ deviceConfig.getDeviceName() );
            EUMLog.log("ASMLOG", "IP: "+ deviceConfig.getDeviceIp() +" | credentials: "+ deviceConfig.getCredential() +" | monitor_type: "+ deviceConfig.getMonitorType() +" | s24x7id: "+ deviceConfig.getS24x7Id());
            EUMLog.log("ASMLOG", "credType: "+ deviceConfig.getCredentialType() +" | wmiCred: "+deviceConfig.getWmiCredential() +" | category: "+ deviceConfig.getDeviceCategory() +" | template: "+deviceConfig.getDeviceTemplateAssociated() +" | managed: "+deviceConfig.isManaged());

            deviceConfig.getInterfacesMap().forEach((index, ifConfig) -> {

                EUMLog.log("ASMLOG", "index: "+ifConfig.getIfIndex() +" | managed: "+ ifConfig.isManaged() +" | s24x7id: "+ifConfig.getS24x7Id() +" | counterType: "+ifConfig.getCounterType());
                EUMLog.log("ASMLOG", "ifNameInOPM: "+ifConfig.getIntfNameInOpm() +" | outTraffic: "+ ifConfig.getOutTrafficSpeedInBits() +" | inTraffic: "+ifConfig.getInTrafficSpeedInBits() +" | deviceName: "+ifConfig.getDeviceName() +" | ifType: "+ifConfig.getInterfaceType() +" | ifJson: "+ ifConfig.getInterfaceJson());

            });

            deviceConfig.getPerfCountersMap().forEach((perfName, perfCounterConfig) -> {

                EUMLog.log("ASMLOG", "graphName: "+perfCounterConfig.getGraphName() +" | managed: "+ perfCounterConfig.isManaged() +" | s24x7id: "+perfCounterConfig.getS24x7Id() +" | protocol: "+perfCounterConfig.getProtocol() +" | getPerfCounterDispName: "+perfCounterConfig.getPerfCounterDispName());
                EUMLog.log("ASMLOG", "perfTypeInServer: "+perfCounterConfig.getPerfTypeInServer() +" | string: "+ perfCounterConfig.isString() +" | tabular: "+perfCounterConfig.isTabular() +" | PerfCounterJson: "+perfCounterConfig.getPerfCounterJson());

            });

        });
    }

    public static String getPerfmonUnitFromSyncConfig(String deviceName, String perfName)
    {
        // "-" is returned when the counter is not found; otherwise the config's unit is returned
        // as is.
        String unit = "-";
        NetworkAsmPerfCounterConfig perfCounterConfigByGraphName = getPerfCounterConfigByGraphName(deviceName, perfName);
        if(perfCounterConfigByGraphName != null){
            unit = perfCounterConfigByGraphName.getUnit();
        }
        return unit;
    }

    /**
     * Method to update existing JSON with partial sync child config
     *
     * @param syncType  child In which sync being done
     * @param networkAsmConfigJson  sync json or delta json from server
     */
    public static void updateASMConfigJSON(String syncType, JSONObject networkAsmConfigJson) {

        // Fetched through the getter, so an empty document is first reloaded from file; the merges
        // below edit this shared object in place. Inside this method the name networkAsmConfigJson
        // refers to the delta parameter, not the static field.
        JSONObject existingJSON = NetworkAsmModuleConfig.getNetworkAsmConfigJson();
        try{

            // Set to 1 when the delta has no count; this edit reaches the file only when the
            // devices_list branch below runs and writes the backup.
            if(networkAsmConfigJson.has("remaining_interface_count")){
                existingJSON.put("remaining_interface_count",networkAsmConfigJson.getInt("remaining_interface_count"));
            }else {
                existingJSON.put("remaining_interface_count",1);
            }

            // Nothing is merged unless both the stored document and the delta have a devices_list.
            if(existingJSON.has("devices_list") && networkAsmConfigJson.has("devices_list")) {
                JSONObject existingDeviceList = existingJSON.getJSONObject("devices_list");


                JSONObject newDeviceList = networkAsmConfigJson.getJSONObject("devices_list");

                Iterator<String> keys = newDeviceList.keys();
                String deviceName = null;
                while (keys.hasNext()) {
                    try {
                        deviceName = keys.next();
                        JSONObject deviceObj = newDeviceList.getJSONObject(deviceName);

                        // A DEVICE sync replaces the stored device block with the delta's block.
                        if("DEVICE".equals(syncType)) { // for a new device, JSON will be the entire block from the Backend
                            existingDeviceList.put(deviceName, newDeviceList.getJSONObject(deviceName));
                        } else {

                            // A type such as "BGP" yields the one key "bgp_peer"; CHILD merges
                            // every key listed in syncKeyMap.
                            List<String> keyList = new ArrayList<>();
                            if(!"CHILD".equals(syncType)) {
                                keyList.add(syncKeyMap.get(syncType));
                            }

                            //In case of child we have to go through all partial config.
                            if("CHILD".equals(syncType) || keyList.isEmpty()){
                                keyList = new ArrayList<>(syncKeyMap.values());
                            }

                            // we are checking if the device exists in the existing JSON.
                            if(existingDeviceList.has(deviceName)) {

                                    // Devices absent from the stored list are not merged for
                                    // non-DEVICE types; the rebuild in finally then finds nothing
                                    // to build for them.
                                    for(String key : keyList) {

                                        // The new device JSON must have the key which has been mentioned in changeReason. Then add.
                                        if(deviceObj != null && deviceObj.has(key)) {

                                            // processes and disks come as arrays; the new entries are appended to the existing array
                                            if (("processes".equals(key) || "disks".equals(key)) && (deviceObj.getJSONArray(key) instanceof JSONArray)) {
                                                // Processes and disks arrive as arrays and are
                                                // appended, not matched: existing [p1] plus delta
                                                // [p2] gives [p1, p2], and an entry sent twice
                                                // appears twice.
                                                JSONArray newDiskOrProcessArray = deviceObj.getJSONArray(key);
                                                JSONObject existingDeviceObj = existingDeviceList.getJSONObject(deviceName);
                                                JSONArray existingDiskOrProcessArray = new JSONArray(); // Handles the new child
                                                if(existingDeviceObj.has(key)){
                                                    existingDiskOrProcessArray = existingDeviceObj.getJSONArray(key);
                                                }
                                                for (int i =0 ;i < newDiskOrProcessArray.length(); i++){
                                                    existingDiskOrProcessArray.put(newDiskOrProcessArray.get(i));
                                                }
                                                existingDeviceObj.put(key, existingDiskOrProcessArray);
                                            } else if("hardware_sensors".equals(key)) {

                                                // merge the new hardware sensors into the existing device config

                                                if(deviceObj.has(key)) {

                                                    // Sensors are merged one level: each sensor sent
                                                    // replaces the stored one with the same key, and
                                                    // sensors not sent remain.
                                                    EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] HW_SENSOR_DEBUG CHILD/HARDWARE_SENSORS sync for device=" + deviceName + " newSensors=" + deviceObj.getJSONObject(key).keySet());
                                                    if (!existingDeviceList.getJSONObject(deviceName).has(key)) {

                                                        existingDeviceList.getJSONObject(deviceName).put(key, new JSONObject());
                                                    }

                                                    JSONObject newHardwareSensors = deviceObj.getJSONObject(key);
                                                    JSONObject oldHardwareSensors = existingDeviceList.getJSONObject(deviceName).getJSONObject(key);

                                                    newHardwareSensors.keys().forEachRemaining(sensor -> {

                                                        oldHardwareSensors.put(sensor, newHardwareSensors.get(sensor));

                                                    });
                                                }

                                            } else if("stack".equals(key) || "wlc".equals(key) || "routerPerformance".equals(key)) {

                                                // stack/wlc config is merged up to 3 levels.

                                                if(deviceObj.has(key)) {

                                                    // stack, wlc and routerPerformance are merged three
                                                    // levels deep: section, child, then attribute, so
                                                    // attributes of a child not sent in the delta
                                                    // remain.
                                                    JSONObject stackOrWlcJSON = deviceObj.getJSONObject(key);
                                                    Iterator<String> stackOrWlcKeys = stackOrWlcJSON.keys();
                                                    while (stackOrWlcKeys.hasNext()) {

                                                        String childName = stackOrWlcKeys.next();
                                                        JSONObject childObj = stackOrWlcJSON.getJSONObject(childName);
                                                        //iterating over the 2nd level child where perf/interface details are there

                                                        if(!existingDeviceList.getJSONObject(deviceName).has(key)){
                                                            //checking if the stack/wlc exists in the existing JSON , to add new element.
                                                            existingDeviceList.getJSONObject(deviceName).put(key, new JSONObject());
                                                        }
                                                        // A child missing from the stored section gets an
                                                        // empty object first so its attributes can be copied
                                                        // in.
                                                        if(!existingDeviceList.getJSONObject(deviceName).getJSONObject(key).has(childName)){
                                                            //checking if the perf/interface exists in the existing JSON , to add new element.
                                                            existingDeviceList.getJSONObject(deviceName).getJSONObject(key).put(childName, new JSONObject());
                                                        }
                                                        Iterator<String> childKeys = childObj.keys();
                                                        while (childKeys.hasNext()) {
                                                            //iterating over the 3rd level child where perf/interface details are there
                                                            String child = childKeys.next();
                                                            existingDeviceList.getJSONObject(deviceName).getJSONObject(key).getJSONObject(childName).put(child, childObj.get(child));
                                                        }

                                                    }
                                                }


                                            } else {
                                                //for others we are assuming that there are only 2 levels in type of config which will come here.
                                                // example perf,BGP,Interface
                                                JSONObject childFullObj = deviceObj.getJSONObject(key);
                                                // Two-level merge: each child in the delta replaces
                                                // the stored child whole, so unlike
                                                // updateDevicesConfigJson, attributes the delta
                                                // omits are lost for that child.
                                                Iterator<String> childKeys = childFullObj.keys();
                                                while (childKeys.hasNext()) {

                                                    String childName = childKeys.next();
                                                    JSONObject childObj = childFullObj.getJSONObject(childName);
                                                    //iterating over the 2nd level child where perf/interface details are there

                                                    if(!existingDeviceList.getJSONObject(deviceName).has(key)){
                                                        //checking if the perf/interface type exists in the existing JSON , to add new element.
                                                        existingDeviceList.getJSONObject(deviceName).put(key, new JSONObject());
                                                    }

                                                    existingDeviceList.getJSONObject(deviceName).getJSONObject(key).put(childName, childObj);

                                                }
                                            }


                                        }
                                        // A stack sync also carries the device's hardware sensors,
                                        // merged sensor by sensor the same way as the
                                        // hardware_sensors branch.
                                        if("stack".equals(key) && deviceObj != null && deviceObj.has("hardware_sensors")) {

                                            EUMLog.log("NETWORK_SYNC", "[NetworkAsmModuleConfig] HW_SENSOR_DEBUG STACK sync fallback for device=" + deviceName + " newSensors=" + deviceObj.getJSONObject("hardware_sensors").keySet());
                                            if (!existingDeviceList.getJSONObject(deviceName).has("hardware_sensors")) {
                                                existingDeviceList.getJSONObject(deviceName).put("hardware_sensors", new JSONObject());
                                            }
                                            JSONObject newHardwareSensors = deviceObj.getJSONObject("hardware_sensors");
                                            JSONObject oldHardwareSensors = existingDeviceList.getJSONObject(deviceName).getJSONObject("hardware_sensors");
                                            newHardwareSensors.keys().forEachRemaining(sensor -> {
                                                oldHardwareSensors.put(sensor, newHardwareSensors.get(sensor));
                                            });
                                        }
                                    }


                            }

                        }

                    } catch (Exception ex){
                        // Failures are caught per device so the remaining devices are still
                        // merged.
                        EUMLog.log(LOGGER,"DISCOVERYTRACE::NetworkDiscoveryManager updateASMConfigJSON Exception in updateASMConfigJSON");
                        ex.printStackTrace();
                    } finally {
                        // The finally block rebuilds the typed config even after a failed merge,
                        // so whatever part of the delta was applied is reflected in the maps.
                        if (deviceName != null && !deviceName.isEmpty()){
                            // update the individual device.
                            NetworkAsmModuleConfig.setDeviceConfigData(deviceName);
                        }
                    }

                }

                // common method to write the static object to file.
                NetworkAsmModuleConfig.writeStaticConfigJsonToBackupFile();
            }
        }catch (Exception e){
            EUMLog.log(LOGGER,"DISCOVERYTRACE::NetworkDiscoveryManager updateASMConfigJSON Exception in updateASMConfigJSON [Config Data Fetcher] : Exception occured run");
            e.printStackTrace();
        }
    }

    private static void loadDeviceNameIpMapFromOpm() { 

        try {
            // Fetches the complete device list; entries are added or overwritten and are not
            // removed.
            JSONArray deviceList = new RestAPIClient().getDevicesList();
            deviceList.forEach(device -> {
                JSONObject deviceObj = (JSONObject) device;
                // Each element must have string deviceName and ipaddress fields; a missing one
                // throws, ending the loop with the earlier entries already stored.
                networkAsmDeviceNameIpMapFromOpm.put(
                deviceObj.getString("deviceName"),
                        deviceObj.getString("ipaddress")
                );
            });
        } catch (Exception e) {
            EUMLog.log(LOGGER, "NetworkAsmModuleConfig : Exception in loadDeviceNameIpMapFromOpm ");
            e.printStackTrace();
        }
    }

    private static String getDeviceIpFromOpm(String deviceName) {
        // Names not found trigger a fresh fetch, and a name the REST list lacks stays absent, so
        // every later lookup of it fetches again and then returns null.
        if (networkAsmDeviceNameIpMapFromOpm == null || !networkAsmDeviceNameIpMapFromOpm.containsKey(deviceName)) {
            loadDeviceNameIpMapFromOpm();
        }
        return networkAsmDeviceNameIpMapFromOpm.get(deviceName);
    }

    public static ConcurrentHashMap<String, CredentialData> getCredentialsObjectMap() {
        return credentialsObjectMap;
    }

    public static ConcurrentHashMap<String, String> getNetworkAsmProcessesSyncConfigMap() {
        return networkAsmProcessesSyncConfigMap;
    }

    public static ConcurrentHashMap<String, String> getNetworkAsmDisksSyncConfigMap() {
        return networkAsmDisksSyncConfigMap;
    }

    public static ConcurrentHashMap<String, String> getNetworkAsmServicesSyncConfigMap() {
        return networkAsmServicesSyncConfigMap;
    }

    public static ConcurrentHashMap<String, JSONObject> getNetworkAsmLayer2MapConfig(){
         return networkAsmLayer2MapConfig;
    }

    public static ConcurrentHashMap<String, JSONObject> getCredentialsMap() {
        return credentialsMap;
    }

    public static ConcurrentHashMap<String, String> getCustomCategoryMap() {
        return customCategoryMap;
    }

    public static ConcurrentHashMap<String, NetworkAsmDeviceConfig> getNetworkAsmDeviceConfigMap() {
        return networkAsmDeviceConfigMap;
    }

    public static ConcurrentHashMap<String, NetworkAsmIpslaConfig> getNetworkAsmIpslaConfigMap() {
        return networkAsmIpslaConfigMap;
    }

    public static ConcurrentHashMap<String, NetworkAsmDeviceConfig> getNetworkAsmIpConfigMap() {
        return networkAsmIpConfigMap;
    }


    public static ConcurrentHashMap<String, NetworkAsmDeviceTemplatesConfig> getNetworkAsmTemplatesMap() {
        return networkAsmTemplatesMap;
    }

    public static ConcurrentHashMap<String, JSONObject> getSnmpCredentialsMap() {

        // Builds a new map on each call containing only credentials whose credentialType is 1 or
        // 2; every credential must carry an integer credentialType, or getInt throws out of the
        // stream. The merge function is never reached because the source keys are already unique.
        return credentialsMap.entrySet().stream()
                .filter(entry -> {
                    int credentialType = entry.getValue().getInt("credentialType");
                   return credentialType == 1 || credentialType ==2;
                })
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (k , v) -> k,
                        ConcurrentHashMap::new
                ));

    }

    public static void setWLCAsNetworkDevices(JSONObject wlcDevices) {
        for(String deviceName : wlcDevices.keySet()) {
            // Resolution uses the name-to-IP map as already cached; no fetch is made here, and
            // earlier WLC entries are kept.
            String opmDevName = getOPMDeviceNameForWLCDevice(deviceName);
            wlcAsNetworkDevices.put(opmDevName, wlcDevices.getJSONObject(deviceName));
        }
    }

    private static String getOPMDeviceNameForWLCDevice(String serverDeviceName) {

        // A server name that is already a known device name is used as is.
        if (networkAsmDeviceNameIpMapFromOpm.containsKey(serverDeviceName)) {
            return serverDeviceName;
        } else if (networkAsmDeviceNameIpMapFromOpm.containsValue(serverDeviceName)) {
            // A server name matching a stored IP maps to a device name with that IP; when several
            // names share the IP, ConcurrentHashMap iteration order decides which is found first.
            return networkAsmDeviceNameIpMapFromOpm.entrySet().stream().filter(entry -> entry.getValue().equals(serverDeviceName)).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        // An unknown server name is kept unchanged.
        return serverDeviceName;
    }

    public static Set<String> getWLCAsNetworkDevices() {
        if(wlcAsNetworkDevices == null) {
            return new HashSet<>();
        }
        // Returns a copy of the keys, so callers can change it without affecting the stored WLC
        // devices.
        return new HashSet<>(wlcAsNetworkDevices.keySet());
    }
}
