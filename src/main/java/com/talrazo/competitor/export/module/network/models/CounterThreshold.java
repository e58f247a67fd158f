/*
 * Jackson bean for one counter threshold: unknown properties are ignored on read and null fields
 * are left out on write. Because severity, comparison_operator, strategy and polls_check are
 * primitive ints, they are always written, even when never set; only value, type and
 * violation_reason can be dropped.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CounterThreshold {

    @JsonProperty("value")
    private String value;

    /**
     * No initializer, so a threshold read without severity, or never given one, holds 0.
     */
    @JsonProperty("severity")
    private int severity;

    /**
     * This field, strategy and polls_check start at 1, and type at "count", unless the input or a
     * setter replaces them.
     */
    @JsonProperty("comparison_operator")
    private int comparisonOperator = 1;

    /**
     * Setting type to null drops it from the output rather than restoring "count".
     */
    @JsonProperty("type")
    private String type = "count";

    @JsonProperty("strategy")
    private int strategy = 1;

    @JsonProperty("polls_check")
    private int pollsCheck = 1;

    @JsonProperty("violation_reason")
    private String violationReason;

    public CounterThreshold() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public int getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(int comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    public int getPollsCheck() {
        return pollsCheck;
    }

    public void setPollsCheck(int pollsCheck) {
        this.pollsCheck = pollsCheck;
    }

    public String getViolationReason() {
        return violationReason;
    }

    public void setViolationReason(String violationReason) {
        this.violationReason = violationReason;
    }
}
