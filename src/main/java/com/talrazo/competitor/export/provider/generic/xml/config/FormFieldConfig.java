package com.talrazo.competitor.export.provider.generic.xml.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A single input in a form. A field may be split into composed sub-fields via
 * {@code parts}, each carrying its own {@code options} and {@code default}.
 */
public class FormFieldConfig {

    /**
     * Each JSON key is pinned explicitly, so renaming a Java field does not change the serialized
     * name.
     */
    @JsonProperty("api")
    private final String api;
    @JsonProperty("name")
    private final String name;
    @JsonProperty("type")
    private final String type;
    @JsonProperty("placeholder")
    private final String placeholder;
    /**
     * Serialized as "default", which cannot be used as a Java field name.
     */
    @JsonProperty("default")
    private final Object defaultValue;
    @JsonProperty("required")
    private final boolean required;
    @JsonProperty("parts")
    private final List<FieldPart> parts;

    /** Simple field with no composed parts. */
    public FormFieldConfig(String api, String name, String type, String placeholder,
                           Object defaultValue, boolean required) {
        this(api, name, type, placeholder, defaultValue, required, null);
    }

    public FormFieldConfig(String api, String name, String type, String placeholder,
                           Object defaultValue, boolean required, List<FieldPart> parts) {
        this.api = api;
        this.name = name;
        this.type = type;
        this.placeholder = placeholder;
        this.defaultValue = defaultValue;
        this.required = required;
        // Unlike FieldPart options, a null parts list stays null, which marks a simple field. A
        // non-null list is wrapped read-only.
        this.parts = parts != null ? Collections.unmodifiableList(parts) : null;
    }

    public String getApi() { return api; }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getPlaceholder() { return placeholder; }

    public Object getDefaultValue() { return defaultValue; }

    public boolean isRequired() { return required; }

    public List<FieldPart> getParts() { return parts; }

    /**
     * One composed sub-field of a {@link #getParts() parts} form field. Reuses the form-field
     * shape ({@code api}, {@code type}, {@code placeholder}, {@code default}) and adds
     * {@code options}. A part has an empty {@code name} and is always required.
     */
    public static class FieldPart extends FormFieldConfig {

        @JsonProperty("options")
        private final List<String> options;

        public FieldPart(String api, String type, String placeholder, String defaultValue, List<String> options) {
            // Every part passes an empty name and required=true. Its default is restricted to a
            // String.
            super(api, "", type, placeholder, defaultValue, true);
            // Null options become an empty list, so getOptions never returns null.
            this.options = options != null ? Collections.unmodifiableList(options) : Collections.<String>emptyList();
        }

        public List<String> getOptions() { return options; }

    }

}
