/*
 * Parses one wireless controller's JSON configuration and builds lookup maps from it: SSID and
 * rogue SSID configs by name, AP JSON by MAC, and monitored AP configs by MAC and by device name.
 * The constructor reads every scalar field first, then the loaders turn the arrays into maps, and
 * the monitored-AP loader depends on deviceName and vendor already being set. The three
 * monitored-AP collections are kept in step by addMonitoredAPConfig and removeMonitoredAPConfig.
 * equals matches on device name or IP, so hashCode is a class-wide constant.
 */
package com.talrazo.probe.wlc.config;

import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.wlc.util.WLCLogger;
import com.talrazo.probe.wlc.util.WLanControllerConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WLCDeviceConfig {
   private String displayName;
   private String deviceName;
   private String deviceIp;
   private int protocol;
   private String credentialName;
   private String s247Id;
   private boolean isManaged;
   private String vendor;
   private String model;
   private boolean autoAddNewAPs;

   private JSONArray ssidList;
   private JSONArray rogueSSIDList;
   private JSONArray apList;
   private JSONArray monitoredAPList;

   /**
    * These plain maps are built once in the constructor and never rebuilt, so they reflect only
    * the arrays present at construction.
    */
   private Map<String, JSONObject> ssidNameToConfigMap;
   private Map<String, JSONObject> rogueSSIDNameToConfigMap;
   private Map<String, JSONObject> apMacConfigMap;

   /**
    * List and maps describe the same monitored APs and must be changed together. The name-keyed
    * map starts empty and is filled only by setMonitoredAPDevNameConfigMap or
    * addMonitoredAPConfig.
    */
   private List<APDeviceConfig> monitoredAPDevConfigList;
   private Map<String, APDeviceConfig> monitoredAPMacConfigMap;
   private Map<String, APDeviceConfig> monitoredAPDevNameConfigMap;

   public WLCDeviceConfig(JSONObject config) {
      // Missing keys give "" for strings, 0 for protocol and false for booleans. Missing arrays
      // give null, which each loader treats as empty.
      this.displayName = config.optString("displayName");
      this.deviceName = config.optString("deviceName");
      this.deviceIp = config.optString("deviceIp");
      this.protocol = config.optInt("protocol");
      this.credentialName = config.optString("credentialName");
      this.s247Id = config.optString("s247id");
      this.isManaged = config.optBoolean("isManaged");
      this.vendor = config.optString("vendor");
      this.model = config.optString("model");
      this.autoAddNewAPs = config.optBoolean("auto_add_ap", false);
      this.ssidList = config.optJSONArray("ssid_list");
      this.rogueSSIDList = config.optJSONArray("rogue_ssid_list");
      this.apList = config.optJSONArray("ap_list");
      this.monitoredAPList = config.optJSONArray("monitored_ap_list");

      // Must run after all fields above are assigned, because loadMonitoredAPMap passes deviceName
      // and vendor to every APDeviceConfig.
      loadSSIDMap();
      loadRogueSSIDMap();
      loadAPMap();

      loadMonitoredAPMap();
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getDeviceName() {
      return deviceName;
   }

   public String getDeviceIp() {
      return deviceIp;
   }

   public int getProtocol() {
      return protocol;
   }

   /**
    * Protocol codes absent from PROTOCOL_MAP are reported as "SNMP".
    */
   public String getProtocolType() {
      return WLanControllerConstants.PROTOCOL_MAP.getOrDefault(protocol, "SNMP");
   }

   /**
    * Tests code 1 directly and does not consult PROTOCOL_MAP.
    */
   public boolean isSNMP() {
      return protocol == 1;
   }

   public String getCredentialName() {
      return credentialName;
   }

   public String getS247Id() {
      return s247Id;
   }

   public boolean isManaged() {
      return isManaged;
   }

   public String getVendor() {
      return vendor;
   }

   public String getModel() {
      return model;
   }

   public boolean isAutoAddNewAPs() {
      return autoAddNewAPs;
   }

   public List<APDeviceConfig> getMonitoredAPDevConfigList() {
      return monitoredAPDevConfigList;
   }

   /**
    * Returns only managed APs, in a list callers cannot modify, and an empty list if the monitored
    * list was never built.
    */
   public List<APDeviceConfig> getActiveMonitoredAPDevConfigList() {
      if (monitoredAPDevConfigList == null) {
         return Collections.emptyList();
      }

      return monitoredAPDevConfigList.stream().filter(APDeviceConfig::isManaged).collect(Collectors.toUnmodifiableList());
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   /**
    * Pushes the new name into each monitored AP config; the IP setter propagates nothing.
    */
   public void setDeviceName(String deviceName) {
      this.deviceName = deviceName;
      if (monitoredAPDevConfigList == null) {
         return;
      }

      for (APDeviceConfig apConfig : monitoredAPDevConfigList) {
         apConfig.setWLCDevName(deviceName);
      }
   }

   public void setDeviceIp(String deviceIp) {
      this.deviceIp = deviceIp;
   }

   public void setProtocol(int protocol) {
      this.protocol = protocol;
   }

   public void setCredentialName(String credentialName) {
      this.credentialName = credentialName;
   }

   public void setS247Id(String s247Id) {
      this.s247Id = s247Id;
   }

   public void setManaged(boolean isManaged) {
      this.isManaged = isManaged;
   }

   public void setVendor(String vendor) {
      this.vendor = vendor;
   }

   public void setModel(String model) {
      this.model = model;
   }

   public void setAutoAddNewAPs(boolean autoAddNewAPs) {
      this.autoAddNewAPs = autoAddNewAPs;
   }

   public APDeviceConfig getMonitoredAPDeviceConfigFromMacAddr(String macAddr) {
      return monitoredAPMacConfigMap.get(macAddr);
   }

   public void setMonitoredAPDevNameConfigMap(Map<String, APDeviceConfig> monitoredAPMap) {
      // Copies the given entries into a new ConcurrentHashMap, so later changes to the argument
      // are not seen. ConcurrentHashMap rejects null keys and values.
      monitoredAPDevNameConfigMap = new ConcurrentHashMap<>(monitoredAPMap);
   }

   /**
    * Adds the config to the list and to both maps; both keys must be non-null because
    * ConcurrentHashMap.put throws NullPointerException on null.
    */
   public void addMonitoredAPConfig(APDeviceConfig apDeviceConfig) {
      if (apDeviceConfig != null) {
         WLCLogger.log("Adding AP Device Config : " + apDeviceConfig);
         monitoredAPDevConfigList.add(apDeviceConfig);
         monitoredAPMacConfigMap.put(apDeviceConfig.getMacAddress(), apDeviceConfig);
         monitoredAPDevNameConfigMap.put(apDeviceConfig.getOpmDevName(), apDeviceConfig);
      }
   }

   /**
    * The list is searched by IP and only the first match is removed, while the maps are cleared by
    * the argument's own MAC and device name. The argument therefore needs the same IP, MAC and
    * name as the stored entry for all three to stay in step.
    */
   public void removeMonitoredAPConfig(APDeviceConfig apDeviceConfig) {
      if (apDeviceConfig != null) {
         Iterator<APDeviceConfig> iterator = monitoredAPDevConfigList.iterator();

         while (iterator.hasNext()) {
            APDeviceConfig existingConfig = iterator.next();

            if (existingConfig.getIpAddress().equals(apDeviceConfig.getIpAddress())) {
               iterator.remove();
               break;
            }
         }

         monitoredAPMacConfigMap.remove(apDeviceConfig.getMacAddress());
         monitoredAPDevNameConfigMap.remove(apDeviceConfig.getOpmDevName());
      }
   }

   public APDeviceConfig getMonitoredAPDeviceConfigFromDevName(String apDevName) {
      return monitoredAPDevNameConfigMap.get(apDevName);
   }

   public Map<String, APDeviceConfig> getMonitoredAPMacConfigMap() {
      return monitoredAPMacConfigMap;
   }

   public Map<String, APDeviceConfig> getMonitoredAPDevNameConfigMap() {
      return monitoredAPDevNameConfigMap;
   }

   public JSONArray getSSIDList() {
      return ssidList;
   }

   public JSONArray getRogueSSIDList() {
      return rogueSSIDList;
   }

   private void loadSSIDMap() {
      this.ssidNameToConfigMap = new HashMap<>();
      if (ssidList != null) {
         for (int i = 0; i < ssidList.length(); i++) {
            JSONObject ssidConfig = ssidList.getJSONObject(i);
            // getString throws JSONException if an entry has no "name", and a repeated name keeps
            // the later entry.
            this.ssidNameToConfigMap.put(ssidConfig.getString("name"), ssidConfig);
         }
      }
   }

   private void loadRogueSSIDMap() {
      this.rogueSSIDNameToConfigMap = new HashMap<>();
      if (rogueSSIDList != null) {
         for (int i = 0; i < rogueSSIDList.length(); i++) {
            JSONObject ssidConfig = rogueSSIDList.getJSONObject(i);
            this.rogueSSIDNameToConfigMap.put(ssidConfig.getString("name"), ssidConfig);
         }
      }
   }

   private void loadMonitoredAPMap() {
      this.monitoredAPMacConfigMap = new ConcurrentHashMap<>();
      this.monitoredAPDevConfigList = Collections.synchronizedList(new ArrayList<>());
      this.monitoredAPDevNameConfigMap = new ConcurrentHashMap<>();
      if (monitoredAPList != null) {
         for (int i = 0; i < monitoredAPList.length(); i++) {
            JSONObject monitoredAPConfig = monitoredAPList.getJSONObject(i);
            // Each monitored AP inherits this controller's deviceName and vendor at build time.
            APDeviceConfig apDeviceConfig = new APDeviceConfig(monitoredAPConfig, deviceName, vendor);
            String macAddr = apDeviceConfig.getMacAddress();
            // A repeated MAC replaces the earlier map entry, but the list keeps both configs.
            this.monitoredAPMacConfigMap.put(macAddr, apDeviceConfig);
            this.monitoredAPDevConfigList.add(apDeviceConfig);
         }
      }
   }

   private void loadAPMap() {
      this.apMacConfigMap = new HashMap<>();
      if (apList != null) {
         for (int i = 0; i < apList.length(); i++) {
            JSONObject apConfig = apList.getJSONObject(i);
            // Keyed by "mac_addr", which each entry must contain, or getString throws.
            this.apMacConfigMap.put(apConfig.getString("mac_addr"), apConfig);
         }
      }
   }

   public JSONObject getSSIDConfig(String ssidName) {
      return ssidNameToConfigMap.get(ssidName);
   }

   public JSONObject getRogueSSIDConfig(String rogueSSIDName) {
      return rogueSSIDNameToConfigMap.get(rogueSSIDName);
   }

   public JSONObject getAPConfig(String macAddr) {
      return apMacConfigMap.get(macAddr);
   }

   @Override
   public String toString() {
      return "[Name : " + displayName + " | Host : " + deviceName + " | IP : " + deviceIp + "]";
   }

   @Override
   public boolean equals(Object that) {
      if (this == that) {
         return true;
      }

      if (!(that instanceof WLCDeviceConfig)) {
         return false;
      }

      WLCDeviceConfig thatConfig = (WLCDeviceConfig) that;
      // Either field matching is enough, so two configs with the same IP but different names are
      // equal.
      return this.getDeviceName().equals(thatConfig.getDeviceName()) || this.getDeviceIp().equals(thatConfig.getDeviceIp());
   }

   @Override
   public int hashCode() {
      // Equality may rest on either the device name or the IP alone, so neither can feed the hash.
      return Objects.hash(WLCDeviceConfig.class);
   }
}
