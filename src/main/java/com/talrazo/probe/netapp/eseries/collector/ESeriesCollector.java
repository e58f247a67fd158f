package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;

import org.json.JSONObject;

/**
 * Contract for a discrete E-Series collector.
 *
 * <p>Each implementation pulls data for a single storage system and produces
 * a {@link JSONObject} keyed by entity id.
 */
public interface ESeriesCollector {

    /**
     * Collector name.
     */
    String name();

    /**
     * Collects this collector's data for the given storage system.
     *
     * @param client   SANtricity Web Services Proxy client
     * @param systemId the E-Series storage system id
     * @return the populated output {@link JSONObject}
     * @throws Exception on any collection failure
     */
    JSONObject collect(ESeriesRestClient client, String systemId) throws Exception;
}
