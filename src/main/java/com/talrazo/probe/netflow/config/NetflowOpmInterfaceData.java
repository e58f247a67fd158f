/*
 * Parses one OPM interface record for a given router: the required interface_id, interface_type
 * with -1 as default, and an optional interface_index string turned into an integer.
 */
package com.talrazo.probe.netflow.config;

import com.talrazo.probe.netflow.util.NetflowLogger;

import org.json.JSONObject;

public class NetflowOpmInterfaceData
{
    private Integer routerId = null;
    private Integer interfaceId = null;
    private Integer ifIndex = null;
    private Integer interfaceType = null;

    public NetflowOpmInterfaceData(Integer routerId, JSONObject opmInterfaceData)
    {
        try
        {
            this.routerId = routerId;
            // interface_id is required; if getInt throws, the catch leaves interfaceType and
            // ifIndex null rather than -1, since they are read afterwards.
            interfaceId = opmInterfaceData.getInt("interface_id");
            interfaceType = opmInterfaceData.optInt("interface_type", -1);
            String ifIndexStr = opmInterfaceData.optString("interface_index", null);
            // For example, "12" gives 12; an empty or missing index leaves ifIndex null, and a
            // non-numeric one is logged with ifIndex left null.
            if (ifIndexStr != null && !ifIndexStr.isEmpty())
            {
                ifIndex = Integer.valueOf(ifIndexStr);
            }
        }
        catch (Exception e)
        {
            NetflowLogger.log("[NetflowOpmInterfaceData] : Exception in constructor for routerId=" + routerId + " data=" + opmInterfaceData, e);
        }
    }
    
    public Integer getRouterId() {
        return routerId;
    }

    public Integer getInterfaceId() {
        return interfaceId;
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public Integer getInterfaceType() {
        return interfaceType;
    }
}
