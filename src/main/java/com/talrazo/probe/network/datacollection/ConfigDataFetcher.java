/*
 * Builds the form parameters for a POST request sent through OldNetworkHttpClient, then applies
 * the JSON reply to the network module's configuration holders. Each constructor fills the
 * instance params map, which getCustomParams returns, and the "type" entry holds a comma-joined
 * list of config section keys. handleResponse parses the reply through getNetworkConfigJson, and
 * when that gives null it only reloads the IP SLA config from file. Otherwise it applies each
 * section that is present, in this order: IP SLA, server categories, dynamic updates, global
 * config, ASM config, WLC devices, Cisco ACI and the feature list.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ciscoaci.config.CiscoACIDeviceConfig;
import com.talrazo.probe.ipsla.util.IpslaDCUtil;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.config.NetworkFeatureConfig;
import com.talrazo.probe.network.http.OldNetworkHttpClient;
import com.talrazo.probe.network.startup.NetworkModulePostStartupActions;
import com.talrazo.probe.network.startup.NetworkModuleServices;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.util.OPMConfigModifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDataFetcher extends OldNetworkHttpClient {

    /**
     * Holds the request parameters set by the constructors. HashMap.put replaces earlier values,
     * so a later constructor step overrides what a chained constructor wrote for the same key.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Computed once when the class loads, and every fetch-all instance joins this same list.
     */
    private static final List<String> ALL_CONFIGS = getAllConfigs();

    /**
     * Every other constructor chains back here, so all instances pass the same name and POST to
     * the base client.
     */
    public ConfigDataFetcher() {
        super("NetworkConfigSender", HttpMethod.POST);
    }

    /**
     * The boolean is never read, so passing false still requests every section in ALL_CONFIGS.
     */
    public ConfigDataFetcher(boolean fetchAllConfigs) {
        this();
        setTypesinFormData(ALL_CONFIGS);
    }
    
    public ConfigDataFetcher(List<String> typesList) {
        this();
        // A null list leaves params empty, so neither "type" nor "pollerVersion" is set.
        if (typesList == null) {
            return;
        }
        setTypesinFormData(typesList);
    }
    
    public ConfigDataFetcher(List<String> typesList, String aciConfigType) {
        this();
        // Only this constructor sets "ciscoACIType". If any argument is null or the ACI type is
        // empty, no parameter is set at all.
        if (typesList == null || aciConfigType == null || aciConfigType.isEmpty()) {
            return;
        }
        String types = String.join(",", typesList);
        params.put("type", types);
        params.put("ciscoACIType", aciConfigType);
        params.put("pollerVersion", ServerAgentConstants.getAgentVersion());
        
    }

    public ConfigDataFetcher(List<String> typesList, String deviceNames, boolean isASM, boolean removeFromDID) {
        // Only the device names are passed on. Every other resource argument, including bgpPeers,
        // becomes null and so adds no parameter.
        this(typesList, deviceNames, null, null, null, null, null, null, null, null, null, null, null, isASM,
                removeFromDID);
    }

    public ConfigDataFetcher(List<String> typesList, String newDevices, String interfaces,
                             String perfCounters, String processes, String services, String stack,
                             String sensor, String accessPoints, String radio, 
                             String rogue, String ssId, String disks, boolean isASM, boolean removeFromDID) {
        // Same as the full constructor, with bgpPeers left null.
        this(typesList, newDevices, interfaces, perfCounters, processes, services, stack, sensor, accessPoints, radio, rogue, ssId, disks, null, isASM, removeFromDID);
    }

    public ConfigDataFetcher(List<String> typesList, String newDevices, String interfaces,
                             String perfCounters, String processes, String services,
                             String stack, String sensor, String accessPoints,
                             String radio, String rogue, String ssId, String disks, String bgpPeers, boolean isASM,
                             boolean removeFromDID) {
        // Starts from the fetch-all parameters, so pollerVersion is always set. With a null
        // typesList, the request keeps all seven config types and gets no isASM entry.
        this(true);
        if (typesList == null) {
            return;
        }
        String types = String.join(",", typesList);
        // Building this message calls NetworkAsmModuleConfig.getAllDevicesNames. If that throws,
        // the catch only drops this log line and construction carries on.
        try {
            EUMLog.log("NETWORK_SYNC", "[Config Data Fetcher]: ConfigDataFetcher is called, typesList: " + typesList + ", newDevices: " + newDevices + ", interfaces: " + interfaces + ", perfCounters: " + perfCounters + ", processes: " + processes + ", services: " + services + ", stack: " + stack + ", sensor: " + sensor + ", accessPoints: " + accessPoints + ", radio: " + radio + ", rogue: " + rogue + ", ssId: " + ssId + ", disks: " + disks + ", isASM: " + isASM + ", removeFromDID: " + removeFromDID +" ExistingDevices in SyncJson "+NetworkAsmModuleConfig.getAllDevicesNames());
        } catch (Exception e) {
            EUMLog.log("NETWORK_SYNC", "[Config Data Fetcher]: ConfigDataFetcher(Exception) is called print " + e);
        }
        // Replaces the all-config list written by this(true). For example,
        // ["GLOBAL_CONFIG","network_asm_config"] becomes "GLOBAL_CONFIG,network_asm_config".
        params.put("type", types);
        if (newDevices != null && !newDevices.isEmpty()) {
            params.put("devices", newDevices);
            List<String> devicesToUpdated = new ArrayList<>();
            // A value such as "r1,r2" splits into ["r1","r2"], while a single name with no comma
            // becomes a one-element list. The list is only read afterwards, so the fixed size of
            // Arrays.asList does not matter.
            if (newDevices.contains(",")) {
                String[] split = newDevices.split(",");
                devicesToUpdated = Arrays.asList(split);
            } else {
                devicesToUpdated.add(newDevices);
            }
            // Only when removeFromDID is true is each listed name passed to
            // NetworkDiscoveryManager.removeFromDevicesInDiscovery, once per entry.
            if (removeFromDID) {
                for (String deviceToBeUpdated : devicesToUpdated) {
                    NetworkDiscoveryManager.removeFromDevicesInDiscovery(deviceToBeUpdated, "[Config Data Fetcher]");
                }
            }
        }
        // Each optional list below is sent only when it is non-null and non-empty. Most use a
        // lowercase key, while bgpPeers keeps its mixed-case key.
        if (interfaces != null && !interfaces.isEmpty()) {
            params.put("interfaces", interfaces);
        }
        if (perfCounters != null && !perfCounters.isEmpty()) {
            params.put("perfcounters", perfCounters);
        }
        if (processes != null && !processes.isEmpty()) {
            params.put("processes", processes);
        }
        if (services != null && !services.isEmpty()) {
            params.put("services", services);
        }
        if (stack != null && !stack.isEmpty()) {
            params.put("stack", stack);
        }
        if (sensor != null && !sensor.isEmpty()) {
            params.put("sensor", sensor);
        }
        if (accessPoints != null && !accessPoints.isEmpty()) {
            params.put("accesspoints", accessPoints);
        }
        if (radio != null && !radio.isEmpty()) {
            params.put("radio", radio);
        }
        if (rogue != null && !rogue.isEmpty()) {
            params.put("rogue", rogue);
        }
        if (ssId != null && !ssId.isEmpty()) {
            params.put("ssid", ssId);
        }
        if (disks != null && !disks.isEmpty()) {
            params.put("disks", disks);
        }
        if (bgpPeers != null && !bgpPeers.isEmpty()) {
            params.put("bgpPeers", bgpPeers);
        }
        // isASM is always sent, as "true" or "false", unlike the optional lists above.
        params.put("isASM", String.valueOf(isASM));
    }

    /**
     * Joins the given names with commas, so the seven defaults become
     * "GLOBAL_CONFIG,ipsla_dc_config,...,network-feature-list", and also records the agent
     * version.
     */
    private void setTypesinFormData(List<String> allConfigs) {
        String types = String.join(",", allConfigs);
        params.put("type", types);
        params.put("pollerVersion", ServerAgentConstants.getAgentVersion());
    }
    
    /**
     * These names are the same keys handleResponse reads from the reply, so each requested section
     * is looked up by the name it was requested under.
     */
    private static List<String> getAllConfigs() {
        List<String> list = new ArrayList<>();
        list.add("GLOBAL_CONFIG");
        list.add("ipsla_dc_config");
        list.add("server_categories");
        list.add("dynamic_network_update");
        list.add("network_asm_config");
        list.add("ciscoACI_config");
        list.add("network-feature-list");
        return list;
    }

    
    /**
     * Returns the parsed body only for HTTP 200. A null response, any other status, or a body that
     * is not a JSON object all give null, which handleResponse treats as no config received.
     */
    public JSONObject getNetworkConfigJson(Response response) {
        JSONObject json = null;
        try {
            if (response != null) {
                if (response.getStatusCode() == 200) {
                    byte[] rspData = response.getData();
                    // Decodes the bytes with the platform default charset.
                    String testForJSON = new String(rspData);
                    json = new JSONObject(testForJSON);
                    EUMLog.log("NETWORK", "NetworkDiscoveryManager [Config Data Fetcher] : Downloded Successfully");
                } else {
                    EUMLog.log("NETWORK", "NetworkDiscoveryManager [Config Data Fetcher] : Error in Response, Status Code  : " + response.getStatusCode());
                }
            } else {
                EUMLog.log("NETWORK", "NetworkDiscoveryManager [Config Data Fetcher] : Response is Null");
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "NetworkDiscoveryManager [Config Data Fetcher] : Exception in ID Updator");
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void handleResponse(Response response, String zipFile, Throwable thr) {
        try {
            JSONObject networkConfigJson = getNetworkConfigJson(response);
            if (networkConfigJson == null) {
                
              EUMLog.log("NETWORK","ConfigDataFetcher: No Config Data received. So using default config");  
                // Only the IP SLA config is reloaded here, and every other holder keeps its
                // current value.
                IpslaDCUtil.loadConfigJsonFromFile();

            } else {
                EUMLog.log("NETWORK","ConfigDataFetcher: Config Received from Server");
                JSONObject ipslaConfigJson = networkConfigJson.optJSONObject("ipsla_dc_config");
                JSONObject globalConfigJson = networkConfigJson.optJSONObject("GLOBAL_CONFIG");
                JSONObject serverCategoriesJson = networkConfigJson.optJSONObject("server_categories");
                JSONObject dynamicQueriesAndApisJson = networkConfigJson.optJSONObject("dynamic_network_update");
                JSONObject networkAsmConfigJson = networkConfigJson.optJSONObject("network_asm_config");
                JSONObject ciscoACIConfigJson = networkConfigJson.optJSONObject("ciscoACI_config");
                JSONObject featureListJson = networkConfigJson.optJSONObject("network-feature-list");

                // The WLC entry is read before any section is applied, but it is stored near the
                // end, after the ASM sync.
                JSONObject wlcAsNetworkDeviceJson = (networkAsmConfigJson != null) ? networkAsmConfigJson.optJSONObject("wlc_as_network_device", null) : null;

                // A reply without an IP SLA section reloads that config from file rather than
                // keeping the previous one.
                if (ipslaConfigJson == null) {
                    IpslaDCUtil.loadConfigJsonFromFile();
                } else {
                    IpslaDCUtil.updateConfigJson(ipslaConfigJson.toString());
                }
                // The fixed pipe-separated default is used both when the section is missing and
                // when it lacks a "server_categories" key. The "error" fallback only affects the
                // log line.
                if (serverCategoriesJson != null) {
                    EUMLog.log("NETWORK", "[Config Data Fetcher] : Server Categories are : " + serverCategoriesJson.optString("server_categories", "error"));
                    NetworkConstants.SERVER_CATEGORY = serverCategoriesJson.optString("server_categories", "desktop|server|desktops|servers|domaincontroller|domaincontrollers");
                } else {
                    NetworkConstants.SERVER_CATEGORY = "desktop|server|desktops|servers|domaincontroller|domaincontrollers";
                }
                if (dynamicQueriesAndApisJson != null) {
                    EUMLog.log("NETWORK", "[Config Data Fetcher] : dynamicQueriesAndApisJson = " + dynamicQueriesAndApisJson);
                    JSONArray dynamicQueriesAndApis = dynamicQueriesAndApisJson.optJSONArray("dynamic_network_update");
                    // A missing or empty array is only logged. Otherwise the array is stored in
                    // NetworkObjectHolder and the post-startup actions run synchronously on this
                    // thread through run().
                    if (dynamicQueriesAndApis != null && dynamicQueriesAndApis.length() != 0) {
                        NetworkObjectHolder.dynamicQueriesAndApis = dynamicQueriesAndApis;
                        NetworkModulePostStartupActions postStartupActions = new NetworkModulePostStartupActions(true, dynamicQueriesAndApis);
                        postStartupActions.run();
                    } else {
                        EUMLog.log("NETWORK", "[Config Data Fetcher] : No dynamic queries or APIs present");
                    }
                }
                EUMLog.log("NETWORK", "[Config Data Fetcher] : globalConfigJson called last");
                if (globalConfigJson == null) {
                    EUMLog.log("NETWORK", "[Config Data Fetcher] : globalConfigJson is not present.");
                } else {
                    EUMLog.log("NETWORK", "[Config Data Fetcher] : globalConfigJson : " + globalConfigJson.toString());
                    // The service list is merged before the conf file is written. After the write,
                    // services are managed only when the key is present, the OPM version is not 10
                    // and the module status is true.
                    if (globalConfigJson.has("manage.services.opm")) {
                        NetworkModuleServices.mergeManageServiceList(globalConfigJson);
                    }
                    // Flattens the global config JSON into a map and writes it to the file at
                    // GLOBAL_CONFIG_CONF_FILE_PATH.
                    NetUtils.changeNetworkModuleConfFile(NetUtils.jsonToMap(globalConfigJson), NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
                    if (globalConfigJson.has("manage.services.opm") && !NetworkObjectHolder.isOPMVersion10() && NetworkObjectHolder.getModuleCurrentStatus()) {
                        NetworkModuleServices.manageServicesAndWLCSettings();
                    }
                    if (globalConfigJson.has("opm.config.changes")) {
                        JSONObject opmConfigChanges = globalConfigJson.optJSONObject("opm.config.changes");
                        // A non-object value under "opm.config.changes" gives null here and is
                        // skipped.
                        if (opmConfigChanges != null) {
                            EUMLog.log("NETWORK", "[Config Data Fetcher] : Applying OPM Config Changes : " + opmConfigChanges.toString());
                            // The changes are handed to the shared scheduler as an
                            // OPMConfigModifier, with both numeric arguments 0, instead of being
                            // applied on this thread.
                            NetworkObjectHolder.getScheduler().scheduleTask(new OPMConfigModifier(opmConfigChanges), 0, 0);
                        }
                    }
                }
                if (networkAsmConfigJson != null) {
                    if (NetworkObjectHolder.newDCLogsEnabled) {
                        EUMLog.log("NETWORKDC", "ConfigDataFetcher transferData networkAsmConfigJson is " + networkAsmConfigJson);
                    }
                    // An ASM section without "sync_type" changes nothing here, although its WLC
                    // entry is still applied below.
                    if (networkAsmConfigJson.has("sync_type")) {
                        String syncType = String.valueOf(networkAsmConfigJson.getString("sync_type"));
                        EUMLog.log("NETWORK_SYNC", "ConfigDataFetcher transferData networkAsmConfigJson sync type is " + syncType);
                        // "FULL" replaces the whole ASM config through setData. Any other sync
                        // type is passed as-is to updateASMConfigJSON.
                        if ("FULL".equals(syncType)) {
                            boolean isDataSetProperly;
                            try {
                                EUMLog.log("NETWORK_SYNC", "ConfigDataFetcher transferData [Config Data Fetcher]: FullSync is called, devicesList before update(" + syncType + "): " + NetworkAsmModuleConfig.getAllDevicesNames());
                                isDataSetProperly = NetworkAsmModuleConfig.setData(networkAsmConfigJson);
                                EUMLog.log("NETWORK_SYNC", "ConfigDataFetcher transferData [Config Data Fetcher]: FullSync is called, devicesList after update(" + syncType + "): " + NetworkAsmModuleConfig.getAllDevicesNames() + ", isDataSetProperly: " + isDataSetProperly);
                            } catch (Exception e) {
                                isDataSetProperly = false;
                            }
                            // If setData returns false or throws, the stored ASM JSON is set to
                            // null so the sync does not run on partial data.
                            if (!isDataSetProperly) {
                                NetworkAsmModuleConfig.setNetworkAsmConfigJson(null);
                                EUMLog.log("NETWORK", "ConfigDataFetcher transferData [Config Data Fetcher]: FullSync is failed, NetworkAsmModuleConfig not set. so setting the JSON to null to prevent sync from running. ======");
                            }
                        } else {
                            EUMLog.log("NETWORK_SYNC", "ConfigDataFetcher transferData [Config Data Fetcher]: UpdateASMConfig is called, devicesList before update(" + syncType + "): " + NetworkAsmModuleConfig.getAllDevicesNames());
                            NetworkAsmModuleConfig.updateASMConfigJSON(syncType, networkAsmConfigJson);
                            EUMLog.log("NETWORK_SYNC", "ConfigDataFetcher transferData [Config Data Fetcher]: UpdateASMConfig is called, devicesList after update(" + syncType + "): " + NetworkAsmModuleConfig.getAllDevicesNames());
                        }
                    }
                }
                if (wlcAsNetworkDeviceJson != null) {
                    EUMLog.log("NETWORK_SYNC", "[ConfigDataFetcher] : WLC as Network Device JSON is present, setting it in NetworkAsmModuleConfig : " + wlcAsNetworkDeviceJson.keySet());
                    NetworkAsmModuleConfig.setWLCAsNetworkDevices(wlcAsNetworkDeviceJson);
                }
                // A new CiscoACIDeviceConfig is created for each reply just to store the ACI
                // section.
                if (ciscoACIConfigJson != null) {
                    new CiscoACIDeviceConfig().setCiscoACIConfig(ciscoACIConfigJson);
                }
                // The feature list is applied last, so an exception in an earlier section leaves
                // it unchanged.
                if(featureListJson != null) {
                		NetworkFeatureConfig.setFeatureCofig(featureListJson);
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "ConfigDataFetcher transferData [Config Data Fetcher] : Exception occured run");
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getCustomParams() {
        return params;
    }
    
}
