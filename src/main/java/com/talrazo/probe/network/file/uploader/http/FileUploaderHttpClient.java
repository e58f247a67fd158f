/*
 * Runs the upload request cycle it inherits, but takes its connection, zip list, headers, params
 * and file part from a delegate client. The subclass's isOldUrl() picks the delegate: an
 * OldNetworkHttpClient or a NetworkHttpClient. Each delegate's handleResponse is empty because
 * responses reach this object's own handleResponse. The default headers add the upload config's
 * last-updated time on top of the delegate's headers.
 */
package com.talrazo.probe.network.file.uploader.http;

import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.file.uploader.ServerFileUploaderConfig;
import com.talrazo.probe.network.http.AbstractNetworkHttpClient;
import com.talrazo.probe.network.http.NetworkHttpClient;
import com.talrazo.probe.network.http.OldNetworkHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FileUploaderHttpClient extends AbstractNetworkHttpClient {

    AbstractNetworkHttpClient httpClient;

    public FileUploaderHttpClient(String module, String servletUrl, HttpMethod method) {
        super(module, servletUrl, method);
        // isOldUrl() is abstract and runs here inside the constructor, before a subclass's own
        // fields are initialized, so its answer must not depend on them.
        setHttpClient(servletUrl, module, method);
    }

    private void setHttpClient(String servletUrl, String module, HttpMethod method) {
        if(isOldUrl()) {
            // The delegate is built with the same module, servlet URL and method, so its url
            // matches the one the superclass constructor built.
            httpClient = new OldNetworkHttpClient(module, servletUrl, method) {
                @Override
                protected void handleResponse(Response response, String zipFile, Throwable error) {
                    //do nothing
                }
            };
        } else {
            httpClient = new NetworkHttpClient(module, servletUrl, method) {
                @Override
                protected void handleResponse(Response response, String zipFile, Throwable error) {
                    //do nothing
                }
            };
        }

    }

    protected abstract boolean isOldUrl();

    @Override
    protected String getModuleUrlPrefix() {
        // Used only when module is null; the superclass then builds "<base>//<servlet>" with an
        // empty segment.
        return "";
    }

    @Override
    public HttpClientInterface getConnection() {
        // Each call returns whatever the delegate creates; NetworkHttpClient and its subclass
        // create a new connection per call.
        return httpClient.getConnection();
    }

    @Override
    public List<String> getZipFiles() {
        return httpClient.getZipFiles();
    }

    @Override
    public Map<String, String> getDefaultHeaders() {
        // A fresh map is built on each call, so getReqHeaders can putAll custom headers into it
        // without changing the delegate's map; the config-time entry is put last and wins on a key
        // clash.
        return new HashMap<String, String>() {{
            putAll(httpClient.getDefaultHeaders());
            put("file_uploader_config_time", Long.toString(ServerFileUploaderConfig.getLastUpdatedTime()));
        }};
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return httpClient.getCustomHeaders();
    }

    @Override
    public Map<String, String> getDefaultParams() {
        return httpClient.getDefaultParams();
    }

    @Override
    public Map<String, String> getCustomParams() {
        return httpClient.getCustomParams();
    }

    @Override
    public MultipartNVPair getPostFile(String zipFilePath) {
        return httpClient.getPostFile(zipFilePath);
    }
}
