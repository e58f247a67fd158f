/*
 * Holds one performance counter definition and its alert thresholds as read from or written to
 * JSON. Text fields are strings, while the flags and counts are primitives that default to false
 * or 0 when the input lacks them. Several Java names differ from their JSON keys, so the data must
 * match the key in each annotation, not the field name.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown keys are dropped on read; NON_NULL hides only null strings and a null alert list, so the
 * primitive flags and numbers are always written, even at their defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerformanceCounter {
    @JsonProperty("id")
    private String id;

    @JsonProperty("graphName")
    private String graphName;

    @JsonProperty("displayName")
    private String displayName;

    /**
     * Read from and written as "graphDescription", while the accessors use the name description.
     */
    @JsonProperty("graphDescription")
    private String description;

    @JsonProperty("oid")
    private String oid;

    @JsonProperty("unit")
    private String unit;

    @JsonProperty("type")
    private String type;

    /**
     * A missing key leaves this false, and the same default applies to string and numeric below.
     */
    @JsonProperty("tabular")
    private boolean tabular;

    @JsonProperty("string")
    private boolean string;

    /**
     * Stays 0 when the key is absent, which cannot be told apart from an explicit 0 in the input.
     */
    @JsonProperty("numericType")
    private int numericType;

    /**
     * The JSON key is "isNumeric" while the Java property is numeric, reached through isNumeric()
     * and setNumeric.
     */
    @JsonProperty("isNumeric")
    private boolean numeric;

    @JsonProperty("failureThreshold")
    private int failureThreshold;

    @JsonProperty("protocol")
    private String protocol;

    @JsonProperty("perfmontype")
    private String perfmonType;

    /**
     * Unlike the other flags, this one is a string bound to "isEnabled", so it can be null and
     * keeps whatever text the input carries.
     */
    @JsonProperty("isEnabled")
    private String thresholdEnabled;

    /**
     * Each entry is a CounterThreshold bound from the "alerts" array, and an absent array leaves
     * this null.
     */
    @JsonProperty("alerts")
    private List<CounterThreshold> alerts;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getGraphName() {
        return graphName;
    }
    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getOid() {
        return oid;
    }
    public void setOid(String oid) {
        this.oid = oid;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public boolean isTabular() {
        return tabular;
    }
    public void setTabular(boolean tabular) {
        this.tabular = tabular;
    }
    public boolean isString() {
        return string;
    }
    public void setString(boolean string) {
        this.string = string;
    }
    public int getNumericType() {
        return numericType;
    }
    public void setNumericType(int numericType) {
        this.numericType = numericType;
    }
    public boolean isNumeric() {
        return numeric;
    }
    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }
    public int getFailureThreshold() {
        return failureThreshold;
    }
    public void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }
    public String getProtocol() {
        return protocol;
    }
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    public String getPerfmonType() {
        return perfmonType;
    }
    public void setPerfmonType(String perfmonType) {
        this.perfmonType = perfmonType;
    }
    public String getThresholdEnabled() {
        return thresholdEnabled;
    }
    public void setThresholdEnabled(String thresholdEnabled) {
        this.thresholdEnabled = thresholdEnabled;
    }
    public List<CounterThreshold> getAlerts() {
        return alerts;
    }
    public void setAlerts(List<CounterThreshold> alerts) {
        this.alerts = alerts;
    }
}
