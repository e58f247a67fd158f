/*
 * Maps a device system OID to its series and model, plus a defaultCustom value, as a plain JSON
 * record. Unknown keys in the input are ignored and null fields are left out on write. All four
 * fields are strings, with no checks or derived values.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SysOidMapping{
    @JsonProperty("sysoid")
    private String sysoid;

    @JsonProperty("series")
    private String series;

    @JsonProperty("model")
    private String model;

    /**
     * Kept as a string exactly as given in the JSON.
     */
    @JsonProperty("defaultCustom")
    private String defaultCustom;

    public String getSysoid() {
        return sysoid;
    }
    public void setSysoid(String sysoid) {
        this.sysoid = sysoid;
    }
    public String getSeries() {
        return series;
    }
    public void setSeries(String series) {
        this.series = series;
    }
    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }
    public String getDefaultCustom() {
        return defaultCustom;
    }
    public void setDefaultCustom(String defaultCustom) {
        this.defaultCustom = defaultCustom;
    }

}
