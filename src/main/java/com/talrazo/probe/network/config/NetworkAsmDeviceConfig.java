/*
 * Holds one monitored device's configuration, parsed from its JSON when the object is built.
 * setDeviceConfigData acts only if the JSON has a "name" key. It reads the scalar settings and
 * builds the interface and perf-counter maps. For non-network devices it then builds the process,
 * service and disk maps; for network devices it builds the WLC, stack, router and tunnel
 * sub-configs. It then resolves the discovery rule and computes weightages from the filled maps.
 * Process, service and disk JSON is also copied as strings into NetworkAsmModuleConfig's shared
 * sync maps, keyed by device name, and the concurrent maps are returned by reference to callers.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.server.util.ServerUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkAsmDeviceConfig {

    /**
     * Kept after parsing because getHardwareSensorsJson reads "hardware_sensors" from it on every
     * call.
     */
    private final JSONObject deviceJson;
    private String deviceName;
    private boolean managed = true;
    /**
     * Stays "-1" when the JSON lacks "name" or "s24x7id".
     */
    private String s24x7Id = "-1";
    private String deviceIp;
    private String monitorType;
    /**
     * Replaced only when the JSON has "name"; it is then true only if monitor_type is exactly
     * "NETWORKDEVICE".
     */
    private boolean isNetworkDevice = true;
    private String deviceTemplateAssociated;
    private String credential;
    private String credentialType;
    private String deviceCategory;
    private String wmiCredential;
    private boolean isUptimeMonitor = false;
    private long pollFrequency = 5L;
    private boolean continuousPolling = false;
    private int continuousPollingCount = 60;
    private int continuousPollingWindowSeconds = 60;
    private String statusPollProtocol;
    /**
     * -1 means no port was read. It is set only when a network device uses TCP status polling.
     */
    private int tcpPort = -1;

    private final ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> interfacesMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NetworkAsmPerfCounterConfig> perfCountersMap = new ConcurrentHashMap<>();
    // for server
    private final ConcurrentHashMap<String, NetworkAsmProcessConfig> processesMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NetworkAsmServicesConfig> servicesMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, NetworkAsmDisksConfig> disksMap = new ConcurrentHashMap<>();
    private NetworkAsmDiscoveryRulesConfig networkAsmDiscoveryRulesConfig;
    private NetworkAsmWlcConfig wlcConfig;
    private NetworkAsmStackConfig stackConfig;
    private NetworkRouterConfig routerConfig;
    private  NetworkTunnelConfig tunnelConfig;
    private boolean isWlc;
    private boolean isStack;
    private boolean isRouter;
    private boolean isFirewall;
  
    /**
     * These counters and weights are derived in updateWeightages and stay 0 until it runs.
     */
    private int interfaceCount = 0;
    private int interfaceWeightage = 0;
    private int parentPerfCount = 0;
    private int perfCount = 0;
    private int perfWeightage = 0;
    private int totalDeviceWeightage = 0;

    /**
     * deviceJson must not be null, because parsing calls has on it straight away.
     */
    public NetworkAsmDeviceConfig(String deviceName, JSONObject deviceJson) {
        this.deviceName = deviceName;
        this.deviceJson = deviceJson;
        setDeviceConfigData();
    }

    private void setDeviceConfigData() {

        // Without "name", every field keeps its default, all maps stay empty and the weightages
        // stay 0.
        if (deviceJson.has("name")) {

            s24x7Id = deviceJson.optString("s24x7id","-1");
            managed = deviceJson.optBoolean("managed");
            // getString throws JSONException if ip_address, monitor_type, template_name,
            // credential_name, credential_type or category is missing, which aborts construction.
            deviceIp = deviceJson.getString("ip_address");
            monitorType = deviceJson.getString("monitor_type");
            isNetworkDevice = "NETWORKDEVICE".equals(monitorType);
            deviceTemplateAssociated = deviceJson.getString("template_name");
            credential = deviceJson.getString("credential_name");
            credentialType = deviceJson.getString("credential_type");
            deviceCategory = deviceJson.getString("category");
            wmiCredential = deviceJson.optString("wmi_credential");
            statusPollProtocol = deviceJson.optString("poll_using");
            isUptimeMonitor = deviceJson.optBoolean("is_uptime_monitor");
            pollFrequency = deviceJson.optLong("poll_frequency", 5L);
            continuousPolling = deviceJson.optBoolean("continuous_polling", false);
            // The window is clamped to at least 1. The count defaults to the clamped window, so a
            // missing count with a 30-second window gives 30, while a count of 0 or less becomes
            // 1.
            continuousPollingWindowSeconds = Math.max(1, deviceJson.optInt(
                    "continuous_polling_window_seconds", 60));
            continuousPollingCount = Math.max(1, deviceJson.optInt(
                    "continuous_polling_count", continuousPollingWindowSeconds));

            // optString gives "" rather than null when poll_using is absent, so this check does
            // not throw. The comparison with "TCP" is case-sensitive.
            if(isNetworkDevice() && statusPollProtocol.equals("TCP")){

                try {

                    // A missing or non-numeric tcp_port leaves -1.
                    tcpPort = deviceJson.optInt("tcp_port",-1);

                } catch (NumberFormatException nEx) {

                   EUMLog.log("NETWORK", "[NetworkAsmDeviceConfig] setDeviceConfigData TCP port number format exception");

                }
                
            }

            // Interfaces and counters are filled before updateWeightages runs, because it counts
            // them.
            setInterfacesData();
            setPerfCountersData();

            if (!isNetworkDevice) {

                setProcessesData();
                setServicesData();
                setDisksData();

            } else {

                // The checks run in order, so later matches overwrite flags set by earlier ones.
                // "wlc" plus "stack" ends with isStack true and isWlc false. The router branch
                // does not clear isStack, so stack plus router leaves both true. "tunnels" or
                // is_firewall clears all three flags and sets isFirewall, but every matched
                // sub-config is still built and kept.
                if (deviceJson.has("wlc")) {
                    wlcConfig = new NetworkAsmWlcConfig(deviceName, deviceJson.optJSONObject("wlc"));
                    isWlc =
                        Boolean.TRUE;
                    isStack =
                        Boolean.FALSE;
                    isRouter =
                        Boolean.FALSE;
                }
                if (deviceJson.has("stack")) {
                    stackConfig =
                        new NetworkAsmStackConfig(deviceName, deviceJson.optJSONObject("stack"));
                    isWlc =
                        Boolean.FALSE;
                    isStack =
                        Boolean.TRUE;
                    isRouter = Boolean.FALSE;
                }
                // A device flagged is_router without routerPerformance gets a NetworkRouterConfig
                // built from null, since optJSONObject returns null for the missing key.
                if (deviceJson.has("routerPerformance") || deviceJson.optBoolean("is_router")) {
                    routerConfig =
                        new NetworkRouterConfig(deviceName ,deviceJson.optJSONObject("routerPerformance") );
                    isWlc = Boolean.FALSE;
                    isRouter = Boolean.TRUE;
                }

                if(deviceJson.has("tunnels") || deviceJson.optBoolean("is_firewall")){
                    tunnelConfig = new NetworkTunnelConfig(deviceName,deviceJson.optJSONObject("tunnels"));
                    isWlc = Boolean.FALSE;
                    isStack = Boolean.FALSE;
                    isRouter = Boolean.FALSE;
                    isFirewall = Boolean.TRUE;
                }
            }

            // The rule lookup depends on NetworkAsmModuleConfig already holding the rule JSON.
            setDiscoveryRulesData();
            updateWeightages();
        }
    }

    /**
     * Resolves the discovery_rule name against the module-wide rule set. An empty name, a missing
     * rule set or an unknown name leaves getDiscoveryRules returning null.
     */
    private void setDiscoveryRulesData() {
        String ruleName = deviceJson.optString("discovery_rule");
        if(ruleName != null && !ruleName.isEmpty()) {
            JSONObject networkAsmConfigDiscoveryRules = NetworkAsmModuleConfig.getDiscoveryRulesJSON();
            if (networkAsmConfigDiscoveryRules != null && networkAsmConfigDiscoveryRules.has(ruleName)) {
                JSONObject discoveryRuleObj = networkAsmConfigDiscoveryRules.getJSONObject(ruleName);
                networkAsmDiscoveryRulesConfig = new NetworkAsmDiscoveryRulesConfig(ruleName,discoveryRuleObj);
            }
        }
    }

    private void setInterfacesData() {
        JSONObject interfacesJson = deviceJson.optJSONObject("interfaces");

        if (interfacesJson != null) {
            // Values that are not JSON objects are skipped. Entries whose getIfIndex values are
            // equal replace one another, and the last one read is kept.
            interfacesJson.keys().forEachRemaining(ifIndex -> {
                JSONObject intfJson = interfacesJson.optJSONObject(ifIndex);

                if (intfJson != null) {
                    NetworkAsmInterfaceConfig interfaceConfig = new NetworkAsmInterfaceConfig(deviceName, ifIndex, intfJson);
                    interfacesMap.put(interfaceConfig.getIfIndex(), interfaceConfig);
                }
            });
        }
    }



    private void setPerfCountersData() {
        
        JSONObject perfCountersJson = deviceJson.optJSONObject("perfcounters");

        if (perfCountersJson != null) {
            perfCountersJson.keys().forEachRemaining(graphName -> {
                JSONObject perfJson = perfCountersJson.optJSONObject(graphName);

                if (perfJson != null) {
                    NetworkAsmPerfCounterConfig perfCounterConfig = new NetworkAsmPerfCounterConfig(deviceName, graphName, perfJson);
                    // Counters are keyed by getGraphName, so a later counter with the same graph
                    // name replaces the earlier one.
                    perfCountersMap.put(perfCounterConfig.getGraphName(), perfCounterConfig);
                }
            });
        }
        // Counts only top-level counters, whereas perfCount in updateWeightages also adds child
        // graphs.
        parentPerfCount=perfCountersMap.keySet().size();
    }

    /**
     * Public so callers can recompute after changing the maps. Interface figures are refreshed
     * only when the map is non-empty, so emptying it keeps the old interfaceCount and
     * interfaceWeightage.
     */
    public void updateWeightages(){
        if (interfacesMap.size() > 0) {
            interfaceCount = interfacesMap.keySet().size();
            interfaceWeightage = interfaceCount * NetworkObjectHolder.getInterfacesWeightage();
        }
        // Reset so that repeated calls do not keep adding to the previous total.
        perfCount=0;

        // each counter counts once plus once per child graph
        for (String key : perfCountersMap.keySet()) {
            NetworkAsmPerfCounterConfig networkAsmPerfCounterConfig = perfCountersMap.get(key);
            perfCount += (1 + networkAsmPerfCounterConfig.getChildLength());
          }
        // For example, two counters with 0 and 3 children give a perfCount of 5, and a per-counter
        // weight of 2 then gives a perfWeightage of 10.
        perfWeightage = perfCount * NetworkObjectHolder.getPerfCountersWeightage();

        // For example, a device base weight of 10, plus 4 interfaces at weight 1, plus the perf
        // weight of 10 above, gives 24.
        totalDeviceWeightage = NetworkObjectHolder.getDevicesWeightage() + interfaceWeightage + perfWeightage;
        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "[NetworkAsmDeviceConfig] set TDW deviceName: "+deviceName +" totalDeviceWeightage: "+totalDeviceWeightage
        +"(Interface Wightage: "+interfaceWeightage+", Perf Weightage: "+perfWeightage+")" );

    }




    /**
     * The whole array is stored as a string in the shared processes sync map before its entries
     * are parsed. Each element must be an object with process_name, otherwise a ClassCastException
     * or JSONException leaves the constructor.
     */
    private void setProcessesData() {

        JSONArray processesArray = deviceJson.optJSONArray("processes");

        if (processesArray != null) {

            NetworkAsmModuleConfig.getNetworkAsmProcessesSyncConfigMap().put(deviceName,processesArray.toString());

            processesArray.forEach(obj -> {
                JSONObject processJson = (JSONObject) obj;
                String processName = processJson.getString("process_name");

                NetworkAsmProcessConfig procConfig =  new NetworkAsmProcessConfig(deviceName, processName, processJson);
                // Processes are keyed by ServerUtil.getProcessUniqueName(processJson) rather than
                // by process_name.
                processesMap.put(ServerUtil.getProcessUniqueName(processJson), procConfig);

            });
        }
    }

    /**
     * The keys of the services object are ignored. Each value must be an object with a "name"
     * field, and services with the same name keep only the last one read.
     */
    private void setServicesData() {

        JSONObject serviceObj = deviceJson.optJSONObject("services");

        if (serviceObj != null) {

            NetworkAsmModuleConfig.getNetworkAsmServicesSyncConfigMap().put(deviceName,serviceObj.toString());

            serviceObj.keys().forEachRemaining(key -> {
                JSONObject serviceJson = serviceObj.optJSONObject(key);
                String serviceName = serviceJson.getString("name");
                NetworkAsmServicesConfig serviceConfig = new NetworkAsmServicesConfig(deviceName, serviceName, serviceJson);
                servicesMap.put(serviceName, serviceConfig);
            });
        }
    }

    /**
     * Disks are handled like processes, but keyed by disk_name.
     */
    private void setDisksData() {
        JSONArray disksArray = deviceJson.optJSONArray("disks");

        if (disksArray != null) {
            NetworkAsmModuleConfig.getNetworkAsmDisksSyncConfigMap().put(deviceName,disksArray.toString());
            disksArray.forEach(obj -> {
                JSONObject disksJson = (JSONObject) obj;
                String diskName = disksJson.getString("disk_name");
             
                NetworkAsmDisksConfig disksConfig = new NetworkAsmDisksConfig(deviceName, diskName, disksJson);
                disksMap.put(diskName, disksConfig);
            });
        }
    }
    public JSONObject getDeviceJson() {
        return deviceJson;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isManaged() {
        return managed;
    }

    public String getS24x7Id() {
        return s24x7Id;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getMonitorType() {
        return monitorType;
    }

    public boolean isNetworkDevice() {
        return isNetworkDevice;
    }

    public String getDeviceTemplateAssociated() {
        return deviceTemplateAssociated;
    }

    public String getCredential() {
        return credential;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public String getDeviceCategory() {
        return deviceCategory;
    }

    public String getWmiCredential() {
        return wmiCredential;
    }

    public String getStatusPollProtocol() {
        return statusPollProtocol;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public ConcurrentHashMap<Integer, NetworkAsmInterfaceConfig> getInterfacesMap() {
        return interfacesMap;
    }

    public ConcurrentHashMap<String, NetworkAsmPerfCounterConfig> getPerfCountersMap() {
        return perfCountersMap;
    }

    public ConcurrentHashMap<String, NetworkAsmProcessConfig> getProcessesMap() {
        return processesMap;
    }

    public ConcurrentHashMap<String, NetworkAsmServicesConfig> getServicesMap() {
        return servicesMap;
    }

    public ConcurrentHashMap<String, NetworkAsmDisksConfig> getDisksMap() {
        return disksMap;
    }

   

    public NetworkAsmWlcConfig getWlcConfig() {
        return wlcConfig;
    }

    public NetworkRouterConfig getRouterConfig() {
       return routerConfig;
   }

   public NetworkTunnelConfig getTunnelConfig(){
        return tunnelConfig;
   }

    public NetworkAsmStackConfig getStackConfig() {
        return stackConfig;
    }

    public boolean isWlc() {
        return isWlc;
    }

    public boolean isStack() {
        return isStack;
    }

    public boolean isRouter(){
        return isRouter;
    }

    public int getInterfaceCount() {
        return interfaceCount;
    }

    public int getInterfaceWeightage() {
        return interfaceWeightage;
    }

    public int getParentPerfCount() {
        return parentPerfCount;
    }

    public int getPerfCount() {
        return perfCount;
    }

    public int getPerfWeightage() {
        return perfWeightage;
    }

    public NetworkAsmDiscoveryRulesConfig getDiscoveryRules() {
        return networkAsmDiscoveryRulesConfig;
    }
    public void setIsUptimeMonitor(boolean isUptimeMonitor) {
        this.isUptimeMonitor = isUptimeMonitor;
    }
    public boolean isUptimeMonitor() {
        return isUptimeMonitor;
    }

    public long getPollFrequency() { return pollFrequency; }
    public void setPollFrequency(long pollFrequency) { this.pollFrequency = pollFrequency; }
    /**
     * Logs the breakdown on every call and returns the total from the last updateWeightages run.
     */
    public int getTotalDeviceWeightage() {
        EUMLog.log("NEW_NW_DC_DISCOVERY_FLOW", "[NetworkAsmDeviceConfig] TDW deviceName: "+deviceName +" totalDeviceWeightage: "+totalDeviceWeightage
        +"(Interface Wightage: "+interfaceWeightage+", Perf Weightage: "+perfWeightage+")" );
        return totalDeviceWeightage;
    }
    /**
     * Changes only this field. The maps, the child configs and the shared sync map keys keep the
     * name that was current when they were built.
     */
    public void updateDeviceName(String deviceName){
        this.deviceName = deviceName;
    }
    public void setCredential(String credential){
        this.credential = credential;
    }

    /**
     * Returns the key's value from "hardware_sensors" as a string, or null when the section or the
     * key is absent. It logs the lookup details on every call.
     */
    public String getS247IdForHardwareSensor(String key) {
        JSONObject sensors = getHardwareSensorsJson();
        EUMLog.log("NETWORK_SYNC", "[NetworkAsmDeviceConfig] HW_SENSOR_DEBUG getS247IdForHardwareSensor device="
                + deviceName + " key=" + key
                + " sensorsJsonExists=" + (sensors != null)
                + " sensorsKeys=" + (sensors != null ? sensors.keySet() : "null")
                + " hasKey=" + (sensors != null && sensors.has(key)));
        if (sensors != null && sensors.has(key)) {
            return sensors.optString(key);
        }
        return null;
    }

    public JSONObject getHardwareSensorsJson() {
        return deviceJson.optJSONObject("hardware_sensors");
    }

    public boolean isContinuousPolling() {
        return continuousPolling;
    }

    public int getContinuousPollingCount() {
        return continuousPollingCount;
    }

    public int getContinuousPollingWindowSeconds() {
        return continuousPollingWindowSeconds;
    }

}
