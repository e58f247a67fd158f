/*
 * Wraps the IPAM REST endpoints and SQL query calls inherited from NCMAPIClient for DHCP server
 * work: listing servers and scopes, adding, scanning and removing servers, managing credentials
 * and AD domains, and resolving a server address through the ipresources table. Each public method
 * other than the constructors catches its own exceptions, logs them and returns a fallback such as
 * an empty object, null, false, -1 or a text message. Callers must therefore check results rather
 * than catch errors. The logFile value chosen in the constructor routes messages to the general,
 * data-collection or upload log.
 */
package com.talrazo.probe.dhcp.util;

import com.talrazo.probe.ncm.util.NCMAPIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DhcpApiClient extends NCMAPIClient{


    /**
     * The default client logs to the general DHCP log with the [Dhcp_Api] prefix; logText and
     * logFile are fields inherited from NCMAPIClient.
     */
    public DhcpApiClient(){
        logText = "[Dhcp_Api] : ";
        logFile = "DHCP";
    }

    public DhcpApiClient(String logText){
        this.logText = logText;
        this.logFile = "DHCP";
    }

    /**
     * Passing DHCPDC or DHCPUPLOAD as logFile sends messages to the data-collection or upload log;
     * any other value goes to the general log.
     */
    public DhcpApiClient(String logText, String logFile){
        this.logText = logText;
        this.logFile = logFile;
    }

    private void log(String message){
        if(logFile.equals("DHCPDC")) {
            DhcpLogger.dcLog(logText + message);
        }else if(logFile.equals("DHCPUPLOAD")){
            DhcpLogger.uploadLog(logText + message);
        }
        else{
            DhcpLogger.log(logText + message);
        }
    }

    private void log(String msg,Throwable th){
        if(logFile.equals("DHCPDC")) {
            DhcpLogger.dcLog(logText + msg, th);
        }else if(logFile.equals("DHCPUPLOAD")){
            DhcpLogger.uploadLog(logText + msg, th);
        }
        else{
            DhcpLogger.log(logText + msg, th);
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }


    public JSONObject getDHCPServerConfig()
    {
        // Returns server rows keyed by dhcp-server-address, always queried for groupId GROUP_3
        // with the DHCPSummary snapshot. A later row with the same address replaces an earlier
        // one. A row missing that key throws, which keeps only the rows added before it. An absent
        // rows array or a failed call gives an empty object, never null.
        JSONObject dhcpServerConfig = new JSONObject();
        try
        {
            String api = "/api/json/ipam/getDHCPServersSummary";
            Map<String,String> params = new HashMap<>();
            params.put("groupId", "GROUP_3");
            params.put("snapType", "DHCPSummary");
            String response = invokeRestAPI(api, "GET",params);
            JSONObject responseJson = new JSONObject(response);
            JSONArray rows = responseJson.optJSONArray("rows");
            if (rows == null)
                return dhcpServerConfig;

            for (int i = 0; i < rows.length(); i++)
            {	JSONObject row = rows.getJSONObject(i);
                String serverAddress = row.getString("dhcp-server-address");
                dhcpServerConfig.put(serverAddress, row);
            }
        }
        catch(Exception e)
        {
            log("Exception in getDHCPServerConfig : ", e);
        }
        return dhcpServerConfig;
    }

    public JSONObject getServerSummary(String serverAddress){
        JSONObject summary = new JSONObject();
        try
        {
            String api = "/api/json/ipam/getDHCPServersSummary";
            Map<String,String> params = new HashMap<>();
            params.put("dhcpServerId", serverAddress);
            String response = invokeRestAPI(api, "GET",params);

            log("Server Summary response : "  + response);
            JSONObject responseJson = new JSONObject(response);
            JSONArray rows = responseJson.optJSONArray("rows");
            // Only the first row is returned. An empty rows array makes optJSONObject return null,
            // which is passed back as is. A missing rows array throws inside the try, which leaves
            // the empty object.
            summary = rows.optJSONObject(0);
        }
        catch(Exception e)
        {
            log("Exception in getServerSummary (" + serverAddress + ") : ",e);
        }
        return summary;
    }

    public JSONObject addDHCPServer(Map<String, String> params)
    {
        // Stays null when the call or JSON parsing fails; addDhcpServer in DhcpDeviceHandler
        // checks for that.
        JSONObject response = null;
        try
        {
            String api = "/api/json/ipam/addDHCPServer";
            String result = invokeRestAPI(api,"POST", params);
            log("Add DHCP Server result : " + result);
            response = new JSONObject(result);
        }
        catch(Exception e)
        {
            log("Exception in addDHCPServer : ",e);
        }
        return response;
    }

    public String updateDhcpCredential(Map<String, String> params)
    {
        // Returns the raw response text, or null if the call throws.
        String response = null;
        try
        {
            String api = "/api/json/ipam/updateDHCPCredentials";
            response = invokeRestAPI(api,"POST", params);
        }
        catch(Exception e)
        {
            log("Exception in updateDhcpCredential : ",e);
        }
        return response;
    }

    public String associateDhcpCredential(Map<String, String> params)
    {
        // Returns the raw response text, or null if the call throws.
        String response = null;
        try
        {
            String api = "/api/json/ipam/associateDHCPCredential";
            response = invokeRestAPI(api,"POST", params);
        }
        catch(Exception e)
        {
            log("Exception in associateDhcpCredential : ",e);
        }
        return response;
    }

    public String removeDhcpServer(String serverAddress)
    {
        // Because response is only overwritten on success, this placeholder text is what the
        // caller gets back if invokeRestAPI throws.
        String response = "Going to remove DHCP server : " + serverAddress;
        try
        {
            String api = "/api/json/ipam/deleteDHCPServers";
            Map<String,String> params = new HashMap<>();
            params.put("ServerAddress", serverAddress);
            response = invokeRestAPI(api,"POST",params);
            log("Remove DHCP Server result : " + response);
        }
        catch(Exception e)
        {
            log("Exception in removeDhcpServer : ", e);
        }
        return response;
    }

    public Properties getServerResolvedAddress(String serverAddress)
    {
        Properties resolvedAddress = new Properties();
        try
        {
            // Matches the exact IP or any DNS name that starts with the address and takes one row,
            // so a short name such as dc01 can resolve to dc01.example.local. When no row matches
            // or the lookup fails, both keys fall back to the address as given.
            String query = "select resourceid, ipaddress, dnsname from ipresources where ipaddress = '" + escapeSql(serverAddress) + "' or dnsname like '" + escapeSql(serverAddress) + "%' limit 1";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            if (data.isEmpty())
            {
                log("No resolved data found for server address : " + serverAddress);
                resolvedAddress.put("ip_address", serverAddress);
                resolvedAddress.put("dns_name", serverAddress);
                return resolvedAddress;
            }
            JSONObject resolvedAddressData = data.getJSONObject(0);
            resolvedAddress.put("ip_address", resolvedAddressData.getString("ipaddress"));
            resolvedAddress.put("dns_name", resolvedAddressData.getString("dnsname"));
        }
        catch(Exception e)
        {
            resolvedAddress.put("ip_address", serverAddress);
            resolvedAddress.put("dns_name", serverAddress);
            log("Exception in getServerResolvedAddress : ",e);
        }
        return resolvedAddress;
    }

    public boolean scanDhcpServer(String serverAddress)
    {
        boolean scanStatus = false;
        try
        {
            String api = "/api/json/ipam/scanDHCPServers";
            Map<String,String> params = new HashMap<>();
            params.put("ServerAddress", serverAddress);
            String result = invokeRestAPI(api, "POST", params);
            log("Scan DHCP Server result : " + result);

            JSONObject response = new JSONObject(result);
            // Only a status of success, in any letter case, counts. A missing status defaults to
            // failure and yields false.
            scanStatus = response.optString("status", "failure").equalsIgnoreCase("success");

        }
        catch(Exception e)
        {
            log("Exception in scanDhcpServer : ", e);
        }
        return scanStatus;
    }

    public int getScanStatus(String serverAddress)
    {
        // Stays -1 when no row matches, when scanstatus is absent or not numeric, or when the
        // query fails.
        int status = -1;
        try
        {
            String query = "select scanstatus, serveraddress from dhcpservers where serveraddress = '" + escapeSql(serverAddress) + "'";
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);
            log("Scan Status response for " + serverAddress + " : " + data);
            if (!data.isEmpty())
            {
                JSONObject scanData = data.getJSONObject(0);
                status = scanData.optInt("scanstatus", -1);
            }
        }
        catch(Exception e)
        {
            log("Exception in getScanStatus for " + serverAddress + " : ", e);
        }
        return status;
    }

    public JSONArray getDhcpScopeData(String serverAddress)
    {
        JSONArray scopeResult = new JSONArray();
        try
        {
            String api = "/api/json/ipam/getDHCPScopeDetails";
            Map<String,String> params = new HashMap<> ();
            params.put("dhcpServerId", serverAddress);
            String response = invokeRestAPI(api, "GET", params);
            log("Get DHCP Scope result : " + response);
            JSONObject responseJson = new JSONObject(response);
            // optJSONArray returns null when the response has no result array, so callers can
            // receive null rather than the initial empty array.
            scopeResult = responseJson.optJSONArray("result");
        }
        catch(Exception e)
        {
            log("Exception in getDhcpScopeData : ",e);
        }
        return scopeResult;
    }

    public List<JSONObject> getExcludedResources(String serverID)
    {
        List<JSONObject> excludedResourceData = new ArrayList<>();
        try
        {
            // serverID must be numeric text, apart from the surrounding spaces that trim removes.
            // A value such as 12a, or a null serverID, throws; the exception is caught and the
            // method returns an empty list.
            String query = "select a.dhcpserverid, a.dhcpscopeid, b.startaddress, b.endaddress, a.scopename "
                    + "from dhcpscopes a inner join dhcpexclusions b on a.dhcpscopeid = b.dhcpscopeid where a.dhcpserverid = " + Long.parseLong(serverID.trim());
            String response = submitQuery(query);
            JSONArray data = parseQueryResult(response);

            for (int i = 0; i < data.length(); i++)
            {
                // Each exclusion range becomes one entry with start_address, end_address and
                // scope_name, so a scope with several ranges appears several times.
                JSONObject scopeData = data.getJSONObject(i);
                String scopeName = scopeData.getString("scopename");
                String startAddress = scopeData.getString("startaddress");
                String endAddress = scopeData.getString("endaddress");
                JSONObject scopeExcludedData = new JSONObject();
                scopeExcludedData.put("start_address", startAddress);
                scopeExcludedData.put("end_address", endAddress);
                scopeExcludedData.put("scope_name", scopeName);
                excludedResourceData.add(scopeExcludedData);
            }
        }
        catch(Exception e)
        {
            log("Exception in getExcludedResources : ", e);
        }

        return excludedResourceData;
    }

    public Map<String, JSONObject> getSavedADDomains()
    {
        Map<String, JSONObject> savedADDomains = new HashMap<>();
        try
        {
            String api = "/api/json/ipam/getAdDomainDetails";
            String response = invokeRestAPI(api, "GET", new HashMap<>());
            // Logs through dynamicLog with logFile directly, instead of through the routing in the
            // private log helpers.
            DhcpLogger.dynamicLog(logFile, logText + "getSavedADDomains result : " + response);
            JSONObject responseJson = new JSONObject(response);
            JSONArray savedADList = responseJson.optJSONArray("result");
            if (savedADList == null || savedADList.isEmpty())
                return savedADDomains;

            for (int i = 0; i < savedADList.length(); i++)
            {
                JSONObject savedADData = savedADList.getJSONObject(i);
                // Keyed by domain-controller-name, so a later entry with the same name replaces an
                // earlier one.
                savedADDomains.put(savedADData.getString("domain-controller-name"), savedADData);
            }
        }
        catch(Exception e)
        {
            log("Exception in getSavedADDomains : ",e);
        }
        return savedADDomains;
    }

    public String addUpdateADDomain(Map<String, String> params, boolean isUpdate)
    {
        String response = null;
        try
        {
            // isUpdate selects the update endpoint instead of the add endpoint; both receive the
            // same params map.
            String api = isUpdate ? "/api/json/oputilsadmin/updateADDomainInOpUtils" : "/api/json/oputilsadmin/addADDomainInOpUtils";
            response = invokeRestAPI(api, "POST", params);
        }
        catch(Exception e)
        {
            // On failure the exception text is returned, instead of the null that the credential
            // calls return.
            response = e.toString();
            log("Exception in addADDomain : ",e);
        }
        return response;
    }
}
