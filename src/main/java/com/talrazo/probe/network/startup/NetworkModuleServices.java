/*
 * Turns a map of service names to on/off flags into changes to the service table of the OPM
 * database, and keeps two WLC discovery intervals at or below fixed caps. Incoming flags are first
 * merged over the defaults held in NetworkObjectHolder.manageServicesOpmConfig.
 * constructServicesJSON looks up each flagged service in a version-keyed definitions file and
 * sorts it into enable and disable lists. The array-based manageServicesAndWLCSettings then issues
 * one delete and one insert statement for the rows that actually change and checks the WLC
 * settings. Outside migration it restarts OPM, syncs NCM settings and reports plugin status when
 * anything changed.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ncm.util.NCMSyncProcessor;
import com.talrazo.probe.ncm.util.NCMUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.migration.NetworkModuleMigrator;
import com.talrazo.probe.wlc.util.WLCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; all methods are static, and the shared default service flags live in
 * NetworkObjectHolder.
 */
public class NetworkModuleServices{


    /**
     * Overlays the incoming "manage.services.opm" flags on the defaults: incoming keys win and
     * keys only in the defaults are kept. For example, defaults {A:true,B:false} and incoming
     * {B:true} give {A:true,B:true}. The merged value is only written back on the last step, so
     * any failure leaves globalConfigJson unchanged.
     */
    public static void mergeManageServiceList(JSONObject globalConfigJson) {
        try{
            // The value may be a JSON string or an object; toString plus reparsing handles both.
            String manageServicesList = globalConfigJson.get("manage.services.opm").toString();
            JSONObject manageServicesObj = new JSONObject(manageServicesList);
            Map<String, String> manageServicesMap = NetUtils.jsonToMap(manageServicesObj);

            JSONObject defaultServicesObj = new JSONObject(NetworkObjectHolder.manageServicesOpmConfig);
            Map<String, String> defaultServicesMap = NetUtils.jsonToMap(defaultServicesObj);

            // Defaults must be loaded first so that putAll lets the incoming values replace them.
            defaultServicesMap.putAll(manageServicesMap);          
            JSONObject newManageServicesObj = new JSONObject(defaultServicesMap);
            // Stored back as a string, matching the form that is read above.
            globalConfigJson.put("manage.services.opm", newManageServicesObj.toString());
            

        }catch(Exception e){
            EUMLog.log("NETWORK","[NetworkModuleServices] : Exception in mergeManageServiceList : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void removeServiceEntry(JSONObject servicesObj){
        removeServiceEntry(servicesObj, false);
    }

    /**
     * Mutates servicesObj in place, dropping the SysLogMonitoringService key only when the holder
     * flag is set or during migration; an absent key is left alone.
     */
    public static void removeServiceEntry(JSONObject servicesObj, boolean isMigration){
        try{
            if(NetworkObjectHolder.is_API_Response_Changed_OPM || isMigration){
                if(servicesObj.has("SysLogMonitoringService")){
                    servicesObj.remove("SysLogMonitoringService");
                }
            }

        }catch(Exception e){
            EUMLog.log("NETWORK","[NetworkModuleServices] : Exception in removeServiceEntry : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String manageServicesAndWLCSettings(){
        return manageServicesAndWLCSettings(false);
    }

    /**
     * Parses the holder's current default flags on each call, so later changes to
     * NetworkObjectHolder are seen; any failure yields a fixed error string instead of throwing.
     */
    public static String manageServicesAndWLCSettings(boolean isMigration){
        String result = "";
        try{
            JSONObject manageServicesOpmConfig = new JSONObject(NetworkObjectHolder.manageServicesOpmConfig);
            result = manageServicesAndWLCSettings(manageServicesOpmConfig, isMigration);

        }catch(Exception e){
            EUMLog.log("NETWORK","[NetworkModuleServices] : Exception in manageServicesAndWLCSettings : " + e.getMessage());
            e.printStackTrace();
            result = "Exception Occured in manageServicesAndWLCSettings";
        }
        return result;
    }

    public static String manageServicesAndWLCSettings(JSONObject manageServicesOpmConfig) {
        return manageServicesAndWLCSettings(manageServicesOpmConfig, false);
    }

    /**
     * When constructServicesJSON fails it returns an empty object, so getJSONObject throws here
     * and the caller gets the fixed error string.
     */
    public static String manageServicesAndWLCSettings(JSONObject manageServicesOpmConfig, boolean isMigration){
        String result = "";
        try{   
            JSONObject manageServices = NetworkModuleServices.constructServicesJSON(manageServicesOpmConfig, isMigration).getJSONObject("manageServices");

            result = NetworkModuleServices.manageServicesAndWLCSettings(manageServices.getJSONArray("servicesToEnable"), manageServices.getJSONArray("servicesToDisable"), isMigration);
    
        }catch(Exception e){
            EUMLog.log("NETWORK","[NetworkModuleServices] : Exception in manageServicesAndWLCSettings : " + e.getMessage());
            e.printStackTrace();
            result = "Exception Occured in manageServicesAndWLCSettings";
        }
        return result;
    }

    public static JSONObject constructServicesJSON(JSONObject manageServicesOpmConfig) {
        return constructServicesJSON(manageServicesOpmConfig, false);
    }

    /**
     * Each key of manageServicesOpmConfig must exist in the selected version section of the
     * definitions file. One missing key throws and aborts the loop, which leaves returnObj empty
     * with no "manageServices" entry. If the version section itself is absent, the result still
     * holds "manageServices", but with both arrays empty.
     */
    public static JSONObject constructServicesJSON(JSONObject manageServicesOpmConfig, boolean isMigration) {
        JSONObject returnObj = new JSONObject();
        try {
            String fileContent = NetUtils.readCollectedData(NetworkConstants.OPM_SERVICES_JSON_FILE_PATH);
            JSONObject serviceDataJSON = new JSONObject(fileContent);

            JSONObject manageServices = new JSONObject();
            JSONArray servicesToEnable = new JSONArray();
            JSONArray servicesToDisable = new JSONArray();

            // During migration the version comes from the migrator rather than from the running
            // module.
            String opmVersion = isMigration ? NetworkModuleMigrator.getMigrationOPMVersion() : NetworkObjectHolder.getModuleVersion();
            // Any version other than 12.4086 uses the 12.0000 service definitions
            if(!opmVersion.equals("12.4086")){
                opmVersion = "12.0000";
            }

            // Collected into a HashSet, so the order of the output arrays does not follow the
            // config's key order; that order later decides which service_id each insert gets.
            Set<String> service_names = new HashSet<String>();
            Iterator<String> keys = manageServicesOpmConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                service_names.add(key);
            }

            JSONObject opmServiceObj = null;
            if (serviceDataJSON.has(opmVersion)) {
                opmServiceObj = serviceDataJSON.getJSONObject(opmVersion);
        
                for(String service: service_names){
                  JSONObject serviceObj = opmServiceObj.getJSONObject(service);
                  JSONObject tempObj = new JSONObject();
                  // Only these three fields are copied, because they are all the insert and delete
                  // statements need.
                  tempObj.put("module_id", serviceObj.get("module_id"));
                  tempObj.put("service_name", serviceObj.get("service_name"));
                  tempObj.put("classname", serviceObj.get("classname"));
              
                  // Each flag must read as a boolean, otherwise getBoolean throws and the whole
                  // result is empty.
                  boolean isEnable = manageServicesOpmConfig.getBoolean(service);
              
                  if(isEnable){
                    servicesToEnable.put(tempObj);
                  }else{
                    servicesToDisable.put(tempObj);
                  }
                }
            }

            manageServices.put("servicesToEnable", servicesToEnable);
            manageServices.put("servicesToDisable", servicesToDisable);

            returnObj.put("manageServices", manageServices);
            
        } catch (Exception e) {
            EUMLog.log("NETWORK","NW_Exception in constructServicesJSON method." + e.getMessage());
            e.printStackTrace();
        }
        return returnObj;
    }
    

    public static String manageServicesAndWLCSettings(JSONArray servicesToEnable, JSONArray servicesToDisable) {
        return manageServicesAndWLCSettings(servicesToEnable, servicesToDisable, false);
    }

    /**
     * Reads the existing service rows, deletes those listed for disabling that exist, and inserts
     * those listed for enabling that do not. Both statements run as one batch. The WLC settings
     * are then checked on every path that reaches that step, even when no service change was
     * needed. Returns the batch result, "" when nothing was executed, or a fixed error string.
     */
    public static String manageServicesAndWLCSettings(JSONArray servicesToEnable, JSONArray servicesToDisable, boolean isMigration) {
        String result = "";
        boolean servicesUpdated = false;
        boolean wlcSettingsUpdated = false;
        try{
            
            String listQuery = "select * from service";
            String servicesArrResult = NetUtils.executeQueryInOpmDB(listQuery, isMigration);
            // The query helper's response is expected to carry the rows under "data".
            JSONArray servicesArr = new JSONObject(servicesArrResult).getJSONArray("data");
            
            EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | servicesArr : "+servicesArr);

            // An empty service table skips all service changes, which also avoids reading a max id
            // that would not exist.
            if(servicesArr.length() > 0){

                List<String> batchQuery = new ArrayList<String>();

                String maxIdQuery = "select max(service_id) from service s ;";
                String maxIdResult = NetUtils.executeQueryInOpmDB(maxIdQuery, isMigration);
                JSONArray maxIdArr = new JSONObject(maxIdResult).getJSONArray("data");
                // The aggregate column comes back as "max"; the table is known to be non-empty
                // here, so a value exists.
                int maxId = maxIdArr.getJSONObject(0).getInt("max");

                EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | maxId : "+maxId);

                // Existing names decide which requested changes are no-ops, so repeated calls do
                // not delete missing rows or insert duplicates.
                Set<String> servicesSet = new HashSet<String>();
                for (int i = 0; i < servicesArr.length(); i++) {
                    JSONObject serviceObj = servicesArr.getJSONObject(i);
                    String serviceName = serviceObj.getString("service_name");
                    servicesSet.add(serviceName);
                }

                EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | servicesSet : "+servicesSet);

                if(servicesToDisable != null && servicesToDisable.length() > 0){
                    
                    String deleteQuery = "delete from service where service_name in ($SERVICE_NAME)";
                    StringBuilder finalDeleteQuerySB = new StringBuilder();
                    String finalDeleteQuery = "";
                    
                    for (int i = 0; i < servicesToDisable.length(); i++) {
                        JSONObject serviceObj = servicesToDisable.getJSONObject(i);
                        String serviceName = serviceObj.getString("service_name");
                        
                        if(servicesSet.contains(serviceName)){
                            // Builds a comma-separated list of quoted names, e.g. A and B existing
                            // give "'A','B',".
                            finalDeleteQuerySB.append("'" + serviceObj.getString("service_name") + "',");
                        }
                        else{
                            EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | service already disabled : "+serviceName);
                        }
                    }
                    if(finalDeleteQuerySB.length() > 0){
                        // The trailing comma is cut off, giving "delete from service where
                        // service_name in ('A','B');".
                        finalDeleteQuery = deleteQuery.replace("$SERVICE_NAME", finalDeleteQuerySB.toString().substring(0, finalDeleteQuerySB.length() - 1)) + ";";
                        batchQuery.add(finalDeleteQuery);
                    }
                }
                else{
                    EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | servicesToDisable length is ZERO or Null: "+servicesToDisable);
                }

                if(servicesToEnable != null && servicesToEnable.length() > 0){

                    String insertQuery = "insert into service(service_id, module_id, service_name, classname) values";
                    String insertValueQuery = " ($SERVICE_ID, $MODULE_ID, '$SERVICE_NAME', '$SERVICE_CLASS')";
                    StringBuilder finalInsertQuerySB = new StringBuilder();
                    String finalInsertQuery = "";

                    for (int i = 0; i < servicesToEnable.length(); i++) {
                        JSONObject serviceObj = servicesToEnable.getJSONObject(i);
                        String serviceName = serviceObj.getString("service_name");

                        // Only names absent from the table get a values tuple.
                        if(!servicesSet.contains(serviceName)){
                            // The id uses i, the position in the whole array, so skipped entries
                            // leave unused ids while new ids stay unique and above maxId. For
                            // example, with maxId 40 and the array [X (exists), Y], Y gets 42.
                            String temp = insertValueQuery.replace("$SERVICE_ID", String.valueOf(maxId + i + 1)).replace("$MODULE_ID", serviceObj.getString("module_id"));
                            // Names and class names are placed between the quotes exactly as they
                            // come from the definitions file.
                            temp = temp.replace("$SERVICE_NAME", serviceObj.getString("service_name")).replace("$SERVICE_CLASS", serviceObj.getString("classname"));
                            finalInsertQuerySB.append(temp).append(",");
                        }
                        else{
                            EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | service already enabled : "+serviceName);
                        }
                    }  
                    if(finalInsertQuerySB.length() > 0){
                        // All tuples go into a single multi-row insert, with the trailing comma
                        // removed.
                        finalInsertQuery = insertQuery + finalInsertQuerySB.toString().substring(0, finalInsertQuerySB.length() - 1) + ";";
                        batchQuery.add(finalInsertQuery);
                    }

                }
                else{
                    EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | servicesToEnable length is ZERO or null : "+servicesToEnable);
                }

                // The delete, if any, sits before the insert in the batch.
                if(batchQuery.size() > 0){
                    EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | executing batchQuery : "+batchQuery);
                    result = OpManagerUtil.executeDBQuery(null, batchQuery, isMigration);
                    EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | finalResult : "+result);
                    // During migration the changes are written, but no restart is requested.
                    if(!isMigration){
                        EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | Restarting OpManager for the changes to reflect");
                        servicesUpdated = true;
                    }
                }
                else{
                    EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | batchQuery length is ZERO : "+batchQuery);
                }
            }
            else{
                EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | servicesArr length is ZERO : "+servicesArr);
            }

            // Returns true only when at least one interval was over its cap and was rewritten.
            wlcSettingsUpdated = updateWLCSettings(isMigration);

            // The restart happens at most once, even when both services and WLC settings changed,
            // and never during migration. The NCM sync and the status update follow it in this
            // order.
            if ((servicesUpdated || wlcSettingsUpdated) && !isMigration) {
                EUMLog.log("NETWORK", "RESTART OPM :: BEGIN :: manageServicesAndWLCSettings");
                NetUtils.restartOpManager(); 
                EUMLog.log("NETWORK", "RESTART OPM :: END\t :: manageServicesAndWLCSettings"); 
                
                // Sync NCM settings after OPM restart
                if (NCMUtil.isNCMServiceEnabled()) {
                    try {
                        NCMSyncProcessor ncmSyncProcessor = new NCMSyncProcessor(false);
                        ncmSyncProcessor.syncServerSettings(false);
                        EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | NCM server and SSH settings synced before OPM restart");
                    } catch (Exception ncmEx) {
                        EUMLog.log("NETWORK","[NetworkModuleServices] : manageServicesAndWLCSettings | Exception during pre-restart NCM settings sync: " + ncmEx.getMessage());
                        ncmEx.printStackTrace();
                    }
                }
                
                // Update plugin status to server after OPM restart and NCM sync
                NetworkStatusUpdater.updatePluginStatusToServer();
            }
          
        }catch(Exception e){
            EUMLog.log("NETWORK","[NetworkModuleServices] : Exception occured in manageServicesAndWLCSettings.");
            e.printStackTrace();
            result = "Exception Occured in manageServicesAndWLCSettings";
        }
        return result;
    }

    /**
     * Reads the two interval rows and returns true if either exceeds its cap. When one is over,
     * both rows are reset to their caps together, even if the other was already within range. For
     * example, a WLC_DISCOVERY_INTERVAL of 7200000 exceeds 3600000, so both updates run. Values
     * equal to or below the cap are left as they are. On an exception, the flag is returned as it
     * stood when the failure occurred.
     */
    public static boolean updateWLCSettings(boolean isMigration){

        boolean updateRequired = false;
        try{

            String listQuery = "SELECT * FROM WLCSETTINGS WHERE propname IN ('WLC_DISCOVERY_INTERVAL', 'WLC_AP_DISCOVERY_INTERVAL')";
            String wlcSettingsResult = NetUtils.executeQueryInOpmDB(listQuery, isMigration);
            WLCLogger.log("[NetworkModuleServices] : updateWLCSettings | wlcSettingsResult : "+wlcSettingsResult);

            JSONArray wlcSettings = new JSONObject(wlcSettingsResult).getJSONArray("data");

            for (int i = 0; i < wlcSettings.length(); i++) {
                JSONObject wlcSetting = wlcSettings.getJSONObject(i);
                String propName = wlcSetting.getString("propname");
                // propval is stored as text; a non-numeric value throws and ends the check.
                Long propValue = Long.valueOf(wlcSetting.getString("propval"));

                if(propName.equals("WLC_DISCOVERY_INTERVAL")){
                    if(propValue > 3600000){
                        updateRequired = true;
                    }
                }
                else if(propName.equals("WLC_AP_DISCOVERY_INTERVAL")){
                    if(propValue > 14400000){
                        updateRequired = true;
                    }
                }
            }
            if(updateRequired){

                List<String> batchQuery = new ArrayList<String>();
                batchQuery.add("UPDATE WLCSETTINGS SET propval = 3600000 WHERE propname = 'WLC_DISCOVERY_INTERVAL'");
                batchQuery.add("UPDATE WLCSETTINGS SET propval = 14400000 WHERE propname = 'WLC_AP_DISCOVERY_INTERVAL'");
                String result = OpManagerUtil.executeDBQuery(null, batchQuery, isMigration);
                WLCLogger.log("[NetworkModuleServices] : manageServicesAndWLCSettings | update result : "+result);
            }
          
        }catch(Exception e){
            WLCLogger.log("[NetworkModuleServices] : Exception occured while updating wlcsettings.", e);
        }
        return updateRequired;
    }

    /**
     * Acts only when configMap has "manage.services.opm"; otherwise resultString is "". The merged
     * flags are written to the global config file, and the changes are then applied from
     * NetworkObjectHolder.manageServicesOpmConfig rather than from the merged map.
     */
    public static Properties manageServicesInOPM(Map<String, String> configMap){

        Properties prop = new Properties();
        String result = "";
        try {
            if (configMap.containsKey("manage.services.opm")){
                JSONObject newGlobalConfigJson = new JSONObject(configMap);
                mergeManageServiceList(newGlobalConfigJson);
                NetUtils.changeNetworkModuleConfFile(NetUtils.jsonToMap(newGlobalConfigJson), NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
                
                result = NetworkModuleServices.manageServicesAndWLCSettings();
            }
        } catch (Exception e) {
            EUMLog.log("NETWORK", "[NetworkModuleServices] : Exception in manageServicesInOPM scheduling");
            e.printStackTrace();
            result = "Exception Occured";
        }
        // result is never null at this point, which matters because Properties rejects null
        // values.
        prop.put("resultString", result);
        return prop;
    }

}
