/*
 * Writes SNMP messages to the application log with a leading space. Debug messages go to a
 * separate category, and only while the snmpDebugLoggingEnabled flag is set.
 */
package com.talrazo.probe.network.snmp;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

public class SnmpLogger {
    
     public static final String DEFAULT = "SNMP";
     public static final String DEBUG_LOG = "SNMP_DEBUG";
    
    
     public static void log(String message){
         EUMLog.log("SNMP"," "+message);
     }
     
     public static void debugLog(String message){
         if(NetworkObjectHolder.snmpDebugLoggingEnabled){
            EUMLog.log(DEBUG_LOG," "+message);
         }
     }
}
