/*
 * Pairs a response-body key with a flag saying whether the value should update the default API
 * attributes. It has a chaining setter for each of the two fields.
 */
package com.talrazo.probe.framework.model;

/**
 * A responseBodyMapping block - sub-element of an endpoint.
 * Maps a response body key.
 */
public class ResponseBodyMapping {

    private String key;
    private boolean updateDefaultApiAttributes;

    /**
     * Leaves the key null and the flag false.
     */
    public ResponseBodyMapping() { }

    /**
     * Sets both fields at once. Unlike ResponseBody and ResponseHeader, there is no separate
     * target key, so the mapping key alone identifies what to update.
     */
    public ResponseBodyMapping(String key, boolean updateDefaultApiAttributes) {
        this.key = key;
        this.updateDefaultApiAttributes = updateDefaultApiAttributes;
    }

    public String getKey() {
        return key;
    }

    public ResponseBodyMapping setKey(String k) {
        this.key = k;
        return this;
    }

    public boolean isUpdateDefaultApiAttributes() {
        return updateDefaultApiAttributes;
    }

    public ResponseBodyMapping setUpdateDefaultApiAttributes(boolean u) {
        this.updateDefaultApiAttributes = u;
        return this;
    }
}
