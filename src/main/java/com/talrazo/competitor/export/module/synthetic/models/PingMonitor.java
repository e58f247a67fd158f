package com.talrazo.competitor.export.module.synthetic.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.Site24x7Monitor;

/** A ping monitor of one host. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PingMonitor extends Site24x7Monitor {

    @JsonProperty("host")
    private String host;

    @JsonProperty("check_frequency")
    private Integer checkFrequency;

    public PingMonitor() {
        setMonitorType(SyntheticModuleData.PING_FEATURE);
    }

    @Override
    @JsonIgnore
    public String getUniqueIdentityKey() {
        return getMonitorType() + "/" + host;
    }
}
