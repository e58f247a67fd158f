/*
 * Logs into a SolarWinds Orion web console by replaying its ASP.NET WebForms login form, then sets
 * the client to send the XSRF token header on later requests. authenticate must run its steps in
 * order. The GET supplies the hidden view-state fields and the anti-forgery cookie that the POST
 * has to echo. The POST makes the server set the XSRF-TOKEN cookie that the header is built from.
 * Both requests share the client's cookie store, which holds the session. A failed login is only
 * logged, never thrown.
 */
package com.talrazo.competitor.export.provider.solarwinds.auth;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.core.ProviderResponse;
import com.talrazo.competitor.export.core.auth.AuthStrategy;
import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.message.BasicHeader;

public class SolarWindsAuthStrategy implements AuthStrategy {
    public static final String NAME = "solarwinds";

    private static final String LOGIN_PATH = "/Orion/Login.aspx";
    private static final String VIEWSTATE_MARKER = "id=\"__VIEWSTATE\" value=\"";
    private static final String VIEWSTATE_GEN_MARKER = "id=\"__VIEWSTATEGENERATOR\" value=\"";
    private static final String ANTI_XSRF_COOKIE = "__AntiXsrfToken";
    private static final String XSRF_TOKEN_COOKIE = "XSRF-TOKEN";
    private static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";

    private static final String FIELD_EVENT_TARGET = "__EVENTTARGET";
    private static final String FIELD_EVENT_ARG = "__EVENTARGUMENT";
    private static final String FIELD_VIEWSTATE = "__VIEWSTATE";
    private static final String FIELD_VIEWSTATE_GEN = "__VIEWSTATEGENERATOR";
    private static final String FIELD_ANTI_XSRF = "__AntiXsrfTokenInput";
    private static final String FIELD_USERNAME = "ctl00$BodyContent$Username";
    private static final String FIELD_PASSWORD = "ctl00$BodyContent$Password";
    private static final String EVENT_TARGET_VALUE = "ctl00$BodyContent$LoginButton";

    @Override
    public void authenticate(ProviderAPIClient client, AuthConfig auth, Map<String, String> connectionParams) throws Exception {
        // Missing parameters default to "", so a login with empty credentials is still posted.
        String username = auth.param(connectionParams, "username", "");
        String password = auth.param(connectionParams, "password", "");

        // Step 1: GET the login page to read __VIEWSTATE from the form and the __AntiXsrfToken cookie.
        Http5Request getRequest = new Http5Request(Method.GET, client.resolveUrl(LOGIN_PATH), null);
        ProviderResponse loginPage = client.rawSend(getRequest);
        // A null response gives a null body, which makes both extracts return null, and the form
        // then carries empty view-state fields.
        String pageBody = loginPage != null ? loginPage.getBody() : null;
        String viewState = extract(pageBody, VIEWSTATE_MARKER);
        String viewStateGen = extract(pageBody, VIEWSTATE_GEN_MARKER);
        String antiXsrfToken = cookieValue(client, ANTI_XSRF_COOKIE);

        // Step 2: POST the ASP.NET WebForms login; the session is kept in the client's cookie store.
        StringBuilder form = new StringBuilder();
        appendField(form, FIELD_EVENT_TARGET, EVENT_TARGET_VALUE);
        appendField(form, FIELD_EVENT_ARG, "");
        // Missing values are sent as empty fields rather than omitted, so the posted form always
        // has all seven fields.
        appendField(form, FIELD_VIEWSTATE, viewState != null ? viewState : "");
        appendField(form, FIELD_VIEWSTATE_GEN, viewStateGen != null ? viewStateGen : "");
        appendField(form, FIELD_ANTI_XSRF, antiXsrfToken != null ? antiXsrfToken : "");
        appendField(form, FIELD_USERNAME, username);
        appendField(form, FIELD_PASSWORD, password);

        Http5Request postRequest = new Http5Request(Method.POST, client.resolveUrl(LOGIN_PATH), null);
        postRequest.attachString(form.toString(), ContentType.APPLICATION_FORM_URLENCODED);
        // The POST response is ignored; success is judged only by the cookie read next.
        client.rawSend(postRequest);

        // Step 3: read XSRF-TOKEN from the cookie store; absence suggests the login POST failed.
        String xsrfToken = cookieValue(client, XSRF_TOKEN_COOKIE);
        if (xsrfToken == null) {
            // Execution continues after this, so callers get an applied spec without the XSRF
            // header instead of an exception.
            CompetitorExportLog.log("SolarWindsAuthStrategy", "Login may have failed — XSRF-TOKEN cookie absent after POST");
        }

        // Step 4: apply the XSRF header through a new RequestSpec.
        ProviderAPIClient.RequestSpec spec = new ProviderAPIClient.RequestSpec();
        if (xsrfToken != null) {
            spec.headers.add(new BasicHeader(XSRF_TOKEN_HEADER, xsrfToken));
        }
        client.applyAuth(spec);
    }

    private String extract(String body, String marker) {
        if (body == null) {
            return null;
        }
        int start = body.indexOf(marker);
        if (start < 0) {
            return null;
        }
        // Example: for id="__VIEWSTATE" value="abc", start moves past the marker to "a", the next
        // quote is found at end, and "abc" is returned.
        start += marker.length();
        int end = body.indexOf('"', start);
        // An empty value="" makes end equal start and returns null. A marker with different
        // attribute order or single quotes is not found at all.
        return end > start ? body.substring(start, end) : null;
    }

    private String cookieValue(ProviderAPIClient client, String name) {
        // Names are compared case-sensitively, and if several cookies share the name, the first in
        // store order wins.
        return client.getCookieStore().getCookies().stream()
                .filter(c -> name.equals(c.getName()))
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * "&" is added only between fields. Both name and value are UTF-8 form-encoded, so
     * "ctl00$BodyContent$Username" with "a b" becomes "ctl00%24BodyContent%24Username=a+b".
     */
    private void appendField(StringBuilder sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8));
    }
}
