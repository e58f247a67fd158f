/*
 * Ties a module config to a synthetic module exporter, so the feature exporters it reports come
 * from that config. The constructor passes the service provider to the superclass and keeps the
 * config. getAllFeatureExporters passes this exporter, the config and an empty list to
 * GenericModuleSupport.withUntypedFeatures and returns the result.
 */
package com.talrazo.competitor.export.provider.generic.synthetic;

import com.talrazo.competitor.export.core.ExportServiceProvider;
import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.module.synthetic.SyntheticModuleExporter;
import com.talrazo.competitor.export.provider.generic.GenericModuleSupport;
import com.talrazo.competitor.export.provider.generic.xml.config.ModuleConfig;

import java.util.Collections;
import java.util.List;

/**
 * Synthetic module exporter whose feature exporters come from the module config.
 */
public class SyntheticModuleExporterImpl extends SyntheticModuleExporter {

    private final ModuleConfig moduleConfig;

    public SyntheticModuleExporterImpl(ExportServiceProvider exportServiceProvider, ModuleConfig moduleConfig) {
        super(exportServiceProvider);
        this.moduleConfig = moduleConfig;
    }

    @Override
    public List<FeatureExporter> getAllFeatureExporters() {
        // The exporter list is rebuilt from the config on every call rather than cached.
        return GenericModuleSupport.withUntypedFeatures(this, moduleConfig, Collections.emptyList());
    }
}
