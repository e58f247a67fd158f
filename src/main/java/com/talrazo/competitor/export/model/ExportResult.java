/*
 * Top-level export payload with one optional section per module plus an error; null sections are
 * left out of the JSON. Jackson writes an "@type" property naming the concrete class, and input
 * without one is read as a plain ExportResult.
 */
package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talrazo.competitor.export.module.customer.models.Customer;
import com.talrazo.competitor.export.module.network.models.NetworkModuleData;
import com.talrazo.competitor.export.module.synthetic.models.SyntheticModuleData;

import java.util.List;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@type",
        defaultImpl = ExportResult.class
)
@JsonSubTypes({
        // These names are the "@type" values written into exported JSON; changing one stops
        // earlier output from being read back as that class.
        @JsonSubTypes.Type(value = ExportResult.class, name = "export_result"),
        @JsonSubTypes.Type(value = CustomerWiseExportResult.class, name = "msp_cx_wise_result")
})
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ExportResult {

    // These constants are the JSON keys used by the annotations below, so renaming a value changes
    // the output key.
    public static final String NETWORK = "NETWORK";
    public static final String CUSTOMERS = "CUSTOMERS";
    public static final String SYNTHETIC = "SYNTHETIC";
    public static final String ERROR = "ERROR";


    @JsonProperty(CUSTOMERS)
    private List<Customer> customers;

    @JsonProperty(NETWORK)
    private NetworkModuleData network;

    @JsonProperty(SYNTHETIC)
    private SyntheticModuleData synthetic;

    @JsonProperty(ERROR)
    private ExportError error;

    public List<Customer> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Customer> customers) {
        this.customers = customers;
    }

    public NetworkModuleData getNetwork() {
        return network;
    }

    public void setNetwork(NetworkModuleData network) {
        this.network = network;
    }

    public SyntheticModuleData getSynthetic() {
        return synthetic;
    }

    public void setSynthetic(SyntheticModuleData synthetic) {
        this.synthetic = synthetic;
    }

    public ExportError getError() {
        return error;
    }

    public void setError(ExportError error) {
        this.error = error;
    }
}
