package com.talrazo.probe.network.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/* To maintain a single instance of each target
   based on ip address and credname
*/
public class SnmpTargetUtil {

    
    public static final String DELIMITER = "$&#%&@%@";
    public static final String LOGPREFIX = "[SnmpTargetUtil] ";

    
    /**
     * Maintains a single instance of each target based on ip address and credname
     */
    private static ConcurrentHashMap<String,SnmpTarget> targetInstance = new ConcurrentHashMap<>();

    /**
     * @return the static targetInstance map holding all target instances for all credentials and ip
     */
    public static ConcurrentHashMap<String, SnmpTarget> getTargetInstance() {
        return targetInstance;
    }

    /**
     * Method to set new Instance to the targetInstance static map
     * @param key ipaddress$&#%&@%@credname
     * @param target SnmpTarget object to be set in the static map
     */
    public static void setTargetInstance(String key, SnmpTarget target) {
        // Replaces any target already stored under the same key.
        targetInstance.put(key, target);
    }
    
    /**
     * This method removes all targets for the given IP address
     * @param value String containing IP address
     */
    public static void deleteTargetByIp(String value){
        
        if(value == null || value.isEmpty()){ 
            writeInLog("deleteTargetByIp Ip Address is null or empty in deleteTargetByCredName");
            return;
        }
        
        // Any exception is logged and swallowed; targets removed before it stay removed.
        try {
            
            String partialKey = value + DELIMITER ;
            
            // Matching keys are collected into a list first, then removed one by one.
            List<String> keys = targetInstance.keySet().stream().filter((String item) -> {
                if (item.startsWith(partialKey)) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            writeInDebugLog("deleteTargetByIp keys found for ip address "+value+" are: "+keys.toString());
            
            for(String s : keys){
                SnmpTarget target = removeTargetInstance(s);
                if(target != null){
                    removeTargetDetails(target);
                }
            }
        } catch (Exception e) {
            writeInLog("deleteTargetByIp Exception occurred while removing target instance in deleteTargetByIpOrCredName associated with ipaddress ::"+value+"."+e);
        }
    }
    
    /*
     * This method removes all targets for the given CredName
     * @param value String containing CredName
     */
    public static void deleteTargetByCredName(String value){
        
        if(value == null || value.isEmpty()){
            writeInLog("deleteTargetByIpCredName cred name is null or empty in deleteTargetByCredName");
            return;
        }
        
        try {
            
            // The delimiter is prepended so that credential "cred" does not match keys ending in
            // "mycred".
            String partialKey =  DELIMITER + value;
            
            List<String> keys = targetInstance.keySet().stream().filter((String item) -> {
                if (item.endsWith(partialKey)) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            writeInDebugLog("deleteTargetByIp keys found for credential name "+value+" are: "+keys.toString());
            
            for(String s : keys){
                SnmpTarget target = removeTargetInstance(s);
                if(target != null){
                    removeTargetDetails(target);
                }
            }
            
        } catch (Exception e) {
            writeInLog("deleteTargetByIpCredName Exception occurred while removing target instance in deleteTargetByCredName associated with cred name ::"+value+"."+e);
        }
    }
    
    /**
     * Returns snmpTarget object based on ipaddress and crednames
     *
     * @param address    ipaddress to be searched for
     * @param credential credential associated with the target
     * @return SnmpTarget object if it exists otherwise null
     */
    public static SnmpTarget getTargetInstance(String address, String credential) {
        // Needs an exact key match; returns null when no target is stored.
        return targetInstance.getOrDefault(address + DELIMITER + credential, null);
    }


    /**
     * @param key String that holds ipaddress$&#%&@%@credname details
     * @return SnmpTarget object of removed instance
     */
    private static SnmpTarget removeTargetInstance(String key) {
        // Returns the target that was removed, or null if the key was absent.
        if(targetInstance.containsKey(key)){
            SnmpTarget temp = targetInstance.get(key);
            targetInstance.remove(key);
            return temp;
        }
        return null;
    }
    
    /**
     * For version 3 targets, drops the engine entry for host and port and the USM user of the
     * principal on that engine. Other versions only log.
     */
    private static  void removeTargetDetails(SnmpTarget target){
        //target instance to be removed
        
        String address = target.getTargetHost();
        if(address == null) {
            writeInLog("removeTargetDetails IP is null the target instance to be removed");
            return;
        }
        
        try {
            
            int port = target.getTargetPort();
            if (target != null && target.getSnmpVersion() == 3) {

                SnmpEngineTable engine = target.getSnmpEngineTable();
                SnmpEngineEntry engineEntry = engine.getEntry(address, port);
                if (engineEntry != null) {

                    // The engine ID must be read before the entry is removed, because the USM user
                    // is looked up by it.
                    byte engineID[] = engineEntry.getEngineID();
                    engine.removeEntry(address, port);

                    // Uses the platform default charset for the user name bytes.
                    byte username[] = target.getPrincipal().getBytes();
                    USMUserTable usm = target.getUSMTable();
  
                    boolean res = usm.removeEntry(username, engineID, address);

                    if (res) {
                        writeInLog("USM user removed successfully");
                    } else {
                        writeInLog("USM user removal failed");
                    }
                }
            }
            writeInLog("removeTargetDetails SNMP Target removed successfully for ip: " + address+";");
        } catch (Exception e) {
            writeInLog("removeTargetDetails Exception occurred in removeTargetDetails for ip::"+address+"."+e );
        }
    }
    
    
    /**
     * Resolves the device's IP from config and removes every target for that IP. Nothing is
     * removed when the device or its IP is missing.
     */
    public static void deleteTargetForDeviceName(String deviceName){
        
        if(deviceName == null || deviceName.isEmpty()){
            writeInLog("deleteTargetForDeviceName Device name is null or empty in deleteTargetForDeviceName");
            return;
        }
        
        try {
            
            NetworkAsmDeviceConfig deviceConfig = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);
            if (deviceConfig != null) {
               
                String ipAddress = deviceConfig.getDeviceIp();
                
                if(ipAddress != null && !ipAddress.isEmpty()){
                    deleteTargetByIp(ipAddress);
                }
                
                writeInLog("deleteTargetForDeviceName Device removed from device config map: " + deviceName);
             
            }
            
        } catch (Exception e) {
            writeInLog("deleteTargetForDeviceName Exception while deleting target for device name" + e);
        }
    }
    
    
    /**
     * Only empties the map; unlike the delete methods, no engine or USM entries are removed.
     */
    public static void clearStaticData() {
        writeInLog("clearStaticData All SNMP targets cleared from targetInstance map.");
        targetInstance.clear();
    }
    
    public static void writeInLog(String message) {
        SnmpLogger.log(LOGPREFIX + message);
    }

    public static void writeInDebugLog(String message) {
        SnmpLogger.debugLog(LOGPREFIX + message);
    }
    
}
