package com.talrazo.competitor.export.provider.generic;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.ProviderResponse;
import com.talrazo.competitor.export.core.auth.AuthStrategy;
import com.talrazo.competitor.export.core.auth.AuthStrategyRegistry;
import com.talrazo.competitor.export.model.ExportRequest;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ConnectionConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.DetectionConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.SessionExpiryConfig;
import com.talrazo.competitor.export.provider.generic.xml.config.ThrottleConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ResponseNavigator;

import java.util.Map;

import org.apache.hc.core5.http.Method;

/**
 * Generic ProviderAPIClient. Resolves the base URL and parent path from
 * {@code <connection>} via {@link ConnectionConfig}, and for RMM deployments
 * routes relative paths through the port-shifted API base URL.
 */
public class ProviderAPIClientImpl extends ProviderAPIClient {

    private final AuthConfig authConfig;
    private final SessionExpiryConfig sessionExpiry;
    private final DetectionConfig detection;
    private final Map<String, String> connectionParams;
    private final AuthStrategy authStrategy;
    private final int apiPortOffset;
    /** The base URL with its port shifted by {@code apiPortOffset}. */
    private String apiBaseUrl;
    /** RMM status, decided once on first use. */
    private Boolean rmm;

    public ProviderAPIClientImpl(ExportRequest exportRequest, ConnectionConfig connection, AuthConfig auth,
                                 SessionExpiryConfig sessionExpiry, ThrottleConfig throttle,
                                 DetectionConfig detection, int apiPortOffset,
                                 Map<String, String> connectionParams) {
        // Base URL placeholders and parent path placeholders are resolved from the connection
        // params once, at construction.
        super(exportRequest, connection.resolveBaseUrl(connectionParams), ConnectionConfig.resolvePlaceholders(connection.getParentPath(), connectionParams), connection.isTrustSelfSigned());
        this.authConfig = auth;
        // A missing <session-expiry> block falls back to defaults, so isSessionExpired always has
        // a config to consult.
        this.sessionExpiry = sessionExpiry != null ? sessionExpiry : SessionExpiryConfig.defaults();
        setThrottleConfig(throttle);
        this.detection = detection;
        this.connectionParams = connectionParams;
        // A null auth config asks the registry for a null strategy. If none is returned, login()
        // does nothing.
        this.authStrategy = AuthStrategyRegistry.get(auth != null ? auth.getStrategy() : null);
        this.apiPortOffset = apiPortOffset;
        // Derived from the same resolved base URL. onBaseUrlChanged keeps it in step afterwards.
        this.apiBaseUrl = ConnectionConfig.shiftPort(connection.resolveBaseUrl(connectionParams), apiPortOffset);
    }

    /**
     * True iff this is an RMM deployment: the detection endpoint answers with
     * the configured marker. Decided once and cached.
     */
    @Override
    public boolean isRmm() {
        // null means undecided. The first answer, including false, is cached and never recomputed,
        // even if the base URL later changes.
        if (rmm == null) {
            rmm = detect();
        }
        return rmm;
    }

    /** True iff {@code detection.endpoint} answers with {@code contains} at {@code field}. */
    private boolean detect() {
        // No detection config, no endpoint, or an empty endpoint all mean not RMM, and no request
        // is sent.
        if (detection == null || detection.getEndpoint() == null || detection.getEndpoint().isEmpty()) {
            return false;
        }
        // The detection endpoint is appended to the plain base URL, not the port-shifted API base
        // URL.
        Http5Request request = new Http5Request(Method.GET, getBaseUrl() + detection.getEndpoint(), null);
        // Full send() so login/reauth/retry apply.
        ProviderResponse response = send(request);
        String body = response != null ? response.getBody() : null;
        String value = ResponseNavigator.readPath(body, detection.getField());
        // Substring match. If the field reads "RMM Edition" and contains is "RMM", the result is
        // true. A null body, field value or marker gives false.
        return value != null && detection.getContains() != null && value.contains(detection.getContains());
    }

    /** Returns the port-shifted API base URL. */
    @Override
    public String getApiBaseUrl() {
        return this.apiBaseUrl;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Re-derives the API base URL from the new base URL so
     * {@link #getApiBaseUrl()} stays in sync.
     */
    @Override
    protected void onBaseUrlChanged() {
        // Only the API base URL is re-derived here. The cached RMM decision stays as it was.
        this.apiBaseUrl = ConnectionConfig.shiftPort(getBaseUrl(), apiPortOffset);
    }

    /** {@inheritDoc}
     *  For an RMM client, a relative path (no leading slash, no scheme) is
     *  resolved against {@code apiBaseUrl} and the parent path. Everything
     *  else falls back to super. */
    @Override
    protected String url(String path) {
        // isRmm() is evaluated first, so the first url() call may trigger detection. Example:
        // "devices" becomes apiBaseUrl + parentPath + "/devices". "/devices" and absolute URLs go
        // to super.
        if (isRmm() && apiBaseUrl != null
                && path != null && !path.isEmpty()
                && !path.startsWith("/") && !path.startsWith("http://") && !path.startsWith("https://")) {
            return apiBaseUrl + parentPath + "/" + path;
        }
        return super.url(path);
    }

    /** Reconnects using the configured auth method. No-op when no strategy is resolved. */
    @Override
    protected void login() throws Exception {
        if (authStrategy != null) {
            authStrategy.authenticate(this, authConfig, connectionParams);
        }
    }

    /**
     * Decides from the XML's {@code <session-expiry>} signal, or its defaults
     * when none is declared.
     */
    @Override
    protected boolean isSessionExpired(ProviderResponse response) {
        return sessionExpiry.isExpired(response);
    }
}
