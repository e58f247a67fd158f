/*
 * Turns one resolved item record into a target model object, driven by the field and list mappings
 * of the record's resolved type, and tags the model with the item it came from. build picks one of
 * three routes: a raw JSON model, a structured map with nested lists, or a flat map of strings.
 * Every scalar value goes through resolveField, which tries each source candidate in order, skips
 * empty and sentinel values, then applies the mapping's translation. Fields with a reference
 * source are left out while building. linkReferences fills them in afterwards from models already
 * built, and filters those models by the origin tag that build records.
 */
package com.talrazo.competitor.export.provider.generic.xml.pipeline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.provider.generic.xml.config.FieldMapping;
import com.talrazo.competitor.export.provider.generic.xml.config.FilterConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ListFieldMapping;
import com.talrazo.competitor.export.provider.generic.xml.config.SourceRef;
import com.talrazo.competitor.export.provider.generic.xml.config.TypeConfig;
import com.talrazo.competitor.export.provider.generic.xml.util.JsonFieldExtractor;
import com.talrazo.competitor.export.provider.generic.xml.util.TargetModelRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelPopulator {

    /**
     * Used only to turn candidate models into Jackson trees, so matchInResults can compare one
     * named property without knowing the model class.
     */
    private static final ObjectMapper REFERENCE_MAPPER = new ObjectMapper();

    private ModelPopulator() {
    }

    /**
     * Returns null when the item has no resolved type or the type names no model. The raw JSON
     * route is checked first, so it wins even if lists are also configured.
     */
    public static Object build(ItemRecord items, FetchStore steps) {
        TypeConfig selected = items.getResolvedType();
        if (selected == null || selected.getModel() == null) {
            return null;
        }
        Object result;
        if (selected.isRawJson()) {
            result = TargetModelRegistry.buildRaw(selected.getModel(), items.primaryJson());
        } else if (selected.getLists() != null && !selected.getLists().isEmpty()) {
            result = TargetModelRegistry.buildStructured(selected.getModel(),
                    structuredMap(items, selected, steps));
        } else {
            result = TargetModelRegistry.build(selected.getModel(), fieldMap(items, steps));
        }
        // The tag lets matchInResults later accept only models built from a given items id.
        steps.tagModelOrigin(result, items.getItemsId());
        return result;
    }

    /**
     * Unlike fieldMap, empty values are left out rather than stored as "", and lists that end up
     * with no elements are omitted. The LinkedHashMap keeps the configured field order.
     */
    private static Map<String, Object> structuredMap(ItemRecord items, TypeConfig selected,
                                                     FetchStore steps) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (FieldMapping fieldMapping : selected.getFields()) {
            if (fieldMapping.getReferenceSource() != null) {
                continue;
            }
            String value = resolveField(items, fieldMapping, steps);
            if (value != null && !value.isEmpty()) {
                out.put(fieldMapping.getModel(), value);
            }
        }
        for (ListFieldMapping listFieldMapping : selected.getLists()) {
            // Record-sourced lists collect child records from the store. Other lists read an array
            // out of this item's own step data.
            List<Object> elements = listFieldMapping.isRecordSourced()
                    ? buildRecordListElements(items, listFieldMapping, steps)
                    : buildListElements(
                            resolveStepArray(items, listFieldMapping.getFromPath(), steps),
                            listFieldMapping);
            if (!elements.isEmpty()) {
                out.put(listFieldMapping.getModelKey(), elements);
            }
        }
        return out;
    }

    /**
     * fromRecords is split at its first dot: "orders.lines.x" becomes "orders" and "lines.x". A
     * path with no dot, or with a leading dot, yields an empty list.
     */
    private static java.util.List<Object> buildRecordListElements(ItemRecord items,
                                                                  ListFieldMapping listFieldMapping,
                                                                  FetchStore steps) {
        java.util.List<Object> elements = new ArrayList<>();
        String recordsPath = listFieldMapping.getFromRecords();
        int dot = recordsPath.indexOf('.');
        if (dot <= 0) {
            return elements;
        }
        FilterConfig filter = listFieldMapping.getFilter();
        // The allowed reference set is built once per list rather than once per record. It is only
        // non-null when filter is non-null, so the membership check below needs no extra null
        // test.
        Set<String> allowedRefs = filter != null && filter.hasRefFilter()
                ? resolveListRefSet(filter, steps) : null;
        for (ItemRecord record : steps.recordsUnder(recordsPath.substring(0, dot),
                recordsPath.substring(dot + 1), items)) {
            if (filter != null && !filter.accepts(record.getMergedFields())) {
                continue;
            }
            if (allowedRefs != null && !filter.acceptsMembership(
                    record.getMergedFields().get(filter.getField()), allowedRefs)) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            for (FieldMapping fieldMapping : listFieldMapping.getFields()) {
                String value = resolveField(record, fieldMapping, steps);
                if (value != null && !value.isEmpty()) {
                    entry.put(fieldMapping.getModel(), value);
                }
            }
            // Nested lists of a record are read from that record's step data. Below that level
            // they are built by buildListElements, so deeper nesting reads plain JSON only.
            for (ListFieldMapping nested : listFieldMapping.getLists()) {
                JSONArray nestedArray = resolveStepArray(record, nested.getFromPath(), steps);
                java.util.List<Object> nestedElements = buildListElements(nestedArray, nested);
                if (!nestedElements.isEmpty()) {
                    entry.put(nested.getModelKey(), nestedElements);
                }
            }
            // An entry is added even when no field resolved, so the list keeps one element per
            // accepted record.
            elements.add(entry);
        }
        return elements;
    }

    /**
     * A mapping with no fields and no nested lists is treated as scalar, and the array's values
     * are copied as they are. Otherwise only JSON object elements become entries, and non-object
     * elements are skipped.
     */
    private static java.util.List<Object> buildListElements(JSONArray array,
                                                            ListFieldMapping listFieldMapping) {
        java.util.List<Object> elements = new ArrayList<>();
        if (array == null) {
            return elements;
        }
        FilterConfig filter = listFieldMapping.getFilter();
        boolean scalar = listFieldMapping.getFields().isEmpty()
                && listFieldMapping.getLists().isEmpty();
        for (int i = 0; i < array.length(); i++) {
            if (scalar) {
                Object scalarVal = array.opt(i);
                if (scalarVal != null && filter != null) {
                    Map<String, String> tmp = new HashMap<>();
                    // A scalar is filtered by wrapping it in a one-entry map keyed by the filter's
                    // field name, or by "" if there is none. For example, field "code" and value 7
                    // become {"code":"7"}.
                    tmp.put(filter.getField() != null ? filter.getField() : "", scalarVal.toString());
                    if (!filter.accepts(tmp)) continue;
                }
                if (scalarVal != null) {
                    elements.add(scalarVal);
                }
                continue;
            }
            JSONObject child = array.optJSONObject(i);
            if (child == null) {
                continue;
            }
            // The filter sees only the element's top-level values, flattened to strings.
            if (filter != null && !filter.accepts(jsonToFlatMap(child))) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            for (FieldMapping fieldMapping : listFieldMapping.getFields()) {
                String value = resolveInJson(child, fieldMapping);
                if (value != null && !value.isEmpty()) {
                    entry.put(fieldMapping.getModel(), value);
                }
            }
            for (ListFieldMapping nested : listFieldMapping.getLists()) {
                // Nested paths are relative to this child object, not to any step data.
                JSONArray nestedArray = JsonFieldExtractor.navigateToArray(child, nested.getFromPath());
                java.util.List<Object> nestedElements = buildListElements(nestedArray, nested);
                if (!nestedElements.isEmpty()) {
                    entry.put(nested.getModelKey(), nestedElements);
                }
            }
            elements.add(entry);
        }
        return elements;
    }

    private static Map<String, String> jsonToFlatMap(JSONObject obj) {
        Map<String, String> map = new HashMap<>();
        // Only top-level keys are read. Nested objects or arrays become their JSON text through
        // optString.
        for (String key : obj.keySet()) {
            map.put(key, obj.optString(key, ""));
        }
        return map;
    }

    /**
     * Collects every non-empty refKey value across all records of the filter's reference fetch and
     * step.
     */
    private static Set<String> resolveListRefSet(FilterConfig listFilter, FetchStore steps) {
        Set<String> refSet = new HashSet<>();
        java.util.List<ItemRecord> refRecords = steps.items(listFilter.getRefFetch(), listFilter.getRefStep());
        for (ItemRecord ref : refRecords) {
            String val = ref.getMergedFields().get(listFilter.getRefKey());
            if (val != null && !val.isEmpty()) {
                refSet.add(val);
            }
        }
        return refSet;
    }

    /**
     * Follows the same candidate order and sentinel rules as resolveRaw, but reads each key path
     * directly from the list element and ignores step ids. When nothing matches, "" is returned
     * without translation, whereas resolveField also translates the empty result.
     */
    private static String resolveInJson(JSONObject root, FieldMapping fieldMapping) {
        if (fieldMapping.getLiteralValue() != null) {
            return fieldMapping.applyTranslate(fieldMapping.getLiteralValue());
        }
        for (SourceRef sourceRef : fieldMapping.getSources()) {
            for (SourceRef.Candidate candidate : sourceRef.getCandidates()) {
                String value = JsonFieldExtractor.navigatePath(root, candidate.getKeyPath());
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (isSentinel(value, fieldMapping.getBlankIf())) {
                    continue;
                }
                if (isSentinel(value, fieldMapping.getNoneValue())) {
                    continue;
                }
                return fieldMapping.applyTranslate(value);
            }
        }
        return "";
    }

    /**
     * Parses the path the same way resolveStepPath does, but returns an array instead of a string.
     * If "orders" is a known fetch, "orders.detail.items" means step "detail" and key "items".
     * Otherwise it means step "orders" and key "detail.items". A single token is read from the
     * merged fields.
     */
    private static JSONArray resolveStepArray(ItemRecord items, String fromPath, FetchStore steps) {
        if (fromPath == null) {
            return null;
        }
        String stepId;
        String keyPath;
        String[] tokens = fromPath.split("\\.");
        if (tokens.length >= 2 && steps != null && steps.hasFetch(tokens[0])) {
            stepId = tokens[1];
            keyPath = joinFrom(tokens, 2);
        } else if (tokens.length >= 2) {
            stepId = tokens[0];
            keyPath = joinFrom(tokens, 1);
        } else {
            stepId = null;
            keyPath = fromPath;
        }
        JSONObject stepData = stepId != null ? items.findStepData(stepId) : null;
        // An unknown step, or no step at all, falls back to the item's merged fields.
        if (stepData == null) {
            stepData = new JSONObject(items.getMergedFields());
        }
        return JsonFieldExtractor.navigateToArray(stepData, keyPath);
    }

    /**
     * Every non-reference field gets an entry, holding "" (after translation) when nothing
     * resolves. A HashMap is used, so the order of entries is not kept.
     */
    public static Map<String, String> fieldMap(ItemRecord items, FetchStore steps) {
        Map<String, String> map = new HashMap<>();
        TypeConfig type = items.getResolvedType();
        if (type == null) {
            return map;
        }
        for (FieldMapping fieldMapping : type.getFields()) {
            if (fieldMapping.getReferenceSource() != null) {
                continue;
            }
            map.put(fieldMapping.getModel(), resolveField(items, fieldMapping, steps));
        }
        return map;
    }

    /**
     * Must run after the referenced features have been built and tagged. resolvedReference
     * supplies the built models for a feature name. When nothing matches, the model field is left
     * unchanged.
     */
    public static void linkReferences(Object model, ItemRecord items, FetchStore steps,
                                      Function<String, java.util.List<?>> resolvedReference) {
        if (model == null || items.getResolvedType() == null) {
            return;
        }
        for (FieldMapping fieldMapping : items.getResolvedType().getFields()) {
            SourceRef sourceRef = fieldMapping.getReferenceSource();
            if (sourceRef == null) {
                continue;
            }
            String reference = resolveField(items, fieldMapping, steps);
            if (reference == null || reference.isEmpty()) {
                continue;
            }
            java.util.List<?> registered = resolvedReference.apply(sourceRef.featureName());
            Object matched = matchInResults(registered, sourceRef.getMatchBy(), reference,
                    sourceRef.itemsId(), steps);
            if (matched != null) {
                assign(model, fieldMapping.getModel(), matched);
            }
        }
    }

    private static Object matchInResults(java.util.List<?> results, String matchBy,
                                         String reference, String itemsId, FetchStore steps) {
        if (results == null || matchBy == null) {
            return null;
        }
        for (Object result : results) {
            if (result == null) {
                continue;
            }
            // When the source names an items id, only models that build tagged with that same id
            // can match.
            if (itemsId != null && !itemsId.equals(steps.originItemsIdOf(result))) {
                continue;
            }
            // matchBy names a top-level property of the model's tree. asText on a missing property
            // gives "", which never equals a reference, because empty references are skipped
            // earlier.
            JsonNode tree = REFERENCE_MAPPER.valueToTree(result);
            if (reference.equals(tree.path(matchBy).asText())) {
                // The first matching model wins, even if later models also match.
                return result;
            }
        }
        return null;
    }

    /**
     * Builds the setter name from the field name, so "customer" becomes "setCustomer". It calls
     * the first public one-argument method with that name whose parameter type accepts the value.
     * If none is found, it does nothing. A failed invoke is logged and not rethrown.
     */
    private static void assign(Object model, String modelField, Object value) {
        String setter = "set" + Character.toUpperCase(modelField.charAt(0)) + modelField.substring(1);
        for (Method method : model.getClass().getMethods()) {
            if (method.getName().equals(setter)
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(value)) {
                try {
                    method.invoke(model, value);
                } catch (ReflectiveOperationException e) {
                    CompetitorExportLog.log("ModelPopulator",
                            "cannot set '" + modelField + "': " + e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Translation is applied even to the "" returned when no candidate resolves.
     */
    public static String resolveField(ItemRecord items, FieldMapping fieldMapping, FetchStore steps) {
        String raw = resolveRaw(items, fieldMapping, steps);
        return fieldMapping.applyTranslate(raw);
    }

    /**
     * A literal value wins outright and is not checked against the sentinels. Otherwise candidates
     * are tried source by source, in order, and the first value that is non-empty and not a
     * sentinel is returned. blankIf and noneValue are treated the same way here.
     */
    private static String resolveRaw(ItemRecord items, FieldMapping fieldMapping, FetchStore steps) {
        if (fieldMapping.getLiteralValue() != null) {
            return fieldMapping.getLiteralValue();
        }
        for (SourceRef sourceRef : fieldMapping.getSources()) {
            for (SourceRef.Candidate candidate : sourceRef.getCandidates()) {
                String value = resolveCandidate(items, candidate, steps);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (isSentinel(value, fieldMapping.getBlankIf())) {
                    continue;
                }
                if (isSentinel(value, fieldMapping.getNoneValue())) {
                    continue;
                }
                return value;
            }
        }
        return "";
    }

    private static String resolveCandidate(ItemRecord items, SourceRef.Candidate candidate, FetchStore steps) {
        // Dotted candidates are parsed by resolveStepPath. Other candidates use their explicit
        // step id.
        if (candidate.isDottedResolvable()) {
            return resolveStepPath(items, candidate.getKeyPath(), steps);
        }
        return navigateStep(items, candidate.getStepId(), candidate.getKeyPath());
    }

    /**
     * If the first token is a known fetch, the second token is the step id: with fetch "orders",
     * "orders.detail.total" reads key "total" of step "detail". If it is not a fetch,
     * "orders.detail.total" reads key "detail.total" of step "orders". A path with no dot is read
     * from the merged fields.
     */
    public static String resolveStepPath(ItemRecord items, String path, FetchStore steps) {
        String stepId;
        String keyPath;
        String[] tokens = path.split("\\.");
        if (tokens.length >= 2 && steps != null && steps.hasFetch(tokens[0])) {
            stepId = tokens[1];
            keyPath = joinFrom(tokens, 2);
        } else if (tokens.length >= 2) {
            stepId = tokens[0];
            keyPath = joinFrom(tokens, 1);
        } else {
            stepId = null;
            keyPath = path;
        }
        return navigateStep(items, stepId, keyPath);
    }

    /**
     * A null step id, or a step the item does not have, falls back to a JSON object built from the
     * merged fields.
     */
    private static String navigateStep(ItemRecord items, String stepId, String keyPath) {
        JSONObject stepData = stepId != null ? items.findStepData(stepId) : null;
        if (stepData == null) {
            stepData = new JSONObject(items.getMergedFields());
        }
        return JsonFieldExtractor.navigatePath(stepData, keyPath);
    }

    /**
     * Sentinels are pipe-separated, trimmed and compared without regard to case. For example, "N/A
     * | none" matches "NONE". Blank parts are ignored, so "a||b" does not match an empty value.
     */
    private static boolean isSentinel(String value, String sentinels) {
        if (sentinels == null) {
            return false;
        }
        for (String part : sentinels.split("\\|")) {
            String sentinel = part.trim();
            if (!sentinel.isEmpty() && value.equalsIgnoreCase(sentinel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejoins the tokens from start onward with dots. A start at or past the end gives "".
     */
    private static String joinFrom(String[] tokens, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < tokens.length; i++) {
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(tokens[i]);
        }
        return builder.toString();
    }
}
