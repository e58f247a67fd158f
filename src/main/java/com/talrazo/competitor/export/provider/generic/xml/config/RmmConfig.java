package com.talrazo.competitor.export.provider.generic.xml.config;

/**
 * Layer-1 descriptor extension for RMM-style providers: detection hints,
 * an API port offset and the customers feature.
 */
public class RmmConfig {

    private final DetectionConfig detection;
    /**
     * Stored as given with no range check, so zero or negative values pass through.
     */
    private final int apiPortOffset;
    private final FeatureConfig customers;

    /**
     * No defaults are applied, so any argument may be null.
     */
    public RmmConfig(DetectionConfig detection, int apiPortOffset, FeatureConfig customers) {
        this.detection = detection;
        this.apiPortOffset = apiPortOffset;
        this.customers = customers;
    }

    public DetectionConfig getDetection() {
        return detection;
    }

    public int getApiPortOffset() {
        return apiPortOffset;
    }

    public FeatureConfig getCustomers() {
        return customers;
    }
}
