/*
 * JSON model for a scripted web transaction monitor that adds a script, a check frequency and
 * per-step thresholds to its monitor base class. Null fields are omitted from the output.
 */
package com.talrazo.competitor.export.module.synthetic.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.Site24x7Monitor;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class WebTransaction extends Site24x7Monitor {

    @JsonProperty("script")
    private String script;

    /**
     * Boxed, so an unset frequency is null and left out of the JSON rather than written as 0.
     */
    @JsonProperty("check_frequency")
    private Integer checkFrequency;

    @JsonProperty("step_thresholds")
    private List<StepThreshold> stepThresholds;

    public WebTransaction() {
        super();
        // Every new instance starts with the monitor type "REALBROWSER"; a later setMonitorType
        // call can still replace it.
        setMonitorType("REALBROWSER");
    }

    public String getScript() { return this.script; }
    public void setScript(String script) { this.script = script; }

    public Integer getCheckFrequency() { return this.checkFrequency; }
    public void setCheckFrequency(Integer checkFrequency) { this.checkFrequency = checkFrequency; }

    public List<StepThreshold> getStepThresholds() { return this.stepThresholds; }
    public void setStepThresholds(List<StepThreshold> stepThresholds) { this.stepThresholds = stepThresholds; }

    @Override
    @JsonIgnore
    public String getUniqueIdentityKey() {
        // The identity key is the display name, so two transactions with the same display name
        // share one key. @JsonIgnore keeps the key out of the JSON.
        return getDisplayName();
    }
}
