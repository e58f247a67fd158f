package com.talrazo.competitor.export.provider.generic.xml.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Normalises an interface counter type to "64" or "32" ("64 bit", "Counter64", 64 ...); any
 * other text is kept trimmed, blank gives null.
 */
public class CounterTypeDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (text.contains("64")) {
            return "64";
        }
        if (text.contains("32")) {
            return "32";
        }
        return text.trim();
    }
}
