package com.talrazo.probe.framework.model;

/**
 * A header block - sub-element of defaultApiAttributes or of an endpoint.
 * The value may hold {0},{1}... placeholders filled from the config keys listed in valueParams.
 */
public class Header {

    private String key;
    private String value;
    /**
     * Comma list of config keys; the i-th key fills {i} in the value.
     */
    private String valueParams;
    private String loadFrom;
    private boolean mandatory;

    public Header() { }

    public String getKey() {
        return key;
    }

    public Header setKey(String k) {
        this.key = k;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Header setValue(String v) {
        this.value = v;
        return this;
    }

    public String getValueParams() {
        return valueParams;
    }

    public Header setValueParams(String v) {
        this.valueParams = v;
        return this;
    }

    public String getLoadFrom() {
        return loadFrom;
    }

    public Header setLoadFrom(String l) {
        this.loadFrom = l;
        return this;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public Header setMandatory(boolean m) {
        this.mandatory = m;
        return this;
    }
}
