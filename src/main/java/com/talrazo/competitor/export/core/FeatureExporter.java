package com.talrazo.competitor.export.core;

import java.util.List;

/**
 * Exports one feature (e.g. NETWORKDEVICE) of a module. The module stores the returned list under
 * {@link #getFeatureName()}.
 */
public abstract class FeatureExporter {

    private final ModuleExporter moduleExporter;

    public FeatureExporter(ModuleExporter moduleExporter) {
        this.moduleExporter = moduleExporter;
    }

    public ModuleExporter getModuleExporter() {
        return moduleExporter;
    }

    public ExportServiceProvider getExportServiceProvider() {
        return moduleExporter.getExportServiceProvider();
    }

    public abstract String getFeatureName();

    /** The exported items; null when the feature keeps no list of its own. */
    public abstract List export();

    /** True when the module data has no typed section for this feature. */
    public boolean isUntyped() {
        return false;
    }
}
