/*
 * Holds one device's NetFlow settings, built from the server JSON, together with the router and
 * interface records that OPM reports for its IPs through addOpmRouterData. Interface settings live
 * in NetflowInterfaceConfig objects keyed by ifIndex. Each OPM router entry keeps its own
 * interfaces by ifIndex, and each matching interface config also gets a record keyed by router id.
 * ifIdToIndex maps OPM interface ids back to ifIndex, and isConfigLoadedFromOpm reports whether
 * every IP and configured interface has OPM data.
 */
package com.talrazo.probe.netflow.config;

import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowDeviceConfig
{
    private String deviceIP = null;
    /**
     * Never null: the list stays empty until loadSecondaryIps replaces it with an unmodifiable
     * list.
     */
    private List<String> secondaryIps = Collections.emptyList();
    private String s247id = null;
    private boolean managed = false;
    private boolean rawEnabled = false;
    private boolean combinedDC = false;
    /**
     * Keyed by ifIndex; filled in the constructor and read by the lookup and filter methods below.
     */
    private ConcurrentHashMap<Integer, NetflowInterfaceConfig> interfacesConfig = new ConcurrentHashMap<Integer, NetflowInterfaceConfig>();
    private Map<String, NetflowOpmRouterData> opmRouters = new LinkedHashMap<String, NetflowOpmRouterData>(); // Keys are IP addresses of OPM routers
    /**
     * Maps OPM interface_id to ifIndex; a later router that reports the same id overwrites the
     * earlier mapping.
     */
    private Map<Integer, Integer> ifIdToIndex = new HashMap<Integer, Integer>();
    
    public NetflowDeviceConfig(String deviceIP, JSONObject deviceConfig)
    {
        try
        {
            // With a null config every field keeps its default, including a null deviceIP.
            if (deviceConfig != null)
            {
                this.deviceIP = deviceIP;
                // optString yields an empty string when s247id is absent.
                s247id = deviceConfig.optString("s247id");
                managed = deviceConfig.optBoolean("managed", managed);
                rawEnabled = deviceConfig.optBoolean("raw_enabled", rawEnabled);
                combinedDC = deviceConfig.optBoolean("additional_threshold", combinedDC);
                // deviceIP is assigned above so that loadSecondaryIps can drop a secondary equal
                // to the primary.
                loadSecondaryIps(deviceConfig.optJSONArray("secondary_ips"));
                JSONObject interfaceConfig = deviceConfig.optJSONObject("interfaces");
                if (interfaceConfig != null)
                {
                    loadInterfacesConfig(interfaceConfig);
                }
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowDeviceConfig] : Exception occurred in NetflowDeviceConfig", e);
        }
    }

    private void loadSecondaryIps(JSONArray secondaryIpsArr) {
        List<String> tempList = new ArrayList<>();
        // A missing array leaves the empty default list in place.
        if (secondaryIpsArr == null) {
            return;
        }
        for (int i = 0; i < secondaryIpsArr.length(); ++i) {
            String ip = secondaryIpsArr.optString(i, null);
            // Null, empty and primary-IP entries are skipped; duplicates among the rest are kept.
            if (ip != null && !ip.isEmpty() && !ip.equals(deviceIP)) {
                tempList.add(ip);
            }
        }
        secondaryIps = Collections.unmodifiableList(tempList);
    }

    private void loadInterfacesConfig(JSONObject interfaceConfig)
    {
        try
        {
            Iterator<String> itr = interfaceConfig.keys();
            while (itr.hasNext())
            {
                // Keys must be integer strings; a non-integer key throws, the catch below ends the
                // loop, and interfaces already added stay.
                Integer ifIndex = Integer.valueOf(itr.next());
                JSONObject configJson = interfaceConfig.getJSONObject(ifIndex.toString());
                interfacesConfig.put(ifIndex, new NetflowInterfaceConfig(ifIndex, configJson));
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowDeviceConfig] : Exception occurred in NetflowDeviceConfig::loadInterfacesConfig : " + interfaceConfig, e);
        }
    }
    
    public void addOpmRouterData(String routerIp, JSONObject opmDeviceData)
    {
        try
        {
            NetflowOpmRouterData routerData = new NetflowOpmRouterData(routerIp, opmDeviceData);
            // The router is stored even if it has no interfacesData; a second call with the same
            // IP replaces the earlier router.
            opmRouters.put(routerIp, routerData);
            // Add interface data
            JSONObject interfacesData = opmDeviceData.optJSONObject("interfacesData");
            if (interfacesData == null) {
                return;
            }
            Iterator<String> itr = interfacesData.keys();
            while (itr.hasNext())
            {
                String ifIndexStr = itr.next();
                JSONObject opmInterfaceData = interfacesData.optJSONObject(ifIndexStr);
                // Non-object entries and non-integer keys are skipped one at a time, but a missing
                // interface_id throws from getInt, and the outer catch then drops the remaining
                // interfaces.
                if (opmInterfaceData == null)
                    continue;
                Integer ifIndex;
                try {
                    ifIndex = Integer.valueOf(ifIndexStr);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                Integer interfaceId = opmInterfaceData.getInt("interface_id");
                // Two records are built from the same JSON: one filed on the router by ifIndex,
                // the other on the interface config by router id.
                NetflowOpmInterfaceData opmIfData = new NetflowOpmInterfaceData(routerData.getRouterId(), opmInterfaceData);
                routerData.putOpmInterface(ifIndex, opmIfData);
                ifIdToIndex.put(interfaceId, ifIndex);
                NetflowInterfaceConfig interfaceConfig = interfacesConfig.get(ifIndex);
                // Interfaces that OPM reports but the server config lacks are kept only on the
                // router and in ifIdToIndex.
                if (interfaceConfig != null)
                {
                    interfaceConfig.addOpmInterfaceData(routerData.getRouterId(), opmInterfaceData);
                }
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowDeviceConfig] : Exception occurred in NetflowDeviceConfig::addOpmRouterData routerIp=" + routerIp + " data=" + opmDeviceData, e);
        }
    }
    
    public List<String> getAllIps()
    {
        List<String> allIps = new ArrayList<>(1 + secondaryIps.size());
        // Primary first, then the secondaries, in a new list on each call; the list holds null
        // when no config was given.
        allIps.add(deviceIP);
        allIps.addAll(secondaryIps);
        return allIps;
    }
    
    public NetflowOpmRouterData getOpmRouter(String routerIp)
    {
        return opmRouters.get(routerIp);
    }
    
    public NetflowOpmRouterData getPrimaryOpmRouter()
    {
        return getOpmRouter(deviceIP);
    }
    
    public List<Integer> getAllOpmRouterIds()
    {
        // Routers whose router_id failed to load are left out.
        return opmRouters.values().stream().map(NetflowOpmRouterData::getRouterId).filter(Objects::nonNull).collect(Collectors.toList());
    }
    
    // Get interface config object
    public NetflowInterfaceConfig getInterfaceConfig(Integer ifIndex)
    {
        return interfacesConfig.get(ifIndex);
    }
    
    public List<NetflowInterfaceConfig> getInterfacesConfigList()
    {
        List<NetflowInterfaceConfig> interfaceConfigs = new ArrayList<>();
        try
        {
            // A copy, so callers may change the list without touching the map.
            interfaceConfigs = new ArrayList<>(interfacesConfig.values());
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowDeviceConfig] : Exception occurred in getInterfacesConfigList : ", e);
        }
        return interfaceConfigs;
    }
    
    public List<NetflowInterfaceConfig> getActiveInterfacesConfig()
    {
        List<NetflowInterfaceConfig> interfaceConfigs = new ArrayList<>();
        try
        {
            // Keeps only interfaces flagged managed, in the map's iteration order.
            interfaceConfigs = interfacesConfig.values().stream().filter(obj -> obj.isManaged()).collect(Collectors.toList());
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowDeviceConfig] : Exception occurred in getActiveInterfacesConfig : ", e);
        }
        return interfaceConfigs;
    }
    
    public HashMap<Integer, String> getInterfaceS247IdMap()
    {
        HashMap<Integer, String> interfaceS247KeyMap = new HashMap<Integer, String>();
        // Each OPM interface id of every interface config maps to that config's s247id; if two
        // configs list the same id, the one iterated last wins.
        interfacesConfig.values().forEach(ifConfig -> ifConfig.getAllOpmInterfaceIds().forEach(opmInterfaceId -> interfaceS247KeyMap.put(opmInterfaceId, ifConfig.getS247id())));
        return interfaceS247KeyMap;
    }
    
    public Integer getIfIndex(Integer ifId)
    {
        return ifIdToIndex.get(ifId);
    }
    
    public boolean isConfigLoadedFromOpm()
    {
        Set<String> expectedIps = new LinkedHashSet<>(getAllIps());
        // True only when a router exists for every device IP and every stored router, extra ones
        // included, lists all configured ifIndexes. Example: with a primary and one secondary IP
        // and interfaces 1 and 2, both routers must hold 1 and 2; if the secondary's router holds
        // only 1, the result is false. With no configured interfaces, only the IP check counts.
        return opmRouters.keySet().containsAll(expectedIps) && opmRouters.values().stream().map(router -> router.getOpmInterfaces().keySet()).allMatch(ifIndices -> ifIndices.containsAll(interfacesConfig.keySet()));
    }
    
    public String getDeviceIP() {
        return deviceIP;
    }

    public String getS247id() {
        return s247id;
    }

    public boolean isManaged() {
        return managed;
    }

    public boolean isRawEnabled() {
        return rawEnabled;
    }

    public boolean isCombinedDC() {
        return combinedDC;
    }

    /**
     * Like the two getters below, returns the live map rather than a copy, so changes made through
     * it change this config.
     */
    public ConcurrentHashMap<Integer, NetflowInterfaceConfig> getInterfacesConfig() {
        return interfacesConfig;
    }

    public Map<String, NetflowOpmRouterData> getOpmRouters() {
        return opmRouters;
    }

    public Map<Integer, Integer> getIfIdToIndex() {
        return ifIdToIndex;
    }

    public List<String> getSecondaryIps() {
        return secondaryIps;
    }
}
