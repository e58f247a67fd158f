/*
 * Keeps a running NetFlow flow total and a map from table name to interface-id columns. From the
 * total it derives a per-poller count and a per-second rate, both depending on whether the unified
 * DC is enabled.
 */
package com.talrazo.probe.netflow.util;

import com.talrazo.probe.netflow.config.NetflowModuleConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetflowDcConstants
{
    private static BigInteger totalFlowCount = BigInteger.ZERO;
    /**
     * FLOWCOUNT maps to null, so get returns null for it just as for an unknown table;
     * CONVERSATION lists two columns.
     */
    public static Map<String , List<String>> dcTableVsIfIdColumns = new HashMap<String, List<String>>()
    {
        {
            put("METRICS",      Collections.singletonList("if_id"));
            put("FLOWCOUNT",    null);
            put("APPIN",        Collections.singletonList("if_id"));
            put("APPOUT",       Collections.singletonList("if_id"));
            put("CONVERSATION", Arrays.asList("src_if", "dst_if"));
        }
    };

    public static BigInteger getTotalFlowCount()
    {
        return totalFlowCount;
    }

    public static void addToTotalFlowCount(double flowCount)
    {
        // Each call truncates toward zero (2.9 adds 2), so fractional parts never accumulate; NaN
        // or infinity makes BigDecimal.valueOf throw NumberFormatException.
        totalFlowCount = totalFlowCount.add(BigDecimal.valueOf(flowCount).toBigInteger());
    }


    public static void resetTotalFlowCount()
    {
        totalFlowCount = BigInteger.ZERO;
    }

    public static BigInteger getTotalFlowCountOfPoller()
    {
        return NetflowModuleConfig.isUnifiedDcEnabled() ? totalFlowCount : totalFlowCount.divide(BigInteger.valueOf(NetflowConstants.FLOW_COUNT_INTERVAL));
    }

    public static BigInteger getTotalFlowRateOfPoller()
    {
        long dcInterval = NetflowModuleConfig.isUnifiedDcEnabled() ? NetflowConstants.UNIFIED_DC_POLL_INTERVAL : NetflowConstants.DC_INTERVAL_MS;
        dcInterval = dcInterval / 1000; // to convert milliseconds to seconds
        // This is integer division: with the unified DC on, 9000 flows / 300 s gives 30; with it
        // off, 9000 / 600 s gives 15.
        return totalFlowCount.divide(BigInteger.valueOf(dcInterval));
    }
}
