/*
 * Parses a JSON response body and pulls out item objects, each paired with a group key that is set
 * only in grouped mode. navigate picks where the items come from based on itemsAt: "$keys" reads
 * every top-level array and groups it by its key, "$root" or a top-level array body uses the body
 * itself, and any other value is a dotted path into the root object. In every mode only JSON
 * objects become items, and other array entries are dropped. readPath separately reads one value
 * as a string by dotted path.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ResponseNavigator {

    public static class NavigatedItem {
        public final JSONObject json;
        /**
         * Holds the top-level key the item was grouped under in "$keys" mode, and null in every
         * other mode.
         */
        public final String key;

        NavigatedItem(JSONObject json, String key) {
            this.json = json;
            this.key = key;
        }
    }

    private ResponseNavigator() {
    }

    public static List<NavigatedItem> navigate(String body, String itemsAt) {
        List<NavigatedItem> result = new ArrayList<>();
        if (body == null || body.isEmpty()) {
            return result;
        }
        // nextValue reads the first JSON value in the body. Malformed input makes the tokener
        // throw a JSONException, which is not caught here.
        Object parsed = new JSONTokener(body).nextValue();
        if ("$keys".equals(itemsAt)) {
            collectGrouped(asObject(parsed), result);
            return result;
        }
        if ("$root".equals(itemsAt)) {
            collectFromValue(parsed, null, result);
            return result;
        }
        // A top-level array body is taken whole, and a path in itemsAt is ignored.
        if (parsed instanceof JSONArray) {
            collectFromValue(parsed, null, result);
            return result;
        }
        JSONObject root = asObject(parsed);
        if (root != null) {
            // If the path does not resolve, navigateNested returns null and nothing is collected.
            collectFromValue(navigateNested(root, itemsAt), null, result);
        }
        return result;
    }

    /**
     * Every component except the last must land on an object. "data.results" returns
     * root.data.results, or null if "data" is missing or is not an object.
     */
    private static Object navigateNested(JSONObject fromRoot, String key) {
        Object current = fromRoot;
        for (String component : key.split("\\.")) {
            JSONObject object = asObject(current);
            if (object == null) {
                return null;
            }
            current = object.opt(component);
        }
        return current;
    }

    /**
     * Every token except the last must name an object, and any gap yields "". "meta.total" returns
     * root.meta.total as a string.
     */
    public static String readPath(String body, String path) {
        if (body == null || body.isEmpty() || path == null || path.isEmpty()) {
            return "";
        }
        Object parsed = new JSONTokener(body).nextValue();
        JSONObject current = asObject(parsed);
        String[] tokens = path.split("\\.");
        for (int i = 0; i < tokens.length - 1; i++) {
            if (current == null) {
                return "";
            }
            current = current.optJSONObject(tokens[i]);
        }
        return current != null ? current.optString(tokens[tokens.length - 1], "") : "";
    }

    /**
     * Top-level keys whose value is not an array are skipped.
     */
    private static void collectGrouped(JSONObject root, List<NavigatedItem> out) {
        if (root == null) {
            return;
        }
        for (String key : root.keySet()) {
            JSONArray array = root.optJSONArray(key);
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    out.add(new NavigatedItem(item, key));
                }
            }
        }
    }

    /**
     * An object value becomes one item, and any other value, including null, adds nothing.
     */
    private static void collectFromValue(Object value, String key, List<NavigatedItem> out) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    out.add(new NavigatedItem(item, key));
                }
            }
        } else if (value instanceof JSONObject) {
            out.add(new NavigatedItem((JSONObject) value, key));
        }
    }

    private static JSONObject asObject(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
