/*
 * Abstract base for WLC servlet calls that passes the servlet URL and HTTP method to the parent
 * client and supplies "wlc" as the module URL prefix.
 */
package com.talrazo.probe.wlc.util;

import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.netflow.http.NetflowHttpClient;

/**
 * HTTP client for WLC module servlet calls.
 */
public abstract class WLCHttpClient extends NetflowHttpClient {

    public WLCHttpClient(String servletUrl, HttpMethod method) {
        super(servletUrl, method);
    }

    @Override
    protected String getModuleUrlPrefix() {
        return "wlc";
    }
}
