/*
 * Base for module payloads carrying extra feature lists: @JsonAnyGetter writes each map entry as a
 * top-level JSON property, in insertion order, and putFeature skips null or empty lists, so an
 * absent feature adds no key and a repeated name replaces the earlier list.
 */
package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractModuleData implements ModuleData {

    private final Map<String, Object> additionalFeatures = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFeatures() {
        return additionalFeatures;
    }

    public void putFeature(String featureName, List<?> data) {
        if (data != null && !data.isEmpty()) {
            additionalFeatures.put(featureName, data);
        }
    }
}
