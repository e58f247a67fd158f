package com.talrazo.competitor.export.provider.generic.xml.config;

import java.util.List;

/**
 * Configuration for a single API call step in a workflow.
 * Supports for-each looping and nested field mapping.
 */
public class StepConfig {

    /**
     * Default value for {@code itemsAt}, indicating the items are taken from
     * the response root.
     */
    public static final String ITEMS_AT_ROOT = "$root";

    /** Virtual key for items keyed at the response root. */
    public static final String ITEMS_AT_KEYS = "$keys";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_POST_JSON = "POST_JSON";
    public static final String METHOD_POST_FORM = "POST_FORM";

    private final String id;
    private final String endpoint;
    private final String method;
    private final String itemsAt;
    private final ForEachConfig forEach;
    private final List<ParamMapping> params;
    /** Optional per-step throttle override; null when none is declared. */
    private final ThrottleConfig throttle;

    public StepConfig(String id, String endpoint, String method, String itemsAt,
                      ForEachConfig forEach, List<ParamMapping> params) {
        // The six-argument form declares no per-step throttle override.
        this(id, endpoint, method, itemsAt, forEach, params, null);
    }

    public StepConfig(String id, String endpoint, String method, String itemsAt,
                      ForEachConfig forEach, List<ParamMapping> params, ThrottleConfig throttle) {
        this.id = id;
        this.endpoint = endpoint;
        // A null or empty method becomes GET. Any other string is kept as is, without uppercasing
        // or validation.
        this.method = (method != null && !method.isEmpty()) ? method : METHOD_GET;
        // A null or empty itemsAt becomes $root, so getItemsAt() never returns null or empty.
        this.itemsAt = (itemsAt != null && !itemsAt.isEmpty()) ? itemsAt : ITEMS_AT_ROOT;
        this.forEach = forEach;
        // Stored as given, so params may be null.
        this.params = params;
        this.throttle = throttle;
    }

    public String getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getMethod() {
        return method;
    }

    public String getItemsAt() {
        return itemsAt;
    }

    public ForEachConfig getForEach() {
        return forEach;
    }

    public List<ParamMapping> getParams() {
        return params;
    }

    /** The per-step throttle override, or null when none is declared. */
    public ThrottleConfig getThrottle() {
        return throttle;
    }
}
