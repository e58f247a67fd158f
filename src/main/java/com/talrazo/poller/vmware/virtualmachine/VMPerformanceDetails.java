/*
 * Groups NetworkMetrics and DiskMetrics objects in two String-keyed HashMaps, both empty until
 * entries are added.
 */
package com.talrazo.poller.vmware.virtualmachine;

import java.util.HashMap;
import java.util.Map;

public class VMPerformanceDetails {
    Map<String,NetworkMetrics> networkDetails = new HashMap<>();
    Map<String,DiskMetrics> diskDetails = new HashMap<>();

}
