/*
 * Holds one OPM router found for a device IP: its router_id, flow_type with -1 as default, and
 * dataspace. Its interface records are keyed by ifIndex and filled through putOpmInterface by
 * NetflowDeviceConfig.addOpmRouterData.
 */
package com.talrazo.probe.netflow.config;

import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetflowOpmRouterData
{
    private String routerIp = null;
    private Integer routerId = null;
    private Integer flowType = null;
    private String dataSpace = null;
    private Map<Integer, NetflowOpmInterfaceData> opmInterfaces = new HashMap<Integer, NetflowOpmInterfaceData>();  // Keys are ifIndex values

    public NetflowOpmRouterData(String routerIp, JSONObject opmDeviceData)
    {
        try
        {
            this.routerIp = routerIp;
            // router_id is required; if it is missing, the catch leaves routerId, flowType and
            // dataSpace null, and getAllOpmRouterIds later skips this router.
            routerId = opmDeviceData.getInt("router_id");
            flowType = opmDeviceData.optInt("flow_type", -1);
            // optString gives an empty string when dataspace is absent.
            dataSpace = opmDeviceData.optString("dataspace");
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowOpmRouterData] : Exception in constructor for routerIp=" + routerIp + " data=" + opmDeviceData, e);
        }
    }

    public void putOpmInterface(Integer ifIndex, NetflowOpmInterfaceData data) {
        // A null ifIndex or null data is ignored; an existing entry for the same ifIndex is
        // replaced.
        if (ifIndex == null || data == null) {
            return;
        }
        opmInterfaces.put(ifIndex, data);
    }

    public NetflowOpmInterfaceData getOpmInterface(Integer ifIndex) {
        return opmInterfaces.get(ifIndex);
    }

    public int getInterfacesCount() {
        // Counts distinct ifIndex keys, so a replaced entry counts once.
        return opmInterfaces.size();
    }

    public String getRouterIp() {
        return routerIp;
    }

    public Integer getRouterId() {
        return routerId;
    }

    public Integer getFlowType() {
        return flowType;
    }

    public String getDataSpace() {
        return dataSpace;
    }

    /**
     * Returns the live map, whose key set isConfigLoadedFromOpm reads.
     */
    public Map<Integer, NetflowOpmInterfaceData> getOpmInterfaces() {
        return opmInterfaces;
    }
}
