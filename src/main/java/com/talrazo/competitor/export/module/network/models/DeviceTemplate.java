package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A device template (DEVICE_TEMPLATE section): which sysOIDs it applies to and the performance
 * counters it polls. The type is "Custom" or "Generic".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceTemplate {

    @JsonProperty("templateName")
    private String templateName;

    @JsonProperty("vendor")
    private String vendor;

    @JsonProperty("category")
    private String category;

    @JsonProperty("templateType")
    private String templateType;

    @JsonProperty("sysOids")
    private List<SysOidMapping> sysOids;

    @JsonProperty("perfcounters")
    private List<PerformanceCounter> perfcounters;
}
