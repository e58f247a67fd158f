/*
 * Reads single values or arrays out of a parsed JSON tree by walking a dot-separated path one
 * segment at a time. Both public methods split the key, then send each segment through descend,
 * which either looks up a plain key or applies a bracket selector via selectFromArray. All
 * intermediate segments must resolve to non-null. Only the final step differs: navigateToArray
 * keeps the leaf only if it is an array, and navigatePath turns any leaf into text. Every miss
 * yields null or "" rather than an exception.
 */
package com.talrazo.competitor.export.provider.generic.xml.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extracts values from a {@link JSONObject} using dot-notation paths such as {@code "uicpu"},
 * {@code "uiresponsetimedetails.total"},
 * {@code "eumappgroups[1]"}.
 *
 * <p>Each dotted segment is one of two shapes:
 *
 * <ul>
 *   <li><b>Object key</b> hierarchy underneath</li>
 *   <li><b>Array selector</b> optionally followed by {@code [selector]} to pick one element
 *       <ul>
 *         <li><b>positional, zero-based:</b> {@code applications[1]} → second element.
 *         <li><b>filter by value:</b> {@code [field=ExactValue]} → first element whose {@code field}
 *             equals {@code ExactValue} exactly (case-sensitive); non-matching elements are skipped.
 *       </ul>
 * </ul>
 *
 * <p>Example body this extracts from:
 *
 * <pre>{@code
 * { "applications": [
 *     { "application_id": "3", "id": "3" },
 *     { "application_id": "5", "id": "5" },
 *     { "application_id": "2", "id": "1" } ] }
 * }</pre>
 *
 * with keys {@code applications[2].id} → {@code "1"} and {@code applications[application_id=5].id}
 * → {@code "5"}.
 *
 * <p>A miss (null/empty input, missing key, out-of-range index, absent filter match, descending into
 * a scalar) yields {@code null} or {@code ""} rather than an exception, so a sample with
 * more fields than the mapping needs extracts cleanly.
 */
public final class JsonFieldExtractor {

    private JsonFieldExtractor() {
        // utility - not instantiable
    }

    /**
     * Resolves {@code dottedKey} against {@code tree}. Returns the leaf value as a {@link JSONArray}
     * when the path terminates at an array, else {@code null}. No throw on shape mismatch.
     */
    public static JSONArray navigateToArray(JSONObject tree, String dottedKey) {
        if (tree == null || dottedKey == null || dottedKey.isEmpty()) {
            return null;
        }
        // A filter value cannot contain a dot, because the key is split before brackets are read:
        // applications[host=a.b].id becomes the segments applications[host=a, b] and id.
        String[] segments = dottedKey.split("\\.");
        Object current = tree;
        // The last segment is handled outside the loop so its result can be type-checked or
        // stringified on its own.
        for (int i = 0; i < segments.length - 1; i++) {
            current = descend(current, segments[i]);
            if (current == null) {
                return null;
            }
        }
        Object last = descend(current, segments[segments.length - 1]);
        // A path that ends at an object or a scalar gives null, the same as a miss.
        return last instanceof JSONArray ? (JSONArray) last : null;
    }

    /**
     * Navigates {@code dottedKey} and returns the leaf value as a string, or {@code ""} if any
     * segment is missing or the indexed element is absent.
     */
    public static String navigatePath(JSONObject tree, String dottedKey) {
        if (tree == null || dottedKey == null || dottedKey.isEmpty()) {
            return "";
        }
        String[] segments = dottedKey.split("\\.");
        Object current = tree;
        for (int i = 0; i < segments.length - 1; i++) {
            current = descend(current, segments[i]);
            if (current == null) {
                return "";
            }
        }
        Object result = descend(current, segments[segments.length - 1]);
        // Scalars become their text, so the number 5 gives "5". An object or array leaf becomes
        // its JSON text through toString.
        return result == null ? "" : String.valueOf(result);
    }

    /**
     * One step down the path. Three shapes:
     *
     * <ul>
     *   <li>{@code name[sel]} where {@code sel} is a non-negative integer → position: take the
     *       element at that zero-based index from the array named {@code name}.
     *   <li>{@code name[field=value]} → filter-by-value: scan the array named {@code name} and
     *       return the first element whose {@code field} exactly equals {@code value}.
     *   <li>Anything else → {@link #descendPlain}.
     * </ul>
     */
    private static Object descend(Object root, String segment) {
        int bracketStart = segment.indexOf('[');
        // bracketStart > 0 requires a name before the bracket. A segment such as [0] is passed
        // whole to descendPlain, which can resolve it only as a literal object key.
        if (bracketStart > 0 && segment.endsWith("]")) {
            String arrayName = segment.substring(0, bracketStart);
            Object arrayContainer = descendPlain(root, arrayName);
            String selector = segment.substring(bracketStart + 1, segment.length() - 1);
            // If the named value is missing or is not an array, the selector is never applied and
            // the step misses.
            return arrayContainer instanceof JSONArray
                ? selectFromArray((JSONArray) arrayContainer, selector)
                : null;
        }
        return descendPlain(root, segment);
    }

    /**
     * Plain key descent: object-key lookup, or an array selector when {@code root} is an array.
     * {@link JSONObject#NULL} is normalised to {@code null}.
     */
    private static Object descendPlain(Object root, String segment) {
        if (root instanceof JSONObject) {
            Object value = ((JSONObject) root).opt(segment);
            return value == JSONObject.NULL ? null : value;
        }
        // Lets a bare selector address an array reached by the previous step, so items.1 resolves
        // the same as items[1]: first items yields the array, then "1" selects its second element.
        if (root instanceof JSONArray) {
            return selectFromArray((JSONArray) root, segment);
        }
        return null;
    }

    /**
     * Applies an array-element selector to {@code array}. Two modes:
     *
     * <ul>
     *   <li>Non-negative integer → positional index (zero-based); {@code null} if out of range.
     *   <li>{@code field=value} → first object element whose {@code field} exactly equals
     *       {@code value} (case-sensitive). Elements where {@code field} is missing or differs
     *       are treated as non-matches and
     *       skipped. If no element matches, returns {@code null}. Malformed selectors (no
     *       {@code '='}, no key or no value) also return {@code null}.
     * </ul>
     */
    private static Object selectFromArray(JSONArray array, String selector) {
        int index = parseIndex(selector);
        if (index >= 0) {
            // Out-of-range indexes return null without calling opt. A JSON null element is also
            // treated as a miss.
            Object value = index < array.length() ? array.opt(index) : null;
            return value == JSONObject.NULL ? null : value;
        }
        int eq = selector.indexOf('=');
        // For example, "=5" has eq 0 and "id=" has eq at the last position, so both are rejected.
        // "id=5" gives field id and expected value 5.
        if (eq <= 0 || eq == selector.length() - 1) {
            return null; // malformed filter - no '=' / empty key / empty value
        }
        String field = selector.substring(0, eq);
        String expected = selector.substring(eq + 1);
        for (int i = 0; i < array.length(); i++) {
            // Non-object elements such as strings or numbers are skipped instead of ending the
            // scan.
            JSONObject element = array.optJSONObject(i);
            if (element == null) {
                continue;
            }
            // optString compares the field's text form, so a numeric 5 matches selector value 5
            // just as the string "5" does. A missing field yields null, which never equals
            // expected.
            if (expected.equals(element.optString(field, null))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns the integer in {@code s}, or {@code -1} if it is not an integer. Used to detect
     * positional selectors vs. filter expressions.
     */
    private static int parseIndex(String s) {
        try {
            // A negative number such as -1 parses here, but it fails the index >= 0 test in
            // selectFromArray. It then has no '=', so it selects nothing.
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
