package com.talrazo.poller.vmware.esx;

import java.util.HashMap;
import java.util.Map;

/**
 * Performance details of a VMWareESX, keyed by CPU core, network and disk
 */
public class ESXPerformanceDetails {

    /**
     * Package-private maps, filled and read directly by classes in this package.
     */
    Map<String, CPUMetrics> cpucoreDetails = new HashMap<String, CPUMetrics>();

    Map<String, NetworkMetrics> networkDetails = new HashMap<String, NetworkMetrics>();

    Map<String, DiskMetrics> diskDetails = new HashMap<String, DiskMetrics>();

}
