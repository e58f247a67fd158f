/*
 * Base client for the current URL scheme: the module segment "network", a new HttpConnection5 per
 * getConnection call, browser-like default headers and identity params. The file part is named
 * "zip_file". The timeout and custom maps are null and the hooks do nothing; subclasses still
 * supply handleResponse.
 */
package com.talrazo.probe.network.http;

import com.manageengine.eum.agent.util.PollerConfigUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient5.HttpConnection5;
import com.talrazo.probe.netflow.http.HttpMethod;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NetworkHttpClient extends AbstractNetworkHttpClient {

    public NetworkHttpClient(String module, String servletUrl, HttpMethod method) {
        super(module, servletUrl, method);
    }

    public NetworkHttpClient(String servletUrl, HttpMethod method) {
        super(servletUrl, method);
    }

    @Override
    protected String getModuleUrlPrefix() {
        return "network";
    }

    @Override
    public HttpClientInterface getConnection() {
        // A new connection object on each call, so each invoke in AbstractNetworkHttpClient
        // configures its own.
        return new HttpConnection5(url);
    }

    @Override
    protected Integer getSocketTimeout() {
        // Null makes getConnection0 skip setSOTimeOut, leaving the connection's own default.
        return null;
    }

    @Override
    protected String getContext() {
        // For example "NetworkHttpClient@1b6d3586"; run passes the same string to shutdown as
        // getConnection0 gave to setContext, so it must not change for one instance.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public void doBeforeInvokingUrl(String zipFile) {
        //do nothing
    }

    @Override
    public List<String> getZipFiles() {
        return null;
    }

    @Override
    public Map<String, String> getDefaultHeaders() {
        String s247cnHeader = PollerConfigUtil.getClusterName();
        // A new mutable map on each call, as getReqHeaders requires; the s247cn header is added
        // only when the cluster name is non-null and non-empty.
        return new HashMap<String, String>() {{
            put("Pragma", "no-cache");
            put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            put("Connection", "Keep-Alive");
            put("Accept-Language", "en-us");
            if (s247cnHeader != null && !s247cnHeader.isEmpty()) {
                put("s247cn", s247cnHeader);
            }
        }};
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return null;
    }

    @Override
    public Map<String, String> getDefaultParams() {
        // Fresh mutable map so getReqParams can merge custom params into it; category is turned
        // into text with String.valueOf.
        return new HashMap<String, String>() {{
            put("user_id", ServerAgentConstants.getCustomerID());
            put("poller_id", ServerAgentConstants.getAgentUniqueID());
            put("category", String.valueOf(ServerAgentConstants.getCategory()));
        }};
    }

    @Override
    public Map<String, String> getCustomParams() {
        return null;
    }

    @Override
    public MultipartNVPair getPostFile(String zipFilePath) {
        return new MultipartNVPair("zip_file", new File(zipFilePath));
    }

    @Override
    public void doFinally() {
        // do nothing
    }
}
