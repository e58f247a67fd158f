/*
 * Reads CPU and memory utilisation of a Cisco device over SNMP. For a device name it finds the
 * assigned SNMP credential through a database query and fetches that credential's stored config.
 * It then builds walk properties and runs a V3 or non-V3 walk, averaging each walk's row values
 * and rounding up. CPU is the average of one walk; memory combines two walks into a
 * used-over-total percentage. A missing credential, missing config or an error key in a walk makes
 * the getters return null.
 */
package com.talrazo.probe.wlc.util;

import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.RestAPIClient;
import com.talrazo.probe.network.diagnostics.DebugInfo;
import com.talrazo.probe.wlc.config.WLCModuleConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpuMemoryUtil {

    /**
     * Returns the credential name of the first row, or null when the query finds no row or any
     * step throws; more than one match is only logged.
     */
    public static String getDeviceCredentialName(String device){
        String credentialName = null;
        try {
            WLCApiClient client = new WLCApiClient("[CpuMemoryUtil] : ", LOG_TYPE);
            // single quotes in the device name are doubled so it stays one SQL string literal
            String query = MessageFormat.format("select managedobject.name,credentialmanager.credentialname from managedobject inner join snmpcredentialmap on managedobject.moid = snmpcredentialmap.moid inner join credentialmanager on snmpcredentialmap.credentialid = credentialmanager.credentialid where managedobject.name = ''{0}''", String.valueOf(device).replace("'", "''"));
            String response = client.submitQuery(query);
            JSONArray data = RestAPIClient.parseQueryResult(response, LOG_TYPE);
            if(data.isEmpty()) {
                WLCLogger.wlcDcLog(logText + "No credential found for device : "+device);
                return null;
            }
            if(data.length() > 1) {
                WLCLogger.wlcDcLog(logText + "More than one credential found for device : "+device);
            }
            JSONObject row = data.getJSONObject(0);
            credentialName = row.getString("credentialname");
        } catch (Exception e) {
            WLCLogger.wlcDcLog(logText + "Exception in getDeviceCredentialName for device : "+device, e);
        }
        return credentialName;
    }
    
    /**
     * Every key counts toward the divisor, so a value that fails to parse adds 0 but still lowers
     * the average. For example, {a:"10",b:"15"} gives ceil(25/2)=13, while {a:"10",b:"x"} gives
     * ceil(10/2)=5. It returns null for a null or empty object or when reading a value throws.
     */
    public static Integer getAverageIntValueFromResponse(JSONObject responseJson){
        Integer averageValue = null;
        try {
            if(responseJson == null || responseJson.isEmpty()) return averageValue;
            int totalValue = 0;
            int count = responseJson.length();
            for(String key : responseJson.keySet()){
                String value = responseJson.getString(key).trim();
                int intValue = 0;
                try {
                    intValue = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    WLCLogger.wlcDcLog(logText + "NumberFormatException in getAverageIntValueFromResponse while parsing value : "+value, nfe);
                    intValue = 0;
                }
                totalValue += intValue;
            }
            // Dividing as doubles keeps the fraction, so ceil rounds 12.5 up to 13 where integer
            // division would give 12.
            averageValue = (int)Math.ceil((double)totalValue/(double)count);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(logText +"Exception in getAverageIntValueFromResponse for responseJson : "+responseJson, e);
        }
        return averageValue;
    }
    
    /**
     * Averages the same way as the integer version, with parse failures counting as 0, but keeps
     * the sum as a double; ceil still rounds up, so {a:"40.2",b:"40.1"} averages 40.15 and returns
     * 41.0.
     */
    public static Double getAverageDoubleValueFromResponse(JSONObject responseJson){
        Double averageValue = null;
        try {
            if(responseJson == null || responseJson.isEmpty()) return averageValue;
            double totalValue = 0;
            int count = responseJson.length();
            for(String key : responseJson.keySet()) {
                String value = responseJson.getString(key).trim();
                double doubleValue = 0;  
                try {
                    doubleValue = Double.parseDouble(value);
                } catch (NumberFormatException nfe) {
                    WLCLogger.wlcDcLog(logText + "NumberFormatException in getAverageDoubleValueFromResponse while parsing value : "+value, nfe);
                    doubleValue = 0;
                }
                totalValue += doubleValue;
            }
            averageValue = Math.ceil(totalValue/count);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(logText + "Exception in getAverageDoubleValueFromResponse for responseJson : "+responseJson, e);
        }
        return averageValue;
    }

    public static Integer getCiscoCpuUtilization(String device){
        // Starts at 0, so an exception below, including a non-numeric credential_type, returns 0.
        // A missing credential, missing config or error-bearing walk returns null instead.
        Integer utilization = 0;
        try {
            String cpuUtilisationOID = ".1.3.6.1.4.1.9.9.109.1.1.1.1.5";
            boolean isScalar = false;
            //getting credential name
            String credName = getDeviceCredentialName(device);
            if(credName == null) return null;
            //getting credential_type & port
            if(WLCModuleConfig.getCredentialConfig(credName) == null){
                WLCLogger.wlcDcLog(logText + "No credential config found for device : "+device+" with credential name : "+credName);
                return null;
            }
            Map<String, String> credentialMap = new HashMap<String, String>(WLCModuleConfig.getCredentialConfig(credName));
            int credentialType = Integer.parseInt(credentialMap.get(CREDENTIAL_TYPE));
            // A credential_type of 1 selects the community-string walk; any other value selects
            // the V3 walk with user, auth and priv settings.
            boolean isV3 = credentialType != 1? true : false;
            // walking the CPU utilization OID
            Properties prop = getCredentialProperties(device, credentialMap, isV3, cpuUtilisationOID, isScalar);
            JSONObject resultJson = isV3 ? DebugInfo.snmpV3WalkUtil(prop) : DebugInfo.snmpWalkUtil(prop);
            WLCLogger.wlcDcLog(logText + "Cisco CPU Utilization SNMP walk result for device : "+device+" is : "+resultJson);
            // A walk that reports an error key yields null before any averaging.
            if(resultJson.has("error")) return null;
            utilization = getAverageIntValueFromResponse(resultJson);
        } catch (Exception e) {
            WLCLogger.wlcDcLog(logText + "Exception in getCiscoCpuUtilization for device : "+device, e);
        }
        return utilization;
    }
    
    /**
     * LOG_TYPE is passed to the API client and the query-result parser; CREDENTIAL_TYPE is the
     * config key that chooses between the two walk kinds.
     */
    private static final String logText = "[CpuMemoryUtil] : ",
            CREDENTIAL_TYPE = "credential_type",
            LOG_TYPE = "WLCDC";

    /**
     * Walks the used and free OIDs in turn and returns ceil(used*100/(used+free)) from their row
     * averages; for example, used 1 and free 2 give ceil(33.3)=34. It returns null on a missing
     * credential, missing config, error key or null average, and 0 if an exception is thrown.
     */
    public static Integer getCiscoMemoryUtilization(String device){
        Integer utilization = 0;
        try {
            String memoryUsed = ".1.3.6.1.4.1.9.9.109.1.1.1.1.12";
            String memoryFree = ".1.3.6.1.4.1.9.9.109.1.1.1.1.13";
            boolean isScalar = false;
            //1. getting credential name
            String credName = getDeviceCredentialName(device);
            if(credName == null) return null;
            //2. getting credential_type & port
            if(WLCModuleConfig.getCredentialConfig(credName) == null){
                WLCLogger.wlcDcLog(logText + "No credential config found for device : "+device+" with credential name : "+credName);
                return null;
            }
            Map<String, String> credentialMap = new HashMap<String, String>(WLCModuleConfig.getCredentialConfig(credName));
            int credentialType = Integer.parseInt(credentialMap.get(CREDENTIAL_TYPE));
            boolean isV3 = credentialType != 1 ? true : false;
            //3. getting and parsing value based OID(two OIDS) with sysOID 
            Properties prop = getCredentialProperties(device, credentialMap, isV3, memoryUsed, isScalar);
            JSONObject usedMemoryJsonResponse = isV3 ? DebugInfo.snmpV3WalkUtil(prop) : DebugInfo.snmpWalkUtil(prop); 
            WLCLogger.wlcDcLog(logText + "Cisco memoryUsed SNMP walk result for device : "+device+" is : "+usedMemoryJsonResponse);
            if(usedMemoryJsonResponse.has("error")) return null;
            Double usedMemory = getAverageDoubleValueFromResponse(usedMemoryJsonResponse);
            if(usedMemory == null) {
                WLCLogger.wlcDcLog(logText + "Cisco memoryUsed is null for device : "+device+". Hence returning null");
                return null;
            }
            
            // The same Properties object is reused for the second walk, so only the OID and scalar
            // flag change while the host and credential settings carry over.
            prop.put("sysOID", memoryFree);
            prop.put("isScalar", isScalar);
            JSONObject freeMemoryJsonResponse = isV3 ? DebugInfo.snmpV3WalkUtil(prop) : DebugInfo.snmpWalkUtil(prop);
            WLCLogger.wlcDcLog(logText + "Cisco memoryFree SNMP walk result for device : "+device+" is : "+freeMemoryJsonResponse);
            if(freeMemoryJsonResponse.has("error")) return null;
            Double freeMemory = getAverageDoubleValueFromResponse(freeMemoryJsonResponse);
            if(freeMemory == null) {
                WLCLogger.wlcDcLog(logText + "Cisco memoryFree is null for device : "+device+". Hence returning null");
                return null;
            }
            // for 50 used 50 free - we will get 50
            utilization = (int)Math.ceil(usedMemory * 100 / (usedMemory + freeMemory)); // Integer value
        } catch (Exception e) {
            WLCLogger.wlcDcLog(logText + "Exception in getCiscoMemoryUtilization for device : "+device, e);
        }
        return utilization;
    }
    
    /**
     * Maps the stored credential keys onto the names the properties builder expects, for example
     * username to userName and authPwd to authPassword. It adds only the V3 fields or only the
     * community fields, depending on isV3; a null isV3 throws when unboxed.
     */
    public static Properties getCredentialProperties(String device, Map<String, String> credentialMap, Boolean isV3, String oid, boolean isScalar){
        Map<String, String> config = new HashMap<>();
        config.put("hostName", device);
        config.put("sysOID", oid);
        config.put("credentialName", credentialMap.get("credentialName"));
        config.put("isScalar", Boolean.toString(isScalar));
        config.put("port", credentialMap.get("port"));
        config.put("isV3", Boolean.toString(isV3));
        if(isV3)  {
            config.put("userName", credentialMap.get("username"));
            config.put("contextName", credentialMap.get("contextname"));
            config.put("authProtocol", credentialMap.get("authProtocol"));
            config.put("authPassword", credentialMap.get("authPwd"));
            config.put("privProtocol",credentialMap.get("privProtocol"));
            config.put("privPassword", credentialMap.get("privPwd"));
        } else {
            config.put("readCommunity", credentialMap.get("readCommunity"));
            config.put("writeCommunity", credentialMap.get("writeCommunity"));
        }
        // The builder's output is then patched: sysOID is set again, isScalar is set again as a
        // Boolean object rather than text, and the device goes under hostName for non-V3 and under
        // host for V3.
        Properties prop = NetUtils.testperfcounterProp(config);
        prop.put("sysOID", oid); 
        prop.put("isScalar", isScalar);
       
        if(!isV3) {
            prop.put("hostName", device);
        } else {
            prop.put("host", device);
        }
        return prop;
    }
}
