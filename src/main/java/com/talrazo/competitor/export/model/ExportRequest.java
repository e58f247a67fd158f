package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.module.customer.models.Customer;

import java.util.List;
import java.util.Map;

/** The server's EXPORT_FROM_OTHER_PROVIDER request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportRequest {

    @JsonProperty("provider")
    private String provider;

    @JsonProperty("connection_params")
    private Map<String, String> connectionParams;

    @JsonProperty("modules")
    private List<String> modules;

    @JsonProperty("debug_mode")
    @JsonAlias("debugMode")
    private boolean debugMode;

    @JsonProperty("selected_customers")
    @JsonAlias("selectedCustomers")
    private List<Customer> selectedCustomers;

    public String getProvider() {
        return provider;
    }

    public Map<String, String> getConnectionParams() {
        return connectionParams;
    }

    public void setConnectionParams(Map<String, String> connectionParams) {
        this.connectionParams = connectionParams;
    }

    public List<String> getModules() {
        return modules;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public List<Customer> getSelectedCustomers() {
        return selectedCustomers;
    }
}
