package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.provider.generic.xml.util.JsonFieldExtractor;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Configuration for a <type> block within a <step>.
 * Defines a <match type="VALUE"> element with field mappings for an EUM model.
 */
public class TypeConfig {

    /** Sentinel match value that matches any type key. */
    public static final String MATCH_ANY = "*";

    private final Set<String> match;
    private final String model;
    private final boolean rawJson;
    private final List<FieldMapping> fields;
    private final List<ListFieldMapping> lists;
    /**
     * Key paths tested against the step JSON by {@link #matchesWhen}: the
     * branch matches only if at least one of them yields a value.
     */
    private final List<String> whenKeys;

    public TypeConfig(Set<String> match, String model, boolean rawJson,
                       List<FieldMapping> fields, List<ListFieldMapping> lists,
                       List<String> whenKeys) {
        this.match = match;
        this.model = model;
        this.rawJson = rawJson;
        this.fields = fields;
        this.lists = lists;
        this.whenKeys = whenKeys;
    }

    /**
     * @return true if this type configuration matches the given collector type
     *         (a member key, or the {@link #MATCH_ANY} wildcard)
     */
    public boolean matches(String collectorType) {
        // match must be non-null. The wildcard is tested first, so "*" matches even a null
        // collectorType.
        return match.contains(MATCH_ANY) || (collectorType != null && match.contains(collectorType));
    }

    /**
     * Decides whether this match branch applies to the response the current
     * step just fetched: true only when {@code stepJson} is present, whenKeys
     * is non-empty, and at least one declared key path resolves to a non-empty
     * value in it.
     *
     * @param stepJson the object stored for the step currently being mapped
     * @return true if the branch should apply to this step's data
     */
    public boolean matchesWhen(JSONObject stepJson) {
        // An empty whenKeys never matches, so such a branch is never selected here. whenKeys must
        // be non-null.
        if (stepJson == null || whenKeys.isEmpty()) {
            return false;
        }
        for (String key : whenKeys) {
            // A key whose resolved result is empty counts as absent, and the next key is tried.
            if (!JsonFieldExtractor.navigatePath(stepJson, key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public String getModel() {
        return model;
    }

    public boolean isRawJson() {
        return rawJson;
    }

    public List<FieldMapping> getFields() {
        return fields;
    }

    public List<ListFieldMapping> getLists() {
        return lists;
    }
}
