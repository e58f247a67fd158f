package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/** A threshold profile that monitors point to through threshold_ref_id. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThresholdProfile {

    @JsonProperty("threshold_ref_id")
    private String thresholdRefId;

    @JsonProperty("display_name")
    private String displayName;

    /** Attribute name to its alert rule. */
    @JsonProperty("attributes")
    private Map<String, AttributeConfiguration> attributes = new LinkedHashMap<>();

    public String getThresholdRefId() {
        return thresholdRefId;
    }

    public void setThresholdRefId(String thresholdRefId) {
        this.thresholdRefId = thresholdRefId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, AttributeConfiguration> getAttributes() {
        return attributes;
    }

    /** One rule: alert with the severity when the value compares (operator) for pollCount polls. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AttributeConfiguration {

        @JsonProperty("key")
        private String key;

        @JsonProperty("value")
        private Object value;

        @JsonProperty("alert_severity")
        private int alertSeverity;

        @JsonProperty("comparison_operator")
        private int comparisonOperator;

        @JsonProperty("poll_count")
        private int pollCount;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public int getAlertSeverity() {
            return alertSeverity;
        }

        public void setAlertSeverity(int alertSeverity) {
            this.alertSeverity = alertSeverity;
        }

        public int getComparisonOperator() {
            return comparisonOperator;
        }

        public void setComparisonOperator(int comparisonOperator) {
            this.comparisonOperator = comparisonOperator;
        }

        public int getPollCount() {
            return pollCount;
        }

        public void setPollCount(int pollCount) {
            this.pollCount = pollCount;
        }
    }
}
