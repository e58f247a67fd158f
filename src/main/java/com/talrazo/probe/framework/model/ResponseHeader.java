/*
 * Names a response header to read, with a flag and a target key for copying its value into the
 * default API attributes. Setters return this for chaining.
 */
package com.talrazo.probe.framework.model;

/**
 * A responseHeader block - sub-element of an endpoint.
 * Describes the response header key to fetch.
 */
public class ResponseHeader {

    private String key;
    private boolean updateDefaultApiAttributes;
    /**
     * Stays null unless set, even when the flag is true; the two-argument constructor does not
     * fill it.
     */
    private String updateDefaultApiAttributeKey;

    public ResponseHeader() { }

    /**
     * Sets only the key and the flag; call setUpdateDefaultApiAttributeKey afterwards if a target
     * key is needed.
     */
    public ResponseHeader(String key, boolean updateDefaultApiAttributes) {
        this.key = key;
        this.updateDefaultApiAttributes = updateDefaultApiAttributes;
    }

    public String getKey() {
        return key;
    }

    public ResponseHeader setKey(String k) {
        this.key = k;
        return this;
    }

    public boolean isUpdateDefaultApiAttributes() {
        return updateDefaultApiAttributes;
    }

    public ResponseHeader setUpdateDefaultApiAttributes(boolean u) {
        this.updateDefaultApiAttributes = u;
        return this;
    }

    public String getUpdateDefaultApiAttributeKey() {
        return updateDefaultApiAttributeKey;
    }

    public ResponseHeader setUpdateDefaultApiAttributeKey(String k) {
        this.updateDefaultApiAttributeKey = k;
        return this;
    }
}
