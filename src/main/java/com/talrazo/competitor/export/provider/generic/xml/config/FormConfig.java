package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.Collections;
import java.util.List;

/**
 * A form: the ordered, unmodifiable list of its input fields.
 */
public class FormConfig {

    private final List<FormFieldConfig> fields;

    public FormConfig(List<FormFieldConfig> fields) {
        // A null list becomes empty. The wrapper is read-only, but it still reflects later changes
        // made to the caller's list.
        this.fields = fields != null ? Collections.unmodifiableList(fields) : Collections.<FormFieldConfig>emptyList();
    }

    public List<FormFieldConfig> getFields() {
        return fields;
    }

}
