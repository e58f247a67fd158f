/*
 * Holds an authentication strategy name and the parameter mappings that resolve its values from
 * connection parameters.
 */
package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;
import java.util.Map;

public class AuthConfig {

    private final String strategy;
    private final List<ParamMapping> params;

    public AuthConfig(String strategy, List<ParamMapping> params) {
        this.strategy = strategy;
        this.params = params;
    }

    public String getStrategy() {
        return strategy;
    }

    /**
     * Resolves through all of the mappings for the given model key, passing null for the two
     * middle arguments of ParamMapping.resolveAll.
     */
    public String param(Map<String, String> connectionParams, String model) {
        return ParamMapping.resolveAll(params, connectionParams, null, null, model);
    }

    public String param(Map<String, String> connectionParams, String model, String fallback) {
        String value = param(connectionParams, model);
        // An empty result counts as missing, the same as null. For example, a resolved "abc" is
        // returned as is, and a null gives the fallback.
        return value != null && !value.isEmpty() ? value : fallback;
    }

}
