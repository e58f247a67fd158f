package com.talrazo.competitor.export.core;

import com.talrazo.competitor.export.engine.CompetitorExportLog;
import com.talrazo.competitor.export.model.AbstractModuleData;
import com.talrazo.competitor.export.model.ExportResult;
import com.talrazo.competitor.export.model.ModuleData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports one module (NETWORK, SYNTHETIC): runs its feature exporters in order, keeps each
 * result by feature name for the later features, then collects them into the module data.
 */
public abstract class ModuleExporter {

    private final ExportServiceProvider exportServiceProvider;
    private final Map<String, List> results = new LinkedHashMap<>();

    public ModuleExporter(ExportServiceProvider exportServiceProvider) {
        this.exportServiceProvider = exportServiceProvider;
    }

    public ExportServiceProvider getExportServiceProvider() {
        return exportServiceProvider;
    }

    public abstract String getModuleName();

    public abstract void registerFeatureExporter(FeatureExporter... featureExporters);

    public abstract List<FeatureExporter> getRegisteredFeatureExporters();

    public abstract List<FeatureExporter> getAllFeatureExporters();

    protected abstract ModuleData collectModuleData(ExportResult resultBucket);

    /** Runs the registered features and puts the module data into the bucket. */
    public void export(ExportResult resultBucket) {
        results.clear();
        List<FeatureExporter> untyped = new ArrayList<>();
        for (FeatureExporter featureExporter : getRegisteredFeatureExporters()) {
            if (featureExporter == null) {
                continue;
            }
            try {
                List exported = featureExporter.export();
                if (exported != null) {
                    // A mutable copy, since later features may append to an earlier result.
                    results.put(featureExporter.getFeatureName(), new ArrayList(exported));
                }
                if (featureExporter.isUntyped()) {
                    untyped.add(featureExporter);
                }
            } catch (Exception e) {
                CompetitorExportLog.log(getModuleName(), "Feature " + featureExporter.getFeatureName()
                        + " failed: " + e);
            }
        }
        ModuleData moduleData = collectModuleData(resultBucket);
        if (moduleData instanceof AbstractModuleData) {
            for (FeatureExporter featureExporter : untyped) {
                ((AbstractModuleData) moduleData).putFeature(featureExporter.getFeatureName(),
                        results.get(featureExporter.getFeatureName()));
            }
        }
    }

    /** The live result list of a feature that has run, or null. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getResultOf(String featureName) {
        return results.get(featureName);
    }

    /** Number of items exported by all features of the last run. */
    public int getExportedItemCount() {
        int count = 0;
        for (List list : results.values()) {
            count += list.size();
        }
        return count;
    }
}
