package com.talrazo.probe.network.datacollection;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.eum.agent.commframework.MessageProcessor;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.snmp.SnmpLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.statuspoll.interfaces.InterfaceStatusPollUtil;
import com.talrazo.probe.network.sync.NetworkSyncStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMSNetworkMessageProcessor extends MessageProcessor {

    private int actionFlag = 0;
    private boolean uploadConfigData = true;
    private Map discoveryObj = new HashMap();
    private HashMap<String, String> deviceList = new HashMap<>();
    private List<String> newlyAddedDevices = new ArrayList<>();
    private int requestType = 1;
    /**
     * logText is built once, at construction, from the initial requestType value of 1.
     */
    private String logText = NetworkConstants.getMessageProcessorLogString(requestType);

    private boolean checkHASyncDeviceNoError(Map<String, String> configMap) {
        // Check device added in HA server then ignore the event

            if (requestType == 24) {
            try {
                RestAPIClient client = new RestAPIClient(requestType);
                String deviceResponse = client.getDeviceSummary(configMap.get("deviceName"));
                if (!new JSONObject(deviceResponse).has("error")) {
                    EUMLog.log("NETWORK", "Ignoring device "+configMap.get("deviceName"));
                    return Boolean.TRUE;
                }
            } catch (Exception e) {
                EUMLog.log("NETWORK",logText + "Exception in Add Device HASYNC : " + NetworkConstants.sanitizeDO(configMap));
                    e.printStackTrace();
            }
        }
        return Boolean.FALSE;
    }



    private Properties addNetwork(Map<String, String> configMap) {
        // rangeDetails must be present: a missing key throws here, before the try below. Spaces
        // are turned into underscores for the discovery name.
        initiateDiscoveryObject("DEVICE",configMap.get("rangeDetails").replaceAll(" ", "_"));
        setConfigDatatoDiscoveryObj(configMap,"rule_id");
        setConfigDatatoDiscoveryObj(configMap,"discovery_rule");
        setDiscoveryRulesInConfigMap(configMap);
        discoveryObj.put("tagIds", configMap.get("tags"));
        addIds(configMap.get("profileName"), configMap);
        String resultString = "Error In Operation";

        Properties prop = new Properties();
        try {
            RestAPIClient client = new RestAPIClient(requestType, true);
            JSONArray oldDeviceList = client.getDevicesList();

            EUMLog.log("NETWORK","Credentials List : "+client.directQueryToOPM("/api/json/admin/listCredentials",null,"GET"));

            // Boolean.valueOf enables the filter only for the text "true", ignoring case. A
            // missing or other value uses plain discovery.
            if (configMap.containsKey("applyFilter") && Boolean.valueOf(configMap.get("applyFilter"))) {
                EUMLog.log("NETWORK", "Adding network device with filter");
                resultString = client.discoverNetworkWithFilter(configMap);
            } else {
                resultString = client.discoverNetwork(configMap);
            }
            // The discovery is retried once, after a credential sync, when the response says a
            // credential is not present. This happens only for request types that allow partial
            // sync.
            if ((resultString.contains("not present in the OpManager")) && isPartialSyncAllowed(requestType)) {
                NetworkSyncStarter.syncCredentials();
                if (configMap.containsKey("applyFilter") && Boolean.valueOf(configMap.get("applyFilter"))) {
                    resultString = client.discoverNetworkWithFilter(configMap);
                } else {
                    resultString = client.discoverNetwork(configMap);
                }

            }
            discoveryObj.put("server", isServerDiscovery());

            EUMLog.log("NETWORK", logText+"Activating devices which are present in the given IPRange");
            List<String> devicesInRange = null;
            try {
                // An activation failure is only logged. devicesInRange then stays null, so no old
                // device is added below.
                devicesInRange = NetUtils.activateDevicesInDiscoveryRange(configMap );
            }  catch (Exception e) {
                EUMLog.log("NETWORK", logText+"Exception in Add NetWork : " + NetworkConstants.sanitizeDO(configMap));
                e.printStackTrace();
            }

            // uploadConfigData is decided only by the last discovery response, including the one
            // from the retry.
            uploadConfigData = checkResponseFromOPM(resultString);
            prop.setProperty("resultString", resultString);
            actionFlag = 5;
            if(!NetworkObjectHolder.is_OPM_Version_126){
                // The second device list is fetched only after this 90-second wait, unless the
                // 12.6 flag is set. Devices the discovery adds during the wait then show up in the
                // comparison as new.
                Thread.sleep(90000);
            }
            HashMap<String, String> newDevicesFromComparison = NetUtils.getNewDevicesByComparison(oldDeviceList, client.getDevicesList());
            // Old devices with no module config count as new only when they are not already in a
            // discovery and fall in the activated range. If activation failed, devicesInRange is
            // null and none are added. Such devices are marked with the value "-1".
            for (Object device : oldDeviceList) {
                String deviceNameFromOldList = ((JSONObject)device).optString("deviceName");
                NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceNameFromOldList);
                if(deviceConfig==null){
                    if(!NetworkDiscoveryManager.isDeviceAlreadyInDiscovery(deviceNameFromOldList) && (devicesInRange!=null && devicesInRange.contains(deviceNameFromOldList))){
                        newDevicesFromComparison.put(deviceNameFromOldList,"-1");
                    }
                }
            }
            // deviceList and newlyAddedDevices get their own copies, so later changes to the
            // comparison map do not reach them.
            deviceList = new HashMap<>(newDevicesFromComparison);
            newlyAddedDevices = new ArrayList<>(newDevicesFromComparison.keySet());
            discoveryObj.put("devices", newlyAddedDevices);
            // The task runs immediately, with zero delay, on the same device names that were just
            // recorded.
            NetworkObjectHolder.getScheduler().scheduleTask(new NetworkSchedulers("REDISCOVERINTERFACESFORNEWDEVICES", newDevicesFromComparison.keySet()),0L,0L);
            IPAMUtil.scheduleRouterSwitchSyncTask();
        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in Add Network for: " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
        return prop;
    }

    private void setDiscoveryRulesInConfigMap(Map<String, String> configMap){
        try {
            if (configMap != null && configMap.containsKey("CONFIGURATION")) {
                JSONObject receivedConfig = new JSONObject(configMap.get("CONFIGURATION"));
                if (receivedConfig != null && receivedConfig.has("types") && receivedConfig.has("admin_status") && receivedConfig.has("oper_status")) {
                    ArrayList<Integer> types = (ArrayList<Integer>) receivedConfig.get("types");
                    ArrayList<Integer> adminStatus = (ArrayList<Integer>) receivedConfig.get("admin_status");
                    ArrayList<Integer> operStatus = (ArrayList<Integer>) receivedConfig.get("oper_status");
                    if (receivedConfig.has("name_condition") &&receivedConfig.has("name_filter")) {
                        JSONArray nameFilterStatus = receivedConfig.getJSONArray("name_filter");
                        String nameConditionStatus = receivedConfig.getString("name_condition");
                        if(nameFilterStatus != null && nameConditionStatus != null) {
                            receivedConfig.put("intfNameFilter", nameFilterStatus);
                            receivedConfig.put("intfNameConditionFilter", nameConditionStatus);
                        }
                    }
                    if (types !=null && adminStatus !=null && operStatus !=null) {
                        receivedConfig.put("intfTypeIds", types);
                        receivedConfig.put("intfAdminStatus", adminStatus);
                        receivedConfig.put("intfOperStatus", operStatus);
                    }
                }
            }
        }catch (Exception e){
            EUMLog.log("NETWORK",logText + "Exception in setConfigDatatoDiscoveryObj : " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
    }



    /**
     * This resets newlyAddedDevices and discoveryObj, so nothing from an earlier call carries into
     * this discovery.
     */
    private void initiateDiscoveryObject(String type, String deviceName){
        newlyAddedDevices = new ArrayList<>();
        discoveryObj = new HashMap();
        discoveryObj.put("type",type);
        discoveryObj.put("discoveryname",deviceName);
    }



    protected String getConfig() {
        return keyvaluemsg.optString("CONFIGURATION");
    }

    /**
     * Returns null when decryption fails. getConfigMap then fails to parse that null and falls
     * back to an empty map.
     */
    protected String getDecryptedConfig(){
        try {
            String configString = keyvaluemsg.optString("CONFIGURATION");
            if(keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED")){
                configString = NetflowUtil.decrypt(configString);
            }
            return configString;
        }catch (Exception e){
            EUMLog.log("NETWORK",logText + "Exception In Getting Configuration " + Util.getStackTrace(e));
        }
        return null;
    }

    /**
     * Never returns null. A missing CONFIGURATION, a decryption failure or a parse failure all
     * give an empty map.
     */
    protected Map<String, String> getConfigMap() {
        Map<String, String> configMap = new HashMap<>();
        try {
            if (keyvaluemsg.has("CONFIGURATION")) {
                String configString = getDecryptedConfig();
                try {
                    configMap = convertJsonToMap(new JSONObject(configString));
                    if (configMap.containsKey("deviceName") || configMap.containsKey("name")) {
                        replaceWithProperDeviceName(configMap);
                    }
                } catch (Exception e) {
                    EUMLog.log("NETWORK", logText + "Exception while parsing configString as JSONObject");
                    throw e;
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "Exception In Getting Configuration");
            e.printStackTrace();
        }
        return configMap;
    }

    /**
     * Every value is stored as its toString(). Nested objects and arrays become JSON text, and a
     * JSON null becomes the string "null".
     */
    public static Map<String,String> convertJsonToMap(JSONObject configJson){
        Map<String,String> configMap = new HashMap<>();
        Iterator<String> itr = configJson.keys();
        while(itr.hasNext()){
            String key = itr.next();
            Object val = configJson.get(key);
            configMap.put(key, val.toString());
        }
        return configMap;
    }


    /**
     * Unlike getConfigMap, this returns the JSON as parsed. Any failure gives an empty JSONObject.
     */
    protected JSONObject getConfigJson() {
        JSONObject configJson = new JSONObject();
        try {
            if (keyvaluemsg.has("CONFIGURATION")) {
                String configString = keyvaluemsg.optString("CONFIGURATION");
                if(keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED")){
                    configString = NetflowUtil.decrypt(configString);
                }
                configJson = new JSONObject(configString);
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK",logText + "Exception In Getting Configuration JSON");
            e.printStackTrace();
        }
        return configJson;
    }


    /**
     * When decryption fails, the input is returned unchanged, so callers may still receive
     * encrypted text.
     */
    private String getBulkActionConfig(String listString) {
        try {
            if (!keyvaluemsg.optBoolean("IS_CONFIG_ENCRYPTED"))
                return listString;
            return  NetflowUtil.decrypt(listString);
        } catch (Exception ex) {
            EUMLog.log("NETWORK",logText + "Exception In getBulkActionConfig");
            ex.printStackTrace();
        }
        return listString;
    }

    private boolean isPartialSyncAllowed(int requestType){

        // Partial sync is refused for request types 2, 3, 4, 14, 15 and 24. Every other value
        // allows it.
        if(requestType!=2  && requestType!= 3 && requestType!=4 && requestType!= 14 && requestType!=15 && requestType!=24){
            return true;
        }
        return false;
    }

    /**
     * Interface ids are collected into a set, so duplicates are sent once. A missing "manage"
     * value parses as false. The local config is updated only when the remote call reports
     * success.
     */
    private void manageInterfaces(Map<String, String> configMap) {
        try {
            JSONArray interfaces = new JSONArray(configMap.get("interfaces"));
            String deviceName = configMap.get("name");
            boolean manage = Boolean.valueOf(configMap.get("manage"));

            Set<Long> interfacesSet = new HashSet<>();
            for (int i = 0; i < interfaces.length(); i++) {
                interfacesSet.add(interfaces.getLong(i));
            }

            boolean returnStatus = NetUtils.manageInterfaces(interfacesSet, deviceName, manage, requestType);
            if (returnStatus) {
                NetworkAsmModuleConfig.manageInterfaceData(deviceName, interfacesSet, manage);
            }

        } catch (Exception e) {
            EUMLog.log("NETWORK", logText + "DISCOVERYTRACE::WMSNetworkMessageProcessor Exception in manageInterfaces for: " + NetworkConstants.sanitizeDO(configMap));
            e.printStackTrace();
        }
    }

    /**
     * Deletions are sent one at a time. The first exception stops the rest, and interfaces already
     * deleted stay deleted.
     */
    private void deleteInterfaces(Map<String, String> configMap) {
        try {
            JSONArray interfaces = new JSONArray(configMap.get("interfaces"));
            RestAPIClient client = new RestAPIClient(requestType);
            for (int i = 0; i < interfaces.length(); i++) {
                client.deleteInterface(interfaces.getString(i));
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK",logText + "Exception while deleting interfaces");
            e.printStackTrace();
        }
    }

    public static Properties cleanOldDataTables(Map<String, String> configMap) {
        Properties prop = new Properties();
        try {
            JSONArray tableList = new JSONArray(configMap.get("tablesList"));
            String product = configMap.get("product");
            String resultString = NetUtils.CleanDataTables(tableList, product);
            prop.setProperty("resultString", resultString);
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Net Utils] : Exception occured in cleanOldDataTables method ");
            e.printStackTrace();
        }
        return prop;
    }

    public static Properties doCheckAndAlertFolderSize(Map<String, String> configMap) {
        Properties prop = new Properties();
        try {
            String folderPath = configMap.get("folderPath");
            if (Util.isWindows()) {
                // In replaceAll the replacement text treats a backslash as an escape, so these
                // four backslashes yield two literal backslashes per comma. For example,
                // "logs,net" becomes "logs\\net". A single unescaped backslash here would make
                // replaceAll throw.
                folderPath = folderPath.replaceAll(",", File.separator + "\\" + File.separator + "\\");
            } else {
                folderPath = folderPath.replaceAll(",", File.separator);
            }
            // A missing or non-numeric threshold throws here. The catch below then returns
            // Properties without a resultString.
            int threshold = Integer.valueOf(configMap.get("threshold"));
            String unit = configMap.get("unit");
            String homePath = System.getProperty("eum.home") + File.separator;
            File folder = new File(homePath + folderPath);
            // Resolving both paths canonically collapses ".." segments and symlinks before the
            // prefix test. For example, a folderPath of "..,etc" becomes "../etc" and is rejected
            // even though the plain string starts with the home path.
            if (!folder.getCanonicalFile().toPath().startsWith(new File(homePath).getCanonicalFile().toPath())) {
                throw new IllegalArgumentException("Folder path is outside the home directory");
            }
            String resultString = NetUtils.checkAndAlertFolderSize(folder, threshold, unit, true);
            prop.setProperty("resultString", resultString);
        } catch (Exception e) {
            EUMLog.log("NETWORK","[Net Utils] : Exception occured in doCheckAndAlertFolderSize method ");
            e.printStackTrace();
        }
        return prop;
    }

    private Properties testPerformanceCounterOID(Map<String, String> configMap) {
        return testPerformanceCounterOID(configMap, true);
    }

    /**
     * When adminAction is false, the result is only returned and not pushed to the server. Any
     * exception yields empty Properties.
     */
    public static Properties testPerformanceCounterOID(Map<String, String> configMap, boolean adminAction) {
        Properties retProp = new Properties();
        try {
            String hostName = configMap.get("hostName");
            String sysOID = configMap.get("oid");
            Boolean isScalar = Boolean.parseBoolean(configMap.get("isScalar"));

            CredentialData credObject = getCredentialData(configMap);
            JSONObject resultJson = fetchAndProcessSnmpData(hostName, credObject, sysOID, isScalar);

            if (adminAction) {
                NetUtils.setResultInServer("TEST_PERFCOUNTER_OID", resultJson.toString(), hostName);
            }
            retProp.put("result", resultJson);
        } catch (Exception ex) {
            EUMLog.log("NETWORK","[WMSNetworkMessageProcessor ]  Exception occured in testPerformanceCounterOID method " + ex);
        }

        return retProp;
    }

    /**
     * This mutates the caller's map. It adds credentialType and, for v3, copies the passwords and
     * context name under the key names CredentialData is built from. A missing isV3 parses as
     * false, which selects SNMPv1v2.
     */
    public static CredentialData getCredentialData(Map<String, String> configMap) {
        boolean isV3 = Boolean.parseBoolean(configMap.get("isV3"));
        String credType = isV3 ? "SNMPv3" : "SNMPv1v2";
        configMap.put("credentialType", credType);
        if (isV3) {
            String authPassword = configMap.get("authPassword");
            String privPassword = configMap.get("privPassword");
            String contextName = configMap.get("contextName");
            if (authPassword != null) {
                configMap.put("authPwd", authPassword);
            }
            if (privPassword != null) {
                configMap.put("privPwd", privPassword);
            }
            if (contextName != null) {
                configMap.put("contextname", contextName);
            }
        }
        return new CredentialData(new JSONObject(configMap));

    }

    /**
     * Failures are reported through "error" and "errorString" keys in the returned JSON rather
     * than thrown.
     */
    public static JSONObject collectDataForPlainOid(CredentialData credObject, String ipaddress, String sysOID, boolean isScalar) {
        JSONObject resultJson = new JSONObject();
        try {
            SnmpDataFetcher dataFetcher = new SnmpDataFetcher(credObject, ipaddress);
            if (!dataFetcher.hasCredData) {
                resultJson.put("error", "Unable to connect device or Credential failure");
                return resultJson;
            }

            if (isScalar) {
                SnmpVarBind value = dataFetcher.snmpGetPollForOid(sysOID);
                if (value != null) {
                    SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain scalar OID Response: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{new SnmpVarBind[]{value}}));
                    resultJson.put(sysOID, value.getVariable().toString());
                } else {
                    // A nonzero error code with a message counts as a device error. A timeout
                    // message is reported as a connection or credential failure.
                    if (dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                        resultJson.put("errorString", dataFetcher.target.getErrorString());
                        if(dataFetcher.target.getErrorString().contains("Request Timed Out")){
                            resultJson.put("error", "Unable to connect device or Credential failure");
                        }else {
                            resultJson.put("error", "No response received from device");
                        }
                    } else {
                        // The GETNEXT below still runs after this. If it succeeds, it can replace
                        // this error with the tabular one.
                        resultJson.put("error", "Invalid OID or no response received");
                    }
                    // A GETNEXT response outside the requested OID means the OID is tabular
                    value = dataFetcher.snmpGetNextPollForOid(sysOID);
                    if (value != null) {
                        SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain scalar OID Response from GETNEXT: " + InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][]{new SnmpVarBind[]{value}}));
                        String oidFromResponse = value.getObjectID().toString();
                        // This is a plain string prefix test on the dotted OID.
                        if (!oidFromResponse.startsWith(sysOID)) {
                            resultJson.put("error", "Given OID is a Tabular OID.");
                        }
                    }

                }
            } else {
                // Each returned instance is keyed by its full OID. Null entries are skipped.
                List<SnmpVarBind> varBindList = dataFetcher.snmpGetSubtree(sysOID);
                if (varBindList != null && !varBindList.isEmpty()) {
                    SnmpLogger.debugLog("[WMSNetworkMessageProcessor] collectDataForExpressionOid SNMP plain tabular OID Response: " + varBindList.stream().map(vb -> vb.getObjectID() + "=" + vb.getVariable().toString()).collect(Collectors.joining(", ")));
                    for (SnmpVarBind varBind : varBindList) {
                        if (varBind != null) {
                            resultJson.put(varBind.getObjectID().toString(), varBind.getVariable().toString());
                        }
                    }
                } else {
                    if (dataFetcher.target.getErrorCode() != 0 && dataFetcher.target.getErrorString() != null && !dataFetcher.target.getErrorString().isEmpty()) {
                        resultJson.put("errorString", dataFetcher.target.getErrorString());
                        if(dataFetcher.target.getErrorString().contains("Request Timed Out")){
                            resultJson.put("error", "Unable to connect device or Credential failure");
                        }else {
                            resultJson.put("error", "No response received from device");
                        }
                    } else {
                        resultJson.put("error", "Not a valid Tabular OID or no response received");
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK","[WMSNetworkMessageProcessor ] : Exception occured in collectDataForPlainOid method " + e);
            resultJson.put("error", "Exception occurred while fetching data for the OID");
        }
        return resultJson;
    }
}
