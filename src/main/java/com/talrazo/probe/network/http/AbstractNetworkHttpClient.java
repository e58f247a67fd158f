/*
 * Sends HTTP requests to one URL made from the base network URL, a module segment and a servlet
 * path, and runs as a Runnable. run calls transferData, which calls invoke once per zip file for
 * FILE and once otherwise. Each invoke gets a configured connection, sends a GET, POST or
 * multipart POST, updates the server offset and passes the result or error to handleResponse.
 * Subclasses supply the connection, context, timeout, headers, params, file part and the before
 * and finally hooks. The first connection of a run is kept so it can be shut down when the run
 * ends.
 */
package com.talrazo.probe.network.http;

import com.manageengine.eum.agent.util.S247PollerCommunicationUtil;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.http.HttpMethod;
import com.talrazo.probe.network.file.uploader.ServerFileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.json.JSONObject;

public abstract class AbstractNetworkHttpClient implements Runnable {

    /**
     * Fixed at construction; it picks both the loop in transferData and the request type in
     * invoke.
     */
    private HttpMethod method = null;

    protected String url;

    /**
     * The path and query part of url, used as the request target on every call; it stays null if
     * url cannot be parsed.
     */
    protected String urlFile;

    /**
     * Holds the first connection a run opens, so run's finally block can shut it down.
     */
    private HttpClientInterface connection;

    public AbstractNetworkHttpClient(String servletUrl, HttpMethod method) {
        this(null, servletUrl, method);
    }

    public AbstractNetworkHttpClient(String module, String servletUrl, HttpMethod method) {
        // Calls the overridable getModuleUrlPrefix during construction only when module is null;
        // e.g. with base B, a null module, prefix "network" and servlet "upload", url becomes
        // "B/network/upload".
        this.url = S247PollerCommunicationUtil.getPlusNetworkUrl() + "/" + (module != null ? module : getModuleUrlPrefix()) + "/" + servletUrl;
        this.method = method;
        try {
            // A malformed url is only printed, so construction still succeeds with a null urlFile.
            this.urlFile = new URL(url).getFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected abstract String getModuleUrlPrefix();

    public abstract void doBeforeInvokingUrl(String zipFile);

    @Override
    public void run() {
        try {
            transferData();
        } finally {
            // Shuts down with the same context string given to setContext, then clears the field
            // so the next run stores a new first connection.
            if(connection != null) {
                connection.shutdown(getContext());
                connection = null;
            }
        }
    }

    public abstract List<String> getZipFiles();

    protected void transferData() {
        try {
            // For FILE, invoke runs once for each path from getZipFiles, in list order; for other
            // methods it runs once with a null zip.
            if(method == HttpMethod.FILE) {
                List<String> zipFilesList = getZipFiles();
                for(String zipFile:zipFilesList) {
                    invoke(zipFile);
                }
            } else {
                invoke();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            doFinally();
        }
    }

    public abstract void doFinally();

    public void invoke() {
         invoke(null);
    }

    public void invoke(String zipFile) {
        // Runs before the connection exists and outside the try, so an exception from this hook
        // leaves invoke without calling handleResponse.
        doBeforeInvokingUrl(zipFile);
        Response response = null;
        Throwable throwable = null;
        HttpClientInterface connection = null;
        try {
            // A new connection is configured on every invoke; only the first of a run is kept in
            // the field, and later ones stay local to their call.
            connection = getConnection0();
            if (this.connection == null) {
                this.connection = connection;
            }
            // There is no default branch, so any other method value sends nothing and leaves
            // response null.
            switch (method) {
                case GET:
                    response = doGet(connection);
                    break;
                case POST:
                    response = doPost(connection);
                    break;
                case FILE:
                    response = doPostFile(connection, zipFile);
                    break;
            }
        } catch (Throwable thr) {
            // A request failure is logged and passed on to handleResponse rather than rethrown, so
            // a FILE loop goes on to the next zip.
            throwable = thr;
            logRequestFailure(connection, thr);
        }
        long pollerTime = System.currentTimeMillis();
        // Runs on failure too, with a null response.
        NetworkObjectHolder.setServerPollerOffset(response, pollerTime);
        handleResponse(response, zipFile, throwable);
    }

    public abstract HttpClientInterface getConnection();

    protected abstract String getContext();

    protected abstract void handleResponse(Response response, String zipFile, Throwable error);

    public Response doGet(HttpClientInterface connection) throws Exception {
        return connection.Get(urlFile, getGetParams(), getHeaders());
    }

    public Response doPost(HttpClientInterface connection) throws Exception {
        return connection.Post(urlFile, getPostParams(), getHeaders());
    }

    public Response doPostFile(HttpClientInterface connection, String zipFile) throws Exception {
        return connection.PostMultipart(urlFile, getPostParams(), getPostFile0(zipFile), getHeaders());
    }

    protected boolean isSuccess(Response response, Throwable error) {
        // Success needs no error, a non-null response and status exactly 200; for example, a 204
        // counts as a failure.
        return !isExceptionOrError(error) && response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK;
    }

    protected boolean isExceptionOrError(Throwable thr) {
        return thr != null;
    }

    protected String getResponse(Response response) throws Exception {
        byte[] rspData = response.getData();
        // Decodes with the platform default charset.
        return new String(rspData);
    }

    protected JSONObject getResponseAsJSON(Response response) throws Exception {
        return new JSONObject(getResponse(response));
    }

    protected HttpClientInterface getConnection0() throws Exception {
        HttpClientInterface connection = getConnection();
        Properties connectionProps = new Properties();
        // Properties are collected first and applied only if at least one was set; the timeout,
        // context and proxy are set after them.
        if (ServerFileUploaderConfig.isHttp2Enabled()) {
            connectionProps.put("httpversion", "h2");
        }

        Integer maxConnectionsPerRoute = getMaxConnectionsPerRoute();
        if (maxConnectionsPerRoute != null) {
            connectionProps.put("maxConnPerRoute", maxConnectionsPerRoute);
        }
        // With HTTP/2 off and no per-route limit, setConnectionProperties is never called.
        if(!connectionProps.isEmpty()) {
            connection.setConnectionProperties(connectionProps);
        }
        Integer socketTimeout = getSocketTimeout();
        if(socketTimeout != null) {
            connection.setSOTimeOut(socketTimeout);
        }
        connection.setContext(getContext());
        if (ServerAgentConstants.isProxyNeeded()) {
            setProxy(connection);
        }
        return connection;
    }

    protected abstract Integer getSocketTimeout();

    protected Integer getMaxConnectionsPerRoute() {
        return null;
    }

    private void logRequestFailure(HttpClientInterface connection, Throwable thr) {
        EUMLog.log("console", "Request failed | url : " + url);
        EUMLog.printStackTrace("console", thr);
        List<String> eventTimeLine = connection != null ? connection.getEventTimeLine() : null;
        if (eventTimeLine != null && !eventTimeLine.isEmpty()) {
            EUMLog.log("console", "Event timeline : " + eventTimeLine);
        }
    }

    private void setProxy(HttpClientInterface connection) throws Exception {
        String host = ServerAgentConstants.getProxyHost();
        // A non-numeric proxy port throws NumberFormatException here, which invoke's catch turns
        // into a failed request.
        int port = Integer.parseInt(ServerAgentConstants.getProxyPort());
        String proxyUser = ServerAgentConstants.getProxyUser();
        String proxyPwd = ServerAgentConstants.getProxyPwd();
        connection.setProxyDetails(host, port, proxyUser, proxyPwd);
    }

    private NVPair[] getHeaders() {
        List<NVPair> headersList = new ArrayList<>();
        Map<String, String> reqHeaders = getReqHeaders();
        // Empty or null header maps give an empty array, not null.
        if(reqHeaders != null && !reqHeaders.isEmpty()) {
            reqHeaders.forEach((key, val) -> headersList.add(new NVPair(key, val)));
        }
        return headersList.toArray(new NVPair[]{});
    }

    /**
     * Custom headers go into the map returned by getDefaultHeaders, so that map must be non-null
     * and mutable; a custom value replaces a default with the same key.
     */
    private Map<String, String> getReqHeaders() {
        Map<String, String> reqHeaders = getDefaultHeaders();
        Map<String, String> customHeaders = getCustomHeaders();
        if(customHeaders != null && !customHeaders.isEmpty()) {
            reqHeaders.putAll(customHeaders);
        }
        return reqHeaders;
    }

    public abstract Map<String, String> getDefaultHeaders();

    public abstract Map<String, String> getCustomHeaders();

    private String getGetParams() {
        Map<String, String> reqParams = getReqParams();
        StringJoiner params = new StringJoiner("&");
        // Keys and values are joined without URL encoding, in map iteration order; e.g. {a=1, b=2}
        // gives "a=1&b=2".
        reqParams.forEach((key, val) -> params.add(key + "=" + val));
        return params.toString();
    }

    private NVPair[] getPostParams() {
        List<NVPair> paramsList = new ArrayList<>();
        Map<String, String> reqParams = getReqParams();
        reqParams.forEach((name, value) -> paramsList.add(new NVPair(name, value)));
        return paramsList.toArray(new NVPair[]{});
    }

    /**
     * Same merge rule as headers: getDefaultParams must return a non-null, mutable map, and custom
     * values override defaults.
     */
    private Map<String, String> getReqParams() {
        Map<String, String> reqParams = getDefaultParams();
        Map<String, String> customParams = getCustomParams();
        if(customParams != null && !customParams.isEmpty()) {
            reqParams.putAll(customParams);
        }
        return reqParams;
    }

    public abstract Map<String, String> getDefaultParams();

    public abstract Map<String, String> getCustomParams();

    private MultipartNVPair[] getPostFile0(String zipFilePath) {
        // The multipart body carries exactly one file part, the one getPostFile returns.
        MultipartNVPair[] multiPartEntity = new MultipartNVPair[1];
        multiPartEntity[0] = getPostFile(zipFilePath);
        return multiPartEntity;
    }

    public abstract MultipartNVPair getPostFile(String zipFilePath);
}
