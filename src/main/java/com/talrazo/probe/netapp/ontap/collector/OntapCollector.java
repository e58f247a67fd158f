package com.talrazo.probe.netapp.ontap.collector;

import com.talrazo.probe.netapp.ontap.client.ZapiClient;

import org.json.JSONObject;

/**
 * One OntapCollector per NetApp plugin (volumes, snapshots, lifs, etc).
 * Takes the ZapiClient directly and returns the collected JSONObject.
 */
public interface OntapCollector {

    /** Stable plugin name. */
    String name();

    /**
     * Run one collection cycle. Implementations are responsible for invoking
     * the appropriate ZAPIs, parsing the responses, and assembling the JSON.
     */
    JSONObject collect(ZapiClient client) throws Exception;
}
