/*
 * Produces UCS DCDATA by delegating unchanged to DcDataOntapJsonBuilder.build, so the same bucket,
 * merge and expression rules apply.
 */
package com.talrazo.probe.netapp.util;

import com.talrazo.probe.netapp.config.DcConfigMetadata;

import org.json.JSONObject;

public final class DcDataUcsJsonBuilder {

    private DcDataUcsJsonBuilder() {}

    /** UCS uses same object→entity row pattern as ESeries/ONTAP. */
    public static JSONObject build(JSONObject resultsJson, DcConfigMetadata metadata, String hostKey) {
        return DcDataOntapJsonBuilder.build(resultsJson, metadata, hostKey);
    }
}
