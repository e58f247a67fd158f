/*
 * Names a fetch id and a step id within it, together with an id, a type key and an optional filter
 * checked by accepts.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.Map;

public class ItemSource {

    private final String id;
    private final String fetchId;
    private final String stepId;
    private final String typeKey;
    private final FilterConfig filter;

    /**
     * This constructor leaves the filter null, so accepts returns true for any input.
     */
    public ItemSource(String id, String fetchId, String stepId, String typeKey) {
        this(id, fetchId, stepId, typeKey, null);
    }

    public ItemSource(String id, String fetchId, String stepId, String typeKey, FilterConfig filter) {
        this.id = id;
        this.fetchId = fetchId;
        this.stepId = stepId;
        this.typeKey = typeKey;
        this.filter = filter;
    }

    public boolean accepts(Map<String, String> fields) {
        // With a filter present, FilterConfig.accepts decides, and a null map is read as the field
        // having no value. Under the default present op, that means rejection.
        return filter == null || filter.accepts(fields);
    }

    public FilterConfig getFilter() {
        return filter;
    }

    public String getId() {
        return id;
    }

    public String getFetchId() {
        return fetchId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getTypeKey() {
        return typeKey;
    }

}
