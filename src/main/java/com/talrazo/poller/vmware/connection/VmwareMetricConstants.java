package com.talrazo.poller.vmware.connection;

import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the performance counters of each vSphere server, so the counter list is read once a day
 * per server instead of on every poll. Counter keys differ between servers, hence one entry per
 * server URL.
 */
public class VmwareMetricConstants {

    private static final long PERFORMANCE_COUNTER_REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(24L);

    private static final ConcurrentHashMap<String, PerformanceCounterInformation> PERFORMANCE_COUNTERS = new ConcurrentHashMap<>();

    /**
     * Returns the PerformanceManager's perfCounter list of the connection's server.
     */
    public static List<PerfCounterInfo> fetchPerformanceCounterInfoObject(VMwareConnection connection) throws RuntimeFaultFaultMsg {
        PerformanceCounterInformation information = PERFORMANCE_COUNTERS.get(connection.getServerURL());
        if (information != null && information.lastUpdatedTime != null
                && System.currentTimeMillis() - information.lastUpdatedTime < PERFORMANCE_COUNTER_REFRESH_INTERVAL) {
            return information.perfCounters;
        }
        ArrayOfPerfCounterInfo counters = (ArrayOfPerfCounterInfo) connection.retrieveObjectProperty(
                connection.getServiceContent().getPerfManager(), "perfCounter");
        List<PerfCounterInfo> perfCounters = counters == null ? new ArrayList<>() : counters.getPerfCounterInfo();
        ThreadLocalLogger.log(new StringBuilder().append("[PERF-COUNTERS] ").append(perfCounters.size())
                .append(" counters fetched from ").append(connection.getServerURL()));
        if (!perfCounters.isEmpty()) {
            PERFORMANCE_COUNTERS.put(connection.getServerURL(),
                    new PerformanceCounterInformation(System.currentTimeMillis(), perfCounters, connection.getServerURL()));
        }
        return perfCounters;
    }
}
