/*
 * Customer exporter for the XML-driven generic provider. It loads the items of its configured
 * feature from the provider's shared FetchStore and builds a model for each item through
 * ModelPopulator. Only the models that are Customer instances are kept.
 */
package com.talrazo.competitor.export.provider.generic;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;
import com.talrazo.competitor.export.module.customer.models.Customer;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic CustomerExporter. Drives the feature from its XML block: it loads the
 * node selection via {@link FeatureItemLoader} and constructs the concrete
 * {@link Customer} per item.
 */
public class CustomerExporterImpl extends CustomerExporter {

    private final FeatureConfig feature;
    private final FetchStore store;

    public CustomerExporterImpl(ExportServiceProvider exportServiceProvider, FeatureConfig feature) {
        super(exportServiceProvider);
        this.feature = feature;
        // The provider must be an ExportServiceProviderImpl, because any other
        // ExportServiceProvider makes this cast throw at construction. The store is captured once
        // here.
        ExportServiceProviderImpl esp = (ExportServiceProviderImpl) exportServiceProvider;
        this.store = esp.getFetchStore();
    }

    @Override
    public List<Customer> listCustomers() {
        List<Customer> customers = new ArrayList<>();
        // Each call loads the items again; no result is cached between calls.
        for (ItemRecord item : FeatureItemLoader.load(feature, store)) {
            Object model = ModelPopulator.build(item, store);
            // The instanceof test drops both null models and models of any other type without a
            // message.
            if (model instanceof Customer) {
                customers.add((Customer) model);
            }
        }
        // The list is empty when no item yields a Customer.
        return customers;
    }
}
