package com.talrazo.competitor.export.core;

import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;

import java.util.List;

/**
 * One competitor provider for one export run: its module exporters, its API client and, for
 * MSP/RMM deployments, its customer exporter.
 */
public interface ExportServiceProvider {

    /** Every module exporter the provider offers. */
    List<ModuleExporter> getAllModuleExporters();

    void registerModuleExporter(ModuleExporter moduleExporter);

    /** The module exporters the engine runs. */
    List<ModuleExporter> getRegisteredModuleExporters();

    /** Null when the provider cannot list customers. */
    CustomerExporter getCustomerExporter();

    /** The customer the run is scoped to, or null for an unscoped run. */
    String getCustomerId();

    ProviderAPIClient getApiClient();

    String getProviderType();
}
