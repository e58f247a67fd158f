/*
 * Holds a list of performance counter definitions together with a last-updated time and a server
 * URL, all set through the package-private constructor, which replaces the field defaults.
 */
package com.talrazo.poller.vmware.connection;

import com.vmware.vim25.PerfCounterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * PerformanceCounterInformation model class for storing PerformanceCounter data
 */

class PerformanceCounterInformation {

    Long lastUpdatedTime = null;
    List<PerfCounterInfo> perfCounters = new ArrayList<>();
    String serverURL = "";

    PerformanceCounterInformation(Long lastupdatedTime, List<PerfCounterInfo> perfCounters, String serverURL) {
        this.lastUpdatedTime = lastupdatedTime;
        this.perfCounters = perfCounters;
        this.serverURL = serverURL;
    }
}
