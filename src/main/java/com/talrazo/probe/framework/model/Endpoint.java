/*
 * Describes one API call: the request details (path, HTTP method, base URL, auth and pagination
 * kinds, parameter strings) and what to read back. What it reads back is held as ordered lists of
 * response headers, response bodies, body mappings and payload entries. Each setter and add method
 * returns this for chaining, and each list getter returns the live list. A MonitorDefinition
 * stores endpoints keyed by the value of getName at the moment they are added.
 */
package com.talrazo.probe.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint block inside a monitorDefinition.
 * Describes how to fetch data from a single API endpoint.
 */
public class Endpoint {

    private String name;
    private String path;
    /**
     * The method is kept as free text; nothing here checks that it is a valid HTTP verb.
     */
    private String method;
    private String baseUrl;
    private String responseType;
    private String paginationType;
    private String authType;
    /**
     * The three parameter fields are single unparsed strings; any splitting into parts happens
     * outside this class.
     */
    private String baseUrlParams;
    private String pathParams;
    private String rowParams;
    /**
     * A plain boolean, so it reads false until setResponseCode(true) is called.
     */
    private boolean responseCode;

    /**
     * All five lists are created with the object, so every add method can append at once. Each
     * keeps insertion order and allows duplicates.
     */
    private List<Header> headers = new ArrayList<>();
    private List<ResponseHeader> responseHeaders = new ArrayList<>();
    private List<ResponseBody> responseBodies = new ArrayList<>();
    private List<ResponseBodyMapping> responseBodyMappings = new ArrayList<>();
    private List<PayLoad> payLoads = new ArrayList<>();

    public Endpoint() { }

    /**
     * The name matters beyond this object, because MonitorDefinition.addEndpoint uses it as the
     * map key.
     */
    public Endpoint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Renaming an endpoint that is already in a MonitorDefinition does not change its map key, so
     * lookups by the new name will miss it.
     */
    public Endpoint setName(String n) {
        this.name = n;
        return this;
    }

    public String getPath() {
        return path;
    }

    public Endpoint setPath(String p) {
        this.path = p;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public Endpoint setMethod(String m) {
        this.method = m;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Endpoint setBaseUrl(String b) {
        this.baseUrl = b;
        return this;
    }

    public String getResponseType() {
        return responseType;
    }

    public Endpoint setResponseType(String r) {
        this.responseType = r;
        return this;
    }

    public String getPaginationType() {
        return paginationType;
    }

    public Endpoint setPaginationType(String p) {
        this.paginationType = p;
        return this;
    }

    public String getAuthType() {
        return authType;
    }

    public Endpoint setAuthType(String a) {
        this.authType = a;
        return this;
    }

    public String getBaseUrlParams() {
        return baseUrlParams;
    }

    public Endpoint setBaseUrlParams(String b) {
        this.baseUrlParams = b;
        return this;
    }

    public String getPathParams() {
        return pathParams;
    }

    public Endpoint setPathParams(String p) {
        this.pathParams = p;
        return this;
    }

    public String getRowParams() {
        return rowParams;
    }

    public Endpoint setRowParams(String r) {
        this.rowParams = r;
        return this;
    }

    public boolean isResponseCode() {
        return responseCode;
    }

    public Endpoint setResponseCode(boolean r) {
        this.responseCode = r;
        return this;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public Endpoint addHeader(Header h) {
        this.headers.add(h);
        return this;
    }

    public List<ResponseHeader> getResponseHeaders() {
        return responseHeaders;
    }

    public List<ResponseBody> getResponseBodies() {
        return responseBodies;
    }

    public Endpoint addResponseBody(ResponseBody b) {
        this.responseBodies.add(b);
        return this;
    }

    /**
     * Appends in call order; unlike the other lists, it is declared before responseBodies but its
     * add method comes after addResponseBody.
     */
    public Endpoint addResponseHeader(ResponseHeader h) {
        this.responseHeaders.add(h);
        return this;
    }

    public List<ResponseBodyMapping> getResponseBodyMappings() {
        return responseBodyMappings;
    }

    public Endpoint addResponseBodyMapping(ResponseBodyMapping m) {
        this.responseBodyMappings.add(m);
        return this;
    }

    public List<PayLoad> getPayLoads() {
        return payLoads;
    }

    public Endpoint addPayLoad(PayLoad p) {
        this.payLoads.add(p);
        return this;
    }
}
