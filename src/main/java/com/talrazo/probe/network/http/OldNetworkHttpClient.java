/*
 * Client for the old URL scheme, built on NetworkHttpClient. It sends the identity values custID,
 * agentUniqueID and category both as headers and as params. It names the uploaded file part
 * "ZIP_FILE".
 */
package com.talrazo.probe.network.http;

import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.talrazo.probe.netflow.http.HttpMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class OldNetworkHttpClient extends NetworkHttpClient {

    public OldNetworkHttpClient(String servletUrl, HttpMethod method) {
        super(servletUrl, method);
    }

    public OldNetworkHttpClient(String module, String servletUrl, HttpMethod method) {
        super(module, servletUrl, method);
    }

    @Override
    public Map<String, String> getDefaultHeaders() {
        // The parent's headers are copied first, so the identity entries added after them win on a
        // key clash.
        Map<String, String> parentDefaultHeaders = super.getDefaultHeaders();
        return new HashMap<String,String>() {{
            putAll(parentDefaultHeaders);
            put("custID", ServerAgentConstants.getCustomerID());
            put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
            put("category", String.valueOf(ServerAgentConstants.getCategory()));
        }};
    }

    @Override
    public HashMap<String, String> getDefaultParams() {
        return new HashMap<String, String>() {{
            put("custID", ServerAgentConstants.getCustomerID());
            put("agentUniqueID", ServerAgentConstants.getAgentUniqueID());
            put("category", String.valueOf(ServerAgentConstants.getCategory()));
        }};
    }

    @Override
    public MultipartNVPair getPostFile(String zipFilePath) {
        // The part name is upper case, unlike the parent's "zip_file".
        return new MultipartNVPair("ZIP_FILE", new File(zipFilePath));
    }
}
