/*
 * Describes one list entry under a model key: its element source, given either as fromPath or as
 * fromRecords, the field mappings and nested list mappings for its elements, and an optional
 * filter. Mappings can nest to any depth through lists.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

public class ListFieldMapping {

    private final String modelKey;
    private final String fromPath;
    private final String fromRecords;
    private final List<FieldMapping> fields;
    private final List<ListFieldMapping> lists;
    private final FilterConfig filter;

    public ListFieldMapping(String modelKey, String fromPath, String fromRecords,
                            List<FieldMapping> fields, List<ListFieldMapping> lists) {
        // The five-argument form leaves the filter null.
        this(modelKey, fromPath, fromRecords, fields, lists, null);
    }

    public ListFieldMapping(String modelKey, String fromPath, String fromRecords,
                            List<FieldMapping> fields, List<ListFieldMapping> lists, FilterConfig filter) {
        this.modelKey = modelKey;
        this.fromPath = fromPath;
        this.fromRecords = fromRecords;
        this.fields = fields;
        this.lists = lists;
        this.filter = filter;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRecords() {
        return fromRecords;
    }

    public boolean isRecordSourced() {
        // Only fromRecords is checked. A mapping with both fromRecords and fromPath set counts as
        // record-sourced, and one with neither set counts as not.
        return fromRecords != null;
    }

    public List<FieldMapping> getFields() {
        return fields;
    }

    public List<ListFieldMapping> getLists() {
        return lists;
    }

    public FilterConfig getFilter() {
        return filter;
    }

}
