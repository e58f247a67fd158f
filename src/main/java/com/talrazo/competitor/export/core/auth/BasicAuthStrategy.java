/*
 * Builds an HTTP Basic Authorization header from the username and password read through
 * AuthConfig.param, each defaulting to empty, and hands it to the client in a RequestSpec via
 * applyAuth.
 */
package com.talrazo.competitor.export.core.auth;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.hc.core5.http.message.BasicHeader;

/** HTTP Basic authentication: {@code Authorization: Basic base64(user:pass)} header. */
public class BasicAuthStrategy implements AuthStrategy {

    public static final String NAME = "basic";

    private static final String HDR_AUTHORIZATION = "Authorization";

    @Override
    public void authenticate(ProviderAPIClient client, AuthConfig auth,
                             Map<String, String> connectionParams) {
        String username = auth.param(connectionParams, "username", "");
        String password = auth.param(connectionParams, "password", "");
        // For example, username admin and password secret encode admin:secret as YWRtaW46c2VjcmV0,
        // while empty params still produce a header that encodes just the colon as Og==.
        String token = Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));

        ProviderAPIClient.RequestSpec spec = new ProviderAPIClient.RequestSpec();
        spec.headers.add(new BasicHeader(HDR_AUTHORIZATION, "Basic " + token));
        client.applyAuth(spec);
    }
}
