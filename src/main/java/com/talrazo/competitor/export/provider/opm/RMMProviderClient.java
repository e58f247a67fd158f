/*
 * Reuses the OPM login and session flow but routes relative API paths to a second base URL on an
 * offset port. url picks between the configured base and that routed base by the path's form.
 * checkIsRMMProvider fetches the login-meta endpoint and looks for an RMM product name, and
 * isRMMProvider wraps that probe around a throwaway client. Session expiry adds two more body
 * markers on top of the parent checks.
 */
package com.talrazo.competitor.export.provider.opm;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.talrazo.competitor.export.core.ProviderResponse;

import org.apache.hc.core5.http.Method;
import org.json.JSONObject;

/**
 * Specialised {@link OPMProviderClient} for RMM installations. It shares the parent's session flow;
 * the divergence is <b>routing</b>: relative API paths are sent to a base URL whose port is the
 * configured port plus {@value #OPM_API_PORT_OFFSET}.
 * <ul>
 *   <li>{@link #getApiBaseUrl()} returns the routed base (port + {@value #OPM_API_PORT_OFFSET}).</li>
 *   <li>{@link #url(String)} selects the routed base for relative paths.</li>
 *   <li>{@link #isRMMProvider(OPMProviderConfig)} probes whether a given endpoint is RMM.</li>
 * </ul>
 */
public class RMMProviderClient extends OPMProviderClient {

  private static final String PATH_LOGIN_META = "/emsapi/login/loginMeta";

  /** Response field holding the product descriptor. */
  private static final String FIELD_PRODUCT_DETAILS = "productDetails";
  /** Product-descriptor field holding the product name. */
  private static final String FIELD_NAME = "name";

  /** Product-name substring identifying an RMM installation. */
  private static final String RMM_IDENTIFIER = "RMM";
  /**
   * Offset added to the configured port for the routed API base: rooted and absolute paths stay
   * on the configured base, relative paths go to the offset port.
   */
  private static final int OPM_API_PORT_OFFSET = 20;

  private final String opmApiBaseUrl;

  public RMMProviderClient(OPMProviderConfig config) {
    super(config);
    this.opmApiBaseUrl = config.getScheme() + "://" + config.getHost() + ":" + (config.getPort() + OPM_API_PORT_OFFSET);
  }

  @Override
  public boolean isRmm() {
    return true;
  }

  @Override
  public String getApiBaseUrl() {
    return opmApiBaseUrl;
  }

  @Override
  protected String url(String path) {
    // Null and empty paths count as rooted, so the parent's url decides them.
    final boolean absoluteOrRooted = path == null || path.isEmpty()
        || path.startsWith("/") || path.startsWith("http://") || path.startsWith("https://");
    // For example, "devices" goes to opmApiBaseUrl + parentPath + "/devices" on the offset port,
    // while "/devices" stays on the configured port.
    if (absoluteOrRooted) return super.url(path);
    // Relative path -> routed base, not the connect-time base.
    return opmApiBaseUrl + parentPath + "/" + path;
  }

  /**
   * True when the {@link #PATH_LOGIN_META} response names an RMM product in
   * {@code productDetails.name}. Any failure or empty response yields {@code false}.
   */
    public boolean checkIsRMMProvider() {
      try {
        // PATH_LOGIN_META is rooted, so url sends it to the configured port, not the offset one.
        ProviderResponse resp = send(new Http5Request(Method.GET, url(PATH_LOGIN_META), null));
        if (resp == null || resp.getBody() == null) return false;
        // A body that is not a JSON object throws here, and the catch turns that into false.
        JSONObject details = new JSONObject(resp.getBody()).optJSONObject(FIELD_PRODUCT_DETAILS);
        String name = details != null ? details.optString(FIELD_NAME, "") : "";
        // The match is case-sensitive, so a product name containing "rmm" only in lower case is
        // not recognised.
        return name.contains(RMM_IDENTIFIER);
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Probes a configured endpoint with a fresh {@link RMMProviderClient} and returns whether it is
     * an RMM installation.
     */
  public static boolean isRMMProvider(OPMProviderConfig config) {
    // Builds a full client, including its throttle settings, for a single probe request. The
    // instance is discarded afterwards.
    return new RMMProviderClient(config).checkIsRMMProvider();
  }

  /**
   * Adds RMM-specific expiry markers on top of the parent's checks: a body carrying
   * {@code "code":5000} or a body starting with {@code <!} (an HTML page).
   */
  @Override
  protected boolean isSessionExpired(final ProviderResponse response) {
    // Run the parent checks first before layering the RMM-specific markers on top.
    if (super.isSessionExpired(response)) return true;
    // The parent already returns false for a null response, and this guard keeps the direct body
    // read from failing.
    final String body = response != null ? response.getBody() : null;
    if (body == null) return false;
    // The marker must match exactly, so "code": 5000 with a space is not recognised. "<!" catches
    // bodies such as <!DOCTYPE html>, but not ones with leading whitespace.
    return body.contains("\"code\":5000") || body.startsWith("<!");
  }

}
