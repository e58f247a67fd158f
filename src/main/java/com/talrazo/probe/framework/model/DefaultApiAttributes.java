/*
 * Keeps an ordered list of default headers: addHeader appends one and returns this, and getHeaders
 * exposes that same live list.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * defaultApiAttributes block. Holds the default headers.
 */
public class DefaultApiAttributes {

    private List<Header> headers = new ArrayList<>();

    public List<Header> getHeaders() {
        return headers;
    }

    public DefaultApiAttributes addHeader(Header h) {
        this.headers.add(h);
        return this;
    }
}
