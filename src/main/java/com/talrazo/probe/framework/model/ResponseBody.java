/*
 * Describes one key to read from a response body, with a flag and a target key for copying the
 * value into the default API attributes. It also carries an optional prefix, and a second flag
 * records whether that prefix was ever set.
 */
package com.talrazo.probe.framework.model;

/**
 * A responseBody block - sub-element of an endpoint.
 * Describes the key to fetch from the response body.
 */
public class ResponseBody {

    private String key;
    private boolean updateDefaultApiAttributes;
    private String updateDefaultApiAttributeKey;
    private String prefix;
    /**
     * Needed because getPrefix cannot tell "never set" from "set to empty" on its own.
     */
    private boolean prefixSet;

    public ResponseBody() { }

    /**
     * Leaves the prefix unset: getPrefix() returns null and isPrefixSet() returns false.
     */
    public ResponseBody(String key, boolean updateDefaultApiAttributes) {
        this.key = key;
        this.updateDefaultApiAttributes = updateDefaultApiAttributes;
    }

    public String getKey() {
        return key;
    }

    public ResponseBody setKey(String k) {
        this.key = k;
        return this;
    }

    public boolean isUpdateDefaultApiAttributes() {
        return updateDefaultApiAttributes;
    }

    public ResponseBody setUpdateDefaultApiAttributes(boolean u) {
        this.updateDefaultApiAttributes = u;
        return this;
    }

    public String getUpdateDefaultApiAttributeKey() {
        return updateDefaultApiAttributeKey;
    }

    public ResponseBody setUpdateDefaultApiAttributeKey(String k) {
        this.updateDefaultApiAttributeKey = k;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isPrefixSet() {
        return prefixSet;
    }

    /**
     * Turns null into an empty string and always marks the prefix as set. For example,
     * setPrefix(null) makes getPrefix() return an empty string and isPrefixSet() return true,
     * whereas never calling it gives null and false.
     */
    public ResponseBody setPrefix(String p) {
        this.prefix = (p == null) ? "" : p;
        this.prefixSet = true;
        return this;
    }
}
