/*
 * Plain Jackson bean describing an NCM device template, with JSON names matching the camelCase
 * field names. Unknown properties are ignored on read and null fields are omitted on write. Every
 * field is an object type, so any value absent from the input stays null and is also absent from
 * the output.
 */
package com.talrazo.competitor.export.module.network.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NCMDeviceTemplate {

    /**
     * Jackson creates instances through the no-arg constructor and then fills them property by
     * property under these names.
     */
    @JsonProperty("displayName")
    private String displayName;

    @JsonProperty("templateName")
    private String templateName;

    @JsonProperty("description")
    private String description;

    @JsonProperty("osType")
    private String osType;

    @JsonProperty("vendor")
    private String vendor;

    /**
     * Boxed types here and for the flags and count let a missing value stay null and be told apart
     * from 0 or false.
     */
    @JsonProperty("deviceTemplateId")
    private Integer deviceTemplateId;

    @JsonProperty("deprecated")
    private Boolean deprecated;

    @JsonProperty("resourceCount")
    private Integer resourceCount;

    @JsonProperty("multiConfigTemplate")
    private Boolean multiConfigTemplate;

    /**
     * The list setters keep the caller's list itself, so later changes to it show through, and the
     * getters hand out that same list.
     */
    @JsonProperty("operations")
    private List<String> operations;

    /**
     * A null or missing list stays null and is left out of output, while an empty list is written
     * as an empty array.
     */
    @JsonProperty("sysOids")
    private List<SysOidMapping> sysOids;

    public NCMDeviceTemplate() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Integer getDeviceTemplateId() {
        return deviceTemplateId;
    }

    public void setDeviceTemplateId(Integer deviceTemplateId) {
        this.deviceTemplateId = deviceTemplateId;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Integer getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(Integer resourceCount) {
        this.resourceCount = resourceCount;
    }

    public Boolean getMultiConfigTemplate() {
        return multiConfigTemplate;
    }

    public void setMultiConfigTemplate(Boolean multiConfigTemplate) {
        this.multiConfigTemplate = multiConfigTemplate;
    }

    public List<String> getOperations() {
        return operations;
    }

    public void setOperations(List<String> operations) {
        this.operations = operations;
    }

    public List<SysOidMapping> getSysOids() {
        return sysOids;
    }

    public void setSysOids(List<SysOidMapping> sysOids) {
        this.sysOids = sysOids;
    }
}
