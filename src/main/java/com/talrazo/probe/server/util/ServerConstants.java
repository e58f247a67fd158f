/*
 * Holds the static lookup tables for server data collection. They cover which performance-monitor
 * policy names count as plain or WMI server monitors and the short key each policy maps to. They
 * also give the JSON key and operation tag for each process and service monitor field. Everything
 * is filled once in the static initializer when the class loads. The collections are public,
 * static and not final, so any change made elsewhere is seen by every reader.
 */
package com.talrazo.probe.server.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServerConstants {
    public static final String SDR_URL = "/network/ServerDataReceiver";
    public static final String SDR_FAILED_URL = "/network/ServerFailedDataReceiver";

    public static final String DEFAULT_TEMPLATE = "Custom Server";
    public static final String DEFAULT_CATEGORY = "Server";
    public static final String DEFAULT_VENDOR = "Custom Server";

    /**
     * After class load this holds the six plain policy names, the union of the util and disk keys;
     * wmiPerfMons holds the six WMI names the same way.
     */
    public static HashSet<String> serverPerfMons = new HashSet<String>(); 
    public static HashSet<String> wmiPerfMons = new HashSet<String>(); 

    public static HashMap<String, String> diskPolicyNames = new HashMap<String, String>(); // sub policies for disk mon
    public static Set<String> diskPolicyNameKeys = new HashSet<String>();

    public static HashMap<String, String> utilPolicyNames = new HashMap<String, String>();
    public static Set<String> utilPolicyNameKeys = new HashSet<String>();

    public static Map<String, String> wmiUtilPolicyNames = new HashMap<String, String>();
    public static Set<String> wmiUtilPolicyNameKeySet = new HashSet<String>();

    public static Map<String, String> wmiDiskPolicyNames = new HashMap<String, String>(); // sub policies for disk mon
    public static Set<String> wmiDiskPolicyNameKeySet = new HashSet<String>();

    public static HashMap<String, String> processRequiredFields = new HashMap<String, String>();
    public static HashMap<String, String> processFieldOperations = new HashMap<String, String>();
    
    public static HashMap<String, String> serviceRequiredFields = new HashMap<String, String>();
    public static HashMap<String, String> serviceFieldOperations = new HashMap<String, String>();

    
    static {


        diskPolicyNames.put("PartitionWiseDiskDetails", "disk_partition");
        diskPolicyNames.put("Win-FreeDiskSpaceInMB", "disk_free");
        diskPolicyNames.put("Win-UsedDiskSpaceInMB", "disk_used");

        // keySet returns a live view of diskPolicyNames, which replaces the empty set from the
        // field initializer, so later puts to the map show up here; the other key sets work the
        // same way.
        diskPolicyNameKeys = diskPolicyNames.keySet();
        
        utilPolicyNames.put("Win-CPUUtilization", "cpu_util");
        utilPolicyNames.put("Win-MemoryUtilization", "memory_util");
        utilPolicyNames.put("DiskUtilization", "disk_util");

        utilPolicyNameKeys = utilPolicyNames.keySet();

        // addAll copies the names into serverPerfMons, so this set does not follow later changes
        // to the policy maps.
        serverPerfMons.addAll(utilPolicyNameKeys);
        serverPerfMons.addAll(diskPolicyNameKeys);

        // The WMI maps reuse the plain short keys, so WMI-CPUUtilization and Win-CPUUtilization
        // both resolve to cpu_util.
        wmiUtilPolicyNames.put("WMI-CPUUtilization", "cpu_util");
        wmiUtilPolicyNames.put("WMI-MemoryUtilization", "memory_util");
        wmiUtilPolicyNames.put("WMI-DiskUtilization", "disk_util");

        wmiUtilPolicyNameKeySet = wmiUtilPolicyNames.keySet();

        wmiDiskPolicyNames.put("WMI-PartitionDetails", "disk_partition");
        wmiDiskPolicyNames.put("WMI-FreeDiskSpaceInMB", "disk_free");
        wmiDiskPolicyNames.put("WMI-UsedDiskSpaceInMB", "disk_used");
        wmiDiskPolicyNameKeySet = wmiDiskPolicyNames.keySet();

        wmiPerfMons.addAll(wmiUtilPolicyNameKeySet);
        wmiPerfMons.addAll(wmiDiskPolicyNameKeySet);

        // process monitor fields to json keys
        processRequiredFields.put("proName", "process_name");
        processRequiredFields.put("path", "process_path");
        processRequiredFields.put("cmdLineArgs", "process_args");
        processRequiredFields.put("pcpu", "process_cpu");
        processRequiredFields.put("pmem", "process_memory");
        processRequiredFields.put("abspmem", "process_absmemory");
        processRequiredFields.put("numofinstances", "process_instance");
        processRequiredFields.put("status", "process_status");

        // Operation maps are keyed by the JSON key, not the source field: abspmem becomes
        // process_absmemory, which is tagged bytesFormat, and fields without an entry get no tag.
        processFieldOperations.put("process_absmemory", "bytesFormat");
        processFieldOperations.put("process_status", "status");

        // service monitor fields to json keys
        serviceRequiredFields.put("name", "service_name");
        serviceRequiredFields.put("portNo", "service_port");
        serviceRequiredFields.put("responseTime", "service_resptime");
        serviceRequiredFields.put("statusNum", "service_status");

        // Only service_status carries an operation tag, the same status tag that process_status
        // uses.
        serviceFieldOperations.put("service_status", "status");


    }

}
