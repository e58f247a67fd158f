/*
 * JSON model for one step's thresholds within a web transaction, written with snake_case property
 * names. Null fields are omitted.
 */
package com.talrazo.competitor.export.module.synthetic.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.ThresholdProfile;

/*  Per-step web transaction threshold.
 * */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class StepThreshold {

    @JsonProperty("step_name")
    private String stepName;

    /**
     * Being a primitive int, the index is always serialized, and it reads 0 when it was never set.
     */
    @JsonProperty("step_index")
    private int stepIndex;

    /**
     * Primary and secondary settings share the AttributeConfiguration type; either one is dropped
     * from the JSON when null.
     */
    @JsonProperty("primary")
    private ThresholdProfile.AttributeConfiguration primary;

    @JsonProperty("secondary")
    private ThresholdProfile.AttributeConfiguration secondary;

    public String getStepName() { return this.stepName; }
    public void setStepName(String stepName) { this.stepName = stepName; }

    public int getStepIndex() { return this.stepIndex; }
    public void setStepIndex(int stepIndex) { this.stepIndex = stepIndex; }

    public ThresholdProfile.AttributeConfiguration getPrimary() { return this.primary; }
    public void setPrimary(ThresholdProfile.AttributeConfiguration primary) { this.primary = primary; }

    public ThresholdProfile.AttributeConfiguration getSecondary() { return this.secondary; }
    public void setSecondary(ThresholdProfile.AttributeConfiguration secondary) { this.secondary = secondary; }
}
