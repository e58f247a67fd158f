package com.talrazo.probe.cisco.ucs.collector;

import com.talrazo.probe.cisco.ucs.client.UcsXmlClient;

import org.json.JSONObject;

/**
 * UCS collector interface.
 *
 * <p>All collectors produce DN-keyed JSONObjects: {@code { dn: { "metric": value, ... } }}
 */
public interface UcsCollector {

    /** Collector name. */
    String name();

    /**
     * Collect metrics from the UCSM system.
     *
     * @param client XML API client
     * @return DN-keyed JSONObject: { entityId: { "metricName": value, ... } }
     * @throws Exception on error
     */
    JSONObject collect(UcsXmlClient client) throws Exception;
}
