package com.talrazo.probe.netapp.util;

import com.talrazo.probe.netapp.config.DcConfigMetadata;

import org.json.JSONObject;

public final class DcDataESeriesJsonBuilder {

    private DcDataESeriesJsonBuilder() {}

    /** Build DCDATA using the same expression rules as ONTAP (Key/inventory.* + list mode). */
    public static JSONObject build(JSONObject resultsJson, DcConfigMetadata metadata, String hostKey) {
        // Delegates unchanged, so ESeries output follows the ONTAP bucketing, uid and merge rules.
        return DcDataOntapJsonBuilder.build(resultsJson, metadata, hostKey);
    }
}
