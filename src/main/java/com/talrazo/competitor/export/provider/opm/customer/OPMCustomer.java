/*
 * Holds one customer record of the "opm" subtype of Customer: data-center and OPManager ids and
 * names, two status flags, and a list of probe entries. Each field is written under its snake_case
 * key, and on input also accepts the camel-case alias beside it. The overridden setters add more
 * input aliases for the inherited id and name. getCustomerName prefers the data-center name over
 * the inherited one. ProbeInfo holds one entry of the probe list.
 */
package com.talrazo.competitor.export.provider.opm.customer;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.talrazo.competitor.export.module.customer.models.Customer;

import java.util.List;

/**
 * OPManager customer. Dual {@code @JsonProperty} + {@code @JsonAlias} accept both
 * generic snake_case and OPM-specific keys.
 */
@JsonTypeName("opm")
public class OPMCustomer extends Customer {
    @JsonProperty("dc_customer_id")
    @JsonAlias("dcCustomerID")
    private String dcCustomerId;
    @JsonProperty("dc_customer_name")
    @JsonAlias("dcCustomerName")
    private String dcCustomerName;
    @JsonProperty("opmanager_customer_id")
    @JsonAlias("opmanagerCustomerID")
    private String opmanagerCustomerId;
    @JsonProperty("opmanager_customer_name")
    @JsonAlias("opmanagerCustomerName")
    private String opmanagerCustomerName;
    /**
     * This is a primitive boolean, so a missing or null key leaves it false rather than unknown;
     * the same holds for the probe flag below.
     */
    @JsonProperty("opmanager_customer_status")
    @JsonAlias("opmanagerCustomerStatus")
    private boolean opmanagerCustomerStatus;
    @JsonProperty("opmanager_is_probe_installed")
    @JsonAlias("opmanagerIsProbeInstalled")
    private boolean opmanagerProbeInstalled;
    /**
     * This stays null when the key is absent, so callers of getProbes must handle null as well as
     * an empty list.
     */
    @JsonProperty("opmanager_probe_info")
    @JsonAlias("opmanagerProbeInfo")
    private List<ProbeInfo> probes;

    /**
     * Overriding the inherited setter lets Jackson also bind "customerID" or "clientId" input
     * keys; the value is still stored by the base class unchanged.
     */
    @Override @JsonAlias({"customerID", "clientId"}) public void setCustomerId(String customerId) { super.setCustomerId(customerId); }
    @Override @JsonAlias("clientName") public void setCustomerName(String customerName) { super.setCustomerName(customerName); }
    /**
     * Returns a non-empty data-center name first, e.g. "Acme DC" gives "Acme DC", while null or ""
     * falls back to the base name.
     */
    @Override public String getCustomerName() { return dcCustomerName != null && !dcCustomerName.isEmpty() ? dcCustomerName : super.getCustomerName(); }
    public String getDcCustomerId() { return dcCustomerId; }
    public void setDcCustomerId(String dcCustomerId) { this.dcCustomerId = dcCustomerId; }
    public String getDcCustomerName() { return dcCustomerName; }
    public void setDcCustomerName(String dcCustomerName) { this.dcCustomerName = dcCustomerName; }
    public String getOpmanagerCustomerId() { return opmanagerCustomerId; }
    public void setOpmanagerCustomerId(String opmanagerCustomerId) { this.opmanagerCustomerId = opmanagerCustomerId; }
    public String getOpmanagerCustomerName() { return opmanagerCustomerName; }
    public void setOpmanagerCustomerName(String opmanagerCustomerName) { this.opmanagerCustomerName = opmanagerCustomerName; }
    public boolean isOpmanagerCustomerStatus() { return opmanagerCustomerStatus; }
    public void setOpmanagerCustomerStatus(boolean opmanagerCustomerStatus) { this.opmanagerCustomerStatus = opmanagerCustomerStatus; }
    public boolean isOpmanagerProbeInstalled() { return opmanagerProbeInstalled; }
    public void setOpmanagerProbeInstalled(boolean opmanagerProbeInstalled) { this.opmanagerProbeInstalled = opmanagerProbeInstalled; }
    public List<ProbeInfo> getProbes() { return probes; }
    public void setProbes(List<ProbeInfo> probes) { this.probes = probes; }

    /**
     * Being static, this nested class can be created by Jackson without an enclosing OPMCustomer
     * instance.
     */
    public static class ProbeInfo {
        @JsonProperty("probe_name")
        @JsonAlias("ProbeName")
        private String probeName;
        @JsonProperty("probe_status")
        @JsonAlias("ProbeStatus")
        private boolean probeStatus;
        @JsonProperty("probe_display_name")
        @JsonAlias("ProbeDisplayName")
        private String probeDisplayName;
        /**
         * The JSON key "is_windows" binds to the field windows, which is read through isWindows.
         */
        @JsonProperty("is_windows")
        @JsonAlias("isWindows")
        private boolean windows;
        @JsonProperty("region_id")
        @JsonAlias("RegionID")
        private String regionId;
        @JsonProperty("probe_status_msg")
        @JsonAlias("ProbeStatusMsg")
        private String probeStatusMsg;

        public String getProbeName() { return probeName; }
        public void setProbeName(String probeName) { this.probeName = probeName; }
        public boolean isProbeStatus() { return probeStatus; }
        public void setProbeStatus(boolean probeStatus) { this.probeStatus = probeStatus; }
        public String getProbeDisplayName() { return probeDisplayName; }
        public void setProbeDisplayName(String probeDisplayName) { this.probeDisplayName = probeDisplayName; }
        public boolean isWindows() { return windows; }
        public void setWindows(boolean windows) { this.windows = windows; }
        public String getRegionId() { return regionId; }
        public void setRegionId(String regionId) { this.regionId = regionId; }
        public String getProbeStatusMsg() { return probeStatusMsg; }
        public void setProbeStatusMsg(String probeStatusMsg) { this.probeStatusMsg = probeStatusMsg; }
    }
}
