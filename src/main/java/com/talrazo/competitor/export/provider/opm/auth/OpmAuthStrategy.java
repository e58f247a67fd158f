package com.talrazo.competitor.export.provider.opm.auth;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.ProviderResponse;
import com.talrazo.competitor.export.core.auth.AuthStrategy;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Authenticates with OPM servers.
 * <p>
 * Covers both topologies in the single {@link #NAME} strategy:
 * <ul>
 *   <li><b>RMM-hosted OPM</b> — logs in to the RMM server, pivots through the
 *       RMM&rarr;OPM single sign-on ticket, then seeds the OPM session with the CSRF
 *       header and scope params.</li>
 *   <li><b>Direct / on-premise OPM</b> — RSA-OAEP encrypted form login, sending the
 *       CSRF token in the {@code X-ZCSRF-TOKEN} header.</li>
 * </ul>
 * The topology is selected by {@link ProviderAPIClient#isRmm()}. Credentials and
 * the request scope are read from the auth params and connection params.
 */
public class OpmAuthStrategy implements AuthStrategy {

    public static final String NAME = "opm";

    private static final String LOG = "OpmAuthStrategy";

    // ---- Shared session / CSRF mechanics ----
    private static final String SET_COOKIE = "Set-Cookie";

    // ---- Direct OPM login ----
    private static final String DIRECT_LOGIN_PATH = "/two_factor_auth";
    private static final String PUBLIC_KEY_PATH = "/servlets/SettingsServlet";
    private static final String PUBLIC_KEY_ACTION = "action=getKeyForAuthentication";
    private static final String PUBLIC_KEY_MARKER = "\"publickey\":\"";
    private static final String OPM_CSRF_COOKIE = "opmcsrfcookie";
    private static final String CSRF_HEADER = "X-ZCSRF-TOKEN";
    private static final String OPM_CSRF_PREFIX = "opmcsrftoken=";

    // ---- RMM-hosted OPM ----
    private static final String LOGIN_META_PATH = "/emsapi/login/loginMeta";
    private static final String RMM_LOGIN_PATH = "/j_security_check";
    private static final String RMM_CSRF_COOKIE = "dccookcsr";
    private static final String RMM_CSRF_PREFIX = "dcparamcsr=";
    private static final String CLIENT_PATH = "/client";
    private static final String MAIN_LAYOUT_PATH = "/rmmOneMainLayout/";
    private static final String OPM_INDEX_PATH = "/apiclient/ember/index.jsp";
    private static final String OPM_ROOT = "/";
    private static final String SSO_TICKET_COOKIE = "CUSTOM_SSO_TICKET";
    private static final String SSO_PARAM_DOMAIN = "domainName";
    private static final String SSO_PARAM_AUTHRULE = "AUTHRULE_NAME";
    private static final String SSO_DOMAIN_NONE = "-";
    private static final String SSO_AUTH_RULE = "CustomSSOAuthenticator";

    // ---- Shared field / header names ----
    private static final String FIELD_PUBLIC_KEY = "publicKey";
    private static final String HDR_REQUESTED_WITH = "X-Requested-With";
    private static final String REQUESTED_WITH_VAL = "XMLHttpRequest";
    private static final String HDR_REFERER = "Referer";

    // ---- Request scope (connection params) ----
    private static final String PARAM_SEL_CUSTOMER = "selCustomerID";
    private static final String PARAM_REGION = "regionID";
    private static final String REGION_ALL = "-1";

    @Override
    public void authenticate(ProviderAPIClient client, AuthConfig auth, Map<String, String> connectionParams)
            throws Exception {
        String username = auth.param(connectionParams, "username", "");
        String password = auth.param(connectionParams, "password", "");
        // An opm-prefixed key wins whenever it is present, even if mapped to null. The plain key
        // is used only when the opm-prefixed key is absent.
        String customerId = connectionParams.getOrDefault("opmCustomerId",
                connectionParams.get("customerId"));
        String regionId = connectionParams.getOrDefault("opmRegionId",
                connectionParams.get("regionId"));
        authenticate(client, username, password, customerId, regionId);
    }

    /**
     * Credentials + scope overload. Branches on the client's RMM topology.
     */
    public void authenticate(ProviderAPIClient client, String username, String password,
                             String customerId, String regionId) throws Exception {
        // The client's topology alone decides the path. The customer and region scope are used
        // only on the RMM path.
        if (client.isRmm()) {
            authenticateRmm(client, username, password, customerId, regionId);
        } else {
            authenticateDirect(client, username, password);
        }
    }

    // ---------------------------------------------------------------------
    // Direct OPM (on-premise): obtain the session cookies from the single
    // POST /two_factor_auth.
    // ---------------------------------------------------------------------

    private void authenticateDirect(ProviderAPIClient client, String username, String password) throws Exception {
        String publicKey = fetchPublicKeyDirect(client);
        // If no key was found or it is empty, the login fails rather than sending the password.
        if (publicKey == null || publicKey.isEmpty()) {
            throw new Exception("Failed to fetch public key from OPM server");
        }
        String encryptedPassword = encryptOaep(publicKey, password);

        // Both values are URL-encoded because Base64 output can contain '+', '/' and '='. An
        // unencoded '+' would be read back as a space in a form body.
        String encodedPayload = "j_username=" + encode(username) + "&j_password=" + encode(encryptedPassword);
        Http5Request request = new Http5Request(Method.POST, client.resolveUrl(DIRECT_LOGIN_PATH), new ArrayList<>());
        request.attachString(encodedPayload, ContentType.APPLICATION_FORM_URLENCODED);

        // Any status up to 399 counts as a successful login. Release the connection either way.
        CloseableHttpResponse response = client.rawExecute(request);
        // A null response and any status of 400 or more both count as failure. Nothing is thrown
        // and applyAuth is never called, so later requests carry no CSRF header.
        if (response == null || response.getCode() > 399) {
            // A failed login is logged, not thrown; no auth spec is applied.
            CompetitorExportLog.log(LOG, "Direct login failed with status: "
                    + (response != null ? response.getCode() : "null"));
            if (response != null) {
                response.close();
            }
            return;
        }
        String csrfToken;
        try {
            // The cookie jar is checked first and the raw Set-Cookie headers only as a fallback.
            // Both reads must happen before the close below, because the headers come from this
            // response.
            csrfToken = cookieValue(client, OPM_CSRF_COOKIE);
            if (csrfToken == null) {
                csrfToken = cookieFromHeaders(response, OPM_CSRF_COOKIE);
            }
        } finally {
            response.close();
        }

        // Seed the default request spec with the CSRF header.
        ProviderAPIClient.RequestSpec spec = new ProviderAPIClient.RequestSpec();
        if (csrfToken != null) {
            spec.headers.add(new BasicHeader(CSRF_HEADER, OPM_CSRF_PREFIX + csrfToken));
        }
        // On success the spec is applied even when it is empty because no CSRF cookie was found.
        client.applyAuth(spec);
    }

    private String fetchPublicKeyDirect(ProviderAPIClient client) throws Exception {
        Http5Request request = new Http5Request(Method.POST, client.resolveUrl(PUBLIC_KEY_PATH), null);
        request.attachString(PUBLIC_KEY_ACTION, ContentType.APPLICATION_FORM_URLENCODED);
        ProviderResponse resp = client.rawSend(request);
        String html = resp != null ? resp.getBody() : null;

        if (html != null) {
            int startIndex = html.indexOf(PUBLIC_KEY_MARKER);
            if (startIndex != -1) {
                // For example, in {"publickey":"ABC"} the marker starts at 1, so startIndex
                // becomes 14, the closing quote is at 17, and "ABC" is returned.
                startIndex += PUBLIC_KEY_MARKER.length();
                int endIndex = html.indexOf("\"", startIndex);
                return html.substring(startIndex, endIndex);
            }
        }
        CompetitorExportLog.log(LOG, "Failed to fetch public key from OPM server");
        return null;
    }

    // ---------------------------------------------------------------------
    // RMM-hosted OPM: log in to RMM, pivot via the SSO ticket and leave the
    // session primed on the OPM agent.
    // ---------------------------------------------------------------------

    private void authenticateRmm(ProviderAPIClient client, String username, String password,
                                 String customerId, String regionId) throws Exception {
        String baseUrl = client.getBaseUrl();
        String agentUrl = client.getApiBaseUrl();
        // Primer request to /client before the login
        client.rawSend(new Http5Request(Method.GET, client.resolveUrl(CLIENT_PATH), null));
        rmmLogin(client, username, password);
        // This is whatever CUSTOM_SSO_TICKET cookie the jar holds after the main-layout GET, or
        // null if none was set.
        String ssoTicket = mintSsoTicket(client, baseUrl);

        // The order matters: prime with the RMM main-layout Referer, then the SSO login, then
        // prime again with the agent root Referer. buildOpmRequestSpec reads opmcsrfcookie from
        // the jar, so it has to run last.
        primeOpmSession(client, agentUrl, baseUrl + MAIN_LAYOUT_PATH);
        performOpmSsoLogin(client, agentUrl, username, ssoTicket);
        // Re-prime the OPM session after the SSO login
        primeOpmSession(client, agentUrl, agentUrl + OPM_ROOT);

        // Seed the default request spec with the OPM session CSRF (header) + scope (params).
        ProviderAPIClient.RequestSpec spec = buildOpmRequestSpec(client, agentUrl);
        applyCustomerScope(spec, customerId, regionId);
        client.applyAuth(spec);
    }

    /**
     * Step 1: RSA-encrypted j_security_check POST against the RMM server.
     * Logs when no response comes back and continues.
     */
    private void rmmLogin(ProviderAPIClient client, String username, String password) throws Exception {
        String publicKey = fetchPublicKeyRmm(client);
        // As on the direct path, there is no plaintext fallback here, since fetchPublicKeyRmm
        // throws instead of returning null. RMM uses PKCS#1 v1.5 padding, not OAEP.
        String encryptedPassword = encryptPkcs1(publicKey, password);

        String encodedPayload = "j_username=" + encode(username) + "&j_password=" + encode(encryptedPassword);
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HDR_REQUESTED_WITH, REQUESTED_WITH_VAL));
        Http5Request request = new Http5Request(Method.POST, client.resolveUrl(RMM_LOGIN_PATH), headers);
        request.attachString(encodedPayload, ContentType.APPLICATION_FORM_URLENCODED);

        ProviderResponse resp = client.rawSend(request);
        // A missing response is only logged, and the SSO steps still run.
        if (resp == null) {
            CompetitorExportLog.log(LOG, "RMM login returned no response");
        }
    }

    private String fetchPublicKeyRmm(ProviderAPIClient client) throws Exception {
        ProviderResponse resp = client.rawSend(
                new Http5Request(Method.GET, client.resolveUrl(LOGIN_META_PATH), null));
        String body = resp != null ? resp.getBody() : null;
        if (body == null) {
            throw new Exception("Failed to fetch loginMeta from RMM server");
        }
        // getString throws a JSONException when publicKey is absent or is not a string.
        return new JSONObject(body).getString(FIELD_PUBLIC_KEY);
    }

    /**
     * Step 2: GET /rmmOneMainLayout/, then read the CUSTOM_SSO_TICKET cookie
     * off the cookie jar.
     */
    private String mintSsoTicket(ProviderAPIClient client, String baseUrl) {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HDR_REFERER, baseUrl + CLIENT_PATH));
        client.rawSend(new Http5Request(Method.GET, client.resolveUrl(MAIN_LAYOUT_PATH), headers));
        return cookieValue(client, SSO_TICKET_COOKIE);
    }

    /**
     * Step 3: load the OPM agent's index page with the given Referer so the
     * OPM session cookies are set.
     */
    private void primeOpmSession(ProviderAPIClient client, String agentUrl, String referer) {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HDR_REFERER, referer));
        // The URL is built from agentUrl directly, not through client.resolveUrl, so it addresses
        // the API base URL.
        client.rawSend(new Http5Request(Method.GET, agentUrl + OPM_INDEX_PATH, headers));
    }

    /**
     * Step 4: bridge via /j_security_check using the plaintext SSO ticket as the
     * password.
     */
    private void performOpmSsoLogin(ProviderAPIClient client, String agentUrl, String username, String ssoTicket) {
        // The SSO ticket stands in as the password, unencrypted. The domain and rule constants
        // contain no characters that need encoding.
        String encodedPayload = "j_username=" + encode(username)
                + "&j_password=" + encode(ssoTicket)
                + "&" + SSO_PARAM_DOMAIN + "=" + SSO_DOMAIN_NONE
                + "&" + SSO_PARAM_AUTHRULE + "=" + SSO_AUTH_RULE;
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HDR_REFERER, agentUrl + OPM_ROOT));
        // This is the same j_security_check path as the RMM login, but on the agent URL.
        Http5Request request = new Http5Request(Method.POST, agentUrl + RMM_LOGIN_PATH, headers);
        request.attachString(encodedPayload, ContentType.APPLICATION_FORM_URLENCODED);
        client.rawSend(request);
    }

    // ---------------------------------------------------------------------
    // Auth seeding: builds the default request spec (OPM session CSRF header +
    // request scope).
    // ---------------------------------------------------------------------

    private ProviderAPIClient.RequestSpec buildOpmRequestSpec(ProviderAPIClient client, String agentUrl) {
        ProviderAPIClient.RequestSpec spec = new ProviderAPIClient.RequestSpec();
        String opmCsrf = cookieValue(client, OPM_CSRF_COOKIE);
        if (opmCsrf != null) {
            spec.headers.add(new BasicHeader(CSRF_HEADER, OPM_CSRF_PREFIX + opmCsrf));
        }
        // These two headers are added even when no OPM CSRF cookie was found.
        spec.headers.add(new BasicHeader(HDR_REQUESTED_WITH, REQUESTED_WITH_VAL));
        spec.headers.add(new BasicHeader(HDR_REFERER, agentUrl + OPM_ROOT));
        return spec;
    }

    private void applyCustomerScope(ProviderAPIClient.RequestSpec spec,
                                    String customerId, String regionId) {
        // Without a customer id no scope params are added.
        if (customerId == null || customerId.isEmpty()) {
            return;
        }
        // A null or empty region falls back to "-1". For example, customerId "7" with regionId ""
        // gives selCustomerID=7 and regionID=-1.
        String operativeRegion = (regionId != null && !regionId.isEmpty()) ? regionId : REGION_ALL;
        spec.params.add(new BasicNameValuePair(PARAM_SEL_CUSTOMER, customerId));
        spec.params.add(new BasicNameValuePair(PARAM_REGION, operativeRegion));
    }

    // ---------------------------------------------------------------------
    // RSA helpers
    // ---------------------------------------------------------------------

    private String encryptOaep(String base64PublicKey, String password) throws Exception {
        PublicKey publicKey = parsePublicKey(base64PublicKey);
        // ECB with RSA encrypts a single block, so the UTF-8 password must fit. With a 2048-bit
        // key and SHA-256 OAEP, that is 256 - 66 = 190 bytes at most.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // The explicit OAEPParameterSpec makes both the digest and MGF1 use SHA-256. With the
        // transformation string alone, the SunJCE provider uses SHA-1 for MGF1.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey,
                new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    private String encryptPkcs1(String base64PublicKey, String password) throws Exception {
        PublicKey publicKey = parsePublicKey(base64PublicKey);
        // PKCS#1 v1.5 padding costs 11 bytes, so a 2048-bit key allows up to 245 password bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    private PublicKey parsePublicKey(String base64PublicKey) throws Exception {
        // The basic decoder rejects line breaks, so a PEM-style multi-line key throws
        // IllegalArgumentException. The decoded bytes must be an X.509 SubjectPublicKeyInfo
        // structure.
        byte[] keyBytes = Base64.getDecoder().decode(base64PublicKey);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    // ---------------------------------------------------------------------
    // Cookie / string helpers
    // ---------------------------------------------------------------------

    private String cookieValue(ProviderAPIClient client, String name) {
        // Cookies are matched by name only, ignoring domain and path. RMM and OPM cookies share
        // this jar, so the first match wins.
        return client.getCookieStore().getCookies().stream()
                .filter(c -> name.equals(c.getName()))
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);
    }

    private String cookieFromHeaders(CloseableHttpResponse response, String cookieName) {
        // Every ';'-separated part of every Set-Cookie value is scanned, attributes included. Only
        // an exact "name=" prefix matches, so "opmcsrfcookie=abc; Path=/" yields "abc".
        for (Header header : response.getHeaders(SET_COOKIE)) {
            for (String part : header.getValue().split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(cookieName + "=")) {
                    return trimmed.substring(cookieName.length() + 1);
                }
            }
        }
        return null;
    }

    private static String encode(String value) {
        // Encodes as UTF-8 form data, so a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
