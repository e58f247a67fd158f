package com.talrazo.competitor.export.core;

import com.talrazo.competitor.export.module.customer.feature.CustomerExporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered module exporters. Like the module exporters' feature lists, an empty
 * registration means every module runs.
 */
public abstract class AbstractExportServiceProvider implements ExportServiceProvider {

    private final List<ModuleExporter> moduleExporters = new ArrayList<>();

    @Override
    public void registerModuleExporter(ModuleExporter moduleExporter) {
        moduleExporters.add(moduleExporter);
    }

    @Override
    public List<ModuleExporter> getRegisteredModuleExporters() {
        if (moduleExporters.isEmpty()) {
            return getAllModuleExporters();
        }
        return moduleExporters;
    }

    @Override
    public CustomerExporter getCustomerExporter() {
        return null;
    }

    @Override
    public String getCustomerId() {
        return null;
    }
}
