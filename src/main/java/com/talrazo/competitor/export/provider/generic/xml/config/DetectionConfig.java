/*
 * Immutable holder of an endpoint, a field name and a contains value, each read through a getter.
 * It does no checking or matching itself.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

public class DetectionConfig {

    private final String endpoint;
    private final String field;
    private final String contains;

    public DetectionConfig(String endpoint, String field, String contains) {
        this.endpoint = endpoint;
        this.field = field;
        this.contains = contains;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getField() {
        return field;
    }

    public String getContains() {
        return contains;
    }

}
