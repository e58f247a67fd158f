package com.talrazo.competitor.export.core.auth;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.util.Map;

/**
 * Pluggable authentication logic for a provider request.
 *
 * <p>The concrete strategy is looked up by name via {@link AuthStrategyRegistry}
 * (basic, bearer, form login, OPM, SolarWinds ...).
 *
 * <p>Implementations act on the client rather than return headers/body:
 * a header-based strategy calls {@link ProviderAPIClient#applyAuth}, a form-login strategy
 * calls {@link ProviderAPIClient#rawExecute} for the login request and then
 * {@code applyAuth}.
 */
public interface AuthStrategy {

    /**
     * The shown strategies finish with client.applyAuth, except form login when no loginPath is
     * set. Checked exceptions from a login request propagate to the caller.
     */
    void authenticate(ProviderAPIClient client, AuthConfig auth,
                      Map<String, String> connectionParams) throws Exception;
}
