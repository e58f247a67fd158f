/*
 * Handles requests to add or update a DHCP server. addUpdateDHCPServer resolves the given address
 * to an IP and looks it up in the server list from DhcpApiClient to choose between the update and
 * add paths. Both paths build request parameters with DhcpUtil and call the API. When the server
 * is missing from DhcpModuleConfig, they register it through addToModuleConfig and queue a
 * DhcpDataCollector for it on DhcpController's scheduler after one minute. Outcomes come back as
 * status strings rather than exceptions.
 */
package com.talrazo.probe.dhcp.util;

import com.talrazo.probe.dhcp.config.DhcpModuleConfig;
import com.talrazo.probe.dhcp.config.DhcpServerConfig;
import com.talrazo.probe.dhcp.dc.DhcpDataCollector;
import com.talrazo.probe.dhcp.startup.DhcpController;

import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class DhcpDeviceHandler {
    private static final String LOG_TEXT = "[DhcpDeviceHandler] : ";
    /**
     * Delay in milliseconds (60 s) before a collection queued for a newly registered server
     * starts.
     */
    private static final long ON_DEMAND_DC_DELAY = 60 * 1000L;

    /**
     * Used for every request on this instance and passed to addToModuleConfig so that it does not
     * build another client.
     */
    private final DhcpApiClient client = new DhcpApiClient(LOG_TEXT);

    private void log(String message)
    {
        DhcpLogger.log(LOG_TEXT + message);
    }

    private void log(String message, Throwable th)
    {
        DhcpLogger.log(LOG_TEXT + message, th);
    }

    public String addUpdateDHCPServer(Map<String, String> params)
    {
        try
        {
            String serverAddress = params.get("serverAddress");
            JSONObject dhcpOpmDevices = client.getDHCPServerConfig();
            // getByName accepts an IP literal or a host name and yields an IP, which matches the
            // dhcp-server-address keys of the server list. An unknown host throws, and the method
            // returns an empty string. If the server list call fails, the list is empty and the
            // add path is taken.
            String ipAddress = InetAddress.getByName(serverAddress).getHostAddress();
            if (dhcpOpmDevices.has(ipAddress))
            {
                log("Updating existing DHCP server : " + serverAddress + " | " + ipAddress);
                return updateDhcpServer(params);
            }
            else
            {
                log("Adding new DHCP server : " + serverAddress + " | " + ipAddress);
                return addDhcpServer(params);
            }
        }
        catch(Exception e)
        {
            log("Exception in addUpdateDHCPServer", e);
        }
        return "";
    }

    public String updateDhcpServer(Map<String, String> params)
    {
        try
        {
            String serverAddress = params.get("serverAddress");
            // A missing or non-numeric serverType throws here and ends in Update Failed.
            int serverTypeInt = Integer.parseInt(params.get("serverType"));
            String deviceType = DhcpUtil.getDhcpDeviceType(serverTypeInt);
            Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(params.get("credentialName"));
            Map<String, String> updateParams = DhcpUtil.constructAddUpdateDhcpConfigMap(serverAddress, serverTypeInt, deviceType, credentialConfig, "DHCP", LOG_TEXT);

            // The credential update runs first and its response is only logged, so a failed update
            // still goes on to the config check below.
            String response = client.updateDhcpCredential(updateParams);
            log("Update Server response for " + serverAddress + " : " + response);

            DhcpServerConfig serverConfig = DhcpModuleConfig.getDhcpServerConfig(serverAddress, serverAddress);
            // If module config already has the server, the update is done. Otherwise the server is
            // registered and queued for collection, which covers a server the API knows but module
            // config lacks.
            if (serverConfig != null)
                return "DHCP server updated";
            else
            {
                log("Server Config not found for " + serverAddress);
                serverConfig = addToModuleConfig(params, client);
                log("Scheduling On-Demand DC for " + serverConfig);
                // Passes a period of -1L, unlike the hourly period in DhcpController.
                DhcpController.getScheduler().scheduleTask(new DhcpDataCollector(serverConfig), ON_DEMAND_DC_DELAY, -1L);
                return "DHCP server updated and scheduled for DC";
            }
        }
        catch(Exception e)
        {
            log("Exception in updateDhcpServer", e);
        }
        // Reached only after an exception, so it reports the update as failed.
        return "Update Failed";
    }

    public String addDhcpServer(Map<String, String> params)
    {
        try
        {
            String serverAddress = params.get("serverAddress");
            int serverTypeInt = Integer.parseInt(params.get("serverType"));
            String deviceType = DhcpUtil.getDhcpDeviceType(serverTypeInt);

            Properties credentialConfig = DhcpModuleConfig.getCredentialConfig(params.get("credentialName"));
            Map<String, String> addParams = DhcpUtil.constructAddUpdateDhcpConfigMap(serverAddress, serverTypeInt, deviceType, credentialConfig, "DHCP", LOG_TEXT);
            JSONObject addResult = client.addDHCPServer(addParams);
            if (addResult == null)
            {
                log("Null response from addDHCPServer for : " + serverAddress);
                return "Add Failed : null response";
            }

            // Exact, case-sensitive match on Success, unlike the case-insensitive check in
            // scanDhcpServer.
            if ("Success".equals(addResult.optString("status"))) //Server Added
            {
                log("Updating server config");

                DhcpServerConfig serverConfig = addToModuleConfig(params, client);
                log("Scheduling on-demand DC for the added server : " + serverConfig);
                DhcpController.getScheduler().scheduleTask(new DhcpDataCollector(serverConfig), ON_DEMAND_DC_DELAY, -1L);
            }
            else
            {
                // Falls back to the message key cl.dhcp.device.addition.failed when the response
                // has no message, then reports the server as down under the DHCPDC log name.
                String message = addResult.optString("message", "cl.dhcp.device.addition.failed");
                DhcpUtil.sendDownDeviceResponse(serverAddress, serverAddress, params.get("deviceKey"), message, "DHCPDC");
            }
            // The raw API result is returned whether the server was added or rejected.
            return addResult.toString();
        }
        catch(Exception e)
        {
            log("Exception in addDhcpServer", e);
            return "Add Failed : " + e.getMessage();
        }
    }

    /**
     * Static so it can run without a handler instance; a null client is replaced by a new one with
     * this class's log prefix.
     */
    public static DhcpServerConfig addToModuleConfig(Map<String, String> params, DhcpApiClient client)
    {
        String serverAddress = params.get("serverAddress");
        if (client == null)
        {
            client = new DhcpApiClient(LOG_TEXT);
        }

        Properties resolvedAddress = client.getServerResolvedAddress(serverAddress);
        String resolvedIP = resolvedAddress.getProperty("ip_address");
        String resolvedDns = resolvedAddress.getProperty("dns_name");
        if (resolvedIP.isEmpty() || resolvedIP.equals("NA"))
            resolvedIP = serverAddress;
        if (resolvedDns.isEmpty() || resolvedDns.equals("NA"))
            resolvedDns = resolvedIP;

        JSONObject config = new JSONObject();
        // The stored serverAddress is the resolved IP, which can differ from the address in params
        // when a host name was given.
        config.put("serverAddress", resolvedIP);
        config.put("deviceName", resolvedDns);
        config.put("serverType", Integer.parseInt(params.get("serverType")));
        config.put("credentialName", params.get("credentialName"));
        config.put("deviceKey", params.get("deviceKey"));
        DhcpServerConfig serverConfig = new DhcpServerConfig(config);
        // Registers the new config and returns the same object, which callers pass to
        // DhcpDataCollector.
        DhcpModuleConfig.addDHCPServerConfig(serverConfig);
        return serverConfig;
    }

}
