/*
 * Holds one device's router JSON and looks up the stored id of a routing-protocol instance. The
 * constructor takes the "BGP_PEER", "OSPF_NBR" and "EIGRP_PEER" objects, each mapping an instance
 * key to an id, and getSite24x7Id chooses one of them by subtype.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;

import org.json.JSONObject;

public class NetworkRouterConfig {

    private JSONObject routerJson;

    private String deviceName;

    private JSONObject bgpPeers;
    private JSONObject ospfNbrs;
    private JSONObject eigrpPeers;

    public JSONObject getbgpPeers()
    {
        return bgpPeers;
    }

    public JSONObject getOspfNbr()
    {
        return ospfNbrs;
    }
    
    public JSONObject getEigrpPeers()
    {
        return eigrpPeers;
    }
   
    public NetworkRouterConfig(String deviceName, JSONObject routerJson)
    {
        this.deviceName = deviceName;
        this.routerJson = routerJson;
        setConfigData();
    }
    
    /**
     * Returns -1 for an unknown subtype, a missing section or a missing instance. A value held as
     * any other type than Long, such as Integer, makes the cast throw; this is logged and also
     * gives -1.
     */
    public Long getSite24x7Id(String subType, String instance) {

        try {

            if ("BGP_PEER".equals(subType) && (bgpPeers != null) && bgpPeers.has(instance)) {
                return (Long) bgpPeers.get(instance);
            } else if ("OSPF_NBR".equals(subType) && (ospfNbrs != null) && ospfNbrs.has(instance)) {
                return (Long) ospfNbrs.get(instance);
            } else if("EIGRP_PEER".equals(subType) && (eigrpPeers != null) && eigrpPeers.has(instance)) {
                return (Long) eigrpPeers.get(instance);
            }
           

        } catch (Exception e) {
            EUMLog.log("NETWORK", "Exception Occured at getSite24x7Id for Router");
        }
        return (long) -1;
    }

    /**
     * optJSONObject gives null for a missing or non-object section, which getSite24x7Id checks
     * before use.
     */
    private void setConfigData() {   

        try {
            bgpPeers = routerJson.optJSONObject("BGP_PEER");
            ospfNbrs = routerJson.optJSONObject("OSPF_NBR");
            eigrpPeers= routerJson.optJSONObject("EIGRP_PEER");
            
        } catch (Exception e) {
            EUMLog.log("NETWORK", "Exception Occured at setConfigData NetworkRouterConfig ");
        }

    }

}
