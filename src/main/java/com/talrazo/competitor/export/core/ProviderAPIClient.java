/*
 * Provides the shared HTTP layer that provider-specific subclasses build on to call a remote API
 * over Apache HttpClient 5. The public get/post helpers wrap a request-building lambda and pass it
 * to execute(). execute() logs in once, paces and sends the request, logs in again and resends
 * once when the session looks expired, retries throttled responses, and records any 401/403 that
 * remains. send() buffers each response into a ProviderResponse and writes the call to the HAR
 * recorder when one is set. executeRaw() is the transport shared by every path: it attaches the
 * cookie store and timeouts, and after a first connectivity failure it can switch the base URL
 * scheme for good. Cookies, requestSpec, call labels, login flags, the pacing slot and the
 * throttle flag all live on the instance, and only the pacing-slot reservation takes a lock.
 */
package com.talrazo.competitor.export.core;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.util.Util;
import com.talrazo.competitor.export.core.error.ExportErrorClassifier;
import com.talrazo.competitor.export.core.error.ExportErrorCodes;
import com.talrazo.competitor.export.core.error.ExportErrorTracker;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.model.ExportRequest;
import com.talrazo.competitor.export.provider.generic.xml.config.ThrottleConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Thin wrapper around Http5Request.
 * Manages HttpClient creation, cookie store, and session-expiry detection.
 *
 * Two authentication models are supported:
 *   1. Cookie / token session  — login() captures cookies via BasicCookieStore
 *   2. Per-request headers     — subclass overrides injectAuth() to inject
 *      tokens or API keys into every request
 *
 * Subclasses override isSessionExpired() to detect expiry in their auth scheme
 * (HTTP 401/403, token error field, etc.) and login() to refresh credentials.
 */
public abstract class ProviderAPIClient {

    /** Mutable per-request state threaded through the auth and build-request lambdas. */
    public static class RequestSpec {
        /**
         * buildBaseRequest passes this list object itself to Http5Request whenever it is
         * non-empty.
         */
        public final List<Header>       headers = new ArrayList<>();
        /**
         * getWithParams and postQueryParams copy this list before adding their own pairs, so
         * call-specific pairs never build up here.
         */
        public final List<NameValuePair> params = new ArrayList<>();
    }

    // RequestSpec accumulates headers/params as the execute pipeline builds a request.
    protected RequestSpec requestSpec = new RequestSpec();

    // Throttling configured via setThrottleConfig().
    protected ThrottleConfig throttleConfig = ThrottleConfig.defaults();

    // Cookie store — subclasses may read values after a successful login
    protected BasicCookieStore cookieStore = new BasicCookieStore();

    /**
     * url() prepends this to relative paths. executeRaw may swap it to the other scheme, so
     * readers always see the current value.
     */
    protected String baseUrl;         // e.g. "https://host"
    /**
     * url() places this between the base URL and any relative path that does not start with "/".
     */
    protected String parentPath;      // e.g. "api/history"
    /**
     * Read by buildHttpClient, which also runs after every scheme swap, so the rebuilt client
     * keeps the same trust setting.
     */
    protected final boolean trustSelfSigned;

    /** The active export run. */
    protected ExportRequest exportRequest;

    /**
     * executeRaw reassigns this whenever the base URL scheme changes, so any code holding the old
     * reference misses the swap.
     */
    protected CloseableHttpClient httpClient;

    /** HAR recorder; every recorded call goes through recordCall(). */
    protected HarRecorder harRecorder;

    /** Classified-error accumulator for the export run. Records transport failures, login
     *  failures and auth (401/403) responses; exposed via {@link #getErrorTracker()}. */
    protected final ExportErrorTracker errorTracker = new ExportErrorTracker();

    /** Sequence number for HAR step ids of calls that carry no step label. */
    private final AtomicInteger authSeq = new AtomicInteger();

    /** Current call-log label — set before each provider call ({@link #setCallLabel});
     *  null for login / auth calls, which get a sequence-numbered "auth" label instead. */
    private String labelFetchId, labelStepId, labelEndpoint;

    /** FAST-FAIL FLAG — set true when initial login fails. Prevents all downstream requests
     *  from executing. Checked at the top of execute() before any pacing/send logic.
     *  See execute() javadoc for detailed explanation. */
    private boolean isInitialLoginDone  = false;
    /**
     * This is set only by a failed initial login and never cleared, so from then on every
     * execute() on this instance returns null.
     */
    private boolean loginFailed        = false;
    /**
     * Once any response arrives this stays true, and protocol fallback is then never tried for
     * this instance.
     */
    private volatile boolean responseReceived = false;
    /**
     * Set before the alternate-scheme attempt and never cleared, even when that attempt fails, so
     * fallback happens at most once per instance.
     */
    private boolean protocolFallbackDone      = false;

    // Client-side rate pacing — see paceRequest()
    private long nextRequestSlotAt;

    // Effective throttle policy for the running resource (scheduler override else competitor
    // default); null = not yet set, in which case effectiveThrottle() falls back to {@link #throttleConfig}.
    private ThrottleConfig callThrottle;

    // Per-API-call counter (fetchId.stepId) — surfaces a competitor's rate-limit so operations can
    // retune the pacing/throttle.
    private final Map<String, Integer> labelCallCount = new HashMap<>();

    // Flipped to true ONCE a throttled response is observed; thereafter reactive pacing waits the
    // minRequestIntervalMillis gap for all subsequent calls.
    private volatile boolean throttleSeen = false;

    /**
     * buildHttpClient runs inside this constructor, before any subclass field initializers. An
     * override of it therefore sees subclass fields at their default values.
     */
    protected ProviderAPIClient(ExportRequest exportRequest, String baseUrl, String parentPath, boolean trustSelfSigned) {
        this.baseUrl         = stripTrailingSlash(baseUrl);
        this.parentPath      = stripTrailingSlash(parentPath);
        this.trustSelfSigned = trustSelfSigned;
        this.exportRequest = exportRequest;
        // trustSelfSigned and exportRequest are assigned first because buildHttpClient reads both
        // of them.
        this.httpClient      = buildHttpClient();
    }

    // ── Login (implemented per competitor) ──────────────────────────────────

    /**
     * Authenticate with the competitor and store cookies in {@link #cookieStore}.
     * Called by the framework before the first request and again on session expiry.
     * Subclass overrides this with base64 auth, CSRF token retrieval, etc.
     *
     * For token-based APIs (no session cookie) this method can be a no-op;
     * override {@link #injectAuth} instead to add per-request headers.
     */
    protected abstract void login() throws Exception;

    /**
     * Returns the current base URL, which reflects any protocol fallback already made.
     */
    public String getBaseUrl() { return baseUrl; }

    /** Resolves a path the same way the request helpers do (see {@link #url}). */
    public String resolveUrl(String path) { return url(path); }

    /** Sends a prepared request directly, bypassing login, pacing and throttle retries. */
    public ProviderResponse rawSend(Http5Request req) { return send(req); }

    /**
     * Like {@link #execute} but returns the raw {@link CloseableHttpResponse} — caller owns
     * {@code close()}.
     */
    public CloseableHttpResponse rawExecute(Http5Request req) throws Exception {
        // Taken before executeRaw so the recorded duration includes connection setup and any
        // fallback attempt.
        long t0 = System.currentTimeMillis();
        CloseableHttpResponse resp = executeRaw(req);
        if (harRecorder != null && resp != null) {
            // The body is recorded as an empty string and left unread. Unlike execute(), this path
            // does no login, pacing or throttle retry, and exceptions propagate without being
            // recorded in errorTracker.
            recordCall(req, resp.getCode(), "", headersToList(resp.getHeaders()), t0);
        }
        return resp;
    }

    // ── HAR capture (every outgoing call recorded here) ─────────────────────────

    public void setHarRecorder(HarRecorder recorder) { this.harRecorder = recorder; }

    /** Labels the NEXT provider call(s) as {fetchId}/{stepId} and endpoint-aware. */
    public void setCallLabel(String fetchId, String stepId, String endpoint) {
        // Labels persist until replaced, so they apply to every later call, including throttle
        // retries. A null fetchId sends calls to the "auth" HAR file.
        this.labelFetchId = fetchId;
        this.labelStepId = stepId;
        this.labelEndpoint = endpoint;
    }

    /** Records one call into the HAR: labelled fetch file, else the "auth" file. */
    private void recordCall(Http5Request req, int status, String respBody,
                           List<NameValuePair> respHeaders, long t0) {
        if (harRecorder == null || req == null) return;
        // The method, URL, headers and body that get recorded all come from this build. When it
        // yields null, nothing is recorded.
        HttpUriRequestBase raw = req.build();
        if (raw == null) return;
        // Unlabelled calls (login) go to the "auth" file with a sequence-numbered step id.
        String fetchId = labelFetchId != null ? labelFetchId : "auth";
        // Example: the third unlabelled POST to /login gets step id "3:POST /login". authSeq is
        // never reset, so numbering carries on across the initial login and any re-login.
        String stepId = labelStepId != null ? labelStepId
                : authSeq.incrementAndGet() + ":" + raw.getMethod() + " " + raw.getPath();
        // The duration runs up to now. When called from send(), it therefore covers reading and
        // buffering the response body.
        harRecorder.record(fetchId, stepId, raw.getMethod(), fullUrlOf(raw),
                null, headersToList(raw.getHeaders()), requestBodyOf(raw),
                status, respBody, respHeaders, t0, System.currentTimeMillis() - t0);
    }

    /** Complete URL the request actually hit; getRequestUri() is only the fallback. */
    private String fullUrlOf(HttpUriRequestBase raw) {
        // getUri() can throw on a malformed URI. The fallback, getRequestUri(), may hold only the
        // path.
        try { return raw.getUri().toString(); }
        catch (Exception e) { return raw.getRequestUri(); }
    }

    private String requestBodyOf(HttpUriRequestBase raw) {
        // Any failure while reading the request entity leaves the HAR body null rather than
        // aborting the recording.
        try { return raw.getEntity() != null ? EntityUtils.toString(raw.getEntity()) : null; }
        catch (Exception e) { return null; }
    }

    public BasicCookieStore getCookieStore()        { return cookieStore; }

    /** Run-scoped record of classified network/login errors. */
    public ExportErrorTracker getErrorTracker()     { return errorTracker; }

    /**
     * Applies authentication to the RequestSpec for token/header-based auth by handing it
     * to {@link #injectAuth}. Cookie/session-based auth is handled by the HttpClient cookie store.
     */
    public void applyAuth(RequestSpec spec) {
        // With the default injectAuth, this replaces requestSpec with the given spec. pacedSend
        // then hands that spec to every later request builder.
        injectAuth(spec);
    }

    /** Exposes the API base URL; same as {@link #getBaseUrl()}. */
    public String getApiBaseUrl()                   { return getBaseUrl(); }

    /** Identifies the RMM provider for strategy-level subtype branching. */
    public boolean isRmm()                          { return false; }

    /** Build a full URL from a path that is either absolute or relative to the base URL and parent path. */
    protected String url(String path) {
        // A null or empty path yields the base URL alone, without parentPath.
        if (path == null || path.isEmpty()) return getBaseUrl();
        // Absolute URLs pass through unchanged, so they ignore baseUrl, including a base URL
        // swapped by protocol fallback.
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return baseUrl + (path.startsWith("/") ? path
                             : parentPath.startsWith("/") ? parentPath + "/" + path
                             : "/" + parentPath + "/" + path);
    }

    private static String stripTrailingSlash(String s) {
        // A null value passes through as null.
        if (s == null) return null;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    // ── HttpClient construction ──────────────────────────────────────────────

    protected CloseableHttpClient buildHttpClient() {
        // Any exception during setup, such as a non-numeric proxy port or a failing SSL context
        // build, drops all customisation and returns a default client with no proxy.
        try {
            HttpClientBuilder builder = HttpClients.custom();

            // The custom connection manager is installed only in this branch. It accepts any
            // server certificate and skips hostname checks.
            if (trustSelfSigned) {
                builder.setConnectionManager(
                    PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(
                            SSLConnectionSocketFactoryBuilder.create()
                                .setSslContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                                .setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                                .build()
                        )
                        .build()
                );
            }

            // The proxy is opt-in per run. Only the connection parameter "use_proxy" turns it on,
            // and a missing key leaves it off.
            boolean useProxy = false;
            if (exportRequest != null && exportRequest.getConnectionParams().containsKey("use_proxy"))
                useProxy = Util.getBooleanValue(String.valueOf(exportRequest.getConnectionParams().get("use_proxy")), false);
            // A proxy is configured only when the run asks for one and the agent-wide setting also
            // reports that a proxy is needed.
            if (useProxy && ServerAgentConstants.isProxyNeeded()) {
                String proxyHost = ServerAgentConstants.getProxyHost();
                // A non-numeric port throws here. Control then reaches the outer catch, and the
                // client is built without any proxy.
                int proxyPort = Integer.parseInt(ServerAgentConstants.getProxyPort());
                String proxyUser = ServerAgentConstants.getProxyUser();
                String proxyPwd = ServerAgentConstants.getProxyPwd();
                // The NTLM domain and workstation come from system properties and default to empty
                // strings when unset.
                String domain = System.getProperty("proxy.ntlm.domain", "");
                String ws     = System.getProperty("proxy.ntlm.workstation", "");

                String username = proxyUser != null ? proxyUser : "";
                // A user given as "CORP\\svc" splits into domain "CORP" and username "svc". The
                // parsed domain overrides the system property.
                int i = username.indexOf("\\");
                if (i != -1) {
                    domain = username.substring(0, i);
                    username = username.substring(i + 1);
                }
                // A null password becomes an empty char array, so the credential objects always
                // receive a non-null array.
                char[] pwd = proxyPwd != null ? proxyPwd.toCharArray() : new char[0];

                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                // Scoping the credentials to the proxy's host and port keeps them from being
                // offered to the target server.
                AuthScope authScope = new AuthScope(proxyHost, proxyPort);

                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(authScope, new UsernamePasswordCredentials(username, pwd));
                credentialsProvider.setCredentials(authScope, new NTCredentials(username, pwd, ws, domain));

                builder.setProxy(proxy).setDefaultCredentialsProvider(credentialsProvider);
            }

            return builder.build();
        } catch (Exception e) {
            // This fallback client uses library defaults, so neither the trust setting nor the
            // proxy applies.
            return HttpClients.createDefault();
        }
    }

    // ── Session expiry detection (override per competitor) ───────────────────

    /**
     * Sets the RequestSpec that subsequent requests in {@link #execute} are built from.
     * Subclasses may override to add per-request headers or params, e.g.
     *
     * <pre>protected void injectAuth(RequestSpec spec) {
     *     spec.headers.add(new BasicHeader("Authorization", "Bearer " + token));
     * }</pre>
     */
    protected void injectAuth(RequestSpec spec) {
        // The default stores the given spec as requestSpec, which every later request builder
        // receives. An override that does not call super leaves requestSpec unchanged.
        this.requestSpec = spec;
    }

    /**
     * Returns true when the response indicates the current session is no longer valid
     * and login() should be called to refresh it.
     *
     * Default: HTTP 401 Unauthorized or 403 Forbidden.
     * Override for APIs that use different signals, e.g.:
     *   - body field: { "error": "Unauthorized" }
     *   - redirect to login page (HTTP 200 with HTML body)
     *   - custom status code from the competitor API
     */
    protected boolean isSessionExpired(ProviderResponse resp) {
        // Only the status code is checked. A 401/403 that survives the one re-login is later
        // recorded as an authentication failure by execute().
        return resp.getStatusCode() == 401 || resp.getStatusCode() == 403;
    }

    // ── Request execution — returns the raw HTTP response for direct streaming ──

    /**
     * Dispatches the request via the underlying HttpClient and returns the real response
     * so the caller can stream the body without buffering the whole payload first.
     * Body is NOT closed — ownership transfers to the caller, who MUST close the returned response.
     */
    protected CloseableHttpResponse executeRaw(Http5Request req) throws Exception {
        // The request is rebuilt on every call. A null build returns null, and send() treats that
        // as no response and records nothing.
        HttpUriRequestBase raw = req.build();
        if (raw == null) return null;
        // Fixed timeouts of 20 s to connect and 60 s to wait for a response replace any config on
        // the built request.
        raw.setConfig(org.apache.hc.client5.http.config.RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(20))
                .setResponseTimeout(Timeout.ofSeconds(60))
                .build());
        // A fresh context shares the instance cookie store. Login cookies therefore go out with
        // later requests, and cookies from responses are stored back.
        HttpClientContext ctx = HttpClientContext.create();
        ctx.setCookieStore(cookieStore);
        try {
            CloseableHttpResponse resp = httpClient.execute(raw, ctx);
            // Once set, this is never reset, which permanently rules out protocol fallback.
            this.responseReceived = true;
            if (harRecorder != null)
                CompetitorExportLog.log("APIClient", "Request sent for "+raw.getMethod()+" "+raw.getRequestUri()+" :  received status code: " + resp.getCode());
            return resp;
        } catch (Exception e) {
            // Bounded protocol fallback: if the configured scheme looks dead (connectivity
            // failure with NO response ever received from the device), retry once with the
            // alternate scheme (http<->https) + default port.
            // baseUrl is swapped permanently so subsequent calls/pagination follow the working
            // protocol; on the alternate attempt failing too, the ORIGINAL exception is rethrown
            // and the existing failure path (login failure / error tracking) proceeds unchanged.
            if (!responseReceived && !protocolFallbackDone
                    && ExportErrorClassifier.isProtocolFallbackCandidate(ExportErrorClassifier.classify(e))) {
                String altBase = alternateBaseUrl(baseUrl);
                String altUri;
                try {
                    // The request already carries the full original URI, so its scheme must be
                    // flipped too, not just baseUrl.
                    altUri = altBase == null ? null : alternateBaseUrl(raw.getUri().toString());
                } catch (Exception uriEx) {
                    // If the request URI cannot be read, the original connectivity exception is
                    // thrown instead of uriEx.
                    throw e;
                }
                if (altBase != null && altUri != null) {
                    String originalBase = baseUrl;
                    // Marked before the attempt, so a failing alternate attempt cannot trigger a
                    // second fallback.
                    protocolFallbackDone = true;
                    baseUrl = altBase;
                    // Subclasses are notified before the new client is built, so any cached copy
                    // of the base URL follows the swap.
                    onBaseUrlChanged();
                    httpClient = buildHttpClient();
                    CompetitorExportLog.log("APIClient", "Connectivity failure on "+originalBase+"; retrying with alternate protocol "+altBase);
                    raw.setUri(URI.create(altUri));
                    // The retry gets a new context but the same cookie store, so any cookies
                    // already held still apply.
                    HttpClientContext ctx2 = HttpClientContext.create();
                    ctx2.setCookieStore(cookieStore);
                    try {
                        CloseableHttpResponse resp2 = httpClient.execute(raw, ctx2);
                        responseReceived = true;
                        if (harRecorder != null)
                            CompetitorExportLog.log("APIClient", "Alternate protocol succeeded: "+raw.getMethod()+" "+raw.getRequestUri()+" :  received status code: " + resp2.getCode());
                        return resp2;
                    } catch (Exception retryEx) {
                        // Alternate scheme also failed — revert everything and surface the original error.
                        baseUrl = originalBase;
                        onBaseUrlChanged();
                        httpClient = buildHttpClient();
                        // The original exception is rethrown, not retryEx, so failure
                        // classification sees the first error.
                        throw e;
                    }
                }
            }
            throw e;
        }
    }

    /** The same host/path/query with the scheme flipped (http<->https) and a default port
     *  switched to the new scheme's default. null when the URL is not http(s). */
    private static String alternateBaseUrl(String url) {
        if (url == null) return null;
        boolean https = url.startsWith("https://");
        boolean http = !https && url.startsWith("http://");
        // Non-http(s) URLs return null, which makes executeRaw skip fallback entirely.
        if (!https && !http) return null;
        try {
            java.net.URI u = java.net.URI.create(url);
            String scheme = https ? "http" : "https";
            // getPort() returns -1 when no port is written. Nothing is then appended, and each
            // scheme uses its own default port.
            int port = u.getPort();
            int altPort = port;
            if (https && port == 443) altPort = 80;
            else if (http && port == 80) altPort = 443;
            // other ports are kept as-is
            StringBuilder sb = new StringBuilder(scheme).append("://").append(u.getHost());
            if (altPort > 0) sb.append(':').append(altPort);
            if (u.getRawPath() != null) sb.append(u.getRawPath());
            if (u.getRawQuery() != null) sb.append('?').append(u.getRawQuery());
            if (u.getRawFragment() != null) sb.append('#').append(u.getRawFragment());
            return sb.toString();
        } catch (Exception e) {
            return https ? "http://" + url.substring(8) : "https://" + url.substring(7);
        }
    }

    /** Hook for subclasses caching the base URL elsewhere; called whenever baseUrl changes. */
    protected void onBaseUrlChanged() {}

    // ── Request execution ────────────────────────────────────────────────────

    /**
     * Builds and executes the request and maps the response into a ProviderResponse DTO.
     * Cookies from this response are captured into cookieStore for subsequent requests.
     */
    protected ProviderResponse send(Http5Request req) {
        long t0 = System.currentTimeMillis();
        try {
            // Cookie values are captured before the call only when recording, so the HAR can show
            // which cookies this exchange added or changed.
            Map<String, String> preCookies = harRecorder != null ? cookieValues() : null;
            CloseableHttpResponse resp = executeRaw(req);
            // No request was built, so nothing is recorded and the caller gets null.
            if (resp == null) return null;
            try {
                org.apache.hc.core5.http.Header[] rawHeaders = resp.getHeaders();
                List<NameValuePair> respHeaders = headersToList(rawHeaders);
                // Cookies that are new or whose value changed are added as extra Set-Cookie pairs
                // to the recorded response headers. Removed cookies are not reported.
                if (preCookies != null) for (Cookie c : cookieStore.getCookies()) {
                    String before = preCookies.get(c.getName());
                    if (before == null || !before.equals(c.getValue()))
                        respHeaders.add(new BasicNameValuePair("Set-Cookie", c.getName()+"="+c.getValue()));
                }
                // The whole body is buffered as a string, and a missing entity gives "".
                // headersToMap keeps only the last value of a repeated header.
                ProviderResponse out = new ProviderResponse(
                        resp.getCode(),
                        resp.getEntity() != null ? EntityUtils.toString(resp.getEntity()) : "",
                        headersToMap(rawHeaders));
                recordCall(req, out.getStatusCode(), out.getBody(), respHeaders, t0);
                return out;
            } finally {
                // Closed only after the body has been read and the call recorded, on both success
                // and failure.
                resp.close();
            }
        } catch (Exception e) {
            // Any exception lands here, from transport, fallback or body buffering. The call is
            // not written to the HAR, and the caller receives null.
            recordTransportFailure(e);
            return null;
        }
    }

    /** Classifies a transport failure into the export-error registry and records it against
     *  this client's host. No-op for causes the registry does not classify. */
    private void recordTransportFailure(Exception e) {
        int code = ExportErrorClassifier.classify(e);
        // Zero means the classifier did not recognise the cause, so nothing is recorded or logged.
        if (code == 0) return;
        errorTracker.record(code, hostOfBaseUrl(), e.getClass().getSimpleName());
        CompetitorExportLog.log("APIClient", "Request to "+hostOfBaseUrl()+" failed on "+callLabel()+" with classified error code "+code+" : "+e.getMessage());
    }

    /** Host[:port] of the configured base URL, for error attribution. */
    protected String hostOfBaseUrl() {
        try {
            java.net.URL u = new java.net.URL(baseUrl);
            return u.getPort() > 0 ? u.getHost() + ":" + u.getPort() : u.getHost();
        } catch (java.net.MalformedURLException e) {
            return baseUrl;
        }
    }

    private Map<String, String> cookieValues() {
        Map<String, String> m = new HashMap<>();
        // Cookies sharing a name but differing in domain or path collapse into one entry holding
        // the last value seen.
        for (Cookie c : cookieStore.getCookies()) m.put(c.getName(), c.getValue());
        return m;
    }

    private Map<String, String> headersToMap(org.apache.hc.core5.http.Header[] headers) {
        Map<String, String> result = new java.util.LinkedHashMap<>();
        // Insertion order is preserved. A repeated header name keeps its first position but takes
        // its last value.
        if (headers != null) for (org.apache.hc.core5.http.Header h : headers) result.put(h.getName(), h.getValue());
        return result;
    }

    private List<NameValuePair> headersToList(org.apache.hc.core5.http.Header[] headers) {
        List<NameValuePair> result = new ArrayList<>();
        // Unlike headersToMap, this keeps every header, including repeats, in order.
        if (headers != null) for (org.apache.hc.core5.http.Header h : headers) result.add(new BasicNameValuePair(h.getName(), h.getValue()));
        return result;
    }

    /** Utility: builds a base Http5Request with URL, headers, and params pre-populated. */
    protected Http5Request buildBaseRequest(Method method, String url, RequestSpec spec) {
        // Empty lists are passed as null rather than as empty lists.
        List<Header>        hdrs   = spec.headers.isEmpty() ? null : spec.headers;
        List<NameValuePair> prms   = spec.params.isEmpty()  ? null : spec.params;
        return new Http5Request(method, url, hdrs, prms);
    }

    /**
     * Public accessor for the login failure flag — lets callers detect whether
     * subsequent steps should be skipped (fast-fail mechanism).
     * 
     * @return true if the initial login() was attempted and failed; false if not yet tried or succeeded
     */
    public boolean isLoginFailed() {
        return loginFailed;
    }

    /**
     * Core execution pipeline: auto-login → build request → paced send → session-expiry detection
     * → throttle retry → auth-failure recording.
     * 
     * 1. BEFORE request:
     *    - Login (if first time): Called once per ProviderAPIClient instance
     *    - Build: Request builder lambda assembles the final Http5Request from requestSpec + URL
     * 
     * 2. AFTER response (expiry detection):
     *    - Session expiry detected: If 401/403 (or subclass custom signal), trigger re-login
     *    - Rebuild & retry: Same build lambda runs, Http5Request rebuilt from scratch
     *    - One retry only
     *    - Throttled responses are then retried per the effective throttle policy
     * 
     * <h3>Fast-Fail Flag (loginFailed)</h3>
     * When the initial login fails, loginFailed is set and this and every later call
     * return null immediately, so callers can skip downstream steps via {@link #isLoginFailed()}.
     */
    protected ProviderResponse execute(Function<RequestSpec, Http5Request> requestBuilder) {
        // Once login has failed for this client, every subsequent request skips immediately
        if (loginFailed) return null;

        // First request triggers login
        if (!isInitialLoginDone) {
            // Run under the auth label so the login request goes to the "auth" HAR file rather
            // than the data step.
            try {
                loginUnderAuthLabel();
                // Set only after login succeeds, so a failed attempt is never mistaken for a
                // completed login.
                isInitialLoginDone = true;
            } catch (Exception e) {
                recordLoginFailure(e);
                // This flag makes the failure permanent. Every later execute() on this client
                // returns null before doing any work.
                loginFailed = true;
                CompetitorExportLog.log("APIClient", "Initial login failed, halting further API calls: " + e.getMessage());
                return null;
            }
        }

        // Pipeline: paced send → session expiry detection → (re-login if expired) → throttle backoff → result
        ProviderResponse resp = pacedSend(requestBuilder);

        // ── Session expiry detection ──────────────────────────────────────────
        // If session expired (401/403 or custom signal), re-login and retry ONCE.
        // If login fails during recovery, this call returns null.
        if (resp != null && isSessionExpired(resp)) {
            // A failed re-login returns null for this call only. It does not set loginFailed, so
            // later calls still try.
            try {
                loginUnderAuthLabel();
            } catch (Exception e) {
                recordLoginFailure(e);
                return null;
            }
            // The builder runs again with the current requestSpec. If this response is still
            // expired, there is no further re-login; it goes through throttle handling and then
            // failure recording.
            resp = pacedSend(requestBuilder);
        }

        // Runs on the result of the re-login path too, so one call can involve a re-login followed
        // by throttle retries.
        resp = retryIfThrottled(resp, requestBuilder);
        recordAuthFailure(resp);
        return resp;
    }

    /** Records a terminal 401/403 as a post-login authentication failure (5502) for the run
     *  summary. No-op for any other status. The status drives the classification. */
    private void recordAuthFailure(ProviderResponse resp) {
        // The classifier decides from the status code alone. Anything it does not flag as an auth
        // failure is ignored.
        if (resp == null || !ExportErrorClassifier.isAuthFailure(resp.getStatusCode())) return;
        errorTracker.record(ExportErrorCodes.AUTHENTICATION_FAILED, hostOfBaseUrl(), "HTTP " + resp.getStatusCode());
    }

    /** Classifies an exception raised by login and records it against this client's host;
     *  unclassified causes count as an authentication failure (5502). */
    private void recordLoginFailure(Exception e) {
        // Login exceptions the classifier does not recognise still count, recorded as
        // AUTHENTICATION_FAILED.
        int code = ExportErrorClassifier.classify(e);
        if (code == 0) {
        	code = ExportErrorCodes.AUTHENTICATION_FAILED;
        }
        
        // The detail is the exception's simple class name, such as "IOException". The message is
        // not included.
        errorTracker.record(code, hostOfBaseUrl(), e.getClass().getSimpleName());
    }

    // ── Client-side rate pacing ──────────────────────────────────────────────
    // Two independent safeguards, both inert unless configured:
    //  • minRequestIntervalMillis — proactive client-side pacing to STAY under a competitor's
    //    rate limit rather than hit it and back off (anti-throttle). With reactive pacing it is
    //    skipped entirely until the provider itself first throttles us
    //    (see {@link #isThrottleSeen()}).
    //  • retryOnThrottle — reactive recovery via {@link #retryIfThrottled} (only acts once a
    //    throttled status is actually returned, so it is free when not throttled).

    /** Sends a request after waiting for the next client-side request slot (see {@link #paceRequest}). */
    private ProviderResponse pacedSend(Function<RequestSpec, Http5Request> requestBuilder) {
        // Pacing happens before counting, so the per-label count also includes throttle retries.
        paceRequest();
        // Counts are keyed by callLabel(), for example "orders.page", or "request" when no call
        // label is set.
        labelCallCount.merge(callLabel(), 1, Integer::sum);
        // The builder runs anew on every send with the current requestSpec, so a re-login that
        // changed the spec affects the resend.
        return send(requestBuilder.apply(requestSpec));
    }

    /**
     * Reserves the next client-side request slot and sleeps until it arrives, pacing calls to at
     * most one per minRequestIntervalMillis. The slot is reserved atomically so concurrent
     * callers space themselves out. No-op when a per-run call throttle is set, when the interval
     * is 0 (pacing disabled), or when reactive pacing is enabled and the provider has not yet
     * throttled us (throttleSeen is still false).
     */
    private void paceRequest() {
        // Pacing applies only to the competitor-level throttleConfig; a per-run call throttle skips it.
        if (callThrottle != null) return;
        // With reactive pacing, no waiting happens until the first throttled response sets
        // throttleSeen.
        if (throttleConfig.isReactivePacing() && !throttleSeen) return;
        long interval = throttleConfig.getMinRequestIntervalMillis();
        if (interval <= 0) return;
        long waitMs;
        // Worked example with a 500 ms interval. A call at 1000 reserves up to 1500 and does not
        // wait. A call at 1100 waits 400 ms and reserves up to 2000. A call at 1150 waits 850 ms.
        synchronized (this) {
            long now = System.currentTimeMillis();
            waitMs = nextRequestSlotAt - now;
            nextRequestSlotAt = Math.max(now, nextRequestSlotAt) + interval;
        }
        // An interruption cuts the wait short, and the request is sent immediately with the
        // interrupt flag still set.
        if (waitMs > 0) sleepQuietly(waitMs);
    }

    // ── Throttling (generic, competitor-agnostic) ────────────────────────────

    /** Configure retry/backoff on throttled (rate-limited) responses. See {@link ThrottleConfig}. */
    public void setThrottleConfig(ThrottleConfig throttleConfig) {
        // A null argument is ignored and the previous configuration stays in place.
        if (throttleConfig != null) this.throttleConfig = throttleConfig;
    }

    /**
     * Sets the calling run's EFFECTIVE throttle policy (scheduler override if present, else the
     * competitor default). Null clears it, falling the client back to the competitor-level
     * {@link #setThrottleConfig}.
     */
    public void setCallThrottle(ThrottleConfig callThrottle) { this.callThrottle = callThrottle; }

    /** Effective throttle policy for this run (per-run else competitor default). */
    private ThrottleConfig effectiveThrottle() { return callThrottle != null ? callThrottle : throttleConfig; }

    /**
     * Returns true when the response signals a rate limit and should be retried after a delay.
     * <p>Default delegates to the effective {@link ThrottleConfig}. Override in subclasses that
     * throttle on a competitor-specific status/body.</p>
     */
    protected boolean isThrottled(ProviderResponse resp) {
        return effectiveThrottle().isThrottled(resp);
    }

    /**
     * True once the provider has returned a throttled response at least once. Until then,
     * reactive {@code minRequestIntervalMillis} pacing is skipped.
     */
    public boolean isThrottleSeen() { return throttleSeen; }

    private void markThrottleSeen() {
        // Only the first throttled response changes the flag or logs. Later ones return at once.
        if (throttleSeen) return;
        throttleSeen = true;
        // This checks reactive pacing on the effective policy, whereas paceRequest reads
        // throttleConfig directly.
        if (effectiveThrottle().isReactivePacing())
            CompetitorExportLog.log("APIClient", "First throttled response observed on " + callLabel()
                    + "; min-request-interval pacing is now active for all subsequent calls");
    }

    private ProviderResponse retryIfThrottled(ProviderResponse resp, Function<RequestSpec, Http5Request> requestBuilder) {
        ThrottleConfig tc = effectiveThrottle();
        // The flag flips on the first throttled response even when the policy allows zero retries.
        if (isThrottled(resp)) {
            markThrottleSeen();
        }
        // With maxRetries 3, a throttled call is resent at most three more times, for up to four
        // sends in total.
        int attempt = 1;
        while (attempt <= tc.getMaxRetries() && isThrottled(resp)) {
            // A usable Retry-After takes priority. Otherwise the policy's backoff for this attempt
            // number sets the delay.
            long delay = retryAfterMillis(resp);
            if (delay <= 0) delay = tc.delayForAttempt(attempt);
            // The header is parsed a second time only to label the log line with where the delay
            // came from.
            String source = retryAfterMillis(resp) > 0 ? "provider Retry-After header"
                    : tc.getBackoff().name().toLowerCase() + " backoff, base " + tc.getRetryDelayMillis() + " ms";
            CompetitorExportLog.log("APIClient", "Throttled by provider (status " + resp.getStatusCode() + ") on "
                    + callLabel() + " [" + (labelEndpoint != null ? labelEndpoint : "?") + "]"
                    + " after " + labelCallCount.getOrDefault(callLabel(), 0) + " calls; retry "
                    + attempt + " of " + tc.getMaxRetries() + " after sleeping " + delay + " ms (" + source + ")");
            // If the sleep is interrupted, retries stop and the last throttled response is
            // returned.
            if (!sleepQuietly(delay)) return resp;
            // Retries also go through paceRequest. Once pacing is active, a retry waits for both
            // the backoff and a pacing slot. Session expiry is not checked again.
            resp = pacedSend(requestBuilder);
            attempt++;
        }
        return resp;
    }

    /** Call-log label: {@code fetchId.stepId} for a labelled provider call, else {@code "request"}. */
    private String callLabel() {
        if (labelFetchId == null) return "request";
        // Examples: fetchId "orders" with stepId "page" gives "orders.page". With no stepId it
        // gives "orders".
        return labelStepId != null ? labelFetchId + "." + labelStepId : labelFetchId;
    }

    private static final String RETRY_AFTER_HEADER = "Retry-After";

    /** Honors an HTTP {@code Retry-After} header (integer seconds) on the response, in ms; -1 if absent/unparseable. */
    private long retryAfterMillis(ProviderResponse resp) {
        // Header names are compared case-insensitively, and the first matching header decides the
        // result.
        for (Map.Entry<String,String> h : resp.getHeaders().entrySet()) {
            if (RETRY_AFTER_HEADER.equalsIgnoreCase(h.getKey())) {
                try {
                    // "120" becomes 120000 ms. "0" or a negative number gives a delay of zero or
                    // less, so the caller falls back to the backoff delay.
                    return Long.parseLong(h.getValue().trim()) * 1000L;
                } catch (NumberFormatException ignore) {
                    // A date-form value returns -1, so the configured backoff is used.
                    return -1; // HTTP-date form not supported
                }
            }
        }
        return -1;
    }

    private boolean sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Logs in with the current call-labels suspended so the login request is captured as an
     *  unlabelled AUTH-phase call, not under the data step that triggered re-auth. The labels
     *  are restored afterward. */
    private void loginUnderAuthLabel() throws Exception {
        String f = labelFetchId, s = labelStepId, e = labelEndpoint;
        // Clearing the labels makes recordCall file the login under "auth" with a
        // sequence-numbered step id.
        labelFetchId = null; labelStepId = null; labelEndpoint = null;
        try {
            login();
        } finally {
            // Restored in finally, so the data step keeps its labels even when login throws.
            labelFetchId = f; labelStepId = s; labelEndpoint = e;
        }
    }

    // ── Public HTTP helpers ──────────────────────────────────────────────────

    /** GET with no body or extra parameters. */
    public ProviderResponse get(String path) {
        // The path is resolved inside the lambda, so every rebuild picks up the current baseUrl,
        // including a swapped one.
        return execute(spec -> buildBaseRequest(Method.GET, url(path), spec));
    }

    /** POST with application/x-www-form-urlencoded body (login form, query strings). */
    public ProviderResponse postForm(String path, String formBody) {
        return execute(spec -> {
            Http5Request req = buildBaseRequest(Method.POST, url(path), spec);
            // The form body is attached exactly as given and is rebuilt on every send, so retries
            // carry the same body.
            req.attachString(formBody, ContentType.APPLICATION_FORM_URLENCODED);
            return req;
        });
    }

    /** POST with application/json body (REST API calls that require a JSON request body). */
    public ProviderResponse postJson(String path, String jsonBody) {
        return execute(spec -> {
            Http5Request req = buildBaseRequest(Method.POST, url(path), spec);
            // The JSON string is attached unchanged on every rebuild, so re-login and throttle
            // retries resend the identical body.
            req.attachString(jsonBody, ContentType.APPLICATION_JSON);
            return req;
        });
    }

    /**
     * POST with key-value pairs as the URL query string rather than the request body —
     * required by endpoints whose shape rides in the query string instead of a JSON body.
     * The given params are appended to the RequestSpec params.
     */
    public ProviderResponse postQueryParams(String path, List<NameValuePair> params) {
        return execute(spec -> {
            List<Header>        hdrs = spec.headers.isEmpty() ? null : spec.headers;
            // The spec params are copied, so the call's own params are never added to the shared
            // requestSpec.
            List<NameValuePair> allParams = new ArrayList<>(spec.params);
            allParams.addAll(params);
            return new Http5Request(Method.POST, url(path), hdrs, allParams.isEmpty() ? null : allParams);
        });
    }

    /**
     * GET with key-value pairs as the URL query string, appended to the RequestSpec params.
     */
    public ProviderResponse getWithParams(String path, List<NameValuePair> params) {
        return execute(spec -> {
            List<Header>        hdrs = spec.headers.isEmpty() ? null : spec.headers;
            // As with postQueryParams, the spec params come first and the call params follow. An
            // empty combined list is passed as null.
            List<NameValuePair> allParams = new ArrayList<>(spec.params);
            allParams.addAll(params);
            return new Http5Request(Method.GET, url(path), hdrs, allParams.isEmpty() ? null : allParams);
        });
    }
}
