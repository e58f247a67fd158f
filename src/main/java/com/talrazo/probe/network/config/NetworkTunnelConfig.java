/*
 * Holds one device's tunnel JSON and looks up the stored id of a site-to-site tunnel by name
 * through getSite24x7Id.
 */
package com.talrazo.probe.network.config;

import com.manageengine.eum.util.EUMLog;

import org.json.JSONObject;

public class NetworkTunnelConfig {

    private JSONObject tunnelJson;

    private JSONObject site2SiteTunnels;

    private String deviceName;

    public NetworkTunnelConfig(String deviceName, JSONObject tunnelJson)
    {
        this.deviceName = deviceName;
        this.tunnelJson = new JSONObject();
        setConfigData(tunnelJson);
    }

    public Long getSite24x7Id(String subType, String tunnelName){

        try {
            // Only the "SITE2SITE_TUNNEL" subtype is served; any other subtype, a missing tunnel
            // or a non-Long value gives -1.
            if ("SITE2SITE_TUNNEL".equals(subType) && site2SiteTunnels.has(tunnelName)) {
                return (Long) site2SiteTunnels.get(tunnelName);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "Exception Occured at getSite24x7Id for Tunnel");
        }
        return (long) -1;
    }

    private void setConfigData(JSONObject tunnelJson) {
        try {
            // A missing section becomes an empty object, so the has check above does not meet
            // null.
            site2SiteTunnels = tunnelJson.optJSONObject("SITE2SITE_TUNNEL", new JSONObject());
        } catch (Exception e) {
            EUMLog.log("NETWORK", "Exception Occured at setConfigData NetworkTunnelConfig ");
        }
    }
}
