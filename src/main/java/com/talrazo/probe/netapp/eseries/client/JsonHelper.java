package com.talrazo.probe.netapp.eseries.client;

import org.json.JSONArray;
import org.json.JSONObject;

/** Null-safe readers for SANtricity JSON; counters may come as numbers or numeric strings. */
public final class JsonHelper {

    private JsonHelper() {}

    public static String getString(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return "";
        return String.valueOf(o.opt(key));
    }

    public static long getLong(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return (long) getDouble(o, key);
        }
    }

    public static int getInt(JSONObject o, String key) {
        return (int) getDouble(o, key);
    }

    public static double getDouble(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v == null || v == JSONObject.NULL) return 0;
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBool(JSONObject o, String key) {
        return o != null && o.optBoolean(key, false);
    }

    public static JSONArray getArray(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    /** The nested object, or null when missing. */
    public static JSONObject getObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static String getNestedString(JSONObject o, String k1, String k2) {
        return getString(getObject(o, k1), k2);
    }

    public static int getNestedInt(JSONObject o, String k1, String k2) {
        return getInt(getObject(o, k1), k2);
    }

    /** trayId of the tray whose trayRef matches, "" when none does. */
    public static String findTrayId(JSONArray trays, String trayRef) {
        if (trays == null || trayRef == null || trayRef.isEmpty()) return "";
        for (int i = 0; i < trays.length(); i++) {
            JSONObject tray = trays.optJSONObject(i);
            if (tray != null && trayRef.equals(tray.optString("trayRef"))) {
                return String.valueOf(tray.opt("trayId"));
            }
        }
        return "";
    }
}
