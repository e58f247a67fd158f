/*
 * Turns sampled values into an instance of a model class named at run time, using one shared
 * Jackson mapper. build and buildStructured first rebuild nested maps from dotted keys, where
 * build coerces every string and buildStructured coerces only string leaves. buildRaw hands a JSON
 * body's map form over unchanged. All three end in toModel, which loads the class and converts the
 * map. Failures are logged and turned into null, so one bad sample or model name does not stop the
 * others.
 */
package com.talrazo.competitor.export.provider.generic.xml.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrazo.competitor.export.engine.CompetitorExportLog;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a provider target-model object from resolved sample values.
 *
 * <p>The values are mapped onto the provider's own target model (a Jackson-annotated POJO) via
 * Jackson ({@code convertValue}), so an unknown model class or an unmappable value yields
 * {@code null} instead of aborting the sample:
 *
 * <ul>
 *   <li>{@link #build} - {@code dottedKey→value} map of scalar string values</li>
 *   <li>{@link #buildStructured} - {@code dottedKey→value} map whose values may be structured</li>
 *   <li>{@link #buildRaw} - a JSON body bound directly onto the model.</li>
 * </ul>
 */
public final class TargetModelRegistry {

    private static final String KEY_SEPARATOR = "\\.";
    /**
     * Shared by all calls. Because unknown properties are ignored, a map carrying keys the model
     * lacks still binds the fields it does have.
     */
    private static final ObjectMapper BUILD_MAPPER =
        new ObjectMapper()
            .setAnnotationIntrospector(new NoPolymorphismIntrospector())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private TargetModelRegistry() {
        // utility - not instantiable
    }

    /**
     * Reconstructs a {@code dotted-key→value} map (scalar leaves) into a {@code model} object via
     * Jackson.
     *
     * <p>Dotted keys become nested objects, one level of the key per object; numeric strings are
     * coerced to numbers (see {@link #coerce}). Unknown model or unmappable value returns
     * {@code null}.
     */
    public static Object build(String model, Map<String, String> dottedKeyToValue) {
        // A null map fails inside nest with a NullPointerException, before toModel's catch can
        // turn it into null.
        return toModel(model, nest(dottedKeyToValue));
    }

    /**
     * Builds a model instance from dotted-key → structured value(s). A non-{@code String} value is
     * kept as-is; a {@code String} value is coerced.
     * Dotted keys are still reconstructed hierarchically, so {@code c.d} fills {@code d} inside the
     * {@code c} object.
     */
    public static Object buildStructured(String model, Map<String, Object> dottedKeyToValue) {
        return toModel(model, nestStructured(dottedKeyToValue));
    }

    /**
     * Builds {@code model} from a JSON body tree bound directly onto the POJO.
     * Structure is bound as-is; {@link JSONObject#NULL} is normalised to {@code null}.
     */
    public static Object buildRaw(String model, JSONObject body) {
        // toMap converts the whole tree into plain maps and lists. No coerce step runs here, so
        // values keep their JSON types.
        return body == null ? null : toModel(model, body.toMap());
    }

    /**
     * Loads the model class and binds {@code source} onto it, returning {@code null} for
     * unloadable/unmappable models.
     * {@code RuntimeException} is caught alongside {@code ClassNotFoundException} because Jackson
     * conversion failures surface as {@code RuntimeException}s (e.g.
     * {@code IllegalArgumentException}).
     */
    private static Object toModel(String model, Object source) {
        if (model == null || model.isEmpty()) {
            return null;
        }
        try {
            // The one-argument Class.forName resolves through this class's own loader and
            // initialises the model class.
            return BUILD_MAPPER.convertValue(source, Class.forName(model));
        } catch (ClassNotFoundException e) {
            CompetitorExportLog.log("TargetModelRegistry", "unknown model class '" + model + "'");
            return null;
        } catch (RuntimeException e) {
            CompetitorExportLog.log("TargetModelRegistry", "build failed for '" + model + "': "
                        + e.getMessage());
            return null;
        }
    }

    /**
     * Nests dotted keys hierarchically: each key is split on {@link #KEY_SEPARATOR} and one level of
     * the key maps to one object level ({@code a.b.c} -> {@code {a:{b:{c:value}}}}). Intermediate
     * objects are created on demand, replacing a non-map value already at that key.
     */
    private static Map<String, Object> nest(Map<String, String> flat) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : flat.entrySet()) {
            String[] parts = e.getKey().split(KEY_SEPARATOR);
            Map<String, Object> cursor = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = cursor.get(parts[i]);
                // Entry order matters when keys overlap. With a=1 then a.b=2, the scalar 1 is
                // replaced by {b:2}. With a.b=2 then a=1, the final put overwrites the map and
                // only a:1 remains.
                if (!(next instanceof Map)) {
                    Map<String, Object> child = new LinkedHashMap<>();
                    cursor.put(parts[i], child);
                    next = child;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> descended = (Map<String, Object>) next;
                cursor = descended;
            }
            // Leaf strings go through coerce, so "42" binds as the number 42.
            cursor.put(parts[parts.length - 1], coerce(e.getValue()));
        }
        return root;
    }

    /**
     * {@link #nest} for structured values: keeps a non-{@code String} value as-is
     * (Jackson binds it), coerces only a {@code String} leaf, and nests dotted keys the same
     * way.
     */
    private static Map<String, Object> nestStructured(Map<String, Object> flat) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : flat.entrySet()) {
            String[] parts = e.getKey().split(KEY_SEPARATOR);
            Map<String, Object> cursor = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = cursor.get(parts[i]);
                // Uses the same overlap rule as nest: a later dotted key replaces an earlier
                // non-map value at an intermediate level.
                if (!(next instanceof Map)) {
                    Map<String, Object> child = new LinkedHashMap<>();
                    cursor.put(parts[i], child);
                    next = child;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> descended = (Map<String, Object>) next;
                cursor = descended;
            }
            Object value = e.getValue();
            // Maps, lists and numbers pass through untouched for Jackson to bind. Only strings are
            // typed by content.
            cursor.put(parts[parts.length - 1],
                value instanceof String ? coerce((String) value) : value);
        }
        return root;
    }

    /**
     * Types a string by its content: a value with leading zeros stays a {@link String}; a value
     * that parses as an {@code int} becomes an {@link Integer}, else one that parses as a whole
     * number becomes a {@link BigInteger}, else one that parses as a double becomes a
     * {@link Double}, anything else stays a {@link String}.
     */
    private static Object coerce(String raw) {
        // The leading-zero test keeps values such as "007" and "-05" as strings. "0" and "0.5"
        // fall through because no digit directly follows the zero.
        if (raw == null || raw.isEmpty() || raw.matches("[-+]?0\\d.*")) {
            return raw;
        }
        try {
            // Accepts a leading sign, so "+5" becomes 5.
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
        }
        try {
            // Reached for whole numbers beyond int range, so "3000000000" becomes a BigInteger.
            return new BigInteger(raw);
        } catch (NumberFormatException ignored) {
        }
        try {
            // Double.parseDouble also accepts "1e3" (1000.0), "NaN", "Infinity" and surrounding
            // whitespace, so " 5" becomes 5.0 rather than staying a string.
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
        }
        return raw;
    }
}
