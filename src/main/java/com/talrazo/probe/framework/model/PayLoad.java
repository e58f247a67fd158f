/*
 * Describes one request-payload entry as six independent strings: a key, and a literal value or a
 * source with a response key to read from. It also names an encryption kind and a parent. There is
 * no explicit constructor, so every field starts null, and setters return this for chaining.
 */
package com.talrazo.probe.framework.model;

/**
 * A payLoad block - sub-element of an endpoint. Declares entries added to the request
 * payload when fetching data.
 */
public class PayLoad {

    private String key;
    private String source;
    private String keyToFetchFromResponse;
    /**
     * Only the name of the encryption is stored; nothing in this class encrypts anything.
     */
    private String encryption;
    private String value;
    /**
     * Holds a parent key as plain text; nesting is not checked here.
     */
    private String parent;

    public String getKey() {
        return key;
    }

    public PayLoad setKey(String k) {
        this.key = k;
        return this;
    }

    public String getSource() {
        return source;
    }

    public PayLoad setSource(String s) {
        this.source = s;
        return this;
    }

    public String getKeyToFetchFromResponse() {
        return keyToFetchFromResponse;
    }

    public PayLoad setKeyToFetchFromResponse(String k) {
        this.keyToFetchFromResponse = k;
        return this;
    }

    public String getEncryption() {
        return encryption;
    }

    public PayLoad setEncryption(String e) {
        this.encryption = e;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PayLoad setValue(String v) {
        this.value = v;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public PayLoad setParent(String p) {
        this.parent = p;
        return this;
    }
}
