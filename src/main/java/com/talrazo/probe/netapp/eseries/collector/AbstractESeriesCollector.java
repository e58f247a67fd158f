package com.talrazo.probe.netapp.eseries.collector;

import com.talrazo.probe.netapp.eseries.client.ESeriesRestClient;
import com.talrazo.probe.netapp.util.NumericUtil;
import com.talrazo.probe.netapp.util.StorageDcLogger;

import org.json.JSONObject;

/**
 * Base class for E-Series collectors, providing the shared collection contract
 * and small helpers. Allocates the output {@link JSONObject} and delegates to
 * {@link #runCollection} for the collector-specific field logic.
 */
public abstract class AbstractESeriesCollector implements ESeriesCollector {

    protected static final StorageDcLogger LOG = StorageDcLogger.getLogger("storagedc");

    /**
     * Final so every collector hands back a new output object per call. An exception from
     * runCollection propagates, and no partially filled object is returned.
     */
    @Override
    public final JSONObject collect(ESeriesRestClient client, String systemId) throws Exception {
        JSONObject outJson = new JSONObject();
        runCollection(client, systemId, outJson);
        return outJson;
    }

    /**
     * Collector-specific collection logic. Implementations fetch REST data and
     * populate {@code outJson}.
     */
    protected abstract void runCollection(ESeriesRestClient client, String systemId, JSONObject outJson)
            throws Exception;

    /** Builds the common {@code /storage-systems/{id}} base path. */
    protected static String basePath(String systemId) {
        // The id is appended as given, without encoding. For example, "1" gives
        // "/storage-systems/1".
        return "/storage-systems/" + systemId;
    }

    /** Returns the string value or an empty string when null. */
    protected static String n(String s) {
        return s == null ? "" : s;
    }

    /** Parses a double from a string, returning the default on failure. */
    protected static double parseDouble(String s, double def) {
        // Null, empty or unparseable input yields def. Strings such as "NaN" or "Infinity" do
        // parse and are returned instead of def.
        if (s == null || s.isEmpty()) {
            return def;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Formats a double via {@link NumericUtil#format}. */
    protected static String fmt(double v) {
        return NumericUtil.format(v);
    }
}
