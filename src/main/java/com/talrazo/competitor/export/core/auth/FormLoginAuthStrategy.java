package com.talrazo.competitor.export.core.auth;

import com.manageengine.eum.agent.http5lite.Http5Request;
import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Method;

/**
 * Posts an HTML-form login through the client before the export calls.
 *
 * <p>Params: {@code loginPath}, {@code username}, {@code password}; optional
 * {@code usernameField} / {@code passwordField} (default {@code j_username}/{@code j_password},
 * the Java EE convention).
 */
public class FormLoginAuthStrategy implements AuthStrategy {

    public static final String NAME = "form";

    @Override
    public void authenticate(ProviderAPIClient client, AuthConfig auth,
                             Map<String, String> connectionParams) throws Exception {
        // This overload has no default and gives null when the param is absent, which the check
        // below relies on.
        String loginPath = auth.param(connectionParams, "loginPath");
        if (loginPath == null) {
            return; // nothing to log in to; treat as already-authenticated
        }
        String userField = auth.param(connectionParams, "usernameField", "j_username");
        String passField = auth.param(connectionParams, "passwordField", "j_password");
        String username = auth.param(connectionParams, "username", "");
        String password = auth.param(connectionParams, "password", "");

        // Only the values are URL-encoded; field names go in raw. For example, user "a b" and
        // password "p&q" give j_username=a+b&j_password=p%26q.
        String formBody = userField + "=" + encode(username) + "&"
                + passField + "=" + encode(password);

        Http5Request loginRequest = new Http5Request(Method.POST,
                client.resolveUrl(loginPath), new ArrayList<>());
        loginRequest.attachString(formBody, ContentType.APPLICATION_FORM_URLENCODED);

        // Execute the login and release the response right away.
        client.rawExecute(loginRequest).close();

        // No auth header to add after a form login; apply an empty spec.
        client.applyAuth(new ProviderAPIClient.RequestSpec());
    }

    /**
     * Form encoding: a space becomes "+" and reserved characters become %XX of their UTF-8 bytes.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
