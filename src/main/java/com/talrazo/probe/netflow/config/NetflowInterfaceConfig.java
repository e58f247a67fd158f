/*
 * Holds one interface's server settings along with the OPM interface record each router reports
 * for it. The constructor reads the name, s247id and the managed and raw flags.
 * NetflowDeviceConfig.addOpmRouterData then adds one record per router id, and
 * getAllOpmInterfaceIds gathers their ids for the s247 id map.
 */
package com.talrazo.probe.netflow.config;

import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class NetflowInterfaceConfig
{
    private Integer ifIndex = null;
    private String interfaceName = null;
    private String s247id = null;
    private boolean managed = false;
    private boolean rawEnabled = false;
    private Map<Integer, NetflowOpmInterfaceData> opmInterfaces = new HashMap<Integer, NetflowOpmInterfaceData>(); // Keys are router Ids assigned by OpManager

    public NetflowInterfaceConfig(Integer ifIndex, JSONObject interfaceConfig)
    {
        try
        {
            // ifIndex is set first, so it survives even when a null config makes the later reads
            // throw.
            this.ifIndex = ifIndex;
            // An absent name or s247id becomes an empty string through optString; absent flags
            // stay false.
            interfaceName = interfaceConfig.optString("name");
            s247id = interfaceConfig.optString("s247id");
            managed = interfaceConfig.optBoolean("managed", managed);
            rawEnabled = interfaceConfig.optBoolean("raw_enabled", rawEnabled);
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowInterfaceConfig] : Exception occurred in NetflowInterfaceConfig : ", e);
        }
    }
    
    // Add opm interface data
    public void addOpmInterfaceData(Integer routerId, JSONObject data)
    {
        try
        {
            NetflowOpmInterfaceData opmInterface = new NetflowOpmInterfaceData(routerId, data);
            // A second record for the same router id replaces the first.
            opmInterfaces.put(routerId, opmInterface);
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowInterfaceConfig] : Exception in addOpmInterfaceData routerId=" + routerId + " : ", e);
        }
    }
    
    public NetflowOpmInterfaceData getOpmInterfaceData(Integer routerId)
    {
        return opmInterfaces.get(routerId);
    }
    
    public List<Integer> getAllOpmInterfaceIds()
    {
        // Records whose interface_id failed to load give null ids, and those are dropped.
        return opmInterfaces.values().stream().map(NetflowOpmInterfaceData::getInterfaceId).filter(Objects::nonNull).collect(Collectors.toList());
    }
    
    public Integer getIfIndex() {
        return ifIndex;
    }

    public String getInterfaceName() {
        return interfaceName;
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

    public Map<Integer, NetflowOpmInterfaceData> getOpmInterfaces() {
        return opmInterfaces;
    }
}
