/*
 * Keeps a static map from strategy name to AuthStrategy, filled with five built-in strategies when
 * the class loads and extended through register; get returns null for a null or unregistered name.
 */
package com.talrazo.competitor.export.core.auth;

import com.talrazo.competitor.export.provider.opm.auth.OpmAuthStrategy;
import com.talrazo.competitor.export.provider.solarwinds.auth.SolarWindsAuthStrategy;

import java.util.HashMap;
import java.util.Map;

/** Maps strategy names to {@link AuthStrategy} implementations. */
public final class AuthStrategyRegistry {

    private static final Map<String, AuthStrategy> STRATEGIES = new HashMap<>();

    static {
        register(BasicAuthStrategy.NAME, new BasicAuthStrategy());
        register(BearerTokenAuthStrategy.NAME, new BearerTokenAuthStrategy());
        register(FormLoginAuthStrategy.NAME, new FormLoginAuthStrategy());
        register("opm", new OpmAuthStrategy());
        register("solarwinds", new SolarWindsAuthStrategy());
    }

    private AuthStrategyRegistry() {}

    public static void register(String name, AuthStrategy strategy) {
        if (name != null && strategy != null) {
            // Putting an existing name replaces its strategy, so a later register call can
            // override a built-in one.
            STRATEGIES.put(name, strategy);
        }
    }

    public static AuthStrategy get(String name) {
        return name != null ? STRATEGIES.get(name) : null;
    }
}
