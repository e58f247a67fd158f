/*
 * Sets up the shared provider API client for an OPM server. The base URL is built from scheme,
 * host and port plus the JSON API path, credentials and tenant identifiers are kept for login, and
 * throttling settings are fixed at construction. login delegates to one static OpmAuthStrategy,
 * and session expiry adds body markers to the base checks.
 */
package com.talrazo.competitor.export.provider.opm;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.ProviderResponse;
import com.talrazo.competitor.export.provider.generic.xml.config.ThrottleConfig;
import com.talrazo.competitor.export.provider.opm.auth.OpmAuthStrategy;

import java.util.Collections;

/**
 * API client for the OPM provider. Handles connection settings, authentication and throttling.
 * <p>
 * Extends {@link ProviderAPIClient} with OPM-specific session expiry detection based on markers in
 * the response body.
 */
public class OPMProviderClient extends ProviderAPIClient {

  /**
   * One strategy instance serves every client, and each authenticate call passes in the calling
   * client and its credentials.
   */
  private static final OpmAuthStrategy OPM_AUTH = new OpmAuthStrategy();

  protected final String username;
  protected final String password;
  protected final String customerId;
  protected final String regionId;

  public OPMProviderClient(OPMProviderConfig config) {
    super(
        null,
        config.getScheme() + "://" + config.getHost() + ":" + config.getPort(),
        "/client/api/json/",
        config.isTrustSelfSigned());
    this.username = config.getUsername();
    this.password = config.getPassword();
    this.customerId = config.getCustomerId();
    this.regionId = config.getRegionId();
    // The same throttle settings apply to every OPM client and cannot be changed through
    // OPMProviderConfig.
    setThrottleConfig(
        new ThrottleConfig(
            Collections.singleton(429),
            new String[] {"throttle", "rate limit"},
            3,
            120_000L,
            ThrottleConfig.BackoffStrategy.EXPONENTIAL,
            200L,
            false));
  }

  @Override
  protected void login() throws Exception {
    OPM_AUTH.authenticate(this, username, password, customerId, regionId);
  }

  /**
   * OPM-specific session expiry detection layered on top of the base class's checks: the
   * response body is matched against known error-page substrings.
   */
  @Override
  protected boolean isSessionExpired(ProviderResponse response) {
    // A null response is never treated as expired, and the base check is skipped for it.
    if (response == null) return false;
    if (super.isSessionExpired(response)) return true;
    final String body = response.getBody();
    // Matching is a case-sensitive substring search, so "Not Authorised" would not match.
    return body != null
        && (body.contains("not authorised")
            || body.contains("invalid csrf")
            || body.contains("Unauthorized</title>")
            || body.contains("AccessDenied"));
  }
}
