package com.talrazo.competitor.export.provider.generic.xml.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a subnet mask as its prefix length: 24, "24", "/24" and "255.255.255.0" all give 24.
 * Blank or unreadable values give 0.
 */
public class CidrDeserializer extends JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        if (text == null) {
            return 0;
        }
        text = text.trim();
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        try {
            if (text.contains(".")) {
                int bits = 0;
                for (String octet : text.split("\\.")) {
                    bits += Integer.bitCount(Integer.parseInt(octet) & 0xFF);
                }
                return bits;
            }
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
