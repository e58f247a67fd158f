/*
 * Abstract NCMHttpClient subclass that sets the module URL prefix to "ipam" and leaves the rest of
 * each request to subclasses.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.ncm.util.NCMHttpClient;
import com.talrazo.probe.netflow.http.HttpMethod;

public abstract class IPAMHttpClient extends NCMHttpClient {

    public IPAMHttpClient(String servletUrl, HttpMethod method) {
        super(servletUrl, method);
    }

    @Override
    protected String getModuleUrlPrefix() {
        return "ipam";
    }
}
