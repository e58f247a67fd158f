/*
 * Pairs a reference string and a merge flag with an optional filter.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.Map;

public class ForEachConfig {

    private final String ref;
    private final boolean merge;
    private final FilterConfig filter;

    public ForEachConfig(String ref, boolean merge, FilterConfig filter) {
        this.ref = ref;
        this.merge = merge;
        this.filter = filter;
    }

    public ForEachConfig(String ref, boolean merge) {
        this(ref, merge, null);
    }

    public boolean accepts(Map<String, String> fields) {
        // With no filter, every field map is accepted. Otherwise FilterConfig.accepts decides,
        // which treats a null map as lacking the field.
        return filter == null || filter.accepts(fields);
    }

    public FilterConfig getFilter() {
        return filter;
    }

    public String getRef() {
        return ref;
    }

    public boolean isMerge() {
        return merge;
    }

}
