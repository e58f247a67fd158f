package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.ontap.collector.CollectorLineParser;

import org.json.JSONObject;

/**
 * Array connectivity checker for NetApp E-Series.
 *
 * <p>Verifies connectivity to the storage array by calling {@code getCached("/storage-systems")}.
 * Reports {@code Alert=0} and {@code availability=1} on success; {@code Alert=1} and
 * {@code availability=0} on failure.
 */
public final class TroubleshooterCollector extends AbstractESeriesCollector {

    @Override
    public String name() {
        return "NetApp_ESeries_Troubleshooter";
    }

    @Override
    protected void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson)
            throws Exception {
        // The exception is caught so that failure is reported as Alert=1 and availability=0
        // instead of propagating.
        try {
            // Simple connectivity check -- if this succeeds, the array is reachable
            client.getCached("/storage-systems");
            CollectorLineParser.put(outJson, "alert", "Alert", "0");
            CollectorLineParser.put(outJson, "alert", "availability", "1");
        } catch (Exception e) {
            LOG.warning("Storage systems connectivity check: " + e.getMessage());
            CollectorLineParser.put(outJson, "alert", "Alert", "1");
            CollectorLineParser.put(outJson, "alert", "availability", "0");
        }
    }
}
