package com.talrazo.probe.veeam.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JSONObject} that performs <b>case-insensitive key lookups</b> while
 * preserving the original casing of keys as stored.
 *
 */
public class CaseInsensitiveJSONObject extends JSONObject {

    public CaseInsensitiveJSONObject() {
    }

    /**
     * Creates a case-insensitive JSONObject from an existing one.
     */
    public CaseInsensitiveJSONObject(JSONObject source) {
        // A null source gives an empty object rather than an error.
        if (source == null) {
            return;
        }
        for (String key : source.keySet()) {
            Object val = source.opt(key);
            // Nested objects and arrays are wrapped too, so lookups deeper in the tree also ignore
            // case.
            put(key, wrapValue(val));
        }
    }

    /**
     * Recursively converts a JSONObject into a CaseInsensitiveJSONObject.
     */
    public static JSONObject wrap(JSONObject source) {
        if (source == null) {
            return null;
        }
        // An object that is already wrapped is returned as it is, not copied.
        if (source instanceof CaseInsensitiveJSONObject) {
            return source;
        }
        return new CaseInsensitiveJSONObject(source);
    }

    /**
     * Recursively converts a JSONArray's nested JSONObjects into
     * CaseInsensitiveJSONObjects.
     */
    public static JSONArray wrap(JSONArray source) {
        if (source == null) {
            return null;
        }
        // Always builds a new array, even when no element needed wrapping.
        JSONArray out = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            out.put(wrapValue(source.opt(i)));
        }
        return out;
    }

    private static Object wrapValue(Object v) {
        if (v instanceof JSONObject) {
            return wrap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            return wrap((JSONArray) v);
        }
        return v;
    }

    /**
     * Finds a key that matches {@code key} ignoring case. Returns the actual
     * key as stored, or {@code null} if no match exists.
     */
    private String resolveKey(String key) {
        if (key == null) {
            return null;
        }
        // An exact match is tried first. Otherwise the first key in keySet order that matches
        // ignoring case wins, so with both "Name" and "NAME" stored, the result depends on
        // iteration order.
        if (super.has(key)) {
            return key;
        }
        for (String k : this.keySet()) {
            if (k != null && k.equalsIgnoreCase(key)) {
                return k;
            }
        }
        return null;
    }

    @Override
    public Object opt(String key) {
        String resolved = resolveKey(key);
        return resolved == null ? null : super.opt(resolved);
    }

    @Override
    public boolean has(String key) {
        return resolveKey(key) != null;
    }

    @Override
    public boolean isNull(String key) {
        // A key that is not present counts as null.
        String resolved = resolveKey(key);
        return resolved == null || super.isNull(resolved);
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        // Values are wrapped on insert, so objects added later also get case-insensitive lookups.
        return super.put(key, wrapValue(value));
    }

}
