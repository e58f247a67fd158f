/*
 * Describes how one model field is filled: the model key, its sources, an optional literal value,
 * blank and none markers, and value translation. applyTranslate first swaps a raw value through
 * altValues, then hands the result to StaticTranslator with the translate rule.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import com.talrazo.competitor.export.provider.generic.xml.util.StaticTranslator;

import java.util.List;
import java.util.Map;

public class FieldMapping {

    private final String model;
    private final String blankIf;
    private final String noneValue;
    private final List<SourceRef> sources;
    private final String literalValue;
    private final String translate;
    private final Map<String, String> altValues;

    public FieldMapping(String model, String blankIf, String noneValue, List<SourceRef> sources) {
        this(model, blankIf, noneValue, sources, null);
    }

    public FieldMapping(String model, String blankIf, String noneValue, List<SourceRef> sources, String literalValue) {
        this(model, blankIf, noneValue, sources, literalValue, null, null);
    }

    public FieldMapping(String model, String blankIf, String noneValue, List<SourceRef> sources, String literalValue, String translate, Map<String, String> altValues) {
        this.model = model;
        this.blankIf = blankIf;
        this.noneValue = noneValue;
        this.sources = sources;
        this.literalValue = literalValue;
        this.translate = translate;
        this.altValues = altValues;
    }

    public String applyTranslate(String value) {
        // The order matters: the translator sees the already-replaced value. For example, with
        // altValues {Y: yes}, an input Y reaches the translator as yes.
        return StaticTranslator.translate(translate, applyAltValues(value));
    }

    private String applyAltValues(String value) {
        // Values missing from the map pass through unchanged. A null map or a null value returns
        // the input as is.
        return (altValues == null || value == null) ? value : altValues.getOrDefault(value, value);
    }

    public String getModel() {
        return model;
    }

    public String getBlankIf() {
        return blankIf;
    }

    public String getNoneValue() {
        return noneValue;
    }

    public String getLiteralValue() {
        return literalValue;
    }

    /**
     * The first source that is an item match, or null if there is none.
     */
    public SourceRef getReferenceSource() {
        // When several item-match sources exist, only the first is returned. The sources list must
        // not be null, or this throws.
        for (SourceRef source : sources) {
            if (source.isItemMatch()) {
                return source;
            }
        }
        return null;
    }

    public List<SourceRef> getSources() {
        return sources;
    }

}
