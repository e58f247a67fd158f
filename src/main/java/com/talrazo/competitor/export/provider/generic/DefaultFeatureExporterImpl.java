package com.talrazo.competitor.export.provider.generic;

import com.talrazo.competitor.export.core.FeatureExporter;
import com.talrazo.competitor.export.core.ModuleExporter;
import com.talrazo.competitor.export.provider.generic.xml.config.FeatureConfig;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FeatureItemLoader;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.FetchStore;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ItemRecord;
import com.talrazo.competitor.export.provider.generic.xml.pipeline.ModelPopulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic XML-driven {@link FeatureExporter}.
 */
public class DefaultFeatureExporterImpl extends FeatureExporter {

    private final FeatureConfig feature;
    private final FetchStore store;

    /**
     * Fails with ClassCastException unless the module exporter's provider is the generic
     * ExportServiceProviderImpl.
     */
    public DefaultFeatureExporterImpl(ModuleExporter moduleExporter, FeatureConfig feature) {
        super(moduleExporter);
        this.feature = feature;
        ExportServiceProviderImpl esp = (ExportServiceProviderImpl) getExportServiceProvider();
        this.store = esp.getFetchStore();
    }

    /**
     * Drives the feature from its XML block: load the node selection, build
     * the model per item, link its references, and collect the non-null models.
     */
    @Override
    public List export() {
        // Raw list, because the model type differs per XML feature and the feature reports itself
        // as untyped.
        List models = new ArrayList();
        for (ItemRecord item : FeatureItemLoader.load(feature, store)) {
            Object model = ModelPopulator.build(item, store);
            if (model != null) {
                // resolve the item's references against the module's other feature results
                ModelPopulator.linkReferences(model, item, store, getModuleExporter()::getResultOf);
                models.add(model);
            }
        }
        return models;
    }

    /** The feature name, as declared in the XML. */
    @Override
    public String getFeatureName() {
        return feature.getName();
    }

    /**
     * A generic feature's model is untyped.
     */
    @Override
    public boolean isUntyped() {
        // Always true for this class, regardless of the XML feature it wraps.
        return true;
    }
}
