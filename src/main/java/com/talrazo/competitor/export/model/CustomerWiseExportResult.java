/*
 * Export result that nests a separate ExportResult per customer under CUSTOMER_RESULTS;
 * ExportResult's type settings tag it "msp_cx_wise_result", so reading it back restores this
 * subclass rather than the base.
 */
package com.talrazo.competitor.export.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrazo.competitor.export.module.customer.models.Customer;

import java.util.List;

public class CustomerWiseExportResult extends ExportResult {

    @JsonProperty("CUSTOMER_RESULTS")
    private List<CustomerExportResultPair> customerResults;

    /**
     * The no-argument constructors let Jackson create instances before setting fields.
     */
    public CustomerWiseExportResult() {}

    public CustomerWiseExportResult(List<CustomerExportResultPair> customerResults) {
        this.customerResults = customerResults;
    }

    public List<CustomerExportResultPair> getCustomerResults() {
        return customerResults;
    }

    public void setCustomerResults(List<CustomerExportResultPair> customerResults) {
        this.customerResults = customerResults;
    }

    public static class CustomerExportResultPair {

        @JsonProperty("customer")
        private Customer customer;

        @JsonProperty("result")
        private ExportResult result;

        public CustomerExportResultPair() {}

        public CustomerExportResultPair(Customer customer, ExportResult result) {
            this.customer = customer;
            this.result = result;
        }

        public Customer getCustomer() {
            return customer;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }

        public ExportResult getResult() {
            return result;
        }

        public void setResult(ExportResult result) {
            this.result = result;
        }
    }

}
