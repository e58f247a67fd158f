/*
 * Builds one header from the token, header-name and prefix params read through AuthConfig.param
 * and passes it to the client via applyAuth; the name defaults to Authorization and the prefix to
 * Bearer plus a space.
 */
package com.talrazo.competitor.export.core.auth;

import com.talrazo.competitor.export.core.ProviderAPIClient;
import com.talrazo.competitor.export.provider.generic.xml.config.AuthConfig;

import java.util.Map;

import org.apache.hc.core5.http.message.BasicHeader;

/** Bearer-token authentication: {@code Authorization: <prefix><token>} header. */
public class BearerTokenAuthStrategy implements AuthStrategy {

    public static final String NAME = "bearer";

    private static final String DEFAULT_HEADER = "Authorization";
    private static final String DEFAULT_PREFIX = "Bearer ";

    @Override
    public void authenticate(ProviderAPIClient client, AuthConfig auth,
                             Map<String, String> connectionParams) {
        String token = auth.param(connectionParams, "token", "");
        String header = auth.param(connectionParams, "header", DEFAULT_HEADER);
        String prefix = auth.param(connectionParams, "prefix", DEFAULT_PREFIX);

        ProviderAPIClient.RequestSpec spec = new ProviderAPIClient.RequestSpec();
        // Prefix and token are joined directly: token abc with the default prefix sends Bearer
        // abc, while an empty prefix sends the bare token.
        spec.headers.add(new BasicHeader(header, prefix + token));
        client.applyAuth(spec);
    }
}
