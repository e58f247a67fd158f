package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base representation of a Site24x7 monitor.
 * <p>
 * This model class contains exportable fields of a monitor.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class Site24x7Monitor {

    /**
     * Link to the threshold/alert-config entity applied to this monitor.
     * After export/dedupe, this is reassigned based on newly created threshold ids.
     */
    @JsonProperty("threshold_ref_id")
    private String thresholdRefId;

    /**
     * Monitor type (HTTP/PING/SERVER/etc).
     * If the competitor supports multiple monitor types for a module, set this field
     * to the specific type so exported payload is meaningful.
     */
    @JsonProperty("monitorType")
    private String monitorType;

    /**
     * Name of the monitor.
     */
    @JsonProperty("display_name")
    private String displayName;

    /**
     * Holds the provider's ref before threshold export and a sequential ID ("1", "2", ...)
     * afterwards. It is null when no profile survived.
     */
    public String getThresholdRefId() {
        return thresholdRefId;
    }

    public void setThresholdRefId(String thresholdRefId) {
        this.thresholdRefId = thresholdRefId;
    }

    public String getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * Left out of JSON output; each subclass defines the key.
     */
    @JsonIgnore
    public abstract String getUniqueIdentityKey();

}
