package com.talrazo.competitor.export.module.synthetic.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.model.Site24x7Monitor;

/** A website (URL) or REST API monitor; the module data stamps which of the two. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HttpMonitor extends Site24x7Monitor {

    @JsonProperty("website")
    private String url;

    @JsonProperty("http_method")
    private String httpMethod;

    @JsonProperty("timeout")
    private Integer timeout;

    @JsonProperty("check_frequency")
    private Integer checkFrequency;

    @Override
    @JsonIgnore
    public String getUniqueIdentityKey() {
        return getMonitorType() + "/" + url;
    }
}
